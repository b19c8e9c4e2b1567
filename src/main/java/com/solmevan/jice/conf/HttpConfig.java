package com.solmevan.jice.conf;

/**
 * Network settings of the SDK: the analytics server's address and the debug switch that LOG
 * reads.
 */
public class HttpConfig {

    /**
     * Every tracked event is posted here as gzip JSON. Runs and tests reach another server by
     * pointing this host at it (e.g. the JVM's https proxy setting), not by changing the address.
     */
    private static final String EVENT_SERVER_URL = "https://jice.example/event";

    public static String getEventServerURL() {
        return EVENT_SERVER_URL;
    }

    /**
     * Follows Constant.localDebug, the switch for development logs; false in release.
     */
    public static boolean isDebug() {
        return Constant.localDebug;
    }

}
