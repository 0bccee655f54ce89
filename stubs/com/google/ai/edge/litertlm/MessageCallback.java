// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: receives
// a conversation's streamed frames, then onDone or onError.
package com.google.ai.edge.litertlm;

public interface MessageCallback {
    void onMessage(Message message);

    void onDone();

    void onError(Throwable throwable);
}
