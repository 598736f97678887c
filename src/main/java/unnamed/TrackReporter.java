/*
 * Sends the three m-track session events (start, load and result) to StatisticsManager under their
 * own event names. When AdCoreRuntime reports m-track as disabled, it drops them.
 */
package unnamed;

import com.xm.ark.adcore.ad.statistics.bean.AdSessionStatBean;
import com.xm.ark.adcore.core.AdCoreRuntime;
import com.xm.ark.statistics.StatisticsManager;

/**
 * m-track 追踪会话的上报，仅在开启 m-track 时发送
 */
public class TrackReporter {

    public static void reportStart(AdSessionStatBean bean) {
        report("track_start", bean);
    }

    public static void reportLoad(AdSessionStatBean bean) {
        report("track_load", bean);
    }

    public static void reportResult(AdSessionStatBean bean) {
        report("track_result", bean);
    }

    /**
     * The m-track flag is read on every call, so a changed setting applies to the next report.
     */
    private static void report(String event, AdSessionStatBean bean) {
        if (AdCoreRuntime.shouldEnableMTrack()) {
            StatisticsManager.send(event, bean);
        }
    }
}
