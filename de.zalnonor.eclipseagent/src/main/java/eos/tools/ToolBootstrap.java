/*
 * Holds a single static entry point, registerAll, which adds a new instance of each built-in tool
 * to the given registry in a fixed order. The private constructor keeps the class from being
 * instantiated.
 */
package eos.tools;

import eos.ToolRegistry;

/** Registriert alle integrierten Tools in einer {@link ToolRegistry}. */
public final class ToolBootstrap {

    private ToolBootstrap() {
    }

    public static void registerAll(ToolRegistry registry) {
        registry.register(new ShellTool());
        registry.register(new ReadFileTool());
        registry.register(new WriteFileTool());
        registry.register(new ListFilesTool());
        registry.register(new SearchFilesTool());
        registry.register(new HttpGetTool());
        registry.register(new HttpPostTool());
        registry.register(new ClockTool());
        registry.register(new TodoTool());
        registry.register(new MemoryTool());
        registry.register(new LoadSkillTool());
    }
}
