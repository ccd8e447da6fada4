/*
 * Exports a root record set and then, wave by wave, the records linked to it through the map
 * tables TRPTAB and TRPCAM, writing each result set to a JSON file and finally packing all
 * collected files into one zip. exportarDados drives the process: it runs the root query, then for
 * each row of each wave query it reads the map's links, builds a filtered SELECT on each
 * destination table with getNativeSQLDestino, and recurses with the queries that returned rows as
 * the next wave. After each exported table, gerarPersonalizacoes can add custom triggers,
 * stored-procedure events and Java events with their modules and jar files. The instance fields
 * files, keys, registro and onda accumulate across the recursion, so their values carry into any
 * later call on the same instance. The zip path and root table name sit in static fields shared by
 * every instance.
 */
package br.com.meldaria.modelcore.comercial.replay;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

public class ExportadorReplayHelper {

	/**
	 * Static, so shared by every instance. It is set only when the last wave zips the files, and
	 * every level of the exportarDados recursion returns it.
	 */
	private static String outFileName = null;
	/**
	 * Upper-cased table name of the first-wave query. It names the zip and lets
	 * getNativeSQLDestino recognise a link that points back at the root rows. Being static, it
	 * holds whatever value the most recent export set.
	 */
	private static String nomeTabelaRaiz = null;

	/**
	 * Every output file of the run, in generation order. Each add is preceded by a contains check,
	 * so a File returned twice is packed once.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	/**
	 * Hash codes of the toString text of destination queries already run. A query whose code is
	 * already stored is skipped, so the same query text runs at most once per instance.
	 */
	private Collection<Integer> keys = new ArrayList<Integer>();
	/**
	 * Trigger names read from Triggers_Nativas.trg, which getTriggersPersonalizadas leaves out. It
	 * is filled only when expTrgPerson is true.
	 */
	private Collection<String> triggersNativas = new ArrayList<String>();

	/**
	 * Running file sequence number, advanced by every getNomeAquivo call across all waves.
	 */
	private Integer registro = 1;
	/**
	 * Current wave number. A value of 1 means the root query has not been exported yet.
	 */
	private Integer onda = 1;
	/**
	 * When false, getNativeSQLDestino skips links whose first source value is a BigDecimal equal
	 * to zero.
	 */
	private Boolean expRegPadrao = false;
	/**
	 * Passed unchanged to ReplayUtils.resultsetParaJson for every data file.
	 */
	private Boolean expCamAd = false;
	/**
	 * When true, the whole TSIPAR table is exported at the end. Otherwise only the row with CHAVE
	 * 'VERSAOATUALDB' is exported.
	 */
	private Boolean expTabParametros = false;
	/**
	 * Enables export of stored-procedure and Java events for each exported table.
	 */
	private Boolean expEvtPerson = false;
	/**
	 * Enables export of custom triggers and, in the constructor, loading of the native trigger
	 * list.
	 */
	private Boolean expTrgPerson = false;
	/**
	 * Text substituted for {CONDICAO} in link filters, and compared with the literal WHERE of any
	 * link back to the root table.
	 */
	private String condicao = null;

	/**
	 * Stores the export options. The native trigger list is read only when expTrgPerson is true,
	 * the one case in which getTriggersPersonalizadas is reached.
	 */
	public ExportadorReplayHelper(Boolean expRegPadrao, Boolean expCamAd, Boolean expTabParametros, Boolean expEvtPerson, Boolean expTrgPerson, String condicao) throws Exception {
		
		this.expRegPadrao = expRegPadrao;
		this.expCamAd = expCamAd;
		this.expTabParametros = expTabParametros;
		this.expEvtPerson = expEvtPerson;
		this.expTrgPerson = expTrgPerson;
		this.condicao = condicao;
		
		if (expTrgPerson) {
			carregaTriggersNativas();
		}
	}

	/**
	 * Exports one wave and recurses into the next. regInfoPrincipal holds the current wave's
	 * queries, each tied to a map code and table. The result is outFileName, which the deepest
	 * call sets when a wave yields no new queries. Example: a root query on table ABC gets file
	 * REG_00001_ONDA_1_TABELA_ABC, its linked tables get ONDA_2 names in the same call, and tables
	 * linked from those get ONDA_3 names in the recursive call.
	 */
	public String exportarDados (JdbcWrapper jdbc, LinkedList<RegistroExportInfo> regInfoPrincipal) throws Exception {

		// Destination queries that returned rows in this wave. They become the input of the next
		// wave.
		LinkedList<RegistroExportInfo> regExportInfoOut = new LinkedList<RegistroExportInfo>();

		long inicioProcesso = System.currentTimeMillis();

		// Percorre lista de registro que possuem mapeamento
		for (RegistroExportInfo regExport:regInfoPrincipal) {

			// Caso seja a primeira onda, executa a consulta principal na propria tabela
			if (onda == 1) {
				// onda is raised right after the first entry's root export, so only the first
				// entry of the first call runs its own query here. Every later entry goes straight
				// to the link lookup.
				ResultSet rsConsultaPrinc = null;
				try {
					// Recorded before any output, so that getNativeSQLDestino can compare
					// destination tables with it.
					nomeTabelaRaiz = regExport.getTabela().toUpperCase();
					rsConsultaPrinc = regExport.getConsulta().executeQuery();
					// isBeforeFirst is false for a result set with no rows, so an empty root query
					// stops the whole export with error CORE_E07292.
					if (!rsConsultaPrinc.isBeforeFirst()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07292", new Exception("Consulta principal não retornou dados.\nRevise os dados da consulta."));
					}

					// Gera saida
					gerarSaida(rsConsultaPrinc, getNomeAquivo(regExport.getTabela().toUpperCase()), regExport.getTabela().toUpperCase());

					// gera personalizações de eventos e triggers
					gerarPersonalizacoes(regExport.getTabela().toUpperCase());

					// Raised after the root file took its ONDA_1 name, so destination files
					// produced below in this same call are named with wave 2.
					onda++;
				} finally {
					JdbcUtils.closeResultSet(rsConsultaPrinc);
				}
			}

			// Busco o mapeamento da tabela para executar as ligacoes com as tabelas destinos
			NativeSql consultaOrigem = regExport.getConsulta();

			// consultaOrigem is released in the finally once all its rows and links are processed.
			try {
				// Busco os codigos da consulta principal para gerar a consulta na tabela destino do mapeamento
				consultaOrigem = regExport.getConsulta();
				// One map per row of the wave query, keyed by column name. getNativeSQLDestino
				// reads the value of each CAMPOORIGEM from it.
				Collection<Map<String, Object>> listaMetadata = ReplayUtils.getListMetadata(consultaOrigem);

				// Percorre todos os codigos para gerar a consulta na tabela destino do mapeamento
				for (Map<String, Object> metaData:listaMetadata) {

					// Link numbers are collected and their cursor closed before the inner queries
					// run, so the link-list cursor is not held open during the destination
					// queries.
					Collection<BigDecimal> ligacoesDestino = new ArrayList<BigDecimal>();
					NativeSql queTabelaDestino = null;
					ResultSet rsTabelaDestino = null;

					// Busco todas as ligações dos campos de origem para os campos de destino com base nas configurações do mapeamento
					try {
						queTabelaDestino = new NativeSql(jdbc);

						queTabelaDestino.appendSql("SELECT TAB.NULIGACAO ");
						queTabelaDestino.appendSql("  FROM TRPTAB TAB ");
						queTabelaDestino.appendSql(" INNER JOIN TRPMAP MAP ON TAB.CODMAPA=MAP.CODMAPA ");
						queTabelaDestino.appendSql(" WHERE MAP.CODMAPA = :CODMAPA ");
						queTabelaDestino.appendSql("   AND uppertext(TAB.TABORIGEM) = uppertext(:TABELA_ORIGEM) ");
						// Ordering by NULIGACAO fixes the processing order of links, and with it
						// the registro numbers of their files.
						queTabelaDestino.appendSql(" ORDER BY TAB.NULIGACAO ");

						queTabelaDestino.setNamedParameter("CODMAPA", regExport.getCodMapa());
						queTabelaDestino.setNamedParameter("TABELA_ORIGEM", regExport.getTabela().toUpperCase());
						rsTabelaDestino = queTabelaDestino.executeQuery();

						// Percorre todas as ligações encontradas
						while (rsTabelaDestino.next()) {
							ligacoesDestino.add(rsTabelaDestino.getBigDecimal("NULIGACAO"));
						}
					} finally {
						NativeSql.releaseResources(queTabelaDestino);
						JdbcUtils.closeResultSet(rsTabelaDestino);
					}

					// Percorro todas as ligações encontradas para gerar a consulta na tabela de destino
					for (BigDecimal ligacaoDestino:ligacoesDestino) {

						NativeSql queColunasOrigDest = null;
						ResultSet rsColunasOrigDest = null;
						NativeSql queConsultaDestino = null;
						ResultSet rsConsultaDestino = null;
						String tabelaDestino = null;
						LinkedList<String> colunasOrigem = new LinkedList<String>();
						LinkedList<String> colunasDestino = new LinkedList<String>();
						// The three lists stay aligned by index: position i pairs a source column,
						// a destination column and that pair's optional filter, in CAM.SEQUENCIA
						// order.
						LinkedList<String> filtros = new LinkedList<String>();

						try {
							// Recupero as colunas de origem e as colunas de destino com base na ligação encontrada
							queColunasOrigDest = new NativeSql(jdbc);
							queColunasOrigDest.appendSql("SELECT TAB.TABDESTINO, CAM.CAMPOORIGEM, CAM.CAMPODESTINO, CAM.FILTRO ");
							queColunasOrigDest.appendSql("  FROM TRPCAM CAM ");
							queColunasOrigDest.appendSql(" INNER JOIN TRPTAB TAB ON TAB.NULIGACAO=CAM.NULIGACAO ");
							queColunasOrigDest.appendSql(" WHERE CAM.NULIGACAO = :NULIGACAO ");
							queColunasOrigDest.appendSql(" ORDER BY CAM.SEQUENCIA ");

							queColunasOrigDest.setNamedParameter("NULIGACAO", ligacaoDestino);
							rsColunasOrigDest = queColunasOrigDest.executeQuery();

							// A link with no field rows cannot form a WHERE, so it fails the
							// export with CORE_E07328, naming the map and the link.
							if (!rsColunasOrigDest.isBeforeFirst()) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07328", new Exception("Encontramos um problema na estrutura do Mapa "+regExport.getCodMapa()+".\n\nNão encontramos campos de ligação do número da ligação "+ligacaoDestino.toString()+".\n\nRevise as configurações do Mapa."));
							}

							while (rsColunasOrigDest.next()) {
								// Every CAM row of one link joins the same TRPTAB row, so each
								// assignment repeats that link's single destination table.
								tabelaDestino = rsColunasOrigDest.getString("TABDESTINO");
								colunasOrigem.add(rsColunasOrigDest.getString("CAMPOORIGEM"));
								colunasDestino.add(rsColunasOrigDest.getString("CAMPODESTINO"));
								filtros.add(rsColunasOrigDest.getString("FILTRO"));
							}

							// A null result means the link is skipped. That happens for a zero
							// first key without expRegPadrao, or for a query that would just
							// re-select the root rows.
							queConsultaDestino = getNativeSQLDestino(jdbc, tabelaDestino, colunasDestino, colunasOrigem, filtros, metaData);
							if (queConsultaDestino != null) {
								// Deduplication is by the hash of the query's text. Two links
								// producing identical text run the query only once.
								Integer key = queConsultaDestino.toString().hashCode();
								if (!keys.contains(key)) {
									keys.add(key);

									rsConsultaDestino = queConsultaDestino.executeQuery();
									// A destination query with no rows produces no file and is not
									// carried into the next wave. This is how the recursion ends.
									if (rsConsultaDestino.isBeforeFirst()) {
										// Gera saida
										gerarSaida(rsConsultaDestino, getNomeAquivo(tabelaDestino), tabelaDestino);

										// gera personalizações de eventos e triggers
										gerarPersonalizacoes(tabelaDestino);

										// Queued with the same map code, so the next wave follows
										// this map's links whose source is tabelaDestino.
										regExportInfoOut.add(new RegistroExportInfo(regExport.getCodMapa(), tabelaDestino, queConsultaDestino));
									}
								}
							}
						} finally {
							NativeSql.releaseResources(queColunasOrigDest);
							JdbcUtils.closeResultSet(rsColunasOrigDest);

							NativeSql.releaseResources(queConsultaDestino);
							JdbcUtils.closeResultSet(rsConsultaDestino);
						}
					}
				}
			} finally {
				NativeSql.releaseResources(consultaOrigem);
			}
		}

		// Logged after this call's increments, so the first call reports wave 2.
		System.out.println("[Exportador de Dados] - Tempo de processamento da onda "+onda+": "+(System.currentTimeMillis() - inicioProcesso)+" ms.");

		// Recursion continues while the wave produced any query with rows. The recursive result is
		// not needed, because the return below yields the same static outFileName.
		if (!regExportInfoOut.isEmpty()) {
			onda += 1;
			exportarDados(jdbc, regExportInfoOut);
		} else {
			// Reached only by the last call of the recursion, so TSIPAR and the zip are produced
			// once per top-level export.
			NativeSql queTsiPar = new NativeSql(jdbc);

			if (expTabParametros) {
				queTsiPar.appendSql("SELECT * FROM TSIPAR");
				gerarSaida(queTsiPar.executeQuery(), getNomeAquivo("TSIPAR"), "TSIPAR");
			} else {
				queTsiPar.appendSql("SELECT * FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'");
				gerarSaida(queTsiPar.executeQuery(), getNomeAquivo("TSIPAR"), "TSIPAR");
			}

			// Packs every file gathered in all waves and personalisations into one archive.
			// nomeTabelaRaiz and REPLAY_EXPORT are passed to gerarArquivoZip.
			outFileName = ReplayUtils.gerarArquivoZip(nomeTabelaRaiz, files, "REPLAY_EXPORT");
		}

		return outFileName;
	}

	/**
	 * Builds SELECT * on the destination table with one equality per destination column, each
	 * bound to the paired source column's value in the current row, plus each pair's optional
	 * filter in parentheses. Example: destination columns CODA and CODB with source values 5 and
	 * 'X' and no filters give WHERE CODA = :CODA AND CODB = :CODB. whereComParam then reads CODA =
	 * 5 AND CODB = X and is used only for the root comparison.
	 */
	private NativeSql getNativeSQLDestino(JdbcWrapper jdbc, String tabelaDestino, LinkedList<String> colunasDestino, LinkedList<String> colunasOrigem, LinkedList<String> filtros, Map<String, Object> metaData) {

		NativeSql nSql = new NativeSql(jdbc);
		StringBuffer where = new StringBuffer();
		// Same text as where but with values inlined instead of parameter names.
		StringBuffer whereComParam = new StringBuffer();

		// Vou montando o where dinamico
		for (int i=0;i < colunasDestino.size(); i++) {

			if (i>0) {
				where.append(" AND ");
			}

			where.append(colunasDestino.get(i)+" = :"+colunasDestino.get(i));
			// The raw value is concatenated as text, so a null becomes the word null and strings
			// get no quotes. Quotes are therefore stripped from both sides in the root comparison
			// below.
			whereComParam.append(colunasDestino.get(i)+" = "+metaData.get(colunasOrigem.get(i)));

			// Caso tenha um filtro da ligação, concateno
			if (StringUtils.getEmptyAsNull(filtros.get(i)) != null) {
				// {CONDICAO} lets a mapped filter reuse the export's condition text. The filter is
				// appended to both forms of the WHERE.
				String filtro = (filtros.get(i)).replace("{CONDICAO}", condicao);
				where.append(" AND ( "+filtro+" )");
				whereComParam.append(" AND ( "+filtro+" )");
			}
		}

		// Table and column names come from TRPTAB and TRPCAM as text. Only the values are bound as
		// parameters.
		nSql.appendSql("SELECT * FROM "+tabelaDestino+" WHERE "+where.toString());
		for (int i=0;i < colunasDestino.size(); i++) {

			// Only the first pair is tested. When its source value is exactly a BigDecimal (the
			// getClass check excludes other numeric types) and compareTo finds it equal to zero,
			// which ignores scale so 0 and 0.00 both match, the link is skipped unless
			// expRegPadrao is true.
			if (i == 0 && !expRegPadrao && metaData.get(colunasOrigem.get(i)) != null && metaData.get(colunasOrigem.get(i)).getClass() == BigDecimal.class && BigDecimalUtil.getBigDecimal(metaData.get(colunasOrigem.get(i))).compareTo(BigDecimal.ZERO) == 0) {
				return null;
			}

			nSql.setNamedParameter(colunasDestino.get(i), metaData.get(colunasOrigem.get(i)));
		}

		// Skips a link that leads back to the root table with exactly the export's condition. Both
		// sides are upper-cased with spaces and single quotes removed. For example, whereComParam
		// CODA = 5 becomes CODA=5, and condicao coda='5' becomes CODA=5, so the two match.
		if (StringUtils.getNullAsEmpty(tabelaDestino).toUpperCase().replace(" ", "").equals(StringUtils.getNullAsEmpty(nomeTabelaRaiz).toUpperCase().replace(" ", "")) && StringUtils.getNullAsEmpty(whereComParam).toString().toUpperCase().replace(" ", "").replace("'", "").equals(StringUtils.getNullAsEmpty(condicao).toUpperCase().replace(" ", "").replace("'", ""))) {
			return null;
		}

		return nSql;
	}

	/**
	 * Builds a file base name from the counter, wave and table, then advances the counter. For
	 * example, registro 7, onda 2 and table ABC give REG_00007_ONDA_2_TABELA_ABC, and registro
	 * becomes 8. The %05d padding keeps names sorting in generation order up to 99999.
	 */
	private String getNomeAquivo(String tabela) {
		String nomeArquivo = "REG_"+String.format("%05d", registro)+"_ONDA_"+onda.toString()+"_TABELA_"+tabela;
		registro += 1;
		return nomeArquivo;
	}

	/**
	 * Turns the whole result set into one JSON file through ReplayUtils.resultsetParaJson and
	 * keeps it for the zip. The contains check relies on File.equals, which compares pathnames.
	 */
	private void gerarSaida(ResultSet rs, String nomeArquivo, String tabela) throws Exception {
		File saida = ReplayUtils.resultsetParaJson(rs, nomeArquivo, tabela, null, expCamAd);
		if (!files.contains(saida)) {
			files.add(saida);
		}
	}

	/**
	 * Called once per exported table, right after its data file, so that table's event and trigger
	 * files follow it in files.
	 */
	private void gerarPersonalizacoes(String tabela) throws Exception {
		if (expEvtPerson) {
			gerarEventosBanco(tabela);
			gerarEventosJava(tabela);
		}
		if (expTrgPerson) {
			gerarTriggersPersonalizadas(tabela);
		}
	}

	/**
	 * Gera arquivo com as triggers personalizadas da tabela
	 * @param tabela
	 * @throws Exception
	 */
	private void gerarTriggersPersonalizadas(String tabela) throws Exception {

		// Recupero os nomes das triggers personalizadas da tabela
		Collection<String> triggersPersonalizadas = getTriggersPersonalizadas(tabela);
		// One map per trigger, holding NAME and TRIGGER (its full script). They are written as a
		// single JSON file only if at least one trigger was found.
		Collection<Map<String, String>> mapTriggersPersonalizadas = new ArrayList<Map<String, String>>();

		String nomeArquivo = "TRIGGERS_PERSONALIZADAS_"+tabela;

		// Percorre todas as triggers personalizadas
		for (String triggerName:triggersPersonalizadas) {
			Map<String, String> mapTrigger = new HashMap<String, String>();
			// Each trigger opens its own JdbcWrapper from the facade and closes that session in
			// the finally, separately from the jdbc passed to exportarDados.
			JdbcWrapper jdbc = null;
			NativeSql queTrigger = null;
			ResultSet rsTrigger = null;
			StringBuffer trigger = new StringBuffer();
			int count = 0;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

				// isOracle selects the catalogue: USER_SOURCE lines on Oracle, SYS.SQL_MODULES
				// otherwise.
				if (jdbc.isOracle()) {
					// Recupera as linhas do script da trigger
					queTrigger = new NativeSql(jdbc);
					queTrigger.appendSql("SELECT TEXT");
					queTrigger.appendSql("  FROM USER_SOURCE ");
					queTrigger.appendSql(" WHERE NAME = :NAME ");
					queTrigger.appendSql("   AND TYPE = 'TRIGGER' ");
					queTrigger.appendSql(" ORDER BY LINE");

					queTrigger.setNamedParameter("NAME", triggerName);
					rsTrigger = queTrigger.executeQuery();

					while(rsTrigger.next()) {

						// USER_SOURCE holds the source starting at the TRIGGER keyword. CREATE OR
						// REPLACE is therefore prefixed to the first line only, giving a complete
						// statement.
						if (count++ == 0) {
							trigger.append("CREATE OR REPLACE "+rsTrigger.getString("TEXT"));
						} else {
							trigger.append(rsTrigger.getString("TEXT"));
						}
					}

					mapTrigger.put("NAME", triggerName);
					mapTrigger.put("TRIGGER", trigger.toString());
					mapTriggersPersonalizadas.add(mapTrigger);
				} else {
					queTrigger = new NativeSql(jdbc);

					queTrigger.appendSql("SELECT A.DEFINITION ");
					queTrigger.appendSql("  FROM SYS.SQL_MODULES A WITH(NOLOCK) ");
					queTrigger.appendSql("  JOIN SYS.OBJECTS B WITH(NOLOCK) ");
					queTrigger.appendSql("    ON A.OBJECT_ID=B.OBJECT_ID ");
					queTrigger.appendSql(" WHERE B.TYPE_DESC = 'SQL_TRIGGER' ");
					queTrigger.appendSql("   AND B.NAME = :NAME");

					queTrigger.setNamedParameter("NAME", triggerName);
					rsTrigger = queTrigger.executeQuery();

					while(rsTrigger.next()) {
						// DEFINITION already holds the full CREATE statement, so no prefix is
						// added here.
						trigger.append(rsTrigger.getString("DEFINITION"));
					}

					mapTrigger.put("NAME", triggerName);
					mapTrigger.put("TRIGGER", trigger.toString());
					mapTriggersPersonalizadas.add(mapTrigger);
				}
			} finally {
				NativeSql.releaseResources(queTrigger);
				JdbcUtils.closeResultSet(rsTrigger);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		if (!mapTriggersPersonalizadas.isEmpty()) {
			File saidaTriggers = ReplayUtils.mapParaJson(nomeArquivo, mapTriggersPersonalizadas);
			if (!files.contains(saidaTriggers)) {
				files.add(saidaTriggers);
			}
		}
	}

	/**
	 * Gera arquivo com os eventos em procedure personalizados da instancia
	 * @param tabela
	 * @throws Exception
	 */
	private void gerarEventosBanco(String tabela) throws Exception {

		Collection<Map<String, String>> eventosDb = new ArrayList<Map<String, String>>();
		String nomeArquivo = null;
		JdbcWrapper jdbc = null;
		NativeSql queEventoBanco = null;
		ResultSet rsEventoBanco = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// Nome da instancia da tabela enviada
			String nomeInstancia = ReplayUtils.getNomeInstancia(tabela, jdbc);

			// Recupero os eventos em procedure vinculado a instancia
			queEventoBanco = new NativeSql(jdbc);

			queEventoBanco.appendSql("SELECT * ");
			queEventoBanco.appendSql("  FROM TSIEVP ");
			queEventoBanco.appendSql(" WHERE NOMEINSTANCIA = :NOMEINSTANCIA ");
			queEventoBanco.appendSql("   AND TIPO = 'SP' ");
			queEventoBanco.appendSql("   AND ATIVO = 'S'");

			queEventoBanco.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
			rsEventoBanco = queEventoBanco.executeQuery();

			while (rsEventoBanco.next()) {
				Map<String, String> eventoDb = new HashMap<String, String>();
				String descricao = rsEventoBanco.getString("DESCRICAO");
				// A null RESOURCEID becomes empty text, while a null DESCRICAO is stored as null.
				String resourceID = StringUtils.getNullAsEmpty(rsEventoBanco.getString("RESOURCEID"));
				BigDecimal ordem = rsEventoBanco.getBigDecimal("ORDEM");
				String nomeProcedure = null;
				String configuracao = null;
				StringBuffer procedure = new StringBuffer();

				// Recupero o CONFIG do evento para obter o nome da procedure
				Element config = ReplayUtils.getClobToElemt(rsEventoBanco, "CONFIG");

				// An event with no CONFIG is left out of the output entirely.
				if (config != null) {

					// The procedure name is the name attribute of CONFIG's dbCall child. If that
					// child is missing, JDOM's getChild returns null and this call throws.
					nomeProcedure = config.getChild("dbCall").getAttributeValue("name");
					configuracao = XMLUtils.elementToString(config);

					if (jdbc.isOracle()) {
						NativeSql queDescrProcOrcl = null;
						ResultSet rsDescrProcOrcl = null;
						int count = 0;

						try {
							// Recupera as linhas do script da procedure
							queDescrProcOrcl = new NativeSql(jdbc);
							queDescrProcOrcl.appendSql("SELECT TEXT");
							queDescrProcOrcl.appendSql("  FROM USER_SOURCE ");
							queDescrProcOrcl.appendSql(" WHERE NAME = :NAME ");
							queDescrProcOrcl.appendSql("   AND TYPE = 'PROCEDURE' ");
							queDescrProcOrcl.appendSql(" ORDER BY LINE");

							queDescrProcOrcl.setNamedParameter("NAME", nomeProcedure);
							rsDescrProcOrcl = queDescrProcOrcl.executeQuery();

							while(rsDescrProcOrcl.next()) {

								// Same first-line CREATE OR REPLACE prefix as for triggers, since
								// USER_SOURCE starts at the PROCEDURE keyword.
								if (count++ == 0) {
									procedure.append("CREATE OR REPLACE "+rsDescrProcOrcl.getString("TEXT"));
								} else {
									procedure.append(rsDescrProcOrcl.getString("TEXT"));
								}
							}
						} finally {
							NativeSql.releaseResources(queDescrProcOrcl);
							JdbcUtils.closeResultSet(rsDescrProcOrcl);
						}
					} else {
						NativeSql queDescrProcSql = null;
						ResultSet rsDescrProcSql = null;

						try {
							queDescrProcSql = new NativeSql(jdbc);

							queDescrProcSql.appendSql("SELECT A.DEFINITION ");
							queDescrProcSql.appendSql("  FROM SYS.SQL_MODULES A WITH(NOLOCK) ");
							queDescrProcSql.appendSql("  JOIN SYS.OBJECTS B WITH(NOLOCK) ");
							queDescrProcSql.appendSql("    ON A.OBJECT_ID=B.OBJECT_ID ");
							queDescrProcSql.appendSql(" WHERE B.TYPE_DESC = 'SQL_STORED_PROCEDURE' ");
							queDescrProcSql.appendSql("   AND B.NAME = :NAME");

							queDescrProcSql.setNamedParameter("NAME", nomeProcedure);
							rsDescrProcSql = queDescrProcSql.executeQuery();

							// Only the first DEFINITION row is read here, whereas the trigger
							// branch concatenates all rows.
							if (rsDescrProcSql.next()) {
								procedure.append(rsDescrProcSql.getString("DEFINITION"));
							}
						} finally {
							NativeSql.releaseResources(queDescrProcSql);
							JdbcUtils.closeResultSet(rsDescrProcSql);
						}
					}

					// An event whose procedure text cannot be found stops the whole export with
					// CORE_E07511, naming the procedure, event and instance.
					if (StringUtils.getEmptyAsNull(procedure.toString()) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07511", new Exception("Não foi possível obter o script da procedure "+nomeProcedure+" vinculada ao evento "+descricao+" da instância "+nomeInstancia+".\n\nVerifique se o objeto em questão existe no banco de dados."));
					}

					eventoDb.put("NOMEINSTANCIA", nomeInstancia);
					eventoDb.put("DESCRICAO", descricao);
					eventoDb.put("RESOURCEID", resourceID);
					eventoDb.put("CONFIG", configuracao);
					eventoDb.put("ORDEM", ordem == null?"":ordem.toString());
					eventoDb.put("PROCNAME", nomeProcedure);
					// Double quotes are removed from the procedure script before it is stored.
					eventoDb.put("PROCEDURE", procedure.toString().replaceAll("\"", ""));

					eventosDb.add(eventoDb);
				}
			}

			// Set after the loop. The file itself is written only if eventosDb is not empty.
			nomeArquivo = "EVENTOS_DB_INSTANCIA_"+nomeInstancia;
		} finally {
			NativeSql.releaseResources(queEventoBanco);
			JdbcUtils.closeResultSet(rsEventoBanco);
			JdbcWrapper.closeSession(jdbc);
		}

		if (!eventosDb.isEmpty()) {
			File saidaEventos = ReplayUtils.mapParaJson(nomeArquivo, eventosDb);
			if (!files.contains(saidaEventos)) {
				files.add(saidaEventos);
			}
		}
	}

	/**
	 * Gera arquivo com os eventos em java personalizados da instancia
	 * @param tabela
	 * @throws Exception
	 */
	private void gerarEventosJava(String tabela) throws Exception {

		// Three JSON outputs plus raw files: one entry per event, one per TSIMOD row of its
		// module, one per TSIJAR row, and the jar contents themselves.
		Collection<Map<String, String>> eventosJava = new ArrayList<Map<String, String>>();
		Collection<Map<String, String>> modulosJava = new ArrayList<Map<String, String>>();
		Collection<Map<String, String>> jarsModulosJava = new ArrayList<Map<String, String>>();
		Collection<File> fileJar = new ArrayList<File>();

		String nomeArquivoEventos = null;
		String nomeArquivoModulos = null;
		String nomeArquivoJars = null;

		JdbcWrapper jdbc = null;
		NativeSql queEventoJava = null;
		ResultSet rsEventoJava = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// Nome da instancia da tabela
			String nomeInstancia = ReplayUtils.getNomeInstancia(tabela, jdbc);

			queEventoJava = new NativeSql(jdbc);
			queEventoJava.appendSql("SELECT * ");
			queEventoJava.appendSql("  FROM TSIEVP ");
			queEventoJava.appendSql(" WHERE NOMEINSTANCIA = :NOMEINSTANCIA ");
			queEventoJava.appendSql("   AND TIPO = 'RJ' ");
			queEventoJava.appendSql("   AND ATIVO = 'S' ");
			queEventoJava.appendSql(" ORDER BY NUEVENTO");

			queEventoJava.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
			rsEventoJava = queEventoJava.executeQuery();

			while (rsEventoJava.next()) {
				Map<String, String> eventoJava = new HashMap<String, String>();
				String descricao = rsEventoJava.getString("DESCRICAO");
				String resourceID = StringUtils.getNullAsEmpty(rsEventoJava.getString("RESOURCEID"));
				BigDecimal ordem = rsEventoJava.getBigDecimal("ORDEM");
				BigDecimal codModulo = null;
				String configuracao = null;

				// Recupero o CONFIG do evento para obter a propriedade codModulo
				Element config = ReplayUtils.getClobToElemt(rsEventoJava, "CONFIG");

				if (config != null) {

					// The module code comes from the codModulo attribute of CONFIG's javaCall
					// child and is used for the TSIMOD and TSIJAR lookups.
					codModulo = BigDecimalUtil.getBigDecimal(config.getChild("javaCall").getAttributeValue("codModulo"));
					configuracao = XMLUtils.elementToString(config);

					eventoJava.put("CODMODULO", codModulo.toString());
					eventoJava.put("NOMEINSTANCIA", nomeInstancia);
					eventoJava.put("DESCRICAO", descricao);
					eventoJava.put("RESOURCEID", resourceID);
					eventoJava.put("CONFIG", configuracao);
					eventoJava.put("ORDEM", ordem == null?"":ordem.toString());

					// The event is added before its module is looked up, so it is exported even
					// when TSIMOD has no row for that code.
					eventosJava.add(eventoJava);

					// Recupero as informações do módulo
					NativeSql queModulos = null;
					ResultSet rsModulos = null;

					try {
						queModulos = new NativeSql(jdbc);
						queModulos.appendSql("SELECT * FROM TSIMOD WHERE CODMODULO = :CODMODULO");

						queModulos.setNamedParameter("CODMODULO", codModulo);
						rsModulos = queModulos.executeQuery();

						while (rsModulos.next()) {
							Map<String, String> moduloJava = new HashMap<String, String>();
							String resourceIDMod = rsModulos.getString("RESOURCEID");
							String descrModulo = rsModulos.getString("DESCRMODULO");

							moduloJava.put("CODMODULO", codModulo.toString());
							moduloJava.put("RESOURCEID", resourceIDMod);
							moduloJava.put("DESCRMODULO", descrModulo);

							modulosJava.add(moduloJava);
						}
					} finally {
						NativeSql.releaseResources(queModulos);
						JdbcUtils.closeResultSet(rsModulos);
					}

					// Recupero os jars do módulo
					NativeSql queJarsModulos = null;
					ResultSet rsJarsModulos = null;

					try {
						queJarsModulos = new NativeSql(jdbc);
						queJarsModulos.appendSql("SELECT * FROM TSIJAR WHERE CODMODULO = :CODMODULO");

						queJarsModulos.setNamedParameter("CODMODULO", codModulo);
						rsJarsModulos = queJarsModulos.executeQuery();

						while (rsJarsModulos.next()) {
							// Each jar's binary stream is handed with its DESCRICAO to
							// ReplayUtils.inputStreamToFile and closed in the finally before the
							// next row.
							InputStream isJar = null;

							try {
								Map<String, String> jarModuloJava = new HashMap<String, String>();
								BigDecimal codJar = rsJarsModulos.getBigDecimal("CODJAR");
								String descrJar = rsJarsModulos.getString("DESCRICAO");
								isJar = rsJarsModulos.getBinaryStream("ARQUIVO");

								jarModuloJava.put("CODJAR", codJar.toString());
								jarModuloJava.put("DESCRICAO", descrJar);
								jarModuloJava.put("CODMODULO", codModulo.toString());

								fileJar.add(ReplayUtils.inputStreamToFile(isJar, descrJar));
								jarsModulosJava.add(jarModuloJava);
							} finally {
								if (isJar != null) {
									isJar.close();
								}
							}
						}
					} finally {
						NativeSql.releaseResources(queJarsModulos);
						JdbcUtils.closeResultSet(rsJarsModulos);
					}
				}
			}

			nomeArquivoEventos = "EVENTOS_JAVA_INSTANCIA_"+nomeInstancia;
			nomeArquivoModulos = "MODULOS_JAVA_INSTANCIA_"+nomeInstancia;
			nomeArquivoJars = "JARS_MODULOS_INSTANCIA_"+nomeInstancia;
		} finally {
			NativeSql.releaseResources(queEventoJava);
			JdbcUtils.closeResultSet(rsEventoJava);
			JdbcWrapper.closeSession(jdbc);
		}

		// Module and jar JSON files are written only together with events. Their lists are empty
		// when no TSIMOD or TSIJAR rows matched.
		if (!eventosJava.isEmpty()) {
			File saidaEventosJava = ReplayUtils.mapParaJson(nomeArquivoEventos, eventosJava);
			File saidaModulosJava = ReplayUtils.mapParaJson(nomeArquivoModulos, modulosJava);
			File saidaJarsJava = ReplayUtils.mapParaJson(nomeArquivoJars, jarsModulosJava);
			if (!files.contains(saidaEventosJava)) { files.add(saidaEventosJava); }
			if (!files.contains(saidaModulosJava)) { files.add(saidaModulosJava); }
			if (!files.contains(saidaJarsJava)) { files.add(saidaJarsJava); }

			// Adiciona os arquivos dos jars
			for (File jar:fileJar) {
				if (!files.contains(jar)) {
					files.add(jar);
				}
			}
		}
	}

	/**
	 * Reads the resource Triggers_Nativas.trg from this class's package and fills triggersNativas
	 * with its semicolon-separated names. Lines are joined without separators, so names must be
	 * split by semicolons: TRG_A; then TRG_B; on the next line gives TRG_A and TRG_B, while TRG_A
	 * then TRG_B gives the single name TRG_ATRG_B. A missing resource leaves the list empty.
	 */
	private void carregaTriggersNativas() throws Exception {
		InputStream in = getClass().getResourceAsStream("Triggers_Nativas.trg");

		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuffer buff = new StringBuffer(512);

			String line = null;

			while((line = reader.readLine()) != null) {
				buff.append(line);
			}

			String nomes[] = buff.toString().split(";");
			for (int i=0;i < nomes.length;i++)
				this.triggersNativas.add(nomes[i]);
		}
	}

	/**
	 * Lists the enabled triggers of the table whose names do not contain DTSYNC and are not in
	 * triggersNativas. The comparison is exact, so case and any spaces in the resource names must
	 * match the catalogue.
	 */
	private Collection getTriggersPersonalizadas(String tabela) throws Exception {

		Collection<String> triggersPersonalizadas = new ArrayList<String>();

		JdbcWrapper jdbc = null;
		NativeSql queTriggersTabela = null;
		ResultSet rsTriggersTabela = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			if (jdbc.isOracle()) {
				queTriggersTabela = new NativeSql(jdbc);

				queTriggersTabela.appendSql("SELECT TRIGGER_NAME ");
				queTriggersTabela.appendSql("  FROM USER_TRIGGERS ");
				// TABLE_NAME is matched exactly. The root table arrives upper-cased, while
				// destination tables arrive as stored in TABDESTINO.
				queTriggersTabela.appendSql(" WHERE TABLE_NAME = :TABELA ");
				queTriggersTabela.appendSql("   AND STATUS='ENABLED' ");
				queTriggersTabela.appendSql("   AND TRIGGER_NAME NOT LIKE '%DTSYNC%' ");

				queTriggersTabela.setNamedParameter("TABELA", tabela);
				rsTriggersTabela = queTriggersTabela.executeQuery();

				while (rsTriggersTabela.next()) {
					String triggerName = rsTriggersTabela.getString("TRIGGER_NAME");

					if (!triggersNativas.contains(triggerName)) {
						triggersPersonalizadas.add(triggerName);
					}
				}
			} else {
				queTriggersTabela = new NativeSql(jdbc);

				queTriggersTabela.appendSql("SELECT SYSOBJECTS.NAME AS TRIGGER_NAME ");
				queTriggersTabela.appendSql("  FROM SYSOBJECTS ");
				queTriggersTabela.appendSql(" WHERE SYSOBJECTS.TYPE = 'TR' ");
				// OBJECT_NAME(PARENT_OBJ) gives the table the trigger belongs to, and
				// ExecIsTriggerDisabled = 0 keeps only enabled triggers.
				queTriggersTabela.appendSql("   AND OBJECT_NAME(PARENT_OBJ) = :TABELA ");
				queTriggersTabela.appendSql("   AND OBJECTPROPERTY(ID, 'ExecIsTriggerDisabled') = 0 ");
				queTriggersTabela.appendSql("   AND SYSOBJECTS.NAME NOT LIKE '%DTSYNC%' ");

				queTriggersTabela.setNamedParameter("TABELA", tabela);
				rsTriggersTabela = queTriggersTabela.executeQuery();

				while (rsTriggersTabela.next()) {
					String triggerName = rsTriggersTabela.getString("TRIGGER_NAME");

					if (!triggersNativas.contains(triggerName)) {
						triggersPersonalizadas.add(triggerName);
					}
				}
			}
		} finally {
			// The session opened for this lookup is closed here along with the query and its
			// result set.
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queTriggersTabela);
			JdbcUtils.closeResultSet(rsTriggersTabela);
		}
		
		return triggersPersonalizadas;
	}
}
