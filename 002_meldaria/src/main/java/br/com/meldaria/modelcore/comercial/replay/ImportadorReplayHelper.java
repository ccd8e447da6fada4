/*
 * Imports a zipped replay export into the current database and refuses to run unless ReplayUtils
 * reports a test base. importarDados drives the flow: resolvePKRegistros unzips the file, sorts
 * entries into event, module, jar and trigger lists, and gives data records new key values.
 * geraInsertUpdate turns each record into UPDATE or INSERT text, and gravaRegistrosBanco runs that
 * text table by table with triggers and foreign keys switched off. Event and trigger steps follow,
 * and undo data goes to DesfazerAlteracaoReplayHelper. Instance fields are never reset, so a
 * second import on the same object keeps earlier counts and file lists. importarMapaPadrao
 * separately reloads a field mapping from a bundled SQL script.
 */
package br.com.meldaria.modelcore.comercial.replay;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Holds per-import state shared by its private steps: file lists filled while unzipping, key
 * renumbering counters, constraint and trigger names collected between a disable and the matching
 * enable, and counters that feed the final user message.
 */
public class ImportadorReplayHelper {

	/**
	 * One entry per record counted in the second pass of resolvePKRegistros, mapping the table
	 * name to its key condition text, for example "CODX = 15". importarDados writes one process
	 * log line per entry.
	 */
	private Collection<Map<String, String>> registrosImportados = new ArrayList<>();
	/**
	 * Incremented only for records of the last data file handled in the key-rewrite pass of
	 * resolvePKRegistros. importarDados uses it to choose between the singular and plural message.
	 */
	private int qtdRegistrosImportados = 0;
	/**
	 * Raised by getUpdate and getInsert for every column value that
	 * ReplayUtils.isCampoNumericoValido rejects. getInsert also raises it for a CODGAR of "0". Any
	 * value above zero adds the warning paragraph to the result message.
	 */
	private int qtdCamposIgnorados = 0;
	/**
	 * Filled by carregaTabelasControleManual. A table listed here skips TGFNUM numbering even when
	 * TGFNUM holds a counter for it, and goes to resolvePksSemTgfnum instead.
	 */
	private Collection<String> tabelasControleManual = new ArrayList<>();
	/**
	 * Per-table counter used by resolvePksSemTgfnum. The first record of a table reads the
	 * database; later records in the same import advance this value instead, so keys handed out in
	 * one run do not repeat each other.
	 */
	private Map<String, BigDecimal> controleNumeracaoManual = new HashMap<>();
	/**
	 * Constraint names collected when habilitaDesabilitaFK disables a table's foreign keys. The
	 * enable call walks this list and clears it, so every disable must be followed by an enable
	 * for the same table before the next table starts.
	 */
	private Collection<String> nomeFK = new ArrayList<>();
	/**
	 * Trigger names collected by habilitaDesabilitaTrigger on disable, then replayed and cleared
	 * on enable. It follows the same pairing rule as nomeFK.
	 */
	private Collection<String> nomeTrigger = new ArrayList<>();
	/**
	 * These file lists are filled by resolvePKRegistros from file-name prefixes or the jar
	 * extension. They are consumed later by gravaEventosDB, gravaEventosJV and
	 * gravaTriggersPersonalizadas, which delete each file after reading it.
	 */
	private Collection<File> eventosDB= new ArrayList<>();
	private Collection<File> eventosJV= new ArrayList<>();
	private Collection<File> modulosJV= new ArrayList<>();
	private Collection<File> tsijarModulosJV= new ArrayList<>();
	private Collection<File> jarsEventos= new ArrayList<>();
	private Collection<File> triggersPersonalizadas = new ArrayList<>();
	
	/**
	 * Receives original values and lists of added objects through gerarSaida, and builds the
	 * backup zip whose name importarDados returns.
	 */
	private DesfazerAlteracaoReplayHelper desfazAlteracoes = new DesfazerAlteracaoReplayHelper();

	/**
	 * Returns a two-element list: the user message first, then the backup file name. When the base
	 * is not a test base it throws a registered error before touching any file or table.
	 */
	public List<String> importarDados(File arquivoZip, BigDecimal codMapa, JdbcWrapper jdbc) throws Exception {
		List<Map<String, Object>> mapPKsResolvidas = new LinkedList<>();
		Map<String, List<String>> insertsUpdates = new LinkedHashMap<>();

		List<String> listRetorno = new ArrayList<>();

		if (ReplayUtils.ehBaseTeste()) {
			// Key resolution must run first because it is the step that fills eventosDB,
			// eventosJV, modulosJV, tsijarModulosJV, jarsEventos and triggersPersonalizadas, which
			// the checks below read.
			mapPKsResolvidas = this.resolvePKRegistros(arquivoZip, codMapa, jdbc);
			insertsUpdates = this.geraInsertUpdate(mapPKsResolvidas, jdbc);
			this.gravaRegistrosBanco(insertsUpdates, jdbc);
			
			if(!eventosDB.isEmpty()) {
				this.gravaEventosDB(eventosDB, jdbc);
			}
			
			// Module and jar files are written only inside gravaEventosJV. They are therefore
			// imported only when at least one Java event file is present.
			if(!eventosJV.isEmpty()) {
				this.gravaEventosJV(modulosJV, tsijarModulosJV, jarsEventos, eventosJV, jdbc);
			}
			
			if(!triggersPersonalizadas.isEmpty()) {
				this.gravaTriggersPersonalizadas(triggersPersonalizadas, jdbc);
			}
			
			String nomeArquivoImport = arquivoZip.getName();
			// The backup name is built from the import file name up to its first underscore; for
			// "123_dados.zip" the argument is "123". This runs after every gerarSaida call made
			// during the import.
			String nomeArquivoBkp = desfazAlteracoes.gerarArquivoZip(nomeArquivoImport.split("_")[0]);

			String tabelaPrincipal = "";
			for(Map<String, String> tabCond : registrosImportados) {
				for(String tabela : tabCond.keySet()) {
					// Each log line gets its own table name and condition joined by a dot. A
					// TGFPRO entry with condition "CODPROD = 15" yields "TGFPRO.CODPROD = 15".
					tabelaPrincipal = (tabela + "." + tabCond.get(tabela));

					ReplayUtils.geraLogProcesso("Importação", tabela, tabCond.get(tabela), BigDecimal.ZERO, nomeArquivoImport, nomeArquivoBkp, tabelaPrincipal);
				}
			}
				
			StringBuffer mensagemRetorno = new StringBuffer();
			// With exactly one counted record the message uses the singular form. Zero or more
			// than one use the plural form.
			if(qtdRegistrosImportados == 1) {
				mensagemRetorno.append("Foi importado "+qtdRegistrosImportados+" registro.\n\nVerifique em '"
					+ "Registros Exportados/Importados'.");
			} else {
				mensagemRetorno.append("Foram importados "+qtdRegistrosImportados+" registros.\n\nVerifique em '"
					+ "Registros Exportados/Importados'.");
			}			
			if(qtdCamposIgnorados > 0) {
				mensagemRetorno.append("\n\nAlguns campos foram ignorados por estarem com o valor diferente do tipo na tabela. Verifique o log para maiores detalhes.");
			}
			
			listRetorno.add(mensagemRetorno.toString());
			listRetorno.add(nomeArquivoBkp);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07286", new Exception(
					"A Importação de Dados só é permitida em bases de Testes."));
		}

		return listRetorno;
	}

	/**
	 * Reads a classpath resource relative to this class into one string, ending every line with
	 * '\n'. A missing resource raises a registered CORE_E07287 error.
	 */
	private String getResource(String path) throws Exception {
		InputStream in = getClass().getResourceAsStream(path);

		if (in == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07287",
					new Exception("Resource não encontrado: " + path));

		// InputStreamReader without a charset decodes with the platform default encoding, so the
		// bundled script must be readable in that encoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buf = new StringBuffer(512);
		String line = null;
		while ((line = reader.readLine()) != null) {
			buf.append(line);
			buf.append('\n');
		}

		return buf.toString();
	}

	/**
	 * Clears one mapping from the mapping tables, children first. Field rows in TRPCAM are found
	 * through TRPTAB.NULIGACAO, so they must go before TRPTAB; TRPMAP goes last. Returns true when
	 * all three deletes ran and false on any exception.
	 */
	private boolean removerMapaPadrao(JdbcWrapper jdbc, int codMapa) {
		NativeSql queDeleteCampoReplay = null;
		NativeSql queDeleteTabelaReplay = null;
		NativeSql queDeleteMapaReplay = null;

		try {
			queDeleteCampoReplay = new NativeSql(jdbc);
			queDeleteCampoReplay.appendSql("DELETE FROM TRPCAM WHERE NULIGACAO IN (SELECT TRPTAB.NULIGACAO FROM TRPTAB WHERE TRPTAB.CODMAPA = :CODMAPA)");
			queDeleteCampoReplay.setNamedParameter("CODMAPA", codMapa);

			queDeleteCampoReplay.executeUpdate();

			queDeleteTabelaReplay = new NativeSql(jdbc);

			queDeleteTabelaReplay.appendSql("DELETE FROM TRPTAB WHERE CODMAPA = :CODMAPA");
			queDeleteTabelaReplay.setNamedParameter("CODMAPA", codMapa);

			queDeleteTabelaReplay.executeUpdate();

			queDeleteMapaReplay = new NativeSql(jdbc);

			queDeleteMapaReplay.appendSql("DELETE FROM TRPMAP WHERE CODMAPA = :CODMAPA");
			queDeleteMapaReplay.setNamedParameter("CODMAPA", codMapa);

			queDeleteMapaReplay.executeUpdate();

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			NativeSql.releaseResources(queDeleteCampoReplay);
			NativeSql.releaseResources(queDeleteTabelaReplay);
			NativeSql.releaseResources(queDeleteMapaReplay);
		}
	}

	/**
	 * Exists only while importarMapaPadrao runs. It is created at the start of the call and set
	 * back to null in its finally block.
	 */
	private NativeSql sqlInsertMapaPadrao;

	/**
	 * Returns a message rather than throwing. If the deletes in removerMapaPadrao fail, the
	 * default "maps already exist" message is returned and no script runs. On success the script
	 * chosen by getFileNameMap is executed statement by statement.
	 */
	public String importarMapaPadrao(JdbcWrapper jdbc, int codMapa) {
		boolean tableIsEmpty = false;
		String msgRetorno = "Não foi possível realizar a importação, pois já existem mapas de exportação cadastrados.";
		sqlInsertMapaPadrao = new NativeSql(jdbc);
		sqlInsertMapaPadrao.setReuseStatements(true);
		try {

			tableIsEmpty = removerMapaPadrao(jdbc, codMapa);
			String FileNameMap = getFileNameMap(codMapa);
			if (tableIsEmpty) {

				// The script is split at every ';' and each non-blank piece runs as one statement.
				// Statements in the resource therefore must not contain ';' inside literals.
				String[] inst = this.getResource(FileNameMap).split(";");
				for (int i = 0; i < inst.length; i++) {
					if (!inst[i].trim().equals("")) {
						this.sqlInsertMapaPadrao.executeUpdate(inst[i]);
					}
				}

				msgRetorno = "Importação do mapa realizada com sucesso!" ;
			} 
		} catch (Exception e) {
			// Any failure while loading or running the script is reported through the returned
			// text, prefixed with "Erro ao tentar importar mapa.".
			e.printStackTrace();
			return "Erro ao tentar importar mapa. " +  e.getMessage();
		} finally {
			this.sqlInsertMapaPadrao = null;
		}

		return msgRetorno;
	}

	/**
	 * Works in two passes over the data files. The first pass allocates a new key for each record
	 * and builds, per primary-key column name, a map from old to new values. The second pass
	 * rewrites keys and mapped reference columns using those maps. It returns the rewritten
	 * records in file order with exact duplicates removed.
	 */
	private List<Map<String, Object>> resolvePKRegistros(File arquivoZip, BigDecimal codMapa,
			JdbcWrapper jdbc) throws Exception {
		List<File> arquivosDescompactados = ReplayUtils.desziparArquivos(arquivoZip);
		List<File> arquivosElegiveisSubstituirPk = new LinkedList<>();
		Map<String, Map<String, String>> mapPkDePara = new HashMap<>();
		List<Map<String, Object>> mapRegistrosResolvidos = new LinkedList<>();
		// This appends to tabelasControleManual on every call, so the list only grows on a reused
		// instance. contains checks still behave the same with the repeated entries.
		this.carregaTabelasControleManual();
		
		// File.compareTo compares path names lexicographically; the swapped arguments give
		// descending order. That order decides which file's records get new keys first and which
		// file is last for the counting rule in the second pass.
		Collections.sort(arquivosDescompactados, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f2.compareTo(f1);
			}});
		
		long inicioResolvePK = System.currentTimeMillis();
		
		for (File f : arquivosDescompactados) {
			// Only the exact extensions "jar" and "JAR" count as jar files. Any other file,
			// including "Jar", goes down the data path.
			if (!"jar".equals(FilenameUtils.getExtension(f.getName())) && !"JAR".equals(FilenameUtils.getExtension(f.getName()))) {
				if ("ARQUIVO_MERGEADO.json".equals(f.getName())) {
					f.delete();
					continue;
				}
				
				// The prefix tests take fixed-length substrings, so every non-jar file name other
				// than ARQUIVO_MERGEADO.json must be at least 12 characters long or substring
				// throws.
				if("EVENTOS_DB".equals(f.getName().substring(0,10))) {
					eventosDB.add(f);
					continue;
				}
				
				if("EVENTOS_JAVA".equals(f.getName().substring(0,12))) {
					eventosJV.add(f);
					continue;
				}
				
				if("MODULOS_JAVA".equals(f.getName().substring(0,12))) {
					modulosJV.add(f);
					continue;
				}
				
				if("JARS_MODULOS".equals(f.getName().substring(0,12))) {
					tsijarModulosJV.add(f);
					continue;
				}
				
				if("TRIGGERS".equals(f.getName().substring(0,8))) {
					triggersPersonalizadas.add(f);
					continue;
				}
				

				// The file is queued before parsing so that the second pass reads the same files
				// in the same sorted order.
				arquivosElegiveisSubstituirPk.add(f);

				JsonParser parser = new JsonParser();
				FileReader fileRead = new FileReader(f.getAbsolutePath());
				Object obj = null;

				try {
					obj = parser.parse(fileRead);
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07288",
							new Exception("O arquivo selecionado para importação não é suportado por essa rotina.\n" + "Verifique se o arquivo selecionado está correto."));
				}

				// The top level of each data file must be a JSON array of objects, one object per
				// record.
				JsonArray jsArray = (JsonArray) obj;

				for (JsonElement jsonElement : jsArray) {

					// Gson fills a raw LinkedHashMap here, and later code casts values to String.
					// The export must therefore hold every field as a JSON string.
					LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);

					String tabela = (String) map.get("TAB_EXPORT");
					String instanciaTabela = ReplayUtils.getNomeInstancia(tabela, jdbc); 
					String pkAntiga = null;
					String pkNova = null;

					// TGFNUM numbering is used when TGFNUM has at least one row for this table
					// with CODEMP 1 and ULTCOD above zero, and the table is not in
					// tabelasControleManual. Otherwise resolvePksSemTgfnum decides.
					Boolean temTgfnum = BigDecimalUtil
							.getValueOrZero(
									NativeSql.getBigDecimal("COUNT(*)", "TGFNUM",
											"ARQUIVO = :TABELA AND CODEMP = 1 AND ULTCOD > 0", new Object[] { tabela }))
							.compareTo(BigDecimal.ZERO) != 0
							&& !this.tabelasControleManual.contains(tabela);

					List<String> colunasPK = this.getColunasPK(tabela, jdbc);

					if (temTgfnum) {
						// Only the first primary-key column is renumbered. The map is keyed by
						// column name, not table, so two tables whose first key column shares a
						// name also share one old-to-new map, for example {"CODX": {"10":
						// "1501"}}.
						pkAntiga = (String) map.get(colunasPK.get(0));
						pkNova = ComercialUtils.pegaCodigoTGFNUM(colunasPK.get(0), instanciaTabela, tabela).toString();
						Map<String, String> dePara = new HashMap<>();
						dePara.put(pkAntiga, pkNova);
						// putAll merges into an existing map, so a later record with the same old
						// value replaces the earlier new value.
						if (mapPkDePara.get(colunasPK.get(0)) == null) {
							mapPkDePara.put(colunasPK.get(0), dePara);
						} else {
							mapPkDePara.get(colunasPK.get(0)).putAll(dePara);
						}
						
					} else {
						//gravarDePara
						Map<String, String> dePara = this.resolvePksSemTgfnum(tabela, map);
						// An empty result means resolvePksSemTgfnum has no rule for this table.
						// The record then keeps its exported key values.
						if (!dePara.isEmpty()) {
							if(mapPkDePara.get(colunasPK.get(0)) == null) {
								mapPkDePara.put(colunasPK.get(0), dePara);
							}else {
								mapPkDePara.get(colunasPK.get(0)).putAll(dePara);
							}
						}
						
					}

				}

				fileRead.close();
			} else {
				// Adiciona JAR a uma lista para gravar no banco
				jarsEventos.add(f);
			}
		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento de definição das PKs: "+(System.currentTimeMillis() - inicioResolvePK)+" ms.");

		long inicioAlteraPK = System.currentTimeMillis();
		
		int countArquivos = 0;
		// The second pass re-reads each queued file. countArquivos reaches the list size only
		// while the last file is processed, which triggers the counting at the end of the loop.
		for (File f : arquivosElegiveisSubstituirPk) {
			countArquivos++;
			
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(f.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);

				String tabela = (String) map.get("TAB_EXPORT");
				
				
				
				// TSIPAR records are kept exactly as exported, with no key rewriting. They are
				// also never counted or logged as imported records.
				if ("TSIPAR".equals(tabela)) {
					if (!mapRegistrosResolvidos.contains(map)) {
						mapRegistrosResolvidos.add(map);
					}
					continue;

				}
				
				List<String> colunasPK = this.getColunasPK(tabela, jdbc);

				if (!colunasPK.isEmpty()) {
					// Each key column whose name has an old-to-new map gets its value replaced.
					// Values that have no entry in that map stay unchanged.
					for (String campo : colunasPK) {
						if (mapPkDePara.get(campo) != null) {
							String pkAnt = (String) map.get(campo);

							String pkNov = mapPkDePara.get(campo).get(pkAnt);
							if (pkNov != null) {
								map.put(campo, pkNov);
							}
						}
					}
				}
				

				NativeSql queBuscaColunaOrigem = null;
				ResultSet rsBuscaColunaOrigem = null;

				try {
					queBuscaColunaOrigem = new NativeSql(jdbc);
					// For each TRPCAM mapping of this table under the chosen mapping code, the
					// origin column's value is translated through the map of the destination
					// column and written back to the origin column. A row with CAMPOORIGEM A and
					// CAMPODESTINO B turns A's "10" into "1501" when B's map holds 10 to 1501.
					queBuscaColunaOrigem.appendSql("SELECT CAM.CAMPOORIGEM, CAM.CAMPODESTINO ");
					queBuscaColunaOrigem.appendSql("  FROM TRPCAM CAM ");
					queBuscaColunaOrigem.appendSql(" INNER JOIN TRPTAB TAB ON TAB.NULIGACAO=CAM.NULIGACAO ");
					queBuscaColunaOrigem.appendSql(" WHERE TAB.TABORIGEM = :TABELA_ORIGEM ");
					queBuscaColunaOrigem.appendSql("   AND TAB.CODMAPA = :CODMAPA ");
					queBuscaColunaOrigem.setNamedParameter("CODMAPA", codMapa);
					queBuscaColunaOrigem.setNamedParameter("TABELA_ORIGEM", tabela);
					rsBuscaColunaOrigem = queBuscaColunaOrigem.executeQuery();

					while (rsBuscaColunaOrigem.next()) {
						String campoOrig = rsBuscaColunaOrigem.getString("CAMPOORIGEM");
						String campoDest = rsBuscaColunaOrigem.getString("CAMPODESTINO");
						String pkAnt = (String) map.get(campoOrig);
						if (pkAnt != null) {
							if (mapPkDePara.get(campoDest) != null) {
								String pkNov = mapPkDePara.get(campoDest).get(pkAnt);
								if (pkNov != null) {
									map.put(campoOrig, pkNov);
								}
							}
						}
					}

				} finally {
					NativeSql.releaseResources(queBuscaColunaOrigem);
					JdbcUtils.closeResultSet(rsBuscaColunaOrigem);
				}

				// The bairro name is prefixed with the record's code, which is already the new one
				// at this point. It is then cut to 50 characters: CODBAI "7" and NOMEBAI "CENTRO"
				// give "7-CENTRO".
				if ("TSIBAI".equals(tabela)) {
					String pkNova = (String) map.get("CODBAI");
					String nomeBai = (pkNova + "-" + map.get("NOMEBAI"));
					if (nomeBai.length() > 50) {
						nomeBai = nomeBai.substring(0, 50);
					}
					map.put("NOMEBAI", nomeBai);
				} else if ("TSIEND".equals(tabela)) {
					String pkNova = (String) map.get("CODEND");
					String nomeEnd = (pkNova + "-" + map.get("NOMEEND"));
					if (nomeEnd.length() > 60) {
						nomeEnd = nomeEnd.substring(0, 60);
					}
					map.put("NOMEEND", nomeEnd);
				} else if ("TSICID".equals(tabela)) {
					String pkNova = (String) map.get("CODCID");
					String nomeCid = (pkNova + "-" + map.get("NOMECID"));
					if (nomeCid.length() > 50) {
						nomeCid = nomeCid.substring(0, 50);
					}
					map.put("NOMECID", nomeCid);
				} else if ("TSIUSU".equals(tabela)) {
					// User names are cut to 10 characters after the prefix. CODUSU "1234" with
					// NOMEUSU "SUPERVISOR" gives "1234-SUPER".
					String pkNova = (String) map.get("CODUSU");
					String nomeUsu = (pkNova + "-" + map.get("NOMEUSU"));
					if (nomeUsu.length() > 10) {
						nomeUsu = nomeUsu.substring(0, 10);
					}
					map.put("NOMEUSU", nomeUsu);
					// When CONTACESSO is present, all account-link columns are blanked so the
					// imported user carries no account data from the exporting base.
					if (map.get("CONTACESSO") != null) {
						map.put("CONTACESSO", "");
						map.put("ACCOUNTDHEXPIRA", "");
						map.put("ACCOUNTEMAIL", "");
						map.put("ACCOUNTID", "");
						map.put("ACCOUNTNOMEFOTO", "");
						map.put("ACCOUNTPARTNER", "");
						map.put("ACCOUNTTOKEN", "");
					}
				} else if ("TGFFIN".equals(tabela)) {
					// NUNOTA is translated through the NUNOTA map whenever that map exists. An old
					// value with no entry is replaced by null.
					if (map.get("NUNOTA") != null) {
						if (mapPkDePara.get("NUNOTA") != null) {
							String nuNotaAntigo = (String) map.get("NUNOTA");
							String nuNotaNovo = mapPkDePara.get("NUNOTA").get(nuNotaAntigo);
							map.put("NUNOTA", nuNotaNovo);
						}
					}
				} else if ("TGFCOM".equals(tabela)) {
					if (map.get("NUNOTAORIG") != null) {
						if (mapPkDePara.get("NUNOTA") != null) {
							String nuNotaAntigo = (String) map.get("NUNOTAORIG");
							String nuNotaNovo = mapPkDePara.get("NUNOTA").get(nuNotaAntigo);
							map.put("NUNOTAORIG", nuNotaNovo);
						}
					}

					// An unmapped NUFINORIG becomes "0" rather than null, unlike the NUNOTA
					// handling above.
					if (map.get("NUFINORIG") != null) {
						if (mapPkDePara.get("NUFIN") != null) {
							String nuFinAntigo = (String) map.get("NUFINORIG");
							String nuFinNovo = mapPkDePara.get("NUFIN").get(nuFinAntigo);
							if (nuFinNovo == null) {
								nuFinNovo = "0";
							}
							map.put("NUFINORIG", nuFinNovo);
						}

					}
				} else if ("TGFNAT".equals(tabela)) {
					// Tree-shaped tables are flattened on import. Every imported row gets the same
					// fixed parent value -999999999, grade 1, and both active and analytic flags
					// set to "S".
					map.put("CODNATPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVA", "S");
					map.put("ANALITICA", "S");
				} else if ("TSICUS".equals(tabela)) {
					map.put("CODCENCUSPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVO", "S");
					map.put("ANALITICO", "S");
				} else if ("TGFGRU".equals(tabela)) {
					map.put("CODGRUPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVO", "S");
					map.put("ANALITICO", "S");
				} else if ("TGFLOC".equals(tabela)) {
					map.put("CODLOCALPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVO", "S");
					map.put("ANALITICO", "S");
				} else if ("TSIREG".equals(tabela)) {
					map.put("CODREGPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVA", "S");
					map.put("ANALITICA", "S");
				} else if ("TGFTPP".equals(tabela)) {
					map.put("CODTIPPARCPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVO", "S");
					map.put("ANALITICO", "S");
				} else if ("TGWEND".equals(tabela)) {
					map.put("CODENDPAI", "-999999999");
					map.put("GRAU", "1");
					map.put("ATIVO", "S");
					map.put("ANALITICO", "S");
					// ENDERECO is filled from CODEND, which at this point already holds the
					// rewritten key.
					map.put("ENDERECO", map.get("CODEND"));
				} else if("TGFTOP".equals(tabela)) {
					// Removing NULAYOUT keeps that column out of the generated INSERT or UPDATE,
					// because those builders only iterate the map's keys.
					map.remove("NULAYOUT");
				} else if ("TFPFUN".equals(tabela)) {
					if (mapPkDePara.get("CODAGE") != null) {
						map.put("CODAGE", (String) mapPkDePara.get("CODAGE").get("XXXXX"));
					}
				} else if ("TFPOCO".equals(tabela)) {
					String nuEmpAntigo = (String) map.get("CODEMP");
					String nuEmpNovo = mapPkDePara.get("CODEMP").get(nuEmpAntigo);

					map.put("CODEMP", nuEmpNovo);
				}

				// contains compares whole maps, so an identical record that appears twice is
				// written only once.
				if (!mapRegistrosResolvidos.contains(map)) {
					mapRegistrosResolvidos.add(map);
				}
				
				// Only records of the last processed file, which is the lexicographically smallest
				// name after the descending sort, are counted and logged.
				if(countArquivos == arquivosElegiveisSubstituirPk.size()) {
					this.qtdRegistrosImportados++;
					Map<String, String> tabelaCondicaoImportada = new HashMap<>();
					// The condition is built after rewriting, so the log shows the new key values.
					tabelaCondicaoImportada.put(tabela, this.getValoresPK(tabela, this.getColunasPK(tabela, jdbc), jdbc, map));
					registrosImportados.add(tabelaCondicaoImportada);
				}
			}
			fileRead.close();
			// Data files are deleted only after both passes have read them.
			f.delete();
		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento de substituição das PKs: "+(System.currentTimeMillis() - inicioAlteraPK)+" ms.");

		return mapRegistrosResolvidos;

	}
	/**
	 * For each resolved record in list order this produces one statement. TSIPAR always gets an
	 * UPDATE. Any other table is checked with getConsultaPK and gets an UPDATE when the row exists
	 * or an INSERT when it does not. Statements are grouped per table in order of the table's
	 * first appearance, which fixes the execution order in gravaRegistrosBanco.
	 */
	private Map<String, List<String>> geraInsertUpdate(List<Map<String, Object>> mapRegistros, JdbcWrapper jdbc)
			throws Exception {
		Map<String, List<String>> mapComandos = new LinkedHashMap<>();
		Collection<Map<String, String>> collUpdateTSIPAR = new ArrayList<>();

		long inicioCriacaoComandos = System.currentTimeMillis();
		
		for (Map<String, Object> map : mapRegistros) {
			String tabela = (String) map.get("TAB_EXPORT");
			List<String> camposPK = this.getColunasPK(tabela, jdbc);

			String consulta = this.getConsultaPK(tabela, camposPK, jdbc, map);
			List<String> comandos = new LinkedList<>();

			if ("TSIPAR".equals(tabela)) {
				// getUpdate removes TAB_EXPORT from the record, which is why the table name was
				// read before this call.
				String update = this.getUpdate(tabela, camposPK, jdbc, map);
				if (!comandos.contains(update)) {
					comandos.add(update);
					
					// The original TSIPAR values are captured now, before gravaRegistrosBanco runs
					// the update, so the backup holds the values that the update will overwrite.
					String updateBkp = desfazAlteracoes.getUptDadosOrigParametros(tabela, camposPK, jdbc, map);
					if(!updateBkp.isEmpty()) {
						Map<String, String> mapUpDadosOrigTsipar = new HashMap<>();
						mapUpDadosOrigTsipar.put("UPD_DEL", updateBkp);
						mapUpDadosOrigTsipar.put("TABLE", tabela);
						collUpdateTSIPAR.add(mapUpDadosOrigTsipar);						
					}
				}
			} else {
				NativeSql queVerificaExiste = null;
				ResultSet rsVerificaExiste = null;

				try {
					queVerificaExiste = new NativeSql(jdbc);
					queVerificaExiste.appendSql(consulta);
					rsVerificaExiste = queVerificaExiste.executeQuery();
					// Any row matching the key condition means the record already exists in this
					// base.
					if (rsVerificaExiste.next()) {
						String update = this.getUpdate(tabela, camposPK, jdbc, map);
						if (!comandos.contains(update)) {
							comandos.add(update);
						}
					} else {
						String insert = this.getInsert(tabela, jdbc, map);
						if (!comandos.contains(insert)) {
							comandos.add(insert);
						}
					}
				} finally {
					NativeSql.releaseResources(queVerificaExiste);
					JdbcUtils.closeResultSet(rsVerificaExiste);
				}
			}
			
			if(mapComandos.get(tabela) == null) {
				mapComandos.put(tabela, comandos);
			} else {
				mapComandos.get(tabela).addAll(comandos);
			}

		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento de criação dos dados a serem inseridos no banco: "+(System.currentTimeMillis() - inicioCriacaoComandos)+" ms.");

		// All TSIPAR undo statements are handed over in a single gerarSaida call after every
		// record is processed.
		if(!collUpdateTSIPAR.isEmpty()) {
			desfazAlteracoes.gerarSaida("TSIPAR", collUpdateTSIPAR);
		}
		
		return mapComandos;

	}

	/**
	 * Splits the record's columns into a SET list for non-key columns and a WHERE list for key
	 * columns. Values come from converteValorCampo and are placed inline in the SQL text. For
	 * table T with key ID, {ID:"5", NOME:...} gives "UPDATE T SET NOME = ... WHERE ID = ...".
	 */
	private String getUpdate(String tabela, List<String> camposPK, JdbcWrapper jdbc, Map<String, Object> mapRegistros)
			throws Exception {
		StringBuffer comando = new StringBuffer();
		StringBuffer valores = new StringBuffer();
		StringBuffer condicoes = new StringBuffer();
		mapRegistros.remove("TAB_EXPORT");

		comando.append("UPDATE ");
		comando.append(tabela);
		comando.append(" SET ");

		int countCond = 1;
		int countVal = 1;

		for (String campo : mapRegistros.keySet()) {

			// Columns the target table does not have are skipped silently and are not counted as
			// ignored.
			if (!ReplayUtils.validaExistenciaCampo(tabela, campo)) {
				continue;
			}

			String valor = ReplayUtils.converteValorCampo(tabela, campo, (String) mapRegistros.get(campo));
			
			// A rejected value is counted and left out. If it belongs to a key column, it also
			// drops out of the WHERE clause.
			if(!ReplayUtils.isCampoNumericoValido(valor)) {
				qtdCamposIgnorados++;
				System.out.println("[Importador de Dados] - Estamos ignorando o campo "+campo+", com o valor "+valor+" pois esse valor está diferente do que é aceito pelo campo na tabela.");
				continue;
			}

			if (!camposPK.contains(campo)) {
				// The counters start at 1 and only add a separator from the second column onward.
				if (countVal > 1) {
					valores.append(", ");
				}
				valores.append(campo);
				valores.append(" = ");
				valores.append(valor);

				countVal++;
			} else {
				if (countCond > 1) {
					condicoes.append(" AND ");
				}
				condicoes.append(campo);
				condicoes.append(" = ");
				condicoes.append(valor);
				countCond++;
			}

		}

		comando.append(valores);
		comando.append(" WHERE ");
		comando.append(condicoes);

		return comando.toString();
	}

	/**
	 * Lists the accepted columns and their converted values in the record's key order, producing
	 * "INSERT INTO T ( A, B ) VALUES ( va, vb )".
	 */
	private String getInsert(String tabela, JdbcWrapper jdbc, Map<String, Object> mapRegistros) throws Exception {
		StringBuffer comando = new StringBuffer();
		StringBuffer campos = new StringBuffer();
		StringBuffer valores = new StringBuffer();
		mapRegistros.remove("TAB_EXPORT");

		comando.append("INSERT INTO ");
		comando.append(tabela);
		comando.append(" ( ");

		int count = 1;

		for (String campo : mapRegistros.keySet()) {
			if (!ReplayUtils.validaExistenciaCampo(tabela, campo)) {
				continue;
			}
			String valor = ReplayUtils.converteValorCampo(tabela, campo, (String) mapRegistros.get(campo));
			
			// A CODGAR of "0" falls into the else branch, so it is both left out of the insert and
			// counted in qtdCamposIgnorados.
			Boolean codgarValido = true;
			
			//O campo CODGAR com valor 0 não é incluído no insert
			if("CODGAR".equals(campo) && "0".equals(valor)){
				codgarValido = false;
			}
			
			if(ReplayUtils.isCampoNumericoValido(valor) && codgarValido) {
				if (count > 1) {
					campos.append(", ");
					valores.append(", ");
				}
				campos.append(campo);
				valores.append(valor);
				count++;
			} else {
				qtdCamposIgnorados++;
				System.out.println("[Importador de Dados] - Estamos ignorando o campo "+campo+", com o valor "+valor+" pois esse valor está diferente do que é aceito pelo campo na tabela.");
			}
			
		}

		comando.append(campos);
		comando.append(" ) VALUES ( ");
		comando.append(valores);
		comando.append(" )");

		return comando.toString();
	}

	/**
	 * Runs each table's statements with that table's triggers and foreign keys disabled, then
	 * enables them again. The trigger call comes first; a failing trigger statement throws out of
	 * this method, while foreign-key statement failures are skipped.
	 */
	private void gravaRegistrosBanco(Map<String, List<String>> comandos, JdbcWrapper jdbc) throws Exception {
		long inicioGravacaoBanco = System.currentTimeMillis();
		for(String tabela : comandos.keySet()) {
			this.habilitaDesabilitaTrigger(tabela, false, jdbc);
			this.habilitaDesabilitaFK(tabela, false, jdbc);
			
			for (String comando : comandos.get(tabela)) {
				NativeSql queComando = null;

				try {
					queComando = new NativeSql(jdbc);
					queComando.appendSql(comando);
					queComando.executeUpdate();
				} catch (Exception e) {
					this.habilitaDesabilitaTrigger(tabela, true, jdbc);
					this.habilitaDesabilitaFK(tabela, true, jdbc);
					
					e.printStackTrace();
				} finally {
					NativeSql.releaseResources(queComando);
				}
			}
			
			this.habilitaDesabilitaTrigger(tabela, true, jdbc);
			this.habilitaDesabilitaFK(tabela, true, jdbc);
		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento da etapa de inserção dos dados no BD "+(System.currentTimeMillis() - inicioGravacaoBanco)+" ms.");
	}
	
	/**
	 * For every JSON record, allocates a NUEVENTO through TGFNUM, inserts an active TSIEVP row of
	 * type "SP", and runs the PROCEDURE script when no procedure with PROCNAME exists. The undo
	 * list receives an entry only after these steps succeed.
	 */
	private void gravaEventosDB(Collection<File> eventosDB, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		Collection<Map<String, String>> collProceduresAdc = new ArrayList<Map<String, String>>();
		
		for(File evento : eventosDB) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(evento.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				// The number is taken before the try block, so a record whose insert fails still
				// uses up a number.
				BigDecimal nuEvento = ComercialUtils.pegaCodigoTGFNUM("NUEVENTO", "EventoProgramavel", "TSIEVP");
				String nomeInstancia = ReplayUtils.escapeImportadorEventos((String) map.get("NOMEINSTANCIA"));
				String descricao = ReplayUtils.escapeImportadorEventos((String) map.get("DESCRICAO"));
				String resourceID = ReplayUtils.escapeImportadorEventos((String) map.get("RESOURCEID"));
				String config = ReplayUtils.escapeImportadorEventos((String) map.get("CONFIG"));
				BigDecimal ordem = BigDecimalUtil.getBigDecimal((String) map.get("ORDEM"));
				String nomeProcedure = ReplayUtils.escapeImportador((String) map.get("PROCNAME"));
				
				NativeSql queInsertEvento = null;
				NativeSql queCreateProcedure = null;
				
				try {
					queInsertEvento = new NativeSql(jdbc);
					
				    queInsertEvento.appendSql("INSERT INTO TSIEVP (NUEVENTO, NOMEINSTANCIA, DESCRICAO, ATIVO, TIPO, RESOURCEID, "
				    		+ "CONFIG, ORDEM) VALUES (:NUEVENTO, :NOMEINSTANCIA, :DESCRICAO, :ATIVO, :TIPO, :RESOURCEID, :CONFIG, :ORDEM)");
				    queInsertEvento.setNamedParameter("NUEVENTO", nuEvento);
				    queInsertEvento.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
				    queInsertEvento.setNamedParameter("DESCRICAO", descricao);
				    queInsertEvento.setNamedParameter("ATIVO", "S");
				    queInsertEvento.setNamedParameter("TIPO", "SP");
				    queInsertEvento.setNamedParameter("RESOURCEID", resourceID);
				    queInsertEvento.setNamedParameter("CONFIG", config);
				    queInsertEvento.setNamedParameter("ORDEM", ordem);
					
				    queInsertEvento.executeUpdate();
					
					// An existing procedure of the same name is not replaced. The event row is
					// still inserted and listed for undo with that PROCNAME.
					if(!ReplayUtils.procedureExiste(nomeProcedure)) {
						queCreateProcedure = new NativeSql(jdbc);
						queCreateProcedure.appendSql(ReplayUtils.escapeImportadorEventos((String) map.get("PROCEDURE")));
						
						queCreateProcedure.executeUpdate();
					}
					
					Map<String, String> mapProcedures = new HashMap<>();
					mapProcedures.put("NUEVENTO", nuEvento.toString());
					mapProcedures.put("NOMEINSTANCIA", nomeInstancia);
					mapProcedures.put("RESOURCEID", resourceID);
					mapProcedures.put("PROCNAME", nomeProcedure);
					collProceduresAdc.add(mapProcedures);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NativeSql.releaseResources(queInsertEvento);
					NativeSql.releaseResources(queCreateProcedure);
				}
			}
			fileRead.close();
			evento.delete();
		}
		
		if(!collProceduresAdc.isEmpty()) {
			desfazAlteracoes.gerarSaida("EVENTOS_DB", collProceduresAdc);	
		}

		System.out.println("[Importador de Dados] - Tempo de processamento da etapa de inserção dos eventos personalizados (Procedure) "
				+ ""+(System.currentTimeMillis() - inicio)+" ms.");
		
	}
	
	/**
	 * Works in three phases in this order: modules build deParaCodModulo, jar rows then use the
	 * new module codes, and events use them to rewrite their config. Reordering would leave the
	 * later phases without the new module codes.
	 */
	private void gravaEventosJV(Collection<File> modulosJV, Collection<File> tsijarModulosJV, Collection<File> jarsEventos, Collection<File> eventosJV, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		Map<String, BigDecimal> deParaCodModulo = new HashMap<>();
		Collection<Map<String, String>> collJarsAdc = new ArrayList<Map<String, String>>();
		
		
		for(File modulo : modulosJV) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(modulo.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				BigDecimal codModuloNovo = ComercialUtils.pegaCodigoTGFNUM("CODMODULO", "ModuloAdicional", "TSIMOD");
				String codModuloAntigo = ((String) map.get("CODMODULO"));
				String resourceID = ReplayUtils.escapeImportadorEventos((String) map.get("RESOURCEID"));
				String descrModulo = ReplayUtils.escapeImportadorEventos((String) map.get("DESCRMODULO"));
				// The old-to-new entry is stored before the insert, so the mapping exists even
				// when the TSIMOD insert fails.
				deParaCodModulo.put(codModuloAntigo, codModuloNovo);
				
				NativeSql queInsertModulo = null;
				
				try {
					queInsertModulo = new NativeSql(jdbc);
					
				    queInsertModulo.appendSql("INSERT INTO TSIMOD (CODMODULO, RESOURCEID, DESCRMODULO) "
				    		+ "VALUES (:CODMODULO, :RESOURCEID, :DESCRMODULO)");
				    queInsertModulo.setNamedParameter("CODMODULO", codModuloNovo);
				    queInsertModulo.setNamedParameter("RESOURCEID", resourceID);
				    queInsertModulo.setNamedParameter("DESCRMODULO", descrModulo);
					
				    queInsertModulo.executeUpdate();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NativeSql.releaseResources(queInsertModulo);
				}
				
			}
			fileRead.close();
			modulo.delete();
		}
		
		for(File tsijar : tsijarModulosJV) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(tsijar.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			String queInsertTsijar = "INSERT INTO TSIJAR (CODMODULO, CODJAR, DESCRICAO, ARQUIVO) "
					+ "VALUES (?, ?, ?, ?)";
			
			// One prepared statement is reused for every row of the file. clearParameters resets
			// it between rows.
			PreparedStatement pstm = jdbc.getConnection().prepareStatement(queInsertTsijar);
			
			for(JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				
				String codModuloAntigo = (String) map.get("CODMODULO");
				BigDecimal codModuloNovo = deParaCodModulo.get(codModuloAntigo);
				BigDecimal codJar = BigDecimalUtil.getBigDecimal(((String) map.get("CODJAR")));
				String descricao = ReplayUtils.escapeImportadorEventos((String) map.get("DESCRICAO"));
				byte[] bitesJar = null;
				
				// The jar whose file name equals DESCRICAO exactly supplies the ARQUIVO bytes, and
				// that file is deleted whether or not it could be read. With no match or a read
				// failure, ARQUIVO is set to null.
				for(File jar : jarsEventos) {
					if(descricao.equals(jar.getName())) {
						try {
							bitesJar = FileUtils.readFileToByteArray(jar);
						} catch (Exception e) {
						}
						jar.delete();
						break;
					}
				}
				
				try {
					pstm.clearParameters();
					
					pstm.setObject(1, codModuloNovo);
					pstm.setObject(2, codJar);
					pstm.setObject(3, descricao);
					pstm.setObject(4, bitesJar);
					
					pstm.executeUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			pstm.close();
			fileRead.close();
			tsijar.delete();
			
		}
		
		for(File evento : eventosJV) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(evento.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				String nuEvento = ComercialUtils.pegaCodigoTGFNUM("NUEVENTO", "EventoProgramavel", "TSIEVP").toString();
				String nomeInstancia = ReplayUtils.escapeImportadorEventos((String) map.get("NOMEINSTANCIA"));
				String descricao = ReplayUtils.escapeImportadorEventos((String) map.get("DESCRICAO"));
				String resourceID = ReplayUtils.escapeImportadorEventos((String) map.get("RESOURCEID"));
				String config = ReplayUtils.escapeImportadorEventos((String) map.get("CONFIG"));
				BigDecimal ordem = BigDecimalUtil.getBigDecimal((String) map.get("ORDEM"));
				String codModuloAntigo = ((String) map.get("CODMODULO"));
				BigDecimal codModuloNovo = deParaCodModulo.get(codModuloAntigo);
				// The module reference inside the config text is rewritten: with old code "3" and
				// new code 45, codModulo="3" becomes codModulo="45". Other text is untouched.
				String configModuloAjustado = config.replace("codModulo=\""+codModuloAntigo+"\"", "codModulo=\""+codModuloNovo+"\"");
				
				NativeSql queInsertEvento = null;
				
				try {
					queInsertEvento = new NativeSql(jdbc);
					
				    queInsertEvento.appendSql("INSERT INTO TSIEVP (NUEVENTO, NOMEINSTANCIA, DESCRICAO, ATIVO, TIPO, RESOURCEID, "
				    		+ "CONFIG, ORDEM) VALUES (:NUEVENTO, :NOMEINSTANCIA, :DESCRICAO, :ATIVO, :TIPO, :RESOURCEID, :CONFIG, :ORDEM)");
				    queInsertEvento.setNamedParameter("NUEVENTO", nuEvento);
				    queInsertEvento.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
				    queInsertEvento.setNamedParameter("DESCRICAO", descricao);
				    queInsertEvento.setNamedParameter("ATIVO", "S");
				    queInsertEvento.setNamedParameter("TIPO", "RJ");
				    queInsertEvento.setNamedParameter("RESOURCEID", resourceID);
				    queInsertEvento.setNamedParameter("CONFIG", configModuloAjustado);
				    queInsertEvento.setNamedParameter("ORDEM", ordem);
					
				    queInsertEvento.executeUpdate();
				    
				    // The undo entry is added only after the TSIEVP insert succeeds, and it
				    // carries the new module code.
				    Map<String, String> mapJars = new HashMap<>();
				    mapJars.put("NUEVENTO", nuEvento);
				    mapJars.put("RESOURCEID", resourceID);
				    mapJars.put("CODMODULO", codModuloNovo.toString());
				    mapJars.put("NOMEINSTANCIA", nomeInstancia);
				    collJarsAdc.add(mapJars);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NativeSql.releaseResources(queInsertEvento);
				}
			}
			fileRead.close();
			evento.delete();
		}
		
		if(!collJarsAdc.isEmpty()) {
			desfazAlteracoes.gerarSaida("EVENTOS_JAVA", collJarsAdc);
		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento da etapa de inserção dos eventos personalizados (Java) "
				+ ""+(System.currentTimeMillis() - inicio)+" ms.");
	}
	
	/**
	 * Creates each trigger from its script only when ReplayUtils reports that no trigger of that
	 * name exists. Every name read, including existing ones, is added to the TRIGGERS undo list.
	 */
	private void gravaTriggersPersonalizadas(Collection<File> triggersPersonalizadas, JdbcWrapper jdbc) throws Exception {
		long inicio = System.currentTimeMillis();
		Collection<Map<String, String>> collTriggerAdicionais = new ArrayList<Map<String, String>>();
		
		for(File trigger : triggersPersonalizadas) {
			JsonParser parser = new JsonParser();
			FileReader fileRead = new FileReader(trigger.getAbsolutePath());
			Object obj = parser.parse(fileRead);
			JsonArray jsArray = (JsonArray) obj;
			
			for (JsonElement jsonElement : jsArray) {
				LinkedHashMap<String, Object> map = new Gson().fromJson(jsonElement, LinkedHashMap.class);
				String nomeTrigger = ReplayUtils.escapeImportadorEventos((String) map.get("NAME"));
				String scriptTrigger = ReplayUtils.escapeImportadorEventos((String) map.get("TRIGGER"));
				// The text between the TRIGGER keyword and the quoted name is collapsed on the
				// same line: TRIGGER "OWNER"."TRG_X" becomes TRIGGER TRG_X. The name is used
				// inside a regular expression, so regex characters in it change what matches.
				scriptTrigger = scriptTrigger.replaceAll("TRIGGER(.*)"+nomeTrigger+"\"", "TRIGGER "+nomeTrigger);
				
				if(!ReplayUtils.triggerExiste(nomeTrigger)) {
					NativeSql queCreateTrigger = null;
					
					try {
						
						queCreateTrigger = new NativeSql(jdbc);
						queCreateTrigger.appendSql(scriptTrigger);
						
						queCreateTrigger.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						NativeSql.releaseResources(queCreateTrigger);
					}
				}
				
				Map<String, String> mapTriggers = new HashMap<>();
				mapTriggers.put("TRIGGER_NAME", nomeTrigger);
				collTriggerAdicionais.add(mapTriggers);
			}
			fileRead.close();
			trigger.delete();
		}
		
		if(!collTriggerAdicionais.isEmpty()) {
			desfazAlteracoes.gerarSaida("TRIGGERS", collTriggerAdicionais);	
		}
		
		System.out.println("[Importador de Dados] - Tempo de processamento da etapa de inserção das triggers personaliizadas "
				+ ""+(System.currentTimeMillis() - inicio)+" ms.");
	}

	/**
	 * Switches the foreign keys of one table. The database type is read from the facade's wrapper,
	 * not from the jdbc argument. Failures on individual ALTER statements are skipped so the
	 * remaining constraints are still processed.
	 */
	private void habilitaDesabilitaFK(String tabela, boolean habilita, JdbcWrapper jdbc) throws Exception {
		NativeSql queFK = null;
		ResultSet rsFK = null;

		if (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle()) {
			if (!habilita) {
				try {
					queFK = new NativeSql(jdbc);
					queFK.appendSql("SELECT CONSTRAINT_NAME ");
					queFK.appendSql("  FROM USER_CONSTRAINTS ");
					// Only enabled referential constraints are collected, so ones that were
					// already disabled stay disabled after the enable pass.
					queFK.appendSql(" WHERE CONSTRAINT_TYPE='R' ");
					queFK.appendSql("   AND TABLE_NAME = :TABELA ");
					queFK.appendSql("   AND STATUS='ENABLED' ");
					queFK.setNamedParameter("TABELA", tabela);
					rsFK = queFK.executeQuery();
					while (rsFK.next()) {
						this.nomeFK.add(rsFK.getString("CONSTRAINT_NAME"));
					}
				} finally {
					NativeSql.releaseResources(queFK);
					JdbcUtils.closeResultSet(rsFK);
				}

				for (String fk : nomeFK) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						// With NOVALIDATE, Oracle does not check existing rows when disabling or
						// when enabling again. Rows written while the constraint was off are never
						// re-validated.
						queComando.appendSql("ALTER TABLE " + tabela + " DISABLE NOVALIDATE CONSTRAINT " + fk);
						queComando.executeUpdate();
					} catch (Exception e) {
						continue;
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
			} else {
				for (String fk : nomeFK) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						queComando.appendSql("ALTER TABLE " + tabela + " ENABLE NOVALIDATE CONSTRAINT " + fk);
						queComando.executeUpdate();
					} catch (Exception e) {
						continue;
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
				this.nomeFK.clear();
			}
		} else {
			if (!habilita) {
				try {
					queFK = new NativeSql(jdbc);
					// The SQL Server branch collects every foreign key of the table by name, using
					// OBJECTPROPERTY on the constraint object.
					queFK.appendSql("SELECT DISTINCT CONSTRAINT_NAME ");
					queFK.appendSql("  FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE ");
					queFK.appendSql(
							" WHERE OBJECTPROPERTY(OBJECT_ID(CONSTRAINT_NAME), 'IsForeignKey') = 1 ");
					queFK.appendSql("   AND TABLE_NAME = :TABELA ");
					queFK.setNamedParameter("TABELA", tabela);
					rsFK = queFK.executeQuery();
					while (rsFK.next()) {
						this.nomeFK.add(rsFK.getString("CONSTRAINT_NAME"));
					}
				} finally {
					NativeSql.releaseResources(queFK);
					JdbcUtils.closeResultSet(rsFK);
				}

				for (String fk : nomeFK) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						queComando.appendSql("ALTER TABLE " + tabela + " NOCHECK CONSTRAINT " + fk);
						queComando.executeUpdate();
					} catch (Exception e) {
						continue;
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
			} else {
				for (String fk : nomeFK) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						// On SQL Server, CHECK CONSTRAINT without WITH CHECK re-enables the key
						// without validating the rows already in the table.
						queComando.appendSql("ALTER TABLE " + tabela + " CHECK CONSTRAINT " + fk);
						queComando.executeUpdate();
					} catch (Exception e) {
						continue;
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
				this.nomeFK.clear();
			}
		}
	}

	/**
	 * Same collect, disable, then enable and clear cycle as habilitaDesabilitaFK, but applied to
	 * triggers. Here a failing ALTER is not caught and propagates to the caller.
	 */
	private void habilitaDesabilitaTrigger(String tabela, boolean habilita, JdbcWrapper jdbc) throws Exception {
		NativeSql queTrigger = null;
		ResultSet rsTrigger = null;

		if (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle()) {
			if (!habilita) {
				try {
					queTrigger = new NativeSql(jdbc);
					queTrigger.appendSql("SELECT TRIGGER_NAME ");
					queTrigger.appendSql("  FROM USER_TRIGGERS ");
					queTrigger.appendSql(" WHERE TABLE_NAME = :TABELA ");
					queTrigger.appendSql("   AND STATUS='ENABLED' ");
					queTrigger.setNamedParameter("TABELA", tabela);
					rsTrigger = queTrigger.executeQuery();
					while (rsTrigger.next()) {
						this.nomeTrigger.add(rsTrigger.getString("TRIGGER_NAME"));
					}
				} finally {
					NativeSql.releaseResources(queTrigger);
					JdbcUtils.closeResultSet(rsTrigger);
				}

				for (String trigger : nomeTrigger) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						// Oracle alters the trigger by name alone, while the SQL Server branch
						// below goes through ALTER TABLE on the owning table.
						queComando.appendSql("ALTER TRIGGER " + trigger + " DISABLE");
						queComando.executeUpdate();
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
			} else {
				for (String trigger : nomeTrigger) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						queComando.appendSql("ALTER TRIGGER " + trigger + " ENABLE");
						queComando.executeUpdate();
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
				this.nomeTrigger.clear();
			}
		} else {
			if (!habilita) {
				try {
					queTrigger = new NativeSql(jdbc);
					queTrigger.appendSql("SELECT SYSOBJECTS.NAME AS TRIGGER_NAME ");
					queTrigger.appendSql("  FROM SYSOBJECTS ");
					queTrigger.appendSql(" WHERE SYSOBJECTS.TYPE = 'TR' ");
					queTrigger.appendSql("   AND OBJECT_NAME(PARENT_OBJ) = :TABELA ");
					// Only triggers that are currently enabled are collected, so triggers that
					// were already off stay off.
					queTrigger.appendSql("   AND OBJECTPROPERTY(ID, 'ExecIsTriggerDisabled') = 0 ");
					queTrigger.setNamedParameter("TABELA", tabela);
					rsTrigger = queTrigger.executeQuery();
					while (rsTrigger.next()) {
						this.nomeTrigger.add(rsTrigger.getString("TRIGGER_NAME"));
					}
				} finally {
					NativeSql.releaseResources(queTrigger);
					JdbcUtils.closeResultSet(rsTrigger);
				}

				for (String trigger : nomeTrigger) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						queComando.appendSql("ALTER TABLE " + tabela + " DISABLE TRIGGER " + trigger);
						queComando.executeUpdate();
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
			} else {
				for (String trigger : nomeTrigger) {
					NativeSql queComando = null;
					try {
						queComando = new NativeSql(jdbc);
						queComando.appendSql("ALTER TABLE " + tabela + " ENABLE TRIGGER " + trigger);
						queComando.executeUpdate();
					} finally {
						NativeSql.releaseResources(queComando);
					}
				}
				this.nomeTrigger.clear();
			}
		}
	}

	/**
	 * Builds "SELECT * FROM T WHERE K1 = v1 AND K2 = v2" from the key columns in their given
	 * order, with values produced by converteValorCampo.
	 */
	private String getConsultaPK(String tabela, List<String> camposPK, JdbcWrapper jdbc,
			Map<String, Object> mapRegistros) throws Exception {
		StringBuffer consulta = new StringBuffer();
		consulta.append("SELECT * FROM ");
		consulta.append(tabela);
		consulta.append(" WHERE ");

		int reg = 1;

		for (String campo : camposPK) {
			if (reg > 1) {
				consulta.append(" AND ");
			}
			consulta.append(campo);
			consulta.append(" = ");
			consulta.append(ReplayUtils.converteValorCampo(tabela, campo, (String) mapRegistros.get(campo)));

			reg++;
		}

		return consulta.toString();
	}
	
	/**
	 * Produces the same condition text as getConsultaPK without the SELECT prefix. This text is
	 * the value stored in registrosImportados and later logged.
	 */
	private String getValoresPK(String tabela, List<String> camposPK, JdbcWrapper jdbc,
			Map<String, Object> mapRegistros) throws Exception {
		StringBuffer consulta = new StringBuffer();

		int reg = 1;

		for (String campo : camposPK) {
			if (reg > 1) {
				consulta.append(" AND ");
			}
			consulta.append(campo);
			consulta.append(" = ");
			consulta.append(ReplayUtils.converteValorCampo(tabela, campo, (String) mapRegistros.get(campo)));

			reg++;
		}

		return consulta.toString();
	}
	

	/**
	 * Allocates a new key for one record of a table that has a manual numbering rule and returns
	 * at most one old-to-new pair. Tables without a rule get an empty map. Counters in
	 * controleNumeracaoManual persist across records of the same import.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> resolvePksSemTgfnum(String tabela, Map<String, Object> map) throws Exception {

		Map<String, String> dePara = new HashMap<>();

		String pkAntiga = null;
		String pkNova = null;

		if ("TSIEMP".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TSIEMP") == null) {
				// TSIEMP starts at one above the largest code below 500, then counts upward. A
				// largest code of 12 gives 13 for the first company and 14 for the next.
				BigDecimal codEmp = NativeSql.getBigDecimal("MAX(CODEMP) + 1", "TSIEMP", "CODEMP < 500");
				pkAntiga = (String) map.get("CODEMP");
				pkNova = codEmp.toString();										
				dePara.put(pkAntiga, pkNova);
				codEmp = codEmp.add(BigDecimal.ONE);
				this.controleNumeracaoManual.put("TSIEMP", codEmp);
			} else {
				BigDecimal codEmp = this.controleNumeracaoManual.get("TSIEMP");								

				pkAntiga = (String) map.get("CODEMP");
				pkNova = codEmp.toString();
				
				dePara.put(pkAntiga, pkNova);
				
				codEmp = codEmp.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TSIEMP", codEmp);
			}

		} else if ("TGFBAR".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFBAR") == null) {
				BigDecimal codBarra = BigDecimal.ONE;
				pkAntiga = (String) map.get("CODBARRA");
				pkNova = null;

				for (; codBarra.compareTo(new BigDecimal(500)) == -1; codBarra = codBarra.add(BigDecimal.ONE)) {
					pkNova = String.format("%020d", codBarra);

					if (BigDecimalUtil
							.getValueOrZero(
									NativeSql.getBigDecimal("COUNT(*)", "TGFBAR", "CODBARRA = ?", new Object[] { pkNova }))
							.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}

				dePara.put(pkAntiga, pkNova);

				codBarra = codBarra.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFBAR", codBarra);
			} else {
				BigDecimal codBarra = this.controleNumeracaoManual.get("TGFBAR");

				pkAntiga = (String) map.get("CODBARRA");
				pkNova = null;

				for (; codBarra.compareTo(new BigDecimal(500)) == -1; codBarra = codBarra.add(BigDecimal.ONE)) {
					pkNova = String.format("%020d", codBarra);

					if (BigDecimalUtil
							.getValueOrZero(
									NativeSql.getBigDecimal("COUNT(*)", "TGFBAR", "CODBARRA = ?", new Object[] { pkNova }))
							.compareTo(BigDecimal.ZERO) == 0) {
						break;
					}
				}

				dePara.put(pkAntiga, pkNova);

				codBarra = codBarra.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFBAR", codBarra);
			}

		} else if ("TGFNTA".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFNTA") == null) {
				// TGFNTA, TGFTAB, TSIAGE and TGFFOC use MAX plus one for their first record. The
				// counter keeps the next free value, so a MAX(CODTAB) of 40 gives 41 and then 42.
				BigDecimal codTab = NativeSql.getBigDecimal("MAX(CODTAB) + 1", "TGFNTA", "1 = 1");
				pkAntiga =  (String) map.get("CODTAB");
				pkNova = codTab.toString();

				dePara.put(pkAntiga, pkNova);

				codTab = codTab.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFNTA", codTab);
			} else {
				BigDecimal codTab = this.controleNumeracaoManual.get("TGFNTA");
				pkAntiga = (String) map.get("CODTAB");
				pkNova = codTab.toString();
				dePara.put(pkAntiga, pkNova);
				codTab = codTab.add(BigDecimal.ONE);
				
				this.controleNumeracaoManual.put("TGFNTA", codTab);
			}

		} else if ("TGFTAB".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFTAB") == null) {
				BigDecimal nuTab = NativeSql.getBigDecimal("MAX(NUTAB) + 1", "TGFTAB", "1 = 1");

				pkAntiga = (String) map.get("NUTAB");
				pkNova = nuTab.toString();

				dePara.put(pkAntiga, pkNova);

				nuTab = nuTab.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFTAB", nuTab);
			} else {
				BigDecimal nuTab = this.controleNumeracaoManual.get("TGFTAB");
				pkAntiga = (String) map.get("NUTAB");
				pkNova = nuTab.toString();
				dePara.put(pkAntiga, pkNova);
				nuTab = nuTab.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFTAB", nuTab);
			}

		} else if ("TSIAGE".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TSIAGE") == null) {
				BigDecimal codAge = NativeSql.getBigDecimal("MAX(CODAGE) + 1", "TSIAGE", "1 = 1");
				pkAntiga = (String) map.get("CODAGE");
				pkNova = codAge.toString();
				dePara.put(pkAntiga, pkNova);

				codAge = codAge.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TSIAGE", codAge);
			} else {
				BigDecimal codAge = this.controleNumeracaoManual.get("TSIAGE");
				pkAntiga = (String) map.get("CODAGE");
				pkNova = codAge.toString();

				dePara.put(pkAntiga, pkNova);
				codAge = codAge.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TSIAGE", codAge);
			}
		}else if ("TGFFOC".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFFOC") == null) {
				BigDecimal codForm = NativeSql.getBigDecimal("MAX(CODFORM) + 1", "TGFFOC", "1 = 1");
				pkAntiga = (String) map.get("CODFORM");
				pkNova = codForm.toString();
				dePara.put(pkAntiga, pkNova);

				codForm = codForm.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFFOC", codForm);
			} else {
				BigDecimal codForm = this.controleNumeracaoManual.get("TGFFOC");
				pkAntiga = (String) map.get("CODFORM");
				pkNova = codForm.toString();

				dePara.put(pkAntiga, pkNova);
				codForm = codForm.add(BigDecimal.ONE);

				this.controleNumeracaoManual.put("TGFFOC", codForm);
			}
		}else if ("TGFNAT".equals(tabela)) {
			// Tree tables step by their smallest positive code. The first new code is the next
			// multiple of that step above the current MAX: with step 10000 and MAX 30500,
			// truncate(3.05) = 3, so 3 × 10000 + 10000 = 40000. Later records add the step, giving
			// 50000. Unlike the MAX+1 tables, the counter here holds the last code assigned.
			if (this.controleNumeracaoManual.get("TGFNAT") == null) {
				this.controleNumeracaoManual.put("TGFNAT", BigDecimal.ZERO);
			}
			
			BigDecimal codNat = this.controleNumeracaoManual.get("TGFNAT");
			pkAntiga = (String) map.get("CODNAT");
			pkNova = NativeSql.getBigDecimal("MAX(CODNAT)", "TGFNAT", "1 = 1").toString();
			// The step and the MAX are re-queried on every call, even after the counter is set.
			// Only the step is used then.
			BigDecimal multiplicador = NativeSql.getBigDecimal("MIN(CODNAT)", "TGFNAT", "CODNAT > 0");
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codNat.compareTo(BigDecimal.ZERO) == 0) {
				novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
			} else {
				novaPk = codNat.add(multiplicador);
			}
			
			codNat = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TGFNAT", codNat);
		}else if ("TSICUS".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TSICUS") == null) {
				this.controleNumeracaoManual.put("TSICUS", BigDecimal.ZERO);
			}
			
			BigDecimal codCenCus = this.controleNumeracaoManual.get("TSICUS");
			pkAntiga = (String) map.get("CODCENCUS");
			pkNova = NativeSql.getBigDecimal("MAX(CODCENCUS)", "TSICUS", "1 = 1").toString();
			BigDecimal multiplicador = NativeSql.getBigDecimal("MIN(CODCENCUS)", "TSICUS", "CODCENCUS > 0");
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codCenCus.compareTo(BigDecimal.ZERO) == 0) {
				novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
			} else {
				novaPk = codCenCus.add(multiplicador);
			}
			
			codCenCus = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TSICUS", codCenCus);
		}
		
		
		else if ("TGFGRU".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFGRU") == null) {
				this.controleNumeracaoManual.put("TGFGRU", BigDecimal.ZERO);
			}
			
			BigDecimal codGrupoProd = this.controleNumeracaoManual.get("TGFGRU");
			pkAntiga = (String) map.get("CODGRUPOPROD");
			pkNova = NativeSql.getBigDecimal("MAX(CODGRUPOPROD)", "TGFGRU", "1 = 1").toString();
			BigDecimal multiplicador = NativeSql.getBigDecimal("MIN(CODGRUPOPROD)", "TGFGRU", "CODGRUPOPROD > 0");
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codGrupoProd.compareTo(BigDecimal.ZERO) == 0) {
				novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
			} else {
				novaPk = codGrupoProd.add(multiplicador);
			}
			
			codGrupoProd = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TGFGRU", codGrupoProd);
		}else if ("TGFLOC".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFLOC") == null) {
				this.controleNumeracaoManual.put("TGFLOC", BigDecimal.ZERO);
			}
			
			BigDecimal codLocal = this.controleNumeracaoManual.get("TGFLOC");
			pkAntiga = (String) map.get("CODLOCAL");
			pkNova = NativeSql.getBigDecimal("MAX(CODLOCAL)", "TGFLOC", "1 = 1").toString();
			BigDecimal multiplicador = NativeSql.getBigDecimal("MIN(CODLOCAL)", "TGFLOC", "CODLOCAL > 0");
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codLocal.compareTo(BigDecimal.ZERO) == 0) {
				// TGFLOC and TSIREG start at 1 when their MAX is zero, instead of dividing by the
				// step.
				if(novoNumPkBD.compareTo(BigDecimal.ZERO) == 0) {
					novaPk = BigDecimal.ONE;
				} else {
					novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
				}
			} else {
				novaPk = codLocal.add(multiplicador);
			}
			
			codLocal = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TGFLOC", codLocal);
		}else if ("TSIREG".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TSIREG") == null) {
				this.controleNumeracaoManual.put("TSIREG", BigDecimal.ZERO);
			}
			
			BigDecimal codReg = this.controleNumeracaoManual.get("TSIREG");
			pkAntiga = (String) map.get("CODREG");
			pkNova = NativeSql.getBigDecimal("MAX(CODREG)", "TSIREG", "1 = 1").toString();
			// Here the step is read through getValueOrZero, so an empty result becomes zero
			// instead of null.
			BigDecimal multiplicador = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MIN(CODREG)", "TSIREG", "CODREG > 0"));
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codReg.compareTo(BigDecimal.ZERO) == 0) {
				if(novoNumPkBD.compareTo(BigDecimal.ZERO) == 0) {
					novaPk = BigDecimal.ONE;
				} else {
					novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
				}
				
			} else {
				novaPk = codReg.add(multiplicador);
			}

			codReg = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TSIREG", codReg);
		}else if ("TGFTPP".equals(tabela)) {
			if (this.controleNumeracaoManual.get("TGFTPP") == null) {
				this.controleNumeracaoManual.put("TGFTPP", BigDecimal.ZERO);
			}
			
			BigDecimal codTipParc = this.controleNumeracaoManual.get("TGFTPP");
			pkAntiga = (String) map.get("CODTIPPARC");
			pkNova = NativeSql.getBigDecimal("MAX(CODTIPPARC)", "TGFTPP", "1 = 1").toString();
			BigDecimal multiplicador = NativeSql.getBigDecimal("MIN(CODTIPPARC)", "TGFTPP", "CODTIPPARC > 0");
			BigDecimal novoNumPkBD = new BigDecimal(pkNova);
			BigDecimal novaPk = BigDecimal.ZERO;
			
			if(codTipParc.compareTo(BigDecimal.ZERO) == 0) {
				novaPk = BigDecimalUtil
							.truncate(novoNumPkBD
								.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
							.multiply(multiplicador)
							.add(multiplicador);
			} else {
				novaPk = codTipParc.add(multiplicador);
			}
			
			codTipParc = novaPk;

			dePara.put(pkAntiga, novaPk.toString());
			
			this.controleNumeracaoManual.put("TGFTPP", codTipParc);
		}
		
		return dePara;
	}

	/**
	 * Returns the primary-key column names in key position order, using the Oracle dictionary or
	 * INFORMATION_SCHEMA depending on the facade's database type. A table with no primary key
	 * yields an empty list.
	 */
	private List<String> getColunasPK(String tabela, JdbcWrapper jdbc) throws Exception {
		LinkedList<String> colunasPK = new LinkedList<>();
		NativeSql queObtemColunaPK = null;
		ResultSet rsObtemColunaPK = null;
		if (EntityFacadeFactory.getDWFFacade().getJdbcWrapper().isOracle()) {
			try {
				queObtemColunaPK = new NativeSql(jdbc);
				queObtemColunaPK.appendSql("SELECT COL.COLUMN_NAME AS COLUMN_NAME ");
				queObtemColunaPK.appendSql("  FROM USER_CONSTRAINTS TAB ");
				queObtemColunaPK.appendSql(
						" INNER JOIN USER_CONS_COLUMNS COL ON TAB.CONSTRAINT_NAME=COL.CONSTRAINT_NAME ");
				queObtemColunaPK.appendSql(" WHERE TAB.CONSTRAINT_TYPE='P' ");
				queObtemColunaPK.appendSql("   AND TAB.TABLE_NAME=:TABELA ");
				queObtemColunaPK.appendSql(" ORDER BY COL.POSITION");
				queObtemColunaPK.setNamedParameter("TABELA", tabela);
				rsObtemColunaPK = queObtemColunaPK.executeQuery();
				while (rsObtemColunaPK.next()) {
					colunasPK.add(rsObtemColunaPK.getString("COLUMN_NAME"));
				}
			} finally {
				NativeSql.releaseResources(queObtemColunaPK);
				JdbcUtils.closeResultSet(rsObtemColunaPK);
			}

		}else {
			try {
				queObtemColunaPK = new NativeSql(jdbc);
				queObtemColunaPK.appendSql("SELECT COLUMN_NAME ");
				queObtemColunaPK.appendSql("  FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE ");
				queObtemColunaPK.appendSql(
						" WHERE OBJECTPROPERTY(OBJECT_ID(CONSTRAINT_NAME), 'IsPrimaryKey') = 1 ");
				queObtemColunaPK.appendSql("   AND TABLE_NAME = :TABELA ");
				queObtemColunaPK.appendSql(" ORDER BY ORDINAL_POSITION");
				queObtemColunaPK.setNamedParameter("TABELA", tabela);

				rsObtemColunaPK = queObtemColunaPK.executeQuery();
				while (rsObtemColunaPK.next()) {
					colunasPK.add(rsObtemColunaPK.getString("COLUMN_NAME"));
				}
			} finally {
				NativeSql.releaseResources(queObtemColunaPK);
				JdbcUtils.closeResultSet(rsObtemColunaPK);
			}
		}
			
		return colunasPK;
	}

	private void getSequecePk(String tabela, String campo, Map<String, Object> map, Map<String, String> dePara)
			throws Exception {
		String pkAntiga = null;
		String pkNova = null;

		if (this.controleNumeracaoManual.get(tabela) == null) {
			this.controleNumeracaoManual.put(tabela, BigDecimal.ZERO);
		}
		
		BigDecimal codido = this.controleNumeracaoManual.get(tabela);
		pkAntiga = (String) map.get(campo);
		pkNova = NativeSql.getBigDecimal("MAX("+campo+")", tabela, "1 = 1").toString();
		BigDecimal multiplicador = NativeSql.getBigDecimal("MIN("+campo+")", tabela, campo+" > 0");
		BigDecimal novoNumPkBD = new BigDecimal(pkNova);
		BigDecimal novaPk = BigDecimal.ZERO;
		
		if(codido.compareTo(BigDecimal.ZERO) == 0) {
			novaPk = BigDecimalUtil
						.truncate(novoNumPkBD
							.divide(multiplicador, new MathContext(64, RoundingMode.HALF_UP)), 0)
						.multiply(multiplicador)
						.add(multiplicador);
		} else {
			novaPk = codido.add(multiplicador);
		}

		codido = novaPk;

		dePara.put(pkAntiga, novaPk.toString());
		
		this.controleNumeracaoManual.put(tabela, codido);
	}

	/**
	 * Maps the mapping codes 1 to 8 to bundled script names. Any other code returns null.
	 */
	private String getFileNameMap(int codMapa) {

		String fileName = null;

		switch (codMapa) {
		case 1:
			fileName = "queMapaPadrao.sql";
			break;
		case 2:
			fileName = "queMapaVarejo.sql";
			break;
		case 3:
			fileName = "queMapaFolhaPessoal.sql";
			break;
		case 4:
			fileName = "queMapaFolhaESocial.sql";
			break;
		case 5:
			fileName = "queMapaFiscal.sql";
			break;
		case 6:
			fileName = "queMapaLogistica.sql";
			break;
		case 7:
			fileName = "queMapaManufatura.sql";
			break;
		case 8:
			fileName = "queMapaImobLoc.sql";
			break;

		}

		return fileName;
	}

	/**
	 * Lists the tables that never use TGFNUM numbering. TGFORD and TSIPAI have no branch in
	 * resolvePksSemTgfnum, so their records keep the exported keys. TGFLOC is not listed, so it
	 * gets manual numbering only when TGFNUM has no counter for it.
	 */
	private void carregaTabelasControleManual() {
		this.tabelasControleManual.add("TSIEMP");
		this.tabelasControleManual.add("TGFBAR");
		this.tabelasControleManual.add("TGFNTA");
		this.tabelasControleManual.add("TGFTAB");
		this.tabelasControleManual.add("TSIAGE");
		this.tabelasControleManual.add("TGFNAT");
		this.tabelasControleManual.add("TSICUS");
		this.tabelasControleManual.add("TGFGRU");
		this.tabelasControleManual.add("TSIREG");
		this.tabelasControleManual.add("TGFORD");
		this.tabelasControleManual.add("TGFFOC");
		this.tabelasControleManual.add("TGFTPP");
		this.tabelasControleManual.add("TSIPAI");
	}
}
