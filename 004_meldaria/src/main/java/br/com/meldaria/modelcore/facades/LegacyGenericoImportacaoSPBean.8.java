package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.model.legacygenerico.Coluna;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionBean;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * These flags and codlil are static, so one value is shared by every instance in the JVM.
	 * gravaLog sets codlil from the saved log row, and atualizaLog reads both flags when it picks
	 * the EVENTO value.
	 */
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static BigDecimal codlil = null;

	/**
	 * Montar no formato HTML para exibição das tabelas na interface, 
	 * @param tabelas
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @throws Exception
	 */
	private byte[] montaHtmlEntidades(List<Tabela> tabelas, boolean isObrigatorios, String padraoLegacy) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padraoLegacy));
		for(Tabela tab : tabelas)
			s.append(montaTabela(tab, isObrigatorios, padraoLegacy));
		s.append(geraHtmlFooter(padraoLegacy));
		// The header, every table and the footer are joined into one string and then encoded as
		// UTF-8, so accented text keeps its characters.
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Montar no formato HTML para exibição das tabelas na interface, 
	 * @param tabela
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @throws Exception
	 */
	private byte[] montaHtml(Tabela tabela, boolean isObrigatorios, String padraoLegacy) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padraoLegacy));
		s.append(montaTabela(tabela, isObrigatorios, padraoLegacy));
		s.append(geraHtmlFooter(padraoLegacy));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Método validador de DB.
	 * @return Caso o banco em questão seja Oracle, a execução validará esta condição.
	 * @throws MGEModelException
	 */
	public static boolean isOracleDb() throws MGEModelException {

		boolean isOracleDb = false;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			// Dialect code 0 is the only value treated as Oracle. Every other dialect takes the
			// SQL Server branches in buscarCamposTabela.
			isOracleDb = 0 == dialectDB;
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return isOracleDb;
	}

	/**
	 * Monta a tabela html
	 * @param tabela
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @return String montada
	 * @throws Exception
	 */
	private String montaTabela(Tabela tabela, boolean isObrigatorios, String padraoLegacy) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		// The session opened here serves both field queries below and is closed just before the
		// closing table tag is appended.
		jdbcWrapper.openSession();

		String nomeCampo = "";
		String siglaTipoCampo = "";
		String tipoCampo = "";
		String descricaoCampo = "";
		String nomeTabela = "";
		String tamCampo = "";
		String strObrigatorio = "";
		String strValorDefault = "";
		String strValoresPermitidos = "";

		StringBuilder s = new StringBuilder();

		// With the legacy standard ("Sim") the heading shows the lowercased description; otherwise
		// it shows the physical table name.
		s.append("    <div class=\"s002\">\r\n" + 
				"        <h2><span class=\"italico\">Template</span> de "+ ("Sim".equalsIgnoreCase(padraoLegacy) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) +"</h2>\r\n" + 
				"\t\t   <p>A tabela a seguir apresenta as descrições das colunas " + 
				"\t\t\t  existentes no <span class=\"italico\">template</span> da tabela de "+ ("Sim".equalsIgnoreCase(padraoLegacy) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) +":</p>" + 
				"    </div>" + 
		"");

		if(tabela.getNome().equalsIgnoreCase("TGFEXC")) {
			s.append(" <div class=\"s002\"> <p> <span class=\"negrito\">Nota:</span> Em casos onde for necessário realizar a atualização de um registro de exceção de tabela de preço, \r\n" + 
					"deve ser utilizado como referência as colunas \"ID_EXTERNO_COD_PROD\" e \"ID_EXTERNO_CODTAB\", \r\n" + 
					"preenchendo-as com os respectivos \"AD_IDEXTERNO\" do produto e da tabela de preços que deve ter \r\n" + 
					"o seu registro de exceção atualizado. </p> </div>");
		}
		s.append(	   "<table class=\"center-table\">\r\n" + 
				"  <tr>\r\n" + 
				"        <th class=\"th-center\" colspan=\"7\">Tabela: "+ tabela.getNome() + " (" + tabela.getDescricao()+") </td>\r\n" + 
				"  </tr>\r\n" + 
				"  <tr class=\"tr-white\">\r\n" + 
				"    <th>Coluna</th>\r\n" + 
				"    <th class=\"centralizado\">Tipo</th>\r\n" + 
				"    <th>Tamanho</th>\r\n" + 
				"    <th>Descrição</th>\r\n" + 
				"    <th>Essencial</th>\r\n" + 
				"    <th>Valor <span class=\"italico\">default</span></th>\r\n" +
				"    <th>Valores permitidos / Descrição</th>\r\n" +
				"  </tr>\r\n");


		// Only the essential fields are read first. The optional ones are appended later in a
		// second pass, so essential rows always come first.
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padraoLegacy);
		List<String> camposAdicionados;

		camposAdicionados = new ArrayList<String>();

		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");

		//Adiciona o campo AD_IDEXTERNO na tabela genérica.
		if(adIdexterno != null || !("Sim".equalsIgnoreCase(padraoLegacy))) {
			s.append(montaLinhaTabela("AD_IDEXTERNO","", isOracleDb() ? "VARCHAR2" : "varchar", "256","Id do Sistema de Origem" , "x", "", ""));
			camposAdicionados.add("AD_IDEXTERNO");
		}

		// The string arguments are passed by value. Whatever montaTabelaResultSet assigns to them
		// is not seen here, so tipoCampo and tamCampo are still empty below.
		montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padraoLegacy);

		//popula campos genéricos que não existem no sistema
		if(tabela.getColuna()!= null && !tabela.getColuna().isEmpty()) {
			for(Coluna coluna : tabela.getColuna()) {
				// The contains check is case-sensitive. A JSON column whose name differs only in
				// case from a rendered column gets a second row.
				if(!camposAdicionados.contains(coluna.getNome())) {
					if(coluna.getNome().equalsIgnoreCase("TIPGRUPO") || coluna.getNome().equalsIgnoreCase("TIPGRUPOPROD")) {
						// Once a TIPGRUPO or TIPGRUPOPROD column sets these values, they stay set
						// for every later JSON column in this loop.
						tipoCampo = isOracleDb() ? "VARCHAR2" : "varchar";
						tamCampo = "1";
					}
					s.append(montaLinhaTabela(coluna.getNome(),siglaTipoCampo, tipoCampo, tamCampo, coluna.getDescricao(), "x", "", ""));

				}
			}
		}

		// The second pass runs only when all fields are wanted under the legacy standard. It
		// replaces result with the query for the non-essential fields.
		if(!isObrigatorios && "Sim".equalsIgnoreCase(padraoLegacy)) {
			/* Realiza busca e montagem dos campos não obrigatórios */
			result = buscarCamposTabela(tabela, false, jdbcWrapper, padraoLegacy);
			montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padraoLegacy);
		}

		JdbcWrapper.closeSession(jdbcWrapper);
		s.append("</table>\r\n");

		return s.toString();
	}

	/**
	 * Popular os atributos de cada linha da tabela no HTML
	 * @param nomeCampo
	 * @param siglaTipoCampo
	 * @param tipoCampo
	 * @param tamCampo
	 * @param descricaoCampo
	 * @param strObrigatorio
	 * @param strValorDefault
	 * @param strValoresPermitidos
	 * @return String com a montagem
	 */
	private String montaLinhaTabela(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos) {

		StringBuilder s = new StringBuilder();

		// The date example is added only for DATE or datetime columns whose type code is H (date
		// and time) or D (date only).
		if(tipoCampo.equalsIgnoreCase("DATE") || tipoCampo.equalsIgnoreCase("datetime")) {
			if(siglaTipoCampo.equalsIgnoreCase("H")) {
				descricaoCampo = descricaoCampo + "<br>" + "(Exemplo: 31/12/2021 23:59:59)";
			}else if(siglaTipoCampo.equalsIgnoreCase("D")) {
				descricaoCampo = descricaoCampo + "<br>" + "(Exemplo: 31/12/2021)";
			}
		}

		s.append("  <tr>\r\n" + 
				"    <td>"+nomeCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+tipoCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+tamCampo+"</td>\r\n" + 
				"    <td>"+descricaoCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+strObrigatorio+"</td>\r\n" + 
				"    <td>"+strValorDefault+"</td>\r\n" + 
				"    <td>"+strValoresPermitidos+"</td>\r\n" + 
				"  </tr>\r\n");

		return s.toString();
	}

	/**
	 * Realiza a manipulação da tabela e montagem do resto da tabela
	 * @param nomeCampo;
	 * @param siglaTipoCampo;
	 * @param tipoCampo;
	 * @param tamCampo;
	 * @param descricaoCampo;
	 * @param strObrigatorio;
	 * @param strValorDefault;
	 * @param strValoresPermitidos;
	 * @param nomeTabela;
	 * @param result;
	 * @param tabela;
	 * @param isObrigatorios;
	 * @param camposAdicionados;
	 * @param table;
	 * @param padraoLegacy;
	 * @throws SQLException;
	 * @throws MGEModelException;
	 */
	private void montaTabelaResultSet(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo,
			String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos,
			String nomeTabela, ResultSet result, Tabela tabela, boolean isObrigatorios, List<String> camposAdicionados,
			StringBuilder table, String padraoLegacy) throws SQLException, MGEModelException {


		Coluna coluna;

		// A null result adds no rows.
		if(result != null)
			while(result.next()) {
				nomeTabela = result.getString("TABLE_NAME");
				siglaTipoCampo = result.getString("TIPCAMPO");
				nomeCampo = result.getString("COLUNA");
				// In TSICID the UF column is always shown as VARCHAR2 with size 5 and a fixed
				// description, whatever the catalog reports.
				tipoCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "VARCHAR2" : result.getString("TIPO");
				descricaoCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "Sigla do Estado" : (nomeCampo.equals("AD_IDEXTERNO") ? "ID do sistema de origem" : result.getString("DESCRICAO"));
				// DATE and BLOB show no size and FLOAT always shows "10,2". These comparisons are
				// case-sensitive.
				tamCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "5" : ((tipoCampo.equals("DATE") || tipoCampo.equals("BLOB")) ? "" : ((tipoCampo.equals("FLOAT")) ? "10,2" : result.getString("TAMANHO")));
				strValorDefault = result.getString("VALOR_DEFAULT");
				strValorDefault = (strValorDefault == null) ? "" :  strValorDefault;
				strValoresPermitidos = result.getString("Valores_Permitidos");
				strValoresPermitidos = (strValoresPermitidos == null) ? "" : strValoresPermitidos;

				// A JSON column named "ID_EXTERNO_" plus the field name marks a field that is
				// imported through an external id.
				coluna = existeCampoJSON(tabela, "ID_EXTERNO_" + nomeCampo);

				// For the secondary tables the lookup and the displayed name take a prefix. For
				// example, field NOME in TGFCPL looks up CPL_ID_EXTERNO_NOME and is shown as
				// CPL_NOME.
				if(nomeTabela.equalsIgnoreCase("TGFCPL")) {
					coluna = existeCampoJSON(tabela, "CPL_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "CPL_" + nomeCampo;
				}else if(nomeTabela.equalsIgnoreCase("TGFNTA")) {
					// AD_IDEXTERNO in TGFNTA keeps its plain name so that the check below skips
					// it.
					if(!(nomeCampo.equalsIgnoreCase("AD_IDEXTERNO"))) {
						coluna = existeCampoJSON(tabela, "NTA_ID_EXTERNO_" + nomeCampo);
						nomeCampo = "NTA_" + nomeCampo;
					}
				}else if(nomeTabela.equalsIgnoreCase("TGFTAB")) {
					coluna = existeCampoJSON(tabela, "TAB_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "TAB_" + nomeCampo;
				}

				// Under the legacy standard a field is marked essential only if the JSON lists its
				// prefixed name. Otherwise the mark comes from the query's OBRIGATORIO column.
				strObrigatorio = "Sim".equalsIgnoreCase(padraoLegacy)? (existeCampoJSON(tabela, nomeCampo) != null ? "x" : "") : result.getString("OBRIGATORIO");
				// Semicolon-separated values are shown one per line, so "S=Sim;N=Não" becomes
				// "S=Sim<br>N=Não".
				strValoresPermitidos = strValoresPermitidos.replace(";", "<br>");

				// Every AD_IDEXTERNO variant is skipped because montaTabela already wrote that
				// row.
				if(!nomeCampo.equalsIgnoreCase("CPL_AD_IDEXTERNO") && !nomeCampo.equalsIgnoreCase("TAB_AD_IDEXTERNO") && !nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {

					// The original field row appears only when all fields are listed. The row
					// written after it is then for the external-id column, as an essential
					// 256-character varchar.
					if(coluna != null) {

						if(!isObrigatorios) {
							table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
							camposAdicionados.add(nomeCampo);
						}

						nomeCampo = coluna.getNome();
						descricaoCampo = coluna.getDescricao();
						tipoCampo = isOracleDb() ? "VARCHAR2" : "varchar";
						tamCampo = "256";
						strObrigatorio = "x";

					}

					// This runs after the external-id swap, so it matches only when the row is
					// still GRAU.
					if(((nomeTabela.equalsIgnoreCase("TSICUS") || (nomeTabela.equalsIgnoreCase("TGFNAT")) || (nomeTabela.equalsIgnoreCase("TGFGRU"))) && nomeCampo.equalsIgnoreCase("GRAU")))
						descricaoCampo = "Grau Hierárquico (Valor referente ao nível hierárquico do registro)";

					table.append(montaLinhaTabela(nomeCampo,siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
					camposAdicionados.add(nomeCampo);
				}
			}
	}

	/**
	 * Busca a coluna pelo nome entre as colunas da tabela do JSON
	 * @param tabela;
	 * @param nomeCampo;
	 * @return Coluna encontrada no JSON ou null;
	 */
	private Coluna existeCampoJSON(Tabela tabela, String nomeCampo) {
		// The match ignores case and returns the first matching column. The result is null when
		// the table has no columns.
		if(tabela.getColuna() != null && !tabela.getColuna().isEmpty())
			for(Coluna coluna : tabela.getColuna())
				if(coluna.getNome().equalsIgnoreCase(nomeCampo))
					return coluna;
		return null;
	}

	/**
	 * Criação do nome do template
	 * @param nome;
	 * @param isEntidade;
	 * @return String do nome criado;
	 */
	private String createNameZIPTemplate(String nome, boolean isEntidade) {
		// For example, entity "Tabela de preços" gives "ENTIDADE_TABELA_DE_PREÇOS.zip", and table
		// "tgfpar.csv" gives "TABELA_TGFPAR.zip". ".CSV" is removed only after the name is
		// uppercased.
		if(isEntidade)
			return "ENTIDADE_" + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
		return "TABELA_" + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_").replace(".CSV", "") + ".zip";
	}

	/**
	 * Obtém o nome do CSV com base no nome do ZIP
	 * @param name;
	 * @return String do nome do CSV;
	 */
	private String getNameCsvFromNameZip(String name) {
		// "TABELA_TGFPAR.zip" gives "tgfpar.csv". Spaces turned into underscores by
		// createNameZIPTemplate are not restored.
		return name.toLowerCase().replace("tabela_", "").replace("entidade_", "").replace(".zip", ".csv");
	}

	/**
	 * Consulta para verificar certos campos da tabela
	 * @param tabela;
	 * @param isObrigatorios;
	 * @param jdbcWrapper;
	 * @param padraoLegacy;
	 * @return ResultSet da consulta gerada;
	 * @throws Exception
	 */
	private ResultSet buscarCamposTabela(Tabela tabela, boolean isObrigatorios, JdbcWrapper jdbcWrapper, String padraoLegacy) throws Exception {
		ResultSet result;
		NativeSql sql = new NativeSql(jdbcWrapper);
		boolean isOracle = isOracleDb();
		// This list feeds the IN / NOT IN filter that splits essential fields from optional ones
		// under the legacy standard.
		StringBuilder camposObrigatorios = getCamposObrigatorios(tabela.getColuna());

		// Names are quoted for SQL. Parceiros also reads TGFCPL, and Tabela de preços also reads
		// TGFTAB.
		String nomeTab = "'" + tabela.getNome() + "'";

		if("Parceiros".equalsIgnoreCase(tabela.getDescricao()))
			nomeTab = nomeTab + ", 'TGFCPL'";
		else if("Tabela de preços".equalsIgnoreCase(tabela.getDescricao()))
			nomeTab = nomeTab + ", 'TGFTAB'";

		if(isOracle) {
			sql.loadSql(this.getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaCamposOracle.sql");

			if("Sim".equalsIgnoreCase(padraoLegacy)) {
				if(isObrigatorios) {
					sql.appendSql(" AND TAB.COLUMN_NAME IN (" + camposObrigatorios + ") ");
				} else {
					sql.appendSql(" AND TAB.COLUMN_NAME NOT IN (" + camposObrigatorios + ") ");
				}
			}
			sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + "))");
		} else {
			sql.loadSql(this.getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaCamposSqlServer.sql");

			if("Sim".equalsIgnoreCase(padraoLegacy)) {
				if(isObrigatorios)
					sql.appendSql(" AND COL.NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND COL.NAME NOT IN (" + camposObrigatorios + ") ");
			}

			if ("Parceiros".equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFPAR') AND TAB.TABLE_NAME = 'TGFPAR') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFCPL') AND TAB.TABLE_NAME = 'TGFCPL')) ) T  ");
			} else if ("Tabela de preços".equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFNTA') AND TAB.TABLE_NAME = 'TGFNTA') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFTAB') AND TAB.TABLE_NAME = 'TGFTAB')) ) T  ");
			} else {
				sql.appendSql(" AND COL.OBJECT_ID = OBJECT_ID(" + nomeTab + ") ");
				sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + ")) T ");
			}
		}

		// TABLE_NAME DESC puts TGFPAR before TGFCPL and TGFTAB before TGFNTA. Within a table,
		// essential fields come first, then columns by name.
		sql.appendSql(" ORDER BY TABLE_NAME DESC, OBRIGATORIO DESC, COLUNA ASC ");
		result = sql.executeQuery();

		return result;
	}

	/**
	 * Subistitui os caracteres acentuados por letras comuns
	 * @param str;
	 * @return String com os caracteres acentuados substituídos;
	 */
	private String removeAccents(String str) {
		// NFD splits each accented letter into base letter plus mark, and the marks are then
		// dropped, so "preços" becomes "precos". Any other non-ASCII character is removed
		// entirely.
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = str.replaceAll("[^\\p{ASCII}]", "");
		return str;
	}


	/**
	 * Grava uma nova linha no Log
	 * @param nomeArquivo
	 * @throws Exception
	 */
	private void gravaLog(String nomeArquivo) throws Exception {
		// The log is written in its own low-priority transaction with no timeout, so it does not
		// join the caller's transaction. The generated CODLIL goes into the static codlil.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");

					DynamicVO save = (DynamicVO) dao.create()
							.set("DHEVENTO", TimeUtils.getNow())
							.set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
							.set("NOMEARQUIVO", nomeArquivo)
							.save();
					codlil = save.asBigDecimal("CODLIL");
				}
			});
		}catch(Exception e) {
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Atualiza a linha do Log
	 * @param codlil
	 * @param tempoTotal
	 * @param totreg
	 * @param totregproc
	 * @param totrejeitado
	 * @param isAtualizar
	 * @param isLogFinal
	 * @param isRegras
	 * @throws Exception
	 */
	private void atualizaLog(BigDecimal codlil, String tempoTotal, int totreg, int totregproc, int totrejeitado, Boolean isAtualizar, Boolean isLogFinal, Boolean isRegras) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					// EVENTO is SUCESSO only when no row was rejected and neither error flag is
					// set.
					dao.prepareToUpdateByPK(codlil)
					.set("EVENTO", ((totrejeitado == 0) && !(isErroCsvVazio) && !(isErro) ? "SUCESSO" : "ERRO"))
					.set("TEMPOTOTAL", tempoTotal)
					.set("TOTREG", new BigDecimal(totreg))
					.set("TOTREGPROC", new BigDecimal(totregproc))
					.set("TOTREJEITADO", new BigDecimal(totrejeitado))
					.set("ATUALIZAR", (isAtualizar ? "Atualizar os registros" : "Não atualizar"))
					.set("LOGFINAL", (isLogFinal ? "Prosseguir até o fim" : "Interromper em caso de erro"))
					.set("REGRAS", (isRegras ? "Validar regras de negócio" : "Não validar regras de negócio"))
					.update();
				}
			});
		}catch(Exception e) {
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grava uma nova linha no detalhe do LOG
	 * @param codlil
	 * @param nomeTabela
	 * @param numeroLinha
	 * @param idExterno
	 * @param tipoEvento
	 * @param mensagem
	 * @throws Exception
	 */
	private void gravaDetalheLog(BigDecimal codlil, String nomeTabela, Integer numeroLinha, String idExterno, String tipoEvento, String mensagem) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					salvaLinhaLog(codlil, nomeTabela, numeroLinha, idExterno, tipoEvento, mensagem);
				}
			});
		}catch(Exception e) {
			// The stack trace is printed before the exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

}
