// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a
// session's settings.
package com.google.ai.edge.litertlm;

public final class SessionConfig {
    final SamplerConfig samplerConfig;

    public SessionConfig() {
        this(null, null);
    }

    public SessionConfig(SamplerConfig samplerConfig, LoraConfig loraConfig) {
        this.samplerConfig = samplerConfig;
    }
}
