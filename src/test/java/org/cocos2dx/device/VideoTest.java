/*
 * Plays a video through Functions.playVideo in an AppActivity under Robolectric and checks when
 * the game hears videoDidFinished(true). Every media source is given a length of 1000 ms. The
 * create listener captures the MediaPlayer and its shadow, so that tests can read the player's
 * state and position. play() finds the video view as the decor view's last child and fires
 * surfaceCreated by hand. Played time advances only with the main looper's clock through playFor,
 * so a video ends exactly when 1000 ms of unpaused playback have passed.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private ActivityController<AppActivity> game;
    private MediaPlayer media;
    private ShadowMediaPlayer player;

    @Before
    public void startGame() {
        // Robolectric's media player plays any source as a video of one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Overwritten for each new player, so after a second play() these fields point at the
        // newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            media = mediaPlayer;
            player = shadow;
        });
        game = Host.start();
    }

    /** The game asks for the asset; then the host creates the video view's surface. */
    private SurfaceView play() {
        Functions.playVideo("intro.mp4");
        ViewGroup decor = (ViewGroup) game.get().getWindow().getDecorView();
        // Relies on the video view being the view added last to the decor view.
        SurfaceView view = (SurfaceView) decor.getChildAt(decor.getChildCount() - 1);
        surface(view, true);
        Host.idle();
        return view;
    }

    private static void surface(SurfaceView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoPlaysOverTheGameToItsEnd() {
        SurfaceView view = play();
        assertEquals(State.STARTED, player.getState());
        // At 999 of 1000 ms nothing is heard; the next 1 ms reaches the end and completion is
        // reported once.
        playFor(999);
        assertEquals(asList(), Host.idle());
        playFor(1);
        assertEquals(asList("videoDidFinished(true)"), Host.idle());
        assertNull("the video view is removed", view.getParent());
    }

    @Test
    public void videoEndingWithAnErrorFinishesOnce() {
        SurfaceView view = play();
        // onError returns false, so the player reports a completion too
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.invokeCompletionListener();
        // The error and the completion together still give a single videoDidFinished(true).
        assertEquals(asList("videoDidFinished(true)"), Host.idle());
        assertNull(view.getParent());
    }

    @Test
    public void pauseAndResumeKeepThePositionWhenTheSurfaceIsRecreated() {
        SurfaceView view = play();
        playFor(400);
        // Pausing the activity pauses the player at 400 ms.
        game.pause();
        assertEquals(State.PAUSED, player.getState());
        surface(view, false);
        // 2000 ms pass while the player is paused and the surface is gone; no position is lost and
        // nothing finishes.
        playFor(2000);
        assertEquals(asList(), Host.idle());
        game.resume();
        // Resuming and recreating the surface restarts playback at 400 ms, so 599 + 1 more ms
        // reach 1000 and end it.
        surface(view, true);
        Host.idle();
        assertEquals(State.STARTED, player.getState());
        assertEquals(400, media.getCurrentPosition());
        playFor(599);
        assertEquals(asList(), Host.idle());
        playFor(1);
        assertEquals(asList("videoDidFinished(true)"), Host.idle());

        // A new play() creates a new player, captured by the create listener, which starts at 0.
        play();
        assertEquals("the next video starts at its beginning", 0, media.getCurrentPosition());
    }
}
