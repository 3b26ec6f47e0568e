/*
 * Declares the Room data-access contract for UserProfile rows keyed by a string id:
 * insert-or-replace, lookup by id, a full listing, deletion by id or by entity, and update, where
 * the int results count affected rows.
 */
package mvp.peekaboo.dev.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import mvp.peekaboo.dev.model.UserProfile;

@Dao
public interface UserProfileDao {

    /**
     * REPLACE means a constraint conflict on insert, such as a repeated key, deletes the existing
     * row and writes the new one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserProfile user);

    @Query("SELECT * FROM UserProfile WHERE id = :userId")
    UserProfile getUser(String userId);

    @Query("SELECT * FROM userprofile")
    List<UserProfile> getAll();

    /**
     * Returns how many rows were removed, 0 when no profile has that id.
     */
    @Query("DELETE FROM UserProfile " + "WHERE id = :id")
    int deleteById(String id);

    @Delete
    int delete(UserProfile model);

    @Update
    int update(UserProfile profile);
}
