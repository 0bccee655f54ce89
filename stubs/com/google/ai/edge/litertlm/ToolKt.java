// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: turns a
// declared tool into one that a conversation knows by the name in its description.
package com.google.ai.edge.litertlm;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToolKt {
    private ToolKt() {}

    public static Tool tool(OpenApiTool openApiTool) throws JSONException {
        JSONObject description = new JSONObject(openApiTool.getToolDescriptionJsonString());
        return new Tool(description.getString("name"), openApiTool);
    }

    public static final class Tool {
        final String name;
        final OpenApiTool openApiTool;

        Tool(String name, OpenApiTool openApiTool) {
            this.name = name;
            this.openApiTool = openApiTool;
        }
    }
}
