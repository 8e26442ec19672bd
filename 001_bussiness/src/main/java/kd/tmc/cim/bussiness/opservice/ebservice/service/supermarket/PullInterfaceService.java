/*
 * Fetches the bank logins through the bank-enterprise interface and reduces them to a map from
 * login ID to bank version name for one bank category. handleResultBody prefers logins whose bank
 * name contains the category's name and falls back to all logins when none match. Every callback
 * updates the single result object created in the constructor, which getEBResult returns.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cim.bussiness.opservice.ebservice.request.PullInterfaceRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.supermarket.PullInterfaceDataSource;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.listbanklogin.LoginDetail;

public class PullInterfaceService implements IEBService<EBGetLoginListResult> {

    private DynamicObject bankCate;

    /**
     * Created once and changed in place by the handlers, so it is never null.
     */
    private EBGetLoginListResult result;

    public PullInterfaceService(DynamicObject bankCate){
        this.bankCate = bankCate;
        this.result = new EBGetLoginListResult();
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        this.result.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        this.result.setStatusCode(EBResultStatusCode.ERROR);
        this.result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String rbody) {
        JSONObject body = JSON.parseObject(rbody);
        // The details node is serialised back to text so that it can be parsed into typed
        // LoginDetail objects.
        String details  = JSONObject.toJSONString(body.get("details"));
        List<LoginDetail> detailLst = JSON.parseObject(details, new TypeReference<List<LoginDetail>>(){});

        // An empty or missing list gives an ERROR result with no login map.
        if(CollectionUtils.isEmpty(detailLst)){
            this.result.setStatusCode(EBResultStatusCode.ERROR);
            this.result.setErrMsg(new EBBizErrorCode().ERROR_BEBANKINTER().getMessage());
            return;
        }
        String keyword = bankCate.getString("name");
        // 按银行类别名称筛选登录信息
        Map<String, String> loginMap = new HashMap<>();
        for (LoginDetail detail : detailLst){
            // The category name is trimmed and matched as a substring of each bank name, so a name
            // inside a longer bank name also matches.
            if(keyword!=null && detail.getBankName().contains(keyword.trim())){
                // When login IDs repeat, the later detail's version name overwrites the earlier
                // one.
                loginMap.put(detail.getLoginID(), detail.getBankVersionName());
            }
        }
        // 未找到银行名称匹配的，取全部登录信息
        if (loginMap.size() == 0){
            for (LoginDetail detail : detailLst) {
                loginMap.put(detail.getLoginID(), detail.getBankVersionName());
            }
        }

        this.result.setStatusCode(EBResultStatusCode.SUCCESS);
        this.result.setLoginMap(loginMap);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request takes no input from the bank category; the category is used only to filter
        // the reply.
        PullInterfaceDataSource dataSource = new PullInterfaceDataSource();
        return new PullInterfaceRequestBuilder(dataSource);
    }

    @Override
    public String getEntityName() {
        // A fixed entity name, used as the log entity.
        return "cim_interfaceset";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo log = new BankLogInfo();
        log.setEntityName(this.getEntityName());
        return log;
    }

    @Override
    public EBGetLoginListResult getEBResult() {
        return this.result;
    }

    @Override
    public Long getBankCateId() {
        // The id field of the bank category record passed to the constructor.
        return bankCate.getLong("id");
    }
}
