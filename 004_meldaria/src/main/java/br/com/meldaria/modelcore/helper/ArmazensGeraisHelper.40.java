package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import org.jdom.Element;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

	public static JsonArray getDifFisicoFiscalComercializacao(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
			sql = new NativeSql(jdbc);
			sql.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_difFisicoFiscal.sql");

			DynamicVO contrato = getInfoContrato(numContrato);
			StringBuffer where = new StringBuffer();

			where.append("  :NUMCONTRATO  ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			// Edits the loaded SQL buffer in place, so it has to run before executeQuery.
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
			rset = sql.executeQuery();
			// TIPCON values "C" and "B" match, and so would any other substring of "C-B"; a
			// missing contract or null TIPCON throws here.
			boolean isContratoCompra = "C-B".indexOf(contrato.asString("TIPCON")) >= 0;
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {
				JsonObject listTask = new JsonObject();

				// Every row needs both DTMOVROMANEIO and DTMOVNF, since formatting a null date
				// throws.
				listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOVROMANEIO")));
				listTask.addProperty("NUNOTA", rset.getString("NUNOTAORIG"));
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTAORIG"));
				listTask.addProperty("QTDNEG", rset.getString("ROMANEIO"));
				listTask.addProperty("DTNEGNF", formatador.format(rset.getDate("DTMOVNF")));
				listTask.addProperty("NUNOTANF", rset.getString("NUNOTA"));
				listTask.addProperty("NUMNOTANF", rset.getString("NUMNOTA"));
				listTask.addProperty("QTDNEGNF", rset.getString("NFCOMPRA"));
				listTask.addProperty("QTDDIF", rset.getString("TOTALATENDIDO"));
				listTask.addProperty("CLASSIFICACAO", getClassificao(rset.getBigDecimal("TOTALATENDIDO"), rset.getString("TIPO")));
				listTask.addProperty("ISCONTRATOCOMPRA", isContratoCompra);
				listTaskArray.add(listTask);
			}

			JsonObject total = new JsonObject();

			// An empty object is always appended last, so the array has at least one element even
			// when the query returns no rows.
			listTaskArray.add(total);
		} finally {
			// Statement resources are released before the session that owns them is closed.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return listTaskArray;
	}

	/**
	 * Maps the row TIPO to a label; for "F" a negative difference means the fiscal side is larger,
	 * while zero or positive means the physical side is. A null tipo, or a null difference with
	 * "F", throws.
	 */
	private static String getClassificao(BigDecimal diferenca, String tipo) {
		if (tipo.equals("F")) {
			if (diferenca.compareTo(BigDecimal.ZERO) < 0) {
				return "Fiscal a Maior";
			} else {
				return "Físico a Maior";
			}
		} else if (tipo.equals("C")) {
			return "Complemento Fiscal";
		} else if (tipo.equals("D")) {
			return "Devolução Fiscal";
		} else if (tipo.equals("R")) {
			return "Romaneio sem NF Compra";
		} else {
			return "";
		}
	}

	private static DynamicVO getInfoContrato(BigDecimal numContrato) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Returns null when no contract has this key.
		DynamicVO contrato = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		return contrato;
	}

	private static String getDescrByTipMov(String tipo, String armTipApu) {
		switch (tipo) {
		case "V":
			return "NF Venda";
		case "D":
			return "Devolução de Venda";
		case "C":
			if ("1".equals(armTipApu)) {
				return "Romaneio";
			} else {
				return "NF Compra";
			}
		case "E":
			return "Devolução de Compra";
		default:
			return "";
		}
	}

	/**
	 * Builds a temporary invoice for the contract, confirms it when the operation type asks for
	 * it, reads its VLRINSS and then deletes it, returning that value.
	 */
	public static BigDecimal criarNotaComercializacaoTemporaria(JdbcWrapper jdbc, EntityFacade dwfFacade,
																BigDecimal numContrato, Map<String, Object> paramsGerarNota,
																Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx)
			throws Exception {

		CACHelper cacHelper = new CACHelper();
		// DTEMISSAO, when present, must be a java.util.Date; when absent, all four header dates
		// take the current time.
		Timestamp dateEmissao = (paramsGerarNota.get("DTEMISSAO") != null) ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
		// CODTIPOPER must be present and a BigDecimal, or this line throws.
		DynamicVO top = ArmazensGeraisHelper.getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTFATUR", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTENTSAI", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTMOV", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

		BigDecimal vlrUnit = valorUnitario;
		// The float's exact binary value becomes the quantity, so 0.1f turns into
		// 0.100000001490116119384765625 while 1000.5f stays exact; only the line total passed
		// below is rounded to 2 places.
		BigDecimal qtdNeg = new BigDecimal(valorTotal.floatValue());
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

		ArmazensGeraisHelper.createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal, null);

		// Reads NAOINCCONF from the TGFTOP row with the latest DHALTER for this operation type;
		// the note is confirmed only when that value is "N".
		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
				top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			boolean confirmarMesmoComAvisos = true;

			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
			// The session's previous value is saved here and written back in the finally block, so
			// it is restored even when the confirmation throws.
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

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
		}

		Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
		BigDecimal funrural = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT VLRINSS FROM TGFCAB WHERE NUNOTA = ? ");
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			// NUNOTA identifies one header, so at most one row comes back; with no row the result
			// stays ZERO, and a null VLRINSS is returned as null.
			if (rset != null) {
				while (rset.next()) {
					funrural = rset.getBigDecimal("VLRINSS");
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		// The invoice only serves to compute the INSS value; it is deleted afterwards.
		notasFaturar.add(cabVO.asBigDecimal("NUNOTA"));

		for (BigDecimal notaFatura : notasFaturar) {

			Element notas = new Element("notas");
			Element nota = new Element("nota");

			XMLUtils.addAttributeElement(nota, "NUNOTA", notaFatura);
			notas.addContent(nota);
			// Replaces the first content of the caller's request body, so ctx no longer carries
			// what it held before this call.
			ctx.getRequestBody().setContent(0, notas);
			cacHelper.excluirNotas(ctx);

		}

		return funrural;
	}

	/**
	 * Builds and keeps a note the same way, then passes each origin element to gerarNaVarFixacao;
	 * returns the new NUNOTA.
	 */
	public static BigDecimal criarNotaFixacao(JdbcWrapper jdbc, EntityFacade dwfFacade,
			BigDecimal numContrato, Map<String, Object> paramsGerarNota,
			Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx,
			Collection<Element> notaOrigem) throws Exception {

		CACHelper cacHelper = new CACHelper();
		Timestamp dateEmissao = (paramsGerarNota.get("DTEMISSAO") != null) ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
		DynamicVO top = ArmazensGeraisHelper.getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTFATUR", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTENTSAI", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTMOV", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

		BigDecimal vlrUnit = valorUnitario;
		BigDecimal qtdNeg = new BigDecimal(valorTotal.floatValue());
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

		ArmazensGeraisHelper.createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal, null);

		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = " +
				"( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) " +
				"AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			boolean confirmarMesmoComAvisos = true;

			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml",
					AuthenticationInfo.getCurrent());
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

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
		}
		for (Element e: notaOrigem) {

			// Each element must have "nota" and "qtd" attributes holding decimal numbers; a
			// missing attribute makes getAttribute return null and this line throws.
			BigDecimal notaVar = new BigDecimal(e.getAttribute("nota").getValue().toString());
			BigDecimal qtdVar = new BigDecimal(e.getAttribute("qtd").getValue().toString());
			ArmazensGeraisHelper.gerarNaVarFixacao(dwfFacade, cabVO.asBigDecimal("NUNOTA"), qtdVar,
					BigDecimalUtil.valueOf(1L), notaVar, BigDecimalUtil.valueOf(1L), "S");
		}

		return cabVO.asBigDecimal("NUNOTA");
	}


	/**
	 * True when any TGAFXC row has the item's note as either NUNOTA or NUNOTADC.
	 */
	public static boolean ehNotaFixacao(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
		boolean possuiNota = false;
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUNOTA FROM TGAFXC WHERE (NUNOTA = :NUNOTA OR NUNOTADC = :NUNOTA ) ");
			sql.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			if (rset != null) {
				if (rset.next()) {
					possuiNota = true;
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return possuiNota;
	}

	/**
	 * Returns NUACERTO from the first matching TGAFXC row; gives ZERO when there is no row or the
	 * value is null or zero.
	 */
	public static BigDecimal possuiCompensacao(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal nuacerto = BigDecimal.ZERO;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUACERTO FROM TGAFXC WHERE (NUNOTA = :NUNOTA OR NUNOTADC = :NUNOTA ) ");
			sql.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			if (rset != null) {
				if (rset.next()) {
					nuacerto = rset.getBigDecimal("NUACERTO");
					if ((nuacerto == null) || (nuacerto.compareTo(BigDecimal.ZERO) == 0)) {
						nuacerto = BigDecimal.ZERO;
					}
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return nuacerto;

	}

	/**
	 * Returns null when numPesagem is null or no row matches, and only the first row is used. Any
	 * failure is rethrown through MGEModelException.throwMe.
	 */
	public static JsonObject getDadosCancelamento(BigDecimal numPesagem) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet resultSet = null;
		JsonObject dadosDetalhes = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			query = new NativeSql(jdbc);
			query.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_dadosDetalhesCancelamentoPesagem.sql");

			if (numPesagem != null) {
				query.setNamedParameter("NUMPESAGEM", numPesagem);
				resultSet = query.executeQuery();

				if (resultSet.next()) {
					dadosDetalhes = new JsonObject();
					dadosDetalhes.addProperty("nomeCancelamento", resultSet.getString("NOMEUSUCANCEL"));
					dadosDetalhes.addProperty("dataCancelamento", resultSet.getString("DHCANCEL"));
					dadosDetalhes.addProperty("motivoCancelamento", resultSet.getString("MOTIVOCANCEL"));
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			com.meldaria.util.JdbcUtils.closeResultSet(resultSet);
			JdbcWrapper.closeSession(jdbc);
		}
		return dadosDetalhes;
	}

}
