package com.installshield.updateservice.scheduler;

/**
 * Log sink passed to tasks; each message is tagged with its source, given either as an object or
 * as a string.
 */
public interface iSchedulerLog
{
	public void setFile(String sFile);
	public void appendMessage(Object source, String message);
	public void appendMessage(String sSource, String message);
}
