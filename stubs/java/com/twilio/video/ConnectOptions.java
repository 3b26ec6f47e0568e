// Stand-in for Twilio Video's ConnectOptions: the token, room name and local video tracks to connect with.
package com.twilio.video;

import java.util.Collections;
import java.util.List;

public class ConnectOptions {
    private final String accessToken;
    private final String roomName;
    private final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        videoTracks = builder.videoTracks;
    }

    public String getAccessToken() { return accessToken; }
    public String getRoomName() { return roomName; }
    public List<LocalVideoTrack> getVideoTracks() { return videoTracks; }

    public static class Builder {
        private final String accessToken;
        private String roomName;
        private List<LocalVideoTrack> videoTracks = Collections.emptyList();

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        /**
         * Discards the audio tracks; Twilio's builder keeps them for the connection.
         */
        public Builder audioTracks(List<LocalAudioTrack> audioTracks) { return this; }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = videoTracks;
            return this;
        }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
