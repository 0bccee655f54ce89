/*
 * Builds LiteRT-LM conversation configs through reflection. `createConversation` starts from a
 * default `ConversationConfig`, swaps in a sampler through the SDK's positional `copy`, and asks
 * the engine to create the conversation. `createToolConversationConfig` builds a full tool-turn
 * config in one `copy`. `createSamplerConfig` makes the sampler for both paths. A failure while
 * applying the sampler falls back to the unchanged defaults, while other failures in
 * `createConversation` surface as `IllegalStateException`.
 */
package com.solvadex.valence.ai;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.List;

final class LiteRtLmConversationFactory {
  private LiteRtLmConversationFactory() {}

  static Object createConversation(Object engine, int topK, double topP, double temperature, int seed) {
    try {
      Class<?> configClass = LiteRtLmReflection.findClass("ConversationConfig");
      Object builder = configClass.getConstructor().newInstance();
      // `withSamplerConfig` never throws. On failure it hands back the builder unchanged, so the
      // conversation is still created, with the SDK's default sampling.
      builder = withSamplerConfig(builder, topK, topP, temperature, seed);

      return LiteRtLmReflection.invokeMethod(engine, "createConversation", builder);
    } catch (Exception e) {
      // A missing class, a missing constructor or a failing `createConversation` is wrapped here
      // with its cause kept.
      throw new IllegalStateException("Failed to create LiteRT-LM conversation: " + e.getMessage(), e);
    }
  }

  private static Object withSamplerConfig(Object builder, int topK, double topP, double temperature, int seed) {
    try {
      Object samplerConfig = createSamplerConfig(topK, topP, temperature, seed);

      // `copy` is positional. Every current value is read back and passed in the SDK's argument
      // order, so only the sampler slot changes. A change in argument order or count makes the
      // call fail and triggers the fallback below.
      Object systemInstruction = LiteRtLmReflection.invokeMethod(builder, "getSystemInstruction");
      Object initialMessages = LiteRtLmReflection.invokeMethod(builder, "getInitialMessages");
      Object tools = LiteRtLmReflection.invokeMethod(builder, "getTools");
      Object automaticToolCalling = LiteRtLmReflection.invokeMethod(builder, "getAutomaticToolCalling");
      Object channels = LiteRtLmReflection.invokeMethod(builder, "getChannels");

      Object copied = LiteRtLmReflection.invokeMethod(
          builder,
          "copy",
          systemInstruction,
          initialMessages,
          tools,
          samplerConfig,
          automaticToolCalling,
          channels,
          LiteRtLmReflection.invokeMethod(builder, "getExtraContext"),
          LiteRtLmReflection.invokeMethod(builder, "getLoraConfig"),
          LiteRtLmReflection.invokeMethod(builder, "getPrefillPrefaceOnInit"),
          LiteRtLmReflection.invokeMethod(builder, "getMaxOutputToken"),
          LiteRtLmReflection.invokeMethod(builder, "getThinkingConfig"),
          LiteRtLmReflection.invokeMethod(builder, "getConstrainedDecoding")
      );
      Log.i("ValenceLiteRt", "SamplerConfig applied: temperature=" + temperature + ", topK=" + topK
          + ", topP=" + topP + ", seed=" + seed);
      return copied;
    } catch (Exception e) {
      // This warning is the only sign that the sampler settings were dropped. The call still
      // succeeds.
      Log.w("ValenceLiteRt", "SamplerConfig NOT applied; falling back to SDK defaults: " + e.getMessage());
      return builder;
    }
  }

  private static Object createSamplerConfig(int topK, double topP, double temperature, int seed)
      throws Exception {
    Class<?> samplerClass = LiteRtLmReflection.findClass("SamplerConfig");
    // The constructor is looked up by its exact primitive signature (int, double, double, int).
    // Float topP and temperature from callers widen to double at the call, and `newInstance`
    // unboxes the boxed arguments.
    Constructor<?> samplerConstructor = samplerClass.getConstructor(
        int.class, double.class, double.class, int.class);
    return samplerConstructor.newInstance(topK, topP, temperature, seed);
  }

  // Builds a tool-turn config from the SDK defaults: the given system text,
  // history and tools, the sampler, automatic tool calling off and thinking off.
  static Object createToolConversationConfig(String systemText, List<Object> initialMessages,
      List<Object> tools, int topK, double topP, double temperature, int seed) throws Exception {
    // The fresh default config is only read for default values. Following `withSamplerConfig`'s
    // argument order, the final `Boolean.FALSE` sits in the constrained-decoding slot, so
    // constrained decoding is also off.
    Object defaults = LiteRtLmReflection.findClass("ConversationConfig").getConstructor().newInstance();
    // This is a 12-argument positional copy. Channels, extra context, LoRA config, prefill preface
    // and max output token are carried over from a fresh default config. A null systemText passes
    // a null instruction.
    return LiteRtLmReflection.invokeMethod(
        defaults,
        "copy",
        systemText != null ? LiteRtLmReflection.createContents(systemText) : null,
        initialMessages,
        tools,
        createSamplerConfig(topK, topP, temperature, seed),
        Boolean.FALSE,
        LiteRtLmReflection.invokeMethod(defaults, "getChannels"),
        LiteRtLmReflection.invokeMethod(defaults, "getExtraContext"),
        LiteRtLmReflection.invokeMethod(defaults, "getLoraConfig"),
        LiteRtLmReflection.invokeMethod(defaults, "getPrefillPrefaceOnInit"),
        LiteRtLmReflection.invokeMethod(defaults, "getMaxOutputToken"),
        LiteRtLmReflection.createThinkingConfig(false, 0),
        Boolean.FALSE
    );
  }
}
