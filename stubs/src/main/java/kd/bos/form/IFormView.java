// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** A form as its plug-ins see it. */
public interface IFormView {
    String getPageId();

    /** The entity of the form's data. */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    /** The view that showed this one, or null. */
    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int rowIndex, int parentRowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object returnData);

    void close();
}
