/*
 * Pads the TEF fields listed below with zeros on the left to 15 characters before a row is saved.
 * Inserts pad every listed field, while updates pad only the fields the event reports as modifying
 * and then set the reevaluation flag on that field set. Both paths go through the same helper,
 * where a null ModifingFields means no filter is applied.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.StringUtils;

/**
 * Listener que preenche com zeros a esquerda os campos de TEF
 */
public class TEFListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	private static final String FIELD_AUTORIZACAO = "AUTORIZACAO";
	private static final String FIELD_NUMNSU = "NUMNSU";
	private static final String FIELD_NUMCV = "NUMCV";
	private static final String FIELD_NUMDOC = "NUMDOC";
	private static final String FIELD_NUMPV = "NUMPV";

	// Campos preenchidos com zeros a esquerda
	private static final String FIELDS_TO_LEFT_PAD[] = { //
			FIELD_AUTORIZACAO, //
			FIELD_NUMNSU, //
			FIELD_NUMCV, //
			FIELD_NUMDOC, //
			FIELD_NUMPV //
	};

	private static final Character ZERO = Character.valueOf('0');

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// No ModifingFields is read on insert, so the overload without it is used and all five
		// listed fields are padded.
		applyLeftPad15(event.getVo(), FIELDS_TO_LEFT_PAD);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();

		applyLeftPad15(event.getVo(), modifingFields, FIELDS_TO_LEFT_PAD);

		// Runs only after the padding has rewritten the modified values in the VO.
		modifingFields.setReavaliate(true);
	}

	/**
	 * Preenche os campos com zeros a esquerda ate 15 caracteres
	 * 
	 * @param fieldsNames
	 *            Campos a preencher (se modifingFields for informado, apenas os modificados)
	 */
	private void applyLeftPad15(EntityVO entityVO, ModifingFields modifingFields, String... fieldsNames) {
		DynamicVO tefVO = (DynamicVO) entityVO;
		for (String field : fieldsNames) {
			// A null modifingFields turns off the filter; otherwise fields that are not being
			// changed keep their stored value untouched.
			if (modifingFields == null || modifingFields.isModifing(field)) {
				final String temp = tefVO.asString(field);
				tefVO.setProperty(field, StringUtils.padl(temp, 15, ZERO.charValue()));
			}
		}
	}

	private void applyLeftPad15(EntityVO entityVO, String... fieldsNames) {
		applyLeftPad15(entityVO, null, fieldsNames);
	}

}
