/*
 * Extends the in-progress-aware task so that a named instance of its product can be set.
 */
package com.installshield.updateservice.scheduler;

public interface iScheduledTask3 extends iScheduledTask2
{
	public void setInstance(String sInstance);
}
