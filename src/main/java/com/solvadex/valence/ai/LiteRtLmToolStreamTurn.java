package com.solvadex.valence.ai;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.json.JSONArray;

/**
 * Owns ONE streaming tool-calling turn:
 * opens the conversation through {@link LiteRtLmBridge#openAndRegisterToolStream},
 * sends it {@code sendMessageAsync(Message, callback)} with the per-turn output budget
 * and thinking config, and forwards plain-text deltas
 * to {@link LiteRtLmToolStreamListener}. Thought-channel content forwards as
 * {@link LiteRtLmToolStreamListener#onReasoning} deltas; on a frame without a
 * thought channel the listener's {@code onReasoning} is never called.
 *
 * Completion is FIRST-wins: onDone, onError and a failed send are
 * racing observations of the one turn, the first settles it. A cancel
 * silences further emission at once and cancels the conversation.
 */
final class LiteRtLmToolStreamTurn {
    /** Built pieces: declarations, turns, system text, the toolProviders list. */
    private final LiteRtLmToolTurnParts parts;
    /** The resolved {@code sendMessageAsync} seam used to begin streaming. */
    private final Method sendMessageAsyncMethod;
    /** The caller's per-turn output budget; {@code <= 0} = not sent. */
    private final int maxOutputToken;
    /** The per-turn thinking toggle; null = SDK default. */
    private final Boolean thinkingEnabled;
    /** The thinking budget (tokens) when the toggle is present + true. */
    private final int thinkingBudget;

    /**
     * Stored by the open callback before the cancel closure is built, so cancelHandle always sees
     * a conversation.
     */
    private volatile Object conversation;                              // set in the open callback
    /**
     * onMessage and forwardReasoning dereference this without a null check, so run sets it before
     * building or sending the callback.
     */
    private volatile LiteRtLmToolStreamListener listenerRef;                      // set before callback registration

    /**
     * Per-turn latch, so with the debug seam on, only the first cancel of this turn is swallowed
     * and later cancels reach the engine.
     */
    private final AtomicBoolean debugFirstCancelSwallowed = new AtomicBoolean();

    /**
     * Debug seam (default off): when true, the first cancel of a turn is marked as
     * requested but not forwarded to the engine.
     */
    static volatile boolean debugSwallowFirstCancel = false;
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    private final AtomicBoolean settled = new AtomicBoolean();
    /**
     * True while a re-cancel thread is pending, so a burst of post-cancel frames starts at most
     * one re-cancel thread at a time.
     */
    private final AtomicBoolean reCancelInFlight = new AtomicBoolean();
    /**
     * The settle compare-and-set and the re-cancel check-then-cancel both run under this lock, so
     * no re-cancel is issued once the turn has settled.
     */
    private final Object settledGate = new Object();         // cancel-vs-settle + late-emit ordering
    /**
     * The running reply text that text frames are diffed against; finish reads it to build the
     * completion envelope.
     */
    private final StringBuilder accumulatedText = new StringBuilder();
    private volatile JSONArray lastToolCallsJson = new JSONArray();
    private volatile Method channelsMethod;          // resolved getChannels getter; null = not yet resolved
    private volatile boolean channelsMethodUnavailable;      // resolution already failed once — stop trying

    private LiteRtLmToolStreamTurn(
        LiteRtLmToolTurnParts parts,
        Method sendMessageAsyncMethod,
        int maxOutputToken,
        Boolean thinkingEnabled,
        int thinkingBudget) {
        this.parts = parts;
        this.sendMessageAsyncMethod = sendMessageAsyncMethod;
        this.maxOutputToken = maxOutputToken;
        this.thinkingEnabled = thinkingEnabled;
        this.thinkingBudget = thinkingBudget;
    }

    /**
     * Order matters: build the parts, open the conversation, set listenerRef, build and pin the
     * callback, then send. Every failure before the send reports onUnbuildable and returns without
     * sending.
     */
    static void run(
        final LiteRtLmBridge bridge,
        String toolDeclarationsJson,
        String payloadJson,
        float temperature,
        int topK,
        float topP,
        int seed,
        int maxOutputToken,
        Boolean thinkingEnabled,
        int thinkingBudget,
        final LiteRtLmToolStreamListener listener) {
        // Build everything first; an unbuildable turn NEVER opens a
        // conversation and is reported through onUnbuildable, not onFailed.
        final LiteRtLmToolStreamTurn turn;
        try {
            LiteRtLmToolTurnParts parts = LiteRtLmToolTurnParts.build(
                toolDeclarationsJson, payloadJson, temperature, topK, topP, seed);
            Class<?> conversationClass = LiteRtLmReflection.findClass("Conversation");
            Method sendMessageAsync = LiteRtLmToolMessages.resolveSendMessageAsyncMethod(conversationClass);
            turn = new LiteRtLmToolStreamTurn(parts, sendMessageAsync, maxOutputToken, thinkingEnabled, thinkingBudget);
        } catch (Exception failure) {
            listener.onUnbuildable(LiteRtLmToolTurnParts.unbuildableEnvelope("factory", failure));
            return;
        }
        final Object handle;
        try {
            // The open callback stores the conversation and hands the bridge this turn's cancel
            // closure.
            handle = bridge.openAndRegisterToolStream(turn.parts, new Function<Object, Runnable>() {
                @Override
                public Runnable apply(Object conversation) {
                    turn.conversation = conversation;                  // listenerRef set below, before any callback
                    return turn.cancelHandle();
                }
            });
        } catch (Exception failure) {
            listener.onUnbuildable(LiteRtLmToolTurnParts.unbuildableEnvelope("open", failure));
            return;
        }
        // Read back after open returns; this is the value the open callback stored.
        final Object conversation = turn.conversation;
        turn.listenerRef = listener;
        // First-wins: exactly one of onDone/onError/send failure converts to a
        // terminal callback; the latecomer is dropped.
        final AtomicBoolean settled = turn.settled;
        // onDone and onError each settle only if they win the compare-and-set; the loser is
        // dropped.
        Object callback = turn.buildCallback(new Runnable() {
            @Override
            public void run() {
                boolean winner;
                synchronized (turn.settledGate) {
                    winner = settled.compareAndSet(false, true);
                }
                if (winner) {
                    turn.finish(bridge, handle, listener, null);
                }
            }
        }, new LiteRtLmReflection.ErrorConsumer() {
            @Override
            public void accept(String message) {
                boolean winner;
                synchronized (turn.settledGate) {
                    winner = settled.compareAndSet(false, true);
                }
                if (winner) {
                    turn.finish(
                        bridge, handle, listener,
                        message == null ? "LiteRT-LM tool streaming failed." : message);
                }
            }
        });
        bridge.pinToolStreamCallback(callback); // keeps the callback proxy reachable
        try {
            // A send failure is one more competitor in the first-wins race, alongside onDone and
            // onError.
            turn.send(conversation, callback);
        } catch (Exception failure) {
            // A failure inside the SDK arrives wrapped in InvocationTargetException, whose own
            // message is null, so the default failure text is reported below.
            boolean winner;
            synchronized (turn.settledGate) {
                winner = settled.compareAndSet(false, true);
            }
            if (winner) {
                turn.finish(
                    bridge,
                    handle,
                    listener,
                    failure.getMessage() == null
                        ? "LiteRT-LM tool streaming failed."
                        : failure.getMessage());
            }
        }
    }

    /** Releases the stream and delivers the terminal callback on a fresh daemon thread. */
    private void finish(
        final LiteRtLmBridge bridge, final Object handle, final LiteRtLmToolStreamListener listener, final String errorMessage) {
        // Terminal callbacks run on a fresh daemon thread, never on the engine's callback thread
        // or the sending thread. The stream is released before any listener call.
        Thread settle =
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        bridge.finishToolStream(handle);
                        int id = System.identityHashCode(LiteRtLmToolStreamTurn.this);
                        // A requested cancel outranks both error and completion: a cancelled turn
                        // reports onCancelled even if the engine finished normally.
                        if (cancelRequested.get()) {
                            Log.i("ValenceLiteRt", "toolstream_terminal=cancelled turn=" + id);
                            listener.onCancelled();
                            return;
                        }
                        if (errorMessage != null) {
                            Log.i("ValenceLiteRt", "toolstream_terminal=failed turn=" + id);
                            listener.onFailed(errorMessage);
                            return;
                        }
                        // Completion carries the accumulated text plus the last non-empty
                        // tool-call list. If the envelope cannot be built, the turn reports
                        // onFailed instead.
                        try {
                            String envelope = LiteRtLmToolMessages.buildEnvelopeJson(accumulatedText.toString(), lastToolCallsJson);
                            listener.onCompleted(envelope);
                            Log.i("ValenceLiteRt", "toolstream_terminal=completed turn=" + id);
                        } catch (Exception failure) {
                            listener.onFailed("Failed to decode the streamed tool reply: " + failure.getMessage());
                        }
                    }
                },
                "litertlm-toolstream-finish");
        // A daemon thread does not keep the process alive.
        settle.setDaemon(true);
        settle.start();
    }

    /** The cancel closure: marks the cancel as requested and cancels the conversation. */
    private Runnable cancelHandle() {
        return new Runnable() {
            @Override
            public void run() {
                // Set before the debug check, so even a swallowed cancel makes onMessage drop
                // frames and makes finish report onCancelled.
                cancelRequested.set(true);
                if (debugSwallowFirstCancel
                    && debugFirstCancelSwallowed.compareAndSet(false, true)) {
                    Log.i(
                        "ValenceLiteRt",
                        "toolstream_debug_first_cancel_swallowed turn=" + System.identityHashCode(LiteRtLmToolStreamTurn.this));
                    return;
                }
                LiteRtLmReflection.cancelConversation(conversation);
            }
        };
    }

    /**
     * Implements the SDK's MessageCallback as a dynamic proxy, dispatching by method name.
     */
    private Object buildCallback(final Runnable onDone, final LiteRtLmReflection.ErrorConsumer onError) {
        Class<?> callbackClass = LiteRtLmReflection.findClass("MessageCallback");
        InvocationHandler handler =
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if ("onMessage".equals(name)) {
                        // A missing argument is passed on as a null frame.
                        onMessage(args == null || args.length == 0 ? null : args[0]);
                        return null;
                    }
                    if ("onDone".equals(name)) {
                        onDone.run();
                        return null;
                    }
                    if ("onError".equals(name)) {
                        Object t = args == null || args.length == 0 ? null : args[0];
                        // The error object is stringified. A null error becomes null here, and run
                        // then substitutes its default message.
                        onError.accept(t == null ? null : String.valueOf(t));
                        return null;
                    }
                    if ("toString".equals(name)) return "LiteRtLmToolStreamCallbackProxy";
                    // One handler per proxy, so the handler's identity hash is stable for its
                    // proxy; equals is proxy identity.
                    if ("hashCode".equals(name)) return System.identityHashCode(this);
                    if ("equals".equals(name)) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                    return null;
                }
            };
        return Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[] { callbackClass }, handler);
    }

    /** Begin streaming: sendMessageAsync with the input message, the callback, an empty
     *  extra context, the output budget (when set) and the thinking config. */
    private void send(Object conversation, Object callback) throws Exception {
        // The config is built from the toggle and budget; a null toggle sends none (the SDK default).
        Object thinkingConfig = thinkingEnabled == null
            ? null : LiteRtLmReflection.createThinkingConfig(thinkingEnabled, thinkingBudget);
        // Slot-by-slot: [0] message, [1] callback, [2] extra context [Map],
        // [6] maxOutputTokens [Integer|null], [7] thinkingConfig.
        Object[] args =
            new Object[] {
                parts.inputMessage,
                callback,
                Collections.emptyMap(),
                null,
                null,
                null,
                maxOutputToken > 0 ? Integer.valueOf(maxOutputToken) : null,
                thinkingConfig,
                null,
            };
        Log.i(
            "ValenceLiteRt",
            "tool stream: send overload=Message-first(async) maxOutputToken="
                + (maxOutputToken > 0 ? maxOutputToken : "unset")
                + " thinking="
                + (thinkingEnabled == null
                    ? "sdk-default"
                    : thinkingEnabled ? "on(budget=" + thinkingBudget + ")" : "off"));
        // The args array must match the resolved method's parameter count, or invoke throws
        // IllegalArgumentException before anything is sent. Slots 3, 4, 5 and 8 stay null.
        sendMessageAsyncMethod.invoke(conversation, args);
    }

    private void onMessage(Object message) {
        // Checked before the cancel flag, so frames after settling neither emit nor trigger a
        // re-cancel.
        if (settled.get()) {
            return; // post-settle tail — nothing may reach the listener
        }
        if (cancelRequested.get()) {
            // A cancel was requested but the engine still produces frames:
            // re-issue the cancel off-thread while the turn is unsettled.
            if (reCancelInFlight.compareAndSet(false, true)) {
                Thread reCancel =
                    new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Holding the gate means the turn cannot settle between the
                                    // check and the cancel call.
                                    synchronized (settledGate) {
                                        if (!settled.get()) {
                                            LiteRtLmReflection.cancelConversation(conversation);
                                            Log.i(
                                                "ValenceLiteRt",
                                                "toolstream_recancel_issued turn="
                                                    + System.identityHashCode(LiteRtLmToolStreamTurn.this));
                                        }
                                    }
                                } finally {
                                    reCancelInFlight.set(false);
                                }
                            }
                        },
                        "litertlm-toolstream-recancel");
                reCancel.setDaemon(true);
                reCancel.start();
            }
            return;
        }
        // Forward the thought channel before the text delta.
        forwardReasoning(message);
        try {
            String text = LiteRtLmToolMessages.extractText(message);
            JSONArray toolCalls = LiteRtLmToolMessages.extractToolCallsJson(message);
            // A frame with no tool calls keeps the previous list, so the last non-empty list wins.
            if (toolCalls.length() > 0) {
                lastToolCallsJson = toolCalls;
            }
            // Frames carry either DELTA text or cumulative text; diff against the
            // running text.
            String previous = accumulatedText.toString();
            String delta = text;
            // Cumulative frame: with running text "Hel" and frame "Hello", the delta is "lo" and
            // the running text becomes "Hello". Delta frame: with running text "Hel" and frame
            // "lo", the frame is not a prefix match, so it is appended and emitted whole. An empty
            // frame emits nothing.
            if (text.length() >= previous.length() && text.startsWith(previous)) {
                delta = text.substring(previous.length());
                accumulatedText.setLength(0);
                accumulatedText.append(text);
            } else {
                accumulatedText.append(text);
            }
            if (!delta.isEmpty()) {
                listenerRef.onText(delta);
            }
        } catch (Exception parseFailure) {
            Log.w("ValenceLiteRt", "tool stream onMessage decode failed: " + parseFailure.getMessage());
        }
    }

    /**
     * Invokes the frame's {@code getChannels()} accessor reflectively and forwards a present
     * {@code "thought"} channel as a {@link LiteRtLmToolStreamListener#onReasoning} delta.
     * No thought channel is a no-op. The accessor resolves once; any failure disables it
     * for the rest of the turn.
     */
    private void forwardReasoning(Object message) {
        // One failure disables thought forwarding for the rest of this turn.
        if (channelsMethodUnavailable) return;
        try {
            if (channelsMethod == null) {
                // Resolved from the first frame's class and reused for every later frame.
                channelsMethod = message.getClass().getMethod("getChannels");
            }
            Object channels = channelsMethod.invoke(message);
            // A non-Map result is treated as no thought channel, not as a failure.
            if (!(channels instanceof Map)) return;
            Object thought = ((Map<?, ?>) channels).get("thought");
            if (thought == null) return;
            // The thought value is forwarded as-is, without the prefix diffing applied to text.
            String delta = String.valueOf(thought);
            if (!delta.isEmpty()) {
                listenerRef.onReasoning(delta);
            }
        } catch (Exception presenceGateFailure) {
            channelsMethodUnavailable = true;
            Log.i(
                "ValenceLiteRt", "tool stream: thought channel unavailable: " + presenceGateFailure);
        }
    }
}
