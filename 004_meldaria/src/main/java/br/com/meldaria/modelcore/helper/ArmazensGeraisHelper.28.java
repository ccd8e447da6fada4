package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	
	/**
	 * Labels are resolved once when the class loads and are shared by every call.
	 */
	private static final String NAO = I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class);
	private static final String FINALIZADO = I18nServerSideBundle.getString("msgFinalizado", ArmazensGeraisHelper.class);
	private static final String CANCELADO = I18nServerSideBundle.getString("msgCancelado", ArmazensGeraisHelper.class);
	private static final String ATIVO = I18nServerSideBundle.getString("msgAtivo", ArmazensGeraisHelper.class);
	private static final String COMPRADOR = I18nServerSideBundle.getString("msgComprador", ArmazensGeraisHelper.class);
	private static final String DEPOSITANTE = I18nServerSideBundle.getString("msgDepositante", ArmazensGeraisHelper.class);
	private static final String NAO_EXISTE = I18nServerSideBundle.getString("msgNaoExiste", ArmazensGeraisHelper.class);
	private static final String CONTRATO = I18nServerSideBundle.getString("msgOContrato", ArmazensGeraisHelper.class);
	private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
	private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
	private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
	private static final String DIARIA = I18nServerSideBundle.getString("msgDiaria", ArmazensGeraisHelper.class);
    
	/**
	 * Opens and closes its own session. Returns one object per movement ordered by NUNOTA,
	 * followed by one final object holding TOTALTRANGENIA, the sum of QTDNEG. With no rows, the
	 * array holds only that total, set to zero.
	 */
	public static JsonArray getMovimentacaoTrangenia(BigDecimal numContrato) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT GTM.NUNOTA ");
			sql.appendSql("  , GTM.NUMNOTA ");
			sql.appendSql("  , GTM.DTNEG ");
			sql.appendSql("  , GTM.QTDNEG ");
			sql.appendSql("  , CAB.VLRNOTA ");
			sql.appendSql("  , CAB.VLRROYALT ");
			sql.appendSql("  , CAB.TIPMOV ");

			// The LEFT JOIN keeps movements that have no TGFCAB row; their VLRNOTA, VLRROYALT and
			// TIPMOV come back null.
			sql.appendSql(" FROM TGAGTM GTM LEFT JOIN TGFCAB CAB ON CAB.NUNOTA = GTM.NUNOTA ");

			sql.appendSql(" WHERE GTM.NUMCONTRATO = :NUMCONTRATO ");

			sql.appendSql(" ORDER BY NUNOTA ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			JsonObject listTask;
			BigDecimal sumTrangenia = BigDecimalUtil.ZERO_VALUE;
			while (rset.next()) {
				listTask = new JsonObject();

				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("DTNEG",  rset.getString("DTNEG"));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("VLRNOTA", rset.getString("VLRNOTA"));
			    listTask.addProperty("VLRROYALT", rset.getString("VLRROYALT"));
				listTask.addProperty("TIPMOV", rset.getString("TIPMOV"));
				listTaskArray.add(listTask);
				
				sumTrangenia = sumTrangenia.add(rset.getBigDecimal("QTDNEG"));
			}
			JsonObject total = new JsonObject();
			total.addProperty("TOTALTRANGENIA", sumTrangenia);
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return listTaskArray;
	}

	/**
	 * Same as the full overload with comercializacao false, so TIPCON is neither selected nor
	 * returned.
	 */
	public static JsonArray getInfoContrato(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, String sitCont) throws Exception {

		return getInfoContrato(jdbc, dwfFacade, numContrato, sitCont, false);
	}

	public static JsonArray getInfoContrato(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, String sitCont,
			boolean comercializacao) throws Exception {
		JsonArray listTaskArray = new JsonArray();
		NativeSql sql = null;
		ResultSet rset = null;

		try {

			// The contract is looked up through the entity layer first, so an unknown number fails
			// with CORE_E07046. A contract that exists can still return an empty array if it is
			// inactive or TIPOARM is not 'A'.
			DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });
			if (contratoVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07046", new Exception(CONTRATO + numContrato + NAO_EXISTE));
			}

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("   CON.NUMCONTRATO,  ");
			sql.appendSql("   CON.DTCONTRATO, ");
			sql.appendSql("   CON.CODEMP, ");
			sql.appendSql("   EMP.RAZAOSOCIAL, ");
			sql.appendSql("   CON.CODPARC,  ");
			sql.appendSql("   PAR.NOMEPARC, ");
			sql.appendSql("   PAR.INSCESTADNAUF, ");
			sql.appendSql("   ENDR.NOMEEND, ");
			sql.appendSql("   CON.CODMOEDA, ");
			sql.appendSql("   CON.CODSAF, ");
			sql.appendSql("   CASE WHEN CON.CODSAF IS NULL THEN '' ELSE (SELECT DESCRICAO FROM TGASAF SAF WHERE SAF.CODSAF = CON.CODSAF) END AS DESCRSAFRA, ");
			sql.appendSql("   PSC.CODPROD, ");
			sql.appendSql("   PRO.DESCRPROD, ");
			sql.appendSql("   PSC.TIPCOBKIT, ");
			// TIPCON is selected only for comercializacao. It must be read only under the same
			// flag below, or the result set lookup fails.
			if (comercializacao) {
				sql.appendSql(" CON.TIPCON,");
			}
			sql.appendSql("   CON.SITCONT, ");
			sql.appendSql("   PAR.CGC_CPF,  ");
			sql.appendSql("   CON.TIPQUEBRA,  ");
			sql.appendSql("   CON.DIACARENC,  ");
			sql.appendSql("   CON.COBPROQUE,  ");
			sql.appendSql("   CON.QUEBRATEC,  ");
			sql.appendSql("   CON.VALQUEBTRANS,  ");
			sql.appendSql("   CON.UMIDPADRA,  ");
			sql.appendSql("   CON.TIPOARM,  ");
			sql.appendSql("   CON.PERDESC,  ");
			sql.appendSql("   PAR.IDENTINSCESTAD , CON.UMIDPADRA, CON.TIPISENCAO,   ");
			sql.appendSql("   PSC.QTDEPREVISTA,  ");
			sql.appendSql("   CON.DEFTIPA,  ");
			sql.appendSql("   CON.GRUPO  ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TCSCON CON, ");
			sql.appendSql("   TCSPSC PSC, ");
			sql.appendSql("   TGFPAR PAR, ");
			sql.appendSql("   TSIEND ENDR, ");
			sql.appendSql("   TSIEMP EMP, ");
			sql.appendSql("   TGFPRO PRO ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CON.TIPOARM = 'A' ");
			sql.appendSql("   AND PAR.CODPARC = CON.CODPARC ");
			sql.appendSql("   AND CON.ATIVO = 'S' ");
			sql.appendSql("   AND ENDR.CODEND = PAR.CODEND ");
			sql.appendSql("   AND PRO.CODPROD = PSC.CODPROD ");
			sql.appendSql("   AND PSC.NUMCONTRATO = CON.NUMCONTRATO ");
			sql.appendSql("   AND EMP.CODEMP = CON.CODEMP ");
			sql.appendSql("   AND CON.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   /*FILTROCONTRATO*/ ");
			sql.appendSql("   /* WHERE_FILTRO */ ");
			sql.appendSql(" ORDER BY PAR.NOMEPARC, CON.NUMCONTRATO ");

			// A non-blank sitCont turns the WHERE_FILTRO marker into an IN list with one bound
			// parameter per code. For example, "'A', 'C'" becomes " AND CON.SITCONT IN (:SITCONT0,
			// :SITCONT1) ", bound to A and C. A null or empty sitCont leaves the marker as a plain
			// SQL comment, so no status filter applies.
			if (sitCont != null && !sitCont.equals("")) {
				// sitCont is a list of quoted codes, each one bound as a parameter
				if (!sitCont.matches("[\\w',\\s]*")) {
					throw new IllegalArgumentException("Invalid SITCONT filter");
				}
				String[] codigosSitCont = sitCont.split(",");
				StringBuilder where = new StringBuilder(" AND CON.SITCONT IN (");
				for (int i = 0; i < codigosSitCont.length; i++) {
					String codigo = codigosSitCont[i].trim();
					// One pair of surrounding quotes is stripped, so 'A' and A bind the same
					// value.
					if (codigo.length() >= 2 && codigo.startsWith("'") && codigo.endsWith("'")) {
						codigo = codigo.substring(1, codigo.length() - 1);
					}
					codigosSitCont[i] = codigo;
					if (i > 0) {
						where.append(", ");
					}
					where.append(":SITCONT").append(i);
				}
				where.append(") ");
				// The search text must match the marker appended above exactly, including spaces.
				// If it does not, nothing is replaced, yet the SITCONT parameters are still bound.
				StringUtils.replaceString("/* WHERE_FILTRO */", where.toString(), sql.getSqlBuf());
				for (int i = 0; i < codigosSitCont.length; i++) {
					sql.setNamedParameter("SITCONT" + i, codigosSitCont[i]);
				}
			}

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("NUMCONTRATO", rset.getString("NUMCONTRATO"));
				listTask.addProperty("DTCONTRATO", rset.getString("DTCONTRATO"));
				listTask.addProperty("CODEMP", rset.getString("CODEMP"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
				listTask.addProperty("INSCESTADNAUF", rset.getString("INSCESTADNAUF"));
				listTask.addProperty("NOMEEND", rset.getString("NOMEEND"));
				listTask.addProperty("CODMOEDA", rset.getString("CODMOEDA"));
				listTask.addProperty("CODSAFRA", rset.getString("CODSAF"));
				listTask.addProperty("DESCRSAFRA", rset.getString("DESCRSAFRA"));
				listTask.addProperty("CODPROD", rset.getString("CODPROD"));
				listTask.addProperty("DESCRPROD", rset.getString("DESCRPROD"));
				listTask.addProperty("TIPCOBKIT", rset.getString("TIPCOBKIT"));
				listTask.addProperty("TIPOARM", rset.getString("TIPOARM"));
				listTask.addProperty("CODSAF", rset.getString("CODSAF"));
				listTask.addProperty("RAZAOSOCIAL", rset.getString("RAZAOSOCIAL"));
				listTask.addProperty("GRUPO", rset.getString("GRUPO"));

				if (comercializacao) {
					listTask.addProperty("TIPCON", getModalidadeContratoArm(rset.getString("TIPCON")));
				}
				listTask.addProperty("SITCONT", getTipoContratoArm(rset.getString("SITCONT")));
				listTask.addProperty("CGC_CPF", rset.getString("CGC_CPF"));
				listTask.addProperty("DIACARENC", rset.getString("DIACARENC"));
				listTask.addProperty("TIPQUEBRA", rset.getString("TIPQUEBRA"));
				listTask.addProperty("IDENTINSCESTAD", rset.getString("IDENTINSCESTAD"));
				// Only TIPISENCAO P, in any case, gives the per-period label; null or any other
				// value gives "Por dias".
				listTask.addProperty("TIPISENCAO", "P".equalsIgnoreCase(rset.getString("TIPISENCAO")) ? I18nServerSideBundle.getString("msgPorPeriodo", ArmazensGeraisHelper.class) : "Por dias");
				listTask.addProperty("PERDESC", getPercDescontoContratoArm(rset.getString("PERDESC")));
				listTask.addProperty("QTDEPREVISTA", rset.getString("QTDEPREVISTA"));
				listTask.addProperty("DEFTIPA", getTipoArmazenamento(rset.getString("DEFTIPA")));

				String quebra = "";
				String umipad = "";
				// The QUEBRA value comes from a different column depending on TIPQUEBRA: B gives
				// VALQUEBTRANS, T gives QUEBRATEC, M gives UMIDPADRA. Any other value, including
				// null, gives an empty string.
				if ("B".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("VALQUEBTRANS");
				} else if ("T".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("QUEBRATEC");
				} else if ("M".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("UMIDPADRA");
				}

				listTask.addProperty("QUEBRA", quebra);
				listTask.addProperty("UMIDPAD", umipad);

				// Only an exact uppercase "S" yields "Sim"; null or any other value yields the NAO
				// label.
				listTask.addProperty("COBPROQUE", rset.getString("COBPROQUE") != null && "S".equals(rset.getString("COBPROQUE")) ? "Sim" : NAO);
				listTaskArray.add(listTask);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Takes the quotation dated on or before today's database date with the latest DTMOV for the
	 * contract's currency. With no matching row the object is empty; if several rows match, the
	 * last one read wins.
	 */
	public static JsonObject getCotacaoUniConversao(JdbcWrapper jdbc, BigDecimal numContrato) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonObject listTask = new JsonObject();
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("   COT.COTACAO,");
			sql.appendSql("   CON.UNICONVSC");
			sql.appendSql(" FROM");
			sql.appendSql("   TCSCON CON,");
			sql.appendSql("   TSICOT COT");
			sql.appendSql(" WHERE");
			sql.appendSql("   CON.NUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
			sql.appendSql("   AND CON.CODMOEDA = COT.CODMOEDA");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			while (rset.next()) {
				listTask.addProperty("COTACAO", rset.getString("COTACAO"));
				listTask.addProperty("UNICONVSC", rset.getString("UNICONVSC"));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTask;
	}

	/**
	 * Anything other than A or C, including null, maps to the finished label.
	 */
	public static String getTipoContratoArm(String status) {

		if ("A".equalsIgnoreCase(status)) {
			return ATIVO;
		} else if ("C".equalsIgnoreCase(status)) {
			return CANCELADO;
		} else {
			return FINALIZADO;
		}
	}

	/**
	 * Returns null for any value other than C or D.
	 */
	public static String getTipoArmazenamento(String tipoArm) {

		String tipoArmazenamento = null;

		if ("C".equalsIgnoreCase(tipoArm)) {
			tipoArmazenamento = COMPRADOR;
		} else if ("D".equalsIgnoreCase(tipoArm)) {
			tipoArmazenamento = DEPOSITANTE;
		}

		return tipoArmazenamento;
	}

	/**
	 * Anything other than D, M or Q, including null, maps to the end-of-contract label.
	 */
	public static String getPercDescontoContratoArm(String status) {

		if ("D".equalsIgnoreCase(status)) {
			return DIARIA;
		} else if ("M".equalsIgnoreCase(status)) {
			return MENSAL;
		} else if ("Q".equalsIgnoreCase(status)) {
			return QUINZENAL;
		} else {
			return FINAL_DO_CONTRATO;
		}
	}

	/**
	 * Both C and B map to "Compra"; anything else, including null, gives null.
	 */
	private static String getModalidadeContratoArm(String status) {

		if ("C".equalsIgnoreCase(status) || "B".equalsIgnoreCase(status)) {
			return "Compra";
		} else if ("V".equalsIgnoreCase(status)) {
			return "Venda";
		} else {
			return null;
		}
	}

	/**
	 * Uses no break-type filter, no technical-break projection and no projected date.
	 */
	public static JsonObject getMovimentacao(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato, String sitCont) throws Exception {
		return getMovimentacao(jdbc, dwfFacad, numContrato, sitCont, null, false, null);
	}

	/**
	 * The contract comes first, so an unknown contract throws before any movement list is built.
	 * The JSON keys are added in this order. The contract lookup and the link list use the
	 * caller's jdbc.
	 */
	public static JsonObject getMovimentacao(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato, String sitCont, String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {

		JsonObject list = new JsonObject();
		list.add("contrato", getInfoContrato(jdbc, dwfFacad, numContrato, sitCont));
		list.add("entradasList", getMovimentacaoEntrada(numContrato));
		list.add("saidasList", getMovimentacaoSaida(numContrato));
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato, tiposQuebra, projetarQuebraTecnica, dataProjetada));
		list.add("armazemList", getMovimentacaoArmazem(numContrato));
		list.add("kitServicoList", getMovimentacaoKitServico(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("trangeniaList", getMovimentacaoTrangenia(numContrato));

		return list;
	}

	/**
	 * Passes a null sitCont, so the contract is read without a status filter.
	 */
	public static JsonObject getMovimentacaoComTotalizador(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato) throws Exception {

		JsonObject list = new JsonObject();
		list.add("contrato", getInfoContrato(jdbc, dwfFacad, numContrato, null));
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("calculosList", getMovimentacaoCalculos(jdbc, numContrato));

		return list;
	}

	public static JsonObject getMovimentacaoTotalizador(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato) throws Exception {
		JsonObject list = new JsonObject();
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("calculosList", getMovimentacaoCalculos(jdbc, numContrato));

		return list;
	}

	
}
