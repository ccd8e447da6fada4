/*
 * Builds a fixed-width remittance file from titles and a configurable layout, and stamps the
 * remittance number and account onto the titles whose lines were written. The static
 * gerarArquivoRemessa gathers title numbers from a filter, a criteria object or an explicit list,
 * configures a fresh instance through its setters and calls gerarArquivo. That method reserves the
 * remittance number, optionally groups titles, walks the layout records in tree order and renders
 * header, detail and trailer lines with an AvaliadorFormula. Line counters, running totals,
 * pending detail records and the open writer are instance fields shared by all rendering methods,
 * so one instance serves one file.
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
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.RegistryInfo;
import com.meldaria.util.StringUtils;
import java.util.Iterator;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.MGEModelException;
import javax.ejb.ObjectNotFoundException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import com.meldaria.util.ExceptionNavigator;
import java.util.Date;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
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

/**
 * Instances keep per-file state. The counters below are advanced by getVariaveis, geraLinha and
 * processaDetail and are only partly reset between lots, so gerarArquivoRemessa builds a new
 * instance for every file.
 */
public class GeracaoRemessaHelper {
	public static final String GERACAO_REMESSA_LOCK_ID = "br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa";

	/**
	 * Matched with find(), so any item whose CAMPO contains TOTALDETALHE in any letter case, such
	 * as an expression adding to it, marks the header as needing a second rendering once the
	 * detail count is known.
	 */
	private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
    /**
     * Client event name for the totals element; gerarArquivoRemessa checks and raises an event
     * under the same literal text.
     */
    private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";
	
	// OBJETOS DWF
	private EntityFacade dwfEntityFacade;
    /**
     * Internal account code. It selects the account record, restricts alteration and write-off
     * rows in the SQL filters, and is written into every registered title.
     */
    private BigDecimal codContaBancaria;
    private BigDecimal codLayout;
    private BigDecimal codUsuLogado;
    /**
     * When still null at gerarArquivo it is summed from VGFFREM; gerarArquivoRemessa sets it
     * beforehand from its own query. getVariaveis unboxes it, so it must be non-null before any
     * line is rendered.
     */
    private BigDecimal valorTotalCheque;
    /**
     * Null means titles keep their own type. A non-null value overwrites CODTIPTIT in
     * registrarRemessa and skips the inactive-type query in gerarArquivo.
     */
    private BigDecimal tipoTitulo;
    /**
     * Reserved by gerarNumeroRemessa before any line is rendered; geraLinha copies it into
     * NUMREMESSA of each title and getVariaveis exposes it as NROREMESSA.
     */
    private BigDecimal numeroRemessa;
    private boolean agruparPagamentos;
    private boolean gerarNossoNum;
    private boolean gerarLinhaDigitavel;
    private boolean registrarBancoConta;
	private boolean validarTipoTituloInativo = true;
    /**
     * Position of the current title within the lot: processaDetail increments it per title and
     * takes it back when the title wrote no line; exposed as NROSEQLOTE.
     */
    private int numLinhaLote;
    /**
     * Running line number exposed as NROSEQUENCIAL. getVariaveis increments it for each rendering
     * attempt, and geraLinha takes it back when a filter item rejects the title.
     */
    private int numLinhaAtual;
    /**
     * Lot number. It starts at 1 in gerarArquivo and advances after each trailer whose lot
     * produced at least one detail line.
     */
    private int numSeqLote;
	/**
	 * Detail lines written in the current lot. geraDetail zeroes it and processaDetail increments
	 * it per written line; it feeds TOTALDETALHE, TOTAL135 and TOTAL01359.
	 */
	private int numTotalDetalhe;
	/**
	 * Incremented by every geraLinha call that passes its filter items, including calls whose line
	 * came out empty. It is never reset here and is exposed as TOTALGERAL.
	 */
	private int numTotalGeral;
	/**
	 * Opened in gerarArquivo on the temporary file and closed after the layout loop; geraLinha
	 * writes to it only while it is open.
	 */
	private BufferedWriter bufWriteArquivo;
    private String nomeArquivo;
    private String nomeArquivoAgendador;
    /**
     * Formula engine shared by all lines; geraLinha rebinds its plain fields and both record types
     * before each line.
     */
    private AvaliadorFormula avaliador;
	// DAOS
	private EntityDAO contaBancariaDAO;
    private EntityDAO viewFinanceiroDAO;
    private DynamicVO contaBancariaVO;
    /**
     * Detail record items waiting for the next trailer, keyed by layout record code. The
     * LinkedHashMap keeps insertion order, so each title's detail lines come out in the order the
     * records appear in the layout.
     */
    private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
    /**
     * Set when a header record references TOTALDETALHE; gerarArquivo then renders that header
     * again after the file is closed and overwrites the first bytes of the file.
     */
    private Collection<DynamicVO> afterProcessHeaderItensRemessa;
    private ProcessorUtils.RegistryInfo regInfoContaBancaria;
    private ProcessorUtils.RegistryInfo regInfoFinanceiro;
	/**
	 * True when the layout numbers remittances with its own SEQINFO. registrarRemessa then links
	 * each title to the LogRemessa row through FinanceiroRemessa.
	 */
	private boolean layoutUtilizaSeqInfor;
    /**
     * NUREM of the LogRemessa row created by gerarNumeroRemessa. It is only set on the SEQINFO
     * path, which is also the only path that reads it.
     */
    private BigDecimal pkLogRemessa;
    /**
     * Date formats shared by getVariaveis, geraLinha and the calculated fields; MMddyyyy puts the
     * month first.
     */
    SimpleDateFormat sdfMMddyyyy;
	SimpleDateFormat sdfddMMyyyy;
    SimpleDateFormat sdfstrddMMyyyy;
    SimpleDateFormat sdfHHmmss;
    SimpleDateFormat sdfddMMyy;
    /**
     * Filter compiled from the caller's criteria. When present, validarTipoTituloInativo checks
     * titles matching it instead of the NUFIN list.
     */
    EntityDAO.CompiledCriteria compiledCriteriaFiltro;
	private JdbcWrapper jdbc;
	/**
	 * Set at the start of gerarArquivo, before gerarNumeroRemessa may build the file name, because
	 * buildVariaveisNomeArquivo formats it into the DHGER variables.
	 */
	private Timestamp dataGeracaoArquivo;

	/**
	 * Needs a database session: inicializaContextoFormula reads the additional-field catalogue and
	 * obtains DAOs while registering the formula types.
	 */
	public GeracaoRemessaHelper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        mapItensRemessa = new LinkedHashMap<>();

        sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
        sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
        sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
        sdfHHmmss = new SimpleDateFormat("HHmmss");
        sdfddMMyy = new SimpleDateFormat("ddMMyy");

		inicializaContextoFormula();
    }
	

	/**
	 * Registers two formula record types: Dados_Gerais over ContaBancaria and Dados_Detalhe over
	 * ViewFinanceiroEDI. addFieldAlias maps an entity path to the alias that formulas use. Its
	 * third argument names the source column or, for derived fields, explains where the value
	 * comes from. Reference fields mark joined paths. Calculated fields derive a value from the
	 * bound record each time they are resolved.
	 */
	private void inicializaContextoFormula() throws Exception {

	    // ---------------------------------------------------------------------
	    // REGISTRY CONTA BANCÁRIA
	    // ---------------------------------------------------------------------
	    regInfoContaBancaria = new RegistryInfo();
	    // Formulas can use INSTRUCAO_1 where the record holds INSTRUCAOI; dotted paths reach
	    // joined entities such as the agency, company or bank.
	    regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
	    regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");
	    regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
	    regInfoContaBancaria.addFieldAlias("DIASPROT", "DIAS_PROTESTO", "TSICTA.DIASPROT");

	    regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");
	    regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA", "NOMEFANTASIA_EMPRESA", "TSIEMP.NOMEFANTASIA");
	    regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAOSOCIAL_EMPRESA", "TSIEMP.RAZAOSOCIAL");
	    regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO", "NOME_BANCO", "TSIBCO.NOMEBCO");

	    // Paths through a relation are also declared as reference fields, each paired with its
	    // source column.
	    regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");
	    regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA", "TSIEMP.NOMEFANTASIA");
	    regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");
	    regInfoContaBancaria.addReferenceField("Banco.NOMEBCO", "TSIBCO.NOMEBCO");

	    // CONVENIO and CODCTABCOINT are declared integer fields, so formulas receive whole numbers
	    // for them.
	    regInfoContaBancaria.addIntegerFields("CONVENIO");
	    regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

	    // CALCULATED FIELDS
	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("CODIGO_AGENCIA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // Agency code without its last character, which DIGITO_AGENCIA returns on
	                    // its own. For "12345" this gives "1234" and "5". Math.max keeps the end
	                    // index at 0 for an empty code, so a null or empty code yields "" for
	                    // both.
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
	                    return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TSIAGE.CODAGE"
	    );

	    // Last character of the agency code. For a one-character code the whole code is the digit
	    // and CODIGO_AGENCIA is empty.
	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("DIGITO_AGENCIA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
	                    return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TSIAGE.CODAGE"
	    );

	    // CONTA and DIGITO_CONTA split CODCTABCO the same way: "987654" becomes "98765" plus "6".
	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("CONTA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
	                    return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
	                }
	            }),
	            "TSICTA.CODCTABCO"
	    );

	    regInfoContaBancaria.addCalculatedField(
	            new CalculatedField("DIGITO_CONTA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
	                    return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
	                }
	            }),
	            "TSICTA.CODCTABCO"
	    );

	    // ---------------------------------------------------------------------
	    // REGISTRY FINANCEIRO
	    // ---------------------------------------------------------------------
	    regInfoFinanceiro = new RegistryInfo();

	    // Campos adicionais parceiro
	    try {
	        // Partner columns flagged as additional in the field catalogue are exposed as
	        // Parceiro.<name> with alias PAR<name>; a column XYZ would be PARXYZ in formulas. A
	        // failed lookup is printed and skipped, so the helper still builds without these
	        // fields.
	        Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(
	                new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'")
	        );
	        Iterator ite = camposAdicionaisParceiro.iterator();
	        while (ite.hasNext()) {
	            DynamicVO campoVO = (DynamicVO) ite.next();
	            regInfoFinanceiro.addFieldAlias(
	                "Parceiro." + campoVO.asString("NOMECAMPO"),
	                "PAR" + campoVO.asString("NOMECAMPO"),
	                "TGFPAR." + campoVO.asString("NOMECAMPO")
	            );
	            regInfoFinanceiro.addReferenceField(
	                "Parceiro." + campoVO.asString("NOMECAMPO"),
	                "TGFPAR." + campoVO.asString("NOMECAMPO")
	            );
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // Campos adicionais financeiro
	    try {
	        // Same for additional financial columns, which get the FIN prefix, e.g. FINXYZ for a
	        // column XYZ.
	        Collection camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(
	                new FinderWrapper("Campo", "this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'")
	        );
	        Iterator ite = camposAdicionaisParceiro.iterator();
	        while (ite.hasNext()) {
	            DynamicVO campoVO = (DynamicVO) ite.next();
	            regInfoFinanceiro.addFieldAlias(
	                "Financeiro." + campoVO.asString("NOMECAMPO"),
	                "FIN" + campoVO.asString("NOMECAMPO"),
	                "TGFFIN." + campoVO.asString("NOMECAMPO")
	            );
	            regInfoFinanceiro.addReferenceField(
	                "Financeiro." + campoVO.asString("NOMECAMPO"),
	                "TGFFIN." + campoVO.asString("NOMECAMPO")
	            );
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // Campos TGFFIN
	    regInfoFinanceiro.addFieldAlias("CODPARC", "CODIGO_PARCEIRO", "TGFFIN.CODPARC");
	    // Plain title columns of the view, each paired with the alias that layout formulas use.
	    regInfoFinanceiro.addFieldAlias("NUFIN", "NUMERO_UNICO_FINANCEIRO", "TGFFIN.NUFIN");
	    regInfoFinanceiro.addFieldAlias("CODEMP", "COD_EMPRESA", "TGFFIN.CODEMP");
	    regInfoFinanceiro.addFieldAlias("NUMDUPL", "NUMERO_DUPLICATA", "TGFFIN.NUMDUPL");
	    regInfoFinanceiro.addFieldAlias("DESDOBDUPL", "DESDOBRAMENTO_DUPLICATA", "TGFFIN.DESDOBDUPL");
	    regInfoFinanceiro.addFieldAlias("NUMNOTA", "NUMERO_NOTA", "TGFFIN.NUMNOTA");
	    regInfoFinanceiro.addFieldAlias("DESDOBRAMENTO", "DESDOBRAMENTO_NOTA", "TGFFIN.DESDOBRAMENTO");
	    regInfoFinanceiro.addFieldAlias("SERIENOTA", "SERIE_NOTA", "TGFFIN.SERIENOTA");
	    regInfoFinanceiro.addFieldAlias("VLRDESDOB", "VALOR_TITULO", "TGFFIN.VLRDESDOB");
	    regInfoFinanceiro.addFieldAlias("VLRBAIXA", "VALOR_BAIXA", "TGFFIN.VLRBAIXA");
	    regInfoFinanceiro.addFieldAlias("DTNEG", "DATA_NEGOCIACAO", "TGFFIN.DTNEG");
	    regInfoFinanceiro.addFieldAlias("DHMOV", "DATA_MOVIMENTO", "TGFFIN.DHMOV");
	    regInfoFinanceiro.addFieldAlias("DTVENC", "DATA_VENCIMENTO", "TGFFIN.DTVENC");
	    regInfoFinanceiro.addFieldAlias("CODTIPOPER", "CODIGO_TOP", "TGFFIN.CODTIPOPER");
	    regInfoFinanceiro.addFieldAlias("CODVEND", "CODIGO_VENDEDOR", "TGFFIN.CODVEND");
	    regInfoFinanceiro.addFieldAlias("CODBCO", "CODIGO_BANCO", "TGFFIN.CODBCO");

	    regInfoFinanceiro.addFieldAlias("VLRJURO", "VALOR_JURO", "TGFFIN.VLRJURO");
	    regInfoFinanceiro.addFieldAlias("VLRVENDOR", "VALOR_VENDOR", "TGFFIN.VLRVENDOR");
	    regInfoFinanceiro.addFieldAlias("VLRDESC", "VALOR_DESCONTO", "TGFFIN.VLRDESC");
	    regInfoFinanceiro.addFieldAlias("VLRMULTA", "VALOR_MULTA", "TGFFIN.VLRMULTA");
	    regInfoFinanceiro.addFieldAlias("TIPMULTA", "TIPO_MULTA", "TGFFIN.TIPMULTA");
	    regInfoFinanceiro.addFieldAlias("TIPJURO", "TIPO_JURO", "TGFFIN.TIPJURO");
	    regInfoFinanceiro.addFieldAlias("RECDESP", "REC_DESP", "TGFFIN.RECDESP");
	    regInfoFinanceiro.addFieldAlias("NUMREMESSA", "NUMERO_REMESSA", "TGFFIN.NUMREMESSA");

	    regInfoFinanceiro.addFieldAlias("VLRLIQUIDO", "VALOR_LIQUIDO", "TGFFIN.VLRLIQUIDO");
	    regInfoFinanceiro.addFieldAlias("VLRIRF", "VALOR_IRF", "TGFFIN.VLRIRF");
	    regInfoFinanceiro.addFieldAlias("VLRINSS", "VALOR_INSS", "TGFFIN.VLRINSS");
	    regInfoFinanceiro.addFieldAlias("VLRISS", "VALOR_ISS", "TGFFIN.VLRISS");
	    regInfoFinanceiro.addFieldAlias("ISSRETIDO", "ISS_RETIDO", "TGFFIN.ISSRETIDO");
	    regInfoFinanceiro.addFieldAlias("VLRCHEQUE", "VALOR_CHEQUE", "TGFFIN.VLRCHEQUE");
	    regInfoFinanceiro.addFieldAlias("VLRMULTANEGOC", "VALOR_MULTA_NEGOCIADA", "TGFFIN.VLRMULTANEGOC");
	    regInfoFinanceiro.addFieldAlias("VLRJUROEMBUT", "VALOR_JURO_EMBUTIDO", "TGFFIN.VLRJUROEMBUT");
	    regInfoFinanceiro.addFieldAlias("VLRMULTAEMBUT", "VALOR_MULTA_EMBUTIDA", "TGFFIN.VLRMULTAEMBUT");
	    regInfoFinanceiro.addFieldAlias("VLRJURONEGOC", "VALOR_JURO_NEGOCIADO", "TGFFIN.VLRJURONEGOC");
	    regInfoFinanceiro.addFieldAlias("VLRMULTALIB", "VALOR_MULTALIB_LIBERADA", "TGFFIN.VLRMULTALIB");
	    regInfoFinanceiro.addFieldAlias("VLRJUROLIB", "VALOR_JURO_LIBERADO", "TGFFIN.VLRJUROLIB");
	    regInfoFinanceiro.addFieldAlias("DESPCART", "DESPESA_CARTORIO", "TGFFIN.DESPCART");
	    regInfoFinanceiro.addFieldAlias("CARTAODESC", "TAXA_ADMINISTRADORA", "TGFFIN.CARTAODESC");
	    regInfoFinanceiro.addFieldAlias("ABATIMENTO", "VALOR_ABATIMENTO", "TGFFIN.ABATIMENTO");
	    regInfoFinanceiro.addFieldAlias("ABATIMENTOCAN", "VALOR_CANCELAMENTO_ABATIMENTO", "TGFFIN.ABATIMENTOCAN");

	    // Campos TGFRAF
	    regInfoFinanceiro.addFieldAlias("CAMPO", "NOME_CAMPO_BD", "TGFRAF.CAMPO");
	    // Change-log columns carried on alteration and exclusion rows;
	    // atualizaRegistroAlteracaoFinanceiro and geraDetail select rows by CAMPO and OCORRENCIA.
	    regInfoFinanceiro.addFieldAlias("OCORRENCIA", "OCORRENCIA", "TGFRAF.OCORRENCIA");
	    regInfoFinanceiro.addFieldAlias("TIPO", "TIPO_OCORRENCIA", "TGFRAF.TIPO");

	    // Campos Parceiro e Empresa
	    regInfoFinanceiro.addFieldAlias("Parceiro.TIPPESSOA", "TIPO_DE_PESSOA", "TGFPAR.TIPPESSOA");
	    // Company, partner and contact data reached through relations; the list below repeats each
	    // path as a reference field.
	    regInfoFinanceiro.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAO_SOCIAL", "TSIEMP.RAZAOSOCIAL");
	    regInfoFinanceiro.addFieldAlias("Empresa.CGC", "CGC_EMPRESA", "TSIEMP.CGC");
	    regInfoFinanceiro.addFieldAlias("Empresa.INSCESTAD", "INSC_ESTADUAL_EMPRESA", "TSIEMP.INSCESTAD");
	    regInfoFinanceiro.addFieldAlias("Empresa.Endereco.NOMEEND", "ENDERECO_EMPRESA", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addFieldAlias("Empresa.NUMEND", "NUMERO_END_EMPRESA", "TSIEMP.NUMEND");
	    regInfoFinanceiro.addFieldAlias("Empresa.COMPLEMENTO", "COMPLEMENTO_END_EMPRESA", "TSIEMP.COMPLEMENTO");
	    regInfoFinanceiro.addFieldAlias("Empresa.Bairro.NOMEBAI", "BAIRRO_EMPRESA", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addFieldAlias("Empresa.Cidade.NOMECID", "CIDADE_EMPRESA", "TSICID.NOMECID");
	    regInfoFinanceiro.addFieldAlias("Empresa.Cidade.UnidadeFederativa.UF", "UF_EMPRESA", "TSIUFS.UF");
	    regInfoFinanceiro.addFieldAlias("Empresa.CEP", "CEP_EMPRESA", "TSIEMP.CEP");
	    regInfoFinanceiro.addFieldAlias("Parceiro.NOMEPARC", "NOME_PARCEIRO", "TGFPAR.NOMEPARC");
	    regInfoFinanceiro.addFieldAlias("Parceiro.RAZAOSOCIAL", "RAZAOSOCIAL_PARCEIRO", "TGFPAR.RAZAOSOCIAL");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CONTACESSO", "CONTACESSO_PARCEIRO", "TGFPAR.CONTACESSO");
	    regInfoFinanceiro.addFieldAlias("Parceiro.TELEFONE", "TELEFONE_PARCEIRO", "TGFPAR.TELEFONE");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CEP", "CEP_PARCEIRO", "TGFPAR.CEP");
	    regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.NOMEEND", "ENDERECO_PARCEIRO", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addFieldAlias("Parceiro.Endereco.TIPO", "TIPO_ENDERECO", "TSIEND.TIPO");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CODEND", "COD_ENDERECO", "TGFPAR.CODEND");
	    regInfoFinanceiro.addFieldAlias("Parceiro.NUMEND", "NUMERO_END_PARCEIRO", "TGFPAR.NUMEND");
	    regInfoFinanceiro.addFieldAlias("Parceiro.COMPLEMENTO", "COMPLEMENTO", "TGFPAR.COMPLEMENTO");
	    regInfoFinanceiro.addFieldAlias("Parceiro.Bairro.NOMEBAI", "BAIRRO_PARCEIRO", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.NOMECID", "CIDADE_PARCEIRO", "TSICID.NOMECID");
	    regInfoFinanceiro.addFieldAlias("Parceiro.Cidade.UnidadeFederativa.UF", "UF_PARCEIRO", "TSIUFS.UF");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CGC_CPF", "CGC_CPF_PARCEIRO", "TGFPAR.CGC_CPF");
	    regInfoFinanceiro.addFieldAlias("Parceiro.IDENTINSCESTAD", "IDENTIFICACAO_PARCEIRO", "TGFPAR.IDENTINSCESTAD");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CODAGE", "CODAGE", "TGFPAR.CODAGE");
	    regInfoFinanceiro.addFieldAlias("Parceiro.CODBCO", "BANCO_PARCEIRO", "TGFPAR.CODBCO");
	    regInfoFinanceiro.addFieldAlias("Parceiro.NOMEAGE", "AGENCIA_PARCEIRO", "TGFPAR.NOMEAGE");
	    regInfoFinanceiro.addFieldAlias("Parceiro.FAX", "FAX_PARCEIRO", "TGFPAR.FAX");
	    regInfoFinanceiro.addFieldAlias("Parceiro.EMAIL", "EMAIL_PARCEIRO", "TGFPAR.EMAIL");
	    regInfoFinanceiro.addFieldAlias("Parceiro.DTCAD", "DTCAD_PARCEIRO", "TGFPAR.DTCAD");

	    // Campos Contato
	    regInfoFinanceiro.addFieldAlias("Contato.APELIDO", "APELIDOCONTATO", "TGFCTT.APELIDO");
	    regInfoFinanceiro.addFieldAlias("Contato.TELEFONE", "TEL_CONTATO", "TGFCTT.TELEFONE");
	    regInfoFinanceiro.addFieldAlias("Contato.RAMAL", "RAMAL_CONTATO", "TGFCTT.RAMAL");
	    regInfoFinanceiro.addFieldAlias("Contato.FAX", "FAX_CONTATO", "TGFCTT.FAX");
	    regInfoFinanceiro.addFieldAlias("Contato.CELULAR", "CELULAR_CONTATO", "TGFCTT.CELULAR");
	    regInfoFinanceiro.addFieldAlias("Contato.TELRESID", "TEL_RESID_CONTATO", "TGFCTT.TELRESID");
	    regInfoFinanceiro.addFieldAlias("Contato.Endereco.TIPO", "TIPO_END_CONTATO", "TSIEND.TIPO");
	    regInfoFinanceiro.addFieldAlias("Contato.Endereco.NOMEEND", "NOME_END_CONTATO", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addFieldAlias("Contato.NUMEND", "NUMERO_END_CONTATO", "TGFCTT.NUMEND");
	    regInfoFinanceiro.addFieldAlias("Contato.COMPLEMENTO", "COMPL_END_CONTATO", "TGFCTT.COMPLEMENTO");
	    regInfoFinanceiro.addFieldAlias("Contato.Bairro.NOMEBAI", "BAIRRO_CONTATO", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addFieldAlias("Contato.Cidade.NOMECID", "CIDADE_CONTATO", "TSICID.NOMECID");
	    regInfoFinanceiro.addFieldAlias("Contato.Cidade.UnidadeFederativa.UF", "UF_CONTATO", "TSIUFS.UF");
	    regInfoFinanceiro.addFieldAlias("Contato.CEP", "CEP_CONTATO", "TGFCTT.CEP");
	    regInfoFinanceiro.addFieldAlias("Contato.CNPJ", "CNPJ_CONTATO", "TGFCTT.CNPJ");
	    regInfoFinanceiro.addFieldAlias("Contato.CPF", "CPF_CONTATO", "TGFCTT.CPF");

	    // Campos Parceiro e Contato (mais)
	    regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR", "AGRUPAR", "TGFPAR.AGRUPAR");
	    regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO", "NOMECONTATO", "TGFCTT.NOMECONTATO");

	    // =========================
	    // REFERENCE FIELDS
	    // =========================
	    regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA", "TGFPAR.TIPPESSOA");
	    // Mirrors the relation paths aliased above, pairing each with its source column.
	    regInfoFinanceiro.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");
	    regInfoFinanceiro.addReferenceField("Empresa.CGC", "TSIEMP.CGC");
	    regInfoFinanceiro.addReferenceField("Empresa.INSCESTAD", "TSIEMP.INSCESTAD");
	    regInfoFinanceiro.addReferenceField("Empresa.Endereco.NOMEEND", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addReferenceField("Empresa.NUMEND", "TSIEMP.NUMEND");
	    regInfoFinanceiro.addReferenceField("Empresa.COMPLEMENTO", "TSIEMP.COMPLEMENTO");
	    regInfoFinanceiro.addReferenceField("Empresa.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addReferenceField("Empresa.Cidade.NOMECID", "TSICID.NOMECID");
	    regInfoFinanceiro.addReferenceField("Empresa.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
	    regInfoFinanceiro.addReferenceField("Empresa.CEP", "TSIEMP.CEP");
	    regInfoFinanceiro.addReferenceField("Parceiro.NOMEPARC", "TGFPAR.NOMEPARC");
	    regInfoFinanceiro.addReferenceField("Parceiro.RAZAOSOCIAL", "TGFPAR.RAZAOSOCIAL");
	    regInfoFinanceiro.addReferenceField("Parceiro.CONTACESSO", "TGFPAR.CONTACESSO");
	    regInfoFinanceiro.addReferenceField("Parceiro.TELEFONE", "TGFPAR.TELEFONE");
	    regInfoFinanceiro.addReferenceField("Parceiro.CEP", "TGFPAR.CEP");
	    regInfoFinanceiro.addReferenceField("Parceiro.Endereco.NOMEEND", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addReferenceField("Parceiro.Endereco.TIPO", "TSIEND.TIPO");
	    regInfoFinanceiro.addReferenceField("Parceiro.CODEND", "TGFPAR.CODEND");
	    regInfoFinanceiro.addReferenceField("Parceiro.NUMEND", "TGFPAR.NUMEND");
	    regInfoFinanceiro.addReferenceField("Parceiro.COMPLEMENTO", "TGFPAR.COMPLEMENTO");
	    regInfoFinanceiro.addReferenceField("Parceiro.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addReferenceField("Parceiro.Cidade.NOMECID", "TSICID.NOMECID");
	    regInfoFinanceiro.addReferenceField("Parceiro.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
	    regInfoFinanceiro.addReferenceField("Parceiro.CGC_CPF", "TGFPAR.CGC_CPF");
	    regInfoFinanceiro.addReferenceField("Parceiro.IDENTINSCESTAD", "TGFPAR.IDENTINSCESTAD");
	    regInfoFinanceiro.addReferenceField("Parceiro.CODAGE", "TGFPAR.CODAGE");
	    regInfoFinanceiro.addReferenceField("Parceiro.CODBCO", "TGFPAR.CODBCO");
	    regInfoFinanceiro.addReferenceField("Parceiro.NOMEAGE", "TGFPAR.NOMEAGE");
	    regInfoFinanceiro.addReferenceField("Parceiro.FAX", "TGFPAR.FAX");
	    regInfoFinanceiro.addReferenceField("Parceiro.EMAIL", "TGFPAR.EMAIL");
	    regInfoFinanceiro.addReferenceField("Parceiro.DTCAD", "TGFPAR.DTCAD");

	    regInfoFinanceiro.addReferenceField("Contato.APELIDO", "TGFCTT.APELIDO");
	    regInfoFinanceiro.addReferenceField("Contato.TELEFONE", "TGFCTT.TELEFONE");
	    regInfoFinanceiro.addReferenceField("Contato.RAMAL", "TGFCTT.RAMAL");
	    regInfoFinanceiro.addReferenceField("Contato.FAX", "TGFCTT.FAX");
	    regInfoFinanceiro.addReferenceField("Contato.CELULAR", "TGFCTT.CELULAR");
	    regInfoFinanceiro.addReferenceField("Contato.TELRESID", "TGFCTT.TELRESID");
	    regInfoFinanceiro.addReferenceField("Contato.Endereco.TIPO", "TSIEND.TIPO");
	    regInfoFinanceiro.addReferenceField("Contato.Endereco.NOMEEND", "TSIEND.NOMEEND");
	    regInfoFinanceiro.addReferenceField("Contato.NUMEND", "TGFCTT.NUMEND");
	    regInfoFinanceiro.addReferenceField("Contato.COMPLEMENTO", "TGFCTT.COMPLEMENTO");
	    regInfoFinanceiro.addReferenceField("Contato.Bairro.NOMEBAI", "TSIBAI.NOMEBAI");
	    regInfoFinanceiro.addReferenceField("Contato.Cidade.NOMECID", "TSICID.NOMECID");
	    regInfoFinanceiro.addReferenceField("Contato.Cidade.UnidadeFederativa.UF", "TSIUFS.UF");
	    regInfoFinanceiro.addReferenceField("Contato.CEP", "TGFCTT.CEP");
	    regInfoFinanceiro.addReferenceField("Contato.CNPJ", "TGFCTT.CNPJ");
	    regInfoFinanceiro.addReferenceField("Contato.CPF", "TGFCTT.CPF");

	    regInfoFinanceiro.addReferenceField("Parceiro.AGRUPAR", "TGFPAR.AGRUPAR");
	    regInfoFinanceiro.addReferenceField("Contato.NOMECONTATO", "TGFPAR.NOMECONTATO");

	    // =======================================================================
	    // CALCULATED FIELDS (FINANCEIRO)
	    // =======================================================================
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("TAMANHO_CGC_CPF", "Integer", new CalculatedField.Resolver() {
	                // Length of the partner's CGC_CPF text as stored, e.g. 11 for an 11-character
	                // document and 0 when it is null.
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
	                }
	            }),
	            "TGFPAR.CGC_CPF"
	    );

	    // COD_AGENCIA_PARCEIRO and DIGITO_AGENCIA_PARCEIRO split the partner's agency code at its
	    // last character, as done for the account's agency.
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COD_AGENCIA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
	                    return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODAGE"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_AGENCIA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
	                    return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODAGE"
	    );

	    // Partner account split: everything but the last character here, and the last character
	    // alone in DIGITO_CONTA_PARCEIRO.
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CONTA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
	                    return strCodCtaBco.substring(0, Math.max(strCodCtaBco.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODCTABCO"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_CONTA_PARCEIRO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
	                    return strCodCtaBco.substring(Math.max(strCodCtaBco.length() - 1, 0));
	                }
	            }),
	            "TGFPAR.CODCTABCO"
	    );

	    // First five characters of the partner's postal code; CEP_PARCEIRO_COMP returns the
	    // remainder. "12345678" gives "12345" and "678"; a 3-character value gives itself and "".
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_PARCEIRO_SEMCOMP", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    return strCep.substring(0, Math.min(strCep.length(), 5));
	                }
	            }),
	            "TGFPAR.CEP"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_PARCEIRO_COMP", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    return strCep.substring(Math.min(strCep.length(), 5), strCep.length());
	                }
	            }),
	            "TGFPAR.CEP"
	    );

	    // NOSSONUM is split like the account fields: the last character goes to
	    // DIGITO_NOSSO_NUMERO and the rest comes here.
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("NOSSO_NUMERO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
	                    return strNossoNum.substring(0, Math.max(strNossoNum.length() - 1, 0));
	                }
	            }),
	            "TGFFIN.NOSSONUM"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DIGITO_NOSSO_NUMERO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
	                    return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
	                }
	            }),
	            "TGFFIN.NOSSONUM"
	    );

	    // Dates are formatted ddMMyyyy, and a null date gives an empty string instead of failing
	    // the line. The _DDMMAA variants below use ddMMyy.
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_NEGOCIACAO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtNeg = vo.asTimestamp("DTNEG");
	                    return (dtNeg == null) ? "" : sdfddMMyyyy.format(dtNeg);
	                }
	            }),
	            "TGFFIN.DTNEG"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_MOVIMENTO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dhMov = vo.asTimestamp("DHMOV");
	                    return (dhMov == null) ? "" : sdfddMMyyyy.format(dhMov);
	                }
	            }),
	            "TGFFIN.DHMOV"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_VENCIMENTO_PADRAO", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtVenc = vo.asTimestamp("DTVENC");
	                    return (dtVenc == null) ? "" : sdfddMMyyyy.format(dtVenc);
	                }
	            }),
	            "TGFFIN.DTVENC"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_NEGOCIACAO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtNeg = vo.asTimestamp("DTNEG");
	                    return (dtNeg == null) ? "" : sdfddMMyy.format(dtNeg);
	                }
	            }),
	            "TGFFIN.DTNEG"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_MOVIMENTO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dhMov = vo.asTimestamp("DHMOV");
	                    return (dhMov == null) ? "" : sdfddMMyy.format(dhMov);
	                }
	            }),
	            "TGFFIN.DHMOV"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("DATA_VENCIMENTO_DDMMAA", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    Timestamp dtVenc = vo.asTimestamp("DTVENC");
	                    return (dtVenc == null) ? "" : sdfddMMyy.format(dtVenc);
	                }
	            }),
	            "TGFFIN.DTVENC"
	    );

	    // Legal-entity partners (TIPPESSOA J) yield the first eight characters of the document,
	    // e.g. "12345678" from "12345678000199". Any other partner yields the whole document, and
	    // shorter text is returned as is.
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("RAIZCGCCPF", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
	                    return ("J".equals(vo.asString("Parceiro.TIPPESSOA")))
	                            ? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
	                            : cgcCpf;
	                }
	            }),
	            "TGFPAR.CGC_CPF"
	    );

	    // =======================================================================
	    // CALCULATED FIELDS ENDEREÇO DE RECEBIMENTO
	    // =======================================================================
	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COD_END_RECEB", "Integer", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    // A zero CODENDRECEB means the partner has no separate receiving address,
	                    // so the partner's own address code is used. The other _RECEB fields below
	                    // follow the same rule for name, type, number, district, city, state,
	                    // postal code and complement.
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asInt("Parceiro.CODEND");
	                    }
	                    return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("ENDERECO_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Endereco.NOMEEND");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
	                }
	            }),
	            "TSIEND.NOMEEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("TIPO_END_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
	                }
	            }),
	            "TSIEND.TIPO"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("NUMERO_END_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("BAIRRO_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Bairro.NOMEBAI");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
	                }
	            }),
	            "TSIBAI.NOMEBAI"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CIDADE_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Cidade.NOMECID");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
	                }
	            }),
	            "TSICID.NOMECID"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("UF_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
	                    }
	                    return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
	                }
	            }),
	            "TSIUFS.UF"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("CEP_RECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP"
	    );

	    regInfoFinanceiro.addCalculatedField(
	            new CalculatedField("COMPLRECEB", "String", new CalculatedField.Resolver() {
	                @Override
	                public Object resolve(DynamicVO vo) {
	                    if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
	                        return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
	                    }
	                    return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
	                }
	            }),
	            "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO"
	    );

	    // Campos Integer
	    regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
	    // NUMERO_NOTA and NUMNOTA are both listed, so the alias and the column name each resolve
	    // to whole numbers.
	    regInfoFinanceiro.addIntegerFields("NUMNOTA");
	    regInfoFinanceiro.addIntegerFields("CODCTABCOINT");

	    // Null strings resolve as empty text for both record types, so string formulas need no
	    // null checks.
	    regInfoContaBancaria.setUseStringNullAsEmpty(true);
	    regInfoFinanceiro.setUseStringNullAsEmpty(true);

	    // ---------------------------------------------------------------------
	    // AVALIADOR
	    // ---------------------------------------------------------------------
	    avaliador = new AvaliadorFormula();
	    // The formula record types are bound to these DAOs here; geraLinha later instantiates the
	    // same type names with the current title and account.
	    contaBancariaDAO = dwfEntityFacade.getDAOInstance("ContaBancaria");
	    viewFinanceiroDAO = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

	    avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
	    avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);

	    // Makes the static and instance functions of the evaluator available to layout
	    // expressions.
	    avaliador.registryAllStaticFunctions();
	    avaliador.registryAllInstanceFunctions();

	    avaliador.setUseEqualsResolver(true);
	}

	public void setContaBancaria(BigDecimal conta) {
		this.codContaBancaria = conta;
	}

	/**
	 * A non-null value stops gerarArquivo from recomputing the cheque total.
	 */
	public void setValorTotalCheque(BigDecimal valor) {
		this.valorTotalCheque = valor;
	}

	/**
	 * Also switches validarTipoTituloInativo from the NUFIN list to the filter-based query.
	 */
	public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
		this.compiledCriteriaFiltro = valor;
	}

	public AvaliadorFormula getAvaliador() {
		return this.avaliador;
	}

	public void setCodLayout(BigDecimal layout) {
		this.codLayout = layout;
	}

	public void setCodUsuLogado(BigDecimal codUsu) {
		this.codUsuLogado = codUsu;
	}

	public void setAgruparPagamentos(boolean agrupar) {
		this.agruparPagamentos = agrupar;
	}

	public void setRegistrarBancoConta(boolean registrar) {
		this.registrarBancoConta = registrar;
	}

	public void setGerarNossoNum(boolean gerar) {
		this.gerarNossoNum = gerar;
	}

	public void setGerarLinhaDigitavel(boolean gerar) {
		this.gerarLinhaDigitavel = gerar;
	}

	/**
	 * Only a non-null type is validated: an inactive type aborts with the registered error. Null
	 * is accepted and leaves each title's own type in place.
	 */
	public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception {
		if (tipoTitulo != null) {
			DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
					new Object[] { tipoTitulo });
			if ("N".equals(titVO.asString("ATIVO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00727",
						new Exception("Tipo de t\u00edtulo '" + titVO.asInt("CODTIPTIT") + "-"
								+ titVO.asString("DESCRTIPTIT") + "' n\u00e3o est\u00e1 ativo."));
			}
		}
		this.tipoTitulo = tipoTitulo;
	}

	/**
	 * Reserves the next remittance number from one of three counters: the layout's SEQINFO, or the
	 * account's SEQREM2 or SEQREM, each with a wrap limit. Either the stored procedure advances
	 * the counter, when the parameter asks for it, or gerarProximoNro reads it and this method
	 * writes the new value back through the entity. Only the SEQINFO path logs the remittance in
	 * LogRemessa and fixes the file name early.
	 */
	private void gerarNumeroRemessa() throws Exception {
		PersistentLocalEntity contaRemessaEntity = null;
		DynamicVO contaRemessaVO = null;
		PersistentLocalEntity persistentLocalContaBancaria = this.dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria",
				new Object[] { this.codContaBancaria });
		DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();
		boolean stpNumRemessa = MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");
		// A non-zero CODCTABCOINTREM points to another account that owns the counters, so both
		// accounts draw from one sequence; otherwise the account itself is used.
		if (contaBancariaVO.asInt("CODCTABCOINTREM") != 0) {
			contaRemessaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria",
					new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINTREM") });
			contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
		} else {
			contaRemessaEntity = persistentLocalContaBancaria;
			contaRemessaVO = contaBancariaVO;
		}
		PersistentLocalEntity formatadorRemessaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa",
				new Object[] { "B", this.codLayout });
		DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();
		// Remembered because registrarRemessa links titles to the log row only on this path.
		this.layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));
		if (this.layoutUtilizaSeqInfor) {
			if (stpNumRemessa) {
				// The procedure receives the where clause as text, so the layout code is
				// concatenated rather than bound.
				this.numeroRemessa = gerarProximoNroStp("TSIREM", "SEQINFO", null, "MODULO = 'B' AND CODIGO = " + this.codLayout);
			} else {
				// PK0 and PK1 bind in array order: module B, then the layout code.
				this.numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1",
						new Object[] { "B", this.codLayout });
				formatadorRemessaVO.setProperty("SEQINFO", this.numeroRemessa);
				formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
			}
			// The log row needs the file name now. buildNomeArquivo can read numeroRemessa here
			// because it was just assigned.
			if (this.nomeArquivo == null) {
				this.nomeArquivo = buildNomeArquivo();
			}
			DynamicVO logRemessaVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");
			logRemessaVO.setProperty("NUREMESSA", this.numeroRemessa);
			logRemessaVO.setProperty("CODLAYOUT", this.codLayout);
			logRemessaVO.setProperty("CODUSU", this.codUsuLogado);
			logRemessaVO.setProperty("ARQUIVO", this.nomeArquivo);
			logRemessaVO.setProperty("CODCTABCOINT", this.codContaBancaria);
			// Creates the log row and keeps its generated NUREM for the FinanceiroRemessa links.
			this.pkLogRemessa = ((DynamicVO) this.dwfEntityFacade.createEntity("LogRemessa",
					(EntityVO) logRemessaVO).getValueObject()).asBigDecimal("NUREM");
		} else if ("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT"))) {
			if (stpNumRemessa) {
				this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = "
						+ contaRemessaVO.asBigDecimal("CODCTABCOINT"));
			} else {
				this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0",
						new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
				contaRemessaVO.setProperty("SEQREM2", this.numeroRemessa);
				contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
			}
		} else if (stpNumRemessa) {
			this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = "
					+ contaRemessaVO.asBigDecimal("CODCTABCOINT"));
		} else {
			this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0",
					new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
			contaRemessaVO.setProperty("SEQREM", this.numeroRemessa);
			contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
		}
	}

	/**
	 * Reads field + 1 under a row lock and applies the wrap limit. It does not write the value
	 * back, so callers persist it through the entity. Dialect 0 is treated as Oracle and gets FOR
	 * UPDATE OF; any other dialect gets the WITH(UPDLOCK,HOLDLOCK) table hint. A missing row
	 * raises an error.
	 */
	private BigDecimal gerarProximoNro(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where,
			Object[] params) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean ehOracle = jdbc.getDialect() == 0;
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ").appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
					.appendSql(nomeCampoLimite != null ? ("," + nomeCampoLimite) : "")
					.appendSql(" FROM ").appendSql(nomeTabela);
			if (!ehOracle) {
				sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			}
			sql.appendSql(" WHERE ").appendSql(where);
			if (ehOracle) {
				sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
			}
			// Named parameters PK0, PK1 and so on must match the placeholders in the where clause,
			// in array order.
			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("PK" + i, params[i]);
			}
			rset = sql.executeQuery();
			long proxNro = 0L;
			long limite = 0L;
			if (rset.next()) {
				proxNro = rset.getLong("PROX");
				if (nomeCampoLimite != null) {
					limite = rset.getLong(nomeCampoLimite);
					// A limit of 0 is read as 999. Example: SEQREM 999 and REMFINAL 0 give PROX
					// 1000, which is above 999, so the number wraps to 1; SEQREM 42 with REMFINAL
					// 500 gives 43. Without a limit column there is no wrap.
					if (limite == 0L) {
						limite = 999L;
					}
				}
				if ((nomeCampoLimite != null) && (proxNro > limite)) {
					proxNro = 1L;
				}
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00728",
						new Exception("Registro n\u00e3o encontrado para gerar pr\u00f3ximo nro. de remessa: tabela = '"
								+ nomeTabela));
			}
			return BigDecimal.valueOf(proxNro);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the procedure in an autonomous transaction, so the counter increment commits apart from
	 * the caller's transaction. The anonymous body cannot assign a local variable, so the number
	 * travels out through the FinalWrapper.
	 */
	private static BigDecimal gerarProximoNroStpSQLServer(final String nomeTabela, final String nomeCampo,
			final String nomeCampoLimite, final String where) throws Exception {
		final FinalWrapper<BigDecimal> result = new FinalWrapper();
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					result.setWrapperReference(GeracaoRemessaHelper.gerarProximoNroStpCall(nomeTabela, nomeCampo,
							nomeCampoLimite, where, jdbc));

					return result;
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
		return (BigDecimal) result.getWrapperReference();
	}

	/**
	 * Public entry point that serializes callers under a named ResourceLock and then calls
	 * STP_KEYGEN_NUMREMESSA. For dialect 0 it calls directly on a new session; for other dialects
	 * it calls inside an autonomous transaction. The lock and the session are released in finally,
	 * so a failed call releases them too.
	 */
	public static BigDecimal gerarProximoNroStp(String nomeTabela, String nomeCampo, String nomeCampoLimite,
			String where) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		ResourceLock.LockHandle lock = null;
		try {
			lock = ResourceLock.getLock("GeracaoRemessaHelper.gerarProximoNroStp");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if (jdbc.getDialect() == 0) {
				result = gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc);
			} else {
				result = gerarProximoNroStpSQLServer(nomeTabela, nomeCampo, nomeCampoLimite, where);
			}
			return result;
		} finally {
			if (lock != null) {
				lock.release();
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal gerarProximoNroStpCall(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, JdbcWrapper conn) throws Exception {
		CallableStatement cstmt = null;
		try {
			// Parameters are field, limit field, table and where clause; the next number comes
			// back in the output parameter registered as NUMERIC (java.sql.Types 2).
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_NUMREMESSA(?,?,?,?,?)}");
			// Timeout in seconds from the sw.stp.keygen.timeout.secs system property, default 120;
			// zero or a negative value leaves the driver default. A non-numeric value throws
			// NumberFormatException.
			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
			if (timeout > 0) {
				cstmt.setQueryTimeout(timeout);
			}
			cstmt.setString(1, nomeCampo);
			cstmt.setString(2, nomeCampoLimite);
			cstmt.setString(3, nomeTabela);
			cstmt.setString(4, where);
			cstmt.registerOutParameter(5, 2);
			cstmt.execute();
			BigDecimal proxNro = cstmt.getBigDecimal(5);
			// The result is cut to a whole number through longValue, so 12.7 would come back as
			// 12; null stays null.
			return proxNro == null ? null : BigDecimal.valueOf(proxNro.longValue());
		} catch (SQLException et) {
			// Code 0 with SQLState HY008, or code 1013 with state 72000, is treated as the
			// statement being cancelled by the timeout and is rethrown with a retry message; other
			// SQL errors pass through unchanged.
			boolean timedout = ((et.getErrorCode() == 0) && "HY008".equals(et.getSQLState())) || ((et.getErrorCode() == 1013) && "72000".equals(et.getSQLState()));
			if (timedout) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E00729",
						new SQLException("Geração do Nro de Remessa para '" + nomeCampo + "' demorou muito.\n Por favor, tente novamente.", et));

			}
			throw et;
		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void setNomeArquivo(String nome) {
		this.nomeArquivo = nome;
	}

	public void setNomeArquivoAgendador(String nome) {
		this.nomeArquivoAgendador = nome;
	}

	public String getNomeArquivo() {
		return this.nomeArquivo;
	}

	public BigDecimal getNumeroRemessa() {
		return this.numeroRemessa;
	}

	public Timestamp getDataGeracaoArquivo() {
		return this.dataGeracaoArquivo;
	}

	/**
	 * Sums VLRCHEQUE of the given titles in VGFFREM. The total starts at zero, so a null SUM from
	 * no matching rows leaves zero.
	 */
	private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo)
			throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			this.valorTotalCheque = BigDecimal.ZERO;
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(VLRCHEQUE) FROM VGFFREM WHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			rs = sql.executeQuery();
			if (rs.next()) {
				this.valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Aborts with the first inactive title type found. With a compiled filter it checks entry rows
	 * matching the filter plus alteration and write-off rows of this account; without one, it
	 * checks the NUFIN list.
	 */
	private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
			sql.appendSql(" FROM VGFFREM, ");
			sql.appendSql("   TGFTIT TIT ");
			// The filter's extra FROM tables are appended only when the compiled filter has any.
			if ((this.compiledCriteriaFiltro != null) && (StringUtils.getEmptyAsNull(this.compiledCriteriaFiltro.getFrom()) != null)) {
				sql.appendSql(this.compiledCriteriaFiltro.getFrom());
			}
			sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
			sql.appendSql("   AND TIT.ATIVO = 'N'");
			if (this.compiledCriteriaFiltro != null) {
				sql.appendSql(" AND ( ");
				sql.appendSql(" ( ");
				sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
				// The filter is compiled against ViewFinanceiro, so its column prefixes are
				// rewritten to VGFFREM to fit this query.
				sql.appendSql(StringUtils.replaceString(this.compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
				sql.appendSql(" ) ");
				sql.appendSql(" \tOR ");
				sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
				sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) ");
				// Bind order follows the text: filter parameters first, then the account for the
				// A/B branch.
				sql.addParameter(this.compiledCriteriaFiltro.getParams());
				sql.addParameter(this.codContaBancaria);
			} else {
				sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			}
			rs = sql.executeQuery();
			if (rs.next())

			{
				throw (Exception) SKError.registry(
						TSLevel.ERROR, "CORE_E00730",
						new Exception("Tipo de t\u00edtulo '"
								+ rs.getInt("CODTIPTIT") + "-"
								+ rs.getString("DESCRTIPTIT")
								+ "' n\u00e3o est\u00e1 ativo."));
			}
		} finally

		{
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Produces the remittance as a temporary file and needs codContaBancaria and codLayout to be
	 * set first. The generation date and number are fixed first because file naming and every
	 * rendered line read them. Grouping replaces the title list before any line is rendered.
	 * Records are then rendered in layout order, and the header is rewritten last when it needs
	 * final totals.
	 */
	public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		
	    // Puts this flag into the Jape session; it is never removed here, so it stays for the rest
	    // of the session.
	    JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);
		dataGeracaoArquivo = TimeUtils.getNow();
		Map<String, Double> totalizadores = new HashMap<String, Double>();
		
	    // Keys must be view field names, because processaDetail adds tituloVO.asDouble(key) to
	    // each entry. getVariaveis exposes them as VALORTOTAL, VALORTOTALLIQUIDO, TOTALJURO,
	    // TOTALDESCONTO, TOTALMULTA and TOTALCHEQUE.
	    totalizadores.put("VLRDESDOB", 0.0);
	    totalizadores.put("VLRLIQUIDO", 0.0);
	    totalizadores.put("VLRJURO", 0.0);
	    totalizadores.put("VLRDESC", 0.0);
	    totalizadores.put("VLRMULTA", 0.0);
	    totalizadores.put("VLRCHEQUE", 0.0);
	    
		numSeqLote = 1;
		contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBancaria);
		Collection<DynamicVO> titAgrupados = new ArrayList<DynamicVO>();
		Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap<BigDecimal, Collection<BigDecimal>>();
		// Must run before any line, since getVariaveis unboxes numeroRemessa and buildNomeArquivo
		// uses it.
		gerarNumeroRemessa();
		
		if (valorTotalCheque == null) {
			somaValorTotalCheque(titulosGeracaoArquivo);
		}
		
		// A forced tipoTitulo replaces each title's type in registrarRemessa. Titles are therefore
		// checked for inactive types only when no type is forced and the caller left validation
		// on.
		if ((tipoTitulo == null) && (validarTipoTituloInativo)) {
			validarTipoTituloInativo(titulosGeracaoArquivo);
		}
		
		// A name without any dot gets .REM appended, so ARQ becomes ARQ.REM; a name with a dot
		// anywhere is kept.
		if ((nomeArquivo != null) && (nomeArquivo.indexOf(".") == -1)) {
			nomeArquivo = (nomeArquivo + ".REM");
		}
		
		boolean agrupTitReceita = ((Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi")).booleanValue();
		// Payment grouping takes precedence over the receivables parameter. Either way
		// titAgrupados becomes non-empty, and agrupamentos maps each group head NUFIN to its other
		// members; a non-empty titAgrupados switches geraDetail and geraHeaderTrailler to the
		// grouped list.
		if (agruparPagamentos) {
			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO finVO = getViewFinanceiroEDIVO(nuFin);
				titAgrupados.add(finVO);
			}
			agruparPagamentos(titAgrupados, agrupamentos);
		} else if (agrupTitReceita) {
			for (Long nuFin : titulosGeracaoArquivo) {
				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[] { BigDecimal.valueOf(nuFin.longValue()) }));
				// A title with any change record cannot be grouped, so receivables grouping is
				// refused for the whole run.
				if (!finRegAltFins.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00731", new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!"));
				}
				
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin.longValue()));
				titAgrupados.add(finVO);
			}
			agruparRecebimentos(titAgrupados, agrupamentos);
		}
		
		// Per title, the changed columns to send. It is only filled when no grouping is active,
		// and only then can geraDetail take the edited path.
		Map<Long, Collection<String>> financeirosEditados = new HashMap<Long, Collection<String>>();
		if (!agruparPagamentos && !agrupTitReceita) {
			getFinEditados(titulosGeracaoArquivo, financeirosEditados);
		}
		
		Collection<DynamicVO> remessas = new ArrayList<DynamicVO>();
		// Flattens the layout tree depth-first into the order in which records are written.
		getRemessas(codLayout, remessas);
		
		// One more than the number of detail records collected since the last trailer. A
		// non-analytic record met while it is 1 is a header; one met while it is above 1 is a
		// trailer, which first writes the details. For records H, D1, D2, T: H writes the header,
		// D1 and D2 raise it to 3, and T writes every title's details and the trailer, then resets
		// it to 1.
		int qtdTitulos = 1;
		Object ocorrenciaEntrada = null; 
		// An entry occurrence code configured for the account goes into the Jape session;
		// geraLinha copies it into OCORRENCIA of entry titles.
		ocorrenciaEntrada =
			    NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF",
			        "CODCTABCOINT = ?", new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT") },
			        this.dwfEntityFacade.getJdbcWrapper());
		 if (ocorrenciaEntrada != null)
		 JapeSession.putProperty(
	 	        "br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
		
		// Still null here only when the SEQINFO path did not build the name and the caller gave
		// none.
		if (nomeArquivo == null) {
			nomeArquivo = buildNomeArquivo();
		}
		
		// Created in the service's temporary folder, or in the default temp directory when there
		// is no service context; deleteOnExit removes it when the JVM stops.
		File arquivo = File.createTempFile("remessaBancaria", ".REM", getTempFolder());
		
		arquivo.deleteOnExit();
		bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
		
		// One finder is reused for every record; only its argument changes.
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");
		for (DynamicVO remessaVO : remessas) {
			
			finderItemRemessa.setFinderArguments(new Object[] { remessaVO.asBigDecimal("CODIGO") });
			Collection<DynamicVO> itensRemessa = this.dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
			
			// Item widths must add up to the record's TAMREGISTRO, because each item is padded or
			// cut to its own width. For example, items of 200 and 38 against a TAMREGISTRO of 240
			// raise an error.
			int tamanhoRegistro = 0;
			for (DynamicVO itemVO : itensRemessa) {
				tamanhoRegistro += itemVO.asInt("TAMANHO");
			}
			if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00732", new Exception(String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", new Object[] { remessaVO.asBigDecimal("CODIGO").toString() })));
			}
			
			boolean gerouDetalhe;
			if ("N".equals(remessaVO.asString("ANALITICO"))) {
				if (qtdTitulos == 1) {
					// The header uses the first title that yields a line; processHeaderItemRemessa
					// then keeps its items if they reference TOTALDETALHE.
					geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
					processHeaderItemRemessa(itensRemessa);
				} else {
					// Counters restart before the lot's details, so detail lines are numbered from
					// 1 and the trailer takes the next number.
					numLinhaAtual = 0;
					numLinhaLote = 0;
					gerouDetalhe = geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
					geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
					// The lot number moves on only when the lot wrote a detail, so an empty lot
					// does not use up a number.
					if (gerouDetalhe) {
						++numSeqLote;
					}
					numLinhaAtual = 0;
					numLinhaLote = 0;
					qtdTitulos = 1;
					// Cleared so the next lot collects its own detail records.
					mapItensRemessa.clear();
					continue;
				}
			} else {
				// Analytic records are not written now. They wait for the next non-analytic
				// record, which renders them for every title.
				mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa);
				++qtdTitulos;
			}
		}
		// The writer is closed before the header rewrite, which opens the file separately.
		bufWriteArquivo.flush();
		bufWriteArquivo.close();
		
		// Only layouts whose header referenced TOTALDETALHE are rendered a second time.
		if (afterProcessHeaderItensRemessa != null) {
			gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
		}
		
		return arquivo;
	}

	/**
	 * Null lets File.createTempFile fall back to the default temporary directory.
	 */
	private File getTempFolder() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			return ctx.getTempFolder();
		}
		return null;
	}

	/* Remembers header items that depend on detail totals, so the header can be rewritten at the end. */
	private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
		for (DynamicVO itemVO : itensRemessa) {
			String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));
			if (!campo.isEmpty()) {
				Matcher mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);
				// find() also matches the word inside longer expressions; the first matching item
				// is enough to keep the whole header.
				if (mCamposTotalizadores.find()) {
					afterProcessHeaderItensRemessa = itensRemessa;
					break;
				}
			}
		}
	}

	/* Overwrites the first line of the file with the header built from the final totals. */
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo) throws Exception {
		RandomAccessFile dataOut = null;
		try {
			dataOut = new RandomAccessFile(arquivo, "rw");
			// Rendered with writeFile false so nothing is appended. It uses the same titles, with
			// the totals and counters as they stand at the end of the file.
			String linha = geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, afterProcessHeaderItensRemessa, false);
			if (linha != null) {
				// Overwrites from position 0 with the line's bytes in the platform default
				// charset; only that many bytes are replaced and the rest of the file stays.
				dataOut.seek(0L);
				dataOut.write(linha.getBytes());
			}
		} finally {
			dataOut.close();
		}
	}

	/**
	 * Depth-first pre-order by CODIGO over active module B records, so a parent comes before its
	 * children. If the layout has children 10 and 20, and 10 has child 11, the result is 10, 11,
	 * 20.
	 */
	private void getRemessas(BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa", "this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[] { codLayout });
		finderRemessas.setOrderBy("this.CODIGO");
		Collection<DynamicVO> layoutRemessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if (!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}
	}

	/**
	 * Groups payment titles so that each group becomes one detail. The key holds due date,
	 * document root, partner bank data, interest, fine and ISS settings and the digitable line.
	 * Partners not flagged AGRUPAR also carry their NUFIN, so they never join a group. Each
	 * multi-title group gets NOSSONUM PG plus the first member's NUFIN, saved to every member, and
	 * the first member's VO carries the summed amounts. Receivables, settled titles and already
	 * grouped titles are refused.
	 */
	private void agruparPagamentos(Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		Map<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>>();
		for (DynamicVO tituloVO : titulos) {
			boolean agrupar = "S".equals(tituloVO.asString("Parceiro.AGRUPAR"));
			if (tituloVO.asInt("RECDESP") == 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00733", new Exception("Não preparado para agrupar contas a receber."));
			}
			if (tituloVO.asTimestamp("DHBAIXA") != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00734", new Exception("Não preparado para agrupar títulos baixados."));
			}
			// PG-prefixed numbers are what this method writes, so a title carrying one was grouped
			// in an earlier run.
			if (StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00735", new Exception("Não preparado para agrupar títulos já agrupados."));
			}
			
			GeracaoRemessaHelper.TituloPagamento titulo = new GeracaoRemessaHelper.TituloPagamento();
			titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
			// Legal-entity partners group by the first eight characters of their document; other
			// partners use an empty root, so only the remaining fields separate them.
			titulo.setRaizCgcCpf("J".equals(tituloVO.asString("Parceiro.TIPPESSOA")) ? StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : "");
			titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
			titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
			titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(
					StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
			titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
			titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
			titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
			titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
			titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
			titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
			titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));
			titulo.setLinhaDigitavel(tituloVO.asString("LINHADIGITAVEL"));
			if (!agrupar) {
				titulo.setNufin(tituloVO.asBigDecimal("NUFIN"));
			}
			// The hash is cached, so it must be computed after every setter and before the key is
			// used in the map.
			titulo.calculaHashCode();
			
			if (mapGruposTitulos.containsKey(titulo)) {
				mapGruposTitulos.get(titulo).add(tituloVO);
				// The stored key holds nufinPai and the probe does not, so the matching stored key
				// is looked up to find the group head.
				for (GeracaoRemessaHelper.TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
					if (tituloPai.equals(titulo)) {
						((Collection<BigDecimal>) agrupamentos.get(tituloPai.getNufinPai())).add(tituloVO.asBigDecimal("NUFIN"));
						break;
					}
				}
			} else {
				// The first title of a new key becomes the group head; agrupamentos gets an empty
				// list that later receives only the other members' NUFINs.
				Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
				collectionPersistent.add(tituloVO);
				titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));
				mapGruposTitulos.put(titulo, collectionPersistent);
				agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());
			}
		}
		
		if (mapGruposTitulos.size() != 0) {
			String nossoNum = null;
			// The input list is replaced by one VO per group.
			titulos.clear();
			for (Map.Entry<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {
				DynamicVO tituloVO = entry.getValue().iterator().next();
				if (entry.getValue().size() > 1) {
					// Amounts are summed as doubles over every member, the head included, and
					// written back to the head VO as BigDecimal.
					double totalVlrDesdob = 0.0;
					double totalVlrMulta = 0.0;
					double totalVlrJuro = 0.0;
					double totalVlrVendor = 0.0;
					double totalVlrDesc = 0.0;
					double totalVlrIrf = 0.0;
					double totalVlrIss = 0.0;
					double totalVlrInss = 0.0;
					double totalVlrMultaEmbut = 0.0;
					double totalVlrJuroEmbut = 0.0;
					double totalVlrMultaNegoc = 0.0;
					double totalVlrJuroNegoc = 0.0;
					double totalVlrMultaLib = 0.0;
					double totalVlrJuroLib = 0.0;
					double totalDescpCart = 0.0;
					double totalCartaoDesc = 0.0;					
					double totalVlrLiquido = 0.0;
					
					// For a head with NUFIN 5001 the shared number is PG5001.
					nossoNum = "PG" + tituloVO.asBigDecimal("NUFIN").toString();
					for (DynamicVO finVO : entry.getValue()) {
						totalVlrDesdob += finVO.asDouble("VLRDESDOB");
						totalVlrMulta += finVO.asDouble("VLRMULTA");
						totalVlrJuro += finVO.asDouble("VLRJURO");
						totalVlrVendor += finVO.asDouble("VLRVENDOR");
						totalVlrDesc += finVO.asDouble("VLRDESC");
						totalVlrIrf += finVO.asDouble("VLRIRF");
						totalVlrIss += finVO.asDouble("VLRISS");
						totalVlrInss += finVO.asDouble("VLRINSS");
						totalVlrMultaEmbut += finVO.asDouble("VLRMULTAEMBUT");
						totalVlrJuroEmbut += finVO.asDouble("VLRJUROEMBUT");
						totalVlrMultaNegoc += finVO.asDouble("VLRMULTANEGOC");
						totalVlrJuroNegoc += finVO.asDouble("VLRJURONEGOC");
						totalVlrMultaLib += finVO.asDouble("VLRMULTALIB");
						totalVlrJuroLib += finVO.asDouble("VLRJUROLIB");
						totalDescpCart += finVO.asDouble("DESPCART");
						totalCartaoDesc += finVO.asDouble("CARTAODESC");
						totalVlrLiquido += finVO.asDouble("VLRLIQUIDO");
						
						// Every member, the head included, gets the shared number saved to its
						// Financeiro row.
						atualizaNossoNum(nossoNum, finVO.asBigDecimal("NUFIN"));
					}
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
				}
				// Single-title groups pass through unchanged.
				titulos.add(tituloVO);
			}
		}
	}

	/***
	 * Agrupa os títulos de recebimento: - Agrupa por: CPF/CNPJ até a raiz
	 * (8 posições), Vencimento, Banco, Agência, Conta do Cliente, Nosso número,
	 * Linha digitável e Código de barras. Sempre que achar grupo soma os valores de:
	 * Valor desdobramento, Multa, Juros, Multa negociada, Juros negociado, Multa
	 * liberada, Juros liberado, Valor Vendor, Valor desconto, Valor IRF, Valor ISS,
	 * Valor INSS, Multa Embutida, Juros Embutido, Desp Cart, Desconto do Cartão e
	 * Valor Líquido. Se não achar, coloca o próprio registro como grupo. Por fim, a
	 * lista dos títulos para gerar o arquivo recebe os títulos agrupados, seguidos
	 * dos pagamentos.
	 ***/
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
			// The SQL file is read relative to this class and returns the NUFINs grouped with the
			// given title. The statement is reused across titles with a new NUFIN bound each time.
			queTitulosAgrupados = new NativeSql(jdbc, getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
			queTitulosAgrupados.setReuseStatements(true);
			for (DynamicVO tituloVO : titulos) {
				boolean isPresent = false;
				// Pagamentos não devem ser agrupados
				if (tituloVO.asInt("RECDESP") == -1) {
					titPagamentos.add(tituloVO);
					continue;
				} else {
					// Já foram processados, não executar novamente
					for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
						if (nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
							isPresent = true;
							break;
						}
					}
				}
				if (!isPresent) {
					Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();
					queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
					ResultSet rsTitulosAgrupados = null;
					try {
						rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
						while (rsTitulosAgrupados.next()) {
							listaNufinAgrupados.add(rsTitulosAgrupados.getBigDecimal(1));
							listaNufinAgrupadosProcessados.add(rsTitulosAgrupados.getBigDecimal(1));
						}
					} finally {
						JdbcUtils.closeResultSet(rsTitulosAgrupados);
					}
					// A title with no related titles forms its own candidate group.
					if (listaNufinAgrupados.isEmpty()) {
						listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
					}
					for (BigDecimal nufin : listaNufinAgrupados) {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
								nufin);
						TituloRecebimento tituloRecebimento = new TituloRecebimento();
						String cgcCpf = StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF"));
						tituloRecebimento
								.setRaizCgcCpf("J".equals(finVO.asString("Parceiro.TIPPESSOA"))
										? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
										: "");
						tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
						tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
						tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
						tituloRecebimento.setContaParceiro(StringUtils
								.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0,
										Math.max(
												StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO"))
														.length() - 1,
												0)));
						tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
						tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
						tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
						tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
						tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
						tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
						tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
						// Empty strings become null, so that empty and missing values compare
						// equal in TituloRecebimento.equals.
						tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
						tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
						tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));
						tituloRecebimento.calculaHashCode();
						addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos);
					}
				}
			}
			// Substitui a lista original pelos grupos encontrados
			titulos.clear();
			// Groups come out in HashMap iteration order, not input order, followed by the
			// payments in input order.
			titulos.addAll(mapGruposTitulos.values());
			// Insere os pagamentos
			for (DynamicVO titutoVO : titPagamentos) {
				titulos.add(titutoVO);
			}

		} finally {
			NativeSql.releaseResources(queTitulosAgrupados);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The first VO seen for a key is the group head and absorbs the amounts of later ones in
	 * place, with null counting as zero: a head at 100 and a later title at 50 in VLRDESDOB leave
	 * 150. Each later NUFIN is appended to the head's entry in agrupamentos.
	 */
	private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos,
			TituloRecebimento tituloRecebimento, DynamicVO tituloVONew,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) {
		DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);
		if (tituloVO != null) {
			// Soma valores
			tituloVO.setProperty("VLRDESDOB",
					tituloVO.asBigDecimalOrZero("VLRDESDOB").add(tituloVONew.asBigDecimalOrZero("VLRDESDOB")));
			tituloVO.setProperty("VLRMULTA",
					tituloVO.asBigDecimalOrZero("VLRMULTA").add(tituloVONew.asBigDecimalOrZero("VLRMULTA")));
			tituloVO.setProperty("VLRJURO",
					tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVONew.asBigDecimalOrZero("VLRJURO")));
			tituloVO.setProperty("VLRVENDOR",
					tituloVO.asBigDecimalOrZero("VLRVENDOR").add(tituloVONew.asBigDecimalOrZero("VLRVENDOR")));
			tituloVO.setProperty("VLRDESC",
					tituloVO.asBigDecimalOrZero("VLRDESC").add(tituloVONew.asBigDecimalOrZero("VLRDESC")));
			tituloVO.setProperty("VLRIRF",
					tituloVO.asBigDecimalOrZero("VLRIRF").add(tituloVONew.asBigDecimalOrZero("VLRIRF")));
			tituloVO.setProperty("VLRISS",
					tituloVO.asBigDecimalOrZero("VLRISS").add(tituloVONew.asBigDecimalOrZero("VLRISS")));
			tituloVO.setProperty("VLRINSS",
					tituloVO.asBigDecimalOrZero("VLRINSS").add(tituloVONew.asBigDecimalOrZero("VLRINSS")));
			tituloVO.setProperty("VLRMULTAEMBUT",
					tituloVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRMULTAEMBUT")));
			tituloVO.setProperty("VLRJUROEMBUT",
					tituloVO.asBigDecimalOrZero("VLRJUROEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRJUROEMBUT")));
			tituloVO.setProperty("VLRMULTANEGOC",
					tituloVO.asBigDecimalOrZero("VLRMULTANEGOC").add(tituloVONew.asBigDecimalOrZero("VLRMULTANEGOC")));
			tituloVO.setProperty("VLRJURONEGOC",
					tituloVO.asBigDecimalOrZero("VLRJURONEGOC").add(tituloVONew.asBigDecimalOrZero("VLRJURONEGOC")));
			tituloVO.setProperty("VLRMULTALIB",
					tituloVO.asBigDecimalOrZero("VLRMULTALIB").add(tituloVONew.asBigDecimalOrZero("VLRMULTALIB")));
			tituloVO.setProperty("VLRJUROLIB",
					tituloVO.asBigDecimalOrZero("VLRJUROLIB").add(tituloVONew.asBigDecimalOrZero("VLRJUROLIB")));
			tituloVO.setProperty("DESPCART",
					tituloVO.asBigDecimalOrZero("DESPCART").add(tituloVONew.asBigDecimalOrZero("DESPCART")));
			tituloVO.setProperty("CARTAODESC",
					tituloVO.asBigDecimalOrZero("CARTAODESC").add(tituloVONew.asBigDecimalOrZero("CARTAODESC")));
			tituloVO.setProperty("VLRLIQUIDO",
					tituloVO.asBigDecimalOrZero("VLRLIQUIDO").add(tituloVONew.asBigDecimalOrZero("VLRLIQUIDO")));
			agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));
		} else {
			agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<>());
			mapGruposTitulos.put(tituloRecebimento, tituloVONew);
		}
	}

	/**
	 * Overload that also writes the line to the file.
	 */
	private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
		return geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa, true);
	}

	/**
	 * Renders one header or trailer line from the first title that passes the record's filter
	 * items, using the grouped list when it is non-empty and otherwise each NUFIN. Each attempt
	 * runs getVariaveis, so NROSEQUENCIAL advances, and geraLinha takes it back on rejection.
	 * Returns null when no title yields a line.
	 */
	private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile)
			throws Exception {
		String linha = null;
		if (titAgrupados.isEmpty()) { // Genérico, usa o primeiro título que gerar linha
			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);
				VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
				linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
				if (linha != null) {
					break;
				}
			}
		} else {
			for (DynamicVO tituloVO : titAgrupados) {
				VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
				linha = geraLinha(itensRemessa, variaveis, tituloVO, writeFile);
				if (linha != null) {
					break;
				}
			}
		}
		return linha;
	}

	/**
	 * Copies every DAO field present in the result set into the VO. findColumn throws SQLException
	 * for an absent column, and that property is set to null instead.
	 */
	public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao)
			throws Exception {
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) it.next()).getValue();

			String name = epd.getField().getName();
			try {
				rsVGFFREM.findColumn(name);
				viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
			} catch (SQLException e) {
				viewFinVO.setProperty(name, null);
			}
		}
	}

	/**
	 * Loads title rows from ViewFinanceiroEDI by NUFIN or by finder. When the view has no row, the
	 * ObjectNotFoundException path reads deleted titles from TGFFIN_EXC joined to their exclusion
	 * records (TIPO X) and builds VOs from those columns, so excluded titles can still be
	 * rendered.
	 */
	private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
		Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();
		try {
			// A NUFIN takes precedence over the finder.
			if (nuFin != null) {
				DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
						new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
				
				titulos.add(tituloVO);

			} else {
				if (finder == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00738", new MGEModelException(
							"Para buscar as remessas \u00e9 necess\u00e1rio informar um NUFIN ou um Finder."));
				}
				titulos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// An empty finder result is turned into ObjectNotFoundException so that it reaches
				// the excluded-title fallback below.
				if (titulos.size() == 0) {
					throw (ObjectNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00739",
							new ObjectNotFoundException());
				}
			}

		} catch (ObjectNotFoundException e) {
			NativeSql sqlTGFFIN_EXC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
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
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

			if (nuFin != null) {
				sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
				sqlTGFFIN_EXC.addParameter(nuFin);
			} else {
				if (finder == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00736", new MGEModelException(
							"Para buscar as remessas \u00e9 necess\u00e1rio informar um nuFin ou um finder."));
				}
				// The finder path also requires an active exclusion record. VGFFREM.CAMPO is
				// rewritten to RAF.CAMPO first, and the general VGFFREM. to TGFFIN_EXC. rewrite
				// runs second, so the change-record column is not redirected to the excluded
				// table.
				sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
				sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.CAMPO", "RAF.CAMPO")
						.replace("VGFFREM.", "TGFFIN_EXC."));

				// Finder values are bound in their own order, after the fixed text above.
				for (Object o : finder.getValues()) {

					sqlTGFFIN_EXC.addParameter(o);
				}
			}
			ResultSet rsTGFFIN_EXC = null;
			try {			
				EntityDAO dao = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");
				Map fields = dao.getSQLProvider().getAllFieldsByName();
				rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();
				if (rsTGFFIN_EXC.next()) {
					do {
						DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ViewFinanceiroEDI");
						
						// Transient properties let the VO hold change-record columns such as
						// CAMPO, OCORRENCIA and DTALTER_RAF that the entity does not declare.
						tituloVO.setAceptTransientProperties(true);
						buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
						dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);
						
						titulos.add(tituloVO);
					} while (rsTGFFIN_EXC.next());
				} else {
					// No excluded row either, so the title is reported as not found.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00737",
							new MGEModelException("Financeiro n\u00e3o encontrado"));
				}

			} finally {
				NativeSql.releaseResources(sqlTGFFIN_EXC);
				JdbcUtils.closeResultSet(rsTGFFIN_EXC);
			}
		}
		return titulos;
	}

	/**
	 * First row of the lookup by NUFIN; the excluded-title fallback can return several rows, one
	 * per exclusion record.
	 */
	private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
		Collection<DynamicVO> finVOs = getViewFinanceiroEDIVOs(nuFin, null);
		DynamicVO finVO = ((ArrayList<DynamicVO>) finVOs).get(0);
		return finVO;
	}

	/**
	 * Loads the Financeiro entity and saves NOSSONUM through it.
	 */
	private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();

		financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);
		persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);
	}

																						// global

	private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
		// Builds the plain variables for one line and advances NROSEQUENCIAL. Totals are read as
		// they stand, so a header rendered before the details sees zeros and a trailer sees the
		// lot's sums. TOTAL135 and TOTAL01359 are the detail count plus 2 and plus 4, so 10
		// details give 12 and 14.
		VariaveisFormula variaveis = new VariaveisFormula();

		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

		numLinhaAtual++;

		variaveis.NROREMESSA = numeroRemessa.intValue();
		variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
		variaveis.NROSEQUENCIAL = numLinhaAtual;
		variaveis.NROSEQLOTE = numLinhaLote;
		variaveis.SEQUENCIALOTE = numSeqLote;
		variaveis.TOTALDETALHE = numTotalDetalhe;
		variaveis.TOTAL135 = numTotalDetalhe + 2;
		variaveis.TOTAL01359 = numTotalDetalhe + 4;
		variaveis.TOTALGERAL = numTotalGeral;
		// These dates use MMddyyyy, unlike the ddMMyyyy calculated fields.
		variaveis.DATAVENCIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
		variaveis.DATANEGOCIAÇÃO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
		variaveis.DATAMOVIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));
		variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
				tituloVO.asString("Parceiro.Endereco.NOMEEND"), tituloVO.asString("Parceiro.NUMEND"),
				tituloVO.asString("Parceiro.COMPLEMENTO"), tituloVO.asBigDecimal("Parceiro.CODEND"));

		String tipoEndReceb = null;
		String endReceb = null;
		String strNumEndReceb = null;
		String complReceb = null;
		BigDecimal codEndReceb = null;

		// The receiving address replaces the partner's own address when CODENDRECEB is non-zero,
		// matching the _RECEB calculated fields.
		if (tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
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

		variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
		variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
		variaveis.TOTALJURO = totalizadores.get("VLRJURO");
		variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");
		variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
		variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
		// Unboxed, so valorTotalCheque must be set; gerarArquivo ensures that before rendering.
		variaveis.TOTALVALORCHEQUE = valorTotalCheque.doubleValue();
		// Daily interest rate parameter, zero when unset, exposed both as text and as a number.
		variaveis.PERCENTUALDEJURO = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).toString();
		variaveis.PERCJURO = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
		// Layouts end a record by placing FIMLINHA as an item, which adds CR LF.
		variaveis.FIMLINHA = "\r\n";
		variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATE = sdfstrddMMyyyy.format(dataHoraAtual);

		return variaveis;
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO)
			throws Exception {
		return geraLinha(itensRemessa, variaveis, tituloVO, true);
	}

	/**
	 * Renders one line by evaluating each layout item. SEQUENCIA -2 items run side-effect
	 * expressions, -1 items are filters that can reject the title, and the rest are evaluated,
	 * formatted and padded or cut to TAMANHO. Returns null for a rejected title, which is neither
	 * written nor counted in TOTALGERAL, and for an empty line.
	 */
	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO,
			boolean writeFile) throws Exception {
		String linha = "";
		String strValor = "";
		Object valor = null;
		String campo = null;
		String tipo;
		int qtdDecimais = 0;
		int tamanho;
		boolean useFormulaCompatibility;

		// The title carries the number so that formulas reading NUMERO_REMESSA see the current
		// remittance.
		tituloVO.setProperty("NUMREMESSA", numeroRemessa);

		// Entry rows get the account's entry occurrence code, or null when none was stored in the
		// session.
		if ("E".equals(tituloVO.asString("TIPO"))) {
			tituloVO.setProperty("OCORRENCIA",
					JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
		}

		// Rebinds the variables and both records so this line's formulas see the current title and
		// account.
		avaliador.setPlainFields(variaveis, VariaveisFormula.class);
		avaliador.instantiateType("Dados_Detalhe", viewFinanceiroDAO, tituloVO, regInfoFinanceiro);
		avaliador.instantiateType("Dados_Gerais", contaBancariaDAO, contaBancariaVO, regInfoContaBancaria);

		for (DynamicVO itemRemessaVO : itensRemessa) {
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				// Ampersands are stripped, so &NROREMESSA is evaluated as NROREMESSA. Each
				// semicolon-separated expression is evaluated and its errors are ignored.
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : ((String) campo).split(";")) {
						try {
							avaliador.avalia(expressao);
						} catch (Exception e) {
							// não faz nada.
						}
					}
				}
				continue;
			} else if (itemRemessaVO.asInt("SEQUENCIA") == -1) {
				// A filter item must evaluate to a Boolean. True continues; false rejects the
				// title and undoes the NROSEQUENCIAL increment made by getVariaveis.
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				try {
					valor = avaliador.avalia(campo.toUpperCase());
				} catch (Exception e) {
					throw (Exception) SKError
							.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
											+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				if (!(valor instanceof Boolean)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00741",
							new Exception(
									"O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: "
											+ itemRemessaVO.asBigDecimal("CODIGO")));
				}

				if (((Boolean) valor).booleanValue()) {
					continue;
				} else {
					numLinhaAtual--;
					return null;
				}
			}

			campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
			tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));
			useFormulaCompatibility = !"E".equals(tipo);
			// A bare number of ten or more digits gets an L suffix, the Java long-literal form,
			// because ten digits can exceed int: 12345678901 becomes 12345678901L.
			Pattern p = Pattern.compile("^[0-9]{10,}$");
			Matcher m = p.matcher(campo);

			if (m.matches()) {
				campo = campo + "L";
			}

			// FIMLINHATRIMRIGHT is handled here rather than by the evaluator: trailing spaces
			// already on the line are removed and CR LF is added.
			if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
				linha = StringUtils.rtrim(linha) + "\r\n";
				continue;
			}

			try {
				// Compatibility mode is off only for items of type E.
				valor = avaliador.avalia(campo.toUpperCase(), Boolean.valueOf(useFormulaCompatibility));
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
						new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
								+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
			}

			qtdDecimais = itemRemessaVO.asInt("QTDDEC");

			if (valor == null) {
				strValor = "";
			} else if (valor instanceof Number) {
				// Rounded half-up (mode 4) to QTDDEC places with the dot removed: 123.456 with 2
				// decimals gives 12346, and with 0 decimals gives 123.
				strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
			} else if (valor instanceof String) {
				// Text in the form dd/MM/yy or dd/MM/yyyy loses its slashes through
				// preProcessaTexto; Date values are formatted ddMMyyyy.
				strValor = preProcessaTexto(valor.toString());
			} else if (valor instanceof Date) {
				strValor = sdfddMMyyyy.format(valor);
			}

			tamanho = itemRemessaVO.asInt("TAMANHO");

			// Shorter values are padded: TIPO A, C or F with leading zeros, E with trailing
			// spaces, and any other type with leading spaces. For TAMANHO 5, 42 of type A gives
			// 00042, and AB of type E gives AB followed by three spaces. indexOf also matches an
			// empty TIPO, which is therefore zero-padded.
			if (strValor.length() < tamanho) {
				if ("A-C-F".indexOf(tipo) > -1) {
					strValor = StringUtils.padl(strValor, tamanho, '0');
				} else if ("E".equals(tipo)) {
					strValor = StringUtils.padr(strValor, tamanho, ' ');
				} else {
					strValor = StringUtils.padl(strValor, tamanho, ' ');
				}
			} else if (strValor.length() > tamanho) {
				// Longer values keep their leftmost TAMANHO characters.
				strValor = strValor.substring(0, tamanho);
			}

			linha += strValor;
		}

		// An empty line is reported as null, so callers treat the title as having produced no
		// line.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			linha = null;
		}

		if ((linha != null) && writeFile) {
			bufWriteArquivo.write(linha);
		}

		numTotalGeral++;

		return linha;
	}

	/**
	 * Only whole-string matches with a two-digit day and month and a two- or four-digit year are
	 * changed; other text passes through.
	 */
	private String preProcessaTexto(String value) {
		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
		Matcher m = p.matcher(value);

		if (m.matches()) {
			value = m.group(1) + m.group(2) + m.group(3);
		}

		return value;
	}

	/**
	 * Formats an address into at most 37 characters by cutting the street name, keeping type,
	 * number and complement whole. With type RUA, number 10 and no complement, the fixed parts
	 * take 8 characters, leaving 29 for the street. A zero or null code gives an empty string.
	 */
	private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
		StringBuffer strEndereco = new StringBuffer();

		if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
			String strTipo = StringUtils.getNullAsEmpty(tipo).trim()
					+ (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
			String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "")
					+ StringUtils.getNullAsEmpty(nroEnd).trim();
			String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "")
					+ StringUtils.getNullAsEmpty(compl).trim();
			int restanteEndereco = Math
					.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);

			strEndereco.append(strTipo)
					.append(endereco.substring(0, Math.min(endereco.length(), restanteEndereco))).append(strNro)
					.append(strCompl);
		}

		return strEndereco.toString();
	}

	/**
	 * Works only on entry rows of receivables. When asked, it fills a missing NOSSONUM through
	 * BoletoHelper, then fills a missing digitable line and bar code once a NOSSONUM exists. Both
	 * values are set on the view row and saved to Financeiro; the view row is updated first, so
	 * one call can create both.
	 */
	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;

		if ("E".equals(tituloVO.asString("TIPO"))) {
			if (gerarNossoNum) {
				if ((tituloVO.asInt("RECDESP") == 1)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null)) {
					persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
							tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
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
					persistentFinanceiro.setValueObject(financeiroVO);
				}
			}

			if (gerarLinhaDigitavel) {
				if ((tituloVO.asInt("RECDESP") == 1)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null)) {
					BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
					BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();

					// Reuses the entity loaded for NOSSONUM, whose value object already carries
					// the new number.
					if (persistentFinanceiro == null) {
						persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
								tituloVO.asBigDecimal("NUFIN"));
					}

					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

					infoBoleto.setContaBancariaVO(contaBancariaVO);
					infoBoleto.setFinVO(financeiroVO);

					BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);

					String strLinDig = boleto.getLinhaDigitavel();
					String strCodBarra = boleto.getCodBarra();

					tituloVO.setProperty("LINHADIGITAVEL", strLinDig);
					tituloVO.setProperty("CODIGOBARRA", strCodBarra);
					financeiroVO.setProperty("LINHADIGITAVEL", strLinDig);
					financeiroVO.setProperty("CODIGOBARRA", strCodBarra);
					persistentFinanceiro.setValueObject(financeiroVO);
				}
			}
		}
	}

	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception {
		return processaDetail(tituloVO, totalizadores, null);
	}

	/**
	 * Renders every collected detail record for one title. If at least one line was written, it
	 * adds the title's amounts into the lot totals and registers the title, plus the other members
	 * of its group, in the remittance; otherwise it undoes the lot position. Returns whether any
	 * line was written.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		boolean result = false;

		// Runs before rendering so that the lines can carry the newly generated NOSSONUM and
		// digitable line.
		geraNossoNumLinhaDigitavel(tituloVO);

		numLinhaLote++;

		boolean gravouDetalhe = false;

		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet()) {
			// Variables are rebuilt per record, so NROSEQUENCIAL advances for each detail line of
			// the title.
			VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
			boolean gerouLinha = geraLinha(entry.getValue(), variaveis, tituloVO) != null;

			if (gerouLinha) {
				result = true;
				gravouDetalhe = true;
				numTotalDetalhe = numTotalDetalhe + 1;
			}
		}

		if (gravouDetalhe) {
			Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry<String, Double> entry = ite.next();

				// Adds the title's value for each key: VLRDESDOB at 100.0 plus a title of 50.5
				// becomes 150.5. For a group head these are the summed group amounts.
				entry.setValue(entry.getValue().doubleValue() + tituloVO.asDouble(entry.getKey()));
			}

            registrarRemessa(tituloVO);
            
            // Group members have no lines of their own but are registered under the same
            // remittance.
            if (agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null){
                for (BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN"))){
                    DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
                    registrarRemessa(tituloVOFilho);
                }
            }
		} else {
			numLinhaLote = numLinhaLote - 1;
		}

		return result;

	}

	/**
	 * Stamps the remittance on a title that is not an exclusion row. STP_SET_GERANDO_REMESSA is
	 * called with S before the updates and with N in finally, so the flag is cleared even when an
	 * update fails. On the SEQINFO path the title is linked to the log row, then account, number
	 * and optionally bank and title type are saved on Financeiro.
	 */
	private void registrarRemessa(DynamicVO tituloVO) throws Exception{
		if (!("X".equals(tituloVO.asString("TIPO")))) {
		    JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		    jdbc.openSession();
		    String nomeProc = "STP_SET_GERANDO_REMESSA";

		    CallableStatement callStpSetGerandoRemessa = jdbc.getConnection()
		        .prepareCall("{call " + nomeProc + "(?)}");
		    try {
		        callStpSetGerandoRemessa.setString(1, "S");
		        callStpSetGerandoRemessa.execute();

		        // An existing link is looked up first, so a title registered twice is linked only
		        // once.
		        if (layoutUtilizaSeqInfor) {
		            Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(
		                    new FinderWrapper("FinanceiroRemessa", "this.NUREM = ? AND this.NUFIN = ?", new Object[] { pkLogRemessa, tituloVO.asBigDecimal("NUFIN") }));
		            if (financeirosRemessa.isEmpty()) {
		                DynamicVO financeiroRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
		                financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
		                financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
		                dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO) financeiroRemessaVO);
		            }
		        }                        

		        // Update failures are swallowed only for accounts whose CLASSE occurs in the text
		        // X-Z; for other accounts they propagate.
		        try {
		            PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
		            DynamicVO financeiroPersistentVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		            financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
		            financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa);

		            if (registrarBancoConta) {
		                financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
		            }                  
		            if (tipoTitulo != null) {
		                financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
		            }
		            // Set to FALSE in the Jape session before saving and left that way afterwards.
		            JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);

		            persistentLocalFinanceiro.setValueObject(financeiroPersistentVO);
		        } catch (Exception e) {
		            if ("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1) {
		                throw e;
		            }
		        }
		    } finally {
		        callStpSetGerandoRemessa.setString(1, "N");
		        callStpSetGerandoRemessa.execute();
		        callStpSetGerandoRemessa.close();
		    }

		}
	}

	/**
	 * Public fields bound by setPlainFields, so layout formulas refer to them by field name;
	 * renaming a field breaks every layout that uses it.
	 */
	public static class VariaveisFormula {
		// Variáveis utilziadas no modo de geração de remessa a partir de
		// fórmulas.

		public Integer	NROREMESSA;
		public Integer	NROSEQUENCIAL;
		public Integer	NROSEQLOTE;
		public Integer	SEQUENCIALOTE;
		public Integer	TOTALDETALHE;
		public Integer	TOTAL135;
		public Integer	TOTAL01359;
		public Integer	TOTALGERAL;
		public Integer	CARTEIRA;
		public String	ENDERECO;
		public String	ENDERECORECEB;
		public String	DATAVENCIMENTO;
		public String	DATANEGOCIAÇÃO;
		public String	DATAMOVIMENTO;
		public String	PERCENTUALDEJURO;
		public String	FIMLINHA;
		/**
		 * Never assigned; geraLinha handles the FIMLINHATRIMRIGHT item itself before evaluation.
		 */
		public String	FIMLINHATRIMRIGHT;
		public String	DATAATUALPADRAO;
		public String	DATAATUAL;
		public String	HORAATUAL;

		public Double	PERCJURO;
		public Double	VALORTOTAL;
		public Double	VALORTOTALLIQUIDO;
		public Double	TOTALJURO;
		public Double	TOTALDESCONTO;
		public Double	TOTALMULTA;
		public Double	TOTALCHEQUE;
		public Double	TOTALVALORCHEQUE;
		public String	DATE;
	}

	/**
	 * Grouping key for payments. hashCode returns the value cached by calculaHashCode, which must
	 * run after all setters. nufinPai is left out of both equality and hash and only records the
	 * group head.
	 */
	private class TituloPagamento {
		private BigDecimal nufin;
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
		private String linhaDigitavel;
		private int hashCode;

		/**
		 * Two keys match on due date (day only), document root, bank, agency, account, agency
		 * name, digitable line and NUFIN, with a null NUFIN counting as zero. Fine, interest and
		 * ISS types are compared only when the other title's amount is non-zero.
		 */
		public boolean equals(Object obj) {
			TituloPagamento titulo = (TituloPagamento) obj;
			return(
					TimeUtils.compareOnlyDates(titulo.getDataVencimento(), dataVencimento) == 0
					&& titulo.getRaizCgcCpf().equals(raizCgcCpf)
					&& titulo.getBancoParceiro().intValue()==bancoParceiro.intValue()
					&& titulo.getStrCodAge().equals(strCodAge)
					&& titulo.getContaParceiro().equals(contaParceiro)
					&& titulo.getAgenciaParceiro().equals(agenciaParceiro)
					&& (
						(titulo.getValorMulta().doubleValue()==0||tipoMulta.equals(titulo.getTipoMulta()))
					)
					&& (
						(titulo.getValorJuro().doubleValue()==0||tipoJuro.equals(titulo.getTipoJuro()))
					)
					&& (
						(titulo.getValorIss().doubleValue()==0||issRetido.equals(titulo.getIssRetido()))

					)
					&& (
							StringUtils.getNullAsEmpty(linhaDigitavel).equals(
							StringUtils.getNullAsEmpty(titulo.getLinhaDigitavel()))
					)
					&& BigDecimalUtil.getValueOrZero(nufin).compareTo(
							BigDecimalUtil.getValueOrZero(titulo.getNufin()))==0
			);
		}

		public int hashCode() {
			return hashCode;
		}

		/**
		 * Hash of all key fields joined with colons, amounts included; null fields appear as the
		 * text null.
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos);
			strBuffer.append(valorMulta).append(doisPontos);
			strBuffer.append(valorJuro).append(doisPontos);
			strBuffer.append(valorIss).append(doisPontos);
			strBuffer.append(dataVencimento).append(doisPontos);
			strBuffer.append(raizCgcCpf).append(doisPontos);
			strBuffer.append(strCodAge).append(doisPontos);
			strBuffer.append(contaParceiro).append(doisPontos);
			strBuffer.append(agenciaParceiro).append(doisPontos);
			strBuffer.append(tipoMulta).append(doisPontos);
			strBuffer.append(tipoJuro).append(doisPontos);
			strBuffer.append(issRetido).append(doisPontos);
			strBuffer.append(linhaDigitavel).append(doisPontos);
			strBuffer.append(nufin);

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

		public void setNufinPai(BigDecimal nuFinPai)
		{
			this.nufinPai = nuFinPai;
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

		public String getLinhaDigitavel()
		{
		    return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel)
		{
			this.linhaDigitavel = linhaDigitavel;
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

		public BigDecimal getNufin()
		{
		    return nufin;
		}

		public void setNufin(BigDecimal nufin)
		{
			this.nufin = nufin;
		}


	}

	/**
	 * Grouping key for receivables: equal keys share document root, bank, agency, account, agency
	 * name, NOSSONUM, digitable line and bar code. Due date and amounts are stored but not
	 * compared.
	 */
	private class TituloRecebimento {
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

		/**
		 * Each field is compared allowing nulls: both null, or equal strings or BigDecimals, pass,
		 * and any other pair returns false. BigDecimal.equals also compares scale, so 1.0 and 1.00
		 * differ.
		 */
		public boolean equals(Object obj) {
			TituloRecebimento titulo = (TituloRecebimento) obj;
			if(
					(titulo.getRaizCgcCpf() == null && raizCgcCpf != null) ||
					(titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf))
			) { return false; }
			if(
					(titulo.getBancoParceiro() == null && bancoParceiro != null) ||
					(titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro))
			) { return false; }
			if(
					(titulo.getStrCodAge() == null && strCodAge != null) ||
					(titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge))
			) { return false; }
			if(
					(titulo.getContaParceiro() == null && contaParceiro != null) ||
					(titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro))
			) { return false; }
			if(
					(titulo.getAgenciaParceiro() == null && agenciaParceiro != null) ||
					(titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro))
			) { return false; }
			if(
					(titulo.getNossoNumero() == null && nossoNum != null) ||
					(titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum))
			) { return false; }
			if(
					(titulo.getLinhaDigitavel() == null && linhaDigitavel != null) ||
					(titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel))
			) { return false; }
			if(
					(titulo.getCodigoBarra() == null && codigoBarra != null) ||
					(titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra))
			) { return false; }

			return(true);
		}

		public int hashCode() {
			return hashCode;
		}

		/**
		 * Hashes the same eight fields that equals compares, joined with colons.
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos);
			strBuffer.append(raizCgcCpf).append(doisPontos);
			strBuffer.append(strCodAge).append(doisPontos);
			strBuffer.append(contaParceiro).append(doisPontos);
			strBuffer.append(agenciaParceiro).append(doisPontos);
			strBuffer.append(nossoNum).append(doisPontos);
			strBuffer.append(linhaDigitavel).append(doisPontos);
			strBuffer.append(codigoBarra);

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

		public String getNossoNumero() {
			return nossoNum;
		}

		public void setNossoNum(String nossoNum) {
			this.nossoNum = nossoNum;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getCodigoBarra() {
			return codigoBarra;
		}

		public void setCodigoBarra(String codigoBarra) {
			this.codigoBarra = codigoBarra;
		}

	}

	/**
	 * Marks the title's active change records for its CAMPO and OCORRENCIA as sent in this
	 * remittance. Records of non-entry rows get STATUS E, alteration rows also record the value
	 * sent, and every matched record gets NUREMESSA.
	 */
	private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO)
			throws Exception {
        if(tituloVO.asString("CAMPO") != null && (
				!StringUtils.isEmpty(tituloVO.asString("OCORRENCIA")))
		){
			Collection registrosAlteracaoFinanceiro = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A' AND this.OCORRENCIA = ?", new Object[]{tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO"), tituloVO.asString("OCORRENCIA")}));
			Iterator ite = registrosAlteracaoFinanceiro.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro.getValueObject();

				if (!"E".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))) {
					registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
				}

				if (
					"A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))
					&& StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO")) != null
					) {

					// Reads the changed column by name from the view row and stores it as text:
					// integers and other numbers as written, dates as yyyy-MM-dd HH:mm:ss, and
					// anything else through String.valueOf.
					Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));

					if (objValorEnviado != null) {
						String valorEnviado = null;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						if (objValorEnviado instanceof Integer) {
							valorEnviado = String.valueOf(((Integer)objValorEnviado).intValue());
						} else if (objValorEnviado instanceof Number) {
							valorEnviado = ((Number)objValorEnviado).toString();
						} else if (objValorEnviado instanceof Timestamp || objValorEnviado instanceof Date) {
							valorEnviado = sdf.format(objValorEnviado);
						} else {
							valorEnviado = String.valueOf(objValorEnviado);
						}

						registrosAlteracaoFinanceiroVO.setProperty("VALORENVIADO", valorEnviado);
					}
				}

				registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", this.numeroRemessa);

				persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
			}
		}
	}

	/**
	 * For each title, lists the changed columns to send, in DTALTER order, from its active
	 * alteration records; a title without such records gets a single space. A title missing from
	 * the view is looked up among excluded ones, and an unknown NUFIN raises an error. Payments
	 * (RECDESP -1) are left out of the map.
	 */
	private void getFinEditados(Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados)
			throws Exception {
		for(Long nuFin : titulosGeracaoArquivo){

			BigDecimal recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?", new Object[]{nuFin}, this.dwfEntityFacade.getJdbcWrapper() );
			if (recdesp == null)
				recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?", new Object[]{nuFin}, this.dwfEntityFacade.getJdbcWrapper() );
			if (recdesp == null)
		    	throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00742", 
		    			new MGEModelException("Financeiro Nro Único " + nuFin+" não encontrado"));

			if (recdesp.intValue() == -1) {
				continue;
        	}
	
				FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'", new Object[]{BigDecimal.valueOf(nuFin.longValue())});
				finder.setOrderBy("this.DTALTER");

				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

				Collection<String> campos = new ArrayList<String>();

				if (finRegAltFins.isEmpty()) {
					campos.add(" ");
					financeirosEditados.put(nuFin, campos);

				} else {
					// The list is put in the map before the loop, so the adds below land in the
					// mapped list.
					financeirosEditados.put(nuFin, campos);

					for (DynamicVO finRegAltFinVO : finRegAltFins) {
						campos = (Collection) financeirosEditados.get(nuFin);
						if (campos == null) {
							campos = new ArrayList<String>();
						}
						campos.add(finRegAltFinVO.asString("CAMPO"));

					}
				}
			}


		Iterator ite = financeirosEditados.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Long nuFin = (Long) entry.getKey();
			Collection campos = (Collection) entry.getValue();

			Iterator ite2 = campos.iterator();

			while (ite2.hasNext()) {
				String campo = ((String) ite2.next()).trim();
			}
		}
	}

	/**
	 * Renders the detail lines of one lot and reports whether any was written. Totals and the
	 * detail count restart per lot. Grouped titles take the first branch. Otherwise the edited
	 * map, when non-empty, drives one row per changed column, and the plain NUFIN list is used
	 * only when the map is empty.
	 */
	private boolean geraDetail(Map<String, Double> totalizadores,
                               Collection<DynamicVO> titAgrupados,
                               Collection<Long> titulosGeracaoArquivo,
                               Map<Long, Collection<String>> financeirosEditados,
                               Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception {
		boolean result = false;

		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
            entry.setValue(0.0D);
		}

		this.numTotalDetalhe = 0;

		if (titAgrupados.isEmpty()) {
			// On the edited path only the NUFINs present in the map are rendered.
			if (financeirosEditados.isEmpty()) {
				DynamicVO tituloVO;

				for (Long nuFin : titulosGeracaoArquivo) {
					tituloVO = getViewFinanceiroEDIVO(nuFin);

					if (this.processaDetail(tituloVO, totalizadores)) {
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

						// The blank placeholder selects the row whose CAMPO is a space or null,
						// that is, the row without a specific changed column.
						if(StringUtils.isEmpty(campo)) {
							campo = " ";
							financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
						} else {
							financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
						}

						if(!financeiros.isEmpty()) {
							tituloVO = (DynamicVO) financeiros.iterator().next();
						}

						if ((tituloVO != null)) {
							if(this.processaDetail(tituloVO, totalizadores)) {
								// Change records are marked only after a line was written for the
								// row.
								this.atualizaRegistroAlteracaoFinanceiro(tituloVO);

								tituloVO = null;

								result = true;
							}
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
     * Returned by gerarArquivoRemessa. The query totals are filled only for scheduled runs, while
     * qtdTitulosProcessados and tamanhoArquivo (in bytes) are always set.
     */
    public static class RemessaResult {
        private BigDecimal numeroRemessa;
        private String nomeArquivo;
        private File arquivoGerado;
        private TotaisRemessa totais;
        private Timestamp dataGeracao;
		private BigDecimal tamanhoArquivo = BigDecimal.ZERO;
        
		public RemessaResult() {
			this.totais = new GeracaoRemessaHelper.TotaisRemessa();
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
     * Thrown instead of a plain exception when a scheduled run finds no titles.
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

    /**
     * Método estático para geração simplificada de arquivo de remessa.
     * Encapsula todo o fluxo de negócio: consulta de contas, títulos, geração da instância e chamada do método gerarArquivo
     *
     * @param jdbc conexão utilizada nas consultas
     * @param param  contém todos os parâmetros necessário para a geração do arquivo.
     * @return RemessaResult
     * @throws Exception Exceções relacionadas ao processo de geração
     */
    public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
        RemessaResult result = new RemessaResult();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Set<BigDecimal> ctas = new HashSet<BigDecimal>();
        NativeSql nSqlContas = null;
        ResultSet rsContas = null;
        //Adiciona todas as contas específicas ao layout
        try {
            nSqlContas = new NativeSql(jdbc);
            // Accounts registered for this layout; an empty set allows any account.
            nSqlContas.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE MODULO='B' AND CODFORMREM = :CODLAYOUT");
            nSqlContas.setNamedParameter("CODLAYOUT", param.codLayout);
            rsContas = nSqlContas.executeQuery();
            while (rsContas.next()) {
                ctas.add(rsContas.getBigDecimal("CODCTABCOINT"));
            }
        } finally {
            NativeSql.releaseResources(nSqlContas);
            JdbcUtils.closeResultSet(rsContas);
        }
        
        //Verifica se a conta utilizada encontra-se entre as cadastradas. É proibido usar layout com conta não cadastrada.
        if (ctas.size() > 0 && !ctas.contains(param.contaBancaria)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00743",new IllegalArgumentException("O layout escolhido possui contas específicas e a conta " + param.contaBancaria.toString() + " não consta entre essas."));
        }
        
        Collection<Long> nuFins = new ArrayList<Long>();
        
        EntityDAO.CompiledCriteria compiledCriteria;
        
        //Instancia helper
        GeracaoRemessaHelper helper = new GeracaoRemessaHelper();
        // A ready criteria object is preferred over the XML filter. Either way the titles come
        // from the filter query plus this account's excluded titles, and param.titulos is ignored.
        if (param.filtro != null || param.criteria != null) {
            if (param.criteria != null) {
                compiledCriteria = param.criteria;
            } else if (param.filtro != null) {
                // The filter element carries an expression child and a parameters child that
                // ParameterUtils processes.
                String expression = param.filtro.getChildText("expression");
                Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
                compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(expression, filterExpParams.toArray());
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00744",new Exception("Não foi possível gerar o arquivo. Nenhum filtro de títulos foi definido."));
            }
            
            //Caso a tela de visualização de totais da geração de remessa tenha sido solicitada, devolvemos as informações
            //requeridas no elemento totais do evento.
            if (param.verTotais) {
                // Totals-only request. It needs the client event to be registered, sends counts
                // and amounts together with the detached filter, and then ends the service with
                // ServiceCanceledException, so no file is generated.
                ServiceContext serviceContext = ServiceContext.getCurrent();
                if (serviceContext == null || !serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00745", new Exception("Rotina solicitou visualização de totais mas não registrou um ClientEvent adequado."));
                }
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
            
            // Scheduled runs keep the totals in the result.
            if (param.agendadorRemessa) {
                //Coleta os totais da remessa para devolvê-los ao agendador no resultado.
                result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria);
            }
            
            //Desativar a validação de tipo de título inativo
            helper.validarTipoTituloInativo = false;
            
            //Coleta os tipos de título inativos
            ArrayList<BigDecimal> tipTitInativos = new  ArrayList<BigDecimal>();
            // Inactive types are collected once and checked row by row below, which is why the
            // per-instance validation is switched off; with a forced type the check is skipped
            // entirely.
            if (param.tipoTitulo == null) {
                NativeSql sqlTipTitInativos = null;
                ResultSet rsTipTitInativos = null;
                try {
                    sqlTipTitInativos = new NativeSql(jdbc);
                    sqlTipTitInativos.appendSql("SELECT CODTIPTIT FROM TGFTIT WHERE ATIVO='N'");
                    rsTipTitInativos = sqlTipTitInativos.executeQuery();
                    while (rsTipTitInativos.next()) {
                        tipTitInativos.add(rsTipTitInativos.getBigDecimal(1));
                    }
                } finally {
                    NativeSql.releaseResources(sqlTipTitInativos);
                    JdbcUtils.closeResultSet(rsTipTitInativos);
                }
            }
            
            //Títulos do filtro
            NativeSql sql = null;
            ResultSet rs = null;
            
            try {
                sql  = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                BigDecimal valorTotalCheque = BigDecimal.ZERO;
                try {
                    rs = sql.executeQuery();
                    while (rs.next()) {
                        // The first row with an inactive type aborts the run, naming the type and
                        // the NUFIN.
                        if (tipTitInativos.contains(rs.getBigDecimal("CODTIPTIT"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00747",new  Exception("Tipo de título " + rs.getBigDecimal("CODTIPTIT") + " usado no Financeiro Nro. Único " + rs.getBigDecimal("NUFIN") + " não está ativo."));
                        }
                        nuFins.add(rs.getLong("NUFIN"));
                        // Summing cheques here lets gerarArquivo skip its own VGFFREM query.
                        valorTotalCheque = valorTotalCheque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRCHEQUE")));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
                helper.setValorTotalCheque(valorTotalCheque);
                helper.setCompiledCriteriaFiltro(compiledCriteria);
            } finally {
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rs);
            }
            
            //Excluidos
            try {
                // Excluded titles of this account are appended after the filtered ones;
                // gerarArquivo finds their data through the excluded-title fallback.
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
            
        } else {
            nuFins = param.titulos;
        }
        
        //Sem títulos não há arquivo a gerar
        if (nuFins.isEmpty()) {
            // Scheduled runs raise DataNotFoundFilter and other runs a plain exception, both with
            // this message.
            String msg = "Não é possível gerar o arquivo.\r\nNão foram encontrados titulos para o filtro utilizado.";
            if (param.agendadorRemessa) {
                throw (DataNotFoundFilter) SKError.registry(TSLevel.ERROR, "CORE_E00748",new DataNotFoundFilter(msg));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00749",new Exception(msg));
            }
        }
        
        
        // All settings are applied before gerarArquivo; setTipoTitulo can throw for an inactive
        // type.
        helper.setContaBancaria(param.contaBancaria);  // conta
        helper.setCodLayout(param.codLayout); // layout
        helper.setAgruparPagamentos(param.agruparPagamentos);
        helper.setRegistrarBancoConta(param.registrarBancoConta);
        helper.setGerarNossoNum(param.gerarNossoNum);
        helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
        helper.setCodUsuLogado(param.codUsuLogado);
        helper.setNomeArquivo(param.nomeArquivo);
        helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
        helper.setTipoTitulo(param.tipoTitulo);
        
        File arquivoGerado = helper.gerarArquivo(nuFins);
        
        //logar acesso
        final BigDecimal logcodLayout = param.codLayout;
        final BigDecimal codUsu = param.codUsuLogado;
        
        // Access logging runs asynchronously and any failure is ignored, so it does not affect the
        // result.
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logFormatadorRemessa", false, false);
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    InspetorHelper.logFormatadorRemessa(logcodLayout, codUsu);
                } catch (Exception ignored) {
                    // Qualquer exceção reportada será ignorada
                }
            }
        });
        AsyncAction.addTask(task);
        
        result.numeroRemessa = helper.getNumeroRemessa();
        result.nomeArquivo = helper.getNomeArquivo();
        result.arquivoGerado = arquivoGerado;
        result.dataGeracao = helper.getDataGeracaoArquivo();
        
        // Referente aos títulos finais considerados no processamento do arquivo.
        result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
        // Size in bytes of the written file, including the header rewrite.
        result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());
        
        return result;
    }

    /**
     * Monta a consulta dos títulos da remessa: entradas que atendem ao filtro e
     * alterações/baixas da conta informada, ordenadas por ORDEM e DTALTER_RAF.
     */
    public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView, String strRecDesp) throws Exception {
        // Unions entry rows matching the filter with alteration and write-off rows of the account,
        // wrapped so that the whole set is ordered by ORDEM and DTALTER_RAF.
        NativeSql sqlVGFFREM = new NativeSql(jdbc);
        sqlVGFFREM.appendSql(" SELECT * FROM (");
        sqlVGFFREM.appendSql("\tSELECT VGFFREM.*");
        sqlVGFFREM.appendSql(" \tFROM VGFFREM  ");
        if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null){
            sqlVGFFREM.appendSql(compiledCriteria.getFrom());
        }
        sqlVGFFREM.appendSql(" \tWHERE ");
        sqlVGFFREM.appendSql(" \t( ");
        sqlVGFFREM.appendSql("\tVGFFREM.TIPO = 'E' AND ");
        // replaceView rewrites the ViewFinanceiro. prefix of the compiled filter to VGFFREM.
        sqlVGFFREM.appendSql(replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
        sqlVGFFREM.appendSql(" \t) ");
        sqlVGFFREM.appendSql(" UNION ALL ");
        sqlVGFFREM.appendSql(" \tSELECT VGFFREM.* ");
        sqlVGFFREM.appendSql("\tFROM VGFFREM ");
        sqlVGFFREM.appendSql(" \tWHERE ");
        sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
        // R restricts the A/B branch to receivables (1) and D to payments (-1); any other value
        // applies no restriction. The CASE derives the direction: RECDESP 1 with no NURENEG gives
        // 1, RECDESP 0 with NURENEG -5 gives -1, and RECDESP 0 with NURENEG 7 gives 1.
        if ("R".equals(strRecDesp)) {
            strRecDesp = "1";
        } else if ("D".equals(strRecDesp)) {
            strRecDesp = "-1";
        } else {
            strRecDesp = null;
        }
        
        if (strRecDesp!=null) {
            sqlVGFFREM.appendSql(strRecDesp + " =  (CASE WHEN RECDESP <> 0 AND NURENEG IS NULL THEN RECDESP ELSE (CASE WHEN RECDESP = 0 AND NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
        }
        sqlVGFFREM.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
        sqlVGFFREM.appendSql(" ) REM ");
        sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");
        // Bind order: filter parameters for the entry branch, then the account for the A/B branch.
        sqlVGFFREM.addParameter(compiledCriteria.getParams());
        sqlVGFFREM.addParameter(codConta);
        return sqlVGFFREM;
    }

    /**
     * Selects the account's excluded titles that have an active exclusion record, with the same
     * ORDEM and DTALTER_RAF columns as the view: ORDEM is 0 for no change type, 1 for E and 2
     * otherwise.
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
     * Counts entry, alteration and write-off rows and sums the VLRDESDOB and VLRLIQUIDO values of
     * entries and write-offs. It covers the same two branches as buildSQLFinanceiros but without
     * the direction restriction. The outer SELECT adds both branches, and null sums become zero.
     */
    private static TotaisRemessa getTotais(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria) throws Exception {
        TotaisRemessa totais = new TotaisRemessa();
        
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSENTRADA), 0) AS QTDTITULOSENTRADA, ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSALTERACAO), 0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSBAIXA), 0) AS QTDTITULOSBAIXA, ");
            sql.appendSql("   SUM (X.VLRDESDOBTOTAL) AS VLRDESDOBTOTAL, ");
            sql.appendSql("   SUM (X.VLRLIQUIDOTOTAL) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql("   SUM (X.VLRDESDOBTOTALBAIXA) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql("   SUM (X.VLRLIQUIDOTOTBAIXA) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("FROM ( ");
            sql.appendSql("   SELECT ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("   FROM VGFFREM ");
            if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null){
                sql.appendSql(compiledCriteria.getFrom());
            }
            sql.appendSql("   WHERE ");
            sql.appendSql("     ( VGFFREM.TIPO = 'E' AND ");
            sql.appendSql(StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."));
            sql.appendSql("     ) ");
            sql.appendSql(" UNION ALL ");
            sql.appendSql("   SELECT ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("   FROM VGFFREM ");
            sql.appendSql("   WHERE ");
            sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
            sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
            sql.appendSql(" ) X");
            sql.addParameter(compiledCriteria.getParams());
            sql.addParameter(contaBancaria);
            
            ResultSet rs = null;
            try {
                rs = sql.executeQuery();
                if (rs.next()) {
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
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return totais;
    }

	/**
	 * The scheduler's name overrides the layout's NOMEARQ, and a name expression is evaluated by
	 * criarNomeArquivoPorExpressao. Without one, the name is INICARQREM, an underscore, CONVENIO,
	 * another underscore only when CONVENIO is non-zero, the number passed through
	 * StringUtils.stringZero with width 5, and .REM.
	 */
	private String buildNomeArquivo() throws Exception {
		DynamicVO remessaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		String nomeArq;
		
		if (nomeArquivoAgendador == null) {
			nomeArq = StringUtils.getEmptyAsNull(remessaVO.asString("NOMEARQ"));  
		} else {
			nomeArq = nomeArquivoAgendador;
		}		

		if (("B".equals(remessaVO.asString("MODULO"))) && (nomeArq != null)) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			nomeArq = remessaVO.asString("INICARQREM") + "_" + convenio + (convenio.intValue() == 0 ? "" : "_")
					+ StringUtils.stringZero(numeroRemessa, 5) + ".REM";
		}

		return nomeArq;
	}

	/**
	 * Evaluates the name expression with the text processor. CR and LF are removed, and the part
	 * from the last dot on is kept as the extension (.REM when there is no dot). A fixed marker
	 * line is placed before the expression as the processor's input. An empty result or any
	 * failure is rethrown as the generic name-creation error with the original message appended.
	 */
	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo);
		InputStream in = null;
		try {
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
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
			// Variables come from buildVariaveisNomeArquivo and functions from StringUtils,
			// TimeUtils and PrintModelFunctions.
			TextPlainProcessor processor = TextPlainProcessor.newInstance(in);
			DynamicTextBuilder builder = DynamicTextBuilder.build(dados);
			EnvironmentProcessor enviroment = builder.getEnvironment();
			Collection<TextPlainProcessor.MacroIterateEventListener> listeners = builder.getMacroEventLisneters();
			processor.addAllMacroIterateEventListener(listeners);
			TextPlainProcessor.TextPlainResult txtResult = processor.run(enviroment);
			nomeArq = StringUtils.getEmptyAsNull(txtResult.getDocument());
			if (nomeArq == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00751", new Exception(
						"A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: " + nomeArquivo));
			texto = new StringBuffer();
			texto.append(nomeArq);
			texto.append(extensao);
			return texto.toString();
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00750", new Exception("Erro ao criar o nome do arquivo de remessa. Veja o erro: " + e.getMessage()));
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Values for the file-name expression, all as text, with null as empty. The DHGER entries
	 * format dataGeracaoArquivo, so it must be set first, as gerarArquivo does before numbering.
	 */
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codContaBancaria});
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] {"B", codLayout});
		java.text.SimpleDateFormat sfdd = new java.text.SimpleDateFormat("dd");
		java.text.SimpleDateFormat sfMM = new java.text.SimpleDateFormat("MM");
		java.text.SimpleDateFormat sfYYYY = new java.text.SimpleDateFormat("yyyy");
		java.text.SimpleDateFormat sfhhmm = new java.text.SimpleDateFormat("HHmm");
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
	 * Prepares the processor environment: each map entry becomes a variable, and the static
	 * functions of three utility classes are registered. The listener collection starts empty and
	 * nothing here adds to it.
	 */
	private static class DynamicTextBuilder {
		
		private EnvironmentProcessor environment = new EnvironmentProcessor();
		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();

		public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
			DynamicTextBuilder builder = new DynamicTextBuilder();
			builder.initializeVariables(dados);
			builder.registryFunctions();
			return builder;
		}

		public EnvironmentProcessor getEnvironment() {
			return this.environment;
		}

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
			this.environment.addStaticFunctions(StringUtils.class);
			this.environment.addStaticFunctions(TimeUtils.class);
			this.environment.addStaticFunctions(PrintModelFunctions.class);
		}
	}

	/**
	 * Catalogue of file-name variables for display, sorted by display name.
	 * buildVariaveisNomeArquivo also supplies CODCTABCOINT and DHGERDDMMAAA, which are not listed
	 * here.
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
		Collections.sort((List<Variavel>)variaveis, new Comparator<Variavel>() {
					@Override
					public int compare(Variavel v1, Variavel v2) {
						return v1.nome.compareTo(v2.nome);
					}
				});
		return variaveis;
	}

	/**
	 * Display name, expression to insert and description of one file-name variable.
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
	 * Inputs read directly by gerarArquivoRemessa. When filtro or criteria is set, titulos is
	 * ignored. A null tipoTitulo means no forced type, and strRecDesp takes R, D, or anything else
	 * for no restriction.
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

		/**
		 * Recreates the list when it is null, then appends.
		 */
		public void addTitulo(Long titulo) {
			if (this.titulos == null)
				this.titulos = new ArrayList<Long>();
			this.titulos.add(titulo);
		}

		public void addAllTitulo(Collection<Long> tituloList) {
			if (this.titulos == null)
				this.titulos = new ArrayList<Long>();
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
	 * Zero-initialized, so unfilled totals read as zero; getTotais fills the query totals and
	 * gerarArquivoRemessa sets qtdTitulosProcessados.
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
