// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * Runtime metadata of forms, read from "forms/&lt;number&gt;.json" on the classpath or in the folders
 * named by ctbotp.metadata.dirs: {"number": ..., "attachmentPanels": [{"key": ..., "name": text or
 * {"zh_CN": ...}, "parentId": ..., "index": n}]}. A form's id is its number. An entity with metadata and
 * no forms file has a form without attachment panels.
 */
public class MetadataDao {

    /** The id of the form with this number, or null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && readText(number) != null ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String text = id == null ? null : readText(id);
        if (text == null) {
            throw new KDBizException("form metadata not found: " + id);
        }
        JSONObject json = JSON.parseObject(text);
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setNumber(json.getString("number") == null ? id : json.getString("number"));
        JSONArray panels = json.getJSONArray("attachmentPanels");
        if (panels != null) {
            for (int i = 0; i < panels.size(); i++) {
                JSONObject panel = panels.getJSONObject(i);
                AttachmentPanelAp ap = new AttachmentPanelAp();
                ap.setKey(panel.getString("key"));
                ap.setId(panel.getString("id") == null ? ap.getKey() : panel.getString("id"));
                ap.setName(localeString(panel.get("name")));
                ap.setParentId(panel.getString("parentId"));
                ap.setIndex(panel.containsKey("index") ? panel.getIntValue("index") : i);
                form.getItems().add(ap);
            }
        }
        return form;
    }

    private static LocaleString localeString(Object name) {
        LocaleString result = new LocaleString();
        if (name instanceof Map) {
            ((Map<?, ?>) name).forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (name != null) {
            for (Lang lang : Lang.values()) {
                result.put(lang.name(), String.valueOf(name));
            }
        }
        return result;
    }

    private static String readText(String number) {
        if (!number.matches("\\w+")) {
            return null;
        }
        String text = readForm(number);
        return text == null && EntityMetadataCache.getDataEntityType(number) != null ? "{}" : text;
    }

    private static String readForm(String number) {
        String file = "forms/" + number + ".json";
        String dirs = System.getProperty("ctbotp.metadata.dirs", "");
        try {
            for (String dir : dirs.split(",")) {
                if (!dir.isBlank()) {
                    Path path = Path.of(dir.trim(), file);
                    if (Files.isRegularFile(path)) {
                        return Files.readString(path, StandardCharsets.UTF_8);
                    }
                }
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MetadataDao.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(file)) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
