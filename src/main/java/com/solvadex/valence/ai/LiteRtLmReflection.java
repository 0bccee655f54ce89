/*
 * Picks and drives an on-device LiteRT-LM language model entirely through reflection, reaching the
 * SDK's classes only by name under one package root. createEngine probes each backend: it builds
 * an engine, runs one short benchmark generation and closes the engine. It then rebuilds only the
 * chosen backend. Verdicts persist in a per-model, per-SDK probe file and in per-backend marker
 * files in the cache directory, while the selection text and active backend name live in static
 * volatile fields. The remaining static methods build SDK objects such as contents, sampler and
 * thinking configs, sessions and callback proxies, and send or stream messages, all resolving
 * methods through findMethod's argument-type scoring.
 */
package com.solvadex.valence.ai;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection bridge to LiteRT-LM (com.google.ai.edge.litertlm.*).
 * <p>Probes each backend in preference order (Google Tensor, NPU, GPU, CPU),
 * caches the verdicts per model and SDK version, and keeps the fastest backend
 * that fits in free memory. A non-CPU backend must decode at least
 * {@link #MIN_SPEEDUP_OVER_FLOOR} times faster than CPU to be chosen.</p>
 */
final class LiteRtLmReflection {
    private static final String LOG_TAG = "ValenceLiteRt";
    private static final String PACKAGE_ROOT = "com.google.ai.edge.litertlm.";
    /**
     * SDK_TAG is part of both the probe-cache and marker file names, so changing it makes earlier
     * verdicts invisible without deleting them.
     */
    static final String SDK_TAG = "0.16.1";
    /**
     * Array order is both the probe order and the tie-break order in selection, since only a
     * strictly faster decode rate replaces an earlier winner; CPU is the only entry never guarded
     * by a marker.
     */
    private static final String[] PREFERRED_BACKENDS = {"GOOGLE_TENSOR", "NPU", "GPU", "CPU"};

    private LiteRtLmReflection() {}

    /**
     * Stays "CPU" until a createEngine call finishes its rebuild; a call that throws leaves the
     * previous value in place.
     */
    private static volatile String activeBackendName = "CPU";

    static String getActiveBackendName() { return activeBackendName; }

    /**
     * Returns an initialized engine for the winning backend or throws IllegalStateException. For
     * each backend the order is: cached verdict, then leftover marker, then a live probe. Each
     * probe engine is closed before the next backend is tried, and the winner is built a second
     * time at the end.
     */
    static Object createEngine(String modelPath, String cacheDir, int maxNumTokens) {
        StringBuilder report = new StringBuilder();
        // Runs before any probe because probeEngine reads its rates from the SDK's benchmark info,
        // which this flag turns on; a missing rate later reads as 0 tok/s.
        enableBenchmarkFlag();
        // Empty map when cacheDir is null or no file exists, so every backend is then probed live.
        Map<String, ProbeResult> cached = readProbeCache(cacheDir, modelPath);

        // Ladder order, not measurement order: Tensor, NPU, GPU, then CPU last.
        List<ProbeResult> results = new ArrayList<>();
        for (String backend : PREFERRED_BACKENDS) {
            boolean isCpu = "CPU".equals(backend);
            // Null when cacheDir is null; writeMarker and deleteMarker accept null, so probing
            // still works without any persistence.
            File marker = markerFor(cacheDir, modelPath, backend);
            ProbeResult verdict = cached.get(backend);
            if (verdict != null) {
                // Verdict cached by an earlier probe of this model and SDK.
                results.add(verdict);
                continue;
            }
            // CPU ignores markers, so a CPU attempt always remains possible even after an earlier
            // crash.
            if (!isCpu && marker != null && marker.exists()) {
                results.add(new ProbeResult(backend, false, describeMarker(marker),
                        0, 0, 0, 0));
                continue; // marker left over from a previous launch
            }
            // For GPU the marker text is "attempting GPU". If the process dies inside native code
            // before the marker is deleted or overwritten, the next launch finds this prefix and
            // skips the backend through describeMarker.
            if (!isCpu) writeMarker(marker, ATTEMPTING_PREFIX + backend); // survives a native crash during the attempt
            long t0 = SystemClock.elapsedRealtime();
            // Baseline for the native-heap growth charged to this backend, which selection later
            // compares against free memory.
            long heap0 = Debug.getNativeHeapAllocatedSize();
            ProbeResult result;
            Object engine = null;
            try {
                engine = tryCreateEngine(modelPath, cacheDir, maxNumTokens, backend);
                // tryCreateEngine returns null only when createBackend finds no factory for this
                // name; deleting the marker keeps a missing backend from looking like a crash on
                // the next launch.
                if (engine == null) { // backend not present in this SDK
                    deleteMarker(marker);
                    result = new ProbeResult(backend, false, "unavailable in this SDK", 0, 0, 0, 0);
                } else {
                    try {
                        String bench = probeEngine(engine);
                        long ms = SystemClock.elapsedRealtime() - t0;
                        // Whole MB of native heap growth across build plus probe, truncated; for
                        // example 900 MB allocated before and 2,100 MB after gives +1200.
                        long heapDelta = (Debug.getNativeHeapAllocatedSize() - heap0) / (1024L * 1024L);
                        // Both rates come from the benchmark string; a null string or a missing
                        // key gives 0, so a backend can be ok yet show 0 tok/s.
                        double decode = benchField(bench, "decodeTps");
                        double prefill = benchField(bench, "prefillTps");
                        deleteMarker(marker);
                        result = new ProbeResult(backend, true,
                                "probed: decode " + fmt(decode) + " tok/s, prefill " + fmt(prefill)
                                + " tok/s, native heap +" + heapDelta + " MB, " + ms + " ms",
                                decode, prefill, heapDelta, ms);
                    } catch (Exception probeFailure) {
                        result = new ProbeResult(backend, false,
                                "rejected at probe: " + describe(probeFailure),
                                0, 0, 0, SystemClock.elapsedRealtime() - t0);
                        // A catchable probe failure becomes a lasting verdict: the marker now
                        // holds this outcome text, and later launches skip the backend without
                        // trying it.
                        if (!isCpu) writeMarker(marker, result.outcome);
                    } finally {
                        // Runs on success and failure alike; the probe engine is never returned,
                        // because the winner is rebuilt after selection.
                        closeQuietly(engine);
                    }
                }
            } catch (Exception initFailure) {
                result = new ProbeResult(backend, false,
                        "rejected at init: " + describe(initFailure),
                        0, 0, 0, SystemClock.elapsedRealtime() - t0);
                if (!isCpu) writeMarker(marker, result.outcome);
            }
            results.add(result);
            // Every verdict is cached except "unavailable".
            if (result.ok || !result.outcome.startsWith("unavailable")) {
                appendProbeCache(cacheDir, modelPath, result);
            }
        }

        // Selection: the fastest working backend that fits in free memory
        // (with MEMORY_HEADROOM_MB to spare) and, unless it is CPU, beats the
        // CPU decode rate by MIN_SPEEDUP_OVER_FLOOR. Strict > keeps the earlier
        // backend on ties. If nothing survives, initialization fails.
        long availMb = availableMemoryMb();
        // If CPU failed or is absent, cpu stays null and the speedup test below is skipped for
        // every candidate.
        ProbeResult cpu = null;
        for (ProbeResult r : results) if ("CPU".equals(r.backend) && r.ok) cpu = r;
        ProbeResult winner = null;
        Map<String, String> rejections = new HashMap<>();
        for (ProbeResult candidate : results) {
            if (!candidate.ok) {
                rejections.put(candidate.backend, candidate.outcome);
            } else if (availMb > 0 && candidate.heapDeltaMb > availMb - MEMORY_HEADROOM_MB) {
                rejections.put(candidate.backend, "rejected: needs about " + candidate.heapDeltaMb
                        + " MB, only " + availMb + " MB free (" + candidate.outcome + ")");
            } else if (cpu != null && candidate != cpu
                    && candidate.decodeTps < cpu.decodeTps * MIN_SPEEDUP_OVER_FLOOR) {
                rejections.put(candidate.backend, "rejected: slower than CPU ("
                        + fmt(candidate.decodeTps) + " vs " + fmt(cpu.decodeTps) + " tok/s; "
                        + candidate.outcome + ")");
            } else if (winner == null || candidate.decodeTps > winner.decodeTps) {
                winner = candidate;
            }
        }
        // Every backend was rejected, failed or skipped. The report lists each reason, and publish
        // runs before the throw so the exception message carries the full selection log.
        if (winner == null) {
            for (ProbeResult result : results) {
                String why = rejections.getOrDefault(result.backend, result.outcome);
                note(report, result.backend, why);
            }
            publish(report);
            throw new IllegalStateException("Failed to initialize LiteRT-LM engine on any backend. Tried: " + backendSelectionLog);
        }
        for (ProbeResult result : results) {
            if (result == winner) {
                note(report, result.backend, "SELECTED (fastest measured: decode "
                        + fmt(result.decodeTps) + " tok/s, native heap +" + result.heapDeltaMb + " MB)");
            } else if (result.ok && !rejections.containsKey(result.backend)) {
                note(report, result.backend, "rejected: slower than " + winner.backend
                        + " (" + fmt(result.decodeTps) + " vs " + fmt(winner.decodeTps) + " tok/s)");
            } else {
                note(report, result.backend, rejections.getOrDefault(result.backend, result.outcome));
            }
        }
        Object rebuilt;
        try {
            // A second build is needed because the probe engine was closed, and with a cached
            // verdict the winner may not have been built in this process at all.
            rebuilt = tryCreateEngine(modelPath, cacheDir, maxNumTokens, winner.backend);
        } catch (Exception rebuildFailure) {
            publish(report);
            throw new IllegalStateException("Winning backend " + winner.backend + " failed on rebuild: "
                    + describe(rebuildFailure), rebuildFailure);
        }
        // Null means createBackend found no factory for the winner's name in this run.
        if (rebuilt == null) {
            publish(report);
            throw new IllegalStateException("Winning backend " + winner.backend + " vanished on rebuild.");
        }
        // Set only after the rebuild succeeds, so a failing call never changes the reported
        // backend.
        activeBackendName = winner.backend;
        publish(report);
        return rebuilt;
    }

    private static final String ATTEMPTING_PREFIX = "attempting ";
    /**
     * Replaced wholesale by publish at the end of every createEngine call, including calls that
     * throw.
     */
    private static volatile String backendSelectionLog = "";
    static String getBackendSelectionLog() { return backendSelectionLog; }

    /**
     * One backend's verdict, stored one per line in the probe cache; decode, prefill and heap
     * values are 0 for results that never produced a working probe.
     */
    private static final class ProbeResult {
        final String backend;
        final boolean ok;
        final String outcome;
        final double decodeTps;
        final double prefillTps;
        final long heapDeltaMb;
        final long ms;
        ProbeResult(String backend, boolean ok, String outcome, double decodeTps, double prefillTps,
                    long heapDeltaMb, long ms) {
            this.backend = backend; this.ok = ok; this.outcome = outcome; this.decodeTps = decodeTps;
            this.prefillTps = prefillTps; this.heapDeltaMb = heapDeltaMb; this.ms = ms;
        }
        /**
         * The outcome goes last, with '|' turned into '/' and newlines into spaces, so each line
         * stays a single line that splits into exactly seven fields, e.g.
         * "GPU|true|12.5|80.0|1200|5400|probed: ...".
         */
        String serialize() {
            return backend + "|" + ok + "|" + decodeTps + "|" + prefillTps + "|" + heapDeltaMb
                    + "|" + ms + "|" + outcome.replace("\n", " ").replace("|", "/");
        }
        /**
         * The limit of 7 keeps any further text inside the outcome field; fewer fields or an
         * unparsable number yields null, which readProbeCache drops.
         */
        static ProbeResult parse(String line) {
            String[] fields = line.split("\\|", 7);
            if (fields.length < 7) return null;
            try {
                return new ProbeResult(fields[0], Boolean.parseBoolean(fields[1]), fields[6],
                        Double.parseDouble(fields[2]), Double.parseDouble(fields[3]),
                        Long.parseLong(fields[4]), Long.parseLong(fields[5]));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Free memory kept in reserve beyond a backend's measured heap growth when judging whether it
     * fits.
     */
    private static final long MEMORY_HEADROOM_MB = 512;

    // A non-CPU backend must beat the CPU decode rate by this factor to be kept.
    private static final double MIN_SPEEDUP_OVER_FLOOR = 1.15;

    /**
     * Locale.US keeps a period as the decimal mark whatever the device locale, e.g. 12.345 gives
     * "12.3".
     */
    private static String fmt(double v) { return String.format(java.util.Locale.US, "%.1f", v); }

    /**
     * Scans the ';'-separated "key=value" pairs built by readBenchmark; for
     * "ttft=0.4;decodeTps=12.5" and key decodeTps it returns 12.5. at > 0 skips pairs without a
     * key, and an unparsable value such as "null" gives 0.
     */
    private static double benchField(String bench, String key) {
        if (bench == null) return 0;
        for (String pair : bench.split(";")) {
            int at = pair.indexOf('=');
            if (at > 0 && pair.substring(0, at).equals(key)) {
                try { return Double.parseDouble(pair.substring(at + 1)); } catch (Exception ignored) { return 0; }
            }
        }
        return 0;
    }

    /** Available system memory in MB; -1 when unknown. */
    private static long availableMemoryMb() {
        try {
            // ActivityThread.currentApplication is reached by reflection so no Context parameter
            // is needed; any failure along this path reports unknown.
            Context ctx = (Context) Class
                    .forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (ctx == null) return -1;
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes; integer division truncates to whole MB.
            return mi.availMem / (1024L * 1024L);
        } catch (Exception e) {
            return -1;
        }
    }

    // Probe cache: one line per backend, appended after each probe, so a
    // crash partway through loses only the backends not yet probed.
    private static File probeCacheFile(String cacheDir, String modelPath) {
        if (cacheDir == null) return null;
        // Only the file name enters the key, not the directory, so two models with the same file
        // name in different folders share verdicts.
        String modelName = modelPath == null ? "model" : new File(modelPath).getName();
        return new File(cacheDir, "litertlm_" + modelName + "_sdk" + SDK_TAG + "_probes.txt");
    }

    private static Map<String, ProbeResult> readProbeCache(String cacheDir, String modelPath) {
        Map<String, ProbeResult> cache = new HashMap<>();
        File file = probeCacheFile(cacheDir, modelPath);
        if (file == null || !file.exists()) return cache;
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ProbeResult parsed = ProbeResult.parse(line.trim());
                // Because the file is only appended to, a later line for the same backend
                // overwrites an earlier one; blank or malformed lines are skipped.
                if (parsed != null) cache.put(parsed.backend, parsed);
            }
        } catch (Exception e) {
            // A read error keeps whatever entries were parsed before it.
            Log.w(LOG_TAG, "Probe cache unreadable, re-probing: " + describe(e));
        }
        return cache;
    }

    private static void appendProbeCache(String cacheDir, String modelPath, ProbeResult result) {
        File file = probeCacheFile(cacheDir, modelPath);
        if (file == null) return;
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            // Append mode with one write per result is what makes each finished probe durable
            // before the next backend is tried.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file, true)) {
                out.write((result.serialize() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not write probe cache: " + describe(e));
        }
    }

    /**
     * Deletes every backend marker and probe-cache file in the cache
     * directory. Returns the number deleted.
     */
    static int forgetBackendVerdicts(String cacheDir) {
        // Matching uses prefix and suffix only, so verdicts for every model and every SDK tag are
        // removed, not just the current ones; a null or unlistable directory returns 0.
        if (cacheDir == null) return 0;
        int deleted = 0;
        File[] files = new File(cacheDir).listFiles();
        if (files == null) return 0;
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith("litertlm_")
                    && (name.endsWith("_unsupported.marker") || name.endsWith("_probes.txt"))) {
                if (file.delete()) {
                    deleted++;
                    Log.i(LOG_TAG, "Forgot backend verdict: " + name);
                } else {
                    Log.w(LOG_TAG, "Could not delete backend verdict: " + name);
                }
            }
        }
        Log.i(LOG_TAG, "Backend verdicts forgotten: " + deleted + " file(s) in " + cacheDir);
        return deleted;
    }

    /**
     * True when createBackend resolves a Backend object for the name. No engine is built, so this
     * says nothing about whether the backend runs on this device.
     */
    static boolean hasBackend(String name) {
        try { return createBackend(name) != null; } catch (Exception e) { return false; }
    }

    /**
     * Marker for one backend, per (SDK version, model file name, backend).
     * It is written before every non-CPU attempt, deleted on success and
     * rewritten as a verdict on a catchable failure. After a process death the
     * marker still exists for the backend that was being tried, and the next
     * launch skips that backend.
     */
    private static File markerFor(String cacheDir, String modelPath, String backend) {
        // For model file "model.task" and backend GPU this gives
        // "litertlm_model.task_sdk0.16.1_gpu_unsupported.marker", whose suffix
        // forgetBackendVerdicts matches.
        if (cacheDir == null) return null;
        String modelName = modelPath == null ? "model" : new File(modelPath).getName();
        return new File(cacheDir, "litertlm_" + modelName + "_sdk" + SDK_TAG
                + "_" + backend.toLowerCase() + "_unsupported.marker");
    }

    /**
     * Entries are joined with "; ", e.g. "GPU=SELECTED (...); CPU=rejected: slower than GPU
     * (...)", and each is logged as it is added.
     */
    private static void note(StringBuilder report, String backend, String outcome) {
        if (report.length() > 0) report.append("; ");
        report.append(backend).append('=').append(outcome);
        Log.i(LOG_TAG, "Backend " + backend + ": " + outcome);
    }

    private static void publish(StringBuilder report) {
        backendSelectionLog = report.toString();
        Log.i(LOG_TAG, "Backend selection: " + backendSelectionLog);
    }

    /**
     * Returns the simple class name alone when there is no message, e.g. "IOException", otherwise
     * e.g. "IOException: disk full".
     */
    static String describe(Throwable t) {
        String detail = t.getMessage();
        String simple = t.getClass().getSimpleName();
        return detail == null || detail.isEmpty() ? simple : simple + ": " + detail;
    }

    private static volatile boolean benchmarkFlagApplied = false;

    /**
     * Turns on SDK per-turn benchmark accounting (token counts and timings).
     * Applied once, best effort.
     */
    private static void enableBenchmarkFlag() {
        // The flag is set only after setEnableBenchmark succeeds, so a failed attempt is retried
        // on the next createEngine call.
        if (benchmarkFlagApplied) {
            return;
        }
        try {
            // findClass throws when the class is missing; the catch below turns that into a
            // warning.
            Class<?> flagsClass = findClass("ExperimentalFlags");
            Object instance = tryReadField(flagsClass, "INSTANCE");
            if (instance != null) {
                invokeMethod(instance, "setEnableBenchmark", true);
                benchmarkFlagApplied = true;
                Log.i(LOG_TAG, "ExperimentalFlags.enableBenchmark=true"
                        + " (exact token counts per turn)");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not enable LiteRT-LM benchmark accounting: "
                    + describe(e));
        }
    }

    /**
     * After a turn: the SDK's benchmark info (init time, TTFT, token counts and
     * tokens per second) as a "key=value;..." string, or null when it is not
     * available. Never throws.
     */
    static String readBenchmark(Object conversation) {
        if (conversation == null) {
            return null;
        }
        try {
            Object benchmark = invokeMethod(conversation, "getBenchmarkInfo");
            if (benchmark == null) {
                return null;
            }
            // Each getter's result is concatenated as-is, so a null return shows as "null" and
            // benchField later reads 0 for it; if any getter throws, the whole string is null.
            return "init=" + invokeMethod(benchmark, "getInitTimeInSecond")
                    + ";ttft=" + invokeMethod(benchmark, "getTimeToFirstTokenInSecond")
                    + ";prefillTokens=" + invokeMethod(benchmark, "getLastPrefillTokenCount")
                    + ";decodeTokens=" + invokeMethod(benchmark, "getLastDecodeTokenCount")
                    + ";prefillTps=" + invokeMethod(benchmark, "getLastPrefillTokensPerSecond")
                    + ";decodeTps=" + invokeMethod(benchmark, "getLastDecodeTokensPerSecond");
        } catch (Exception e) {
            Log.w(LOG_TAG, "getBenchmarkInfo unavailable: " + describe(e));
            return null;
        }
    }

    /**
     * Accounting stamp for a scope: wall milliseconds plus the native-heap
     * delta (Debug.getNativeHeapAllocatedSize) and the RSS delta
     * (/proc/self/statm).
     */
    private static String stamp(long t0Ms, long heap0Bytes, long rss0Bytes) {
        long ms = SystemClock.elapsedRealtime() - t0Ms;
        long heapDeltaMb = (Debug.getNativeHeapAllocatedSize() - heap0Bytes) / (1024L * 1024L);
        long rss1 = readRssBytes();
        // Long.MIN_VALUE marks an unreadable RSS at either end and is printed as "?".
        long rssDeltaMb = (rss0Bytes < 0 || rss1 < 0) ? Long.MIN_VALUE
                : (rss1 - rss0Bytes) / (1024L * 1024L);
        return " {ms=" + ms + ", nativeHeapDeltaMb=" + heapDeltaMb
                + ", rssDeltaMb=" + (rssDeltaMb == Long.MIN_VALUE ? "?" : rssDeltaMb) + "}";
    }

    private static long readRssBytes() {
        try (java.io.BufferedReader reader =
                     new java.io.BufferedReader(new java.io.FileReader("/proc/self/statm"))) {
            String line = reader.readLine();
            if (line == null) return -1;
            // statm counts are in pages, and the second field is the resident set.
            String[] fields = line.trim().split("\\s+"); // size resident shared ...
            if (fields.length < 2) return -1;
            long pageSize = android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE);
            long residentPages = Long.parseLong(fields[1]);
            // 25,000 resident pages at 4,096 bytes give 102,400,000 bytes; 4,096 is also used when
            // sysconf reports no positive page size.
            return residentPages * (pageSize > 0 ? pageSize : 4096);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeMarker(File marker, String content) {
        if (marker == null) return;
        try {
            File dir = marker.getParentFile();
            if (dir != null) dir.mkdirs();
            // Overwrite mode lets a final verdict replace the earlier "attempting" text.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(marker, false)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not write backend marker " + marker + ": " + describe(e));
        }
    }

    private static void deleteMarker(File marker) {
        // The exists check keeps an absent marker from being logged as a failed delete.
        if (marker != null && marker.exists() && !marker.delete()) {
            Log.w(LOG_TAG, "Could not delete backend marker " + marker);
        }
    }

    private static String describeMarker(File marker) {
        String content = readMarker(marker);
        // Empty also covers an unreadable marker, since readMarker returns "" on any error.
        if (content.isEmpty()) return "skipped (previously rejected on this device)";
        if (content.startsWith(ATTEMPTING_PREFIX)) {
            return "skipped (the app died while trying this backend on an earlier launch)";
        }
        return "skipped (previously " + content + ")";
    }

    private static String readMarker(File marker) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(marker)) {
            byte[] buffer = new byte[4096];
            // A single read of at most 4,096 bytes; longer content is cut there.
            int read = in.read(buffer);
            return read <= 0 ? "" : new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs one short generation on a throwaway conversation of the engine.
     *
     * @return the SDK's benchmark string ({@link #readBenchmark}), or null
     *     when accounting is unavailable.
     * @throws Exception when the probe conversation cannot be created or the
     *     generation call fails.
     */
    private static String probeEngine(Object engine) throws Exception {
        Object probe = null;
        try {
            probe = invokeMethod(engine, "createConversation",
                    findClass("ConversationConfig").getConstructor().newInstance());
            // A fixed prompt gives every backend a comparable decode workload, and the rates are
            // read from this same conversation.
            invokeMethod(probe, "sendMessage",
                    createContents("Count from one to twenty, separated by commas."),
                    java.util.Collections.emptyMap());
            // Read before the finally block closes the conversation, because the benchmark getters
            // are called on it.
            return readBenchmark(probe);
        } finally {
            closeQuietly(probe);
        }
    }

    private static Object tryCreateEngine(String modelPath, String cacheDir, int maxNumTokens, String backendName) throws Exception {
        Class<?> engineConfigClass = findClass("EngineConfig");
        Class<?> backendClass = findClass("Backend");
        Object backend = createBackend(backendName);
        if (backend == null) return null;
        // A non-positive limit passes null, leaving the SDK's own default.
        Integer maxTokens = maxNumTokens > 0 ? Integer.valueOf(maxNumTokens) : null;
        Constructor<?> constructor;
        Object[] args;
        try {
            // Seven-argument EngineConfig: (String, Backend, Backend, Backend,
            // Integer, Integer, String).
            constructor = engineConfigClass.getConstructor(String.class, backendClass,
                    backendClass, backendClass, Integer.class, Integer.class, String.class);
            // Only the model path, first Backend, token limit and cache dir are set; the other two
            // Backend slots and the extra Integer stay null.
            args = new Object[]{modelPath, backend, null, null, maxTokens, null, cacheDir};
        } catch (NoSuchMethodException older) {
            // Six-argument EngineConfig: (String, Backend, Backend, Backend,
            // Integer, String).
            constructor = engineConfigClass.getConstructor(String.class, backendClass, backendClass, backendClass, Integer.class, String.class);
            args = new Object[]{modelPath, backend, null, null, maxTokens, cacheDir};
        }
        Object config = constructor.newInstance(args);
        Object engine = findClass("Engine").getConstructor(engineConfigClass).newInstance(config);
        // initialize is where most backend failures surface as exceptions, which createEngine
        // records as "rejected at init".
        invokeMethod(engine, "initialize");
        return engine;
    }

    static Object sendMessage(Object conversation, String text) {
        // Zero and null disable both controls, so this always takes the plain sendMessage path.
        return sendMessage(conversation, text, 0, null, 0);
    }

    /**
     * Sends a message with per-request maxOutputToken / thinking controls when
     * the conversation has an eight-parameter sendMessage overload taking an
     * Integer at position 5 and a ThinkingConfig at position 6. Otherwise, or
     * when that call fails, it logs the reason and falls back to the plain
     * send. maxOutputToken <= 0 and thinking == null leave that control
     * untouched.
     */
    static Object sendMessage(Object conversation, String text, int maxOutputToken,
                              Boolean thinking, int thinkingBudget) {
        Object contents;
        try {
            contents = createContents(text);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build LiteRT-LM contents: "
                    + e.getMessage(), e);
        }
        // The overload search runs only when at least one control is requested.
        if (maxOutputToken > 0 || thinking != null) {
            try {
                Method overload = findSendMessageWithControls(conversation.getClass());
                if (overload != null) {
                    Object thinkingConfig = thinking == null
                            ? null
                            : createThinkingConfig(thinking, thinkingBudget);
                    // Slot 0 holds contents, slot 1 an empty map, slot 5 the token limit or null
                    // and slot 6 the ThinkingConfig or null; every other slot is null.
                    Object[] args = {contents, java.util.Collections.emptyMap(), null, null,
                            null,
                            maxOutputToken > 0 ? Integer.valueOf(maxOutputToken) : null,
                            thinkingConfig,
                            null};
                    Log.i(LOG_TAG, "per-request controls applied: maxOutputToken="
                            + (maxOutputToken > 0 ? String.valueOf(maxOutputToken) : "unset")
                            + ", thinking=" + (thinking == null
                            ? "sdk-default" : thinking
                            ? "on(budget=" + thinkingBudget + ")" : "off"));
                    return overload.invoke(conversation, args);
                }
                Log.w(LOG_TAG, "per-request controls NOT applied: this SDK has no"
                        + " sendMessage overload with maxOutputToken/ThinkingConfig");
            } catch (Exception e) {
                // Walks to the deepest cause, stopping where a throwable names itself as cause, so
                // the log shows the SDK's own error rather than the reflection wrapper.
                Throwable root = e;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                Log.w(LOG_TAG, "per-request controls NOT applied ("
                        + root.getClass().getSimpleName() + ": " + root.getMessage()
                        + "); falling back to the plain send");
            }
        }
        try {
            // Reached when no controls were requested, no overload exists, or the controlled call
            // threw; in the last case the message is sent again without controls.
            return invokeMethod(conversation, "sendMessage", contents, java.util.Collections.emptyMap());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to send LiteRT-LM message: "
                    + e.getMessage(), e);
        }
    }

    private static Method findSendMessageWithControls(Class<?> conversationClass) {
        for (Method method : conversationClass.getMethods()) {
            if (!"sendMessage".equals(method.getName())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            // ThinkingConfig is matched by simple name, so this check needs no class loading.
            if (parameters.length != 8
                    || !Integer.class.equals(parameters[5])
                    || !parameters[6].getSimpleName().equals("ThinkingConfig")) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    static Object createThinkingConfig(boolean thinkingEnabled, int thinkingBudget)
            throws Exception {
        Class<?> thinkingClass = findClass("ThinkingConfig");
        // (true, 256) uses ThinkingConfig(boolean, int); (true, 0) uses ThinkingConfig(boolean)
        // and leaves the budget to the SDK.
        if (thinkingBudget > 0) {
            Constructor<?> constructor =
                    thinkingClass.getConstructor(boolean.class, int.class);
            return constructor.newInstance(thinkingEnabled, thinkingBudget);
        }
        Constructor<?> constructor = thinkingClass.getConstructor(boolean.class);
        return constructor.newInstance(thinkingEnabled);
    }

    static int getTokenCount(Object target) {
        if (target == null) {
            return -1;
        }
        try {
            Object value = invokeMethod(target, "getTokenCount");
            // Returns -1 for a null target, a non-number result or any failure, so callers cannot
            // tell these cases apart.
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Builds a {@code SamplerConfig(topK, topP, temperature, seed)}. */
    static Object createSamplerConfig(int topK, double topP, double temperature, int seed) throws Exception {
        // The constructor takes primitive types, and Constructor.newInstance unboxes the boxed
        // arguments.
        return findClass("SamplerConfig")
                .getConstructor(int.class, double.class, double.class, int.class)
                .newInstance(topK, topP, temperature, seed);
    }

    /**
     * Creates a session through {@code SessionConfig(SamplerConfig,
     * LoraConfig)}. When that cannot be built, it falls back to the no-arg
     * SessionConfig, which uses the SDK's default sampling.
     */
    static Object createSession(Object engine, int topK, double topP, double temperature, int seed) {
        try {
            Class<?> sessionConfigClass = findClass("SessionConfig");
            Object sessionConfig;
            try {
                // Any failure in this inner block, including a missing LoraConfig or SamplerConfig
                // class, falls back to the no-arg SessionConfig instead of failing the session.
                Class<?> loraClass = findClass("LoraConfig");
                Object lora = loraClass.getConstructor().newInstance();
                Constructor<?> samplerConstructor =
                        sessionConfigClass.getConstructor(findClass("SamplerConfig"), loraClass);
                sessionConfig = samplerConstructor.newInstance(
                        createSamplerConfig(topK, topP, temperature, seed), lora);
                Log.i(LOG_TAG, "Session SamplerConfig applied: temperature="
                        + temperature + ", topK=" + topK + ", topP=" + topP
                        + ", seed=" + seed);
            } catch (Exception samplerConstructorProbe) {
                Log.w(LOG_TAG, "Session SamplerConfig NOT applied; SDK defaults: "
                        + samplerConstructorProbe.getMessage());
                sessionConfig = sessionConfigClass.getConstructor().newInstance();
            }
            // Only a failure in the SessionConfig lookup, the fallback constructor or
            // createSession itself reaches the outer catch and throws.
            return invokeMethod(engine, "createSession", sessionConfig);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Failed to create LiteRT-LM session: " + e.getMessage(), e);
        }
    }

    /**
     * The prompt string a conversation would build for one user turn, or
     * {@code null} when it cannot be produced.
     *
     * <p>Rendered on a throwaway conversation: the template preface
     * ({@code renderPrefaceIntoString}, optional; an empty preface is used when
     * it fails) followed by {@code Message.user(text)} rendered through
     * {@code renderMessageIntoString(message, emptyMap)}. Returns {@code null}
     * when the result is empty or when the turn cannot be rendered.</p>
     */
    static String renderPromptForSession(Object engine, String text) {
        Object conversation = null;
        try {
            // A throwaway conversation, closed in the finally block whether rendering works or
            // not.
            conversation = invokeMethod(engine, "createConversation",
                    findClass("ConversationConfig").getConstructor().newInstance());

            // Message.user is reached through the static Companion field, passing the Companion
            // object as the call target.
            Object userMessage = invokeMethod(findClass("Message").getField("Companion").get(null), "user", text);
            String prompt = "";
            try {
                // Optional: a failure here degrades to the user turn only.
                Object preface = invokeMethod(conversation, "renderPrefaceIntoString");
                if (preface != null) prompt += preface.toString();
            } catch (Exception prefaceFailure) {
                Log.i(LOG_TAG, "stream: no preface from the template ("
                        + prefaceFailure.getMessage() + "); rendering the user turn only");
            }
            Object userRendered = invokeMethod(conversation, "renderMessageIntoString", userMessage, java.util.Collections.emptyMap());
            prompt += userRendered != null ? userRendered.toString() : "";
            // An empty result from both renders also gives null, the same signal as a failure.
            return prompt.isEmpty() ? null : prompt;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not render the prompt through the chat template;"
                    + " streaming the raw prompt: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(conversation);
        }
    }

    /**
     * Builds a {@code ResponseCallback} proxy.
     * <ul>
     * <li>{@code onNext} — streamed text chunk, passed to {@code onChunk}.
     * <li>{@code onMessage}, {@code onDone}, {@code onError} and
     * toString/hashCode/equals — handled by {@link #handleCallbackInvocation}.
     * </ul>
     *
     * @param onChunk receives each text chunk, in stream order.
     * @param onDone runs on completion.
     * @param onError receives the failure message.
     * @return the reflection proxy to pass to the streaming call.
     */
    static Object createResponseCallback(ChunkConsumer onChunk, Runnable onDone, ErrorConsumer onError) {
        try {
            Class<?> callbackClass = findClass("ResponseCallback");
            return Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // onNext is handled here because handleCallbackInvocation only knows
                            // onMessage; a missing or null argument is passed on as an empty
                            // string.
                            if ("onNext".equals(method.getName())) { // streamed text chunk
                                Object chunk = (args == null || args.length == 0) ? null : args[0];
                                onChunk.accept(chunk == null ? "" : chunk.toString());
                                return null;
                            }
                            return handleCallbackInvocation(proxy, method, args, onChunk, onDone, onError);
                        }
                    });
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create LiteRT-LM response callback: "
                    + e.getMessage(), e);
        }
    }

    /** Starts streaming generation on a session with a single text input. */
    static void sessionGenerateContentStream(Object session, String text, Object callback) {
        try {
            // Builds the nested Text class of InputData from the raw string.
            Object input = findClass("InputData$Text").getConstructor(String.class).newInstance(text);
            List<Object> inputs = new ArrayList<>();
            inputs.add(input);
            // The input is an ArrayList, which findMethod accepts for any parameter type it is
            // assignable to, such as List.
            invokeMethod(session, "generateContentStream", inputs, callback);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to stream LiteRT-LM session: "
                    + e.getMessage(), e);
        }
    }

    static void sendMessageAsync(Object conversation, String text, Object callback) {
        try {
            // Argument order here is contents, callback, map, unlike the synchronous sendMessage's
            // contents, map.
            invokeMethod(conversation, "sendMessageAsync", createContents(text), callback, java.util.Collections.emptyMap());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to stream LiteRT-LM message: "
                    + e.getMessage(), e);
        }
    }

    static Object createMessageCallback(ChunkConsumer onChunk, Runnable onDone, ErrorConsumer onError) {
        try {
            Class<?> callbackClass = findClass("MessageCallback");
            return Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // There is no onNext branch, so for this callback type chunks arrive
                            // only through onMessage.
                            return handleCallbackInvocation(proxy, method, args, onChunk, onDone, onError);
                        }
                    });
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create LiteRT-LM message callback: "
                    + e.getMessage(), e);
        }
    }

    static void cancelConversation(Object conversation) {
        if (conversation == null) return;
        // Each later step runs only when the earlier method is absent or throws; closing is the
        // last resort.
        if (tryInvokeMethod(conversation, "cancelProcess")) return;
        if (tryInvokeMethod(conversation, "cancel")) return;
        closeQuietly(conversation);
    }

    static void closeQuietly(Object resource) {
        if (resource == null) return;
        // release is tried only when close is missing or throws.
        if (tryInvokeMethod(resource, "close")) return;
        tryInvokeMethod(resource, "release");
    }

    interface ChunkConsumer { void accept(String text); }
    interface ErrorConsumer { void accept(String message); }

    private static Object handleCallbackInvocation(Object proxy, Method method, Object[] args,
                                                  ChunkConsumer onChunk,
                                                  Runnable onDone,
                                                  ErrorConsumer onError) {
        String name = method.getName();
        if ("onMessage".equals(name)) { // streamed text chunk
            Object chunk = (args == null || args.length == 0) ? null : args[0];
            onChunk.accept(chunk == null ? "" : chunk.toString());
            return null;
        }
        if ("onDone".equals(name)) {
            onDone.run();
            return null;
        }
        if ("onError".equals(name)) {
            Object t = (args == null || args.length == 0) ? null : args[0];
            // Uses the argument's toString; the fixed text is used only when no argument arrives.
            String message = t != null && t.toString() != null ? t.toString() : "LiteRT-LM streaming failed.";
            onError.accept(message);
            return null;
        }
        if ("toString".equals(name)) return "LiteRtLmMessageCallbackProxy";
        if ("hashCode".equals(name)) return System.identityHashCode(method);
        // Equality is proxy identity.
        if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
        // Any other method name returns null.
        return null;
    }

    private static Object createBackend(String backendName) throws Exception {
        Class<?> backendClass = findClass("Backend");
        // Tried in order: a static method named after the backend, a Companion method of that
        // name, a nested class's INSTANCE singleton, then that class's public no-arg constructor;
        // the first non-null result wins.
        Object result = tryInvokeStaticMethod(backendClass, backendName); // static factory on Backend
        if (result != null) return result;
        Object companion = tryReadField(backendClass, "Companion"); // companion factory
        if (companion != null) {
            // A failure here falls through to the nested-class lookup.
            try { return invokeMethod(companion, backendName); } catch (Exception ignored) {}
        }
        Class<?> subClass = tryFindClass("Backend$" + backendName); // nested subclass, e.g. Backend$GPU
        if (subClass != null) {
            Object instance = tryReadField(subClass, "INSTANCE");
            if (instance != null) return instance;
            try { return subClass.getConstructor().newInstance(); } catch (Exception ignored) {}
        }
        return null;
    }

    static Object createContents(String text) throws Exception {
        Class<?> contentsClass = findClass("Contents");
        Object companion = tryReadField(contentsClass, "Companion"); // Contents.Companion.of(String)
        // Companion.of is tried first; its failure propagates as IllegalStateException from
        // invokeMethod rather than falling back to the static form.
        if (companion != null) return invokeMethod(companion, "of", text);
        Object result = tryInvokeStaticMethod(contentsClass, "of", text); // static Contents.of(String)
        // Reached when there is no Companion and the static call resolved nothing or failed.
        if (result == null) throw new IllegalStateException("Unable to resolve Contents.of(String) on LiteRT-LM runtime.");
        return result;
    }

    // ── Reflection helpers ────────────────────────────────────────────────────

    static Class<?> findClass(String simpleName) {
        // Prefixes PACKAGE_ROOT, so callers pass names like "Engine" or "Backend$GPU"; a missing
        // class becomes IllegalStateException with the cause kept.
        try { return Class.forName(PACKAGE_ROOT + simpleName); }
        catch (Exception e) { throw new IllegalStateException("Unable to load LiteRT-LM class '" + simpleName + "': " + e.getMessage(), e); }
    }

    private static Class<?> tryFindClass(String simpleName) {
        try { return Class.forName(PACKAGE_ROOT + simpleName); }
        catch (Exception ignored) { return null; }
    }

    static Object invokeMethod(Object target, String methodName, Object... args) {
        try {
            // Lookup uses the runtime class of target and public methods only.
            Method method = findMethod(target.getClass(), methodName, args);
            return method.invoke(target, args);
        } catch (Exception e) {
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            // Takes the deepest cause's message, or its class name when it has none.
            String detail = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
            throw new IllegalStateException("Failed to invoke "
                    + target.getClass().getSimpleName() + "." + methodName + ": " + detail, e);
        }
    }

    static Object invokeStaticMethod(Class<?> targetClass, String methodName, Object... args) {
        try {
            Method method = findMethod(targetClass, methodName, args);
            return method.invoke(null, args);
        } catch (Exception e) {
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            String detail = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
            throw new IllegalStateException("Failed to invoke static "
                    + targetClass.getSimpleName() + "." + methodName + ": " + detail, e);
        }
    }

    static Object createContentsFromContent(Object content) throws Exception {
        Class<?> contentsClass = findClass("Contents");
        Class<?> contentClass = findClass("Content");
        Object companion = tryReadField(contentsClass, "Companion");
        if (companion == null) throw new IllegalStateException("Unable to resolve Contents.Companion on LiteRT-LM runtime.");
        // A one-element Content[] matches of(Content...), which is an array parameter at runtime;
        // the exact array class is what getMethod needs.
        Object contentArray = Array.newInstance(contentClass, 1);
        Array.set(contentArray, 0, content);
        try {
            Method method = companion.getClass().getMethod("of", contentArray.getClass());
            return method.invoke(companion, contentArray);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to resolve Contents.of(Content...) on LiteRT-LM runtime: " + e.getMessage(), e);
        }
    }

    private static boolean tryInvokeMethod(Object target, String methodName) {
        // True only when a public no-arg method of that name exists and returns normally.
        try { findMethod(target.getClass(), methodName).invoke(target); return true; }
        catch (Exception ignored) { return false; }
    }

    private static Object tryInvokeStaticMethod(Class<?> targetClass, String methodName) {
        try { return findMethod(targetClass, methodName).invoke(null); }
        catch (Exception ignored) { return null; }
    }

    private static Object tryInvokeStaticMethod(Class<?> targetClass, String methodName, Object... args) {
        try { return findMethod(targetClass, methodName, args).invoke(null, args); }
        catch (Exception ignored) { return null; }
    }

    static Object tryReadField(Class<?> targetClass, String fieldName) {
        // Public static fields only; an instance field or a missing field gives null.
        try { return targetClass.getField(fieldName).get(null); }
        catch (Exception ignored) { return null; }
    }

    private static Method findMethod(Class<?> targetClass, String methodName, Object... args) throws NoSuchMethodException {
        // Only methods with exactly this many parameters are considered; varargs are not expanded.
        int requiredArgCount = args == null ? 0 : args.length;
        Method match = null;
        int bestScore = Integer.MIN_VALUE;
        for (Method m : targetClass.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != requiredArgCount) continue;
            int score = scoreMethodCompatibility(m.getParameterTypes(), args);
            // skip incompatible overloads and those not scoring above the best so far
            if (score < 0 || (match != null && score <= bestScore)) continue;
            match = m;
            bestScore = score;
            match.setAccessible(true);
        }
        // The message names class, method and arity, e.g. "...Engine.initialize/0".
        if (match == null) throw new NoSuchMethodException(targetClass.getName() + "." + methodName + "/" + requiredArgCount);
        return match;
    }

    private static int scoreMethodCompatibility(Class<?>[] parameterTypes, Object[] args) {
        // Per argument: 8 for an exact class match, 4 for a subtype, 1 for null; any incompatible
        // argument makes the whole overload -1. Parameters (String, Map) with arguments ("hi",
        // emptyMap()) score 8 + 4 = 12.
        int score = 0;
        for (int i = 0; i < parameterTypes.length; i++) {
            // Wrapping first lets a boxed argument, such as an Integer for an int parameter, count
            // as an exact match.
            Class<?> paramType = wrapPrimitive(parameterTypes[i]);
            Object arg = args[i];
            if (arg == null) {
                if (paramType.isPrimitive()) return -1;
                score++;
                continue;
            }
            Class<?> argType = arg.getClass();
            if (paramType.equals(argType)) {
                score += 8;
            } else if (paramType.isAssignableFrom(argType)) {
                score += 4;
            } else {
                return -1;
            }
        }
        return score;
    }

    private static Class<?> wrapPrimitive(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        // Only void can remain at this point.
        return Void.class;
    }
}
