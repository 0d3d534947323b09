package com.nordalio.api;

/**
 * The vendor server's settings: its base URL, the request timeout and how much of the traffic is logged.
 * The system property "ugi.server" points the base URL at another server.
 */
public class UgiServer {

    public enum DebugLevels { None, OneLine, Full }

    static final String DEFAULT_BASE_URL = "https://api.vendor.example";

    private static UgiServer sSingleton;

    private DebugLevels debugLevel = DebugLevels.None;

    public static UgiServer getSingleton() {
        if (sSingleton == null) {
            sSingleton = new UgiServer();
        }
        return sSingleton;
    }

    public void setDebugLevel(DebugLevels level) {
        debugLevel = level;
    }

    DebugLevels getDebugLevel() {
        return debugLevel;
    }

    public String getBaseUrl() {
        return System.getProperty("ugi.server", DEFAULT_BASE_URL);
    }

    public int getTimeoutSeconds() {
        return 30;
    }
}
