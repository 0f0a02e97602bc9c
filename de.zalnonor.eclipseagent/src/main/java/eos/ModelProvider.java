package eos;

import java.util.List;
import java.util.Map;

/** Pluggable model backend. */
public interface ModelProvider {
    /** Run a single chat-completion call. */
    ProviderResponse chat(List<ChatMessage> messages, List<Map<String, Object>> tools) throws Exception;

    /** Human label; defaults to the simple class name. */
    default String name() { return getClass().getSimpleName(); }
}
