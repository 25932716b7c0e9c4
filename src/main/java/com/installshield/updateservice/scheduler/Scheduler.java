/*
 * Runs an endless polling loop on its own thread. Each pass asks the schedule reader to reload its
 * tasks, tests each task against the clock and its last-check date, and runs the ones that are due
 * with the shared log. After a task runs, the reader is told to record a new last-check date for
 * that task's list index. Whether a task is due depends on its interval code, its time string, its
 * day bitmask, its last-check date and, for once-only tasks, a separate target date. The reader
 * and log fields must be set before the thread starts.
 */
package com.installshield.updateservice.scheduler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.JLabel;

public class Scheduler extends Thread
{
	/**
	 * Source of tasks. readSchedule is called at the start of each pass and updateLastCheckDate
	 * after each task that runs, so the index given must match the list getTasks returned in the
	 * same pass.
	 */
	public iScheduleReader reader;
	/**
	 * Passed unchanged to each task's perform call.
	 */
	public iSchedulerLog log;
	public JLabel label;

	/**
	*/
	public void run() {
	    // go never returns, so run keeps this thread busy for as long as the process lives.
	    go();
	}
	
	/**
	*/
	public void go() {
		// Nothing else can notify this private monitor, so wait acts as a timed sleep of 300,000
		// ms (5 × 60 × 1000). wait requires the lock to be held, which is why the synchronized
		// block is there.
		Object monitor = new Object();
		synchronized (monitor) {
            // A pass runs as soon as the thread starts and again after each sleep. An interrupt
            // only cuts the sleep short, and the next pass starts early.
            for(;;) {
			    performScheduledTasks();
			    try {
				    monitor.wait(5 * 60 * 1000);	// five minute sleep
			    }
			    catch(InterruptedException ie) {}
            }
		}
	}
	
	/**
	*/
	private void performScheduledTasks() {
    	// getTasks is called after readSchedule so that it reflects this pass's read.
    	reader.readSchedule();
    	ArrayList tasks = reader.getTasks();
    	System.out.println("Scheduler found " + tasks.size() + " task(s) in queue...");
    	for(int i = 0; i < tasks.size(); i++) {
    		iScheduledTask task = (iScheduledTask) tasks.get(i);
    		if (isTaskPending(task)) {
    			System.out.println("Scheduler picking up pending task...");
    			// Nothing here catches an exception from perform, so a throwing task ends the loop
    			// and the thread.
    			task.perform(log);
    			// The reader knows the task only by its position i, so the list order must not
    			// change between getTasks and this call.
    			reader.updateLastCheckDate(i);
    		}
    	}
    	System.out.println("Scheduler done.");
    }
	
	/**
	* Decides whether the task is due to be performed now.
	*/
	private boolean isTaskPending(iScheduledTask task) {
		// A forced task is due whatever its interval or dates are.
		if (task.getForcedPerform()) {
			return true;
		}
		int iInterval = task.getInterval();
		// High-frequency tasks are recognised only through the extended interface. They are due on
		// every pass unless a previous run is still marked in progress.
		if (task instanceof iScheduledTask2 && iInterval == iScheduledTask2.INT_HIGHFREQUENCY) {
			iScheduledTask2 task2 = (iScheduledTask2)task;
			if (!task2.getInProgress())
			    return true; 
			return false;
		}
	    int iScheduleDays = task.getScheduleDays();
	    String sScheduleTime = task.getScheduleTime();
	    // These stay 0 for hourly and high-frequency tasks, because those never parse a time
	    // string.
	    int iAddHours = 0;
	    int iAddMinutes = 0;
	    // Only these four intervals parse the time. A time with fewer than two numeric tokens
	    // throws here and ends the pass.
	    if (iInterval == iScheduledTask.INT_ONCEONLY || iInterval == iScheduledTask.INT_NONE ||
	    	iInterval == iScheduledTask.INT_DAILY || iInterval == iScheduledTask.INT_WEEKLY) {
	    	StringTokenizer st = new StringTokenizer(sScheduleTime, "/: ");
	    	if (iInterval == iScheduledTask.INT_ONCEONLY) {
	    		// Once-only times may carry date fields before the hour, e.g. "3/14/2020 09:30"
	    		// gives hours 9, minutes 30; the "1:00" the API writes gives 1 and 0.
	    		while (st.countTokens() > 2) st.nextToken();
	    		iAddHours = Integer.parseInt(st.nextToken());
	    		iAddMinutes = Integer.parseInt(st.nextToken());
	    	}
	    	else {
	    		// The first two tokens are used, so "14:05" gives hours 14 and minutes 5, and any
	    		// later fields are ignored.
	    		iAddHours = Integer.parseInt(st.nextToken());
	    		iAddMinutes = Integer.parseInt(st.nextToken());
	    	}
	    }
	    Calendar calendarCurrent = Calendar.getInstance();
	    int iCurrentYear = calendarCurrent.get(Calendar.YEAR);
	    int iCurrentMonth = calendarCurrent.get(Calendar.MONTH);
	    int iCurrentDay = calendarCurrent.get(Calendar.DAY_OF_MONTH);
	    int iCurrentDayOfWeek = calendarCurrent.get(Calendar.DAY_OF_WEEK);
	    Calendar calendarLastCheck = Calendar.getInstance();
	    calendarLastCheck.setTime(task.getLastCheckDate());
	    int iLastCheckYear = calendarLastCheck.get(Calendar.YEAR);
	    int iLastCheckMonth = calendarLastCheck.get(Calendar.MONTH);
	    int iLastCheckDay = calendarLastCheck.get(Calendar.DATE);
	    // Custom schedules run at most once per calendar day, only on days whose bit is set, and
	    // only within the hour after the schedule time. With time "09:30", a pass at 09:45
	    // qualifies and one at 10:31 does not.
	    if (iInterval == iScheduledTask.INT_NONE) {
	    	// A last check with the same year, month and day as now means the task has already run
	    	// today.
	    	if (iCurrentYear == iLastCheckYear && iCurrentMonth == iLastCheckMonth && 
	    		iCurrentDay == iLastCheckDay) {
	    		return false;
	    	}
	    	boolean bEvaluate = false;
	    	// Each Calendar day constant is matched to the corresponding day bit of the task.
	    	switch(iCurrentDayOfWeek) {
	    		case Calendar.SUNDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_SUN) > 0; break;
	    		case Calendar.MONDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_MON) > 0; break;
	    		case Calendar.TUESDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_TUES) > 0; break;
	    		case Calendar.WEDNESDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_WED) > 0; break;
	    		case Calendar.THURSDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_THUR) > 0; break;
	    		case Calendar.FRIDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_FRI) > 0; break;
	    		case Calendar.SATURDAY: bEvaluate = (iScheduleDays & iScheduledTask.DAY_SAT) > 0; break;
	    	}
	    	if (bEvaluate) {
	    		Calendar calendarCompare = Calendar.getInstance();
	    		calendarCompare.set(Calendar.HOUR_OF_DAY, iAddHours);
	    		calendarCompare.set(Calendar.MINUTE, iAddMinutes);
	    		calendarCompare.getTime();
	    		if (calendarCurrent.after(calendarCompare)) {
	    			calendarCompare.add(Calendar.HOUR_OF_DAY, 1);
	    			if (calendarCurrent.before(calendarCompare)) {
	    				return true;
	    			}
	    		}
	    	}
	    	return false;
	    }
	    // Once-only is due when its target date has passed and the last check is earlier than that
	    // date. Example: target 10:00 and a pass at 10:03 gives due; the run then records 10:03,
	    // which is not before the target, so the task is never due again.
	    if (iInterval == iScheduledTask.INT_ONCEONLY) {
	    	Calendar calendarOnceOnly = Calendar.getInstance();
	    	calendarOnceOnly.setTime(task.getOnceOnlyDate());
	    	if (calendarOnceOnly.before(calendarCurrent) && 
	   			calendarLastCheck.before(calendarOnceOnly)) {
	   	   		return true;
	   		}
	    	return false;
	    }
	    // Hourly is due once more than an hour has passed since the last check. A check at 10:02
	    // next runs at the first pass after 11:02.
	    if (iInterval == iScheduledTask.INT_HOURLY) {
	    	calendarLastCheck.add(Calendar.HOUR_OF_DAY, 1);
	    	if (calendarLastCheck.before(calendarCurrent)) {
	    		return true;
	    	}
	    	return false;
	    }
	    // Daily and weekly tasks compare against today at the schedule time. Seconds and
	    // milliseconds stay those of the current moment.
	    Calendar calendarCompare = Calendar.getInstance();
	    calendarCompare.setTime(calendarCurrent.getTime());
	    calendarCompare.set(Calendar.HOUR_OF_DAY, iAddHours);
	    calendarCompare.set(Calendar.MINUTE, iAddMinutes);
	    // Daily is due once today's time has passed and the last check is more than a day old.
	    // Example: last check 09:00 yesterday with time "08:00" runs at the first pass after 09:00
	    // today, not at 08:00.
	    if (iInterval == iScheduledTask.INT_DAILY) {
	    	calendarLastCheck.add(Calendar.DATE, 1);
	    	if (calendarCompare.before(calendarCurrent) && 
	    		calendarLastCheck.before(calendarCurrent)) {
	    		return true;
	    	}
	    }
	    if (iInterval == iScheduledTask.INT_WEEKLY) {
	    	// Weekly is due when today's day bit is set, today's time has passed, and more than
	    	// seven days have passed since the last check.
	    	calendarLastCheck.add(Calendar.DATE, 7);
	    	BigDecimal bd = new BigDecimal(2);
	    	// DAY_SUN (1) corresponds to Calendar.SUNDAY (1), so the bit is 2^(dayOfWeek - 1)
	    	BigDecimal bd2 = bd.pow(calendarCurrent.get(Calendar.DAY_OF_WEEK) - 1);
	    	// For Wednesday, DAY_OF_WEEK is 4, which gives 2^3 = 8, the DAY_WED bit.
	    	if ((bd2.intValue() & task.getScheduleDays()) != 0) {
		    	if (calendarCompare.before(calendarCurrent) && 
		    		calendarLastCheck.before(calendarCurrent)) {
		    		return true;	    		
		    	}
	    	}
	    }
	    // Any other interval code, or a daily or weekly task that is not yet due, is not due.
	    return false;
	}
}
