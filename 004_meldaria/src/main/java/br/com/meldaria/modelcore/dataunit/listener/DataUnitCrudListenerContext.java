/*
 * Holds the record, its previous state and the per-field change map given to CRUD listener
 * callbacks; Lombok generates the accessors.
 */
package br.com.meldaria.modelcore.dataunit.listener;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;

import java.util.Map;

import lombok.Data;

@Data
public class DataUnitCrudListenerContext {
	
	private DynamicVO vo;
	private DynamicVO oldVo;
	private Map<String, DataUnitFieldValue> changes;
	
}
