/*
 * Builds the byte frames that drive a watch over Bluetooth LE, and parses the watch's notification
 * bytes back into WATCH_REPLY objects. Each sender lays out a frame whose first byte comes from
 * COMMAND_EOC05, then passes it to send_command. send_command writes it to the static
 * current_address and current_UUID_CHARACTERISTIC, so setAddress and setUuidCharacteristic must be
 * called before any sender. Settings frames carry a SETTINGS_EOC05 sub-command, a zero byte, the
 * payload and a trailing one's-complement checksum from getChecksumByte.
 * handle_received_characteristics checks the same layout on replies. Multi-byte numbers are
 * written little-endian through ByteOp helpers.
 */
package com.torbeza.divestory;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.syntak.library.ByteOp;
import com.syntak.library.FileOp;

import java.nio.ByteOrder;
import java.util.UUID;

public class WatchOP_EOC05 {
    public final static String FIRMWARE_PRIMARY_NAME = "EOC05";
    public final static String DIFF_FIRMWARE_PRIMARY_NAME = "DIFF";
    public final static int BLOCK_SIZE_WRITE = 512;
    public final static int PACKET_SIZE_WRITE = 16;
    public final static int BLOCK_SIZE_READ = 256;
    public final static int PACKET_SIZE_READ = 19;
    public final static String WATCH_FOLDER_DIVELOG = "/DIVELOG";
    public final static String WATCH_FOLDER_EPO = "MWOS";
    public final static String WATCH_FOLDER_FIRMWARE = "EOPI";
    public final static String WATCH_FOLDER_DIVE_SPOTS = "GIS";
    public final static String DIVE_SPOTS_BASIC = "DIVELOC.BIN";
    public final static String DIVE_SPOTS_ASIA = "DP01.ZIP";
    public final static String DIVE_SPOTS_EUROPE_AFRICA = "DP02.ZIP";
    public final static String DIVE_SPOTS_AMERICA_PACIFIC = "DP03.ZIP";
    public final static String EPO_FILENAME = "cep_pak.zip";
    public final static String EPO_URL = "https://epo-server.example/user/gps-cep/cep_pak.bin";
    public final static String EPO_URL_USERNAME = "YOUR_EPO_USERNAME";
    public final static String EPO_URL_PASSWORD = "YOUR_EPO_PASSWORD";
    public final static String EPO_DOWNLOAD_LINK = "https://" + FileOp.combinePath("app-server.example", "divestory", "/epo", EPO_FILENAME);
    public static String WEATHER_HOST = "https://api.open-meteo.com/v1/forecast";
    /**
     * These are public mutable statics that start false. Any caller may read or change them, and
     * the value is shared across the process.
     */
    public static boolean is_firmware_bak_ok = false;
    /**
     * 2 * 1 * 24 * 60 * 60 evaluates to 172,800, so the age is counted in seconds.
     */
    public static long EPO_AGE_TO_UPDATE = 2 * 1 * 24 * 60 * 60; // 2 days
    public static boolean is_epo_downloaded = false;
    public static boolean is_auto_syncing = false;

    /**
     * Every write in send_command goes to this service. The characteristic is whatever
     * setUuidCharacteristic last stored.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("6E400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_CHARACTERISTIC_2 = UUID.fromString("6E400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_CHARACTERISTIC_3 = UUID.fromString("6E400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_CHARACTERISTIC_4 = UUID.fromString("6E400004-b5a3-f393-e0a9-e50e24dcca9e");

    public final static int SERIAL_NUMBER_LENGTH = 6;
    public final static int DIVELOG_HEADER_SIZE_DUMMY = 32;
    public final static int DIVELOG_HEADER_SIZE = 369;
    public final static int DIVE_PROFILE_START_INDEX = 548;
    public final static int TIMEOUT_WRITE_EPO = 60000;

    /**
     * These hold the target for send_command and stay null until setAddress and
     * setUuidCharacteristic run. Because every method is static, all senders share this one
     * target.
     */
    private static String current_address;
    private static UUID current_UUID_CHARACTERISTIC;

    public static void setAddress(String address) {
        WatchOP_EOC05.current_address = address;
    }
    public static void setUuidCharacteristic(UUID uuid) {
        WatchOP_EOC05.current_UUID_CHARACTERISTIC = uuid;
    }

    /**
     * create_open_file and close_file place this byte at command[1].
     */
    public enum FILE_TYPE {
        FW_BIN((byte) 0),
        ROUTE_ZIP((byte) 1),
        FONT_ZIP((byte) 2),
        SONY_CEP((byte) 3),
        FW_ZIP((byte) 4);
        private byte v;
        FILE_TYPE(byte v) {
            this.v = v;
        }
        public byte value() {
            return v;
        }
    }

    /**
     * value() returns a lowercase key. The archive file names for each region are separate
     * constants above.
     */
    public enum DIVESPOTS_REGION {
        ASIA("asia"),
        EUROPE_AFRICA("europe_africa"),
        AMERICA_PACIFIC("america_pacific");
        private String v;
        DIVESPOTS_REGION(String v) {
            this.v = v;
        }
        public String value() {
            return v;
        }
    }

    /**
     * This byte is the first byte of each outgoing frame and the key used to classify replies. All
     * values are distinct, so get_enum_COMMAND_EOC05 maps a byte to at most one entry. CONNECTING
     * is (byte)-1, which is 0xFF, so a reply starting with 0xFF resolves to it but has no parsing
     * case.
     */
    public enum COMMAND_EOC05 {
        CONNECTING((byte) -1),
        READ_SOFTWARE_VERSION((byte) 0x23),
        REBOOT((byte) 0x17),
        CREATE_OPEN_FILE((byte) 0x30),
        WRITE_FILE((byte) 0x31),
        CLOSE_FILE((byte) 0x32),
        OPEN_EXISTED_FILE((byte) 0x33),
        RENAME_FILE((byte) 0x34),
        DELETE_FILE((byte) 0x35),
        UNZIP_FILE((byte) 0x36),
        MERGE_FILE((byte) 0x37),
        GET_FILES_INFO((byte) 0x38),
        READ_FILE((byte) 0x39),
        GET_NUMBER_OF_SPORTLOGS((byte) 0x00),
        GET_ALL_SPORTLOGS_INFO((byte) 0x01),
        GET_SELECTED_SPORTLOGS_INFO((byte) 0x02),
        GET_SPORTLOGS_IN_BLOCK((byte) 0x03),
        GET_SPORTLOGS_IN_PACKET((byte) 0x04),
        WRITE_SPORT_SETTINGS((byte) 0x05),
        SET_TIME((byte) 0x06),
        GET_ALL_SETTINGS((byte) 0x20),
        WRITE_ALL_SETTINGS((byte) 0x21),
        UPGRADE_ALL_SETTINGS((byte) 0x22),
        GET_RESTHR((byte) 0x27),
        GET_EPO_LAST_SYNC_TIME((byte) 0x28),
        /**
         * 0xB0 and 0xC0 are above 127, so as Java bytes they are negative (-80 and -64).
         * Comparisons still work because both sides are cast to byte.
         */
        SETTINGS((byte) 0xB0),
        SETTINGS_DIVE((byte) 0XC0);

        private byte v;
        COMMAND_EOC05(byte v) {
            this.v = v;
        }
        public byte value() {
            return v;
        }
    }

    /**
     * This byte is the sub-command at frame offset 1, after SETTINGS. No entry uses 0x0B, so
     * get_enum_SETTINGS_EOC05 returns null for that byte.
     */
    public enum SETTINGS_EOC05 {
        GNSS_ENABLE((byte) 0x00),
        GPS_UTILITY_SELECT((byte) 0x01),
        GPS_LOCATION((byte) 0x02),
        TIDE((byte) 0x03),
        ATMOSPHERIC_PRESSURE((byte) 0x04),
        SEA_LEVEL_ALTITUDE((byte) 0x05),
        BACKLIGHT_BRIGHTNESS((byte) 0x06),
        BACKLIGHT_TIME((byte) 0x07),
        SCREEN_WAKEUP_TIME((byte) 0x08),
        BUTTON_PRESSED_KEY_TONE_ENABLE((byte) 0x09),
        BUTTON_PRESSED_VIBRATION_ENABLE((byte) 0x0A),
        DATE_FORMAT((byte) 0x0C),
        TIME((byte) 0x0D),
        TIME_FORMAT((byte) 0x0E),
        TIME_ZONE((byte) 0x0F),
        DAYLIGHT_SAVING_TIME_ENABLE((byte) 0x10),
        ALARM_CLOCK_ENABLE_TYPE((byte) 0x11),
        ALARM_CLOCK_ALARM_TIME((byte) 0x12),
        LANGUAGE((byte) 0x13),
        UNIT((byte) 0x14),
        AUTO_BACKLIGHT_ENABLE((byte) 0x15),
        PEDOMETER_ENABLE((byte) 0x16),
        COMPASS_CALIBRATION((byte) 0x17),
        WATCH_FACE_SELECT((byte) 0x18),
        GENDER((byte) 0x19),
        BIRTHDAY((byte) 0x1A),
        WEIGHT((byte) 0x1B),
        DELETE_ALL_DIVE_LOGS((byte) 0x1C),
        RESET_SYSTEM_SETTING((byte) 0x1D),
        RESET_WATCH_TO_FACTORY((byte) 0x1E);

        private byte v;
        SETTINGS_EOC05(byte v) {
            this.v = v;
        }
        public byte value() {
            return v;
        }
    }

    /**
     * The sub-commands fall in ranges starting at 0x00, 0x20, 0x40 and 0x60.
     * handle_received_characteristics has no case for SETTINGS_DIVE replies.
     */
    public enum SETTINGS_DIVE_EOC05 {
        AUTO_DIVE_MODE((byte) 0x00),
        DIVE_START_DEPTH((byte) 0x01),
        DIVE_AUTO_PAGE_TURN_ENABLE((byte) 0x02),
        SALINITY((byte) 0x03),
        CLEAR_TISSUE_COMPARTMENT((byte) 0x04),
        CLEAR_DIVE_LOGS((byte) 0x05),
        DELETE_DIVE_LOG((byte) 0x06),
        SCUBA_DIVING_NITROX((byte) 0x20),
        SCUBA_DIVING_PPO2((byte) 0x21),
        SCUBA_DIVING_MOD((byte) 0x22),
        SCUBA_DIVING_SAFETY_FACTOR((byte) 0x23),
        SCUBA_DIVING_DEPTH_ALARM_ENABLE((byte) 0x24),
        SCUBA_DIVING_ALARM_DEPTH((byte) 0x25),
        SCUBA_DIVING_TIME_ALARM_ENABLE((byte) 0x26),
        SCUBA_DIVING_ALARM_TIME((byte) 0x27),
        SCUBA_DIVING_LOG_SAMPLING_RATE((byte) 0x28),
        SCUBA_DIVING_LOG_STOP_TIME((byte) 0x29),
        FREE_DIVE_DIVING_DEPTH_ALARM_ENABLE((byte) 0x40),
        FREE_DIVE_DIVING_ALARM_DEPTH((byte) 0x41),
        FREE_DIVE_DIVING_TIME_ALARM_ENABLE((byte) 0x42),
        FREE_DIVE_DIVING_ALARM_TIME((byte) 0x43),
        FREE_DIVE_SURFACE_TIME_ALARM_ENABLE((byte) 0x44),
        FREE_DIVE_ALARM_SURFACE_TIME((byte) 0x45),
        TEC_DIVE_GAS_SETTING((byte) 0x60);

        private byte v;
        SETTINGS_DIVE_EOC05(byte v) {
            this.v = v;
        }
        public byte value() {
            return v;
        }
    }

    /**
     * Returns true when the four characters after the two-letter model are at least that model's
     * threshold. The comparison is lexicographic, which matches numeric order only for
     * equal-length digit strings. For example, "GE5070" gives model "GE" and version "5070", and
     * "5070".compareTo("5064") > 0, so the result is true; "CR5058" gives false. Inputs shorter
     * than six characters make substring throw StringIndexOutOfBoundsException.
     */
    public static boolean isFirmwareWithSettingsCommands(String version_name) {
        String model = version_name.substring(0, 2);
        String version = version_name.substring(2, 6);
        String compare_version = "";
        switch (model) {
            case "CR":
                compare_version = "5059";
                break;
            case "GE":
                compare_version = "5064";
                break;
        }
        // Any model other than CR or GE leaves the threshold empty, so the result is false.
        if (compare_version.length() == 0)
            return false;
        if (version.compareTo(compare_version) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds 32 offsets in hours, in ascending order. set_timezone_offset sends the index of an
     * offset, not the hours. For example, +5.5 is at index 21 and 0 is at index 14.
     */
    public static double[] TIMEZONE_OFFSET = new double[] {
            -12, -11, -10, -9, -8, -7, -6, -5, -4.5, -4, -3.5, -3, -2, -1, 0,
            1, 2, 3, 3.5, 4, 5, 5.5, 6, 6.5, 7, 8, 9, 10, 11, 12, 13, 14
    };

    /**
     * Holds the result of parsing one notification. isSuccess starts false and becomes true only
     * in a branch that accepts the frame. data holds payload bytes copied out of the frame, and
     * data_length is their count.
     */
    public static class WATCH_REPLY {
        public byte command;
        public byte sub_command;
        public boolean isSuccess;
        public int data_length;
        public byte[] data;
        public byte[] raw_response;

        public enum Error {
            NO_ERROR,
            UUID,
            DATA_LENGTH,
            CHECKSUM
        }
        public Error error = Error.NO_ERROR;
    }

    /**
     * Reads the characteristic's current value and resolves its command byte. For known commands
     * it then checks the expected frame length and, for settings, the checksum before copying the
     * payload. A reply with an unknown command byte comes back with isSuccess false and error
     * NO_ERROR, so callers must test isSuccess, not only error.
     */
    public static WATCH_REPLY handle_received_characteristics(String address, BluetoothGattCharacteristic characteristic) {
        WATCH_REPLY watch_reply = new WATCH_REPLY();
        byte[] response = characteristic.getValue();

        watch_reply.isSuccess = false;

        // An empty value must be rejected here, because reading response[0] would throw.
        if (response.length < 1) {
            Log.d("WATCH_REPLY", "response length<1");
            watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
            return watch_reply;
        }

        // Remove the sub command from setting commands
        byte command_to_compare = (byte)(response[0] & 0xf0);
        // Masking keeps only the high nibble, so any first byte from 0xB0 to 0xBF counts as
        // SETTINGS. Every other command keeps its full byte, so a 0xC_ byte matches SETTINGS_DIVE
        // only when it is exactly 0xC0.
        if (command_to_compare == COMMAND_EOC05.SETTINGS.value()) {
            watch_reply.command = COMMAND_EOC05.SETTINGS.value();
        } else {
            watch_reply.command = response[0];
        }

        COMMAND_EOC05 cmd = get_enum_COMMAND_EOC05(watch_reply.command);
        if (cmd == null) {
            return watch_reply;
        }
        switch (cmd) {
            case SETTINGS:
                // All settings replies share one layout: command, sub-command, a byte at offset 2
                // that is not read, payload from offset 3, and checksum last. A reply too short to
                // hold a sub-command is a length error.
                if (response.length < 2) {
                    watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                    break;
                }
                watch_reply.sub_command = response[1];
                SETTINGS_EOC05 setting = get_enum_SETTINGS_EOC05(watch_reply.sub_command);
                // Unknown sub-commands, and settings other than the three cases below, leave
                // isSuccess false with no error set.
                if (setting == null)
                    break;
                switch (setting) {
                    case TIME:
                        // The frame must be 8 bytes: a 3-byte header, 4 time bytes and 1 checksum
                        // byte.
                        if (response.length != 8) {
                            watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                            break;
                        }
                        // The checksum covers every byte before it. On a mismatch the reply keeps
                        // isSuccess false and error NO_ERROR.
                        if (response[response.length-1] != getChecksumByte(response, response.length-1))
                            break;
                        watch_reply.isSuccess = true;
                        watch_reply.data_length = 4;
                        watch_reply.data = new byte[watch_reply.data_length];
                        ByteOp.copyArray(response, 3, watch_reply.data,0, watch_reply.data_length);
                        break;
                    case TIME_ZONE:
                    case DAYLIGHT_SAVING_TIME_ENABLE:
                        // The frame must be 5 bytes: a 3-byte header, 1 value byte and 1 checksum
                        // byte. This is the same length that set_timezone_offset and
                        // set_daylight_saving_enable send.
                        if (response.length != 5) {
                            watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                            break;
                        }
                        if (response[response.length-1] != getChecksumByte(response, response.length-1))
                            break;
                        watch_reply.isSuccess = true;
                        watch_reply.data_length = 1;
                        watch_reply.data = new byte[watch_reply.data_length];
                        ByteOp.copyArray(response, 3, watch_reply.data,0, watch_reply.data_length);
                        break;
                    case ATMOSPHERIC_PRESSURE:
                        // The frame must be 6 bytes: a 3-byte header, 2 pressure bytes and a
                        // checksum. This is the same length that set_atmospheric_pressure sends.
                        if (response.length != 6) {
                            watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                            break;
                        }
                        if (response[response.length-1] != getChecksumByte(response, response.length-1))
                            break;
                        watch_reply.isSuccess = true;
                        watch_reply.data_length = 2;
                        watch_reply.data = new byte[watch_reply.data_length];
                        ByteOp.copyArray(response, 3, watch_reply.data,0, watch_reply.data_length);
                        break;
                }
                break;
            case GET_NUMBER_OF_SPORTLOGS:
                // The reply needs the command byte plus two count bytes. Extra bytes are ignored,
                // no checksum is checked, and the two bytes are copied raw for the caller to
                // decode.
                if (response.length < 1 + 2) {
                    watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                    break;
                }
                watch_reply.data_length = 2;
                watch_reply.isSuccess = true;
                watch_reply.data = new byte[watch_reply.data_length];
                System.arraycopy(response, 1, watch_reply.data, 0, watch_reply.data_length);
                break;


            case GET_ALL_SPORTLOGS_INFO:
                watch_reply.data_length = 2;
                watch_reply.isSuccess = true;
                watch_reply.data = new byte[watch_reply.data_length];
                break;

            case READ_SOFTWARE_VERSION:
                // The expected frame is the command, six data bytes at offsets 1 to 6, and a
                // status byte at offset 7 that must equal 0x02 for success. raw_response keeps the
                // whole frame even when the status check fails.
                if (response.length == 8) {
                    watch_reply.data_length = 6;
                    watch_reply.isSuccess = response[7] == 0x02;
                    watch_reply.data = new byte[watch_reply.data_length];
                    System.arraycopy(response, 1, watch_reply.data, 0, watch_reply.data_length);
                    watch_reply.raw_response = new byte[response.length];
                    System.arraycopy(response, 0, watch_reply.raw_response, 0, response.length);
                } else {
                    watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                }
                break;

            case GET_EPO_LAST_SYNC_TIME:
                // The frame must be exactly five bytes: the command plus four bytes copied raw
                // into data. No checksum is checked.
                if (response.length == 5) {
                    watch_reply.data_length = 4;
                    watch_reply.isSuccess = true;
                    watch_reply.data = new byte[watch_reply.data_length];
                    System.arraycopy(response, 1, watch_reply.data, 0, watch_reply.data_length);
                } else {
                    watch_reply.error = WATCH_REPLY.Error.DATA_LENGTH;
                }
                break;
        }

        return watch_reply;
    }

    public static void readSoftwareVersion() {
        byte[] command = new byte[]{COMMAND_EOC05.READ_SOFTWARE_VERSION.value()};
        send_command(command);
    }

    public static void reboot() {
        byte[] command = new byte[]{COMMAND_EOC05.REBOOT.value()};
        send_command(command);
    }

    /**
     * Adds the first data_length bytes, each read as unsigned 0 to 255, in a long and casts the
     * total to int. Unlike getChecksumByte, the sum is neither cut to one byte nor inverted.
     */
    public static int getChecksum(byte[] dat, int data_length) {
        long checksum = 0;
        for (int i = 0; i < data_length; i++) {
            checksum = checksum + ByteOp.uint8ToInt(dat[i]);
        }
        return (int)checksum;
    }

    /**
     * Adds the bytes as unsigned values, keeping only the low eight bits at each step, then
     * inverts all bits. For example, 0xB0, 0x0F, 0x00 and 0x05 sum to 0xC4, and ~0xC4 gives 0x3B.
     * Senders place this byte right after the summed range, and the reply parser compares against
     * the byte in that position.
     */
    public static byte getChecksumByte(byte[] dat, int data_length) {
        byte checksum = 0;
        for (int i = 0; i < data_length; i++) {
            checksum = (byte)(checksum + ByteOp.uint8ToInt(dat[i]));
        }
        checksum = (byte)(~checksum);
        return checksum;
    }

    /**
     * Builds an 18-byte frame: the command, file_type, eight name bytes and eight extension bytes.
     * arraycopy copies exactly 8 bytes, so get_BytesArray_from_String(..., 8) must return at least
     * 8.
     */
    public static void create_open_file(byte file_type, String file_name, String extension_name) {
        byte[] command = new byte[2+8+8];
        command[0] = COMMAND_EOC05.CREATE_OPEN_FILE.value();
        command[1] = file_type;
        System.arraycopy(ByteOp.get_BytesArray_from_String(file_name, 8), 0, command, 2, 8);
        System.arraycopy(ByteOp.get_BytesArray_from_String(extension_name, 8), 0, command, 2+8, 8);
        send_command(command);
    }

    /**
     * The frame is the command, a 3-byte offset, then data_length bytes taken from data starting
     * at data_start. data must hold data_start + data_length bytes, or arraycopy throws.
     */
    public static void write_file(int block_offset, byte[] data, int data_start, int data_length) {
        byte[] command = new byte[data_length + 4];
        // For example, offset 0x012345 becomes bytes 45 23 01. Offsets of 16,777,216 or more lose
        // their top byte.
        byte[] block_offset_bytes = ByteOp.get_4_bytes_from_Long_unsigned(block_offset, ByteOrder.LITTLE_ENDIAN);
        command[0] = COMMAND_EOC05.WRITE_FILE.value();
        // Only the low 3 bytes of the little-endian offset are sent
        System.arraycopy(block_offset_bytes, 0, command, 1, 3);
        System.arraycopy(data, data_start, command, 4, data_length);
        send_command(command);
    }

    /**
     * Uses the same 18-byte layout as create_open_file and differs only in the command byte.
     */
    public static void close_file(byte file_type, String file_name, String extension_name) {
        byte[] command = new byte[2+8+8];
        command[0] = COMMAND_EOC05.CLOSE_FILE.value();
        command[1] = file_type;
        System.arraycopy(ByteOp.get_BytesArray_from_String(file_name, 8), 0, command, 2, 8);
        System.arraycopy(ByteOp.get_BytesArray_from_String(extension_name, 8), 0, command, 2+8, 8);
        send_command(command);
    }

    public static void get_number_of_sportlogs() {
        byte[] command = new byte[]{COMMAND_EOC05.GET_NUMBER_OF_SPORTLOGS.value()};
        send_command(command);
    }

    public static void get_all_sportlogs_info() {
        byte[] command = new byte[]{COMMAND_EOC05.GET_ALL_SPORTLOGS_INFO.value()};
        send_command(command);
    }

    /**
     * Builds a four-byte frame with the log number at offsets 1 and 2, little-endian; offset 3
     * stays zero. For example, log 258 (0x0102) is sent as 02 01.
     */
    public static void get_sportlog_info(int log_no) {
        byte[] log_no_bytes = ByteOp.get_2_bytes_from_Integer_unsigned(log_no, ByteOrder.LITTLE_ENDIAN);
        byte[] command = new byte[4];
        command[0] = COMMAND_EOC05.GET_SELECTED_SPORTLOGS_INFO.value();
        System.arraycopy(log_no_bytes, 0, command, 1, 2);
        send_command(command);
    }

    /**
     * Builds six bytes: the command, the start and stop log numbers as 2 little-endian bytes each,
     * then block_count. Only the low 8 bits of block_count are kept, so counts above 255 wrap.
     */
    public static void get_sportlog_block(int start_no, int stop_no, int block_count) {
        byte[] start_no_bytes = ByteOp.get_2_bytes_from_Integer_unsigned(start_no, ByteOrder.LITTLE_ENDIAN);
        byte[] stop_no_bytes = ByteOp.get_2_bytes_from_Integer_unsigned(stop_no, ByteOrder.LITTLE_ENDIAN);
        byte[] command = new byte[1+2+2+1];
        command[0] = COMMAND_EOC05.GET_SPORTLOGS_IN_BLOCK.value();
        System.arraycopy(start_no_bytes, 0, command, 1, 2);
        System.arraycopy(stop_no_bytes, 0, command, 3, 2);
        command[5] = (byte)block_count;
        send_command(command);
    }

    /**
     * Builds ten bytes: the command, a zero byte, then up to eight bytes of the folder name.
     * Shorter names leave the rest zero, and longer names are cut at eight characters. The copy
     * length comes from the character count, so the byte array from get_BytesArray_from_String
     * must be at least that long.
     */
    public static void ask_folder_files_info(String folder) {
        byte[] command = new byte[1+1+8];
        command[0] = COMMAND_EOC05.GET_FILES_INFO.value();
        command[1] = 0;
        System.arraycopy(ByteOp.get_BytesArray_from_String(folder), 0, command, 2, Math.min(8, folder.length()));
        send_command(command);
    }

    /**
     * Frame: command, 2-byte file index, 2-byte block index, a byte for the packets in a block,
     * and up to 8 characters of the folder name, 14 bytes total.
     */
    public static void read_file_block(int file_index, int block_index, int max_packets_in_block, String folder_name) {
        byte[] file_index_bytes = ByteOp.get_2_bytes_from_Integer_unsigned(file_index, ByteOrder.LITTLE_ENDIAN);
        byte[] block_index_bytes = ByteOp.get_2_bytes_from_Integer_unsigned(block_index, ByteOrder.LITTLE_ENDIAN);
        byte[] command = new byte[1+2+2+1+8];
        command[0] = COMMAND_EOC05.READ_FILE.value();
        System.arraycopy(file_index_bytes, 0, command, 1, 2);     // 2-byte file index
        System.arraycopy(block_index_bytes, 0, command, 3, 2);    // 2-byte block index
        // Only the low 8 bits are sent, so values above 255 wrap.
        command[5] = (byte)max_packets_in_block;
        // Names shorter than eight characters leave the trailing bytes zero, as set when the array
        // was created.
        System.arraycopy(ByteOp.get_BytesArray_from_String(folder_name), 0, command, 6, Math.min(8, folder_name.length()));
        send_command(command);
    }

    public static void get_epo_last_sync_time() {
        byte[] command = new byte[]{COMMAND_EOC05.GET_EPO_LAST_SYNC_TIME.value()};
        send_command(command);
    }

    /**
     * Pressure is sent in tenths and truncated toward zero. For example, 1013.25 becomes 10132 =
     * 0x2794, sent as 94 27, and the checksum over bytes 0 to 4 goes at offset 5.
     */
    public static void set_atmospheric_pressure(float pressure_mbar) {
        byte sub_command = WatchOP_EOC05.SETTINGS_EOC05.ATMOSPHERIC_PRESSURE.value();
        byte[] pressure_mbar_bytes = ByteOp.get_2_bytes_from_Integer_unsigned((int)(pressure_mbar * 10), ByteOrder.LITTLE_ENDIAN);

        byte[] command = new byte[6];
        command[0] = COMMAND_EOC05.SETTINGS.value();
        command[1] = sub_command;
        command[2] = 0x00;
        ByteOp.copyArray(pressure_mbar_bytes, 0, command, 3, 2);
        command[5] = getChecksumByte(command, 5);

        send_command(command);
    }

    /**
     * Scans TIMEZONE_OFFSET for an exact double match. An offset not in the table returns 0, the
     * same index as -12, so a miss looks like -12. A byte counter is enough because the table has
     * 32 entries.
     */
    public static byte get_timezone_offset_index(double timezone) {
        byte timezone_byte = 0;
        for (byte i = 0; i < TIMEZONE_OFFSET.length; i++) {
            if (TIMEZONE_OFFSET[i] == timezone) {
                timezone_byte = i;
                break;
            }
        }
        return timezone_byte;
    }

    /**
     * The argument is the table index from get_timezone_offset_index, not hours. The frame is five
     * bytes, with the checksum over the first four.
     */
    public static void set_timezone_offset(byte timezone) {
        byte sub_command = WatchOP_EOC05.SETTINGS_EOC05.TIME_ZONE.value();

        byte[] command = new byte[5];
        command[0] = COMMAND_EOC05.SETTINGS.value();
        command[1] = sub_command;
        command[2] = 0x00;
        command[3] = timezone;
        command[4] = getChecksumByte(command, 4);

        send_command(command);
    }

    /**
     * The daylight-saving flag is sent as 1 or 0 at offset 3, in the same five-byte layout as
     * set_timezone_offset.
     */
    public static void set_daylight_saving_enable(boolean is_dst_enabled) {
        byte sub_command = WatchOP_EOC05.SETTINGS_EOC05.DAYLIGHT_SAVING_TIME_ENABLE.value();

        byte[] command = new byte[5];
        command[0] = COMMAND_EOC05.SETTINGS.value();
        command[1] = sub_command;
        command[2] = 0x00;
        command[3] = is_dst_enabled ? (byte)1 : (byte)0;
        command[4] = getChecksumByte(command, 4);

        send_command(command);
    }

    /**
     * tz_seconds is sent as four little-endian bytes at offsets 3 to 6, with the checksum over
     * bytes 0 to 6 at offset 7. This matches the eight-byte TIME reply that
     * handle_received_characteristics accepts.
     */
    public static void set_time(long tz_seconds) {
        byte sub_command = WatchOP_EOC05.SETTINGS_EOC05.TIME.value();
        byte[] tz_seconds_bytes = ByteOp.get_4_bytes_from_Long_unsigned(tz_seconds, ByteOrder.LITTLE_ENDIAN);

        byte[] command = new byte[8];
        command[0] = COMMAND_EOC05.SETTINGS.value();
        command[1] = sub_command;
        command[2] = 0x00;
        ByteOp.copyArray(tz_seconds_bytes, 0, command, 3, 4);
        command[7] = getChecksumByte(command, 7);

        send_command(command);
    }

    /**
     * Writes through WatchOp.bleOp using the stored address and characteristic. If bleOp is null
     * the frame is dropped with no error and no return value, so callers get no sign that nothing
     * was sent.
     */
    public static void send_command(byte[] command) {
        if (WatchOp.bleOp != null) {
            WatchOp.bleOp.write_Characteristic(current_address, UUID_SERVICE, current_UUID_CHARACTERISTIC, command);
        }
    }

    /**
     * Returns the first entry whose byte equals v, or null if there is none.
     * handle_received_characteristics treats null as an unknown reply. The two lookups below
     * follow the same pattern.
     */
    public static COMMAND_EOC05 get_enum_COMMAND_EOC05(byte v) {
        for (COMMAND_EOC05 e : COMMAND_EOC05.values()) {
            if (e.value() == v) {
                return e;
            }
        }
        return null;
    }

    public static SETTINGS_EOC05 get_enum_SETTINGS_EOC05(byte v) {
        for (SETTINGS_EOC05 e : SETTINGS_EOC05.values()) {
            if (e.value() == v) {
                return e;
            }
        }
        return null;
    }

    /**
     * Looks up dive-setting sub-commands and returns null for any byte not in SETTINGS_DIVE_EOC05.
     */
    public static SETTINGS_DIVE_EOC05 get_enum_SETTINGS_DIVE_EOC05(byte v) {
        for (SETTINGS_DIVE_EOC05 e : SETTINGS_DIVE_EOC05.values()) {
            if (e.value() == v) {
                return e;
            }
        }
        return null;
    }

}
