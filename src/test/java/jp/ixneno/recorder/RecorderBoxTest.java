/*
 * Boots the service through RecorderBox as its long-running start does, then checks that the port
 * answers. It then plays time 61 seconds forward with deliverDueAlarms and inspects what the
 * delivered alarms did.
 */
package jp.ixneno.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import jp.ixneno.standin.RecorderBox;
import jp.ixneno.standin.SaganoManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The start: the service on the stand-in box, with its alarms delivered when due. */
@RunWith(RobolectricTestRunner.class)
public class RecorderBoxTest {
	@Test
	public void startServesIepgAndDeliversDueAlarms() throws Exception {
		SaganoManagerStandIn box = new SaganoManagerStandIn();
		ServiceController<IxnenoRecorderService> controller = RecorderBox.boot(box);
		// A command outside 0 to 3 answers the byte 5, as IepgServerTest checks.
		assertEquals(5, IepgServerTest.request(new byte[0], 9).get());

		RecorderBox.deliverDueAlarms(controller, System.currentTimeMillis() + 61 * 1000);
		assertEquals(0, box.hddSleep);  // ACTION_CHECK_HDD delivered: screen on, motor on
		// Two alarms are expected to stay queued after the due ones are delivered.
		assertEquals(2, shadowOf(controller.get().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}
}
