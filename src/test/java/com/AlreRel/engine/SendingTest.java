/*
 * Drives the sending path end to end under Robolectric. A stored message is scheduled through
 * AlarmEngine, its alarm is fired by hand, and the MessageEngine service it starts is run once.
 * The test then reads the shadow SmsManager for what was sent and the database for the message
 * state. Sent results are fed back through the PendingIntents the SMS went out with. Other tests
 * send the boot broadcast, change the telephony service state and count the resulting alarms, or
 * let the main looper's clock run past a valid period.
 */
package com.AlreRel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.AlreRel.Ui;
import com.AlreRel.gui.MainScreen;
import com.PriroRa.R;
import com.ralbetix.registration.lib.RegistrationEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/** Sending, the sent result, reboot, back in service and the end of a valid period */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	private Context iContext;
	private ShadowAlarmManager iAlarms;

	@Before
	public void setUp() throws Exception {
		Ui.phone();
		iContext = Ui.context();
		iAlarms = shadowOf((AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE));
		// the default SmsManager outlives a test
		sms().clearLastSentMultipartTextMessageParams();
	}

	/** Schedules a stored message as the app does, fires its alarm and runs the service it starts */
	private MessageEngine fireAlarm(final long aId) throws Exception {
		new AlarmEngine(iContext).scheduleMessage(Ui.load(aId));
		// Fires the alarm's PendingIntent by hand. Its service start is then taken from the
		// application shadow rather than run by the framework.
		iAlarms.getNextScheduledAlarm().operation.send();
		final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs onCreate and one onStartCommand with no flags and start id 1. It returns the
		// service so a test can ask whether it stopped itself.
		return Robolectric.buildService(MessageEngine.class, start).create().startCommand(0, 1).get();
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void dueMessageIsSentToItsRecipientAsMultipartSms() throws Exception {
		// Due one minute ago and never repeating; with valid period 0 it is not refused for being
		// late, so the service sends it at once.
		final long id = Ui.store("Hello", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0,
				"+46701112233");
		fireAlarm(id);
		assertEquals("+46701112233", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("[Hello]", sms().getLastSentMultipartTextMessageParams().getParts().toString());
		// The state stays in progress until a sent result arrives, and fireAlarm delivers none.
		assertEquals(Message.STATE_SENDING_IN_PROGRESS, Ui.load(id).getSendingStatus());
	}

	@Test
	public void repeatingMessageIsSentAsACopyAndMovesOneIntervalAhead() throws Exception {
		final long due = System.currentTimeMillis() - 60000;
		final long id = Ui.store("Daily", Message.STATE_SCHEDULED, due, Message.REPEAT_EVERY_DAY, 0, "+46701112233");
		// stopped once sent, so no redelivered start copies the moved original again
		assertTrue(shadowOf(fireAlarm(id)).isStoppedBySelf());
		final Message original = Ui.load(id);
		assertEquals(Message.STATE_SCHEDULED, original.getSendingStatus());
		// The original moves exactly one interval, 24 hours, from its old date and stays
		// scheduled, so the next day's alarm can pick it up.
		assertEquals(due + 24 * Ui.HOUR, original.getSendingDate().getTime());
		// id + 1 relies on the copy being the next row inserted. The copy keeps the old due date
		// and is the message actually being sent.
		final Message copy = Ui.load(id + 1);
		assertEquals(Message.STATE_SENDING_IN_PROGRESS, copy.getSendingStatus());
		assertEquals(due, copy.getSendingDate().getTime());
		assertEquals("+46701112233", copy.getRecipients().get(0));
	}

	@Test
	public void onlyScheduledValidMessagesAreSentAndTheUsedSingleShotRefuses() throws Exception {
		final long paused = Ui.store("Paused", Message.STATE_DISABLED, System.currentTimeMillis() - 60000, 0, 0, "+1");
		fireAlarm(paused);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertEquals(Message.STATE_DISABLED, Ui.load(paused).getSendingStatus());

		// Two hours late against a valid period of 3600 seconds, so it is marked
		// VALID_PERIOD_FAILED instead of sent.
		final long late = Ui.store("Late", Message.STATE_SCHEDULED, System.currentTimeMillis() - 2 * Ui.HOUR, 0, 3600, "+1");
		fireAlarm(late);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertEquals(Message.STATE_VALID_PERIOD_FAILED, Ui.load(late).getSendingStatus());

		// access denied: one message goes, then the single shot is locked
		final RegistrationEngine engine = new RegistrationEngine(iContext);
		engine.getRegistrationStatus().setSingleShot(false);
		engine.updateRegistrationStatus(engine.getRegistrationStatus());
		final long first = Ui.store("First", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0, "+1");
		fireAlarm(first);
		assertEquals(Message.STATE_SENDING_IN_PROGRESS, Ui.load(first).getSendingStatus());
		assertTrue(new RegistrationEngine(iContext).isSingleShotLocked());
		sms().clearLastSentMultipartTextMessageParams();
		final long second = Ui.store("Second", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0, "+1");
		fireAlarm(second);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		// Refused while locked, the second message stays scheduled rather than failing.
		assertEquals(Message.STATE_SCHEDULED, Ui.load(second).getSendingStatus());
	}

	@Test
	public void sentResultFinishesOrFailsTheMessageAndRefreshesTheList() throws Exception {
		// A history of 1 means the older finished message must go once this one finishes.
		new Settings(iContext).setHistorySize(1, true);
		final long old = Ui.store("Old", Message.STATE_FINISHED, System.currentTimeMillis() - 2 * Ui.HOUR, 0, 0, "+1");
		final long id = Ui.store("Hello", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0, "+1");
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		fireAlarm(id);

		// Delivers a successful sent result through the first part's sent intent. Idling the main
		// looper lets the receiver update the database and the list.
		sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(iContext, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Message.STATE_FINISHED, Ui.load(id).getSendingStatus());
		assertNull(Ui.load(old));
		final ListView list = main.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(R.drawable.finished_state, shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.sendingStatusImg)).getDrawable()).getCreatedFromResId());

		sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0)
				.send(iContext, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Message.STATE_SENDING_FAILED, Ui.load(id).getSendingStatus());
	}

	@Test
	public void eachSendsResultReachesItsOwnMessageAfterTheServiceStopped() throws Exception {
		final long first = Ui.store("First", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0, "+1");
		final long second = Ui.store("Second", Message.STATE_SCHEDULED, System.currentTimeMillis() - 60000, 0, 0, "+2");
		fireAlarm(first);
		final PendingIntent firstSent = sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		fireAlarm(second);
		final PendingIntent secondSent = sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		// Both results arrive only after both sends, so each sent intent must carry its own
		// message rather than a shared or overwritten one.
		firstSent.send(iContext, Activity.RESULT_OK, null);
		secondSent.send(iContext, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Message.STATE_FINISHED, Ui.load(first).getSendingStatus());
		assertEquals(Message.STATE_FINISHED, Ui.load(second).getSendingStatus());
	}

	@Test
	public void rebootSchedulesEveryMessageAgain() throws Exception {
		Ui.store("One", Message.STATE_SCHEDULED, System.currentTimeMillis() + Ui.HOUR, 0, 0, "+1");
		Ui.store("Two", Message.STATE_SCHEDULED, System.currentTimeMillis() + 2 * Ui.HOUR, Message.REPEAT_EVERY_WEEK, 0, "+1");
		// Neither message is due yet, and both still get an alarm, the weekly one included.
		iContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, iAlarms.getScheduledAlarms().size());
	}

	@Test
	public void backInServiceSchedulesEveryMessageAgain() throws Exception {
		final long id = Ui.store("One", Message.STATE_SCHEDULED, System.currentTimeMillis() + Ui.HOUR, 0, 0, "+1");
		final ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
		final TelephonyManager telephony = (TelephonyManager) iContext.getSystemService(Context.TELEPHONY_SERVICE);
		final ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(telephony).setServiceState(state);
		// Losing service cancels the pending alarm, and regaining it sets the alarm again.
		assertEquals(0, iAlarms.getScheduledAlarms().size());
		state.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(telephony).setServiceState(state);
		assertEquals(1, iAlarms.getScheduledAlarms().size());

		// MainScreen closed: the listener stays registered and uses its own engine
		main.pause().stop().destroy();
		// With the alarm cancelled and the screen gone, a new alarm below can only come from the
		// still-registered service-state listener.
		new AlarmEngine(iContext).cancelScheduleMessage(Ui.load(id));
		state.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(telephony).setServiceState(state);
		assertEquals(0, iAlarms.getScheduledAlarms().size());
		state.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(telephony).setServiceState(state);
		assertEquals(1, iAlarms.getScheduledAlarms().size());
	}

	@Test
	public void endOfTheValidPeriodFailsAMessageStillInProgress() throws Exception {
		final long id = Ui.store("Slow", Message.STATE_SENDING_IN_PROGRESS, System.currentTimeMillis(), 0, 60, "+1");
		new AlarmEngine(iContext).scheduleMessage(Ui.load(id));
		// The valid-period end is timed on the main looper's clock. At 30 s the 60 s period has
		// not run out; at 61 s it has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(Message.STATE_SENDING_IN_PROGRESS, Ui.load(id).getSendingStatus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(Message.STATE_VALID_PERIOD_FAILED, Ui.load(id).getSendingStatus());
		// The first broadcast sent is the one telling screens to refresh their status icons.
		assertEquals(MessageEngine.ACTION_UPDATE_ICONS,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}
}
