/*
 * Holds one calendar event as mutable fields read and written through getters and setters. It
 * keeps text for the subject, location, dates, time zone, status, attendees and notes, plus two
 * int record IDs, a reminder, an attendee count and two flags. Each String getter replaces a null
 * field with "" and stores it, so reading also sets the field; int and boolean getters return the
 * field unchanged, which is 0 or false when unset. toString prints a labelled line built mostly
 * through those getters.
 */
package com.evriria.types;

public class IEEvent {

	private int androidEventID;
	private String subject;
	private String location;
	private boolean isAllDayEvent;
	private String startDate;
	private String endDate;
	private String timeZone;
	private String status;
	private int reminder;
	private boolean countBool;
	private String attendees;
	private int attendeesCount;
	private int recID;
	private String notes;

	public void setRecID(int _recID) {
		recID = _recID;
	}

	public int getRecID() {
		return this.recID;
	}

	public void setSubject(String _subject) {
		subject = _subject;
	}

	public String getSubject() {
		if (subject == null) {
			subject = "";
		}
		return this.subject;
	}

	public void setLocation(String _location) {
		location = _location;
	}

	public String getLocation() {
		if (location == null) {
			location = "";
		}
		return this.location;
	}

	public void setIsAllDayEvent(boolean _isAllDayEvent) {
		this.isAllDayEvent = _isAllDayEvent;
	}

	public boolean isAllDayEvent() {
		return this.isAllDayEvent;
	}

	/**
	 * Dates are kept as plain strings; nothing here parses them, checks their format or checks
	 * that the end follows the start.
	 */
	public void setStartDate(String _startDate) {
		this.startDate = _startDate;
	}

	public String getStartDate() {
		if (startDate == null) {
			startDate = "";
		}
		return startDate;
	}

	public void setEndDate(String _endDate) {
		this.endDate = _endDate;
	}

	public String getEndDate() {
		if (endDate == null) {
			endDate = "";
		}
		return endDate;
	}

	public void setTimeZone(String _timeZone) {
		this.timeZone = _timeZone;
	}

	public String getTimeZone() {
		if (timeZone == null) {
			timeZone = "";
		}
		return this.timeZone;
	}

	public void setStatus(String _status) {
		status = _status;
	}

	public String getStatus() {
		if (status == null) {
			status = "";
		}
		return status;
	}

	public void setReminder(int _reminder) {
		reminder = _reminder;
	}

	public int getReminder() {
		return reminder;
	}

	public void setCountBool(boolean _countBool) {
		countBool = _countBool;
	}

	public boolean getCountBool() {
		return countBool;
	}

	public void setAttendees(String _attendees) {
		attendees = _attendees;
	}

	public String getAttendees() {
		if (attendees == null) {
			attendees = "";
		}
		return this.attendees;
	}

	public void setAttendeesCount(int _attendeesCount) {
		attendeesCount = _attendeesCount;
	}

	public int getAttendeesCount() {
		return attendeesCount;
	}

	/**
	 * Reading through the getters defaults null text fields to "" in the object itself.
	 * androidEventID is not printed, and countBool and attendeesCount are read from the fields
	 * directly.
	 */
	public String toString() {

		return "RecID:" + this.getRecID() + " Subject:" + getSubject() + " Location:" + this.getLocation()
				+ " notes:" + this.getNotes() + " allDay?" + this.isAllDayEvent() + " StartDate:"
				+ this.getStartDate() + " EndDate:" + this.getEndDate() + " TZ:" + this.getTimeZone()
				+ " Status:" + this.getStatus() + " CountBool:" + countBool + " Attendees:" + this.getAttendees()
				+ " AttendeesCount:" + attendeesCount + " Reminder:" + this.getReminder();
	}

	/**
	 * notes setters and getters
	 */
	public void setNotes(String _notes) {
		notes = _notes;
	}

	public String getNotes() {
		if (notes == null) {
			notes = "";
		}
		return notes;
	}

	/**
	 * Separate from recID; both default to 0, and neither getter looks at the other field.
	 */
	public int getAndroidEventID() {
		return androidEventID;
	}

	public void setAndroidEventID(int androidEventID) {
		this.androidEventID = androidEventID;
	}
}
