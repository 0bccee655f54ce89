package com.solvadex.valence.ai;

// Optional progress reporting for a turn: receives the conversation's token
// count whenever it changes while the turn is in flight.
public interface LiteRtLmProgressListener {
  // tokenCount is the SDK's current count for the turn; elapsedMs is wall time
  // since the turn started.
  void onTokenCount(int tokenCount, long elapsedMs);
}
