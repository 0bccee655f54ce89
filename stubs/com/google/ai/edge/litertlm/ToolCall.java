// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a call
// of a declared tool, by name, with its arguments.
package com.google.ai.edge.litertlm;

import java.util.Map;

public final class ToolCall {
    private final String name;
    private final Map<String, ?> arguments;

    public ToolCall(String name, Map<String, ?> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public Map<String, ?> getArguments() {
        return arguments;
    }
}
