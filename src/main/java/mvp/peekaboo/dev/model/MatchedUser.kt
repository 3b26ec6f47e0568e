package mvp.peekaboo.dev.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.PrimaryKey
import java.util.Date

/**
 * A user met through a match, pointing at its stored UserProfile; createdAt is epoch milliseconds
 * as text, set when the match is made.
 */
@Entity(foreignKeys = [ForeignKey(entity = UserProfile::class, parentColumns = ["id"], childColumns = ["userId"])])
class MatchedUser {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: String? = null

    var createdAt: String? = Date().time.toString()
}
