// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a tool
// the app declares by its OpenAPI-style JSON description (which holds its "name").
package com.google.ai.edge.litertlm;

public interface OpenApiTool {
    String getToolDescriptionJsonString();

    String execute(String paramsJsonString);
}
