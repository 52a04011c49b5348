/*
 * Opens the database when the process starts. On the first launch only, it stores five default
 * equalizer presets and records in the "eq.xml" preferences that seeding is done.
 */
package com.melvitix.audiocontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvitix.audiocontrol.database.DbHelper;
import com.melvitix.audiocontrol.database.EqEntity;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DbHelper.getInstance().initDatabase(this);
        // The flag is absent on a fresh install, so the default true marks the first start.
        if(isFirstStart()){
            DbHelper.getInstance().insert(createDefaultList());
            setNotFirst();
        }
    }

    /**
     * Builds five presets with ids 0 to 4 and modelNum equal to the id. Only id 0 is marked as
     * chosen, volume is 0, and overall plus all seventeen bands from 0 to 8000 in steps of 500 are
     * set to 5.
     */
    public static List<EqEntity> createDefaultList(){
        List<EqEntity> list=new ArrayList<>(10);
        for (int i=0;i<5;i++){
            EqEntity entity=new EqEntity();
            entity.setId(i);
            //默认第一个为选中
            entity.setChoosing(i==0);

            //默认音量
            entity.setVolume(0);
            //模式
            entity.setModelNum(i);
            //总体
            entity.setOverall(5);
            //各频段
            entity.setKhz0(5);
            entity.setKhz500(5);
            entity.setKhz1000(5);
            entity.setKhz1500(5);
            entity.setKhz2000(5);
            entity.setKhz2500(5);
            entity.setKhz3000(5);
            entity.setKhz3500(5);

            entity.setKhz4000(5);
            entity.setKhz4500(5);
            entity.setKhz5000(5);
            entity.setKhz5500(5);
            entity.setKhz6000(5);
            entity.setKhz6500(5);
            entity.setKhz7000(5);
            entity.setKhz7500(5);

            entity.setKhz8000(5);
            list.add(entity);
        }

        return list;
    }

    private boolean isFirstStart(){
        SharedPreferences preferences= getSharedPreferences("eq.xml", Context.MODE_PRIVATE);
        return preferences.getBoolean("isFirst", true);
    }

    private void setNotFirst(){
        SharedPreferences preferences= getSharedPreferences("eq.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirst", false);
        // apply updates the stored value in memory at once and writes it to disk in the
        // background.
        editor.apply();
    }
}
