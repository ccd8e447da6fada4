/*
 * Normalizes card transaction identifiers and clears pending entries once a transaction is stored.
 * Before insert, five identifier fields pass through StringUtils.padl with width 15 and fill '0';
 * before update, only the fields being changed do. After insert, when card receipts are in use and
 * PROCESSO equals the literal tested here, TEFPendente rows for the current user with the same
 * NUMNSU are removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

public class TEFListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	private static final String FIELD_AUTORIZACAO = "AUTORIZACAO";
	private static final String FIELD_NUMNSU = "NUMNSU";
	private static final String FIELD_NUMCV ="NUMCV";
	private static final String FIELD_NUMDOC ="NUMDOC";
	private static final String FIELD_NUMPV ="NUMPV";

	private static final String FIELDS_TO_LEFT_PAD[] = { FIELD_AUTORIZACAO, FIELD_NUMNSU, FIELD_NUMCV, FIELD_NUMDOC, FIELD_NUMPV };
	private static final Character ZERO = '0';
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		applyLeftPad15(event.getVo(), FIELDS_TO_LEFT_PAD);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (RecebimentoComCartaoHelper.usaRecebimentoComCartao() && "SANKHYAW".equals(vo.asString("PROCESSO"))) {
			// NUMNSU here is the value already rewritten in beforeInsert. TEFPendenteListener
			// applies the same padl call to its NUMNSU, so both sides compare in padded form.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("TEFPendente", "this.CODUSU = ? AND this.NUMNSU = ?",
					new Object[] { AuthenticationInfo.getCurrent().getUserID(), vo.asString("NUMNSU") }));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		applyLeftPad15(event.getVo(), modifingFields, FIELDS_TO_LEFT_PAD);
		modifingFields.setReavaliate(true);
	}
	
	/**
	 * With a null modifingFields, as on insert, all five fields are rewritten. On update a field
	 * is rewritten only when the update changes it, and setReavaliate is called afterwards by
	 * beforeUpdate.
	 */
	private void applyLeftPad15(EntityVO entityVO, ModifingFields modifingFields, String... fieldsNames) {
		DynamicVO tefVO = (DynamicVO) entityVO;
		
		for (String field : fieldsNames) {
			if (modifingFields == null || modifingFields.isModifing(field)) {
				String temp = tefVO.asString(field);
				tefVO.setProperty(field, StringUtils.padl(temp, 15, ZERO.charValue())); 
			}
		}
	}
	
	private void applyLeftPad15(EntityVO entityVO, String... fieldsNames) {
		applyLeftPad15(entityVO, null, fieldsNames);
	}
}
