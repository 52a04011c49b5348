package com.melvitix.audiocontrol;

import java.util.List;

/**
 * match_seq: 要匹配的字节序号
 * match_data: 要匹配的内容
 * result: 收到的返回值
 */
public class ResReadInfo {
    public long start = System.currentTimeMillis();         //发送时间
    public Boolean RES_OK = false;                          //是否收到回复包
    public Boolean IS_OK = false;                           //收到的回复包是否符合规范
    public int match_seq[] = new int[]{};                   //匹配的字节序号
    public byte match_data[] = new byte[]{};                //要匹配的数据
    public byte result[] = new byte[]{};                    //返回的数据

    /**
     * Blocks up to timeout ms until notify is called on this object, and returns at once if a
     * match is already recorded. A timeout of 0 waits with no limit. The check is made under the
     * lock that the notifier takes, so a match recorded just before the wait is not missed.
     */
    private void wait_ack(int timeout){
        synchronized (this) {
            if (!IS_OK){
                try {
                    //等待获取数据
                    wait(timeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns whether a matching reply has been recorded, after waiting up to timeout ms.
     */
    public boolean isOK(int timeout){
        wait_ack(timeout);
        return IS_OK;
    }

    /**
     * 是否返回了OK值，true=是，false=否
     */
    public boolean isOK(List<byte[]> messages) {
        // A null, empty or length-mismatched match pattern never matches.
        if (match_seq == null) {
            return false;
        }

        if (match_data == null) {
            return false;
        }

        if (match_seq.length == 0) {
            return false;
        }

        if (match_data.length == 0) {
            return false;
        }

        if (match_seq.length != match_data.length) {
            return false;
        }

        //取出指定位置中的最大值
        int max = 0;
        // Messages no longer than the largest position are skipped, so every index below is in
        // range.
        for (int i : match_seq) {
            if (i > max) {
                max = i;
            }
        }

        // The first message that matches at every position becomes result. For example, match_seq
        // {0, 3} with match_data {0x55, 0x01} matches a message of at least 4 bytes where msg[0]
        // == 0x55 and msg[3] == 0x01.
        for (byte[] msg : messages) {
            if (msg == null) {
                continue;
            }

            if (msg.length <= max) {
                //不够长
                continue;
            }

            //根据指定的位置和内容进行匹配
            boolean isMatch = true;
            for (int i = 0; i < match_seq.length; ++i) {
                int pos = match_seq[i];
                if (msg[pos] != match_data[i]) {
                    //匹配不上
                    isMatch = false;
                }
            }

            if (isMatch) {
                //匹配上了，通过这个返回数据
                this.result = msg;
                IS_OK = true;
                break;
            }
        }

        // IS_OK is never reset here, so once set it stays true on later calls.
        return IS_OK;
    }
}
