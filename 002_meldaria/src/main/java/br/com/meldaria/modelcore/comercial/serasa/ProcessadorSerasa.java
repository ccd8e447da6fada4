/*
 * Reads a fixed-layout credit query reply and stores it as database rows. processar takes the
 * reply text from the map and splits it into lines. Each line is parsed and sent by reflection to
 * the extract method named after its IDENTIFICADOR, and that method fills one map or collection of
 * the static InformacoesConsultaRelato held in info. Once every line is read, a warning header
 * stops the run. Otherwise salvarRegistros creates the parent AnaliseCreditoSerasa row and writes
 * each collected section under its NUCONSULTA, one INSERT per map. Parse state is static and
 * shared with the nested extractors; init resets info, socioTemp and isSocio, and many extractors
 * depend on the order in which lines arrive.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.io.FileWriter;
import java.sql.Date;

public class ProcessadorSerasa {

	/**
	 * Shared dd/MM/yyyy formatter. It formats administrator mandate dates and residence dates, and
	 * it parses the first-of-month strings that extractL021107 and extractL021117 build from a
	 * year-month field.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Two-digit-year formatter for the strings built as 01/month/year in the summarised payment
     * history and commitment extractors, so each parsed value is the first day of the reported
     * month.
     */
    private static SimpleDateFormat DDMMYY = new SimpleDateFormat("dd/MM/yy");

	/**
	 * Default pattern for the DATA and HORA pair of extractL070101. That method swaps in a pattern
	 * without slashes when the date carries none.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Parse result of the current run. It is static so the nested extractors and
	 * preencheCnpjConsultado reach the same object. init replaces it at the start of every
	 * processar call, the extract methods fill it line by line, and salvarRegistros also receives
	 * it as a parameter and reads it there.
	 */
	private static InformacoesConsultaRelato info;

	/**
	 * Parser used for every line of a run. processar hands it to LayoutSerasaParser.registryAll
	 * before processaLinha parses the first line with it.
	 */
	private FileParser fp = new FileParser();

	/**
	 * CPF/CNPJ of the partner or administrator matched most recently by extractL010117 or
	 * extractL010119. Address lines, pending items, summaries, protests and other detail records
	 * copy it into their own CPFCNPJ, so those records belong to whichever partner was matched
	 * last before them in the reply.
	 */
	private static String socioTemp;
    /**
     * Becomes true the first time extractL040202 finds that dividaVencida or acoesJudiciais
     * already holds entries. From then on the protest, lawsuit, bankruptcy, overdue debt, cheque
     * and recheck extractors take socioTemp as CPFCNPJ instead of the all-zero value.
     */
    private static boolean isSocio;
	
    /**
     * Static list filled by extractL041000 with QTDOCO and QTDULTOCO pairs. extractL041001 reads
     * only its first element and copies that pair into each recheck entry.
     */
    private static List<Map<String, Object>> totalRecheque = new ArrayList<>();
	
	/**
	 * When true and file saving is enabled, every split line is also appended to a formatted text
	 * file in the repository directory, one record per line.
	 */
	private boolean geraArquivoFormatado = true;

	/**
	 * Must run before the first line is parsed. Otherwise the static parse object, the last
	 * matched partner and the partner-mode flag would carry sections and matches over from an
	 * earlier call into this one.
	 */
	private void init() {
		info = new InformacoesConsultaRelato();
		socioTemp = null;
		isSocio = false;
	}

	/**
	 * Repassando Row.value[IDENTIFICADOR] de um bloco de informacoes do relatorio sem
	 * espacos para a chamada do algoritmo correspondente Ex: FUN, SCR, MCP
	 * 
	 * 
	 * @param jdbc
	 * @param dwfEntityFacade
	 * @param retornoSerasa
	 *            retorno do serasa; o valor da primeira entrada contem os dados em uma unica String
	 * @param produtoSerasa
	 * @param cpfCnpj
	 * @param codParc
	 * @param codPap
	 * @return
	 * @throws Exception
	 */
	public BigDecimal processar(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, String> retornoSerasa, String produtoSerasa, String cpfCnpj, BigDecimal codParc, BigDecimal codPap)
			throws Exception {
		// Passes the shared parser and produtoSerasa to LayoutSerasaParser.registryAll before init
		// and before any line is read, because processaLinha parses every line of this reply with
		// that same parser instance.
		LayoutSerasaParser.registryAll(fp, produtoSerasa);

		BigDecimal nuConsulta = null;
		init();
		// Read once per call. When true, the raw reply is written to disk before any parsing, so
		// it is kept on disk even if a later step fails.
		boolean salvarArquivo = MGECoreParameter.getParameterAsBoolean("mge.salvar.arquivo.serasa");
		try {
			String source = null;

			// Only the value of the first entry is parsed; its key is the send URL, or the word
			// reprocessamento, which salvarRegistros reads. An empty map leaves source null, so no
			// line is parsed and no warning check runs, but salvarRegistros is still called.
			if (retornoSerasa.entrySet().iterator().hasNext()) {
				source = retornoSerasa.entrySet().iterator().next().getValue();
			}

			if (source != null) {
				// Splits the reply into the record lines of this product. Each line is then parsed
				// and dispatched on its own, in array order.
				String[] linhas = LayoutSerasaParser.quebraLinhas(source, produtoSerasa);
				String repositorio = "";
				String fileName = "";
				
				if (salvarArquivo) {
					// true marks the content as a returned reply, which selects the reply file
					// name prefix in gravarArquivo instead of the request prefix.
					gravarArquivo(source, true);
					
					if(geraArquivoFormatado ) {
						// Minute precision in the name: two runs within the same minute write into
						// the same formatted file, since the loop below appends.
						SimpleDateFormat formatoData = new SimpleDateFormat("ddMMyyyy_HHmm");
						repositorio = MGECoreParameter.getParameterAsString("mge.repositorio.arq.serasa");
						fileName = "StringRetornoFormatado" + formatoData.format(Calendar.getInstance().getTime()) + ".txt";
					}
				}
				
				// Lines are handled strictly in order. Several extractors read or update entries
				// created by earlier lines (partners, administrators, annotations, summaries), so
				// a different order changes what is stored.
				for (String line : linhas) {
					processaLinha(line);
					
					// Writing happens only when the repository and file name were both set above,
					// which in turn requires salvarArquivo. An empty repository parameter skips
					// the formatted file without error.
					if(geraArquivoFormatado && StringUtils.isNotEmpty(repositorio) && StringUtils.isNotEmpty(fileName) ) {
						// Appends the line plus CRLF in UTF-8; the final true argument opens the
						// file in append mode, so all lines of the run accumulate in one file.
						FileUtils.writeStringToFile(new File(repositorio,fileName), line+"\r\n", "UTF-8", true);
					}
				}

				// Runs only after every line was parsed, so the extractors have already filled
				// info. A warning reply throws here, the save below is skipped and no parent row
				// is created.
				trataAvisoRetornado(source);
			}

			// The map is passed again because salvarRegistros takes the send URL from its key and
			// the raw text from its value to fill the parent row.
			nuConsulta = salvarRegistros(jdbc, retornoSerasa, dwfEntityFacade, info, cpfCnpj, codParc, codPap);

		} catch (Exception e) {
			// Any failure, including the warning raised by trataAvisoRetornado and any extractor
			// error, is registered as CORE_E02092 with the original exception kept as cause.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02092", new Exception("Erro ao processar arquivo.", e));
		}

		return nuConsulta;
	}

	/**
	 * Fails the run when the reply header marks a message instead of a normal return. The text
	 * from index 8 must start with IP20 and the text from index 12 must not start with RTOK for
	 * the error to be raised.
	 */
	private void trataAvisoRetornado(String source) throws Exception {
		String msg = source;
		try {
			// Example: characters 8 to 11 reading IP20 followed by anything other than RTOK at 12
			// to 15 count as a message reply. A source shorter than 8 characters makes substring
			// throw, which reaches the generic catch below and becomes CORE_E02093 carrying the
			// whole trimmed text.
			if (source.substring(8).startsWith("IP20") && !source.substring(12).startsWith("RTOK")) {
				// Replies longer than 79 characters are cut to characters 12 through 78 for the
				// message; shorter ones are reported whole, trimmed.
				if (msg.length() > 79) {
					msg = msg.substring(12, 79);
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05759", new IllegalStateException(msg.trim()));
			}
		} catch (IllegalStateException ie) {
			throw ie;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02093", new Exception(source.trim()));
		}

	}

	// Calls the extract<IDENTIFICADOR> method of InformacoesConsultaRelato for the parsed line, if one exists.
	private void processaLinha(String line) throws Exception, IllegalAccessException, InvocationTargetException {
		// A null Row means the parser produced nothing for this line; the line is then skipped
		// without error.
		Row r = fp.parse(line);
		Class[] param = new Class[1];
		param[0] = Row.class;
		if (r != null) {
			Method method = null;
			try {
				// The method name is extract plus the trimmed IDENTIFICADOR; for example a line
				// whose identifier is L010109 reaches extractL010109. getDeclaredMethod looks only
				// at methods declared on InformacoesConsultaRelato with a single Row parameter.
				method = InformacoesConsultaRelato.class.getDeclaredMethod("extract" + StringUtils.trim(r.getFieldValue("IDENTIFICADOR")), param);
			} catch (NoSuchMethodException e) {
				// ignore
			}
			// Identifiers without a matching method are ignored, so unknown record types do not
			// stop the run. An exception thrown inside an extractor arrives wrapped in
			// InvocationTargetException and ends the run through processar's catch.
			if (method != null) {
				method.invoke(info, new Object[] { r });
			}
		}
	}

	/*
	 * Persists a Serasa credit query result and its related sections,
	 * returning the generated NUCONSULTA.
	 */
	private BigDecimal salvarRegistros(JdbcWrapper jdbc, Map<String, String> retornoSerasa, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) throws Exception, PersistenceException {
		String urlEnvioCompleta = null;
		String source = null;
		try {
			// Walks every entry and keeps the last key and value. With the single-entry map that
			// processar parses, these are the same entry whose value was read into info.
			Iterator iter = retornoSerasa.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				urlEnvioCompleta = (String) element.getKey();
				source = (String) element.getValue();
			}
			// Parent row of the query. Its generated NUCONSULTA becomes the foreign key of every
			// section row inserted below.
			DynamicVO analiseCreditoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnaliseCreditoSerasa");
			analiseCreditoVO.setProperty("DHCONSULTA", TimeUtils.getNow());
			// The complete raw reply is kept on the parent row as a character array, independent
			// of what the extractors recognised.
			analiseCreditoVO.setProperty("RESPOSTA", source.toCharArray());
			analiseCreditoVO.setProperty("DOCUMENTO", cpfCnpj);
			analiseCreditoVO.setProperty("CODPARC", codParc);
			analiseCreditoVO.setProperty("CODPAP", codPap);
			// A real URL is stored as given. A null or empty key, or the literal reprocessamento,
			// goes to the branch that looks for an earlier stored query instead.
			if (StringUtils.getEmptyAsNull(urlEnvioCompleta) != null && !"reprocessamento".equals(urlEnvioCompleta)) {
				analiseCreditoVO.setProperty("URLENVIO", urlEnvioCompleta);
			} else {
				Collection<DynamicVO> findConsultaAnterior = null;
				// The lookup key depends on which identifiers were given: the document when
				// neither partner code is present, CODPAP when only the prospect code is present,
				// and CODPARC otherwise. Each finder keeps earlier rows that have a URLENVIO and
				// whose DHCONSULTA equals the latest one found for the same CODPARC.
				if (codParc == null && codPap == null) {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "DOCUMENTO = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					new Object[] { cpfCnpj })); 
				}else if (codParc == null && codPap != null) {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "CODPAP = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					codPap)); 
				}else {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "CODPARC = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					codParc));
				}
				// On reprocessing, reuse the URL of the latest previous query
				for (DynamicVO analiseCreditoAnteriorVO : findConsultaAnterior) {
					// Only a reprocessing run copies the earlier URL. A null or empty key still
					// runs the finder above but leaves URLENVIO unset. The break keeps the first
					// row the finder returns.
					if ("reprocessamento".equals(urlEnvioCompleta)) {
						analiseCreditoVO.setProperty("URLENVIO", analiseCreditoAnteriorVO.getProperty("URLENVIO"));
						break;
					}
				}
			}
			Timestamp dtExpira = null;
			// DTLIMITE is now plus a number of days. Without any partner code, the day count comes
			// from the mgecom.intervalo.dias.consulta.serasa parameter.
			if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codPap)) {
				dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DAY_OF_MONTH));
			} else {
				// CODPARC wins over CODPAP when both are filled, both for the entity name and for
				// the primary key used to load it.
				String entityName = !BigDecimalUtil.isEmpty(codParc) ? "Parceiro" : "ParceiroProspect";
				DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {!BigDecimalUtil.isEmpty(codParc) ? codParc : codPap});
				// A partner whose INTERVANALISCRED is empty falls back to the global parameter;
				// otherwise its own interval applies, e.g. an interval of 30 sets the limit 30
				// days after now.
				if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))) {
					dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DAY_OF_MONTH));
				} else {
					dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), parcProspVO.asInt("INTERVANALISCRED"), Calendar.DAY_OF_MONTH));
				}
			}
			analiseCreditoVO.setProperty("DTLIMITE", dtExpira);

			// createEntity inserts the parent row; NUCONSULTA is then read from the value object
			// of the returned entity, which carries the generated key that every section row
			// needs.
			PersistentLocalEntity analiseCreditoEntity = dwfEntityFacade.createEntity("AnaliseCreditoSerasa", (EntityVO) analiseCreditoVO);
			analiseCreditoVO = (DynamicVO) analiseCreditoEntity.getValueObject();
			BigDecimal nuConsulta = analiseCreditoVO.asBigDecimal("NUCONSULTA");
			// A message reply (an IP20 message record, or a T999 message other than normal
			// termination) saves only the message row. No other section of this query is written
			// in that case.
			if(info.msgConsultas != null){
				
				// false: the message, registration data, report and personal bureau maps are
				// single rows per query and are inserted without a SEQUENCIA column.
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.msgConsultas, "TSERMSGCONS", "MensagemConsultaSerasa", nuConsulta, false);
			}else{
			
			info.saveAtDatabase(jdbc, dwfEntityFacade, info.dadosCadastrais, "TSERINGR", "InformacaoGeralSerasa", nuConsulta, false);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.relato, "TSERRLT", "Relato", nuConsulta, false);

			// buildSaveRegistry goes through the six-argument saveAtDatabase, so each map of these
			// collections gets its own generated SEQUENCIA under the same NUCONSULTA.
			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroSocietario, "TSERQRS", "QuadroSocietario", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroAdministrativo, "TSERQRA", "QuadroAdministrativo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacoes, "TSERPART", "Participacoes", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.princFornecedores, "TSERPRCFORN", "PrincipalFornecedor", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.relacinamentoFornecedor, "TSERRELFORN", "RelacionamentoFornecedor", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registrosConsultas, "TSERRGC", "RegistroConsultaSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.ultimasConsultas, "TSERULC", "UltimaConsultaSerasa", nuConsulta);


			// When the summarised payment history exists it is saved instead of the per-month
			// history; only one of the two variants reaches the database.
			if (info.histPagamentoValoresSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoValoresSumarizados, "TSERHPVS", "HistoricoPagValSumarizados", nuConsulta);
			} else if (info.histPagamentoValores != null) {
				// One INSERT statement reused for every month row; the parameters are cleared
				// before each row so nothing from the previous month stays bound.
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(
						"INSERT INTO TSERHPV (NUCONSULTA, SEQUENCIA, MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL) ");

				sql.appendSql(
						"VALUES (:NUCONSULTA, :SEQUENCIA, :MES,:DESCR1,:VALOR1,:PERC1,:DESCR2,:VALOR2,:PERC2,:DESCR3,:VALOR3,:PERC3,:DESCR4,:VALOR4,:PERC4,:DESCR5,:VALOR5,:PERC5,:DESCR6,:VALOR6,:PERC6,:DESCR7,:VALOR7,:PERC7,:TOTAL)");

				sql.setReuseStatements(true);
				// Month rows come from a HashMap, so they are inserted in its iteration order
				// rather than reply order. Each row gets its own SEQUENCIA from a fresh key
				// generator.
				for (LinhaHistoricoPagamento linha : info.histPagamentoValores.values()) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoValores");
					vo.setProperty("NUCONSULTA", nuConsulta);
					EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoValores");
					// The generator works on the SEQUENCIA field of the HistoricoPagamentoValores
					// entity; the value object carrying NUCONSULTA is handed to it through the key
					// event.
					KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);

					BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
					sql.cleanParameters();
					// Binds NUCONSULTA, SEQUENCIA, MES, one DESCRn, VALORn and PERCn group per
					// collected column, and the summed TOTAL.
					linha.prepareInsert(nuConsulta, sequencia, sql);
					sql.executeUpdate();
				}
				NativeSql.releaseResources(sql);
			}

			if(info.histPagamentoValoresIndividualSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoValoresIndividualSumarizados, "TSERHPVI", "HistoricoPagValInd", nuConsulta);

			if (info.totaisMercado != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totaisMercado, "TSERTMER", "TotalHistPagMercado", nuConsulta);
			}

			if(info.totaisMercadoIndividual != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totaisMercadoIndividual, "TSERTMEI", "TotalHistPagMercInd", nuConsulta);

			// Same precedence for the quantity history: the summarised rows win, and the single
			// collected quantity row is used only when no summary exists.
			if( info.histPagamentoQtdTitulosSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoQtdTitulosSumarizados, "TSERHPQS", "HistoricoPagQuantidadeSum", nuConsulta);
			} else if (info.histPagamentoQtdTitulos != null) {

				// The quantity history is one row: every L020108 column went into the same
				// LinhaHistoricoPagamento, so a single SEQUENCIA and a single INSERT are enough.
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(
						"INSERT INTO TSERHPQ (NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6, QTDFONTESHISTPAG) ");

				sql.appendSql(
						"VALUES (:NUCONSULTA, :SEQUENCIA, :DESCR1, :VALOR1, :PERC1, :DESCR2, :VALOR2, :PERC2, :DESCR3, :VALOR3, :PERC3, :DESCR4, :VALOR4, :PERC4, :DESCR5, :VALOR5 ,:PERC5, :DESCR6, :VALOR6, :PERC6, :QTDFONTESHISTPAG)");

				sql.setReuseStatements(true);

				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoQuantidade");
				vo.setProperty("NUCONSULTA", nuConsulta);
				EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoQuantidade");
				KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);

				BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));

				sql.cleanParameters();
				// QTDFONTESHISTPAG is taken from the back-reference set in extractL020108, so the
				// L020102 count is read here at save time whatever its position in the reply.
				info.histPagamentoQtdTitulos.prepareInsert(nuConsulta, sequencia, sql);
				sql.executeUpdate();
			}

			// Same precedence for commitment evolution and business references: summarised
			// variants replace the plain ones, while the individual and ceded summaries are saved
			// independently of both.
			if( info.evolucaoCompromFornecedorSumarizados!=null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorSumarizados, "TSEREVCFS", "EvolucaoCompFornecedorSum", nuConsulta);
			} else if (info.evolucaoCompromFornecedor != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedor, "TSEREVCF", "EvolucaoCompromissoFornecedor", nuConsulta);
			}
			if( info.evolucaoCompromFornecedorIndividualSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorIndividualSumarizados, "TSEREVCFI", "EvolucaoCompFornecedorInd", nuConsulta);

			if( info.evolucaoCompromFornecedorCedSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorCedSumarizados, "TSEREVCFC", "EvolucaoCompFornecedorCed", nuConsulta);

			if( info.referenciaisNegociosSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegociosSumarizados, "TSERRFNS", "ReferencialNegocioSum", nuConsulta);
			} else if (info.referenciaisNegocios != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegocios, "TSERRFN", "ReferencialNegocio", nuConsulta);
			}
			if( info.referenciaisNegociosIndividualSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegociosIndividualSumarizados, "TSERRFNI", "ReferencialNegocioInd", nuConsulta);
			}

			// Must run before the sections below are saved. Entries collected with the all-zero
			// CPFCNPJ in summaries, lawsuits, overdue debts, cheques, rechecks, bankruptcies and
			// protests get the queried document instead.
			preencheCnpjConsultado(cpfCnpj);
			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.peFin, "TSERPFIN", "PendenciasFinanceiras", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.reFin, "TSERRFIN", "ReferenciaFinanceira", nuConsulta);


			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.protestos, "TSERPROT", "Protestos", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totConsMes, "TSERTCM", "TotalConsumoMes", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.grafias, "TSERGRAF", "Grafias", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registroConsultaSPC, "TSERRCSPC", "RegistroConsultaSPC", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.anotacoesSPC, "TSERASPC", "AnotacoesSPC", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.particFalencias, "TSERPFAL", "ParticipacaoFalencia", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.falenciaConcordata, "TSERFCONC", "FalenciaConcordata", nuConsulta);

			// Single-map sections saved with the six-argument overload get a SEQUENCIA even though
			// they hold one row per query.
			info.saveAtDatabase(jdbc, dwfEntityFacade, info.perfilFinanceiro, "TSERPERF", "PerfilFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.contas, "TSERCNT", "ContaPerfilFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.indices, "TSERIND", "IndiceFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.chequeSemFundoAchei, "TSERCSFU", "ChequeSemFundoAchei", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumos, "TSERRESU", "ResumoSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.dividaVencida, "TSERDVENC", "DividaVencida", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.acoesJudiciais, "TSERACJ", "AcoesJudiciais", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.recheque, "TSERRECHE", "Recheque", nuConsulta);

			// The personal bureau map is one row per query and, like the registration data, is
			// inserted without a SEQUENCIA column.
			info.saveAtDatabase(jdbc, dwfEntityFacade, info.bureau, "TSERBUR", "Bureau", nuConsulta, false);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.veiculos, "TSERVEI", "VeiculosSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.imoveis, "TSERIMOV", "ImoveisSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.outrosBens, "TSEROUTRBENS", "OutrosBensSerasa", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.outraAtividade, "TSERATV", "OutrasAtividadesSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciasBancarias, "TSERRBCO", "ReferenciaBancaria", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.docRoubasFurtadosExtraviados, "TSERDRE", "DocRoubadosFurtadosExtraviados", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.consultaCreditoCheque, "TSERCCC", "ConsultaCreditoCheque", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.detalheConsultaCredCheque, "TSERDCC", "DetalheCreditoCheque", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacaoSocietaria, "TSERPSC", "ParticipacaoSocietaria", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.chequeRecheque, "TSERRCH", "ChequeRecheque", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.contumanciaSustacao, "TSERSUS", "ContumanciaSustacao", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumoConcentre, "TSERRCNC", "ResumoConcentre", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalhePendPagamento, "TSERPPAG", "DetalhePendenciaPagamento", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheChequeSemFundo, "TSERDCHQ", "ChequeSemFundo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheProtesto, "TSERDPROT", "DetalheProtestoBureau", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheAcoesJudiciais, "TSERDAJ", "DetalheAcoesJudiciaisBureau", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheFalencias, "TSERFLC", "Falencia", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheDividaVencida, "TSERDVENC", "DividaVencida", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.endTelAlternativos, "TSERALT", "EndTelAlternativo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.antecessor, "TSERANTEC", "Antecessora", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.scoreSocios, "TSERSCRS", "ScoreSocios", nuConsulta);

			// All F900 records share one collection and one table; the CODFEAT and SUBTIPO keys of
			// each map tell the record kinds apart.
			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.collectionF900, "TSERF900", "DetalhesF900", nuConsulta);
			}
			// Returned to processar and from there to the caller as the key of the stored query.
			return nuConsulta;
		} catch (Exception e) {
			// Any failure while persisting, including a failed section INSERT, is registered as
			// CORE_E02094 with the original exception kept as cause.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02094", new Exception("Erro ao persistir dados no banco:", e));
		}
	}

	/**
	 * Collects the parsed reply. Each extract method receives one Row and either puts values under
	 * column-named keys into a single map, for one-row sections, or appends a new map to a
	 * collection, for multi-row sections. Maps and collections stay null until their first record,
	 * since addOnMap and addOnCollection create them lazily, and the save code treats null as an
	 * absent section. saveAtDatabase turns any of these maps into an INSERT whose column names are
	 * the map keys.
	 */
	public static class InformacoesConsultaRelato {

		/**
		 * Set by extractL010113 and copied, with empresaParticipada, into every later L010114
		 * participation until the next L010113 line replaces it.
		 */
		private String cnpjParticipada;
		private String empresaParticipada;
		/**
		 * Count from L020102. extractL021108 copies it when its own line is parsed, while the
		 * quantity history reads it only when its row is inserted.
		 */
		private BigDecimal qtdFontesConsultadasHistPag;
		/**
		 * Annotation being assembled across L901001, L901002 and L901003 lines; it is null
		 * whenever no annotation is open.
		 */
		Map<String, Object> anotacoes = null;
		/**
		 * Comma-separated branch names accumulated over successive L010106 lines and rewritten
		 * into FILIAIS each time.
		 */
		String filiais = null;
		/**
		 * Alternate address being assembled: extractB3701 starts a fresh one, extractB3702
		 * completes it and appends it to endTelAlternativos.
		 */
		Map<String, Object> endTelAlt = null;

		/**
		 * Registration data of the queried party, company or person; keys are column names of the
		 * table it is written to as one row.
		 */
		private Map<String, Object> dadosCadastrais;
		// relato
		private Map<String, Object> relato;
		private Map<String, Object> bureau;
		/**
		 * Partner entries created by L010109. extractL010117, extractL010119 and extractL010120
		 * later update matching entries in place, so the saved rows carry their data.
		 */
		private Collection<Map<String, Object>> quadroSocietario;
		/**
		 * Administrator entries created by L010111 and updated in place in the same way as the
		 * partner entries.
		 */
		private Collection<Map<String, Object>> quadroAdministrativo;
		private Collection<Map<String, Object>> participacoes;
		private Collection<Map<String, Object>> princFornecedores;
		private Collection<Map<String, Object>> relacinamentoFornecedor;
		private Collection<Map<String, Object>> registrosConsultas;
		private Collection<Map<String, Object>> ultimasConsultas;
		/**
		 * Plain payment history keyed by the month text MES/ANO built in extractL020105; each
		 * value accumulates the columns reported for that month.
		 */
		private Map<String, LinhaHistoricoPagamento> histPagamentoValores;
		/**
		 * Single quantity-history row built from every L020108 line.
		 */
		private LinhaHistoricoPagamento histPagamentoQtdTitulos;
		private Collection<Map<String, Object>> evolucaoCompromFornecedor;
		private Collection<Map<String, Object>> referenciaisNegocios;
		private Collection<Map<String, Object>> peFin;
		private Collection<Map<String, Object>> reFin;
		// consultas por mes
		private Collection<Map<String, Object>> totConsMes;
		// consultas efetuadas
		private Collection<Map<String, Object>> registroConsultaSPC;
		// anotacoes de debito
		private Collection<Map<String, Object>> anotacoesSPC;
		// grafias da consulta
		private Collection<Map<String, Object>> grafias;
		// resumo de ocorrencias
		private Collection<Map<String, Object>> resumos;
		// acoes judiciais
		private Collection<Map<String, Object>> acoesJudiciais;
		// protestos
		private Collection<Map<String, Object>> protestos;
		/**
		 * Non-null only for message replies. Its presence makes salvarRegistros save this map
		 * alone and skip every other section.
		 */
		private Map<String, Object> msgConsultas;
		private Collection<Map<String, Object>> antecessor;
		private Map<String, Object> perfilFinanceiro;
		private Collection<Map<String, Object>> contas;
		private Collection<Map<String, Object>> indices;
		/**
		 * Summarised payment history; when present, salvarRegistros saves it instead of
		 * histPagamentoValores.
		 */
		private Collection<Map<String, Object>> histPagamentoValoresSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorSumarizados;
		private Collection<Map<String, Object>> referenciaisNegociosSumarizados;
		private Collection<Map<String, Object>> histPagamentoQtdTitulosSumarizados;
		private Collection<Map<String, Object>> histPagamentoValoresIndividualSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorIndividualSumarizados;
		private Collection<Map<String, Object>> referenciaisNegociosIndividualSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorCedSumarizados;
		private Collection<Map<String, Object>> totaisMercado;
		private Collection<Map<String, Object>> totaisMercadoIndividual;
		// divida vencida
		private Collection<Map<String, Object>> dividaVencida;
		// participacao em empresas com falencia
		private Collection<Map<String, Object>> particFalencias;
		// falencia ou concordata
		private Collection<Map<String, Object>> falenciaConcordata;
		// cheque sem fundo achei
		private Collection<Map<String, Object>> chequeSemFundoAchei;
		/**
		 * Filled by extractL041001; it is one of the collections whose all-zero CPFCNPJ values
		 * preencheCnpjConsultado replaces before saving.
		 */
		private Collection<Map<String, Object>> recheque;
		private Collection<Map<String, Object>> scoreSocios;
		private Collection<Map<String, Object>> docRoubasFurtadosExtraviados;
		private Collection<Map<String, Object>> consultaCreditoCheque;
		private Map<String, Object> detalheConsultaCredCheque;
		private Collection<Map<String, Object>> participacaoSocietaria;
		private Collection<Map<String, Object>> chequeRecheque;
		private Collection<Map<String, Object>> contumanciaSustacao;
		private Collection<Map<String, Object>> resumoConcentre;
		private Collection<Map<String, Object>> detalhePendPagamento;
		private Collection<Map<String, Object>> detalheChequeSemFundo;
		private Collection<Map<String, Object>> detalheProtesto;
		private Collection<Map<String, Object>> detalheAcoesJudiciais;
		private Collection<Map<String, Object>> detalheFalencias;
		private Collection<Map<String, Object>> detalheDividaVencida;
		private Collection<Map<String, Object>> endTelAlternativos;
		private Collection<Map<String, Object>> veiculos;
		private Collection<Map<String, Object>> imoveis;
		private Collection<Map<String, Object>> outrosBens;
		private Map<String, Object> outraAtividade;
		private Collection<Map<String, Object>> referenciasBancarias;
		/**
		 * Reused slot for the latest SPF3 map. Each SPF3 extractor starts a fresh map here before
		 * appending it to collectionF900, so earlier records keep their own maps.
		 */
		private Map<String, Object> anotacoesConsultaSPC;
		/**
		 * capacidadePagamento and riscoCreditoPerfil hold the latest BPPG and RKP9 maps while they
		 * are appended to collectionF900; only the appended copies are saved.
		 */
		private Map<String, Object> capacidadePagamento;
		private Map<String, Object> riscoCreditoPerfil;
		/**
		 * Collects every F900 record; CODFEAT and SUBTIPO distinguish them when they land in the
		 * shared table.
		 */
		private Collection<Map<String, Object>> collectionF900;
		
		public void extractL010000(Row r) {
			// addOnMap creates dadosCadastrais when this is the first registration line, so the
			// direct puts that follow always have a map to write into.
			dadosCadastrais = addOnMap(dadosCadastrais, "SITUACAORF", r.asBigDecimal("CDSITUNOV"));
			dadosCadastrais.put("DESCRSITRF", StringUtils.trim(r.getFieldValue("DSSITUNOV")));			
			dadosCadastrais.put("TIPRELATO", r.getFieldValue("TIPRELATO"));
		}

		public void extractL010101(Row r) throws Exception {
			dadosCadastrais = addOnMap(dadosCadastrais, "NRUTRG", r.asBigDecimal("NRUTRG"));
			dadosCadastrais.put("DTUTRG", r.asTimestampSerasa("DTUTRG"));		
		}

		public void extractL010102(Row r) {
			dadosCadastrais = addOnMap(dadosCadastrais, "RAZAO", StringUtils.trim(r.getFieldValue("RAZAO")));
			dadosCadastrais.put("NOMEFANTASIA", StringUtils.trim(r.getFieldValue("NOMEFANTASIA")));
			dadosCadastrais.put("NIRE", r.asBigDecimal("NIRE"));
			dadosCadastrais.put("TIPOSOCIEDADE", StringUtils.trim(r.getFieldValue("TPSOC")));
			dadosCadastrais.put("OPCAOTRIBUTARIA", StringUtils.trim(r.getFieldValue("OPCAOTRIBUTARIA")));
			String cnpj = r.getFieldValue("CDCGCR");
			// Keeps only the last 8 characters of CDCGCR as the stored CNPJ.
			cnpj = cnpj.substring(cnpj.length() - 8);
			dadosCadastrais.put("CNPJ", cnpj);
		}

		public void extractL010103(Row r) {
			dadosCadastrais = addOnMap(dadosCadastrais, "BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			dadosCadastrais.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
		}

		public void extractL010104(Row r) {
			dadosCadastrais = addOnMap(dadosCadastrais, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			// The CEP is left-padded with zeros to 8 characters before formataCep, so a code that
			// lost its leading zero as a number is restored first.
			dadosCadastrais.put("CEP", StringUtils.formataCep(StringUtils.padl(r.getFieldValue("CEP"), 8, '0')));
			// With both DDD and number present, FONECOM is formatted from the two joined; with the
			// number alone, from the number only. A DDD without a number leaves FONECOM unset
			// while DDDCOM is not written either.
			if (r.getFieldValue("DDD") != null && r.getFieldValue("NRTEL") != null) {
				dadosCadastrais.put("DDDCOM", r.asBigDecimal("DDD"));
				dadosCadastrais.put("FONECOM",
						StringUtils.trim(StringUtils
								.formataTelefone3(String.valueOf(r.asBigDecimal("DDD"))
										+ String.valueOf(r.asBigDecimal("NRTEL")))));
			} else if (r.getFieldValue("NRTEL") != null) {
				dadosCadastrais.put("FONECOM",
						StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRTEL")))));
			}
			if (r.getFieldValue("NRFAX") != null)
				dadosCadastrais.put("NRFAX",
						StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRFAX")))));
			dadosCadastrais.put("HOMEPAGE", "http://" + StringUtils.trim(r.getFieldValue("HOME")).toLowerCase());
			dadosCadastrais.put("EMAIL", StringUtils.trim(r.getFieldValue("EMAIL")).toLowerCase());
		}

		public void extractL010105(Row r) {
			dadosCadastrais = addOnMap(dadosCadastrais, "DATAFUND", r.asTimestampSerasa("DATAFUND"));
			dadosCadastrais.put("RAMOATV", StringUtils.trim(r.getFieldValue("RAMOATV")));
			dadosCadastrais.put("NROFILIAIS", r.asBigDecimal("QTFIL"));
			dadosCadastrais.put("CNAE", r.asBigDecimal("CNAE"));
			dadosCadastrais.put("DATACNPJ", r.asTimestampSerasa("DATACNPJ"));
			dadosCadastrais.put("CODSERASA", StringUtils.trim(r.getFieldValue("CDSA")));
			dadosCadastrais.put("NUMEMPREGADOS", r.asBigDecimalOrZero("NREMP"));
			dadosCadastrais.put("PERCIMPORT", r.asBigDecimalOrZero("PCCOMPRA"));
			dadosCadastrais.put("PERCEXPORT", r.asBigDecimalOrZero("PCVENDAS"));			
		}

		public void extractL010106(Row r) {
			// Each L010106 line contributes one branch name: the first is stored as is, later ones
			// are joined with a comma and a space, and FILIAIS is rewritten with the whole list
			// each time.
			if (r.getFieldValue("NMFIL") != null) {
				if (filiais == null)
					filiais = r.getFieldValue("NMFIL");
				else
					filiais = filiais + ", " + r.getFieldValue("NMFIL");
				dadosCadastrais = addOnMap(dadosCadastrais, "FILIAIS", filiais);
			}
		}

		public void extractL010108(Row r) {
			relato = addOnMap(relato, "DATAULTATCS", r.asTimestampSerasa("DATAULTATCS"));
			relato.put("VRCAPSOCCS", StringUtils.trim(r.getFieldValue("VRCAPSOCCS")));
			relato.put("VRCAPREACS", StringUtils.trim(r.getFieldValue("VRCAPREACS")));
			relato.put("VRCAPAUTCS", StringUtils.trim(r.getFieldValue("VRCAPAUTCS")));
			relato.put("DESCDNACS", StringUtils.trim(r.getFieldValue("DESCDNACS")));
			relato.put("DESCDCRAOCS", StringUtils.trim(r.getFieldValue("DESCDCRAOCS")));
			relato.put("DESCPARCS", StringUtils.trim(r.getFieldValue("DESCPARCS")));
			// TIPRETCS is stored as N when the field reads 4 and as S for any other value,
			// including an empty one.
			relato.put("TIPRETCS", "4".equals(r.getFieldValue("TIPRETCS")) ? "N" : "S");			
		}

		public void extractL010109(Row r) {
			Map<String, Object> socios = null;
			socios = addOnMap(socios, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTCS")));
			// Builds the partner document from the number left-padded to 9. For type J the last 8
			// digits become the root and the branch is appended, 0001 when CNPJSEQCS is zero,
			// otherwise padded to 4. The two check digits close it, giving 14 digits for J and 11
			// for any other type.
			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJCPFCS"), 9, '0');
			String seq = "0001";
			if ("J".equals(r.getFieldValue("IDENTCS"))) {
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if ((BigDecimal.ZERO).compareTo(r.asBigDecimalOrZero("CNPJSEQCS")) == 0)
					cpfCnpj = cpfCnpj + "0001";
				else {
					seq = StringUtils.padl(r.asBigDecimalOrZero("CNPJSEQCS"), 4, '0');
					cpfCnpj = cpfCnpj + seq;
				}
			}

			String dig = StringUtils.padl(r.asBigDecimalOrZero("DIGCPFCS"), 2, '0');
			cpfCnpj = cpfCnpj + dig;
			// Stored formatted by formataCgcCpf. extractL010117 and extractL010119 format their
			// own numbers the same way and compare them with this value to find the partner to
			// update.
			socios.put("CPFCNPJ", StringUtils.formataCgcCpf(cpfCnpj));
			socios.put("SEQCNPJ", seq);
			socios.put("DIGCPFCNPJ", dig);

			socios.put("SOCIOS", StringUtils.trim(r.getFieldValue("NOMESOCIOCS")));
			socios.put("NACIONALIDADE", StringUtils.trim(r.getFieldValue("NACIONALCS")));
			socios.put("PERCENTUAL", r.asBigDecimalOrZero("PERCAPCS"));
			socios.put("DHADMISSAO", r.asTimestampSerasa("DATAENTRACS"));
			socios.put("RESTRICAOSOCIO", StringUtils.trim(r.getFieldValue("RESTRISOCIOX")));
			socios.put("PERCENTUALVOTANTE", r.asBigDecimalOrZero("PERVOTCS"));
			socios.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRF")));
			socios.put("CODIGOSERASA", StringUtils.trim(r.getFieldValue("CDSASOCIO")));

			// Each partner line adds a new map, in reply order; repeated lines in the reply become
			// repeated rows.
			quadroSocietario = addOnCollection(quadroSocietario, socios);			
		}

		public void extractL010111(Row r) {
			Map<String, Object> administracao = null;
			String cpfCnpj = r.getFieldValue("CNPJCPFADM");
			// Any IDENTADM other than F is treated as a company: the last 8 characters are kept,
			// then 0001 when CNPJSEQADM is zero or that number appended without padding.
			if (!"F".equals(r.getFieldValue("IDENTADM"))) {
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if ((BigDecimal.ZERO).compareTo(r.asBigDecimalOrZero("CNPJSEQADM")) == 0)
					cpfCnpj = cpfCnpj + "0001";
				else
					cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQADM");
			}
			cpfCnpj = cpfCnpj + StringUtils.padl(r.getFieldValue("DIGCPFADM"), 2, '0');
			administracao = addOnMap(administracao, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTADM")));

			administracao.put("CPFCNPJ", StringUtils.formataCgcCpf(cpfCnpj));
			administracao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQADM")));
			administracao.put("DIGCPFCNPJ", StringUtils.trim(r.getFieldValue("DIGCPFADM")));

			administracao.put("NOME", StringUtils.trim(r.getFieldValue("NOMEADM")));
			administracao.put("CARGO", StringUtils.trim(r.getFieldValue("CARGOADM")));
			administracao.put("NACIONALIDADE", StringUtils.trim(r.getFieldValue("NACIONALADM")));
			administracao.put("ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTCIVILADM")));
			administracao.put("DTINIMANDATO", r.asTimestampSerasa("DATAINIMANDATOADM"));
			administracao.put("DTFIMMANDATO", r.asTimestampSerasa("DATAFIMMANDATOADM"));
			administracao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIADMIX")));
			administracao.put("CARGOADMIX", StringUtils.trim(r.getFieldValue("CARGOADMIX")));
			administracao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRF")));
			administracao.put("DTADMISSAO", r.asTimestampSerasa("DATAENTRAADM"));
			// Mandate text defaults to Indet.; when both dates are present it becomes start and
			// end date in dd/MM/yyyy joined by a dash.
			String mandato = "Indet.";
			if (r.asTimestampSerasa("DATAINIMANDATOADM") != null && r.asTimestampSerasa("DATAFIMMANDATOADM") != null) {
				String inicio = DDMMYYYY.format(r.asTimestampSerasa("DATAINIMANDATOADM"));
				String fim = DDMMYYYY.format(r.asTimestampSerasa("DATAFIMMANDATOADM"));
				mandato = inicio + " - " + fim;
			}
			administracao.put("MANDATO", mandato);
			quadroAdministrativo = addOnCollection(quadroAdministrativo, administracao);			
		}

		public void extractL010113(Row r) {
			// Builds the participated company's document and keeps it, with the company name, for
			// the L010114 participation lines that follow in the reply.
			this.cnpjParticipada = r.getFieldValue("CNPJCPFPADA");
			if ("J".equals(r.getFieldValue("IDENTPADA"))) {
				this.cnpjParticipada = this.cnpjParticipada.substring(this.cnpjParticipada.length() - 8);
				if ((BigDecimal.ZERO).compareTo(r.asBigDecimalOrZero("CNPJSEQPADA")) == 0)
					this.cnpjParticipada = this.cnpjParticipada + "0001";
				else {
					this.cnpjParticipada = this.cnpjParticipada + String.valueOf(r.asBigDecimalOrZero("CNPJSEQPADA"));
				}
			}
			this.cnpjParticipada = this.cnpjParticipada
					+ StringUtils.padl(StringUtils.trim(r.getFieldValue("DIGPADA")), 2, '0');
			this.empresaParticipada = StringUtils.trim(r.getFieldValue("EMPLIGPADA"));
		}

		

		/* L010114 - Participações Societárias */
		public void extractL010114(Row r) {

			Map<String, Object> participacao = null;

			// Same document rule as the partner lines, except that any type other than F counts as
			// a company and a non-zero branch number is appended without padding.
			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJCPFPANTE"), 9, '0');
			if (!"F".equals(r.getFieldValue("IDENTPANTE"))) {
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPANTE")) == 0)
					cpfCnpj += "0001";
				else
					cpfCnpj += r.asBigDecimalOrZero("CNPJSEQPANTE");
			}

			cpfCnpj += StringUtils.padl(r.asBigDecimalOrZero("DIGPANTE"), 2, '0');
			cpfCnpj = StringUtils.formataCgcCpf(cpfCnpj);

			participacao = addOnMap(participacao, "NOMEPARTICIPANTE", StringUtils.trim(r.getFieldValue("NMANPANTE")));
			participacao.put("VINCULOPARTICIPANTE", StringUtils.trim(r.getFieldValue("VINCULOPANTE")));
			participacao.put("CODEMBRATEL", StringUtils.trim(r.getFieldValue("CDEBPANTE")));
			participacao.put("MUNICIPIO", StringUtils.trim(r.getFieldValue("CDEBDESCRPANTE")));
			participacao.put("UF", StringUtils.trim(r.getFieldValue("CDEBUFPANTE")));
			participacao.put("PERCENTUAL",
					r.asBigDecimalOrZero("PERCAPPANTE").divide(BigDecimalUtil.CEM_VALUE));
			participacao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIPANTEX")));
			participacao.put("CNPJCPF", cpfCnpj);
			participacao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQPANTE")));
			participacao.put("DIGCNPJ", StringUtils.trim(r.getFieldValue("DIGPANTE")));
			participacao.put("TIPOPESSOA", StringUtils.trim(r.getFieldValue("IDENTPANTE")));
			participacao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRFPANTE")));
			// The participated company comes from the most recent L010113 line, so participation
			// lines must follow their L010113 header to be linked to the right company.
			participacao.put("CNPJCPFPARTICIPADA", StringUtils.formataCgcCpf(cnpjParticipada));
			participacao.put("EMPRESAPARTICIPADA", empresaParticipada);

			participacoes = addOnCollection(participacoes, participacao);
		}

		/* L010116 - Empresa Antecessora */
		public void extractL010116(Row r) {

			Map<String, Object> antec = null;

			antec = addOnMap(antec, "RAZAOANTEC", StringUtils.trim(r.getFieldValue("RAZAOANTEC")));
			antec.put("DTMTANTEC", r.asTimestampSerasa("DTMTANTEC"));

			antecessor = addOnCollection(antecessor, antec);
		}

		/* L010117 - BIP Socios */
		public void extractL010117(Row r) {

			// Builds the CPF from 9 padded digits and 2 check digits and formats it the same way
			// extractL010109 does, so the text can match stored partner and administrator entries.
			String cpf = StringUtils.padl(r.asBigDecimalOrZero("CPF"), 9, '0');
			cpf += StringUtils.padl(r.asBigDecimalOrZero("DGCPF"), 2, '0');
			cpf = StringUtils.formataCgcCpf(cpf);

			String vinculo = r.getFieldValue("VINCULO");

			// Quadro Societário
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(cpf)) {
					socioTemp = cpf;
					// VINCULO: A gives ADMINISTRADOR, D gives SOCIO / ADMINISTRADOR, any other
					// letter gives SOCIO.
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));

					map.put("SOCIOS", StringUtils.trim(r.getFieldValue("NMPF")));

					// The DDD is padded to 4 characters; the phone is padded to 9 and its first
					// character is dropped, leaving 8, before formataTelefone2 receives both
					// joined.
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					// Address parts are chained: each is appended only when every earlier part is
					// non-empty, so a blank bairro also drops city, UF and CEP. Example: street,
					// bairro and city filled but UF blank gives street, bairro, city with no CEP.
					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}

					String enderecoFormatado = sb.toString().trim();

					// Partner entries get the assembled address upper-cased, or a single dash when
					// nothing was assembled.
					map.put("ENDERECO", enderecoFormatado.isEmpty() ? "-" : enderecoFormatado.toUpperCase());
				}
			}

			// Quadro Administrativo
			for (Map<String, Object> map : quadroAdministrativo) {
				if (map.get("CPFCNPJ").equals(cpf)) {
					socioTemp = cpf;
					map.put("IDENTIDADE", r.getFieldValue("NRRGGL"));
					map.put("NATURALDE", r.getFieldValue("CDEBNSHG"));
					map.put("DTNASCIMENTO", r.asTimestampSerasa("DTNS"));
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}
					// Administrator entries keep the assembled text as built, possibly empty,
					// without upper-casing or a dash.
					map.put("ENDERECO", sb.toString());
				}
			}
		}

		/* L010119 - BIP Empresas */
		public void extractL010119(Row r) {

			// Company document: 9 padded digits cut to the last 8, branch 0001 unless FILIAL is
			// non-zero, then the check digits padded to 2; formatted so it compares with stored
			// CPFCNPJ values.
			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJ"), 9, '0');
			cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
			String seq = "0001";
			if (r.asBigDecimalOrZero("FILIAL").doubleValue() != 0)
				seq = StringUtils.padl(r.asBigDecimalOrZero("FILIAL"), 4, '0');
			cpfCnpj += seq;
			cpfCnpj += StringUtils.padl(r.asBigDecimalOrZero("DGCNPJ"), 2, '0');
			cpfCnpj = StringUtils.formataCgcCpf(cpfCnpj);

			String vinculo = r.getFieldValue("VINCULO");

			// Quadro Societário
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(cpfCnpj)) {
					socioTemp = cpfCnpj;
					map.put("DTFUNDACAO", r.asTimestampSerasa("DTFUND"));
					map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
							: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					// The stored name is limited to what StringUtils.substr returns for positions
					// 0 to 65 of RAZAO.
					map.put("SOCIOS", StringUtils.substr(r.getFieldValue("RAZAO"), 0, 65));
				}
			}
			// Quadro Administrativo
			if (quadroAdministrativo != null)
				for (Map<String, Object> map : quadroAdministrativo) {
					if (map.get("CPFCNPJ").equals(cpfCnpj)) {
						socioTemp = cpfCnpj;
						map.put("IDENTIDADE", r.getFieldValue("NRRGGL"));
						map.put("DTNASCIMENTO", r.asTimestampSerasa("DTNS"));
						map.put("NATURALDE", r.getFieldValue("CDEBNSHG"));
						map.put("VINCULO", (vinculo.equalsIgnoreCase("A") ? "ADMINISTRADOR"
								: (vinculo.equalsIgnoreCase("D") ? "SOCIO / ADMINISTRADOR" : "SOCIO")));
					}
				}

		}

		/* L010120 - telefone e endereço do último sócio identificado (socioTemp) */
		public void extractL010120(Row r) {

			// Acts only on entries matching socioTemp, so this line has an effect only after an
			// L010117 or L010119 matched someone. Phone and chained-address rules are those of
			// extractL010117, but the address is not upper-cased.
			for (Map<String, Object> map : quadroSocietario) {
				if (map.get("CPFCNPJ").equals(socioTemp)) {
					String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
					String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

					map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

					String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
					String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
					String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
					String uf = StringUtils.trim(r.getFieldValue("CDUF"));
					String cep = StringUtils
							.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

					StringBuilder sb = new StringBuilder();

					if (!endereco.trim().isEmpty()) {
						sb.append(endereco);
						if (!bairro.trim().isEmpty()) {
							sb.append(", " + bairro);
							if (!cidade.trim().isEmpty()) {
								sb.append(", " + cidade);
								if (!uf.trim().isEmpty()) {
									sb.append(", " + uf);
									if (!cep.trim().isEmpty())
										sb.append(". " + cep);
								}
							}
						}
					}

					map.put("ENDERECO", sb.toString());
				}
			}

			// Administrators matching socioTemp receive the same phone and address, stored as
			// assembled.
			if (quadroAdministrativo != null)
				for (Map<String, Object> map : quadroAdministrativo) {
					if (map.get("CPFCNPJ").equals(socioTemp)) {
						String ddd = StringUtils.padl(r.getFieldValue("DDD"), 4, '0');
						String telefone = StringUtils.padl(r.getFieldValue("FONE"), 9, '0').substring(1);

						map.put("TELEFONE", StringUtils.formataTelefone2(ddd + telefone));

						String endereco = StringUtils.trim(r.getFieldValue("NMLG"));
						String bairro = StringUtils.trim(r.getFieldValue("DSBR"));
						String cidade = StringUtils.trim(r.getFieldValue("CDEBHG"));
						String uf = StringUtils.trim(r.getFieldValue("CDUF"));
						String cep = StringUtils
								.formataCep(StringUtils.padl(r.getFieldValue("CDCE"), 9, '0').substring(1));

						StringBuilder sb = new StringBuilder();

						if (!endereco.trim().isEmpty()) {
							sb.append(endereco);
							if (!bairro.trim().isEmpty()) {
								sb.append(", " + bairro);
								if (!cidade.trim().isEmpty()) {
									sb.append(", " + cidade);
									if (!uf.trim().isEmpty()) {
										sb.append(", " + uf);
										if (!cep.trim().isEmpty())
											sb.append(". " + cep);
									}
								}
							}
						}
						map.put("ENDERECO", sb.toString());
					}
				}

		}

		/* L070101 - Score de Crédito */
		public void extractL070101(Row r) throws ParseException {
			// DATA and HORA are joined with a space. A date without a slash together with a time
			// containing a colon switches to ddMMyyyy HH:mm:ss; any other shape is parsed as
			// dd/MM/yyyy HH:mm:ss and throws ParseException if it does not fit.
			String data = r.getFieldValue("DATA");
			String hora = r.getFieldValue("HORA");
			String dataHora = data + " " + hora;

			SimpleDateFormat sf = DDMMYYYY_HHMMSS;
			if (!data.contains("/") && hora.contains(":")) {
				sf = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
			}

			relato = addOnMap(relato, "DHRISKSCO", new Timestamp(sf.parse(dataHora).getTime()));
			relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
		}

		/* L070109 - RISKSCO */
		public void extractL070109(Row r) throws ParseException {

			// DATA and HORA are joined without a separator and handed to montaFieldDataHora, which
			// tries yyyyMMddHHmmss first.
			String dataHora = r.getFieldValue("DATA") + r.getFieldValue("HORA");

			// Writes the same DHRISKSCO key as extractL070101, so whichever of the two lines comes
			// later decides the stored timestamp.
			relato = addOnMap(relato, "DHRISKSCO", montaFieldDataHora(dataHora));
			relato.put("RCSFATOR", r.asBigDecimalOrZero("SCORE"));
			relato.put("RCSPRINY", r.asBigDecimalOrZero("FATOR"));
		}

		/* L300202 */
		public void extractL300202(Row r) {
			// VLFATP is stored multiplied by 1000, e.g. 250 becomes 250000.
			relato = addOnMap(relato, "VLFATP", r.asBigDecimalOrZero("VLFATP").multiply(new BigDecimal(1000)));
			relato.put("FATPRESPONTOS", r.asBigDecimalOrZero("PONTOS"));
			relato.put("FATPRESFAIXADE", r.asBigDecimalOrZero("FAIXADE"));
			relato.put("FATPRESFAIXAATE", r.asBigDecimalOrZero("FAIXAATE"));
		}

		/* L300203 */
		public void extractL300203(Row r) {
			// relato.get runs before addOnMap, so an earlier report record must have created
			// relato. Each line appends a space and its phrase, so the stored text starts with a
			// space.
			String obs = StringUtils.getNullAsEmpty(relato.get("FATPRESFRASENCALC"));
			obs += " " + StringUtils.trim(r.getFieldValue("FRASENAOCALC"));
			relato = addOnMap(relato, "FATPRESFRASENCALC", obs);
		}

		/* L300299 */
		public void extractL300299(Row r) {
			relato = addOnMap(relato, "FATPRESMSG", StringUtils.trim(r.getFieldValue("FRASEMSG")));
		}

		/* L300901 - Perfil da Empresa */
		public void extractL300901(Row r) {
			// Last 8 characters of CNPJ, then FILIAL as read and the check digit padded to 2,
			// formatted for display.
			String cnpj = r.getFieldValue("CNPJ");
			cnpj = cnpj.substring(cnpj.length() - 8);
			cnpj += r.getFieldValue("FILIAL");
			cnpj += StringUtils.padl(r.getFieldValue("DIGITO"), 2, '0');

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("CNPJ", StringUtils.formataCgcCpf(cnpj));
			map.put("RAZAO", StringUtils.trim(r.getFieldValue("RZSC")));
			// Replaces any earlier profile map. extractL300902 adds balance data into this same
			// map, so the L300901 line must come first.
			perfilFinanceiro = map;
		}

		/* L300902 - Balanço */
		public void extractL300902(Row r) {
			Map<String, Object> map = new HashMap<String, Object>();

			String unidade = StringUtils.trim(r.getFieldValue("DSUNIDADE"));
			String moeda = StringUtils.trim(r.getFieldValue("DSMOEDA"));

			map.put("DTBALANCO", r.asTimestampSerasa("DTBAL"));
			map.put("TIPOBALANCO", StringUtils.trim(r.getFieldValue("DSTPBAL")));
			map.put("DEMONSTRATIVO", StringUtils.trim(r.getFieldValue("DSTPDEM")));
			map.put("PERIODO", StringUtils.trim(r.getFieldValue("PDR")));
			map.put("UNIDADE", unidade + " DE " + moeda);
			map.put("MOEDA", moeda);

			// putAll on the map created by extractL300901; without that earlier line
			// perfilFinanceiro is null and this call throws NullPointerException.
			perfilFinanceiro.putAll(map);
		}

		/* L300903 - Balanço: Ativo */
		public void extractL300903(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "ATIVO");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			// A minus sign in SYMBOL negates the value, e.g. SYMBOL - and VLCONTA 1500 store
			// -1500; any other symbol keeps it positive.
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300904 - Balanço: Passivo */
		public void extractL300904(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "PASSIVO");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300905 - DRE */
		public void extractL300905(Row r) {
			Map<String, Object> conta = new HashMap<String, Object>();

			String symbol = r.getFieldValue("SYMBOL");
			BigDecimal valor = r.asBigDecimalOrZero("VLCONTA");

			conta.put("TIPO", "DRE");
			conta.put("NOMECONTA", StringUtils.trim(r.getFieldValue("NMCONTA")));
			conta.put("VLRCONTA", symbol.equals("-") ? valor.negate() : valor);

			contas = addOnCollection(contas, conta);
		}

		/* L300906 - Indices Empresa x Padrão */
		public void extractL300906(Row r) {
			Map<String, Object> indice = new HashMap<String, Object>();

			String symbolIb = r.getFieldValue("SYMBOLIB");
			BigDecimal valorIb = r.asBigDecimalOrZero("IBAL");
			String symbolIpb = r.getFieldValue("SYMBOLIPB");
			BigDecimal valorIpb = r.asBigDecimalOrZero("PBAL");

			indice.put("INDICE", StringUtils.trim(r.getFieldValue("DSCIND")));
			// Company and standard values take their signs from separate symbol fields, so one can
			// be negative while the other is not.
			indice.put("EMPRESA", symbolIb.equals("-") ? valorIb.negate() : valorIb);
			indice.put("PADRAO", symbolIpb.equals("-") ? valorIpb.negate() : valorIpb);
			indice.put("FORMA", StringUtils.trim(r.getFieldValue("FORMA")));

			indices = addOnCollection(indices, indice);
		}

		/* L560102 - Limite de Credito */
		public void extractL560102(Row r) throws ParseException {

			// Date and time are joined without separator for montaFieldDataHora. The observation
			// is appended to LIMCREDOBS after a space, exactly as extractL560104 does for
			// continuation lines.
			String dataHora = r.getFieldValue("DATACALCULO") + r.getFieldValue("HORACALCULO");

			relato = addOnMap(relato, "LIMCREDDHCALCULO", montaFieldDataHora(dataHora));
			relato.put("LIMCREDVALOR", r.asBigDecimalOrZero("VALORLIMITE"));

			String obs = StringUtils.getNullAsEmpty(relato.get("LIMCREDOBS"));
			obs += " " + StringUtils.trim(r.getFieldValue("OBSERVACAO"));
			relato = addOnMap(relato, "LIMCREDOBS", obs);

		}

		/* L560104 - Limite de Credito */
		public void extractL560104(Row r) {
			// Continuation line: relato must already exist, then its observation is appended after
			// a space to the text built so far.
			String obs = StringUtils.getNullAsEmpty(relato.get("LIMCREDOBS"));
			obs += " " + StringUtils.trim(r.getFieldValue("OBSERVACAO"));
			relato = addOnMap(relato, "LIMCREDOBS", obs);
		}

		//Principais Fornecedores
		public void extractL020101(Row row) {
			Map<String, Object> fornecedores = null;
			String cnpj = row.getFieldValue("NRCNPJ");
			// Supplier CNPJ: last 8 characters of NRCNPJ, then NRFILIAL as read, then the check
			// digits padded to 2.
			cnpj = cnpj.substring(cnpj.length() - 8);
			cnpj = cnpj + row.getFieldValue("NRFILIAL");
			cnpj = cnpj + StringUtils.padl(row.getFieldValue("NRDGCNPJ"), 2, '0');
			fornecedores = addOnMap(fornecedores, "NOMEFORNECEDOR", StringUtils.trim(row.getFieldValue("NMFORNEC")));
			fornecedores.put("CNPJ", StringUtils.formataCgcCpf(cnpj));
			princFornecedores = addOnCollection(princFornecedores, fornecedores);
		}

		public void extractL020102(Row row) {
			// Overwritten by every L020102 line; the last one is what later readers see.
			qtdFontesConsultadasHistPag = row.asBigDecimal("FTCONSULTHIST");
		}

		//Relacionamento com Fornecedores
		public void extractL020103(Row row) {
			Map<String, Object> relacFornecedores = null;
			relacFornecedores = addOnMap(relacFornecedores, "DESCRPERIODO", StringUtils.trim(row.getFieldValue("DESREL")));
			relacFornecedores.put("QUANTIDADE", row.asBigDecimalOrZero("QTDREL"));
			relacinamentoFornecedor = addOnCollection(relacinamentoFornecedor, relacFornecedores);
		}

		//Onde a Empresa Consultou
		public void extractL030101(Row row) {
			Map<String, Object> consultas = null;
			// The two-digit year gets the prefix 20, so it is stored with four digits.
			consultas = addOnMap(consultas, "ANOCONS", "20" + StringUtils.trim(row.getFieldValue("ANOCONS")));
			consultas.put("MESCONS", StringUtils.trim(row.getFieldValue("MESCONS")));
			consultas.put("MESDESCOM", StringUtils.trim(row.getFieldValue("MESDESCOM")));
			consultas.put("QTDCONS", StringUtils.trim(row.getFieldValue("QTDCONS")));
			consultas.put("QTDBCOCONS", StringUtils.trim(row.getFieldValue("QTDBCOCONS")));
			consultas.put("INDBCOEMP", StringUtils.trim(row.getFieldValue("INDBCOEMP")));
			registrosConsultas = addOnCollection(registrosConsultas, consultas);
		}

		//Últimas consultas ao nosso cadastro
		public void extractL030102(Row row) {
			// Lines whose CNPJCONS is blank after trimming are skipped and never reach
			// ultimasConsultas.
			if (!"".equals(StringUtils.trim(row.getFieldValue("CNPJCONS")))) {
				Map<String, Object> ultConsultas = null;
				ultConsultas = addOnMap(ultConsultas,"DATACONS", row.asTimestampSerasa("DATACONS"));
				ultConsultas.put("RAZAOSOCIAL",	StringUtils.trim(row.getFieldValue("NMCONS")));
				ultConsultas.put("QUANTIDADE", row.asBigDecimal("QTCONS"));
				ultConsultas.put("CNPJCONS", row.getFieldValue("CNPJCONS"));
				ultimasConsultas = addOnCollection(ultimasConsultas, ultConsultas );
			}
		}

		public void extractL030303(Row row) {
			// Completes entries added by extractL030102. An entry matches when its date equals
			// DTCONS, the raw RZSCCONS contains its trimmed name and its quantity equals QTDECONS;
			// CNPJCONS of every match is replaced by the formatted root, branch and check.
			// ultimasConsultas must already exist.
			for (Map<String, Object> consulta : ultimasConsultas) {
				if (consulta.get("DATACONS").equals(row.asTimestampSerasa("DTCONS"))
						&& row.getFieldValue("RZSCCONS").contains((String)consulta.get("RAZAOSOCIAL"))
						&& consulta.get("QUANTIDADE").equals(row.asBigDecimal("QTDECONS"))) {
					String cpfCnpj = row.getFieldValue("CNPJCONS") +  row.getFieldValue("FILIALCONS")  + row.getFieldValue("DIGCONS");
					consulta.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
				}
			}
		}

		public void extractL030304(Row row) {
			// Same matching and update as extractL030303, for this record type.
			for (Map<String, Object> consulta : ultimasConsultas) {
				if (consulta.get("DATACONS").equals(row.asTimestampSerasa("DTCONS"))
						&& row.getFieldValue("RZSCCONS").contains((String)consulta.get("RAZAOSOCIAL"))
						&& consulta.get("QUANTIDADE").equals(row.asBigDecimal("QTDECONS"))) {
					String cpfCnpj = row.getFieldValue("CNPJCONS") +  row.getFieldValue("FILIALCONS")  + row.getFieldValue("DIGCONS");
					consulta.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
				}
			}
		}

		//Observação Comercial
		public void extractL030103(Row row) {
			// Alert phrases from successive lines are joined with a space through concatOnMap,
			// while DATAALERTA keeps the date of the last line.
			relato = concatOnMap(relato, "FRASEALERTA", StringUtils.trim(row.getFieldValue("FRASEALERTA")), " ");
			relato.put("DATAALERTA", row.asTimestampSerasa("DATAALERTA"));
		}

		//SCISCO Pontuação
		public void extractL110101(Row row) {
			relato = addOnMap(relato, "IDPJPONTUACAO", row.getFieldValue("IDPJPONTUACAO"));
			relato.put("IDPJMENSPROD", StringUtils.trim(row.getFieldValue("IDPJMENSPROD")));
		}

		//SCISCO Frases
		public void extractL110102(Row row) {
			// IDPJFRASE is replaced, not joined, by each of L110102, L110103 and L110199, so the
			// last of these lines decides the stored phrase; only L110103 trims it.
			relato = addOnMap(relato, "IDPJFRASE", row.getFieldValue("IDPJFRASE"));
		}

		public void extractL110103(Row row) {
			relato = addOnMap(relato, "IDPJFRASE", StringUtils.trim(row.getFieldValue("IDPJFRASE")));
		}

		public void extractL110199(Row row) {
			relato = addOnMap(relato, "IDPJFRASE", row.getFieldValue("IDPJFRASE"));
			relato.put("IDPJVISAO", StringUtils.trim(row.getFieldValue("IDPJVISAO")));
		}

		//Mosaic
		public void extractL120101(Row row) {
			// put is called directly on dadosCadastrais, so an earlier registration record must
			// have created it.
			dadosCadastrais.put("CODMOSAIC", row.getFieldValue("CODIGO"));
			dadosCadastrais.put("DTATUALIZACAO", row.asTimestampSerasa("DATA"));
		}

		public void extractL120199(Row row) {
			dadosCadastrais.put("MSGMOSAIC", row.getFieldValue("MSG"));
		}

		//Histórico de Pagamentos - Valores e Períodos
		public void extractL020105(Row row) {
			// Groups columns by the untrimmed MES1PRF/ANO1PRF text: the first line of a month
			// creates its row, and every line adds one description, value and percentage.
			// prepareInsert later parses this key with MM/yy.
			String mes = row.getFieldValue("MES1PRF") + "/" + row.getFieldValue("ANO1PRF");
			if(histPagamentoValores == null) {
				histPagamentoValores = new HashMap<String, LinhaHistoricoPagamento>();
			}
			LinhaHistoricoPagamento linha = histPagamentoValores.get(mes);
			if(linha == null) {
				linha = new LinhaHistoricoPagamento(false);
				linha.mes = mes;
				histPagamentoValores.put(mes, linha);
			}
			linha.addColumn(row.getFieldValue("DESPER"), row.asBigDecimalOrZero("VAL"), row.asBigDecimalOrZero("PER"));
		}

		//Histórico de Pagamentos - Quantidades de Títulos
		public void extractL020108(Row row) {
			if(histPagamentoQtdTitulos == null) {
				// true marks a quantity row: no total is summed and QTDFONTESHISTPAG is bound
				// instead of MES. The back-reference lets prepareInsert read
				// qtdFontesConsultadasHistPag at save time.
				histPagamentoQtdTitulos = new LinhaHistoricoPagamento(true);
				histPagamentoQtdTitulos.info = this;
			}
			histPagamentoQtdTitulos.addColumn(row.getFieldValue("DESHIS"), row.asBigDecimalOrZero("QTDHIS"), row.asBigDecimalOrZero("PERHIS"));
		}

		//Evolução do Compromentimento
		public void extractL020106(Row row) {
			Map<String, Object> evolucaoComprFornec = null;
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "ANOEVO", row.asBigDecimal("ANOEVO"));
			evolucaoComprFornec.put("MESEVO", row.asBigDecimal("MESEVO"));
			evolucaoComprFornec.put("DESCRICAOMES", StringUtils.trim(row.getFieldValue("MESDESE")));
			evolucaoComprFornec.put("VENCIDOS", row.asBigDecimal("VENC"));
			evolucaoComprFornec.put("AVENCER", row.asBigDecimal("AVENC"));
			// MESANO joins the untrimmed month description and the year with a slash.
			evolucaoComprFornec.put("MESANO", row.getFieldValue("MESDESE") + "/" + String.valueOf(row.asBigDecimal("ANOEVO")));
			evolucaoCompromFornecedor = addOnCollection(evolucaoCompromFornecedor, evolucaoComprFornec);
		}

		//Referenciais de Negócios
		public void extractL020107(Row row) {
			Map<String, Object> refNegocios = null;
			refNegocios = addOnMap	(refNegocios, "DESCRICAO", StringUtils.trim(row.getFieldValue("POTENC")));
			refNegocios.put("DTPOTENCIAL", row.asTimestampSerasa("AAAAMMDD"));
			refNegocios.put("VALORPOTENCIAL", row.asBigDecimal("VRPOT"));
			refNegocios.put("MEDIAPOTENCIAL", row.asBigDecimal("MEDPOT"));
			referenciaisNegocios = addOnCollection(referenciaisNegocios, refNegocios);
		}

		public void extractL021105(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYY;
			// Month and year are prefixed with day 01 and parsed as dd/MM/yy, so MES holds the
			// first day of the reported month.
			String data = ("01/" + StringUtils.trim(row.getFieldValue("MES1PRF"))) + "/" + StringUtils.trim(row.getFieldValue("ANO1PRF"));
			Map<String, Object> histPagamentosSumarizado = null;
			String percFaixa = "-";
			String pmaFaixa = "-";
			String codFaixa = "-";
            String descFaixa = "-";
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(row.getFieldValue("DESPER")));
			histPagamentosSumarizado.put("MES", new Timestamp((sf.parse(data)).getTime()));
			// Each band field keeps a dash when getEmptyAsNull finds it empty, so the stored row
			// shows text for every band column.
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXA")) != null){
				codFaixa = row.getFieldValue("CODFAIXA");
			}
			histPagamentosSumarizado.put("CODFAIXA",codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXA")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXA");
			}
			histPagamentosSumarizado.put("DESCRFAIXA",descFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PERCFAIXADE")) != null){
				String percDe = row.getFieldValue("PERCFAIXADE");
				String percAte = row.getFieldValue("PERCFAIXAATE");
				// Percent fields hold five digits, the first three for the integer part and the
				// last two for decimals. Example: 05000 becomes 050,00, one leading zero is
				// dropped giving 50,00, and the band reads 50,00% A followed by the upper bound.
				// Only one zero is removed, so 00500 gives 05,00.
				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);
				// Retirada do zero à esquerda do percentual
				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}
				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}
				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PMAFAIXADE")) != null){
				// The PMA band joins the raw lower and upper values with the text A between them.
				pmaFaixa = row.getFieldValue("PMAFAIXADE") + " A " + row.getFieldValue("PMAFAIXAATE");
			}
			histPagamentosSumarizado.put("PMAFAIXA", pmaFaixa);
			histPagamentoValoresSumarizados = addOnCollection(histPagamentoValoresSumarizados, histPagamentosSumarizado);	
		}

		public void extractL021106(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYY;
			// MMM/yy in the pt-BR locale gives that locale's abbreviated month name followed by a
			// two-digit year.
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale( "pt", "BR" ));
			String data =  ("01/" + StringUtils.trim(row.getFieldValue("MESEVO"))) + "/" + StringUtils.trim(row.getFieldValue("ANOEVO"));
			Timestamp dataTime = new Timestamp((sf.parse(data)).getTime());
			String mes = df2.format(dataTime);
			Map<String, Object> evolucaoComprFornec = null;
			String codFaixa = "-";
            String descFaixa = "-";
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAVENC")) != null){
				codFaixa = row.getFieldValue("CODFAIXAVENC");
			}
			evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAVENC")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAVENC");
			}
			evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);
			// Defaults are reset before the second band pair so a value found in the first pair is
			// not carried into the AVEN columns.
			codFaixa = "-";
			descFaixa = "-";
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAAVEN")) != null){
				codFaixa = row.getFieldValue("CODFAIXAAVEN");
			}
			evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAAVEN")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAAVEN");
			}
			evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);
			evolucaoCompromFornecedorSumarizados = addOnCollection(evolucaoCompromFornecedorSumarizados, evolucaoComprFornec);
		}

		public void extractL021107(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYYYY;
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale( "pt", "BR" ));
			// AAAAMM is read as year in characters 0 to 3 and month in 4 to 5, then rebuilt as
			// 01/month/year for the dd/MM/yyyy parser.
			String dataMMyyyy = StringUtils.trim(row.getFieldValue("AAAAMM"));
			dataMMyyyy = "01/" + dataMMyyyy.substring(4, 6) + "/" + dataMMyyyy.substring(0, 4);
			Timestamp dataTime = new Timestamp((sf.parse(dataMMyyyy)).getTime());
			String mes = df2.format(dataTime);
			Map<String, Object> refNegocios = null;
			String codFaixa = "-";
            String descFaixa = "-";
			refNegocios = addOnMap	(refNegocios, "DESCRICAO", StringUtils.trim(row.getFieldValue("POTENC")));
			refNegocios.put("MES", mes);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAPOT")) != null){
				codFaixa = row.getFieldValue("CODFAIXAPOT");
			}
			refNegocios.put("CODFAIXAPOT",codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAPOT")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAPOT");
			}
			refNegocios.put("DESCRFAIXAPOT",descFaixa);
			codFaixa = "-";
			descFaixa = "-";
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAMED")) != null){
				codFaixa = row.getFieldValue("CODFAIXAMED");
			}
			refNegocios.put("CODFAIXAMED", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAMED")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAMED");
			}
			refNegocios.put("DESCRFAIXAMED", descFaixa);
			referenciaisNegociosSumarizados = addOnCollection(referenciaisNegociosSumarizados, refNegocios);
		}

		public void extractL021108(Row row) throws ParseException {
			Map<String, Object> histPagamentosSumarizado = null;
			String percFaixa = "-";
			String codFaixa = "-";
			String descFaixa = "-";
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(row.getFieldValue("DESHIS")));
			if(StringUtils.getEmptyAsNull(row.getFieldValue("TOTCODHIS")) != null){
				codFaixa = row.getFieldValue("TOTCODHIS");
			}
			histPagamentosSumarizado.put("CODFAIXA", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("TOTDESCRHIS")) != null){
				descFaixa = row.getFieldValue("TOTDESCRHIS");
			}
			histPagamentosSumarizado.put("DESCRFAIXA", descFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PERCHISDE")) != null){
				String percDe = row.getFieldValue("PERCHISDE");
				String percAte = row.getFieldValue("PERCHISATE");
				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);
				// Retirada do zero à esquerda do percentual
				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}
				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}
				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			// Copies the L020102 count when this line is parsed, so that line must appear earlier
			// in the reply for the count to be stored here.
			histPagamentosSumarizado.put("QTDFONTESHISTPAG", qtdFontesConsultadasHistPag);
			histPagamentoQtdTitulosSumarizados = addOnCollection(histPagamentoQtdTitulosSumarizados, histPagamentosSumarizado);
		}

		public void extractL021115(Row r) throws ParseException {
			
			SimpleDateFormat sf = DDMMYY;
			
			// Individual variant of extractL021105: same first-of-month date, band defaults and
			// five-digit percent rule, read from the SEGC fields.
			String data = "01/" + StringUtils.trim(r.getFieldValue("MES1PRFSEGC")) + "/" + StringUtils.trim(r.getFieldValue("ANO1PRFSEGC"));
			
			Map<String, Object> histPagamentosSumarizado = null;
			
			String percFaixa = "-";
			String pmaFaixa = "-";
			String codFaixa = "-";
			String descFaixa = "-";
			
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESPERSEGC")));
			histPagamentosSumarizado.put("MES", new Timestamp(sf.parse(data).getTime()));
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("COD1FAIXA")) != null) {
				codFaixa = r.getFieldValue("COD1FAIXA");
			}
			histPagamentosSumarizado.put("CODFAIXA", codFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCR1FAIXA")) != null) {
				descFaixa = r.getFieldValue("DESCR1FAIXA");
			}
			histPagamentosSumarizado.put("DESCRFAIXA", descFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("PERC1FAIXADE")) != null) {
				String percDe = r.getFieldValue("PERC1FAIXADE");
				String percAte = r.getFieldValue("PERC2FAIXAATE");

				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}

				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}

				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("PMA1FAIXADE")) != null) {
				pmaFaixa = r.getFieldValue("PMA1FAIXADE") + " A " + r.getFieldValue("PMA1FAIXAATE");
			}
			histPagamentosSumarizado.put("PMAFAIXA", pmaFaixa);
			
			histPagamentoValoresIndividualSumarizados = addOnCollection(histPagamentoValoresIndividualSumarizados, histPagamentosSumarizado);
			
			
		}

		public void extractL021116(Row r) throws ParseException {
			
			SimpleDateFormat sf = DDMMYY;
			
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
			
			// Individual variant of extractL021106 using the SEGC fields, stored under the same
			// column keys as the plain summary.
			String data = "01/" + StringUtils.trim(r.getFieldValue("MESEVOSEGC")) + "/" + StringUtils.trim(r.getFieldValue("ANOEVOSEGC"));
			
			Timestamp dataTime = new Timestamp(sf.parse(data).getTime());
			String mes = df2.format(dataTime);
			
			Map<String, Object> evolucaoComprFornec = null;
			
			String codFaixa = "-";
			String descFaixa = "-";
			
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXASVEN")) != null) {
				codFaixa = r.getFieldValue("CODFAIXASVEN");
			}
			evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXASVEN")) != null) {
				descFaixa = r.getFieldValue("DESCRFAIXASVEN");
			}
			evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);
			
			codFaixa = "-";
			descFaixa = "-";
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXASAVE")) != null) {
				codFaixa = r.getFieldValue("CODFAIXASAVE");
			}
			evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXASAVE")) != null) {
				descFaixa = r.getFieldValue("DESCRFAIXASAVE");
			}
			evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);
			
			evolucaoCompromFornecedorIndividualSumarizados = addOnCollection(evolucaoCompromFornecedorIndividualSumarizados, evolucaoComprFornec);
			
		}

		public void extractL021117(Row r) throws ParseException {

			SimpleDateFormat sf = DDMMYYYY;
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

			// Individual variant of extractL021107: AAAAMMDDSEGC is cut the same way, so only its
			// year and month are used.
			String dataMMyyyy = StringUtils.trim(r.getFieldValue("AAAAMMDDSEGC"));

			dataMMyyyy = "01" + "/" + dataMMyyyy.substring(4, 6) + "/" + dataMMyyyy.substring(0, 4);

			Timestamp dataTime = new Timestamp(sf.parse(dataMMyyyy).getTime());
			String mes = df2.format(dataTime);

			Map<String, Object> refNegocios = null;

			String codFaixa = "-";
			String descFaixa = "-";

			refNegocios = addOnMap(refNegocios, "DESCRICAO", StringUtils.trim(r.getFieldValue("POTENCSEGC")));
			refNegocios.put("MES", mes);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFXASGC")) != null) {
				codFaixa = r.getFieldValue("CODFXASGC");
			}
			refNegocios.put("CODFAIXAPOT", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFXASGC")) != null) {
				descFaixa = r.getFieldValue("DESCRFXASGC");
			}
			refNegocios.put("DESCRFAIXAPOT", descFaixa);

			codFaixa = "-";
			descFaixa = "-";
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFXAMEDSGC")) != null) {
				codFaixa = r.getFieldValue("CODFXAMEDSGC");
			}
			refNegocios.put("CODFAIXAMED", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFXAMEDSGC")) != null) {
				descFaixa = r.getFieldValue("DESCRFXAMEDSGC");
			}
			refNegocios.put("DESCRFAIXAMED", descFaixa);
			
			referenciaisNegociosIndividualSumarizados = addOnCollection(referenciaisNegociosIndividualSumarizados, refNegocios);

		}

		public void extractL021126(Row r) throws ParseException {

		    SimpleDateFormat sf = DDMMYY;
		    SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

		    // Ceded variant of the commitment evolution, with the same month formatting and the
		    // same reset of defaults between band pairs.
		    String data = "01/" + StringUtils.trim(r.getFieldValue("MESEVO")) + "/" + StringUtils.trim(r.getFieldValue("ANOEVO"));

		    Timestamp dataTime = new Timestamp(sf.parse(data).getTime());
		    String mes = df2.format(dataTime);

		    Map<String, Object> evolucaoComprFornec = null;

		    String codFaixa = "-";
		    String descFaixa = "-";

		    evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXAVENC")) != null) {
			codFaixa = r.getFieldValue("CODFAIXAVENC");
		    }
		    evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXAVENC")) != null) {
			descFaixa = r.getFieldValue("DESCRFAIXAVENC");
		    }
		    evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXAAVEN")) != null) {
			codFaixa = r.getFieldValue("CODFAIXAAVEN");
		    }
		    evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXAAVEN")) != null) {
			descFaixa = r.getFieldValue("DESCRFAIXAAVEN");
		    }
		    evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);

		    evolucaoCompromFornecedorCedSumarizados = addOnCollection(evolucaoCompromFornecedorCedSumarizados, evolucaoComprFornec);

		}

		public void extractL023405(Row r) {

		    Map<String, Object> totMercado = null;

		    String percFaixa = "-";
		    String codFaixa = "-";
		    String descFaixa = "-";

		    // Market totals: band code, description, average band and percent band each default to
		    // a dash, and the percent band follows the five-digit rule of the payment history.
		    totMercado = addOnMap(totMercado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODFAIXA");
		    }
		    totMercado.put("CODFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCFAIXA");
		    }
		    totMercado.put("DESCRFAIXA", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODMEDFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODMEDFAIXA");
		    }
		    totMercado.put("CODMEDFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCMEDFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCMEDFAIXA");
		    }
		    totMercado.put("DESCRMEDFAIXA", descFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTPERCFAIXADE")) != null) {
			String percDe = r.getFieldValue("TOTPERCFAIXADE");
			String percAte = r.getFieldValue("TOTPERCFAIXAATE");

			percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
			percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

			if (percDe.startsWith("0")) {
			    percDe = percDe.substring(1, percDe.length());
			}

			if (percAte.startsWith("0")) {
			    percAte = percAte.substring(1, percAte.length());
			}

			percFaixa = percDe + "% A " + percAte + "%";
		    }
		    totMercado.put("PERCMEDFAIXA", percFaixa);

			totaisMercado = addOnCollection(totaisMercado, totMercado);

		}

		public void extractL023415(Row r) {

		    Map<String, Object> totMercado = null;

		    String percFaixa = "-";
		    String codFaixa = "-";
		    String descFaixa = "-";

		    // Individual market totals with the same rules; here the percent band is stored under
		    // PERCFAIXA.
		    totMercado = addOnMap(totMercado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODFAIXA");
		    }
		    totMercado.put("CODFAIXA", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCFAIXA");
		    }
		    totMercado.put("DESCRFAIXA", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODMEDFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODMEDFAIXA");
		    }
		    totMercado.put("CODMEDFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCMEDFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCMEDFAIXA");
		    }
		    totMercado.put("DESCRMEDFAIXA", descFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTPERCFAIXADE")) != null) {
			String percDe = r.getFieldValue("TOTPERCFAIXADE");
			String percAte = r.getFieldValue("TOTPERCFAIXAATE");

			percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
			percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

			if (percDe.startsWith("0")) {
			    percDe = percDe.substring(1, percDe.length());
			}

			if (percAte.startsWith("0")) {
			    percAte = percAte.substring(1, percAte.length());
			}

			percFaixa = percDe + "% A " + percAte + "%";
		    }
			totMercado.put("PERCFAIXA", percFaixa);

		    totaisMercadoIndividual = addOnCollection(totaisMercadoIndividual, totMercado);

		}

		public void extractL040101(Row r) {
			
			Map<String, Object> pendencias = null;
			
			// Pending items carry socioTemp as CPFCNPJ, which is null if no partner was matched.
			// preencheCnpjConsultado does not process this collection, so that value is saved as
			// is.
			pendencias = addOnMap(pendencias, "QTDPENDENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
			pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
			pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAPEF"));
			pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOPEF")));
			pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALPEF")));
			pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
			pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAPEF")));
			pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRPEF")));
			pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAPEF")));
			pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBPEF"));
			pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCPEF")));
			pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUPEF")));
			pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));

            try {
                pendencias.put("CPFCNPJ", socioTemp);
            } catch (Exception e) {
            }

            peFin = addOnCollection(peFin, pendencias);
		}

		public void extractL040102(Row r) {
			
			Map<String, Object> pendencias = null;
			
			// Same layout as extractL040101, read from the REF fields; CPFCNPJ again comes from
			// socioTemp.
			pendencias = addOnMap(pendencias, "QTDREFERENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
			pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
			pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAREF"));
			pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOREF")));
			pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALREF")));
			pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
			pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAREF")));
			pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRREF")));
			pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAREF")));
			pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBREF"));
			pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCREF")));
			pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUREF")));
			pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));
			try {
                pendencias.put("CPFCNPJ", socioTemp);
            } catch (Exception e) {
            }
			reFin = addOnCollection(reFin, pendencias);
			
		}

		public void extractL530101(Row r) {
			// Score block: pontuação, class and interpretation go into the shared report map saved
			// as one row.
			relato = addOnMap(relato, "IRCPONTUACAO", r.asBigDecimal("PONTUACAO"));
			relato.put("IRCCLASSE", StringUtils.trim(r.getFieldValue("CLASSE")));
			relato.put("IRCINTERPRETACAO", StringUtils.trim(r.getFieldValue("INTERPRETACAO")));
		}

		public void extractL530199(Row r) {
			relato = addOnMap(relato, "IRCCODMENSAGEM", r.asBigDecimal("CDMENSAGEM"));
			relato.put("IRCMENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
		}

		public void extractL301001(Row r) {
			relato = addOnMap(relato, "IRMVALOR", StringUtils.trim(r.getFieldValue("INDICE")));
			relato.put("IRMFRASE", StringUtils.trim(r.getFieldValue("FRASEIRM")));
			relato.put("IRMDTATUALIZACAO", r.asTimestampSerasa("DTATUALIZA"));
		}

		public void extractL070401(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("DOC", StringUtils.trim(row.getFieldValue("DOC")));
			map.put("FILIAL", StringUtils.trim(row.getFieldValue("FILIAL")));
			map.put("DIGITO", StringUtils.trim(row.getFieldValue("DIG")));
			map.put("SEQ", StringUtils.trim(row.getFieldValue("SEQ")));
			map.put("VINCULO", StringUtils.trim(row.getFieldValue("VINC")));
			map.put("NOME", StringUtils.trim(row.getFieldValue("NOME")));
			map.put("RCSFATOR", row.asBigDecimal("FATOR"));
			map.put("FAIXA", StringUtils.trim(row.getFieldValue("NM-FAIXA")));
			map.put("TAXA", row.asBigDecimal("TAXA"));

			// Partner score: the CPF is built from DOC and DIG as in extractL010117 and stored
			// formatted as CGC, next to the raw DOC, FILIAL, DIGITO and SEQ.
			String cpf = StringUtils.padl(row.asBigDecimalOrZero("DOC"), 9, '0');
			cpf += StringUtils.padl(row.asBigDecimalOrZero("DIG"), 2, '0');
			cpf = StringUtils.formataCgcCpf(cpf);
			map.put("CGC", cpf);

			scoreSocios = addOnCollection(scoreSocios, map);
		}

		/**
		 * Metodo usado para obter informacoes sobre o fator RCS
		 * 
		 * @param l090101
		 */
		public void extractL090101(Row l090101) {
			// RCSFATOR is stored as the raw field text here, while extractL070109 stores a number
			// under the same key; the later line decides.
			relato = addOnMap(relato, "RCSFATOR", l090101.getFieldValue("RCSFATOR"));
			relato.put("RCSPRINY", l090101.asBigDecimal("PRINY"));
		}

		/**
		 * Metodo usado para obter a frase do fator RCS
		 * 
		 * @param l090199
		 */
		public void extractL090199(Row l090199) {
			relato = addOnMap(relato, "RCSMSGFRASE", StringUtils.trim(l090199.getFieldValue("RCSMSGFRASE")));
		}

		public void extractL907002(Row row) {
			Map<String, Object> totais = null;
			totais = addOnMap(totais, "ANOCONS", StringUtils.trim(row.getFieldValue("ANOCONS")));
			totais.put("MESCONS", StringUtils.trim(row.getFieldValue("MESCONS")));
			totais.put("MESDESCR", StringUtils.trim(row.getFieldValue("MESDESCR")));
			totais.put("QTDCONS", StringUtils.trim(row.getFieldValue("QTDCONS")));
			totConsMes = addOnCollection(totConsMes, totais);
		}

		public void extractL907001(Row row) {
			Map<String, Object> consultas = null;
			consultas = addOnMap(consultas, "DATCON", StringUtils.trim(row.getFieldValue("DATCON")));
			consultas.put("HORCON", StringUtils.trim(row.getFieldValue("HORCON")));
			consultas.put("NOMASS", StringUtils.trim(row.getFieldValue("NOMASS")));
			consultas.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDADE")));
			consultas.put("UF", StringUtils.trim(row.getFieldValue("UF")));
			consultas.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIGEM")));
			consultas.put("QTCONS", StringUtils.trim(row.getFieldValue("QTCONS")));
			registroConsultaSPC = addOnCollection(registroConsultaSPC, consultas);
		}

		public void extractL901001(Row row) {

			// caso exista um segmento de anotacoes anterior ainda pendente, salva-o antes de iniciar o novo
			if (anotacoes != null)  {
				anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
			}

			anotacoes = null;
			// L901001 always opens a fresh map after the reset above.
			anotacoes = addOnMap(anotacoes, "DATINC", row.asTimestampSerasa("DATINC"));
			anotacoes.put("DATVEN", row.asTimestampSerasa("DATVEN"));
			anotacoes.put("TPOPER", StringUtils.trim(row.getFieldValue("TPOPER")));
			anotacoes.put("NUMCON", StringUtils.trim(row.getFieldValue("NUMCON")));
			anotacoes.put("VLRDEB", row.asBigDecimal("VLRDEB"));
			anotacoes.put("NOMASS", StringUtils.trim(row.getFieldValue("NOMASS")));
		}

		public void extractL901002(Row row) {
			// Adds location fields to the open annotation; addOnMap starts a new map if no L901001
			// opened one.
			anotacoes = addOnMap(anotacoes, "CIDADE", StringUtils.trim(row.getFieldValue("CIDADE")));
			anotacoes.put("UF", StringUtils.trim(row.getFieldValue("UF")));
			anotacoes.put("NOMCON", StringUtils.trim(row.getFieldValue("NOMCON")));
			anotacoes.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIGEM")));
		}

		public void extractL901003(Row row) {
			anotacoes = addOnMap(anotacoes, "QTDOCOR", row.asBigDecimal("QTDOCOR"));
			anotacoes.put("TOTDEB", row.asBigDecimal("TOTDEB"));

			// Closing line: appends the annotation and clears anotacoes so the next L901001 does
			// not save it a second time.
			anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
			anotacoes = null;
		}

		public void extractL911199(Row row) {
			anotacoes = null;
			// A message line becomes its own entry in anotacoesSPC, holding only MENSAGEM.
			anotacoes = addOnMap(anotacoes, "MENSAGEM", StringUtils.trim(row.getFieldValue("MENSAGEM")));
			anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
		}

		public void extractL040201(Row row) {
			Map<String, Object> grafia = null;
			grafia = addOnMap(grafia, "NOME", StringUtils.trim(row.getFieldValue("GRAFIA")));
			grafias = addOnCollection(grafias, grafia);
		}

		public void extractL040202(Row row) {
			Map<String, Object> resumo = null;
			resumo = addOnMap(resumo, "QTDRESUMO", row.asBigDecimal("QTDERES"));
			resumo.put("GRUPORESUMO", StringUtils.trim(row.getFieldValue("DISC")));
			resumo.put("DESCRMESINI", StringUtils.trim(row.getFieldValue("MESIDES")));
			resumo.put("MESINI", StringUtils.trim(row.getFieldValue("MESI")));
			resumo.put("ANOINI", StringUtils.trim(row.getFieldValue("ANOI")));
			resumo.put("DESCRMESFIM", StringUtils.trim(row.getFieldValue("MESFDES")));
			resumo.put("MESFIM", StringUtils.trim(row.getFieldValue("MESF")));
			resumo.put("ANOFIM", StringUtils.trim(row.getFieldValue("ANOF")));
			resumo.put("MOEDA", StringUtils.trim(row.getFieldValue("MOED")));
			resumo.put("VALOR", row.asBigDecimalOrZero("VALO"));
			resumo.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIG")));
			resumo.put("AGENCIA", StringUtils.trim(row.getFieldValue("AGPR")));
			resumo.put("VALORTOTAL", StringUtils.trim(row.getFieldValue("TOTALRES")));
			resumo.put("NATUREZA", StringUtils.trim(row.getFieldValue("NATUREZA")));
			// VALORTOTAL is written twice; this second put replaces the trimmed text with the
			// value from asBigDecimalOrZero.
			resumo.put("VALORTOTAL", row.asBigDecimalOrZero("TOTALRES")); 
			
			try {
				// Summaries seen while neither dividaVencida nor acoesJudiciais has entries get
				// the all-zero CPFCNPJ. Once either exists, summaries take socioTemp and isSocio
				// turns true for the rest of the run, which switches the later detail extractors
				// to partner mode.
				if (dividaVencida == null && acoesJudiciais == null) {
					resumo.put("CPFCNPJ", "00000000000000");
				} else {
					resumo.put("CPFCNPJ", socioTemp);
					isSocio = true;
				}	
			} catch (Exception e) {}
			
			// PERIODO joins start month description and year, then end month description and year,
			// without trimming.
			String periodo = row.getFieldValue("MESIDES") + "/" + row.getFieldValue("ANOI") + " - " + row.getFieldValue("MESFDES") + "/" + row.getFieldValue("ANOF");
			resumo.put("PERIODO", periodo);
			
			resumos = addOnCollection(resumos, resumo);
		}

		public void extractL040301(Row row) {
			Map<String, Object> protesto = null;
			protesto = addOnMap(protesto, "QTDPROTESTO", StringUtils.trim(row.getFieldValue("OCORPROT")));
			protesto.put("DATAPROTESTO", row.asTimestampSerasa("DATAPROT"));
			protesto.put("MOEDA", StringUtils.trim(row.getFieldValue("MOEDPROT")));
			protesto.put("VALOR", row.asBigDecimal("VALOPROT"));
			protesto.put("CARTORIO", StringUtils.trim(row.getFieldValue("CART")));
			protesto.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDAPROT")));
			protesto.put("UF", StringUtils.trim(row.getFieldValue("UFPROT")));
			protesto.put("MSGSUBJUDICE", StringUtils.trim(row.getFieldValue("MSGSUBJUDICE")));
			protesto.put("PRACASUBJUDICE", StringUtils.trim(row.getFieldValue("PRACAPRO")));
			protesto.put("DISTRITOSUBJUDICE", StringUtils.trim(row.getFieldValue("DISTRPRO")));
			protesto.put("VARASUBJUDICE", StringUtils.trim(row.getFieldValue("VARAPRO")));
			protesto.put("PROCESSOSUBJUDICE", StringUtils.trim(row.getFieldValue("PROCPRO")));
			protesto.put("CODNATUREZA", StringUtils.trim(row.getFieldValue("CDNATUPRO")));
			protesto.put("TIPCARTAANUENCIA", StringUtils.trim(row.getFieldValue("TPANUEPROT")));
			protesto.put("DTRECEBANUENCIA", row.asTimestampSerasa("DTANUEPROT"));
			protesto.put("MSGSUBJUDICE2", StringUtils.trim(row.getFieldValue("MSGSUBJUD")));

			String cidadeUF = row.getFieldValue("CIDAPROT") + "/" + row.getFieldValue("UFPROT");
			protesto.put("CIDUFPROT", cidadeUF);

			try {
				// In partner mode the protest takes socioTemp and the VALORTOTAL of the last
				// PROTESTO summary not tagged all-zero; otherwise the all-zero CPFCNPJ and the
				// last PROTESTO summary tagged with it. If resumos is still null the loop throws
				// NullPointerException, the empty catch absorbs it after CPFCNPJ was set, and
				// VALORTOTAL stays unset.
				if (isSocio) {
					protesto.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("PROTESTO") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							protesto.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					protesto.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("PROTESTO") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							protesto.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			protestos = addOnCollection(protestos, protesto);
		}

		public void extractL040401(Row row) {
			Map<String, Object> acaoJudicial = null;
			acaoJudicial = addOnMap(acaoJudicial, "QTDACOES", StringUtils.trim(row.getFieldValue("OCORACAO")));
			acaoJudicial.put("DATAACAO", row.asTimestampSerasa("DATAACAO"));
			acaoJudicial.put("NATUREZA", StringUtils.trim(row.getFieldValue("NATU")));
			acaoJudicial.put("AVALISTA", StringUtils.getEmptyAsNull(row.getFieldValue("AVALACAO")) == null ? "N" : row.getFieldValue("AVALACAO"));
			acaoJudicial.put("MOEDA", StringUtils.trim(row.getFieldValue("MOEDACAO")));
			acaoJudicial.put("VALOR", StringUtils.trim(row.getFieldValue("VALOACAO")));
			acaoJudicial.put("DISTRITO", StringUtils.trim(row.getFieldValue("DIST")));
			acaoJudicial.put("VARA", StringUtils.trim(row.getFieldValue("VARAACAO")));
			acaoJudicial.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDAACAO")));
			acaoJudicial.put("UF", StringUtils.trim(row.getFieldValue("UFACAO")));
			acaoJudicial.put("MSGSUBJUDICE", StringUtils.trim(row.getFieldValue("MSGSUBJUDICE")));
			acaoJudicial.put("PRACASUBJUDICE", StringUtils.trim(row.getFieldValue("PRACAACO")));
			acaoJudicial.put("DISTRITOSUBJUDICE", StringUtils.trim(row.getFieldValue("DISTRACO")));
			acaoJudicial.put("VARASUBJUDICE", StringUtils.trim(row.getFieldValue("VARAACO")));
			acaoJudicial.put("DATASUBJUDICE", row.asTimestampSerasa("DATAACO"));
			acaoJudicial.put("PROCESSOSUBJUDICE", StringUtils.trim(row.getFieldValue("PROCACO")));
			acaoJudicial.put("CODNATUREZA", StringUtils.trim(row.getFieldValue("CDNATUACO")));
			acaoJudicial.put("MSGSUBJUDICE2", StringUtils.trim(row.getFieldValue("MSGSUBJUD")));

			String cidadeUF = row.getFieldValue("CIDAACAO") + "/" + row.getFieldValue("UFACAO");
			acaoJudicial.put("CIDUFACAO", cidadeUF);

			try {
				// Same rule for lawsuits, matching ACAO JUDICIAL summaries and storing their total
				// as VALORGERAL.
				if (isSocio) {
					acaoJudicial.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("ACAO JUDICIAL") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							acaoJudicial.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					acaoJudicial.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("ACAO JUDICIAL") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							acaoJudicial.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			acoesJudiciais = addOnCollection(acoesJudiciais, acaoJudicial);
		}

		public void extractL040501(Row row) {
			Map<String, Object> map = null;
			map = addOnMap(map, "QTDEOCOR", row.asBigDecimalOrZero("OCORPIE"));
			map.put("DATAOCOR", row.asTimestampSerasa("DATAPIE"));
			map.put("TIPOPIE", row.getFieldValue("TIPOPIE"));
			map.put("CNPJ", row.getFieldValue("CNPJ"));
			map.put("EMPRESAPIE", row.getFieldValue("EMPRESAPIE"));

			try {
				// Bankruptcy participation only takes CPFCNPJ according to partner mode; no
				// summary total is copied.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
				} else {
					map.put("CPFCNPJ", "00000000000000");
				}
			} catch (Exception e) {}
			particFalencias = addOnCollection(particFalencias, map);
		}

		public void extractL040601(Row row) {
			Map<String, Object> map = null;
			map = addOnMap(map, "OCORFAC", row.asBigDecimalOrZero("OCORFAC"));
			map.put("DATAFAC", row.asTimestampSerasa("DATAFAC"));
			map.put("TIPOFAC", row.getFieldValue("TIPOFAC"));
			map.put("ORIGEMFAC", row.getFieldValue("ORIGEMFAC"));
			map.put("VARAFAC", row.getFieldValue("VARAFAC"));
			map.put("CIDAFAC", row.getFieldValue("CIDAFAC"));
			map.put("UFFAC", row.getFieldValue("UFFAC"));

			try {
				// Bankruptcy or composition records follow the same partner-mode rule and copy no
				// summary total either.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
				} else {
					map.put("CPFCNPJ", "00000000000000");
				}
			} catch (Exception e) {}
			falenciaConcordata = addOnCollection(falenciaConcordata, map);
		}

		public void extractL040701(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Values are kept as trimmed text; VALOR and VALORTOTAL both come from VALODIV.
			map.put("QTDEOCORR", row.asBigDecimalOrZero("OCORDIV"));
			map.put("DTOCORR", row.asTimestampSerasa("DATADIV"));
			map.put("MODALID", StringUtils.trim(row.getFieldValue("MODALI")));
			map.put("TIPOMOEDA", StringUtils.trim(row.getFieldValue("MOEDDIV")));
			map.put("VALOR", StringUtils.trim(row.getFieldValue("VALODIV")));
			map.put("TITULO", StringUtils.trim(row.getFieldValue("TITULODIV")));
			map.put("ORIGEM", StringUtils.trim(row.getFieldValue("INSTFI")));
			map.put("LOCAL", StringUtils.trim(row.getFieldValue("LOCALDIV")));
			map.put("VALORTOTAL", StringUtils.trim(row.getFieldValue("VALODIV")));

			try {
				// Overdue debt uses the DIVIDA VENCIDA summaries. The summary total goes to
				// VALORGERAL, leaving the record's own VALORTOTAL as read.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("DIVIDA VENCIDA") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					map.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("DIVIDA VENCIDA") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			dividaVencida = addOnCollection(dividaVencida, map);
		}

		public void extractL040801(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Cheque fields are stored as read, without trimming.
			map.put("QTDEOCOR", row.getFieldValue("OCORACHEI"));
			map.put("DATAOCOR", row.asTimestampSerasa("DATAACHEI"));
			map.put("NMRCHEQUE", row.getFieldValue("CHEQUEACHEI"));
			map.put("ALIN", row.getFieldValue("ALIN"));
			map.put("QTDEBANCO", row.getFieldValue("QTDEACHEI"));
			map.put("MOEDA", row.getFieldValue("MOEDACHEI"));
			map.put("VALOR", row.getFieldValue("VALOACHEI"));
			map.put("BANCOCCF", row.getFieldValue("BANCOACHEI"));
			map.put("AGENCIACCF", row.getFieldValue("AGENCACHEI"));
			map.put("CIDACCF", row.getFieldValue("CIDAACHEI"));
			map.put("UFCCF", row.getFieldValue("UFACHEI"));
			map.put("CDNATU", row.getFieldValue("CDNATUACHEI"));
			map.put("RESERVADOSERASA", row.getFieldValue("RESERVADOSERASA"));
			// CCF is N for these records; extractL040901 adds its records to the same collection
			// with S.
			map.put("CCF", "N");

			try {
				// CHEQUE summaries supply VALORTOTAL in partner or all-zero mode, with the same
				// null handling as for protests.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("CHEQUE") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					map.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("CHEQUE") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			chequeSemFundoAchei = addOnCollection(chequeSemFundoAchei, map);
		}

        public void extractL040901(Row r) {
            Map<String, Object> map = new HashMap<>();
            map.put("QTDEOCOR", r.getFieldValue("OCOR"));
            map.put("DATAOCOR", r.asTimestampSerasa("DATACCF"));
            map.put("NMRCHEQUE", r.getFieldValue("CHEQUE"));
            map.put("QTDEBANCO", r.getFieldValue("QTDE"));
            map.put("BANCOCCF", r.getFieldValue("BANCOCCF"));
            map.put("AGENCIACCF", r.getFieldValue("AGENCCCF"));
            map.put("CIDACCF", r.getFieldValue("CIDACCF"));
            map.put("UFCCF", r.getFieldValue("UFCCF"));
            map.put("CDNATU", r.getFieldValue("CDNATUACHEI"));
            map.put("RESERVADOSERASA", r.getFieldValue("RESERVADOSERASA"));
            // S distinguishes these records from the N records of extractL040801 inside
            // chequeSemFundoAchei.
            map.put("CCF", "S");
            try{
                if (isSocio) {
                    map.put("CPFCNPJ", socioTemp);
                    for(Map<String, Object> resumo : resumos) {
                        if(resumo.get("GRUPORESUMO").equals("CHEQUE") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
                            map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
                        }
                    }
                }else{
                    map.put("CPFCNPJ", "00000000000000");
                    for(Map<String, Object> resumo : resumos) {
                        if(resumo.get("GRUPORESUMO").equals("CHEQUE") && resumo.get("CPFCNPJ").equals("00000000000000")) {
                            map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
                        }
                    }
                }
            }catch(Exception e){
            }
            chequeSemFundoAchei = addOnCollection(chequeSemFundoAchei, map);
        }

        public void extractL041000(Row r) {
            Map<String, Object> map = new HashMap<>();
            map.put("QTDOCO", r.getFieldValue("QTDOCO"));
            map.put("QTDULTOCO", r.getFieldValue("QTDULTOCO"));
            // Appended to the static totalRecheque list that extractL041001 reads.
            totalRecheque.add(map);
        }

        public void extractL041001(Row r) {
            Map<String, Object> map = new HashMap<>();
            // Each recheck line becomes one entry; DATA goes through asTimestampSerasa and the
            // other fields are kept as read.
            map.put("DATA", r.asTimestampSerasa("DATA"));
            map.put("BANCO", r.getFieldValue("BANCORECH"));
            map.put("AGENCIA", r.getFieldValue("AGENCRECH"));
            map.put("CONTACORRENTE", r.getFieldValue("CONTA"));
            map.put("DIGITOCONTA", r.getFieldValue("DGCON"));
            map.put("CHEQUEINICIAL", r.getFieldValue("CHINI"));
            map.put("CHEQUEFINAL", r.getFieldValue("CHFIN"));
            map.put("MOTIVO", r.getFieldValue("MOTIVO"));
            map.put("CONTACORRENTEDOZE", r.getFieldValue("CONTA12"));
            // Only the first element of totalRecheque is used; when the list is empty both counts
            // are stored as the text 0.
            if(totalRecheque.size() > 0) {
                Iterator<Map<String, Object>> iterator = totalRecheque.iterator();
                if (iterator.hasNext()) {
                    Map<String, Object> linha = iterator.next();
                    map.put("QTDOCO", linha.get("QTDOCO"));
                    map.put("QTDULTOCO", linha.get("QTDULTOCO"));
                }
            } else {
                map.put("QTDOCO", "0");
                map.put("QTDULTOCO", "0");
            }
            try{
                // CPFCNPJ follows partner mode like the other detail records;
                // preencheCnpjConsultado later replaces an all-zero value.
                if (isSocio) {
                    map.put("CPFCNPJ", socioTemp);
                }else{
                    map.put("CPFCNPJ", "00000000000000");
                }
            }catch(Exception e){
            }
            recheque = addOnCollection(recheque, map);
        }

        public void extractL571001(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "INSCRICAOESTADUAL", StringUtils.trim(r.getFieldValue("INSCRICAOESTADUAL")));
        }

        public void extractL080102(Row r) {
            relato = addOnMap(relato, "CODIGODERETORNO", StringUtils.trim(r.getFieldValue("CODIGODERETORNO")));
            relato.put("MENSAGEMGERENCIE", StringUtils.trim(r.getFieldValue("MENSAGEMGERENCIE")));
            relato.put("MENSAGEMCONFIE", StringUtils.trim(r.getFieldValue("MENSAGEMCONFIE")));
        }

        public void extractB001(Row r) {
            // Person registration: NOME, RG, birth date and CPF situation go into the same
            // dadosCadastrais map used for company replies.
            dadosCadastrais = addOnMap(dadosCadastrais, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
            dadosCadastrais.put("RG", StringUtils.trim(r.getFieldValue("RG")));
            dadosCadastrais.put("DATANASC", r.asTimestampSerasa("DATANASC"));
            dadosCadastrais.put("SITCPF", StringUtils.trim(r.getFieldValue("NOVASITUACAO")));
        }

        public void extractB002(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "NOMEMAE", StringUtils.trim(r.getFieldValue("NOMEMAE")));
            dadosCadastrais.put("SEXO", StringUtils.trim(r.getFieldValue("SEXO")));
            dadosCadastrais.put("TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
            dadosCadastrais.put("EMISRG", StringUtils.trim(r.getFieldValue("ORGAOEMIS")));
            dadosCadastrais.put("DTRG", r.asTimestampSerasa("DATAEMIS"));
            dadosCadastrais.put("UFRG", StringUtils.trim(r.getFieldValue("UFEMISSOR")));
        }

        public void extractB003(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTADOCIVIL")));
            dadosCadastrais.put("NRODEPENDENTES", r.asBigDecimal("DEPEND"));
            dadosCadastrais.put("ESCOLARIDADE", StringUtils.trim(r.getFieldValue("ESCOLAR")));
            dadosCadastrais.put("MUNNASC", StringUtils.trim(r.getFieldValue("MUNNASC")));
            dadosCadastrais.put("UFNASC", StringUtils.trim(r.getFieldValue("UFNASC")));
            if (r.getFieldValue("CPFCONJUGE") != null) {
                // The spouse's CPF is formatted with the F variant of formataCgcCpf.
                dadosCadastrais.put("CPFCONJUGE", StringUtils.formataCgcCpf("F", r.getFieldValue("CPFCONJUGE")));
            }
            if(r.getFieldValue("DDDRES") != null && r.getFieldValue("FONERES") != null) {
                dadosCadastrais.put("DDDRES", String.valueOf(r.asBigDecimal("DDDRES")));
                dadosCadastrais.put("FONERES", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDRES")) + String.valueOf(r.asBigDecimal("FONERES"))));
            }
            if(r.getFieldValue("DDDCOML") != null && r.getFieldValue("FONECOML") != null) {
                dadosCadastrais.put("DDDCOM", String.valueOf(r.asBigDecimal("DDDCOML")));
                dadosCadastrais.put("FONECOM", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDCOML")) + String.valueOf(r.asBigDecimal("FONECOML"))));
            }
            if(r.getFieldValue("DDDCEL") != null && r.getFieldValue("CELULAR") != null) {
                // String.valueOf on a null BigDecimal yields the text null. That case is logged,
                // DDDCEL is left unset and the mobile number is formatted without a DDD.
                String dddCel = String.valueOf(r.asBigDecimal("DDDCEL"));
                if("null".equals(dddCel)){
                    System.out.println("ProcessadorSerasa -> Falha ao processar DDDCEL -> "+r.getFieldValue("DDDCEL"));
                    dddCel = "";
                }else{
                    dadosCadastrais.put("DDDCEL", dddCel);
                }
                dadosCadastrais.put("CELULAR", StringUtils.formataTelefone3(dddCel + String.valueOf(r.asBigDecimal("CELULAR"))));
            }
            dadosCadastrais.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
        }

        public void extractB004(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
            dadosCadastrais.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
            dadosCadastrais.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
            dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
            dadosCadastrais.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
            // The residence start date is stored as dd/MM/yyyy text rather than as a timestamp.
            if(r.asTimestampSerasa("DESDE") != null) {
                dadosCadastrais.put("DTRESIDECIA", DDMMYYYY.format(r.asTimestampSerasa("DESDE")));
            }
        }

        public void extractB005(Row r) {
            // B005, B006, B011, B013, B014, B015, B054 and B280 all add keys to the single bureau
            // map, which is saved as one row without SEQUENCIA.
            bureau = addOnMap(bureau, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
            bureau.put("RENDA", StringUtils.trim(r.getFieldValue("RENDA")));
            bureau.put("CTSERIE", StringUtils.trim(r.getFieldValue("CTSERIE")));
            bureau.put("NUMCT", StringUtils.trim(r.getFieldValue("NUMCT")));
        }

        public void extractB006(Row r) {
            bureau = addOnMap(bureau, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
            // DTADMISSAO is stored as trimmed text, not a timestamp.
            bureau.put("DTADMISSAO", StringUtils.trim(r.getFieldValue("DESDE")));
            bureau.put("PROFISSAO", StringUtils.trim(r.getFieldValue("PROFISSAO")));
            bureau.put("CARGO", StringUtils.trim(r.getFieldValue("CARGO")));
        }

        public void extractB011(Row r) {
            // Two personal references, each with name, DDD, phone and extension, all as trimmed
            // text.
            bureau = addOnMap(bureau, "REFPESSOAL1", StringUtils.trim(r.getFieldValue("PESSOA1")));
            bureau.put("REFDDD1", StringUtils.trim(r.getFieldValue("DDD1")));
            bureau.put("REFFONE1", StringUtils.trim(r.getFieldValue("FONE1")));
            bureau.put("REFRAMAL1", StringUtils.trim(r.getFieldValue("RAMAL1")));
            bureau.put("REFPESSOAL2", StringUtils.trim(r.getFieldValue("PESSOA2")));
            bureau.put("REFDDD2", StringUtils.trim(r.getFieldValue("DDD2")));
            bureau.put("REFFONE2", StringUtils.trim(r.getFieldValue("FONE2")));
            bureau.put("REFRAMAL2", StringUtils.trim(r.getFieldValue("RAMAL2")));
        }

        public void extractB012(Row r) {
            Map<String, Object> refBancaria = null;
            // Each bank reference becomes its own row; DTABERTURA keeps the trimmed DESDE text.
            refBancaria = addOnMap(refBancaria, "BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
            refBancaria.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
            refBancaria.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
            refBancaria.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
            refBancaria.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
            refBancaria.put("FONE", StringUtils.trim(r.getFieldValue("FONE")));
            refBancaria.put("DTABERTURA", StringUtils.trim(r.getFieldValue("DESDE")));
            referenciasBancarias = addOnCollection(referenciasBancarias, refBancaria);
        }

        public void extractB013(Row r) {
            bureau = addOnMap(bureau, "BANCO1CHQESP", StringUtils.trim(r.getFieldValue("BANCO1")));
            bureau.put("LIMITE1CHQESP", StringUtils.trim(r.getFieldValue("LIMITE1")));
            bureau.put("BANCO2CHQESP", StringUtils.trim(r.getFieldValue("BANCO2")));
            bureau.put("LIMITE2CHQESP", StringUtils.trim(r.getFieldValue("LIMITE2")));
        }

        public void extractB014(Row r) {
            bureau = addOnMap(bureau, "CCBANCO1", StringUtils.trim(r.getFieldValue("BANCO1")));
            bureau.put("CCBANDEIRA1", StringUtils.trim(r.getFieldValue("BANDEIRA1")));
            bureau.put("CCBANCO2", StringUtils.trim(r.getFieldValue("BANCO2")));
            bureau.put("CCBANDEIRA2", StringUtils.trim(r.getFieldValue("BANDEIRA2")));
            bureau.put("CCOUTREMIS", StringUtils.trim(r.getFieldValue("OUTREMIS")));
            bureau.put("CCBANDEIRA3", StringUtils.trim(r.getFieldValue("BANDEIRA3")));
            bureau.put("CCTIPOSEGURO", StringUtils.trim(r.getFieldValue("TIPOSEGCC")));
        }

        public void extractB015(Row r) {
            bureau = addOnMap(bureau, "TIPOSEG", StringUtils.trim(r.getFieldValue("TIPOSEG")));
            bureau.put("TIPOSEG2", StringUtils.trim(r.getFieldValue("TIPOSEG2")));
            bureau.put("TIPOSEG3", StringUtils.trim(r.getFieldValue("TIPOSEG3")));
            bureau.put("TIPOSEG4", StringUtils.trim(r.getFieldValue("TIPOSEG4")));
            bureau.put("TIPOSEG5", StringUtils.trim(r.getFieldValue("TIPOSEG5")));
        }

        public void extractB051(Row r) {
            // B051, B052 and B053 fill the single outraAtividade map, saved as one row with a
            // SEQUENCIA.
            outraAtividade = addOnMap(outraAtividade, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
            outraAtividade.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
        }

        public void extractB052(Row r) {
            outraAtividade = addOnMap(outraAtividade, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDER")));
            outraAtividade.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
            outraAtividade.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
        }

        public void extractB053(Row r) {
            outraAtividade = addOnMap(outraAtividade, "TELEFONE", StringUtils.trim(r.getFieldValue("TELOUT")));
            outraAtividade.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
            outraAtividade.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
        }

        public void extractB054(Row r) {
            bureau = addOnMap(bureau, "OUTRRENDA", StringUtils.trim(r.getFieldValue("OUTRRENDA")));
            bureau.put("PERIODIC", StringUtils.trim(r.getFieldValue("PERIODIC")));
            bureau.put("ORIGEM1", StringUtils.trim(r.getFieldValue("ORIGEM1")));
            bureau.put("ORIGEM2", StringUtils.trim(r.getFieldValue("ORIGEM2")));
            bureau.put("RENDAFAML", StringUtils.trim(r.getFieldValue("RENDAFAML")));
            bureau.put("FAMILIAR1", StringUtils.trim(r.getFieldValue("ORIGFML")));
            bureau.put("FAMILIAR2", StringUtils.trim(r.getFieldValue("ORIGFML2")));
        }

        public void extractB081(Row r) {
            Map<String, Object> veiculo = null;
            // Each vehicle line becomes one row; every value is kept as trimmed text.
            veiculo = addOnMap(veiculo, "MARCAVEIC", StringUtils.trim(r.getFieldValue("MARCAVEIC")));
            veiculo.put("MODELOVEIC", StringUtils.trim(r.getFieldValue("MODELOVEIC")));
            veiculo.put("ANOVEIC", StringUtils.trim(r.getFieldValue("ANOVEIC")));
            veiculo.put("PLACAVEIC", StringUtils.trim(r.getFieldValue("PLACAVEIC")));
            veiculo.put("VLPREST", StringUtils.trim(r.getFieldValue("VLPREST")));
            veiculo.put("PRESTRESTVEIC", StringUtils.trim(r.getFieldValue("PRESTREST")));
            veiculo.put("SEGVEIC", StringUtils.trim(r.getFieldValue("SEGVEIC")));
            veiculo.put("VENCTO", StringUtils.trim(r.getFieldValue("VENCTO")));
            veiculos = addOnCollection(veiculos, veiculo);
        }

        public void extractB082(Row r) {
            Map<String, Object> imovel = null;
            imovel = addOnMap(imovel, "DESCRICAO", StringUtils.trim(r.getFieldValue("TIPODEBEM")));
            imovel.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
            imovel.put("UF", StringUtils.trim(r.getFieldValue("UF")));
            // Property amounts use asBigDecimal so they are saved as numbers, unlike the vehicle
            // values.
            imovel.put("VLMERCADO", r.asBigDecimal("VLMERCADO"));
            imovel.put("VLRPRESTACAO", r.asBigDecimal("PRESTMES"));
            imovel.put("PRESTREST", r.asBigDecimal("PRESTREST"));
            imovel.put("OUTRINFORM", StringUtils.trim(r.getFieldValue("OUTRINFORM")));
            imoveis = addOnCollection(imoveis, imovel);
        }

        public void extractB083(Row r) {
            Map<String, Object> bem = null;
            bem = addOnMap(bem, "OUTRBEM", StringUtils.trim(r.getFieldValue("OUTRBEM")));
            outrosBens = addOnCollection(outrosBens, bem);
        }

        public void extractB280(Row r) {
            // Bureau score: message, points, return code, score type and rate are added to the
            // bureau map alongside its other keys.
            bureau = addOnMap(bureau, "RCSMSGFRASE", StringUtils.trim(r.getFieldValue("MENSAGEM")));
            bureau.put("RCSFATOR", r.asBigDecimalOrZero("PONTUACAO"));
            bureau.put("CODIGODERETORNO", StringUtils.trim(r.getFieldValue("CODIGOM")));
            bureau.put("TIPOSCORE", StringUtils.trim(r.getFieldValue("TIPO")));
            bureau.put("TAXA", StringUtils.trim(r.getFieldValue("TAXA")));
        }

        public void extractB376(Row r) {
            Map<String, Object> docRoubExtr = null;
            docRoubExtr = addOnMap(docRoubExtr, "TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
            docRoubExtr.put("DESCTPDOC", StringUtils.trim(r.getFieldValue("DESCTPDOC")));
            docRoubExtr.put("NRODOC", StringUtils.trim(r.getFieldValue("NRODOC")));
            docRoubExtr.put("DATAOCORR", StringUtils.trim(r.getFieldValue("DATAOCORR")));
            docRoubExtr.put("MOTIVOOCORR", StringUtils.trim(r.getFieldValue("MOTIVOOCORR")));
            docRoubExtr.put("DDDCONTATO", StringUtils.trim(r.getFieldValue("DDDCONTATO")));
            docRoubExtr.put("FONECONTATO", StringUtils.trim(r.getFieldValue("FONECONTATO")));
            docRoubasFurtadosExtraviados = addOnCollection(docRoubasFurtadosExtraviados, docRoubExtr);
        }

		public void extractB352(Row r) {
			Map<String, Object> partSocietaria = null;

			partSocietaria = addOnMap(partSocietaria, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			partSocietaria.put("CNPJ", StringUtils.trim(r.getFieldValue("CNPJ")));
			partSocietaria.put("PARTIC", StringUtils.trim(r.getFieldValue("PARTIC")));
			partSocietaria.put("ESTADO", StringUtils.trim(r.getFieldValue("ESTADO")));
			partSocietaria.put("SITUACAO", StringUtils.trim(r.getFieldValue("SITUACAO")));
			partSocietaria.put("DTINIPARTIC", r.asTimestampSerasa("DTINIPARTIC"));
			partSocietaria.put("DTULTATU", r.asTimestampSerasa("DTULTATU"));
			participacaoSocietaria = addOnCollection(participacaoSocietaria, partSocietaria);
		}

		public void extractB353(Row r) {
			// Single-row cheque credit detail with totals and per-month counts, saved with a
			// SEQUENCIA through the six-argument overload.
			detalheConsultaCredCheque = addOnMap(detalheConsultaCredCheque, "QTDETOTALCRED",
					r.asBigDecimal("QTDETOTALCRED"));
			detalheConsultaCredCheque.put("QTDEMES1CRED", r.asBigDecimal("QTDEMES1CRED"));
			detalheConsultaCredCheque.put("QTDEMES2CRED", r.asBigDecimal("QTDEMES2CRED"));
			detalheConsultaCredCheque.put("QTDEMES3CRED", r.asBigDecimal("QTDEMES3CRED"));
			detalheConsultaCredCheque.put("QTDETOTALCHEQ", r.asBigDecimal("QTDETOTALCHEQ"));
			detalheConsultaCredCheque.put("QTDEATUALCHEQ", r.asBigDecimal("QTDEATUALCHEQ"));
			detalheConsultaCredCheque.put("QTDEMES1CHEQ", r.asBigDecimal("QTDEMES1CHEQ"));
			detalheConsultaCredCheque.put("QTDEMES2CHEQ", r.asBigDecimal("QTDEMES2CHEQ"));
			detalheConsultaCredCheque.put("QTDEMES3CHEQ", r.asBigDecimal("QTDEMES3CHEQ"));
		}

		public void extractB354(Row r) {
			Map<String, Object> consultas = null;

			consultas = addOnMap(consultas, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			consultas.put("MODALIDADE", StringUtils.trim(r.getFieldValue("MODALIDADE")));
			consultas.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			consultas.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			consultaCreditoCheque = addOnCollection(consultaCreditoCheque, consultas);
		}

		public void extractB373(Row r) {
			Map<String, Object> recheque = null;

			// This local map named recheque is unrelated to the recheque field; it is appended to
			// chequeRecheque.
			recheque = addOnMap(recheque, "NOMECORRENT", StringUtils.trim(r.getFieldValue("NOMECORRENT")));
			recheque.put("DTABERTURADACTA", StringUtils.trim(r.getFieldValue("DTABERTURADACTA")));
			recheque.put("MSGSITUACTA", StringUtils.trim(r.getFieldValue("MSGSITUACTA")));
			recheque.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			recheque.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			recheque.put("CTACORRENTE", StringUtils.trim(r.getFieldValue("CTACORRENTE")));
			recheque.put("CHQINICIAL", StringUtils.trim(r.getFieldValue("CHQINICIAL")));
			recheque.put("CHQFINAL", StringUtils.trim(r.getFieldValue("CHQFINAL")));
			recheque.put("MOTIVO", StringUtils.trim(r.getFieldValue("MOTIVO")));
			chequeRecheque = addOnCollection(chequeRecheque, recheque);
		}

		public void extractB355(Row r) {
			Map<String, Object> sustacao = null;

			sustacao = addOnMap(sustacao, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			sustacao.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			sustacao.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			sustacao.put("CONTACORR", StringUtils.trim(r.getFieldValue("CONTACORR")));
			sustacao.put("CHINICIAL", StringUtils.trim(r.getFieldValue("CHINICIAL")));
			sustacao.put("CHFINAL", StringUtils.trim(r.getFieldValue("CHFINAL")));
			sustacao.put("MOTIVOSUSTA", StringUtils.trim(r.getFieldValue("MOTIVOSUSTA")));
			sustacao.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			contumanciaSustacao = addOnCollection(contumanciaSustacao, sustacao);
		}

		/**
		 * B357, B359, B361, B363, B365 and B367 share one layout handled by
		 * extractResumoConcentre, each appending one map to resumoConcentre.
		 */
		public void extractB357(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB359(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB361(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB363(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB365(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB367(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB358(Row r) {
			Map<String, Object> map = null;

			// Detail rows of the concentrated summary: the occurrence date becomes a timestamp,
			// the rest trimmed text, one row per line.
			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("SIGLAMOD", StringUtils.trim(r.getFieldValue("SIGLAMOD")));
			map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRATO")));
			map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			map.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			map.put("CODBANCO", StringUtils.trim(r.getFieldValue("CODBANCO")));
			map.put("SUBJUDX", StringUtils.trim(r.getFieldValue("SUBJUDX")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			detalhePendPagamento = addOnCollection(detalhePendPagamento, map);
		}

		public void extractB360(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("NUMCHEQUE", StringUtils.trim(r.getFieldValue("NUMCHEQUE")));
			map.put("ALINEA", StringUtils.trim(r.getFieldValue("ALINEA")));
			map.put("QTDE", StringUtils.trim(r.getFieldValue("QTDE")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			map.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			map.put("TIPOCONTA", StringUtils.trim(r.getFieldValue("TIPOCONTA")));
			map.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
			detalheChequeSemFundo = addOnCollection(detalheChequeSemFundo, map);
		}

		public void extractB362(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("CARTORIO", StringUtils.trim(r.getFieldValue("CARTORIO")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			// DTPROT keeps the trimmed DATA text, next to the DTORRR-style DTOCORR timestamp
			// above.
			map.put("DTPROT", StringUtils.trim(r.getFieldValue("DATA")));
			detalheProtesto = addOnCollection(detalheProtesto, map);
		}

		public void extractB364(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATUREZA")));
			map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("DISTRIBUID", StringUtils.trim(r.getFieldValue("DISTRIBUID")));
			map.put("VARA", StringUtils.trim(r.getFieldValue("VARA")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			detalheAcoesJudiciais = addOnCollection(detalheAcoesJudiciais, map);
		}

		public void extractB366(Row r) {
			Map<String, Object> map = null;

			// Unlike the other detail records, DATAOCOR here is stored as trimmed text, not a
			// timestamp.
			map = addOnMap(map, "DATAOCOR", StringUtils.trim(r.getFieldValue("DATAOCOR")));
			map.put("TIPOOCOR", StringUtils.trim(r.getFieldValue("TIPOOCOR")));
			map.put("CNPJPIE", StringUtils.trim(r.getFieldValue("CNPJPIE")));
			map.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			map.put("TOTALOCOR", StringUtils.trim(r.getFieldValue("TOTALOCOR")));
			map.put("QUALIF", StringUtils.trim(r.getFieldValue("QUALIF")));
			map.put("VARACIVIL", StringUtils.trim(r.getFieldValue("VARACIVIL")));
			detalheFalencias = addOnCollection(detalheFalencias, map);
		}

		public void extractB368(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("MODALID", StringUtils.trim(r.getFieldValue("MODALID")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("TITULO", StringUtils.trim(r.getFieldValue("TITULO")));
			map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			map.put("LOCAL", StringUtils.trim(r.getFieldValue("LOCAL")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			detalheDividaVencida = addOnCollection(detalheDividaVencida, map);
		}

		public void extractB3701(Row r) {
			// Starts a new alternate address. With DDD and number the phone is formatted from
			// both; a number without DDD is stored as a number.
			endTelAlt = null;
			endTelAlt = addOnMap(endTelAlt, "DDDDOTEL", r.asBigDecimal("DDDDOTEL"));
			if (r.getFieldValue("DDDDOTEL") != null && r.getFieldValue("NROFONE") != null) {
				endTelAlt.put("NROFONE", StringUtils.trim(StringUtils.formataTelefone3(
						String.valueOf(r.asBigDecimal("DDDDOTEL")) + String.valueOf(r.asBigDecimal("NROFONE")))));
			} else if (r.getFieldValue("DDDDOTEL") == null && r.getFieldValue("NROFONE") != null) {
				endTelAlt.put("NROFONE", r.asBigDecimal("NROFONE"));
			}
			endTelAlt.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
			endTelAlt.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			endTelAlt.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
		}

		public void extractB3702(Row r) {
			// Completes the address started by extractB3701 and appends it; without a preceding
			// B3701, addOnMap starts a new map.
			endTelAlt = addOnMap(endTelAlt, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			endTelAlt.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			endTelAlt.put("NOME", StringUtils.trim(r.getFieldValue("NOME")));
			endTelAlternativos = addOnCollection(endTelAlternativos, endTelAlt);
		}

		private void extractResumoConcentre(Row r) {

			// Month numbers 01 to 12 mapped to three-letter abbreviations for the PERIODO text.
			Map<String, String> meses = new HashMap<String, String>();
			meses.put("01", "JAN");
			meses.put("02", "FEV");
			meses.put("03", "MAR");
			meses.put("04", "ABR");
			meses.put("05", "MAI");
			meses.put("06", "JUN");
			meses.put("07", "JUL");
			meses.put("08", "AGO");
			meses.put("09", "SET");
			meses.put("10", "OUT");
			meses.put("11", "NOV");
			meses.put("12", "DEZ");

			Map<String, Object> resumo = null;
			resumo = addOnMap(resumo, "QTDETOTAL", r.asBigDecimal("QTDETOTAL"));
			resumo.put("DESCRICAO", StringUtils.trim((r.getFieldValue("DESCRICAO"))));
			String dataMenor = r.getFieldValue("DATAMENOR");
			// DATAMENOR and DATAMAIOR are read as a four-digit year followed by the month key. A
			// month key outside the table makes meses.get return null, which is concatenated as
			// the text null.
			String anoMenor = dataMenor.substring(0, 4);
			String mesMenor = meses.get(dataMenor.substring(4, dataMenor.length()));

			String dataMaior = r.getFieldValue("DATAMAIOR");
			String anoMaior = dataMaior.substring(0, 4);
			String mesMaior = meses.get(dataMaior.substring(4, dataMaior.length()));
			// PERIODO reads month/year a month/year, e.g. JAN/year a MAR/year.
			resumo.put("PERIODO", mesMenor + "/" + anoMenor + " a " + mesMaior + "/" + anoMaior);

			resumo.put("DATAMENOR", StringUtils.trim(r.getFieldValue("DATAMENOR")));
			resumo.put("DATAMAIOR", StringUtils.trim(r.getFieldValue("DATAMAIOR")));
			resumo.put("VLRULTIMA", r.asBigDecimal("VLRULTIMA"));
			resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			// UF is copied only when the row has that field, since the six layouts do not all
			// carry it.
			if (r.contains("UF")) {
				resumo.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			}
			resumoConcentre = addOnCollection(resumoConcentre, resumo);
		}

		/**
		 * IP20RTMI, IP20RTME and IP20RTMC fill msgConsultas the same way; any of them makes
		 * salvarRegistros save only the message row.
		 */
		public void extractIP20RTMI(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		public void extractIP20RTME(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		public void extractIP20RTMC(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		public void extractF900SPF3000(Row r) {
			// Each SPF3 extractor overwrites anotacoesConsultaSPC with a fresh map before
			// appending it, so no two records share a map.
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "000");
			anotacoesConsultaSPC.put("TIPO", StringUtils.trim(r.getFieldValue("TIPO")));
			anotacoesConsultaSPC.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			collectionF900 = addOnCollection(collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900BPRD0(Row r) {
			// Estimated income: SUBTIPO 0 carries the message and SUBTIPO 1 the RENDA value under
			// FATOR.
			Map<String, Object> rendaEstimada = new HashMap<String, Object>();

			rendaEstimada = addOnMap(rendaEstimada, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			rendaEstimada.put("CODFEAT", "BPRD");
			rendaEstimada.put("SUBTIPO", "0");
			rendaEstimada.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MSG")));
			collectionF900 = addOnCollection(collectionF900, rendaEstimada);
		}

		public void extractF900BPRD1(Row r) {
			Map<String, Object> rendaEstimada = new HashMap<String, Object>();

			rendaEstimada = addOnMap(rendaEstimada, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			rendaEstimada.put("CODFEAT", "BPRD");
			rendaEstimada.put("SUBTIPO", "1");
			rendaEstimada.put("FATOR", r.asBigDecimalOrZero("RENDA"));
			collectionF900 = addOnCollection(collectionF900, rendaEstimada);
		}

		public void extractF900BPDC001(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();

			// BPDC subtypes 001, 002, 003 and 099 each add one map with the grade, messages,
			// approval flag or count their line carries.
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "001");
			recomendaCredito.put("GRAUAPROV", StringUtils.trim(r.getFieldValue("GRAUAPV")));
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPV1")));
			collectionF900 = addOnCollection(collectionF900, recomendaCredito);
		}

		public void extractF900BPDC002(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "002");
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPV2")));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900BPDC003(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "003");
			recomendaCredito.put("APROVADO", StringUtils.trim(r.getFieldValue("FLAGAPVREPR")));
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPVREPR")));
			recomendaCredito.put("QTDAPROVREPROV", r.asBigDecimalOrZero("QTDE"));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900BPDC099(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "099");
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENS")));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900SPF3001(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "001");
			anotacoesConsultaSPC.put("DTINC", r.asTimestampSerasa("DATINC"));
			anotacoesConsultaSPC.put("DTVENC", r.asTimestampSerasa("DATVEN"));
			anotacoesConsultaSPC.put("TIPO", StringUtils.trim(r.getFieldValue("TPOPER")));
			anotacoesConsultaSPC.put("NUMCON", StringUtils.trim(r.getFieldValue("NUMCON")));
			// VLRTOT takes VLRDEB here, VRTOT in subtype 004 and VLRULTIMA in subtype 005, so the
			// column holds a different amount per subtype.
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VLRDEB"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);

		}

		public void extractF900SPF3002(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "002");
			anotacoesConsultaSPC.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
			anotacoesConsultaSPC.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			anotacoesConsultaSPC.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3003(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "003");
			anotacoesConsultaSPC.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3004(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "004");
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VRTOT"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3005(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "005");
			anotacoesConsultaSPC.put("QUANTIDADE", r.asBigDecimalOrZero("QTDETOTAL"));
			anotacoesConsultaSPC.put("REFMEN", StringUtils.trim(r.getFieldValue("DATAMEN")));
			anotacoesConsultaSPC.put("REFMAI", StringUtils.trim(r.getFieldValue("DATAMAI")));
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VLRULTIMA"));
			anotacoesConsultaSPC.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			anotacoesConsultaSPC.put("DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3006(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "006");
			anotacoesConsultaSPC.put("DTPROC", r.asTimestampSerasa("DATCON"));
			anotacoesConsultaSPC.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
			anotacoesConsultaSPC.put("CNPJASS", StringUtils.trim(r.getFieldValue("CNPJASS")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3007(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "007");
			anotacoesConsultaSPC.put("QUANTIDADE", r.asBigDecimalOrZero("QTDETOTAL"));
			anotacoesConsultaSPC.put("REFATUAL", StringUtils.trim(r.getFieldValue("DATAATUAL")));
			anotacoesConsultaSPC.put("QUANTATUAL", r.asBigDecimalOrZero("QTDEATUAL"));
			anotacoesConsultaSPC.put("QUANTMES1", r.asBigDecimalOrZero("QTDEMES1"));
			anotacoesConsultaSPC.put("QUANTMES2", r.asBigDecimalOrZero("QTDEMES2"));
			anotacoesConsultaSPC.put("QUANTMES3", r.asBigDecimalOrZero("QTDEMES3"));
			anotacoesConsultaSPC.put("QUANTMES4", r.asBigDecimalOrZero("QTDEMES4"));
			anotacoesConsultaSPC.put("QUANTMES5", r.asBigDecimalOrZero("QTDEMES5"));
			anotacoesConsultaSPC.put("QUANTMES6", r.asBigDecimalOrZero("QTDEMES6"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900BPPG0(Row r) {
			// capacidadePagamento is replaced on each call; the appended map is the one that gets
			// saved.
			this.capacidadePagamento = null;
			this.capacidadePagamento = addOnMap(this.capacidadePagamento, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.capacidadePagamento.put("CODFEAT", "BPPG");
			this.capacidadePagamento.put("SUBTIPO", "0");
			this.capacidadePagamento.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.capacidadePagamento);
		}

		public void extractF900BPPG1(Row r) {
			this.capacidadePagamento = null;
			this.capacidadePagamento = addOnMap(this.capacidadePagamento, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.capacidadePagamento.put("CODFEAT", "BPPG");
			this.capacidadePagamento.put("SUBTIPO", "1");
			this.capacidadePagamento.put("CAPACIDADE", r.asBigDecimalOrZero("CAPACIDADE"));
			this.collectionF900 = addOnCollection(this.collectionF900, this.capacidadePagamento);
		}

		public void extractF900RKP9001(Row r) {
			this.riscoCreditoPerfil = null;
			this.riscoCreditoPerfil = addOnMap(this.riscoCreditoPerfil, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.riscoCreditoPerfil.put("CODFEAT", "RKP9");
			this.riscoCreditoPerfil.put("SUBTIPO", "001");
			// RKP9 stores the processing date, PRINAD and MEDIA under subtype 001.
			this.riscoCreditoPerfil.put("DTPROC", r.asTimestampSerasa("DATA"));
			this.riscoCreditoPerfil.put("PRINAD", r.asBigDecimalOrZero("PRINAD"));
			this.riscoCreditoPerfil.put("MEDIA", StringUtils.trim(r.getFieldValue("MEDIA")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.riscoCreditoPerfil);
		}

		public void extractF900BPPG009(Row r) {
			this.riscoCreditoPerfil = null;
			this.riscoCreditoPerfil = addOnMap(this.riscoCreditoPerfil, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.riscoCreditoPerfil.put("CODFEAT", "BPPG");
			this.riscoCreditoPerfil.put("SUBTIPO", "009");
			this.riscoCreditoPerfil.put("CODRET", r.asBigDecimalOrZero("CODRET"));
			this.riscoCreditoPerfil.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.riscoCreditoPerfil);
		}

		public void extractT999(Row r) {
			String msg = StringUtils.trim(r.getFieldValue("MENSAGEM"));
			// A T999 message other than normal termination makes msgConsultas non-null, so
			// salvarRegistros saves only that row.
			if (!msg.contains("PROCESSO ENCERRADO NORMALMENTE")) {
				this.msgConsultas = addOnMap(this.msgConsultas, "CODOPCAO", "T999");
				this.msgConsultas.put("MSG", msg);
				this.msgConsultas.put("CODMSG", r.asBigDecimal("CODIGO"));
			}
		}

		/**
		 * Reads CODCONS, falling back to CODFEAT when absent, and converts the trimmed text with
		 * FEATUREF900.valueOf, which throws IllegalArgumentException for any name outside the five
		 * constants.
		 */
		private FEATUREF900 getFeatureF900(Row r) throws IllegalArgumentException {
			String featureStr = r.getFieldValue("CODCONS"); // Quando for feature
			if (featureStr == null) {
				featureStr = r.getFieldValue("CODFEAT");// Quando for F900
			}
			return FEATUREF900.valueOf(StringUtils.trim(featureStr));
		}

		/**
		 * Parses yyyyMMddHHmmss first; any failure retries with ddMMyyyyHH:mm:ss, whose
		 * ParseException then reaches the extractor.
		 */
		private Timestamp montaFieldDataHora(final String dataHora) throws ParseException {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			Timestamp timeConvert = null;
			try {
				timeConvert = new Timestamp(sf.parse(dataHora).getTime());
			} catch (Exception ignore) {
				SimpleDateFormat sf2 = new SimpleDateFormat("ddMMyyyyHH:mm:ss");
				timeConvert = new Timestamp(sf2.parse(dataHora).getTime());
			}
			return timeConvert;
		}

		/**
		 * Creates the map if needed and joins the new value to an existing String value with
		 * joinner. The old value is cast to String, so the key must not hold another type.
		 */
		private Map<String, Object> concatOnMap(Map<String, Object> map, String key, String value, String joinner) {
			if (map == null) {
				map = new HashMap<String, Object>();
			}
			final String oldValue = (String) map.get(key);
			if (oldValue != null) {
				value = oldValue + joinner + value;
			}
			map.put(key, value);
			return map;
		}

		/**
		 * Creates the map lazily and returns it; callers must store the return value, or a null
		 * field stays null.
		 */
		private Map<String, Object> addOnMap(Map<String, Object> map, String key, Object value) {
			if (map == null) {
				map = new HashMap<String, Object>();
			}
			map.put(key, value);
			return map;
		}

		/**
		 * Same lazy pattern for collections; the ArrayList keeps records in the order their lines
		 * arrived.
		 */
		private Collection<Map<String, Object>> addOnCollection(Collection<Map<String, Object>> collection,
				Map<String, Object> map) {
			if (collection == null) {
				collection = new ArrayList<Map<String, Object>>();
			}
			collection.add(map);
			return collection;
		}

		/**
		 * Default overload: it always adds a generated SEQUENCIA column.
		 */
		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map,
				String table, String entityName, BigDecimal nuConsulta) throws Exception {

			saveAtDatabase(jdbc, dwfEntityFacade, map, table, entityName, nuConsulta, true);

		}

		/**
		 * Builds and runs one INSERT from a map: NUCONSULTA first, then SEQUENCIA when
		 * hasSequencia, then one column per map key with its value bound in the same order. A null
		 * or empty map writes nothing.
		 */
		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map,
				String table, String entityName, BigDecimal nuConsulta, boolean hasSequencia) throws Exception {
			StringBuffer fields = new StringBuffer();
			Collection<Object> parameters = new ArrayList<Object>();
			NativeSql sql = null;
			try {
				if (map != null && !map.isEmpty()) {
					StringBuffer values = new StringBuffer();
					fields.append("NUCONSULTA, ");
					values.append("?, ");
					parameters.add(nuConsulta);

					// The value object with NUCONSULTA set is handed through the key event to
					// SequenceKeyGen on the entity's SEQUENCIA field.
					if (hasSequencia) {
						// GERANDO VALOR PARA SEQUENCIA

						DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
						vo.setProperty("NUCONSULTA", nuConsulta);

						EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
						KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(),
								(EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName()
										.get("SEQUENCIA"),
								dao);

						BigDecimal sequencia = (BigDecimal) keyGen
								.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
						fields.append("SEQUENCIA, ");
						values.append("?, ");
						parameters.add(sequencia);
					}

					// Columns and placeholders are added in the same iteration, so they always
					// line up even though HashMap order is unspecified. Example: a map with RAZAO
					// and CNPJ and a sequence gives INSERT INTO T ( NUCONSULTA, SEQUENCIA,
					// RAZAO,CNPJ ) VALUES ( ?, ?, ?,? ). Map keys must therefore be column names
					// of the table.
					Iterator<Map.Entry<String, Object>> ite = map.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Object> entry = ite.next();
						fields.append(entry.getKey());
						values.append("?");
						parameters.add(entry.getValue());

						if (ite.hasNext()) {
							fields.append(",");
							values.append(",");
						}
					}

					sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO ");
					sql.appendSql(table);
					sql.appendSql(" ( ").appendSql(fields.toString()).appendSql(" )");
					sql.appendSql(" VALUES ( ").appendSql(values.toString()).appendSql(" )");
					sql.addParameter(parameters);

					sql.executeUpdate();
				}
			} finally {
				// Releases the statement even when the INSERT throws.
				NativeSql.releaseResources(sql);
			}
		}
	}

	/**
	 * Replaces the all-zero CPFCNPJ with the queried document in eight collections; any exception
	 * is printed and swallowed so saving goes on with the values as they are.
	 */
	private void preencheCnpjConsultado(String cpfCnpj){
		try{
			info.resumos = preencheCnpjConsultado(cpfCnpj, info.resumos);
			info.acoesJudiciais = preencheCnpjConsultado(cpfCnpj, info.acoesJudiciais);
			info.dividaVencida = preencheCnpjConsultado(cpfCnpj, info.dividaVencida);		
			info.chequeSemFundoAchei = preencheCnpjConsultado(cpfCnpj, info.chequeSemFundoAchei);
			info.recheque = preencheCnpjConsultado(cpfCnpj, info.recheque);
			info.particFalencias = preencheCnpjConsultado(cpfCnpj, info.particFalencias);
			info.falenciaConcordata = preencheCnpjConsultado(cpfCnpj, info.falenciaConcordata);
			info.protestos = preencheCnpjConsultado(cpfCnpj, info.protestos);
		}catch(Exception e){
			e.printStackTrace();
			/* Sem propagação de erro */
		}		
	}

	/**
	 * Rewrites only entries whose CPFCNPJ equals the all-zero value, and only when cpfCnpj is
	 * non-empty; returns the same collection, possibly null.
	 */
	private Collection<Map<String, Object>> preencheCnpjConsultado(String cpfCnpj, Collection<Map<String, Object>> collection) {
		if(collection != null && !collection.isEmpty()){
			if(cpfCnpj.length() > 0){
				for(Map<String, Object> item : collection){
					if(item.get("CPFCNPJ").equals("00000000000000")){
						item.put("CPFCNPJ", cpfCnpj);
					}
				}
			}
		}
		return collection;
	}

	/**
	 * Writes one row per map, each with its own SEQUENCIA; a null or empty collection writes
	 * nothing.
	 */
	private void buildSaveRegistry(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, Collection<Map<String, Object>> registros, String tabela, String entityName, BigDecimal nuConsulta) throws Exception {
		if(registros!=null && !registros.isEmpty()){
			for(Map<String, Object> map : registros){
				info.saveAtDatabase(jdbc, dwfEntityFacade, map, tabela, entityName, nuConsulta);
			}
		}
	}

	/**
	 * Names accepted by getFeatureF900; valueOf needs an exact match after trimming.
	 */
	public enum FEATUREF900 {
		SPF3, RKP9, BPRD, BPPG, BPDC
	}

	public static class InformacoesConsultaBureau {

	}

	/**
	 * Faz gravação em disco, Retorno e/ou envio das consultas
	 */
	public void gravarArquivo(String conteudo, Boolean isRetorno) {

		String nomeArquivo;

		try {
			// Nothing is written when the repository parameter is empty; otherwise the file goes
			// directly into that directory.
			final String repositorio = MGECoreParameter.getParameterAsString("mge.repositorio.arq.serasa");

			if (StringUtils.isEmpty(repositorio))
				return;

			// The prefix tells replies from requests. The ddMMyyyy_HHmmss suffix gives one file
			// per second, and a second write within the same second overwrites it, since
			// FileWriter is not in append mode.
			if (isRetorno == true)
				nomeArquivo = "Serasa_Retorno_";
			else
				nomeArquivo = "Serasa_Envio_";

			SimpleDateFormat formatoData = new SimpleDateFormat("ddMMyyyy_HHmmss");
			Calendar data = Calendar.getInstance();

			nomeArquivo += (formatoData.format(data.getTime()) + ".txt");

			File newTextFile = new File(repositorio, nomeArquivo);
			// FileWriter uses the platform default charset; any IO failure is printed and ignored,
			// so processar continues.
			FileWriter fw = new FileWriter(newTextFile);

			fw.write(conteudo);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One history row kept as parallel lists: the n-th description, value and percentage form
	 * column group n. Value rows also sum their values into total; quantity rows read the source
	 * count from info instead.
	 */
	private static class LinhaHistoricoPagamento {
		public InformacoesConsultaRelato info;
		String mes;
		Collection<String> descricao = new ArrayList<String>();
		Collection<BigDecimal> valor = new ArrayList<BigDecimal>();
		Collection<BigDecimal> percentual = new ArrayList<BigDecimal>();
		BigDecimal total = BigDecimal.ZERO;
		boolean isQuantidade = false;

		public LinhaHistoricoPagamento(boolean isQuantidade) {
			this.isQuantidade = isQuantidade;
		}

		/**
		 * Appends one column group. Null values are still stored, but only non-null values of
		 * value rows add to total, e.g. 100 and 250 give 350.
		 */
		private void addColumn(String descricao, BigDecimal valor, BigDecimal percentual) {
			this.descricao.add(descricao);
			this.valor.add(valor);
			this.percentual.add(percentual);

			if (!isQuantidade && (valor != null))
				total = total.add(valor);
		}

		/**
		 * Binds the named parameters of the INSERT prepared by salvarRegistros. Groups are
		 * numbered from 1 in insertion order, so the third column added becomes DESCR3, VALOR3 and
		 * PERC3.
		 */
		private void prepareInsert(BigDecimal nuConsulta, BigDecimal sequencia, NativeSql queryInsert)
				throws Exception {

			String[] desc = descricao.toArray(new String[descricao.size()]);
			BigDecimal[] valor = this.valor.toArray(new BigDecimal[this.valor.size()]);
			BigDecimal[] perc = this.percentual.toArray(new BigDecimal[this.percentual.size()]);

			SimpleDateFormat sdf = null;
			if (!isQuantidade)
				sdf = new SimpleDateFormat("MM/yy");

			queryInsert.setNamedParameter("NUCONSULTA", nuConsulta);
			queryInsert.setNamedParameter("SEQUENCIA", sequencia);

			// The month key built as MES1PRF/ANO1PRF is parsed with MM/yy and bound as a
			// java.sql.Date; quantity rows bind the source count instead.
			if (isQuantidade)
				queryInsert.setNamedParameter("QTDFONTESHISTPAG", info.qtdFontesConsultadasHistPag);
			else
				queryInsert.setNamedParameter("MES", new Date(sdf.parse(mes).getTime()));

			int grupo = 1;

			for (int i = 0; i < descricao.size(); i++) {
				queryInsert.setNamedParameter("DESCR" + grupo, desc[i]);
				queryInsert.setNamedParameter("VALOR" + grupo, valor[i]);
				queryInsert.setNamedParameter("PERC" + grupo, perc[i]);
				grupo++;
			}

			if (!isQuantidade)
				queryInsert.setNamedParameter("TOTAL", total);

		}
	}
}
