/*
 * Stand-in for the Tingyun (NetworkBench) APM agent class com.networkbench.agent.impl.NBSAppAgent.
 * The real agent reports performance data to Tingyun's servers; this stand-in only keeps the
 * settings it is given and starts nothing.
 */
package com.networkbench.agent.impl;

import android.content.Context;

public class NBSAppAgent {

    private static NBSAppAgent instance;

    private final String licenseKey;
    private boolean locationServiceEnabled;
    private boolean started;

    private NBSAppAgent(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public static NBSAppAgent setLicenseKey(String licenseKey) {
        instance = new NBSAppAgent(licenseKey);
        return instance;
    }

    public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
        this.locationServiceEnabled = enabled;
        return this;
    }

    /** Tracing does nothing here: the agent is only marked as started. */
    public void startInApplication(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return instance != null && instance.started;
    }
}
