/*
 * Robolectric tests of MainActivity's startup dialogs, layout changes, keypads, document button
 * and static byte helpers. The file also holds helpers that LockTest uses: startAccepted gets past
 * the location permission and the EULA, assertLight checks which drawable a light shows, and log
 * reads the message view after running queued main-thread work. Idling the main looper after a
 * click lets posted work and dialog dismissals take effect before the asserts.
 */
package com.norsatra.clee.ShadowBLeUartPrototype;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts MainActivity with location access granted and accepts the EULA through its dialog.
     */
    static ActivityController<MainActivity> startAccepted() {
        // Granting location first means no permission dialog opens, so the latest dialog is the
        // EULA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup drives the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.eula_accept).performClick();
        // Idling lets the dialog's dismissal and anything it posted finish.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static void assertLight(MainActivity activity, int viewId, int drawableId) {
        // Each light is an indicator view whose background is an indicator drawable; the check
        // compares the resource that background was created from.
        assertEquals(drawableId, shadowOf(activity.findViewById(viewId).getBackground()).getCreatedFromResId());
    }

    static String log(MainActivity activity) {
        // Idling first lets log lines posted from other threads land.
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.messages)).getText().toString();
    }

    @Test
    public void startShowsMainScreenBehindTheEula() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertLight(activity, R.id.indicator_connection, R.drawable.red_indicator);
        assertLight(activity, R.id.indicator_response, R.drawable.white_indicator);
        assertLight(activity, R.id.indicator_bolt_status, R.drawable.white_indicator);
        // No device is connected yet, so the name is empty and the sending buttons are disabled.
        assertEquals("", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        assertFalse(activity.findViewById(R.id.Okay).isEnabled());
        assertFalse(activity.findViewById(R.id.pwr).isEnabled());

        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula instanceof EULADialogClass);
        assertTrue(eula.isShowing());
        // The EULA cannot be dismissed with Back or by tapping outside it, only through its
        // buttons.
        assertFalse(shadowOf(eula).isCancelable());
        eula.findViewById(R.id.eula_accept).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertFalse(activity.isFinishing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Acceptance is stored under the prefix plus the version code, so a second start shows no
        // new dialog and the count stays at one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.eula_decline).performClick();
        // Decline finishes the host even though the dialog itself only dismisses.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedForAndCancelCloses() {
        // Without the grant, MainActivity first asks for location access in an alert dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs location access", shadowOf(dialog).getTitle().toString());
        // The positive button leads to the system permission request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The negative button finishes the activity instead.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hideShowRotationAndBack() {
        ActivityController<MainActivity> controller = startAccepted();
        MainActivity activity = controller.get();
        TextView toggle = activity.findViewById(R.id.textFieldToggle);
        View messages = activity.findViewById(R.id.messages);
        toggle.performClick();
        assertEquals("Show", toggle.getText().toString());
        // Hide uses INVISIBLE, which keeps the message view's space in the layout.
        assertEquals(View.INVISIBLE, messages.getVisibility());
        toggle.performClick();
        assertEquals("Hide", toggle.getText().toString());
        assertEquals(View.VISIBLE, messages.getVisibility());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // Landscape hides the logo and sets the indicators' width to 400.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoImage).getVisibility());
        assertEquals(400, activity.findViewById(R.id.indicators).getLayoutParams().width);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoImage).getVisibility());
        // The same instance after both changes means the activity handled the configuration change
        // itself and was not recreated.
        assertEquals(controller.get(), activity);

        // Back, sent as a down and up pair, finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    // Taps the keys of a keypad, a label a key ("DEL" for delete), as a finger would.
    static void tap(MainActivity activity, int keypadId, String... labels) {
        KeyboardView view = activity.findViewById(keypadId);
        shadowOf(getMainLooper()).idle();
        for (String label : labels) {
            // Each label scans every key, so a label shared by several keys taps each of them.
            for (Keyboard.Key key : view.getKeyboard().getKeys()) {
                if (label.contentEquals(key.label)) {
                    long now = SystemClock.uptimeMillis();
                    // The touch lands at the key's centre, inside its bounds.
                    float x = key.x + key.width / 2f;
                    float y = key.y + key.height / 2f;
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    // A short press: the up event follows the down event 10 ms later at the same
                    // point.
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                    // Idling after each key lets the key reach the field before the next one is
                    // tapped.
                    shadowOf(getMainLooper()).idle();
                }
            }
        }
    }

    @Test
    public void keypadsTypeIntoTheirFields() {
        MainActivity activity = startAccepted().get();
        EditText unlock = activity.findViewById(R.id.unlock);
        EditText input = activity.findViewById(R.id.input);
        unlock.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardview).getVisibility());
        // DEL removes the 5 before the cursor, which leaves 12*#.
        tap(activity, R.id.keyboardview, "1", "2", "*", "#", "5", "DEL");
        assertEquals("12*#", unlock.getText().toString());

        input.requestFocus();
        // Moving focus hides the code keypad and shows the hex keypad for the input field.
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardhexview).getVisibility());
        tap(activity, R.id.keyboardhexview, "4", "F", "0", "A");
        assertEquals("4F0A", input.getText().toString());
    }

    @Test
    public void boltButtonOpensTheDocument() {
        MainActivity activity = startAccepted().get();
        FloatingActionsMenu menu = activity.findViewById(R.id.multiple_actions);
        menu.expand();
        activity.findViewById(R.id.bolt).performClick();
        assertFalse(menu.isExpanded());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), intent.getComponent().getClassName());
        // Only the no-animation bit is checked; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);

        PdfViewer viewer = Robolectric.buildActivity(PdfViewer.class, intent).setup().get();
        LinearLayout pages = viewer.findViewById(R.id.pages);
        // The bundled document renders as a single page, and its bitmap has a positive width.
        assertEquals(1, pages.getChildCount());
        assertTrue(((ImageView) pages.getChildAt(0)).getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void publicHelpers() {
        // Each byte becomes two uppercase hex digits, so 0xFF gives FF and 0x80 gives 80.
        assertEquals("0AFF80", MainActivity.bytesToHex(new byte[]{0x0A, (byte) 0xFF, (byte) 0x80}));
        assertEquals("", MainActivity.bytesToHex(new byte[0]));
        // Parsing accepts either case, so 4f and fF both work.
        assertArrayEquals(new byte[]{0x4F, 0x0A, (byte) 0xFF}, MainActivity.hexStringToByteArray("4f0AfF"));
        assertArrayEquals(new byte[0], MainActivity.hexStringToByteArray(""));
        // Each char keeps only its low byte, so U+0141 becomes 0x41.
        assertArrayEquals(new byte[]{0x41, 0x2A, 0x41}, MainActivity.toByteArray("A*\u0141"));
        assertArrayEquals(new byte[0], MainActivity.toByteArray(""));
        // A null input gives null rather than an empty array.
        assertNull(MainActivity.toByteArray(null));
    }
}
