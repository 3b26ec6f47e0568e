// Stand-in for Twilio Video's LocalVideoTrack: the camera's track, which can be turned off and drawn into views.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();
    private boolean enabled;

    private LocalVideoTrack(boolean enabled) { this.enabled = enabled; }

    /** The stand-in films nothing, so the capturer is not read. */
    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return new LocalVideoTrack(enabled);
    }

    public boolean isEnabled() { return enabled; }
    public void enable(boolean enabled) { this.enabled = enabled; }

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) { renderers.remove(renderer); }

    public List<VideoRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void release() {
        renderers.clear();
        enabled = false;
    }
}
