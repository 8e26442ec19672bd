// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.host.Metadata;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * The pay-bill app's side of a pay bill operation (save, submit, pay, delete, chargeback,
 * renote): before the operation's own effect it calls the write-back of the bill the pay bill was
 * pushed from. The write-back is the class that the cas_paybill declaration names for the pay
 * bill's source type (entities.json "writeBack": {"sourceEntity": "fqcn"}); it gets the operation
 * key and the pay bill (id, source bill id, actpayamt, currency, onlinepay). A failed check throws,
 * which refuses the operation. A pay bill of a source type with no write-back is left alone.
 */
public class PayBillWriteBackCall implements OperationServicePlugin {
    private OperationContext context;

    @Override
    public void bind(OperationContext context) {
        this.context = context;
    }

    @Override
    public List<String> getSelector() {
        return List.of("id", "sourcebilltype", "sourcebillid", "actpayamt", "currency", "onlinepay");
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        JSONObject declaration = Metadata.entity(context.entityName());
        JSONObject writeBacks = declaration == null ? null : declaration.getJSONObject("writeBack");
        for (DynamicObject payBill : dataEntities) {
            String className = writeBacks == null ? null : writeBacks.getString(payBill.getString("sourcebilltype"));
            if (className == null) {
                continue;
            }
            DynamicObject currency = payBill.getDynamicObject("currency");
            PayBillWriteBackParam.PayBillInfo info = new PayBillWriteBackParam.PayBillInfo(payBill.getLong("id"),
                    payBill.getLong("sourcebillid"), payBill.getBigDecimal("actpayamt"),
                    currency == null ? 0L : currency.getLong("id"), payBill.getBoolean("onlinepay"));
            OpsMetadata.newInstance(className, AbstractPayBillWriteBackService.class)
                    .execute(new PayBillWriteBackParam(context.operateKey(), info));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) {
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) {
    }

    @Override
    public void onReturnOperation(IOperationResult result) {
    }
}
