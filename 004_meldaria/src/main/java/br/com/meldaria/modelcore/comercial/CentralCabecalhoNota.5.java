package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
public class CentralCabecalhoNota {
	// 64 digits with HALF_UP lets divisions such as 1/3 finish instead of throwing on a
	// non-terminating expansion.
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramAceitarDescontoNotaTroca;
	private boolean paramUsaLiberacaoLimites;
	private boolean usaDescontoBonificacao;

	/**
	 * 0: não valida; 1: apenas avisa; 4: valida mesmo sem desconto no cabeçalho.
	 */
	private int paramValidaDescMaximo;

	/**
	 * Valida descontos da nota.
	 */
	public void validarDesconto(boolean recalcularDescontoPorFormulaItens, boolean validarDescontos) throws Exception {

		// Ignora se no momento o ajuste é de ocorrência
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE)) {
			// Returning here also skips the fiscal-receipt check below.
			return;
		}

		// Runs before the mode check, so negative discounts on a fiscal-receipt TOP are rejected
		// even when paramValidaDescMaximo is 0.
		if ("S".equals(topVO.asString("CUPOMFISCAL")) && (cabVO.asDouble("VLRDESCSERV") < 0 || cabVO.asDouble("VLRDESCTOTITEM") < 0 || cabVO.asDouble("PERCDESC") < 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02338", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
		}

		if (paramValidaDescMaximo == 0) {
			return;
		}

		// Substring test on the movement type: P, V and L go on to the discount checks, and types
		// not found in the string return here.
		if ("P-V-L".indexOf(topVO.asString("TIPMOV")) == -1) {
			return;
		}

		CentralItemNota centralItem = new CentralItemNota();
		centralItem.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
		CentralItemNota.CalculoDescontoInfo descProduto = centralItem.calculaDescontoProdutos(validarDescontos, false);
		CentralItemNota.CalculoDescontoInfo descServico = centralItem.calculaDescontoServicos(validarDescontos, false);
		// Total discount is the item discounts from products and services plus the header service
		// and total discounts.
		BigDecimal descTot = descProduto.curDesc.add(descServico.curDesc).add(cabVO.asBigDecimalOrZero("VLRDESCSERV")).add(cabVO.asBigDecimalOrZero("VLRDESCTOT"));

		// Não pode dar desconto em notas de troca (itens com quantidade negativa)
		if (!paramAceitarDescontoNotaTroca && descTot.doubleValue() != 0) {
			// Return items are the ones with a negative negotiated quantity. SEQUENCIA > 0 limits
			// the search to those rows.
			FinderWrapper findItensTroca = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDNEG < 0", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			if (!dwfEntityFacade.findByDynamicFinder(findItensTroca).isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02339", new Exception("Não pode ser dado desconto em nota de troca."));
			}
		}

		// Absolute values keep a negative product difference from cancelling a positive service
		// difference in descDif.
		descProduto.curDif = descProduto.curDif.abs();
		descServico.curDif = descServico.curDif.abs();

		BigDecimal descDif = descProduto.curDif.add(descServico.curDif);
		LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO);
		String obsLib = null;
		if (liberacaoVO != null && "S".equals(liberacaoVO.getREPROVADO())) {
			// When the new total discount is below the value of a previously rejected request,
			// that rejection is deleted so a new request can be raised. The old rejection text is
			// carried into the new request's observation only when some discount remains.
			if (descTot.doubleValue() < liberacaoVO.getVLRATUAL().doubleValue()) {
				if (descTot.doubleValue() > 0) {
					obsLib = "Solicitação previamente NEGADA [Valor: " + liberacaoVO.getVLRATUAL() + "]\n" + liberacaoVO.getOBSLIB();
					// The observation is cut to at most 255 characters.
					obsLib = obsLib.substring(0, (obsLib.length() > 255 ? 255 : obsLib.length()));
				}

				FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.REPROVADO = 'S'");
				delCriteria.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO });
				EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
			}
		}

		boolean removeSolicitacoesNaoLiberadas = true;
		if (paramValidaDescMaximo == 4 || cabVO.asDouble("VLRDESCSERV") + cabVO.asDouble("VLRDESCTOT") > 0) {
			BigDecimal descMax = descProduto.curDescMax.add(descServico.curDescMax);
			BigDecimal descDistribuido = descProduto.curDescDistribuido.add(descServico.curDescDistribuido);

			// && binds tighter than ||, so any distributed discount above zero triggers this
			// branch whatever descMax is. The over-limit case also needs descMax of zero or more.
			if (descTot.doubleValue() > 0 && descMax.doubleValue() >= 0 && descTot.doubleValue() > descMax.doubleValue() || descDistribuido.doubleValue() > 0) {
				if (paramValidaDescMaximo == 1) {
					mensagens.add("Desconto acima do permitido no cadastro.");
				} else {
					if (!paramUsaLiberacaoLimites) {
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 2);
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02340", new Exception("Desconto acima do permitido no cadastro de produto."));
					}

					BigDecimal total = descProduto.curTotTab.add(descServico.curTotTab);
					// Falls back to the note value when the table totals add up to zero.
					if (total.doubleValue() == 0) {
						total = cabVO.asBigDecimal("VLRNOTA");
					}

					BigDecimal descTotLib;
					// When the total is within the maximum, the distributed discount is what
					// triggered the branch. The request then asks for that amount against a limit
					// of zero.
					if (descTot.doubleValue() > descMax.doubleValue()) {
						descTotLib = descTot;
					} else {
						descTotLib = descDistribuido;
						descMax = BigDecimal.ZERO;
					}

					LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO);
					ls.setVlrLimite(descMax);
					ls.setVlrAtual(descTotLib);
					ls.setVlrTotal(total);
					ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					ls.setLiberador(BigDecimal.ZERO);
					ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
					ls.setDescricao("");
					ls.setObsLiberador(obsLib);

					LiberacaoAlcadaHelper.processarLiberacao(ls);

					// A processed request keeps the existing pending requests, so the removal
					// below is skipped.
					removeSolicitacoesNaoLiberadas = false;
					if (ls.isPendente()) {
						liberacoesSolicitadas.add(ls);
					}
				}
			}
		}

		// Pending event-2 requests for this note are removed when no request was processed: no
		// excess discount, or mode 1 warning only.
		if (removeSolicitacoesNaoLiberadas) {
			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 2);
		}

		// Recalcula com o total real da tabela para validar a fórmula do tipo de negociação
		JapeSession.putProperty("curTotTab.com.total.real", true);
		CentralItemNota.CalculoDescontoInfo descProduto2 = centralItem.calculaDescontoProdutos(validarDescontos, false);
		CentralItemNota.CalculoDescontoInfo descServico2 = centralItem.calculaDescontoServicos(validarDescontos, false);

		this.validarFormulaDescMaxTipoNegociacao(descProduto2.curTotTab, descServico2.curTotTab, descTot);
		// Uses descDif and the distributed values from the first calculation, not the recalculated
		// ones.
		this.validarDescMaxTipoNeg(descDif, descProduto.curDescDistribuido, descServico.curDescDistribuido, descTot);

		if (recalcularDescontoPorFormulaItens) {
			centralItem.refazerDescontoPorFormulaTipoNegociacao();
		}

		mensagens.addAll(centralItem.getMensagens());
		liberacoesSolicitadas.addAll(centralItem.getLiberacoesSolicitadas());
	}

	/**
	 * Valida limite de desconto nas bonificações para emissão de liberação de limites.
	 * 
	 * @throws Exception
	 */
	public void validarLimiteDescontoBonificado() throws Exception {
		// Pending event-23 requests are always cleared first. If the conditions below fail or the
		// total is zero, none remain.
		LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 23);

		if (paramUsaLiberacaoLimites && usaDescontoBonificacao && "V-P".indexOf(cabVO.asString("TIPMOV")) >= 0) {
			BigDecimal curTotal = BigDecimal.ZERO;

			JdbcWrapper jdbc = null;
			try {
				// On a bonus TOP the whole note value counts as bonus discount.
				if ("S".equals(topVO.asString("BONIFICACAO"))) {
					curTotal = cabVO.asBigDecimalOrZero("VLRNOTA");
				} else {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql(" SELECT SUM(VLRDESCBONIF) AS VLRDESCBONIF");
					sql.appendSql(" FROM TGFITE");
					sql.appendSql(" WHERE NUNOTA = :NUNOTA");
					sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = sql.executeQuery();
					if (rset.next()) {
						// SUM over a note with no items yields null, and that is mapped to zero.
						curTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
					}
				}

				// Returning inside try still runs the finally block that closes the session.
				if (curTotal.doubleValue() == 0) {
					return;
				}

				LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 23, BigDecimal.ZERO);
				ls.setLiberador(BigDecimal.ZERO);
				ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
				ls.setCodCenCus(cabVO.asBigDecimalOrZero("CODCENCUS"));
				ls.setCodTipOper(cabVO.asBigDecimalOrZero("CODTIPOPER"));
				ls.setVlrLimite(BigDecimal.ZERO);
				ls.setVlrAtual(curTotal);
				ls.setVlrTotal(BigDecimal.ZERO);

				LiberacaoAlcadaHelper.processarLiberacao(ls);
				if (ls.isPendente()) {
					liberacoesSolicitadas.add(ls);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	// Only the first row is used. With no row the type is neither registered nor instantiated.
	// Parameters and buffer are then cleared so the same NativeSql can build the next query.
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			ResultSetMetaData rsmd = rset.getMetaData();
			avaliador.registryType(nomeTipo, rsmd);
			avaliador.instantiateType(nomeTipo, rsmd, rset);
		}

		sql.cleanParameters();
		sql.resetSqlBuf();
		NativeSql.releaseResources(sql);
	}

	
	// Returns the sum of the formula result over all items, or zero when the negotiation type has
	// no formula.
	private BigDecimal avaliaFormulaDescontoMaximo() throws Exception {
		AvaliadorFormula avaliador = new AvaliadorFormula();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMax = BigDecimal.ZERO;
		DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMax");

		if (formulaVO != null && !StringUtils.isEmpty(formulaVO.asString("FORMULA"))) {
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql("SELECT TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
				sql.appendSql("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
				sql.appendSql("WHERE TGFCAB.NUNOTA = ? ");
				sql.appendSql("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
				sql.appendSql("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
				sql.appendSql("AND TGFCAB.DHTIPOPER = TPO.DHALTER ");
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", avaliador, sql);

				sql.appendSql("SELECT PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
				sql.appendSql("FROM TGFCGM ");
				sql.appendSql("WHERE CODEMP = ? ");
				// Parameters are positional: CODEMP is bound once for the WHERE clause and again
				// as the first function argument, then DTNEG.
				sql.appendSql("AND DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(?, ?)");
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				sql.addParameter(cabVO.asTimestamp("DTNEG"));
				adicionaQueryAvaliador("queEmp", avaliador, sql);

				sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU = ?");
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", avaliador, sql);

				sql.appendSql("SELECT * FROM TGFPAR WHERE CODPARC = ?");
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", avaliador, sql);

				sql.appendSql("SELECT COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE CODVEND = ?");
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", avaliador, sql);

				sql.appendSql("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?");
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", avaliador, sql);

				sql.appendSql("SELECT * FROM TSIREG WHERE CODREG = ?");
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", avaliador, sql);

				sql.appendSql("SELECT * FROM TSICID WHERE CODCID = ?");
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", avaliador, sql);

				// Preço mínimo
				DynamicVO regVO = parcVO.asDymamicVO("Regiao");
				// -1 means no minimum-price table. It is kept when the region has no CODTABMIN, no
				// row is found or NUTAB is null, and items then get MIN = 0.
				BigDecimal nuTab = BigDecimal.valueOf(-1);

				if (regVO.asBigDecimal("CODTABMIN") != null) {
					sql.appendSql("SELECT T.NUTAB ");
					sql.appendSql("FROM TGFTAB T ");
					sql.appendSql("WHERE T.CODTAB = :CODTAB ");
					sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
					sql.appendSql("                   FROM TGFTAB M ");
					sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
					sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");

					sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
					sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

					ResultSet rset = sql.executeQuery();
					if (rset.next()) {
						nuTab = rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB");
					}

					sql.cleanParameters();
					sql.resetSqlBuf();
					NativeSql.releaseResources(sql);
				}

				Collection queItens = this.cabVO.asCollection("ItemNota");

				EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
				EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");

				avaliador.registryType("queItens", itemNotaDAO);
				avaliador.registryType("queProd", produtoDAO);
				avaliador.registryType("queGrupo", grupoProdutoDAO);

				Iterator ite = queItens.iterator();
				while (ite.hasNext()) {
					DynamicVO itemNotaVO = (DynamicVO) ite.next();
					DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
					DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");

					avaliador.instantiateType("queItens", itemNotaDAO, itemNotaVO);
					avaliador.instantiateType("queProd", produtoDAO, prodVO);
					avaliador.instantiateType("queGrupo", grupoProdutoDAO, grupoProdVO);

					BigDecimal precoMin = BigDecimal.ZERO;
					if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
						precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
								itemNotaVO.asString("CONTROLE"));
					}

					CentralItemNota.VariaveisDesconto variaveisDesconto = new CentralItemNota.VariaveisDesconto();
					variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
					variaveisDesconto.CPROG = prodVO.asDouble("COMGER");
					variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
					variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");

					BigDecimal liq = (itemNotaVO.asBigDecimal("VLRTOT").add(itemNotaVO.asBigDecimal("VLRIPI")).add(itemNotaVO.asBigDecimal("VLRSUBST")).subtract(itemNotaVO
							.asBigDecimal("VLRDESC")));

					// Spreads the header discount over each item's net value. For example, VLRNOTA
					// 900 with VLRDESCTOT 100 gives a factor of 1 - 100/1000 = 0.9, so a net value
					// of 200 becomes 180. The guard avoids dividing by zero.
					if (this.cabVO.asDouble("VLRNOTA") + this.cabVO.asDouble("VLRDESCTOT") > 0) {
						liq = liq.multiply(
								BigDecimal.ONE.subtract((cabVO.asBigDecimal("VLRDESCTOT").divide((cabVO.asBigDecimal("VLRNOTA").add(cabVO.asBigDecimal("VLRDESCTOT"))), mathCtx))));
					}

					variaveisDesconto.LIQ = liq.doubleValue();

					avaliador.setPlainFields(variaveisDesconto, CentralItemNota.VariaveisDesconto.class);
					descontoMax = descontoMax.add(BigDecimalUtil.valueOf(avaliador.avalia(formulaVO.asString("FORMULA")).toString()));
				}

				return descontoMax;
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
		return descontoMax;
	}
}
