package eos;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sitzung = System + History. Persistiert als JSON-Datei pro Session. */
public final class Session {
    private String id;
    private String title;
    private String createdAt;
    /**
     * messages() returns this list itself, so callers that change it change the session.
     */
    private final List<ChatMessage> messages = new ArrayList<>();

    public Session(String id) {
        this.id = id;
        this.title = "Neue Sitzung";
        this.createdAt = now();
    }

    private static String now() {
        // ISO_INSTANT always prints UTC with a trailing Z; the system zone does not change the
        // text.
        return DateTimeFormatter.ISO_INSTANT
                .format(Instant.now().atZone(ZoneId.systemDefault()));
    }

    public String id() { return id; }
    public void setId(String id) { this.id = id; }
    public String title() { return title; }
    public void setTitle(String t) { this.title = t; }
    public String createdAt() { return createdAt; }
    public List<ChatMessage> messages() { return messages; }
    public void add(ChatMessage m) { messages.add(m); }

    /** Summe der Zeichenlaengen. */
    public long contentChars() {
        long n = 0;
        for (ChatMessage m : messages) {
            // Null content counts as zero, and tool-call arguments are not counted.
            if (m.content() != null) n += m.content().length();
        }
        return n;
    }

    /** Kuerzt (nur Tail) am Anfang — System-Prompt bleibt immer erhalten. */
    public void trimTail(long maxChars) {
        // Index 0 is kept as the system prompt and, unless only orphaned tool results would
        // follow it, at least two messages remain, so the loop can stop above maxChars. With
        // [system, user, assistant] over the limit, only user is removed.
        while (messages.size() > 2 && contentChars() > maxChars) {
            messages.remove(1);
            // Tool results that would now follow the system prompt are removed too, all of them,
            // since their assistant message is gone.
            while (messages.size() > 1 && messages.get(1).role().equals("tool")) {
                messages.remove(1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Session fromJson(Map<String, Object> obj) {
        Session s = new Session(MiniJson.str(obj, "id"));
        s.title = MiniJson.str(obj, "title");
        s.createdAt = MiniJson.str(obj, "created_at");
        List<Object> rawMsgs = MiniJson.asList(obj.get("messages"));
        if (rawMsgs != null) {
            for (Object o : rawMsgs) {
                Map<String, Object> m = (Map<String, Object>) o;
                List<ToolCall> tcs = new ArrayList<>();
                Object rawTcs = m.get("tool_calls");
                for (Object r : rawTcs == null ? List.<Object>of() : (List<Object>) rawTcs) {
                    Map<String, Object> t = (Map<String, Object>) r;
                    tcs.add(new ToolCall(MiniJson.str(t, "id"), MiniJson.str(t, "name"),
                            MiniJson.str(t, "arguments")));
                }
                s.messages.add(new ChatMessage(
                        MiniJson.str(m, "role"), MiniJson.str(m, "content"),
                        tcs.isEmpty() ? null : tcs,
                        MiniJson.str(m, "tool_call_id"), MiniJson.str(m, "name")));
            }
        }
        return s;
    }

    public Map<String, Object> toJson() {
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("id", id);
        obj.put("title", title);
        obj.put("created_at", createdAt);
        obj.put("messages", messages.stream().map(m -> {
            Map<String, Object> mo = new LinkedHashMap<>();
            mo.put("role", m.role());
            mo.put("content", m.content());
            if (m.toolCalls() != null) {
                mo.put("tool_calls", m.toolCalls().stream()
                        .map(tc -> Map.of("id", tc.id(), "name", tc.name(), "arguments", tc.arguments()))
                        .toList());
            }
            mo.put("tool_call_id", m.toolCallId());
            mo.put("name", m.name());
            return mo;
        }).toList());
        return obj;
    }
}
