/*
 * Describes a schedulable update task: when it runs (interval code, time string, day bitmask,
 * last-check date and once-only date), what it does (action bitmask), and how it is performed,
 * with or without a log.
 */
package com.installshield.updateservice.scheduler;

import java.util.Date;

public interface iScheduledTask
{
	/**
	 * DAY_x equals 2^(Calendar day constant − 1), so DAY_SUN is 1 for Calendar.SUNDAY. Several
	 * days combine with bitwise OR.
	 */
	public final static int DAY_SUN = 1;
	public final static int DAY_MON = 2;
	public final static int DAY_TUES = 4;
	public final static int DAY_WED = 8;
	public final static int DAY_THUR = 16;
	public final static int DAY_FRI = 32;
	public final static int DAY_SAT = 64;

	/**
	 * Action flags combine into one value, so download plus notify gives 5.
	 */
	public final static int ACT_DOWNLOAD = 1;
	public final static int ACT_RUN = 2;
	public final static int ACT_NOTIFY = 4;

	/**
	 * Interval codes. INT_NONE is the custom day-and-time schedule that ScheduleReader reads from
	 * "custom".
	 */
	public final static int INT_NONE = 0;
	public final static int INT_HOURLY = 1;
	public final static int INT_DAILY = 2;
	public final static int INT_WEEKLY = 3;
	public final static int INT_ONCEONLY = -1;

	public int getScheduleDays();
	public void setScheduleDays(int iScheduleDays);

	public String getScheduleTime();
	public void setScheduleTime(String sScheduleTime);

	public int getInterval();
	public void setInterval(int iInterval);

	public String getProductID();
	public void setProductID(String sProductID);

	public Date getLastCheckDate();
	public void setLastCheckDate(Date dateCheck);

	public Date getOnceOnlyDate();
	public void setOnceOnlyDate(Date dateOnceOnly);

	public int getActions();
	public void setActions(int iActions);
	
	public boolean getForcedPerform();
	public void setForcedPerform(boolean bMode);
	
	public void perform();
	public void perform(iSchedulerLog log);
}
