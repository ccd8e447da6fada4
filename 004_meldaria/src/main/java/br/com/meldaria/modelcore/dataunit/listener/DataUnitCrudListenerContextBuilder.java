/*
 * Fluent builder that collects a record, its previous record and a field-change map, then places
 * them into a new listener context.
 */
package br.com.meldaria.modelcore.dataunit.listener;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;

import java.util.Map;

public class DataUnitCrudListenerContextBuilder {

	private DynamicVO vo;
	private DynamicVO oldVo;
	private Map<String, DataUnitFieldValue> changes;

	public static DataUnitCrudListenerContextBuilder newContext() {
		return new DataUnitCrudListenerContextBuilder();
	}

	public DataUnitCrudListenerContextBuilder vo(DynamicVO vo) {
		this.vo = vo;
		return this;
	}

	public DataUnitCrudListenerContextBuilder oldVo(DynamicVO vo) {
		this.oldVo = vo;
		return this;
	}

	public DataUnitCrudListenerContextBuilder changes(Map<String, DataUnitFieldValue> changes) {
		this.changes = changes;
		return this;
	}

	/**
	 * Each call makes a fresh context holding the same references, so the builder can be reused;
	 * any part never set stays null.
	 */
	public DataUnitCrudListenerContext build() {
		DataUnitCrudListenerContext ctx = new DataUnitCrudListenerContext();
		ctx.setVo(vo);
		ctx.setOldVo(oldVo);
		ctx.setChanges(changes);
		return ctx;
	}

}
