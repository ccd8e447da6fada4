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
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Coluna;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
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

public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean{
	
	private boolean isErroCsvVazio = false;
	private boolean isErro = false;

	/**
	 * Static, so every bean instance shares one value; each gravaLog call overwrites it with the
	 * key of the newest log row.
	 */
	private static BigDecimal codlil;
	
	private String PARCEIROS = "Parceiros";
	private String TABELA_DE_PRECOS = "Tabela de preços";
	private static String COLUNA_CODLIL = "CODLIL";
	private String CODUSU = "CODUSU";
	private static String DESCRICAO = "DESCRICAO";
	
	private String COLUNA = "COLUNA";
	private String ENTIDADE_ = "ENTIDADE_";
	private String ID_EXTERNO_ = "ID_EXTERNO_";
	private String TABELA_ = "TABELA_";
	private String CPL_ID_EXTERNO_ = "CPL_ID_EXTERNO_";
	private String TABLE_NAME = "TABLE_NAME";

	private String VARCHAR2 = "VARCHAR2";
	private String VARCHAR = "varchar";
	
	private String TSICID = "TSICID";
	private String TGFCPL = "TGFCPL";
	private String TGFNTA = "TGFNTA";

	private String TGFTAB = "TGFTAB";

    /**
     * Builds one HTML page with a header, a section per table and a footer, encoded as UTF-8.
     */
    private byte[] montaHtmlEntidades(List<Tabela> tabelas, boolean isObrigatorios, String padrao) throws Exception {

		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padrao));
		for(Tabela tab : tabelas) {
			s.append(montaTabela(tab, isObrigatorios, padrao));
		}
		s.append(geraHtmlFooter(padrao));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	private byte[] montaHtml(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padrao));
		s.append(montaTabela(tabela, isObrigatorios, padrao));
		s.append(geraHtmlFooter(padrao));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	private String montaTabela(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		// The session must stay open until both result sets are read; it is closed only after the
		// last montaTabelaResultSet.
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
		// The heading uses the lowercase description in standard mode and the table name
		// otherwise.
		s.append("    <div class=\"s002\">\r\n" + 
				 "        <h2><span class=\"italico\">Template</span> de " + 
				           (("Sim".equalsIgnoreCase(padrao)) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) + 
				 "</h2>\r\n" + 
				 "\t\t   <p>A tabela a seguir apresenta as descrições das colunas " +
				 "\t\t\t  existentes no <span class=\"italico\">template</span> da tabela de " + 
				 		(("Sim".equalsIgnoreCase(padrao)) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) + 
				 ":</p>" + 
				 "    </div>" );

		if (tabela.getNome().equalsIgnoreCase("TGFEXC")) {
			s.append(" <div class=\"s002\"> <p> <span class=\"negrito\">Nota:</span> Em casos onde for necessário realizar a atualização de um registro de exceção de tabela de preço, \r\n"
					+ "deve ser utilizado como referência as colunas \"ID_EXTERNO_COD_PROD\" e \"ID_EXTERNO_CODTAB\", \r\n"
					+ "preenchendo-as com os respectivos \"AD_IDEXTERNO\" do produto e da tabela de preços que deve ter \r\n"
					+ "o seu registro de exceção atualizado. </p> </div>");
		}
		
		s.append("<table class=\"center-table\">\r\n" + 
                 "  <tr>\r\n" +  
                 "        <th class=\"th-center\" colspan=\"7\">Tabela: "+ tabela.getNome() +" (" + tabela.getDescricao() + ") </td>\r\n" + 
                 "</tr>\r\n" +
                 "  <tr class=\"tr-white\">\r\n" +  
                 "    <th>Coluna</th>\r\n" + 
                 "    <th class=\"centralizado\">Tipo</th>\r\n" +  
                 "    <th>Tamanho</th>\r\n" +  
                 "    <th>Descrição</th>\r\n" +  
                 "    <th>Essencial</th>\r\n" + 
                 "    <th>Valor <span class=\"italico\">default</span></th>\r\n" +  
                 "    <th>Valores permitidos / Descrição</th>\r\n" +  
                 "</tr>\r\n");

		//Buscando os Campos Obrigatorios (ou todos, fora do padrao) das tabelas passadas por parametro
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padrao);
		 
		//Lista utilizada para validar os campos que já foram adicionados
		List<String> camposAdicionados = new ArrayList<String>();
	 
		/** Inclui linha do campo AD_IDEXTERNO */
		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");
		// The AD_IDEXTERNO row goes first whenever the JSON lists it or the mode is not standard,
		// and is recorded so later passes skip it.
		if (adIdexterno != null || !("Sim".equalsIgnoreCase(padrao))) {
			s.append(montaLinhaTabela("AD_IDEXTERNO", "", (helper.isOracleDb()) ? VARCHAR2 : VARCHAR, "256", "Id do Sistema de Origem", "x", "", ""));
			//Add Campo na lista para validar se ele já foi adicionado;
			camposAdicionados.add("AD_IDEXTERNO");
		}	

		//Monta Tabela (Linhas) para o resultSet
		montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padrao);
		 
		/** Inclui linha JSON */
		if (((null != tabela.getColuna()) && (!tabela.getColuna().isEmpty()))) {
		 
			for (Coluna coluna : tabela.getColuna()) {
				 
				// Columns already written from the database or the AD_IDEXTERNO row are not
				// repeated.
				if (camposAdicionados.contains(coluna.getNome()))
					continue;
				// tipoCampo and tamCampo are this method's own locals, untouched by
				// montaTabelaResultSet, so after a TIPGRUPO column they stay set for the columns
				// that follow.
				if ((coluna.getNome().equalsIgnoreCase("TIPGRUPO")) || (coluna.getNome().equalsIgnoreCase("TIPGRUPOPROD"))) {
					
					tipoCampo = (helper.isOracleDb()) ? VARCHAR2 : VARCHAR;
					tamCampo = "1";
					
				}
				s.append(montaLinhaTabela(coluna.getNome(), siglaTipoCampo, tipoCampo, tamCampo, coluna.getDescricao(), "x", "", ""));
			}
		}
			 
		// The remaining columns are appended after the JSON rows, only in standard mode when all
		// columns are wanted.
		if ((!isObrigatorios) && ("Sim".equalsIgnoreCase(padrao))) {
			//Buscando os Campos nao Obrigatorios das tabelas passadas por parametro
			result = buscarCamposTabela(tabela, false, jdbcWrapper, padrao);
			//Monta a montaTabelaResultSet
			montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padrao);
		}
			
		JdbcWrapper.closeSession(jdbcWrapper);
		//Fecha table HTML
		s.append("</table>\r\n");	
		return s.toString();
	}

	private String montaLinhaTabela(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos) {
		StringBuilder s = new StringBuilder();	
		
		// Only date columns with type code H or D get a sample format in their description.
		if((tipoCampo.equalsIgnoreCase("DATE") || tipoCampo.equalsIgnoreCase("datetime"))) {
			if((siglaTipoCampo.equalsIgnoreCase("H"))) {
				descricaoCampo += "<br>" +"(Exemplo: 31/12/2021 23:59:59)";
			}
			else if((siglaTipoCampo.equalsIgnoreCase("D"))){
				descricaoCampo += "<br>" +"(Exemplo: 31/12/2021)";
			}
		}
			
		// Values are inserted as HTML, so the <br> tags added to descriptions and allowed values
		// render as line breaks.
		s.append("  <tr>\r\n" +
				 "<td>" + nomeCampo + "</td> \r\n" +
				 "<td class=\"centralizado\">" + tipoCampo + "</td>\r\n" +  
				 "<td class=\"centralizado\">" + tamCampo + "</td>\r\n" +  
				 "<td>" + descricaoCampo + "</td>\r\n" +  
				 "<td class=\"centralizado\">" + strObrigatorio + "</td>\r\n" +  
				 "<td>" + strValorDefault + "</td>\r\n" +  
				 "<td>" + strValoresPermitidos + "</td>\r\n" +  
				 "  </tr>\r\n");
		
		return s.toString();		
	}

	private void montaTabelaResultSet(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos, String nomeTabela, ResultSet result, Tabela tabela, boolean isObrigatorios, List<String> camposAdicionados, StringBuilder table, String padrao) throws SQLException, MGEModelException {
		//Monta Tabela (Linhas de acordo com o resultado do banco)
		if (result != null) {

			while (result.next()) {

				nomeTabela = result.getString(TABLE_NAME);
				siglaTipoCampo = result.getString("TIPCAMPO");
				nomeCampo = result.getString(COLUNA);
				tipoCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? VARCHAR2 : result.getString("TIPO"));
				descricaoCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? "Sigla do Estado" : ((nomeCampo.equals("AD_IDEXTERNO")) ? "ID do sistema de origem" : result.getString(DESCRICAO)));
				// TSICID.UF is forced to size 5, DATE and BLOB get no size, FLOAT shows "10,2",
				// anything else uses TAMANHO.
				tamCampo = (((nomeTabela.equalsIgnoreCase(TSICID)) && (nomeCampo.equals("UF"))) ? "5" : ((!tipoCampo.equals("DATE") && (!tipoCampo.equals("BLOB"))) ? ((tipoCampo.equals("FLOAT")) ? "10,2" : result.getString("TAMANHO")) : ""));
				strValorDefault = result.getString("VALOR_DEFAULT");
				strValorDefault = (strValorDefault == null) ? "" : strValorDefault;
				strValoresPermitidos = result.getString("Valores_Permitidos");
				strValoresPermitidos = (strValoresPermitidos == null) ? "" : strValoresPermitidos;

				// The external-id lookup name depends on the table: a column NOME is looked up as
				// ID_EXTERNO_NOME, in TGFCPL as CPL_ID_EXTERNO_NOME and shown as CPL_NOME; TGFTAB
				// uses TAB_ and TGFNTA uses NTA_.
				Coluna coluna = existeCampoJSON(tabela, ID_EXTERNO_ + nomeCampo);

				if (nomeTabela.equalsIgnoreCase(TGFCPL)) {
					coluna = existeCampoJSON(tabela, CPL_ID_EXTERNO_ + nomeCampo);
					nomeCampo = "CPL_" + nomeCampo;
				} else if (nomeTabela.equalsIgnoreCase(TGFNTA)) {
					// TGFNTA keeps AD_IDEXTERNO unprefixed so the check at 239 still recognises
					// it.
					if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
						coluna = existeCampoJSON(tabela, "NTA_ID_EXTERNO_" + nomeCampo);
						nomeCampo = "NTA_" + nomeCampo;	
					}
					
				} else if (nomeTabela.equalsIgnoreCase(TGFTAB)) {
					
					coluna = existeCampoJSON(tabela, "TAB_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "TAB_" + nomeCampo;
				}

				// In standard mode a column is essential only if its prefixed name is in the JSON;
				// otherwise the database OBRIGATORIO value is shown.
				strObrigatorio = (("Sim".equalsIgnoreCase(padrao)) ? ((existeCampoJSON(tabela, nomeCampo) != null) ? "x" : "") : result.getString("OBRIGATORIO"));
				// Semicolon-separated allowed values are shown one per line.
				strValoresPermitidos = strValoresPermitidos.replace(";", "<br>");

				//Colunas Adicionais
				String cplGrafCampo = nomeCampo;

				// AD_IDEXTERNO variants are skipped here because montaTabela writes that row
				// itself.
				if (!(cplGrafCampo.equalsIgnoreCase("CPL_AD_IDEXTERNO")) && !(cplGrafCampo.equalsIgnoreCase("TAB_AD_IDEXTERNO")) && !(cplGrafCampo.equalsIgnoreCase("AD_IDEXTERNO"))) {
					//Verifica se é possivel incluir id externo para os campos Informados 
					if (coluna != null) {
						if (!isObrigatorios) {
							table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
							camposAdicionados.add(nomeCampo);
						}

						nomeCampo = coluna.getNome();
						descricaoCampo = coluna.getDescricao();
						tipoCampo = (ImportadorDadosHelper.isOracleDb()) ? VARCHAR2 : VARCHAR;
						tamCampo = "256";
						strObrigatorio = "x";
					}

					if ((nomeTabela.equalsIgnoreCase("TSICUS") || nomeTabela.equalsIgnoreCase("TGFNAT") || nomeTabela.equalsIgnoreCase("TGFGRU")) && nomeCampo.equalsIgnoreCase("GRAU")) {
						descricaoCampo = "Grau Hierárquico (Valor referente ao nível hierárquico do registro)";
					}
					
					table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
					camposAdicionados.add(nomeCampo);
					
				}
			}
		}
	}
	
	private Coluna existeCampoJSON(Tabela tabela, String nomeCampo) {
		 
		if ((null != tabela.getColuna()) && (!tabela.getColuna().isEmpty())) {

			for (Coluna coluna : tabela.getColuna()) {
				if (coluna.getNome().equalsIgnoreCase(nomeCampo))
					return coluna;
			}
		}
		 
		return null;
	}
	
	private String createNameZIPTemplate(String nome, boolean isEntidade) {
		
		if (isEntidade)
			return (ENTIDADE_ + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip");
		else
			return (TABELA_ + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_").replace(".CSV", "") + ".zip");
 	}
	
	private ResultSet buscarCamposTabela(Tabela tabela, boolean isObrigatorios, JdbcWrapper jdbcWrapper, String padrao) throws Exception {

		ImportadorDadosHelper helper = new ImportadorDadosHelper();

		NativeSql sql = new NativeSql(jdbcWrapper);

		boolean isOracle = helper.isOracleDb();

		StringBuilder camposObrigatorios = getCamposObrigatorios(tabela.getColuna());

		// The table list starts as the named parameter, so Parceiros gives IN (:NOMETAB, 'TGFCPL')
		// and Tabela de preços gives IN (:NOMETAB, 'TGFTAB').
		String nomeTab = ":NOMETAB";
		
		if (PARCEIROS.equalsIgnoreCase(tabela.getDescricao())) {
			nomeTab += ", 'TGFCPL'";
		} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabela.getDescricao())) {
			nomeTab += ", 'TGFTAB'";
		}

		if (isOracle) {
			sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaCamposOracle.sql");

			// Only standard mode splits columns by the essential list; otherwise one query returns
			// every column.
			if ("Sim".equalsIgnoreCase(padrao)) {
				if (isObrigatorios)
					sql.appendSql(" AND TAB.COLUMN_NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND TAB.COLUMN_NAME NOT IN (" + camposObrigatorios + ") ");
			}

			// The closing parenthesis here, and the " T" alias in the SQL Server branches, are
			// part of the statement's shape; keep them in step with the loaded SQL file.
			sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + "))");
		} else {

			sql.loadSql(this.getClass(), "sql/ImportadorDadosSPBean_consultaCamposSqlServer.sql");

			if ("Sim".equalsIgnoreCase(padrao)) {
				if (isObrigatorios)
					sql.appendSql(" AND COL.NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND COL.NAME NOT IN (" + camposObrigatorios + ") ");
			}
			
			if (PARCEIROS.equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFPAR') AND TAB.TABLE_NAME = 'TGFPAR') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFCPL') AND TAB.TABLE_NAME = 'TGFCPL')) ) T");
			} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFNTA') AND TAB.TABLE_NAME = 'TGFNTA') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFTAB') AND TAB.TABLE_NAME = 'TGFTAB')) ) T");
			} else {
				// This branch only runs when nomeTab holds just the parameter, so OBJECT_ID
				// receives a single table name.
				sql.appendSql(" AND COL.OBJECT_ID = OBJECT_ID(" + nomeTab + ") ");
				sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + ")) T ");
			}
		}

		// Ordena por tabela, obrigatoriedade e nome da coluna
		sql.appendSql(" ORDER BY TABLE_NAME DESC, OBRIGATORIO DESC, COLUNA ASC ");

		sql.setNamedParameter("NOMETAB", tabela.getNome());

		return sql.executeQuery();
	}

	private String removeAccents(String str) {
	    // NFD splits accented letters into base plus mark, and the filter drops the marks:
	    // "preços" becomes "precos". Every other non-ASCII character is dropped too.
	    str = Normalizer.normalize(str, Normalizer.Form.NFD);
	    str = str.replaceAll("[^\\p{ASCII}]", "");
	    return str;
	}

	/* Grava o log de importacao com nome do arquivo e data de inicio */
	private void gravaLog(final String nomeArquivo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Each log write opens its own session, with no timeout and low priority, and closes it in
		// finally even when the write fails.
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					DynamicVO save = dao.create()
										.set("DHEVENTO", TimeUtils.getNow())
										.set(CODUSU, AuthenticationInfo.getCurrent().getUserID())
										.set("NOMEARQUIVO", nomeArquivo)
										.save();
					// Stores the generated key in the shared static field, not on this instance;
					// later log calls read it from here.
					codlil = save.asBigDecimal(COLUNA_CODLIL);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/* Atualiza o log de importacao com o resultado da importacao */
	private void atualizaLog(final BigDecimal codlil, final String tempoTotal, final int totreg, final int totatualizadas, final int totrejeitado, final boolean isAtualizar, final boolean isLogFinal, final boolean isRegrasNegocio, final String regraEndereco) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					// EVENTO is SUCCESSO only with zero rejections and neither error flag set; any
					// single failure marks the whole import ERRO.
					dao.prepareToUpdateByPK(codlil)
							 .set("EVENTO", (((totrejeitado == 0) && (!isErroCsvVazio) && (!isErro)) ? "SUCESSO" : "ERRO"))
							 .set("TEMPOTOTAL", tempoTotal)
							 .set("TOTREG", new BigDecimal(totreg))
							 .set("TOTREGPROC", new BigDecimal(totreg - totatualizadas - totrejeitado))
							 .set("TOTATUALIZADO", new BigDecimal(totatualizadas))
							 .set("TOTREJEITADO", new BigDecimal(totrejeitado))
							 .set("ATUALIZAR", isAtualizar ? "Atualizar os registros" : "Não atualizar")
							 .set("LOGFINAL", isLogFinal ? "Prosseguir até o fim" : "Interromper em caso de erro")
							 .set("REGRAS", isRegrasNegocio ? "Validar regras de negócio" : "Não validar regras de negócio")
							 .set("REGRAENDERECO", regraEndereco)
							 .update();
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/* Grava detalhe do log, relacionado a um log existente */
	private void gravaDetalheLog(final BigDecimal codlil, final String nomeTabela, final Integer numeroLinha, final String idExterno, final String tipoEvento, final String mensagem) throws Exception {
		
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
			
		} catch (Exception e) {			

			// The trace is printed and the exception rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;

		} finally {
			
			JapeSession.close(hnd);
		}
	}


}
