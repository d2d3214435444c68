/*
 * Feeds hand-built values on characteristic 4 to handle_received_characteristics and checks the
 * parsed WATCH_REPLY: command, sub-command, data bytes, and the success and error fields. Settings
 * replies carry the same frame and checksum as the settings commands, while other commands expect
 * a fixed data length. A reply that is too short sets Error.DATA_LENGTH, but a wrong checksum or
 * an unknown command fails with Error.NO_ERROR. The last test covers the firmware check, the plain
 * checksum and the byte-to-enum lookups.
 */
package com.torbeza.divestory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing the watch's replies, the firmware check and the lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRepliesTest {

    /**
     * Takes ints so values above 0x7F need no cast, then narrows each one to a byte.
     */
    private static WatchOP_EOC05.WATCH_REPLY reply(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WatchOP_EOC05.UUID_CHARACTERISTIC_4, 0, 0);
        characteristic.setValue(value);
        return WatchOP_EOC05.handle_received_characteristics("C0:FF:EE:00:00:05", characteristic);
    }

    /**
     * Compares the data bytes as unsigned values, since the reply holds signed bytes.
     */
    private static void assertData(WatchOP_EOC05.WATCH_REPLY reply, int... bytes) {
        assertTrue(reply.isSuccess);
        assertEquals(bytes.length, reply.data_length);
        for (int i = 0; i < bytes.length; i++)
            assertEquals(bytes[i], reply.data[i] & 0xff);
    }

    @Test
    public void settings_replies_are_checked_for_length_and_checksum() {
        // This is the same frame set_time sends, with checksum 0x38; the data are the four bytes
        // after B0 0D 00.
        WatchOP_EOC05.WATCH_REPLY time = reply(0xB0, 0x0D, 0x00, 0x01, 0x02, 0x03, 0x04, 0x38);
        assertEquals((byte) 0xB0, time.command);
        assertEquals(0x0D, time.sub_command);
        assertData(time, 1, 2, 3, 4);
        assertData(reply(0xB0, 0x0F, 0x00, 0x15, 0x2B), 0x15);
        assertData(reply(0xB0, 0x10, 0x00, 0x01, 0x3E), 1);
        assertData(reply(0xB0, 0x04, 0x00, 0x94, 0x27, 0x90), 0x94, 0x27);

        // With one of the four time bytes missing, the error is DATA_LENGTH.
        WatchOP_EOC05.WATCH_REPLY short_time = reply(0xB0, 0x0D, 0x00, 0x01, 0x02, 0x03, 0x38);
        assertFalse(short_time.isSuccess);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.DATA_LENGTH, short_time.error);

        // The checksum is off by one. The reply fails, but its error stays NO_ERROR, so only
        // isSuccess shows the failure.
        WatchOP_EOC05.WATCH_REPLY bad_checksum = reply(0xB0, 0x0F, 0x00, 0x15, 0x2C);
        assertFalse(bad_checksum.isSuccess);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.NO_ERROR, bad_checksum.error);
    }

    @Test
    public void other_replies_and_unknown_bytes() {
        // Command 00 has two data bytes; the byte after them is not part of data.
        assertData(reply(0x00, 0x05, 0x00, 0x99), 0x05, 0x00);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.DATA_LENGTH, reply(0x00, 0x05).error);
        assertData(reply(0x01, 0x07), 0, 0);
        assertData(reply(0x28, 1, 2, 3, 4), 1, 2, 3, 4);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.DATA_LENGTH, reply(0x28, 1, 2).error);

        // Six version characters, then a last byte that must be 0x02 for success; raw_response
        // keeps the whole value.
        WatchOP_EOC05.WATCH_REPLY version = reply(0x23, 'C', 'R', '5', '0', '6', '0', 0x02);
        assertData(version, 'C', 'R', '5', '0', '6', '0');
        assertArrayEquals(new byte[]{0x23, 'C', 'R', '5', '0', '6', '0', 0x02}, version.raw_response);
        assertFalse(reply(0x23, 'C', 'R', '5', '0', '6', '0', 0x03).isSuccess);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.DATA_LENGTH, reply(0x23, 'C', 'R').error);

        WatchOP_EOC05.WATCH_REPLY unknown = reply(0x50, 1);
        assertFalse(unknown.isSuccess);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.NO_ERROR, unknown.error);
        assertEquals(WatchOP_EOC05.WATCH_REPLY.Error.DATA_LENGTH, reply().error);
    }

    @Test
    public void firmware_check_checksum_and_lookups() {
        // Settings commands need CR firmware from 5059 on or GE firmware from 5064 on; any other
        // prefix gives false.
        assertFalse(WatchOP_EOC05.isFirmwareWithSettingsCommands("CR5058"));
        assertTrue(WatchOP_EOC05.isFirmwareWithSettingsCommands("CR5059"));
        assertFalse(WatchOP_EOC05.isFirmwareWithSettingsCommands("GE5063"));
        assertTrue(WatchOP_EOC05.isFirmwareWithSettingsCommands("GE5064"));
        assertFalse(WatchOP_EOC05.isFirmwareWithSettingsCommands("XX9999"));

        // Only the first three bytes count, and they are summed unsigned without being cut to a
        // byte: 255 + 1 + 128 = 384.
        assertEquals(0xFF + 0x01 + 0x80, WatchOP_EOC05.getChecksum(new byte[]{(byte) 0xFF, 0x01, (byte) 0x80, 0x7F}, 3));

        // Bytes with no matching constant give null.
        assertEquals(WatchOP_EOC05.COMMAND_EOC05.CONNECTING, WatchOP_EOC05.get_enum_COMMAND_EOC05((byte) 0xFF));
        assertNull(WatchOP_EOC05.get_enum_COMMAND_EOC05((byte) 0x50));
        assertEquals(WatchOP_EOC05.SETTINGS_EOC05.TIME_ZONE, WatchOP_EOC05.get_enum_SETTINGS_EOC05((byte) 0x0F));
        assertEquals(WatchOP_EOC05.SETTINGS_DIVE_EOC05.TEC_DIVE_GAS_SETTING, WatchOP_EOC05.get_enum_SETTINGS_DIVE_EOC05((byte) 0x60));
        assertNull(WatchOP_EOC05.get_enum_SETTINGS_DIVE_EOC05((byte) 0x07));
    }
}
