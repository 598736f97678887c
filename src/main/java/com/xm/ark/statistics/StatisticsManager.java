/*
 * Sends statistics events to the platform's "/statistics" endpoint. Each event's JSON body is
 * built on the caller's thread and then posted through AdCoreRuntime.request on one background
 * thread, so events go out one at a time in the order send was called. Events sent before
 * AdSceneConfig.init has set the parameters are dropped, and network or server failures are
 * swallowed so they never reach the ad flow.
 */
package com.xm.ark.statistics;

import android.content.Context;

import com.xm.ark.adcore.core.AdCoreRuntime;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统计事件的上报：事件按发出顺序在后台线程发送到广告平台的统计接口
 */
public class StatisticsManager {

    /**
     * A single thread keeps events in order; one slow request delays every later event.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private final Context context;

    private StatisticsManager(Context context) {
        this.context = context;
    }

    /**
     * Returns a new instance on each call; its only state is the context used for the package
     * name.
     */
    public static StatisticsManager getInstance(Context context) {
        return new StatisticsManager(context);
    }

    public void uploadAdEvent(int type, String adPosId, String sourceId, String placementId, String message) {
        try {
            send("ad_event", new JSONObject()
                    .put("type", type)
                    .put("adPosId", adPosId)
                    .put("sourceId", sourceId)
                    .put("placementId", placementId)
                    .put("message", message)
                    .put("package", context != null ? context.getPackageName() : null));
        } catch (JSONException ignored) {
            // 无法组成的事件不上报
        }
    }

    /**
     * 上报一个事件，data 为 JSONObject 或统计 bean（按字段取值，取值时刻即发出时刻）
     */
    public static void send(String event, Object data) {
        // Checked before anything is queued, so events from before init are never sent later.
        if (AdCoreRuntime.getParams() == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("event", event);
            // A bean is turned into JSON here, on the calling thread, so changes made to it after
            // send returns do not alter this event.
            body.put("data", data instanceof JSONObject ? data : toJson(data));
        } catch (JSONException e) {
            return;
        }
        SENDER.execute(() -> {
            try {
                AdCoreRuntime.request("/statistics", body);
            } catch (Exception ignored) {
                // 统计失败不影响广告流程
            }
        });
    }

    /**
     * 统计 bean 的字段与当前取值
     */
    public static JSONObject toJson(Object bean) throws JSONException {
        JSONObject json = new JSONObject();
        // Reads only the fields declared on the bean's own class, so inherited fields are left
        // out; static fields are skipped.
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Lets private fields be read; an access failure is rethrown as JSONException, which
            // send treats as a reason not to report.
            field.setAccessible(true);
            try {
                json.put(field.getName(), JSONObject.wrap(field.get(bean)));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return json;
    }
}
