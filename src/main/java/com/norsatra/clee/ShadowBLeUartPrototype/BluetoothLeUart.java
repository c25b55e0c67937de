package com.norsatra.clee.ShadowBLeUartPrototype;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The BLE UART link to the lock over the Nordic UART Service. The app writes TX and the lock
 * notifies on RX. Events reach every registered Callback, on the thread the BLE stack calls from.
 */
public class BluetoothLeUart extends BluetoothGattCallback {

    private static final UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Callback {
        void onConnected(BluetoothLeUart uart);

        void onConnectFailed(BluetoothLeUart uart);

        void onDisconnected(BluetoothLeUart uart);

        void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx);

        void onDeviceFound(BluetoothDevice device);

        void onDeviceInfoAvailable();

        void onUartMsg(BluetoothLeUart uart, String message);
    }

    public String connected_device_name;
    /**
     * The number of paired devices in the list from GetBleNames; the entry after them offers a scan.
     */
    public int devices_qty;

    private Context context;
    private List<Callback> callbacks = new ArrayList<Callback>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private boolean connected;
    // BLE takes one write at a time: packets wait here until the previous write is acknowledged.
    private LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();
    private boolean writing;

    public BluetoothLeUart(Context context, Callback callback) {
        this.context = context;
        registerCallback(callback);
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    // The paired devices, ordered by address so that a position names the same device each time.
    private List<BluetoothDevice> pairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        Collections.sort(devices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice a, BluetoothDevice b) {
                return a.getAddress().compareTo(b.getAddress());
            }
        });
        return devices;
    }

    /**
     * The names of the paired devices, then one entry that offers a scan.
     */
    public CharSequence[] GetBleNames() {
        List<BluetoothDevice> devices = pairedDevices();
        devices_qty = devices.size();
        CharSequence[] names = new CharSequence[devices_qty + 1];
        for (int i = 0; i < devices_qty; i++) {
            names[i] = devices.get(i).getName();
        }
        names[devices_qty] = "Scan for devices";
        return names;
    }

    /**
     * Connects to the device at this position of the paired list as it is now. A position past
     * the list connects nothing.
     */
    public void ConnectShadow(int position) {
        disconnect();
        List<BluetoothDevice> devices = pairedDevices();
        if (position >= devices.size()) {
            for (Callback callback : callbacks) callback.onConnectFailed(this);
            return;
        }
        BluetoothDevice device = devices.get(position);
        for (Callback callback : callbacks) {
            callback.onDeviceFound(device);
            callback.onUartMsg(this, "Connecting to " + device.getName());
        }
        gatt = device.connectGatt(context, false, this);
    }

    /**
     * Queues one packet for TX. Nothing is sent while not connected.
     */
    public void send(byte[] data) {
        if (tx == null) return;
        writeQueue.add(data);
        writeNext();
    }

    /**
     * Drops the link and the queued packets. Safe when nothing is connected.
     */
    public void disconnect() {
        BluetoothGatt old = gatt;
        gatt = null;
        tx = null;
        connected = false;
        writing = false;
        writeQueue.clear();
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private void writeNext() {
        if (writing || tx == null || writeQueue.isEmpty()) return;
        byte[] packet = writeQueue.poll();
        writing = true;
        tx.setValue(packet);
        if (!gatt.writeCharacteristic(tx)) {
            // Busy: the packet goes back and waits for the next acknowledgement.
            writing = false;
            writeQueue.addFirst(packet);
        }
    }

    private void connectFailed(String message) {
        disconnect();
        for (Callback callback : callbacks) {
            if (message != null) callback.onUartMsg(this, message);
            callback.onConnectFailed(this);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != this.gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!gatt.discoverServices()) connectFailed("Service discovery failed");
        } else if (connected) {
            disconnect();
            for (Callback callback : callbacks) callback.onDisconnected(this);
        } else {
            connectFailed(null);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != this.gatt) return;
        BluetoothGattService uart = gatt.getService(UART_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || uart == null) {
            connectFailed("No UART service");
            return;
        }
        tx = uart.getCharacteristic(TX_UUID);
        BluetoothGattCharacteristic rx = uart.getCharacteristic(RX_UUID);
        connected = true;
        connected_device_name = gatt.getDevice().getName();
        gatt.setCharacteristicNotification(rx, true);
        BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG_UUID);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writing = true;
            if (!gatt.writeDescriptor(config)) writing = false;
        }
        for (Callback callback : callbacks) {
            callback.onDeviceInfoAvailable();
            callback.onConnected(this);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        writing = false;
        writeNext();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        writing = false;
        writeNext();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (Callback callback : callbacks) callback.onReceive(this, characteristic);
    }
}
