/*
 * Sends an "error" event with a numeric code and text through StatisticsManager.send, so it is
 * dropped before init and otherwise goes out on the statistics thread; a null text leaves its key
 * out.
 */
package unnamed;

import com.xm.ark.statistics.StatisticsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常情况的上报
 */
public class ErrorReporter {

    public static void report(int code, String text) {
        try {
            StatisticsManager.send("error", new JSONObject().put("code", code).put("text", text));
        } catch (JSONException ignored) {
            // 无法组成的事件不上报
        }
    }
}
