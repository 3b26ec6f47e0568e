// Stand-in for Twilio Video's RemoteVideoTrack: another participant's camera track; on this device it is their local track.
package com.twilio.video;

public class RemoteVideoTrack {
    private final LocalVideoTrack source;

    RemoteVideoTrack(LocalVideoTrack source) { this.source = source; }

    public void addRenderer(VideoRenderer renderer) { source.addRenderer(renderer); }

    public void removeRenderer(VideoRenderer renderer) { source.removeRenderer(renderer); }
}
