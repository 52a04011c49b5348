/*
 * Implements EqDao over a RoomDatabase by binding each EqEntity's 22 fields to positional SQL
 * parameters and reading rows back column by column. The two adapters built in the constructor
 * hold the INSERT OR REPLACE and UPDATE statements. Each write method wraps its adapter call in a
 * transaction that commits only if setTransactionSuccessful is reached. queryAll maps a cursor
 * over the whole table into new EqEntity objects. Binding is by index, so the parameter order in
 * each bind must match the column list in its SQL string.
 */
package com.melvitix.audiocontrol.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EqDao_Impl implements EqDao {
  // Shared with both adapters, and the source of the transactions and cursors used by every
  // method.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and is used by both insert overloads.
  private final EntityInsertionAdapter<EqEntity> __insertionAdapterOfEqEntity;

  // Holds the UPDATE statement keyed on mId and is used only by update.
  private final EntityDeletionOrUpdateAdapter<EqEntity> __updateAdapterOfEqEntity;

  public EqDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEqEntity = new EntityInsertionAdapter<EqEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an insert whose mId already exists removes the old row and writes the
        // new one, instead of failing on the primary key.
        return "INSERT OR REPLACE INTO `EqEntity` (`mId`,`mChoosing`,`mModelNum`,`overall`,`mKhz0`,`mKhz500`,`mKhz1000`,`mKhz1500`,`mKhz2000`,`mKhz2500`,`mKhz3000`,`mKhz3500`,`mKhz4000`,`mKhz4500`,`mKhz5000`,`mKhz5500`,`mKhz6000`,`mKhz6500`,`mKhz7000`,`mKhz7500`,`mKhz8000`,`mVolume`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqEntity value) {
        // Indexes 1 to 22 follow the column order in createQuery. Adding a field therefore needs a
        // new column name, a new ? and a new bind at the matching index.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // The boolean is stored as an integer: true binds 1 and false binds 0. queryAll reverses
        // this with != 0.
        _tmp = value.isChoosing() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getModelNum());
        stmt.bindLong(4, value.getOverall());
        stmt.bindLong(5, value.getKhz0());
        stmt.bindLong(6, value.getKhz500());
        stmt.bindLong(7, value.getKhz1000());
        stmt.bindLong(8, value.getKhz1500());
        stmt.bindLong(9, value.getKhz2000());
        stmt.bindLong(10, value.getKhz2500());
        stmt.bindLong(11, value.getKhz3000());
        stmt.bindLong(12, value.getKhz3500());
        stmt.bindLong(13, value.getKhz4000());
        stmt.bindLong(14, value.getKhz4500());
        stmt.bindLong(15, value.getKhz5000());
        stmt.bindLong(16, value.getKhz5500());
        stmt.bindLong(17, value.getKhz6000());
        stmt.bindLong(18, value.getKhz6500());
        stmt.bindLong(19, value.getKhz7000());
        stmt.bindLong(20, value.getKhz7500());
        stmt.bindLong(21, value.getKhz8000());
        stmt.bindLong(22, value.getVolume());
      }
    };
    this.__updateAdapterOfEqEntity = new EntityDeletionOrUpdateAdapter<EqEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint failure. WHERE mId = ? limits the write to
        // the row whose key equals the entity's id, and an id with no row updates nothing.
        return "UPDATE OR ABORT `EqEntity` SET `mId` = ?,`mChoosing` = ?,`mModelNum` = ?,`overall` = ?,`mKhz0` = ?,`mKhz500` = ?,`mKhz1000` = ?,`mKhz1500` = ?,`mKhz2000` = ?,`mKhz2500` = ?,`mKhz3000` = ?,`mKhz3500` = ?,`mKhz4000` = ?,`mKhz4500` = ?,`mKhz5000` = ?,`mKhz5500` = ?,`mKhz6000` = ?,`mKhz6500` = ?,`mKhz7000` = ?,`mKhz7500` = ?,`mKhz8000` = ?,`mVolume` = ? WHERE `mId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqEntity value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.isChoosing() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getModelNum());
        stmt.bindLong(4, value.getOverall());
        stmt.bindLong(5, value.getKhz0());
        stmt.bindLong(6, value.getKhz500());
        stmt.bindLong(7, value.getKhz1000());
        stmt.bindLong(8, value.getKhz1500());
        stmt.bindLong(9, value.getKhz2000());
        stmt.bindLong(10, value.getKhz2500());
        stmt.bindLong(11, value.getKhz3000());
        stmt.bindLong(12, value.getKhz3500());
        stmt.bindLong(13, value.getKhz4000());
        stmt.bindLong(14, value.getKhz4500());
        stmt.bindLong(15, value.getKhz5000());
        stmt.bindLong(16, value.getKhz5500());
        stmt.bindLong(17, value.getKhz6000());
        stmt.bindLong(18, value.getKhz6500());
        stmt.bindLong(19, value.getKhz7000());
        stmt.bindLong(20, value.getKhz7500());
        stmt.bindLong(21, value.getKhz8000());
        stmt.bindLong(22, value.getVolume());
        // Index 23 fills the WHERE clause, so the id serves both as the new mId value and as the
        // match key. For example, id 3 sets mId to 3 on the row whose mId is 3.
        stmt.bindLong(23, value.getId());
      }
    };
  }

  @Override
  public void insert(final EqEntity entity) {
    // Room's check that this blocking call is not being made from inside a suspending transaction,
    // done before the write starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEqEntity.insert(entity);
      // Reaching this line is what makes endTransaction commit. If the adapter throws, the line is
      // skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<EqEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element also rolls back
      // the elements already written. An empty list writes no rows.
      __insertionAdapterOfEqEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final EqEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the bound UPDATE once for this entity.
      __updateAdapterOfEqEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EqEntity> queryAll() {
    final String _sql = "select * from EqEntity";
    // The query has no ? placeholders, so it takes 0 bind arguments. acquire may return a pooled
    // object, which the finally block hands back with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments ask for the cursor as returned, without copying it and without
    // a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws
      // instead of reading the wrong data.
      final int _cursorIndexOfmId = CursorUtil.getColumnIndexOrThrow(_cursor, "mId");
      final int _cursorIndexOfmChoosing = CursorUtil.getColumnIndexOrThrow(_cursor, "mChoosing");
      final int _cursorIndexOfmModelNum = CursorUtil.getColumnIndexOrThrow(_cursor, "mModelNum");
      final int _cursorIndexOfoverall = CursorUtil.getColumnIndexOrThrow(_cursor, "overall");
      final int _cursorIndexOfmKhz0 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz0");
      final int _cursorIndexOfmKhz500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz500");
      final int _cursorIndexOfmKhz1000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz1000");
      final int _cursorIndexOfmKhz1500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz1500");
      final int _cursorIndexOfmKhz2000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz2000");
      final int _cursorIndexOfmKhz2500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz2500");
      final int _cursorIndexOfmKhz3000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz3000");
      final int _cursorIndexOfmKhz3500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz3500");
      final int _cursorIndexOfmKhz4000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz4000");
      final int _cursorIndexOfmKhz4500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz4500");
      final int _cursorIndexOfmKhz5000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz5000");
      final int _cursorIndexOfmKhz5500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz5500");
      final int _cursorIndexOfmKhz6000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz6000");
      final int _cursorIndexOfmKhz6500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz6500");
      final int _cursorIndexOfmKhz7000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz7000");
      final int _cursorIndexOfmKhz7500 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz7500");
      final int _cursorIndexOfmKhz8000 = CursorUtil.getColumnIndexOrThrow(_cursor, "mKhz8000");
      final int _cursorIndexOfmVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "mVolume");
      // Sized to the row count. An empty table gives an empty list, not null.
      final List<EqEntity> _result = new ArrayList<EqEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EqEntity _item;
        // Each row builds a fresh entity through setters, so EqEntity needs a no-argument
        // constructor and a setter for every column.
        _item = new EqEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfmId);
        _item.setId(_tmpId);
        final boolean _tmpChoosing;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfmChoosing);
        // Any nonzero stored value reads back as true, for example 1 gives true and 0 gives false.
        _tmpChoosing = _tmp != 0;
        _item.setChoosing(_tmpChoosing);
        final int _tmpModelNum;
        _tmpModelNum = _cursor.getInt(_cursorIndexOfmModelNum);
        _item.setModelNum(_tmpModelNum);
        final int _tmpOverall;
        _tmpOverall = _cursor.getInt(_cursorIndexOfoverall);
        _item.setOverall(_tmpOverall);
        final int _tmpKhz0;
        _tmpKhz0 = _cursor.getInt(_cursorIndexOfmKhz0);
        _item.setKhz0(_tmpKhz0);
        final int _tmpKhz500;
        _tmpKhz500 = _cursor.getInt(_cursorIndexOfmKhz500);
        _item.setKhz500(_tmpKhz500);
        final int _tmpKhz1000;
        _tmpKhz1000 = _cursor.getInt(_cursorIndexOfmKhz1000);
        _item.setKhz1000(_tmpKhz1000);
        final int _tmpKhz1500;
        _tmpKhz1500 = _cursor.getInt(_cursorIndexOfmKhz1500);
        _item.setKhz1500(_tmpKhz1500);
        final int _tmpKhz2000;
        _tmpKhz2000 = _cursor.getInt(_cursorIndexOfmKhz2000);
        _item.setKhz2000(_tmpKhz2000);
        final int _tmpKhz2500;
        _tmpKhz2500 = _cursor.getInt(_cursorIndexOfmKhz2500);
        _item.setKhz2500(_tmpKhz2500);
        final int _tmpKhz3000;
        _tmpKhz3000 = _cursor.getInt(_cursorIndexOfmKhz3000);
        _item.setKhz3000(_tmpKhz3000);
        final int _tmpKhz3500;
        _tmpKhz3500 = _cursor.getInt(_cursorIndexOfmKhz3500);
        _item.setKhz3500(_tmpKhz3500);
        final int _tmpKhz4000;
        _tmpKhz4000 = _cursor.getInt(_cursorIndexOfmKhz4000);
        _item.setKhz4000(_tmpKhz4000);
        final int _tmpKhz4500;
        _tmpKhz4500 = _cursor.getInt(_cursorIndexOfmKhz4500);
        _item.setKhz4500(_tmpKhz4500);
        final int _tmpKhz5000;
        _tmpKhz5000 = _cursor.getInt(_cursorIndexOfmKhz5000);
        _item.setKhz5000(_tmpKhz5000);
        final int _tmpKhz5500;
        _tmpKhz5500 = _cursor.getInt(_cursorIndexOfmKhz5500);
        _item.setKhz5500(_tmpKhz5500);
        final int _tmpKhz6000;
        _tmpKhz6000 = _cursor.getInt(_cursorIndexOfmKhz6000);
        _item.setKhz6000(_tmpKhz6000);
        final int _tmpKhz6500;
        _tmpKhz6500 = _cursor.getInt(_cursorIndexOfmKhz6500);
        _item.setKhz6500(_tmpKhz6500);
        final int _tmpKhz7000;
        _tmpKhz7000 = _cursor.getInt(_cursorIndexOfmKhz7000);
        _item.setKhz7000(_tmpKhz7000);
        final int _tmpKhz7500;
        _tmpKhz7500 = _cursor.getInt(_cursorIndexOfmKhz7500);
        _item.setKhz7500(_tmpKhz7500);
        final int _tmpKhz8000;
        _tmpKhz8000 = _cursor.getInt(_cursorIndexOfmKhz8000);
        _item.setKhz8000(_tmpKhz8000);
        final int _tmpVolume;
        _tmpVolume = _cursor.getInt(_cursorIndexOfmVolume);
        _item.setVolume(_tmpVolume);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when a column read throws partway through
      // a row.
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because no column of EqEntity needs a type converter. EqDatabase_Impl reads
  // it in getRequiredTypeConverters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
