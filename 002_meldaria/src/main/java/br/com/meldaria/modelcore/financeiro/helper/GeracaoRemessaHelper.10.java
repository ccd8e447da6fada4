package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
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
import java.sql.ResultSet;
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

	private Timestamp dataGeracaoArquivo;

	private Boolean utilizarContaTitulo;

	/**
	 * Builds the remittance file name from a user expression. Only the part before the last dot
	 * goes through the text processor; the extension is kept as typed. For example,
	 * "&INICARQREM&NUMREMESSA.TXT" is evaluated as "&INICARQREM&NUMREMESSA" and ".TXT" is appended
	 * again.
	 */
	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo);
		InputStream in = null;

		try {
			// Line breaks are removed so the expression reaches the processor as a single line
			// after the fixed first line.
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");

			// Applies when the expression has no dot. With several dots only the last one splits,
			// so "REM.01.TXT" gives "REM.01" plus ".TXT".
			String extensao = ".REM";
			if (nomeArq.indexOf(".") > -1) {
				extensao = nomeArq.substring(nomeArq.lastIndexOf("."));
				nomeArq = nomeArq.substring(0, nomeArq.lastIndexOf("."));
			}

			StringBuffer texto = new StringBuffer();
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
			nomeArq = StringUtils.getEmptyAsNull(txtResult.getDocument());

			// An expression that evaluates to blank text is rejected. The catch below rewraps this
			// error under CORE_E00750 and keeps its message.
			if (nomeArq == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00751",
						new Exception("A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: " + nomeArquivo));
			}

			texto = new StringBuffer();
			texto.append(nomeArq);
			texto.append(extensao);
			return texto.toString();
		} catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00750", new Exception("Erro ao criar o nome do arquivo de remessa. Veja o erro: " + e.getMessage()));
		} finally {
			// Closes the in-memory stream on both success and failure.
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Keys must match the "&" names in getVariaveisNomeArquivo without the ampersand. DHGERDDMMAAA
	 * and CODCTABCOINT are also available to expressions, though they are not in that list.
	 * dataGeracaoArquivo must be set before this runs.
	 */
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codContaBancaria });
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "B", codLayout });

		SimpleDateFormat sfdd = new SimpleDateFormat("dd");
		SimpleDateFormat sfMM = new SimpleDateFormat("MM");
		SimpleDateFormat sfYYYY = new SimpleDateFormat("yyyy");
		// HH is the 24-hour clock. A time of 14:07:09 on day 5, month 3 gives DHGERHHMM "1407",
		// DHGERDD "05" and DHGERMM "03".
		SimpleDateFormat sfhhmm = new SimpleDateFormat("HHmm");
		SimpleDateFormat sfddMMYYYYhhmmss = new SimpleDateFormat("ddMMyyyyHHmmss");
		SimpleDateFormat sfddMMYYYY = new SimpleDateFormat("ddMMyyyy");

		Map<String, Object> variaveis = new HashMap<String, Object>();
		variaveis.put("CODLAYOUT", getValueOrEmpty(codLayout));
		variaveis.put("NUMREMESSA", getValueOrEmpty(numeroRemessa));
		variaveis.put("DHGER", sfddMMYYYYhhmmss.format(dataGeracaoArquivo));
		variaveis.put("DHGERDD", sfdd.format(dataGeracaoArquivo));
		variaveis.put("DHGERMM", sfMM.format(dataGeracaoArquivo));
		variaveis.put("DHGERAAAA", sfYYYY.format(dataGeracaoArquivo));
		variaveis.put("DHGERHHMM", sfhhmm.format(dataGeracaoArquivo));
		variaveis.put("DHGERDDMMAAA", sfddMMYYYY.format(dataGeracaoArquivo));
		variaveis.put("INICARQREM", getValueOrEmpty(layoutVO.asString("INICARQREM")));
		variaveis.put("CODCTABCOINT", getValueOrEmpty(contaBancariaVO.asBigDecimal("CODCTABCOINT")));
		variaveis.put("CODCTABCO", getValueOrEmpty(contaBancariaVO.asString("CODCTABCO")));
		variaveis.put("CODAGE", getValueOrEmpty(contaBancariaVO.asString("CODAGE")));
		variaveis.put("CARTEIRA", getValueOrEmpty(contaBancariaVO.asBigDecimal("CARTEIRA")));
		variaveis.put("CONVENIO", getValueOrEmpty(contaBancariaVO.asLong("CONVENIO")));
		variaveis.put("SEQREM", getValueOrEmpty(contaBancariaVO.asBigDecimal("SEQREM")));

		return variaveis;
	}

	/**
	 * Null becomes "" so an unset field adds nothing to the file name instead of the text "null".
	 */
	private static String getValueOrEmpty(Object value) throws Exception {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Lists the variables offered to users for file name expressions, sorted by display name.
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
		
		// String.compareTo orders by UTF-16 code unit, so names with an accented first letter sort
		// after all unaccented ones.
		Collections.sort((List<?>) variaveis, new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				Variavel v1 = (Variavel) o1;
				Variavel v2 = (Variavel) o2;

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
			return nome;
		}

		public String getExpressao() {
			return expressao;
		}

		public String getDescricao() {
			return descricao;
		}
	}

	/**
	 * Input for remittance generation, filled through setters. The title list starts empty and
	 * utilizarContaTitulo starts false.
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

		private Collection<Long> titulos;

		private Element filtro;

		private EntityDAO.CompiledCriteria criteria;

		private File tempFolder;

		private String strRecDesp;
		
		private Boolean utilizarContaTitulo = false;

		public RemessaParam() {
			this.titulos = new ArrayList<Long>();
		}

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

		/**
		 * Recreates the list if it is null, so adding a title never fails on a missing list.
		 */
		public void addTitulo(Long titulo) {
			if (titulos == null) {
				titulos = new ArrayList<Long>();
			}
			titulos.add(titulo);
		}

		public void addAllTitulo(Collection<Long> tituloList) {
			if (titulos == null) {
				titulos = new ArrayList<Long>();
			}
			// A null collection is ignored and leaves the current titles unchanged.
			if (tituloList != null) {
				titulos.addAll(tituloList);
			}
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

		public void setUtilizarContaTitulo(Boolean utilizarContaTitulo) {
			this.utilizarContaTitulo = utilizarContaTitulo;
		}

	}

	/**
	 * Every total starts at zero and the file size starts at zero, so a remittance with no titles
	 * still reports zeros rather than nulls.
	 */
	public static class RemessaResult {

		private BigDecimal numeroRemessa;

		private String nomeArquivo;

		private File arquivoGerado;

		private TotaisRemessa totais;

		private Timestamp dataGeracao;

		private BigDecimal tamanhoArquivo;

		public RemessaResult() {
			this.totais = new TotaisRemessa();
			this.tamanhoArquivo = BigDecimal.ZERO;
		}

		public BigDecimal getNumeroRemessa() {
			return numeroRemessa;
		}

		public String getNomeArquivo() {
			return nomeArquivo;
		}

		public File getArquivoGerado() {
			return arquivoGerado;
		}

		public TotaisRemessa getTotais() {
			return totais;
		}

		public Timestamp getDataGeracao() {
			return dataGeracao;
		}

		public BigDecimal getTamanhoArquivo() {
			return tamanhoArquivo;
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

		public TotaisRemessa() {
			qtdTitulosProcessados = BigDecimal.ZERO;
			qtdTitulosEntrada = BigDecimal.ZERO;
			qtdTitulosAlteracao = BigDecimal.ZERO;
			qtdTitulosBaixa = BigDecimal.ZERO;
			vlrTotDesdobEntrada = BigDecimal.ZERO;
			vlrTotLiquidoEntrada = BigDecimal.ZERO;
			vlrTotDesdobBaixa = BigDecimal.ZERO;
			vlrTotLiquidoBaixa = BigDecimal.ZERO;
		}

		public BigDecimal getQtdTitulosProcessados() {
			return qtdTitulosProcessados;
		}

		public BigDecimal getQtdTitulosEntrada() {
			return qtdTitulosEntrada;
		}

		public BigDecimal getQtdTitulosAlteracao() {
			return qtdTitulosAlteracao;
		}

		public BigDecimal getQtdTitulosBaixa() {
			return qtdTitulosBaixa;
		}

		public BigDecimal getVlrTotDesdobEntrada() {
			return vlrTotDesdobEntrada;
		}

		public BigDecimal getVlrTotLiquidoEntrada() {
			return vlrTotLiquidoEntrada;
		}

		public BigDecimal getVlrTotDesdobBaixa() {
			return vlrTotDesdobBaixa;
		}

		public BigDecimal getVlrTotLiquidoBaixa() {
			return vlrTotLiquidoBaixa;
		}

	}

	/**
	 * Prepares the processor environment. Map entries become variables, and the public static
	 * methods of StringUtils, TimeUtils and PrintModelFunctions become callable functions in the
	 * expression.
	 */
	private static class DynamicTextBuilder {

		private EnvironmentProcessor environment;

		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;

		private DynamicTextBuilder() {
			this.environment = new EnvironmentProcessor();
			this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
		}

		public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
			DynamicTextBuilder builder = new DynamicTextBuilder();

			builder.initializeVariables(dados);
			builder.registryFunctions();

			return builder;
		}

		public EnvironmentProcessor getEnvironment() {
			return environment;
		}

		public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
			return macroEventListeners;
		}

		/**
		 * A key that appears again replaces the earlier value, as putVariable is called once per
		 * entry in map order.
		 */
		private void initializeVariables(Map<String, Object> dados) throws Exception {
			Iterator<Map.Entry<String, Object>> it = dados.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();

				this.environment.putVariable(entry.getKey(), entry.getValue());
			}
		}

		private void registryFunctions() throws Exception {
			this.environment.addStaticFunctions(StringUtils.class);
			this.environment.addStaticFunctions(TimeUtils.class);
			this.environment.addStaticFunctions(PrintModelFunctions.class);
		}
	}

	public static class DataNotFoundFilter extends Exception {

		public DataNotFoundFilter() {
		}

		public DataNotFoundFilter(String message) {
			super(message);
		}

		public DataNotFoundFilter(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * Abatement values from a result set row, indexed by boleto key so they can be copied onto
	 * title VOs.
	 */
	private static class DadosBoleto {

		private String chaveBoleto;

		private BigDecimal abatimento;

		private BigDecimal abatimentoCan;

		DadosBoleto(ResultSet rs) throws Exception {
			this.chaveBoleto = buildChave(rs.getString("NOSSONUM"), rs.getString("CODIGOBARRA"), rs.getString("LINHADIGITAVEL"));
			this.abatimento = rs.getBigDecimal("ABATIMENTO");
			this.abatimentoCan = rs.getBigDecimal("ABATIMENTOCAN");
		}

		/**
		 * Copies the abatement values only when a row with the same key exists. Otherwise the
		 * title VO keeps its current ABATIMENTO and ABATIMENTOCAN.
		 */
		public static void setDadosBoleto(DynamicVO tituloVO, Map<String, DadosBoleto> dadosPorBoleto) {
			String chave = buildChave(tituloVO.asString("NOSSONUM"), tituloVO.asString("CODIGOBARRA"), tituloVO.asString("LINHADIGITAVEL"));
			DadosBoleto boleto = dadosPorBoleto.get(chave);

			if (boleto != null) {
				tituloVO.setProperty("ABATIMENTO", boleto.abatimento);
				tituloVO.setProperty("ABATIMENTOCAN", boleto.abatimentoCan);
			}
		}

		/**
		 * Nulls are concatenated as the text "null". A title with a missing value therefore still
		 * matches a row missing the same value. For example, "123:null:null".
		 */
		private static String buildChave(String nossoNum, String codigoBarra, String linhaDigitavel) {
			return nossoNum + ":" + codigoBarra + ":" + linhaDigitavel;
		}
	}



	/**
	 * Rejects the remittance when any selected title is the original title of a receivables
	 * anticipation with status "N". The check is skipped entirely when the session property
	 * mgefin.antecipacao.recebiveis is true.
	 */
	public static void validarTitulosAntecipados(JdbcWrapper jdbc, RemessaParam param) throws Exception {
		boolean origem = (Boolean) JapeSession.getProperty("mgefin.antecipacao.recebiveis", Boolean.FALSE);
		List<Long> titulos = new ArrayList<Long>();
		if (!origem) {
			for (Long titulo : param.titulos) {
				try {
					// Each title id becomes the primary key of Financeiro, so a null entry in the
					// list fails here.
					DynamicVO financeiro = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { new BigDecimal(titulo) } );
					// A lookup that throws for one title leaves that title out of the list; the
					// remaining titles are still checked.
					if (financeiro.asBigDecimal("NUANTBANC") != null) {
						DynamicVO antecipacao = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("AntecipacaoRecebiveis", new Object[] { financeiro.asBigDecimal("NUANTBANC")} );
						// Only the title whose NUFIN equals the anticipation's NUFINTITORI is
						// flagged. asBigDecimalOrZero treats a missing value as zero.
						if (financeiro.asBigDecimalOrZero("NUFIN").compareTo(antecipacao.asBigDecimalOrZero("NUFINTITORI")) == 0 && "N".equals(antecipacao.asString("STATUSANT"))) {
							titulos.add(titulo);
						}
					}
				} catch (Exception e) {
				}
			}
			if (titulos.size() > 0) {
				String msg = "";
				int i = 1;
				for (Long tit : titulos) {
					// At most nine titles go into the message, because the loop stops when the
					// counter reaches 10. With 12 flagged titles, the first nine are listed, each
					// followed by ", ".
					if (i == 10) {
						break;
					}
					msg += tit.toString() + ", ";
					
					i++;
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação, porque o(s) título(s): " + msg + "já foram antecipados e não pagos"));
			}	
		}
	}
}
