// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The named sections of one configuration file.
 */
public class Configuration {

    private final Map<String, ConfigurationSection> sections = new HashMap<>();

    void addSection(String name, ConfigurationSection section) {
        sections.put(name, section);
    }

    /**
     * Null when the file has no such section.
     */
    public ConfigurationSection getSection(String name) {
        return sections.get(name);
    }
}
