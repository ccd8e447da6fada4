/*
 * Builds, for one note key, the full set of named variables that a plain-text print template fills
 * in, and puts them in the inherited env. build runs the whole load. It reads the header and
 * operation type, then loads SQL templates from resources and rewrites their ${...} placeholders
 * according to the kit, material, print-order and grouping options. Next it fills the header
 * variables, runs the ITENS, SERVICOS and MP queries into per-row maps, and totals taxes and
 * weights across all three. Afterwards the item queries are rewritten to fetch one row by note and
 * sequence. Two listeners, read through the getters, let the text processor add per-row namespaced
 * data and decide where group headers and footers print.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.MacroIterateEvent;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.MacroIterateEventListener;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.PreparedTextPlain;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.SubMacroIterateEvent;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.SubMacroIterateEventListener;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import java.io.InputStream;
import java.sql.ResultSet;
import javax.jms.MessageFormatException;
import java.sql.Timestamp;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import br.com.meldaria.jape.util.FinderWrapper;
import com.meldaria.util.JdbcUtils;
import java.util.List;
import com.meldaria.util.StringFormat;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;

/**
 * Instances exist only through build, since the constructor is private. env, setEnv, taxaPerm,
 * percMulta and helpers such as formataEndereco, variaveisEmpresa and variaveisParceiro are not
 * declared here, so they come from the superclass.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * One ICMS bucket per distinct pair of rate and substitution flag. carregaItemNota makes ten
	 * of them, variaveisItem adds row amounts into the matching one, and variaveisImpostosTotais
	 * prints them as vali0..vali9, vapr, vbas and vvic.
	 */
	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}

	/**
	 * Seller variable names that the first item row does not copy into env when the template has
	 * no executante option, so the header seller written by variaveisVendedor() is kept.
	 */
	private static final Set<String> variaveisVendedor;

	/**
	 * The ORDEM_* values are the case labels of the switch in ordemItens and getValorCampoQuebra;
	 * 10 has no constant and ordemItens rejects it.
	 */
	private static final int ORDEM_ITENS_SEQUENCIA = 0;
	private static final int ORDEM_ITENS_DESCRICAO = 1;
	private static final int ORDEM_ITENS_LOCALIZACAO = 2;
	private static final int ORDEM_ITENS_CODIGO = 3;
	private static final int ORDEM_ITENS_GRUPO = 4;
	private static final int ORDEM_ITENS_LOCAL = 5;
	private static final int ORDEM_ITENS_EXECUTANTE = 6;
	private static final int ORDEM_ITENS_LOCAL_SEQ = 7;
	private static final int ORDEM_ITENS_DESCMAX = 8;
	private static final int ORDEM_GRUPOPROD_DESCRPROD = 9;

	private static final int ORDEM_ITENS_CFOP = 11;

	/**
	 * 64 significant digits with HALF_UP, passed to every BigDecimal division so that quotients
	 * such as 1/3 are rounded instead of throwing ArithmeticException for a non-terminating
	 * expansion.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Blank strings of fixed width, written when a value is absent so that fixed-column layouts
     * keep their alignment.
     */
    private static final String VAZIO_02 = StringUtils.padr("", 02);
	private static final String VAZIO_08 = StringUtils.padr("", 8);
	private static final String VAZIO_10 = StringUtils.padr("", 10);
	private static final String VAZIO_11 = StringUtils.padr("", 11);
	private static final String VAZIO_12 = StringUtils.padr("", 12);
	private static final String VAZIO_13 = StringUtils.padr("", 13);
	private static final String VAZIO_20 = StringUtils.padr("", 20);
	private static final String VAZIO_14 = StringUtils.padr("", 14);
	private static final String VAZIO_16 = StringUtils.padr("", 16);
	private static final String VAZIO_15 = StringUtils.padr("", 15);
	private static final String VAZIO_36 = StringUtils.padr("", 36);
	private static final String VAZIO_40 = StringUtils.padr("", 40);
	private static final String VAZIO_50 = StringUtils.padr("", 50);
	/**
	 * These are the same suffixes that buildChaveItemGrupo appends as literals to tell a group
	 * header key from a group footer key.
	 */
	private static final String ADD_RODAPE_ANTES_ITEM = "_BEFORE";
	private static final String ADD_RODAPE_DEPOIS_ITEM = "_AFTER";
	/**
	 * Static, yet reassigned by inicializaVariaveis to a blank of tamDescricaoEndereco width, so
	 * it holds the width of the most recently initialised instance.
	 */
	private static String ENDERECO_VAZIO = "";

	/**
	 * Primary key of the note; build sets it before carregaNota looks up the header with it.
	 */
	private BigDecimal nuNota;
	//Parametros lidos do sistema
	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
	/**
	 * taxaFinCpa and taxaJuro stay null unless variaveisCabecalhoNota finds TIPMOV in "C-O".
	 * variaveisCustoCompra reads both, and it runs only for TIPMOV found in "C,O".
	 */
	private BigDecimal taxaFinCpa;
	private BigDecimal taxaJuro;
	/**
	 * Header value object loaded first in carregaNota. Nearly every variaveis* method reads fields
	 * and relations through it, so nothing may run before carregaNota has set it.
	 */
	private DynamicVO cabVO;
	/**
	 * Operation-type relation of cabVO. It supplies TIPOIMPKIT for the kit filter and
	 * APLICLEITRANSP for temLeiTrasparencia.
	 */
	private DynamicVO topVO;
	/**
	 * Facade used for entity lookups and some JDBC sessions. Several methods instead call
	 * EntityFacadeFactory.getDWFFacade() directly.
	 */
	private EntityFacade dwfEntityFacade;
    // Query da TGFSER
    private StringBuffer tgfser;
    // Query da TGFITE com os blocos
    private StringBuffer tgfite;
    // Query original da TGFITE sem os blocos, para regerar sempre que necessário
    private StringBuffer tgfiteOrigem;
    // Query da TGFMP com os blocos
    private StringBuffer tgfmp;
	/**
	 * Alternative item templates, rewritten in place by carregaQuerysOriginais and ordemItens.
	 * agrupaItens copies one of them into tgfite/tgfser according to the grouping type.
	 */
	private StringBuffer tgfiteAgrupaProd;
	private StringBuffer tgfiteLocal;
	private StringBuffer tgfiteControle;
	/**
	 * Prepared template options: grouping type, order, filters and the carrega* switches that
	 * decide which sections load and how the SQL is shaped.
	 */
	private PreparedTextPlain pTextPlain;

	/**
	 * Macro names compared, ignoring case, against event.getMacroName() in the listeners. The row
	 * lists are stored in env under the literal names "ITENS", "SERVICOS", "MP" and "COTACAO".
	 */
	private final String MACRO_COTACAO = "COTACAO";
	private final String MACRO_ITENS = "ITENS";
	private final String SUB_MACRO_TOT_GRUPO = "TOT GRUPO";
	private final String SUB_MACRO_CAB_GRUPO = "CAB GRUPO";
	private final String MACRO_MATERIA_PRIMA = "MP";
	private final String MACRO_SERVICOS = "SERVICOS";
	/**
	 * Per-box weight from a parameter, multiplied by the header QTDVOL to give peslcx.
	 */
	private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;
	/**
	 * Filled once in carregaNota and exposed through the getters, so the text processor can call
	 * back for each macro row.
	 */
	private Collection<MacroIterateEventListener> macroEventListeners;
	private Collection<SubMacroIterateEventListener> subMacroEventListeners;
	private String _mQTD;
	private String _mVEN;
	private String mascCenCus;
	private String mascNatureza;
	private String mascProjeto;
	/**
	 * True when the template grouping type is anything but "N", or when the grouping parameter is
	 * on. It selects the grouped template in agrupaItens, enables variaveisControle and hides
	 * per-row OBSERVACAO.
	 */
	private boolean agrupaProduto;
	/**
	 * Cost-lookup switches used by variaveisCustoGerencial: per company, per local and per
	 * control. Each one that is off makes the query use a fixed key instead.
	 */
	private boolean ehCustoPorEmpresa;
	private boolean empProdImposto;
	private boolean icmsPanasMps;
	private boolean usaControleCusto;
	private boolean usaLocalCusto;
	/**
	 * Set when any of the ITENS, SERVICOS or MP queries returned at least one row; callers read it
	 * through getRetornouItens.
	 */
	private boolean retornouItens = false;
	private int nuConf = -1;
    /**
     * Widths used for padding, read from parameters in inicializaVariaveis.
     */
    private int tamDescricaoCidade = 0;
	private int tamDescricaoEndereco = 0;
	private int tamLinhaObsImpressao = 0;
	private int topImpressaoCupomFiscal = 0;
	/**
	 * Print order chosen by ordemItens: the template order, or the parameter when that is -1.
	 * agrupaItens and getValorCampoQuebra read it later, so ordemItens must run first.
	 */
	private int ordem;
	/**
	 * True whenever the parameter is anything but an empty string, null included. It selects the
	 * average-tax-load branch in resolveCargaMediaTributaria and moves tottributos to
	 * variaveisImpCabecalho.
	 */
	private boolean incluirFonte = !"".equals((MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media")));
	/**
	 * Sum of the average tax load over every item row of all three macros. variaveisImpCabecalho
	 * reads it, so that call must follow carregaItemNota.
	 */
	private double vlrTotTribCab = 0;

    // Totalizadores para as VARIAVEIS DE GRUPO
    private BigDecimal gruQtdNeg;
	/**
	 * Running totals of the current group for the ITENS macro. They reset at the start of
	 * variaveisItem and each time addVariaveisRodapeGrupo copies them into a footer row.
	 */
	private BigDecimal gruQtdEnt;
	private BigDecimal gruVlrTot;
	private BigDecimal gruVlrTotMenosDesc;
	private BigDecimal gruVlrLiq;
	private BigDecimal gruVlrIPI;
	private BigDecimal gruQtdItensAgrup;
    //  AFTER  -> Variaveis de grupo após a quebra.
    private Map<String, Object> infoRodapeGrupo;
	/**
	 * Key sets built by buildChaveItemGrupo. A key ending in _BEFORE marks the row that opens a
	 * group (header printed before it), and a key ending in _AFTER marks the row that closes one
	 * (footer after it).
	 */
	private Map<String, Object> infoCabecalhoGrupo;

	// Nomes das variaveis de vendedor disponiveis no modelo de impressao
	static {
		// Built once per class load; the set is read-only after that.
		variaveisVendedor = new HashSet<>();
		variaveisVendedor.add("codven");
		variaveisVendedor.add("apelid");
		variaveisVendedor.add("nomven");
		variaveisVendedor.add("emailven");
		variaveisVendedor.add("cgccpfven");
		variaveisVendedor.add("telvenven");
	}

	/**
	 * Only allocates the listener lists and group maps; build sets every other field.
	 */
	private AmbienteImpressaoNotaHelper() throws Exception {
		macroEventListeners = new ArrayList<MacroIterateEventListener>();
		subMacroEventListeners = new ArrayList<SubMacroIterateEventListener>();
		infoRodapeGrupo = new HashMap<>();
		infoCabecalhoGrupo = new HashMap<>();
	}

	/**
	 * Order matters here. The facade and nuNota must exist before carregaNota, env before any
	 * putVariable, and pTextPlain before inicializaVariaveis, which reads its grouping type.
	 */
	public static AmbienteImpressaoNotaHelper build(BigDecimal nuNota, PreparedTextPlain pTextPlain) throws Exception {
		AmbienteImpressaoNotaHelper ambImprNotaHelper = new AmbienteImpressaoNotaHelper();
		ambImprNotaHelper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ambImprNotaHelper.nuNota = nuNota;
		// A fresh EnvironmentProcessor per note, so variables never carry over from another note.
		ambImprNotaHelper.setEnv(new EnvironmentProcessor());
		ambImprNotaHelper.pTextPlain = pTextPlain;
		ambImprNotaHelper.inicializaVariaveis();
		ambImprNotaHelper.carregaNota();
		return ambImprNotaHelper;
	}

	public EnvironmentProcessor getEnvironment() {
		return env;
	}

	public Collection<MacroIterateEventListener> getMacroEventLisneters() {
		return macroEventListeners;
	}

	public Collection<SubMacroIterateEventListener> getSubMacroEventLisneters() {
		return subMacroEventListeners;
	}

	/**
	 * Writes to env, for header-level observation slots.
	 */
	private void addObservacao(String observacao, String variavel) throws Exception {
		addObservacao(observacao, variavel, null);
	}

	/**
	 * Fills the twelve slots variavel1..variavel12 either in env or, for item rows, in localEnv.
	 * Every slot is first blanked to tamLinhaObsImpressao, so slots past the text's last line
	 * print as spaces, not as missing. The text is wrapped to that width and at most twelve lines
	 * are kept. For example, text that wraps to three lines fills obs1..obs3 and leaves
	 * obs4..obs12 blank.
	 */
	private void addObservacao(String observacao, String variavel, Map localEnv) throws Exception {
		String sLimpa = StringUtils.padr("", tamLinhaObsImpressao);
		for (int i = 1; i <= 12; i++) {
			if (localEnv == null) {
				env.putVariable(variavel + i, sLimpa);
			} else {
				localEnv.put(variavel + i, sLimpa);
			}
		}

		// Null or empty text stops here, after the blanking, so the slots are still defined.
		observacao = StringUtils.getEmptyAsNull(observacao);
		if (observacao == null) {
			return;
		}

		// Dropping \r makes a CRLF pair count as one line break when getLines splits the text.
		observacao = observacao.replaceAll("\r", "");
		StringBuffer buf = new StringBuffer(observacao);
		StringUtils.wrapLines(buf, tamLinhaObsImpressao);
		Collection linhas = StringUtils.getLines(buf.toString());
		Iterator ite = linhas.iterator();
		// Caps output at twelve lines; any further wrapped lines are discarded.
		for (int linha = 1; linha <= 12; linha++) {
			if (ite.hasNext()) {
				// Each line is trimmed and then padded back to the fixed width, so leading spaces
				// from wrapping do not shift columns.
				String textoLinha = StringUtils.padr(((String) ite.next()).trim(), tamLinhaObsImpressao);
				if (localEnv == null) {
					env.putVariable(variavel + linha, textoLinha);
				} else {
					localEnv.put(variavel + linha, textoLinha);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Chooses the item and service SQL by grouping type: L uses the per-local template, V and C
	 * the per-control one, and the agrupaProduto fallback uses the per-product one. It must run
	 * after ordemItens, which has already filled order placeholders in those templates.
	 */
	private void agrupaItens() throws Exception {
		String tipoAgrupamento = pTextPlain.getTipoAgrupamento();
		if ("L".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteLocal);
		} else if ("V".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteControle);
			// In grouping V the unit value becomes a weighted average. For example, rows 2 × 10
			// and 3 × 12 give SUM(VLRTOT)/SUM(QTDNEG) = 66/5 = 13.2. CODEXEC becomes MIN over the
			// group, and the "alt.fonte 2" group-by entries are removed.
			StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 1 */", "SUM(VLRTOT) / SUM(QTDNEG) AS VLRUNIT,",
					tgfite, true);
			StringUtils.replaceString("I.CODVEND, /* alt.fonte 1 */", "I.CODVEND, /* alt.fonte 1 */", tgfite, true);
			StringUtils.replaceString("I.CODEXEC, /* alt.fonte 1 */", "MIN(CODEXEC) AS CODEXEC,", tgfite, true);
			StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 2 */", "", tgfite, true);
			StringUtils.replaceString("I.CODVEND, /* alt.fonte 2 */", "", tgfite, true);
			StringUtils.replaceString("I.CODEXEC, /* alt.fonte 2 */", "", tgfite, true);
			// Services use the same grouped template. Swapping the USOPROD <> 'S' filter for
			// USOPROD ='S' turns the item query into a service query.
			tgfser = new StringBuffer(tgfiteControle);
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		} else if ("C".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteControle);
			tgfser = new StringBuffer(tgfiteControle);
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		} else if (agrupaProduto) {
			// Grouping by product cannot be combined with the local order; the template must then
			// ask for AGRUPA=L.
			if (pTextPlain.getOrdem() == ORDEM_ITENS_LOCAL) {
				throw new Exception("Use AGRUPA=L no seu txt ou outra ordem.");
			}
			tgfite = new StringBuffer(tgfiteAgrupaProd);
			tgfser = new StringBuffer(tgfiteAgrupaProd);
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		}

		// A group-header macro needs DESCMAX, LOCALIZACAO and CODGRUPOPROD in the row so
		// getValorCampoQuebra can read the break column. The replacement text has two spaces after
		// TGFITE, so a search for the single-space form no longer matches and the product join is
		// added at most once.
		if (pTextPlain.getTemMacroAgrupCab()) {
			StringUtils.replaceString("SELECT I.*", "SELECT I.*, P.DESCMAX, P.LOCALIZACAO, P.CODGRUPOPROD ", tgfite,
					true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);

			if ("N".equals(tipoAgrupamento) && ordem == ORDEM_GRUPOPROD_DESCRPROD) {
				StringUtils.replaceString("ORDER BY", "", tgfite, true);
				StringUtils.replaceString("ORDER BY", "", tgfser, true);
			}
		}
	}

	/**
	 * Order matters. variaveisEmpresa fills estemp before variaveisParceiroContato copies it to
	 * estori, and variaveisCabecalhoNota loads taxaFinCpa/taxaJuro before carregaItemNota may use
	 * them. variaveisVendedor runs last, so the header seller is in env before item rows may
	 * override it.
	 */
	private void carregaCabecalhoNota() throws Exception {
		variaveisContrato();
		variaveisEmpresa(cabVO.asDymamicVO("Empresa"));
		variaveisFinanceiro();
		variaveisConhecimentoFrete();
		variaveisObservacoes();
		variaveisParceiroContato();
		variaveisCabecalhoNota();
		variaveisTipoOperacao();
		variaveisTipoNegociacao();
		variaveisProjeto();
		variaveisDistancia();
		variaveisDescontoItem();
		variaveisCFOP();
		variaveisClasseIpi();
		variaveisRateio();
		variaveisVendedor();
	}

	/**
	 * ITENS, SERVICOS and MP share one TotalItem and one set of ICMS buckets, so totals span all
	 * three. variaveisImpostosTotais and variaveisObsIsentoReducao read those totals and must
	 * therefore run last.
	 */
	private void carregaItemNota() throws Exception {
		ordemItens();
		agrupaItens();

		TotalItem totItem = new TotalItem();
		// Ten buckets, all starting at rate zero with no substitution.
		Aliquota[] aliquotaItem = new Aliquota[10];
		for (int i = 0; i < aliquotaItem.length; i++) {
			aliquotaItem[i] = new Aliquota();
		}
		variaveisItens(totItem, aliquotaItem);
		variaveisItemServico(totItem, aliquotaItem);
		variaveisItemMateriaPrima(totItem, aliquotaItem);
		variaveisImpostosTotais(aliquotaItem, totItem);
		variaveisObsIsentoReducao(totItem);
	}

	/**
	 * Inserts the template filter, with a leading space, at the filter placeholder. With no filter
	 * the placeholder stays, and clearPlaceHolders later erases it. Only the item query gets this
	 * filter.
	 */
	private void appendFiltroPersonalizado(StringBuffer sqlBuf) {
		if (StringUtils.isNotEmpty(pTextPlain.getFiltro())) {
			String filtro = " " + pTextPlain.getFiltro();
			StringUtils.replaceString("${itens.filtro.personalizado}", filtro, sqlBuf);
		}
	}

	/**
	 * Loads everything for the note, then prepares per-row callbacks. The list queries run with
	 * :NUNOTA first; only afterwards are they rewritten for the one-row lookups that the listener
	 * performs.
	 */
	private void carregaNota() throws Exception {
		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		topVO = cabVO.asDymamicVO("TipoOperacao");

		// Templates must be loaded and kit/material filtered before the header code, and before
		// carregaItemNota's ordering and grouping edit them.
		carregaQuerysOriginais();
		carregaCabecalhoNota();
		carregaItemNota();
		// With incluirFonte, tottributos comes from vlrTotTribCab, which is accumulated while item
		// rows load, so this call must follow carregaItemNota.
		if (incluirFonte) {
			variaveisImpCabecalho();
		}
		carregaVariaveisComNameSpace();

		// As consultas passam a buscar um unico item por nota e sequencia
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfite, true);
		// Needs the templates to contain exactly "WHERE I.NUNOTA = :NUNOTA". The rewritten form
		// takes two positional parameters, note and sequence, in that order, as the listener binds
		// them.
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfser, true);
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfmp, true);

		// For each row of ITENS, MP or SERVICOS it adds the product and IPI rows, then re-reads
		// the row from the matching query, under a namespace. Other macros get nothing.
		macroEventListeners.add(new MacroIterateEventListener() {
			@Override
			public void execute(MacroIterateEvent event) throws Exception {
				BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;
				BigDecimal nuNota = BigDecimalUtil.ZERO_VALUE;
				BigDecimal sequencia = BigDecimalUtil.ZERO_VALUE;

				// Events without an item map, for example outside a row, are ignored.
				if (event.getItem() == null) {
					return;
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS) || event.getMacroName().equalsIgnoreCase(MACRO_MATERIA_PRIMA) || event.getMacroName().equalsIgnoreCase(MACRO_SERVICOS)) {
					// variaveisItem stores codProd as a BigDecimal but nunota and sequencia as
					// strings; sequencia is left-padded, hence the trim. For example "     3"
					// becomes 3.
					if (event.getItem().get("codProd") == null) {
						throw new Exception("codprod is null " + event.getMacroName());
					}
					codProd = (BigDecimal) event.getItem().get("codProd");
					if (event.getItem().get("nunota") == null) {
						throw new Exception("nunota is null " + event.getMacroName());
					}
					nuNota = BigDecimalUtil.valueOf(((String) event.getItem().get("nunota")).trim());

					if (event.getItem().get("sequencia") == null) {
						throw new Exception("sequencia is null " + event.getMacroName());
					}
					sequencia = BigDecimalUtil.valueOf(((String) event.getItem().get("sequencia")).trim());
					variaveisComNameSpace("SELECT * FROM TGFPRO WHERE CODPROD = ?", new Object[] { codProd }, "TGFPRO", event);
					// Uses the three-argument overload, which writes TGFIPI into env rather than
					// into the event's processor, so it holds the values of the last row
					// processed.
					variaveisComNameSpace("SELECT * FROM TGFIPI WHERE CODIPI = ?", new Object[] { getCodIpi(nuNota, sequencia, codProd) }, "TGFIPI");
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
					// tgfite at this point is the rewritten form with two ? parameters, bound here
					// as note and sequence.
					variaveisComNameSpace(tgfite.toString(), new Object[] { nuNota, sequencia }, "TGFITE", event);
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_SERVICOS)) {
					variaveisComNameSpace(tgfser.toString(), new Object[] { nuNota, sequencia }, "TGFSER", event);
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_MATERIA_PRIMA)) {
					variaveisComNameSpace(tgfmp.toString(), new Object[] { nuNota, sequencia }, "TGFMP", event);
				}
			}
		});

		// Answers "print this sub-macro here?" from the keys recorded while the rows loaded. CAB
		// GRUPO prints before a row whose _BEFORE key exists, and TOT GRUPO prints after a row
		// whose _AFTER key exists. Any other macro or sub-macro gets false.
		subMacroEventListeners.add(new SubMacroIterateEventListener() {
			@Override
			public boolean executeBefore(SubMacroIterateEvent event) throws Exception {
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
					String chaveItem = buildChaveItemGrupo(event.getItem(), false);
					if (event.getSubMacroName().equals(SUB_MACRO_CAB_GRUPO)) {
						return infoCabecalhoGrupo.containsKey(chaveItem);
					}
				}
				return false;
			}

			@Override
			public boolean executeAfter(SubMacroIterateEvent event) throws Exception {
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
					String chaveItem = buildChaveItemGrupo(event.getItem(), true);
					if (event.getSubMacroName().equals(SUB_MACRO_TOT_GRUPO)) {
						return infoRodapeGrupo.containsKey(chaveItem);
					}
				}
				return false;
			}
		});

		// Exposes these classes' static methods, and a ModelInstanceFunctions bound to env's
		// variable map, as functions callable from the template.
		env.addStaticFunctions(StringUtils.class);
		env.addStaticFunctions(PrintModelFunctions.class);
		env.addStaticFunctions(TimeUtils.class);
		env.addInstanceFunctions(new ModelInstanceFunctions(env.getVariables()));
	}

	/**
	 * Running totals shared by the three item macros. variaveisItem, variaveisVolAlternativo and
	 * variaveisCustoGerencial add to it; variaveisImpostosTotais prints it, and temIse/temRed
	 * select observations in variaveisObsIsentoReducao.
	 */
	private class TotalItem {
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
		boolean temIse = false;
		boolean temRed = false;
	}

    /**
     * Reads a classpath resource relative to baseClass's package. A missing resource raises
     * IllegalArgumentException naming the class and path.
     */
    private String loadSql(Class baseClass, String resourcePath) throws Exception {
        InputStream inStream = baseClass.getResourceAsStream(resourcePath);
        StringBuffer sqlBuf = new StringBuffer();

        if (inStream == null) {
            throw new IllegalArgumentException("Arquivo de SQL não encontrado: " + baseClass.getName() + " -> "
                    + resourcePath);
        }

        byte[] buf = new byte[1024];

        int readen = 0;
        // read returns -1 at end of stream, which ends the loop. Decoding each chunk separately as
        // ISO-8859-1 is sound because that charset maps one byte to one character, so a chunk
        // boundary never splits a character.
        while ((readen = inStream.read(buf)) > 0) {
            sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
        }

        return sqlBuf.toString();
    }

    /**
     * Reloads every template from disk on each call, so edits from an earlier build are never
     * reused. It then fills the kit placeholder in five templates; tgfser is not among them.
     */
    private void carregaQuerysOriginais() throws Exception {
        tgfiteOrigem = new StringBuffer(loadSql(LoaderSql.class, "tgfiteOrigem.sql"));

        tgfser = new StringBuffer(loadSql(LoaderSql.class, "tgfser.sql"));

        tgfmp = new StringBuffer(loadSql(LoaderSql.class, "tgfmp.sql"));

        tgfiteAgrupaProd = new StringBuffer(loadSql(LoaderSql.class, "tgfiteAgrupaProd.sql"));

        tgfiteLocal = new StringBuffer(loadSql(LoaderSql.class, "tgfiteLocal.sql"));

        tgfiteControle = new StringBuffer(loadSql(LoaderSql.class, "tgfiteControle.sql"));

        String tipImpKit = topVO.asString("TIPOIMPKIT");

        // Empty, "P" and "T" leave the kit placeholder in place, and clearPlaceHolders later
        // removes it. "K" drops rows with USOPROD 'D'.
        if (!StringUtils.isEmpty(tipImpKit) && !"P".equals(tipImpKit)) {

            if ("K".equals(tipImpKit)) {

                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteOrigem, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteAgrupaProd, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteLocal, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfiteControle, true);
                StringUtils.replaceString("${campo.usoprod.kit}", " AND I.USOPROD <> 'D'", tgfmp, true);

            } else if ("C".equals(tipImpKit)) {

                // Excludes item rows that appear as an origin, within this same note, in a TGFVAR
                // link.
                StringBuffer strIsKit = new StringBuffer();
                strIsKit.append("AND NOT EXISTS( SELECT 1");
                strIsKit.append(" FROM TGFVAR VAR");
                strIsKit.append(" WHERE VAR.NUNOTA = I.NUNOTA");
                strIsKit.append(" AND VAR.NUNOTAORIG = VAR.NUNOTA");
                strIsKit.append(" AND VAR.SEQUENCIAORIG = I.SEQUENCIA)");

                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteOrigem, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteAgrupaProd, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteLocal, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfiteControle, true);
                StringUtils.replaceString("${campo.usoprod.kit}", strIsKit.toString(), tgfmp, true);

            } else if ("T".equals(tipImpKit)) {
            }
        }

        // When material rows print on their own, USOPROD 'M' rows are excluded from the same five
        // templates.
        if (pTextPlain.getImprimeMP()) {
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteOrigem, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteAgrupaProd, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteLocal, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfiteControle, true);
            StringUtils.replaceString("${campo.usoprod.mp}", " AND I.USOPROD <> 'M'", tgfmp, true);
        }

        // tgfite starts as a copy, so ordemItens and agrupaItens can rewrite it without altering
        // tgfiteOrigem.
        tgfite = new StringBuffer(tgfiteOrigem);
    }

    /**
     * Each call runs one SELECT keyed by a header field and stores the first row under the table's
     * name. asBigDecimalOrZero turns a missing key into 0. QUETRANSP is a second TGFPAR lookup
     * keyed by the carrier partner, separate from the main partner stored as TGFPAR.
     */
    private void carregaVariaveisComNameSpace() throws Exception {
        variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFCAB");
        variaveisComNameSpace("SELECT * FROM TCSCON WHERE NUMCONTRATO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("NUMCONTRATO")}, "TCSCON");
        variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?", new Object[]{cabVO.asBigDecimalOrZero("CODEMP")},
                "TSIEMP");
        variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFFIN");
        variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC")}, "TGFPAR");
        variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC")}, "TGFCPL");
        variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCONTATO")}, "TGFCTT");
        variaveisComNameSpace("SELECT * FROM TGFNCT WHERE NUNOTA = ?", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA")},
                "TGFNCT");
        variaveisComNameSpace("SELECT * FROM TGFOBS WHERE CODOBSPADRAO = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODOBSPADRAO")}, "TGFOBS");
        variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODCENCUS")}, "TSICUS");
        variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPROJ")}, "TCSPRJ");
        variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER")}, "TGFTOP");
        variaveisComNameSpace("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODTIPVENDA"), cabVO.asTimestamp("DHTIPVENDA")}, "TGFTPV");
        variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODVEND")}, "TGFVEN");
        variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[]{cabVO
                .asBigDecimalOrZero("CODPARCTRANSP")}, "QUETRANSP");
    }

    /**
     * Same blanking as the first loop of addObservacao, but always into env.
     */
    private void clearObservacao(String varObservacao) throws Exception {
        String s = StringUtils.padr("", tamLinhaObsImpressao);

        for (int i = 1; i <= 12; i++) {
            env.putVariable(varObservacao + i, s);
        }

    }

    /**
     * Picks the ICMS rule for the row's product and company; the first row by P.PRIORIDADE wins.
     * Each rule row's TIPRESTRICAO/TIPRESTRICAO2 selects which code must match, and 'S' matches
     * any row. CODTIPPARC, CODTIPOPER and TARENRO are bound to zero, so T, O and R rules match
     * only when their code is 0.
     */
    private DadosAliquota getAliquota(ResultSet rsItem) throws Exception {
        DadosAliquota dadosAliquota = new DadosAliquota();

        JdbcWrapper jdbc = null;

        try {
            // Opens its own JDBC session, closed in finally even when a lookup throws.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            final DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
            final DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "Empresa", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP"))});
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT");
            buf.append(" I.CODTRIB,");
            buf.append(" I.ALIQUOTA AS ALIQ,");
            buf.append(" I.REDBASE,");
            buf.append(" I.ALIQFRETE,");
            buf.append(" I.REDBASEFRETE,");
            buf.append(" I.MARGLUCRO,");
            buf.append(" I.ALIQSUBTRIB,");
            buf.append(" P.PRIORIDADE,");
            buf.append("  I.CODOBSPADRAO AS CODOBS,");
            buf.append(" I.REPREDBASE");

            buf.append(" FROM TGFICM I, TGFPRI P");
            buf.append(" WHERE I.UFORIG = :CODUFORIG");
            buf.append("  AND I.UFDEST = :CODUFDEST");
            buf.append(" AND I.TIPRESTRICAO = P.TIPRESTRICAO1");
            buf.append(" AND I.TIPRESTRICAO2 = P.TIPRESTRICAO2");
            buf.append(" AND ( (I.TIPRESTRICAO = 'P' AND I.CODRESTRICAO = :CODPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'G' AND I.CODRESTRICAO = :CODGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'T' AND I.CODRESTRICAO = :CODTIPPARC) OR");
            buf.append(" (I.TIPRESTRICAO = 'O' AND I.CODRESTRICAO = :CODTIPOPER) OR");
            buf.append(" (I.TIPRESTRICAO = 'C' AND I.CODRESTRICAO = :CIDORIGEM) OR");
            buf.append(" (I.TIPRESTRICAO = 'D' AND I.CODRESTRICAO = :CIDDESTINO) OR");
            buf.append(" (I.TIPRESTRICAO = 'I' AND I.CODRESTRICAO = :GIPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'J' AND I.CODRESTRICAO = :GIGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO = 'R' AND I.CODRESTRICAO = :TARENRO) OR");
            buf.append(" (I.TIPRESTRICAO = 'S') )");
            buf.append(" AND ( (I.TIPRESTRICAO2 = 'P' AND I.CODRESTRICAO2 = :CODPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'G' AND I.CODRESTRICAO2 = :CODGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'T' AND I.CODRESTRICAO2 = :CODTIPPARC) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'O' AND I.CODRESTRICAO2 = :CODTIPOPER) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'C' AND I.CODRESTRICAO2 = :CIDORIGEM) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'D' AND I.CODRESTRICAO2 = :CIDDESTINO) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'I' AND I.CODRESTRICAO2 = :GIPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'J' AND I.CODRESTRICAO2 = :GIGRUPOPROD) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'R' AND I.CODRESTRICAO2 = :TARENRO) OR");
            buf.append(" (I.TIPRESTRICAO2 = 'S') )");
            buf.append(" ORDER BY P.PRIORIDADE");

            sql.setNamedParameter("CODUFORIG", cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
            sql.setNamedParameter("CODUFDEST", cabVO.asBigDecimalOrZero("Empresa.Cidade.UF"));
            sql.setNamedParameter("CODPROD", produtoVO.asBigDecimalOrZero("CODPROD"));
            sql.setNamedParameter("CODGRUPOPROD", produtoVO.asBigDecimalOrZero("CODGRUPOPROD"));
            sql.setNamedParameter("GIPROD", produtoVO.asBigDecimalOrZero("GRUPOICMS"));
            sql.setNamedParameter("GIGRUPOPROD", produtoVO.asBigDecimalOrZero("GrupoProduto.GRUPOICMS"));
            sql.setNamedParameter("CODTIPPARC", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("CODTIPOPER", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("TARENRO", BigDecimalUtil.ZERO_VALUE);
            sql.setNamedParameter("CIDORIGEM", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));
            sql.setNamedParameter("CIDDESTINO", empresaVO.asBigDecimalOrZero("Cidade.CODCID"));

            ResultSet rset = sql.executeQuery(buf);
            // With no matching rule both rate and reduction are zero, so the callers' arithmetic
            // still works.
            if (rset.next()) {
                dadosAliquota.aliq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ALIQ"));
                dadosAliquota.redBase = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("REDBASE"));
            } else {
                dadosAliquota.aliq = BigDecimal.ZERO;
                dadosAliquota.redBase = BigDecimal.ZERO;
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return dadosAliquota;
    }

    /**
     * Starts from the product's own CODIPI. When the icms.panas.mps parameter is on, it prefers
     * the CODIPI of the product on the linked origin item in the same note (TGFVAR with NUNOTA =
     * NUNOTAORIG = note and SEQUENCIA = this item). The first row returned wins; with no link the
     * product's code stays.
     */
    private BigDecimal getCodIpi(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) throws Exception {

        JdbcWrapper jdbc = null;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[]{codProd});

        BigDecimal codIpi = BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimalOrZero("CODIPI"));

        if (icmsPanasMps) {
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT PRO.CODIPI");
                buf.append(" FROM TGFVAR VAR");
                buf.append(" , TGFITE ITE");
                buf.append(" , TGFPRO PRO");
                buf.append(" WHERE VAR.NUNOTA = :NUNOTA");
                buf.append(" AND VAR.NUNOTAORIG = :NUNOTA");
                buf.append(" AND VAR.SEQUENCIA = :SEQUENCIA");
                buf.append(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA");
                buf.append(" AND ITE.NUNOTA = :NUNOTA");
                buf.append(" AND ITE.CODPROD = PRO.CODPROD");

                sql.setNamedParameter("NUNOTA", nuNota);
                sql.setNamedParameter("SEQUENCIA", sequencia);

                ResultSet rset = sql.executeQuery(buf);

                if (rset.next()) {
                    codIpi = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODIPI"));
                }

            } finally {
                if (jdbc != null) {
                    jdbc.closeSession();
                }
            }
        }

        return codIpi;
    }

    /**
     * Returns the value whose change starts a new group for the current order: 2 gives
     * LOCALIZACAO, 4 gives CODGRUPOPROD, 5 and 7 give CODLOCALORIG, 6 gives CODEXEC and 8 gives
     * DESCMAX. Any other order throws.
     */
    private Object getValorCampoQuebra(ResultSet rs) throws Exception {
        Object obj = null;
        switch (this.ordem) {
            case 2:
                obj = rs.getObject("LOCALIZACAO");
                break;
            case 4:
                // With order 4 and resale kit rows in the note, the break value is a Boolean, true
                // for rows whose USOPROD is not 'D'. temKitRevenda runs a COUNT query on every
                // call.
                if (temKitRevenda()) {
                    obj = !("D".equals(rs.getString("USOPROD")));
                } else {
                    obj = rs.getObject("CODGRUPOPROD");
                }
                break;
            case 5:
            case 7:
                obj = rs.getObject("CODLOCALORIG");
                break;
            case 6:
                obj = rs.getObject("CODEXEC");
                break;
            case 8:
                obj = rs.getObject("DESCMAX");
                break;
            default:
                throw new MessageFormatException(
                        "Para quebrar por grupo é necessário que a ordem escolhida seja 2, 4, 5, 6, 7 ou 8!");
        }
        // Null becomes "", so equals() can compare it and consecutive null rows fall into one
        // group.
        if (obj == null) {
            obj = "";
        }
        return obj;
    }

    /**
     * Rate and base reduction of the first matching ICMS rule, both in percent.
     */
    private class DadosAliquota {
        BigDecimal aliq;
        BigDecimal redBase;
    }

	/**
	 * Concatenates, in PCO.SEQUENCIA order, the formatted percentage and the abbreviation of each
	 * composition row, separated by spaces. A non-positive percentage prints the abbreviation
	 * alone, and the final trim drops the trailing space.
	 */
	private String getComposicaoTextil(ResultSet rsItem)
			throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer compTextil = new StringBuffer();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" CPD.SIGLACOMPOSICAO");
			buf.append(" ,PCO.PERCCOMPOSICAO");
			buf.append(" FROM");
			buf.append(" TGFPCO PCO");
			buf.append(" ,TGFCPD CPD");
			buf.append(" WHERE PCO.CODPROD = :CODPROD");
			buf.append(" AND PCO.CODCOMPOSICAO = CPD.CODCOMPOSICAO");
			buf.append(" ORDER BY PCO.SEQUENCIA");

			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);

			while (rset.next()) {
				compTextil.append(rset.getDouble("PERCCOMPOSICAO") > 0.0 ? StringUtils.formatNumeric("#0%", rset.getDouble("PERCCOMPOSICAO")) : "").append(rset.getString("SIGLACOMPOSICAO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return compTextil.toString().trim();
	}

	/**
	 * Parameter 0 picks DTNEG, 1 DTENTSAI, 2 DTMOV and 3 DTFATUR; a missing parameter counts as 0.
	 * Any other value falls back to DTMOV. The result is the upper date bound for the cost lookup.
	 */
	private Timestamp getDataAtualizacaoCusto() throws Exception {
		final int dtAtualizaCusto = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
		Timestamp dataCusto;

		switch (dtAtualizaCusto) {
			case 0:
				dataCusto = cabVO.asTimestamp("DTNEG");
				break;

			case 1:
				dataCusto = cabVO.asTimestamp("DTENTSAI");
				break;

			case 2:
				dataCusto = cabVO.asTimestamp("DTMOV");
				break;

			case 3:
				dataCusto = cabVO.asTimestamp("DTFATUR");
				break;

			default:
				dataCusto = cabVO.asTimestamp("DTMOV");
				break;
		}

		return dataCusto;
	}

	/**
	 * INDITENS of the note from VGFCAB, or 0 when the row or value is missing.
	 * variveisDescontoGeral calls it once per item row.
	 */
	private BigDecimal getINDITENS() throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal indItens = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT INDITENS FROM VGFCAB WHERE NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);
			if (rset.next()) {
				indItens = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("INDITENS"));
			}

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return indItens;
	}

	/**
	 * Supports only campo "TIPSUBST". It returns "" when the per-company tax option is off, when
	 * no company/product record exists, or for any other field name. getNullAsEmpty covers a null
	 * column.
	 */
	private String getImpostoEmpresa(ResultSet rsItem, String campo) throws Exception {
		String tipSubst = "";

		if (!empProdImposto) { return tipSubst; }

		try {

			DynamicVO empImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
			
			if ("TIPSUBST".equals(campo)) {
				tipSubst = empImpVO.asString("TIPSUBST");	
			}
		} catch (FinderException e) {
			// no tax record for this company and product: keep the empty value
		}

		return StringUtils.getNullAsEmpty(tipSubst);
	}

	/**
	 * First NUNOTAORIG linked to this note, or -1 when none; the query has no ORDER BY, so with
	 * several links the database decides which comes first.
	 */
	private int getNotaOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		int notaOrigem = -1;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT NUNOTAORIG ");
			buf.append(" FROM TGFVAR");
			buf.append(" WHERE NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				notaOrigem = rset.getInt("NUNOTAORIG");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return notaOrigem;
	}

	/**
	 * Groups the note's rows of the same product, company, local and unit price by CONTROLE and
	 * returns the summed QTDNEG of the group equal to Contest. For example, groups P = 3 and M = 5
	 * with Contest "M" give 5. The loop stops at the first non-zero match; a matching group
	 * summing to 0 returns 0.
	 */
	private BigDecimal getQuantidadeControle(ResultSet rsItem, String Contest) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal qtdNeg = BigDecimalUtil.ZERO_VALUE;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT I.CONTROLE, SUM(I.QTDNEG) as QTDNEG");
			buf.append(" FROM TGFITE I");
			buf.append(" WHERE I.NUNOTA = :NUNOTA");
			buf.append(" AND I.CODPROD= :CODPROD");
			buf.append(" AND I.CODEMP = :CODEMP");
			buf.append(" AND I.CODLOCALORIG = :CODLOCALORIG");
			buf.append(" AND I.VLRUNIT = :VLRUNIT");
			buf.append(" GROUP BY I.CONTROLE");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
			sql.setNamedParameter("CODLOCALORIG", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
			sql.setNamedParameter("VLRUNIT", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT")));

			final ResultSet rset = sql.executeQuery(buf);

			while (rset.next() && qtdNeg.doubleValue() == 0) {
				if (Contest.equals(rset.getString("CONTROLE"))) {
					qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return qtdNeg;
	}

	/**
	 * Joins the SERIE values of one item with commas. Over 160 characters it keeps 157 and appends
	 * "...", so the result never exceeds 160. The return inside try still runs the finally that
	 * closes the session.
	 */
	private String getSeries(BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbc = null;
		String series = "";

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SERIE");
			buf.append(" FROM TGFSER");
			buf.append(" \tWHERE NUNOTA = :NUNOTA AND");
			buf.append(" \tSEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("SEQUENCIA", sequencia);

			final ResultSet rset = sql.executeQuery(buf);
			final StringBuffer bufSerie = new StringBuffer();

			while (rset.next()) {
				bufSerie.append(rset.getString(1) + ",");
			}

			// remove the last ","
			if (bufSerie.length() > 0) {
				bufSerie.setLength(bufSerie.length() - 1);
			}

			series = bufSerie.toString();

			if (series.length() > 160) {
				series = series.substring(0, 157) + "...";
			}

			return series;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Appends the group code read as a double, so group 3 with reference X gives "3.0X ". Rows are
	 * ordered by group code, and the result is trimmed.
	 */
	private String getSimbologiaTextil(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer simbTextil = new StringBuffer();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" IMG.CODGRUPOIMAGEM");
			buf.append(" ,IMG.REFERENCIAGRUPO");
			buf.append(" FROM");
			buf.append(" TGFPIM PIM");
			buf.append(" ,TGFIMG IMG");
			buf.append(" WHERE PIM.CODPROD = :CODPROD");
			buf.append("  AND IMG.CODIMAGEM = PIM.CODIMAGEM");
			buf.append(" ORDER BY IMG.CODGRUPOIMAGEM");

			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);

			while (rset.next()) {
				simbTextil.append(rset.getDouble("CODGRUPOIMAGEM")).append(rset.getString("REFERENCIAGRUPO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return simbTextil.toString().trim();
	}

	/**
	 * SUM over no rows yields SQL NULL, which getValueOrZero turns into 0.
	 */
	private BigDecimal getSomaQtdeConferenciaItem(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal somaQtdeConfItem = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SUM(QTD) as SOMAQTD");
			buf.append(" FROM TGFCOI");
			buf.append(" WHERE NUNOTAORIG = :NUNOTA");
			buf.append(" AND SEQUENCIAORIG = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));

			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				somaQtdeConfItem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAQTD"));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return somaQtdeConfItem;
	}

	/**
	 * Reads the parameters once per build. An address width of 0 or less becomes 36, and an
	 * observation width of exactly 0 becomes 78. Both rates are stored as fractions: a parameter
	 * of 2 becomes 0.02.
	 */
	private void inicializaVariaveis() throws Exception {
		tamDescricaoCidade = getTamanhoCidade();
		tamDescricaoEndereco = ((BigDecimal) MGECoreParameter.getParameter("com.tam.endereco.parceiro")).intValue();

		if (tamDescricaoEndereco <= 0) {
			tamDescricaoEndereco = 36;
		}

		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		tamLinhaObsImpressao = ((BigDecimal) MGECoreParameter.getParameter("com.tam.linha.obs.impressao.nota")).intValue();
		tamLinhaObsImpressao = (tamLinhaObsImpressao == 0) ? 78 : tamLinhaObsImpressao;

		topImpressaoCupomFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
		taxaPerm = (((BigDecimal) MGECoreParameter.getParameter("fin.taxa.diaria.permanencia.titulo")).divide(BigDecimal.valueOf(100), mathCtx));
		percMulta = ((BigDecimal) MGECoreParameter.getParameter("fin.percentual.multa")).divide(BigDecimal.valueOf(100), mathCtx);

		mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		mascNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

		_mQTD = (String) MGECoreParameter.getParameter("com.mascara.quantidade");
		_mVEN = (String) MGECoreParameter.getParameter("com.mascara.valor.venda");

		// Parameters cast to Boolean are unboxed here, so each must have a value for build to
		// succeed.
		icmsPanasMps =  (Boolean) MGECoreParameter.getParameter("icms.panas.mps");
		empProdImposto =  (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
		// Any grouping type other than "N", including none, turns product grouping on; only "N"
		// defers to the parameter.
		agrupaProduto =  !("N".equals(pTextPlain.getTipoAgrupamento()));

		if (!agrupaProduto) {
			agrupaProduto = (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");
		}

		ehCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		usaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		usaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");

		pesoPadraoCaixa = (BigDecimal) MGECoreParameter.getParameter("peso.padrao.caixa.cn48");
	}

	// Adjusts the item queries to the configured print order
	private void ordemItens() throws Exception {
		// Collects the template's special order fields first, then appends the columns of the
		// chosen order, comma-separated. The same list feeds the SELECT, GROUP BY and ORDER BY
		// placeholders of every template.
		StringBuffer camposOrdem = new StringBuffer();
		String camposSelect = "";
		boolean temCamposProduto = false;
		Iterator ite = pTextPlain.getCamposOrdemEspecial().iterator();
		while (ite.hasNext()) {
			String campo = (String) ite.next();
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append(campo);
			if ("P.".indexOf(campo) > -1) {
				temCamposProduto = true;
				break;
			}
		}
		// -1 means the template set no order, so the NFe ordering parameter decides.
		ordem = pTextPlain.getOrdem();
		if (ordem == -1) {
			ordem = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		}
		// For example, order 4 gives "P.CODGRUPOPROD, I.CODPROD" and also records CODGRUPOPROD as
		// an extra select column for the plain queries.
		switch (ordem) {
		case 0:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.SEQUENCIA");
			break;
		case 1:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.DESCRPROD");
			break;
		case 2:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.LOCALIZACAO, P.DESCRPROD");
			break;
		case 3:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODPROD");
			break;
		case 4:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, I.CODPROD");
			camposSelect = "P.CODGRUPOPROD";
			break;
		case 5:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.CODPROD");
			break;
		case 6:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODEXEC, I.SEQUENCIA");
			break;
		case 7:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.SEQUENCIA");
			break;
		case 8:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			// Rows on promotion (CODPROMO not 0) sort as if DESCMAX were 100, so they group
			// together after lower discount ceilings.
			camposOrdem.append(
					"CASE WHEN I.CODPROMO <> 0 THEN 100 ELSE P.DESCMAX END AS DESCMAXQUEBRA, P.DESCRPROD");
			break;
		case 9:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, P.DESCRPROD");
			camposSelect = "P.CODGRUPOPROD, P.DESCRPROD";
			break;
		case 11:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODCFO");
			break;
		// Values 10 and anything above 11 are rejected here before any SQL is changed.
		default:
			throw new IllegalStateException(
					"Ordem de impressão (ORDITENS) '" + ordem + "' ainda não implementada.");
		}
		// Orders over product columns need TGFPRO joined. The join condition is appended to the
		// SEQUENCIA > 0 filter, and the replacement adds a second space so a repeat call cannot
		// match it again.
		if ((ordem == 1) || (ordem == 2)
				|| (ordem == 4)
				|| (ordem == 8) || (ordem == 9)
				|| temCamposProduto) {
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfite, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteAgrupaProd, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteAgrupaProd, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteLocal, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteLocal, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteControle, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteControle, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfser, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfser, true);
		}
		// For orders on item columns, the grouped templates must select and group the raw column
		// instead of its MIN/MAX aggregate, or the ORDER BY column would not be available. For
		// example, order 7 turns MIN(I.CODLOCALORIG) and MIN(I.SEQUENCIA) back into plain columns.
		if ((ordem != 1) && (ordem != 2)
				&& (ordem != 4)
				&& (ordem != 8) && (ordem != 9)) {
			if ((ordem == 5) || (ordem == 7)) {
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteControle, true);
			}
			if ((ordem == 0) || (ordem == 6) || (ordem == 7)) {
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteControle, true);
			}
			if (ordem == 6) {
				StringUtils.replaceString("MAX(I.CODEXEC) AS CODEXEC", "I.CODEXEC", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODEXEC", tgfiteAgrupaProd, true);
			}
		} else {
			// For orders on product columns, the extra select list goes into the plain item and
			// service queries.
			if (StringUtils.isNotEmpty(camposSelect)) {
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfite, true);
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfser, true);
			}
			if (ordem == 4) {
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteControle, true);
			} else {
				// The select placeholder gets the list with its "AS DESCMAXQUEBRA" alias, while
				// buf holds the alias-free copy used in GROUP BY/ORDER BY for the local and
				// control templates.
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", "," + camposOrdem, tgfiteAgrupaProd, true);
				StringBuffer buf = new StringBuffer(camposOrdem);
				StringUtils.replaceString("AS DESCMAXQUEBRA", "", buf, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteControle, true);
			}
		}
		// With order 4 and resale kit rows, the item query is ordered by sequence, and only when
		// it has no GROUP BY; otherwise it is ordered by group and product.
		if (ordem == 4) {
			if (temKitRevenda()) {
				if (tgfite.toString().indexOf("GROUP BY") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfite, true);
				}
			} else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY P.CODGRUPOPROD, I.CODPROD", tgfite, true);
			}
		}		
		if (temCamposProduto) {
			StringBuffer camposProduto = new StringBuffer("");
			Iterator ite1 = pTextPlain.getCamposOrdemEspecial().iterator();
			while (ite1.hasNext()) {
				camposProduto.append((String) ite1.next() + ", ");
			}
			if (!camposProduto.toString().trim().equals("")) {
				camposProduto.toString().substring(0, camposProduto.length() - 1);
			}
			if (camposProduto.length() > 0) {
				camposProduto.setLength(camposProduto.length() - 2);
			}
			StringUtils.replaceString(" DESC", "", camposProduto, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteControle, true);

			StringUtils.replaceString(" AS DESCMAXQUEBRA", "", camposProduto, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteAgrupaProd, true);			
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteLocal, true);			
			return;
		}		
		// The alias is removed so the ORDER BY repeats the CASE expression itself.
		StringUtils.replaceString("AS DESCMAXQUEBRA", "", camposOrdem, true);
		StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);
		// Order 0 gives the grouped templates fixed orders: by sequence, by product then local, or
		// by product then control.
		if (ordem == 0) {
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CODLOCALORIG", tgfiteLocal, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CONTROLE", tgfiteControle, true);
		} else {			
			StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfiteAgrupaProd, true);
			// CODLOCALORIG and CONTROLE are appended as tie-breakers only when the list does not
			// already contain them.
			if(camposOrdem.indexOf("CODLOCAL")==-1) {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem +", I.CODLOCALORIG", tgfiteLocal, true);	
			}else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY "  + camposOrdem, tgfiteLocal, true);
			}
			if(camposOrdem.indexOf("CONTROLE")==-1) {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem +", I.CONTROLE", tgfiteControle, true);	
			}else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY "  + camposOrdem, tgfiteControle, true);
			}			
			StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfser, true);			
		}

	}

	/**
	 * Blank values for every partner variable, suffixed by role (_r, _d, _c, _p or _v), so
	 * templates referring to an absent partner still get fixed-width text. locent is 24 characters
	 * wider than an address.
	 */
	private void setVariaveisParceiroVazio(String sufix) throws Exception {
		// clientes
		env.putVariable("codcli" + sufix, StringUtils.padr("", 7));
		env.putVariable("nomcli" + sufix, VAZIO_36);
		env.putVariable("razcli" + sufix, VAZIO_36);
		env.putVariable("razcli4" + sufix, VAZIO_40);
		env.putVariable("emailc" + sufix, VAZIO_40);
		env.putVariable("loctra" + sufix, VAZIO_36);
		env.putVariable("cgccpf" + sufix, StringUtils.padr("", 18));
		env.putVariable("identi" + sufix, VAZIO_16);
		env.putVariable("insjur" + sufix, VAZIO_16);
		env.putVariable("insest" + sufix, VAZIO_16);
		env.putVariable("imucli" + sufix, VAZIO_16);
		env.putVariable("telcli" + sufix, VAZIO_14);
		env.putVariable("numfax" + sufix, VAZIO_14);
		env.putVariable("codsuf" + sufix, VAZIO_11);
		// clientes - endereco
		env.putVariable("endcli" + sufix, ENDERECO_VAZIO);
		env.putVariable("cidcli" + sufix, VAZIO_20);
		env.putVariable("estcli" + sufix, VAZIO_02);
		env.putVariable("baicli" + sufix, VAZIO_20);
		env.putVariable("cepcli" + sufix, VAZIO_10);

		// clientes - endereco de recebimento
		env.putVariable("endrec" + sufix, ENDERECO_VAZIO);
		env.putVariable("cidrec" + sufix, VAZIO_20);
		env.putVariable("estrec" + sufix, VAZIO_02);
		env.putVariable("bairec" + sufix, VAZIO_20);
		env.putVariable("ceprec" + sufix, VAZIO_10);

		// clientes - endereco de entrega
		env.putVariable("endent" + sufix, ENDERECO_VAZIO);
		env.putVariable("cident" + sufix, VAZIO_20);
		env.putVariable("estent" + sufix, VAZIO_02);
		env.putVariable("baient" + sufix, VAZIO_20);
		env.putVariable("cepent" + sufix, VAZIO_10);
		env.putVariable("locent" + sufix, StringUtils.padr("", tamDescricaoEndereco + 24));
		env.putVariable("perfil" + sufix, StringUtils.padr("", 60));
		env.putVariable("ctaemp" + sufix, VAZIO_14);
	}

	/**
	 * True when the note has at least one USOPROD 'D' row with a non-zero quantity.
	 */
	private boolean temKitRevenda() throws Exception {
		JdbcWrapper jdbc = null;
		boolean temKitRevenda = false;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT COUNT(1) AS CONT");
			buf.append(" FROM TGFITE");
			buf.append(" WHERE NUNOTA = :NUNOTA");
			buf.append(" AND USOPROD = 'D'");
			buf.append(" AND QTDNEG <> 0");
			
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()){
				temKitRevenda = rset.getBigDecimal("CONT").intValue() > 0;
			}
		}finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		return temKitRevenda;
	}

	private void variaveisCFOP() throws Exception {
		// Defaults first, so the variables exist even when neither CFOP option is set;
		// vcfo_c01..vcfo_c10 start zero-filled.
		env.putVariable("ecodcfo", StringUtils.padr("",5)); // CODIGO DO CFOP DA EMPRESA
		env.putVariable("codcfo", StringUtils.padr("",5));  // CODIGO DO CFOP DE VENDA
		env.putVariable("descfo", StringUtils.padr("",30)); // DESCRICAO DO CFOP
		
		for (int i = 1; i<=10; i++) {
			String indice = StringUtils.stringZero(i, 2);
			env.putVariable("vcfo_c"+indice, StringUtils.stringZero("0",5)); // CODIGO DO CFOP
			env.putVariable("vdcf_c"+indice, StringUtils.padr("",30)); 		 // DESCRICAO DO CFOP
		}
		
		if (pTextPlain.getCarregaCodCFOP() || pTextPlain.getCarregaDescCFOP()) {

			// Complement notes take a single CFO from ImpostosHelpper instead of reading the item
			// rows.
			if ("S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"))) {
				ImpostosHelpper impostoHelper = new ImpostosHelpper();
				impostoHelper.carregarNota(cabVO);
				int codCFO = impostoHelper.getCFONota();
				// Codes of 1000 and above use the #-### mask, smaller ones ##-##.
				if (codCFO >= 1000) {
					env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", codCFO));
					env.putVariable("codcfo", StringUtils.formataCfop("#-###", codCFO));
				} else {
					env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", codCFO));
					env.putVariable("codcfo", StringUtils.formataCfop("##-##", codCFO));
				}
				
				if (pTextPlain.getCarregaDescCFOP()) {
					DynamicVO CFOPVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[]{BigDecimalUtil.valueOf(codCFO)});
					env.putVariable("descfo", StringUtils.padr(CFOPVO.asString("DESCRCFO"),30));
				}
			} else {

				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					
					StringBuffer buf = new StringBuffer();
					buf.append(" SELECT DISTINCT");
					buf.append(" ITE.CODCFO");
					buf.append(" /*inicio*/ ,CFO.DESCRCFO /*fim*/");
					buf.append(" FROM");
					buf.append(" TGFITE ITE");
					buf.append(" /*inicio*/ ,TGFCFO CFO /*fim*/");
					buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
					buf.append(" AND ITE.SEQUENCIA > 0");
					buf.append(" AND ITE.CODCFO <> 0");
					buf.append(" /*inicio*/ AND CFO.CODCFO = ITE.CODCFO /*fim*/");
					buf.append(" ORDER BY 1");
					
					if (pTextPlain.getCarregaDescCFOP()) {
						StringUtils.replaceString(" /* ", "/*inicio*/", buf, true);
						StringUtils.replaceString(" */ ", "/*fim*/", buf, true);
					} else {
						StringUtils.replaceString("/*inicio*/", " /* ", buf, true);
						StringUtils.replaceString("/*fim*/", " */ ", buf, true);
					}

					sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
					ResultSet rset = sql.executeQuery(buf);
					
					// Rows come in ascending code order. Each pass of the outer loop sets
					// ecodcfo/codcfo/descfo from its current row, then the inner loop writes up to
					// ten rows into slots 01..10. For example, codes 5102 and 5405 fill c01 and
					// c02 and leave ecodcfo at 5102. An eleventh row restarts at c01 and resets
					// ecodcfo.
					boolean hasRegister = rset.next();
					
					while (hasRegister) {
						// pega ecodcfo
						if (rset.getInt("CODCFO") >= 1000) {
							env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
							env.putVariable("codcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
						} else {
							env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
							env.putVariable("codcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
						}
						
						// pega o descfo
						if (pTextPlain.getCarregaDescCFOP()) {
							env.putVariable("descfo", StringUtils.padr(rset.getString("DESCRCFO"), 30));
						}
						
						for (int i = 1; i<=10; i++) {
							String indice = StringUtils.stringZero(i, 2);
							// pega vcfo_cxx
							if (rset.getInt("CODCFO") >= 1000) {
								env.putVariable("vcfo_c"+indice, StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
							} else {
								env.putVariable("vcfo_c"+indice, StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
							}
							
							// pega vdcf_cxx
							if (pTextPlain.getCarregaDescCFOP()) {
								env.putVariable("vdcf_c"+indice, StringUtils.padr(rset.getString("DESCRCFO"), 30));
							}
							
							// Verifica se tem mais registros para carregar
							hasRegister = rset.next();
							// Stops as soon as the rows run out, so unused slots keep their
							// defaults.
							if (!hasRegister) {
								break;
							}
						}

					}
				} finally {
					if (jdbc != null) {
						jdbc.closeSession();
					}
				}
			}
		}
	}

	/**
	 * Service total net of item discounts. SUM over no rows is NULL, which becomes 0.
	 */
	private BigDecimal getTotServico() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SUM((QTDNEG * VLRUNIT) - VLRDESC) as TOTSERV");
			buf.append(" FROM TGFITE ITE");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
						
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTSERV"));
			} else {
				return BigDecimal.ZERO;
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Groups service rows by ISS rate. The first part covers products with their own rate for the
	 * city. The second uses the city's generic row (CODPROD 0) for TEMISS products without their
	 * own rate. UNION ALL means one rate can appear twice.
	 */
	private void variaveisIss(int cidOrigem, double dobDescServ) throws Exception {
		// Procura se tem ISS retido por tributo
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade()
					.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT ISS.PERCINSS");
			buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
			buf.append(" FROM TGFITE ITE");
			buf.append(" , TGFISS ISS");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
			buf.append(" AND ITE.CODPROD = ISS.CODPROD");
			buf.append(" AND ISS.CODCID = :CODCID");
			buf.append(" GROUP BY ISS.PERCINSS");
			buf.append(" union all");
			buf.append(" SELECT ISS.PERCINSS");
			buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
			buf.append(" FROM TGFITE ITE");
			buf.append(" , TGFISS ISS");
			buf.append(" , TGFPRO PRO");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
			buf.append(" AND ISS.CODCID = :CODCID");
			buf.append(" AND ISS.CODPROD = 0");
			buf.append(" AND ITE.CODPROD = PRO.CODPROD");
			buf.append(" AND PRO.TEMISS = 'S'");
			buf.append(" AND NOT EXISTS");
			buf.append(" (SELECT 1 FROM TGFISS IS0");
			buf.append(" WHERE IS0.CODCID = :CODCID");
			buf.append(" AND IS0.CODPROD = ITE.CODPROD)");
			buf.append(" GROUP BY ISS.PERCINSS");
			buf.append(" order by 1");
			
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("CODCID", BigDecimal.valueOf(cidOrigem));
			ResultSet rset = sql.executeQuery(buf);

			// At most nine lines (i < 10). The base is scaled by the service-discount factor and
			// rounded, and the value is that rounded base times the rate over 100. For example,
			// base 1000, factor 0.95 and rate 5 give 950.00 and 47.50.
			for (int i = 1; (rset.next()) && (i < 10); i++) {
				env.putVariable("vbiss"+i,
						StringUtils.formatNumeric("###,###,##0.00",
								BigDecimalUtil.getRounded(
										BigDecimalUtil.getValueOrZero(
												rset.getBigDecimal("BASEISS")).multiply(
														BigDecimal.valueOf(dobDescServ)), 2)));

				env.putVariable("vviss"+i,
						StringUtils.formatNumeric("###,###,##0.00",
								BigDecimalUtil.getRounded(
										BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)),
										2).multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS")))
						.divide(BigDecimal.valueOf(100L), AmbienteImpressaoNotaHelper.mathCtx)));

				env.putVariable("vpiss"+i,
						StringUtils.formatNumeric("#0.0",
								BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void variaveisAliquotaIss() throws Exception {
		// Zero defaults for all nine lines, so templates print zeros when there is no ISS.
		for (int n = 1; n <= 9; ++n) {
			env.putVariable("vbiss"+n,
					StringUtils.formatNumeric("###,###,##0.00",
							Integer.valueOf(0)));
			env.putVariable("vviss"+n, StringUtils.formatNumeric(
					"###,###,##0.00", Integer.valueOf(0)));
			env.putVariable("vpiss"+n, " 0.0");
		}

		// Contract notes derive one rate from the header, VLRISS/BASEISS × 100 rounded to one
		// decimal. Other notes rebuild the lines per rate from the items.
		if (cabVO.asDouble("BASEISS") > 0.0)

		{
			// Busca o ISSRetido e a aliquota de ISS relacionada:
			if (cabVO.asInt("NUMCONTRATO") != 0) {
				// Calcula a aliquota
				BigDecimal curAliq = BigDecimalUtil.getRounded(
						cabVO.asBigDecimalOrZero("VLRISS")
								.divide(cabVO.asBigDecimalOrZero("BASEISS"),
										AmbienteImpressaoNotaHelper.mathCtx)

								.multiply(BigDecimal.valueOf(100L)), 1);

				// verifica se essa aliquota e fixa
				if (curAliq.doubleValue() == 2.4D) {
					BigDecimal curBase = BigDecimalUtil.getRounded(
							cabVO.asBigDecimalOrZero("BASEISS")
									.multiply(BigDecimal.valueOf(0.6D)), 2);

					BigDecimal curValor = BigDecimalUtil
							.getRounded(curBase.multiply(BigDecimal
									.valueOf(0.02D)), 2);

					env.putVariable("vbiss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(curBase.doubleValue())));
					env.putVariable("vviss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(curValor.doubleValue())));
					env.putVariable("vpiss1", " 2.0");

					env.putVariable("vbiss2",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("BASEISS")
											- curBase.doubleValue())));
					env.putVariable("vviss2",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("VLRISS")
											- curValor.doubleValue())));
					env.putVariable("vpiss2", " 3.0");
				} else {
					env.putVariable("vbiss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("BASEISS"))));
					env.putVariable("vviss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("VLRISS"))));
					env.putVariable("vpiss1", StringUtils.formatNumeric(
							"#0.0", curAliq));
				}
			} else {
				// Factor 1 means no service discount. Otherwise it is 1 minus the discount share
				// rounded to two places: a discount of 50 on services of 1000 gives 0.95.
				double dobDescServ = 1.0D;

				if (cabVO.asDouble("VLRDESCSERV") > 0.0D) {
					dobDescServ = (1.0D - BigDecimalUtil.getRounded(
									cabVO.asBigDecimalOrZero("VLRDESCSERV")
											.divide(getTotServico(), AmbienteImpressaoNotaHelper.mathCtx), 2)
											.doubleValue());
				}

				int cidOrigem = 0;


				// Partners flagged RETEMISS "S" make their own city the ISS city; otherwise the
				// company's city is used.
				if ("S".equals(cabVO.asString("Parceiro.RETEMISS")))
					cidOrigem = cabVO.asInt("Parceiro.CODCID");
				else {
					cidOrigem = cabVO.asInt("Empresa.CODCID");
				}

				variaveisIss(cidOrigem, dobDescServ);
			}
		}
	}

	private void variaveisCResultado() throws Exception {
		// A zero result center prints blanks; otherwise its description and its code masked with
		// the result-center parameter mask.
		env.putVariable("descre",
				cabVO.asLong("CODCENCUS") == 0L ? VAZIO_50
						: StringUtils.padr(cabVO
								.asString("CentroResultado.DESCRCENCUS"),
								50));

		env.putVariable("cenres",
				cabVO.asLong("CODCENCUS") == 0L ? VAZIO_15 :

						MGEUtils.applyMask(BuilderHierarqUtil
								.buildMascara(mascCenCus),
								cabVO.asBigDecimalOrZero("CODCENCUS")));
	}

	private void variaveisCabecalhoNota() throws Exception
	{
		//Municipio e UF do servico
		env.putVariable("munserv",StringUtils.padr(cabVO.asString("Cidade.NOMECID"),tamDescricaoCidade));
		// Service city and state from the header's city relation.
		env.putVariable("estserv",StringUtils.padr(cabVO.asString("Cidade.UnidadeFederativa.UF"),2));

		variaveisCResultado();
		variaveisParcDestinatario();
		variaveisTransportadora();

		// A prazoMedio of 0 prints as blanks rather than "0".
		int prazoMedio = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);

		if(prazoMedio == 0)
			env.putVariable("przmed", StringUtils.padr("",5));
		else
			env.putVariable("przmed", StringUtils.padr(prazoMedio,5));

		// Needs the session property usuario_logado; getRequiredProperty is used to read it.
		variavelNomeUsuLogado();

		env.putVariable("qtdvol", StringUtils.formatNumeric("#####",cabVO.asDouble("QTDVOL")));

		variaveisPlacaVeiculo();

		//Dados da Nota
		env.putVariable("dataval", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTVAL")));
		// Four-digit-year dates first, then the two-digit-year forms; datasis/datsis/datsisx and
		// horasis use the current clock.
		env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dataes", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datamov", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datafat", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datasis", TimeUtils.formataDDMMYYYY(new Timestamp(System.currentTimeMillis())));

		//Formato dd/MM/yy
		env.putVariable("datval", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("datneg", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dates", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datmov", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfat", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsis", TimeUtils.formataDDMMYY(new Timestamp(System.currentTimeMillis())));

		//Datas por Extenso
		env.putVariable("datnegx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTNEG")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsisx", TimeUtils.dataPorExtenso(new Timestamp(System.currentTimeMillis())));

		//Horario Atual
		env.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(new Date()));

		env.putVariable("nunota", StringUtils.padl(cabVO.asBigDecimalOrZero("NUNOTA"),9));
		env.putVariable("numnot", StringUtils.padl(cabVO.asBigDecimalOrZero("NUMNOTA"),6));

		env.putVariable("sernot", StringUtils.padr(cabVO.asString("SERIENOTA"),2));
		env.putVariable("sernot3", StringUtils.padr(cabVO.asString("SERIENOTA"),3));

		//Ampliação do Nro da OC
		env.putVariable("ordcar", StringUtils.padl(cabVO.asInt("ORDEMCARGA"),(cabVO.asInt("ORDEMCARGA") > 9999 ? 9 : 4)));

		// Any exception among these freight and location fields is swallowed, and variables after
		// the failing one stay unset for this note.
		try
		{
			env.putVariable("frepeso", StringUtils.formatNumeric("###,##0.00",cabVO.asDouble("PESO")));
			env.putVariable("frevlrm", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRMERCADORIA")));
			env.putVariable("frenfs", StringUtils.padr(cabVO.asString("NOTASCF"),35));
			env.putVariable("loccole", StringUtils.padr(cabVO.asString("LOCALCOLETA"),40));
			env.putVariable("locentr", StringUtils.padr(cabVO.asString("LOCALENTREGA"),40));
		}
		catch(Exception e)
		{

		}

		// TIPMOV is copied unpadded. totnot is the note value, and subtoi removes insurance,
		// freight and packaging from it: 1100 − 20 − 50 − 30 = 1000.
		env.putVariable("tipmov", cabVO.asString("TIPMOV"));
		env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRNOTA")));
		BigDecimal subtoi = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRFRETE")).subtract(cabVO.asBigDecimalOrZero("VLREMB"));
		env.putVariable("subtoi", StringUtils.formatNumeric("###,###,##0.00",subtoi));
		env.putVariable("tipfre", cabVO.asString("TIPFRETE"));
		env.putVariable("totfre", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRFRETE")));
		env.putVariable("totseg", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRSEG")));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("tipiemb", cabVO.asString("TIPIPIEMB"));
		env.putVariable("eipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("evlremb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLREMB")));
		env.putVariable("vlremb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLREMB")));
		env.putVariable("eoutros", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLROUTROS")));
		env.putVariable("outros", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLROUTROS")));
		env.putVariable("destaq", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESTAQUE")));
		env.putVariable("vendor", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRVENDOR")));
		env.putVariable("vlrjur", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRJURO")));
		env.putVariable("irfret", cabVO.asString("IRFRETIDO"));

		env.putVariable("segfre", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRFRETE") + cabVO.asDouble("VLRSEG")));
		env.putVariable("descon", (cabVO.asDouble("VLRDESCTOT") != 0 ? "Desconto: " + StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOT")) : StringUtils.padr("",22)));

		//Percentual do desconto total da nota
		BigDecimal perdes = ((cabVO.asDouble("VLRDESCTOT") > 0) ? BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")),mathCtx).multiply(BigDecimal.valueOf(100)),2) : BigDecimalUtil.valueOf(0));
		// perdes is the header discount over the pre-discount total. A discount of 100 on a note
		// of 900 gives 100/1000 × 100 = 10.00%, and a non-positive discount gives 0.
		env.putVariable("perdes", "" + StringUtils.formatNumeric("#####,##0.00",perdes) + "%");

		env.putVariable("destot", (cabVO.asDouble("VLRDESCTOT") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOT")) : VAZIO_12));
		env.putVariable("desite", (cabVO.asDouble("VLRDESCTOTITEM") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOTITEM")) : VAZIO_12));
		env.putVariable("desser", (cabVO.asDouble("VLRDESCSERV") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCSERV")) : VAZIO_12));

		//Soma total dos descontos
		BigDecimal totDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM")).add(cabVO.asBigDecimalOrZero("VLRDESCSERV"));
		// Header, item and service discounts summed. A zero sum prints as 12 blanks rather than
		// 0.00.
		env.putVariable("desito", (totDesc.doubleValue() != 0 ? StringUtils.formatNumeric("#####,##0.00",totDesc) : VAZIO_12));

		env.putVariable("basipi", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEIPI")));
		env.putVariable("evlripi", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRIPI")));
		env.putVariable("vlripi", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRIPI")));
		env.putVariable("basiss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEISS")));
		env.putVariable("baseiss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEISS")));
		env.putVariable("evlrirf", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRIRF")));
		env.putVariable("vlrirf", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRIRF")));
		env.putVariable("evlriss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRISS")));
		env.putVariable("vlriss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRISS")));
		env.putVariable("ebaseinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEINSS")));
		env.putVariable("baseinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEINSS")));
		env.putVariable("evlrinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRINSS")));
		env.putVariable("vlrinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRINSS")));
		env.putVariable("desred", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRREPREDTOT")));

		BigDecimal perIss = BigDecimalUtil.valueOf(0);
		// ISS rate over its base, for example 50/1000 → 5.0. A zero base leaves 0 and avoids
		// dividing by zero.
		if (cabVO.asDouble("BASEISS") != 0)
			perIss = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("periss", StringUtils.formatNumeric("#0.0",perIss));

		// The ISS line variables depend on the header values read above, so this call stays after
		// them.
		variaveisAliquotaIss();

		BigDecimal aliquo = BigDecimalUtil.valueOf(0);
		// Effective ICMS rate, for example 180/1000 × 100 = 18.00. A zero base keeps 0.
		if (cabVO.asDouble("BASEICMS") != 0)
			aliquo = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimalOrZero("BASEICMS"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("aliquo", StringUtils.formatNumeric("#0.00",aliquo));

		env.putVariable("vlricm", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRICMS")));
		env.putVariable("basicm", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEICMS")));
		//Aliquota para calcular o ICMS do frete
		BigDecimal wicmfre = BigDecimalUtil.valueOf(0);
		// Same derivation for the freight ICMS rate, guarded against a zero base.
		if (cabVO.asDouble("BASEICMSFRETE") != 0)
			wicmfre = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("ICMSFRETE").divide(cabVO.asBigDecimalOrZero("BASEICMSFRETE"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("picmfr", StringUtils.formatNumeric("#0.00",wicmfre));
		env.putVariable("icmfre", StringUtils.formatNumeric("#,###,##0.00",cabVO.asDouble("ICMSFRETE")));

		// Amounts converted from the note currency as of DTNEG to the current time, plus that
		// currency's quotation at DTNEG.
		env.putVariable("mdestot", StringUtils.formatNumeric("#####,##0.00",ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRDESCTOT"),cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG"),new Timestamp(System.currentTimeMillis()))));
		env.putVariable("mtotnot", StringUtils.formatNumeric("#####,##0.00",ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRNOTA"),cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG"),new Timestamp(System.currentTimeMillis()))));
		env.putVariable("vlrmoeda", StringUtils.formatNumeric("#####,##0.00",BigDecimalUtil.getValueOrZero(ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG")))));

		// "1" when isFreteCIF accepts the CIF_FOB field, otherwise "2".
		env.putVariable("ciffob", (ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"))) ? "1" : "2");
		env.putVariable("subtri", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASESUBSTIT")));
		env.putVariable("vlrsub", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRSUBST")));


		//Pedidos Referenciados
		variaveisPedido();

		//Variaveis de NFSe
		env.putVariable("numnfse",cabVO.asString("NUMNFSE"));
		// NFSe fields are copied as they are. The type and emission date become "" when null, so
		// the variables exist.
		env.putVariable("statusnfse",cabVO.asString("STATUSNFSE"));
		env.putVariable("tpemisnfse",(cabVO.asBigDecimal("TPEMISNFSE") != null ? cabVO.asBigDecimal("TPEMISNFSE").toString() : ""));
		env.putVariable("dhemissnfse",(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE") == null ? "" : TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE"))));
		env.putVariable("codverifnfse", StringUtils.getNullAsEmpty(cabVO.asString("ArquivoNFSe.CODVERIFNFSE")));


		// Nro de Volume nao e preenchido aqui
		env.putVariable("nrovol","");

		// Without incluirFonte the tax total is the header IPI, ICMS, substitution and ISS plus
		// two getTGFDINValor amounts for the whole note (sequence 0). With incluirFonte,
		// variaveisImpCabecalho writes it instead.
		if(!incluirFonte){
			double totTributos = cabVO.asBigDecimalOrZero("VLRIPI").doubleValue() + cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()
					+ cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() + cabVO.asBigDecimalOrZero("VLRISS").doubleValue()
					+ ComercialUtils.getTGFDINValor(cabVO.asBigDecimal("NUNOTA"),BigDecimalUtil.ZERO_VALUE,6)
					+ ComercialUtils.getTGFDINValor(cabVO.asBigDecimal("NUNOTA"),BigDecimalUtil.ZERO_VALUE,7);
			env.putVariable("tottributos",StringUtils.formatNumeric("#####,##0.00",totTributos));
		}

		// The purchase-pricing parameters load only for TIPMOV found in "C-O", matching
		// variaveisCustoCompra's condition.
		if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1)
		{
			taxaFinCpa = (BigDecimal) br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("taxa.fin.calculo.preco.venda");
			taxaJuro = (BigDecimal) br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("taxa.juro.deflacao");
			percCusFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");
		}

	}

	/**
	 * Shows the accumulated average tax load and its share of the products value, where products =
	 * SUM(VLRTOT) − SUM(VLRDESC) over item rows. For example, tax 150 on products 1000 gives 15
	 * percent. Products equal to zero fall back to VLRNOTA, and a zero VLRNOTA leaves the
	 * percentage at 0.
	 */
	private void variaveisImpCabecalho() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal vlrProdutos = BigDecimal.ZERO;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTotIte = new NativeSql(jdbc);

			queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
			queTotIte.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			rset = queTotIte.executeQuery();

			if (rset.next())
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE")).subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")));
		} finally {
			// closeResultSet and the static closeSession run even when the query fails; both are
			// called with whatever was opened, possibly null.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		double totTributos = vlrTotTribCab;
		double percTotalTrib = 0;
		double total = vlrProdutos.compareTo(BigDecimal.ZERO) == 0 ? cabVO.asDouble("VLRNOTA") : vlrProdutos.doubleValue();

		if (cabVO.asDouble("VLRNOTA") != 0)
			percTotalTrib = (totTributos / total) * 100;

		env.putVariable("tottributos", new StringBuilder(String.valueOf(StringUtils.formatNumeric("#####,##0.00", totTributos))).append(" (").append(StringUtils.formatNumeric("#####,##0.00", percTotalTrib)).append("% )").toString());
	}

	private void variaveisClasseIpi() throws Exception {
		// vclasN are 60-wide lines of four classes each. vclas<width>N are lines of the configured
		// width; for example, width 30 yields names vclas301..vclas309.
		int tamVclas = ((BigDecimal) MGECoreParameter.getParameter("tamanho.variavel.vclas")).intValue();

		for (int n = 1; n <= 4; n++)
			env.putVariable("vclas" + n, StringUtils.padr("", 60));

		for (int n = 1; n <= 9; n++)
			env.putVariable("vclas" + tamVclas + n, StringUtils.padr("", tamVclas));

		// Both sets are blanked before this check, so they exist when loading is off or no product
		// has an IPI code.
		if (pTextPlain.getCarregaClasseIpi()) {
			JdbcWrapper jdbc = null;

			try {

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT DISTINCT I.CODIPI, I.CODFISIPI");
				buf.append(" FROM TGFITE ITE, TGFIPI I, TGFPRO P");
				buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
				buf.append(" AND ITE.CODPROD = P.CODPROD");
				buf.append(" AND P.CODIPI = I.CODIPI");
				buf.append(" AND P.CODIPI > 0");

				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

				ResultSet rset = sql.executeQuery(buf);
				StringBuffer bufClass = new StringBuffer();
				StringBuffer bufClass4 = new StringBuffer();

				int k = 1;
				int j = 1;
				int i = 0;
				boolean hasRegister = rset.next();

				while (hasRegister) {

					String codFisIpi = rset.getString("CODFISIPI");
					// Each entry is "CODIPI-" plus the masked fiscal code and a space, appended to
					// both line buffers.
					bufClass4.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					bufClass.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					hasRegister = rset.next();

					// "vclasN" holds four classes per line
					if (++i == 4 || !hasRegister) {
						// Written when four entries have gathered or the rows end; the counter
						// resets for the next line.
						env.putVariable("vclas" + (j), StringUtils.padr(bufClass4.toString(), 60));
						j++;
						bufClass4 = new StringBuffer();
						i = 0;
					}

					// "vclas<tam>N" breaks the line once it exceeds the configured size
					if ((tamVclas >= 14 && bufClass.toString().length() > tamVclas) || !hasRegister) {
						// With a width below 14, lines are written only when the rows end, so all
						// classes go into a single variable.
						env.putVariable("vclas" + tamVclas + (k), StringUtils.padr(bufClass.toString(), tamVclas));
						k++;
						bufClass = new StringBuffer();
					}

				}

			} finally {
				if (jdbc != null)
					jdbc.closeSession();
			}

		}
	}

	/**
	 * Hands the first row to the event's processor under nameSpace. With no row the namespace is
	 * left as it was, so the previous row's values remain.
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace, TextPlainProcessor.MacroIterateEvent event) throws Exception {

		JdbcWrapper jdbcWrapper = null;

		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);

			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();

			if (rset.next()) {
				event.getProcessor().updateEnviromentVar(nameSpace, rset);
			}

			if (rset != null) {
				rset.close();
			}

		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Like the event overload but stores the first row in env, where it stays for the whole print.
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace) throws Exception {

		JdbcWrapper jdbcWrapper = null;

		try {

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);

			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();

			if (rset.next()) {
				env.putVariable(nameSpace, rset);
			}

			if (rset != null) {
				rset.close();
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void variaveisConhecimentoFrete() throws Exception {

		// Slots 01..12 start blank, so templates can print up to twelve freight documents without
		// gaps.
		for (int i = 1; i <= 12; i++) {
			addVariaveisConhecimentoFreteEmBranco(i);
		}

		FinderWrapper finder = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<?> ncfretes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		int pos = 0;
		String sufixo = "";
		for (Iterator<?> ite = ncfretes.iterator(); ite.hasNext();) {
			pos++;
			sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);

			// On the 13th document, slots 13..24 are blanked first, before it fills slot 13.
			// Documents past 24 get variables but no blank defaults.
			if (pos == 13) {
				for (int i = pos; i <= 24; i++) {
					addVariaveisConhecimentoFreteEmBranco(i);
				}
			}

			DynamicVO ncfretesVO = (DynamicVO) ite.next();
			// The suffix is the two-digit position, for example "03"; the number is zero-filled to
			// six digits.
			env.putVariable("ctnum" + sufixo, StringUtils.stringZero(ncfretesVO.asInt("NUMERO"), 6));
			env.putVariable("ctdat" + sufixo, TimeUtils.formataDDMMYYYY(ncfretesVO.asTimestamp("DTEMISSAO")));
			env.putVariable("ctser" + sufixo, ncfretesVO.asString("SERIE"));
			env.putVariable("ctvlr" + sufixo, StringUtils.formatNumeric("###,###,##0.00", ncfretesVO.asDouble("VLRNOTA")));
		}
	}

	private void addVariaveisConhecimentoFreteEmBranco(int index) throws Exception {

		String sufixo = StringUtils.stringZero(Integer.valueOf(index), 2);
		env.putVariable("ctnum" + sufixo, StringUtils.padr("", 6));
		env.putVariable("ctdat" + sufixo, VAZIO_10);
		env.putVariable("ctser" + sufixo, "");
		env.putVariable("ctvlr" + sufixo, VAZIO_14);

	}

	private void variaveisContato() throws Exception {
		// Called only when CODCONTATO is non-zero; variaveisContatoDefault covers the other case.
		DynamicVO contatoVO = cabVO.asDymamicVO("Contato");

		env.putVariable("codcontat", StringUtils.padr(cabVO.asBigDecimalOrZero("CODCONTATO"), 20));
		env.putVariable("contat", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("nomcont", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("apecont", StringUtils.padr(contatoVO.asString("APELIDO"), 15));
		env.putVariable("telcont", StringUtils.formataTelefone(contatoVO.asString("TELEFONE")));
		env.putVariable("faxcont", StringUtils.formataTelefone(contatoVO.asString("FAX")));
		env.putVariable("cargo", StringUtils.padr(contatoVO.asString("CARGO"), 20));
		env.putVariable("emailcont", StringUtils.padr(contatoVO.asString("EMAIL"), 20));
		/*------------------------------
		 * DADOS DO ENDERECO DO CONTATO -----------------------------
		 */
		env.putVariable("enderecont", formataEndereco(contatoVO.asString("Endereco.TIPO"), contatoVO.asString("Endereco.NOMEEND"), contatoVO.asString("NUMEND"), contatoVO.asString("COMPLEMENTO")));
		env.putVariable("baicont", StringUtils.padr(contatoVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cidadecont", StringUtils.padr(contatoVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estadocont", StringUtils.padr(contatoVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("cepcont", StringUtils.formataCep(contatoVO.asString("CEP")));
	}

	private void variaveisContrato() throws Exception {
		// Months between contract date and DTNEG, or two spaces when there is no contract or date.
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asTimestamp("Contrato.DTCONTRATO") != null)
			env.putVariable("ctrmeses", Long.valueOf(TimeUtils.getDifferenceInMonths(cabVO.asTimestamp("Contrato.DTCONTRATO"), cabVO.asTimestamp("DTNEG"))));
		else
			env.putVariable("ctrmeses", "  ");

		// Clause slots are blanked first and filled only when the note has a contract with clause
		// text.
		clearObservacao("ctrclaus");

		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asString("Contrato.CLAUSCONTRATO") != null)
			addObservacao(cabVO.asString("Contrato.CLAUSCONTRATO"), "ctrclaus");
	}

	private void variaveisControle(ResultSet rsItem, Map<String, Object> campoItem) throws Exception {

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });

		// Only for grouped printing of products whose TIPCONTEST is "S" and whose LISCONTEST lists
		// control values separated by CRLF.
		if (agrupaProduto && "S".equals(produtoVO.asString("TIPCONTEST"))) {
			if (produtoVO.asString("LISCONTEST") == null)
				return;

			String[] lisContest = produtoVO.asString("LISCONTEST").split("\r\n");
			StringBuffer bufTitControle = new StringBuffer();
			StringBuffer bufQtdControle = new StringBuffer();

			for (int i = 0; i < lisContest.length; i++) {
				// Titles are the first three characters of each control, left-padded to 3, with
				// each quantity under it. The list "P\r\nM\r\nGG" gives "  P   M  GG ". The padded
				// text is then cut to 40 and 44 columns.
				int tamContest = lisContest[i].length() >= 3 ? 3 : lisContest[i].length();
				bufTitControle.append(StringUtils.padl(lisContest[i].substring(0, tamContest), 3)).append(" ");
				bufQtdControle.append(StringUtils.formatNumeric("###", getQuantidadeControle(rsItem, lisContest[i]))).append(" ");
			}

			campoItem.put("vtitcont01", StringUtils.padr(bufTitControle.toString(), 40).substring(0, 40));
			campoItem.put("vtitcont44", StringUtils.padr(bufTitControle.toString(), 44).substring(0, 44));
			campoItem.put("vqtdcont01", StringUtils.padr(bufQtdControle.toString(), 40).substring(0, 40));
			campoItem.put("vqtdcont44", StringUtils.padr(bufQtdControle.toString(), 44).substring(0, 44));
		}
	}

    private void variaveisCustoCompra(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totalItem) throws Exception
    {
        // A price table is found for the company, partner, seller, negotiation type, local and
        // date. Without one the table price is 0, which also leaves vlrLur at 0.
        BigDecimal nuTab = (ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimalOrZero("CODEMP"), cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODVEND"),
            cabVO.asBigDecimalOrZero("CODTIPVENDA"), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")), cabVO.asTimestamp("DTNEG")));
        
        BigDecimal precoTabela;
        if (nuTab == null)
        {
            precoTabela = BigDecimal.ZERO;
        }
        else
        {
            precoTabela = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")),
                cabVO.asTimestamp("DTNEG"), rsItem.getString("CONTROLE")));
        }

        // Also adds the row's cost to TotalItem.totcus, even though only purchase notes call this.
        BigDecimal cusGerencial = variaveisCustoGerencial(campoItem, rsItem, totalItem);

        DadosAliquota dadosAliquota = getAliquota(rsItem);
        // Output ICMS rate after base reduction. Rate 18 with a 20% reduction gives 18 × (1 − 0.2)
        // = 14.4.
        BigDecimal icmsSaida = dadosAliquota.aliq.multiply(BigDecimalUtil.valueOf(1L).subtract(dadosAliquota.redBase.divide(BigDecimalUtil.valueOf(100L), mathCtx)));
        BigDecimal prazoMedio = BigDecimalUtil.valueOf(ComercialUtils.prazoMedio(cabVO, EntityFacadeFactory.getDWFFacade()));
        // Interest over the mean term in 30-day units. Rate 2 with a term of 60 days gives 2 × 2 =
        // 4.
        BigDecimal taxaDef = taxaJuro.multiply(prazoMedio.divide(BigDecimalUtil.valueOf(30L), mathCtx));
        BigDecimal vlrSug = BigDecimalUtil.ZERO_VALUE;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

        // Rows with substitution leave icmsSaida out of the divisor. Any arithmetic failure is
        // swallowed, so vlrSug stays 0.
        try
        {
            if (rsItem.getDouble("VLRSUBST") > 0)
            {
                vlrSug = BigDecimalUtil.getRounded(
                    cusGerencial.divide(BigDecimal.valueOf(-1L).subtract(percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")).divide(BigDecimal.valueOf(100L), mathCtx)), mathCtx).multiply(
                        BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L), mathCtx))), 2);
            }
            else
            {
                vlrSug = BigDecimalUtil.getRounded(cusGerencial
                    .divide(BigDecimal.valueOf(-1L).subtract(icmsSaida.add(percCusFixo.add(produtoVO.asBigDecimalOrZero("MARGLUCRO")).divide(BigDecimal.valueOf(100L), mathCtx))), mathCtx).multiply(
                        BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L), mathCtx))),2);
            }
        }
        catch (Exception e)
        {
        }

        // Computed only when the table price is non-zero, so the division by the price cannot
        // fail.
        BigDecimal vlrLur = BigDecimalUtil.ZERO_VALUE;
        if (precoTabela.doubleValue() != 0)
        {
            vlrLur = BigDecimalUtil.getRounded(
                BigDecimal.valueOf(1L).subtract(cusGerencial.divide(precoTabela.divide(BigDecimal.valueOf(1L).add(taxaFinCpa.divide(BigDecimal.valueOf(100L))), mathCtx), mathCtx)).subtract(percCusFixo.add(icmsSaida)),2);
        }

        campoItem.put("vtab01", StringUtils.formatNumeric("#####,##0.00", precoTabela));
        campoItem.put("vsug01", StringUtils.formatNumeric("#####,##0.00", vlrSug));
        campoItem.put("vlur01", StringUtils.formatNumeric("#####,##0.00", vlrLur));
        campoItem.put("taxfin",StringUtils.formatNumeric("##0.00", taxaDef));
        campoItem.put("icmsai", StringUtils.formatNumeric("##0.00", icmsSaida));

        // vtas01 needs a positive vlrSug; otherwise it prints a single space.
        if (vlrSug.doubleValue() > 0)
        {
            campoItem.put("vtas01", StringUtils.formatNumeric("##0.00", BigDecimalUtil.getRounded(BigDecimal.valueOf(1L).subtract(precoTabela.divide(vlrSug, mathCtx)).multiply(BigDecimal.valueOf(100L)),2)));
        }
        else
        {
            campoItem.put("vtas01", " ");
        }
    }

    /**
     * Reads CUSGER from the most recent cost row dated no later than getDataAtualizacaoCusto. The
     * query keys default to company 1, local 0 and control " " unless the matching per-company,
     * per-local or per-control option is on. The value is returned and also added, times the
     * quantity, to totcus.
     */
    private BigDecimal variaveisCustoGerencial(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception
    {
        BigDecimal custoGerencial = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        try
        {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT *");
            buf.append(" FROM TGFCUS CUS");
            buf.append(" WHERE CUS.CODPROD = :CODPROD");
            buf.append(" AND CUS.CODEMP = :CODEMP");
            buf.append(" AND CUS.CODLOCAL = :CODLOCAL");
            buf.append(" AND CUS.CONTROLE = :CONTROLE");
            buf.append(" AND CUS.DTATUAL <= :DTATUAL");
            buf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
            buf.append(" FROM TGFCUS CN");
            buf.append(" WHERE CN.CODPROD = :CODPROD");
            buf.append(" AND CN.CODEMP = :CODEMP");
            buf.append(" AND CN.CODLOCAL = :CODLOCAL");
            buf.append(" AND CN.CONTROLE = :CONTROLE");
            buf.append(" AND CN.DTATUAL <= :DTATUAL)");

            BigDecimal codEmpresaCusto = BigDecimalUtil.valueOf(1L);            
            if (ehCustoPorEmpresa)
            	codEmpresaCusto = cabVO.asBigDecimalOrZero("CODEMP");
            
            sql.setNamedParameter("CODEMP", codEmpresaCusto);
            sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
            BigDecimal codLocal = BigDecimalUtil.ZERO_VALUE;
            if (usaLocalCusto)
            {
                codLocal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"));
            }

            sql.setNamedParameter("CODLOCAL", codLocal);

            String controle;
            
            // An empty or null control falls back to " ", the same as when control costing is off.
            if (usaControleCusto && (!StringUtils.getNullAsEmpty(rsItem.getString("CONTROLE")).equals("")))
            {
                controle = rsItem.getString("CONTROLE");
            }
            else
            {
                controle = " ";
            }
            sql.setNamedParameter("CONTROLE", controle);

            sql.setNamedParameter("DTATUAL", getDataAtualizacaoCusto());

            ResultSet rset = sql.executeQuery(buf);

            if (rset.next())
            {
                custoGerencial = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CUSGER"));
            }

            // The cost mask decimals come from a parameter. For example, 2 gives "#####,##0.00"
            // and 0 gives "#####,##0".
            int decCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
            String mascDecCusto;
            if (decCusto == 0)
            {
                mascDecCusto = "";
            } else
            {
                StringBuilder stringBuffer = new StringBuilder().append(".");
                stringBuffer.append(StringUtils.stringZero("0", decCusto));
                mascDecCusto = stringBuffer.toString();
            }            

            BigDecimal custoGerProduto = custoGerencial.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")));

            // Cost prints only for TIPMOV found in "C,O" with the cost option on; otherwise both
            // variables show zero in the same mask.
            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1 && pTextPlain.getCarregaCusto())
            {
                String strCustoProduto = "#####,##0".concat(mascDecCusto);
                campoItem.put("tcus01", StringUtils.formatNumeric(strCustoProduto, custoGerProduto));

                String strCusto = "#####,##0".concat(mascDecCusto);
                campoItem.put("vcus01", StringUtils.formatNumeric(strCusto, custoGerencial));
            }
            else
            {
                String strCustoProduto = "#####,##0".concat(mascDecCusto);
                campoItem.put("tcus01", StringUtils.formatNumeric(strCustoProduto, "0"));

                String strCusto = "#####,##0".concat(mascDecCusto);
                campoItem.put("vcus01", StringUtils.formatNumeric(strCusto, "0"));
            }

            totItem.totcus = totItem.totcus.add(custoGerProduto);
        }
        finally
        {
            if (jdbc != null)
            {
                jdbc.closeSession();
            }
        }
        return custoGerencial;
    }

    private void variaveisDescontoItem() throws Exception
    {
        BigDecimal descServico = BigDecimalUtil.ZERO_VALUE;
        BigDecimal descProduto = BigDecimalUtil.ZERO_VALUE;

        // Sums item discounts, excluding USOPROD 'D' rows, into services ('S') and everything
        // else. When the option is off both print as zero.
        if (pTextPlain.getCarregaDescontoItem())
        {
            JdbcWrapper jdbc = null;
            try
            {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT USOPROD, SUM(VLRDESC) AS VLRDESC");
                buf.append(" FROM TGFITE");
                buf.append(" WHERE NUNOTA = :NUNOTA");
                buf.append(" AND SEQUENCIA > 0");
                buf.append(" AND USOPROD <> 'D'");
                buf.append(" GROUP BY USOPROD");

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

                ResultSet rset = sql.executeQuery(buf);
                while (rset.next())
                {
                    if ("S".equals(rset.getString("USOPROD")))
                    {
                        descServico = descServico.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                    else
                    {
                        descProduto = descProduto.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
                    }
                }

                env.putVariable("desiteprod", StringUtils.formatNumeric("#####,##0.00", descProduto));
                env.putVariable("desiteserv", StringUtils.formatNumeric("#####,##0.00", descServico));
            }
            finally
            {
                if (jdbc != null)
                {
                    jdbc.closeSession();
                }
            }
        }
        else
        {
            env.putVariable("desiteprod", StringUtils.formatNumeric("#####,##0.00", descProduto));
            env.putVariable("desiteserv", StringUtils.formatNumeric("#####,##0.00", descServico));
        }
    }

    private void variaveisDistancia() throws Exception
    {
        double distancia = 0.0D;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT DISTANCIA");
            buf.append(" FROM TSIDIS DIS");
            buf.append(" , TSIEMP EMP");
            buf.append(" WHERE DIS.CODPARCORIG = EMP.CODPARC");
            buf.append(" AND DIS.CODPARCDEST = :CODPARC");
            buf.append(" AND EMP.CODEMP = :CODEMP");
            sql.setNamedParameter("CODPARC", cabVO.asBigDecimalOrZero("CODPARC"));
            sql.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));

            ResultSet rset = sql.executeQuery(buf);

            if (rset.next())
            {
                distancia = rset.getDouble("DISTANCIA");
            }

            env.putVariable("distancia", StringUtils.formatNumeric("###0.00", Double.valueOf(distancia)));

        }
        finally
        {
            if (jdbc != null)
            {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Fills the partner-style variables for sufixo from a company record, so transfers and
     * company-owned vehicles print the company as counterpart. The receiving and delivery
     * variables go through formataDadosEndereco with the blank as default.
     */
    private void variaveisEmpresaDestino(int codEmp, String sufixo) throws Exception
    {
        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", BigDecimal.valueOf(codEmp));

        env.putVariable("codcli" + sufixo, StringUtils.padr(String.valueOf(codEmp), 6));
        env.putVariable("nomcli" + sufixo, StringUtils.padr(empVO.asString("NOMEFANTASIA"), 36));
        env.putVariable("razcli" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("razcli4" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 40));
        env.putVariable("emailc" + sufixo, StringUtils.padr(empVO.asString("EMAIL"), 40));
        env.putVariable("loctra" + sufixo, StringUtils.padr(empVO.asString("RAZAOSOCIAL"), 36));
        env.putVariable("contat" + sufixo, VAZIO_20);

        env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(empVO.asString("CGC")));
        env.putVariable("insest" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("insjur" + sufixo, StringUtils.padr(empVO.asString("INSCESTAD"), 16));
        env.putVariable("identi" + sufixo, VAZIO_16);

        env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(empVO.asString("TELEFONE")));
        env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(empVO.asString("FAX")));

        env.putVariable("codsuf" + sufixo, VAZIO_11);

        env.putVariable("endcli" + sufixo, formataEndereco(empVO.asString("Endereco.TIPO"), empVO.asString("Endereco.NOMEEND"), empVO.asString("NUMEND"), empVO.asString("COMPLEMENTO")));
        env.putVariable("cidcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
        env.putVariable("estcli" + sufixo, StringUtils.padr(empVO.asString("Cidade.UnidadeFederativa.UF"), 2));
        env.putVariable("baicli" + sufixo, StringUtils.padr(empVO.asString("Bairro.NOMEBAI"), 20));
        env.putVariable("cepcli" + sufixo, StringUtils.formataCep(empVO.asString("CEP")));

        env.putVariable("endrec" + sufixo, formataDadosEndereco("endrec" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidrec" + sufixo, VAZIO_20));
        env.putVariable("estrec" + sufixo, formataDadosEndereco("estrec" + sufixo, VAZIO_02));
        env.putVariable("bairec" + sufixo, formataDadosEndereco("bairec" + sufixo, VAZIO_20));
        env.putVariable("ceprec" + sufixo, formataDadosEndereco("ceprec" + sufixo, VAZIO_10));

        env.putVariable("endent" + sufixo, formataDadosEndereco("endent" + sufixo, ENDERECO_VAZIO));
        env.putVariable("cident" + sufixo, formataDadosEndereco("cident" + sufixo, VAZIO_20));
        env.putVariable("estent" + sufixo, formataDadosEndereco("estent" + sufixo, VAZIO_02));
        env.putVariable("baient" + sufixo, formataDadosEndereco("baient" + sufixo, VAZIO_20));
        env.putVariable("cepent" + sufixo, formataDadosEndereco("cepent" + sufixo, VAZIO_10));

        env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));
    }

	private void variaveisEstoque(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		// When the stock option is on but no stock row matches, vbar01 and vdvl01 stay unset for
		// this row instead of blank.
		if (this.pTextPlain.getCarregaEstoque()) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT CODBARRA, DTVAL");
				buf.append(" FROM TGFEST");
				buf.append(" WHERE CODEMP = :CODEMP");
				buf.append(" AND CODPROD = :CODPROD");
				buf.append(" AND CODLOCAL = :CODLOCAL");
				buf.append(" AND CONTROLE = :CONTROLE");
				sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
				sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
				sql.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
				sql.setNamedParameter("CONTROLE", rsItem.getString("CONTROLE"));
				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()) {
					campoItem.put("vbar01", StringUtils.padr(rset.getString("CODBARRA"), 25));
					campoItem.put("vdvl01", TimeUtils.formataDDMMYYYY(rset.getString("DTVAL")));
				}
			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		} else {
			campoItem.put("vbar01", StringUtils.padr("", 25));
			campoItem.put("vdvl01", "  /  /    ");
		}

	}

	private void variaveisExecutanteItens(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		// Works only with the executante option. A seller or executor code of 0 leaves the blank
		// values set below, so the row keys always exist when the option is on.
		int codVendItem = rsItem.getInt("CODVEND");
		int codExecItem = rsItem.getInt("CODEXEC");
		boolean vendedorVazio = true;
		boolean executanteVazio = true;
		if (this.pTextPlain.getExecutante()) {
			if (codVendItem > 0) {
				vendedorVazio = false;
				DynamicVO vendVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
						new Object[] { rsItem.getBigDecimal("CODVEND") });
				campoItem.put("codven", StringUtils.padl(Integer.valueOf(vendVO.asInt("CODVEND")), 3));
				campoItem.put("apelid", StringUtils.padr(vendVO.asString("APELIDO"), 15));
				String sufixo = "ven";
				campoItem.put(new StringBuilder("nom").append(sufixo).toString(),
						StringUtils.padr(vendVO.asString("Parceiro.NOMEPARC"), 36));

				campoItem.put(new StringBuilder("email").append(sufixo).toString(),
						StringUtils.padr(vendVO.asString("Parceiro.EMAIL"), 40));

				campoItem.put(new StringBuilder("cgccpf").append(sufixo).toString(),
						StringUtils.formataCgcCpf(vendVO.asString("Parceiro.CGC_CPF")));

				campoItem.put(new StringBuilder("telven").append(sufixo).toString(),
						StringUtils.formataTelefone(vendVO.asString("Parceiro.TELEFONE")));
			}

			if (codExecItem > 0) {
				executanteVazio = false;
				campoItem.put("codexe", StringUtils.padl(Integer.valueOf(rsItem.getInt("CODEXEC")), 3));
				DynamicVO execVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
						new Object[] { rsItem.getBigDecimal("CODEXEC") });
				campoItem.put("execut", StringUtils.padr(execVO.asString("APELIDO"), 15));
			}

			if (vendedorVazio) {
				campoItem.put("codven", StringUtils.padl("", 3));
				campoItem.put("apelid", VAZIO_15);
				String sufixo = "ven";
				campoItem.put(new StringBuilder("nom").append(sufixo).toString(), VAZIO_36);

				campoItem.put(new StringBuilder("email").append(sufixo).toString(), VAZIO_40);

				campoItem.put(new StringBuilder("cgccpf").append(sufixo).toString(), VAZIO_14);

				campoItem.put(new StringBuilder("telven").append(sufixo).toString(), VAZIO_12);
			}

			if (executanteVazio) {
				campoItem.put("codexe", StringUtils.padl("", 3));
				campoItem.put("execut", VAZIO_15);
			}
		}

	}

	private void variaveisFinanceiro() throws Exception {
		DynamicVO finVO;
		int nuNotaFin = this.cabVO.asInt("NUNOTA");
		if (topImpressaoCupomFiscal == this.cabVO.asInt("CODTIPOPER")) {
			nuNotaFin = getNotaOrigem();
			if (nuNotaFin == -1) {
				nuNotaFin = this.cabVO.asInt("NUNOTA");
			}
		}

		// Selects the note's financial rows with no DESDOBDUPL, and only those with a positive
		// NUFIN when the pending option is set.
		StringBuffer buf = new StringBuffer();
		buf.append(" this.NUNOTA = ?");
		buf.append(" AND (this.DESDOBDUPL IS NULL)");
		if (this.pTextPlain.getFinanceiroPendente()) {
			buf.append(" AND this.NUFIN > 0");
		}

		// A template value of 0 means 24 slots, all blanked before any financial row is written.
		int qtdParcFin = this.pTextPlain.getQtdParcFin() == 0 ? 24 : this.pTextPlain.getQtdParcFin();

		int i;
		for (i = 1; i <= qtdParcFin; ++i) {
			this.addFinanceiroLimpo(i);
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", buf.toString(),
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") });
		// Ordered by company then due date, so the installment index follows the due-date order.
		finder.setOrderBy("this.CODEMP, this.DTVENC");
		i = 1;
		double encinc = 0.0D;
		double encext = 0.0D;
		double encfin = 0.0D;
		StringBuffer bufPrazos = new StringBuffer();
		Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ++i) {
			finVO = (DynamicVO) ite.next();
			this.addFinanceiro(i, finVO);
			// TIPJURO "1" adds interest to encinc. Any other type adds to encext and records the
			// days from DTNEG to the due date.
			if ("1".equals(finVO.asString("TIPJURO"))) {
				encinc += finVO.asDouble("VLRJURO");
			} else {
				encext += finVO.asDouble("VLRJURO");
				bufPrazos.append(new StringBuilder(String.valueOf(
						TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), this.cabVO.asTimestamp("DTNEG"))))
								.append("\\").toString());
			}
		}

		// Days are joined by backslashes and the trailing one is removed: due dates 30 and 60 days
		// out give "30\60".
		if (bufPrazos.length() > 0) {
			this.env.putVariable("qtddia",
					bufPrazos.toString().lastIndexOf("\\") == bufPrazos.toString().length() - 1
							? bufPrazos.toString().substring(0, bufPrazos.toString().length() - 1)
							: bufPrazos.toString());
		} else {
			this.env.putVariable("qtddia", "");
		}

		this.env.putVariable("encfre",
				StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encfin + this.cabVO.asDouble("VLRFRETE"))));
		this.env.putVariable("encinc", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encinc)));
		this.env.putVariable("encext", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encext)));
		this.env.putVariable("encfin", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encfin)));
		// The amount in words is padded with '#' to 250 characters, so the fixed substrings below
		// always have enough characters.
		String valorNotaEx = StringUtils.padr(
				PrintModelFunctions.extenso(this.cabVO.asBigDecimalOrZero("VLRNOTA")), 250, "#");
		this.env.putVariable("extenso", valorNotaEx);
		this.env.putVariable("extensoL1", valorNotaEx.substring(0, 65));
		this.env.putVariable("extensoL2", valorNotaEx.substring(66, 70));
	}

	private void variaveisIPI(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		BigDecimal perIpi = BigDecimalUtil.ZERO_VALUE;
		// IPI rate from the row: 50 over a base of 500 gives 10.00. A zero base leaves 0 and
		// prints vpii01 as three spaces.
		if (rsItem.getDouble("BASEIPI") != 0.0D) {
			perIpi = BigDecimalUtil
					.getRounded((BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")))
							.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEIPI")), mathCtx)
							.multiply(BigDecimalUtil.valueOf(100L)), 2);
		}

		campoItem.put("vpip01", StringUtils.formatNumeric("#0.00", perIpi));
		if (perIpi.doubleValue() != 0.0D) {
			campoItem.put("vpii01",
					new StringBuilder(String.valueOf(StringUtils.formatNumeric("##", perIpi))).append("%").toString());
		} else {
			campoItem.put("vpii01", "   ");
		}

		campoItem.put("vipi01", StringUtils.formatNumeric("#####,##0.00",
				BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))));

		try {
			// Any FinderException from this lookup skips the remaining fields, as the catch below
			// notes.
			BigDecimal codIpi = getCodIpi(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			DynamicVO ipiVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
					new Object[] { codIpi });
			campoItem.put("vcip01", StringUtils.padl(codIpi, 3));
			campoItem.put("vcfi01",
					MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"),
							StringUtils.getEmptyAsNull(ipiVO.asString("CODFISIPI")) == null ? "0"
									: ipiVO.asString("CODFISIPI")));
			campoItem.put("vcf201", StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
			campoItem.put("vpif01",
					new StringBuilder(
							String.valueOf(StringUtils.stringZero(ipiVO.asBigDecimalOrZero("PERCENTUAL"), 2)))
									.append("%").toString());
			this.variaveisNCM(campoItem, StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
		} catch (FinderException e) {
			// no IPI rate registered: the IPI fields stay unset
		}

	}

	private void variaveisImpostosTotais(Aliquota[] aliquotaItem, TotalItem totalItem) throws Exception {
		int i;
		// When bucket 1 carries a rate, the bucket bases and values are rescaled so they add up to
		// the header BASEICMS/VLRICMS. Otherwise bucket 0 simply takes the header totals.
		if (aliquotaItem[1].aliquota.doubleValue() != 0.0D) {
			BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;

			for (i = 0; i < 10; ++i) {
				baseICMS = baseICMS.add(aliquotaItem[i].baseICMS);
				vlrICMS = vlrICMS.add(aliquotaItem[i].vlrICMS);
			}

			BigDecimal baseICMSDif = BigDecimalUtil.ZERO_VALUE;
			if (baseICMS.doubleValue() != this.cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()) {
				for (i = 0; i < 10; ++i) {
					// Each bucket gets its share of the header total, rounded to 2 places. Buckets
					// of 600 and 400 against a header of 1010 become 606 and 404.
					aliquotaItem[i].baseICMS = BigDecimalUtil
							.getRounded((aliquotaItem[i].baseICMS.divide(baseICMS, mathCtx))
									.multiply(this.cabVO.asBigDecimalOrZero("BASEICMS")), 2);
					baseICMSDif = baseICMSDif.add(aliquotaItem[i].baseICMS);
				}

				// Any rounding difference left after rescaling is added to bucket 0, so the
				// buckets sum exactly to the header.
				if (baseICMSDif.doubleValue() != this.cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()) {
					aliquotaItem[0].baseICMS = aliquotaItem[0].baseICMS.subtract(baseICMSDif)
							.add(this.cabVO.asBigDecimalOrZero("BASEICMS"));
				}
			}

			BigDecimal vlrICMSDif = BigDecimalUtil.ZERO_VALUE;
			if (vlrICMS.doubleValue() != this.cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()) {
				for (i = 0; i < 10; ++i) {
					aliquotaItem[i].vlrICMS = BigDecimalUtil
							.getRounded((aliquotaItem[i].vlrICMS.divide(vlrICMS, mathCtx))
									.multiply(this.cabVO.asBigDecimalOrZero("VLRICMS")), 2);
					vlrICMSDif = vlrICMSDif.add(aliquotaItem[i].vlrICMS);
				}

				if (vlrICMSDif.doubleValue() != this.cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()) {
					aliquotaItem[0].vlrICMS = aliquotaItem[0].vlrICMS.subtract(vlrICMSDif)
							.add(this.cabVO.asBigDecimalOrZero("VLRICMS"));
				}
			}
		} else {
			aliquotaItem[0].baseICMS = this.cabVO.asBigDecimalOrZero("BASEICMS");
			aliquotaItem[0].vlrICMS = this.cabVO.asBigDecimalOrZero("VLRICMS");
		}

		String sufixo;
		// Buckets print as suffixes 0..9. vapr is "*" for buckets with substitution.
		for (i = 0; i < 10; ++i) {
			sufixo = "vali";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("#0", aliquotaItem[i].aliquota));
			sufixo = "vapr";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					aliquotaItem[i].temSubst ? "*" : "");
			sufixo = "vbas";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("###,###,##0.00", aliquotaItem[i].baseICMS));

			sufixo = "vvic";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("#####,##0.00", aliquotaItem[i].vlrICMS));
		}

		// pesbou adds VLROUTROS to the gross weight. peslou scales the net weight by the same
		// ratio, so net 80, gross 100 and pesbou 110 give 88.00; it stays zero when either
		// weight's integer part is 0.
		BigDecimal pesbou = totalItem.pesbru.add(this.cabVO.asBigDecimalOrZero("VLROUTROS"));
		this.env.putVariable("pesbou", StringUtils.formatNumeric("###,##0.00", pesbou));
		if (pesbou.doubleValue() > 0.0D && BigDecimalUtil.getValueOrZero(totalItem.pesliq).intValue() > 0
				&& BigDecimalUtil.getValueOrZero(totalItem.pesbru).intValue() > 0) {
			this.env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq
					.divide(totalItem.pesbru, mathCtx).multiply(pesbou)));
		} else {
			this.env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.ZERO_VALUE));
		}

		// Net weight plus the standard box weight per volume: 80 + 0.5 × 4 = 82.00.
		BigDecimal peslcx = totalItem.pesliq
				.add(this.pesoPadraoCaixa.multiply(this.cabVO.asBigDecimalOrZero("QTDVOL")));
		this.env.putVariable("peslcx", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(peslcx, 2)));
		this.env.putVariable("pesbru", StringUtils.formatNumeric("###,##0.00", totalItem.pesbru));
		this.env.putVariable("pesliq", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq));
		// acuqtm is the accumulated converted quantity rounded to whole units; acuqtd is
		// unrounded.
		this.env.putVariable("acuqtm",
				StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(totalItem.acuqtd, 0)));
		this.env.putVariable("acuqtd", StringUtils.formatNumeric("###,##0.00", totalItem.acuqtd));
		this.env.putVariable("subtot", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subtot));
		// subto2 adds both discount totals back to the note value.
		BigDecimal subto2 = this.cabVO.asBigDecimalOrZero("VLRNOTA")
				.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOT"))
				.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
		this.env.putVariable("subto2", StringUtils.formatNumeric("#####,###,##0.00", subto2));
		this.env.putVariable("subliq", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq));
		this.env.putVariable("totite", StringUtils.formatNumeric("#####,###,##0.00",
				totalItem.subliq.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT"))));
		this.env.putVariable("totits", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totSub));
		this.env.putVariable("totser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totser));
		this.env.putVariable("liqser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.liqser));

		// Freight over the net products after the header discount. A failing division prints the
		// "0" form instead.
		try {
			BigDecimal perfre = this.cabVO.asBigDecimalOrZero("VLRFRETE")
					.divide(totalItem.subliq.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx);
			this.env.putVariable("perfre",
					StringUtils.formatNumeric("#0.00%", perfre.multiply(BigDecimal.valueOf(100L))));
		} catch (Exception e) {
			this.env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", "0"));
		}

		this.env.putVariable("totcus", StringUtils.formatNumeric("#0.00%", totalItem.totcus));
	}

	/**
	 * Turns each result row into a map of row variables and stores the list in env under MACRO, an
	 * empty list when there are no rows. It also feeds the shared totals and ICMS buckets. With a
	 * group macro on ITENS, it records where headers and footers fall.
	 */
	private void variaveisItem(ResultSet rsItem, String MACRO, TotalItem totItem, Aliquota[] aliquotaItem) throws Exception {
		int qtdIte = 0;
		Object valorCampoQuebraAnterior = null;

		// Group totals restart for each ITENS load, so they never mix with an earlier macro's
		// rows.
		if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab()) {
			gruQtdNeg = BigDecimal.ZERO;
			gruQtdEnt = BigDecimal.ZERO;
			gruVlrTot = BigDecimal.ZERO;
			gruVlrTotMenosDesc = BigDecimal.ZERO;
			gruVlrLiq = BigDecimal.ZERO;
			gruVlrIPI = BigDecimal.ZERO;
			gruQtdItensAgrup = BigDecimal.ZERO;
		}

		List<Map<String, Object>> linhasItens = new ArrayList<>();
		while (rsItem.next()) {
			Map<String, Object> linhaItem = new HashMap<>();
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

			// The keys nunota and sequencia are read back by the listener and by
			// buildChaveItemGrupo; they are stored as strings, with the sequence left-padded to 6.
			linhaItem.put("nunota", String.valueOf(rsItem.getBigDecimal("NUNOTA")));
			linhaItem.put("sequencia", StringUtils.padl(rsItem.getBigDecimal("SEQUENCIA"), 6));

			variaveisExecutanteItens(linhaItem, rsItem);

			boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);
			if (temSubst) {
				linhaItem.put("obssub", "* Produtos com SUBSTITUIÇÃO TRIBUTÁRIA");
			} else {
				linhaItem.put("obssub", "");
			}

			// These four CODTRIB values mark the note as having a base reduction, which later
			// selects the reduction observation.
			if (rsItem.getInt("CODTRIB") == 20 || rsItem.getInt("CODTRIB") == 70
					|| rsItem.getInt("CODTRIB") == 2 || rsItem.getInt("CODTRIB") == 7) {
				totItem.temRed = true;
			}
			if (getImpostoEmpresa(rsItem, "TIPSUBST").equals("C")) {
				totItem.temIse = true;
			}

			// The rate comes from ALIQICMS when it is non-zero and is zero otherwise.
			BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
			if (rsItem.getDouble("ALIQICMS") != 0) {
				aliquota = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"));
			} else if (rsItem.getDouble("BASEICMS") != 0) {
				aliquota = BigDecimalUtil.getRounded(
						BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS")).divide(
								BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")),mathCtx), 2);
			}

			linhaItem.put("vicm01", StringUtils.formatNumeric("#0", aliquota) + "%");
			linhaItem.put("vicm11", StringUtils.formatNumeric("#0.0", aliquota) + "%");
			linhaItem.put("vicm21", StringUtils.formatNumeric("#0.00", aliquota) + "%");

			boolean achou = false;
			// Bucket accumulation is skipped when the operation's CALCICMS is "A". A row's base
			// and value are added to the first bucket with the same rate and substitution flag.
			if (!"A".equals(cabVO.asString("TipoOperacao.CALCICMS"))) {
				for (int i = 0; i < aliquotaItem.length; i++) {
					if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue())
							&& (temSubst == aliquotaItem[i].temSubst)) {
						achou = true;
						aliquotaItem[i].baseICMS = aliquotaItem[i].baseICMS
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("BASEICMS")));
						aliquotaItem[i].vlrICMS = aliquotaItem[i].vlrICMS
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRICMS")));
						break;
					}
				}

				if (!achou) {
					for (int i = 0; i < aliquotaItem.length; i++) {
						if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue())
								&& (temSubst == aliquotaItem[i].temSubst)) {
							achou = true;
							aliquotaItem[i].aliquota = aliquota;
							aliquotaItem[i].temSubst = temSubst;
							aliquotaItem[i].baseICMS = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("BASEICMS"));
							aliquotaItem[i].vlrICMS = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRICMS"));
							break;
						}
					}
				}
			}

			// Share of the note: row total plus IPI and substitution minus discount, over note
			// value plus header discount. 250 over 1000 gives 0.25. A failure such as a zero
			// divisor prints the placeholder instead.
			try {
				BigDecimal vpno01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRIPI")))
						.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRSUBST")))
						.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRNOTA"))
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESCTOT"))),mathCtx);
				linhaItem.put("vpno01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(vpno01, 2)));
			} catch (Exception igException) {
				linhaItem.put("vpno01", "      %");
			}

			// variaveis de desconto geral
			variveisDescontoGeral(linhaItem, rsItem);

			// variaveis produto
			variaveisProduto(linhaItem, rsItem);

			// variaveis estoque
			variaveisEstoque(linhaItem, rsItem);

			// The product code in several masks and widths, for templates with different column
			// sizes.
			linhaItem.put("vcod01", StringUtils.formatNumeric("####-#",BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));
			linhaItem.put("vcpr01", StringUtils.formatNumeric("#####",BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));
			linhaItem.put("vcd001", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
			linhaItem.put("vcd501", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
			linhaItem.put("vcd601", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 6));
			linhaItem.put("vcd701", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 7));
			linhaItem.put("vcon01", StringUtils.padr(rsItem.getString("CONTROLE"), 11));
			linhaItem.put("varc01", StringUtils.padr(rsItem.getBigDecimal("CODLOCALORIG"), 3));
			linhaItem.put("codProd", rsItem.getBigDecimal("CODPROD"));

			// Local 0 prints blanks without a lookup; otherwise the local's description.
			if(rsItem.getInt("CODLOCALORIG")==0){
				linhaItem.put("vard01", VAZIO_36);
			} else {
				DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"))});
				linhaItem.put("vard01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
			}

			// variaveis locais
			variaveisLocais(linhaItem, rsItem);

			// variaveis volume alternativo
			variaveisVolAlternativo(linhaItem, rsItem, totItem);

			linhaItem.put("vvlr01", StringUtils.formatNumeric(_mVEN, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"))));

			// Net unit price (VLRTOT − VLRDESC)/QTDNEG: (100 − 10)/3 = 30.00. Zero or negative
			// quantities print "" instead of dividing.
			if (rsItem.getDouble("QTDNEG") > 0) {
				linhaItem.put("vvld01", StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx)));

				linhaItem.put("vvl301", StringUtils.formatNumeric("###,###,##0.000", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
						.subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx)));

			} else {
				linhaItem.put("vvld01", "");
				linhaItem.put("vvl301", "");
			}

			linhaItem.put("vtot01", StringUtils.formatNumeric(_mVEN, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 16));
			linhaItem.put("vtod01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));
			linhaItem.put("vvde01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))));

			// variaveis IPI
			variaveisIPI(linhaItem, rsItem);

			// Origin followed by the two-digit tax code: origin "0" with CODTRIB 20 gives "0.20"
			// and "020".
			linhaItem.put("vcti01", new StringBuilder(String.valueOf(produtoVO.asString("ORIGPROD"))).append(".").append(StringUtils.stringZero(rsItem.getInt("CODTRIB"), 2)).toString());
			linhaItem.put("vct201", new StringBuilder(String.valueOf(produtoVO.asString("ORIGPROD"))).append(StringUtils.stringZero(rsItem.getInt("CODTRIB"), 2)).toString());

			linhaItem.put("vqte01", StringUtils.formatNumeric("#####0.000", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDENTREGUE"))));
			
			if (pTextPlain.getCarregaQTC()) {
				linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", getSomaQtdeConferenciaItem(rsItem)));
			} else {
				linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", "0"));
			}
			
			linhaItem.put("cusfix", StringUtils.formatNumeric("##0.00", percCusFixo));
			linhaItem.put("vluc01", StringUtils.formatNumeric("##0.00", produtoVO.asBigDecimalOrZero("MARGLUCRO")));

			if (rsItem.getInt("CODCFO") >= 1000) {
				linhaItem.put("vcfo01", StringUtils.formataCfop("#-###", rsItem.getInt("CODCFO")));
			} else {
				linhaItem.put("vcfo01", StringUtils.formataCfop("##-##", rsItem.getInt("CODCFO")));
			}

			linhaItem.put("vpes01", StringUtils.formatNumeric("###,##0.00", produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpl401", StringUtils.formatNumeric("#####0.0000", produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpb401", StringUtils.formatNumeric("#####0.0000", produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));
			linhaItem.put("vpl501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOLIQ")));
			linhaItem.put("vpb501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOBRUTO")));
			linhaItem.put("vemb01", StringUtils.padl(produtoVO.asBigDecimalOrZero("QTDEMB"), 3));

			// OBSERVACAO is read only without product grouping and only when the query selected
			// it, which findColum checks first.
			String obs = StringUtils.getNullAsEmpty((!agrupaProduto && findColum(rsItem, "OBSERVACAO") ? rsItem.getString("OBSERVACAO") : null));
			addObservacao(obs, "obs", linhaItem);
			addObservacao(obs, "obshtm", linhaItem);

			// Purchase pricing only for TIPMOV found in "C,O", the same types for which the
			// pricing parameters were loaded.
			if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1) {
				variaveisCustoCompra(linhaItem, rsItem, totItem);
			}

			variaveisPedidoItem(linhaItem, rsItem);

			linhaItem.put("vvbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF"))));
			linhaItem.put("vdbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
					.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF")))));

			try {
				// findColumn throws when QTD__CONF is not selected, and the catch then writes ten
				// blanks.
				rsItem.findColumn("QTD__CONF");
				linhaItem.put("vqtdconf01", StringUtils.formatNumeric(_mQTD, rsItem.getObject("QTD__CONF"), 10));
			} catch (Exception e) {
				linhaItem.put("vqtdconf01", VAZIO_10);
			}

			BigDecimal vlrSub = BigDecimalUtil.ZERO_VALUE;
			// Unit value net of per-unit discount and substitution. For example, unit 10, discount
			// 6 and substitution 3 over 3 units give 10 − 2 − 1 = 7, or 21 once multiplied by the
			// quantity below. Failures such as a zero quantity leave 0.
			try {
				BigDecimal descUnit = BigDecimalUtil.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx);
				BigDecimal vlrSubUnit = BigDecimalUtil
						.getValueOrZero((BigDecimal) rsItem.getBigDecimal("VLRSUBST")).divide(
								BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")),mathCtx);
				vlrSub = BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRUNIT").subtract(descUnit).subtract(vlrSubUnit), 2);
			} catch (Exception e) {}

			try {
				// Partner-specific product code and description, keyed by partner, product and 0.
				// Without a record both keys stay unset for the row.
				DynamicVO relParcProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RelacionamentoParceiroProduto", new Object[]{BigDecimalUtil.getValueOrZero(cabVO.asBigDecimalOrZero("CODPARC")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")), BigDecimal.ZERO});
				linhaItem.put("codproparc", StringUtils.padr(relParcProdVO.asString("CODPROPARC"), 40));
				linhaItem.put("descrpropar", StringUtils.padr(relParcProdVO.asString("DESCRPROPARC"), 80));
			} catch (FinderException igE) {}

			linhaItem.put("vncp01",StringUtils.padc(getComposicaoTextil(rsItem),50));
			linhaItem.put("vnsb01",StringUtils.padc(getSimbologiaTextil(rsItem),15));
			linhaItem.put("codtribmuniss01",produtoVO.asString("CODTRIBMUNISS"));
			linhaItem.put("codlst",produtoVO.asBigDecimalOrZero("CODLST"));

			vlrSub = BigDecimalUtil.getRounded(vlrSub.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))), 2);

			// Weights use the raw QTDNEG. Service rows (USOPROD 'S') feed totser/liqser and every
			// other row feeds subtot/subliq, each rounded to 2 places.
			totItem.totSub = totItem.totSub.add(vlrSub);
			totItem.pesliq = totItem.pesliq.add(produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));
			totItem.pesbru = totItem.pesbru.add(produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));
			if ("S".equals(rsItem.getString("USOPROD"))) {
				totItem.totser = totItem.totser.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 2));
				totItem.liqser = totItem.liqser.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
			} else {
				totItem.subtot = totItem.subtot.add(BigDecimalUtil.getRounded((BigDecimal) rsItem.getBigDecimal("VLRTOT"), 2));
				totItem.subliq = totItem.subliq.add(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
			}

			if (pTextPlain.getCarregaControle()) {
				variaveisControle(rsItem, linhaItem);
			}

			// Counts rows of this call only. The first row of each macro call is also copied into
			// env, so a later macro with rows overwrites earlier values. Seller keys are skipped
			// when the header seller governs.
			qtdIte++;
			linhaItem.put("qtdite", StringUtils.formatNumeric("###", qtdIte));

			if (qtdIte == 1) {
				boolean vendedorDoCabecalho = !pTextPlain.getExecutante();

				for (Iterator<?> ite = linhaItem.entrySet().iterator(); ite.hasNext();) {
					Map.Entry<?,?> entry = (Map.Entry<?,?>)ite.next();
					String varName = (String)entry.getKey();
					if ((vendedorDoCabecalho) && (variaveisVendedor.contains(varName))) {
						continue;
					}
					env.putVariable(varName, entry.getValue());
				}
			}

			// Adds this row's average tax load to vlrTotTribCab, or writes the plain per-row tax
			// sum.
			resolveCargaMediaTributaria(rsItem, produtoVO, linhaItem);
			
			if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab()) {
				Object valorCampoQuebra = getValorCampoQuebra(rsItem);
				// A change in the break value marks this row's _BEFORE key and closes the previous
				// row as a footer. The totals are added after this check, so the footer gets only
				// the earlier rows. For example, groups A, A, B: row 2's footer totals rows 1–2.
				if (!valorCampoQuebra.equals(valorCampoQuebraAnterior)) {
					String chaveItem = buildChaveItemGrupo(linhaItem, false);
					infoCabecalhoGrupo.put(chaveItem, Boolean.TRUE);
					if (valorCampoQuebraAnterior != null && !linhasItens.isEmpty()) {
						String chaveItemRodape = buildChaveItemGrupo(linhasItens.get(linhasItens.size() -1), true);
						addVariaveisRodapeGrupo(chaveItemRodape, linhasItens.get(linhasItens.size() -1));
					}

					if (temKitRevenda()) {
						valorCampoQuebraAnterior = false;
					} else {
						valorCampoQuebraAnterior = valorCampoQuebra;
					}
				}

				gruQtdNeg = gruQtdNeg.add(rsItem.getBigDecimal("QTDNEG"));
				gruQtdEnt = gruQtdEnt.add(rsItem.getBigDecimal("QTDENTREGUE"));
				gruVlrTot = gruVlrTot.add(rsItem.getBigDecimal("VLRTOT"));
				gruVlrTotMenosDesc = gruVlrTotMenosDesc.add(rsItem.getBigDecimal("VLRTOT").subtract(rsItem.getBigDecimal("VLRDESC")));
				gruVlrLiq = gruVlrLiq.add(rsItem.getBigDecimal("VLRTOT").add(rsItem.getBigDecimal("VLRIPI").add(rsItem.getBigDecimal("VLRSUBST").subtract(rsItem.getBigDecimal("VLRDESC"))))); 
				gruVlrIPI = gruVlrIPI.add(rsItem.getBigDecimal("VLRIPI"));
				gruQtdItensAgrup = gruQtdItensAgrup.add(BigDecimal.ONE);
			}

			linhasItens.add(linhaItem);
		}

		// Any row from any of the three macros sets the flag; it is never reset within a build.
		if (!linhasItens.isEmpty()) {
			retornouItens = true;
		}

		// The last row of ITENS closes the final group, since no later break triggers its footer.
		if (MACRO.equals("ITENS") && pTextPlain.getTemMacroAgrupCab() && !linhasItens.isEmpty()) {
			Map<String, Object> linhaItem = linhasItens.get(linhasItens.size()-1);
			String chaveItem = buildChaveItemGrupo(linhaItem, true);
			addVariaveisRodapeGrupo(chaveItem, linhaItem);
		}

		env.putVariable(MACRO, linhasItens);
	}

    /**
     * Verifica se o ResultSet possui uma coluna com o rotulo informado.
     */
    private boolean findColum(ResultSet rset, String nomeColuna) throws Exception
    {
        // Labels are compared case-sensitively against JDBC's 1-based column indexes.
        int numColumns = rset.getMetaData().getColumnCount();
        for (int j = 0; j < numColumns; j++) {
            String coluna = rset.getMetaData().getColumnLabel(j + 1);
            if(coluna.equals(nomeColuna))
            	return true;
        }
        return false;
    }

    /**
     * Remove do SQL as flags '${campos.novos.selecao}', '${campos.ordem.selecao}',
     * '${campos.grupo}', '${campos.ordem}', '${campo.usoprod.mp}',
     * '${campo.usoprod.kit}' e '${itens.filtro.personalizado}'.
     *
     * @param sBuf - SQL do select
     * */

   private String clearPlaceHolders(StringBuffer sBuf){
       // Erases every placeholder not filled earlier, so the SQL runs. It edits the shared buffer
       // in place, so the placeholders are gone from then on as well.
       StringUtils.replaceString("${campos.novos.selecao}", "", sBuf, true);
       StringUtils.replaceString("${campos.ordem.selecao}", "", sBuf, true);
       StringUtils.replaceString("${campos.grupo}", "", sBuf, true);
       StringUtils.replaceString("${campos.ordem}", "", sBuf, true);
       StringUtils.replaceString("${campo.usoprod.mp}", "", sBuf, true);
       StringUtils.replaceString("${campo.usoprod.kit}", "", sBuf, true);
       StringUtils.replaceString("${itens.filtro.personalizado}", "", sBuf, true);

       return sBuf.toString();
    }

    /**
     * Popula as variaveis da macro ITENS
     */
    private void variaveisItens(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        // Binds :NUNOTA before running. Only the item query gets the template's custom filter.
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            appendFiltroPersonalizado(tgfite);

            String sqlTgfite = clearPlaceHolders(tgfite);

            ResultSet rset = sql.executeQuery(sqlTgfite);
            variaveisItem(rset, "ITENS", totalItem, aliquotaItem);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Popula as variaveis da macro SERVICOS
     *
     * @param totalItem - classe interna
     * @throws Exception
     */
    private void variaveisItemServico(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfser));
            variaveisItem(rset, "SERVICOS", totalItem, aliquotaItem);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Popula as variaveis da macro MP
     *
     * @param totalItem - classe interna
     * @throws Exception
     */
    private void variaveisItemMateriaPrima(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfmp));
            variaveisItem(rset, "MP", totalItem, aliquotaItem);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Preenche o codigo e a descricao do local de origem do item (somente para TIPMOV 'T').
     */
    private void variaveisLocais(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
        // Only transfer notes (TIPMOV "T") show the origin local; others print "000" and blanks.
        if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
            campoItem.put("vldc01", StringUtils.padl(rsItem.getBigDecimal("CODLOCALORIG"), 3));
            if (rsItem.getInt("CODLOCALORIG") == 0) {
                campoItem.put("vldd01", VAZIO_36);
            } else {
                DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "LocalFinanceiro", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")) });
                campoItem.put("vldd01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
            }
        } else {
            campoItem.put("vldc01", "000");
            campoItem.put("vldd01", VAZIO_36);
        }
    }

    /**
     * Preenche a classificacao fiscal do IPI (CFI + classe) com a mascara do NCM.
     *
     * @param campoItem
     * @param codFisIpi
     */
    private void variaveisNCM(Map<String, Object> campoItem, String codFisIpi) {
        // Letters A to F in the fiscal code are replaced by spaces, and the last letter found
        // becomes the key suffix. "8471A" gives key CFIA with the masked number; a code with no
        // letter uses key CFI.
        if ("".equals(codFisIpi)) {
            return; // deixa vazio
        }
        StringBuffer bufNcm = new StringBuffer(codFisIpi);
        String classe = "";
        if (bufNcm.toString().indexOf("A") > -1) {
            StringUtils.replaceString("A", " ", bufNcm, true);
            classe = "A";
        }
        if (bufNcm.toString().indexOf("B") > -1) {
            StringUtils.replaceString("B", " ", bufNcm, true);
            classe = "B";
        }
        if (bufNcm.toString().indexOf("C") > -1) {
            StringUtils.replaceString("C", " ", bufNcm, true);
            classe = "C";
        }
        if (bufNcm.toString().indexOf("D") > -1) {
            StringUtils.replaceString("D", " ", bufNcm, true);
            classe = "D";
        }
        if (bufNcm.toString().indexOf("E") > -1) {
            StringUtils.replaceString("E", " ", bufNcm, true);
            classe = "E";
        }
        if (bufNcm.toString().indexOf("F") > -1) {
            StringUtils.replaceString("F", " ", bufNcm, true);
            classe = "F";
        }

        // A code made only of letters leaves nothing to mask, so the key gets 15 blanks.
        if (bufNcm.toString().trim().equals("")) {
            campoItem.put(new StringBuilder("CFI").append(classe).toString(), VAZIO_15);
        } else {
            String classeIpi = MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), bufNcm.toString().trim());
            campoItem.put(new StringBuilder("CFI").append(classe).toString(), classeIpi);
        }
    }

    /**
     * Busca a observação setada no parâmetro
     *
     * @param totalItem
     * @throws Exception
     */
    private void variaveisObsIsentoReducao(TotalItem totalItem) throws Exception {
        BigDecimal codObsIse = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.isento.icms");
        BigDecimal codObsRed = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.reducao.icms");
        // Each observation loads only when its flag was set during item loading and its parameter
        // code exists; otherwise the slots are blanked.
        if (totalItem.temIse && codObsIse != null) {
            DynamicVO observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObsIse });
            addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsis");
        } else {
            clearObservacao("obsis");
        }

        if (totalItem.temRed && codObsRed != null) {
            DynamicVO observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObsRed });
            addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsre");
        } else {
            clearObservacao("obsre");
        }
    }

    private void variaveisObservArmazem() {
    }

    /**
     * Preenche as observacoes do cabecalho da nota
     *
     * @throws Exception
     */
    private void variaveisObservCabecalhoNota() throws Exception {
        // Standard observation text fills obser1..12 when the note has a code and text; free text
        // fills obsno1..12.
        if (cabVO.asInt("CODOBSPADRAO") != 0 && cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO") != null) {
            addObservacao(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"), "obser");
        } else {
            clearObservacao("obser");
        }

        if(cabVO.asString("OBSERVACAO") != null)
            addObservacao(cabVO.asString("OBSERVACAO"), "obsno");
        else
            clearObservacao("obsno");
    }

    /**
     * Preenche as observacoes dos itens da nota
     *
     * @throws Exception
     */
    private void variaveisObservItemNota() throws Exception {
        // verifica se existe pelo menos um observacao componente por nota
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            // Distinct code/text pairs are concatenated without a separator before wrapping into
            // obsit1..12.
            buf.append(" SELECT DISTINCT ITE.CODOBSPADRAO, OBS.OBSERVACAO");
            buf.append(" FROM TGFITE ITE, TGFOBS OBS");
            buf.append(" WHERE ITE.CODOBSPADRAO=OBS.CODOBSPADRAO AND ITE.NUNOTA = :NUNOTA");
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(buf);
            StringBuffer obsIte = new StringBuffer();
            while (rset.next()) {
                if (rset.getInt("CODOBSPADRAO") != 0 && rset.getString("OBSERVACAO") != null) {
                    obsIte.append(rset.getString("OBSERVACAO"));
                }
            }
            if (obsIte.length() > 0) {
                addObservacao(obsIte.toString(), "obsit");
            } else {
                clearObservacao("obsit");
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Preenche as variaveis de observacao da nota
     *
     * @throws Exception
     */
    private void variaveisObservacoes() throws Exception {
        // obser, obsno
        variaveisObservCabecalhoNota();
        // obsit
        variaveisObservItemNota();
        //obsarm
        variaveisObservArmazem();
    }

    /**
     * Preenche as variaveis do parceiro destinatario
     *
     * @throws Exception
     */
    private void variaveisParcDestinatario() throws Exception {
        // destinatario
        if (cabVO.asInt("CODPARCDEST") == 0) {
            // No destination partner: every destination and delivery variable gets fixed-width
            // blanks.
            env.putVariable("coddes", StringUtils.padr("", 7));
            env.putVariable("destin", VAZIO_40);
            env.putVariable("razdes", VAZIO_40);
            env.putVariable("cgcdes", StringUtils.padr("", 18));
            env.putVariable("insdes", VAZIO_16);
            env.putVariable("teldes", VAZIO_14);
            env.putVariable("enddes", VAZIO_20);
            env.putVariable("mundes", VAZIO_20);
            env.putVariable("estdest", VAZIO_02);
            env.putVariable("baides", VAZIO_20);
            env.putVariable("cepdes", StringUtils.padr("", 9));
            //dadosentrega
            env.putVariable("endedes", VAZIO_20);
            env.putVariable("munedes", VAZIO_20);
            env.putVariable("estedest", VAZIO_02);
            env.putVariable("baiedes", VAZIO_20);
            env.putVariable("cepedes", StringUtils.padr("", 9));

        } else {
            // The code is formatted with seven # positions, the width of the blank used when there
            // is no partner.
            String codParcDest = new StringFormat().format(String.valueOf(cabVO.asInt("CODPARCDEST")), "#######");
            env.putVariable("coddes", codParcDest);
            env.putVariable("destin", StringUtils.padr(cabVO.asString("ParceiroDestino.NOMEPARC"), 40));
            env.putVariable("razdes", StringUtils.padr(cabVO.asString("ParceiroDestino.RAZAOSOCIAL"), 40));
            env.putVariable("cgcdes", StringUtils.formataCgcCpf(cabVO.asString("ParceiroDestino.CGC_CPF")));
            env.putVariable("insdes", StringUtils.padr(cabVO.asString("ParceiroDestino.IDENTINSCESTAD"), 16));
            env.putVariable("teldes", StringUtils.formataTelefone(cabVO.asString("ParceiroDestino.TELEFONE")));
            env.putVariable("enddes", formataEndereco(cabVO.asString("ParceiroDestino.Endereco.TIPO"), cabVO.asString("ParceiroDestino.Endereco.NOMEEND"),
                    cabVO.asString("ParceiroDestino.NUMEND"), cabVO.asString("ParceiroDestino.COMPLEMENTO")));
            env.putVariable("mundes", StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("estdest", StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("baides", StringUtils.padr(cabVO.asString("ParceiroDestino.Bairro.NOMEBAI"), 20));
            env.putVariable("cepdes", StringUtils.formataCep(cabVO.asString("ParceiroDestino.CEP")));
            // dados entrega
            env.putVariable("endedes", formataEndereco(cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.TIPO"),
                    cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.NOMEEND"), cabVO.asString("ParceiroDestino.ComplementoParc.NUMENTREGA"),
                    cabVO.asString("ParceiroDestino.ComplementoParc.COMPLENTREGA")));
            env.putVariable("munedes", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("estedest", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("baiedes", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Bairro.NOMEBAI"), 20));
            env.putVariable("cepedes", StringUtils.formataCep(cabVO.asString("ParceiroDestino.ComplementoParc.CEPENTREGA")));
        }
    }

    /**
     * Preenche as variaveis dos parceiros e do contato da nota
     *
     * @throws Exception
     */
    private void variaveisParceiroContato() throws Exception {
        // transferencias: empresa de negociacao e parceiro com sufixo _t
        if ("T,Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
            // Transfers print the negotiating company as the main recipient and the note's partner
            // under _t. Other types fill each optional role, or blanks for it.
            variaveisEmpresaDestino(cabVO.asInt("CODEMPNEGOC"), "");
            variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "_t");
        } else {
            if (cabVO.asInt("CODPARCREMETENTE") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroRemetente"), "_r");
            } else {
                setVariaveisParceiroVazio("_r");
            }
            if (cabVO.asInt("CODPARCDEST") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroDestino"), "_d");
            } else {
                setVariaveisParceiroVazio("_d");
            }
            if (cabVO.asInt("CODPARCCONSIGNATARIO") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroConsignatario"), "_c");
            } else {
                setVariaveisParceiroVazio("_c");
            }
            if (cabVO.asInt("CODPARCREDESPACHO") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroRedespacho"), "_p");
            } else {
                setVariaveisParceiroVazio("_p");
            }
            variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "");
        }

        if (cabVO.asInt("CODCONTATO") != 0) {
            variaveisContato();
        } else {
            variaveisContatoDefault();
        }

        // estori and estdes copy the company and client states set earlier, or "" when absent.
        env.putVariable("estori", env.getVariableValue("estemp") == null ? "" : env.getVariableValue("estemp"));
        env.putVariable("estdes", env.getVariableValue("estcli") == null ? "" : env.getVariableValue("estcli"));
    }

    /**
     * Builds keys such as "123_4_AFTER" from the row's trimmed nunota and sequencia. The loading
     * code and the listener call it on the same map, so their keys match as long as those two
     * entries are unchanged.
     */
    private String buildChaveItemGrupo(Map<String, Object> linhaItem, boolean after) {
        StringBuffer chaveItem = new StringBuffer();
        chaveItem.append(String.valueOf(linhaItem.get("nunota")).trim()).append("_").append(String.valueOf(linhaItem.get("sequencia")).trim());

        if (after)
            chaveItem.append("_AFTER");
        else
            chaveItem.append("_BEFORE");

        return chaveItem.toString().trim();
    }

    private void addVariaveisRodapeGrupo(String chaveItem, Map<String, Object> linhaItem) {
        // Marks this row's footer and hands it the current group totals, with gqtd a second name
        // for gqtdneg. The totals are then zeroed for the next group.
        infoRodapeGrupo.put(chaveItem.toString(), Boolean.TRUE);

        //Adiciona os totalizadores de itens atribuindo zero na após a atribuição
        linhaItem.put("gqtdneg", gruQtdNeg);
        linhaItem.put("gqtdent", gruQtdEnt);
        linhaItem.put("gqtd", gruQtdNeg);
        linhaItem.put("gvlrtot", gruVlrTot);
        linhaItem.put("gvlrtotdesc", gruVlrTotMenosDesc);
        linhaItem.put("gvlrliq", gruVlrLiq);
        linhaItem.put("gvlripi", gruVlrIPI);
        linhaItem.put("gcontad", gruQtdItensAgrup);

        gruQtdNeg = BigDecimal.ZERO;
        gruQtdEnt = BigDecimal.ZERO;
        gruVlrTot = BigDecimal.ZERO;
        gruVlrTotMenosDesc = BigDecimal.ZERO;
        gruVlrLiq = BigDecimal.ZERO;
        gruVlrIPI = BigDecimal.ZERO;
        gruQtdItensAgrup = BigDecimal.ZERO;
    }

    private void variaveisContatoDefault() throws Exception {
        // Blank contact variables with the same widths as the filled ones.
        env.putVariable("codcontat", VAZIO_20);
        env.putVariable("contat", VAZIO_40);
        env.putVariable("nomcont", VAZIO_40);
        env.putVariable("apecont", VAZIO_15);
        env.putVariable("telcont", VAZIO_13);
        env.putVariable("faxcont", VAZIO_13);
        env.putVariable("cargo", VAZIO_20);
        env.putVariable("emailcont", VAZIO_20);
        env.putVariable("enderecont", ENDERECO_VAZIO);
        env.putVariable("baicont", VAZIO_20);
        env.putVariable("cidadecont", VAZIO_50);
        env.putVariable("estadocont", VAZIO_02);
        env.putVariable("cepcont", VAZIO_08);
    }

    private void variaveisPedido() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            // Origin notes of other numbers linked to this note, with dates and the summed
            // quantity served.
            buf.append(" SELECT C.NUMNOTA, C.DTNEG, C.DTFATUR, SUM(V.QTDATENDIDA) AS QTD");
            buf.append(" FROM TGFVAR V");
            buf.append("  , TGFITE I");
            buf.append(" , TGFCAB C");
            buf.append(" WHERE V.NUNOTA = :NUNOTA");
            buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
            buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
            buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
            buf.append(" AND I.NUNOTA = C.NUNOTA");
            buf.append(" GROUP BY C.NUMNOTA, C.DTNEG, C.DTFATUR");

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            sql.setNamedParameter("NUNOTAORIG", cabVO.asBigDecimalOrZero("NUNOTA"));

            ResultSet rset = sql.executeQuery(buf);
            double qtde = 0;
            StringBuffer bufNumPed = new StringBuffer();        // 20 caracteres
            StringBuffer bufNumPed80 = new StringBuffer();      // 80 caracteres
            StringBuffer bufDatPed = new StringBuffer();        // 50 caracteres
            StringBuffer bufDatFat = new StringBuffer();        // 50 caracteres
            String nunota = "";
            String datPed = "";
            String datFatur = "";
            while (rset.next()) {
                // Each value gets a comma prefix when the list is not empty and is added only if
                // the result stays under the limit (20, 80 or 50). Numbers 101 and 102 give
                // "101,102"; a value that would overflow is skipped.
                nunota = ((bufNumPed.toString().trim().equals("")) ? "" : ",") + rset.getLong("NUMNOTA");
                if ((bufNumPed.toString() + nunota).length() < 20) {
                    bufNumPed.append(nunota);
                }
                if ((bufNumPed80.toString() + nunota).length() < 80) {
                    bufNumPed80.append(nunota);
                }
                datPed = ((bufDatPed.toString().trim().equals("")) ? "" : ",") + TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"));
                if ((bufDatPed.toString() + datPed).length() < 50) {
                    bufDatPed.append(datPed);
                }
                datFatur = ((datFatur.toString().trim().equals("")) ? "" : ",") + TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTFATUR"));
                if ((bufDatFat.toString() + datFatur).length() < 50) {
                    bufDatFat.append(datFatur);
                }
                qtde += rset.getDouble("QTD");
            }
            env.putVariable("numped", StringUtils.padr(bufNumPed.toString(), 20));
            env.putVariable("numped80", StringUtils.padr(bufNumPed80.toString(), 80));
            // datped and datfat are replaced only when origins were found; otherwise datfat keeps
            // the header's billing date.
            if (bufDatPed.toString().trim().length() > 0) {
                env.putVariable("datped", StringUtils.padr(bufDatPed.toString(), 50));
            }
            if (bufDatFat.toString().trim().length() > 0) {
                env.putVariable("datfat", StringUtils.padr(bufDatFat.toString(), 50));
            }
            env.putVariable("qtdped", StringUtils.formatNumeric("##0", qtde));
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    private void variaveisPedidoItem(final Map<String, Object> campoItem, final ResultSet rsItem) throws Exception {
        // Only for TIPMOV found in "V,C" with the option on. The first origin order of a
        // non-service item prints zero-filled to 6, so 42 becomes "000042"; none gives blanks.
        if (pTextPlain.getCarregaPedidoItem() && (("V,C").indexOf(cabVO.asString("TIPMOV")) > -1)) {
            JdbcWrapper jdbc = null;
            BigDecimal numPedido = BigDecimalUtil.ZERO_VALUE;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT DISTINCT C.NUMNOTA");
                buf.append(" FROM TGFVAR V");
                buf.append(" , TGFITE I");
                buf.append(" , TGFCAB C");
                buf.append(" WHERE V.NUNOTA = :NUNOTA");
                buf.append(" AND V.SEQUENCIA = :SEQUENCIA");
                buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
                buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
                buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
                buf.append(" AND I.USOPROD <> 'S'");
                buf.append(" AND I.NUNOTA = C.NUNOTA");
                sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
                sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
                ResultSet rset = sql.executeQuery(buf);
                if (rset.next()) {
                    numPedido = rset.getBigDecimal("NUMNOTA");
                }
                if (numPedido.intValue() != 0) {
                    campoItem.put("vped01", StringUtils.stringZero(numPedido, 6));
                } else {
                    campoItem.put("vped01", StringUtils.padr("", 6));
                }

            } finally {
                if (jdbc != null) {
                    jdbc.closeSession();
                }
            }
        } else {
            campoItem.put("vped01", StringUtils.padr("", 6));
        }
    }

    private void variaveisPlacaVeiculo() throws Exception {
        int codVeiculo = cabVO.asInt("CODVEICULO");
        // With a load order, its vehicle replaces the note's vehicle.
        if (codVeiculo != 0 && cabVO.asInt("ORDEMCARGA") != 0) {
            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { cabVO.asBigDecimalOrZero("CODEMP"), cabVO.asBigDecimalOrZero("ORDEMCARGA") });
            codVeiculo = ordemCargaVO.asInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            env.putVariable("plavei", StringUtils.padr("", 8));
            env.putVariable("modvei", StringUtils.padr("", 30));
            setVariaveisParceiroVazio("_v");
        } else {
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { BigDecimalUtil.valueOf(codVeiculo) });
            env.putVariable("plavei", StringUtils.padr(veiculoVO.asString("PLACA"), 8));
            env.putVariable("modvei", StringUtils.padr(veiculoVO.asString("MARCAMODELO"), 30));
            // Owner variables use _v: blanks without an owner, the company for own vehicles,
            // otherwise the owning partner.
            if (veiculoVO.asInt("CODPARC") == 0) {
                setVariaveisParceiroVazio("_v");
            } else {
                if ("S".equals(veiculoVO.asString("PROPRIO"))) {
                    variaveisEmpresaDestino(cabVO.asInt("CODEMP"), "_v");
                } else {
                    DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { veiculoVO.asBigDecimal("CODPARC") });
                    variaveisParceiro(parceiroVO, "_v");
                }
            }
        }
    }

    private void variaveisProduto(final Map<String, Object> campoItem, final ResultSet rsItem) throws Exception {
        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                new Object[] {BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});
        boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);

        // A leading "*" marks rows with substitution; "DEVOLUÇÃO" is added for negative
        // quantities.
        campoItem.put("vnol01", StringUtils.padr((temSubst ? "*" : "") + produtoVO.asString("DESCRPROD").trim() + " " + StringUtils.getNullAsEmpty(produtoVO.asString("LOCALIZACAO")).trim(), 50));
        String descrProd = (temSubst ? "*" : "") + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "") + " " + produtoVO.asString("DESCRPROD").trim();
        descrProd = descrProd.trim();
        campoItem.put("vnom01", StringUtils.padr(descrProd, 36));
        campoItem.put("vnoc01", StringUtils.padr(descrProd, 30));
        campoItem.put("vgru01", StringUtils.padr(produtoVO.asString("GrupoProduto.DESCRGRUPOPROD"), 30));
        campoItem.put("vmar01", StringUtils.padr(produtoVO.asString("MARCA"), 10));
        campoItem.put("vcpl01", StringUtils.padr(produtoVO.asString("COMPLDESC"), 40));
        campoItem.put("vref01", StringUtils.padr(produtoVO.asString("REFERENCIA"), 15));
        campoItem.put("vloc01", StringUtils.padr(produtoVO.asString("LOCALIZACAO"), 15));           

        // Products with TIPCONTEST "E" list their series, truncated by getSeries to 160
        // characters.
        if ("E".equals(produtoVO.asString("TIPCONTEST"))) {
            campoItem.put("vser01", StringUtils.padr(getSeries(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA"))), 84));
        } else {
            campoItem.put("vser01", StringUtils.padr("", 84));
        }               
    }

    private void variaveisProjeto() throws Exception {
        // Project code masked with the project mask and its identification; code 0 gives blanks.
        env.putVariable("codprj", (cabVO.asInt("CODPROJ") == 0) ? VAZIO_15 : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
        env.putVariable("desprj", (cabVO.asInt("CODPROJ") == 0) ? VAZIO_40 : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));
    }

    private void variaveisRateio() throws Exception {
        // Cost allocations of the note as entrance rows; each one is a row map under the COTACAO
        // macro.
        FinderWrapper finder = new FinderWrapper("RateioRecDesp", "this.NUFIN = ? AND this.ORIGEM='E'", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), "E" });
        Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(finder);
        Collection<Map<String, Object>> camposItensRateio = new ArrayList<>();
        Iterator<?> ite = rateios.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entityRateioVO = (PersistentLocalEntity) ite.next();
            DynamicVO rateioVO = (DynamicVO) entityRateioVO.getValueObject();
            Map<String, Object> campoItemRateio = new HashMap<>();
            campoItemRateio.put("ratcodcr", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus), rateioVO.asBigDecimalOrZero("CODCENCUS")));
            campoItemRateio.put("ratdescr", rateioVO.asString("CentroResultado.DESCRCENCUS"));
            campoItemRateio.put("ratcodnat", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascNatureza), rateioVO.asBigDecimalOrZero("CODNAT")));
            campoItemRateio.put("ratdesnat", rateioVO.asString("Natureza.DESCRNAT"));
            campoItemRateio.put("ratcodproj", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), rateioVO.asBigDecimalOrZero("CODPROJ")));
            campoItemRateio.put("ratdesproj", rateioVO.asString("Projeto.IDENTIFICACAO"));
            campoItemRateio.put("ratperc", StringUtils.formatNumeric("###,##0.00", rateioVO.asBigDecimalOrZero("PERCRATEIO")));
            // Allocated value is the note value times the percentage: 1000 × 25% = 250.00.
            campoItemRateio.put("ratvlrnota", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA").multiply(rateioVO.asBigDecimalOrZero("PERCRATEIO").divide(BigDecimal.valueOf(100), mathCtx)), 2)));
            DynamicVO siteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Site", new Object[] { rateioVO.asBigDecimalOrZero("CODSITE") });
            campoItemRateio.put("ratsite", StringUtils.stringZero(siteVO.asBigDecimalOrZero("CODSITE"), 6));
            campoItemRateio.put("ratsiteabrev", StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("ABREVIATURA")), 40));
            campoItemRateio.put("ratsitenome", StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("NOMESITE")), 40));
            camposItensRateio.add(campoItemRateio);
        }
        env.putVariable("COTACAO", camposItensRateio);
    }

    private void variaveisTipoNegociacao() throws Exception {
        if ((cabVO.asInt("TipoNegociacao.CODOBSPADRAO") != 0) && (cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO") != null)) {
            addObservacao(cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO"), "obstn");
        } else {
            clearObservacao("obstn");
        }
        // Negotiation observation slots, then the type code and description in 20 and 36 columns.
        env.putVariable("codtip", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPVENDA")), 2));
        env.putVariable("tipven", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 20));
        env.putVariable("tven36", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 36));
    }

    private void variaveisTipoOperacao() throws Exception {
        env.putVariable("codtpo", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPOPER")), 3));
        env.putVariable("destpo", StringUtils.padl(cabVO.asString("TipoOperacao.DESCROPER"), 20));
        // Maps B to D, E to C and R to R; any other stock setting prints "".
        if ("B".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "D");
        } else if ("E".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "C");
        } else if ("R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            env.putVariable("atuest", "R");
        } else {
            env.putVariable("atuest", "");
        }
    }

    private void variaveisTransportadora() throws Exception {
        // A missing volume species prints "VOLUME   "; the mark is always "S/M  ".
        env.putVariable("espvol", StringUtils.getNullAsEmpty(cabVO.asString("VOLUME")).equals("") ? "VOLUME   " : StringUtils.padr(cabVO.asString("VOLUME"), 9));
        env.putVariable("marvol", "S/M  ");
        if (cabVO.asInt("CODPARCTRANSP") == 0) {
            env.putVariable("transp", VAZIO_40);
            env.putVariable("cgctra", StringUtils.padr("", 18));
            env.putVariable("endtra", ENDERECO_VAZIO);
            env.putVariable("munici", VAZIO_20);
            env.putVariable("esttra", VAZIO_02);
            env.putVariable("instra", VAZIO_16);
            env.putVariable("teltra", StringUtils.padr("", 9));
        } else {
            env.putVariable("transp", StringUtils.padr(cabVO.asString("Transportadora.NOMEPARC"), 40));
            env.putVariable("cgctra", StringUtils.formataCgcCpf(cabVO.asString("Transportadora.CGC_CPF")));
            env.putVariable("endtra", formataEndereco(cabVO.asString("Transportadora.Endereco.TIPO"),
                    cabVO.asString("Transportadora.Endereco.NOMEEND"),
                    cabVO.asString("Transportadora.NUMEND"),
                    cabVO.asString("Transportadora.COMPLEMENTO")));
            env.putVariable("munici", StringUtils.padr(cabVO.asString("Transportadora.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("esttra", StringUtils.padr(cabVO.asString("Transportadora.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("instra", StringUtils.padr(cabVO.asString("Transportadora.IDENTINSCESTAD"), 16));
            env.putVariable("teltra", StringUtils.formataTelefone(cabVO.asString("Transportadora.TELEFONE")));
        }
    }

    /**
     * As variáveis do vendedor da nota só podem ser inicializadas ao carregar as variáveis do cabeçalho.
     */
    @Override
    public void variaveisVendedor(DynamicVO vendedorVO) throws Exception {
        // This entry point always fails; the private variaveisVendedor() below fills the header
        // seller instead.
        throw new Exception("Vendedor da nota somente pode ser inicializado ao carregar as variáveis do cabeçalho.");
    }

	private void variaveisVendedor() throws Exception {
		// Seller code left-padded to 3. The partner fields are read through the Vendedor relation
		// even when the code is 0.
		env.putVariable("codven", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODVEND")), 3));

		if (cabVO.asInt("CODVEND") != 0) {
			env.putVariable("apelid", StringUtils.padr(cabVO.asString("Vendedor.APELIDO"), 15));
		} else {
			env.putVariable("apelid", VAZIO_15);
		}

		String sufixo = "ven";

		env.putVariable("nom" + sufixo, StringUtils.padr(cabVO.asString("Vendedor.Parceiro.NOMEPARC"), 36));
		env.putVariable("email" + sufixo, StringUtils.padr(cabVO.asString("Vendedor.Parceiro.EMAIL"), 40));
		env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(cabVO.asString("Vendedor.Parceiro.CGC_CPF")));
		env.putVariable("telven" + sufixo, StringUtils.formataTelefone(cabVO.asString("Vendedor.Parceiro.TELEFONE")));
	}

	private void variaveisVolAlternativo(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {

		// Converts the row to the alternative unit when the product has one for this unit and
		// control with a factor other than 1. With "D", 2 units and factor 12 give 24 units and
		// the unit price is divided by 12. Otherwise 24 units and factor 12 give 2, with the price
		// multiplied by 12.
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")),
				rsItem.getString("CODVOL"), rsItem.getString("CONTROLE"));

		MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

		BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"));
		BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"));
		DynamicVO produtVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

		DynamicVO volumeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", new Object[]{rsItem.getString("CODVOL")});
		boolean temSubst = rsItem.getDouble("BASESUBSTIT") != 0;

		String descrProd = (temSubst ? "*" : "");

		descrProd = descrProd + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "");
		descrProd = descrProd + " " + produtVO.asString("DESCRPROD");

		if (volAltVO != null) {
			if (volAltVO.asInt("QUANTIDADE") != 1) {

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));

				} else {
					qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
				}

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {

					vlrUnit = vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);

				} else {

					vlrUnit = vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));

				}

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					// The description shows the factor with "/" for "D" and "X" otherwise. Without
					// a conversion it shows "X" and the quantity.
					campoItem.put("vnov01", StringUtils.padr(descrProd + " / " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));

				} else {
					campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
				}

			} else {
				campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
			}
		} else {
			campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
		}

		campoItem.put("vvod01", StringUtils.padr(volumeVO.asString("DESCRVOL"), 15));

		campoItem.put("vvol01", StringUtils.padr(rsItem.getString("CODVOL"), 2));
		campoItem.put("vvoa01", StringUtils.padr(produtVO.asString("CODVOL"), 2));
		campoItem.put("vqta01", StringUtils.formatNumeric(_mQTD, qtdNeg, 10));


		campoItem.put("vqt601", StringUtils.formatNumeric("###,##0.000000", qtdNeg));

		campoItem.put("vvla01", StringUtils.formatNumeric("###,##0.00", vlrUnit));

		// Quantity per volume of the header. A zero QTDVOL makes the division throw, and the raw
		// quantity is printed instead.
		try {
			campoItem.put("vqtdd01", StringUtils.formatNumeric(_mQTD,
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")).divide(cabVO.asBigDecimalOrZero("QTDVOL"), mathCtx), 10));
		} catch (Exception igException) {
			campoItem.put("vqtdd01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
		}

		campoItem.put("vqtd01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
		campoItem.put("vqtEx01", PrintModelFunctions.extenso(qtdNeg));
		campoItem.put("vqtm01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 6));
		if (produtVO.asDouble("DECVLR") > 0) {
			campoItem.put("vvlx01", StringUtils.padr(StringUtils.formatNumeric("###,##0." + StringUtils.stringZero("0", produtVO.asInt("DECVLR")), vlrUnit), 10));
		} else {
			campoItem.put("vvlx01", StringUtils.formatNumeric("###,##0.00", vlrUnit));
		}

		BigDecimal desIte = BigDecimalUtil.ZERO_VALUE;

		// With a discount, the second vdes01 write replaces the first with the "%" form. desIte is
		// the discount per converted unit: 12 over 24 gives 0.50, subtracted in vvlda01/vvl3a01.
		if (rsItem.getDouble("VLRDESC") == 0) {

			campoItem.put("vdes01", " 0.00");
			campoItem.put("vpde01", " %");
		} else {

			campoItem.put("vdes01", StringUtils
					.formatNumeric("#0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)));


			campoItem.put("vdes01",
					StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2))
							+ "%");



			desIte = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(qtdNeg, mathCtx), 2);
		}

		campoItem.put("vvlda01", StringUtils.formatNumeric("###,###,##0.00", vlrUnit.subtract(desIte)));
		campoItem.put("vvl3a01", StringUtils.formatNumeric("###,###,##0.000", vlrUnit.subtract(desIte)));


		// acuqtd adds up quantities after unit conversion, not the raw QTDNEG.
		totItem.acuqtd = totItem.acuqtd.add(qtdNeg);


	}

	private void variavelNomeUsuLogado() throws Exception {
		// Logged user code left-padded to 3 and the user's name from the Usuario entity.
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		env.putVariable("codusu", StringUtils.padl(Integer.valueOf(codUsuLogado.intValue()), 3));
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
		env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
	}

	public boolean getRetornouItens() {
		return retornouItens;
	}

	private void variveisDescontoGeral(Map<String, Object> campoItem, ResultSet rsItem) {


		// Each row runs the INDITENS query. Any failure, such as a zero cost or quantity, prints "
		// 0.00 "; a zero result ends with a space instead of "%".
		if (pTextPlain.getCalculaPercDescGeral()) {
			try {


				BigDecimal somaVlrTotal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))
						.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));

				/***
				 * VLRCUS - (VLRTOT + VLRIPI + VLRSUBST - VLRDESC) * INDITENS / QTDNEG
				 * --------------------------------------------------------------------------------------------------------
				 * VLRCUS * 100
				 */

				BigDecimal vpdg01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).subtract(
								somaVlrTotal.multiply(getINDITENS()).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).multiply(BigDecimalUtil.valueOf(100L)), mathCtx);

				String formatVpdg01 = StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(vpdg01, 2));
				if (vpdg01.doubleValue() == 0) {
					campoItem.put("vpdg01", formatVpdg01 + " ");
				} else {
					campoItem.put("vpdg01", formatVpdg01 + "%");
				}

			} catch (Exception e) {
				campoItem.put("vpdg01", " 0.00 ");
			}
		} else {
			campoItem.put("vpdg01", " 0.00 ");
		}
	}

	/**
	 * Only sales (TIPMOV "V") whose operation setting is not "N" qualify. With "P" the partner
	 * decides, by its own flag "S" or a CLASSIFICMS found in "C-P-X"; any other setting applies
	 * when it is "S".
	 */
	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		String tipoAplicLeiTranspNaTop = topVO.asString("APLICLEITRANSP");
		if ("V".equals(cabVO.asString("TIPMOV"))
				&& !"N".equals(tipoAplicLeiTranspNaTop)) {
			if ("P".equals(tipoAplicLeiTranspNaTop)) {
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	private void resolveCargaMediaTributaria(ResultSet rsItem, DynamicVO produtoVO, Map<String, Object> linhaItem) throws Exception{
         DynamicVO empProdImpVO = null;
         DynamicVO grupoProdIcmsEmpVO = null;
         DynamicVO grupoProdVO = null;
        // The first source with a positive percentage wins: company-product record (not for
        // services), then product, then group per company, then product group.
        if (incluirFonte && temLeiTrasparencia()) {     
            grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

            try {
                empProdImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{cabVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
            } catch (FinderException e) {
            }

            try {
                grupoProdIcmsEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa", new Object[]{cabVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
            } catch (FinderException e) {
            }
            
            TotaisItem totaisItem = new TotaisItem();

            // Origins outside 0, 3, 4, 5 and 8 use the import percentage. The other origins use
            // the national one, or else federal plus state, and municipal except from the
            // company-product record.
            if(StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD"))!=null && "0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD"))<=-1){// origens diferentes de 0, 3, 4, 5 e 8
                if (!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&  empProdImpVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib  = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (produtoVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdIcmsEmpVO != null &&  grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib  = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                }        
            } else {
                if (!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&  (empProdImpVO.asDouble("PERCCMTNAC") > 0 || empProdImpVO.asDouble("PERCCMTFED") > 0 || empProdImpVO.asDouble("PERCCMTEST") > 0 )) {
                    if (empProdImpVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    }
                } else if  (produtoVO.asDouble("PERCCMTNAC") > 0 || produtoVO.asDouble("PERCCMTFED") > 0 || produtoVO.asDouble("PERCCMTEST") > 0 || produtoVO.asDouble("PERCCMTMUN") > 0) {
                    if (produtoVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                } else if  (grupoProdIcmsEmpVO != null && (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)) {
                    if (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                } else if  (grupoProdVO.asDouble("PERCCMTNAC") > 0 || grupoProdVO.asDouble("PERCCMTFED") > 0 || grupoProdVO.asDouble("PERCCMTEST") > 0 || grupoProdVO.asDouble("PERCCMTMUN") > 0) {
                    if (grupoProdVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                }
            }

            // The row's sum goes into vlrTotTribCab. vlrtributos01 is written only when it is
            // positive.
            double somaValorTotal = totaisItem.valorTotalNacTrib + totaisItem.valorTotalFedTrib + totaisItem.valorTotalEstTrib + totaisItem.valorTotalMunTrib + totaisItem.valorTotalImpTrib;
            
            this.vlrTotTribCab += somaValorTotal;

            if (somaValorTotal > 0) { 
                linhaItem.put("vlrtributos01", montaTextoCargaMediaTributaria(totaisItem));
            }
        } else {
            // Without the average-load rule, the row shows its IPI plus five getTGFDINValor
            // amounts for its note and sequence.
            double totTributos = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).doubleValue() + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 1) +
                    ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 2) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 4) +
                    ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 6) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 7);

            linhaItem.put("vlrtributos01", StringUtils.formatNumeric("#####,##0.00", totTributos));
        }
    }

    /**
     * For example, unit 10, discount 1, quantity 5 and 30% give (10 − 1) × 5 × 30/100 = 13.5.
     */
    private double calculaValorTotalTrib(ResultSet rsetItem, double percValorTrib) throws Exception {
        return (rsetItem.getDouble("VLRUNIT") - rsetItem.getDouble("VLRDESC")) * rsetItem.getDouble("QTDNEG") * percValorTrib / 100;
    }

    private String montaTextoCargaMediaTributaria(TotaisItem totaisItem) throws Exception {
        StringBuffer buf = new StringBuffer();
        // A national amount, when present, is the only part shown; else an import amount; else
        // each positive federal, state and municipal part in turn, each followed by its percentage
        // and label.
        if (totaisItem.valorTotalNacTrib > 0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalNacTrib));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorNacTrib) + "% Nac) ");
        } else if (totaisItem.valorTotalImpTrib > 0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalImpTrib));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorImpTrib) + "% Imp) ");
        } else {
            if (totaisItem.valorTotalFedTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalFedTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorFedTrib) + "% Fed) ");
            }

            if (totaisItem.valorTotalEstTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalEstTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorEstTrib) + "% Est) ");
            }

            if (totaisItem.valorTotalMunTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalMunTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorMunTrib) + "% Mun) ");
            }
        }

        return buf.toString();
    }

    /**
     * Per-row amounts and percentages by scope. Scopes without a rule stay 0 and add nothing to
     * the sum.
     */
    private class TotaisItem {
        private double valorTotalNacTrib = 0;
        private double valorTotalFedTrib = 0;
        private double valorTotalEstTrib = 0;
        private double valorTotalMunTrib = 0;
        private double valorTotalImpTrib = 0;

        private double percValorNacTrib = 0;
        private double percValorFedTrib = 0;
        private double percValorEstTrib = 0;
        private double percValorMunTrib = 0;
        private double percValorImpTrib = 0;
    }
}
