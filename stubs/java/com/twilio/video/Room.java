// Stand-in for Twilio Video's Room: a named room on this device; its listener hears of it on the main thread.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

public class Room {
    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException e);

        /** e is null when this side disconnected. */
        void onDisconnected(Room room, TwilioException e);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final Listener listener;
    private State state = State.CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Ends CONNECTING: connected, or disconnected with the failure when failure is not null. */
    void finishConnecting(final TwilioException failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) return;
                if (failure != null) {
                    state = State.DISCONNECTED;
                    listener.onConnectFailure(Room.this, failure);
                } else {
                    state = State.CONNECTED;
                    listener.onConnected(Room.this);
                }
            }
        });
    }

    public String getName() { return name; }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() { listener.onDisconnected(Room.this, null); }
        });
    }
}
