// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: one
// message of a conversation: its role, its parts, the tool calls of a model reply, and the
// channels (such as "thought") that a reply carries beside its text.
package com.google.ai.edge.litertlm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Message {
    public static final Companion Companion = new Companion();

    private final String role;
    private final Contents contents;
    private final List<ToolCall> toolCalls;
    private final Map<String, String> channels;
    final Map<String, ?> extraContext;

    Message(String role, Contents contents, List<ToolCall> toolCalls, Map<String, String> channels,
            Map<String, ?> extraContext) {
        this.role = role;
        this.contents = contents;
        this.toolCalls = toolCalls;
        this.channels = channels;
        this.extraContext = extraContext;
    }

    public String getRole() {
        return role;
    }

    public Contents getContents() {
        return contents;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public Map<String, String> getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        return contents.text();
    }

    public static final class Companion {
        private Companion() {}

        public Message user(String text) {
            return of("user", Contents.Companion.of(text));
        }

        public Message model(String text) {
            return of("model", Contents.Companion.of(text));
        }

        public Message system(String text) {
            return of("system", Contents.Companion.of(text));
        }

        public Message tool(Contents contents) {
            return of("tool", contents);
        }

        public Message model(Contents contents, List<ToolCall> toolCalls, Map<String, ?> extraContext) {
            return new Message("model", contents, toolCalls, Collections.<String, String>emptyMap(), extraContext);
        }

        static Message of(String role, Contents contents) {
            return new Message(role, contents, Collections.<ToolCall>emptyList(),
                    Collections.<String, String>emptyMap(), Collections.<String, Object>emptyMap());
        }
    }
}
