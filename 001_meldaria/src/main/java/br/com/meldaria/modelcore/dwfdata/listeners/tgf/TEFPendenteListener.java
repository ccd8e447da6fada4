/*
 * Normalizes the AUTORIZACAO and NUMNSU columns of a record before it is written. On insert both
 * fields pass through StringUtils.padl with width 15 and fill '0'. On update only the fields being
 * changed are padded, and the modifying-fields set is then flagged to reavaliate.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.StringUtils;

public class TEFPendenteListener extends PersistenceEventAdapter {

	private static final String FIELDS_TO_LEFT_PAD[] = { "AUTORIZACAO", "NUMNSU" };

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		applyLeftPad15(event.getVo(), FIELDS_TO_LEFT_PAD);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		applyLeftPad15(event.getVo(), modifingFields, FIELDS_TO_LEFT_PAD);
		modifingFields.setReavaliate(true);
	}

	/**
	 * A null modifingFields, as passed on the insert path, means every listed field is rewritten.
	 * Otherwise a field is skipped unless the update changes it.
	 */
	private void applyLeftPad15(EntityVO entityVO, ModifingFields modifingFields, String... fieldsNames) {
		DynamicVO tefVO = (DynamicVO) entityVO;

		for (String field : fieldsNames) {
			if (modifingFields == null || modifingFields.isModifing(field)) {
				String value = tefVO.asString(field);
				tefVO.setProperty(field, StringUtils.padl(value, 15, '0'));
			}
		}
	}

	private void applyLeftPad15(EntityVO entityVO, String... fieldsNames) {
		applyLeftPad15(entityVO, null, fieldsNames);
	}

}
