// Stand-in for Twilio Video's ConnectOptions: the token and room name to connect with (the stand-in room carries no tracks).
package com.twilio.video;

import java.util.List;

public class ConnectOptions {
    private final String accessToken;
    private final String roomName;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
    }

    public String getAccessToken() { return accessToken; }
    public String getRoomName() { return roomName; }

    public static class Builder {
        private final String accessToken;
        private String roomName;

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) { return this; }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) { return this; }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
