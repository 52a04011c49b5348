/*
 * Room entity holding one saved equalizer setting per row: an id, a selection flag, a model
 * number, an overall value, a volume and seventeen band values. Each private field is reached only
 * through its getter and setter pair, which Room also uses to read and write the columns. No
 * setter checks or clamps its input, so any int the caller supplies is stored.
 */
package com.melvitix.audiocontrol.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * With no tableName or column names given, Room names the table after this class and each column
 * after its field, so renaming the class or a field changes the schema and needs a database
 * migration.
 */
@Entity
public class EqEntity {

    @PrimaryKey
    private int mId;

    private boolean mChoosing;
    private int mModelNum;
    /**
     * The band fields come in two series: 500 to 7500 in steps of 1000 here, and 0 to 8000 in
     * steps of 1000 below. Together they cover 0 to 8000 at every 500, which is 8 plus 9, or 17
     * fields.
     */
    private int mKhz500;
    private int mKhz1500;
    private int mKhz2500;
    private int mKhz3500;
    private int mKhz4500;
    private int mKhz5500;
    private int mKhz6500;
    private int mKhz7500;
    /**
     * Two fields share one declaration; overall has no m prefix, so its column is named overall
     * while the others keep their m-prefixed names.
     */
    private int mVolume, overall;

    private int mKhz8000;
    private int mKhz7000;
    private int mKhz6000;
    private int mKhz5000;
    private int mKhz4000;
    private int mKhz3000;
    private int mKhz2000;
    private int mKhz1000;
    private int mKhz0;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean isChoosing() {
        return mChoosing;
    }

    public void setChoosing(boolean choosing) {
        mChoosing = choosing;
    }

    public int getModelNum() {
        return mModelNum;
    }

    public void setModelNum(int modelNum) {
        mModelNum = modelNum;
    }

    public int getKhz500() {
        return mKhz500;
    }

    public void setKhz500(int khz500) {
        mKhz500 = khz500;
    }

    public int getKhz1500() {
        return mKhz1500;
    }

    public void setKhz1500(int khz1500) {
        mKhz1500 = khz1500;
    }

    public int getKhz2500() {
        return mKhz2500;
    }

    public void setKhz2500(int khz2500) {
        mKhz2500 = khz2500;
    }

    public int getKhz3500() {
        return mKhz3500;
    }

    public void setKhz3500(int khz3500) {
        mKhz3500 = khz3500;
    }

    public int getKhz4500() {
        return mKhz4500;
    }

    public void setKhz4500(int khz4500) {
        mKhz4500 = khz4500;
    }

    public int getKhz5500() {
        return mKhz5500;
    }

    public void setKhz5500(int khz5500) {
        mKhz5500 = khz5500;
    }

    public int getKhz6500() {
        return mKhz6500;
    }

    public void setKhz6500(int khz6500) {
        mKhz6500 = khz6500;
    }

    public int getKhz7500() {
        return mKhz7500;
    }

    public void setKhz7500(int khz7500) {
        mKhz7500 = khz7500;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public int getOverall() {
        return overall;
    }

    public void setOverall(int overall) {
        this.overall = overall;
    }

    public int getKhz0() {
        return mKhz0;
    }

    public void setKhz0(int khz0) {
        mKhz0 = khz0;
    }

    public int getKhz1000() {
        return mKhz1000;
    }

    public void setKhz1000(int khz1000) {
        mKhz1000 = khz1000;
    }

    public int getKhz2000() {
        return mKhz2000;
    }

    public void setKhz2000(int khz2000) {
        mKhz2000 = khz2000;
    }

    public int getKhz3000() {
        return mKhz3000;
    }

    public void setKhz3000(int khz3000) {
        mKhz3000 = khz3000;
    }

    public int getKhz4000() {
        return mKhz4000;
    }

    public void setKhz4000(int khz4000) {
        mKhz4000 = khz4000;
    }

    public int getKhz5000() {
        return mKhz5000;
    }

    public void setKhz5000(int khz5000) {
        mKhz5000 = khz5000;
    }

    public int getKhz6000() {
        return mKhz6000;
    }

    public void setKhz6000(int khz6000) {
        mKhz6000 = khz6000;
    }

    public int getKhz7000() {
        return mKhz7000;
    }

    public void setKhz7000(int khz7000) {
        mKhz7000 = khz7000;
    }

    public int getKhz8000() {
        return mKhz8000;
    }

    public void setKhz8000(int khz8000) {
        mKhz8000 = khz8000;
    }

    @Override
    public String toString() {
        // Lists the bands in ascending order, 0, 500, 1000 up to 8000, rather than in declaration
        // order, so the two series appear as one run; mVolume comes last.
        return "EqEntity{" +
                "mId=" + mId +
                ", mChoosing=" + mChoosing +
                ", mModelNum=" + mModelNum +
                ", overall=" + overall +
                ", mKhz0=" + mKhz0 +
                ", mKhz500=" + mKhz500 +
                ", mKhz1000=" + mKhz1000 +
                ", mKhz1500=" + mKhz1500 +
                ", mKhz2000=" + mKhz2000 +
                ", mKhz2500=" + mKhz2500 +
                ", mKhz3000=" + mKhz3000 +
                ", mKhz3500=" + mKhz3500 +
                ", mKhz4000=" + mKhz4000 +
                ", mKhz4500=" + mKhz4500 +
                ", mKhz5000=" + mKhz5000 +
                ", mKhz5500=" + mKhz5500 +
                ", mKhz6000=" + mKhz6000 +
                ", mKhz6500=" + mKhz6500 +
                ", mKhz7000=" + mKhz7000 +
                ", mKhz7500=" + mKhz7500 +
                ", mKhz8000=" + mKhz8000 +
                ", mVolume=" + mVolume +
                '}';
    }
}
