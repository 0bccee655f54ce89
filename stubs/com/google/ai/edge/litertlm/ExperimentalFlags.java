// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: its
// process-wide switches; benchmark accounting is off until enabled.
package com.google.ai.edge.litertlm;

public final class ExperimentalFlags {
    public static final ExperimentalFlags INSTANCE = new ExperimentalFlags();

    private volatile boolean enableBenchmark;

    private ExperimentalFlags() {}

    public void setEnableBenchmark(boolean enabled) {
        enableBenchmark = enabled;
    }

    boolean benchmarkEnabled() {
        return enableBenchmark;
    }
}
