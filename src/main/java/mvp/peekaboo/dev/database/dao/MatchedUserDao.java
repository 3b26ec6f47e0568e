/*
 * Declares the Room data-access contract for the MatchedUser table. It covers lookups by row id or
 * by linked profile id, a subquery that returns the UserProfile rows that any MatchedUser points
 * at, and insert, delete, update and clear operations whose numeric results report the new row id
 * or the count of affected rows.
 */
package mvp.peekaboo.dev.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import mvp.peekaboo.dev.model.MatchedUser;
import mvp.peekaboo.dev.model.UserProfile;

@Dao
public interface MatchedUserDao {

    @Query("SELECT * FROM Matcheduser")
    List<MatchedUser> getAll();

    @Query("SELECT * FROM MatchedUser WHERE id = :matchedUserID")
    MatchedUser getByID(Long matchedUserID);

    /**
     * Returns one MatchedUser even if several rows share the userId, so callers should not rely on
     * which one comes back.
     */
    @Query("SELECT * FROM MatchedUser WHERE userId = :userProfileId")
    MatchedUser getByUserProfileID(String userProfileId);

    /**
     * Yields profiles rather than MatchedUser rows, and IN tests membership, so a profile
     * referenced by two matches still appears once.
     */
    @Query("SELECT * FROM UserProfile WHERE UserProfile.id IN (SELECT userId FROM MatchedUser)")
    List<UserProfile> getUsers();

    @Insert
    long insertMatchedUser(MatchedUser matchedUser);

    @Delete
    int removeMatchedUser(MatchedUser matchedUser);

    @Query("DELETE FROM Matcheduser WHERE userId = :userId")
    int removeMatchedUserByUserId(String userId);

    @Update
    int updateMatchedUser(MatchedUser matchedUser);

    @Query("DELETE FROM Matcheduser")
    int clearAll();
}
