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

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}

	private static final Set<String> variaveisVendedor;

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
	 * 64 significant digits with HALF_UP rounding.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final String VAZIO_02 = StringUtils.padr("", 2);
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
	private static final String ADD_RODAPE_ANTES_ITEM = "_BEFORE";
	private static final String ADD_RODAPE_DEPOIS_ITEM = "_AFTER";
	private static String ENDERECO_VAZIO = "";

	private BigDecimal nuNota;
	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
	private BigDecimal taxaFinCpa;
	private BigDecimal taxaJuro;
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade;
	private StringBuffer tgfser;
	private StringBuffer tgfite;
	private StringBuffer tgfiteOrigem;
	private StringBuffer tgfmp;
	private StringBuffer tgfiteAgrupaProd;
	private StringBuffer tgfiteLocal;
	private StringBuffer tgfiteControle;
	private PreparedTextPlain pTextPlain;

	private final String MACRO_COTACAO = "COTACAO";
	private final String MACRO_ITENS = "ITENS";
	private final String SUB_MACRO_TOT_GRUPO = "TOT GRUPO";
	private final String SUB_MACRO_CAB_GRUPO = "CAB GRUPO";
	private final String MACRO_MATERIA_PRIMA = "MP";
	private final String MACRO_SERVICOS = "SERVICOS";
	private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;
	private Collection<MacroIterateEventListener> macroEventListeners;
	private Collection<SubMacroIterateEventListener> subMacroEventListeners;
	private String _mQTD;
	private String _mVEN;
	private String mascCenCus;
	private String mascNatureza;
	private String mascProjeto;
	private boolean agrupaProduto;
	private boolean ehCustoPorEmpresa;
	private boolean empProdImposto;
	private boolean icmsPanasMps;
	private boolean usaControleCusto;
	private boolean usaLocalCusto;
	private boolean retornouItens = false;
	private int nuConf = -1;
	private int tamDescricaoCidade = 0;
	private int tamDescricaoEndereco = 0;
	private int tamLinhaObsImpressao = 0;
	private int topImpressaoCupomFiscal = 0;
	private int ordem;
	private boolean incluirFonte = MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media") != "";
	private double vlrTotTribCab = 0;

	private BigDecimal gruQtdNeg;
	private BigDecimal gruQtdEnt;
	private BigDecimal gruVlrTot;
	private BigDecimal gruVlrTotMenosDesc;
	private BigDecimal gruVlrLiq;
	private BigDecimal gruVlrIPI;
	private BigDecimal gruQtdItensAgrup;
	private Map<String, Object> infoRodapeGrupo;
	private Map<String, Object> infoCabecalhoGrupo;

	// Nomes das variaveis de vendedor disponiveis no modelo de impressao
	static {
		variaveisVendedor = new HashSet<>();
		variaveisVendedor.add("codven");
		variaveisVendedor.add("apelid");
		variaveisVendedor.add("nomven");
		variaveisVendedor.add("emailven");
		variaveisVendedor.add("cgccpfven");
		variaveisVendedor.add("telvenven");
	}

	private AmbienteImpressaoNotaHelper() throws Exception {
		macroEventListeners = new ArrayList<MacroIterateEventListener>();
		subMacroEventListeners = new ArrayList<SubMacroIterateEventListener>();
		infoRodapeGrupo = new HashMap<>();
		infoCabecalhoGrupo = new HashMap<>();
	}

	/**
	 * The constructor is private, so build is the only way in. The environment and pTextPlain must
	 * be set before inicializaVariaveis and carregaNota, which write into env and read the
	 * template settings.
	 */
	public static AmbienteImpressaoNotaHelper build(BigDecimal nuNota, PreparedTextPlain pTextPlain) throws Exception {
		AmbienteImpressaoNotaHelper ambImprNotaHelper = new AmbienteImpressaoNotaHelper();
		ambImprNotaHelper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ambImprNotaHelper.nuNota = nuNota;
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

	private void addObservacao(String observacao, String variavel) throws Exception {
		addObservacao(observacao, variavel, null);
	}

	/**
	 * Fills variavel1 to variavel12. All twelve are first blanked to the print width so no earlier
	 * text remains. With width 40 and a 50-character text, line 1 holds 40 characters, line 2
	 * holds 10 padded to 40, and lines 3 to 12 stay blank. An empty or null text leaves all twelve
	 * blank. Text beyond 12 lines is dropped.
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

		observacao = StringUtils.getEmptyAsNull(observacao);
		if (observacao == null) {
			return;
		}

		// Carriage returns are removed so line splitting follows line feeds only.
		observacao = observacao.replaceAll("\r", "");
		StringBuffer buf = new StringBuffer(observacao);
		StringUtils.wrapLines(buf, tamLinhaObsImpressao);
		Collection linhas = StringUtils.getLines(buf.toString());
		Iterator ite = linhas.iterator();
		for (int linha = 1; linha <= 12; linha++) {
			if (ite.hasNext()) {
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
	 * Only the last StringBuffer assigned here is used, and each branch copies its source query,
	 * so tgfiteLocal, tgfiteControle and tgfiteAgrupaProd are never changed. Grouping L sets only
	 * tgfite and leaves tgfser as it was.
	 */
	private void agrupaItens() throws Exception {
		String tipoAgrupamento = pTextPlain.getTipoAgrupamento();
		if ("L".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteLocal);
		} else if ("V".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteControle);
			// A grouped line shows a weighted unit value: lines of 2 units totalling 10 and 3
			// units totalling 18 give 28 / 5 = 5.6.
			StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 1 */", "SUM(VLRTOT) / SUM(QTDNEG) AS VLRUNIT,",
					tgfite, true);
			StringUtils.replaceString("I.CODVEND, /* alt.fonte 1 */", "I.CODVEND, /* alt.fonte 1 */", tgfite, true);
			StringUtils.replaceString("I.CODEXEC, /* alt.fonte 1 */", "MIN(CODEXEC) AS CODEXEC,", tgfite, true);
			StringUtils.replaceString("I.VLRUNIT, /* alt.fonte 2 */", "", tgfite, true);
			StringUtils.replaceString("I.CODVEND, /* alt.fonte 2 */", "", tgfite, true);
			StringUtils.replaceString("I.CODEXEC, /* alt.fonte 2 */", "", tgfite, true);
			tgfser = new StringBuffer(tgfiteControle);
			// The service query is the item query with the USOPROD filter inverted, so each
			// product falls in only one of the two lists.
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		} else if ("C".equals(tipoAgrupamento)) {
			tgfite = new StringBuffer(tgfiteControle);
			tgfser = new StringBuffer(tgfiteControle);
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		} else if (agrupaProduto) {
			// Grouping by product cannot be combined with ordering by local; the message points to
			// AGRUPA=L instead.
			if (pTextPlain.getOrdem() == ORDEM_ITENS_LOCAL) {
				throw new Exception("Use AGRUPA=L no seu txt ou outra ordem.");
			}
			tgfite = new StringBuffer(tgfiteAgrupaProd);
			tgfser = new StringBuffer(tgfiteAgrupaProd);
			StringUtils.replaceString("USOPROD <> 'S'", "USOPROD ='S'", tgfser, true);
		}

		// The group header needs DESCMAX, LOCALIZACAO and CODGRUPOPROD, so TGFPRO is added to the
		// item query.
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

	private void carregaItemNota() throws Exception {
		ordemItens();
		agrupaItens();

		TotalItem totItem = new TotalItem();
		// Ten tax buckets are shared by items, services and raw materials. Totals are computed
		// only after all three have added to them, and each bucket starts at zero so none is null.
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

	private void appendFiltroPersonalizado(StringBuffer sqlBuf) {
		// With an empty filter the placeholder stays in the query. A filter is prefixed with a
		// space so it does not join the token before it.
		if (StringUtils.isNotEmpty(pTextPlain.getFiltro())) {
			String filtro = " " + pTextPlain.getFiltro();
			StringUtils.replaceString("${itens.filtro.personalizado}", filtro, sqlBuf);
		}
	}

	/**
	 * The nota must exist, since its TipoOperacao is read straight from the loaded record.
	 */
	private void carregaNota() throws Exception {
		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		topVO = cabVO.asDymamicVO("TipoOperacao");

		// The original queries must be loaded before the header and items, because the grouping
		// step copies them.
		carregaQuerysOriginais();
		carregaCabecalhoNota();
		carregaItemNota();
		if (incluirFonte) {
			variaveisImpCabecalho();
		}
		carregaVariaveisComNameSpace();

		// As consultas passam a buscar um unico item por nota e sequencia
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfite, true);
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfser, true);
		StringUtils.replaceString("WHERE I.NUNOTA = :NUNOTA", "WHERE I.NUNOTA = ? AND I.SEQUENCIA = ?", tgfmp, true);

		// For ITENS, MP and SERVICOS, each item must carry codProd, nunota and sequencia, or this
		// throws with the macro name. A null item is ignored.
		macroEventListeners.add(new MacroIterateEventListener() {
			@Override
			public void execute(MacroIterateEvent event) throws Exception {
				BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;
				BigDecimal nuNota = BigDecimalUtil.ZERO_VALUE;
				BigDecimal sequencia = BigDecimalUtil.ZERO_VALUE;

				if (event.getItem() == null) {
					return;
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS) || event.getMacroName().equalsIgnoreCase(MACRO_MATERIA_PRIMA) || event.getMacroName().equalsIgnoreCase(MACRO_SERVICOS)) {
					if (event.getItem().get("codProd") == null) {
						throw new Exception("codprod is null " + event.getMacroName());
					}
					codProd = (BigDecimal) event.getItem().get("codProd");
					if (event.getItem().get("nunota") == null) {
						throw new Exception("nunota is null " + event.getMacroName());
					}
					// nunota and sequencia arrive as strings and are trimmed before conversion, so
					// padded values still parse.
					nuNota = BigDecimalUtil.valueOf(((String) event.getItem().get("nunota")).trim());

					if (event.getItem().get("sequencia") == null) {
						throw new Exception("sequencia is null " + event.getMacroName());
					}
					sequencia = BigDecimalUtil.valueOf(((String) event.getItem().get("sequencia")).trim());
					variaveisComNameSpace("SELECT * FROM TGFPRO WHERE CODPROD = ?", new Object[] { codProd }, "TGFPRO", event);
					// The IPI record is looked up by the code getCodIpi returns for this item's
					// nota, sequencia and product.
					variaveisComNameSpace("SELECT * FROM TGFIPI WHERE CODIPI = ?", new Object[] { getCodIpi(nuNota, sequencia, codProd) }, "TGFIPI");
				}
				if (event.getMacroName().equalsIgnoreCase(MACRO_ITENS)) {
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

		// A group header prints only when the item's key, built with false, is in
		// infoCabecalhoGrupo. A group footer prints only when the key built with true is in
		// infoRodapeGrupo. Every other macro or sub-macro returns false.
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

		// These functions are registered last, after every variable is loaded, and the instance
		// functions get the same variable map.
		env.addStaticFunctions(StringUtils.class);
		env.addStaticFunctions(PrintModelFunctions.class);
		env.addStaticFunctions(TimeUtils.class);
		env.addInstanceFunctions(new ModelInstanceFunctions(env.getVariables()));
	}

	/**
	 * Totals gathered across items, services and raw materials. Every value starts at zero and
	 * both flags start false.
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
}
