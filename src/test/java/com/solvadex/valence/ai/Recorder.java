/*
 * Implements all three listener interfaces, so one object serves as a response, tool-stream or
 * progress listener. Text callbacks go to chunks and text and release firstChunk. Every terminal
 * callback goes through end, which records a labelled string and releases ended. Tests block on
 * awaitFirstChunk to act in the middle of a turn, and on awaitEnd for the outcome. Callbacks
 * arrive on other threads, which is why the lists are CopyOnWriteArrayList. The static helpers
 * give each test its own model file and cache folder under target/bridge-tests.
 */
package com.solvadex.valence.ai;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Records what the bridge hands a listener, as the managed app's listeners receive it.
final class Recorder implements LiteRtLmResponseListener, LiteRtLmToolStreamListener, LiteRtLmProgressListener {
    /**
     * text and reasoning are plain StringBuilders. The synchronized chunk callbacks are what keep
     * concurrent appends apart.
     */
    final StringBuilder text = new StringBuilder();
    final StringBuilder reasoning = new StringBuilder();
    final List<String> chunks = new CopyOnWriteArrayList<>();
    final List<String> terminals = new CopyOnWriteArrayList<>();
    final List<Integer> tokenCounts = new CopyOnWriteArrayList<>();
    private final CountDownLatch firstChunk = new CountDownLatch(1);
    private final CountDownLatch ended = new CountDownLatch(1);

    // A bridge initialized on a model file and cache folder of its own under target/.
    static LiteRtLmBridge bridge(String name) throws IOException {
        LiteRtLmBridge bridge = new LiteRtLmBridge();
        bridge.initialize(model(name).getPath(), cache(name), 0);
        return bridge;
    }

    // A model file in a folder of its own, emptied of an earlier run's verdicts.
    static File model(String name) throws IOException {
        File dir = new File("target/bridge-tests/" + name);
        // listFiles returns null when the cache folder doesn't exist yet, as on a first run. The
        // loop then gets an empty array.
        File[] cached = new File(dir, "cache").listFiles();
        for (File file : cached == null ? new File[0] : cached) file.delete();
        dir.mkdirs();
        File model = new File(dir, "model.litertlm");
        // createNewFile leaves an existing file as it is. An empty file is enough for initialize.
        model.createNewFile();
        return model;
    }

    static String cache(String name) {
        return "target/bridge-tests/" + name + "/cache";
    }

    @Override public synchronized void onChunk(String chunk) { chunks.add(chunk); text.append(chunk); firstChunk.countDown(); }
    /**
     * Tool-stream text goes through onChunk, so plain and tool streams fill the same chunks and
     * text.
     */
    @Override public synchronized void onText(String chunk) { onChunk(chunk); }
    @Override public synchronized void onReasoning(String chunk) { reasoning.append(chunk); }
    /**
     * Not synchronized. The list is safe for concurrent adds on its own.
     */
    @Override public void onTokenCount(int tokenCount, long elapsedMs) { tokenCounts.add(tokenCount); }
    @Override public void onCompleted() { end("completed"); }
    @Override public void onCompleted(String envelope) { end("completed " + envelope); }
    @Override public void onError(String message) { end("error " + message); }
    @Override public void onFailed(String message) { end("failed " + message); }
    @Override public void onCancelled() { end("cancelled"); }
    @Override public void onUnbuildable(String envelope) { end("unbuildable " + envelope); }

    /**
     * Repeats aren't blocked. Every terminal is recorded so that awaitEnd can fail on a second
     * one.
     */
    private void end(String terminal) {
        terminals.add(terminal);
        ended.countDown();
    }

    void awaitFirstChunk() throws InterruptedException {
        // The 10-second limit turns a turn that never produces a chunk into a failed test rather
        // than a hang.
        assertTrue("no chunk arrived", firstChunk.await(10, TimeUnit.SECONDS));
    }

    // The single terminal callback.
    String awaitEnd() throws InterruptedException {
        assertTrue("the turn never ended", ended.await(10, TimeUnit.SECONDS));
        // Labels are "completed", "completed <envelope>", "error <message>", "failed <message>",
        // "cancelled" and "unbuildable <envelope>".
        assertTrue("more than one terminal callback: " + terminals, terminals.size() == 1);
        return terminals.get(0);
    }
}
