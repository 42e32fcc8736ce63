/*
 * Checks UserDialog's static dialogs: two-button dialogs that send each click to a named game
 * object, numbered fixed dialogs, and a wait indicator that can be paused and restored. Each test
 * resets Robolectric's record of alert dialogs after starting the player, so getLatestAlertDialog
 * returns null until a dialog opens. shown() reads UnityLog.messages() before it looks up the
 * dialog.
 */
package jp.co.dalbenia.utility.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.unity3d.player.UnityLog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserDialogTest {

    @Before
    public void startPlayer() {
        UnityLog.startPlayer();
        ShadowAlertDialog.reset();
    }

    private static AlertDialog shown() {
        UnityLog.messages();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openDialogSendsEachClickToTheGameObject() {
        // The Left label becomes the positive button and the Right label the neutral one, and each
        // sends its own callback to the game object Menu.
        UserDialog.OpenDialog("Menu", "Title", "Message", "Left", "Right");
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserDialog.OpenDialog("Menu", "Title", "Message", "Left", "Right");
        shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Arrays.asList("Menu.OnDialogLeftButton()", "Menu.OnDialogRightButton()"),
                UnityLog.messages());
    }

    @Test
    public void emptyLabelLeavesItsButtonOut() {
        // An empty Right label removes the neutral button, while an empty title leaves the Left
        // button showing.
        UserDialog.OpenDialog("Menu", "", "Message", "Left", "");
        AlertDialog dialog = shown();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void fixedDialogsSendTheirCallbacksAndOtherNumbersShowNothing() {
        UserDialog.OpenDialog2("Title", 3);
        AlertDialog dialog = shown();
        // Fixed dialog 3 can't be dismissed by cancelling. Of its neutral click and dialog 2's
        // positive click, the log holds a single callback.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        UserDialog.OpenDialog2("Title", 2);
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Title.OnDlg1Btn2()"), UnityLog.messages());

        ShadowAlertDialog.reset();
        // A number with no fixed dialog opens nothing.
        UserDialog.OpenDialog2("Title", 7);
        assertNull(shown());
    }

    @Test
    public void waitIndicatorPausesAndComesBack() {
        UserDialog.WaitIndicator(true, "Wait", "Loading");
        Dialog first = ShadowDialog.getLatestDialog();
        UnityLog.messages();
        assertTrue(first.isShowing());

        // PauseIndicator(true) hides the indicator. RestoreIndicator while paused opens no new
        // dialog.
        UserDialog.PauseIndicator(true);
        UnityLog.messages();
        assertFalse(first.isShowing());
        UserDialog.RestoreIndicator();
        UnityLog.messages();
        assertEquals(first, ShadowDialog.getLatestDialog());

        // Unpausing shows a new dialog in place of the first one.
        UserDialog.PauseIndicator(false);
        UnityLog.messages();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != first && restored.isShowing());

        // The activity's onPause hides the indicator as well, and RestoreIndicator shows it again.
        UserDialog.onPause();
        assertFalse(restored.isShowing());
        UserDialog.RestoreIndicator();
        UnityLog.messages();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // WaitIndicator(false) closes whichever indicator is showing.
        UserDialog.WaitIndicator(false, "", "");
        UnityLog.messages();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
