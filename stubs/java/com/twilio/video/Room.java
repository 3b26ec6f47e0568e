// Stand-in for Twilio Video's Room: a named room on this device; rooms connected under one name are one another's
// participants. Its listener hears of it on the main thread.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** The connected rooms of this device by name; they are touched on the main thread only. */
    private static final Map<String, List<Room>> connectedRooms = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final Listener listener;
    /** How this room is seen by the others of its name. */
    private final RemoteParticipant participant;
    private State state = State.CONNECTING;

    Room(String name, List<LocalVideoTrack> videoTracks, Listener listener) {
        this.name = name;
        this.listener = listener;
        this.participant = new RemoteParticipant(videoTracks);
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
                    return;
                }
                state = State.CONNECTED;
                List<Room> rooms = connectedRooms.get(name);
                if (rooms == null) connectedRooms.put(name, rooms = new ArrayList<>());
                for (Room other : new ArrayList<>(rooms)) other.listener.onParticipantConnected(other, participant);
                rooms.add(Room.this);
                listener.onConnected(Room.this);
            }
        });
    }

    public String getName() { return name; }

    /** The other rooms connected under this name, while this one is connected. */
    public List<RemoteParticipant> getRemoteParticipants() {
        List<RemoteParticipant> participants = new ArrayList<>();
        if (state != State.CONNECTED) return participants;
        for (Room other : connectedRooms.get(name)) {
            if (other != this) participants.add(other.participant);
        }
        return participants;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        final List<Room> others = new ArrayList<>();
        if (state == State.CONNECTED) {
            connectedRooms.get(name).remove(this);
            others.addAll(connectedRooms.get(name));
        }
        state = State.DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
                for (Room other : others) {
                    if (other.state == State.CONNECTED) other.listener.onParticipantDisconnected(other, participant);
                }
            }
        });
    }
}
