// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.mq;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ops.OperationEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A message and its parameters. The stand-in has no message queue: sending hands the message
 * straight to its consumer, inside the caller's transaction.
 */
public final class TmcMQParam {
    private final TmcMQTypeEnum type;
    private final Map<String, Object> params;

    private TmcMQParam(TmcMQTypeEnum type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public static TmcMQParam build(TmcMQTypeEnum type, Map<String, Object> params) {
        return new TmcMQParam(type, params);
    }

    /**
     * Consumes the message now. AUTO_ASYNC_DEL_RECPAY deletes the bills of "ifmentityname" with
     * ids "transbillids"; the app of "casentityname" takes back its bills with ids "recpayids":
     * it puts each back to saved and deletes it through its delete operation (a pay bill's delete
     * also calls its source bill's write-back; a receipt's only deletes it). As with a consumer of
     * its own, a refused delete leaves the sender's work as it is.
     */
    public void sendMessageInDbTranscation(String region) {
        if (type == TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY) {
            delete((String) params.get("ifmentityname"), (Object[]) params.get("transbillids"));
            String casEntity = (String) params.get("casentityname");
            Object[] recPayIds = (Object[]) params.get("recpayids");
            if (recPayIds != null) {
                for (Object id : recPayIds) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(casEntity));
                    bill.set("billstatus", "A");
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
                OperationEngine.execute("delete", casEntity, recPayIds, OperateOption.create(), true);
            }
        }
    }

    private static void delete(String entity, Object[] ids) {
        if (entity != null && ids != null && ids.length > 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entity), ids);
        }
    }
}
