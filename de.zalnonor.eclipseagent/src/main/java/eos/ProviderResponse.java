package eos;

import java.util.List;

/** Antwort eines Modell-Aufrufs: Text und/oder Tool-Calls. */
public record ProviderResponse(String content, List<ToolCall> toolCalls) {

    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
