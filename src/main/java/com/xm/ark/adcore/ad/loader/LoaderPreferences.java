/*
 * Keeps one shared, thread-safe set of strings that marks where the high-eCPM pool holds loaders.
 * AdCacheManager adds each high-pool key when it puts a loader, and isHighEcpmEnabled tests a
 * position config's type against the set.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.data.PositionConfigBean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 记录高价池中缓存了广告的广告位类型
 */
public class LoaderPreferences {

    private static final LoaderPreferences INSTANCE = new LoaderPreferences();

    private final Set<String> highEcpmPositions = Collections.synchronizedSet(new HashSet<>());

    public static LoaderPreferences getInstance() {
        return INSTANCE;
    }

    public boolean isHighEcpmEnabled(String adPosId, PositionConfigBean config) {
        // A null config gives false. The int position type is turned into its decimal string, so
        // entries only match if they were stored in that same form.
        return config != null && highEcpmPositions.contains(String.valueOf(config.getAdPositionType()));
    }

    public void addHighEcpmPosition(String positionType) {
        highEcpmPositions.add(positionType);
    }

    public void removeHighEcpmPosition(String positionType) {
        highEcpmPositions.remove(positionType);
    }
}
