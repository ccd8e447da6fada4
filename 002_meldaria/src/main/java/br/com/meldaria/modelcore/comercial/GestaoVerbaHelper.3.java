package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Static helpers for verba agreements: building the agreement report, printing it, and listing
 * verbas for the bonification, destination or management screens.
 */
public class GestaoVerbaHelper
{

	private static final String NAO_HA_PARCELAS_CADASTRADAS_IMPRESSAO = I18nServerSideBundle.getString("msgNaoHaParcCadImpr", GestaoVerbaHelper.class);
	private static final String SOMA_NAO_CORRESPONDE_VALOR = I18nServerSideBundle.getString("msgSomNaoCorVlrImpr", GestaoVerbaHelper.class);
	/**
	 * These names must match the column aliases produced by the matching SQL builder, because they
	 * are copied from each row into the output.
	 */
	private static final List<String> COLUNAS_ADICIONAIS_BONIF_VERBAS = Arrays.asList("VLRVINCULADO","VLRPENDENTE","VLRVINCULAR", "NUVINCULO");
	private static final List<String> COLUNAS_ADICIONAIS_DEST_VERBAS = Arrays.asList("NUDESTINACAO","VLRDISP", "VLRDEST", "VLRFINREC");

	/**
	 * Método para obter o relatório do acordo de verba para futura impressão.
	 * @param params - Parâmetros de entrada do relatório necessários para impressão.
	 *
	 */
	public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element params, boolean exportarPdf)  throws Exception
	{

		JdbcWrapper jdbc = null;

		byte[] conteudo = null;

		try
		{

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");

			BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");

			// Missing attributes read as zero, so a missing NUVERBA or NUREVIS returns null
			// without generating a report, as does a verba that is not found.
			if (!BigDecimalUtil.isEmpty(nuVerba) && !BigDecimalUtil.isEmpty(nuRevisao) ) {

				DynamicVO verbaVo = getVerbaVO(nuVerba);

				if (verbaVo != null) {

					// CODMODVERB selects the report model and is zero when unset.
					BigDecimal nuRelatorio = verbaVo.asBigDecimalOrZero("CODMODVERB");

					conteudo = getAcordoVerbaByte(inputAcordoVerbaPadrao, params, nuVerba, nuRevisao, nuRelatorio, exportarPdf);
				}
			}

		} catch (SQLException e1) {

			// SQLException and ReportException must stay ahead of the generic catch. Each is
			// re-registered with its own code, keeping only the original message text.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07553", new Exception("Erro ao gerar consulta.\n" + e1.getMessage()));

		} catch (ReportException e2) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07554", new Exception("Erro ao obter relatório.\n" + e2.getMessage()));

		} catch (Exception e3) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07555", new Exception("Erro no relatório.\n" + e3.getMessage()));

		} finally  {

			// Runs on every exit path, including after the report call has failed.
			JdbcWrapper.closeSession(jdbc);

		}

		return conteudo;
	}

	/**
	 * Método para impressão de verba.
	 *
	 * Os parâmetros de entrada são: 
	 * 				nuverba: Número da verba, 
	 * 				nurevis: Número da revisão.
	 * 
	 * @param params - Parâmetros de entrada do relatório necessários para impressão.
	 */

	public static Element imprimirAcordoVerbaAvulsa(byte[] report, Element params) throws Exception
	{
		// Errors are never thrown from this method. A "mensagem" attribute on the returned element
		// reports any failure, and its absence means the print succeeded.
		Element retorno = new Element("retorno");

		JdbcWrapper jdbc = null;
		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
		BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");

		try
		{

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			byte[] conteudo = null;
			// Verbas is keyed by the pair NUVERBA and NUREVIS.
			DynamicVO verbaVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Verbas", new Object[] { nuVerba, nuRevisao });

			BigDecimal totalVerba = verbaVo.asBigDecimal("VLRVERBA");
			BigDecimal totalFinanceiro = getTotalFinanceiro(verbaVo.asBigDecimalOrZero("NUVERBA"));

			// An empty financial total is checked before the sum comparison, so missing
			// installments get their own message.
			if (BigDecimalUtil.isNullOrZero(totalFinanceiro))
			{
				retorno.setAttribute("mensagem", NAO_HA_PARCELAS_CADASTRADAS_IMPRESSAO);
			}
			else if (!compararTotalVerbaComFinanceiro(totalVerba, totalFinanceiro))
			{
				retorno.setAttribute("mensagem", SOMA_NAO_CORRESPONDE_VALOR);
			}
			else
			{
				// The report bytes are printed as given, and only when the installment total
				// matches the verba value.
				conteudo = report;
				final PrintManager printManager = PrintManager.getInstance();
				final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
				final BigDecimal userId = authInfo.getUserID();
				final String userName = authInfo.getName();
				final String jobDescription = "ACORDOVERBA";

                final PrintInfo printInfo = new PrintInfo();
                
                printInfo.setCopies(1);
                printInfo.setDocument(conteudo);
                printInfo.setDocTaste(DocTaste.JASPER);
                printInfo.setDocType(DocType.RELATORIO);
                printInfo.setLocalPrinterName("SEM IMPRESSORA");
                printInfo.setJobDescription(jobDescription);
                printInfo.setUserId(userId);
                printInfo.setUserName(userName);
                printInfo.setCodEmp(BigDecimalUtil.ZERO_VALUE);
                
				if (!printManager.print(printInfo))
				{
					if (retorno.getAttribute("mensagem") == null)
					{
						retorno.setAttribute("mensagem", "Não foi possível imprimir acordo de verba!");
					}
				}
			}

		} catch (Exception e) {
			// Keeps any message already set, so the first reason recorded is the one returned.
			if (retorno.getAttribute("mensagem") == null)
			{
				retorno.setAttribute("mensagem", "Erro ao imprimir verba!\n" + e);
			}
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return retorno;
	}

	private static Map<String, Object> buildReportParams(JdbcWrapper jdbc) throws Exception {

		Map<String, Object> reportParams = new HashMap<String, Object>();

		String pastaModelos = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("os.diretorio.modelos"));

		// The report reads through the caller's connection, so the session must stay open until
		// the report has been filled.
		reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
		reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());

		return reportParams;
	}

	/**
	 * Método para filtrar as verbas de bonificação, destinação ou gerência de verbas,
	 * conforme os indicadores isBonificacao, isDestinacao e isGerenciaVerbas dos parâmetros.
	 *
	 * @param ctx - Contexto da ação. Informações sobre a entidade são passados através este parâmetro.
	 *
	 */
	public static void filtrarVerbas(ServiceContext ctx) throws Exception {
		// The flags are checked in order: bonification, then destination, then management. If none
		// is set, no query runs and an empty <verbas> element is added.
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		boolean isBonificacao = XMLUtils.getAttributeAsBoolean(params, "isBonificacao");
		boolean isDestinacao = XMLUtils.getAttributeAsBoolean(params, "isDestinacao");
		boolean isGerenciaVerbas = XMLUtils.getAttributeAsBoolean(params, "isGerenciaVerbas");

		NativeSql queVerbas = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		List<String> colunasAdicionais = new ArrayList<>();
		Element verbas = new Element("verbas");
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			if (isBonificacao) {
				queVerbas = buildSqlBonifVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_BONIF_VERBAS;
			} else if (isDestinacao) {
				queVerbas = buildSqlDestVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_DEST_VERBAS;
			} else if (isGerenciaVerbas) {
				queVerbas = buildSqlGerenciaVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_GERENCIA_VERBAS;

			}

			if (queVerbas != null) {
				Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Verbas");

				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("Verbas");
				paramsGV.setElemName("verba");
				paramsGV.setFks(descrFKs);

				rs = queVerbas.executeQuery();
				while (rs.next()) {
					Element row = buildElement(rs, "row");
					Element verba = atualizarRelacoes(row, paramsGV);
					fillColunasAdicionais(row, verba, colunasAdicionais);
					verbas.addContent(verba);
				}
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			NativeSql.releaseResources(queVerbas);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		ctx.getBodyElement().addContent(verbas);
	}

	
	/**
	 * Each optional SQL fragment is enabled by removing its named comment marker and then
	 * substituting the matching ${NAME} placeholder, so both calls must use the same name.
	 */
	private static NativeSql buildSqlBonifVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "Verbas");

		StringBuilder otherColumns = new StringBuilder();
		// VLRPENDENTE is VLRVERBA minus the destined (TGFDVV) and linked (TGFVVV) sums, each null
		// sum counting as 0. For example, 1000 - (300 + 200) = 500.
		otherColumns.append(", 0 AS VLRVINCULAR, " +
				"nullValue(VIN.VALOR, 0) AS VLRVINCULADO, " +
				"nullValue((GEV.VLRVERBA - (nullValue((SELECT SUM(DVV.VALOR) FROM TGFDVV DVV WHERE DVV.NUVERBA = GEV.NUVERBA), 0) + nullValue((SELECT SUM(VVV.VALOR) FROM TGFVVV VVV WHERE VVV.NUVERBA = GEV.NUVERBA), 0))), GEV.VLRVERBA) AS VLRPENDENTE");

		queVerbas.removeSQLComment("JOIN_TABLES");
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVVV VIN ON VIN.NUVERBA = GEV.NUVERBA ", queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("FILTRO_FORMPAGREC");
		StringUtils.replaceString("${FILTRO_FORMPAGREC}", " AND GEV.FORMPAGREC <> 0 ", queVerbas.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if (filtros != null) {
			BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
			// A positive NUVINCULO returns early, so the DISTINCT, general, CODEMP and CODPARC
			// filters and the status and remaining-value condition are all skipped. Only this path
			// adds the NUVINCULO column.
			if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
				otherColumns.append(", nullValue(VIN.NUVINCULO, 0) as NUVINCULO ");

				queVerbas.removeSQLComment("OTHER_COLUMNS");
				StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

				queVerbas.removeSQLComment("FILTRO_NUVINCULO");
				StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("NUVINCULO", nuVinculo);
				return queVerbas;
			}

			queVerbas.removeSQLComment("DISTINCT");
			queVerbas.removeSQLComment("OTHER_COLUMNS");
			StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

			buildFiltrosSqlVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				// Matches the given company and every company whose matrix is that company. The
				// destination listing matches the company exactly.
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP IN (SELECT CODEMP FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP) ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC IN (SELECT CODPARC FROM TGFPAR PAR WHERE PAR.CODPARC = :CODPARC OR PAR.CODPARCMATRIZ = :CODPARC) ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}
		}

		queVerbas.removeSQLComment("OUTROS_FILTROS");
		// Only verbas with STATUS 'F' and value left after the linked amount are listed. For
		// example, VLRVERBA 1000 with 1000 linked is excluded.
		StringUtils.replaceString("${OUTROS_FILTROS}", " AND GEV.STATUS = 'F' AND GEV.VLRVERBA - nullValue(VIN.VALOR, 0) > 0 ", queVerbas.getSqlBuf(), true);
		return queVerbas;
	}

	private static NativeSql buildSqlDestVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "Verbas");

		StringBuffer otherColumns = new StringBuffer();
		otherColumns.append(", nullValue(DVV.NUDESTINACAO, 0) as NUDESTINACAO,");
		// VLRDISP subtracts only destinations whose TGFDVM status is 'D'. For example, VLRVERBA
		// 1000 with 400 destined as 'D', 100 otherwise and 200 linked gives 1000 - (400 + 200) =
		// 400.
		otherColumns.append(" nullValue((GEV.VLRVERBA - (nullValue((SELECT SUM(DVV2.VALOR) FROM TGFDVV DVV2 LEFT JOIN TGFDVM DVM ON DVM.NUDESTINACAO = DVV2.NUDESTINACAO WHERE DVV2.NUVERBA = GEV.NUVERBA AND DVM.STATUS = 'D'), 0) + nullValue((SELECT SUM(VVV.VALOR) FROM TGFVVV VVV WHERE VVV.NUVERBA = GEV.NUVERBA), 0))), GEV.VLRVERBA) AS VLRDISP,");
		// VLRFINREC takes settled financial entries (DHBAIXA set) signed by OPERAC and subtracts
		// all destinations. With no destinations the difference is null, so the settled sum alone
		// is used. For example, settled 800 and destined 300 gives 500; with nothing destined it
		// gives 800.
		otherColumns.append(" nullValue(((SELECT SUM(VLRDESDOB) FROM TGFFIN FIN WHERE NUVERBA = GEV.NUVERBA AND RECDESP = CASE WHEN GEV.OPERAC = 0 THEN 1 ELSE -1 END AND DHBAIXA IS NOT NULL) - (SELECT SUM(DVV2.VALOR) FROM TGFDVV DVV2 WHERE DVV2.NUVERBA = GEV.NUVERBA)), nullValue((SELECT SUM(VLRDESDOB) FROM TGFFIN FIN WHERE NUVERBA = GEV.NUVERBA AND RECDESP = CASE WHEN GEV.OPERAC = 0 THEN 1 ELSE -1 END AND DHBAIXA IS NOT NULL), 0)) AS VLRFINREC,");
		otherColumns.append(" nullValue(DVV.VALOR, 0) AS VLRDEST ");

		queVerbas.removeSQLComment("OTHER_COLUMNS");
		StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("JOIN_TABLES");
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVV DVV ON DVV.NUVERBA = GEV.NUVERBA ", queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("FILTRO_OPERAC");
		StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(), true);
		// The destination listing always restricts OPERAC to 0 and excludes FORMPAGREC 1.
		queVerbas.setNamedParameter("OPERAC", Integer.parseInt("0"));

		queVerbas.removeSQLComment("FILTRO_FORMPAGREC");
		StringUtils.replaceString("${FILTRO_FORMPAGREC}", " AND GEV.FORMPAGREC <> 1 ", queVerbas.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if (filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			// A positive NUDESTINACAO returns early, skipping every other filter and the status
			// and remaining-value condition.
			if (nuDest.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_NUDESTINACAO");
				StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVV.NUDESTINACAO = :NUDESTINACAO ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("NUDESTINACAO", nuDest);
				return queVerbas;
			}

			buildFiltrosSqlVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}

			// The personalized filter is applied only in the non-destination-number path.
			String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
			if(StringUtils.isNotEmpty(filtroId)) {
				fillNativeSqlWithPersonalizedFilter(queVerbas, filtroId, "filtroVerba");
			}
		}
		queVerbas.removeSQLComment("OUTROS_FILTROS");
		// Only verbas with STATUS 'F' and value left after the destined amount are listed.
		StringUtils.replaceString("${OUTROS_FILTROS}", " AND GEV.STATUS = 'F' AND GEV.VLRVERBA - nullValue(DVV.VALOR, 0) > 0 ", queVerbas.getSqlBuf(), true);
		return queVerbas;
	}

	/**
	 * A positive NUVERBA takes precedence and also adds GEV.NUVERBA to the grouping. In that case
	 * the OPERAC and date filters are ignored.
	 */
	public static void buildFiltrosSqlVerbas(NativeSql queVerbas, Element filtros) {
		if (queVerbas == null || filtros == null) {
			return;
		}

		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");
		if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
			queVerbas.removeSQLComment("FILTRO_NUVERBA");
			StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ", queVerbas.getSqlBuf(), true);
			queVerbas.setNamedParameter("NUVERBA", nuVerba);

			queVerbas.removeSQLComment("FILTRO_GROUP_BY");
			StringUtils.replaceString("${FILTRO_GROUP_BY}", " , GEV.NUVERBA ", queVerbas.getSqlBuf(), true);
		} else {
			String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");
			if (StringUtils.isNotEmpty(operac)) {
				queVerbas.removeSQLComment("FILTRO_OPERAC");
				StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(), true);
				// Any value other than "0" is sent as 1.
				queVerbas.setNamedParameter("OPERAC", ("0".equals(operac) ? 0 : 1));
			}

			Timestamp dtAcordoIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOINI");
			Timestamp dtAcordoFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOFIM");
			// Applies only when both bounds are present. It compares the date part of DTACORD,
			// with both ends inclusive.
			if (dtAcordoIni != null && dtAcordoFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTACORD");
				StringUtils.replaceString("${FILTRO_DTACORD}", " AND onlyDate(GEV.DTACORD) BETWEEN :DTACORDOINI AND :DTACORDOFIM ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("DTACORDOINI", dtAcordoIni);
				queVerbas.setNamedParameter("DTACORDOFIM", dtAcordoFim);
			}
		}
	}
}
