/*
 * Tests the spinner from IndicatorController and the message box from Functions on a started
 * AppActivity. Each allows one dialog at a time, and the box reports the pressed button to the
 * game through NativeCallbacks.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.NativeCallbacks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void indicatorShowsOneSpinnerOffsetByHalfTheSizeDifference() {
        AppActivity activity = Host.start().get();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Asking for 100 and 40 pixels more than the screen offsets the window by half of each:
        // 100/2 = 50 and 40/2 = 20.
        IndicatorController.show("Loading", dm.widthPixels + 100, dm.heightPixels + 40);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        assertTrue(spinner.isShowing());
        WindowManager.LayoutParams params = spinner.getWindow().getAttributes();
        assertEquals(50, params.x);
        assertEquals(20, params.y);

        IndicatorController.show("Loading", dm.widthPixels, dm.heightPixels);
        // A second show while one is open reuses the same spinner.
        assertSame("one spinner at a time", spinner, ShadowDialog.getLatestDialog());
        IndicatorController.dismiss();
        assertFalse(spinner.isShowing());
    }

    @Test
    public void indicatorShownTwiceThenDismissedByTheGameThreadGoesAway() throws InterruptedException {
        Host.start();
        // Calls from a non-main thread are expected to be queued, so after idle only one spinner
        // was ever shown, and it is closed again.
        Thread game = new Thread(() -> {
            IndicatorController.show("Loading", 0, 0);
            IndicatorController.show("Loading", 0, 0);
            IndicatorController.dismiss();
        });
        game.start();
        game.join();
        Host.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void messageBoxAnswersWithItsButtonOneBoxAtATime() {
        Host.start();
        Functions.popMessageBox("Save?", "Title", "Yes", "No");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // A second box asked for while the first is open is not shown.
        Functions.popMessageBox("Another", null, "OK", null);
        assertSame("one box at a time", box, ShadowAlertDialog.getLatestAlertDialog());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button answers 1.
        assertEquals(asList("messageBoxCallBack(1)"), Host.idle());

        Functions.popMessageBox("Quit?", null, "Yes", "No");
        // Cleared first so that only the negative button's answer, 0, is seen.
        NativeCallbacks.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(asList("messageBoxCallBack(0)"), Host.idle());
    }
}
