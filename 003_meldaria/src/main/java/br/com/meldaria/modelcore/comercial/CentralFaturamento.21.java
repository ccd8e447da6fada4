package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;

	/**
	 * Parâmetros Gerais
	 */
	private boolean paramExigeConfCpa;
	private boolean paramExigeConfTra;
	private boolean paramExigeConfVda;
	private boolean paramExigeConfVendaAntesFat;
	private boolean paramFatEstPendConf;
	private boolean paramFatEstPendDir;
	private boolean paramUtilizaLocal;
	private BigDecimal paramCodLocalCuringa;

	private ComercialUtils.ResultadoValidaEstoque validaEstoque(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		ComercialUtils.ResultadoValidaEstoque rve = null;

		// When this parameter equals 1 the method throws before any stock check, so every later
		// use of editMPSomaApenasKit sees false.
		final boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() == 1 ? true
				: false;

		if (editMPSomaApenasKit) {
			throw new IllegalArgumentException(
					"Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado");
		}

		// Verifica se o item reserva estoque e se a top valida estoque
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));

		boolean topValidaEstoque = isItemReservando && "S".equals(topFaturaVO.asString("VALEST"));

		boolean usaLocalCuringa = paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") != 0)
				&& ((paramCodLocalCuringa != null) && (paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG")));

		// A negative product means the item takes stock out. For example, ATUALESTOQUE -1 with
		// QTDNEG 5 gives -5, and ATUALESTOQUE 1 with QTDNEG -5 also gives -5.
		boolean isItemBaixando = itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG") < 0;
		// Items flagged for production use skip stock validation unless the service stock-update
		// parameter is on.
		boolean ignoraValidacao = "S".equals(itemVO.asString("USOPROD")) && !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");

		/*
		 * Só validar quando a top valida estoque ou quando o item baixa estoque numa top de baixa
		 */
		if (!ignoraValidacao && ((!usaLocalCuringa && topValidaEstoque) || (ehTopBaixa(itemVO) && isItemBaixando) || topValidaEstoque)) {

			/* Verifica a top usada para reservar para liberar a reserva sem informar qual o lote */
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			// A missing TOP counts as not a reserve TOP, and the short-circuit below then keeps
			// topVO.asBoolean from running on null.
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;

			String controle = itemVO.asString("CONTROLE");
			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(controle)) {
				// A reserve TOP that allows reserving without a lot validates against every lot
				// when the item has no lot.
				controle = "[TODOS]";
			}

			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
					itemVO.asBigDecimal("CODPROD"), controle, itemVO.asString("STATUSLOTE"), isItemReservando);

			if ("I".equals(rve.getValEst())) {
				throw new Exception(new StringBuilder().append("Produto ").append(itemVO.asBigDecimalOrZero("CODPROD"))
						.append(" inativo ou inexistente na tabela de Estoque.").toString());
			}

			// A shortage needs all of these: billing may not go into stock, the stock quantity
			// (null counts as zero) is below the absolute negotiated quantity, and valEst is set
			// and not "N". For example, qtdEst 3 with QTDNEG -5 compares 3 < 5 and is a shortage.
			if (!cfg.isFaturaEmEstoque() && (BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math.abs(itemVO.asDouble("QTDNEG")))
					&& StringUtils.getEmptyAsNull(rve.getValEst()) != null && !"N".equals(rve.getValEst())) {

				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { itemVO.asBigDecimal("CODPROD") });

				StringBuffer msg = new StringBuffer().append("Estoque insuficiente para: ").append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ")
						.append(prodVO.asString("DESCRPROD"));

				// With "A" the shortage does not throw here; it goes to the release-request and
				// message collections.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(), liberacoesSolicitadas, mensagens);
				} else {
					// Only transfers whose stock check returned "S" or "G" get the extra company
					// and location checks; every other case ends in the IllegalStateException
					// below.
					if ("T".equals(cabVO.asString("TIPMOV")) && !editMPSomaApenasKit
							&& ("S".equals(rve.getValEst()) || "G".equals(rve.getValEst()))) {
						NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);
						queCountEmpSoma.loadSql(this.getClass(), "queCountEmpSoma.sql");
						queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
						ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();

						if (rsetCountEmpSoma.next()) {
							if ("S".equals(rve.getValEst())) {
								// With "S", a note spanning more than one company blocks the item.
								if (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1) {
									throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
								}
							}
							if ("G".equals(rve.getValEst())) {
								if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
									DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimalOrZero("CODLOCALORIG"));
									// With "G", a source location that validates stock on its own
									// blocks the item.
									if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
										throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
									}
								}
							}
							if ("S".equals(rve.getValEst())) {
								if (itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
									NativeSql queContLoc = new NativeSql(jdbcWrapper);
									queContLoc.loadSql(this.getClass(), "queContLoc.sql");
									queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
									queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
									ResultSet rsetContLoc = queContLoc.executeQuery();

									// With "S", more than one location entry for this item blocks
									// it.
									if (rsetContLoc.next() && (rsetContLoc.getBigDecimal("QTD").intValue() > 1)) {
										throw new Exception(new StringBuilder(msg.toString()).append(". Este item não será efetivado.").toString());
									}
								}
							}
						}
					} else {
						StringBuffer exc = new StringBuffer();
						exc.append(new StringBuilder().append("Pedido número único: <b>").append(cabOrigemVO.asBigDecimalOrZero("NUNOTA")).append("</b>.")
								.toString()).append("\n");
						exc.append(new StringBuilder().append("Estoque insuficiente para ").append(itemVO.asBigDecimal("CODPROD")).append(" - ")
								.append(prodVO.asString("DESCRPROD")).toString());

						if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
							exc.append(new StringBuilder().append(" Lote: ").append(itemVO.asString("CONTROLE")).toString());
						}

						exc.append("\n<b>Este item não será efetivado.</b>");
						// This path throws IllegalStateException with an HTML-marked message,
						// unlike the plain Exception used by the transfer checks.
						throw new IllegalStateException(exc.toString());
					}
				}
			}
		} else {
			// When no validation applies the result reports zero stock and "N", so callers can
			// tell that nothing was checked.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N"; // Não valida estoque
		}

		return rve;
	}

	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;
		// TIPMOV picks the sale, purchase or transfer confirmation parameter; any other type
		// leaves the flag false.
		if ("P-V-D".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfVda;
		} else if ("O-C-E".indexOf(cfg.getTipMov()) > -1) {
			paramExigeConf = paramExigeConfCpa;
		} else if ("T".equals(cfg.getTipMov())) {
			paramExigeConf = paramExigeConfTra;
		}

		// A finalidade dessa primeira consulta é verificarmos se a Top vai fazer conferência.
		if (notasSelecao.size() > 0) {
			DynamicVO cabVO;
			DynamicVO topOrigemVO;
			DynamicVO topFaturamentoVO;
			BigDecimal codTop;
			for (BigDecimal nuNota : notasSelecao) {
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					topOrigemVO = cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw new Exception("Não encontramos a nota.");
				}

				// The origin TOP's destination is used only when the configuration allows it and
				// the destination is nonzero; otherwise the configured TOP is required.
				if (cfg.usaTopDestino && (topOrigemVO.asInt("CODTIPOPERDESTINO") != 0)) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (cfg.getCodTipOper() == null) {
						throw new Exception("Erro interno: o Tipo de Operação não foi informado.");
					}
					codTop = cfg.getCodTipOper();
				}

				topFaturamentoVO = getTipoOperacao(codTop);
				// A TOP that demands conference blocks billing unless items are left pending or
				// the movement type is "O".
				if (topFaturamentoVO.asBoolean("EXIGECONF") && !cfg.isDeixarItemPendente() && !"O".equals(cfg.tipMov)) {
					throw new Exception("Top exige conferência");
				}

			}
		} else {
			// With no notes selected only the configured TOP is checked.
			DynamicVO topFaturamentoVO = getTipoOperacao(cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") && !cfg.isDeixarItemPendente() && !"O".equals(cfg.tipMov)) {
				throw new Exception("Top exige conferência");
			}
		}

		// Verificar se a conferência é obrigatória
		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(cfg.getTipMov()) > -1)
				|| (paramExigeConfVendaAntesFat && "P".equals(cfg.getTipMov()))) {
			// Na opção 'Deixar itens pendentes' não validar se está aprovado
			if (cfg.isDeixarItemPendente() && "O".equals(cfg.tipMov)) {
				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");

				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));

				ResultSet rset = sql.executeQuery();

				if (rset.next() && rset.getInt(1) == 0) {
					throw new Exception("Pedido sem nenhuma conferência.");
				}
			} else {
				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");

				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));

				ResultSet rset = sql.executeQuery();

				if (rset.next() && rset.getInt(1) > 0) {
					// A single unapproved note fails the whole selection; the message names it an
					// order for P, O or J.
					if ("P-O-J".indexOf(cfg.tipMov) > -1) {
						throw new Exception("Pedido não aprovado por conferência.");
					} else {
						throw new Exception("Nota não aprovada por conferência.");
					}
				}
			}
		}
	}

	/**
	 * Em pedidos, quando o parâmetro de faturamento direto de estoque pendente está ligado, desliga o
	 * faturamento de estoques com conferência pendente.
	 */
	private void validaParamFatEstPendConf() {
		if ("P".equals(cfg.getTipMov())) {
			if (paramFatEstPendDir) {
				paramFatEstPendConf = false;
			}
		}
	}

	private void validarContaEmpresa(BigDecimal nuNota, DynamicVO contaVO, boolean contab) throws Exception {
		NativeSql queEmpresas = new NativeSql(jdbcWrapper);

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT DISTINCT CODEMP ");
		sql.append("FROM  TGFFIN ");
		sql.append("WHERE NUNOTA =  :NUNOTA AND ");
		sql.append("      CODEMP >= :EMPINI AND ");
		sql.append("      CODEMP <= :EMPFIM ");

		queEmpresas.setNamedParameter("NUNOTA", nuNota);

		// Accounting runs look at companies 1 to 500 and other runs at 501 to 999, both ends
		// inclusive.
		if (contab) {
			queEmpresas.setNamedParameter("EMPINI", BigDecimal.ONE);
			queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(500));
		} else {
			queEmpresas.setNamedParameter("EMPINI", BigDecimal.valueOf(501));
			queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(999));
		}

		ResultSet rset = queEmpresas.executeQuery(sql);

		// Only exclusive accounts are checked; they pass if any financial company in the range
		// matches the account's company.
		if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
			while (rset.next()) {
				if (contaVO.asInt("CODEMP") == rset.getInt("CODEMP")) {
					return;
				}
			}

			throw new Exception("Conta exclusiva de outra empresa.");
		}
	}

	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {
		int numContrato = 0;
		for (DynamicVO notaSelecionadaVO : notasSelecao) {
			// Zero counts as unset, so notes without a contract at the head of the list are
			// accepted; once a number is taken, every later note must carry it.
			if (numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else if (numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
				throw new Exception("Não é permitido juntar notas de contratos diferentes.");
			}
		}
	}

	private void validarProduto(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codLocal) throws Exception {
		// The result is cached per TOP, so the restriction lookup runs once per TOP for this
		// instance.
		Boolean temRestricao = temRestricaoProdutoPorTop.get(codTipOper);

		if (temRestricao == null) {
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')", new Object[] { codTipOper }));
			temRestricao = !restricoesTop.isEmpty();
			temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}

		if (temRestricao) {
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
		}
	}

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

		if (rset.next()) {
			String uf = rset.getString(1);
			// A company in MG always raises the Z-reduction error, other states pass, and a
			// company whose state cannot be resolved also raises.
			if ("MG".equalsIgnoreCase(uf)) {
				throw new Exception(
						"Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\nMOTIVO: Já houve redução Z hoje.");
			}
			return;
		}
		throw new Exception(
				new StringBuilder().append("Não foi possível obter a UF da empresa ").append(codEmp).append(". Verifique as configurações da empresa.\n")
						.toString());
	}

	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");

		// This cache is separate from the product cache because its finder has no TIPREST filter.
		Boolean temRestricao = temRestricaoPorTop.get(codTipOper);
		if (temRestricao == null) {
			Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = !restricoesTop.isEmpty();

			temRestricaoPorTop.put(codTipOper, temRestricao);
		}

		if (temRestricao) {
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO, AuthenticationInfo.getCurrent().getUserID(), cabOrigemVO);
		}
	}

}
