// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a
// conversation. It adds to ConversationCore the forms that take Contents as a user message, and
// the stand-in's own chat template: each message renders as "<start_of_turn>{role}\n{text}
// <end_of_turn>\n" (no break before the closer); a user message also opens the model's turn, and
// with "enable_thinking" false in its context an empty thought block follows that opener.
package com.google.ai.edge.litertlm;

import java.util.Map;

public final class Conversation extends ConversationCore {
    static final String TURN_OPEN = "<start_of_turn>";
    static final String TURN_CLOSE = "<end_of_turn>\n";
    private static final String EMPTY_THOUGHT = "<thought></thought>\n";

    Conversation(Engine engine, ConversationConfig config) {
        super(engine, config);
    }

    public Message sendMessage(Contents contents, Map<String, ?> extraContext) {
        return sendMessage(contents, extraContext, null, null, null, null, null, null);
    }

    public Message sendMessage(Contents contents, Map<String, ?> extraContext, Object option2, Object option3,
            Object option4, Integer maxOutputToken, ThinkingConfig thinkingConfig, Object option7) {
        return reply(Message.Companion.of("user", contents), maxOutputToken, thinkingConfig, null);
    }

    public String renderMessageIntoString(Message message, Map<String, ?> extraContext) {
        StringBuilder out = turn(new StringBuilder(), message.getRole(), message.getContents().allText());
        if ("user".equals(message.getRole())) {
            out.append(TURN_OPEN).append("model\n");
            Object thinking = config.extraContext.get("enable_thinking");
            if (message.extraContext.containsKey("enable_thinking")) thinking = message.extraContext.get("enable_thinking");
            if (extraContext.containsKey("enable_thinking")) thinking = extraContext.get("enable_thinking");
            if (Boolean.FALSE.equals(thinking)) out.append(EMPTY_THOUGHT);
        }
        return out.toString();
    }

    // The system instruction and the initial messages, as the template renders them.
    public String renderPrefaceIntoString() {
        StringBuilder out = new StringBuilder();
        if (config.systemInstruction != null) turn(out, "system", config.systemInstruction.allText());
        for (Message message : config.initialMessages) turn(out, message.getRole(), message.getContents().allText());
        return out.toString();
    }

    private static StringBuilder turn(StringBuilder out, String role, String text) {
        return out.append(TURN_OPEN).append(role).append('\n').append(text).append(TURN_CLOSE);
    }
}
