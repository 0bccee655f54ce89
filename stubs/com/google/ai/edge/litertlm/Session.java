// Stand-in for the LiteRT-LM on-device LLM SDK, which no reachable registry serves: a
// session, which streams a reply to a prompt already rendered through the chat template. It runs
// no model: the reply repeats the text of the prompt's last user turn (no user turn: the whole
// prompt), a word per chunk.
package com.google.ai.edge.litertlm;

import java.util.List;

public final class Session {
    private final Decoder decoder;

    Session(Engine engine) {
        this.decoder = new Decoder(engine);
    }

    public void generateContentStream(List<InputData> inputs, ResponseCallback callback) {
        decoder.checkOpen();
        StringBuilder prompt = new StringBuilder();
        for (InputData input : inputs) {
            if (input instanceof InputData.Text) prompt.append(((InputData.Text) input).text);
        }
        Decoder.inBackground("litertlm-session", () -> decoder.run(Decoder.words(prompt.toString()).size(),
                Decoder.chunks(lastUserTurn(prompt.toString())), null, callback::onNext), callback::onDone,
                callback::onError);
    }

    private static String lastUserTurn(String prompt) {
        String opener = Conversation.TURN_OPEN + "user\n";
        int at = prompt.lastIndexOf(opener);
        if (at < 0) return prompt;
        int start = at + opener.length();
        int end = prompt.indexOf(Conversation.TURN_CLOSE, start);
        return end < 0 ? prompt.substring(start) : prompt.substring(start, end);
    }

    public BenchmarkInfo getBenchmarkInfo() {
        return decoder.benchmark();
    }

    public void cancelProcess() {
        decoder.cancel();
    }

    public void close() {
        decoder.close();
    }
}
