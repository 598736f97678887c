/*
 * Stand-in for one ad network SDK (not a real network): an AdSource and its AdLoader serving
 * from the inventory it is given (placement id -> ecpm). A placement it has loads asynchronously
 * on the main looper, after the given delay, with that ecpm; one it lacks fails with the network's no-fill error.
 * Showing in a live activity reports the show, then the user's close on the next turn of the looper;
 * showing in no activity or a finishing one reports a show error.
 */
package com.xm.ark.stub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.bean.ErrorInfo;

import java.util.Map;

public class DemoAdSource extends AdSource {

    public static final int ERROR_NO_FILL = 20001;
    public static final int ERROR_SHOW = 20002;

    private final Map<String, Double> inventory;
    private final long delayMillis;
    private final Handler main = new Handler(Looper.getMainLooper());

    public DemoAdSource(String sourceType, Map<String, Double> inventory, long delayMillis) {
        super(sourceType);
        this.inventory = inventory;
        this.delayMillis = delayMillis;
    }

    @Override
    public AdLoader createLoader(PositionConfigBean.PositionConfigItem item) {
        return new DemoAdLoader(this, item);
    }

    private class DemoAdLoader extends AdLoader {

        DemoAdLoader(AdSource source, PositionConfigBean.PositionConfigItem item) {
            super(source, item);
        }

        @Override
        protected void loadAd() {
            Double ecpm = inventory.get(getPositionId());
            main.postDelayed(() -> {
                if (ecpm != null) {
                    notifyLoaded(ecpm);
                } else {
                    notifyLoadFailed(new ErrorInfo(ERROR_NO_FILL, "no fill: " + getPositionId()));
                }
            }, delayMillis);
        }

        @Override
        protected void showAd(Activity activity) {
            if (activity == null || activity.isFinishing()) {
                notifyShowFailed(new ErrorInfo(ERROR_SHOW, "cannot show: no live activity"));
                return;
            }
            notifyShowed();
            main.post(this::notifyClosed);
        }
    }
}
