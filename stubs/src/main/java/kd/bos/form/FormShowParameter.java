// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a view is asked to open: form id, status, custom parameters, close callback. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    /** Builds a parameter from a map: "formId" names the form, every entry is also a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter parameter = new FormShowParameter();
        Object formId = param.get("formId");
        if (formId != null) {
            parameter.setFormId(formId.toString());
        }
        parameter.getCustomParams().putAll(param);
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", status=" + status
                + ", showType=" + openStyle.getShowType() + ", caption=" + caption
                + ", customParams=" + customParams
                + (closeCallBack == null ? "" : ", callback=" + closeCallBack.getActionId()) + "}";
    }
}
