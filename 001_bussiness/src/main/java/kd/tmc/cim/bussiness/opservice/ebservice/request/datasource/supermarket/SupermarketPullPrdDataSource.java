package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.supermarket;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 理财超市在线拉取产品发报文数据来源
 * <p>
 * The query goes in the extra data: the bank login set up for the bank category ("bankcate"),
 * the product code ("productno", empty for all products) and the page ("pageSize", "pageNum").
 * A pull has no transaction details and no account.
 */
public class SupermarketPullPrdDataSource implements IEBRequestDataSource {

    private final Map paraMap;

    public SupermarketPullPrdDataSource(Map paraMap) {
        this.paraMap = paraMap;
    }

    @Override
    public List<?> getDetail() {
        return null;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        return null;
    }

    @Override
    public String getCurrency() {
        return null;
    }

    @Override
    public String getBatchSeqId() {
        return null;
    }

    @Override
    public String getBatchBizNo() {
        return null;
    }

    @Override
    public String getExtData() {
        JSONObject query = new JSONObject();
        // 银行类别对应的银企登录用户，无银行类别时不限
        Object bankCate = paraMap.get("bankcate");
        String bankLogin = "";
        if (EmptyUtil.isNoEmpty(bankCate)) {
            bankLogin = SuperMarketHelper.getBankLoginFromDB(Long.valueOf(bankCate.toString()));
        }
        query.put("bankLoginID", bankLogin);
        Object productNo = paraMap.get("productno");
        query.put("productCode", EmptyUtil.isEmpty(productNo) ? "" : productNo.toString().trim());
        query.put("pageSize", paraMap.get("pageSize"));
        query.put("pageNum", paraMap.get("pageNum"));
        return query.toJSONString();
    }
}
