/*
 * Stand-in for the EOC05 watch, a device that can't be had here: BleOp (in this folder) talks to
 * it instead of a radio. Its files lie in the folder that the system property "watch.folder"
 * names (default target/watch), one subfolder per watch folder (MWOS, DIVELOG, ...).
 * It answers, all numbers little-endian:
 * - READ_FILE 0x39 [file index 2][block index 2][packets per block, 0 for 256][folder name 8]:
 *   file index N is the Nth file (from 0) of the folder's listing in name order. The block's
 *   packets [packet number][up to 19 bytes] go out as data, then a 16-byte summary as a reply:
 *   [0x39][block index 2][packet count, 0 for 256][sum of the block's bytes 4][zeros].
 *   A file or block that is not there gets no answer.
 * - CREATE_OPEN_FILE 0x30 [file type][name 8][extension 8]: opens name.extension anew in the
 *   folder of that file type (3, SONY_CEP: MWOS; other types are refused);
 *   reply [0x30][0 done, 1 refused].
 * - WRITE_FILE 0x31 [offset 3][payload]: writes the payload at that offset of the open file.
 *   The frame that ends a 512-byte block, or one whose payload is shorter than 16 bytes (the
 *   file's end), gets the reply [0x31][0 done, 1 refused][end offset 3].
 * - CLOSE_FILE 0x32 [file type][name 8][extension 8]: closes the open file; reply [0x32][0 or 1].
 * - REBOOT 0x17: the watch drops the link.
 * Every frame is kept as last_frame.
 */
package com.syntak.library;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StandInWatch {
    final static int PACKET_SIZE_READ = 19;
    final static int BLOCK_SIZE_WRITE = 512;
    final static int PACKET_SIZE_WRITE = 16;

    private static final HashMap<String, StandInWatch> watches = new HashMap<>();

    public byte[] last_frame;
    private RandomAccessFile open_file = null;

    public static synchronized StandInWatch of(String address) {
        if (!watches.containsKey(address))
            watches.put(address, new StandInWatch());
        return watches.get(address);
    }

    public static File folder() {
        return new File(System.getProperty("watch.folder", "target/watch"));
    }

    /**
     * Takes one frame, adds what goes out to data and replies, and tells whether the link stays.
     */
    synchronized boolean receive(byte[] frame, List<byte[]> data, List<byte[]> replies) {
        last_frame = frame.clone();
        switch (frame[0]) {
            case 0x39:
                read_block(frame, data, replies);
                break;
            case 0x30:
                replies.add(new byte[]{0x30, open(frame)});
                break;
            case 0x31:
                write(frame, replies);
                break;
            case 0x32:
                replies.add(new byte[]{0x32, close()});
                break;
            case 0x17:
                close();
                return false;
        }
        return true;
    }

    private void read_block(byte[] frame, List<byte[]> data, List<byte[]> replies) {
        int file_index = ByteOp.uint16ToInt(Arrays.copyOfRange(frame, 1, 3), ByteOrder.LITTLE_ENDIAN);
        int block_index = ByteOp.uint16ToInt(Arrays.copyOfRange(frame, 3, 5), ByteOrder.LITTLE_ENDIAN);
        int packets_per_block = frame[5] == 0 ? 256 : ByteOp.uint8ToInt(frame[5]);
        String folder = ByteOp.get_String_from_BytesArray(Arrays.copyOfRange(frame, 6, frame.length));
        File[] files = new File(folder(), folder.replace("/", "")).listFiles(File::isFile);
        if (files == null || file_index >= files.length)
            return;
        Arrays.sort(files);
        byte[] file;
        try {
            file = Files.readAllBytes(files[file_index].toPath());
        } catch (IOException e) {
            return;
        }
        int start = block_index * packets_per_block * PACKET_SIZE_READ;
        if (start >= file.length)
            return;
        int end = Math.min(file.length, start + packets_per_block * PACKET_SIZE_READ);
        long checksum = 0;
        int count = 0;
        for (int i = start; i < end; i += PACKET_SIZE_READ, count++) {
            byte[] packet = new byte[1 + Math.min(PACKET_SIZE_READ, end - i)];
            packet[0] = (byte) count;
            System.arraycopy(file, i, packet, 1, packet.length - 1);
            data.add(packet);
        }
        for (int i = start; i < end; i++)
            checksum += ByteOp.uint8ToInt(file[i]);
        byte[] summary = new byte[16];
        summary[0] = 0x39;
        System.arraycopy(frame, 3, summary, 1, 2);
        summary[3] = (byte) count;
        System.arraycopy(ByteOp.get_4_bytes_from_Long_unsigned(checksum, ByteOrder.LITTLE_ENDIAN), 0, summary, 4, 4);
        replies.add(summary);
    }

    private byte open(byte[] frame) {
        close();
        if (frame.length < 18 || frame[1] != 3)
            return 1;
        String name = ByteOp.get_String_from_BytesArray(Arrays.copyOfRange(frame, 2, 10));
        String extension = ByteOp.get_String_from_BytesArray(Arrays.copyOfRange(frame, 10, 18));
        File folder = new File(folder(), "MWOS");
        folder.mkdirs();
        try {
            File file = new File(folder, name + "." + extension);
            file.delete();
            open_file = new RandomAccessFile(file, "rw");
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    private void write(byte[] frame, List<byte[]> replies) {
        byte[] offset_bytes = {frame[1], frame[2], frame[3], 0};
        long offset = ByteOp.uint32ToLong(offset_bytes, ByteOrder.LITTLE_ENDIAN);
        int length = frame.length - 4;
        byte status = 1;
        if (open_file != null) {
            try {
                open_file.seek(offset);
                open_file.write(frame, 4, length);
                status = 0;
            } catch (IOException e) {
                status = 1;
            }
        }
        long end = offset + length;
        if (end % BLOCK_SIZE_WRITE == 0 || length < PACKET_SIZE_WRITE || status != 0) {
            byte[] reply = {0x31, status, 0, 0, 0};
            System.arraycopy(ByteOp.get_4_bytes_from_Long_unsigned(end, ByteOrder.LITTLE_ENDIAN), 0, reply, 2, 3);
            replies.add(reply);
        }
    }

    private byte close() {
        if (open_file == null)
            return 1;
        try {
            open_file.close();
            return 0;
        } catch (IOException e) {
            return 1;
        } finally {
            open_file = null;
        }
    }
}
