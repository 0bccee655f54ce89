// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: an
// engine's settings.
package com.google.ai.edge.litertlm;

public final class EngineConfig {
    final String modelPath;
    final Backend backend;
    final Integer maxNumTokens;

    public EngineConfig(String modelPath, Backend backend, Backend visionBackend, Backend audioBackend,
            Integer maxNumTokens, Integer maxNumImages, String cacheDir) {
        this.modelPath = modelPath;
        this.backend = backend;
        this.maxNumTokens = maxNumTokens;
    }
}
