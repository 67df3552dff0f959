/*
 * Robolectric tests drive MainActivity's start, display, per-second pulse choice, stored choice,
 * pulse buffer, pause and resume, and track release. Each pass advances the main looper 700 ms and
 * then sleeps 200 ms in real time so the activity's beep thread can act before its tracks are read
 * by reflection. expectedTrack rebuilds the DCF77 frame with bcd and parity, independently of the
 * activity, to predict which of the four tracks plays. A default uncaught-exception handler,
 * installed before each test and checked after it, turns a crash on any background thread into a
 * test failure.
 */
package jp.welrania.dcf77emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Field names of MainActivity read by reflection; playing scans them in this order and
	 * expectedTrack returns one of them.
	 */
	private static final String[] TRACKS = {"audioTrack00", "audioTrack01", "audioTrack590", "audioTrack591"};

	/**
	 * Volatile because the handler writes it on the crashing thread while the test thread reads
	 * it; only the last failure is kept.
	 */
	private volatile Throwable threadFailure;

	@Before
	public void catchThreadFailures() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> threadFailure = e);
	}

	@After
	public void noThreadFailed() {
		// Cleared before the assertion so a failing test does not leave its handler in place for
		// the next one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(threadFailure);
	}

	@Test
	public void startShowsLayoutKeepsScreenOnAndLoadsTracks() throws InterruptedException {
		MainActivity activity = start().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.dst1)).isChecked());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		for (String track : TRACKS) {
			assertEquals(track, AudioTrack.STATE_INITIALIZED, ((AudioTrack) ReflectionHelpers.getField(activity, track)).getState());
		}
	}

	@Test
	public void passShowsLocalDateDayOfYearAndTime() throws InterruptedException {
		MainActivity activity = start().get();
		Calendar now = pass();
		// The index 1$ makes every field read the same Calendar; Locale.ENGLISH fixes the day and
		// month names, while the clock line below uses the default locale.
		assertEquals(String.format(Locale.ENGLISH, "%1$tA %1$te\n%1$tB %1$tY", now), text(activity, R.id.textview1));
		assertEquals("Julian Day: " + now.get(Calendar.DAY_OF_YEAR), text(activity, R.id.textview2));
		assertEquals(String.format("%tT", now), text(activity, R.id.textview3));
	}

	@Test
	public void eachSecondPlaysTheTrackOfItsDcf77Bit() throws InterruptedException {
		MainActivity activity = start().get();
		// Several seconds are checked because expectedTrack gives null for most early seconds of a
		// minute.
		for (int n = 0; n < 3; n++) {
			Calendar now = pass();
			assertEquals(String.format("%tT", now), text(activity, R.id.textview3));
			String playing = playing(activity);
			String expected = expectedTrack(now.getTimeInMillis());
			// The shown clock text is the failure message, so a mismatch names the second that
			// went wrong.
			if (expected != null) assertEquals(text(activity, R.id.textview3), expected, playing);
		}
	}

	@Test
	public void choiceIsStoredAndReadAtTheNextStart() throws InterruptedException {
		MainActivity activity = start().get();
		RadioGroup group = activity.findViewById(R.id.group);
		SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The group's listener runs synchronously on check, so the preference and dstflag can be
		// read straight after.
		group.check(R.id.dst2);
		assertEquals("2", pref.getString("key", null));
		assertEquals(2, (int) ReflectionHelpers.getField(activity, "dstflag"));
		group.check(R.id.dst1);
		assertEquals("1", pref.getString("key", null));
		assertEquals(1, (int) ReflectionHelpers.getField(activity, "dstflag"));

		// commit writes synchronously, so the next start reads the new value.
		pref.edit().putString("key", "2").commit();
		activity = start().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.dst2)).isChecked());
		assertEquals(2, (int) ReflectionHelpers.getField(activity, "dstflag"));

		// A value other than "1" or "2" is expected to fall back to the first choice.
		pref.edit().putString("key", "3").commit();
		activity = start().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.dst1)).isChecked());
		assertEquals(1, (int) ReflectionHelpers.getField(activity, "dstflag"));
	}

	@Test
	public void pulseIsQuietCarrierThenFullCarrierThenSilence() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.generateBuffer(0.8);
		assertPulse(activity.buffer, 0.2, 1.5);
		activity.generateBuffer(1.9);
		assertPulse(activity.buffer, 0.1, 2.5);
	}

	@Test
	public void pauseStopsTheLoopAndResumeStartsIt() throws InterruptedException {
		ActivityController<MainActivity> controller = start();
		TextView clock = controller.get().findViewById(R.id.textview3);
		// The clock is blanked after pausing, so any pass that still ran during the 3 s idle would
		// refill it.
		controller.pause();
		clock.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", clock.getText().toString());
		controller.resume();
		// idle runs only tasks already due, so the clock is refilled by the pass that resume
		// starts at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("", clock.getText().toString());
	}

	@Test
	@Config(shadows = ReleaseDuringPulse.class)
	public void releasedTracksPlayNothing() throws InterruptedException {
		MainActivity activity = start().get();
		AudioTrack[] tracks = new AudioTrack[TRACKS.length];
		for (int i = 0; i < TRACKS.length; i++) tracks[i] = ReflectionHelpers.getField(activity, TRACKS[i]);
		activity.audiorelease();
		activity.beep00();
		activity.beep01();
		activity.beep590();
		activity.beep591();
		// Gives the four beep threads time to try; every captured track must still be stopped.
		Thread.sleep(200);
		for (AudioTrack track : tracks) assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

		activity = start().get();
		AudioTrack track00 = ReflectionHelpers.getField(activity, "audioTrack00");
		// Set only after start, so the reload during start's own first pulse releases nothing and
		// only beep00 below meets the release.
		ReleaseDuringPulse.activity = activity;
		activity.beep00();
		// Long enough to cover the shadow's 500 ms join and the rest of the pulse.
		Thread.sleep(1000);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track00.getPlayState());
	}

	/** Once a test names the activity, the next track reload (a beep thread past its guard) has another thread release the tracks, as onDestroy can then. */
	@Implements(AudioTrack.class)
	public static class ReleaseDuringPulse extends ShadowAudioOutput {
		static volatile MainActivity activity;

		@Implementation
		protected int native_reload_static() throws InterruptedException {
			if (activity == null) return 0;
			Thread release = new Thread(activity::audiorelease);
			// Cleared before the thread starts, so only one reload triggers a release.
			activity = null;
			release.start();
			// The join is bounded so a release that blocks cannot hold the beep thread for more
			// than 500 ms.
			release.join(500);
			return 0;
		}
	}

	/** Starts MainActivity as the launcher does; its first pass runs on the way, and its beep thread is let run. */
	private static ActivityController<MainActivity> start() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(200);
		return controller;
	}

	/** Runs the next pass of the per-second loop and returns the clock as it ends, then lets the beep thread run. */
	private static Calendar pass() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// Read right after the pass and before the sleep, so it matches the second the pass
		// displayed.
		Calendar now = Calendar.getInstance();
		Thread.sleep(200);
		return now;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The one track that plays, or null. */
	private static String playing(MainActivity activity) {
		String playing = null;
		for (String track : TRACKS) {
			if (((AudioTrack) ReflectionHelpers.getField(activity, track)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				assertNull("two tracks play", playing);
				playing = track;
			}
		}
		return playing;
	}

	/**
	 * The track that the DCF77 rule gives for the UTC second at millis, sending the next minute in CET (UTC+1);
	 * null for the seconds whose bit the rule leaves open, and for second 59, which starts no pulse.
	 */
	private static String expectedTrack(long millis) {
		Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		// Each minute sends the time of the next one, hence the added 60000 ms; the fixed
		// GMT+01:00 zone never switches to summer time, so bit 18 is set and bit 17 stays 0.
		sent.setTimeInMillis(millis + 60000);
		int second = sent.get(Calendar.SECOND);
		int[] bits = new int[60];
		bits[18] = 1;
		bits[20] = 1;
		bcd(bits, 21, sent.get(Calendar.MINUTE), 7);
		bcd(bits, 29, sent.get(Calendar.HOUR_OF_DAY), 6);
		bcd(bits, 36, sent.get(Calendar.DATE), 6);
		// Calendar counts Sunday 1 to Saturday 7, DCF77 Monday 1 to Sunday 7: Sunday gives
		// (1+5)%7+1 = 7, Monday gives (2+5)%7+1 = 1.
		bcd(bits, 42, (sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, 3);
		bcd(bits, 45, sent.get(Calendar.MONTH) + 1, 5);
		bcd(bits, 50, sent.get(Calendar.YEAR) % 100, 8);
		// Each parity bit is even parity over its field: minutes 21 to 27, hours 29 to 34, date 36
		// to 57.
		bits[28] = parity(bits, 21, 28);
		bits[35] = parity(bits, 29, 35);
		bits[58] = parity(bits, 36, 58);
		// Second 58 carries the date parity on its own pair of tracks.
		if (second == 58) return bits[58] == 1 ? "audioTrack591" : "audioTrack590";
		// Seconds 0 to 16 and 19 are not set by this rule, so any track is accepted there.
		if (second < 17 || second == 19 || second == 59) return null;
		return bits[second] == 1 ? "audioTrack01" : "audioTrack00";
	}

	private static void bcd(int[] bits, int from, int value, int width) {
		// Tens go in the high nibble, e.g. 47 becomes 4*16+7 = 71, binary 1000111; the loop writes
		// it least significant bit first.
		int coded = value / 10 * 16 + value % 10;
		for (int i = 0; i < width; i++) bits[from + i] = coded >> i & 1;
	}

	private static int parity(int[] bits, int from, int to) {
		int parity = 0;
		// XOR ends at 1 for an odd count of ones, so with the parity bit the field holds an even
		// count.
		for (int i = from; i < to; i++) parity ^= bits[i];
		return parity;
	}

	/**
	 * Each sample is the 15.5 kHz half-scale carrier at its index, at a quarter of that strength before quietEnd,
	 * in full before fullEnd and silent after; a sample at a border may take either side's level.
	 */
	private static void assertPulse(short[] buffer, double quietEnd, double fullEnd) {
		for (int i = 0; i < buffer.length; i++) {
			double carrier = Math.sin(2 * Math.PI * 15500 * i / 44100) * 0.5 * 32767;
			// The levels one sample before and after are both tried, with 1 unit of tolerance for
			// rounding to short.
			double before = level(i - 1, quietEnd, fullEnd) * carrier, after = level(i + 1, quietEnd, fullEnd) * carrier;
			assertTrue("sample " + i, Math.abs(buffer[i] - before) <= 1 || Math.abs(buffer[i] - after) <= 1);
		}
	}

	private static double level(int sample, double quietEnd, double fullEnd) {
		// E.g. sample 8820 is exactly 0.2 s, which is not below quietEnd 0.2, so it already takes
		// full level.
		double seconds = sample / 44100.0;
		return seconds < quietEnd ? 0.25 : seconds < fullEnd ? 1 : 0;
	}
}
