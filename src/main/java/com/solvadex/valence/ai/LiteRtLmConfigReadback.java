/*
 * Reads a session's conversation config back through reflection and writes it as one info log
 * line. `describe` calls the config's getters and hashes the system text through
 * `LiteRtLmTextDigest`. `roles` and `roleOf` turn messages into lowercase role names, and `textOf`
 * joins the Text parts of a `Contents`. `log` catches every `Throwable`, so a readback failure
 * never reaches the caller.
 */
package com.solvadex.valence.ai;

import android.util.Log;

import java.util.List;
import java.util.Locale;

final class LiteRtLmConfigReadback {
  private static final String TAG = "ValenceLiteRt";

  private LiteRtLmConfigReadback() {}

  // Logs one record of the config the SDK holds for the session: the system
  // instruction's digest, initial-message count and roles, tool count,
  // automatic tool calling, the sampler, and the input message's role and
  // length. Text is reported as a hash, never raw.
  static void log(Object config, Object inputMessage) {
    try {
      Log.i(TAG, describe(config, inputMessage));
    } catch (Throwable error) {
      try {
        Log.i(TAG, "structured readback unavailable: " + error.getClass().getName());
      } catch (Throwable ignored) {
      }
    }
  }

  private static String describe(Object config, Object inputMessage) throws Exception {
    String readbackSys = textOf(LiteRtLmReflection.invokeMethod(config, "getSystemInstruction"));
    // These casts expect the getters to return lists. A null list fails at `size()` below, and
    // that error is caught in `log`.
    List<?> initialMessages = (List<?>) LiteRtLmReflection.invokeMethod(config, "getInitialMessages");
    List<?> tools = (List<?>) LiteRtLmReflection.invokeMethod(config, "getTools");
    Object automaticToolCalling = LiteRtLmReflection.invokeMethod(config, "getAutomaticToolCalling");
    Object samplerConfig = LiteRtLmReflection.invokeMethod(config, "getSamplerConfig");
    String inputText = LiteRtLmToolMessages.extractText(inputMessage);
    return "structured config readback: "
        + LiteRtLmTextDigest.field("readback_sys", readbackSys)
        + " initialMessages=" + initialMessages.size()
        + " initialRoles=" + roles(initialMessages)
        + " tools=" + tools.size()
        + " automaticToolCalling=" + automaticToolCalling
        + " sampler=" + samplerConfig
        + " inputRole=" + roleOf(inputMessage)
        + " inputChars=" + inputText.length();
  }

  /**
   * For two messages with roles USER and MODEL this yields "[user,model]". An empty list yields
   * "[]".
   */
  private static String roles(List<?> messages) throws Exception {
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < messages.size(); i++) {
      out.append(i == 0 ? "" : ",").append(roleOf(messages.get(i)));
    }
    return out.append("]").toString();
  }

  private static String roleOf(Object message) {
    // `String.valueOf` turns a null role into "null". `Locale.ROOT` keeps the lowercasing the same
    // whatever the device locale is.
    return String.valueOf(LiteRtLmReflection.invokeMethod(message, "getRole")).toLowerCase(Locale.ROOT);
  }

  private static String textOf(Object content) throws Exception {
    // A null instruction stays null, so `LiteRtLmTextDigest.field` reports its sha as "null" and
    // its chars as 0.
    if (content == null) {
      return null;
    }
    Class<?> textClass = LiteRtLmReflection.findClass("Content$Text");
    StringBuilder out = new StringBuilder();
    for (Object part : (List<?>) LiteRtLmReflection.invokeMethod(content, "getContents")) {
      // Parts that are not Text, such as tool responses, add nothing to the string.
      if (textClass.isInstance(part)) {
        out.append(String.valueOf(LiteRtLmReflection.invokeMethod(part, "getText")));
      }
    }
    return out.toString();
  }
}
