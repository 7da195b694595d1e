package com.e1c.mobile;

/**
 * Start-up state shared by the engine and the Java side.
 */
public final class Starter {
    public static final String tag = "1C:Enterprise";
    /**
     * Volatile so a value set on one thread is seen on the others without locking.
     */
    private static volatile boolean initialized;

    private Starter() {
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
