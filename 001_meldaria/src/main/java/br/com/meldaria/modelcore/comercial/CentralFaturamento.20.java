package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

	private boolean paramAprovarCupomFat;
	private boolean paramImpCupomConf;
	private boolean paramCopiaRatCen;
	private boolean paramSTEmbut;
	private boolean paramUsaLibLim;
	private boolean paramValidarCortadas;
	private int paramTopBrinde;
	private int paramTopFaturaTabaco;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	
	private DynamicVO topFaturaVO;
	private DynamicVO cabOrigemVO;

	private BigDecimal codTpv;
	
	private Collection<BigDecimal> notasFaturadas;
	private Collection<BigDecimal> notasImpressaoOpcional;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<String> mensagens;
	
	private boolean temItensAProcessar;
	
	private ConfiguracaoFaturamento cfg;

	private Collection<String> produtosContagem;
	private int maxItensNotaVenda;

	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
	
	/**
	 * Bills the selected notes, creating one destination header per pass while the item query
	 * still returns rows. It returns the key of the last note generated, or zero when the last
	 * pass included nothing. The later cupom, pending-flag and ST steps act only on that returned
	 * note.
	 */
	private BigDecimal processaFaturamento(Collection<BigDecimal> notasSelecao, String usoProd) throws Exception {
		
		BigDecimal result = BigDecimal.ZERO;

		// Cleared so summaries from an earlier call on this instance do not leak into this run.
		resumoOrigemRemessa.clear();
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));

		NativeSql queSomaIte = abreIte(notasSelecao, usoProd);
		NativeSql queSomaItensGrupo = abreIteAgrupada(notasSelecao, usoProd);

		temItensAProcessar = true;
		// Each pass re-runs queSomaIte. The loop ends when it returns no rows, unless the
		// stock-validation-first branch at the bottom restarts it.
		while (temItensAProcessar) {
			temItensAProcessar = true;
			
			ResultSet rset = queSomaIte.executeQuery();
			
			if (!rset.next()) {
				temItensAProcessar = false;
				
				// An empty item query is an error only when no gift, tobacco, consignment or
				// separation TOP applies, the config says to bill items marked as purchase
				// requests, and the second validation phase is not active.
				if (!temItensAProcessar && paramTopBrinde == 0 && paramTopFaturaTabaco == 0 && getTopConsignacao() == 0 && getTopSeparacaoAsInt(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO) == 0 && cfg.isFaturarMarcadoSolCompra() && !cfg.isValidarAntesSegundaFase()) {
					
					int qtdItensNota = this.produtosContagem != null ? this.produtosContagem.size() : 0;

					// The item limit takes precedence over the generic error, but only for sales
					// TOPs with a positive limit. For example, a limit of 50 with 60 counted
					// products raises CORE_E04677.
					if (this.maxItensNotaVenda > 0 && qtdItensNota > 0 && this.maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(this.topFaturaVO.asString("TIPMOV"))) {
						StringBuilder sb = new StringBuilder();						
						sb.append("Número máximo de itens permitidos pela TOP ").append(this.topFaturaVO.asBigDecimal("CODTIPOPER")).append(" atingido.");
						sb.append("\nQuantidade máxima de itens na nota: ").append(this.maxItensNotaVenda);  
						sb.append("\nQuantidade de itens na nota: ").append(qtdItensNota);

						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04677", new Exception(sb.toString()));
					}
					throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04678", new EstoqueBusinessException(
							"Não existem produtos/quantidades disponíveis para essa operação.", "WEST000036"));
				}

			}
			else {
				DynamicVO cabVO = null;
				PersistentLocalEntity cabEntity = null; 
				
				// Transfer and purchase TOPs carry their movement type into the configuration
				// before the header is created.
				if ("T".equals(topFaturaVO.asString("TIPMOV")))
					cfg.setTipMovDest("T");

				if ("C".equals(topFaturaVO.asString("TIPMOV")))
					cfg.setTipMovDest("C");

				cabEntity = incluiCab();
				cabVO = (DynamicVO) cabEntity.getValueObject();
				
				// Checking stock first applies only to sales headers. For any other type it is
				// turned off for the rest of the run.
				if (cfg.isValidarEstoqueAntes() && !"V".equals(cabVO.asString("TIPMOV")))
					cfg.setValidarEstoqueAntes(false);
				
				if (cfg.isValidarAntesSegundaFase()) {
					ajustarSegundaFase(cabVO);
				}
				
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					
					// Matches the one-letter movement types P, O or J.
					if ("P-O-J".indexOf(cfg.getTipMov()) > -1) { 
						duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
						if(ComercialUtils.ehCTE(cabVO)) {
							/*
							 * The CTe relationship tables of each selected note
							 * are replicated into the generated note.
							*/
							for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
								duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
								duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
								
							}
						}
					}
				} else if ("P".indexOf(cfg.getTipMov()) > -1 && ComercialUtils.ehCTE(cabVO)) {
					/*
					 * The CTe relationship tables of each selected note
					 * are replicated into the generated note.
					 */
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

					for (BigDecimal nuNotaOrigSelecao : notasSelecao) {

						duplicaRelacionamentoCab("ColetaEntregaPorNota", nuNotaOrig, nuNotaDest);
						duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
					}

				}
				
				// The returned value is used below as the CabecalhoNota key of the generated note.
				// Zero means no item was included in this pass.
				result = inclui(cabVO, rset, queSomaItensGrupo, false, false, notasSelecao);
				
				if (result.intValue() != 0) {
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.carregarNota(cabVO);
					impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
				}

				// If a stock-first pass included nothing, a zero result from the boleto count
				// switches the run to second-phase validation.
				if (cfg.isValidarEstoqueAntes() && BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
					NativeSql queContBoleto = new NativeSql(jdbcWrapper);
					queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
					queContBoleto.setNamedParameter("CODTIPVENDA", codTpv);	
					ResultSet queContBoletoRset = queContBoleto.executeQuery();
					
					if (queContBoletoRset.getInt(1) == 0)
						cfg.setValidarAntesSegundaFase(true);
				}
				
				if (BigDecimalUtil.getValueOrZero(result).intValue() != 0) {
					// Re-read by key so the following steps work on the header as stored after the
					// items were included.
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {result});
					
					if (cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG"))
						incluiPrevisaoEntrega(cabVO);
					
					boolean ehRateioCopiado = false;
					boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
					
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = result;

					// With one note per order, commissions, liberations and, when configured, the
					// cost-centre split are copied from the origin. When the split is not copied,
					// the note is marked not split and rebuilt below.
					if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
						duplicarLancComissao(nuNotaOrig, nuNotaDest);
						duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
						
						if (paramCopiaRatCen) {
							ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, dwfEntityFacade);
							ehRateioCopiado = true;
						} else {
							cabVO.setProperty("RATEADO", "N");
						}
						
					} else if (forcarCopiaLigacoesCab && cfg.isUmaNota()) {
						if (paramUsaLibLim) {
							duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
						}

						duplicarLancComissao(nuNotaOrig, nuNotaDest);
					}

					// Notes are confirmed unless the TOP sets NAOINCCONF to S. Allowing pending
					// notes overrides that setting.
					if (cfg.isConfirmarNota()
							&& (!"S".equals(topFaturaVO.asString("NAOINCCONF")) || cfg
									.isIncluirNotaPendente())) {
						if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.recalculaPrecosSubst(result);
						}
						
						if (!"S".equals(topFaturaVO.asString("BASENUMERACAO")) && podeConfirmar()) {

							// When cut items are not validated, confirmation proceeds despite
							// warnings and also skips the approval-level liberation. The session
							// flag is restored in finally so a failed confirmation does not leave
							// it set for later work in the session.
							boolean confirmarMesmoComAvisos = !paramValidarCortadas;
							
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
							
							Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos)
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos)
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
							}
							
							// Reloaded because confirmation changes the header. The reassigned
							// entity is the one written back below.
							cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();
							
							if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
								mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							boolean ehImpressaoOpcional = (barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null) &&
									((Boolean)barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue();
							if (ehImpressaoOpcional) {
								notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}
							
							impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}
					
					// The split is only recalculated when it was not already copied from the
					// origin.
					if (!ehRateioCopiado) {
						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.inicializaNota(cabVO);
						
						if ("S".equals(topFaturaVO.asString("RATAUTPROD")) && possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
							ccn.criarRateioParaNota(false);
						} else if (!ccn.processaRateio()) {
							ccn.criarRateioParaNota();
						}
					}
					
					cabEntity.setValueObject((EntityVO)cabVO);
					notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
			
			// After the stock-first pass drains the query, the loop restarts once with that check
			// off. The boleto count then chooses between the second phase and stopping.
			if (cfg.isValidarEstoqueAntes() && !temItensAProcessar) {
				temItensAProcessar = true;
				cfg.setValidarEstoqueAntes(false);

				NativeSql queContBoleto = new NativeSql(jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", codTpv);	
				ResultSet queContBoletoRset = queContBoleto.executeQuery();
				
				if (queContBoletoRset.getInt(1) == 0) {
					cfg.setValidarAntesSegundaFase(true);
				} else {
					temItensAProcessar = false;
				}
			}
		}
		
		// Applies only to the last note generated.
		if (paramAprovarCupomFat && ("S".equals(topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO)cabVO);
				}
				
				if (paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !paramValidarCortadas;
					
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
					
					if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
						mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}
				}
			} catch (Exception e) {
				//Falhas ao aprovar ou confirmar o cupom são ignoradas.
			}
		}

		// Clears the pending flag on all of the origin's items, not just the billed ones, when the
		// origin TOP asks for it.
		if (!cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			//Desmarcar pendência dos itens da nota de origem
			Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA")}) );
			Iterator<?> ite = itensPendentes.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity iteEntity = (PersistentLocalEntity)ite.next();
				DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				iteEntity.setValueObject((EntityVO)iteVO);
			}
		}
		
		if (result.intValue() != 0) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			
			boolean retirarSTDasDespesasAcessorias = "A".equals(cabVO.asString("Parceiro.RETSTVENDA"));
			boolean temDespesasAcessorias = 
					cabVO.asDouble("VLRFRETE") > 0 ||
					cabVO.asDouble("VLREMB") > 0 ||
					cabVO.asDouble("VLRSEG") > 0 ||
					cabVO.asDouble("VLRJURO") > 0 ||
					cabVO.asDouble("VLRDESTAQUE") > 0;
			boolean temStOuIpi = 
					cabVO.asDouble("VLRSUBST") > 0 ||
					cabVO.asDouble("VLRIPI") > 0;
					
			// ST is taken out of accessory expenses only when the partner is set to A, some
			// expense is positive and ST or IPI is positive. For example, freight 10 with VLRSUBST
			// 5 qualifies, but freight 10 with no ST and no IPI does not.
			if (retirarSTDasDespesasAcessorias && temDespesasAcessorias && temStOuIpi) {
				desembutirSTdasDespesasAcessorias(cabEntity);
			}
		}
		
		return result;
	}
	
	
}
