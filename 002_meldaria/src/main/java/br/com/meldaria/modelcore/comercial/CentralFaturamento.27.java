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
 * Builds and checks the billing of selected notes: stock, conference requirements, contract,
 * product and TOP restrictions. Some validations record release requests and messages in the
 * collections below instead of throwing.
 */
public class CentralFaturamento {
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	/**
	 * Per-TOP caches of whether any RestricaoTop rows exist. A missing key means the TOP has not
	 * been queried yet, so each TOP hits the database at most once per instance.
	 */
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop;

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
		boolean editMPSomaApenasKit = (((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit"))
				.intValue() == 1);
		if (editMPSomaApenasKit) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04684",
					new IllegalArgumentException(
							"Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado"));
		}
		boolean isItemReservando = "S".equals(itemVO.asString("RESERVA"));
		boolean topValidaEstoque = (isItemReservando && "S".equals(this.topFaturaVO.asString("VALEST")));
		boolean usaLocalCuringa = (this.paramUtilizaLocal
				&& itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) != 0
				&& this.paramCodLocalCuringa != null
				&& this.paramCodLocalCuringa.compareTo(itemVO.asBigDecimal("CODLOCALORIG")) == 0);

		// The item lowers stock when the stock sign and the quantity have opposite signs. For
		// example, ATUALESTOQUE -1 and QTDNEG 5 gives -5.
		boolean isItemBaixando = ((itemVO.asInt("ATUALESTOQUE") * itemVO.asDouble("QTDNEG")) < 0.0D);
		boolean ignoraValidacao = ("S".equals(itemVO.asString("USOPROD"))
				&& !MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico"));
		// Stock is checked only when service-use items are not excluded. The TOP must also
		// validate reserved stock, or the item must be lowering stock on a TOP that ehTopBaixa
		// accepts.
		if (!ignoraValidacao && ((!usaLocalCuringa && topValidaEstoque) || (ehTopBaixa(itemVO) && isItemBaixando)
				|| topValidaEstoque)) {
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			boolean ehTopReserva = ((topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false);
			String controle = itemVO.asString("CONTROLE");
			if (ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(controle)) {
				controle = "[TODOS]";
			}
			rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
					itemVO.asBigDecimal("CODPROD"), controle, itemVO.asString("STATUSLOTE"), isItemReservando);
			if ("I".equals(rve.getValEst())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04685",
						new Exception("Produto " + itemVO.asBigDecimalOrZero("CODPROD")
								+ " inativo ou inexistente na tabela de Estoque."));
			}

			if ("E".equals(topVO.asString("TIPMOV"))
					&& MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel")) {
				boolean emp_usawms = "S".equals(NativeSql.getString("UTILIZAWMS", "TGFEMP", "CODEMP = ? ",
						new Object[] { itemVO.asBigDecimal("CODEMP") }));
				// WMS guarantee-address stock counts as available only when both the company and
				// the TOP use WMS. A missing address or stock row adds zero.
				if (!"N".equals(topVO.asString("UTILIZAWMS")) && emp_usawms) {
					BigDecimal codEndGarantia = NativeSql.getBigDecimal("WMSCODENDGAR", "TGFEMP", "CODEMP = ? ",
							new Object[] { itemVO.asBigDecimal("CODEMP") });
					BigDecimal estoqueGarantia = NativeSql.getBigDecimal("ESTOQUEVOLPAD", "TGWEST",
							"CODEMP = ? AND CODPROD = ? AND CONTROLE = ? AND CODEND = ? ",
							new Object[] { itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"),
									ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")),
									BigDecimalUtil.getValueOrZero(codEndGarantia) });
					rve.qtdEst = rve.qtdEst.add(BigDecimalUtil.getValueOrZero(estoqueGarantia));
				}
			}

			// The quantity is compared by absolute value because outgoing quantities may be
			// negative. For example, stock 3 with QTDNEG -5 gives 3 < 5, which is insufficient. An
			// empty valEst or "N" never blocks.
			if (!this.cfg.isFaturaEmEstoque()
					&& BigDecimalUtil.getValueOrZero(rve.getQtdEst()).doubleValue() < Math
							.abs(itemVO.asDouble("QTDNEG"))
					&& StringUtils.getEmptyAsNull(rve.getValEst()) != null
					&& !"N".equals(rve.getValEst())) {
				DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { itemVO.asBigDecimal("CODPROD") });
				StringBuffer msg = (new StringBuffer("Estoque insuficiente para: "))
						.append(itemVO.asBigDecimalOrZero("CODPROD")).append(" - ")
						.append(prodVO.asString("DESCRPROD"));
				// For "A", the shortage becomes a release request, and this path does not throw.
				if ("A".equals(rve.getValEst())) {
					EstoqueHelpper.validarLiberacaoEstoque(cabVO, itemVO, rve.getQtdEst().doubleValue(),
							this.liberacoesSolicitadas, this.mensagens);
				} else if (!"T".equals(cabVO.asString("TIPMOV")) || editMPSomaApenasKit
						|| (!"S".equals(rve.getValEst()) && !"G".equals(rve.getValEst()))) {
					StringBuffer exc = new StringBuffer();
					// NUNOTAORIG identifies the order when the item carries it; otherwise the
					// origin header's NUNOTA is used.
					BigDecimal nuNotaOrig = itemVO.containsProperty("NUNOTAORIG")
							? itemVO.asBigDecimalOrZero("NUNOTAORIG")
							: this.cabOrigemVO.asBigDecimalOrZero("NUNOTA");

					exc.append("Pedido número único: <b>" + nuNotaOrig + "</b>.").append("\n");
					exc.append("Estoque insuficiente para " + itemVO.asBigDecimal("CODPROD") + " - "
							+ prodVO.asString("DESCRPROD"));
					if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
						exc.append(" Lote: " + itemVO.asString("CONTROLE"));
					}

					exc.append("\n<b>Este item não será efetivado.</b>");
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04686",
							new IllegalStateException(exc.toString()));
				} else {
					// This branch handles transfers (TIPMOV "T") whose valEst is "S" or "G". They
					// fail only under the extra conditions below.
					NativeSql queCountEmpSoma = new NativeSql(this.jdbcWrapper);
					queCountEmpSoma.loadSql(getClass(), "queCountEmpSoma.sql");
					queCountEmpSoma.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();
					if (rsetCountEmpSoma.next()) {
						// With "S", the shortage blocks when the note spans more than one company,
						// as counted by queCountEmpSoma.sql.
						if ("S".equals(rve.getValEst()) && rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
									new Exception(msg.toString() + ". Este item não será efetivado."));
						}
						// With "G" and a local set, the shortage blocks when that local validates
						// stock independently.
						if ("G".equals(rve.getValEst()) && itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
							DynamicVO localFinanceiroVo = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
									"LocalFinanceiro", itemVO.asBigDecimalOrZero("CODLOCALORIG"));
							if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
										new Exception(msg.toString() + ". Este item não será efetivado."));
							}
						}
						if ("S".equals(rve.getValEst())
								&& itemVO.asBigDecimalOrZero("CODLOCALORIG").intValue() != 0) {
							NativeSql queContLoc = new NativeSql(this.jdbcWrapper);
							queContLoc.loadSql(getClass(), "queContLoc.sql");
							queContLoc.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
							queContLoc.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
							ResultSet rsetContLoc = queContLoc.executeQuery();
							// With "S" and a local set, the shortage blocks when queContLoc.sql
							// returns QTD above 1 for this item.
							if (rsetContLoc.next() && rsetContLoc.getBigDecimal("QTD").intValue() > 1) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04687",
										new Exception(msg.toString() + ". Este item não será efetivado."));
							}
						}
					}
				}
			}
		} else {
			// When no validation applies, the result reports zero stock with valEst "N", so the
			// result is never null.
			rve = new ComercialUtils.ResultadoValidaEstoque();
			rve.qtdEst = BigDecimal.ZERO;
			rve.valEst = "N";
		}
		return rve;
	}

	/**
	 * Rejects billing when the target TOP requires conference or the selected notes lack approval.
	 * Also sets whether discounts are summed from the origins.
	 */
	private void validaExigenciaConf(Collection<BigDecimal> notasSelecao) throws Exception {
		boolean paramExigeConf = false;
		// The type is located inside a dash-separated list. For example, "V" is found at index 2
		// of "P-V-D".
		if ("P-V-D".indexOf(this.cfg.getTipMov()) > -1) {
			paramExigeConf = this.paramExigeConfVda;
		} else if ("O-C-E".indexOf(this.cfg.getTipMov()) > -1) {
			paramExigeConf = this.paramExigeConfCpa;
		} else if ("T".equals(this.cfg.getTipMov())) {
			paramExigeConf = this.paramExigeConfTra;
		}

		// The flag is reset first so that an empty selection leaves it false.
		this.cfg.setCalcDescSomaOrigem(false);
		if (notasSelecao.size() > 0) {
			Set<BigDecimal> percDesc = new HashSet<>();
			for (BigDecimal nuNota : notasSelecao) {
				DynamicVO cabVO, topOrigemVO;
				try {
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNota });
					// Non-zero header discounts are collected only when several notes are billed
					// together.
					if (notasSelecao.size() > 1 && BigDecimal.ZERO.compareTo(cabVO.asBigDecimalOrZero("PERCDESC")) != 0) {
						percDesc.add(cabVO.asBigDecimalOrZero("PERCDESC"));
					}

					topOrigemVO = cabVO.asDymamicVO("TipoOperacao");
				} catch (FinderException e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04689",
							new Exception("Não encontramos a nota."));
				}
				BigDecimal codTop;
				// The origin TOP's destination TOP wins when enabled and non-zero. Otherwise a
				// configured TOP is mandatory.
				if (this.cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else {
					if (this.cfg.getCodTipOper() == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04690",
								new Exception("Erro interno: o Tipo de Operação não foi informado."));
					}
					codTop = this.cfg.getCodTipOper();
				}
				DynamicVO topFaturamentoVO = getTipoOperacao(codTop);
				// Leaving items pending or billing type "O" bypasses the EXIGECONF check.
				if (topFaturamentoVO.asBoolean("EXIGECONF") && !this.cfg.isDeixarItemPendente()
						&& !"O".equals(this.cfg.tipMov)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04688",
							new Exception("Top exige conferência"));
				}
			}

			// The flag is true only with at least two distinct discounts. For example, 5 and 10
			// gives true, but 5 and 5 gives false. BigDecimal equality includes scale, so 5.0 and
			// 5.00 count as two values.
			this.cfg.setCalcDescSomaOrigem((percDesc.size() > 1));
		} else {
			DynamicVO topFaturamentoVO = getTipoOperacao(this.cfg.getCodTipOper());
			if (topFaturamentoVO.asBoolean("EXIGECONF") && !this.cfg.isDeixarItemPendente()
					&& !"O".equals(this.cfg.tipMov)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04688",
						new Exception("Top exige conferência"));
			}
		}

		if ((paramExigeConf && "P-O-V-C-D-E".indexOf(this.cfg.getTipMov()) > -1)
				|| (this.paramExigeConfVendaAntesFat && "P".equals(this.cfg.getTipMov()))) {
			// For type "O" with pending items, at least one conference row must point to the
			// selection. Otherwise, any selected header with APROVADO 'N' blocks.
			if (this.cfg.isDeixarItemPendente() && "O".equals(this.cfg.tipMov)) {
				NativeSql sql = new NativeSql(this.jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCOI WHERE ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", notasSelecao));
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04693",
							new Exception("Pedido sem nenhuma conferência."));
				}
			} else {
				NativeSql sql = new NativeSql(this.jdbcWrapper);
				sql.appendSql(" SELECT COUNT(1) FROM TGFCAB WHERE APROVADO = 'N' AND ");
				sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
				ResultSet rset = sql.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					// Orders of type P, O or J get the order message; other types get the note
					// message.
					if ("P-O-J".indexOf(this.cfg.tipMov) > -1) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04692",
								new Exception("Pedido não aprovado por conferência."));
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04691",
							new Exception("Nota não aprovada por conferência."));
				}
			}
		}
	}

	/**
	 * For type "P", the direct pending-stock parameter switches off the conference one.
	 */
	private void validaParamFatEstPendConf() {
		if ("P".equals(this.cfg.getTipMov()) && this.paramFatEstPendDir)
			this.paramFatEstPendConf = false;
	}

	/**
	 * The first non-zero NUMCONTRATO fixes the contract. Zeros before it are skipped, but any
	 * later different value, zero included, throws. For example, 0,7,7 passes and 7,0 fails.
	 */
	private void validarContrato(Collection<DynamicVO> notasSelecao) throws Exception {
		int numContrato = 0;
		for (DynamicVO notaSelecionadaVO : notasSelecao) {
			if (numContrato == 0) {
				numContrato = notaSelecionadaVO.asInt("NUMCONTRATO");
			} else if (numContrato != notaSelecionadaVO.asInt("NUMCONTRATO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04694",
						new Exception("Não é permitido juntar notas de contratos diferentes."));
			}
		}
	}

	private void validarProduto(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd,
			BigDecimal codLocal) throws Exception {
		Boolean temRestricao = this.temRestricaoProdutoPorTop.get(codTipOper);
		if (temRestricao == null) {
			// Only product, group and "B" restriction types count for this cache, unlike the one
			// in validarRestricaoExcecao.
			Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
					new FinderWrapper("RestricaoTop",
							"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')",
							new Object[] { codTipOper }));
			temRestricao = Boolean.valueOf(!restricoesTop.isEmpty());
			this.temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
		}
		if (temRestricao)
			RestricaoTopUtil.validarProduto(codTipOper, codProd, codGrupoProd, codLocal);
	}

	/**
	 * The company's UF is resolved through its city. UF MG is rejected, and having no UF row also
	 * throws.
	 */
	private void validarReducaoZ(BigDecimal codEmp) throws Exception {
		StringBuffer queUFEmpresa = new StringBuffer();
		queUFEmpresa.append("SELECT UFS.UF ");
		queUFEmpresa.append("FROM TSIUFS UFS, TSICID CID, TSIEMP EMP ");
		queUFEmpresa.append("WHERE EMP.CODEMP = :CODEMP ");
		queUFEmpresa.append("  AND CID.CODCID = EMP.CODCID ");
		queUFEmpresa.append("  AND UFS.CODUF = CID.UF ");

		NativeSql sql = new NativeSql(this.jdbcWrapper);
		sql.appendSql(queUFEmpresa.toString());
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			String uf = rset.getString(1);
			if ("MG".equalsIgnoreCase(uf)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04696",
						new Exception(
								"Só será permitido gerar nota de venda como CUPOM FISCAL amanhã.\nMOTIVO: Já houve redução Z hoje."));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04695",
					new Exception("Não foi possível obter a UF da empresa " + codEmp
							+ ". Verifique as configurações da empresa.\n"));
		}
	}

	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		// A header without CODTIPOPER is looked up and cached under zero.
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
		Boolean temRestricao = this.temRestricaoPorTop.get(codTipOper);
		if (temRestricao == null) {
			Collection<?> restricoesTop = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop",
					"this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));
			temRestricao = Boolean.valueOf(!restricoesTop.isEmpty());
			this.temRestricaoPorTop.put(codTipOper, temRestricao);
		}
		if (temRestricao.booleanValue())
			RestricaoTopUtil.validarRestricaoExcecaoFaturamento(cabVO,
					AuthenticationInfo.getCurrent().getUserID(), this.cabOrigemVO);
	}
}
