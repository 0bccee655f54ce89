// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the
// figures of the last turn, measured from the stand-in's own work.
package com.google.ai.edge.litertlm;

public final class BenchmarkInfo {
    private final double initTimeInSecond;
    private final double timeToFirstTokenInSecond;
    private final int lastPrefillTokenCount;
    private final int lastDecodeTokenCount;
    private final double lastPrefillTokensPerSecond;
    private final double lastDecodeTokensPerSecond;

    BenchmarkInfo(double initTimeInSecond, double timeToFirstTokenInSecond, int lastPrefillTokenCount,
            int lastDecodeTokenCount, double decodeSeconds) {
        this.initTimeInSecond = initTimeInSecond;
        this.timeToFirstTokenInSecond = timeToFirstTokenInSecond;
        this.lastPrefillTokenCount = lastPrefillTokenCount;
        this.lastDecodeTokenCount = lastDecodeTokenCount;
        this.lastPrefillTokensPerSecond = rate(lastPrefillTokenCount, timeToFirstTokenInSecond);
        this.lastDecodeTokensPerSecond = rate(lastDecodeTokenCount, decodeSeconds);
    }

    private static double rate(int tokens, double seconds) {
        return seconds > 0 ? tokens / seconds : 0;
    }

    public double getInitTimeInSecond() { return initTimeInSecond; }
    public double getTimeToFirstTokenInSecond() { return timeToFirstTokenInSecond; }
    public int getLastPrefillTokenCount() { return lastPrefillTokenCount; }
    public int getLastDecodeTokenCount() { return lastDecodeTokenCount; }
    public double getLastPrefillTokensPerSecond() { return lastPrefillTokensPerSecond; }
    public double getLastDecodeTokensPerSecond() { return lastDecodeTokensPerSecond; }
}
