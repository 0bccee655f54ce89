// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: the
// backends an engine can run on. This machine has a CPU and no GPU; NPU and Google Tensor are
// not offered.
package com.google.ai.edge.litertlm;

public abstract class Backend {
    private Backend() {}

    public static final class CPU extends Backend {
        public static final CPU INSTANCE = new CPU();
    }

    public static final class GPU extends Backend {
        public static final GPU INSTANCE = new GPU();
    }
}
