// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a
// conversation's settings. copy returns a config with the given values, in the order of the
// getters.
package com.google.ai.edge.litertlm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConversationConfig {
    final Contents systemInstruction;
    final List<Message> initialMessages;
    final List<?> tools;
    final SamplerConfig samplerConfig;
    final boolean automaticToolCalling;
    final List<String> channels;
    final Map<String, ?> extraContext;
    final LoraConfig loraConfig;
    final Boolean prefillPrefaceOnInit;
    final Integer maxOutputToken;
    final ThinkingConfig thinkingConfig;
    // Accepted for the SDK's shape; the stand-in decodes nothing that it would constrain.
    private final Boolean constrainedDecoding;

    public ConversationConfig() {
        this(null, Collections.<Message>emptyList(), Collections.emptyList(), null, true, null,
                Collections.<String, Object>emptyMap(), null, Boolean.FALSE, null, null, Boolean.FALSE);
    }

    private ConversationConfig(Contents systemInstruction, List<Message> initialMessages, List<?> tools,
            SamplerConfig samplerConfig, boolean automaticToolCalling, List<String> channels,
            Map<String, ?> extraContext, LoraConfig loraConfig, Boolean prefillPrefaceOnInit,
            Integer maxOutputToken, ThinkingConfig thinkingConfig, Boolean constrainedDecoding) {
        this.systemInstruction = systemInstruction;
        this.initialMessages = initialMessages;
        this.tools = tools;
        this.samplerConfig = samplerConfig;
        this.automaticToolCalling = automaticToolCalling;
        this.channels = channels;
        this.extraContext = extraContext;
        this.loraConfig = loraConfig;
        this.prefillPrefaceOnInit = prefillPrefaceOnInit;
        this.maxOutputToken = maxOutputToken;
        this.thinkingConfig = thinkingConfig;
        this.constrainedDecoding = constrainedDecoding;
    }

    public ConversationConfig copy(Contents systemInstruction, List<Message> initialMessages, List<?> tools,
            SamplerConfig samplerConfig, boolean automaticToolCalling, List<String> channels,
            Map<String, ?> extraContext, LoraConfig loraConfig, Boolean prefillPrefaceOnInit,
            Integer maxOutputToken, ThinkingConfig thinkingConfig, Boolean constrainedDecoding) {
        return new ConversationConfig(systemInstruction, initialMessages, tools, samplerConfig,
                automaticToolCalling, channels, extraContext, loraConfig, prefillPrefaceOnInit, maxOutputToken,
                thinkingConfig, constrainedDecoding);
    }

    public Contents getSystemInstruction() { return systemInstruction; }
    public List<Message> getInitialMessages() { return initialMessages; }
    public List<?> getTools() { return tools; }
    public SamplerConfig getSamplerConfig() { return samplerConfig; }
    public boolean getAutomaticToolCalling() { return automaticToolCalling; }
    // The channels a reply may carry beside its text; null: all of them.
    public List<String> getChannels() { return channels; }
    public Map<String, ?> getExtraContext() { return extraContext; }
    public LoraConfig getLoraConfig() { return loraConfig; }
    public Boolean getPrefillPrefaceOnInit() { return prefillPrefaceOnInit; }
    public Integer getMaxOutputToken() { return maxOutputToken; }
    public ThinkingConfig getThinkingConfig() { return thinkingConfig; }
    public Boolean getConstrainedDecoding() { return constrainedDecoding; }
}
