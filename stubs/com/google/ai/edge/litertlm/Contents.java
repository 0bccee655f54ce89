// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the parts
// of one message.
package com.google.ai.edge.litertlm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Contents {
    public static final Companion Companion = new Companion();

    private final List<Content> contents;

    private Contents(List<Content> contents) {
        this.contents = contents;
    }

    public List<Content> getContents() {
        return contents;
    }

    // The text of the Text parts.
    String text() {
        StringBuilder out = new StringBuilder();
        for (Content part : contents) {
            if (part instanceof Content.Text) out.append(part.asText());
        }
        return out.toString();
    }

    // Everything the parts say, tool responses included.
    String allText() {
        StringBuilder out = new StringBuilder();
        for (Content part : contents) out.append(part.asText());
        return out.toString();
    }

    public static final class Companion {
        private Companion() {}

        public Contents of(String text) {
            return new Contents(Collections.<Content>singletonList(new Content.Text(text)));
        }

        public Contents of(Content... parts) {
            return new Contents(Arrays.asList(parts));
        }
    }
}
