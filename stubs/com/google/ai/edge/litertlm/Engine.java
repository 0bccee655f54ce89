// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the
// engine. It loads no weights: initialize checks that the model file exists and that the backend
// is there, and the conversations and sessions it opens answer from their input.
package com.google.ai.edge.litertlm;

import java.io.File;

public final class Engine {
    final EngineConfig config;
    private volatile boolean initialized;
    private volatile boolean closed;
    private double initTimeInSecond;

    public Engine(EngineConfig config) {
        this.config = config;
    }

    public void initialize() {
        long start = System.nanoTime();
        if (config.backend instanceof Backend.GPU) {
            throw new IllegalStateException("No GPU device is available on this machine.");
        }
        if (config.modelPath == null || !new File(config.modelPath).isFile()) {
            throw new IllegalArgumentException("Model file not found: " + config.modelPath);
        }
        initTimeInSecond = (System.nanoTime() - start) / 1e9;
        initialized = true;
    }

    public Conversation createConversation(ConversationConfig conversationConfig) {
        checkOpen();
        return new Conversation(this, conversationConfig);
    }

    public Session createSession(SessionConfig sessionConfig) {
        checkOpen();
        return new Session(this);
    }

    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("The engine is closed.");
        if (!initialized) throw new IllegalStateException("The engine is not initialized.");
    }

    double initTimeInSecond() {
        return initTimeInSecond;
    }
}
