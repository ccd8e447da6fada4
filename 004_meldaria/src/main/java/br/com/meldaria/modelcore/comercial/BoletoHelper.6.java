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
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BoletoHelper {
	private ConfiguracaoBoleto configBoleto;

	private static class Endereco {
		String nomeEnd = "";
		String tipo = "";
	}

	// Tells whether the current row no longer belongs to the group of the previous boleto.
	private boolean quebraAgrupamento(BigDecimal codParc, Timestamp dtVenc, BigDecimal numDupl, String nossoNum, String linhaDig, String codBarra, BigDecimal nuFin, ResultSet rs) throws Exception {
		boolean result = true;
		// On a reprint of type "T", a boleto is defined by its nosso número, barcode and digitable
		// line. A change in any of the three starts a new boleto, and null and empty count as
		// equal.
		if (this.configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(this.configBoleto.tipoReimpressao)) {
			result = (!StringUtils.getNullAsEmpty(nossoNum).equals(StringUtils.getNullAsEmpty(rs.getString("NOSSONUM"))) || !StringUtils.getNullAsEmpty(codBarra).equals(StringUtils.getNullAsEmpty(rs.getString("CODIGOBARRA"))) || !StringUtils.getNullAsEmpty(linhaDig).equals(StringUtils.getNullAsEmpty(rs.getString("LINHADIGITAVEL"))));
		} else if ("S".equals(rs.getString("IMPAGRUPFIN"))) {
			result = true;
		} else {
			// Rows are compared by intValue, so these keys match only on their integer part. An
			// agrupamento value outside 1 to 5 leaves result true, and every row starts its own
			// boleto.
			switch(this.configBoleto.agrupamentoBoleto) {
			case 1:
				result = (nuFin.intValue() != rs.getBigDecimal("NUFIN").intValue());
				break;
			case 2:
				// A null dtVenc always breaks, so a first row with no previous due date opens a
				// new group.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue() || dtVenc == null || dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime());
				break;
			case 3:
				// A null NUMDUPL in the row is compared as zero.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue() || dtVenc == null || dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime() || numDupl.intValue() != BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMDUPL")).intValue());
				break;
			case 4:
				// An empty or null nosso número always breaks, so such titles are never grouped
				// together.
				result = ("".equals(nossoNum) || rs.getString("NOSSONUM") == null || !nossoNum.equals(rs.getString("NOSSONUM")));
				break;
			case 5:
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue());
			}
		}

		return result;
	}

	private Map<String, Object> buildMapParameters(Connection conn) throws Exception {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("REPORT_CONNECTION", conn);
		parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		// PDATSIS comes from TimeUtils.getToday, while PDHSIS carries the full current moment.
		parameters.put("PDATSIS", new java.util.Date(TimeUtils.getToday()));
		parameters.put("PDHSIS", new java.util.Date());
		String pastaModelos = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("os.diretorio.modelos"));
		parameters.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		parameters.put("PVER_RENEGOCIADAS", this.configBoleto.dupRenegociadas);
		parameters.put("PTIPAGRUPAMENTO", BigDecimal.valueOf(this.configBoleto.agrupamentoBoleto));
		parameters.put("PARAM_VLR_LIQ_BOLETA", MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta"));
		return parameters;
	}

	private NativeSql buildSqlBoletos(String inFinanceiros, JdbcWrapper jdbc) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(BoletoHelper.class, "queBoletos.sql");
		addCamposAdicionaisQuery(nativeSql.getSqlBuf());
		// The title list is pasted into the SQL text as given, so the caller must pass a valid SQL
		// list.
		StringUtils.replaceString("${titulos.lista}", inFinanceiros, nativeSql.getSqlBuf(), true);
		addOrdemSqlBoletos(nativeSql.getSqlBuf());
		return nativeSql;
	}

	/**
	 * Grouping only compares each row with the one before it, so this ORDER BY must keep rows of
	 * one group adjacent. Its keys follow the break keys in quebraAgrupamento for each agrupamento
	 * value.
	 */
	private void addOrdemSqlBoletos(StringBuffer queBoletos) {
		// Only the reprint "T" case with a partner order other than 1, 2 or 3 uses the reprint
		// ordering. Otherwise the normal grouping order is used, with the partner order fields
		// placed first.
		if (this.configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(this.configBoleto.tipoReimpressao) && this.configBoleto.tipoOrdemParceiro != 3 && this.configBoleto.tipoOrdemParceiro != 2 && this.configBoleto.tipoOrdemParceiro != 1) {
			if (this.configBoleto.tipoOrdemParceiro == 4) {
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.DTVENC", queBoletos, true);
			} else {
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.NOSSONUM,FIN.CODIGOBARRA,FIN.LINHADIGITAVEL, FIN.DTVENC, FIN.DESDOBRAMENTO", queBoletos, true);
			}
		} else {
			String strOrdParceiro;
			switch(this.configBoleto.tipoOrdemParceiro) {
			case 1:
				strOrdParceiro = "PAR.CODPARC, PAR.NOMEPARC, ";
				break;
			case 2:
				strOrdParceiro = "PAR.NOMEPARC, PAR.CODPARC, ";
				break;
			case 3:
				strOrdParceiro = "PAR.RAZAOSOCIAL, PAR.CODPARC, ";
				break;
			default:
				strOrdParceiro = "";
			}

			switch(this.configBoleto.agrupamentoBoleto) {
			case 1:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC, FIN.NUFIN, FIN.DESDOBRAMENTO", queBoletos, true);
				break;
			case 2:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC", queBoletos, true);
				break;
			case 3:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.DTVENC, FIN.CODPARC, FIN.NUMDUPL, FIN.DESDOBDUPL", queBoletos, true);
				break;
			case 4:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY FIN.CODEMP, " + strOrdParceiro + "FIN.NOSSONUM, FIN.NUMNOTA, FIN.DESDOBRAMENTO, FIN.DTVENC", queBoletos, true);
				break;
			case 5:
				StringUtils.replaceString("${campos.ordem}", "ORDER BY  " + strOrdParceiro + "FIN.CODPARC, FIN.DTVENC", queBoletos, true);
			}
		}

	}

	public static String buscaDadosConta(Connection conn, BigDecimal codBco, BigDecimal codConta, String campo) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			// A nonzero internal account is looked up directly. Otherwise the bank's account
			// flagged as default for boleto emission is used. Only the first row is read.
			if (codConta != null && codConta.intValue() != 0) {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO,CODAGE");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(" WHERE (CODCTABCOINT = " + codConta.intValue() + ")");
			} else {
				sqlBuf.append(" SELECT CARTEIRA,DESCRICAO,CODCTABCO,CONVENIO,CODAGE");
				sqlBuf.append(" FROM TSICTA");
				sqlBuf.append(" WHERE (CODBCO = " + codBco.intValue() + " AND CTADEFEMIBOL = 'S')");
			}

			// 1003 and 1007 are the JDBC constants for a forward-only, read-only result set.
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				if (campo.equals("CARTEIRA")) {
					// getInt returns 0 for NULL, so a missing carteira comes back as "0".
					return String.valueOf(rset.getInt("CARTEIRA") == 0 ? 0 : rset.getInt("CARTEIRA"));
				}

				if (campo.equals("DESCRICAO")) {
					return StringUtils.getNullAsEmpty(rset.getString("DESCRICAO"));
				}

				if (campo.equals("CODCTABCO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CODCTABCO"));
				}

				if (campo.equals("CONVENIO")) {
					return StringUtils.getNullAsEmpty(rset.getString("CONVENIO"));
				}

				if (campo.equals("CODAGE")) {
					return StringUtils.getNullAsEmpty(rset.getString("CODAGE"));
				}
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		// No matching row, or a campo name not listed above, yields an empty string.
		return "";
	}

	public static String buscaUsuario(Connection conn, int codUsu) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		String nomeUsuario;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEUSU");
			sqlBuf.append(" FROM TSIUSU");
			sqlBuf.append(" WHERE CODUSU = " + codUsu);
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				// This returns null when the user exists but NOMEUSU is null, and "" when no user
				// row exists.
				return rset.getString("NOMEUSU");
			}

			nomeUsuario = "";
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		return nomeUsuario;
	}

	public static String formataBairro(Connection conn, BigDecimal codBai) throws Exception {
		if (codBai == null) {
			codBai = BigDecimal.ZERO;
		}

		if (codBai.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String bairro = buscaBairro(conn, codBai.intValue());
			return bairro == null ? StringUtils.padr("", 20) : StringUtils.padr(bairro, 20);
		}
	}

	public static String formataBanco(Connection conn, BigDecimal codBco) throws Exception {
		if (codBco == null) {
			codBco = BigDecimal.ZERO;
		}

		if (codBco.intValue() == 0) {
			return StringUtils.padr("", 40);
		} else {
			String banco = buscaBanco(conn, codBco.intValue());
			return banco == null ? StringUtils.padr("", 40) : StringUtils.padr(banco, 40);
		}
	}

	public static String formataCidade(Connection conn, BigDecimal codCid) throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}

		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String cidade = buscaCidade(conn, codCid.intValue());
			// A found city name is returned as stored, without padding to 20.
			return cidade == null ? StringUtils.padr("", 20) : cidade;
		}
	}

	public static String formataCodParc(BigDecimal codParc) {
		return codParc != null ? (new StringFormat()).format(String.valueOf(codParc.intValue()), "#######") : "";
	}

	public static BigDecimal getValorBoleto(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) throws Exception {
		// A true parameter means the fee is included ("S").
		String paramtaxBolNot = ((Boolean)MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue() ? "S" : "N";
		return getValorBoleto(tipJuro, paramtaxBolNot, vlrDesdob, vlrJuro);
	}

	/**
	 * Interest is added only when tipJuro is "2", the interest is positive and the fee is not
	 * included ("N"). For example, 100 plus 2.5 gives 102.5. The arithmetic is done in double.
	 */
	public static BigDecimal getValorBoleto(String tipJuro, String taxbol, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double vlrBoleto = vlrDesdob.doubleValue();
		if (tipJuro.equals("2") && vlrJuro.doubleValue() > 0.0D && taxbol.equals("N")) {
			vlrBoleto = vlrJuro.doubleValue() + vlrDesdob.doubleValue();
		}

		return BigDecimal.valueOf(vlrBoleto);
	}

	public static String formataEndereco(Connection conn, BigDecimal codEnd, String numEnd, String complemento) throws Exception {
		if (codEnd == null) {
			codEnd = BigDecimal.ZERO;
		}

		if (complemento == null) {
			complemento = StringUtils.getNullAsEmpty(complemento);
		}

		if (numEnd == null) {
			numEnd = StringUtils.getNullAsEmpty(numEnd);
		}

		// The width comes from a parameter. With no address code, only the complement is padded to
		// that width.
		int tamEndereco = MGECoreParameter.getParameterAsInt("com.tamanho.endereco.parceiro.txt");
		if (codEnd.intValue() == 0) {
			return StringUtils.padr(complemento, tamEndereco);
		} else {
			Endereco endereco = buscaEndereco(conn, codEnd.intValue());
			// With tipo "R", name "FLORES", number "10" and an empty complement, this gives "R
			// FLORES,10 " padded to the width.
			return endereco == null ? StringUtils.padr(complemento, tamEndereco) : StringUtils.padr(endereco.tipo + " " + endereco.nomeEnd + "," + numEnd + " " + complemento, tamEndereco);
		}
	}

	public static String formataEstado(Connection conn, BigDecimal codCid) throws Exception {
		if (codCid == null) {
			codCid = BigDecimal.ZERO;
		}

		if (codCid.intValue() == 0) {
			return StringUtils.padr("", 2);
		} else {
			String estado = buscaEstado(conn, codCid.intValue());
			return estado == null ? StringUtils.padr("", 2) : StringUtils.padr(estado, 2);
		}
	}

	public static String formataRegiao(Connection conn, BigDecimal codReg) throws Exception {
		if (codReg == null) {
			codReg = BigDecimal.ZERO;
		}

		if (codReg.intValue() == 0) {
			return StringUtils.padr("", 20);
		} else {
			String regiao = buscaRegiao(conn, codReg.intValue());
			return regiao == null ? StringUtils.padr("", 20) : StringUtils.padr(regiao, 20);
		}
	}

	public static String getDescontoFinParceiro(BigDecimal vlrDesdob, BigDecimal descFinPar) {
		// Negative values are shown in parentheses. Separators follow the default locale.
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrDesdob.doubleValue() * descFinPar.doubleValue() / 100.0D);
	}

	public static String getDigito(BigDecimal numDupl) {
		// This gives the double text of the number, e.g. 123 becomes "123.0", and a single blank
		// for null.
		return new String(numDupl == null ? " " : String.valueOf(numDupl.doubleValue()));
	}

	public static String getInscEstadual(String tipPessoa, String inscEstad) {
		// Only tipPessoa "F" prints the state registration. Other types get 16 blanks.
		return tipPessoa.equals("F") ? StringUtils.padr(inscEstad == null ? "" : inscEstad, 16) : StringUtils.padr("", 16);
	}

	public static String getJuroDia(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		// taxaPerman is a percentage, so 1000 at 0.5 gives 5.00. A null rate gives 0.00.
		double taxa = taxaPerman == null ? 0.0D : taxaPerman.doubleValue() / 100.0D;
		double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrJuro);
	}

	public static String getJuroExtraNota(String tipJuro, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(tipJuro.equals("1") ? BigDecimalUtil.valueOf(0L).doubleValue() : vlrJuro.doubleValue());
	}

	public static String getJuroIncluso(String tipJuro, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(tipJuro.equals("1") ? vlrJuro.doubleValue() : BigDecimalUtil.valueOf(0L).doubleValue());
	}

	public static String getMulta(BigDecimal vlrDesdob, BigDecimal percMulta) {
		// percMulta is a percentage, so 200 at 2 gives 4.00.
		double pMulta = percMulta == null ? 0.0D : percMulta.doubleValue() / 100.0D;
		double vlrMulta = vlrDesdob.doubleValue() * pMulta;
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrMulta);
	}

	public static String getPercDesconto(BigDecimal vlrDesdob, BigDecimal vlrDesc) {
		double percDesconto = 0.0D;
		// A zero installment value yields 0.00 instead of dividing by zero. For example, 10 off
		// 200 gives 5.00.
		if (vlrDesdob.doubleValue() != 0.0D) {
			percDesconto = vlrDesc.doubleValue() / vlrDesdob.doubleValue() * 100.0D;
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(percDesconto);
	}

	public static String getVendaMaisJuro(BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(vlrDesdob.doubleValue() + vlrJuro.doubleValue());
	}

	public static String getVendaMaisJuroExtraNota(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComExtraNota = 0.0D;
		// With tipJuro "1", interest is already included, so it is not added to the extra-note
		// total.
		if (tipJuro.equals("1")) {
			venComExtraNota = vlrDesdob.doubleValue();
		} else {
			venComExtraNota = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(venComExtraNota);
	}

	public static String getVendaMaisJuroIncluso(String tipJuro, BigDecimal vlrDesdob, BigDecimal vlrJuro) {
		double venComJuroIncluso = 0.0D;
		if (tipJuro.equals("1")) {
			venComJuroIncluso = vlrDesdob.doubleValue() + vlrJuro.doubleValue();
		} else {
			venComJuroIncluso = vlrDesdob.doubleValue();
		}

		return (new DecimalFormat("#,##0.00;(#,##0.00)")).format(venComJuroIncluso);
	}

	public static void verificarContaBoleto(Boleto boleto, DynamicVO finVO) throws Exception {
		// The account is written only when the parameter is on and the boleto used an account.
		// Otherwise finVO is left unchanged.
		if ((Boolean)MGECoreParameter.getParameter("fin.grava.conta.boleto") && boleto.getCodContaUtilizada() != null) {
			finVO.setProperty("CODCTABCOINT", boleto.getCodContaUtilizada());
		}

	}

	private static String buscaBairro(Connection conn, int codBai) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		String nomeBairro;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBAI");
			sqlBuf.append(" FROM TSIBAI");
			sqlBuf.append(" WHERE CODBAI = " + codBai);
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), 1003, 1007);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				return rset.getString("NOMEBAI");
			}

			// A missing neighbourhood returns null, which callers turn into blanks.
			nomeBairro = null;
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}

		}

		return nomeBairro;
	}
}
