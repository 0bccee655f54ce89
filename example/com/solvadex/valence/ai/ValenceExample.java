/*
 * Runs the model bridge end to end under Robolectric and prints what each call returns. It first
 * creates the app's Android components, then initializes a LiteRtLmBridge on an empty model file.
 * It then runs plain generation, generation with tools, a plain stream, a turns-payload stream and
 * a tool stream. The prompt comes from the "prompt" system property. Streaming calls return at
 * once and report through listeners, so each one waits on a one-count CountDownLatch that the
 * listener's terminal callback releases. The bridge is closed last.
 */
package com.solvadex.valence.ai;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.solvadex.valence.DocJobForegroundService;
import com.solvadex.valence.RestartTrampoline;
import com.solvadex.valence.ValenceQsTileService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import teldevel.NativeRippleCommitGate_Drawn;

// The example: does the managed app's part, under Robolectric as Android. Run it as the README says:
//   mvn -q test -Dtest=ValenceExample -Dsurefire.failIfNoSpecifiedTests=false -Dprompt="..."
@RunWith(RobolectricTestRunner.class)
public class ValenceExample {
    /**
     * One tool declaration, get_weather, with a single string parameter city. Both tool calls
     * below pass it as their declarations.
     */
    private static final String TOOLS = "[{\"name\":\"get_weather\",\"description\":\"The weather of a city\","
        + "\"parameters\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}]";

    @Test
    public void run() throws Exception {
        String prompt = System.getProperty("prompt", "");
        // An absent or empty property falls back to a prompt in the same "get_weather {json}"
        // shape that the bridge tests use to produce a tool call.
        if (prompt.isEmpty()) prompt = "Before we go, get_weather {\"city\":\"Oslo\"} please";

        // Android creates the components from the manifest; their callbacks go to managed code,
        // which doesn't run here, so none is called.
        Robolectric.buildService(DocJobForegroundService.class).create();
        Robolectric.buildService(ValenceQsTileService.class).create();
        Robolectric.buildActivity(RestartTrampoline.class).get();
        // NativeRippleCommitGate_Drawn is built with new rather than through Robolectric, as
        // ComponentsTest does too.
        new NativeRippleCommitGate_Drawn();
        System.out.println("components created: DocJobForegroundService, ValenceQsTileService, RestartTrampoline, "
            + "NativeRippleCommitGate_Drawn");

        // An empty file is enough. initialize rejects only a path that doesn't exist, and the
        // bridge tests expect "Model file not found" in that case.
        File dir = new File("target/example");
        dir.mkdirs();
        File model = new File(dir, "model.litertlm");
        model.createNewFile();
        LiteRtLmBridge bridge = new LiteRtLmBridge();
        // initialize writes its backend verdicts into the cache folder (a probe file and a GPU
        // marker, per the bridge tests). A rerun of the example reads them back.
        bridge.initialize(model.getPath(), new File(dir, "cache").getPath(), 0);
        System.out.println("backend: " + bridge.getActiveBackendName());
        System.out.println("selection: " + bridge.getBackendSelectionLog());

        // Every call below passes the same sampling arguments: 0.7f, 40, 0.9f, 1.
        System.out.println("generate: " + bridge.generate(prompt, 0.7f, 40, 0.9f, 1));
        System.out.println("benchmark: " + bridge.getLastBenchmark());

        // JSONObject.quote adds the surrounding quotes and escapes the prompt, so any prompt text
        // still gives valid JSON.
        String payload = "{\"system\":\"You may call tools.\",\"initialMessages\":[],"
            + "\"input\":{\"role\":\"user\",\"content\":" + JSONObject.quote(prompt) + "}}";
        System.out.println("generateWithTools: " + bridge.generateWithTools(payload, TOOLS, 0.7f, 40, 0.9f, 1, null, 0, null, 0));

        System.out.println("stream: " + stream(bridge, prompt));
        System.out.println("stream of turns: " + stream(bridge, LiteRtLmBridge.TURNS_SENTINEL
            + "system\u001FBe brief.\u001Euser\u001F" + prompt));
        System.out.println("stop sequences: " + bridge.getObservedStopSequences().replace("\u001F", " | "));

        StringBuilder text = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        StringBuilder end = new StringBuilder();
        // Exactly one of the four terminal callbacks below counts the latch down.
        CountDownLatch done = new CountDownLatch(1);
        bridge.streamWithTools(payload, TOOLS, 0.7f, 40, 0.9f, 1, 0, true, 0, new LiteRtLmToolStreamListener() {
            @Override public void onText(String chunk) { text.append(chunk); }
            @Override public void onReasoning(String chunk) { reasoning.append(chunk); }
            @Override public void onCompleted(String envelope) { end.append(envelope); done.countDown(); }
            @Override public void onFailed(String message) { end.append("failed: ").append(message); done.countDown(); }
            @Override public void onCancelled() { end.append("cancelled"); done.countDown(); }
            @Override public void onUnbuildable(String envelope) { end.append(envelope); done.countDown(); }
        });
        // The await result is ignored. If nothing ends the turn within 30 seconds, the next line
        // prints whatever has arrived so far.
        done.await(30, TimeUnit.SECONDS);
        System.out.println("streamWithTools: reasoning \"" + reasoning + "\", text \"" + text + "\", envelope " + end);
        System.out.println("benchmark: " + bridge.getLastBenchmark());
        bridge.close();
    }

    /**
     * Collects a plain stream's chunks into one string and appends any error in brackets. It
     * returns once onCompleted or onError fires, or after 30 seconds.
     */
    private static String stream(LiteRtLmBridge bridge, String input) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        bridge.stream(input, 0.7f, 40, 0.9f, 1, new LiteRtLmResponseListener() {
            @Override public void onChunk(String chunk) { out.append(chunk); }
            @Override public void onCompleted() { done.countDown(); }
            @Override public void onError(String message) { out.append(" [error: ").append(message).append(']'); done.countDown(); }
        });
        done.await(30, TimeUnit.SECONDS);
        return out.toString();
    }
}
