package kd.tmc.cim;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;

/** Test data: a fresh store, as admin, holding a classpath JSON file plus a test's own objects. */
public final class TestData {
    private TestData() {
    }

    /**
     * Resets the store and loads the resource; the extra objects (may be "") are appended per entity.
     * "TODAY" and "YEARAGO" in both are read as today and a year before. The session org is 0.
     */
    public static void load(String resource, String extra) {
        Store.reset();
        Session.set(1L, "admin", 0L);
        String text;
        try (InputStream in = TestData.class.getResourceAsStream(resource)) {
            text = dates(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!extra.isEmpty()) {
            JSONObject data = JSON.parseObject(text, Feature.OrderedField);
            JSONObject more = JSON.parseObject(dates(extra), Feature.OrderedField);
            more.forEach((entity, rows) -> {
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                } else {
                    data.put(entity, rows);
                }
            });
            text = data.toJSONString();
        }
        DataLoader.load(text);
    }

    private static String dates(String text) {
        return text.replace("TODAY", LocalDate.now().toString()).replace("YEARAGO", LocalDate.now().minusYears(1).toString());
    }

    /** As {@link #load(String, String)}, then works in the bos_org of the given number. */
    public static void load(String resource, String extra, String org) {
        load(resource, extra);
        Session.set(1L, "admin", (Long) DataLoader.idOf("bos_org", org));
    }
}
