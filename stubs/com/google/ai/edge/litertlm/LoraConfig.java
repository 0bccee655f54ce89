// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: adapter
// settings; the stand-in has no adapters, so the default holds none.
package com.google.ai.edge.litertlm;

public final class LoraConfig {
    public LoraConfig() {}
}
