/*
 * Tests the microphone-level and volume watchers in Functions. Each watcher is switched on and
 * runs on another thread, and its reports are read from NativeCallbacks; once it is switched off,
 * the number of reports must stop growing.
 */
package org.cocos2dx.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.NativeCallbacks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void recorderReportsTheLevelUntilDisabled() throws InterruptedException {
        // The microphone hears samples of value 10: 10 * log10(10 * 10) = 20 dB
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 10);
                return sizeInBytes;
            }
        });
        // Destroying first makes the next Functions instance open the recorder with the source set
        // above.
        Functions.destoryInstance();  // the next one opens the microphone anew
        Host.start();
        Functions.setAudioRecorderEnabled(true);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until at least ten level reports have arrived.
        while (NativeCallbacks.calls().size() < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<String> heard = NativeCallbacks.calls();
        assertTrue(heard.size() >= 10);
        // Every report carries the same 20.0, since every sample has value 10.
        assertEquals(Collections.nCopies(heard.size(), "audioRecorderUpdate(20.0)"), heard);

        Functions.setAudioRecorderEnabled(false);
        // The first sleep lets a report already under way land before counting; the count must
        // then hold for 100 ms.
        Thread.sleep(50);
        long stopped = NativeCallbacks.calls().size();
        Thread.sleep(100);
        assertEquals(stopped, NativeCallbacks.calls().size());
    }

    @Test
    public void volumeWatchRaisesOneStepThenReportsEachLaterChange() throws InterruptedException {
        AppActivity activity = Host.start().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Functions.setVolumeChangerEnabled(true);
        // Switching the watch on raises the music volume one step, from 7 to 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(100);
        assertTrue("the first tick is only a baseline", NativeCallbacks.calls().isEmpty());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Volume is reported as a fraction of the stream's maximum: here 3 divided by that
        // maximum.
        Host.waitFor("volumeChangerUpdate(" + 3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ")");

        Functions.setVolumeChangerEnabled(false);
        Thread.sleep(50);
        // Cleared after the watch stops, so any later volumeChangerUpdate could only come from a
        // watcher that is still running.
        NativeCallbacks.clear();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Thread.sleep(100);
        assertFalse(NativeCallbacks.calls().stream().anyMatch(c -> c.startsWith("volumeChangerUpdate")));
    }
}
