/*
 * Declares a Room database with the MatchedUser and UserProfile tables at schema version 1, which
 * exposes one DAO per table. getInstance builds a single shared instance on first use by
 * double-checked locking on the class. The volatile field makes a fully built instance visible to
 * other threads. The application context is used, so the instance holds no reference to the
 * caller's activity or fragment.
 */
package mvp.peekaboo.dev.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import mvp.peekaboo.dev.database.dao.MatchedUserDao;
import mvp.peekaboo.dev.database.dao.UserProfileDao;
import mvp.peekaboo.dev.model.MatchedUser;
import mvp.peekaboo.dev.model.UserProfile;

@Database(entities = {

        MatchedUser.class,
        UserProfile.class},
        version = 1,
        exportSchema = false )
public abstract class PeekabooDatabase extends RoomDatabase {

    public abstract UserProfileDao userProfileDao();
    public abstract MatchedUserDao matchedUserDao();

    private static final String TAG = "PeekabooDatabase";
    private static final String DB_NAME = "peekaboodb.db";
    private static volatile PeekabooDatabase INSTANCE;

    public static PeekabooDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PeekabooDatabase.class) {
                if (INSTANCE == null) {
                    // allowMainThreadQueries lets DAO calls run on the UI thread.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PeekabooDatabase.class, DB_NAME).allowMainThreadQueries().build();
                }
            }
        }
        return INSTANCE;
    }



    public static void destroyInstance() {
        // Only drops the reference. The next getInstance call then builds a new instance.
        INSTANCE = null;
    }

}
