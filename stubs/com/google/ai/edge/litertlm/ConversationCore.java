// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the part
// of a conversation that takes whole messages (Conversation adds the forms that take Contents and
// its chat template). It runs no model: the reply repeats the text of the latest user or tool
// message a word per token; when the latest user text names a declared tool, the reply calls that
// tool, its arguments the JSON object that follows the name (none: {}); with thinking on, a
// "thought" channel comes first, computed from the input.
package com.google.ai.edge.litertlm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ConversationCore {
    final ConversationConfig config;
    final Decoder decoder;
    // Words of the system instruction and initial messages, counted with the first turn.
    private int contextTokens;

    ConversationCore(Engine engine, ConversationConfig config) {
        this.config = config;
        this.decoder = new Decoder(engine);
        if (config.systemInstruction != null) contextTokens += Decoder.words(config.systemInstruction.allText()).size();
        for (Message message : config.initialMessages) {
            contextTokens += Decoder.words(message.getContents().allText()).size();
        }
    }

    // The options at index 2 to 4 and 7 are ones the stand-in doesn't take; callers pass null.
    public Message sendMessage(Message message, Map<String, ?> extraContext, Object option2, Object option3,
            Object option4, Integer maxOutputToken, ThinkingConfig thinkingConfig, Object option7) {
        return reply(message, maxOutputToken, thinkingConfig, null);
    }

    // Streams the reply on a thread of its own: a frame per token to onMessage, then onDone, or
    // onError once when the turn fails or is cancelled.
    public void sendMessageAsync(Message message, MessageCallback callback, Map<String, ?> extraContext,
            Object option3, Object option4, Object option5, Integer maxOutputToken, ThinkingConfig thinkingConfig,
            Object option8) {
        decoder.checkOpen();
        Decoder.inBackground("litertlm-conversation", () -> reply(message, maxOutputToken, thinkingConfig,
                callback::onMessage), callback::onDone, callback::onError);
    }

    public int getTokenCount() {
        return decoder.tokenCount();
    }

    public BenchmarkInfo getBenchmarkInfo() {
        return decoder.benchmark();
    }

    public void cancelProcess() {
        decoder.cancel();
    }

    public void close() {
        decoder.close();
    }

    synchronized Message reply(Message input, Integer maxOutputToken, ThinkingConfig thinking, Consumer<Message> frames) {
        decoder.checkOpen();
        String text = input.getContents().allText();
        int inputWords = Decoder.words(text).size();
        int promptTokens = contextTokens + inputWords;
        contextTokens = 0;
        List<Message> tokens = new ArrayList<>();
        ThinkingConfig thinkingConfig = thinking != null ? thinking : config.thinkingConfig;
        if (thinkingConfig != null && thinkingConfig.enabled
                && (config.channels == null || config.channels.contains("thought"))) {
            List<String> thought = Decoder.chunks("The input has " + inputWords + " words: "
                    + (text.length() > 40 ? text.substring(0, 40) : text));
            int budget = thinkingConfig.budget > 0 ? Math.min(thinkingConfig.budget, thought.size()) : thought.size();
            for (String chunk : thought.subList(0, budget)) tokens.add(frame("", chunk, null));
        }
        ToolCall call = "user".equals(input.getRole()) ? toolCallIn(text) : null;
        if (call != null) {
            tokens.add(frame("", null, call));
        } else {
            for (String chunk : Decoder.chunks(text)) tokens.add(frame(chunk, null, null));
        }
        StringBuilder replyText = new StringBuilder();
        StringBuilder replyThought = new StringBuilder();
        List<ToolCall> calls = new ArrayList<>();
        decoder.run(promptTokens, tokens, maxOutputToken != null ? maxOutputToken : config.maxOutputToken, frame -> {
            replyText.append(frame.getContents().text());
            replyThought.append(frame.getChannels().getOrDefault("thought", ""));
            calls.addAll(frame.getToolCalls());
            if (frames != null) frames.accept(frame);
        });
        if (config.automaticToolCalling && !calls.isEmpty()) {
            ToolCall made = calls.get(0);
            String result = toolNamed(made.getName()).openApiTool.execute(new JSONObject(made.getArguments()).toString());
            return reply(Message.Companion.tool(Contents.Companion.of(new Content.ToolResponse(made.getName(), result))),
                    maxOutputToken, thinking, frames);
        }
        Map<String, String> channels = replyThought.length() == 0
                ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("thought", replyThought.toString());
        return new Message("model", Contents.Companion.of(replyText.toString()), calls, channels,
                Collections.<String, Object>emptyMap());
    }

    private static Message frame(String text, String thought, ToolCall call) {
        return new Message("model", Contents.Companion.of(text),
                call == null ? Collections.<ToolCall>emptyList() : Collections.singletonList(call),
                thought == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("thought", thought),
                Collections.<String, Object>emptyMap());
    }

    private ToolKt.Tool toolNamed(String name) {
        for (Object tool : config.tools) {
            if (tool instanceof ToolKt.Tool && ((ToolKt.Tool) tool).name.equals(name)) return (ToolKt.Tool) tool;
        }
        throw new IllegalStateException("No tool named " + name + ".");
    }

    private ToolCall toolCallIn(String text) {
        for (Object tool : config.tools) {
            if (!(tool instanceof ToolKt.Tool)) continue;
            String name = ((ToolKt.Tool) tool).name;
            Matcher named = Pattern.compile("(?<!\\w)" + Pattern.quote(name) + "(?!\\w)").matcher(text);
            if (!named.find()) continue;
            Map<String, Object> arguments = new LinkedHashMap<>();
            String rest = text.substring(named.end()).trim();
            if (rest.startsWith("{")) {
                try {
                    JSONObject json = (JSONObject) new JSONTokener(rest).nextValue();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        arguments.put(key, json.get(key));
                    }
                } catch (JSONException malformed) {
                    arguments.clear();
                }
            }
            return new ToolCall(name, arguments);
        }
        return null;
    }
}
