// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: whether a
// turn thinks, and for how many tokens at most (0: no limit).
package com.google.ai.edge.litertlm;

public final class ThinkingConfig {
    final boolean enabled;
    final int budget;

    public ThinkingConfig(boolean enabled) {
        this(enabled, 0);
    }

    public ThinkingConfig(boolean enabled, int budget) {
        this.enabled = enabled;
        this.budget = budget;
    }
}
