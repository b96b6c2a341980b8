/*
 * Replacement (stubs/, see README) for AgentWeb's web client: only the choice MainActivity names.
 */
package com.just.agentweb;

public class DefaultWebClient {

    public enum OpenOtherPageWays {
        ASK
    }
}
