/*
 * When an invoice header with TIPMOV "3" is updated and its contract has the financial-pendency
 * check turned on, ArmazensGeraisHelper compares the contract's financial pendencies with its
 * available stock. A negative balance raises an event 82 release request on TGFCAB, which
 * LiberacaoAlcadaHelper processes. If the request stays pending, it is added to the rule bus with
 * a message, so the update waits for approval.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Iterator;

public class LiberacaoConfirmacaoEvento82 extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		// The accepted movement types are kept in a string and tested with indexOf. A header with
		// TIPMOV "3" enters this branch.
		if("3".indexOf(cabVO.asString("TIPMOV")) > -1) { 
			
			BigDecimal pesoBrutoItens = BigDecimalUtil.ZERO_VALUE;
			Iterator ite = cabVO.asCollection("ItemNota").iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				pesoBrutoItens = pesoBrutoItens.add(itemVO.asBigDecimalOrZero("QTDNEG"));
			}
						
			// The contract's setting decides whether the check runs at all, and any value other
			// than "S" skips it.
			if("S".equals(ArmazensGeraisHelper.getValidaPendenciaFinanceiraEstoqueDisponivel(cabVO.asBigDecimal("NUMCONTRATO"), jdbc))) {
					
				// cabVO is filled through the CabecalhoNota DAO before it is passed to the
				// validation.
				dao.populateDeattachedValueObject(cabVO, null, true);
				ArmazensGeraisHelper.ValidFinaceira validFinanceira = ArmazensGeraisHelper.validaPendenciaFinanceiraEstoqueDisponivel(cabVO, jdbc, dwfEntityFacade);					
				
				// Saldo negativo: pendências financeiras superam o estoque disponível do contrato
				if(validFinanceira.getSaldo().compareTo(BigDecimalUtil.ZERO_VALUE) < 0) { 
					
					String obs = 
						"Contrato Nro: "+ cabVO.asBigDecimal("NUMCONTRATO") + 
						" | Vlr. Pendências Financeiras: R$ " + BigDecimalUtil.getRounded(validFinanceira.getVlrMovFin(), 2) + 
						" | Vlr. Estoque Disponível: R$ " + BigDecimalUtil.getRounded(validFinanceira.getSaldoDisp(), 2);			
					
					// The requester defaults to the logged-in user. AD_REQUISIT replaces it only
					// when TGFCAB has that column and the header has a value in it.
					BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}					
		
					// Sets the session property "ignorar.liberacao.alcada" to false before the
					// request is built and processed.
					JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.FALSE);
	
					BigDecimal vlrNota = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA"), 2); 
					// The request carries the note value rounded to two places and the deficit as
					// a positive amount, so a balance of -1250.456 is sent as 1250.46.
					LiberacaoSolicitada solicitacao =
							new LiberacaoSolicitada(
									cabVO.asBigDecimal("NUNOTA"),
									"TGFCAB",
									82,
									BigDecimal.ZERO,
									obs,
									BigDecimal.ZERO,
									vlrNota,
									BigDecimalUtil.getRounded(validFinanceira.getSaldo().abs(), 2),
									BigDecimal.ZERO,
									codRequisit);	
	
						solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
						solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
								
						LiberacaoAlcadaHelper.processarLiberacao(solicitacao);
	
						if(solicitacao.isPendente()) {
							ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
							ctx.getBarramentoRegra().addMensagem("Pendências Financeiras");
						}				
					}
				}
			}		
		}
	}
