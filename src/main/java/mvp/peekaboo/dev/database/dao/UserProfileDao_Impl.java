/*
 * Stores UserProfile objects in the UserProfile table through a RoomDatabase. Four prebuilt
 * statement objects, made once in the constructor, do the writes: insert, delete by entity,
 * update, and delete by id. Reads build a query each call and turn cursor rows into profiles with
 * __entityCursorConverter. Each write begins a transaction on __db and marks it successful only
 * after the statement returns. If the statement throws, endTransaction rolls the change back.
 * __bind fills the same seventeen columns, in the same order, for both insert and update, so a
 * column change must be made in the SQL strings, __bind and the converter together.
 */
package mvp.peekaboo.dev.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import mvp.peekaboo.dev.model.UserProfile;

/**
 * Backs UserProfileDao. Every write runs in its own transaction on __db; values are bound as
 * parameters.
 */
@SuppressWarnings("unchecked")
public class UserProfileDao_Impl implements UserProfileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUserProfile;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserProfile;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserProfile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public UserProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserProfile = new EntityInsertionAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means an insert that clashes with an existing key deletes the old row
        // and writes the new one instead of failing.
        return "INSERT OR REPLACE INTO `UserProfile`(`id`,`phoneNumber`,`firstname`,`lastName`,`username`,`age`,`tagline`,`gender`,`country`,`location`,`avatarFd`,`avatar`,`avatarUrl`,`lookingForWomen`,`lookingForMen`,`bio`,`facebookId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        __bind(stmt, value);
      }
    };
    this.__deletionAdapterOfUserProfile = new EntityDeletionOrUpdateAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserProfile` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        stmt.bindString(1, value.getId());
      }
    };
    this.__updateAdapterOfUserProfile = new EntityDeletionOrUpdateAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 17 set every column, including id, to the profile's values. Position 18,
        // bound after __bind, picks the row by the same id, so the id does not change.
        return "UPDATE OR ABORT `UserProfile` SET `id` = ?,`phoneNumber` = ?,`firstname` = ?,`lastName` = ?,`username` = ?,`age` = ?,`tagline` = ?,`gender` = ?,`country` = ?,`location` = ?,`avatarFd` = ?,`avatar` = ?,`avatarUrl` = ?,`lookingForWomen` = ?,`lookingForMen` = ?,`bio` = ?,`facebookId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        __bind(stmt, value);
        // This is bound after __bind because __bind fills only positions 1 to 17.
        stmt.bindString(18, value.getId());
      }
    };
    // The statement is compiled once and reused by deleteById. Each user must take it with acquire
    // and give it back with release.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM UserProfile WHERE id = ?";
        return _query;
      }
    };
  }

  // The profile's fields are never null, so each is bound as given, in column order.
  private static void __bind(SupportSQLiteStatement stmt, UserProfile value) {
    stmt.bindString(1, value.getId());
    stmt.bindString(2, value.getPhoneNumber());
    stmt.bindString(3, value.getFirstname());
    stmt.bindString(4, value.getLastName());
    stmt.bindString(5, value.getUsername());
    stmt.bindString(6, value.getAge());
    stmt.bindString(7, value.getTagline());
    stmt.bindString(8, value.getGender());
    stmt.bindString(9, value.getCountry());
    stmt.bindString(10, value.getLocation());
    stmt.bindString(11, value.getAvatarFd());
    stmt.bindString(12, value.getAvatar());
    stmt.bindString(13, value.getAvatarUrl());
    // SQLite has no boolean type, so true is stored as 1 and false as 0. The converter reads any
    // non-zero value back as true.
    stmt.bindLong(14, value.getLookingForWomen() ? 1 : 0);
    stmt.bindLong(15, value.getLookingForMen() ? 1 : 0);
    stmt.bindString(16, value.getBio());
    stmt.bindString(17, value.getFacebookId());
  }

  private static UserProfile __entityCursorConverter(Cursor _cursor) {
    final UserProfile _item = new UserProfile();
    // SELECT * returns every column, so each lookup succeeds. getColumnIndexOrThrow would throw
    // IllegalArgumentException if a column were renamed in the table but not here.
    _item.setId(_cursor.getString(_cursor.getColumnIndexOrThrow("id")));
    _item.setPhoneNumber(_cursor.getString(_cursor.getColumnIndexOrThrow("phoneNumber")));
    _item.setFirstname(_cursor.getString(_cursor.getColumnIndexOrThrow("firstname")));
    _item.setLastName(_cursor.getString(_cursor.getColumnIndexOrThrow("lastName")));
    _item.setUsername(_cursor.getString(_cursor.getColumnIndexOrThrow("username")));
    _item.setAge(_cursor.getString(_cursor.getColumnIndexOrThrow("age")));
    _item.setTagline(_cursor.getString(_cursor.getColumnIndexOrThrow("tagline")));
    _item.setGender(_cursor.getString(_cursor.getColumnIndexOrThrow("gender")));
    _item.setCountry(_cursor.getString(_cursor.getColumnIndexOrThrow("country")));
    _item.setLocation(_cursor.getString(_cursor.getColumnIndexOrThrow("location")));
    _item.setAvatarFd(_cursor.getString(_cursor.getColumnIndexOrThrow("avatarFd")));
    _item.setAvatar(_cursor.getString(_cursor.getColumnIndexOrThrow("avatar")));
    _item.setAvatarUrl(_cursor.getString(_cursor.getColumnIndexOrThrow("avatarUrl")));
    _item.setLookingForWomen(_cursor.getInt(_cursor.getColumnIndexOrThrow("lookingForWomen")) != 0);
    _item.setLookingForMen(_cursor.getInt(_cursor.getColumnIndexOrThrow("lookingForMen")) != 0);
    _item.setBio(_cursor.getString(_cursor.getColumnIndexOrThrow("bio")));
    _item.setFacebookId(_cursor.getString(_cursor.getColumnIndexOrThrow("facebookId")));
    return _item;
  }

  @Override
  public void insertUser(UserProfile user) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserProfile.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UserProfile getUser(String userId) {
    final String _sql = "SELECT * FROM UserProfile WHERE id = ?";
    // The acquired query has one argument slot and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (userId == null) {
      // In SQL, id = NULL matches no row, so a null id makes this method return null.
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // This reads only the first row. Returning null when there is no row lets callers tell
      // whether the profile is stored.
      return _cursor.moveToFirst() ? __entityCursorConverter(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserProfile> getAll() {
    // SQLite table names ignore case, so userprofile names the same table as UserProfile.
    final String _sql = "SELECT * FROM userprofile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list is sized from the row count, and an empty table gives an empty list rather than
      // null.
      final List<UserProfile> _result = new ArrayList<UserProfile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteById(String id) {
    // The statement is acquired before the transaction and released in finally, after
    // endTransaction, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      // This returns the number of rows deleted: 1 when the id was stored and 0 when it was not.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int delete(UserProfile model) {
    __db.beginTransaction();
    try {
      // handle binds the model's id into the DELETE and returns the rows removed. The model's
      // other fields are not used.
      final int _total = __deletionAdapterOfUserProfile.handle(model);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(UserProfile profile) {
    __db.beginTransaction();
    try {
      // This returns the number of rows changed, so 0 means no row had this profile's id. With OR
      // ABORT, a constraint clash makes the statement throw instead of writing.
      final int _total = __updateAdapterOfUserProfile.handle(profile);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}
