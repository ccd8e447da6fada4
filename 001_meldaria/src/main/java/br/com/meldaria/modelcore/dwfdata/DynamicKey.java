/*
 * Holds an entity key assembled at runtime: DynamicKeyMember entries kept in insertion order
 * through addMember, plus an optional key generator.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicKey implements EntityKey {
	private Collection members;
	private EntityKeyGenerator keygen;
	public DynamicKey() {
		members = new ArrayList();
	}
	public void setKeyGenerator(EntityKeyGenerator keygen) {
		this.keygen = keygen;
	}
	public EntityKeyGenerator getKeyGenerator() {
		return keygen;
	}
	/**
	 * Builds a fresh list on each call, so callers cannot change the key's membership; the member
	 * objects themselves are shared.
	 */
	public Collection getMembers() {
		Collection copy = new ArrayList();
		copy.addAll(members);
		return copy;
	}
	public void addMember(DynamicKeyMember member) {
		members.add(member);
	}
}
