/*
 * Implements the load_skill agent tool on top of the context's SkillRegistry. The name "list", in
 * any letter case, returns the name and description of each skill. Any other name returns that
 * skill's name, description, full body and source file. An unknown name yields an error listing
 * the available names.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.SkillRegistry;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** load_skill — prozedurales Wissen sichtbar ins Kontextfenster laden */
public final class LoadSkillTool implements Tool {

    public String name() { return "load_skill"; }

    public String description() {
        return "Laedt prozedurales Wissen: name = Skill-Name (siehe System-Prompt-Katalog) "
            + "oder 'list' fuer alle Skills. Liefert den vollen Markdown-Body des Skills, "
            + "den du dann befolgen sollst. Lade einen Skill IMMER, wenn eine Aufgabe zu "
            + "einem passt.";
    }

    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("name", Map.of("type", "string", "description", "Skill-Name oder 'list'"));
        return Map.of("type", "object", "properties", props, "required", List.of("name"));
    }

    public String execute(Map<String, Object> args, AgentContext ctx) {
        String name = MiniJson.str(args.get("name"));
        if (name == null || name.isBlank()) return Tool.err("Parameter 'name' fehlt (Skill-Name oder 'list')");
        SkillRegistry reg = ctx.skills();

        // Checked before the lookup, so a skill actually named "list" cannot be loaded through
        // this tool.
        if (name.equalsIgnoreCase("list")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("skills", reg.list().stream()
                    .map(s -> Map.of("name", s.name(), "description", s.description())).toList());
            return Tool.okMap(m);
        }
        var skill = reg.get(name);
        if (skill == null) {
            // The message joins every registered skill name with commas.
            return Tool.err("Skill '" + name + "' nicht gefunden (verfuegbar: "
                    + String.join(", ", reg.list().stream().map(s -> s.name()).toList()) + ")");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", skill.name());
        m.put("description", skill.description());
        m.put("body", skill.body());
        m.put("file", skill.file().toString());
        return Tool.okMap(m);
    }
}
