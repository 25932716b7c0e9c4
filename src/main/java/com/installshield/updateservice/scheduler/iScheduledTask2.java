/*
 * Adds the high-frequency interval; the scheduler reruns such tasks on every pass unless
 * getInProgress reports that a run is still going.
 */
package com.installshield.updateservice.scheduler;

public interface iScheduledTask2 extends iScheduledTask
{
	public final static int INT_HIGHFREQUENCY = -2;

	public boolean getInProgress();
}
