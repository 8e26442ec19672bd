// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.ops.LinkStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.IListView;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * The view of a list form: the list plug-ins over a grid ("billlistap") of the stored bills of
 * one bill form. Opening sets the filter panel up and reads the rows; toolbar clicks and
 * operations run on the selected rows (before/afterDoOperation around the operation engine).
 * The start drives it with {@link #select}, {@link #hyperLinkClick}, {@link #search},
 * {@link #click} and {@link #returnSelection}, and reads {@link #getRows}, the messages and the
 * forms shown.
 */
public class ListView extends HostFormView implements IListView {

    public static final String LIST_KEY = "billlistap";

    private final String billFormId;
    private final String listEntityId;

    /**
     * @param showParameter the list form (its form id picks the list plug-ins)
     * @param billFormId    the bill form whose bills are listed
     * @param entityId      the entity of those bills
     */
    public ListView(FormShowParameter showParameter, IFormView parentView, String billFormId, String entityId) {
        super(showParameter, parentView);
        this.billFormId = billFormId;
        this.listEntityId = entityId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The entity of the listed bills. */
    @Override
    public String getEntityId() {
        return listEntityId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public BillList getBillList() {
        return getControl(LIST_KEY);
    }

    @Override
    protected Control createControl(String key) {
        if (LIST_KEY.equals(key)) {
            return new BillList(key, billFormId, listEntityId);
        }
        return super.createControl(key);
    }

    /** Opening a list: the filter panel and the rows instead of a bill. */
    @Override
    protected void loadData() {
        getBillList().open();
    }

    @Override
    protected BeforeDoOperationEventArgs newBeforeDoOperationArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate, new ListSelectedRowCollection(getSelectedRows()));
    }

    /**
     * The operation's own effect on a list: refresh reads the rows again; new shows a new bill of
     * the bill form; close closes the list; an operation registered for the entity (and save,
     * submit, unsubmit, audit, unaudit, delete) runs through the operation engine on the selected
     * bills, then the rows are read again; a push shows each bill it made in its form, for editing,
     * with the list as the form's parent once opened; any other key does nothing (the plug-ins act
     * in their events).
     */
    @Override
    protected OperationResult runOperation(FormOperate operate, boolean registered) {
        String key = operate.getOperateKey();
        String type = operate.getOperateType();
        OperationResult result = new OperationResult(key);
        result.setSuccess(true);
        switch (type) {
            case "refresh":
                getBillList().refresh();
                return result;
            case "close":
                close();
                return result;
            case "new":
            case "addnew":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(billFormId);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(parameter);
                return result;
            default:
                break;
        }
        if (!registered && !isEngineOperation(key)) {
            return result;
        }
        Object[] ids = getSelectedRows().getPrimaryKeyValues();
        if (ids.length == 0) {
            result.setSuccess(false);
            result.setMessage("请选择要执行操作的数据。");
            getMessages().add("tip: " + result.getMessage());
            return result;
        }
        int links = LinkStore.all().size();
        result = TmcOperateServiceHelper.execOperateWithoutThrow(key, listEntityId, ids, operate.getOption());
        if (result.isSuccess()) {
            getMessages().add(successLine(result, operate));
            if ("push".equals(type)) {
                showPushed(LinkStore.all().subList(links, LinkStore.all().size()));
            }
        } else {
            getMessages().add("error: " + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        getBillList().refresh();
        return result;
    }

    /** Shows, for editing, the bills that a push made from the listed bills. */
    private void showPushed(List<LinkStore.Link> links) {
        for (LinkStore.Link link : links) {
            if (link.sourceEntity().equals(listEntityId)) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(link.targetEntity());
                parameter.setPkId(link.targetId());
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(parameter);
            }
        }
    }

    private static boolean isEngineOperation(String key) {
        switch (key) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                return true;
            default:
                return false;
        }
    }

    // ---- driver API for the start ----

    /** The rows the list shows now. */
    public DynamicObjectCollection getRows() {
        return getBillList().getRows();
    }

    /**
     * The user selects the rows with these bill numbers (or numbers, or ids); a list shown for a
     * single pick keeps only the last one chosen.
     */
    public void select(String... billNos) {
        boolean single = getFormShowParameter() instanceof ListShowParameter
                && !((ListShowParameter) getFormShowParameter()).isMultiSelect();
        getBillList().selectRows(single && billNos.length > 1
                ? new String[]{billNos[billNos.length - 1]} : billNos);
    }

    /** The user clicks the hyperlink in the field of the row with this bill number. */
    public void hyperLinkClick(String fieldName, String billNo) {
        getBillList().hyperLinkClick(fieldName, billNo);
    }

    /** The user searches with these filter panel values (field name to value). */
    public void search(Map<String, Object> values) {
        getBillList().search(values);
    }

    /** The choices a common filter column offers, as the plug-ins narrow them. */
    public DynamicObjectCollection getFilterChoices(String fieldName) {
        return getBillList().getFilterChoices(fieldName);
    }

    /** A list opened to pick rows: returns the selected rows to the view that showed it, and closes. */
    public void returnSelection() {
        returnDataToParent(new ListSelectedRowCollection(getSelectedRows()));
        close();
    }
}
