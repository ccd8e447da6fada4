/*
 * Entity key metadata: an initially empty, mutable member collection returned live by getMembers,
 * plus an optional key generator that stays null until setKeyGenerator.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicKey implements EntityKey {
    private Collection members = new ArrayList();
    private EntityKeyGenerator keygen;

    public void setKeyGenerator(EntityKeyGenerator keygen) {
        this.keygen = keygen;
    }

    public EntityKeyGenerator getKeyGenerator() {
        return this.keygen;
    }

    public Collection getMembers() {
        return this.members;
    }
}
