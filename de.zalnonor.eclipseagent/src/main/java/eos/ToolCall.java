package eos;

/** Ein Tool-Call vom Modell. */
public record ToolCall(String id, String name, String arguments) { }
