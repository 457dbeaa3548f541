/*
 * Stand-in for the Tingyun (NetworkBench) APM class
 * com.networkbench.agent.impl.instrumentation.NBSInstrumentation. The real one wraps a
 * URLConnection to measure it; here the connection is handed on unchanged.
 */
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {

    private NBSInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
