/*
 * Describes key generation for an entity: the generator class name and key member are fixed at
 * construction, while the KeyGenerator instance starts null and is attached later through
 * setGeneratorInstance.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

public class DynamicKeyGeneratorElement implements EntityKeyGenerator {
    private String generatorClass;
    private String keyMember;
    private KeyGenerator generatorInstance;

    public DynamicKeyGeneratorElement(String generatorClass, String keyMember) {
        this.generatorClass = generatorClass;
        this.keyMember = keyMember;
    }

    public String getGeneratorClass() {
        return this.generatorClass;
    }

    public String getKeyMember() {
        return this.keyMember;
    }

    /**
     * Null until setGeneratorInstance runs, so callers must cope with a missing instance.
     */
    public KeyGenerator getGeneratorInstance() {
        return this.generatorInstance;
    }

    public void setGeneratorInstance(KeyGenerator generatorInstance) {
        this.generatorInstance = generatorInstance;
    }

}
