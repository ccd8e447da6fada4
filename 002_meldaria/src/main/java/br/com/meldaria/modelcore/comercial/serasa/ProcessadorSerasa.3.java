package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

/**
 * Parses report rows into one InformacoesConsultaRelato. The outer instance methods work on the
 * static info field, so every ProcessadorSerasa instance shares the same report.
 */
public class ProcessadorSerasa {

	/**
	 * Static, so the report reached here is the same for all instances and threads.
	 */
	private static InformacoesConsultaRelato info;
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Holds the data of one report. Each extractLxxxxxx method takes one row of its record type
	 * and adds to the maps and collections below.
	 */
	public static class InformacoesConsultaRelato {

		private String cnpjParticipada;
		private String empresaParticipada;
		private BigDecimal qtdFontesConsultadasHistPag;
		Map<String, Object> anotacoes = null;
		String filiais = null;
		Map<String, Object> endTelAlt = null;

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
		private Map<String, LinhaHistoricoPagamento> histPagamentoValores;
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
		private Map<String, Object> msgConsultas;
		private Collection<Map<String, Object>> antecessor;
		private Map<String, Object> perfilFinanceiro;
		private Collection<Map<String, Object>> contas;
		private Collection<Map<String, Object>> indices;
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
		private Collection<Map<String, Object>> dividaVencida;
		private Collection<Map<String, Object>> particFalencias;
		private Collection<Map<String, Object>> falenciaConcordata;
		private Collection<Map<String, Object>> chequeSemFundoAchei;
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
		private Map<String, Object> anotacoesConsultaSPC;
		private Map<String, Object> capacidadePagamento;
		private Map<String, Object> riscoCreditoPerfil;
		private Collection<Map<String, Object>> collectionF900;
		
		/**
		 * The first value of each record goes through addOnMap, and its result is assigned back.
		 * The direct puts that follow rely on that returned map.
		 */
		public void extractL010000(Row r) {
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
			// Keeps only the last 8 characters of CDCGCR, so the field must be at least 8 long.
			// For example, "0012345678" becomes "12345678".
			String cnpj = r.getFieldValue("CDCGCR");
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
			// The CEP is left-padded with zeros to 8 digits before it is formatted, so "1310100"
			// becomes "01310100".
			dadosCadastrais.put("CEP", StringUtils.formataCep(StringUtils.padl(r.getFieldValue("CEP"), 8, '0')));
			// DDD is used only when NRTEL is also present. A DDD without a number stores no phone
			// at all. Both parts pass through asBigDecimal, so DDD 11 and number 987654321 are
			// joined as "11987654321".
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

		/**
		 * filiais stays on the instance between calls. Each NMFIL row is appended with ", ", and
		 * FILIAIS is overwritten with the whole list so far. Rows without NMFIL are skipped.
		 */
		public void extractL010106(Row r) {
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
			// Only the code "4" maps to "N". Any other value, including a missing one, maps to
			// "S".
			relato.put("TIPRETCS", "4".equals(r.getFieldValue("TIPRETCS")) ? "N" : "S");			
		}

		public void extractL010109(Row r) {
			Map<String, Object> socios = null;
			socios = addOnMap(socios, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTCS")));
			// The document is built as follows. The number is padded to 9 digits. For a company
			// ("J"), its last 8 digits become the root, followed by a 4-digit branch where zero
			// means "0001", and then the 2 check digits. For example, root 12345678, branch 0 and
			// digits 95 give "12345678000195". For any other IDENTCS, the 9 digits plus 2 check
			// digits give 11.
			String cpfCnpj = StringUtils.padl(r.asBigDecimalOrZero("CNPJCPFCS"), 9, '0');
			// SEQCNPJ is "0001" for every row that is not a company or has a zero branch.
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

			quadroSocietario = addOnCollection(quadroSocietario, socios);			
		}

		public void extractL010111(Row r) {
			Map<String, Object> administracao = null;
			String cpfCnpj = r.getFieldValue("CNPJCPFADM");
			// Every IDENTADM other than "F", including a missing one, is treated as a company.
			// Only here is the branch number appended without zero padding.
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
			// MANDATO is "Indet." unless both dates are present. Otherwise it is "dd/MM/yyyy -
			// dd/MM/yyyy".
			String mandato = "Indet.";
			if (r.asTimestampSerasa("DATAINIMANDATOADM") != null && r.asTimestampSerasa("DATAFIMMANDATOADM") != null) {
				String inicio = DDMMYYYY.format(r.asTimestampSerasa("DATAINIMANDATOADM"));
				String fim = DDMMYYYY.format(r.asTimestampSerasa("DATAFIMMANDATOADM"));
				mandato = inicio + " - " + fim;
			}
			administracao.put("MANDATO", mandato);
			quadroAdministrativo = addOnCollection(quadroAdministrativo, administracao);			
		}

		/**
		 * Only the last L010113 row read is kept, because each call overwrites cnpjParticipada and
		 * empresaParticipada.
		 */
		public void extractL010113(Row r) {
			this.cnpjParticipada = r.getFieldValue("CNPJCPFPADA");
			if ("J".equals(r.getFieldValue("IDENTPADA"))) {
				this.cnpjParticipada = this.cnpjParticipada.substring(this.cnpjParticipada.length() - 8);
				if ((BigDecimal.ZERO).compareTo(r.asBigDecimalOrZero("CNPJSEQPADA")) == 0)
					this.cnpjParticipada = this.cnpjParticipada + "0001";
				else {
					this.cnpjParticipada = this.cnpjParticipada + String.valueOf(r.asBigDecimalOrZero("CNPJSEQPADA"));
				}
			}
			// The check digits are trimmed and then left-padded to 2.
			this.cnpjParticipada = this.cnpjParticipada
					+ StringUtils.padl(StringUtils.trim(r.getFieldValue("DIGPADA")), 2, '0');
			this.empresaParticipada = StringUtils.trim(r.getFieldValue("EMPLIGPADA"));
		}

		
	}
	
	/**
	 * Only these eight collections are updated. An exception stops the remaining ones but keeps
	 * the changes already made, and it is printed instead of rethrown.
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
	 * A null or empty collection, or an empty cpfCnpj, is returned unchanged. Otherwise, entries
	 * whose CPFCNPJ is exactly fourteen zeros get cpfCnpj. Each entry must carry a non-null
	 * CPFCNPJ. The same collection is returned after being changed in place.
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
	 * Does nothing for a null or empty collection. Otherwise it makes one saveAtDatabase call per
	 * map, in iteration order. The info parameter hides the static field of the same name.
	 */
	private void buildSaveRegistry(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, Collection<Map<String, Object>> registros, String tabela, String entityName, BigDecimal nuConsulta) throws Exception {
		if(registros!=null && !registros.isEmpty()){
			for(Map<String, Object> map : registros){
				info.saveAtDatabase(jdbc, dwfEntityFacade, map, tabela, entityName, nuConsulta);
			}
		}
	}
	
}
