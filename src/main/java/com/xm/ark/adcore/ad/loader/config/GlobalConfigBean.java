/*
 * Parses the global config JSON into fields once, at construction. Missing arrays and objects
 * become empty lists and maps, so callers can call contains or get without null checks. Only
 * positionTypes and priceStrategies stay null when they are absent.
 */
package com.xm.ark.adcore.ad.loader.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 广告平台的全局配置
 */
public class GlobalConfigBean {

    // 关闭的广告位
    public final List<String> closePositionList;
    // 允许切量的广告位
    public final List<String> transferPositionList;
    // 允许二次切量的广告位
    public final List<String> secondTransferPositionList;
    public final boolean cacheEnabled;
    // 产品ID -> 广告位ID
    final Map<String, String> products;
    final Map<String, String> positionParams;
    final JSONObject positionTypes;
    public final JSONObject priceStrategies;

    /**
     * A null json throws a NullPointerException on the first read.
     */
    public GlobalConfigBean(JSONObject json) {
        closePositionList = toList(json.optJSONArray("closePositionList"));
        transferPositionList = toList(json.optJSONArray("transferPositionList"));
        secondTransferPositionList = toList(json.optJSONArray("secondTransferPositionList"));
        // When the flag is absent it defaults to true, so caching stays on.
        cacheEnabled = json.optBoolean("cacheEnabled", true);
        products = toMap(json.optJSONObject("products"));
        positionParams = toMap(json.optJSONObject("positionParams"));
        positionTypes = json.optJSONObject("positionTypes");
        priceStrategies = json.optJSONObject("priceStrategies");
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString turns non-string entries into text; for example, 123 becomes "123".
            list.add(array.optString(i));
        }
        return list;
    }

    private static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are read as strings, so a nested object is stored as its JSON text.
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    /**
     * 一种广告位类型的等待与超时时间（毫秒）
     */
    public static class PositionTypeConfig {

        public final int bestWaiting;
        public final long loadTimeout;

        PositionTypeConfig(JSONObject json) {
            // With no entry for the type, bestWaiting is 0 and loadTimeout is 5000. An entry that
            // lacks a field gets the same default for that field.
            bestWaiting = json != null ? json.optInt("bestWaiting") : 0;
            loadTimeout = json != null ? json.optLong("loadTimeout", 5000) : 5000;
        }
    }
}
