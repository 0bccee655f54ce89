// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: sampling
// settings. The stand-in does not sample: its replies follow from the input alone.
package com.google.ai.edge.litertlm;

public final class SamplerConfig {
    private final int topK;
    private final double topP;
    private final double temperature;
    private final int seed;

    public SamplerConfig(int topK, double topP, double temperature, int seed) {
        this.topK = topK;
        this.topP = topP;
        this.temperature = temperature;
        this.seed = seed;
    }

    @Override
    public String toString() {
        return "SamplerConfig(topK=" + topK + ", topP=" + topP + ", temperature=" + temperature
                + ", seed=" + seed + ")";
    }
}
