package example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Kinds;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.host.forms.FormMetadata;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.forms.ShownConfirm;
import kd.bos.host.lists.Lists;
import kd.bos.host.lists.QingAnalysis;
import kd.bos.host.ops.DtxRunner;
import kd.bos.host.ops.LinkStore;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import standin.bank.BankServer;

/**
 * The start: plays the host's part on the stand-in. Loads a JSON data file into the store, then runs
 * the commands of a command file (or of the remaining arguments, one command per argument):
 * <pre>
 * op ENTITY OPERATION BILLNO... [key=value...]
 *                                 run an operation on stored bills (with operation variables)
 * task CLASS [key=value...]       run a scheduled task
 * form FORMID [BILLNO]            open a bill form (new when no bill number is given)
 * list FORMID                     open a list
 * set FIELD VALUE [ROW]           set a field of the open form (user input; V1,V2 for several values;
 *                                 an entry field in the focused row when no row is given)
 * select BILLNO...                select rows of the open list
 * click KEY                       click a button or toolbar item of the open form or list
 * do OPERATION [key=value...]     run an operation of the open form or list (with operation variables)
 * show ENTITY BILLNO FIELD...     print fields of a stored bill
 * rows [ENTRY]                    print the rows of the open list, or of an entry grid of the open form
 * search FIELD VALUE...           search the open list by its filter panel (V1,V2 for several values)
 * link FIELD ROW [ENTRY]          click the hyperlink in a field of a row of the list or of an entry grid
 *                                 (ROW an index, or in the list a bill number)
 * rowclick ROW [ENTRY]            click a row of an entry grid of the open form
 * import FILE                     give an Excel file to the open entry-import dialog and confirm it
 * card ROW [ENTRY]                select a card of a card entry (the form's first when none is named)
 * addrow [ENTRY]                  add a row (a card) to an entry of the open form
 * answer yes|no                   answer the oldest open confirmation of the open form or list
 * open [N]                        open the form that the current view showed (the N-th printed, else
 *                                 the first), with its custom parameters and the current view as parent
 * close [key=value...]            close the current view with return data (the pairs, else a list's
 *                                 selected rows); the parent's closedCallBack runs, the parent is current
 * tablist KEY                     show a list inside the open form (e.g. on a tab): print its rows
 * tablink KEY FIELD ROW           click a hyperlink of a row (index or bill number) of a list inside the form
 * chart FORMID                    open an analysis chart and print its columns and rows
 * chartclick BILLNO...            click chart items (the linked form's bills) to open the linked form
 * call INTERFACE METHOD ENTITY ARG...  call a micro-service (the implementation registered for the
 *                                 interface) for bills of ENTITY: a bill number, BILLNO,BILLNO...
 *                                 for a list, yyyy-MM-dd for a date, BILLNO/BEGIN/END for each
 *                                 request of a batch request; prints the interest that comes back
 * pushrec ENTITY RELEASE...       another app's consistency push of releases (cim_release or
 *                                 cim_noticerelease) to receipt bills; prints the receipt bills
 * upgrade CLASS                   run an upgrade service's before and after steps, as the
 *                                 platform's upgrade runner does; prints the results
 * bankfinish ENTITY BILLNO done|failed [MESSAGE]
 *                                 the bank ends the bill's transaction that it answered "in process"
 * # ...                           a comment
 * </pre>
 */
public final class Start {

    private HostFormView view;
    /** The forms last printed as shown (by the current view or a view above it), with the view that showed each. */
    private final List<Map.Entry<HostFormView, FormShowParameter>> shown = new ArrayList<>();
    /** The closed views already reported, so that each is reported once. */
    private final Set<HostFormView> closedReported = new HashSet<>();
    private QingAnalysis chart;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: Start DATA.json [COMMANDS.txt | COMMAND...]");
            return;
        }
        Start start = new Start();
        start.load(Path.of(args[0]));
        List<String> commands = new ArrayList<>();
        if (args.length == 2 && Files.isRegularFile(Path.of(args[1]))) {
            commands.addAll(Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8));
        } else {
            commands.addAll(Arrays.asList(args).subList(1, args.length));
        }
        for (String command : commands) {
            start.run(command);
        }
    }

    /**
     * A fresh store holding the objects of the data file ("TODAY" and "YEARAGO" in it are today and
     * a year before); the current user and org are set.
     */
    public void load(Path data) throws IOException {
        Store.reset();
        Session.set(1L, "admin", 0L);
        // as in the tests' data: dates relative to the run
        Map<String, List<DynamicObject>> loaded = DataLoader.load(Files.readString(data, StandardCharsets.UTF_8)
                .replace("TODAY", LocalDate.now().toString()).replace("YEARAGO", LocalDate.now().minusYears(1).toString()));
        loaded.forEach((entity, objects) -> System.out.println("loaded " + objects.size() + " " + entity));
        List<DynamicObject> orgs = loaded.get("bos_org");
        if (orgs != null && !orgs.isEmpty()) {
            Session.set(1L, "admin", orgs.get(0).getLong("id"));
        }
    }

    public void run(String line) throws Exception {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        System.out.println("> " + text);
        String[] words = text.split("\\s+");
        int links = LinkStore.all().size();
        try {
            switch (words[0]) {
                case "op":
                    op(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                    break;
                case "task":
                    task(words[1], Arrays.copyOfRange(words, 2, words.length));
                    break;
                case "form":
                    view = Forms.open(words[1], words.length > 2 ? words[2] : null);
                    printView();
                    break;
                case "list":
                    view = Lists.open(words[1]);
                    printView();
                    break;
                case "set":
                    view.setValue(words[1], words.length > 2 ? words[2] : null,
                            words.length > 3 ? Integer.parseInt(words[3]) : -1);
                    printView();
                    break;
                case "select":
                    ((ListView) view).select(Arrays.copyOfRange(words, 1, words.length));
                    System.out.println("selected " + ((ListView) view).getSelectedRows().size());
                    break;
                case "click":
                    view.click(words[1]);
                    printView();
                    break;
                case "do":
                    print(view.invokeOperation(words[1], option(Arrays.copyOfRange(words, 2, words.length))));
                    printView();
                    break;
                case "rows":
                    rows(words.length > 1 ? words[1] : null);
                    break;
                case "search":
                    search(Arrays.copyOfRange(words, 1, words.length));
                    printView();
                    break;
                case "link":
                    link(words[1], words[2], words.length > 3 ? words[3] : null);
                    printView();
                    break;
                case "answer":
                    answer("yes".equalsIgnoreCase(words[1]));
                    printView();
                    break;
                case "open":
                    open(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    printView();
                    break;
                case "close":
                    close(Arrays.copyOfRange(words, 1, words.length));
                    printView();
                    break;
                case "import":
                    importFile(Path.of(words[1]));
                    printView();
                    break;
                case "card":
                    view.rowClick(cardEntry(words.length > 2 ? words[2] : null), Integer.parseInt(words[1]));
                    printView();
                    break;
                case "addrow":
                    String added = cardEntry(words.length > 1 ? words[1] : null);
                    System.out.println("  added row " + view.getModel().createNewEntryRow(added) + " of " + added);
                    printView();
                    break;
                case "rowclick":
                    view.rowClick(entry(words.length > 2 ? words[2] : null), Integer.parseInt(words[1]));
                    printView();
                    break;
                case "chart":
                    chart(words[1]);
                    break;
                case "chartclick":
                    chartClick(Arrays.copyOfRange(words, 1, words.length));
                    printView();
                    break;
                case "tablist":
                    BillList tabList = view.getControl(words[1]);
                    tabList.refresh();
                    printRows(tabList);
                    break;
                case "tablink":
                    tabLink(view.getControl(words[1]), words[2], words[3]);
                    printView();
                    break;
                case "show":
                    show(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                    break;
                case "call":
                    call(words[1], words[2], words[3], Arrays.copyOfRange(words, 4, words.length));
                    break;
                case "pushrec":
                    pushRec(words[1], Arrays.copyOfRange(words, 2, words.length));
                    break;
                case "upgrade":
                    IUpgradeService upgrade = (IUpgradeService) Class.forName(words[1]).getDeclaredConstructor().newInstance();
                    System.out.println("  before: " + upgrade.beforeExecuteSqlWithResult("1", "1", "tmc", ""));
                    System.out.println("  after: " + upgrade.afterExecuteSqlWithResult("1", "1", "tmc", ""));
                    break;
                case "bankfinish":
                    Object billId = DataLoader.idOf(words[1], words[2]);
                    BankServer.setStatus(words[1], billId, "done".equals(words[3]) ? BankServer.SUCCESS : BankServer.FAIL,
                            words.length > 4 ? String.join(" ", Arrays.copyOfRange(words, 4, words.length)) : null);
                    System.out.println("  bank status: " + BankServer.status(words[1], billId));
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
            if (view != null && view.isClosed()) {
                printView();
            }
        }
        printLinks(links);
    }

    private void op(String entity, String operation, String[] args) {
        Object[] ids = Arrays.stream(args).filter(a -> !a.contains("=")).map(no -> DataLoader.idOf(entity, no)).toArray();
        print(TmcOperateServiceHelper.execOperateWithoutThrow(operation, entity, ids, option(args)));
        for (Object id : ids) {
            DynamicObject bill = Store.load(entity, id);
            if (bill != null) {
                String status = bill.getDynamicObjectType().getProperties().containsKey("billstatus") ? "billstatus" : "status";
                System.out.println("  " + entity + " " + billNo(entity, id) + " " + status + "=" + bill.getString(status));
            }
        }
    }

    /** An operation option holding the key=value words as operation variables. */
    private static OperateOption option(String[] args) {
        OperateOption option = OperateOption.create();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if (pair.length == 2) {
                option.setVariableValue(pair[0], pair[1]);
            }
        }
        return option;
    }

    /** Prints the links between bills that the command wrote (there were this many before). */
    private static void printLinks(int before) {
        List<LinkStore.Link> links = LinkStore.all();
        for (LinkStore.Link link : links.subList(Math.min(before, links.size()), links.size())) {
            System.out.println("  link: " + link.sourceEntity() + " " + billNo(link.sourceEntity(), link.sourceId())
                    + " -> " + link.targetEntity() + " " + billNo(link.targetEntity(), link.targetId()));
        }
    }

    /** The bill number (or number) of a stored object, or its id when it has neither or is gone. */
    private static String billNo(String entity, Object id) {
        DynamicObject bill = Store.load(entity, id);
        if (bill == null) {
            return String.valueOf(id);
        }
        String no = bill.getDynamicObjectType().getProperties().containsKey("billno") ? bill.getString("billno") : null;
        if ((no == null || no.isEmpty()) && bill.getDynamicObjectType().getProperties().containsKey("number")) {
            no = bill.getString("number");
        }
        return no == null || no.isEmpty() ? String.valueOf(id) : no;
    }

    private void task(String className, String[] params) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (String param : params) {
            String[] pair = param.split("=", 2);
            map.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), map);
        System.out.println("task done: " + className);
    }

    /**
     * Fills the open list's filter panel (field, value; a choice named by its number or name is
     * given as its id) and searches; prints the rows with their non-empty columns.
     */
    private void search(String[] pairs) {
        ListView list = (ListView) view;
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            List<Object> chosen = new ArrayList<>();
            for (String value : pairs[i + 1].split(",")) {
                chosen.add(choice(list, pairs[i], value));
            }
            values.put(pairs[i], chosen.size() == 1 ? chosen.get(0) : chosen);
        }
        list.search(values);
        printRows(list.getBillList());
    }

    private static Object choice(ListView list, String field, String value) {
        try {
            for (DynamicObject offered : list.getFilterChoices(field)) {
                if (value.equals(offered.getString("number")) || value.equals(offered.getString("name"))) {
                    return String.valueOf(offered.getPkValue());
                }
            }
        } catch (IllegalArgumentException noChoices) {
            // a column without choices takes the value as typed
        }
        return value;
    }

    /** Clicks the hyperlink in a field of a row (its index, or its bill number) of a list inside the form. */
    private static void tabLink(BillList list, String field, String row) {
        boolean index = row.matches("\\d{1,5}") && Integer.parseInt(row) < list.getRows().size();
        list.hyperLinkClick(field, index ? list.getRows().get(Integer.parseInt(row)).getString("billno") : row);
    }

    /** Opens an analysis chart (it becomes the current view) and prints its columns and rows. */
    private void chart(String formId) {
        chart = QingAnalysis.open(formId);
        view = chart.getView();
        StringBuilder columns = new StringBuilder("  columns:");
        for (Field column : chart.getMeta().getColumns()) {
            columns.append(' ').append(column.getKey()).append(" (").append(column.getName()).append(')');
        }
        System.out.println(columns);
        QingData data = chart.getData();
        for (Object[] row : data.getRows()) {
            StringBuilder text = new StringBuilder("  row");
            data.getDataindex().forEach((key, index) -> text.append(' ').append(key).append('=').append(row[index]));
            System.out.println(text);
        }
    }

    /**
     * Clicks items of the open chart: the linked bills (bill numbers or ids) of its first linkage;
     * prints the form the chart opens for them.
     */
    private void chartClick(String[] billNos) {
        QingLinkageInfo linkage = chart.getLinkageInfo(chart.getView().getFormId()).get(0);
        JSONObject formKey = JSON.parseObject(linkage.getFormKey());
        String formId = formKey.getString("FormId");
        String entity = FormMetadata.form(formId).entity;
        List<String> ids = new ArrayList<>();
        for (String billNo : billNos) {
            Object id = DataLoader.idOf(entity, billNo);
            ids.add(String.valueOf(id == null ? billNo : id));
        }
        chart.fireLinkage(ids, formId, formKey.getString("AppId"));
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("  linked: " + shown.getFormId() + " id=" + shown.getCustomParam("id"));
        }
    }

    private void show(String entity, String billNo, String[] fields) {
        DynamicObject bill = Store.load(entity, DataLoader.idOf(entity, billNo));
        if (bill == null) {
            System.out.println("  no " + entity + " " + billNo);
            return;
        }
        StringBuilder text = new StringBuilder("  " + entity + " " + billNo);
        for (String field : fields) {
            text.append(' ').append(field).append('=').append(bill.get(field));
        }
        System.out.println(text);
    }

    /**
     * Prints the rows of the open list (as its columns give them, computed ones too) or of an entry
     * of the open form (the first entry when none is named).
     */
    private void rows(String entry) {
        printRows(entry == null && view instanceof ListView ? ((ListView) view).getRows()
                : view.getModel().getEntryEntity(entry(entry)), null);
    }

    /** Prints the rows of a list grid with its columns. */
    private static void printRows(BillList list) {
        printRows(list.getRows(), list.getListColumns().stream().map(IListColumn::getKey).toList());
    }

    /**
     * Prints rows: index, then each of the columns (every property of the row but its sequence
     * when no columns are given) that is not empty, false or zero.
     */
    private static void printRows(List<DynamicObject> rows, List<String> columns) {
        System.out.println("  rows: " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder text = new StringBuilder("  [" + i + "]");
            Set<String> names = new LinkedHashSet<>();
            if (columns == null) {
                row.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
                names.remove("seq");
            } else {
                names.addAll(columns);
            }
            for (String name : names) {
                String value = text(row.get(name));
                if (!value.isEmpty()) {
                    text.append(' ').append(name).append('=').append(value.length() > 60 ? value.substring(0, 57) + "..." : value);
                }
            }
            System.out.println(text);
        }
    }

    /** Opens a form the current view showed, as a view of its own under the view that showed it. */
    private void open(int number) {
        if (number < 1 || number > shown.size()) {
            throw new IllegalArgumentException("no shown form " + number + " (" + shown.size() + " shown)");
        }
        HostFormView owner = shown.get(number - 1).getKey();
        FormShowParameter parameter = shown.get(number - 1).getValue();
        String formId = parameter.getFormId();
        shown.clear();
        boolean list = parameter instanceof ListShowParameter || "list".equals(FormMetadata.form(formId).type);
        view = list ? Lists.open(parameter, owner) : owner.openShownForm(parameter);
        System.out.println("  opened " + formId + (list ? " (list)" : "") + " under " + owner.getFormId());
    }

    /**
     * Closes the current view with return data: a map of the key=value pairs (numbers as decimals,
     * true/false, [1,2] as a list of ids, other text), else a list's selected rows, else what the
     * view's plug-ins returned.
     */
    private void close(String[] args) {
        if (args.length > 0) {
            Map<String, Object> data = new LinkedHashMap<>();
            for (String arg : args) {
                String[] pair = arg.split("=", 2);
                data.put(pair[0], value(pair.length > 1 ? pair[1] : ""));
            }
            view.returnDataToParent(data);
        } else if (view instanceof ListView && !((ListView) view).getSelectedRows().isEmpty()) {
            view.returnDataToParent(new ListSelectedRowCollection(((ListView) view).getSelectedRows()));
        }
        view.close();
    }

    private static Object value(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> items = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                if (!item.isBlank()) {
                    items.add(item.trim().matches("-?\\d+") ? (Object) Long.valueOf(item.trim()) : item.trim());
                }
            }
            return items;
        }
        return text;
    }

    /**
     * The user uploads the file in the open entry-import dialog and, when it parsed, confirms: the
     * dialog returns the rows to the form that showed it and closes.
     */
    private void importFile(Path file) throws IOException {
        String url = "/start/import/" + file.getFileName();
        try (InputStream in = Files.newInputStream(file)) {
            FileServiceFactory.getAttachmentFileService().upload(url, in);
        }
        view.upload("btnupload", url);
        if (view.isEnabled("btn_upload")) {
            view.click("btn_upload");
        }
    }

    /** Answers the oldest open confirmation: yes, or no (cancel in an OK/cancel box). */
    private void answer(boolean yes) {
        List<ShownConfirm> open = view.getOpenConfirms();
        boolean okCancel = !open.isEmpty() && open.get(0).getOptions() == MessageBoxOptions.OKCancel;
        if (!open.isEmpty()) {
            System.out.println("  answered " + (yes ? "yes" : "no") + ": " + open.get(0).getMessage());
        }
        view.answerConfirm(yes ? MessageBoxResult.Yes : okCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
    }

    /** The named entry, or the first entry of the open form's object (a multi-select field is none). */
    private String entry(String name) {
        if (name != null) {
            return name;
        }
        return view.getModel().getDataEntity().getDynamicObjectType().getProperties().stream()
                .filter(p -> p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null
                        && !((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties().containsKey("fbasedataid"))
                .map(IDataEntityProperty::getName).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("the form has no entry"));
    }

    /** The named entry, or the form's first card entry (by its control kind), or its first entry. */
    private String cardEntry(String name) {
        if (name != null) {
            return name;
        }
        return FormMetadata.form(view.getFormId()).controls.entrySet().stream()
                .filter(c -> "cardentry".equals(c.getValue())).map(Map.Entry::getKey).findFirst()
                .orElseGet(() -> entry(null));
    }

    /** A hyperlink click in the list (row by index or bill number) or in an entry grid of the form (by index). */
    private void link(String field, String row, String entry) {
        if (entry == null && view instanceof ListView) {
            ListView list = (ListView) view;
            boolean index = row.matches("\\d+") && Integer.parseInt(row) < list.getRows().size();
            list.hyperLinkClick(field, index ? String.valueOf(list.getRows().get(Integer.parseInt(row)).get("id")) : row);
        } else {
            view.hyperLinkClick(entry(entry), field, Integer.parseInt(row));
        }
    }

    /** A value as printed: a reference by its number, a date as yyyy-MM-dd, "" for nothing, false or zero. */
    private static String text(Object value) {
        if (value == null || Boolean.FALSE.equals(value)
                || value instanceof Number && new BigDecimal(value.toString()).signum() == 0) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            for (String key : new String[]{"number", "billno", "name"}) {
                if (o.getDynamicObjectType().getProperties().containsKey(key) && o.get(key) != null) {
                    return text(o.get(key));
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(text(row.getDynamicObjectType().getProperties().containsKey("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.isEmpty() ? "" : items.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * Calls the method of that name and arity of the interface's registered implementation, the
     * arguments read by the parameter types; a method taking a batch request takes the remaining
     * arguments as its requests.
     */
    private void call(String iface, String methodName, String entity, String[] args) throws Exception {
        Class<?> type = Class.forName(iface);
        Object service = ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new IllegalStateException("no implementation of " + iface));
        Method batch = null;
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (params.length == 1 && params[0] == BatchCalcBillIntReq.class) {
                batch = method;
            } else if (params.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = params[i] == Date.class ? Kinds.toDate(args[i]) : params[i] == List.class
                            ? Arrays.stream(args[i].split(",")).map(no -> DataLoader.idOf(entity, no)).toList()
                            : DataLoader.idOf(entity, args[i]);
                }
                printInterest(entity, values[0], invoke(method, service, values));
                return;
            }
        }
        if (batch == null) {
            System.out.println("  no method " + methodName + " of " + args.length + " arguments in " + iface);
            return;
        }
        BatchCalcBillIntReq request = new BatchCalcBillIntReq();
        for (String arg : args) {
            String[] parts = arg.split("/");
            CalcBillIntReq one = new CalcBillIntReq();
            one.setBillId((Long) DataLoader.idOf(entity, parts[0]));
            one.setBeginDate(Kinds.toDate(parts[1]));
            one.setEndDate(Kinds.toDate(parts[2]));
            request.getRequests().add(one);
        }
        printInterest(entity, null, invoke(batch, service, request));
    }

    /** Invokes the method; what the method throws is thrown as it is. */
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /**
     * Pushes the releases through the consistency service releaseBillPushRecService, as the deposit
     * audit pushes its pay bills, then prints their receipt bills and any failed transaction.
     */
    private void pushRec(String entity, String[] billNos) {
        List<Object> ids = Arrays.stream(billNos).map(no -> DataLoader.idOf(entity, no)).toList();
        int failedBefore = DtxRunner.failed().size();
        CimConsistencyServiceHelper.asyncPush(CimConsistencyInfo.build("release_asyncPushRec", "releaseBillPushRecService",
                ids).setCimEntityName(entity).setCallback(new PushCasBillDtxCallback()));
        for (DynamicObject rec : Store.query("cas_recbill", new QFilter("sourcebillid", "in", ids))) {
            System.out.println("  cas_recbill " + rec.getString("billno") + " billstatus=" + rec.getString("billstatus")
                    + " sourcebillid=" + rec.get("sourcebillid") + " actrecamt=" + rec.get("actrecamt"));
        }
        for (DtxRunner.Failed failed : DtxRunner.failed().subList(failedBefore, DtxRunner.failed().size())) {
            System.out.println("  failed: " + failed.businessType() + " " + failed.error());
        }
    }

    /** Prints the interest of a bill, or of each bill of a map by bill id, with its periods. */
    private static void printInterest(String entity, Object billId, Object result) {
        Map<?, ?> byBill = result instanceof Map<?, ?> map ? map : Collections.singletonMap(billId, result);
        byBill.forEach((id, value) -> {
            IntBillInfo info = (IntBillInfo) value;
            DynamicObject bill = id == null ? null : Store.load(entity, id);
            System.out.println("  " + (bill == null ? id : bill.getString("billno")) + " interest="
                    + (info == null ? null : info.getAmount()));
            List<IntBillDetailInfo> details = info == null || info.getDetails() == null ? List.of() : info.getDetails();
            for (IntBillDetailInfo detail : details) {
                System.out.printf("    %tF..%tF days=%d principal=%s rate=%s interest=%s%n", detail.getBeginDate(),
                        detail.getEndDate(), detail.getDays(), detail.getPrinciple(), detail.getRate(), detail.getAmount());
            }
        });
    }

    private static void print(OperationResult result) {
        System.out.println("  result: success=" + result.isSuccess() + " ids=" + result.getSuccessPkIds());
        String message = TmcOperateServiceHelper.decodeErrorMsg(result);
        if (message != null && !message.isEmpty()) {
            System.out.println("  message: " + message);
        }
    }

    /** A shown form: its id, the bill it shows, its custom parameters. */
    private static String describe(FormShowParameter shown) {
        StringBuilder text = new StringBuilder(shown.getFormId());
        Object pk = shown instanceof BillShowParameter ? ((BillShowParameter) shown).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString())) {
            text.append(" bill ").append(billNo(FormMetadata.form(shown.getFormId()).entity, pk));
        }
        for (Map.Entry<String, Object> param : shown.getCustomParams().entrySet()) {
            String value = String.valueOf(param.getValue());
            text.append(' ').append(param.getKey()).append('=').append(value.length() > 60 ? value.substring(0, 57) + "..." : value);
        }
        return text.toString();
    }

    /**
     * Prints the messages and the forms shown by the current view and the views above it (the shown
     * forms are kept, numbered, for open). A view that closed gives way to its parent.
     */
    private void printView() {
        shown.clear();
        printOwn(view);
        while (view.isClosed() && closedReported.add(view)) {
            IFormView parent = view.getParentView();
            Object data = view.getReturnData();
            System.out.println("  closed " + view.getFormId() + (data == null ? "" : ", returned " + returned(data))
                    + (parent instanceof HostFormView ? ", back in " + ((HostFormView) parent).getFormId() : ""));
            if (parent instanceof HostFormView) {
                view = (HostFormView) parent;
                printOwn(view);
            }
        }
        for (IFormView v = view.getParentView(); v instanceof HostFormView; v = v.getParentView()) {
            printOwn((HostFormView) v);
        }
    }

    /** Return data as printed: a map's values cut short. */
    private static String returned(Object data) {
        if (!(data instanceof Map)) {
            return String.valueOf(data);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            String value = String.valueOf(entry.getValue());
            text.append(text.length() == 0 ? "" : " ").append(entry.getKey()).append('=')
                    .append(value.length() > 60 ? value.substring(0, 57) + "..." : value);
        }
        return text.toString();
    }

    private void printOwn(HostFormView v) {
        for (String message : v.getMessages()) {
            System.out.println("  " + message);
        }
        v.getMessages().clear();
        for (FormShowParameter parameter : v.getShownForms()) {
            shown.add(Map.entry(v, parameter));
            System.out.println("  shown form " + shown.size() + ": " + describe(parameter));
        }
        v.getShownForms().clear();
    }
}
