package com.solvadex.valence.ai;

import android.util.Log;

import java.util.function.BooleanSupplier;

final class LiteRtLmProgressPoller {
  private static final long POLL_MS = 250L;

  private LiteRtLmProgressPoller() {}

  // Polls the conversation's token count on a wall-clock cadence and reports
  // changes through `progress`. The poller exits once `stillInFlight` returns
  // false, the count is unavailable (negative), or the thread is interrupted.
  // `startNanos` is the wall-clock baseline for elapsedMs.
  static Thread start(Object conversation, LiteRtLmProgressListener progress,
                      long startNanos, BooleanSupplier stillInFlight) {
    Thread poller = new Thread(new Runnable() {
      @Override
      public void run() {
        // MIN_VALUE guarantees that the first non-negative count is always reported.
        int lastCount = Integer.MIN_VALUE;
        while (!Thread.currentThread().isInterrupted()) {
          if (!stillInFlight.getAsBoolean()) {
            return;
          }
          int tokenCount = LiteRtLmReflection.getTokenCount(conversation);
          if (tokenCount < 0) {
            return;
          }
          if (tokenCount != lastCount) {
            try {
              progress.onTokenCount(tokenCount, (System.nanoTime() - startNanos) / 1_000_000L);
            } catch (RuntimeException e) {
              Log.w("ValenceLiteRt", "progress listener threw: " + e.getMessage());
            }
            lastCount = tokenCount;
          }
          try {
            Thread.sleep(POLL_MS);
          } catch (InterruptedException interrupted) {
            return;
          }
        }
      }
    }, "litertlm-progress");
    // A daemon thread, so a lingering poller never keeps the process alive.
    poller.setDaemon(true);
    poller.start();
    return poller;
  }
}
