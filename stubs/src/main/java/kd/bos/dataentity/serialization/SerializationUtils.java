// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON text of plain Java values. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
