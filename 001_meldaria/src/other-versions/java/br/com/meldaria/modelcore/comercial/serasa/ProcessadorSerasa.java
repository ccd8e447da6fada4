/*
 * Turns one credit query response into database rows. `processar` registers the line layouts for
 * the requested product and splits the response text into lines. It parses each line into a `Row`
 * and, by reflection, hands the row to the `extract<IDENTIFICADOR>` method of an
 * `InformacoesConsultaRelato` instance. That instance gathers fields into maps and lists keyed by
 * target column names. `salvarRegistros` then creates the `AnaliseCreditoSerasa` header entity
 * first, because every child insert needs the `NUCONSULTA` it produces. After that it inserts each
 * gathered section into its own table, giving list sections a generated `SEQUENCIA` per row.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds no per-call state of its own: everything parsed for one response lives in the
 * `InformacoesConsultaRelato` created inside `processar`, so each call starts from empty sections.
 */
public class ProcessadorSerasa {
	
	/**
	 * Shared by every instance and by the nested classes; used only to format timestamps as
	 * day/month/year text, for the administrator mandate range and the residence-since date.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Default pattern for the risk score timestamp in `extractL070101`, used when the date part
	 * carries slashes; the slash-free variant builds its own formatter instead.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	
	/**
	 * Returns the `NUCONSULTA` of the header row created for this response. `retornoSerasa` maps
	 * the sending URL to the raw response text. The response is parsed fully into memory before
	 * anything is written, so a parsing error leaves the database untouched. Any exception raised
	 * inside, including the product check and database errors, reaches the caller wrapped under
	 * `CORE_E02092`.
	 */
	public BigDecimal processar(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String,String> retornoSerasa, String produtoSerasa, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) throws Exception {
		FileParser fp = new FileParser();
		// Must run before the first `fp.parse`, since the parser can only recognise line types
		// whose layouts were registered for this `produtoSerasa`.
		LayoutSerasaParser.registryAll(fp, produtoSerasa);
		BigDecimal nuConsulta = null;
		try{
			
			String source = null;			
			// Only the first entry's value is read here. With an empty map `source` stays null,
			// which skips the prefix check below and is passed as null to `quebraLinhas`.
			if (retornoSerasa.entrySet().iterator().hasNext()) {
				source = retornoSerasa.entrySet().iterator().next().getValue();
			}
			
			// For the RELATO product a response that does not open with `#INI` is treated as an
			// error reply, and its whole text becomes the exception message. Because this throw
			// sits inside the try, the caller receives it wrapped again by the catch at the end of
			// the method.
			if ((source != null) && ("RELATO".equals(produtoSerasa)) && (!source.startsWith("#INI"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02093", new Exception(source));
			}
			
			// The split rule depends on the product, so the same response text can break into
			// different lines for different products.
			String [] linhas = LayoutSerasaParser.quebraLinhas(source, produtoSerasa);
			
			InformacoesConsultaRelato info = new InformacoesConsultaRelato();
			
			Row r;
			// Parameter signature used for the reflective lookup: every handler takes exactly one
			// `Row`, so a method with another signature is never found.
			Class<?>[] param = new Class[1];
			param[0] = Row.class;
			
			// Cada identificador de linha é tratado por um método extract<IDENTIFICADOR>
			for(String line: linhas){
				// Lines the parser cannot match to a registered layout come back as null and are
				// skipped without error.
				r = fp.parse(line);
				if(r != null){
					Method method = null;
					try {
						// The trimmed identifier is appended to `extract`. For example, a row
						// whose `IDENTIFICADOR` holds ` L010101 ` resolves to `extractL010101`,
						// and `B3701` resolves to `extractB3701`. `getDeclaredMethod` searches
						// only methods declared directly on `InformacoesConsultaRelato`.
						method = InformacoesConsultaRelato.class.getDeclaredMethod("extract"+StringUtils.trim(r.getFieldValue("IDENTIFICADOR")), param);
					} catch (NoSuchMethodException e) {}
					if(method != null){
						// Rows are handled strictly in response order, and several handlers depend
						// on that. `extractL010114` reuses what the last `extractL010113` stored.
						// The L901001, L901002 and L901003 rows build one annotation together, as
						// do B3701 and B3702. An exception thrown by a handler arrives wrapped by
						// reflection and is caught by the outer catch.
						method.invoke(info, r);
					}
				}
			}
			
			// Persistence happens only after every line has been dispatched, so the save sees the
			// complete state of `info`.
			nuConsulta = salvarRegistros(jdbc, retornoSerasa, dwfEntityFacade, info, cpfCnpj, codParc, codPap);
		} catch (Exception e) {
			// Error code and message describe a processing failure; database errors from
			// `salvarRegistros` arrive here already registered under their own code and are
			// wrapped a second time.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02092", new Exception("Erro ao processar arquivo.", e));
		}
		
		return nuConsulta;
	}

	/**
	 * Writes the header first and reads back its generated `NUCONSULTA`. It then inserts either
	 * the message section alone or every data section, each tagged with that number, and returns
	 * the number. Null sections are skipped: `saveAtDatabase` ignores a null or empty map, and
	 * `buildSaveRegistry` ignores a null or empty list. Any failure is rethrown under
	 * `CORE_E02094`.
	 */
	@SuppressWarnings("unchecked")
	private BigDecimal salvarRegistros(JdbcWrapper jdbc, Map<String, String> retornoSerasa, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) 
								throws Exception, PersistenceException {
		BigDecimal nuConsulta = null;
		String urlEnvioCompleta = null;
		String source = null;
		try {
			// Salva os dados da consulta
			Iterator<Entry<String, String>> iter = retornoSerasa.entrySet().iterator();
			// Walks the whole map and keeps the last entry. With the single entry `processar`
			// expects, this is the same entry it parsed.
			while (iter.hasNext()) {
				Entry<String, String> element = iter.next();
				urlEnvioCompleta = element.getKey();
				source = element.getValue();
			}
			
			// Cria o registro de Análise de Crédito Serasa
			DynamicVO analiseCreditoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnaliseCreditoSerasa");
			analiseCreditoVO.setProperty("DHCONSULTA", TimeUtils.getNow());
			// The raw response is stored as a character array in `RESPOSTA`. A null `source`
			// (empty map) fails here and surfaces as `CORE_E02094`.
			analiseCreditoVO.setProperty("RESPOSTA", source.toCharArray());
			analiseCreditoVO.setProperty("DOCUMENTO", cpfCnpj);
			analiseCreditoVO.setProperty("CODPARC", codParc);
			analiseCreditoVO.setProperty("CODPAP", codPap);
			// The key is recorded as `URLENVIO` only when `getEmptyAsNull` yields a value and the
			// key is not the literal marker `reprocessamento`; otherwise the property keeps its
			// default.
			if(StringUtils.getEmptyAsNull(urlEnvioCompleta) !=  null && !"reprocessamento".equals(urlEnvioCompleta)){
				analiseCreditoVO.setProperty("URLENVIO", urlEnvioCompleta);
			}
			//Vencimento = intervalo em dias (parametro ou intervalo do parceiro/prospect)
			Timestamp dtExpira = null;
			// Expiry date rule. With neither partner code the system parameter gives the day
			// count. Otherwise `Parceiro` is loaded when `codParc` is set; it wins even if both
			// are set. `ParceiroProspect` is loaded otherwise. That record's `INTERVANALISCRED`
			// gives the day count unless `BigDecimalUtil.isEmpty` reports it empty, which also
			// covers a missing value read as zero. Example: with an interval of 30, `DTLIMITE` is
			// now plus 30 calendar days.
			if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codPap)){
				dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DATE));
			} else {
				String entityName = (!BigDecimalUtil.isEmpty(codParc)) ? "Parceiro" : "ParceiroProspect";
				// The lookup key is the same code that selected the entity name, so a partner code
				// always loads `Parceiro` and only a prospect code loads `ParceiroProspect`.
				DynamicVO parcProspVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[]{!BigDecimalUtil.isEmpty(codParc) ? codParc : codPap});
		 		if(BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))){
		 			dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DATE));
		 		} else {
		 			dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), parcProspVO.asInt("INTERVANALISCRED"), Calendar.DATE));
		 		}
			}
			
			analiseCreditoVO.setProperty("DTLIMITE", dtExpira);
	
			// Salva somente o cabeçalho
			PersistentLocalEntity analiseCreditoEntity = dwfEntityFacade.createEntity("AnaliseCreditoSerasa", (EntityVO)analiseCreditoVO);
			analiseCreditoVO = (DynamicVO) analiseCreditoEntity.getValueObject();
			// Every child row below carries this number, which is why the header must exist before
			// any section is written.
			nuConsulta = analiseCreditoVO.asBigDecimal("NUCONSULTA");
			
			// When the response held message lines (IP20RTMI or IP20RTME), only the message row is
			// stored and every other parsed section is discarded, even if some were filled.
			if (info.msgConsultas != null) {
				// Saved with `hasSequencia` false, so the row holds `NUCONSULTA` plus the message
				// columns and no `SEQUENCIA`.
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.msgConsultas, "TSERMSGCONS", "MensagemConsultaSerasa", nuConsulta, false);
			} else {
				// Salva outras entidades - INFORMACOES CADASTRAIS E COMERCIAIS
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.dadosCadastrais, "TSERINGR", "InformacaoGeralSerasa", nuConsulta, false);
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.relato, "TSERRLT", "Relato", nuConsulta, false); 
				// From here list sections go through `buildSaveRegistry`, which writes one row per
				// map with its own generated `SEQUENCIA`. The call order sets insert order across
				// tables but has no effect on the stored values.
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroSocietario, "TSERQRS", "QuadroSocietario", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroAdministrativo, "TSERQRA", "QuadroAdministrativo", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacoes, "TSERPART", "Participacoes", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.princFornecedores, "TSERPRCFORN", "PrincipalFornecedor", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.relacinamentoFornecedor, "TSERRELFORN", "RelacionamentoFornecedor", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registrosConsultas, "TSERRGC", "RegistroConsultaSerasa", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.ultimasConsultas, "TSERULC", "UltimaConsultaSerasa", nuConsulta);
				//Salvo histórico pagamento
				if (info.histPagamentoValores != null) {

					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO TSERHPV (NUCONSULTA, SEQUENCIA, MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL) ");
					sql.appendSql("VALUES (:NUCONSULTA, :SEQUENCIA, :MES,:DESCR1,:VALOR1,:PERC1,:DESCR2,:VALOR2,:PERC2,:DESCR3,:VALOR3,:PERC3,:DESCR4,:VALOR4,:PERC4,:DESCR5,:VALOR5,:PERC5,:DESCR6,:VALOR6,:PERC6,:DESCR7,:VALOR7,:PERC7,:TOTAL)");
					// The same prepared statement is reused for every month. `cleanParameters`
					// before each row clears the previous month's named values, so a month with
					// fewer columns does not inherit them.
					sql.setReuseStatements(true);
					for (LinhaHistoricoPagamento linha : info.histPagamentoValores.values()) {
						DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoValores");
						vo.setProperty("NUCONSULTA", nuConsulta);									
						EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoValores");								
						// A new generator is built for every row and asked for a `SEQUENCIA`. The
						// default VO with `NUCONSULTA` set is passed in the key event, as with the
						// generic inserts in `saveAtDatabase`.
						KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);
						BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
						sql.cleanParameters();
						// `prepareInsert` binds `NUCONSULTA`, `SEQUENCIA`, `MES`, the numbered
						// column groups and `TOTAL` onto the shared statement.
						linha.prepareInsert(nuConsulta, sequencia, sql);
						sql.executeUpdate();
					}
					NativeSql.releaseResources(sql);
				}
								
				
				//Salvo histórico de pagamento (sessão títulos)
				if (info.histPagamentoQtdTitulos != null) {
					
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO TSERHPQ (NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6, QTDFONTESHISTPAG) ");
					sql.appendSql("VALUES (:NUCONSULTA, :SEQUENCIA, :DESCR1, :VALOR1, :PERC1, :DESCR2, :VALOR2, :PERC2, :DESCR3, :VALOR3, :PERC3, :DESCR4, :VALOR4, :PERC4, :DESCR5, :VALOR5 ,:PERC5, :DESCR6, :VALOR6, :PERC6, :QTDFONTESHISTPAG)");
					sql.setReuseStatements(true);
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoQuantidade");
					vo.setProperty("NUCONSULTA", nuConsulta);									
					EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoQuantidade");								
					KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);
					BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
					sql.cleanParameters();
					// In quantity mode `prepareInsert` binds `QTDFONTESHISTPAG` from the value the
					// L020102 row stored, instead of `MES` and `TOTAL`.
					info.histPagamentoQtdTitulos.prepareInsert(nuConsulta, sequencia, sql);
					sql.executeUpdate();
					
					
				}
				
				// Remaining RELATO list sections, each stored one row per collected map.
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedor, "TSEREVCF", "EvolucaoCompromissoFornecedor", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegocios, "TSERRFN", "ReferencialNegocio", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.peFin, "TSERPFIN", "PendenciasFinanceiras", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.reFin, "TSERRFIN", "ReferenciaFinanceira", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totConsMes, "TSERTCM", "TotalConsumoMes", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registroConsultaSPC, "TSERRCSPC", "RegistroConsultaSPC", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.anotacoesSPC, "TSERASPC", "AnotacoesSPC", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.grafias, "TSERGRAF", "Grafias", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumos, "TSERRESU", "ResumoSerasa", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.acoesJudiciais, "TSERACJ", "AcoesJudiciais", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.protestos, "TSERPROT", "Protestos", nuConsulta);
				
				//Bureau
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.bureau, "TSERBUR", "Bureau", nuConsulta, false);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.veiculos, "TSERVEI", "VeiculosSerasa", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.imoveis, "TSERIMOV", "ImoveisSerasa", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.outrosBens, "TSEROUTRBENS", "OutrosBensSerasa", nuConsulta);
				// Unlike `bureau`, this single map goes through the six-argument overload, so its
				// one row does receive a generated `SEQUENCIA`.
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.outraAtividade, "TSERATV", "OutrasAtividadesSerasa", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciasBancarias, "TSERRBCO", "ReferenciaBancaria", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.docRoubasFurtadosExtraviados, "TSERDRE", "DocRoubadosFurtadosExtraviados", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.consultaCreditoCheque, "TSERCCC", "ConsultaCreditoCheque", nuConsulta);
				
				// Also saved through the six-argument overload, so this single row gets a
				// `SEQUENCIA` as well.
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
				// Alternate address entries are the maps completed by `extractB3702`.
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.endTelAlternativos, "TSERALT", "EndTelAlternativo", nuConsulta);
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.antecessor, "TSERANTEC", "Antecessora", nuConsulta);		
			}
		} catch (Exception e) {
			// Wraps any insert or key generation failure, and a null response text, under one
			// code. Rows already written in this call are not removed here.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02094", new Exception("Erro ao persistir dados no banco:", e));
		}
		return nuConsulta;
	}
	
	/**
	 * Shared loop for list sections. A null or empty collection writes nothing. Otherwise every
	 * map becomes a separate insert through the overload that generates `SEQUENCIA`, in the list's
	 * insertion order. `info` only serves as the object whose `saveAtDatabase` is called.
	 */
	private void buildSaveRegistry(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, Collection<Map<String, Object>> registros, String tabela, String entityName, BigDecimal nuConsulta) throws Exception{
		if (registros != null && !registros.isEmpty()) {
			for (Map<String, Object> map : registros) {
				info.saveAtDatabase(jdbc, dwfEntityFacade, map, tabela, entityName, nuConsulta);
			}
		}
	}
	
	public static class InformacoesConsultaBureau{
		
	}
	
	/**
	 * Accumulates one response. Each section field starts null and is created by `addOnMap`,
	 * `addOnCollection` or `concatOnMap` when its first row arrives, so null means the section was
	 * absent and the save step skips it. Map keys are used verbatim as column names of the target
	 * table, so every key put here must exist as a column there.
	 */
	public static class InformacoesConsultaRelato {
		/**
		 * Company number of the current participated company, built by `extractL010113` and copied
		 * into each following participation row.
		 */
		private String cnpjParticipada;
		/**
		 * Name paired with `cnpjParticipada`; overwritten by each L010113 row.
		 */
		private String empresaParticipada;
		/**
		 * Set by an L020102 row and read at save time by the title-count history line through its
		 * `info` back reference.
		 */
		private BigDecimal qtdFontesConsultadasHistPag;
		/**
		 * Annotation being built across L901001, L901002 and L901003 rows; appended to
		 * `anotacoesSPC` when the group closes or a new one starts.
		 */
		Map<String, Object> anotacoes = null; 
		/**
		 * Running comma-separated list of branch names; the full text is copied into
		 * `dadosCadastrais` after each branch row.
		 */
		String filiais = null;
		/**
		 * Alternate address started by a B3701 row and appended to `endTelAlternativos` by the
		 * following B3702 row.
		 */
		Map<String, Object> endTelAlt = null;
		/**
		 * One map shared by the company registration rows (L0101xx, L571001) and the person rows
		 * B001 to B004, so rows that use the same key overwrite each other and the last one wins.
		 */
		private Map<String, Object> dadosCadastrais;
		private Map<String, Object> relato;
		private Map<String, Object> bureau;
		private Collection<Map<String, Object>> quadroSocietario;
		private Collection<Map<String, Object>> quadroAdministrativo;
		private Collection<Map<String, Object>> participacoes;
		private Collection<Map<String, Object>> princFornecedores;
		private Collection<Map<String, Object>> relacinamentoFornecedor;
		private Collection<Map<String, Object>> registrosConsultas;
		private Collection<Map<String, Object>> ultimasConsultas;
		/**
		 * Payment history by amount, keyed by the month text `MES1PRF/ANO1PRF`, one line per
		 * distinct key with columns added in row order.
		 */
		private Map<String, LinhaHistoricoPagamento> histPagamentoValores;
		/**
		 * Payment history by title count; a single line collecting every L020108 row.
		 */
		private LinhaHistoricoPagamento histPagamentoQtdTitulos;
		private Collection<Map<String, Object>> evolucaoCompromFornecedor;
		private Collection<Map<String, Object>> referenciaisNegocios;
		private Collection<Map<String, Object>> peFin;
		private Collection<Map<String, Object>> reFin;
		private Collection<Map<String, Object>> totConsMes;
		private Collection<Map<String, Object>> registroConsultaSPC;
		private Collection<Map<String, Object>> anotacoesSPC;
		private Collection<Map<String, Object>> grafias;
		private Collection<Map<String, Object>> resumos;
		private Collection<Map<String, Object>> acoesJudiciais;
		private Collection<Map<String, Object>> protestos;
		/**
		 * Non-null only when message rows were found; its presence makes `salvarRegistros` store
		 * this section alone.
		 */
		private Map<String, Object> msgConsultas;
		private Collection<Map<String, Object>> antecessor;
		//Bureau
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
		 * As in every handler, the first value goes through `addOnMap` so the map is created on
		 * first use, and the rest use plain `put` on the now non-null field.
		 */
		public void extractL010000(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "SITUACAORF", r.asBigDecimal("CDSITUNOV"));
			this.dadosCadastrais.put("DESCRSITRF", StringUtils.trim(r.getFieldValue("DSSITUNOV")));
		}
		
		public void extractL010101(Row r) throws Exception{
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "NRUTRG", r.asBigDecimal("NRUTRG"));
			this.dadosCadastrais.put("DTUTRG", r.asTimestampSerasa("DTUTRG"));
		}
		
		public void extractL010102(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "RAZAO", StringUtils.trim(r.getFieldValue("RAZAO")));
			this.dadosCadastrais.put("NOMEFANTASIA", StringUtils.trim(r.getFieldValue("NOMEFANTASIA")));
			this.dadosCadastrais.put("NIRE", r.asBigDecimal("NIRE"));
			this.dadosCadastrais.put("TIPOSOCIEDADE", StringUtils.trim(r.getFieldValue("TPSOC")));
			this.dadosCadastrais.put("OPCAOTRIBUTARIA", StringUtils.trim(r.getFieldValue("OPCAOTRIBUTARIA")));
		}
		
		public void extractL010103(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			this.dadosCadastrais.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
		}
		
		public void extractL010104(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			this.dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			// The postal code is left-padded with zeros to 8 characters before formatting, so a
			// 7-digit value such as `1310100` becomes `01310100`.
			this.dadosCadastrais.put("CEP", StringUtils.formataCep(StringUtils.padl(r.getFieldValue("CEP"), 8, '0')));
			
			// With both area code and number, the area code is stored apart and the formatted
			// phone joins both. Example: area code `011` and number `32223333` give digits
			// `1132223333`, because the `BigDecimal` conversion drops leading zeros. With only a
			// number, just that number is formatted; with no number, no phone is written.
			if(r.getFieldValue("DDD") != null && r.getFieldValue("NRTEL") != null){
				this.dadosCadastrais.put("DDDCOM", r.asBigDecimal("DDD"));
				this.dadosCadastrais.put("FONECOM", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDD")) + String.valueOf(r.asBigDecimal("NRTEL")))));
			} else if (r.getFieldValue("NRTEL") != null){
				this.dadosCadastrais.put("FONECOM", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRTEL")))));
			}
						
			if(r.getFieldValue("NRFAX") != null){
				this.dadosCadastrais.put("NRFAX", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRFAX")))));
			}
			this.dadosCadastrais.put("HOMEPAGE", "http://" + r.getFieldValue("HOME").toLowerCase());
		}
		
		public void extractL010105(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "DATAFUND", r.asTimestampSerasa("DATAFUND"));
			this.dadosCadastrais.put("RAMOATV", StringUtils.trim(r.getFieldValue("RAMOATV")));
			this.dadosCadastrais.put("NROFILIAIS", r.asBigDecimal("QTFIL"));
			this.dadosCadastrais.put("CNAE", r.asBigDecimal("CNAE"));
			this.dadosCadastrais.put("DATACNPJ", r.asTimestampSerasa("DATACNPJ"));
			this.dadosCadastrais.put("CODSERASA", StringUtils.trim(r.getFieldValue("CDSA")));
			// The `OrZero` readers store zero when the field is absent, so these count and
			// percentage columns are never null.
			this.dadosCadastrais.put("NUMEMPREGADOS", r.asBigDecimalOrZero("NREMP"));
			this.dadosCadastrais.put("PERCIMPORT", r.asBigDecimalOrZero("PCCOMPRA"));
			this.dadosCadastrais.put("PERCEXPORT", r.asBigDecimalOrZero("PCVENDAS"));
		}
		
		/**
		 * Rows without a branch name change nothing. Otherwise names build up in row order:
		 * branches `A` then `B` leave `FILIAIS` as `A, B`.
		 */
		public void extractL010106(Row r){
			if(r.getFieldValue("NMFIL") != null){
				if(this.filiais == null){
					this.filiais = r.getFieldValue("NMFIL");
				} else {
					this.filiais += ", " + r.getFieldValue("NMFIL");
				}
				this.dadosCadastrais = addOnMap(this.dadosCadastrais, "FILIAIS", this.filiais);
			}
		}
		
		public void extractL010108(Row r){
			this.relato = addOnMap(this.relato, "DATAULTATCS", r.asTimestampSerasa("DATAULTATCS"));
			this.relato.put("VRCAPSOCCS", StringUtils.trim(r.getFieldValue("VRCAPSOCCS")));
			this.relato.put("VRCAPREACS", StringUtils.trim(r.getFieldValue("VRCAPREACS")));
			this.relato.put("VRCAPAUTCS", StringUtils.trim(r.getFieldValue("VRCAPAUTCS")));
			this.relato.put("DESCDNACS", StringUtils.trim(r.getFieldValue("DESCDNACS")));
			this.relato.put("DESCDCRAOCS", StringUtils.trim(r.getFieldValue("DESCDCRAOCS")));
			this.relato.put("DESCPARCS", StringUtils.trim(r.getFieldValue("DESCPARCS")));
			// A return type of `4` is stored as `N`; any other value, including a missing one, is
			// stored as `S`.
			this.relato.put("TIPRETCS", ("4".equals(r.getFieldValue("TIPRETCS"))) ? "N" : "S" );
		}
		
		/**
		 * Each call appends one partner. For type `J` the number is rebuilt from the last 8
		 * characters of `CNPJCPFCS`, then the branch, then the check digits. A zero or missing
		 * branch becomes `0001`, and any other branch is appended in its plain decimal form,
		 * without padding. Example: base ending `12345678`, branch 0 and digits `90` give
		 * `12345678000190`. Other types keep the whole field and append the digits.
		 */
		public void extractL010109(Row r){
			Map<String,Object> socios = null;
			socios = addOnMap(socios, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTCS")));	
			String cpfCnpj = r.getFieldValue("CNPJCPFCS");
			if ("J".equals(r.getFieldValue("IDENTCS"))){
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQCS")) == 0) {
					cpfCnpj = cpfCnpj + "0001";
				} else {
					cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQCS");
				}
			} 
			cpfCnpj = cpfCnpj + r.getFieldValue("DIGCPFCS");
			socios.put("CPFCNPJ", StringUtils.formataCgcCpf(cpfCnpj));
			socios.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQCS")));
			socios.put("DIGCPFCNPJ", StringUtils.trim(r.getFieldValue("DIGCPFCS")));
			socios.put("SOCIOS", StringUtils.trim(r.getFieldValue("NOMESOCIOCS")));
			socios.put("NACIONALIDADE", StringUtils.trim(r.getFieldValue("NACIONALCS")));
			socios.put("PERCENTUAL", r.asBigDecimalOrZero("PERCAPCS"));
			socios.put("DHADMISSAO", r.asTimestampSerasa("DATAENTRACS"));
			socios.put("RESTRICAOSOCIO", StringUtils.trim(r.getFieldValue("RESTRISOCIOX")));
			socios.put("PERCENTUALVOTANTE", r.asBigDecimalOrZero("PERVOTCS"));
			socios.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRF")));
			socios.put("CODIGOSERASA", StringUtils.trim(r.getFieldValue("CDSASOCIO")));
			
			this.quadroSocietario = addOnCollection(this.quadroSocietario, socios);
		}
		
		/**
		 * Same number assembly as the partner rows, but the test is reversed: any type other than
		 * `F`, including a missing one, is treated as a company and trimmed to 8 characters plus
		 * branch.
		 */
		public void extractL010111(Row r){
			Map<String,Object> administracao = null;
			String cpfCnpj = r.getFieldValue("CNPJCPFADM");
			if (!"F".equals(r.getFieldValue("IDENTADM"))){
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQADM")) == 0) {
					cpfCnpj = cpfCnpj + "0001";
				} else {
					cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQADM");
				}
			} 
			cpfCnpj = cpfCnpj + r.getFieldValue("DIGCPFADM");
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
			//montando mandato
			String mandato = "Indet.";
			// The mandate text is `dd/MM/yyyy - dd/MM/yyyy` only when both dates are present;
			// otherwise it stays `Indet.`.
			if (r.asTimestampSerasa("DATAINIMANDATOADM") != null && r.asTimestampSerasa("DATAFIMMANDATOADM") != null) {			
				String inicio = DDMMYYYY.format(r.asTimestampSerasa("DATAINIMANDATOADM"));
				String fim = DDMMYYYY.format(r.asTimestampSerasa("DATAFIMMANDATOADM"));
				mandato = inicio + " - " + fim;
			}
						
			administracao.put("MANDATO", mandato);
			
			this.quadroAdministrativo = addOnCollection(this.quadroAdministrativo, administracao);
		}
		
		public void extractL010113(Row r){
			// Drops the first character of the raw field, with the end index taken from the
			// trimmed length. It then appends the branch (`0001` when zero) and the trimmed
			// digits. The result lasts until the next L010113 row and is reused by every
			// participation row in between.
			this.cnpjParticipada = StringUtils.trim(r.getFieldValue("CNPJCPFPADA").substring(1, StringUtils.trim(r.getFieldValue("CNPJCPFPADA")).length()));
			if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPADA")) == 0) {
				this.cnpjParticipada += "0001";
			} else {
				this.cnpjParticipada += String.valueOf(r.asBigDecimalOrZero("CNPJSEQPADA"));
			}
			this.cnpjParticipada += StringUtils.trim(r.getFieldValue("DIGPADA"));					
			this.empresaParticipada = StringUtils.trim(r.getFieldValue("EMPLIGPADA"));					 
		}
		
		public void extractL010114(Row r){
			Map<String,Object> participacao = null;
			// The participant number also drops its first character before the same company/person
			// split used for administrators.
			String cpfCnpj = r.getFieldValue("CNPJCPFPANTE").substring(1, r.getFieldValue("CNPJCPFPANTE").length());
			if (!"F".equals(r.getFieldValue("IDENTPANTE"))){
				cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
				if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPANTE")) == 0) {
					cpfCnpj = cpfCnpj + "0001";
				} else {
					cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQPANTE");
				}
			} 
			cpfCnpj = cpfCnpj + r.getFieldValue("DIGPANTE");			
			participacao = addOnMap(participacao, "NOMEPARTICIPANTE", StringUtils.trim(r.getFieldValue("NMANPANTE")));
			participacao.put("VINCULOPARTICIPANTE", StringUtils.trim(r.getFieldValue("VINCULOPANTE")));
			participacao.put("CODEMBRATEL", StringUtils.trim(r.getFieldValue("CDEBPANTE")));
			participacao.put("MUNICIPIO", StringUtils.trim(r.getFieldValue("CDEBDESCRPANTE")));
			participacao.put("UF", StringUtils.trim(r.getFieldValue("CDEBUFPANTE")));
			// The participation percentage is divided by `BigDecimalUtil.CEM_VALUE` before
			// storing.
			participacao.put("PERCENTUAL", r.asBigDecimalOrZero("PERCAPPANTE").divide(BigDecimalUtil.CEM_VALUE));
			participacao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIPANTEX")));
			participacao.put("CNPJCPF", StringUtils.formataCgcCpf(cpfCnpj));
			participacao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQPANTE")));
			participacao.put("DIGCNPJ", StringUtils.trim(r.getFieldValue("DIGPANTE")));
			participacao.put("TIPOPESSOA", StringUtils.trim(r.getFieldValue("IDENTPANTE")));
			participacao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRFPANTE")));
			// Depends on row order: the participated company is whatever the latest L010113 row
			// stored, or null if none came before.
			participacao.put("CNPJCPFPARTICIPADA", StringUtils.formataCgcCpf(this.cnpjParticipada));
			participacao.put("EMPRESAPARTICIPADA", this.empresaParticipada);
			
			this.participacoes = addOnCollection(this.participacoes, participacao);
		}
		
		public void extractL010116(Row r){
			Map<String, Object> antec = null;
			antec = addOnMap(antec, "RAZAOANTEC", StringUtils.trim(r.getFieldValue("RAZAOANTEC")));
			antec.put("DTMTANTEC", r.asTimestampSerasa("DTMTANTEC"));
			this.antecessor = addOnCollection(this.antecessor, antec);
		}
		
		/**
		 * Builds the risk score timestamp from separate date and time fields joined by a space.
		 * When the date has no `/` but the time has `:`, the pattern `ddMMyyyy HH:mm:ss` is used.
		 * Otherwise the shared slash pattern is used. A value matching neither throws
		 * `ParseException`, which ends the whole processing.
		 */
		public void extractL070101(Row r) throws ParseException{
			String data = r.getFieldValue("DATA");
			String hora = r.getFieldValue("HORA");
			String dataHora = data + " " + hora;
			SimpleDateFormat sf = DDMMYYYY_HHMMSS;
			//se o separador do campo data não for igual a '/' e se o campo hora tiver ':' entao considera o formato do segundo SimpleDateFormat
			if(!data.contains("/") && hora.contains(":")){
				sf = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
			}
			this.relato = addOnMap(this.relato, "DHRISKSCO", new Timestamp(sf.parse(dataHora).getTime()));
			this.relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
		}
		
		/**
		 * Same columns as `extractL070101`, but date and time are joined without a separator and
		 * read as `yyyyMMddHHmmss`; whichever of the two rows comes later sets the stored value.
		 */
		public void extractL070109(Row r) throws ParseException{
			String dataHora = r.getFieldValue("DATA") + r.getFieldValue("HORA");
			this.relato = addOnMap(this.relato, "DHRISKSCO", montaFieldDataHora(dataHora));
			this.relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
		}
		
		public void extractL300202(Row r){
			this.relato = addOnMap(this.relato, "VLFATP", r.asBigDecimalOrZero("VLFATP"));
			this.relato.put("FATPRESPONTOS", r.asBigDecimalOrZero("PONTOS"));
			this.relato.put("FATPRESFAIXADE", r.asBigDecimalOrZero("FAIXADE"));
			this.relato.put("FATPRESFAIXAATE", r.asBigDecimalOrZero("FAIXAATE"));
		}
		
		public void extractL300203(Row r){
			this.relato = addOnMap(this.relato, "FATPRESFRASENCALC", StringUtils.trim(r.getFieldValue("FRASENAOCALC")));
		}
		
		public void extractL300299(Row r){
			this.relato = addOnMap(this.relato, "FATPRESMSG", StringUtils.trim(r.getFieldValue("FRASEMSG")));
		}
		
		/**
		 * `LIMCREDOBS` written here is replaced if an L560104 row follows, since `put` overwrites
		 * the key.
		 */
		public void extractL560102(Row r) throws ParseException{
			String dataHora = r.getFieldValue("DATACALCULO") + r.getFieldValue("HORACALCULO");
			this.relato = addOnMap(this.relato, "LIMCREDDHCALCULO", montaFieldDataHora(dataHora));
			this.relato.put("LIMCREDVALOR", r.asBigDecimalOrZero("VALORLIMITE"));
			this.relato.put("LIMCREDOBS", StringUtils.trim(r.getFieldValue("OBSERVACAO")));
		}
		
		public void extractL560104(Row r){
			this.relato = addOnMap(this.relato, "LIMCREDOBS", StringUtils.trim(r.getFieldValue("OBSERVACAO")));
		}
		
		public void extractL020101(Row r){
			Map<String, Object> fornecedores = null;
			fornecedores = addOnMap(fornecedores, "NOMEFORNECEDOR", StringUtils.trim(r.getFieldValue("NMFORNEC")));
			fornecedores.put("CNPJ", StringUtils.trim(r.getFieldValue("NRCNPJ")));
			this.princFornecedores = addOnCollection(this.princFornecedores, fornecedores);
		}
		
		public void extractL020102(Row r){
			// Only stored on the instance; it reaches the database through the title-count history
			// row at save time.
			this.qtdFontesConsultadasHistPag = r.asBigDecimal("FTCONSULTHIST");
		}
		
		public void extractL020103(Row r){
			Map<String, Object> relacFornecedores = null;
			relacFornecedores = addOnMap(relacFornecedores, "DESCRPERIODO", StringUtils.trim(r.getFieldValue("DESREL")));
			relacFornecedores.put("QUANTIDADE", r.asBigDecimalOrZero("QTDREL"));
			this.relacinamentoFornecedor = addOnCollection(this.relacinamentoFornecedor, relacFornecedores);
		}
		
		public void extractL030101(Row r){
			Map<String, Object> consultas = null;
			// The year arrives as two digits and is prefixed with `20`, so `xy` is stored as
			// `20xy`.
			consultas = addOnMap(consultas, "ANOCONS", "20" + StringUtils.trim(r.getFieldValue("ANOCONS")));
			consultas.put("MESCONS", StringUtils.trim(r.getFieldValue("MESCONS")));
			consultas.put("MESDESCOM", StringUtils.trim(r.getFieldValue("MESDESCOM")));
			consultas.put("QTDCONS", StringUtils.trim(r.getFieldValue("QTDCONS")));
			consultas.put("QTDBCOCONS", StringUtils.trim(r.getFieldValue("QTDBCOCONS")));
			consultas.put("INDBCOEMP", StringUtils.trim(r.getFieldValue("INDBCOEMP")));
			this.registrosConsultas = addOnCollection(this.registrosConsultas, consultas);
		}
		
		public void extractL030303(Row r){
			Map<String, Object> ultConsultas = null;
			ultConsultas = addOnMap(ultConsultas, "DATACONS", r.asTimestampSerasa("DTCONS"));
			ultConsultas.put("RAZAOSOCIAL", StringUtils.trim(r.getFieldValue("RZSCCONS")));
			ultConsultas.put("QUANTIDADE", r.asBigDecimal("QTDECONS"));
			// The consulting company's number joins base, branch and digit fields as they arrive,
			// with no `0001` default for an empty branch.
			String cpfCnpj = r.getFieldValue("CNPJCONS") + r.getFieldValue("FILIALCONS") + r.getFieldValue("DIGCONS");
			ultConsultas.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
			
			this.ultimasConsultas = addOnCollection(this.ultimasConsultas, ultConsultas);
		}
		
		/**
		 * Same mapping as `extractL030303`; both line types append to the one `ultimasConsultas`
		 * list.
		 */
		public void extractL030304(Row r){
			Map<String, Object> ultConsultas = null;
			ultConsultas = addOnMap(ultConsultas, "DATACONS", r.asTimestampSerasa("DTCONS"));
			ultConsultas.put("RAZAOSOCIAL", StringUtils.trim(r.getFieldValue("RZSCCONS")));
			ultConsultas.put("QUANTIDADE", r.asBigDecimal("QTDECONS"));
			String cpfCnpj = r.getFieldValue("CNPJCONS") + r.getFieldValue("FILIALCONS") + r.getFieldValue("DIGCONS");
			ultConsultas.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
			this.ultimasConsultas = addOnCollection(this.ultimasConsultas, ultConsultas);
		}
		
		public void extractL030103(Row r){
			// Alert phrases from successive rows are joined with one space, so `A` then `B` gives
			// `A B`, while `DATAALERTA` keeps the last row's date.
			this.relato = concatOnMap(this.relato, "FRASEALERTA", StringUtils.trim(r.getFieldValue("FRASEALERTA")), " ");
			this.relato.put("DATAALERTA", r.asTimestampSerasa("DATAALERTA"));
		}
		
		public void extractL110101(Row r){
			// Unlike the message text, the score is stored untrimmed.
			this.relato = addOnMap(this.relato, "IDPJPONTUACAO", r.getFieldValue("IDPJPONTUACAO"));
			this.relato.put("IDPJMENSPROD", StringUtils.trim(r.getFieldValue("IDPJMENSPROD")));
		}
		
		/**
		 * The L110102, L110103 and L110199 rows all write `IDPJFRASE`, each replacing the previous
		 * one; only L110103 trims it.
		 */
		public void extractL110102(Row r){
			this.relato = addOnMap(this.relato, "IDPJFRASE", r.getFieldValue("IDPJFRASE"));
		}
		
		public void extractL110103(Row r){
			this.relato = addOnMap(this.relato, "IDPJFRASE", StringUtils.trim(r.getFieldValue("IDPJFRASE")));
		}
		
		public void extractL110199(Row r){
			this.relato = addOnMap(this.relato, "IDPJFRASE", r.getFieldValue("IDPJFRASE"));
			this.relato.put("IDPJVISAO", StringUtils.trim(r.getFieldValue("IDPJVISAO")));
		}
		
		/**
		 * Rows sharing the same month text fall into one line. Example: three rows for one month
		 * with values 100, 50 and 0 give a line with three columns and total 150. The key must
		 * parse later as `MM/yy` in `prepareInsert`.
		 */
		public void extractL020105(Row r){
			String mes = r.getFieldValue("MES1PRF") + "/" + r.getFieldValue("ANO1PRF");
			if (this.histPagamentoValores == null) {
				this.histPagamentoValores = new HashMap<String, LinhaHistoricoPagamento>();
			}
			LinhaHistoricoPagamento linha = this.histPagamentoValores.get(mes);
			if (linha == null) {
				linha = new LinhaHistoricoPagamento(false);
				linha.mes = mes;
				this.histPagamentoValores.put(mes, linha);
			}
			linha.addColumn(r.getFieldValue("DESPER"), r.asBigDecimalOrZero("VAL"), r.asBigDecimalOrZero("PER"));
		}
		
		/**
		 * The back reference lets `prepareInsert` read `qtdFontesConsultadasHistPag` at save time,
		 * so the L020102 row may come before or after these rows.
		 */
		public void extractL020108(Row r){
			if (this.histPagamentoQtdTitulos == null) {
				this.histPagamentoQtdTitulos = new LinhaHistoricoPagamento(true);
				this.histPagamentoQtdTitulos.info = this;
			}
			this.histPagamentoQtdTitulos.addColumn(r.getFieldValue("DESHIS"), r.asBigDecimalOrZero("QTDHIS"), r.asBigDecimalOrZero("PERHIS"));
		}
		
		public void extractL020106(Row r){
			Map<String, Object> evolucaoComprFornec = null;
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "ANOEVO", r.asBigDecimal("ANOEVO"));
			evolucaoComprFornec.put("MESEVO", r.asBigDecimal("MESEVO"));
			evolucaoComprFornec.put("DESCRICAOMES", StringUtils.trim(r.getFieldValue("MESDESE")));
			evolucaoComprFornec.put("VENCIDOS", r.asBigDecimal("VENC"));
			evolucaoComprFornec.put("AVENCER", r.asBigDecimal("AVENC"));
			// `MESANO` joins the untrimmed month description with the numeric year text.
			evolucaoComprFornec.put("MESANO", r.getFieldValue("MESDESE") + "/" + String.valueOf(r.asBigDecimal("ANOEVO")));
			this.evolucaoCompromFornecedor = addOnCollection(this.evolucaoCompromFornecedor, evolucaoComprFornec);
		}
		
		public void extractL020107(Row r){
			Map<String, Object> refNegocios = null;
			refNegocios = addOnMap(refNegocios, "DESCRICAO", StringUtils.trim(r.getFieldValue("POTENC")));
			refNegocios.put("DTPOTENCIAL", r.asTimestampSerasa("AAAAMMDD"));
			refNegocios.put("VALORPOTENCIAL", r.asBigDecimal("VRPOT"));
			refNegocios.put("MEDIAPOTENCIAL", r.asBigDecimal("MEDPOT"));
			this.referenciaisNegocios = addOnCollection(this.referenciaisNegocios, refNegocios);
		}
		
		/**
		 * Amounts here stay as trimmed text, while `VALORTOTAL` is read as a number from
		 * `QTDEVALO`.
		 */
		public void extractL040101(Row r){
			Map<String, Object> pendencias = null;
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
			
			this.peFin = addOnCollection(this.peFin, pendencias);
		}
		
		/**
		 * Mirrors `extractL040101` with the reference field names, but counts go to
		 * `QTDREFERENCIA` and rows go to `reFin`.
		 */
		public void extractL040102(Row r){
			Map<String, Object> pendencias = null;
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
			
			this.reFin = addOnCollection(this.reFin, pendencias);
		}
		
		public void extractL530101(Row r){
			this.relato = addOnMap(this.relato, "IRCPONTUACAO", r.asBigDecimal("PONTUACAO"));
			this.relato.put("IRCCLASSE", StringUtils.trim(r.getFieldValue("CLASSE")));
			this.relato.put("IRCINTERPRETACAO", StringUtils.trim(r.getFieldValue("INTERPRETACAO")));
		}
		
		public void extractL530199(Row r){
			this.relato = addOnMap(this.relato, "IRCCODMENSAGEM", r.asBigDecimal("CDMENSAGEM"));
			this.relato.put("IRCMENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
		}
		
		public void extractL301001(Row r){
			this.relato = addOnMap(this.relato, "IRMVALOR", StringUtils.trim(r.getFieldValue("INDICE")));
			this.relato.put("IRMFRASE", StringUtils.trim(r.getFieldValue("FRASEIRM")));
			this.relato.put("IRMDTATUALIZACAO", r.asTimestampSerasa("DTATUALIZA"));
		}
		
		public void extractL090101(Row r){
			this.relato = addOnMap(this.relato, "RCSFATOR", r.getFieldValue("RCSFATOR"));
			this.relato.put("RCSPRINY", r.asBigDecimal("PRINY"));
		}
		
		public void extractL090199(Row r){
			this.relato = addOnMap(this.relato, "RCSMSGFRASE", StringUtils.trim(r.getFieldValue("RCSMSGFRASE")));
		}
		
		public void extractL907002(Row r){
			Map<String, Object> totais = null;
			totais = addOnMap(totais, "ANOCONS", StringUtils.trim(r.getFieldValue("ANOCONS")));
			totais.put("MESCONS", StringUtils.trim(r.getFieldValue("MESCONS")));
			totais.put("MESDESCR", StringUtils.trim(r.getFieldValue("MESDESCR")));
			totais.put("QTDCONS", StringUtils.trim(r.getFieldValue("QTDCONS")));
			
			this.totConsMes = addOnCollection(this.totConsMes, totais);
		}
		
		public void extractL907001(Row r){
			Map<String, Object> consultas = null;
			consultas = addOnMap(consultas, "DATCON", StringUtils.trim(r.getFieldValue("DATCON")));
			consultas.put("HORCON", StringUtils.trim(r.getFieldValue("HORCON")));
			consultas.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
			consultas.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			consultas.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			consultas.put("QTCONS", StringUtils.trim(r.getFieldValue("QTCONS")));
			
			this.registroConsultaSPC = addOnCollection(this.registroConsultaSPC, consultas);
		}
		
		/**
		 * Opens a new annotation. If the previous one was never closed by an L901003 row, it is
		 * appended first as it stands. Example: rows 001, 002, 001, 002, 003 give two entries; the
		 * first lacks `QTDOCOR` and `TOTDEB`.
		 */
		public void extractL901001(Row r){
			
			if (this.anotacoes != null){
				this.anotacoesSPC = addOnCollection(this.anotacoesSPC, this.anotacoes);
			}
			this.anotacoes = null;
			
			this.anotacoes = addOnMap(this.anotacoes, "DATINC", r.asTimestampSerasa("DATINC"));
			this.anotacoes.put("DATVEN", r.asTimestampSerasa("DATVEN"));
			this.anotacoes.put("TPOPER", StringUtils.trim(r.getFieldValue("TPOPER")));
			this.anotacoes.put("NUMCON", StringUtils.trim(r.getFieldValue("NUMCON")));
			this.anotacoes.put("VLRDEB", r.asBigDecimal("VLRDEB"));
			this.anotacoes.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
		}
		
		/**
		 * Adds to the open annotation, or starts one if no L901001 row preceded.
		 */
		public void extractL901002(Row r){
			this.anotacoes = addOnMap(this.anotacoes, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			this.anotacoes.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			this.anotacoes.put("NOMCON", StringUtils.trim(r.getFieldValue("NOMCON")));
			this.anotacoes.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
		}
		
		/**
		 * Closes the group: the map is appended and the field cleared, so the next L901001 starts
		 * fresh and nothing is appended twice.
		 */
		public void extractL901003(Row r){
			this.anotacoes = addOnMap(this.anotacoes, "QTDOCOR", r.asBigDecimal("QTDOCOR"));
			this.anotacoes.put("TOTDEB", r.asBigDecimal("TOTDEB"));
			this.anotacoesSPC = addOnCollection(this.anotacoesSPC, this.anotacoes);
			this.anotacoes = null;
		}
		
		/**
		 * Replaces any open annotation with a message-only map and appends it at once.
		 */
		public void extractL911199(Row r){
			this.anotacoes = null;
			this.anotacoes = addOnMap(this.anotacoes, "MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			this.anotacoesSPC = addOnCollection(this.anotacoesSPC, this.anotacoes);
		}
		
		public void extractL040201(Row r){
			Map<String, Object> grafia = null;
			grafia = addOnMap(grafia, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
			
			this.grafias = addOnCollection(this.grafias, grafia);
		}
		
		public void extractL040202(Row r){
			Map<String, Object> resumo = null;
			resumo = addOnMap(resumo, "QTDRESUMO", r.asBigDecimal("QTDERES"));
			resumo.put("GRUPORESUMO", StringUtils.trim(r.getFieldValue("DISC")));
			resumo.put("DESCRMESINI", StringUtils.trim(r.getFieldValue("MESIDES")));
			resumo.put("MESINI", StringUtils.trim(r.getFieldValue("MESI")));
			resumo.put("ANOINI", StringUtils.trim(r.getFieldValue("ANOI")));
			resumo.put("DESCRMESFIM", StringUtils.trim(r.getFieldValue("MESFDES")));
			resumo.put("MESFIM", StringUtils.trim(r.getFieldValue("MESF")));
			resumo.put("ANOFIM", StringUtils.trim(r.getFieldValue("ANOF")));
			resumo.put("MOEDA", StringUtils.trim(r.getFieldValue("MOED")));
			resumo.put("VALOR", r.asBigDecimal("VALO"));
			resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIG")));
			resumo.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGPR")));
			resumo.put("VALORTOTAL", StringUtils.trim(r.getFieldValue("TOTALRES")));
			resumo.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATUREZA")));
			// The period label is built from the untrimmed fields as `MESIDES/ANOI -
			// MESFDES/ANOF`.
			String periodo = r.getFieldValue("MESIDES") + "/" + r.getFieldValue("ANOI") + " - " + r.getFieldValue("MESFDES") + "/" + r.getFieldValue("ANOF");
			resumo.put("PERIODO", periodo);
			
			this.resumos = addOnCollection(this.resumos, resumo);
		}
		
		public void extractL040301(Row r){
			Map<String, Object> protesto = null;
			protesto = addOnMap(protesto, "QTDPROTESTO", StringUtils.trim(r.getFieldValue("OCORPROT")));
			protesto.put("DATAPROTESTO", r.asTimestampSerasa("DATAPROT"));
			protesto.put("MOEDA", StringUtils.trim(r.getFieldValue("MOEDPROT")));
			protesto.put("VALOR", r.asBigDecimal("VALOPROT"));
			protesto.put("CARTORIO", StringUtils.trim(r.getFieldValue("CART")));
			protesto.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDAPROT")));
			protesto.put("UF", StringUtils.trim(r.getFieldValue("UFPROT")));
			protesto.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			protesto.put("PRACASUBJUDICE", StringUtils.trim(r.getFieldValue("PRACAPRO")));
			protesto.put("DISTRITOSUBJUDICE", StringUtils.trim(r.getFieldValue("DISTRPRO")));
			protesto.put("VARASUBJUDICE", StringUtils.trim(r.getFieldValue("VARAPRO")));
			protesto.put("PROCESSOSUBJUDICE", StringUtils.trim(r.getFieldValue("PROCPRO")));
			protesto.put("CODNATUREZA", StringUtils.trim(r.getFieldValue("CDNATUPRO")));
			protesto.put("TIPCARTAANUENCIA", StringUtils.trim(r.getFieldValue("TPANUEPROT")));
			protesto.put("DTRECEBANUENCIA", r.asTimestampSerasa("DTANUEPROT"));
			protesto.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			
			// `CIDUFPROT` joins the untrimmed city and state with `/`.
			String cidadeUF = r.getFieldValue("CIDAPROT") + "/" + r.getFieldValue("UFPROT");
			protesto.put("CIDUFPROT", cidadeUF);
			
			this.protestos = addOnCollection(this.protestos, protesto);
		}
		
		public void extractL040401(Row r){
			Map<String, Object> acaoJudicial = null;
			acaoJudicial = addOnMap(acaoJudicial, "QTDACOES", StringUtils.trim(r.getFieldValue("OCORACAO")));
			acaoJudicial.put("DATAACAO", r.asTimestampSerasa("DATAACAO"));
			acaoJudicial.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATU")));
			// An empty or missing guarantor flag is stored as `N`; any other value is kept
			// untrimmed.
			acaoJudicial.put("AVALISTA", StringUtils.getEmptyAsNull(r.getFieldValue("AVALACAO")) == null ? "N" : r.getFieldValue("AVALACAO"));
			acaoJudicial.put("MOEDA", StringUtils.trim(r.getFieldValue("MOEDACAO")));
			acaoJudicial.put("VALOR", StringUtils.trim(r.getFieldValue("VALOACAO")));
			acaoJudicial.put("DISTRITO", StringUtils.trim(r.getFieldValue("DIST")));
			acaoJudicial.put("VARA", StringUtils.trim(r.getFieldValue("VARAACAO")));
			acaoJudicial.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDAACAO")));
			acaoJudicial.put("UF", StringUtils.trim(r.getFieldValue("UFACAO")));
			acaoJudicial.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			acaoJudicial.put("PRACASUBJUDICE", StringUtils.trim(r.getFieldValue("PRACAACO")));
			acaoJudicial.put("DISTRITOSUBJUDICE", StringUtils.trim(r.getFieldValue("DISTRACO")));
			acaoJudicial.put("VARASUBJUDICE", StringUtils.trim(r.getFieldValue("VARAACO")));
			acaoJudicial.put("DATASUBJUDICE", r.asTimestampSerasa("DATAACO"));
			acaoJudicial.put("PROCESSOSUBJUDICE", StringUtils.trim(r.getFieldValue("PROCACO")));
			acaoJudicial.put("CODNATUREZA", StringUtils.trim(r.getFieldValue("CDNATUACO")));
			acaoJudicial.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			String cidadeUF = r.getFieldValue("CIDAACAO") + "/" + r.getFieldValue("UFACAO");
			acaoJudicial.put("CIDUFACAO", cidadeUF);
			
			this.acoesJudiciais = addOnCollection(this.acoesJudiciais, acaoJudicial);
		}
		
		public void extractL571001(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "INSCRICAOESTADUAL", StringUtils.trim(r.getFieldValue("INSCRICAOESTADUAL")));
		}
		
		//Bureau
		public void extractB001(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
			this.dadosCadastrais.put("RG", StringUtils.trim(r.getFieldValue("RG")));
			this.dadosCadastrais.put("DATANASC", r.asTimestampSerasa("DATANASC"));
			this.dadosCadastrais.put("SITCPF", StringUtils.trim(r.getFieldValue("NOVASITUACAO")));
			
		}
		
		public void extractB002(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "NOMEMAE", StringUtils.trim(r.getFieldValue("NOMEMAE")));
			this.dadosCadastrais.put("SEXO", StringUtils.trim(r.getFieldValue("SEXO")));
			this.dadosCadastrais.put("TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
			this.dadosCadastrais.put("EMISRG", StringUtils.trim(r.getFieldValue("ORGAOEMIS")));
			this.dadosCadastrais.put("DTRG", r.asTimestampSerasa("DATAEMIS"));
			this.dadosCadastrais.put("UFRG", StringUtils.trim(r.getFieldValue("UFEMISSOR")));
		}
		
		public void extractB003(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTADOCIVIL")));
			this.dadosCadastrais.put("NRODEPENDENTES", r.asBigDecimal("DEPEND"));
			this.dadosCadastrais.put("ESCOLARIDADE", StringUtils.trim(r.getFieldValue("ESCOLAR")));
			this.dadosCadastrais.put("MUNNASC", StringUtils.trim(r.getFieldValue("MUNNASC")));
			this.dadosCadastrais.put("UFNASC", StringUtils.trim(r.getFieldValue("UFNASC")));
			
			if(r.getFieldValue("CPFCONJUGE") != null){
				// The spouse number is formatted as a person (`F`) document.
				this.dadosCadastrais.put("CPFCONJUGE", StringUtils.formataCgcCpf("F", r.getFieldValue("CPFCONJUGE")));
			}
			
			// Area codes here are stored as text from the numeric value, whereas `extractL010104`
			// stores `DDDCOM` as a number. Each phone is written only when both its area code and
			// number are present.
			if (r.getFieldValue("DDDRES") != null && r.getFieldValue("FONERES") != null) {
				this.dadosCadastrais.put("DDDRES", String.valueOf(r.asBigDecimal("DDDRES")));
				this.dadosCadastrais.put("FONERES", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDRES")) +  String.valueOf(r.asBigDecimal("FONERES"))));
			}
			
			if(r.getFieldValue("DDDCOML") != null && r.getFieldValue("FONECOML") != null){
				this.dadosCadastrais.put("DDDCOM", String.valueOf(r.asBigDecimal("DDDCOML")));
				this.dadosCadastrais.put("FONECOM", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDCOML")) +  String.valueOf(r.asBigDecimal("FONECOML"))));
			}
			
			if (r.getFieldValue("DDDCEL") != null && r.getFieldValue("CELULAR") != null) {
				this.dadosCadastrais.put("DDDCEL", String.valueOf(r.asBigDecimal("DDDCEL")));
				this.dadosCadastrais.put("CELULAR", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDCEL")) +  String.valueOf(r.asBigDecimal("CELULAR"))));
			}
			
			this.dadosCadastrais.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
		}
		
		public void extractB004(Row r){
			this.dadosCadastrais = addOnMap(this.dadosCadastrais, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
			this.dadosCadastrais.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			this.dadosCadastrais.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			this.dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			this.dadosCadastrais.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
			// The residence date is stored as `dd/MM/yyyy` text, and only when present.
			if (r.asTimestampSerasa("DESDE") != null) {			
				this.dadosCadastrais.put("DTRESIDECIA", DDMMYYYY.format(r.asTimestampSerasa("DESDE")));
			} 		
		}
		
		/**
		 * Bureau rows B005, B006, B011 and B013 to B015, plus B054, all fill the single `bureau`
		 * map, saved later as one row.
		 */
		public void extractB005(Row r){
			this.bureau = addOnMap(this.bureau, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
			this.bureau.put("RENDA", StringUtils.trim(r.getFieldValue("RENDA")));
			this.bureau.put("CTSERIE", StringUtils.trim(r.getFieldValue("CTSERIE")));
			this.bureau.put("NUMCT", StringUtils.trim(r.getFieldValue("NUMCT")));
		}
		
		public void extractB006(Row r){
			this.bureau = addOnMap(this.bureau, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			this.bureau.put("DTADMISSAO", StringUtils.trim(r.getFieldValue("DESDE")));
			this.bureau.put("PROFISSAO", StringUtils.trim(r.getFieldValue("PROFISSAO")));
			this.bureau.put("CARGO", StringUtils.trim(r.getFieldValue("CARGO")));
		}
		
		public void extractB011(Row r){
			this.bureau = addOnMap(this.bureau, "REFPESSOAL1", StringUtils.trim(r.getFieldValue("PESSOA1")));
			this.bureau.put("REFDDD1", StringUtils.trim(r.getFieldValue("DDD1")));
			this.bureau.put("REFFONE1", StringUtils.trim(r.getFieldValue("FONE1")));
			this.bureau.put("REFRAMAL1", StringUtils.trim(r.getFieldValue("RAMAL1")));
			this.bureau.put("REFPESSOAL2", StringUtils.trim(r.getFieldValue("PESSOA2")));
			this.bureau.put("REFDDD2", StringUtils.trim(r.getFieldValue("DDD2")));
			this.bureau.put("REFFONE2", StringUtils.trim(r.getFieldValue("FONE2")));
			this.bureau.put("REFRAMAL2", StringUtils.trim(r.getFieldValue("RAMAL2")));
		}
		
		public void extractB012(Row r){
			Map<String, Object> refBancaria = null;
			refBancaria = addOnMap(refBancaria, "BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			refBancaria.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			refBancaria.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
			refBancaria.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
			refBancaria.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
			refBancaria.put("FONE", StringUtils.trim(r.getFieldValue("FONE")));
			refBancaria.put("DTABERTURA", StringUtils.trim(r.getFieldValue("DESDE")));
			
			this.referenciasBancarias = addOnCollection(this.referenciasBancarias, refBancaria);
		}
		
		public void extractB013(Row r){
			this.bureau = addOnMap(this.bureau, "BANCO1CHQESP", StringUtils.trim(r.getFieldValue("BANCO1")));
			this.bureau.put("LIMITE1CHQESP", StringUtils.trim(r.getFieldValue("LIMITE1")));
			this.bureau.put("BANCO2CHQESP", StringUtils.trim(r.getFieldValue("BANCO2")));
			this.bureau.put("LIMITE2CHQESP", StringUtils.trim(r.getFieldValue("LIMITE2")));
		}
		
		public void extractB014(Row r){
			this.bureau = addOnMap(this.bureau, "CCBANCO1", StringUtils.trim(r.getFieldValue("BANCO1")));
			this.bureau.put("CCBANDEIRA1", StringUtils.trim(r.getFieldValue("BANDEIRA1")));
			this.bureau.put("CCBANCO2", StringUtils.trim(r.getFieldValue("BANCO2")));
			this.bureau.put("CCBANDEIRA2", StringUtils.trim(r.getFieldValue("BANDEIRA2")));
			this.bureau.put("CCOUTREMIS", StringUtils.trim(r.getFieldValue("OUTREMIS")));
			this.bureau.put("CCBANDEIRA3", StringUtils.trim(r.getFieldValue("BANDEIRA3")));
			this.bureau.put("CCTIPOSEGURO", StringUtils.trim(r.getFieldValue("TIPOSEGCC")));
		}
		
		public void extractB015(Row r){
			this.bureau = addOnMap(this.bureau, "TIPOSEG", StringUtils.trim(r.getFieldValue("TIPOSEG")));
			this.bureau.put("TIPOSEG2", StringUtils.trim(r.getFieldValue("TIPOSEG2")));
			this.bureau.put("TIPOSEG3", StringUtils.trim(r.getFieldValue("TIPOSEG3")));
			this.bureau.put("TIPOSEG4", StringUtils.trim(r.getFieldValue("TIPOSEG4")));
			this.bureau.put("TIPOSEG5", StringUtils.trim(r.getFieldValue("TIPOSEG5")));
		}
		
		/**
		 * B051, B052 and B053 together fill one `outraAtividade` map.
		 */
		public void extractB051(Row r){
			this.outraAtividade = addOnMap(this.outraAtividade, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
			this.outraAtividade.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
		}
		
		public void extractB052(Row r){
			this.outraAtividade = addOnMap(this.outraAtividade, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDER")));
			this.outraAtividade.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			this.outraAtividade.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
		}
		
		public void extractB053(Row r){
			this.outraAtividade = addOnMap(this.outraAtividade, "TELEFONE", StringUtils.trim(r.getFieldValue("TELOUT")));
			this.outraAtividade.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
			this.outraAtividade.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
		}
		
		public void extractB054(Row r){
			this.bureau = addOnMap(this.bureau, "OUTRRENDA", StringUtils.trim(r.getFieldValue("OUTRRENDA")));
			this.bureau.put("PERIODIC", StringUtils.trim(r.getFieldValue("PERIODIC")));
			this.bureau.put("ORIGEM1", StringUtils.trim(r.getFieldValue("ORIGEM1")));
			this.bureau.put("ORIGEM2", StringUtils.trim(r.getFieldValue("ORIGEM2")));
			this.bureau.put("RENDAFAML", StringUtils.trim(r.getFieldValue("RENDAFAML")));
			this.bureau.put("FAMILIAR1", StringUtils.trim(r.getFieldValue("ORIGFML")));
			this.bureau.put("FAMILIAR2", StringUtils.trim(r.getFieldValue("ORIGFML2")));
		}
		
		public void extractB081(Row r){
			Map<String, Object> veiculo = null;
			veiculo = addOnMap(veiculo, "MARCAVEIC", StringUtils.trim(r.getFieldValue("MARCAVEIC")));
			veiculo.put("MODELOVEIC", StringUtils.trim(r.getFieldValue("MODELOVEIC")));
			veiculo.put("ANOVEIC", StringUtils.trim(r.getFieldValue("ANOVEIC")));
			veiculo.put("PLACAVEIC", StringUtils.trim(r.getFieldValue("PLACAVEIC")));
			veiculo.put("VLPREST", StringUtils.trim(r.getFieldValue("VLPREST")));
			veiculo.put("PRESTRESTVEIC", StringUtils.trim(r.getFieldValue("PRESTREST")));
			veiculo.put("SEGVEIC", StringUtils.trim(r.getFieldValue("SEGVEIC")));
			veiculo.put("VENCTO", StringUtils.trim(r.getFieldValue("VENCTO")));
			
			this.veiculos = addOnCollection(this.veiculos, veiculo);
		}
		
		public void extractB082(Row r){
			Map<String, Object> imovel = null;
			imovel = addOnMap(imovel, "DESCRICAO", StringUtils.trim(r.getFieldValue("TIPODEBEM")));
			imovel.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			imovel.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			imovel.put("VLMERCADO", r.asBigDecimal("VLMERCADO"));
			imovel.put("VLRPRESTACAO", r.asBigDecimal("PRESTMES"));
			imovel.put("PRESTREST", r.asBigDecimal("PRESTREST"));
			imovel.put("OUTRINFORM", StringUtils.trim(r.getFieldValue("OUTRINFORM")));
			
			this.imoveis = addOnCollection(this.imoveis, imovel);
		}
		
		public void extractB083(Row r){
			Map<String, Object> bem = null;
			bem = addOnMap(bem, "OUTRBEM", StringUtils.trim(r.getFieldValue("OUTRBEM")));
			
			this.outrosBens = addOnCollection(this.outrosBens, bem);
		}
		
		public void extractB376(Row r){
			Map<String, Object> docRoubExtr = null;
			docRoubExtr = addOnMap(docRoubExtr, "TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
			docRoubExtr.put("DESCTPDOC", StringUtils.trim(r.getFieldValue("DESCTPDOC")));
			docRoubExtr.put("NRODOC", StringUtils.trim(r.getFieldValue("NRODOC")));
			docRoubExtr.put("DATAOCORR", StringUtils.trim(r.getFieldValue("DATAOCORR")));
			docRoubExtr.put("MOTIVOOCORR", StringUtils.trim(r.getFieldValue("MOTIVOOCORR")));
			docRoubExtr.put("DDDCONTATO", StringUtils.trim(r.getFieldValue("DDDCONTATO")));
			docRoubExtr.put("FONECONTATO", StringUtils.trim(r.getFieldValue("FONECONTATO")));
			
			this.docRoubasFurtadosExtraviados = addOnCollection(this.docRoubasFurtadosExtraviados, docRoubExtr);
		}
		
		public void extractB352(Row r){
			Map<String, Object> partSocietaria = null;
			partSocietaria = addOnMap(partSocietaria, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			partSocietaria.put("CNPJ", StringUtils.trim(r.getFieldValue("CNPJ")));
			partSocietaria.put("PARTIC", StringUtils.trim(r.getFieldValue("PARTIC")));
			partSocietaria.put("ESTADO", StringUtils.trim(r.getFieldValue("ESTADO")));
			partSocietaria.put("SITUACAO", StringUtils.trim(r.getFieldValue("SITUACAO")));
			partSocietaria.put("DTINIPARTIC", r.asTimestampSerasa("DTINIPARTIC"));
			partSocietaria.put("DTULTATU", r.asTimestampSerasa("DTULTATU"));
			
			this.participacaoSocietaria = addOnCollection(this.participacaoSocietaria, partSocietaria);
		}
		
		/**
		 * Single map, so a second B353 row replaces these counts rather than adding a row.
		 */
		public void extractB353(Row r){
			this.detalheConsultaCredCheque = addOnMap(this.detalheConsultaCredCheque, "QTDETOTALCRED", r.asBigDecimal("QTDETOTALCRED"));
			this.detalheConsultaCredCheque.put("QTDEMES1CRED", r.asBigDecimal("QTDEMES1CRED"));
			this.detalheConsultaCredCheque.put("QTDEMES2CRED", r.asBigDecimal("QTDEMES2CRED"));
			this.detalheConsultaCredCheque.put("QTDEMES3CRED", r.asBigDecimal("QTDEMES3CRED"));
			this.detalheConsultaCredCheque.put("QTDETOTALCHEQ", r.asBigDecimal("QTDETOTALCHEQ"));
			this.detalheConsultaCredCheque.put("QTDEATUALCHEQ", r.asBigDecimal("QTDEATUALCHEQ"));
			this.detalheConsultaCredCheque.put("QTDEMES1CHEQ", r.asBigDecimal("QTDEMES1CHEQ"));
			this.detalheConsultaCredCheque.put("QTDEMES2CHEQ", r.asBigDecimal("QTDEMES2CHEQ"));
			this.detalheConsultaCredCheque.put("QTDEMES3CHEQ", r.asBigDecimal("QTDEMES3CHEQ"));
		}
		
		public void extractB354(Row r){
			Map<String, Object> consultas = null;
			consultas = addOnMap(consultas, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			consultas.put("MODALIDADE", StringUtils.trim(r.getFieldValue("MODALIDADE")));
			consultas.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			consultas.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			
			this.consultaCreditoCheque= addOnCollection(this.consultaCreditoCheque, consultas);
		}
		
		public void extractB373(Row r){
			Map<String,Object> recheque = null;
			recheque = addOnMap(recheque, "NOMECORRENT", StringUtils.trim(r.getFieldValue("NOMECORRENT")));
			recheque.put("DTABERTURADACTA", StringUtils.trim(r.getFieldValue("DTABERTURADACTA")));
			recheque.put("MSGSITUACTA", StringUtils.trim(r.getFieldValue("MSGSITUACTA")));
			recheque.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			recheque.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			recheque.put("CTACORRENTE", StringUtils.trim(r.getFieldValue("CTACORRENTE")));
			recheque.put("CHQINICIAL", StringUtils.trim(r.getFieldValue("CHQINICIAL")));
			recheque.put("CHQFINAL", StringUtils.trim(r.getFieldValue("CHQFINAL")));
			recheque.put("MOTIVO", StringUtils.trim(r.getFieldValue("MOTIVO")));
			
			this.chequeRecheque = addOnCollection(this.chequeRecheque, recheque);
		}
		
		public void extractB355(Row r){
			Map<String,Object> sustacao = null;
			sustacao = addOnMap(sustacao, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			sustacao.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			sustacao.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			sustacao.put("CONTACORR", StringUtils.trim(r.getFieldValue("CONTACORR")));
			sustacao.put("CHINICIAL", StringUtils.trim(r.getFieldValue("CHINICIAL")));
			sustacao.put("CHFINAL", StringUtils.trim(r.getFieldValue("CHFINAL")));
			sustacao.put("MOTIVOSUSTA", StringUtils.trim(r.getFieldValue("MOTIVOSUSTA")));
			sustacao.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			
			this.contumanciaSustacao = addOnCollection(this.contumanciaSustacao, sustacao);
		}
		
		/**
		 * B357, B359, B361, B363, B365 and B367 share one layout handler, and all their rows go
		 * into the one `resumoConcentre` list.
		 */
		public void extractB357(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB359(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB361(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB363(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB365(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB367(Row r){
			this.extractResumoConcentre(r);
		}
		
		public void extractB358(Row r){
			Map<String,Object> map = null;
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
			
			this.detalhePendPagamento = addOnCollection(this.detalhePendPagamento, map);
		}
		
		public void extractB360(Row r){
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
			
			this.detalheChequeSemFundo = addOnCollection(this.detalheChequeSemFundo, map);
		}
		
		public void extractB362(Row r){
			Map<String, Object> map = null;
			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("CARTORIO", StringUtils.trim(r.getFieldValue("CARTORIO")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			map.put("DTPROT", StringUtils.trim(r.getFieldValue("DATA")));
			
			this.detalheProtesto= addOnCollection(this.detalheProtesto, map);
		}
		
		public void extractB364(Row r){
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
			
			this.detalheAcoesJudiciais= addOnCollection(this.detalheAcoesJudiciais, map);
		}
		
		public void extractB366(Row r){
			Map<String, Object> map = null;
			map = addOnMap(map, "DATAOCOR", StringUtils.trim(r.getFieldValue("DATAOCOR")));
			map.put("TIPOOCOR", StringUtils.trim(r.getFieldValue("TIPOOCOR")));
			map.put("CNPJPIE", StringUtils.trim(r.getFieldValue("CNPJPIE")));
			map.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			map.put("TOTALOCOR", StringUtils.trim(r.getFieldValue("TOTALOCOR")));
			map.put("QUALIF", StringUtils.trim(r.getFieldValue("QUALIF")));
			map.put("VARACIVIL", StringUtils.trim(r.getFieldValue("VARACIVIL")));
			
			this.detalheFalencias= addOnCollection(this.detalheFalencias, map);
		}
		
		public void extractB368(Row r){
			Map<String, Object> map = null;
			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("MODALID", StringUtils.trim(r.getFieldValue("MODALID")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("TITULO", StringUtils.trim(r.getFieldValue("TITULO")));
			map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			map.put("LOCAL", StringUtils.trim(r.getFieldValue("LOCAL")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			
			this.detalheDividaVencida= addOnCollection(this.detalheDividaVencida, map);
		}
		
		/**
		 * Starts a new alternate address and discards any unfinished one. With area code and
		 * number, the phone is stored as formatted text. With only a number, the raw number is
		 * stored as `BigDecimal`. With no number, no phone is stored.
		 */
		public void extractB3701(Row r){
			this.endTelAlt = null;
			this.endTelAlt = addOnMap(this.endTelAlt, "DDDDOTEL", r.asBigDecimal("DDDDOTEL"));
			if((r.getFieldValue("DDDDOTEL") != null) && (r.getFieldValue("NROFONE") != null)){
				this.endTelAlt.put("NROFONE", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDDOTEL")) + String.valueOf(r.asBigDecimal("NROFONE")))));
			} else if((r.getFieldValue("DDDDOTEL") == null) && (r.getFieldValue("NROFONE") != null)) {
				this.endTelAlt.put("NROFONE", r.asBigDecimal("NROFONE"));
			}
			this.endTelAlt.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
			this.endTelAlt.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			this.endTelAlt.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
		}
		
		/**
		 * Completes the address started by B3701 and appends it; without a preceding B3701 the map
		 * is created here with only these fields.
		 */
		public void extractB3702(Row r){
			this.endTelAlt = addOnMap(this.endTelAlt, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			this.endTelAlt.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			this.endTelAlt.put("NOME", StringUtils.trim(r.getFieldValue("NOME")));
			
			this.endTelAlternativos = addOnCollection(this.endTelAlternativos, this.endTelAlt);
		}
		
		/**
		 * Summary row shared by the odd B35x/B36x types. `DATAMENOR` and `DATAMAIOR` hold four
		 * year digits followed by a two-digit month; the month is turned into its three-letter
		 * name. Example: a year `yyyy` with month `07`, up to a year `zzzz` with month `12`, gives
		 * `JUL/yyyy a DEZ/zzzz`. `UF` is written only when the row's layout has that field.
		 */
		private void extractResumoConcentre(Row r){
			
			Map<String,String> meses = new HashMap<String, String>();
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
			resumo.put("DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));
			String dataMenor = r.getFieldValue("DATAMENOR");
			String anoMenor = dataMenor.substring(0, 4);
			String mesMenor = meses.get(dataMenor.substring(4, dataMenor.length()));
			String dataMaior = r.getFieldValue("DATAMAIOR");
			String anoMaior = dataMaior.substring(0, 4);
			String mesMaior = meses.get(dataMaior.substring(4, dataMaior.length()));
			resumo.put("PERIODO", mesMenor + "/" + anoMenor + " a " + mesMaior + "/" + anoMaior);
			resumo.put("DATAMENOR", StringUtils.trim(r.getFieldValue("DATAMENOR")));
			resumo.put("DATAMAIOR", StringUtils.trim(r.getFieldValue("DATAMAIOR")));
			resumo.put("VLRULTIMA", r.asBigDecimal("VLRULTIMA"));
			resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			if(r.contains("UF")){
				resumo.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			}
						
			this.resumoConcentre = this.addOnCollection(this.resumoConcentre, resumo);
		}
		
		/**
		 * Either message type fills the same single map, so a later message row overwrites the
		 * earlier one.
		 */
		public void extractIP20RTMI(Row r){
			this.msgConsultas = this.addOnMap(this.msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			this.msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			this.msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}
		
		public void extractIP20RTME(Row r){
			this.msgConsultas = this.addOnMap(this.msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			this.msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			this.msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}
		
		/**
		 * Reads a 14-character `yyyyMMddHHmmss` text into a timestamp; a new formatter is built on
		 * every call.
		 */
		private Timestamp montaFieldDataHora(String dataHora) throws ParseException {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			return new Timestamp(sf.parse(dataHora).getTime());
		}
		
		/**
		 * Appends `value` to any text already under `key`, separated by `joinner`, creating the
		 * map when null. The existing value must be a `String`. The map is returned so the caller
		 * can store a newly created one in its field.
		 */
		private Map<String, Object>  concatOnMap(Map<String, Object>  map, String key, String value,String joinner){
			if(map == null){
				map = new HashMap<String, Object>();
			}
			String oldValue = (String) map.get(key);
			if(oldValue != null){
				value = oldValue + joinner + value;
			}
			map.put(key, value);
			return map;
		}
		
		/**
		 * Creates the map on first use and returns it. Callers must assign the result back to
		 * their field, since a map created here is otherwise lost.
		 */
		private Map<String, Object> addOnMap(Map<String,Object> map, String key, Object  value){
			if(map == null){
				map = new HashMap<String, Object>();
			}
			map.put(key, value);
			return map;
		}
		
		/**
		 * Same lazy creation for list sections; the `ArrayList` keeps row order, which becomes the
		 * order of generated `SEQUENCIA` values on save.
		 */
		private Collection<Map<String, Object>> addOnCollection(Collection<Map<String, Object>> collection, Map<String, Object>  map){
			if(collection == null){
				collection = new ArrayList<Map<String,Object>>();
			}
			collection.add(map);
			return collection;
		}
		
		/**
		 * Default used for list rows: every insert through this overload gets a generated
		 * `SEQUENCIA`.
		 */
		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map, String table, String entityName, BigDecimal nuConsulta) throws Exception{
			this.saveAtDatabase(jdbc, dwfEntityFacade, map, table, entityName, nuConsulta, true);
		}
		
		@SuppressWarnings("unchecked")
		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map, String table, String entityName, BigDecimal nuConsulta, boolean hasSequencia) throws Exception{
			StringBuffer fields = new StringBuffer();
			Collection<Object> parameters = new ArrayList<Object>();
			NativeSql sql = null;
			try {
				if(map != null && !map.isEmpty()){
					StringBuffer values = new StringBuffer();
					fields.append("NUCONSULTA, ");
					values.append("?, ");
					parameters.add(nuConsulta);
					if (hasSequencia) {
						DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
						vo.setProperty("NUCONSULTA", nuConsulta);									
						EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);								
						// The generator is built from the entity's primary key UID and its
						// `SEQUENCIA` field descriptor; the VO carrying `NUCONSULTA` is passed
						// with the key event.
						KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);
						BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
						fields.append("SEQUENCIA, ");
						values.append("?, ");
						parameters.add(sequencia);
					}
					
					//Montando a parte variavel...
					Iterator<Entry<String, Object>> ite = map.entrySet().iterator();
					Entry<String, Object> entry;
					while (ite.hasNext()) {
						entry = ite.next();
						// Map keys go straight into the SQL text as column names, while values
						// only ever travel as bound parameters.
						fields.append(entry.getKey());
						values.append("?");
						parameters.add(entry.getValue());
						
						if(ite.hasNext()){
							fields.append(",");
							values.append(",");
						}
					}
					
					sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO ");
					sql.appendSql(table);
					sql.appendSql(" ( ").appendSql(fields.toString()).appendSql(" )");
					sql.appendSql(" VALUES ( ").appendSql(values.toString()).appendSql(" )");
					// `parameters` was filled in the same order as the placeholders: `NUCONSULTA`,
					// optional `SEQUENCIA`, then map values.
					sql.addParameter(parameters);
					sql.executeUpdate();
				}
			} finally {
				// Runs even when statement building or the insert fails; `sql` is still null when
				// the map was empty.
				NativeSql.releaseResources(sql);
			}
			
		}
	}

	/**
	 * One row of a payment history table, held as three parallel lists (description, value,
	 * percentage) that grow in step. With `isQuantidade` false it is a per-month amount row
	 * carrying `MES` and `TOTAL`. With true it is the title-count row carrying `QTDFONTESHISTPAG`,
	 * read through `info`.
	 */
	private static class LinhaHistoricoPagamento {
		public InformacoesConsultaRelato info;
		/**
		 * Month text built as `MES1PRF/ANO1PRF`; parsed with `MM/yy` only for amount rows.
		 */
		String mes;
		Collection<String> descricao = new ArrayList<String>();
		Collection<BigDecimal> valor = new ArrayList<BigDecimal>();
		Collection<BigDecimal> percentual = new ArrayList<BigDecimal>();
		/**
		 * Sum of the non-null column values of an amount row; it stays zero for the title-count
		 * row.
		 */
		BigDecimal total = BigDecimal.ZERO;
		boolean isQuantidade = false;
		public LinhaHistoricoPagamento(boolean isQuantidade) {
			this.isQuantidade = isQuantidade;
		}
		/**
		 * A null value is still stored so the column positions stay aligned, but it is left out of
		 * the total. Example: values 100 and null give two columns and total 100.
		 */
		private void addColumn(String descricao, BigDecimal valor, BigDecimal percentual) {
			this.descricao.add(descricao);
			this.valor.add(valor);
			this.percentual.add(percentual);
			if (!isQuantidade && valor != null) {
				this.total = this.total.add(valor);
			}
		}
		
		/**
		 * Binds the named parameters of the shared insert. Columns are numbered from 1 in the
		 * order `addColumn` received them, so the first becomes `DESCR1`/`VALOR1`/`PERC1`. The
		 * amount insert names seven groups and the quantity insert six.
		 */
		private void prepareInsert(BigDecimal nuConsulta, BigDecimal sequencia, NativeSql queryInsert) throws Exception{
			String[] desc = this.descricao.toArray(new String[this.descricao.size()]);
			BigDecimal[] valor = this.valor.toArray(new BigDecimal[this.valor.size()]);
			BigDecimal[] perc = this.percentual.toArray(new BigDecimal[this.percentual.size()]);
			//HistoricoPagamentoValores
			SimpleDateFormat sdf = null;
			// The formatter is needed only for amount rows; the quantity path never touches `sdf`.
			if (!isQuantidade) {
				sdf = new SimpleDateFormat("MM/yy");
			}
			queryInsert.setNamedParameter("NUCONSULTA", nuConsulta);
			queryInsert.setNamedParameter("SEQUENCIA", sequencia);
			if (isQuantidade) {				
				// Reads the source count through the back reference set in `extractL020108`; it is
				// null when the response had no L020102 row.
				queryInsert.setNamedParameter("QTDFONTESHISTPAG", this.info.qtdFontesConsultadasHistPag);
			} else {
				// With no day field in the pattern, the month text parses to the first day of that
				// month.
				queryInsert.setNamedParameter("MES", new Date(sdf.parse(mes).getTime()));
			}
			int grupo = 1;
			for (int i = 0; i < this.descricao.size(); i++) {
				queryInsert.setNamedParameter("DESCR" + grupo, desc[i]);
				queryInsert.setNamedParameter("VALOR" + grupo, valor[i]);
				queryInsert.setNamedParameter("PERC" + grupo, perc[i]);
				grupo++;
			}
			// Only amount rows have a `TOTAL` column; the quantity insert does not name it.
			if (!isQuantidade) {
				queryInsert.setNamedParameter("TOTAL", this.total);
			}
		}
	}
}
