// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: one
// input of a session.
package com.google.ai.edge.litertlm;

public abstract class InputData {
    private InputData() {}

    public static final class Text extends InputData {
        final String text;

        public Text(String text) {
            this.text = text;
        }
    }
}
