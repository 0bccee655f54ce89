package com.solvadex.valence.ai;

import java.io.Closeable;
import java.util.function.Function;

public final class LiteRtLmBridge implements Closeable {
    private static final String TAG = "ValenceLiteRt";
    static final String TURNS_SENTINEL = "\u001ETURNS\u001E";

    private final Object gate = new Object();
    private String cacheDir;
    private Object engine;
    private ConversationHandle activeConversation;
    // Number of conversations currently in flight against `engine`. Engine
    // closes are deferred while this is above zero. Guarded by `gate`.
    private int inFlightCount;
    // Engines whose close was requested while a turn was still in flight;
    // closed once inFlightCount drops back to zero.
    private final java.util.List<Object> pendingEngineCloses = new java.util.ArrayList<>();
    private Object activeStreamCallback;
    private volatile String lastBenchmark;
    private volatile boolean lastTurnCapped;

    private void captureBenchmark(ConversationHandle handle) {
        if (handle == null) return;
        // Read the benchmark while this bridge still holds the conversation.
        String summary = LiteRtLmReflection.readBenchmark(handle.conversation);
        lastBenchmark = summary;
        if (summary != null) {
            android.util.Log.i(TAG, "benchmark: " + summary);
        }
    }

    // Benchmark summary of the last captured turn; null means none was available.
    public String getLastBenchmark() {
        return lastBenchmark;
    }

    // True when the last stream was stopped because it reached maxOutputToken;
    // reset at the start of every stream.
    public boolean wasLastTurnCapped() {
        return lastTurnCapped;
    }

    // Stop sequences the runtime reported, as tracked by LiteRtLmTurnRenderer.
    public String getObservedStopSequences() {
        return LiteRtLmTurnRenderer.getObservedStopSequences();
    }

    // Drops the cached backend verdicts; returns the count reported by
    // LiteRtLmReflection.
    public static int forgetBackendVerdicts(String cacheDir) {
        return LiteRtLmReflection.forgetBackendVerdicts(cacheDir);
    }

    public void initialize(String modelPath, String cacheDir, int maxCachedTokens) {
        this.cacheDir = cacheDir;
        CloseTargets previous;
        synchronized (gate) {
            previous = detachStateLocked();
        }
        previous.close();

        synchronized (gate) {
            engine = LiteRtLmReflection.createEngine(modelPath, cacheDir, maxCachedTokens);
        }
    }

    public String generate(
            String systemPrompt,
            float temperature,
            int topK,
            float topP,
            int maxTokens
    ) {
        return generate(systemPrompt, temperature, topK, topP, maxTokens, null);
    }

    // One generation call per LiteRT-LM turn; a fresh conversation is opened
    // every time.
    public String generate(
            String systemPrompt,
            float temperature,
            int topK,
            float topP,
            int maxTokens,
            LiteRtLmProgressListener progress
    ) {
        return generate(systemPrompt, temperature, topK, topP, maxTokens, progress, 0, null, 0);
    }

    // Sync generate with an output cap, thinking flag and engine token
    // override passed through to the plain sync turn.
    public String generate(
            String systemPrompt,
            float temperature,
            int topK,
            float topP,
            int maxTokens,
            LiteRtLmProgressListener progress,
            int maxOutputToken,
            Boolean thinkingEnabled,
            int engineMaxTokenOverride
    ) {
        return runSyncTurn(
            LiteRtLmSyncTurn.plain(
                systemPrompt,
                temperature,
                topK,
                topP,
                maxTokens,
                maxOutputToken,
                thinkingEnabled,
                engineMaxTokenOverride
            ),
            progress
        );
    }

    // Native-tool turn: the tool declarations are passed along with the turn
    // payload and the reply is returned as the envelope JSON.
    public String generateWithTools(
        String payloadJson,
        String declarationsJson,
        float temperature,
        int topK,
        float topP,
        int maxTokens,
        LiteRtLmProgressListener progress,
        int maxOutputToken,
        Boolean thinkingEnabled,
        int engineMaxTokenOverride
    ) {
        return runSyncTurn(
            LiteRtLmSyncTurn.tools(
                payloadJson,
                declarationsJson,
                temperature,
                topK,
                topP,
                maxTokens,
                maxOutputToken,
                thinkingEnabled,
                engineMaxTokenOverride
            ),
            progress
        );
    }

    // The shared sync-turn lifecycle: opens a fresh conversation under the
    // gate, returns the unbuildable envelope when none could be opened, polls
    // progress while the send runs, and logs timing.
    private String runSyncTurn(LiteRtLmSyncTurn turn, LiteRtLmProgressListener progress) {
        long overallStart = System.nanoTime();
        ConversationHandle stale;
        ConversationHandle conversationHandle;
        long createMillis;
        synchronized (gate) {
            ensureInitialized();
            stale = detachActiveConversationLocked();
            Object openedConversation = turn.open(engine);
            conversationHandle = openedConversation != null
                ? new ConversationHandle(openedConversation)
                : null;
            if (conversationHandle != null) {
                activeConversation = conversationHandle;
                beginInFlight(conversationHandle);
            }
            createMillis = (System.nanoTime() - overallStart) / 1_000_000L;
        }
        closeConversationQuietly(stale);
        if (conversationHandle == null) {
            return turn.unbuildableEnvelope();
        }

        long sendStart = System.nanoTime();
        Thread progressPoller = progress == null
            ? null
            : startProgressPoller(conversationHandle, progress, sendStart);
        try {
            Object message = turn.send(conversationHandle.conversation);
            return message == null ? "" : message.toString();
        } catch (Exception exception) {
            // Rethrow the innermost cause.
            Throwable base = exception;
            while (base.getCause() != null && base.getCause() != base) {
                base = base.getCause();
            }
            if (base instanceof RuntimeException) {
                throw (RuntimeException) base;
            }
            throw new IllegalStateException(base.getMessage(), base);
        } finally {
            if (progressPoller != null) {
                progressPoller.interrupt();
            }
            long sendMillis = (System.nanoTime() - sendStart) / 1_000_000L;
            android.util.Log.i(
                TAG,
                "generate timing: createConversation=" + createMillis + "ms, sendMessage=" + sendMillis
            );
            captureBenchmark(conversationHandle);
            endInFlight(conversationHandle);
            closeConversationReference(conversationHandle);
        }
    }

    public void stream(
            String systemPrompt,
            float temperature,
            int topK,
            float topP,
            int maxTokens,
            LiteRtLmResponseListener listener
    ) {
        stream(systemPrompt, temperature, topK, topP, maxTokens, listener, 0);
    }

    // Streams one turn through a fresh session. With `maxOutputToken` > 0
    // every chunk counts as one token; at the cap a separate thread cancels
    // the conversation and settles the listener as completed.
    // `activeStreamCallback` keeps the callback object referenced while the
    // stream runs.
    public void stream(
            String systemPrompt,
            float temperature,
            int topK,
            float topP,
            int maxTokens,
            LiteRtLmResponseListener listener,
            int maxOutputToken
    ) {
        Object streamEngine;
        ConversationHandle stale;
        ConversationHandle runningConversation;
        synchronized (gate) {
            ensureInitialized();
            streamEngine = engine;
            stale = detachActiveConversationLocked();
            runningConversation = new ConversationHandle(
                LiteRtLmReflection.createSession(streamEngine, topK, topP, temperature, maxTokens)
            );
            activeConversation = runningConversation;
            beginInFlight(runningConversation);
        }
        closeConversationQuietly(stale);
        String streamInput = systemPrompt == null ? "" : systemPrompt;
        boolean sessionRenderedPrompt = false;
        if (streamInput.startsWith(TURNS_SENTINEL)) {
            // A turns payload is rendered through the artifact's own template;
            // an unrenderable payload refuses the turn.
            String rendered = LiteRtLmTurnRenderer.render(
                streamEngine,
                streamInput.substring(TURNS_SENTINEL.length())
            );
            if (rendered == null || rendered.isEmpty()) {
                endInFlight(runningConversation);
                closeConversationReference(runningConversation);
                listener.onError(
                    "The on-device model's chat template could not be read, so this turn was not sent. Reinstalling the model usually clears it."
                );
                return;
            }
            streamInput = rendered;
            sessionRenderedPrompt = true;
        }
        // Otherwise the SDK renders the single message; the raw input is the
        // fallback when it cannot.
        String renderedPrompt = sessionRenderedPrompt
            ? streamInput
            : LiteRtLmReflection.renderPromptForSession(streamEngine, streamInput);
        if (renderedPrompt == null) {
            renderedPrompt = streamInput;
        }
        android.util.Log.i(
            TAG,
            "stream: session input " + (sessionRenderedPrompt
                ? "rendered per-turn from the artifact's own template"
                : "rendered by the SDK from a single message")
                + ", chars=" + renderedPrompt.length()
        );
        // Reset per-turn state so an earlier turn's cap or benchmark is not
        // reported for this one.
        lastTurnCapped = false;
        lastBenchmark = null;
        java.util.concurrent.atomic.AtomicInteger capTokens =
            maxOutputToken > 0 ? new java.util.concurrent.atomic.AtomicInteger() : null;
        java.util.concurrent.atomic.AtomicBoolean capTripped =
            maxOutputToken > 0 ? new java.util.concurrent.atomic.AtomicBoolean() : null;
        java.util.concurrent.atomic.AtomicBoolean streamSettled =
            new java.util.concurrent.atomic.AtomicBoolean();
        Object responseCallback = LiteRtLmReflection.createResponseCallback(
            chunk -> {
                if (capTripped != null && capTripped.get()) {
                    return;
                }
                listener.onChunk(chunk);
                if (capTokens != null
                    && capTokens.incrementAndGet() >= maxOutputToken
                    && capTripped.compareAndSet(false, true)) {
                    lastTurnCapped = true;
                    android.util.Log.i(
                        TAG,
                        "stream: output cap reached at " + maxOutputToken + " tokens; asking the engine to stop"
                    );
                    // Cancel on a separate thread rather than the SDK's
                    // callback thread. The CAS on streamSettled lets exactly
                    // one terminal signal reach the listener.
                    Thread watcher = new Thread(() -> {
                        LiteRtLmReflection.cancelConversation(runningConversation.conversation);
                        if (streamSettled.compareAndSet(false, true)) {
                            listener.onCompleted();
                            finishSessionOffCallbackThread(runningConversation);
                        }
                    }, "litertlm-stream-cap");
                    watcher.setDaemon(true);
                    watcher.start();
                }
            },
            () -> {
                // A run the cap already settled must not complete twice.
                if (!streamSettled.compareAndSet(false, true)) return;
                listener.onCompleted();
                finishSessionOffCallbackThread(runningConversation);
            },
            error -> {
                if (capTripped != null) {
                    if (capTripped.get()) {
                        // After the cap fired, an error from the cancel
                        // settles the stream as completed.
                        if (streamSettled.compareAndSet(false, true)) {
                            listener.onCompleted();
                            finishSessionOffCallbackThread(runningConversation);
                        }
                        return;
                    }
                }
                if (!streamSettled.compareAndSet(false, true)) {
                    return;
                }
                listener.onError(error);
                finishSessionOffCallbackThread(runningConversation);
            }
        );
        synchronized (gate) {
            activeStreamCallback = responseCallback;
        }
        try {
            LiteRtLmReflection.sessionGenerateContentStream(runningConversation.conversation, renderedPrompt, responseCallback);
        } catch (RuntimeException error) {
            releaseStreamCallback();
            endInFlight(runningConversation);
            closeConversationReference(runningConversation);
            listener.onError(error.getMessage() == null ? "LiteRT-LM streaming failed." : error.getMessage());
        }
    }

    public void streamWithTools(
        String payloadJson,
        String declarationsJson,
        float temperature,
        int topK,
        float topP,
        int maxTokens,
        int maxOutputToken,
        Boolean thinkingEnabled,
        int engineMaxTokenOverride,
        LiteRtLmToolStreamListener listener
    ) {
        LiteRtLmToolStreamTurn.run(
            this,
            declarationsJson,
            payloadJson,
            temperature,
            topK,
            topP,
            maxTokens,
            maxOutputToken,
            thinkingEnabled,
            engineMaxTokenOverride,
            listener
        );
    }

    // The open-and-register half of a native-tool stream: opens the
    // conversation, builds its cancel action and registers both under the
    // gate. Returns the now-active handle for LiteRtLmToolStreamTurn to drive.
    Object openAndRegisterToolStream(
        LiteRtLmToolTurnParts turn,
        Function<Object, Runnable> cancelFactory
    ) throws Exception {
        ConversationHandle stale;
        ConversationHandle handle;
        synchronized (gate) {
            ensureInitialized();
            stale = detachActiveConversationLocked();
            Object opened = turn.open(engine);
            handle = new ConversationHandle(opened, cancelFactory.apply(opened));
            activeConversation = handle;
            beginInFlight(handle);
        }
        closeConversationQuietly(stale);
        return handle;
    }

    void pinToolStreamCallback(Object callback) {
        synchronized (gate) {
            activeStreamCallback = callback;
        }
    }

    // Shared tail of a tool stream: drops the callback pin, captures the
    // benchmark, ends the in-flight mark and closes the conversation.
    void finishToolStream(Object handle) {
        ConversationHandle finishing = (ConversationHandle) handle;
        releaseStreamCallback();
        captureBenchmark(finishing);
        endInFlight(finishing);
        closeConversationReference(finishing);
    }

    // Tears the session down on its own daemon thread instead of the SDK's
    // callback thread.
    private void finishSessionOffCallbackThread(ConversationHandle finishing) {
        Thread closer = new Thread(() -> {
            long start = System.nanoTime();
            releaseStreamCallback();
            captureBenchmark(finishing);
            endInFlight(finishing);
            closeConversationReference(finishing);
            android.util.Log.i(
                TAG,
                "stream: session teardown took "
                    + (System.nanoTime() - start) / 1_000_000L
            );
        }, "litertlm-session-finish");
        closer.setDaemon(true);
        closer.start();
    }

    // For a stalled stream: detaches the active conversation, ends its
    // in-flight mark, cancels it and closes it even if the cancel throws.
    public void finalizeStalledStream() {
        ConversationHandle stalled;
        synchronized (gate) {
            stalled = detachActiveConversationLocked();
        }
        releaseStreamCallback();
        if (stalled != null) {
            captureBenchmark(stalled);
            endInFlight(stalled);
            long start = System.nanoTime();
            try {
                stalled.cancel();
                android.util.Log.i(
                    TAG,
                    "stalled-stream: cancel took "
                        + (System.nanoTime() - start) / 1_000_000L
                );
            } finally {
                closeConversationQuietly(stalled);
                android.util.Log.i(
                    TAG,
                    "stalled-stream: cancel+close took "
                        + (System.nanoTime() - start) / 1_000_000L
                );
            }
        }
    }

    private void releaseStreamCallback() {
        synchronized (gate) {
            activeStreamCallback = null;
        }
    }

    public static boolean hasBackend(String backend) {
        return LiteRtLmReflection.hasBackend(backend);
    }

    public String getActiveBackendName() {
        return LiteRtLmReflection.getActiveBackendName();
    }

    public String getBackendSelectionLog() {
        return LiteRtLmReflection.getBackendSelectionLog();
    }

    // Detaches and cancels the active conversation. The close runs even if
    // the cancel throws, and is only recorded while a generation is still in
    // flight.
    public void cancelActiveConversation() {
        ConversationHandle active;
        synchronized (gate) {
            active = detachActiveConversationLocked();
        }
        if (active != null) {
            try {
                active.cancel();
            } finally {
                closeConversationQuietly(active);
            }
        }
    }

    @Override
    public void close() {
        CloseTargets targets;
        synchronized (gate) {
            targets = detachStateLocked();
        }
        targets.close();
    }

    private void ensureInitialized() {
        if (engine == null) {
            throw new IllegalStateException("LiteRT-LM engine is not initialized.");
        }
    }

    private CloseTargets detachStateLocked() {
        CloseTargets targets = new CloseTargets(engine, activeConversation);
        engine = null;
        activeConversation = null;
        return targets;
    }

    private ConversationHandle detachActiveConversationLocked() {
        ConversationHandle conversation = activeConversation;
        activeConversation = null;
        return conversation;
    }

    // Closes a conversation, first clearing the active reference if it still
    // points at it.
    private void closeConversationReference(ConversationHandle runningConversation) {
        ConversationHandle closeNow = null;
        synchronized (gate) {
            if (activeConversation == runningConversation) {
                closeNow = detachActiveConversationLocked();
            }
        }
        if (closeNow != null) {
            closeConversationQuietly(closeNow);
        } else {
            closeConversationQuietly(runningConversation);
        }
    }

    // Polls progress while the conversation is in flight and no close has
    // been requested.
    private Thread startProgressPoller(
        ConversationHandle conversation,
        LiteRtLmProgressListener progress,
        long startNanos
    ) {
        return LiteRtLmProgressPoller.start(
            conversation.conversation,
            progress,
            startNanos,
            () -> {
                synchronized (gate) {
                    return conversation.inFlight && !conversation.closeRequested;
                }
            });
    }

    // Marks the conversation in flight at generation start, so closes
    // requested meanwhile are deferred.
    private void beginInFlight(ConversationHandle conversation) {
        if (conversation == null) return;
        synchronized (gate) {
            conversation.inFlight = true;
            inFlightCount++;
        }
    }

    // Ends the in-flight mark and closes deferred engines once no generation
    // is left in flight.
    private void endInFlight(ConversationHandle conversation) {
        if (conversation == null) return;
        java.util.List<Object> closeNow = null;
        synchronized (gate) {
            if (!conversation.inFlight) return;
            conversation.inFlight = false;
            inFlightCount--;
            if (inFlightCount <= 0 && !pendingEngineCloses.isEmpty()) {
                closeNow = new java.util.ArrayList<>(pendingEngineCloses);
                pendingEngineCloses.clear();
            }
        }
        if (closeNow == null) return;
        for (Object pending : closeNow) {
            LiteRtLmReflection.closeQuietly(pending);
        }
    }

    // Closes a retired engine only when no generation is in flight; otherwise
    // defers the close to endInFlight.
    private void closeEngineQuietly(Object engineToClose) {
        if (engineToClose == null) return;
        synchronized (gate) {
            if (inFlightCount > 0) {
                pendingEngineCloses.add(engineToClose);
                android.util.Log.i(TAG, "teardown: engine close DEFERRED (inFlightCount=" + inFlightCount + ")");
                return;
            }
        }
        android.util.Log.i(TAG, "teardown: engine close (native) starting");
        LiteRtLmReflection.closeQuietly(engineToClose);
        android.util.Log.i(TAG, "teardown: engine close (native) done");
    }

    // Closes a conversation unless its generation is still in flight; in that
    // case the request is only recorded in closeRequested.
    private void closeConversationQuietly(ConversationHandle conversation) {
        if (conversation == null) return;
        synchronized (gate) {
            if (conversation.inFlight) {
                conversation.closeRequested = true;
                android.util.Log.i(TAG, "teardown: conversation close DEFERRED (in flight)");
                return;
            }
        }
        long start = System.nanoTime();
        conversation.close();
        android.util.Log.i(TAG, "teardown: conversation close (native) took " + (System.nanoTime() - start) / 1_000_000L);
    }

    private static final class ConversationHandle {
        private final Object conversation;
        private final Runnable customCancel;
        private boolean inFlight;
        // Set when a close was requested while a generation was in flight;
        // stops the progress poller.
        private boolean closeRequested;

        private ConversationHandle(Object conversation) {
            this(conversation, null);
        }

        // A tool-calling stream supplies its own cancel action; otherwise the
        // conversation is cancelled through LiteRtLmReflection.
        private ConversationHandle(Object conversation, Runnable customCancel) {
            this.conversation = conversation;
            this.customCancel = customCancel;
        }

        private void cancel() {
            if (customCancel != null) {
                customCancel.run();
                return;
            }
            LiteRtLmReflection.cancelConversation(conversation);
        }

        private void close() {
            LiteRtLmReflection.closeQuietly(conversation);
        }
    }

    private final class CloseTargets {
        private final Object engine;
        private final ConversationHandle activeConversation;

        private CloseTargets(Object engine, ConversationHandle activeConversation) {
            this.engine = engine;
            this.activeConversation = activeConversation;
        }

        private void close() {
            long start = System.nanoTime();
            boolean hasConv;
            boolean convInFlight;
            int inFlight;
            int pendingEngines;
            synchronized (gate) {
                hasConv = activeConversation != null;
                convInFlight = activeConversation != null && activeConversation.inFlight;
                inFlight = inFlightCount;
                pendingEngines = pendingEngineCloses.size();
            }
            android.util.Log.i(
                TAG,
                "teardown: begin conversation=" + hasConv
                    + " conversationInFlight=" + convInFlight
                    + " inFlightCount=" + inFlight
                    + " pendingEngineCloses=" + pendingEngines
            );
            closeConversationQuietly(activeConversation);
            long afterConv = System.nanoTime();
            android.util.Log.i(TAG, "teardown: conversation close returned in " + (afterConv - start) / 1_000_000L);
            closeEngineQuietly(engine);
            android.util.Log.i(TAG, "teardown: engine close returned in " + (System.nanoTime() - afterConv) / 1_000_000L);
        }
    }
}
