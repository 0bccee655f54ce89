/*
 * Receives a plain reply as text chunks, a completion, or an error message.
 */
package com.solvadex.valence.ai;

public interface LiteRtLmResponseListener {
  void onChunk(String text);

  void onCompleted();

  void onError(String message);
}
