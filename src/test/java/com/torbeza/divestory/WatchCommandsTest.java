package com.torbeza.divestory;

import static org.junit.Assert.assertEquals;

import com.syntak.library.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Commands and settings reach the stand-in watch through send_command and WatchOp.bleOp as the
 * frames their comments describe.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCommandsTest {
    static final String ADDRESS = "C0:FF:EE:00:00:07";

    private static String sent(Runnable command) {
        WatchOP_EOC05.setAddress(ADDRESS);
        WatchOP_EOC05.setUuidCharacteristic(WatchOP_EOC05.UUID_CHARACTERISTIC_2);
        command.run();
        StringBuilder hex = new StringBuilder();
        for (byte b : StandInWatch.of(ADDRESS).last_frame)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void commands_reach_the_watch_as_their_frames() {
        assertEquals("23", sent(WatchOP_EOC05::readSoftwareVersion));
        assertEquals("00", sent(WatchOP_EOC05::get_number_of_sportlogs));
        assertEquals("01", sent(WatchOP_EOC05::get_all_sportlogs_info));
        assertEquals("02020100", sent(() -> WatchOP_EOC05.get_sportlog_info(0x0102)));
        // The command byte 03 is followed by 1 as 01 00 and 0x0203 as 03 02.
        assertEquals("030100030201", sent(() -> WatchOP_EOC05.get_sportlog_block(1, 0x0203, 0x101)));
        assertEquals("3800" + "2F444956454C4F47", sent(() -> WatchOP_EOC05.ask_folder_files_info("/DIVELOG")));
        assertEquals("39" + "0100" + "0200" + "00" + "4D574F5300000000", sent(() -> WatchOP_EOC05.read_file_block(1, 2, 0, "MWOS")));
        assertEquals("28", sent(WatchOP_EOC05::get_epo_last_sync_time));
        assertEquals("3003" + "6365705F70616B00" + "7A69700000000000", sent(() -> WatchOP_EOC05.create_open_file((byte) 3, "cep_pak", "zip")));
        // The offset 0x01234567 is sent as its three low bytes 67 45 23, followed by the 2 data
        // bytes starting at index 1: BB CC.
        assertEquals("31" + "674523" + "BBCC", sent(() -> WatchOP_EOC05.write_file(0x01234567, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, 1, 2)));
        assertEquals("3203" + "6365705F70616B00" + "7A69700000000000", sent(() -> WatchOP_EOC05.close_file((byte) 3, "cep_pak", "zip")));
        assertEquals("17", sent(WatchOP_EOC05::reboot));
    }

    @Test
    public void settings_frames_end_in_their_checksum() {
        // The checksum is 0xFF minus the low byte of the sum: 0xB0 + 0x0F + 0x00 + 0x05 = 0xC4,
        // and 0xFF − 0xC4 = 0x3B.
        assertEquals(0x3B, WatchOP_EOC05.getChecksumByte(new byte[]{(byte) 0xB0, 0x0F, 0x00, 0x05}, 4) & 0xff);
        // 1013.2 × 10 = 10132 = 0x2794, sent as 94 27. The sum 0x16F has the low byte 0x6F, and
        // 0xFF − 0x6F gives the checksum 90.
        assertEquals("B0040094" + "2790", sent(() -> WatchOP_EOC05.set_atmospheric_pressure(1013.2f)));
        assertEquals(21, WatchOP_EOC05.get_timezone_offset_index(5.5));
        // An offset the lookup does not hold gives index 0.
        assertEquals(0, WatchOP_EOC05.get_timezone_offset_index(5.25));
        assertEquals("B00F00152B", sent(() -> WatchOP_EOC05.set_timezone_offset(WatchOP_EOC05.get_timezone_offset_index(5.5))));
        assertEquals("B01000013E", sent(() -> WatchOP_EOC05.set_daylight_saving_enable(true)));
        assertEquals("B00D000403020138", sent(() -> WatchOP_EOC05.set_time(0x01020304L)));
    }
}
