/*
 * Backs PeekabooDatabase with a SQLite open helper whose delegate creates and drops the two tables
 * and turns on foreign keys for each opened connection. The same delegate checks, after a
 * migration, that the on-disk schema matches the expected one. createInvalidationTracker watches
 * both tables, clearAllTables empties them in one transaction, and each DAO accessor creates its
 * implementation once and caches it.
 */
package mvp.peekaboo.dev.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import mvp.peekaboo.dev.database.dao.MatchedUserDao;
import mvp.peekaboo.dev.database.dao.MatchedUserDao_Impl;
import mvp.peekaboo.dev.database.dao.UserProfileDao;
import mvp.peekaboo.dev.database.dao.UserProfileDao_Impl;

public class PeekabooDatabase_Impl extends PeekabooDatabase {
  /**
   * Both DAO caches are volatile so the unlocked first read in the accessors sees a fully
   * constructed object.
   */
  private volatile MatchedUserDao _matchedUserDao;

  private volatile UserProfileDao _userProfileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries the same schema version as the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // userId references UserProfile.id. Once foreign keys are on, inserting a MatchedUser
        // whose non-null userId has no UserProfile row fails, and so does deleting a profile that
        // a match still points to. A null userId is allowed, because the column is nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MatchedUser` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `createdAt` TEXT, FOREIGN KEY(`userId`) REFERENCES `UserProfile`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Every UserProfile column is NOT NULL, and the two looking-for flags are stored as
        // INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserProfile` (`id` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `firstname` TEXT NOT NULL, `lastName` TEXT NOT NULL, `username` TEXT NOT NULL, `age` TEXT NOT NULL, `tagline` TEXT NOT NULL, `gender` TEXT NOT NULL, `country` TEXT NOT NULL, `location` TEXT NOT NULL, `avatarFd` TEXT NOT NULL, `avatar` TEXT NOT NULL, `avatarUrl` TEXT NOT NULL, `lookingForWomen` INTEGER NOT NULL, `lookingForMen` INTEGER NOT NULL, `bio` TEXT NOT NULL, `facebookId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same string passed to RoomOpenHelper below. RoomOpenHelper
        // checks the stored value on open, so the two must stay identical.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7c827d0f07a4d9c38d10a081bff68cd6\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // MatchedUser is dropped first because it holds the foreign key into UserProfile.
        _db.execSQL("DROP TABLE IF EXISTS `MatchedUser`");
        _db.execSQL("DROP TABLE IF EXISTS `UserProfile`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks get onCreate only after the tables above exist. The list can be
        // null when no callback was added.
        if (PeekabooDatabase_Impl.this.mCallbacks != null) {
          int _size = PeekabooDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            PeekabooDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        PeekabooDatabase_Impl.this.mDatabase = _db;
        // SQLite keeps foreign key enforcement per connection and off by default, so it is
        // switched on at every open and not once at creation.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // mDatabase is assigned before the tracker is initialised, and callbacks see the
        // connection only after both steps.
        PeekabooDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (PeekabooDatabase_Impl.this.mCallbacks != null) {
          int _size = PeekabooDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            PeekabooDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk. Any difference in columns, types, nullability, key position, foreign keys or
        // indices throws with both descriptions. In Column("id", "INTEGER", true, 1), true means
        // NOT NULL and 1 is the column's place in the primary key; 0 means the column is not part
        // of the key.
        final HashMap<String, TableInfo.Column> _columnsMatchedUser = new HashMap<String, TableInfo.Column>(3);
        _columnsMatchedUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMatchedUser.put("userId", new TableInfo.Column("userId", "TEXT", false, 0));
        _columnsMatchedUser.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMatchedUser = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMatchedUser.add(new TableInfo.ForeignKey("UserProfile", "NO ACTION", "NO ACTION",Arrays.asList("userId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMatchedUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMatchedUser = new TableInfo("MatchedUser", _columnsMatchedUser, _foreignKeysMatchedUser, _indicesMatchedUser);
        final TableInfo _existingMatchedUser = TableInfo.read(_db, "MatchedUser");
        if (! _infoMatchedUser.equals(_existingMatchedUser)) {
          throw new IllegalStateException("Migration didn't properly handle MatchedUser(mvp.peekaboo.dev.model.MatchedUser).\n"
                  + " Expected:\n" + _infoMatchedUser + "\n"
                  + " Found:\n" + _existingMatchedUser);
        }
        // Lists all 17 columns; a column added to the entity without a migration makes the equals
        // check below fail.
        final HashMap<String, TableInfo.Column> _columnsUserProfile = new HashMap<String, TableInfo.Column>(17);
        _columnsUserProfile.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsUserProfile.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0));
        _columnsUserProfile.put("firstname", new TableInfo.Column("firstname", "TEXT", true, 0));
        _columnsUserProfile.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
        _columnsUserProfile.put("username", new TableInfo.Column("username", "TEXT", true, 0));
        _columnsUserProfile.put("age", new TableInfo.Column("age", "TEXT", true, 0));
        _columnsUserProfile.put("tagline", new TableInfo.Column("tagline", "TEXT", true, 0));
        _columnsUserProfile.put("gender", new TableInfo.Column("gender", "TEXT", true, 0));
        _columnsUserProfile.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsUserProfile.put("location", new TableInfo.Column("location", "TEXT", true, 0));
        _columnsUserProfile.put("avatarFd", new TableInfo.Column("avatarFd", "TEXT", true, 0));
        _columnsUserProfile.put("avatar", new TableInfo.Column("avatar", "TEXT", true, 0));
        _columnsUserProfile.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", true, 0));
        _columnsUserProfile.put("lookingForWomen", new TableInfo.Column("lookingForWomen", "INTEGER", true, 0));
        _columnsUserProfile.put("lookingForMen", new TableInfo.Column("lookingForMen", "INTEGER", true, 0));
        _columnsUserProfile.put("bio", new TableInfo.Column("bio", "TEXT", true, 0));
        _columnsUserProfile.put("facebookId", new TableInfo.Column("facebookId", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserProfile = new TableInfo("UserProfile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile);
        final TableInfo _existingUserProfile = TableInfo.read(_db, "UserProfile");
        if (! _infoUserProfile.equals(_existingUserProfile)) {
          throw new IllegalStateException("Migration didn't properly handle UserProfile(mvp.peekaboo.dev.model.UserProfile).\n"
                  + " Expected:\n" + _infoUserProfile + "\n"
                  + " Found:\n" + _existingUserProfile);
        }
      }
    }, "7c827d0f07a4d9c38d10a081bff68cd6", "341b2688b5fb11f7a0d7ea1a01693ead");
    // The helper uses the database name from the configuration and the callback built above. The
    // configuration's factory creates the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches both tables, so observers are told when rows in either of them change.
    return new InvalidationTracker(this, "MatchedUser","UserProfile");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Child rows go first, so UserProfile deletes never meet a live reference.
      _db.execSQL("DELETE FROM `MatchedUser`");
      _db.execSQL("DELETE FROM `UserProfile`");
      super.setTransactionSuccessful();
    } finally {
      // This runs on success or failure: the transaction always ends and, on older devices,
      // enforcement is switched back on.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes the deletions into the main file. The cursor is closed at
      // once because its rows are not read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MatchedUserDao matchedUserDao() {
    // The first call locks on this database and builds the DAO. Later calls return the cached one
    // without locking, and the second null check stops two racing threads from building two.
    if (_matchedUserDao != null) {
      return _matchedUserDao;
    } else {
      synchronized(this) {
        if(_matchedUserDao == null) {
          _matchedUserDao = new MatchedUserDao_Impl(this);
        }
        return _matchedUserDao;
      }
    }
  }

  @Override
  public UserProfileDao userProfileDao() {
    // Same lazy, locked creation as matchedUserDao, so each database instance hands out a single
    // UserProfileDao.
    if (_userProfileDao != null) {
      return _userProfileDao;
    } else {
      synchronized(this) {
        if(_userProfileDao == null) {
          _userProfileDao = new UserProfileDao_Impl(this);
        }
        return _userProfileDao;
      }
    }
  }
}
