/*
 * Tests UpdateManagerAPI's schedule file, config.xml in the central home. Edits are made between
 * openSchedule and closeSchedule: closing with true writes them and closing with false drops them.
 * The first test writes a schedule as an installer would, then reads it back with ScheduleReader.
 * That yields one task per category and registered instance, each carrying the settings written.
 * The other tests cover defaults in a hand-written file, a category that was never added, and
 * files left unchanged after an unsaved edit or a failed open.
 */
package com.installshield.updateservice.updatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.installshield.updateservice.scheduler.iScheduledTask;
import com.installshield.updateservice.scheduler.iScheduledTask2;

import isus.USAgent;
import isus.shared.TemporaryHomes;
import isus.shared.Util;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;

public class UpdateManagerAPITest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();

	@Test
	public void theScheduleAnInstallerWritesIsReadBackAsOneTaskPerCategoryAndInstance() throws Exception
	{
		// the product's installer registers two instances and writes the product's schedule
		String productHome = Util.getHome();
		// Two instances of the same product, "Default" and "Second", so each category is read back
		// twice.
		new USAgent().register( PRODUCT, "1.00", "1033", "", "Default" );
		new USAgent().register( PRODUCT, "1.00", "1033", "", "Second" );
		Date once = new Date( System.currentTimeMillis() + 60 * 60 * 1000L );

		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		api.setProductBaseDir( PRODUCT, productHome );
		api.setTarget( PRODUCT, "/opt/downloads" );
		api.addCategory( PRODUCT, "Updates" );
		// ACT_RUN is turned off for Updates, so its tasks read back with only ACT_DOWNLOAD and
		// ACT_NOTIFY.
		api.setInterval( PRODUCT, "Updates", UpdateManagerAPI.INT_HIGHFREQUENCY );
		api.enableAction( PRODUCT, "Updates", UpdateManagerAPI.ACT_RUN, false );
		api.addCategory( PRODUCT, "News" );
		api.setInterval( PRODUCT, "News", UpdateManagerAPI.INT_ONCEONLY );
		api.addScheduleDay( PRODUCT, "News", UpdateManagerAPI.DAY_MON, true );
		api.closeSchedule( true );
		// each of these, made alone, must reach the file
		api.openSchedule();
		api.setOnceOnlyDate( PRODUCT, "News", once );
		api.closeSchedule( true );
		api.openSchedule();
		api.setIncludeInfo( PRODUCT, "News", false );
		api.closeSchedule( true );
		api.openSchedule();
		// The DownloadBegin status is what makes the Updates tasks report getInProgress as true.
		api.setUpdateStatus( PRODUCT, "Updates", "DownloadBegin" );
		api.closeSchedule( true );

		api.openSchedule();
		assertFalse( api.getIncludeInfo( PRODUCT, "News" ) );
		api.closeSchedule( false );

		// the update manager forces the product without naming a category
		ScheduleReader reader = new ScheduleReader();
		reader.setForceProduct( PRODUCT );
		// 2 categories times 2 instances gives 4 tasks.
		assertEquals( 4, reader.readSchedule() );
		int updates = 0;
		for ( Object o : reader.getTasks() )
		{
			ScheduledTask task = (ScheduledTask)o;
			assertEquals( PRODUCT, task.getProductID() );
			assertEquals( productHome, task.getBaseDir() );
			// Every task is forced because setForceProduct named the whole product.
			assertTrue( task.getForcedPerform() );
			if ( task.getCategory().equals( "Updates" ) )
			{
				updates++;
				assertEquals( iScheduledTask2.INT_HIGHFREQUENCY, task.getInterval() );
				assertEquals( iScheduledTask.ACT_DOWNLOAD + iScheduledTask.ACT_NOTIFY, task.getActions() );
				assertTrue( task.getInProgress() );
			}
			else
			{
				assertEquals( iScheduledTask.INT_ONCEONLY, task.getInterval() );
				// Both dates go through the default short date and time format, so they must match
				// only to the minute.
				assertEquals( DateFormat.getInstance().format( once ),
						DateFormat.getInstance().format( task.getOnceOnlyDate() ) );
				assertEquals( iScheduledTask.DAY_MON, task.getScheduleDays() );
				assertFalse( task.getInProgress() );
			}
		}
		assertEquals( 2, updates );
	}

	@Test
	public void aHandWrittenCategoryIncludesInfoAndCountsARepeatedDayOnce() throws Exception
	{
		// The file has no include-info setting, lists monday twice and has no News category.
		Files.write( new File( Util.getCentralHome(), "config.xml" ).toPath(), ( "<products><product id=\""
				+ PRODUCT + "\"><category id=\"Updates\"><scheduling><day>monday</day><day>monday</day>"
				+ "</scheduling></category></product></products>" ).getBytes() );
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		assertTrue( api.getIncludeInfo( PRODUCT, "Updates" ) );
		assertEquals( UpdateManagerAPI.DAY_MON, api.getScheduleDays( PRODUCT, "Updates" ) );
		// A category missing from the file has no days, so the mask is 0.
		assertEquals( 0, api.getScheduleDays( PRODUCT, "News" ) );
		api.closeSchedule( false );
	}

	@Test
	public void anUnknownCategoryHasNoOnceOnlyDateAndSettingOneChangesNothing() throws Exception
	{
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		// News was never added, so it has no date, and setting one does not create it.
		assertNull( api.getOnceOnlyDate( PRODUCT, "News" ) );
		api.setOnceOnlyDate( PRODUCT, "News", new Date() );
		assertNull( api.getOnceOnlyDate( PRODUCT, "News" ) );
		api.closeSchedule( false );
	}

	@Test
	public void anUnparsableScheduleAndEditsClosedWithoutSavingLeaveTheFileAsItWas() throws Exception
	{
		File config = new File( Util.getCentralHome(), "config.xml" );
		UpdateManagerAPI api = new UpdateManagerAPI();
		api.openSchedule();
		api.addProduct( PRODUCT );
		api.closeSchedule( true );
		byte[] saved = Files.readAllBytes( config.toPath() );

		api.openSchedule();
		api.addCategory( PRODUCT, "Updates" );
		// The added category is dropped, so the file must still equal the saved bytes.
		api.closeSchedule( false );
		assertEquals( new String( saved ), new String( Files.readAllBytes( config.toPath() ) ) );

		// a schedule caught half written
		byte[] half = Arrays.copyOf( saved, saved.length / 2 );
		Files.write( config.toPath(), half );
		try
		{
			api.openSchedule();
			fail( "an unparsable schedule opened" );
		}
		catch ( Exception expected ) { }
		// Saving after the failed open must still leave the half-written file byte for byte as it
		// was.
		api.closeSchedule( true );
		assertEquals( new String( half ), new String( Files.readAllBytes( config.toPath() ) ) );
	}
}
