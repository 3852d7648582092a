package com.evriria.listeners;

/**
 * IETaskResponseObject
 * <p/>
 * Object returned by Async Tasks with the task data
 */
public class IETaskResponseObject {
    public static final int TASK_SUCCEEDED = 1000;
    public static final int TASK_FAILED = 1001;
    public static final int TASK_ERROR_CONNECTING = 1002;
    public static final int TASK_FAILED_CONNECTING = 1003;
    public static final int TASK_FAILED_ACKNOWLEDGE = 1004;
    public static final int TASK_ERROR_ACKNOWLEDGE = 1005;
    public static final int TASK_PARSING_ERROR = 1006;
    public static final int TASK_UPDATE_PROGRESS = 1007;

    private int responseType;
    private int recID;
    private String additionalData;
    private String message;
    private int progress;
    private String connectionResult;
    private int sentNum;
    private int totalNum;

    public void setRecID(int _recID) {
        this.recID = _recID;
    }

    public int getRecID() {
        return this.recID;
    }

    public void setResponseType(int _responseType) {
        this.responseType = _responseType;
    }

    public int getResponseType() {
        return this.responseType;
    }

    public void setAdditionalData(String _additionalData) {
        this.additionalData = _additionalData;
    }

    public String getAdditionalData() {
        return this.additionalData;
    }

    public void setMessage(String _message) {
        this.message = _message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setProgress(int _progress) {
        this.progress = _progress;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(String connectionResult) {
        this.connectionResult = connectionResult;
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
