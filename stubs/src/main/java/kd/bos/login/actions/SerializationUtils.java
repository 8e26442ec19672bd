// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.login.actions;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

/**
 * JSON reading as the login actions offer it. Whole numbers come back as Long, as the
 * platform's ids (longs) do, whatever their size.
 */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type, JSONReader.Feature.UseLongForInts);
    }
}
