/*
 * Decodes fixed-offset binary records from a dive watch into Java objects and holds lists of them.
 * File directory entries collect in Files_Info, which merges new entries by file_index and marks
 * those the local database already has. Transfer packets are gathered by their leading number in
 * Read_Packets or RESPONSE_DATA and joined in number order into one byte block. DiveLog parses a
 * header of at least 369 bytes and, like DiveProfileDatum, converts into a DataStruct type with
 * WatchOp.mbarATM added to depths. Profile marks start with a tag byte that get_enum_MARK_TYPE
 * maps to MARK_TYPE, and the LENGTH_MARK_* fields give each mark's size in bytes.
 */
package com.torbeza.divestory;

import android.database.Cursor;

import com.syntak.library.ByteOp;
import com.syntak.library.JsonHelper;
import com.syntak.library.TimeOp;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStruct_EOC05 {

    /**
     * Looks up a column by name on an Android Cursor; getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is absent instead of returning -1.
     */
    private static int getIndex(Cursor c, String col) {
        return c.getColumnIndexOrThrow(col);
    }

    /**
     * One directory entry for a file stored on the watch, decoded from an 18-byte record;
     * is_downloaded is not part of the record and is only set later by Files_Info.mark_downloaded.
     */
    public static class File_Info {
        public int file_index;
        public String filename;
        public int file_size;
        public boolean is_downloaded = false;
        public long check_sum;

        /**
         * Layout of data_, all little-endian: bytes 0-1 unsigned file index, 2-9 an eight-byte
         * name, 10-13 unsigned size, 14-17 unsigned checksum. data_ must hold at least 18 bytes or
         * an ArrayIndexOutOfBoundsException is thrown. Example: leading bytes 0x05, 0x01 give
         * file_index 0x0105 = 261.
         */
        File_Info(byte[] data_)
        {
            byte[] index_bytes = new byte[2];
            byte[] long_bytes = new byte[4];
            byte[] name_bytes = new byte[8];

            index_bytes[0] = data_[0+0];
            index_bytes[1] = data_[0+1];
            file_index = ByteOp.get_Integer_from_2_bytes_unsigned(index_bytes, ByteOrder.LITTLE_ENDIAN);

            for (int i=0; i<8; ++i)
                name_bytes[i] = data_[0+2+i];
            filename = ByteOp.get_String_from_BytesArray(name_bytes);

            long_bytes[0] = data_[0+10];
            long_bytes[1] = data_[0+11];
            long_bytes[2] = data_[0+12];
            long_bytes[3] = data_[0+13];
            // The unsigned 32-bit value is narrowed to int, so sizes of 2^31 bytes or more come
            // out negative.
            file_size = (int)ByteOp.get_Long_from_4_bytes_unsigned(long_bytes, ByteOrder.LITTLE_ENDIAN);

            long_bytes[0] = data_[0+14];
            long_bytes[1] = data_[0+15];
            long_bytes[2] = data_[0+16];
            long_bytes[3] = data_[0+17];
            // check_sum stays a long so the full unsigned 32-bit range 0..4294967295 fits without
            // turning negative.
            check_sum = ByteOp.get_Long_from_4_bytes_unsigned(long_bytes, ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * Copies the four decoded fields only; is_downloaded is not copied and starts false in the
         * copy, so download marks must be recomputed with mark_downloaded after copying.
         */
        File_Info(File_Info fi) {
            file_index = fi.file_index;
            filename = fi.filename;
            file_size = fi.file_size;
            check_sum = fi.check_sum;
        }
    }

    /**
     * Entry describing a sport log file, decoded from the payload of a watch reply; its field
     * order differs from File_Info: index, then length, then name.
     */
    public static class SportLogFile {
        public int index;
        public String filename;
        public long length;

        /**
         * Reads wr.data little-endian: bytes 0-1 index, 2-5 unsigned length, 6-13 an eight-byte
         * name, so at least 14 bytes are needed. One eight-byte scratch buffer serves all three
         * fields, and the name loop overwrites every byte of it.
         */
        SportLogFile(WatchOP_EOC05.WATCH_REPLY wr) {
            byte[] data = wr.data;

            byte[] temp = new byte[8];

            temp[0] = data[0+0];
            temp[1] = data[0+1];
            index = ByteOp.get_Integer_from_2_bytes_unsigned(temp, ByteOrder.LITTLE_ENDIAN);

            temp[0] = data[0+2];
            temp[1] = data[0+3];
            temp[2] = data[0+4];
            temp[3] = data[0+5];
            length = ByteOp.get_Long_from_4_bytes_unsigned(temp, ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < 8; i++)
                temp[i] = data[0+6+i];
            filename = ByteOp.get_String_from_BytesArray(temp);
        }
    }

    /**
     * Ordered list of File_Info entries with lookup by file_index, sorting by name, merging of
     * newly received entries and tracking of which files are already stored locally.
     */
    public static class Files_Info {
        public ArrayList<File_Info> list = new ArrayList<File_Info>();

        public Files_Info() {
        }

        /**
         * Each entry is copied through File_Info(File_Info), so the new list shares no entry
         * objects with the source, and every copied entry has is_downloaded false.
         */
        public Files_Info(Files_Info files_info) {
            for (int i=0; i<files_info.length(); ++i)
                list.add(new File_Info(files_info.get(i)));
        }

        public void add(File_Info file_info_) {
            list.add(file_info_);
        }

        public File_Info get(int n) {
            return list.get(n);
        }

        /**
         * Linear search returning the first entry whose file_index matches, or null when none
         * does.
         */
        public File_Info getByFileIndex(int file_index) {
            File_Info file_info = null;
            for (int i = 0; i < length(); ++i) {
                file_info = get(i);
                if (file_info.file_index == file_index) {
                    return file_info;
                }
            }
            return null;
        }

        public void set(int n, File_Info file_info_) {
            list.set(n, file_info_);
        }

        /**
         * Returns -1 only if list is null; list is set at declaration, so -1 appears only if a
         * caller assigns null to the public field.
         */
        public int length() {
            if (list == null)
                return -1;

            return list.size();
        }

        /**
         * Linear scan used by pull to skip indexes already held; true on the first entry with the
         * same file_index.
         */
        public boolean isIndexReceived(int index) {
            for (File_Info file_info: list) {
                if (file_info.file_index==index)
                    return true;
            }

            return false;
        }

        /**
         * Sorts in place with String.compareTo, which compares character codes, so "10" sorts
         * before "9". An entry with a null filename would make compare throw NullPointerException.
         */
        public void sort_filename_ascent() {
            Collections.sort(list, new Comparator<File_Info>() {
                @Override
                public int compare(File_Info m, File_Info n) {
                    return m.filename.compareTo(n.filename);
                }
            });
        }

        /**
         * Sets is_downloaded on each entry whose filename the app database already holds for this
         * watch address, and returns how many entries are not yet stored; returns -1 for a null
         * address without touching any entry. Entries not found keep whatever is_downloaded value
         * they had. Example: three entries of which one is in the database give 2.
         */
        public int mark_downloaded(String mac_address) {
            if (mac_address == null) return -1;

            int count = 0;
            for (int i=0; i<length(); ++i) {
                File_Info file_info = get(i);
                String filename = file_info.filename;
                if (AppBase.dbOp.isDiveLogExisted(mac_address, filename)) {
                    // set stores the same object back at its position; the flag is already on it
                    // from the line above.
                    file_info.is_downloaded = true;
                    set(i, file_info);

                } else {
                    ++count;
                }
            }

            return count;
        }

        /**
         * Returns the position of the first entry whose filename sorts after the given one, which
         * is meaningful once the list is sorted by sort_filename_ascent. A null filename gives 0,
         * meaning start from the beginning, and -1 means no entry is later. Example: names "A",
         * "C", "E" with filename "C" give 2.
         */
        public int get_first_later_than(String filename) {
            if (filename == null) return 0;

            for (int i=0; i<length(); ++i) {
                if (get(i).filename.compareTo(filename) > 0)
                    return i;
            }

            return -1;
        }

        /**
         * The argument is sorted in place first, then copies of its entries are appended in name
         * order unless their file_index is already present. The check also sees entries added
         * earlier in this call, so among duplicate indexes inside received_files only the first by
         * name is kept. This list is not re-sorted afterwards.
         */
        public void pull(Files_Info received_files) {
            received_files.sort_filename_ascent();

            for (int i=0; i<received_files.length(); ++i) {
                File_Info received_file = received_files.get(i);
                if (! isIndexReceived(received_file.file_index))
                    add(new File_Info(received_file));
            }
        }

        /**
         * Sums file_size over entries not marked downloaded, so it reflects the last
         * mark_downloaded call; the long total does not overflow when many int sizes are added.
         */
        public long get_total_size_of_new_divelog_files() {
            long size = 0;

            for (int i=0; i<length(); ++i) {
                if (! get(i).is_downloaded)
                    size += get(i).file_size;
            }

            return size;
        }

        public void clear() {
            list.clear();
        }
    }

    /**
     * One transfer packet: a packet number and its payload; the number decides the order in which
     * Read_Packets joins payloads.
     */
    public static class Read_Packet {
        int index_packet;
        byte[] data_packet;

        /**
         * Byte 0 of the raw notification is the packet number read unsigned (0..255); the
         * remaining bytes are copied as payload. An empty array gives a negative array size and
         * throws NegativeArraySizeException, while a one-byte array gives an empty payload.
         */
        Read_Packet(byte[] data_) {
            index_packet = ByteOp.uint8ToInt(data_[0]);

            data_packet = new byte[data_.length-1];
            System.arraycopy(data_, 1, data_packet, 0, data_packet.length);
        }

        /**
         * Builds a packet from a number known separately; the payload is copied, so later changes
         * to data_ do not reach it.
         */
        Read_Packet(int index, byte[] data_)
        {
            index_packet = index;
            data_packet = new byte[data_.length];
            System.arraycopy(data_, 0, data_packet, 0, data_.length);
        }

        /**
         * Copy with its own payload array, used by Read_Packets.pull so merged packets do not
         * share arrays with the source list.
         */
        Read_Packet(Read_Packet rp_) {
            index_packet = rp_.index_packet;
            data_packet = new byte[rp_.data_packet.length];
            System.arraycopy(rp_.data_packet, 0, data_packet, 0, rp_.data_packet.length);
        }
    }

    /**
     * Packets gathered over one or more receive rounds, kept once per packet number and joined in
     * number order into one data block.
     */
    public static class Read_Packets {
        public ArrayList<Read_Packet> list = new ArrayList<Read_Packet>();

        public void add(Read_Packet read_packet_) {
            list.add(read_packet_);
        }

        public Read_Packet get(int n) {
            return list.get(n);
        }

        public int length() {
            if (list == null)
                return -1;

            return list.size();
        }

        /**
         * True if any held packet has this number; pull uses it so a packet the watch sends again
         * is kept once, with the first copy winning.
         */
        public boolean isIndexReceived(int index) {
            for (Read_Packet packet: list) {
                if (packet.index_packet==index)
                    return true;
            }

            return false;
        }

        /**
         * The subtraction cannot overflow for numbers from the one-byte header, which lie in
         * 0..255.
         */
        public void sort_index_packet_ascent() {
            Collections.sort(list, new Comparator<Read_Packet>() {
                @Override
                public int compare(Read_Packet m, Read_Packet n) {
                    return m.index_packet - n.index_packet;
                }
            });
        }

        /**
         * Total payload bytes over all held packets, which is the size of the array get_data_block
         * returns.
         */
        public int get_total_length_of_packets() {
            int length = 0;

            for (int i=0; i<length(); ++i) {
                length += get(i).data_packet.length;
            }

            return length;
        }

        /**
         * Appends copies of packets whose number is not yet held, then sorts, so after each call
         * the list is in ascending packet order. A packet whose number is already held is ignored
         * even if its payload differs.
         */
        public void pull(Read_Packets received_packets) {
            for (int i=0; i<received_packets.length(); ++i) {
                Read_Packet received_packet = received_packets.get(i);
                if (! isIndexReceived(received_packet.index_packet))
                    add(new Read_Packet(received_packet));
            }

            sort_index_packet_ascent();
        }

        /**
         * Joins payloads in ascending packet number; the buffer can be sized before sorting
         * because sorting does not change the total. Example: packet 1 with 3 bytes and packet 0
         * with 2 bytes give a 5-byte block, packet 0 at offsets 0-1 and packet 1 at 2-4. A missing
         * number leaves no gap; the next payload follows directly.
         */
        public byte[] get_data_block() {
            byte[] data = new byte[get_total_length_of_packets()];

            sort_index_packet_ascent();

            int index = 0;
            for (int i=0; i<length(); ++i) {
                Read_Packet packet = get(i);
                byte[] data_packet = packet.data_packet;
                System.arraycopy(data_packet, 0, data, index, data_packet.length);
                index += data_packet.length;
            }

            return data;
        }

        public void clear() {
            list.clear();
        }
    }

    /**
     * A fixed number of slots, one per expected packet, each null until its packet arrives; the
     * slot comes from the packet itself, so arrival order does not matter.
     */
    public static class RESPONSE_DATA {
        private ArrayList<byte[]> list;

        /**
         * Creates packets_num null slots; this count bounds the slot numbers set_packet_data and
         * set_file_info_data accept.
         */
        public RESPONSE_DATA(int packets_num) {
            list = new ArrayList<byte[]>();
            for (int i=0; i<packets_num; ++i)
                list.add(null);
        }

        /**
         * Counts filled slots; comparing it with the slot count tells whether every packet has
         * arrived.
         */
        public int get_number_received() {
            int count = 0;
            for (int i=0; i<list.size(); ++i) {
                if (list.get(i) != null)
                    ++count;
            }
            return count;
        }

        public int get_data_length() {
            int total_length = 0;
            for (int i=0; i<list.size(); ++i) {
                byte[] data = list.get(i);
                if (data != null) {
                    total_length += data.length;
                }
            }

            return total_length;
        }

        /**
         * Copies filled slots in slot order into data, skipping empty ones, and returns the bytes
         * written. data must be at least get_data_length() long or System.arraycopy throws
         * IndexOutOfBoundsException. Example: slot 0 with 4 bytes, slot 1 null and slot 2 with 3
         * bytes write 7 bytes, slot 2's starting at offset 4.
         */
        public int get_data(byte[] data) {
            int length = 0;
            for (int i=0; i<list.size(); ++i) {
                byte[] arr = list.get(i);
                if (arr != null) {
                    System.arraycopy(arr, 0, data, length, arr.length);
                    length += arr.length;
                }
            }

            return length;
        }

        /**
         * Byte 0 is the slot number read unsigned and the rest becomes that slot's payload,
         * replacing any earlier one. A slot number at or past the slot count throws
         * IndexOutOfBoundsException, and an empty array throws NegativeArraySizeException.
         * Example: {2, a, b} stores {a, b} in slot 2.
         */
        public void set_packet_data(byte[] notify_data) {
            byte[] data = new byte[notify_data.length-1];
            System.arraycopy(notify_data, 1, data, 0, notify_data.length-1);
            list.set(ByteOp.uint8ToInt(notify_data[0]), data);
        }

        /**
         * Same as set_packet_data but the slot number is a two-byte little-endian unsigned value,
         * so more than 256 slots can be addressed; the payload is everything after the first two
         * bytes. Example: {1, 1, x} stores {x} in slot 257.
         */
        public void set_file_info_data(byte[] notify_data) {
            byte[] index = new byte[2];
            System.arraycopy(notify_data, 0, index, 0, 2);
            int i = ByteOp.get_Integer_from_2_bytes_unsigned(index, ByteOrder.LITTLE_ENDIAN);

            byte[] data = new byte[notify_data.length-2];
            System.arraycopy(notify_data, 2, data, 0, notify_data.length-2);
            list.set(i, data);
        }

        /**
         * Empties every slot but keeps the slot count, so the same object can take another round.
         */
        public void set_all_null() {
            for (int i=0; i<list.size(); ++i)
                list.set(i, null);
        }
    }

    /**
     * Dive log header decoded from the watch's binary record, plus further fields with defaults
     * that the record does not fill; toDiveLog turns it into a DataStruct.DiveLog.
     */
    public static class DiveLog {
        public String mac_address;
        public String watch_serial_number;
        public byte typeTag;//logType 0
        public short checksum;//        1
        public String firmwareVersion;        //2 3 4 5 6 7
        public short logVersion;//        8
        public byte reserved0;//             9
        public int logIndex;            //10 11
        public short diveType;        //12
        public short salinity;//          13
        public int surfacePressure;        //14 15
        public short highAltitudeDive;        //16
        public short initialDive;        //17
        public int diveTime;            //18
        public long surfaceInterval;        //20 21 22 23
        public long startUtc;            //24 25 26 27
        public short startYear;                //28
        public short startMonth;    //29
        public short startDay;    //30
        public short startHour;        //31
        public short startMinute;    //32
        public short startSecond;    //33
        /**
         * Not read from the record: the constructor derives it from the six start fields with
         * TimeOp.DateTimeToMs, adding 1900 to the year byte.
         */
        public long start_time;
        public int reserved1;//34 35
        public long endUtc;//                 36 37 38 39
        public short endYear;//                 40
        public short endMonth;//             41
        public short endDay;//                 42
        public short endHour;//                 43
        public short endMinute;//             44
        public short endSecond;//             45
        public byte timeZone;//                 46
        public short sampleRate;//             47
        public int maxDepth;//                48 49
        public int avgDepth;//                50 51
        public int maxDepthTime;//            52 53
        public int reserved2;//54 55
        public int minTemp;//                56 57
        public int maxAscentRate;//            58 59
        public int avgAscentRate;//            60 61
        public int maxDescentRate;//        62 63
        public int avgDescentRate;//        64 65
        public int outDirection;//                 66 67
        public int startLatitude;//            68 69 70 71
        public int startLongitude;//        72 73 74 75
        public int endLatitude;//                 76 77 78 79
        public int endLongitude;//                80 81 82 83
        public long siteNumber;//                84 85 86 87
        public short cylinderType[] = new short[5];//         88 89 90 91 92
        public short percentageO2[] = new short[5];//         93 94 95 96 97
        public short percentageHe[] = new short[5];//        98 99 100 101 102
        public short limitPO2[] = new short[5];//             103 104 105 106 107
        public byte reserved3;//108
        public short safetyFactor;//109
        public short gradientFactorHigh;
        public short gradientFactorLow;
        /**
         * Each tissue array holds 16 two-byte values, 32 bytes, so the four arrays fill offsets
         * 112 to 239 back to back.
         */
        public int startNitroPressure[] = new int[16];//112-143
        public int startHeliumPressure[] = new int[16];//144-175
        public int endNitroPressure[] = new int[16];//176-207
        public int endHeliumPressure[] = new int[16];//208-239
        public int startCNS;//240 241
        public int endCNS;//242 243
        public int noFlightTime;//244 245
        public int noDivingTime;//246 247
        public int depthAlarm[] = new int[5];//248-257
        public int timeAlarm[] = new int[5];//258-267

        public short ascentRateViolated;//268
        public short ndlViolated;//269
        public short modViolated;//270
        public short stopMissed;//271
        public int startBatteryVoltage;//272 273
        public int endBatteryVoltage;//274 275
        public short tideHeight;//276
        public short waveHeight;//277
        public int reserved5;//278 279
        /**
         * 18 four-byte values fill offsets 280-351.
         */
        public long reserved4[] = new long[18];    //280-351
        public int depthMarkCount;//352 353
        public int alarmMarkCount;//354 355
        public int decoMarkCount;//356 357
        public int userMarkCount;//358 359
        public int tissueN2MarkCount;//360 361
        public int tissueTxMarkCount;//362 363
        public int systemMarkCount;//364 365
        public int dataLength;//366 367          //profile data length
        public short crashed;//368
        public boolean isFavorite = false;
        public boolean isStored = false;
        public float surface_temperature = 0.0f;
        public String breathing_gas = null;
        public float cylinder_capacity = WatchOp.DEFAULT_CYLINDER_CAPACITY;
        public float aux_weight = 0.0f;
        public float visibility = 0.0f;
        public String note = null;
        public int rating = 0;
        public String weather = null;
        public String wind = null;
        public String wave = null;
        public String buddy = null;
        public long id;

        // Parses the binary dive log header received from the watch
        public DiveLog(String mac_address_, String watch_serial_number_, byte[] data) {
            // data must hold at least 369 bytes, since the last field read is crashed at offset
            // 368; a shorter array throws ArrayIndexOutOfBoundsException partway through and no
            // object is returned. Multi-byte fields follow WatchOp.byteOrder, unlike the
            // little-endian mark records.
            mac_address = mac_address_;
            watch_serial_number = watch_serial_number_;
            // y is a base offset: 0 for the fixed-position fields up to siteNumber, then reused to
            // hold the absolute start of each later group.
            int y = 0;
            ByteOrder byteOrder = WatchOp.byteOrder;
            byte[] b4 = new byte[4];
            byte[] b2 = new byte[2];
            byte[] firmware_version = new byte[6];
            typeTag = data[0 + y];
            checksum = ByteOp.uint8ToShort(data[1 + y]);
            System.arraycopy(data, 2 + y, firmware_version, 0, 6);
            firmwareVersion = ByteOp.get_String_from_BytesArray(firmware_version);
            logVersion = ByteOp.uint8ToShort(data[8 + y]);
            reserved0 = data[9 + y];
            System.arraycopy(data, 10 + y, b2, 0, 2);
            logIndex = ByteOp.uint16ToInt(b2, byteOrder);
            diveType = ByteOp.uint8ToShort(data[12+y]);
            salinity = ByteOp.uint8ToShort(data[13+y]);
            System.arraycopy(data, 14 + y, b2, 0, 2);
            surfacePressure = ByteOp.uint16ToInt(b2, byteOrder);
            highAltitudeDive = ByteOp.uint8ToShort(data[16+y]);
            initialDive = ByteOp.uint8ToShort(data[17+y]);
            System.arraycopy(data, 18 + y, b2, 0, 2);
            diveTime = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 20 + y, b4, 0, 4);
            surfaceInterval = ByteOp.uint32ToLong(b4, byteOrder);
            System.arraycopy(data, 24 + y, b4, 0, 4);
            startUtc = ByteOp.uint32ToLong(b4, byteOrder);
            startYear = ByteOp.uint8ToShort(data[28 + y]);
            startMonth = ByteOp.uint8ToShort(data[29 + y]);
            startDay = ByteOp.uint8ToShort(data[30 + y]);
            startHour = ByteOp.uint8ToShort(data[31 + y]);
            startMinute = ByteOp.uint8ToShort(data[32 + y]);
            startSecond = ByteOp.uint8ToShort(data[33 + y]);
            // Example: a year byte of Y gives calendar year 1900 + Y; the end fields are converted
            // the same way, but only later in toDiveLog.
            start_time = TimeOp.DateTimeToMs(1900+startYear, startMonth, startDay, startHour, startMinute, startSecond);
            System.arraycopy(data, 34 + y, b2, 0, 2);
            reserved1 = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 36 + y, b4, 0, 4);
            endUtc = ByteOp.uint32ToLong(b4, byteOrder);
            endYear = ByteOp.uint8ToShort(data[40 + y]);//+1900
            endMonth = ByteOp.uint8ToShort(data[41 + y]);
            endDay = ByteOp.uint8ToShort(data[42 + y]);
            endHour = ByteOp.uint8ToShort(data[43 + y]);
            endMinute = ByteOp.uint8ToShort(data[44 + y]);
            endSecond = ByteOp.uint8ToShort(data[45 + y]);
            timeZone = data[46 + y];
            sampleRate = ByteOp.uint8ToShort(data[47 + y]);
            System.arraycopy(data, 48 + y, b2, 0, 2);
            maxDepth = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 50 + y, b2, 0, 2);
            avgDepth = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 52 + y, b2, 0, 2);
            maxDepthTime = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 54 + y, b2, 0, 2);
            reserved2 = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 56 + y, b2, 0, 2);
            minTemp = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 58 + y, b2, 0, 2);
            maxAscentRate = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 60 + y, b2, 0, 2);
            avgAscentRate = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 62 + y, b2, 0, 2);
            maxDescentRate = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 64 + y, b2, 0, 2);
            avgDescentRate = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 66 + y, b2, 0, 2);
            outDirection = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, 68 + y, b4, 0, 4);
            // The coordinates are the only multi-byte header fields read as signed 32-bit values,
            // so negative values keep their sign.
            startLatitude = ByteOp.int32ToInt(b4, byteOrder);
            System.arraycopy(data, 72 + y, b4, 0, 4);
            startLongitude = ByteOp.int32ToInt(b4, byteOrder);
            System.arraycopy(data, 76 + y, b4, 0, 4);
            endLatitude = ByteOp.int32ToInt(b4, byteOrder);
            System.arraycopy(data, 80 + y, b4, 0, 4);
            endLongitude = ByteOp.int32ToInt(b4, byteOrder);
            System.arraycopy(data, 84 + y, b4, 0, 4);
            siteNumber = ByteOp.uint32ToLong(b4, byteOrder);
            // From here y holds absolute offsets; the four five-byte gas arrays start at 88, 93,
            // 98 and 103.
            y = 88;
            for (int i = 0; i < 5; ++i) {
                cylinderType[i] = ByteOp.uint8ToShort(data[y+i]);
            }

            y = 88+5;
            for (int i = 0; i < 5; ++i) {
                percentageO2[i] = ByteOp.uint8ToShort(data[y+i]);
            }

            y = 88+5*2;
            for (int i = 0; i < 5; ++i) {
                percentageHe[i] = ByteOp.uint8ToShort(data[y+i]);
            }

            y = 88+5*3;
            for (int i = 0; i < 5; ++i) {
                limitPO2[i] = ByteOp.uint8ToShort(data[y+i]);
            }
            // 88 + 5*4 = 108: a reserved byte, then safety factor and the two gradient factors at
            // 109-111.
            y = 88+5*4;
            reserved3 = data[0 + y];
            safetyFactor = ByteOp.uint8ToShort(data[1 + y]);
            gradientFactorHigh = ByteOp.uint8ToShort(data[2 + y]);
            gradientFactorLow = ByteOp.uint8ToShort(data[3 + y]);
            // 108 + 4 = 112; each tissue array is 16*2 bytes, giving starts at 112, 144, 176 and
            // 208.
            y = 88+5*4 + 4;
            for (int i = 0; i < 16; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                startNitroPressure[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }
            y = 88+5*4 + 4 + 16*2;
            for (int i = 0; i < 16; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                startHeliumPressure[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }
            y = 88+5*4 + 4 + 16*4;
            for (int i = 0; i < 16; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                endNitroPressure[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }
            y = 88+5*4 + 4 + 16*6;
            for (int i = 0; i < 16; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                endHeliumPressure[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }

            // 112 + 16*8 = 240: four two-byte values at 240, 242, 244 and 246.
            y = 88+5*4 + 4 + 16*8;
            System.arraycopy(data, y, b2, 0, 2);
            startCNS = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2;
            System.arraycopy(data, y, b2, 0, 2);
            endCNS = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2* 2;
            System.arraycopy(data, y, b2, 0, 2);
            noFlightTime = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2* 3;
            System.arraycopy(data, y, b2, 0, 2);
            noDivingTime = ByteOp.uint16ToInt(b2, byteOrder);
            // Depth alarms occupy 248-257, then time alarms 258-267.
            y = 88+5*4 + 4 + 16*8 + 2 *4;
            for (int i = 0; i < 5; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                depthAlarm[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }

            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*2;
            for (int i = 0; i < 5; ++i) {
                System.arraycopy(data, y + i * 2, b2, 0, 2);
                timeAlarm[i] = ByteOp.uint16ToInt(b2, byteOrder);
            }

            // 248 + 5*4 = 268: four one-byte flags at 268-271.
            y = 88+5*4 + 4 + 16*8 + 2*4 + 5*4;
            ascentRateViolated = ByteOp.uint8ToShort(data[0 + y]);
            ndlViolated = ByteOp.uint8ToShort(data[1 + y]);
            modViolated = ByteOp.uint8ToShort(data[2 + y]);
            stopMissed = ByteOp.uint8ToShort(data[3 + y]);
            // y = 272 for the rest of this block: battery voltages at 272 and 274, tide and wave
            // at 276 and 277, reserved5 at 278 and reserved4 at 280 + 4*i.
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4;
            System.arraycopy(data, y , b2, 0, 2);
            startBatteryVoltage = ByteOp.uint16ToInt(b2, byteOrder);
            System.arraycopy(data, y + 2, b2, 0, 2);
            endBatteryVoltage = ByteOp.uint16ToInt(b2, byteOrder);
            tideHeight = ByteOp.uint8ToShort(data[0 + y + 4]);
            waveHeight = ByteOp.uint8ToShort(data[1 + y + 4]);
            System.arraycopy(data, y + 6, b2, 0, 2);
            reserved5 = ByteOp.uint16ToInt(b2, byteOrder);
            for (int i = 0; i < 18; ++i) {
                System.arraycopy(data, y + 8 + i * 4, b4, 0, 4);
                reserved4[i] = ByteOp.uint32ToLong(b4, byteOrder);
            }
            // 272 + 8 + 18*4 = 352: seven two-byte mark counts at 352-365 in the order depth,
            // alarm, deco, user, tissue N2, tissue Tx, system, then dataLength at 366.
            y = 88+5*4 + 4 + 16*8 + 2*4 + 5*4 + 4 + 8 + 18*4;
            System.arraycopy(data, y, b2, 0, 2);
            depthMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2*4 + 5*4 + 4 + 8 + 18*4 + 2;
            System.arraycopy(data, y, b2, 0, 2);
            alarmMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2*4 + 5*4 + 4 + 8 + 18*4 + 2*2;
            System.arraycopy(data, y, b2, 0, 2);
            decoMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2*4 + 5*4 + 4 + 8 + 18*4 + 2*3;
            System.arraycopy(data, y, b2, 0, 2);
            userMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4 + 8 + 18*4 + 2*4;
            System.arraycopy(data, y, b2, 0, 2);
            tissueN2MarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4 + 8 + 18*4 + 2*5;
            System.arraycopy(data, y, b2, 0, 2);
            tissueTxMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4 + 8 + 18*4 + 2*6;
            System.arraycopy(data, y, b2, 0, 2);
            systemMarkCount = ByteOp.uint16ToInt(b2, byteOrder);
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4 + 8 + 18*4 + 2*7;
            System.arraycopy(data, y, b2, 0, 2);
            dataLength = ByteOp.uint16ToInt(b2, byteOrder);
            // Offset 368, the last byte this constructor reads.
            y = 88+5*4 + 4 + 16*8 + 2 *4 + 5*4 + 4 + 8 + 18*4 + 2*7 + 2;
            crashed = ByteOp.uint8ToShort(data[0 + y]);
        }

        /**
         * Copies the header values listed below into a new DataStruct.DiveLog; the fields this
         * class does not read from the record, such as note, rating, buddy, isFavorite and id, are
         * not transferred.
         */
        public DataStruct.DiveLog toDiveLog()
        {
            DataStruct.DiveLog log = new DataStruct.DiveLog();

            log.mac_address = mac_address;
            log.watch_serial_number = watch_serial_number;
            log.dive_log_index = logIndex;
            log.dive_type = diveType;
            log.profile_data_length = dataLength;
            log.start_time = start_time;
            // end_time is computed only here, from the end fields with the same 1900 year offset
            // used for start_time.
            log.end_time = TimeOp.DateTimeToMs(1900+endYear, endMonth, endDay, endHour, endMinute, endSecond);
            log.duration = diveTime;
            log.sampling_rate = sampleRate;
            // Depths get WatchOp.mbarATM added, the same offset toDiveProfileDatum adds to each
            // sample depth, so header and profile depths stay on one scale.
            log.max_depth = maxDepth + (int)WatchOp.mbarATM;
            log.lowest_water_temperature = minTemp;
            log.average_depth = avgDepth + (int)WatchOp.mbarATM;
            log.firmware_version = firmwareVersion;
            log.surface_ATM = surfacePressure;
            log.is_high_elevation_diving = highAltitudeDive;
            log.safety_factor = safetyFactor;
            log.CNS_at_start = startCNS;
            log.no_flight_time = noFlightTime;
            log.no_dive_time = noDivingTime;
            log.salinity = salinity;

            return log;
        }
    }

    /**
     * Ordered list of DiveLog objects with access, replacement and removal by position or by
     * matching watch address and start time.
     */
    public static class DiveLogs {
        public ArrayList<DiveLog> list;

        public DiveLogs() { list = new ArrayList<DiveLog>(); }

        /**
         * Wraps the given list without copying, so changes made here show in the caller's list and
         * the other way round; a null list makes length() return -1 and the other methods throw.
         */
        public DiveLogs(ArrayList<DiveLog> list) {
            this.list = list;
        }

        public DiveLog get(int n) {
            return list.get(n);
        }

        public void addDiveLog(DiveLog diveLog) {
            list.add(diveLog);
        }

        public void updateDive(int index, DiveLog diveLog) {
            list.set(index, diveLog);
        }

        /**
         * Matches on mac_address plus startUtc and replaces only the first match. If nothing
         * matches, nothing happens. The id takes no part in matching.
         */
        public void updateDiveLog(DiveLog diveLog) {
            if (diveLog == null) return;

            String mac_address = diveLog.mac_address;
            long startUtc = diveLog.startUtc;
            for (int i=0; i<list.size(); ++i) {
                // The argument's mac_address must be non-null, or equals throws
                // NullPointerException.
                if (  mac_address.equals(list.get(i).mac_address) &&
                      list.get(i).startUtc==startUtc) {
                    list.set(i, diveLog);
                    break;
                }
            }
        }

        public void deleteDiveLog(int index) {
            list.remove(index);
        }

        /**
         * Removes the first entry in myDiveLogs, which need not be this object's list, whose
         * address and derived start_time match; matching uses start_time, not the startUtc field
         * that updateDiveLog compares. Nothing happens for a null address or list, or when nothing
         * matches.
         */
        public void deleteDiveLogInListByStartTime(ArrayList<DiveLog> myDiveLogs, String mac_address, long start_time) {
            if (mac_address == null || myDiveLogs == null) return;

            for (int i=0; i<myDiveLogs.size(); ++i) {
                if (   mac_address.equals(myDiveLogs.get(i).mac_address) &&
                       myDiveLogs.get(i).start_time==start_time) {
                    // Only one entry is removed even if several match; the break stops the loop
                    // before indexes shift under it.
                    myDiveLogs.remove(i);
                    break;
                }
            }
        }

        public void deleteDiveLogByStartTime(String mac_address, long start_time) {
            deleteDiveLogInListByStartTime(this.list, mac_address, start_time);
        }

        /**
         * Shallow copy: a new list holding the same DiveLog objects, so removing from the copy
         * leaves this list intact while edits to an entry show through both.
         */
        public ArrayList<DiveLog> duplicateDiveLogsList() {
            ArrayList<DiveLog> copy;
            copy = new ArrayList<DiveLog> ();
            for (int i=0; i<this.list.size(); ++i) {
                copy.add(this.list.get(i));
            }

            return copy;
        }

        /**
         * -1 means list is null, which the list-taking constructor allows.
         */
        public int length() {
            if (list == null)
                return -1;

            return list.size();
        }


    }

    /**
     * One profile sample: depth and temperature at an elapsed time, tagged with the watch and the
     * dive it belongs to.
     */
    public static class DiveProfileDatum {
        public String mac_address;
        public String watch_serial_number;
        public int depth;
        public int temperature;
        public int dive_log_index;
        public float time_elapsed;
        public long start_time;


        public DiveProfileDatum() {
        }

        public DiveProfileDatum(String mac_address_, String watch_serial_number_, int dive_log_index_, int depth_, int temperature_, float time_elapsed_, long start_time_) {
            mac_address = mac_address_;
            watch_serial_number = watch_serial_number_;
            dive_log_index = dive_log_index_;
            depth = depth_;
            temperature = temperature_;
            time_elapsed = time_elapsed_;
            start_time = start_time_;
        }

        /**
         * Keys are the names used in the JSON form; start_time is not included, and
         * watch_serial_number goes under "serial_number".
         */
        public HashMap<String,String> toHashMap() {
            HashMap<String,String> map = new HashMap<String,String>();

            map.put("mac_address", mac_address);
            map.put("serial_number", watch_serial_number);
            map.put("dive_log_index",String.valueOf(dive_log_index));
            map.put("depth", String.valueOf(depth));
            map.put("temperature",String.valueOf(temperature));
            map.put("time_elapsed", String.valueOf(time_elapsed));

            return map;
        }

        /**
         * Returns null if the conversion throws JSONException, so callers must allow for a null
         * result.
         */
        public JSONObject toJsonObject() {
            JSONObject object=null;
            try {
                object = (JSONObject) JsonHelper.toJSON(toHashMap());
            } catch (JSONException e) {
            }

            return object;
        }

        /**
         * Resets the fields that toHashMap exports; start_time keeps its value.
         */
        public void clear() {
            mac_address = null;
            watch_serial_number = null;
            dive_log_index = 0;
            depth = 0;
            temperature = 0;
            time_elapsed = 0.0f;
        }

        /**
         * depth gets WatchOp.mbarATM added, matching the depth conversion in DiveLog.toDiveLog;
         * the other fields are copied as they are.
         */
        public DataStruct.DiveProfileDatum toDiveProfileDatum() {
            DataStruct.DiveProfileDatum datum = new DataStruct.DiveProfileDatum();

            datum.mac_address = mac_address;
            datum.watch_serial_number = watch_serial_number;
            datum.dive_log_index = dive_log_index;
            datum.start_time = start_time;
            datum.depth = depth + (int)WatchOp.mbarATM;
            datum.temperature = temperature;
            datum.time_elapsed = time_elapsed;

            return datum;
        }
    }

    /**
     * Ordered list of profile samples with positional edits, a mean depth and JSON export.
     */
    public static class DiveProfileData {
        public ArrayList<DiveProfileDatum> list;

        public DiveProfileData() {
            list = new ArrayList<DiveProfileDatum>();
        }

        public DiveProfileData(ArrayList<DiveProfileDatum> list) {
            this.list = list;
        }

        public void add(DiveProfileDatum diveProfileDatum) {
            list.add(diveProfileDatum);
        }

        public void update(int index, DiveProfileDatum diveProfileDatum) {
            list.set(index, diveProfileDatum);
        }

        public void delete(int index) {
            list.remove(index);
        }

        /**
         * After sample i the value is (previous mean * i + depth_i) / (i + 1), so no large sum
         * builds up. The list must be non-empty, as get(0) throws otherwise. Example: depths 10,
         * 20, 30 give 10, then (10*1 + 20)/2 = 15, then (15*2 + 30)/3 = 20. The cast truncates
         * toward zero.
         */
        public int average_depth(){
            // running mean
            double sum = list.get(0).depth;
            for(int i = 1;i<list.size();i++){
                sum = (sum*i +list.get(i).depth)/(i+1);
            }
            return (int) sum;
        }

        public int length() {
            if (list == null)
                return -1;

            return list.size();
        }

        /**
         * One JSON object per sample, in list order.
         */
        public JSONArray toJsonArray() {
            JSONArray array = new JSONArray();
            for (DiveProfileDatum datum: list) {
                array.put(datum.toJsonObject());
            }

            return array;
        }
    }

    /**
     * Tag byte that starts each mark record in a profile; the matching LENGTH_MARK_* field gives
     * how many bytes that kind of record takes.
     */
    public static enum MARK_TYPE
    {
        MT_DEPTH((byte)'Q'),  //81
        MT_TISSUE_N2((byte)'X'),  //88
        MT_DECO((byte)'T'),    //84
        MT_SYSTEM((byte)'_'), //95
        MT_ALARM((byte)'R'),  //82
        MT_USER((byte)'Z'),  //90
        MT_HR((byte)'['), //91
        ;

        private byte v;

        MARK_TYPE(byte v) { this.v = v; }

        public byte value() { return (this.v); }
    }

    /**
     * Linear search from tag byte to MARK_TYPE; any byte that is not a listed tag gives null, so
     * callers must check before switching on the result.
     */
    public static DataStruct_EOC05.MARK_TYPE get_enum_MARK_TYPE(byte v) {
        for (DataStruct_EOC05.MARK_TYPE e: DataStruct_EOC05.MARK_TYPE.values()) {
            if (e.value()==v)
                return e;
        }

        return null;
    }

    /**
     * Six-byte depth mark (LENGTH_MARK_DEPTH): tag, checksum, unsigned little-endian depth at 2-3
     * and signed little-endian temperature at 4-5.
     */
    public static class MARK_DEPTH {
        public byte tag;
        public byte checksum;
        public int depth;
        public int temperature;

        public MARK_DEPTH(byte[] arr) {
            byte[] data = new byte[2];

            tag = arr[0];
            checksum = arr[1];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            depth = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+4];
            data[1] = arr[0+5];
            // Read signed so readings below zero keep their sign: 0xFF, 0xFF gives -1 rather than
            // 65535.
            temperature = ByteOp.get_Short_from_2_bytes_signed(data, ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Sub-type byte stored at position 1 of an alarm mark, values 0 to 5.
     */
    public static enum ALARM_MARK_TYPE {
        AMT_ASCRATE((byte)0),
        AMT_MOD((byte)1),
        AMT_DEPTH((byte)2),
        AMT_TIME((byte)3),
        AMT_CNS((byte)4),
        AMT_STOP_MISS((byte)5),
        ;

        private byte v;

        ALARM_MARK_TYPE(byte v) { this.v = v; }

        public byte value() { return (this.v); }
    }

    /**
     * Returns the alarm sub-type for a byte, or null for any value outside 0..5.
     */
    public static DataStruct_EOC05.ALARM_MARK_TYPE get_enum_ALARM_MARK_TYPE(byte v) {
        for (DataStruct_EOC05.ALARM_MARK_TYPE e: DataStruct_EOC05.ALARM_MARK_TYPE.values()) {
            if (e.value()==v)
                return e;
        }

        return null;
    }

    /**
     * Eight-byte alarm mark (LENGTH_MARK_ALARM): tag, sub-type, then unsigned little-endian 16-bit
     * time, depth and value at bytes 2-7. alarm_mark_type keeps the raw byte;
     * get_enum_ALARM_MARK_TYPE converts it.
     */
    public static class MARK_ALARM {
        public byte tag;
        public byte alarm_mark_type;
        public int time;
        public int depth;
        public int value;

        public MARK_ALARM(byte[] arr) {
            tag = arr[0];
            alarm_mark_type = arr[1];

            byte[] data = new byte[2];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            time = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+4];
            data[1] = arr[0+5];
            depth = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+6];
            data[1] = arr[0+7];
            value = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Sub-type byte stored at position 1 of a deco mark.
     */
    public static enum DECO_MARK_TYPE {
        DMT_STATE_UPDATE((byte)0),
        DMT_STOP_UPDATE((byte)1);

        private byte v;

        DECO_MARK_TYPE(byte v) { this.v = v; }

        public byte value() { return (this.v); }
    }

    /**
     * Returns the constant for 0 or 1 and null for any other byte.
     */
    public static DataStruct_EOC05.DECO_MARK_TYPE get_enum_DECO_MARK_TYPE(byte v) {
        for (DataStruct_EOC05.DECO_MARK_TYPE e: DataStruct_EOC05.DECO_MARK_TYPE.values()) {
            if (e.value()==v)
                return e;
        }

        return null;
    }

    /**
     * Eight-byte deco mark: tag, sub-type, then unsigned little-endian 16-bit time, value1 and
     * value2. The constructor sets only these, so depth, stop_depth, deco_state and stop_time stay
     * 0 here.
     */
    public static class MARK_DECO {
        public byte tag;
        public byte deco_mark_type;
        public int time;
        public int value1;
        public int value2;
        public int depth;
        public int stop_depth;
        public int deco_state;
        public int stop_time;

        public MARK_DECO(byte[] arr) {
            tag = arr[0];
            deco_mark_type = arr[1];

            byte[] data = new byte[2];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            time = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+4];
            data[1] = arr[0+5];
            value1 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+6];
            data[1] = arr[0+7];
            value2 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Sub-type byte stored at position 1 of a user mark.
     */
    public static enum USER_MARK_TYPE {
        UMT_DIRECTION_MARK((byte)0),
        UMT_STOP_WATCH_RESET((byte)1);

        private byte v;

        USER_MARK_TYPE(byte v) { this.v = v; }

        public byte value() { return (this.v); }
    }

    /**
     * Returns the constant for 0 or 1 and null for any other byte.
     */
    public static DataStruct_EOC05.USER_MARK_TYPE get_enum_USER_MARK_TYPE(byte v) {
        for (DataStruct_EOC05.USER_MARK_TYPE e: DataStruct_EOC05.USER_MARK_TYPE.values()) {
            if (e.value()==v)
                return e;
        }

        return null;
    }

    /**
     * Eight-byte user mark with the same layout as the deco mark; the constructor sets tag,
     * user_mark_type, time, value1 and value2, and the other fields stay 0.
     */
    public static class MARK_USER {
        public byte tag;
        public byte user_mark_type;
        public int time;
        public int value1;
        public int value2;
        public int stpw_time;
        public int direction;
        public int depth;
        public int avg_depth;

        public MARK_USER(byte[] arr) {
            tag = arr[0];
            user_mark_type = arr[1];

            byte[] data = new byte[2];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            time = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+4];
            data[1] = arr[0+5];
            value1 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+6];
            data[1] = arr[0+7];
            value2 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);
        }
    }

    public static enum SYSTEM_MARK_TYPE {
        END_DIVE((byte)0);

        private byte v;

        SYSTEM_MARK_TYPE(byte v) { this.v = v; }

        public byte value() { return (this.v); }
    }

    /**
     * Returns END_DIVE for 0 and null for every other byte.
     */
    public static DataStruct_EOC05.SYSTEM_MARK_TYPE get_enum_SYSTEM_MARK_TYPE(byte v) {
        for (DataStruct_EOC05.SYSTEM_MARK_TYPE e: DataStruct_EOC05.SYSTEM_MARK_TYPE.values()) {
            if (e.value()==v)
                return e;
        }

        return null;
    }

    /**
     * Six-byte system mark: tag, sub-type, then two unsigned little-endian 16-bit values that are
     * also copied to dive_time and current_depth.
     */
    public static class MARK_SYSTEM {
        public byte tag;
        public byte system_mark_type;
        public int value1;
        public int value2;
        public int dive_time;
        public int current_depth;

        public MARK_SYSTEM(byte[] arr) {
            tag = arr[0];
            system_mark_type = arr[1];

            byte[] data = new byte[2];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            value1 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            data[0] = arr[0+4];
            data[1] = arr[0+5];
            value2 = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            dive_time = value1;
            current_depth = value2;
        }
    }

    /**
     * Four-byte heart-rate mark (LENGTH_MARK_HR), one byte each for tag, checksum, heart_rate and
     * spo2. They stay Java signed bytes, so a value above 127 reads as negative unless masked with
     * & 0xFF.
     */
    public static class MARK_HR {
        public byte tag;
        public byte checksum;
        public byte heart_rate;
        public byte spo2;

        public MARK_HR(byte[] arr) {
            tag = arr[0];

            checksum = arr[1];
            heart_rate = arr[2];
            spo2 = arr[3];
        }
    }

    /**
     * Tissue nitrogen mark of LENGTH_MARK_TISSUE_N2 bytes: tag, checksum, unsigned dive time at
     * 2-3, then 16 unsigned little-endian pressures at 4 + 2*i.
     */
    public static class MARK_TISSUE_N2 {
        public byte tag;
        public byte checksum;
        public int[] nitroPressure;
        public int diveTime;

        /**
         * Also sizes LENGTH_MARK_TISSUE_N2, so changing it changes both the number of pressures
         * parsed and the record length.
         */
        static int LENGTH_NITROGEN_PRESSURE = 16;

        public MARK_TISSUE_N2(byte[] arr) {
            tag = arr[0];
            checksum = arr[1];

            nitroPressure = new int[LENGTH_NITROGEN_PRESSURE];

            byte[] data = new byte[2];

            data[0] = arr[0+2];
            data[1] = arr[0+3];
            diveTime = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);

            for (int i=0; i<LENGTH_NITROGEN_PRESSURE; ++i) {
                data[0] = arr[0+4+i*2];
                data[1] = arr[0+5+i*2];
                nitroPressure[i] = ByteOp.get_Integer_from_2_bytes_unsigned(data, ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    /**
     * Record sizes in bytes for each mark kind, each equal to the highest byte its constructor
     * reads plus one: depth 6, alarm 8, deco 8, system 6, user 8.
     */
    public static int LENGTH_MARK_DEPTH = 6;
    public static int LENGTH_MARK_ALARM = 8;
    public static int LENGTH_MARK_DECO = 8;
    public static int LENGTH_MARK_SYSTEM = 6;
    public static int LENGTH_MARK_USER = 8;
    /**
     * 2 header bytes + 2 time bytes + 16 two-byte pressures = 36.
     */
    public static int LENGTH_MARK_TISSUE_N2 = 2 + 2 + MARK_TISSUE_N2.LENGTH_NITROGEN_PRESSURE*2;
    /**
     * Two header bytes plus two data bytes, the four single bytes MARK_HR reads.
     */
    public static int LENGTH_MARK_HR = 2 + 2;
}
