/*
 * Stand-in for the Tingyun (NetworkBench) APM class
 * com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation. The real one times
 * JSON work; here each wrapper hands on to the plain org.json call.
 */
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {

    private NBSJSONObjectInstrumentation() {
    }

    public static String toString(JSONObject object) {
        return object == null ? null : object.toString();
    }
}
