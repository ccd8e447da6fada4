/*
 * Before a note header is updated, and only when the com.usa.liberacao.limite parameter is on,
 * reloads the header's state and checks whether its operation type demands release every time
 * (EXIGELIBSEMPRE = "S"). If it does, it builds an event 44 release request for the note total and
 * hands it to LiberacaoAlcadaHelper. A request still pending afterwards is registered on the rule
 * bus with a warning message.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LiberacaoConfirmacaoEvento44 extends RegraAdapter {
	
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

		boolean usaLiberacaoLimite = (boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");

		if (usaLiberacaoLimite) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

			// Fills the new-state VO through the CabecalhoNota DAO, so the related TipoOperacao
			// read next comes from it.
			dao.populateDeattachedValueObject(cabVO, null, true);

			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

			if ("S".equals(tipoOperacaoVO.asString("EXIGELIBSEMPRE"))) {

				// The requester is the logged-in user, unless TGFCAB has the AD_REQUISIT column
				// and the header holds a non-empty value there.
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
						&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
				}

				// The note total, taken as zero when null, fills both value positions. The other
				// numeric positions are zero.
				LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 44,
						BigDecimal.ZERO, "", BigDecimal.ZERO, cabVO.asBigDecimalOrZero("VLRNOTA"), cabVO.asBigDecimalOrZero("VLRNOTA"), BigDecimal.ZERO, codRequisit);
				solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

				LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

				// A request that is not pending adds neither a request nor a message, and the
				// update goes on unchanged.
				if (solicitacao.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);

					ctx.getBarramentoRegra()
							.addMensagem(
									"TOP marcada para Sempre exigir liberação. Há liberação pendente.");
				}
			}

		}
	}

}
