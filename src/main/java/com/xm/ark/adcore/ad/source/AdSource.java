/*
 * Base for ad sources: a subclass passes its type to the constructor and builds one loader for
 * each position config item.
 */
package com.xm.ark.adcore.ad.source;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;

/**
 * 一个广告源（广告网络），为它的代码位创建加载器
 */
public abstract class AdSource {

    private final String sourceType;

    protected AdSource(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public abstract AdLoader createLoader(PositionConfigBean.PositionConfigItem item);
}
