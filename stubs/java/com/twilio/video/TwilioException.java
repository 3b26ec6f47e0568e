// Stand-in for Twilio Video's TwilioException: why a room failed or closed.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) { super(message); }
}
