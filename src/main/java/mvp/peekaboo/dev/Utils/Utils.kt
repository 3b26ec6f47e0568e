package mvp.peekaboo.dev.Utils

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.twilio.video.RemoteParticipant
import com.twilio.video.VideoView

class Utils {

    companion object {
        @JvmStatic
        fun presentToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        /**
         * An empty title shows the message alone.
         */
        @JvmStatic
        fun presentAlert(context: Context, title: String, message: String) {
            val builder = AlertDialog.Builder(context).setMessage(message)
            if (title.isNotEmpty()) builder.setTitle(title)
            builder.create().show()
        }

        /**
         * True when every one of the permissions is granted.
         */
        @JvmStatic
        fun hasPermissions(context: Context, vararg permissions: String) =
                permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /**
         * Draws each video track of the participant into the view, or stops drawing it there.
         */
        @JvmStatic
        fun renderRemoteVideo(participant: RemoteParticipant, view: VideoView, render: Boolean) {
            for (publication in participant.remoteVideoTracks) {
                val track = publication.remoteVideoTrack ?: continue
                if (render) track.addRenderer(view) else track.removeRenderer(view)
            }
        }
    }
}
