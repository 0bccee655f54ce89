/*
 * Covers the decisions the bridge's jobs rest on. Backend selection is driven by verdict files
 * seeded into the cache before initialize. The four outcomes of
 * LiteRtLmTurnRenderer.deriveHandOver are checked. Delta extraction from tool-stream frames is
 * reached through reflection. close must wait for an in-flight turn, and tool-turn history must
 * replay an assistant's tool calls and the tool's result. Each case uses its own folder from
 * Recorder, so verdicts from one case never reach another.
 */
package com.solvadex.valence.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The rules that the bridge's jobs rest on.
@RunWith(RobolectricTestRunner.class)
public class LiteRtLmBridgeRulesTest {
    /**
     * Cache files carry the model file's name and the SDK tag. Files seeded with this prefix are
     * therefore the ones initialize looks for when the model is model.litertlm.
     */
    private static final String PREFIX = "litertlm_model.litertlm_sdk" + LiteRtLmReflection.SDK_TAG + "_";

    // Initializes a bridge on a cache folder that holds the given files beforehand.
    private static LiteRtLmBridge initializeWith(String name, String file, String... lines) throws Exception {
        // Recorder.model empties the cache folder first, so the seeded file is the only verdict
        // present.
        File model = Recorder.model(name);
        File cache = new File(Recorder.cache(name));
        cache.mkdirs();
        Files.write(new File(cache, file).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        LiteRtLmBridge bridge = new LiteRtLmBridge();
        bridge.initialize(model.getPath(), cache.getPath(), 0);
        return bridge;
    }

    @Test
    public void backendSelectionFollowsTheCachedVerdicts() throws Exception {
        String cpu = "CPU|true|100.0|400.0|0|10|probed";
        // Probe lines are pipe-separated, with the backend first and the decode rate third. GPU at
        // 110.0 against CPU at 100.0 loses. The log gives both rates and the line's last field,
        // "probed".
        LiteRtLmBridge slowGpu = initializeWith("slow-gpu", PREFIX + "probes.txt", "GPU|true|110.0|900.0|0|10|probed", cpu);
        assertEquals("CPU", slowGpu.getActiveBackendName());
        assertTrue(slowGpu.getBackendSelectionLog(),
            slowGpu.getBackendSelectionLog().contains("GPU=rejected: slower than CPU (110.0 vs 100.0 tok/s; probed)"));

        // A faster GPU wins, and this machine, which has none, then fails to rebuild it.
        IllegalStateException rebuild = assertThrows(IllegalStateException.class,
            () -> initializeWith("fast-gpu", PREFIX + "probes.txt", "GPU|true|116.0|900.0|0|10|probed", cpu));
        // At 116.0 against 100.0 the cached GPU verdict wins. Rebuilding a GPU engine then fails
        // on this machine, and initialize throws instead of falling back.
        assertTrue(rebuild.getMessage(), rebuild.getMessage().startsWith("Winning backend GPU failed on rebuild"));
        // A fresh bridge still reports the failed run's log, so the selection log outlives the
        // instance that wrote it.
        assertTrue(new LiteRtLmBridge().getBackendSelectionLog().contains("GPU=SELECTED (fastest measured: decode 116.0"));

        // A leftover GPU marker holding "attempting GPU" is read as a crash on an earlier launch,
        // so GPU is skipped without being tried.
        LiteRtLmBridge leftover = initializeWith("leftover", PREFIX + "gpu_unsupported.marker", "attempting GPU");
        assertTrue(leftover.getBackendSelectionLog(), leftover.getBackendSelectionLog().contains(
            "GPU=skipped (the app died while trying this backend on an earlier launch)"));

        // A rate of "fast" doesn't parse, so the cache doesn't decide for GPU. The log then shows
        // the same "rejected at init" entry that a cache-free run on this machine produces.
        LiteRtLmBridge unparsable = initializeWith("unparsable", PREFIX + "probes.txt", "GPU|true|fast|900.0|0|10|probed");
        assertTrue(unparsable.getBackendSelectionLog(),
            unparsable.getBackendSelectionLog().contains("GPU=rejected at init: "));
        // The fast-gpu bridge was never returned, because its initialize threw, so only these
        // three are closed.
        for (LiteRtLmBridge bridge : new LiteRtLmBridge[] {slowGpu, leftover, unparsable}) bridge.close();
    }

    @Test
    public void handOverHasFourOutcomes() {
        String opener = "<start_of_turn>model\n";
        // The second render "A<thought></thought>" extends the first "A" by "<thought></thought>".
        // The outcome is thinkingOff, and the text is the opener plus that suffix.
        LiteRtLmTurnRenderer.HandOver off = LiteRtLmTurnRenderer.deriveHandOver("A", opener, "A<thought></thought>");
        assertEquals("thinkingOff", off.outcome);
        assertEquals(opener + "<thought></thought>", off.text);
        // Identical renders mean the flag changed nothing.
        assertEquals("flagNoEffect", LiteRtLmTurnRenderer.deriveHandOver("A", opener, "A").outcome);
        // "AB" and "AC" diverge after "A", so neither render extends the other. The outcome is
        // templateIgnoresFlag, with the bare opener as text.
        LiteRtLmTurnRenderer.HandOver ignored = LiteRtLmTurnRenderer.deriveHandOver("AB", opener, "AC");
        assertEquals("templateIgnoresFlag", ignored.outcome);
        assertEquals(opener, ignored.text);
        // Null renders give notDerived.
        assertEquals("notDerived", LiteRtLmTurnRenderer.deriveHandOver("A", null, null).outcome);
    }

    @Test
    public void toolStreamFramesMayBeCumulativeOrDeltas() throws Exception {
        // Builds a turn through its private constructor with null parts, method and flag.
        // listenerRef is then pointed at a Recorder, so onMessage can be driven alone, with no
        // bridge or engine.
        Constructor<LiteRtLmToolStreamTurn> create = LiteRtLmToolStreamTurn.class.getDeclaredConstructor(
            LiteRtLmToolTurnParts.class, Method.class, int.class, Boolean.class, int.class);
        create.setAccessible(true);
        LiteRtLmToolStreamTurn turn = create.newInstance(null, null, 0, null, 0);
        Field listener = LiteRtLmToolStreamTurn.class.getDeclaredField("listenerRef");
        listener.setAccessible(true);
        Recorder recorder = new Recorder();
        listener.set(turn, recorder);
        Method onMessage = LiteRtLmToolStreamTurn.class.getDeclaredMethod("onMessage", Object.class);
        onMessage.setAccessible(true);
        // The SDK's Message.Companion is found by name through LiteRtLmReflection. Its
        // model(frame) wraps each frame as a model message.
        Object messages = LiteRtLmReflection.findClass("Message").getField("Companion").get(null);
        for (String frame : new String[] {"Hel", "Hello", " world", "Hello world!", ""}) {
            onMessage.invoke(turn, LiteRtLmReflection.invokeMethod(messages, "model", frame));
        }
        // Trace of the frames. "Hel" is sent whole. "Hello" extends the text so far, so only "lo"
        // is sent. " world" doesn't extend it, so it is taken as a delta and sent whole. "Hello
        // world!" extends "Hello world", so "!" is sent. "" adds nothing and sends no chunk.
        assertEquals("[Hel, lo,  world, !]", recorder.chunks.toString());
    }

    @Test
    public void closeWaitsForTheTurnInFlight() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("deferred-close");
        Recorder turn = new Recorder();
        String prompt = "a b c d e f g h i j k l m n o p q r s t u v w x y z";
        bridge.stream(prompt, 0.7f, 40, 0.9f, 1, turn);
        // close is called only after the first chunk, so the turn is surely in flight when the
        // engine is asked to close.
        turn.awaitFirstChunk();
        bridge.close();
        // The turn still ends normally with the whole prompt echoed, so the deferred close waited
        // instead of cutting the stream.
        assertEquals("completed", turn.awaitEnd());
        assertEquals(prompt, turn.text.toString());
        assertTrue(ShadowLog.getLogsForTag("ValenceLiteRt").toString().contains("teardown: engine close DEFERRED"));
    }

    @Test
    public void toolTurnsReplayAnAssistantsToolCallsAndTheToolsResult() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("replay");
        String declarations = "[{\"name\":\"get_weather\"}]";
        String asked = "{\"role\":\"user\",\"content\":\"get_weather {\\\"city\\\":\\\"Oslo\\\"}\"}";
        // argumentsJson is a JSON string holding the arguments. %s lets the malformed case below
        // reuse the same message.
        String called = "{\"role\":\"assistant\",\"content\":\"\",\"toolCalls\":[{\"id\":\"od-0\",\"name\":\"get_weather\","
            + "\"argumentsJson\":%s}]}";
        String answered = "\"input\":{\"role\":\"tool\",\"toolName\":\"get_weather\",\"content\":\"Sunny, 20 C\"}";
        String turns = "{\"initialMessages\":[" + asked + "," + String.format(called, "\"{\\\"city\\\":\\\"Oslo\\\"}\"")
            + "]," + answered + "}";
        // The input is the tool's result, and the reply text is expected to be that result, with
        // no new tool calls.
        JSONObject envelope = new JSONObject(bridge.generateWithTools(turns, declarations, 0.7f, 40, 0.9f, 1, null, 0, null, 0));
        assertEquals("Sunny, 20 C", envelope.getString("text"));
        assertEquals(0, envelope.getJSONArray("toolCalls").length());
        // The assistant message is logged under the role model, after the user message.
        assertTrue(ShadowLog.getLogsForTag("ValenceLiteRt").toString().contains("initialRoles=[user,model]"));

        // "{city" isn't valid JSON. The conversation can't be built, and the envelope reports
        // stage factory instead of the call throwing.
        String malformed = "{\"initialMessages\":[" + asked + "," + String.format(called, "\"{city\"") + "]," + answered + "}";
        JSONObject unbuildable = new JSONObject(bridge.generateWithTools(malformed, declarations, 0.7f, 40, 0.9f, 1, null, 0, null, 0));
        assertEquals("factory", unbuildable.getJSONObject("unbuildable").getString("stage"));
        bridge.close();
    }
}
