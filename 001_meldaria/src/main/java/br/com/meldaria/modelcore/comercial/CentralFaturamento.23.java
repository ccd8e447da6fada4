package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Classe responsavel pelos faturamentos em lote.
 *
 */	
public class CentralFaturamento { 
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;	
	private Collection<String> mensagens;
			
	// configs do faturamento
	private ConfiguracaoFaturamento cfg;
		
	// cabecalho de origem nesta execucao
	private DynamicVO cabOrigemVO;
	
	// TOP do faturamento
	private DynamicVO topFaturaVO; 
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	
	/**
	 * Mapas para cache de 'RestricaoTOP'.<br/>
	 * KEY -> CodigoTop<br/>
	 * VALUE: Possui restricao.
	 */
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	
	/**
	 * Mapas para cache de RestricaoTop do tipo produto.<br/>
	 * KEY -> CodigoTop<br/>
	 * VALUE: Possui restricao de produto.
	 */	
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;
	
	//
	// parametros da central de faturamento
	private boolean paramExigeConfCpa;

	private boolean paramExigeConfTra;

	private boolean paramExigeConfVda;

	private boolean paramExigeConfVendaAntesFat;

	private boolean paramFatEstPendConf;

	private boolean paramFatEstPendDir;

	private boolean paramUtilizaLocal;

	private BigDecimal paramCodLocalCuringa;
	
	//
	// Validacoes
	//
	
	private ComercialUtils.ResultadoValidaEstoque validaEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		ComercialUtils.ResultadoValidaEstoque rve = null;
		boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() == 1;
		if (editMPSomaApenasKit) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04684", new IllegalArgumentException("Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado"));
		}
		
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));
		boolean topValidaEstoque = isItemReservando && "S".equals(topFaturaVO.asString("VALEST"));
		
		boolean usaLocalCuringa = paramUtilizaLocal 
								&& itemVO.asInt("CODLOCALORIG") != 0
								&& paramCodLocalCuringa != null
								&& paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG");
		
		// The sign of the product marks a stock decrease. For example, ATUALESTOQUE -1 with QTDNEG
		// 5 gives -5, so the item lowers stock; QTDNEG -5 with ATUALESTOQUE -1 gives 5, so it does
		// not.
		boolean isItemBaixando = (itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG")) < 0;
		boolean ignoraValidacao = ("S".equals(itemVO.asString("USOPROD")) && !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico"));
				
		// Stock is checked when the billing TOP validates stock for a reserving item, or when a
		// stock-lowering TOP lowers this item. A USOPROD 'S' item is skipped unless the
		// 'com.atualiza.estoque.servico' parameter is on.
		if ((!ignoraValidacao) && (!usaLocalCuringa 
			   && topValidaEstoque 
			   || ehTopBaixa(itemVO) 
			   		&& isItemBaixando 
			   || topValidaEstoque)) {

			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			boolean ehTopReserva = (topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false;
			
			String controle = itemVO.asString("CONTROLE");
			if ((ehTopReserva) && (topVO.asBoolean("RESERVASEMLOTE")) && StringUtils.isEmpty(controle)) {
				controle = "[TODOS]";
			}	
			
			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), 
						itemVO.asBigDecimal("CODLOCALORIG"), 
						itemVO.asBigDecimal("CODPROD"), 
						controle, 
						itemVO.asString("STATUSLOTE"), 
						isItemReservando);
			
		
			if ("I".equals(rve.getValEst())) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04685", new Exception("Produto " + itemVO.asBigDecimalOrZero("CODPROD") + " inativo ou inexistente na tabela de Estoque."));
			}
			
			// Shortage means stock (null read as zero) is below the absolute quantity. For
			// example, stock 4 against QTDNEG -10 compares 4 < 10. An empty or 'N' VALEST never
			// counts as short.
			if (!cfg.isFaturaEmEstoque()
				&& BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math.abs(itemVO.asDouble("QTDNEG")) 
				&& StringUtils.getEmptyAsNull(rve.getValEst()) != null 
				&& !"N".equals(rve.getValEst())) {

				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {itemVO.asBigDecimal("CODPROD")});
				
				StringBuffer msg = new StringBuffer("Estoque insuficiente para: ").append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ").append(prodVO.asString("DESCRPROD"));
				// With 'A', a shortage does not abort. The release request and its message are
				// added to the collections shared by the whole run.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(), liberacoesSolicitadas, mensagens);
				} else {
					if (("T".equals(cabVO.asString("TIPMOV")) && !editMPSomaApenasKit)
					        && ("S".equals(rve.getValEst()) || "G".equals(rve.getValEst()))) { // Transferência

						// Verificar quantas empresas existem a soma dos itens.
						NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);
						queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");
						queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));

						ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();
						if (rsetCountEmpSoma.next()) {
							
							// With 'S', a transfer whose summed items span more than one company
							// is rejected.
							if (("S".equals(rve.getValEst())) && (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));
							}

							// Verificar se valida estoque independente está ligado no local:
							// se estiver, o item não será efetivado

							if (("G".equals(rve.getValEst())) && (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0)) {
								DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
												(BigDecimal) itemVO.asBigDecimalOrZero("CODLOCALORIG"));
								if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));
								}

							}

							if (("S".equals(rve.getValEst())) && (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0)) {
								
								NativeSql queContLoc = new NativeSql(jdbcWrapper);
								queContLoc.loadSql(this.getClass(), "queContLoc.sql");
								queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
								queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

								ResultSet rsetContLoc = queContLoc.executeQuery();
								
								if (rsetContLoc.next()) {
									// More than one matching row for this note and sequence
									// rejects the item.
									if (rsetContLoc.getBigDecimal("QTD").intValue() > 1) {
										throw SKError.registry(TSLevel.ERROR, "CORE_E04687", new Exception(msg.toString() + ". Este item não será efetivado."));	
									 }
								 }

							}
							
						}

					} else {
						StringBuffer exc = new StringBuffer();
						// NUNOTAORIG is only read when the item carries that property; otherwise
						// the note of the current origin header is reported.
						BigDecimal nuNotaOrig = itemVO.containsProperty("NUNOTAORIG") ? itemVO.asBigDecimalOrZero("NUNOTAORIG") : cabOrigemVO.asBigDecimalOrZero("NUNOTA");

						exc.append("Pedido número único: <b>" + nuNotaOrig + "</b>.").append("\n");
						exc.append("Estoque insuficiente para " + itemVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD"));

						if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
							exc.append(" Lote: " + itemVO.asString("CONTROLE"));
						}
						
						exc.append("\n<b>Este item não será efetivado.</b>");
						throw SKError.registry(TSLevel.ERROR, "CORE_E04686", new IllegalStateException(exc.toString()));
					}	
				}
			}
		} else {
			// When stock is not validated, callers still get a non-null result, with zero quantity
			// and 'N'.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N";
		}
		
		return rve;
	}
	
	/**
	 * Verifica se os itens estão atendendo as configurações 
	 * de exigência de conferência.
	 * @throws Exception
	 */
	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;

		// Substring match on the movement type: P, V or D use the sales parameter, O, C or E the
		// purchase one, and T the transfer one. Any other type leaves conference not required.
		if ("P-V-D".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfVda;
		} else if ("O-C-E".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfCpa;
		} else if ("T".equals(cfg.getTipMov())) {
			paramExigeConf = paramExigeConfTra;
		}
		
		// Reset first so that a value left from an earlier run never survives. It is only set
		// again after every note has passed.
		cfg.setCalcDescSomaOrigem(false);
		
		if (notasSelecao.size() > 0) {
			Set<BigDecimal> percDesc = new HashSet<BigDecimal>();
			
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO cabVO;
				DynamicVO topOrigemVO;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",	new Object[] { nuNota });
					// Discounts are collected only when several notes are selected, so a single
					// note never turns on the origin discount sum.
					if (notasSelecao.size() > 1) {
						percDesc.add(cabVO.asBigDecimalOrZero("PERCDESC"));
					}
					
					topOrigemVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04689", new Exception("Não encontramos a nota."));
				}
				
				BigDecimal codTop;
				// A destination TOP on the origin TOP wins only when the configuration allows it.
				// Otherwise the configured TOP is used, and without one the run fails.
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					// TOP de destino definida na TOP de origem.
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (cfg.getCodTipOper() != null) {
						// Sem TOP de destino, usa a default da configuração.
						codTop = cfg.getCodTipOper();
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04690", new Exception("Erro interno: o Tipo de Operação não foi informado."));									
					}														
				}

				DynamicVO topFaturamentoVO = getTipoOperacao(codTop);	
				
				// A TOP that demands conference only blocks when items are not left pending and
				// the movement is not 'O'.
				if (topFaturamentoVO.asBoolean("EXIGECONF") 
						&& !cfg.isDeixarItemPendente()
						&& !"O".equals(cfg.tipMov)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04688", new Exception("Top exige conferência"));
				}
			}
			
			// HashSet compares BigDecimal with equals, so 5 and 5.00 count as two different
			// discounts.
			cfg.setCalcDescSomaOrigem(percDesc.size() > 1);					
		} else {
			DynamicVO topFaturamentoVO = getTipoOperacao(cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") 
					&& !cfg.isDeixarItemPendente()
					&& !"O".equals(cfg.tipMov)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04688", new Exception("Top exige conferência"));
			}
		}
		
		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(cfg.getTipMov()) > -1) || (paramExigeConfVendaAntesFat && "P".equals(cfg.getTipMov()))) {
						
			// Leaving items pending on an 'O' movement still needs at least one conference row for
			// the selected origins.
			if ((cfg.isDeixarItemPendente()) && (("O".equals(cfg.tipMov)))) {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));
				
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04693", new Exception("Pedido sem nenhuma conferência."));
				}
			} else {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
		
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					// The message depends on whether the movement is an order type (P, O or J) or
					// a note.
					if ("P-O-J".indexOf(cfg.tipMov) > -1) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04692", new Exception("Pedido não aprovado por conferência."));
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04691", new Exception("Nota não aprovada por conferência."));
						}
					}
				}
			}
		}
	
	/**
	 * Verifica se o parametro esta configurado de forma a negar
	 * um faturamento estoque pendente.
	 */
	private void validaParamFatEstPendConf() {
		// This overwrites the field, so it must run after the parameters are loaded and before
		// paramFatEstPendConf is read.
		if (("P".equals(cfg.getTipMov())) && paramFatEstPendDir) {
			paramFatEstPendConf = false;
		}
	}
	
	/**
	 * Verifica se todas as notas foram geradas a partir do mesmo contrato.
	 * @throws Exception
	 */
	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {		
		int numContrato = 0;
		
		for(DynamicVO notaSelecionadaVO: notasSelecao) {
			// Zero means no contract yet. For example, contracts 0, 5, 5 pass, while 5, 0 fails.
			if(numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else {
				if(numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04694", new Exception("Não é permitido juntar notas de contratos diferentes."));
				}
			}
		}
	}
	
	/**
	 * @param codProd      Código do produto.
	 * @param codGrupoProd Código do grupo de produto.
	 * @param codTipOper   Código do tipo de Operação.
	 * @param codLocal     Código do local de origem.
	 * @throws Exception
	 */
	private void validarProduto(final BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codLocal) throws Exception {
		// Cache
		Boolean temRestricao = temRestricaoProdutoPorTop.get(codTipOper);
		if (temRestricao == null) {
			// Only product, group and 'B' restrictions matter here. The cache keeps false too, so
			// a TOP with no restriction is queried once.
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')", new Object[] { codTipOper }));
			temRestricao = !(restricoesTop.isEmpty());
			
			// Cache
			temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}
		
		if (temRestricao) {
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
		}
	}
	
	/**
	 * Faz a validacao da redução Z conforme a UF da empresa.
	 * @throws Exception 
	 */
	private void validarReducaoZ(BigDecimal codEmp) throws Exception {
		StringBuffer queUFEmpresa = new StringBuffer();
		queUFEmpresa.append("SELECT UFS.UF ");
		queUFEmpresa.append("FROM TSIUFS UFS, TSICID CID, TSIEMP EMP ");
		queUFEmpresa.append("WHERE EMP.CODEMP = :CODEMP ");
		queUFEmpresa.append("  AND CID.CODCID = EMP.CODCID ");
		queUFEmpresa.append("  AND UFS.CODUF = CID.UF ");
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql(queUFEmpresa.toString());
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet rset = sql.executeQuery();
		// Only the first row is read. An empresa in MG always fails, any other UF passes, and a
		// missing UF fails with its own error.
		if (rset.next()) {
			String uf = rset.getString(1);
			if ("MG".equalsIgnoreCase(uf)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04696", new Exception("Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\n" + "MOTIVO: Já houve redução Z hoje."));
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04695", new Exception("Não foi possível obter a UF da empresa " + codEmp
	                                                                + ". Verifique as configurações da empresa.\n"));
		}
	}
	
	/**
	 * Validar a restrição de exceção.
	 *
	 * @param cabVO cabecalho da nota.
	 * @throws Exception
	 */
	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
		Boolean temRestricao = temRestricaoPorTop.get(codTipOper);
		
		// A missing CODTIPOPER is cached under zero. The result is stored even when false, to
		// avoid repeating the lookup.
		if (temRestricao == null) {
			Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = !(restricoesTop.isEmpty());
			
			// Cache
			temRestricaoPorTop.put(codTipOper, temRestricao);
		}
		
		if (temRestricao) {
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO, AuthenticationInfo.getCurrent().getUserID(), cabOrigemVO);
		}
	}
}
