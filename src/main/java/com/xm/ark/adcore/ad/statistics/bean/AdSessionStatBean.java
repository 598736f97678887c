/*
 * Mutable holder for one ad session's fields. They are set one at a time and read back only
 * through the few getters, and nothing here checks or links the values.
 */
package com.xm.ark.adcore.ad.statistics.bean;

/**
 * Statistics of one ad session (request, load, fill and result) of an ad position.
 */
public class AdSessionStatBean {

    private String sessionId;

    private String lastRequestId;

    private String adPosId;

    private String adPosName;

    /**
     * Both the int type and its name are stored, and setting one does not update the other.
     */
    private int adPositionType;

    private String adPositionTypeName;

    /**
     * vAdPosId and vadPosName are stored apart from adPosId and adPosName, each with its own
     * setter.
     */
    private String vAdPosId;

    private String vadPosName;

    private String stgId;

    private String stgName;

    private String crowdId;

    private String moduleGroupId;

    /**
     * priorityS, loaderPriority and fillPriorityIndex are separate ints that start at 0.
     */
    private int priorityS;

    private int loaderPriority;

    private int fillPriorityIndex;

    private String scene;

    /**
     * scene and initialScene are independent; setting one does not change the other.
     */
    private String initialScene;

    private long timestamp;

    private long requestTime;

    private long loadTime;

    /**
     * Boxed so that null, the starting value, can be told apart from a recorded 0.
     */
    private Long firstLoadTime;


    private boolean hasLoader;

    private int fillState;

    /**
     * success, resultCode, errorState, errorCode and errorMessage are independent. No setter
     * clears or derives the others, so a caller must set each one it needs.
     */
    private boolean success;

    private int resultCode;

    private int errorState;

    private int errorCode;

    private String errorMessage;

    /**
     * Both ecpm values are doubles that start at 0.0.
     */
    private double ecpm;

    private double ecpmReveal;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLastRequestId() {
        return lastRequestId;
    }

    public void setAdPosId(String adPosId) {
        this.adPosId = adPosId;
    }

    public void setAdPosName(String adPosName) {
        this.adPosName = adPosName;
    }

    public void setAdPositionType(int adPositionType) {
        this.adPositionType = adPositionType;
    }

    public void setAdPositionTypeName(String adPositionTypeName) {
        this.adPositionTypeName = adPositionTypeName;
    }

    public void setVAdPosId(String vAdPosId) {
        this.vAdPosId = vAdPosId;
    }

    public void setVadPosName(String vadPosName) {
        this.vadPosName = vadPosName;
    }

    public void setStgId(String stgId) {
        this.stgId = stgId;
    }

    public void setStgName(String stgName) {
        this.stgName = stgName;
    }

    public void setCrowdId(String crowdId) {
        this.crowdId = crowdId;
    }

    public void setModuleGroupId(String moduleGroupId) {
        this.moduleGroupId = moduleGroupId;
    }

    public void setPriorityS(int priorityS) {
        this.priorityS = priorityS;
    }

    public void setLoaderPriority(int loaderPriority) {
        this.loaderPriority = loaderPriority;
    }

    public void setFillPriorityIndex(int fillPriorityIndex) {
        this.fillPriorityIndex = fillPriorityIndex;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getInitialScene() {
        return initialScene;
    }

    public void setInitialScene(String initialScene) {
        this.initialScene = initialScene;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public Long getFirstLoadTime() {
        return firstLoadTime;
    }

    public void setFirstLoadTime(Long firstLoadTime) {
        this.firstLoadTime = firstLoadTime;
    }

    public void setHasLoader(boolean hasLoader) {
        this.hasLoader = hasLoader;
    }

    public void setFillState(int fillState) {
        this.fillState = fillState;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setErrorState(int errorState) {
        this.errorState = errorState;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public void setEcpmReveal(double ecpmReveal) {
        this.ecpmReveal = ecpmReveal;
    }
}
