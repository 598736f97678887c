/*
 * Builds ad statistics events from a StatisticsAdBean and sends them through StatisticsManager:
 * request and config results send the bean itself, a fill result adds three timing keys, and a
 * show request sends a small object of its own. A bean is read by reflection at the moment of each
 * record call, so fields set afterwards miss that event; fillConfigInfo must run before the record
 * call that should carry its values.
 */
package unnamed;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;
import com.xm.ark.base.utils.SceneUtil;
import com.xm.ark.statistics.StatisticsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求、配置、填充与展示的统计
 */
public class StatisticsUtils {

    public static String generateSessionId() {
        return SceneUtil.newSessionId();
    }

    /**
     * 把配置的广告位ID与名称写入统计数据
     */
    public static void fillConfigInfo(StatisticsAdBean bean, PositionConfigBean config) {
        // Copies position name, type, type name, module id and module name from the config; a null
        // bean or config throws NullPointerException.
        bean.setAdPosName(config.getAdPosName());
        bean.setAdPositionType(config.getAdPositionType());
        bean.setAdPositionTypeName(config.getAdPositionTypeName());
        bean.setAdModule(config.getModuleId());
        bean.setAdModuleName(config.getModuleName());
    }

    public static void recordAdRequest(StatisticsAdBean bean) {
        StatisticsManager.send("ad_request", bean);
    }

    public static void recordConfigResult(StatisticsAdBean bean) {
        StatisticsManager.send("config_result", bean);
    }

    public static void recordFillResult(StatisticsAdBean bean, long startTime, long finishTime, long duration) {
        try {
            // The bean's fields are read first and the three timing keys added after, so a bean
            // field of the same name is overwritten. duration is used as passed, not worked out
            // from the two times: start 1000 and finish 1250 give 250 only if the caller passes
            // 250.
            JSONObject json = StatisticsManager.toJson(bean)
                    .put("fillStartTime", startTime)
                    .put("fillFinishTime", finishTime)
                    .put("fillDuration", duration);
            StatisticsManager.send("fill_result", json);
        } catch (JSONException ignored) {
            // 无法组成的事件不上报
        }
    }

    public static void recordShowRequest(String adPosId, String cacheKey) {
        try {
            // A null cacheKey leaves its key out of the event.
            StatisticsManager.send("show_request", new JSONObject().put("adPosId", adPosId).put("cacheKey", cacheKey));
        } catch (JSONException ignored) {
            // 无法组成的事件不上报
        }
    }
}
