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
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Classe de faturamento.<br>
 * Responsavel pelos processamentos necessarios para o faturamento de notas de origem
 * em uma nota de destino, conforme a TOP de faturamento.</p>
 *
 */
public class CentralFaturamento {

	//Tipos de notas
	private static final Map<String, String> tipMov;
    private BigDecimal codTpv;
	
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<String> mensagens;
	private Collection<BigDecimal> notasFaturadas;
	private Collection<BigDecimal> notasImpressaoOpcional;
	//Produtos das notas faturadas
	private Collection<String> produtosContagem;
	//Configuracao do faturamento
	private ConfiguracaoFaturamento cfg;
    //Cabecalho da nota de origem
	private DynamicVO cabOrigemVO;
    //Top de faturamento
	private DynamicVO topFaturaVO;
    
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
	
    /*
     * Parametros
     */
    
	//Controla se deve aprovar o cupom ao faturar
    private boolean paramAprovarCupomFat;
	//Controla se deve confirmar o cupom apos aprova-lo
	private boolean paramImpCupomConf;
	//Controla se copia o rateio ao unir pedidos
	private boolean paramCopiaRatCen;
	//Indica se o substituto tributario deve ser embutido no processo de faturamento 
	private boolean paramSTEmbut;
	//Indica se deve duplicar a liberação de limite ao faturar
	private boolean paramUsaLibLim;
	//Controla se a confirmação automática deve parar nos avisos
	private boolean paramValidarCortadas;
	//Indica se ainda ha itens a processar
	private boolean temItensAProcessar;
	//Parâmetro para validar se o cálculo de impostos deve ser feito pela procedure
	private boolean paramCalcularImpostosViaProcedure;
	//TOP de brinde
	private int paramTopBrinde;
	//Parametro para top de faturamento de tabaco
	private int paramTopFaturaTabaco;
	
	// Resumo dos itens faturados a partir da nota de remessa atual
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
	
	//Controle para a quantidade máxima de itens de uma nota de venda
	private int maxItensNotaVenda;
	// Indica separacao por criterio dos itens
	private boolean separacaoPorCriterioItens;
	
    /**
     * Bills the selected origin notes into destination notes and returns the NUNOTA of the last
     * one created, or zero if none. Each pass re-runs queSomaIte. A pass that returns rows creates
     * a note and leaves the flag true, so the loop runs again. The loop stops only when the query
     * returns no rows and the prior stock validation check does not re-arm the flag.
     */
    private BigDecimal processaFaturamento(Collection<BigDecimal> notasSelecao, String usoProd) throws Exception {

    	BigDecimal result = BigDecimal.ZERO;
		// Cleared at the start of every call so totals from an earlier billing do not leak into
		// this one.
		resumoOrigemRemessa.clear();
		
		// Valida se a nota de faturamento possui DAV
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));
		
		// Both queries are built once and executed again on every pass of the loop.
		NativeSql queSomaIte = abreIte(notasSelecao, usoProd);
		NativeSql queSomaIteGrupo = abreIteAgrupada(notasSelecao, usoProd);
		
	    temItensAProcessar = true;

		while (temItensAProcessar) {
            temItensAProcessar = true;
		
		ResultSet rset = queSomaIte.executeQuery();
		
		if (!rset.next()) {
		    temItensAProcessar = false;
		    
			// An empty result raises an error only when no special TOP applies (gift, tobacco,
			// consignment, separation), there is no separation by item criteria, and this is not
			// the second validation phase. In every other case the pass just ends.
			if (!temItensAProcessar && paramTopBrinde == 0 && paramTopFaturaTabaco == 0 && getTopConsignacao() == 0
				&& getTopSeparacaoAsInt(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO, usoProd) == 0
				&& !separacaoPorCriterioItens
				&& cfg.isFaturarMarcadoSolCompra() && !cfg.isValidarAntesSegundaFase()) {

				// A null product list counts as zero items, which skips the item limit check.
				int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
				// The limit applies only when it is positive and the TOP is a sale. For example, a
				// maximum of 50 with 51 billed products raises CORE_E04677.
				if (maxItensNotaVenda > 0 && qtdItensNota > 0 && maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topFaturaVO.asString("TIPMOV"))) {
					StringBuilder sb = new StringBuilder();
					sb.append("Número máximo de itens permitidos pela TOP ").append(topFaturaVO.asBigDecimal("CODTIPOPER")).append(" atingido.");
					sb.append("\nQuantidade máxima de itens na nota: ").append(maxItensNotaVenda);
					sb.append("\nQuantidade de itens na nota: ").append(qtdItensNota);
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04677", new Exception(sb.toString()));
				}

				//CORE_E06695:Não possui quantidade de itens pendentes para devolução!
				String tipMov = topFaturaVO.asString("TIPMOV");
				// For D or E, the more specific CORE_E06695 can be raised before the generic error
				// below.
				if( "D".equals(tipMov) || "E".equals(tipMov) ){
					verificaExisteOutraNotaDevolucao(cabOrigemVO, tipMov);
				}
				
				throw (EstoqueBusinessException)SKError.registry(TSLevel.ERROR,"CORE_E04678",new EstoqueBusinessException("Não existem produtos/quantidades disponíveis para essa operação.","WEST000036"));
			}
		} else {
			DynamicVO cabVO = null;
			PersistentLocalEntity cabEntity = null;
		
			// Mantem o tipo de movimento de destino quando a TOP de faturamento for T ou C
			if ("T".equals(topFaturaVO.asString("TIPMOV"))) {
				cfg.setTipMovDest("T");
			}

			if ("C".equals(topFaturaVO.asString("TIPMOV"))) {
				cfg.setTipMovDest("C");
			}
			
			// The destination header must exist first, because every copy below needs its NUNOTA.
			cabEntity = incluiCab(usoProd);

			cabVO = (DynamicVO) cabEntity.getValueObject();

			/*
			 * Ajusta o valor da moeda para o calculo quando o parametro
			 * com.ajusta.dec.calc.moeda estiver ativo e a nota tiver valor de moeda
			 */
			boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
			// compareTo is used instead of equals so that a scaled zero such as 0.00 also counts
			// as no currency value.
			if (ajustaMoeda && BigDecimal.ZERO.compareTo(cabVO.asBigDecimalOrZero("VLRMOEDA")) != 0) {
				cfg.setVlrMoeda(cabVO.asBigDecimal("VLRMOEDA"));
			}
			
			/*
			 * A validacao previa de estoque so se aplica a notas de venda
			 */
			if(cfg.isValidarEstoqueAntes() && !"V".equals(cabVO.asString("TIPMOV"))) {
				// Prior stock validation only applies to sales, so it is switched off for any
				// other destination TIPMOV.
				cfg.setValidarEstoqueAntes(false);
			}

			if (cfg.isValidarAntesSegundaFase()) {
				ajustarSegundaFase(cabVO);
			}

			if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
				BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
				BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

				// Verificamos se o padrão possui tipo de movimento P, O ou J
				if ("P-O-J".indexOf(cfg.getTipMov()) > -1) {
					// Duplica o relacionamento entre Coleta/Entrega com a Nota
					duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
					// Duplicando informações no cte
					if (ComercialUtils.ehCTE(cabVO)) {
						// CTe data belongs to each selected origin note, so it is copied once per
						// selection into the same destination.
						for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
							duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ControleMultimodal", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("UnidadeTransporte", nuNotaOrigSelecao, nuNotaDest);
							// Duplicando as informações de GTVE com a nova nota-cte.
							duplicaRelacionamentoCab("InformacoesGTVE", nuNotaOrigSelecao, nuNotaDest);
							duplicaRelacionamentoCab("ComplementosGTVE", nuNotaOrigSelecao, nuNotaDest);
							// Copia as unidades de carga para a nota destino
							Collection<DynamicVO> unidadesCarga = dwfEntityFacade.findByDynamicFinderAsVO(
									new FinderWrapper("UnidadeCarga", "this.NUNOTA = ?", new Object[] { nuNotaOrigSelecao }));
							for (DynamicVO unVO : unidadesCarga) {
								// The clone is detached from its references and pointed at the
								// destination NUNOTA, so it creates a new row instead of touching
								// the origin's.
								DynamicVO unidadeDestinoVO = unVO.buildClone();
								unidadeDestinoVO.clearReferences();
								unidadeDestinoVO.setProperty("NUNOTA", nuNotaDest);
								dwfEntityFacade.createEntity("UnidadeCarga", (EntityVO) unidadeDestinoVO);
							}
						}
					}
				}
			} else if ("P".indexOf(cfg.getTipMov()) > -1) {
				if (ComercialUtils.ehCTE(cabVO)) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					for (BigDecimal nuNotaOrigSelecao : notasSelecao) {
						// Duplica o relacionamento entre Coleta/Entrega com a Nota
						duplicaRelacionamentoCab("ColetaEntregaPorNota", nuNotaOrig, nuNotaDest);
						duplicaRelacionamentoCab("SeguroTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("MotoristaCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeMedida", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("DocumentoAnterior", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("NotaConhecimentoTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ValePedagio", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("LacreCTe", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ControleMultimodal", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("UnidadeTransporte", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("InformacoesGTVE", nuNotaOrigSelecao, nuNotaDest);
						duplicaRelacionamentoCab("ComplementosGTVE", nuNotaOrigSelecao, nuNotaDest);

						// Copia as unidades de carga para a nota destino
						Collection<DynamicVO> unidadesCarga = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("UnidadeCarga", "this.NUNOTA = ?", new Object[] { nuNotaOrigSelecao }));
						for (DynamicVO unVO : unidadesCarga) {
							DynamicVO unidadeDestinoVO = unVO.buildClone();
							unidadeDestinoVO.clearReferences();
							unidadeDestinoVO.setProperty("NUNOTA", nuNotaDest);
							dwfEntityFacade.createEntity("UnidadeCarga", (EntityVO) unidadeDestinoVO);
						}
					}
				}
			}

			// Returns the destination NUNOTA, or zero when no item was included.
			result = inclui(cabVO, rset, queSomaIteGrupo, false, false, notasSelecao);

			// The CFO is updated only when a note was actually generated.
			if (result.intValue() != 0 ) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);

				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}

			/*
			 * Sem nota gerada na validacao previa de estoque, consulta queContBoleto.sql
			 * para decidir se passa para a segunda fase de validacao.
			 */
			if (cfg.isValidarEstoqueAntes() && BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
				NativeSql queContBoleto = new NativeSql(jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
				ResultSet queContBoletoRset = queContBoleto.executeQuery();
				if (queContBoletoRset.getInt(1) == 0) {
                    cfg.setValidarAntesSegundaFase(true);
				}
			}

			if (!(BigDecimalUtil.getValueOrZero(result).intValue() == 0)) {
				// The cached header is kept only when it carries COPIANDO_IMPOSTOS_DEVOLUCAO and
				// taxes are not calculated by procedure. Otherwise it is reloaded from the
				// database.
				if ((cabVO == null) || (paramCalcularImpostosViaProcedure) || 
						!(cabVO.containsProperty("COPIANDO_IMPOSTOS_DEVOLUCAO")))
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { result });
				
				//Incluir previsao de entrega automatica para destino
				if(cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG")) {
					incluiPrevisaoEntrega(cabVO);
				}
				
				boolean ehRateioCopiado = false;
				boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
				
				BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
				BigDecimal nuNotaDest = result;
				
				// In single-note-per-order mode, commissions, approval releases and the
				// apportionment are carried over. When the apportionment is not copied, RATEADO=N
				// lets it be rebuilt further down.
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {					
					duplicarLancComissao(nuNotaOrig, nuNotaDest);	
					
					LiberacaoAlcadaHelper.duplicaLib(jdbcWrapper, nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					if (paramCopiaRatCen) {
						ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, dwfEntityFacade);
						ehRateioCopiado = true;
					} else {
						cabVO.setProperty("RATEADO", "N");
					}
                } else if (forcarCopiaLigacoesCab && cfg.isUmaNota()) {
					if (paramUsaLibLim)
						LiberacaoAlcadaHelper.duplicaLib(jdbcWrapper, nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					duplicarLancComissao(nuNotaOrig, nuNotaDest);
				}

				//Se NAOINCCONF = S não confirmar, a menos que inclua a nota pendente
				if (cfg.isConfirmarNota() && (!"S".equals(topFaturaVO.asString("NAOINCCONF")) || cfg.isIncluirNotaPendente())) {
					// Substitution prices are recalculated before confirmation, and only for
					// TIPMOV P.
					if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						impostosHelpper.recalculaPrecosSubst(result);
					}

					// BASENUMERACAO=S leaves the note unconfirmed.
					if ("S".equals(topFaturaVO.asString("BASENUMERACAO"))) {
						//Sinaliza apenas pre-nota
					} else {
						if (podeConfirmar()) {
							// When cut items are not validated, confirmation proceeds despite
							// warnings and the approval release is ignored for this session.
							boolean confirmarMesmoComAvisos = !paramValidarCortadas;
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
							// The previous session value is restored in finally, so it does not
							// leak past this confirmation even if it throws.
							Boolean oldValue = (Boolean)JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								}
								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
								}
							}
							// The header is reloaded because confirmation changes it in the
							// database. Line 343 writes back this reloaded version.
							cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();

							if (!(barramento.getLiberacoesSolicitadas().isEmpty()) || !(barramento.getMensagens().isEmpty())) {
								mensagens.add("Nro \u00danico: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							// A missing attribute counts as non-optional printing.
							boolean ehImpressaoOpcional = barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null && ((Boolean) barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue();
							if (ehImpressaoOpcional) {
								notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}
							impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}
				}

				// The apportionment is built here only when it was not copied from the origin.
				if (!ehRateioCopiado) {
					CentralCabecalhoNota ccn = new CentralCabecalhoNota();
					
					ccn.inicializaNota(cabVO);

					// With RATAUTPROD=S and an apportionment at the origin, one is created
					// directly. Otherwise processaRateio runs first, and creation is the fallback.
					if ("S".equals(topFaturaVO.asString("RATAUTPROD")) && possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
						ccn.criarRateioParaNota(false);
					} else if (!ccn.processaRateio()) {
						ccn.criarRateioParaNota();
					}
					
				}

				cabEntity.setValueObject((EntityVO)cabVO);
				// Financial totals are validated only after the header has been written.
				CentralFinanceiro.validarTotalFinanceiro(nuNotaDest, true);

				notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}

		// Com validacao previa de estoque e sem itens, consulta queContBoleto.sql para decidir se repete o processamento na segunda fase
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

		//Aprova o cupom faturado
		if (paramAprovarCupomFat && ("S".equals(topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { result });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				// Writes only when the coupon is not yet approved.
				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO)cabVO);
				}
				//Confirma o cupom, condicionado a aprovação do cupom.
				if (paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !paramValidarCortadas;
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);

					if (!(barramento.getLiberacoesSolicitadas().isEmpty()) || !(barramento.getMensagens().isEmpty())) {
						mensagens.add("Nro \u00danico: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}
				}
			} catch (Exception e) {
			}
		}

		// Se a TOP de origem nao gera controle de separacao e marca como nao pendente,
		// os itens pendentes da nota de origem passam a nao pendentes
        if (!ComercialUtils.temSeparacao(cabOrigemVO.asDymamicVO("TipoOperacao"), cabOrigemVO)
                && !cfg.isDeixarItemPendente() && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			// Runs only when the origin TOP has no separation control, items are not kept pending,
			// and MARCARNAOPENDENTE=S.
			Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'",
									   new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
			Iterator<?> ite = itensPendentes.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity iteEntity = (PersistentLocalEntity) ite.next();
				DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				iteEntity.setValueObject((EntityVO)iteVO);
			}
		}
		
		// Desembute a ST das despesas acessorias quando o parceiro exigir
		if(result.intValue() != 0) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{result});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			// ST is removed only when the partner's RETSTVENDA is A, at least one accessory
			// expense is positive, and ST or IPI is positive.
			boolean retirarSTDasDespesasAcessorias = "A".equals(cabVO.asString("Parceiro.RETSTVENDA"));
			boolean temDespesasAcessorias = (cabVO.asDouble("VLRFRETE") > 0 || cabVO.asDouble("VLREMB") > 0 || cabVO.asDouble("VLRSEG") > 0 || cabVO.asDouble("VLRJURO") > 0 || cabVO.asDouble("VLRDESTAQUE") > 0);
			boolean temStOuIpi = (cabVO.asDouble("VLRSUBST") > 0 || cabVO.asDouble("VLRIPI") > 0);
			
			if(retirarSTDasDespesasAcessorias && temDespesasAcessorias && temStOuIpi) {
				desembutirSTdasDespesasAcessorias(cabEntity);
			}
		}
		
        return result;
    }
    
	/**
	 * Raises CORE_E06695 if another note of the same TIPMOV already references this origin in
	 * TGFVAR. Otherwise it returns normally. The result set is closed on both paths, before the
	 * throw on the error path.
	 */
	private void verificaExisteOutraNotaDevolucao(DynamicVO cabOrigemVO, String tipMov) throws Exception {

		BigDecimal NuNota = cabOrigemVO.asBigDecimal("NUNOTA");

		NativeSql existeOutraNotaDevolucao = null;

			existeOutraNotaDevolucao = new NativeSql(jdbcWrapper);
		existeOutraNotaDevolucao.appendSql("SELECT DISTINCT 1");
		existeOutraNotaDevolucao.appendSql(" FROM TGFVAR V");
		existeOutraNotaDevolucao.appendSql(" JOIN TGFCAB C ON C.NUNOTA = V.NUNOTA");
		existeOutraNotaDevolucao.appendSql(" WHERE V.NUNOTAORIG = :NUNOTA");
		existeOutraNotaDevolucao.appendSql(" AND C.TIPMOV = :TIPMOV");

		existeOutraNotaDevolucao.setNamedParameter("NUNOTA", NuNota);
		existeOutraNotaDevolucao.setNamedParameter("TIPMOV", tipMov);

		ResultSet rset = existeOutraNotaDevolucao.executeQuery();
		if (rset.next()) {
			rset.close();
			throw (EstoqueBusinessException)SKError.registry(TSLevel.ERROR,"CORE_E06695",new EstoqueBusinessException("Não possui quantidade de itens pendentes para devolução, " +
					"verifique em 'Outras Opções' no menu 'Documentos Relacionados'.","WEST000039"));
		} else {
			rset.close();
		}
	}

    
}
