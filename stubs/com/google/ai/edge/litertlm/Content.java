// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: one part
// of a message: text, or the response of a tool.
package com.google.ai.edge.litertlm;

public abstract class Content {
    private Content() {}

    // What the part says, as the stand-in reads it back.
    abstract String asText();

    public static final class Text extends Content {
        private final String text;

        public Text(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        String asText() {
            return text;
        }
    }

    public static final class ToolResponse extends Content {
        final String name;
        final Object response;

        public ToolResponse(String name, Object response) {
            this.name = name;
            this.response = response;
        }

        @Override
        String asText() {
            return String.valueOf(response);
        }
    }
}
