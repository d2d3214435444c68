/*
 * A single HandlerThread runs every step, so reading the source, sending commands and handling
 * acknowledgements happen one at a time and in order; the broadcast receivers only post to it, and
 * a timeout's resend is posted to it as well. The flow is start(), READ_SOURCE, ENABLE_INDICATION,
 * CREATE_OPEN_FILE, WRITE_BLOCK repeated, CLOSE_FILE, COMPLETED, and each send step moves on only
 * through handle_ack. The constructor already registers the receivers and starts the thread, and
 * stop() is what unregisters them and ends the thread, whatever the outcome.
 */
package com.torbeza.divestory;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.syntak.library.BleOp;
import com.syntak.library.ByteOp;
import com.syntak.library.FileOp;
import com.syntak.library.time.TimerResetable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Writes one file onto a device over BLE: create/open, then blocks of BLOCK_SIZE_WRITE bytes sent
 * as PACKET_SIZE_WRITE-byte write_file frames, then close. Each step waits for the device's
 * acknowledgement on the indication of the characteristic and is sent again on timeout. Results
 * go to the On* callbacks, which subclasses override.
 */
public class EOC05_File_Writer {
    public final static String TAG = "EOC05_File_Writer";

    private BleOp bleOp;
    private Activity activity;
    private String address;
    private UUID uuid_service;
    private UUID uuid_characteristic;
    private WatchOP_EOC05.FILE_TYPE file_type;
    private String source_filepath;
    private String target_extension;
    private String target_folder;
    private String target_primary_name;
    /**
     * The whole source file, read at READ_SOURCE; null after stop().
     */
    private byte[] buffer_file;
    /**
     * index_block counts acknowledged blocks and so names the next block to send; block_end is the
     * offset just past the block last sent, which its acknowledgement must echo; length_written is
     * block_end of the last acknowledged block.
     */
    private int index_block = 0;
    private int block_end = 0;
    private int length_written = 0;

    private boolean isReceiverStopped = false;

    /**
     * The step last sent: resent on timeout, and used to pick the command byte that an
     * acknowledgement must carry.
     */
    WRITE_TASK current_task;
    private HandlerThread threadLooper;
    private Handler mHandler;

    TimerResetable timerResetable = null;

    /**
     * Set when a step is sent and cleared by its accepted acknowledgement or by giving up; the
     * timer and the receivers check it to drop late events.
     */
    boolean is_waiting_response = false;

    private int TIMEOUT_WAITING_ACK = 2000; // ms

    final int MAX_TRIALS = 20;
    /**
     * Reset to MAX_TRIALS after each accepted acknowledgement, so the budget is per step: a step
     * is sent at most 1 + 20 times.
     */
    int trials_left = MAX_TRIALS;

    /**
     * SOURCE_UNREADABLE when reading the file fails, NO_RESPONSE when retries run out, REFUSED
     * when the device answers with a nonzero status byte.
     */
    public enum Error {
        SOURCE_UNREADABLE, NO_RESPONSE, REFUSED
    }

    /**
     * The On* hooks do nothing here; all of them except OnDisconnected and the NO_RESPONSE case of
     * OnError are called on the writer's handler thread.
     */
    public void OnSourceReadSuccess(String address_, int length) {

    }

    public void OnFileLengthWritten(String address_, int length_written) {

    }

    public void OnCompleted(String address_) {

    }

    public void OnError(String address_, WRITE_TASK task, Error error) {

    }

    public void OnDisconnected(String address_, WRITE_TASK task) {

    }

    ReceiverConnectionStateChanged receiverConnectionStateChanged = null;
    ReceiverResponse receiverResponse = null;

    /**
     * A null target_extension_ takes the source file's own extension.
     */
    public EOC05_File_Writer(Activity activity_, BleOp _bleOp, String _address, UUID _uuid_service, UUID _uuid_characteristic,
                             WatchOP_EOC05.FILE_TYPE file_type_, String source_filepath_, String target_extension_,
                             String target_folder_, String target_primary_name_) {
        activity = activity_;
        bleOp = _bleOp;
        address = _address;
        uuid_service = _uuid_service;
        uuid_characteristic = _uuid_characteristic;
        file_type = file_type_;
        source_filepath = source_filepath_;
        target_extension = target_extension_ != null ? target_extension_ : FileOp.getFileExtension(source_filepath_);
        target_folder = target_folder_;
        target_primary_name = target_primary_name_;

        threadLooper = new HandlerThread(TAG);
        threadLooper.start();
        // Message.what carries the WRITE_TASK ordinal, which is turned back into the enum here, so
        // tasks and acknowledgements are handled strictly one after another on this thread.
        mHandler = new Handler(threadLooper.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                handle_task(WRITE_TASK.values()[message.what], message);
                return true;
            }
        });

        init_timer();

        start_receivers();

        // Balanced priority while idle; ENABLE_INDICATION raises it to high just before the
        // transfer.
        bleOp.request_Priority(address, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

        Log.d(TAG, "start");
    }

    /**
     * Nothing is sent before this call; it returns the writer so calls can be chained.
     */
    public EOC05_File_Writer start() {
        post_task(WRITE_TASK.READ_SOURCE, 0);
        return this;
    }

    /**
     * Later posts are dropped because mHandler becomes null; quitSafely lets messages already due
     * run before the thread ends, but no later ones.
     */
    public void stop() {
        if (timerResetable != null) {
            timerResetable.stop();
        }
        timerResetable = null;

        buffer_file = null;

        stop_receivers();

        mHandler = null;
        if (threadLooper != null)
            threadLooper.quitSafely();
        threadLooper = null;
    }

    private void init_timer() {
        timerResetable = new TimerResetable(activity, TAG, this.TIMEOUT_WAITING_ACK) {
            @Override
            public void Timeout(String tag, int timer_id) {
                // The timer may report other tags; only this writer's tag counts.
                if (!tag.equals(TAG))
                    return;

                handle_timeout();
            }
        };
    }

    /**
     * The step waiting for its acknowledgement is sent again, MAX_TRIALS times per step.
     */
    public void handle_timeout() {
        // A timeout that comes after the acknowledgement arrived is stale and is ignored.
        if (!is_waiting_response)
            return;
        // Trace: trials_left starts at 20, and each timeout resends and decrements it, so the 21st
        // timeout in a row without an accepted acknowledgement reports NO_RESPONSE and stops
        // retrying.
        if (trials_left <= 0) {
            is_waiting_response = false;
            OnError(address, current_task, Error.NO_RESPONSE);
            Log.d(TAG, String.format("No acknowledgement after trying %d times!", MAX_TRIALS));
        } else {
            trials_left--;
            // The resend goes through the handler, so it runs on the writer thread like the first
            // send.
            post_task(current_task, 0);
            Log.d(TAG, String.format("Trials left %d", trials_left));
        }
    }

    private void post_task(final WRITE_TASK task, int delay_ms) {
        // Read once so that a stop() in between, which nulls the field, cannot cause a null
        // dereference; after stop the task is dropped without notice.
        final Handler handler = mHandler;
        if (handler != null)
            handler.sendMessageDelayed(handler.obtainMessage(task.ordinal()), delay_ms);
    }

    private void start_receivers() {
        if (receiverConnectionStateChanged == null) {
            receiverConnectionStateChanged = new ReceiverConnectionStateChanged();
            // The null checks keep each receiver from being registered twice.
            activity.registerReceiver(receiverConnectionStateChanged, new IntentFilter("ACTION_GATT_CONNECTION_CHANGED"));
        }
        if (receiverResponse == null) {
            receiverResponse = new ReceiverResponse();
            activity.registerReceiver(receiverResponse, new IntentFilter("ACTION_DATA_AVAILABLE"));
        }
        isReceiverStopped = false;
    }

    private void stop_receivers() {
        // The guard makes a second stop() a no-op; the catch covers a receiver that was never
        // registered or is already gone.
        if (isReceiverStopped)
            return;

        isReceiverStopped = true;
        try {
            if (receiverConnectionStateChanged != null) {
                activity.unregisterReceiver(receiverConnectionStateChanged);
                receiverConnectionStateChanged = null;
            }
            if (receiverResponse != null) {
                activity.unregisterReceiver(receiverResponse);
                receiverResponse = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void send_and_wait(WRITE_TASK task) {
        current_task = task;
        is_waiting_response = true;
        // The target address and characteristic live in static fields of WatchOP_EOC05, so setting
        // them before every send keeps each command aimed at this writer's device.
        WatchOP_EOC05.setAddress(address);
        WatchOP_EOC05.setUuidCharacteristic(uuid_characteristic);
        switch (task) {
            case CREATE_OPEN_FILE:
                WatchOP_EOC05.create_open_file(file_type.value(), target_primary_name, target_extension);
                break;
            case WRITE_BLOCK:
                // Block n starts at n times BLOCK_SIZE_WRITE and is cut into packets, each tagged
                // with its file offset. With B the block size and P the packet size, a file of 2B
                // + P bytes gives block 2 a length of P, sent as one packet that ends at block_end
                // = 2B + P. That block is shorter than B and a whole number of packets, so the
                // empty write at 2B + P follows. An empty file gives a single block of length 0:
                // no data packets, only the empty write at offset 0.
                int offset = index_block * WatchOP_EOC05.BLOCK_SIZE_WRITE;
                int block_length = Math.min(WatchOP_EOC05.BLOCK_SIZE_WRITE, buffer_file.length - offset);
                block_end = offset + block_length;
                for (int sent = 0; sent < block_length; sent += WatchOP_EOC05.PACKET_SIZE_WRITE)
                    WatchOP_EOC05.write_file(offset + sent, buffer_file, offset + sent,
                            Math.min(WatchOP_EOC05.PACKET_SIZE_WRITE, block_length - sent));
                // The device takes a payload shorter than a packet as the file's end, so a last
                // block of whole packets ends with an empty one
                if (block_length < WatchOP_EOC05.BLOCK_SIZE_WRITE && block_length % WatchOP_EOC05.PACKET_SIZE_WRITE == 0)
                    WatchOP_EOC05.write_file(block_end, buffer_file, 0, 0);
                break;
            case CLOSE_FILE:
                WatchOP_EOC05.close_file(file_type.value(), target_primary_name, target_extension);
                break;
        }
        // The timer restarts after the last packet of the step, so the 2000 ms wait counts from
        // the end of sending.
        if (timerResetable != null)
            timerResetable.resetTimer().start();
    }

    private void handle_task(WRITE_TASK task, Message message) {
        switch (task) {
            case READ_SOURCE:
                try (RandomAccessFile file = new RandomAccessFile(source_filepath, "r")) {
                    // The whole file is held in memory for the transfer.
                    buffer_file = new byte[(int) file.length()];
                    file.readFully(buffer_file);
                } catch (IOException e) {
                    // No further task is posted, so the transfer ends here.
                    OnError(address, task, Error.SOURCE_UNREADABLE);
                    break;
                }
                OnSourceReadSuccess(address, buffer_file.length);
                post_task(WRITE_TASK.ENABLE_INDICATION, 0);
                break;
            case ENABLE_INDICATION:
                bleOp.request_Priority(address, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                bleOp.enable_Indication(address, uuid_service, uuid_characteristic);
                // The create/open command follows 500 ms after indications are requested, without
                // waiting for any confirmation.
                post_task(WRITE_TASK.CREATE_OPEN_FILE, 500);
                break;
            case CREATE_OPEN_FILE:
            case WRITE_BLOCK:
            case CLOSE_FILE:
                send_and_wait(task);
                break;
            case RECEIVED_ACK:
                handle_ack((byte[]) message.obj);
                break;
            case COMPLETED:
                Log.d(TAG, String.format("%s.%s written into %s", target_primary_name, target_extension, target_folder));
                OnCompleted(address);
                break;
        }
    }

    /**
     * An acknowledgement counts only for the step waiting for it; one left over from an earlier
     * try of a block tells another end offset and is passed over.
     */
    private void handle_ack(byte[] ack) {
        // Replies shorter than a command byte plus a status byte are ignored.
        if (!is_waiting_response || ack.length < 2)
            return;
        // The first byte must be the command of the step in progress; a reply to any other command
        // is dropped.
        byte command = current_task == WRITE_TASK.CREATE_OPEN_FILE ? WatchOP_EOC05.COMMAND_EOC05.CREATE_OPEN_FILE.value()
                : current_task == WRITE_TASK.WRITE_BLOCK ? WatchOP_EOC05.COMMAND_EOC05.WRITE_FILE.value()
                : WatchOP_EOC05.COMMAND_EOC05.CLOSE_FILE.value();
        if (ack[0] != command)
            return;
        // For a block, an accepted reply must also carry the written end offset in bytes 2 to 4,
        // 24-bit little-endian, padded with a zero high byte so it reads as a uint32; for example,
        // block_end 0x012345 needs bytes 0x45, 0x23, 0x01. A nonzero status skips this check and
        // is treated as a refusal below.
        if (current_task == WRITE_TASK.WRITE_BLOCK && ack[1] == 0
                && (ack.length < 5 || ByteOp.uint32ToLong(new byte[]{ack[2], ack[3], ack[4], 0}, ByteOrder.LITTLE_ENDIAN) != block_end))
            return;

        // From here the reply is accepted, whatever its status: waiting ends and the timer is
        // paused.
        is_waiting_response = false;
        timerResetable.pause();
        // A refusal posts no next step, so the transfer stops with OnError.
        if (ack[1] != 0) {
            OnError(address, current_task, Error.REFUSED);
            return;
        }
        trials_left = MAX_TRIALS;
        switch (current_task) {
            case CREATE_OPEN_FILE:
                post_task(WRITE_TASK.WRITE_BLOCK, 0);
                break;
            case WRITE_BLOCK:
                index_block++;
                length_written = block_end;
                Log.d(TAG, String.format("written %d of %d bytes", length_written, buffer_file.length));
                OnFileLengthWritten(address, length_written);
                // Writing continues while bytes remain; in a file of 2B + P bytes, the
                // acknowledgement of the block ending at 2B + P leads to CLOSE_FILE.
                post_task(length_written < buffer_file.length ? WRITE_TASK.WRITE_BLOCK : WRITE_TASK.CLOSE_FILE, 0);
                break;
            case CLOSE_FILE:
                post_task(WRITE_TASK.COMPLETED, 0);
                break;
        }
    }

    public class ReceiverConnectionStateChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only disconnection is reported, together with the step in progress, which is null if
            // no send step has started yet.
            if ((BleOp.CONNECTION_STATE) intent.getSerializableExtra("state") == BleOp.CONNECTION_STATE.DISCONNECTED) {
                OnDisconnected(address, current_task);
            }
        }
    }

    public class ReceiverResponse extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive outside a wait are dropped before the characteristic is
            // touched.
            if (!is_waiting_response)
                return;

            String address_ = intent.getStringExtra("address");
            BluetoothGattCharacteristic characteristic = bleOp.get_Characteristic_received(address_);
            byte[] data = characteristic.getValue();
            // Only non-empty values from this writer's characteristic are passed on, as
            // RECEIVED_ACK, to the handler thread, where handle_ack runs in order with the sends.
            if (data != null && data.length > 0 && characteristic.getUuid().equals(uuid_characteristic)) {
                Handler handler = mHandler;
                if (handler != null)
                    handler.obtainMessage(WRITE_TASK.RECEIVED_ACK.ordinal(), data).sendToTarget();
            }
        }
    }

    /**
     * Ordinals travel as Message.what and are mapped back through values(), so both sides must use
     * this same enum.
     */
    public enum WRITE_TASK {
        READ_SOURCE, ENABLE_INDICATION,
        CREATE_OPEN_FILE, WRITE_BLOCK, CLOSE_FILE,
        RECEIVED_ACK, COMPLETED
    }
}
