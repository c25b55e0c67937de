/*
 * Runs the main screen of a Bluetooth LE UART client: the user picks a device, types hex bytes or
 * an unlock code on custom keypads, and each outgoing message goes through sendDataPacketizer,
 * which cuts it into 20-byte packets for uart.send. Packets that come back arrive through the
 * BluetoothLeUart.Callback methods. onReceive moves them to the main thread, and
 * receiveFrameDePacketizer joins them into one frame in the static receiveDataFrame buffer. The
 * first byte of the extracted message sets the status text, the indicator lights and the blinking,
 * and its fifth byte picks the battery icon. The whichone field keeps the chosen device index
 * between pause and resume, so onResume can reconnect after onPause or onStop has disconnected and
 * unregistered the callback.
 */
package com.norsatra.clee.ShadowBLeUartPrototype;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.Arrays;

/**
 * Implements the UART callback so that discovery, connection changes and incoming data reach this
 * screen; onResume registers it with uart and onPause and onStop remove it.
 */
public class MainActivity extends Activity implements BluetoothLeUart.Callback {

    /**
     * Command payload that sendConnect wraps with lockComm.SGLockFrameBuilder before sending; the
     * log then shows it unwrapped, in hex.
     */
    private static final byte[] connect_message_array = new byte[]{(byte) 0x03, (byte) 0x0a, (byte) 0x22, (byte) 0x06, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36};
    /**
     * Sixty-four bytes long, so sendDataPacketizer would send it as packets of 20, 20, 20 and 4
     * bytes.
     */
    private static final byte[] extra_long_test_message_array = new byte[]{(byte) 0x00, (byte) 0x40, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x0d, (byte) 0x0e, (byte) 0x0f,
            (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x13, (byte) 0x14, (byte) 0x15, (byte) 0x16, (byte) 0x17,
            (byte) 0x18, (byte) 0x19, (byte) 0x1a, (byte) 0x1b, (byte) 0x1c, (byte) 0x1d, (byte) 0x1e, (byte) 0x1f,
            (byte) 0x20, (byte) 0x21, (byte) 0x22, (byte) 0x23, (byte) 0x24, (byte) 0x25, (byte) 0x26, (byte) 0x27,
            (byte) 0x28, (byte) 0x29, (byte) 0x2a, (byte) 0x2b, (byte) 0x2c, (byte) 0x2d, (byte) 0x2e, (byte) 0x2f,
            (byte) 0x30, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37,
            (byte) 0x38, (byte) 0x39, (byte) 0x3a, (byte) 0x3b, (byte) 0x3c, (byte) 0x3d, (byte) 0x3e, (byte) 0x3f};
    /**
     * Payload that sendRevReq wraps with SGLockFrameBuilder and then logs unwrapped, in hex.
     */
    private static final byte[] rev_request_message_array = new byte[]{(byte) 0xee, (byte) 0x04, (byte) 0x22, (byte) 0x00};
    private static final byte[] open_message_array = new byte[]{(byte) 0x4f, (byte) 0x04, (byte) 0x22, (byte) 0x00};
    /**
     * Four-byte request that requestStatus passes straight to uart.send, without framing and
     * without the packetizer.
     */
    private static final byte[] bolt_request_array = new byte[]{(byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01};
    /**
     * Sent without framing: sendExtPwrReq passes it through the packetizer and requestStatus
     * passes it to uart.send directly.
     */
    private static final byte[] external_bat_request_array = new byte[]{(byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x02};
    /**
     * Request code that goes with the location permission request in
     * requestLocationPermissionIfNeeded.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Static, so the count survives a new activity instance within the same process; it goes up
     * once for each bolt or external power packet and once for each completed frame.
     */
    private static int rx_frame_count;
    /**
     * Counts calls to sendDataPacketizer, not single packets: a 45-byte message adds 1 here even
     * though it goes out as three packets.
     */
    private static int tx_frame_count;
    CustomKeypad mCustomHexKeypad;
    CustomKeypad mCustomKeypad;
    /**
     * Static reassembly buffer for incoming frames; if a frame grows past its 256 bytes, the state
     * is reset and the frame is dropped.
     */
    private static byte[] receiveDataFrame = new byte[256];
    /**
     * Number of bytes stored in receiveDataFrame for the frame now being built.
     */
    private static int receiveDataCount;
    /**
     * Zero means no frame is in progress, so the next packet is read as the start of a new frame.
     */
    private static int receiveDataCountExpected = 0;
    /**
     * Uppercase digits, so bytesToHex gives strings such as "4B", and the string checks in
     * onReceive rely on that.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    // UART interface.
    private BluetoothLeUart uart;
    /**
     * Index into the list that uart.GetBleNames returns; -1 means no device is chosen, and
     * onResume then skips the reconnect.
     */
    private int whichone;


    // GUI buttons and fields updated for each UART event.
    private TextView deviceName;
    private TextView messages;
    private Button btn_txtFieldToggle;
    private Button Okay;
    private Button send;
    private FloatingActionsMenu actionMenu;
    private FloatingActionButton bolt;
    private FloatingActionButton revision;
    private FloatingActionButton wakeup;
    private FloatingActionButton epwr;
    private EditText input;
    private EditText unlock;
    private ImageView batteryStatus;
    private ImageView ConnectionIndicator;
    private ImageView ResponseIndicator;
    private ImageView BoltStatusIndicator;
    private ConstraintLayout mainLayout;
    private AlertDialog permissionDialog;

    /**
     * Created when the activity object is built and released in onDestroy; plays the short beep on
     * button presses and sends.
     */
    private ToneGenerator buttonTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    private SGLockSerialComm lockComm;
    /**
     * Made with no Looper argument while the activity is constructed on the main thread, so the
     * runnables posted to it run on the main looper.
     */
    private Handler delayHandler = new Handler();


    // Write some text to the messages text view.
    // Care is taken to do this on the main UI thread so writeLine can be called
    // from any thread (like the BTLE callback).
    private void writeLine(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.append(text);
                messages.append("\n");
            }
        });
    }


    /**
     * Keeps only the low 8 bits of each char, so ASCII text maps one to one: "12*" gives {0x31,
     * 0x32, 0x2A}. Null input returns null.
     */
    public static byte[] toByteArray(CharSequence text) {
        if (text == null) {
            return null;
        } else {
            byte[] textBytes = new byte[text.length()];
            for (int i = 0; i < textBytes.length; ++i) {
                textBytes[i] = (byte) text.charAt(i);
            }
            return textBytes;
        }
    }

    /**
     * Masks each byte to the range 0 to 255 and then writes its high and low nibbles as two
     * characters, so the byte 0xEE (stored as -18) becomes 238 and then "EE". The output is always
     * twice as long as the input.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The input must hold only hex digits, and each pair becomes one byte: "4F0A" gives
     * {0x4F, 0x0A}. An odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            // Shifts the first digit left by four and adds the second: "F0" gives 15 * 16 + 0 =
            // 240, which is stored as the byte 0xF0.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // Splits the data into 20 byte packets for the UART.
    private void sendDataPacketizer(byte[] data, boolean debug) {
        byte[] frame;
        final int packetsize = 20;
        // remaining and currentend move forward by one packet on each pass; 45 bytes go out as 20,
        // 20 and then 5, and the loop stops when remaining reaches exactly 0.
        int remaining = data.length;
        int currentbegin = 0;
        int currentend = 0;

        // Empty data skips the loop, so nothing is sent, but the counter still goes up and a log
        // line is still written.
        while (remaining != 0) {

            if (remaining < packetsize) {
                currentend = currentend + remaining;
                frame = Arrays.copyOfRange(data, currentbegin, currentend);
                remaining = 0;
                currentbegin = currentend;

            } else {
                currentend = currentend + packetsize;
                frame = Arrays.copyOfRange(data, currentbegin, currentend);
                currentbegin = currentend;
                remaining = remaining - packetsize;
            }
            // Each slice gets its own uart.send call, in order, so the receiver has to put them
            // back together.
            uart.send(frame);
        }
        tx_frame_count++;
        // The count and the hex dump both leave out the first three bytes (six hex characters), so
        // shorter data logs qty 0 and an empty dump.
        writeLine("tx: " + tx_frame_count + " : " + "qty " + Math.max(data.length - 3, 0) + "\n" + bytesToHex(data).substring(Math.min(6, data.length * 2)));
        // The debug flag only turns the beep on or off; sending and logging do not depend on it.
        if (debug) buttonTone.startTone(ToneGenerator.TONE_CDMA_PIP, 75);


    }

    // Collects received packets into receiveDataFrame; returns the frame length once complete, otherwise 0.
    private int receiveFrameDePacketizer(byte[] data) {
        int length = 0;
        int i;
        boolean first = false;
        // The length is read only from the packet that starts a frame; later packets only add
        // bytes until the count matches.
        if (receiveDataCountExpected == 0) {
            first = true;
            // The expected length is taken from byte 1 only when byte 3 is 0xfb. If not, the
            // expected length stays 0, so a packet with stored bytes cannot complete and the next
            // packet is read as a new start.
            if (data.length > 3) {
                if (data[3] == (byte) 0xfb) {
                    receiveDataCountExpected = data[1] & 0xFF;
                } else {
                    Log.d("Frame", " malformed");
                }

            }
            receiveDataCount = 0;
        }

        // In a starting packet the bytes from index 3 on are kept, the 0xfb byte included. For
        // example, a 20-byte first packet with byte 1 = 25 stores 17 bytes, and an 8-byte second
        // packet brings the count to 25, so 25 is returned.
        for (i = (first) ? 3 : 0; i < data.length; i++) {
            // Stops a frame before it writes past the 256-byte buffer; the partial frame is
            // dropped and the next packet starts over.
            if (receiveDataCount >= receiveDataFrame.length) {
                Log.d("Frame", " malformed");
                receiveDataCountExpected = 0;
                receiveDataCount = 0;
                return 0;
            }
            receiveDataFrame[receiveDataCount] = data[i];
            receiveDataCount++;

        }


        // Completes only on an exact match. The buffer is not cleared, so the caller can copy the
        // first length bytes before the next frame overwrites them.
        if (receiveDataCountExpected == receiveDataCount) {
            length = receiveDataCount;
            receiveDataCountExpected = 0;

        }
        return length;
    }

    /**
     * Reads the hex keypad field, turns it into bytes and sends them as they are, without
     * SGLockFrameBuilder; "4F0A" goes out as two bytes.
     */
    public void sendRawClick(View view) {
        String message = input.getText().toString();
        sendDataPacketizer(hexStringToByteArray(message), true);
    }

    /**
     * Public View overload so the layout can use it as an onClick handler; the private overload
     * does the work.
     */
    public void sendConnect(View view) {
        sendConnect();
    }

    private void sendConnect() {
        // The framed bytes go over the UART, but the log line after it shows only the unframed
        // payload.
        sendDataPacketizer(lockComm.SGLockFrameBuilder(connect_message_array), true);
        writeLine("(" + bytesToHex(connect_message_array) + ")");

    }

    /**
     * Opens PdfViewer with no transition animation and then collapses the floating action menu;
     * nothing is sent over the UART.
     */
    public void sendBoltReq(View view) {

        Intent i = new Intent(this, PdfViewer.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);

        actionMenu.collapse();

    }

    public void sendExtPwrReq(View view) {
        // Sends the four bytes without SGLockFrameBuilder, then closes the floating menu.
        sendDataPacketizer(external_bat_request_array, true);
        actionMenu.collapse();

    }
    /**
     * Lists the names from uart.GetBleNames in a dialog. Tapping an index below uart.devices_qty
     * connects to that device, and any index at or past it opens the system Bluetooth settings.
     */
    public void chooseShadow( ) {

        final CharSequence[] name_array = uart.GetBleNames();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Connect or Scan");
        builder.setItems(name_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int value) {

                Log.e("value is", "" + value);
                // Stored before the branch, so onResume later calls ConnectShadow with whatever
                // index was tapped.
                whichone = value;
                buttonTone.startTone(ToneGenerator.TONE_CDMA_PIP, 75);
                // Turns the connection light yellow while the connection is pending; onConnected
                // makes it green and onConnectFailed makes it red.
                setIndicator(ConnectionIndicator, 1);
                if (whichone < uart.devices_qty) {

                    uart.ConnectShadow(value);
                } else {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                }

                dialog.dismiss();
            }
        });
        builder.show();

    }

    public void connectPressed(View view) {
        buttonTone.startTone(ToneGenerator.TONE_CDMA_PIP, 75);

        // Disconnects first and sets whichone to -1, so an onResume while the dialog is open does
        // not reconnect to the old device.
        uart.disconnect();
        whichone = -1;
        // Resets the battery icon until a received frame reports a level again.
        batteryStatus.setImageResource(R.drawable.battery0);
        actionMenu.collapse();
        chooseShadow( );

    }

    /**
     * Builds a frame whose byte 0 is 0x4B and whose byte 1 is the total length including those two
     * bytes, followed by the code: "12#" gives {0x4B, 0x05, 0x31, 0x32, 0x50}. The frame is then
     * wrapped and sent.
     */
    public void sendUnlock(View view) {
        String code = unlock.getText().toString();
        unlock.setText("");
        // An empty field sends nothing and starts no timer; the field is cleared before this check
        // either way.
        if (code.length() > 0) {
            byte[] code_as_bytes = toByteArray(code);
            byte[] code_frame = new byte[code_as_bytes.length + 2];
            code_frame[0] = (byte) 0x4B;
            code_frame[1] = (byte) (code_as_bytes.length + 2);

            // '*' is sent as 'S', '#' as 'P'.
            for (int i = 0; i < code_as_bytes.length; i++) {
                if (code_as_bytes[i] == 0x2A) {
                    code_frame[i + 2] = (byte) 0x53;
                } else if (code_as_bytes[i] == 0x23) {
                    code_frame[i + 2] = (byte) 0x50;
                } else {
                    code_frame[i + 2] = code_as_bytes[i];
                }
            }
            sendDataPacketizer(lockComm.SGLockFrameBuilder(code_frame), true);
            writeLine("(" + bytesToHex(code_frame) + ")");

            // Removes every pending runnable on delayHandler, the 5-second bolt timer from
            // onReceive included, so only this newest timer sets the response and bolt lights back
            // to white.
            ResponseIndicator.clearAnimation();
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setIndicator(ResponseIndicator, -1);
                            setIndicator(BoltStatusIndicator, -1);
                            ResponseIndicator.clearAnimation();
                            BoltStatusIndicator.clearAnimation();
                        }
                    });
                }
            }, 5000);

        }
    }

    public void hideTextField(View view) {
        // The button's label holds the state. INVISIBLE hides the log but keeps its place in the
        // layout, so nothing else moves.
        if (btn_txtFieldToggle.getText().toString().equals("Hide")) {
            btn_txtFieldToggle.setText("Show");
            messages.setVisibility(View.INVISIBLE);
        } else {
            btn_txtFieldToggle.setText("Hide");
            messages.setVisibility(View.VISIBLE);
        }
    }

    public void sendRevReq(View view) {
        // Wrapped by SGLockFrameBuilder like sendConnect; the log line shows only the unwrapped
        // request.
        sendDataPacketizer(lockComm.SGLockFrameBuilder(rev_request_message_array), true);
        writeLine("(" + bytesToHex(rev_request_message_array) + ")");

    }

    /**
     * Start of the preference key that onCreate reads; the version code is appended to it, so each
     * new version code gives a key that has not been set yet.
     */
    String EULA_PREFIX = "&quot;appeula&quot";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created after setContentView because the keypads look up their views by id; each one is
        // then tied to its own edit field.
        mCustomHexKeypad = new CustomKeypad(this, R.id.keyboardhexview, R.xml.hexkeypad);
        mCustomKeypad = new CustomKeypad(this, R.id.keyboardview, R.xml.keypad);

        mCustomHexKeypad.registerEditText(R.id.input);
        mCustomKeypad.registerEditText(R.id.unlock);
        // Grab references to UI elements.
        mainLayout = findViewById(R.id.mainLayout);
        messages = findViewById(R.id.messages);
        btn_txtFieldToggle = findViewById(R.id.textFieldToggle);
        unlock = findViewById(R.id.unlock);
        unlock.setHint(R.string.Unlockcodestr);
        input = findViewById(R.id.input);
        input.setHint(R.string.RawHint);
        // Asks for location before the UART is set up; onResume asks again, and the isShowing
        // check there keeps the dialog from appearing twice.
        requestLocationPermissionIfNeeded();

        // Initialize UART interface.
        uart = new BluetoothLeUart(getApplicationContext(),this);
        lockComm = new SGLockSerialComm();

        // Get buttons in GUI and initially disable them, only enable them after connected.
        send = findViewById(R.id.send);
        // The send, power and Okay buttons stay disabled until onConnected enables them;
        // onConnectFailed and onDisconnected disable them again.
        send.setClickable(false);
        send.setEnabled(false);
        bolt = findViewById(R.id.bolt);
        epwr = findViewById(R.id.pwr);
        epwr.setClickable(false);
        epwr.setEnabled(false);
        actionMenu = findViewById(R.id.multiple_actions);
        Okay = findViewById(R.id.Okay);
        Okay.setClickable(false);
        Okay.setEnabled(false);
        batteryStatus = findViewById(R.id.batteryStatus);
        // prime the text fields.
        messages.setMovementMethod(new ScrollingMovementMethod());// enable scrolling within textfield
        ConnectionIndicator = findViewById(R.id.indicator_connection);
        ResponseIndicator = findViewById(R.id.indicator_response);
        BoltStatusIndicator = findViewById(R.id.indicator_bolt_status);
        deviceName = findViewById(R.id.device_name);
        deviceName.setText("");
        // set lights
        setIndicator(ConnectionIndicator, 0);
        setIndicator(ResponseIndicator, -1);
        setIndicator(BoltStatusIndicator, -1);
        whichone = -1;

        PackageInfo versionInfo = getPackageInfo();

        // the eulaKey changes with the version code
        final String eulaKey = EULA_PREFIX + versionInfo.versionCode;

        // A missing key reads as false, so the dialog appears on first launch and after each
        // version code change; because it cannot be cancelled, the user has to answer it.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(eulaKey, false)) {
            // Show the Eula
            EULADialogClass eulaDialog = new EULADialogClass(this);
            eulaDialog.setCancelable(false);
            eulaDialog.show();
        }
    }
    // helper to retrieve the application version.
    PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Starts from the current layout each time, so each orientation branch only rewires
        // keyboardview, indicators, unlock and Okay (and logoImage in portrait).
        ConstraintSet constraintSet = new ConstraintSet();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            constraintSet.clone(mainLayout);
            // Each view is first taken out of any chain, so the connect calls below decide its
            // position without old chain links interfering.
            constraintSet.removeFromHorizontalChain(R.id.keyboardview);
            constraintSet.removeFromVerticalChain(R.id.keyboardview);
            constraintSet.removeFromHorizontalChain(R.id.indicators);
            constraintSet.removeFromVerticalChain(R.id.indicators);
            constraintSet.removeFromHorizontalChain(R.id.unlock);
            constraintSet.removeFromVerticalChain(R.id.unlock);

            constraintSet.removeFromHorizontalChain(R.id.Okay);
            constraintSet.removeFromVerticalChain(R.id.Okay);

            // In landscape the keypad is pinned to the right edge, the indicators fill the space
            // to its left, and unlock and Okay sit in one row under the indicators.
            constraintSet.connect(R.id.keyboardview, ConstraintSet.END, R.id.mainLayout, ConstraintSet.END, 0);
            constraintSet.connect(R.id.keyboardview, ConstraintSet.TOP, R.id.mainLayout, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.keyboardview, ConstraintSet.BOTTOM, R.id.mainLayout, ConstraintSet.BOTTOM, 0);


            constraintSet.connect(R.id.indicators, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 0);
            constraintSet.connect(R.id.indicators, ConstraintSet.END, R.id.keyboardview, ConstraintSet.START, 0);
            constraintSet.connect(R.id.indicators, ConstraintSet.TOP, R.id.mainLayout, ConstraintSet.TOP, 10);

            constraintSet.connect(R.id.unlock, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 10);
            constraintSet.connect(R.id.unlock, ConstraintSet.TOP, R.id.indicators, ConstraintSet.BOTTOM, 20);

            constraintSet.connect(R.id.Okay, ConstraintSet.START, R.id.unlock, ConstraintSet.END, 20);
            constraintSet.connect(R.id.Okay, ConstraintSet.TOP, R.id.indicators, ConstraintSet.BOTTOM, 20);

            constraintSet.applyTo(mainLayout);
            View indicators = findViewById(R.id.indicators);
            View logo = findViewById(R.id.logoImage);
            logo.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = indicators.getLayoutParams();
            // Width in pixels, set on the layout params after applyTo; the logo is hidden in
            // landscape.
            layoutParams.width = 400;


        } else {
            View indicators = findViewById(R.id.indicators);

            ViewGroup.LayoutParams layoutParams = indicators.getLayoutParams();
            // Set before clone so the cloned set picks it up.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            View logo = findViewById(R.id.logoImage);
            logo.setVisibility(View.VISIBLE);

            constraintSet = new ConstraintSet();
            constraintSet.clone(mainLayout);
            constraintSet.removeFromHorizontalChain(R.id.keyboardview);
            constraintSet.removeFromVerticalChain(R.id.keyboardview);
            constraintSet.removeFromHorizontalChain(R.id.logoImage);
            constraintSet.removeFromVerticalChain(R.id.logoImage);
            constraintSet.removeFromHorizontalChain(R.id.indicators);
            constraintSet.removeFromVerticalChain(R.id.indicators);
            constraintSet.removeFromHorizontalChain(R.id.unlock);
            constraintSet.removeFromVerticalChain(R.id.unlock);

            constraintSet.removeFromHorizontalChain(R.id.Okay);
            constraintSet.removeFromVerticalChain(R.id.Okay);

            // In portrait the views stack top to bottom: logo, indicators, then Okay with unlock
            // to its left, and the keypad at the bottom.
            constraintSet.connect(R.id.logoImage, ConstraintSet.TOP, R.id.mainLayout, ConstraintSet.TOP, 40);
            constraintSet.connect(R.id.logoImage, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 0);
            constraintSet.connect(R.id.logoImage, ConstraintSet.END, R.id.mainLayout, ConstraintSet.END, 0);

            constraintSet.connect(R.id.indicators, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 10);
            constraintSet.connect(R.id.indicators, ConstraintSet.END, R.id.mainLayout, ConstraintSet.END, 10);
            constraintSet.connect(R.id.indicators, ConstraintSet.TOP, R.id.logoImage, ConstraintSet.BOTTOM, 20);
            constraintSet.connect(R.id.indicators, ConstraintSet.BOTTOM, R.id.Okay, ConstraintSet.TOP, 0);

            constraintSet.connect(R.id.Okay, ConstraintSet.END, R.id.mainLayout, ConstraintSet.END, 0);
            constraintSet.connect(R.id.Okay, ConstraintSet.TOP, R.id.indicators, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.Okay, ConstraintSet.BOTTOM, R.id.keyboardview, ConstraintSet.TOP, 40);

            constraintSet.connect(R.id.unlock, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 0);
            constraintSet.connect(R.id.unlock, ConstraintSet.END, R.id.Okay, ConstraintSet.START, 0);
            constraintSet.connect(R.id.unlock, ConstraintSet.BOTTOM, R.id.Okay, ConstraintSet.BOTTOM, 0);

            constraintSet.connect(R.id.keyboardview, ConstraintSet.START, R.id.mainLayout, ConstraintSet.START, 0);
            constraintSet.connect(R.id.keyboardview, ConstraintSet.END, R.id.mainLayout, ConstraintSet.END, 0);
            constraintSet.connect(R.id.keyboardview, ConstraintSet.BOTTOM, R.id.mainLayout, ConstraintSet.BOTTOM, 0);
            constraintSet.connect(R.id.keyboardview, ConstraintSet.TOP, R.id.Okay, ConstraintSet.BOTTOM, 40);

            constraintSet.applyTo(mainLayout);

        }
    }

    @Override
    public void onBackPressed() {
        // Ends the activity straight away, and onPause and onStop then disconnect the UART.
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        requestLocationPermissionIfNeeded();

        // Registered before ConnectShadow, so the connect result reaches onConnected or
        // onConnectFailed.
        uart.registerCallback(this);
        // Reconnect to the previously chosen device.
        if(whichone >=0){
            setIndicator(ConnectionIndicator, 1);
            uart.ConnectShadow(whichone);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // disconnect UART connection.
        uart.disconnect();
        setIndicator(ConnectionIndicator, 0);
        uart.unregisterCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // disconnect UART connection.
        uart.disconnect();
        setIndicator(ConnectionIndicator, 0);
        uart.unregisterCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the ToneGenerator's audio resources; the generator is not used after this.
        buttonTone.release();
    }

    /**
     * Sends the two status requests as two separate uart.send calls, with no framing, no counter
     * update and no log line.
     */
    private void requestStatus() {
        uart.send(bolt_request_array);
        uart.send(external_bat_request_array);
    }


    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Called when a UART device is discovered.
        writeLine("Found device : " + device.getAddress());
        writeLine("Waiting for a connection ...");
    }

    @Override
    public void onDeviceInfoAvailable() {

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermissionIfNeeded() {
        // Only ask for these permissions on runtime when running Android 6.0 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }


        // onCreate and onResume both ask, so a dialog that is still showing is not stacked again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && (permissionDialog == null || !permissionDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can scan for Bluetooth peripherals. if you don't allow it, the app will be closed.");
            // Both buttons close the dialog, so the requestPermissions call in the dismiss
            // listener runs after either one; Cancel also calls finish.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            });
            permissionDialog = builder.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onConnected(BluetoothLeUart uart) {

        // Called when UART device is connected and ready to send/receive data.
        writeLine("Connected to " + uart.connected_device_name);
        // Enable the UART buttons.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views are looked up by id again here, then made clickable and enabled; the
                // green light also shows uart.connected_device_name.
                send = findViewById(R.id.send);
                send.setClickable(true);
                send.setEnabled(true);
                bolt = findViewById(R.id.bolt);
                epwr = findViewById(R.id.pwr);
                epwr.setClickable(true);
                epwr.setEnabled(true);

                Okay = findViewById(R.id.Okay);
                Okay.setClickable(true);
                Okay.setEnabled(true);
                setIndicator(ConnectionIndicator, 2);
            }
        });
    }

    @Override
    public void onConnectFailed(BluetoothLeUart uart) {
        // Called when some error occurred which prevented UART connection from completing.
        writeLine("Error connecting to device!");
        // Disable UART buttons.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Undoes what onConnected enabled; the red light also clears the device name text.
                send = findViewById(R.id.send);
                send.setClickable(false);
                send.setEnabled(false);
                bolt = findViewById(R.id.bolt);
                epwr = findViewById(R.id.pwr);
                epwr.setClickable(false);
                epwr.setEnabled(false);
                Okay = findViewById(R.id.Okay);
                Okay.setClickable(false);
                Okay.setEnabled(false);
                setIndicator(ConnectionIndicator, 0);
            }
        });
    }

    @Override
    public void onUartMsg(BluetoothLeUart uart, String message) {
        // Passes text messages from the UART helper straight to the log view.
        writeLine(message);
    }

    @Override
    public void onDisconnected(BluetoothLeUart uart) {
        // Called when the UART has disconnected.
        writeLine("Disconnected!");
        // Disable UART buttons.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same teardown as onConnectFailed, so the controls stay disabled until the next
                // onConnected.
                send = findViewById(R.id.send);
                send.setClickable(false);
                send.setEnabled(false);
                bolt = findViewById(R.id.bolt);
                epwr = findViewById(R.id.pwr);
                epwr.setClickable(false);
                epwr.setEnabled(false);

                Okay = findViewById(R.id.Okay);
                Okay.setClickable(false);
                Okay.setEnabled(false);
                setIndicator(ConnectionIndicator, 0);
            }
        });
    }

    @Override
    public void onReceive(final BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        // Called when data is received by the UART, on a Bluetooth thread on a device. The views
        // and the frame buffer belong to the main thread, so a copy of the packet goes there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(rx.getUuid(), rx.getProperties(), rx.getPermissions());
            packet.setValue(rx.getValue());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReceive(uart, packet);
                }
            });
            return;
        }
        // From here on the code runs on the main thread, so receiveDataFrame and the views are
        // only touched from one thread.
        byte[] array = rx.getValue();
        int i;

        // A packet starting with 0x01 or 0x02 counts as a one-packet status report only when no
        // frame is in progress; in the middle of a frame it goes to the de-packetizer as ordinary
        // data.
        if (array[0] == (byte) 0x01 && receiveDataCountExpected == 0) {// bolt status
            rx_frame_count++;
            // Byte 3 equal to 0x01 logs "closed"; any other value logs "open". The external power
            // branch below logs "off" and "on" the same way.
            writeLine("bolt " + (array[3] == (byte) 0x01 ? "closed" : "open"));
        } else if (array[0] == (byte) 0x02 && receiveDataCountExpected == 0) {// external power status
            rx_frame_count++;
            writeLine("extpwr " + (array[3] == (byte) 0x01 ? "off" : "on"));
        } else {
            // All other packets are added to the frame; 0 means the frame is not complete yet, and
            // nothing more happens for this packet.
            final int arraylength = receiveFrameDePacketizer(array);
            if (arraylength > 0) {
                byte[] rx_message = new byte[arraylength];

                // Copied out of the shared buffer because the next frame overwrites
                // receiveDataFrame from index 0.
                for(i=0; i<arraylength; i++){
                    rx_message[i] = receiveDataFrame[i];
                }
                rx_frame_count++;
                writeLine("rx: " + rx_frame_count  + " : " +"qty " +  arraylength + "\n" + bytesToHex(rx_message));
                final byte[] message = lockComm.SGLockFrameMessageExtractor(rx_message);
                String msgString = bytesToHex(message);
                String statusString = "";

                // The first two hex characters are the message's first byte, so contains here
                // amounts to an equality test on that byte.
                if (msgString.substring(0, 2).contains("4C")) {

                    statusString = "LOCK CLOSED";
                    setIndicator(BoltStatusIndicator, 2);

                    AlphaAnimation BoltStatusAnimation = new AlphaAnimation(1.0f, 0.3f);
                    BoltStatusAnimation.setDuration(500); // You can manage the blinking time with this parameter
                    BoltStatusAnimation.setInterpolator(new LinearInterpolator());
                    BoltStatusAnimation.setRepeatCount(Animation.INFINITE);
                    BoltStatusAnimation.setRepeatMode(Animation.REVERSE);
                    BoltStatusIndicator.startAnimation(BoltStatusAnimation);
                    // After 5 seconds the blink stops and the bolt light turns white, unless
                    // sendUnlock removes this runnable first.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    BoltStatusIndicator.clearAnimation();
                                    setIndicator(BoltStatusIndicator, -1);

                                }
                            });
                        }
                    }, 5000);
                } else if(msgString.substring(0, 2).contains("4B")) {
                    // msg received
                    // Looks from byte 2 on, at whole bytes only.
                    if (msgString.matches("....(..)*4B.*")) {
                        statusString = "ENTRY OK";
                        setIndicator(ResponseIndicator, 2);
                    } else if (msgString.matches("....(..)*04.*")) {
                        statusString = "BRAP";
                        setIndicator(ResponseIndicator, 0);
                    }
                } else if (msgString.substring(0, 2).contains("4F")) {
                    // No timer is posted here, so this blink goes on until a clearAnimation call,
                    // such as the one in sendUnlock's 5-second timer, stops it.
                    statusString = "LOCK OPENED";
                    setIndicator(BoltStatusIndicator, 0);
                    AlphaAnimation BoltStatusAnimation = new AlphaAnimation(1.0f, 0.3f);
                    BoltStatusAnimation.setDuration(500); // You can manage the blinking time with this parameter
                    BoltStatusAnimation.setInterpolator(new LinearInterpolator());
                    BoltStatusAnimation.setRepeatCount(Animation.INFINITE);
                    BoltStatusAnimation.setRepeatMode(Animation.REVERSE);
                    BoltStatusIndicator.startAnimation(BoltStatusAnimation);

                } else if (msgString.substring(0, 2).contains("4D")) {
                    statusString = "PENALTY TIME";
                    setIndicator(ResponseIndicator, 0);

                    // The response light blinks without a timeout being set here; the timer from
                    // the last sendUnlock turns it white again.
                    AlphaAnimation ResponseIndicatorAnimation = new AlphaAnimation(1.0f, 0.3f);
                    ResponseIndicatorAnimation.setDuration(500); // You can manage the blinking time with this parameter
                    ResponseIndicatorAnimation.setInterpolator(new LinearInterpolator());
                    ResponseIndicatorAnimation.setRepeatCount(Animation.INFINITE);
                    ResponseIndicatorAnimation.setRepeatMode(Animation.REVERSE);
                    ResponseIndicator.startAnimation(ResponseIndicatorAnimation);

                }

                // If no first-byte check matched, or the 4B branch found neither pattern, an empty
                // line is written.
                writeLine(statusString);

                // Reads the fifth message byte, so the message must be at least five bytes long.
                // Values 1 to 5 show battery4 down to battery0, and any other value leaves the
                // icon unchanged.
                switch (message[4]) {
                    case 0x01:
                        batteryStatus.setImageResource(R.drawable.battery4);
                        break;
                    case 0x02:
                        batteryStatus.setImageResource(R.drawable.battery3);
                        break;
                    case 0x03:
                        batteryStatus.setImageResource(R.drawable.battery2);
                        break;
                    case 0x04:
                        batteryStatus.setImageResource(R.drawable.battery1);
                        break;
                    case 0x05:
                        batteryStatus.setImageResource(R.drawable.battery0);
                        break;
                    default:

                }
            }
        }
    }

    /**
     * Color code 0 is red, 1 is yellow, 2 is green and any other value, such as -1, is white. For
     * the connection light only green shows uart.connected_device_name, and red and yellow clear
     * it. Callers run this on the main thread because it changes views.
     */
    private void setIndicator( ImageView Indicator, int color){
        switch(color) {
            case 0:
                Indicator.setBackground(getResources().getDrawable(R.drawable.red_indicator));
                if (Indicator == ConnectionIndicator){
                    deviceName.setText( "");
                }
                break;
            case 1:
                Indicator.setBackground(getResources().getDrawable(R.drawable.yellow_indicator));
                if (Indicator == ConnectionIndicator){
                    deviceName.setText( "");
                }
                break;
            case 2:
                Indicator.setBackground(getResources().getDrawable(R.drawable.green_indicator));
                if (Indicator == ConnectionIndicator){
                    deviceName.setText( uart.connected_device_name);
                }
                break;
            default:
                Indicator.setBackground(getResources().getDrawable(R.drawable.white_indicator));
        }
    }
    }
