package kd.tmc.cim.deposit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

/** Loads deposit/data.json plus the test's own objects (same entities are appended) into a fresh store. */
abstract class DepositTestBase {

    static void load(String extra) {
        Store.reset();
        Session.set(1L, "admin", 0L);
        try (InputStream in = DepositTestBase.class.getResourceAsStream("/deposit/data.json")) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject more = JSON.parseObject(extra.isEmpty() ? "{}" : extra, Feature.OrderedField);
            more.forEach((entity, rows) -> {
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                } else {
                    data.put(entity, rows);
                }
            });
            DataLoader.load(data.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Session.set(1L, "admin", (Long) DataLoader.idOf("bos_org", "ORG1"));
    }

    static Object id(String entity, String billNo) {
        return DataLoader.idOf(entity, billNo);
    }

    static OperationResult op(String key, String entity, String billNo, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id(entity, billNo)}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        return op(key, entity, billNo, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        Object id = id(entity, billNo);
        return id == null ? null : Store.load(entity, id);
    }

    static String msg(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
