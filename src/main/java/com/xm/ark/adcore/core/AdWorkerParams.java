/*
 * Mutable extras for one ad worker: an ad scene string and a JSON object that callers fill in
 * place through its getter.
 */
package com.xm.ark.adcore.core;

import org.json.JSONObject;

/**
 * AdWorker 的附加参数：广告场景与事件数据
 */
public class AdWorkerParams {

    private String adScene;
    private JSONObject eventDataJsonObject = new JSONObject();

    public String getAdScene() {
        return adScene;
    }

    public void setAdScene(String adScene) {
        this.adScene = adScene;
    }

    public JSONObject getEventDataJsonObject() {
        return eventDataJsonObject;
    }

    /**
     * Replaces the object instead of clearing it, so a reference taken earlier keeps its old
     * contents.
     */
    public void resetEventDataJsonObject() {
        eventDataJsonObject = new JSONObject();
    }
}
