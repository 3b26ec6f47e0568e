/*
 * Implements MatchedUserDao on a RoomDatabase by pairing each operation with SQL and mapping
 * cursor rows onto MatchedUser or UserProfile objects through their setters. The constructor
 * builds three entity adapters and two shared statements once, and the write methods later borrow
 * them inside their own transaction. Reads acquire a pooled RoomSQLiteQuery, bind arguments, walk
 * the cursor and release both cursor and query in a finally block. Writes follow begin, execute,
 * mark successful, end, so an exception thrown mid-write ends the transaction unmarked and the
 * change is rolled back.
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

import mvp.peekaboo.dev.model.MatchedUser;
import mvp.peekaboo.dev.model.UserProfile;

@SuppressWarnings("unchecked")
public class MatchedUserDao_Impl implements MatchedUserDao {
  /**
   * Database that every statement, query and transaction below runs against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMatchedUser;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMatchedUser;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMatchedUser;

  /**
   * Shared statements are compiled once and handed out by acquire; each acquire must be matched by
   * a release or the statement is not returned for reuse.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveMatchedUserByUserId;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public MatchedUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert wraps the id in nullif(?, 0), so an object whose id is 0 is stored with NULL and
    // SQLite assigns a fresh rowid, while an id of 7 is stored as 7 and, under OR ABORT, fails if
    // that row already exists.
    this.__insertionAdapterOfMatchedUser = new EntityInsertionAdapter<MatchedUser>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `MatchedUser`(`id`,`userId`,`createdAt`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MatchedUser value) {
        stmt.bindLong(1, value.getId());
        // Null userId or createdAt values are bound as SQL NULL instead of being passed to
        // bindString.
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedAt());
        }
      }
    };
    // Deletion matches on id alone; userId and createdAt on the passed object are ignored.
    this.__deletionAdapterOfMatchedUser = new EntityDeletionOrUpdateAdapter<MatchedUser>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MatchedUser` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MatchedUser value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The id is bound twice, at position 1 for SET and position 4 for WHERE, so the row is located
    // by its current id and keeps it; an object whose id matches no row updates nothing.
    this.__updateAdapterOfMatchedUser = new EntityDeletionOrUpdateAdapter<MatchedUser>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `MatchedUser` SET `id` = ?,`userId` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MatchedUser value) {
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedAt());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfRemoveMatchedUserByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Matcheduser WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Matcheduser";
        return _query;
      }
    };
  }

  @Override
  public int clearAll() {
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 on an already empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<MatchedUser> getAll() {
    final String _sql = "SELECT * FROM Matcheduser";
    // Acquires a pooled query with zero arguments, since this SELECT has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved once before the loop; getColumnIndexOrThrow throws if the
      // result lacks a column, so a schema mismatch fails here before any row is mapped.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      // Sized to the row count so the list does not grow while rows are added.
      final List<MatchedUser> _result = new ArrayList<MatchedUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MatchedUser _item;
        _item = new MatchedUser();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MatchedUser getByID(Long matchedUserID) {
    final String _sql = "SELECT * FROM MatchedUser WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL, and in SQL id = NULL is never true, so a null argument yields no
    // row and the method returns null.
    if (matchedUserID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, matchedUserID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final MatchedUser _result;
      // Only the first row is mapped; an empty result makes moveToFirst false and the method
      // returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new MatchedUser();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _result.setCreatedAt(_tmpCreatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MatchedUser getByUserProfileID(String userProfileId) {
    final String _sql = "SELECT * FROM MatchedUser WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Same null handling as getByID: a null userId matches nothing. With several matching rows,
    // the query has no ORDER BY, so which one is first is not fixed.
    if (userProfileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userProfileId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final MatchedUser _result;
      if(_cursor.moveToFirst()) {
        _result = new MatchedUser();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _result.setCreatedAt(_tmpCreatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserProfile> getUsers() {
    // The subquery compares UserProfile.id with MatchedUser.userId, both handled as strings here,
    // so a profile is returned only when some match holds its exact id text.
    final String _sql = "SELECT * FROM UserProfile WHERE UserProfile.id IN (SELECT userId FROM MatchedUser)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Resolves all seventeen UserProfile columns up front; a column dropped from or renamed in
      // UserProfile makes this throw.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfFirstname = _cursor.getColumnIndexOrThrow("firstname");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfAge = _cursor.getColumnIndexOrThrow("age");
      final int _cursorIndexOfTagline = _cursor.getColumnIndexOrThrow("tagline");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfAvatarFd = _cursor.getColumnIndexOrThrow("avatarFd");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfAvatarUrl = _cursor.getColumnIndexOrThrow("avatarUrl");
      final int _cursorIndexOfLookingForWomen = _cursor.getColumnIndexOrThrow("lookingForWomen");
      final int _cursorIndexOfLookingForMen = _cursor.getColumnIndexOrThrow("lookingForMen");
      final int _cursorIndexOfBio = _cursor.getColumnIndexOrThrow("bio");
      final int _cursorIndexOfFacebookId = _cursor.getColumnIndexOrThrow("facebookId");
      final List<UserProfile> _result = new ArrayList<UserProfile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserProfile _item;
        _item = new UserProfile();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        _item.setPhoneNumber(_tmpPhoneNumber);
        final String _tmpFirstname;
        _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
        _item.setFirstname(_tmpFirstname);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _item.setLastName(_tmpLastName);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        _item.setUsername(_tmpUsername);
        final String _tmpAge;
        _tmpAge = _cursor.getString(_cursorIndexOfAge);
        _item.setAge(_tmpAge);
        final String _tmpTagline;
        _tmpTagline = _cursor.getString(_cursorIndexOfTagline);
        _item.setTagline(_tmpTagline);
        final String _tmpGender;
        _tmpGender = _cursor.getString(_cursorIndexOfGender);
        _item.setGender(_tmpGender);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        _item.setCountry(_tmpCountry);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.setLocation(_tmpLocation);
        final String _tmpAvatarFd;
        _tmpAvatarFd = _cursor.getString(_cursorIndexOfAvatarFd);
        _item.setAvatarFd(_tmpAvatarFd);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item.setAvatar(_tmpAvatar);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        _item.setAvatarUrl(_tmpAvatarUrl);
        final boolean _tmpLookingForWomen;
        final int _tmp;
        // Booleans are stored as integers and any nonzero value maps to true, so 1 gives true and
        // 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfLookingForWomen);
        _tmpLookingForWomen = _tmp != 0;
        _item.setLookingForWomen(_tmpLookingForWomen);
        final boolean _tmpLookingForMen;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfLookingForMen);
        _tmpLookingForMen = _tmp_1 != 0;
        _item.setLookingForMen(_tmpLookingForMen);
        final String _tmpBio;
        _tmpBio = _cursor.getString(_cursorIndexOfBio);
        _item.setBio(_tmpBio);
        final String _tmpFacebookId;
        _tmpFacebookId = _cursor.getString(_cursorIndexOfFacebookId);
        _item.setFacebookId(_tmpFacebookId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertMatchedUser(MatchedUser matchedUser) {
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the rowid of the new row; with the nullif rule, inserting an
      // object whose id is 0 returns the id SQLite chose. A conflict under OR ABORT throws, and
      // the finally block ends the transaction without marking it successful.
      long _result = __insertionAdapterOfMatchedUser.insertAndReturnId(matchedUser);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int removeMatchedUser(MatchedUser matchedUser) {
    // The total starts at 0 and takes the count that handle reports, so it is 0 when no row had
    // the object's id.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfMatchedUser.handle(matchedUser);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int removeMatchedUserByUserId(String userId) {
    // Binding happens inside the try, so release in finally still runs if binding or execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveMatchedUserByUserId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null userId binds NULL, which matches no row, so the result is 0.
      if (userId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, userId);
      }
      // Returns how many rows carried that userId, possibly more than one.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveMatchedUserByUserId.release(_stmt);
    }
  }

  @Override
  public int updateMatchedUser(MatchedUser matchedUser) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 0 when no row has the object's id; the object is not inserted in that case.
      _total +=__updateAdapterOfMatchedUser.handle(matchedUser);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}
