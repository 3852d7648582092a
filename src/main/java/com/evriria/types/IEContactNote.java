package com.evriria.types;

/**
 * A note of a contact as the server sends it (note_id, note_title, note).
 */
public class IEContactNote
{
	private String noteID;
	private String noteTitle;
	private String note;
	
	public IEContactNote(String _noteID, String _noteTitle, String _note)
	{
		noteID = _noteID;
		noteTitle = _noteTitle;
		note = _note;
	}
	
	public String getNoteID()
	{
		return noteID;
	}
	
	public String getNoteTitle()
	{
		return noteTitle;
	}
	
	public String getNote()
	{
		return note;
	}
}
