/*
 * Runs the video-matching page in three stages, each shown on its own through showOnly: searching,
 * confirming a match and a call in progress. A search sets mIsSearching and asks VideoMatchingCall
 * for match details, and onDetailsResponse and onDetailsFailure act only while that flag is still
 * set, so a cancelled search changes nothing. "Yes" checks the camera and microphone permissions,
 * then connectToRoom creates the local tracks and joins the room named in the stored details, with
 * this fragment as the room's listener. leaveRoom disconnects and frees the tracks, and
 * mSearchAfterDisconnect carries a request for the next search to onDisconnected.
 */
package mvp.peekaboo.dev.view.fragments;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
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

import mvp.peekaboo.dev.R;
import mvp.peekaboo.dev.Utils.Utils;
import mvp.peekaboo.dev.Utils.retrofitCalls.VideoMatchingCall;
import mvp.peekaboo.dev.controller.base.BaseFragment;
import mvp.peekaboo.dev.model.VideoMatchDetails;
import mvp.peekaboo.dev.view.Camera2Fragment;

/**
 * Page 1 of the home screen: video matching. The video button searches for a match through the
 * server, the match is confirmed (yes / no / answer later), and yes joins the match's video room.
 */
public class TwilioFragment extends BaseFragment implements VideoMatchingCall.Callbacks, Room.Listener {

    /**
     * Both are checked before joining because connectToRoom creates a microphone track and a
     * front-camera track.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Matched in onRequestPermissionsResult so that answers to other permission requests are
     * ignored.
     */
    private static final int VIDEO_PERMISSIONS_REQUEST_CODE = 1;

    VideoView primaryVideoView;
    VideoView thumbnailVideoView;
    ConstraintLayout mMatchConfirmationLayout;
    ConstraintLayout mMatchSearchLayout;
    ConstraintLayout mCallInProgressLayout;
    FloatingActionButton fabReportUser;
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
    TextView countDownTextView;
    TextView locationTextView;

    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and
     * selectPage does nothing.
     */
    private Camera2Fragment.OnFragmentSelectedListener mFragmentSelectionListener;
    /**
     * Filled by onDetailsResponse; connectToRoom reads its token and room name from here, so
     * joining depends on a match having been found first.
     */
    private VideoMatchDetails mMatchDetails;
    /**
     * Non-null from connectToRoom until leaveRoom; leaveRoom uses it to choose between
     * disconnecting and searching at once.
     */
    private Room mRoom;
    /**
     * Created on each connect and released and set to null by leaveRoom, together with the audio
     * track below.
     */
    private LocalVideoTrack mLocalVideoTrack;
    private LocalAudioTrack mLocalAudioTrack;
    // True while a search waits for the server; a cancelled search drops its answer.
    private boolean mIsSearching = false;
    // True when the room is left to look for the next match.
    private boolean mSearchAfterDisconnect = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Camera2Fragment.OnFragmentSelectedListener) {
            mFragmentSelectionListener = (Camera2Fragment.OnFragmentSelectedListener) context;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_twilio;
    }

    @Override
    protected Context getHostContext() {
        return requireContext();
    }

    @Override
    protected void initViews() {
        // The page starts with none of the three stage layouts and an empty status line.
        showOnly(null);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setupListeners() {
        NextMatchClickListener nextMatchClickListener = new NextMatchClickListener();
        // Each listener gets this fragment through its fragment field before it is attached to its
        // button.
        nextMatchClickListener.fragment = this;
        fabNextMatch.setOnClickListener(nextMatchClickListener);
        ExitMatchClickListener exitMatchClickListener = new ExitMatchClickListener();
        exitMatchClickListener.fragment = this;
        buttonNoConfirmation.setOnClickListener(exitMatchClickListener);

        // Goes through leaveRoom(true): with no room the search starts at once; with a room the
        // search waits for onDisconnected.
        buttonVideoCall.setOnClickListener(v -> leaveRoom(true));
        buttonYesConfirmation.setOnClickListener(v -> {
            // With both permissions already granted the room is joined at once; otherwise
            // onRequestPermissionsResult joins it after the user answers.
            if (Utils.hasPermissions(context, VIDEO_PERMISSIONS)) connectToRoom();
            else requestPermissions(VIDEO_PERMISSIONS, VIDEO_PERMISSIONS_REQUEST_CODE);
        });
        // Hides the confirmation but keeps mMatchDetails.
        buttonAnswerLater.setOnClickListener(v -> showOnly(null));
        fabCancelMatchSearch.setOnClickListener(v -> {
            // Clearing the flag before hiding makes a late onDetailsResponse or onDetailsFailure
            // return without touching the screen.
            mIsSearching = false;
            showOnly(null);
        });
        fabReportUser.setOnClickListener(v -> ReportUserModal.Companion.newInstance().show(getChildFragmentManager(), "report_user"));
        // Pages 0 and 2 are the main and messaging pages on either side of this one.
        buttonMain.setOnClickListener(v -> selectPage(0));
        buttonMessaging.setOnClickListener(v -> selectPage(2));
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void onViewReady() {
    }

    /**
     * The call asked for by "yes" is joined once the camera and microphone are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != VIDEO_PERMISSIONS_REQUEST_CODE) return;
        // Checks the actual grant state again rather than reading grantResults; if either
        // permission is still missing, a toast is shown and no room is joined.
        if (Utils.hasPermissions(context, VIDEO_PERMISSIONS)) connectToRoom();
        else Toast.makeText(context, R.string.video_permissions_refused, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        // Passes false so that no new search starts while the view is going away; onDisconnected
        // also returns early once getView() is null.
        leaveRoom(false);
        super.onDestroyView();
    }

    private void selectPage(int index) {
        if (mFragmentSelectionListener != null) {
            mFragmentSelectionListener.onFragmentIndexSelected(index);
        }
    }

    /**
     * Shows one of the search, confirmation and call layouts, or none of them (null) with no status.
     */
    private void showOnly(View layout) {
        // Compares references: the passed layout is shown and the other two are hidden, so null
        // hides all three.
        for (View view : new View[]{mMatchSearchLayout, mMatchConfirmationLayout, mCallInProgressLayout}) {
            if (view == layout) showView(view); else hideView(view);
        }
        if (layout == null) videoStatusTextView.setText("");
    }

    private void searchMatch() {
        // Set before the request so that its callback is accepted.
        mIsSearching = true;
        showOnly(mMatchSearchLayout);
        videoStatusTextView.setText(R.string.looking_for_match);
        VideoMatchingCall.getVideoCallDetails(this, userProfile.getId());
    }

    private void connectToRoom() {
        mLocalAudioTrack = LocalAudioTrack.create(context, true);
        // The capturer uses the front camera; both tracks are created enabled.
        mLocalVideoTrack = LocalVideoTrack.create(context, true, new CameraCapturer(context, CameraCapturer.CameraSource.FRONT_CAMERA));
        // The local camera goes to the small view, while remote video is drawn in
        // primaryVideoView.
        mLocalVideoTrack.addRenderer(thumbnailVideoView);
        ConnectOptions connectOptions = new ConnectOptions.Builder(mMatchDetails.getToken())
                .roomName(mMatchDetails.getName())
                .audioTracks(Collections.singletonList(mLocalAudioTrack))
                .videoTracks(Collections.singletonList(mLocalVideoTrack))
                .build();
        // The returned room is kept at once so that leaveRoom can disconnect it even before
        // onConnected or onConnectFailure arrives.
        mRoom = Video.connect(context, connectOptions, this);
    }

    /**
     * Leaves the room if there is one and frees the local tracks; the room's listener then searches
     * again when searchAgain is true.
     */
    private void leaveRoom(boolean searchAgain) {
        // Stored before disconnecting so that onDisconnected finds it when it is called.
        mSearchAfterDisconnect = searchAgain;
        if (mRoom != null) {
            for (RemoteParticipant participant : mRoom.getRemoteParticipants()) {
                // Remote renderers are detached while the participants can still be listed.
                Utils.renderRemoteVideo(participant, primaryVideoView, false);
            }
            mRoom.disconnect();
            mRoom = null;
        } else if (searchAgain) {
            // With no room there will be no onDisconnected, so the search starts here.
            searchMatch();
        }
        if (mLocalVideoTrack != null) {
            // The renderer is removed before the track is released.
            mLocalVideoTrack.removeRenderer(thumbnailVideoView);
            mLocalVideoTrack.release();
            mLocalVideoTrack = null;
        }
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.release();
            mLocalAudioTrack = null;
        }
    }

    void intentToNextMatch() {
        leaveRoom(true);
    }

    void intentToExitCurrentMatch() {
        // Hides the layouts itself, since with no room open leaveRoom triggers no onDisconnected.
        leaveRoom(false);
        showOnly(null);
    }

    @Override
    public void onDetailsResponse(VideoMatchDetails response) {
        // For example, after the cancel button clears the flag, a match that arrives later is
        // dropped and the screen stays blank.
        if (!mIsSearching) return;
        mIsSearching = false;
        mMatchDetails = response;
        showOnly(mMatchConfirmationLayout);
        videoStatusTextView.setText(R.string.match_found);
    }

    @Override
    public void onDetailsFailure() {
        if (!mIsSearching) return;
        mIsSearching = false;
        showOnly(null);
        Toast.makeText(context, R.string.match_search_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Room room) {
        showOnly(mCallInProgressLayout);
        // Participants already in the room are drawn here; later ones come through
        // onParticipantConnected.
        videoStatusTextView.setText(getString(R.string.connected_to_room, room.getName()));
        for (RemoteParticipant participant : room.getRemoteParticipants()) {
            Utils.renderRemoteVideo(participant, primaryVideoView, true);
        }
    }

    @Override
    public void onConnectFailure(Room room, TwilioException e) {
        // Frees the tracks without starting a new search, then clears the screen.
        leaveRoom(false);
        showOnly(null);
        Toast.makeText(context, R.string.match_search_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisconnected(Room room, TwilioException e) {
        // Nothing is shown once the fragment's view is gone.
        if (getView() == null) return;
        if (mSearchAfterDisconnect) {
            // Reset first so that a later disconnect does not search again.
            mSearchAfterDisconnect = false;
            searchMatch();
        } else {
            showOnly(null);
        }
    }

    @Override
    public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
        Utils.renderRemoteVideo(remoteParticipant, primaryVideoView, true);
    }

    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
        Utils.renderRemoteVideo(remoteParticipant, primaryVideoView, false);
    }
}
