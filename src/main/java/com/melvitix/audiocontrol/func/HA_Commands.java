/*
 * Holds the device command codes as byte constants. FirstFragment sends
 * SetGet_HA_HEARINGTUNINGMODE_SWITCH (17) and SetGet_HA_MPTESTMODE_SWITCH (18) through
 * send_HA_HA_command and matches byte 1 of notifications against the same two.
 */
package com.melvitix.audiocontrol.func;

/**
 * The fields are static final primitives, so the compiler copies their values into each using
 * class; after changing a value, recompile those classes too.
 */
public class HA_Commands {
        public static final byte GET_HA_CUSTOMER_INFO = 22;
        public static final byte Get_Level_Mode_Count = 8;
        public static final byte SetGet_Level_Index = 1;
        public static final byte Level_Up = 2;
        public static final byte Level_Down = 3;
        public static final byte SetGet_Level_Sync_Switch = 4;
        public static final byte SetGet_Mode_Index = 5;
        public static final byte Mode_Up = 6;
        public static final byte Mode_Down = 7;
        /**
         * Values repeat within this class: 7 is also Mode_Down and DSP_EQ_STANDALONE_GAIN, and 6
         * and 8 each appear twice, so a received byte alone does not tell which constant was
         * meant.
         */
        public static final byte GET_DEVICE_CHANNEL_SETTINGS = 7;
//EQ模块中独立出来的自定义调设DSP实时参数接口
        public static final byte DSP_EQ_STANDALONE_ONOFF = 6;
        public static final byte DSP_EQ_STANDALONE_GAIN = 7;
        public static final byte DSP_EQ_SA_GLOBAL_GAIN = 8;


        public static final byte Get_Hearing_Test_Speaker_Reference = 14;
        public static final byte SetGet_Specific_Mode_Table = 9;
        public static final byte SetGet_AFC_Config = 10;
        public static final byte SetGet_INR_Config = 11;
        public static final byte SetGet_User_EQ_Switch = 12;
        public static final byte SetGet_User_EQ_Table = 13;
        public static final byte SetGet_HA_PURETONE_GENERATOR = 15;
        public static final byte SetGet_HA_MIXMODE_TOTALSETTING = 16;
        public static final byte SetGet_HA_HEARINGTUNINGMODE_SWITCH = 17;
        public static final byte SetGet_HA_MPTESTMODE_SWITCH = 18;
        public static final byte Set_HA_RESTORE_SETTING = 19;
        public static final byte SetGet_HA_SWITCH = 21;


        /**
         * These three, written in hex, equal 1, 4 and 5, which SetGet_Level_Index,
         * SetGet_Level_Sync_Switch and SetGet_Mode_Index already use.
         */
        public static final byte GET_DEVICE_FW_VERSION = 0x01;
        public static final byte GET_DEVICE_CONN_STATUS = 0x04;
        public static final byte GET_DEVICE_BATTERY_LEVEL = 0x05;

}
