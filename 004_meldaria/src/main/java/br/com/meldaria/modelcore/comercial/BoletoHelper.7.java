package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

public class BoletoHelper {
	
	/**
	 * Called once per additional field with its column name, type code and source table.
	 */
	private interface CamposAdicionaisIterator {
		public void onNext(String nome, String tipo, String nomeTabela) throws Exception;
	}
	
	/**
	 * Retorna o nome o banco a partir do código.
	 *
	 * @param conn
	 * @param codBco
	 * @throws Exception
	 * @return
	 */
	private static String buscaBanco(Connection conn, int codBco) throws Exception {
		// banco
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEBCO, ABREVIATURA");
			sqlBuf.append(" FROM TSIBCO");
			sqlBuf.append(" WHERE CODBCO = " + codBco);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// aS DUAS INFORMACOES, NOMEBCO E ABREVIATURA PARECEM SER A MESMA COISA, SETA NOMEBCO COMO NOME DO BANCO
				return rset.getString("NOMEBCO");
			}
		} finally {
			// Only the statement is closed. Under JDBC, closing a statement also closes its open
			// ResultSet.
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	/**
	 * Retorna o nome da cidade a partir do código.
	 *
	 * @param conn
	 * @param codCid
	 * @throws Exception
	 * @return
	 */
	private static String buscaCidade(Connection conn, int codCid) throws Exception {
		// cidade
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = " + codCid);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMECID");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return null;
	}

	private static Endereco buscaEndereco(Connection conn, int codEnd) throws Exception {
		// endereco
		Endereco endereco = null;
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT TIPO, NOMEEND");
			sqlBuf.append(" FROM TSIEND");
			sqlBuf.append(" WHERE CODEND = " + codEnd);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			// Null is returned when no address has this code. The values are trimmed.
			if (rset.next()) {
				endereco = new Endereco();
				endereco.tipo = StringUtils.trim(rset.getString("TIPO"));
				endereco.nomeEnd = StringUtils.trim(rset.getString("NOMEEND"));
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return endereco;
	}

	/**
	 * Retorna o UF do estado atravez do código da cidade.
	 *
	 * @param conn
	 * @param codCid
	 * @throws Exception
	 * @return
	 */
	private static String buscaEstado(Connection conn, int codCid) throws Exception {
		// estado
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// passo um: busca codigo em TSICID
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT UF");
			sqlBuf.append(" FROM TSICID");
			sqlBuf.append(" WHERE CODCID = " + codCid);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// passo dois: com o codigo busca UF em TSIUFS
				PreparedStatement sqlPreparedStatement2 = null;
				try {
					// monta sql
					sqlBuf = new StringBuffer(128);
					sqlBuf.append(" SELECT UF");
					sqlBuf.append(" FROM TSIUFS");
					// The UF read from TSICID is used as the CODUF key in TSIUFS. rset is then
					// replaced by the second query's result.
					sqlBuf.append(" WHERE CODUF = " + rset.getString("UF"));
					// executa query
					sqlPreparedStatement2 = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY);
					rset = sqlPreparedStatement2.executeQuery();

					if (rset.next()) {
						return rset.getString("UF");
					}
				} finally {
					if (sqlPreparedStatement2 != null) sqlPreparedStatement2.close();
				}
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	/**
	 * Retorna o nome da regiao a partir do código.
	 *
	 * @param conn
	 * @param codReg
	 * @throws Exception
	 * @return
	 */
	private static String buscaRegiao(Connection conn, int codReg) throws Exception {
		// regiao
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMEREG");
			sqlBuf.append(" FROM TSIREG");
			sqlBuf.append(" WHERE CODREG = " + codReg);
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMEREG");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}
		return null;
	}

	private static Object getParameter(Connection conn, String chave, String tipo) throws Exception {
		// Looks up the value stored for user code zero.
		return getParameter(conn, chave, BigDecimal.ZERO, tipo);
	}

	/**
	 * Busca o valor para a chave informada no parâmetros.
	 *
	 * @param conn
	 * @param chave O nome de grupo e chave do parâmetro. Ex.: 'INT_LIMITE'
	 * @param codigoUsuario
	 * @param tipo O tipo no formato 'TEXTO', 'LOGICO' ou 'INTEIRO'
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 * @return O valor do parâmetro já convertido no tipo desejado ou NULL se não encontrado.
	 */
	private static Object getParameter(Connection conn, String chave, BigDecimal codigoUsuario, String tipo)
			throws IllegalArgumentException, SQLException {

		if (StringUtils.getEmptyAsNull(tipo) == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01401", //$NON-NLS-1$
					new IllegalArgumentException("getParameter: 'tipo' não pode ser nulo ou vazio!")); //$NON-NLS-1$
		} else if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0) { //$NON-NLS-1$
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01400", //$NON-NLS-1$
					new IllegalArgumentException("getParameter: o tipo '" + tipo + "' é inválido atualmente!")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		Object returnValue = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT "); //$NON-NLS-1$
			// tipo becomes the selected column name, which is why it is validated before the SQL
			// is built.
			sqlBuf.append(" RTRIM(" + tipo + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			sqlBuf.append(" FROM TSIPAR"); //$NON-NLS-1$
			sqlBuf.append(" WHERE"); //$NON-NLS-1$
			// chave is bound as a parameter. The user code is written into the SQL text, and the
			// short overload passes zero.
			sqlBuf.append(" CHAVE = ? AND CODUSU = " + codigoUsuario); //$NON-NLS-1$

			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setString(1, chave);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				if ("TEXTO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					returnValue = rset.getString(1);
				} else if ("LOGICO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					// "S" gives TRUE and "N" gives FALSE, ignoring case. Null or any other value
					// leaves the result null.
					String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));
					if ("S".equalsIgnoreCase(valorLogico)) { //$NON-NLS-1$
						returnValue = Boolean.TRUE;
					} else if ("N".equalsIgnoreCase(valorLogico)) { //$NON-NLS-1$
						returnValue = Boolean.FALSE;
					}
				} else if ("INTEIRO".equalsIgnoreCase(tipo)) { //$NON-NLS-1$
					// Throws NumberFormatException when the stored text is null or not an integer.
					returnValue = Integer.valueOf(rset.getString(1));
				}
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		// Null when no row matches the key and user.
		return returnValue;
	}

	/**
	 * Retorna o tamanho do campo NOMECID, ser retornar 0 (zero) é porque ocorreu algum problema, cidade padrão não encontrada.
	 *
	 * @param conn
	 * @throws Exception
	 * @return
	 */
	public static int getTamanhoCidade(Connection conn) throws Exception {
		// cidade
		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT NOMECID");
			sqlBuf.append(" FROM TSICID");
			// Always reads the row with CODCID 0. The length is that of its NOMECID value, and a
			// null value there throws NullPointerException.
			sqlBuf.append(" WHERE CODCID = 0");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				return rset.getString("NOMECID").length();
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		// Zero means the CODCID 0 row was not found.
		return 0;
	}

	/**
	 * Holder for a TSIEND row. Both fields start empty until filled from the row.
	 */
	private static class Endereco {
		String nomeEnd = "";
		String tipo = "";
	}
	
	/**
	 * <b>NÃO UTILIZE DIRETAMENTE ESTE MÉTODO.</b> Inclui na instrução SQL os campos adicionais de TGFCAB e TGFFIN.
	 * @param sql			Instrução SQL a ser alterada para inclusão dos campos adicionais.
	 * @throws Exception	Exceção caso algo ocorra durante este procedimento.
	 */
	public static void addCamposAdicionaisQuery(StringBuffer sql) throws Exception{
		final StringBuffer camposFin = new StringBuffer();
		final StringBuffer camposCab = new StringBuffer();
		
		// Keyed by field name, so a name repeated within one table is kept once.
		final Map camposPorNomeFin = new HashMap();
		final Map camposPorNomeCab = new HashMap();
		
		iterateCamposAdicionais(new CamposAdicionaisIterator(){
			public void onNext(String nomeCampo, String tipo, String nomeTabela) throws Exception {
				if ("TGFFIN".equals(nomeTabela))
					camposPorNomeFin.put(nomeCampo, nomeCampo);
				else
					camposPorNomeCab.put(nomeCampo, nomeCampo);
			}
		});
		
		// Mesmo campo com o mesmo nome nas duas tabelas, às vezes ocorre.
		Iterator ite = camposPorNomeFin.keySet().iterator();
		while(ite.hasNext()){
			String nomeCampo = (String)ite.next();
			boolean possuiMesmoNomeNaCAB = camposPorNomeCab.containsKey(nomeCampo);
			// The aliases TGFFIN_x and TGFCAB_x match the names given by
			// addCamposAdicionaisTemplate, so query columns line up with template fields. Column
			// order follows HashMap iteration and is not fixed.
			camposFin.append(",").append("FIN.").append(nomeCampo);
			if (possuiMesmoNomeNaCAB)
				camposFin.append(" AS ").append("TGFFIN_").append(nomeCampo); // No caso de coincidir o nome com um campo da TGCAB, altera no SELECT o nome do campo para TGFFIN_NOME_CAMPO. Assim, a criação do campo é processada.
		}
		
		// Mesmo campo com o mesmo nome nas duas tabelas, às vezes ocorre.
		Iterator ite1 = camposPorNomeCab.keySet().iterator();
		while(ite1.hasNext()){
			String nomeCampo = (String)ite1.next();
			boolean possuiMesmoNomeNaFIN = camposPorNomeFin.containsKey(nomeCampo);
			camposCab.append(",").append("CAB.").append(nomeCampo);
			if (possuiMesmoNomeNaFIN)
				camposCab.append(" AS ").append("TGFCAB_").append(nomeCampo); // No caso de coincidir o nome com um campo da TGFFIN, altera no SELECT o nome do campo para TGFCAB_NOME_CAMPO. Assim, a criação do campo é processada.
		}
		
		// Every appended column starts with a comma, so each placeholder must directly follow an
		// existing item in the select list. With no additional fields, both placeholders become
		// empty.
		StringUtils.replaceString("${campos.adicionais.tgfcab}", camposCab.toString(), sql, true);
		StringUtils.replaceString("${campos.adicionais.tgffin}", camposFin.toString(), sql, true);
	}
	
	private static void iterateCamposAdicionais(CamposAdicionaisIterator iterator) throws Exception {
		NativeSql camposAdicionaisSql = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			// TGFCAB is read first, then TGFFIN. One statement is reused and only the CODTAB
			// parameter is rebound for each table.
			String[] tabelas = new String[]{"TGFCAB","TGFFIN"};
			camposAdicionaisSql = new NativeSql(jdbc);
			camposAdicionaisSql.setReuseStatements(true);
			camposAdicionaisSql.appendSql("SELECT  C.NOMECAMPO AS COLUNA, ");
			camposAdicionaisSql.appendSql("C.TIPCAMPO AS TIPO ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			// The first branch lists TDDCAM fields flagged additional and not calculated. The
			// second adds TSICOL columns of the same table that TDDCAM does not already list.
			// UNION also drops duplicate rows.
			camposAdicionaisSql.appendSql("WHERE C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(C.NOMETAB) = :CODTAB ");
			camposAdicionaisSql.appendSql("UNION  ");
			camposAdicionaisSql.appendSql("SELECT COL.CODCOLUNA AS COLUNA, COL.TIPO ");
			camposAdicionaisSql.appendSql("FROM TSICOL COL  ");
			camposAdicionaisSql.appendSql("INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS) ");
			camposAdicionaisSql.appendSql("WHERE UPPER(TAB.CODTABELA) = :CODTAB  ");
			camposAdicionaisSql.appendSql("AND NOT EXISTS   ");
			camposAdicionaisSql.appendSql("(SELECT 1  ");
			camposAdicionaisSql.appendSql("FROM TDDCAM C ");
			camposAdicionaisSql.appendSql("WHERE  ");
			camposAdicionaisSql.appendSql("C.ADICIONAL = 'S' AND C.CALCULADO = 'N' AND ");
			camposAdicionaisSql.appendSql("UPPER(TAB.CODTABELA) = C.NOMETAB AND ");
			camposAdicionaisSql.appendSql("C.NOMECAMPO = COL.CODCOLUNA) ");

			for (String nomeTabela: tabelas) {
				camposAdicionaisSql.setNamedParameter("CODTAB", nomeTabela);
				ResultSet rset = camposAdicionaisSql.executeQuery();
				while(rset.next()){
					iterator.onNext(rset.getString("COLUNA"), rset.getString("TIPO"), nomeTabela);
				}
			}
		} finally {
			// Runs even when the callback throws, so the statement and the session are always
			// released.
			NativeSql.releaseResources(camposAdicionaisSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}


	
	/**
	 * <b>NÃO UTILIZE DIRETAMENTE ESTE MÉTODO.</b> Inclui no template os campos adicionais de TGFCAB e TGFFIN.
	 * @param obj			Desenho principal do template.
	 * @throws Exception	Exceção caso algo ocorra durante este procedimento.
	 */
	public static void addCamposAdicionaisTemplate(final JasperDesign obj) throws Exception{
		final Map camposFin = new HashMap();
		final Map camposCab = new HashMap();
		
		iterateCamposAdicionais(new CamposAdicionaisIterator(){
			public void onNext(String nome, String tipo, String nomeTabela) throws Exception {
				JRDesignField field = new JRDesignField();
				field.setName(nome);
				// Type codes are matched as substrings of these lists, and the lists are checked
				// in order. "T" appears in both "M-C-T-S" and "D-T-H", so it maps to String. Any
				// code not found falls back to Object. A null code throws NullPointerException.
				if ("I-G-F".indexOf(tipo) > -1)
					field.setValueClassName("java.math.BigDecimal");
				else if ("M-C-T-S".indexOf(tipo) > -1)
					field.setValueClassName("java.lang.String");
				else if ("D-T-H".indexOf(tipo) > -1)
					field.setValueClassName("java.sql.Timestamp");
				else
					field.setValueClassName("java.lang.Object");

				// Records the source table on the field. It is not changed by a later rename.
				field.getPropertiesMap().setProperty("NOME_TABELA", nomeTabela);
				if (nomeTabela.equalsIgnoreCase("TGFFIN"))
					camposFin.put(nome, field);
				else
					camposCab.put(nome, field);
			}
		});
		
		Iterator ite = camposFin.entrySet().iterator();
		while(ite.hasNext()){
			JRDesignField field = (JRDesignField)((Map.Entry)ite.next()).getValue();
			boolean possuiMesmoNomeNaCAB = camposCab.containsKey(field.getName());
			// The maps stay keyed by the original name, so renaming here does not change the
			// containsKey check in the TGFCAB loop. A name VALOR present in both tables ends up as
			// TGFFIN_VALOR and TGFCAB_VALOR.
			if (possuiMesmoNomeNaCAB)
				field.setName("TGFFIN_"+field.getName()); // No caso de coincidir o nome com um campo da TGCAB, modifica o nome do campo para TGFFIN_NOME_CAMPO. Assim, a criação do campo é processada. 
			// Set after the rename, so NOME_CAMPO holds the prefixed name when there is a clash.
			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());
			obj.addField(field);
		}
		
		Iterator ite1 = camposCab.entrySet().iterator();
		while(ite1.hasNext()){
			JRDesignField field = (JRDesignField)((Map.Entry)ite1.next()).getValue();
			boolean possuiMesmoNomeNaFIN = camposFin.containsKey(field.getName());
			if (possuiMesmoNomeNaFIN)
				field.setName("TGFCAB_"+field.getName()); // No caso de coincidir o nome com um campo da TGFFIN, modifica o nome do campo para TGFCAB_NOME_CAMPO. Assim, a criação do campo é processada.
			field.getPropertiesMap().setProperty("NOME_CAMPO", field.getName());
			obj.addField(field);
		}
	}

	/**
	 * Retorna o total de juros da duplicata.
	 *
	 * @param vlrDesdob
	 * @param taxaPerman
	 * @return
	 */
	public static String getTotDuplLiq(BigDecimal vlrDesdob, BigDecimal taxaPerman) {
		// taxaPerman is a percentage. With vlrDesdob 1000 and taxaPerman 2, the interest is 1000 *
		// 0.02 = 20, shown as "20.00". A negative result is shown in parentheses, e.g. "(20.00)".
		// A null rate gives "0.00"; a null vlrDesdob throws. Separators follow the default locale.
		final double taxa = (taxaPerman == null ? 0 : taxaPerman.doubleValue() / 100);
		final double vlrJuro = vlrDesdob.doubleValue() * taxa;
		return new DecimalFormat("#,##0.00;(#,##0.00)").format(vlrJuro);
	}

	/**
	 * Retornando o Total da Duplicata a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin) throws Exception {
		// The result is unboxed to boolean, so a null parameter value throws NullPointerException.
		boolean isParamCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		return getTotDupl(conn, nuFin, isParamCalculaVlrLiqBoleto);
	}
	
	/**
	 * Retornando o Total da Duplicata a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return Caso o parâmetro {@code isParamCalculaVlrLiqBoleto} esteja true, será calculado o total líquido da duplicata.
	 * Caso esteja false, soma os outros impostos ao total dos desdobramentos.
	 */
	public static BigDecimal getTotDupl(Connection conn, BigDecimal nuFin, boolean isParamCalculaVlrLiqBoleto) throws Exception {
		if (isParamCalculaVlrLiqBoleto) {
			return getTotDuplLiquido(conn, nuFin);
		} else {
			// When the parameter is off, the total is getOutrosImpostos plus
			// getTotVlrDesdobramento.
			return BigDecimal.valueOf(getOutrosImpostos(conn, nuFin)).add(getTotVlrDesdobramento(conn, nuFin));
		}
	}

	/**
	 * Retornando o Total de demais Juros a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotJuros(Connection conn, BigDecimal nuFin) throws Exception {

		// sensível ao valor líquido
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		double totJuros = 0;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRJURO, VLRJURONEGOC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// a soma dos valores de juros
				totJuros = rset.getDouble("VLRJURO") + rset.getDouble("VLRJURONEGOC");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		// If no row is found for nuFin, zero is returned.
		return BigDecimal.valueOf(totJuros);
	}

	/**
	 * Retornando o Total de Descontos a partir de um financeiro.
	 *
	 * @param conn
	 * @param nuFin
	 * @throws Exception
	 * @return
	 */
	public static BigDecimal getTotDescontos(Connection conn, BigDecimal nuFin) throws Exception {

		// sensível ao valor líquido
		if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
			return BigDecimal.ZERO;
		}

		PreparedStatement sqlPreparedStatement = null;
		ResultSet rset = null;
		// Despite its name, this holds the VLRDESC value.
		double totJuros = 0;

		try {
			// monta sql
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" SELECT VLRDESC");
			sqlBuf.append(" FROM TGFFIN");
			sqlBuf.append(" WHERE NUFIN = ?");
			// executa query
			sqlPreparedStatement = conn.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			sqlPreparedStatement.setBigDecimal(1, nuFin);
			rset = sqlPreparedStatement.executeQuery();

			if (rset.next()) {
				// o valor do desconto
				totJuros = rset.getDouble("VLRDESC");
			}
		} finally {
			if (sqlPreparedStatement != null) sqlPreparedStatement.close();
		}

		return BigDecimal.valueOf(totJuros);
	}

}
