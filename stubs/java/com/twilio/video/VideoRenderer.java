// Stand-in for Twilio Video's VideoRenderer: something a video track draws into.
package com.twilio.video;

public interface VideoRenderer {
}
