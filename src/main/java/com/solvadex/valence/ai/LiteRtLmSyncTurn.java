package com.solvadex.valence.ai;

import java.lang.reflect.Method;

// A synchronous turn strategy: how the conversation is opened, how the message
// is sent, and whether building the turn failed.
//
//  - plain: no tool payload, so nothing to build. Opens with the sampler
//    config only; sends prompt text.
//  - tools: builds the tool turn parts and resolves the Message-first
//    sendMessage overload up front; a failure there, or while opening, is
//    reported through unbuildableEnvelope().
interface LiteRtLmSyncTurn {
  // The plain (non-tool) turn: opens a conversation with the sampler config and
  // sends the prompt as text.
  static LiteRtLmSyncTurn plain(
      final String prompt,
      final float temperature,
      final int topK,
      final float topP,
      final int seed,
      final int maxOutputToken,
      final Boolean thinkingEnabled,
      final int thinkingBudget) {
    return new LiteRtLmSyncTurn() {
      @Override
      public Object open(Object engineObject) {
        return LiteRtLmConversationFactory.createConversation(engineObject, topK, topP, temperature, seed);
      }

      @Override
      public Object send(Object conversationObject) throws Exception {
        Object response = LiteRtLmReflection.sendMessage(
            conversationObject,
            prompt == null ? "" : prompt,
            maxOutputToken, thinkingEnabled, thinkingBudget);
        // A null response is returned as "" rather than null.
        return response != null ? response.toString() : "";
      }

      @Override
      public String unbuildableEnvelope() {
        // The plain open either returns a conversation or throws, so the owner should never ask
        // here. Reaching this is a programming error.
        throw new IllegalStateException("The plain turn was never unbuildable.");
      }
    };
  }

  // The tool turn: resolved parts, opened per call, and a reflected
  // Message-first send returning the envelope JSON.
  static LiteRtLmSyncTurn tools(
      final String payloadJson,
      final String declarationsJson,
      final float temperature,
      final int topK,
      final float topP,
      final int seed,
      final int maxOutputToken,
      final Boolean thinkingEnabled,
      final int thinkingBudget) {
    return new ToolSyncTurn(payloadJson, declarationsJson, temperature, topK, topP, seed,
        maxOutputToken, thinkingEnabled, thinkingBudget);
  }

  // The opened conversation, or null when the factory could not be built or the
  // open failed; the owner consults unbuildableEnvelope() to tell the two apart.
  Object open(Object engineObject);

  // The turn's response (plain text, or the tool envelope JSON); throws when
  // the send fails after a successful open.
  Object send(Object conversationObject) throws Exception;

  // The unbuildable envelope when the factory or the open failed; the plain
  // turn throws instead.
  String unbuildableEnvelope();

  /**
   * The constructor does all the build work and captures failures instead of throwing. factoryOk
   * is true only when both the parts and the send overload resolved; otherwise unbuildableEnvelope
   * holds the "factory" envelope.
   */
  final class ToolSyncTurn implements LiteRtLmSyncTurn {
    private final int maxOutputToken;
    private final Boolean thinkingEnabled;
    private final int thinkingBudget;
    private LiteRtLmToolTurnParts parts;
    private Method sendMessageMethod;
    private boolean factoryOk;
    private String unbuildableEnvelope;

    ToolSyncTurn(String payloadJson, String declarationsJson, float temperature, int topK, float topP,
                 int seed, int maxOutputToken, Boolean thinkingEnabled, int thinkingBudget) {
      this.maxOutputToken = maxOutputToken;
      this.thinkingEnabled = thinkingEnabled;
      this.thinkingBudget = thinkingBudget;
      try {
        parts = LiteRtLmToolTurnParts.build(declarationsJson, payloadJson, temperature, topK, topP, seed);
        sendMessageMethod = LiteRtLmToolMessages.resolveSendMessageMethod(
            LiteRtLmReflection.findClass("Conversation"));
        factoryOk = true;
      } catch (Exception e) {
        unbuildableEnvelope = LiteRtLmToolTurnParts.unbuildableEnvelope("factory", e);
      }
    }

    @Override
    public Object open(Object engineObject) {
      if (!factoryOk) {
        return null;
      }
      try {
        // Each open creates a fresh conversation from the same prebuilt parts.
        return parts.open(engineObject);
      } catch (Exception e) {
        // This overwrites any earlier envelope with the "open" stage, so the most recent failure
        // wins.
        unbuildableEnvelope = LiteRtLmToolTurnParts.unbuildableEnvelope("open", e);
        return null;
      }
    }

    @Override
    public Object send(Object conversationObject) throws Exception {
      // Valid only after a non-null open, which implies parts and sendMessageMethod are set. Every
      // send reuses the same prebuilt input message.
      return LiteRtLmToolMessages.send(sendMessageMethod, conversationObject,
          parts.inputMessage, maxOutputToken, thinkingEnabled, thinkingBudget);
    }

    @Override
    public String unbuildableEnvelope() {
      return unbuildableEnvelope;
    }
  }
}
