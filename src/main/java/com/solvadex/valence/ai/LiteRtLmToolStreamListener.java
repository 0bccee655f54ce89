package com.solvadex.valence.ai;

// Result sink for a streaming tool turn.
public interface LiteRtLmToolStreamListener {
  // Success: the turn's envelope JSON.
  void onCompleted(String envelopeJson);
  // Streaming text delta.
  void onText(String chunk);
  // Thinking-channel delta from a thinking-mode turn.
  void onReasoning(String chunk);
  // Failure mid-turn.
  void onFailed(String message);
  // The stream was cancelled.
  void onCancelled();
  // The turn could not be built or opened.
  void onUnbuildable(String message);
}
