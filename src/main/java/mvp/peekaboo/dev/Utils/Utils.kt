package mvp.peekaboo.dev.Utils

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.Toast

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
    }
}
