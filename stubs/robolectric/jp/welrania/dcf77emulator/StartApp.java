// Host stand-in: Android's host here is Robolectric. This opens MainActivity as the launcher would, with its
// real layout, and lets its per-second loop run (-Dseconds=N, 10 by default), printing what the screen shows
// and which pulse track plays each second. Run it with the README's start command.
package jp.welrania.dcf77emulator;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioButton dst1 = activity.findViewById(R.id.dst1);
		System.out.println(dst1.getText() + (dst1.isChecked() ? " is checked" : " is not checked"));
		for (int i = 0; i < Integer.getInteger("seconds", 10); i++) {
			Thread.sleep(200); // lets the beep thread start its pulse
			String playing = "";
			for (String track : new String[] {"audioTrack00", "audioTrack01", "audioTrack590", "audioTrack591"}) {
				AudioTrack audioTrack = ReflectionHelpers.getField(activity, track);
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playing += " " + track;
			}
			System.out.println(((TextView) activity.findViewById(R.id.textview1)).getText().toString().replace("\n", " / ")
					+ " | " + ((TextView) activity.findViewById(R.id.textview2)).getText()
					+ " | " + ((TextView) activity.findViewById(R.id.textview3)).getText() + " | playing:" + playing);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
	}
}
