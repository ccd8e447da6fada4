package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GeracaoRemessaHelper {
	
	private EntityFacade dwfEntityFacade;
	private BigDecimal codContaBancaria;
	private BigDecimal codLayout;
	private BigDecimal codUsuLogado;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	private String nomeArquivo;
	private String nomeArquivoAgendador;
	private DynamicVO contaBancariaVO;
	private Timestamp dataGeracaoArquivo;

	/**
	 * Builds the remittance file name. A scheduler-supplied name takes precedence over the
	 * layout's NOMEARQ. A blank NOMEARQ counts as absent.
	 */
	private String buildNomeArquivo() throws Exception {
		DynamicVO remessaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		String nomeArq;
		
		if (nomeArquivoAgendador == null) {
			nomeArq = StringUtils.getEmptyAsNull(remessaVO.asString("NOMEARQ"));  
		} else {
			nomeArq = nomeArquivoAgendador;
		}		

		// The name is only treated as an expression for layouts of module "B" that have a name.
		// Anything else falls back to INICARQREM_CONVENIO_NUMERO.REM. For example, convenio 1234
		// and remessa 7 give "XX_1234_00007.REM". Convenio zero gives "XX_0" followed directly by
		// "00007.REM", with no second underscore.
		if (("B".equals(remessaVO.asString("MODULO"))) && (nomeArq != null)) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			nomeArq = remessaVO.asString("INICARQREM") + "_" + convenio + (convenio.intValue() == 0 ? "" : "_")
					+ StringUtils.stringZero(numeroRemessa, 5) + ".REM";
		}

		return nomeArq;
	}

	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo);
		InputStream in = null;
		try {
			// Line breaks are stripped so the evaluated name comes out as a single line.
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
			String extensao = ".REM";
			// The extension is split at the last dot and re-appended after evaluation. A dot used
			// inside the expression itself would be taken as the extension. With no dot, ".REM" is
			// used.
			if (nomeArq.indexOf(".") > -1) {
				extensao = nomeArq.substring(nomeArq.lastIndexOf("."));
				nomeArq = nomeArq.substring(0, nomeArq.lastIndexOf("."));
			}
			StringBuffer texto = new StringBuffer();
			// The processor receives this header line followed by the expression. Only the
			// resulting document is used as the name.
			texto.append("*** SIADE ***\n");
			texto.append(nomeArq);
			in = new ByteArrayInputStream(texto.toString().getBytes());
			Map<String, Object> dados = buildVariaveisNomeArquivo();
			TextPlainProcessor processor = TextPlainProcessor.newInstance(in);
			DynamicTextBuilder builder = DynamicTextBuilder.build(dados);
			EnvironmentProcessor enviroment = builder.getEnvironment();
			Collection<TextPlainProcessor.MacroIterateEventListener> listeners = builder.getMacroEventLisneters();
			processor.addAllMacroIterateEventListener(listeners);
			TextPlainProcessor.TextPlainResult txtResult = processor.run(enviroment);
			// An expression that evaluates to an empty text is rejected rather than producing a
			// bare extension.
			nomeArq = StringUtils.getEmptyAsNull(txtResult.getDocument());
			if (nomeArq == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00751", new Exception(
						"A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: " + nomeArquivo));
			texto = new StringBuffer();
			texto.append(nomeArq);
			texto.append(extensao);
			return texto.toString();
		} catch (Exception e) {
			// Every failure is rewrapped here, including the CORE_E00751 raised above. Callers
			// therefore always see CORE_E00750, with the inner message appended.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00750", new Exception("Erro ao criar o nome do arquivo de remessa. Veja o erro: " + e.getMessage()));
		} finally {
			// Closed even when evaluation fails.
			if (in != null)
				in.close();
		}
	}

	/**
	 * Values exposed to the file-name expression. Nulls become "" so every variable is always
	 * defined. The account is reloaded by codContaBancaria here; the contaBancariaVO field is not
	 * used.
	 */
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codContaBancaria});
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		java.text.SimpleDateFormat sfdd = new java.text.SimpleDateFormat("dd");
		java.text.SimpleDateFormat sfMM = new java.text.SimpleDateFormat("MM");
		java.text.SimpleDateFormat sfYYYY = new java.text.SimpleDateFormat("yyyy");
		java.text.SimpleDateFormat sfhhmm = new java.text.SimpleDateFormat("HHmm");
		// dataGeracaoArquivo must be set before this runs, since formatting a null date throws. HH
		// is the 24-hour clock, so DHGER is always 14 digits and DHGERHHMM is 4.
		java.text.SimpleDateFormat sfddMMYYYYhhmmss = new java.text.SimpleDateFormat("ddMMyyyyHHmmss");
		java.text.SimpleDateFormat sfddMMYYYY = new java.text.SimpleDateFormat("ddMMyyyy");
		Map<String, Object> variaveis = new HashMap<String, Object>();
		variaveis.put("CODLAYOUT", getValueOrEmpty(codLayout));
		variaveis.put("NUMREMESSA", getValueOrEmpty(numeroRemessa));
		variaveis.put("DHGER", sfddMMYYYYhhmmss.format(dataGeracaoArquivo));
		variaveis.put("DHGERDD", sfdd.format(dataGeracaoArquivo));
		variaveis.put("DHGERMM", sfMM.format(dataGeracaoArquivo));
		variaveis.put("DHGERAAAA", sfYYYY.format(dataGeracaoArquivo));
		variaveis.put("DHGERHHMM", sfhhmm.format(dataGeracaoArquivo));
		// DHGERDDMMAAA and CODCTABCOINT are available to expressions but are not listed by
		// getVariaveisNomeArquivo.
		variaveis.put("DHGERDDMMAAA", sfddMMYYYY.format(dataGeracaoArquivo));
		variaveis.put("INICARQREM", getValueOrEmpty(layoutVO.asString("INICARQREM")));
		variaveis.put("CODCTABCOINT", getValueOrEmpty(contaBancariaVO.asBigDecimal("CODCTABCOINT")));
		variaveis.put("CODCTABCO", getValueOrEmpty(contaBancariaVO.asString("CODCTABCO")));
		variaveis.put("CODAGE", getValueOrEmpty(contaBancariaVO.asString("CODAGE")));
		variaveis.put("CARTEIRA", getValueOrEmpty(contaBancariaVO.asBigDecimal("CARTEIRA")));
		variaveis.put("CONVENIO", getValueOrEmpty(contaBancariaVO.asBigDecimal("CONVENIO")));
		variaveis.put("SEQREM", getValueOrEmpty(contaBancariaVO.asBigDecimal("SEQREM")));
		return variaveis;
	}

	private static String getValueOrEmpty(Object value) throws Exception {
		if (value == null)
			return "";
		return value.toString();
	}

	/**
	 * Prepares the evaluation environment: the given values as variables plus static helper
	 * functions.
	 */
	private static class DynamicTextBuilder {
		
		private EnvironmentProcessor environment = new EnvironmentProcessor();
		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();

		public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
			DynamicTextBuilder builder = new DynamicTextBuilder();
			// Variables are loaded before functions are registered.
			builder.initializeVariables(dados);
			builder.registryFunctions();
			return builder;
		}

		public EnvironmentProcessor getEnvironment() {
			return this.environment;
		}

		/**
		 * Nothing in this class adds listeners, so the collection handed to the processor is
		 * empty.
		 */
		public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
			return this.macroEventListeners;
		}

		private void initializeVariables(Map<String, Object> dados) throws Exception {
			Iterator<Map.Entry<String, Object>> it = dados.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				this.environment.putVariable(entry.getKey(), entry.getValue());
			}
		}

		private void registryFunctions() throws Exception {
			// Public static methods of these classes become callable from the expression.
			this.environment.addStaticFunctions(StringUtils.class);
			this.environment.addStaticFunctions(TimeUtils.class);
			this.environment.addStaticFunctions(PrintModelFunctions.class);
		}
	}
	
	/**
	 * Variables offered to the user for composing the file name. Each expression is the variable
	 * name prefixed with "&".
	 */
	public static Collection<Variavel> getVariaveisNomeArquivo() throws Exception {
		Collection<Variavel> variaveis = new ArrayList<Variavel>();
		variaveis.add(new Variavel("Código layout", "&CODLAYOUT", "Código do layout utilizado na geração da remessa"));
		variaveis.add(new Variavel("Nro. remessa", "&NUMREMESSA", "Número da remessa gerado"));
		variaveis.add(new Variavel("Data geração arquivo", "&DHGER", "Data e hora de geração do arquivo de remessa (DDMMAAAAHHMMSS)"));
		variaveis.add(new Variavel("Dia geração arquivo", "&DHGERDD", "Dia de geração do arquivo de remessa (DD)"));
		variaveis.add(new Variavel("Mês geração arquivo", "&DHGERMM", "Mês de geração do arquivo de remessa (MM)"));
		variaveis.add(new Variavel("Ano geração arquivo", "&DHGERAAAA", "Ano de geração do arquivo de remessa (AAAA)"));
		variaveis.add(new Variavel("Hora/Min geração arquivo", "&DHGERHHMM", "Horas e minutos de geração do arquivo de remessa (HHMM)"));
		variaveis.add(new Variavel("Iniciais do arquivo", "&INICARQREM", "Iniciais do arquivo p/ nome automático"));
		variaveis.add(new Variavel("Conta", "&CODCTABCO", "Número da conta"));
		variaveis.add(new Variavel("Agência", "&CODAGE", "Agência da conta"));
		variaveis.add(new Variavel("Carteira", "&CARTEIRA", "Carteira da conta"));
		variaveis.add(new Variavel("Convênio", "&CONVENIO", "Convênio da conta"));
		variaveis.add(new Variavel("Sequência remessa", "&SEQREM", "Sequência remessa da conta"));
		// Sorted by display name, so insertion order does not matter. The comparison is
		// case-sensitive and by code point, so accented names sort after unaccented ones.
		Collections.sort((List<Variavel>)variaveis, new Comparator<Variavel>() {
					@Override
					public int compare(Variavel v1, Variavel v2) {
						return v1.nome.compareTo(v2.nome);
					}
				});
		return variaveis;
	}
	
	public static class Variavel {
		private String nome;
		private String expressao;
		private String descricao;

		public Variavel(String nome, String expressao, String descricao) {
			this.nome = nome;
			this.expressao = expressao;
			this.descricao = descricao;
		}

		public String getNome() {
			return this.nome;
		}

		public String getExpressao() {
			return this.expressao;
		}

		public String getDescricao() {
			return this.descricao;
		}
	}
	
	/**
	 * Parameters collected for a remittance run.
	 */
	public static class RemessaParam {
		private BigDecimal codUsuLogado;
		private BigDecimal contaBancaria;
		private BigDecimal codLayout;
		private String nomeArquivo;
		private String nomeArquivoAgendador;
		private boolean agruparPagamentos;
		private boolean gerarNossoNum;
		private BigDecimal tipoTitulo;
		private boolean gerarLinhaDigitavel;
		private boolean registrarBancoConta;
		private boolean verTotais;
		private boolean agendadorRemessa;
		/**
		 * Starts non-null; the add methods still recreate the list if it has been cleared to null.
		 */
		private Collection<Long> titulos = new ArrayList<Long>();
		private Element filtro;
		private EntityDAO.CompiledCriteria criteria;
		private File tempFolder;
		private String strRecDesp;

		public void setCodUsuLogado(BigDecimal codUsuLogado) {
			this.codUsuLogado = codUsuLogado;
		}

		public void setContaBancaria(BigDecimal contaBancaria) {
			this.contaBancaria = contaBancaria;
		}

		public void setCodLayout(BigDecimal codLayout) {
			this.codLayout = codLayout;
		}

		public void setNomeArquivo(String nomeArquivo) {
			this.nomeArquivo = nomeArquivo;
		}

		public void setNomeArquivoAgendador(String nomeArquivoAgendador) {
			this.nomeArquivoAgendador = nomeArquivoAgendador;
		}

		public void setAgruparPagamentos(boolean agruparPagamentos) {
			this.agruparPagamentos = agruparPagamentos;
		}

		public void setGerarNossoNum(boolean gerarNossoNum) {
			this.gerarNossoNum = gerarNossoNum;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		public void setGerarLinhaDigitavel(boolean gerarLinhaDigitavel) {
			this.gerarLinhaDigitavel = gerarLinhaDigitavel;
		}

		public void setRegistrarBancoConta(boolean registrarBancoConta) {
			this.registrarBancoConta = registrarBancoConta;
		}

		public void setVerTotais(boolean verTotais) {
			this.verTotais = verTotais;
		}

		public void setAgendadorRemessa(boolean agendadorRemessa) {
			this.agendadorRemessa = agendadorRemessa;
		}

		public void addTitulo(Long titulo) {
			if (this.titulos == null)
				this.titulos = new ArrayList<Long>();
			this.titulos.add(titulo);
		}

		public void addAllTitulo(Collection<Long> tituloList) {
			if (this.titulos == null)
				this.titulos = new ArrayList<Long>();
			// A null collection is ignored rather than failing.
			if (tituloList != null)
				this.titulos.addAll(tituloList);
		}

		public void setFiltro(Element filtro) {
			this.filtro = filtro;
		}

		public void setCriteria(EntityDAO.CompiledCriteria criteria) {
			this.criteria = criteria;
		}

		public void setTempFolder(File tempFolder) {
			this.tempFolder = tempFolder;
		}

		public void setStrRecDesp(String strRecDesp) {
			this.strRecDesp = strRecDesp;
		}
	}

	/**
	 * Checked exception used to signal that a filter found no data.
	 */
	public static class DataNotFoundFilter extends Exception {

		public DataNotFoundFilter() {
			super();
		}

		public DataNotFoundFilter(String message) {
			super(message);
		}

		public DataNotFoundFilter(Throwable cause) {
			super(cause);
		}
	}
	
	public static class RemessaResult {
		private BigDecimal numeroRemessa;
		private String nomeArquivo;
		private File arquivoGerado;
		private GeracaoRemessaHelper.TotaisRemessa totais;
		private Timestamp dataGeracao;
		/**
		 * Zero until a file size is recorded.
		 */
		private BigDecimal tamanhoArquivo = BigDecimal.ZERO;

		public RemessaResult() {
			// Totals are never null, so callers can read them without checking.
			this.totais = new GeracaoRemessaHelper.TotaisRemessa();
		}

		public BigDecimal getNumeroRemessa() {
			return this.numeroRemessa;
		}

		public String getNomeArquivo() {
			return this.nomeArquivo;
		}

		public File getArquivoGerado() {
			return this.arquivoGerado;
		}

		public GeracaoRemessaHelper.TotaisRemessa getTotais() {
			return this.totais;
		}

		public Timestamp getDataGeracao() {
			return this.dataGeracao;
		}

		public BigDecimal getTamanhoArquivo() {
			return this.tamanhoArquivo;
		}
	}
	
	public static class TotaisRemessa {
		private BigDecimal qtdTitulosProcessados;
		private BigDecimal qtdTitulosEntrada;
		private BigDecimal qtdTitulosAlteracao;
		private BigDecimal qtdTitulosBaixa;
		private BigDecimal vlrTotDesdobEntrada;
		private BigDecimal vlrTotLiquidoEntrada;
		private BigDecimal vlrTotDesdobBaixa;
		private BigDecimal vlrTotLiquidoBaixa;

		/**
		 * All totals start at zero so they can be accumulated without null checks.
		 */
		public TotaisRemessa() {
			this.qtdTitulosProcessados = BigDecimal.ZERO;
			this.qtdTitulosEntrada = BigDecimal.ZERO;
			this.qtdTitulosAlteracao = BigDecimal.ZERO;
			this.qtdTitulosBaixa = BigDecimal.ZERO;
			this.vlrTotDesdobEntrada = BigDecimal.ZERO;
			this.vlrTotLiquidoEntrada = BigDecimal.ZERO;
			this.vlrTotDesdobBaixa = BigDecimal.ZERO;
			this.vlrTotLiquidoBaixa = BigDecimal.ZERO;
		}

		public BigDecimal getQtdTitulosProcessados() {
			return this.qtdTitulosProcessados;
		}

		public BigDecimal getQtdTitulosEntrada() {
			return this.qtdTitulosEntrada;
		}

		public BigDecimal getQtdTitulosAlteracao() {
			return this.qtdTitulosAlteracao;
		}

		public BigDecimal getQtdTitulosBaixa() {
			return this.qtdTitulosBaixa;
		}

		public BigDecimal getVlrTotDesdobEntrada() {
			return this.vlrTotDesdobEntrada;
		}

		public BigDecimal getVlrTotLiquidoEntrada() {
			return this.vlrTotLiquidoEntrada;
		}

		public BigDecimal getVlrTotDesdobBaixa() {
			return this.vlrTotDesdobBaixa;
		}

		public BigDecimal getVlrTotLiquidoBaixa() {
			return this.vlrTotLiquidoBaixa;
		}
	}
}
