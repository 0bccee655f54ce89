package com.solvadex.valence.ai;

import android.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * The built pieces of one tool-calling turn, used by the streaming tool turn
 * ({@link LiteRtLmToolStreamTurn}): the declarations as
 * {@code toolProviders}, the transcript split into the conversation's
 * {@code initialMessages} + the latest {@code inputMessage}, and the system text.
 * Building opens no conversation, so an unbuildable turn can never reach the engine.
 */
final class LiteRtLmToolTurnParts {
    final String systemText;
    final List<Object> initialMessages;
    final List<Object> toolProviders;
    final Object inputMessage;
    private final int topK;
    private final double topP;
    private final double temperature;
    private final int seed;

    private LiteRtLmToolTurnParts(
        String systemText,
        List<Object> initialMessages,
        List<Object> toolProviders,
        Object inputMessage,
        int topK,
        double topP,
        double temperature,
        int seed) {
        this.systemText = systemText;
        this.initialMessages = initialMessages;
        this.toolProviders = toolProviders;
        this.inputMessage = inputMessage;
        this.topK = topK;
        this.topP = topP;
        this.temperature = temperature;
        this.seed = seed;
    }

    static LiteRtLmToolTurnParts build(
        String toolDeclarationsJson,
        String payloadJson,
        float temperature,
        int topK,
        float topP,
        int seed)
        throws Exception {
        // Declarations are parsed before the transcript, and any exception propagates to run,
        // which reports stage "factory".
        List<Object> toolProviders = LiteRtLmToolDeclarations.fromDeclarationsJson(toolDeclarationsJson);
        LiteRtLmToolMessages.ParsedTurns turns = LiteRtLmToolMessages.parse(payloadJson);
        // Logged only after both inputs parsed.
        logPrefix(turns.systemText, toolDeclarationsJson);
        return new LiteRtLmToolTurnParts(
            turns.systemText,
            turns.initialMessages,
            toolProviders,
            turns.inputMessage,
            topK,
            topP,
            temperature,
            seed);
    }

    /** Logs digest fields of the system text and the declarations. Best-effort. */
    private static void logPrefix(String systemText, String toolDeclarationsJson) {
        // Catches Throwable so digest logging can never fail a build; the fallback line is fixed
        // text.
        try {
            Log.i(
                "ValenceLiteRt",
                "tool_turn_prefix "
                    + LiteRtLmTextDigest.field("sys", systemText)
                    + " "
                    + LiteRtLmTextDigest.field("decl", toolDeclarationsJson));
        } catch (Throwable fingerprintFailure) {
            try {
                Log.i(
                    "ValenceLiteRt",
                    "tool_turn_prefix sys_sha=err sys_chars=0 decl_sha=err decl_chars=0");
            } catch (Throwable ignored) {
            }
        }
    }

    /** Open the conversation on the given engine via createConversation. */
    Object open(Object engine) throws Exception {
        // The config is read back and logged before createConversation, so it is on record even
        // when opening throws.
        Object conversationConfig =
            LiteRtLmConversationFactory.createToolConversationConfig(
                systemText, initialMessages, toolProviders, topK, topP, temperature, seed);
        // Log the config read back alongside the input message before opening.
        LiteRtLmConfigReadback.log(conversationConfig, inputMessage);
        return LiteRtLmReflection.invokeMethod(engine, "createConversation", conversationConfig);
    }

    /** The failure envelope for a turn that could not be built or opened; reports the root cause. */
    static String unbuildableEnvelope(String stage, Throwable failure) {
        // Walks to the deepest cause. The self-cause check stops on a throwable that is its own
        // cause.
        Throwable distilled = failure;
        while (distilled.getCause() != null && distilled.getCause() != distilled) {
            distilled = distilled.getCause();
        }
        try {
            JSONObject detail = new JSONObject();
            detail.put("stage", stage);
            // String.valueOf gives the class name plus the message.
            detail.put("cause", String.valueOf(distilled));
            JSONObject envelope = new JSONObject();
            envelope.put("unbuildable", detail);
            return envelope.toString();
        } catch (Exception ignored) {
            // Reached only if JSON building throws; the stage is inserted unescaped.
            return "{\"unbuildable\":{\"stage\":\"" + stage + "\",\"cause\":\"unknown\"}}";
        }
    }
}
