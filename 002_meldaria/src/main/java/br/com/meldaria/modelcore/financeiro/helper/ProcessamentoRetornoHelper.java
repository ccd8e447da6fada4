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
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.ObjectStateManager;
import java.util.Arrays;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.StringTokenizer;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import java.math.MathContext;
import java.math.RoundingMode;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import java.sql.CallableStatement;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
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
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import com.meldaria.util.UIDGenerator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessamentoRetornoHelper {
    /**
     * One identifying field of a line layout: a 1-based inclusive column range (inicio..fim) and
     * the exact text those columns must hold for a line to belong to the layout.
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
         * Cuts the range out of the line, clamping both ends to the line length so short lines
         * never throw, and compares it with conteudo. Example: inicio 8, fim 8, conteudo "3"
         * against a 240-character line whose 8th character is "3" gives substring(7, 8) = "3", so
         * true. A null content or a null line gives false.
         */
        public boolean estaContido(String linha) {
            return (conteudo != null) && (linha != null) &&
                    conteudo.equals(
                            linha.substring(
                                    Math.min(Math.max(0, inicio - 1), linha.length()),
                                    Math.min(fim, linha.length())
                            )
                    );
        }

    }

    /**
     * Deferred action stored in execOnProcessaOcorrencia under the placeholder NUFIN -2;
     * processarOcorrencias runs it inside the occurrence transaction and uses the returned NUFIN
     * of the newly created title in place of -2.
     */
    private interface OcorrenciaRunnable {
        BigDecimal exec() throws Exception;
    }

    /**
     * Return values of getTipoIdentificador; processarArquivo switches on the literals 1 and 2,
     * which must keep matching DETALHE and HEADER_LOTE.
     */
    private final int DESCONHECIDO = 0;
    private final int DETALHE = 1;
    private final int HEADER_LOTE = 2;
    /**
     * Numeric bank codes; getCodCtaBcoInt and validarCampos compare the BANCO field against the
     * same numbers written as literals, not through these constants.
     */
    private final int BANCO_SICREDI = 748;
    private final int BANCO_UNIBANCO = 409;
    private final int BANCO_BRADESCO = 237;
    private final int BANCO_CAIXA = 104;
    /**
     * Size of listaSegmentos; mudaSegmento and getIndiceSegmento loop over the literal 10, so both
     * must stay equal, and a parent layout with more than ten active children would not fit in the
     * array.
     */
    private final int MAX_SEGMENTOS = 10;
    private final String GLOBAL = "G";
    private final String NADA = "N";
    /**
     * SOMAR, SUBTRAIR, NADA and DESTACAR hold the CONFIGTAXAADMIN codes that baixar tests as
     * literals to decide what happens to the administrative fee.
     */
    private final String SOMAR = "+";
    private final String SUBTRAIR = "-";
    private final String DESTACAR = "D";
 
    // ----- campos privados
    private Collection<LogEntry> logEntryList;
    /**
     * Filled recursively by carregarIdentificadores in the constructor; when it is not empty,
     * lines are classified and segmented by their content instead of by fixed record-type columns.
     */
    private Collection<Identificador> identificadores;
    /**
     * Queue of occurrences built by processaLinha and drained by processarOcorrencias, which
     * clears it after executing every entry.
     */
    private Collection<Ocorrencia> listaDeOcorrencias;
	// Mapa com os dados extraidos do registro de detalhe do mapeamento do banco
	private Map<String, String> mapDeCampos;  // mapa de campos do arquivo
    /**
     * Per-NUFIN overrides of VALORBAIXA, VALORJUROS, VALORDESCONTOS and VALORMULTA for titles
     * involved in card invoice handling; getValueParamListaDeCampos and getCamposMapBigDecimal
     * consult it before the file fields, and processarOcorrencias clears it before each
     * occurrence.
     */
    private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
    /**
     * The four occurrence-code parameters below are loaded only for files that are not in the
     * 240-column layout; gerarOcorrencia and getSegmento read them when no configured occurrence
     * matched.
     */
    private String paramStrCodEntConf;
    private String paramStrCodEntRej;
    private String paramStrCodRegTrans;
    private String paramStrCodsOcoBaixa;
    private String paramDescontoAlfa;
    /**
     * Concatenation of the first three characters of each child layout TITULO, rebuilt by
     * mudaSegmento only when no identifiers exist.
     */
    private String segmentos;
    private String nomeArquivo;
    private boolean paramConciliaMovimentoBancario;
    private boolean isFebraban;
    /**
     * Set by processarArquivo for each run; in preview every occurrence and procedure transaction
     * is cancelled and log rows are saved with TIPO "E" instead of "O".
     */
    private boolean isPrevia;
    private boolean usarBancoJuntoComNossoNumero;
    /**
     * When true, baixar takes the title value from the title's VLRDESDOB rather than from
     * VALORTITULO in the file, except for grouped titles.
     */
    private boolean obterValorTituloDoProprioTitulo;
    private boolean considerarJuroMultaNegociado;
    private boolean utilizaCorrespondenteBancario;
    /**
     * Computed once in the constructor; without a POLICB table baixar skips the correspondent path
     * and processarArquivo skips atualizaCorrespondenteBancario.
     */
    private boolean possuiTabelaCorrespondenteBancario;
	/**
	 * Shared error flag: processarOcorrencias resets it before each NUFIN, helpers such as baixar
	 * and registrarNossoNumero set it, and the block counts it after each NUFIN to decide whether
	 * to cancel the transaction.
	 */
	private boolean possuiErro;
    /**
     * Set by baixarCorrespondenteBancario right before it calls gerarDiferenca, which reads it to
     * decide whether POLICB rows move to the new title.
     */
    private boolean isBaixaPolic;
	private BigDecimal paramCodTipTitBaixa;
    private BigDecimal paramCodTipTitPendBaixa;
    private BigDecimal paramTopBaixaPag;
    private BigDecimal paramTopBaixaRec;
    private BigDecimal paramCodLancBaixaRec;
    private BigDecimal paramCodLancBaixaPag;
    /**
     * Root layout chosen by the caller; header lookups, mudaSegmento and the fee configuration in
     * baixar all start from it.
     */
    private BigDecimal codLayoutInformadoUsuario;
    private BigDecimal codUsuarioLogado;
    /**
     * First non-analytic identifier met in depth-first load order; processarArquivo uses it to
     * read lot header lines.
     */
    private BigDecimal codLayoutHeader;
    /**
     * Codes of the child layouts of the current parent, where the array index is the segment
     * position used by processaLinha; entries past totalSegmentos are null.
     */
    private BigDecimal listaSegmentos[];
    private EntityFacade dwfEntityFacade;
	private Timestamp dataHoraAlteracao;
    /**
     * Number of active segments loaded by mudaSegmento; with one segment the procedure runs after
     * every detail line, with more it runs when a new group of segments begins.
     */
    private int totalSegmentos;
    /**
     * QTDTIT returned by queQtdAgrupamento for a "PG" nosso número; baixar2 settles only when
     * exactly this many open titles carry that number.
     */
    private int quantidadeTitulos;
    /**
     * Statements prepared once and reused for every line through setReuseStatements; their named
     * parameters are rebound before each execution.
     */
    private NativeSql queLayout;
    private NativeSql insertLog;
    private NativeSql deleteLog;
    private NativeSql queQtdAgrupamento;
    private NativeSql queParamAlfa;
    private NativeSql sqlPolicb2;
    private NativeSql sqlUpdatePolicb;
    private NativeSql queBaixadoProc;
    /**
     * Lazily built per layout by executaStoredProcedure: the JDBC call text with "?" placeholders
     * and the field names bound to them in order.
     */
    private Map<BigDecimal, String> mapCallableStatement;
    private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
    /**
     * Collects POLICB settlements per NUFIN over the whole file; atualizaCorrespondenteBancario
     * turns them into real settlements after the last line.
     */
    private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;
    private boolean ehConciliacaoExtratoBancario;
    private BigDecimal numeroImportacaoExtratoBancario;
    /**
     * NUFINs of receivable titles created by incluirTituloCartao; baixar does not put the file
     * nosso número on them.
     */
    private Set<BigDecimal> ignorarNossoNum;

    /**
     * Holds at most one runnable, since every deferred action uses the same key -2 and a later put
     * replaces an earlier one.
     */
    private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
    /**
     * Global defaults for adding or subtracting the administrative fee; the layout's
     * CONFIGTAXAADMIN overrides them in baixar.
     */
    private boolean paramSomaTaxaBoleto;
    private boolean paramSubtraiTaxaBoleto;
    /**
     * When set, baixar keeps the title's own fine and interest for titles whose due date was moved
     * past DTVENCINIC.
     */
    private boolean paramManterJuroMultaRetornoEdi;
    private BigDecimal codConta;

    /*
        nuobcLog = Log de ocorrencias bancarias
     */
    private final FinalWrapper nuobclog = new FinalWrapper();

    /**
     * Counters reset by processarArquivo; qtdProcCall counts procedure executions and
     * qtdOcorrencias counts non-empty occurrence batches, and when both stay zero a diagnostic
     * entry is logged.
     */
    private int qtdProcCall;
    private int qtdOcorrencias;
    /**
     * Incremented by processaLinha only when the layout returned at least one field row.
     */
    private int qtdLinhasCarregadas;
    private int nroLinhasArquivo;
    private int nroLinhasProcessadas;
    private int nroLinhasProcComSucesso;
    private int nroLinhasProcComErro;
    private Timestamp dtProcessamento;

    /**
     * Construtor que inicializa o Helper
     *
     * @param codLayout
     */
    public ProcessamentoRetornoHelper(BigDecimal codLayout, JdbcWrapper jdbcWrapper) throws Exception {
        // Preenche o codigo do layout
        codLayoutInformadoUsuario = codLayout;

        // All collections live for the whole helper; they are reused across lines and files and
        // only cleared by the methods that drain them.
        mapTitulosCorrespondenteBancario = new HashMap<BigDecimal, TituloCorrespondenteBancario>();
        mapDeCampos = new HashMap();
        logEntryList = new ArrayList<LogEntry>();
        identificadores = new ArrayList<Identificador>();
        // Obtem o facade da DWF
        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Obtem a data e hora atual
        dataHoraAlteracao = new Timestamp(System.currentTimeMillis());
        // Fixed-size array; mudaSegmento writes one slot per active child layout starting at index
        // 0.
        listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
        listaDeOcorrencias = new ArrayList<Ocorrencia>();
        mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
        mapCallableStatement = new HashMap<BigDecimal, String>();
        // Prepara os comandos
        queLayout = new NativeSql(jdbcWrapper);
        // Each SQL text is loaded from a resource next to this class; reusing statements keeps one
        // prepared statement per command for the whole file.
        queLayout.loadSql(this.getClass(), "queLayout.sql");
        queLayout.setReuseStatements(true);
        insertLog = new NativeSql(jdbcWrapper);
        insertLog.loadSql(this.getClass(), "insLogOcorrencia.sql");
        insertLog.setReuseStatements(true);
        // DTVENCIMENTO is bound as a date without time in the log insert.
        insertLog.addOnlyDateNamedParameter(new String[]{"DTVENCIMENTO"});
        deleteLog = new NativeSql(jdbcWrapper);
        deleteLog.loadSql(this.getClass(), "deleteLogOcorrencia.sql");
        deleteLog.setReuseStatements(true);
        queQtdAgrupamento = new NativeSql(jdbcWrapper);
        queQtdAgrupamento.loadSql(this.getClass(), "queQtdAgrup.sql");
        queQtdAgrupamento.setReuseStatements(true);
        queParamAlfa = new NativeSql(jdbcWrapper);
        queParamAlfa.appendSql(paramDescontoAlfa);
        queParamAlfa.setReuseStatements(true);
        queBaixadoProc = new NativeSql(jdbcWrapper);
        queBaixadoProc.loadSql(this.getClass(), "queBaixadoProc.sql");
        queBaixadoProc.setReuseStatements(true);
        // Per-occurrence caches: processarOcorrencias clears ignorarNossoNum,
        // execOnProcessaOcorrencia and mapDeCamposCartao before getListatNuFin fills them again.
        ignorarNossoNum = new HashSet<BigDecimal>();

        execOnProcessaOcorrencia = new HashMap<BigDecimal, OcorrenciaRunnable>();

        // Cria um novo mapa de objetos
        mapDeCamposCartao = new HashMap();

        // Checked once per helper, because the correspondent bank table may not exist in every
        // database.
        final EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
        // The result gates both the POLICB lookup in baixar and the end-of-file settlement in
        // processarArquivo.
        possuiTabelaCorrespondenteBancario = daoFinanceiro.tableExistsAtDatabase("POLICB");

        // Carrega os identificadores
        carregarIdentificadores(codLayout);
    }

    /**
     * Carrega os identificadores
     *
     * @param codLayout
     */
    private void carregarIdentificadores(BigDecimal codLayout) throws Exception {
        //Cria um "finder"  no layout
        FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ?", new Object[]{codLayout});
        // Definde a ordem
        finder.setOrderBy("this.CODIGO");
        // Encontra os layouts de retorno
        Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        // Cria o "finder" dos campos identificadores dos layouts
        FinderWrapper finderCampos = new FinderWrapper("DetalheRetornoMovimentoBco", "this.CODIGO = ? AND this.IDLINHA = 'S'", null);
        // Fields are ordered by start column, which fixes the order in which estaContido tests
        // them.
        finderCampos.setOrderBy("this.POSINI");
        Iterator<?> iterator = retornos.iterator();
        // Percorre os layouts
        while (iterator.hasNext()) {
            // The recursive call at the end of this loop visits each child's own children right
            // after the child, so identificadores is built depth-first; a layout without IDLINHA
            // fields adds no identifier, but its descendants still can.
            DynamicVO layoutRetornoVO = (DynamicVO) iterator.next();
            // The identifier records this call's codLayout as its parent, which mudaSegmento later
            // uses to load the sibling segments of the matched layout.
            finderCampos.setFinderArguments(new Object[]{layoutRetornoVO.asBigDecimal("CODIGO")});
            // Encontra os campos
            Collection<?> camposIdentificadores = dwfEntityFacade.findByDynamicFinderAsVO(finderCampos);
            // Se tiver campos
            if (!camposIdentificadores.isEmpty()) {
                // Cria o identificador
                Identificador identificador = new Identificador(layoutRetornoVO.asBigDecimal("CODIGO"), codLayout,
                        layoutRetornoVO.asString("ANALITICO"));

                // Percorre os campos
                Iterator<?> iterator2 = camposIdentificadores.iterator();
                // Every field marked IDLINHA becomes a condition; all of them must match for
                // Identificador.equals to accept a line.
                while (iterator2.hasNext()) {
                    // Obtem o proximo
                    DynamicVO detalheVO = (DynamicVO) iterator2.next();
                    // Adiciona o campo
                    identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"),
                            detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"),
                            detalheVO.asString("IDVALOR")));
                }
                // Only the first non-analytic identifier becomes the header layout; later ones are
                // still added to the list but never used as header.
                if ((codLayoutHeader == null) && (!identificador.isAnalitico())) {
                    codLayoutHeader = identificador.getCodigo();
                }
                // Adiciona o identificador
                identificadores.add(identificador);
            }
            // Carrega recursivamente os filhos
            carregarIdentificadores(layoutRetornoVO.asBigDecimal("CODIGO"));
        }
    }

    /**
     * Reloads the global parameters at the start of each processarArquivo; it runs after
     * isFebraban is known because the four occurrence-code parameters are read only for files
     * outside the 240-column layout. It fails the whole run when a lançamento history parameter
     * has the wrong direction or does not exist, or when STPVALIDARBX has any text.
     */
    private void inicializaParametros() throws Exception {
        // Obtem o valor do parametro
        paramConciliaMovimentoBancario = (Boolean) MGECoreParameter.getParameter("fin.concilia.retorno.movimento.bancario");

        // Obtem o valor do parametro
        paramCodTipTitPendBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.pend.baixa.parcial.retorno.bancario");

        // Obtem o valor do parametro
        paramCodLancBaixaPag = getCodLancParametro("fin.cod.lancamento.bancario.baixa.pagamentos", "CODLANCBAIXAPAG", -1);

        // Obtem o valor do parametro
        paramCodLancBaixaRec = getCodLancParametro("fin.cod.lancamento.bancario.baixa", "CODLANCBAIXA", 1);

        // Obtem o valor do parametro
        paramCodTipTitBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.baixa.parcial.retorno.bancario");

        // Obtem o valor do parametro
        paramTopBaixaPag = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa.pagamento");

        // Obtem o valor do parametro
        paramTopBaixaRec = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa");

        // Defaults only; baixar replaces them according to the layout's CONFIGTAXAADMIN.
        paramSomaTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.soma.taxa.valor.baixa");
        paramSubtraiTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.subtrai.taxa.valor.baixa");

        // Read once here and used by baixar in two places: choosing the title value and overriding
        // the fine and interest passed to BaixaHelper.
        paramManterJuroMultaRetornoEdi = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.multa.retorno.edi.bancario");

        // Files in the 240-column layout derive their actions from CODMOV in gerarOcorrencia, so
        // these parameters stay unread for them.
        if (!isFebraban) {
            //Obtem o valor do parametro
            paramStrCodsOcoBaixa = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.baixa");

            // Obtem o valor do parametro
            paramStrCodRegTrans = (String) MGECoreParameter.getParameter("fin.registro.transacao.retorno.bancario");

            //Obtem o valor do parametro
            paramStrCodEntConf = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.confirmada");

            // Obtem o valor do parametro
            paramStrCodEntRej = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.rejeitada");
        }

        // Obtem o valor do parametro
        try {
            {
                // A missing DESCOBRIG row is ignored; the field then keeps its previous value, and
                // an empty value switches off the discount query in baixar.
                DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"DESCOBRIG", BigDecimal.ZERO});
                paramDescontoAlfa = paramVO.asString("TEXTO");
            }
        } catch (FinderException e) {
            //Ignora;
        }

        //O parametro STPVALIDARBX deve ter valor NULL;
        try {

            // A missing STPVALIDARBX row is accepted; only a row with non-blank text stops
            // processing.
            DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"STPVALIDARBX", BigDecimal.ZERO});

            // The exception is thrown before any line is read, so a configured STPVALIDARBX aborts
            // the whole file.
            if (StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) != null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04106", new Exception("Utilização do parâmetro \"STPVALIDARBX\" não implementada."));
            }
        } catch (FinderException e) {
            //Ignora;
        }
    }

    /**
     * When true, getListatNuFin also filters titles by the BANCO field and executaStoredProcedure
     * passes the bank to queBaixadoProc; otherwise a bank code of 0 or -1 disables that filter.
     */
    public void setUsarBancoJuntoComNossoNumero(boolean value) {
        usarBancoJuntoComNossoNumero = value;
    }

    /**
     * Consulted by baixar; grouped titles ignore it and always take the file value as the group
     * total.
     */
    public void setObterValorTituloDoProprioTitulo(boolean value) {
        obterValorTituloDoProprioTitulo = value;
    }

    /**
     * Stored on created titles, settlements, freight settlements and every log row.
     */
    public void setCodUsuarioLogado(BigDecimal codUsu) {
        codUsuarioLogado = codUsu;
    }

    /**
     * Works together with the POLICB table check; both must be true for baixar to route payables
     * through POLICB.
     */
    public void setUtilizaCorrespondenteBancario(boolean utiliza) {
        utilizaCorrespondenteBancario = utiliza;
    }

    /**
     * Switches processaLinha to statement mode: no occurrences are generated, fields are
     * normalised by atualizaListaDeCamposExtratoBancario and every line is persisted through
     * ArquivoConciliacaoExtratoBancario.
     */
    public void setEhConciliacaoExtratoBancario(boolean ehConciliacaoExtratoBancario) {
        this.ehConciliacaoExtratoBancario = ehConciliacaoExtratoBancario;
    }

    /**
     * Makes baixar read VLRJURONEGOC and VLRMULTANEGOC from the title and include them when
     * comparing the paid amount.
     */
    public void setConsiderarJuroMultaNegociado(boolean considerarJuroMultaNegociado) {
        this.considerarJuroMultaNegociado = considerarJuroMultaNegociado;
    }

    /**
     * Used by ArquivoConciliacaoExtratoBancario.persistir to map each line's CODCATEG to a posting
     * direction for this account.
     */
    public void setCodConta(BigDecimal codConta) {
        this.codConta = codConta;
    }

    /**
     * Retorna o tipo do registro da linha
     *
     * @param linha
     * @return 0 - Desconhecido, 1 - Analitico, 2 - Header do lote
     */
    private int getTipoIdentificador(String linha) {
        // Identifiers take precedence over the fixed-column rules; a line that matches no
        // identifier stays DESCONHECIDO and is skipped by processarArquivo.
        int result = DESCONHECIDO;

        // Se o helper tiver identificadores válidos
        if (temIdentificadores()) {
            // getIdentificador returns the first identifier, in load order, whose every field
            // matches this line.
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                if (identificador.isAnalitico()) {
                    result = DETALHE;
                } else {
                    result = HEADER_LOTE;
                }
            }
        } else if (isFebraban) {
            // In the 240-column layout the 8th character holds the record type: "1" is a lot
            // header and "3" a detail; any other type stays DESCONHECIDO.
            String tipoRegistro = null;

            // Verifica se é o header do lote ou o detalhe (padrão FEBRABAN)
            tipoRegistro = linha.substring(7, 8);
            if ("1".equals(tipoRegistro)) {
                result = HEADER_LOTE;
            } else if ("3".equals(tipoRegistro)) {
                result = DETALHE;
            }
        } else {
            String tipoRegistro = null;

            // Verifica se é o detalhe pelo primeiro caractere da linha
            tipoRegistro = linha.substring(0, 1);
            if ("1-7".indexOf(tipoRegistro) > -1) {
                result = DETALHE;
            }
        }

        return result;
    }

    /**
     * Normalises the statement fields of the current line in place: DTLANC ends up as ddMMyy text
     * taken from whichever date variant the layout has, VALOR as a decimal string, NROCTA with its
     * check digit appended and HIST trimmed. Any failure is rethrown as an IllegalStateException
     * naming the field being processed.
     */
    private void atualizaListaDeCamposExtratoBancario() throws Exception {

        // Tracks the field under conversion so the error message can tell the user which layout
        // field to fix.
        String campoEmProcessamento = "";
        try {
            //DTLANC
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) {
                // DTLANC is taken as day, month and year in the first six characters; copy here
                // keeps only those six.
                campoEmProcessamento = "DTLANC";
                String dtLanc = mapDeCampos.get("DTLANC");
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
            }
            // Each fallback runs only while DTLANC is still empty, so the first populated variant
            // in this order wins.
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) {
                campoEmProcessamento = "DTLANCDDMMYYYY";
                String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
            }
            // For input shaped like YYYYMMDD, 1-based positions 7-8, 5-6 and 3-4 are joined,
            // giving day, month and two-digit year.
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) {
                campoEmProcessamento = "DTLANCYYYYMMDD";
                String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
            }
            // For YYMMDD input, positions 5-6, 3-4 and 1-2 give day, month and year.
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) {
                campoEmProcessamento = "DTLANCYYMMDD";
                String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
            }
            //VALOR
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) {
                // VALOR holds an integer amount with two implied decimals: "12345" becomes
                // "123.45".
                campoEmProcessamento = "VALOR";
                String valor = mapDeCampos.get("VALOR");
                mapDeCampos.put("VALOR", getValorComDecimais(valor, 2));
            }
            // VALOREEE and VALOREEEE are the same amount with three and four implied decimals;
            // they are used only when VALOR is empty.
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEE")) != null) {
                campoEmProcessamento = "VALOREEE";
                String valor = mapDeCampos.get("VALOREEE");
                mapDeCampos.put("VALOR", getValorComDecimais(valor, 3));
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEEE")) != null) {
                campoEmProcessamento = "VALOREEEE";
                String valor = mapDeCampos.get("VALOREEEE");
                mapDeCampos.put("VALOR", getValorComDecimais(valor, 4));
            }

            //NROCTA
            if (StringUtils.isNotEmpty(mapDeCampos.get("NROCTA")) && StringUtils.isNotEmpty(mapDeCampos.get("NROCTADIGITO"))) {
                // Both parts must be present; otherwise NROCTA stays as read.
                campoEmProcessamento = "NROCTA e NROCTADIGITO ";
                // parseInt drops leading zeros: NROCTA "00123" and digit "4" give "1234". A
                // non-numeric account throws NumberFormatException, which the catch below reports
                // as a layout error.
                String contaComDigito = Integer.parseInt(mapDeCampos.get("NROCTA").trim()) + mapDeCampos.get("NROCTADIGITO").trim();
                mapDeCampos.put("NROCTA", contaComDigito);
            }
            //HIST
            if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) {
                // Only surrounding blanks are removed; the text itself is kept.
                campoEmProcessamento = "HIST";
                String hist = mapDeCampos.get("HIST").trim();
                mapDeCampos.put("HIST", hist);
            }
        } catch (Exception e) {
            // Wraps any failure with the field name and the technical message and keeps the
            // original exception as cause.
            IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04107", new IllegalStateException("Erro ao processar o campo " + campoEmProcessamento + " do Layout, verifique se está em conformidade ao arquivo importado.  Mensagem Técnica: " + e.toString()));
            illegalException.initCause(e);
            throw illegalException;
        }
    }

    /**
     * Parses the text as a number and moves the decimal point left: ("12345", 2) gives "123.45"
     * and ("12345", 3) gives "12.345".
     */
    private String getValorComDecimais(String valor, int qtdDecimais) throws Exception {
        return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
    }


    /**
     * Normalises the return fields of the current line before occurrences use them: account
     * fields, defaults for BANCO and VALORMULTA, trimmed identifiers, and dates rewritten to the
     * ddMMyy text that getDataBaixa, getDataCredito and inserirFinanceiro parse.
     */
    private void atualizaListaDeCampos() {
    	// Builds CONTA2 and CONTADIGITO first, because getCodCtaBcoInt and validarCampos read
    	// them.
    	processaCamposConta();    	
        // A missing bank becomes "0", which later parses cleanly and, in the finder of
        // getListatNuFin, disables the bank filter.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
            mapDeCampos.put("BANCO", "0");
        }
        // Null becomes "" so later startsWith and equals calls never see null.
        mapDeCampos.put("NOSSONUMERO", StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).trim());
        mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(mapDeCampos.get("NUFIN")).trim());
        // A missing fine becomes "0" so the fine conversion in baixar yields zero instead of a
        // conversion error.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
            mapDeCampos.put("VALORMULTA", "0");
        }
        // Each alternate date format fills DATABAIXA only when it is still empty, in the order
        // written; DDMMYYYY keeps day, month and the last two year digits (positions 1-2, 3-4 and
        // 7-8).
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXADDMMYYYY")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXADDMMYYYY");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 1, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYYYMMDD")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXAYYYYMMDD");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 7, 2) + StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYMMDD")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXAYYMMDD");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 1, 2));
        }
        // DATACREDITODDMMYY is already in the target order; only its first six characters are
        // kept.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYY")) != null) {
            // Same fallback chain as for DATABAIXA, applied to the credit date used for
            // reconciliation.
            String dtCredito = mapDeCampos.get("DATACREDITODDMMYY");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 5, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYYYY")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITODDMMYYYY");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYYYMMDD")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITOYYYYMMDD");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 7, 2) + StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYMMDD")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITOYYMMDD");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 1, 2));
        }
        // Same fallback chain for the due date read by inserirFinanceiro and the log entries.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) + StringUtils.copy(dtVencimento, 3, 2) + StringUtils.copy(dtVencimento, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) + StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYMMDD");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2) + StringUtils.copy(dtVencimento, 1, 2));
        }
        // Joins date, value and text of the complement with single spaces and trims the ends; for
        // example "0101" + " " + "" + " " + "PAID" gives "0101  PAID". Empty middle parts leave
        // double spaces inside the text.
        mapDeCampos.put("TEXTOCOMPLEMENTO",
            ((StringUtils.getNullAsEmpty(mapDeCampos.get("DATACOMPLEMENTO")) + " " + StringUtils.getNullAsEmpty(mapDeCampos.get("VALORCOMPLEMENTO")) + " " + StringUtils.getNullAsEmpty(mapDeCampos.get(
                "TEXTOCOMPLEMENTO"))).trim()));
    }

    /**
     * Resets only the fields that identify the previous record, so a segment that lacks them
     * cannot inherit stale values; other fields keep their last value. Keys are set to null rather
     * than removed, so containsKey still sees them and criaVariaveis does not reset them to "0".
     */
    private void limpaVariaveis() {
        if (ehConciliacaoExtratoBancario) {
            mapDeCampos.put("DTLANC", null);
            mapDeCampos.put("VALOR", null);
        } else {
            // Both the normalised keys and their DDMMYYYY source variants are reset, otherwise
            // atualizaListaDeCampos could rebuild an old date.
            mapDeCampos.put("DATABAIXA", null);
            mapDeCampos.put("DATABAIXADDMMYYYY", null);
            mapDeCampos.put("DATACREDITO", null);
            mapDeCampos.put("DATACREDITODDMMYYYY", null);
            mapDeCampos.put("DATAVENCIMENTO", null);
            mapDeCampos.put("DATAVENCIMENTODDMMYYYY", null);
            mapDeCampos.put("NOSSONUMERO", null);
            mapDeCampos.put("NUFIN", null);
        }
    }

    /**
     * Processa cada linha, carregando conteudo do arquivo para estrutura de mapeamento de colunas.
     * Gera as ocorencias para a listagem de linhas do processamento OU linhas para conciliacao bancaria.
     *
     * @param linha conteudo da linha do arquivo
     * @param nroLinha numero da linha no arquivo
     * @param codLayout codigo do layout usado para ler os campos
     * @param tipoIdentificador tipo da linha; 1 gera ocorrencias de retorno
     * @return a ocorrencia gerada, ou null se nenhuma foi gerada
     * @throws Exception
     */
    private Ocorrencia processaLinha(String linha, int nroLinha, BigDecimal codLayout, int tipoIdentificador) throws Exception {
        // Only the first configured occurrence found on the line is kept, through this variable.
        DynamicVO ocorrenciaVO = null;
        Ocorrencia ocorrencia = null;
        // queLayout returns one row per field of the segment layout, with its name, columns and
        // occurrence settings.
        queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = queLayout.executeQuery();
        // A layout without field rows leaves the map untouched but still normalises it below.
        if (rs.next()) {
            // Counts lines that had at least one field definition, not fields.
            qtdLinhasCarregadas++;
            do {

                // POSINI is 1-based and POSFIM inclusive, so the substring runs from POSINI-1 to
                // POSFIM: POSINI 5 and POSFIM 8 on "ABCDEFGHIJ" give "EFGH".
                int posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
                int posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
                String valor = "";
                // An end past the line is clamped; a start past the end throws and the value stays
                // "" instead of aborting the line.
                try {
                    valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
                } catch (IndexOutOfBoundsException e) {}
                // A field row without a name stops the whole file, since the exception leaves
                // processaLinha and processarArquivo.
                if (rs.getString("NOME") == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07612", new Exception("Problema na configuração do arquivo de retorno. O campo NOME está vazio nas posições " + posicaoInicial + " a " + posicaoFinal
                        + "."));
                } else {
                    // Keys are upper-cased and trimmed, which is why every lookup in this class
                    // uses upper-case names.
                    mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);
                }
                if (!ehConciliacaoExtratoBancario) {
                    // Only fields flagged with CODOCORRENCIA are tried, and only until the first
                    // hit; statement mode never looks for occurrences.
                    if (ocorrenciaVO == null && rs.getString("CODOCORRENCIA") != null) {
                        try {
                            // The occurrence key is layout, field sequence and the value just
                            // read; a lookup failure of any kind is ignored, leaving ocorrenciaVO
                            // null.
                            Object[] keyValues = {codLayout, rs.getBigDecimal("SEQUENCIA"), valor};
                            ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno", keyValues);
                        } catch (Exception e) {}
                    }
                }
            } while (rs.next());
        }
        // Statement lines only normalise their fields here; processarArquivo copies the map for
        // persistence.
        if (ehConciliacaoExtratoBancario) {
            atualizaListaDeCamposExtratoBancario();
        } else {
            atualizaListaDeCampos();
            // Header lines (type 2) fill and normalise the map but never queue an occurrence.
            if (tipoIdentificador == 1) { // usados somente pro retorno
            	// Se achou uma ocorrência cadastrada OU a lista de ocorrências ainda está vazia
                if ((ocorrenciaVO != null) || (listaDeOcorrencias.size() == 0)) {
                    // A line without a configured occurrence is queued only while the queue is
                    // empty; further unconfigured lines of the same batch add nothing.
                    ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
                    listaDeOcorrencias.add(ocorrencia);
                }
            }
        }
        // The statement is reused for the next line, so only the result set is closed here.
        rs.close();
        return ocorrencia;
    }

    // Resolves the financial records (NUFIN) of a return-file occurrence, using either the SQL supplied
    // by the occurrence or the bank-slip fields, and records log entries for the outcome.
    private Collection<BigDecimal> getListatNuFin(final Ocorrencia ocorrencia) throws Exception {
        // Every path adds at least one entry; -1 means no title was found and -2 stands for a
        // title still to be created by a deferred action.
        final Collection<BigDecimal> listaNuFins = new ArrayList<>();
        // Read on every call, so a parameter change is seen from the next line on.
        boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

        // Two strategies: without a layout SQL the title comes from NUFIN, NOSSONUMERO or TXID in
        // the file; with one, the SQL returns the NUFIN list directly.
        if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
            // -1 is the sentinel for no title; processarOcorrencias inserts a new title for it
            // when the occurrence has INSERIR.
            BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);
            // An unparsable NUFIN keeps -1 and logs a conversion error, except for occurrences
            // that insert titles, where a missing NUFIN is expected.
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
                try {
                    nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
                } catch (NumberFormatException exception) {
                    if (!ocorrencia.isInserir()) {
                        gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
                    }
                }
            }
            // The NUFIN from the file is used directly unless the nosso número starts with "PG" or
            // a Pix TXID is present; those cases fall to the search below.
            if (nuFin.intValue() != -1 && !StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")
                    && !StringUtils.isNotEmpty(mapDeCampos.get("TXID"))) {

                // With receivable grouping enabled, a receivable title may stand for several
                // grouped titles, which the grouping query returns.
                if (agrupTitReceita) {
                    DynamicVO tituloVO = null;
                    try {
                        // A NUFIN not found logs status 3; tituloVO stays null and only the NUFIN
                        // itself is returned.
                        tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
                    } catch (Exception ex) {
                        logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap()
                                .msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                    }

                    // Only receivables (RECDESP 1) are expanded; the NUFIN from the file is still
                    // appended after the group at the end of the method.
                    if (tituloVO != null && tituloVO.asInt("RECDESP") == 1) {
                        JdbcWrapper jdbc = null;
                        try {

                            // A separate session is opened for the grouping query and always
                            // closed in the finally block.
                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                            jdbc.openSession();

                            // The query is loaded from a resource next to this class and receives
                            // the title's NUFIN.
                            NativeSql queTitulosAgrupados = new NativeSql(jdbc, getClass(), "ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql");
                            queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
                            ResultSet rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
                            while (rsTitulosAgrupados.next()) {
                                listaNuFins.add(rsTitulosAgrupados.getBigDecimal(1));
                            }

                            // The occurrence is marked grouped only when the query returned at
                            // least one title.
                            if (!listaNuFins.isEmpty()) {
                                ocorrencia.setPossuiTitAgrupados(true);
                            }

                            // The last NUFIN of a group is the one that, in baixar, takes the
                            // remainder of interest, fine and discounts after the others got their
                            // proportional shares.
                            ocorrencia.setUltNuFinAgrup(nuFin);
                            NativeSql.releaseResources(queTitulosAgrupados);
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }
                }
            } else {
                // A bank code of 0 makes "? = 0" true, so the finder ignores CODBCO; the file bank
                // is used only when usarBancoJuntoComNossoNumero is set.
                BigDecimal codBco = BigDecimal.ZERO;
                if (usarBancoJuntoComNossoNumero) {
                    codBco = (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
                }
                // NOSSONUMERO was trimmed by atualizaListaDeCampos, so it must equal the stored
                // number without padding.
                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});

                // A Pix TXID replaces the nosso número search with the newest charge ("C") that
                // has that transaction id.
                if (StringUtils.isNotEmpty(mapDeCampos.get("TXID"))) {
                    finder = new FinderWrapper("Financeiro",
                            "this.NUFIN = (SELECT MAX(P.NUFIN) FROM TGFPIX P WHERE P.IDTRANSACAO = ? AND P.TIPOPIX = 'C')",
                            new Object[]{mapDeCampos.get("TXID")});
                }

                // Receivables (1) come first, then renegotiated (0), then payables (-1); within
                // each group titles are ordered by VLRBAIXA, and the first row is the main
                // candidate.
                finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");
                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                if (!financeiros.isEmpty()) {
                    Iterator<?> iteFinanceiro = financeiros.iterator();
                    // Only the first row is read here; the branches below look further only when
                    // this title is still open.
                    DynamicVO financeiroVO = (DynamicVO) iteFinanceiro.next();
                    nuFin = financeiroVO.asBigDecimal("NUFIN");

                    // A "PG" number identifies a set of titles settled together; the result comes
                    // from the aggregate query rather than from the finder row.
                    if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {

                        nuFin = BigDecimalUtil.valueOf(-1L);
                        // Each check logs status 1 for the first inconsistency only: several
                        // partners, several due dates, mixed receivables and payables, or a total
                        // different from the paid value.
                        queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
                        ResultSet rs = queQtdAgrupamento.executeQuery();
                        if (rs.next()) {
                            // Whatever the checks found, the aggregate NUFIN and title count below
                            // are still taken, and baixar2 decides whether to settle.
                            if (rs.getInt("QTDPARC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getInt("QTDVENC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getInt("QTDRECDESP") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            }
                            // Stored for baixar2, which settles only when the number of open
                            // titles with this nosso número equals this count.
                            quantidadeTitulos = rs.getInt("QTDTIT");
                            nuFin = rs.getBigDecimal("NUFIN");

                            rs.close();
                        }
                    } else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
                        // A renegotiated title with a card invoice value is not settled; instead a
                        // deferred action creates a new title for the paid amount (VALORBAIXA /
                        // 100) and -2 marks its place.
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
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
                        // An already settled title with a card invoice value follows the same
                        // deferred path; without one, only a warning is logged and the settled
                        // NUFIN is kept, which baixar later rejects.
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
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else {
                        // Several rows share the nosso número; the scan looks for the next row
                        // that is not renegotiated to detect a real ambiguity.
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
                            // Ambiguity exists only when the second candidate is open and is a
                            // different title; otherwise the first row is kept.
                            if (financeiroVO != null && financeiroVO.asTimestamp("DHBAIXA") == null && nuFin.intValue() != financeiroVO.asInt("NUFIN")) {
                                // In the 240-column layout an ambiguous nosso número is not
                                // resolved: a warning is logged and -1 is returned.
                                if (isFebraban) {
                                    if (!ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.",
                                                        mapDeCampos.get("NOSSONUMERO"))));
                                    }
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                } else {
                                    // VALORTITULO is in cents: "15000" gives 150.0, which is
                                    // compared with each candidate's VLRDESDOB.
                                    final double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                    final Iterator<?> ite2 = financeiros.iterator();
                                    while (ite2.hasNext()) {
                                        financeiroVO = (DynamicVO) ite2.next();
                                        // Exact double comparison; when several titles match, the
                                        // last one in finder order wins.
                                        if (financeiroVO.asInt("RECDESP") != 0 && financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
                                            nuFin = financeiroVO.asBigDecimal("NUFIN");
                                        }
                                    }
                                    // No candidate had the file value, so -1 is returned and the
                                    // warning names the last title examined.
                                    if (nuFin.intValue() == -1 && !ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f",
                                                        financeiroVO.asString("NOSSONUM"), vlrDesdob)));
                                    }
                                }
                            } else {
                                // The second candidate was renegotiated, settled or the same
                                // title, so the first row stands.
                                financeiroVO = primeiroVO;
                            }
                        }

                        // A receivable with card invoice value that received more than its
                        // calculated total is split: the excess becomes a new title through a
                        // deferred action and the original is settled at its own value. Example:
                        // VALORBAIXA "12000" is 120.00, VLRTOTALCALC is 100.00, so the new title
                        // is 20.00.
                        if (nuFin.intValue() > 0) {
                            if (financeiroVO.asDouble("VLRFATCARTAO") > 0 && financeiroVO.asInt("RECDESP") == 1
                                    && (BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2))
                                    .compareTo(financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {

                                // -2 is listed before the original NUFIN, so the new title is
                                // created and settled first inside the transaction.
                                BigDecimal novoNuFin = BigDecimal.valueOf(-2);
                                final DynamicVO fnlFinVO = financeiroVO;
                                execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
                                    @Override
                                    public BigDecimal exec() throws Exception {
                                        return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
                                                .movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
                                    }
                                });

                                listaNuFins.add(novoNuFin);
                                // The original title is settled at its VLRDESDOB with zero
                                // interest, discount and fine, through the override read by
                                // getValueParamListaDeCampos.
                                registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
                            }
                        }
                    }
                } else if (!ocorrencia.isInserir()) {
                    // Nothing matched the nosso número; nuFin stays -1 unless the occurrence
                    // inserts titles.
                    logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                            .msg(String.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                }
            }
            // The resolved NUFIN (or -1) is always the last element of the list in this strategy.
            listaNuFins.add(nuFin);
        } else {
            // The layout SQL runs in its own session; every field of the map is bound as a named
            // parameter.
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            try {
                NativeSql sqlNuFin = new NativeSql(jdbc);
                sqlNuFin.appendSql(ocorrencia.getSqlNuFin());
                // Bound values are the raw text of the current line, not the converted amounts or
                // dates.
                Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    // A key "TXT_X" is also bound as "X" as a string; a null value becomes the
                    // text "null" through String.valueOf. When the map also has "X", iteration
                    // order decides which binding is last.
                    if (entry.getKey().startsWith("TXT_")) {
                        sqlNuFin.setNamedParameter(entry.getKey().substring(4), String.valueOf(entry.getValue()));
                    }
                    // Binding a name the SQL does not use is expected, since every field is bound
                    // for every SQL text.
                    sqlNuFin.setNamedParameter(entry.getKey(), entry.getValue());
                }
                ResultSet rs = sqlNuFin.executeQuery();
                boolean temNuFin = false;
                BigDecimal nuFin = null;
                // The first column of every row is taken as a NUFIN; the list keeps the query
                // order.
                while (rs.next()) {
                    temNuFin = true;
                    nuFin = rs.getBigDecimal(1);
                    listaNuFins.add(nuFin);
                }
                rs.close();

                // With grouping enabled, several rows mean grouped titles, and the last NUFIN
                // returned takes the remainder in baixar.
                if (agrupTitReceita && listaNuFins.size() > 1) {
                    ocorrencia.setPossuiTitAgrupados(true);
                    ocorrencia.setUltNuFinAgrup(nuFin);
                } else if (listaNuFins.size() > 1) {

                    // Without the grouping parameter the rows are treated as grouped only if every
                    // further title has the same NOSSONUM as the first one; the account fields
                    // compared come from the first title's account.
                    boolean agrupados = true;
                    Iterator<BigDecimal> ite1 = listaNuFins.iterator();
                    BigDecimal nuFinLista = ite1.next();

                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinLista);

                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", finVO.asBigDecimalOrZero("CODCTABCOINT"));


                    // Reference values are taken from the first title; the loop compares each
                    // later title with them.
                    String nossonum = finVO.asString("NOSSONUM");
                    String codBco = ctaBancariaVO.asString("CODCTABCO");
                    String codAge = ctaBancariaVO.asString("CODAGE");

                    do {
                        nuFinLista = ite1.next();

                        finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinLista);

                        if (!finVO.asString("NOSSONUM").equals(nossonum) ||
                                !ctaBancariaVO.asString("CODCTABCO").equals(codBco) ||
                                !ctaBancariaVO.asString("CODAGE").equals(codAge)) {
                            agrupados = false;
                        }
                        // The last NUFIN returned by the query becomes ultNuFinAgrup regardless of
                        // the comparison.
                        ocorrencia.setUltNuFinAgrup(nuFin);
                    } while (ite1.hasNext());

                    ocorrencia.setPossuiTitAgrupados(agrupados);
                }

                // No row means no title: -1 is returned and status 3 is logged with the line
                // number.
                if (!temNuFin) {
                    listaNuFins.add(BigDecimalUtil.valueOf(-1L));

                    logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap()
                            .msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                }
            } catch (Exception e) {
                // Any error in the custom SQL, including invalid SQL, discards partial results and
                // returns only -1, without a log entry.
                listaNuFins.clear();
                listaNuFins.add(BigDecimalUtil.valueOf(-1L));
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return listaNuFins;
    }

    /**
     * Registers card values for a NUFIN: settle at vlrBaixa with zero interest, discount and fine.
     * VALORTITULO and TAXAADMIN are not overridden and still come from the file.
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
 * Creates two titles from the card title: a receivable for vlrDesdob and a payable credit of the
 * same value that keeps the card invoice value. The receivable's NUFIN is returned so
 * processarOcorrencias settles it in place of the -2 placeholder; it is registered in
 * mapDeCamposCartao to settle at full value and in ignorarNossoNum so it gets no nosso número.
 */
private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
			/*Cria o titulo de receita com o valor da fatura a partir do titulo de origem*/
			DynamicVO novoTituloReceita = finVO.buildClone();
			// Clearing the key and NUFIN makes createEntity insert a new title instead of updating
			// the original.
			novoTituloReceita.setPrimaryKey(null);
			novoTituloReceita.setProperty("NUFIN", null);
			// The history text records why the title exists: payment after a renegotiation,
			// payment on an already paid invoice, or an overpayment.
			if(finVO.asInt("RECDESP")==0){
				novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão após data de corte NUFIN="+finVO.asBigDecimal("NUFIN"));
			} else {
				// When the original is settled, its settlement fields are cleared so the clone is
				// created open.
				if(finVO.asTimestamp("DHBAIXA")!=null){
					// tiluilo de despesa já está baixado
					novoTituloReceita.setProperty("HISTORICO", "Pgto com Fat. cartão já paga NUFIN="+finVO.asBigDecimal("NUFIN"));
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
					// Zero rather than null, so the open clone has no settlement operation.
					novoTituloReceita.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
				} else {
					novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão a maior NUFIN="+finVO.asBigDecimal("NUFIN"));
				}
			}

			novoTituloReceita.clearReferences();
			// Whatever the origin, the first clone is always a receivable with no renegotiation,
			// nosso número or card value.
			novoTituloReceita.setProperty("RECDESP", BigDecimal.ONE);
			novoTituloReceita.setProperty("NURENEG", null);
			novoTituloReceita.setProperty("CODUSU", codUsuarioLogado);
			novoTituloReceita.setProperty("VLRFATCARTAO", null);
			novoTituloReceita.setProperty("NOSSONUM", null);
			novoTituloReceita.setProperty("VLRJURO", BigDecimal.ZERO);
			novoTituloReceita.setProperty("VLRMULTA", BigDecimal.ZERO);
			novoTituloReceita.setProperty("VLRDESC", BigDecimal.ZERO);
			novoTituloReceita.setProperty("DESPCART", BigDecimal.ZERO);
			// The clone's value is the amount it must absorb, not the original's value.
			novoTituloReceita.setProperty("VLRDESDOB", vlrDesdob);

			// The value object is read back from the created entity to get the generated NUFIN.
			PersistentLocalEntity persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloReceita);
			novoTituloReceita = (DynamicVO) persistentTituloCartao.getValueObject();
			// The new receivable settles at exactly its VLRDESDOB with no extras.
			registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"),novoTituloReceita.asBigDecimal("VLRDESDOB"));
			// baixar skips setting the file nosso número on this generated title.
			ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));

			/*Deixa o titulo de despesa para alocar o credito do valor*/
			DynamicVO novoTituloDespesa = finVO.buildClone();
			// Second clone: a payable credit that offsets the receivable.
			novoTituloDespesa.setPrimaryKey(null);
			novoTituloDespesa.setProperty("NUFIN", null);

			// The same settlement fields are cleared as on the receivable clone.
			if(finVO.asTimestamp("DHBAIXA")!=null){
				// titulo de origem já está baixado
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
			// RECDESP -1 makes this clone a payable.
			novoTituloDespesa.setProperty("RECDESP", BigDecimal.ONE.negate());
			novoTituloDespesa.setProperty("HISTORICO", "Crédito a compensar Fat. cartão NUFIN="+finVO.asBigDecimal("NUFIN"));
			novoTituloDespesa.setProperty("NURENEG", null);
			novoTituloDespesa.setProperty("CODUSU", codUsuarioLogado);
			// Unlike the receivable, this clone keeps the card invoice value of the original.
			novoTituloDespesa.setProperty("VLRFATCARTAO", finVO.asBigDecimal("VLRFATCARTAO"));
			novoTituloDespesa.setProperty("NOSSONUM", null);
			novoTituloDespesa.setProperty("VLRJURO", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRMULTA", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRDESC", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("DESPCART", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRDESDOB", vlrDesdob);

			// The payable's generated key is not needed, so its entity is not read back.
			persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloDespesa);

			// Only the receivable NUFIN goes back to the caller.
			return novoTituloReceita.asBigDecimal("NUFIN");
		}

	/**
	 * Exceção a ser lançada quando o procssamento do arquivo deve ser interrompido.
	 */
	private class CancelException extends Exception {
		/**
		 * Stops the current occurrence; it is caught inside the transaction blocks and logged as
		 * status 32 without setting possuiErro, so the work done before it is kept outside
		 * preview. Thrown from verificarTamanhoCampo before the block, it leaves
		 * processarOcorrencias entirely.
		 */
		public CancelException(String msg) {
			super(msg);
		}
	}

	/**
	 * Executes every queued occurrence, each in its own JapeSession: it validates the fields,
	 * resolves the NUFIN list and runs the occurrence's actions inside a transaction block that is
	 * cancelled in preview or on any error. "PG" nosso números use baixar2 for the whole set;
	 * everything else loops over the NUFIN list.
	 */
	private void processarOcorrencias() throws Exception {
		// Counts batches that had at least one occurrence, not individual occurrences.
		if (!listaDeOcorrencias.isEmpty()) {
			qtdOcorrencias++;
		}
		// The final copy lets the anonymous transaction blocks capture the occurrence.
		for (final Ocorrencia oco : listaDeOcorrencias) {
			final Ocorrencia ocorrencia = oco;
			JapeSession.SessionHandle hnd = null;
			try {
				// A new session per occurrence, closed in the finally block even when an exception
				// escapes.
				hnd = JapeSession.open();
				hnd.addIgnoreFinderListener("TipoOperacao");
				// Missing fields are only logged; only an oversized nosso número throws, and that
				// CancelException leaves this method.
				validarCampos(ocorrencia);
				// The per-occurrence caches must be cleared before getListatNuFin, which fills
				// them for this occurrence.
				ignorarNossoNum.clear();
				execOnProcessaOcorrencia.clear();
				mapDeCamposCartao.clear();
				// The list is fixed before the transaction starts; the block never resolves titles
				// again.
				final Collection<BigDecimal> listaNufins = getListatNuFin(ocorrencia);
				// For "PG" numbers the aggregate path settles all titles of the set at once
				// through baixar2.
				if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {

					// Everything below runs inside the transaction; outcomes go to the log and
					// errors only set possuiErro.
					JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
						public void doWithTx() throws Exception {
							Throwable originalError = null;
							try {
								// Reset here because this block handles one occurrence only, not
								// one NUFIN at a time.
								possuiErro = false;
								// The occurrence state and a clone of the field map are saved; the
								// failure listener restores both, so anything that re-runs the
								// block after a failure starts from the same values.
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map) ObjectSerializer.cloneObject(mapDeCampos);
								// The listener replaces the field reference with the saved clone
								// rather than copying entries back.
								TXManagerUtil.addOnFailureListener(new Runnable() {
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});
								// Interruption in this path only stops this occurrence: the
								// CancelException is caught below and the loop continues with the
								// next occurrence.
								if (ocorrencia.isInterromper()) {
									logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao()
															+ returnMsgNuFinOrNossoNumero(ocorrencia))));
									throw (CancelException) SKError.registry(
											TSLevel.ERROR, "CORE_E04110",
											new CancelException("Processamento do arquivo interrompido na linha " +
													ocorrencia.getNroLinha() + ".\nOcorrência \"" + ocorrencia.getDescricao() + "\"."));
								}
								if (ocorrencia.isReportar()) {
									logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap()
											.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
													ocorrencia.getNroLinha(), ocorrencia.getDescricao()
															+ returnMsgNuFinOrNossoNumero(ocorrencia))));
								}

								// Only the first NUFIN of the list matters; baixar2 looks up the
								// rest of the set by nosso número.
								if (ocorrencia.isBaixar()) {
									baixar2(listaNufins.iterator().next(), ocorrencia);
								}


								// A rejected entry with TRATAROCORRENCIA lists every rejection
								// reason found in ERRO1..ERRO5 and the complement; without it the
								// line counts as an error.
								if (ocorrencia.isEntradaRejeitada()) {
									if (ocorrencia.isTratarOcorrencia()) {
										// getRejeicao returns "" for codes without a description,
										// so only known reasons are listed.
										String msg = "ERRO(S): NUFIN=" + ocorrencia.getNuFin() + " NOSSONUM: " + mapDeCampos.get("NOSSONUMERO") + ",V.TITULO=" + mapDeCampos.get("VALORTITULO") + "\n"
												+ getRejeicao(mapDeCampos.get("ERRO1"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO2"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO3"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO4"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERRO5"), "",ocorrencia)
												+ getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"), mapDeCampos.get("TEXTOCOMPLEMENTO"),ocorrencia);

										logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap().msg(msg));
									} else {
										// Without treatment the rejection sets possuiErro, which
										// cancels the transaction below.
										String msg = String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.",
												ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));

										logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap().msg(msg));
										possuiErro = true;
									}
								}
								if (ocorrencia.isRegistraLog()) {
									logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
								}
								// An unconfigured occurrence is logged with status 9 and the raw
								// file values.
								if (!ocorrencia.isOcorrenciaConfigurada()) {
									String msg = String.format(
											"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
											ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"),
											mapDeCampos.get("VALORBAIXA"), ocorrencia.getCodigo());

									logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
								}

							} catch (CancelException e) {
								// Interruption is logged but not treated as an error, so the
								// transaction is committed outside preview.
								logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));

							} catch (Exception e) {
								// Any other exception is logged, kept as cause and forces
								// cancellation.
								originalError = e;
								logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
								possuiErro = true;
							}
							// Preview always cancels the transaction, and so does any error; the
							// original error is chained only outside preview.
							if (isPrevia || possuiErro) {
								JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
										TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
								if (!isPrevia && originalError != null) {
									error.initCause(originalError);
								}
								throw error;
							}

						}
					};
					// Preview uses execWithFakeTX instead of execWithTX.
					if (isPrevia) {
						hnd.execWithFakeTX(blk);
					} else {
						hnd.execWithTX(blk);
					}

				} else {
					// Non-"PG" path: every NUFIN of the list is processed in one transaction,
					// after an optional check that a grouped payment covers its titles.
					JdbcWrapper jdbc = null;
					boolean continuar = true;
					// Verifica se o valor pago cobre a soma dos títulos agrupados
					if (ocorrencia.isBaixar()
							&& ocorrencia.isPossuiTitAgrupados()
							&& listaNufins.size() > 1) {
						// The sum uses each title's net duplicate value from BoletoHelper; a group
						// paid below that sum is skipped. Example: titles of 60 and 50 sum 110,
						// and a paid VALORTITULO of 100 logs status 11 and processes nothing.
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;
							for (BigDecimal nuFin : listaNufins) {
								// The query runs on a separate session that is closed in the
								// finally block.
								sumTitulosAgrupados = sumTitulosAgrupados.add(BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
							}
							// VALORTITULO is converted from cents by getValueParamListaDeCampos.
							BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
							if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
								logEntryList.add(new LogEntry(11).oco(ocorrencia).getCamposMap()
										.msg(String.format("\n=========================\n" +
												"ERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\n" +
												"NOSSONUM = %s\n" +
												"SOMA DOS TÍTULOS = %s\n" +
												"VALOR PAGO = %s\n" +
												"=========================\n", mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo)));
								// Only an underpayment stops the occurrence; an exact or higher
								// payment continues.
								continuar = false;
							}
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}

					// The check only runs for settling occurrences with more than one grouped
					// NUFIN; otherwise continuar stays true.
					if (continuar) {
						JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
							public void doWithTx() throws Exception {
								// qtdErros counts NUFINs that ended with possuiErro;
								// qtdErrosDeadLock counts those whose exception was a database
								// deadlock.
								int qtdErros = 0;
								Throwable deadLockError = null;
								int qtdErrosDeadLock = 0;
								// Saved before any change, so a failed attempt can restore the
								// occurrence and the field map.
								ObjectStateManager.saveState(ocorrencia);
								final Map<String, String> savedMapCampos = (Map) ObjectSerializer.cloneObject(mapDeCampos);
								TXManagerUtil.addOnFailureListener(new Runnable() {
									public void run() {
										ObjectStateManager.restore(ocorrencia);
										mapDeCampos = savedMapCampos;
									}
								});
								// Actions run for every NUFIN in list order; a failure in one
								// NUFIN is logged and the loop continues with the next.
								for (BigDecimal nuFin : listaNufins) {
									try {
										// Reset per NUFIN so one title's error is not counted
										// again for the next.
										possuiErro = false;
										// The placeholder is replaced by the NUFIN of the title
										// the deferred action creates.
										if (nuFin.intValue() == -2) {
											OcorrenciaRunnable r = execOnProcessaOcorrencia.get(nuFin);
											nuFin = r.exec();
										}
										// -1 means nothing was found; with INSERIR a title is
										// created from the file fields and processed below.
										if (ocorrencia.isInserir() && nuFin.intValue() == -1) {
											nuFin = inserirFinanceiro(ocorrencia);
										}

										// Set before any helper runs, because they all read
										// getNuFin; the log entries saved at the end read it too.
										ocorrencia.setNuFin(nuFin);
										if (ocorrencia.isAlterar()) {
											alterarFinanceiro(ocorrencia);
										}
										if (ocorrencia.isReportar()) {
											logEntryList.add(new LogEntry(5).oco(ocorrencia).getCamposMap()
													.msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao()
																	+ returnMsgNuFinOrNossoNumero(ocorrencia))));
										}
										// Interruption happens after insert and alteration but
										// before settlement; the exception is caught below, so the
										// remaining NUFINs still run.
										if (ocorrencia.isInterromper()) {
											logEntryList.add(new LogEntry(4).oco(ocorrencia).getCamposMap()
													.msg(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(), ocorrencia.getDescricao())));
											throw (CancelException) SKError.registry(
													TSLevel.ERROR, "CORE_E04108",
													new CancelException(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
															ocorrencia.getNroLinha(),
															ocorrencia.getDescricao())));
										}
										// Order matters: settlement before reconciliation, because
										// conciliarTitulo reads the NUBCO created by baixar.
										if (ocorrencia.isBaixar()) {
											baixar(ocorrencia);
										}
										if (ocorrencia.isConciliar()) {
											conciliarTitulo(ocorrencia);
										}
										if (ocorrencia.isRegistrarNossonum()) {
											registrarNossoNumero(ocorrencia);
										}
										if (ocorrencia.isRegistraQRCodePix()) {
											registraQRCodePix(ocorrencia);
										}
										if (ocorrencia.isEnviaEmailPix()) {
											enviaEmailPix(ocorrencia);
										}
										if (ocorrencia.isEntradaRejeitada()) {
											if (ocorrencia.isTratarOcorrencia()) {
												logEntryList.add(new LogEntry(6).oco(ocorrencia).getCamposMap()
														.msg(String.format("ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.",
																ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"),
																getRejeicao(mapDeCampos.get("ERRO1"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO2"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO3"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO4"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERRO5"), "", ocorrencia),
																getRejeicao(mapDeCampos.get("ERROCOMPLEMENTO"), mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia))));
											} else {
												logEntryList.add(new LogEntry(7).oco(ocorrencia).getCamposMap().msg(
														String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.",
																ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																mapDeCampos.get("VALORTITULO"))));
												possuiErro = true;
											}
										}
										// Updates the remittance records of this title whose
										// occurrence code is in the configured comma list.
										if (ocorrencia.getAtualizaoRemessa() != null &&
												ocorrencia.getCodOcoRemessa() != null) {
											// Builds a SQL IN list: "02, 06" becomes ["02", "
											// 06"], then "[02,  06]", then "02,06" once brackets
											// and spaces are removed, then "('02','06')". The
											// local name hides the queue field inside this block.
											String listaDeOcorrencias = "('" + Arrays.asList(ocorrencia.getCodOcoRemessa().split(",")).toString().replaceAll("\\[|\\]| ", "").replace(",", "','").concat("')");
											// Only entries that were sent (status E, or A with
											// type E) and belong to a remittance are touched.
											Collection ocorrenciasDeRemessa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN " + listaDeOcorrencias, new Object[] { nuFin }));
											for (PersistentLocalEntity persistOcorrenciaRemessa : (Collection<PersistentLocalEntity>) ocorrenciasDeRemessa) {
												DynamicVO ocorrenciaRemessaVO = (DynamicVO)persistOcorrenciaRemessa.getValueObject();
												// Any value other than "P" marks the remittance
												// entries as "D".
												String status = "P".equals(ocorrencia.getAtualizaoRemessa()) ? "P" : "D";
												ocorrenciaRemessaVO.setProperty("STATUS", status);
												persistOcorrenciaRemessa.setValueObject((EntityVO)ocorrenciaRemessaVO);
												if (ocorrencia.isRegistraLog()) {
													// The log names entry (E), settlement (B) or the
													// altered field, and the result.
													String log = "E".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA " : "B".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "BAIXA " : ("ALTERACAO " + ocorrenciaRemessaVO.asString("CAMPO") + " ");
													log += "P".equals(ocorrencia.getAtualizaoRemessa()) ? "PROCESSADA" : "REJEITADA";
													logEntryList.add(new LogEntry(15).oco(ocorrencia).getCamposMap().msg(
															String.format(log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
																	ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
																	mapDeCampos.get("VALORTITULO"))));
												}
											}
										}
										if (ocorrencia.isRegistraLog()) {
											logEntryList.add(new LogEntry(41).oco(ocorrencia).getCamposMap().msg("Registra Log"));
										}
										// Occurrences not configured on the layout are logged with
										// status 9 and the raw file values.
										if (!ocorrencia.isOcorrenciaConfigurada()) {
											String msg = String.format(
													"LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s",
													ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
													mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"),
													ocorrencia.getCodigo());
											logEntryList.add(new LogEntry(9).oco(ocorrencia).getCamposMap().msg(msg));
										}

									} catch (CancelException e) {
										// Interruption is logged without counting as an error.
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));

									} catch (Exception e) {
										e.printStackTrace();
										logEntryList.add(new LogEntry(32).oco(ocorrencia).getCamposMap().msg(e.getMessage()));
										possuiErro = true;
										// Deadlocks are counted separately so the cause can be
										// chained when they are the only errors.
										if (TXLock.isDatabaseDeadLockException(e)) {
											deadLockError = e;
											qtdErrosDeadLock++;
										}
									}
									// Errors are counted per NUFIN, so one failed title cancels
									// the whole occurrence below.
									qtdErros += possuiErro ? 1 : 0;
								}
								// The shared grouped movement is released so the next occurrence
								// creates its own.
								ocorrencia.setNuBcoTitAgrupados(null);
								// Preview, or any error in any NUFIN, cancels the transaction of
								// the whole occurrence.
								if (isPrevia || qtdErros > 0) {
									JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
											TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
									// The deadlock is chained as cause only when every error of
									// the block was a deadlock.
									if (!isPrevia && qtdErrosDeadLock > 0
											&& qtdErrosDeadLock == qtdErros) {
										error.initCause(deadLockError);
									}
									throw error;
								}
							}
						};
						// Preview uses execWithFakeTX instead of execWithTX.
						if (isPrevia) {
							hnd.execWithFakeTX(blk);
						} else {
							hnd.execWithTX(blk);
						}
					}
				}
			} finally {
				JapeSession.close(hnd);
			}
		}
		// Cleared only after the loop ends normally; an exception leaving the loop keeps the
		// queue.
		listaDeOcorrencias.clear();
	}

	/**
	 * Grava no título o nosso número informado no retorno
	 *
	 * @param ocorrencia
	 * @throws Exception
	 */
	private void registrarNossoNumero(Ocorrencia ocorrencia) throws Exception {
		// Writes the file nosso número to the current title and logs the entry as confirmed;
		// without a nosso número in the file nothing happens.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) != null) {
			try {
				// The filter skips titles that already have this number, renegotiated titles and
				// provisions; the confirmation is logged even when no title matched.
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
						new FinderWrapper("Financeiro", "this.NUFIN = ? AND (this.NOSSONUM IS NULL OR NOSSONUM <> ?)" +
								" AND this.RECDESP <> 0 AND this.PROVISAO <> 'S'", new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("NOSSONUMERO")}));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
					financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
					persistentFinanceiro.setValueObject(financeiroVO);
				}
				// Status 13 is logged for every confirmed entry, changed or not.
				String msg = String.format("ENTRADA CONFIRMADA: " + "NUFIN=%d, NOSSONUM=%s, V.TITULO=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), mapDeCampos.get("VALORTITULO"));
				logEntryList.add(new LogEntry(13).oco(ocorrencia).getCamposMap().msg(msg));
			} catch (Exception e) {
				// A failure is logged with status 33 and marks the NUFIN as failed, which cancels
				// the occurrence.
				String msg = String.format("ERRO NO REGISTRO DO NOSSO NÚMERO: " +
						"NUFIN=%d, NOSSONUM= %s, %s", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"), e.getMessage());
				logEntryList.add(new LogEntry(33).oco(ocorrencia).getCamposMap().msg(msg));
				possuiErro = true;
				// Only deadlocks are rethrown; other failures remain logged errors.
				verificarDeadLock(e);
			}
		}
	}

	/**
	 * Stores the QRCODE field as the title's EMVPIX when it differs, logging status 42 on success
	 * and 39 with possuiErro on failure.
	 */
	private void registraQRCodePix(Ocorrencia ocorrencia) throws Exception {
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("QRCODE")) != null) {
			try {
				// Titles that already hold this QR code are skipped, but the confirmation is
				// logged anyway.
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
						new FinderWrapper("Financeiro", "this.NUFIN = ? AND (this.EMVPIX IS NULL OR EMVPIX <> ?)",
								new Object[] { ocorrencia.getNuFin(), mapDeCampos.get("QRCODE")}));
				if (!financeiros.isEmpty()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					financeiroVO.setProperty("EMVPIX", mapDeCampos.get("QRCODE"));
					persistentFinanceiro.setValueObject(financeiroVO);
				}
				// The message shows CHAVEPIX, while the stored value comes from QRCODE.
				String msg = String.format("ENTRADA CONFIRMADA: " + "NUFIN=%d, CHAVEPIX=%s",
						ocorrencia.getNuFin().intValue(), mapDeCampos.get("CHAVEPIX"));
				logEntryList.add(new LogEntry(42).oco(ocorrencia).getCamposMap().msg(msg));
			} catch (Exception e) {
				String msg = String.format("ERRO NO REGISTRO DA CHAVE PIX: " +
						"NUFIN=%d, CHAVEPIX= %s, %s", ocorrencia.getNuFin().intValue(), mapDeCampos.get("CHAVEPIX"), e.getMessage());
				logEntryList.add(new LogEntry(39).oco(ocorrencia).getCamposMap().msg(msg));
				possuiErro = true;
				verificarDeadLock(e);
			}
		}
	}

	/**
	 * Renders a Pix report for the title, stores it as an attachment and queues one email per
	 * recipient. Every failure is logged with status 44 and swallowed, without possuiErro, so an
	 * email problem never cancels the occurrence.
	 */
	private void enviaEmailPix(final Ocorrencia ocorrencia) throws Exception {
		try {
			// Template code and report code come from the occurrence configuration (CODMODELO and
			// NURFE).
			final int codModeloEmail = ocorrencia.getCodModeloEmailPix();
			ocorrencia.getCodTipOper();
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder (
					new FinderWrapper("Financeiro", "this.NUFIN = ? ", new Object[] { ocorrencia.getNuFin()}));
			if (!financeiros.isEmpty()) {
				PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity)financeiros.iterator().next();
				DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

				DynamicVO parceiroVO = financeiroVO.asDymamicVO("Parceiro");
				DynamicVO empresaVO = financeiroVO.asDymamicVO("Empresa");
				DynamicVO empresaFinVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
				DynamicVO modeloEmailVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEmail", new Object[]{codModeloEmail});

				BigDecimal emailRemetente = (BigDecimal)getEmailRemetente(modeloEmailVO, empresaFinVO);

				Collection<String> emailsContatosDestinatarios = new ArrayList<>();
				// Recipients are the partner's active contacts flagged to receive bank slips by
				// email, plus the partner's own email.
				emailsContatosDestinatarios.addAll(getEmailsContatosRecebemPix(parceiroVO));
				emailsContatosDestinatarios.add(financeiroVO.asString("Parceiro.EMAIL"));

				// The report is built before the attachment, so a report failure queues nothing.
				byte[] buildRelatorioFormat = buildRelatorioPdf(ocorrencia.getRelatFormPix(), financeiroVO);
				BigDecimal nuAnexo = salvarPDFAnexo(buildRelatorioFormat, financeiroVO);
				// The confirmation is logged even when the title was not found and nothing was
				// queued.
				setFilaEmail(nuAnexo, emailsContatosDestinatarios, modeloEmailVO, emailRemetente, parceiroVO, empresaVO, financeiroVO);
			}

			String msg = String.format("ENTRADA CONFIRMADA PARA O ENVIO DE EMAIL");
			logEntryList.add(new LogEntry(43).oco(ocorrencia).getCamposMap().msg(msg));

		} catch (Exception e) {
			// The message carries only the technical reason; no flag is set.
			String msg = String.format("ERRO NO ENVIO DE EMAIL %s", e.getMessage());
			logEntryList.add(new LogEntry(44).oco(ocorrencia).getCamposMap().msg(msg));
		}
	}

	/**
	 * Creates one pending message per recipient with template variables replaced, then links the
	 * single attachment to each created message.
	 */
	private void setFilaEmail(BigDecimal nuAnexo, Collection<String> emailsContatosDestinatarios, DynamicVO modeloEmailVO,
			BigDecimal emailRemetente, DynamicVO parVO, DynamicVO empVO, DynamicVO finVO) throws Exception {
		ArrayList<DynamicVO> filaVOS = new ArrayList<DynamicVO>();
		// Each recipient gets its own message row; the variables are rebuilt per recipient, with
		// the same values.
		for(String email : emailsContatosDestinatarios) {

			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("RAZAOSOCIALPAR", parVO.asString("RAZAOSOCIAL"));
			vars.put("RAZAOSOCIALEMP", empVO.asString("RAZAOSOCIAL"));
			vars.put("NUMNOTA", finVO.asBigDecimal("NUMNOTA").toString());
			vars.put("DESDOBRAMENTO", (StringUtils.getEmptyAsNull(finVO.asString("DESDOBRAMENTO")) == null) ? " ":finVO.asString("DESDOBRAMENTO"));
			vars.put("DTNEG", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTNEG")).toString());
			vars.put("DTVENC", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")).toString());
			vars.put("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").toString());
			vars.put("CGC_CPF", finVO.asString("CGC_CPF_PARC"));
			vars.put("CGC", empVO.asString("CGC"));

			// Placeholders in content and subject are replaced with the title, partner and company
			// values above.
			String modeloEmailConteudo = StringUtils.replaceVars(vars, modeloEmailVO.asString("CONTEUDO"));
			String modeloEmailAssunto = StringUtils.replaceVars(vars, modeloEmailVO.asString("ASSUNTO"));

			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(BigDecimal.ZERO);
			filaVO.setEMAIL(email);
			filaVO.setCODMSG(null);
			filaVO.setCODSMTP(emailRemetente);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setTIPODOC("B");
			// Each message allows up to three sending attempts.
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3l));
			// Encoding to ISO-8859-1 and back replaces characters outside that charset with "?".
			filaVO.setMENSAGEM(new String(modeloEmailConteudo.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			filaVO.setASSUNTO(modeloEmailAssunto);

			PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)filaVO);
			DynamicVO filaVO1 = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			filaVO1 = (DynamicVO)filaEntity.getValueObject();
			filaVOS.add(filaVO1);
		}

		// Attachment links are created only after all messages exist, because they need the
		// generated CODFILA.
		for (DynamicVO filavo : filaVOS) {
			BigDecimal codFila = filavo.asBigDecimal("CODFILA");
			DynamicVO anexoPorMsgVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
			dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO)anexoPorMsgVO);
		}


	}

	/**
	 * Keeps emails of contacts that have an email and are flagged ATIVO = "S" and
	 * RECEBEBOLETOEMAIL = "S"; blank emails are skipped.
	 */
	private Collection<String> getEmailsContatosRecebemPix(DynamicVO parceiroVO) {
		Collection contatos = parceiroVO.asCollection("Contato");
		Collection<String> emailsCotantosRecebemPix = new ArrayList<>();
		Iterator iteCtt = contatos.iterator();
		while (iteCtt.hasNext()) {
			DynamicVO contatoVO = (DynamicVO) iteCtt.next();
			// All three conditions must hold for a contact to be included.
			if ((StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null) &&
					("S".equals(contatoVO.asString("ATIVO"))) &&
					("S".equals(contatoVO.asString("RECEBEBOLETOEMAIL")))) {
				emailsCotantosRecebemPix.add(contatoVO.asString("EMAIL"));
			}
		}
		return emailsCotantosRecebemPix;
	}

	/**
	 * Picks the SMTP server: the template's own, else the company's, else the server whose user
	 * matches the default SMTP setting. Returns null when the setting or the server is missing.
	 */
	private Object getEmailRemetente(DynamicVO modEmailVO, DynamicVO empVO) throws Exception {
		// Precedence is template first, company second.
		if (modEmailVO.asBigDecimal("CODSMTP") != null) {
			return modEmailVO.asBigDecimal("CODSMTP");
		} else if (empVO.asBigDecimal("CODSMTP") != null) {
			return empVO.asBigDecimal("CODSMTP");
		} else {
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				// The default SMTP setting is read straight from TSIPAR key MSDSMTPPROP.
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
				ResultSet rset = pstm.executeQuery();
				if (!rset.next()) {
					return null;
				}
				String smtpProp = rset.getString(1);

				// Propriedades do servidor SMTP padrão separadas por ';'; a terceira é o usuário remetente
				StringTokenizer st = new StringTokenizer(smtpProp, ";");
				// Tokens fill a six-slot array, so a setting with more than six parts throws
				// ArrayIndexOutOfBoundsException and one with fewer than three leaves the sender
				// null.
				String[] smtpConfig = new String[6];
				int tokenAtual = 0;
				while (st.hasMoreTokens()) {
					smtpConfig[tokenAtual] = st.nextToken();
					++tokenAtual;
				}
				// Example: "host;port;user;..." gives "user", which is then looked up as a server
				// user.
				String remetente = smtpConfig[2];

				// When several servers share the user, the first found is used.
				Collection<?> smtp = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ServidorSMTP", "this.USUARIO = ? ", new Object[] { remetente }));
				if (smtp.isEmpty()) {
					return null;
				}
				PersistentLocalEntity persistentSmtp = (PersistentLocalEntity)smtp.iterator().next();
				DynamicVO smtpVO = (DynamicVO) persistentSmtp.getValueObject();

				return smtpVO.asBigDecimal("CODSMTP");

			} finally {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Stores the PDF as a message attachment named "PIX_Cobrança_" plus the formatted due date and
	 * ".pdf", and returns NUANEXO read from anexoVO after the create.
	 */
	private BigDecimal salvarPDFAnexo(byte[] pdf, DynamicVO finVO) throws Exception {
		String mimeType = "application/pdf";
		DynamicVO anexoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		// The file name depends only on the due date, so titles with the same due date produce the
		// same name.
		StringBuffer nomeArquivo = new StringBuffer();
		nomeArquivo.append("PIX_Cobrança_");
		nomeArquivo.append(TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")).toString());
		nomeArquivo.append(".pdf");
		anexoVO.setProperty("NOMEARQUIVO", nomeArquivo.toString());
		anexoVO.setProperty("TIPO", mimeType);
		anexoVO.setProperty("ANEXO", pdf);
		dwfEntityFacade.createEntity("AnexoMensagem",(EntityVO)anexoVO);
		BigDecimal nuAnexo = anexoVO.asBigDecimal("NUANEXO");
		return nuAnexo;
	}

	/**
	 * Exports the filled report straight to PDF bytes.
	 */
	private static byte[] buildRelatorioPdf(BigDecimal codRelFormatado, DynamicVO finVO) throws Exception {
		JasperPrint jasperPrint = buildRelatorio(codRelFormatado, finVO);
		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	/**
	 * Fills the report for one title: parameters come from the session and system, fields from the
	 * title entity, its Pix data and the queCamposRelatorioPix query. The data source has exactly
	 * one row; its connection and statement are released in the finally block.
	 */
	@SuppressWarnings("unchecked")
	public static JasperPrint buildRelatorio (
			BigDecimal codRelFormatado, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		NativeSql nativeSql = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			BigDecimal codUsuLogado = BigDecimal.ZERO;
			// The session context receives zero as the logged user while the report runs;
			// PCODUSULOGADO below still comes from the authenticated user.
			JapeSessionContext.putProperty("usuario_logado", codUsuLogado);

			// The report connection is the wrapper's open connection, so the report must be filled
			// before the finally block closes it.
			HashMap parameters = new HashMap();
			parameters.put("PDIR_MODELO", ArquivoModeloUtils.getDiretorioModelos());
			parameters.put("REPORT_CONNECTION", jdbcWrapper.getConnection());
			parameters.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
			parameters.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
			parameters.put("PDATSIS", new Date(TimeUtils.getToday()));
			parameters.put("PDHSIS", new Date());
			parameters.put("PARAM_VLR_LIQ_BOLETA", ((Boolean)MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta")).booleanValue());

			Collection<Map<String, Object>> boletos = new ArrayList<Map<String, Object>>();
			Map<String, Object> camposQueryBoletos = new HashMap<String, Object>();

			// Fields are merged into one map; later sources overwrite earlier keys with the same
			// name.
			BoletoHelper.buildMapFromEntity("Financeiro",finVO, camposQueryBoletos);
			BoletoHelper.buildMapFromPix(finVO, camposQueryBoletos);

			nativeSql = new NativeSql(jdbcWrapper);

			// The NUFIN is added as a positional parameter before the SQL is loaded.
			nativeSql.addParameter(finVO.asBigDecimal("NUFIN"));
			nativeSql.loadSql(ProcessamentoRetornoHelper.class,"queCamposRelatorioPix.sql");
			rs = nativeSql.executeQuery();


			// Only the first result row is merged; no row leaves the map with the entity and Pix
			// values only.
			if (rs.next()) {
				BoletoHelper.buildMapFromResultSet(rs, camposQueryBoletos);
			}

			boletos.add(camposQueryBoletos);


			// Exactly one row, since the report prints one bank slip.
			JRDataSource boletoDS = new DSCollection(boletos);
			// The report is looked up by the configured code.
			Report modeloImpressao = ReportManager.getInstance().getReport(codRelFormatado, dwfFacade);

			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
			JdbcUtils.closeResultSet(rs);
			return jasperPrint;

		} finally {
			// Runs even on error, releasing the statement and closing the session.
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * DataSource para o relatório
	 */
	private static class DSCollection implements JRDataSource
	{
		/**
		 * Row cursor over the collection and the map of the current row; getFieldValue must only
		 * be called after next returned true.
		 */
		private Iterator<?> rowsIterator = null;
		private Map<String, Object> currentRow;

		/**
		 * The iterator is taken once, so the data source can be read a single time.
		 */
		public DSCollection(Collection<Map<String, Object>> rows) throws Exception {
			rowsIterator = rows.iterator();
		}

		/**
		 * @see net.sf.jasperreports.engine.JRDataSource#next()
		 */
		@Override
		public boolean next() throws JRException {
			// Moves to the next map; failures are registered and rethrown as JRException.
			try {
				boolean temProximo = rowsIterator.hasNext();
				if (temProximo) {
					currentRow = (Map<String, Object>)rowsIterator.next();
				}
				return temProximo;
			} catch(Exception e) {
				JRException error = (JRException) SKError.registry(TSLevel.ERROR, "CORE_E06996",new JRException(e));
				throw error;
			}
		}

		/**
		 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
		 */
		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Returns the value stored under the field name; a field missing from the map yields
			// null.
			Object valor = null;
			try {
				valor = currentRow.get(jrField.getName());
			} catch(Exception e) {
				System.out.println("Erro interno getFieldValue() em " + jrField.getName() + " " + e.getMessage());
			}
			return valor;
		}
	}

	/**
	 * Obtém a data de crédito no formato ddMMyy
	 */
	private Timestamp getDataCredito(Ocorrencia ocorrencia) throws Exception
	{
		// Returns null when the text cannot be parsed; the conversion error is logged and callers
		// decide whether null is fatal.
		Timestamp dataCredito = null;
		try {
			// An all-zero credit date counts as invalid, so it is reported instead of parsed.
			if (StringUtils.containsOnlyZeros(mapDeCampos.get("DATACREDITO"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06412", new Exception("Erro ao formatar Data do Credito"));
			}
			dataCredito = TimeUtils.toTimestamp(mapDeCampos.get("DATACREDITO"), "ddMMyy");
		} catch (Exception e) {
			// Parse and zero failures both end here: status 27 is logged and null returned.
			gravaErroConversao("Data do Credito", "DataCredito", ocorrencia);
		}
		return dataCredito;
	}

	/**
	 * Obtém a data em que a baixa foi realizada, no formato ddMMyy
	 */
	private Timestamp getDataBaixa(Ocorrencia ocorrencia) throws Exception
	{
		// DATABAIXA must be ddMMyy text, as prepared by atualizaListaDeCampos; a failure logs
		// status 27 and returns null, which baixar and baixar2 report as a missing date.
		Timestamp dataBaixa = null;
		try {
			// Text as the file gave it; no trimming happens here.
			dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
		} catch(Exception e) {
			// Conversion failures never propagate from this method.
			gravaErroConversao("Data da Baixa", "DataBaixa", ocorrencia);
		}

		return dataBaixa;
	}

	/**
	 * Converts a statement date; null stays null, but unparsable text throws, which aborts the
	 * persistence transaction.
	 */
	private Timestamp getDtLanc(String dtLanc) throws Exception
	{
		Timestamp dataLancamento = null;
		if (dtLanc != null) {
			try {
				// The time part is cleared so the statement rows carry only the date.
				dataLancamento = TimeUtils.clearTime(TimeUtils.toTimestamp(dtLanc, "ddMMyy"));
			} catch(Exception e) {
				// The original parse error is not kept as cause.
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04111", new Exception("Erro ao formatar data de lançamento"));
			}
		}
		return dataLancamento;
	}

    /**
     * Marks the first unreconciled movement of the settled title as reconciled with the credit
     * date. Grouped titles share one movement, reconciled only once per session. Logs status 12 on
     * success, even when no movement was found, and status 34 with possuiErro on failure.
     */
    private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception
    {
        BigDecimal nuBco = null;
        // Grouped titles use the shared movement created in baixar.
        if (ocorrencia.getNuBcoTitAgrupados() != null) {
            nuBco = ocorrencia.getNuBcoTitAgrupados();
        }
        else {
            // Otherwise the movement comes from the title's NUBCO, which baixar has just filled; a
            // missing title leaves nuBco null.
            try {
                DynamicVO financeiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });
                nuBco = financeiroVO.asBigDecimal("NUBCO");
            }
            catch (FinderException ex) {}
        }
        // The list lives in the JapeSession, so it resets with each occurrence session.
        try {
            // grouped titles share one NUBCO, which must be reconciled only once per session
            ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList<BigDecimal>)JapeSession.getProperty("nubco.titulos.agrupados.conciliados", new ArrayList<Object>());
            if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
                // Only movements not reconciled yet are considered; the first one found is
                // updated.
                Collection<?> movimentosBancarios = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentoBancario", "this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));
                if (!movimentosBancarios.isEmpty()) {
                    PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity)movimentosBancarios.iterator().next();
                    DynamicVO movimentoBancarioVO = (DynamicVO)persistentLocalMovimentoBancario.getValueObject();
                    // The date comes from getDataCredito; an invalid credit date logs a conversion
                    // error and stores null.
                    movimentoBancarioVO.setProperty("CONCILIADO", "S");
                    movimentoBancarioVO.setProperty("DHCONCILIACAO", this.getDataCredito(ocorrencia));
                    persistentLocalMovimentoBancario.setValueObject((EntityVO)movimentoBancarioVO);
                    // Only grouped movements are recorded, because only they can be reached again
                    // by other titles of the same group.
                    if (ocorrencia.getNuBcoTitAgrupados() != null) {
                        nuBcosAgrupadosConciliados.add(nuBco);
                        JapeSession.putProperty("nubco.titulos.agrupados.conciliados", nuBcosAgrupadosConciliados);
                    }
                }
            }
        }
        catch (Exception e) {
            // The NUFIN is read with intValue, so a null NUFIN would throw inside this handler.
            final String msg = String.format("ERRO NA CONCILIA\u00c7\u00c3O: NUFIN=%d, %s", ocorrencia.getNuFin().intValue(), e.getMessage());
            this.logEntryList.add(new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg));
            this.possuiErro = true;
            this.verificarDeadLock(e);
            return;
        }
        // Success is logged even when no movement was updated; the NUBCO field is then empty.
        final String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", (nuBco == null) ? "" : nuBco.toString());
        this.logEntryList.add(new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg));
    }

    /**
     * Returns a file amount in currency units: a card override for the current NUFIN wins;
     * otherwise the text is read as cents, "12345" giving 123.45 after division by 100 and
     * rounding to two decimals. Unparsable text logs a conversion error and returns zero.
     */
    private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception{
        BigDecimal result = null;
        try {
            // Overrides are looked up by the occurrence's current NUFIN, so setNuFin must have run
            // first.
            Map<String, BigDecimal> mcartao = this.mapDeCamposCartao.get(ocorrencia.getNuFin());
            if (mcartao != null && mcartao.containsKey(param)) {
                result = mcartao.get(param);
            }
            else {
                // Division uses 64 digits with HALF_UP before rounding to two decimals.
                result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(this.mapDeCampos.get(param)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
            }
        }
        catch (NumberFormatException nfe) {
            // Zero lets the settlement continue with a logged conversion error.
            this.gravaErroConversao(descricaoCampo, campo, ocorrencia);
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * Like getValueParamListaDeCampos, but for log entries: it accepts a null occurrence, turns
     * missing values into zero and does not log on NumberFormatException.
     */
    private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        try {
            BigDecimal nufin = null;
            Map<String, BigDecimal> mcartao = null;
            // Without an occurrence or NUFIN only the file fields are used.
            if (ocorrencia != null) {
                nufin = ocorrencia.getNuFin();
            }
            // Card overrides apply only when the occurrence already has a NUFIN.
            if (nufin != null) {
                mcartao = this.mapDeCamposCartao.get(nufin);
                if (mcartao != null && mcartao.containsKey(campo)) {
                    result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
                }
                else {
                    result = BigDecimalUtil.getValueOrZero(this.getValueMapBigDecimalFloat(this.mapDeCampos, campo, ocorrencia));
                }
            }
            else {
                result = BigDecimalUtil.getValueOrZero(this.getValueMapBigDecimalFloat(this.mapDeCampos, campo, ocorrencia));
            }
        }
        catch (NumberFormatException nfe) {
            // Parse failures give zero so the log entry can still be saved.
            result = BigDecimal.ZERO;
        }
        return result;
    }

	// Settles (baixa) the receivable of a return-file occurrence: validates it against the system,
	// applies fees, interest and discounts, and records the result in the log.
	private void baixar(Ocorrencia ocorrencia) throws Exception {
		// Every amount below is in currency units; the file text in cents is converted through
		// getValueParamListaDeCampos.
		BigDecimal banco = BigDecimal.ZERO, valorTitulo = BigDecimal.ZERO;
		// The four amounts come from the card override when one exists for this NUFIN.
		BigDecimal valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS", "Valor Juros", "ValorJuros", ocorrencia);
		BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS", "Valor Descontos", "ValorDescontos",
				ocorrencia);
		BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA", "Valor Multa", "ValorMulta", ocorrencia);
		// Abatements stay zero unless the file has them.
		BigDecimal valorAbatimentosArq = BigDecimal.ZERO;
		// Both dates are parsed up front; invalid text is logged and becomes null, checked further
		// down.
		Timestamp dataBaixa = getDataBaixa(ocorrencia);
		Timestamp dataCredito = getDataCredito(ocorrencia);
		BigDecimal taxaAdminArq = BigDecimal.ZERO;

		// Set when the discount query finds a mandatory discount; it changes how discounts and
		// interest are derived below.
		DynamicVO financeiroVO = null;
		// Set when the discount query below returns a positive discount.
		boolean temBaixaObrig = false;

		// For grouped titles this becomes the group total paid and is used for the shared bank
		// movement.
		BigDecimal valorTotalTitulos = BigDecimal.ZERO;

		try {

			// Missing titles log status 14 and mark the NUFIN as failed.
			financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });

		} catch (FinderException fe) {

			// The message shows the raw file values in cents.
			String msg = String.format(
					"ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO NÃO ENCONTRADO.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
					mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"));

			logEntryList.add(new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg));
			possuiErro = true;
			return;

		}

		// With the validation parameter, a title value different from the file value stops
		// settlement, except for grouped titles, whose file value is the group total.
		if (!ocorrencia.isPossuiTitAgrupados()
				&& MGECoreParameter.getParameterAsBoolean("validar.valor.do.titulo.no.retorno.diferente.do.financeiro")
				&& financeiroVO.asBigDecimal("VLRDESDOB").compareTo(getValueParamListaDeCampos("VALORTITULO",
						"Valor do Título", "ValorTitulo", ocorrencia)) != 0) {

			logEntryList
					.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
							.msg(String.format(
									"ERRO: NUFIN=%d, NOSSONUM=%s, VALOR DO TITULO NO RETORNO (VALORTITULO=%.2f) ESTA DIFERENTE DO VALOR DO TITULO NO SISTEMA (VLRDESDOB=%.2f).",
									ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
									getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo",
											ocorrencia),
									financeiroVO.asBigDecimal("VLRDESDOB"))));

			possuiErro = true;

			return;

		}

		// Chooses the title value: the title's own value when configured, the value without
		// interest and fine when the due date was moved and the file value includes them, or the
		// file value.
		if (obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
			valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
		} else if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils
				.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
			// Grouped titles always use their own value in this case.
			if (ocorrencia.possuiTitAgrupados) {
				valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
			} else {
				// Example: VLRDESDOB 100, VLRJURO 2 and VLRMULTA 1 with a file value of 103.00
				// give 103 minus 2 minus 1, so 100.
				valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

				// Exact double comparison against VLRDESDOB + VLRJURO + VLRMULTA.
				if (valorTitulo.doubleValue() == getValorTituloVO(financeiroVO)) {
					valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO"))
							.subtract(financeiroVO.asBigDecimal("VLRMULTA"));
				}
			}
		} else {
			// Default: the file VALORTITULO divided by 100.
			valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
		}
		
		try {
			
			// BANCO is "0" when the file lacks it, so the parse succeeds.
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
			
		} catch (NumberFormatException nfe) {
			
			gravaErroConversao("Banco", "Banco", ocorrencia);
			
		}

		// Only present abatements are converted, so an absent field does not log a conversion
		// error.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORABATIMENTOS")) != null) {

			valorAbatimentosArq = getValueParamListaDeCampos("VALORABATIMENTOS", "Valor Abatimentos", "ValorAbatimentos",
					ocorrencia);

		}

		// A missing or invalid settlement date stops settlement with status 30.
		if (dataBaixa == null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"))));
			possuiErro = true;
			return;

		}

		// A credit date is required only when settlements are reconciled automatically.
		if (paramConciliaMovimentoBancario && dataCredito == null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"))));
			possuiErro = true;
			return;

		}

		// Renegotiated titles cannot be settled.
		if (financeiroVO.asInt("RECDESP") == 0) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO RENEGOCIADO.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
							mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"))));
			possuiErro = true;
			return;

		}

		// Already settled titles are reported, not settled again.
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO JÁ BAIXADO.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
							mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"))));
			possuiErro = true;
			return;

		}

		// The admin fee stays zero unless the file has one.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {

			taxaAdminArq = getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);

		}

		// Splits the group payment: the proportion is this title's share of the group total in
		// percent, rounded to two decimals. Example: this title 100 in a total of 300 gives 33.33.
		if (ocorrencia.isPossuiTitAgrupados()) {

			BigDecimal proporcao;
			// valorTitulo holds the group total here, taken from the file before it is replaced by
			// the title's own value.
			valorTotalTitulos = valorTitulo;
			
			// From here on valorTitulo is this title's own value.
			valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");

			// share (in percent) of this receivable within the grouped total
			proporcao = BigDecimalUtil.getRounded(
					valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos, BigDecimalUtil.MATH_CTX),
					2);

			// valorTotalTitulos now holds the amount paid for the whole group, which the shared
			// bank movement uses.
			valorTotalTitulos = valorBaixaArq;

			// Without any extra, each title settles exactly at its own value.
			if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0
					&& valorMultaArq.compareTo(BigDecimal.ZERO) == 0
					&& valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0
					&& taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {

				// No proportional calculation is needed in this case.
				valorBaixaArq = valorTitulo;

			} else {

				// Every title but the last gets its share of each extra, accumulated in
				// DadosTitulosAgrupados; the last gets what is left, so rounding differences end
				// up in the last title. Example: interest of 10 over three equal titles gives
				// 3.33, 3.33 and 10 - 6.66 = 3.34.
				if (ocorrencia.getUltNuFinAgrup() != null
						&& !ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {

					// The share factor is proporcao / 100, and each result is rounded to two
					// decimals.
					valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

					// This title's paid amount is rebuilt from its value and its shares of the
					// extras.
					valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq)
							.subtract(valorAbatimentosArq).subtract(taxaAdminArq);

					// Running sums feed the remainder calculation for the last title.
					ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));

					ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));

					ocorrencia.getDadosTitulosAgrupados()
							.setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos()
									.add(valorDescontosArq));

					ocorrencia.getDadosTitulosAgrupados()
							.setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos()
									.add(valorAbatimentosArq));

					ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));

				} else {

					// remainder of each amount after the shares already assigned to the other receivables
					valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
					// The last title takes the difference between the file totals and the shares
					// already given.
					valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
					valorDescontosArq = valorDescontosArq
							.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
					valorAbatimentosArq = valorAbatimentosArq
							.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
					taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());

					// Same formula as for the other titles, but with remainder values.
					valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq)
							.subtract(valorAbatimentosArq).subtract(taxaAdminArq);
				}

			}

		}

		// Stored values of the title; baixar compares them with the file amounts to decide
		// interest and discount.
		BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB");

		BigDecimal vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO");
		BigDecimal vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA");
		BigDecimal vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR");
		// Negotiated interest and fine stay zero unless considerarJuroMultaNegociado is set.
		BigDecimal vlrJuroNegocFin = BigDecimal.ZERO;
		BigDecimal vlrMultaNegocFin = BigDecimal.ZERO;

		// The negotiated values are read only when that option is enabled.
		if (this.considerarJuroMultaNegociado) {

			vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
			vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");

		}

		// The stored nosso número is the fallback when the file has none.
		String strNossoNum = financeiroVO.asString("NOSSONUM");

		// codContaBaixa is kept separately because it also decides whether STP_SET_USA_CONTA_BAIXA
		// is called.
		BigDecimal codContaBaixa = null;
		BigDecimal codCtaBcoInt = null;
		
		// An altering occurrence with its own account overrides both the title's settlement
		// account and the file lookup.
		if (ocorrencia.isAlterar() && ocorrencia.getCodContaBancaria() != null) {
			
			codCtaBcoInt = ocorrencia.getCodContaBancaria();
			
		} else {
			
			// The title's account may name a dedicated settlement account.
			codContaBaixa = getCodContaBaixa(financeiroVO);
			// Without one, the account is searched with the file's bank, agency, account or
			// agreement fields.
			codCtaBcoInt = codContaBaixa == null ? getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
			
		}
		
		// Also logs status 21 when no history is configured; the result may then be null.
		BigDecimal codLancamento = getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"),
				ocorrencia);

		BigDecimal topBaixa = null;

		// Payables use the payment operation type when that parameter is set; everything else uses
		// the receipt parameter.
		if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
			topBaixa = paramTopBaixaPag;
		} else {
			topBaixa = paramTopBaixaRec;
		}

		// Called only so a missing operation type is logged now; the return value is not used
		// here.
		getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);

		// Set when the payable was handled through POLICB, which skips the normal settlement
		// below.
		boolean correspondenteBancario = false;

		// Payables are first checked against the correspondent table, when the table exists and
		// the caller enabled it.
		if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {

			EntityFacade dwfFacade = null;
			JdbcWrapper jdbc = null;

			try {

				dwfFacade = EntityFacadeFactory.getDWFFacade();

				jdbc = dwfFacade.getJdbcWrapper();

				jdbc.openSession();

				// These statements are created per call on the local session, and assigned to
				// fields.
				sqlPolicb2 = new NativeSql(jdbc);
				sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");

				sqlPolicb2.setReuseStatements(true);
				sqlPolicb2.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
				sqlPolicb2.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

				// The update marks every POLICB row with this nosso número as settled on the
				// settlement date.
				sqlUpdatePolicb = new NativeSql(jdbc);
				sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");

				sqlUpdatePolicb.setReuseStatements(true);

				ResultSet rs = sqlPolicb2.executeQuery();

				// No POLICB row falls through to the normal settlement.
				if (rs.next()) {

					// The paid amount must equal the POLICB value exactly; otherwise the line is
					// logged and nothing is settled, without setting possuiErro.
					if (BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")) {
						logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
								.msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do título.",
										rs.getString("NOSSONUM"))));
						// The early return leaves the result set open and relies on closing the
						// session.
						return;
					}

					// The nosso número bound comes from the POLICB row, read as a number.
					sqlUpdatePolicb.setNamedParameter("NOSSONUM", rs.getBigDecimal("NOSSONUM"));
					sqlUpdatePolicb.setNamedParameter("DHBAIXA", dataBaixa);
					sqlUpdatePolicb.executeUpdate();

					// From here the title is settled later, by atualizaCorrespondenteBancario at
					// the end of the file.
					correspondenteBancario = true;

					// The first payment creates the accumulator; later payments for the same NUFIN
					// only add to its amount.
					if (!mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {

						TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();

						titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
						titulo.setCodCtaBcoInt(codLancamento);
						titulo.setDataBaixa(dataBaixa);
						titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
						titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
						titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
						titulo.setTopBaixa(topBaixa);
						titulo.setDhtop(getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia));
						titulo.setCodCtaBcoInt(codCtaBcoInt);
						titulo.setDataCredito(dataCredito);
						titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
						titulo.setValorBaixa(
								titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

						mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);

					} else {

						// Later lines for the same title add to the accumulated amount.
						TituloCorrespondenteBancario titulo = mapTitulosCorrespondenteBancario
								.get(financeiroVO.asBigDecimal("NUFIN"));

						titulo.setValorBaixa(
								titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

					}

				}

				rs.close();

			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}

		// Normal settlement through BaixaHelper, for everything not handled by POLICB.
		if (!correspondenteBancario) {

			// The discount SQL in paramDescontoAlfa applies to receivables only, and only when it
			// is configured.
			if (financeiroVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(paramDescontoAlfa) != null) {

				queParamAlfa.setNamedParameter("NOSSONUM", strNossoNum);
				queParamAlfa.setNamedParameter("DATABAIXA", dataBaixa);

				ResultSet rs = queParamAlfa.executeQuery();

				if (rs.next()) {
					// A returned discount lowers the title value and replaces the file discount; a
					// positive one also marks a mandatory discount.
					vlrDescFin = rs.getBigDecimal(1);
					valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo)
							.subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
					valorDescontosArq = vlrDescFin;
					// Zero or null from the query leaves temBaixaObrig false.
					temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
				}

				rs.close();

			}

			// The layout's fee setting is read for every settlement.
			DynamicVO retornoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
					new Object[]{codLayoutInformadoUsuario});

			String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");

			// Start from the global parameters, then let the layout setting override them.
			boolean somaTaxa = paramSomaTaxaBoleto;
			boolean subtraiTaxa = paramSubtraiTaxaBoleto;
			
			// "+" adds the fee to the paid amount, "-" subtracts it, "N" does neither, and "D"
			// keeps it separate and reports it as the admin fee.
			if ("+".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.TRUE;
				subtraiTaxa = Boolean.FALSE;
				
			} else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.FALSE;
				subtraiTaxa = Boolean.TRUE;
				
			} else if ("N".equalsIgnoreCase(configTaxaAdmin) || "D".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.FALSE;
				subtraiTaxa = Boolean.FALSE;
				
			}

			// Adding the fee makes it part of the amount received. Example: paid 98 and fee 2 give
			// 100 received and no fee.
			if (somaTaxa && taxaAdminArq.doubleValue() != 0) {

				// For a single title the fee field is cleared so later log entries do not show it.
				if (!ocorrencia.isPossuiTitAgrupados()) {
					
					valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
					taxaAdminArq = BigDecimal.ZERO;
					
					mapDeCampos.put("TAXAADMIN", null);
					
				} else {
					
					// For grouped titles the group total also gets the whole file fee, while this
					// title's amount gets only its share.
					BigDecimal taxaAdminTotal = StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null
							? getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia)
							: BigDecimal.ZERO;
					
					valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
					taxaAdminArq = BigDecimal.ZERO;
					// The shared movement reflects the total including the fee.
					valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
	
				}

			} else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0) {
				// Subtracting leaves the fee value itself in place.
				valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
			} else if ("D".equalsIgnoreCase(configTaxaAdmin)) {
				// "D" adds the fee to the amount, and the fee is reported separately as admin fee.
				valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
			}

			// Defaults before the branches: no interest or fine, the mandatory discount if any,
			// and the fee only for "D".
			double vlrJurosBaixa = 0;
			// The title's discount counts only when it came from the mandatory discount query.
			double vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue();
			// The fee is sent to BaixaHelper only when the layout keeps it separate.
			double vlrTaxaAdmBaixa = "D".equalsIgnoreCase(configTaxaAdmin) ? taxaAdminArq.doubleValue() : 0;
			double vlrMultaBaixa = 0;

			// In the 240-column layout the title value from the file drives the comparisons.
			if (isFebraban) {

				vlrTitFin = valorTitulo;

				// Renegotiated titles have already returned above, so in this branch the title's
				// discount is always cleared.
				if (financeiroVO.asInt("RECDESP") != 0 || !valorTitulo.equals(valorBaixaArq)) {
					vlrDescFin = BigDecimal.ZERO;
				}

			}

			// A payable paid exactly at its value keeps the title's own discount, interest and
			// fine.
			if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {

				vlrDescontoBaixa = vlrDescFin.doubleValue();
				vlrJurosBaixa = vlrJuroFin.doubleValue();
				vlrMultaBaixa = vlrMultaFin.doubleValue();

				// The fee is the file fee for "D" and the title's card discount otherwise.
				if ("D".equals(configTaxaAdmin)) {
					vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
				} else {
					vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
				}

			} else if (isFebraban) {

				// Negotiated extras count as part of the expected amount only when enabled.
				double multaJurosNegociados = considerarJuroMultaNegociado
						? vlrMultaNegocFin.doubleValue() + vlrJuroNegocFin.doubleValue()
						: 0;

				// Overpaid: the excess is explained by a matching interest and fine history, the
				// mandatory discount, or becomes interest.
				if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue() + multaJurosNegociados) {

					// A history row with exactly this total gives the split between interest and
					// fine.
					Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?",
									new Object[] { financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq }));

					if (!historicos.isEmpty()) {

						DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
						vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
						vlrJurosBaixa = historicoVO.asDouble("VLRJURO");

					} else if (temBaixaObrig) {

						// With a mandatory discount, the title value is restored before comparing;
						// a higher payment gives interest and a lower one gives discount.
						valorTitulo = valorTitulo.add(vlrDescFin);

						if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
							vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo), 2)
									.doubleValue();
						} else {
							vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq), 2)
									.doubleValue();
						}

					} else {

						// Example: title 100 and paid 105 give interest of 5.
						vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();

					}

					if ("D".equals(configTaxaAdmin)) {
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
					}

				} else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin
						.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {

					// A partial payment that does not even cover interest plus fine minus discount
					// is refused with status 30.
					if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq
							.doubleValue()) {

						String msg = String.format(
								"ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.",
								financeiroVO.asInt("NUFIN"), mapDeCampos.get("VALORTITULO"),
								mapDeCampos.get("VALORBAIXA"), vlrJuroFin.toString(),
								vlrMultaFin.toString(), vlrDescFin.toString());

						logEntryList.add(new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN"))
								.vlrTitulo(BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")))
								.vlrBaixa(BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin)
								.vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg));
						possuiErro = true;

						return;

					}

					// When something remains open, the title is split: this title keeps the paid
					// amount and a new title takes the rest.
					if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin)
							.subtract(valorBaixaArq).doubleValue() > 0) {
						try {
							// The session flag marks the change as electronic interchange while
							// the title is split; it is removed in the finally block.
							JapeSessionContext
									.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados",
											Boolean.TRUE);
							// atualizaVlrDesdob leaves this title at the paid amount and creates a
							// title for the remainder.
							atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);
							
							// Reloaded so the settlement below uses the reduced value.
							financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
									new Object[] { financeiroVO.asBigDecimal("NUFIN") });
							
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
						}
						
					}

				} else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq)
						.add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq)
						.subtract(taxaAdminArq).doubleValue()) {

					// Exact match with the file extras: discounts and abatements become the
					// discount, and interest and fine add to the title's own values.
					vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
					vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
					vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
					vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();

				} else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {

						// Underpaid without a partial settlement: the difference becomes discount.
						// Example: title 100 and paid 90 give a discount of 10.
						vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();

				} else if (valorBaixaArq.doubleValue() == valorTitulo.doubleValue()) {

					// Exact payment: only the separate fee is passed, for "D".
					if ("D".equals(configTaxaAdmin)) {
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
					}

				}

			} else {

				// Outside the 240-column layout, this parameter turns any difference into
				// interest.
				if ((Boolean) MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")) {

					vlrDescontoBaixa = vlrDescFin.doubleValue();
					// Interest is the paid amount minus the title, plus vendor, minus the stored
					// discount.
					vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin)
							.doubleValue();

				} else {

					// Other taxes are the signed sum from getValorOutrosImpostos.
					BigDecimal valorOutrosImpostos = getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));

					BigDecimal valorImpostosRetidos = BigDecimal.ZERO;

					// Retained taxes are subtracted from the expected amount.
					if (financeiroVO.asBoolean("IRFRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRIRF"));
					}
					if (financeiroVO.asBoolean("ISSRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRISS"));
					}
					if (financeiroVO.asBoolean("INSSRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRINSS"));
					}

					// Interest and fine with type "1" are considered part of the expected amount.
					BigDecimal juroEmbutido = "1".equals(financeiroVO.asString("TIPJURO"))
							? financeiroVO.asBigDecimalOrZero("VLRJURO")
							: BigDecimal.ZERO;

					BigDecimal multaEmbutida = "1".equals(financeiroVO.asString("TIPMULTA"))
							? financeiroVO.asBigDecimalOrZero("VLRMULTA")
							: BigDecimal.ZERO;

					// Expected amount: title + embedded interest and fine + negotiated extras +
					// file interest and fine + vendor − discounts − abatements − fee + other taxes
					// − retained taxes. When the payment matches it, the file values are used as
					// they are.
					if (valorBaixaArq.doubleValue() == vlrTitFin.add(juroEmbutido).add(multaEmbutida)
							.add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq)
							.add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq)
							.subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos)
							.doubleValue()) {

						vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
						vlrJurosBaixa = juroEmbutido.add(valorJurosArq).doubleValue();
						vlrMultaBaixa = multaEmbutida.add(valorMultaArq).doubleValue();
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();

					} else if (valorBaixaArq.doubleValue() < vlrTitFin.add(vlrVendorFin)
							.add(valorOutrosImpostos).doubleValue()) {
						// Paid less than title + vendor + other taxes: a partial occurrence splits
						// the title.
						if (ocorrencia.isBaixaParcial()) {
							try {
								JapeSessionContext
										.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados",
												Boolean.TRUE);
								this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);
								financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
										new Object[] { financeiroVO.asBigDecimal("NUFIN") });
							} finally {
								JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
							}

						} else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
							// Paid above title plus discount: the stored discount is kept and the
							// excess becomes interest.
							vlrDescontoBaixa = vlrDescFin.doubleValue();
							vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin)
									.subtract(vlrDescFin).doubleValue();
						} else {
							// Otherwise the missing part becomes discount.
							vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq)
									.add(valorOutrosImpostos).doubleValue();
						}

					} else {
						// Overpaid: a history row with exactly this total gives interest and fine;
						// otherwise all the excess is interest.
						Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?",
										new Object[] { financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq }));

						if (!historicos.isEmpty()) {

							DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
							vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
							vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
							
						} else {
							
							// Interest is the paid amount minus title, vendor and other taxes.
							vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin).add(valorOutrosImpostos))
									.doubleValue();
							
						}

					}
				}
			}

			// Marks the settlement as coming from electronic interchange for the session; it is
			// removed in the finally block below.
			JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

			// BaixaHelper works on the title with the authenticated user.
			BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"),
					AuthenticationInfo.getCurrent().getUserID());
			// montaDadosBaixa prepares the defaults, which the lines below override.
			DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, false);

			baixaHelper.setBaixandoPeloEDI(true);

			// Account, reconciliation, lançamento history, document and operation type come from
			// the steps above.
			dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
			// Reconciled movements get the credit date; otherwise no reconciliation date.
			dadosBaixa.getDadosBancarios().setConciliado(paramConciliaMovimentoBancario ? "S" : "N");
			dadosBaixa.getDadosBancarios().setDataConciliacao(paramConciliaMovimentoBancario ? dataCredito : null);
			dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
			dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
			dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
			dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);
			
			// Titles with a moved due date keep their own fine, and interest is reduced by it.
			// Example: interest 5 and title fine 1 give interest 4 and fine 1; zero interest takes
			// the title's interest.
			if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(
					financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
				vlrMultaBaixa = vlrMultaFin.doubleValue();
				if (vlrJurosBaixa > 0.0D) {
					vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
				} else {
					vlrJurosBaixa = vlrJuroFin.doubleValue();
				}
			}

			// When keeping interest and fine, zero values are not passed, so BaixaHelper keeps its
			// defaults.
			if (!paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0) {
				dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
			}
			if (!paramManterJuroMultaRetornoEdi || vlrJurosBaixa > 0) {
				dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);
			}
			
			if (ocorrencia.isPossuiTitAgrupados()) {
				
					// one bank movement is shared by all grouped receivables
					if (ocorrencia.getNuBcoTitAgrupados() == null) {
			
						// The first title of a group creates the single bank movement for the
						// total paid; the others reuse its NUBCO.
						MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa,
								new BigDecimal(dadosBaixa.getRecdesp()), valorTotalTitulos,
								dadosBaixa.getDadosBancarios().getCodLancamento(), dataBaixa, topBaixa, dataBaixa);
			
						ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
						
					}
					
				// Grouped titles never create their own movement.
				dadosBaixa.setGerarMBCTitRecAgrupados(false);
				dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
				
			}
			
			// Titles created for card invoices keep no nosso número.
			if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN"))) {
				
				dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum
						: mapDeCampos.get("NOSSONUMERO"));
				
			}

			// The total is recomputed by BaixaHelper from the title value, taxes and currency.
			dadosBaixa.getValoresBaixa()
					.setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"),
							dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA")));

			// The procedures below run on this session's connection.
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			jdbc.openSession();

			// Both procedures are called with "S" before the settlement and with "N" in the
			// finally block, so their setting only spans this settlement.
			CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection()
					.prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");

			CallableStatement callStpSetUsaContaBaixaBaixa = null;

			// The account procedure is only used when the title has its own settlement account.
			if (codContaBaixa != null) {

				callStpSetUsaContaBaixaBaixa = jdbc.getConnection()
						.prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");

			}

			try {

				callStpSetIgnoreOcorrBaixa.setString(1, "S");
				callStpSetIgnoreOcorrBaixa.execute();

				if (codContaBaixa != null) {
					callStpSetUsaContaBaixaBaixa.setString(1, "S");
					callStpSetUsaContaBaixaBaixa.execute();
				}

				// The settlement itself; errors are logged with status 35 and mark the NUFIN as
				// failed.
				baixaHelper.baixar(dadosBaixa);

				// Pending approvals are logged as status 30, but the settlement is not undone.
				Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();

				if (!liberacoes.isEmpty()) {

					logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
							.msg(String.format(
									"ERRO: NUFIN=%d. Aguardando liberação para pagamento.",
									ocorrencia.getNuFin().intValue())));

				}

				// Reloaded to log the values the settlement actually stored.
				financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });

				String msg = String.format(
						"TÍTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s, V.NUBCO=%s",
						ocorrencia.getNuFin().intValue(), vlrTitFin.toString(), valorBaixaArq.toString(),
						financeiroVO.asBigDecimalOrZero("VLRDESC").toString(),
						financeiroVO.asBigDecimalOrZero("VLRJURO").toString(),
						financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(),
						financeiroVO.asBigDecimalOrZero("VLRMULTA"),
						financeiroVO.asBigDecimalOrZero("NUBCO").toString());

				// Explicit values set after getCamposMap replace the ones it copied from the file.
				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap()
						.nossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum
								: mapDeCampos.get("NOSSONUMERO"))
						.nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq)
						.vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC"))
						.vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO"))
						.vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC"))
						.vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA"))
						.dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento())
						.dtCredito(dataCredito).codCtaBco(mapDeCampos.get("CONTADIGITO")));

			} catch (Exception e) {

				// The message shows the title value and the raw paid value from the file.
				logEntryList
						.add(new LogEntry(35)
								.oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format(
										"ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s",
										ocorrencia.getNuFin().intValue(), BigDecimalUtil.toCurrency(valorTitulo),
										mapDeCampos.get("VALORBAIXA"), e.getMessage())));
				possuiErro = true;

				verificarDeadLock(e);

			} finally {

				// The reset runs even on error so later statements on the connection are
				// unaffected.
				callStpSetIgnoreOcorrBaixa.setString(1, "N");
				callStpSetIgnoreOcorrBaixa.execute();
				callStpSetIgnoreOcorrBaixa.close();

				if (codContaBaixa != null) {
					callStpSetUsaContaBaixaBaixa.setString(1, "N");
					callStpSetUsaContaBaixaBaixa.execute();
					callStpSetUsaContaBaixaBaixa.close();
				}

				// Removes the interchange flag set before BaixaHelper.
				JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");

			}

		}

	}

	/**
	 * Realizada a baixa do titulo
	 * 
	 * @param nuFin
	 *            código do título para ser baixado.
	 */
	private void baixar2(final BigDecimal nuFin, final Ocorrencia ocorrencia) throws Exception {
		// Settles a "PG" set directly: one bank movement for the whole paid amount, then every
		// open title with the nosso número is settled at VLRDESDOB minus card discount, with zero
		// interest, discount and fine.
		BigDecimal banco = BigDecimal.ZERO;
		BigDecimal topBaixa = null;
		BigDecimal nuBco = null;
		// The paid amount is the file value, converted from cents.
		BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		Timestamp dhTop = null;
		Timestamp dataBaixa = getDataBaixa(ocorrencia);
		Timestamp dataCredito = getDataCredito(ocorrencia);

		try {
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
		} catch (NumberFormatException nfe) {
			gravaErroConversao("Banco", "Banco", ocorrencia);
		}

		// A missing date logs status 30 and stops with possuiErro.
		if (dataBaixa == null) {
			String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			logEntryList.add(new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap());
			possuiErro = true;
			return;
		}

		if (paramConciliaMovimentoBancario && dataCredito == null) {
			String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			logEntryList.add(new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap());
			possuiErro = true;
			return;
		}

		// The NUFIN from the aggregate query decides operation type, account and lançamento
		// history for the whole set.
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
				new Object[] { nuFin });

		// Payables use the payment operation type when configured, as in baixar.
		if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
			topBaixa = paramTopBaixaPag;
		}
		else {
			topBaixa = paramTopBaixaRec;
		}
		dhTop = getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);

		// The movement is built fully before any title changes.
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");

		// Same account rule as baixar: the title's settlement account, else the file lookup.
		BigDecimal codContaBaixa = getCodContaBaixa(financeiroVO);
		BigDecimal codCtaBcoInt = codContaBaixa == null ? getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;

		// Example of cause and effect: a null history from getCodLancamento goes straight into
		// CODLANC.
		movimentoBancarioVO.setProperty("CODLANC",
				getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
		movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
		movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
		// The movement carries the whole paid amount of the set.
		movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
		movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
		movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
		movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
		movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
		movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));

		// Unlike baixar, an occurrence flagged to reconcile also reconciles here.
		if (paramConciliaMovimentoBancario || ocorrencia.isConciliar()) {
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}

		// Only open titles with this nosso número count.
		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
				"this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[] { mapDeCampos.get("NOSSONUMERO") }));

		// All or nothing: when the number of open titles differs from the aggregate count, nothing
		// is settled. Example: three titles expected and two open logs status 17.
		if (financeiros.size() != this.quantidadeTitulos) {
			String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", mapDeCampos.get("NOSSONUMERO"), valorBaixa);
			logEntryList.add(new LogEntry(17).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")));
		}
		else if (!financeiros.isEmpty()) {
			// The movement is created once and its NUBCO is written to every title.
			nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");

			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO financeiroPersistentVO = (DynamicVO) persistentFianceiroEntity.getValueObject();
				// Each title settles at its own value minus card discount.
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

				// Saved through persistBaixaFinanceiro so the procedure settings surround the
				// update.
				this.persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO, codContaBaixa != null);

				String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")));
			}
		}
	}

	/**
	 * Saves a title change between the two procedure settings: "S" before, "N" afterwards in the
	 * finally block, even when the save fails.
	 */
	private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO, boolean usaContaBaixa) throws Exception {
		final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		// The statement runs on this session's connection, so the setting applies to the update
		// below.
		CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
		CallableStatement callStpSetUsaContaBaixa = null;

		if (usaContaBaixa) {
			callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
		}

		try {
			callStpSetIgnoreOcorrBaixa.setString(1, "S");
			callStpSetIgnoreOcorrBaixa.execute();

			if (usaContaBaixa) {
				callStpSetUsaContaBaixa.setString(1, "S");
				callStpSetUsaContaBaixa.execute();
			}

			// The update happens while the settings are active.
			persistentFinanceiroEntity.setValueObject((EntityVO) financeiroVO);
		}
		finally {
			// The reset runs in the finally block.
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
	 * Settles one accumulated POLICB title at the end of the file: it creates a movement for the
	 * accumulated amount and sets the title to that amount with zero extras. When the title's net
	 * value exceeds it, the rest is split off into a new title by gerarDiferenca; when the title
	 * is already settled, it logs status 31 outside the 240-column layout.
	 */
	private void baixarCorrespondenteBancario(TituloCorrespondenteBancario titulo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal nuBco = null;
		BigDecimal newNuFin = null;

		// The movement is created before the title is checked, so an already settled title still
		// gets one.
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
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

		// Reconciled like the other settlements when the parameter is on.
		if (paramConciliaMovimentoBancario) {
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}

		// NUBCO of the new movement, written to the title below.
		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		// Reset for each title; set only when a difference is split off.
		isBaixaPolic = false;
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

		// Only open titles are changed.
		if(financeiroVO.asTimestamp("DHBAIXA") == null){			
			// The title's value becomes exactly what was received, and every extra is zeroed.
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
			
			// Example: net value 300 and received 200 make gerarDiferenca create a title of 100.
			if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
				isBaixaPolic = true;
				BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);

				try {
					// gerarDiferenca saves the original title itself before this method writes its
					// own values.
					newNuFin = gerarDiferenca(titulo.getNuFin(), valorDiferenca);
				} catch (Exception e) {
					// A failed split is logged with status 18 but does not stop the settlement.
					String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
					logEntryList.add(new LogEntry(18).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()));
				}
			}
			
			financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
			financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
			financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
			financeiroVO.setProperty("NUBCO", nuBco);
			financeiroVO.setProperty("NUFIN", titulo.getNuFin());
			// The file nosso número is written on the settled title.
			financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
			financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
			// No settlement-account setting is used for these titles.
			this.persistBaixaFinanceiro(persistentFinanceiro, financeiroVO, false);

			// Messages are written only outside the 240-column layout.
			if (!isFebraban) {
				String strValor = null;

				if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
				}
				else {
					strValor = ", V.TITULO=" + titulo.getValorTitulo();
				}

				String msg;
				BigDecimal nufin = titulo.getNuFin();
				BigDecimal vlrTitulo =titulo.getValorTitulo();
				BigDecimal vlrBaixa = titulo.getValorBaixa();
				BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");  
				BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");  
				BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC"); 
				BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
				
				msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta));

				// newNuFin fica nulo quando a geração do título de diferença falhou
				if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
					msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
					logEntryList.add(new LogEntry(19).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca));
				}
			}
		}
		else if (!isFebraban) {
			// Already settled: status 31 and possuiErro, outside the 240-column layout.
			String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORBAIXA")));
			logEntryList.add(new LogEntry(31).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()));
			possuiErro = true;
		}
	}

	/**
	 * Recupera a DHALTER da TOP da baixa.<br>
	 * Se, por ventura existir mais de uma TOP de mesmo indice, a vigencia da DHALTER 
	 * deve ser menor ou igual que a data de baixa do lançamento.<br>
	 * Este método já lança mensagem de erro no log explicando indisponibilidade da TOP.
	 */
	private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, Ocorrencia ocorrencia) throws Exception {
		// Picks the version of the operation type valid on the settlement date: the most recent
		// DHALTER not after that date.
		FinderWrapper finder = new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", 
				new Object[]{topBaixa, dataBaixa});
		// Entity criteria are ignored so every version of the operation type is searched.
		finder.setIgnoreEntityCriteria(true);

		Collection<?> topsBaixa = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// More than one row cannot come back, since DHALTER is fixed by the subquery.
		if(!topsBaixa.isEmpty()){
			return ((DynamicVO)topsBaixa.iterator().next()).asTimestamp("DHALTER");
		}
		
		// Missing version: status 20 is logged and null is returned.
		String msg = String.format("Não encontramos a TOP \"%s\" ou ela foi cadastrada posterior a \"%s\".",topBaixa,TimeUtils.formataDDMMYYYY(dataBaixa));
		this.logEntryList.add(new LogEntry(20).oco(ocorrencia).msg(msg));
		return null;
	}

	/**
	 * Método que recupera parametro de hist. de lançamento e verifica no histórico bancário
	 * @return {@link BigDecimal}
	 */
	private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
		// A null or zero parameter means not configured, and zero is returned without checks.
		BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter(parametroJava));
		// Only configured histories are validated.
		if (result.intValue() != 0) {
			try {
				DynamicVO historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
				// TIPLANC must match the direction: 1 for credit, -1 for debit.
				if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04113",
							new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito":"Débito")));
				}
			} catch (FinderException fe) {
				// A configured history that does not exist stops processing.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04112",
						new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao)));
			}
		}
		return result;
	}

	/**
	 * Método que retorna o código de histórico de lançamento conforme código da empresa
	 * 
	 * @return BigDecimal
	 * @throws Exception
	 */
	private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
			
		// Null is returned when neither the parameter nor the company has a history, after logging
		// status 21.
		BigDecimal result = null;		
		BigDecimal codLanc = null;
		DynamicVO historicoBancarioVO = null;
		DynamicVO empresaFinanceiroVO = null;
		
		// Payables use the payment history when configured; everything else uses the receipt
		// history.
		if (recDesp == -1 
			&& BigDecimalUtil.getValueOrZero(paramCodLancBaixaPag).intValue() != 0) {
			codLanc = paramCodLancBaixaPag;
		} else {
			codLanc = paramCodLancBaixaRec;
		}
				
		// Missing rows are accepted here; the company default covers them.
		try {
			historicoBancarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[] { codLanc });
		} catch (FinderException e) {
			// OK.
		}
		
		// The company's financial settings give the fallback history per direction.
		try {
			empresaFinanceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
		} catch (FinderException e) {
			// OK.
		}		
		
		// Payables take the parameter only when its history is a debit, otherwise the company's
		// payment history.
		if(recDesp == -1) {
			if (historicoBancarioVO != null &&
					historicoBancarioVO.asInt("TIPLANC") == -1) { 
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
				result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
			}			
		} else if (historicoBancarioVO != null &&
				historicoBancarioVO.asInt("TIPLANC") == 1) {
			// Receivables take the parameter only when its history is a credit, otherwise the
			// company's receipt history.
			result = codLanc;
		} else if (empresaFinanceiroVO != null) {
			result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
		}
		
		// A null or zero result is logged but still returned.
		if(BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
			String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.", codEmp.intValue());
			this.logEntryList.add(new LogEntry(21).oco(ocorrencia).msg(msg));
		}		
		
		return result;
	}

	/**
	 * Finds the internal bank account from the file's client number, account or agreement,
	 * restricted to active accounts in currency 0. Returns zero when nothing matches, logging
	 * status 23.
	 */
	private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
		
		// Zero is returned when nothing matches.
		BigDecimal result = BigDecimal.ZERO;
		
		StringBuffer whereConta = new StringBuffer();
		Object[] parametros = null;
		
		// With a client number, the bank must match and the number may be the account's numeric
		// NUMCLIENTE or its IDCLIENTE.
		if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMCLIENTE")) != null) {
			whereConta.append(" this.CODBCO = ? ");
			whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");
			
			parametros = new Object[] {
					this.mapDeCampos.get("BANCO"),
					this.mapDeCampos.get("NUMCLIENTE"),
					this.mapDeCampos.get("NUMCLIENTE")
			};
		} else if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) != null) {
			// With an account, CODCTABCO may match the account with digit (parameter 0) or CONTA2
			// (parameter 1); agency and bank filters follow.
			whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
			whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
			whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");
			
			parametros = new Object[6];
			
			// For bank 748 outside the 240-column layout the account is matched as a prefix.
			if(this.isFebraban == false && banco.intValue() == 748) {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO") + "%";			
			} else {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO");
			}
			
			// CONTA2 keeps leading zeros, so both padded and unpadded accounts can match.
			parametros[1] = this.mapDeCampos.get("CONTA2");
			parametros[5] = banco;
			parametros[4] = banco;
			
			// Agency patterns: bank 409 allows one extra character after the agency, banks 0 and
			// 237 outside the 240-column layout accept any suffix, and bank 748 without agency
			// sends "NULL" so the filter is switched off; otherwise the agency must match exactly.
			// Example: agency "1234" with bank 237 gives "1234%".
			if(banco.intValue() == 409) {
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA") + "_";
			} else if (this.isFebraban == false 
					&& (banco.intValue() == 0
							|| banco.intValue() == 237)) {
				// Bank 0 also makes "? = 0" true, which switches off the bank filter.
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA") + "%";
			} else if (this.isFebraban == false && banco.intValue() == 748 && 
					StringUtils.getEmptyAsNull(this.mapDeCampos.get("AGENCIA")) == null) {
				// "NULL" makes "? = 'NULL'" true, so the agency is not checked.
				parametros[3] = "NULL";
				parametros[2] = "NULL";
			} else {
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA");
			}
		} else if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) != null) {
			// For bank 104 the agreement may also carry one extra trailing character, and the bank
			// is fixed in the SQL.
			if(banco.intValue() == 104) {
				whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
				whereConta.append(" AND this.CODBCO = ").append(104).append("");
				
				parametros = new Object[] {
					this.mapDeCampos.get("CONVENIO").trim() + "_",
					this.mapDeCampos.get("CONVENIO").trim()
				};
			} else {
				whereConta.append(" this.CONVENIO = ? ");
				
				parametros = new Object[] {
					this.mapDeCampos.get("CONVENIO")
				};
			}
		} else { /* não encontrou */
			String msg = "Conta bancária não encontrada.";
			this.logEntryList.add(new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap());
		}
		
		// These filters apply to every strategy.
		whereConta.append(" AND this.ATIVA = 'S' ");
		whereConta.append(" AND this.CODMOEDA = 0 ");
		
		FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
		// When several accounts match, the first found is used.
		Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderConta);
		
		if(contas.isEmpty()) {
			if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMCLIENTE")) != null) {
				String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s", this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"));
				this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			} else {
				String msg = String.format(
						"Conta bancária não encontrada. Banco: %d, Agência: %s"
								+ (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + this.mapDeCampos.get("CONTADIGITO"))
								+ (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + this.mapDeCampos.get("CONVENIO"))
								, banco.intValue(), this.mapDeCampos.get("AGENCIA"));
				this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			}
		} else {
			// Only the first matching account is used.
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			result = contaVO.asBigDecimal("CODCTABCOINT");
		}
		
		return result;
	}

	/**
	 * Splits a partially paid title: the original keeps exactly the paid amount, and a new open
	 * title gets the rest. Example: VLRDESDOB 100, vendor 0 and paid 60 give a factor of 0.4 and
	 * 40 at first; the difference of 20 is added back, so the original ends at 60 and the new
	 * title gets 100 − 60 = 40.
	 */
	private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {

		PersistentLocalEntity persistentLocalFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {nuFin});
		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		// Factor of the value that stays open: 1 − paid / (value + vendor), with 8 digits.
		BigDecimal dobPercentual = BigDecimal.ONE
				.subtract(valorBaixa.divide((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))), new MathContext(8, RoundingMode.HALF_UP)));

		BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
		BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");

		// Both parts are scaled by the factor, then corrected below.
		financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));
		financeiroVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		// The correction makes value plus vendor equal the paid amount; it goes to vendor when
		// vendor is positive, otherwise to the value.
		BigDecimal vlrDiferenca = valorBaixa.subtract((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))));
		if (vlrDiferenca.doubleValue() != 0.0) {
			// Vendor absorbs the correction when it is positive.
			if(financeiroVO.asDouble("VLRVENDOR") > 0.0) {
				financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
			} else {
				financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
			}
		}

		// The differences between old and new values become the amounts of the new title.
		vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
		
		vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));
		
		// The settled part may get its own title type.
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0.0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		// The original is saved before the new title is created.
		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		/* Geração do novo Financeiro */
		if ((vlrDesdob.doubleValue() > 0.0) || (vlrVendor.doubleValue() > 0.0)) {
			// The new title is created only when something remains in the value or in vendor.
			DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);
			
			// The remaining part may get its own title type.
			if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0.0) {
				newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
			}

			// Valor desdobrado não pode ter preenchido os campos de baixa. 
			// Código do tipo de baixa
			newFinanceiroVO.setProperty("CODTIPOPERBAIXA",  BigDecimal.ZERO);
			// Data do tipo de baixa
			newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
			// Valor da Baixa 
			newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			// Valor de juros
			newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
			// Valor de Desconto
			newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
			// Desconto do Cartão
			newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
			// Valor da Multa
			newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);

			// The new title gets the remainders computed above.
			newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
			newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

			PersistentLocalEntity newPersistentLocalFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
			newFinanceiroVO = (DynamicVO) newPersistentLocalFinanceiro.getValueObject();
			
			BigDecimal newNuFin = newFinanceiroVO.asBigDecimal("NUFIN");			

			//gera a mensagem e direciona para a lista de log 
			String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", newNuFin.intValue(), vlrDesdob.toString());
			// Status 24 records the created title with its value and vendor.
			logEntryList.add(new LogEntry(24).oco(ocorrencia).nufin(newNuFin).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg));
			
			// Links old and new titles through two freight settlement rows.
			gravarAcertoOrdemCarga(nuFin, newNuFin);			
		} /* fim do IF */
	}

	/**
	 * Copies a title into a fresh value object with settlement user, movement, date and nosso
	 * número cleared, references dropped and no key, so createEntity inserts a new title.
	 */
	private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {

		DynamicVO newFinanceiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		// Every property of the original is copied before the clears.
		ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);

		// Settlement data of the original must not carry over.
		newFinanceiroVO.setProperty("CODUSUBAIXA", null);
		newFinanceiroVO.setProperty("NUBCO", null);
		newFinanceiroVO.setProperty("DHBAIXA", null);
		newFinanceiroVO.setProperty("NOSSONUM", null);

		newFinanceiroVO.clearReferences();
		// Without key and NUFIN the copy is inserted as a new title.
		newFinanceiroVO.setPrimaryKey(null);
		newFinanceiroVO.setProperty("NUFIN", null);

		return newFinanceiroVO;
	}

	private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia)
			throws Exception {

		// Dates must be ddMMyy text; an invalid date throws and the NUFIN is counted as failed by
		// processarOcorrencias.
		Timestamp dataVencimento = TimeUtils.toTimestamp(this.mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
		Timestamp dataBaixa = TimeUtils.toTimestamp(this.mapDeCampos.get("DATABAIXA"), "ddMMyy");
		Timestamp dhAlterTOP = null;
		BigDecimal valorTitulo = BigDecimal.ZERO;
		// Document number and complement are joined before trimming.
		String numDoc = StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUMDOC") + this.mapDeCampos.get("COMPLNUMDOC")).trim();
		
		valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
		
		// The operation type version is the one valid on the settlement date; none found leaves
		// DHTIPOPER null.
		Collection<?> tipoOperacao = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = " +
		        "(SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
		        new Object[] { ocorrencia.getCodTipOper(), dataBaixa }));

		// Only the first version returned is used.
		if (!tipoOperacao.isEmpty()) {
			DynamicVO topVO = (DynamicVO) tipoOperacao.iterator().next();
			dhAlterTOP = topVO.asTimestamp("DHALTER");
		}
		
		DynamicVO financeiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		
		financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
		financeiroVO.setProperty("NUMNOTA", 
				(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMERONOTA")) == null 
					? BigDecimal.ZERO
					: BigDecimalUtil.valueOf(this.mapDeCampos.get("NUMERONOTA").trim())));		
		// Negotiation, movement and due dates all come from the file's due date.
		financeiroVO.setProperty("DTNEG", dataVencimento);
		financeiroVO.setProperty("DHMOV", dataVencimento);		
		financeiroVO.setProperty("DTVENC", dataVencimento);
		financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
		financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
		financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
		financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
		financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
		financeiroVO.setProperty("VLRDESDOB", valorTitulo);
		// "D" creates a payable; any other value creates a receivable.
		financeiroVO.setProperty("RECDESP", "D".equals(this.mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);	
		financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
		financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
		financeiroVO.setProperty("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
		// History precedence: HISTORICO from the file, then "Número do Documento: " plus the
		// document number, then empty.
		financeiroVO.setProperty("HISTORICO", 
				(StringUtils.getEmptyAsNull(this.mapDeCampos.get("HISTORICO")) != null ? 
						this.mapDeCampos.get("HISTORICO")
					: (StringUtils.getEmptyAsNull(numDoc) != null ? "Número do Documento: " + numDoc : "")));
		
        // Read back from the entity to return the generated NUFIN.
        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

		return financeiroVO.asBigDecimal("NUFIN");
	}

	/**
	 * Applies the occurrence's overrides to the title: only positive codes replace values; an
	 * account change is saved between the settlement-account procedure calls; listed CAMPOSAJUSTAR
	 * fields are copied from the file.
	 */
	private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
		
		PersistentLocalEntity persistentFinanceiroVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { ocorrencia.getNuFin() });
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiroVO.getValueObject();
		CallableStatement callStpSetUsaContaBaixaBaixa = null;
		JdbcWrapper jdbc = null;
		
		// Null or zero codes leave the title's value unchanged.
		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodTipTit()).intValue() > 0) {
			financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
		}
		
		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodCenCus()).intValue() > 0) {
			financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
		}

		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodNat()).intValue() > 0) {
			financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
		}
		
		// An account change opens a session for the procedure, used around the save below.
		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodContaBancaria()).intValue() > 0) {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			callStpSetUsaContaBaixaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
			financeiroVO.setProperty("CODCTABCOINT", ocorrencia.getCodContaBancaria());
		}
		
		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodBanco()).intValue() > 0) {
			financeiroVO.setProperty("CODBCO", ocorrencia.getCodBanco());
		}
		
		// Only the configured flag turns collection monitoring off; otherwise the field is
		// untouched.
		if(ocorrencia.isRemoverMonitoramentoCobranca()) {
			financeiroVO.setProperty("MONIOCOREM", "N");
		}
		
		// ajustando os valores do financeiro
		for (String campo : ocorrencia.getCamposAjustar()) {
			
			// Only fields present in the file map are copied; names come upper-cased from
			// setCamposAjustarByString.
			if(this.mapDeCampos.containsKey(campo)) {
				FieldMetadata fieldMetadata = DataDictionaryUtils.getFieldMetadata("Financeiro", campo);
				
				// "F" fields are read as cents: "250" becomes 2.50; "S" fields are copied as text;
				// other types are ignored.
				if("F".equals(fieldMetadata.getUserType())) {
					BigDecimal valor = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(this.mapDeCampos.get(campo)).divide(BigDecimalUtil.valueOf(100L)), 2);
					financeiroVO.setProperty(campo, valor);
				} else if("S".equals(fieldMetadata.getUserType())) {
					financeiroVO.setProperty(campo, this.mapDeCampos.get(campo));
				}
			}
		}
		
		// With an account change the procedure is set to "S" around the save and reset to "N" in
		// the finally block.
		try {
			if(callStpSetUsaContaBaixaBaixa != null) {
				callStpSetUsaContaBaixaBaixa.setString(1, "S");
				callStpSetUsaContaBaixaBaixa.execute();
			}
			
			persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
			
		} finally {
			// Reset and close run even when the save fails.
			if(callStpSetUsaContaBaixaBaixa != null) {
				callStpSetUsaContaBaixaBaixa.setString(1, "N");
				callStpSetUsaContaBaixaBaixa.execute();
				callStpSetUsaContaBaixaBaixa.close();
			}
		}
	}

	/**
	 * Returns "code-description text" with a line break for a known rejection code, or "" when
	 * none is found.
	 */
	private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {

		// A rejection matches when it is global (CODIGO 0) or configured for this layout, sequence
		// and occurrence code.
		Collection<?> rejeicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Rejeicao",
				"this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
				new Object[] { StringUtils.getNullAsEmpty(strCodRej), ocorrencia.getCodigoLayout(), ocorrencia.getSequenciaLayout(), ocorrencia.getCodigo() }));

		// Only the first matching rejection is used.
		if (!rejeicoes.isEmpty()) {
			DynamicVO rejeicaoVO = (DynamicVO) rejeicoes.iterator().next();
			return strCodRej + "-" + rejeicaoVO.asString("DESCRREJ") + " " + texto + "\r\n";
		}
		
		return "";
	}

	/**
	 * Método que generaliza o campo {@code CONTADIGITO}.
	 * O algoritmo junta a conta com o digito da conta, guarda o resultado no
	 * campo {@code CONTA2}, retira os zeros a esquerda e seta no campo
	 * {@code CONTADIGITO} no mapa de campos.
	 * 
	 */
	private void processaCamposConta() {
		// Example: CONTA "0001234" and DIGITODACONTA "5" give CONTA2 "00012345" and CONTADIGITO
		// "12345".
		String conta = StringUtils.getNullAsEmpty(this.mapDeCampos.get("CONTA")).trim() 
				+ StringUtils.getNullAsEmpty(this.mapDeCampos.get("DIGITODACONTA")).trim();

		// CONTA2 keeps leading zeros for the exact comparison in getCodCtaBcoInt.
		this.mapDeCampos.put("CONTA2", conta);
		
		// The pattern always matches; an all-zero account becomes "".
		Pattern p = Pattern.compile("^0*(.*)$");
		Matcher m = p.matcher(conta);
		if (m.find()) {
			conta = m.group(1).trim();
		}
		// CONTADIGITO is the unpadded account with digit.
		this.mapDeCampos.put("CONTADIGITO", conta);
	}

    /**
     * Checks the fields the occurrence needs and logs each missing one with status 25 or 26; only
     * an oversized nosso número throws, stopping processarOcorrencias.
     */
    private void validarCampos(Ocorrencia ocorrencia) throws Exception {
        String msg;
        // A missing occurrence code is only logged.
        if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
            msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
            logEntryList.add(new LogEntry(25).oco(ocorrencia).msg(msg));
        }

        // Não tem nada que identifique um financeiro
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null &&
                StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null &&
                StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null &&
                StringUtils.isEmpty(mapDeCampos.get("TXID"))) {

            // At least one of nosso número, NUFIN, layout SQL or TXID must identify the title.
            gravarErroCampo("Nosso Número/Número no Financeiro/TXID", "NossoNumero", ocorrencia);
        }

        // The nosso número must fit the NOSSONUM column; an oversized value throws
        // CancelException.
        verificarTamanhoCampo("Financeiro", "NOSSONUM", "Nosso Número/Número no Financeiro", "NossoNumero",
                mapDeCampos.get("NOSSONUMERO"), ocorrencia);

        // Confirming an entry requires a nosso número to register.
        if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
            gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
        }

        // Settling occurrences need bank, agency, account, all amounts and both dates.
        if (ocorrencia.isBaixar()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
                gravarErroCampo("Banco", "Banco", ocorrencia);
            }
            // Bank 748 and client numbers exempt the agency.
            boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
            boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
            boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;

            /*
                É Sicredi? Não, verifica agencia: se usa usa agencia.
                Se não usa agencia tem num cliente?
                exceção: Sim é sicredi, então não verifica nada de agencia
             */
            if (!temAgencia && !ehSicredi && !temNumcliente) {
                gravarErroCampo("Agência", "Agencia", ocorrencia);
            }

            // In the 240-column layout the account can be given either as account or as agreement.
            if (isFebraban) {
                if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null
                        && StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
                    gravarErroCampo("Conta", "Conta", ocorrencia);
                }
            }
            // Each missing amount or date is logged separately.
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

            // Outside the 240-column layout the occurrence code field is also required.
            if (!isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("OCORRENCIA")) == null) {
                gravarErroCampo("Ocorrência", "Ocorrencia", ocorrencia);
            }
        }
    }

    /**
     * Builds the occurrence from its configuration, or, when none matched, from the file's
     * movement code (240-column layout) or the occurrence parameters. Unconfigured occurrences
     * never alter or insert and always register a log entry.
     */
    private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
        Ocorrencia ocorrencia = new Ocorrencia();
        int codMov;
        // Configured: each action comes from an "S" flag of the occurrence row.
        if (ocorrenciaVO != null) {
            ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
            ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
            ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
            ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
            // A partial settlement is also a settlement.
            ocorrencia.setBaixar("S".equals(ocorrenciaVO.asString("BAIXAR")) || "S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setBaixaParcial("S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setConciliar("S".equals(ocorrenciaVO.asString("CONCILIAR")));
            ocorrencia.setRegistrarNossonum("S".equals(ocorrenciaVO.asString("REGISTRARNOSSONUM")));
            // TRATAROCORRENCIA sets both the rejection flag and the treatment flag.
            ocorrencia.setEntradaRejeitada("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setTratarOcorrencia("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setOcorrenciaConfigurada(true);
            ocorrencia.setAlterar("S".equals(ocorrenciaVO.asString("ALTERAR")));
            // Only configured occurrences can insert or alter titles.
            ocorrencia.setInserir("S".equals(ocorrenciaVO.asString("INSERIR")));
            ocorrencia.setCodEmp(ocorrenciaVO.asBigDecimal("CODEMP"));
            ocorrencia.setCodTipTit(ocorrenciaVO.asBigDecimal("CODTIPTIT"));
            ocorrencia.setCodCenCus(ocorrenciaVO.asBigDecimal("CODCENCUS"));
            ocorrencia.setCodNat(ocorrenciaVO.asBigDecimal("CODNAT"));
            ocorrencia.setCodTipOper(ocorrenciaVO.asBigDecimal("CODTIPOPER"));
            ocorrencia.setCodParc(ocorrenciaVO.asBigDecimal("CODPARC"));
            ocorrencia.setNroLinha(nroLinha);
            ocorrencia.setRegistraLog("S".equals(ocorrenciaVO.asString("REGISTRARLOG")));
            // The layout SQL for NUFIN resolution is looked up by layout code.
            ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));
            ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
            ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
            ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
            ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));
            ocorrencia.setCodContaBancaria(ocorrenciaVO.asBigDecimal("CODCTABCOINT"));
            ocorrencia.setCodBanco(ocorrenciaVO.asBigDecimal("CODBCO"));
            ocorrencia.setRemoverMonitoramentoCobranca("S".equals(ocorrenciaVO.asString("REMOVERMONCOB")));
            ocorrencia.setGravaQRCodePix("S".equals(ocorrenciaVO.asString("REGISTRARQRCODE")));
            ocorrencia.setEnviarEmailPix("S".equals(ocorrenciaVO.asString("ENVPIXEMAIL")));
            ocorrencia.setCodModeloEmailPix(ocorrenciaVO.asInt("CODMODELO"));
            ocorrencia.setRelatFormPix(ocorrenciaVO.asBigDecimal("NURFE"));

            // Adjusted fields apply only to altering occurrences that list them.
            if (ocorrencia.isAlterar() && StringUtils.isNotEmpty(ocorrenciaVO.asString("CAMPOSAJUSTAR"))) {
                ocorrencia.setCamposAjustarByString(ocorrenciaVO.asString("CAMPOSAJUSTAR"));
            }
        } else {
            // como não achei a ocorrencia, só seto os campos importantes
            ocorrencia.setReportar(false);
            // Fallback for lines without a configured occurrence.
            ocorrencia.setInterromper(false);
            codMov = 0;
            // In the 240-column layout the action comes from CODMOV: 6, 9 and 17 settle, 2
            // confirms the entry, and 3, 26 and 30 are rejections.
            if (this.isFebraban) {
                try {
                    // Integer.valueOf throws NumberFormatException for null or non-numeric text;
                    // the error is logged and codMov stays 0.
                    codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
                } catch (NumberFormatException e) {
                    this.gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
                }
                ocorrencia.setCodigo(mapDeCampos.get("CODMOV"));
                // A code outside these lists settles nothing.
                ocorrencia.setBaixar(codMov == 6 || codMov == 9 || codMov == 17);
                ocorrencia.setRegistrarNossonum(codMov == 2);
                ocorrencia.setEntradaRejeitada(codMov == 3 || codMov == 26 || codMov == 30);
            } else {
                // Outside the 240-column layout the parameters decide which occurrence codes
                // settle, confirm or reject.
                ocorrencia.setCodigo(mapDeCampos.get("OCORRENCIA"));
                ocorrencia.setBaixar(StringUtils.getNullAsEmpty(paramStrCodsOcoBaixa).indexOf(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))) > 0);
                ocorrencia.setRegistrarNossonum(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntConf));
                ocorrencia.setEntradaRejeitada(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntRej));
            }
            ocorrencia.setTratarOcorrencia(false);
            // The description follows the first true action, in this order.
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
            // Unconfigured lines always produce a status 41 log entry.
            ocorrencia.setRegistraLog(true);
            ocorrencia.setSqlNuFin(null);
            ocorrencia.setCodigoLayout(BigDecimal.ZERO);
            ocorrencia.setSequenciaLayout(BigDecimal.ZERO);
            ocorrencia.setNroLinha(nroLinha);
            // QR code registration is enabled, so a QRCODE field on the line is stored.
            ocorrencia.setGravaQRCodePix(true);
        }
        return ocorrencia;
    }

    /**
     * Returns SP_CHAMADA of the layout when USASQLNUFIN is "S", otherwise null; the same column
     * holds the procedure call for executaStoredProcedure.
     */
    private String getSqlNufin(BigDecimal codLayout) throws Exception {
        String result = null;

        // Only layouts flagged to use SQL for NUFIN are found.
        Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[]{codLayout})
        );

        // The first row found gives the SQL.
        if (!retornos.isEmpty()) {
            DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
            result = retornoVO.asString("SP_CHAMADA");
        }

        return result;
    }

    /**
     * Checks a value against the column size in the data dictionary; empty values pass.
     */
    private void verificarTamanhoCampo(String entidade, String campo, String descricaoCampo, String nomeCampo, String valor, Ocorrencia ocorrencia) throws Exception {
        int tamanho;
        int tamanhoMaximo;

        // Blank values are not checked.
        if (StringUtils.getEmptyAsNull(valor) != null) {
            tamanho = valor.length();
            // The maximum comes from the field metadata of the entity.
            tamanhoMaximo = DataDictionaryUtils.getFieldMetadata(entidade, campo).getSize();
            // Example: a 25-character nosso número in a 20-character column logs status 26 and
            // throws.
            if (tamanho > tamanhoMaximo) {
                String msg = String.format("Verifique a configuração do arquivo de retorno:\n" + "%s valor muito grande para a coluna. Nome do Campo: %s. (Tamanho: %d, Máximo: %d).",
                        descricaoCampo,
                        nomeCampo,
                        tamanho,
                        tamanhoMaximo);
                logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
                // The exception stops processarOcorrencias, since validarCampos runs before the
                // transaction block.
                throw (CancelException) SKError.registry(TSLevel.ERROR, "CORE_E04114", new CancelException(msg));
            }
        }
    }

    /**
     * Status 26 with the field name and line number.
     */
    private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
        String msg;
        //Campo com problema. O processamento continua pois esse erro apenas grava no log
        msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo, campo, ocorrencia.getNroLinha());
        logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
    }

    /**
     * Status 27 with the field description and its layout name.
     */
    private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
        logEntryList.add(new LogEntry(27).oco(ocorrencia).msg(msg));
    }

    /**
     * Reads a cent amount as currency: "12345" becomes 123.45; a missing field returns null, and
     * unparsable text logs a conversion error and returns null.
     */
    private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;

        // Null map or field: null is returned.
        if (map != null && map.get(campo) != null) {

            try {
                // Same conversion as getValueParamListaDeCampos: divide by 100 with 64 digits,
                // then round to two decimals.
                return BigDecimalUtil.getRounded(
                        BigDecimalUtil.valueOf(map.get(campo)).divide(
                                BigDecimalUtil.valueOf(100L),
                                new MathContext(64, RoundingMode.HALF_UP)
                        ),
                        2);
            } catch (Exception e) {
                // Errors are logged, not thrown.
                this.gravaErroConversao(campo, campo, ocorrencia);
            }

        }

        return result;
    }

    /**
     * Returns the trimmed value, or null for a missing map or field.
     */
    private String getValueMapString(Map<String, String> map, String campo) {
        String result = null;

        if (map == null) {
            return result;
        }

        if (map.get(campo) != null) {
            return map.get(campo).trim();
        }

        return result;
    }

    /**
     * Returns the ddMMyy date of a field, or null for a missing, blank or all-zero value;
     * unparsable text is logged and also gives null.
     */
    private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        Timestamp result = null;

        if (map == null) {
            return result;
        }

        if (map.get(campo) == null) {
            return result;
        }

        String sdata = map.get(campo).trim();

        if (StringUtils.getEmptyAsNull(sdata) == null) {
            return result;
        }

        // All zeros means no date.
        if (StringUtils.containsOnlyZeros(sdata)) {
            return result;
        }

        // Parse failures never propagate.
        try {
            result = TimeUtils.toTimestamp(sdata, "ddMMyy");
        } catch (Exception e) {
            this.gravaErroConversao(campo, campo, ocorrencia);
        }

        return result;
    }

    /**
     * Runs deleteLogOcorrencia.sql with the same identifying values the insert binds, before each
     * log insert.
     */
    private void deleteLog(String msg, Ocorrencia ocorrencia, BigDecimal nufinLog) throws Exception {

        BigDecimal nuFin = BigDecimal.ZERO;
        String codOcorrencia = " ";
        String descricaoOco = "<ocorrência sem descr.>";
        BigDecimal nroLinha = BigDecimal.ZERO;
        // Without an occurrence the defaults below are used; they match the ones in LogEntry.save.
        if (ocorrencia != null) {
            nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
            codOcorrencia = StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null ? " " : ocorrencia.getCodigo();
            descricaoOco = StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>" : ocorrencia.getDescricao();
            nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());
        }
        // An explicit NUFIN replaces the occurrence's.
        if (nufinLog != null) {
            nuFin = nufinLog;
        }


        // Parameter names mirror those of the insert.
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
     * True when the layout has at least one identifying field.
     */
    private boolean temIdentificadores() {
        return identificadores.size() > 0;
    }

    /**
     * Returns the first identifier, in depth-first load order, whose every field matches the line,
     * or null.
     */
    private Identificador getIdentificador(String linha) {
        Iterator<Identificador> iterator = identificadores.iterator();
        while (iterator.hasNext()) {
            Identificador identificador = iterator.next();
            Iterator campos = identificador.camposIdentificadores.iterator();
            while (campos.hasNext()) {
                CampoIdentificador identificador1 = (CampoIdentificador) campos.next();
            }
            // Identificador.equals(String) checks the line against all its fields.
            if (identificador.equals(linha)) {
                return identificador;
            }
        }
        return null;
    }

    /**
     * Runs the layout's stored procedure with the current fields. The first call per layout parses
     * SP_CHAMADA into a JDBC call and caches it, then calls itself again; a layout without
     * SP_CHAMADA runs processarOcorrencias instead. A null layout does nothing.
     */
    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia) throws Exception {
    	if (codLayout != null) {
    		// Cached layouts go straight to execution.
    		if (this.mapCallableStatement.containsKey(codLayout)) {
    			// A procedure without parameters is never called; status 28 is logged.
    			if (this.mapParametrosCallableStatement.get(codLayout).size() > 0) {
    				JapeSession.SessionHandle hnd = null;
    				final FinalWrapper<String> tituloInfo = new FinalWrapper<>();
    				try {
    					hnd = JapeSession.open();
    					// Each call runs in its own session and transaction.
    					hnd.execWithTX(new JapeSession.TXBlock() {
    						public void doWithTx() throws Exception {				
    							JdbcWrapper j = null;
    							CallableStatement callStpSetIgnoreOcorrBaixa = null; 
    							try {
    					    		j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    					    		j.openSession();
    					    		
    					    		// The procedure is called with "S" before the call and with
    					    		// "N" in the finally block.
    					    		callStpSetIgnoreOcorrBaixa = j.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
    					    		callStpSetIgnoreOcorrBaixa.setString(1, "S");
    					    		callStpSetIgnoreOcorrBaixa.execute();
    					    		
    					    		// Cached text such as "{call STP_X (?, ?)}".
    					    		String proc = mapCallableStatement.get(codLayout);
    								CallableStatement cstmt = j.getConnection().prepareCall(proc);
    								
    								// Parameters are bound as strings in the order their names
    								// appeared in SP_CHAMADA.
    								int parameterIndex = 1;	
    								
        							BigDecimal nuFin = null;
        							String nossoNum = null;
        							String pValue;
        							Map<String, String> parametrosProcedure = new HashMap<String, String>();
        							Iterator<String> ite = mapParametrosCallableStatement.get(codLayout).iterator();
        							while (ite.hasNext()) {
        								String parametro = ite.next();        								

										// NOSSONUMERO and NUFIN are captured to check the result
										// afterwards.
										if ("NOSSONUMERO".equals(parametro)) {
        									nossoNum = mapDeCampos.get(parametro);
        								}
										
        								// Non-digits are stripped from NUFIN; unparsable text
        								// leaves it null.
        								if ("NUFIN".equals(parametro)) {
        									String sNufin = mapDeCampos.get(parametro);
        									if (sNufin != null) {							
        										try {
        											nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));   										
        										} catch (Exception e) { }
        									}
        								}
        								
        								// A name missing from the map binds null.
        								pValue = mapDeCampos.get(parametro);
        								cstmt.setString(parameterIndex, pValue);
        								parametrosProcedure.put(parametro, pValue);
            							parameterIndex++;
        							}        							
        							
        							// Builds "NAME: value; NAME: value" for the log; the order
        							// follows the HashMap.
        							StringBuffer bufTituloInfo = new StringBuffer();
        							Iterator iter = parametrosProcedure.entrySet().iterator();
        							while (iter.hasNext()) {
        								Map.Entry entry = (Map.Entry) iter.next();
        								String parametro = (String) entry.getKey();
        								String valor = (String) entry.getValue();
        								if (bufTituloInfo.length()>0) {
        									bufTituloInfo.append("; ");
        								}
        								bufTituloInfo.append(parametro + ": " + valor);
        							}        							
        							tituloInfo.setWrapperReference(bufTituloInfo.toString());        							        							
        							
        							// Counted before execution.
        							qtdProcCall++;
        							cstmt.execute();
        							cstmt.close();
        							
    								// A blank nosso número counts as absent.
    								nossoNum = StringUtils.getEmptyAsNull(nossoNum);
    								
        							// Without NUFIN or nosso número the result cannot be checked;
        							// status 40 is logged.
        							if (nuFin == null && nossoNum == null) {									
    									logEntryList.add(new LogEntry(40).oco(ocorrencia).msg("Processado pela procedure: " + proc + " com parâmetros e valores: " + bufTituloInfo.toString()));
    								} else {
    									// Bank -1 unless the bank is used with the nosso número
    									// and is parsable.
    									BigDecimal codBco = BigDecimal.valueOf(-1);
    									if (usarBancoJuntoComNossoNumero) {
    										try {
    											codBco = StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null ? codBco : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
    										} catch (Exception e) { 
    										}
    									}
    									
    									// The result query counts the titles settled for this
    									// NUFIN, nosso número and bank.
    									queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
    									queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
    									queBaixadoProc.setNamedParameter("PCODBCO", codBco);
    									ResultSet rs = queBaixadoProc.executeQuery();
    									if (rs.next()) {
    										rs.getInt("QTDGERAL");
    										int qtdBaixados = rs.getInt("QTDBAIXADOS");	
    										// At least one settled title logs status 16; otherwise
    										// status 40.
    										if (qtdBaixados > 0) {
    											logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(bufTituloInfo.toString() + " (Baixado pela procedure: " + proc + ")").nufin(nuFin).nossoNum(nossoNum));	
    										} else {
    											logEntryList.add(new LogEntry(40).oco(ocorrencia).msg(bufTituloInfo.toString() + " (Processado pela procedure: " + proc + ")"));
    										}										
    									}
    									rs.close();																														
    								}	
        							
									// In preview mode the transaction is rolled back
									if (isPrevia) {
										// Preview throws to cancel the procedure's transaction.
										throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04115", new JapeSession.CanceledTransactionException());
									}

    							} finally {
    								// Reset errors are ignored; the session is always closed.
    								try {
    					    			if (callStpSetIgnoreOcorrBaixa != null) {
    					    				callStpSetIgnoreOcorrBaixa.setString(1, "N");
    					    				callStpSetIgnoreOcorrBaixa.execute();
    					    				callStpSetIgnoreOcorrBaixa.close();
    					    			}    			    			
    			    				} catch (Exception e) { }
    								JdbcWrapper.closeSession(j);
    							}
    						}
    					});
    				} catch (Exception e) {
    					// Any failure is logged with status 36 and the parameter summary, and is
    					// not rethrown.
    					StringBuffer buf = new StringBuffer();
    					if (tituloInfo.getWrapperReference() != null) {
    						buf.append((String)tituloInfo.getWrapperReference());
    						buf.append("\n");
    					}
    					buf.append(e.getMessage());
    					logEntryList.add(new LogEntry(36).oco(ocorrencia).msg(buf.toString()));								
    				} finally {
    					JapeSession.close(hnd);
    				}
    			} else {	
    				// A cached procedure without parameters is never called.
    				logEntryList.add(new LogEntry(28).oco(ocorrencia).msg("Nenhum parâmetro foi encontrado !"));
    			}			
    		} else {
    			// First call for this layout: SP_CHAMADA is parsed.
    			DynamicVO retorno = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario", new Object[] {codLayout});
    			// An empty SP_CHAMADA means the layout processes occurrences instead.
    			StringBuffer storeProcedure = new StringBuffer(StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
    			// SP_CHAMADA must contain at least one &parameter; otherwise indexOf returns -1
    			// and the insert fails.
    			if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
    				Collection<String> parametros = new ArrayList<String>();
    				// Example: "STP_X &NUFIN, &VALORBAIXA" becomes "{call STP_X (&NUFIN,
    				// &VALORBAIXA)}"; the "(" goes before the first "&".
    				storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");
    				// Each &NAME placeholder becomes a "?" bound to the layout variable NAME
    				Matcher m = Pattern.compile("&\\b\\w+\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(storeProcedure);
    				// Example continued: each &NAME becomes "?", giving "{call STP_X (?, ?)}" and
    				// parameters [NUFIN, VALORBAIXA].
    				while(m.find()){
    					String pName = m.group();
    					pName = pName.substring(1).toUpperCase();
    					parametros.add(pName);
    					// A parameter without a layout field is logged with status 29 but is still
    					// bound, as null.
    					if (!this.mapDeCampos.containsKey(pName)){
    						String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = " + pName + ".";
    						logEntryList.add(new LogEntry(29).oco(ocorrencia).msg(msg));
    					}
    					// Replacing changes the text length, so the matcher is reset and searches
    					// again from the start.
    					storeProcedure.replace(m.start(), m.end(), "?");
    					// Each pass consumes one placeholder until none remains.
    					m.reset();
    				}
    				// Cached so later lines skip the parsing.
    				this.mapParametrosCallableStatement.put(codLayout, parametros);
    				this.mapCallableStatement.put(codLayout, storeProcedure.toString());
    				// Runs the parsed procedure now.
    				executaStoredProcedure(codLayout, ocorrencia);
            	} else {
            		// Without a procedure, the queued occurrences run.
            		processarOcorrencias();
            	}            						
            }   
    	}
    }

	/**
	 * Collects copies of each statement line's fields and, in persistir, stores them as one import
	 * header plus one statement row per line, all in a single transaction.
	 */
	private class ArquivoConciliacaoExtratoBancario {
					
		private EntityFacade dwfEntityFacade;
		private String hashArquivo;
		private String nomeArquivo;
		/**
		 * Each element is a copy of mapDeCampos taken after the line was processed.
		 */
		private Collection<Map<String, String>> linhas;
		private BigDecimal numeroImportacao;
		
		/**
		 * The hash is stored with the import so the same file can be detected later.
		 */
		public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo, String hashArquivo) {
			super();
			this.dwfEntityFacade = dwfEntityFacade;
			this.linhas = new ArrayList<Map<String, String>>();
			this.hashArquivo = hashArquivo;
			this.nomeArquivo = nomeArquivo;
		}
		
		
		/**
		 * The caller passes a copy, so later lines do not change stored rows.
		 */
		public void adicionarLinha(Map<String, String> linha) throws Exception {
			this.linhas.add(linha);
		}
		
		/**
		 * One transaction for the whole file: a failure on any row stores nothing.
		 */
		@SuppressWarnings("unused")
		private void persistir() throws Exception {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						// An empty file means the layout did not match; the import is refused.
						if (linhas.size()==0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04116", new Exception("Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário."));
						}
						// The header records the import date without time, the file name and the
						// hash.
						DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoExtratoBancario");
						registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT", TimeUtils.clearTime(TimeUtils.getNow()));
						registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ", nomeArquivo);
						registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO", hashArquivo);						
						
						PersistentLocalEntity registroImportacaoArquivoExtratoBancario = dwfEntityFacade.createEntity("ImportacaoExtratoBancario", (EntityVO) registroImportacaoArquivoExtratoBancarioVO);
						registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario.getValueObject();
						
						EntityDAO dao = dwfEntityFacade.getDAOInstance("ExtratoBancario");
						// NUIMPORT is generated on creation and kept for processarArquivo to read.
						numeroImportacao = registroImportacaoArquivoExtratoBancarioVO.asBigDecimal("NUIMPORT");
						
						// Each line becomes one statement row linked to the import.
						for (Map<String, String> linha : linhas) {
							DynamicVO extratoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExtratoBancario");
							// Only properties with a field of the same name are set; the rest keep
							// their defaults.
							Iterator ite = extratoBancarioVO.iterator();
							while (ite.hasNext()) {
								VOProperty prop = (VOProperty)ite.next();
								String propName = prop.getName();
								if (linha.containsKey(propName)) {
									String propValue = linha.get(propName);
									// DTLANC is parsed as ddMMyy with the time cleared; an invalid
									// date aborts the transaction.
									if ("DTLANC".equals(propName)) {
										extratoBancarioVO.setProperty(propName, getDtLanc(propValue));
									} else {
										// Other values are converted by the DAO to the property's
										// type.
										extratoBancarioVO.setProperty(propName, dao.getFieldTypedValue(propValue, propName));
									}									
								}
							}

							// The category code from the file is mapped to a posting direction for
							// the configured account.
							BigDecimal codCat = extratoBancarioVO.asBigDecimal("CODCATEG");
							// Without an account or category, RECDESP keeps its default.
							if (codConta != null && codCat != null) {
								FinderWrapper finderWrapper = new FinderWrapper("CategoriaLancamentoExtrato", "this.CODCTABCOINT = ? AND this.CODIGOEDI = ?", new Object[] {codConta, codCat});
								Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
								if (!registros.isEmpty()) {
									DynamicVO categoriaLcto = (DynamicVO) registros.iterator().next();
									extratoBancarioVO.setProperty("RECDESP", categoriaLcto.asBigDecimal("TIPOLANC"));
								}
							}

							// The link to the import header is set last.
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

	@Deprecated
	private void enviarErrosPorEmail() throws Exception {    	    	    	
    }

    /**
     * Chooses the layout for the next detail line and reloads the segment list. With identifiers
     * it reloads the siblings of the matched identifier and always returns the root layout;
     * without them it uses the segment code to find the layout and reloads its parent's children.
     */
    private BigDecimal mudaSegmento(String linha) throws Exception {
    	BigDecimal result = null;
    	// Identifier path.
    	if (temIdentificadores()) {
    		Identificador identificador = getIdentificador(linha);
    		if (identificador != null) {
    			// The identifier's parent holds all segments of the record.
    			result = identificador.getCodigoPai();
    			mudaSegmento(result);
    		}
    		// The root layout is returned whether or not an identifier matched.
    		result = codLayoutInformadoUsuario; 
    	} else {
    		// Without identifiers, the segment code comes from the line or the parameter.
    		String segmento = getSegmento(linha, isFebraban);    		
    		// The root layout must have a TITULO matching the segment code.
    		Collection<?> retorno = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.CODIGO = ? AND this.TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, segmento}));
    		if (!retorno.isEmpty()) {
    			// The parent of that layout is returned and its children loaded; no match returns
    			// null and leaves the segments unchanged.
    			result = ((DynamicVO)retorno.iterator().next()).asBigDecimal("CODPAI");
    			mudaSegmento(result);
    		}
    	}    	
    	return result;    	
    }

    /**
     * Returns the position of the line's segment in listaSegmentos; -1 means the segment is not
     * among the loaded ones, and processarArquivo then calls mudaSegmento.
     */
    private int getIndiceSegmento(String linha) {
    	int result = -1;
		// Identifier path: the matched identifier's code is searched in the slots.
		if (temIdentificadores()) {
    		Identificador identificador = getIdentificador(linha);
    		if (identificador != null) {
    			// Loops over the literal ten slots, which must match MAX_SEGMENTOS.
    			for (int i=0; i<10; i++) {
        			if (BigDecimalUtil.getValueOrZero(listaSegmentos[i]).intValue() == identificador.getCodigo().intValue()) {
        				result = i;
        				break;   				
        			}
        		}
    		}
    	} else {
    		result = (StringUtils.getNullAsEmpty(segmentos).indexOf(getSegmento(linha, isFebraban)) + 0);
    		result = Math.abs(result);
    	}
    	return result;    	
    }

    /**
     * Returns the code used to find a segment: in the 240-column layout "#3" plus the character at
     * 1-based position 14; otherwise the transaction record parameter.
     */
    private String getSegmento(String linha, boolean isFebraban) {
    	String result = "";
		if (isFebraban) {
    		// Example: a line whose 14th character is "Q" gives "#3Q".
    		result = "#3" + StringUtils.copy(linha, 14, 1);
    	} else {
    		// Outside the 240-column layout every line gets the same code.
    		result = paramStrCodRegTrans;
    	}
		return result;
    }

    /**
     * Replaces the segment list with the active children of codPai, ordered by code, and makes
     * sure every field of those layouts exists in the map.
     */
    @SuppressWarnings({ "unused", "unchecked" })
	private void mudaSegmento(BigDecimal codPai) throws Exception {    	   
    	// All ten slots are cleared first.
    	for (int i=0; i<10; i++) {
    		listaSegmentos[i] = null;
    	}
    	segmentos = "";
    	totalSegmentos = 0;    	
    	// Only active children become segments.
    	FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ? AND this.ATIVO = 'S'", new Object[] {codPai});
		finder.setOrderBy("this.CODIGO");
		Collection<?> retornoPai = dwfEntityFacade.findByDynamicFinderAsVO(finder);
    	
    	int indice = 0;    	
    	DynamicVO retorno;    
    	for (Iterator<?> ite=retornoPai.iterator(); ite.hasNext();) {
    		retorno = (DynamicVO)ite.next();
    		// The slot index is the segment position used by processaLinha.
    		listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");
    		// Every field of each segment gets a map key, so procedure parameters can be checked
    		// with containsKey.
    		criaVariaveis(listaSegmentos[indice]);
    		// Without identifiers, segment codes come from the first three characters of each
    		// TITULO.
    		if (!temIdentificadores()) {
    			segmentos = segmentos + StringUtils.copy(retorno.asString("TITULO"), 1, 3);    			
    		}
    		indice++;
    	}    	
    	// Identifying fields are reset to null after the new keys are created.
    	limpaVariaveis();    	
    	// The count decides when procedures run.
    	totalSegmentos = indice;   	
    }

    /**
     * Adds "0" for every field of the layout that is not yet in the map; existing keys, even null
     * ones, are kept.
     */
    private void criaVariaveis(BigDecimal codLayout) throws Exception {
    	queLayout.setNamedParameter("CODIGO", codLayout);
		java.sql.ResultSet rs = queLayout.executeQuery();
    	while (rs.next()) {
    		// Names are trimmed and upper-cased like in processaLinha.
    		if (!mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
    			mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
    		}
    	}
    }

	/**
	 * Processes one uploaded file and returns a text summary. It reserves a log batch number,
	 * reads lines until end of file or the first blank line, routes each to segment selection,
	 * field reading and occurrence or procedure execution, then saves every log entry even if
	 * processing failed, and finally counts processed and failed lines from the log.
	 */
	public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
		int indice;
		String linha;
		int nroLinha;
		int qtdHeaders;
		int qtdDetails;
		BigDecimal codLayoutProcedure;


		// The batch number is reserved in its own transaction before anything else, so every later
		// log row can refer to it.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// getProxNroProcArquivo uses a locked key generator.
					nuobclog.setWrapperReference(getProxNroProcArquivo(dwfEntityFacade));
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		// Counters are reset per file because the helper can be reused.
		this.nroLinhasArquivo      		= 0;
		this.nroLinhasProcessadas     	= 0;
		this.nroLinhasProcComSucesso  	= 0;
		this.nroLinhasProcComErro     	= 0;
		this.dtProcessamento         	= TimeUtils.getNow();
		// Preview affects every transaction of this run and the TIPO of every log row.
		this.isPrevia               	= isPrevia;
		this.nomeArquivo             	= file.getName();

		String hashArquivoConciliacaoExtratoBancario = null;
		ArquivoConciliacaoExtratoBancario arquivoConciliacaoExtratoBancario = null;
		// A statement file is checked by its content hash before anything is read.
		if (ehConciliacaoExtratoBancario) {
			hashArquivoConciliacaoExtratoBancario = getHashArquivoConciliacaoExtratoBancario(file);
			// Only imports not yet processed block the same file.
			if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario)) {
				return "Arquivo de Extrato para conciliação bancária já importado.";
			}
			// The collector receives one map copy per line.
			arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo, hashArquivoConciliacaoExtratoBancario);
		}

		BufferedReader bufReader = null;
		try {
			// A leading byte-order mark is dropped; the reader uses the platform default charset.
			bufReader  = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));
			linha      = bufReader.readLine();
			// The 240-column layout is assumed only when the first line has exactly 240
			// characters.
			isFebraban = ((linha != null) && (linha.length()==240));

			nroLinha 	   = 0;
			indice         = 0;
			qtdHeaders     = 0;
			qtdDetails     = 0;
			// Per-file counters; indice is the current segment position and -1 means no segment
			// has been read yet.
			qtdLinhasCarregadas = 0;

			qtdProcCall    = 0;
			qtdOcorrencias = 0;

			// Runs after isFebraban is set, because it reads some parameters only outside the
			// 240-column layout.
			inicializaParametros();

			// No procedure layout until the first detail line selects one.
			codLayoutProcedure = null;

			Ocorrencia ocorrencia = null;
			// Lines are counted from 1, the number every log entry carries.
			while (linha != null) {
				nroLinha += 1;
				// -- Verifica o formato do arquivo para ver a forma de leitura, caso não seja FEBRABAN.
				if (isFebraban 			  // FEBRABAN ? Então trata como arquivo padrão.
						|| temIdentificadores()) 	  // Padrão. Processa identificadores.
				{
					// Types come from identifiers or, in the 240-column layout, from the record
					// type column.
					switch (getTipoIdentificador(linha)) {
						// Detail lines: select the segment, flush the previous record when a new
						// one begins, then read the line.
						case 1 :
							qtdDetails += 1;
							// A segment not in the current list loads a new segment set.
							if (getIndiceSegmento(linha) == -1) {
								// -- IF anterior, atualiza o codigo do procedure
								codLayoutProcedure = mudaSegmento(linha);
								// With several segments the position starts at -1 so the next step
								// computes it; with one segment it is 0.
								if (totalSegmentos>1){
									indice = -1;
								}else{
									indice = 0;
								}
							}

							// The previous position tells whether this line starts a new record.
							int indiceAnterior = indice;
							// Example: segments P and Q. Line P (0), line Q (1), then P again (0 ≤
							// 1): the procedure runs for the P and Q just read before the new P is
							// processed.
							if (this.totalSegmentos > 1) { 	// -- the type 1 line can be the beginning of a next sequence, so we have to call
								// -- procedure for the previous sequence and take all information in real time.
								indice = getIndiceSegmento(linha);

								// Statement files never call procedures.
								if (indice <= indiceAnterior && !ehConciliacaoExtratoBancario)	{
									// -- calling procedure
									executaStoredProcedure(codLayoutProcedure, ocorrencia);
								}
							}

							// -- If first line of IF (indiceAnterior=-1), or we need to read another segment
							// -- from start, because the line had type 2 (or we had other type 1 between), we have to clean variables.
							if (indiceAnterior == -1 || indice <= indiceAnterior) {
								// A new record starts with cleared identifying fields.
								limpaVariaveis();
							}

							// -- Processing line with the respective segment
							ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);
							// Statement lines are stored as map copies; return lines run
							// procedures or occurrences.
							if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
								arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<>(mapDeCampos));
							} else {
								// With one segment every detail line is a full record.
								if (this.totalSegmentos == 1) { // -- If there is only one segment we can call the procedure after each type 1 line.
									executaStoredProcedure(codLayoutProcedure, ocorrencia);
								}
							}
							break;
						// Lot headers: flush a pending record, then read the header fields.
						case 2 :
							qtdHeaders += 1;
							//If it had at least one line of type 1 (or another segment), it is necessary to call one execution of the procedure.
							if ((indice > -1) && (this.totalSegmentos > 1)) {
								// The position is reset so the next detail line starts a record.
								executaStoredProcedure(codLayoutProcedure, ocorrencia);
								indice = -1;
							}

							// The header layout comes from identifiers or from a root layout whose
							// TITULO contains "#1".
							BigDecimal codigoLayoutHeader = null;
							if (temIdentificadores()) {
								codigoLayoutHeader = this.codLayoutHeader;
							} else {
								// Without identifiers, only the root layout is checked.
								Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
										"RetornoMovimentoBancario", "this.CODIGO = ? AND TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, "%#1%"
								}));

								if (!retornos.isEmpty()) {
									codigoLayoutHeader = this.codLayoutInformadoUsuario;
								}
							}

							// Headers create their field keys and reset identifying fields before
							// reading.
							if (codigoLayoutHeader != null) {
								this.criaVariaveis(codigoLayoutHeader);
								limpaVariaveis();
								// Read with codLayoutHeader, as type 2, so no occurrence is
								// queued.
								ocorrencia = processaLinha(linha, nroLinha, this.codLayoutHeader, 2);
							}
							break;
					} // switch
				} else {
					// Without identifiers and outside the 240-column layout, every line is a
					// detail read with the first segment.
					if (!isFebraban) {
						qtdDetails += 1;
						// The segment set is reloaded for every line.
						codLayoutProcedure = mudaSegmento(linha);
						// -- Clean variables and process line (regardless of type)
						limpaVariaveis();
						// Every such line is read with slot 0.
						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[0], 1);

						// Occurrences run only when the line's CODMOV equals the transaction
						// record parameter.
						if (StringUtils.getNullAsEmpty(paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
							//Se houver necessidade processa o ids
							this.processarOcorrencias();
						}
					}
				}

				// -- next line
				linha = bufReader.readLine();

				// Uma linha em branco encerra a leitura do arquivo.
				if ((linha != null) && (linha.trim().length() == 0)) {
					// The first blank line ends reading; later lines are ignored.
					linha = null;
				}
			} // While

			// efetiva o agendamento de registros de conciliacao bancaria
			if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
				// Statement lines are stored in one transaction and the import number is kept for
				// the caller.
				arquivoConciliacaoExtratoBancario.persistir();
				// Read by getNumeroImportacaoExtratoBancario.
				numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
			} else {
				// Chamada de procedure para a última sequência lida.
				if(this.totalSegmentos != 1){
					// The last record of a multi-segment file is flushed here; single segments
					// were already handled per line.
					executaStoredProcedure(codLayoutProcedure, ocorrencia);
				}

				// POLICB settlements accumulated during the file are applied now.
				if (this.possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
					atualizaCorrespondenteBancario(ocorrencia);
				}
			}

			// Diagnostic entries use status 38.
			if (nroLinha == 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas."));
			}
			if ((qtdHeaders + qtdDetails) <= 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout."));
			}
			// No procedure call and no occurrence batch in the whole file is also reported.
			if ((qtdProcCall + qtdOcorrencias) <= 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorrência ou chamada de procedimento de baixa foi realizado."));
			}

			// Set only on normal completion.
			this.nroLinhasArquivo = nroLinha;
		} finally {
			// The reader is closed even on failure.
			if (bufReader != null) {
				bufReader.close();
			}

			// All log entries are saved even when processing failed, each by deleteLog and then
			// insert, and the list is emptied for the next file.
			if (logEntryList != null) {
				for (LogEntry logEntry : logEntryList) {
					// Each entry copies the occurrence's NUFIN and flags at this moment, not when
					// it was created.
					logEntry.save();
				}
				logEntryList.clear();
			}
		}

		// Retorna string com resumo do processamento.
		return infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinhasArquivo);

	}

	/**
	 * Builds the suffix for report messages: " - NUFIN: 123" when the occurrence has a NUFIN,
	 * "NOSSONUM: ..." when only the nosso número exists, or "".
	 */
	private String returnMsgNuFinOrNossoNumero(Ocorrencia ocorrencia){
		// A null NUFIN falls back to the nosso número.
		if (ocorrencia.getNuFin() == null ){
			if (mapDeCampos.get("NOSSONUMERO") != null)
				return "NOSSONUM: "+mapDeCampos.get("NOSSONUMERO");
			else
				return "";
		}else return " - NUFIN: "+ocorrencia.getNuFin();
	}

	// Monta o resumo do processamento a partir do log gravado

	private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
		// Any failure while counting returns a message instead of throwing.
		String strRet = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

			// getQtdLinhaProc counts the grouped rows, which gives the number of lines.
			this.nroLinhasProcessadas = getQtdLinhaProc(jdbc,sql);

			sql = new StringBuffer();

			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			// Lines with at least one entry whose status is in the listed codes count as failed.
			sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");

			// A line with both success and error entries counts in both totals.
			this.nroLinhasProcComErro = this.getQtdLinhaProc(jdbc,sql);

			//Gerando resultado final
			StringBuffer sb = new StringBuffer();
			if (this.isPrevia) {
				sb.append("Execução em modo Prévia!!").append("\n\n");
			} else {
				sb.append("Processamento realizado com sucesso.").append("\n\n");
			}
			this.nroLinhasArquivo = nroLinhas;
			// Example: 10 processed lines and 3 failed ones give 7 successful lines.
			this.nroLinhasProcComSucesso = (this.nroLinhasProcessadas - this.nroLinhasProcComErro);
			sb.append("Nro de linhas presentes no arquivo: " + (nroLinhas) + "\n");
			sb.append("Nro de linhas do arquivo processadas: " + this.nroLinhasProcessadas + "\n");
			sb.append("Nro de linhas do arquivo processadas com restrição ou com sucesso: " + this.nroLinhasProcComSucesso + "\n");
			sb.append("Nro de linhas do arquivo processadas com erro: " + this.nroLinhasProcComErro + "\n");
			sb.append("---------------------------------------------------------------").append("\n");
			sb.append("Atenção: uma mesma linha do arquivo pode gerar mais de uma linha de log");
			strRet = sb.toString();

		} catch (Exception e) {
			// The summary is replaced by the error text.
			strRet = "Problema ao gerar informação do log de processamento. " + e.getMessage();
		}

		return strRet;
	}

	/**
	 * Counts result rows, each a distinct line number; the statement is released afterwards.
	 */
	private int getQtdLinhaProc(JdbcWrapper jdbc,StringBuffer sql) throws Exception{
		int qtdProc = 0;
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(sql.toString());
		nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal)nuobclog.getWrapperReference());
		ResultSet rs = nativeSql.executeQuery();
		// Only rows are counted; their values are not read.
		while (rs.next()) { qtdProc++; }
		NativeSql.releaseResources(nativeSql);
		return qtdProc;
	}

	/**
	 * True when an unprocessed import with the same hash exists.
	 */
	private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
		// Processed imports do not block the file.
		FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'", new Object []{md5Arquivo});
		Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		return !registros.isEmpty();
	}

	/**
	 * MD5 of the whole file content, in hexadecimal.
	 */
	private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The whole file is read into memory.
		md5.update(file.get());
		BigInteger md5Int = new BigInteger(1, md5.digest());
		// BigInteger drops leading zeros, so the text can be shorter than 32 characters; stored
		// and compared hashes are built the same way.
		String md5Value = md5Int.toString(16);
		return md5Value;
	}

	/**
	 * Settles every accumulated POLICB title in one transaction at the end of the file. Outside
	 * the 240-column layout the first failure aborts the whole transaction; in it, failures are
	 * logged and the rest continue, and the block is cancelled only when every failure was a
	 * deadlock.
	 */
	private void atualizaCorrespondenteBancario(Ocorrencia ocorrencia) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The last occurrence of the file is used for every log entry.
			final FinalWrapper<Ocorrencia> finalOcorrencia = new FinalWrapper<Ocorrencia>();
			finalOcorrencia.setWrapperReference(ocorrencia);
			// One transaction for all accumulated titles.
			hnd.execWithTX(new JapeSession.TXBlockRedoable() {
				@Override
				public void doWithTx() throws Exception {
					int qtdErros = 0;
					int qtdErrosDeadLock = 0;
					Throwable deadLockError = null;

					// Map order decides the settlement order.
					for(Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : mapTitulosCorrespondenteBancario.entrySet()) {
						TituloCorrespondenteBancario titulo = entry.getValue();
						Ocorrencia ocorrencia = finalOcorrencia.getWrapperReference();

						try {
							// Each title creates its own movement and may split off a difference.
							baixarCorrespondenteBancario(titulo, ocorrencia);
						} catch (Exception e) {
							// Outside the 240-column layout the error aborts everything.
							if (!isFebraban) {
								// se nao for um arquivo febraban, quero que aborte logo na primeira ocorrencia
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04117", new Exception(e.getCause()));
							} else {
								// In the 240-column layout the failure is logged with status 10
								// and the loop continues.
								qtdErros++;
								if (TXLock.isDatabaseDeadLockException(e)) {
									deadLockError = e;
									qtdErrosDeadLock++;
								}

								// caso for febraban, pode seguir em frente
								String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s",
										titulo.getNuFin().toString(),
										mapDeCampos.get("VALORTITULO"),
										mapDeCampos.get("VALORBAIXA"),
										e.getMessage());
								logEntryList.add(new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg));
								possuiErro = true;
							}
						}
					}

					// The cause is chained only when every error was a deadlock.
					if (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
						// so refaz a baixa se TODOS os itens deram erro por deadLock
						JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
						error.initCause(deadLockError);
						throw error;
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	// gera um novo titulo com a diferenca nao recebida
	// na baixa eletronica

	private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception{
		// Splits the unreceived difference of an open title into a new title and returns its
		// NUFIN. Example: VLRDESDOB 300 and vlrDesc 100 leave the original at 200 and create a
		// title of 100.
		BigDecimal result = null;
		PersistentLocalEntity persistentLocalFinanceiro = null;
		// Any lookup error becomes "not found".
		try {
			persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		}
		catch(Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04118", new Exception("Financeiro não encontrado."));
		}
		DynamicVO financeiroVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();
		// Settled, provision, renegotiated and vendor titles are refused with an exception.
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04119", new Exception("Financeiro já baixado."));
		}

		// Provision titles cannot generate a difference.
		if ("S".equals(financeiroVO.asString("PROVISAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04120", new Exception("Financeiro de provisão não pode ser baixado."));
		}

		// Renegotiated titles cannot generate a difference.
		if (financeiroVO.asInt("RECDESP") == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04121", new Exception("Financeiro renegociiado não pode ser baixado."));
		}

		// Titles with vendor cannot be received below their value here.
		if (financeiroVO.asDouble("VLRVENDOR") > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04122", new Exception("Financeiro com Vendor não pode ser recebido a menor gerando diferença."));
		}
		// zera o valor de baixa do titulo original
		financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);

		// manda o restante do valor para outro titulo
		financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));

		//Titulo original
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0.0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		// The original is saved with the reduced value before the new title is created.
		persistentLocalFinanceiro.setValueObject((EntityVO)financeiroVO);

		// The new title is a copy with settlement fields and nosso número cleared.
		DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

		//Titulo de pendencia.
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0.0) {
			newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
		}
		newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
		newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		// The new title carries only the difference.
		newFinanceiroVO.setProperty("VLRDESDOB", vlrDesc);
		newFinanceiroVO.setProperty("HISTORICO",  "Diferença não recebida em pagto bancário");

		// The new NUFIN is read from the created entity.
		result = ((DynamicVO)dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

		// atualiza POLIC
		// quando se tem a parcela do contrato são geradas baixas por parcela
		// mas como está sendo criado apenas um financeiro para desdobramento gerado
		// movemos a amarração com a parcela para a nova parcela gerada.
		if (this.isBaixaPolic){
			// When POLICB rows exist, the open installments of the old title are moved to the new
			// one.
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				NativeSql sqlPolicb = new NativeSql(jdbc);
				// Only open POLICB rows of the old title move.
				sqlPolicb.appendSql("SELECT * FROM POLICB WHERE DHBAIXA IS NULL AND NUFIN = :NUFIN");
				sqlPolicb.setReuseStatements(true);
				sqlPolicb.setNamedParameter("NUFIN", nuFin);
				ResultSet rs = sqlPolicb.executeQuery();

				NativeSql sqlPolicb3 = new NativeSql(jdbc);
				sqlPolicb3.appendSql("INSERT INTO POLICB(CODPARC, CODAR, CODPACB, VALOR, NUFIN) VALUES (:CODPARC, :CODAR, :CODPACB, :VALOR, :NUFIN)");
				sqlPolicb3.setReuseStatements(true);

				// Each open row is copied to the new NUFIN and then deleted from the old one.
				while (rs.next()) {
					sqlPolicb3.setNamedParameter("CODPARC", rs.getObject("CODPARC"));
					sqlPolicb3.setNamedParameter("CODAR", rs.getObject("CODAR"));
					sqlPolicb3.setNamedParameter("CODPACB", rs.getObject("CODPACB"));
					sqlPolicb3.setNamedParameter("VALOR", rs.getObject("VALOR"));
					sqlPolicb3.setNamedParameter("NUFIN", result);
					sqlPolicb3.executeQuery();

					// Deleting through the result set removes the row just copied.
					rs.deleteRow();
				}

				rs.close();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		// Both titles are linked through freight settlement rows.
		gravarAcertoOrdemCarga(nuFin, result);
		return result;
	}

    /**
     * Creates two freight settlement rows under one new NUACERTO: sequence 1 for the original
     * title and sequence 2 for the new one, both of type "P".
     */
    private void gravarAcertoOrdemCarga(final BigDecimal nuFin, final BigDecimal newNuFin) throws Exception {
        final DynamicVO acertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");

        // A new settlement number for each split.
        acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(this.dwfEntityFacade));
        acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        acertoFreteVO.setProperty("TIPACERTO", "P");
        acertoFreteVO.setProperty("NUFIN", nuFin);
        acertoFreteVO.setProperty("CODUSU", this.codUsuarioLogado);
        acertoFreteVO.setProperty("DHALTER", this.dataHoraAlteracao);
        this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

        // The second row is a copy of the first with only sequence and NUFIN changed.
        final DynamicVO newAcertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
        // Sequence 2 marks the new title.
        newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
        newAcertoFreteVO.setProperty("NUFIN", newNuFin);
        this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
    }

    /**
     * Rethrows only deadlocks, so the enclosing transaction block fails; any other exception stays
     * a logged error.
     */
    private void verificarDeadLock(final Exception e) throws Exception {
        if (TXLock.isDatabaseDeadLockException(e)) {
            throw e;
        }
    }

    /**
     * Returns the sum of other taxes of the title, each value weighted by TIPIMP, excluding taxes
     * computed on a monthly base, rounded to two decimals; no row gives zero.
     */
    private BigDecimal getValorOutrosImpostos(final BigDecimal nuFin) throws Exception {
        NativeSql queOutrosImpostos = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        BigDecimal valor = BigDecimal.ZERO;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queOutrosImpostos = new NativeSql(jdbc);

            // TIPIMP multiplies each value, so taxes can add or subtract.
            queOutrosImpostos.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
            queOutrosImpostos.appendSql("FROM TGFIMF ");
            queOutrosImpostos.appendSql("WHERE NUFIN = :NUFIN ");
            queOutrosImpostos.appendSql("AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
            queOutrosImpostos.setNamedParameter("NUFIN", nuFin);

            rs = queOutrosImpostos.executeQuery();

            // A null sum becomes zero.
            if (rs.next()) {
                valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")), 2);
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queOutrosImpostos);
            JdbcWrapper.closeSession(jdbc);
        }

        return valor;
    }

    /**
     * Returns the settlement account configured on the title's bank account, or null when the
     * title has no account.
     */
    private BigDecimal getCodContaBaixa(final DynamicVO financeiroVO) {
        final DynamicVO conta = financeiroVO.asDymamicVO("ContaBancaria");
        return conta == null ? null : conta.asBigDecimal("CODCTABAIXA");
    }

    /**
     * Layout selector built by carregarIdentificadores: the layout code, its parent, whether it is
     * analytic (detail) and the fields a line must match.
     */
    private class Identificador {
        private BigDecimal codigo;
        private BigDecimal codigoPai;
        private String analitico;
        private Collection<CampoIdentificador> camposIdentificadores;

        /**
         * codigoPai is the layout in whose recursion this identifier was found.
         */
        public Identificador(final BigDecimal codigo, final BigDecimal codigoPai, final String analitico) {
            this.codigo = codigo;
            this.codigoPai = codigoPai;
            this.analitico = analitico;
            camposIdentificadores = new ArrayList<CampoIdentificador>();
        }

        /**
         * Overload taking the line, not Object.equals: true only when every field matches; without
         * fields it returns true.
         */
        public boolean equals(final String linha) {
            final Iterator<CampoIdentificador> ite = this.camposIdentificadores.iterator();

            while (ite.hasNext()) {
                final CampoIdentificador campo = ite.next();

                if (!campo.estaContido(linha)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * "S" marks detail layouts; anything else is a header.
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

        public Collection<CampoIdentificador> getCampos() {
            return this.camposIdentificadores;
        }

        public void addCampo(final CampoIdentificador campo) {
            camposIdentificadores.add(campo);
        }
    }

    /**
     * Accumulator for one POLICB title: baixar fills the settlement data on the first payment and
     * adds every later payment to valorBaixa; baixarCorrespondenteBancario consumes it.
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
        /**
         * Sum of all payments for the title over the file.
         */
        private BigDecimal valorBaixa;

        /**
         * @return the nuFin
         */
        public BigDecimal getNuFin() {
            return this.nuFin;
        }

        /**
         * @param nuFin the nuFin to set
         */
        public void setNuFin(final BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        /**
         * @return the codLancBaixa
         */
        public BigDecimal getCodLancBaixa() {
            return this.codLancBaixa;
        }

        /**
         * @param codLancBaixa the codLancBaixa to set
         */
        public void setCodLancBaixa(final BigDecimal codLancBaixa) {
            this.codLancBaixa = codLancBaixa;
        }

        /**
         * @return the dataBaixa
         */
        public Timestamp getDataBaixa() {
            return this.dataBaixa;
        }

        /**
         * @param dataBaixa the dataBaixa to set
         */
        public void setDataBaixa(final Timestamp dataBaixa) {
            this.dataBaixa = dataBaixa;
        }

        /**
         * @return the numNota
         */
        public BigDecimal getNumNota() {
            return this.numNota;
        }

        /**
         * @param numNota the numNota to set
         */
        public void setNumNota(final BigDecimal numNota) {
            this.numNota = numNota;
        }

        /**
         * @return the historico
         */
        public String getHistorico() {
            return this.historico;
        }

        /**
         * @param historico the historico to set
         */
        public void setHistorico(final String historico) {
            this.historico = historico;
        }

        /**
         * @return the recDesp
         */
        public BigDecimal getRecDesp() {
            return this.recDesp;
        }

        /**
         * @param recDesp the recDesp to set
         */
        public void setRecDesp(final BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        /**
         * @return the topBaixa
         */
        public BigDecimal getTopBaixa() {
            return this.topBaixa;
        }

        /**
         * @param topBaixa the topBaixa to set
         */
        public void setTopBaixa(final BigDecimal topBaixa) {
            this.topBaixa = topBaixa;
        }

        /**
         * @return the dhtop
         */
        public Timestamp getDhtop() {
            return this.dhtop;
        }

        /**
         * @param dhtop the dhtop to set
         */
        public void setDhtop(final Timestamp dhtop) {
            this.dhtop = dhtop;
        }

        /**
         * @return the codCtaBcoInt
         */
        public BigDecimal getCodCtaBcoInt() {
            return this.codCtaBcoInt;
        }

        /**
         * @param codCtaBcoInt the codCtaBcoInt to set
         */
        public void setCodCtaBcoInt(final BigDecimal codCtaBcoInt) {
            this.codCtaBcoInt = codCtaBcoInt;
        }

        /**
         * @return the dataCredito
         */
        public Timestamp getDataCredito() {
            return this.dataCredito;
        }

        /**
         * @param dataCredito the dataCredito to set
         */
        public void setDataCredito(final Timestamp dataCredito) {
            this.dataCredito = dataCredito;
        }

        /**
         * @return the valorTitulo
         */
        public BigDecimal getValorTitulo() {
            return this.valorTitulo;
        }

        /**
         * @param valorTitulo the valorTitulo to set
         */
        public void setValorTitulo(final BigDecimal valorTitulo) {
            this.valorTitulo = valorTitulo;
        }

        /**
         * @return the valorBaixa
         */
        public BigDecimal getValorBaixa() {
            return this.valorBaixa;
        }

        /**
         * @param valorBaixa the valorBaixa to set
         */
        public void setValorBaixa(final BigDecimal valorBaixa) {
            this.valorBaixa = valorBaixa;
        }

    }

    /**
     * One row of the occurrence log, built fluently and saved at the end of the file. The status
     * code is saved as CODMSGERRO and decides, in infoProcessamento, whether the line counts as
     * failed.
     */
    private class LogEntry {
        ProcessamentoRetornoHelper.Ocorrencia ocorrencia;
        /**
         * Status code saved as CODMSGERRO.
         */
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
         * Only the status is required; every other value is optional.
         */
        private LogEntry(int statusMessage) throws Exception {
            this.statusMensagem = statusMessage;
        }

        private LogEntry oco(ProcessamentoRetornoHelper.Ocorrencia ocorrencia) {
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

        private LogEntry carteira(BigDecimal carteira) {
            this.carteira = carteira;
            return this;
        }

        private LogEntry banco(BigDecimal banco) {
            this.banco = banco;
            return this;
        }

        private LogEntry nossoNum(String nossoNum) {
            this.nossoNum = nossoNum;
            return this;
        }

        private LogEntry nufin(BigDecimal nufin) {
            this.nufinLog = nufin;
            return this;
        }

        private LogEntry vlrTitulo(BigDecimal vlrTitulo) {
            this.vlrTitulo = vlrTitulo;
            return this;
        }

        private LogEntry vlrVendor(BigDecimal vlrVendor) {
            this.vlrVendor = vlrVendor;
            return this;
        }

        private LogEntry vlrBaixa(BigDecimal vlrBaixa) {
            this.vlrBaixa = vlrBaixa;
            return this;
        }

        private LogEntry vlrTxAdm(BigDecimal vlrTxAdm) {
            this.vlrTxAdm = vlrTxAdm;
            return this;
        }

        private LogEntry vlrDesc(BigDecimal vlrDesc) {
            this.vlrDesc = vlrDesc;
            return this;
        }

        private LogEntry vlrJuro(BigDecimal vlrJuro) {
            this.vlrJuro = vlrJuro;
            return this;
        }

        private LogEntry vlrMulta(BigDecimal vlrMulta) {
            this.vlrMulta = vlrMulta;
            return this;
        }

        private LogEntry dtCredito(Timestamp dtCredito) {
            this.dtCredito = dtCredito;
            return this;
        }

        private LogEntry dtBaixa(Timestamp dtBaixa) {
            this.dtBaixa = dtBaixa;
            return this;
        }

        private LogEntry dtVencimento(Timestamp dtVencimento) {
            this.dtVencimento = dtVencimento;
            return this;
        }

        /**
         * Copies the current line's nosso número, amounts, dates, bank, account, agency and wallet
         * into the entry. It must be called while mapDeCampos still holds this line, because
         * saving happens at file end; setters called after it replace the copied values.
         */
        private LogEntry getCamposMap() throws Exception {
            this.nossoNum = getValueMapString(mapDeCampos, "NOSSONUMERO");
            this.vlrTitulo = getCamposMapBigDecimal("VALORTITULO", this.ocorrencia);
            this.vlrDesc = getCamposMapBigDecimal("VALORDESCONTOS", this.ocorrencia);
            this.vlrTxAdm = getCamposMapBigDecimal("TAXAADMIN", this.ocorrencia);
            this.vlrMulta = getCamposMapBigDecimal("VALORMULTA", this.ocorrencia);
            this.vlrJuro = getCamposMapBigDecimal("VALORJUROS", this.ocorrencia);
            this.vlrBaixa = getCamposMapBigDecimal("VALORBAIXA", this.ocorrencia);
            this.dtCredito = getValueMapTimeStamp(mapDeCampos, "DATACREDITO", this.ocorrencia);
            this.dtBaixa = getValueMapTimeStamp(mapDeCampos, "DATABAIXA", this.ocorrencia);
            this.dtVencimento = getValueMapTimeStamp(mapDeCampos, "DATAVENCIMENTO", this.ocorrencia);
            String banco = getValueMapString(mapDeCampos, "BANCO");
            this.banco = StringUtils.getEmptyAsNull(banco) == null ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);
            this.codCtaBco = getValueMapString(mapDeCampos, "CONTADIGITO");
            this.codage = getValueMapString(mapDeCampos, "AGENCIA");
            String carteira = getValueMapString(mapDeCampos, "CARTEIRA");
            this.carteira = StringUtils.getEmptyAsNull(carteira) == null ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);
            return this;
        }

        /**
         * Writes the entry: the NUFIN and flags come from the occurrence at save time, unless
         * nufin() set one; then deleteLog and the insert run with matching values.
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
            String registraQRCodePix;
            String enviaEmailPix;
            String tratarOco;
            String alterado;
            // Without an occurrence the entry gets zero NUFIN, blank code and all flags "N".
            if (this.ocorrencia != null) {
                nuFin = BigDecimalUtil.getValueOrZero(this.ocorrencia.getNuFin());
                codOcorrencia = StringUtils.getEmptyAsNull(this.ocorrencia.getCodigo()) == null ? " " : this.ocorrencia.getCodigo();
                descricaoOco = StringUtils.getEmptyAsNull(this.ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>" : this.ocorrencia.getDescricao();
                nroLinha = BigDecimal.valueOf(this.ocorrencia.getNroLinha());
                reportar = this.ocorrencia.isReportar() ? "S" : "N";
                interrompido = this.ocorrencia.isInterromper() ? "S" : "N";
                baixar = this.ocorrencia.isBaixar() ? "S" : "N";
                conciliado = this.ocorrencia.isConciliar() ? "S" : "N";
                registraNossoNum = this.ocorrencia.isRegistrarNossonum() ? "S" : "N";
                registraQRCodePix = this.ocorrencia.isRegistraQRCodePix() ? "S" : "N";
                enviaEmailPix = this.ocorrencia.isEnviaEmailPix() ? "S" : "N";
                tratarOco = this.ocorrencia.isTratarOcorrencia() ? "S" : "N";
                alterado = this.ocorrencia.isAlterar() ? "S" : "N";
            } else {
                nuFin = BigDecimal.ZERO;
                codOcorrencia = " ";
                descricaoOco = "<ocorrência sem descr.>";
                nroLinha = BigDecimal.ZERO;
                reportar = "N";
                interrompido = "N";
                baixar = "N";
                conciliado = "N";
                registraNossoNum = "N";
                registraQRCodePix = "N";
                enviaEmailPix = "N";
                tratarOco = "N";
                alterado = "N";
            }

            // An explicit NUFIN wins over the occurrence's.
            if (this.nufinLog != null) {
                nuFin = this.nufinLog;
            }

            // A missing message becomes a fixed text.
            this.descrMensagem = this.descrMensagem == null ? "Sem mensagem de erro" : this.descrMensagem;
            // The delete runs first, with the same message, occurrence and NUFIN.
            deleteLog(this.descrMensagem, this.ocorrencia, nuFin);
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
            insertLog.setNamedParameter("REGISTRARQRCODE", registraQRCodePix);
            insertLog.setNamedParameter("ENVPIXEMAIL", enviaEmailPix);
            insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
            insertLog.setNamedParameter("OBSERVACAO", this.descrMensagem);
            insertLog.setNamedParameter("ALTERADO", alterado);
            insertLog.setNamedParameter("CODBCO", BigDecimalUtil.getValueOrZero(this.banco));
            insertLog.setNamedParameter("CODCTABCO", this.codCtaBco);
            insertLog.setNamedParameter("CODAGE", this.codage);
            insertLog.setNamedParameter("CARTEIRA", BigDecimalUtil.getValueOrZero(this.carteira));
            insertLog.setNamedParameter("NOSSONUM", this.nossoNum);
            insertLog.setNamedParameter("VLRTITULO", BigDecimalUtil.getValueOrZero(this.vlrTitulo));
            insertLog.setNamedParameter("VLRTXADM", BigDecimalUtil.getValueOrZero(this.vlrTxAdm));
            insertLog.setNamedParameter("VLRDESC", BigDecimalUtil.getValueOrZero(this.vlrDesc));
            insertLog.setNamedParameter("VLRMULTA", BigDecimalUtil.getValueOrZero(this.vlrMulta));
            insertLog.setNamedParameter("VLRJURO", BigDecimalUtil.getValueOrZero(this.vlrJuro));
            insertLog.setNamedParameter("VLRBAIXA", BigDecimalUtil.getValueOrZero(this.vlrBaixa));
            insertLog.setNamedParameter("VLRVENDOR", BigDecimalUtil.getValueOrZero(this.vlrVendor));
            insertLog.setNamedParameter("DTCREDITO", this.dtCredito);
            insertLog.setNamedParameter("DTBAIXA", this.dtBaixa);
            insertLog.setNamedParameter("DTVENCIMENTO", this.dtVencimento);
            insertLog.setNamedParameter("CODMSGERRO", this.statusMensagem);
            // Preview rows are saved with TIPO "E" and normal runs with "O".
            insertLog.setNamedParameter("TIPO", isPrevia ? "E" : "O");
            // Every row belongs to the current batch.
            insertLog.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
            insertLog.executeUpdate();
        }
    }

	/**
	 * Settings and results for one return line: the actions to take (from configuration or from
	 * the movement code), the resolved NUFIN and the grouped-title data. ObjectStateManager saves
	 * and restores it around failed transactions.
	 */
	private class Ocorrencia implements ObjectStateManager.RecoverableState{
		private String id;

		/**
		 * Each occurrence gets a unique id on creation.
		 */
		public Ocorrencia() {
			String uid = UIDGenerator.getNextID();
			this.id = uid;
		}

		private String codigo;
		private String descricao;
		private String sqlNuFin;
		private String codOcoRemessa;
		private String atualizaoRemessa;
		private boolean registraLog; // padrão é não gravar o log
		private boolean reportar; // padrão é não relatar nada (relatório)
		private boolean interromper; // padrão é não interromper mediante erro
		private boolean baixar;
		private boolean conciliar;
		private boolean registrarNossonum;

		private boolean registraQRCodePix;
		/**
		 * Template and report codes used by enviaEmailPix.
		 */
		private int gravaCodModelo;
		private BigDecimal gravaRelatFormat;
		private boolean enviaEmailPix;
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
		 * Set by getListatNuFin when the NUFIN list is a group paid together.
		 */
		private boolean possuiTitAgrupados;
		/**
		 * Bank movement shared by grouped titles; baixar fills it for the first title and
		 * processarOcorrencias clears it after the block.
		 */
		private BigDecimal nuBcoTitAgrupados = null;
		/**
		 * The group member that takes the remainders in baixar.
		 */
		private BigDecimal ultNuFinAgrup;
		/**
		 * Running shares of the extras given to the non-last group members.
		 */
		private DadosTitulosAgrupados dadosTitulosAgrupados = new DadosTitulosAgrupados();

		/**
		 * Snapshot kept by ObjectStateManager for restoring after a failure; transient so it is
		 * not itself serialised.
		 */
		private transient Map<String, Object> state;

		public boolean isRegistraQRCodePix() {
			return registraQRCodePix;
		}

		public void setGravaQRCodePix(boolean gravaQRCodePix) {
			this.registraQRCodePix = gravaQRCodePix;
		}

		public boolean isEnviaEmailPix() {
			return enviaEmailPix;
		}

		public void setEnviarEmailPix(boolean gravaEnviaEmailPix) {
			this.enviaEmailPix = gravaEnviaEmailPix;
		}

		public void setCodModeloEmailPix(int gravaCodModelo) {
			this.gravaCodModelo = gravaCodModelo;
		}

		public void setRelatFormPix(BigDecimal gravaRelatFormat) {
			this.gravaRelatFormat = gravaRelatFormat;
		}

		public int getCodModeloEmailPix() {
			return this.gravaCodModelo;
		}

		public BigDecimal getRelatFormPix() {
			return this.gravaRelatFormat;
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
		/**
		 * Default empty, so altering occurrences without CAMPOSAJUSTAR adjust nothing.
		 */
		private String[] camposAjustar = new String[0];
		public void setCamposAjustar(String[] camposAjustar){
			this.camposAjustar = camposAjustar;
		}
		/**
		 * Example: "vlrjuro;vlrmulta" becomes ["VLRJURO", "VLRMULTA"], matching the upper-case map
		 * keys.
		 */
		public void setCamposAjustarByString(String camposAjustarString){
			setCamposAjustar(camposAjustarString.toUpperCase().split(";"));
		}
		public String[] getCamposAjustar() {
			return camposAjustar;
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

		private BigDecimal codContaBancaria;
		private BigDecimal codBanco;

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

		private boolean removerMonitoramentoCobranca;

		/**
		 * Used by ObjectStateManager to keep the saved state.
		 */
		public Map<String,Object> getState(){
			return this.state;
		}
		public void save(Map<String,Object> state){
			this.state = state;
		}
	}

	/**
	 * Running sums of interest, fine, fee, discounts and abatements already given to the non-last
	 * titles of a group; baixar subtracts them from the file totals for the last title.
	 */
	private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {
		private BigDecimal vlrSomaJuros = BigDecimal.ZERO;  
		private BigDecimal vlrSomaMulta = BigDecimal.ZERO;  
		private BigDecimal vlrSomaTaxa = BigDecimal.ZERO;
		private BigDecimal vlrSomaDescontos = BigDecimal.ZERO;  
		private BigDecimal vlrSomaAbatimentos = BigDecimal.ZERO;
		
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
		
		private transient Map<String, Object> state;
		public Map<String, Object> getState() {
			return this.state;
		}

		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	/**
	 * Set after a statement file is persisted; null otherwise.
	 */
	public BigDecimal getNumeroImportacaoExtratoBancario(){
		return numeroImportacaoExtratoBancario;
	}

	/**
	 * Timestamp taken when the helper was created; it marks every change and log row of this
	 * helper.
	 */
	public Timestamp getdataHoraAlteracao() {
		return dataHoraAlteracao;
	}

	/** registra o fluxo de ações envolvidas no processo, agrupado por transação */
	static class TransactionableMessage {
		/**
		 * One message with its global order number.
		 */
		public static class Message{
			String msg;
			int rowno;
		}

		// pode ser transaccional
		private Map<String, Collection<Message>> logs = new HashMap<String, Collection<Message>>();
		/**
		 * Messages go to the list of the current transaction id.
		 */
		private String currentTxId;
		/**
		 * Global counter giving each message its order across transactions.
		 */
		private int globalRow;

		/**
		 * Starts in the "no.tx" session so addLog works immediately.
		 */
		TransactionableMessage(){
			startErrorSession("no.tx");
		}

		/**
		 * Starts (or restarts) a transaction session; reusing an id clears its previous messages.
		 */
		public void startErrorSession(String txId){
			Collection<Message> m = logs.get(txId);
			if (m==null){
				m = new ArrayList<Message>();
				logs.put(txId, m);
			}
			m.clear();
			currentTxId = txId;
		}

		/**
		 * Switches back to "no.tx" without clearing anything, so the transaction's messages are
		 * kept.
		 */
		public void saveErrors(){
			currentTxId = "no.tx";
		}

		/**
		 * Adds a message to the current session with the next global order number.
		 */
		public void addLog(String msg){
			Message m = new Message();
			m.msg = msg;
			m.rowno = globalRow++;
			Collection<Message> mc = logs.get(currentTxId);
			// A current id without a list throws IllegalStateException.
			if (mc==null){
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04123",   new IllegalStateException("TransactionableMessage: no delimited transaction: " + currentTxId) );
			}
			mc.add(m);
		}

		/**
		 * Merges every session's messages and sorts them by global order, each on its own line.
		 * Example: "A" in no.tx and then "B" in t1 gives "\nA\nB".
		 */
		public String getLog(){
			StringBuffer buf = new StringBuffer();
			List<Message> lm = new ArrayList<Message>();  // show ordered all transacctions of log!!!
			Iterator<Map.Entry<String, Collection<Message>>> ite = logs.entrySet().iterator();
			while (ite.hasNext()) {
				lm.addAll(ite.next().getValue());
			}
			// Sorting restores the order in which messages were added.
			Collections.sort(lm, new Comparator<Message>() {
				@Override
				public int compare(Message o1, Message o2) {
					return o1.rowno-o2.rowno;
				}
			});
			for (Message m:lm){
				buf.append("\n").append(m.msg);
			}
			return buf.toString();
		}
	}

	/**
	 * Generates the next log batch number with a locked key generator on the log table, closing
	 * its own JDBC wrapper afterwards.
	 */
	public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
			jdbc = logObcDAO.buildJdbcWrapper();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG",	"NUOBCLOG");
			// The lock keeps concurrent runs from reserving the same number.
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Batch number of the last run, used to read its log rows.
	 */
	public BigDecimal getNuobclog(){
		return (BigDecimal) this.nuobclog.getWrapperReference();
	}

	/**
	 * Counters of the last run; processarArquivo and infoProcessamento set them.
	 */
	public int getNroLinhasArquivo() {
		return this.nroLinhasArquivo;
	}

	public int getNroLinhasProcessadas() {
		return this.nroLinhasProcessadas;
	}

	public int getNroLinhasProcComSucesso() {
		return this.nroLinhasProcComSucesso;
	}

	public int getNroLinhasProcComErro() {
		return this.nroLinhasProcComErro;
	}

	public Timestamp getDtProcessamento() {
		return this.dtProcessamento;
	}

	/**
	 * Title value plus interest and fine, as a double: 100 + 2 + 1 = 103; null interest or fine
	 * counts as zero.
	 */
	private double getValorTituloVO(DynamicVO tituloVO) {
		return tituloVO.asBigDecimal("VLRDESDOB").add(
				tituloVO.asBigDecimalOrZero("VLRJURO").add(
						tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
	}
}
