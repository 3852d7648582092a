package com.evriria.networktasks;

/**
 * Task to ask the server whether calls can be synced.
 * 
 */
public class CanSyncCallsTask extends CanSyncEventsTask
{
	public CanSyncCallsTask()
	{
		SERVLET_NAME = "Svt_CanSyncCalls";
	}
}
