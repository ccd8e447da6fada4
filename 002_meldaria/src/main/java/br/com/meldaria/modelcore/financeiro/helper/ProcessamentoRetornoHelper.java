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

public class ProcessamentoRetornoHelper {
    /**
     * A fixed-column field that marks a line type. inicio and fim are 1-based inclusive columns,
     * so inicio=8, fim=8 selects the single character at index 7.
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
         * Clamping both ends to the line length lets short lines be tested without throwing. A
         * line of length 5 with inicio=10 and fim=12 yields "", which matches no non-empty
         * conteudo. A null conteudo or a null line never matches.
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

    private interface OcorrenciaRunnable {
        BigDecimal exec() throws Exception;
    }

    private final int DESCONHECIDO = 0;
    private final int DETALHE = 1;
    private final int HEADER_LOTE = 2;
    private final int BANCO_SICREDI = 748;
    private final int BANCO_UNIBANCO = 409;
    private final int BANCO_BRADESCO = 237;
    private final int BANCO_CAIXA = 104;
    private final int MAX_SEGMENTOS = 10;
    private final String GLOBAL = "G";
    private final String NADA = "N";
    private final String SOMAR = "+";
    private final String SUBTRAIR = "-";
    private final String DESTACAR = "D";
 
    private Collection<LogEntry> logEntryList;
    private Collection<Identificador> identificadores;
    private Collection<Ocorrencia> listaDeOcorrencias;
    private Map<String, String> mapDeCampos;  // mapa de campos do arquivo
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
    private boolean possuiErro;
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
    private BigDecimal listaSegmentos[];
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

    // mapa para checar qual metodo de execucao do OnProcessaOcorrencia executar
    private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
    private boolean paramSomaTaxaBoleto;
    private boolean paramSubtraiTaxaBoleto;
    private boolean paramManterJuroMultaRetornoEdi;
    private BigDecimal codConta;

    /*
        nuobcLog = Log de ocorrencias bancarias
     */
    private final FinalWrapper nuobclog = new FinalWrapper();

    private int qtdProcCall;
    private int qtdOcorrencias;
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

        mapTitulosCorrespondenteBancario = new HashMap<BigDecimal, TituloCorrespondenteBancario>();
        mapDeCampos = new HashMap();
        logEntryList = new ArrayList<LogEntry>();
        identificadores = new ArrayList<Identificador>();
        // Obtem o facade da DWF
        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Obtem a data e hora atual
        dataHoraAlteracao = new Timestamp(System.currentTimeMillis());
        listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
        listaDeOcorrencias = new ArrayList<Ocorrencia>();
        mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
        mapCallableStatement = new HashMap<BigDecimal, String>();
        // Prepara os comandos
        queLayout = new NativeSql(jdbcWrapper);
        queLayout.loadSql(this.getClass(), "queLayout.sql");
        queLayout.setReuseStatements(true);
        insertLog = new NativeSql(jdbcWrapper);
        insertLog.loadSql(this.getClass(), "insLogOcorrencia.sql");
        insertLog.setReuseStatements(true);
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
        ignorarNossoNum = new HashSet<BigDecimal>();

        execOnProcessaOcorrencia = new HashMap<BigDecimal, OcorrenciaRunnable>();

        // Cria um novo mapa de objetos
        mapDeCamposCartao = new HashMap();

        final EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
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
        // Ordering by POSINI keeps each identifier's fields in column order.
        finderCampos.setOrderBy("this.POSINI");
        Iterator<?> iterator = retornos.iterator();
        // Percorre os layouts
        while (iterator.hasNext()) {
            DynamicVO layoutRetornoVO = (DynamicVO) iterator.next();
            // The same finder is reused for every sibling by swapping its argument; each recursive
            // call builds its own finder, so this argument is not overwritten by the children.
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
                while (iterator2.hasNext()) {
                    // Obtem o proximo
                    DynamicVO detalheVO = (DynamicVO) iterator2.next();
                    // Adiciona o campo
                    identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"),
                            detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"),
                            detalheVO.asString("IDVALOR")));
                }
                // The first non-analytic identifier in depth-first order becomes the header
                // layout; later ones are only added to the list.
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
     * isFebraban is read here, so it has to be set before this runs. For FEBRABAN files the four
     * occurrence and transaction code strings are left null.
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

        paramSomaTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.soma.taxa.valor.baixa");
        paramSubtraiTaxaBoleto = MGECoreParameter.getParameterAsBoolean("fin.edi.subtrai.taxa.valor.baixa");

        paramManterJuroMultaRetornoEdi = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.multa.retorno.edi.bancario");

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
                // If the DESCOBRIG row does not exist, paramDescontoAlfa keeps its current value.
                DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"DESCOBRIG", BigDecimal.ZERO});
                paramDescontoAlfa = paramVO.asString("TEXTO");
            }
        } catch (FinderException e) {
            //Ignora;
        }

        //O parametro STPVALIDARBX deve ter valor NULL;
        try {

            // A non-blank STPVALIDARBX text aborts with CORE_E04106. A blank text or a missing row
            // is accepted.
            DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"STPVALIDARBX", BigDecimal.ZERO});

            if (StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) != null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04106", new Exception("Utilização do parâmetro \"STPVALIDARBX\" não implementada."));
            }
        } catch (FinderException e) {
            //Ignora;
        }
    }

    public void setUsarBancoJuntoComNossoNumero(boolean value) {
        usarBancoJuntoComNossoNumero = value;
    }

    public void setObterValorTituloDoProprioTitulo(boolean value) {
        obterValorTituloDoProprioTitulo = value;
    }

    public void setCodUsuarioLogado(BigDecimal codUsu) {
        codUsuarioLogado = codUsu;
    }

    public void setUtilizaCorrespondenteBancario(boolean utiliza) {
        utilizaCorrespondenteBancario = utiliza;
    }

    public void setEhConciliacaoExtratoBancario(boolean ehConciliacaoExtratoBancario) {
        this.ehConciliacaoExtratoBancario = ehConciliacaoExtratoBancario;
    }

    public void setConsiderarJuroMultaNegociado(boolean considerarJuroMultaNegociado) {
        this.considerarJuroMultaNegociado = considerarJuroMultaNegociado;
    }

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
        // Priority order: the layout identifiers when there are any, then the FEBRABAN record
        // type, then the first character of the line.
        int result = DESCONHECIDO;

        // Se o helper tiver identificadores válidos
        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                if (identificador.isAnalitico()) {
                    result = DETALHE;
                } else {
                    result = HEADER_LOTE;
                }
            }
        } else if (isFebraban) {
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

    private void atualizaListaDeCamposExtratoBancario() throws Exception {

        // Holds the field currently being converted, so the error below can say which one failed.
        // It stays "" if the failure happens before any field is touched.
        String campoEmProcessamento = "";
        try {
            //DTLANC
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) {
                campoEmProcessamento = "DTLANC";
                String dtLanc = mapDeCampos.get("DTLANC");
                // Keeps the first six characters: "11223344" becomes "112233".
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) {
                campoEmProcessamento = "DTLANCDDMMYYYY";
                String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
                // DDMMYYYY keeps the day, the month and the last two year digits: "11223344"
                // becomes "112244".
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) {
                campoEmProcessamento = "DTLANCYYYYMMDD";
                String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
                // YYYYMMDD is reordered to day, month, year: "11223344" becomes "443322".
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) {
                campoEmProcessamento = "DTLANCYYMMDD";
                String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
                // YYMMDD is reversed by pairs: "112233" becomes "332211".
                mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
            }
            //VALOR
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) {
                campoEmProcessamento = "VALOR";
                String valor = mapDeCampos.get("VALOR");
                mapDeCampos.put("VALOR", getValorComDecimais(valor, 2));
            }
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
                campoEmProcessamento = "NROCTA e NROCTADIGITO ";
                // parseInt drops leading zeros before the check digit is appended: "000123" and
                // "4" give "1234". A non-numeric number, or one above 2147483647, throws and is
                // reported below under this field.
                String contaComDigito = Integer.parseInt(mapDeCampos.get("NROCTA").trim()) + mapDeCampos.get("NROCTADIGITO").trim();
                mapDeCampos.put("NROCTA", contaComDigito);
            }
            //HIST
            if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) {
                campoEmProcessamento = "HIST";
                String hist = mapDeCampos.get("HIST").trim();
                mapDeCampos.put("HIST", hist);
            }
        } catch (Exception e) {
            // Every conversion failure surfaces as CORE_E04107, naming the field being processed.
            // The original exception is kept as the cause.
            IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04107", new IllegalStateException("Erro ao processar o campo " + campoEmProcessamento + " do Layout, verifique se está em conformidade ao arquivo importado.  Mensagem Técnica: " + e.toString()));
            illegalException.initCause(e);
            throw illegalException;
        }
    }

    private String getValorComDecimais(String valor, int qtdDecimais) throws Exception {
        // Moves the decimal point left by qtdDecimais: "12345" with 2 gives "123.45", and with 3
        // gives "12.345".
        return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
    }

}
