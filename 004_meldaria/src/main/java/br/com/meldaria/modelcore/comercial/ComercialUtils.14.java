package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

// Commercial helpers for price tables, payment terms and due dates, fiscal document checks,
// and key generation.
public class ComercialUtils {

	private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFE;
	private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE;
	
	private static MathContext mathCtx;

	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public PrecoTabela() {
			nuTab = null;
			valorVenda = null;
		}

		public PrecoTabela(BigDecimal nuTab, BigDecimal valorVenda) {
			this.nuTab = nuTab;
			this.valorVenda = valorVenda;
		}

		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/**
	 * Returns the price from table code 0 for the product, or from the product's cost when the TOP
	 * asks for it. The value is zero when nothing applies.
	 */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data,
			String controleEstoque, DynamicVO topVO, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			PrecoTabela result = new PrecoTabela();
			result.valorVenda = BigDecimalUtil.ZERO_VALUE;

			boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
			boolean buscaUltimoCustoReposicao = false;

			controleEstoque = StringUtils.getEmptyAsNull(controleEstoque);

			// When pricing by control or local is on but no value is given, " " and zero are the
			// values bound in the filters.
			if (!(usaPrecoPorControle && controleEstoque != null))
				controleEstoque = " ";
			if (!(usaPrecoPorLocal && codLocal != null))
				codLocal = BigDecimalUtil.ZERO_VALUE;

			ArrayList<Object> params = new ArrayList<>();
			StringBuffer where = new StringBuffer("M.DTVIGOR <= ?");
			params.add(data);
			where.append("     AND M.CODTAB = 0");
			where.append("     AND E.CODPROD  = ?");
			params.add(codProduto);
			if (usaPrecoPorLocal) {
				where.append("     AND E.CODLOCAL = ?");
				params.add(codLocal);
			}
			if (usaPrecoPorControle) {
				where.append("     AND E.CONTROLE = ?");
				params.add(controleEstoque);
			}
			where.append("     AND E.NUTAB    = M.NUTAB");

			// The latest table with CODTAB 0 in force on the given date that has an exception row
			// for the product. If none exists, the result keeps value zero and nuTab null.
			BigDecimal nuTab = (BigDecimal) NativeSql.getColumnValue("MAX(M.NUTAB)", "TGFTAB M, TGFEXC E",
					where.toString(), params.toArray());
			if (nuTab != null) {
				StringBuffer sqlBuf = new StringBuffer();

				boolean configPrecoTop = MGECoreParameter.getParameterAsBoolean("configurar.preco.acordo.top");
				// The last cost is used only when the TOP's USARPRECOCUSTO is in this list,
				// configurar.preco.acordo.top is on and TIPMOV is C, O or T.
				if (topVO != null && "R-M-G-Z-V-E-D-N-S-L".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
					buscaUltimoCustoReposicao = configPrecoTop ? ("C".equals(topVO.asString("TIPMOV"))
							|| "O".equals(topVO.asString("TIPMOV")) || "T".equals(topVO.asString("TIPMOV"))) : false;
				}

				if (buscaUltimoCustoReposicao) {
					// Dialect 0 limits to one row with an outer ROWNUM query, closed at the end.
					// Other dialects use TOP 1.
					if (jdbc.getDialect() == 0) {
						sqlBuf.append("SELECT * FROM ( SELECT ");
					} else {
						sqlBuf.append("\tSELECT TOP 1");
					}
					sqlBuf.append(
							"\tC.CUSREP, P.ARREDPRECO, C.DTATUAL, C.ENTRADACOMICMS, C.CUSMED, C.CUSMEDICM, C.CUSGER, C.CUSSEMICM, C.ENTRADASEMICMS, C.CUSVARIAVEL");
					sqlBuf.append("\tFROM TGFPRO P");
					sqlBuf.append("\t\tINNER JOIN TGFCUS C ON (P.CODPROD = C.CODPROD)");
					sqlBuf.append("\tWHERE P.CODPROD = ?");
					sql.addParameter(codProduto);
					if (usaPrecoPorLocal) {
						sqlBuf.append(" AND (C.CODLOCAL = ?)");
						sql.addParameter(codLocal);
					}
					if (usaPrecoPorControle) {
						sqlBuf.append(" AND (C.CONTROLE = ?)");
						sql.addParameter(controleEstoque);
					}
					// A null or zero company adds no company filter.
					if (!BigDecimalUtil.isNullOrZero(codEmp)) {
						sqlBuf.append(" AND (C.CODEMP = ?)");
						sql.addParameter(codEmp);
					}
					sqlBuf.append("\tORDER BY C.DTATUAL DESC");
					if (jdbc.getDialect() == 0) {
						sqlBuf.append(") WHERE ROWNUM <= 1");
					}

				} else {

					sqlBuf.append(" SELECT E1.VLRVENDA, PRO.ARREDPRECO, E1.NUTAB");
					sqlBuf.append(" FROM TGFEXC E1, TGFPRO PRO");
					sqlBuf.append(" WHERE E1.CODPROD  = ?");
					sql.addParameter(codProduto);
					if (usaPrecoPorLocal) {
						sqlBuf.append(" AND (E1.CODLOCAL = ?)");
						sql.addParameter(codLocal);
					}
					if (usaPrecoPorControle) {
						sqlBuf.append(" AND (E1.CONTROLE = ?)");
						sql.addParameter(controleEstoque);
					}
					sqlBuf.append(" AND E1.NUTAB = ?");
					sql.addParameter(nuTab);
					sqlBuf.append(" AND PRO.CODPROD = ?");
					sql.addParameter(codProduto);

				}

				// Parameters were added in the same order as their placeholders were appended.
				// Keep both in step.
				ResultSet rset = sql.executeQuery(sqlBuf);
				if (rset.next()) {
					double vlrVenda = rset.getDouble(1);

					// Column numbers follow the SELECT order built above: 1 CUSREP, 4
					// ENTRADACOMICMS, 5 CUSMED, 6 CUSMEDICM, 7 CUSGER, 8 CUSSEMICM, 9
					// ENTRADASEMICMS, 10 CUSVARIAVEL. Reordering that list changes which cost is
					// used. "D" has no branch and keeps column 1.
					if (topVO != null && buscaUltimoCustoReposicao) {
						String usarPreco = topVO.asString("USARPRECOCUSTO");
						if ("R".equals(usarPreco)) {
							vlrVenda = rset.getDouble(1);
						} else if ("E".equals(usarPreco)) {
							vlrVenda = rset.getDouble(4);
						} else if ("G".equals(usarPreco)) {
							vlrVenda = rset.getDouble(5);
						} else if ("M".equals(usarPreco)) {
							vlrVenda = rset.getDouble(6);
						} else if ("L".equals(usarPreco)) {
							vlrVenda = rset.getDouble(7);
						} else if ("Z".equals(usarPreco)) {
							vlrVenda = rset.getDouble(8);
						} else if ("S".equals(usarPreco)) {
							vlrVenda = rset.getDouble(9);
						} else if ("V".equals(usarPreco)) {
							vlrVenda = rset.getDouble(10);
						} else if ("N".equals(usarPreco)) {
							// Returns with value zero and nuTab still null, because nuTab is only
							// set below.
							return result;
						}
					}

					result.nuTab = nuTab;

					double arredondaPreco = 0.0;
					// In the cost branch the step is PRO.ARREDPRECO (column 2). Otherwise it is
					// the price itself, so the remainder is zero and the price stays as read.
					if (buscaUltimoCustoReposicao)
						arredondaPreco = rset.getDouble(2);
					else
						arredondaPreco = vlrVenda;
					// Rounds to the nearest multiple of arredondaPreco, with an exact half
					// rounding down. For example, 10.37 with step 0.05 gives remainder 0.02, so
					// 10.35; 10.38 gives 0.03, which is above 0.025, so 10.40. A zero price or
					// zero step leaves the value unchanged.
					if (vlrVenda != 0 && arredondaPreco != 0) {
						double resto = vlrVenda - (Math.floor(vlrVenda / arredondaPreco) * arredondaPreco);
						if (resto > arredondaPreco / 2) {
							vlrVenda = (vlrVenda - resto) + arredondaPreco;
						} else {
							vlrVenda -= resto;
						}
					}

					result.valorVenda = BigDecimalUtil.valueOf(vlrVenda);
				}
			}
			return result;

		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela) throws Exception {
		// Uses no key and company 1.
		return pegaCodigoTGFNUM(campo, instancia, tabela, null, BigDecimalUtil.valueOf(1L));
	}

	public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela, String chave, BigDecimal codEmp)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			final TgfNumKeyGen keyGen = new TgfNumKeyGen(instancia, tabela, campo, chave, codEmp);
			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
			jdbcWrapper = dao.buildJdbcWrapper();
			// The anonymous block below needs an effectively final reference.
			final JdbcWrapper finalJdbcWrapper = jdbcWrapper;
			final FinalWrapper<BigDecimal> key = new FinalWrapper<BigDecimal>();

			JapeSession session = JapeSession.getCurrentSession();
			// An open transaction is reused. Otherwise the key is generated inside a new
			// transaction on the top-most handle.
			if (session.hasTransaction()) {
				key.setWrapperReference(
						(BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbcWrapper, null)));
			} else {
				session.getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						key.setWrapperReference((BigDecimal) keyGen
								.generateKey(new KeyGenerateEvent(dao, finalJdbcWrapper, null)));
					}
				});
			}

			return key.getWrapperReference();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static boolean permiteAlteracaoNotaConfirmada(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntiyEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntiyEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { AuthenticationInfo.getCurrent().getUserID() });
		String contaAcesso = StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO"));

		// Allowed when the TOP has ALTNFCONF "S" or the user's CONTACESSO contains "A".
		if (!"S".equals(cabVO.asString("TipoOperacao.ALTNFCONF"))
				&& (contaAcesso == null || contaAcesso.indexOf("A") <= -1)) {
			return false;
		}

		return true;
	}

	public static boolean permiteExclusao(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		boolean ehCupomFiscal = ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));
		boolean podeExcluirCTe = ehCTE(cabVO) && podeAlterarCTe(cabVO);
		boolean ehCfe = topVO.asInt("CODMODDOC") == 59;

		// Model 59 documents, and CT-e that can still be changed, are always deletable. Otherwise
		// a released ("L"), numbered note that is a fiscal coupon or updates the fiscal books is
		// checked below.
		if (!ehCfe && "L".equals(cabVO.asString("STATUSNOTA"))
				&& (cabVO.asInt("NUMNOTA") != 0 && (ehCupomFiscal || (StringUtils.getEmptyAsNull(
						topVO.asString("ATUALLIVFIS")) != null && !"N".equals(topVO.asString("ATUALLIVFIS")))))
				&& !podeExcluirCTe) {
			String topAtualLivFis = topVO.asString("ATUALLIVFIS");
			String baseNumeracao = topVO.asString("BASENUMERACAO");

			// ATUALLIVFIS is non-empty here unless it is a fiscal coupon, which short-circuits
			// first.
			boolean ehCancelamento = ehCupomFiscal || "S-A".indexOf(topAtualLivFis) > -1
					|| ("E".equals(topAtualLivFis) && "V".equals(baseNumeracao));

			return !ehCancelamento;
		}

		return true;
	}

	public static boolean podeAlterarNFSe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSNFSE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		return !STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.containsKey(statusCab);
	}

	public static boolean podeAlterarNFe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSNFE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		return !STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab);
	}

	public static boolean podeAlterarCTe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSCTE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		// Uses the NF-e status map. A TPEMISCTE of 5 also blocks changes.
		boolean tipoEnvioPermitido = !STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab);

		return tipoEnvioPermitido && cabVO.asInt("TPEMISCTE") != 5;
	}

	/**
	 * With maximoMinimo 0, returns the largest day count from the base date. With any other value,
	 * it returns the smallest positive count; installments due on the base date are only counted
	 * and those before it are ignored. Empty input gives 0.
	 */
	public static int prazoMaxMin(DynamicVO cabVO, Collection<DadosParcela> dados, int maximoMinimo)
			throws Exception {
		int result = 0;
		int dias = 0;
		int parcelasAVista = 0;
		boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		Timestamp datBase = dataBaseVencimento(cabVO);
		Timestamp datVenc = null;

		EntityFacadeFactory.getDWFFacade();

		for (DadosParcela dadosParcela : dados) {
			
			// DTPRAZO, when present, takes precedence over DTVENC and skips the weekend/holiday
			// adjustment.
			if (dadosParcela.dtPrazo != null) {
				datVenc = dadosParcela.dtPrazo;
			} else if (paramTransfVenc) {
				datVenc = vctAjustado(dadosParcela.dtVenc, maximoMinimo);
			} else
				datVenc = dadosParcela.dtVenc;

			dias = TimeUtils.getDifference(datVenc, datBase);

			if (maximoMinimo == 0) {
				if (dias > result)
					result = dias;
			} else {
				if (dias > 0) {
					if (result == 0 || dias < result)
						result = dias;
				} else if (dias == 0) {
					parcelasAVista++;
				}
			}
		}

		// Mínimo (1) com mais de uma parcela, todas à vista: não há prazo a calcular
		if (maximoMinimo == 1 && dados.size() > 1 && parcelasAVista == dados.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02683", new Exception(
					I18nServerSideBundle.getString("impossivelCalcPrazo", ComercialUtils.class)));
		}

		return result;
	}

	public static int prazoMaxMin(DynamicVO cabVO, EntityFacade dwfEntityFacade, int maximoMinimo) throws Exception {
		Collection<DadosParcela> dados = new ArrayList<>();

		StringBuffer quePrzMed = new StringBuffer();
		// Unlike prazoMedio, split duplicates (DESDOBDUPL K or F) are not excluded here.
		quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
		quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
		quePrzMed.append("WHERE F.NUNOTA = ? ");
		quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(quePrzMed);

			while (rset.next()) {
				DadosParcela dadosParcela = new DadosParcela();
				dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
				dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
				// A null installment value counts as zero.
				dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
				dados.add(dadosParcela);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return prazoMaxMin(cabVO, dados, maximoMinimo);
	}

	/**
	 * Value-weighted average of days. For example, 100 at 30 days and 300 at 60 days gives 21000 /
	 * 400 = 52.5, returned as 52. intValue drops the fraction after setScale. A total of zero or
	 * less returns 0.
	 */
	public static int prazoMedio(DynamicVO cabVO, Collection<DadosParcela> dados) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal totalDias = BigDecimal.ZERO;
		boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		int dias = 0;

		Timestamp datBase = dataBaseVencimento(cabVO);

		Timestamp datVenc = null;

		EntityFacadeFactory.getDWFFacade();

		for (DadosParcela dadosParcela : dados) {
			if (dadosParcela.dtPrazo != null) {
				datVenc = dadosParcela.dtPrazo;
			} else if (paramTransfVenc) {
				datVenc = vctAjustado(dadosParcela.dtVenc, 0);
			} else
				datVenc = dadosParcela.dtVenc;

			dias = TimeUtils.getDifference(datVenc, datBase);
			total = total.add(dadosParcela.valor);
			totalDias = totalDias.add(dadosParcela.valor.multiply(BigDecimal.valueOf(dias), mathCtx));
		}

		if (total.doubleValue() > 0) {
			return totalDias.divide(total, mathCtx).setScale(1, BigDecimal.ROUND_UP).intValue();
		} else {
			return 0;
		}
	}

	public static int prazoMedio(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		StringBuffer quePrzMed = new StringBuffer();
		quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
		quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
		quePrzMed.append("WHERE F.NUNOTA = ? ");
		quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");
		// CASO TENHA ALGUMA PARCELA DESDOBRADA, SO LEVA EM CONSIDERACAO AS QUE
		// NAO ESTAO DESDOBRADAS
		quePrzMed.append("AND (F.DESDOBDUPL IS NULL OR F.DESDOBDUPL NOT IN ('K', 'F')) ");

		Collection<DadosParcela> dados = new ArrayList<DadosParcela>();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(quePrzMed);

			while (rset.next()) {
				DadosParcela dadosParcela = new DadosParcela();
				dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
				dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
				dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
				dados.add(dadosParcela);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return prazoMedio(cabVO, dados);
	}

	/**
	 * True when the query finds at least one row for the item's product, company, origin local,
	 * trimmed control and the given partner.
	 */
	private static boolean temEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc, String atualEstTerc,
			EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queEstTerc = new NativeSql(jdbcWrapper);

			// ESTOQUE DE TERCEIRO
			queEstTerc.loadSql(ComercialUtils.class, "queEstTerc.sql");
			queEstTerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			queEstTerc.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
			queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
			queEstTerc.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
			queEstTerc.setNamedParameter("CODPARC", codParc);
			ResultSet rset = queEstTerc.executeQuery();

			return rset.next();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Installment data for term calculations. valor must not be null because it is summed
	 * directly.
	 */
	public static class DadosParcela {
		public BigDecimal valor;
		public Timestamp dtVenc;
		public Timestamp dtPrazo;
	}
}
