/*
 * Tests when the scheduler finds a task due by calling Scheduler's private isTaskPending through
 * reflection. Each task's last check date, schedule time and once-only date are set relative to
 * the current clock. The two tests that need those times to fall on today are skipped in the first
 * and last hours of the day. The high-frequency test first writes a real schedule with
 * UpdateManagerAPI into a temporary central home, and restoreCentralHome resets that home after
 * every test.
 */
package com.installshield.updateservice.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.installshield.updateservice.updatemanager.ScheduledTask;
import com.installshield.updateservice.updatemanager.UpdateManagerAPI;

import isus.shared.Util;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules by which the scheduler finds a task due, with schedules built relative to now.
 */
public class SchedulerTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";
	/**
	 * Milliseconds per minute; in() and time() take their offsets in minutes.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreCentralHome()
	{
		// Runs after each test, so the temporary central home set by the high-frequency test does
		// not carry over to later tests.
		Util.setCentralHome( "" );
	}

	@Test
	public void intervalsAreDueOnceTheyHavePassed() throws Exception
	{
		// daily and weekly compare against their time, 1:00 here; the times below must fall on today
		int hour = Calendar.getInstance().get( Calendar.HOUR_OF_DAY );
		// Between 2:00 and 21:59 the fixed 1:00 schedule time has already passed today, and
		// offsets of up to 90 minutes either way stay on today. At 21:50, for example, 90 minutes
		// ahead is 23:20.
		assumeTrue( hour >= 2 && hour <= 21 );

		// Hourly: a check 61 minutes ago is due, but one 30 minutes ago is not.
		assertTrue( pending( task( iScheduledTask.INT_HOURLY, 61 ) ) );
		assertFalse( pending( task( iScheduledTask.INT_HOURLY, 30 ) ) );
		// Daily with 1:00 already passed: a check 25 hours ago is due, but one an hour ago is not.
		assertTrue( pending( task( iScheduledTask.INT_DAILY, 25 * 60 ) ) );
		assertFalse( pending( task( iScheduledTask.INT_DAILY, 60 ) ) );
		ScheduledTask daily = task( iScheduledTask.INT_DAILY, 25 * 60 );
		daily.setScheduleTime( time( 30 ) );
		assertFalse( "its time is later today", pending( daily ) );

		ScheduledTask weekly = task( iScheduledTask.INT_WEEKLY, 8 * 24 * 60 );
		// Weekly, last checked 8 days ago, with a day bit mask; it is due only while the mask
		// holds today's bit.
		weekly.setScheduleDays( today() | otherDay() );
		assertTrue( pending( weekly ) );
		weekly.setScheduleDays( otherDay() );
		assertFalse( pending( weekly ) );
		weekly.setScheduleDays( today() );
		weekly.setLastCheckDate( in( -2 * 24 * 60 ) );
		assertFalse( pending( weekly ) );

		// once only, with the time as the API writes it
		ScheduledTask once = task( iScheduledTask.INT_ONCEONLY, 120 );
		// Once only: the date passed an hour ago and the last check was two hours ago, so it is
		// due.
		once.setOnceOnlyDate( in( -60 ) );
		assertTrue( pending( once ) );
		once.setLastCheckDate( in( -30 ) );
		assertFalse( "already run after its date", pending( once ) );
		once.setLastCheckDate( in( -120 ) );
		once.setOnceOnlyDate( in( 60 ) );
		assertFalse( "its date is still ahead", pending( once ) );
	}

	@Test
	public void customDaysAreDueInTheHourAfterTheSetTime() throws Exception
	{
		// the times below must fall on today
		int hour = Calendar.getInstance().get( Calendar.HOUR_OF_DAY );
		assumeTrue( hour >= 2 && hour <= 21 );

		// INT_NONE with chosen days, last checked two days ago, is due only in the hour after its
		// time: 30 minutes past is due, 90 minutes past and 30 minutes ahead are not.
		ScheduledTask custom = task( iScheduledTask.INT_NONE, 2 * 24 * 60 );
		custom.setScheduleDays( today() | otherDay() );
		custom.setScheduleTime( time( -30 ) );
		assertTrue( pending( custom ) );
		custom.setScheduleTime( time( -90 ) );
		assertFalse( "the hour has passed", pending( custom ) );
		custom.setScheduleTime( time( 30 ) );
		assertFalse( "not yet", pending( custom ) );

		custom.setScheduleTime( time( -30 ) );
		custom.setScheduleDays( otherDay() );
		assertFalse( "not a chosen day", pending( custom ) );
		custom.setScheduleDays( today() );
		// A check one minute ago falls on today, after the schedule time.
		custom.setLastCheckDate( in( -1 ) );
		assertFalse( "already checked today", pending( custom ) );
	}

	@Test
	public void highFrequencyWaitsForTheRunInProgressAndForcedIsAlwaysDue() throws Exception
	{
		// Builds a schedule holding the product and category in a fresh central home, so the
		// update status below has a category to be recorded on.
		Util.setCentralHome( tmp.newFolder( "central" ).getPath() );
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		api.addCategory( PRODUCT, "Updates" );
		api.closeSchedule( true );

		// High frequency, last checked a minute ago, is due while no download status is recorded.
		ScheduledTask frequent = task( iScheduledTask2.INT_HIGHFREQUENCY, 1 );
		assertTrue( pending( frequent ) );

		// what the task's download listener records when a download begins
		api.openSchedule();
		api.setUpdateStatus( PRODUCT, "Updates", "DownloadBegin" );
		api.closeSchedule( true );
		assertFalse( pending( frequent ) );

		// Forced perform makes the task due despite the DownloadBegin status.
		frequent.setForcedPerform( true );
		assertTrue( pending( frequent ) );
		// weekly with no day chosen is never due by itself
		ScheduledTask forced = task( iScheduledTask.INT_WEEKLY, 0 );
		assertFalse( pending( forced ) );
		forced.setForcedPerform( true );
		assertTrue( pending( forced ) );
	}

	/**
	 * Builds a base task for the test product's "Updates" category, with time 1:00 and a last
	 * check the given number of minutes ago.
	 */
	private static ScheduledTask task( int interval, long minutesSinceLastCheck )
	{
		ScheduledTask task = new ScheduledTask();
		task.setProductID( PRODUCT );
		task.setCategory( "Updates" );
		task.setInterval( interval );
		task.setScheduleTime( "1:00" );
		task.setLastCheckDate( in( -minutesSinceLastCheck ) );
		return task;
	}

	private static boolean pending( iScheduledTask task ) throws Exception
	{
		Method m = Scheduler.class.getDeclaredMethod( "isTaskPending", iScheduledTask.class );
		m.setAccessible( true );
		return (Boolean)m.invoke( new Scheduler(), task );
	}

	private static Date in( long minutes )
	{
		return new Date( System.currentTimeMillis() + minutes * MINUTE );
	}

	/**
	 * Formats in the same "H:mm" form as the "1:00" set in task().
	 */
	private static String time( long minutes )
	{
		return new SimpleDateFormat( "H:mm" ).format( in( minutes ) );
	}

	private static int today()
	{
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so today's bit is 1 on Sunday and 64
		// on Saturday. Tuesday, day 3, gives 1 << 2 = 4.
		return 1 << ( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) - 1 );
	}

	private static int otherDay()
	{
		// The next day's bit, wrapping Saturday round to Sunday, so it is never today's bit.
		return today() == iScheduledTask.DAY_SAT ? iScheduledTask.DAY_SUN : today() << 1;
	}
}
