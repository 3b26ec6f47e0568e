/*
 * Runs a test video call. When the activity loads, it builds a front-camera capturer and creates
 * local audio and video tracks once camera and microphone permissions are granted. Connecting asks
 * for a room name, fetches a token through VideoMatchingCall, and joins the room with both local
 * tracks. Room events come back through Room.Listener and swap views: remote video goes into the
 * primary view and the local video into the thumbnail. A non-null mRoom stands for a room that is
 * joined or being joined, and it blocks a second connect until a failure or disconnect callback
 * clears it.
 */
package mvp.peekaboo.dev.controller;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.util.Collections;

import butterknife.ButterKnife;
import mvp.peekaboo.dev.R;
import mvp.peekaboo.dev.Utils.Utils;
import mvp.peekaboo.dev.Utils.retrofitCalls.VideoMatchingCall;
import mvp.peekaboo.dev.controller.base.BaseActivity;
import mvp.peekaboo.dev.model.VideoMatchDetails;
import mvp.peekaboo.dev.view.dialog.ConnectToRoomDialog;

/**
 * A video room to try calls with: connect to a named room, mute, turn the video off, switch the
 * camera and disconnect. The other person's video shows in the primary view, the own one in the
 * thumbnail while they are in the room.
 */
public class VideoTestActivity extends BaseActivity implements VideoMatchingCall.Callbacks, Room.Listener {

    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * This value is matched in onRequestPermissionsResult, so replies to other permission requests
     * are ignored there.
     */
    private static final int VIDEO_PERMISSIONS_REQUEST_CODE = 1;

    VideoView primaryVideoView;
    VideoView thumbnailVideoView;
    LinearLayout moreActionsLayout;
    ConstraintLayout mMatchConfirmationLayout;
    ConstraintLayout mMatchSearchLayout;
    ConstraintLayout mCallInProgressLayout;
    FloatingActionButton connectActionFab;
    FloatingActionButton switchCameraActionFab;
    FloatingActionButton localVideoActionFab;
    FloatingActionButton muteActionFab;
    FloatingActionButton fabNextMatch;
    FloatingActionButton fabDisconnectRoom;
    FloatingActionButton fabCancelMatchSearch;
    Button buttonMessaging;
    Button buttonMain;
    Button buttonYesConfirmation;
    Button buttonNoConfirmation;
    Button buttonAnswerLater;
    Button buttonVideoCall;
    TextView videoStatusTextView;

    private CameraCapturer mCameraCapturer;
    private LocalVideoTrack mLocalVideoTrack;
    private LocalAudioTrack mLocalAudioTrack;
    private Room mRoom;
    /**
     * Holds the name typed into the connect dialog. It is read later, when the token arrives, to
     * name the room and fill the status text.
     */
    private String mRoomName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_test;
    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    @Override
    protected void initViews() {
        ButterKnife.bind(this);
    }

    @Override
    protected void loadData() {
        // The capturer is built before the tracks because the video track takes it. The
        // switch-camera button also uses this same capturer.
        mCameraCapturer = new CameraCapturer(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        createLocalTracksOrAskPermissions();
    }

    /**
     * The local tracks are made only with the camera and microphone granted; else they are asked for.
     */
    private void createLocalTracksOrAskPermissions() {
        if (!Utils.hasPermissions(this, VIDEO_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, VIDEO_PERMISSIONS_REQUEST_CODE);
            return;
        }
        mLocalVideoTrack = LocalVideoTrack.create(this, true, mCameraCapturer);
        mLocalVideoTrack.addRenderer(primaryVideoView);
        mLocalAudioTrack = LocalAudioTrack.create(this, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result is skipped if it belongs to another request or the tracks already exist, so the
        // tracks are never created twice.
        if (requestCode != VIDEO_PERMISSIONS_REQUEST_CODE || mLocalVideoTrack != null) return;
        // The check is done again rather than trusting grantResults. On success,
        // createLocalTracksOrAskPermissions passes its own check and builds the tracks without
        // asking again.
        if (Utils.hasPermissions(this, VIDEO_PERMISSIONS)) createLocalTracksOrAskPermissions();
        else Toast.makeText(this, R.string.video_permissions_refused, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void setupToolbar() {
        setTitle("Video test");
    }

    @Override
    protected void setupListeners() {
        connectActionFab.setOnClickListener(v -> showConnectDialog());
        muteActionFab.setOnClickListener(v -> {
            if (mLocalAudioTrack == null) return;
            // Each press flips the track's enabled state. The icon then shows the state just read
            // back, so the icon and the track stay in step.
            mLocalAudioTrack.enable(!mLocalAudioTrack.isEnabled());
            muteActionFab.setImageResource(mLocalAudioTrack.isEnabled() ? R.drawable.ic_mic_24dp : R.drawable.ic_mic_off_24dp);
        });
        localVideoActionFab.setOnClickListener(v -> {
            if (mLocalVideoTrack == null) return;
            mLocalVideoTrack.enable(!mLocalVideoTrack.isEnabled());
            localVideoActionFab.setImageResource(mLocalVideoTrack.isEnabled() ? R.drawable.ic_videocam_24dp : R.drawable.ic_videocam_off_24dp);
        });
        switchCameraActionFab.setOnClickListener(v -> mCameraCapturer.switchCamera());
        fabDisconnectRoom.setOnClickListener(v -> disconnect());
    }

    @Override
    protected void onDestroy() {
        // This runs before the tracks are released because disconnect moves the local video back
        // between views. That move needs a local track that is still live.
        disconnect();
        if (mLocalVideoTrack != null) mLocalVideoTrack.release();
        if (mLocalAudioTrack != null) mLocalAudioTrack.release();
        super.onDestroy();
    }

    /**
     * Leaves the room; the other people's video stops and the own one goes back to the primary view.
     */
    private void disconnect() {
        if (mRoom == null) return;
        for (RemoteParticipant participant : mRoom.getRemoteParticipants()) {
            showRemoteVideo(participant, false);
        }
        // mRoom is left set here and is cleared only in onDisconnected. Until then,
        // showConnectDialog ignores new connect presses.
        mRoom.disconnect();
    }

    /**
     * Draws the participant's video into the primary view and the own video into the thumbnail, or
     * the other way back when show is false.
     */
    private void showRemoteVideo(RemoteParticipant participant, boolean show) {
        Utils.renderRemoteVideo(participant, primaryVideoView, show);
        // With show true, the local video leaves the primary view and is drawn in the thumbnail.
        // With show false, it leaves the thumbnail and returns to the primary view.
        mLocalVideoTrack.removeRenderer(show ? primaryVideoView : thumbnailVideoView);
        mLocalVideoTrack.addRenderer(show ? thumbnailVideoView : primaryVideoView);
    }

    private void showConnectDialog() {
        if (mRoom != null) return;
        // If the tracks are missing, this either creates them or starts a permission request. In
        // the second case the dialog is not shown, and the user presses connect again after
        // granting.
        if (mLocalVideoTrack == null) createLocalTracksOrAskPermissions();
        if (mLocalVideoTrack == null) return;
        EditText roomEditText = new EditText(this);
        AlertDialog dialog = ConnectToRoomDialog.createConnectDialog(roomEditText,
                (d, which) -> {
                    mRoomName = roomEditText.getText().toString();
                    // This activity is passed as the receiver and implements onDetailsResponse and
                    // onDetailsFailure, where the reply is handled.
                    VideoMatchingCall.getVideoCallDetails(this, mRoomName);
                },
                (d, which) -> d.dismiss(),
                this);
        dialog.show();
    }

    @Override
    public void onDetailsResponse(VideoMatchDetails response) {
        ConnectOptions connectOptions = new ConnectOptions.Builder(response.getToken())
                .roomName(mRoomName)
                .audioTracks(Collections.singletonList(mLocalAudioTrack))
                .videoTracks(Collections.singletonList(mLocalVideoTrack))
                .build();
        // mRoom is set at once, before the room answers, so further connect presses are ignored
        // while connecting. The activity also listens for the room's events here.
        mRoom = Video.connect(this, connectOptions, this);
        videoStatusTextView.setText("Connecting to " + mRoomName);
    }

    @Override
    public void onDetailsFailure() {
        Toast.makeText(this, "Failed to get a token for the room", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Room room) {
        videoStatusTextView.setText(getString(R.string.connected_to_room, room.getName()));
        mCallInProgressLayout.setVisibility(android.view.View.VISIBLE);
        // Only people already in the room are shown here. Anyone who joins later is shown through
        // onParticipantConnected.
        for (RemoteParticipant participant : room.getRemoteParticipants()) {
            showRemoteVideo(participant, true);
        }
    }

    @Override
    public void onConnectFailure(Room room, TwilioException e) {
        // Clearing the room lets the next connect press start again.
        mRoom = null;
        videoStatusTextView.setText("Failed to connect");
    }

    @Override
    public void onDisconnected(Room room, TwilioException e) {
        mRoom = null;
        videoStatusTextView.setText("Disconnected");
        mCallInProgressLayout.setVisibility(android.view.View.GONE);
    }

    @Override
    public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
        showRemoteVideo(remoteParticipant, true);
    }

    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
        showRemoteVideo(remoteParticipant, false);
    }
}
