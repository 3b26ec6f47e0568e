package mvp.peekaboo.dev.controller;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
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
import mvp.peekaboo.dev.Utils.retrofitCalls.VideoMatchingCall;
import mvp.peekaboo.dev.controller.base.BaseActivity;
import mvp.peekaboo.dev.model.VideoMatchDetails;
import mvp.peekaboo.dev.view.dialog.ConnectToRoomDialog;

/**
 * A video room to try calls with: connect to a named room, mute, turn the video off, switch the
 * camera and disconnect.
 */
public class VideoTestActivity extends BaseActivity implements VideoMatchingCall.Callbacks, Room.Listener {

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
        mCameraCapturer = new CameraCapturer(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        mLocalVideoTrack = LocalVideoTrack.create(this, true, mCameraCapturer);
        mLocalVideoTrack.addRenderer(primaryVideoView);
        mLocalAudioTrack = LocalAudioTrack.create(this, true);
    }

    @Override
    protected void setupToolbar() {
        setTitle("Video test");
    }

    @Override
    protected void setupListeners() {
        connectActionFab.setOnClickListener(v -> showConnectDialog());
        muteActionFab.setOnClickListener(v -> mLocalAudioTrack.enable(!mLocalAudioTrack.isEnabled()));
        localVideoActionFab.setOnClickListener(v -> mLocalVideoTrack.enable(!mLocalVideoTrack.isEnabled()));
        switchCameraActionFab.setOnClickListener(v -> mCameraCapturer.switchCamera());
        fabDisconnectRoom.setOnClickListener(v -> {
            if (mRoom != null) mRoom.disconnect();
        });
    }

    @Override
    protected void onDestroy() {
        if (mRoom != null) mRoom.disconnect();
        mLocalVideoTrack.release();
        mLocalAudioTrack.release();
        super.onDestroy();
    }

    private void showConnectDialog() {
        if (mRoom != null) return;
        EditText roomEditText = new EditText(this);
        AlertDialog dialog = ConnectToRoomDialog.createConnectDialog(roomEditText,
                (d, which) -> {
                    mRoomName = roomEditText.getText().toString();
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
    }

    @Override
    public void onConnectFailure(Room room, TwilioException e) {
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
    }

    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
    }
}
