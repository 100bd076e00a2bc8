package org.cocos2dx.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.NativeCallbacks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private static long count(String call) {
        return NativeCallbacks.calls().stream().filter(call::equals).count();
    }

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
        Host.start();
        Functions.setAudioRecorderEnabled(true);
        long end = System.currentTimeMillis() + 5000;
        while (count("audioRecorderUpdate(20.0)") < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(NativeCallbacks.calls().size(), count("audioRecorderUpdate(20.0)"));
        assertTrue(count("audioRecorderUpdate(20.0)") >= 10);

        Functions.setAudioRecorderEnabled(false);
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
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(100);
        assertTrue("the first tick is only a baseline", NativeCallbacks.calls().isEmpty());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Host.waitFor("volumeChangerUpdate(" + 3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ")");

        Functions.setVolumeChangerEnabled(false);
        Thread.sleep(50);
        NativeCallbacks.clear();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Thread.sleep(100);
        assertFalse(NativeCallbacks.calls().stream().anyMatch(c -> c.startsWith("volumeChangerUpdate")));
    }
}
