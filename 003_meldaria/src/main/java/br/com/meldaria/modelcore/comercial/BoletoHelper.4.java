package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for boleto printing: report parameters, the boleto SQL, and static
 * lookups and formatters for bank, address, city and region data.
 */
public class BoletoHelper {
	private ConfiguracaoBoleto configBoleto;

	/**
	 * Address type and street name. Both default to "".
	 */
	private static class Endereco {
		String nomeEnd = "";
		String tipo = "";
	}

	/**
	 * Carries the barcode, digitable line and nosso número produced for one title, plus the bank
	 * account used to issue it.
	 */
	public static class Boleto {
		private String codBarra;
		private String linhaDigitavel;
		private String nossoNumero;
		private BigDecimal codContaUtilizada;

		public String getNossoNumero() {
			return nossoNumero;
		}

		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}

		public String getCodBarra() {
			return codBarra;
		}

		public void setCodBarra(String codBarra) {
			this.codBarra = codBarra;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public BigDecimal getCodContaUtilizada() {
			return codContaUtilizada;
		}

		public void setCodContaUtilizada(BigDecimal codContaNossoNumero) {
			this.codContaUtilizada = codContaNossoNumero;
		}
	}

	/**
	 * configBoleto must be set before this runs. PDATSIS holds today's date and PDHSIS the current
	 * instant. PDIR_MODELO is null when the models folder parameter is empty.
	 */
	private Map<String, Object> buildMapParameters(Connection conn)
			throws Exception {
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("REPORT_CONNECTION", conn);
		parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
		parameters.put("PDHSIS", new java.util.Date());
		String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
		parameters.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		parameters.put("PVER_RENEGOCIADAS", this.configBoleto.dupRenegociadas);
		parameters.put("PTIPAGRUPAMENTO", BigDecimal.valueOf(this.configBoleto.agrupamentoBoleto));
		parameters.put("PARAM_VLR_LIQ_BOLETA", ((Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta")).booleanValue());
		return parameters;
	}

	/**
	 * Builds the boleto query from queBoletos.sql. inFinanceiros is pasted into the SQL text as
	 * is, so it must already be a complete fragment for the ${titulos.lista} placeholder. The
	 * ${campos.ordem} placeholder is filled last by addOrdemSqlBoletos.
	 */
	private NativeSql buildSqlBoletos(String inFinanceiros, JdbcWrapper jdbc)
			throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(BoletoHelper.class, "queBoletos.sql");
		addCamposAdicionaisQuery(nativeSql.getSqlBuf());

		StringUtils.replaceString("${titulos.lista}", inFinanceiros, nativeSql.getSqlBuf(), true);
		addOrdemSqlBoletos(nativeSql.getSqlBuf());
		return nativeSql;
	}

	private void addOrdemSqlBoletos(StringBuffer queBoletos) {
		String strOrdParceiro;
		// A "T" reprint orders by the stored nosso número, barcode and digitable line. It ignores
		// both the grouping and the partner order settings.
		if ((this.configBoleto.reimprimirBoleta) && ("T".equalsIgnoreCase(this.configBoleto.tipoReimpressao))) {
			StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.NOSSONUM,FIN.CODIGOBARRA,FIN.LINHADIGITAVEL, FIN.DTVENC, FIN.DESDOBRAMENTO", queBoletos, true);
		} else {
			// The partner order fragment ends with ", " so it can sit in front of the fixed
			// columns. 2 orders by name, 3 by corporate name, and any other value adds nothing.
			switch (this.configBoleto.tipoOrdemParceiro) {
			case 2:
				strOrdParceiro = "PAR.NOMEPARC, PAR.CODPARC, ";
				break;
			case 3:
				strOrdParceiro = "PAR.RAZAOSOCIAL, PAR.CODPARC, ";
				break;
			default:
				strOrdParceiro = "";
			}

			switch (this.configBoleto.agrupamentoBoleto) {
			case 1:
				StringUtils.replaceString("${campos.ordem}",
						new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC, FIN.NUFIN, FIN.DESDOBRAMENTO").toString(),
						queBoletos, true);

				break;
			case 2:
				StringUtils.replaceString("${campos.ordem}", new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC").toString(),
						queBoletos, true);

				break;
			case 3:
				StringUtils.replaceString("${campos.ordem}",
						new StringBuilder().append("ORDER BY FIN.CODEMP, ").append(strOrdParceiro).append("FIN.DTVENC, FIN.CODPARC, FIN.NUMDUPL, FIN.DESDOBDUPL").toString(),
						queBoletos, true);

				break;
			// Grouping 4 orders by nosso número and note number and never uses the partner order.
			case 4:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, FIN.NOSSONUM, FIN.NUMNOTA, FIN.DESDOBRAMENTO", queBoletos, true);

				break;
			// Grouping 5 leaves out FIN.CODEMP, so titles from different companies interleave by
			// partner and due date.
			case 5:
				StringUtils.replaceString("${campos.ordem}", new StringBuilder().append("ORDER BY  ").append(strOrdParceiro).append("FIN.CODPARC, FIN.DTVENC").toString(), queBoletos, true);

			}
		}
	}

	/**
	 * Returns one column of a TSICTA row as text. A null or zero codConta selects the bank's
	 * default boleto account (CTADEFEMIBOL = 'S'), and then codBco must be non-null. Only the
	 * first row is read. An unknown campo or no row gives "".
	 */
	public static String buscaDadosConta(Connection conn, BigDecimal codBco,
			BigDecimal codConta, String campo) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			if ((codConta == null) || (codConta.intValue() == 0)) {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(new StringBuilder().append(" WHERE (CODBCO = ").append(codBco.intValue()).append(" AND CTADEFEMIBOL = 'S')").toString());
			} else {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(new StringBuilder().append(" WHERE (CODCTABCOINT = ").append(codConta.intValue()).append(")").toString());
			}
			// 1003 and 1007 are ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY. Closing the
			// statement also closes its result set.
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				if (campo.equals("CARTEIRA")) {
					// getInt yields 0 for SQL NULL, so a missing wallet comes back as "0".
					return String.valueOf(rset.getInt("CARTEIRA") == 0 ? 0 : rset.getInt("CARTEIRA"));
				}
				if (campo.equals("DESCRICAO")) {
					return StringUtils.getNullAsEmpty(rset.getString("DESCRICAO"));
				}
				if (campo.equals("CODCTABCO"))
					return StringUtils.getNullAsEmpty(rset.getString("CODCTABCO"));
				if (campo.equals("CONVENIO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CONVENIO"));
				}

				return "";
			}

			return "";
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * Returns "" when the user does not exist. A stored null name is returned as null.
	 */
	public static String buscaUsuario(Connection conn, int codUsu)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEUSU");
			sqlBuf.append(" FROM TSIUSU");
			sqlBuf.append(new StringBuilder().append(" WHERE CODUSU = ").append(codUsu).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEUSU");
			}

			return "";
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * A null code is treated as 0. intValue() drops any fraction, and 0 means there is no
	 * district, so blanks are returned. The same pattern is used for bank (40), state (2) and
	 * region (20).
	 */
	public static String formataBairro(Connection conn, BigDecimal codBai)
			throws Exception {
		String bairro;
		if (codBai == null) {
			codBai = BigDecimal.ZERO;
		}
		if (codBai.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		bairro = buscaBairro(conn, codBai.intValue());
		if (bairro == null) {
			return StringUtils.padr("", 20);
		}
		bairro = StringUtils.padr(bairro, 20);
		return bairro;
	}

	public static String formataBanco(Connection conn, BigDecimal codBco)
			throws Exception {
		String banco;
		if (codBco == null) {
			codBco = BigDecimal.ZERO;
		}
		if (codBco.intValue() == 0) {
			return StringUtils.padr("", 40);
		}
		banco = buscaBanco(conn, codBco.intValue());
		if (banco == null) {
			return StringUtils.padr("", 40);
		}
		banco = StringUtils.padr(banco, 40);
		return banco;
	}

	/**
	 * A found city name is returned at its stored length. Only the empty result is padded to 20.
	 */
	public static String formataCidade(Connection conn, BigDecimal codCid)
			throws Exception {
		String cidade;
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}
		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		cidade = buscaCidade(conn, codCid.intValue());
		if (cidade == null) {
			return StringUtils.padr("", 20);
		}
		return cidade;
	}

	/**
	 * A null partner code gives "". Otherwise the integer part is formatted with the "#######"
	 * mask.
	 */
	public static String formataCodParc(BigDecimal codParc) {
		return codParc != null ? new StringFormat().format(String.valueOf(codParc.intValue()), "#######") : "";
	}

	/**
	 * The flag com.taxa.boleta.tipincluso maps true to "S" and false to "N". True therefore never
	 * adds interest.
	 */
	public static BigDecimal getValorBoleto(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) throws Exception {
		String paramtaxBolNot = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue() ? "S" : "N";
		return getValorBoleto(tipJuro, paramtaxBolNot, vlrDesdob, vlrJuro);
	}

	/**
	 * Interest is added to the installment only when tipJuro is "2", vlrJuro > 0 and taxbol is
	 * "N". For example, 100.00 + 2.50 gives 102.50. The sum is done in double, so 0.1 + 0.2
	 * returns 0.30000000000000004.
	 */
	public static BigDecimal getValorBoleto(String tipJuro, String taxbol,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double vlrBoleto = vlrDesdob.doubleValue();
		if ((tipJuro.equals("2")) && (vlrJuro.doubleValue() > 0.0D) && (taxbol.equals("N"))) {
			vlrBoleto = vlrJuro.doubleValue() + vlrDesdob.doubleValue();
		}
		return BigDecimal.valueOf(vlrBoleto);
	}

	/**
	 * Builds "TIPO NOME,NUM COMPL", for example "RUA FLORES,12 AP 3", padded to
	 * com.tamanho.endereco.parceiro.txt. With no address code or no TSIEND row, only the
	 * complement is padded.
	 */
	public static String formataEndereco(Connection conn, BigDecimal codEnd,
			String numEnd, String complemento) throws Exception {
		if (codEnd == null) {
			codEnd = BigDecimal.ZERO;
		}
		if (complemento == null) {
			complemento = StringUtils.getNullAsEmpty(complemento);
		}
		if (numEnd == null) {
			numEnd = StringUtils.getNullAsEmpty(numEnd);
		}
		int tamEndereco = MGECoreParameter.getParameterAsInt("com.tamanho.endereco.parceiro.txt");
		if (codEnd.intValue() == 0) {
			return StringUtils.padr(complemento, tamEndereco);
		}
		Endereco endereco = buscaEndereco(conn, codEnd.intValue());
		if (endereco == null) {
			return StringUtils.padr(complemento, tamEndereco);
		}
		return StringUtils.padr(new StringBuilder().append(endereco.tipo).append(" ").append(endereco.nomeEnd).append(",").append(numEnd).append(" ").append(complemento).toString(), tamEndereco);
	}

	public static String formataEstado(Connection conn, BigDecimal codCid)
			throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}
		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 2);
		}
		String estado = buscaEstado(conn, codCid.intValue());
		if (estado == null) {
			return StringUtils.padr("", 2);
		}
		estado = StringUtils.padr(estado, 2);
		return estado;
	}

	public static String formataRegiao(Connection conn, BigDecimal codReg)
			throws Exception {
		String regiao;
		if (codReg == null) {
			codReg = BigDecimal.ZERO;
		}
		if (codReg.intValue() == 0) {
			return StringUtils.padr("", 20);
		}
		regiao = buscaRegiao(conn, codReg.intValue());
		if (regiao == null) {
			return StringUtils.padr("", 20);
		}
		regiao = StringUtils.padr(regiao, 20);
		return regiao;
	}

	/**
	 * Applies the partner's discount percentage to the installment: 200 * 5 / 100 gives 10.00.
	 * Negative results print in parentheses, such as (10.00). Separators follow the default
	 * locale. Both values must be non-null.
	 */
	public static String getDescontoFinParceiro(BigDecimal vlrDesdob,
			BigDecimal descFinPar) {
		return new DecimalFormat("#,##0.00;(#,##0.00)")
		.format(vlrDesdob.doubleValue() * descFinPar.doubleValue() / 100.0D);
	}

	/**
	 * A null value gives a single space. Otherwise the text is the double form, so 123 becomes
	 * "123.0".
	 */
	public static String getDigito(BigDecimal numDupl) {
		return new String(numDupl == null ? " " : String.valueOf(numDupl.doubleValue()));
	}

	/**
	 * Only tipPessoa "F" keeps the registration, with null treated as empty. Every other type gets
	 * 16 blanks. tipPessoa must be non-null.
	 */
	public static String getInscEstadual(String tipPessoa, String inscEstad) {
		return tipPessoa.equals("F") ? StringUtils.padr(inscEstad == null ? "" : inscEstad, 16) : StringUtils.padr("", 16);
	}

	/**
	 * A null rate counts as 0. taxaPerman is a percentage, so 1000 at 0.33 gives 3.30.
	 */
	public static String getJuroDia(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		double taxa = taxaPerman == null ? 0.0D : taxaPerman.doubleValue() / 100.0D;

		double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrJuro);
	}

	/**
	 * This pairs with getJuroIncluso. When tipJuro is "1" the interest is reported as included and
	 * the extra value is 0.00. Any other value reports it as extra.
	 */
	public static String getJuroExtraNota(String tipJuro, BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(tipJuro.equals("1") ? BigDecimalUtil.valueOf(0L).doubleValue() : vlrJuro.doubleValue());
	}

	public static String getJuroIncluso(String tipJuro, BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(tipJuro.equals("1") ? vlrJuro.doubleValue() : BigDecimalUtil.valueOf(0L).doubleValue());
	}

	/**
	 * A null percentage counts as 0. For example, 2 percent of 150 gives 3.00.
	 */
	public static String getMulta(BigDecimal vlrDesdob, BigDecimal percMulta) {
		double pMulta = percMulta == null ? 0.0D : percMulta.doubleValue() / 100.0D;
		double vlrMulta = vlrDesdob.doubleValue() * pMulta;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrMulta);
	}

	/**
	 * A zero installment gives 0.00 instead of dividing by zero. For example, 5 / 200 * 100 gives
	 * 2.50.
	 */
	public static String getPercDesconto(BigDecimal vlrDesdob,
			BigDecimal vlrDesc) {
		double percDesconto = 0.0D;
		if (vlrDesdob.doubleValue() != 0.0D) {
			percDesconto = vlrDesc.doubleValue() / vlrDesdob.doubleValue() * 100.0D;
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(percDesconto);
	}

	public static String getVendaMaisJuro(BigDecimal vlrDesdob,
			BigDecimal vlrJuro) {
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrDesdob.doubleValue() + vlrJuro.doubleValue());
	}

	/**
	 * Only tipJuro values other than "1" add the interest, which mirrors getVendaMaisJuroIncluso.
	 */
	public static String getVendaMaisJuroExtraNota(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComExtraNota = 0.0D;
		if (tipJuro.equals("1")) {
			venComExtraNota = vlrDesdob.doubleValue();
		} else {
			venComExtraNota = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(venComExtraNota);
	}

	public static String getVendaMaisJuroIncluso(String tipJuro,
			BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComJuroIncluso = 0.0D;
		if (tipJuro.equals("1")) {
			venComJuroIncluso = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		} else {
			venComJuroIncluso = vlrDesdob.doubleValue();
		}
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(venComJuroIncluso);
	}

	/**
	 * Writes CODCTABCOINT only when fin.grava.conta.boleto is on and an account was recorded.
	 * Otherwise finVO is left unchanged.
	 */
	public static void verificarContaBoleto(Boleto boleto, DynamicVO finVO)
			throws Exception {
		if (((Boolean) MGECoreParameter.getParameter("fin.grava.conta.boleto")).booleanValue()) {
			if (boleto.getCodContaUtilizada() == null)
				return;
			finVO.setProperty("CODCTABCOINT", boleto.getCodContaUtilizada());
		}
	}

	private static String buscaBairro(Connection conn, int codBai)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBAI");
			sqlBuf.append(" FROM TSIBAI");
			sqlBuf.append(new StringBuilder().append(" WHERE CODBAI = ").append(codBai).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBAI");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaBanco(Connection conn, int codBco)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBCO, ABREVIATURA");
			sqlBuf.append(" FROM TSIBCO");
			sqlBuf.append(new StringBuilder().append(" WHERE CODBCO = ").append(codBco).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBCO");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaCidade(Connection conn, int codCid)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(new StringBuilder().append(" WHERE CODCID = ").append(codCid).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMECID");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	/**
	 * Returns null when no TSIEND row matches. Type and name are trimmed before use.
	 */
	private static Endereco buscaEndereco(Connection conn, int codEnd)
			throws Exception {
		Endereco endereco = null;
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT TIPO, NOMEEND");
			sqlBuf.append(" FROM TSIEND");
			sqlBuf.append(new StringBuilder().append(" WHERE CODEND = ").append(codEnd).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				endereco = new Endereco();
				endereco.tipo = StringUtils.trim(rset.getString("TIPO"));
				endereco.nomeEnd = StringUtils.trim(rset.getString("NOMEEND"));
			}
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
		return endereco;
	}

	/**
	 * Does a two-step lookup. The city's UF column is used as CODUF in TSIUFS, and that table's UF
	 * value is what is returned. The result set variable is reused for the second query. Returns
	 * null when either the city or the state row is missing.
	 */
	private static String buscaEstado(Connection conn, int codCid)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT UF");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(new StringBuilder().append(" WHERE CODCID = ").append(codCid).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				// The inner statement is closed in its own finally so it is released even on the
				// early return.
				PreparedStatement sqlPreparedStatement2 = null;
				try {
					sqlBuf = new StringBuffer(128);
					sqlBuf.append(" SELECT UF");
					sqlBuf.append(" FROM TSIUFS");
					sqlBuf.append(new StringBuilder().append(" WHERE CODUF = ").append(rset.getString("UF")).toString());
					sqlPreparedStatement2 = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
					rset = sqlPreparedStatement2.executeQuery();
					if (rset.next()) {
						return rset.getString("UF");
					}
				} finally {
					if (sqlPreparedStatement2 != null)
						sqlPreparedStatement2.close();
				}
			}
			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static String buscaRegiao(Connection conn, int codReg)
			throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEREG");
			sqlBuf.append(" FROM TSIREG");
			sqlBuf.append(new StringBuilder().append(" WHERE CODREG = ").append(codReg).toString());
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEREG");
			}

			return null;
		} finally {
			if (sqlPreparedStatement != null)
				sqlPreparedStatement.close();
		}
	}

	private static Object getParameter(Connection conn, String chave,
			String tipo) throws Exception {
		return getParameter(conn, chave, BigDecimal.ZERO, tipo);
	}
}
