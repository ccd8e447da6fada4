// Stand-in for br.com.meldaria.featuremanager.DynamicConfig, a configuration served by the maker's remote
// configuration service (see library.featurelock.FeatureLockService).
package br.com.meldaria.featuremanager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicConfig {

    private final String name;
    private final Map<String, Object> properties;

    public DynamicConfig(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = new LinkedHashMap<String, Object>(properties);
    }

    public String getName() {
        return name;
    }

    public Object getPropValue(String property) {
        return properties.get(property);
    }
}
