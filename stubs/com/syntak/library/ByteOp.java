/*
 * Stand-in for ByteOp of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls: byte and number conversions in either byte order.
 */
package com.syntak.library;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteOp {

    public static int uint8ToInt(byte b) {
        return b & 0xff;
    }

    public static short uint8ToShort(byte b) {
        return (short) (b & 0xff);
    }

    public static int uint16ToInt(byte[] bytes, ByteOrder byteOrder) {
        return ByteBuffer.wrap(bytes, 0, 2).order(byteOrder).getShort() & 0xffff;
    }

    public static long uint32ToLong(byte[] bytes, ByteOrder byteOrder) {
        return ByteBuffer.wrap(bytes, 0, 4).order(byteOrder).getInt() & 0xffffffffL;
    }

    public static int int32ToInt(byte[] bytes, ByteOrder byteOrder) {
        return ByteBuffer.wrap(bytes, 0, 4).order(byteOrder).getInt();
    }

    public static int get_Integer_from_2_bytes_unsigned(byte[] bytes, ByteOrder byteOrder) {
        return uint16ToInt(bytes, byteOrder);
    }

    public static long get_Long_from_4_bytes_unsigned(byte[] bytes, ByteOrder byteOrder) {
        return uint32ToLong(bytes, byteOrder);
    }

    public static short get_Short_from_2_bytes_signed(byte[] bytes, ByteOrder byteOrder) {
        return ByteBuffer.wrap(bytes, 0, 2).order(byteOrder).getShort();
    }

    public static byte[] get_2_bytes_from_Integer_unsigned(int value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(2).order(byteOrder).putShort((short) value).array();
    }

    public static byte[] get_4_bytes_from_Long_unsigned(long value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(4).order(byteOrder).putInt((int) value).array();
    }

    public static byte[] get_BytesArray_from_String(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Exactly length bytes: the string cut or padded with zeros.
     */
    public static byte[] get_BytesArray_from_String(String s, int length) {
        byte[] bytes = new byte[length];
        byte[] string_bytes = get_BytesArray_from_String(s);
        System.arraycopy(string_bytes, 0, bytes, 0, Math.min(length, string_bytes.length));
        return bytes;
    }

    /**
     * The text up to the first zero byte.
     */
    public static String get_String_from_BytesArray(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0)
            length++;
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    public static void copyArray(byte[] source, int source_start, byte[] target, int target_start, int length) {
        System.arraycopy(source, source_start, target, target_start, length);
    }
}
