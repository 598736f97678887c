/*
 * Immutable holder for the position config a bidding load produced; the constructor accepts any
 * value, null included.
 */
package com.xm.ark.adcore.core.bean;

import com.xm.ark.adcore.ad.data.PositionConfigBean;

/**
 * 竞价加载的结果：竞价得到的广告位配置
 */
public class LoadResult {

    private final PositionConfigBean result;

    public LoadResult(PositionConfigBean result) {
        this.result = result;
    }

    public PositionConfigBean getResult() {
        return result;
    }
}
