// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The named properties of one section.
 */
public class ConfigurationSection {

    private final Map<String, String> properties = new HashMap<>();

    void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Null when the section has no such property.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }
}
