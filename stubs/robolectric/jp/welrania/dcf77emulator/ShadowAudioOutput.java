// Stand-in for the phone's audio output under Robolectric: a shadow of android.media.AudioTrack that takes
// 16-bit writes as the device does (Robolectric's own shadow takes only byte and ByteBuffer writes), so
// that MainActivity's static tracks are loaded and can play. Registered in robolectric.properties.
package jp.welrania.dcf77emulator;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

	/**
	 * Accepts the samples and returns how many it took, as the device does.
	 */
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		return sizeInShorts;
	}
}
