// Stand-in for Twilio Video's Video: connects to a room on this device, never over a network.
package com.twilio.video;

import android.content.Context;

public class Video {
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        String token = options.getAccessToken();
        String roomName = options.getRoomName();
        Room room = new Room(roomName, options.getVideoTracks(), listener);
        if (token == null || token.isEmpty()) {
            room.finishConnecting(new TwilioException("Invalid Access Token"));
        } else if (roomName == null || roomName.isEmpty()) {
            room.finishConnecting(new TwilioException("Invalid room name"));
        } else {
            room.finishConnecting(null);
        }
        return room;
    }
}
