package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * buildNomeArquivo and buildVariaveisNomeArquivo read these fields. codLayout,
	 * codContaBancaria, contaBancariaVO, numeroRemessa and dataGeracaoArquivo must be filled
	 * before a name is built.
	 */
	private BigDecimal codContaBancaria, codLayout, codUsuLogado, tipoTitulo, numeroRemessa;
	private boolean agruparPagamentos, gerarNossoNum, gerarLinhaDigitavel, registrarBancoConta;
	private String nomeArquivo;
	private String nomeArquivoAgendador;
	private DynamicVO contaBancariaVO;
	private Timestamp dataGeracaoArquivo;
	/**
	 * Busca pelos totais de entrada e baixa da remessa de acordo com os parâmetros e Criteria.
	 * @param jdbc Conexão com o BD
	 * @param compiledCriteria Critério aplicado na query
	 * @param contaBancaria Conta bancária da remessa
	 * @return Totais da remessa
	 * @throws Exception
	 */
	private static TotaisRemessa getTotais(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria) throws Exception {
		// Starts with all totals at zero, which remain if the query returns no row.
		TotaisRemessa totais = new TotaisRemessa();
		
		NativeSql sql = null; ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql(" nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
			sql.appendSql(" nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql(" nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
			sql.appendSql(" SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
			sql.appendSql(" SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql(" SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql(" SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql(" FROM VGFFREM ");
			if(StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
				sql.appendSql(compiledCriteria.getFrom());
			}
			sql.appendSql(" WHERE ");
			// The caller's criteria filters only entry ('E') rows. Alteration and write-off rows
			// ('A', 'B') are selected by bank account alone, whatever the criteria says.
			sql.appendSql(" ( ");
			sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
			// The criteria is compiled against the ViewFinanceiro alias. Its column prefixes are
			// renamed so they resolve against VGFFREM in this query.
			sql.appendSql(StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."));
			sql.appendSql(" ) ");
			sql.appendSql(" \tOR ");
			sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
			sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
			// Parameters bind in the order their placeholders appear in the text: the criteria's
			// own parameters sit inside the WHERE fragment, which comes before the bank-account
			// placeholder. Adding the account first would shift every binding.
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(contaBancaria);
			rs = sql.executeQuery();
			// Value sums are not wrapped in nullValue, so getValueOrZero turns a null SUM into
			// zero.
			if(rs.next()) {
				totais.qtdTitulosEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSENTRADA"));
				totais.qtdTitulosAlteracao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSALTERACAO"));
				totais.qtdTitulosBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSBAIXA"));
				totais.vlrTotDesdobEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRDESDOBTOTAL"));
				totais.vlrTotLiquidoEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIQUIDOTOTAL"));
				totais.vlrTotDesdobBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRDESDOBTOTALBAIXA"));
				totais.vlrTotLiquidoBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIQUIDOTOTBAIXA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
		
		return totais;
	}
	
	/**
	 * Obtém o nome do arquivo a partir da montagem do mesmo.
	 * @return Nome do arquivo a ser gerado
	 * @throws Exception
	 */
	private String buildNomeArquivo() throws Exception {
		DynamicVO remessaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		String nomeArq;
		// A name supplied by the scheduler overrides the layout's NOMEARQ.
		if (nomeArquivoAgendador == null) {
			nomeArq = StringUtils.getEmptyAsNull(remessaVO.asString("NOMEARQ"));
		} else {
			nomeArq = nomeArquivoAgendador;
		}
		// The name is evaluated as an expression only when the layout's MODULO is "B" and a name
		// exists. Otherwise the fixed default pattern applies, even if a scheduler name was given.
		if("B".equals(remessaVO.asString("MODULO")) && nomeArq != null) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			// Default name is INICARQREM, "_", convenio, "_", then the remittance number passed
			// through stringZero with width 5, then ".REM". For INICARQREM "CB", convenio 1234 and
			// remittance 17 this gives "CB_1234_00017.REM". A zero convenio is still written as
			// "0"; only the separator after it is dropped, giving "CB_000017.REM".
			nomeArq = new StringBuilder().append(remessaVO.asString("INICARQREM")).append("_").append(convenio).append((convenio.intValue()==0?"":"_")).append(StringUtils.stringZero(numeroRemessa, 5)).append(".REM").toString();
		}
		
		return nomeArq;
	}
	
	
	/**
	 * Precondition: nomeArquivo must be non-empty. The caller only calls this when the name is
	 * non-null.
	 */
	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo); InputStream in = null;
		try {
			// Line breaks are removed so the expression becomes a single line after the fixed
			// header line fed to the processor.
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
			String extensao = ".REM";
			// The extension is everything from the last dot; without a dot ".REM" is used. Only
			// the part before the extension is evaluated, and the extension is appended unchanged.
			if(nomeArq.indexOf(".") > -1) {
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
			// An expression that evaluates to empty text is rejected rather than producing a file
			// with only an extension.
			if(nomeArq == null) {
				throw new Exception(new StringBuilder().append("A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: ").append(nomeArquivo).toString());
			}
			
			texto = new StringBuffer();
			texto.append(nomeArq);
			texto.append(extensao);
			return texto.toString();
		} catch(Exception e) { 
			// Every failure, including the empty-result one, is rethrown as a new Exception
			// carrying only the original message text.
			throw new Exception(new StringBuilder().append("Erro ao criar o nome do arquivo de remessa. Veja o erro: ").append(e.getMessage()).toString());
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}
	
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The bank account and layout are read again by primary key here; the contaBancariaVO
		// field is not used.
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codContaBancaria});
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});

		SimpleDateFormat sfdd = new SimpleDateFormat("dd");
		SimpleDateFormat sfMM = new SimpleDateFormat("MM");
		SimpleDateFormat sfYYYY = new SimpleDateFormat("yyyy");
		SimpleDateFormat sfhhmm = new SimpleDateFormat("HHmm");
		SimpleDateFormat sfddMMYYYYhhmmss = new SimpleDateFormat("ddMMyyyyHHmmss");
		SimpleDateFormat sfddMMYYYY = new SimpleDateFormat("ddMMyyyy");
		
		Map<String, Object> variaveis = new HashMap<String, Object>();
		// Null values become "" so the expression always receives text.
		variaveis.put("CODLAYOUT", getValueOrEmpty(codLayout));
		variaveis.put("NUMREMESSA", getValueOrEmpty(numeroRemessa));
		// Dates are formatted from dataGeracaoArquivo, which must be set before this runs. DHGER
		// is 14 digits, day-month-year then 24-hour hours, minutes and seconds.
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
		variaveis.put("CONVENIO", getValueOrEmpty(contaBancariaVO.asBigDecimal("CONVENIO")));
		variaveis.put("SEQREM", getValueOrEmpty(contaBancariaVO.asBigDecimal("SEQREM")));
		return variaveis;
	}
	
	private static String getValueOrEmpty(Object value) throws Exception {
		if(value == null) {
			return "";
		}
		return value.toString();
	}
	
	/**
	 * This is the catalogue of name variables offered for building expressions. It is returned
	 * sorted by display name, not in insertion order.
	 */
	public static Collection<Variavel> getVariaveisNomeArquivo() throws Exception {
		Collection<Variavel> variaveis = new ArrayList<GeracaoRemessaHelper.Variavel>();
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
		
		Collections.sort((List) variaveis, new Comparator() {
			public int compare(Object o1, Object o2) {
				Variavel v1 = (Variavel)o1;
				Variavel v2 = (Variavel)o2;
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
	 * Parâmetros de entrada para geração de remessas.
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
		 * The null check keeps adding usable even if titulos was cleared. Duplicates are kept.
		 */
		public void addTitulo(Long titulo) {
			if(titulos == null) {
				titulos = new ArrayList<Long>();
			}
			titulos.add(titulo);
		}
		/**
		 * A null collection is ignored; an empty list always exists afterwards.
		 */
		public void addAllTitulo(Collection<Long> tituloList) {
			if(titulos == null) {
				titulos = new ArrayList<Long>();
			}
			if(tituloList != null) {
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
	}
	
	/**
	 * Objeto retornado com os resultado da geração da remessa.
	 */
	public static class RemessaResult {
		private BigDecimal numeroRemessa;
		private String nomeArquivo;
		private File arquivoGerado;
		private TotaisRemessa totais;
		private Timestamp dataGeracao;
		private BigDecimal tamanhoArquivo;
		
		/**
		 * Size and totals default to zero and never start null.
		 */
		public RemessaResult() {
			this.tamanhoArquivo = BigDecimal.ZERO;
			this.totais = new TotaisRemessa();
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
	
	/**
	 * Totais da remessa.
	 */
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
		 * Every total starts at zero, so getters never return null unless a caller assigns one.
		 */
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
	
	private static class DynamicTextBuilder {
		
		private EnvironmentProcessor environment;
		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;
		
		/**
		 * Variables are loaded before the static functions are registered, so both are in the
		 * environment before the processor runs.
		 */
		public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
			DynamicTextBuilder builder = new DynamicTextBuilder();
			builder.initializeVariables(dados);	
			builder.registryFunctions();
			return builder;
		}
		
		public DynamicTextBuilder() {
			this.environment = new EnvironmentProcessor();
			this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
		}
		
		public EnvironmentProcessor getEnvironment() {
			return environment;
		}

		/**
		 * This list starts empty and nothing in this class adds to it.
		 */
		public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
			return macroEventListeners;
		}
		
		private void initializeVariables(Map<String, Object> dados) throws Exception {
			Iterator<Map.Entry<String,Object>> it = dados.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String,Object> entry = it.next();
				environment.putVariable(entry.getKey(), entry.getValue());
			}
		}
		
		/**
		 * Static methods of these three classes become callable from name expressions.
		 */
		private void registryFunctions() throws Exception {
			environment.addStaticFunctions(StringUtils.class);
			environment.addStaticFunctions(TimeUtils.class);
			environment.addStaticFunctions(PrintModelFunctions.class);
		}
		
		
	}
	
}
