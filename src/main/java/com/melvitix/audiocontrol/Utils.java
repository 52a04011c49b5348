/*
 * Converts byte lists to arrays and formats bytes as hyphen-separated hex or dotted decimal text.
 */
package com.melvitix.audiocontrol;

import java.util.List;

public class Utils {
    /**
     * A null element in the list fails on unboxing.
     */
    public static byte[] toArray(List<Byte> list){
        byte[] array=new byte[list.size()];
        for (int i=0;i<list.size();i++){
            array[i]=list.get(i);
        }
        return array;
    }

    /**
     * Does nothing when either argument is null.
     */
    public static void append(List<Byte> list, byte[] data){
        if(list == null)
            return;

        if(data == null)
            return;

        for(byte dat : data){
            list.add(dat);
        }
    }

    public static String toHexString(List<Byte> data){
        StringBuilder builder=new StringBuilder();
        for(int i = 0; i < data.size(); ++i){
            if(builder.length() > 0)
                builder.append("-");
            // Each byte prints as two uppercase hex digits taken as unsigned, so 0x01 and -1 give
            // "01-FF".
            builder.append(String.format("%02x", data.get(i)).toUpperCase());
        }

        return builder.toString();
    }

    public static String toHexString(byte[] data, int num){
        if(data == null || data.length == 0)
            return "";

        StringBuilder builder=new StringBuilder();
        // num at or below 0 means the whole array, and a larger num is clipped; num 10 on four
        // bytes prints four.
        if(num <= 0)
            num = data.length;
        //从传入的个数和数组的长度中取最小值
        num = Math.min(num, data.length);
        for(int i = 0; i < num; ++i){
            if(builder.length() > 0)
                builder.append("-");
            builder.append(String.format("%02x", data[i]).toUpperCase());
        }

        return builder.toString();
    }

    public static String toVersionText(byte[] data){
        if (data == null || data.length == 0)
            return "";

        StringBuilder builder=new StringBuilder();
        for(byte a : data){
            if(builder.length() > 0)
                builder.append(".");
            // Bytes print as signed decimals; for example, {1, 2, 3} becomes "1.2.3".
            builder.append(a);
        }

        return builder.toString();
    }
}
