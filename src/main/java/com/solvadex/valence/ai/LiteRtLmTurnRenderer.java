package com.solvadex.valence.ai;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Renders a turn transcript through the artifact's OWN chat template, learning the
 * template's turn-open and turn-close markers from a MARKERPROBE render along the way.
 *
 * <p>{@link #getObservedStopSequences()} exposes the learned markers, and
 * {@link #THINKING_OFF_CONTEXT} is the thinking-off renderer context.
 */
final class LiteRtLmTurnRenderer {
    private static final String LOG_TAG = "ValenceLiteRt";
    /** The thinking-off renderer context: {@code enable_thinking = false}. */
    static final Map<String, Object> THINKING_OFF_CONTEXT =
        Collections.<String, Object>singletonMap("enable_thinking", Boolean.FALSE);

    /**
     * The artifact's turn-open and turn-close markers, LEARNED at render time from a
     * probe render. Empty until a render captured them; volatile because they may be
     * read from other threads.
     */
    private static volatile String observedOpener = "";
    /**
     * Static and shared by every render, so the last render that finds the probe sets the markers.
     */
    private static volatile String observedCloser = "";

    private LiteRtLmTurnRenderer() {}

    /** The learned turn markers joined by U+001F, closer first;
     *  empty before any render captured them. */
    static String getObservedStopSequences() {
        StringBuilder joined = new StringBuilder();
        if (!observedCloser.isEmpty()) {
            joined.append(observedCloser);
        }
        if (!observedOpener.isEmpty()) {
            if (joined.length() > 0) {
                joined.append('\u001F');
            }
            joined.append(observedOpener);
        }
        return joined.toString();
    }

    /**
     * Thinking hand-over: compares the probe's default tail with its tail under
     * {@link #THINKING_OFF_CONTEXT}. When the OFF tail extends the default tail, the
     * extension is appended to the opener.
     */
    static final class HandOver {
        /** The opener plus the derived OFF remainder (opener unchanged on non-derived outcomes). */
        final String text;
        /** Why THIS outcome: {@code flagNoEffect} | {@code thinkingOff} | {@code templateIgnoresFlag} | {@code notDerived}. */
        final String outcome;

        HandOver(String text, String outcome) {
            this.text = text;
            this.outcome = outcome;
        }
    }

    /**
     * Default tail "A" with OFF tail "AB" returns opener + "B" as thinkingOff. Equal tails give
     * flagNoEffect. A shorter or diverging OFF tail gives templateIgnoresFlag. A null tail gives
     * notDerived.
     */
    static HandOver deriveHandOver(String defaultTail, String openerText, String offTail) {
        String opener = openerText == null ? "" : openerText;
        if (defaultTail == null || offTail == null) return new HandOver(opener, "notDerived");
        if (offTail.equals(defaultTail)) return new HandOver(opener, "flagNoEffect");
        if (offTail.startsWith(defaultTail) && offTail.length() > defaultTail.length()) {
            return new HandOver(opener + offTail.substring(defaultTail.length()), "thinkingOff");
        }
        return new HandOver(opener, "templateIgnoresFlag");
    }

    /**
     * Render a multi-role transcript (turns separated by U+001E, role and text by U+001F)
     * via an EPHEMERAL conversation's {@code renderMessageIntoString} — the artifact's OWN
     * template. The learned opener is stripped from the end of each rendered turn, and the
     * thinking hand-over is appended. Returns null when rendering fails or yields nothing.
     */
    static String render(Object engine, String turnsJoined) {
        Object conversation = null;
        try {
            // A default-config conversation used only for rendering; finally always closes it.
            Object config = LiteRtLmReflection.findClass("ConversationConfig").getConstructor().newInstance();
            conversation = LiteRtLmReflection.invokeMethod(engine, "createConversation", config);
            Object factory = LiteRtLmReflection.findClass("Message").getField("Companion").get(null);
            // The -1 limit keeps trailing empty entries; the loop skips them.
            String[] turns = turnsJoined.split("\u001E", -1);
            // Accumulate the per-turn renders, learning the opener on the first
            // successful one, so a trailing opener can be stripped from every turn.
            List<String> rendered = new ArrayList<>();
            String opener = null;
            String defaultTail = null; // probe text after its content, for the OFF-prefill diff
            for (String turn : turns) {
                if (turn.isEmpty()) {
                    continue;
                }
                int split = turn.indexOf('\u001F');
                // A turn without a role separator is skipped.
                if (split < 0) {
                    continue;
                }
                String role = turn.substring(0, split);
                String text = turn.substring(split + 1);
                // Role matching ignores case; any role other than system, assistant or model
                // renders as user.
                String sdkRole = "system".equalsIgnoreCase(role) ? "system"
                    : ("assistant".equalsIgnoreCase(role) || "model".equalsIgnoreCase(role)) ? "model" : "user";
                Object message = LiteRtLmReflection.invokeMethod(
                    factory, sdkRole, text);
                Object out =
                    LiteRtLmReflection.invokeMethod(
                        conversation, "renderMessageIntoString", message,
                        Collections.emptyMap());
                // Skipped frames do not trigger learning; if no frame renders, opener stays null.
                String frame = out == null ? null : out.toString();
                if (frame == null) {
                    continue;
                }
                // The probe runs once per render call, on the first frame that rendered.
                if (opener == null) {
                    // Learn the markers from a probe user turn: the text after its content.
                    Object probeMessage =
                        LiteRtLmReflection.invokeMethod(factory, "user", "MARKERPROBE");
                    Object probeOut = LiteRtLmReflection.invokeMethod(
                        conversation, "renderMessageIntoString", probeMessage, Collections.emptyMap());
                    String probe = probeOut == null ? "" : probeOut.toString();
                    int probeAt = probe.indexOf("MARKERPROBE");
                    if (probeAt >= 0) {
                        // Split the seam at its last newline (ignoring a final one): the closer
                        // is everything before it, the opener everything after it. Without such
                        // a newline the whole seam is the closer and the opener is empty.
                        defaultTail = probe.substring(probeAt + "MARKERPROBE".length());
                        // Searching from length-2 ignores a final newline. Tail "X\nY\n" gives
                        // closer "X" and opener "Y\n"; tail "X\n" gives closer "X" and opener "".
                        // An empty tail also finds no cut.
                        int cut = defaultTail.lastIndexOf('\n', defaultTail.length() - 2);
                        if (cut >= 0) {
                            // Only the published markers are trimmed; the local opener stays exact
                            // so the endsWith strip below matches byte for byte.
                            observedCloser = defaultTail.substring(0, cut).trim();
                            opener = defaultTail.substring(cut + 1);
                        } else {
                            observedCloser = defaultTail.trim();
                            opener = "";
                        }
                    } else {
                        // With no probe text found, the opener is cleared but observedCloser keeps
                        // its previous value.
                        opener = "";
                    }
                    observedOpener = opener.trim(); // empty = no marker
                    Log.i(LOG_TAG, "Learned turn markers from the artifact: opener=["
                        + observedOpener + "] closer=[" + observedCloser + "]");
                }
                // Drop a trailing opener from this turn's render.
                if (!opener.isEmpty() && frame.endsWith(opener)) {
                    frame = frame.substring(0, frame.length() - opener.length());
                }
                rendered.add(frame);
            }
            // Thinking hand-over: render the probe again with the thinking-off context.
            String ctxOffTail = null;
            // A thrown exception or a missing probe leaves the OFF tail null, so the hand-over is
            // notDerived.
            try {
                Object offProbe = LiteRtLmReflection.invokeMethod(conversation, "renderMessageIntoString",
                    LiteRtLmReflection.invokeMethod(factory, "user", "MARKERPROBE"), THINKING_OFF_CONTEXT);
                String offOut = offProbe == null ? "" : offProbe.toString();
                int offAt = offOut.indexOf("MARKERPROBE");
                if (offAt >= 0) ctxOffTail = offOut.substring(offAt + "MARKERPROBE".length());
            } catch (Exception flagRejected) {
                ctxOffTail = null; // the engine refused the flag — opener unchanged
            }
            // A null opener or null default tail, when no frame rendered, yields notDerived with
            // empty text.
            HandOver handOver = deriveHandOver(defaultTail, opener, ctxOffTail);
            StringBuilder builder = new StringBuilder();
            for (String frame : rendered) builder.append(frame);
            // The opener stripped from each turn is appended once at the end, together with any
            // thinking-off extension.
            builder.append(handOver.text);
            String text = builder.toString();
            Log.i(LOG_TAG, "Rendered " + rendered.size()
                + " turn(s) through the artifact's own chat template, " + text.length()
                + " chars, handOver=" + handOver.outcome
                + ", handOverChars=" + handOver.text.length()
                + ", openerChars=" + (opener == null ? 0 : opener.length()));
            // Empty output is reported as null, the same as a failure.
            return text.isEmpty() ? null : text;
        } catch (Exception engineRejected) {
            Log.w(LOG_TAG, "render failed: " + LiteRtLmReflection.describe(engineRejected));
            return null;
        } finally {
            // Also reached when creation failed and the conversation is still null.
            LiteRtLmReflection.closeQuietly(conversation);
        }
    }
}
