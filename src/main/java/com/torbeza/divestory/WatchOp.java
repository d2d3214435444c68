package com.torbeza.divestory;

import com.syntak.library.BleOp;

import java.nio.ByteOrder;

/**
 * App-wide watch state shared by the watch operations.
 */
public class WatchOp {
    /**
     * Set in AppBase.onCreate, before any activity runs.
     */
    public static BleOp bleOp = null;
    /**
     * Set by MainActivity from its launch intent.
     */
    public static DataStruct.MyWatch watch_connected = null;
    // Dive log headers are big-endian, unlike the little-endian records of DataStruct_EOC05
    public static ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    // One standard atmosphere in mbar, the surface offset added to watch depths
    public static float mbarATM = 1013.25f;
    // litres
    public final static float DEFAULT_CYLINDER_CAPACITY = 12.0f;
}
