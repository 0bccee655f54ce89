/*
 * Public switch that sets the streaming tool turn's swallow-first-cancel debug flag.
 */
package com.solvadex.valence.ai;

public final class LiteRtLmDebugControls {
  private LiteRtLmDebugControls() {}

  public static void debugSwallowFirstToolCancel(boolean enabled) {
    LiteRtLmToolStreamTurn.debugSwallowFirstCancel = enabled;
  }
}
