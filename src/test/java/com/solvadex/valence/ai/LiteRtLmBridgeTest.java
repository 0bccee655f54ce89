/*
 * Drives each public entry point of LiteRtLmBridge as the managed app does, and checks the
 * callbacks and the returned JSON. The entry points covered are initialize and the backend
 * verdicts, and generate with progress and benchmark. Also covered are generateWithTools
 * envelopes, stream with caps and turns payloads, and streamWithTools with reasoning, cancellation
 * and unbuildable input. The last group is cancel, finalize and close. Each test gets a bridge on
 * its own folder from Recorder and closes it. Streamed outcomes are read through
 * Recorder.awaitEnd, which also fails on more than one terminal callback.
 */
package com.solvadex.valence.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Jobs 1-9 of the model bridge, driven as the managed app drives it, on the stand-in engine.
@RunWith(RobolectricTestRunner.class)
public class LiteRtLmBridgeTest {
    private static final String WEATHER = "[{\"name\":\"get_weather\",\"description\":\"Weather of a city\"}]";
    /**
     * Ten words repeated 12 times: 120 words with a trailing space. That gives decodeTokens=120
     * below, and it is why replies are compared with the trimmed prompt.
     */
    private static final String LONG_PROMPT = "one two three four five six seven eight nine ten ".repeat(12);

    private static String payload(String system, String input) {
        return "{\"system\":" + JSONObject.quote(system) + ",\"initialMessages\":[],"
            + "\"input\":{\"role\":\"user\",\"content\":" + JSONObject.quote(input) + "}}";
    }

    @Test
    public void initializeSelectsCpuAndReportsEveryBackend() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("initialize");
        assertEquals("CPU", bridge.getActiveBackendName());
        String log = bridge.getBackendSelectionLog();
        // The log lists backends in a fixed order. GOOGLE_TENSOR and NPU come first as
        // unavailable, then GPU, which fails at init on this machine, then CPU as selected.
        assertTrue(log, log.startsWith("GOOGLE_TENSOR=unavailable in this SDK; NPU=unavailable in this SDK; "
            + "GPU=rejected at init: "));
        assertTrue(log, log.contains("CPU=SELECTED (fastest measured: decode "));
        File gpuMarker = new File(Recorder.cache("initialize"),
            "litertlm_model.litertlm_sdk" + LiteRtLmReflection.SDK_TAG + "_gpu_unsupported.marker");
        // The failed GPU attempt leaves its marker file in the cache, and forgetBackendVerdicts
        // counts it later.
        assertTrue(gpuMarker.exists());

        String missing = new File("target/bridge-tests/initialize/absent.litertlm").getPath();
        // Reinitializing the same bridge with a missing model throws. The message carries CPU's
        // rejection and its cause.
        IllegalStateException failure = assertThrows(IllegalStateException.class,
            () -> bridge.initialize(missing, Recorder.cache("initialize"), 0));
        assertTrue(failure.getMessage(), failure.getMessage().contains("CPU=rejected at init: "));
        assertTrue(failure.getMessage(), failure.getMessage().contains("Model file not found"));
    }

    @Test
    public void forgetBackendVerdictsDeletesTheCachedVerdicts() throws Exception {
        Recorder.bridge("forget").close();
        // The probe cache and the GPU marker.
        assertEquals(2, LiteRtLmBridge.forgetBackendVerdicts(Recorder.cache("forget")));
        // One initialize leaves two verdict files, so the first call deletes 2. A second call
        // finds none, and a folder that doesn't exist also gives 0 rather than throwing.
        assertEquals(0, LiteRtLmBridge.forgetBackendVerdicts(Recorder.cache("forget")));
        assertEquals(0, LiteRtLmBridge.forgetBackendVerdicts("target/bridge-tests/no-such-folder"));
        assertTrue(LiteRtLmBridge.hasBackend("CPU"));
        assertFalse(LiteRtLmBridge.hasBackend("NPU"));
    }

    @Test
    public void generateRepliesToThePromptWithProgressAndBenchmark() throws Exception {
        // generate on a bridge that was never initialized throws IllegalStateException.
        assertThrows(IllegalStateException.class,
            () -> new LiteRtLmBridge().generate("hello", 0.7f, 40, 0.9f, 1));
        LiteRtLmBridge bridge = Recorder.bridge("generate");
        Recorder progress = new Recorder();
        String reply = bridge.generate(LONG_PROMPT, 0.7f, 40, 0.9f, 1, progress);
        assertEquals(LONG_PROMPT.trim(), reply);
        assertTrue(ShadowLog.getLogsForTag("ValenceLiteRt").toString().contains("SamplerConfig applied: "));
        // The last progress report must count at least one token. An empty list throws here and
        // fails the test.
        assertTrue(progress.tokenCounts.toString(), progress.tokenCounts.get(progress.tokenCounts.size() - 1) > 0);
        assertTrue(bridge.getLastBenchmark(), bridge.getLastBenchmark().contains(";decodeTokens=120;"));

        // With 2 in the argument after the null listener, the reply stops after two of the three
        // words.
        assertEquals("alpha beta", bridge.generate("alpha beta gamma", 0.7f, 40, 0.9f, 1, null, 2, false, 0));
        bridge.close();
    }

    @Test
    public void generateWithToolsReturnsTheToolCallEnvelope() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("tools");
        JSONObject envelope = new JSONObject(bridge.generateWithTools(
            payload("Answer briefly.", "What is get_weather {\"city\":\"Oslo\"} saying?"), WEATHER,
            0.7f, 40, 0.9f, 1, null, 0, null, 0));
        // The input text "get_weather {json}" yields one call. Its arguments come back as a JSON
        // string, and the first call's id is "od-0".
        JSONObject call = envelope.getJSONArray("toolCalls").getJSONObject(0);
        assertEquals("get_weather", call.getString("name"));
        assertEquals("Oslo", new JSONObject(call.getString("argumentsJson")).getString("city"));
        assertEquals("od-0", call.getString("id"));
        assertFalse(envelope.getBoolean("capped"));

        // A payload without input builds no conversation. The result is an unbuildable envelope at
        // stage factory, not an exception.
        JSONObject unbuildable = new JSONObject(bridge.generateWithTools(
            "{\"initialMessages\":[]}", WEATHER, 0.7f, 40, 0.9f, 1, null, 0, null, 0)).getJSONObject("unbuildable");
        assertEquals("factory", unbuildable.getString("stage"));
        assertTrue(unbuildable.getString("cause"), unbuildable.getString("cause").contains("no input message"));
        bridge.close();
    }

    @Test
    public void streamSendsChunksThenOneCompletionAndStopsAtTheCap() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("stream");
        Recorder whole = new Recorder();
        bridge.stream("stream these four words", 0.7f, 40, 0.9f, 1, whole);
        assertEquals("completed", whole.awaitEnd());
        // Chunks split at spaces and keep the leading space, so joining them restores the prompt
        // exactly.
        assertEquals("[stream,  these,  four,  words]", whole.chunks.toString());
        assertFalse(bridge.wasLastTurnCapped());

        Recorder capped = new Recorder();
        // The trailing 3 caps the turn at three chunks: "one two three". wasLastTurnCapped
        // reflects only the latest turn, which is why it was false just above.
        bridge.stream(LONG_PROMPT, 0.7f, 40, 0.9f, 1, capped, 3);
        assertEquals("completed", capped.awaitEnd());
        assertEquals("one two three", capped.text.toString());
        assertTrue(bridge.wasLastTurnCapped());

        // A prompt shorter than the turns sentinel is a plain prompt.
        Recorder empty = new Recorder();
        bridge.stream("", 0.7f, 40, 0.9f, 1, empty);
        assertEquals("completed", empty.awaitEnd());
        assertEquals("", empty.text.toString());
        bridge.close();
    }

    @Test
    public void streamRendersATurnsPayloadThroughTheModelsTemplate() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("turns");
        Recorder reply = new Recorder();
        // Only the last user turn, "how are you", comes back. The stop sequences are the ones
        // observed from the model's template for this payload.
        bridge.stream(LiteRtLmBridge.TURNS_SENTINEL + "system\u001FBe brief.\u001Euser\u001Fhi\u001Eassistant\u001Fhello"
            + "\u001Euser\u001Fhow are you", 0.7f, 40, 0.9f, 1, reply);
        assertEquals("completed", reply.awaitEnd());
        assertEquals("how are you", reply.text.toString());
        assertEquals("<end_of_turn>\u001F<start_of_turn>model", bridge.getObservedStopSequences());

        Recorder unrenderable = new Recorder();
        bridge.stream(LiteRtLmBridge.TURNS_SENTINEL + "no role separator", 0.7f, 40, 0.9f, 1, unrenderable);
        assertTrue(unrenderable.awaitEnd().startsWith("error The on-device model's chat template could not be read"));
        bridge.close();
    }

    @Test
    public void streamWithToolsSendsDeltasReasoningAndTheEnvelope() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("toolstream");
        Recorder turn = new Recorder();
        bridge.streamWithTools(payload("Be brief.", "tell me the news"), WEATHER, 0.7f, 40, 0.9f, 1, 0, true, 0, turn);
        String completed = turn.awaitEnd();
        assertTrue(completed, completed.startsWith("completed "));
        // substring(10) drops the 10 characters of "completed " and leaves the envelope JSON.
        assertEquals("tell me the news", new JSONObject(completed.substring(10)).getString("text"));
        assertEquals("[tell,  me,  the,  news]", turn.chunks.toString());
        assertEquals("The input has 4 words: tell me the news", turn.reasoning.toString());

        Recorder cancelled = new Recorder();
        bridge.streamWithTools(payload("", LONG_PROMPT), WEATHER, 0.7f, 40, 0.9f, 1, 0, false, 0, cancelled);
        cancelled.awaitFirstChunk();
        // Cancelling a tool stream ends it through onCancelled.
        bridge.cancelActiveConversation();
        assertEquals("cancelled", cancelled.awaitEnd());

        Recorder unbuildable = new Recorder();
        // Declarations that aren't a JSON array make the turn unbuildable. It ends through
        // onUnbuildable with stage factory, not through onFailed.
        bridge.streamWithTools(payload("", "hi"), "{\"name\":\"not an array\"}", 0.7f, 40, 0.9f, 1, 0, null, 0, unbuildable);
        assertTrue(unbuildable.awaitEnd().startsWith("unbuildable {\"unbuildable\":{\"stage\":\"factory\""));
        bridge.close();
    }

    @Test
    public void cancelAndFinalizeStopTheRunningTurn() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("cancel");
        // Cancelling with no turn running must not throw.
        bridge.cancelActiveConversation();
        Recorder cancelled = new Recorder();
        bridge.stream(LONG_PROMPT, 0.7f, 40, 0.9f, 1, cancelled);
        cancelled.awaitFirstChunk();
        bridge.cancelActiveConversation();
        // A cancelled plain stream ends through onError, unlike a tool stream, and before the
        // whole prompt was sent.
        assertTrue(cancelled.awaitEnd(), cancelled.awaitEnd().startsWith("error "));
        assertTrue(cancelled.text.length() < LONG_PROMPT.trim().length());

        Recorder stalled = new Recorder();
        bridge.stream(LONG_PROMPT, 0.7f, 40, 0.9f, 1, stalled);
        stalled.awaitFirstChunk();
        // finalizeStalledStream also ends a running plain stream through onError.
        bridge.finalizeStalledStream();
        assertTrue(stalled.awaitEnd().startsWith("error "));
        bridge.close();
        // After close, the bridge refuses generate just as before initialize.
        assertThrows(IllegalStateException.class, () -> bridge.generate("hello", 0.7f, 40, 0.9f, 1));
    }

    @Test
    public void aSwallowedFirstToolCancelStillEndsCancelled() throws Exception {
        LiteRtLmBridge bridge = Recorder.bridge("swallow");
        // A static switch that drops the first tool-stream cancel. The log must show the bridge
        // issuing a second cancel, and the turn still ends cancelled. finally turns the switch off
        // so later tests aren't affected.
        LiteRtLmDebugControls.debugSwallowFirstToolCancel(true);
        try {
            Recorder turn = new Recorder();
            bridge.streamWithTools(payload("", LONG_PROMPT), WEATHER, 0.7f, 40, 0.9f, 1, 0, false, 0, turn);
            turn.awaitFirstChunk();
            bridge.cancelActiveConversation();
            assertEquals("cancelled", turn.awaitEnd());
            assertTrue(turn.text.length() < LONG_PROMPT.trim().length());
            String log = ShadowLog.getLogsForTag("ValenceLiteRt").toString();
            assertTrue(log.contains("toolstream_debug_first_cancel_swallowed"));
            assertTrue(log.contains("toolstream_recancel_issued"));
        } finally {
            LiteRtLmDebugControls.debugSwallowFirstToolCancel(false);
            bridge.close();
        }
    }
}
