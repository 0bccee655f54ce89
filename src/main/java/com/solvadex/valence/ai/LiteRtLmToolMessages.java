package com.solvadex.valence.ai;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates between the JSON wire format and the SDK's Message, ToolCall and response types, all
 * reached by reflection.
 */
final class LiteRtLmToolMessages {
  private LiteRtLmToolMessages() {}

  // Converts the wire payload's system text + history into the SDK's typed
  // (systemInstruction, initialMessages, inputMessage). Throws on a missing
  // input.
  static ParsedTurns parse(String payloadJson) throws Exception {
    JSONObject payload = new JSONObject(payloadJson);
    // isNull is true for an absent key as well as an explicit null, so either gives a null system
    // text. initialMessages is required; getJSONArray throws if it is missing.
    String system = payload.isNull("system") ? null : payload.getString("system");
    JSONArray history = payload.getJSONArray("initialMessages");
    List<Object> initialMessages = new ArrayList<Object>(history.length());
    for (int i = 0; i < history.length(); i++) {
      initialMessages.add(toMessage(history.getJSONObject(i)));
    }
    // A missing or null input both yield null here and then the explicit throw below.
    Object inputMessage = payload.isNull("input") ? null : toMessage(payload.getJSONObject("input"));
    if (inputMessage == null) {
      throw new IllegalStateException("Tool turn payload has no input message.");
    }
    return new ParsedTurns(system, initialMessages, inputMessage);
  }

  // Roles other than "tool" and "assistant" become user messages.
  private static Object toMessage(JSONObject turn) throws Exception {
    String role = turn.getString("role");
    String text = turn.optString("content", "");
    // Message.Companion is a Kotlin object: a public static field named
    // "Companion"; user/model/tool are instance methods on it.
    Field companionField = LiteRtLmReflection.findClass("Message").getField("Companion");
    Object companion = companionField.get(null);
    if ("tool".equals(role)) {
      Class<?> contentToolResponseClass = LiteRtLmReflection.findClass("Content$ToolResponse");
      Constructor<?> toolResponseCtor = contentToolResponseClass.getConstructor(
          String.class, Object.class);
      // A missing toolName becomes "". The content text is passed as the response object.
      Object toolResponse = toolResponseCtor.newInstance(turn.optString("toolName", ""), text);
      return LiteRtLmReflection.invokeMethod(companion, "tool",
          LiteRtLmReflection.createContentsFromContent(toolResponse));
    }
    if ("assistant".equals(role) && turn.has("toolCalls")) {
      // A prior assistant turn that emitted tool calls: replay it as a model
      // message carrying both the text Contents and the structured
      // List<ToolCall> (Companion.model(contents, toolCalls, extraContext)).
      JSONArray calls = turn.getJSONArray("toolCalls");
      Class<?> toolCallClass = LiteRtLmReflection.findClass("ToolCall");
      List<Object> toolCalls = new ArrayList<Object>(calls.length());
      for (int i = 0; i < calls.length(); i++) {
        JSONObject call = calls.getJSONObject(i);
        // argumentsJson is a JSON-encoded string and is parsed again here. A malformed string or a
        // missing name throws and fails the whole parse.
        JSONObject argsJson = new JSONObject(call.getString("argumentsJson"));
        Map<String, Object> argumentsMap = jsonToMap(argsJson);
        Constructor<?> toolCallCtor = toolCallClass.getConstructor(String.class, Map.class);
        toolCalls.add(toolCallCtor.newInstance(call.getString("name"), argumentsMap));
      }
      return LiteRtLmReflection.invokeMethod(companion, "model",
          LiteRtLmReflection.createContents(text), toolCalls, new LinkedHashMap<String, Object>());
    }
    if ("assistant".equals(role)) {
      // An assistant turn without toolCalls becomes a text-only model message.
      return LiteRtLmReflection.invokeMethod(companion, "model", text);
    }
    return LiteRtLmReflection.invokeMethod(companion, "user", text);
  }

  // Resolves the Message-first sendMessage overload: scans the public methods
  // for an 8-parameter overload whose first parameter is the SDK type
  // "Message" (short-name match), with an Integer sixth parameter and a
  // ThinkingConfig seventh.
  static Method resolveSendMessageMethod(Class<?> conversationClass) {
    for (Method method : conversationClass.getMethods()) {
      if (!"sendMessage".equals(method.getName())) {
        continue;
      }
      Class<?>[] params = method.getParameterTypes();
      // Types are matched by simple name because the SDK classes are only reached reflectively.
      // The first overload that matches wins.
      if (params.length == 8
          && "Message".equals(params[0].getSimpleName())
          && Integer.class.equals(params[5])
          && "ThinkingConfig".equals(params[6].getSimpleName())) {
        method.setAccessible(true);
        return method;
      }
    }
    throw new IllegalStateException(
        "No Message-first 8-parameter sendMessage overload found on this SDK.");
  }

  // The async mirror of resolveSendMessageMethod: a 9-parameter
  // sendMessageAsync overload taking (Message, MessageCallback, ...), with an
  // Integer seventh parameter and a ThinkingConfig eighth.
  static Method resolveSendMessageAsyncMethod(Class<?> conversationClass) {
    for (Method method : conversationClass.getMethods()) {
      if (!"sendMessageAsync".equals(method.getName())) {
        continue;
      }
      Class<?>[] params = method.getParameterTypes();
      if (params.length == 9
          && "Message".equals(params[0].getSimpleName())
          && "MessageCallback".equals(params[1].getSimpleName())
          && Integer.class.equals(params[6])
          && "ThinkingConfig".equals(params[7].getSimpleName())) {
        method.setAccessible(true);
        return method;
      }
    }
    throw new IllegalStateException(
        "No Message-first 9-parameter sendMessageAsync overload found on this SDK.");
  }

  // Sends the built input message through the resolved Message-first
  // sendMessage overload. Every optional argument is null except an empty
  // extra-context map, maxOutputToken (when positive) and the thinking config (when the toggle is set).
  // Returns the envelope JSON ({text, toolCalls, capped}).
  static String send(
      Method sendMessageMethod,
      Object conversationObject,
      Object inputMessageObject,
      int maxOutputToken,
      Boolean thinkingEnabled,
      int thinkingBudget) throws Exception {
    Object thinkingConfig = thinkingEnabled == null
        ? null : LiteRtLmReflection.createThinkingConfig(thinkingEnabled, thinkingBudget);
    Log.i("ValenceLiteRt", "tool send: overload=Message-first maxOutputToken=" + (maxOutputToken > 0 ? String.valueOf(maxOutputToken) : "unset")
        + " thinking=" + (thinkingEnabled == null ? "sdk-default" : thinkingEnabled ? "on(budget=" + thinkingBudget + ")" : "off"));
    // Argument positions mirror the resolver's checks: max tokens at parameter index 5 and
    // ThinkingConfig at index 6. A zero or negative maxOutputToken is passed as null.
    Object response = sendMessageMethod.invoke(
        conversationObject,
        inputMessageObject,
        Collections.emptyMap(),
        null,
        null,
        null,
        maxOutputToken > 0 ? Integer.valueOf(maxOutputToken) : null,
        thinkingConfig,
        null);
    return toEnvelopeJson(response);
  }

  // Text the model produced: the Text parts of response.getContents()
  // .getContents(). Empty string for a pure tool-call turn.
  static String extractText(Object response) throws Exception {
    Object responseContents = LiteRtLmReflection.invokeMethod(response, "getContents");
    // response.getContents() is a wrapper whose getContents() is the part list. A non-List value
    // fails the cast below.
    Object contentList = LiteRtLmReflection.invokeMethod(responseContents, "getContents");
    Class<?> textClass = LiteRtLmReflection.findClass("Content$Text");
    StringBuilder out = new StringBuilder();
    for (Object part : (List<?>) contentList) {
      if (textClass.isInstance(part)) {
        out.append(String.valueOf(LiteRtLmReflection.invokeMethod(part, "getText")));
      }
    }
    return out.toString();
  }

  // The structured tool calls as {id, name, argumentsJson} per call, with
  // positional ids "od-<n>".
  static JSONArray extractToolCallsJson(Object response) throws Exception {
    Object toolCalls = LiteRtLmReflection.invokeMethod(response, "getToolCalls");
    JSONArray callsJson = new JSONArray();
    // A null or non-List value yields an empty array rather than an error.
    if (toolCalls instanceof List<?>) {
      for (Object call : (List<?>) toolCalls) {
        String name = String.valueOf(LiteRtLmReflection.invokeMethod(call, "getName"));
        @SuppressWarnings("unchecked")
        Map<String, Object> argsMap = (Map<String, Object>) LiteRtLmReflection.invokeMethod(call, "getArguments");
        if (argsMap == null) {
          argsMap = new LinkedHashMap<String, Object>();
        }
        JSONObject entry = new JSONObject();
        // Ids are positional in SDK order, for example "od-0" then "od-1", so they are not stable
        // across turns.
        entry.put("id", "od-" + callsJson.length());
        entry.put("name", name);
        // Null arguments serialize as "{}".
        entry.put("argumentsJson", new JSONObject(argsMap).toString());
        callsJson.put(entry);
      }
    }
    return callsJson;
  }

  // Assembles the {text, toolCalls, capped} envelope.
  static String buildEnvelopeJson(String text, JSONArray toolCalls) throws Exception {
    JSONObject env = new JSONObject();
    env.put("text", text == null ? "" : text);
    env.put("toolCalls", toolCalls == null ? new JSONArray() : toolCalls);
    // Always false on this path.
    env.put("capped", false);
    return env.toString();
  }

  // The response as a {text, toolCalls, capped} envelope.
  private static String toEnvelopeJson(Object response) throws Exception {
    return buildEnvelopeJson(extractText(response), extractToolCallsJson(response));
  }

  // A JSONObject (a tool call's parsed argumentsJson) -> the Map<String,Object>
  // the SDK's ToolCall wants, with nested objects -> LinkedHashMap and
  // arrays -> ArrayList.
  private static Map<String, Object> jsonToMap(JSONObject obj) throws Exception {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    Iterator<String> keys = obj.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, jsonToJava(obj.get(key)));
    }
    return map;
  }

  private static Object jsonToJava(Object value) throws Exception {
    // JSON null becomes Java null in the map.
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      return jsonToMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray arr = (JSONArray) value;
      List<Object> list = new ArrayList<Object>(arr.length());
      for (int i = 0; i < arr.length(); i++) {
        list.add(jsonToJava(arr.get(i)));
      }
      return list;
    }
    // Strings, numbers and booleans pass through unchanged.
    return value;
  }

  /**
   * parse() never builds this with a null inputMessage; it throws first.
   */
  static final class ParsedTurns {
    final String systemText;
    final List<Object> initialMessages;
    final Object inputMessage;

    ParsedTurns(String systemText, List<Object> initialMessages, Object inputMessage) {
      this.systemText = systemText;
      this.initialMessages = initialMessages;
      this.inputMessage = inputMessage;
    }
  }
}
