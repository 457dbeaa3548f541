/*
 * Stand-in for the Tingyun (NetworkBench) APM annotation
 * com.networkbench.agent.impl.instrumentation.NBSInstrumented, which the agent's build plugin puts
 * on classes it has instrumented. It marks a class and does nothing else.
 */
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NBSInstrumented {
}
