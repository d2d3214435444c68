/*
 * Each test builds raw watch bytes by hand, with ByteBuffer or byte literals, feeds them to the
 * DataStruct_EOC05 parsers, and checks the parsed fields and the app-side records they map to. The
 * folder-listing test relies on AppBase.dbOp, which only AppBase.onCreate sets, and it writes
 * dive_log rows straight into that database.
 */
package com.torbeza.divestory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syntak.library.TimeOp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The records read from the watch: folder listings, packets, sport logs, dive logs, profiles and
 * marks.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStructTest {
    /**
     * The watch whose stored dive logs count; one test also stores a row under a second address.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:05";

    private static DataStruct_EOC05.File_Info file_info(int index, String name, int size) {
        // An 18-byte record: 2-byte index, name padded or cut to 8 bytes, 4-byte size and 4-byte
        // checksum, all little-endian; the checksum 0xFFFFFFFE checks that it is read unsigned.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.putShort((short) index).put(Arrays.copyOf(name.getBytes(), 8)).putInt(size).putInt(0xFFFFFFFE);
        return new DataStruct_EOC05.File_Info(record.array());
    }

    private static DataStruct_EOC05.Files_Info files_info(DataStruct_EOC05.File_Info... files) {
        DataStruct_EOC05.Files_Info list = new DataStruct_EOC05.Files_Info();
        for (DataStruct_EOC05.File_Info file : files)
            list.add(file);
        return list;
    }

    /**
     * Lists the names in order and stars those marked downloaded, for example "DL000001 DL000002*
     * DL000003".
     */
    private static String names(DataStruct_EOC05.Files_Info list) {
        StringBuilder names = new StringBuilder();
        for (DataStruct_EOC05.File_Info file : list.list)
            names.append(file.filename).append(file.is_downloaded ? "* " : " ");
        return names.toString().trim();
    }

    @Test
    public void folder_listing_is_parsed_sorted_merged_and_marked_against_the_database() {
        DataStruct_EOC05.File_Info record = file_info(0x0102, "DL000003", 1000);
        assertEquals(0x0102, record.file_index);
        assertEquals("DL000003", record.filename);
        assertEquals(1000, record.file_size);
        assertEquals(0xFFFFFFFEL, record.check_sum);

        DataStruct_EOC05.Files_Info held = files_info(file_info(1, "DL000001", 2500));
        // Pulling merges into held: the result is three files in order, and DL000009, which shares
        // index 1 with the held DL000001, is expected to be left out.
        held.pull(files_info(record, file_info(2, "DL000002", 700), file_info(1, "DL000009", 1)));
        assertEquals("DL000001 DL000002 DL000003", names(held));

        // Only this watch's stored dive logs count as downloaded
        AppBase.dbOp.getWritableDatabase().execSQL("INSERT INTO dive_log (mac_address, filename) VALUES (?, ?)", new Object[]{ADDRESS, "DL000002"});
        // This row belongs to another watch, so DL000003 stays new for ADDRESS.
        AppBase.dbOp.getWritableDatabase().execSQL("INSERT INTO dive_log (mac_address, filename) VALUES (?, ?)", new Object[]{"C0:FF:EE:00:00:06", "DL000003"});
        // Expects 2 for this address and -1 for a null one; only DL000002 gets the mark.
        assertEquals(2, held.mark_downloaded(ADDRESS));
        assertEquals(-1, held.mark_downloaded(null));
        assertEquals("DL000001 DL000002* DL000003", names(held));
        // The new files are DL000001 and DL000003, so 2500 + 1000 = 3500, leaving out the 700
        // bytes of DL000002.
        assertEquals(3500, held.get_total_size_of_new_divelog_files());

        // Gives the list position of the first file named after the given one: 0 with no name, 1
        // after DL000001, and -1 when nothing follows DL000003.
        assertEquals(0, held.get_first_later_than(null));
        assertEquals(1, held.get_first_later_than("DL000001"));
        assertEquals(-1, held.get_first_later_than("DL000003"));
    }

    @Test
    public void packets_make_blocks_whatever_their_order() {
        DataStruct_EOC05.Read_Packets packets = new DataStruct_EOC05.Read_Packets();
        DataStruct_EOC05.Read_Packets received = new DataStruct_EOC05.Read_Packets();
        // The first byte is the packet index; the packets arrive out of order and index 2 comes
        // twice.
        received.add(new DataStruct_EOC05.Read_Packet(new byte[]{2, 5, 6}));
        received.add(new DataStruct_EOC05.Read_Packet(new byte[]{0, 1, 2}));
        received.add(new DataStruct_EOC05.Read_Packet(new byte[]{2, 9, 9}));
        packets.pull(received);
        // Data is joined in index order without the index bytes, and the second packet with index
        // 2 is not used, giving 1, 2 then 5, 6.
        assertArrayEquals(new byte[]{1, 2, 5, 6}, packets.get_data_block());

        DataStruct_EOC05.RESPONSE_DATA response = new DataStruct_EOC05.RESPONSE_DATA(4);
        // RESPONSE_DATA(4) keeps one slot per index; index 0 is set twice and the later {1, 2} is
        // the one kept.
        response.set_packet_data(new byte[]{3, 7});
        response.set_packet_data(new byte[]{0, 1, 1});
        response.set_packet_data(new byte[]{0, 1, 2});
        // Two slots are filled, 0 and 3, holding 2 + 1 = 3 data bytes, which are copied out in
        // index order.
        assertEquals(2, response.get_number_received());
        assertEquals(3, response.get_data_length());
        byte[] block = new byte[3];
        assertEquals(3, response.get_data(block));
        assertArrayEquals(new byte[]{1, 2, 7}, block);

        response.set_all_null();
        // After clearing, a file-info reply fills one slot and yields 2 data bytes out of its 4.
        response.set_file_info_data(new byte[]{2, 0, 4, 5});
        assertEquals(1, response.get_number_received());
        assertEquals(2, response.get_data(block));
    }

    @Test
    public void a_sport_log_comes_from_a_watch_reply() {
        WatchOP_EOC05.WATCH_REPLY reply = new WatchOP_EOC05.WATCH_REPLY();
        // Little-endian: 2-byte index, 4-byte length 0x80000001 (expected back as an unsigned
        // long), then the 4-byte name; the last 4 bytes stay zero.
        reply.data = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 3).putInt(0x80000001)
                .put("SL03".getBytes()).array();
        DataStruct_EOC05.SportLogFile log = new DataStruct_EOC05.SportLogFile(reply);
        assertEquals(3, log.index);
        assertEquals(0x80000001L, log.length);
        assertEquals("SL03", log.filename);
    }

    @Test
    public void a_dive_log_header_is_parsed_and_mapped() {
        // Header bytes go at fixed offsets in big-endian order, which is WatchOp.byteOrder; bytes
        // that are not set stay zero.
        ByteBuffer header = ByteBuffer.allocate(WatchOP_EOC05.DIVELOG_HEADER_SIZE).order(WatchOp.byteOrder);
        header.put(2, "CR5060".getBytes()).putShort(10, (short) 42).put(12, (byte) 1).put(13, (byte) 2)
                .putShort(14, (short) 1010).putShort(18, (short) 3600).putInt(24, 0xF0000000)
                .put(28, new byte[]{124, 7, 15, 9, 30, 5}).put(40, new byte[]{124, 7, 15, 10, 30, 5})
                .put(47, (byte) 10).putShort(48, (short) 40000).putShort(50, (short) 1500).putShort(56, (short) 250)
                .putInt(68, -22_500_000).put(88, (byte) 1).put(93, (byte) 32).put(109, (byte) 2)
                .putShort(142, (short) 777).putShort(240, (short) 12).putShort(244, (short) 720)
                .putShort(246, (short) 60).putShort(266, (short) 45).putInt(348, 0xFFFFFFFF)
                .putShort(366, (short) 4096).put(368, (byte) 1);
        // 40000 written as a short is expected back as 40000, so maxDepth is read unsigned;
        // 0xF0000000 and 0xFFFFFFFF likewise come back as positive longs, while the latitude of
        // -22,500,000 stays signed.
        DataStruct_EOC05.DiveLog log = new DataStruct_EOC05.DiveLog(ADDRESS, "123456", header.array());
        assertEquals("CR5060", log.firmwareVersion);
        assertEquals(42, log.logIndex);
        assertEquals(0xF0000000L, log.startUtc);
        assertEquals(40000, log.maxDepth);
        assertEquals(-22_500_000, log.startLatitude);
        assertEquals(32, log.percentageO2[0]);
        assertEquals(777, log.startNitroPressure[15]);
        assertEquals(45, log.timeAlarm[4]);
        assertEquals(0xFFFFFFFFL, log.reserved4[17]);
        assertEquals(4096, log.dataLength);
        assertEquals(1, log.crashed);

        DataStruct.DiveLog mapped = log.toDiveLog();
        // The date bytes 124, 7, 15, 9, 30, 5 map to 2024-07-15 09:30:05, so the year byte counts
        // from 1900.
        assertEquals(TimeOp.DateTimeToMs(2024, 7, 15, 9, 30, 5), mapped.start_time);
        // The end time is the start plus the 3600 s duration, counted in ms.
        assertEquals(mapped.start_time + 3600_000L, mapped.end_time);
        // Depths get the 1013 surface offset added.
        assertEquals(40000 + 1013, mapped.max_depth);
        assertEquals(1500 + 1013, mapped.average_depth);
        assertEquals(3600, mapped.duration);
        assertEquals(720, mapped.no_flight_time);
        assertEquals(2, mapped.salinity);

        DataStruct_EOC05.DiveLog other = new DataStruct_EOC05.DiveLog(ADDRESS, "123456", header.array());
        // other differs from log only in start_time, so update, built from the same header as log,
        // replaces log at position 0 and leaves other in place.
        other.start_time = 5;
        DataStruct_EOC05.DiveLogs logs = new DataStruct_EOC05.DiveLogs();
        logs.addDiveLog(log);
        logs.addDiveLog(other);
        DataStruct_EOC05.DiveLog update = new DataStruct_EOC05.DiveLog(ADDRESS, "123456", header.array());
        logs.updateDiveLog(update);
        assertSame(update, logs.get(0));
        assertSame(other, logs.get(1));
        // Deleting by address and start time 5 removes only other.
        logs.deleteDiveLogByStartTime(ADDRESS, 5);
        assertEquals(1, logs.length());
        assertSame(update, logs.get(0));
    }

    @Test
    public void a_dive_profile_maps_to_json_and_averages_its_depths() throws Exception {
        DataStruct_EOC05.DiveProfileData data = new DataStruct_EOC05.DiveProfileData();
        data.add(new DataStruct_EOC05.DiveProfileDatum(ADDRESS, "123456", 42, 10, 25, 1.5f, 99));
        data.add(new DataStruct_EOC05.DiveProfileDatum(ADDRESS, "123456", 42, 20, 24, 3.0f, 99));
        data.add(new DataStruct_EOC05.DiveProfileDatum(ADDRESS, "123456", 42, 31, 23, 4.5f, 99));
        // The average is an integer: (10 + 20 + 31) / 3 = 20.
        assertEquals(20, data.average_depth());

        // Each datum becomes a JSON object with every value as a string and the serial under
        // serial_number; start_time is left out.
        JSONObject json = data.toJsonArray().getJSONObject(0);
        assertEquals(ADDRESS, json.getString("mac_address"));
        assertEquals("123456", json.getString("serial_number"));
        assertEquals("42", json.getString("dive_log_index"));
        assertEquals("10", json.getString("depth"));
        assertEquals("25", json.getString("temperature"));
        assertEquals("1.5", json.getString("time_elapsed"));
        assertFalse(json.has("start_time"));

        DataStruct.DiveProfileDatum datum = data.list.get(0).toDiveProfileDatum();
        // Mapping adds the 1013 offset to the depth and keeps the last constructor argument, 99,
        // as start_time.
        assertEquals(10 + 1013, datum.depth);
        assertEquals(99, datum.start_time);
        assertEquals(1.5f, datum.time_elapsed, 0);
    }

    @Test
    public void profile_marks_are_parsed_by_their_tag() {
        // Mark types are chosen by their first byte, the tag; an unknown tag such as 'A' gives
        // null, and so does alarm subtype 6.
        assertEquals(DataStruct_EOC05.MARK_TYPE.MT_DEPTH, DataStruct_EOC05.get_enum_MARK_TYPE((byte) 'Q'));
        assertEquals(DataStruct_EOC05.MARK_TYPE.MT_HR, DataStruct_EOC05.get_enum_MARK_TYPE((byte) '['));
        assertNull(DataStruct_EOC05.get_enum_MARK_TYPE((byte) 'A'));
        assertEquals(DataStruct_EOC05.ALARM_MARK_TYPE.AMT_STOP_MISS, DataStruct_EOC05.get_enum_ALARM_MARK_TYPE((byte) 5));
        assertEquals(DataStruct_EOC05.DECO_MARK_TYPE.DMT_STOP_UPDATE, DataStruct_EOC05.get_enum_DECO_MARK_TYPE((byte) 1));
        assertEquals(DataStruct_EOC05.USER_MARK_TYPE.UMT_STOP_WATCH_RESET, DataStruct_EOC05.get_enum_USER_MARK_TYPE((byte) 1));
        assertEquals(DataStruct_EOC05.SYSTEM_MARK_TYPE.END_DIVE, DataStruct_EOC05.get_enum_SYSTEM_MARK_TYPE((byte) 0));
        assertNull(DataStruct_EOC05.get_enum_ALARM_MARK_TYPE((byte) 6));

        // Tag and subtype come first, then little-endian fields: E8 03 is 1000 and FB FF is the
        // signed -5.
        DataStruct_EOC05.MARK_DEPTH depth = new DataStruct_EOC05.MARK_DEPTH(new byte[]{'Q', 0, (byte) 0xE8, (byte) 0x03, (byte) 0xFB, (byte) 0xFF});
        assertEquals(1000, depth.depth);
        assertEquals(-5, depth.temperature);

        // 60 is the time, 10 27 is 10000, and 01 01 is 257.
        DataStruct_EOC05.MARK_ALARM alarm = new DataStruct_EOC05.MARK_ALARM(new byte[]{'R', 2, 60, 0, (byte) 0x10, 0x27, 1, 1});
        assertEquals(60, alarm.time);
        assertEquals(10000, alarm.depth);
        assertEquals(257, alarm.value);

        DataStruct_EOC05.MARK_DECO deco = new DataStruct_EOC05.MARK_DECO(new byte[]{'T', 1, 1, 0, 2, 0, 3, 0});
        DataStruct_EOC05.MARK_USER user = new DataStruct_EOC05.MARK_USER(new byte[]{'Z', 0, 4, 0, 5, 0, 6, 0});
        DataStruct_EOC05.MARK_SYSTEM system = new DataStruct_EOC05.MARK_SYSTEM(new byte[]{'_', 0, 7, 0, 8, 0});
        DataStruct_EOC05.MARK_HR hr = new DataStruct_EOC05.MARK_HR(new byte[]{'[', 0, 72, 98});
        // Each mark reads its little-endian fields after the tag and subtype; for HR, the two
        // bytes after them are heart rate and SpO2.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 72, 98), Arrays.asList(deco.time, deco.value1, deco.value2,
                user.time, user.value1, user.value2, system.dive_time, system.current_depth, (int) hr.heart_rate, (int) hr.spo2));

        // Tag, subtype, a 2-byte dive time of 600, then 16 pressures from 40000 to 40015; 40000
        // exceeds a signed short, so the pressures are read unsigned.
        ByteBuffer tissue = ByteBuffer.allocate(DataStruct_EOC05.LENGTH_MARK_TISSUE_N2).order(ByteOrder.LITTLE_ENDIAN);
        tissue.put((byte) 'X').put((byte) 0).putShort((short) 600);
        for (int i = 0; i < 16; i++)
            tissue.putShort((short) (40000 + i));
        DataStruct_EOC05.MARK_TISSUE_N2 n2 = new DataStruct_EOC05.MARK_TISSUE_N2(tissue.array());
        assertEquals(600, n2.diveTime);
        assertEquals(40000, n2.nitroPressure[0]);
        assertEquals(40015, n2.nitroPressure[15]);
    }
}
