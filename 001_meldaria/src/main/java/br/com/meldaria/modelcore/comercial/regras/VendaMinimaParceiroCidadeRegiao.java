/*
 * Checks, on header insert and update, that a note being confirmed or already marked L meets a
 * minimum sale value. getVendaMinima takes the minimum from the partner, else from a city, else
 * from a region, with two parameters choosing which city and which region. The note value minus
 * the bonus value from ComercialUtils is compared against it. When it is below, the save either
 * fails or an approval request for event 74 is filed, depending on com.usa.liberacao.limite.
 * Complement-type notes whose item unit prices sum to zero, which getTotalItens computes with SQL,
 * are exempt. Whenever no request is filed, any existing event 74 request for the note is deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class VendaMinimaParceiroCidadeRegiao extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarVendaMinima(ctx);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarVendaMinima(ctx);
	}

	/**
	 * Both beforeInsert and beforeUpdate run this same check.
	 */
	private void validarVendaMinima(ContextoRegra ctx) throws Exception {

		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		if (confirmando || "L".equals(cabVO.asString("STATUSNOTA"))) {

			// Becomes false only when a new approval request is filed, so an existing request is
			// deleted in every other path, including when no minimum is found.
			boolean apagarLiberacao = true; // Esta variável é usada para evitar apagar a liberação quando uma nova solicitação de liberação for feita.

			// Passes when TIPMOV is a substring of "V-P", such as V or P.
			if ("V-P".indexOf(cabVO.asString("TIPMOV")) >= 0) {

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				// Loads the header's data through the CabecalhoNota DAO before its related partner
				// and operation records are read below.
				dao.populateDeattachedValueObject(cabVO, null, true);

				boolean isNotComplemento = true;
				Double vendaMinima = getVendaMinima(cabVO);

				if (vendaMinima != null) {
					
					// For example, VLRNOTA 1000 with a bonus of 200 gives 800, which is below a
					// minimum of 900.
					Double total = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"));
					if (total < vendaMinima) {
						boolean usaLiberacaoLimite = (boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");

						// A complement-type note whose items sum to zero skips both the error and
						// the request.
						if (ComercialUtils.ehTopComplemento(cabVO.asDymamicVO("TipoOperacao"))) {
							if (getTotalItens(dwfEntityFacade, cabVO.asBigDecimal("NUNOTA")).compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
								isNotComplemento = false;
							}
						}

						if (isNotComplemento) {
							if (!usaLiberacaoLimite) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E03876",
										new IllegalStateException("Valor da nota inferior ao limite mínimo Parceiro/Cidade/Região."));
							}

							apagarLiberacao = false;
							
							// The minimum is passed negated, so a minimum of 900 goes in as limit
							// -900, with the computed total as the value.
							double limite = vendaMinima *-1;

							LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 74,
									BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
									BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);

							solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
							solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
							LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

							// Only a request still pending after processing is added to the rule
							// bus with a warning message; otherwise the save continues silently.
							if (solicitacao.isPendente()) {
								ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
								ctx.getBarramentoRegra()
										.addMensagem("Valor da nota inferior ao limite mínimo Parceiro/Cidade/Região. Há liberação pendente.");
							}
						}

					}

				}
			}

			if (apagarLiberacao) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(74, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}
		}
	}

	/**
	 * Returns null when none of the partner, city or region has VENDAMIN, which makes the caller
	 * skip the check.
	 */
	private Double getVendaMinima(DynamicVO cabVO) throws Exception {
		Double vendaMinima = null;
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		if (parceiroVO != null && parceiroVO.getProperty("VENDAMIN") != null) {
			vendaMinima = parceiroVO.asDouble("VENDAMIN");
		}

		if (vendaMinima == null) { // Se não achou venda minima pelo parceiro, procura pela cidade
			//Neste ponto, verifica-se o parâmetro para buscar o valor mínimo pela cidade do endereço de entrega do parceiro, 
			//obtida pelo próprio parceiro ou através do complemento do parceiro (TGFCPL), se houver.
			boolean validarCidadeEntrega = (boolean) MGECoreParameter.getParameter("mgecom.venda.minima.cidade.entrega");
			
			DynamicVO cidadeVO = null;
			
			// The delivery city from the partner complement is used only when the parameter is on,
			// the complement exists and its CODCIDENTREGA is non-zero; otherwise the partner's own
			// city is used.
			if (validarCidadeEntrega && (parceiroVO.asDymamicVO("ComplementoParc") != null) && (!BigDecimal.ZERO.equals(parceiroVO.asDymamicVO("ComplementoParc").asBigDecimalOrZero("CODCIDENTREGA")))) {
				cidadeVO = parceiroVO.asDymamicVO("ComplementoParc").asDymamicVO("Cidade");
			} else {
				cidadeVO = parceiroVO.asDymamicVO("Cidade");
			}	

			if (cidadeVO != null && cidadeVO.getProperty("VENDAMIN") != null) {
				vendaMinima = cidadeVO.asDouble("VENDAMIN");
			}
			if (vendaMinima == null) { // Se não achou venda mínima pela cidade, procura na região
				//Neste ponto, verifica-se o parâmetro para buscar o valor mínimo pela região cadastrada no parceiro, se houver, 
				//ou pela região da cidade do endereço de entrega do parceiro.
				boolean validarRegiaoParceiro = (boolean) MGECoreParameter.getParameter("mgecom.venda.minima.regiao.parceiro");
				
				DynamicVO regiaoVO = null;
				
				// With the parameter on, the partner's region is used even if it is null;
				// otherwise the region comes from the chosen city, if there is one.
				if (validarRegiaoParceiro){
					regiaoVO = parceiroVO.asDymamicVO("Regiao");
				} else if (cidadeVO != null) {
					regiaoVO = cidadeVO.asDymamicVO("Regiao");
				}

				if (regiaoVO != null && regiaoVO.getProperty("VENDAMIN") != null) {
					vendaMinima = regiaoVO.asDouble("VENDAMIN");
				}
			}
		}
	return vendaMinima;
	}

	private static BigDecimal getTotalItens(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
		BigDecimal vlUnit = BigDecimalUtil.ZERO_VALUE;
			
		NativeSql nsRequest = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			nsRequest = new NativeSql(jdbc);

			// Buscar valor total dos itens da nota
			nsRequest.appendSql("SELECT SUM(TGFITE.VLRUNIT) AS TOTAL FROM TGFITE TGFITE WHERE TGFITE.NUNOTA = :NUNOTA");
			nsRequest.setNamedParameter("NUNOTA", nuNota);

			ResultSet rsResult = nsRequest.executeQuery();
			if (rsResult.next()) {
				BigDecimal total = rsResult.getBigDecimal("TOTAL");
				// SUM sem itens retorna NULL; mantém zero nesse caso
				if (total != null) {
					vlUnit = total;
				}
			}

		} finally {
			// Runs in finally, so the session is closed even if the query fails.
			NativeSql.releaseResources(nsRequest);
			JdbcWrapper.closeSession(jdbc);
		}
	return vlUnit;
	}
}
