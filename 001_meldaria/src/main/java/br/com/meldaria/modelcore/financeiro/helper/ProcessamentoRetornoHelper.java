package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Processes a bank return file line by line. Identifiers from the chosen layout, or fixed FEBRABAN
 * positions when there are none, classify each line before its fields are read into mapDeCampos.
 */
public class ProcessamentoRetornoHelper {
	
	/**
	 * Line kinds returned by getTipoIdentificador.
	 */
	private final int DESCONHECIDO = 0;
	private final int DETALHE = 1;
	private final int HEADER_LOTE = 2;
	
	private final int BANCO_SICREDI = 748;
	private final int BANCO_UNIBANCO = 409;
	private final int BANCO_BRADESCO = 237;
	private final int BANCO_CAIXA = 104;
	
	private final int MAX_SEGMENTOS = 10;

	private class CampoIdentificador {
		private String nome;
		private int inicio;
		private int fim;
		private String conteudo;

		public CampoIdentificador(String nome, int inicio, int fim, String conteudo) {
			this.nome = nome;
			this.inicio = inicio;
			this.fim = fim;
			this.conteudo = conteudo;
		}

		public String getNome() {
			return nome;
		}

		public int getInicio() {
			return inicio;
		}

		public int getFim() {
			return fim;
		}

		public String getConteudo() {
			return conteudo;
		}
		
		public boolean estaContido(String linha) {
			// Positions are 1-based and inclusive, so a field at 8..8 reads index 7 alone. Both
			// ends are clamped to the line length so short lines never throw, but a field past the
			// end is compared against a shorter or empty text and fails. A null content never
			// matches.
			return conteudo != null && linha != null
					&& conteudo.equals(linha.substring(Math.min(Math.max(0, inicio - 1), linha.length()), Math.min(fim, linha.length())));
		}
	}

	private final String GLOBAL = "G";
	private final String NADA = "N"; // quer dizer: "Não efetuar nenhum cálculo"
	private final String SOMAR = "+";
	private final String SUBTRAIR = "-";
	private final String DESTACAR = "D";

	private Collection<LogEntry> logEntryList;
	private Collection<Identificador> identificadores;
	private Collection<Ocorrencia> listaDeOcorrencias;
	private Map<String, String> mapDeCampos;
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;

	private String paramStrCodEntConf;
	private String paramStrCodEntRej;
	private String paramStrCodRegTrans;
	private String paramStrCodsOcoBaixa;
	private String paramDescontoAlfa;
	private String segmentos;
	private String nomeArquivo;

	private boolean paramConciliaMovimentoBancario;
	private boolean isFebraban;
	private boolean isPrevia;
	private boolean usarBancoJuntoComNossoNumero;
	private boolean obterValorTituloDoProprioTitulo;
	private boolean considerarJuroMultaNegociado;
	private boolean utilizaCorrespondenteBancario;
	private boolean possuiTabelaCorrespondenteBancario;
	private boolean possuiErro; // indica que houve algum erro, mas o processamento continuou para verificar outros erros
	private boolean isBaixaPolic;

	private BigDecimal paramCodTipTitBaixa; 
	private BigDecimal paramCodTipTitPendBaixa;
	private BigDecimal paramTopBaixaPag; 
	private BigDecimal paramTopBaixaRec;
	private BigDecimal paramCodLancBaixaRec;
	private BigDecimal paramCodLancBaixaPag;
	private BigDecimal codLayoutInformadoUsuario;
	private BigDecimal codUsuarioLogado;
	private BigDecimal codLayoutHeader;

	private BigDecimal[] listaSegmentos;

	private EntityFacade dwfEntityFacade;

	private Timestamp dataHoraAlteracao;

	private int totalSegmentos; 
	private int quantidadeTitulos;
	
	private NativeSql queLayout;
	private NativeSql insertLog;
	private NativeSql deleteLog;
	private NativeSql queQtdAgrupamento;
	private NativeSql queParamAlfa;
	private NativeSql sqlPolicb2;
	private NativeSql sqlUpdatePolicb;
	private NativeSql queBaixadoProc;

	private Map<BigDecimal, String> mapCallableStatement;
	private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;

	private boolean ehConciliacaoExtratoBancario;
	private BigDecimal numeroImportacaoExtratoBancario;

	private Set<BigDecimal> ignorarNossoNum;
	
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
	
	private boolean paramSomaTaxaBoleto;
	private boolean paramSubtraiTaxaBoleto;
	private boolean paramManterJuroMultaRetornoEdi;
	
	private BigDecimal codConta;
	
	private final FinalWrapper nuobclog = new FinalWrapper();

	private int qtdProcCall;
	private int qtdOcorrencias;
	private int qtdLinhasCarregadas;
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;

	private Timestamp dtProcessamento;

	private interface OcorrenciaRunnable {
		public BigDecimal exec() throws Exception;
	}
	
	/**
	 * Construtor. Prepara as consultas SQL utilizadas no processamento e carrega os identificadores do layout informado.
	 * 
	 * @param codLayout
	 * @param jdbcWrapper
	 * @throws Exception
	 */
	public ProcessamentoRetornoHelper(final BigDecimal codLayout, final JdbcWrapper jdbcWrapper) throws Exception {
		codLayoutInformadoUsuario = codLayout;

		mapTitulosCorrespondenteBancario = new HashMap<BigDecimal, ProcessamentoRetornoHelper.TituloCorrespondenteBancario>();
		mapDeCampos = new HashMap<String, String>();
		logEntryList = new ArrayList<ProcessamentoRetornoHelper.LogEntry>();
		identificadores = new ArrayList<ProcessamentoRetornoHelper.Identificador>();
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// One timestamp is taken at construction and shared by every change made by this helper.
		dataHoraAlteracao = new Timestamp(System.currentTimeMillis());
		// The array has a fixed size of MAX_SEGMENTOS, so it cannot hold more than 10 segments.
		listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
		listaDeOcorrencias = new ArrayList<Ocorrencia>();
		mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
		mapCallableStatement = new HashMap<BigDecimal, String>();

		queLayout = new NativeSql(jdbcWrapper);
		queLayout.loadSql(getClass(), "queLayout.sql");
		// Statements are reused across calls, so each query is prepared once and run per line.
		queLayout.setReuseStatements(true);
		
		insertLog = new NativeSql(jdbcWrapper);
		insertLog.loadSql(getClass(), "insLogOcorrencia.sql");
		insertLog.setReuseStatements(true);
		// DTVENCIMENTO is bound as a date only.
		insertLog.addOnlyDateNamedParameter(new String[] { "DTVENCIMENTO" });
		
		deleteLog = new NativeSql(jdbcWrapper);
		deleteLog.loadSql(getClass(), "deleteLogOcorrencia.sql");
		deleteLog.setReuseStatements(true);
		
		queQtdAgrupamento = new NativeSql(jdbcWrapper);
		queQtdAgrupamento.loadSql(getClass(), "queQtdAgrup.sql");
		queQtdAgrupamento.setReuseStatements(true);
		
		queParamAlfa = new NativeSql(jdbcWrapper);
		queParamAlfa.appendSql(paramDescontoAlfa);
		queParamAlfa.setReuseStatements(true);
		
		queBaixadoProc = new NativeSql(jdbcWrapper);
		queBaixadoProc.loadSql(getClass(), "queBaixadoProc.sql");
		queBaixadoProc.setReuseStatements(true);
		
		ignorarNossoNum = new HashSet<BigDecimal>();
		
		execOnProcessaOcorrencia = new HashMap<BigDecimal, ProcessamentoRetornoHelper.OcorrenciaRunnable>();
		
		mapDeCamposCartao = new HashMap<BigDecimal, Map<String, BigDecimal>>();

		//guarda se tem a tabela POLICB
		EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
		// The existence of POLICB is checked once per helper and kept for the whole run.
		possuiTabelaCorrespondenteBancario = daoFinanceiro.tableExistsAtDatabase("POLICB");

		// This must run after the collections and the facade above exist, because it fills
		// identificadores and may set codLayoutHeader.
		carregarIdentificadores(codLayout);
	}

	/**
	 * Carrega os identificadores do layout dado e dos layouts filhos do mesmo (layout pai do movimento bancário). Os identificadores são os campos que
	 * estão diretamente no registro (não no detalhe), e diferenciam cada tipo de registro do layout.
	 * 
	 * @param codLayout Layout pai dos layouts do movimento bancário (linha)
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void carregarIdentificadores(final BigDecimal codLayout) throws Exception {
		// Walks the layout tree depth-first, with children ordered by CODIGO. Identifiers are
		// appended in that order, and getIdentificador relies on that order when several could
		// match.
		FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ?", new Object[] { codLayout });
		finder.setOrderBy("this.CODIGO");

		DynamicVO layoutRetornoVO;
		DynamicVO detalheVO;
		Collection<DynamicVO> retornos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Collection<DynamicVO> camposIdentificadores;
		Identificador identificador;
		FinderWrapper finderCampos = new FinderWrapper("DetalheRetornoMovimentoBco", "this.CODIGO = ? AND this.IDLINHA = 'S'", (Object[]) null);
		finderCampos.setOrderBy("this.POSINI");

		for (Iterator<DynamicVO> iterator = retornos.iterator(); iterator.hasNext();) {
			layoutRetornoVO = (DynamicVO) iterator.next();
			finderCampos.setFinderArguments(new Object[] { layoutRetornoVO.asBigDecimal("CODIGO") });
			
			camposIdentificadores = dwfEntityFacade.findByDynamicFinderAsVO(finderCampos);
			// A layout with no IDLINHA = 'S' field adds no identifier, but its children are still
			// visited below.
			if (!camposIdentificadores.isEmpty()) {
				identificador = new Identificador(layoutRetornoVO.asBigDecimal("CODIGO"), codLayout, layoutRetornoVO.asString("ANALITICO"));
				for (Iterator<DynamicVO> iterator2 = camposIdentificadores.iterator(); iterator2.hasNext();) {
					detalheVO = (DynamicVO) iterator2.next();
					identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"), detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"), detalheVO
							.asString("IDVALOR")));
				}
				// The header layout is the first non-analytic identifier met in that walk.
				// Reordering the recursion or the ORDER BY can change which layout becomes the
				// header.
				if (this.codLayoutHeader == null && !identificador.isAnalitico()) {
					this.codLayoutHeader = identificador.getCodigo();
				}
				identificadores.add(identificador);
			}
			// Recursion runs for every child whether or not it produced an identifier.
			carregarIdentificadores(layoutRetornoVO.asBigDecimal("CODIGO"));
		}
	}

	/**
	 * Lê parâmetros do sistema que serão utilizados ao longo do processamento das linhas.
	 * @throws Exception
	 */
	private void inicializaParametros() throws Exception {

		paramConciliaMovimentoBancario = (Boolean) MGECoreParameter.getParameter("fin.concilia.retorno.movimento.bancario");
		paramCodTipTitPendBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.pend.baixa.parcial.retorno.bancario");
		// The last argument is passed as -1 for payments and 1 for receipts, alongside each one's
		// parameter and column.
		paramCodLancBaixaPag = getCodLancParametro("fin.cod.lancamento.bancario.baixa.pagamentos", "CODLANCBAIXAPAG", -1);
		paramCodLancBaixaRec = getCodLancParametro("fin.cod.lancamento.bancario.baixa", "CODLANCBAIXA", 1);
		
		paramCodTipTitBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.baixa.parcial.retorno.bancario");
		paramTopBaixaPag = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa.pagamento");
		paramTopBaixaRec = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa");
		
		paramSomaTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.soma.taxa.valor.baixa");
		paramSubtraiTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.subtrai.taxa.valor.baixa");
		
		paramManterJuroMultaRetornoEdi = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.multa.retorno.edi.bancario");

		//Se for um layout febraban, os parametros abaixo não existem;
		if(!isFebraban){
			paramStrCodsOcoBaixa = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.baixa");
			paramStrCodRegTrans = (String) MGECoreParameter.getParameter("fin.registro.transacao.retorno.bancario");
			paramStrCodEntConf = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.confirmada");
			paramStrCodEntRej = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.rejeitada");
		}

		// A missing DESCOBRIG row is ignored and leaves paramDescontoAlfa unchanged.
		try {
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "DESCOBRIG", BigDecimal.ZERO });
			paramDescontoAlfa = paramVO.asString("TEXTO");
		} catch (FinderException ignore) {
		}

		try {
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "STPVALIDARBX", BigDecimal.ZERO });
			// A non-empty STPVALIDARBX aborts initialization with an error, while a missing row is
			// ignored.
			if (StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04106", new Exception("Utilização do parâmetro \"STPVALIDARBX\" não implementada."));
			}
		} catch (FinderException ignore) {
		}
	}

	public void setUsarBancoJuntoComNossoNumero(boolean value) {
		this.usarBancoJuntoComNossoNumero = value;
	}

	public void setObterValorTituloDoProprioTitulo(boolean value) {
		this.obterValorTituloDoProprioTitulo = value;
	}
	
	public void setCodUsuarioLogado(BigDecimal codUsu) {
		this.codUsuarioLogado = codUsu;
	}

	/**
	 * Informa se o layout utiliza correspondente bancario.
	 * @param utiliza
	 */
	public void setUtilizaCorrespondenteBancario(boolean utiliza) {
		this.utilizaCorrespondenteBancario = utiliza;
	}

	/**
	 * Informa se este processamento é uma conciliação de extrato bancário.
	 * @param ehConciliacaoExtratoBancario
	 */
	public void setEhConciliacaoExtratoBancario(boolean ehConciliacaoExtratoBancario) {
		this.ehConciliacaoExtratoBancario = ehConciliacaoExtratoBancario;
	}

	/**
	 * Se juros e multas devem considerar os valores informados na negociação
	 * @param considerarJuroMultaNegociado
	 */
	public void setConsiderarJuroMultaNegociado(boolean considerarJuroMultaNegociado) {
		this.considerarJuroMultaNegociado = considerarJuroMultaNegociado;
	}
	
	public void setCodConta(BigDecimal codConta) {
		this.codConta = codConta;
	}

	/**
	 * Retorna o tipo do identificador da linha dada: <br/>
	 * DESCONHECIDO, quando não é reconhecido por nenhum identificador; <br/>
	 * DETALHE, quando for um analítico; <br/>
	 * HEADER_LOTE, quando for um header de uma lista de detalhes do layout. <br/>
	 * 
	 * Usa os identificadores do layout, se tiver, ou o tipo do registro para FEBRABAN. <br/>
	 * 
	 * @param linha
	 * @return
	 */
	private int getTipoIdentificador(final String linha) {
		int result = DESCONHECIDO;

		String tipoRegistro = null;

		// Layout identifiers take precedence, and only without them is the record type read by
		// fixed position.
		if (temIdentificadores()) {
			Identificador identificador = getIdentificador(linha);
			if (identificador != null) {
				if (identificador.isAnalitico()) {
					result = DETALHE;
				} else {
					result = HEADER_LOTE;
				}
			}
		} else {
			if (isFebraban) {
				// FEBRABAN keeps the record type at position 8: "1" is a batch header and "3" is a
				// detail. A line shorter than 8 characters throws here.
				tipoRegistro = linha.substring(7, 8);
				if ("1".equals(tipoRegistro)) {
					result = HEADER_LOTE;
				} else if ("3".equals(tipoRegistro)) {
					result = DETALHE;
				}
			} else {
				// Non-FEBRABAN layouts use the first character, so an empty line throws here.
				tipoRegistro = linha.substring(0, 1);
				if ("1-7".indexOf(tipoRegistro) > -1) {
					result = DETALHE;
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * Este método "manipula" conteudo dos campos que devem ser tratados antes de serem armazenados no movimento bancario.
	 * 
	 * [Campos Tratados]
	 * 
	 * DTLANC - a data vinda de DTLANC, DTLANCDDMMYYYY, DTLANCYYYYMMDD ou DTLANCYYMMDD é gravada em DTLANC no formato ddmmaa.
	 * VALOR - o valor vindo de VALOR, VALOREEE ou VALOREEEE recebe as casas decimais (2, 3 ou 4).
	 * NROCTA - recebe o dígito de NROCTADIGITO, quando informado.
	 * HIST - tem os espaços das extremidades removidos.
	 * 
	 */
	private void atualizaListaDeCamposExtratoBancario() throws Exception {
		String campoEmProcessamento = "";
		try {
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) {
				campoEmProcessamento = "DTLANC";
				String dtLanc = mapDeCampos.get("DTLANC");
				// Copies the first six characters back into DTLANC (1-2, 3-4, 5-6), which drops
				// anything past six.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
			}
			
			// Each date variant fills DTLANC only while it is still empty, so the first non-empty
			// source wins in the order DTLANC, DDMMYYYY, YYYYMMDD, YYMMDD. StringUtils.copy takes
			// a 1-based start and a length.
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) {
				campoEmProcessamento = "DTLANCDDMMYYYY";
				String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
				// For ddMMyyyy, this takes dd from 1-2 and MM from 3-4, then skips the century and
				// takes the last two year digits from 7-8.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) {
				campoEmProcessamento = "DTLANCYYYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
				// For yyyyMMdd, the result is dd (7-8), then MM (5-6), then the last two year
				// digits (3-4).
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) {
				campoEmProcessamento = "DTLANCYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
				// For yyMMdd, the parts are reversed: dd (5-6), MM (3-4), yy (1-2).
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) {
				campoEmProcessamento = "VALOR";
				String valor = mapDeCampos.get("VALOR");
				// "0000012345" with 2 decimals becomes "123.45", and with 3 it becomes "12.345".
				// VALOR is overwritten in place, so running this step again on the same map would
				// shift the point a second time. The later VALOREEE and VALOREEEE sources apply
				// only while VALOR is empty.
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEE")) != null) {
				campoEmProcessamento = "VALOREEE";
				String valor = mapDeCampos.get("VALOREEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 3));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEEE")) != null) {
				campoEmProcessamento = "VALOREEE";
				String valor = mapDeCampos.get("VALOREEEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 4));
			}
			
			if (StringUtils.isNotEmpty(mapDeCampos.get("NROCTA")) && StringUtils.isNotEmpty(mapDeCampos.get("NROCTADIGITO"))) {
				campoEmProcessamento = "NROCTA e NROCTADIGITO ";
				// Both parts are trimmed before joining, so "1234 " and " 5" give "12345". Nothing
				// changes unless both are present.
				String contaComDigito = mapDeCampos.get("NROCTA").trim() + mapDeCampos.get("NROCTADIGITO").trim();
				mapDeCampos.put("NROCTA", contaComDigito);
			}
			
			// Only the surrounding spaces are removed, and inner spacing is kept.
			if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) {
				campoEmProcessamento = "HIST";
				String hist = mapDeCampos.get("HIST").trim();
				mapDeCampos.put("HIST", hist);
			}
			
		} catch (Exception e) {
			// Any failure in the block is reported with the last field name set above, so each
			// step must set campoEmProcessamento before it touches the map. The original exception
			// is kept as the cause.
			IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04107", new IllegalStateException("Erro ao processar o campo "+ campoEmProcessamento
							+" do Layout, verifique se está em conformidade ao arquivo importado.  Mensagem Técnica: "+e.toString()));
			illegalException.initCause(e);
			throw illegalException;
		}

	}

	/**
	 * Método resposavel para pegar uma string vinda do arquivo e retornar o número com decimais, como string.
	 * 
	 * @param valor Obs: o "valor" deve ser uma string e ela deve conter o valor exatamente como veio do arquivo
	 * @param qtdDecimais Obs: indicação de quantas casas haverá após a "," do número
	 * @return a string que é interpretada como número
	 * 
	 */
	private String getValorComDecimais(String valor, int qtdDecimais) throws Exception {
		// BigDecimal keeps the moved scale, so "12345" with 4 decimals gives "1.2345".
		return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
	}

}
