/*
 * Builds a fixed-width bank remittance file from a set of financial titles and stamps each title
 * it wrote with that remittance. The static gerarArquivoRemessa resolves the title numbers from a
 * filter, a criteria or an explicit list, checks layout, account and title types, and configures a
 * helper instance. gerarArquivo then takes the next remittance number, optionally merges titles,
 * and walks the layout tree. Non-analytic layouts become single header or trailer lines; analytic
 * layouts become one line per title, built through the formula evaluator. Counters, totals and the
 * open writer live on the instance, so one instance serves one run, and a history record is queued
 * asynchronously afterwards.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField.Resolver;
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
import java.sql.Types;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.MGEModelException;
import com.meldaria.util.ExceptionNavigator;
import java.util.Date;
import javax.ejb.ObjectNotFoundException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

public class GeracaoRemessaHelper {
	/**
	 * Public identifier made of the fully qualified class name followed by '.gerarArquivoRemessa'.
	 */
	public static final String GERACAO_REMESSA_LOCK_ID = GeracaoRemessaHelper.class.getName() + ".gerarArquivoRemessa";
	/**
	 * Finds TOTALDETALHE anywhere in an item's CAMPO formula, in any letter case. A header whose
	 * items match is rendered again after all detail blocks, so the final detail count and totals
	 * can appear in it (see processHeaderItemRemessa and gerarHeaderComTotalizadores).
	 */
	private final static Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);

	/**
	 * Name of the client event that carries the totals preview; gerarArquivoRemessa checks for and
	 * sends an event with this same name.
	 */
	private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";

	/**
	 * Facade for every entity lookup, creation and update made by the instance methods; obtained
	 * once in the constructor and also used by inicializaContextoFormula while the constructor
	 * runs.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Internal code of the selected bank account. It drives the remittance sequence, the account
	 * data exposed to formulas as Dados_Gerais, and the account written onto titles unless
	 * utilizarContaTitulo is true.
	 */
	private BigDecimal codContaBancaria;
	/**
	 * Code of the root layout of module 'B'. Its record holds the numbering flags, sorting flags
	 * and file-name settings, and its active children, found recursively, are the line layouts.
	 */
	private BigDecimal codLayout;
	/**
	 * User stored on the LogRemessa record when the layout numbers remittances through SEQINFO.
	 */
	private BigDecimal codUsuLogado;
	/**
	 * Sum of VLRCHEQUE over the titles. If it is still null when gerarArquivo runs,
	 * somaValorTotalCheque computes it. getVariaveis reads it as TOTALVALORCHEQUE, so it must be
	 * non-null before any line is built.
	 */
	private BigDecimal valorTotalCheque ;
	/**
	 * When non-null, every registered title gets this CODTIPTIT, and gerarArquivo skips its own
	 * check for inactive title types.
	 */
	private BigDecimal tipoTitulo;
	/**
	 * Set by gerarNumeroRemessa. It is copied into NUMREMESSA of each rendered record and of each
	 * registered title, and it feeds the default file name and the NUMREMESSA name variable.
	 */
	private BigDecimal numeroRemessa;
	/**
	 * When true, payable titles are merged by agruparPagamentos, and the alteration tracking in
	 * getFinEditados is not used.
	 */
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	/**
	 * When true, registrarRemessa writes the account's bank code into CODBCO of each registered
	 * title.
	 */
	private boolean registrarBancoConta;
    /**
     * gerarArquivoRemessa clears this after it has already rejected inactive title types while
     * reading the filtered titles.
     */
    private boolean validarTipoTituloInativo = true;
	/**
	 * Titles that produced detail lines in the current block, exposed as NROSEQLOTE.
	 * processaDetail raises it before rendering a title and takes it back when the title produced
	 * nothing.
	 */
	private int numLinhaLote;
	/**
	 * Line sequence exposed as NROSEQUENCIAL. Every getVariaveis call adds one, and geraLinha
	 * takes one back when a filter drops the line. It is reset before and after each detail block.
	 */
	private int numLinhaAtual;
	/**
	 * Block number exposed as SEQUENCIALOTE. It starts at 1 for each file and is advanced after
	 * each trailer whose block produced at least one detail line.
	 */
	private int numSeqLote;
	/**
	 * Detail lines produced in the current block. geraDetail resets it, so a trailer sees the
	 * count of its own block only.
	 */
	private int numTotalDetalhe;
	/**
	 * Counts every line evaluation that got past the filters across the whole file, including the
	 * header rewrite; exposed as TOTALGERAL.
	 */
	private int numTotalGeral;
	/**
	 * Writer on the temporary file, opened in gerarArquivo before any line is produced. geraLinha
	 * writes to it directly unless lines are being collected for sorting.
	 */
	private BufferedWriter bufWriteArquivo;
	/**
	 * Target file name reported to callers. It is kept when set by the caller; otherwise it is
	 * built by buildNomeArquivo, either during numbering or later in gerarArquivo.
	 */
	private String nomeArquivo;
	/**
	 * When set, it replaces the layout's NOMEARQ as the expression used to build the file name.
	 */
	private String nomeArquivoAgendador;
	/**
	 * Formula evaluator shared by every line. geraLinha rebinds its variables and both record
	 * types before each line.
	 */
	private AvaliadorFormula avaliador;
	private EntityDAO contaBancariaDAO;
	private EntityDAO viewFinanceiroDAO;
	private DynamicVO contaBancariaVO;
	/**
	 * Item lists of the analytic layouts met since the last non-analytic layout, keyed by layout
	 * code. The LinkedHashMap keeps layout order, so each title's detail lines come out in layout
	 * order.
	 */
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
	/**
	 * Items of a header that refers to TOTALDETALHE. When non-null after the last block, the first
	 * line of the file is rewritten with the final counters and totals.
	 */
	private Collection<DynamicVO> afterProcessHeaderItensRemessa;
	/**
	 * Aliases, reference paths and calculated fields the evaluator uses for the account record
	 * (Dados_Gerais).
	 */
	private ProcessorUtils.RegistryInfo regInfoContaBancaria;
	/**
	 * Same definitions for the title record read from ViewFinanceiroEDI (Dados_Detalhe).
	 */
	private ProcessorUtils.RegistryInfo regInfoFinanceiro;
	/**
	 * True when the layout's UTILIZASEQINFO is 'S'. In that case the number comes from the
	 * layout's SEQINFO, and each registered title is linked to the LogRemessa record of the run.
	 */
	private boolean layoutUtilizaSeqInfor;
	/**
	 * NUREM of the LogRemessa record created in gerarNumeroRemessa; registrarRemessa uses it to
	 * link titles to this run.
	 */
	private BigDecimal pkLogRemessa;

	/**
	 * Date formatters owned by the instance. SimpleDateFormat keeps mutable state, so one helper
	 * must not be used by several threads at once.
	 */
	SimpleDateFormat sdfMMddyyyy;
	SimpleDateFormat sdfddMMyyyy;
	SimpleDateFormat sdfstrddMMyyyy; //com / para strings
	SimpleDateFormat sdfHHmmss;
	SimpleDateFormat sdfddMMyy;

	/**
	 * When set, validarTipoTituloInativo checks the same scope as the title search, rather than a
	 * list of NUFINs.
	 */
	EntityDAO.CompiledCriteria compiledCriteriaFiltro;

	private JdbcWrapper jdbc;
	/**
	 * Taken at the start of gerarArquivo. The file-name variables and the PIX transaction dates
	 * read it, so it must be set before a file name is built.
	 */
	private Timestamp dataGeracaoArquivo;
	/**
	 * From the layout's ORDENAR flag. When set, lines are collected in linhasOrdenadas instead of
	 * being written, and they are written sorted once every layout is done.
	 */
	private boolean ordenarArquivo;

	/**
	 * Lines waiting to be sorted; the first element is the first line produced, which is kept in
	 * front.
	 */
	private ArrayList<DataRow> linhasOrdenadas = new ArrayList<>();
	/**
	 * Code of the layout being rendered, stored on each line collected for sorting.
	 */
	private BigDecimal codEstruturaAtual;
	/**
	 * Read with unboxing in registrarRemessa, so it must be set before gerarArquivo. When true,
	 * each title keeps its own bank account instead of receiving codContaBancaria.
	 */
	private Boolean utilizarContaTitulo;
	/**
	 * From the layout's FICHA flag. The first item with a non-negative SEQUENCIA only drives the
	 * sort, and its width is cut from the start of every line before writing.
	 */
	private boolean usaModeloFicha;

	/**
	 * One produced line together with the layout it came from. Ordering compares only the line
	 * text.
	 */
	private class DataRow implements Comparable<DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(BigDecimal codEstrutura, String linha) {
			super();
			this.codEstrutura = codEstrutura;
			this.linha = linha;
		}

		@Override
		public int compareTo(DataRow dr) {
			// String.compareTo compares character by character, so a numeric sort column must be
			// zero-padded to sort by value; '10' sorts before '9', while '09' sorts before '10'.
			return this.linha.compareTo(dr.linha);
		}

	}

	/**
	 * Creates the formatters and registers every alias with the evaluator. The DWF facade must
	 * already be usable, because the additional-field queries and the DAO lookups run inside this
	 * constructor.
	 */
	@SuppressWarnings("deprecation")
	public GeracaoRemessaHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.mapItensRemessa = new LinkedHashMap<>();
		this.sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
		this.sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
		this.sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		this.sdfHHmmss = new SimpleDateFormat("HHmmss");
		this.sdfddMMyy = new SimpleDateFormat("ddMMyy");
		this.inicializaContextoFormula();
	}


	/**
	 * Defines what layout formulas can read. It registers fixed and additional-field aliases for
	 * the title and the account, calculated fields that split codes, dates and addresses, and the
	 * evaluator types Dados_Detalhe and Dados_Gerais bound to their DAOs.
	 */
	private void inicializaContextoFormula() throws Exception {
		// inicializa os aliases dos campos de conta bancária
		regInfoContaBancaria = new RegistryInfo();
		// Each alias gives formulas a second name for an account field, e.g. INSTRUCAO_1 for
		// INSTRUCAOI, or AGENCIA for the related AgenciaBancaria.NOMEAGE.
		regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
		regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");
		regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
		regInfoContaBancaria.addFieldAlias("DIASPROT", "DIAS_PROTESTO", "TSICTA.DIASPROT");

		regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");

		regInfoContaBancaria.addFieldAlias("Empresa.NOMEFANTASIA", "NOMEFANTASIA_EMPRESA", "TSIEMP.NOMEFANTASIA");
		regInfoContaBancaria.addFieldAlias("Empresa.RAZAOSOCIAL", "RAZAOSOCIAL_EMPRESA", "TSIEMP.RAZAOSOCIAL");

		regInfoContaBancaria.addFieldAlias("Banco.NOMEBCO", "NOME_BANCO", "TSIBCO.NOMEBCO");

		regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");

		regInfoContaBancaria.addReferenceField("Empresa.NOMEFANTASIA", "TSIEMP.NOMEFANTASIA");
		regInfoContaBancaria.addReferenceField("Empresa.RAZAOSOCIAL", "TSIEMP.RAZAOSOCIAL");

		regInfoContaBancaria.addReferenceField("Banco.NOMEBCO", "TSIBCO.NOMEBCO");

		// organiza os campos que devem ser tratados como inteiros
		regInfoContaBancaria.addIntegerFields("CONVENIO");
		regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

		// adiciona campos calculados
		regInfoContaBancaria.addCalculatedField(new CalculatedField("CODIGO_AGENCIA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				// The last character of CODAGE is split off. '12345' gives '1234' here and '5' in
				// DIGITO_AGENCIA. A null code gives '' for both, because Math.max keeps the index
				// from going negative.
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
			}
		}), "TSIAGE.CODAGE");
		regInfoContaBancaria.addCalculatedField(new CalculatedField("DIGITO_AGENCIA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
			}
		}), "TSIAGE.CODAGE");
		regInfoContaBancaria.addCalculatedField(new CalculatedField("CONTA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				// Same split on CODCTABCO: '987654' gives CONTA '98765' and DIGITO_CONTA '4'; a
				// single character gives an empty CONTA and that character as the digit.
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
			}
		}), "TSICTA.CODCTABCO");
		regInfoContaBancaria.addCalculatedField(new CalculatedField("DIGITO_CONTA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
			}
		}), "TSICTA.CODCTABCO");

		// inicializa os aliases dos campos de financeiro
		regInfoFinanceiro = new RegistryInfo();
		// Busca os campos adicionais do parceiro (TGFPAR).
		try {
			// Every additional field of the partner table becomes reachable as
			// Parceiro.<NOMECAMPO> and as PAR<NOMECAMPO>. A failure is only printed, so the run
			// goes on without those aliases.
			Collection<?> camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo",
					"this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFPAR'"));
			Iterator<?> ite = camposAdicionaisParceiro.iterator();
			while (ite.hasNext()) {
				DynamicVO campoVO = (DynamicVO) ite.next();
				regInfoFinanceiro.addFieldAlias("Parceiro." + campoVO.asString("NOMECAMPO"),
						"PAR" + campoVO.asString("NOMECAMPO"), "TGFPAR." + campoVO.asString("NOMECAMPO"));
				regInfoFinanceiro.addReferenceField("Parceiro." + campoVO.asString("NOMECAMPO"),
						"TGFPAR." + campoVO.asString("NOMECAMPO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Busca os campos adicionais do financeiro (TGFFIN).
		try {
			// Same for the additional fields of the title table, reachable as
			// Financeiro.<NOMECAMPO> or FIN<NOMECAMPO>; a failure here is also only printed.
			Collection<?> camposAdicionaisParceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo",
					"this.ADICIONAL = 'S' AND this.NOMETAB = 'TGFFIN'"));
			Iterator<?> ite = camposAdicionaisParceiro.iterator();
			while (ite.hasNext()) {
				DynamicVO campoVO = (DynamicVO) ite.next();
				regInfoFinanceiro.addFieldAlias("Financeiro." + campoVO.asString("NOMECAMPO"),
						"FIN" + campoVO.asString("NOMECAMPO"), "TGFFIN." + campoVO.asString("NOMECAMPO"));
				regInfoFinanceiro.addReferenceField("Financeiro." + campoVO.asString("NOMECAMPO"),
						"TGFFIN." + campoVO.asString("NOMECAMPO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fixed aliases give the view's column names readable formula names, e.g. VALOR_TITULO for
		// VLRDESDOB or DATA_VENCIMENTO for DTVENC.
		regInfoFinanceiro.addFieldAlias("CODPARC", "CODIGO_PARCEIRO", "TGFFIN.CODPARC");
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
		// CAMPO, OCORRENCIA and TIPO are alteration-record columns that both the view and the
		// excluded-title query place next to the title fields. They let formulas tell entry,
		// change and exclusion lines apart.
		regInfoFinanceiro.addFieldAlias("CAMPO", "NOME_CAMPO_BD", "TGFRAF.CAMPO");
		regInfoFinanceiro.addFieldAlias("OCORRENCIA", "OCORRENCIA", "TGFRAF.OCORRENCIA");
		regInfoFinanceiro.addFieldAlias("TIPO", "TIPO_OCORRENCIA", "TGFRAF.TIPO");

		regInfoFinanceiro.addFieldAlias("Parceiro.TIPPESSOA", "TIPO_DE_PESSOA", "TGFPAR.TIPPESSOA");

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
		regInfoFinanceiro.addFieldAlias("Parceiro.AGRUPAR", "AGRUPAR", "TGFPAR.AGRUPAR");
		regInfoFinanceiro.addFieldAlias("Contato.NOMECONTATO", "NOMECONTATO", "TGFCTT.NOMECONTATO");

		// informa os campos utilizados pelas referências abaixo
		regInfoFinanceiro.addReferenceField("Parceiro.TIPPESSOA", "TGFPAR.TIPPESSOA");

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

		// Length of the partner document as text: '12345678901' gives 11, and a null document
		// gives 0.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("TAMANHO_CGC_CPF", "Integer", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF")).length();
			}
		}), "TGFPAR.CGC_CPF");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("COD_AGENCIA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
				return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
			}
		}), "TGFPAR.CODAGE");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_AGENCIA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODAGE"));
				return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
			}
		}), "TGFPAR.CODAGE");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CONTA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
				return strCodCtaBco.substring(0, Math.max(strCodCtaBco.length() - 1, 0));
			}
		}), "TGFPAR.CODCTABCO");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_CONTA_PARCEIRO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCodCtaBco = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CODCTABCO"));
				return strCodCtaBco.substring(Math.max(strCodCtaBco.length() - 1, 0));
			}
		}), "TGFPAR.CODCTABCO");

		// The CEP is split after the fifth character: '12345678' gives '12345' here and '678' in
		// CEP_PARCEIRO_COMP. A shorter code stays whole here and leaves the complement empty.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_PARCEIRO_SEMCOMP", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				return strCep.substring(0, Math.min(strCep.length(), 5));
			}
		}), "TGFPAR.CEP");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_PARCEIRO_COMP", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strCep = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				return strCep.substring(Math.min(strCep.length(), 5), strCep.length());
			}
		}), "TGFPAR.CEP");

		// NOSSONUM is split into its body and its last character, the same way as the agency and
		// account codes.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("NOSSO_NUMERO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
				return strNossoNum.substring(0, Math.max(strNossoNum.length() - 1, 0));
			}
		}), "TGFFIN.NOSSONUM");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DIGITO_NOSSO_NUMERO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String strNossoNum = StringUtils.getNullAsEmpty(vo.asString("NOSSONUM"));
				return strNossoNum.substring(Math.max(strNossoNum.length() - 1, 0));
			}
		}), "TGFFIN.NOSSONUM");

		// The _PADRAO date fields use ddMMyyyy and the _DDMMAA fields use ddMMyy. A null date
		// becomes an empty string, so these fields never fail on missing dates.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_NEGOCIACAO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtNeg = vo.asTimestamp("DTNEG");
				return dtNeg == null ? "" : sdfddMMyyyy.format(dtNeg);
			}
		}), "TGFFIN.DTNEG");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_MOVIMENTO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dhMov = vo.asTimestamp("DHMOV");
				return dhMov == null ? "" : sdfddMMyyyy.format(dhMov);
			}
		}), "TGFFIN.DHMOV");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_VENCIMENTO_PADRAO", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtVenc = vo.asTimestamp("DTVENC");
				return dtVenc == null ? "" : sdfddMMyyyy.format(dtVenc);
			}
		}), "TGFFIN.DTVENC");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_NEGOCIACAO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtNeg = vo.asTimestamp("DTNEG");
				return dtNeg == null ? "" : sdfddMMyy.format(dtNeg);
			}
		}), "TGFFIN.DTNEG");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_MOVIMENTO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dhMov = vo.asTimestamp("DHMOV");
				return dhMov == null ? "" : sdfddMMyy.format(dhMov);
			}
		}), "TGFFIN.DHMOV");
		regInfoFinanceiro.addCalculatedField(new CalculatedField("DATA_VENCIMENTO_DDMMAA", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				Timestamp dtVenc = vo.asTimestamp("DTVENC");
				return dtVenc == null ? "" : sdfddMMyy.format(dtVenc);
			}
		}), "TGFFIN.DTVENC");

		// For a partner of type 'J', only the first 8 characters of CGC_CPF are kept, e.g.
		// '12345678000199' becomes '12345678'. Other types get the whole document.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("RAIZCGCCPF", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				String cgcCpf = StringUtils.getNullAsEmpty(vo.asString("Parceiro.CGC_CPF"));
				return "J".equals(vo.asString("Parceiro.TIPPESSOA")) ? cgcCpf.substring(0, Math.min(cgcCpf.length(), 8))
						: cgcCpf;
			}
		}), "TGFPAR.CGC_CPF");

		// When the partner complement's CODENDRECEB is non-zero, the _RECEB fields read the
		// receiving address. Otherwise they fall back to the partner's main address, number,
		// complement and CEP.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("COD_END_RECEB", "Integer", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asInt("Parceiro.CODEND");
				} else {
					return vo.asInt("Parceiro.ComplementoParc.CODENDRECEB");
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.CODENDRECEB caso contrário usa TGFPAR.CODEND");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("ENDERECO_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Endereco.NOMEEND");
				} else {
					return vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
				}
			}
		}), "TSIEND.NOMEEND");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("TIPO_END_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.Endereco.TIPO"));
				} else {
					return StringUtils
							.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO"));
				}
			}
		}), "TSIEND.TIPO");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("NUMERO_END_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.NUMEND"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.NUMRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.NUMRECEB caso contrário usa TGFPAR.NUMEND");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("BAIRRO_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Bairro.NOMEBAI");
				} else {
					return vo.asString("Parceiro.ComplementoParc.BairroRecebimento.NOMEBAI");
				}
			}
		}), "TSIBAI.NOMEBAI");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("CIDADE_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Cidade.NOMECID");
				} else {
					return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.NOMECID");
				}
			}
		}), "TSICID.NOMECID");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("UF_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return vo.asString("Parceiro.Cidade.UnidadeFederativa.UF");
				} else {
					return vo.asString("Parceiro.ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF");
				}
			}
		}), "TSIUFS.UF");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("CEP_RECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.CEP"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.CEPRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.CEPRECEB caso contrário usa TGFPAR.CEP");

		regInfoFinanceiro.addCalculatedField(new CalculatedField("COMPLRECEB", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				if (vo.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.COMPLEMENTO"));
				} else {
					return StringUtils.getNullAsEmpty(vo.asString("Parceiro.ComplementoParc.COMPLRECEB"));
				}
			}
		}), "Se usa endereço de recebimento usa TGFCPL.COMPLRECEB caso contrário usa TGFPAR.COMPLEMENTO");

		// Exposes the PIX transaction id that gerarArquivo may put on a title record; it is empty
		// when there is none.
		regInfoFinanceiro.addCalculatedField(new CalculatedField("TXID", "String", new Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return StringUtils.getNullAsEmpty(vo.asString("IDTRANSACAOPIX"));
			}
		}), "TGFFIN.IDTRANSACAOPIX");

		// organiza os campos que devem ser tratados como inteiros
		regInfoFinanceiro.addIntegerFields("NUMERO_NOTA");
		regInfoFinanceiro.addIntegerFields("NUMNOTA");
		regInfoFinanceiro.addIntegerFields("CODCTABCOINT");

		regInfoContaBancaria.setUseStringNullAsEmpty(true);
		regInfoFinanceiro.setUseStringNullAsEmpty(true);

		// inicializa o avaliador de fórmula
		this.avaliador = new AvaliadorFormula();

		// inicializa os daos para pegar os dynamic vos
		this.contaBancariaDAO = this.dwfEntityFacade.getDAOInstance("ContaBancaria");
		// These DAOs back the two evaluator types registered next. Dados_Detalhe reads
		// ViewFinanceiroEDI records through regInfoFinanceiro, and Dados_Gerais reads the account
		// through regInfoContaBancaria. geraLinha instantiates both for every line.
		this.viewFinanceiroDAO = this.dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

		// faz o registro do tipo para financeiro e conta bancária no avaliador
		this.avaliador.registryType("Dados_Detalhe", viewFinanceiroDAO, regInfoFinanceiro);
		this.avaliador.registryType("Dados_Gerais", contaBancariaDAO, regInfoContaBancaria);
		// carrega todas as funções estáticas e de instância do avaliador de fórmula
		this.avaliador.registryAllStaticFunctions();
		this.avaliador.registryAllInstanceFunctions();
		// carrega um resolvedor para permitir comparar se duas String são iguais
		this.avaliador.setUseEqualsResolver(true);
	}

	/**
	 * Must be set before gerarArquivo; the account record is loaded from this code at the start of
	 * the run.
	 */
	public void setContaBancaria(BigDecimal conta){
		this.codContaBancaria = conta;
	}

	public void setValorTotalCheque(BigDecimal valor) {
		this.valorTotalCheque = valor;
	}

	public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
		this.compiledCriteriaFiltro = valor;
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * Must be set before gerarArquivo; gerarNumeroRemessa, buildNomeArquivo and getRemessas all
	 * look layouts up by this code.
	 */
	public void setCodLayout(BigDecimal layout){
		this.codLayout = layout;
	}

	public void setCodUsuLogado(BigDecimal codUsu){
		this.codUsuLogado = codUsu;
	}

	/**
	 * When true, payable titles with the same bank data and due date are merged into one line, and
	 * every member's NOSSONUM becomes 'PG' followed by the first title's NUFIN.
	 */
	public void setAgruparPagamentos(boolean agrupar){
		this.agruparPagamentos = agrupar;
	}

	/**
	 * When true, each registered title gets the account's bank code.
	 */
	public void setRegistrarBancoConta(boolean registrar){
		this.registrarBancoConta = registrar;
	}

	/**
	 * When true, receivable entry titles without a NOSSONUM get one computed and saved before
	 * their lines are built.
	 */
	public void setGerarNossoNum(boolean gerar){
		this.gerarNossoNum = gerar;
	}

	/**
	 * When true, receivable entry titles that have a NOSSONUM but no LINHADIGITAVEL get the
	 * digitable line and the barcode computed and saved.
	 */
	public void setGerarLinhaDigitavel(boolean gerar){
		this.gerarLinhaDigitavel = gerar;
	}

	/**
	 * Seta o Tipo do Título
	 * @param tipoTitulo Tipo do Titulo
	 * @throws Exception Lança exceção se o Tipo do Título não estiver ativo
	 */
	public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception{
		
		// A null type skips the check and leaves each title's CODTIPTIT alone. A type whose ATIVO
		// is 'N' is rejected before it is stored.
		if(tipoTitulo != null){
			DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{tipoTitulo});
			
			if("N".equals(tipoTituloVO.asString("ATIVO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00727", new Exception("Tipo de título '" + tipoTituloVO.asInt("CODTIPTIT") + "-" + tipoTituloVO.asString("DESCRTIPTIT") + "' não está ativo."));
		}
		
		this.tipoTitulo = tipoTitulo;
	}

	/**
	 * Indica se a conta do Título deve ser utilizada.
	 * 
	 * @param utilizarContaTitulo true para utilizar
	 */
	public void setUtilizarContaTitulo(boolean utilizarContaTitulo){
		this.utilizarContaTitulo = utilizarContaTitulo;
	}

	/**
	 * Calcula o próximo número de remessa para a conta bancária selecionada
	 */
	private void gerarNumeroRemessa() throws Exception {
		PersistentLocalEntity contaRemessaEntity = null;
		DynamicVO contaRemessaVO = null;
		PersistentLocalEntity persistentLocalContaBancaria = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[]{codContaBancaria});
		DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();
		// Chooses how the next number is taken: through the stored procedure under a lock, or
		// through a locking SELECT whose result is then saved here.
		boolean stpNumRemessa = MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");
		
		//Se o campo Número da Remessa na Conta Bancária estiver preenchido (CODCTABCOINTREM)
		if(contaBancariaVO.asInt("CODCTABCOINTREM") != 0){			
			//Usa o valor do campo como conta para obter a sequencia de remessa.
			contaRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[]{contaBancariaVO.asBigDecimal("CODCTABCOINTREM")});
			// CODCTABCOINTREM lets several accounts share one remittance sequence. When it is
			// filled in, that account's record holds the counters; otherwise the selected account
			// does.
			contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
		} else {
			//Usa a própria conta escolhida para obter a sequencia de remessa
			contaRemessaEntity = persistentLocalContaBancaria;
			contaRemessaVO = contaBancariaVO;
		}
		
		// The layout record is keyed by module 'B' and the layout code. Its flags decide the
		// numbering source, the sorting, and whether the first column is used only for sorting.
		PersistentLocalEntity formatadorRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa", new Object[]{"B", codLayout});
		DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();
		
		layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));
		ordenarArquivo = formatadorRemessaVO.asBoolean("ORDENAR");
		usaModeloFicha = formatadorRemessaVO.asBoolean("FICHA");
		
		// SEQINFO numbering belongs to the layout rather than to an account. A LogRemessa record
		// is also created so the titles of this run can be linked to it.
		if(layoutUtilizaSeqInfor){
			if (stpNumRemessa) {
				// On the procedure path nothing is written back here; only the direct path stores
				// the new value through the entity.
				this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSIREM", "SEQINFO", null, "MODULO = 'B' AND CODIGO = " + codLayout);
			} else {
				// Direct path: reads SEQINFO + 1 with a row lock and stores it in the layout
				// record, e.g. SEQINFO 41 makes this remittance 42.
				this.numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1", new Object[]{"B", codLayout});
				
				formatadorRemessaVO.setProperty("SEQINFO", this.numeroRemessa);
				formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
			}
			// The name is fixed now because the log record stores it. gerarArquivo has already set
			// dataGeracaoArquivo and contaBancariaVO, which building the name reads.
			if (nomeArquivo == null) nomeArquivo = buildNomeArquivo();

			DynamicVO logRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");
			logRemessaVO.setProperty("NUREMESSA", this.numeroRemessa);
			logRemessaVO.setProperty("CODLAYOUT", codLayout);
			logRemessaVO.setProperty("CODUSU", codUsuLogado);
			logRemessaVO.setProperty("ARQUIVO", nomeArquivo);
			logRemessaVO.setProperty("CODCTABCOINT", codContaBancaria);
			
			// The generated NUREM is kept for registrarRemessa.
			pkLogRemessa = ((DynamicVO) dwfEntityFacade.createEntity("LogRemessa", (EntityVO) logRemessaVO).getValueObject())
					.asBigDecimal("NUREM"); 
		} else {
			// Account numbering uses the alternate pair SEQREM2/REMFINAL2 when UTILIZASEQALT is
			// 'S', otherwise SEQREM/REMFINAL. Past the limit field, the number restarts at 1.
			if("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT"))){
				if (stpNumRemessa) {
					this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
				} else {
					// The new value is saved on the same account whose row was locked, so the next
					// run reads it as its base.
					this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0", new Object[]{contaRemessaVO.asBigDecimal("CODCTABCOINT")});
					
					contaRemessaVO.setProperty("SEQREM2", this.numeroRemessa);
					contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
				}
			} else {
				if (stpNumRemessa) {
					this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
				} else {
					this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0", new Object[]{contaRemessaVO.asBigDecimal("CODCTABCOINT")});
					
					contaRemessaVO.setProperty("SEQREM", this.numeroRemessa);
					contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
				}
			}
		}
	}

	/**
	 * Reads <field> + 1 from the row chosen by the where clause, locking the row with the
	 * dialect's syntax. With a limit column, 0 there stands for 999999999, and a value above the
	 * limit restarts at 1: SEQREM 99 with REMFINAL 99 gives 1, while SEQREM 41 with REMFINAL 0
	 * gives 42. Parameters bind in order as :PK0, :PK1 and so on.
	 */
	private BigDecimal gerarProximoNro(final String nomeTabela, final String nomeCampo, final String nomeCampoLimite, final String where, final Object[] params) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// dialeto 0 = Oracle
			boolean ehOracle = jdbc.getDialect() == 0;
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ")
				.appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
				.appendSql(nomeCampoLimite != null?"," + nomeCampoLimite:"").appendSql(" FROM ")
				.appendSql(nomeTabela);
			
			// The lock is written in each dialect's own syntax: a table hint before WHERE, or FOR
			// UPDATE after it on Oracle.
			if(!ehOracle)
				sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			
			sql.appendSql(" WHERE ")
				.appendSql(where);
			
			if(ehOracle)
				sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
			
			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("PK" + i, params[i]);
			}
			
			rset = sql.executeQuery();
			
			long proxNro = 0L;
			long limite = 0L;
			
			// A missing row is an error; it never defaults to 1.
			if (!rset.next()){ 
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00728", new Exception("Registro não encontrado para gerar próximo nro. de remessa: tabela = '" + nomeTabela));
			}else{ 
				proxNro = rset.getLong("PROX");
				if(nomeCampoLimite != null){
					limite = rset.getLong(nomeCampoLimite);
					if (limite == 0L) { // Limite padrão quando não informado
                		limite = 999999999L;
                	}
				}
				
				if(nomeCampoLimite != null && proxNro > limite) proxNro = 1L;
			}
			
			return BigDecimal.valueOf(proxNro);
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Runs the procedure through JapeSession.execWithAutonomousTX on a session of its own. The
     * number leaves the callback through a FinalWrapper, because the body can only return an
     * Object.
     */
    private static BigDecimal gerarProximoNroStpSQLServer(final String nomeTabela, final String nomeCampo, final String nomeCampoLimite, final String where) throws Exception {
    	final FinalWrapper<BigDecimal> result = new FinalWrapper<BigDecimal>();
    	
    	JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;

				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
	    			
        			result.setWrapperReference(gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc));
    	    		return result;
        		} finally {
		        	JdbcWrapper.closeSession(jdbc);
        		}
			}
		});
    	
		return result.getWrapperReference();
    }

    /**
     * Gera o próximo número de remessa através da STP.
     * Esta versão possui um ResourceLock, assim, OBRIGA A GERAÇÃO DO NUMERO serializada.
     * 
     * @param nomeTabela Tabela que sera atualizada    
     * @param nomeCampo Campo que sera atualizado
     * @param nomeCampoLimite Campo que sera obtido o limite
     * @param where Condição adicional para a atualização
     * @return Retorna o proximo numero de remessa
     * @throws Exception Caso ocorra erro na geração
     */
	public static BigDecimal gerarProximoNroStp(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where) throws Exception {
		// A null jdbc or lock is tolerated in finally, so a failure to get either is still cleaned
		// up.
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		ResourceLock.LockHandle lock = null;
		
		try {
			// Takes the named lock before opening the session and releases it in finally, so
			// generation through the procedure is serialized even when a call fails.
			lock = ResourceLock.getLock("GeracaoRemessaHelper.gerarProximoNroStp");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// This session is opened on both branches. On non-Oracle dialects it only serves to
			// read the dialect, because the call then runs on a separate session.
			jdbc.openSession();
				
			// dialeto 0 = Oracle
			if(jdbc.getDialect() == 0)
				result = gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc);
			else
				result = gerarProximoNroStpSQLServer(nomeTabela, nomeCampo, nomeCampoLimite, where);
			
			return result;
			
		} finally {
			if(lock != null) lock.release();
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Execução da CALLABLE da STP para gerar o nro.
     *      
     * @param nomeTabela Nome da tabela a ser alterada 
     * @param nomeCampo Nome do campo a ser atualizado com o proximo valor
     * @param nomeCampoLimite Nome do campo que indica o limite por campo
     * @param where Condição de atualização
     * @param conn Conexão com o banco
     * @return Retorna o proximo numero de remessa
     */
	private static BigDecimal gerarProximoNroStpCall(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, JdbcWrapper conn) throws Exception {
		// The statement is closed in finally, and an error while closing is ignored so that it
		// cannot hide the real result or exception.
		CallableStatement cstmt = null;

		try{
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_NUMREMESSA(?,?,?,?,?)}");
			
			// Timeout in seconds comes from the system property sw.stp.keygen.timeout.secs and
			// defaults to 120. Zero or less leaves the driver default. A non-numeric value makes
			// parseInt throw before the call.
			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
			if (timeout > 0) cstmt.setQueryTimeout(timeout);
			
			// Procedure arguments in order: field, limit field (which may be null), table and
			// where clause; the fifth parameter returns the number.
			cstmt.setString(1, nomeCampo);
			cstmt.setString(2, nomeCampoLimite);
			cstmt.setString(3, nomeTabela);
			cstmt.setString(4, where);
			cstmt.registerOutParameter(5, Types.NUMERIC);
			cstmt.execute();

			BigDecimal proxNro = cstmt.getBigDecimal(5);
			// A null result means the sequence field was empty. REMBCO gets its own message,
			// SEQREM the plain sequence wording, and any other field the 'Alternativa' wording.
			if (proxNro == null) {
				if ("REMBCO".equals(nomeCampo))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07348", new Exception("O campo Último boleto do cadastro da conta está vazio"));
				else {
					String sequencia = ("SEQREM".equals(nomeCampo) ? "" : " Alternativa");
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07348", new Exception("Sequência" + sequencia +" de remessa do cadastro da conta está vazio"));
				}
			}

			// longValue drops any fraction, e.g. 42.9 becomes 42.
			return BigDecimal.valueOf(proxNro.longValue());

		}catch(SQLException et) {
			// Two error-code and SQLState pairs are recognised as a timeout and rewrapped with a
			// retry message. Any other SQLException is rethrown unchanged.
			boolean timedout = (et.getErrorCode() == 0 && "HY008".equals(et.getSQLState())) || (et.getErrorCode() == 1013 && "72000".equals(et.getSQLState()));

			if (timedout)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E00729", new SQLException("Geração do Nro de Remessa para '" + nomeCampo + "' demorou muito.\n Por favor, tente novamente.", et));

			throw et;

		}finally{
			if(cstmt != null){
				try{
					cstmt.close();
				}catch (Exception ignore){ /** excecao ignorada ao fechar o statement **/ }
			}
		}
	}

	/**
	 * Seta o nome do arquivo a ser gerado
	 */
	public void setNomeArquivo(String nome){
		this.nomeArquivo = nome;
	}

	/**
	 * Seta o nome do arquivo do agendador
	 */
	public void setNomeArquivoAgendador(String nome){
		this.nomeArquivoAgendador = nome;
	}

	/**
	 * Obtem o nome do arquivo gerado para a remessa
	 */
	public String getNomeArquivo(){
		return this.nomeArquivo;
	}

	/**
	 * Retorna o número da remessa gerada
	 */
	public BigDecimal getNumeroRemessa() {
		return numeroRemessa;
	}

	/**
	 * Moment gerarArquivo started; it is null before the first run.
	 */
	public Timestamp getDataGeracaoArquivo() {
		return dataGeracaoArquivo;
	}

	/**
	 * Sums VLRCHEQUE over the given NUFINs in VGFFREM. The field is set to zero first, and it is
	 * only replaced when the query returns a row; a null sum also becomes zero.
	 */
	private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			valorTotalCheque = BigDecimal.ZERO;
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("SUM(VLRCHEQUE) ");
			sql.appendSql("FROM VGFFREM ");
			sql.appendSql("WHERE ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			
			rs = sql.executeQuery();
				
			if(rs.next()){
				this.valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}	
			
		} finally {
    		NativeSql.releaseResources(sql);
    		JdbcUtils.closeResultSet(rs);
        	JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Rejects the run if any title in scope uses a title type whose ATIVO is 'N', naming the first
	 * such type found. With a compiled criteria, the scope matches the title search: entries (TIPO
	 * 'E') under the criteria, plus changes and write-offs ('A', 'B') of the selected account.
	 * Otherwise the scope is the NUFIN list.
	 */
	private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception{
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
			sql.appendSql(" FROM VGFFREM, ");
			sql.appendSql("   TGFTIT TIT ");
			// The criteria's extra FROM text is appended so that its WHERE can refer to joined
			// tables.
			if(compiledCriteriaFiltro != null && StringUtils.getEmptyAsNull(compiledCriteriaFiltro.getFrom()) != null){
				sql.appendSql(compiledCriteriaFiltro.getFrom());
			}
			sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
			sql.appendSql("   AND TIT.ATIVO = 'N'");
			
			if (compiledCriteriaFiltro != null) {
				sql.appendSql(" AND ( ");
				sql.appendSql(" ( ");
				sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
				// The criteria are written against ViewFinanceiro, so that prefix is rewritten to
				// VGFFREM for this query.
				sql.appendSql(StringUtils.replaceString(compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
				sql.appendSql(" ) ");
				sql.appendSql(" \tOR ");
				sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
				sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) "); //títulos do tipo A e B não sofrem os filtros, apenas o da conta bancária
				// Parameter order must follow the SQL text: the criteria parameters first, then
				// the account for the '?' of the A/B branch.
				sql.addParameter(compiledCriteriaFiltro.getParams());
				sql.addParameter(codContaBancaria);
			} else {
				sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			}
			
			rs = sql.executeQuery();
				
			if(rs.next()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00730", new Exception("Tipo de título '" + rs.getInt("CODTIPTIT") + "-" + rs.getString("DESCRTIPTIT") + "' não está ativo."));
			}
			
		} finally {
    		NativeSql.releaseResources(sql);
    		JdbcUtils.closeResultSet(rs);
        	JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the bank remittance file for the given titles in a temporary file.
	 */
	public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		// This session property stays set after the method returns; nothing here resets it.
		JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);
		// Taken first, because the file-name expression and the PIX transaction dates read it.
		this.dataGeracaoArquivo = TimeUtils.getNow();
		// Running totals, each keyed by the title column it adds up. processaDetail adds each
		// title's value for that key, and getVariaveis exposes them as VALORTOTAL,
		// VALORTOTALLIQUIDO, TOTALJURO, TOTALDESCONTO, TOTALMULTA and TOTALCHEQUE.
		Map<String, Double> totalizadores = new HashMap();
		totalizadores.put("VLRDESDOB", 0.0D);
		totalizadores.put("VLRLIQUIDO", 0.0D);
		totalizadores.put("VLRJURO", 0.0D);
		totalizadores.put("VLRDESC", 0.0D);
		totalizadores.put("VLRMULTA", 0.0D);
		totalizadores.put("VLRCHEQUE", 0.0D);
		this.numSeqLote = 1;
		// Loaded before gerarNumeroRemessa, because the default file name built there reads
		// CONVENIO from this record.
		this.contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", this.codContaBancaria);
		// Stays empty unless grouping applies. Header, trailer and detail generation then load
		// titles one by one from the NUFIN list.
		Collection<DynamicVO> titAgrupados = new ArrayList();
		// Maps each parent NUFIN to the NUFINs merged into it; processaDetail registers those
		// children under the same remittance.
		Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap();
		this.gerarNumeroRemessa();
		// Callers that already summed the cheque values, such as gerarArquivoRemessa, skip this
		// query.
		if (this.valorTotalCheque == null) {
			this.somaValorTotalCheque(titulosGeracaoArquivo);
		}

		// Skipped when a title type is forced, since every title will receive that type, and when
		// the caller has already checked.
		if (this.tipoTitulo == null && this.validarTipoTituloInativo) {
			this.validarTipoTituloInativo(titulosGeracaoArquivo);
		}

		// A name without any dot gets '.REM', e.g. 'COBRANCA' becomes 'COBRANCA.REM'; a name with
		// a dot anywhere is kept as it is.
		if (this.nomeArquivo != null && this.nomeArquivo.indexOf(".") == -1) {
			this.nomeArquivo = this.nomeArquivo + ".REM";
		}

		// Receivable grouping is a global parameter and only applies when payment grouping is off.
		boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
		if (this.agruparPagamentos) {

			// Payment grouping needs the full view record of every title, so all of them are
			// loaded up front.
			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO finVO = this.getViewFinanceiroEDIVO(nuFin);
				titAgrupados.add(finVO);
			}

			this.agruparPagamentos(titAgrupados, agrupamentos);
		} else if (agrupTitReceita) {
			boolean ignoraAgrupMonit = (Boolean) MGECoreParameter.getParameter("mgefin.agrupar.titulos.monitorados.remessa.edi");

			for (Long nuFin : titulosGeracaoArquivo) {
				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[]{BigDecimal.valueOf(nuFin)}));
				// A title with alteration records cannot be merged, unless the account issues PIX
				// charges (TIPOBOLETO 'P').
				if (!finRegAltFins.isEmpty() && !"P".equals(this.contaBancariaVO.asString("TIPOBOLETO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00731", new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!"));
				}

				// Loaded straight from the view, without the excluded-title fallback that
				// getViewFinanceiroEDIVO has.
				DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin));
				titAgrupados.add(finVO);
			}

			this.agruparRecebimentos(titAgrupados, agrupamentos);
		}

		// PIX accounts: each receivable title needs a charge transaction of type 'C'. An existing
		// one is refreshed with the title value, the run date and the account's key; otherwise a
		// new one is created with a random id.
		if (!this.agruparPagamentos && "P".equals(this.contaBancariaVO.asString("TIPOBOLETO"))) {

			Collection<DynamicVO> financeirosPix = new ArrayList();
			financeirosPix.addAll(titAgrupados);
			// Without grouping, the titles are loaded from the Financeiro entity only for this
			// step.
			if (financeirosPix.isEmpty()) {
				FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{titulosGeracaoArquivo});
				finder.setMaxResults(-1);
				financeirosPix = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
			}

			// Only receivables (RECDESP 1) get a transaction; payables are passed over.
			for (DynamicVO finVO : financeirosPix) {
				if (finVO.asInt("RECDESP") == 1) {

					Collection<DynamicVO> transacoesPIX = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.NUFIN = ? AND this.TIPOPIX = ?",
							new Object[]{finVO.asBigDecimal("NUFIN"), "C"}));
					DynamicVO transacaoVO = CollectionUtils.isNotEmpty(transacoesPIX) ? (DynamicVO) transacoesPIX.iterator().next() : null;
					if (transacaoVO != null) {
						// Only the first transaction of type 'C' found is updated.
						transacaoVO.setProperty("VLRTRANSACAO", finVO.asBigDecimal("VLRDESDOB"));
						transacaoVO.setProperty("DTTRANSACAO", this.dataGeracaoArquivo);
						transacaoVO.setProperty("CHAVERECEBEDOR", this.contaBancariaVO.asString("CHAVEPIX"));
						this.dwfEntityFacade.saveEntity("TransacaoPIX", (EntityVO) transacaoVO);
					} else {
						// New transactions get a fresh random id, which becomes the title's TXID.
						String txid = UIDGenerator.generateTxIdRandom();
						DynamicVO transacaoPixVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("TransacaoPIX");
						transacaoPixVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						transacaoPixVO.setProperty("IDTRANSACAO", txid);
						transacaoPixVO.setProperty("VLRTRANSACAO", finVO.asBigDecimal("VLRDESDOB"));
						transacaoPixVO.setProperty("DTTRANSACAO", this.dataGeracaoArquivo);
						transacaoPixVO.setProperty("CHAVERECEBEDOR", this.contaBancariaVO.asString("CHAVEPIX"));
						transacaoPixVO.setProperty("TIPOPIX", "C");
						this.dwfEntityFacade.createEntity("TransacaoPIX", (EntityVO) transacaoPixVO);
						// Only the in-memory record gets the id; the Financeiro entity is not
						// updated here.
						finVO.setProperty("IDTRANSACAOPIX", txid);
					}
				}
			}
		}

		// Alteration tracking only applies without grouping. With grouping, financeirosEditados
		// stays empty and every title goes through the grouped path.
		Map<Long, Collection<String>> financeirosEditados = new HashMap();
		if (!this.agruparPagamentos && !agrupTitReceita) {
			this.getFinEditados(titulosGeracaoArquivo, financeirosEditados);
		}

		Collection<DynamicVO> remessas = new ArrayList();
		// Collects the active child layouts of the root depth first, each parent followed by its
		// own children.
		this.getRemessas(this.codLayout, remessas);
		int qtdTitulos = 1;
		Object ocorrenciaEntrada = null;
		// An entry occurrence code configured for the account is put in the session. geraLinha
		// copies it into OCORRENCIA of every entry title (TIPO 'E').
		ocorrenciaEntrada = NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF", "CODCTABCOINT = ?", new Object[]{this.contaBancariaVO.asBigDecimal("CODCTABCOINT")},
				this.dwfEntityFacade.getJdbcWrapper());
		if (ocorrenciaEntrada != null) {
			JapeSession.putProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
		}

		// Built here only if gerarNumeroRemessa did not build it, which is the case for layouts
		// without SEQINFO numbering.
		if (this.nomeArquivo == null) {
			this.nomeArquivo = this.buildNomeArquivo();
		}

		// The temporary file goes to the service's temp folder, or to the JVM default when there
		// is no service context. It is removed at JVM exit, so callers must read or copy it before
		// then.
		File arquivo = File.createTempFile("remessaBancaria", ".REM", this.getTempFolder());
		arquivo.deleteOnExit();
		this.bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
		// One finder is reused for every layout; only its argument changes. Items come ordered by
		// SEQUENCIA, which is also their order inside the line.
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");
		int tamCampoOrdenacao = 0;
		Iterator itRemessas = remessas.iterator();

		while (true) {
			while (itRemessas.hasNext()) {
				DynamicVO remessaVO = (DynamicVO) itRemessas.next();
				// Loads the items of the current layout; they are used both to check the record
				// size and to render the lines.
				finderItemRemessa.setFinderArguments(new Object[]{remessaVO.asBigDecimal("CODIGO")});
				Collection<DynamicVO> itensRemessa = this.dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
				int tamanhoRegistro = 0;

				// Every item's TAMANHO counts, whatever its SEQUENCIA, and the total must equal
				// TAMREGISTRO: items of 10, 20 and 370 need TAMREGISTRO 400.
				for (DynamicVO itemVO : itensRemessa) {
					tamanhoRegistro += itemVO.asInt("TAMANHO");
				}

				if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00732", new Exception(
							String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", remessaVO.asBigDecimal("CODIGO").toString())));
				}

				if (this.usaModeloFicha) {
					// The first item with a non-negative sequence is the sort-only column; all layouts must give it the same size
					Iterator itItensRemessa = itensRemessa.iterator();

					while (itItensRemessa.hasNext()) {
						DynamicVO itemRemessaVO = (DynamicVO) itItensRemessa.next();
						if (itemRemessaVO.asBigDecimalOrZero("SEQUENCIA").intValue() >= 0) {
							// tamCampoOrdenacao starts at 0, so the first layout sets it and every
							// later layout must match it: 8 then 8 passes, while 8 then 10 stops
							// the run.
							if (tamCampoOrdenacao != 0 && tamCampoOrdenacao != itemRemessaVO.asInt("TAMANHO")) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04725", new Exception(
										"Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\"."));
							}

							tamCampoOrdenacao = itemRemessaVO.asInt("TAMANHO");
							break;
						}
					}
				}

				if (this.ordenarArquivo) {
					// Stored on each line collected for sorting.
					this.codEstruturaAtual = remessaVO.asBigDecimal("CODIGO");
				}

				// Non-analytic layouts ('N') give a single header or trailer line, and analytic
				// ones are collected until the next 'N' layout. qtdTitulos is 1 while no analytic
				// layout is pending.
				if ("N".equals(remessaVO.asString("ANALITICO"))) {
					if (qtdTitulos == 1) {
						// No detail layout is pending, so this layout is a header. Its line comes
						// from the first title its filters let through, and a header that uses
						// TOTALDETALHE is remembered for the rewrite at the end.
						this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
						this.processHeaderItemRemessa(itensRemessa);
					} else {
						// Detail layouts are pending, so every title is rendered through all of
						// them, then this layout is rendered once as the trailer with the block's
						// totals. For example, layouts header, detail A, detail B and trailer give
						// one header, two lines per title, and one trailer.
						this.numLinhaAtual = 0;
						this.numLinhaLote = 0;
						// The counters are reset before the details, so NROSEQUENCIAL and
						// NROSEQLOTE restart with each block.
						boolean gerouDetalhe = this.geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
						// The trailer reads the totals and the detail count that geraDetail has
						// just produced.
						this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
						// A block that produced no detail keeps the same lot number for the next
						// block.
						if (gerouDetalhe) {
							++this.numSeqLote;
						}

						this.numLinhaAtual = 0;
						this.numLinhaLote = 0;
						qtdTitulos = 1;
						// Clearing the map starts a new block, so the next 'N' layout is again
						// treated as a header.
						this.mapItensRemessa.clear();
					}
				} else {
					// Analytic layout: it is kept for the next trailer, and the counter rises by
					// one for each pending layout.
					this.mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa);
					++qtdTitulos;
				}
			}

			if (this.ordenarArquivo) {
				// The header stays first; the remaining lines are sorted
				DataRow dataRowHeader = (DataRow) this.linhasOrdenadas.remove(0);
				// Lines from different layouts interleave by their text, so a layout that must
				// keep its place needs a leading column that sorts it there.
				Collections.sort(this.linhasOrdenadas);
				this.linhasOrdenadas.add(0, dataRowHeader);
				Iterator itLinhas = this.linhasOrdenadas.iterator();

				while (itLinhas.hasNext()) {
					DataRow dataRow = (DataRow) itLinhas.next();
					if (this.usaModeloFicha) {
						// A line whose trimmed text is no longer than the sort column would be
						// empty once the column is cut, so the run is stopped.
						if (tamCampoOrdenacao >= dataRow.linha.trim().length()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04728", new Exception(
									"Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha."));
						}

						// With an 8-character sort column, the line keeps its text from index 8
						// onwards.
						dataRow.linha = dataRow.linha.substring(tamCampoOrdenacao, dataRow.linha.length());
					}

					this.bufWriteArquivo.write(dataRow.linha);
				}
			}

			this.bufWriteArquivo.flush();
			this.bufWriteArquivo.close();
			// The header can only be overwritten in place after the writer is closed.
			if (this.afterProcessHeaderItensRemessa != null) {
				this.gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
			}

			// The caller receives the temporary file; its name is not nomeArquivo, which is
			// reported separately.
			return arquivo;
		}
	}

	/**
	 * Null when there is no service context, which makes File.createTempFile use the default
	 * temporary directory.
	 */
	private File getTempFolder() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		return ctx != null ? ctx.getTempFolder() : null;
	}

	/**
	 * Marks the header for rewriting when any non-empty CAMPO contains TOTALDETALHE, in any case.
	 * A later header that does the same replaces the earlier one.
	 */
	private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
		Iterator itItens = itensRemessa.iterator();

		while (itItens.hasNext()) {
			DynamicVO itemVO = (DynamicVO) itItens.next();
			String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));
			if (!campo.isEmpty()) {
				Matcher mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);
				if (mCamposTotalizadores.find()) {
					this.afterProcessHeaderItensRemessa = itensRemessa;
					return;
				}
			}
		}

	}

	// Rewrites the header at the start of the file once the totals are known
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo)
			throws Exception {
		// Rewrites the first line in place once the totals are known.
		RandomAccessFile dataOut = null;

		try {
			dataOut = new RandomAccessFile(arquivo, "rw");
			// The remembered header is rendered again with writeFile false, using the counters and
			// totals left by the last block, and written over the first bytes of the file. This
			// relies on the new line having the length of the old one: items padded or cut to
			// TAMANHO give that.
			String linha = this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, this.afterProcessHeaderItensRemessa, false);
			// A header that every title filters out leaves the file as it was written.
			if (linha != null) {
				dataOut.seek(0L);
				dataOut.write(linha.getBytes());
			}
		} finally {
			// The file is closed even when rendering the header fails.
			dataOut.close();
		}

	}

	/**
	 * Depth-first walk of the layout tree: the active module-'B' children of codLayout, ordered by
	 * CODIGO, each followed at once by its own descendants. The resulting list order is the order
	 * in which lines are produced.
	 */
	private void getRemessas(BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa", "this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[]{codLayout});
		finderRemessas.setOrderBy("this.CODIGO");
		Collection<DynamicVO> layoutRemessas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if (!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				// Recursing before moving on is what puts a parent's children right after it.
				this.getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}

	}

    /**
     *
     * @param titulos : lista de titulos que serao analisados
     * @param agrupamentos : NUFIN do titulo principal de cada grupo e os NUFINs agrupados nele
     */
    private void agruparPagamentos(Collection<DynamicVO> titulos, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos) throws Exception {
        // Groups by key; each key's collection holds the group's records in input order.
        Map<TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<TituloPagamento, Collection<DynamicVO>>();

        for (DynamicVO tituloVO : titulos) {
            // Partner flag AGRUPAR 'S' lets the title merge with others. Without it, the NUFIN
            // goes into the key, so the title stays alone.
            boolean agrupar = "S".equals(tituloVO.asString("Parceiro.AGRUPAR"));

            // Only open payables that were not grouped before are accepted; a NOSSONUM starting
            // with 'PG' marks an earlier grouping.
            if (tituloVO.asInt("RECDESP") == 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00733", new Exception("Não preparado para agrupar contas a receber."));
            }

            if (tituloVO.asTimestamp("DHBAIXA") != null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00734", new Exception("Não preparado para agrupar títulos baixados."));
            }

            if (StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00735", new Exception("Não preparado para agrupar títulos já agrupados."));
            }

            TituloPagamento titulo = new TituloPagamento();

            titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
            // Grouping root: the first 8 characters of CGC_CPF for partners not of type 'F' that
            // have a document, otherwise the partner code. For example, '12345678000199' gives
            // '12345678'.
            titulo.setRaizCgcCpf(!"F".equals(tituloVO.asString("Parceiro.TIPPESSOA")) && !"".equals(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF"))) ? StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : tituloVO.asBigDecimal("CODPARC").toString());
            titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
            titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
            // The partner account without its last character, the same split as CONTA_PARCEIRO:
            // '987654' becomes '98765'.
            titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
            titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
            titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
            titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
            titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
            titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
            titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
            titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));
            titulo.setLinhaDigitavel(tituloVO.asString("LINHADIGITAVEL"));

            // Titles that do not allow grouping carry their NUFIN in the key, so no other title
            // can match them.
            if (!agrupar) {
                titulo.setNufin(tituloVO.asBigDecimal("NUFIN"));
            }

            // The hash is cached from the fields set above, so it must be computed after all of
            // them are set and before the key is used in the map.
            titulo.calculaHashCode();

            // The stored key carries nufinPai, so the loop below finds it, because the new key
            // only has the matching fields.
            if (mapGruposTitulos.containsKey(titulo)) {
                mapGruposTitulos.get(titulo).add(tituloVO);

                for (TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
                    if (tituloPai.equals(titulo)) {
                        // The child NUFIN is listed under the parent; processaDetail later
                        // registers it with the parent.
                        agrupamentos.get(tituloPai.getNufinPai()).add(tituloVO.asBigDecimal("NUFIN"));
                        break;
                    }
                }
            } else {
                Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
                collectionPersistent.add(tituloVO);
                // The first title of a group becomes its parent. It gets an empty child list in
                // agrupamentos and later carries the summed values.
                titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));
                mapGruposTitulos.put(titulo, collectionPersistent);
                agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());
            }
        }

        if (mapGruposTitulos.size() != 0) {
            String nossoNum = null;

            // The input collection is refilled with one record per group in HashMap order, so the
            // original order is not kept.
            titulos.clear();

            for (Map.Entry<TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {
                DynamicVO tituloVO = entry.getValue().iterator().next();

                // Groups of one keep their record and their NOSSONUM unchanged.
                if (entry.getValue().size() > 1) {
                    double totalVlrDesdob = 0D;
                    double totalVlrMulta = 0D;
                    double totalVlrJuro = 0D;
                    double totalVlrVendor = 0D;
                    double totalVlrDesc = 0D;
                    double totalVlrIrf = 0D;
                    double totalVlrIss = 0D;
                    double totalVlrInss = 0D;
                    double totalVlrMultaEmbut = 0D;
                    double totalVlrJuroEmbut = 0D;
                    double totalVlrMultaNegoc = 0D;
                    double totalVlrJuroNegoc = 0D;
                    double totalVlrMultaLib = 0D;
                    double totalVlrJuroLib = 0D;
                    double totalDescpCart = 0D;
                    double totalCartaoDesc = 0D;
                    double totalVlrLiquido = 0D;

                    // The group NOSSONUM is 'PG' plus the parent's NUFIN, e.g. parent 1500 gives
                    // 'PG1500'. It is saved on every member, the parent included.
                    nossoNum = "PG" + tituloVO.asBigDecimal("NUFIN").toString();

                    for (DynamicVO finVO : entry.getValue()) {
                        // Seventeen value fields are summed across the group and stored on the
                        // parent record, which is the record the detail line prints.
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

                // Only the parent record of each group stays in the list to be rendered.
                titulos.add(tituloVO);
            }
        }
    }

    /**
     * Merges receivables that share partner root, bank data and boleto identifiers into one record
     * per group; payables are passed through after the groups. For each receivable not yet
     * covered, a query file lists the titles grouped with it. Those titles are loaded and merged
     * through addTituloRecebido, and a title without such a list stands alone.
     */
    private void agruparRecebimentos(Collection<DynamicVO> titulos, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos) throws Exception {
        Map<TituloRecebimento, DynamicVO> mapGruposTitulos = new HashMap<TituloRecebimento, DynamicVO>();
        Collection<BigDecimal> listaNufinAgrupadosProcessados = new ArrayList<BigDecimal>();
        Collection<DynamicVO> titPagamentos = new ArrayList<DynamicVO>();

        JdbcWrapper jdbc = null;
        NativeSql queTitulosAgrupados = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            queTitulosAgrupados = new NativeSql(jdbc, this.getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
            // The statement is reused for every title; only the NUFIN parameter changes.
            queTitulosAgrupados.setReuseStatements(true);

            Map<String, DadosBoleto> dadosPorBoleto = new HashMap<String, DadosBoleto>();

            for (DynamicVO tituloVO : titulos) {
                boolean isPresent = false;

                // Payables skip grouping and are added back unchanged at the end.
                if (tituloVO.asInt("RECDESP") == -1) {
                    //se encontrar um pagamento sera adicionado para ser retirado do agrupamento
                    titPagamentos.add(tituloVO);
                    continue;
                }

                // A title already returned as part of an earlier title's group is skipped, so the
                // group is not added twice.
                for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
                    if (nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
                        isPresent = true;
                        break;
                    }
                }

                if (!isPresent) {
                    Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();

                    //verificar se o titulo tem titulos agrupados
                    queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
                    // The result set is closed for each title, while the statement stays open for
                    // reuse.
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

                    //adicionar ele mesmo para aparecer dentro do arquivo de envio
                    if (listaNufinAgrupados.isEmpty()) {
                        // With no group listed, the title is rendered on its own.
                        listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
                    }

                    for (BigDecimal nufin : listaNufinAgrupados) {
                        // Each member is loaded again from the view, so the values merged are the
                        // stored ones and not the caller's copy.
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", nufin);

                        TituloRecebimento tituloRecebimento = new TituloRecebimento();

                        // Same grouping root as for payables: the first 8 characters of the
                        // document for non-'F' partners with a document, otherwise the partner
                        // code.
                        tituloRecebimento.setRaizCgcCpf(!"F".equals(finVO.asString("Parceiro.TIPPESSOA")) && !"".equals(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF"))) ? StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : finVO.asBigDecimal("CODPARC").toString());
                        tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
                        tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
                        tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
                        tituloRecebimento.setContaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
                        tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
                        tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
                        tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
                        tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
                        tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
                        tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
                        tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
                        tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
                        tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
                        tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));
                        // On PIX accounts, the key also carries a NUFIN and equals never matches,
                        // so no two PIX titles merge.
                        if (contaBancariaVO != null && "P".equals(contaBancariaVO.asString("TIPOBOLETO"))) {
                            tituloRecebimento.setUsaPix(true);
                            tituloRecebimento.setNuFin(tituloVO.asBigDecimal("NUFIN"));
                        } else {
                            tituloRecebimento.setUsaPix(false);
                        }

                        // The hash is cached from the fields set above, so this call must come
                        // after all of them.
                        tituloRecebimento.calculaHashCode();

                        addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos, dadosPorBoleto);
                    }
                }
            }

            // Result order: the merged records in HashMap order, then the payables in input order.
            titulos.clear();
            titulos.addAll(mapGruposTitulos.values());

            //adcionar os titulos de pagamento
            for (DynamicVO titutoVO : titPagamentos) {
                titulos.add(titutoVO);
            }

        } finally {
            NativeSql.releaseResources(queTitulosAgrupados);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * When an equal key is already present, the new title's 17 value fields (null as zero) are
     * added into the stored record, and the new NUFIN is listed under the stored record's NUFIN.
     * Otherwise the new record becomes a group parent with an empty child list.
     */
    private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos, TituloRecebimento tituloRecebimento, DynamicVO tituloVONew, Map<BigDecimal, java.util.Collection<BigDecimal>> agrupamentos, Map<String, DadosBoleto> dadosPorBoleto) {
        DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);

        if (tituloVO != null) {
            // Sums use BigDecimal with null taken as zero, so a missing value never drops the
            // others.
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

            // Copies ABATIMENTO and ABATIMENTOCAN from dadosPorBoleto when an entry exists for
            // this record's NOSSONUM, barcode and digitable line.
            DadosBoleto.setDadosBoleto(tituloVO, dadosPorBoleto);

            agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));
        } else {
            DadosBoleto.setDadosBoleto(tituloVONew, dadosPorBoleto);

            // The parent's NUFIN becomes the key under which processaDetail finds its children.
            agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<BigDecimal>());

            mapGruposTitulos.put(tituloRecebimento, tituloVONew);
        }
    }

    /**
     * Saves the given NOSSONUM on the Financeiro entity; the caller changes the in-memory view
     * record separately.
     */
    private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
        PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
        DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();
        financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);

        persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);
    }

    /**
     *
     * @param totalizadores : totalizadores para calculo da formula
     * @param titAgrupados : lista de titulos que será impresso dentro do arquivo
     * @param titulosGeracaoArquivo : lista de NUFINs que foram selecionados para geracao de arquivo
     * @param itensRemessa : colocar dados especiais na linha do Header e/ou Trailler
     * @return linha de header ou trailler, a partir dos títulos passados
     * @throws Exception
     */
    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
        // Renders with writeFile true, so the line is written or queued for sorting.
        return geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa, true);
    }

    /**
     *
     * @param totalizadores : totalizadores para calculo da formula
     * @param titAgrupados : lista de titulos que será impresso dentro do arquivo
     * @param titulosGeracaoArquivo : lista de NUFINs que foram selecionados para geracao de arquivo
     * @param itensRemessa : colocar dados especiais na linha do Header e/ou Trailler
     * @return linha de header ou trailler, a partir dos títulos passados
     * @throws Exception
     */
    private String geraHeaderTrailler(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa, boolean writeFile) throws Exception {
        // Returns the first non-null line over the titles in order: the grouped records when there
        // are any, otherwise each NUFIN loaded from the view. Each attempt builds its own
        // variables, and a title the layout filters out is passed over. Null comes back when every
        // title is filtered out.
        String linha = null;

        // Without grouping, titles are loaded one at a time and loading stops at the first title
        // that yields a line.
        if (titAgrupados.isEmpty()) {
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
	 * Copies into the record every field the DAO knows by name that the result set has. findColumn
	 * throws for an absent column, and that field is then set to null.
	 */
	public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao)
					throws Exception {

		Iterator ite = fields.entrySet().iterator();
		while (ite.hasNext()) {

			Map.Entry obj = (Map.Entry) ite.next();

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) obj.getValue();
			String name = epd.getField().getName();
			try {
				rsVGFFREM.findColumn(name);
				viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
			}
			catch (SQLException e) {
				// column not present in the result set
				viewFinVO.setProperty(name, null);
			}
		}

	}

	/**
	 * Single-title lookup; the first record found is used, which in the excluded-title fallback is
	 * the first of possibly several alteration rows.
	 */
	private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
		return (DynamicVO) ((ArrayList) getViewFinanceiroEDIVOs(nuFin, null)).get(0);
	}

	/**
	 * Loads view records by NUFIN or by finder. When the lookup raises ObjectNotFoundException,
	 * including the explicit one for an empty finder result, the records are rebuilt from
	 * TGFFIN_EXC joined to its 'X' alteration rows, so excluded titles can still be rendered.
	 */
	private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
		Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();

		try {
			if (nuFin != null) {
				// A NUFIN takes precedence over a finder when both are given.
				DynamicVO tituloVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
								new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
				titulos.add(tituloVO);
			}
			else if (finder == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00738",
								new MGEModelException("Para buscar as remessas é necessário informar um NUFIN ou um Finder."));
			}
			else {
				titulos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

				// An empty finder result is turned into ObjectNotFoundException, so it goes to the
				// same fallback as a failed key lookup.
				if (titulos.size() == 0) {
					throw (ObjectNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00739",
									new ObjectNotFoundException());
				}
			}
		}
		catch (ObjectNotFoundException e) {
			// not found in the view: look it up among the excluded financial records
			NativeSql sqlTGFFIN_EXC = new NativeSql(this.dwfEntityFacade.getJdbcWrapper());

			sqlTGFFIN_EXC.appendSql(" SELECT ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
			sqlTGFFIN_EXC.appendSql("\t\tCAST( CASE WHEN DHBAIXA IS NULL THEN ");
			sqlTGFFIN_EXC.appendSql("\t\t      VLRDESDOB ELSE VLRBAIXA END AS FLOAT ) AS VLRLIQUIDO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
			sqlTGFFIN_EXC.appendSql(" FROM   ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
			sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
			sqlTGFFIN_EXC.appendSql(" WHERE ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

			if (nuFin != null) {
				// By NUFIN, every 'X' row of the excluded title is returned, whatever its STATUS.
				sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
				sqlTGFFIN_EXC.addParameter(nuFin);
			}
			else if (finder == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00736",
								new MGEModelException("Para buscar as remessas é necessário informar um nuFin ou um finder."));
			}
			else {
				// By finder, only pending rows (STATUS 'A') are taken.
				sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
				// CAMPO is mapped to the alteration table before the general prefix swap; the
				// reverse order would turn VGFFREM.CAMPO into TGFFIN_EXC.CAMPO.
				sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.CAMPO", "RAF.CAMPO").replace("VGFFREM.", "TGFFIN_EXC."));

				// The finder's values bind in the order of its '?' markers, which the text
				// rewriting keeps.
				for (Object o : finder.getValues()) {
					sqlTGFFIN_EXC.addParameter(o);
				}
			}

			ResultSet rsTGFFIN_EXC = null;

			try {
				EntityDAO dao = this.dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

				Map fields = dao.getSQLProvider().getAllFieldsByName();
				rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();

				// An empty fallback result means the title exists in neither place.
				if (!rsTGFFIN_EXC.next()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00737",
									new MGEModelException("Financeiro não encontrado"));
				}
				// Each row becomes a detached view record built from the view DAO's field list, so
				// formulas read it like any view record.
				do {
					DynamicVO tituloVO = (DynamicVO) this.dwfEntityFacade
									.getDefaultValueObjectInstance("ViewFinanceiroEDI");

					tituloVO.setAceptTransientProperties(true);
					buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
					dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);
					titulos.add(tituloVO);
				}
				while (rsTGFFIN_EXC.next());
			}
			finally {
				NativeSql.releaseResources(sqlTGFFIN_EXC);
				JdbcUtils.closeResultSet(rsTGFFIN_EXC);
			}
		}
		return titulos;
	}

	/**
	 * Fills the plain variables for one line. It also advances numLinhaAtual, so each call counts
	 * as one line until geraLinha takes it back for a filtered line.
	 */
	private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
		VariaveisFormula variaveis = new VariaveisFormula();
		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
		numLinhaAtual++;
		// numeroRemessa and contaBancariaVO must already be set; gerarArquivo sets both before any
		// line is built.
		variaveis.NROREMESSA = this.numeroRemessa.intValue();
		variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
		variaveis.NROSEQUENCIAL = numLinhaAtual;
		variaveis.NROSEQLOTE = this.numLinhaLote;
		variaveis.SEQUENCIALOTE = numSeqLote;
		variaveis.TOTALDETALHE = numTotalDetalhe;
		// TOTAL135 and TOTAL01359 are the detail count plus 2 and plus 4: 10 details give 12 and
		// 14.
		variaveis.TOTAL135 = numTotalDetalhe + 2;
		variaveis.TOTAL01359 = numTotalDetalhe + 4;
		variaveis.TOTALGERAL = numTotalGeral;
		// Due and negotiation dates use MMddyyyy here, unlike the ddMMyyyy calculated fields. A
		// missing DHMOV becomes eight spaces, which keeps the width of an 8-character date.
		variaveis.DATAVENCIMENTO = this.sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
		variaveis.DATANEGOCIAÇÃO = this.sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
		variaveis.DATAMOVIMENTO = tituloVO.asTimestamp("DHMOV") == null ? "        "
						: this.sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));
		// ENDERECO always uses the main address; ENDERECORECEB switches to the receiving address
		// when CODENDRECEB is non-zero.
		variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
						tituloVO.asString("Parceiro.Endereco.NOMEEND"), tituloVO.asString("Parceiro.NUMEND"),
						tituloVO.asString("Parceiro.COMPLEMENTO"), tituloVO.asBigDecimal("Parceiro.CODEND"));

		String tipoEndReceb = null;
		String endReceb = null;
		String strNumEndReceb = null;
		String complReceb = null;
		BigDecimal codEndReceb = null;
		// The same choice as the _RECEB calculated fields, made here for the joined address text.
		if (tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
			tipoEndReceb = tituloVO.asString("Parceiro.Endereco.TIPO");
			endReceb = tituloVO.asString("Parceiro.Endereco.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.NUMEND");
			complReceb = tituloVO.asString("Parceiro.COMPLEMENTO");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.CODEND");
		}
		else {
			tipoEndReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO");
			endReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.ComplementoParc.NUMRECEB");
			complReceb = tituloVO.asString("Parceiro.ComplementoParc.COMPLRECEB");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.ComplementoParc.CODENDRECEB");
		}

		variaveis.ENDERECORECEB = getStrEndereco(tipoEndReceb, endReceb, strNumEndReceb, complReceb, codEndReceb);
		// The totals so far in the current block; for a trailer they hold the whole block.
		variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
		variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
		variaveis.TOTALJURO = totalizadores.get("VLRJURO");
		variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");
		variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
		variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
		// valorTotalCheque must be non-null here; gerarArquivo makes sure of it before any line is
		// built.
		variaveis.TOTALVALORCHEQUE = this.valorTotalCheque.doubleValue();

		// Daily late-interest rate parameter, exposed both as text and as a number; an unset
		// parameter gives 0.
		variaveis.PERCENTUALDEJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter(
						"taxa.diaria.juros.atraso")).toString();
		variaveis.PERCJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso"))
						.doubleValue();
		// Items are simply concatenated, so a layout ends its line by using FIMLINHA (CRLF) as an
		// item or the FIMLINHATRIMRIGHT keyword.
		variaveis.FIMLINHA = "\r\n";

		// DATAATUAL and DATAATUALPADRAO hold the same ddMMyyyy text; DATE uses dd/MM/yyyy.
		variaveis.DATAATUAL = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.HORAATUAL = this.sdfHHmmss.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATE = this.sdfstrddMMyyyy.format(dataHoraAtual);
		return variaveis;
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO) throws Exception {
		return geraLinha(itensRemessa, variaveis, tituloVO, true);
	}

	/**
	 * Builds one line from a layout's items for the given title. Filter items can reject the line
	 * (null), action items run formulas, and every other item is formatted and padded or cut to
	 * its TAMANHO. A non-empty line is written, or queued for sorting, when writeFile is true.
	 */
	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO, boolean writeFile)
					throws Exception {

		String linha = "";
		String strValor = "";
		Object valor = null;
		String campo = null;
		int qtdDecimais = 0;

		// The remittance number and, for entries, the session's entry occurrence are set on the
		// record first, so formulas see them.
		tituloVO.setProperty("NUMREMESSA", this.numeroRemessa);
		if ("E".equals(tituloVO.asString("TIPO"))) {
			tituloVO.setProperty("OCORRENCIA", JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
		}

		// Variables and both record types are bound again for every line, so formulas always see
		// the current title and counters.
		this.avaliador.setPlainFields(variaveis, VariaveisFormula.class);
		this.avaliador.instantiateType("Dados_Detalhe", this.viewFinanceiroDAO, tituloVO, this.regInfoFinanceiro);
		this.avaliador.instantiateType("Dados_Gerais", this.contaBancariaDAO, this.contaBancariaVO, this.regInfoContaBancaria);

		for (DynamicVO itemRemessaVO : itensRemessa) {
			// SEQUENCIA -2 and -1 are special; any other value is an output column, in the order
			// the finder returned.
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				// expressions separated by ';', evaluated only for their side effects
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				// A blank CAMPO on an action item does nothing.
				if (StringUtils.getEmptyAsNull(campo) != null) {
					// Each ';'-separated expression runs on its own, and its errors are ignored,
					// so one failing action does not stop the line.
					for (String expressao : campo.split(";")) {
						try {
							this.avaliador.avalia(expressao);
						}
						catch (Exception e) {
						}
					}
				}
			}
			else if (itemRemessaVO.asInt("SEQUENCIA") == -1) {
				// filter: the line is skipped when the expression is false
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
				try {
					// The expression is upper-cased before evaluation, so field and variable names
					// match in any case.
					valor = this.avaliador.avalia(campo.toUpperCase());
				}
				catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
													+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				// Filter expressions must yield a Boolean; any other result stops the run and
				// names the layout.
				if (!(valor instanceof Boolean)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00741",
									new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: "
													+ itemRemessaVO.asBigDecimal("CODIGO")));
				}

				// False takes back the line counter and drops the whole line, including the items
				// already rendered.
				if (!((Boolean) valor).booleanValue()) {
					this.numLinhaAtual--;
					return null;
				}
			}
			else {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
				String tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));

				// Only items of TIPO 'E' are evaluated without the compatibility mode.
				boolean useFormulaCompatibility = !"E".equals(tipo);

				Pattern p = Pattern.compile("^[0-9]{10,}$");
				Matcher m = p.matcher(campo);

				// long numeric literals are evaluated as long
				if (m.matches()) {
					// For example, '12345678901' becomes '12345678901L'; values of nine digits or
					// fewer are left as they are.
					campo = campo + "L";
				}

				// FIMLINHATRIMRIGHT strips the trailing blanks of the text built so far and adds
				// CRLF. It is not evaluated and adds nothing to the width itself.
				if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
					linha = StringUtils.rtrim(linha) + "\r\n";
					continue;
				}

				try {
					valor = this.avaliador.avalia(campo.toUpperCase(), Boolean.valueOf(useFormulaCompatibility));
				}
				catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
													+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				// QTDDEC only affects numeric results.
				qtdDecimais = itemRemessaVO.asInt("QTDDEC");
				if (valor == null) {
					strValor = "";
				}
				else if (valor instanceof Number) {
					// Numbers are rounded half-up (mode 4) to QTDDEC places, and the dot is
					// removed: 12.345 with QTDDEC 2 gives '1235', and 7 with QTDDEC 2 gives '700'.
					strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
				}
				else if (valor instanceof String) {
					// Strings pass through preProcessaTexto, which drops the slashes of text
					// shaped like a date.
					strValor = preProcessaTexto(valor.toString());
				}
				else if (valor instanceof Date) {
					strValor = this.sdfddMMyyyy.format(valor);
				}

				// Every value item is forced to exactly TAMANHO characters, which keeps each
				// record at the width checked against TAMREGISTRO.
				int tamanho = itemRemessaVO.asInt("TAMANHO");
				if (strValor.length() < tamanho) {
					// Short values: TIPO A, C or F is zero-filled on the left, E is space-filled
					// on the right, and any other type is space-filled on the left. '123' in 6
					// positions gives '000123', '123   ' or '   123'.
					if ("A-C-F".indexOf(tipo) > -1) {
						strValor = StringUtils.padl(strValor, tamanho, '0');
					}
					else if ("E".equals(tipo)) {
						strValor = StringUtils.padr(strValor, tamanho, ' ');
					}
					else {
						strValor = StringUtils.padl(strValor, tamanho, ' ');
					}
				}
				else if (strValor.length() > tamanho) {
					// Long values keep their leftmost TAMANHO characters, e.g. 'ABCDEFG' in 5
					// positions gives 'ABCDE'.
					strValor = strValor.substring(0, tamanho);
				}
				linha = linha + strValor;
			}
		}

		// A line that is still empty produces nothing and returns null, like a filtered one, but
		// it keeps the sequence counter.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			linha = null;
		}

		// With writeFile false the line is only returned, which gerarHeaderComTotalizadores uses
		// for the in-place rewrite.
		if ((linha != null) && (writeFile)) {
			if (!(this.ordenarArquivo)) {
				this.bufWriteArquivo.write(linha);
			}
			else {
				this.linhasOrdenadas.add(new DataRow(this.codEstruturaAtual, linha));
			}
		}

		// Counts every line that got past the filters, also when nothing is written.
		this.numTotalGeral++;

		return linha;
	}

	/**
	 * Only a whole value shaped like a date with slashes is changed: '12/34/56' gives '123456' and
	 * '12/34/5678' gives '12345678'. Any other text is returned as it is.
	 */
	private String preProcessaTexto(String value) {
		String str = value;

		// dd/MM/yy or dd/MM/yyyy becomes ddMMyy or ddMMyyyy
		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
		Matcher m = p.matcher(str);

		if (m.matches()) {
			str = m.group(1) + m.group(2) + m.group(3);
		}

		return str;
	}

	/**
	 * Joins type, street, number and complement, cutting only the street name to fit 37
	 * characters. For example, type 'RUA', number '10' and no complement use 4 + 4 + 0 characters
	 * ('RUA ', ', 10'), which leaves 29 for the street. The result is empty when the address code
	 * is null or 0.
	 */
	private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
		StringBuffer strEndereco = new StringBuffer();
		if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
			// Each part carries its own separator only when it is present, so missing parts leave
			// no stray spaces or commas.
			String strTipo = StringUtils.getNullAsEmpty(tipo).trim() + (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
			String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "") + StringUtils.getNullAsEmpty(nroEnd).trim();
			String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "") + StringUtils.getNullAsEmpty(compl).trim();
			String strEnd = endereco != null ? endereco : " ";
			// the street name is cut so that the whole address fits in 37 characters
			int restanteEndereco = Math.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);
			strEndereco.append(strTipo).append(strEnd.substring(0, Math.min(strEnd.length(), restanteEndereco))).append(strNro)
							.append(strCompl);
		}

		return strEndereco.toString();
	}

	/**
	 * Acts on entry receivables only. It computes and saves a missing NOSSONUM when gerarNossoNum
	 * is on, then a missing digitable line and barcode when gerarLinhaDigitavel is on. The order
	 * matters: the second step needs a NOSSONUM, so one generated in the first step is used at
	 * once, and the same entity is reused.
	 */
	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;

		if("E".equals(tituloVO.asString("TIPO"))) {
			// The NOSSONUM is only generated when it is empty, so titles that already have one
			// keep it.
			if(gerarNossoNum && tituloVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null) {
				persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				String strNossoNum = null;
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
				infoBoleto.setCodParc(tituloVO.asInt("CODPARC"));
				infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));
				// The number is computed from the account, the title, the partner and the print
				// queue; verificarContaBoleto then runs before the value is saved on both records.
				BoletoHelper.calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
				strNossoNum = boleto.getNossoNumero();
				BoletoHelper.verificarContaBoleto(boleto, financeiroVO);
				tituloVO.setProperty("NOSSONUM", strNossoNum);
				financeiroVO.setProperty("NOSSONUM", strNossoNum);
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
		    }

			// The check reads the in-memory record, which now holds any NOSSONUM generated just
			// above.
			if(gerarLinhaDigitavel && tituloVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null && StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null) {
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				// Reuses the entity loaded in the first step when there was one.
				if(persistentFinanceiro == null) persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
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

	/**
	 * Overload for titles that are not group parents.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception {
		return this.processaDetail(tituloVO, totalizadores, null);
	}

	/**
	 * Renders one title through every pending detail layout. If at least one line comes out, the
	 * title's values are added to the running totals once, and the title plus any titles merged
	 * into it are registered under this remittance. Otherwise the block counter is taken back.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		boolean result = false;

		this.geraNossoNumLinhaDigitavel(tituloVO);

		// Raised before rendering, so every detail line of this title shows the same NROSEQLOTE.
		this.numLinhaLote++;
		boolean gravouDetalhe = false;

		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet()) {
			// Fresh variables for each layout, so each line gets its own NROSEQUENCIAL.
			VariaveisFormula variaveis = this.getVariaveis(totalizadores, tituloVO);
			boolean gerouLinha = this.geraLinha(entry.getValue(), variaveis, tituloVO) != null;

			if (gerouLinha) {
				result = true;
				gravouDetalhe = true;
				this.numTotalDetalhe++;
			}}

		if (gravouDetalhe) {
			Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Double> entry = ite.next();
				// Each total adds the title field named by its key: a title with VLRDESDOB 100.00
				// raises the VLRDESDOB total by 100.
				entry.setValue(entry.getValue() + tituloVO.asDouble(entry.getKey()));
			}

			this.registrarRemessa(tituloVO);

			// Merged children get no line of their own but are registered just like their parent.
			if(agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null) {
				for(BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN"))) {
					DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
					this.registrarRemessa(tituloVOFilho);
				}
			}
		} else {
			// A title that produced nothing does not use a block position.
			this.numLinhaLote--;
		}

		return result;
	}

	/**
	 * Stamps the title with this remittance. It links the title to the run's LogRemessa when
	 * SEQINFO numbering is used, and updates NUMREMESSA and, depending on the options, the
	 * account, bank and title type. Excluded titles (TIPO 'X') are left untouched.
	 */
	private void registrarRemessa(DynamicVO tituloVO) throws Exception {
		if (!"X".equals(tituloVO.asString("TIPO"))) {

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String nomeProc = "STP_SET_GERANDO_REMESSA";
			// Marks the database session as generating a remittance while the title is updated
			CallableStatement callStpSetGerandoRemessa = jdbc.getConnection().prepareCall("{call " + nomeProc + "(?)}");
			try {
				// The procedure is called with 'S' before the update and with 'N' in finally, so
				// the flag is cleared even if the update fails.
				callStpSetGerandoRemessa.setString(1, "S");
				callStpSetGerandoRemessa.execute();

				if (layoutUtilizaSeqInfor) {
					Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroRemessa", "this.NUREM = ? AND this.NUFIN = ?", new Object[]{pkLogRemessa, tituloVO.asBigDecimal("NUFIN")}));

					// A title already linked to this run is not linked again.
					if (financeirosRemessa.isEmpty()) {
						DynamicVO financeiroRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
						financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
						financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
						dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO) financeiroRemessaVO);
					}
				}

				try {
					JapeSession.putProperty("mov.financeiro.remessa", Boolean.TRUE);

					// The update goes through the entity, so its own rules run while the session
					// flags above are set.
					PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroPersistentVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();

					// With utilizarContaTitulo false, the title moves to the selected account.
					if (!utilizarContaTitulo) {
						financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
					}

					// NUMREMESSA is always written.
					financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa);

					if (registrarBancoConta) {
						financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
					}

					if (tipoTitulo != null) {
						financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
					}

					JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
					persistentLocalFinanceiro.setValueObject((EntityVO)financeiroPersistentVO);

				} catch(Exception e) {
					// Update errors are tolerated only for account classes contained in "X-Z"
					if("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1) throw e;
				}
			} finally {
				// The remittance flag is cleared before the procedure is told to stop.
				JapeSession.putProperty("mov.financeiro.remessa", Boolean.FALSE);
				callStpSetGerandoRemessa.setString(1, "N");
				callStpSetGerandoRemessa.execute();
				callStpSetGerandoRemessa.close();
			}
		}
	}

	/**
	 * Plain variables handed to the evaluator by setPlainFields; the public field names are the
	 * names formulas use. FIMLINHATRIMRIGHT is intercepted in geraLinha before evaluation.
	 */
	public static class VariaveisFormula {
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
	 * Grouping key for payables. Two titles match on due day, document root, bank, agency,
	 * account, digitable line and NUFIN (zero when unset), and also on the multa, juro and ISS
	 * type whenever the other title's amount is non-zero. The hash is computed once by
	 * calculaHashCode.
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

		@Override
		public boolean equals(Object obj) {

			TituloPagamento titulo = (TituloPagamento) obj;

			return TimeUtils.compareOnlyDates(titulo.getDataVencimento(), dataVencimento) == 0 &&
					titulo.getRaizCgcCpf().equals(raizCgcCpf) &&
					titulo.getBancoParceiro().intValue() == bancoParceiro.intValue() &&
					titulo.getStrCodAge().equals(strCodAge) &&
					titulo.getContaParceiro().equals(contaParceiro) &&
					titulo.getAgenciaParceiro().equals(agenciaParceiro) &&
					(titulo.getValorMulta().doubleValue() == 0 || tipoMulta.equals(titulo.getTipoMulta())) &&
					(titulo.getValorJuro().doubleValue() == 0 || tipoJuro.equals(titulo.getTipoJuro())) &&
					(titulo.getValorIss().doubleValue() == 0 || issRetido.equals(titulo.getIssRetido())) &&
					StringUtils.getNullAsEmpty(linhaDigitavel).equals(StringUtils.getNullAsEmpty(titulo.getLinhaDigitavel())) &&
					BigDecimalUtil.getValueOrZero(nufin).compareTo(BigDecimalUtil.getValueOrZero(titulo.getNufin())) == 0;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		/**
		 * Hash of all key fields joined by ':'. It must be called after the setters, because
		 * hashCode returns the stored value.
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos)
					.append(valorMulta).append(doisPontos)
					.append(valorJuro).append(doisPontos)
					.append(valorIss).append(doisPontos)
					.append(dataVencimento).append(doisPontos)
					.append(raizCgcCpf).append(doisPontos)
					.append(strCodAge).append(doisPontos)
					.append(contaParceiro).append(doisPontos)
					.append(agenciaParceiro).append(doisPontos)
					.append(tipoMulta).append(doisPontos)
					.append(tipoJuro).append(doisPontos)
					.append(issRetido).append(doisPontos)
					.append(linhaDigitavel).append(doisPontos)
					.append(nufin);

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta() {
			return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta) {
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta() {
			return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta) {
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getNufinPai() {
			return nufinPai;
		}

		public void setNufinPai(BigDecimal nuFinPai) {
			this.nufinPai = nuFinPai;
		}

		public BigDecimal getValorJuro() {
			return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro) {
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro() {
			return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro) {
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss() {
			return valorIss;
		}

		public void setValorIss(BigDecimal valorIss) {
			this.valorIss = valorIss;
		}

		public String getIssRetido() {
			return issRetido;
		}

		public void setIssRetido(String issRetido) {
			this.issRetido = issRetido;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getRaizCgcCpf() {
			return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf) {
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro() {
			return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro) {
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge() {
			return strCodAge;
		}

		public void setStrCodAge(String strCodAge) {
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro() {
			return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro) {
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro() {
			return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro) {
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento() {
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento) {
			this.dataVencimento = dataVencimento;
		}

		public BigDecimal getNufin() {
			return nufin;
		}

		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}
	}

	/**
	 * Grouping key for receivables. Two keys are equal when document root, bank, agency code,
	 * account, agency name, NOSSONUM, digitable line and barcode all match, with null matching
	 * null. Keys built for PIX accounts never equal another, and their hash also includes the
	 * title's NUFIN.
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
		private Boolean usaPix;
		private BigDecimal nuFin;

		@Override
		public boolean equals(Object obj) {

			TituloRecebimento titulo = (TituloRecebimento) obj;

			if(titulo.getRaizCgcCpf() == null && raizCgcCpf != null ||
					titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf)) {
				return false;
			}

			if(titulo.getBancoParceiro() == null && bancoParceiro != null ||
					titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro)) {
				return false;
			}

			if(titulo.getStrCodAge() == null && strCodAge != null ||
					titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge)) {
				return false;
			}

			if(titulo.getContaParceiro() == null && contaParceiro != null ||
					titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro)) {
				return false;
			}

			if(titulo.getAgenciaParceiro() == null && agenciaParceiro != null ||
					titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro)) {
				return false;
			}

			if(titulo.getNossoNumero() == null && nossoNum != null ||
					titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum)) {
				return false;
			}

			if(titulo.getLinhaDigitavel() == null && linhaDigitavel != null ||
					titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel)) {
				return false;
			}

			if(titulo.getCodigoBarra() == null && codigoBarra != null ||
					titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra)) {
				return false;
			}

			// Checked last, so a PIX key fails even when every field matches.
			if(usaPix) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		/**
		 * Hash of the compared fields joined by ':', plus the NUFIN for PIX. It must be called
		 * after the setters and before the key goes into a map.
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos)
					.append(raizCgcCpf).append(doisPontos)
					.append(strCodAge).append(doisPontos)
					.append(contaParceiro).append(doisPontos)
					.append(agenciaParceiro).append(doisPontos)
					.append(nossoNum).append(doisPontos)
					.append(linhaDigitavel).append(doisPontos)
					.append(codigoBarra);

			if(usaPix) {
				strBuffer.append(doisPontos)
				.append(nuFin);
			}

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta() {
			return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta) {
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta() {
			return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta) {
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getValorJuro() {
			return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro) {
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro() {
			return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro) {
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss() {
			return valorIss;
		}

		public void setValorIss(BigDecimal valorIss) {
			this.valorIss = valorIss;
		}

		public String getIssRetido() {
			return issRetido;
		}

		public void setIssRetido(String issRetido) {
			this.issRetido = issRetido;
		}

		public String getRaizCgcCpf() {
			return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf) {
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro() {
			return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro) {
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge() {
			return strCodAge;
		}

		public void setStrCodAge(String strCodAge) {
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro() {
			return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro) {
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro() {
			return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro) {
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento() {
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento) {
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

		public Boolean isUsaPix() {
			return usaPix;
		}

		public void setUsaPix(Boolean usaPix) {
			this.usaPix = usaPix;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}
	}

    /**
     * Result of gerarArquivoRemessa, whose fields that method fills directly. totais starts at all
     * zeros unless a scheduled run replaces it with getTotais.
     */
    public static class RemessaResult{
        private BigDecimal numeroRemessa;
        private String nomeArquivo;
        private File arquivoGerado;
        private TotaisRemessa totais;
        private Timestamp dataGeracao;
        /**
         * File size in bytes, from File.length.
         */
        private BigDecimal tamanhoArquivo = BigDecimal.ZERO;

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

    /**
     * Thrown for scheduled runs (agendadorRemessa) that find no titles; other callers get a plain
     * Exception with the same message.
     */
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
     * After an alteration line is produced, marks the matching pending records (same NUFIN, CAMPO
     * and OCORRENCIA, STATUS 'A') as sent, with status 'E' and this remittance number. For changes
     * ('A') it also stores the value sent as text. It removes the current entry of
     * financeirosEditados through the iterator passed in, and a failed removal is ignored.
     */
    private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO, Iterator ite2) throws Exception {
        Boolean marcadoParaRemover = false;
        // Records without a CAMPO or an OCORRENCIA are not touched.
        if (tituloVO.asString("CAMPO") != null && !StringUtils.isEmpty(tituloVO.asString("OCORRENCIA"))) {
            Collection registrosAlteracaoFinanceiro = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A' AND this.OCORRENCIA = ?", new Object[]{tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO"), tituloVO.asString("OCORRENCIA")}));
            Iterator ite = registrosAlteracaoFinanceiro.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
                DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro.getValueObject();
                if (!"E".equals(StringUtils.getNullAsEmpty(registrosAlteracaoFinanceiroVO.asString("STATUS")))) {
                    registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
                }
                // The value sent is read from the rendered record under the field name given by
                // CAMPO.
                if ("A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO"))) && (StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO"))) != null) {
                    Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));
                    if (objValorEnviado != null) {
                        String valorEnviado = null;
                        // Dates are stored as 'yyyy-MM-dd HH:mm:ss', and other values as their
                        // text, e.g. 12.50 as '12.50'.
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
                // The record keeps the number of the remittance that carried the change.
                registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", numeroRemessa);
                persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
                if (!marcadoParaRemover) {
                    try {
                        ite2.remove();
                        marcadoParaRemover = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Maps each title that is not a payable to the fields whose pending changes (STATUS 'A', TIPO
     * 'A') are to be sent, oldest first, or to a single blank entry when there are none. RECDESP
     * is read from VGFFREM, then from TGFFIN_EXC. A title found in neither place is an error, and
     * payables (-1) are left out, so geraDetail renders them directly.
     */
    private void getFinEditados(Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados) throws Exception {
        BigDecimal recdesp = null;
        for (Long nuFin : titulosGeracaoArquivo) {
            recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?", new Object[]{nuFin}, dwfEntityFacade.getJdbcWrapper());
            if (recdesp == null) {
                recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?", new Object[]{nuFin}, dwfEntityFacade.getJdbcWrapper());
            }
            if (recdesp == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00742", new MGEModelException(String.format("Financeiro Nro \u00danico %s n\u00e3o encontrado", new Object[]{nuFin})));
            }
            // Payables get no entry in the map.
            if (recdesp.intValue() == -1) continue;
            FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'", new Object[]{BigDecimal.valueOf(nuFin.longValue())});
            finder.setOrderBy("this.DTALTER");
            Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            Collection<String> campos = new ArrayList<String>();
            // One view record is later rendered for each field listed here, in DTALTER order.
            if (!finRegAltFins.isEmpty()) {
                financeirosEditados.put(nuFin, campos);
                for (DynamicVO finRegAltFinVO : finRegAltFins) {

                    campos = financeirosEditados.get(nuFin);
                    if (campos == null) {
                        campos = new ArrayList<String>();
                    }
                    campos.add(finRegAltFinVO.asString("CAMPO"));
                }
                continue;
            }

            // A blank entry stands for the title's plain record, such as an entry or an exclusion.
            campos.add(" ");
            financeirosEditados.put(nuFin, campos);
        }
        Iterator ite = financeirosEditados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            Long nuFin = (Long) entry.getKey();
            Collection campos = (Collection) entry.getValue();
            Iterator ite2 = campos.iterator();
            while (ite2.hasNext()) {
                ((String) ite2.next()).trim();
            }
        }
    }

    /**
     * Produces one detail block: it resets the totals and the detail count, then renders each
     * title. Without grouping, titles absent from financeirosEditados are rendered directly, and
     * the others get one view record per listed field, each rendered line closing its alteration
     * records. With grouping, each merged record is rendered and its children registered. Returns
     * whether any line came out.
     */
    private boolean geraDetail(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
        boolean result = false;
        Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Double> entry = ite.next();
            entry.setValue(Double.valueOf(0.0D));
        }
        // The count restarts, so TOTALDETALHE in the trailer covers this block only.
        this.numTotalDetalhe = 0;
        if (titAgrupados.isEmpty()) {
            for (Long nuFin : titulosGeracaoArquivo) {
                // Titles outside the map, such as payables, are rendered from their plain view
                // record.
                if (!financeirosEditados.containsKey(nuFin)) {
                    DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);
                    if (processaDetail(tituloVO, totalizadores)) {
                        result = true;
                    }
                }
            }
            if (!financeirosEditados.isEmpty()) {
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
                        // A blank field selects the record whose CAMPO is ' ' or null, e.g. an
                        // entry with no pending change.
                        if (StringUtils.isEmpty(campo)) {
                            campo = " ";
                            financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
                        } else {
                            financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
                        }
                        if (!financeiros.isEmpty()) {
                            tituloVO = (DynamicVO) financeiros.iterator().next();
                        }
                        if (tituloVO != null && processaDetail(tituloVO, totalizadores)) {
                            atualizaRegistroAlteracaoFinanceiro(tituloVO, ite1);
                            tituloVO = null;
                            result = true;
                        }
                    }
                }
            }
        } else {
            // Grouped path: the merged records are rendered with agrupamentos, so the children are
            // registered as well.
            for (DynamicVO tituloVO : titAgrupados) {
                if (processaDetail(tituloVO, totalizadores, agrupamentos)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Entry point: resolves the titles, validates layout, account and title types, configures a
     * helper, generates the file and queues the history record. With a filter or criteria, the
     * titles come from buildSQLFinanceiros plus every excluded title of the account; otherwise
     * param.titulos is used as it is. A totals preview (verTotais) never generates a file: it
     * sends the totals as a client event and ends with ServiceCanceledException.
     */
    public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
        RemessaResult result = new RemessaResult();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Accounts to which the layout is restricted; the query runs on the caller's connection.
        Set<BigDecimal> ctas = new HashSet<BigDecimal>();
        NativeSql nSqlContas = null;
        ResultSet rsContas = null;
        try {
            nSqlContas = new NativeSql(jdbc);
            //Existem layouts que estão disponíveis para serem usados em função do codCtaInt.
            // Se for o caso, só efetuamos essa validação quando temos contas relacionadas a esse layout e a conta não está entre elas.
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
        // An empty TGFFCT result means the layout is open to every account.
        if (ctas.size() > 0 && !ctas.contains(param.contaBancaria))
            throw SKError.registry(TSLevel.ERROR, "CORE_E00743", new IllegalArgumentException("O layout escolhido possui contas espec\u00edficas e a conta " + param.contaBancaria.toString() + " n\u00e3o consta entre essas."));

        Collection<Long> nuFins = new ArrayList<Long>();
        // The helper is built before the search, because the search result is handed to it.
        GeracaoRemessaHelper helper = new GeracaoRemessaHelper();
        if (param.filtro != null || param.criteria != null) {
            EntityDAO.CompiledCriteria compiledCriteria;
            // A ready criteria takes precedence over an XML filter, which is compiled against
            // ViewFinanceiroEDI from its expression and parameters.
            if (param.criteria != null) {
                compiledCriteria = param.criteria;
            } else if (param.filtro != null) {
                String expression = param.filtro.getChildText("expression");
                Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
                compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(expression, filterExpParams.toArray());
            } else {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00744", new Exception("N\u00e3o foi poss\u00edvel gerar o arquivo. Nenhum filtro de t\u00edtulos foi definido."));
            }
            // The preview needs a registered client event; without one the call fails instead of
            // generating.
            if (param.verTotais) {
                ServiceContext serviceContext = ServiceContext.getCurrent();

                if (serviceContext != null && serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
                    TotaisRemessa totaisRem = getTotais(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                    Element totais = new Element("totais");

                    totais.setAttribute("qtdTitulosEntrada", totaisRem.qtdTitulosEntrada.toString());
                    totais.setAttribute("qtdTitulosAlteracao", totaisRem.qtdTitulosAlteracao.toString());
                    totais.setAttribute("qtdTitulosBaixa", totaisRem.qtdTitulosBaixa.toString());
                    totais.setAttribute("vlrTotDesdob", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobEntrada));
                    totais.setAttribute("vlrTotLiquido", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoEntrada));
                    totais.setAttribute("vlrTotDesdobBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobBaixa));
                    totais.setAttribute("vlrTotLiquidoBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoBaixa));
                    // The original filter element is moved into the event element, next to the
                    // totals.
                    totais.addContent(param.filtro.detach());

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.client.event.totais.remessa", totais);
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00746", new ServiceCanceledException());
                } else {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00745", new Exception("Rotina solicitou visualiza\u00e7\u00e3o de totais mas n\u00e3o registrou um ClientEvent adequado."));
                }
            }

            // Scheduled runs keep the totals in the result.
            if (param.agendadorRemessa) {
                result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
            }

            // Inactive types are checked here row by row, so the helper's own check is turned off.
            // The list is only read when no title type is forced.
            helper.validarTipoTituloInativo = false;
            ArrayList<BigDecimal> tipTitInativos = new ArrayList<BigDecimal>();
            if (param.tipoTitulo == null) {
                NativeSql sqlTipTitInativos;
                ResultSet rsTipTitInativos;
                sqlTipTitInativos = null;
                rsTipTitInativos = null;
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

            NativeSql sql = null;
            ResultSet rs = null;
            try {
                sql = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                BigDecimal valorTotalCheque = BigDecimal.ZERO;
                try {
                    rs = sql.executeQuery();
                    while (rs.next()) {
                        //O tipo de título usado no financeiro precisa estar ATIVO
                        if (tipTitInativos.contains(rs.getBigDecimal("CODTIPTIT"))) {
                            // The first title using an inactive type stops the run, naming both
                            // the type and the NUFIN.
                            throw SKError.registry(TSLevel.ERROR, "CORE_E00747", new Exception("Tipo de t\u00edtulo " + rs.getBigDecimal("CODTIPTIT") + " usado no Financeiro Nro. \u00danico " + rs.getBigDecimal("NUFIN") + " n\u00e3o est\u00e1 ativo."));
                        }
                        nuFins.add(rs.getLong("NUFIN"));
                        // The cheque total is summed while reading, so gerarArquivo does not query
                        // it again.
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

            // Outro SQL para filtrar especificamente os financeiros excluídos

            try {
                // Excluded titles of the account are always added, whatever the criteria, through
                // the two-argument builder, which applies no RECDESP filter.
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


        } else nuFins = param.titulos;

        // Scheduled runs get DataNotFoundFilter; other callers get a plain Exception with the same
        // message.
        if (nuFins.isEmpty()) {
            String msg = "N\u00e3o \u00e9 poss\u00edvel gerar o arquivo.\r\nN\u00e3o foram encontrados titulos para o filtro utilizado.";
            if (param.agendadorRemessa) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00748", new DataNotFoundFilter(msg));
            }
            throw SKError.registry(TSLevel.ERROR, "CORE_E00749", new Exception(msg));
        }

        // ComplianceRegistrosHelper.isMovBloq runs on the title list before the helper is
        // configured.
        ComplianceRegistrosHelper.isMovBloq("FIN", nuFins);
        helper.setContaBancaria(param.contaBancaria);
        helper.setCodLayout(param.codLayout);
        helper.setAgruparPagamentos(param.agruparPagamentos);
        helper.setRegistrarBancoConta(param.registrarBancoConta);
        helper.setGerarNossoNum(param.gerarNossoNum);
        helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
        helper.setCodUsuLogado(param.codUsuLogado);
        helper.setNomeArquivo(param.nomeArquivo);
        helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
        // setTipoTitulo throws when the forced type is inactive, before any number is taken.
        helper.setTipoTitulo(param.tipoTitulo);
        helper.setUtilizarContaTitulo(param.utilizarContaTitulo);

        File arquivoGerado = helper.gerarArquivo(nuFins);

        BigDecimal logcodLayout = param.codLayout;
        BigDecimal codUsu = param.codUsuLogado;
        BigDecimal contaBancaria = param.contaBancaria;
        GeracaoRemessaHelper helperRemessa = helper;
        // The file is read into memory before the task is queued, because the task runs later.
        // Errors in the task are dropped, so the history record is best effort.
        String arquivoRemessa = FileUtils.readFileToString(arquivoGerado);
        final Collection<Long> nuFinsRemessa = nuFins;
        // The task is queued with AsyncAction and is not awaited; the result is returned without
        // it.
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logFormatadorRemessa", false, false);
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    InspetorHelper.logFormatadorRemessa(logcodLayout, codUsu);
                    criaHistoricoRemessa(helperRemessa, arquivoRemessa, nuFinsRemessa, logcodLayout, contaBancaria);
                } catch (Exception e) {
                }
            }
        });
        AsyncAction.addTask(task);

        result.numeroRemessa = helper.getNumeroRemessa();
        result.nomeArquivo = helper.getNomeArquivo();
        result.arquivoGerado = arquivoGerado;
        result.dataGeracao = helper.getDataGeracaoArquivo();

        // Count of NUFINs resolved, including excluded titles and counted before any grouping.
        result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
        result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());

        return result;
    }

	/**
	 * Stores one history record in a new session and transaction. The record holds the remittance
	 * number, file name, title count, generation time, layout, account, summed title value and the
	 * whole file content.
	 */
	private static void criaHistoricoRemessa(final GeracaoRemessaHelper helper, final String arquivoGerado, final Collection<Long> nuFins, final BigDecimal codLayout, final BigDecimal contaBancaria) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// A session of its own, because the caller runs this from an asynchronous task.
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception {
					try {
						double valorTotal = gerarValorTotalHistorico(nuFins);
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						DynamicVO historicoRemessaVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("HistoricoGerRemBanc");
						historicoRemessaVO.setProperty("NUREMESSA", helper.getNumeroRemessa());
						historicoRemessaVO.setProperty("NOMEARQ", helper.getNomeArquivo());
						historicoRemessaVO.setProperty("QTDTITPROC", BigDecimal.valueOf(nuFins.size()));
						historicoRemessaVO.setProperty("DHGERACAO", helper.getDataGeracaoArquivo());
						historicoRemessaVO.setProperty("CODIGOLAYOUT", codLayout);
						historicoRemessaVO.setProperty("CODCTABCOINT", contaBancaria);
						historicoRemessaVO.setProperty("VLRTOTALREM", BigDecimal.valueOf(valorTotal));
						// The file content is stored as a character array.
						historicoRemessaVO.setProperty("ARQUIVO", arquivoGerado.toCharArray());
						dwfFacade.createEntity("HistoricoGerRemBanc", (EntityVO)historicoRemessaVO);						
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07434", new Exception(e));
					}
				}

			});
			
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07433", new Exception(e));
			
		} finally {
			JapeSession.close(hnd);
			hnd = null;
		}
	}

	/**
	 * Sums VLRDESDOB of ViewFinanceiro over the given NUFINs, using an IN list built as '(1,2,3)'.
	 * The collection must be an ArrayList. Any failure returns the sum accumulated before it.
	 */
	private static double gerarValorTotalHistorico(final Collection<Long> nuFins) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		double valorTotal = 0d;
		double valor = 0d;
		try {
			hnd = JapeSession.open();
			ArrayList<Long> nuFin = (ArrayList<Long>)nuFins;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("(");
			// Appends ',' after each value and ')' after the last one, so three values give
			// '(1,2,3)'.
			for (int i = 0; i < nuFin.size(); i++) {
				strBuilder.append( nuFin.get(i) );
				if ((nuFins.size()-1) == i) {
					strBuilder.append(")");
				} else {
					strBuilder.append(",");
				}
			}
			FinderWrapper finder = new FinderWrapper("ViewFinanceiro", "this.NUFIN IN " + strBuilder.toString());
			Collection<DynamicVO> viewFinVo = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO viewFinVoCurrent: viewFinVo) {
				valor = viewFinVoCurrent.asDouble("VLRDESDOB");
				valorTotal += valor;
			}
			
			
		} catch (Exception e) {
			return valorTotal;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return valorTotal;
	}

	/**
	 * Builds the title search used for generation: entries (TIPO 'E') under the full criteria,
	 * UNION ALL changes and write-offs ('A', 'B') under the criteria for the given account,
	 * ordered by ORDEM then DTALTER_RAF. replaceView rewrites the ViewFinanceiro. prefix to
	 * VGFFREM.. The criteria parameters are bound twice, once per branch, then the account.
	 */
	public static NativeSql buildSQLFinanceiros( JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView, String strRecDesp) throws Exception {
		
		NativeSql sqlVGFFREM = new NativeSql(jdbc);
		// The union is wrapped so that the ORDER BY applies to both branches together.
		sqlVGFFREM.appendSql(" SELECT * FROM ("  );
		
		// -------------------------------
		// -- OBTÉM INFORMAÇÕES SOLICITADAS NO CRITÉRIO ...
		// -------------------------------
		sqlVGFFREM.appendSql("	SELECT VGFFREM.*" );
		sqlVGFFREM.appendSql(" 	FROM VGFFREM  "  );
		// The criteria's extra FROM text goes into both branches.
		if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
			sqlVGFFREM.appendSql( compiledCriteria.getFrom() );		
		}
		sqlVGFFREM.appendSql(" 	WHERE "  );
		sqlVGFFREM.appendSql(" 	( "  );
		sqlVGFFREM.appendSql("	VGFFREM.TIPO = 'E' AND "  );
		// Entries take the criteria unchanged apart from the prefix.
		sqlVGFFREM.appendSql((replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere()) );
		sqlVGFFREM.appendSql(" 	) "  );
		sqlVGFFREM.appendSql(" UNION ALL " );
		sqlVGFFREM.appendSql(" 	SELECT VGFFREM.* "  );
		sqlVGFFREM.appendSql("	FROM VGFFREM " );
		if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
			sqlVGFFREM.appendSql( compiledCriteria.getFrom() );		
		}
		sqlVGFFREM.appendSql(" 	WHERE "  );
		sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND "  );	
		
		// Tratamento da renegociação ...
		if ("R".equals( strRecDesp ) ) strRecDesp = "1";
		else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
		else strRecDesp=null;

		// For 'R' or 'D', an explicit 'AND <prefix>.RECDESP = 1' or '= -1' is cut from the
		// criteria text and replaced by a test that also classes renegotiated titles. The cut only
		// works when the text matches exactly.
		String where = (replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
		
		if (strRecDesp!=null) {
			where = (replaceView?where.replace("AND VGFFREM.RECDESP = " + strRecDesp, ""):where.replace("AND ViewFinanceiro.RECDESP = "+ strRecDesp , ""));
			// Trace: RECDESP 1 with NURENEG null gives 1; RECDESP 0 with NURENEG -5 gives -1;
			// RECDESP 0 with NURENEG null gives 1.
			sqlVGFFREM.appendSql(strRecDesp+" =  (CASE WHEN VGFFREM.RECDESP <> 0 AND NULLVALUE(VGFFREM.NURENEG,0) = 0 THEN VGFFREM.RECDESP ELSE (CASE WHEN VGFFREM.RECDESP = 0 AND VGFFREM.NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
			
		}
		
		String filtroOR = 	(where.contains("ViewFinanceiro.") ? " OR ViewFinanceiro.MONIOCOREM = 'S'" : " OR VGFFREM.MONIOCOREM = 'S' ");
		
        //Tratamento padrão ...
		sqlVGFFREM.appendSql(where.replace("/*FILTROOR*/",filtroOR));
		
		// Changes and write-offs are limited to the selected account.
		sqlVGFFREM.appendSql(" AND VGFFREM.CODCTABCOINT = ? ) ");
		sqlVGFFREM.appendSql(" ) REM "  );
		sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");
		// Bound in text order: the entry branch's parameters, the second branch's parameters, then
		// the account.
		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(codConta);
		
		return sqlVGFFREM;		
	}

	/**
	 * No RECDESP filter.
	 */
	public static NativeSql buildSQLFinanceirosExcluidos( JdbcWrapper jdbc, BigDecimal codConta )  throws Exception {
		
		return buildSQLFinanceirosExcluidos(jdbc, codConta, null);
	}

	// -------------------------------
	// -- MONTA SQL PARA BUSCAR TÍTULOS "EXCLUÍDOS"
	// -------------------------------
	public static NativeSql buildSQLFinanceirosExcluidos( JdbcWrapper jdbc, BigDecimal codConta,String strRecDesp  )  throws Exception {
		
		// Excluded titles of the account with a pending exclusion record (STATUS 'A', TIPO 'X').
		// VLRLIQUIDO is VLRBAIXA when the title has a DHBAIXA, otherwise VLRDESDOB, cast to FLOAT.
		NativeSql sqlTGFFIN_EXC = new NativeSql(jdbc);
		sqlTGFFIN_EXC.appendSql(" SELECT " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.CAMPO, " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.OCORRENCIA, " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.TIPO, " );
		sqlTGFFIN_EXC.appendSql(" 		CASE WHEN RAF.TIPO IS NULL THEN 0 " );
		sqlTGFFIN_EXC.appendSql(" 			 WHEN RAF.TIPO = 'E' THEN 1 " );
		sqlTGFFIN_EXC.appendSql(" 			 ELSE 2 END AS ORDEM,   " );
		sqlTGFFIN_EXC.appendSql(" 		RAF.DTALTER AS DTALTER_RAF, " );
		sqlTGFFIN_EXC.appendSql("		CAST( CASE WHEN DHBAIXA IS NULL THEN " );
		sqlTGFFIN_EXC.appendSql("		      VLRDESDOB ELSE VLRBAIXA END AS FLOAT ) AS VLRLIQUIDO, " );
		sqlTGFFIN_EXC.appendSql(" 		TGFFIN_EXC.* " );
		sqlTGFFIN_EXC.appendSql(" FROM   " );
		sqlTGFFIN_EXC.appendSql(" 		TGFFIN_EXC " );
		sqlTGFFIN_EXC.appendSql(" 		INNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN " );
		sqlTGFFIN_EXC.appendSql(" WHERE " );
		// The opening parenthesis here is closed after the optional RECDESP test.
		sqlTGFFIN_EXC.appendSql(" 		(RAF.STATUS = 'A' AND RAF.TIPO = 'X' " );
		sqlTGFFIN_EXC.appendSql(" 		AND TGFFIN_EXC.CODCTABCOINT = ?");
		
		// Tratamento da renegociação ...
		if ("R".equals( strRecDesp ) ) strRecDesp = "1";
		else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
		else strRecDesp=null;
		
		if (strRecDesp!=null) {
			// Like buildSQLFinanceiros, except that here only a null NURENEG counts as not
			// renegotiated; zero does not.
			sqlTGFFIN_EXC.appendSql(" AND "+strRecDesp+" =  (CASE WHEN TGFFIN_EXC.RECDESP <> 0 AND TGFFIN_EXC.NURENEG IS NULL THEN TGFFIN_EXC.RECDESP ELSE (CASE WHEN TGFFIN_EXC.RECDESP = 0 AND TGFFIN_EXC.NURENEG < 0 THEN -1 ELSE 1 END) END ) ");
		}
		
		sqlTGFFIN_EXC.appendSql(" ) ");
		
		// The account is the only parameter.
		sqlTGFFIN_EXC.addParameter(codConta);
		return sqlTGFFIN_EXC;
	}

	// -------------------------------
	// -- CALCULA E DEVOLVE A QTD DE ENTRADAS / BAIXAS / ALTERAÇÕES
	// -------------------------------	
	private static TotaisRemessa getTotais( JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria, boolean replaceView, String strRecDesp )  throws Exception  {
		// Counts entries, changes and write-offs, and sums VLRDESDOB and VLRLIQUIDO for entries
		// and write-offs, over the same two branches as buildSQLFinanceiros. The outer query adds
		// the two branch rows together, and null sums come back as zero.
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
			// Each branch returns one aggregate row, and the outer SUM adds them together.
			sql.appendSql("FROM ( ");
			sql.appendSql("   SELECT ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql("   FROM VGFFREM ");
			if ( StringUtils.getEmptyAsNull( compiledCriteria.getFrom() ) != null ) {
				sql.appendSql( compiledCriteria.getFrom() );
			}
			sql.appendSql("   WHERE ");
			// Entry branch: same criteria as the search.
			sql.appendSql("     ( VGFFREM.TIPO = 'E' AND ");
			sql.appendSql((replaceView?StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."):compiledCriteria.getWhere()) );
			sql.appendSql("     ) ");

			sql.appendSql(" UNION ALL ");
			
			sql.appendSql("   SELECT ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
			sql.appendSql(" 	nullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
			sql.appendSql(" 	SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
			sql.appendSql("   FROM VGFFREM ");
			sql.appendSql("   WHERE " );
			sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
			
			// Tratamento da renegociação ...
			if ("R".equals( strRecDesp ) ) strRecDesp = "1";
			else if ("D".equals( strRecDesp ) ) strRecDesp = "-1";
			else strRecDesp=null;

			String where = (replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
			
			if (strRecDesp!=null) {
				where = (replaceView?where.replace("AND VGFFREM.RECDESP = " + strRecDesp, ""):where.replace("AND ViewFinanceiro.RECDESP = "+ strRecDesp , ""));
				sql.appendSql(strRecDesp+" =  (CASE WHEN VGFFREM.RECDESP <> 0 AND NULLVALUE(VGFFREM.NURENEG,0) = 0 THEN VGFFREM.RECDESP ELSE (CASE WHEN VGFFREM.RECDESP = 0 AND VGFFREM.NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
			}	
			
			String filtroOR = (where.contains("ViewFinanceiro.") ? " OR ViewFinanceiro.MONIOCOREM = 'S'" : " OR VGFFREM.MONIOCOREM = 'S' ");
			
			sql.appendSql(where.replace("/*FILTROOR*/",filtroOR));
			sql.appendSql(" AND VGFFREM.CODCTABCOINT = ? ) ");
			sql.appendSql(" ) X");
			// Bound in text order, as in buildSQLFinanceiros: criteria parameters for each branch,
			// then the account.
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(compiledCriteria.getParams());
			sql.addParameter(contaBancaria);

			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				// Only one row is expected; with none, all totals stay at zero.
				if (rs.next()) {
					totais.qtdTitulosEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSENTRADA") );
					totais.qtdTitulosAlteracao = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSALTERACAO") );
					totais.qtdTitulosBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("QTDTITULOSBAIXA") );

					totais.vlrTotDesdobEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRDESDOBTOTAL") );
					totais.vlrTotLiquidoEntrada = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRLIQUIDOTOTAL") );
					
					totais.vlrTotDesdobBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRDESDOBTOTALBAIXA") );
					totais.vlrTotLiquidoBaixa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("VLRLIQUIDOTOTBAIXA") );
				}
			} finally {
				JdbcUtils.closeResultSet( rs );
			}
		} finally {
			NativeSql.releaseResources( sql );
		}
		return totais;
	}

	// -------------------------------
	// -- MONTA O NOME DO ARQUIVO DE REMESSA
	// -------------------------------	
	private String buildNomeArquivo() throws Exception {
		// Uses the scheduler's name, or the layout's NOMEARQ, as an expression when one is
		// present. Otherwise it joins INICARQREM, '_', CONVENIO, a second '_' when CONVENIO is
		// non-zero, the remittance number and '.REM'. For example, 'CB' with convenio 1234 starts
		// 'CB_1234_', and with convenio 0 starts 'CB_0' followed directly by the number. Numbers
		// of 5 or more digits are used as they are; shorter ones go through StringUtils.stringZero
		// with 5.
		DynamicVO remessaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "B", codLayout});
		String nomeArq;
		
		// The scheduler's name is taken even when it is empty.
		if (nomeArquivoAgendador == null) { 
			nomeArq = StringUtils.getEmptyAsNull( remessaVO.asString("NOMEARQ") ); 
		} else {
			nomeArq = nomeArquivoAgendador;
		}
		
		if ( ("B".equals(remessaVO.asString("MODULO"))) && ((nomeArq != null)) ) {
			nomeArq = criarNomeArquivoPorExpressao(nomeArq);
		} else {
			BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
			nomeArq = remessaVO.asString("INICARQREM") + "_" + convenio + ((convenio.intValue() == 0) ? "" : "_") + (numeroRemessa.precision() >= 5 ? numeroRemessa.toString() : StringUtils.stringZero(numeroRemessa, 5)) + ".REM";
		}
		return nomeArq;
	}

	/**
	 * Evaluates a file-name expression with TextPlainProcessor. CR and LF are removed, and the
	 * text from the last dot on is kept aside as the extension (default '.REM'). The rest runs
	 * after a fixed first line, with the name variables and the functions of StringUtils,
	 * TimeUtils and PrintModelFunctions. For example, 'REM_&NUMREMESSA.TXT' runs 'REM_&NUMREMESSA'
	 * and gets '.TXT' back. Any failure, an empty result included, is reported as CORE_E00750 with
	 * the cause's message.
	 */
	private String criarNomeArquivoPorExpressao(String nomeArquivo) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(nomeArquivo);
		InputStream in = null;

		try {
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");

			String extensao = ".REM";
			// Only the last dot separates the extension, so 'A.B.TXT' runs 'A.B' with '.TXT'.
			if (nomeArq.indexOf(".") > -1) {
				extensao = nomeArq.substring(nomeArq.lastIndexOf("."));
				nomeArq = nomeArq.substring(0, nomeArq.lastIndexOf("."));
			}

			StringBuffer texto = new StringBuffer();
			// The fixed first line is part of the processed text; the expression itself is the
			// second line.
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
			// The processor ends each line it writes with a line break, which a file name cannot hold.
			nomeArq = StringUtils.getEmptyAsNull(txtResult.getDocument().trim());

			// An expression that yields only blanks is rejected.
			if (nomeArq == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00751",
						new Exception("A expressão para criar o nome do arquivo de remessa não resultou em um nome válido. Expressão: " + nomeArquivo));
			}

			texto = new StringBuffer();
			texto.append(nomeArq);
			// The extension is appended as written, without evaluation.
			texto.append(extensao);
			return texto.toString();
		} catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00750", new Exception("Erro ao criar o nome do arquivo de remessa. Veja o erro: " + e.getMessage()));
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Values for the name expression, all as text, with nulls as empty strings. The account and
	 * layout are read again here. The DHGER... entries need dataGeracaoArquivo, which is set at
	 * the start of gerarArquivo.
	 */
	private Map<String, Object> buildVariaveisNomeArquivo() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codContaBancaria });
		DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "B", codLayout });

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
		variaveis.put("CONVENIO", getValueOrEmpty(contaBancariaVO.asLong("CONVENIO")));
		variaveis.put("SEQREM", getValueOrEmpty(contaBancariaVO.asBigDecimal("SEQREM")));

		return variaveis;
	}

	private static String getValueOrEmpty(Object value) throws Exception {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Catalogue of name variables for display, sorted by label. Each expression is '&' followed by
	 * a key that buildVariaveisNomeArquivo fills.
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
		
		Collections.sort((List<?>) variaveis, new Comparator<Object>() {

			public int compare(Object o1, Object o2) {
				Variavel v1 = (Variavel) o1;
				Variavel v2 = (Variavel) o2;

				// Sorted by the display label, not by the expression.
				return v1.nome.compareTo(v2.nome);
			}
		});

		return variaveis;
	}

	/**
	 * Label, expression and description of one file-name variable.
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
	 * Input to gerarArquivoRemessa, which reads its private fields directly. Either titulos or a
	 * filter/criteria selects the titles: the criteria wins over the filter, and both win over the
	 * list.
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
		
		/**
		 * Defaults to false, so titles are moved to the selected account unless a caller asks
		 * otherwise.
		 */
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
		 * addTitulo and addAllTitulo recreate the list when it is null; a null collection passed
		 * to addAllTitulo is ignored.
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
	 * Totals of a run, all zero until getTotais or gerarArquivoRemessa fills them.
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
	 * Prepares the processor environment for the file name. Every map entry becomes a variable,
	 * and the static functions of three helper classes become callable; the listener collection is
	 * returned empty.
	 */
	private static class DynamicTextBuilder {

		private EnvironmentProcessor environment;

		private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;

		private DynamicTextBuilder() {
			this.environment = new EnvironmentProcessor();
			this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
		}

		/**
		 * Variables are set before the functions are added, each on the same new environment.
		 */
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
	 * Rebate values of a boleto, keyed by 'NOSSONUM:CODIGOBARRA:LINHADIGITAVEL', with nulls
	 * written as 'null' in the key.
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
		 * Copies ABATIMENTO and ABATIMENTOCAN onto the record when the map has its key; otherwise
		 * the record is left as it is.
		 */
		public static void setDadosBoleto(DynamicVO tituloVO, Map<String, DadosBoleto> dadosPorBoleto) {
			String chave = buildChave(tituloVO.asString("NOSSONUM"), tituloVO.asString("CODIGOBARRA"), tituloVO.asString("LINHADIGITAVEL"));
			DadosBoleto boleto = dadosPorBoleto.get(chave);

			if (boleto != null) {
				tituloVO.setProperty("ABATIMENTO", boleto.abatimento);
				tituloVO.setProperty("ABATIMENTOCAN", boleto.abatimentoCan);
			}
		}

		private static String buildChave(String nossoNum, String codigoBarra, String linhaDigitavel) {
			return nossoNum + ":" + codigoBarra + ":" + linhaDigitavel;
		}
	}

	/**
	 * Unless the session marks the call as coming from anticipation of receivables, rejects titles
	 * that are the original title of an anticipation with STATUSANT 'N'. A title whose lookup
	 * fails is left out.
	 */
	public static void validarTitulosAntecipados(JdbcWrapper jdbc, RemessaParam param) throws Exception {
		boolean origem = (Boolean) JapeSession.getProperty("mgefin.antecipacao.recebiveis", Boolean.FALSE);
		List<Long> titulos = new ArrayList<Long>();
		if (!origem) {
			for (Long titulo : param.titulos) {
				try {
					DynamicVO financeiro = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { new BigDecimal(titulo) } );
					if (financeiro.asBigDecimal("NUANTBANC") != null) {
						DynamicVO antecipacao = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("AntecipacaoRecebiveis", new Object[] { financeiro.asBigDecimal("NUANTBANC")} );
						// Only the anticipation's original title counts; other titles linked to it
						// pass.
						if (financeiro.asBigDecimalOrZero("NUFIN").compareTo(antecipacao.asBigDecimalOrZero("NUFINTITORI")) == 0 && "N".equals(antecipacao.asString("STATUSANT"))) {
							titulos.add(titulo);
						}
					}
				} catch (Exception e) {
				}
			}
			// The message lists at most nine NUFINs: the counter starts at 1 and the loop stops
			// when it reaches 10, so twelve titles show nine.
			if (titulos.size() > 0) {
				String msg = "";
				int i = 1;
				for (Long tit : titulos) {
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
