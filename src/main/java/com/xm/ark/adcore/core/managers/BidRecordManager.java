/*
 * Singleton that turns one code position's load outcome into a "bid_record" statistics event. The
 * record goes through StatisticsManager.send, so it is dropped before the SDK is initialized and
 * is otherwise sent in order on the statistics thread.
 */
package com.xm.ark.adcore.core.managers;

import com.xm.ark.statistics.StatisticsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞价记录：把每个代码位的加载结果上报给广告平台
 */
public class BidRecordManager {

    private static final BidRecordManager INSTANCE = new BidRecordManager();

    public static BidRecordManager getInstance() {
        return INSTANCE;
    }

    public void notifyLoaded(boolean success, String sessionId, String sourceSessionId, String adPosId,
                             String placementId, String positionType, double ecpm, String sourceId,
                             boolean isBidding, long time) {
        try {
            // put rejects a NaN or infinite ecpm with JSONException, which skips the whole record;
            // a null string argument just leaves its key out.
            JSONObject record = new JSONObject()
                    .put("success", success)
                    .put("sessionId", sessionId)
                    .put("sourceSessionId", sourceSessionId)
                    .put("adPosId", adPosId)
                    .put("placementId", placementId)
                    .put("positionType", positionType)
                    .put("ecpm", ecpm)
                    .put("sourceId", sourceId)
                    .put("bidding", isBidding)
                    .put("time", time);
            StatisticsManager.send("bid_record", record);
        } catch (JSONException ignored) {
            // 数值非法时不上报
        }
    }
}
