// Stand-in for Twilio Video's RemoteParticipant: another room of the same name on this device, seen with its video tracks.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {
    private final List<RemoteVideoTrackPublication> remoteVideoTracks = new ArrayList<>();

    RemoteParticipant(List<LocalVideoTrack> videoTracks) {
        for (LocalVideoTrack videoTrack : videoTracks) {
            remoteVideoTracks.add(new RemoteVideoTrackPublication(new RemoteVideoTrack(videoTrack)));
        }
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() { return remoteVideoTracks; }
}
