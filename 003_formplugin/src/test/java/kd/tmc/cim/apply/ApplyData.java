package kd.tmc.cim.apply;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The shared test data of the deposit application tests: a fresh store holding apply/data.json. */
final class ApplyData {
    private ApplyData() {
    }

    static void load() {
        TestData.load("/apply/data.json", "");
        Session.set(1L, "admin", 11L);
    }

    static Object id(String entity, String billNo) {
        return DataLoader.idOf(entity, billNo);
    }

    static DynamicObject bill(String entity, String billNo) {
        return Store.load(entity, id(entity, billNo));
    }

    static DynamicObject apply(String billNo) {
        return bill("cim_deposit_apply", billNo);
    }

    /** Runs an operation of cim_deposit_apply on the bills, as the platform's operation service does. */
    static OperationResult op(String operateKey, String... billNos) {
        Object[] ids = new Object[billNos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = id("cim_deposit_apply", billNos[i]);
        }
        return TmcOperateServiceHelper.execOperateWithoutThrow(operateKey, "cim_deposit_apply", ids, OperateOption.create());
    }

    /** The operation's messages, joined. */
    static String messages(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
