/*
 * Turns a JSON array of tool declarations into SDK tool objects. Each element is wrapped in a
 * dynamic proxy that implements `OpenApiTool`, and `ToolKt.tool` turns that proxy into a tool. The
 * proxy's handler answers only with the element's JSON, so these tools describe calls but cannot
 * run them: `execute` throws.
 */
package com.solvadex.valence.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class LiteRtLmToolDeclarations {
  private LiteRtLmToolDeclarations() {}

  // Parses the tool-declarations JSON array and builds one SDK tool per
  // element through ToolKt.tool. Throws on any failure.
  static List<Object> fromDeclarationsJson(String declarationsJson) throws Exception {
    // Malformed JSON, or an element that is not an object, throws a `JSONException` to the caller.
    // An empty array gives an empty list.
    JSONArray tools = new JSONArray(declarationsJson);
    List<Object> toolList = new ArrayList<Object>(tools.length());
    Class<?> openApiToolClass = LiteRtLmReflection.findClass("OpenApiTool");
    Class<?> toolKtClass = LiteRtLmReflection.findClass("ToolKt");
    // Each declaration's JSON is handed to OpenApiTool verbatim as its
    // description.
    for (int i = 0; i < tools.length(); i++) {
      String toolDescriptionJson = tools.getJSONObject(i).toString();
      Object openApiTool = Proxy.newProxyInstance(
          LiteRtLmToolDeclarations.class.getClassLoader(),
          new Class<?>[]{openApiToolClass},
          new OpenApiToolHandler(toolDescriptionJson));
      toolList.add(LiteRtLmReflection.invokeStaticMethod(toolKtClass, "tool", openApiTool));
    }
    return toolList;
  }

  /**
   * Dispatches on the method name alone, ignoring the parameter types.
   */
  private static final class OpenApiToolHandler implements InvocationHandler {
    private final String descriptionJson;

    OpenApiToolHandler(String descriptionJson) {
      this.descriptionJson = descriptionJson;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      switch (method.getName()) {
        case "getToolDescriptionJsonString":
          return descriptionJson;
        case "execute":
          throw new IllegalStateException("OpenApiTool.execute reached unexpectedly for a tool declaration.");
        case "hashCode":
          // `hashCode` and `equals` use identity, so a proxy equals only itself and behaves
          // consistently as a hash key.
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == (args != null && args.length > 0 ? args[0] : null);
        case "toString":
          return "OpenApiTool(" + descriptionJson + ")";
        default:
          // Any other `OpenApiTool` or `Object` method gets null.
          return null;
      }
    }
  }
}
