// Stand-in for Twilio Video's LocalParticipant: this device in the room, named by its access token.
package com.twilio.video;

public class LocalParticipant {
    private final String identity;

    LocalParticipant(String identity) { this.identity = identity; }
    public String getIdentity() { return identity; }
}
