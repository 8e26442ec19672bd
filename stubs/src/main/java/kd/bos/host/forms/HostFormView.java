// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * A form view run by the host: it holds the form's data model over one object of its entity, a
 * page cache, the state of its controls, and what it was asked to show (messages, forms, confirm
 * boxes), and raises its plug-ins' events as the platform does. The start drives it with
 * {@link #setValue}, {@link #click}, {@link #invokeOperation(String)} and the other public driver
 * methods, and reads back {@link #getMessages()}, {@link #getShownForms()} and the control state.
 * Subclasses (a list view) may override {@link #createControl}, {@link #loadData},
 * {@link #newBeforeDoOperationArgs} and {@link #runOperation}.
 */
public class HostFormView implements IFormView, ModelListener {
    private static final List<String> ENGINE_OPERATIONS =
            Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    protected final String pageId = UUID.randomUUID().toString();
    protected final FormShowParameter showParameter;
    protected final FormMetadata.FormDef formDef;
    protected final BillDataModel model;
    protected final IFormView parentView;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final IPageCache pageCache = new MapPageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ShownConfirm> confirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public HostFormView(FormShowParameter showParameter, IFormView parentView) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.formDef = FormMetadata.form(showParameter.getFormId());
        this.model = new BillDataModel(formDef.entity);
        this.model.setListener(this);
        for (String className : formDef.plugins) {
            AbstractFormPlugin plugin = instantiate(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        SessionManager.getCurrent().register(this);
    }

    private static AbstractFormPlugin instantiate(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    // ---- opening ----

    /**
     * Opens the form: the fields that the form declares must-input made so, then preOpenForm,
     * initialize, registerListener (a stored bill already in the model), then the data:
     * an existing bill (BillShowParameter with a pkId) is loaded, otherwise createNewData and
     * afterCreateNewData make a new one; then beforeBindData and afterBindData.
     */
    public void open() {
        for (String key : formDef.mustInput) {
            ((FieldEdit) getControl(key)).setMustInput(true);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (!isEmptyPk(pkId)) {
            // the platform registers the listeners on each request; all but the first see the bill
            model.load(pkId);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        loadData();
        bindData();
    }

    /** Loads the bill named by the show parameter, or makes a new object. */
    protected void loadData() {
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (isEmptyPk(pkId)) {
            newData();
        } else {
            model.load(pkId);
        }
    }

    /** createNewData (a plug-in may supply the object), then afterCreateNewData unless suppressed. */
    protected void newData() {
        BizDataEventArgs biz = new BizDataEventArgs();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.createNewData(biz);
        }
        if (biz.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) biz.getDataEntity());
        } else {
            model.createNewData();
        }
        if (biz.isFireAfterCreateNewData()) {
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(e);
            }
        }
        model.setDataChanged(false);
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    private static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        String text = pk.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formDef.entity;
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && !controls.containsKey(key)) {
            control = createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * Makes the control with this key. Its kind comes from forms.json "controls" when given, else
     * from the field or entry of that name in the entity; a key of no field is a plain button-like
     * text control; a list inside a form is hosted when forms.json declares it of kind
     * "billlist:BILLFORMID" (a list of that bill form's bills, read when the start shows it), else
     * ("...billlistap") not (null), nor is a key that forms.json declares of kind "none" (a control
     * the form does not have).
     */
    protected Control createControl(String key) {
        String kind = formDef.controls.get(key);
        if (kind == null) {
            kind = inferControlKind(key);
        }
        if (kind.startsWith("billlist:")) {
            String billFormId = kind.substring(kind.indexOf(':') + 1);
            return new BillList(key, billFormId, FormMetadata.form(billFormId).entity);
        }
        switch (kind) {
            case "basedata":
                return new BasedataEdit(key);
            case "date":
                return new DateEdit(key);
            case "decimal":
            case "amount":
                return new AmountEdit(key);
            case "combo":
                return new ComboEdit(key);
            case "integer":
            case "long":
            case "boolean":
            case "field":
                return new FieldEdit(key);
            case "entry":
            case "cardentry":
                return new CardEntry(key);
            case "entrygrid":
                return new EntryGrid(key);
            case "image":
                return new Image(key);
            case "button":
            case "control":
                return new Control(key);
            case "billlist":
            case "none":
                return null;
            default:
                return new TextEdit(key);
        }
    }

    private String inferControlKind(String key) {
        FormMetadata.EntityDef def = FormMetadata.entity(formDef.entity);
        if (def.entries.containsKey(key)) {
            return "entry";
        }
        FormMetadata.FieldDef field = def.fields.get(key);
        if (field != null) {
            return field.kind;
        }
        IDataEntityProperty prop = model.getProperty(key);
        if (prop instanceof BasedataProp) {
            return "basedata";
        }
        if (prop instanceof DateProp) {
            return "date";
        }
        if (prop instanceof DecimalProp) {
            return "decimal";
        }
        if (prop instanceof TextProp) {
            return "text";
        }
        return key.endsWith("billlistap") ? "billlist" : "text";
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        ShownConfirm confirm = new ShownConfirm(message, options, listener);
        confirms.add(confirm);
        messages.add("confirm: " + confirm);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Nothing to redraw: the host has no screen; values are read from the model. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes the view; the view that showed it gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().unregister(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parentView instanceof HostFormView) {
            ((HostFormView) parentView).fireClosedCallBack(callBack, returnData);
        }
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * Runs an operation as the platform does: beforeDoOperation (a plug-in may cancel; then the
     * result is unsuccessful and nothing else happens), the operation itself, afterDoOperation with
     * its result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        String type = FormMetadata.operationType(getEntityId(), operateKey);
        FormOperate operate = new HostOperate(operateKey, type == null ? operateKey : type, opt,
                FormMetadata.operationName(getEntityId(), operateKey));
        BeforeDoOperationEventArgs before = newBeforeDoOperationArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult(operateKey);
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operate, type != null);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected BeforeDoOperationEventArgs newBeforeDoOperationArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate, null);
    }

    /**
     * The operation's own effect on a bill form. Form operations: refresh (reload the stored bill),
     * close, new, newentry/addentry (a row in the first entry), deleteentry (the selected rows of the
     * first entry). Operations registered for the entity, and save/submit/unsubmit/audit/unaudit/
     * delete, run through the operation engine on the model's object, which is reloaded after a
     * success (after a save the form's status is edit); a save or submit is refused while a
     * must-input field is not filled in. Any other key does nothing and succeeds (the plug-ins act
     * in their events).
     */
    protected OperationResult runOperation(FormOperate operate, boolean registered) {
        String key = operate.getOperateKey();
        String type = operate.getOperateType();
        OperationResult result = new OperationResult(key);
        result.setSuccess(true);
        if ("refresh".equals(type)) {
            Object pk = model.getDataEntity().getPkValue();
            if (!isEmptyPk(pk) && TmcDataServiceHelper.exists(pk, getEntityId())) {
                model.load(pk);
                bindData();
            }
            return result;
        }
        if ("close".equals(type)) {
            close();
            return result;
        }
        if ("new".equals(type) || "addnew".equals(type)) {
            newData();
            bindData();
            return result;
        }
        String entry = firstEntry();
        if (entry != null && (type.startsWith("newentry") || type.startsWith("addentry") || type.startsWith("insertentry"))) {
            model.createNewEntryRow(entry);
            return result;
        }
        if (entry != null && type.startsWith("deleteentry")) {
            Control grid = getControl(entry);
            int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
            if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                rows = new int[]{model.getEntryCurrentRowIndex(entry)};
            }
            model.deleteEntryRows(entry, rows);
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).selectRows();
            }
            return result;
        }
        if (!registered && !ENGINE_OPERATIONS.contains(key)) {
            return result;
        }
        List<String> missing = "save".equals(type) || "submit".equals(type) ? missingMustInput() : List.of();
        if (!missing.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("请填写必录项：" + String.join("，", missing));
            messages.add("error: " + result.getMessage());
            return result;
        }
        DynamicObject data = model.getDataEntity();
        result = TmcOperateServiceHelper.execOperateWithoutThrow(key, getEntityId(), new DynamicObject[]{data},
                operate.getOption());
        if (result.isSuccess()) {
            if (!"delete".equals(type)) {
                List<Object> ids = result.getSuccessPkIds();
                Object pk = ids == null || ids.isEmpty() ? data.getPkValue() : ids.get(0);
                if (!isEmptyPk(pk)) {
                    model.load(pk);
                }
            }
            if ("save".equals(type)) {
                // a saved new bill is edited from now on, as the platform's form is
                showParameter.setStatus(OperationStatus.EDIT);
            }
            messages.add(successLine(result, operate));
        } else {
            messages.add("error: " + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        return result;
    }

    /** The line of a successful operation: its result's message, else "NAME succeeded". */
    protected static String successLine(OperationResult result, FormOperate operate) {
        String message = result.getMessage();
        return "success: " + (message == null || message.isEmpty()
                ? operate.getOperateName().getLocaleValue() + " succeeded" : message);
    }

    /**
     * The visible fields made must-input (by a plug-in) that are not filled in (empty or blank, where
     * a number, 0 too, is a value; an entry field in any row), by caption or key.
     */
    private List<String> missingMustInput() {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            String key = entry.getKey();
            Control control = entry.getValue();
            if (!(control instanceof FieldEdit) || !((FieldEdit) control).isMustInput() || !isVisible(key)) {
                continue;
            }
            String entryKey = model.entryOf(key);
            int rows = entryKey == null ? 1 : model.getEntryRowCount(entryKey);
            for (int row = 0; row < rows; row++) {
                if (isEmptyInput(entryKey == null ? model.getValue(key) : model.getValue(key, row))) {
                    FieldEdit field = (FieldEdit) control;
                    missing.add(field.getCaption() == null ? key : field.getCaption().getLocaleValue());
                    break;
                }
            }
        }
        return missing;
    }

    private static boolean isEmptyInput(Object value) {
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null;
    }

    private String firstEntry() {
        FormMetadata.EntityDef def = FormMetadata.entity(getEntityId());
        for (Map.Entry<String, String> entry : def.entries.entrySet()) {
            if (entry.getValue().isEmpty()) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ---- model events ----

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(args);
        }
    }

    // ---- callbacks ----

    /** Passes the close of a shown form to its callback: an F7 field takes the choice, a plug-in gets closedCallBack. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        Object target = callBack.getPlugin();
        if (target instanceof BasedataEdit) {
            ((BasedataEdit) target).afterF7Closed(data);
        } else if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    // ---- driver API for the start ----

    /**
     * The user enters a value in a field (a text as typed: numbers, yyyy-MM-dd dates, basedata id
     * or number, combo value; or an object). A disabled field, a date out of the control's range or
     * a combo value not offered is refused with an error message; then beforeFieldPostBack (may
     * refuse), then the model takes the value (propertyChanged).
     *
     * @param rowIndex entry row for an entry field, or -1 for the focused row / a header field
     * @return whether the value was taken
     */
    public boolean setValue(String key, Object value, int rowIndex) {
        if (!isEnabled(key) || (rowIndex >= 0 && Boolean.FALSE.equals(enabled.get(key + "#" + rowIndex)))) {
            messages.add("error: field " + key + " is not editable");
            return false;
        }
        Object posted = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
        Object converted = model.convert(key, value);
        Control control = getControl(key);
        if (control instanceof DateEdit && converted instanceof Date && !((DateEdit) control).accepts((Date) converted)) {
            messages.add("error: " + posted + " is out of the range of " + key);
            return false;
        }
        if (control instanceof ComboEdit && !((ComboEdit) control).accepts(converted)) {
            messages.add("error: " + posted + " is not a choice of " + key);
            return false;
        }
        BeforeFieldPostBackEvent evt = new BeforeFieldPostBackEvent(control, key, posted);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(evt);
        }
        if (evt.isCancel()) {
            return false;
        }
        if (rowIndex >= 0) {
            model.setValue(key, converted, rowIndex);
        } else {
            model.setValue(key, converted);
        }
        return true;
    }

    public boolean setValue(String key, Object value) {
        return setValue(key, value, -1);
    }

    /**
     * The user clicks a control: a control with click listeners (a button, a field button) raises
     * click; a basedata field opens its selection list; any other key is a toolbar item: itemClick,
     * then the operation of the same key.
     */
    public void click(String key) {
        Control control = getControl(key);
        if (control != null && control.hasClickListeners()) {
            control.fireClick();
            return;
        }
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).click();
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(new Control("toolbarap"), key, key);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.itemClick(evt);
        }
        invokeOperation(key);
    }

    /** The user selects rows of an entry grid (the first becomes the focused row). */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows);
    }

    /** The user clicks a row of an entry grid. */
    public void rowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.fireRowClick(row);
    }

    /** The user clicks a hyperlink cell of an entry grid. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.fireHyperLinkClick(fieldName, row);
    }

    /** The user uploads files (by url) through an image control. */
    public void upload(String key, Object... urls) {
        Image image = getControl(key);
        image.fireUpload(urls);
    }

    /**
     * One row of an import into a new bill: beforeImportData (may refuse, with messages), the
     * values written without change events, afterImportData.
     */
    public boolean importData(Map<String, Object> row) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeImportData(before);
        }
        if (before.isCancel()) {
            for (String message : before.getCancelMessages()) {
                messages.add("error: " + message);
            }
            return false;
        }
        model.beginInit();
        try {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        } finally {
            model.endInit();
        }
        ImportDataEventArgs after = new ImportDataEventArgs(row);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterImportData(after);
        }
        return true;
    }

    /** Answers the oldest open confirm box; its plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm box is open");
        }
        ShownConfirm confirm = confirms.remove(0);
        ConfirmCallBackListener listener = confirm.getListener();
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin())
                    .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** A shown form is closed by the start without being opened, returning data (e.g. the chosen rows). */
    public void closeShownForm(FormShowParameter shown, Object data) {
        if (shown.getCloseCallBack() != null) {
            fireClosedCallBack(shown.getCloseCallBack(), data);
        }
    }

    /** Opens a shown form as a view of its own, with this view as its parent. */
    public HostFormView openShownForm(FormShowParameter shown) {
        return Forms.open(shown, this);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Confirm boxes shown and not yet answered. */
    public List<ShownConfirm> getOpenConfirms() {
        return confirms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Whether a control is visible (controls are visible until a plug-in hides them, or the panel
     * that forms.json lays them out in).
     */
    public boolean isVisible(String key) {
        for (Map.Entry<String, List<String>> panel : formDef.panels.entrySet()) {
            if (panel.getValue().contains(key) && !isVisible(panel.getKey())) {
                return false;
            }
        }
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Whether a control is enabled (controls are enabled until a plug-in disables them). */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** Whether a field was made must-input by a plug-in. */
    public boolean isMustInput(String key) {
        Control control = getControl(key);
        return control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
    }

    public Map<String, Object> getControlMetadata(String key) {
        Map<String, Object> metadata = controlMetadata.get(key);
        return metadata == null ? new LinkedHashMap<>() : metadata;
    }
}
