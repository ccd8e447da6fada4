/*
 * Reads a bank return file line by line, cuts each line into named fields at positions set in
 * layout records, and acts on the result: it settles, registers, rejects, inserts or alters
 * financial titles, calls a configured stored procedure, or, in statement-reconciliation mode,
 * stores the lines as statement records. processarArquivo drives the loop. processaLinha fills the
 * shared mapDeCampos and queues an Ocorrencia, and executaStoredProcedure either calls the
 * procedure or hands the queue to processarOcorrencias. Outcomes go to a log table through
 * LogEntry under one process number, which infoProcessamento counts for the summary. The setters
 * must run before processarArquivo.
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

public class ProcessamentoRetornoHelper
{

	/**
	 * Line types returned by getTipoIdentificador. The read loop in processarArquivo switches on
	 * the literals 2 and 1, and processaLinha tests for 1, so these values must stay as they are
	 * or those sites must change with them.
	 */
	private final int DESCONHECIDO = 0;
	private final int DETALHE = 1;
	private final int HEADER_LOTE = 2;

	/**
	 * Bank codes behind special cases in getCodCtaBcoInt and validarCampos. Those methods compare
	 * against the literal numbers 748, 409, 237 and 104, so editing these constants alone does not
	 * change any matching.
	 */
	private final int BANCO_SICREDI = 748; 
	private final int BANCO_UNIBANCO = 409; 
	private final int BANCO_BRADESCO = 237;
	private final int BANCO_CAIXA = 104;

	/**
	 * Capacity of listaSegmentos. mudaSegmento and getIndiceSegmento loop over a literal 10, and
	 * mudaSegmento writes one slot per active child layout, so an eleventh active child raises
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int MAX_SEGMENTOS = 10;

	/**
	 * These mirror the fee settings read in baixar, where CONFIGTAXAADMIN is compared with the
	 * literals "+", "-" and "N" rather than with these constants.
	 */
	private final String GLOBAL = "G";
	private final String NADA = "N";

	private final String SOMAR = "+";
	private final String SUBTRAIR = "-";
	
	/**
	 * Name of the uploaded file, set in processarArquivo. It is written as NOMEARQ in every log
	 * insert and delete, which ties log rows to the file.
	 */
	private String nomeArquivo;

	/**
	 * Loaded by inicializaParametros. When true, baixar and baixar2 refuse a line with no credit
	 * date, and the bank movement they create is marked as conciliated on that date.
	 * baixarCorrespondenteBancario does the same for the settlements collected through POLICB.
	 */
	private boolean paramConciliaMovimentoBancario;

	/**
	 * Identifier tree loaded once in the constructor, in depth-first order. When it is non-empty,
	 * the line type and the segment come from matching configured fixed-position values, not from
	 * the 240-column record type or the parameters.
	 */
	private Collection<Identificador> identificadores;
	/**
	 * Occurrences queued by processaLinha for detail lines. processarOcorrencias walks the whole
	 * queue and clears it at the end of a normal run.
	 */
	private Collection<Ocorrencia> listaDeOcorrencias;

	/**
	 * Current line values keyed by upper-case field name: trimmed text as read, then normalized.
	 * Almost every method reads or writes it. It is not reset between lines, so a field the
	 * current layout does not define keeps the previous line's value or the "0" seeded by
	 * criaVariaveis. The failure listeners in processarOcorrencias replace it with a snapshot when
	 * a transaction fails.
	 */
	private Map<String, String> mapDeCampos;
	
	/**
	 * True when the first line of the file has exactly 240 characters. It selects the record-type
	 * positions in getTipoIdentificador, the segment text in getSegmento, the default occurrence
	 * rules in gerarOcorrencia, and several branches of baixar and getCodCtaBcoInt.
	 */
	private boolean isFebraban;	
	/**
	 * Preview flag passed to processarArquivo. When it is set, every transaction block in this
	 * class cancels itself, and LogEntry.save writes TIPO "E" instead of "O", so preview rows can
	 * be told apart in the log.
	 */
	private boolean isPrevia;
	/**
	 * Reset to false for every title in baixarCorrespondenteBancario and set true only when that
	 * title leaves a remainder. gerarDiferenca reads it to decide whether pending POLICB rows move
	 * to the new title.
	 */
	private boolean isBaixaPolic;

	/**
	 * When true, getListatNuFin adds the line's BANCO to the nosso número search, and
	 * executaStoredProcedure passes it to the settled-count query. When false, the bank filter is
	 * switched off by passing zero or minus one.
	 */
	private boolean usarBancoJuntoComNossoNumero = false; // utilizar banco junto com nosso número
	/**
	 * When true, baixar adds the title's negotiated interest and fine (VLRJURONEGOC,
	 * VLRMULTANEGOC) to the expected amount in the non-240 exact-match test. Otherwise both count
	 * as zero.
	 */
	private boolean considerarJuroMultaNegociado = false;
	
	/**
	 * The four occurrence-code parameters below are loaded only for files that are not 240 columns
	 * wide. gerarOcorrencia searches the settlement code list with indexOf and compares the
	 * confirmation and rejection codes for equality. paramStrCodRegTrans is the segment text used
	 * by getSegmento, and, in the simple read loop, the CODMOV value that triggers
	 * processarOcorrencias.
	 */
	private String paramStrCodsOcoBaixa;	// Parâmetro fin.codigo.ocorrencia.bancaria.baixa
	private String paramStrCodEntConf; 		// Parâmetro fin.codigo.ocorrencia.bancaria.entrada.confirmada
	private String paramStrCodEntRej; 		// Parâmetro fin.codigo.ocorrencia.bancaria.entrada.rejeitada
	private String paramStrCodRegTrans;		// Parâmetro fin.registro.transacao.retorno.bancario
	/**
	 * Set by the caller. Together with possuiTabelaCorrespondenteBancario it enables the POLICB
	 * branch of baixar for payables and the final atualizaCorrespondenteBancario pass in
	 * processarArquivo.
	 */
	private boolean utilizaCorrespondenteBancario;
    //Atributos de Controle Interno
    private boolean obterValorTituloDoProprioTitulo;

	/**
	 * Title type given to the new title that carries the unpaid remainder, in atualizaVlrDesdob
	 * and gerarDiferenca. Zero or null keeps the type copied from the original.
	 */
	private BigDecimal paramCodTipTitPendBaixa; 	// Parâmetro fin.tipo.titulo.pend.baixa.parcial.retorno.bancario
	/**
	 * Bank-history code for payables, which getCodLancParametro has already checked is a debit
	 * history. getCodLancamento prefers it for RECDESP -1 when it is non-zero.
	 */
	private BigDecimal paramCodLancBaixaPag; 		// Parâmetro fin.cod.lancamento.bancario.baixa.pagamentos
	private BigDecimal paramCodLancBaixaRec; 		// Parâmetro fin.cod.lancamento.bancario.baixa
	/**
	 * Title type written on the original title after a partial settlement, in atualizaVlrDesdob
	 * and gerarDiferenca. Zero or null leaves the type unchanged.
	 */
	private BigDecimal paramCodTipTitBaixa; 		// Parâmetro fin.tipo.titulo.baixa.parcial.retorno.bancario
	/**
	 * Operation type for settling payables. baixar and baixar2 use it only for RECDESP -1 and only
	 * when it is non-zero; otherwise they use paramTopBaixaRec.
	 */
	private BigDecimal paramTopBaixaPag; 			// Parâmetro fin.top.default.para.baixa.pagamento
	private BigDecimal paramTopBaixaRec; 			// Parâmetro fin.top.default.para.baixa
	/**
	 * Text of the DESCOBRIG system parameter. baixar runs queParamAlfa for receivables only when
	 * this text is non-empty, and takes the first column of the result as a mandatory discount.
	 */
	private String paramDescontoAlfa;			// Parâmetro DESCOBRIG
	/**
	 * Defaults that decide whether the administrative fee from the file is added to, or subtracted
	 * from, the settled amount. A "+", "-" or "N" in the layout's CONFIGTAXAADMIN overrides both
	 * in baixar.
	 */
	private boolean paramSomaTaxaBoleto; 		//Parâmetro fin.edi.soma.taxa.valor.baixa
	private boolean paramSubtraiTaxaBoleto; 	//Parâmetro fin.edi.subtrai.taxa.valor.baixa
	/**
	 * When set and the title's due date has moved past DTVENCINIC, baixar takes interest and fine
	 * from the title instead of the file. It then overrides the BaixaHelper defaults only with
	 * positive values.
	 */
	private boolean paramManterJuroMultaRetornoEdi; // Parâmetro mgefin.manter.juro.multa.retorno.edi.bancario 

	/**
	 * Checked once in the constructor with tableExistsAtDatabase. The POLICB branch of baixar and
	 * the final correspondent pass in processarArquivo both require it.
	 */
	private boolean possuiTabelaCorrespondenteBancario;

	/**
	 * Per-title error flag. processarOcorrencias resets it before each title and turns it into a
	 * cancelled transaction. baixar, registrarNossoNumero, conciliarTitulo and the other steps set
	 * it without throwing, so a validation failure ends as a rollback rather than an exception.
	 */
	private boolean possuiErro;

	/**
	 * Statement-reconciliation mode, set by the caller. Lines are then kept as statement rows,
	 * DTLANC and VALOR are normalized instead of the settlement fields, and no occurrence or
	 * procedure runs.
	 */
	private boolean ehConciliacaoExtratoBancario;
	/**
	 * NUIMPORT of the statement import created by persistir, exposed through
	 * getNumeroImportacaoExtratoBancario. It stays null in the other mode.
	 */
	private BigDecimal numeroImportacaoExtratoBancario;

	/**
	 * One identifying field of a layout record: a 1-based start column, an inclusive end column,
	 * and the text that must be found there for the line to belong to that record.
	 */
	private class CampoIdentificador
	{
		private String nome;
		private int inicio;
		private int fim;
		private String conteudo;

		public CampoIdentificador(String nome, int inicio, int fim, String conteudo)
		{
			this.nome = nome;
			this.inicio = inicio;
			this.fim = fim;
			this.conteudo = conteudo;
		}

		public String getNome()
		{
			return nome;
		}

		public int getInicio()
		{
			return inicio;
		}

		public int getFim()
		{
			return fim;
		}

		public String getConteudo()
		{
			return conteudo;
		}

		public boolean estaContido(String linha)
		{
			// Converts the 1-based inclusive range to substring bounds and clamps both ends to the
			// line length. Example: inicio 8 and fim 8 on a 240-character line compare
			// substring(7, 8), the eighth character. On a 5-character line both bounds become 5
			// and an empty slice is compared. A null content or a null line gives false.
			if (conteudo != null && linha != null && conteudo.equals(linha.substring(Math.min(Math.max(0, inicio-1), linha.length()), Math.min(fim, linha.length()))))
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Deferred action that produces a NUFIN. getListatNuFin stores it under the key -2 in
	 * execOnProcessaOcorrencia. processarOcorrencias runs it inside the title transaction when it
	 * meets -2 in the NUFIN list, so the titles it creates belong to the same transaction as the
	 * settlement.
	 */
	private interface OcorrenciaRunnable
	{
		BigDecimal exec() throws Exception;
	}

	/**
	 * Codes of the active child layouts of the current parent, in CODIGO order, filled by
	 * mudaSegmento. getIndiceSegmento gives the slot for a line, and processaLinha parses the line
	 * with that layout. Unused slots are null.
	 */
	private BigDecimal[] listaSegmentos;
	
	// contadores
	private int qtdProcCall; // Quantidade de Procedure Call executadas
	private int qtdOcorrencias; // Número de Ocorrências Carregadas de um arquivo de Retorno;
	private int qtdLinhasCarregadas; // Número de linhas que foram carregadas do arquivo
    private int nroLinhasArquivo; // Número de linhas no arquivo de retorno
	private int nroLinhasProcessadas; // Número de linhas do arquivo que foram processadas
	private int nroLinhasProcComSucesso; // Número de linhas processadas com sucesso
	private int nroLinhasProcComErro; // Número de linhas processadas com erro
	/**
	 * Number of slots filled by the last mudaSegmento. One means the procedure runs after every
	 * detail line. More than one means it runs when a record's segments wrap around, and once more
	 * at the end of the file.
	 */
	private int totalSegmentos;
	/**
	 * QTDTIT from queQtdAgrupamento, set by getListatNuFin for "PG" nosso números. baixar2 settles
	 * the open titles only when their count equals this value.
	 */
	private int quantidadeTitulos;

	/**
	 * Statements prepared once on the constructor's JdbcWrapper with statement reuse on, so each
	 * line only rebinds parameters. insertLog and deleteLog serve every LogEntry.save.
	 */
	private NativeSql queLayout, queQtdAgrupamento, queBaixadoProc, insertLog, deleteLog;
	/**
	 * sqlPolicb2 and sqlUpdatePolicb are rebuilt on every POLICB settlement in baixar, on a
	 * session opened there. queParamAlfa is built in the constructor from paramDescontoAlfa.
	 */
	private NativeSql sqlPolicb2, queParamAlfa, sqlUpdatePolicb;

	/**
	 * Process number of this run, generated at the start of processarArquivo in its own
	 * transaction so it exists before any log row is written. FinalWrapper lets the inner blocks
	 * set it. Every log row and both summary queries use it.
	 */
	private final FinalWrapper nuobclog = new FinalWrapper();
	/**
	 * Start time of the last processarArquivo call, returned by getDtProcessamento.
	 */
	private Timestamp dtProcessamento;
	/**
	 * Fixed when the helper is built and reused as DTALTER on every write and as DATOCORRENCIA in
	 * the log, so all changes made by one helper share one timestamp.
	 */
	private Timestamp dataHoraAlteracao;
	/**
	 * Payable titles settled through POLICB, keyed by NUFIN. Repeated lines for the same title add
	 * to its valorBaixa, and atualizaCorrespondenteBancario settles each entry once, after the
	 * whole file is read.
	 */
	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;

	/**
	 * Builds the reusable statements on the caller's JdbcWrapper, checks once whether the POLICB
	 * table exists, and loads the identifier tree under codLayout. codLayout is also kept as the
	 * layout chosen by the user, for later lookups. The collections must exist before
	 * carregarIdentificadores runs, because it fills identificadores and codLayoutHeader.
	 */
	public ProcessamentoRetornoHelper(BigDecimal codLayout, JdbcWrapper jdbcWrapper) throws Exception
	{
		codLayoutInformadoUsuario = codLayout;
		mapTitulosCorrespondenteBancario = new HashMap();
		mapDeCampos = new HashMap();
		identificadores = new ArrayList();
 		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 		dataHoraAlteracao = new Timestamp(System.currentTimeMillis());

		listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
		listaDeOcorrencias = new ArrayList();
		
 		mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
 		mapCallableStatement = new HashMap<BigDecimal, String>();

 		// Carrega o SQL para consultar a Layout
 		queLayout = new NativeSql(jdbcWrapper);
		// queLayout yields the field rows of a layout code (NOME, POSINI, POSFIM, CODOCORRENCIA,
		// SEQUENCIA), which processaLinha and criaVariaveis read.
		queLayout.loadSql(this.getClass(), "queLayout.sql");
		queLayout.setReuseStatements(true);
		
 		// Carrega o SQL para inserir registros na tabela de Log
 		insertLog = new NativeSql(jdbcWrapper);
 		insertLog.loadSql(this.getClass(), "insLogOcorrencia.sql");
 		insertLog.setReuseStatements(true);
 		
 		// Carrega o SQL para excluir registros na tabela de Log
 		deleteLog = new NativeSql(jdbcWrapper);
 		deleteLog.loadSql(this.getClass(), "deleteLogOcorrencia.sql");
 		deleteLog.setReuseStatements(true);
 		
 		// Carrega o SQL para consultar a Quantidade de Agrupamento
 		queQtdAgrupamento = new NativeSql(jdbcWrapper);
		queQtdAgrupamento.loadSql(this.getClass(), "queQtdAgrup.sql");
		queQtdAgrupamento.setReuseStatements(true);
		
		// Carrega o SQL para buscar o parâmetro alfanumérico
		queParamAlfa = new NativeSql(jdbcWrapper);
		queParamAlfa.appendSql(paramDescontoAlfa);
		queParamAlfa.setReuseStatements(true);	
		
		// Carrega o SQL para identificar se existe valor de baixa
		queBaixadoProc = new NativeSql(jdbcWrapper);
		queBaixadoProc.loadSql(this.getClass(), "queBaixadoProc.sql");
		queBaixadoProc.setReuseStatements(true);
		
		// Per-occurrence card state. processarOcorrencias clears all three before resolving the
		// NUFINs of each occurrence, because getListatNuFin fills them for that occurrence only.
		this.ignorarNossoNum = new HashSet<BigDecimal>();
		
		this.execOnProcessaOcorrencia = new HashMap<BigDecimal, OcorrenciaRunnable>();

		this.mapDeCamposCartao = new HashMap<BigDecimal, Map<String, BigDecimal>>();
		
 		EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
 		// Looked up once. A missing table turns off the POLICB steps whatever
 		// utilizaCorrespondenteBancario says.
 		possuiTabelaCorrespondenteBancario = daoFinanceiro.tableExistsAtDatabase("POLICB");

 		carregarIdentificadores(codLayout);
	}

	/**
	 * Cache built by executaStoredProcedure on its first call for a layout: the JDBC call text
	 * with "?" placeholders, and the field names bound to those placeholders in order.
	 */
	private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
	private Map<BigDecimal, String> mapCallableStatement;
	/**
	 * Written as CODUSU on created titles, log rows and freight adjustments, and as CODUSUBAIXA in
	 * baixar2. It stays null unless setCodUsuarioLogado is called.
	 */
	private BigDecimal codUsuarioLogado;
	/**
	 * Layout picked by the user. mudaSegmento and the header lookups search under it, and baixar
	 * reads CONFIGTAXAADMIN from it.
	 */
	private BigDecimal codLayoutInformadoUsuario;
	/**
	 * First non-analytic identifier found while loading the tree. processaLinha parses header
	 * lines with it.
	 */
	private BigDecimal codLayoutHeader;

	private EntityFacade dwfEntityFacade;

	/**
	 * Walks the layout tree depth first. For each child of codLayout, in CODIGO order, it loads
	 * the identifying fields (IDLINHA = 'S') ordered by POSINI and, when there is at least one,
	 * adds an Identificador whose parent is codLayout. It then recurses into the child whether or
	 * not that child had fields. The resulting pre-order decides which identifier wins when
	 * getIdentificador finds several matches.
	 */
	private void carregarIdentificadores(BigDecimal codLayout) throws Exception
	{
		FinderWrapper finder	= new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ?", new Object[] { codLayout });
		finder.setOrderBy("this.CODIGO");
 		Collection<?> retornos	= dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// One finder is reused for all children; only its argument changes on each iteration.
		FinderWrapper finderCampos	= new FinderWrapper("DetalheRetornoMovimentoBco", "this.CODIGO = ? AND this.IDLINHA = 'S'", (Object[]) null);
		finderCampos.setOrderBy("this.POSINI");

		for (Iterator<?> iterator = retornos.iterator(); iterator.hasNext();)
		{
			DynamicVO layoutRetornoVO = (DynamicVO)iterator.next();
			finderCampos.setFinderArguments(new Object[] { layoutRetornoVO.asBigDecimal("CODIGO") });

			Collection<?> camposIdentificadores = dwfEntityFacade.findByDynamicFinderAsVO(finderCampos);

			if (!camposIdentificadores.isEmpty())
			{
				Identificador identificador	= new Identificador(layoutRetornoVO.asBigDecimal("CODIGO"), codLayout, layoutRetornoVO.asString("ANALITICO"));
				
				DynamicVO detalheVO;

				for (Iterator iterator2 = camposIdentificadores.iterator(); iterator2.hasNext();)
				{
					detalheVO = (DynamicVO)iterator2.next();
					identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"), detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"), detalheVO.asString("IDVALOR")));
				}
				
				// Only the first non-analytic identifier in traversal order becomes the header
				// layout. Later ones are still added to the list.
				if (codLayoutHeader == null && !identificador.isAnalitico())
				{
					codLayoutHeader = identificador.getCodigo();
				}

				identificadores.add(identificador);
			}

			// é necessário carregar todos os identificadores
			carregarIdentificadores(layoutRetornoVO.asBigDecimal("CODIGO"));
		}
	}

	/**
	 * Loads the run parameters. processarArquivo calls it after the first line has set isFebraban,
	 * because the four occurrence-code parameters are loaded only for non-240 files. The two
	 * history parameters are validated by getCodLancParametro, which throws on a wrong type. A
	 * missing DESCOBRIG row leaves paramDescontoAlfa unchanged, and a non-empty STPVALIDARBX stops
	 * the run with an exception.
	 */
	private void inicializaParametros() throws Exception
	{
		this.paramConciliaMovimentoBancario = (Boolean) MGECoreParameter.getParameter("fin.concilia.retorno.movimento.bancario");
        this.paramCodTipTitPendBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.pend.baixa.parcial.retorno.bancario");
		// -1 requires a debit history for payables and 1 a credit history for receivables;
		// getCodLancParametro does the check.
		this.paramCodLancBaixaPag    = getCodLancParametro("fin.cod.lancamento.bancario.baixa.pagamentos", "CODLANCBAIXAPAG", -1);
		this.paramCodLancBaixaRec 	 = getCodLancParametro("fin.cod.lancamento.bancario.baixa", "CODLANCBAIXA", 1);
		this.paramCodTipTitBaixa     = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.baixa.parcial.retorno.bancario");
		this.paramTopBaixaPag 		 = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa.pagamento");
		this.paramTopBaixaRec 		 = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa");		
		this.paramSomaTaxaBoleto 	 = MGECoreParameter.getParameterAsBoolean("fin.edi.soma.taxa.valor.baixa");
		this.paramSubtraiTaxaBoleto  = MGECoreParameter.getParameterAsBoolean("fin.edi.subtrai.taxa.valor.baixa");
		this.paramManterJuroMultaRetornoEdi  = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.multa.retorno.edi.bancario");
		
		// Se NÃO for 'Febraban', carregar os parâmetros de ocorrência
		if (!isFebraban)
		{
			paramStrCodsOcoBaixa = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.baixa");
			paramStrCodRegTrans  = (String) MGECoreParameter.getParameter("fin.registro.transacao.retorno.bancario");
			paramStrCodEntConf   = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.confirmada");
			paramStrCodEntRej    = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.rejeitada");
		}

		try
		{
			// A FinderException means the parameter row does not exist; it is ignored.
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "DESCOBRIG", BigDecimal.ZERO });
			paramDescontoAlfa = paramVO.asString("TEXTO");
		}
		catch (FinderException err)
		{
		}

		try
		{
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "STPVALIDARBX", BigDecimal.ZERO });
			// Only a missing row is tolerated. A row with text aborts the whole file before any
			// line is read.
			if ( StringUtils.getEmptyAsNull( paramVO.asString("TEXTO") ) != null )
			{
				throw new Exception("Utilização do parâmetro \"STPVALIDARBX\" não implementada.");
			}
		}
		catch ( FinderException e )
		{
		}
	}

	/**
	 * Configuration setters. The flags are read while lines are processed, so they take effect
	 * only when set before processarArquivo.
	 */
	public void setUsarBancoJuntoComNossoNumero(boolean value)
	{
		this.usarBancoJuntoComNossoNumero = value;
	}

	public void setObterValorTituloDoProprioTitulo(boolean value)
	{
		this.obterValorTituloDoProprioTitulo = value;
	}

	public void setCodUsuarioLogado(BigDecimal codUsu)
	{
		this.codUsuarioLogado = codUsu;
	}

	public void setUtilizaCorrespondenteBancario(boolean utiliza)
	{
		this.utilizaCorrespondenteBancario = utiliza;
	}

	public void setEhConciliacaoExtratoBancario(boolean ehConciliacaoExtratoBancario)
	{
		this.ehConciliacaoExtratoBancario = ehConciliacaoExtratoBancario;
	}

	public void setConsiderarJuroMultaNegociado(boolean considerarJuroMultaNegociado)
	{
		this.considerarJuroMultaNegociado = considerarJuroMultaNegociado;
	}

	/**
	 * Classifies a line. With identifiers, the first matching Identificador decides: analytic
	 * gives DETALHE, any other gives HEADER_LOTE, and no match gives DESCONHECIDO. Without
	 * identifiers, a 240-column file is classified by the eighth character ("1" is a batch header,
	 * "3" a detail), and other files by the first character looked up in the text "1-7". Any other
	 * line stays DESCONHECIDO, and the read loop skips it.
	 */
	private int getTipoIdentificador(String linha)
	{
		int result = DESCONHECIDO;
		String tipoRegistro = null;

		if (temIdentificadores())
		{
			Identificador identificador = getIdentificador(linha);

			if (identificador != null)
			{
				if (identificador.isAnalitico())
				{
					result = DETALHE;
				}
				else
				{
					result = HEADER_LOTE;
				}
			}
		}
		else
		{
			if (isFebraban)
			{
				// Reads column 8 as a one-character substring, so the line must have at least
				// eight characters.
				tipoRegistro = linha.substring(7, 8);

				// Febraban - Header de LOTE
				if ("1".equals(tipoRegistro))
				{
					result = HEADER_LOTE;
				}
				// Febraban - Detalhe 
				else
				{
					if ("3".equals(tipoRegistro))
					{
						result = DETALHE;
					}
				}
			}
			else
			{
				// The first character is searched inside "1-7" with indexOf; a hit marks a detail
				// line.
				tipoRegistro = linha.substring(0, 1);
				
				// EDI - Detalhe
				if ("1-7".indexOf(tipoRegistro) > - 1)
				{
					result = DETALHE;
				}
			}
		}

		return result;
	}

	/**
	 * Normalizes the statement fields of the current line. The first non-empty date variant
	 * becomes DTLANC as ddMMyy, and the first non-empty value variant becomes VALOR with its
	 * decimal point placed. StringUtils.copy takes a 1-based start and a length, as the offsets
	 * show. A DTLANC read from the file keeps its first six characters. Any failure is rethrown as
	 * IllegalStateException naming the field in progress, with the original exception as cause.
	 */
	private void atualizaListaDeCamposExtratoBancario() throws Exception 
	{
		String campoEmProcessamento = "";
		try 
		{
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) 
			{
				campoEmProcessamento = "DTLANC";
				String dtLanc = mapDeCampos.get("DTLANC");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) 
			{
				campoEmProcessamento = "DTLANCDDMMYYYY";
				String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
				// For an eight-character ddMMyyyy text, characters 1-2, 3-4 and 7-8 give day,
				// month and two-digit year.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) 
			{
				campoEmProcessamento = "DTLANCYYYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
				// For yyyyMMdd the order is reversed: characters 7-8, 5-6 and 3-4 give ddMMyy.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) 
			{
				campoEmProcessamento = "DTLANCYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) 
			{
				campoEmProcessamento = "VALOR";
				String valor = mapDeCampos.get("VALOR");
				// Example: VALOR "12345" becomes "123.45". The EEE and EEEE variants below move
				// three and four places, so "12345" gives "12.345" or "1.2345".
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEE")) != null) 
			{
				campoEmProcessamento = "VALOREEE";
				String valor = mapDeCampos.get("VALOREEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 3));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEEE")) != null) 
			{
				campoEmProcessamento = "VALOREEEE";
				String valor = mapDeCampos.get("VALOREEEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 4));
			}
			
			// The check digit is appended to the account only when both parts are present; the
			// combined text replaces NROCTA.
			if (StringUtils.isNotEmpty(mapDeCampos.get("NROCTA")) && StringUtils.isNotEmpty(mapDeCampos.get("NROCTADIGITO"))) 
			{
				campoEmProcessamento = "NROCTA e NROCTADIGITO ";
				String contaComDigito = mapDeCampos.get("NROCTA").trim()+mapDeCampos.get("NROCTADIGITO").trim();
				mapDeCampos.put("NROCTA", contaComDigito);
			}
			
			if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) 
			{
				campoEmProcessamento = "HIST";
				String hist = mapDeCampos.get("HIST").trim();
				mapDeCampos.put("HIST", hist);
			}	
		} 
		catch (Exception e) 
		{
			IllegalStateException illegalException = new IllegalStateException("Erro ao processar o campo " + campoEmProcessamento + " do Layout, verifique se está em conformidade ao arquivo importado."
					+ "  Mensagem Técnica: " + e.toString());
			illegalException.initCause(e);
			throw illegalException;
		}
	}

	/**
	 * Parses the text and moves the decimal point left by qtdDecimais. Example: "150" with 2 gives
	 * "1.50".
	 */
	private String getValorComDecimais(String valor, int qtdDecimais) throws Exception
	{
		return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
	}

	/**
	 * Concatenation of the first three characters of each child's TITULO. mudaSegmento builds it
	 * only when there are no identifiers, and getIndiceSegmento searches it for the segment text
	 * of a line.
	 */
	private String segmentos;

	/** NUFINs dos títulos de cartão incluídos durante o processamento */
	private Set<BigDecimal> ignorarNossoNum;
	/**
	 * Deferred card-title actions, keyed by the placeholder NUFIN -2; see OcorrenciaRunnable.
	 */
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
	/** Valores de baixa dos títulos de fatura de cartão, indexados pelo NUFIN */
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;

	/**
	 * Normalizes the settlement fields of the current line. Account fields go through
	 * processaCamposConta, BANCO and VALORMULTA default to "0", and NOSSONUMERO and NUFIN become
	 * trimmed, non-null text. Each empty main date (DATABAIXA, DATACREDITO, DATAVENCIMENTO) is
	 * filled as ddMMyy from the first non-empty format variant. limpaVariaveis nulls the main
	 * dates before each line, so only the current line's variants can fill them. Finally
	 * TEXTOCOMPLEMENTO is rebuilt from the complement parts.
	 */
	private void atualizaListaDeCampos() {
		this.processaCamposConta();
		if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("BANCO")) == null) {
			this.mapDeCampos.put("BANCO", "0");
		}
		this.mapDeCampos.put("NOSSONUMERO",
				StringUtils.getNullAsEmpty(this.mapDeCampos.get("NOSSONUMERO")).trim());
		this.mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUFIN")).trim());
		if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("VALORMULTA")) == null) {
			this.mapDeCampos.put("VALORMULTA", "0");
		}
		// Date de Baixa
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXADDMMYYYY")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXADDMMYYYY");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 1, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXAYYYYMMDD")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXAYYYYMMDD");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 7, 2) + StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXAYYMMDD")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXAYYMMDD");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 1, 2));
		}
		// Date de Credito
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITODDMMYY")) != null)) {
			// A six-character ddMMyy credit date is copied unchanged, in three pieces.
			final String dtCredito = this.mapDeCampos.get("DATACREDITODDMMYY");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 5, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITODDMMYYYY")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITODDMMYYYY");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITOYYYYMMDD")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITOYYYYMMDD");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 7, 2) + StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITOYYMMDD")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITOYYMMDD");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 1, 2));
		}
		// Date de Vencimento
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) + StringUtils.copy(dtVencimento, 3, 2)
			+ StringUtils.copy(dtVencimento, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) + StringUtils.copy(dtVencimento, 5, 2)
			+ StringUtils.copy(dtVencimento, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTOYYMMDD");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2)
			+ StringUtils.copy(dtVencimento, 1, 2));
		}
		// Joins the date, value and text of the complement with single spaces and trims the ends.
		// Example: "A1", an empty value and "T" give "A1  T", with two spaces in the middle.
		this.mapDeCampos.put("TEXTOCOMPLEMENTO", (StringUtils.getNullAsEmpty(this.mapDeCampos.get("DATACOMPLEMENTO")) + " "
				+ StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORCOMPLEMENTO")) + " " + StringUtils
				.getNullAsEmpty(this.mapDeCampos.get("TEXTOCOMPLEMENTO"))).trim());
	}

	/**
	 * Clears only the fields that normalization fills from variants, so a date or value left by
	 * the previous line cannot defeat the "main field is empty" test.
	 */
	private void limpaVariaveis() {
		// Limpa os campos de data/valor antes de ler a linha
		if (this.ehConciliacaoExtratoBancario) {
			this.mapDeCampos.put("DTLANC", null);
			this.mapDeCampos.put("VALOR", null);
		} else {
			this.mapDeCampos.put("DATABAIXA", null);
			this.mapDeCampos.put("DATACREDITO", null);
			this.mapDeCampos.put("DATAVENCIMENTO", null);
		}
	}

	/**
	 * Parses one line with the fields of codLayout. Each field row gives a 1-based start and an
	 * end column, and the trimmed slice is stored under the upper-case name. The first field
	 * flagged with CODOCORRENCIA whose value finds an OcorrenciaBancariaRetorno row (layout,
	 * SEQUENCIA, value) supplies the occurrence configuration. After normalization, a detail line
	 * (type 1) queues a new Ocorrencia when a configuration was found or the queue is empty;
	 * otherwise the method returns null. qtdLinhasCarregadas counts lines whose layout had at
	 * least one field.
	 */
	private Ocorrencia processaLinha(final String linha, final int nroLinha, final BigDecimal codLayout, final int tipoIdentificador)
			throws Exception {
		int posicaoInicial, posicaoFinal;
		DynamicVO ocorrenciaVO = null;

		Ocorrencia ocorrencia = null;
		this.queLayout.setNamedParameter("CODIGO", codLayout);
		final ResultSet rs = this.queLayout.executeQuery();

		limpaVariaveis();
		String valor;
		if (rs.next()) {
			this.qtdLinhasCarregadas++;
			do {
				// Example: POSINI 38 and POSFIM 62 give substring(37, 62), 25 characters. A POSFIM
				// past the end is cut to the line length.
				posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
				posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
				valor = "";
				try {
					// A start beyond the end of the line throws, and the field is stored as an
					// empty string.
					valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
				} catch (final IndexOutOfBoundsException ignored) {
				}
				this.mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);

				if (!this.ehConciliacaoExtratoBancario) {
					// Only the first successful lookup counts. Failed lookups, such as a code with
					// no configuration, are swallowed, and later flagged fields are tried.
					if ((ocorrenciaVO == null) && (rs.getString("CODOCORRENCIA") != null)) {
						try {
							final Object[] keyValues = { codLayout, rs.getBigDecimal("SEQUENCIA"), (valor) };
							ocorrenciaVO = (DynamicVO) this.dwfEntityFacade
									.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno", keyValues);
						} catch (final Exception ignored) {
						}
					}
				}
			} while (rs.next());
		}

		// Reconciliation mode creates no occurrences; the caller copies the map into the statement
		// buffer instead.
		if (this.ehConciliacaoExtratoBancario) {
			this.atualizaListaDeCamposExtratoBancario();
		} else {
			this.atualizaListaDeCampos();
			// Without a configuration row, a default occurrence is built only while the queue is
			// empty; with other entries queued, an unconfigured line adds nothing.
			if ((tipoIdentificador == 1) && ((ocorrenciaVO != null) || (this.listaDeOcorrencias.size() == 0))) {
				ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
				this.listaDeOcorrencias.add(ocorrencia);
			}
		}
		// Closed here because the statement is reused for the next line.
		rs.close();

		return ocorrencia;
	}

	/**
	 * Localiza os números únicos dos financeiros referentes à ocorrência
	 * @param ocorrencia       ocorrência em processamento
	 * @return                 lista de NUFINs encontrados, ou -1 quando nenhum foi encontrado
	 */
	private Collection<BigDecimal> getListatNuFin(Ocorrencia ocorrencia) throws Exception {
		// Read on every call, so a change to the parameter takes effect on the next occurrence.
		boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
		Collection<BigDecimal> listaNuFins = new ArrayList<>();
		/** Verificar se o registro é processado via o comando SQL da configuração */
		if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
			// -1 is the "not found" sentinel that the callers test. A NUFIN in the file wins, and
			// an unparsable one is logged unless the occurrence inserts titles.
			BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
				try {
					nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
				} catch (NumberFormatException e) {
					/** Se for inserção, não temos que gravar erro para a ocorrência */
					if (!ocorrencia.isInserir()) gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
				}
			}
			if (nuFin.intValue() == -1) {
				DynamicVO financeiroVO;
				BigDecimal codBco = BigDecimal.ZERO;
				// With the flag off, the bank stays zero, and "? = 0" in the finder turns the bank
				// test off.
				if (usarBancoJuntoComNossoNumero) {
					codBco = StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null ? BigDecimal.ZERO : BigDecimalUtil
							.valueOf(mapDeCampos.get("BANCO"));
				}
				final FinderWrapper finder = new FinderWrapper("Financeiro",
						"this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});
				// RECDESP DESC puts receivables (1) first, then renegotiated titles (0), then
				// payables (-1); the first row is the main candidate.
				finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");
				final Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!financeiros.isEmpty()) {
					final Iterator<?> iteFinanceiro = financeiros.iterator();
					financeiroVO = (DynamicVO) iteFinanceiro.next();
					nuFin = financeiroVO.asBigDecimal("NUFIN");
					// A "PG" nosso número groups several titles. The grouping query supplies the
					// NUFIN and the title count later used by baixar2. Each inconsistency it
					// reveals is logged: several partners, several due dates, mixed types, or an
					// expected sum that differs from the file value. Processing still takes the
					// query's NUFIN.
					if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
						nuFin = BigDecimalUtil.valueOf(-1L);
						queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
						ResultSet rs = queQtdAgrupamento.executeQuery();
						if (rs.next()) {
							if (rs.getInt("QTDPARC") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getInt("QTDVENC") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getInt("QTDRECDESP") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format(
										"Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.",
										mapDeCampos.get("NOSSONUMERO"))).save();
							}
							quantidadeTitulos = rs.getInt("QTDTIT");
							nuFin = rs.getBigDecimal("NUFIN");
							rs.close();
						}
					} else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
						if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
							nuFin = BigDecimal.valueOf(-2);
							final DynamicVO fnlFinVO = financeiroVO;
							execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
								@Override
								public BigDecimal exec() throws Exception {
									return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
											.movePointLeft(2));
								}
							});
						} else {
							if (!ocorrencia.isInserir())
								new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
										.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))).save();
						}
					} else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
						if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
							nuFin = BigDecimal.valueOf(-2);
							final DynamicVO fnlFinVO = financeiroVO;
							execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
								@Override
								public BigDecimal exec() throws Exception {
									return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
											.movePointLeft(2));
								}
							});
						} else {
							if (!ocorrencia.isInserir())
								new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
										.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))).save();
						}
					} else {
						// Several titles share the nosso número. The loop looks for the next
						// non-renegotiated one; if there is none, it is settled, or it has the
						// same NUFIN, the first title is kept. Otherwise a 240 file logs the
						// ambiguity and returns -1, while other files pick the title whose
						// VLRDESDOB equals VALORTITULO / 100, the last such title winning.
						// Example: VALORTITULO "10050" matches a VLRDESDOB of 100.5.
						if (iteFinanceiro.hasNext()) {
							final DynamicVO primeiroVO = financeiroVO;
							financeiroVO = null;
							while (iteFinanceiro.hasNext()) {
								financeiroVO = (DynamicVO) iteFinanceiro.next();
								if (financeiroVO.asInt("RECDESP") != 0) {
									break;
								}
								financeiroVO = null;
							}
							if ((financeiroVO == null) || (financeiroVO.asTimestamp("DHBAIXA") != null)
									|| (nuFin.intValue() == financeiroVO.asInt("NUFIN"))) {
								financeiroVO = primeiroVO;
							} else {
								if (isFebraban) {
									if (!ocorrencia.isInserir())
										new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
												.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.", mapDeCampos
														.get("NOSSONUMERO"))).save();
									nuFin = BigDecimalUtil.valueOf(-1L);
								} else {
									final double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;
									nuFin = BigDecimalUtil.valueOf(-1L);
									final Iterator<?> ite2 = financeiros.iterator();
									while (ite2.hasNext()) {
										financeiroVO = (DynamicVO) ite2.next();
										if (financeiroVO.asInt("RECDESP") != 0) {
											if (financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
												nuFin = financeiroVO.asBigDecimal("NUFIN");
											}
										}
									}
									if ((nuFin.intValue() == -1) && !ocorrencia.isInserir())
										new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
												.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f", financeiroVO
														.asString("NOSSONUM"), vlrDesdob)).save();
								}
							}
						}
						// Overpaid card invoice on a receivable. When VALORBAIXA / 100 exceeds
						// VLRTOTALCALC, the excess becomes new card titles through a -2 action,
						// and the original title is settled for its VLRDESDOB. Example: a file
						// value of "12000" against 100.00 gives new titles of 20.00. The list then
						// holds -2 before the real NUFIN, so the new titles are created first.
						if ((nuFin.intValue() > 0) && (financeiroVO.asDouble("VLRFATCARTAO") > 0)
								&& (financeiroVO.asInt("RECDESP") == 1)) {
							if (BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).compareTo(
									financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {
								final BigDecimal novoNuFin = BigDecimal.valueOf(-2);
								final DynamicVO fnlFinVO = financeiroVO;
								execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
									@Override
									public BigDecimal exec() throws Exception {
										return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos
												.get("VALORBAIXA")).movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
									}
								});
								listaNuFins.add(novoNuFin);
								registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
							}
						}
					}
				} else {
					if (!ocorrencia.isInserir())
						new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
								.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))).save();
				}
			} else {
				// With a NUFIN from the file and grouping on, the grouped receivables are added
				// from the grouping query. The file NUFIN is marked as the last title and is
				// appended after them, so baixar gives it the remainders.
				if (agrupTitReceita) {
					DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
					if (tituloVO.asInt("RECDESP") == 1) {
						JdbcWrapper jdbc = null;
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							NativeSql queTitulosAgrupados = new NativeSql(jdbc, getClass(),
									"ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql");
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
							JdbcWrapper.closeSession(jdbc);
						}
					}
				}
			}
			// The chosen NUFIN, or -1, goes last in the list.
			listaNuFins.add(nuFin);
		} else {
			/** Executar a SQL da configuração */
			final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			// Configured-SQL path: every current field is bound as a named parameter, and the
			// first column of each row is a NUFIN. With more than one row and grouping on, the
			// occurrence is marked as grouped and the last row becomes the remainder title. No
			// rows yield [-1] with a log entry; any exception yields [-1] without one.
			jdbc.openSession();
			try {
				final NativeSql sqlNuFin = new NativeSql(jdbc);
				sqlNuFin.appendSql(ocorrencia.getSqlNuFin());
				final Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
				while (ite.hasNext()) {
					final Map.Entry<String, String> entry = ite.next();
					sqlNuFin.setNamedParameter(entry.getKey(), entry.getValue());
				}
				final ResultSet rs = sqlNuFin.executeQuery();
				boolean temNuFin = false;
				BigDecimal nuFin = null;
				while (rs.next()) {
					temNuFin = true;
					nuFin = rs.getBigDecimal(1);
					listaNuFins.add(nuFin);
				}
				rs.close();
				if (agrupTitReceita) {
					if (listaNuFins.size() > 1) {
						ocorrencia.setPossuiTitAgrupados(true);
						ocorrencia.setUltNuFinAgrup(nuFin);
					}
				}
				if (!temNuFin) {
					listaNuFins.add(BigDecimalUtil.valueOf(-1L));
					new LogEntry(3).oco(ocorrencia).getCamposMap().msg(String
							.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())).save();
				}
				return listaNuFins;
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
	 * Registra os valores
	 * @param nuFin Nro Único
	 * @param vlrBaixa Valor da Baixa
	 */
	private void registraValoresFatCartao(BigDecimal nuFin, BigDecimal vlrBaixa) {
		// Stores fixed settlement values for a card title: the given amount as VALORBAIXA, and
		// zero interest, discounts and fine. getValueParamListaDeCampos and getCamposMapBigDecimal
		// look here first, so baixar and the log use these values instead of the file's for that
		// NUFIN.
		Map<String, BigDecimal> mTit = new HashMap<>();
		mTit.put("VALORBAIXA", vlrBaixa);
		mTit.put("VALORJUROS", BigDecimal.ZERO);
		mTit.put("VALORDESCONTOS", BigDecimal.ZERO);
		mTit.put("VALORMULTA", BigDecimal.ZERO);
		mapDeCamposCartao.put(nuFin, mTit);
	}

	/**
	 * Inclui os Novos Titulos referente a Origem de Cartão
	 * @param finVO Value Object
	 */
	private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
		// Creates two titles cloned from finVO, each for vlrDesdob. One is a receivable (RECDESP
		// 1) whose history names the case; it is registered in the card map and in
		// ignorarNossoNum. The other is a payable (RECDESP -1) that keeps the card invoice value.
		// When finVO is settled, the settlement fields of both clones are cleared so they start
		// open. Returns the receivable's new NUFIN, which processarOcorrencias settles next.
		DynamicVO novoTituloReceita;
		novoTituloReceita = finVO.buildClone();
		// Clearing the key and NUFIN makes createEntity assign a new NUFIN.
		novoTituloReceita.setPrimaryKey(null);
		novoTituloReceita.setProperty("NUFIN", null);
		if (finVO.asInt("RECDESP") == 0) {
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto Fat. cartão após data de corte NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
		} else if (finVO.asTimestamp("DHBAIXA") != null) {
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto com Fat. cartão já paga NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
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
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto Fat. cartão a maior NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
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
		registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"), novoTituloReceita.asBigDecimal("VLRDESDOB"));
		// baixar leaves the original nosso número off this clone when it settles it.
		ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));
		DynamicVO novoTituloDespesa;
		novoTituloDespesa = finVO.buildClone();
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
		novoTituloDespesa.setProperty("HISTORICO", new StringBuilder("Crédito a compensar Fat. cartão NUFIN=").append(
				finVO.asBigDecimal("NUFIN")).toString());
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
     * Marks an interruption configured on the occurrence. It is logged but does not set
     * possuiErro, so on its own it does not cancel the transaction.
     */
    private class CancelException extends Exception {
        public CancelException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs the queued occurrences, each in its own JapeSession. For each one it validates the
     * fields, clears the card state and resolves the NUFIN list, then takes one of two paths. A
     * "PG" nosso número is settled as a group by baixar2. Otherwise each NUFIN, in order, is
     * inserted, altered, reported, settled, conciliated, registered or rejected according to the
     * flags. Each block is redoable, runs as a fake transaction in preview, and cancels itself on
     * errors. qtdOcorrencias grows by one per non-empty call, not per occurrence.
     */
    private void processarOcorrencias() throws Exception {

        if (!listaDeOcorrencias.isEmpty()) qtdOcorrencias++;

        for (final Ocorrencia ocorrencia : listaDeOcorrencias) {
            final Collection<BigDecimal> listaNufins;
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.addIgnoreFinderListener("TipoOperacao");
                this.validarCampos(ocorrencia);
                // Cleared before getListatNuFin because it refills them for this occurrence only.
                this.ignorarNossoNum.clear();
                this.execOnProcessaOcorrencia.clear();
                this.mapDeCamposCartao.clear();
                listaNufins = this.getListatNuFin(ocorrencia);

                if (StringUtils.getNullAsEmpty(this.mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                    // Grouped "PG" path: the whole group is settled in one block by baixar2. The
                    // interruption, report, rejection and unconfigured-line logs are written
                    // inside the same block.
                    JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
                        public void doWithTx()
                                throws Exception {
                            Throwable ex = null;
                            try {
                                ProcessamentoRetornoHelper.this.possuiErro = false;

                                // State is restored if the transaction fails, so a redo starts clean
                                ObjectStateManager.saveState(ocorrencia);
                                // The occurrence and a deep copy of the field map are saved first.
                                // The failure listener restores both, so a redone block starts
                                // from the same values.
                                final Map<String, String> savedMapCampos =
                                        (Map<String, String>) ObjectSerializer.cloneObject(ProcessamentoRetornoHelper.this.mapDeCampos);
                                TXManagerUtil.addOnFailureListener(new Runnable() {
                                    public void run() {
                                        ObjectStateManager.restore(ocorrencia);
                                        ProcessamentoRetornoHelper.this.mapDeCampos = savedMapCampos;
                                    }
                                });

                                if (ocorrencia.isInterromper()) {
                                    (new LogEntry(4)).oco(ocorrencia).getCamposMap()
                                            .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                    new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                            .save();
                                    throw new ProcessamentoRetornoHelper.CancelException("Processamento do arquivo interrompido na linha " +
                                            ocorrencia.getNroLinha() + ".\nOcorrência \"" + ocorrencia.getDescricao() + "\".");
                                }

                                if (ocorrencia.isReportar()) {
                                    (new LogEntry(5)).oco(ocorrencia).getCamposMap()
                                            .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                    new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                            .save();
                                }

                                if (ocorrencia.isBaixar()) {
                                    // The grouping query in getListatNuFin put a single NUFIN in
                                    // the list, and baixar2 takes it.
                                    baixar2(listaNufins.iterator().next(), ocorrencia);
                                }

                                // A rejection with treatment logs the title plus one description
                                // per rejection code that getRejeicao finds. Without treatment,
                                // the rejection is only logged and counts as an error.
                                if (ocorrencia.isEntradaRejeitada()) {

                                    if (ocorrencia.isTratarOcorrencia()) {
                                        StringBuilder msg = new StringBuilder();
                                        msg.append("ERRO(S): NUFIN=").append(ocorrencia.getNuFin())
                                                .append(" NOSSONUM: ").append(ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"))
                                                .append(",V.TITULO=").append(ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")).append("\n")
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO1"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO2"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO3"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO4"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO5"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERROCOMPLEMENTO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia));
                                        (new LogEntry(6)).oco(ocorrencia).getCamposMap().msg(msg.toString()).save();
                                    } else {
                                        String msg = String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.", new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")});
                                        (new LogEntry(7)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                        ProcessamentoRetornoHelper.this.possuiErro = true;
                                    }
                                }

                                if (ocorrencia.isRegistraLog()) {
                                    (new LogEntry(41)).oco(ocorrencia).getCamposMap().msg("Registra Log").save();
                                }

                                if (!ocorrencia.isOcorrenciaConfigurada()) {
                                    String msg = String.format("LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
                                            new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()), ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                    ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORBAIXA"),
                                                    ocorrencia.getCodigo()});
                                    (new LogEntry(9)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                }
                            } catch (ProcessamentoRetornoHelper.CancelException e) {
                                (new LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                            } catch (Exception e) {
                                ex = e;
                                (new LogEntry(32)).oco(ocorrencia).getCamposMap().msg(ex.getMessage()).save();
                                ProcessamentoRetornoHelper.this.possuiErro = true;
                            }

                            // A preview never commits; errors roll the transaction back
                            if (ProcessamentoRetornoHelper.this.isPrevia || ProcessamentoRetornoHelper.this.possuiErro) {
                                // Preview cancels even without errors. The exception is attached
                                // as cause only outside preview and only when it was caught by the
                                // generic handler, so a CancelException leaves no cause.
                                JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                                if (!ProcessamentoRetornoHelper.this.isPrevia && ex != null) {
                                    error.initCause(ex);
                                }
                                throw error;
                            }
                        }
                    };
                    if (this.isPrevia) {
                        hnd.execWithFakeTX(blk);
                        // continue skips the per-NUFIN path below; the finally still closes the
                        // session.
                        continue;
                    }
                    hnd.execWithTX(blk);
                    continue;
                }
                JdbcWrapper jdbc = null;
                boolean continuar = true;
                // Grouped-settlement check made before any transaction: the sum of the net
                // duplicate values of all grouped titles must not exceed the title value in the
                // file. Example: titles of 50, 50 and 50 against a file value of 140 are logged as
                // paid short, and the whole occurrence is skipped.
                if (ocorrencia.isBaixar() && ocorrencia.isPossuiTitAgrupados() && listaNufins.size() > 1) {
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();
                        BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;

                        for (BigDecimal nuFin : listaNufins) {
                            sumTitulosAgrupados = sumTitulosAgrupados.add(BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
                        }

                        BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
                        if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
                            (new LogEntry(11)).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("\n=========================\nERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\nNOSSONUM = %s\nSOMA DOS TÍTULOS = %s\nVALOR PAGO = %s\n=========================\n", new Object[]{
                                            this.mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo}))
                                    .save();
                            continuar = false;
                        }
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                if (continuar) {
                    // Per-title path: all NUFINs of the occurrence share one transaction, so a
                    // single failed title cancels the changes of the others.
                    JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
                        public void doWithTx()
                                throws Exception {
                            // Counters for the whole list: qtdErros counts titles that ended with
                            // possuiErro, and qtdErrosDeadLock counts those whose exception was a
                            // database deadlock.
                            int qtdErros = 0;
                            Throwable deadLockError = null;
                            int qtdErrosDeadLock = 0;

                            ObjectStateManager.saveState(ocorrencia);
                            final Map<String, String> savedMapCampos =
                                    (Map<String, String>) ObjectSerializer.cloneObject(ProcessamentoRetornoHelper.this.mapDeCampos);
                            TXManagerUtil.addOnFailureListener(new Runnable() {
                                public void run() {
                                    ObjectStateManager.restore(ocorrencia);
                                    ProcessamentoRetornoHelper.this.mapDeCampos = savedMapCampos;
                                }
                            });
                            // The order of the list matters: -2 placeholders come before the real
                            // NUFIN, and in a grouped list the remainder title comes last.
                            for (BigDecimal nuFin : listaNufins) {
                                try {
                                    ProcessamentoRetornoHelper.this.possuiErro = false;
                                    // -2 marks a title whose NUFIN comes from a deferred action
                                    if (nuFin.intValue() == -2) {
                                        // A -2 placeholder is replaced by the NUFIN of the card
                                        // title that the deferred action creates.
                                        ProcessamentoRetornoHelper.OcorrenciaRunnable r = ProcessamentoRetornoHelper.this.execOnProcessaOcorrencia.get(nuFin);
                                        nuFin = r.exec();
                                    }

                                    // A title still unresolved is created from the file when the
                                    // occurrence allows insertion.
                                    if ((ocorrencia.isInserir()) && (nuFin.intValue() == -1))
                                        nuFin = inserirFinanceiro(ocorrencia);
                                    // Set before the actions because each of them reads the NUFIN
                                    // from the occurrence.
                                    ocorrencia.setNuFin(nuFin);
                                    if (ocorrencia.isAlterar()) {
                                        alterarFinanceiro(ocorrencia);
                                    }

                                    if (ocorrencia.isReportar()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(5)).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                        new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                                .save();
                                    }
                                    // The interruption is logged and thrown as CancelException.
                                    // The catch below logs it without setting possuiErro, and the
                                    // loop continues with the next NUFIN.
                                    if (ocorrencia.isInterromper()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(4)).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".", new Object[]{
                                                        Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                                .save();
                                        throw new ProcessamentoRetornoHelper.CancelException(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
                                                new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}));
                                    }

                                    if (ocorrencia.isBaixar()) {
                                        baixar(ocorrencia);
                                    }

                                    if (ocorrencia.isConciliar()) {
                                        conciliarTitulo(ocorrencia);
                                    }
                                    if (ocorrencia.isRegistrarNossonum()) {
                                        registrarNossoNumero(ocorrencia);
                                    }

                                    if (ocorrencia.isEntradaRejeitada()) {
                                        if (ocorrencia.isTratarOcorrencia()) {
                                            (new ProcessamentoRetornoHelper.LogEntry(6)).oco(ocorrencia).getCamposMap()
                                                    .msg(String.format("ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.", new Object[]{
                                                            Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO1"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO2"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO3"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO4"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO5"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERROCOMPLEMENTO"),
                                                                    ProcessamentoRetornoHelper.this.mapDeCampos.get("TEXTOCOMPLEMENTO"),
                                                                    ocorrencia)}))

                                                    .save();
                                        } else {
                                            (new ProcessamentoRetornoHelper.LogEntry(7)).oco(ocorrencia).getCamposMap()
                                                    .msg(String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.", new Object[]{
                                                            Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")}))

                                                    .save();
                                            ProcessamentoRetornoHelper.this.possuiErro = true;
                                        }
                                    }

                                    if ((ocorrencia.getAtualizaoRemessa() != null) && (ocorrencia.getCodOcoRemessa() != null)) {
                                        // Builds the SQL IN list (?,?,...) from the comma separated codes
                                        String[] codigos = ocorrencia.getCodOcoRemessa().split(",");
                                        // Builds "(?,?,...)" for the remittance codes. Example:
                                        // "[02], 06" splits into "[02]" and " 06", which lose
                                        // their brackets and spaces, giving the parameters nuFin,
                                        // "02", "06" and the list "(?,?)". Matching remittance
                                        // records get STATUS "P" when the occurrence says "P", and
                                        // "D" otherwise.
                                        Object[] parametros = new Object[codigos.length + 1];
                                        parametros[0] = nuFin;
                                        StringBuilder listaDeOcorrencias = new StringBuilder("(");
                                        for (int i = 0; i < codigos.length; i++) {
                                            if (i > 0) {
                                                listaDeOcorrencias.append(",");
                                            }
                                            listaDeOcorrencias.append("?");
                                            parametros[i + 1] = codigos[i].replaceAll("\\[|\\]| ", "");
                                        }
                                        listaDeOcorrencias.append(")");

                                        // Only remittance records of this title in entry state
                                        // (STATUS 'E', or 'A' with TIPO 'E') that belong to a
                                        // remittance are updated.
                                        Collection ocorrenciasDeRemessa = ProcessamentoRetornoHelper.this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN " + listaDeOcorrencias.toString(), parametros));
                                        String status;
                                        for (PersistentLocalEntity persistOcorrenciaRemessa : (Collection<PersistentLocalEntity>) ocorrenciasDeRemessa) {
                                            DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrenciaRemessa.getValueObject();

                                            status = ("P".equals(ocorrencia.getAtualizaoRemessa())) ? "P" : "D";

                                            ocorrenciaRemessaVO.setProperty("STATUS", status);
                                            persistOcorrenciaRemessa.setValueObject((EntityVO) ocorrenciaRemessaVO);

                                            if (ocorrencia.isRegistraLog()) {
                                                // Log prefix by record type: "E" is an entry, "B" a
                                                // settlement, and anything else an alteration naming
                                                // the changed field.
                                                String log = "E".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA " : "B".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "BAIXA " : "ALTERACAO " + ocorrenciaRemessaVO.asString("CAMPO") + " ";

                                                log = log + ("P".equals(ocorrencia.getAtualizaoRemessa()) ? "PROCESSADA" : "REJEITADA");

                                                String msg = String.format(log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s", new Object[]{
                                                        Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")});

                                                (new ProcessamentoRetornoHelper.LogEntry(15)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                            }
                                        }

                                    }

                                    if (ocorrencia.isRegistraLog()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(41)).oco(ocorrencia).getCamposMap().msg("Registra Log").save();
                                    }

                                    if (!ocorrencia.isOcorrenciaConfigurada()) {
                                        String msg = String.format("LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s",
                                                new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORBAIXA"), ocorrencia.getCodigo()});

                                        (new ProcessamentoRetornoHelper.LogEntry(9)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                    }
                                } catch (ProcessamentoRetornoHelper.CancelException e) {
                                    (new ProcessamentoRetornoHelper.LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    (new ProcessamentoRetornoHelper.LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                                    ProcessamentoRetornoHelper.this.possuiErro = true;
                                    if (TXLock.isDatabaseDeadLockException(e)) {
                                        deadLockError = e;
                                        qtdErrosDeadLock++;
                                    }
                                }
                                // Each NUFIN is counted once, whether it failed by exception or by
                                // a logged validation.
                                qtdErros += ProcessamentoRetornoHelper.this.possuiErro ? 1 : 0;
                            }
                            // Reset so the next occurrence creates its own grouping bank movement.
                            ocorrencia.setNuBcoTitAgrupados(null);
                            // The cause is kept only when every error was a deadlock, so the block can be redone
                            if (ProcessamentoRetornoHelper.this.isPrevia || qtdErros > 0) {
                                // Example: two failed titles, one by deadlock and one by
                                // validation, cancel the block with no cause attached. Preview
                                // cancels even when qtdErros is zero.
                                JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                                if (!ProcessamentoRetornoHelper.this.isPrevia && qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
                                    error.initCause(deadLockError);
                                }
                                throw error;
                            }
                        }
                    };

                    if (this.isPrevia) {
                        hnd.execWithFakeTX(blk);
                        continue;
                    }
                    hnd.execWithTX(blk);
                }
            } finally {
                JapeSession.close(hnd);
            }
        }
        // Emptied so the next group of lines starts a new queue.
        this.listaDeOcorrencias.clear();
    }

	/**
	 * Writes the file's nosso número on the title only when the title has none or a different one,
	 * is not renegotiated and is not a provision. The confirmation is logged even when nothing
	 * needed changing. Errors are logged, flagged in possuiErro and swallowed, except deadlocks,
	 * which verificarDeadLock rethrows.
	 */
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
						"this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?) AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'",
						new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO") }));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
				}
				String msg = String.format("ENTRADA CONFIRMADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
						mapDeCampos.get("VALORTITULO"));
				new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg).save();
			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DO NOSSO N\u00daMERO: NUFIN=%d, NOSSONUM= %s, %s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
						e.getMessage());
				new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg).save();
				possuiErro = true;
				verificarDeadLock(e);
				return;
			}
		}
	}

	/**
	 * Parses DATACREDITO as ddMMyy. A failure is logged as a conversion error and null is
	 * returned, which baixar treats as a missing date.
	 */
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception {
		Timestamp dataCredito = null;
		try {
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}
		return dataCredito;
	}

	/**
	 * Same as getDataCredito, for DATABAIXA.
	 */
	private Timestamp getDataBaixa(Ocorrencia ocorrencia) throws Exception {
		Timestamp dataBaixa = null;
		try {
			dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
		} catch (Exception e) {
			gravaErroConversao("Data da Baixa", "DataBaixa", ocorrencia);
		}
		return dataBaixa;
	}

	/**
	 * Unlike the two getters above, a bad date throws, which aborts the statement import block in
	 * persistir. Null passes through as null, and the time part is cleared.
	 */
	private Timestamp getDtLanc(String dtLanc) throws Exception {
		Timestamp dataLancamento = null;
		if (dtLanc != null) {
			try {
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch (Exception e) {
				throw new Exception("Erro ao formatar data de lan\u00e7amento");
			}
		}
		return dataLancamento;
	}

	/**
	 * Marks the title's bank movement as conciliated on the credit date. For grouped titles the
	 * shared NUBCO comes from the occurrence, and the session property records it after the first
	 * success so later titles of the group skip it. A missing title leaves nuBco null, and only
	 * the success log is written. Errors are logged and flagged; deadlocks are rethrown.
	 */
	private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception {
		BigDecimal nuBco = null;
		if (ocorrencia.getNuBcoTitAgrupados() != null) {
			nuBco = ocorrencia.getNuBcoTitAgrupados();
		} else {
			try {
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { ocorrencia.getNuFin() });
				nuBco = financeiroVO.asBigDecimal("NUBCO");
			} catch (FinderException e) {
				// título não encontrado: segue sem NUBCO
			}
		}
		try {
			// NUBCOs de títulos agrupados já conciliados nesta sessão
			ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList) JapeSession.getProperty("nubco.titulos.agrupados.conciliados",
					new ArrayList());
			if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
				// Only a movement still marked 'N' is updated, and only the first one found.
				Collection<?> movimentosBancarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentoBancario",
						"this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));
				if (!movimentosBancarios.isEmpty()) {
					PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity) movimentosBancarios.iterator()
							.next();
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
			String msg = String.format("ERRO NA CONCILIA\u00c7\u00c3O: NUFIN=%d, %s",
					ocorrencia.getNuFin().intValue(), e.getMessage());
			new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg).save();
			possuiErro = true;
			verificarDeadLock(e);
			return;
		}
		String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", nuBco == null ? "" : nuBco.toString());
		new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg).save();
	}

	/**
	 * Reads a money field given in cents and returns it with two decimals, unless a card title
	 * registered a fixed value for the occurrence's NUFIN. Example: "12345" gives 123.45 and "5"
	 * gives 0.05. An unparsable value is logged and counts as zero.
	 */
	private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo,
			Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;
		try {
			Map<String, BigDecimal> mcartao = mapDeCamposCartao.get(ocorrencia.getNuFin());
			if (mcartao != null && mcartao.containsKey(param)) {
				result = mcartao.get(param);
			} else {
				// valor no arquivo vem em centavos
				result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(mapDeCampos.get(param))
						.divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
			}
		} catch (NumberFormatException nfe) {
			gravaErroConversao(descricaoCampo, campo, ocorrencia);
			result = BigDecimal.ZERO;
		}
		return result;
	}

	/**
	 * Same conversion, used for log columns. A missing or invalid field yields zero, and the card
	 * map wins when the occurrence's NUFIN is registered there.
	 */
	private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = null;
		try {
			BigDecimal nufin = null;
			Map<String, BigDecimal> mcartao = null;
			if (ocorrencia != null) {
				nufin = ocorrencia.getNuFin();
			}
			if (nufin != null) {
				mcartao = mapDeCamposCartao.get(nufin);
				if (mcartao != null && mcartao.containsKey(campo)) {
					result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
				} else {
					result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
				}
			} else {
				result = BigDecimalUtil.getValueOrZero(getValueMapBigDecimalFloat(mapDeCampos, campo, ocorrencia));
			}
		} catch (NumberFormatException nfe) {
			result = BigDecimal.ZERO;
		}
		return result;
	}

    /**
     * Settles one title from the current line. It loads the title and decides which value counts
     * as the title value. It rejects missing dates and renegotiated or settled titles, then
     * spreads file values across grouped titles. It resolves the bank account, history and
     * operation type. Finally it either records a POLICB settlement for later, or computes
     * discount, interest, fine and fee and calls BaixaHelper. Validation failures are logged and
     * set possuiErro instead of throwing.
     */
    private void baixar (Ocorrencia ocorrencia) throws Exception {
        BigDecimal banco = BigDecimal.ZERO;
        // File amounts in cents become currency values; card titles take their registered values
        // instead.
        BigDecimal valorTitulo = BigDecimal.ZERO,valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA","Valor da Baixa","ValorBaixa",ocorrencia);
        BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS","Valor Juros","ValorJuros",ocorrencia);
        BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS","Valor Descontos","ValorDescontos",ocorrencia);
        BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA","Valor Multa","ValorMulta",ocorrencia);
        BigDecimal valorAbatimentosArq = BigDecimal.ZERO;

        Timestamp dataBaixa = getDataBaixa(ocorrencia), dataCredito = getDataCredito(ocorrencia);

        BigDecimal taxaAdminArq = BigDecimal.ZERO;
        DynamicVO financeiroVO = null;
        boolean temBaixaObrig = false;

        BigDecimal valorTotalTitulos = BigDecimal.ZERO;

        try {
            // A missing title is logged and ends this settlement with an error.
            financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{ocorrencia.getNuFin()});
        } catch (FinderException fe) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO NÃO ENCONTRADO.",
                                        ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"));

            new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg).save();
            possuiErro = true;

            return;
        }

        // With the flag set, the title's own VLRDESDOB is the title value, except for grouped
        // titles.
        if (obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
        } else {

            if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
                if(ocorrencia.possuiTitAgrupados) {
                    valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
                } else {
                    // Example: VLRDESDOB 100, VLRJURO 2, VLRMULTA 1 and a file value of 103.00
                    // match getValorTituloVO, so the title value becomes 100. Any other file value
                    // is used as it is.
                    valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
                    //Para os casos isolados, não considera o valor do juro e multa no valor de baixa, caso esteja indicando que é para manter.
                    // Caso for maior ou menor que o valor do titulo, vai considerar a baixa a que vem no arquivo, ja estara considerando os juros e multa que foi informado.
                    if(valorTitulo.doubleValue() == getValorTituloVO(financeiroVO)) {
                        valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO")).subtract(financeiroVO.asBigDecimal("VLRMULTA"));
                    }
                }
            } else {
                valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
            }
        }

        try {
            banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            gravaErroConversao("Banco","Banco",ocorrencia);
        }

        if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORABATIMENTOS")) != null) {
            valorAbatimentosArq = getValueParamListaDeCampos("VALORABATIMENTOS","Valor Abatimentos","ValorAbatimentos",ocorrencia);
        }

        // The settlement date is required; the credit date is required only when conciliation is
        // on.
        if (dataBaixa == null) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"))).save();
            possuiErro = true;

            return;
        }

        if (paramConciliaMovimentoBancario) {
            if (dataCredito == null) {
                new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                        String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"))).save();
                possuiErro = true;

                return;
            }
        }

        if (financeiroVO.asInt("RECDESP") == 0) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO RENEGOCIADO.",
                                  ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"))).save();
            possuiErro = true;

            return;
        }

        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            new LogEntry(30).oco(ocorrencia).getCamposMap().msg(
                    String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO JÁ BAIXADO.",
                                  ocorrencia.getNuFin().intValue(),mapDeCampos.get("NOSSONUMERO"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"))).save();
            possuiErro = true;

            return;
        }

        if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {
            taxaAdminArq = getValueParamListaDeCampos("TAXAADMIN","Taxa Administrativa","TaxaAdmin",ocorrencia);
        }

        //Titulos agrupados: distribui juros, multa, descontos, abatimentos e taxa do arquivo proporcionalmente ao valor de cada titulo;
        //o ultimo titulo do grupo recebe o restante.
        if (ocorrencia.isPossuiTitAgrupados()) {
            // Example: a file title value of 300 covers this title of 100, so proporcao is 33.33.
            // A file interest of 10 then gives this title round(10 × 0.3333) = 3.33, which is
            // added to the running sums. The last title gets 10 minus the previous sums, so the
            // parts add up to the file value. When all extras are zero, the title is settled for
            // its own value. valorTotalTitulos then holds the file's paid amount for the grouping
            // movement.
            valorTotalTitulos = valorTitulo;
            valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
            BigDecimal proporcao = BigDecimalUtil.getRounded(valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos,BigDecimalUtil.MATH_CTX),2);
            valorTotalTitulos = valorBaixaArq;
            if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0 && valorMultaArq.compareTo(BigDecimal.ZERO) == 0 && valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0 && taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {
                valorBaixaArq = valorTitulo;
            } else {
                if (ocorrencia.getUltNuFinAgrup() == null || ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {
                    valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
                    valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
                    valorDescontosArq = valorDescontosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
                    valorAbatimentosArq = valorAbatimentosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
                    taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());
                    valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                } else {

                    valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX)),2);
                    valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq);
                    //Guardar os valores dos proporcionais para os próximos
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos().add(valorDescontosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos().add(valorAbatimentosArq));
                    ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));
                }
            }
        }

        BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB"), vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC"),
                vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO"), vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA"),
                vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR"),vlrJuroNegocFin = BigDecimal.ZERO, vlrMultaNegocFin = BigDecimal.ZERO;

        //Deve-se ser verificado o parâmetro do helper, se tem que ser considerado
        // além os juros e multa negociado, para que não sejam gravado juros de bancos a maior.
        if(considerarJuroMultaNegociado){
            // Used only in the non-240 exact-match test further down.
            vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
            vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");
        }

        String strNossoNum = financeiroVO.asString("NOSSONUM");

        // Both lookups log a problem themselves and return zero or null instead of throwing; the
        // settlement then goes on with that value.
        BigDecimal codCtaBcoInt = getCodCtaBcoInt(banco,ocorrencia);
        BigDecimal codLancamento = getCodLancamento(financeiroVO.asBigDecimal("CODEMP"),financeiroVO.asInt("RECDESP"),ocorrencia);
        BigDecimal topBaixa = null;

        // Payables use their own operation type when the parameter is set.
        if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
            topBaixa = paramTopBaixaPag;
        } else {
            topBaixa = paramTopBaixaRec;
        }

        // Called here only for its log when no version of the operation type exists up to the
        // settlement date; the returned time is not used.
        getDataHoraTopBaixa(dataBaixa,topBaixa,ocorrencia);

        boolean correspondenteBancario = false;
        // Correspondent path for payables: the POLICB row for this nosso número and NUFIN must
        // carry exactly the paid amount. On a match, its DHBAIXA is set and the amount is added to
        // mapTitulosCorrespondenteBancario. The title itself is settled later by
        // atualizaCorrespondenteBancario, not by BaixaHelper here.
        if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                sqlPolicb2 = new NativeSql(jdbc);
                sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");
                sqlPolicb2.setReuseStatements(true);
                sqlPolicb2.setNamedParameter("NOSSONUM",mapDeCampos.get("NOSSONUMERO"));
                sqlPolicb2.setNamedParameter("NUFIN",financeiroVO.asBigDecimal("NUFIN"));

                sqlUpdatePolicb = new NativeSql(jdbc);
                sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");
                sqlUpdatePolicb.setReuseStatements(true);

                ResultSet rs = sqlPolicb2.executeQuery();
                
                if (rs.next()) {
                    // Valida se o valor da baixa informada no EDI "foi pago através do correspondente", é maior ou menor que o valor que está
                    // "no banco/correspondente" que teria de ser baixado.
                    if(BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")){
                        // A mismatch is logged and the method returns without settling.
                        new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do título.",rs.getString("NOSSONUM"))).save();
                        return;
                    }

                    sqlUpdatePolicb.setNamedParameter("NOSSONUM",rs.getBigDecimal("NOSSONUM"));
                    sqlUpdatePolicb.setNamedParameter("DHBAIXA",dataBaixa);
                    sqlUpdatePolicb.executeUpdate();
                    correspondenteBancario = true;

                    // Processamento de baixa do correpondente bancário
                    if (!mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {
                        TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();
                        titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setCodCtaBcoInt(codLancamento);
                        titulo.setDataBaixa(dataBaixa);
                        titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
                        titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
                        titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
                        titulo.setTopBaixa(topBaixa);
                        titulo.setDhtop(getDataHoraTopBaixa(dataBaixa,topBaixa,ocorrencia));
                        titulo.setCodCtaBcoInt(codCtaBcoInt);
                        titulo.setDataCredito(dataCredito);
                        titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                        mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);
                    } else {
                        TituloCorrespondenteBancario titulo = mapTitulosCorrespondenteBancario.get(financeiroVO.asBigDecimal("NUFIN"));
                        titulo.setValorBaixa(titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));
                    }

                }

                rs.close();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        if (!correspondenteBancario) {
            // Receivables get a mandatory discount from queParamAlfa for this nosso número and
            // date when DESCOBRIG has text. The discount is taken off the title value and, when
            // positive, used as the discount of the settlement.
            boolean hasDescAlfaNum = (financeiroVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(paramDescontoAlfa) != null);

            if (hasDescAlfaNum) {
                ResultSet pWs;

                queParamAlfa.setNamedParameter("NOSSONUM",strNossoNum);
                queParamAlfa.setNamedParameter("DATABAIXA",dataBaixa);

                pWs = queParamAlfa.executeQuery();

                if (pWs.next()) {
                    vlrDescFin = pWs.getBigDecimal(1);
                    valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo).subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
                    valorDescontosArq = vlrDescFin;

                    temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
                }

                pWs.close();
            }

            // The layout's CONFIGTAXAADMIN overrides the two fee parameters: "+" adds, "-"
            // subtracts, "N" does neither, and any other value keeps the parameters.
            DynamicVO retornoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",new Object[]{codLayoutInformadoUsuario});
            String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");

            //Se a configuração for vazio, considerará o parâmetro
            boolean somaTaxa = paramSomaTaxaBoleto;
            boolean subtraiTaxa = paramSubtraiTaxaBoleto;
            //Neste caso será considerado pela configuração contida no importador deste documento de retorno
            if ("+".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.TRUE;
                subtraiTaxa = Boolean.FALSE;
            } else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.FALSE;
                subtraiTaxa = Boolean.TRUE;
            } else if ("N".equalsIgnoreCase(configTaxaAdmin)) {
                somaTaxa = Boolean.FALSE;
                subtraiTaxa = Boolean.FALSE;
            }

            // Caso a configuração do importador seja para somar a taxa à baixa.
            if (somaTaxa && taxaAdminArq.doubleValue() != 0) {

                // For a single title, the fee is added to the paid amount and cleared, so it is
                // not booked as a fee as well. For grouped titles, this title's share is added,
                // and the full file fee raises valorTotalTitulos for the grouping movement.
                if (!ocorrencia.isPossuiTitAgrupados()) {
                    // Se a taxa existe, será somada ao valor da baixa
                    valorBaixaArq = valorBaixaArq.add(taxaAdminArq);

                    // Limpar o valor agora que não será tratado como taxa.
                    taxaAdminArq = BigDecimal.ZERO;
                    mapDeCampos.put("TAXAADMIN", null);

                } else {
                    // Retira As taxa para somar manualmente
                    BigDecimal taxaAdminTotal = null;
                    if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {
                        taxaAdminTotal = getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);
                    } else {
                        taxaAdminTotal = BigDecimal.ZERO;
                    }
                    // Se a taxa existe, será somada ao valor da baixa
                    valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
                    // Limpar o valor agora que não será tratado como taxa.
                    taxaAdminArq = BigDecimal.ZERO;

                    valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
                }
            } else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0){
                // Se a taxa existe, será deduzida ao valor da baixa
                valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
            }

            // Starting values; a positive mandatory discount is carried as the discount.
            double vlrJurosBaixa = 0, vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue(),
                    vlrTaxaAdmBaixa = 0, vlrMultaBaixa = 0;

            if (isFebraban) {
                // 240 files compare against the title value from the file. The title's stored
                // discount is dropped unless RECDESP is 0 and the two values are equal.
                vlrTitFin = valorTitulo;

                if (financeiroVO.asInt("RECDESP") != 0
                        || !valorTitulo.equals(valorBaixaArq)) {
                    //Desconsidera o valor de desconto inicial obtido do VLRDESC
                    vlrDescFin = BigDecimal.ZERO;
                }
            }

            // A payable paid exactly keeps the discount, interest, fine and card fee already on
            // the title. BigDecimal.equals also compares scale, so 100.0 and 100.00 are not equal
            // here.
            if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {
                vlrDescontoBaixa = vlrDescFin.doubleValue();
                vlrJurosBaixa = vlrJuroFin.doubleValue();
                vlrMultaBaixa = vlrMultaFin.doubleValue();
                vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
            } else if (isFebraban) {
                // 240 rules, in order: overpaid, partial settlement, exact match of title plus
                // file extras, underpaid. When overpaid, interest and fine come from a
                // HistoricoJuroMulta row with the same total; failing that, the mandatory-discount
                // rule applies; failing that, the whole excess is interest. Example: a title of
                // 100 paid with 105 gives interest 5.
                if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                    //Verifica se possui registro no histórico de juros e multas, e seta os valores.
                    Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta","this.NUFIN = ? AND this.VLRTOTAL = ?",new Object[]{financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq}));

                    if (!historicos.isEmpty()) {
                        DynamicVO historicoVO = (DynamicVO)historicos.iterator().next();

                        vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                        vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                    } else if (temBaixaObrig) {
                        valorTitulo = valorTitulo.add(vlrDescFin);
                        if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
                            vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo),2).doubleValue();
                        } else {
                            vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq),2).doubleValue();
                        }
                    } else {
                        vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();
                    }
                } else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {
                    // A partial payment that cannot even cover interest plus fine minus discount
                    // is rejected. Otherwise atualizaVlrDesdob splits the title so the original
                    // equals the paid amount, and the title is reloaded.
                    if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq.doubleValue()) {
                        String msg = String.format("ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.",
                                financeiroVO.asInt("NUFIN"),mapDeCampos.get("VALORTITULO"),mapDeCampos.get("VALORBAIXA"),vlrJuroFin.toString(),vlrMultaFin.toString(),vlrDescFin.toString());

                        new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN")).vlrTitulo(BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO"))).vlrBaixa(BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin)
                                .vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg).save();

                        possuiErro = true;
                        return;
                    } else if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).subtract(valorBaixaArq).doubleValue() > 0){
                        // The session property is set only around the split and removed in the
                        // finally.
                        try {
                            JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

                            atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq,ocorrencia);
                            financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                        } finally {
                            JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                        }
                    }
                } else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).doubleValue()) {
                    //Os descontos e abatimentos jogar na baixa como descontos
                    vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                    // Example: title 100, file interest 2, fine 1, discount 3, no abatement or
                    // fee, paid 100. This gives discount 3, interest equal to the title's plus 2,
                    // fine equal to the title's plus 1, and fee 0.
                    vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
                    vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
                    vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                } else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {
                    // Underpaid, without partial settlement: the shortfall becomes a discount.
                    // Example: a title of 100 paid with 97 gives 3.
                    vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();
                }
            } else {
                // Non-240 files: with this parameter, the whole difference between paid amount and
                // title (plus vendor, minus discount) is booked as interest. Example: a title of
                // 100 paid with 103 gives 3.
                if ((Boolean)MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")) {
                    vlrDescontoBaixa = vlrDescFin.doubleValue();
                    vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
                } else {
                    BigDecimal valorOutrosImpostos = getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));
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

                    // Exact expected amount: title + negotiated interest and fine + file interest
                    // and fine + vendor − discounts − abatements − fee + other taxes − retained
                    // taxes. Example: title 100, file interest 2, discount 1 and retained IRF 1.5
                    // give 99.50. A payment of 99.50 then books discount 1 and interest 2.
                    if (valorBaixaArq.doubleValue() == vlrTitFin.add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq).add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq).subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos).doubleValue()) {
                        vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
                        vlrJurosBaixa = valorJurosArq.doubleValue();
                        vlrMultaBaixa = valorMultaArq.doubleValue();
                        vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
                    } else if (valorBaixaArq.doubleValue() < vlrTitFin.add(vlrVendorFin).doubleValue()) {
                        // Below title plus vendor: a partial occurrence splits the title;
                        // otherwise the shortfall becomes a discount. Example: a title of 100 paid
                        // with 95 gives 5.
                        if (ocorrencia.isBaixaParcial()) {

                            try {
                                JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

                                atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq,ocorrencia);
                                financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{financeiroVO.asBigDecimal("NUFIN")});
                            } finally {
                                JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
                            }

                        } else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
                            vlrDescontoBaixa = vlrDescFin.doubleValue();
                            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue();
                        } else {
                            vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq).doubleValue();
                        }
                    } else {
                        // Above the title without an exact match: a HistoricoJuroMulta row with
                        // the same total supplies interest and fine, and otherwise the excess is
                        // interest.
                        Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoJuroMulta","this.NUFIN = ? AND this.VLRTOTAL = ?",new Object[]{financeiroVO.asBigDecimal("NUFIN"),valorBaixaArq}));
                        if (!historicos.isEmpty()) {
                            DynamicVO historicoVO = (DynamicVO)historicos.iterator().next();

                            vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
                            vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
                        } else {
                            vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin)).doubleValue();
                        }
                    }
                }
            }
            // montaDadosBaixa fills defaults for the title, and the fields set below override
            // them.
            BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
            DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa,false);

            baixaHelper.setBaixandoPeloEDI(true);

            dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
            dadosBaixa.getDadosBancarios().setConciliado(paramConciliaMovimentoBancario ? "S" : "N");
            dadosBaixa.getDadosBancarios().setDataConciliacao(paramConciliaMovimentoBancario ? dataCredito : null);
            dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
            dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
            dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
            dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);


            // Same due-date test as at the start. The fine comes from the title, and when interest
            // is positive the title's fine is taken out of it; for example, interest 5 and fine 2
            // give 3. Otherwise the title's interest is used.
            if(paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0){
                // SE ENTROU NESSE PARAMETRO DE PEGAR DIRETAMENTE DO FINANCEIRO O VALOR DA MULTA E JUROS, ENTAO ATRIBIU O VALORES
                vlrMultaBaixa = vlrMultaFin.doubleValue();

                if(vlrJurosBaixa > 0){
                    // CASO O VALOR DE JUROS SEJA MAIOR QUE 0, APENAS SUBTRAI A MULTA DO FINANCEIRO
                    vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
                } else {
                    // CASO CONTRARIO, USA O VALOR DE JUROS DO FINANCEIRO
                    vlrJurosBaixa = vlrJuroFin.doubleValue();
                }

            }
            // Caso o valor da multa seja maior que 0 ou nao esteja usando o parametro ManterJuroMultaRetornoEdi entao redefine o valor da multa
            if(!paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0){
                // With the parameter on, zero values leave the amounts that montaDadosBaixa
                // filled.
                dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
            }
            // Caso o valor de juros seja maior que 0 ou nao esteja usando o parametro ManterJuroMultaRetornoEdi entao redefine o valor da juros
            if(!paramManterJuroMultaRetornoEdi ||  vlrJurosBaixa > 0){
                dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);
            }



            // The first title of a group creates one bank movement for valorTotalTitulos and
            // stores its NUBCO on the occurrence. The other titles reuse it, and BaixaHelper is
            // told not to create its own movement.
            if (ocorrencia.isPossuiTitAgrupados()) {
                if (ocorrencia.getNuBcoTitAgrupados() == null) {
                    //Inclui o movimento bancário com o valor total do somatório dos títulos, será usado como agrupador.
                    MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa,new BigDecimal(dadosBaixa.getRecdesp()),valorTotalTitulos,dadosBaixa.getDadosBancarios().getCodLancamento(),dataBaixa,topBaixa,dataBaixa);

                    ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
                }
                dadosBaixa.setGerarMBCTitRecAgrupados(false);
                dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
            }

            // Card clones created in this run are settled without the file's nosso número.
            if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN"))) {
                dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : mapDeCampos.get("NOSSONUMERO"));
            }
            // BaixaHelper recomputes the total from the amounts above, the title value, other
            // taxes and the currency.
            dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa,financeiroVO.asDouble("VLRDESDOB"),dadosBaixa.getImpostos().getOutrosImpostos(),financeiroVO.asInt("CODMOEDA")));

            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // The procedure is set to "S" around the settlement and back to "N" in the finally, so
            // the flag is reset even when baixar fails.
            CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");

            try {
                callStpSetIgnoreOcorrBaixa.setString(1,"S");
                callStpSetIgnoreOcorrBaixa.execute();

                JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);
                baixaHelper.baixar(dadosBaixa);

                // Pending approvals do not raise possuiErro; they are only logged.
                Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();

                if (!liberacoes.isEmpty()) {
                    new LogEntry(30).oco(ocorrencia).getCamposMap().msg(String.format("ERRO: NUFIN=%d. Aguardando liberação para pagamento.",ocorrencia.getNuFin().intValue())).save();
                }


                // Reloaded so the log shows the discount, interest, fee and fine actually stored.
                financeiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[]{ocorrencia.getNuFin()});

                String msg = String.format("TÍTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s",ocorrencia.getNuFin().intValue(),vlrTitFin.toString(),
                                           valorBaixaArq.toString(),financeiroVO.asBigDecimalOrZero("VLRDESC").toString(),financeiroVO.asBigDecimalOrZero("VLRJURO").toString(),
                                           financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(),financeiroVO.asBigDecimalOrZero("VLRMULTA"));

                new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum : mapDeCampos.get("NOSSONUMERO"))
                           .nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq).vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC")).vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO"))
                           .vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC")).vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA")).dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento())
                           .dtCredito(dataCredito).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();



            } catch (Exception e) {
                // Errors are logged and flagged; only deadlocks propagate, so the redoable block
                // can retry.
                new LogEntry(35).oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format("ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s",
                                ocorrencia.getNuFin().intValue(),BigDecimalUtil.toCurrency(valorTitulo),mapDeCampos.get("VALORBAIXA"),e.getMessage())).save();

                possuiErro = true;

                verificarDeadLock(e);

            } finally {
                callStpSetIgnoreOcorrBaixa.setString(1,"N");
                callStpSetIgnoreOcorrBaixa.execute();
                callStpSetIgnoreOcorrBaixa.close();

                JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
            }
        }
    }

	/**
	 * Settles all open titles of a "PG" nosso número at once. It validates the dates and creates
	 * one bank movement for the file's paid amount. Then, when the number of open titles equals
	 * quantidadeTitulos from getListatNuFin, it marks each title as settled at VLRDESDOB −
	 * CARTAODESC with zero interest, discount and fine, linked to that movement.
	 */
	private void baixar2(BigDecimal nuFin, Ocorrencia ocorrencia) throws Exception {
		/*-----------------------------------------------------------------------------------------------------------------------
		 * INICIALIZA AS VARIAVEIS
		-------------------------------------------------------------------------------------------------------------------------*/
		BigDecimal banco = BigDecimal.ZERO;
		BigDecimal topBaixa = null;
		BigDecimal nuBco = null;
		BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		Timestamp dhTop = null;
		final Timestamp dataBaixa = getDataBaixa(ocorrencia);
		final Timestamp dataCredito = getDataCredito(ocorrencia);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * TRATA O CODIGO DO BANCO
		-------------------------------------------------------------------------------------------------------------------------*/
		try {
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
		} catch (NumberFormatException nfe) {
			gravaErroConversao("Banco", "Banco", ocorrencia);
		}
		
		if (dataBaixa == null) {
			final String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap().save();
			possuiErro = true;
			return;
		}
		
		if (paramConciliaMovimentoBancario && dataCredito == null) {
			final String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap().save();
			possuiErro = true;
			return;
		}
		
		// A missing title throws here, and the transaction block catches it as an error.
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
		
		// RECDESP -1 = DESPESA
		if ((financeiroVO.asInt("RECDESP") == -1) && (BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0)) {
			topBaixa = paramTopBaixaPag;
		} else {
			topBaixa = paramTopBaixaRec;
		}
		
		dhTop = getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CRIA O MOVIMENTO BANCARIO
		-------------------------------------------------------------------------------------------------------------------------*/
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		BigDecimal codCtaBcoInt = getCodCtaBcoInt(banco, ocorrencia);
		
		movimentoBancarioVO.setProperty("CODLANC", getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
		movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
		movimentoBancarioVO.setProperty("DTALTER", dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
		movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
		movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
		movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
		movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
		movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CONCILIA O MOVIMENTO BANCARIO SE FOR PARA CONCILIAR
		-------------------------------------------------------------------------------------------------------------------------*/
		if ((paramConciliaMovimentoBancario) || (ocorrencia.isConciliar())) {
			// Conciliation follows either the parameter or the occurrence's own flag.
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}
		
		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * BAIXA O TITULO.
		-------------------------------------------------------------------------------------------------------------------------*/
		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[]{mapDeCampos.get("NOSSONUMERO")}));
		
		// Example: QTDTIT 3 with only two titles still open settles none of them and logs the
		// line.
		if (financeiros.size() != quantidadeTitulos) {
			final String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", mapDeCampos.get("NOSSONUMERO"), valorBaixa);
			new LogEntry(17).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();
		} else if (!financeiros.isEmpty()) {
			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				
				PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO financeiroPersistentVO = (DynamicVO) persistentFianceiroEntity.getValueObject();
				
				// Example: VLRDESDOB 100 and CARTAODESC 2.50 give VLRBAIXA 97.50.
				financeiroPersistentVO.setProperty("VLRBAIXA", BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("VLRDESDOB")).subtract(BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("CARTAODESC"))));
				financeiroPersistentVO.setProperty("VLRJURO", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRDESC", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRMULTA", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("DHBAIXA", dataBaixa);
				financeiroPersistentVO.setProperty("CODTIPOPERBAIXA", topBaixa);
				financeiroPersistentVO.setProperty("DHTIPOPERBAIXA", dhTop);
				financeiroPersistentVO.setProperty("NUBCO", nuBco);
				financeiroPersistentVO.setProperty("CODUSUBAIXA", codUsuarioLogado);
				financeiroPersistentVO.setProperty("CODEMPBAIXA", financeiroPersistentVO.asBigDecimal("CODEMP"));
				financeiroPersistentVO.setProperty("DTALTER", dataHoraAlteracao);
				
				persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO);
				
				final String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
				new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();
			}
		}
	}

	/**
	 * Writes the title with the ignore-settlement-occurrence procedure set to "S", and resets it
	 * to "N" in the finally even when the write fails.
	 */
	private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		
		// Desliga o tratamento de ocorrencias de baixa enquanto o titulo e gravado
		CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
		try {
			callStpSetIgnoreOcorrBaixa.setString(1, "S");
			callStpSetIgnoreOcorrBaixa.execute();
			persistentFinanceiroEntity.setValueObject((EntityVO) financeiroVO);
		} finally {
			callStpSetIgnoreOcorrBaixa.setString(1, "N");
			callStpSetIgnoreOcorrBaixa.execute();
			callStpSetIgnoreOcorrBaixa.close();
		}
	}

	/**
	 * Settles one title accumulated from POLICB lines. It creates a bank movement for the
	 * accumulated amount, then sets the title's VLRDESDOB and VLRBAIXA to that amount with all
	 * extras zeroed. When the title's net value exceeds the amount, gerarDiferenca creates a new
	 * title for the rest; for example, net 150 and paid 100 give a title of 50. An already settled
	 * title is only logged, and only for non-240 files.
	 */
	private void baixarCorrespondenteBancario(TituloCorrespondenteBancario titulo, Ocorrencia ocorrencia) throws Exception {
		
		BigDecimal nuBco = null;
		BigDecimal newNuFin = null;
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CRIA O MOVIMENTO BANCARIO
		 -------------------------------------------------------------------------------------------------------------------------*/
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movimentoBancarioVO.setProperty("CODLANC", titulo.getCodLancBaixa());
		movimentoBancarioVO.setProperty("DTLANC", titulo.getDataBaixa());
		movimentoBancarioVO.setProperty("DTALTER", dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", titulo.getValorBaixa());
		movimentoBancarioVO.setProperty("CODTIPOPER", titulo.getTopBaixa());
		movimentoBancarioVO.setProperty("DHTIPOPER", titulo.getDhtop());
		movimentoBancarioVO.setProperty("CODCTABCOINT", titulo.getCodCtaBcoInt());
		movimentoBancarioVO.setProperty("RECDESP", titulo.getRecDesp());
		movimentoBancarioVO.setProperty("NUMDOC", titulo.getNumNota());
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", titulo.getHistorico());
		
		if (paramConciliaMovimentoBancario) {
			//Se conciliar sempre deve informar a data de conciliação.
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}
		
		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * BAIXA O TITULO
		 -------------------------------------------------------------------------------------------------------------------------*/
		isBaixaPolic = false;
		// isBaixaPolic was just reset, so gerarDiferenca moves POLICB rows only when the branch
		// below sets it.
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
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
			
			if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
				isBaixaPolic = true;
				BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
				
				try {
					// A failure here is logged, and the settlement continues without the remainder
					// title.
					newNuFin = gerarDiferenca(titulo.getNuFin(), valorDiferenca);
				} catch (Exception e) {
					final String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
					new LogEntry(18).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()).save();
				}
			}
			financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
			financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
			financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
			financeiroVO.setProperty("NUBCO", nuBco);
			financeiroVO.setProperty("NUFIN", titulo.getNuFin());
			financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
			financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
			
			persistBaixaFinanceiro(persistentFinanceiro, financeiroVO);
			// 240 files write no settlement log on this path.
			if (!isFebraban) {
				String strValor = null;
				
				if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
				} else {
					strValor = new StringBuilder(", V.TITULO=").append(titulo.getValorTitulo()).toString();
				}
				
				final BigDecimal nufin = titulo.getNuFin();
				final BigDecimal vlrTitulo = titulo.getValorTitulo();
				final BigDecimal vlrBaixa = titulo.getValorBaixa();
				final BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");
				final BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
				final BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC");
				final BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
				
				String msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
				new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta).save();
				
				// Sem titulo gerado (erro ja registrado acima) nao ha o que informar
				if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					// Logged only when gerarDiferenca returned a new NUFIN.
					BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
					msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
					new LogEntry(19).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca).save();
				}
				
			}
			
		} else {
			if (!isFebraban) {
				String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORBAIXA")));
				new LogEntry(31).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()).save();
				possuiErro = true;
			}
			
		}
	}

	/**
	 * Returns the DHALTER of the latest version of the operation type that is not later than the
	 * settlement date, for the DHTIPOPER columns. When no such version exists, it logs the problem
	 * and returns null.
	 */
	private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, Ocorrencia ocorrencia) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", new Object[]{topBaixa, dataBaixa});
		finder.setIgnoreEntityCriteria(true);
		
		Collection<?> topsBaixa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		if (!topsBaixa.isEmpty()) {
			return ((DynamicVO) topsBaixa.iterator().next()).asTimestamp("DHALTER");
		} else {
			String msg = String.format("Não encontramos a TOP \"%d\" ou ela foi cadastrada posterior a \"%s\".", topBaixa.intValue(), TimeUtils.formataDDMMYYYY(dataBaixa));
			new LogEntry(20).oco(ocorrencia).msg(msg).save();
			return null;
		}
	}

	/**
	 * Reads a history-code parameter; zero or absent returns zero without checks. A non-zero code
	 * must exist and have TIPLANC equal to tipo. Otherwise an exception names the parameter and
	 * the required kind: 1 means credit, any other value debit.
	 */
	private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
		BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter(parametroJava));
		if (result.intValue() != 0) {
			try {
				DynamicVO historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
				if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
					throw new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito" : "Débito"));
				}
			} catch (FinderException fe) {
				throw new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao));
			}
		}
		return result;
	}

    /**
     * Looks up the text of a rejection code, either generic (CODIGO 0) or tied to this layout,
     * sequence and occurrence. Example: code "A1" with description "X" and empty text gives "A1-X
     * \r\n". An unknown code gives an empty string, so it adds nothing to the message.
     */
    private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {
        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "Rejeicao",
                "this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
                new Object[]{
                        StringUtils.getNullAsEmpty(strCodRej),
                        ocorrencia.getCodigoLayout(),
                        ocorrencia.getSequenciaLayout(),
                        ocorrencia.getCodigo()
                }));
        if (!coll.isEmpty()) {
            DynamicVO vo = (DynamicVO) coll.iterator().next();
            return strCodRej + "-" + vo.asString("DESCRREJ") + " " + texto + "\r\n";
        }
        return "";
    }

    /**
     * CONTA2 is the account plus its digit as read, and CONTADIGITO is the same without leading
     * zeros. Example: "00012345" and "6" give "000123456" and "123456". getCodCtaBcoInt compares
     * both forms.
     */
    private void processaCamposConta() {

        String conta = StringUtils.getNullAsEmpty(mapDeCampos.get("CONTA")).trim() + StringUtils.getNullAsEmpty(mapDeCampos.get("DIGITODACONTA")).trim();
        mapDeCampos.put("CONTA2", conta);

        // remove os zeros a esquerda da conta
        Pattern p = Pattern.compile("^0*(.*)$");
        Matcher m = p.matcher(conta);

        if (m.find()) {
            conta = m.group(1).trim();
        }

        mapDeCampos.put("CONTADIGITO", conta);

    }

    /**
     * Chooses the bank-history code for the settlement. The payables parameter is used when set,
     * otherwise the receivables one. It is accepted only when its TIPLANC matches the side (-1
     * payables, 1 receivables); otherwise the company's financial preferences supply CODLANCBCOPAG
     * or CODLANCBCOREC. Missing records count as null, and a zero or null result is logged with
     * the company code and returned.
     */
    private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        BigDecimal codLanc = null;
        DynamicVO historicoBancarioVO = null;
        DynamicVO empresaFinanceiroVO = null;

        if (recDesp == -1 && BigDecimalUtil.getValueOrZero(this.paramCodLancBaixaPag).intValue() != 0) {
            codLanc = this.paramCodLancBaixaPag;
        } else {
            codLanc = this.paramCodLancBaixaRec;
        }

        // registros ausentes sao tratados como nulos
        try {
            historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{codLanc});
        } catch (FinderException e) {
        }

        try {
            empresaFinanceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
        } catch (FinderException e) {
        }

        // usa o historico do parametro se o tipo de lancamento confere, senao o das preferencias da empresa
        if (recDesp == -1) {
            if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == -1) {
                result = codLanc;
            } else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
            }
        } else if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == 1) {
            result = codLanc;
        } else if (empresaFinanceiroVO != null) {
            result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
        }

        if (BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
            String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.",
                    Integer.valueOf(codEmp.intValue()));
            new LogEntry(21).oco(ocorrencia).msg(msg).save();
        }

        return result;
    }

    /**
     * Finds the internal bank account from the line, trying in order: client number with bank,
     * then account digits with agency and bank, then agreement number. Only active accounts in
     * currency 0 qualify. The first match's CODCTABCOINT is returned; no match is logged and
     * returns zero.
     */
    private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        StringBuffer whereConta = new StringBuffer();
        Object[] parametros = null;
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
            whereConta.append(" this.CODBCO = ? ");
            whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");
            parametros = new Object[]{mapDeCampos.get("BANCO"), mapDeCampos.get("NUMCLIENTE"), mapDeCampos.get("NUMCLIENTE")};
        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) != null) {
            // compara com a conta sem zeros a esquerda (LIKE) ou com a conta completa
            whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
            // 'NULL' in the third parameter turns the agency test off, and a bank of 0 in the
            // fifth turns the bank test off.
            whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
            whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");

            parametros = new Object[6];

            if (!isFebraban && (banco.intValue() == 748)) {
                // Non-240 files of bank 748 match the account as a prefix, for example "123456%".
                parametros[0] = mapDeCampos.get("CONTADIGITO") + "%";
            } else {
                parametros[0] = mapDeCampos.get("CONTADIGITO");
            }

            // Independente do banco usado ou se é e não febraban
            parametros[1] = mapDeCampos.get("CONTA2");

            if (banco.intValue() == 409) {
                // Bank 409 allows one extra agency character, so "1234_" matches "12345". Non-240
                // banks 0 and 237 use the agency as a prefix.
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA") + "_";
            } else if (!isFebraban && (banco.intValue() == 0 || banco.intValue() == 237)) {
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA") + "%";
            } else if (!isFebraban && banco.intValue() == 748 &&
                    StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) == null) {
                parametros[3] = "NULL";
                parametros[2] = "NULL";
            } else {
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA");
            }

            parametros[5] = banco;
            parametros[4] = banco;

        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) != null) {

            // Bank 104 accepts the agreement either exactly or with one extra character.
            if (banco.intValue() == 104) {
                whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
                whereConta.append(" AND this.CODBCO = " + 104 + "");

                parametros = new Object[]{mapDeCampos.get("CONVENIO").trim() + "_", mapDeCampos.get("CONVENIO").trim()};
            } else {
                whereConta.append(" this.CONVENIO = ? ");
                parametros = new Object[]{mapDeCampos.get("CONVENIO")};
            }
        } else {
            String msg = "Conta bancária não encontrada.";
            new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap().save();
        }

        // Appended to whichever clause was built above.
        whereConta.append(" AND this.ATIVA = 'S' ");
        whereConta.append(" AND this.CODMOEDA = 0 ");

        FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

        if (coll.isEmpty()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
                String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s",
                        mapDeCampos.get("BANCO"), mapDeCampos.get("NUMCLIENTE"));

                new LogEntry(23).oco(ocorrencia).msg(msg).save();
            } else {
                String msg = String.format("Conta bancária não encontrada. Banco: %d, Agência: %s" +
                                (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + mapDeCampos.get("CONTADIGITO")) +
                                (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + mapDeCampos.get("CONVENIO")),
                        Integer.valueOf(banco.intValue()), mapDeCampos.get("AGENCIA"));

                new LogEntry(23).oco(ocorrencia).msg(msg).save();
            }
        } else {
            DynamicVO contaVO = (DynamicVO) coll.iterator().next();
            result = contaVO.asBigDecimal("CODCTABCOINT");
        }

        return result;
    }

    /**
     * Splits a partially paid title so the original holds exactly the paid amount and a clone
     * holds the rest. Example: VLRDESDOB 100, VLRVENDOR 0 and 40 paid give a factor of 0.6, a
     * first estimate of 60 that the difference step corrects to 40, and a new title of 60. The
     * original and the new title may receive the configured title types, and a freight adjustment
     * pair links them.
     */
    private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {
        // lendo financeiro
        PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
        DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

        // calculando percentual que deve ser mantido no financeiro original
        BigDecimal dobPercentual = BigDecimal.ONE.subtract(valorBaixa.divide(
                financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")),
                new MathContext(8, RoundingMode.HALF_UP)));

        // realizando divisões proporcionais
        BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
        BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");
        // MathContext(2) keeps two significant digits, so the estimate can be coarse; the
        // difference step below still makes VLRDESDOB + VLRVENDOR equal valorBaixa.
        financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));
        financeiroVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

        // encontrando diferença
        BigDecimal vlrDiferenca = valorBaixa.subtract(financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")));
        // The correction goes to the vendor part when that part is positive, otherwise to the
        // title value.
        if (vlrDiferenca.doubleValue() != 0) {
            // adicionando a diferenca ao campo com valor
            if (financeiroVO.asDouble("VLRVENDOR") > 0) {
                financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
            } else {
                financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
            }
        }

        // calculando o valor a ser gerado no novo financeiro
        vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
        // What remains of each part goes to the new title; nothing is created when neither
        // remainder is positive.
        vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));

        if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0) {
            financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
        }

        persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

        if (vlrDesdob.doubleValue() > 0 || vlrVendor.doubleValue() > 0) {
            DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

            if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0) {
                newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
            }

            // desmarcando as informacoes de baixa
            newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
            newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);

            // definido os valores a gerar
            newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
            newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

            PersistentLocalEntity persistentLocalNewFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
            newFinanceiroVO = (DynamicVO) persistentLocalNewFinanceiro.getValueObject();

            String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", Integer.valueOf(newFinanceiroVO.asBigDecimal("NUFIN").intValue()), vlrDesdob.toString());
            new LogEntry(24).oco(ocorrencia).nufin(newFinanceiroVO.asBigDecimal("NUFIN")).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg).save();

            gravarAcertoOrdemCarga(nuFin, newFinanceiroVO.asBigDecimal("NUFIN"));
        }
    }

    /**
     * Copies a title into a fresh default instance and clears settlement, nosso número, bank
     * movement, references and key, so createEntity gives the copy a new NUFIN as an open title.
     */
    private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {
        DynamicVO newFinanceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
        ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);

        // campos zerados/nulos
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
     * Creates a title from the line and the occurrence configuration. The due date serves as
     * negotiation, movement and due date, and the operation type is the version valid at the
     * settlement date. RECDESP is -1 when CREDITODEBITO is "D" and 1 otherwise, and the value
     * comes from VALORTITULO in cents. The history is HISTORICO, else "Número do Documento" plus
     * NUMDOC and COMPLNUMDOC, else empty. Returns the new NUFIN.
     */
    private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia) throws Exception {
        Timestamp dataVencimento = TimeUtils.toTimestamp(mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
        Timestamp dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
        Timestamp dhAlterTOP = null;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        String numDoc = StringUtils.getNullAsEmpty(String.valueOf(mapDeCampos.get("NUMDOC")) + mapDeCampos.get("COMPLNUMDOC")).trim();

        valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

        FinderWrapper finderTipoOperacao = new FinderWrapper("TipoOperacao",
                "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
                new Object[]{ocorrencia.getCodTipOper(), dataBaixa});

        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(finderTipoOperacao);
        if (!coll.isEmpty()) {
            DynamicVO topVO = (DynamicVO) coll.iterator().next();
            dhAlterTOP = topVO.asTimestamp("DHALTER");
        }

        PersistentLocalEntity persistentFinanceiro;
        DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

        financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
        financeiroVO.setProperty("NUMNOTA",
                StringUtils.getEmptyAsNull(mapDeCampos.get("NUMERONOTA")) == null ?
                        BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("NUMERONOTA").trim()));
        financeiroVO.setProperty("DTNEG", dataVencimento);
        financeiroVO.setProperty("DHMOV", dataVencimento);
        financeiroVO.setProperty("DTVENC", dataVencimento);
        financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
        financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
        financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
        financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        financeiroVO.setProperty("VLRDESDOB", valorTitulo);
        financeiroVO.setProperty("RECDESP", "D".equals(mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
        financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
        financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
        financeiroVO.setProperty("HISTORICO",
                StringUtils.getEmptyAsNull(mapDeCampos.get("HISTORICO")) != null ?
                        (String) mapDeCampos.get("HISTORICO") : StringUtils.getEmptyAsNull(numDoc) != null ?
                        "Número do Documento: " + numDoc : "");

        persistentFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

        return financeiroVO.asBigDecimal("NUFIN");
    }

    /**
     * Copies the title type, cost center and nature from the occurrence only when each is
     * positive, keeping the title's own values otherwise.
     */
    private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
        PersistentLocalEntity persistentFinanceiroVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{ocorrencia.getNuFin()});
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

        persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
    }

	/**
	 * Logs each missing field but does not stop; later steps fail or skip on their own. A
	 * settlement needs a bank, an agency (not for bank 748 or client-number lines), an account or
	 * agreement in 240 files, all money fields, both dates and, in other files, the occurrence
	 * code.
	 */
	private void validarCampos(Ocorrencia ocorrencia) throws Exception {

		String msg = null;

		if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
			msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
			new LogEntry(25)
					.oco(ocorrencia)
					.msg(msg)
					.save();
		}

		// Verifica se tem Nosso Número ou Número do Titulo em Aberto

		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null &&
				StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null && StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
			gravarErroCampo("Nosso Número/Número no Financeiro", "NossoNumero", ocorrencia);
		}

		if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
			gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
		}
		// Verifica se Ocorrência exige dados para baixa
		if (ocorrencia.isBaixar()) {

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
				gravarErroCampo("Banco", "Banco", ocorrencia);
			}

			boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
			// Sicredi (748) dispensa a agência
			boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
			boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;

			if (!temAgencia && !ehSicredi && !temNumcliente) {
				gravarErroCampo("Agência", "Agencia", ocorrencia);
			}

			/*
			 * Quando isFebraban, a Conta é obrigatória se não houver convênio.
			 */
			if (isFebraban) {

				if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null &&
						StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
					gravarErroCampo("Conta", "Conta", ocorrencia);
				}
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
	 * Builds the occurrence. With a configuration row, the flags come from its S/N columns,
	 * settlement includes partial settlement, and the layout may supply SQL for the NUFIN. Without
	 * one, a 240 file decides by CODMOV (6, 9 and 17 settle; 2 confirms the entry; 3, 26 and 30
	 * reject), and other files decide by the occurrence parameters. The description is then chosen
	 * from those flags, and logging is on.
	 */
	private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
		Ocorrencia ocorrencia = new Ocorrencia();
		if (ocorrenciaVO != null) {
			ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
			ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
			ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
			ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
			ocorrencia.setBaixar("S".equals(ocorrenciaVO.asString("BAIXAR"))
					|| "S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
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
			ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));

			ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
			ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
			ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
			ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));

		} else {
			ocorrencia.setReportar(false);
			ocorrencia.setInterromper(false);
			int codMov=0;
			if (isFebraban) {
				try {
					codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
				} catch(NumberFormatException e) {
					gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
				}
								
				ocorrencia.setCodigo(mapDeCampos.get("CODMOV"));
				// An unparsable CODMOV is logged and stays 0, which matches none of the codes.
				ocorrencia.setBaixar(codMov == 6 || codMov == 9 || codMov == 17);
				ocorrencia.setRegistrarNossonum(codMov == 2);
				ocorrencia.setEntradaRejeitada(codMov == 3 || codMov == 26 || codMov == 30);
			} else {
				ocorrencia.setCodigo(mapDeCampos.get("OCORRENCIA"));
				ocorrencia.setBaixar(StringUtils.getNullAsEmpty(paramStrCodsOcoBaixa)
						.indexOf(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))) > 0);

				ocorrencia.setRegistrarNossonum(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))
						.equals(this.paramStrCodEntConf));

				ocorrencia.setEntradaRejeitada(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))
						.equals(this.paramStrCodEntRej));
			}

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
			ocorrencia.setOcorrenciaConfigurada(ocorrencia.isBaixar() && ocorrencia.isRegistrarNossonum()
					&& ocorrencia.isEntradaRejeitada());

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
	 * Returns the layout's SP_CHAMADA text when USASQLNUFIN is 'S', else null. getListatNuFin then
	 * runs that text as SQL with every field bound by name.
	 */
	private String getSqlNufin(BigDecimal codLayout) throws Exception {

		String result = null;

		Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
				"this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[] { codLayout }));

		if (!retornos.isEmpty()) {
			DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
			result = retornoVO.asString("SP_CHAMADA");
		}

		return result;
	}

	/**
	 * Logs a missing field with status 26 against the occurrence's line.
	 */
	private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
		String msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo,
				campo, ocorrencia.getNroLinha());
		new LogEntry(26)
				.oco(ocorrencia)
				.msg(msg)
				.save();
	}

	/**
	 * Logs a conversion error with status 27; the callers decide the fallback value.
	 */
	private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {

		String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
		new LogEntry(27)
				.oco(ocorrencia)
				.msg(msg)
				.save();
	}

	// Valor informado em centavos, devolvido com duas casas decimais
	private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia)
			throws Exception {
		// A missing field returns null, and an invalid one is logged and also returns null.
		BigDecimal result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				try {
					result =
							BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(map.get(campo)).
									divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
				} catch(Exception e) {
					gravaErroConversao(campo, campo, ocorrencia);
				}	
			}
		}

		return result;
	}

	/**
	 * A null map or field gives null; otherwise the trimmed text.
	 */
	private String getValueMapString(Map<String, String> map, String campo) {
		String result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				result = map.get(campo).trim();
			}
		}

		return result;
	}

	/**
	 * Parses ddMMyy. Empty text gives null, and a bad value is logged and gives null.
	 */
	private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia)
			throws Exception {
		Timestamp result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				String sdata = map.get(campo).trim();
				if (StringUtils.getEmptyAsNull(sdata) != null) {
					try {
						result = TimeUtils.toTimestamp(sdata, "ddMMyy");
					} catch (Exception e) {
						gravaErroConversao(campo, campo, ocorrencia);
					}
				}
			}
		}

		return result;
	}

	// Exclui o log da ocorrência; nufinLog, quando informado, prevalece sobre o NUFIN da ocorrência
	private void deleteLog(String msg, Ocorrencia ocorrencia, BigDecimal nufinLog) throws Exception {
		// Builds the same key values as LogEntry.save and runs deleteLog; save calls this right
		// before its insert. A nufinLog argument replaces the occurrence's NUFIN.
		BigDecimal nuFin = BigDecimal.ZERO;
		String codOcorrencia = " ";
		String descricaoOco = "<ocorrência sem descr.>";
		BigDecimal nroLinha = BigDecimal.ZERO;

		if (ocorrencia != null) {

			nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
			codOcorrencia = StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null ? " "
					: ocorrencia.getCodigo();
			descricaoOco = StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>"
					: ocorrencia.getDescricao();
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

	/**
	 * True when the layout defines at least one identifier, which switches line typing and segment
	 * search to identifier matching.
	 */
	private boolean temIdentificadores() {
		if (identificadores.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first identifier, in load order, whose fields all match the line, or null.
	 * Identificador.equals(String) is an overload, not Object.equals.
	 */
	private Identificador getIdentificador(String linha) {
		Iterator<Identificador> iterator = identificadores.iterator();

		while (iterator.hasNext()) {

			Identificador identificador = iterator.next();
			Iterator<CampoIdentificador> iterator2 = identificador.camposIdentificadores.iterator();

			while (iterator2.hasNext()) {

				CampoIdentificador identificador1 = iterator2.next();
			}
			if (identificador.equals(linha)) {
				return identificador;
			}
		}

		return null;
	}

    /**
     * Runs the layout's stored procedure for the current record, or falls back to the occurrence
     * path. The first call for a layout reads SP_CHAMADA. If it is empty, processarOcorrencias
     * runs; otherwise the "&NAME" tokens become positional "?" parameters, both forms are cached,
     * and the method calls itself once. Later calls execute the procedure in its own transaction
     * with the ignore-settlement flag set, bind each field as text, and log whether the title
     * ended up settled. A null layout does nothing.
     */
    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia) throws Exception {
        if (codLayout != null) {
            if (mapCallableStatement.containsKey(codLayout)) {
                if (mapParametrosCallableStatement.get(codLayout).size() > 0) {
                    JapeSession.SessionHandle hnd = null;
                    final FinalWrapper<String> tituloInfo = new FinalWrapper<String>();
                    try {
                        hnd = JapeSession.open();
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                JdbcWrapper j = null;
                                CallableStatement callStpSetIgnoreOcorrBaixa = null;
                                try {
                                    j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                                    j.openSession();
                                    callStpSetIgnoreOcorrBaixa = j.getConnection()
                                            .prepareCall("{call " + "STP_SET_IGNORE_OCORR_BAIXA" + "(?)}");
                                    String sStpParameter = "S";
                                    callStpSetIgnoreOcorrBaixa.setString(1, sStpParameter); // Seta valor para true
                                    callStpSetIgnoreOcorrBaixa.execute();

                                    String proc = (String) mapCallableStatement.get(codLayout);
                                    CallableStatement cstmt = j.getConnection().prepareCall(proc);

                                    int parameterIndex = 1;
                                    BigDecimal nuFin = null;
                                    String nossoNum = null;

                                    Map<String, String> parametrosProcedure = new HashMap();
                                    // Parameters are bound in the order in which their tokens
                                    // appeared in SP_CHAMADA.
                                    Iterator<String> ite = ((Collection) mapParametrosCallableStatement.get(codLayout))
                                            .iterator();
                                    while (ite.hasNext()) {
                                        String parametro = ite.next();
                                        if ("NOSSONUMERO".equals(parametro)) {
                                            nossoNum = (String) mapDeCampos.get(parametro);
                                        }
                                        if ("NUFIN".equals(parametro)) {
                                            String sNufin = (String) mapDeCampos.get(parametro);
                                            if (sNufin != null) {
                                                try {
                                                    // Keeps only the digits; for example, "00123-4"
                                                    // gives 1234. A value without digits leaves nuFin
                                                    // null.
                                                    nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));
                                                } catch (Exception localException) {
                                                }
                                            }
                                        }
                                        String pValue = (String) mapDeCampos.get(parametro);
                                        cstmt.setString(parameterIndex, pValue);
                                        parametrosProcedure.put(parametro, pValue);

                                        parameterIndex++;
                                    }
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

                                    qtdProcCall += 1;
                                    cstmt.execute();
                                    nossoNum = StringUtils.getEmptyAsNull(nossoNum);
                                    // Without a NUFIN or a nosso número nothing can be checked, so
                                    // the call is only logged.
                                    if ((nuFin == null) && (nossoNum == null)) {
                                        new ProcessamentoRetornoHelper.LogEntry(40).oco(ocorrencia)
                                                .msg("Processado pela procedure: " + proc
                                                        + " com parâmetros e valores: " + bufTituloInfo.toString())
                                                .save();
                                    } else {
                                        // -1 is passed when the bank is not used or cannot be
                                        // parsed.
                                        BigDecimal codBco = BigDecimal.valueOf(-1L);
                                        if (usarBancoJuntoComNossoNumero) {
                                            try {
                                                codBco = StringUtils.getEmptyAsNull(
                                                        (String) mapDeCampos.get("BANCO")) == null ? codBco
                                                        : BigDecimalUtil
                                                                .valueOf((String) mapDeCampos.get("BANCO"));
                                            } catch (Exception localException1) {
                                            }
                                        }
                                        queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
                                        queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
                                        queBaixadoProc.setNamedParameter("PCODBCO", codBco);
                                        ResultSet rs = queBaixadoProc.executeQuery();
                                        if (rs.next()) {
                                            rs.getInt("QTDGERAL");
                                            int qtdBaixados = rs.getInt("QTDBAIXADOS");
                                            // A positive QTDBAIXADOS logs the line as settled by
                                            // the procedure; otherwise it is logged as processed
                                            // only.
                                            if (qtdBaixados > 0) {
                                                new ProcessamentoRetornoHelper.LogEntry(16).oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Baixado pela procedure: "
                                                                + proc + ")")
                                                        .nufin(nuFin).nossoNum(nossoNum).save();
                                            } else {
                                                new ProcessamentoRetornoHelper.LogEntry(40).oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Processado pela procedure: "
                                                                + proc + ")")
                                                        .save();
                                            }
                                        }
                                        rs.close();
                                    }
                                    // Preview runs still execute the procedure and write the log;
                                    // the block then cancels its transaction.
                                    if (isPrevia) {
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                } finally {
                                    if (callStpSetIgnoreOcorrBaixa != null) {
                                        String sStpParameter = "N";
                                        callStpSetIgnoreOcorrBaixa.setString(1, sStpParameter);
                                        callStpSetIgnoreOcorrBaixa.execute();
                                        callStpSetIgnoreOcorrBaixa.close();
                                    }
                                    JdbcWrapper.closeSession(j);
                                }
                            }
                        });
                    } catch (Exception e) {
                        StringBuffer buf = new StringBuffer();
                        if (tituloInfo.getWrapperReference() != null) {
                            buf.append((String) tituloInfo.getWrapperReference());
                            buf.append("\n");
                        }
                        buf.append(e.getMessage());
                        new ProcessamentoRetornoHelper.LogEntry(36).oco(ocorrencia).msg(buf.toString()).save();
                    } finally {
                        JapeSession.close(hnd);
                    }
                } else {
                    new ProcessamentoRetornoHelper.LogEntry(28).oco(ocorrencia)
                            .msg("Nenhum parâmetro foi encontrado !").save();
                }
            } else {
                DynamicVO retorno = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
                        new Object[] { codLayout });
                StringBuffer storeProcedure = new StringBuffer(
                        StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
                if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
                    // Example: "STP_X &NUFIN, &VALORBAIXA" becomes "{call STP_X (&NUFIN,
                    // &VALORBAIXA)}" and then "{call STP_X (?, ?)}", with the parameters NUFIN and
                    // VALORBAIXA. Each name missing from the field map is logged. The matcher
                    // restarts after each replacement because the text has changed.
                    Collection<String> parametros = new ArrayList();
                    // Converte a chamada configurada (&PARAM) em chamada JDBC com parâmetros posicionais
                    storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");
                    Matcher m = Pattern.compile("&\\b\\w+\\b", 42).matcher(storeProcedure);
                    while (m.find()) {
                        String pName = m.group();
                        pName = pName.substring(1).toUpperCase();
                        parametros.add(pName);
                        if (!mapDeCampos.containsKey(pName)) {
                            String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = "
                                    + pName + ".";
                            new ProcessamentoRetornoHelper.LogEntry(29).oco(ocorrencia).msg(msg).save();
                        }
                        storeProcedure.replace(m.start(), m.end(), "?");
                        m.reset();
                    }
                    mapParametrosCallableStatement.put(codLayout, parametros);
                    mapCallableStatement.put(codLayout, storeProcedure.toString());

                    executaStoredProcedure(codLayout, ocorrencia);
                    return;
                }
                // A layout without a procedure processes the queued occurrences instead.
                processarOcorrencias();
            }
        }
    }

    @Deprecated
    private void enviarErrosPorEmail() throws Exception {
    }

    /**
     * Reloads the segment set for a detail line and returns the layout used for the procedure.
     * With identifiers, it loads the children of the matching identifier's parent and returns the
     * user's layout. Without, it finds the user-layout row whose TITULO matches the segment text,
     * loads the children of that row's parent, and returns the parent code, or null when nothing
     * matches.
     */
    private BigDecimal mudaSegmento(String linha) throws Exception {
        BigDecimal result = null;
        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                result = identificador.getCodigoPai();
                mudaSegmento(result);
            }
            result = codLayoutInformadoUsuario;
        } else {
            String segmento = getSegmento(linha, isFebraban);
            Collection<?> retorno = dwfEntityFacade
                    .findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
                            "this.CODIGO = ? AND this.TITULO LIKE ?",
                            new Object[] { codLayoutInformadoUsuario, segmento }));

            if (!retorno.isEmpty()) {
                result = ((DynamicVO) retorno.iterator().next()).asBigDecimal("CODPAI");
                mudaSegmento(result);
            }
        }
        return result;
    }

    /**
     * Finds the segment slot of a line. With identifiers, it is the slot whose code equals the
     * matching identifier's code, or -1. Without, it is the position of the segment text inside
     * segmentos, and Math.abs turns a not-found -1 into 1.
     */
    private int getIndiceSegmento(String linha) {
        int result = -1;
        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                for (int i = 0; i < 10; i++) {
                    if (BigDecimalUtil.getValueOrZero(listaSegmentos[i])
                            .intValue() == identificador.getCodigo().intValue()) {
                        result = i;
                        break;
                    }
                }
            }
        } else {
            result = Math
                    .abs(StringUtils.getNullAsEmpty(segmentos).indexOf(getSegmento(linha, isFebraban)) + 0);
        }
        return result;
    }

    /**
     * In 240 files the segment text is "#3" followed by the 14th character of the line; in other
     * files it is the transaction-record parameter.
     */
    private String getSegmento(String linha, boolean isFebraban) {
        String result = "";
        if (isFebraban) {
            result = "#3" + StringUtils.copy(linha, 14, 1);
        } else {
            result = paramStrCodRegTrans;
        }
        return result;
    }

    /**
     * Empties the slots and the segment text, then fills them with the active children of codPai
     * in CODIGO order, seeding each child's fields with "0" where they are missing. totalSegmentos
     * ends as the number of children loaded.
     */
    private void mudaSegmento(BigDecimal codPai) throws Exception {
        for (int i = 0; i < 10; i++) {
            listaSegmentos[i] = null;
        }
        segmentos = "";
        totalSegmentos = 0;
        FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario",
                "this.CODPAI = ? AND this.ATIVO = 'S'", new Object[] { codPai });
        finder.setOrderBy("this.CODIGO");
        Collection<?> retornoPai = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        int indice = 0;
        for (Iterator<?> ite = retornoPai.iterator(); ite.hasNext();) {
            DynamicVO retorno = (DynamicVO) ite.next();
            listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");
            criaVariaveis(listaSegmentos[indice]);
            if (!temIdentificadores()) {
                String segmentos = this.segmentos;
                this.segmentos = (segmentos + StringUtils.copy(retorno.asString("TITULO"), 1, 3));
            }
            indice++;
        }
        totalSegmentos = indice;
    }

    /**
     * Adds each field name of the layout to the map with "0" when it is not there yet, so later
     * lookups find a value; existing values are kept.
     */
    private void criaVariaveis(BigDecimal codLayout) throws Exception {
        queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = queLayout.executeQuery();
        while (rs.next()) {
            if (!mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
                mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
            }
        }
    }

    /**
     * Buffers statement lines for reconciliation and writes them together. Each buffered line is a
     * copy of the field map. persistir creates one import header and one ExtratoBancario row per
     * line in a single transaction block, all sharing the header's NUIMPORT.
     */
    private class ArquivoConciliacaoExtratoBancario {
        private EntityFacade dwfEntityFacade;
        private String hashArquivo;
        private String nomeArquivo;
        private Collection<Map<String, String>> linhas;
        private BigDecimal numeroImportacao;

        public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo,
                String hashArquivo) {
            this.dwfEntityFacade = dwfEntityFacade;
            this.linhas = new ArrayList();
            this.hashArquivo = hashArquivo;
            this.nomeArquivo = nomeArquivo;
        }

        public void adicionarLinha(Map<String, String> linha) throws Exception {
            this.linhas.add(linha);
        }

        /**
         * An empty buffer throws, reporting that the file does not fit the layout. Only fields
         * whose names match a property of ExtratoBancario are copied. DTLANC is parsed by
         * getDtLanc, and the DAO converts the others to their column types.
         */
        private void persistir() throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        if (linhas.size() == 0) {
                            throw new Exception(
                                    "Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário.");
                        }
                        DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) dwfEntityFacade
                                .getDefaultValueObjectInstance("ImportacaoExtratoBancario");
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT",
                                TimeUtils.clearTime(TimeUtils.getNow()));
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ", nomeArquivo);
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO", hashArquivo);
                        PersistentLocalEntity registroImportacaoArquivoExtratoBancario = dwfEntityFacade
                                .createEntity("ImportacaoExtratoBancario",
                                        (EntityVO) registroImportacaoArquivoExtratoBancarioVO);
                        registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario
                                .getValueObject();
                        EntityDAO dao = dwfEntityFacade.getDAOInstance("ExtratoBancario");
                        numeroImportacao = registroImportacaoArquivoExtratoBancarioVO.asBigDecimal("NUIMPORT");
                        for (Map<String, String> linha : linhas) {
                            DynamicVO extratoBancarioVO = (DynamicVO) dwfEntityFacade
                                    .getDefaultValueObjectInstance("ExtratoBancario");
                            Iterator ite = extratoBancarioVO.iterator();
                            while (ite.hasNext()) {
                                VOProperty prop = (VOProperty) ite.next();
                                String propName = prop.getName();
                                if (linha.containsKey(propName)) {
                                    String propValue = (String) linha.get(propName);
                                    if ("DTLANC".equals(propName)) {
                                        extratoBancarioVO.setProperty(propName,
                                                ProcessamentoRetornoHelper.this.getDtLanc(propValue));
                                    } else {
                                        extratoBancarioVO.setProperty(propName,
                                                dao.getFieldTypedValue(propValue, propName));
                                    }
                                }
                            }
                            extratoBancarioVO.setProperty("NUIMPORT", numeroImportacao);
                            dwfEntityFacade.createEntity("ExtratoBancario", (EntityVO) extratoBancarioVO);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * Main entry point: reads the uploaded file and returns a summary text. It takes a new process
     * number, resets the counters, rejects an already imported statement file, and detects the 240
     * layout from the first line. It then loads the parameters and reads line by line until end of
     * file or a blank line, handling headers and details. At the end it stores the statement
     * buffer, or flushes the last procedure and the correspondent settlements, logs empty or
     * unrecognized files, and builds the summary from the log.
     */
    public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    // Runs in its own transaction before any line is read, so every later log row
                    // can carry the number.
                    nuobclog.setWrapperReference(getProxNroProcArquivo(dwfEntityFacade));
                }
            });
        } finally {
            JapeSession.close(hnd);
        }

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
        if (ehConciliacaoExtratoBancario) {
            hashArquivoConciliacaoExtratoBancario = getHashArquivoConciliacaoExtratoBancario(file);

            // Duplicates are detected by the MD5 text among imports still marked PROCESSADO 'N'.
            if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario))
                return "Arquivo de Extrato para concilia\u00e7\u00e3o banc\u00e1ria j\u00e1 importado.";

            arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo, hashArquivoConciliacaoExtratoBancario);
        }

        BufferedReader bufReader = null;
        try {
            // BOMInputStream with include set to false drops a byte order mark, so the mark does
            // not count toward the 240-character test.
            bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));

            String linha = bufReader.readLine();
            // Only the first line decides the layout for the whole file.
            isFebraban = (linha != null && linha.length() == 240);

            // inicializa variaveis
            int nroLinha = 0;
            int indice = 0;
            int qtdHeaders = 0;
            int qtdDetails = 0;
            qtdLinhasCarregadas = 0;
            qtdProcCall = 0;
            qtdOcorrencias = 0;

            // Must follow the layout detection, because the parameters it loads depend on
            // isFebraban.
            inicializaParametros();

            BigDecimal codLayoutProcedure = null;
            Ocorrencia ocorrencia = null;

            // inicio da leitura
            while (linha != null) {
                nroLinha++;

                // arquivo FEBRABAN ou com identificadores de registro
                if (isFebraban || temIdentificadores()) {
                    int tipoIdentificador = this.getTipoIdentificador(linha);

                    switch (tipoIdentificador) {
                        case 2 : {
                            qtdHeaders++;

                            // A header closes any pending multi-segment record by running its
                            // procedure first.
                            if (indice > -1 && totalSegmentos > 1) {
                                // Executa o procedimento nao executado
                                this.executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                indice = -1;
                            }
                            BigDecimal codigoLayoutHeader = null;
                            if (temIdentificadores()) {
                                codigoLayoutHeader = codLayoutHeader;
                            } else {
                                // Só processa se o layout escolhido possuir o segmento
                                // identificado por #1
                                Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.CODIGO = ? AND TITULO LIKE ?", new Object[] {this.codLayoutInformadoUsuario, "%#1%"}));
                                if (!retornos.isEmpty()) {
                                    codigoLayoutHeader = this.codLayoutInformadoUsuario;
                                }
                            }
                            if (codigoLayoutHeader != null) {
                                criaVariaveis(codigoLayoutHeader);

                                // Header lines are parsed with type 2, so no occurrence is queued
                                // for them.
                                ocorrencia = processaLinha(linha, nroLinha, codLayoutHeader, 2);
                            }
                            break;
                        }
                        case 1 : {
                            qtdDetails++;

                            // A detail whose segment is not in the current set reloads the set.
                            // With several segments, the index is reset to -1 so the check below
                            // does not flush.
                            if (getIndiceSegmento(linha) == -1) {
                                codLayoutProcedure = mudaSegmento(linha);
                                if (totalSegmentos > 1) {
                                    indice = -1;
                                } else {
                                    indice = 0;
                                }
                            }
                            if (totalSegmentos > 1) {
                                int indiceAnterior = indice;
                                indice = getIndiceSegmento(linha);

                                // Se não for conciliação de extrato bancário então executa a proc.
                                if (!ehConciliacaoExtratoBancario) {
                                    // Se o segmento atual for menor ou igual o anterior
                                    // executa a proc.
                                    if (indice <= indiceAnterior) {
                                        // The fields of all segments of one record accumulate in
                                        // mapDeCampos, so the previous record is processed when
                                        // the segment index stops increasing. Example: segments T
                                        // and U in slots 0 and 1, read as T, U, T. The second T
                                        // has index 0 ≤ 1, so the procedure runs for the first T
                                        // and U before that line is parsed.
                                        executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                    }
                                }
                            }

                            ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);

                            if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
                                // A copy is stored because the map is reused for the next line.
                                arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<String, String>(mapDeCampos));

                            } else {
                                // Se tiver apenas 1 segmento executa a proc.
                                if (totalSegmentos == 1) {
                                    executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Sem identificadores de registro: todas as linhas são tratadas como DETAIL.
                    if (!isFebraban) {
                        // Without identifiers, in a non-240 file, every line is a detail parsed
                        // with the first child layout. Occurrences are processed when CODMOV
                        // equals the transaction-record parameter.
                        qtdDetails++;
                        codLayoutProcedure = mudaSegmento(linha);
                        ocorrencia = this.processaLinha(linha, nroLinha, listaSegmentos[0], 1);

                        if (StringUtils.getNullAsEmpty(this.paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
                            this.processarOcorrencias();
                        }
                    }
                }

                linha = bufReader.readLine();

                // Linha em branco encerra a leitura
                if (linha != null && linha.trim().length() == 0)
                    linha = null;
            }

            // Reconciliation stores the buffer and keeps the import number. Otherwise, after the
            // final flush, the correspondent titles collected during the run are settled.
            if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
                arquivoConciliacaoExtratoBancario.persistir();
                numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
            } else {
                // Se tiver mais de um segmento executa a proc, pois a condição de quebra
                // para executar a proc só é atingida se não for a última linha do arquivo.
                if (totalSegmentos != 1) {
                    executaStoredProcedure(codLayoutProcedure, ocorrencia);
                }

                if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
                    atualizaCorrespondenteBancario(ocorrencia);
                }
            }

            // Status 38 warnings: an empty file, no recognized lines, and a run with neither an
            // occurrence nor a procedure call.
            if (nroLinha == 0) {
                new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas.").save();
            }
            if (qtdHeaders + qtdDetails <= 0) {
                new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout.").save();
            }
            if (qtdProcCall + qtdOcorrencias <= 0) {
                new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorr\u00eancia ou chamada de procedimento de baixa foi realizado.").save();
            }

            // The summary counts the log rows of this process number.
            resultadoProcessarArquivo = infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinha);
        } finally {
            if (bufReader != null) {
                bufReader.close();
            }
        }

        return resultadoProcessarArquivo;
    }

    /**
     * Monta o resumo do processamento a partir do log gravado em TSIOBCLOG.
     */
    private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
        String resultado = null;
        try {
            // calcula qtd de linhas processadas
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
            sql.append("WHERE ");
            sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

            nroLinhasProcessadas = getQtdLinhaProc(jdbc, sql);

            // calcula qtd de linhas com erro
            sql = new StringBuffer();
            // @formatter:off
            sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
            sql.append("WHERE ");
            // The IN list holds status codes that this class passes to LogEntry for errors, such
            // as 30 for rejected settlements and 32 for caught exceptions.
            sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");
            // @formatter:on
            nroLinhasProcComErro = getQtdLinhaProc(jdbc, sql);

            // monta informação de processamento
            StringBuffer sb = new StringBuffer();
            if (isPrevia) {
                sb.append("Execu\u00e7\u00e3o em modo Pr\u00e9via!!\n\n");
            } else {
                sb.append("Processamento realizado com sucesso.\n\n");
            }

            nroLinhasArquivo = nroLinhas;
            nroLinhasProcComSucesso = (nroLinhasProcessadas - nroLinhasProcComErro);
            sb.append("Nro de linhas presentes no arquivo: " + nroLinhas + "\n");
            sb.append("Nro de linhas do arquivo processadas: " + nroLinhasProcessadas + "\n");
            sb.append("Nro de linhas do arquivo processadas com restri\u00e7\u00e3o ou com sucesso: " + nroLinhasProcComSucesso + "\n");
            sb.append("Nro de linhas do arquivo processadas com erro: " + nroLinhasProcComErro + "\n");
            sb.append("---------------------------------------------------------------\n");
            sb.append("Aten\u00e7\u00e3o: uma mesma linha do arquivo pode gerar mais de uma linha de log");

            return sb.toString();
        } catch (Exception e) {
            resultado = "Problema ao gerar informa\u00e7\u00e3o do log de processamento. " + e.getMessage();
        }

        return resultado;
    }

    /**
     * Executa a query da contagem de linhas que foram processadas/com erro e retorna o total de linhas contadas.
     */
    private int getQtdLinhaProc(JdbcWrapper jdbc, StringBuffer sql) throws Exception {
        // Each group is one line number, so the row count is the number of distinct lines.
        ResultSet rs;
        int qtdProc = 0;

        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.appendSql(sql.toString());
        nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
        rs = nativeSql.executeQuery();
        while (rs.next()) {
            qtdProc++;
        }
        NativeSql.releaseResources(nativeSql);

        return qtdProc;
    }

    /**
     * True when an import with the same hash is still unprocessed; processed imports do not block
     * a new one.
     */
    private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
        FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'", new Object[] {md5Arquivo});
        Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

        return !registros.isEmpty();
    }

    /**
     * MD5 of the whole upload in hexadecimal. BigInteger.toString drops leading zeros, which stays
     * consistent because the stored and compared hashes both come from this method.
     */
    private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(file.get());

        BigInteger md5Int = new BigInteger(1, md5.digest());
        String md5Value = md5Int.toString(16);
        return md5Value;
    }

    /**
     * Settles every collected POLICB title in one redoable transaction. In non-240 files any error
     * is rethrown wrapping its cause, which ends the block. In 240 files errors are logged,
     * flagged and counted, and when all of them were deadlocks the block cancels with the deadlock
     * as cause.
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

                    for (Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : mapTitulosCorrespondenteBancario.entrySet()) {
                        TituloCorrespondenteBancario titulo = entry.getValue();

                        Ocorrencia ocorrencia = finalOcorrencia.getWrapperReference();
                        try {
                            baixarCorrespondenteBancario(titulo, ocorrencia);
                        } catch (Exception e) {
                            if (!isFebraban) {
                                throw new Exception(e.getCause());
                            }

                            qtdErros++;

                            if (TXLock.isDatabaseDeadLockException(e)) {
                                deadLockError = e;
                                qtdErrosDeadLock++;
                            }

                            String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s", titulo.getNuFin().toString(), mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"), e.getMessage());
                            new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg).save();

                            possuiErro = true;
                        }
                    }

                    // Cancela a transação para nova tentativa quando todos os erros foram deadlock
                    if (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
                        JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                        error.initCause(deadLockError);
                        throw error;
                    }
                }
            });

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * retorna o NUFIN do novo financeiro da diferença que não foi recebida.
     */
    private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception {
        // Splits off the unpaid part vlrDesc of a title into a new open title. It rejects settled,
        // provisional, renegotiated and vendor titles, then lowers the original VLRDESDOB by
        // vlrDesc; for example, 150 − 50 = 100. It creates a clone for 50 with the pending type
        // and a fixed history, moves pending POLICB rows to the new NUFIN when isBaixaPolic is
        // set, and records the freight adjustment pair. Returns the new NUFIN.
        BigDecimal result = null;

        PersistentLocalEntity persistentLocalFinanceiro = null;
        try {
            persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
        } catch (Exception e) {
            throw new Exception("Financeiro n\u00e3o encontrado.");
        }
        DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            throw new Exception("Financeiro j\u00e1 baixado.");
        } else if ("S".equals(financeiroVO.asString("PROVISAO"))) {
            throw new Exception("Financeiro de provis\u00e3o n\u00e3o pode ser baixado.");
        } else if (financeiroVO.asInt("RECDESP") == 0) {
            throw new Exception("Financeiro renegociiado n\u00e3o pode ser baixado.");
        } else if (financeiroVO.asDouble("VLRVENDOR") > 0) {
            throw new Exception("Financeiro com Vendor n\u00e3o pode ser recebido a menor gerando diferen\u00e7a.");
        }

        // ATUALIZA O FINANCEIRO ORIGINAL

        financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));

        if (BigDecimalUtil.getValueOrZero(paramCodTipTitBaixa).doubleValue() != 0) {
            financeiroVO.setProperty("CODTIPTIT", paramCodTipTitBaixa);
        }

        persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

        // MONTA O NOVO TITULO A PARTIR DO FINANCEIRO ORIGINAL
        DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

        // ALTERA CODTIPTIT DO TITULO
        if (BigDecimalUtil.getValueOrZero(paramCodTipTitPendBaixa).doubleValue() != 0) {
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
        newFinanceiroVO.setProperty("HISTORICO", "Diferen\u00e7a n\u00e3o recebida em pagto banc\u00e1rio");

        // GRAVA UM NOVO TITULO COM A DIFERENCA QUE NAO FOI RECEBIDA
        result = ((DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

        if (isBaixaPolic) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                NativeSql sqlPolicb = new NativeSql(jdbc);
                sqlPolicb.appendSql("SELECT * FROM POLICB WHERE DHBAIXA IS NULL AND NUFIN = :NUFIN");
                sqlPolicb.setReuseStatements(true);
                sqlPolicb.setNamedParameter("NUFIN", nuFin);
                ResultSet rs = sqlPolicb.executeQuery();
                NativeSql sqlPolicb3 = new NativeSql(jdbc);
                sqlPolicb3.appendSql("INSERT INTO POLICB(CODPARC, CODAR, CODPACB, VALOR, NUFIN) VALUES (:CODPARC, :CODAR, :CODPACB, :VALOR, :NUFIN)");
                sqlPolicb3.setReuseStatements(true);
                // Each open POLICB row is copied to the new title and then deleted through the
                // cursor.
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

        gravarAcertoOrdemCarga(nuFin, result);

        return result;
    }

	/**
	 * Records one freight adjustment with two rows under a new NUACERTO: sequence 1 for the
	 * original title and sequence 2, a copy, for the new one, both of type "P".
	 */
	private void gravarAcertoOrdemCarga(BigDecimal nuFin, BigDecimal newNuFin) throws Exception {
		DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(dwfEntityFacade));
		acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		acertoFreteVO.setProperty("TIPACERTO", "P");
		acertoFreteVO.setProperty("NUFIN", nuFin);
		acertoFreteVO.setProperty("CODUSU", codUsuarioLogado);
		acertoFreteVO.setProperty("DHALTER", dataHoraAlteracao);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

		DynamicVO newAcertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
		newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
		newAcertoFreteVO.setProperty("NUFIN", newNuFin);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
	}

	/**
	 * Rethrows only deadlocks, so the outer redoable transaction can retry; other exceptions stay
	 * swallowed after the callers have logged them.
	 */
	private void verificarDeadLock(Exception e) throws Exception {
		if (TXLock.isDatabaseDeadLockException(e)) {
			throw e;
		}
	}

	/**
	 * Sums VALOR × TIPIMP over the title's tax rows, leaving out taxes with CALCBASEMENSAL 'S'.
	 * Example: rows 10 × 1 and 3 × -1 give 7. No rows, or a null sum, give zero.
	 */
	private BigDecimal getValorOutrosImpostos(BigDecimal nuFin) throws Exception {
		NativeSql queOutrosImpostos = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		BigDecimal valor = BigDecimal.ZERO;

		try{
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
		}finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queOutrosImpostos);
			JdbcWrapper.closeSession(jdbc);
		}
		return valor;
	}

	/**
	 * Identifier of one layout record: its code, its parent, whether it is analytic (ANALITICO
	 * "S"), and the fields that must all match.
	 */
	private class Identificador {

		private BigDecimal codigo;
		private BigDecimal codigoPai;
		private String analitico;
		private Collection<CampoIdentificador> camposIdentificadores;

		public Identificador(BigDecimal codigo,  BigDecimal codigoPai, String analitico) {
			this.codigo = codigo;
			this.codigoPai = codigoPai;
			this.analitico = analitico;
			camposIdentificadores = new ArrayList<CampoIdentificador>();
		}

		/**
		 * Overload that takes the line and returns true when every field matches. With no fields
		 * it would match any line, but carregarIdentificadores builds identifiers only when they
		 * have at least one field.
		 */
		public boolean equals(String linha) {
			Iterator<CampoIdentificador> ite = camposIdentificadores.iterator();

			while (ite.hasNext()) {
				CampoIdentificador campo = ite.next();
				if (campo.estaContido(linha)) {
					continue;
				} else {
					return false;
				}
			}

			return true;
		}

		public boolean isAnalitico() {
			return "S".equals(analitico);
		}

		public BigDecimal getCodigoPai() {
			return codigoPai;
		}

		public BigDecimal getCodigo() {
			return codigo;
		}

		public Collection<CampoIdentificador> getCampos() {
			return camposIdentificadores;
		}

		public void addCampo(CampoIdentificador campo) {
			camposIdentificadores.add(campo);
		}
	}

	/**
	 * Builder for one log row: a status code, the occurrence and optional values. getCamposMap
	 * copies the current line's fields and overwrites any values set before it, so call sites set
	 * specific values after calling it. save writes the row.
	 */
	private class LogEntry {
		Ocorrencia ocorrencia;
		int statusMensagem;
		String descrMensagem;
		String nossoNum;
		java.math.BigDecimal nufinLog;
		java.math.BigDecimal vlrTitulo;
		java.math.BigDecimal vlrBaixa;
		java.math.BigDecimal vlrTxAdm;
		java.math.BigDecimal vlrDesc;
		java.math.BigDecimal vlrJuro;
		java.math.BigDecimal vlrMulta;
		java.math.BigDecimal vlrVendor;
		java.sql.Timestamp dtCredito;
		java.sql.Timestamp dtBaixa;
		java.sql.Timestamp dtVencimento;
		String codCtaBco;
		BigDecimal banco;
		BigDecimal carteira;
		String codage;

		private LogEntry(int status) throws Exception {
			this.statusMensagem = status;
		}

		private LogEntry oco(Ocorrencia ocorrencia) {
			this.ocorrencia = ocorrencia;
			return this;
		}

		private LogEntry msg(String msg) {
			this.descrMensagem = msg;
			return this;
		}

		private LogEntry codCtaBco(String codCtaBco) {
			this.codCtaBco = codCtaBco;
			return this;
		}

		private LogEntry contadigito(String codage) {
			this.codage = codage;
			return this;
		}
		private LogEntry carteira(java.math.BigDecimal carteira) {
			this.carteira = carteira;
			return this;
		}
		private LogEntry banco(java.math.BigDecimal banco) {
			this.banco = banco;
			return this;
		}

		private LogEntry nossoNum(String nossoNum) {
			this.nossoNum = nossoNum;
			return this;
		}
		private LogEntry nufin(java.math.BigDecimal nufin) {
			this.nufinLog = nufin;
			return this;
		}
		private LogEntry vlrTitulo(java.math.BigDecimal vlrTitulo) {
			this.vlrTitulo = vlrTitulo;
			return this;
		}
		private LogEntry vlrVendor(java.math.BigDecimal vlrVendor) {
			this.vlrVendor = vlrVendor;
			return this;
		}
		private LogEntry vlrBaixa(java.math.BigDecimal vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
			return this;
		}
		private LogEntry vlrTxAdm(java.math.BigDecimal vlrTxAdm) {
			this.vlrTxAdm = vlrTxAdm;
			return this;
		}
		private LogEntry vlrDesc(java.math.BigDecimal vlrDesc) {
			this.vlrDesc = vlrDesc;
			return this;
		}
		private LogEntry vlrJuro(java.math.BigDecimal vlrJuro) {
			this.vlrJuro = vlrJuro;
			return this;
		}
		private LogEntry vlrMulta(java.math.BigDecimal vlrMulta) {
			this.vlrMulta = vlrMulta;
			return this;
		}

		private LogEntry dtCredito(java.sql.Timestamp dtCredito) {
			this.dtCredito = dtCredito;
			return this;
		}
		private LogEntry dtBaixa(java.sql.Timestamp dtBaixa) {
			this.dtBaixa = dtBaixa;
			return this;
		}
		private LogEntry dtVencimento(java.sql.Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
			return this;
		}
		/**
		 * Money fields go through getCamposMapBigDecimal (cents to currency, card values first),
		 * dates through ddMMyy parsing, and bank and portfolio are converted to numbers with zero
		 * as default.
		 */
		private LogEntry getCamposMap() throws Exception {
			this.nossoNum = (String) getValueMapString(mapDeCampos, "NOSSONUMERO");
			this.vlrTitulo =  getCamposMapBigDecimal("VALORTITULO", ocorrencia);
			this.vlrDesc =  getCamposMapBigDecimal("VALORDESCONTOS", ocorrencia);
			this.vlrTxAdm = getCamposMapBigDecimal("TAXAADMIN", ocorrencia);
			this.vlrMulta = getCamposMapBigDecimal("VALORMULTA", ocorrencia);
			this.vlrJuro  = getCamposMapBigDecimal("VALORJUROS", ocorrencia);
			this.vlrBaixa =  getCamposMapBigDecimal("VALORBAIXA", ocorrencia);
			this.dtCredito = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATACREDITO", ocorrencia);
			this.dtBaixa = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATABAIXA", ocorrencia);
			this.dtVencimento = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATAVENCIMENTO", ocorrencia);
			String banco = (String) getValueMapString(mapDeCampos, "BANCO");
			this.banco = (com.meldaria.util.StringUtils.getEmptyAsNull(banco) == null) ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);
			this.codCtaBco  =  (String)getValueMapString(mapDeCampos, "CONTADIGITO");
			this.codage  =  (String)getValueMapString(mapDeCampos, "AGENCIA");
			String carteira = (String) getValueMapString(mapDeCampos, "CARTEIRA");
			this.carteira = (com.meldaria.util.StringUtils.getEmptyAsNull(carteira) == null) ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);
			return this;
		}

		/**
		 * Builds the row key from the occurrence, or from neutral defaults when there is none; an
		 * explicit nufin replaces the occurrence's. It runs deleteLog with the same key values,
		 * then inserts the new row under this run's process number, with TIPO "E" in preview and
		 * "O" otherwise.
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


			if(ocorrencia != null) {
				nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
				codOcorrencia = (com.meldaria.util.StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) ? " " : ocorrencia.getCodigo();
				descricaoOco = (com.meldaria.util.StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null) ? "<ocorrência sem descr.>" : ocorrencia.getDescricao();
				nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());
				reportar = ocorrencia.isReportar() ? "S" : "N";
				interrompido = ocorrencia.isInterromper() ? "S" : "N";
				baixar = ocorrencia.isBaixar() ? "S" : "N";
				conciliado = ocorrencia.isConciliar() ? "S" : "N";
				registraNossoNum = ocorrencia.isRegistrarNossonum() ? "S" : "N";
				tratarOco = ocorrencia.isTratarOcorrencia() ? "S" : "N";
				alterado = ocorrencia.isAlterar() ? "S" : "N";
			}else {
				nuFin = java.math.BigDecimal.ZERO;
				codOcorrencia = " ";
				descricaoOco = "<ocorrência sem descr.>";
				nroLinha = BigDecimal.ZERO;
				reportar = "N";
				interrompido = "N";
				baixar = "N";
				conciliado = "N";
				registraNossoNum = "N";
				tratarOco = "N";
				alterado = "N";
			}

			if(nufinLog != null){
				nuFin = nufinLog;
			}

			deleteLog(descrMensagem, ocorrencia, nuFin);

			insertLog.setNamedParameter("NUFIN", nuFin);
			insertLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
			insertLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
			insertLog.setNamedParameter("DESCRICAO", descricaoOco);
			insertLog.setNamedParameter("NOMEARQ", nomeArquivo);
			insertLog.setNamedParameter("NROLINHA", nroLinha);
			insertLog.setNamedParameter("CODUSU", codUsuarioLogado);
			insertLog.setNamedParameter("REPORTADO", reportar);
			insertLog.setNamedParameter("INTERROMPIDO", interrompido);
			insertLog.setNamedParameter("BAIXADO", baixar);
			insertLog.setNamedParameter("CONCILIADO", conciliado);
			insertLog.setNamedParameter("REGISTRADONOSSONUM", registraNossoNum);
			insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
			insertLog.setNamedParameter("OBSERVACAO", descrMensagem);
			insertLog.setNamedParameter("ALTERADO", alterado);
			insertLog.setNamedParameter("CODBCO", BigDecimalUtil.getValueOrZero(banco));
			insertLog.setNamedParameter("CODCTABCO", codCtaBco);
			insertLog.setNamedParameter("CODAGE", codage);
			insertLog.setNamedParameter("CARTEIRA", BigDecimalUtil.getValueOrZero(carteira));
			insertLog.setNamedParameter("NOSSONUM",nossoNum);
			insertLog.setNamedParameter("VLRTITULO", BigDecimalUtil.getValueOrZero(vlrTitulo));
			insertLog.setNamedParameter("VLRTXADM", BigDecimalUtil.getValueOrZero(vlrTxAdm));
			insertLog.setNamedParameter("VLRDESC", BigDecimalUtil.getValueOrZero(vlrDesc));
			insertLog.setNamedParameter("VLRMULTA", BigDecimalUtil.getValueOrZero(vlrMulta));
			insertLog.setNamedParameter("VLRJURO", BigDecimalUtil.getValueOrZero(vlrJuro));
			insertLog.setNamedParameter("VLRBAIXA", BigDecimalUtil.getValueOrZero(vlrBaixa));
			insertLog.setNamedParameter("VLRVENDOR",BigDecimalUtil.getValueOrZero(vlrVendor));
			insertLog.setNamedParameter("DTCREDITO", dtCredito);
			insertLog.setNamedParameter("DTBAIXA", dtBaixa);
			insertLog.setNamedParameter("DTVENCIMENTO", dtVencimento);
			insertLog.setNamedParameter("CODMSGERRO", statusMensagem);
			insertLog.setNamedParameter("TIPO", ((isPrevia) ? "E" : "O"));
			insertLog.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
			insertLog.executeUpdate();
		}
	}

	/**
	 * Accumulator for a POLICB payable: settlement data taken from its first line, and the paid
	 * amount summed over all its lines.
	 */
	private class TituloCorrespondenteBancario {
		private BigDecimal nuFin;

		private BigDecimal codLancBaixa;

		private java.sql.Timestamp dataBaixa;

		private BigDecimal numNota;

		private String historico;

		private BigDecimal recDesp;

		private BigDecimal topBaixa;

		private java.sql.Timestamp dhtop;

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

		public java.sql.Timestamp getDataBaixa() {
			return dataBaixa;
		}

		public void setDataBaixa(java.sql.Timestamp dataBaixa) {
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

		public java.sql.Timestamp getDhtop() {
			return dhtop;
		}

		public void setDhtop(java.sql.Timestamp dhtop) {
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
     * State of one line's occurrence: configuration flags, the resolved NUFIN and the grouping
     * data. It implements RecoverableState so ObjectStateManager can save it and restore it after
     * a failed transaction. Each instance gets an id from UIDGenerator.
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
        private boolean possuiTitAgrupados;
        private BigDecimal nuBcoTitAgrupados = null;
        private BigDecimal ultNuFinAgrup;
        private DadosTitulosAgrupados dadosTitulosAgrupados;
        private transient Map<String, Object> state;
        private String id;

        /**
         * Each occurrence starts with fresh grouping sums at zero.
         */
        public Ocorrencia() {
            this.dadosTitulosAgrupados = new ProcessamentoRetornoHelper.DadosTitulosAgrupados();
            this.id = UIDGenerator.getNextID();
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

        public Map<String, Object> getState() {
            return state;
        }

        public void save(Map<String, Object> state) {
            this.state = state;
        }
    }

    /**
     * Running sums of the extras already given to grouped titles, starting at zero. baixar adds
     * the share of each title that is not the last, and subtracts the sums for the last title.
     */
    private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {
        private BigDecimal vlrSomaJuros = BigDecimal.ZERO;
        private BigDecimal vlrSomaMulta = BigDecimal.ZERO;
        private BigDecimal vlrSomaTaxa = BigDecimal.ZERO;
        private BigDecimal vlrSomaDescontos = BigDecimal.ZERO;
        private BigDecimal vlrSomaAbatimentos = BigDecimal.ZERO;
        private transient Map<String, Object> state;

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

        public Map<String, Object> getState() {
            return state;
        }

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
     * Messages grouped by transaction id. startErrorSession makes an id current and clears its
     * list, saveErrors returns to "no.tx", addLog numbers messages across all ids, and getLog
     * merges everything in that order. Example: start "a", add "x", then start "a" again, and "x"
     * is dropped.
     */
    static class TransactionableMessage {
        private Map<String, Collection<Message>> logs = new HashMap<>();
        private String currentTxId;
        private int globalRow;

        TransactionableMessage() {
            this.startErrorSession("no.tx");
        }

        public void startErrorSession(String txId) {
            Collection<Message> m = this.logs.get(txId);
            if (m == null) {
                m = new ArrayList<>();
                this.logs.put(txId, m);
            }

            m.clear();
            this.currentTxId = txId;
        }

        public void saveErrors() {
            this.currentTxId = "no.tx";
        }

        /**
         * Throws when the current id has no list.
         */
        public void addLog(String msg) {
            Message m = new Message();
            m.msg = msg;
            m.rowno = this.globalRow++;
            Collection<Message> mc = this.logs.get(this.currentTxId);
            if (mc == null) {
                throw new IllegalStateException("TransactionableMessage: no delimited transaction: " + this.currentTxId);
            } else {
                mc.add(m);
            }
        }

        public String getLog() {
            StringBuffer buf = new StringBuffer();
            List<Message> lm = new ArrayList<>();

            Iterator<Map.Entry<String, Collection<Message>>> ite = this.logs.entrySet().iterator();
            while (ite.hasNext()) {
                lm.addAll(ite.next().getValue());
            }

            // messages from all sessions, in the order they were logged
            Collections.sort(lm, new Comparator<Message>() {
                // Sorts by the global counter, so the merged log follows logging order across ids.
                public int compare(Message o1, Message o2) {
                    return o1.rowno - o2.rowno;
                }
            });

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
     * Generates the next NUOBCLOG through TgfNumKeyGen with a transaction lock on TSIOBCLOG, and
     * closes the JDBC session it opened.
     */
    public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
            jdbc = logObcDAO.buildJdbcWrapper();
            TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG", "NUOBCLOG");
            keyGen.setUseTxLock(true);
            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Process number of the last run; null before processarArquivo is called.
     */
    public BigDecimal getNuobclog() {
        return (BigDecimal) nuobclog.getWrapperReference();
    }

    /**
     * Summary counters filled by infoProcessamento.
     */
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
     * VLRDESDOB plus interest and fine as a double, with missing interest or fine counting as
     * zero. baixar compares it with the title value from the file.
     */
    private double getValorTituloVO(DynamicVO tituloVO) {
        return tituloVO.asBigDecimal("VLRDESDOB").add(tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
    }
}
