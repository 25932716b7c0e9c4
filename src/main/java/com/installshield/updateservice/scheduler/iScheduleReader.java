/*
 * Contract the scheduler uses to load its tasks and to record each task's last check by its list
 * index.
 */
package com.installshield.updateservice.scheduler;

import java.util.ArrayList;

public interface iScheduleReader
{
	public int readSchedule();
	public void updateLastCheckDate(int iIndex);
	public ArrayList getTasks();
}
