package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.host.forms.FormMetadata;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.host.lists.QingAnalysis;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * The start: plays the host's part on the stand-in. Loads a JSON data file into the store, then runs
 * the commands of a command file (or of the remaining arguments, one command per argument):
 * <pre>
 * op ENTITY OPERATION BILLNO...   run an operation on stored bills
 * task CLASS [key=value...]       run a scheduled task
 * form FORMID [BILLNO]            open a bill form (new when no bill number is given)
 * list FORMID                     open a list
 * set FIELD VALUE [ROW]           set a field of the open form (user input; V1,V2 for several values)
 * select BILLNO...                select rows of the open list
 * click KEY                       click a button or toolbar item of the open form or list
 * do OPERATION                    run an operation of the open form or list
 * show ENTITY BILLNO FIELD...     print fields of a stored bill
 * search FIELD VALUE...           search the open list by its filter panel (V1,V2 for several values)
 * tablist KEY                     show a list inside the open form (e.g. on a tab): print its rows
 * tablink KEY FIELD ROW           click a hyperlink of a row (index or bill number) of a list inside the form
 * chart FORMID                    open an analysis chart and print its columns and rows
 * chartclick BILLNO...            click chart items (the linked form's bills) to open the linked form
 * # ...                           a comment
 * </pre>
 */
public final class Start {

    private HostFormView view;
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

    /** A fresh store holding the objects of the data file; the current user and org are set. */
    public void load(Path data) throws IOException {
        Store.reset();
        Session.set(1L, "admin", 0L);
        Map<String, List<DynamicObject>> loaded = DataLoader.load(data);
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
                            words.length > 3 ? Integer.parseInt(words[3]) : 0);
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
                    print(view.invokeOperation(words[1]));
                    printView();
                    break;
                case "search":
                    search(Arrays.copyOfRange(words, 1, words.length));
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
                default:
                    System.out.println("unknown command: " + words[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
    }

    private void op(String entity, String operation, String[] billNos) {
        Object[] ids = Arrays.stream(billNos).map(no -> DataLoader.idOf(entity, no)).toArray();
        print(TmcOperateServiceHelper.execOperateWithoutThrow(operation, entity, ids, OperateOption.create()));
        for (Object id : ids) {
            DynamicObject bill = Store.load(entity, id);
            if (bill != null) {
                System.out.println("  " + entity + " " + bill.getString("billno") + " billstatus="
                        + bill.getString("billstatus"));
            }
        }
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

    /** Prints the rows of a list grid with their non-empty columns. */
    private static void printRows(BillList list) {
        List<IListColumn> columns = list.getListColumns();
        System.out.println("  " + list.getRows().size() + " rows");
        for (DynamicObject row : list.getRows()) {
            StringBuilder text = new StringBuilder("  row");
            for (IListColumn column : columns) {
                Object value = row.get(column.getKey());
                if (value instanceof Date) {
                    value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
                }
                if (value != null && !"".equals(value)) {
                    text.append(' ').append(column.getKey()).append('=').append(value);
                }
            }
            System.out.println(text);
        }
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

    private static void print(OperationResult result) {
        System.out.println("  result: success=" + result.isSuccess() + " ids=" + result.getSuccessPkIds());
        if (!result.isSuccess() || result.getMessage() != null && !result.getMessage().isEmpty()) {
            System.out.println("  message: " + TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }

    private void printView() {
        for (String message : view.getMessages()) {
            System.out.println("  " + message);
        }
        view.getMessages().clear();
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("  shown form: " + shown.getFormId());
        }
        view.getShownForms().clear();
        if (view.isClosed() && view.getReturnData() != null) {
            System.out.println("  closed, returned: " + brief(view.getReturnData()));
        }
    }

    /** Returned data for printing: a map's values (or the data) cut to their first 100 characters. */
    private static String brief(Object data) {
        if (!(data instanceof Map)) {
            String text = String.valueOf(data);
            return text.length() > 100 ? text.substring(0, 100) + "..." : text;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(entry.getKey()).append('=').append(brief(entry.getValue()));
        }
        return text.toString();
    }
}
