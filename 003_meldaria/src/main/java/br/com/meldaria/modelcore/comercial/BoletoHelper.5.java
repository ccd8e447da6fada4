package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class BoletoHelper
{

	/**
	 * Called once per additional column, with its name, type code and source table.
	 */
	private interface CamposAdicionaisIterator
	{

		public void onNext(String campo, String tipo, String tabela) throws Exception;
	}

	private static Object getParameter(Connection conn, String chave, BigDecimal codigoUsuario, String tipo)
			throws IllegalArgumentException, SQLException
	{
		// tipo is concatenated into the SQL as the selected column rather than bound as a
		// parameter, so it is checked before the statement is built.
		if (StringUtils.getEmptyAsNull(tipo) == null)
		{
			throw new IllegalArgumentException("getParameter: 'tipo' não pode ser nulo ou vazio!");
		} else if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0)
		{
			throw new IllegalArgumentException("getParameter: o tipo '" + tipo + "' é inválido atualmente!");
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		Object returnValue = null;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT ");
			sqlBuf.append(" RTRIM(" + tipo + ")");
			sqlBuf.append(" FROM TSIPAR");
			sqlBuf.append(" WHERE");
			sqlBuf.append(" CHAVE = ? AND CODUSU = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setString(1, chave);
			sqlPreparedStatement.setBigDecimal(2, codigoUsuario);

			rset = sqlPreparedStatement.executeQuery();

			// With no row for the key and user, null is returned. For LOGICO, any value other than
			// S or N also yields null.
			if (rset.next())
			{
				if ("TEXTO".equalsIgnoreCase(tipo))
				{
					returnValue = rset.getString(1);
				} else if ("LOGICO".equalsIgnoreCase(tipo))
				{
					String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));
					if ("S".equalsIgnoreCase(valorLogico))
					{
						returnValue = Boolean.TRUE;
					} else if ("N".equalsIgnoreCase(valorLogico))
					{
						returnValue = Boolean.FALSE;
					}
				} else if ("INTEIRO".equalsIgnoreCase(tipo))
				{
					returnValue = Integer.valueOf(rset.getString(1));
				}
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return returnValue;
	}

	public static int getTamanhoCidade(Connection conn) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = 0");
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			rset = sqlPreparedStatement.executeQuery();

			// No row for CODCID 0 gives 0. Otherwise the length of that city name is returned.
			if (!rset.next())
				return 0;
			return rset.getString("NOMECID").length();
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}
	}

	private static class Endereco
	{
		String nomeEnd = "";
		String tipo = "";
	}

	public static void addCamposAdicionaisQuery(StringBuffer sql) throws Exception
	{
		final StringBuffer camposFin = new StringBuffer();
		final StringBuffer camposCab = new StringBuffer();

		// Keyed by column name, so a name reported twice for the same table is added once.
		final Map camposPorNomeFin = new HashMap();
		final Map camposPorNomeCab = new HashMap();

		iterateCamposAdicionais(new CamposAdicionaisIterator()
		{
			@Override
			public void onNext(String nomeCampo, String tipo, String nomeTabela) throws Exception
			{
				if (("TGFFIN").equals(nomeTabela))
				{
					camposPorNomeFin.put(nomeCampo, nomeCampo);
				} else
				{
					camposPorNomeCab.put(nomeCampo, nomeCampo);
				}
			}
		});

		//financeiro
		Iterator ite = camposPorNomeFin.keySet().iterator();
		while (ite.hasNext())
		{
			String nomeCampo = (String) ite.next();

			// A name found in both tables gets its table prefix in both lists so the result
			// columns stay distinct. For example, X in both tables becomes "FIN.X AS TGFFIN_X" and
			// "CAB.X AS TGFCAB_X", while a name only in TGFFIN stays "FIN.X".
			boolean possuiMesmoNomeNaCAB = camposPorNomeCab.containsKey(nomeCampo);

			camposFin.append(",").append("FIN.").append(nomeCampo);

			if (possuiMesmoNomeNaCAB)
			{
				camposFin.append(" AS ").append("TGFFIN_").append(nomeCampo);
			}
		}

		Iterator ite1 = camposPorNomeCab.keySet().iterator();
		while (ite1.hasNext())
		{
			String nomeCampo = (String) ite1.next();

			boolean possuiMesmoNomeNaFIN = camposPorNomeFin.containsKey(nomeCampo);

			camposCab.append(",").append("CAB.").append(nomeCampo);

			if (possuiMesmoNomeNaFIN)
			{
				camposCab.append(" AS ").append("TGFCAB_").append(nomeCampo);
			}
		}

		// Every entry starts with a comma, so each placeholder has to sit right after another
		// column in the select list. With no additional fields it is replaced by an empty string.
		// Column order follows HashMap iteration and is not fixed.
		StringUtils.replaceString("${campos.adicionais.tgfcab}", camposCab.toString(), sql, true);
		StringUtils.replaceString("${campos.adicionais.tgffin}", camposFin.toString(), sql, true);

	}

	private static void iterateCamposAdicionais(CamposAdicionaisIterator iterator) throws Exception
	{
		NativeSql camposAdicionaisSql = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		try
		{
			// TGFCAB is read before TGFFIN.
			String[] tabelas = new String[] { "TGFCAB", "TGFFIN" };

			camposAdicionaisSql = new NativeSql(jdbc);
			// The same SQL runs once per table with only CODTAB changing, so the statement is
			// reused.
			camposAdicionaisSql.setReuseStatements(true);

			camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
			camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(C.NOMETAB) = :CODTAB ");
			camposAdicionaisSql.appendSql("UNION  ");
			camposAdicionaisSql.appendSql("SELECT COL.CODCOLUNA AS COLUNA, COL.TIPO ");
			camposAdicionaisSql.appendSql("FROM TSICOL COL  ");
			camposAdicionaisSql.appendSql("INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS) ");
			camposAdicionaisSql.appendSql("WHERE UPPER(TAB.CODTABELA) = :CODTAB  ");
			// A column registered in both TDDCAM and TSICOL comes only from the TDDCAM branch.
			// UNION also drops identical rows.
			camposAdicionaisSql.appendSql("AND NOT EXISTS   ");
			camposAdicionaisSql.appendSql("(SELECT 1  ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			camposAdicionaisSql.appendSql("WHERE  ");
			camposAdicionaisSql.appendSql("C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
			camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");

			for (String nomeTabela : tabelas)
			{
				camposAdicionaisSql.setNamedParameter("CODTAB", nomeTabela);
				ResultSet rset = camposAdicionaisSql.executeQuery();

				// The callback runs while this result set is still open.
				while (rset.next())
				{
					iterator.onNext(rset.getString("COLUNA"), rset.getString("TIPO"), nomeTabela);
				}
			}
		} finally
		{
			// Runs even when a callback throws, so the statement and the JDBC session are always
			// released.
			NativeSql.releaseResources(camposAdicionaisSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void addCamposAdicionaisTemplate(final JasperDesign design) throws Exception
	{
		final Map camposFin = new HashMap();
		final Map camposCab = new HashMap();

		iterateCamposAdicionais(new CamposAdicionaisIterator()
		{
			@Override
			public void onNext(String nome, String tipo, String nomeTabela) throws Exception
			{
				JRDesignField field = new JRDesignField();
				field.setName(nome);

				// Type codes are matched against these strings in order. T appears in both the
				// text and the date lists, so it resolves to String.
				if ("I-G-F".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.math.BigDecimal");
				} else if ("M-C-T-S".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.lang.String");
				} else if ("D-T-H".indexOf(tipo) > -1)
				{
					field.setValueClassName("java.sql.Timestamp");
				} else
				{
					field.setValueClassName("java.lang.Object");
				}

				// NOME_TABELA holds the source table. NOME_CAMPO, set below, holds the final,
				// possibly prefixed, name.
				field.getPropertiesMap().setProperty("NOME_TABELA", nomeTabela);

				if (nomeTabela.equalsIgnoreCase("TGFFIN"))
				{
					camposFin.put(nome, field);
				} else
				{
					camposCab.put(nome, field);
				}
			}
		});

		Iterator ite = camposFin.entrySet().iterator();
		while (ite.hasNext())
		{
			JRDesignField field = (JRDesignField) ((Map.Entry) ite.next()).getValue();

			// Renaming follows the same rule as addCamposAdicionaisQuery, so each report field
			// name matches a column alias produced there.
			boolean possuiMesmoNomeNaCAB = camposCab.containsKey(field.getName());
			if (possuiMesmoNomeNaCAB)
			{
				field.setName("TGFFIN_" + field.getName());
			}

			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());

			design.addField(field);
		}

		Iterator ite1 = camposCab.entrySet().iterator();
		while (ite1.hasNext())
		{
			JRDesignField field = (JRDesignField) ((Map.Entry) ite1.next()).getValue();

			boolean possuiMesmoNomeNaFIN = camposFin.containsKey(field.getName());
			if (possuiMesmoNomeNaFIN)
			{
				field.setName("TGFCAB_" + field.getName());
			}

			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());

			design.addField(field);
		}
	}

	public static String getTotDuplLiq(BigDecimal vlrDesdob, BigDecimal taxaPerman)
	{
		double vlrJuro, taxa;

		// taxaPerman is a percentage, and null counts as 0. Example: vlrDesdob 1000 with
		// taxaPerman 2 gives 20, formatted with the default locale's separators. Negatives appear
		// in parentheses.
		taxa = (taxaPerman == null) ? 0 : taxaPerman.doubleValue() / 100;

		vlrJuro = (vlrDesdob.doubleValue() * taxa);

		DecimalFormat formato = new DecimalFormat("#,##0.00;(#,##0.00)");

		return (formato.format(vlrJuro));
	}

	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin) throws Exception
	{
		// The parameter value is unboxed directly, so it has to be a Boolean.
		boolean paramCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		if (paramCalculaVlrLiqBoleto)
		{
			return getTotDuplLiquido(conn, nuFin);
		} else
		{
			return BigDecimal.valueOf(getOutrosImpostos(conn, nuFin)).add(getTotVlrDesdobramento(conn, nuFin));
		}
	}

	public static BigDecimal getTotJuros(Connection conn, BigDecimal nuFin) throws Exception
	{
		// In net mode getTotDupl returns the total from getTotDuplLiquido, which already includes
		// interest, fines and discounts, so this returns zero.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO, VLRJURONEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				// getDouble reads SQL NULL as 0, so a missing amount adds nothing. No row gives
				// zero.
				totJuros = rset.getDouble("VLRJURO") + rset.getDouble("VLRJURONEGOC");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totJuros);
	}

	public static BigDecimal getTotDescontos(Connection conn, BigDecimal nuFin) throws Exception
	{
		// Zero in net mode, for the same reason as in getTotJuros.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				totJuros = rset.getDouble("VLRDESC");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totJuros);
	}

	public static BigDecimal getTotMultas(Connection conn, BigDecimal nuFin) throws Exception
	{
		// Zero in net mode, for the same reason as in getTotJuros.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal totMultas = BigDecimal.ZERO;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRMULTA, VLRMULTANEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				totMultas = totMultas.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA"))).add(
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")));
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return totMultas;
	}

	public static BigDecimal getTotComJurl(Connection conn, BigDecimal nuFin) throws Exception
	{
		BigDecimal totDupl = getTotDupl(conn, nuFin);

		// In net mode totDupl already holds the net total, so it is returned without adding
		// interest.
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta"))
		{
			return totDupl;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJurl = 0;
		double totLiqComJuros = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				// Interest is added as an absolute value. For example, totDupl 1000 and VLRJURO
				// -15 give 1015.
				if (rset.getDouble("VLRJURO") < 0)
				{
					totJurl = rset.getDouble("VLRJURO") * -1;
				} else
				{
					totJurl = rset.getDouble("VLRJURO");
				}
			}

			totLiqComJuros = (totDupl.doubleValue() + totJurl);

		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return BigDecimal.valueOf(totLiqComJuros);
	}

	public static BigDecimal getTotDuplLiquido(Connection conn, BigDecimal nuFin) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		BigDecimal vlrLiquido = BigDecimal.ZERO;
		BigDecimal vlrBruto = BigDecimal.ZERO;
		BigDecimal vlrDescontos = BigDecimal.ZERO;
		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESDOB, TIPMULTA, VLRMULTA, TIPJURO, VLRJURO, DESPCART, VLRVENDOR, VLRMULTANEGOC, VLRJURONEGOC");
			sqlBuf.append(" ,VLRVARCAMBIAL, VLRDESC, IRFRETIDO, VLRIRF, ISSRETIDO, VLRISS, INSSRETIDO, VLRINSS, CARTAODESC, VLRMULTALIB, VLRJUROLIB");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				// Gross value: VLRDESDOB, plus VLRMULTA and VLRJURO only when TIPMULTA or TIPJURO
				// is 1, plus the other charges and both tax sums. getInt reads SQL NULL as 0, so a
				// null type leaves that amount out. Example: VLRDESDOB 1000 with TIPJURO 1 and
				// VLRJURO 10 gives 1010.
				vlrBruto = vlrBruto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB")))
						.add((rset.getInt("TIPMULTA") == 1 ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTA")) : BigDecimal.ZERO))
						.add((rset.getInt("TIPJURO") == 1 ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURO")) : BigDecimal.ZERO))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("DESPCART")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDOR")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTANEGOC")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJURONEGOC")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostos(conn, nuFin)))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVARCAMBIAL")))
						.add(BigDecimalUtil.valueOf(getOutrosImpostosMensais(conn, nuFin)));

				// IRF, ISS and INSS are deducted only when their flag is exactly "S". Continuing
				// the example, VLRDESC 50 plus VLRISS 20 with ISSRETIDO "S" deducts 70, so the net
				// is 1010 - 70 = 940.
				vlrDescontos = vlrDescontos.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")))
						.add((("S".equals(rset.getString("IRFRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIRF")) : BigDecimal.ZERO))
						.add((("S".equals(rset.getString("ISSRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRISS")) : BigDecimal.ZERO))
						.add((("S".equals(rset.getString("INSSRETIDO"))) ? BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRINSS")) : BigDecimal.ZERO))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CARTAODESC")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMULTALIB")))
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRJUROLIB")));
			}

			vlrLiquido = vlrBruto.subtract(vlrDescontos);
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return vlrLiquido;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin, boolean mensal) throws Exception
	{
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double outrosImpostos = 0;

		try
		{
			StringBuffer sqlBuf = new StringBuffer(128);

			// Each VALOR is multiplied by its TIPIMP before summing. SUM over no rows still
			// returns one row holding NULL, which getDouble turns into 0.
			sqlBuf.append(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
			sqlBuf.append(" FROM TGFIMF");
			sqlBuf.append(" WHERE NUFIN = ? AND");

			// The two wrappers below pass opposite flags. Taxes with CALCBASEMENSAL = 'S' land in
			// the monthly sum and all others in the plain sum, so getTotDuplLiquido adds both
			// without counting any tax twice.
			if (mensal)
			{
				sqlBuf.append(" CODIMP IN ");
			} else
			{
				sqlBuf.append(" CODIMP NOT IN ");
			}

			sqlBuf.append("(SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");

			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			sqlPreparedStatement.setBigDecimal(1, nuFin);

			rset = sqlPreparedStatement.executeQuery();

			if (rset.next())
			{
				outrosImpostos = rset.getDouble("VALOR");
			}
		} finally
		{
			if (sqlPreparedStatement != null)
			{
				sqlPreparedStatement.close();
			}
		}

		return outrosImpostos;
	}

	private static double getOutrosImpostos(Connection conn, BigDecimal nuFin) throws Exception
	{
		return getOutrosImpostos(conn, nuFin, false);
	}

	private static double getOutrosImpostosMensais(Connection conn, BigDecimal nuFin) throws Exception
	{
		return getOutrosImpostos(conn, nuFin, true);
	}
}
