package kd.tmc.cim.release;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Loads release/data.json plus the test's own bills into a fresh store; "TODAY" in the extra bills is today. */
abstract class ReleaseTestBase {

    static void load(String extra) {
        Store.reset();
        Session.set(1L, "admin", 0L);
        try (InputStream in = ReleaseTestBase.class.getResourceAsStream("/release/data.json")) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (!extra.isEmpty()) {
                JSONObject more = JSON.parseObject(extra.replace("TODAY", LocalDate.now().toString()), Feature.OrderedField);
                more.forEach((entity, rows) -> {
                    if (data.containsKey(entity)) {
                        data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                    } else {
                        data.put(entity, rows);
                    }
                });
            }
            DataLoader.load(data.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Session.set(1L, "admin", (Long) DataLoader.idOf("bos_org", "O1"));
    }

    static OperationResult op(String key, String entity, String billNo, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity,
                new Object[]{DataLoader.idOf(entity, billNo)}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        return op(key, entity, billNo, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        Object id = DataLoader.idOf(entity, billNo);
        return id == null ? null : Store.load(entity, id);
    }

    static String msg(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
