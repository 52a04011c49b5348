/*
 * Keeps one Room-built EqDatabase behind a lazily created singleton and passes insert, update and
 * query calls on to its EqDao. initDatabase must run first. Until it does, every write is dropped
 * without notice and queryAll returns null.
 */
package com.melvitix.audiocontrol.database;

import android.content.Context;

import androidx.room.Room;

import java.util.List;

public class DbHelper {
    private EqDao mEqDao;

    private DbHelper(){

    }

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class, and class
     * initialization makes that happen exactly once.
     */
    private static class InnerHolder {
        static DbHelper INSTANCE = new DbHelper();
    }

    public static DbHelper getInstance(){
        return InnerHolder.INSTANCE;
    }

    /**
     * 初始化数据库
     * @param context 上下文对象
     */
    public void initDatabase(Context context){
        // Main-thread queries are allowed, so the DAO calls below may run on the UI thread.
        // Calling this again replaces mEqDao with the DAO of a newly built database object.
        EqDatabase db = Room.databaseBuilder(context, EqDatabase.class, "eq.db").allowMainThreadQueries().build();
        mEqDao = db.getEqDao();
    }

    /**
     * 新增
     * @param entity 实体类
     */
    public void insert(EqEntity entity){
        if (mEqDao != null) {
            mEqDao.insert(entity);
        }
    }

    /**
     * 新增多条
     * @param entities  实体类集合
     */
    public void insert(List<EqEntity> entities){
        if (mEqDao != null) {
            mEqDao.insert(entities);
        }
    }

    /**
     * 更新
     * @param entity 实体类
     */
    public void update(EqEntity entity){
        if (mEqDao != null) {
            mEqDao.update(entity);
        }
    }

    /**
     * 查询所有
     */
    public List<EqEntity> queryAll(){
        if (mEqDao != null) {
            return mEqDao.queryAll();
        }
        return null;
    }
}
