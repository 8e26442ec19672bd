// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/** JSON reading as the login actions offer it. */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
