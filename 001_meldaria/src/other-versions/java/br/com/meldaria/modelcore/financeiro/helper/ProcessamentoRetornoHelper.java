/*
 * Reads a bank return file line by line, cuts each line into named fields using layout rows stored
 * in the database, and applies the resulting occurrences to financial titles: settling, confirming
 * or rejecting entries, reconciling, inserting or altering titles, or importing statement lines.
 * processarArquivo drives the run, and processaLinha fills the shared mapDeCampos. At each record
 * boundary, executaStoredProcedure either calls the layout's procedure or falls through to
 * processarOcorrencias, which works each occurrence in its own transaction. LogEntry objects pile
 * up in logEntryList and are written under one NUOBCLOG number only after the whole file is read.
 * The setters must be called before processarArquivo.
 */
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
import java.sql.ResultSet;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.ObjectStateManager;
import java.util.Arrays;
import com.meldaria.util.TimeUtils;
import java.math.MathContext;
import java.math.RoundingMode;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import java.sql.CallableStatement;
import br.com.meldaria.jape.vo.ValueObjectManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.jape.vo.VOProperty;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import com.meldaria.util.UIDGenerator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessamentoRetornoHelper {
	
	/**
	 * Line kinds returned by getTipoIdentificador. processarArquivo switches on the raw values 2
	 * and 1, and processaLinha tests tipoIdentificador == 1, so these numbers must keep their
	 * values.
	 */
	private final int DESCONHECIDO = 0;
	private final int DETALHE = 1;
	private final int HEADER_LOTE = 2;
	
	private final int BANCO_SICREDI = 748;
	private final int BANCO_UNIBANCO = 409;
	private final int BANCO_BRADESCO = 237;
	private final int BANCO_CAIXA = 104;
	
	/**
	 * Capacity of listaSegmentos. mudaSegmento writes one slot per active child layout and
	 * getIndiceSegmento scans ten slots, so a segment parent may have at most ten active children.
	 */
	private final int MAX_SEGMENTOS = 10;

	/**
	 * One fixed-content test on a raw line. The text between the 1-based positions inicio and fim,
	 * inclusive, must equal conteudo, which is the IDVALOR of a DetalheRetornoMovimentoBco row
	 * marked IDLINHA = 'S'.
	 */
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
		
		/**
		 * Both bounds are clamped to the line length, so a line shorter than the field compares a
		 * truncated or empty slice instead of throwing. Example: inicio 8 and fim 8 read
		 * substring(7, 8), the eighth character. A null conteudo or null line never matches.
		 */
		public boolean estaContido(String linha) {
			return conteudo != null && linha != null
					&& conteudo.equals(linha.substring(Math.min(Math.max(0, inicio - 1), linha.length()), Math.min(fim, linha.length())));
		}
	}

	/**
	 * The last four match the codes that baixar compares, as literals, with the layout's
	 * CONFIGTAXAADMIN. "+" adds the administrative fee to the paid value, "-" subtracts it, "N"
	 * does neither, and "D" adds it back and records it separately as the fee.
	 */
	private final String GLOBAL = "G";
	private final String NADA = "N"; // quer dizer: "Não efetuar nenhum cálculo"
	private final String SOMAR = "+";
	private final String SUBTRAIR = "-";
	private final String DESTACAR = "D";

	/**
	 * Registros de log do processamento.
	 */
	private Collection<LogEntry> logEntryList;
	/**
	 * Filled once by carregarIdentificadores from the whole layout tree. When it is empty, line
	 * kinds come from fixed columns and segments are found by layout TITULO instead of by field
	 * content.
	 */
	private Collection<Identificador> identificadores;
	/**
	 * Occurrences of the record being read. processaLinha fills it for detail lines, and
	 * processarOcorrencias drains it and clears it at the end, so each flush sees only the lines
	 * since the previous one.
	 */
	private Collection<Ocorrencia> listaDeOcorrencias;
	/**
	 * Mapa de campos do arquivo de retorno.
	 */
	private Map<String, String> mapDeCampos;
	/**
	 * Per-NUFIN value overrides for card-invoice titles, keyed by field name (VALORBAIXA,
	 * VALORJUROS, VALORDESCONTOS, VALORMULTA). getValueParamListaDeCampos and
	 * getCamposMapBigDecimal return these, already in currency units, ahead of the file's cents
	 * strings. It is cleared before each occurrence.
	 */
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;

    //Parâmetros
    private String paramStrCodEntConf;
	/**
	 * Occurrence codes from system parameters, read only when isFebraban is false. gerarOcorrencia
	 * compares the line's OCORRENCIA with them when no configured occurrence matched the line.
	 */
	private String paramStrCodEntRej;
	/**
	 * Also the segment key returned by getSegmento for non-isFebraban files. In the path without
	 * identifiers, processarArquivo processes the queued occurrences when a line's CODMOV equals
	 * this value.
	 */
	private String paramStrCodRegTrans;
	private String paramStrCodsOcoBaixa;
	/**
	 * SQL text from the DESCOBRIG system parameter. When it is set, baixar runs it for revenue
	 * titles with :NOSSONUM and :DATABAIXA, and its first column becomes a mandatory discount.
	 */
	private String paramDescontoAlfa;
	/**
	 * First three characters of each segment TITULO, concatenated by mudaSegmento when the layout
	 * has no identifiers.
	 */
	private String segmentos;
	private String nomeArquivo;

	private boolean paramConciliaMovimentoBancario;
	/**
	 * Define se o arquivo de retorno informado é referente ao padrão FEBRABAN.
	 */
	private boolean isFebraban;
	/**
	 * Preview run: occurrence transactions are faked and always cancelled, procedure calls are
	 * rolled back, and log rows get TIPO 'E' instead of 'O'. It is stored per call of
	 * processarArquivo.
	 */
	private boolean isPrevia;
	/**
	 * When true, nosso número lookups also filter by the file's BANCO field. A zero bank turns the
	 * filter off through the '? = 0' clause of the finder.
	 */
	private boolean usarBancoJuntoComNossoNumero;
	/**
	 * When true and the occurrence has no grouped titles, baixar takes the title value from the
	 * stored VLRDESDOB instead of the file's VALORTITULO.
	 */
	private boolean obterValorTituloDoProprioTitulo;
	private boolean considerarJuroMultaNegociado;
	private boolean utilizaCorrespondenteBancario;
	/**
	 * Set once in the constructor from whether table POLICB exists. The correspondent-bank path in
	 * baixar and processarArquivo runs only when this flag and utilizaCorrespondenteBancario are
	 * both true.
	 */
	private boolean possuiTabelaCorrespondenteBancario;
	/**
	 * Reset to false at the start of each title in the transaction blocks. Any step that sets it
	 * makes the enclosing block cancel after the loop.
	 */
	private boolean possuiErro; // indica que houve algum erro, mas o processamento continuou para verificar outros erros
	/**
	 * Set by baixarCorrespondenteBancario just before it calls gerarDiferenca, which reads the
	 * flag to decide whether the open POLICB rows move to the new difference title.
	 */
	private boolean isBaixaPolic;

	/**
	 * Title types applied on partial settlement. paramCodTipTitBaixa goes to the reduced original
	 * and paramCodTipTitPendBaixa to the new title for the rest. A zero or null value leaves
	 * CODTIPTIT unchanged.
	 */
	private BigDecimal paramCodTipTitBaixa; 
	private BigDecimal paramCodTipTitPendBaixa;
	/**
	 * Operation types for settlement. The payment one is used for expenses (RECDESP -1) only when
	 * it is nonzero; otherwise the receipt one is used.
	 */
	private BigDecimal paramTopBaixaPag; 
	private BigDecimal paramTopBaixaRec;
	/**
	 * Bank-entry history codes checked in inicializaParametros by getCodLancParametro. The receipt
	 * code must be a credit history (TIPLANC 1) and the payment code a debit history (TIPLANC -1).
	 */
	private BigDecimal paramCodLancBaixaRec;
	private BigDecimal paramCodLancBaixaPag;
	/**
	 * Layout chosen by the user. It is the root of the identifier tree and the row read for
	 * CONFIGTAXAADMIN, for the '#1' header test and for segment TITULO lookups.
	 */
	private BigDecimal codLayoutInformadoUsuario;
	private BigDecimal codUsuarioLogado;
	/**
	 * First non-analytic identifier found in the depth-first load. Every header line is cut with
	 * this layout's fields, whichever header identifier matched it.
	 */
	private BigDecimal codLayoutHeader;

	/**
	 * Child layout codes of the current segment parent, in CODIGO order. processaLinha is given
	 * the entry at the line's segment index.
	 */
	private BigDecimal[] listaSegmentos;

	/**
	 * EntityFacade utilizada na instancia do {@link br.com.meldaria.jape.vo.DynamicVO} e
	 * instancia de uma entidade no banco de dados.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Fixed at construction and reused as DTALTER on every change and as DATOCORRENCIA on every
	 * log row, so all rows written by one helper share one timestamp.
	 */
	private Timestamp dataHoraAlteracao;

	/**
	 * Number of active children loaded by mudaSegmento. A value of 1 means each detail line is a
	 * full record; more than 1 means a record spans several lines and is flushed when the segment
	 * index goes back.
	 */
	private int totalSegmentos; 
	/**
	 * QTDTIT from queQtdAgrupamento for a 'PG' nosso número. baixar2 settles the group only when
	 * the count of open titles with that number equals this value.
	 */
	private int quantidadeTitulos;
	
	/**
	 * Returns the field rows of a layout. It is kept open with setReuseStatements and re-executed
	 * by processaLinha and criaVariaveis with a new CODIGO each time.
	 */
	private NativeSql queLayout;
	/**
	 * Run by LogEntry.save: deleteLog first, with the entry's key values, then insertLog with the
	 * full row.
	 */
	private NativeSql insertLog;
	private NativeSql deleteLog;
	/**
	 * Gives the counts of partners, due dates and revenue/expense signs, the title count, the
	 * expected value and a NUFIN for a 'PG' nosso número; read in getListatNuFin.
	 */
	private NativeSql queQtdAgrupamento;
	private NativeSql queParamAlfa;
	/**
	 * Rebuilt on each correspondent-bank settlement in baixar and bound to that call's own JDBC
	 * session.
	 */
	private NativeSql sqlPolicb2;
	private NativeSql sqlUpdatePolicb;
	/**
	 * Run after a layout procedure has been called, to tell whether matching titles were settled,
	 * so executaStoredProcedure can log 'baixado' (16) or only 'processado' (40).
	 */
	private NativeSql queBaixadoProc;

	/**
	 * Per layout: the callable text with '?' placeholders, and the ordered field names to bind.
	 * Both are built on the first executaStoredProcedure call for the layout and reused
	 * afterwards.
	 */
	private Map<BigDecimal, String> mapCallableStatement;
	private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
	/**
	 * Correspondent-bank titles collected by baixar across the whole file, keyed by NUFIN, and
	 * settled at the end by atualizaCorrespondenteBancario. Further lines for the same NUFIN add
	 * to its valorBaixa.
	 */
	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;

	private boolean ehConciliacaoExtratoBancario;
	/**
	 * NUIMPORT of the statement import created by persistir, exposed through
	 * getNumeroImportacaoExtratoBancario.
	 */
	private BigDecimal numeroImportacaoExtratoBancario;

	/**
	 * NUFINs of receivable titles created by incluirTituloCartao. baixar leaves NOSSONUM out of
	 * their settlement data. It is cleared before each occurrence.
	 */
	private Set<BigDecimal> ignorarNossoNum;
	
	/**
	 * Deferred card-title creation keyed by the placeholder NUFIN -2. getListatNuFin registers it,
	 * and the transaction in processarOcorrencias runs it to get the real NUFIN.
	 */
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
	
	/**
	 * Defaults for adding the file's fee to, or subtracting it from, the settled value. The
	 * layout's CONFIGTAXAADMIN overrides both in baixar.
	 */
	private boolean paramSomaTaxaBoleto;
	private boolean paramSubtraiTaxaBoleto;
	/**
	 * When set, and a title's due date was moved past DTVENCINIC, baixar keeps the title's
	 * original fine and adjusts interest instead of taking the file's values.
	 */
	private boolean paramManterJuroMultaRetornoEdi;
	
	/**
	 * Account used to map a statement line's CODCATEG to RECDESP through
	 * CategoriaLancamentoExtrato; without it, RECDESP is not derived.
	 */
	private BigDecimal codConta;
	
	/**
	 * Holds the NUOBCLOG number drawn at the start of processarArquivo. Every saved log row of the
	 * run and both summary queries use it.
	 */
	private final FinalWrapper nuobclog = new FinalWrapper();

	/**
	 * qtdProcCall and qtdOcorrencias feed the 'nothing was processed' check. The nroLinhas fields
	 * are filled by processarArquivo and infoProcessamento for the public getters.
	 */
	private int qtdProcCall;
	private int qtdOcorrencias;
	private int qtdLinhasCarregadas;
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;

	private Timestamp dtProcessamento;

	/**
	 * Deferred action that returns the NUFIN to use in place of a placeholder; see
	 * execOnProcessaOcorrencia.
	 */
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
		// Builds all state for one file run. The NativeSql objects are bound to the caller's
		// JdbcWrapper. Identifiers load last because carregarIdentificadores needs dwfEntityFacade
		// and the identificadores list created above.
		codLayoutInformadoUsuario = codLayout;

		mapTitulosCorrespondenteBancario = new HashMap<BigDecimal, ProcessamentoRetornoHelper.TituloCorrespondenteBancario>();
		mapDeCampos = new HashMap<String, String>();
		logEntryList = new ArrayList<ProcessamentoRetornoHelper.LogEntry>();
		identificadores = new ArrayList<ProcessamentoRetornoHelper.Identificador>();
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dataHoraAlteracao = new Timestamp(System.currentTimeMillis());
		listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
		listaDeOcorrencias = new ArrayList<Ocorrencia>();
		mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
		mapCallableStatement = new HashMap<BigDecimal, String>();

		queLayout = new NativeSql(jdbcWrapper);
		// Loaded from a resource beside the class. The statement is reused for every line, so only
		// the CODIGO parameter changes between executions.
		queLayout.loadSql(getClass(), "queLayout.sql");
		queLayout.setReuseStatements(true);
		
		insertLog = new NativeSql(jdbcWrapper);
		insertLog.loadSql(getClass(), "insLogOcorrencia.sql");
		insertLog.setReuseStatements(true);
		// DTVENCIMENTO is bound as a date without time.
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
		// Checked once here rather than per title; baixar and processarArquivo read the cached
		// flag.
		possuiTabelaCorrespondenteBancario = daoFinanceiro.tableExistsAtDatabase("POLICB");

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
		// Walks the layout tree depth first. Each child of codLayout, in CODIGO order, becomes an
		// Identificador if it has IDLINHA = 'S' detail rows, and then its own children are
		// visited. A child without such rows is skipped but still descended into.
		FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ?", new Object[] { codLayout });
		finder.setOrderBy("this.CODIGO");

		DynamicVO layoutRetornoVO;
		DynamicVO detalheVO;
		Collection<DynamicVO> retornos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Collection<DynamicVO> camposIdentificadores;
		Identificador identificador;
		// Built once with null arguments; only the argument changes for each child inside the
		// loop.
		FinderWrapper finderCampos = new FinderWrapper("DetalheRetornoMovimentoBco", "this.CODIGO = ? AND this.IDLINHA = 'S'", (Object[]) null);
		finderCampos.setOrderBy("this.POSINI");

		for (Iterator<DynamicVO> iterator = retornos.iterator(); iterator.hasNext();) {
			layoutRetornoVO = (DynamicVO) iterator.next();
			finderCampos.setFinderArguments(new Object[] { layoutRetornoVO.asBigDecimal("CODIGO") });
			
			camposIdentificadores = dwfEntityFacade.findByDynamicFinderAsVO(finderCampos);
			if (!camposIdentificadores.isEmpty()) {
				// The parent code stored is codLayout, the node being expanded. mudaSegmento later
				// loads that parent's active children as the segment list.
				identificador = new Identificador(layoutRetornoVO.asBigDecimal("CODIGO"), codLayout, layoutRetornoVO.asString("ANALITICO"));
				for (Iterator<DynamicVO> iterator2 = camposIdentificadores.iterator(); iterator2.hasNext();) {
					detalheVO = (DynamicVO) iterator2.next();
					identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"), detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"), detalheVO
							.asString("IDVALOR")));
				}
				// Only the first non-analytic identifier in traversal order becomes the header
				// layout. Later ones still classify lines as headers, but their own fields are not
				// used to cut them.
				if (this.codLayoutHeader == null && !identificador.isAnalitico()) {
					this.codLayoutHeader = identificador.getCodigo();
				}
				identificadores.add(identificador);
			}
			// Recursion runs for every child, with or without identifying fields, so identifiers
			// nested at any depth are found.
			carregarIdentificadores(layoutRetornoVO.asBigDecimal("CODIGO"));
		}
	}

	/**
	 * Lê parâmetros do sistema que serão utilizados ao longo do processamento das linhas.
	 * @throws Exception
	 */
	private void inicializaParametros() throws Exception {

		// Called once per file from processarArquivo after isFebraban has been set from the first
		// line, because the four occurrence-code parameters are read only when it is false.
		paramConciliaMovimentoBancario = (Boolean) MGECoreParameter.getParameter("fin.concilia.retorno.movimento.bancario");
		paramCodTipTitPendBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.pend.baixa.parcial.retorno.bancario");
		// The payment code must be a debit history (-1) and the receipt code a credit history (1);
		// getCodLancParametro stops the run otherwise.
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
			// Read only when isFebraban is false; for isFebraban files the occurrence flags come
			// from CODMOV in gerarOcorrencia instead.
			paramStrCodsOcoBaixa = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.baixa");
			paramStrCodRegTrans = (String) MGECoreParameter.getParameter("fin.registro.transacao.retorno.bancario");
			paramStrCodEntConf = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.confirmada");
			paramStrCodEntRej = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.rejeitada");
		}

		// DESCOBRIG is optional. A missing row leaves paramDescontoAlfa null, and baixar then
		// skips the mandatory-discount query.
		try {
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "DESCOBRIG", BigDecimal.ZERO });
			paramDescontoAlfa = paramVO.asString("TEXTO");
		} catch (FinderException ignore) {
		}

		// STPVALIDARBX must be absent or empty. Any text in it stops the run with CORE_E04106
		// before a line is read.
		try {
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "STPVALIDARBX", BigDecimal.ZERO });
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
		// Layout identifiers take priority whenever any exist. Otherwise, for isFebraban files,
		// the record type at character index 7 decides: '1' is a header and '3' is a detail. Lines
		// that no rule matches return DESCONHECIDO, which the switch in processarArquivo ignores.
		int result = DESCONHECIDO;

		String tipoRegistro = null;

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
				tipoRegistro = linha.substring(7, 8);
				if ("1".equals(tipoRegistro)) {
					result = HEADER_LOTE;
				} else if ("3".equals(tipoRegistro)) {
					result = DETALHE;
				}
			} else {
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
		// Each alternative source is used only while the normalized target is still empty, so the
		// plain DTLANC and VALOR fields win over their variants. Any exception is rewrapped as an
		// IllegalStateException naming the field in progress, with the original kept as its cause.
		String campoEmProcessamento = "";
		try {
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) {
				campoEmProcessamento = "DTLANC";
				String dtLanc = mapDeCampos.get("DTLANC");
				// StringUtils.copy takes a 1-based position and a length here. A DTLANC already in
				// day-month-year order is cut to its first six characters.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
			}
			
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) {
				campoEmProcessamento = "DTLANCDDMMYYYY";
				String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) {
				campoEmProcessamento = "DTLANCYYYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
				// Year-first text is reordered into day, month and two-digit year, the ddMMyy
				// pattern that getDtLanc parses when the statement is saved.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) {
				campoEmProcessamento = "DTLANCYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
			}
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) {
				campoEmProcessamento = "VALOR";
				String valor = mapDeCampos.get("VALOR");
				// Amounts arrive as digits with implied decimals: VALOR '12345' becomes '123.45'.
				// VALOREEE and VALOREEEE shift three and four places, so '12345' becomes '12.345'
				// or '1.2345'.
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
			
			// Account number and check digit are joined after trimming each part, e.g. '1234 ' and
			// '5' give '12345'.
			if (StringUtils.isNotEmpty(mapDeCampos.get("NROCTA")) && StringUtils.isNotEmpty(mapDeCampos.get("NROCTADIGITO"))) {
				campoEmProcessamento = "NROCTA e NROCTADIGITO ";
				String contaComDigito = mapDeCampos.get("NROCTA").trim() + mapDeCampos.get("NROCTADIGITO").trim();
				mapDeCampos.put("NROCTA", contaComDigito);
			}
			
			// Only the surrounding spaces of HIST are removed; inner spacing is kept.
			if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) {
				campoEmProcessamento = "HIST";
				String hist = mapDeCampos.get("HIST").trim();
				mapDeCampos.put("HIST", hist);
			}
			
		} catch (Exception e) {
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
		// movePointLeft only rescales, so no rounding takes place. Non-numeric text throws from
		// BigDecimalUtil.valueOf and reaches the caller's catch.
		return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
	}


	/**
	 * Normalizes the fields of a collection line after processaLinha. It builds CONTA2 and
	 * CONTADIGITO, gives BANCO and VALORMULTA a '0' default, trims NOSSONUMERO and NUFIN, and
	 * fills DATABAIXA, DATACREDITO and DATAVENCIMENTO as ddMMyy from whichever alternative field
	 * the layout defines. The order of the date blocks sets the precedence among those
	 * alternatives.
	 */
	private void atualizaListaDeCampos() {

		//Carrega os campos da conta
		processaCamposConta();

		//Trata os campos necessários para funcionar independentemente do que nao foi populado
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
			// getListatNuFin, baixar and the log entries parse BANCO as a number, so an empty bank
			// becomes '0' instead of failing conversion.
			mapDeCampos.put("BANCO", "0");
		}
		// Trimming keeps padded nosso números from missing the NOSSONUM lookup and the 'PG' prefix
		// test in getListatNuFin and processarOcorrencias.
		mapDeCampos.put("NOSSONUMERO", StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).trim());
		mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(mapDeCampos.get("NUFIN")).trim());
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
			mapDeCampos.put("VALORMULTA", "0");
		}

		//Determina a data dependendo do formato padronizado do campo
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXADDMMYYYY")) != null)) {
			// Only two-digit years remain: copy positions 1, 3 and 7 turn DDMMYYYY into DDMMYY,
			// which is what getDataBaixa parses.
			String dtBaixa = mapDeCampos.get("DATABAIXADDMMYYYY");
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 1, 2) +
					StringUtils.copy(dtBaixa, 3, 2) +
					StringUtils.copy(dtBaixa, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYYYMMDD")) != null)) {
			String dtBaixa = mapDeCampos.get("DATABAIXAYYYYMMDD");
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 7, 2) +
					StringUtils.copy(dtBaixa, 5, 2) +
					StringUtils.copy(dtBaixa, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYMMDD")) != null)) {
			String dtBaixa = mapDeCampos.get("DATABAIXAYYMMDD");
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 5, 2) +
					StringUtils.copy(dtBaixa, 3, 2) +
					StringUtils.copy(dtBaixa, 1, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYY")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITODDMMYY");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 5, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYYYY")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITODDMMYYYY");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYYYMMDD")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITOYYYYMMDD");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 7, 2) +
					StringUtils.copy(dtCredito, 5, 2) +
					StringUtils.copy(dtCredito, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYMMDD")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITOYYMMDD");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 5, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 1, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) +
					StringUtils.copy(dtVencimento, 3, 2) +
					StringUtils.copy(dtVencimento, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) +
					StringUtils.copy(dtVencimento, 5, 2) +
					StringUtils.copy(dtVencimento, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYMMDD");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) +
					StringUtils.copy(dtVencimento, 3, 2) +
					StringUtils.copy(dtVencimento, 1, 2)
					);
		}		

		//Atualiza a concatenacao dos campos de complemento
		mapDeCampos.put("TEXTOCOMPLEMENTO", (StringUtils.getNullAsEmpty(mapDeCampos.get("DATACOMPLEMENTO")) + " " +
				StringUtils.getNullAsEmpty(mapDeCampos.get("VALORCOMPLEMENTO")) + " " +
				StringUtils.getNullAsEmpty(mapDeCampos.get("TEXTOCOMPLEMENTO"))).trim());
	}

	/** Limpa os campos para nao carregar os do registro anterior */
	private void limpaVariaveis() {
		// Clears only the derived targets, because mapDeCampos is shared across lines: other
		// fields keep the previous line's value until overwritten, which is how header values such
		// as BANCO reach the detail lines after them. Without this, a line with no date field
		// would inherit the last line's date.
		if (ehConciliacaoExtratoBancario) {
			mapDeCampos.put("DTLANC", null);
			mapDeCampos.put("VALOR", null);
		} else {
			mapDeCampos.put("DATABAIXA", null);
			mapDeCampos.put("DATACREDITO", null);
			mapDeCampos.put("DATAVENCIMENTO", null);
		}
	}

	/**
	 * Cuts one line into mapDeCampos using the field rows of codLayout, then normalizes them. For
	 * collection files it also looks up the configured occurrence and, for detail lines, creates
	 * an Ocorrencia and queues it in listaDeOcorrencias. Returns that occurrence, or null for
	 * headers, statement lines and lines that queued nothing.
	 */
	private Ocorrencia processaLinha(String linha, int nroLinha, BigDecimal codLayout,
	                                 int tipoIdentificador) throws Exception {
		DynamicVO ocorrenciaVO = null;
		Ocorrencia ocorrencia = null;

		//Carrega as partes da linha
		queLayout.setNamedParameter("CODIGO", codLayout);
		ResultSet rs = queLayout.executeQuery();
		limpaVariaveis();
		if (rs.next()) {
			// Counted only when the layout has at least one field row.
			qtdLinhasCarregadas++;

			do {
				// POSINI and POSFIM are 1-based and inclusive: POSINI 10 and POSFIM 12 give
				// substring(9, 12), characters 10 to 12. The end is clamped to the line length; a
				// start beyond it throws, and the field is stored empty.
				int posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
				int posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
				String valor = "";
				try {
					valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
				} catch (IndexOutOfBoundsException ignored) {
				}
				// Field names are trimmed and upper-cased, so later lookups by constant keys such
				// as NOSSONUMERO match however the layout row was typed.
				mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);

				if (!ehConciliacaoExtratoBancario) {
					// The first field flagged with CODOCORRENCIA whose value matches an
					// OcorrenciaBancariaRetorno row (layout, SEQUENCIA, value) decides the
					// occurrence. Failed lookups are swallowed and the next flagged field is
					// tried.
					if ((ocorrenciaVO == null) && (rs.getString("CODOCORRENCIA") != null)) {
						try {
							var keyValues = new Object[3];
							keyValues[0] = codLayout;
							keyValues[1] = rs.getBigDecimal("SEQUENCIA");
							keyValues[2] = valor;
							ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno",
							                                                          keyValues);
						} catch (Exception ignore) {
						}
					}
				}
			} while (rs.next());
		}

		// Statement files skip occurrences entirely; processarArquivo copies their normalized
		// fields into the import buffer instead.
		if (ehConciliacaoExtratoBancario) {
			atualizaListaDeCamposExtratoBancario();
		} else {
			//Determina uma ocorrencia para a linha sendo carregada
			atualizaListaDeCampos();
			// An unconfigured detail line still gets an occurrence built from defaults, but only
			// while the queue is empty, so a batch holds at most one default occurrence besides
			// the configured ones.
			if ((tipoIdentificador == 1) && ((ocorrenciaVO != null) || (listaDeOcorrencias.size() == 0))) {
				ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
				listaDeOcorrencias.add(ocorrencia);
			}
		}
		rs.close();
		return ocorrencia;
	}

    /**
     * Resolves the titles an occurrence applies to. Without custom SQL it uses NUFIN from the file
     * or falls back to NOSSONUMERO; with the layout's SP_CHAMADA SQL it binds every field and
     * returns each row's first column. In the list, -1 means no title was found and -2 stands for
     * a card title that the transaction will create.
     */
    private Collection<BigDecimal> getListatNuFin(Ocorrencia ocorrencia) throws Exception {
        Collection<BigDecimal> listaNuFins = new ArrayList<BigDecimal>();

        // Read on each call. When true, a revenue title found by NUFIN pulls in the other titles
        // grouped with it.
        boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

        if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {

            // Starts at -1 so that an empty or unparsable NUFIN falls into the nosso número search
            // below.
            BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);

            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
                try {
                    nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
                } catch (NumberFormatException exception) {
                    if (!ocorrencia.isInserir()) {
                        gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
                    }
                }
            }

            // Nosso números starting with 'PG' always take the search path, even when NUFIN
            // parsed.
            if (nuFin.intValue() == -1 || StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                BigDecimal codBco = BigDecimal.ZERO;

                if (usarBancoJuntoComNossoNumero) {
                    codBco = (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
                }

                // The '? = 0 OR' clause makes the bank filter optional: codBco stays 0 unless
                // usarBancoJuntoComNossoNumero is set and BANCO is filled.
                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});
                // Ordering by RECDESP descending puts revenue (1) before renegotiated (0) and
                // expense (-1) rows, so the branches below test the first row and only look
                // further when needed.
                finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");

                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                if (!financeiros.isEmpty()) {
                    Iterator<?> iteFinanceiro = financeiros.iterator();
                    DynamicVO financeiroVO = (DynamicVO)iteFinanceiro.next();
                    nuFin = financeiroVO.asBigDecimal("NUFIN");

                    // For a 'PG' group the found row is discarded and queQtdAgrupamento decides.
                    // Its checks log one warning (code 1) in order of precedence and do not stop
                    // processing; then QTDTIT and NUFIN are taken from the same row for baixar2.
                    if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                        nuFin = BigDecimalUtil.valueOf(-1L);
                        queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
                        ResultSet rs = queQtdAgrupamento.executeQuery();
                        if (rs.next()) {
                        	if(rs.getInt("QTDPARC") > 1) {
                        		logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                        	} else if(rs.getInt("QTDVENC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            } else if(rs.getInt("QTDRECDESP") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            } else if(rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            }

                        	quantidadeTitulos = rs.getInt("QTDTIT");

                        	nuFin = rs.getBigDecimal("NUFIN");
                        	rs.close();
                        }
                    } else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            // -2 indica que o título do cartão será incluído ao processar a ocorrência
                            nuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            nuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else {
                        // Several rows share the nosso número, so the search looks past the first
                        // for another nonzero-RECDESP title. If there is none, if it is settled,
                        // or if it has the same NUFIN, the first row stands.
                        if (iteFinanceiro.hasNext()) {

                            DynamicVO primeiroVO = financeiroVO;
                            financeiroVO = null;
                            // procura o próximo financeiro com RECDESP diferente de zero
                            do {
                                financeiroVO = (DynamicVO) iteFinanceiro.next();
                                if (financeiroVO.asInt("RECDESP") != 0) {
                                    break;
                                }
                                else {
                                    financeiroVO = null;
                                }
                        	} while (iteFinanceiro.hasNext());

                            if (financeiroVO == null || financeiroVO.asTimestamp("DHBAIXA") != null || nuFin.intValue() == financeiroVO.asInt("NUFIN")) {
                                financeiroVO = primeiroVO;
                            } else{
                                // isFebraban files give up on the ambiguity with -1. Other files
                                // pick the row whose VLRDESDOB equals VALORTITULO / 100, the last
                                // such row winning; for example VALORTITULO '15000' matches
                                // VLRDESDOB 150.0.
                                if (isFebraban) {
                                    if (!ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                                    }
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                } else {

                                    double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;

                                    nuFin = BigDecimalUtil.valueOf(-1L);

                                    Iterator<?> ite = financeiros.iterator();
                                    while (ite.hasNext()) {
                                        financeiroVO = (DynamicVO) ite.next();

                                        if (financeiroVO.asInt("RECDESP") != 0 && financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
                                            nuFin = financeiroVO.asBigDecimal("NUFIN");
                                        }
                                    }

                                    if (nuFin.intValue() == -1 && !ocorrencia.isInserir()) {

                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f", financeiroVO.asString("NOSSONUM"), vlrDesdob)));

                                    }
                                }
                            }
                        }

                        // Pagamento acima do valor total calculado de uma receita com fatura de cartão
                        if (nuFin.intValue() > 0 && financeiroVO.asDouble("VLRFATCARTAO") > 0 && financeiroVO.asInt("RECDESP") == 1 && BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).compareTo(financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {
                            BigDecimal novoNuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
                                }
                            });
                            listaNuFins.add(novoNuFin);
                            registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
                        }
                    }

                }  else if (!ocorrencia.isInserir()) {
                    // Inserting occurrences stay silent here because a missing title is then
                    // created by inserirFinanceiro.
                    logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                }


            } else {
                // A NUFIN given in the file, with grouping on, expands to the revenue title's
                // group through ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql. The
                // file's NUFIN is still appended last and recorded as the last grouped title,
                // which receives the remainders of split charges in baixar.
                if (agrupTitReceita) {
                    DynamicVO tituloVO = null;
                    try {
                        tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
                    } catch (Exception ex) {
                        logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap().msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                    }

                    if (tituloVO != null && tituloVO.asInt("RECDESP") == 1)  {
                        JdbcWrapper jdbc = null;
                        try {

                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                            jdbc.openSession();
                            NativeSql queTitulosAgrupados = new NativeSql(jdbc, getClass(), "ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql");
                            queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
                            ResultSet rsTitulosAgrupados = queTitulosAgrupados.executeQuery();

                            while (rsTitulosAgrupados.next()) {
                                listaNuFins.add(rsTitulosAgrupados.getBigDecimal(1));
                            }
                            if (!listaNuFins.isEmpty()) {
                                ocorrencia.setPossuiTitAgrupados(true);
                            }
                            ocorrencia.setUltNuFinAgrup(nuFin);
                            NativeSql.releaseResources(queTitulosAgrupados);

                        } finally {
                            // The lookup uses its own JDBC session, closed even when the query
                            // fails.
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }
                }
            }

            // The resolved NUFIN always goes last, so in grouped cases the recorded last title is
            // processed last in the loop.
            listaNuFins.add(nuFin);
        } else {
            // Custom SQL path: every field is bound by its name, and fields named TXT_x are also
            // bound as x with their text value, so the SQL can refer to either form.
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            try {
                NativeSql sqlNuFin = new NativeSql(jdbc);
                sqlNuFin.appendSql(ocorrencia.getSqlNuFin());

                Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    if (entry.getKey().startsWith("TXT_")) {
                        sqlNuFin.setNamedParameter(entry.getKey().substring(4), String.valueOf(entry.getValue()));
                    }
                    sqlNuFin.setNamedParameter(entry.getKey(), entry.getValue());
                }

                ResultSet rs = sqlNuFin.executeQuery();
                boolean temNuFin = false;
                BigDecimal nuFin = null;
                while (rs.next()) {
                    temNuFin = true;
                    nuFin = rs.getBigDecimal(1);
                    listaNuFins.add(nuFin);
                }
                rs.close();

                // Several rows mean grouped titles, and the last one read becomes the title that
                // absorbs rounding remainders in baixar.
                if (agrupTitReceita && listaNuFins.size() > 1) {
                    ocorrencia.setPossuiTitAgrupados(true);
                    ocorrencia.setUltNuFinAgrup(nuFin);
                }

                // No row at all yields -1 and a code 3 entry, so the occurrence continues against
                // a not-found title.
                if (!temNuFin) {
                    listaNuFins.add(BigDecimalUtil.valueOf(-1L));
                    logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap()
                            .msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                }
            } catch (Exception e) {
                listaNuFins.clear();
                listaNuFins.add(BigDecimalUtil.valueOf(-1L));
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return listaNuFins;

    }

    /**
     * Pins a title's settlement to vlrBaixa with zero interest, discount and fine;
     * getValueParamListaDeCampos then returns these values instead of the file's for that NUFIN.
     */
    private void registraValoresFatCartao(BigDecimal nuFin, BigDecimal vlrBaixa) {
        Map<String, BigDecimal> mTit = new HashMap<>();
        mTit.put("VALORBAIXA", vlrBaixa);
        mTit.put("VALORJUROS", BigDecimal.ZERO);
        mTit.put("VALORDESCONTOS", BigDecimal.ZERO);
        mTit.put("VALORMULTA", BigDecimal.ZERO);
        mapDeCamposCartao.put(nuFin, mTit);
    }

    /**
     * Clones the card title twice: a receivable (RECDESP 1) for vlrDesdob, which this run then
     * settles, and a payable (RECDESP -1) for the same value that keeps VLRFATCARTAO. Both drop
     * NUFIN, NOSSONUM, renegotiation and charges, and settlement fields are cleared when the
     * source is already settled. Returns the receivable's NUFIN, which replaces -2 in the caller's
     * loop.
     */
    private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
        // Recebe
        DynamicVO novoTituloReceita = finVO.buildClone();
        novoTituloReceita.setPrimaryKey(null);
        novoTituloReceita.setProperty("NUFIN", null);
        // HISTORICO records why the pair exists, together with the source NUFIN: renegotiated
        // after the cut-off, already paid, or paid above the total.
        if (finVO.asInt("RECDESP") == 0) {
            novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão após data de corte NUFIN=" + finVO.asBigDecimal("NUFIN"));
        } else if (finVO.asTimestamp("DHBAIXA") != null) {
            novoTituloReceita.setProperty("HISTORICO", "Pgto com Fat. cartão já paga NUFIN=" + finVO.asBigDecimal("NUFIN"));
            novoTituloReceita.setProperty("VLRVARCAMBIAL", null);
            novoTituloReceita.setProperty("VLRMOEDABAIXA", null);
            novoTituloReceita.setProperty("VLRCHEQUE", null);
            novoTituloReceita.setProperty("EmpresaBaixa", null);
            novoTituloReceita.setProperty("VLRMULTALIB", null);
            novoTituloReceita.setProperty("CODEMPBAIXA", null);
            novoTituloReceita.setProperty("CTABCOBAIXA", null);
            novoTituloReceita.setProperty("VLRMULTANEGOC", null);
            novoTituloReceita.setProperty("VLRJUROLIB", null);
            novoTituloReceita.setProperty("VLRJURONEGOC", null);
            novoTituloReceita.setProperty("DHBAIXA", null);
            novoTituloReceita.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        } else {
            novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão a maior NUFIN=" + finVO.asBigDecimal("NUFIN"));
        }
        novoTituloReceita.clearReferences();
        novoTituloReceita.setProperty("RECDESP", BigDecimal.ONE);
        novoTituloReceita.setProperty("NURENEG", null);
        novoTituloReceita.setProperty("CODUSU", codUsuarioLogado);
        novoTituloReceita.setProperty("VLRFATCARTAO", null);
        novoTituloReceita.setProperty("NOSSONUM", null);
        novoTituloReceita.setProperty("VLRJURO", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRMULTA", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRDESC", BigDecimal.ZERO);
        novoTituloReceita.setProperty("DESPCART", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRDESDOB", vlrDesdob);
        PersistentLocalEntity persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloReceita);
        novoTituloReceita = (DynamicVO) persistentTituloCartao.getValueObject();

        // Registered at once, so the caller's following steps settle the new receivable at its own
        // value and without the file's nosso número.
        registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"), novoTituloReceita.asBigDecimal("VLRDESDOB"));
        ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));

        // Paga
        DynamicVO novoTituloDespesa = finVO.buildClone();
        novoTituloDespesa.setPrimaryKey(null);
        novoTituloDespesa.setProperty("NUFIN", null);
        if (finVO.asTimestamp("DHBAIXA") != null) {
            novoTituloDespesa.setProperty("VLRVARCAMBIAL", null);
            novoTituloDespesa.setProperty("VLRMOEDABAIXA", null);
            novoTituloDespesa.setProperty("VLRCHEQUE", null);
            novoTituloDespesa.setProperty("EmpresaBaixa", null);
            novoTituloDespesa.setProperty("VLRMULTALIB", null);
            novoTituloDespesa.setProperty("CODEMPBAIXA", null);
            novoTituloDespesa.setProperty("CTABCOBAIXA", null);
            novoTituloDespesa.setProperty("VLRMULTANEGOC", null);
            novoTituloDespesa.setProperty("VLRJUROLIB", null);
            novoTituloDespesa.setProperty("VLRJURONEGOC", null);
            novoTituloDespesa.setProperty("DHBAIXA", null);
            novoTituloDespesa.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        }
        novoTituloDespesa.clearReferences();
        novoTituloDespesa.setProperty("RECDESP", BigDecimal.ONE.negate());
        novoTituloDespesa.setProperty("HISTORICO", "Crédito a compensar Fat. cartão NUFIN=" + finVO.asBigDecimal("NUFIN"));
        novoTituloDespesa.setProperty("NURENEG", null);
        novoTituloDespesa.setProperty("CODUSU", codUsuarioLogado);
        novoTituloDespesa.setProperty("VLRFATCARTAO", finVO.asBigDecimal("VLRFATCARTAO"));
        novoTituloDespesa.setProperty("NOSSONUM", null);
        novoTituloDespesa.setProperty("VLRJURO", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRMULTA", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRDESC", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("DESPCART", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRDESDOB", vlrDesdob);

        persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloDespesa);

        return novoTituloReceita.asBigDecimal("NUFIN");
    }

	/**
	 * Marks a deliberate stop (an interrupting occurrence or an oversized field). The transaction
	 * blocks log it as code 32 without setting possuiErro, unlike other exceptions.
	 */
	private class CancelException extends Exception {
		public CancelException(String msg) {
			super(msg);
		}
	}

	/**
	 * Applies each queued occurrence to its titles, with one JapeSession per occurrence. 'PG'
	 * nosso números go through baixar2 in one block; everything else loops over the NUFIN list
	 * inside one block, so all titles of an occurrence commit or cancel together. Preview runs use
	 * a fake transaction and always cancel. The queue is cleared at the end.
	 */
	private void processarOcorrencias() throws Exception {
		if (!listaDeOcorrencias.isEmpty()) {
			// Counts batches, not occurrences; processarArquivo only tests whether it is nonzero.
			qtdOcorrencias++;
		}

		for (Ocorrencia oco : listaDeOcorrencias) {
			final Ocorrencia ocorrencia = oco;
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.addIgnoreFinderListener("TipoOperacao");
				// Missing fields are only logged here; an oversized nosso número throws
				// CancelException, which at this point is outside the catch blocks of the
				// transaction and leaves the method.
				validarCampos(ocorrencia);

				// Per-occurrence card state must be reset before getListatNuFin, which may
				// register new placeholders and overrides.
				ignorarNossoNum.clear();
				execOnProcessaOcorrencia.clear();
				mapDeCamposCartao.clear();

				final Collection<BigDecimal> listaNufins = getListatNuFin(ocorrencia);

				// mapDeCampos holds the fields of the last line read, so the prefix test and all
				// values below come from the record just closed.
				if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
					JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
						@Override
						public void doWithTx() throws Exception {
							Throwable originalError = null;
							try {
								possuiErro = false;
								// The occurrence and a deep copy of mapDeCampos are saved, so a
								// failed transaction restores both instead of keeping the values a
								// failed settlement left behind.
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map<String, String>) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									@Override
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});

								// An interrupting occurrence throws CancelException before any
								// change. It is caught below, logged as code 32, and does not set
								// possuiErro.
								if (ocorrencia.isInterromper()) {
									logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
									throw SKError.registry(TSLevel.ERROR, "CORE_E04110",
											new CancelException(
													"Processamento do arquivo interrompido na linha "
															+ ocorrencia.getNroLinha() + ".\nOcorrência \""
															+ ocorrencia.getDescricao() + "\"."));
								}

								/* Mensagem de processamento */
								if (ocorrencia.isReportar()) {
									logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap().msg(
											String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
								}

								/* Pago */
								if (ocorrencia.isBaixar()) {
									// Only the first NUFIN is passed; baixar2 itself finds every
									// open title that shares the nosso número.
									baixar2(listaNufins.iterator().next(), ocorrencia);
								}

								/* Entrada Rejeitada */
								if (ocorrencia.isEntradaRejeitada()) {
									if (ocorrencia.isTratarOcorrencia()) {
										String msg = "ERRO(S): NUFIN=" + ocorrencia.getNuFin() + " NOSSONUM: "
												+ mapDeCampos.get("NOSSONUMERO") + ",V.TITULO="
												+ mapDeCampos.get("VALORTITULO") + "\n"
												+ getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"),
														mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia);
										logEntryList.add(
												new LogEntry(6).oco(ocorrencia).getCamposMap().msg(msg));
									} else {
										String msg = String.format(
												"ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.",
												ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
												mapDeCampos.get("VALORTITULO"));
										logEntryList.add(
												new LogEntry(7).oco(ocorrencia).getCamposMap().msg(msg));
										// A rejection without configured handling counts as an
										// error, so the block is cancelled.
										possuiErro = true;
									}
								}

								if (ocorrencia.isRegistraLog()) {
									logEntryList.add(
											new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
								}

								if (!ocorrencia.isOcorrenciaConfigurada()) {
									String msg = String.format(
											"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
											ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
											mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"),
											ocorrencia.getCodigo());
									logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
								}

							} catch (CancelException e) {
								logEntryList.add(
										new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
							} catch (Exception e) {
								originalError = e;
								logEntryList
										.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
								possuiErro = true;
							}
							// Throwing CanceledTransactionException is how the block rolls back.
							// In a real run the original error, if any, is attached as its cause.
							if (isPrevia || possuiErro) {
								JapeSession.CanceledTransactionException error = SKError.registry(TSLevel.ERROR,
										"CORE_E04109", new JapeSession.CanceledTransactionException());
								if (!isPrevia && originalError != null)
									error.initCause(originalError);
								throw error;
							}
						}
					};
					// The same block runs under a fake transaction in preview, so nothing it
					// writes is kept.
					if (isPrevia)
						hnd.execWithFakeTX(blk);
					else
						hnd.execWithTX(blk);
				} else {
					// Verifica se o valor pago é menor que a soma dos títulos agrupados
					boolean continuar = true;
					JdbcWrapper jdbc = null;
					// Grouped titles paid below the sum of their net values are refused as a
					// whole: the error is logged (code 11) and no transaction is opened for the
					// occurrence.
					if (ocorrencia.isBaixar() && ocorrencia.isPossuiTitAgrupados() && listaNufins.size() > 1) {
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;
							for (BigDecimal nuFin : listaNufins) {
								sumTitulosAgrupados = sumTitulosAgrupados.add(
										BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
							}
							// Here VALORTITULO is read as the total of the group, in currency
							// units.
							BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título",
									"ValorTitulo", ocorrencia);
							if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
								logEntryList.add(new LogEntry(11).oco(ocorrencia).getCamposMap().msg(
										String.format(
												"\n=========================\nERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\nNOSSONUM = %s\nSOMA DOS TÍTULOS = %s\nVALOR PAGO = %s\n=========================\n",
												mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo)));
								continuar = false;
							}
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}
					if (continuar) {
						JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
							@Override
							public void doWithTx() throws Exception {
								int qtdErros = 0;
								int qtdErrosDeadLock = 0;
								Throwable deadLockError = null;
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map<String, String>) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									@Override
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});

								// Each NUFIN runs the full sequence: resolve, insert, alter,
								// report, interrupt, settle, reconcile, register and rejection
								// handling, in that order.
								for (BigDecimal nuFin : listaNufins) {
									try {
										possuiErro = false;
										// -2 is the placeholder from getListatNuFin; the stored
										// runnable creates the card titles and returns the real
										// NUFIN, still inside this transaction.
										if (nuFin.intValue() == -2) {
											OcorrenciaRunnable r = execOnProcessaOcorrencia.get(nuFin);
											nuFin = r.exec();
										}
										// Inserting occurrences create a title when the lookup
										// found none, and the new NUFIN then goes through the same
										// steps.
										if (ocorrencia.isInserir() && nuFin.intValue() == -1) {
											nuFin = inserirFinanceiro(ocorrencia);
										}

										// Set before the steps below, which all read the target
										// title from the occurrence.
										ocorrencia.setNuFin(nuFin);

										if (ocorrencia.isAlterar()) {
											alterarFinanceiro(ocorrencia);
										}

										/* Mensagem de processamento */
										if (ocorrencia.isReportar()) {
											logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap().msg(
													String.format("Processando a linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
										}

										// Interruption comes after insertion and alteration. Since
										// CancelException does not set possuiErro, those changes
										// are kept outside preview.
										if (ocorrencia.isInterromper()) {
											logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
													.msg(String.format(
															"Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));

											throw SKError.registry(TSLevel.ERROR, "CORE_E04108",
													new CancelException(String.format(
															"Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
										}

										/* Pago */
										if (ocorrencia.isBaixar()) {
											baixar(ocorrencia);
										}

										/* Conciliar */
										if (ocorrencia.isConciliar()) {
											// baixar runs first, so for grouped titles the shared
											// NUBCO is already in the occurrence when
											// reconciliation reads it.
											conciliarTitulo(ocorrencia);
										}

										if (ocorrencia.isRegistrarNossonum()) {
											registrarNossoNumero(ocorrencia);
										}

										/* Entrada Rejeitada */
										if (ocorrencia.isEntradaRejeitada()) {
											if (ocorrencia.isTratarOcorrencia()) {
												logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap()
														.msg(String.format(
																"ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.",
																ocorrencia.getNuFin().intValue(),
																mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"),
																getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"),
																		mapDeCampos.get("TEXTOCOMPLEMENTO"),
																		ocorrencia))));
											} else {
												logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap()
														.msg(String.format(
																"ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.",
																ocorrencia.getNuFin().intValue(),
																mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"))));
												possuiErro = true;
											}
										}

										// Remittance changes: the comma list in CODOCOREMESSA
										// becomes a quoted SQL list, e.g. '02,06' gives
										// ('02','06'). Matching pending
										// RegistroAlteracaoFinanceiro rows for this NUFIN are
										// marked 'P' when ATUALIZACAOREMESSA is 'P', and 'D'
										// otherwise.
										if (ocorrencia.getAtualizaoRemessa() != null
												&& ocorrencia.getCodOcoRemessa() != null) {
											String listaDeOcorrencias = "('" + Arrays
													.asList(ocorrencia.getCodOcoRemessa().split(",")).toString()
													.replaceAll("\\[|\\]| ", "").replace(",", "','").concat("')");

											Collection ocorrenciasDeRemessa = dwfEntityFacade.findByDynamicFinder(
													new FinderWrapper("RegistroAlteracaoFinanceiro",
															"this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN "
																	+ listaDeOcorrencias,
															new Object[]{nuFin}));

											for (Iterator i = ocorrenciasDeRemessa.iterator(); i.hasNext(); ) {
												PersistentLocalEntity persistOcorrenciaRemessa = (PersistentLocalEntity) i
														.next();
												DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrenciaRemessa
														.getValueObject();

												String status = "P".equals(ocorrencia.getAtualizaoRemessa()) ? "P"
														: "D";

												ocorrenciaRemessaVO.setProperty("STATUS", status);

												persistOcorrenciaRemessa.setValueObject((EntityVO) ocorrenciaRemessaVO);

												if (ocorrencia.isRegistraLog()) {

													// The log text names the change by TIPO: 'E' entry,
													// 'B' settlement, anything else an alteration of
													// CAMPO, followed by PROCESSADA or REJEITADA.
													String log = ("E"
															.equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA "
															: "B"
															.equals(ocorrenciaRemessaVO.asString(
																	"TIPO")) ? "BAIXA "
																	: "ALTERACAO " + ocorrenciaRemessaVO
																			.asString("CAMPO") + " ")
															+ ("P"
															.equals(ocorrencia.getAtualizaoRemessa())
																	? "PROCESSADA" : "REJEITADA");

													logEntryList.add(new LogEntry(15).oco(ocorrencia).getCamposMap()
															.msg(String.format(
																	log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
																	ocorrencia.getNuFin().intValue(), mapDeCampos
																			.get("NOSSONUMERO"),
																	mapDeCampos.get("VALORTITULO"))));
												}
											}
										}

										if (ocorrencia.isRegistraLog()) {
											logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap()
													.msg("Registra Log"));
										}

										// Occurrences without configuration are logged as not
										// processed (code 9) after the other steps.
										if (!ocorrencia.isOcorrenciaConfigurada()) {
											String msg = String.format(
													"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s",
													ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
													mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"),
													ocorrencia.getCodigo());
											logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
										}
									} catch (CancelException e) {
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap()
												.msg(e.getMessage()));
									} catch (Exception e) {
										e.printStackTrace();
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap()
												.msg(e.getMessage()));
										possuiErro = true;
										if (TXLock.isDatabaseDeadLockException(e)) {
											deadLockError = e;
											qtdErrosDeadLock++;
										}
									}
									// An error on one title does not stop the others; it is
									// counted, and the whole block cancels after the loop.
									qtdErros += (possuiErro ? 1 : 0);
								}

								// The shared bank-movement number belongs to one attempt; clearing
								// it keeps a later attempt or occurrence from reusing it.
								ocorrencia.setNuBcoTitAgrupados(null);

								if (isPrevia || qtdErros > 0) {
									JapeSession.CanceledTransactionException error = SKError.registry(TSLevel.ERROR,
											"CORE_E04109", new JapeSession.CanceledTransactionException());
									// Se a execução não era uma prévia, a causa da transação não ser válida é
									// resultado de um ou mais erros ocorridos no processamento acima.
									// Todos esses erros deverão ser por DeadLock para que esse erro seja válido,
									// pelo menos um sempre deve ser válido, e o erro que representa esse DeadLock
									// válido é associado à exceção
									if (!isPrevia && (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros))
										error.initCause(deadLockError);
									throw error;
								}
							}
						};

						if (isPrevia)
							hnd.execWithFakeTX(blk);
						else
							hnd.execWithTX(blk);
					}
				}
			} finally {
				JapeSession.close(hnd);
			}
		}

		listaDeOcorrencias.clear();
	}

// Registrar nosso número
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		// Writes the file's nosso número onto the title when it differs or is missing, skipping
		// renegotiated and provision titles, and logs an entry confirmation (code 13). Errors are
		// logged as code 33 and set possuiErro; deadlocks are rethrown by verificarDeadLock.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				Collection<?> financeiros = 
				    dwfEntityFacade.findByDynamicFinder(new FinderWrapper
				        ("Financeiro", "this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?) AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'", 
				            new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO") }));

				// When the title already has this nosso número, or is renegotiated or a provision,
				// the finder returns nothing and only the confirmation is logged.
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) financeiros.iterator().next();

					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
				}

				String msg = String.format("ENTRADA CONFIRMADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s", 
						ocorrencia.getNuFin().intValue(),
						mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));

				logEntryList.add(new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg));

			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DO NOSSO NÚMERO: NUFIN=%d, NOSSONUM= %s, %s", 
						ocorrencia.getNuFin().intValue(),
						mapDeCampos.get("NOSSONUMERO"), e.getMessage());

				logEntryList.add(new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg));

				possuiErro = true;
				verificarDeadLock(e);
				return;
			}
		}
	}

// Data do credito
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception {
		// Parses DATACREDITO as ddMMyy. A value that fails to parse logs a conversion error (27)
		// and returns null, which baixar treats as a missing credit date.
		Timestamp dataCredito = null;

		try {
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}

		return dataCredito;
	}

// Data baixa
	private Timestamp getDataBaixa(Ocorrencia ocorrencia) throws Exception {
		// Same parsing for DATABAIXA; a null result makes baixar and baixar2 stop with a 'date not
		// informed' error.
		Timestamp dataBaixa = null;

		try {
			dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data da Baixa", "DataBaixa", ocorrencia);
		}

		return dataBaixa;
	}

	/**
	 * null stays null; anything else must parse as ddMMyy and has its time cleared, or CORE_E04111
	 * is thrown, which fails the statement import transaction.
	 */
	private Timestamp getDtLanc(String dtLanc) throws Exception {
		Timestamp dataLancamento = null;

		if (dtLanc != null) {

			try {
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04111", new Exception("Erro ao formatar data de lançamento"));
			}
		}

		return dataLancamento;
	}

// Efetuar conciliação
	private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception {
		// Marks the title's bank movement as reconciled with the credit date. For grouped titles
		// the shared NUBCO comes from the occurrence and is remembered in a session property, so
		// the movement is reconciled once even though each grouped title calls this.
		BigDecimal nuBco = null;
		if (ocorrencia.getNuBcoTitAgrupados() != null) {
			nuBco = ocorrencia.getNuBcoTitAgrupados();
		} else {
			try {
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});
                nuBco = financeiroVO.asBigDecimal("NUBCO");
			} catch (FinderException ignore) {}
		}

		try {
			// The list lives in the JapeSession of the current transaction and starts empty.
			ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList<BigDecimal>) JapeSession.getProperty("nubco.titulos.agrupados.conciliados", new ArrayList<BigDecimal>());
			if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
				Collection<?> movimentosBancarios = 
				    dwfEntityFacade.findByDynamicFinder(new FinderWrapper
				        ("MovimentoBancario", "this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));

				if (! movimentosBancarios.isEmpty()) {
					PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity) movimentosBancarios.iterator().next();
					DynamicVO movimentoBancarioVO = (DynamicVO) persistentLocalMovimentoBancario.getValueObject();
					movimentoBancarioVO.setProperty("CONCILIADO", "S");
					movimentoBancarioVO.setProperty("DHCONCILIACAO", getDataCredito(ocorrencia));
					persistentLocalMovimentoBancario.setValueObject((EntityVO) movimentoBancarioVO);
					if (ocorrencia.getNuBcoTitAgrupados() != null) {
						nuBcosAgrupadosConciliados.add(nuBco);
						JapeSession.putProperty("nubco.titulos.agrupados.conciliados", nuBcosAgrupadosConciliados);
					}
				}
			}
		} catch (Exception e) {
			String msg = String.format("ERRO NA CONCILIAÇÃO: NUFIN=%d, %s", ocorrencia.getNuFin().intValue(), e.getMessage());
			logEntryList.add(new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg));

			possuiErro = true;
			verificarDeadLock(e);
			return;
		}

		// Logged as reconciled even when no title or no open movement was found; NUBCO is then
		// blank.
		String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", nuBco == null ? "" : nuBco.toString());
		logEntryList.add(new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg));
	}

// Retornar valor com base nos parâmetros passados
	private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
		// Card overrides for the occurrence's NUFIN win. Otherwise the file text is read as cents,
		// e.g. '012345' becomes 123.45, rounded to two places. Unparsable text logs a conversion
		// error and gives zero, so calculations continue.
		BigDecimal result = null;

		try {
			Map<String, BigDecimal> mcartao = mapDeCamposCartao.get(ocorrencia.getNuFin());
			if(mcartao!=null && mcartao.containsKey(param)){
				result = mcartao.get(param);
			}else {
				result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(mapDeCampos.get(param)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
			}
		} catch (NumberFormatException nfe) {
			gravaErroConversao(descricaoCampo, campo, ocorrencia);
			result = BigDecimal.ZERO;
		}

		return result;
	}

// Valores do cartão do título têm prioridade sobre os campos do arquivo
	private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
		// The same lookup for log snapshots, but a missing field or bad value becomes zero, and
		// the occurrence may be null.
		BigDecimal result = null;
		try {
			BigDecimal nufin = null;
			Map<String, BigDecimal> mcartao = null;
			if(ocorrencia!=null) {
				nufin = ocorrencia.getNuFin();
			}
			if(nufin!=null) {
				mcartao = mapDeCamposCartao.get(nufin);
				if(mcartao!=null && mcartao.containsKey(campo)) {
					result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
				} else {
					result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
				}
			} else {
				result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
			}
		}catch (NumberFormatException nfe) {
			result = BigDecimal.ZERO;
		}
		return result;
	}

    // Aplica uma ocorrencia do arquivo de retorno ao titulo correspondente, baixando-o e registrando o log.
    private void baixar(Ocorrencia ocorrencia) throws Exception {
        // Settles the occurrence's title. It reads values from the file, validates the title,
        // works out the title value and the discount, interest, fine and fee, picks the account,
        // history code and operation type, and hands a DadosBaixa to BaixaHelper.baixar.
        // Correspondent-bank titles are only collected here and settled later by
        // atualizaCorrespondenteBancario.
        BigDecimal banco = BigDecimal.ZERO;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        // These values honor card overrides because the occurrence's NUFIN was set before this
        // call.
        BigDecimal valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
        BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS", "Valor Juros", "ValorJuros", ocorrencia);
        BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS", "Valor Descontos", "ValorDescontos", ocorrencia);
        BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA", "Valor Multa", "ValorMulta", ocorrencia);
        BigDecimal valorAbatimentosArq = BigDecimal.ZERO;
        Timestamp dataBaixa = getDataBaixa(ocorrencia);
        Timestamp dataCredito = getDataCredito(ocorrencia);
        BigDecimal taxaAdminArq = BigDecimal.ZERO;
        DynamicVO financeiroVO = null;
        boolean temBaixaObrig = false;
        BigDecimal valorTotalTitulos = BigDecimal.ZERO;

        //VALIDA A EXISTENCIA DO TITULO
        try {
            // A missing title is logged as code 14 and ends the settlement with possuiErro set.
            financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});
        } catch (FinderException fe) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO N\u00c3O ENCONTRADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"));
            this.logEntryList.add(new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg));
            this.possuiErro = true;

            return;
        }

        //VALIDA SE EXISTE DIFERENCA NOS VALORES DO TITULO (REGISTRO E ARQUIVO)
        if (!ocorrencia.isPossuiTitAgrupados() && MGECoreParameter.getParameterAsBoolean("validar.valor.do.titulo.no.retorno.diferente.do.financeiro")) {
            if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(
                    this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia)) != 0) {

                this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                        String.format("ERRO: NUFIN=%d, NOSSONUM=%s, VALOR DO TITULO NO RETORNO (VALORTITULO=%.2f) ESTA DIFERENTE DO VALOR DO TITULO NO SISTEMA (VLRDESDOB=%.2f).",
                                Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                this.mapDeCampos.get("NOSSONUMERO"),
                                this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia),
                                financeiroVO.asBigDecimal("VLRDESDOB")
                        )));
                this.possuiErro = true;
                return;
            }
        }

        //SE NAO POSSUI TITULOS AGRUPADOS
        if (this.obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB"); //Dá prioridade ao valor do registro.
        }
        //VERIFICA SE DEVE CONSIDERAR O JURO E A MULTA ORIGINAIS NO CALCULO DO VALOR DO TITULO
         else if (this.paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null &&
                TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
            //TITULOS AGRUPADOS
            if (ocorrencia.possuiTitAgrupados) {
                valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            } else {
                valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia);
                //VALOR ORIGINAL DO TITULO (SEM JURO E MULTA)
                if (valorTitulo.doubleValue() == this.getValorTituloVO(financeiroVO)) {
                    valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO")).subtract(financeiroVO.asBigDecimal("VLRMULTA"));
                }
            }
        } else {
            valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do T\u00edtulo", "ValorTitulo", ocorrencia);
        }
        try {
            banco = BigDecimalUtil.valueOf(this.mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            this.gravaErroConversao("Banco", "Banco", ocorrencia);
        }
        if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("VALORABATIMENTOS")) != null) {
            valorAbatimentosArq = this.getValueParamListaDeCampos("VALORABATIMENTOS", "Valor Abatimentos", "ValorAbatimentos", ocorrencia);
        }
        // Order of checks: missing settlement date, missing credit date when reconciling,
        // renegotiated title, then already settled title. Each logs code 30, sets possuiErro and
        // stops the settlement.
        if (dataBaixa == null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA N\u00c3O INFORMADA.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"))));
            this.possuiErro = true;

            return;
        }
        if (this.paramConciliaMovimentoBancario && dataCredito == null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIA\u00c7\u00c3O N\u00c3O INFORMADA.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"))));
            this.possuiErro = true;

            return;
        }
        if (financeiroVO.asInt("RECDESP") == 0) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO RENEGOCIADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"))));
            this.possuiErro = true;

            return;
        }
        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, T\u00cdTULO J\u00c1 BAIXADO.", Integer.valueOf(ocorrencia.getNuFin().intValue()), this.mapDeCampos.get("NOSSONUMERO"), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"))));
            this.possuiErro = true;

            return;
        }
        // The fee stays zero unless the layout defines TAXAADMIN and the line fills it.
        if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("TAXAADMIN")) != null) {
            taxaAdminArq = this.getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);
        }
        // Grouped titles split the file's charges in proportion to value. proporcao is the title's
        // share in percent, e.g. 300.00 of 1000.00 gives 30.00, so 10.00 interest gives 3.00.
        // Every title but the last adds its shares to DadosTitulosAgrupados; the last
        // (ultNuFinAgrup) takes the totals minus those sums, so rounding differences land on it.
        if (ocorrencia.isPossuiTitAgrupados()) {
            valorTotalTitulos = valorTitulo;
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            //Responsavel por calcular a porcentagem que o titulo consome do total de todos os titulos dentro do grupo
            BigDecimal proporcao = BigDecimalUtil.getRounded(valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos, BigDecimalUtil.MATH_CTX), 2);

            // valorTotalTitulos now holds the whole amount paid, later used for the single shared
            // bank movement.
            valorTotalTitulos = valorBaixaArq;
            // With no charges at all, each grouped title is settled at exactly its own value.
            if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0 && valorMultaArq.compareTo(BigDecimal.ZERO) == 0 && valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0 && taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {
                valorBaixaArq = valorTitulo;
            } else if (ocorrencia.getUltNuFinAgrup() != null && !ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {
                //Calcula o juros/multa/desconto e abatimentos/taxa respectivo a fatia que ele possui
                valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
                taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

                valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos().add(valorDescontosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos().add(valorAbatimentosArq));
                ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));
            } else {
                //Subtrai os juros/multa/desconto e abatimentos/taxa com base no totalizador
                valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
                valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
                valorDescontosArq = valorDescontosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
                valorAbatimentosArq = valorAbatimentosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
                taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());

                valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
            }
        }
        // Stored values with nulls as zero; they are the reference for the comparisons below.
        BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
        BigDecimal vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC");
        BigDecimal vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO");
        BigDecimal vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA");
        BigDecimal vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR");
        BigDecimal vlrJuroNegocFin = BigDecimal.ZERO;
        BigDecimal vlrMultaNegocFin = BigDecimal.ZERO;

        // Negotiated interest and fine join the expected amount only when
        // considerarJuroMultaNegociado is set.
        if (this.considerarJuroMultaNegociado) {
            vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
            vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");
        }
        String strNossoNum = financeiroVO.asString("NOSSONUM");
        BigDecimal codContaBaixa = null;
        BigDecimal codCtaBcoInt = null;
        // An altering occurrence with its own account takes priority; otherwise the account's
        // CODCTABAIXA, then the account matched from the file's bank fields.
        if (ocorrencia.isAlterar() && ocorrencia.getCodContaBancaria() != null) {
            codCtaBcoInt = ocorrencia.getCodContaBancaria();
        } else {
            codContaBaixa = this.getCodContaBaixa(financeiroVO);
            codCtaBcoInt = (codContaBaixa == null) ? this.getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
        }
        BigDecimal codLancamento = this.getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia);
        BigDecimal topBaixa = null;
        // Expenses use the payment operation type when it is configured; everything else uses the
        // receipt one.
        if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(this.paramTopBaixaPag).intValue() != 0) {
            topBaixa = this.paramTopBaixaPag;
        } else {
            topBaixa = this.paramTopBaixaRec;
        }
        // The returned timestamp is not kept here; the call still logs code 20 when the operation
        // type has no version on or before the settlement date.
        this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
        boolean correspondenteBancario = false;
        // Payables with a POLICB row for this nosso número and NUFIN are not settled now. The
        // POLICB row gets DHBAIXA, and the title is queued in mapTitulosCorrespondenteBancario
        // with paid values summed per NUFIN.
        if (this.possuiTabelaCorrespondenteBancario && this.utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                this.sqlPolicb2 = new NativeSql(jdbc);

                this.sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");
                this.sqlPolicb2.setReuseStatements(true);
                this.sqlPolicb2.setNamedParameter("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
                this.sqlPolicb2.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

                this.sqlUpdatePolicb = new NativeSql(jdbc);
                this.sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");
                this.sqlUpdatePolicb.setReuseStatements(true);
                ResultSet rs = this.sqlPolicb2.executeQuery();

                if (rs.next()) {
                    // A paid value different from POLICB.VALOR logs code 30 and skips the title
                    // without setting possuiErro.
                    if (BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")) {
                        this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do t\u00edtulo.", rs.getString("NOSSONUM"))));
                        return;
                    }
                    this.sqlUpdatePolicb.setNamedParameter("NOSSONUM", rs.getBigDecimal("NOSSONUM"));
                    this.sqlUpdatePolicb.setNamedParameter("DHBAIXA", dataBaixa);

                    this.sqlUpdatePolicb.executeUpdate();

                    //Marca como gravado
                    correspondenteBancario = true;
                    if (!this.mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {
                        TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();
                        titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setCodCtaBcoInt(codLancamento);
                        titulo.setDataBaixa(dataBaixa);
                        titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
                        titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
                        titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
                        titulo.setTopBaixa(topBaixa);
                        titulo.setDhtop(this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia));
                        titulo.setCodCtaBcoInt(codCtaBcoInt);
                        titulo.setDataCredito(dataCredito);
                        titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

                        this.mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);
                    } else {
                        TituloCorrespondenteBancario titulo = this.mapTitulosCorrespondenteBancario.get(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                    }
                }
                rs.close();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        // Queued titles leave here; their settlement happens in atualizaCorrespondenteBancario
        // after the file.
        if (correspondenteBancario) {
            return;
        }

        // DESCOBRIG query for revenue: its first column is a mandatory discount, subtracted from
        // the title value. A positive one sets temBaixaObrig, which makes it the starting discount
        // of the settlement.
        if ((financeiroVO.asInt("RECDESP") == 1) && StringUtils.getEmptyAsNull(this.paramDescontoAlfa) != null) {
            this.queParamAlfa.setNamedParameter("NOSSONUM", strNossoNum);
            this.queParamAlfa.setNamedParameter("DATABAIXA", dataBaixa);

            ResultSet rs = this.queParamAlfa.executeQuery();
            if (rs.next()) {
                vlrDescFin = rs.getBigDecimal(1);
                valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo).subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
                valorDescontosArq = vlrDescFin;
                temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
            }
            rs.close();
        }
        // The layout row is read for every title, so a changed CONFIGTAXAADMIN applies from the
        // next title on.
        DynamicVO retornoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario", new Object[]{this.codLayoutInformadoUsuario});
        String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");
        boolean somaTaxa = this.paramSomaTaxaBoleto;
        boolean subtraiTaxa = this.paramSubtraiTaxaBoleto;
        // CONFIGTAXAADMIN overrides the system defaults: '+' adds, '-' subtracts, and 'N' and 'D'
        // do neither, with 'D' instead adding the fee to the paid value and recording it as the
        // fee. E.g. paid 98.00 with fee 2.00: '+' and 'D' give 100.00, '-' gives 96.00.
        if ("+".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.TRUE.booleanValue();
            subtraiTaxa = Boolean.FALSE.booleanValue();
        } else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.FALSE.booleanValue();
            subtraiTaxa = Boolean.TRUE.booleanValue();
        } else if ("N".equalsIgnoreCase(configTaxaAdmin) || "D".equalsIgnoreCase(configTaxaAdmin)) {
            somaTaxa = Boolean.FALSE.booleanValue();
            subtraiTaxa = Boolean.FALSE.booleanValue();
        }
        if (somaTaxa && taxaAdminArq.doubleValue() != 0) {
            if (!ocorrencia.isPossuiTitAgrupados()) {
                valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                taxaAdminArq = BigDecimal.ZERO;
                // Cleared so that the log snapshot no longer shows a fee already folded into the
                // paid value.
                this.mapDeCampos.put("TAXAADMIN", (String) null);
            } else {
                // For grouped titles the whole fee is also added to the group total, so the shared
                // bank movement matches what was paid plus fees.
                BigDecimal taxaAdminTotal = StringUtils.getEmptyAsNull(this.mapDeCampos.get("TAXAADMIN")) != null ? this.getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia) : BigDecimal.ZERO;

                valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                taxaAdminArq = BigDecimal.ZERO;
                valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
            }
        } else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0) {
            valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
        } else if ("D".equalsIgnoreCase(configTaxaAdmin)) {
            valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
        }
        double vlrJurosBaixa = 0;
        double vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue();
        double vlrTaxaAdmBaixa = 0;
        double vlrMultaBaixa = 0;
        // isFebraban: the title value becomes the reference, and the stored discount is dropped
        // unless the title is renegotiated and was paid exactly.
        if (this.isFebraban) {
            vlrTitFin = valorTitulo;
            if (financeiroVO.asInt("RECDESP") != 0 || !valorTitulo.equals(valorBaixaArq)) {
                vlrDescFin = BigDecimal.ZERO;
            }
        }
        // A payable paid exactly keeps the title's own discount, interest, fine and card fee.
        if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {
            vlrDescontoBaixa = vlrDescFin.doubleValue();
            vlrJurosBaixa = vlrJuroFin.doubleValue();
            vlrMultaBaixa = vlrMultaFin.doubleValue();
            vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
        } else if (this.isFebraban) {
            if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                Collection historicos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq}));
                if (!historicos.isEmpty()) {
                    DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
                    vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                    vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                } else if (temBaixaObrig) {
                    valorTitulo = valorTitulo.add(vlrDescFin);
                    if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                        vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo), 2).doubleValue();
                    } else {
                        vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq), 2).doubleValue();
                    }
                } else {
                    vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();
                }

                if ("D".equals(configTaxaAdmin)) {
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                }
            } else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {
                if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq.doubleValue()) {

                    String msg = String.format("ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.", Integer.valueOf(financeiroVO.asInt("NUFIN")), this.mapDeCampos.get("VALORTITULO"), this.mapDeCampos.get("VALORBAIXA"), vlrJuroFin.toString(), vlrMultaFin.toString(), vlrDescFin.toString());

                    this.logEntryList.add(new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN")).vlrTitulo(BigDecimalUtil.valueOf(this.mapDeCampos.get("VALORTITULO"))).vlrBaixa(BigDecimalUtil.valueOf(this.mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin).vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg));

                    this.possuiErro = true;
                    return;
                }
                if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).subtract(valorBaixaArq).doubleValue() > 0) {
                    try {
                        // The session property is set only around the split and always removed in
                        // finally; it is the same flag set around BaixaHelper.baixar.
                        JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                        this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);

                        financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                    } finally {
                        JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                    }
                }
            } else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).doubleValue()) {
                vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
                vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
                vlrTaxaAdmBaixa = (taxaAdminArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {
                vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() == valorTitulo.doubleValue()) {
                if ("D".equals(configTaxaAdmin)) {
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                }
            }
        } else if (((Boolean) MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")).booleanValue()) {
            vlrDescontoBaixa = vlrDescFin.doubleValue();
            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
        } else {
            // Default: the expected amount adds embedded interest and fine (TIPJURO or TIPMULTA
            // '1'), negotiated charges, file charges, vendor and other taxes, and subtracts
            // discounts, rebates, fee and retained IRF, ISS and INSS. An exact match records the
            // file's charges.
            BigDecimal valorOutrosImpostos = this.getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));
            BigDecimal valorImpostosRetidos = BigDecimal.ZERO;
            if (financeiroVO.asBoolean("IRFRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRIRF"));
            }

            if (financeiroVO.asBoolean("ISSRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRISS"));
            }
            if (financeiroVO.asBoolean("INSSRETIDO")) {
                valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRINSS"));
            }
            BigDecimal juroEmbutido = "1".equals(financeiroVO.asString("TIPJURO")) ? financeiroVO.asBigDecimalOrZero("VLRJURO") : BigDecimal.ZERO;

            BigDecimal multaEmbutida = "1".equals(financeiroVO.asString("TIPMULTA")) ? financeiroVO.asBigDecimalOrZero("VLRMULTA") : BigDecimal.ZERO;
            if (valorBaixaArq.doubleValue() == vlrTitFin.add(juroEmbutido).add(multaEmbutida).add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos).doubleValue()) {
                vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                vlrJurosBaixa = juroEmbutido.add(valorJurosArq).doubleValue();
                vlrMultaBaixa = multaEmbutida.add(valorMultaArq).doubleValue();
                vlrTaxaAdmBaixa = (taxaAdminArq).doubleValue();
            } else if (valorBaixaArq.doubleValue() >= vlrTitFin.add(vlrVendorFin).doubleValue()) {
                Collection historicos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?", new Object[]{financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq}));

                if (!historicos.isEmpty()) {
                    DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
                    vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                    vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                } else {
                    vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin)).doubleValue();
                }
            } else if (ocorrencia.isBaixaParcial()) {
                try {
                    JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                    this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);

                    financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                } finally {
                    JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                }
            } else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
                vlrDescontoBaixa = vlrDescFin.doubleValue();
                vlrJurosBaixa = (valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin)).doubleValue();
            } else {
                vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq).doubleValue();
            }
        }

        // Settlement data is prepared for this title and the current user, then overwritten with
        // the values computed above.
        BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, Boolean.FALSE.booleanValue());
        baixaHelper.setBaixandoPeloEDI(true);

        dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
        dadosBaixa.getDadosBancarios().setConciliado(this.paramConciliaMovimentoBancario ? "S" : "N");
        dadosBaixa.getDadosBancarios().setDataConciliacao(this.paramConciliaMovimentoBancario ? dataCredito : null);
        dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
        dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
        dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
        dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);
        // When the due date was extended, the original fine is always kept and any computed
        // interest is reduced by it; e.g. computed interest 7.00 with an original fine of 2.00
        // gives 5.00. Without computed interest, the stored interest is used.
        if (this.paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null &&
                TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
            //SEMPRE MANTEM A MULTA ORIGINAL
            vlrMultaBaixa = vlrMultaFin.doubleValue();
            if (vlrJurosBaixa > 0) {
                //SUBTRAI A MULTA ORIGINAL DO JURO
                vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
            } else {
                vlrJurosBaixa = vlrJuroFin.doubleValue();
            }
        }

        //QUANDO CONFIGURADO PARA MANTER JURO E MULTA, INFORMA APENAS OS VALORES MAIORES QUE ZERO
        if (!this.paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0)
            dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
        if (!this.paramManterJuroMultaRetornoEdi || vlrJurosBaixa > 0)
            dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);

        //TITULOS AGRUPADOS COMPARTILHAM UM UNICO MOVIMENTO BANCARIO
        if (ocorrencia.isPossuiTitAgrupados()) {
            //INDICA QUE O MOVIMENTO BANCARIO SÓ DEVE SER INCLUIDO APENAS UMA VEZ
            if (ocorrencia.getNuBcoTitAgrupados() == null) {
                //INCLUI O MOVIMENTO BANCARIO
                MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa, new BigDecimal(dadosBaixa.getRecdesp()), valorTotalTitulos, dadosBaixa.getDadosBancarios().getCodLancamento(), dataBaixa, topBaixa, dataBaixa);
                ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
            }
            dadosBaixa.setGerarMBCTitRecAgrupados(Boolean.FALSE.booleanValue());
            dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
        }

        //INFORMA O NOSSO NUMERO, EXCETO PARA OS TITULOS QUE DEVEM IGNORA-LO
        if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN")))
            dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : this.mapDeCampos.get("NOSSONUMERO"));
        dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA")));

        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();

        // The session procedures are set to 'S' before BaixaHelper.baixar and back to 'N' in
        // finally, so they are reset whether the settlement works or fails. The account procedure
        // is only touched when the account's CODCTABAIXA was used.
        CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        CallableStatement callStpSetUsaContaBaixaBaixa = null;
        if (codContaBaixa != null) {
            callStpSetUsaContaBaixaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
        }
        try {
            callStpSetIgnoreOcorrBaixa.setString(1, "S");
            callStpSetIgnoreOcorrBaixa.execute();
            if (codContaBaixa != null) {
                callStpSetUsaContaBaixaBaixa.setString(1, "S");
                callStpSetUsaContaBaixaBaixa.execute();
            }
            JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
            baixaHelper.baixar(dadosBaixa);

            Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
            // Pending release requests are logged with code 30, but possuiErro is not set.
            if (!liberacoes.isEmpty()) {
                this.logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d. Aguardando libera\u00e7\u00e3o para pagamento.", Integer.valueOf(ocorrencia.getNuFin().intValue()))));
            }

            // Reloaded so the log shows discount, interest, fee and fine as stored after the
            // settlement, not as sent.
            financeiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ocorrencia.getNuFin()});

            String msg = String.format("T\u00cdTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s", Integer.valueOf(ocorrencia.getNuFin().intValue()), vlrTitFin.toString(), valorBaixaArq.toString(), financeiroVO.asBigDecimalOrZero("VLRDESC").toString(), financeiroVO.asBigDecimalOrZero("VLRJURO").toString(), financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(), financeiroVO.asBigDecimalOrZero("VLRMULTA"));

            this.logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nossoNum(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : this.mapDeCampos.get("NOSSONUMERO")).nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq).vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC")).vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO")).vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC")).vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA")).dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento()).dtCredito(dataCredito).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
        } catch (Exception e) {
            // Settlement errors are logged (35) with possuiErro set, so the block cancels;
            // deadlocks are rethrown.
            this.logEntryList.add(new LogEntry(35).oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format("ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s", Integer.valueOf(ocorrencia.getNuFin().intValue()), BigDecimalUtil.toCurrency(valorTitulo), this.mapDeCampos.get("VALORBAIXA"), e.getMessage())));

            this.possuiErro = true;

            verificarDeadLock(e);

        } finally {
            callStpSetIgnoreOcorrBaixa.setString(1, "N");
            callStpSetIgnoreOcorrBaixa.execute();
            callStpSetIgnoreOcorrBaixa.close();
            if (codContaBaixa != null) {
                callStpSetUsaContaBaixaBaixa.setString(1, "N");
                callStpSetUsaContaBaixaBaixa.execute();
                callStpSetUsaContaBaixaBaixa.close();
            }
            JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
        }
    }

    /**
     * Settles a 'PG' group: one bank movement for the whole paid value, then every open title with
     * the nosso número is marked settled at VLRDESDOB less CARTAODESC, with interest, discount and
     * fine set to zero. nuFin only supplies company, type and document data.
     */
    private void baixar2(BigDecimal nuFin, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        BigDecimal banco = BigDecimal.ZERO;
        BigDecimal topBaixa = null;
        BigDecimal nuBco = null;
        // The paid value of the whole group, read as cents, e.g. '25000' gives 250.00.
        BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
        Timestamp dhTop = null;
        Timestamp dataBaixa = getDataBaixa(ocorrencia);
        Timestamp dataCredito = getDataCredito(ocorrencia);

        try {
            banco = BigDecimalUtil.valueOf(this.mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            this.gravaErroConversao("Banco", "Banco", ocorrencia);
        }

        // Missing dates are logged with code 30 and possuiErro set; the method then ends without
        // writing anything.
        if (dataBaixa == null) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), this.mapDeCampos.get("NOSSONUMERO"));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(30)).oco(ocorrencia).msg(msg).getCamposMap());
            this.possuiErro = true;
        } else if (this.paramConciliaMovimentoBancario && dataCredito == null) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), this.mapDeCampos.get("NOSSONUMERO"));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(30)).oco(ocorrencia).msg(msg).getCamposMap());
            this.possuiErro = true;
        } else {
            DynamicVO financeiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
            if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(this.paramTopBaixaPag).intValue() != 0) {
                topBaixa = this.paramTopBaixaPag;
            } else {
                topBaixa = this.paramTopBaixaRec;
            }
            dhTop = this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
            DynamicVO movimentoBancarioVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
            BigDecimal codContaBaixa = this.getCodContaBaixa(financeiroVO);
            BigDecimal codCtaBcoInt = codContaBaixa == null ? this.getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
            movimentoBancarioVO.setProperty("CODLANC", this.getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
            movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
            movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
            movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
            movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
            movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
            movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
            movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
            movimentoBancarioVO.setProperty("ORIGMOV", "F");
            movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
            movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));
            // The movement is reconciled when the system parameter or the occurrence asks for it.
            if (!this.paramConciliaMovimentoBancario && !ocorrencia.isConciliar()) {
                movimentoBancarioVO.setProperty("CONCILIADO", "N");
                movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
            } else {
                movimentoBancarioVO.setProperty("CONCILIADO", "S");
                movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
            }

            // The movement is created before the titles are checked, inside the same transaction.
            nuBco = ((DynamicVO)this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO)movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
            Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[]{this.mapDeCampos.get("NOSSONUMERO")}));
            // A count different from quantidadeTitulos logs code 17 and settles nothing, although
            // the movement above was already created.
            if (financeiros.size() != this.quantidadeTitulos) {
                String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", this.mapDeCampos.get("NOSSONUMERO"), valorBaixa);
                this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(17)).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
            } else if (!financeiros.isEmpty()) {
                Iterator<?> ite = financeiros.iterator();

                while(ite.hasNext()) {
                    PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity)ite.next();
                    DynamicVO financeiroPersistentVO = (DynamicVO)persistentFianceiroEntity.getValueObject();
                    // Each title's paid value is its value less the card discount, e.g. 100.00
                    // with CARTAODESC 3.00 gives 97.00.
                    financeiroPersistentVO.setProperty("VLRBAIXA", BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("VLRDESDOB")).subtract(BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("CARTAODESC"))));
                    financeiroPersistentVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("DHBAIXA", dataBaixa);
                    financeiroPersistentVO.setProperty("CODTIPOPERBAIXA", topBaixa);
                    financeiroPersistentVO.setProperty("DHTIPOPERBAIXA", dhTop);
                    financeiroPersistentVO.setProperty("NUBCO", nuBco);
                    financeiroPersistentVO.setProperty("CODUSUBAIXA", this.codUsuarioLogado);
                    financeiroPersistentVO.setProperty("CODEMPBAIXA", financeiroPersistentVO.asBigDecimal("CODEMP"));
                    financeiroPersistentVO.setProperty("DTALTER", this.dataHoraAlteracao);
                    // Saved between the session procedure calls; the flag for the account is
                    // passed only when the account's CODCTABAIXA exists.
                    this.persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO, codContaBaixa != null);
                    String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", this.mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(16)).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
                }
            }

        }
    }

    /*
     * Saves the title between calls to the session flag procedures, setting the flags
     * to "S" before the update and back to "N" afterwards.
     */
    private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO, boolean usaContaBaixa) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        CallableStatement callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
        if (usaContaBaixa) {
            callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        }

        try {
            callStpSetIgnoreOcorrBaixa.setString(1, "S");
            callStpSetIgnoreOcorrBaixa.execute();
            if (usaContaBaixa) {
                callStpSetUsaContaBaixa.setString(1, "S");
                callStpSetUsaContaBaixa.execute();
            }

            persistentFinanceiroEntity.setValueObject((EntityVO)financeiroVO);
        } finally {
            callStpSetIgnoreOcorrBaixa.setString(1, "N");
            callStpSetIgnoreOcorrBaixa.execute();
            callStpSetIgnoreOcorrBaixa.close();
            if (usaContaBaixa) {
                callStpSetUsaContaBaixa.setString(1, "N");
                callStpSetUsaContaBaixa.execute();
                callStpSetUsaContaBaixa.close();
            }

        }

    }

    /**
     * Settles one queued correspondent-bank title after the file is read. It creates a bank
     * movement for the summed paid value, sets VLRDESDOB and VLRBAIXA to that value with all
     * charges zeroed, and calls gerarDiferenca when the original VLRLIQUIDO was larger. E.g.
     * VLRLIQUIDO 500.00 with 300.00 paid: settled at 300.00 and a new title of 200.00.
     */
    private void baixarCorrespondenteBancario(ProcessamentoRetornoHelper.TituloCorrespondenteBancario titulo, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        BigDecimal nuBco = null;
        BigDecimal newNuFin = null;
        DynamicVO movimentoBancarioVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
        movimentoBancarioVO.setProperty("CODLANC", titulo.getCodLancBaixa());
        movimentoBancarioVO.setProperty("DTLANC", titulo.getDataBaixa());
        movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
        movimentoBancarioVO.setProperty("VLRLANC", titulo.getValorBaixa());
        movimentoBancarioVO.setProperty("CODTIPOPER", titulo.getTopBaixa());
        movimentoBancarioVO.setProperty("DHTIPOPER", titulo.getDhtop());
        movimentoBancarioVO.setProperty("CODCTABCOINT", titulo.getCodCtaBcoInt());
        movimentoBancarioVO.setProperty("RECDESP", titulo.getRecDesp());
        movimentoBancarioVO.setProperty("NUMDOC", titulo.getNumNota());
        movimentoBancarioVO.setProperty("ORIGMOV", "F");
        movimentoBancarioVO.setProperty("HISTORICO", titulo.getHistorico());
        // Reconciliation here depends only on the system parameter.
        if (this.paramConciliaMovimentoBancario) {
            movimentoBancarioVO.setProperty("CONCILIADO", "S");
            movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
        } else {
            movimentoBancarioVO.setProperty("CONCILIADO", "N");
            movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
        }

        nuBco = ((DynamicVO)this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO)movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
        // Reset for each title, so gerarDiferenca moves POLICB rows only for titles paid below
        // value.
        this.isBaixaPolic = false;
        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
        DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
        // A title already settled is not touched; outside isFebraban this is logged as code 31
        // with possuiErro set.
        if (financeiroVO.asTimestamp("DHBAIXA") == null) {
            financeiroVO.setProperty("VLRDESDOB", titulo.getValorBaixa());
            financeiroVO.setProperty("VLRBAIXA", titulo.getValorBaixa());
            financeiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
            financeiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTALIB", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRJUROLIB", BigDecimal.ZERO);
            BigDecimal valorDiferenca;
            if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                this.isBaixaPolic = true;
                valorDiferenca = titulo.getValorTitulo().subtract(titulo.getValorBaixa());
                valorDiferenca = BigDecimalUtil.getRounded(valorDiferenca, 2);

                try {
                    // A failing difference title is logged (18) and does not stop this settlement.
                    newNuFin = this.gerarDiferenca(titulo.getNuFin(), valorDiferenca);
                } catch (Exception e) {
                    String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(18)).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()));
                }
            }

            financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
            financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
            financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
            financeiroVO.setProperty("NUBCO", nuBco);
            financeiroVO.setProperty("NUFIN", titulo.getNuFin());
            financeiroVO.setProperty("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
            financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
            this.persistBaixaFinanceiro(persistentFinanceiro, financeiroVO, false);
            // Outside isFebraban, a settlement entry (16) is logged, plus a code 19 entry for the
            // generated difference title.
            if (!this.isFebraban) {
                String strValor = null;
                if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                    strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
                } else {
                    strValor = ", V.TITULO=" + titulo.getValorTitulo();
                }

                BigDecimal nufin = titulo.getNuFin();
                BigDecimal vlrTitulo = titulo.getValorTitulo();
                BigDecimal vlrBaixa = titulo.getValorBaixa();
                BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");
                BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
                BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC");
                BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
                String msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
                this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(16)).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta));
                // The difference title only exists when gerarDiferenca succeeded
                if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                    valorDiferenca = titulo.getValorTitulo().subtract(titulo.getValorBaixa());
                    valorDiferenca = BigDecimalUtil.getRounded(valorDiferenca, 2);
                    msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(19)).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca));
                }
            }
        } else if (!this.isFebraban) {
            String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORBAIXA")));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(31)).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()));
            this.possuiErro = true;
        }

    }

    /**
     * Finds the operation-type version in force on the settlement date, the greatest DHALTER not
     * after it. Returns null and logs code 20 when no version exists.
     */
    private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", new Object[]{topBaixa, dataBaixa});
        finder.setIgnoreEntityCriteria(true);
        Collection<?> topsBaixa = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!topsBaixa.isEmpty()) {
            return ((DynamicVO)topsBaixa.iterator().next()).asTimestamp("DHALTER");
        } else {
            String msg = String.format("Não encontramos a TOP \"%d\" ou ela foi cadastrada posterior a \"%s\".", topBaixa.intValue(), TimeUtils.formataDDMMYYYY(dataBaixa));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(20)).oco(ocorrencia).msg(msg));
            return null;
        }
    }

    /**
     * Returns zero for an unset parameter. A set one must exist in HistoricoBancario with TIPLANC
     * equal to tipo, otherwise the run stops with CORE_E04112 or CORE_E04113.
     */
    private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
        BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter(parametroJava));
        if (result.intValue() != 0) {
            try {
                DynamicVO historicoBancarioVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
                if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04113", new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito" : "Débito")));
                }
            } catch (FinderException fe) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04112", new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao)));
            }
        }

        return result;
    }

	/**
	 * Retorna o código de lançamento bancário.
	 */
    private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
        // Uses the parameter code when its TIPLANC matches the title's direction (-1 for payments,
        // 1 otherwise), else the company's CODLANCBCOPAG or CODLANCBCOREC. A zero result is only
        // logged (21), and the settlement goes on with it.
        BigDecimal result = null;
		BigDecimal codLanc = null;
		DynamicVO historicoBancarioVO = null;
		DynamicVO empresaFinanceiroVO = null;

		if (recDesp == -1 && BigDecimalUtil.getValueOrZero(this.paramCodLancBaixaPag).intValue() != 0) {
			codLanc = this.paramCodLancBaixaPag;
		} else {
			codLanc = this.paramCodLancBaixaRec;
		}

        try {
			historicoBancarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[] { codLanc });
        } catch (FinderException ignore) {
        }

        try {
			empresaFinanceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
        } catch (FinderException ignore) {
        }

		if (recDesp == -1) {
			if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == -1) {
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
			}
		} else {
			if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == 1) {
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
			}
		}

        // A null or zero code is reported but still returned to the caller.
        if (BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
            String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.", codEmp.intValue());
            this.logEntryList.add(new LogEntry(21).oco(ocorrencia).msg(msg));
		}

		return result;
	}

	/**
	 * Retorna o código interno da conta bancária.
	 */
	private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
		// Finds an active account in currency 0 that matches the file: by bank and client number
		// or id; else by account, with and without leading zeros, plus agency and bank; else by
		// agreement. The first match wins; when none matches, code 23 is logged and zero is
		// returned.
		BigDecimal result = BigDecimal.ZERO;
		StringBuffer whereConta = new StringBuffer();
		Object[] parametros = null;

		// Client number, account and agreement are tried in that order, and only the first filled
		// one is used.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
			whereConta.append(" this.CODBCO = ? ");
			whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");

			parametros = new Object[] { this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"), this.mapDeCampos.get("NUMCLIENTE") };

        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) != null) {
			whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
			whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
			whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");

			parametros = new Object[6];
			// For bank 748, outside isFebraban, account numbers are matched by prefix.
			if (!this.isFebraban && banco.intValue() == 748) {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO") + "%";
			} else {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO");
			}
			parametros[1] = this.mapDeCampos.get("CONTA2");
			parametros[5] = banco;
			parametros[4] = banco;

			// Agency matching per bank: 409 allows one extra trailing character, 0 and 237 outside
			// isFebraban match by prefix, and 748 without an agency passes 'NULL', which turns the
			// agency test off.
			if (banco.intValue() == 409) {
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA") + "_";
			} else if (!this.isFebraban && (banco.intValue() == 0 || banco.intValue() == 237)) {
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA") + "%";
			} else if (!this.isFebraban && banco.intValue() == 748 && StringUtils.getEmptyAsNull(this.mapDeCampos.get("AGENCIA")) == null) {
				parametros[3] = parametros[2] = "NULL";
			} else {
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA");
			}
    } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) != null) {
        // For bank 104 the agreement may carry one extra trailing character.
        if (banco.intValue() == 104) {
            whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
            whereConta.append(" AND this.CODBCO = ").append(104).append("");
            parametros = new Object[] { this.mapDeCampos.get("CONVENIO").trim() + "_", this.mapDeCampos.get("CONVENIO").trim() };
        } else {
            whereConta.append(" this.CONVENIO = ? ");
            parametros = new Object[] { this.mapDeCampos.get("CONVENIO") };
        }
    } else {
        String msg = "Conta bancária não encontrada.";
        this.logEntryList.add(new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap());
    }

		// Every path also requires an active account in currency 0.
		whereConta.append(" AND this.ATIVA = 'S' ");
		whereConta.append(" AND this.CODMOEDA = 0 ");

		FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
		Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

		if (contas.isEmpty()) {
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
                String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s", this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"));
                this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			} else {
                String msg = String.format("Conta bancária não encontrada. Banco: %d, Agência: %s" + (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + this.mapDeCampos.get("CONTADIGITO"))
                        + (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + this.mapDeCampos.get("CONVENIO")), banco.intValue(), this.mapDeCampos.get("AGENCIA"));
                this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			}
		} else {
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			result = contaVO.asBigDecimal("CODCTABCOINT");
		}

		return result;
	}

	/**
	 * Atualiza o valor do Desdobramento.
	 */
    private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {
		// Ajusta o título original ao valor da baixa parcial
		PersistentLocalEntity persistentLocalFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
		// Splits a title for a partial settlement: the original is reduced to exactly valorBaixa,
		// and a new open title holds the rest. E.g. VLRDESDOB 100.00, no vendor, paid 40.00: the
		// factor 0.6 gives 60.00, the difference of -20.00 corrects it to 40.00, and a new title
		// of 60.00 is created.
		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		// The factor is the unpaid share of value plus vendor, kept to eight significant digits.
		BigDecimal dobPercentual = BigDecimal.ONE.subtract(valorBaixa.divide((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))), new MathContext(8, RoundingMode.HALF_UP)));

		BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
		BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");

		// Multiplied with two significant digits and corrected below; only the final VLRDESDOB +
		// VLRVENDOR = valorBaixa matters.
		financeiroVO.setProperty("VLRDESDOB",
				BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		financeiroVO.setProperty("VLRVENDOR",
				BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		BigDecimal vlrDiferenca = valorBaixa.subtract(financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")));

		// Any gap between the scaled values and valorBaixa goes to the vendor part when there is
		// one, otherwise to VLRDESDOB.
		if (vlrDiferenca.doubleValue() != 0) {
			if (financeiroVO.asDouble("VLRVENDOR") > 0) {
				financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
			} else {
				financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
			}
		}

		// vlrDesdob and vlrVendor now hold the removed parts, which become the new title's values.
		vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
		vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));

		// The reduced original takes the partial-settlement title type when one is configured.
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		// Caso o valor reminiscente for positivo, então terá de ser gerado um novo financeiro com este novo valor
		if (vlrDesdob.doubleValue() > 0 || vlrVendor.doubleValue() > 0) {
			DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

			if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0) {
				newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
			}

			newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
			// Zerando os valores de baixa do novo financeiro.
			newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
			newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

			BigDecimal newNuFin = ((DynamicVO) this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

            String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", newNuFin.intValue(), vlrDesdob.toString());
            this.logEntryList.add(new LogEntry(24).oco(ocorrencia).nufin(newNuFin).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg));

			// Both titles are then linked through a pair of freight settlement records.
			gravarAcertoOrdemCarga(nuFin, newNuFin);
		}
	}

    /**
     * Copies all values into a fresh Financeiro VO and drops identity, settling user, bank
     * movement, settlement date and nosso número, so createEntity makes a new open title with a
     * new NUFIN.
     */
    private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {
        DynamicVO newFinanceiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);
		newFinanceiroVO.setProperty("CODUSUBAIXA", null);
		newFinanceiroVO.setProperty("NUBCO", null);
		newFinanceiroVO.setProperty("DHBAIXA", null);
		newFinanceiroVO.setProperty("NOSSONUM", null);
		newFinanceiroVO.clearReferences();
		newFinanceiroVO.setPrimaryKey(null);
		newFinanceiroVO.setProperty("NUFIN", null);
        return newFinanceiroVO;
    }

	/**
	 * Insere o registro na tabela Financeiro.
	 */
    private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia) throws Exception {
        // Creates a title from file fields and the occurrence's configured company, partner,
        // nature, cost center, type and operation. Negotiation, movement and due dates all take
        // DATAVENCIMENTO, and the operation version is the one in force at DATABAIXA.
        Timestamp dataVencimento = TimeUtils.toTimestamp(mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
        Timestamp dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
        Timestamp dhAlterTOP = null;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        // The document number joins NUMDOC and COMPLNUMDOC, e.g. '123' and 'A' give '123A'.
        String numDoc = (StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUMDOC")) + StringUtils.getNullAsEmpty(this.mapDeCampos.get("COMPLNUMDOC"))).trim();

        valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

        // Obtém DHALTER da TOP
        Collection<?> tipoOperacao = this.dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
                        new Object[] {ocorrencia.getCodTipOper(), dataBaixa}));
        // Without a matching operation version, DHTIPOPER stays null.
        if (!tipoOperacao.isEmpty()) {
            DynamicVO topVO = (DynamicVO) tipoOperacao.iterator().next();
            dhAlterTOP = topVO.asTimestamp("DHALTER");
        }

        DynamicVO financeiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

        financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
        financeiroVO.setProperty("NUMNOTA", StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMERONOTA")) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf((mapDeCampos.get("NUMERONOTA")).trim()));
        financeiroVO.setProperty("DTNEG", dataVencimento);
        financeiroVO.setProperty("DHMOV", dataVencimento);
        financeiroVO.setProperty("DTVENC", dataVencimento);
        financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
        financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
        financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
        financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        financeiroVO.setProperty("VLRDESDOB", valorTitulo);
		// CREDITODEBITO 'D' makes the title a payable; any other value makes it a receivable.
		financeiroVO.setProperty("RECDESP", "D".equals(mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
		financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
		financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
        // HISTORICO uses the file field, else 'Número do Documento: ' with the joined number, else
        // empty text.
        financeiroVO.setProperty("HISTORICO", StringUtils.getEmptyAsNull(this.mapDeCampos.get("HISTORICO")) != null ? (String) this.mapDeCampos.get("HISTORICO") : StringUtils.getEmptyAsNull(numDoc) != null ? "Número do Documento: " + numDoc : "");

        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
        return financeiroVO.asBigDecimal("NUFIN");
    }

    /**
     * Copies only the positive codes configured on the occurrence onto the title, so a zero or
     * blank setting leaves the title's value. REMOVERMONCOB switches MONIOCOREM to 'N'.
     */
    private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
        PersistentLocalEntity persistentFinanceiroVO = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {ocorrencia.getNuFin()});
        DynamicVO financeiroVO = (DynamicVO) persistentFinanceiroVO.getValueObject();

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodTipTit()).intValue() > 0) {
            financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodCenCus()).intValue() > 0) {
            financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodNat()).intValue() > 0) {
            financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodContaBancaria()).intValue() > 0) {
            financeiroVO.setProperty("CODCTABCOINT", ocorrencia.getCodContaBancaria());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodBanco()).intValue() > 0) {
            financeiroVO.setProperty("CODBCO", ocorrencia.getCodBanco());
        }

        if (ocorrencia.isRemoverMonitoramentoCobranca()) {
            financeiroVO.setProperty("MONIOCOREM", "N");
        }

        persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
    }

	/**
	 * Retorna a descrição de rejeição referente ao código.
	 */
    private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {
        // Looks up a rejection description, either global (CODIGO 0) or tied to this occurrence's
        // layout, sequence and code.
        Collection<?> rejeicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Rejeicao",
                "this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
                new Object[]{
                        StringUtils.getNullAsEmpty(strCodRej), ocorrencia.getCodigoLayout(), ocorrencia.getSequenciaLayout(), ocorrencia.getCodigo()
				}));

		if (!rejeicoes.isEmpty()) {
			DynamicVO rejeicaoVO = (DynamicVO) rejeicoes.iterator().next();
			// Returns the code, a dash, the description, the extra text and CRLF; no match returns
			// empty text, so unused ERROn fields add nothing.
			return strCodRej + "-" + rejeicaoVO.asString("DESCRREJ") + " " + texto + "\r\n";
		}

		return "";
	}

	/**
	 * Monta a conta com o dígito e remove os zeros à esquerda do número da conta.
	 */
	private void processaCamposConta() {
		// CONTA2 keeps leading zeros for the exact account match in getCodCtaBcoInt, while
		// CONTADIGITO strips them; e.g. '000123' and '4' give CONTA2 '0001234' and CONTADIGITO
		// '1234'.
		String conta = StringUtils.getNullAsEmpty(mapDeCampos.get("CONTA")).trim() + StringUtils.getNullAsEmpty(mapDeCampos.get("DIGITODACONTA")).trim();

		mapDeCampos.put("CONTA2", conta);

		Pattern p = Pattern.compile("^0*(.*)$");
		Matcher m = p.matcher(conta);

		if (m.find()) {
			conta = m.group(1).trim();
		}

		mapDeCampos.put("CONTADIGITO", conta);
	}

    /**
     * Logs missing fields (26) without stopping. Only an oversized nosso número stops, through
     * verificarTamanhoCampo. The settlement checks apply only to settling occurrences.
     */
    private void validarCampos(Ocorrencia ocorrencia) throws Exception {
        if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
            String msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
            logEntryList.add(new LogEntry(25).oco(ocorrencia).msg(msg));
        }
        // A line with no nosso número, no NUFIN and no custom SQL has no way to find a title.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null
                && StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null
                && StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
            gravarErroCampo("Nosso Número/Número no Financeiro", "NossoNumero", ocorrencia);
        }
        verificarTamanhoCampo("Financeiro", "NOSSONUM", "Nosso Número/Número no Financeiro", "NossoNumero", mapDeCampos.get("NOSSONUMERO"), ocorrencia);
        if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
            gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
        }
        if (ocorrencia.isBaixar()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
                gravarErroCampo("Banco", "Banco", ocorrencia);
            }
            // Agency may be missing for bank 748 or when a client number identifies the account.
            boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
            boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
            boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;
            if(!temAgencia && !ehSicredi && !temNumcliente){
                gravarErroCampo("Agência", "Agencia", ocorrencia);
            }
            if (isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null
                    && StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
                gravarErroCampo("Conta", "Conta", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORTITULO")) == null) {
                gravarErroCampo("Valor do Título", "ValorTitulo", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORJUROS")) == null) {
                gravarErroCampo("Valor dos Juros", "ValorJuros", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORDESCONTOS")) == null) {
                gravarErroCampo("Valor dos Descontos", "ValorDescontos", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
                gravarErroCampo("Valor da Multa", "ValorMulta", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORBAIXA")) == null) {
                gravarErroCampo("Valor da Baixa", "ValorBaixa", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) {
                gravarErroCampo("Data da Baixa", "DataBaixa", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) {
                gravarErroCampo("Data do Crédito", "DataCredito", ocorrencia);
            }
            if (!isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("OCORRENCIA")) == null) {
                gravarErroCampo("Ocorrência", "Ocorrencia", ocorrencia);
            }
        }
    }

    /**
     * Builds an Ocorrencia from a configured OcorrenciaBancariaRetorno row or, when none matched,
     * from defaults. Configured rows map their 'S' flags one to one, except that BAIXAPARCIAL also
     * sets settlement and TRATAROCORRENCIA sets both rejection flags.
     */
    private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
        Ocorrencia ocorrencia = new Ocorrencia();
        if (ocorrenciaVO != null) {
            ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
            ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
            ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
            ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
            ocorrencia.setBaixar("S".equals(ocorrenciaVO.asString("BAIXAR")) || "S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setBaixaParcial("S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setConciliar("S".equals(ocorrenciaVO.asString("CONCILIAR")));
            ocorrencia.setRegistrarNossonum("S".equals(ocorrenciaVO.asString("REGISTRARNOSSONUM")));
            ocorrencia.setEntradaRejeitada("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setTratarOcorrencia("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setOcorrenciaConfigurada(true);
            ocorrencia.setAlterar("S".equals(ocorrenciaVO.asString("ALTERAR")));
            ocorrencia.setInserir("S".equals(ocorrenciaVO.asString("INSERIR")));
            ocorrencia.setCodEmp(ocorrenciaVO.asBigDecimal("CODEMP"));
            ocorrencia.setCodTipTit(ocorrenciaVO.asBigDecimal("CODTIPTIT"));
            ocorrencia.setCodCenCus(ocorrenciaVO.asBigDecimal("CODCENCUS"));
            ocorrencia.setCodNat(ocorrenciaVO.asBigDecimal("CODNAT"));
            ocorrencia.setCodTipOper(ocorrenciaVO.asBigDecimal("CODTIPOPER"));
            ocorrencia.setCodParc(ocorrenciaVO.asBigDecimal("CODPARC"));
            ocorrencia.setNroLinha(nroLinha);
            ocorrencia.setRegistraLog("S".equals(ocorrenciaVO.asString("REGISTRARLOG")));
            // The custom NUFIN SQL comes from the occurrence's own layout row, and only when that
            // row has USASQLNUFIN 'S'.
            ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));
            ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
            ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
            ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
            ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));
            ocorrencia.setCodContaBancaria(ocorrenciaVO.asBigDecimal("CODCTABCOINT"));
            ocorrencia.setCodBanco(ocorrenciaVO.asBigDecimal("CODBCO"));
            ocorrencia.setRemoverMonitoramentoCobranca("S".equals(ocorrenciaVO.asString("REMOVERMONCOB")));
        } else {

            ocorrencia.setReportar(false);
            ocorrencia.setInterromper(false);
            int codMov = 0;
            // Defaults for isFebraban come from CODMOV: 6, 9 and 17 settle, 2 confirms an entry,
            // and 3, 26 and 30 reject it.
            if (isFebraban) {

                try {
                    // A non-numeric CODMOV logs a conversion error and leaves codMov at 0, which
                    // sets none of the flags.
                    codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
                } catch (NumberFormatException e) {
                    gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
                }

                ocorrencia.setCodigo(mapDeCampos.get("CODMOV"));
                ocorrencia.setBaixar(codMov == 6 || codMov == 9 || codMov == 17);
                ocorrencia.setRegistrarNossonum(codMov == 2);
                ocorrencia.setEntradaRejeitada(codMov == 3 || codMov == 26 || codMov == 30);

            } else {

                // Other files compare the OCORRENCIA field with the code parameters read in
                // inicializaParametros.
                ocorrencia.setCodigo(mapDeCampos.get("OCORRENCIA"));
                ocorrencia.setBaixar(StringUtils.getNullAsEmpty(paramStrCodsOcoBaixa).indexOf(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))) > 0);
                ocorrencia.setRegistrarNossonum(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntConf));
                ocorrencia.setEntradaRejeitada(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntRej));
            }

            // The description follows the first true flag in order: BAIXA, ENTRADA CONFIRMADA,
            // ENTRADA REJEITADA, otherwise LINHA NÃO PROCESSADA.
            ocorrencia.setTratarOcorrencia(false);
            if (ocorrencia.isBaixar()) {
                ocorrencia.setDescricao("BAIXA");
            } else if (ocorrencia.isRegistrarNossonum()) {
                ocorrencia.setDescricao("ENTRADA CONFIRMADA");
            } else if (ocorrencia.isEntradaRejeitada()) {
                ocorrencia.setDescricao("ENTRADA REJEITADA");
            } else {
                ocorrencia.setDescricao("LINHA NÃO PROCESSADA");
            }

            ocorrencia.setConciliar(false);
            ocorrencia.setOcorrenciaConfigurada(ocorrencia.isBaixar() && ocorrencia.isRegistrarNossonum() && ocorrencia.isEntradaRejeitada());
            ocorrencia.setAlterar(false);
            ocorrencia.setInserir(false);
            ocorrencia.setRegistraLog(true);
            ocorrencia.setSqlNuFin(null);
            ocorrencia.setCodigoLayout(BigDecimal.ZERO);
            ocorrencia.setSequenciaLayout(BigDecimal.ZERO);
            ocorrencia.setNroLinha(nroLinha);
        }
        return ocorrencia;
    }

    /**
     * Returns the layout's SP_CHAMADA text only when USASQLNUFIN is 'S'; null sends getListatNuFin
     * to the NUFIN or nosso número lookup.
     */
    private String getSqlNufin(BigDecimal codLayout) throws Exception {
        String result = null;
        Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[]{codLayout}));
        if (!retornos.isEmpty()) {
            DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
            result = retornoVO.asString("SP_CHAMADA");
        }
        return result;
    }

    /**
     * Compares the value's length with the column size from the data dictionary. A value that is
     * too long logs code 26 and throws CancelException, e.g. 21 characters for a 20-character
     * column.
     */
    private void verificarTamanhoCampo(String entidade, String campo, String descricaoCampo, String nomeCampo, String valor, Ocorrencia ocorrencia) throws Exception {
        if (StringUtils.getEmptyAsNull(valor) != null) {
            int tamanho = valor.length();
            int tamanhoMaximo = DataDictionaryUtils.getFieldMetadata(entidade, campo).getSize();
            if (tamanho > tamanhoMaximo) {
                String msg = String.format("Verifique a configuração do arquivo de retorno:\n%s valor muito grande para a coluna. Nome do Campo: %s. (Tamanho: %d, Máximo: %d).", descricaoCampo, nomeCampo, tamanho, tamanhoMaximo);
                logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
                throw (CancelException) SKError.registry(TSLevel.ERROR, "CORE_E04114", new CancelException(msg));
            }
        }
    }

    private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo, campo, ocorrencia.getNroLinha());
        logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
    }

    private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
        logEntryList.add(new LogEntry(27).oco(ocorrencia).msg(msg));
    }

    /**
     * Cents text to currency with two decimals; a parse failure logs a conversion error and
     * returns null.
     */
    private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        if (map != null && map.get(campo) != null) {
            try {
                return BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(map.get(campo)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
            } catch (Exception e) {
                gravaErroConversao(campo, campo, ocorrencia);
            }
        }
        return result;
    }

    /**
     * Trimmed value, or null when the map or key is missing.
     */
    private String getValueMapString(Map<String, String> map, String campo) {
        String result = null;
        if (map != null) {
            if (map.get(campo) != null) {
                return map.get(campo).trim();
            }
        }
        return result;
    }

    private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        Timestamp result = null;
        if (map != null) {
            if (map.get(campo) == null) {
                return result;
            }
            String sdata = map.get(campo).trim();
            // Empty text and '0' count as no date, since criaVariaveis seeds absent fields with
            // '0'.
            if (StringUtils.getEmptyAsNull(sdata) == null || "0".equals(sdata)) {
                return result;
            }
            try {
                result = TimeUtils.toTimestamp(sdata, "ddMMyy");
            } catch (Exception e) {
                gravaErroConversao(campo, campo, ocorrencia);
            }
        }
        return result;
    }

    /**
     * Runs deleteLogOcorrencia.sql with the key values insertLog will use; a nonnull nufinLog
     * replaces the occurrence's NUFIN. LogEntry.save calls it right before each insert.
     */
    private void deleteLog(String msg, Ocorrencia ocorrencia, BigDecimal nufinLog) throws Exception {
        BigDecimal nuFin = BigDecimal.ZERO;
        String codOcorrencia = " ";
        String descricaoOco = "<ocorrência sem descr.>";
        BigDecimal nroLinha = BigDecimal.ZERO;
        if (ocorrencia != null) {
            nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
            codOcorrencia = StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null ? " " : ocorrencia.getCodigo();
            descricaoOco = StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>" : ocorrencia.getDescricao();
            nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());
        }
        if (nufinLog != null) {
            nuFin = nufinLog;
        }
        deleteLog.setNamedParameter("NUFIN", nuFin);
        deleteLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
        deleteLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
        deleteLog.setNamedParameter("DESCRICAO", descricaoOco);
        deleteLog.setNamedParameter("NOMEARQ", nomeArquivo);
        deleteLog.setNamedParameter("NROLINHA", nroLinha);
        deleteLog.setNamedParameter("OBSERVACAO", msg);
        deleteLog.executeUpdate();
    }

    private boolean temIdentificadores() {
        return identificadores.size() > 0;
    }

    /**
     * Returns the first identifier, in load order, whose fields all match the line, or null.
     */
    private Identificador getIdentificador(String linha) {
        for (Identificador identificador : identificadores) {
            Iterator iteratorCampos = identificador.camposIdentificadores.iterator();
            while (iteratorCampos.hasNext()) {
                CampoIdentificador campo = (CampoIdentificador) iteratorCampos.next();
            }
            if (identificador.equals(linha)) {
                return identificador;
            }
        }
        return null;
    }

    /**
     * Flushes the current record. With a layout procedure (SP_CHAMADA) it prepares the call once
     * per layout, caches it, and runs it in its own transaction with the fields bound in order;
     * without one it calls processarOcorrencias. A null layout does nothing.
     */
    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia)
            throws Exception {
        if (codLayout != null) {
            if (this.mapCallableStatement.containsKey(codLayout)) {
                // A cached call with no parameters is not run; code 28 is logged instead.
                if (((Collection) this.mapParametrosCallableStatement.get(codLayout)).size() > 0) {
                    JapeSession.SessionHandle hnd = null;
                    final FinalWrapper<String> tituloInfo = new FinalWrapper();
                    try {
                        hnd = JapeSession.open();
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                JdbcWrapper j = null;
                                CallableStatement callStpSetIgnoreOcorrBaixa = null;
                                try {
                                    j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                                    j.openSession();

                                    // The session procedure is set before the layout procedure and
                                    // reset in finally, with reset errors swallowed so they do not
                                    // replace the procedure's own failure.
                                    callStpSetIgnoreOcorrBaixa = j.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
                                    callStpSetIgnoreOcorrBaixa.setString(1, "S");
                                    callStpSetIgnoreOcorrBaixa.execute();

                                    String proc = (String) ProcessamentoRetornoHelper.this.mapCallableStatement.get(codLayout);
                                    CallableStatement cstmt = j.getConnection().prepareCall(proc);

                                    int parameterIndex = 1;

                                    BigDecimal nuFin = null;
                                    String nossoNum = null;

                                    Map<String, String> parametrosProcedure = new HashMap<>();

                                    // Parameters are bound in the order their names appeared in
                                    // SP_CHAMADA, each with its current text from mapDeCampos.
                                    Iterator<String> ite = ((Collection<String>) ProcessamentoRetornoHelper.this.mapParametrosCallableStatement.get(codLayout)).iterator();
                                    while (ite.hasNext()) {
                                        String parametro = (String) ite.next();
                                        if ("NOSSONUMERO".equals(parametro)) {
                                            nossoNum = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);
                                        }

                                        if ("NUFIN".equals(parametro)) {
                                            String sNufin = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);
                                            if (sNufin != null) {
                                                try {
                                                    // Non-digits are stripped from NUFIN before parsing,
                                                    // e.g. '00012-3' gives 123; a failure leaves nuFin
                                                    // null.
                                                    nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                        String pValue = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);

                                        cstmt.setString(parameterIndex, pValue);
                                        parametrosProcedure.put(parametro, pValue);
                                        parameterIndex++;
                                    }

                                    // Built from a HashMap, so the listed order of parameters may
                                    // differ from the call's order.
                                    StringBuffer bufTituloInfo = new StringBuffer();

                                    Iterator iter = parametrosProcedure.entrySet().iterator();
                                    while (iter.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iter.next();
                                        String parametro = (String) entry.getKey();
                                        String valor = (String) entry.getValue();
                                        if (bufTituloInfo.length() > 0) {
                                            bufTituloInfo.append("; ");
                                        }
                                        bufTituloInfo.append(parametro + ": " + valor);
                                    }
                                    tituloInfo.setWrapperReference(bufTituloInfo.toString());

                                    // Counted before the call runs, so a failing call still counts
                                    // toward the 'nothing processed' check.
                                    ProcessamentoRetornoHelper.this.qtdProcCall++;
                                    cstmt.execute();
                                    cstmt.close();

                                    nossoNum = StringUtils.getEmptyAsNull(nossoNum);

                                    // Without NUFIN or nosso número only a 'processed' entry (40)
                                    // is logged; otherwise queBaixadoProc tells whether a title
                                    // was settled (16) or just processed (40).
                                    if ((nuFin == null) && (nossoNum == null)) {
                                        ProcessamentoRetornoHelper.this.logEntryList.add(new ProcessamentoRetornoHelper.LogEntry(40)
                                                .oco(ocorrencia).msg("Processado pela procedure: " + proc + " com parâmetros e valores: " + bufTituloInfo.toString()));
                                    } else {
                                        // -1 is passed when the bank is not used or cannot be
                                        // parsed.
                                        BigDecimal codBco = BigDecimal.valueOf(-1L);

                                        if (ProcessamentoRetornoHelper.this.usarBancoJuntoComNossoNumero) {
                                            try {
                                                codBco = StringUtils.getEmptyAsNull((String) ProcessamentoRetornoHelper.this.mapDeCampos.get("BANCO"))
                                                        != null ? BigDecimalUtil
                                                        .valueOf((String) ProcessamentoRetornoHelper.this.mapDeCampos.get("BANCO")) : codBco;
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PCODBCO", codBco);

                                        ResultSet rs = ProcessamentoRetornoHelper.this.queBaixadoProc.executeQuery();
                                        if (rs.next()) {
                                            rs.getInt("QTDGERAL");
                                            int qtdBaixados = rs.getInt("QTDBAIXADOS");
                                            if (qtdBaixados > 0) {
                                                ProcessamentoRetornoHelper.this.logEntryList.add(new LogEntry(16)
                                                        .oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Baixado pela procedure: " + proc + ")")
                                                        .nufin(nuFin).nossoNum(nossoNum));
                                            } else {
                                                ProcessamentoRetornoHelper.this.logEntryList.add(new LogEntry(40)
                                                        .oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Processado pela procedure: " + proc + ")"));
                                            }
                                        }

                                        rs.close();
                                    }

                                    // In preview the procedure's work is undone by cancelling the
                                    // transaction after logging.
                                    if (ProcessamentoRetornoHelper.this.isPrevia) {
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                } finally {
                                    try {
                                        if (callStpSetIgnoreOcorrBaixa != null) {
                                            callStpSetIgnoreOcorrBaixa
                                                    .setString(1, "N");
                                            callStpSetIgnoreOcorrBaixa.execute();
                                            callStpSetIgnoreOcorrBaixa.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    JdbcWrapper.closeSession(j);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Failures are logged as code 36 with the bound parameters when they were
                        // already recorded, and do not stop the file.
                        StringBuffer buf = new StringBuffer();
                        if (tituloInfo.getWrapperReference() != null) {
                            buf.append((String) tituloInfo.getWrapperReference());
                            buf.append("\n");
                        }
                        buf.append(e.getMessage());
                        this.logEntryList.add(new LogEntry(36).oco(ocorrencia).msg(buf.toString()));
                    } finally {
                        JapeSession.close(hnd);
                    }
                } else {
                    this.logEntryList.add(new LogEntry(28).oco(ocorrencia).msg("Nenhum parâmetro foi encontrado !"));
                }
            } else {
                DynamicVO retorno = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
                        new Object[]{codLayout});

                StringBuffer storeProcedure = new StringBuffer(
                        StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
                if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
                    Collection<String> parametros = new ArrayList();
                    // Turns SP_CHAMADA into JDBC escape syntax: 'STP_X &NUFIN,&NOSSONUMERO'
                    // becomes '{call STP_X (&NUFIN,&NOSSONUMERO)}', and the loop below rewrites it
                    // to '{call STP_X (?,?)}' with the names NUFIN and NOSSONUMERO.
                    storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");

                    // Each "&NAME" placeholder becomes a "?" bind parameter, remembering the names in order
                    Matcher m = Pattern.compile("&\\b\\w+\\b", 42).matcher(storeProcedure);
                    while (m.find()) {
                        String pName = m.group();
                        pName = pName.substring(1).toUpperCase();
                        parametros.add(pName);
                        // A name with no field in mapDeCampos is logged (29) but still bound, with
                        // a null value.
                        if (!this.mapDeCampos.containsKey(pName)) {
                            String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = "
                                    + pName + ".";
                            this.logEntryList.add(new LogEntry(29).oco(ocorrencia).msg(msg));
                        }
                        storeProcedure.replace(m.start(), m.end(), "?");
                        // reset restarts the search on the edited text; each replaced token no
                        // longer matches, so the next placeholder is found.
                        m.reset();
                    }

                    this.mapParametrosCallableStatement.put(codLayout, parametros);
                    this.mapCallableStatement.put(codLayout, storeProcedure.toString());

                    // The recursive call now finds the cached entry and runs the procedure.
                    executaStoredProcedure(codLayout, ocorrencia);
                } else {
                    // Layouts without a procedure fall back to the occurrence processing.
                    processarOcorrencias();
                }
            }
        }
    }

    @Deprecated
    private void enviarErrosPorEmail()
            throws Exception {
    }

    /**
     * Switches to the segment family of the line and returns the layout whose procedure applies.
     * With identifiers it loads the children of the matching identifier's parent and returns the
     * user's layout; without them it finds the layout whose TITULO matches the segment key and
     * loads its parent's children, returning that parent or null.
     */
    private BigDecimal mudaSegmento(String linha)
            throws Exception {
        BigDecimal result = null;

        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                result = identificador.getCodigoPai();

                mudaSegmento(result);
            }

            // With identifiers the procedure layout is always the user's layout, whether or not an
            // identifier matched.
            result = this.codLayoutInformadoUsuario;
        } else {
            String segmento = getSegmento(linha, this.isFebraban);
            Collection<?> retorno = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
                    "this.CODIGO = ? AND this.TITULO LIKE ?", new Object[]{this.codLayoutInformadoUsuario,
                    segmento}));
            if (!retorno.isEmpty()) {
                result = ((DynamicVO) retorno.iterator().next()).asBigDecimal("CODPAI");

                mudaSegmento(result);
            }
        }

        return result;
    }

    /**
     * With identifiers: the position of the line's identifier among the loaded segments, or -1
     * when the line belongs to another family, which makes processarArquivo switch segments.
     */
    private int getIndiceSegmento(String linha) {
        int result = -1;

        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                for (int i = 0; i < 10; i++) {
                    if (BigDecimalUtil.getValueOrZero(this.listaSegmentos[i]).intValue() == identificador.getCodigo()
                            .intValue()) {
                        result = i;
                        break;
                    }
                }
            }
        } else {
            result = Math.abs(StringUtils.getNullAsEmpty(this.segmentos).indexOf(getSegmento(linha, this.isFebraban)) + 0);
        }

        return result;
    }

    /**
     * For isFebraban, '#3' plus the line's 14th character; otherwise the register-transaction
     * parameter.
     */
    private String getSegmento(String linha, boolean isFebraban) {
        String result = "";
        if (isFebraban) {
            result = "#" + "3" + StringUtils.copy(linha, 14, 1);
        } else {
            result = this.paramStrCodRegTrans;
        }

        return result;
    }

    /**
     * Replaces the segment list with the active children of codPai in CODIGO order and seeds their
     * fields in mapDeCampos. totalSegmentos becomes their count.
     */
    private void mudaSegmento(BigDecimal codPai)
            throws Exception {
        // Old entries are cleared first, so a family with fewer children leaves no stale codes
        // behind.
        for (int i = 0; i < 10; i++) {
            this.listaSegmentos[i] = null;
        }
        this.segmentos = "";
        this.totalSegmentos = 0;

        FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ? AND this.ATIVO = 'S'",
                new Object[]{codPai});
        finder.setOrderBy("this.CODIGO");
        Collection<?> retornoPai = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

        int indice = 0;
        Iterator<?> ite = retornoPai.iterator();
        while (ite.hasNext()) {
            DynamicVO retorno = (DynamicVO) ite.next();

            this.listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");

            criaVariaveis(this.listaSegmentos[indice]);

            if (!temIdentificadores()) {
                this.segmentos += StringUtils.copy(retorno.asString("TITULO"), 1, 3);
            }

            indice++;
        }

        this.totalSegmentos = indice;
    }

    /**
     * Adds every field of the layout to mapDeCampos with '0' when absent, never overwriting. This
     * lets the procedure parameter check in executaStoredProcedure find fields before a line has
     * filled them.
     */
    private void criaVariaveis(BigDecimal codLayout)
            throws Exception {
        this.queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = this.queLayout.executeQuery();
        while (rs.next()) {
            if (!this.mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
                this.mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
            }
        }
    }

    /**
     * Buffers the field maps of statement lines and writes them as one import: an
     * ImportacaoExtratoBancario header with file name and hash, then one ExtratoBancario row per
     * line, all in one transaction.
     */
    private class ArquivoConciliacaoExtratoBancario {

        private EntityFacade dwfEntityFacade;

        private Collection<Map<String, String>> linhas;
        private BigDecimal numeroImportacao;
        private String hashArquivo;
        private String nomeArquivo;

        public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo,
                                                 String hashArquivo) {
            this.dwfEntityFacade = dwfEntityFacade;
            this.linhas = new ArrayList();
            this.hashArquivo = hashArquivo;
            this.nomeArquivo = nomeArquivo;
        }

        public void adicionarLinha(Map<String, String> linha)
                throws Exception {
            this.linhas.add(linha);
        }

        private void persistir()
                throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // An empty buffer means no line matched the layout, and the whole import
                        // is refused with CORE_E04116.
                        if (ArquivoConciliacaoExtratoBancario.this.linhas.size() == 0) {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E04116",
                                    new Exception(
                                            "Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário."));
                        }
                        DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                .getDefaultValueObjectInstance("ImportacaoExtratoBancario");

                        // The import date is today without time.
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT",
                                TimeUtils.clearTime(TimeUtils.getNow()));
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ",
                                ArquivoConciliacaoExtratoBancario.this.nomeArquivo);

                        registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO",
                                ArquivoConciliacaoExtratoBancario.this.hashArquivo);

                        PersistentLocalEntity registroImportacaoArquivoExtratoBancario = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                .createEntity("ImportacaoExtratoBancario",
                                        (EntityVO) registroImportacaoArquivoExtratoBancarioVO);

                        registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario.getValueObject();

                        EntityDAO dao = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade.getDAOInstance("ExtratoBancario");

                        // NUIMPORT is read from the created header and stamped on every statement
                        // row, and processarArquivo exposes it afterwards.
                        ArquivoConciliacaoExtratoBancario.this.numeroImportacao = registroImportacaoArquivoExtratoBancarioVO
                                .asBigDecimal("NUIMPORT");

                        for (Map<String, String> linha : ArquivoConciliacaoExtratoBancario.this.linhas) {
                            DynamicVO extratoBancarioVO = (DynamicVO) ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                    .getDefaultValueObjectInstance("ExtratoBancario");

                            // Only map keys that are properties of ExtratoBancario are copied;
                            // DTLANC goes through getDtLanc, and the others are typed by the DAO.
                            Iterator ite = extratoBancarioVO.iterator();
                            while (ite.hasNext()) {
                                VOProperty prop = (VOProperty) ite.next();
                                String propName = prop.getName();
                                if (linha.containsKey(propName)) {
                                    String propValue = (String) linha.get(propName);
                                    if ("DTLANC".equals(propName)) {
                                        extratoBancarioVO.setProperty(propName, ProcessamentoRetornoHelper.this.getDtLanc(propValue));
                                    } else {
                                        extratoBancarioVO.setProperty(propName, dao.getFieldTypedValue(propValue, propName));
                                    }
                                }
                            }

                            // With an account set, the line's category code is mapped to RECDESP
                            // through CategoriaLancamentoExtrato; no match leaves the default.
                            BigDecimal codCat = extratoBancarioVO.asBigDecimal("CODCATEG");
                            if ((ProcessamentoRetornoHelper.this.codConta != null) && (codCat != null)) {
                                FinderWrapper finderWrapper = new FinderWrapper("CategoriaLancamentoExtrato",
                                        "this.CODCTABCOINT = ? AND this.CODIGOEDI = ?", new Object[]{
                                        ProcessamentoRetornoHelper.this.codConta, codCat});
                                Collection<DynamicVO> registros = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
                                if (!registros.isEmpty()) {
                                    DynamicVO categoriaLcto = (DynamicVO) registros.iterator().next();
                                    extratoBancarioVO.setProperty("RECDESP", categoriaLcto.asBigDecimal("TIPOLANC"));
                                }
                            }
                            extratoBancarioVO.setProperty("NUIMPORT", ArquivoConciliacaoExtratoBancario.this.numeroImportacao);
                            ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                    .createEntity("ExtratoBancario", (EntityVO) extratoBancarioVO);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

	/**
	 * Processes one uploaded file and returns a text summary. A new NUOBCLOG is drawn first in its
	 * own committed transaction, so it is reserved even if later work fails. The first line
	 * decides isFebraban (exactly 240 characters), and parameters load only after that.
	 */
	public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
		// Gera sequência do nro do processamento
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					nuobclog.setWrapperReference(getProxNroProcArquivo(dwfEntityFacade));
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		// Counters are reset on every call, so one helper can process several files in turn.
		nroLinhasArquivo = 0;
		nroLinhasProcessadas = 0;
		nroLinhasProcComSucesso = 0;
		nroLinhasProcComErro = 0;
		dtProcessamento = TimeUtils.getNow();

		String resultadoProcessarArquivo = "";
		this.isPrevia = isPrevia;
		nomeArquivo = file.getName();
		String hashArquivoConciliacaoExtratoBancario = null;
		ArquivoConciliacaoExtratoBancario arquivoConciliacaoExtratoBancario = null;
		// A statement file with the same hash and an import still PROCESSADO = 'N' is refused
		// before reading.
		if (ehConciliacaoExtratoBancario) {
			hashArquivoConciliacaoExtratoBancario = getHashArquivoConciliacaoExtratoBancario(file);
			if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario)) {
				return "Arquivo de Extrato para conciliação bancária já importado.";
			}

			arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo,
					hashArquivoConciliacaoExtratoBancario);
		}

		BufferedReader bufReader = null;
		try {
			// BOMInputStream drops a byte-order mark, so it does not count toward the
			// 240-character test.
			bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));
			String linha = bufReader.readLine();

			isFebraban = ((linha != null) && (linha.length() == 240));

			int nroLinha = 0;
			int indice = 0;
			int qtdHeaders = 0;
			int qtdDetails = 0;
			qtdLinhasCarregadas = 0;
			qtdProcCall = 0;
			qtdOcorrencias = 0;

			inicializaParametros();
			BigDecimal codLayoutProcedure = null;
			Ocorrencia ocorrencia = null;
			while (linha != null) {
				nroLinha++;
				// Lines are classified only when the file is isFebraban or the layout has
				// identifiers; the else branch handles the rest.
				if (isFebraban || temIdentificadores()) {
					int tipoIdentificador = getTipoIdentificador(linha);
					switch (tipoIdentificador) {
					case 2:// Header
						qtdHeaders++;
						// executa a store antes de processar o header da lista
						// de segmentos
						if ((indice > -1) && (totalSegmentos > 1)) {
							executaStoredProcedure(codLayoutProcedure, ocorrencia);
							indice = -1;
						}

						// Without identifiers, the header uses the user's layout only when its
						// TITULO contains '#1'.
						BigDecimal codigoLayoutHeader = null;
						if (temIdentificadores()) {
							codigoLayoutHeader = codLayoutHeader;
						} else {
							// verificar se na tabela de layout existe o
							// código com o nomenclatura '#1' no titulo
							// verificando tb se esta cadastrado
							Collection<?> retornos = dwfEntityFacade
									.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
											"this.CODIGO = ? AND TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, "%#1%" }));
							if (!retornos.isEmpty()) {
								codigoLayoutHeader = codLayoutInformadoUsuario;
							}
						}

						if (codigoLayoutHeader != null) {
							// Header fields are seeded before the line is cut, so every field name
							// exists even when the line is short.
							criaVariaveis(codigoLayoutHeader);
							ocorrencia = processaLinha(linha, nroLinha, codLayoutHeader, 2);
						}

						break;

					case 1:// Detalhe
						qtdDetails++;
						// A detail line from another segment family switches the segment list;
						// with several segments the index is reset to -1 so the next comparison
						// does not flush.
						if (getIndiceSegmento(linha) == -1) {
							codLayoutProcedure = mudaSegmento(linha);

							if (totalSegmentos > 1) {
								indice = -1;
							} else {
								indice = 0;
							}
						}

						// Multi-line records: a segment index not greater than the previous one
						// starts a new record, so the previous one is flushed. E.g. segments at
						// indices 0, 1, 2 read as 0, 1, 2, 0: the second 0 flushes the first three
						// lines.
						if (totalSegmentos > 1) {
							int indiceAnterior = indice;

							indice = getIndiceSegmento(linha);

							// Statement files never flush here; their lines are only buffered.
							if (!ehConciliacaoExtratoBancario && (indice <= indiceAnterior)) {
								executaStoredProcedure(codLayoutProcedure, ocorrencia);
							}
						}

						// Statement lines keep a copy of mapDeCampos, because the shared map is
						// overwritten by the next line.
						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);

						if (ehConciliacaoExtratoBancario && (arquivoConciliacaoExtratoBancario != null)) {
							arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<String, String>(mapDeCampos));
						} else if (totalSegmentos == 1) {
							executaStoredProcedure(codLayoutProcedure, ocorrencia);
						}
						break;
					}

				} else {
					// No identifiers and isFebraban false: every line uses the first segment, and
					// occurrences queue until CODMOV equals the register-transaction parameter.
					if (!isFebraban) {
						qtdDetails++;
						codLayoutProcedure = mudaSegmento(linha);
						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[0], 1);
						if (StringUtils.getNullAsEmpty(paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
							// processa as ocorrências ao encontrar o código de
							// movimento parametrizado
							processarOcorrencias();
						}
					}
				}
				linha = bufReader.readLine();
				// A blank line ends the reading; anything after it is ignored.
				if ((linha != null) && (linha.trim().length() == 0)) {
					linha = null;
				}
			}

			if (ehConciliacaoExtratoBancario && (arquivoConciliacaoExtratoBancario != null)) {
				arquivoConciliacaoExtratoBancario.persistir();
				this.numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
			} else {

				// Flushes the last multi-line record; single-segment layouts were flushed per
				// line.
				if (totalSegmentos != 1) {
					executaStoredProcedure(codLayoutProcedure, ocorrencia);
				}

				// Correspondent-bank titles queued during the run are settled now, using the last
				// occurrence for their log entries.
				if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
					atualizaCorrespondenteBancario(ocorrencia);
				}
			}

			// Verifica se tem problema no log de processamento
			if (nroLinha == 0) {
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas."));
			}
			if ((qtdHeaders + qtdDetails) <= 0) {
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout."));
			}
			if ((qtdProcCall + qtdOcorrencias) <= 0) {
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorrência ou chamada de procedimento de baixa foi realizado."));
			}

			// Log rows are written only here, after all lines, in the order they were added; each
			// save runs deleteLog first.
			if (logEntryList != null) {
				for (LogEntry logEntry : logEntryList) {
					logEntry.save();
				}
				logEntryList.clear();
			}

			// Monta o resumo do log de processamento
			resultadoProcessarArquivo = infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinha);

		} finally {
			if (bufReader != null)
				bufReader.close();
		}
		return resultadoProcessarArquivo;
	}

	// o log do arquivo processado fica relacionado ao nro da linha, entao temos
	// que quantificar o que fora processado
	private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
		String resultado = null;
		try {
			StringBuffer sql = new StringBuffer();
			// No total incluso as linhas com Erros e que foram ignoradas
			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

			nroLinhasProcessadas = getQtdLinhaProc(jdbc, sql);

			sql = new StringBuffer();
			// Somente as linhas com mensagens de erro
			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");

			nroLinhasProcComErro = getQtdLinhaProc(jdbc, sql);

			StringBuffer sb = new StringBuffer();

			if (isPrevia) {
				sb.append("Execução em modo Prévia!!\n\n");
			} else {
				sb.append("Processamento realizado com sucesso.\n\n");
			}

			nroLinhasArquivo = nroLinhas;

			// E.g. 50 lines with rows and 4 of them with errors give 46 successful lines.
			nroLinhasProcComSucesso = nroLinhasProcessadas - nroLinhasProcComErro;
			sb.append("Nro de linhas presentes no arquivo: "+nroLinhas+"\n");
			sb.append("Nro de linhas do arquivo processadas: " + nroLinhasProcessadas + "\n");
			sb.append("Nro de linhas do arquivo processadas com restrição ou com sucesso: " + nroLinhasProcComSucesso + "\n");
			sb.append("Nro de linhas do arquivo processadas com erro: " + nroLinhasProcComErro + "\n");
			sb.append("---------------------------------------------------------------\n");
			sb.append("Atenção: uma mesma linha do arquivo pode gerar mais de uma linha de log");

			return sb.toString();
		} catch (Exception e) {
			resultado = "Problema ao gerar informação do log de processamento. " + e.getMessage();
		}
		return resultado;
	}

	/**
	 * GROUP BY NROLINHA yields one row per line, so counting rows counts distinct lines.
	 */
	private int getQtdLinhaProc(JdbcWrapper jdbc, StringBuffer sql) throws Exception {
		int qtdProc = 0;
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(sql.toString());
		nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
		ResultSet rs = nativeSql.executeQuery();
	
		while(rs.next()) {
			qtdProc++;
		}
		
		NativeSql.releaseResources(nativeSql);
		return qtdProc;
	}

	/**
	 * Only imports still PROCESSADO = 'N' block a new import of the same file.
	 */
	private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
		@SuppressWarnings("unchecked")
		FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'",
				new Object[] { md5Arquivo });
		Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		return !registros.isEmpty();
	}

	/**
	 * Hex text of the MD5 digest of the whole content, which FileItem.get reads into memory.
	 */
	private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(file.get());
		BigInteger md5Int = new BigInteger(1, md5.digest());
		String md5Value = md5Int.toString(16);

		return md5Value;
	}

	/**
	 * Settles all queued correspondent-bank titles in one transaction. Outside isFebraban the
	 * first failure is rethrown and the whole block fails. With isFebraban, failures are logged
	 * (10), the other titles continue, and the block is cancelled only when every failure was a
	 * deadlock.
	 */
	private void atualizaCorrespondenteBancario(Ocorrencia ocorrencia) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();

		try {
			final FinalWrapper<Ocorrencia> finalOcorrencia = new FinalWrapper<Ocorrencia>();
			finalOcorrencia.setWrapperReference(ocorrencia);
			hnd.execWithTX(new JapeSession.TXBlockRedoable() {
				@Override
				public void doWithTx() throws Exception {
					int qtdErros = 0;
					int qtdErrosDeadLock = 0;
					Throwable deadLockError = null;
					for (Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : ProcessamentoRetornoHelper.this.mapTitulosCorrespondenteBancario
							.entrySet()) {
						TituloCorrespondenteBancario titulo = entry.getValue();
						// All titles share the occurrence passed in, the last one of the file.
						Ocorrencia ocorrencia = (Ocorrencia) finalOcorrencia.getWrapperReference();

						try {
							baixarCorrespondenteBancario(titulo, ocorrencia);
						} catch (Exception e) {
							if (!isFebraban) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04117", new Exception(e.getCause()));
							}

							qtdErros++;
							if (TXLock.isDatabaseDeadLockException(e)) {
								deadLockError = e;
								qtdErrosDeadLock++;
							}

							String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s", new Object[]{
									titulo.getNuFin().toString(), mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"), e.getMessage() });
							logEntryList.add(new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg));

							possuiErro = true;
						}

					}

					if ((qtdErrosDeadLock > 0) && (qtdErrosDeadLock == qtdErros)) {
						JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
								TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
						error.initCause(deadLockError);
						throw error;
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Gerar financeiro de diferença
	//////////////////////////////////////////////////////////////////////////////////////////////

	private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception {
		BigDecimal result = null;

		PersistentLocalEntity persistentLocalFinanceiro = null;

		try {
			persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04118", new Exception("Financeiro não encontrado."));
		}

		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04119", new Exception("Financeiro já baixado."));
		}

		if ("S".equals(financeiroVO.asString("PROVISAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04120", new Exception("Financeiro de provisão não pode ser baixado."));
		}

		if (financeiroVO.asInt("RECDESP") == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04121", new Exception("Financeiro renegociiado não pode ser baixado."));
		}

		if (financeiroVO.asDouble("VLRVENDOR") > 0.0D) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04122",
					new Exception("Financeiro com Vendor não pode ser recebido a menor gerando diferença."));
		}

		// The reduced original is left with VLRBAIXA zero; baixarCorrespondenteBancario sets its
		// settled values afterwards.
		financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));
		
		if (BigDecimalUtil.getValueOrZero(paramCodTipTitBaixa).doubleValue() != 0.0D) {
			financeiroVO.setProperty("CODTIPTIT", paramCodTipTitBaixa);
		}

		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

		if (BigDecimalUtil.getValueOrZero(paramCodTipTitPendBaixa).doubleValue() != 0.0D) {
			newFinanceiroVO.setProperty("CODTIPTIT", paramCodTipTitPendBaixa);
		}
		newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
		newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESDOB", vlrDesc);
		newFinanceiroVO.setProperty("HISTORICO", "Diferença não recebida em pagto bancário");

		// The new title inherits everything from the reduced original except the fields reset
		// above.
		result = ((DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

		// Transfere os registros de POLICB em aberto para o novo financeiro
		if (this.isBaixaPolic) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				// Reads the old title's open POLICB rows and inserts each one for the new NUFIN
				// before removing it through the result set.
				NativeSql sqlPolicb = new NativeSql(jdbc);
				sqlPolicb.appendSql("SELECT * FROM POLICB WHERE DHBAIXA IS NULL AND NUFIN = :NUFIN");
				sqlPolicb.setReuseStatements(true);
				sqlPolicb.setNamedParameter("NUFIN", nuFin);
				ResultSet rs = sqlPolicb.executeQuery();

				NativeSql sqlPolicb3 = new NativeSql(jdbc);
				sqlPolicb3.appendSql("INSERT INTO POLICB(CODPARC, CODAR, CODPACB, VALOR, NUFIN) VALUES (:CODPARC, :CODAR, :CODPACB, :VALOR, :NUFIN)");
				sqlPolicb3.setReuseStatements(true);

				while (rs.next()) {

					sqlPolicb3.setNamedParameter("CODPARC", rs.getObject("CODPARC"));
					sqlPolicb3.setNamedParameter("CODAR", rs.getObject("CODAR"));
					sqlPolicb3.setNamedParameter("CODPACB", rs.getObject("CODPACB"));
					sqlPolicb3.setNamedParameter("VALOR", rs.getObject("VALOR"));
					sqlPolicb3.setNamedParameter("NUFIN", result);
					sqlPolicb3.executeQuery();

					rs.deleteRow();
				}

				rs.close();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		// Both titles are linked through a pair of freight settlement records.
		gravarAcertoOrdemCarga(nuFin, result);

		return result;
	}

    /**
     * Creates two AcertoFrete rows under one new NUACERTO with TIPACERTO 'P': sequence 1 for the
     * original title, and sequence 2, a copy, for the new one.
     */
    private void gravarAcertoOrdemCarga(BigDecimal nuFin, BigDecimal newNuFin) throws Exception {
        DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(dwfEntityFacade));
        acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        acertoFreteVO.setProperty("TIPACERTO", "P");
        acertoFreteVO.setProperty("NUFIN", nuFin);
        acertoFreteVO.setProperty("CODUSU", codUsuarioLogado);
        acertoFreteVO.setProperty("DHALTER", this.dataHoraAlteracao);
        dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

        DynamicVO newAcertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
        newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
        newAcertoFreteVO.setProperty("NUFIN", newNuFin);

        dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
    }

    /**
     * Lets deadlocks escape catch blocks that otherwise only log, so the enclosing transaction
     * fails on them.
     */
    private void verificarDeadLock(Exception e) throws Exception {
        if (TXLock.isDatabaseDeadLockException(e)) {
            throw e;
        }
    }

    /**
     * Sums VALOR weighted by TIPIMP for the title's taxes, leaving out those with a monthly base;
     * no rows give zero.
     */
    private BigDecimal getValorOutrosImpostos(BigDecimal nuFin) throws Exception {

        NativeSql queOutrosImpostos = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;

        BigDecimal valor = BigDecimal.ZERO;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queOutrosImpostos = new NativeSql(jdbc);
            queOutrosImpostos.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
            queOutrosImpostos.appendSql("FROM TGFIMF ");
            queOutrosImpostos.appendSql("WHERE NUFIN = :NUFIN ");
            queOutrosImpostos.appendSql("AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
            queOutrosImpostos.setNamedParameter("NUFIN", nuFin);

            rs = queOutrosImpostos.executeQuery();
            if (rs.next()) {
                valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queOutrosImpostos);
            JdbcWrapper.closeSession(jdbc);
        }

        return valor;
    }

    /**
     * CODCTABAIXA of the title's bank account, or null when the title has no account. A nonnull
     * value makes baixar use that account and set the account procedure flag.
     */
    private BigDecimal getCodContaBaixa(DynamicVO financeiroVO) {
        DynamicVO conta = financeiroVO.asDymamicVO("ContaBancaria");
        return (conta == null) ? null : conta.asBigDecimal("CODCTABAIXA");
    }

    /**
     * One recognizable record kind of the layout tree; a line matches when every
     * CampoIdentificador matches it.
     */
    private class Identificador {

        private BigDecimal codigo;
        private BigDecimal codigoPai;
        private String analitico;
        private Collection<CampoIdentificador> camposIdentificadores;

        public Identificador(BigDecimal codigo, BigDecimal codigoPai, String analitico) {
            this.codigo = codigo;
            this.codigoPai = codigoPai;
            this.analitico = analitico;
            this.camposIdentificadores = new ArrayList<>();
        }

        /**
         * Overloads Object.equals with a String parameter rather than overriding it, so
         * collections never call it; getIdentificador calls it directly.
         */
        public boolean equals(String linha) {
            Iterator<CampoIdentificador> ite = this.camposIdentificadores.iterator();

            while (ite.hasNext()) {
                CampoIdentificador campo = ite.next();
                if (!campo.estaContido(linha)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Analytic ('S') identifiers are detail lines; all others are headers.
         */
        public boolean isAnalitico() {
            return "S".equals(this.analitico);
        }

        public BigDecimal getCodigoPai() {
            return this.codigoPai;
        }

        public BigDecimal getCodigo() {
            return this.codigo;
        }

        public Collection<ProcessamentoRetornoHelper.CampoIdentificador> getCampos() {
            return this.camposIdentificadores;
        }

        public void addCampo(ProcessamentoRetornoHelper.CampoIdentificador campo) {
            this.camposIdentificadores.add(campo);
        }
    }

    /**
     * Values gathered by baixar for a correspondent-bank title and consumed by
     * baixarCorrespondenteBancario; valorBaixa is summed over lines for the same NUFIN.
     */
    private class TituloCorrespondenteBancario {

        private BigDecimal nuFin;
        private BigDecimal codLancBaixa;
        private Timestamp dataBaixa;
        private BigDecimal numNota;
        private String historico;
        private BigDecimal recDesp;
        private BigDecimal topBaixa;
        private Timestamp dhtop;
        private BigDecimal codCtaBcoInt;
        private Timestamp dataCredito;
        private BigDecimal valorTitulo;
        private BigDecimal valorBaixa;

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public BigDecimal getCodLancBaixa() {
            return codLancBaixa;
        }

        public void setCodLancBaixa(BigDecimal codLancBaixa) {
            this.codLancBaixa = codLancBaixa;
        }

        public Timestamp getDataBaixa() {
            return dataBaixa;
        }

        public void setDataBaixa(Timestamp dataBaixa) {
            this.dataBaixa = dataBaixa;
        }

        public BigDecimal getNumNota() {
            return numNota;
        }

        public void setNumNota(BigDecimal numNota) {
            this.numNota = numNota;
        }

        public String getHistorico() {
            return historico;
        }

        public void setHistorico(String historico) {
            this.historico = historico;
        }

        public BigDecimal getRecDesp() {
            return recDesp;
        }

        public void setRecDesp(BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        public BigDecimal getTopBaixa() {
            return topBaixa;
        }

        public void setTopBaixa(BigDecimal topBaixa) {
            this.topBaixa = topBaixa;
        }

        public Timestamp getDhtop() {
            return dhtop;
        }

        public void setDhtop(Timestamp dhtop) {
            this.dhtop = dhtop;
        }

        public BigDecimal getCodCtaBcoInt() {
            return codCtaBcoInt;
        }

        public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) {
            this.codCtaBcoInt = codCtaBcoInt;
        }

        public Timestamp getDataCredito() {
            return dataCredito;
        }

        public void setDataCredito(Timestamp dataCredito) {
            this.dataCredito = dataCredito;
        }

        public BigDecimal getValorTitulo() {
            return valorTitulo;
        }

        public void setValorTitulo(BigDecimal valorTitulo) {
            this.valorTitulo = valorTitulo;
        }

        public BigDecimal getValorBaixa() {
            return valorBaixa;
        }

        public void setValorBaixa(BigDecimal valorBaixa) {
            this.valorBaixa = valorBaixa;
        }
    }

    /**
     * One pending log row, built fluently: the status code in the constructor, then oco, msg,
     * getCamposMap and optional value setters. Values are captured when each call runs, since
     * mapDeCampos changes line by line; save writes the row at the end of the run.
     */
    private class LogEntry {
        ProcessamentoRetornoHelper.Ocorrencia ocorrencia;
        int statusMensagem;
        String descrMensagem;
        String nossoNum;
        BigDecimal nufinLog;
        BigDecimal vlrTitulo;
        BigDecimal vlrBaixa;
        BigDecimal vlrTxAdm;
        BigDecimal vlrDesc;
        BigDecimal vlrJuro;
        BigDecimal vlrMulta;
        BigDecimal vlrVendor;
        Timestamp dtCredito;
        Timestamp dtBaixa;
        Timestamp dtVencimento;
        String codCtaBco;
        BigDecimal banco;
        BigDecimal carteira;
        String codage;

        /**
         * The status becomes CODMSGERRO; infoProcessamento counts some codes as errors.
         */
        private LogEntry(int status) throws Exception {
            this.statusMensagem = status;
        }

        private ProcessamentoRetornoHelper.LogEntry oco(ProcessamentoRetornoHelper.Ocorrencia ocorrencia) {
            this.ocorrencia = ocorrencia;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry msg(String msg) {
            this.descrMensagem = msg;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry codCtaBco(String codCtaBco) {
            this.codCtaBco = codCtaBco;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry contadigito(String codage) {
            this.codage = codage;

            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry carteira(BigDecimal carteira) {
            this.carteira = carteira;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry banco(BigDecimal banco) {
            this.banco = banco;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry nossoNum(String nossoNum) {
            this.nossoNum = nossoNum;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry nufin(BigDecimal nufin) {
            this.nufinLog = nufin;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrTitulo(BigDecimal vlrTitulo) {
            this.vlrTitulo = vlrTitulo;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrVendor(BigDecimal vlrVendor) {
            this.vlrVendor = vlrVendor;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrBaixa(BigDecimal vlrBaixa) {
            this.vlrBaixa = vlrBaixa;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrTxAdm(BigDecimal vlrTxAdm) {
            this.vlrTxAdm = vlrTxAdm;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrDesc(BigDecimal vlrDesc) {
            this.vlrDesc = vlrDesc;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrJuro(BigDecimal vlrJuro) {
            this.vlrJuro = vlrJuro;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrMulta(BigDecimal vlrMulta) {
            this.vlrMulta = vlrMulta;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtCredito(Timestamp dtCredito) {
            this.dtCredito = dtCredito;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtBaixa(Timestamp dtBaixa) {
            this.dtBaixa = dtBaixa;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtVencimento(Timestamp dtVencimento) {
            this.dtVencimento = dtVencimento;
            return this;
        }

        /**
         * Snapshots the current file fields. It overwrites nossoNum, values and dates, so call it
         * after oco, because it reads the occurrence's NUFIN for card overrides, and before any
         * specific setter.
         */
        private ProcessamentoRetornoHelper.LogEntry getCamposMap() throws Exception {
            this.nossoNum = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "NOSSONUMERO");
            this.vlrTitulo = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORTITULO", this.ocorrencia);

            this.vlrDesc = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORDESCONTOS", this.ocorrencia);

            this.vlrTxAdm = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "TAXAADMIN", this.ocorrencia);

            this.vlrMulta = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORMULTA", this.ocorrencia);

            this.vlrJuro = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORJUROS", this.ocorrencia);

            this.vlrBaixa = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORBAIXA", this.ocorrencia);

            this.dtCredito = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATACREDITO", this.ocorrencia);

            this.dtBaixa = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATABAIXA", this.ocorrencia);

            this.dtVencimento = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATAVENCIMENTO", this.ocorrencia);

            String banco = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "BANCO");

            // BANCO and CARTEIRA fall back to zero when empty or not numeric.
            this.banco = (StringUtils.getEmptyAsNull(banco) == null) ? BigDecimal.ZERO
                    : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);

            this.codCtaBco = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "CONTADIGITO");

            this.codage = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "AGENCIA");

            String carteira = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "CARTEIRA");

            this.carteira = (StringUtils.getEmptyAsNull(carteira) == null) ? BigDecimal.ZERO
                    : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);


            return this;
        }

        /**
         * Missing occurrence data defaults to zero, blank or 'N', and a nufin set on the entry
         * wins over the occurrence's. deleteLog runs first with the same key values, then
         * insertLog. TIPO is 'E' in preview and 'O' otherwise.
         */
        private void save() throws Exception {
            BigDecimal nuFin;
            String codOcorrencia;
            String descricaoOco;
            BigDecimal nroLinha;
            String reportar;
            String interrompido;
            String baixar;
            String conciliado;
            String registraNossoNum;
            String tratarOco;
            String alterado;

            if (this.ocorrencia != null) {
                nuFin = BigDecimalUtil.getValueOrZero(this.ocorrencia.getNuFin());
                codOcorrencia = (StringUtils.getEmptyAsNull(this.ocorrencia.getCodigo()) == null) ? " "
                        : this.ocorrencia.getCodigo();

                descricaoOco = (StringUtils.getEmptyAsNull(this.ocorrencia.getDescricao()) == null)
                        ? "<ocorr\u00eancia sem descr.>" : this.ocorrencia.getDescricao();

                nroLinha = BigDecimal.valueOf(this.ocorrencia.getNroLinha());
                reportar = (this.ocorrencia.isReportar()) ? "S" : "N";
                interrompido = (this.ocorrencia.isInterromper()) ? "S" : "N";
                baixar = (this.ocorrencia.isBaixar()) ? "S" : "N";
                conciliado = (this.ocorrencia.isConciliar()) ? "S" : "N";
                registraNossoNum = (this.ocorrencia.isRegistrarNossonum()) ? "S" : "N";
                tratarOco = (this.ocorrencia.isTratarOcorrencia()) ? "S" : "N";
                alterado = (this.ocorrencia.isAlterar()) ? "S" : "N";
            } else {
                nuFin = BigDecimal.ZERO;
                codOcorrencia = " ";
                descricaoOco = "<ocorr\u00eancia sem descr.>";
                nroLinha = BigDecimal.ZERO;
                reportar = "N";
                interrompido = "N";
                baixar = "N";
                conciliado = "N";
                registraNossoNum = "N";
                tratarOco = "N";
                alterado = "N";
            }

            if (this.nufinLog != null) {
                nuFin = this.nufinLog;
            }

            // A missing message is stored as a fixed placeholder text.
            this.descrMensagem = (this.descrMensagem == null) ? "Sem mensagem de erro" : this.descrMensagem;

            ProcessamentoRetornoHelper.this.deleteLog(this.descrMensagem, this.ocorrencia, nuFin);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NUFIN", nuFin);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DATOCORRENCIA",
                    ProcessamentoRetornoHelper.this.dataHoraAlteracao);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DESCRICAO", descricaoOco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NOMEARQ",
                    ProcessamentoRetornoHelper.this.nomeArquivo);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NROLINHA", nroLinha);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODUSU",
                    ProcessamentoRetornoHelper.this.codUsuarioLogado);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("REPORTADO", reportar);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("INTERROMPIDO", interrompido);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("BAIXADO", baixar);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CONCILIADO", conciliado);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("REGISTRADONOSSONUM", registraNossoNum);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("OBSERVACAO", this.descrMensagem);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("ALTERADO", alterado);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODBCO",
                    BigDecimalUtil.getValueOrZero(this.banco));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODCTABCO", this.codCtaBco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODAGE", this.codage);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CARTEIRA",
                    BigDecimalUtil.getValueOrZero(this.carteira));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NOSSONUM", this.nossoNum);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRTITULO",
                    BigDecimalUtil.getValueOrZero(this.vlrTitulo));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRTXADM",
                    BigDecimalUtil.getValueOrZero(this.vlrTxAdm));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRDESC",
                    BigDecimalUtil.getValueOrZero(this.vlrDesc));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRMULTA",
                    BigDecimalUtil.getValueOrZero(this.vlrMulta));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRJURO",
                    BigDecimalUtil.getValueOrZero(this.vlrJuro));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRBAIXA",
                    BigDecimalUtil.getValueOrZero(this.vlrBaixa));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRVENDOR",
                    BigDecimalUtil.getValueOrZero(this.vlrVendor));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTCREDITO", this.dtCredito);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTBAIXA", this.dtBaixa);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTVENCIMENTO", this.dtVencimento);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODMSGERRO", this.statusMensagem);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("TIPO",
                    (ProcessamentoRetornoHelper.this.isPrevia) ? "E" : "O");

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NUOBCLOG",
                    (BigDecimal) ProcessamentoRetornoHelper.this.nuobclog.getWrapperReference());

            ProcessamentoRetornoHelper.this.insertLog.executeUpdate();
        }
    }

	/**
	 * What to do with one detail record, plus the state gathered while doing it, such as the
	 * target NUFIN and grouped-title data. It implements RecoverableState, so processarOcorrencias
	 * can save it and restore it when a transaction fails.
	 */
	private class Ocorrencia implements ObjectStateManager.RecoverableState {

		private String codigo;
		private String descricao;
		private String sqlNuFin;
		private String codOcoRemessa;
		private String atualizaoRemessa;
		private boolean registraLog;
		private boolean reportar;
		private boolean interromper;
		private boolean baixar;
		private boolean conciliar;
		private boolean registrarNossonum;
		private boolean entradaRejeitada;
		private boolean ocorrenciaConfigurada;
		private boolean baixaParcial;
		private boolean alterar;
		private boolean inserir;
		private boolean tratarOcorrencia;
		private BigDecimal nuFin;
		private BigDecimal codEmp;
		private BigDecimal codTipTit;
		private BigDecimal codCenCus;
		private BigDecimal codNat;
		private BigDecimal codTipOper;
		private BigDecimal codParc;
		private BigDecimal codigoLayout;
		private BigDecimal sequenciaLayout;
		private int nroLinha;
		/**
		 * Set by getListatNuFin; makes baixar split charges and share one bank movement.
		 */
		private boolean possuiTitAgrupados;
		/**
		 * NUBCO of the movement shared by grouped titles; null until the first grouped title
		 * creates it.
		 */
		private BigDecimal nuBcoTitAgrupados = null;
		/**
		 * The title that absorbs the remainders of split charges in baixar.
		 */
		private BigDecimal ultNuFinAgrup;
		private DadosTitulosAgrupados dadosTitulosAgrupados = new DadosTitulosAgrupados();
		/**
		 * Storage used by ObjectStateManager.saveState through save, and read back by restore
		 * through getState.
		 */
		private transient Map<String, Object> state;
		private String id;
		private BigDecimal codContaBancaria;
		private BigDecimal codBanco;
		private boolean removerMonitoramentoCobranca;

		public Ocorrencia() {
			id = UIDGenerator.getNextID();
		}

		public String getCodigo() {
			return codigo;
		}

		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public String getSqlNuFin() {
			return sqlNuFin;
		}

		public void setSqlNuFin(String sqlNuFin) {
			this.sqlNuFin = sqlNuFin;
		}

		public boolean isRegistraLog() {
			return registraLog;
		}

		public void setRegistraLog(boolean registraLog) {
			this.registraLog = registraLog;
		}

		public boolean isReportar() {
			return reportar;
		}

		public void setReportar(boolean reportar) {
			this.reportar = reportar;
		}

		public boolean isInterromper() {
			return interromper;
		}

		public void setInterromper(boolean interromper) {
			this.interromper = interromper;
		}

		public boolean isBaixar() {
			return baixar;
		}

		public void setBaixar(boolean baixar) {
			this.baixar = baixar;
		}

		public boolean isConciliar() {
			return conciliar;
		}

		public void setConciliar(boolean conciliar) {
			this.conciliar = conciliar;
		}

		public boolean isRegistrarNossonum() {
			return registrarNossonum;
		}

		public void setRegistrarNossonum(boolean registrarNossonum) {
			this.registrarNossonum = registrarNossonum;
		}

		public boolean isEntradaRejeitada() {
			return entradaRejeitada;
		}

		public void setEntradaRejeitada(boolean entradaRejeitada) {
			this.entradaRejeitada = entradaRejeitada;
		}

		public boolean isOcorrenciaConfigurada() {
			return ocorrenciaConfigurada;
		}

		public void setOcorrenciaConfigurada(boolean ocorrenciaConfigurada) {
			this.ocorrenciaConfigurada = ocorrenciaConfigurada;
		}

		public boolean isBaixaParcial() {
			return baixaParcial;
		}

		public void setBaixaParcial(boolean baixaParcial) {
			this.baixaParcial = baixaParcial;
		}

		public boolean isAlterar() {
			return alterar;
		}

		public void setAlterar(boolean alterar) {
			this.alterar = alterar;
		}

		public boolean isInserir() {
			return inserir;
		}

		public void setInserir(boolean inserir) {
			this.inserir = inserir;
		}

		public boolean isTratarOcorrencia() {
			return tratarOcorrencia;
		}

		public void setTratarOcorrencia(boolean tratarOcorrencia) {
			this.tratarOcorrencia = tratarOcorrencia;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public void setCodTipTit(BigDecimal codTipTit) {
			this.codTipTit = codTipTit;
		}

		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		public void setCodCenCus(BigDecimal codCenCus) {
			this.codCenCus = codCenCus;
		}

		public BigDecimal getCodNat() {
			return codNat;
		}

		public void setCodNat(BigDecimal codNat) {
			this.codNat = codNat;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public BigDecimal getCodigoLayout() {
			return codigoLayout;
		}

		public void setCodigoLayout(BigDecimal codigoLayout) {
			this.codigoLayout = codigoLayout;
		}

		public BigDecimal getSequenciaLayout() {
			return sequenciaLayout;
		}

		public void setSequenciaLayout(BigDecimal sequenciaLayout) {
			this.sequenciaLayout = sequenciaLayout;
		}

		public int getNroLinha() {
			return nroLinha;
		}

		public void setNroLinha(int nroLinha) {
			this.nroLinha = nroLinha;
		}

		public boolean isPossuiTitAgrupados() {
			return possuiTitAgrupados;
		}

		public void setPossuiTitAgrupados(boolean possuiTitAgrupados) {
			this.possuiTitAgrupados = possuiTitAgrupados;
		}

		public BigDecimal getNuBcoTitAgrupados() {
			return nuBcoTitAgrupados;
		}

		public void setNuBcoTitAgrupados(BigDecimal nuBcoTitAgrupados) {
			this.nuBcoTitAgrupados = nuBcoTitAgrupados;
		}

		public BigDecimal getUltNuFinAgrup() {
			return ultNuFinAgrup;
		}

		public void setUltNuFinAgrup(BigDecimal ultNuFinAgrup) {
			this.ultNuFinAgrup = ultNuFinAgrup;
		}

		public DadosTitulosAgrupados getDadosTitulosAgrupados() {
			return dadosTitulosAgrupados;
		}

		public void setDadosTitulosAgrupados(DadosTitulosAgrupados dadosTitulosAgrupados) {
			this.dadosTitulosAgrupados = dadosTitulosAgrupados;
		}

		public String getCodOcoRemessa() {
			return codOcoRemessa;
		}

		public void setCodOcoRemessa(String codOcoRemessa) {
			this.codOcoRemessa = codOcoRemessa;
		}

		public String getAtualizaoRemessa() {
			return atualizaoRemessa;
		}

		public void setAtualizaoRemessa(String atualizaoRemessa) {
			this.atualizaoRemessa = atualizaoRemessa;
		}

		public BigDecimal getCodContaBancaria() {
			return codContaBancaria;
		}

		public void setCodContaBancaria(BigDecimal codContaBancaria) {
			this.codContaBancaria = codContaBancaria;
		}

		public BigDecimal getCodBanco() {
			return codBanco;
		}

		public void setCodBanco(BigDecimal codBanco) {
			this.codBanco = codBanco;
		}

		public boolean isRemoverMonitoramentoCobranca() {
			return removerMonitoramentoCobranca;
		}

		public void setRemoverMonitoramentoCobranca(boolean removerMonitoramentoCobranca) {
			this.removerMonitoramentoCobranca = removerMonitoramentoCobranca;
		}

		@Override
		public Map<String, Object> getState() {
			return state;
		}

		@Override
		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	/**
	 * Running sums of the charge shares given to grouped titles other than the last; baixar
	 * subtracts them from the file totals for the last one. Example: interest of 10.00 with shares
	 * of 3.33 and 3.33 leaves 3.34 for the last title.
	 */
	private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {

		private BigDecimal vlrSomaJuros;
		private BigDecimal vlrSomaMulta;
		private BigDecimal vlrSomaTaxa;
		private BigDecimal vlrSomaDescontos;
		private BigDecimal vlrSomaAbatimentos;
		private transient Map<String, Object> state;

		/**
		 * All sums start at zero, so the first grouped title adds to zero.
		 */
		public DadosTitulosAgrupados() {
			vlrSomaAbatimentos = BigDecimal.ZERO;
			vlrSomaJuros = BigDecimal.ZERO;
			vlrSomaMulta = BigDecimal.ZERO;
			vlrSomaTaxa = BigDecimal.ZERO;
			vlrSomaDescontos = BigDecimal.ZERO;
		}

		private BigDecimal getVlrSomaJuros() {
			return vlrSomaJuros;
		}

		private void setVlrSomaJuros(BigDecimal vlrSomaJuros) {
			this.vlrSomaJuros = vlrSomaJuros;
		}

		private BigDecimal getVlrSomaMulta() {
			return vlrSomaMulta;
		}

		private void setVlrSomaMulta(BigDecimal vlrSomaMulta) {
			this.vlrSomaMulta = vlrSomaMulta;
		}

		private BigDecimal getVlrSomaTaxa() {
			return vlrSomaTaxa;
		}

		private void setVlrSomaTaxa(BigDecimal vlrSomaTaxa) {
			this.vlrSomaTaxa = vlrSomaTaxa;
		}

		private BigDecimal getVlrSomaDescontos() {
			return vlrSomaDescontos;
		}

		private void setVlrSomaDescontos(BigDecimal vlrSomaDescontos) {
			this.vlrSomaDescontos = vlrSomaDescontos;
		}

		private BigDecimal getVlrSomaAbatimentos() {
			return vlrSomaAbatimentos;
		}

		private void setVlrSomaAbatimentos(BigDecimal vlrSomaAbatimentos) {
			this.vlrSomaAbatimentos = vlrSomaAbatimentos;
		}

		@Override
		public Map<String, Object> getState() {
			return state;
		}

		@Override
		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	public BigDecimal getNumeroImportacaoExtratoBancario() {
		return numeroImportacaoExtratoBancario;
	}

	public Timestamp getdataHoraAlteracao() {
		return dataHoraAlteracao;
	}

	/**
	 * Classe que manipula logs seguindo Sessões Transacionáveis (TX).<br/>
	 * A classe suporta que vários conjuntos de logs possam ser concatenados, de maneira a obter informações de ambos os conjuntos.
	 */
	private static class TransactionableMessage {
		private Map<String, Collection<Message>> logs = new HashMap<>();
		private String currentTxId;
		/**
		 * Shared across sessions, so numbers stay unique and ordered over the object's whole life.
		 */
		private int globalRow;

		TransactionableMessage() {
			// Inicia na sessão comum, usada fora de uma transação delimitada.
			startErrorSession("no.tx");
		}

		/**
		 * Iniciará (ou reiniciará) uma sessão de erro.
		 * 
		 * @param txId Identificador da sessão.
		 */
		public void startErrorSession(String txId) {
			// Restarting an existing session empties its list in place.
			Collection<Message> m = logs.get(txId);
			if (m == null) {
				m = new ArrayList<>();
				logs.put(txId, m);
			}
			m.clear(); // Limpa, mas não substitui por uma instância nova.
			currentTxId = txId;
		}

		/**
		 * Encerra a sessão atual, voltando à sessão comum; as mensagens já registradas são mantidas.
		 */
		public void saveErrors() {
			currentTxId = "no.tx";
		}

		/**
		 * Each message is numbered before it is stored; a current session with no list throws
		 * CORE_E04123.
		 */
		public void addLog(String msg) {
			Message m = new Message();
			m.msg = msg;
			m.rowno = globalRow++;
			Collection<Message> mc = logs.get(currentTxId);
			if (mc == null)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04123",
						new IllegalStateException(
								"TransactionableMessage: no delimited transaction: " + currentTxId));
			mc.add(m);
		}

		/**
		 * Irá concatenar todos os logs existentes.
		 * 
		 * @return Um único bloco de texto, ordenado de acordo com o seu momento de geração.
		 */
		public String getLog() {
			StringBuffer buf = new StringBuffer();
			List<Message> lm = new ArrayList<>();
			Iterator<Map.Entry<String, Collection<Message>>> ite = logs.entrySet().iterator();
			// Extrai todos os logs existentes, independente de sessões.
			while (ite.hasNext()) {
				lm.addAll(ite.next().getValue());
			}
			// Ordena pelo sequencial
			Collections.sort(lm, new Comparator<Message>() {
				@Override
				public int compare(Message o1, Message o2) {
					// Numbers come from one increasing counter, so the subtraction yields creation
					// order.
					return o1.rowno - o2.rowno;
				}
			});
			// Constrói o log ordenadamente.
			for (Message m : lm) {
				buf.append("\n").append(m.msg);
			}
			return buf.toString();
		}

		public static class Message {
			String msg;
			int rowno;
		}
	}

	/**
	 * Draws the next NUOBCLOG from its key generator with the transaction-lock option on, using
	 * its own JDBC session, which is closed in finally.
	 */
	public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
			jdbc = logObcDAO.buildJdbcWrapper();
			// Constrói gerador de chaves específico.
			TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG", "NUOBCLOG");
			keyGen.setUseTxLock(true);
			// Buscando chave.
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public BigDecimal getNuobclog() {
		return (BigDecimal) nuobclog.getWrapperReference();
	}

	public int getNroLinhasArquivo() {
		return nroLinhasArquivo;
	}

	public int getNroLinhasProcessadas() {
		return nroLinhasProcessadas;
	}

	public int getNroLinhasProcComSucesso() {
		return nroLinhasProcComSucesso;
	}

	public int getNroLinhasProcComErro() {
		return nroLinhasProcComErro;
	}

	public Timestamp getDtProcessamento() {
		return dtProcessamento;
	}

	/**
	 * Retorna o valor total do título (VLRDESDOB + VLRJURO + VLRMULTA)
	 */
	private double getValorTituloVO(DynamicVO tituloVO) {
		// VLRDESDOB must be set; interest and fine default to zero. E.g. 100 + 6 + 4 gives 110.0.
		return tituloVO.asBigDecimal("VLRDESDOB").add(tituloVO.asBigDecimalOrZero("VLRJURO")
				.add(tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
	}
}
