/*
 * Reads one file from a Bluetooth LE device block by block, then writes it to target_filepath or
 * hands the whole buffer to OnCompleted. The constructor starts a looper thread, a resettable
 * timer and two broadcast receivers; start() then sets off a chain of tasks on the looper: turn
 * off both characteristics, turn on notification, turn on indication, then request blocks. Packets
 * that arrive on the notification characteristic go into response_data. The next message on the
 * other characteristic is taken as the block summary, and the looper checks the packet count and
 * checksum, appends the block and asks for the next one or retries. The timer, the receivers and
 * the looper all share current_task, the waiting flags and trials_left, and every result goes out
 * through the empty On* methods.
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
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syntak.library.BleOp;
import com.syntak.library.ByteOp;
import com.syntak.library.FileOp;
import com.syntak.library.time.TimerResetable;

import java.nio.ByteOrder;
import java.util.UUID;

public class EOC05_File_Reader {
    public final static String TAG = "EOC05_File_Reader";

    private BleOp bleOp;
    private Activity activity;
    private String address;
    private UUID uuid_service;
    private UUID uuid_characteristic_notification;
    private UUID uuid_characteristic_indication;
    private String source_folder_name = null;
    private int index_file = -1;
    private int file_size;
    private int packet_number_to_received;
    private byte[] buffer_file; // receive all bytes from this file
    /**
     * Scratch space that response_data.get_data fills with one block's reassembled bytes before
     * they are checked and appended.
     */
    private byte[] buffer_block = new byte[6000];
    /**
     * Keeps the first 16 bytes of the latest block summary; byte 3 holds the packet count and
     * bytes 4 to 7 hold a little-endian checksum.
     */
    private byte[] buffer_block_summary = new byte[16];
    /**
     * Starts at 0 and moves forward only after a block passes its checks, so each retry asks for
     * the same block again.
     */
    private int index_block;
    private int data_length_received_file = 0;
    private String target_filepath = null;
    /**
     * Stays 0 in this class and is passed unchanged with each block request.
     */
    private int MAX_PACKETS_IN_BLOCK = 0;

    DataStruct_EOC05.Read_Packet packet_received;
    /**
     * The 256 equals the largest packet count a summary can announce, because a count byte of 0 is
     * read as 256.
     */
    private DataStruct_EOC05.RESPONSE_DATA response_data = new DataStruct_EOC05.RESPONSE_DATA(256);

    private boolean isReceiverStopped = false;

    TASK_READ_FILE current_task;
    private ThreadLooper threadLooper = null;

    TimerResetable timerResetable = null;

    /**
     * Set by each block request; until then ReceiverResponse ignores every broadcast.
     */
    boolean is_waiting_response = false;
    /**
     * True from a block request until its summary arrives, and the timer is re-armed on traffic
     * only while it is true.
     */
    boolean is_waiting_block_summary = false;

    private int TIMEOUT_ASKING_BLOCK = 2000; // ms
    private int TIMEOUT_FOR_NEXT_PACKET = 1500; // ms

    /**
     * The allowance is reset to 20 for each new block and drops by one on each timeout or failed
     * block check.
     */
    final int MAX_TRIALS = 20;
    int trials_left = MAX_TRIALS;

    int checksum_source;
    int checksum_received;

    public void OnCompleted(String address_, String filename) {

    }

    public void OnCompleted(String address_, byte[] buffer, int length) {

    }

    public void OnError(String address_, String filename, String msg) {

    }

    public void OnLengthRead(String address_, String filename, int length_read) {

    }

    public void OnDisconnected(String address_) {

    }

    ReceiverConnectionStateChanged receiverConnectionStateChanged = null;
    ReceiverResponse receiverResponse = null;

    /**
     * The receivers are registered here, before start() runs, but they drop broadcasts until the
     * first block request sets is_waiting_response. The link starts at balanced priority and is
     * raised to high once notifications are turned on.
     */
    public EOC05_File_Reader(Activity activity_, BleOp _bleOp, String _address,
                             UUID _uuid_service, UUID _uuid_characteristic_notification, UUID _uuid_characteristic_indication,
                             String source_folder_name_, int index_of_file, int size_of_file, String target_filepath_) {
        activity = activity_;
        bleOp = _bleOp;
        address = _address;
        uuid_service = _uuid_service;
        uuid_characteristic_notification = _uuid_characteristic_notification;
        uuid_characteristic_indication = _uuid_characteristic_indication;
        source_folder_name = source_folder_name_;
        index_file = index_of_file;
        file_size = size_of_file;
        target_filepath = target_filepath_;

        // Holds the whole file, so file_size also caps how many bytes can be accepted.
        buffer_file = new byte[file_size];

        data_length_received_file = 0;

        if (threadLooper == null) {
            threadLooper = new ThreadLooper();
        }
        threadLooper.start();

        init_timer();

        start_receivers();

        bleOp.request_Priority(address, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

        Log.d(TAG, "start");
    }

    public void start() {
        // mHandler is set only once the looper thread has run, so wait for it; the read would never
        // start otherwise.
        while (threadLooper.mHandler == null)
            Thread.yield();
        // Starts the chain at DISABLE_ALL_NOTIFICATION, and each setup task posts the next one
        // itself.
        threadLooper.mHandler.obtainMessage(TASK_READ_FILE.DISABLE_ALL_NOTIFICATION.ordinal()).sendToTarget();
    }

    /**
     * Shuts down the timer first, then the buffer, the receivers and finally the looper.
     */
    public void stop() {
        if (timerResetable != null) {
            timerResetable.stop();
        }
        timerResetable = null;

        buffer_file = null;

        stop_receivers();

        // Quitting the looper ends its thread; nulling mHandler makes pending delayed runnables
        // skip their send.
        if (threadLooper.mHandler != null)
            threadLooper.mHandler.getLooper().quit();
        threadLooper.mHandler = null;
        threadLooper = null;
    }

    private void init_timer() {
        // The timer fires after TIMEOUT_FOR_NEXT_PACKET ms without a reset; each request and each
        // packet before the block summary re-arm it, and the summary pauses it.
        timerResetable = new TimerResetable(activity, TAG, this.TIMEOUT_FOR_NEXT_PACKET) {
            @Override
            public void Timeout(String tag, int timer_id) {
                // Ignores timeouts that carry any tag other than this class's TAG.
                if (!tag.equals(TAG))
                    return;

                handle_timeout();
            }
        };
    }

    /**
     * Each timeout uses one trial and sends the block request again without changing index_block.
     * With MAX_TRIALS at 20, twenty retries go out and the twenty-first timeout reports the error
     * and sends nothing further.
     */
    public void handle_timeout() {
        if (trials_left <= 0) {
            OnError(address, target_filepath, String.format("Tried %d times", MAX_TRIALS));
            Log.d(TAG, String.format("Failed receiving packets after trying %d times!", MAX_TRIALS));
        } else {
            trials_left--;
            // RE_ASK_FILE_BLOCK starts below the ASK_FILE_BLOCK setup, so neither trials_left nor
            // the collected packets are reset.
            current_task = TASK_READ_FILE.RE_ASK_FILE_BLOCK;
            if (threadLooper.mHandler != null) {
                threadLooper.mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
            }
            Log.d(TAG, String.format("Trials left %d", trials_left));
        }
    }

    private void start_receivers() {
        // The null checks keep either receiver from being registered twice.
        if (receiverConnectionStateChanged == null) {
            receiverConnectionStateChanged = new ReceiverConnectionStateChanged();
            IntentFilter filter_receiverConnectionStateChanged = new IntentFilter("ACTION_GATT_CONNECTION_CHANGED");
            activity.registerReceiver(receiverConnectionStateChanged, filter_receiverConnectionStateChanged);
        }
        if (receiverResponse == null) {
            receiverResponse = new ReceiverResponse();
            IntentFilter filter_receiverResponse = new IntentFilter("ACTION_DATA_AVAILABLE");
            activity.registerReceiver(receiverResponse, filter_receiverResponse);
        }
        isReceiverStopped = false;
    }

    private void stop_receivers() {
        if (isReceiverStopped)
            return;

        isReceiverStopped = true;
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is only printed.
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

    /**
     * Every task runs one at a time on this thread, and the timer and receivers pass work to it
     * only by sending messages.
     */
    class ThreadLooper extends Thread {

        /**
         * Volatile so that the wait loop in start() sees the handler once run() has set it.
         */
        public volatile Handler mHandler = null;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // message.what always carries a TASK_READ_FILE ordinal, which is turned back
                    // into the constant here.
                    TASK_READ_FILE task = TASK_READ_FILE.values()[message.what];

                    switch (task) {
                        case DISABLE_ALL_NOTIFICATION:
                            bleOp.disable_Notification(address, uuid_service, uuid_characteristic_notification);
                            bleOp.disable_Notification(address, uuid_service, uuid_characteristic_indication);

                            // The delayed runnable reads current_task when it runs, not now, so a
                            // change made by the timer or a receiver within the 500 ms alters
                            // which task is sent.
                            current_task = TASK_READ_FILE.ENABLE_NOTIFICATION;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
                                    }
                                }
                            }, 500);
                            break;
                        case ENABLE_NOTIFICATION:
                            // Asks for high connection priority just before the data transfer
                            // begins.
                            bleOp.request_Priority(address, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            bleOp.enable_Notification(address, uuid_service, uuid_characteristic_notification);
                            current_task = TASK_READ_FILE.ENABLE_INDICATION;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
                                    }
                                }
                            }, 500);
                            break;
                        case ENABLE_INDICATION:
                            bleOp.enable_Indication(address, uuid_service, uuid_characteristic_indication);
                            current_task = TASK_READ_FILE.ASK_FILE_BLOCK;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
                                    }
                                }
                            }, 500);
                            break;
                        case ASK_FILE_BLOCK:
                            // These setters are static on WatchOP_EOC05, so they are set again
                            // before each new block in case something else changed them.
                            WatchOP_EOC05.setAddress(address);
                            WatchOP_EOC05.setUuidCharacteristic(uuid_characteristic_indication);
                            Log.d(TAG, String.format("ask for %dth file %dth block", index_file, index_block));
                            // Clears the packets held from the previous block before the new
                            // request.
                            response_data.set_all_null();
                            trials_left = MAX_TRIALS;
                        // ASK_FILE_BLOCK has no break and falls through, so a first request and a
                        // retry both send the request and arm the timer the same way.
                        case RE_ASK_FILE_BLOCK:
                            is_waiting_response = true;
                            is_waiting_block_summary = true;

                            WatchOP_EOC05.read_file_block(index_file, index_block, MAX_PACKETS_IN_BLOCK, source_folder_name);

                            timerResetable.resetTimer().start();
                            break;
                        case RECEIVED_BLOCK: {
                            boolean is_good = true;

                            // Stops the timer so that no timeout retry can overlap the checks on
                            // this block.
                            timerResetable.pause();

                            // byte 3 : number of packets
                            int number_of_packets = ByteOp.uint8ToInt(buffer_block_summary[3]);
                            // A count byte of 0x00 stands for 256 packets, and a byte of 0xFF
                            // stands for 255.
                            if (number_of_packets == 0)
                                number_of_packets = 256;

                            int received = response_data.get_number_received();
                            Log.d(TAG, String.format("number of packets received = %d", received));

                            // Default outcome is a retry of the same block after 300 ms, which
                            // uses up a trial as a timeout does; only a block with the full
                            // packet count, a matching checksum and a length that fits switches
                            // to the next block after 200 ms.
                            current_task = TASK_READ_FILE.RE_ASK_FILE_BLOCK;
                            int delay_ms = 300;
                            // If the packet count does not match, the checksum is skipped and the
                            // task stays a retry.
                            if (received == number_of_packets) {
                                // bytes 4 - 7 : check sum
                                byte[] checksum_bytes = new byte[4];
                                System.arraycopy(buffer_block_summary, 4, checksum_bytes, 0, 4);
                                // For example, bytes 01 02 00 00 give 0x0201, which is 513; a
                                // checksum of 2^31 or more turns negative after the cast to int.
                                checksum_source = (int) (ByteOp.get_Long_from_4_bytes_unsigned(checksum_bytes, ByteOrder.LITTLE_ENDIAN));

                                // The value returned is taken as the block's byte count, and it
                                // also limits the checksum.
                                int buffer_length = response_data.get_data(buffer_block);
                                checksum_received = WatchOP_EOC05.getChecksum(buffer_block, buffer_length);

                                if (checksum_received != checksum_source)
                                    is_good = false;

                                // Keeps the arraycopy inside buffer_file. For example, with a
                                // 10000-byte file and 8000 bytes already received, a 3000-byte
                                // block is rejected and retried.
                                if (buffer_length < 0 || buffer_length > buffer_file.length - data_length_received_file)
                                    is_good = false;

                                if (is_good) {
                                    System.arraycopy(buffer_block, 0, buffer_file, data_length_received_file, buffer_length);

                                    index_block++;

                                    data_length_received_file += buffer_length;

                                    // Reports the length of this block only, not the running
                                    // total.
                                    OnLengthRead(address, target_filepath, buffer_length);

                                    current_task = TASK_READ_FILE.ASK_FILE_BLOCK;
                                    delay_ms = 200;
                                }
                            }

                            Log.d(TAG, String.format("file size = %d, bytes received = %d", file_size, data_length_received_file));

                            // check if the whole file is received
                            boolean all_received = (data_length_received_file == file_size);
                            if (all_received) {
                                // With no target path, the data is given to OnCompleted as a
                                // buffer and no file is written.
                                if (target_filepath != null) {
                                    current_task = TASK_READ_FILE.WRITE_TARGET_FILE;
                                } else
                                    current_task = TASK_READ_FILE.READ_COMPLETED;

                                if (timerResetable != null)
                                    timerResetable.pause();
                            }

                            if (current_task == TASK_READ_FILE.RE_ASK_FILE_BLOCK) {
                                // A failed block uses a trial just as a timeout does; when none
                                // are left, the error is reported and no further task is posted.
                                if (trials_left <= 0) {
                                    OnError(address, target_filepath, String.format("Tried %d times", MAX_TRIALS));
                                    break;
                                }
                                trials_left--;
                            }

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
                                    }
                                }
                            }, delay_ms);
                        } break;
                        case READ_COMPLETED:
                            timerResetable.pause();

                            // The whole buffer_file is passed with file_size as its length.
                            OnCompleted(address, buffer_file, file_size);
                            break;
                        case WRITE_TARGET_FILE:
                            // At this point data_length_received_file equals file_size, so the
                            // whole buffer is written.
                            if (FileOp.writeByteArrayToFile(buffer_file, data_length_received_file, target_filepath)) {
                                current_task = TASK_READ_FILE.COMPLETED;
                                if (threadLooper.mHandler != null) {
                                    threadLooper.mHandler.obtainMessage(current_task.ordinal()).sendToTarget();
                                }
                            }
                            else
                                OnError(address, target_filepath, "Write target file error");
                            break;
                        case COMPLETED:
                            OnCompleted(address, target_filepath);
                            break;
                    }

                    return true;
                }
            });
            Looper.loop();
        }
    }

    /**
     * Only reports disconnection through OnDisconnected and leaves the read running.
     */
    public class ReceiverConnectionStateChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or different state extra compares unequal to DISCONNECTED, so nothing
            // happens.
            if ((BleOp.CONNECTION_STATE) intent.getSerializableExtra("state") == BleOp.CONNECTION_STATE.DISCONNECTED) {
                OnDisconnected(address);
            }
        }
    }

    boolean is_checksum_received = false;
    boolean is_packet_received = false;
    /**
     * An Android receiver registered without a handler runs on the main thread, and this one
     * passes its work to the looper by message.
     */
    public class ReceiverResponse extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!is_waiting_response)
                return;

            // Until the block summary comes, anything received gives the next packet
            // TIMEOUT_FOR_NEXT_PACKET ms more, so a lost summary ends in a retry.
            if (is_waiting_block_summary)
                timerResetable.resetTimer().start();

            String address_ = intent.getStringExtra("address");
            // Reads the value bleOp holds for the sending address rather than any data carried in
            // the intent.
            BluetoothGattCharacteristic characteristic = bleOp.get_Characteristic_received(address_);
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Data on the notification characteristic is always treated as a packet, while
                // data on any other characteristic is used only while a summary is expected.
                if (characteristic.getUuid().equals(uuid_characteristic_notification)) {
                    response_data.set_packet_data(data);

                    Log.d(TAG, String.format("packet response length= %d", data.length));
                }
                else if (is_waiting_block_summary) {
                    // Cleared first, so a second summary for the same request is ignored.
                    is_waiting_block_summary = false;

                    // At most 16 bytes are kept; a shorter message leaves bytes from the earlier
                    // summary in the rest of the array.
                    System.arraycopy(data, 0, buffer_block_summary, 0, Math.min(data.length, buffer_block_summary.length));

                    current_task = TASK_READ_FILE.RECEIVED_BLOCK;
                    if (threadLooper.mHandler != null) {
                        // The data is attached to the message, but RECEIVED_BLOCK reads
                        // buffer_block_summary instead.
                        threadLooper.mHandler.obtainMessage(current_task.ordinal(), data).sendToTarget();
                    }

                    // Used only for the log line below.
                    int number_of_packets = ByteOp.uint8ToInt(buffer_block_summary[3]);
                    if (number_of_packets == 0)
                        number_of_packets = 256;

                    Log.d(TAG, String.format("block summary: number of packets sent = %d", number_of_packets));
                }
            }
        }
    }

    /**
     * The constants are used as Handler message codes through ordinal(). Setup runs in declaration
     * order, ASK_FILE_BLOCK falls into RE_ASK_FILE_BLOCK, and the read ends with either
     * READ_COMPLETED or WRITE_TARGET_FILE followed by COMPLETED.
     */
    enum TASK_READ_FILE {
        DISABLE_ALL_NOTIFICATION, ENABLE_NOTIFICATION, ENABLE_INDICATION,
        ASK_FILE_BLOCK, RE_ASK_FILE_BLOCK,
        RECEIVED_BLOCK, READ_COMPLETED, WRITE_TARGET_FILE,
        COMPLETED
    }

    int index_put = 0;
    int index_pull = 0;
}
