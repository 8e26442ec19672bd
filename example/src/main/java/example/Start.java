package example;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Kinds;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.ops.DtxRunner;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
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

/**
 * The start: plays the host's part on the stand-in. Loads a JSON data file into the store, then runs
 * the commands of a command file (or of the remaining arguments, one command per argument):
 * <pre>
 * op ENTITY OPERATION BILLNO...   run an operation on stored bills
 * task CLASS [key=value...]       run a scheduled task
 * form FORMID [BILLNO]            open a bill form (new when no bill number is given)
 * list FORMID                     open a list
 * set FIELD VALUE [ROW]           set a field of the open form (user input)
 * select BILLNO...                select rows of the open list
 * click KEY                       click a button or toolbar item of the open form or list
 * do OPERATION                    run an operation of the open form or list
 * show ENTITY BILLNO FIELD...     print fields of a stored bill
 * call INTERFACE METHOD ENTITY ARG...  call a micro-service (the implementation registered for the
 *                                 interface) for bills of ENTITY: a bill number, BILLNO,BILLNO...
 *                                 for a list, yyyy-MM-dd for a date, BILLNO/BEGIN/END for each
 *                                 request of a batch request; prints the interest that comes back
 * pushrec ENTITY RELEASE...       another app's consistency push of releases (cim_release or
 *                                 cim_noticerelease) to receipt bills; prints the receipt bills
 * upgrade CLASS                   run an upgrade service's before and after steps, as the
 *                                 platform's upgrade runner does; prints the results
 * # ...                           a comment
 * </pre>
 */
public final class Start {

    private HostFormView view;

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
    }
}
