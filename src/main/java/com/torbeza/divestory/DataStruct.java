/*
 * Plain records the app stores and passes around, filled from the watch's own structures; they
 * hold data only and carry no logic.
 */
package com.torbeza.divestory;

/**
 * The app's own forms of what is read from a watch.
 */
public class DataStruct {

    public static class MyWatch {
        public String mac_address;
        /**
         * 0 means no EPO time is known, the same value DbOp returns for a watch without a row.
         */
        public long epo_file_last_modified_time = 0;
    }

    public static class DiveLog {
        public String mac_address;
        public String watch_serial_number;
        public int dive_log_index;
        public int dive_type;
        public int profile_data_length;
        /**
         * In milliseconds; end_time is start_time plus duration seconds, so a duration of 3600
         * puts it 3,600,000 ms later.
         */
        public long start_time;
        public long end_time;
        public int duration;
        public int sampling_rate;
        /**
         * Depths here include the 1013 surface offset, so a watch depth of 1500 is stored as 2513.
         */
        public int max_depth;
        public int lowest_water_temperature;
        public int average_depth;
        public String firmware_version;
        public int surface_ATM;
        public int is_high_elevation_diving;
        public int safety_factor;
        public int CNS_at_start;
        public int no_flight_time;
        public int no_dive_time;
        public int salinity;
    }

    public static class DiveProfileDatum {
        public String mac_address;
        public String watch_serial_number;
        public int dive_log_index;
        public long start_time;
        public int depth;
        public int temperature;
        public float time_elapsed;
    }
}
