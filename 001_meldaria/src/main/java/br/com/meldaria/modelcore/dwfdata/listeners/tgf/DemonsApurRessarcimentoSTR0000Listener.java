/*
 * Prepares the 0000 record of an ST reimbursement statement. On insert it first lets
 * DemonsApurRessarcimentoSTUtil fill the record for code "0000", then, if the layout version,
 * purpose or profile is still empty, copies all three from the statement header with the same
 * company and dates. Updates and deletes are handed to the same utility class.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.DemonsApurRessarcimentoSTUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class DemonsApurRessarcimentoSTR0000Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0000VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0000VO, "0000", event.getJdbcWrapper());

		// One null field is enough to overwrite all three, and a null version or purpose on the
		// header becomes zero; the header must exist, as its lookup result is read without a null
		// check.
		if (demonsApurRessarcimentoSTR0000VO.asBigDecimal("CODVER") == null || 
			demonsApurRessarcimentoSTR0000VO.asBigDecimal("CODFIN") == null ||
			demonsApurRessarcimentoSTR0000VO.asString("INDPERFIL") == null) {

			DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("DemonsApurRessarcimentoST", new Object[]{demonsApurRessarcimentoSTR0000VO.asBigDecimal("CODEMP"),
																															 					 demonsApurRessarcimentoSTR0000VO.asTimestamp("DTINICIAL"),
																															 					 demonsApurRessarcimentoSTR0000VO.asTimestamp("DTFINAL")});

			demonsApurRessarcimentoSTR0000VO.setProperty("CODVER", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("VERSAOLAYOUT"));
			demonsApurRessarcimentoSTR0000VO.setProperty("CODFIN", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("FINAPRESENTACAO"));
			demonsApurRessarcimentoSTR0000VO.setProperty("INDPERFIL", demonsApurRessarcimentoSTVO.asString("INDPERFIL"));
			
		} 

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0000VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0000VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0000VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR0000VO);
	}
	
}
