// Stand-in for Twilio Video's ConnectOptions: the token, room name and local tracks to connect with.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    private final String accessToken;
    private final String roomName;
    private final List<LocalAudioTrack> audioTracks;
    private final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        audioTracks = builder.audioTracks;
        videoTracks = builder.videoTracks;
    }

    public String getAccessToken() { return accessToken; }
    public String getRoomName() { return roomName; }
    public List<LocalAudioTrack> getAudioTracks() { return audioTracks; }
    public List<LocalVideoTrack> getVideoTracks() { return videoTracks; }

    public static class Builder {
        private final String accessToken;
        private String roomName;
        private List<LocalAudioTrack> audioTracks = new ArrayList<>();
        private List<LocalVideoTrack> videoTracks = new ArrayList<>();

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks = new ArrayList<>(audioTracks);
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = new ArrayList<>(videoTracks);
            return this;
        }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
