/*
 * Builds the stratified loading chain from a position config. Placements are grouped by priorityS
 * in the order each priority first appears in the config, without sorting. Each group becomes a
 * BaseAdLoader, or a CacheAwareAdLoader when bidding, and each group's parent is the next group.
 * Layers where no placement has an available ad source are dropped. The caller gets the first
 * group, or a WrapperAdLoader around it when the worker has a cache price.
 */
package com.xm.ark.adcore.ad.loader;

import android.content.Context;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.base.common.ad.SceneAdRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按配置建立分层加载的组：每个优先级一层，按配置顺序用 setParentGroup 连成链
 */
public class LoaderGroupFactory {

    public static class GroupParams {
        public String sessionId;
        public String productId;
        // 只为填充缓存而加载
        public boolean bidding;
        public Context context;
        public AdWorker worker;
        public PositionConfigBean config;
        public SceneAdRequest request;
        public long startTime;
    }

    public static AdLoaderStratifyGroup createGroup(GroupParams params) {
        // params.config must be non-null; a config with no adConfig array yields no chain.
        List<PositionConfigBean.PositionConfigItem> items = params.config.getAdConfig();
        if (items == null) {
            return null;
        }
        // Example: priorities 2, 1, 2, 3 give the layers 2: [a, c], 1: [b] and 3: [d], loaded in
        // that order with levels 0, 1 and 2.
        Map<Integer, List<PositionConfigBean.PositionConfigItem>> layers = new LinkedHashMap<>();
        for (PositionConfigBean.PositionConfigItem item : items) {
            List<PositionConfigBean.PositionConfigItem> layer = layers.get(item.getPriorityS());
            if (layer == null) {
                layer = new ArrayList<>();
                layers.put(item.getPriorityS(), layer);
            }
            layer.add(item);
        }
        AdLoaderStratifyGroup head = null;
        AdLoaderStratifyGroup tail = null;
        int level = 0;
        for (Map.Entry<Integer, List<PositionConfigBean.PositionConfigItem>> layer : layers.entrySet()) {
            AdRequest request = newRequest(params, layer.getKey(), level);
            BaseAdLoader group = params.bidding ? new CacheAwareAdLoader(request, params.config) : new BaseAdLoader(request, params.config);
            group.bidding = params.bidding;
            for (PositionConfigBean.PositionConfigItem item : layer.getValue()) {
                AdLoader loader = AdLoaderFactory.create(item, params.worker, params.sessionId, request.getPositionType());
                if (loader != null) {
                    group.addLoader(loader);
                }
            }
            // A dropped layer does not use up a level, so levels stay contiguous.
            if (group.isEmpty()) {
                continue;
            }
            if (head == null) {
                head = group;
            } else {
                // The previous group's parent becomes this group, which is how BaseAdLoader's
                // failure cascade and chain walk reach it.
                tail.setParentGroup(group);
            }
            tail = group;
            level++;
        }
        // 按缓存价格请求时，由优先级为 0 的包装组代表整条链
        if (head != null && params.worker.getCachePrice() != null) {
            // Priority 0 marks a non-stratified request; the wrapper's request also uses level 0.
            return new WrapperAdLoader(newRequest(params, 0, 0), head);
        }
        // Null also when adConfig is empty or when no placement got a loader.
        return head;
    }

    /**
     * Every layer's request shares the worker's listener and params, the strategy id and the
     * session; only priority and level differ.
     */
    private static AdRequest newRequest(GroupParams params, int priority, int level) {
        AdRequest request = new AdRequest();
        request.setAdWorker(params.worker);
        request.setAdPosId(params.worker.getAdPosId());
        request.setAdListener(params.worker.getAdListener());
        request.setContext(params.context);
        request.setWorkerParams(params.worker.getWorkerParams());
        request.setStgId(params.config.getStgId());
        request.setAdPositionType(params.config.getAdPositionType());
        request.setSessionId(params.sessionId);
        request.setPriorityType(priority);
        request.level = level;
        return request;
    }
}
