/*
 * Declares the Room data access for EqEntity rows. Both inserts replace any row with the same
 * primary key, update matches rows by that key, and queryAll returns every row without a filter.
 */
package com.melvitix.audiocontrol.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public interface EqDao {

    /**
     * 更新
     * @param entity 实体类
     */
    @Update
    void update(EqEntity entity);

    /**
     * 新增
     * @param entity 实体类
     */
    @Insert(onConflict = REPLACE)
    void insert(EqEntity entity);

    /**
     * 新增多条
     * @param entities  实体类集合
     */
    @Insert(onConflict = REPLACE)
    void insert(List<EqEntity> entities);


    /**
     * 查询所有
     */
    @Query("select * from EqEntity")
    List<EqEntity> queryAll();

}
