/*
 * Declares the version 1 Room database holding the EqEntity table and exposing its DAO.
 */
package com.melvitix.audiocontrol.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {EqEntity.class}, version = 1)
public abstract class EqDatabase extends RoomDatabase {
    public abstract EqDao getEqDao();
}
