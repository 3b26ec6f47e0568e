package mvp.peekaboo.dev.controller;

/**
 * The server's routes. Its base address is the one setting, the system property
 * "peekaboo.server", which points at this machine by default (the server stand-in in stubs/).
 */
public class AppEnvironment {

    public static final String SERVER_URL = System.getProperty("peekaboo.server", "http://localhost:8089/");

    public String getRoute_phone_verify() {
        return SERVER_URL + "phone/verify";
    }

    public String getRoute_pin_verify() {
        return SERVER_URL + "phone/pin";
    }

    // The user id and "&limit=" are appended by the caller.
    public String getRoute_getUsers() {
        return SERVER_URL + "users?userId=";
    }
}
