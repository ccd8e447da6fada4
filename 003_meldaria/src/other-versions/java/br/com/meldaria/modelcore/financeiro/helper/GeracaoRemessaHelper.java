/*
 * Builds a bank remittance text file from financial titles, driven by a layout whose records and
 * fields are formula expressions. The static gerarArquivoRemessa checks the account against the
 * layout and resolves title NUFINs, either from an explicit list or from a criteria query. It then
 * configures a helper instance through its setters and calls gerarArquivo. gerarArquivo reserves
 * the next remittance number, can group titles, and walks the layout records in tree order,
 * writing header and trailer lines plus, for analytic records, detail lines per title through
 * geraLinha and the AvaliadorFormula. Line counters, lot counters and the totals map live in
 * instance fields shared by these methods, so every setter must run before gerarArquivo. Each
 * title that produced a detail line is then stamped with the account and remittance number.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import br.com.meldaria.jape.util.FinderWrapper;
import com.meldaria.util.StringUtils;
import java.util.Iterator;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import com.meldaria.util.JdbcUtils;
import java.io.RandomAccessFile;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.MGEModelException;
import com.meldaria.util.ExceptionNavigator;
import java.sql.SQLException;
import java.util.Date;
import javax.ejb.ObjectNotFoundException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import java.sql.CallableStatement;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.HashSet;
import java.util.Set;
import org.jdom.Element;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeracaoRemessaHelper {

  public static final String GERACAO_REMESSA_LOCK_ID = "br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa";
  /**
   * Matches the text TOTALDETALHE anywhere in a field expression, ignoring case.
   * processHeaderItemRemessa uses it to spot synthetic records whose values depend on the detail
   * count, which is only known after the details are written.
   */
  private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
  /**
   * Same text as the client event name that gerarArquivoRemessa registers and checks literally.
   */
  private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";

  /**
   * Facade behind every entity lookup, entity update and JDBC session opened by the instance
   * methods.
   */
  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
  /**
   * Internal account code (CODCTABCOINT) the remittance is generated for. gerarArquivo loads the
   * account with it, and registrarRemessa writes it into each registered title.
   */
  private BigDecimal codContaBancaria;
  /**
   * Layout code. It keys FormatadorRemessa together with module "B", and it is the root passed to
   * getRemessas.
   */
  private BigDecimal codLayout;
  /**
   * Stored only in the CODUSU column of the LogRemessa row created when the layout uses its own
   * sequence.
   */
  private BigDecimal codUsuLogado;
    // --------- ATRIBUTOS PARA O DETALHE DA REMESSA --------------- //
    private BigDecimal valorTotalCheque;
  /**
   * When non-null it is written into CODTIPTIT of each registered title, and the query for
   * inactive title types is skipped.
   */
  private BigDecimal tipoTitulo;
  /**
   * Set once by gerarNumeroRemessa. It goes into NROREMESSA, the NUMREMESSA property of each title
   * view and the persisted titles, and the file name variables.
   */
  private BigDecimal numeroRemessa;
  /**
   * True makes gerarArquivo group payable titles through agruparPagamentos and skip the search for
   * edited fields.
   */
  private boolean agruparPagamentos;
  /**
   * Read only by geraNossoNumLinhaDigitavel, for entry receivables that still have no NOSSONUM.
   */
  private boolean gerarNossoNum;
  /**
   * Read only by geraNossoNumLinhaDigitavel, for entry receivables that have a NOSSONUM but no
   * LINHADIGITAVEL.
   */
  private boolean gerarLinhaDigitavel;
  /**
   * When true registrarRemessa copies the account CODBCO into each registered title.
   */
  private boolean registrarBancoConta;
  /**
   * Position of the current title inside the lot, exposed as NROSEQLOTE. processaDetail increments
   * it once per title and decrements it again when that title produced no line. gerarArquivo
   * resets it to zero around each analytic block.
   */
  private int numLinhaLote;
  /**
   * Running line number exposed as NROSEQUENCIAL. getVariaveis increments it before every
   * attempted line, and geraLinha decrements it when a filter item rejects the line, so only
   * written lines consume numbers.
   */
  private int numLinhaAtual;
  /**
   * Lot number exposed as SEQUENCIALOTE. It starts at 1 per run and grows after each analytic
   * block that wrote at least one detail line.
   */
  private int numSeqLote;
  /**
   * Detail lines written in the current block, exposed as TOTALDETALHE. geraDetail resets it.
   * Header lines produced before the details therefore see the value left by the previous block,
   * or zero.
   */
  private int numTotalDetalhe;
  /**
   * Counts every geraLinha call that gets past the filter items, including calls whose line ends
   * up empty. It is exposed as TOTALGERAL.
   */
  private int numTotalGeral;
  /**
   * Writer on the temporary file. gerarArquivo opens it and closes it before the optional in-place
   * header rewrite, which is why that rewrite passes writeFile false.
   */
  private BufferedWriter bufWriteArquivo;
  private String nomeArquivo;
  /**
   * When set, buildNomeArquivo uses it instead of the NOMEARQ column of the layout.
   */
  private String nomeArquivoAgendador;
  private AvaliadorFormula avaliador;
  private EntityDAO contaBancariaDAO;
  private EntityDAO viewFinanceiroDAO;
  private DynamicVO contaBancariaVO;
  /**
   * Analytic records gathered since the last synthetic record, keyed by record CODIGO. The
   * LinkedHashMap keeps layout order, so each title's detail lines come out in that order. The map
   * is cleared after each block.
   */
  private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();
  /**
   * Item list of a synthetic record that refers to TOTALDETALHE. When non-null after writing,
   * gerarArquivo regenerates that line with the final counts.
   */
  private Collection<DynamicVO> afterProcessHeaderItensRemessa;
  /**
   * Field mapping for formula type "Dados_Gerais", evaluated against the bank account VO.
   */
  private ProcessorUtils.RegistryInfo regInfoContaBancaria;
  /**
   * Field mapping for formula type "Dados_Detalhe", evaluated against each ViewFinanceiroEDI VO.
   */
  private ProcessorUtils.RegistryInfo regInfoFinanceiro;
  /**
   * Read from UTILIZASEQINFO of the layout. It also decides whether registrarRemessa links titles
   * to the LogRemessa row.
   */
  private boolean layoutUtilizaSeqInfor;
  /**
   * NUREM of the LogRemessa row created in gerarNumeroRemessa. It is only set when the layout uses
   * its own sequence.
   */
  private BigDecimal pkLogRemessa;

  /**
   * Formatters shared by getVariaveis, geraLinha and the calculated-field resolvers; as instance
   * fields, every call on this object uses the same instances.
   */
  SimpleDateFormat sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
    SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
  SimpleDateFormat sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
  SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");
  SimpleDateFormat sdfddMMyy = new SimpleDateFormat("ddMMyy");

  /**
   * Criteria selected by gerarArquivoRemessa. When non-null, validarTipoTituloInativo reproduces
   * the title selection from it instead of using an IN list.
   */
  EntityDAO.CompiledCriteria compiledCriteriaFiltro;
  private JdbcWrapper jdbc;
  /**
   * Set at the start of gerarArquivo. The file name date variables read it, so it must be set
   * before any file name is built.
   */
  private Timestamp dataGeracaoArquivo;

  /**
   * Construction already queries the database: it reads the additional fields and obtains DAO
   * instances while registering the formula types.
   */
  public GeracaoRemessaHelper() throws Exception {
    inicializaContextoFormula();
  }

    /**
     * Prepares the evaluator used by geraLinha. Two RegistryInfo objects pair entity property
     * paths with aliases and a table.column text, and they add computed fields through resolvers.
     * Each object is then registered under a type name with the DAO it reads from. Both must be
     * complete before avaliador.registryType runs at the end of this method.
     */
    private void inicializaContextoFormula() throws Exception {
        regInfoContaBancaria = new ProcessorUtils.RegistryInfo();
        // Each addFieldAlias call gives a property path an alias, and the third argument is a
        // table.column text for that field.
        regInfoContaBancaria.addFieldAlias("INSTRUCAOI","INSTRUCAO_1","TSICTA.INSTRUCAOI");
        regInfoContaBancaria.addFieldAlias("INSTRUCAOII","INSTRUCAO_2","TSICTA.INSTRUCAOII");
        regInfoContaBancaria.addFieldAlias("CODEMP","EMPRESA","TSICTA.CODEMP");
        regInfoContaBancaria.addFieldAlias("DIASPROT","DIAS_PROTESTO","TSICTA.DIASPROT");
        regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE","AGENCIA","TSIAGE.NOMEAGE");
        regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA","NOMEFANTASIA_EMPRESA","TSIEMP.NOMEFANTASIA");
        regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL","RAZAOSOCIAL_EMPRESA","TSIEMP.RAZAOSOCIAL");
        regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO","NOME_BANCO","TSIBCO.NOMEBCO");

        // The dotted paths registered here point into related entities (agency, company, bank)
        // instead of columns of the account itself.
        regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE","TSIAGE.NOMEAGE");
        regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA","TSIEMP.NOMEFANTASIA");
        regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoContaBancaria.addReferenceField("Banco.NOMEBCO","TSIBCO.NOMEBCO");

        // CONVENIO and CODCTABCOINT are flagged as integer fields of the account type.
        regInfoContaBancaria.addIntegerFields("CONVENIO");
        regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CODIGO_AGENCIA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
                                // Drops the last character of the agency code. For example "12345"
                                // gives "1234". Math.max keeps an empty or null code from
                                // producing a negative index, so it yields "".
                                return strCodAge.substring(0,  Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TSIAGE.CODAGE");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_AGENCIA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
                                // Keeps only the last character of the agency code, so "12345"
                                // gives "5". An empty code gives "".
                                return strCodAge.substring( Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TSIAGE.CODAGE");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CONTA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
                                // Same split applied to the account number CODCTABCO: all
                                // characters but the last, e.g. "987654" gives "98765".
                                return strCodctabco.substring(0,  Math.max(strCodctabco.length() - 1, 0));
                            }
                        }), "TSICTA.CODCTABCO");

        regInfoContaBancaria.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_CONTA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
                                // Last character of CODCTABCO, e.g. "987654" gives "4". An empty
                                // value gives "".
                                return strCodctabco.substring( Math.max(strCodctabco.length() - 1, 0));
                            }
                        }), "TSICTA.CODCTABCO");

        regInfoFinanceiro = new ProcessorUtils.RegistryInfo();

        try {
            // Additional partner columns (ADICIONAL = 'S' on TGFPAR) are exposed under prefix PAR.
            // A column X becomes Parceiro.X with alias PARX. A failing lookup is only printed, so
            // construction continues with the fixed aliases below.
            Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'"));
            Iterator ite = camposAdicionaisParceiro.iterator();
            DynamicVO campoVO;
            while (ite.hasNext()) {
                campoVO = (DynamicVO) ite.next();
                regInfoFinanceiro.addFieldAlias("Parceiro." + campoVO.asString("NOMECAMPO"), "PAR" + campoVO.asString("NOMECAMPO"),"TGFPAR." + campoVO.asString("NOMECAMPO"));
                regInfoFinanceiro.addReferenceField("Parceiro." + campoVO.asString("NOMECAMPO"), "TGFPAR." + campoVO.asString("NOMECAMPO"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Same for additional TGFFIN columns, exposed as Financeiro.X with alias FINX.
            Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'"));
            Iterator ite = camposAdicionaisParceiro.iterator();
            DynamicVO campoVO;
            while (ite.hasNext()) {
                campoVO = (DynamicVO) ite.next();
                regInfoFinanceiro.addFieldAlias("Financeiro." + campoVO.asString("NOMECAMPO"), "FIN" + campoVO.asString("NOMECAMPO"),"TGFFIN." + campoVO.asString("NOMECAMPO"));
                regInfoFinanceiro.addReferenceField("Financeiro." + campoVO.asString("NOMECAMPO"), "TGFFIN." + campoVO.asString("NOMECAMPO"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Fixed aliases for title columns, partner, company and contact data. Their alias names
        // are what layout formulas of type Dados_Detalhe can use.
        regInfoFinanceiro.addFieldAlias("CODPARC","CODIGO_PARCEIRO","TGFFIN.CODPARC");
        regInfoFinanceiro.addFieldAlias("NUFIN","NUMERO_UNICO_FINANCEIRO","TGFFIN.NUFIN");
        regInfoFinanceiro.addFieldAlias("CODEMP","COD_EMPRESA","TGFFIN.CODEMP");
        regInfoFinanceiro.addFieldAlias("NUMDUPL","NUMERO_DUPLICATA","TGFFIN.NUMDUPL");
        regInfoFinanceiro.addFieldAlias("DESDOBDUPL","DESDOBRAMENTO_DUPLICATA","TGFFIN.DESDOBDUPL");
        regInfoFinanceiro.addFieldAlias("NUMNOTA","NUMERO_NOTA","TGFFIN.NUMNOTA");
        regInfoFinanceiro.addFieldAlias("DESDOBRAMENTO","DESDOBRAMENTO_NOTA","TGFFIN.DESDOBRAMENTO");
        regInfoFinanceiro.addFieldAlias("SERIENOTA","SERIE_NOTA","TGFFIN.SERIENOTA");
        regInfoFinanceiro.addFieldAlias("VLRDESDOB","VALOR_TITULO","TGFFIN.VLRDESDOB");
        regInfoFinanceiro.addFieldAlias("VLRBAIXA","VALOR_BAIXA","TGFFIN.VLRBAIXA");
        regInfoFinanceiro.addFieldAlias("DTNEG","DATA_NEGOCIACAO","TGFFIN.DTNEG");
        regInfoFinanceiro.addFieldAlias("DHMOV","DATA_MOVIMENTO","TGFFIN.DHMOV");
        regInfoFinanceiro.addFieldAlias("DTVENC","DATA_VENCIMENTO","TGFFIN.DTVENC");
        regInfoFinanceiro.addFieldAlias("CODTIPOPER","CODIGO_TOP","TGFFIN.CODTIPOPER");
        regInfoFinanceiro.addFieldAlias("CODVEND","CODIGO_VENDEDOR","TGFFIN.CODVEND");
        regInfoFinanceiro.addFieldAlias("CODBCO","CODIGO_BANCO","TGFFIN.CODBCO");
        regInfoFinanceiro.addFieldAlias("VLRJURO","VALOR_JURO","TGFFIN.VLRJURO");
        regInfoFinanceiro.addFieldAlias("VLRVENDOR","VALOR_VENDOR","TGFFIN.VLRVENDOR");
        regInfoFinanceiro.addFieldAlias("VLRDESC","VALOR_DESCONTO","TGFFIN.VLRDESC");
        regInfoFinanceiro.addFieldAlias("VLRMULTA","VALOR_MULTA","TGFFIN.VLRMULTA");
        regInfoFinanceiro.addFieldAlias("TIPMULTA","TIPO_MULTA","TGFFIN.TIPMULTA");
        regInfoFinanceiro.addFieldAlias("TIPJURO","TIPO_JURO","TGFFIN.TIPJURO");
        regInfoFinanceiro.addFieldAlias("RECDESP","REC_DESP","TGFFIN.RECDESP");
        regInfoFinanceiro.addFieldAlias("NUMREMESSA","NUMERO_REMESSA","TGFFIN.NUMREMESSA");
        regInfoFinanceiro.addFieldAlias("VLRLIQUIDO","VALOR_LIQUIDO","TGFFIN.VLRLIQUIDO");
        regInfoFinanceiro.addFieldAlias("VLRIRF","VALOR_IRF","TGFFIN.VLRIRF");
        regInfoFinanceiro.addFieldAlias("VLRINSS","VALOR_INSS","TGFFIN.VLRINSS");
        regInfoFinanceiro.addFieldAlias("VLRISS","VALOR_ISS","TGFFIN.VLRISS");
        regInfoFinanceiro.addFieldAlias("ISSRETIDO","ISS_RETIDO","TGFFIN.ISSRETIDO");
        regInfoFinanceiro.addFieldAlias("VLRCHEQUE","VALOR_CHEQUE","TGFFIN.VLRCHEQUE");
        regInfoFinanceiro.addFieldAlias("VLRMULTANEGOC","VALOR_MULTA_NEGOCIADA","TGFFIN.VLRMULTANEGOC");
        regInfoFinanceiro.addFieldAlias("VLRJUROEMBUT","VALOR_JURO_EMBUTIDO","TGFFIN.VLRJUROEMBUT");
        regInfoFinanceiro.addFieldAlias("VLRMULTAEMBUT","VALOR_MULTA_EMBUTIDA","TGFFIN.VLRMULTAEMBUT");
        regInfoFinanceiro.addFieldAlias("VLRJURONEGOC","VALOR_JURO_NEGOCIADO","TGFFIN.VLRJURONEGOC");
        regInfoFinanceiro.addFieldAlias("VLRMULTALIB","VALOR_MULTALIB_LIBERADA","TGFFIN.VLRMULTALIB");
        regInfoFinanceiro.addFieldAlias("VLRJUROLIB","VALOR_JURO_LIBERADO","TGFFIN.VLRJUROLIB");
        regInfoFinanceiro.addFieldAlias("DESPCART","DESPESA_CARTORIO","TGFFIN.DESPCART");
        regInfoFinanceiro.addFieldAlias("CARTAODESC","TAXA_ADMINISTRADORA","TGFFIN.CARTAODESC");
        regInfoFinanceiro.addFieldAlias("ABATIMENTO","VALOR_ABATIMENTO","TGFFIN.ABATIMENTO");
        regInfoFinanceiro.addFieldAlias("ABATIMENTOCAN","VALOR_CANCELAMENTO_ABATIMENTO","TGFFIN.ABATIMENTOCAN");
        regInfoFinanceiro.addFieldAlias("CAMPO","NOME_CAMPO_BD","TGFRAF.CAMPO");
        regInfoFinanceiro.addFieldAlias("OCORRENCIA","OCORRENCIA","TGFRAF.OCORRENCIA");
        regInfoFinanceiro.addFieldAlias("TIPO","TIPO_OCORRENCIA","TGFRAF.TIPO");
        regInfoFinanceiro.addFieldAlias("Parceiro.TIPPESSOA","TIPO_DE_PESSOA","TGFPAR.TIPPESSOA");
        regInfoFinanceiro.addFieldAlias("Empresa.RAZAOSOCIAL","RAZAO_SOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoFinanceiro.addFieldAlias("Empresa.CGC","CGC_EMPRESA","TSIEMP.CGC");
        regInfoFinanceiro.addFieldAlias("Empresa.INSCESTAD","INSC_ESTADUAL_EMPRESA","TSIEMP.INSCESTAD");
        regInfoFinanceiro.addFieldAlias("Empresa.Endereco.NOMEEND","ENDERECO_EMPRESA","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Empresa.NUMEND","NUMERO_END_EMPRESA","TSIEMP.NUMEND");
        regInfoFinanceiro.addFieldAlias("Empresa.COMPLEMENTO","COMPLEMENTO_END_EMPRESA","TSIEMP.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Empresa.Bairro.NOMEBAI","BAIRRO_EMPRESA","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Empresa.Cidade.NOMECID","CIDADE_EMPRESA","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Empresa.Cidade.UnidadeFederativa.UF","UF_EMPRESA","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Empresa.CEP","CEP_EMPRESA","TSIEMP.CEP");
        regInfoFinanceiro.addFieldAlias("Parceiro.NOMEPARC","NOME_PARCEIRO","TGFPAR.NOMEPARC");
        regInfoFinanceiro.addFieldAlias("Parceiro.RAZAOSOCIAL","RAZAOSOCIAL_PARCEIRO","TGFPAR.RAZAOSOCIAL");
        regInfoFinanceiro.addFieldAlias("Parceiro.CONTACESSO","CONTACESSO_PARCEIRO","TGFPAR.CONTACESSO");
        regInfoFinanceiro.addFieldAlias("Parceiro.TELEFONE","TELEFONE_PARCEIRO","TGFPAR.TELEFONE");
        regInfoFinanceiro.addFieldAlias("Parceiro.CEP","CEP_PARCEIRO","TGFPAR.CEP");
        regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.NOMEEND","ENDERECO_PARCEIRO","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.TIPO","TIPO_ENDERECO","TSIEND.TIPO");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODEND","COD_ENDERECO","TGFPAR.CODEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.NUMEND","NUMERO_END_PARCEIRO","TGFPAR.NUMEND");
        regInfoFinanceiro.addFieldAlias("Parceiro.COMPLEMENTO","COMPLEMENTO","TGFPAR.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Parceiro.Bairro.NOMEBAI","BAIRRO_PARCEIRO","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.NOMECID","CIDADE_PARCEIRO","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.UnidadeFederativa.UF","UF_PARCEIRO","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Parceiro.CGC_CPF","CGC_CPF_PARCEIRO","TGFPAR.CGC_CPF");
        regInfoFinanceiro.addFieldAlias("Parceiro.IDENTINSCESTAD","IDENTIFICACAO_PARCEIRO","TGFPAR.IDENTINSCESTAD");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODAGE","CODAGE","TGFPAR.CODAGE");
        regInfoFinanceiro.addFieldAlias("Parceiro.CODBCO","BANCO_PARCEIRO","TGFPAR.CODBCO");
        regInfoFinanceiro.addFieldAlias("Parceiro.NOMEAGE","AGENCIA_PARCEIRO","TGFPAR.NOMEAGE");
        regInfoFinanceiro.addFieldAlias("Parceiro.FAX","FAX_PARCEIRO","TGFPAR.FAX");
        regInfoFinanceiro.addFieldAlias("Parceiro.EMAIL","EMAIL_PARCEIRO","TGFPAR.EMAIL");
        regInfoFinanceiro.addFieldAlias("Parceiro.DTCAD","DTCAD_PARCEIRO","TGFPAR.DTCAD");
        regInfoFinanceiro.addFieldAlias("Contato.APELIDO","APELIDOCONTATO","TGFCTT.APELIDO");
        regInfoFinanceiro.addFieldAlias("Contato.TELEFONE","TEL_CONTATO","TGFCTT.TELEFONE");
        regInfoFinanceiro.addFieldAlias("Contato.RAMAL","RAMAL_CONTATO","TGFCTT.RAMAL");
        regInfoFinanceiro.addFieldAlias("Contato.FAX","FAX_CONTATO","TGFCTT.FAX");
        regInfoFinanceiro.addFieldAlias("Contato.CELULAR","CELULAR_CONTATO","TGFCTT.CELULAR");
        regInfoFinanceiro.addFieldAlias("Contato.TELRESID","TEL_RESID_CONTATO","TGFCTT.TELRESID");
        regInfoFinanceiro.addFieldAlias("Contato.Endereco.TIPO","TIPO_END_CONTATO","TSIEND.TIPO");
        regInfoFinanceiro.addFieldAlias("Contato.Endereco.NOMEEND","NOME_END_CONTATO","TSIEND.NOMEEND");
        regInfoFinanceiro.addFieldAlias("Contato.NUMEND","NUMERO_END_CONTATO","TGFCTT.NUMEND");
        regInfoFinanceiro.addFieldAlias("Contato.COMPLEMENTO","COMPL_END_CONTATO","TGFCTT.COMPLEMENTO");
        regInfoFinanceiro.addFieldAlias("Contato.Bairro.NOMEBAI","BAIRRO_CONTATO","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addFieldAlias("Contato.Cidade.NOMECID","CIDADE_CONTATO","TSICID.NOMECID");
        regInfoFinanceiro.addFieldAlias("Contato.Cidade.UnidadeFederativa.UF","UF_CONTATO","TSIUFS.UF");
        regInfoFinanceiro.addFieldAlias("Contato.CEP","CEP_CONTATO","TGFCTT.CEP");
        regInfoFinanceiro.addFieldAlias("Contato.CNPJ","CNPJ_CONTATO","TGFCTT.CNPJ");
        regInfoFinanceiro.addFieldAlias("Contato.CPF","CPF_CONTATO","TGFCTT.CPF");
        regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR","AGRUPAR","TGFPAR.AGRUPAR");
        regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO","NOMECONTATO","TGFCTT.NOMECONTATO");

        // Reference fields mark the dotted paths that reach related entities from the title view.
        regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA","TGFPAR.TIPPESSOA");
        regInfoFinanceiro.addReferenceField("Empresa.RAZAOSOCIAL","TSIEMP.RAZAOSOCIAL");
        regInfoFinanceiro.addReferenceField("Empresa.CGC","TSIEMP.CGC");
        regInfoFinanceiro.addReferenceField("Empresa.INSCESTAD","TSIEMP.INSCESTAD");
        regInfoFinanceiro.addReferenceField("Empresa.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Empresa.NUMEND","TSIEMP.NUMEND");
        regInfoFinanceiro.addReferenceField("Empresa.COMPLEMENTO","TSIEMP.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Empresa.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Empresa.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Empresa.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Empresa.CEP","TSIEMP.CEP");
        regInfoFinanceiro.addReferenceField("Parceiro.NOMEPARC","TGFPAR.NOMEPARC");
        regInfoFinanceiro.addReferenceField("Parceiro.RAZAOSOCIAL","TGFPAR.RAZAOSOCIAL");
        regInfoFinanceiro.addReferenceField("Parceiro.CONTACESSO","TGFPAR.CONTACESSO");
        regInfoFinanceiro.addReferenceField("Parceiro.TELEFONE","TGFPAR.TELEFONE");
        regInfoFinanceiro.addReferenceField("Parceiro.CEP","TGFPAR.CEP");
        regInfoFinanceiro.addReferenceField("Parceiro.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Parceiro.Endereco.TIPO","TSIEND.TIPO");
        regInfoFinanceiro.addReferenceField("Parceiro.CODEND","TGFPAR.CODEND");
        regInfoFinanceiro.addReferenceField("Parceiro.NUMEND","TGFPAR.NUMEND");
        regInfoFinanceiro.addReferenceField("Parceiro.COMPLEMENTO","TGFPAR.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Parceiro.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Parceiro.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Parceiro.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Parceiro.CGC_CPF","TGFPAR.CGC_CPF");
        regInfoFinanceiro.addReferenceField("Parceiro.IDENTINSCESTAD","TGFPAR.IDENTINSCESTAD");
        regInfoFinanceiro.addReferenceField("Parceiro.CODAGE","TGFPAR.CODAGE");
        regInfoFinanceiro.addReferenceField("Parceiro.CODBCO","TGFPAR.CODBCO");
        regInfoFinanceiro.addReferenceField("Parceiro.NOMEAGE","TGFPAR.NOMEAGE");
        regInfoFinanceiro.addReferenceField("Parceiro.FAX","TGFPAR.FAX");
        regInfoFinanceiro.addReferenceField("Parceiro.EMAIL","TGFPAR.EMAIL");
        regInfoFinanceiro.addReferenceField("Parceiro.DTCAD","TGFPAR.DTCAD");
        regInfoFinanceiro.addReferenceField("Contato.APELIDO","TGFCTT.APELIDO");
        regInfoFinanceiro.addReferenceField("Contato.TELEFONE","TGFCTT.TELEFONE");
        regInfoFinanceiro.addReferenceField("Contato.RAMAL","TGFCTT.RAMAL");
        regInfoFinanceiro.addReferenceField("Contato.FAX","TGFCTT.FAX");
        regInfoFinanceiro.addReferenceField("Contato.CELULAR","TGFCTT.CELULAR");
        regInfoFinanceiro.addReferenceField("Contato.TELRESID","TGFCTT.TELRESID");
        regInfoFinanceiro.addReferenceField("Contato.Endereco.TIPO","TSIEND.TIPO");
        regInfoFinanceiro.addReferenceField("Contato.Endereco.NOMEEND","TSIEND.NOMEEND");
        regInfoFinanceiro.addReferenceField("Contato.NUMEND","TGFCTT.NUMEND");
        regInfoFinanceiro.addReferenceField("Contato.COMPLEMENTO","TGFCTT.COMPLEMENTO");
        regInfoFinanceiro.addReferenceField("Contato.Bairro.NOMEBAI","TSIBAI.NOMEBAI");
        regInfoFinanceiro.addReferenceField("Contato.Cidade.NOMECID","TSICID.NOMECID");
        regInfoFinanceiro.addReferenceField("Contato.Cidade.UnidadeFederativa.UF","TSIUFS.UF");
        regInfoFinanceiro.addReferenceField("Contato.CEP","TGFCTT.CEP");
        regInfoFinanceiro.addReferenceField("Contato.CNPJ","TGFCTT.CNPJ");
        regInfoFinanceiro.addReferenceField("Contato.CPF","TGFCTT.CPF");
        regInfoFinanceiro.addReferenceField("Parceiro.AGRUPAR","TGFPAR.AGRUPAR");
        regInfoFinanceiro.addReferenceField("Contato.NOMECONTATO","TGFPAR.NOMECONTATO");


        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "TAMANHO_CGC_CPF",
                        "Integer",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // Length of the partner CGC_CPF text, 0 when it is null.
                                return  StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
                            }
                        }), "TGFPAR.CGC_CPF");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COD_AGENCIA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
                                // Partner agency without its last character, mirroring
                                // CODIGO_AGENCIA on the account side.
                                return strCodAge.substring(0,  Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TGFPAR.CODAGE");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_AGENCIA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
                                // Last character of the partner agency code.
                                return strCodAge.substring( Math.max(strCodAge.length() - 1, 0));
                            }
                        }), "TGFPAR.CODAGE");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CONTA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
                                // Partner account without its last character, e.g. "123456" gives
                                // "12345".
                                return strCodCtaBco.substring(0,  Math.max(strCodCtaBco.length() - 1, 0));
                            }
                        }), "TGFPAR.CODCTABCO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_CONTA_PARCEIRO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
                                // Last character of the partner account, e.g. "123456" gives "6".
                                return strCodCtaBco.substring( Math.max(strCodCtaBco.length() - 1, 0));
                            }
                        }), "TGFPAR.CODCTABCO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_PARCEIRO_SEMCOMP",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                // First five characters of the partner CEP, e.g. "01310100" gives
                                // "01310". Shorter values are returned whole.
                                return strCep.substring(0, Math.min(strCep.length(),5));
                            }
                        }), "TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_PARCEIRO_COMP",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                // Characters after the fifth, e.g. "01310100" gives "100". A value
                                // of five or fewer characters gives "".
                                return strCep.substring(Math.min(strCep.length(),5), strCep.length());
                            }
                        }), "TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "NOSSO_NUMERO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
                                // NOSSONUM without its last character, e.g. "00012345" gives
                                // "0001234".
                                return strNossoNum.substring(0,  Math.max(strNossoNum.length() - 1, 0));
                            }
                        }), "TGFFIN.NOSSONUM");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DIGITO_NOSSO_NUMERO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
                                // Last character of NOSSONUM, e.g. "00012345" gives "5".
                                return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
                            }
                        }), "TGFFIN.NOSSONUM");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_NEGOCIACAO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtNeg = vo.asTimestamp("DTNEG");
                                // DTNEG as ddMMyyyy; a null date becomes "" instead of reaching
                                // the formatter.
                                return dtNeg == null ? "" : sdfddMMyyyy.format(dtNeg);
                            }
                        }), "TGFFIN.DTNEG");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_MOVIMENTO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dhMov = vo.asTimestamp("DHMOV");
                                return dhMov == null ? "" : sdfddMMyyyy.format(dhMov);
                            }
                        }), "TGFFIN.DHMOV");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_VENCIMENTO_PADRAO",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtVenc = vo.asTimestamp("DTVENC");
                                return dtVenc == null ? "" : sdfddMMyyyy.format(dtVenc);
                            }
                        }), "TGFFIN.DTVENC");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_NEGOCIACAO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtNeg = vo.asTimestamp("DTNEG");
                                // Two-digit-year variant, e.g. 2024-03-05 gives "050324".
                                return dtNeg == null ? "" : sdfddMMyy.format(dtNeg);
                            }
                        }), "TGFFIN.DTNEG");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_MOVIMENTO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dhMov = vo.asTimestamp("DHMOV");
                                return dhMov == null ? "" : sdfddMMyy.format(dhMov);
                            }
                        }), "TGFFIN.DHMOV");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "DATA_VENCIMENTO_DDMMAA",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                Timestamp dtVenc = vo.asTimestamp("DTVENC");
                                return dtVenc == null ? "" : sdfddMMyy.format(dtVenc);
                            }
                        }), "TGFFIN.DTVENC");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "RAIZCGCCPF",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
                                // For legal entities (TIPPESSOA "J") this is the first eight
                                // characters of CGC_CPF. Any other person type gets the full
                                // value.
                                return "J".equals(vo.asString("Parceiro.TIPPESSOA")) ? cgcCpf.substring(0, Math.min(cgcCpf.length(),8)) : cgcCpf;
                            }
                        }), "TGFPAR.CGC_CPF");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COD_END_RECEB",
                        "Integer",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                // A receiving address code of 0 means the partner has no separate
                                // receiving address, so the main CODEND is used. The *_RECEB
                                // fields below follow the same choice field by field.
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asInt("Parceiro.CODEND");
                                }else{
                                    return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "ENDERECO_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Endereco.NOMEEND");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
                                }
                            }
                        }), "TSIEND.NOMEEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "TIPO_END_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
                                }
                            }
                        }), "TSIEND.TIPO");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "NUMERO_END_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "BAIRRO_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Bairro.NOMEBAI");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
                                }
                            }
                        }), "TSIBAI.NOMEBAI");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CIDADE_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Cidade.NOMECID");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
                                }
                            }
                        }), "TSICID.NOMECID");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "UF_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
                                }else{
                                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
                                }
                            }
                        }), "TSIUFS.UF");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "CEP_RECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP");

        regInfoFinanceiro.addCalculatedField(
                new ProcessorUtils.CalculatedField(
                        "COMPLRECEB",
                        "String",
                        new ProcessorUtils.CalculatedField.Resolver() {
                            public Object resolve(DynamicVO vo) {
                                if(vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
                                }else{
                                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
                                }
                            }
                        }), "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO");

        // Note number fields are flagged as integers under both the alias and the column name.
        regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
        regInfoFinanceiro.addIntegerFields("NUMNOTA");
        regInfoFinanceiro.addIntegerFields("CODCTABCOINT");
        // Null string fields are presented to formulas as empty strings for both types.
        regInfoContaBancaria.setUseStringNullAsEmpty(true);
        regInfoFinanceiro.setUseStringNullAsEmpty(true);
        // The type names "Dados_Detalhe" and "Dados_Gerais" registered here must match the names
        // geraLinha passes to instantiateType before each line.
        avaliador = new AvaliadorFormula();
        contaBancariaDAO = dwfEntityFacade.getDAOInstance("ContaBancaria");
        viewFinanceiroDAO = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
        avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
        avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();
        // The equals resolver is turned on for formula evaluation.
        avaliador.setUseEqualsResolver(true);
    }

  /**
   * Define a CodCtaBco à parte do Título
   */
  public void setContaBancaria(BigDecimal conta) {
    this.codContaBancaria = conta;
  }

  /**
   * Define o valor total do cheque, para não ser somado a partir dos títulos
   */
  public void setValorTotalCheque(BigDecimal valor) {
    this.valorTotalCheque = valor;
  }

  /**
   * Define compiledCriteriaFiltro, filtro usado na validação dos tipos de título
   */
  public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
    this.compiledCriteriaFiltro = valor;
  }

  /**
   * Exposes the evaluator with both types already registered.
   */
  public AvaliadorFormula getAvaliador() {
    return avaliador;
  }

  /**
   * Define o código do layout que deverá ser considerado
   */
  public void setCodLayout(BigDecimal layout) {
    this.codLayout = layout;
  }

  /**
   * Recorded only in the LogRemessa row.
   */
  public void setCodUsuLogado(BigDecimal codUsu) {
    this.codUsuLogado = codUsu;
  }

  /**
   * Changes how gerarArquivo collects titles; see the agruparPagamentos branch there.
   */
  public void setAgruparPagamentos(boolean agrupar) {
    this.agruparPagamentos = agrupar;
  }

  /**
   * Controls whether registrarRemessa overwrites CODBCO of each title with the account bank.
   */
  public void setRegistrarBancoConta(boolean registrar) {
    this.registrarBancoConta = registrar;
  }

  /**
   * Define se deverá ser gerado registro de nosso número
   */
  public void setGerarNossoNum(boolean gerar) {
    this.gerarNossoNum = gerar;
  }

  /**
   * Define se deverá ser gerado linha digitável
   */
  public void setGerarLinhaDigitavel(boolean gerar) {
    this.gerarLinhaDigitavel = gerar;
  }

  /**
   * Define o tipo de título, recusando tipos inativos
   */
  public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception {
    if (tipoTitulo != null) {
      // A null ATIVO passes; only the explicit value "N" rejects the type. A null argument skips
      // the check and clears the field.
      DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] {tipoTitulo});
      if ("N".equals(titVO.asString("ATIVO"))) {
        throw new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo.");
      }
    }
    this.tipoTitulo = tipoTitulo;
  }

  /**
   * Define o número da próxima remessa a ser usada.
   */
  private void gerarNumeroRemessa() throws Exception {
    // The counter may live on another account. These locals end up pointing at the account whose
    // sequence is advanced.
    PersistentLocalEntity contaRemessaEntity = null;
    DynamicVO contaRemessaVO = null;

    PersistentLocalEntity persistentLocalContaBancaria = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] {codContaBancaria});
    DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();

    // A non-zero CODCTABCOINTREM delegates the sequence to that account, whose SEQREM or SEQREM2
    // is read and stored back.
    if (contaBancariaVO.asInt("CODCTABCOINTREM") != 0) {
      contaRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] {contaBancariaVO.asBigDecimal("CODCTABCOINTREM")});
      contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
    } else {
      contaRemessaEntity = persistentLocalContaBancaria;
      contaRemessaVO = contaBancariaVO;
    }

    // The layout root row; its flags choose which of the three sequences is advanced.
    PersistentLocalEntity formatadorRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa", new Object[] {"B", codLayout});
    DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();

    layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));

    if (layoutUtilizaSeqInfor) {
      // Per-layout sequence with no limit column, so it never wraps back to 1.
      numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1", new Object[] {"B", codLayout});

      // The name is built before the log row is created so that ARQUIVO is filled. gerarArquivo
      // later keeps this name because it is no longer null. buildNomeArquivo reads
      // contaBancariaVO, which gerarArquivo loads before calling this method.
      if (nomeArquivo == null) {
        this.nomeArquivo = buildNomeArquivo();
      }

      // Saving the new value through the entity makes the next run start after this number.
      formatadorRemessaVO.setProperty("SEQINFO", numeroRemessa);
      formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
      DynamicVO logRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");

      logRemessaVO.setProperty("NUREMESSA", numeroRemessa);
      logRemessaVO.setProperty("CODLAYOUT", codLayout);
      logRemessaVO.setProperty("CODUSU", codUsuLogado);
      logRemessaVO.setProperty("ARQUIVO", this.nomeArquivo);
      logRemessaVO.setProperty("CODCTABCOINT", codContaBancaria);

      // NUREM of the new log row links each registered title through FinanceiroRemessa.
      DynamicVO logRemessaVORetorno = (DynamicVO) dwfEntityFacade.createEntity("LogRemessa", (EntityVO) logRemessaVO).getValueObject();
      pkLogRemessa = logRemessaVORetorno.asBigDecimal("NUREM");
    } else if ("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT")))

    {
      // Alternative account sequence, wrapping according to REMFINAL2.
      numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0", new Object[] {contaRemessaVO.asBigDecimal("CODCTABCOINT")});

      contaRemessaVO.setProperty("SEQREM2", numeroRemessa);
      contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
    } else {
      // Default account sequence, wrapping according to REMFINAL.
      numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0", new Object[] {contaRemessaVO.asBigDecimal("CODCTABCOINT")});

      contaRemessaVO.setProperty("SEQREM", numeroRemessa);
      contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
    }
  }

  /**
   * Reads the next value of a counter column as column + 1 under a row lock:
   * WITH(UPDLOCK,HOLDLOCK) for the non-Oracle dialect and FOR UPDATE for Oracle. The caller stores
   * the value. A missing row raises an exception. With a limit column, a value above the limit
   * restarts at 1.
   */
  private BigDecimal gerarProximoNro(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, Object[] params) throws Exception {
    NativeSql sql = null;
    JdbcWrapper jdbc = null;

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      jdbc.openSession();

      // dialeto 0 = Oracle
      boolean ehOracle = jdbc.getDialect() == 0;

      sql = new NativeSql(jdbc);

      // The limit column is selected only when one is named, because the loop below reads it by
      // that name.
      sql.appendSql("SELECT ").appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
              .appendSql(nomeCampoLimite != null ? "," + nomeCampoLimite : "").appendSql(" FROM ")
              .appendSql(nomeTabela);

      if (!ehOracle) {
        sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
      }
      sql.appendSql(" WHERE ").appendSql(where);

      if (ehOracle) {
        sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
      }
      // Parameters are bound as PK0, PK1 and so on, in array order, so the where text must use
      // those names.
      for (int i = 0; i < params.length; i++) {
        sql.setNamedParameter("PK" + i, params[i]);
      }

      ResultSet rset = sql.executeQuery();

      long proxNro = 0L;
      long limite = 0L;

      // JDBC getLong returns 0 for SQL NULL, so a null counter yields 1.
      if (rset.next()) {
        proxNro = rset.getLong("PROX");

        if (nomeCampoLimite != null) {

          limite = rset.getLong(nomeCampoLimite);

          // A limit of 0 (or NULL) is treated as 999. For example SEQREM 999 with REMFINAL 0 gives
          // 1000, which exceeds 999 and so restarts at 1. With REMFINAL 500 and SEQREM 499 the
          // result is 500, which is kept.
          if (limite == 0L) {
            limite = 999L;
          }
        }
        // The statement is released before returning, while the session stays open until the
        // finally block.
        NativeSql.releaseResources(sql);
        if ((nomeCampoLimite != null) && (proxNro > limite)) {
          proxNro = 1L;
        }
      } else {
        throw new Exception("Registro não encontrado para gerar próximo nro. de remessa: tabela = '" + nomeTabela);
      }
      return BigDecimal.valueOf(proxNro);
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Define o nome do arquivo de remessa.<br>
   * Obs.: Se for informado o mesmo não será substituido
   */
  public void setNomeArquivo(String nome) {
    this.nomeArquivo = nome;
  }

  /**
   * Define o nome do arquivo de remessa usado pelo agendador.
   */
  public void setNomeArquivoAgendador(String nome) {
    this.nomeArquivoAgendador = nome;
  }

  /**
   * Obtem o nome do arquivo de remessa.
   */
  public String getNomeArquivo() {
    return nomeArquivo;
  }

  /**
   * Obtem o número da remessa gerado.
   */
  public BigDecimal getNumeroRemessa() {
    return numeroRemessa;
  }

  /**
   * Retorna data da geração do arquivo da remessa.
   */
  public Timestamp getDataGeracaoArquivo() {
    return dataGeracaoArquivo;
  }

  /**
   * Obtém a soma do VLRCHEQUE dos títulos que estão sendo gerados.
   */
  private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo) throws Exception {

    ResultSet rs = null;
    JdbcWrapper jdbc = null;
    try {

      // Reset to zero first, so an empty result still leaves a non-null total for getVariaveis.
      valorTotalCheque = BigDecimal.ZERO;

      jdbc = dwfEntityFacade.getJdbcWrapper();

      jdbc.openSession();

      NativeSql sql = new NativeSql(jdbc);
      // The total is taken over the given NUFINs in the remittance view.
      sql.appendSql("SELECT SUM(VLRCHEQUE) FROM VGFFREM WHERE ").appendSql(SQLUtils.buildINClauseByValues("NUFIN",titulosGeracaoArquivo));

      rs = sql.executeQuery();

      if (rs.next()) {
        valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
      }

    } finally {
      JdbcWrapper.closeSession(jdbc);
    }

  }

  /**
   * Fails on the first selected title whose type has ATIVO = 'N'. It runs only when no fixed
   * tipoTitulo was given. With a criteria the selection mirrors buildSQLFinanceiros: entry rows
   * ('E') matching the criteria, plus alteration and write-off rows ('A','B') of the account.
   * Without one it uses an IN list of the NUFINs.
   */
  private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception {
    ResultSet rs;
    JdbcWrapper jdbc = null;

    try {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
      sql.appendSql(" FROM VGFFREM, ");
      sql.appendSql("   TGFTIT TIT ");
      // Extra tables required by the criteria are appended to the FROM list.
      if (compiledCriteriaFiltro != null && StringUtils.getEmptyAsNull(compiledCriteriaFiltro.getFrom()) != null) {
        sql.appendSql(compiledCriteriaFiltro.getFrom());
      }

      sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
      sql.appendSql("   AND TIT.ATIVO = 'N'");
      if (compiledCriteriaFiltro != null) {
        sql.appendSql(" AND ( ");
        sql.appendSql(" ( ");
        sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
        // The criteria refers to the view as ViewFinanceiro., which is rewritten to the VGFFREM
        // alias used in this query.
        sql.appendSql(StringUtils.replaceString(compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
        sql.appendSql(" ) ");
        sql.appendSql(" \tOR ");
        sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
        sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) ");
        // Criteria parameters are bound before the account, matching the order of the placeholders
        // in the text above.
        sql.addParameter(compiledCriteriaFiltro.getParams());
        sql.addParameter(codContaBancaria);
      } else {
        sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
      }

      rs = sql.executeQuery();

      if (rs.next()) {
        throw new Exception("Tipo de título '" + rs.getInt("CODTIPTIT") + "-" + rs.getString("DESCRTIPTIT") + "' não está ativo.");
      }
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Rotina principal do gerador de arquivo. Percorre os registros do layout, gera headers,
   * detalhes e traillers e devolve o arquivo temporário gerado.
   *
   * @param titulosGeracaoArquivo
   * @return File arquivo
   */
  public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
    // Sets a session property that is never removed in this class, so it stays in effect for the
    // rest of the session.
    JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);

    // Captured once, so every file name date variable and getDataGeracaoArquivo report the same
    // instant.
    dataGeracaoArquivo = TimeUtils.getNow();
    // Keys are view column names. processaDetail adds tituloVO.asDouble(key) to each one, so any
    // new key must be a column of ViewFinanceiroEDI.
    Map<String, Double> totalizadores = new HashMap<>();
    totalizadores.put("VLRDESDOB", 0.0);
    totalizadores.put("VLRLIQUIDO", 0.0);
    totalizadores.put("VLRJURO", 0.0);
    totalizadores.put("VLRDESC", 0.0);
    totalizadores.put("VLRMULTA", 0.0);
    totalizadores.put("VLRCHEQUE", 0.0);
    numSeqLote = 1;

    // Must be loaded before gerarNumeroRemessa, because buildNomeArquivo reads CONVENIO from this
    // field.
    contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBancaria);

    Collection<DynamicVO> titAgrupados = new ArrayList<>();
    Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap<>();
    // The number is reserved before any line is built, so NROREMESSA and the file name can use it.
    gerarNumeroRemessa();
    // Only when the caller did not provide the sum; gerarArquivoRemessa provides it when selecting
    // by criteria.
    if (valorTotalCheque == null) {
      this.somaValorTotalCheque(titulosGeracaoArquivo);
    }

    if (this.tipoTitulo == null) {
      this.validarTipoTituloInativo(titulosGeracaoArquivo);
    }
    // A caller-provided name without a dot gets the default extension, e.g. "REM001" becomes
    // "REM001.REM". "REM001.TXT" is kept.
    if ((nomeArquivo != null) && (nomeArquivo.indexOf(".") == -1)) {
      nomeArquivo += ".REM";
    }

    boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

    // titAgrupados is loaded with each title view. agruparPagamentos then replaces the contents
    // with one summed title per group and records the members in agrupamentos.
    if (agruparPagamentos) {
      for (Long nuFin : titulosGeracaoArquivo) {
        DynamicVO finVO = getViewFinanceiroEDIVO(nuFin);
        titAgrupados.add(finVO);
      }
      agruparPagamentos(titAgrupados, agrupamentos);
    } else if (agrupTitReceita) {
      // With receivable grouping enabled, any title that already has alteration records stops the
      // run, because grouped titles cannot carry field alterations.
      for (Long nuFin : titulosGeracaoArquivo) {
        FinderWrapper finderRegistroAlteracaoFinanceiro = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[] {BigDecimal.valueOf(nuFin)});
        Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finderRegistroAlteracaoFinanceiro);
        if (!finRegAltFins.isEmpty()) {
          throw new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!");
        }
        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin));
        titAgrupados.add(finVO);
      }

      agruparRecebimentos(titAgrupados, agrupamentos);
    }

    // Filled only when no grouping is active. It maps each receivable NUFIN to the fields changed
    // since the last remittance, or to a single blank entry.
    Map<Long, Collection<String>> financeirosEditados = new HashMap<>();
    if (!agruparPagamentos && !agrupTitReceita) {
      getFinEditados(titulosGeracaoArquivo, financeirosEditados);
    }

    Collection<DynamicVO> remessas = new ArrayList<>();
    // Records in depth-first order under the layout root; their sequence decides the line order in
    // the file.
    getRemessas(codLayout, remessas);
    // One means no analytic record is pending. Example layout: file header (synthetic), detail A
    // and detail B (analytic), lot trailer (synthetic), file trailer (synthetic). The header is
    // written directly. A and B raise the count to 3. The lot trailer triggers the details and its
    // own line, then resets to 1. The file trailer again takes the direct path.
    int qtdTitulos = 1;
    Object ocorrenciaEntrada = null;

    // Entry occurrence code configured for the account. geraLinha later puts it into OCORRENCIA of
    // entry titles through the session property.
    ocorrenciaEntrada = NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF", "CODCTABCOINT = ?", new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT") }, dwfEntityFacade.getJdbcWrapper());

    if (ocorrenciaEntrada != null) {
      JapeSession.putProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
    }

    // Garante um nome de arquivo quando nenhum foi definido até aqui
    if (nomeArquivo == null) {
      this.nomeArquivo = buildNomeArquivo();
    }

    // A null folder, as getTempFolder returns outside a service context, makes File.createTempFile
    // use the default temporary directory.
    File arquivo = File.createTempFile("remessaBancaria", ".REM", getTempFolder());

    arquivo.deleteOnExit();

    bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

    // One finder object is reused for all records; only its argument changes per record. Items
    // come ordered by SEQUENCIA within the record.
    FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
    finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");

    for (DynamicVO remessaVO : remessas) {
      finderItemRemessa.setFinderArguments(new Object[] {remessaVO.asBigDecimal("CODIGO")});
      Collection<DynamicVO> itensRemessa = dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);

      int tamanhoRegistro = 0;

      // The item widths must add up to the declared record size. For example, items of 3, 10 and
      // 227 give 240, which passes only when TAMREGISTRO is 240.
      for (DynamicVO itemVO : itensRemessa) {
        tamanhoRegistro += itemVO.asInt("TAMANHO");
      }

      if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
        throw new Exception(String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", remessaVO.asBigDecimal("CODIGO").toString()));
      }
      // A synthetic record (ANALITICO = 'N') is either written alone or, when analytic records are
      // pending, closes a block as its trailer.
      if ("N".equals(remessaVO.asString("ANALITICO"))) {
        if (qtdTitulos == 1) {
          // Writes the line from the first title that passes the record filters.
          // processHeaderItemRemessa then notes whether this record needs rewriting once the
          // totals exist.
          geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
          processHeaderItemRemessa(itensRemessa);
        } else {
          // Counters restart for each block, so NROSEQUENCIAL and NROSEQLOTE count within the
          // block.
          numLinhaAtual = 0;
          numLinhaLote = 0;
          boolean gerouDetalhe = geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
          // The trailer is built after the details, so TOTALDETALHE and the totals reflect this
          // block.
          geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
          if (gerouDetalhe) {
            // A block with no written detail does not consume a lot number.
            numSeqLote++;
          }
          numLinhaAtual = 0;
          numLinhaLote = 0;
          qtdTitulos = 1;

          // Prevents the next block from repeating these analytic records.
          mapItensRemessa.clear();
        }
      } else {
        // Analytic records are only collected here; their lines are produced when the next
        // synthetic record arrives.
        mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa); //->Layout Analitico
        qtdTitulos++;
      }
    }

    // The writer must be closed before the file is reopened for the in-place rewrite.
    bufWriteArquivo.flush();
    bufWriteArquivo.close();

    //Se existe registro pendente para processamento regera pegando os valores dos totalizadores
    if (afterProcessHeaderItensRemessa != null) {
      // The regenerated line overwrites the file from offset 0, in place; bytes past its length
      // are kept.
      gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
    }

    return arquivo;
  }

  /**
   * Returns the temporary folder of the current service call, or null when there is none.
   */
  private File getTempFolder() throws Exception {
    ServiceContext ctx = ServiceContext.getCurrent();

    if (ctx != null) {
      return ctx.getTempFolder();
    }

    return null;
  }

  /**
   * Stores the whole item list when any item expression contains TOTALDETALHE. For example
   * "&TOTALDETALHE" or "totaldetalhe+2" both match. A later matching record replaces an earlier
   * one, and records without CAMPO text are ignored.
   */
  private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
    for (DynamicVO itemVO : itensRemessa) {
      String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));

      if (!campo.isEmpty()) {
        Matcher mCamposTotalizadores;
        mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);

        if (mCamposTotalizadores.find()) {
          afterProcessHeaderItensRemessa = itensRemessa;
          return;
        }
      }
    }
  }

	/**
	 * Gera <b>HEADER</b> e <b>TRAILLER</b> do arquivo de remessa
	 *
	 * @param arquivo Arquivo a ser preenchido
	 * @param totalizadores Contém os valores dos totais a serem impressos no trailler
	 * @param titAgrupados Contém títulos agrupados e seus impactos (em titulos comuns)
	 * @param titulosGeracaoArquivo Contém a lista de títulos que foi efetivamente utilizada para gerar o arquivo
	 * @throws Exception
	 */
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores,
			Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo) throws Exception {

		RandomAccessFile dataOut = null;

		try {

			dataOut = new RandomAccessFile(arquivo, "rw");

			// writeFile false keeps geraLinha away from the closed writer. The map and
			// numTotalDetalhe still hold the values of the last block, because geraDetail resets
			// them per block.
			String linha = geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, afterProcessHeaderItensRemessa,
					false);

			// Null means every title was rejected by the record filters, and the file is left as
			// first written.
			if (linha != null) {
				dataOut.seek(0);
				// The line is encoded with the platform default charset.
				dataOut.write(linha.getBytes());
			}

		} finally {
			dataOut.close();
		}

	}

	/**
	 * Variant that writes the line to the open file.
	 */
	private String geraHeaderTrailler(Map<String,Double> totalizadoresArquivo, Collection<DynamicVO> titulosAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
		return geraHeaderTrailler(totalizadoresArquivo, titulosAgrupados, titulosGeracaoArquivo, itensRemessa, true);
	}

	/**
	 * Recupera dados da estrutura do layout selecionado
	 * @param codLayout Chave primária do layout a ser consultado
	 * @param remessas Coleção de layouts a ser preenchida conforme a estrutura dele
	 * @throws Exception Disparada ao tentar consultar
	 */
	private void getRemessas (BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {

		// Only active children of module "B" are listed, ordered by CODIGO.
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa","this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[]{codLayout});
		finderRemessas.setOrderBy("this.CODIGO");

		Collection<DynamicVO> layoutRemessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if(!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				// Recursing right after adding each child gives pre-order. For children 11 and 14
				// of root 10, where 11 has children 12 and 13, the result is 11, 12, 13, 14.
				getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}

	}

	/**
	 * Agrupa pagamentos de acordo com as seguintes regras:
	 * 		Todos os campos do grupo tributário e de juros/multa do parceiro devem ser iguais
	 * 		Todos os títulos de um mesmo destinatário e com uma mesma data de vencimento devem ser agrupados em um único título.
	 * @param titulos arquivo/Coleção onde estarão os títulos a serem agrupados
	 * @param agrupamentos encaminhamento de coleção que contém os agrupamentos por NUFIN para atualização posterioir nos títulos agrupados
	 * @throws Exception
	 */
	private void agruparPagamentos (Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {

		Map<TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<TituloPagamento, Collection<DynamicVO>>();

		for (DynamicVO tituloVO : titulos) {
			
			// Only titles whose partner has a bank and AGRUPAR = 'S' join a group. When at least
			// one group exists, titulos is cleared and refilled with the group heads only. When
			// none exists, titulos is left as it came.
			if(tituloVO.asInt("Parceiro.CODBCO") != 0 && "S".equals(tituloVO.asString("Parceiro.AGRUPAR"))) {
				
				// A receivable, an already written-off title or a title already grouped in an
				// earlier run stops the whole run with an exception.
				if(tituloVO.asInt("RECDESP") == 1) {
					throw new Exception("Não preparado para agrupar contas a receber.");
				}

				if(tituloVO.asTimestamp("DHBAIXA") != null) {
					throw new Exception("Não preparado para agrupar títulos baixados.");
				}

				// The "PG" prefix is the mark written by this method into NOSSONUM of every
				// grouped title.
				if(StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
					throw new Exception("Não preparado para agrupar títulos já agrupados.");
				}

				// Key built from the grouping fields. calculaHashCode must run after every setter
				// and before the map is used, because hashCode returns the cached value.
				TituloPagamento titulo = new TituloPagamento();
				
				titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
				// Legal entities are keyed by the first eight characters of CGC_CPF. Anyone else
				// gets an empty root and is separated by the bank details.
				titulo.setRaizCgcCpf("J".equals(tituloVO.asString("Parceiro.TIPPESSOA")) ? (StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8)) : "");
				titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
				titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
				// Partner account without its last character, the same split as CONTA_PARCEIRO.
				titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max((StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1), 0)));
				titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
				titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
				titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
				titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
				titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
				titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
				titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));

				titulo.calculaHashCode();

				// Verifica se o conjunto de parâmetros de agrupamento existem
				if(mapGruposTitulos.containsKey(titulo)) {

					// The new key does not carry nufinPai, so the loop finds the stored equal key
					// to learn under which head NUFIN this title is recorded.
					mapGruposTitulos.get(titulo).add(tituloVO);

					for (TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
						if(tituloPai.equals(titulo)) {
							agrupamentos.get(tituloPai.getNufinPai()).add(tituloVO.asBigDecimal("NUFIN"));
							break;
						}
					}

				} else {

					// The first title of a group becomes its head; its VO will later receive the
					// summed values.
					Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
					collectionPersistent.add(tituloVO);
					mapGruposTitulos.put(titulo, collectionPersistent);

					// Atualiza o título "Pai" com o nro. do seu próprio NUFIN
					titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));

					// Starts the head's child list. It stays empty if no other title joins.
					agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());

				}
				
			}
			
		}

		if(mapGruposTitulos.size() != 0) {

			String nossoNum = null;

			// From here titulos holds one summed VO per group.
			titulos.clear();

			// Gera um título totalizado para cada grupo
			for (Map.Entry<TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {

				// The head is the first VO added to the group's list.
				DynamicVO tituloVO = entry.getValue().iterator().next();

				double totalVlrDesdob = 0;
				double totalVlrMulta = 0;
				double totalVlrJuro = 0;
				double totalVlrVendor = 0;
				double totalVlrDesc = 0;
				double totalVlrIrf = 0;
				double totalVlrIss = 0;
				double totalVlrInss = 0;
				double totalVlrMultaEmbut = 0;
				double totalVlrJuroEmbut = 0;
				double totalVlrMultaNegoc = 0;
				double totalVlrJuroNegoc = 0;
				double totalVlrMultaLib = 0;
				double totalVlrJuroLib = 0;
				double totalDescpCart = 0;
				double totalCartaoDesc = 0;
				double totalVlrLiquido = 0;

				// Nro. nosso numero
				nossoNum = new StringBuilder("PG").append(tituloVO.asBigDecimal("NUFIN").toString()).toString();

				// Contabilizar os títulos do agrupamento
				for (DynamicVO finVO : entry.getValue()) {
					// Amounts are summed as doubles and later stored with BigDecimal.valueOf. For
					// example 100.10 + 200.20 gives the double nearest 300.3, stored as 300.3.
					totalVlrDesdob = totalVlrDesdob + finVO.asDouble("VLRDESDOB");
					totalVlrMulta = totalVlrMulta + finVO.asDouble("VLRMULTA");
					totalVlrJuro = totalVlrJuro + finVO.asDouble("VLRJURO");
					totalVlrVendor = totalVlrVendor + finVO.asDouble("VLRVENDOR");
					totalVlrDesc = totalVlrDesc + finVO.asDouble("VLRDESC");
					totalVlrIrf = totalVlrIrf + finVO.asDouble("VLRIRF");
					totalVlrIss = totalVlrIss + finVO.asDouble("VLRISS");
					totalVlrInss = totalVlrInss + finVO.asDouble("VLRINSS");
					totalVlrMultaEmbut = totalVlrMultaEmbut + finVO.asDouble("VLRMULTAEMBUT");
					totalVlrJuroEmbut = totalVlrJuroEmbut + finVO.asDouble("VLRJUROEMBUT");
					totalVlrMultaNegoc = totalVlrMultaNegoc + finVO.asDouble("VLRMULTANEGOC");
					totalVlrJuroNegoc = totalVlrJuroNegoc + finVO.asDouble("VLRJURONEGOC");
					totalVlrMultaLib = totalVlrMultaLib + finVO.asDouble("VLRMULTALIB");
					totalVlrJuroLib = totalVlrJuroLib + finVO.asDouble("VLRJUROLIB");
					totalDescpCart = totalDescpCart + finVO.asDouble("DESPCART");
					totalCartaoDesc = totalCartaoDesc + finVO.asDouble("CARTAODESC");
					totalVlrLiquido = totalVlrLiquido + finVO.asDouble("VLRLIQUIDO");

					// Each member, head included, is persisted with the group nosso número, so
					// none of them can be grouped again in a later run.
					atualizaNossoNum(nossoNum, finVO.asBigDecimal("NUFIN"));

				}

				// The head VO now carries the group totals and is the one that produces the detail
				// line.
				tituloVO.setProperty("VLRDESDOB", BigDecimal.valueOf(totalVlrDesdob));
				tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(totalVlrMulta));
				tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(totalVlrJuro));
				tituloVO.setProperty("VLRVENDOR", BigDecimal.valueOf(totalVlrVendor));
				tituloVO.setProperty("VLRDESC", BigDecimal.valueOf(totalVlrDesc));
				tituloVO.setProperty("VLRIRF", BigDecimal.valueOf(totalVlrIrf));
				tituloVO.setProperty("VLRISS", BigDecimal.valueOf(totalVlrIss));
				tituloVO.setProperty("VLRINSS", BigDecimal.valueOf(totalVlrInss));
				tituloVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(totalVlrMultaEmbut));
				tituloVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(totalVlrJuroEmbut));
				tituloVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(totalVlrMultaNegoc));
				tituloVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(totalVlrJuroNegoc));
				tituloVO.setProperty("VLRMULTALIB", BigDecimal.valueOf(totalVlrMultaLib));
				tituloVO.setProperty("VLRJUROLIB", BigDecimal.valueOf(totalVlrJuroLib));
				tituloVO.setProperty("DESPCART", BigDecimal.valueOf(totalDescpCart));
				tituloVO.setProperty("CARTAODESC", BigDecimal.valueOf(totalCartaoDesc));
				tituloVO.setProperty("VLRLIQUIDO", BigDecimal.valueOf(totalVlrLiquido));
				tituloVO.setProperty("NOSSONUM", nossoNum);

				titulos.add(tituloVO);

			}

		}

	}

	/**
	 * Merges a receivable into an existing group head by adding each amount, with null read as
	 * zero. The first title with a given key becomes the head, gets an empty child list in
	 * agrupamentos and is stored as the map value.
	 */
	private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos,
			TituloRecebimento tituloRecebimento, DynamicVO tituloVONew,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) {
		DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);

		if(tituloVO != null) {


			tituloVO.setProperty("VLRDESDOB", tituloVO.asBigDecimalOrZero("VLRDESDOB").add(tituloVONew.asBigDecimalOrZero("VLRDESDOB")));
			tituloVO.setProperty("VLRMULTA", tituloVO.asBigDecimalOrZero("VLRMULTA").add(tituloVONew.asBigDecimalOrZero("VLRMULTA")));
			tituloVO.setProperty("VLRJURO", tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVONew.asBigDecimalOrZero("VLRJURO")));
			tituloVO.setProperty("VLRVENDOR", tituloVO.asBigDecimalOrZero("VLRVENDOR").add(tituloVONew.asBigDecimalOrZero("VLRVENDOR")));
			tituloVO.setProperty("VLRDESC", tituloVO.asBigDecimalOrZero("VLRDESC").add(tituloVONew.asBigDecimalOrZero("VLRDESC")));
			tituloVO.setProperty("VLRIRF", tituloVO.asBigDecimalOrZero("VLRIRF").add(tituloVONew.asBigDecimalOrZero("VLRIRF")));
			tituloVO.setProperty("VLRISS", tituloVO.asBigDecimalOrZero("VLRISS").add(tituloVONew.asBigDecimalOrZero("VLRISS")));
			tituloVO.setProperty("VLRINSS", tituloVO.asBigDecimalOrZero("VLRINSS").add(tituloVONew.asBigDecimalOrZero("VLRINSS")));
			tituloVO.setProperty("VLRMULTAEMBUT", tituloVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRMULTAEMBUT")));
			tituloVO.setProperty("VLRJUROEMBUT", tituloVO.asBigDecimalOrZero("VLRJUROEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRJUROEMBUT")));
			tituloVO.setProperty("VLRMULTANEGOC", tituloVO.asBigDecimalOrZero("VLRMULTANEGOC").add(tituloVONew.asBigDecimalOrZero("VLRMULTANEGOC")));
			tituloVO.setProperty("VLRJURONEGOC", tituloVO.asBigDecimalOrZero("VLRJURONEGOC").add(tituloVONew.asBigDecimalOrZero("VLRJURONEGOC")));
			tituloVO.setProperty("VLRMULTALIB", tituloVO.asBigDecimalOrZero("VLRMULTALIB").add(tituloVONew.asBigDecimalOrZero("VLRMULTALIB")));
			tituloVO.setProperty("VLRJUROLIB", tituloVO.asBigDecimalOrZero("VLRJUROLIB").add(tituloVONew.asBigDecimalOrZero("VLRJUROLIB")));
			tituloVO.setProperty("DESPCART", tituloVO.asBigDecimalOrZero("DESPCART").add(tituloVONew.asBigDecimalOrZero("DESPCART")));
			tituloVO.setProperty("CARTAODESC", tituloVO.asBigDecimalOrZero("CARTAODESC").add(tituloVONew.asBigDecimalOrZero("CARTAODESC")));
			tituloVO.setProperty("VLRLIQUIDO", tituloVO.asBigDecimalOrZero("VLRLIQUIDO").add(tituloVONew.asBigDecimalOrZero("VLRLIQUIDO")));

			// The new title is recorded as a child of the head, so processaDetail can register it
			// after the head's line is written.
			agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));

		} else {
			agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<BigDecimal>());
			mapGruposTitulos.put(tituloRecebimento, tituloVONew);
		}
	}

	/**
	 * Payables (RECDESP -1) pass through unchanged. For each receivable not seen yet, a query from
	 * a resource file returns the NUFINs that belong with it. Each of those is loaded and merged
	 * by a TituloRecebimento key. On return titulos holds the group heads followed by the
	 * payables.
	 */
	private void agruparRecebimentos(Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception {
		Map<TituloRecebimento, DynamicVO> mapGruposTitulos = new HashMap<TituloRecebimento, DynamicVO>();
		Collection<BigDecimal> listaNufinAgrupadosProcessados = new ArrayList<BigDecimal>();
		Collection<DynamicVO> titPagamentos = new ArrayList<DynamicVO>();

		JdbcWrapper jdbc = null;
		NativeSql queTitulosAgrupados = null;

		try { 
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// The SQL text comes from a resource file beside this class. The statement is reused
			// for each title with a new :NUFIN value.
			queTitulosAgrupados = new NativeSql(jdbc, this.getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
			queTitulosAgrupados.setReuseStatements(true);
			
			for (DynamicVO tituloVO : titulos) {
				boolean isPresent = false;
				if(tituloVO.asInt("RECDESP") == -1) {
					// títulos de pagamento são mantidos à parte, sem agrupamento
					titPagamentos.add(tituloVO);
					continue;
				}

				// Para lidar com a situação onde o título já foi carregado anteriormente
				for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
					// compareTo makes values such as 10 and 10.0 match, which equals on BigDecimal
					// would not.
					if(nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
						isPresent = true;
						break;
					}
				}

				if(!isPresent) {

					Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();

					queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));

					ResultSet rsTitulosAgrupados = null;
					try {

						rsTitulosAgrupados = queTitulosAgrupados.executeQuery();

						while (rsTitulosAgrupados.next()) {
							listaNufinAgrupados.add(rsTitulosAgrupados.getBigDecimal(1));

							// Adiciona os NUFINs de uma vez para não entrar novamente como individuais
							listaNufinAgrupadosProcessados.add(rsTitulosAgrupados.getBigDecimal(1));
						}

					} finally {
						JdbcUtils.closeResultSet(rsTitulosAgrupados);
					}

					// A title the query does not report is still kept, as a group of one.
					if(listaNufinAgrupados.isEmpty()) {
						listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
					}

					for(BigDecimal nufin : listaNufinAgrupados) {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", nufin);

						TituloRecebimento tituloRecebimento = new TituloRecebimento();
						// Same eight-character root rule as in agruparPagamentos.
						tituloRecebimento.setRaizCgcCpf("J".equals(finVO.asString("Parceiro.TIPPESSOA")) ? (StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF")).substring(0, 8)) : "");
						tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
						tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
						tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
						tituloRecebimento.setContaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max((StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).length() - 1), 0)));
						tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
						tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
						tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
						tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
						tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
						tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
						tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
						// Empty texts become null, so equals treats an empty nosso número and a
						// missing one alike.
						tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
						tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
						tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));

						tituloRecebimento.calculaHashCode();

						addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos);
					}
				}
			}

			// The input collection is replaced in place, because gerarArquivo keeps using the same
			// titAgrupados instance.
			titulos.clear();

			titulos.addAll(mapGruposTitulos.values());
			for(DynamicVO titutoVO : titPagamentos) {
				titulos.add(titutoVO);
			}
		} finally {
			NativeSql.releaseResources(queTitulosAgrupados);
			JdbcWrapper.closeSession(jdbc);
		}


	}

	/**
	 * Persists a new NOSSONUM on the title entity through a find-by-key and value-object update.
	 */
	private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
		@SuppressWarnings("deprecation")
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();
		financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);
		persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);

	}

    /**
     * Returns the line of the first title whose record filters pass. It uses titAgrupados when
     * grouping filled it, and otherwise loads each NUFIN in turn. Every attempt goes through
     * getVariaveis, which advances numLinhaAtual, and geraLinha undoes that when it rejects. Null
     * means no title produced the line.
     */
    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile) throws Exception {
        String linha = null;
        VariaveisFormula variaveis;
        DynamicVO tituloVO;

        if(titAgrupados.isEmpty()){
            Iterator it = titulosGeracaoArquivo.iterator();

            while(it.hasNext()){
                Long nuFin = (Long)it.next();
                tituloVO = getViewFinanceiroEDIVO(nuFin);
                variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if(linha != null){
                    break;
                }
            }
        } else {
            Iterator iterator = titAgrupados.iterator();

            while(iterator.hasNext()){
                tituloVO = (DynamicVO)iterator.next();
                variaveis = getVariaveis(totalizadores, tituloVO);

                linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
                if(linha != null){
                    break;
                }
            }
        }
        return linha;
    }

    /**
     * Copies every DAO field that exists as a result set column. findColumn throws SQLException
     * for an absent column, which sets that property to null instead.
     */
    public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao) throws Exception {
        Iterator ite = fields.entrySet().iterator();
        while (ite.hasNext()) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
            String name = epd.getField().getName();
            try {
                rsVGFFREM.findColumn(name);
                viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
            } catch (SQLException e) {
                viewFinVO.setProperty(name, null);
            }
        }
    }

    private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
        // The list always starts with the requested title, because a missing NUFIN either falls
        // back to the deleted-title lookup or throws.
        return ((ArrayList<DynamicVO>)getViewFinanceiroEDIVOs(nuFin, null)).get(0);
    }

    // --------- INÍCIO DOS MÉTODOS VÁLIDOS PARA TODOS OS BANCOS ------ //
    private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
        Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();
        DynamicVO tituloVO;

        try {
            if(nuFin != null){
                tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", new Object[] { BigDecimal.valueOf(nuFin) });
                titulos.add(tituloVO);
            }
            else {
                if(finder == null){
                    throw new MGEModelException("Para buscar as remessas é necessário informar um NUFIN ou um Finder.");
                }

                titulos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                if(titulos.size() == 0){
                    throw new ObjectNotFoundException();
                }
            }

        } catch (ObjectNotFoundException e) {
            NativeSql sqlTGFFIN_EXC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sqlTGFFIN_EXC.appendSql(" SELECT ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
            // ORDEM is 0 for a null TIPO, 1 for 'E' and 2 otherwise, matching the ordering
            // buildSQLFinanceiros applies to the view.
            sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
            sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
            sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
            sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
            sqlTGFFIN_EXC.appendSql(" FROM   ");
            sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
            sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
            sqlTGFFIN_EXC.appendSql(" WHERE ");
            sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

            if(nuFin == null){
                if(finder == null){
                    throw new MGEModelException("Para buscar as remessas é necessário informar um nuFin ou um finder.");
                }
                // A finder lookup is limited to active alteration rows, and the finder's VGFFREM.
                // references are redirected to the RAF alias.
                sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
                sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.", "RAF."));
                for(Object o : finder.getValues()){
                    sqlTGFFIN_EXC.addParameter(o);
                }
            } else {
                sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
                sqlTGFFIN_EXC.addParameter(nuFin);
            }

            ResultSet rsTGFFIN_EXC = null;
            try {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
                Map fields = dao.getSQLProvider().getAllFieldsByName();

                rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();

                if(rsTGFFIN_EXC.next()){
                    do {
                        // Starts from a default VO and accepts properties outside the entity
                        // definition before copying the columns in.
                        tituloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ViewFinanceiroEDI");
                        tituloVO.setAceptTransientProperties(true);
                        buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
                        dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);

                        titulos.add(tituloVO);
                    } while(rsTGFFIN_EXC.next());
                }
                else {
                    throw new MGEModelException("Financeiro não encontrado");
                }
            } finally {
                JdbcUtils.closeResultSet(rsTGFFIN_EXC);
            }
        }

        return titulos;
    }

    private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
        // Fills the plain formula variables for one line. Because numLinhaAtual is incremented on
        // every call, each attempted line receives the next sequence number. For example, with 8
        // details in the block TOTAL135 is 10 and TOTAL01359 is 12.
        VariaveisFormula variaveis = new VariaveisFormula();

        Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

        numLinhaAtual++; // numRegistro
        variaveis.NROREMESSA = numeroRemessa.intValue();
        variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
        variaveis.NROSEQUENCIAL = numLinhaAtual;
        /* Número de ordem do segmento no lote */
        variaveis.NROSEQLOTE = numLinhaLote;
        /* Número sequencial do lote */
        variaveis.SEQUENCIALOTE = numSeqLote;
        /* Quantidade total de segmentos do lote */
        variaveis.TOTALDETALHE = numTotalDetalhe;
        /* Quantidade total de segmentos do lote + 2 registros - header e trailler do lote */
        variaveis.TOTAL135 = numTotalDetalhe + 2;
        /* Quantidade total de segmentos do lote + 4 registros - header e trailler do lote e do arquivo */
        variaveis.TOTAL01359 = numTotalDetalhe + 4;
        /* Quantidade total de segmentos do Arquivo */
        variaveis.TOTALGERAL = numTotalGeral;

        /* Data do vencimento. Formato MMDDAAAA*/
        variaveis.DATAVENCIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
        variaveis.DATANEGOCIAÇÃO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
        variaveis.DATAMOVIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));

        /* Endereço do sacado (cliente) */
        variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
                    tituloVO.asString("Parceiro.Endereco.NOMEEND"),
                    tituloVO.asString("Parceiro.NUMEND"),
                    tituloVO.asString("Parceiro.COMPLEMENTO"),
                    tituloVO.asBigDecimal("Parceiro.CODEND"));

        /* Endereço de recebimento do cliente */
        String tipoEndReceb = null, endReceb = null, strNumEndReceb = null, complReceb = null;
        BigDecimal codEndReceb = null;

        // Same receiving-address choice as the *_RECEB calculated fields, applied to the
        // preformatted ENDERECORECEB variable.
        if(tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0){
            tipoEndReceb = tituloVO.asString("Parceiro.Endereco.TIPO");
            endReceb = tituloVO.asString("Parceiro.Endereco.NOMEEND");
            strNumEndReceb = tituloVO.asString("Parceiro.NUMEND");
            complReceb = tituloVO.asString("Parceiro.COMPLEMENTO");
            codEndReceb = tituloVO.asBigDecimal("Parceiro.CODEND");
        } else {
            tipoEndReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO");
            endReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
            strNumEndReceb = tituloVO.asString("Parceiro.ComplementoParc.NUMRECEB");
            complReceb = tituloVO.asString("Parceiro.ComplementoParc.COMPLRECEB");
            codEndReceb = tituloVO.asBigDecimal("Parceiro.ComplementoParc.CODENDRECEB");
        }
        variaveis.ENDERECORECEB = getStrEndereco(tipoEndReceb, endReceb, strNumEndReceb, complReceb, codEndReceb);

        // Totals come from the shared map. Lines built before a block's details see zeros or the
        // previous block's values, while trailers see the current block.
        variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
        variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
        variaveis.TOTALJURO = totalizadores.get("VLRJURO");
        variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");

        variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
        variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
        // Requires valorTotalCheque to be set, which gerarArquivo ensures before any line is
        // built.
        variaveis.TOTALVALORCHEQUE = valorTotalCheque.doubleValue();
        variaveis.PERCENTUALDEJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).toString();
        variaveis.PERCJURO =  BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();

        // Lines are closed with CRLF only when a layout item evaluates FIMLINHA or
        // FIMLINHATRIMRIGHT; nothing else appends line breaks.
        variaveis.FIMLINHA = "\r\n";

        variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
        variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);

        variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
        variaveis.DATE = sdfstrddMMyyyy.format(dataHoraAtual);

        return variaveis;
    }

    // --------- FIM DOS MÉTODOS VÁLIDOS PARA TODOS OS BANCOS ---------- //

    private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO) throws Exception {
        // Variant that writes the line to the open file.
        return geraLinha(itensRemessa, variaveis, tituloVO, true);
    }

    private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO, boolean writeFile) throws Exception {
        // Builds one record line from its items in SEQUENCIA order. Items with sequence -2 run
        // setup statements, and items with -1 are filters that can cancel the line. Every other
        // item contributes one fixed-width field. strValor is not reset between items.
        String linha = "", strValor = "";
        Object valor = null;
        String campo = null;
        int qtdDecimais = 0;

        // The view VO receives the new remittance number, so formulas that read NUMREMESSA see it.
        tituloVO.setProperty("NUMREMESSA", numeroRemessa);

        // Entry titles take the account's entry occurrence code stored in the session, or null
        // when the account has none.
        if("E".equals(tituloVO.asString("TIPO"))){
            tituloVO.setProperty("OCORRENCIA",  JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
        }

        // Avaliando formula parte 1
        avaliador.setPlainFields(variaveis, VariaveisFormula.class);
        // Both types are re-instantiated for each line, so formulas read the current title and the
        // account.
        avaliador.instantiateType("Dados_Detalhe", viewFinanceiroDAO, tituloVO, regInfoFinanceiro);
        avaliador.instantiateType("Dados_Gerais", contaBancariaDAO, contaBancariaVO, regInfoContaBancaria);

        for (DynamicVO itemRemessaVO : itensRemessa) {

            if(itemRemessaVO.asInt("SEQUENCIA") == -2){
                // Setup items have "&" removed and are split on ";" into separate statements, e.g.
                // "&A=1;&B=2" gives "A=1" and "B=2". Errors in these statements are swallowed.
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

                if(StringUtils.getEmptyAsNull(campo) != null){
                    for (String expressao : campo.split(";")) {
                        try {
                            avaliador.avalia(expressao);
                        } catch (Exception e) {

                        }
                    }
                }
            } else if (itemRemessaVO.asInt("SEQUENCIA") == -1) { // Linha de filtro
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

                try {
                    // A filter item must evaluate to a Boolean. Anything else is a layout error
                    // naming the record code.
                    valor = avaliador.avalia(campo.toUpperCase());
                } catch (Exception e) {
                    throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
                }

                if (!(valor instanceof Boolean)) {
                    throw new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO"));
                }

                if (!(Boolean) valor) {
                    // A rejected line gives back the sequence number taken in getVariaveis and
                    // writes nothing. numTotalGeral is not incremented either.
                    numLinhaAtual--;
                    return null;
                }
            } else {
                campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
                String tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));
                // Every item type except "E" is evaluated in formula compatibility mode.
                boolean useFormulaCompatibility = !"E".equals(tipo);

                // Números com 10 ou mais dígitos recebem o sufixo "L".
                Pattern p = Pattern.compile("^[0-9]{10,}$");
                // For example "12345678901" becomes "12345678901L". A nine-digit literal such as
                // "123456789" stays unchanged.
                Matcher m = p.matcher(campo);
                if (m.matches())
                    campo = campo + "L";

                // Trims trailing spaces of the line built so far and appends CRLF, e.g. "ABC   "
                // becomes "ABC\r\n". The item still counts in the TAMANHO sum checked in
                // gerarArquivo.
                if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
                    linha = StringUtils.rtrim(linha) + "\r\n";
                    continue;
                }

                try {
                    // Avaliando formula
                    valor = avaliador.avalia(campo.toUpperCase(), useFormulaCompatibility);
                } catch (Exception e) {
                    throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
                }

                // Ajustando casas decimais
                qtdDecimais = itemRemessaVO.asInt("QTDDEC");

                // Convertendo em string e processando decimais
                if (valor == null) {
                    strValor = "";
                } else if (valor instanceof Number) {
                    // Numbers are rounded half-up to QTDDEC places and the decimal point is
                    // dropped. For example 12.345 with QTDDEC 2 gives "12.35" and then "1235".
                    // With QTDDEC 0 it gives "12".
                    strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, BigDecimal.ROUND_HALF_UP).toString().replace(".", "");
                } else if (valor instanceof String) {
                    strValor = preProcessaTexto(valor.toString());
                } else if (valor instanceof Date) {
                    // Date values use ddMMyyyy, e.g. 5 March 2024 gives "05032024".
                    strValor = sdfddMMyyyy.format(valor);
                }

                // Ajustando tamanho
                int tamanho = itemRemessaVO.asInt("TAMANHO");
                // Short values are padded. Types found in "A-C-F" get zeros on the left, and an
                // empty TIPO also does, because indexOf("") is 0. Type "E" gets spaces on the
                // right, and any other type spaces on the left. For example "42" with TAMANHO 5
                // gives "00042" for A and "42   " for E.
                if (strValor.length() < tamanho) {
                    if ("A-C-F".indexOf(tipo) > -1) {
                        strValor = StringUtils.padl(strValor, tamanho, '0');
                    } else if ("E".equals(tipo)) {
                        strValor = StringUtils.padr(strValor, tamanho, ' ');
                    } else {
                        strValor = StringUtils.padl(strValor, tamanho, ' ');
                    }
                } else if (strValor.length() > tamanho) {
                    // Long values keep their leftmost characters, e.g. "ABCDEFG" with TAMANHO 4
                    // gives "ABCD".
                    strValor = strValor.substring(0, tamanho);
                }

                linha += strValor;
            }
        }

        // A line that stays empty becomes null, which callers read as no line produced.
        if (StringUtils.getEmptyAsNull(linha) == null) {
            linha = null;
        }

        if ((linha != null) && (writeFile)) {
            bufWriteArquivo.write(linha);
        }

        numTotalGeral++;

        return linha;
    }

    /**
     * Drops the slashes from date-like texts: "05/03/2024" gives "05032024" and "05/03/24" gives
     * "050324". "5/3/24" does not match and is returned unchanged.
     */
    private String preProcessaTexto(String value) {
        //qualquer formatação de usuario pra conversão de data se adequa aqui
        Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
        Matcher m = p.matcher(value);
        if (m.matches()) {
            value = m.group(1) + m.group(2) + m.group(3);
        }

        return value;
    }

    // --------- INÍCIO DOS MÉTODOS AUXILIARES ------------------- //
    private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
        // Returns "" when the address code is null or zero. Otherwise the street is cut so that
        // type, number and complement fit in 37 characters. For tipo "RUA", number "120" and
        // complement "APTO 5", the prefix "RUA " (4), ", 120" (5) and " APTO 5" (7) leave 21
        // characters for the street. The endereco argument must be non-null in that case.
        StringBuffer strEndereco = new StringBuffer();
        if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
            String strTipo = StringUtils.getNullAsEmpty(tipo).trim() + (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
            String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "") + StringUtils.getNullAsEmpty(nroEnd).trim();
            String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "") + StringUtils.getNullAsEmpty(compl).trim();
            int restanteEndereco = Math.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);
            strEndereco.append(strTipo).append(endereco.substring(0, Math.min(endereco.length(), restanteEndereco))).append(strNro).append(strCompl);
        }

        return strEndereco.toString();
    }

	/**
	 * Only for entry titles (TIPO "E") that are receivables. It first computes a missing nosso
	 * número, and then a missing digitable line with its barcode. Each value is set both on the
	 * view VO, which the formulas read, and on the persisted title. The first step runs first, so
	 * the second can use a nosso número created in this same call.
	 */
	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception
	{
		PersistentLocalEntity persistentFinanceiro = null;
		if ("E".equals(tituloVO.asString("TIPO")))
		{			
			// Runs only when requested, for receivables whose NOSSONUM is still empty.
			if (gerarNossoNum && (tituloVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null) )
			{
				persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				
				String strNossoNum = null;
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();	
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
				infoBoleto.setCodParc(tituloVO.asInt("CODPARC"));
				infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));
				
				BoletoHelper.calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);			
				
				strNossoNum = boleto.getNossoNumero();
				BoletoHelper.verificarContaBoleto(boleto, financeiroVO);			
							
				tituloVO.setProperty("NOSSONUM", strNossoNum);
				financeiroVO.setProperty("NOSSONUM", strNossoNum);
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
			}
			
			if (gerarLinhaDigitavel && (tituloVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null)
				&& StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null)
			{
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				
				// Reuses the entity loaded by the first step when it ran.
				if (persistentFinanceiro == null)
				{
					persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));								
				}
				
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
		
				BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);
					
				String strLinDig = boleto.getLinhaDigitavel();
				String strCodBarra = boleto.getCodBarra();
				
				tituloVO.setProperty("LINHADIGITAVEL", strLinDig);
				tituloVO.setProperty("CODIGOBARRA", strCodBarra);
				financeiroVO.setProperty("LINHADIGITAVEL", strLinDig);
				financeiroVO.setProperty("CODIGOBARRA", strCodBarra);			
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
			}
		} 
		
	}

	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception
	{
		return processaDetail(tituloVO, totalizadores, null);
	}

	/**
	 * Writes one line per pending analytic record for the title, each with fresh variables.
	 * numLinhaLote counts titles, not lines. When at least one line was written, the title's
	 * amounts are added to the totals, the title is registered, and so is every grouped child
	 * listed for its NUFIN.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores, Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception
	{
		boolean result = false;
		
		geraNossoNumLinhaDigitavel(tituloVO);
		
		numLinhaLote++;
		
		boolean gravouDetalhe = false;
		
		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet())
		{
			// getVariaveis advances numLinhaAtual for each record, so two analytic records produce
			// consecutive sequence numbers for the same title.
			VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);			
			
			boolean gerouLinha = (geraLinha(entry.getValue(), variaveis, tituloVO) != null) ;
			
			if (gerouLinha )
			{			
				result = true;
				gravouDetalhe = true;
				numTotalDetalhe++;
			}
		}
		
		if (gravouDetalhe)
		{
		    for (Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator(); ite.hasNext();)
		    {
		        Map.Entry<String, Double> entry = ite.next();
                // Each total takes the column of the same name from the title, e.g. VLRDESDOB
                // 100.0 plus a title with 250.50 gives 350.5.
                entry.setValue(entry.getValue().doubleValue() + tituloVO.asDouble(entry.getKey()));
            }
			registrarRemessa(tituloVO);
			if (agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null)
			{
				for (BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN")))
				{
					// Children have no line of their own, but they receive the account and
					// remittance number through registrarRemessa.
					DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
					registrarRemessa(tituloVOFilho);
				}
			}
		}
		else
		{
			// A title without any line gives back its position in the lot.
			numLinhaLote--; 			
		}
		return result;
	}

	/**
	 * Marks a written title as sent. Deleted titles (TIPO "X") are skipped. A stored procedure is
	 * called with "S" before the updates and with "N" in the finally block, so the flag is
	 * switched back even when an update fails.
	 */
	private void registrarRemessa (DynamicVO tituloVO) throws Exception
	{
		if (!"X".equals(tituloVO.asString("TIPO")))
		{
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String nomeProc = "STP_SET_GERANDO_REMESSA";
			CallableStatement callStpSetGerandoRemessa = jdbc.getConnection().prepareCall(new StringBuilder("{call ").append(nomeProc).append("(?)}").toString());

			try
			{
				callStpSetGerandoRemessa.setString(1, "S");
				callStpSetGerandoRemessa.execute();

				// When the layout keeps its own sequence, the title is linked once to this run's
				// LogRemessa row. An existing link for the same NUREM and NUFIN is not duplicated.
				if (layoutUtilizaSeqInfor)
				{
					Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroRemessa","this.NUREM = ? AND this.NUFIN = ?", new Object[]
					{	pkLogRemessa, tituloVO.asBigDecimal("NUFIN") }));
					if (financeirosRemessa.isEmpty())
					{
						DynamicVO financeiroRemessaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
						financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
						financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
						dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO)financeiroRemessaVO);
					}
				}
				try
				{
					PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroPersistentVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();
					// Stores the account and remittance number, plus the bank and title type when
					// configured, on the title entity.
					financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
					financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa) ;
					
					if (registrarBancoConta)
					{
						financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));						
					}
					
					if (tipoTitulo != null)
					{
						financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
					}
					// This session property is set to false before the update and is not restored
					// afterwards.
					JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
					persistentLocalFinanceiro.setValueObject((EntityVO)financeiroPersistentVO);
				}
				catch (Exception e)
				{									
					// Errors from the update are rethrown unless the account CLASSE occurs in the
					// text "X-Z", in which case the title stays without these fields.
					if ("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1)
					{						
						throw e;
					}
				}
			}
			finally
			{
				callStpSetGerandoRemessa.setString(1, "N");
				callStpSetGerandoRemessa.execute();
				callStpSetGerandoRemessa.close();
			}
		}
	}

	/**
	 * Holds the plain variables handed to the evaluator through setPlainFields together with this
	 * class. The public field names are the variable names the layout formulas see, so renaming
	 * one changes what formulas can refer to. FIMLINHATRIMRIGHT is never assigned here; geraLinha
	 * handles that name before evaluation.
	 */
	public static class VariaveisFormula
	{
		public Integer NROREMESSA;
		public Integer NROSEQUENCIAL;
		public Integer NROSEQLOTE;
		public Integer SEQUENCIALOTE;
		public Integer TOTALDETALHE;
		
		public Integer TOTAL135;
		public Integer TOTAL01359;
		public Integer TOTALGERAL;
		
		public Integer CARTEIRA;
		public String ENDERECO;
		public String ENDERECORECEB;
		
		public String DATAVENCIMENTO;
		public String DATANEGOCIAÇÃO;
		public String DATAMOVIMENTO;
		public String PERCENTUALDEJURO;
		public String FIMLINHA;
		public String FIMLINHATRIMRIGHT;
		
		public String DATAATUALPADRAO;
		public String DATAATUAL;
		public String HORAATUAL;
		
		public Double PERCJURO;
		
		public Double VALORTOTAL;
		public Double VALORTOTALLIQUIDO;		
		public Double TOTALJURO;
		public Double TOTALDESCONTO;
		public Double TOTALMULTA;
		public Double TOTALCHEQUE;
		public Double TOTALVALORCHEQUE;
		public String DATE;
	}

	/**
	 * Grouping key for payables. equals compares due date (date part only), CGC root, bank number,
	 * branch, account and agency name. Penalty, interest and ISS types are compared only when the
	 * other key's amount is non-zero. The cast in equals means only keys of this type may be
	 * compared.
	 */
	private class TituloPagamento
	{
		private BigDecimal nufinPai;
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		
		private Timestamp dataVencimento;
		
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		
		private String issRetido;
		
		private int hashCode;
		
		public boolean equals(Object obj)
		{
			TituloPagamento titulo = (TituloPagamento)obj;
			
			if (TimeUtils.compareOnlyDates(titulo.getDataVencimento(),dataVencimento) == 0 &&  
					titulo.getRaizCgcCpf().equals(raizCgcCpf) && titulo.getBancoParceiro().intValue() == bancoParceiro.intValue() &&
					titulo.getStrCodAge().equals(strCodAge) && titulo.getContaParceiro().equals(contaParceiro) &&		
					titulo.getAgenciaParceiro().equals(agenciaParceiro) &&
					(titulo.getValorMulta().doubleValue() == 0 || tipoMulta.equals(titulo.getTipoMulta())) &&
					(titulo.getValorJuro().doubleValue() == 0 || tipoJuro.equals(titulo.getTipoJuro())) &&
					(titulo.getValorIss().doubleValue() == 0 || issRetido.equals(titulo.getIssRetido())))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return hashCode;
		}
		
		/**
		 * Caches a hash of all key fields joined with ":". StringBuffer writes "null" for null
		 * fields, so a key like "341:0:..." is produced even with empty data.
		 */
		public void calculaHashCode()
		{
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			
			strBuffer.append(bancoParceiro).append(doisPontos).
				append(valorMulta).append(doisPontos).
				append(valorJuro).append(doisPontos).
				append(valorIss).append(doisPontos).
				append(dataVencimento).append(doisPontos).
				append(raizCgcCpf).append(doisPontos).
				append(strCodAge).append(doisPontos).
				append(contaParceiro).append(doisPontos).
				append(agenciaParceiro).append(doisPontos).
				append(tipoMulta).append(doisPontos).
				append(tipoJuro).append(doisPontos).
				append(issRetido);
			
			hashCode = strBuffer.toString().hashCode();
		}
		
		public BigDecimal getValorMulta()
		{
			return valorMulta;
		}
		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}
		public String getTipoMulta()
		{
			return tipoMulta;
		}
		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}		
		public BigDecimal getNufinPai()
		{
			return nufinPai;
		}
		public void setNufinPai(BigDecimal nufinPai)
		{
			this.nufinPai = nufinPai;
		}
		public BigDecimal getValorJuro()
		{
			return valorJuro;
		}
		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}
		public String getTipoJuro()
		{
			return tipoJuro;
		}
		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}
		public BigDecimal getValorIss()
		{
			return valorIss;
		}
		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}
		public String getIssRetido()
		{
			return issRetido;
		}
		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}
		public String getRaizCgcCpf()
		{
			return raizCgcCpf;
		}
		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}
		public BigDecimal getBancoParceiro()
		{
			return bancoParceiro;
		}
		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}
		public String getStrCodAge()
		{
			return strCodAge;
		}
		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}
		public String getContaParceiro()
		{
			return contaParceiro;
		}
		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}
		public String getAgenciaParceiro()
		{
			return agenciaParceiro;
		}
		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
			this.dataVencimento = dataVencimento;
		}		
	}

	/**
	 * Grouping key for receivables. equals compares, null-aware, the CGC root, bank, branch,
	 * account, agency name, nosso número, digitable line and barcode. Two nulls are equal, and a
	 * null never equals a value.
	 */
	private class TituloRecebimento
	{
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		
		private Timestamp dataVencimento;
		
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		
		private String issRetido;
		private String nossoNum;
		private String linhaDigitavel;
		private String codigoBarra;
		
		private int hashCode;
		
		public boolean equals(Object obj)
		{
			TituloRecebimento titulo = (TituloRecebimento)obj;
			
			if (titulo.getRaizCgcCpf() == null && raizCgcCpf != null
			 || (titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf)))
			{
				return false;
			}
			
			if (titulo.getBancoParceiro() == null && bancoParceiro != null
			 || (titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro)) )
			{
				return false;
			}
			
			if (titulo.getStrCodAge() == null && strCodAge != null
			 || (titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge)) )
			{
				return false;
			}
			
			if (titulo.getContaParceiro() == null && contaParceiro != null
			 || (titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro)) )
			{
				return false;
			}
			
			if (titulo.getAgenciaParceiro() == null && agenciaParceiro != null
			 || (titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro)) )
			{
				return false;
			}
			
			if (titulo.getNossoNumero() == null && nossoNum != null
			 || (titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum)) )
			{
				return false;
			}

			if (titulo.getLinhaDigitavel() == null && linhaDigitavel != null
			 || (titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel)) )
			{
				return false;
			}

			if (titulo.getCodigoBarra() == null && codigoBarra != null
			 || (titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra)) )
			{
				return false;
			}
			
			return true;			
			
		}

		public int hashCode()
		{
			return hashCode;
		}
		
		/**
		 * Hashes the same eight fields equals compares, so equal keys always share a hash.
		 */
		public void calculaHashCode()
		{
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			
			strBuffer.append(bancoParceiro).append(doisPontos).
				append(raizCgcCpf).append(doisPontos).
				append(strCodAge).append(doisPontos).
				append(contaParceiro).append(doisPontos).
				append(agenciaParceiro).append(doisPontos).
				append(nossoNum).append(doisPontos).
				append(linhaDigitavel).append(doisPontos).
				append(codigoBarra);
			
			hashCode = strBuffer.toString().hashCode();
		}
		
		public BigDecimal getValorMulta()
		{
			return valorMulta;
		}
		
		
		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}
		public String getTipoMulta()
		{
			return tipoMulta;
		}
		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getValorJuro()
		{
			return valorJuro;
		}
		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}
		public String getTipoJuro()
		{
			return tipoJuro;
		}
		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}
		public BigDecimal getValorIss()
		{
			return valorIss;
		}
		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}
		public String getIssRetido()
		{
			return issRetido;
		}
		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}
		
		public String getRaizCgcCpf()
		{
			return raizCgcCpf;
		}
		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}
		public BigDecimal getBancoParceiro()
		{
			return bancoParceiro;
		}
		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}
		public String getStrCodAge()
		{
			return strCodAge;
		}
		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}
		public String getContaParceiro()
		{
			return contaParceiro;
		}
		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}
		public String getAgenciaParceiro()
		{
			return agenciaParceiro;
		}
		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
			this.dataVencimento = dataVencimento;
		}

		public String getNossoNumero()
		{
			return nossoNum;
		}

		public void setNossoNum(String nossoNum)
		{
			this.nossoNum = nossoNum;
		}

		public String getLinhaDigitavel()
		{
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel)
		{
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getCodigoBarra()
		{
			return codigoBarra;
		}

		public void setCodigoBarra(String codigoBarra)
		{
			this.codigoBarra = codigoBarra;
		}		
		
	}

	/**
	 * Result of gerarArquivoRemessa, which fills its private fields directly. tamanhoArquivo and
	 * totais start at zero, and the detailed totals are only filled for scheduler runs.
	 */
	public static class RemessaResult {
		private BigDecimal numeroRemessa;
		private String nomeArquivo;
		private File arquivoGerado;
		private TotaisRemessa totais;
		private Timestamp dataGeracao;
		private BigDecimal tamanhoArquivo;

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
	 * For a view row carrying an altered field (CAMPO), updates the matching active alteration
	 * records of that title. Rows not of type "E" are marked STATUS "E". Type "A" rows also store
	 * the value sent as text. Every record receives the remittance number.
	 */
	private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO) throws Exception {
		if (tituloVO.asString("CAMPO") != null) {
			Collection registrosAlteracaoFinanceiro = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("RegistroAlteracaoFinanceiro",
							"this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A'",
							new Object[] { tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO") }));

			Iterator ite = registrosAlteracaoFinanceiro.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro
						.getValueObject();

				if (!"E".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))) {
					registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
				}
				if ("A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))
						&& StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO")) != null) {
					Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));
					if (objValorEnviado != null) {
						String valorEnviado = null;

						// Integers and other numbers use their plain text, and dates use
						// "yyyy-MM-dd HH:mm:ss", e.g. "2024-03-05 14:30:00".
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						if (objValorEnviado instanceof Integer) {
							valorEnviado = String.valueOf(((Integer) objValorEnviado).intValue());
						} else if (objValorEnviado instanceof Number) {
							valorEnviado = ((Number) objValorEnviado).toString();
						} else if ((objValorEnviado instanceof Timestamp) || (objValorEnviado instanceof Date)) {
							valorEnviado = sdf.format(objValorEnviado);
						} else
							valorEnviado = String.valueOf(objValorEnviado);

						registrosAlteracaoFinanceiroVO.setProperty("VALORENVIADO", valorEnviado);
					}
				}

				registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", numeroRemessa);
				persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
			}
		}
	}

	/**
	 * Looks RECDESP up in the view first and then among deleted titles; a title absent from both
	 * stops the run. Payables get no entry. A receivable with active type "A" alteration records
	 * maps to their fields in DTALTER order. Any other receivable maps to a single " " entry,
	 * meaning the whole title.
	 */
	private void getFinEditados(Collection<Long> titulosGeracaoArquivo,
			Map<Long, Collection<String>> financeirosEditados) throws Exception {
		Iterator<Long> ite = titulosGeracaoArquivo.iterator();
		while (ite.hasNext()) {
			Long nuFin = ite.next();
			BigDecimal recdesp = null;

			recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?",
					new Object[] { nuFin }, dwfEntityFacade.getJdbcWrapper());

			if (recdesp == null) {
				recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?",
						new Object[] { nuFin }, dwfEntityFacade.getJdbcWrapper());
			}

			if (recdesp == null) {
				throw new MGEModelException(String.format("Financeiro Nro Único %s não encontrado", new Object[] { nuFin }));
			}
			if (recdesp.intValue() == -1) {
				continue;
			}

			FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro",
					"this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'",
					new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
			finder.setOrderBy("this.DTALTER");
			Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Collection<String> campos = new ArrayList<>();
			if (!finRegAltFins.isEmpty()) {
				financeirosEditados.put(nuFin, campos);
				for (DynamicVO finRegAltFinVO : finRegAltFins) {
					// The map returns the same list that was put two lines above, so each field is
					// appended to that list.
					campos = (Collection<String>) financeirosEditados.get(nuFin);
					if (campos == null) {
						campos = new ArrayList<>();
					}
					campos.add(finRegAltFinVO.asString("CAMPO"));
				}
				continue;
			}

			campos.add(" ");
			financeirosEditados.put(nuFin, campos);
		}

		Iterator ite1 = financeirosEditados.entrySet().iterator();
		while (ite1.hasNext()) {
			Map.Entry entry = (Map.Entry) ite1.next();
			Long nuFin = (Long) entry.getKey();
			Collection campos = (Collection) entry.getValue();

			Iterator ite2 = campos.iterator();
			while (ite2.hasNext()) {
				((String) ite2.next()).trim();
			}
		}
	}

	/**
	 * Resets the totals and the block's detail count, then takes one of three paths. Grouped
	 * titles are processed with their children. Without grouping or edited fields, each NUFIN is
	 * loaded and processed. Otherwise each (NUFIN, field) pair selects its view row. Returns true
	 * when any detail line was written.
	 */
	private boolean geraDetail(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {

		boolean result = false;
		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
			entry.setValue(0.0);
		}

		numTotalDetalhe = 0;
		if (titAgrupados.isEmpty()) {
			if (financeirosEditados.isEmpty()) {
				for (Long nuFin : titulosGeracaoArquivo) {
					DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);

					if (processaDetail(tituloVO, totalizadores)) {
						result = true;
					}
				}

			} else {
				DynamicVO tituloVO = null;
				Iterator ite1 = financeirosEditados.entrySet().iterator();
				while (ite1.hasNext()) {
					Map.Entry entry = (Map.Entry) ite1.next();
					Long nuFin = (Long) entry.getKey();
					Collection campos = (Collection) entry.getValue();

					Iterator ite2 = campos.iterator();
					while (ite2.hasNext()) {
						String campo = ((String) ite2.next()).trim();
						Collection financeiros = null;
						// A blank field selects the view row whose CAMPO is " " or NULL, which is
						// the row for the whole title rather than for one altered field.
						if (StringUtils.isEmpty(campo)) {
							campo = " ";
							financeiros = getViewFinanceiroEDIVOs(null,
									new FinderWrapper("ViewFinanceiroEDI",
											"this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)",
											new Object[] { BigDecimal.valueOf(nuFin.longValue()), campo }));
						} else {
							financeiros = getViewFinanceiroEDIVOs(null,
									new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?",
											new Object[] { BigDecimal.valueOf(nuFin.longValue()), campo }));
						}

						if (!financeiros.isEmpty()) {
							tituloVO = (DynamicVO) financeiros.iterator().next();
						}
						if ((tituloVO != null) && (processaDetail(tituloVO, totalizadores))) {
							// Alteration records are updated only after a line was actually
							// written. tituloVO is cleared so the next field cannot reuse this
							// row.
							atualizaRegistroAlteracaoFinanceiro(tituloVO);
							tituloVO = null;
							result = true;
						}
					}
				}
			}
		} else {
			for (DynamicVO tituloVO : titAgrupados) {
				if (processaDetail(tituloVO, totalizadores, agrupamentos)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Static entry point. It validates the account against the layout and collects NUFINs, either
	 * from the explicit list or from a criteria query plus the deleted titles of the account. It
	 * then configures a new helper and runs gerarArquivo. With verTotais it only sends the totals
	 * to the client and cancels the service call.
	 */
	public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
		RemessaResult result = new RemessaResult();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// contas bancarias vinculadas ao layout
		Set<BigDecimal> ctas = new HashSet<>();
		NativeSql nSqlContas = null;
		try {
			nSqlContas = new NativeSql(jdbc);
			// Accounts bound to the layout. An empty set means the layout accepts any account.
			nSqlContas.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE MODULO='B' AND CODFORMREM = :CODLAYOUT");
			nSqlContas.setNamedParameter("CODLAYOUT", param.codLayout);
			ResultSet rsContas = nSqlContas.executeQuery();
			while (rsContas.next()) {
				ctas.add(rsContas.getBigDecimal("CODCTABCOINT"));
			}
		} finally {
			NativeSql.releaseResources(nSqlContas);
		}

		if (ctas.size() > 0 && !ctas.contains(param.contaBancaria)) {
			throw new IllegalArgumentException(new StringBuilder("O layout escolhido possui contas espec\u00edficas e a conta ")
					.append(param.contaBancaria.toString()).append(" n\u00e3o consta entre essas.").toString());
		}

		Collection<Long> nuFins = new ArrayList<>();
		GeracaoRemessaHelper helper = new GeracaoRemessaHelper();

		// The explicit title list is used only when neither filter nor criteria is given. A given
		// criteria wins over the filter.
		if (param.filtro == null && param.criteria == null) {
			nuFins = param.titulos;
		} else {
			EntityDAO.CompiledCriteria compiledCriteria;
			if (param.criteria != null) {
				compiledCriteria = param.criteria;
			} else {
				if (param.filtro == null) {
					throw new Exception("N\u00e3o foi poss\u00edvel gerar o arquivo. Nenhum filtro de t\u00edtulos foi definido.");
				}
				// The filter element carries an "expression" child and a "parameters" child. The
				// view DAO compiles them into the criteria.
				String expression = param.filtro.getChildText("expression");
				Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
				compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI")
						.buildCompiledCriteria(expression, filterExpParams.toArray());
			}

			if (param.verTotais) {
				ServiceContext serviceContext = ServiceContext.getCurrent();
				if (serviceContext != null
						&& serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
					// The totals travel as attributes of a "totais" element, together with the
					// detached filter, and ServiceCanceledException then ends the call without
					// generating anything. Without a registered event the request fails instead.
					TotaisRemessa totaisRem = getTotais(jdbc, compiledCriteria, param.contaBancaria);
					Element totais = new Element("totais");
					totais.setAttribute("qtdTitulosEntrada", totaisRem.qtdTitulosEntrada.toString());
					totais.setAttribute("qtdTitulosAlteracao", totaisRem.qtdTitulosAlteracao.toString());
					totais.setAttribute("qtdTitulosBaixa", totaisRem.qtdTitulosBaixa.toString());
					totais.setAttribute("vlrTotDesdob", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobEntrada));
					totais.setAttribute("vlrTotLiquido", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoEntrada));
					totais.setAttribute("vlrTotDesdobBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobBaixa));
					totais.setAttribute("vlrTotLiquidoBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoBaixa));
					totais.addContent(param.filtro.detach());
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.client.event.totais.remessa", totais);
					throw new ServiceCanceledException();
				}
				throw new Exception("Rotina solicitou visualiza\u00e7\u00e3o de totais mas n\u00e3o registrou um ClientEvent adequado.");
			}

			if (param.agendadorRemessa) {
				// Scheduler runs keep the totals in the result, because no client is there to
				// receive them.
				result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria);
			}

			NativeSql sql = null;
			ResultSet rs = null;
			try {
				// Selected NUFINs are collected in query order while VLRCHEQUE is summed. Giving
				// the sum and the criteria to the helper makes gerarArquivo skip
				// somaValorTotalCheque and lets validarTipoTituloInativo use the criteria.
				sql = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true);
				BigDecimal valorTotalCheque = BigDecimal.ZERO;
				try {
					rs = sql.executeQuery();
					while (rs.next()) {
						nuFins.add(rs.getLong("NUFIN"));
						valorTotalCheque = valorTotalCheque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRCHEQUE")));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
				helper.setValorTotalCheque(valorTotalCheque);
				helper.setCompiledCriteriaFiltro(compiledCriteria);
			} finally {
				NativeSql.releaseResources(sql);
			}

			try {
				// Deleted titles with pending removal records for the account are appended after
				// the selected ones.
				sql = buildSQLFinanceirosExcluidos(jdbc, param.contaBancaria);
				try {
					rs = sql.executeQuery();
					while (rs.next()) {
						nuFins.add(rs.getLong("NUFIN"));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}

		if (nuFins.isEmpty()) {
			throw new Exception("N\u00e3o \u00e9 poss\u00edvel gerar o arquivo.\r\nN\u00e3o foram encontrados titulos para o filtro utilizado.");
		}

		// Every setter runs before gerarArquivo. setTipoTitulo can still fail here for an inactive
		// type.
		helper.setContaBancaria(param.contaBancaria);
		helper.setCodLayout(param.codLayout);
		helper.setAgruparPagamentos(param.agruparPagamentos);
		helper.setRegistrarBancoConta(param.registrarBancoConta);
		helper.setGerarNossoNum(param.gerarNossoNum);
		helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
		helper.setCodUsuLogado(param.codUsuLogado);
		helper.setNomeArquivo(param.nomeArquivo);
		helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
		helper.setTipoTitulo(param.tipoTitulo);

		File arquivoGerado = helper.gerarArquivo(nuFins);
		InspetorHelper.logFormatadorRemessa(param.codLayout);

		result.numeroRemessa = helper.getNumeroRemessa();
		result.nomeArquivo = helper.getNomeArquivo();
		result.arquivoGerado = arquivoGerado;
		result.dataGeracao = helper.getDataGeracaoArquivo();
		// Counts the NUFINs handed to the generator, whether or not each one produced a line.
		result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
		result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());
		return result;
	}

	/**
	 * Union of entry rows ('E') matching the criteria, with any extra FROM tables, and the
	 * alteration and write-off rows ('A','B') of the account. It is ordered by ORDEM and then
	 * DTALTER_RAF. Criteria parameters are bound before the account, matching the placeholder
	 * order. replaceView rewrites ViewFinanceiro. to VGFFREM. in the criteria text.
	 */
	public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView) throws Exception {
		NativeSql sqlVGFFREM = new NativeSql(jdbc);

		sqlVGFFREM.appendSql(" SELECT * FROM (");
		sqlVGFFREM.appendSql("\tSELECT VGFFREM.*");
		sqlVGFFREM.appendSql(" \tFROM VGFFREM  ");

		if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
			sqlVGFFREM.appendSql(compiledCriteria.getFrom());
		}

		sqlVGFFREM.appendSql(" \tWHERE ");
		sqlVGFFREM.appendSql(" \t( ");
		sqlVGFFREM.appendSql("\tVGFFREM.TIPO = 'E' AND ");
		sqlVGFFREM.appendSql((replaceView) ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
		sqlVGFFREM.appendSql(" \t) ");
		sqlVGFFREM.appendSql(" UNION ALL ");
		sqlVGFFREM.appendSql(" \tSELECT VGFFREM.* ");
		sqlVGFFREM.appendSql("\tFROM VGFFREM ");
		sqlVGFFREM.appendSql(" \tWHERE ");
		sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
		sqlVGFFREM.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
		sqlVGFFREM.appendSql(" ) REM ");
		sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");

		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(codConta);
		return sqlVGFFREM;
	}

	/**
	 * Deleted titles of the account that still have an active removal record (TIPO 'X', STATUS
	 * 'A'), with the same ORDEM and DTALTER_RAF columns as the view.
	 */
	public static NativeSql buildSQLFinanceirosExcluidos(JdbcWrapper jdbc, BigDecimal codConta) throws Exception {
		NativeSql sqlTGFFIN_EXC = new NativeSql(jdbc);

		sqlTGFFIN_EXC.appendSql(" SELECT ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
		sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
		sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
		sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
		sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
		sqlTGFFIN_EXC.appendSql(" FROM   ");
		sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
		sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
		sqlTGFFIN_EXC.appendSql(" WHERE ");
		sqlTGFFIN_EXC.appendSql(" \t\t(RAF.STATUS = 'A' AND RAF.TIPO = 'X' ");
		sqlTGFFIN_EXC.appendSql(" \t\tAND TGFFIN_EXC.CODCTABCOINT = ?)");

		sqlTGFFIN_EXC.addParameter(codConta);

		return sqlTGFFIN_EXC;
	}

	/**
	 * Busca pelos totais de entrada e baixa da remessa de acordo com os parâmetros e Criteria.
	 * @param jdbc Conexão com o BD
	 * @param compiledCriteria Critério aplicado na query
	 * @param contaBancaria Conta bancária da remessa
	 * @return Totais da remessa
	 * @throws Exception
	 */
	private static TotaisRemessa getTotais(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria) throws Exception {
		// One aggregate row over the same selection as buildSQLFinanceiros. It counts entries,
		// alterations and write-offs, and sums VLRDESDOB and VLRLIQUIDO for entries and for
		// write-offs. Null sums are read as zero. With no row every total stays zero.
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
			sql.appendSql(" ( ");
			sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
			sql.appendSql(StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."));
			sql.appendSql(" ) ");
			sql.appendSql(" \tOR ");
			sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
			sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(contaBancaria);
			rs = sql.executeQuery();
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
		// A scheduler name, when given, replaces the layout NOMEARQ. A name from either source
		// goes through criarNomeArquivoPorExpressao. Without one the name is INICARQREM, "_", the
		// convenio, "_" only when the convenio is non-zero, the remittance number formatted by
		// stringZero to width 5, and ".REM". For example INICARQREM "CB" with convenio 1234 gives
		// "CB_1234_" followed by the number.
		DynamicVO remessaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		String nomeArq;
		if (nomeArquivoAgendador == null) {
			nomeArq = StringUtils.getEmptyAsNull(remessaVO.asString("NOMEARQ"));
		} else {
			nomeArq = nomeArquivoAgendador;
		}
		if("B".equals(remessaVO.asString("MODULO")) && nomeArq != null) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			nomeArq = new StringBuilder().append(remessaVO.asString("INICARQREM")).append("_").append(convenio).append((convenio.intValue()==0?"":"_")).append(StringUtils.stringZero(numeroRemessa, 5)).append(".REM").toString();
		}
		
		return nomeArq;
	}

	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		// Strips CR and LF and splits off the extension at the last dot, defaulting to ".REM". The
		// base then runs through TextPlainProcessor with the file name variables and static
		// functions. For example "&INICARQREM_&NUMREMESSA.txt" keeps ".txt" and processes
		// "&INICARQREM_&NUMREMESSA". An empty result fails.
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo); InputStream in = null;
		try {
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
			String extensao = ".REM";
			if(nomeArq.indexOf(".") > -1) {
				extensao = nomeArq.substring(nomeArq.lastIndexOf("."));
				nomeArq = nomeArq.substring(0, nomeArq.lastIndexOf("."));
			}
			
			StringBuffer texto = new StringBuffer();
			// The processor receives this fixed first line followed by the name expression.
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
			if(nomeArq == null) {
				throw new Exception(new StringBuilder().append("A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: ").append(nomeArquivo).toString());
			}
			
			texto = new StringBuffer();
			texto.append(nomeArq);
			texto.append(extensao);
			return texto.toString();
		} catch(Exception e) { 
			// Any failure, including the empty-result one, is rethrown as a new Exception carrying
			// only the message text.
			throw new Exception(new StringBuilder().append("Erro ao criar o nome do arquivo de remessa. Veja o erro: ").append(e.getMessage()).toString());
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}

	/**
	 * Variables for the name expression, each as text with null shown as "". The date variables
	 * come from dataGeracaoArquivo, so gerarArquivo must have set it, and it does so before
	 * reserving the number. Account and layout are read again from the database.
	 */
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codContaBancaria});
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});

		SimpleDateFormat sfdd = new SimpleDateFormat("dd");
		SimpleDateFormat sfMM = new SimpleDateFormat("MM");
		SimpleDateFormat sfYYYY = new SimpleDateFormat("yyyy");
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
		variaveis.put("CONVENIO", getValueOrEmpty(contaBancariaVO.asBigDecimal("CONVENIO")));
		variaveis.put("SEQREM", getValueOrEmpty(contaBancariaVO.asBigDecimal("SEQREM")));
		return variaveis;
	}

	/**
	 * Null becomes ""; anything else uses toString, e.g. BigDecimal 17 gives "17".
	 */
	private static String getValueOrEmpty(Object value) throws Exception {
		if(value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Display list of name variables with their "&" expressions, sorted by display name using
	 * String.compareTo, which orders by character code and so is case- and accent-sensitive.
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

	/**
	 * Name, expression and description of one file name variable, as returned by
	 * getVariaveisNomeArquivo.
	 */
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
		/**
		 * gerarArquivoRemessa reads these private fields directly, since the nested class belongs
		 * to the same outer class.
		 */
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
		 * The null check keeps adding safe even though the constructor already creates the list.
		 */
		public void addTitulo(Long titulo) {
			if(titulos == null) {
				titulos = new ArrayList<Long>();
			}
			titulos.add(titulo);
		}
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
	 * Totais da remessa.
	 */
	public static class TotaisRemessa {
		/**
		 * All totals start at zero, so callers get zeros when no query filled them.
		 */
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
	 * Assembles the environment for the file name expression: each map entry becomes a variable,
	 * and the static functions of StringUtils, TimeUtils and PrintModelFunctions are added. build
	 * performs both steps before the builder is handed out.
	 */
	private static class DynamicTextBuilder {
		
		private EnvironmentProcessor environment;
		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;
		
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
		
		private void registryFunctions() throws Exception {
			environment.addStaticFunctions(StringUtils.class);
			environment.addStaticFunctions(TimeUtils.class);
			environment.addStaticFunctions(PrintModelFunctions.class);
		}
		
		
	}
}
