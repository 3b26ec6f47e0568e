// Stand-in for Twilio Video's RemoteParticipant: another person in the room (the stand-in room has none).
package com.twilio.video;

public class RemoteParticipant {
    private RemoteParticipant() {
    }
}
