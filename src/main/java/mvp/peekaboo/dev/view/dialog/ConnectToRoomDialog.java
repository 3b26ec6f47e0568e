/*
 * Builds a non-cancelable "Connect to a room" alert dialog around an EditText passed in by the
 * caller, and attaches the caller's listeners to its Connect and Cancel buttons. The caller keeps
 * the EditText and reads the room name from it when Connect fires.
 */
package mvp.peekaboo.dev.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import mvp.peekaboo.dev.R;

public class ConnectToRoomDialog {
    public static AlertDialog createConnectDialog(EditText roomEditText,
                                                  DialogInterface.OnClickListener callParticipantsClickListener,
                                                  DialogInterface.OnClickListener cancelClickListener,
                                                  Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(R.drawable.ic_video_call_white_24dp);
        alertDialogBuilder.setTitle("Connect to a room");
        alertDialogBuilder.setPositiveButton("Connect", callParticipantsClickListener);
        alertDialogBuilder.setNegativeButton("Cancel", cancelClickListener);
        // With cancelable off, pressing back or touching outside does not dismiss the dialog, so
        // only the two button listeners decide how it closes.
        alertDialogBuilder.setCancelable(false);

        setRoomNameFieldInDialog(roomEditText, alertDialogBuilder, context);
        return alertDialogBuilder.create();
    }

    private static void setRoomNameFieldInDialog(EditText roomEditText, AlertDialog.Builder alertDialogBuilder, Context context) {
        roomEditText.setHint("room name");
        int horizontalPadding = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        int verticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        // Padding order is left, top, right, bottom: the activity margins on three sides and none
        // at the bottom.
        alertDialogBuilder.setView(
                roomEditText, horizontalPadding, verticalPadding,
                horizontalPadding, 0);
    }
}
