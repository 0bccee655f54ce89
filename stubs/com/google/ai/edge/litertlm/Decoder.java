// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the
// stand-in's decode loop, shared by conversations and sessions. It runs no model: one word is one
// token, handed on TOKEN_MILLIS apart so that progress and a cancel can be seen mid-turn, and the
// turn is measured for BenchmarkInfo.
package com.google.ai.edge.litertlm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class Decoder {
    static final long TOKEN_MILLIS = 5;

    private final Engine engine;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicInteger tokenCount = new AtomicInteger();
    private volatile boolean closed;
    private volatile BenchmarkInfo benchmark;

    Decoder(Engine engine) {
        this.engine = engine;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    // The text's words as streamed chunks: each after the first keeps the space before it.
    static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        for (String word : words(text)) chunks.add(chunks.isEmpty() ? word : " " + word);
        return chunks;
    }

    // Prefills promptTokens, then decodes the tokens in order, at most cap of them (null: all).
    // Throws when the turn is cancelled, or its conversation or engine closed, before it ends.
    <T> void run(int promptTokens, List<T> tokens, Integer cap, Consumer<T> onToken) {
        long start = System.nanoTime();
        int total = tokenCount.addAndGet(promptTokens);
        Integer limit = engine.config.maxNumTokens;
        if (limit != null && total > limit) {
            throw new IllegalStateException("The input reaches " + total + " tokens, over the engine's " + limit + ".");
        }
        long firstToken = start;
        int decoded = 0;
        try {
            for (T token : tokens) {
                if (cap != null && decoded >= cap) break;
                Thread.sleep(TOKEN_MILLIS);
                if (cancelled.get()) throw new CancellationException("The process was cancelled.");
                if (closed || engine.isClosed()) throw new IllegalStateException("Closed mid-turn.");
                if (decoded++ == 0) firstToken = System.nanoTime();
                tokenCount.incrementAndGet();
                onToken.accept(token);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new CancellationException("The process was interrupted.");
        } finally {
            cancelled.set(false);
        }
        benchmark = new BenchmarkInfo(engine.initTimeInSecond(), (firstToken - start) / 1e9, promptTokens, decoded,
                (System.nanoTime() - start) / 1e9);
    }

    // Runs a streamed turn on a thread of its own, then onDone, or onError once when it fails.
    static void inBackground(String name, Runnable turn, Runnable onDone, Consumer<Throwable> onError) {
        Thread thread = new Thread(() -> {
            try {
                turn.run();
            } catch (RuntimeException failure) {
                onError.accept(failure);
                return;
            }
            onDone.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    int tokenCount() {
        return tokenCount.get();
    }

    BenchmarkInfo benchmark() {
        if (!ExperimentalFlags.INSTANCE.benchmarkEnabled()) {
            throw new IllegalStateException("Benchmark accounting is not enabled.");
        }
        return benchmark;
    }

    void cancel() {
        cancelled.set(true);
    }

    void close() {
        closed = true;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("Closed.");
        engine.checkOpen();
    }
}
