/*
 * The start: IxnenoRecorderService on the stand-in recorder box, with Robolectric as its
 * Android. "ixneno" is registered, the service created (its iEPG server listens on port
 * 6667), bound and started as the box's TV application does at boot; then each AlarmManager
 * alarm is handed to onStartCommand when it falls due, until stopped (Ctrl-C).
 * Run by the README's start command; mvn test leaves it out.
 */
package jp.ixneno.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ISaganoManager;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.ixneno.recorder.IIxnenoRecorderService;
import jp.ixneno.recorder.IxnenoRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class RecorderBox {
	private static int sStartId = 0;

	@Test
	public void run() throws Exception {
		ServiceController<IxnenoRecorderService> controller = boot(new SaganoManagerStandIn());
		while (true) {
			deliverDueAlarms(controller, System.currentTimeMillis());
			Thread.sleep(1000);
		}
	}

	/** Registers the box's service, creates the service, binds it and calls start(). */
	public static ServiceController<IxnenoRecorderService> boot(ISaganoManager.Stub box) throws RemoteException {
		ShadowLog.stream = System.out;
		ShadowServiceManager.addBinderService("ixneno", ISaganoManager.class, box);
		ServiceController<IxnenoRecorderService> controller = Robolectric.buildService(IxnenoRecorderService.class).create();
		IIxnenoRecorderService.Stub.asInterface(controller.get().onBind(new Intent())).start();
		return controller;
	}

	/** Takes the alarms due at now off the queue and hands them, earliest first, to the service's onStartCommand. */
	public static void deliverDueAlarms(ServiceController<IxnenoRecorderService> controller, long now) {
		ShadowAlarmManager alarms = shadowOf(controller.get().getSystemService(AlarmManager.class));
		List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		while (alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().getTriggerAtMs() <= now) {
			due.add(alarms.getNextScheduledAlarm());
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
			controller.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, ++sStartId);
		}
	}
}
