// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a
// session's settings. The stand-in neither samples nor has adapters, so it keeps none of them.
package com.google.ai.edge.litertlm;

public final class SessionConfig {
    public SessionConfig() {}

    public SessionConfig(SamplerConfig samplerConfig, LoraConfig loraConfig) {}
}
