// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: receives
// a session's streamed text, then onDone or onError.
package com.google.ai.edge.litertlm;

public interface ResponseCallback {
    void onNext(String text);

    void onDone();

    void onError(Throwable throwable);
}
