/*
 * Builds and applies the scripts that undo a replay import. During an import,
 * getUptDadosOrigParametros turns one TSIPAR row map into either a DELETE or an UPDATE that
 * restores the stored values, looking up the current row through the shared queDadosOrigParametros
 * statement. gerarSaida writes batches of such rows to a JSON file, and gerarArquivoZip packs
 * every file gathered so far. To undo, desfazerImportacao checks the base and the backup log,
 * unzips the backup and sorts the JSON files by name into four lists. It then runs one handler per
 * list: it re-runs the stored TSIPAR commands, drops triggers, removes database events with their
 * procedures, and removes Java events with their module and jar rows.
 */
package br.com.meldaria.modelcore.comercial.replay;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DesfazerAlteracaoReplayHelper {

	/**
	 * Output files collected across gerarSaida calls, each kept once by File equality;
	 * gerarArquivoZip zips all of them.
	 */
	private ArrayList<File> files = new ArrayList<>();
	
	/**
	 * The four lists hold unzipped backup files grouped by name for desfazerImportacao; they are
	 * instance state that is only added to and never cleared here.
	 */
	private ArrayList<File> dadosTsipar = new ArrayList<>();
	
	private ArrayList<File> triggersAdc = new ArrayList<>();
	
	private ArrayList<File> eventosDbAdc = new ArrayList<>();
	
	private ArrayList<File> eventosJVAdc = new ArrayList<>();
	
	/**
	 * Created in getUptDadosOrigParametros and read by getDadosOrigParametros, so the second
	 * method needs the first to have set it; it is released in the first method's finally block.
	 */
	private NativeSql queDadosOrigParametros = null;
	
	/**
	 * Looks up a parameter's current row by key and user code; the selected columns are the ones
	 * getDadosOrigParametros may read back by name.
	 */
	private String sqlDadosOrigParametros = "SELECT DESCRICAO, TIPO, MODULO, CLASSE, ABA, LOGICO, INTEIRO, NUMDEC, DATA, TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE AND CODUSU = :CODUSU";
	
	
    /**
     * Método responsável por coletar as informações de UPDATE/DELETE do processo de importação de um registro da {@code TSIPAR}.
     * <p>
     * O método faz o tratamento dos campos alterados de um registro da {@code TSIPAR}. 
     * Se o registro original não for encontrado, retornará um DELETE, 
     * caso contrário um UPDATE dos campos alterados com base no registro original.
     * <p>
     *
     * @param	tabela
     * 			Nome da tabela que está sendo importada.
     * @param	camposPK
     * 			Nomes das colunas chaves.
     * @param	jdbc
     * 			Objeto {@code JdbcWrapper} da API Jape.
     * @param	mapRegistros
     * 			Map contendo todos os valores dos campos do registro que será analisado.
     * @throws	Exception
     * 			Esta execeção pode ser disparada se o método ou suas referências em cascata catcharem alguma.
     * @return	String
     * 			String contendo o script de UPDATE ou DELETE gerado, ou vazia caso as regras estabelecidas nesta implementação não sejam cumpridas.
     */
    public String getUptDadosOrigParametros(final String tabela, final List<String> camposPK, final JdbcWrapper jdbc, final Map<String, Object> mapRegistros) throws Exception {
		StringBuffer comando = new StringBuffer();
		StringBuffer valores = new StringBuffer();
		StringBuffer condicoes = new StringBuffer();
		StringBuffer camposAlterados = new StringBuffer();
		
		// Both counters start at 1, so a separator is added only before the second and later
		// items.
		int countCond = 1;
		int countVal = 1;

        mapRegistros.remove("TAB_EXPORT"); // Remove a chave especial TAB_EXPORT.
        
        // Splits the row in map iteration order: non-key columns form the changed-column list and
        // key columns form an AND-joined condition, e.g. keys [CHAVE, CODUSU] and map {CHAVE,
        // CODUSU, TEXTO} give "TEXTO" and "CHAVE = x AND CODUSU = y", with values formatted by
        // ReplayUtils.converteValorCampo.
        for (String campo : mapRegistros.keySet()) {
            if (!camposPK.contains(campo)) {
                if (countVal > 1) {
                	camposAlterados.append(", ");
                }
                camposAlterados.append(campo);
                countVal++;
            } else {
            	if (countCond > 1) {
            		condicoes.append(" AND ");
            	}
            	condicoes.append(campo);
            	condicoes.append(" = ");
                // Key values must be Strings here, or the cast throws ClassCastException.
                condicoes.append(ReplayUtils.converteValorCampo(tabela, campo, (String) mapRegistros.get(campo)));
                countCond++;
            }
        }
        
        try {
        	// The statement is built before the guard, so the finally block has it to release even
        	// when no command is produced.
        	queDadosOrigParametros = new NativeSql(jdbc);
        	queDadosOrigParametros.appendSql(sqlDadosOrigParametros);
        	queDadosOrigParametros.setReuseStatements(true);
        	
        	String stCamposAlterados = camposAlterados.toString();
        	String stCondicoes = condicoes.toString();
        	// A command is produced only when there is at least one non-key column and the
        	// condition text contains CHAVE; otherwise the method returns an empty string.
        	if (!stCamposAlterados.isEmpty() && !stCondicoes.isEmpty() && (stCondicoes.indexOf("CHAVE") > -1)) {
                valores = this.getDadosOrigParametros(camposPK, stCamposAlterados, stCondicoes, jdbc);
                
                // An empty result means no original row was found or the lookup failed, so the
                // imported row is deleted instead of restored.
                if (!valores.toString().isEmpty()) {
                	comando.append("UPDATE TSIPAR SET ");
                	comando.append(valores);
                	comando.append(" WHERE ");
                	comando.append(condicoes);
                } else {
                	comando.append("DELETE FROM TSIPAR WHERE ");
                	comando.append(condicoes);
                }
        	}
        } finally {
        	NativeSql.releaseResources(queDadosOrigParametros);
        }
		
        return comando.toString();
    }

    
    private StringBuffer getDadosOrigParametros(List<String> camposPK, String camposBkpTsipar, String condicoesBkpTsipar, JdbcWrapper jdbc) {
    	StringBuffer valores = new StringBuffer();
    	Object valor = null;
    	
    	ResultSet rsDadosOrigParametros = null;
    	int countVal = 1;
    	
    	try {
    		String codUsu = "0";
    		String chaveParam = "";
    		// Recovers the key values by splitting on " AND " and " = ". CODUSU defaults to "0"
    		// and CHAVE to empty when absent, and quotes are stripped from CHAVE because it is
    		// bound as a parameter.
    		for (String condicao : condicoesBkpTsipar.split(" AND ")) {
    			String[] arSplit = condicao.split(" = ");
    			
    			if ("CHAVE".equals(arSplit[0])) {
    				chaveParam = arSplit[1].replaceAll("'", "");
    			} else if ("CODUSU".equals(arSplit[0])) {
    				codUsu = arSplit[1];
    			}
    		}
    		
    		queDadosOrigParametros.setNamedParameter("CHAVE", chaveParam);
    		queDadosOrigParametros.setNamedParameter("CODUSU", codUsu);
        
    		rsDadosOrigParametros = queDadosOrigParametros.executeQuery();
    		// Only the first matching row is used; with none, valores stays empty.
    		if (rsDadosOrigParametros.next()) {
    			for (String campo : camposBkpTsipar.split(", ")) {
    				// A column is read as BigDecimal when its name occurs within the text
    				// "INTEIRO,NUMDEC", as a Timestamp when it is DATA, and as a String otherwise.
    				if ("INTEIRO,NUMDEC".contains(campo)) {
    					valor = rsDadosOrigParametros.getBigDecimal(campo);
    				} else if ("DATA".equals(campo)) {
    					valor = rsDadosOrigParametros.getTimestamp(campo);
    				} else {
    					valor = rsDadosOrigParametros.getString(campo);
    				}

    				if (countVal > 1) {
    					valores.append(", ");
    				}
        		
    				valores.append(campo);
    				valores.append(" = ");
    				// The value is appended through its string form, and a null becomes the text
    				// null; e.g. TEXTO read as abc gives "TEXTO = abc".
    				valores.append(valor);
    				countVal++;
    			}
            }
    	} catch (Exception e) {
    		// Any failure is printed, and whatever was appended so far is returned.
    		e.printStackTrace();
    	} finally {
    		JdbcUtils.closeResultSet(rsDadosOrigParametros);
    	}
    	
    	return valores;
    }
    
    
    /**
     * Método responsável por realizar a geração do arquivo .json com os scripts de UPDATE/DELETE.
     * <p>
     * O método faz a geração do arquivo .json com os scripts necessários para desfazer as alterações relacionadas a um registro da {@code TSIPAR}.
     * <p>
     *
     * @param	tabela
     * 			Nome da tabela que está sendo importada.
     * @param	collUpdateTSIPAR
     * 			Coleção de Maps relativos às linhas da {@code TSIPAR} de um processo de importação.
     * @throws	Exception
     * 			Esta execeção pode ser disparada se o método ou suas referências em cascata catcharem alguma.
     */
	public void gerarSaida(final String tabela, final Collection<Map<String, String>> collUpdateTSIPAR) throws Exception {
		// The name is the prefix plus the table, e.g. TSIPAR gives DESFAZ_ALTERACOES_TSIPAR, which
		// is the prefix desfazerImportacao matches on.
		String nomeArquivo = "DESFAZ_ALTERACOES_" + tabela;
		File saidaFile = ReplayUtils.mapParaJson(nomeArquivo, collUpdateTSIPAR);
		
		// Repeated calls for one table can return an equal File; it is listed once.
		if (!files.contains(saidaFile)) {
			files.add(saidaFile);
		}
	}
	

	public String gerarArquivoZip(String fileName) throws IOException {
		// Zips every file gathered by gerarSaida under a name prefixed with BKP_ and returns what
		// ReplayUtils.gerarArquivoZip returns.
		return ReplayUtils.gerarArquivoZip("BKP_" + fileName, files, "REPLAY_BKP");
	}
	
	
	/**
	 * Validation runs first, so nothing is unzipped or changed on a non-test base or for an
	 * unlogged file. The handlers then run in a fixed order: TSIPAR, triggers, database events,
	 * Java events.
	 */
	public String desfazerImportacao(File arquivoBkp, JdbcWrapper jdbc) throws Exception {
		validacoes(arquivoBkp.getName());
		
		List<File> arquivosDescompactados = ReplayUtils.desziparArquivos(arquivoBkp);
		for (File file : arquivosDescompactados) {
			if ("DESFAZ_ALTERACOES_TSIPAR.json".equals(file.getName())) {
				dadosTsipar.add(file);
			}
			if ("DESFAZ_ALTERACOES_TRIGGERS.json".equals(file.getName())) {
				triggersAdc.add(file);
			}
			if ("DESFAZ_ALTERACOES_EVENTOS_DB.json".equals(file.getName())) {
				eventosDbAdc.add(file);
			}
			if ("DESFAZ_ALTERACOES_EVENTOS_JAVA.json".equals(file.getName())) {
				eventosJVAdc.add(file);
			}
			// The merged file is not replayed; it is deleted right away.
			if ("ARQUIVO_MERGEADO.json".equals(file.getName())) {
				file.delete();
			}
		}

		if (!dadosTsipar.isEmpty()) {
			updDelTsipar(dadosTsipar, jdbc);
		}
		if (!triggersAdc.isEmpty()) {
			dropTriggers(triggersAdc, jdbc);
		}
		if (!eventosDbAdc.isEmpty()) {
			removeEventosDB(eventosDbAdc, jdbc);
		}
		if (!eventosJVAdc.isEmpty()) {
			removeEventosJV(eventosJVAdc, jdbc);
		}
		
		// This message is returned whenever no exception escapes, even if single statements failed
		// and were only printed.
		return "A importação dos dados originários dos parâmetros do sistema e a remoção dos objetos de banco personalizados, foram realizados com sucesso!";
	}
	
	
	/**
	 * Each JSON element holds a complete SQL command under UPD_DEL, and the commands run one at a
	 * time.
	 */
	private void updDelTsipar(ArrayList<File> files, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		
		for (File file : files) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(file.getAbsolutePath());
			JsonArray jsArray = (JsonArray) parser.parse(fileRead);
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap  map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				String comandoUpdDel = (String) map.get("UPD_DEL");
				
				NativeSql queComandoUpdDelTsipar = null;
				// A failing command is printed and the loop moves on, so one bad row does not stop
				// the others.
				try {
					queComandoUpdDelTsipar = new NativeSql(jdbc);
					queComandoUpdDelTsipar.appendSql(comandoUpdDel);
					queComandoUpdDelTsipar.executeUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NativeSql.releaseResources(queComandoUpdDelTsipar);
				}
			}
			
			// The reader is closed and the file deleted only after all its elements ran; an
			// exception before this point leaves the file in place.
			fileRead.close();
			file.delete();
		}
		System.out.println("[Importador de Dados Back-up] - Tempo de processamento da etapa de alteração dos parâmetros do sistema. " + (System.currentTimeMillis() - inicio) + " ms.");
	}
	
	
	/**
	 * Loads dropTrigger.sql once and passes it to dropDataObjects for every TRIGGER_NAME listed in
	 * the files.
	 */
	private void dropTriggers(ArrayList<File> files, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		NativeSql dropDataObj = null;
		
		try {
			dropDataObj = new NativeSql(jdbc);
			dropDataObj.loadSql(DesfazerAlteracaoReplayHelper.class, "dropTrigger.sql");
			dropDataObj.setReuseStatements(true);
			
			for (File file : files) {
				JsonParser parser = new JsonParser();
				FileReader fileRead = new FileReader(file.getAbsolutePath());
				JsonArray jsArray = (JsonArray) parser.parse(fileRead);
				
				for (JsonElement jsonElement : jsArray) {
					LinkedHashMap map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
					String triggerName = (String) map.get("TRIGGER_NAME");
					
					dropDataObjects(jdbc, dropDataObj, triggerName);
				}
				
				fileRead.close();
				file.delete();
			}
		} finally {
			NativeSql.releaseResources(dropDataObj);
		}
		System.out.println("[Importador de Dados Back-up] - Tempo de processamento da etapa de drop das triggers adicionais. " + (System.currentTimeMillis() - inicio) + " ms.");
	}
	
	
	/**
	 * For each listed event, deletes its TSIEVP rows, drops the named procedure and restarts the
	 * entity named by NOMEINSTANCIA.
	 */
	private void removeEventosDB(ArrayList<File> files, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		NativeSql dropDataObj = null;
		NativeSql queDeleteEvento = null;
		
		try {
			dropDataObj = new NativeSql(jdbc);
			dropDataObj.loadSql(DesfazerAlteracaoReplayHelper.class, "dropProcedure.sql");
			dropDataObj.setReuseStatements(true);
			
			queDeleteEvento = new NativeSql(jdbc);
			// Matches rows by event number or by a CONFIG containing the procedure name, within
			// the instance, and accepts a null RESOURCEID as well as an equal one.
			queDeleteEvento.appendSql("DELETE FROM TSIEVP WHERE (NUEVENTO = :NUEVENTO OR CONFIG LIKE :PROCEDURE) AND NOMEINSTANCIA = :NOMEINSTANCIA AND (RESOURCEID = :RESOURCEID OR RESOURCEID IS NULL)");
			queDeleteEvento.setReuseStatements(true);
			
			for (File file : files) {
				JsonParser parser = new JsonParser();
				FileReader fileRead = new FileReader(file.getAbsolutePath());
				JsonArray jsArray = (JsonArray) parser.parse(fileRead);
				
				for (JsonElement jsonElement : jsArray) {
					LinkedHashMap map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
					String nuEvento = (String) map.get("NUEVENTO");
					String nomeInstancia = (String) map.get("NOMEINSTANCIA");
					String resourceID = (String) map.get("RESOURCEID");
					String procedureName = (String) map.get("PROCNAME");
					
					try {
						queDeleteEvento.setNamedParameter("NUEVENTO", nuEvento);
						queDeleteEvento.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
						queDeleteEvento.setNamedParameter("RESOURCEID", resourceID);
						// Wrapping the name in % lets LIKE match it anywhere in CONFIG, e.g. P_X
						// becomes %P_X%.
						queDeleteEvento.setNamedParameter("PROCEDURE", "%" + procedureName + "%");
						queDeleteEvento.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// These two calls sit outside the try, so an exception from them ends the
					// whole step instead of only this element.
					DataDictionaryUtils.deleteProcedure(jdbc, procedureName);
					EntityFacadeFactory.getDWFFacade().restartEntity(nomeInstancia);
				}
				
				fileRead.close();
				file.delete();
			}
		} finally {
			NativeSql.releaseResources(queDeleteEvento);
			NativeSql.releaseResources(dropDataObj);
		}
		System.out.println("[Importador de Dados Back-up] - Tempo de processamento da etapa de drop dos eventos adicionais de banco. " + (System.currentTimeMillis() - inicio) + " ms.");
	}
	
	
	/**
	 * For each listed Java event, deletes its TSIEVP row by exact NUEVENTO, NOMEINSTANCIA and
	 * RESOURCEID, then the TSIMOD and TSIJAR rows for its CODMODULO.
	 */
	private void removeEventosJV(ArrayList<File> files, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		NativeSql queDeleteModeloJV = null;
		NativeSql queDeleteEvento = null;
		NativeSql queDeleteJar = null;
		
		try {
			queDeleteEvento = new NativeSql(jdbc);
			queDeleteEvento.appendSql("DELETE FROM TSIEVP WHERE NUEVENTO = :NUEVENTO AND NOMEINSTANCIA = :NOMEINSTANCIA AND RESOURCEID = :RESOURCEID");
			queDeleteEvento.setReuseStatements(true);
			
			queDeleteModeloJV = new NativeSql(jdbc);
			queDeleteModeloJV.appendSql("DELETE FROM TSIMOD WHERE CODMODULO = :CODMODULO");
			queDeleteModeloJV.setReuseStatements(true);
			
			queDeleteJar = new NativeSql(jdbc);
			queDeleteJar.appendSql("DELETE FROM TSIJAR WHERE CODMODULO = :CODMODULO");
			queDeleteJar.setReuseStatements(true);
			
			for (File file : files) {
				JsonParser parser = new JsonParser();
				FileReader fileRead = new FileReader(file.getAbsolutePath());
				JsonArray jsArray = (JsonArray) parser.parse(fileRead);
				
				for (JsonElement jsonElement : jsArray) {
					LinkedHashMap map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
					String nuEvento = (String) map.get("NUEVENTO");
					String nomeInstancia = (String) map.get("NOMEINSTANCIA");
					String resourceID = (String) map.get("RESOURCEID");
					String codModuloJava = (String) map.get("CODMODULO");
					
					// All three deletes share one try, so when one fails the rest for that element
					// are skipped and the next element is processed.
					try {
						queDeleteEvento.setNamedParameter("NUEVENTO", nuEvento);
						queDeleteEvento.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
						queDeleteEvento.setNamedParameter("RESOURCEID", resourceID);
						queDeleteEvento.executeUpdate();
						
						queDeleteModeloJV.setNamedParameter("CODMODULO", codModuloJava);
						queDeleteModeloJV.executeUpdate();
						
						queDeleteJar.setNamedParameter("CODMODULO", codModuloJava);
						queDeleteJar.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				fileRead.close();
				file.delete();
			}
		} finally {
			NativeSql.releaseResources(queDeleteEvento);
			NativeSql.releaseResources(queDeleteModeloJV);
			NativeSql.releaseResources(queDeleteJar);
		}
		System.out.println("[Importador de Dados Back-up] - Tempo de processamento da etapa de drop dos eventos adicionais de banco. " + (System.currentTimeMillis() - inicio) + " ms.");
	}
	
	
	/**
	 * Fits the loaded script to the database: on Oracle or SQL Server it uncomments that dialect's
	 * section and removes the other dialect's block, then puts dbObj in place of ${DB_OBJ_NAME} in
	 * the buffer and runs the script. Failures are printed, not thrown.
	 */
	private void dropDataObjects(JdbcWrapper jdbc, NativeSql dropDataObj, String dbObj) {
		try {
			if (jdbc.isOracle()) {
				// Remove a marcação de comentário do trecho ORACLE.
				dropDataObj.removeSQLComment("ORACLE");

				// Remove o bloco SQL_SERVER.
				dropDataObj.removeSQLBlock("SQL_SERVER");
			} else if (jdbc.isSQLServer()) {
				// Remove a marcação de comentário do trecho SQL_SERVER.
				dropDataObj.removeSQLComment("SQL_SERVER");

				// Remove o bloco ORACLE.
				dropDataObj.removeSQLBlock("ORACLE");
			}

			StringUtils.replaceString("${DB_OBJ_NAME}", dbObj, dropDataObj.getSqlBuf(), true);
			dropDataObj.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Undo is allowed only on a test base, and only for a backup whose file name is recorded in a
	 * LogReplay entry's NOMEARQUIVOBKP. Otherwise the method registers and throws an error with
	 * code CORE_E07628 or CORE_E07629.
	 */
	private void validacoes(String fileName) throws Exception {
		// Verificar se é base teste.
		if (!ReplayUtils.ehBaseTeste()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07628", new Exception("A Importação do arquivo de back-up para o desfazimento das alterações decorrentes da importação do mapa gerado por meio deste, só é permitida em bases de Testes."));
		}
		
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		Collection logColl = facade.findByDynamicFinderAsVO(
			new FinderWrapper(
				"LogReplay",
				"this.NOMEARQUIVOBKP = ?",
				new Object[] {fileName}
			)
		);
		
		if (logColl.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07629", new Exception("O arquivo de back-up não foi encontrado!"));
		}
	}
	
}
