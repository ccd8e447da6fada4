package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {
	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private boolean paramEstoqueMenosReserva;
	private boolean paramCalcularImpostosViaProcedure;
	private BigDecimal paramCodLocalFatFIFO;
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	private boolean paramUtilizaStatusLote;

	private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;

	public static class ParamsEstControle {
		public String statusLote;
		public boolean validaVencimentoLaudoEst;
		public BigDecimal codEmp;
		public BigDecimal codLocal;
		public BigDecimal codProd;
		public BigDecimal paramQtdDiasValidadeLaudoPai;
		public boolean paramEstoqueMenosReserva;
		public BigDecimal paramCodLocalFatFIFO;
		public String controle;
		public List<String> multiControles;
		public BigDecimal quantidadeUnidadeAlt;
		public String divideMultiplica;
		public String codVolAlt;
		public boolean calculaQtdeMinimaLoteAutomatico;
	}

	/**
	 * Verifica se produto possui laudo vencido
	 */
	private void validaValidadeLaudo(BigDecimal codProd, String controle) throws Exception {
		// Time is cleared so the comparison is by day.
		Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
		NativeSql sqlDtLaudo = new NativeSql(jdbcWrapper);
		sqlDtLaudo.loadSql(getClass(), "CentralFaturamento_queDtValidLaudo.sql");
		sqlDtLaudo.setNamedParameter("TODAY", today);
		sqlDtLaudo.setNamedParameter("CODPROD", codProd);
		sqlDtLaudo.setNamedParameter("CONTROLE", controle);
		ResultSet rsLaudo = sqlDtLaudo.executeQuery();
		boolean possuiErro = false;
		// No row from the laudo query means no error.
		if (rsLaudo.next()) {
			// Com status de lote: se o laudo nao tem validade, consulta o CONTROLE do produto
			if (paramUtilizaStatusLote && rsLaudo.getTimestamp("DTVALIDADE") == null) {
				NativeSql sqlTGAASL = new NativeSql(jdbcWrapper);
				sqlTGAASL.appendSql(
						"");
				sqlTGAASL.setNamedParameter("CODPROD", codProd);
				sqlTGAASL.setNamedParameter("CONTROLE", controle);
				ResultSet rs = sqlTGAASL.executeQuery();
				possuiErro = !rs.next();
			}
			// The expired flag is checked only when the status-lot check found no error.
			if (!possuiErro) {
				possuiErro = "S".equals(rsLaudo.getString("LAUDOVENCIDO"));
			}
		}

		if (possuiErro) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04647",
					new Exception(String.format("Produto %s com laudo vencido para o Lote/Controle [%s].", codProd, controle)));
		}
	}

	/**
	 * Takes stock for a product from the conference lots of the source note, one lot per call. A
	 * lot above the need is reduced: lot 10, need 4 leaves 6 and reports 4. Otherwise the lot is
	 * removed and its whole quantity is reported: lot 3, need 4 reports 3. Returns null when the
	 * product has no lots left.
	 */
	private Map<String, Object> getLoteConferencia(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, CentralFaturamento.ParamsEstControle params)
			throws Exception {
		// The lot map is built once per instance from NUNOTA of cabOrigemVO. Later calls consume
		// from the same map, so quantities taken earlier stay taken.
		if (lotesConferencia == null) {
			lotesConferencia = new HashMap<>();
			ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));

			Collection<ConferenciaHelper.LoteConferencia> source = confHelper.getLotesDisponiveis(jdbc);
			for (ConferenciaHelper.LoteConferencia l : source) {
				Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(l.getCodProd());
				if (lotes == null) {
					lotes = new ArrayList<>();
					lotesConferencia.put(l.getCodProd(), lotes);
				}
				lotes.add(l);
			}
		}

		Map<String, Object> mapResultado = null;

		Collection<ConferenciaHelper.LoteConferencia> lotes = lotesConferencia.get(codProd);
		if (lotes != null && !lotes.isEmpty()) {
			Iterator<ConferenciaHelper.LoteConferencia> iterator = lotes.iterator();
			ConferenciaHelper.LoteConferencia l = iterator.next();
			BigDecimal disponivel;
			if (l.getQtd().compareTo(qtdNecessaria) > 0) {
				l.setQtd(l.getQtd().subtract(qtdNecessaria));
				disponivel = qtdNecessaria;
			} else {
				// The lot is removed before getEstControle runs. If that query returns null, the
				// quantity is still gone from the map.
				iterator.remove();
				disponivel = l.getQtd();
			}

			// This overwrites the caller's params.controle with the chosen lot.
			params.controle = l.getLote();
			mapResultado = getEstControle(jdbc, params);
			if(mapResultado != null) {
				mapResultado.put("ESTOQUE", disponivel);
			}
		}

		return mapResultado;
	}

	/**
	 * Builds four variants of the stock query and runs the one chosen by the product group's
	 * VALEST. Returns null when no row comes back or VALEST matches no branch.
	 */
	public static Map<String, Object> getEstControle(JdbcWrapper jdbc, ParamsEstControle params) throws Exception {
		ResultSet resultSet = null;
		Map<String, Object> mapResultado = null;

		// The result replaces params.statusLote, so the caller's object changes too.
		params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);

		NativeSql sqlControle = new NativeSql(jdbc);
		sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");

		NativeSql sqlControleS = new NativeSql(jdbc);
		sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");

		NativeSql sqlControleG = new NativeSql(jdbc);
		sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");

		NativeSql sqlControleN = new NativeSql(jdbc);
		sqlControleN.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleN.sql");

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				params.codProd);

		BigDecimal qtdMinLote = BigDecimal.ZERO;

		if (MGECoreParameter.getParameterAsBoolean("com.considera.lote.ativo")) {
			sqlControle.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleS.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleG.removeSQLComment("$CONS_LOTE_ATIVO$");
			sqlControleN.removeSQLComment("$CONS_LOTE_ATIVO$");
		}

		if (params.calculaQtdeMinimaLoteAutomatico) {
			// The smallest step allowed by the product's decimals. DECQTD 3 gives 1/10^3 = 0.001.
			qtdMinLote = BigDecimal.ONE.divide(BigDecimal.TEN.pow(prodVO.asInt("DECQTD")), BigDecimalUtil.MATH_CTX);

			if ("D".equals(params.divideMultiplica)) {
				// With divide mode the minimum is taken per alternate unit. 0.001 / 12 is then
				// rounded to getDecimaisVOA() places.
				qtdMinLote = BigDecimalUtil.getRounded(qtdMinLote.divide(params.quantidadeUnidadeAlt, BigDecimalUtil.MATH_CTX), UnidadeProdutoUtils.getDecimaisVOA());
			}

			// The N variant never gets QTDMIN or these markers.
			sqlControle.removeSQLComment("$VAL_QTDMIN$");
			sqlControle.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControle.setNamedParameter("QTDMIN", qtdMinLote);

			sqlControleS.removeSQLComment("$VAL_QTDMIN$");
			sqlControleS.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControleS.setNamedParameter("QTDMIN", qtdMinLote);

			sqlControleG.removeSQLComment("$VAL_QTDMIN$");
			sqlControleG.removeSQLBlock("$SEM_VAL_QTDMIN$");
			sqlControleG.setNamedParameter("QTDMIN", qtdMinLote);
		} else {
			sqlControle.removeSQLBlock("$VAL_QTDMIN$");
			sqlControle.removeSQLComment("$SEM_VAL_QTDMIN$");

			sqlControleS.removeSQLBlock("$VAL_QTDMIN$");
			sqlControleS.removeSQLComment("$SEM_VAL_QTDMIN$");

			sqlControleG.removeSQLBlock("$VAL_QTDMIN$");
			sqlControleG.removeSQLComment("$SEM_VAL_QTDMIN$");
		}

		// Without a control or a control list, any non-blank CONTROLE matches and DTVAL is today.
		// With a specific control, DTVAL is the zero date.
		if (StringUtils.getEmptyAsNull(params.controle) == null
				&& (params.multiControles == null || params.multiControles.isEmpty())) {
			String strControle = "E.CONTROLE <> ' '";
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleN.getSqlBuf(), true);
			Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
			sqlControle.setNamedParameter("DTVAL", today);
			sqlControleS.setNamedParameter("DTVAL", today);
			sqlControleG.setNamedParameter("DTVAL", today);
			sqlControleN.setNamedParameter("DTVAL", today);
		} else {
			String strControle = null;
			// A non-null control list takes precedence over params.controle.
			if (params.multiControles != null) {
				StringBuffer buf = new StringBuffer();
				for (String c : params.multiControles) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					// Aspas simples duplicadas para o literal SQL
					buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
				}
				strControle = ("E.CONTROLE IN(" + buf.toString() + ")");
			} else {
				strControle = "E.CONTROLE = :CONTROLE";
			}
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$CONTROLE$", strControle, sqlControleN.getSqlBuf(), true);
			// CONTROLE is bound even when the IN list is used.
			sqlControle.setNamedParameter("CONTROLE", params.controle);
			sqlControleS.setNamedParameter("CONTROLE", params.controle);
			sqlControleG.setNamedParameter("CONTROLE", params.controle);
			sqlControleN.setNamedParameter("CONTROLE", params.controle);
			Timestamp zeroDate = new Timestamp(TimeUtils.getZeroDate());
			sqlControle.setNamedParameter("DTVAL", zeroDate);
			sqlControleS.setNamedParameter("DTVAL", zeroDate);
			sqlControleG.setNamedParameter("DTVAL", zeroDate);
			sqlControleN.setNamedParameter("DTVAL", zeroDate);
		}

		if (params.validaVencimentoLaudoEst) {
			Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
			StringUtils.replaceString("/*$", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControle.getSqlBuf(), true);
			sqlControle.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControle.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleS.getSqlBuf(), true);
			sqlControleS.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleS.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleG.getSqlBuf(), true);
			sqlControleG.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleG.setNamedParameter("TODAY", today);
			StringUtils.replaceString("/*$", "", sqlControleN.getSqlBuf(), true);
			StringUtils.replaceString("$/*", "", sqlControleN.getSqlBuf(), true);
			sqlControleN.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
			sqlControleN.setNamedParameter("TODAY", today);

		}

		if (!params.paramEstoqueMenosReserva) {
			// The replaced text must match the .sql files exactly. Otherwise reserved stock is
			// still subtracted.
			StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("- E.RESERVADO", "", sqlControleN.getSqlBuf(), true);
		}

		// Any value whose intValue() is non-zero turns on the FIFO local sections.
		if (params.paramCodLocalFatFIFO.intValue() != 0) {
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
			StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleN.getSqlBuf(), true);
			StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleN.getSqlBuf(), true);
		}

		DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
		String strValidaEstoque = grupoProdVO.asString("VALEST");
		// VALEST picks the query. "G" binds no CODEMP, "S" uses its own query, and A, L or E share
		// the base query.
		if ("G".equals(strValidaEstoque)) {
			sqlControleG.setNamedParameter("CODPROD", params.codProd);
			sqlControleG.setNamedParameter("CODLOCAL", params.codLocal);
			sqlControleG.setNamedParameter("STATUSLOTE", params.statusLote);
			resultSet = sqlControleG.executeQuery();
		} else if ("S".equals(strValidaEstoque)) {
			sqlControleS.setNamedParameter("CODPROD", params.codProd);
			sqlControleS.setNamedParameter("CODLOCAL", params.codLocal);
			sqlControleS.setNamedParameter("CODEMP", params.codEmp);
			sqlControleS.setNamedParameter("STATUSLOTE", params.statusLote);
			resultSet = sqlControleS.executeQuery();
		} else if ("A-L-E".indexOf(strValidaEstoque) > -1) {
			sqlControle.setNamedParameter("CODPROD", params.codProd);
			sqlControle.setNamedParameter("CODLOCAL", params.codLocal);
			sqlControle.setNamedParameter("CODEMP", params.codEmp);
			sqlControle.setNamedParameter("STATUSLOTE", params.statusLote);
			resultSet = sqlControle.executeQuery();
		} else if ("N".indexOf(strValidaEstoque) > -1) {
			sqlControleN.setNamedParameter("CODPROD", params.codProd);
			sqlControleN.setNamedParameter("CODLOCAL", params.codLocal);
			sqlControleN.setNamedParameter("CODEMP", params.codEmp);
			sqlControleN.setNamedParameter("STATUSLOTE", params.statusLote);
			resultSet = sqlControleN.executeQuery();
		}

		// Only the first row is read. Columns 1 to 5 are read by position, so the SELECT order in
		// every .sql variant must stay CONTROLE, stock, DTVAL, CODLOCAL, DTFABRICACAO.
		if (resultSet != null && resultSet.next()) {
			mapResultado = new HashMap<String, Object>();
			mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
			// A blank control comes back as null.
			mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
			mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
			mapResultado.put("DTVAL", resultSet.getTimestamp(3));
			mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
			mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
		}
		return mapResultado;
	}

	/**
	 * Recomputes the note total on one of three paths. In the procedure path VLRNOTA is not set on
	 * cabVO here.
	 */
	private void calcTotalNota(DynamicVO cabVO) throws Exception {
		if (paramCalcularImpostosViaProcedure) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					cabVO.asBigDecimal("NUNOTA"));
			// The entity receives cabVO before the helper references the note, so the calculation
			// sees the in-memory values.
			cabEntity.setValueObject((EntityVO) cabVO);
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.referenciarNota(cabVO, cabEntity);
			impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
		} else if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))
				|| !"D".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(cabVO.asString("TIPMOV"))) {
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			// ISS, INSS and IRF are calculated before the total, which is built from them and the
			// item totals.
			impostosHelper.calcularISS(nuNota);
			impostosHelper.calcularINSS(nuNota);
			impostosHelper.calcularIRF(nuNota);
			BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota,
					impostosHelper.calcularTotalItens(nuNota, false));
			cabVO.setProperty("VLRNOTA", totalNota);
		} else {
			BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper
					.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);
			totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
			cabVO.setProperty("VLRNOTA", totalNota);
			DynamicVO notaVO = impostosHelpper.getNotaVO();
			// The currency item totals are copied only when the helper kept a note VO. Missing
			// values become zero.
			if (notaVO != null) {
				cabVO.setProperty("VLRDESCTOTITEMMOE",
						notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
				cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
			}
		}
	}
}
