package br.com.meldaria.modelcore.comercial.processors;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import javax.jms.MessageFormatException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private DynamicVO cabVO;

	private DynamicVO topVO;

	private StringBuffer tgfser;

	private StringBuffer tgfite;

	private StringBuffer tgfiteOrigem;

	private StringBuffer tgfmp;

	private StringBuffer tgfiteAgrupaProd;

	private StringBuffer tgfiteLocal;

	private StringBuffer tgfiteControle;

	private TextPlainProcessor.PreparedTextPlain pTextPlain;

	private int tamLinhaObsImpressao = 0;

	private int ordem;

	private class DadosAliquota {
		BigDecimal aliq;

		BigDecimal redBase;

	}

	private Object getValorCampoQuebra(ResultSet rs) throws Exception {
		Object obj = null;
		// Only orders 2, 4, 5, 6, 7 and 8 can drive a group break; any other order is registered
		// as an error and thrown. Orders 5 and 7 both break on the origin location.
		switch (ordem) {
		case 2:
			obj = rs.getObject("LOCALIZACAO");
			break;
		case 4:
			// With resale kits, the break is by whether the item is a kit component
			if (temKitRevenda()) {
				// Yields a Boolean that is true when the item is not a kit component (USOPROD
				// other than 'D').
				obj = !"D".equals(rs.getString("USOPROD"));
				break;
			}
			obj = rs.getObject("CODGRUPOPROD");
			break;
		case 5:
		case 7:
			obj = rs.getObject("CODLOCALORIG");
			break;
		case 6:
			obj = rs.getObject("CODEXEC");
			break;
		case 8:
			obj = rs.getObject("DESCMAX");
			break;
		default:
			throw (MessageFormatException) SKError.registry(TSLevel.ERROR, "CORE_E05663",
					new MessageFormatException(
							"Para quebrar por grupo é necessário que a ordem escolhida seja 2, 4, 5, 6, 7 ou 8!"));
		}
		// A null break value becomes "", so comparing consecutive rows never meets a null.
		if (obj == null)
			obj = "";
		return obj;
	}

	/**
	 * Reads a classpath resource relative to baseClass. A missing resource is registered and
	 * thrown as IllegalArgumentException.
	 */
	private String loadSql(Class baseClass, String resourcePath) throws Exception {
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		StringBuffer sqlBuf = new StringBuffer();
		if (inStream == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04128",
					new IllegalArgumentException("Arquivo de SQL não encontrado: " + baseClass.getName() + " -> "
							+ resourcePath));
		byte[] buf = new byte[1024];
		while (true) {
			int readen = inStream.read(buf);
			if (readen <= 0)
				break;
			// Each 1024-byte chunk is decoded on its own; this is sound only because ISO-8859-1
			// maps one byte to one character, so no character can be split across chunks.
			sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		return sqlBuf.toString();
	}

	private void carregaQuerysOriginais() throws Exception {
		this.tgfiteOrigem = new StringBuffer(loadSql(LoaderSql.class, "tgfiteOrigem.sql"));
		this.tgfser = new StringBuffer(loadSql(LoaderSql.class, "tgfser.sql"));
		this.tgfmp = new StringBuffer(loadSql(LoaderSql.class, "tgfmp.sql"));
		this.tgfiteAgrupaProd = new StringBuffer(loadSql(LoaderSql.class, "tgfiteAgrupaProd.sql"));
		this.tgfiteLocal = new StringBuffer(loadSql(LoaderSql.class, "tgfiteLocal.sql"));
		this.tgfiteControle = new StringBuffer(loadSql(LoaderSql.class, "tgfiteControle.sql"));
		String tipImpKit = this.topVO.asString("TIPOIMPKIT");
		// An empty TIPOIMPKIT or 'P' leaves ${campo.usoprod.kit} untouched. 'K' drops kit
		// component rows (USOPROD 'D'), and 'C' drops items that are the origin of a TGFVAR link
		// inside the same note.
		if (!StringUtils.isEmpty(tipImpKit) && !"P".equals(tipImpKit)) {
			if ("K".equals(tipImpKit)) {
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteOrigem, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteLocal, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfiteControle, true);
				StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", this.tgfmp, true);
			} else if ("C".equals(tipImpKit)) {
				StringBuffer strIsKit = new StringBuffer();
				strIsKit.append("AND NOT EXISTS( SELECT 1");
				strIsKit.append(" FROM TGFVAR VAR");
				strIsKit.append(" WHERE VAR.NUNOTA = I.NUNOTA");
				strIsKit.append(" AND VAR.NUNOTAORIG = VAR.NUNOTA");
				strIsKit.append(" AND VAR.SEQUENCIAORIG = I.SEQUENCIA)");
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteOrigem, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteLocal, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfiteControle, true);
				StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), this.tgfmp, true);
			} else if ("T".equals(tipImpKit)) {
			}
		}
		// With raw-material printing on, items with USOPROD 'M' are filtered out of every item
		// query.
		if (this.pTextPlain.getImprimeMP()) {
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteOrigem, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteLocal, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfiteControle, true);
			StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", this.tgfmp, true);
		}
		// The working item query is copied only after every placeholder substitution, so it starts
		// from the adjusted text while tgfiteOrigem keeps that same text for later copies. Moving
		// this line above the replacements would leave the placeholders in it.
		this.tgfite = new StringBuffer(this.tgfiteOrigem);
	}

	private void carregaVariaveisComNameSpace() throws Exception {
		// A missing code in the header is looked up as zero rather than skipped.
		variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFCAB");
		variaveisComNameSpace("SELECT * FROM TCSCON WHERE NUMCONTRATO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUMCONTRATO") }, "TCSCON");
		variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODEMP") }, "TSIEMP");
		variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFFIN");
		variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC") }, "TGFPAR");
		variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC") }, "TGFCPL");
		variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARC"), this.cabVO.asBigDecimalOrZero("CODCONTATO") },
				"TGFCTT");
		variaveisComNameSpace("SELECT * FROM TGFNCT WHERE NUNOTA = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") }, "TGFNCT");
		variaveisComNameSpace("SELECT * FROM TGFOBS WHERE CODOBSPADRAO = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODOBSPADRAO") }, "TGFOBS");
		variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODCENCUS") }, "TSICUS");
		variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPROJ") }, "TCSPRJ");
		// The operation type and sale type are read at the DHALTER stored in the header, so the
		// printed data follows the version in force when the note was made.
		variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODTIPOPER"), this.cabVO.asTimestamp("DHTIPOPER") },
				"TGFTOP");
		variaveisComNameSpace("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODTIPVENDA"), this.cabVO.asTimestamp("DHTIPVENDA") },
				"TGFTPV");
		variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODVEND") }, "TGFVEN");
		// TGFPAR is read a second time by the carrier code and exposed under the QUETRANSP
		// namespace, apart from the partner's own TGFPAR data.
		variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?",
				new Object[] { this.cabVO.asBigDecimalOrZero("CODPARCTRANSP") }, "QUETRANSP");
	}

	private void clearObservacao(String varObservacao) throws Exception {
		// Fills variables varObservacao1 to varObservacao12 with blank lines of the configured
		// print width.
		String s = StringUtils.padr("", this.tamLinhaObsImpressao);
		for (int i = 1; i <= 12; i++)
			this.env.putVariable(varObservacao + i, s);
	}

	private DadosAliquota getAliquota(ResultSet rsItem) throws Exception {
		DadosAliquota dadosAliquota = new DadosAliquota();
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")) });
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" I.CODTRIB,");
			buf.append(" I.ALIQUOTA AS ALIQ,");
			buf.append(" I.REDBASE,");
			buf.append(" I.ALIQFRETE,");
			buf.append(" I.REDBASEFRETE,");
			buf.append(" I.MARGLUCRO,");
			buf.append(" I.ALIQSUBTRIB,");
			buf.append(" P.PRIORIDADE,");
			buf.append("  I.CODOBSPADRAO AS CODOBS,");
			buf.append(" I.REPREDBASE");
			buf.append(" FROM TGFICM I, TGFPRI P");
			buf.append(" WHERE I.UFORIG = :CODUFORIG");
			buf.append("  AND I.UFDEST = :CODUFDEST");
			buf.append(" AND I.TIPRESTRICAO = P.TIPRESTRICAO1");
			buf.append(" AND I.TIPRESTRICAO2 = P.TIPRESTRICAO2");
			buf.append(" AND ( (I.TIPRESTRICAO = 'P' AND I.CODRESTRICAO = :CODPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'G' AND I.CODRESTRICAO = :CODGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'T' AND I.CODRESTRICAO = :CODTIPPARC) OR");
			buf.append(" (I.TIPRESTRICAO = 'O' AND I.CODRESTRICAO = :CODTIPOPER) OR");
			buf.append(" (I.TIPRESTRICAO = 'C' AND I.CODRESTRICAO = :CIDORIGEM) OR");
			buf.append(" (I.TIPRESTRICAO = 'D' AND I.CODRESTRICAO = :CIDDESTINO) OR");
			buf.append(" (I.TIPRESTRICAO = 'E' AND I.CODRESTRICAO = :GIPARC) OR");
			buf.append(" (I.TIPRESTRICAO = 'I' AND I.CODRESTRICAO = :GIPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'K' AND I.CODRESTRICAO = :GIPROD2) OR");
			buf.append(" (I.TIPRESTRICAO = 'M' AND I.CODRESTRICAO = :CODEMP) OR");
			buf.append(" (I.TIPRESTRICAO = 'J' AND I.CODRESTRICAO = :GIGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO = 'R' AND I.CODRESTRICAO = :TARENRO) OR");
			buf.append(" (I.TIPRESTRICAO = 'U' AND I.CODRESTRICAO = :CODCFO) OR");
			buf.append(" (I.TIPRESTRICAO = 'Q' AND I.CODRESTRICAO = :NUFOP) OR");
			buf.append(" (I.TIPRESTRICAO = 'S') )");
			buf.append(" AND ( (I.TIPRESTRICAO2 = 'P' AND I.CODRESTRICAO2 = :CODPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'G' AND I.CODRESTRICAO2 = :CODGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'T' AND I.CODRESTRICAO2 = :CODTIPPARC) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'O' AND I.CODRESTRICAO2 = :CODTIPOPER) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'C' AND I.CODRESTRICAO2 = :CIDORIGEM) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'D' AND I.CODRESTRICAO2 = :CIDDESTINO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'E' AND I.CODRESTRICAO2 = :GIPARC) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'I' AND I.CODRESTRICAO2 = :GIPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'K' AND I.CODRESTRICAO2 = :GIPROD2) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'M' AND I.CODRESTRICAO2 = :CODEMP) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'J' AND I.CODRESTRICAO2 = :GIGRUPOPROD) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'R' AND I.CODRESTRICAO2 = :TARENRO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'U' AND I.CODRESTRICAO2 = :CODCFO) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'Q' AND I.CODRESTRICAO2 = :NUFOP) OR");
			buf.append(" (I.TIPRESTRICAO2 = 'S') )");
			// Rows come in ascending PRIORIDADE and only the first is used, so the best-ranked
			// matching rule wins. Restriction 'S' matches every item.
			buf.append(" ORDER BY P.PRIORIDADE");
			// Origin and destination UF both come from the company's city, so only rules with
			// equal origin and destination can match. The origin and destination city parameters
			// are also the same company city.
			sql.setNamedParameter("CODUFORIG", this.cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
			sql.setNamedParameter("CODUFDEST", this.cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
			sql.setNamedParameter("CODPROD", produtoVO.asBigDecimalOrZero("CODPROD"));
			sql.setNamedParameter("CODGRUPOPROD", produtoVO.asBigDecimalOrZero("CODGRUPOPROD"));
			sql.setNamedParameter("GIPROD", produtoVO.asBigDecimalOrZero("GRUPOICMS"));
			sql.setNamedParameter("GIGRUPOPROD", produtoVO.asBigDecimalOrZero("GrupoProduto.GRUPOICMS"));
			// Partner type, operation type and TARENRO are fixed at zero, so rules on those
			// restrictions match only a code of zero.
			sql.setNamedParameter("CODTIPPARC", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("CODTIPOPER", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("TARENRO", BigDecimalUtil.ZERO_VALUE);
			sql.setNamedParameter("CIDORIGEM", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
			sql.setNamedParameter("CIDDESTINO", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
			// With -1 here, 'E' restrictions match only rules whose code is -1.
			sql.setNamedParameter("GIPARC", Integer.valueOf(-1));
			sql.setNamedParameter("GIPROD2", produtoVO.asBigDecimalOrZero("GRUPOICMS2"));
			sql.setNamedParameter("CODEMP", this.cabVO.asBigDecimalOrZero("CODEMP"));
			sql.setNamedParameter("CODCFO", (rsItem.getBigDecimal("CODCFO") != null) ? rsItem.getBigDecimal("CODCFO")
					: Integer.valueOf(0));
			// The item's fiscal operation takes precedence over the header's
			BigDecimal nufop = BigDecimal.ZERO;
	        // NUFOP is chosen in order: the item's value when the result set has that column and
	        // it is non-zero, then the header's non-zero value, else zero.
	        if ((findColum(rsItem, "NUFOP")) && (rsItem.getBigDecimal("NUFOP") != null) && (rsItem.getBigDecimal("NUFOP").intValue() != 0))
	          nufop = rsItem.getBigDecimal("NUFOP");
	        else if (this.cabVO.asBigDecimalOrZero("NUFOP").intValue() != 0) {
	          nufop = this.cabVO.asBigDecimalOrZero("NUFOP");
	        }
	        sql.setNamedParameter("NUFOP", nufop);
			ResultSet rset = sql.executeQuery(buf);
			if (rset.next()) {
				dadosAliquota.aliq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ALIQ"));
				dadosAliquota.redBase = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("REDBASE"));
			} else {
				dadosAliquota.aliq = BigDecimal.ZERO;
				dadosAliquota.redBase = BigDecimal.ZERO;
			}
		} finally {
			// The JDBC session is closed even when a lookup or the query throws.
			if (jdbc != null)
				jdbc.closeSession();
		}
		return dadosAliquota;
	}

}
