package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.model.legacygenerico.Coluna;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {
	
	private static int numLinhasErro = 0;
	private static int qtdRegistros = 0;
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static Boolean msgIdExterno = false;
	private static BigDecimal codlil;
	
	public void importarArquivo(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, FileItem fileItem, BigDecimal codUsu) throws Exception {
		this.inicializarVariaveisGlobais();
		long tempoInicial = System.currentTimeMillis();
		fileName = removeAccents(fileName);
		// Only a name ending in lowercase ".csv" after accent removal goes to the CSV path.
		// Anything else, including ".CSV", is handled as a ZIP.
		if (fileName.endsWith(".csv")) {
			importaCSV(fileName, fileItem.getInputStream(), codUsu, isLogFinal, false, isAtualizar, isRegras);
		} else {
			importaZIP(fileName, fileItem.getInputStream(), codUsu, isLogFinal, isAtualizar, isRegras);
		}
		long tempoFinal = System.currentTimeMillis();
		//atualiza o LOG de importação com o tempo total e a quantidade de dados processados e rejeitados
		this.atualizaLog(codlil, ((tempoFinal - tempoInicial) / 1000) + "s", qtdRegistros, qtdRegistros-numLinhasErro, numLinhasErro, isAtualizar, isLogFinal, isRegras);
		String titulo = "";
		String descricao = "";
		// Success needs zero rejected lines and neither error flag set. Any one of these reports
		// the import as failed.
		if (numLinhasErro == 0 && !isErroCsvVazio && !isErro) {
			titulo = "Importação finalizada com sucesso";
			descricao = "A importação do arquivo \""+ fileName +"\" foi finalizada com sucesso, pelo Legacy Genérico. Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.legacyimpgenerico", "Acesse o sistema.");
		} else {
			titulo = "Importação finalizada com falhas";
			descricao = "A importação do arquivo \""+ fileName +"\" foi finalizada com falhas, pelo Legacy Genérico. Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.legacyimpgenerico", "Acesse o sistema.");
		}
		enviarAviso(codUsu, titulo, descricao);
	}
	
	private byte[] geraCSV(Tabela tabela, Boolean isObrigatorios, String padraoLegacy) throws Exception {	
		StringBuilder linha1 = new StringBuilder();
		// When the table definition has AD_IDEXTERNO, it is always the first header column.
		Coluna adIdexterno = this.existeCampoJSON(tabela, "AD_IDEXTERNO");
		if(adIdexterno != null) {
			linha1.append(adIdexterno.getNome()+";");
		}		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		ResultSet result = this.buscarCamposTabela(tabela, true, jdbcWrapper, padraoLegacy);
		if(result != null) {
			while (result.next()) {
				String nomeCampo = result.getString("COLUNA");
				String nomeTabela = result.getString("TABLE_NAME");
				for (Coluna coluna : tabela.getColuna()) {
					// Names are matched by suffix because definition columns may carry prefixes
					// such as CPL_ or ID_EXTERNO_. Only the first matching column is used for each
					// field.
					if (coluna.getNome().endsWith(nomeCampo)) {
						//Grava ID EXTERNO	
						if(!isObrigatorios && coluna.getNome().startsWith("ID_EXTERNO_")) {
							linha1.append(nomeCampo+";");
						} else if(!isObrigatorios && coluna.getNome().startsWith("CPL_ID_EXTERNO_")) {
							linha1.append("CPL_"+nomeCampo+";");
						}
						// Every appended name ends with ";", so "starts with X;" or "contains ;X;"
						// finds X anywhere in the header. This keeps each name from appearing
						// twice.
						if ((nomeCampo.equalsIgnoreCase("AD_IDEXTERNO") && nomeTabela.equalsIgnoreCase("TGFTAB")) 
								|| linha1.toString().contains(";"+coluna.getNome()+";") 
								|| linha1.toString().startsWith(coluna.getNome()+";")) {
							break;
						}
						linha1.append(coluna.getNome()+";");
						break;
					}
				}
			}
		}
		
		// Definition columns the database query did not return are added after the ordered ones,
		// still without duplicates.
		for (Coluna coluna : tabela.getColuna()) {
			if(!linha1.toString().contains(";"+coluna.getNome()+";") && !linha1.toString().startsWith(coluna.getNome()+";")) {
				linha1.append(coluna.getNome()+";");
			}
		}
		
		//Grava campos auxiliares da CPL, NTA e TAB
		if(!isObrigatorios) {
			result = this.buscarCamposTabela(tabela, isObrigatorios, jdbcWrapper, padraoLegacy);	
			if(result != null) {
				while (result.next()) {	
					String nomeCampo = result.getString("COLUNA");
					String nomeTabela = result.getString("TABLE_NAME");						
					// Fields from auxiliary tables get the table prefix, e.g. field X of TGFCPL
					// becomes "CPL_X". AD_IDEXTERNO stays unprefixed so it merges with the single
					// main column.
					if(nomeTabela.equalsIgnoreCase("TGFCPL")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "CPL_" + nomeCampo;
						}
					} else if(nomeTabela.equalsIgnoreCase("TGFNTA")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "NTA_" + nomeCampo;
						}
					} else if(nomeTabela.equalsIgnoreCase("TGFTAB")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "TAB_" + nomeCampo;
						}
					}		
					if(!linha1.toString().contains(";"+nomeCampo+";") && !linha1.toString().startsWith(nomeCampo+";")) {
						linha1.append(nomeCampo + ";");
					}								
				}
			}
		} 
		JdbcWrapper.closeSession(jdbcWrapper);
		
		//Tira o último ponto e vírgula
		linha1 = linha1.replace(linha1.length()-1, linha1.length(), "");		
		return linha1.toString().getBytes();
	}
	
	private StringBuilder comparaArquivoComDD(InputStream inputStream, String nomeTabela) throws Exception {
		StringBuilder colunasFaltantes = new StringBuilder();
		
		String line = "";
		String cvsSplitBy = "(;)";
		
		//Obtem o cabeçalho do arquivo CSV
		BufferedReader br1 = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
		if ((line = br1.readLine()) != null) {			
			// The limit -1 keeps trailing empty fields, so "A;B;" also yields an empty column name
			// that goes through the check.
			String[] columns = line.split(cvsSplitBy, -1);
			for (String column : columns) {
				String nomeColuna = column.trim().toUpperCase();
				// The four-character prefix is removed so the field is looked up under its own
				// name. ID_EXTERNO_ columns skip the lookup.
				if (nomeColuna.startsWith("CPL_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("TAB_")) {
					nomeColuna = nomeColuna.substring(4);
				} 
				if(!nomeColuna.startsWith("ID_EXTERNO_") && !existeCampoDD(nomeColuna, nomeTabela)) {
					colunasFaltantes.append(nomeColuna + ", ");
				}
			}
		}		
		
		//Verifica se o IDEXTERNO necessário existe no DD ou foi incluído no CSV
		if (!colunasFaltantes.toString().isEmpty()) { 
			if(colunasFaltantes.toString().contains("AD_IDEXTERNO")){				
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length()-2, colunasFaltantes.length(), "");
			} else {
				this.addIdExternoValidacao(colunasFaltantes, nomeTabela, false);
			}			
		}  else {
			this.addIdExternoValidacao(colunasFaltantes, nomeTabela, true);
		}
		
		return colunasFaltantes;
	}
	
	private void addIdExternoValidacao(StringBuilder colunasFaltantes, String nomeTabela, Boolean isColunasFaltantesVazio) throws Exception{
		// These tables are never checked for AD_IDEXTERNO.
		if (!nomeTabela.equalsIgnoreCase("TGFVOL") && !nomeTabela.equalsIgnoreCase("TSIBCO") && !nomeTabela.equalsIgnoreCase("TSIAGE")
				&& !nomeTabela.equalsIgnoreCase("TGFTIT") && !nomeTabela.equalsIgnoreCase("TGFEMP") && !nomeTabela.equalsIgnoreCase("TSICTA")
				&& !nomeTabela.equalsIgnoreCase("TGFEXC")) {		
			Boolean existe = existeCampoDD("AD_IDEXTERNO", nomeTabela);
			if(!existe){
				if(!isColunasFaltantesVazio) {
					colunasFaltantes.append("AD_IDEXTERNO");
				} else {
					// With no other missing columns, a missing AD_IDEXTERNO only raises a flag and
					// is not listed.
					msgIdExterno = true;
				}
			} else if(!isColunasFaltantesVazio) {
				// replace edits the caller's builder in place, so the trimmed text is visible to
				// the caller.
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length()-2, colunasFaltantes.length(), "");
			}		
		}
	}
		
	private Boolean existeCampoDD(String nomeColuna, String nomeTabela) throws Exception {
		Boolean retorno = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
    	JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    	jdbcWrapper.openSession();
		// For TGFPAR the lookup also accepts TGFCPL fields, and for TGFNTA it also accepts TGFTAB
		// fields. Those names are literals, and only the requested table is bound.
		String nomeTabs = ":NOMETAB";
		if("TGFPAR".equalsIgnoreCase(nomeTabela)) {
			nomeTabs +=", 'TGFCPL'";
		} else if("TGFNTA".equalsIgnoreCase(nomeTabela)) {
			nomeTabs +=", 'TGFTAB'";
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN("+nomeTabs+") ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeColuna);
		sql.setNamedParameter("NOMETAB", nomeTabela);
		ResultSet result = sql.executeQuery();
		if(result.next()){
			retorno = true;
		}
		JdbcWrapper.closeSession(jdbcWrapper);
		return retorno;
	}
	
	private String getNomeTabelaNaValidacao(String fileName) throws Exception {
		Tabela tabela = this.buscarTabelaJSON(fileName);
		if (tabela == null && fileName.contains("-")) {
			tabela = this.buscarTabelaJSON(fileName.split("-", 2)[1].trim());
		}
		
		// With no matching definition, the name comes from text after the first hyphen, e.g. "01 -
		// tgfpar.csv" gives "TGFPAR".
		return tabela != null ? tabela.getNome() : (fileName.contains("-") ? fileName.split("-", 2)[1].trim().replace(".csv", "").toUpperCase() : fileName.replace(".csv", "").toUpperCase());
	}
	
	private StringBuilder getCamposObrigatorios(List<Coluna> colunasObrigatorias) {
		StringBuilder result = new StringBuilder();
		if(colunasObrigatorias != null && !colunasObrigatorias.isEmpty()){
			for(Coluna coluna: colunasObrigatorias){
				String nomeColuna = coluna.getNome().trim();
				if (nomeColuna.startsWith("CPL_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("TAB_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("ID_EXTERNO_")) {
					// 11 is the length of "ID_EXTERNO_".
					nomeColuna = nomeColuna.substring(11);
				}
				// This builds a quoted list such as 'A','B'. It is empty when the input is null or
				// empty.
				result.append("'" + nomeColuna +"'" + ",");
			}
			result = result.replace(result.length()-1, result.length(), "");			
		}
		return result;
	}
	
	private String converteTipo(String tipo) {
		String result = "";
		// Unmapped codes give an empty string. A field absent from TDDCAM gives null in
		// getTipoCampo.
		if("F".equalsIgnoreCase(tipo) || "I".equalsIgnoreCase(tipo)) {
			result = "NUMERO";
		} else if("D".equalsIgnoreCase(tipo) || "H".equalsIgnoreCase(tipo) || "T".equalsIgnoreCase(tipo)) {
			result = "DATA";
		} else if("S".equalsIgnoreCase(tipo)) {
			result = "TEXTO";
		}
		return result;
	}
	
	private String getTipoCampo(JdbcWrapper jdbcWrapper, String nomeCampo, String tabela) throws Exception  {
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT TIPCAMPO AS TIPCAMPO ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(:NOMETAB) ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeCampo);
		sql.setNamedParameter("NOMETAB", tabela);
		ResultSet result = sql.executeQuery();
		if(result.next()){
			String tipoCampo = result.getString("TIPCAMPO");
			return this.converteTipo(tipoCampo);
		}
		return null;
	}
}
