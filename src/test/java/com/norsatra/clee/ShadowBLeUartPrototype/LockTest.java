/*
 * Robolectric tests in which two paired locks are faked, MainActivity is started past the EULA,
 * and the test plays the lock's side of the link. lockAnswers serves the newest GATT attempt and
 * builds the service the app looks for. Its TX characteristic records every packet into written,
 * and lockSends pushes RX packets from a separate thread. Most tests first connect through the
 * Connect dialog, so rx and gatt always refer to the latest served connection.
 */
package com.norsatra.clee.ShadowBLeUartPrototype;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.os.Looper.getMainLooper;
import static com.norsatra.clee.ShadowBLeUartPrototype.MainActivityTest.assertLight;
import static com.norsatra.clee.ShadowBLeUartPrototype.MainActivityTest.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity driving the lock over BluetoothLeUart; the test plays the lock, a device with the
 * Nordic UART Service.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * LOCK_A sorts before LOCK_B, so the address-ordered paired list puts Front door at position 0
     * and Back door at position 1.
     */
    private static final String LOCK_A = "00:11:22:33:44:01";
    private static final String LOCK_B = "00:11:22:33:44:02";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothDevice lockA;
    private BluetoothDevice lockB;
    /**
     * Every value BluetoothLeUart sets on the TX characteristic, in order; one entry is one packet
     * as handed to the link.
     */
    private final List<byte[]> written = new ArrayList<byte[]>();
    private BluetoothGattCharacteristic rx;
    private BluetoothGatt gatt;
    // A device delivers each packet on a Bluetooth thread, not on the main one.
    private final ExecutorService bluetoothThread = Executors.newSingleThreadExecutor();

    @Before
    public void pairTwoLocks() {
        lockA = ShadowBluetoothDevice.newInstance(LOCK_A);
        shadowOf(lockA).setName("Front door");
        lockB = ShadowBluetoothDevice.newInstance(LOCK_B);
        shadowOf(lockB).setName("Back door");
        // The set gives B before A, but the app's list still shows Front door first because it
        // sorts by address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(lockB, lockA)));
        controller = MainActivityTest.startAccepted();
        activity = controller.get();
    }

    @After
    public void stopBluetoothThread() {
        // shutdownNow stops the executor so that its thread does not outlive the test.
        bluetoothThread.shutdownNow();
    }

    private AlertDialog pressConnect() {
        activity.findViewById(R.id.connect).performClick();
        // The connect button opens a list dialog, which is then the newest alert dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The lock answers the newest connection attempt, with or without the UART service.
    private void lockAnswers(BluetoothDevice lock, boolean uart) {
        // Each connect attempt adds a GATT to the device, so the last one belongs to the attempt
        // under test; older ones belong to dropped links.
        List<BluetoothGatt> gatts = shadowOf(lock).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uart
                ? "6E400001-B5A3-F393-E0A9-E50E24DCCA9E" : "0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Overriding setValue captures each packet when writeNext hands it to TX, before
                // any write is attempted.
                written.add(value);
                return super.setValue(value);
            }
        });
        rx = new BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The 0x2902 descriptor lets onServicesDiscovered enable notifications; without it no
        // descriptor write happens.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection makes BluetoothLeUart discover services, which finds the
        // service built above and marks the link connected.
        shadowOf(gatt).notifyConnection(lock.getAddress());
    }

    private void connectToBackDoor() {
        // Position 1 is Back door after the address sort.
        shadowOf(pressConnect()).clickOnItem(1);
        lockAnswers(lockB, true);
        // Clearing drops anything sent while connecting, so later counts start at the first packet
        // that a test causes.
        written.clear();
    }

    private void lockSends(int... bytes) throws Exception {
        final byte[] packet = bytes(bytes);
        // The characteristic also holds the packet, for any reader that takes the value from it
        // rather than from the callback argument.
        rx.setValue(packet);
        bluetoothThread.submit(new Runnable() {
            @Override
            public void run() {
                // get() waits until the callback has run on the Bluetooth thread; idling the main
                // looper afterwards runs whatever the app posted back to the UI thread.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, packet);
            }
        }).get();
        shadowOf(getMainLooper()).idle();
    }

    private int battery() {
        // The battery icon is identified by the drawable resource it was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.batteryStatus)).getDrawable()).getCreatedFromResId();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // Values above 127 wrap to negative bytes; for example, 0xFB becomes -5.
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void connectListsPairedLocksAndConnectsToThePickedOne() {
        FloatingActionsMenu menu = activity.findViewById(R.id.multiple_actions);
        menu.expand();
        AlertDialog dialog = pressConnect();
        // Pressing connect collapses the floating menu.
        assertFalse(menu.isExpanded());
        assertEquals(R.drawable.battery0, battery());
        assertEquals("Connect or Scan", shadowOf(dialog).getTitle().toString());
        CharSequence[] items = shadowOf(dialog).getItems();
        // Two paired locks plus the scan entry make three items.
        assertEquals(3, items.length);
        assertEquals("Front door", items[0].toString());
        assertEquals("Back door", items[1].toString());

        shadowOf(dialog).clickOnItem(1);
        assertLight(activity, R.id.indicator_connection, R.drawable.yellow_indicator);
        assertTrue(log(activity).contains("Found device : " + LOCK_B));
        // Only the picked lock gets a GATT connection.
        assertTrue(shadowOf(lockA).getBluetoothGatts().isEmpty());

        lockAnswers(lockB, true);
        assertTrue(log(activity).contains("Connected to Back door"));
        assertLight(activity, R.id.indicator_connection, R.drawable.green_indicator);
        assertEquals("Back door", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        assertTrue(activity.findViewById(R.id.Okay).isEnabled());
        assertTrue(activity.findViewById(R.id.pwr).isEnabled());
        // RX notifications were turned on through the 0x2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // A drop after a full connection takes the onDisconnected path rather than connectFailed,
        // so the log says Disconnected! and the light turns red.
        shadowOf(gatt).notifyDisconnection(LOCK_B);
        assertTrue(log(activity).contains("Disconnected!"));
        assertLight(activity, R.id.indicator_connection, R.drawable.red_indicator);
        assertFalse(activity.findViewById(R.id.send).isEnabled());
    }

    @Test
    public void scanEntryOpensBluetoothSettingsAndAFailedConnectShowsAnError() {
        // Position 2 equals the number of paired devices, which makes it the scan entry.
        shadowOf(pressConnect()).clickOnItem(2);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Back from the settings, the scan entry's position names no device.
        controller.pause().resume();
        // ConnectShadow finds the position past the list and calls onConnectFailed without a
        // message of its own.
        assertTrue(log(activity).endsWith("Error connecting to device!\n"));
        assertLight(activity, R.id.indicator_connection, R.drawable.red_indicator);

        shadowOf(pressConnect()).clickOnItem(0);
        lockAnswers(lockA, false);
        // connectFailed sends its message before onConnectFailed, so the two lines come in this
        // order.
        assertTrue(log(activity).endsWith("No UART service\nError connecting to device!\n"));
        assertLight(activity, R.id.indicator_connection, R.drawable.red_indicator);
        assertFalse(activity.findViewById(R.id.Okay).isEnabled());
    }

    @Test
    public void pauseDropsTheLinkAndResumeReconnects() {
        connectToBackDoor();
        BluetoothGatt first = gatt;
        controller.pause();
        // Pause closes the GATT, as disconnect does before it drops the reference.
        assertTrue(shadowOf(first).isClosed());
        assertLight(activity, R.id.indicator_connection, R.drawable.red_indicator);
        controller.resume();
        // Resume connects to the same lock again, which adds a second GATT on lockB.
        assertEquals(2, shadowOf(lockB).getBluetoothGatts().size());
        assertLight(activity, R.id.indicator_connection, R.drawable.yellow_indicator);
        lockAnswers(lockB, true);
        assertLight(activity, R.id.indicator_connection, R.drawable.green_indicator);
    }

    @Test
    public void unlockSendsTheFramedCodeInPackets() throws Exception {
        connectToBackDoor();
        EditText unlock = activity.findViewById(R.id.unlock);
        unlock.setText("12*#");
        activity.findViewById(R.id.Okay).performClick();
        assertEquals(1, written.size());
        // The code's message 4B 06 31 32 53 50 has six bytes, so the length byte is 6 + 1 = 7, and
        // the ten-byte frame fits in one packet.
        assertArrayEquals(bytes(0x00, 0x07, 0x00, 0xFB, 0x4B, 0x06, 0x31, 0x32, 0x53, 0x50), written.get(0));
        // The log shows the length byte, then the frame from 0xFB on, then the message in
        // parentheses.
        assertTrue(log(activity).contains("qty 7\nFB4B0631325350\n(4B0631325350)"));
        assertEquals("", unlock.getText().toString());

        // The reply's length byte, 7, covers 0xFB and six message bytes, so the reply completes in
        // one packet.
        lockSends(0x00, 0x07, 0x00, 0xFB, 0x4B, 0x06, 0x22, 0x00, 0x01, 0x4B);
        assertTrue(log(activity).contains("ENTRY OK"));
        assertLight(activity, R.id.indicator_response, R.drawable.green_indicator);
        // The response light returns to white within five seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertLight(activity, R.id.indicator_response, R.drawable.white_indicator);
        assertLight(activity, R.id.indicator_bolt_status, R.drawable.white_indicator);

        written.clear();
        unlock.setText("123456789012345678901234567890");
        activity.findViewById(R.id.Okay).performClick();
        // Following the 12*# example, thirty digits make a 32-byte message and a 36-byte frame,
        // sent as packets of 20 and 16 bytes.
        assertEquals(2, written.size());
        assertEquals(20, written.get(0).length);
        assertEquals(16, written.get(1).length);

        written.clear();
        // The previous send cleared the field, and an empty code writes nothing.
        activity.findViewById(R.id.Okay).performClick();
        assertTrue(written.isEmpty());
    }

    @Test
    public void rawWakeUpRevisionAndExternalPowerRequests() {
        connectToBackDoor();
        ((EditText) activity.findViewById(R.id.input)).setText("4F0A0B0C");
        activity.findViewById(R.id.send).performClick();
        activity.findViewById(R.id.wakeup).performClick();
        activity.findViewById(R.id.revision).performClick();
        FloatingActionsMenu menu = activity.findViewById(R.id.multiple_actions);
        menu.expand();
        activity.findViewById(R.id.pwr).performClick();
        assertFalse(menu.isExpanded());

        // Four packets go out: the raw bytes, the wake-up frame, the revision frame and the power
        // request.
        assertEquals(4, written.size());
        assertArrayEquals(bytes(0x4F, 0x0A, 0x0B, 0x0C), written.get(0));
        // Ten message bytes give a length byte of 11, which is 0x0B.
        assertArrayEquals(bytes(0x00, 0x0B, 0x00, 0xFB, 0x03, 0x0A, 0x22, 0x06, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36), written.get(1));
        // Four message bytes give a length byte of 5.
        assertArrayEquals(bytes(0x00, 0x05, 0x00, 0xFB, 0xEE, 0x04, 0x22, 0x00), written.get(2));
        // The power request goes out unframed as a type-0x01 packet, a type that frames never use.
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x02), written.get(3));
        String log = log(activity);
        assertTrue(log.contains("(030A2206313233343536)"));
        assertTrue(log.contains("(EE042200)"));

        // Fewer than three bytes, from an odd number of digits.
        written.clear();
        ((EditText) activity.findViewById(R.id.input)).setText("4F0");
        // The lone trailing digit is dropped, which leaves one byte; the log then shows qty 0 and
        // an empty hex line.
        activity.findViewById(R.id.send).performClick();
        assertArrayEquals(bytes(0x4F), written.get(0));
        assertTrue(log(activity).endsWith("qty 0\n\n"));
    }

    @Test
    public void repliesSetTheLogLightsAndBattery() throws Exception {
        connectToBackDoor();
        // Short status packets of types 0x01 and 0x02 are logged as the bolt state and the
        // external power state.
        lockSends(0x01, 0x01, 0x00, 0x01);
        lockSends(0x02, 0x01, 0x00, 0x00);
        String log = log(activity);
        assertTrue(log.contains("bolt closed"));
        assertTrue(log.contains("extpwr on"));

        // A 21-byte frame arrives as a 20-byte packet and a 4-byte one.
        lockSends(0x00, 0x15, 0x00, 0xFB, 0x4C, 0x14, 0x22, 0x00, 0x03, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        // After the first 20-byte packet only 17 of the 21 bytes after the header have arrived, so
        // nothing is logged yet.
        assertFalse(log(activity).contains("LOCK CLOSED"));
        lockSends(12, 13, 14, 15);
        // The 4-byte packet brings the count to 21, and the frame is then logged with its qty.
        assertTrue(log(activity).contains("qty 21\nFB4C142200030102030405060708090A0B0C0D0E0F\nLOCK CLOSED"));
        assertLight(activity, R.id.indicator_bolt_status, R.drawable.green_indicator);
        assertEquals(R.drawable.battery2, battery());

        lockSends(0x00, 0x07, 0x00, 0xFB, 0x4B, 0x06, 0x22, 0x00, 0x02, 0x04);
        assertTrue(log(activity).endsWith("BRAP\n"));
        // This reply turns the response light red, where ENTRY OK turned it green.
        assertLight(activity, R.id.indicator_response, R.drawable.red_indicator);
        assertEquals(R.drawable.battery3, battery());
        lockSends(0x00, 0x06, 0x00, 0xFB, 0x4F, 0x05, 0x22, 0x00, 0x05);
        assertTrue(log(activity).endsWith("LOCK OPENED\n"));
        assertLight(activity, R.id.indicator_bolt_status, R.drawable.red_indicator);
        assertEquals(R.drawable.battery0, battery());
        lockSends(0x00, 0x06, 0x00, 0xFB, 0x4D, 0x05, 0x22, 0x00, 0x04);
        assertTrue(log(activity).endsWith("PENALTY TIME\n"));
        assertEquals(R.drawable.battery1, battery());

        // A frame of 128 bytes or more: its length byte is unsigned.
        lockSends(0x00, 0x82, 0x00, 0xFB, 0x4C, 0x81, 0x22, 0x00, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        // With 17 bytes stored, the loop sends packets of zeros of 20, 20, 20, 20, 20 and 13
        // bytes, reaching 130 (0x82); read as a signed byte, 0x82 would be -126.
        for (int stored = 17; stored < 130; stored += 20) lockSends(new int[Math.min(20, 130 - stored)]);
        assertTrue(log(activity).endsWith("LOCK CLOSED\n"));
        assertEquals(R.drawable.battery4, battery());
    }
}
