/*
 * Checks the recorder service's scheduling on Robolectric. Each test fills a fresh
 * SaganoManagerStandIn, boots the service on it, then calls the binder interface or hands alarm
 * intents to onStartCommand. It reads the outcome from the box, the shadow AlarmManager and the
 * application's broadcasts. Reservation times are minutes since 1970, so an expected alarm is that
 * minute times MINUTE, less any lead. Tests that judge a delivered intent first drain the alarm
 * queue, so alarmAt finds only what that delivery set.
 */
package jp.ixneno.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.SaganoRecordInfo;
import android.app.SaganoReserveInfo;
import android.content.Intent;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ixneno.standin.RecorderBox;
import jp.ixneno.standin.SaganoManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The binder calls of the box's TV application and the AlarmManager intents, on the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class IxnenoRecorderServiceTest {
	private static final String ACTION = "jp.ixneno.recording.intent.action.";
	private static final long MINUTE = 60 * 1000;

	private final SaganoManagerStandIn box = new SaganoManagerStandIn();
	/**
	 * Whole minutes since 1970, rounded down, taken when this instance is made; reservations are
	 * placed relative to it.
	 */
	private final int nowMinute = (int) (System.currentTimeMillis() / MINUTE);
	private ServiceController<IxnenoRecorderService> controller;
	private IIxnenoRecorderService recorder;

	/**
	 * RecorderBox.boot already calls start(); this bind gives the tests their own binder proxy.
	 */
	private void boot() throws Exception {
		controller = RecorderBox.boot(box);
		recorder = IIxnenoRecorderService.Stub.asInterface(controller.get().onBind(new Intent()));
	}

	private SaganoReserveInfo reserve(int startMinute, int endMinute, int week) {
		SaganoReserveInfo reserveInfo = new SaganoReserveInfo();
		reserveInfo.setChannelNo(1);
		reserveInfo.setChannelName("GR 1");
		reserveInfo.setStartTime(startMinute);
		reserveInfo.setEndTime(endMinute);
		reserveInfo.setWeek(week);
		reserveInfo.setTitle("News");
		reserveInfo.setDescription("Evening news");
		box.insertReserveInfo(reserveInfo);
		return reserveInfo;
	}

	/** Minutes since 1970 of that day of December 2026, local time; the 12th is a Saturday. */
	private static int december2026(int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the result is an exact minute of
		// local time.
		calendar.clear();
		calendar.set(2026, Calendar.DECEMBER, day, hour, 0);
		return (int) (calendar.getTimeInMillis() / MINUTE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(controller.get().getSystemService(AlarmManager.class));
	}

	/** When the alarm of that action is set for, -1 when none is. */
	private long alarmAt(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(ACTION + action)) {
				return alarm.triggerAtTime;
			}
		}
		return -1;
	}

	private void clearAlarms() {
		// getNextScheduledAlarm removes the alarm it returns, so the empty body drains the queue.
		while (alarms().getNextScheduledAlarm() != null) {
		}
	}

	private static void assertAbout(long expected, long actual) {
		// Alarms set from the current time land a little after the test's own reading, and 5 s
		// covers that gap.
		assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 5000);
	}

	private void deliver(String action) {
		controller.withIntent(new Intent(ACTION + action)).startCommand(0, 1);
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals(ACTION + action)) {
				intents.add(intent);
			}
		}
		return intents;
	}

	private void screenOff() {
		shadowOf(controller.get().getSystemService(PowerManager.class)).setIsInteractive(false);
	}

	// the binder calls

	@Test
	public void startSetsHddCheckRecordingAndEpgAlarms() throws Exception {
		reserve(nowMinute + 10, nowMinute + 40, 0);
		boot();
		long now = System.currentTimeMillis();
		assertAbout(now + MINUTE, alarmAt("ACTION_CHECK_HDD"));
		// The ready alarm comes 3 minutes before the start minute and the start alarm 2 seconds
		// before it. For nowMinute + 10, that is 7 minutes and 9 minutes 58 seconds past
		// nowMinute.
		assertEquals((nowMinute + 10) * MINUTE - 3 * MINUTE, alarmAt("ACTION_READY_RECORDING"));
		assertEquals((nowMinute + 10) * MINUTE - 2000, alarmAt("ACTION_START_RECORDING"));
		assertAbout(now + MINUTE, alarmAt("ACTION_START_EPG"));
	}

	@Test
	public void updateSetsEpgAlarmBackToOneMinute() throws Exception {
		boot();
		// epgComplete comes first, so the one-minute alarm must come from update; with start
		// instead, epgCompletePutsNextEpgAlarmThreeHoursAway expects 180 minutes.
		recorder.epgComplete();
		recorder.update();
		assertAbout(System.currentTimeMillis() + MINUTE, alarmAt("ACTION_START_EPG"));
	}

	@Test
	public void stopCancelsRecordingAndEpgAlarms() throws Exception {
		reserve(nowMinute + 10, nowMinute + 40, 0);
		boot();
		recorder.stop();
		assertEquals(-1, alarmAt("ACTION_START_RECORDING"));
		assertEquals(-1, alarmAt("ACTION_START_EPG"));
		assertTrue(alarmAt("ACTION_READY_RECORDING") > 0);
	}

	@Test
	public void epgCompletePutsNextEpgAlarmThreeHoursAway() throws Exception {
		boot();
		recorder.epgComplete();
		recorder.start();
		assertAbout(System.currentTimeMillis() + 180 * MINUTE, alarmAt("ACTION_START_EPG"));
	}

	@Test
	public void startRecordRecordsDueReservation() throws Exception {
		reserve(december2026(12, 20), december2026(12, 20) + 30, 0);
		boot();
		recorder.startRecord();
		assertTrue(box.isRecording(0));
		assertFalse(box.isRecording(1));
		SaganoRecordInfo[] records = box.getRecordingList(0);
		assertEquals(1, records.length);
		// The name is the title, then 0001, then the start as year, month, day, hour and minute.
		assertEquals("News_0001_202612122000.kii", records[0].getFilename());
		// Status is the tuner + 1, so 1 means tuner 0.
		assertEquals(1, records[0].getStatus());
		// The stop alarm comes 2 seconds before the end minute, start + 30.
		assertEquals((december2026(12, 20) + 30) * MINUTE - 2000, alarmAt("ACTION_STOP_RECORDING"));
		assertNull(box.getReserveList());
	}

	@Test
	public void setRecordEndTimeKeepsTheEarliestStopAlarm() throws Exception {
		boot();
		// The stop alarm keeps the earliest end asked for: 30 holds against 60, then 10 replaces
		// it, with no 2-second lead here.
		recorder.setRecordEndTime(nowMinute + 30);
		assertEquals((nowMinute + 30) * MINUTE, alarmAt("ACTION_STOP_RECORDING"));
		recorder.setRecordEndTime(nowMinute + 60);
		assertEquals((nowMinute + 30) * MINUTE, alarmAt("ACTION_STOP_RECORDING"));
		recorder.setRecordEndTime(nowMinute + 10);
		assertEquals((nowMinute + 10) * MINUTE, alarmAt("ACTION_STOP_RECORDING"));
	}

	@Test
	public void errorReserveListIsGivenOnceThenNone() throws Exception {
		// Both tuners are recording before boot, so no tuner is free for the reservation at
		// nowMinute.
		box.startRecord(0, 0, "live");
		box.startRecord(1, 0, "live");
		reserve(nowMinute, nowMinute + 30, 0);
		boot();
		recorder.startRecord();
		SaganoReserveInfo[] errors = recorder.getErrorReserveList();
		assertEquals(1, errors.length);
		assertEquals(2, errors[0].getHdd());  // no free tuner
		assertNull(recorder.getErrorReserveList());
	}

	// the rules of a recording's start

	@Test
	public void weeklyReservationMovesToItsNextWeekday() throws Exception {
		reserve(december2026(12, 20), december2026(12, 20) + 30, 0x02);  // Saturday, weekly on Mondays
		reserve(december2026(12, 21), december2026(12, 21) + 30, 0x40);  // Saturday, weekly on Saturdays
		boot();
		recorder.startRecord();
		// getReserveList sorts by start time. The Monday-weekly reservation moves from Saturday
		// the 12th to Monday the 14th at the same hour. The Saturday one, already on its weekday,
		// moves a full week to the 19th.
		SaganoReserveInfo[] reserves = box.getReserveList();
		assertEquals(december2026(14, 20), reserves[0].getStartTime());
		assertEquals(december2026(14, 20) + 30, reserves[0].getEndTime());
		assertEquals("", reserves[0].getTitle());
		assertEquals(december2026(19, 21), reserves[1].getStartTime());
		assertEquals(december2026(19, 21) + 30, reserves[1].getEndTime());
	}

	@Test
	public void recordingFallsBackToTheOtherHddThenToTheErrorList() throws Exception {
		// Slot 0 reports no HDD, so the recording is expected on HDD 1.
		box.freeSpace[0] = -1;
		reserve(nowMinute, nowMinute + 30, 0);  // on HDD 0
		boot();
		recorder.startRecord();
		assertNull(box.getRecordingList(0));
		assertEquals(1, box.getRecordingList(1).length);

		// With neither slot usable, the second reservation goes to the error list and is still
		// taken off the box.
		box.freeSpace[1] = -1;
		reserve(nowMinute, nowMinute + 30, 0);
		recorder.startRecord();
		SaganoReserveInfo[] errors = recorder.getErrorReserveList();
		assertEquals(1, errors.length);
		assertEquals(1, errors[0].getHdd());  // no HDD
		assertNull(box.getReserveList());
	}

	@Test
	public void tunerIsChosenBesideTheLivePreview() throws Exception {
		// With tuner 0 on live TV, the first recording is expected on tuner 1, which leaves tuner
		// 0 idle.
		box.livePreview = 0;
		reserve(nowMinute, nowMinute + 30, 0);
		boot();
		recorder.startRecord();
		assertFalse(box.isRecording(0));
		assertEquals(2, box.getRecordingList(0)[0].getStatus());  // tuner 1

		reserve(nowMinute, nowMinute + 30, 0);  // tuner 0 is free, but shows live TV
		recorder.startRecord();
		assertFalse(box.isRecording(0));
		// The reservation is expected to stay in the box, with one recording-activity broadcast
		// sent.
		assertEquals(1, box.getReserveList().length);
		assertEquals(1, broadcasts("ACTION_START_RECORDING_ACTIVITY").size());
	}

	@Test
	public void recordingStartStopsARunningEpgUpdate() throws Exception {
		box.epgUpdate = true;
		reserve(nowMinute, nowMinute + 30, 0);
		boot();
		recorder.startRecord();
		// Expected: the update is stopped, nothing records yet, the reservation stays, and one
		// recording-activity broadcast goes out.
		assertFalse(box.epgUpdate);
		assertFalse(box.isRecording(0));
		assertEquals(1, box.getReserveList().length);
		assertEquals(1, broadcasts("ACTION_START_RECORDING_ACTIVITY").size());
	}

	// the AlarmManager intents

	@Test
	public void stopRecordingStopsEndedRecordings() throws Exception {
		// The first reservation ends at nowMinute and the second runs to nowMinute + 30;
		// startRecord puts them on tuners 0 and 1.
		reserve(nowMinute - 30, nowMinute, 0);
		reserve(nowMinute, nowMinute + 30, 0);
		boot();
		recorder.startRecord();
		SaganoRecordInfo ended = box.getRecordingList(0)[0];
		// Clears the alarms that startRecord set, so alarmAt sees only those of this delivery.
		clearAlarms();
		deliver("ACTION_STOP_RECORDING");
		assertEquals(0, ended.getStatus());
		assertFalse(box.isRecording(0));
		assertTrue(box.isRecording(1));
		// The next stop follows the remaining recording's end, here without the 2-second lead.
		assertEquals((nowMinute + 30) * MINUTE, alarmAt("ACTION_STOP_RECORDING"));
		assertEquals(-1, alarmAt("ACTION_CHECK_HDD"));

		// Once the box reports tuner 1 stopped, the next stop delivery is expected to set an HDD
		// check about a minute out.
		box.stopRecord(1);
		deliver("ACTION_STOP_RECORDING");
		assertAbout(System.currentTimeMillis() + MINUTE, alarmAt("ACTION_CHECK_HDD"));
	}

	@Test
	public void checkHddTurnsMotorOnWithScreenAndOffWithout() throws Exception {
		boot();
		clearAlarms();
		deliver("ACTION_CHECK_HDD");
		assertEquals(0, box.hddSleep);
		assertAbout(System.currentTimeMillis() + MINUTE, alarmAt("ACTION_CHECK_HDD"));
		screenOff();
		deliver("ACTION_CHECK_HDD");
		assertEquals(1, box.hddSleep);
	}

	@Test
	public void readyRecordingTurnsMotorOnForARecordingAboutToStart() throws Exception {
		// Thirty minutes away is too early. The motor stays untold at -1, and the ready alarm is
		// set for 3 minutes before the start, nowMinute + 27.
		reserve(nowMinute + 30, nowMinute + 60, 0);
		boot();
		clearAlarms();
		deliver("ACTION_READY_RECORDING");
		assertEquals(-1, box.hddSleep);
		assertEquals((nowMinute + 27) * MINUTE, alarmAt("ACTION_READY_RECORDING"));

		// Two minutes away is within that 3-minute lead: the motor runs and no HDD check is
		// scheduled.
		reserve(nowMinute + 2, nowMinute + 30, 0);
		deliver("ACTION_READY_RECORDING");
		assertEquals(0, box.hddSleep);
		assertEquals(-1, alarmAt("ACTION_CHECK_HDD"));
		// Even with the screen off, a check delivered now keeps the motor on for the coming
		// recording.
		screenOff();
		deliver("ACTION_CHECK_HDD");
		assertEquals(0, box.hddSleep);
	}

	@Test
	public void startEpgAsksForTheEpgOnlyWhenIdleWithScreenOff() throws Exception {
		boot();
		clearAlarms();
		// With the screen on there is no EPG broadcast, and the EPG alarm is set again a minute
		// later.
		deliver("ACTION_START_EPG");
		assertTrue(broadcasts("ACTION_START_EPG_ACTIVITY").isEmpty());
		assertAbout(System.currentTimeMillis() + MINUTE, alarmAt("ACTION_START_EPG"));
		screenOff();
		deliver("ACTION_START_EPG");
		List<Intent> epg = broadcasts("ACTION_START_EPG_ACTIVITY");
		assertEquals(1, epg.size());
		// getIntExtra defaults to 0 here, so -1 shows that the service set CHANNEL_TYPE.
		assertEquals(-1, epg.get(0).getIntExtra("CHANNEL_TYPE", 0));
	}
}
