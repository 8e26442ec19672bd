/*
 * Carries the parameters of one eventual-consistency push: business type, branch service name, the
 * business ids, two entity names and an optional callback. Instances come only from build, which
 * fills type, service name and ids. Every setter returns this, so the entity names and the
 * callback can be chained after build. The callback field is transient, so Java serialization
 * leaves it out. needCallback tells the caller whether one was set.
 */
package kd.tmc.cim.mservice.consistency.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @des 参数及回调信息
 */
public class CimConsistencyInfo implements Serializable {

    private String ifmEntityName = "";
    private String cimEntityName = "";
    private String businessType = "";
    private String serviceName = "";
    /**
     * Starts as an empty list, but setBusinessIds replaces it with whatever list is given,
     * including the caller's own list object.
     */
    private List<Object> businessIds = new ArrayList<>();
    /**
     * 回调接口信息
     */
    private transient DTXCallback callback;

    /**
     *  私有构造方法
     */
    private CimConsistencyInfo() {

    }

    public String getIfmEntityName() {
        return this.ifmEntityName;
    }

    public CimConsistencyInfo setIfmEntityName(String ifmEntityName) {
        this.ifmEntityName = ifmEntityName;
        return this;
    }

    public String getCimEntityName() {
        return this.cimEntityName;
    }

    public CimConsistencyInfo setCimEntityName(String cimEntityName) {
        this.cimEntityName = cimEntityName;
        return this;
    }

    public String getBusinessType() {
        return this.businessType;
    }

    public CimConsistencyInfo setBusinessType(String businessType) {
        this.businessType = businessType;
        return this;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public CimConsistencyInfo setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public List<Object> getBusinessIds() {
        return this.businessIds;
    }
    public CimConsistencyInfo setBusinessIds(List<Object> businessIds) {
        this.businessIds = businessIds;
        return this;
    }
    /**
     * Converts each id with toString, so ids 101L and 102L become "101" and "102". An empty id
     * list gives an immutable empty list.
     */
    public List<String> getIdStr() {
        if (EmptyUtil.isNoEmpty(this.businessIds)) {
            return this.businessIds.stream().map(Object::toString).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    public CimConsistencyInfo setCallback(DTXCallback callback) {
        this.callback = callback;
        return this;
    }

    public DTXCallback getCallback() {
        return this.callback;
    }

    public boolean needCallback(){
        return null != this.callback;
    }

    /**
     * 构建参数信息
     * @param businessType 事务场景
     * @param serviceName 服务类名
     * @param businessIds 业务id
     * @return
     */
    public static CimConsistencyInfo  build(String businessType, String serviceName, List<Object> businessIds){
        // The private constructor makes this the only way to get an instance; the entity names
        // keep their empty-string defaults until they are set.
        return new CimConsistencyInfo().setBusinessType(businessType).setServiceName(serviceName).setBusinessIds(businessIds);
    }

    @Override
    public String toString(){
        // The ids come from getIdStr joined by commas, so ids 1 and 2 print as
        // "businessIds=[1,2]". The callback is not printed.
        return "CimConsistencyInfo{businessType="+businessType+ ", serviceName="+serviceName +", ifmEntityName="+ifmEntityName+ ", cimEntityName="+cimEntityName+ ", businessIds=["+String.join(",", getIdStr())+"]}";
    }
}
