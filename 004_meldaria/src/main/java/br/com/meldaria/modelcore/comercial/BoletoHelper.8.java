package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BoletoHelper {
	private static EntityFacade dwfEntityFacade;

	private ConfiguracaoBoleto configBoleto;

	/**
	 * Retornar o total de multa do titulo.
	 */
	public static BigDecimal getTotMultas(Connection conn, BigDecimal nuFin) throws Exception {
		// When the net-value parameter is on, fines are reported as zero.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal totMultas = BigDecimal.ZERO;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRMULTA, VLRMULTANEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parâmetros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {

				// A null fine column counts as zero, and a missing title also gives zero.
				totMultas = totMultas.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")));
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return totMultas;
	}

	public static BigDecimal getTotComJurl(Connection conn, BigDecimal nuFin) throws Exception {
		BigDecimal totDupl = getTotDupl(conn, nuFin);

		// When the net-value parameter is on, interest is not added and the plain duplicate total
		// is returned.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return totDupl;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJurl = 0;
		double totLiqComJuros = 0;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRJURO");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os param. de pesquisa.
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				// Interest is taken as an absolute value, so a negative VLRJURO still raises the
				// total.
				if (rset.getDouble("VLRJURO") < 0) {
					totJurl = rset.getDouble("VLRJURO") * -1;

				} else {
					totJurl = rset.getDouble("VLRJURO");
				}
			}
			// The sum is done in double, so the result can carry binary rounding, as 0.1 plus 0.2
			// gives 0.30000000000000004.
			totLiqComJuros = totDupl.doubleValue() + totJurl;

		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totLiqComJuros);
	}

	/**
	 * Retorna o valor liquido do titulo.
	 */
	public static BigDecimal getTotDuplLiquido(Connection conn, BigDecimal nuFin) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal vlrLiquido = BigDecimal.ZERO;
		BigDecimal vlrBruto = BigDecimal.ZERO;
		BigDecimal vlrDescontos = BigDecimal.ZERO;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRDESDOB, TIPMULTA, VLRMULTA, TIPJURO, VLRJURO, DESPCART, VLRVENDOR, VLRMULTANEGOC, VLRJURONEGOC");
			sqlBuf.append(" ,VLRVARCAMBIAL, VLRDESC, IRFRETIDO, VLRIRF, ISSRETIDO, VLRISS, INSSRETIDO, VLRINSS, CARTAODESC, VLRMULTALIB, VLRJUROLIB");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {

				// Fine and interest enter the gross value only when their type is 1, while
				// negotiated fine and interest always enter.
				vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"))).add((rset.getInt("TIPMULTA") == 1) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA")) : BigDecimal.ZERO)
						.add((rset.getInt("TIPJURO") == 1) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURO")) : BigDecimal.ZERO).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DESPCART")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDOR"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURONEGOC")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostos(conn, nuFin))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVARCAMBIAL")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostosMensais(conn, nuFin)));

				// Retained IRF, ISS and INSS are discounted only when their flag is exactly "S";
				// released fine and interest are also discounted.
				vlrDescontos = vlrDescontos.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC"))).add("S".equals(rset.getString("IRFRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIRF")) : BigDecimal.ZERO)
						.add("S".equals(rset.getString("ISSRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRISS")) : BigDecimal.ZERO)
						.add("S".equals(rset.getString("INSSRETIDO")) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRINSS")) : BigDecimal.ZERO)
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CARTAODESC"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTALIB"))).add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJUROLIB")));

			}

			// For example, VLRDESDOB 1000 with VLRDESC 50 and a retained VLRIRF of 15, all else
			// zero, gives 935. With no row, both sides stay zero and the result is zero.
			vlrLiquido = vlrBruto.subtract(vlrDescontos);

		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return vlrLiquido;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin, boolean mensal) throws Exception {
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double outrosImpostos = 0;
		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			// TIPIMP multiplies each VALOR, so its sign decides whether a tax adds or subtracts.
			// For example, VALOR 10 with TIPIMP 1 and VALOR 4 with TIPIMP -1 sum to 6. With no
			// matching rows, SUM yields SQL NULL, which getDouble reads as 0.
			sqlBuf.append(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
			sqlBuf.append(" FROM TGFIMF");
			sqlBuf.append(" WHERE NUFIN = ? AND");
			// The mensal flag splits the taxes of a title into two disjoint sets by
			// CALCBASEMENSAL, so the two wrappers together count every TGFIMF row once.
			if (mensal) {
				sqlBuf.append(" CODIMP IN ");
			} else {
				sqlBuf.append(" CODIMP NOT IN ");
			}
			sqlBuf.append("(SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				outrosImpostos = rset.getDouble("VALOR");

			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}

		return outrosImpostos;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin) throws Exception {
		return getOutrosImpostos(conn, nuFin, false);
	}

	private static double getOutrosImpostosMensais(Connection conn, BigDecimal nuFin) throws Exception {
		return getOutrosImpostos(conn, nuFin, true);
	}

	/**
	 * Retorna o total do desdobramento.
	 */
	private static BigDecimal getTotVlrDesdobramento(Connection conn, BigDecimal nuFin) throws Exception {

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totDuplicata = 0;
		// Unboxing the parameter throws NullPointerException if it is not set.
		final boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");

		try {
			StringBuffer sqlBuf = new StringBuffer(128);

			sqlBuf.append(" SELECT VLRDESDOB, VLRVARCAMBIAL");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ? ");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// Setando os parametros da consulta
			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();
			if (rset.next()) {
				totDuplicata = rset.getDouble("VLRDESDOB");
				// Exchange variation is added only when this parameter is on.
				if (usaMeldariaCivil) {
					totDuplicata += rset.getDouble("VLRVARCAMBIAL");
				}
			}
		} finally {
			if (sqlPreparedStatement != null) {
				sqlPreparedStatement.close();
			}
		}
		return BigDecimal.valueOf(totDuplicata);
	}

	/**
	 * Metodo responsavel por buscar titulos vencidos de um parceiro
	 * 
	 * @param row
	 * @param jdbc
	 * @throws Exception
	 */
	private void buscaTitulosVencidos(Map<String, Object> row, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT");
			sqlBuf.append(" yearMonth(DTVENC) AS ANOMES,");
			sqlBuf.append(" COUNT(*) QTDE,");
			sqlBuf.append(" SUM(VLRDESDOB) TOTAL");
			sqlBuf.append(" FROM ");
			sqlBuf.append(" TGFFIN");
			sqlBuf.append(" WHERE ");
			sqlBuf.append(" CODPARC = :CODPARC");
			sqlBuf.append(" AND DHBAIXA IS NULL AND PROVISAO = 'N' AND RECDESP = 1");
			sqlBuf.append(" AND DTVENC < :HOJE ");
			sqlBuf.append(" GROUP BY yearMonth(DTVENC)");
			sqlBuf.append(" ORDER BY yearMonth(DTVENC)");

			sql = new NativeSql(jdbc);
			sql.appendSql(sqlBuf.toString());
			sql.setNamedParameter("CODPARC", row.get("CODPARC"));
			sql.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));

			ResultSet rset = sql.executeQuery();

			double curTotalVenc = 0;
			int qtdeTitulo = 0;
			StringBuffer mesesBuf = new StringBuffer();

			while (rset.next()) {
				// ANOMES is read as year in characters 0 to 3 and month in characters 4 to 5, so
				// the value returned by yearMonth must have at least six characters in that
				// layout.
				int mes = Integer.valueOf(rset.getString("ANOMES").substring(4, 6));
				String ano = rset.getString("ANOMES").substring(0, 4);
				qtdeTitulo += rset.getInt("QTDE");
				curTotalVenc = curTotalVenc + rset.getDouble("TOTAL");
				if (mesesBuf.length() > 0) {
					mesesBuf.append(',');
				}
				// Each overdue month becomes count-month/year, joined by commas, so a partner with
				// two months gives two entries and one comma.
				mesesBuf.append(rset.getInt("QTDE")).append("-").append(getMesExtenso(mes)).append("/").append(ano);
			}

			String montaMeses = StringUtils.pad(mesesBuf, 380);
			row.put("QTD_TIT_VENC", StringUtils.pad(qtdeTitulo, 3));
			row.put("TOT_TIT_VENC", StringUtils.formatNumeric(curTotalVenc));
			// Both substrings need montaMeses to have at least 380 characters; anything past 380
			// is left out of both fields, and each field holds exactly 190 characters.
			row.put("DATS_TIT_VENC01", montaMeses.substring(0, 190));
			row.put("DATS_TIT_VENC02", montaMeses.substring(190, 380));

		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Metodo responsavel para retornar o nome do mes
	 * 
	 * @param mes
	 * @return mesExtenso
	 */

	private String getMesExtenso(int mes) {
		// Any month outside 1 to 12 yields an empty string.
		String mesExt = "";
		if (mes == 1) {
			mesExt = "Janeiro";
		}
		if (mes == 2) {
			mesExt = "Fevereiro";
		}
		if (mes == 3) {
			mesExt = "Mar\u00e7o";
		}
		if (mes == 4) {
			mesExt = "Abril";
		}
		if (mes == 5) {
			mesExt = "Maio";
		}
		if (mes == 6) {
			mesExt = "Junho";
		}
		if (mes == 7) {
			mesExt = "Julho";
		}
		if (mes == 8) {
			mesExt = "Agosto";
		}
		if (mes == 9) {
			mesExt = "Setembro";
		}
		if (mes == 10) {
			mesExt = "Outubro";
		}
		if (mes == 11) {
			mesExt = "Novembro";
		}
		if (mes == 12) {
			mesExt = "Dezembro";
		}
		return mesExt;
	}

	private EntityDAO.CompiledCriteria buildFilterContato() throws Exception {
		EntityDAO.CompiledCriteria compiledFilter = null;
		// The filter is built only for this send type, compared ignoring case, and only when a
		// personalized filter exists with an expression. Otherwise the method returns null.
		if ("EMAIL_CONTATO_USAFILTRO".equalsIgnoreCase(configBoleto.getTipoEnvioContatoParceiro()) && configBoleto.personalizedFilter != null) {
			String filterExpression = XMLUtils.getContentChildAsString(configBoleto.personalizedFilter, "expression");
			if (filterExpression != null) {
				Collection<Object> parameters = ParameterUtils.processParameters(configBoleto.personalizedFilter.getChild("parameters"));

				// The alias map is passed empty.
				Map manualAlias = new HashMap();
				compiledFilter = dwfEntityFacade.getDAOInstance("Contato").buildCompiledCriteria(filterExpression, manualAlias, parameters.toArray());
			}
		}
		return compiledFilter;

	}

}
