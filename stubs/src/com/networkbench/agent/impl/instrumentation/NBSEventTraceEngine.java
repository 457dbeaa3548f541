/*
 * Stand-in for the Tingyun (NetworkBench) APM class
 * com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine, whose calls the agent's build
 * plugin inserts around click handlers. Tracing does nothing here.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSEventTraceEngine {

    private NBSEventTraceEngine() {
    }

    public static void onClickEventEnter(View view, Object target) {
    }

    public static void onClickEventExit() {
    }

    public static void onItemClickEnter(View view, int position, Object target) {
    }

    public static void onItemClickExit() {
    }
}
