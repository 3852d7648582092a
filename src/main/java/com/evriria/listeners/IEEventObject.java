package com.evriria.listeners;

/**
 * IEEventObject
 * <p/>
 * Object Passed through the State Machiens to the Controller
 */
public class IEEventObject {
    public static final int EVENT_TYPE_SHOW_DIALOG = 0;
    public static final int EVENT_TYPE_SHOW_PROGRESS_DIALOG = 1;
    public static final int EVENT_TYPE_UPDATE_PROGRESS = 2;
    public static final int EVENT_TYPE_CLOSE_DIALOG = 3;
    public static final int EVENT_TYPE_ERROR = 4;
    public static final int EVENT_TYPE_SHOW_LICENSE_ERROR = 5;
    public static final int EVENT_TYPE_SHOW_ALERT = 6;

    private int eventType;
    private String message;
    private String additionalData;
    private int progress;
    private int sentNum;
    private int totalNum;

    public IEEventObject(int _eventType, String _message, int _progress) {
        this.eventType = _eventType;
        this.message = _message;
        this.progress = _progress;
    }

    public IEEventObject(int _eventType, String _message, int _sentNum, int _totalNum) {
        this.eventType = _eventType;
        this.message = _message;
        this.additionalData = "";
        this.sentNum = _sentNum;
        this.totalNum = _totalNum;
    }

    public IEEventObject(int _eventType, String _message, int _progress, int _sentNum, int _totalNum) {
        this.eventType = _eventType;
        this.message = _message;
        this.additionalData = "";
        this.sentNum = _sentNum;
        this.totalNum = _totalNum;
        this.progress = _progress;
    }

    public IEEventObject(int _eventType, String _message) {
        this.eventType = _eventType;
        this.message = _message;
        this.additionalData = "";
    }

    public IEEventObject(int _eventType, String _message, String _additionalData) {
        this.eventType = _eventType;
        this.message = _message;
        this.additionalData = _additionalData;
    }

    public int getEventType() {
        return this.eventType;
    }

    public String getMessage() {
        return this.message;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getAdditionalData() {
        if (this.additionalData == null) {
            this.additionalData = "";
        }
        return this.additionalData;
    }

    public int getSentNum() {
        return sentNum;
    }

    public void setSentNum(int sentNum) {
        this.sentNum = sentNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }
}
