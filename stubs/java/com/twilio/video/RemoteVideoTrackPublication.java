// Stand-in for Twilio Video's RemoteVideoTrackPublication: a video track another participant publishes.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final RemoteVideoTrack remoteVideoTrack;

    RemoteVideoTrackPublication(RemoteVideoTrack remoteVideoTrack) { this.remoteVideoTrack = remoteVideoTrack; }

    public RemoteVideoTrack getRemoteVideoTrack() { return remoteVideoTrack; }
}
