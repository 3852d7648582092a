/*
 * Holds one call record as a mutable bean. Setters store values as given. Each String getter turns
 * a null field into an empty string and stores that back, so readers never see null. The int
 * fields stay zero until they are set, and toString joins every field into one labeled line.
 */
package com.evriria.types;

public class IECall {
    private int recID;
    private int relatedRecID;
    private String callName;
    private String company;
    private String callbackPhoneNum;
    private String kind;
    private String status;
    private String priority;
    private String callTimeStamp;
    private String notes;
    /**
     * setNotes does not update this value; it holds whatever setNotesLength last stored.
     */
    private int notesLength;
    private String finalItem;
    private String links;

    public void setRecID(int _recID) {
        this.recID = _recID;
    }

    public int getRecID() {
        return this.recID;
    }

    public void setRelatedRecID(int _relatedRecID) {
        this.relatedRecID = _relatedRecID;
    }

    public void setCallName(String _callName) {
        this.callName = _callName;
    }

    public void setCompany(String _company) {
        this.company = _company;
    }

    public void setCallbackPhoneNum(String _callbackPhoneNum) {
        this.callbackPhoneNum = _callbackPhoneNum;
    }

    public void setKind(String _kind) {
        this.kind = _kind;
    }

    public void setStatus(String _status) {
        this.status = _status;
    }

    public void setPriority(String _priority) {
        this.priority = _priority;
    }

    public void setCallTimeStamp(String _callTimeStamp) {
        this.callTimeStamp = _callTimeStamp;
    }

    public void setNotes(String _notes) {
        this.notes = _notes;
    }

    public void setNotesLength(int _notesLength) {
        this.notesLength = _notesLength;
    }

    public void setFinalItem(String _finalItem) {
        this.finalItem = _finalItem;
    }

    public int getRelatedRecID() {
        return this.relatedRecID;
    }

    public String getCallName() {
        // A null name becomes "" and is saved, so the first read changes the object's state.
        if (callName == null) {
            callName = "";
        }
        return this.callName;
    }

    public String getCompany() {
        if (company == null) {
            company = "";
        }
        return this.company;
    }

    public String getCallbackPhoneNum() {
        if (callbackPhoneNum == null) {
            callbackPhoneNum = "";
        }
        return this.callbackPhoneNum;
    }

    public String getKind() {
        if (kind == null) {
            kind = "";
        }
        return this.kind;
    }

    public String getStatus() {
        if (status == null) {
            status = "";
        }
        return this.status;
    }

    public String getPriority() {
        if (priority == null) {
            priority = "";
        }
        return this.priority;
    }

    public String getCallTimeStamp() {
        if (callTimeStamp == null) {
            callTimeStamp = "";
        }
        return this.callTimeStamp;
    }

    public String getNotes() {
        if (notes == null) {
            notes = "";
        }
        return this.notes;
    }

    /**
     * Unlike the String getters, the int getters have no null case and return 0 for a field that
     * was never set.
     */
    public int getNotesLength() {
        return this.notesLength;
    }

    public String getFinalItem() {
        if (finalItem == null) {
            finalItem = "";
        }
        return this.finalItem;
    }

    /**
     * links follows the same null-to-empty rule, so a call with no links reads as "".
     */
    public String getLinks() {
        if (links == null) {
            links = "";
        }
        return this.links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String toString() {
        // This reads the fields directly instead of using the getters, so an unset String prints
        // as null rather than as an empty string. For example, a call with only recID 5 set begins
        // "RecID:5 RelRecID:0 CallNm:null".
        return "RecID:"+recID+" RelRecID:"+relatedRecID+" CallNm:"+callName+" Company:"+company+" CBPhoneNum:"+callbackPhoneNum+" kind:"+kind+" status:"+status+" priority:"+priority+" CallTS:"+callTimeStamp+" Notes:"+notes+" notesLength"+notesLength+" finalItem"+finalItem+" links:"+links;
    }
}
