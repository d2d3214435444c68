/*
 * Stand-in for BleOp of com.syntak.library, the maker's own library, which no registry serves.
 * There is no radio here: each address is served by a StandInWatch (a stand-in for the device,
 * in this folder). What the watch sends goes out as the app listens for it: the characteristic
 * is kept for get_Characteristic_received and a broadcast "ACTION_DATA_AVAILABLE" with extra
 * "address" announces it, one at a time, the next only once the one before was delivered.
 * A watch that drops the link is announced by "ACTION_GATT_CONNECTION_CHANGED" with the
 * Serializable extra "state".
 */
package com.syntak.library;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BleOp {
    public enum CONNECTION_STATE {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, UUID> notifications = new HashMap<>();
    private final HashMap<String, UUID> indications = new HashMap<>();
    private final HashMap<String, BluetoothGattCharacteristic> received = new HashMap<>();
    private final ArrayDeque<Object[]> outbox = new ArrayDeque<>();
    private boolean is_sending = false;

    public BleOp(Context context) {
        this.context = context;
    }

    // There is no radio link whose priority could change
    public void request_Priority(String address, int priority) {
    }

    public synchronized void enable_Notification(String address, UUID service, UUID characteristic) {
        notifications.put(address, characteristic);
    }

    public synchronized void enable_Indication(String address, UUID service, UUID characteristic) {
        indications.put(address, characteristic);
    }

    /**
     * Turns off both notification and indication of that characteristic.
     */
    public synchronized void disable_Notification(String address, UUID service, UUID characteristic) {
        notifications.remove(address, characteristic);
        indications.remove(address, characteristic);
    }

    /**
     * The watch's data go out on the characteristic whose notification is on, its replies on the
     * one whose indication is on.
     */
    public void write_Characteristic(String address, UUID service, UUID characteristic, byte[] bytes) {
        List<byte[]> data = new ArrayList<>();
        List<byte[]> replies = new ArrayList<>();
        boolean connected = StandInWatch.of(address).receive(bytes, data, replies);
        synchronized (this) {
            for (byte[] value : data)
                send(address, notifications.get(address), value);
            for (byte[] value : replies)
                send(address, indications.get(address), value);
            if (!connected)
                send(address, new Intent("ACTION_GATT_CONNECTION_CHANGED").putExtra("state", CONNECTION_STATE.DISCONNECTED), null);
        }
    }

    public synchronized BluetoothGattCharacteristic get_Characteristic_received(String address) {
        return received.get(address);
    }

    // Nothing goes out on a characteristic whose notification or indication is off
    private void send(String address, UUID uuid, byte[] value) {
        if (uuid == null)
            return;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        characteristic.setValue(value);
        send(address, new Intent("ACTION_DATA_AVAILABLE"), characteristic);
    }

    private void send(String address, Intent intent, BluetoothGattCharacteristic characteristic) {
        outbox.add(new Object[]{address, intent.putExtra("address", address), characteristic});
        if (!is_sending) {
            is_sending = true;
            handler.post(this::send_next);
        }
    }

    private void send_next() {
        Object[] next;
        synchronized (this) {
            next = outbox.poll();
            if (next == null) {
                is_sending = false;
                return;
            }
            if (next[2] != null)
                received.put((String) next[0], (BluetoothGattCharacteristic) next[2]);
        }
        // The result receiver runs after every receiver has had the broadcast
        context.sendOrderedBroadcast((Intent) next[1], null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                send_next();
            }
        }, handler, Activity.RESULT_OK, null, null);
    }
}
