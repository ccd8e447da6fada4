/*
 * Expands a kit item of a note into component items taken from its composition formula, then
 * spreads prices, discounts, costs and taxes between the kit item and those components. The
 * constructor loads the note header, the operation type and many parameters into fields that the
 * later methods read, so one helper serves one kit item. explodirMp runs the usual sequence:
 * delete the old components, insert new ones, prorate the kit value, restore origin links,
 * recalculate taxes, and roll component prices or costs back onto the kit. Components are tied to
 * the kit through CompraVendavariosPedido rows (queried as TGFVAR) whose NUNOTAORIG equals NUNOTA
 * and whose SEQUENCIAORIG is the kit's sequence.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstoqueKitBusinessException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class SuporteKitHelper {
	/**
	 * Shared by the divisions in this class: 64 significant digits with half-up rounding, so a
	 * quotient such as a total over a quantity keeps its precision until getRounded cuts it to the
	 * scale each field needs.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private EntityFacade dwfEntityFacade;

	/**
	 * True only when component editing was enabled for the item before the raw-material narrowing,
	 * the item is not itself a raw material, and com.explode.componentes.aba.mp is on; explodirMp
	 * returns at once while this is false.
	 */
	private boolean paramEditExplod;
	private boolean ehMateriaPrima;
	private boolean ehServico;
	private boolean atualizacaoOnLine;
	private boolean paramEditMP;
	private boolean paramLotAutKit;
	private boolean paramInfMinLocal;
	/**
	 * Local forced onto components by getLocalMP; -1 means the parameter does not force a local.
	 */
	private int paramLocalDestMpKit;
	private int paramTipTabPrecos;
	private BigDecimal paramLocalPadrao;
	private boolean paramConverteMQuadradoKG;
	private boolean paramImpFiscalTrunca;
	private boolean paramPercDescSemImposto;
	private Collection<?> paramDESCLOCALKIT;
	private boolean paramArredondaVlrDescUnit;
	private boolean paramStEmbut;
	private boolean paramCalcImpMp;
	/**
	 * Decimal places for the discount value on purchases; inicializaParametros may lower it to 4.
	 */
	private int paramCustoDec;
	private boolean paramEditMpSomaApenasKit;
	private boolean paramEditMPSomaRev;
	private boolean paramExplKitVarFormula;
	private boolean paramSomaIpiAoTotalNota;

	/**
	 * A production note here is one whose header TIPMOV is F and which carries an IDIPROC;
	 * explodirMp skips those notes entirely.
	 */
	private boolean ehNotaProducao;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	/**
	 * Header and operation-type snapshots read once in inicializaParametros; later changes to the
	 * note are not seen by this helper until a new instance is built.
	 */
	private DynamicVO cabVO = null;
	private DynamicVO itemVO = null;
	/**
	 * Persistent entity for the kit item; methods that write the kit back go through it unless
	 * modoContextual is set.
	 */
	private PersistentLocalEntity itemProdutoAcabadoEntity = null;
	private DynamicVO topVO = null;
	private boolean ehCompra;
	private boolean ehTransf;
	private boolean ehVenda;
	private boolean ehCupomFiscal;

	/**
	 * When true, somarCustoMp and alteraProdutoAcabado read and change itemVO itself and skip
	 * writing to itemProdutoAcabadoEntity, leaving persistence to whoever owns itemVO.
	 */
	private boolean modoContextual;

	/**
	 * Everything is loaded here, so an instance reflects parameters and note state at
	 * construction. A null item is registered through SKError and thrown as IllegalStateException
	 * before any lookup runs; modoContextual starts false and must be switched on afterwards with
	 * setModoContextual.
	 */
	public SuporteKitHelper(DynamicVO itemVO) throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (itemVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01240",
					new IllegalStateException("Erro interno: É necessário inicializar o item da nota no SuporteKitHelper."));
		}
		this.itemVO = itemVO;
		inicializaParametros();

		modoContextual = false;
	}

	public boolean isParamEditMpSomaApenasKit() {
		return paramEditMpSomaApenasKit;
	}

	public boolean isParamEditMPSomaRev() {
		return paramEditMPSomaRev;
	}

	/**
	 * Fills every flag field from the header, the operation type, the item and the parameter
	 * store. The order matters: paramEditMP is first computed broadly, used to derive the summing
	 * flags and paramEditExplod, and only then narrowed at the end.
	 */
	private void inicializaParametros() throws Exception {
		if (itemVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01241",
					new IllegalStateException("Erro interno: É necessário inicializar o item da nota no SuporteKitHelper."));
		}

		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		itemProdutoAcabadoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

		topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		// The header TIPMOV letter is checked against letter lists: C, O or E sets ehCompra and P,
		// V or D sets ehVenda, while transfer is read from the operation type's TIPMOV rather than
		// the header's.
		ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehTransf = "T".equals(topVO.asString("TIPMOV"));
		// The item's USOPROD decides raw material (D or M) and service (S); these two flags drive
		// most of the branching below.
		ehMateriaPrima = "D-M".indexOf(itemVO.asString("USOPROD")) > -1;
		ehServico = "S".indexOf(itemVO.asString("USOPROD")) > -1;
		ehNotaProducao = "F".equals(cabVO.asString("TIPMOV")) && cabVO.asBigDecimal("IDIPROC") != null;
		// Called with null, so the configuration key has no note suffix and the user's general
		// screen setting is read.
		atualizacaoOnLine = getAtualizacaoOnLine(null);
		paramLotAutKit = (Boolean) MGECoreParameter.getParameter("com.controle.automatico.por.data.validade.lote.para.kit");
		paramInfMinLocal = (Boolean) MGECoreParameter.getParameter("com.usa.menor.local.com.estoque");
		paramLocalDestMpKit = ((BigDecimal) MGECoreParameter.getParameter("com.local.destino.mp.para.transf.kit")).intValue();
		paramTipTabPrecos = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		// The default local is read per user, taking the id of the current authentication.
		paramLocalPadrao = (BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue());
		paramConverteMQuadradoKG = (Boolean) MGECoreParameter.getParameter("com.converte.chapas.kg");
		paramImpFiscalTrunca = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
		paramPercDescSemImposto = (Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos");
		paramArredondaVlrDescUnit = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
		paramStEmbut = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
		paramCalcImpMp = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp");
		paramCustoDec = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		paramExplKitVarFormula = (Boolean) MGECoreParameter.getParameter("com.explode.kit.variacao.formula");
		paramSomaIpiAoTotalNota = MGECoreParameter.getParameterAsBoolean("mge.com.soma.ipi.mp.total.nota");

		// Dialect 0 is taken as the Oracle case. On any other dialect, without embedded ST, a cost
		// precision above 4 is capped: 6 becomes 4, while 3 stays 3.
		boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		if (paramCustoDec > 4 && !paramStEmbut && !isOracle) {
			paramCustoDec = 4;
		}
		// Turns the comma list of locals to skip during explosion into BigDecimal tokens; each
		// token is trimmed, a blank one yields null from the builder, and a non-numeric one makes
		// the BigDecimal constructor throw NumberFormatException.
		paramDESCLOCALKIT = StringUtils
				.buildTokens((String) MGECoreParameter.getParameter("com.locais.desconsiderar.produto.explosao.kit"), ",", new StringUtils.TokenBuilder() {
					public Object buildToken(String token) {
						token = token.trim();
						if (token.length() > 0) {
							return new BigDecimal(token);
						}
						return null;
					}
				});
		boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
		// Exchange case: a raw-material item on a TIPMOV P note with indemnity discount on; it
		// later blocks paramEditMP.
		boolean booTroca = (this.ehMateriaPrima) && (fDescIndenizacao) && "P".equals(cabVO.asString("TIPMOV"));

		// Integer setting for component editing, null read as 0. Raw-material items outside
		// transfers accept any non-zero value; service items need 2; other items need 1; transfers
		// never enable it. For example, value 1 on a service item gives false, value 2 on a
		// raw-material item gives true.
		int intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();
		if ((this.ehMateriaPrima) && (!this.ehTransf)) {
			paramEditMP = (intEditMP != 0);
		} else if (this.ehServico) {
			paramEditMP = ((intEditMP == 2) && (!this.ehTransf));
		} else {
			paramEditMP = ((intEditMP == 1) && (!this.ehTransf));
		}

		// Integer from TSIPAR with key EDITMPSOMPRECO, 0 when the key is absent; it picks the
		// price-summing mode below.
		int intEditMPSomaPreco = getInteiroTSIPAR("EDITMPSOMPRECO");
		// Summing flags are read only when editing is enabled; summing the plain price excludes
		// summing the extras, so paramEditMPSomaPreco and paramEditMPSomaExt are never both true.
		if (paramEditMP) {
			paramEditMPSomaCusto = (Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa");
			paramEditMPSomaExt = (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");
			paramEditMPSomaPreco = ((!paramEditMPSomaExt) && ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa")));
		} else {
			paramEditMPSomaPreco = false;
			paramEditMPSomaExt = false;
			paramEditMPSomaCusto = false;
		}
		paramEditMpSomaApenasKit = false;
		paramEditMPSomaRev = false;

		// Mode 0 sets the resale flag only for non-raw-material items whose editing setting is 1;
		// mode 1 sets the kit-only flag; mode 2 sets the resale flag unconditionally. Any other
		// mode leaves both false.
		if (paramEditMPSomaPreco) {
			if (intEditMPSomaPreco == 0) {
				paramEditMPSomaRev = ((!this.ehMateriaPrima) && (intEditMP == 1));
			} else if (intEditMPSomaPreco == 1) {
				paramEditMpSomaApenasKit = true;
			} else if (intEditMPSomaPreco == 2) {
				paramEditMPSomaRev = true;
			}
		}

		// Must run before the narrowing below: afterwards paramEditMP can be true only for
		// raw-material items, which would make this condition false in every case.
		if ((paramEditMP) && (!this.ehMateriaPrima)) {
			paramEditExplod = (Boolean) MGECoreParameter.getParameter("com.explode.componentes.aba.mp");
		} else {
			paramEditExplod = false;
		}

		// Final meaning of paramEditMP: the item is a raw material, editing was enabled, the note
		// is not a purchase and not the exchange case.
		paramEditMP = (this.ehMateriaPrima) && (paramEditMP) && (!this.ehCompra) && (!booTroca);

		ehCupomFiscal = ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topVO);
	}

	public boolean isParamEditExplod() {
		return paramEditExplod;
	}

	/**
	 * Entry point after a kit item is inserted or changed. It leaves production notes and items
	 * without paramEditExplod untouched, rejects postponed stock update combined with automatic
	 * lots, and does nothing when no formula is found or when an update changed no field.
	 */
	public void explodirMp(boolean inserindo, boolean algumCampoAlterado) throws Exception {
		if (ehNotaProducao) {
			return;
		}
		if (!paramEditExplod) {
			return;
		}
		if ((("S".equals(this.topVO.asString("ADIARATUALEST"))) && (this.paramLotAutKit))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01242",
					new Exception("Não preparado para 'Atualização de Estoque na Confirmação' quando o parâmetro LOTAUTKIT ligado."));
		}

		Collection<DynamicVO> itensComposicao = buscaItensComposicao();
		if ((itensComposicao == null) || (itensComposicao.isEmpty())) {
			return;
		}

		if ((inserindo) || (algumCampoAlterado)) {

			// Checked before excluirMP runs so the answer reflects link rows as they stood before
			// the components were removed; it is only meaningful on updates.
			boolean temLigacaoOrigem = !inserindo && temLigacaoOrigem();
			boolean componentesForamExcluidos = false;
			if (!inserindo) {
				componentesForamExcluidos = excluirMP();
			}

			incluirMp();

			// Proration runs only when no summing mode is on, because in those modes the kit value
			// is derived from the components instead of spread over them.
			if ((!this.paramEditMpSomaApenasKit) && (!this.paramEditMPSomaCusto) && (!this.paramEditMPSomaPreco) && (!this.paramEditMPSomaExt)) {
				ratearKit();
			}

			// Origin links are rebuilt only when the kit had a link to another note and components
			// were in fact deleted.
			if (temLigacaoOrigem && componentesForamExcluidos) {
				refazerLigacaoOrigem();
			}

			calcularImpostos();

			// Price locking holds only for non-raw-material items with price or extra summing; the
			// components' prices are then summed into the kit, with taxes.
			if (travarPreco()) {
				somarPrecoMp(false);
			}

			if ((this.paramEditMPSomaCusto) && (!this.ehMateriaPrima)) {
				somarCustoMp();
			}
		}
	}

	public boolean isParamEditMP() {
		return paramEditMP;
	}

	public boolean isParamEditMPSomaPreco() {
		return paramEditMPSomaPreco;
	}

	public boolean isParamEditMPSomaCusto() {
		return paramEditMPSomaCusto;
	}

	public boolean isParamEditMPSomaExt() {
		return paramEditMPSomaExt;
	}

	/**
	 * Sets the kit's CUSTO to the components' total cost divided by the kit quantity, rounded to 2
	 * places: CUSTOTOTAL 105 over QTDNEG 4 gives 26.25. It returns early when cost summing is off,
	 * for raw-material items, and for zero quantity, which also avoids dividing by zero.
	 */
	public void somarCustoMp() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			if ((!this.paramEditMPSomaCusto) || (this.ehMateriaPrima) || (this.itemVO.asDouble("QTDNEG") == 0.0D)) {
				return;
			}
			DynamicVO itemProdutoAcabadoVO = null;
			if (modoContextual) {
				itemProdutoAcabadoVO = this.itemVO;
			} else {
				itemProdutoAcabadoVO = (DynamicVO) this.itemProdutoAcabadoEntity.getValueObject();
			}
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queSomaMp = new NativeSql(jdbc);
			queSomaMp.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSomaMp.sql");
			queSomaMp.setReuseStatements(true);
			queSomaMp.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
			queSomaMp.setNamedParameter("SEQUENCIA", this.itemVO.asBigDecimal("SEQUENCIA"));
			ResultSet rsSomaMp = queSomaMp.executeQuery();

			// With explosion on and extras summing off, a missing row or a zero component quantity
			// leaves the cost unchanged.
			if (((!rsSomaMp.next()) || (BigDecimalUtil.getValueOrZero(rsSomaMp.getBigDecimal("QTD")).doubleValue() == 0.0D)) && (this.paramEditExplod)
					&& (!this.paramEditMPSomaExt)) {
				return;
			}
			BigDecimal custoTotal = rsSomaMp.getBigDecimal("CUSTOTOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("CUSTOTOTAL");
			double custo = BigDecimalUtil
					.getRounded(custoTotal.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 2).doubleValue();
			// Writes only when the cost differs, so an unchanged value causes no entity update.
			if (custo != itemProdutoAcabadoVO.asDouble("CUSTO")) {
				itemProdutoAcabadoVO.setProperty("CUSTO", BigDecimalUtil.valueOf(custo));
				if (!modoContextual) {
					this.itemProdutoAcabadoEntity.setValueObject((EntityVO) itemProdutoAcabadoVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Rolls component prices into the kit item, then optionally recalculates its taxes and CFOP.
	 * With alterarPaApenas true, only the kit values are changed through alteraProdutoAcabado.
	 */
	public void somarPrecoMp(boolean alterarPaApenas) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		// In resale or kit-only summing, products whose company usage is not D are left alone.
		if (((this.paramEditMPSomaRev) || (this.paramEditMpSomaApenasKit))
				&& (!"D".equals(impostosHelpper.getUsoProduto(this.cabVO.asInt("CODEMP"), this.itemVO.asBigDecimalOrZero("CODPROD")))))
			return;
		// A locked price on a kit with quantity, not exploded in the MP tab, needs a table price
		// in VLRCUS; a zero value aborts with CORE_E01243.
		if ((travarPreco()) && (this.itemVO.asDouble("QTDNEG") != 0.0D) && (!this.paramEditExplod) && (this.itemVO.asDouble("VLRCUS") == 0.0D)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01243",
					new Exception("Produto principal TEM que ter Preço de Tabela."));
		}

		alteraProdutoAcabado();
		// Taxes are skipped when only the kit is to change, when online update is off, or when
		// CALCICMS is G on a note whose status is not L.
		if ((alterarPaApenas) || (!this.atualizacaoOnLine)
				|| (("G".equals(this.topVO.asString("CALCICMS"))) && (!"L".equals(this.cabVO.asString("STATUSNOTA"))))) {
			return;
		}
		// When com.icms.produto.acabado.pelas.mps is off, zero is passed as the parent product, so
		// taxes are computed for the item without reference to the kit product.
		if ((this.paramCalcImpMp) || (!this.ehMateriaPrima)) {
			boolean paramIcmsPAnasMPS = ((Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps")).booleanValue();

			BigDecimal codProdutoPai = this.itemVO.asBigDecimal("CODPROD");
			if (!paramIcmsPAnasMPS) {
				codProdutoPai = BigDecimal.ZERO;
			}
			impostosHelpper.setCalcularTudo(false);
			impostosHelpper.calcularImpostosItem((ItemNotaVO) this.itemVO.wrapInterface(ItemNotaVO.class),
					BigDecimalUtil.getValueOrZero(codProdutoPai));
		}
		impostosHelpper.atualizaCFO((ItemNotaVO) this.itemVO.wrapInterface(ItemNotaVO.class));
	}

	/**
	 * Base used to turn a discount value into a percentage. Example with no service total: kit
	 * total 100, IPI 10 (SOMARIPI not N), ST 5 and SOMASUBST not N gives 115; with
	 * com.calc.perc.desc.sem.impostos on it is just 100.
	 */
	private BigDecimal getTotParaDesc(double vlrTotalPa) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		double totServico = 0.0D;
		// The service total from the components is subtracted only in kit-only summing for kit
		// items that are neither raw material nor service and whose company usage is D.
		if ((this.paramEditMpSomaApenasKit) && (!this.ehMateriaPrima) && (!this.ehServico)
				&& ("D".equals(impostosHelpper.getUsoProduto(this.cabVO.asInt("CODEMP"), this.itemVO.asBigDecimalOrZero("CODPROD"))))) {

			JdbcWrapper jdbc = null;
			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();
				NativeSql queTotalizadoresMP = null;
				queTotalizadoresMP = new NativeSql(jdbc);
				queTotalizadoresMP.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSoma.sql");
				queTotalizadoresMP.setReuseStatements(true);
				queTotalizadoresMP.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
				queTotalizadoresMP.setNamedParameter("SEQUENCIA", this.itemVO.asBigDecimal("SEQUENCIA"));
				ResultSet rsTotalizadoresMp = queTotalizadoresMP.executeQuery();
				if (rsTotalizadoresMp.next()) {
					totServico = rsTotalizadoresMp.getDouble("TOTSERVICO");
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		double vlrTot = 0.0D;
		double vlrIpi = !"N".equals(this.topVO.asString("SOMARIPI")) ? this.itemVO.asDouble("VLRIPI") : 0.0D;

		if (this.paramPercDescSemImposto) {
			vlrTot = vlrTotalPa - totServico;
		} else if ((this.paramTipTabPrecos == 9) && (!this.ehCompra)) {
			vlrTot = vlrTotalPa + vlrIpi + this.itemVO.asDouble("VLRSUBST") - totServico - this.itemVO.asDouble("VLRREPRED");
		} else if (!"N".equals(this.topVO.asString("SOMASUBST"))) {
			vlrTot = vlrTotalPa + vlrIpi + this.itemVO.asDouble("VLRSUBST") - totServico;
		} else {
			vlrTot = vlrTotalPa + vlrIpi - totServico;
		}

		return BigDecimal.valueOf(vlrTot);
	}

	/**
	 * Recomputes the kit's VLRTOT as rounded quantity times rounded unit price: QTDNEG 3 and
	 * VLRUNIT 3.3333 with two price decimals give 3 × 3.33 = 9.99. On fiscal coupons with
	 * truncation on, 2.345 becomes 2.34 instead of 2.35.
	 */
	private void calcularValorTotal(DynamicVO itemProdutoAcabadoVO) throws Exception {
		int decQtd = itemProdutoAcabadoVO.asInt("Produto.DECQTD");
		int decVlr = itemProdutoAcabadoVO.asInt("Produto.DECVLR");
		itemProdutoAcabadoVO.setProperty("VLRTOT",
				BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimalOrZero("QTDNEG"), decQtd)
						.multiply(BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		if ((this.ehCupomFiscal) && (this.paramImpFiscalTrunca)) {
			itemProdutoAcabadoVO.setProperty("VLRTOT", BigDecimalUtil.truncate((BigDecimal) itemProdutoAcabadoVO.getProperty("VLRTOT"), 2));
		} else {
			itemProdutoAcabadoVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((BigDecimal) itemProdutoAcabadoVO.getProperty("VLRTOT"), 2));
		}

		// Unless CALCICMS is B, ICMS, ST and IPI bases, rates and values on the kit are cleared,
		// leaving tax values for a later calculation or for the components.
		if (!"B".equals(this.topVO.asString("CALCICMS"))) {
			itemProdutoAcabadoVO.setProperty("BASEICMS", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("ALIQICMS", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRICMS", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("BASESUBSTIT", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRSUBST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("BASESTUFDEST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRICMSUFDEST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("BASESTANT", BigDecimalUtil.ZERO_VALUE);
			if ("C".equals(this.topVO.asString("CALCICMS"))) {
				itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
			}
			itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("ALIQIPI", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRIPI", BigDecimalUtil.ZERO_VALUE);
		}
		// Discount value is base × PERCDESC / 100, rounded to paramCustoDec places on purchases
		// and 2 otherwise: base 200 at 5% gives 10.00. With unit rounding on and QTDNEG 3, 10 / 3
		// rounds to 3.33 and 3.33 × 3 gives 9.99. alteraProdutoAcabado zeroes PERCDESC before
		// calling, so on that path the value stays zero.
		if (itemProdutoAcabadoVO.asDouble("QTDNEG") > 0.0D) {
			BigDecimal vlrDesc = BigDecimalUtil.ZERO_VALUE;
			if (itemProdutoAcabadoVO.asDouble("PERCDESC") != 0.0D) {
				if (this.ehCompra) {
					vlrDesc = BigDecimalUtil.getRounded(getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT"))
							.multiply(itemProdutoAcabadoVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, mathCtx), this.paramCustoDec);
				} else {
					vlrDesc = BigDecimalUtil.getRounded(getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT"))
							.multiply(itemProdutoAcabadoVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
					if (paramArredondaVlrDescUnit) {
						vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil
								.getRounded(vlrDesc.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), decVlr)
								.multiply(itemProdutoAcabadoVO.asBigDecimal("QTDNEG")), 2);
					}
				}
			}
			itemProdutoAcabadoVO.setProperty("PERCDESC", vlrDesc);
		}
	}

	/**
	 * Rebuilds the kit's unit price, total, discount and optionally dollar price from the sums of
	 * its linked components returned by SuporteKitHelper_queSomaMp.sql, then writes the kit back
	 * unless modoContextual is set.
	 */
	private void alteraProdutoAcabado() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			DynamicVO itemProdutoAcabadoVO = null;
			if (modoContextual) {
				itemProdutoAcabadoVO = this.itemVO;
			} else {
				itemProdutoAcabadoVO = (DynamicVO) this.itemProdutoAcabadoEntity.getValueObject();
			}
			NativeSql queSomaMp = null;
			queSomaMp = new NativeSql(jdbc);
			queSomaMp.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSomaMp.sql");
			queSomaMp.setReuseStatements(true);
			queSomaMp.setNamedParameter("NUNOTA", itemProdutoAcabadoVO.asBigDecimal("NUNOTA"));
			queSomaMp.setNamedParameter("SEQUENCIA", itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA"));
			ResultSet rsSomaMp = queSomaMp.executeQuery();

			// With explosion on and extras summing off, a missing sum row or zero component
			// quantity leaves the kit as it is.
			if (((!rsSomaMp.next()) || (BigDecimalUtil.getValueOrZero(rsSomaMp.getBigDecimal("QTD")).doubleValue() == 0.0D)) && (this.paramEditExplod)
					&& (!this.paramEditMPSomaExt)) {
				return;
			}

			itemProdutoAcabadoVO.setProperty("PERCDESC", BigDecimalUtil.ZERO_VALUE);
			BigDecimal vlrTot = rsSomaMp.getBigDecimal("VLRTOT") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLRTOT");
			BigDecimal vlrExtra = rsSomaMp.getBigDecimal("VLREXTRA") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLREXTRA");

			// Three pricing modes. Kit-only summing, or a TIPOIMPKIT other than K, sets VLRUNIT
			// and VLRCUS to component total over kit quantity. Extras summing with a non-zero
			// extra adds extra over quantity to VLRCUS. Otherwise the component total over
			// quantity is added to VLRCUS: total 50, QTDNEG 2, VLRCUS 10 gives 35.
			if ((this.paramEditMpSomaApenasKit) || ((this.topVO != null) && (!"K".equals(this.topVO.asString("TIPOIMPKIT"))))) {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9));
				itemProdutoAcabadoVO.setProperty("VLRCUS", itemProdutoAcabadoVO.getProperty("VLRUNIT"));
			} else if ((this.paramEditMPSomaExt) && (vlrExtra.doubleValue() != 0.0D)) {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", itemProdutoAcabadoVO.asBigDecimal("VLRCUS").add(
						BigDecimalUtil.getRounded(vlrExtra.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9)));
			} else {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", itemProdutoAcabadoVO.asBigDecimalOrZero("VLRCUS").add(
						BigDecimalUtil.getRounded(vlrTot.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9)));
			}
			calcularValorTotal(itemProdutoAcabadoVO);

			// Permission holds when the PermissaoAcesso lookup finds a row; a FinderException only
			// means it is absent.
			boolean temPermissao = false;
			try {
				DynamicVO permissaoAcessoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("PermissaoAcesso",
						new Object[] { BigDecimalUtil.ZERO_VALUE, new BigDecimal(466410), BigDecimalUtil.ZERO_VALUE });
				temPermissao = true;
			} catch (FinderException e) {
				temPermissao = false;
			}

			// On sales whose operation type has TEMINDEX S, the dollar unit price is the net value
			// divided by the header's currency rate, rounded to 2 places; zero quantity, a zero
			// net value or a zero rate gives 0.
			if ((temPermissao) && (this.ehVenda) && ("S".equals(this.topVO.asString("TEMINDEX")))) {
				double vlrLiq = 0.0D;
				double vlrUnitDolar = 0.0D;
				if (itemProdutoAcabadoVO.asDouble("QTDNEG") == 0.0D) {
					vlrLiq = 0.0D;
				} else {
					vlrLiq = itemProdutoAcabadoVO.asDouble("VLRTOT") - itemProdutoAcabadoVO.asDouble("VLRDESC") / itemProdutoAcabadoVO.asDouble("QTDNEG");
				}

				if ((vlrLiq == 0.0D) || (this.cabVO.asDouble("VLRMOEDA") == 0.0D)) {
					vlrUnitDolar = 0.0D;
				} else {
					vlrUnitDolar = BigDecimalUtil
							.getRounded(BigDecimalUtil.valueOf(vlrLiq).divide(this.cabVO.asBigDecimal("VLRMOEDA"), mathCtx), 2).doubleValue();
				}
				itemProdutoAcabadoVO.setProperty("VLRUNITDOLAR", BigDecimalUtil.valueOf(vlrUnitDolar));
			}
			// Kit discount becomes the components' discount sum rounded to 2 places, and the
			// percentage is that value over the base of getTotParaDesc times 100: 6 over 120 gives
			// 5.00. A zero base keeps the zero set earlier.
			BigDecimal vlrDesc = rsSomaMp.getBigDecimal("VLRDESC") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLRDESC");
			itemProdutoAcabadoVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));
			BigDecimal totalDesconto = getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT"));
			if (totalDesconto.doubleValue() != 0.0D) {
				itemProdutoAcabadoVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimal("VLRDESC").divide(totalDesconto, mathCtx)
						.multiply(BigDecimalUtil.CEM_VALUE), 2));
			}
			if (!modoContextual) {
				this.itemProdutoAcabadoEntity.setValueObject((EntityVO) itemProdutoAcabadoVO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Proration is always needed while mge.com.permite.mp.sem.custo is off. When it is on,
	 * proration is needed only if the linked components have a positive sum of rounded VLRCUS ×
	 * QTDNEG; a null sum reads as 0 and returns false.
	 */
	private boolean itemNecessitaDeRateio() throws Exception {
		boolean permiteMpSemCusto = MGECoreParameter.getParameterAsBoolean("mge.com.permite.mp.sem.custo");
		if (permiteMpSemCusto) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();
				NativeSql queTemCustoMp = new NativeSql(jdbc);
				queTemCustoMp.appendSql(" SELECT sum(round(I.VLRCUS * I.QTDNEG, 2)) AS TOTAL ");
				queTemCustoMp.appendSql(" FROM TGFVAR V ");
				queTemCustoMp.appendSql(" , TGFITE I ");
				queTemCustoMp.appendSql(" WHERE V.NUNOTA = :NUNOTA ");
				queTemCustoMp.appendSql(" AND V.NUNOTA = V.NUNOTAORIG ");
				queTemCustoMp.appendSql(" AND V.SEQUENCIAORIG = :SEQUENCIA ");
				queTemCustoMp.appendSql(" AND I.NUNOTA = :NUNOTA ");
				queTemCustoMp.appendSql(" AND V.SEQUENCIA = I.SEQUENCIA ");
				queTemCustoMp.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
				queTemCustoMp.setNamedParameter("SEQUENCIA", this.itemVO.asBigDecimal("SEQUENCIA"));

				rset = queTemCustoMp.executeQuery();
				if (rset.next()) {
					if (rset.getDouble(1) > 0.0D) {
						return true;
					}
				} else {
					return false;
				}
				return false;
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return true;
	}

	/**
	 * Spreads the kit's VLRTOT and VLRDESC over its components in proportion to each component's
	 * TOTAL, writing VLRUNIT, VLRTOT, PRECOBASE, VLRDESC and PERCDESC, then puts any rounding
	 * difference on the last component handled.
	 */
	public void ratearKit() throws Exception {
		JdbcWrapper jdbc = null;

		if (!itemNecessitaDeRateio()) {
			return;
		}
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queMateriasPrimas = new NativeSql(jdbc);
			queMateriasPrimas.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queMateriasPrimas.sql");
			queMateriasPrimas.setReuseStatements(true);
			queMateriasPrimas.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
			queMateriasPrimas.setNamedParameter("SEQUENCIA", this.itemVO.asBigDecimal("SEQUENCIA"));
			ResultSet rsMateriasPrimas = queMateriasPrimas.executeQuery();
			boolean hasRegister = rsMateriasPrimas.next();
			// Rows are first copied into plain holders, so the update loop below works after the
			// result set has been read to its end.
			Collection<ItemMateriaPrima> itensMateriaPrima = new ArrayList<ItemMateriaPrima>();
			if (hasRegister) {
				double totalMateriaPrima = 0;
				double totalProdutoAcabado = itemVO.asDouble("VLRTOT");
				double totalDescProdutoAcabado = itemVO.asDouble("VLRDESC");
				double totalServico = 0.0D;
				// Unit prices of components are rounded to 2 places, or to 4 in kit-only summing.
				int decVlr = 2;

				if (paramEditMpSomaApenasKit) {
					decVlr = 4;
				}

				while (hasRegister) {
					// In kit-only summing, service components feed totalServico instead of the
					// material total and are later skipped when values are spread.
					if ((this.paramEditMpSomaApenasKit) && ("S".equals(rsMateriasPrimas.getString("USOPROD")))) {
						if ("S".equals(rsMateriasPrimas.getString("USOPROD"))) {
							totalServico += rsMateriasPrimas.getDouble("TOTAL");
						}
					} else {
						totalMateriaPrima += rsMateriasPrimas.getDouble("TOTAL");
					}
					ItemMateriaPrima itemMateriaPrima = new ItemMateriaPrima();
					itemMateriaPrima.nunota = rsMateriasPrimas.getBigDecimal("NUNOTA");
					itemMateriaPrima.sequencia = rsMateriasPrimas.getBigDecimal("SEQUENCIA");
					itemMateriaPrima.qtdNeg = rsMateriasPrimas.getBigDecimal("QTDNEG");
					itemMateriaPrima.total = rsMateriasPrimas.getBigDecimal("TOTAL");
					itemMateriaPrima.vlrDesc = rsMateriasPrimas.getBigDecimal("VLRDESC");
					itemMateriaPrima.vlrUnit = rsMateriasPrimas.getBigDecimal("VLRUNIT");
					itemMateriaPrima.usoProd = rsMateriasPrimas.getString("USOPROD");
					itemMateriaPrima.vlrTot = rsMateriasPrimas.getBigDecimal("VLRTOT");
					itensMateriaPrima.add(itemMateriaPrima);

					hasRegister = rsMateriasPrimas.next();
				}
				// Every proration divides by the material total, so a zero total aborts with
				// CORE_E01244.
				if (totalMateriaPrima == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01244", new Exception("Pelo menos uma Mat.Prima deve ter preço."));
				}

				// In kit-only summing the services' total is removed from the kit discount that
				// will be spread.
				if (paramEditMpSomaApenasKit) {
					totalDescProdutoAcabado -= totalServico;
				}

				double difTotal;
				double difDesc;
				double totDescMPRateio = 0.0D;
				double totVlrTotMPRateio = 0.0D;

				BigDecimal ultimaMpRateada = null;

				Iterator iterator = itensMateriaPrima.iterator();
				while (iterator.hasNext()) {
					ItemMateriaPrima itemMateriaPrima = (ItemMateriaPrima) iterator.next();
					if ((this.paramEditMpSomaApenasKit) && ("S".equals(itemMateriaPrima.usoProd))) {
						continue;
					}

					PersistentLocalEntity itemMateriaPrimaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemMateriaPrima.nunota, itemMateriaPrima.sequencia });
					DynamicVO itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();

					// A zero-quantity component keeps its total and gets unit price 0, avoiding a
					// division by its quantity.
					if (itemMateriaPrima.qtdNeg.doubleValue() == 0) {
						itemMateriaPrimaVO.setProperty("VLRUNIT", BigDecimal.ZERO);
						itemMateriaPrimaVO.setProperty("VLRTOT", itemMateriaPrima.vlrTot);
					} else if (totalProdutoAcabado != totalMateriaPrima) {
						BigDecimal relCustoTotalMp = itemMateriaPrima.total.divide(BigDecimal.valueOf(totalMateriaPrima), mathCtx);
						BigDecimal vlrUnitPa = BigDecimal.valueOf(totalProdutoAcabado).divide(itemMateriaPrima.qtdNeg, mathCtx);
						BigDecimal vlrUnit = BigDecimalUtil.getRounded(relCustoTotalMp.multiply(vlrUnitPa), decVlr);

						itemMateriaPrimaVO.setProperty("VLRUNIT", vlrUnit);

						BigDecimal vlrTot = itemMateriaPrima.qtdNeg.multiply(vlrUnit);
						if (paramImpFiscalTrunca) {
							vlrTot = BigDecimalUtil.truncate(vlrTot, 2);
						} else {
							vlrTot = BigDecimalUtil.getRounded(vlrTot, 2);
						}
						itemMateriaPrimaVO.setProperty("VLRTOT", vlrTot);
					} else {
						itemMateriaPrimaVO.setProperty("VLRUNIT", itemMateriaPrima.vlrUnit);
						itemMateriaPrimaVO.setProperty("VLRTOT", itemMateriaPrima.vlrTot);
					}
					itemMateriaPrimaVO.setProperty("PRECOBASE", itemMateriaPrimaVO.asBigDecimal("VLRUNIT"));
					// Discount follows the component's share of the kit total: component 90, kit
					// discount 30, kit total 300 gives 9.00 and a percentage of 10.0000, kept to 4
					// places.
					if ((totalDescProdutoAcabado != 0.0D) && (itemMateriaPrimaVO.asDouble("VLRTOT") != 0.0D)) {
						BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRTOT")
								.multiply(BigDecimal.valueOf(totalDescProdutoAcabado)).divide(BigDecimal.valueOf(totalProdutoAcabado), mathCtx), 2);
						itemMateriaPrimaVO.setProperty("VLRDESC", vlrDesc);

						if (itemMateriaPrimaVO.asDouble("VLRTOT") != 0.0D) {
							BigDecimal percDesc = BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRDESC").divide(itemMateriaPrimaVO.asBigDecimal("VLRTOT"),
									mathCtx).multiply(BigDecimalUtil.CEM_VALUE, mathCtx), 4);
							itemMateriaPrimaVO.setProperty("PERCDESC", percDesc);
						}
					} else {
						itemMateriaPrimaVO.setProperty("VLRDESC", BigDecimal.ZERO);
						itemMateriaPrimaVO.setProperty("PERCDESC", BigDecimal.ZERO);
					}

					totDescMPRateio += itemMateriaPrimaVO.asDouble("VLRDESC");
					totVlrTotMPRateio += itemMateriaPrimaVO.asDouble("VLRTOT");
					ultimaMpRateada = itemMateriaPrimaVO.asBigDecimal("SEQUENCIA");
					itemMateriaPrimaEntity.setValueObject((EntityVO) itemMateriaPrimaVO);
				}

				// Residual rounding moves to the last prorated component: a kit of 100 split
				// equally over three gives 33.33 each and a sum of 99.99, so the last becomes
				// 33.34 and its unit price is recomputed from the new total.
				difTotal = BigDecimalUtil.getRoundedDouble(totalProdutoAcabado - totVlrTotMPRateio, 2);
				difDesc = BigDecimalUtil.getRoundedDouble(totalDescProdutoAcabado - totDescMPRateio, 2);

				if ((Math.abs(difTotal) > 0.0D) || (Math.abs(difDesc) > 0.0D)) {
					PersistentLocalEntity ultimaMpRateadaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemVO.asBigDecimal("NUNOTA"), ultimaMpRateada });
					DynamicVO ultimaMpRateadaVO = (DynamicVO) ultimaMpRateadaEntity.getValueObject();
					BigDecimal vlrTot = BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(ultimaMpRateadaVO.asDouble("VLRTOT") + difTotal, 2));
					ultimaMpRateadaVO.setProperty("VLRTOT", vlrTot);

					BigDecimal vlrunit = BigDecimalUtil.getRounded(vlrTot.divide(ultimaMpRateadaVO.asBigDecimal("QTDNEG"), mathCtx), decVlr);
					ultimaMpRateadaVO.setProperty("VLRUNIT", vlrunit);

					ultimaMpRateadaVO.setProperty("VLRDESC", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(ultimaMpRateadaVO.asDouble("VLRDESC") + difDesc, 2)));

					if (ultimaMpRateadaVO.asDouble("VLRTOT") != 0.0D) {
						BigDecimal percDesc = BigDecimalUtil.getRounded(ultimaMpRateadaVO.asBigDecimal("VLRDESC").divide(ultimaMpRateadaVO.asBigDecimal("VLRTOT"), mathCtx)
								.multiply(BigDecimalUtil.CEM_VALUE, mathCtx), 4);
						ultimaMpRateadaVO.setProperty("PERCDESC", percDesc);
					}
					ultimaMpRateadaEntity.setValueObject((EntityVO) ultimaMpRateadaVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Recreates link rows from SuporteKitHelper_queTGFVAROrigem.sql for the kit sequence, copying
	 * note, sequence, origin, attended quantity and status from each row returned; explodirMp
	 * calls it only after deleting components of a kit that had a link to another note.
	 */
	private void refazerLigacaoOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queLigacaoOrigem = null;
		ResultSet rsLigacaoOrigem = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			queLigacaoOrigem = new NativeSql(jdbc);
			queLigacaoOrigem.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queTGFVAROrigem.sql");
			queLigacaoOrigem.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
			queLigacaoOrigem.setNamedParameter("SEQUENCIA_KIT", this.itemVO.asBigDecimal("SEQUENCIA"));
			rsLigacaoOrigem = queLigacaoOrigem.executeQuery();
			while (rsLigacaoOrigem.next()) {
				DynamicVO tgfvarVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				tgfvarVO.setProperty("NUNOTA", rsLigacaoOrigem.getBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIA", rsLigacaoOrigem.getBigDecimal("SEQUENCIA"));
				tgfvarVO.setProperty("NUNOTAORIG", rsLigacaoOrigem.getBigDecimal("NUNOTAORIG"));
				tgfvarVO.setProperty("SEQUENCIAORIG", rsLigacaoOrigem.getBigDecimal("SEQUENCIAORIG"));
				tgfvarVO.setProperty("QTDATENDIDA", rsLigacaoOrigem.getBigDecimal("QTDATENDIDA"));
				tgfvarVO.setProperty("STATUSNOTA", rsLigacaoOrigem.getString("STATUSNOTA"));
				this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLigacaoOrigem);
			NativeSql.releaseResources(queLigacaoOrigem);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True when at least one link row for the kit's own sequence in this note points to a
	 * different note (NUNOTA differs from NUNOTAORIG).
	 */
	private boolean temLigacaoOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queTemLigacaoOrigem = null;
		ResultSet rsTemLigacaoOrigem = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			queTemLigacaoOrigem = new NativeSql(jdbc);
			queTemLigacaoOrigem
					.appendSql("SELECT COUNT(*) AS QTD FROM TGFVAR WHERE NUNOTA = :NUNOTA AND NUNOTA <> NUNOTAORIG AND SEQUENCIA = :SEQUENCIA");
			queTemLigacaoOrigem.setNamedParameter("NUNOTA", this.itemVO.asBigDecimal("NUNOTA"));
			queTemLigacaoOrigem.setNamedParameter("SEQUENCIA", this.itemVO.asBigDecimal("SEQUENCIA"));
			rsTemLigacaoOrigem = queTemLigacaoOrigem.executeQuery();
			if (rsTemLigacaoOrigem.next()) {
				return rsTemLigacaoOrigem.getInt("QTD") > 0;
			}
			return false;
		} finally {
			JdbcUtils.closeResultSet(rsTemLigacaoOrigem);
			NativeSql.releaseResources(queTemLigacaoOrigem);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Holder for one row of the component query used by ratearKit.
	 */
	public class ItemMateriaPrima {
		BigDecimal sequencia;
		BigDecimal qtdNeg;
		BigDecimal total;
		BigDecimal vlrDesc;
		String usoProd;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
		BigDecimal nunota;
	}

	/**
	 * Inserts a component with automatic lot choice: the needed quantity, kit QTDNEG × QTDMISTURA,
	 * is taken from the stock rows of SuporteKitHelper_queEstoqueAnterior.sql in the order
	 * returned. Need 10 against lots holding 4 and 8 creates two items, 4 and 6. Missing rows, or
	 * quantity left after the last row, raise CORE_E01247.
	 */
	private void incluirItensControleAutLote(DynamicVO itemComposicaoVO, boolean incluiMpProducao, TotaisMp totaisMp) throws Exception {
		if (incluiMpProducao) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01245",
					new Exception("Não preparado para dividir quantidade quando parâmetro \n'Explode Componentes na aba de MP' estiver ligado."));
		}
		// Groups whose VALEST is N or A cannot use automatic lots; the error names the product and
		// which of the two settings blocks it.
		if ("N-A".indexOf(itemComposicaoVO.asString("ProdutoMateriaPrima.GrupoProduto.VALEST")) > -1) {
			StringBuffer msgAviso = new StringBuffer();
			msgAviso.append("Para apontar lote automaticamente é necessário que os produtos validem estoque ");
			msgAviso.append("(\"Não valida\" e \"Pela Empresa, mas aceita\" não é permitido).");
			msgAviso.append(" O grupo do produto ");
			msgAviso.append(itemComposicaoVO.asBigDecimal("ProdutoMateriaPrima.CODPROD"));
			msgAviso.append(" - ");
			msgAviso.append(itemComposicaoVO.asString("ProdutoMateriaPrima.DESCRPROD"));
			msgAviso.append("N".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.GrupoProduto.VALEST")) ? " (\"Não valida\")." : " (\"Pela Empresa, mas aceita\").");
			throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01246",
					new EstoqueBusinessException(msgAviso.toString(), "WEST000027"));
		}
		BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");

		double qtdMistura = incluiMpProducao ? itemComposicaoVO.asDouble("QTDNEG") : itemComposicaoVO.asDouble("QTDMISTURA");

		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queEstoqueAnterior = preparaQueEstoqueAnterior(jdbc);
			queEstoqueAnterior.setNamedParameter("DTHOJE", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			queEstoqueAnterior.setNamedParameter("CODEMP", this.cabVO.asBigDecimal("CODEMP"));
			queEstoqueAnterior.setNamedParameter("CODPROD", codMatPrima);

			// The placeholder is still present only when no locals were excluded; it then becomes
			// a filter on the component's local or local 0.
			if (queEstoqueAnterior.getSqlBuf().indexOf("/*AND CODLOCAL NOT IN ()*/") > -1) {
				StringUtils.replaceString("/*AND CODLOCAL NOT IN ()*/", " AND (this.CODLOCAL = :CODLOCAL OR this.CODLOCAL = 0)", queEstoqueAnterior.getSqlBuf(),
						true);
				queEstoqueAnterior.setNamedParameter("CODLOCAL", itemComposicaoVO.getProperty("CODLOCALMP"));
			}

			String statusLote = null;
			if ("N".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.USASTATUSLOTE"))) {
				statusLote = "N";
			} else {
				statusLote = this.topVO.asString("STATUSBAIXAEST");
			}

			queEstoqueAnterior.setNamedParameter("STATUSLOTE", statusLote);

			ResultSet rsEstoqueAnterior = queEstoqueAnterior.executeQuery();
			boolean hasRegister = rsEstoqueAnterior.next();
			if (!hasRegister) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01247", new Exception("Não existe estoque suficiente para MP: " + codMatPrima));
			}
			double qtdeMpRestante = this.itemVO.asDouble("QTDNEG") * qtdMistura;
			while ((qtdeMpRestante > 0.0D) && (hasRegister)) {
				DynamicVO itemMateriaPrimaVO = inicializaItemMateriaPrimaVO(itemComposicaoVO, codMatPrima);
				itemMateriaPrimaVO.setProperty("CODLOCALORIG", rsEstoqueAnterior.getBigDecimal("CODLOCAL"));
				itemMateriaPrimaVO.setProperty("CONTROLE", rsEstoqueAnterior.getString("CONTROLE"));
				itemMateriaPrimaVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));
				itemMateriaPrimaVO.setProperty("PENDENTE", this.itemVO.asString("PENDENTE"));
				itemMateriaPrimaVO.setProperty("RESERVA", this.itemVO.asString("RESERVA"));

				// Stock-update flag: 1 when the kit item is a reservation, the operation type's
				// ATUALESTMP when stock update is not postponed, otherwise 0.
				int atualEst = 0;
				if ("S".equals(this.itemVO.asString("RESERVA"))) {
					atualEst = 1;
				} else if (!"S".equals(this.topVO.asString("ADIARATUALEST"))) {
					atualEst = this.topVO.asInt("ATUALESTMP");
				}
				itemMateriaPrimaVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));
				itemMateriaPrimaVO.setProperty("STATUSLOTE", statusLote);

				if (qtdeMpRestante > rsEstoqueAnterior.getDouble("ESTOQUE")) {
					itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(rsEstoqueAnterior.getDouble("ESTOQUE")));
					qtdeMpRestante -= rsEstoqueAnterior.getDouble("ESTOQUE");
				} else {
					itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeMpRestante));
					qtdeMpRestante = 0.0D;
				}
				itemMateriaPrimaVO.setProperty("QTDFORMULA", itemMateriaPrimaVO.asBigDecimal("QTDNEG"));

				inicializaProduto(itemMateriaPrimaVO);

				PersistentLocalEntity itemMateriaPrimaEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemMateriaPrimaVO);
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", (Object) itemMateriaPrimaVO.getPrimaryKey());
				itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();

				double vlrTotItem = ((BigDecimal) itemMateriaPrimaVO.getProperty("VLRTOT")).doubleValue();
				// Uses >= so on equal totals the later component becomes the one that receives
				// rounding differences in ratearMpProducao.
				if (vlrTotItem >= totaisMp.maiorValor) {
					totaisMp.maiorSeq = itemMateriaPrimaVO.asBigDecimal("SEQUENCIA");
					totaisMp.maiorValor = vlrTotItem;
				}
				totaisMp.vlrTotal += vlrTotItem;
				gravaTGFVAR(itemMateriaPrimaVO);

				hasRegister = rsEstoqueAnterior.next();
			}
			if (qtdeMpRestante > 0.0D) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01247", new Exception("Não existe estoque suficiente para MP: " + codMatPrima));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Local for a component, tried in order: 0 when the product does not use locals; the forced
	 * parameter outside TIPMOV T; otherwise the composition local, then the lowest local with
	 * stock when enabled and still 0, then the user's default, then the company and product
	 * defaults when buscar.local.padrao.para.componente.kit is on.
	 */
	private BigDecimal getLocalMP(DynamicVO itemComposicaoVO, boolean incluiMpProducao) throws Exception {
		BigDecimal codLocal = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODLOCALORIG") : itemComposicaoVO.asBigDecimal("CODLOCALMP");

		if (!itemComposicaoVO.asBoolean("Produto.USALOCAL")) {
			codLocal = BigDecimal.ZERO;
		} else if ((this.paramLocalDestMpKit != -1) && (!"T".equals(this.cabVO.asString("TIPMOV")))) {
			codLocal = BigDecimal.valueOf(this.paramLocalDestMpKit);
		} else {
			if ((this.paramInfMinLocal) && (codLocal.longValue() == 0L)) {
				JdbcWrapper jdbc = null;
				try {
					jdbc = this.dwfEntityFacade.getJdbcWrapper();
					NativeSql queMenorLocal = preparaQueMenorLocal(jdbc);

					String statusLote = null;
					if (!itemComposicaoVO.asBoolean("Produto.USASTATUSLOTE")) {
						statusLote = "N";
					} else {
						statusLote = this.topVO.asString("STATUSBAIXAEST");
					}
					codLocal = BigDecimal.valueOf(getMenorLocalComEstoque(queMenorLocal, this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODTIPOPER"), statusLote,
							itemComposicaoVO.asBigDecimal("CODPROD")));
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
			if (codLocal.longValue() == 0L) {
				codLocal = this.paramLocalPadrao;
			}

			if (codLocal.longValue() == 0L && MGECoreParameter.getParameterAsBoolean("buscar.local.padrao.para.componente.kit")) {
				codLocal = getLocalPadraoComponenteKit(this.cabVO.asBigDecimal("CODEMP"), itemComposicaoVO.asBigDecimal("CODPROD"), itemComposicaoVO.asBigDecimal("CODMATPRIMA"));
			}
		}
		return codLocal;
	}

	/**
	 * Picks the company-product default local of the component, else that of the kit product, else
	 * the company's LOCALPAD, through the SQL nullvalue chain; 0 when the company row is missing
	 * or all are null.
	 */
	private BigDecimal getLocalPadraoComponenteKit(BigDecimal codEmp, BigDecimal codProd, BigDecimal codMatPrima) throws Exception {
		BigDecimal codLocal = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   nullvalue(MPEM.CODLOCALPAD, nullvalue(PPEM.CODLOCALPAD, EMP.LOCALPAD)) AS CODLOCAL");
			sql.appendSql(" FROM ");
			sql.appendSql("   TGFEMP EMP ");
			sql.appendSql("   LEFT JOIN TGFPEM MPEM ON (MPEM.CODEMP = EMP.CODEMP AND MPEM.CODPROD = :CODMATPRIMA) ");
			sql.appendSql("   LEFT JOIN TGFPEM PPEM ON (PPEM.CODEMP = EMP.CODEMP AND PPEM.CODPROD = :CODPROD) ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   EMP.CODEMP = :CODEMP ");

			sql.setNamedParameter("CODMATPRIMA", codMatPrima);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CODEMP", codEmp);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				codLocal = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODLOCAL"));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return codLocal;
	}

	private String getControleMP(DynamicVO itemComposicaoVO, boolean incluiMpProducao) {
		String controle = incluiMpProducao ? itemComposicaoVO.asString("CONTROLE") : itemComposicaoVO.asString("CONTROLEMP");
		return controle;
	}

	/**
	 * Builds, without saving, a component item for one composition row. Quantity starts as kit
	 * QTDNEG × QTDMISTURA (or the row's QTDNEG in production). A per-product quantity in the
	 * session map ItemNota.inserir.mps replaces it and, like production mode, turns off the sheet
	 * conversion.
	 */
	private DynamicVO buidItemMateriaPrima(DynamicVO itemComposicaoVO, boolean incluiMpProducao, BigDecimal qtdePai, BigDecimal codLocal, String controle)
			throws Exception {
		BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");
		double qtdMistura = incluiMpProducao ? itemComposicaoVO.asDouble("QTDNEG") : itemComposicaoVO.asDouble("QTDMISTURA");
		double qtdeNegMp = this.itemVO.asDouble("QTDNEG") * qtdMistura;
		boolean converteQtdMatPrima = true;
		Map infoMps = (Map) JapeSession.getProperty("ItemNota.inserir.mps", null);

		if ((infoMps != null) || (incluiMpProducao)) {
			converteQtdMatPrima = false;
		}

		if ((infoMps != null) && (infoMps.containsKey(codMatPrima))) {
			qtdeNegMp = ((BigDecimal) infoMps.get(codMatPrima)).doubleValue();
		}

		DynamicVO itemMateriaPrimaVO = inicializaItemMateriaPrimaVO(itemComposicaoVO, codMatPrima);

		// Caller-supplied local and control, as used for chosen alternatives, take precedence over
		// the ones computed from the composition.
		if (codLocal == null) {
			codLocal = getLocalMP(itemComposicaoVO, incluiMpProducao);
		}
		if (controle == null) {
			controle = getControleMP(itemComposicaoVO, incluiMpProducao);
		}

		itemMateriaPrimaVO.setProperty("CODLOCALORIG", codLocal);
		itemMateriaPrimaVO.setProperty("CONTROLE", controle);
		itemMateriaPrimaVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));

		int atualEst = 0;

		// In production mode the sign comes from the operation type's ATUALEST: B gives -1, E
		// gives 1, any other value 0; pending and reservation are then forced to N.
		if (incluiMpProducao) {
			if ("B".equals(this.topVO.asString("ATUALEST"))) {
				atualEst = -1;
			} else if ("E".equals(this.topVO.asString("ATUALEST"))) {
				atualEst = 1;
			}
		} else if (this.itemVO.asBoolean("RESERVA")) {
			atualEst = 1;
		} else if (!"S".equals(this.topVO.asString("ADIARATUALEST"))) {
			atualEst = this.topVO.asInt("ATUALESTMP");

		}
		itemMateriaPrimaVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));
		itemMateriaPrimaVO.setProperty("PENDENTE", incluiMpProducao ? "N" : itemVO.getProperty("PENDENTE"));
		itemMateriaPrimaVO.setProperty("RESERVA", incluiMpProducao ? "N" : itemVO.getProperty("RESERVA"));
		itemMateriaPrimaVO.setProperty("STATUSLOTE", this.itemVO.getProperty("STATUSLOTE"));

		if (converteQtdMatPrima) {
			if (incluiMpProducao) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01249",
						new Exception("Não preparado para dividir quantidade quando parâmetro \n'Explode Componentes na aba de MP' estiver ligado."));
			}
			double qtdeMateriaPrima = qtdeNegMp;
			if ((this.paramConverteMQuadradoKG) && ("I".equals(itemComposicaoVO.asString("Produto.TIPCONTEST")))
					&& (itemComposicaoVO.asDouble("Produto.PESOLIQ") != 0.0D) && (controle != null) && (!"".equals(controle))) {
				int posX = controle.indexOf("X");
				int largura = Integer.valueOf(controle.substring(0, posX)).intValue();
				String newControle = controle.substring(posX + 1, controle.length());

				int posX2 = newControle.indexOf("X");
				if (posX2 < 0) {
					int altura = Integer.valueOf(newControle).intValue();
					qtdeMateriaPrima = qtdeMateriaPrima * (largura / 1000.0D) * (altura / 1000.0D) * itemComposicaoVO.asBigDecimal("Produto.PESOLIQ").doubleValue();
					StringBuffer buf = new StringBuffer();
					buf.append(String.format("%,.0f", new Object[] { Double.valueOf(qtdeMateriaPrima) })).append("X").append(String.format("%,d", new Object[] { Integer.valueOf(largura) })).append("X")
							.append(String.format("%,d", new Object[] { Integer.valueOf(altura) }));
					controle = buf.toString();
				}
			}
			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimal.valueOf(qtdeMateriaPrima));
			itemMateriaPrimaVO.setProperty("CONTROLE", controle);
		} else if (incluiMpProducao) {
			// Production quantity is divided by the integer part of the parent quantity: kit 4 ×
			// component 10 over parent 5 gives 8, while a parent of 2.5 is used as 2 and a parent
			// below 1 raises CORE_E01248.
			if (qtdePai.intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01248", new Exception("Erro interno: IncluirMp tem quantidade de produção igual a zero!"));
			}
			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeNegMp / qtdePai.intValue()));
		} else {
			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeNegMp));
		}

		itemMateriaPrimaVO.setProperty("QTDFORMULA", (BigDecimal) itemMateriaPrimaVO.getProperty("QTDNEG"));

		return itemMateriaPrimaVO;
	}

	/**
	 * Validates stock, prices and creates one component item, reads back its stored value object
	 * for the generated SEQUENCIA and VLRTOT, updates the running totals and links it to the kit.
	 * A stock failure propagates as EstoqueKitBusinessException, which incluirMp catches to offer
	 * alternatives.
	 */
	private void incluirItemKit(DynamicVO itemMateriaPrimaVO, TotaisMp totaisMp) throws Exception {
		validaEstoqueMP(itemMateriaPrimaVO);

		this.inicializaProduto(itemMateriaPrimaVO);
		PersistentLocalEntity itemMateriaPrimaEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemMateriaPrimaVO);
		EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", (Object) itemMateriaPrimaVO.getPrimaryKey());
		itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();
		double vlrTotItem = ((BigDecimal) itemMateriaPrimaVO.getProperty("VLRTOT")).doubleValue();
		if (vlrTotItem >= totaisMp.maiorValor) {
			totaisMp.maiorSeq = itemMateriaPrimaVO.asBigDecimal("SEQUENCIA");
			totaisMp.maiorValor = vlrTotItem;
		}
		totaisMp.vlrTotal += vlrTotItem;
		gravaTGFVAR(itemMateriaPrimaVO);
	}

	/**
	 * One stock position offered or chosen as an alternative for a component: product, local,
	 * control, its description and the quantity.
	 */
	public static class ComponenteAlternativo {

		BigDecimal quantidade;
		BigDecimal codProd;
		BigDecimal codLocal;
		String controle;
		String descrLocal;
	}

	private void validaEstoqueMP(DynamicVO itemMateriaPrimaVO) throws EstoqueKitBusinessException, Exception {
		if ((!"S".equals(itemMateriaPrimaVO.asString("USOPROD"))) && ((itemMateriaPrimaVO.asInt("ATUALESTOQUE") == -1)
				|| ((itemMateriaPrimaVO.asBoolean("RESERVA")) && (topVO.asBoolean("VALEST"))))) {
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;

			ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = null;

			resultValidaEstoque = ComercialUtils.validaEstoque(itemMateriaPrimaVO.asBigDecimal("CODEMP"),
						itemMateriaPrimaVO.asBigDecimal("CODLOCALORIG"), itemMateriaPrimaVO.asBigDecimal("CODPROD"),
						ComercialUtils.trimControleEstoque(itemMateriaPrimaVO.asString("CONTROLE")),
						itemMateriaPrimaVO.asString("STATUSLOTE"), ehTopReserva);

			String validacaoEstoque = resultValidaEstoque.getValEst();
			BigDecimal estoque = resultValidaEstoque.getQtdEst();

			if ("I".equals(validacaoEstoque)) {
				throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01250", new EstoqueBusinessException("Produto inativo ou inexistente na tabela de Estoque.", "WEST000023"));
			}
			if (("N".equals(validacaoEstoque)) || (estoque.doubleValue() >= Math.abs(itemMateriaPrimaVO.asDouble("QTDNEG")))) {
				return;
			}

			BigDecimal codProd = itemMateriaPrimaVO.asBigDecimal("CODPROD");

			throw (EstoqueKitBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01251",
					new EstoqueKitBusinessException(String.format("Não há estoque suficiente para o item %s - %s", new Object[] { codProd.toString(),
							DataDictionaryUtils.getDescription(this.dwfEntityFacade, "Produto", new Object[] { codProd }) }), "WEST000035"));
		}
	}

	/**
	 * Builds the correlated subquery of available stock (ESTOQUE − RESERVADO) for a group's
	 * VALEST: A or E sums within the same company, S over companies sharing EMPSOMA, L within the
	 * same local, any other value across companies; an empty VALEST yields a sum of the outer row
	 * only. Only partner 0 stock is counted.
	 */
	private String getQueryValidaEstoque(String valEst) {
		StringBuffer query = new StringBuffer();
		if (!StringUtils.isEmpty(valEst)) {
			query.append(" SELECT ");
			query.append(" \tSUM(E.ESTOQUE - E.RESERVADO) AS ESTOQUE ");
			query.append(" FROM  ");
			if ("A-E".indexOf(valEst.toUpperCase()) > -1) {
				query.append(" \tTGFEST E ");
				query.append(" WHERE ");
				query.append(" \tE.CODEMP = EST.CODEMP AND ");
				query.append(" \tE.CODPROD  = EST.CODPROD AND ");
				query.append(" (EST.CONTROLE = ' ' OR E.CONTROLE = EST.CONTROLE) ");
				query.append(" \tAND E.CODPARC = 0 ");
			} else if ("S".equalsIgnoreCase(valEst)) {
				query.append(" \tTGFEST E, ");
				query.append(" \tTGFEMP E1, ");
				query.append(" \tTGFEMP ES ");
				query.append(" WHERE ");
				query.append(" \tE.CODPROD = EST.CODPROD AND ");
				query.append(" \t(EST.CONTROLE = ' ' OR E.CONTROLE = EST.CONTROLE)\tAND ");
				query.append(" \tE1.CODEMP = EST.CODEMP AND ");
				query.append(" \tE1.EMPSOMA = ES.EMPSOMA AND ");
				query.append(" \tE.CODEMP = ES.CODEMP ");
				query.append(" \tAND E.CODPARC = 0 ");
			} else if ("L".equalsIgnoreCase(valEst)) {
				query.append(" \tTGFEST E ");
				query.append(" WHERE ");
				query.append(" \tE.CODEMP = EST.CODEMP AND ");
				query.append(" \tE.CODPROD  = EST.CODPROD AND ");
				query.append(" \t(EST.CONTROLE = ' ' OR E.CONTROLE = EST.CONTROLE)\tAND ");
				query.append(" \tE.CODLOCAL =  EST.CODLOCAL ");
				query.append(" \tAND E.CODPARC = 0 ");
			} else {
				query.append(" \tTGFEST E ");
				query.append(" WHERE ");
				query.append(" \tE.CODPROD  = EST.CODPROD AND ");
				query.append(" \t(EST.CONTROLE = ' ' OR E.CONTROLE = EST.CONTROLE) ");
				query.append(" \tAND E.CODPARC = 0 ");
			}
		} else {
			query.append(" SUM(EST.ESTOQUE - EST.RESERVADO) ");
		}
		return query.toString();
	}

	/**
	 * Links a component to the kit item of this helper's note, with the header's status.
	 */
	private void gravaTGFVAR(DynamicVO itemMateriaPrimaVO) throws Exception {
		incluiTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemMateriaPrimaVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA"), this.itemVO.asBigDecimal("SEQUENCIA"),
				cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Variant for callers outside the instance's note: the status is read from the component's own
	 * header, found by a fresh lookup.
	 */
	public void gravaTGFVAR(BigDecimal sequenciaOrig, DynamicVO itemMateriaPrimaVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemMateriaPrimaVO.asBigDecimal("NUNOTA") });
		incluiTGFVAR(itemMateriaPrimaVO.asBigDecimal("NUNOTA"), itemMateriaPrimaVO.asBigDecimal("SEQUENCIA"), itemMateriaPrimaVO.asBigDecimal("NUNOTA"), sequenciaOrig,
				cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Creates or updates the link row keyed by note, sequence, origin note and origin sequence,
	 * setting its status; sequences of 0 or less are skipped.
	 */
	private void incluiTGFVAR(BigDecimal nunota, BigDecimal sequencia, BigDecimal nunotaOrig, BigDecimal sequenciaOrig, String statusNota) throws Exception {
		if (sequencia.intValue() > 0) {
			PersistentLocalEntity variosPedidosEntity = null;
			DynamicVO variosPedidosVO = null;
			try {
				variosPedidosEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido",
						new Object[] { nunota, sequencia, nunotaOrig, sequenciaOrig });
				variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
			} catch (FinderException e) {
				variosPedidosVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				variosPedidosVO.setProperty("NUNOTA", nunota);
				variosPedidosVO.setProperty("SEQUENCIA", sequencia);
				variosPedidosVO.setProperty("NUNOTAORIG", nunotaOrig);
				variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			}
			variosPedidosVO.setProperty("STATUSNOTA", statusNota);
			if (variosPedidosEntity != null) {
				variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
			} else {
				variosPedidosEntity = this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
			}
		}
	}

	/**
	 * Prices a new component through CentralItemNota with price calculation forced, copying unit
	 * price, cost, table, discount and base price, and setting VLRTOT to unit price × quantity
	 * rounded to 2 places.
	 */
	private void inicializaProduto(DynamicVO itemMateriaPrimaVO) throws Exception {
		CentralItemNota centralItemNota = new CentralItemNota();

		CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
		p.codProd = itemMateriaPrimaVO.asBigDecimal("CODPROD");
		p.codVol = itemMateriaPrimaVO.asString("CODVOL");
		p.codLocal = itemMateriaPrimaVO.asBigDecimal("CODLOCALORIG");
		p.controle = itemMateriaPrimaVO.asString("CONTROLE");
		p.nuNota = this.cabVO.asBigDecimal("NUNOTA");
		p.forcarCalcPreco = true;
		p.ignorarValidacaoPrecoZero = isIgnorarValidacaoPrecoZeroMateriaPrima(this.topVO, this.cabVO);

		ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);

		itemMateriaPrimaVO.setProperty("VLRUNIT", pui.getVlrUnit());
		itemMateriaPrimaVO.setProperty("VLRCUS", pui.getVlrCus());
		itemMateriaPrimaVO.setProperty("CUSTO", pui.getCusto());
		itemMateriaPrimaVO.setProperty("NUTAB", pui.getNuTab());
		itemMateriaPrimaVO.setProperty("PERCDESC", pui.getPercDesc());
		itemMateriaPrimaVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRUNIT").multiply(itemMateriaPrimaVO.asBigDecimal("QTDNEG")), 2));
		itemMateriaPrimaVO.setProperty("PRECOBASE", pui.getVlrUnit());
		// In price summing, values are recalculated from QTDNEG only when quantity, unit price,
		// discount percentage and note number are all non-zero.
		if (this.paramEditMPSomaPreco) {
			boolean temQtdNeg = itemMateriaPrimaVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) != 0;
			boolean temVlrUnit = itemMateriaPrimaVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
			boolean temPercDesc = itemMateriaPrimaVO.asBigDecimalOrZero("PERCDESC").compareTo(BigDecimal.ZERO) != 0;
			boolean temNunota = itemMateriaPrimaVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0;

			if ((temQtdNeg) && (temVlrUnit) && (temPercDesc) && (temNunota)) {
				centralItemNota.recalcularValores("QTDNEG", itemMateriaPrimaVO.asBigDecimalOrZero("QTDNEG").toString(), itemMateriaPrimaVO,
						itemMateriaPrimaVO.asBigDecimalOrZero("NUNOTA"));
			}
		}
	}

	public static boolean isIgnorarValidacaoPrecoZeroMateriaPrima(BigDecimal nuNota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

		return isIgnorarValidacaoPrecoZeroMateriaPrima(topVO, cabVO);
	}

	/**
	 * Zero component prices are accepted only when the print type derived from TIPOIMPKIT and
	 * SERIENOTA is 0; a null operation type or header passes null to that derivation.
	 */
	public static boolean isIgnorarValidacaoPrecoZeroMateriaPrima(DynamicVO topVO, DynamicVO cabVO) throws Exception {
		String tipoImpKit = topVO != null ? topVO.asString("TIPOIMPKIT") : null;
		String serieNota = cabVO != null ? cabVO.asString("SERIENOTA") : null;

		int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serieNota);
		if (tipoImpressao == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Ordinary kit explosion: composition from buscaItensComposicao, no parent quantity.
	 */
	public void incluirMp() throws Exception {
		incluirMp(null, BigDecimalUtil.ZERO_VALUE);
	}

	/**
	 * Running totals for one incluirMp call: sum of component totals and the sequence with the
	 * largest total, which ratearMpProducao adjusts.
	 */
	public class TotaisMp {
		public double vlrTotal = 0.0D;
		public double maiorValor = 0.0D;
		public BigDecimal maiorSeq = null;
	}

	/**
	 * Inserts one component item per composition row, or per given production item when the
	 * collection is passed. A null composition returns empty totals; an empty one raises
	 * CORE_E01252. Stock shortages may be filled from alternatives, and in production mode the
	 * component totals are then scaled to the kit.
	 */
	public TotaisMp incluirMp(Collection<?> itensComposicaoProducao, BigDecimal qtdePai) throws Exception {
		TotaisMp totaisMp = new TotaisMp();
		boolean incluiMpProducao = itensComposicaoProducao != null;
		Collection<?> itensComposicao = null;
		if (itensComposicaoProducao == null) {
			itensComposicao = buscaItensComposicao();
		} else {
			itensComposicao = itensComposicaoProducao;
		}
		if (itensComposicao == null) {
			return totaisMp;
		}

		if (!itensComposicao.isEmpty()) {
			Element compAlternativosElem = null;

			for (Iterator<?> ite = itensComposicao.iterator(); ite.hasNext();) {
				DynamicVO itemComposicaoVO = (DynamicVO) ite.next();
				BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");
				// Each component product must exist; a missing one raises CORE_E01253 before any
				// item is built for it.
				try {
					DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codMatPrima });
				} catch (FinderException e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01253", new IllegalArgumentException("O produto " + codMatPrima + " não existe."));
				}
				// Lot-controlled components go through automatic lot splitting when
				// com.controle.automatico.por.data.validade.lote.para.kit is on.
				if ((this.paramLotAutKit) && ("L".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.TIPCONTEST")))) {
					incluirItensControleAutLote(itemComposicaoVO, incluiMpProducao, totaisMp);
				} else {
					DynamicVO itemMateriaPrima = null;
					try {
						itemMateriaPrima = buidItemMateriaPrima(itemComposicaoVO, incluiMpProducao, qtdePai, null, null);
						incluirItemKit(itemMateriaPrima, totaisMp);
					} catch (EstoqueKitBusinessException e) {
						// Without the alternative-components session flag, a stock shortage simply
						// propagates.
						boolean usaTratamentoAlternativo = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.kit.usa.componentes.alternativos", false);
						if (!usaTratamentoAlternativo) {
							throw e;
						}
						boolean alternativoEscolhido = JapeSession.getProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos") != null;
						// When the session already carries chosen alternatives for this product,
						// one item per choice is inserted with its chosen quantity; a total below
						// the needed quantity rethrows the shortage.
						if (alternativoEscolhido) {
							Collection<ComponenteAlternativo> alternativos = getComponentesAlternativos(codMatPrima);
							if (alternativos != null) {
								double qtdNeg = itemMateriaPrima.asDouble("QTDNEG");
								double totalInformado = 0.0D;
								for (ComponenteAlternativo alt : alternativos) {
									itemMateriaPrima = buidItemMateriaPrima(itemComposicaoVO, incluiMpProducao, qtdePai, alt.codLocal, alt.controle);
									itemMateriaPrima.setProperty("QTDNEG", alt.quantidade);
									incluirItemKit(itemMateriaPrima, totaisMp);
									totalInformado += alt.quantidade.doubleValue();
								}
								if (totalInformado < qtdNeg) {
									throw e;
								}
							} else {
								throw e;
							}
						} else {
							// Without choices, available positions are gathered; the control may
							// vary when the composition allows it or its CONTROLEMP is blank. If
							// the positions cannot cover the need the shortage rethrows; otherwise
							// the component and its positions are added to an XML element.
							String controle = getControleMP(itemComposicaoVO, incluiMpProducao);
							boolean permiteVariarControle = (itemComposicaoVO.asBoolean("VARIARCONTROLE")) || (" ".equals(itemComposicaoVO.asString("CONTROLEMP")));

							Collection<ComponenteAlternativo> alternativos = buscaEstoqueAlternativo(codMatPrima, controle, itemMateriaPrima.asDouble("QTDNEG"),
									permiteVariarControle);
							if (alternativos == null) {
								throw e;
							}

							if (compAlternativosElem == null) {
								compAlternativosElem = new Element("compAlternativos");
							}
							Element componenteElem = new Element("componente");
							XMLUtils.addAttributeElement(componenteElem, "QTDNECESSARIA", itemMateriaPrima.asDouble("QTDNEG"));
							XMLUtils.addAttributeElement(componenteElem, "CODPROD", codMatPrima);
							XMLUtils.addAttributeElement(componenteElem, "CONTROLE", controle);
							XMLUtils.addAttributeElement(componenteElem, "DESCRPROD",
									DataDictionaryUtils.getDescription(this.dwfEntityFacade, "Produto", new Object[] { codMatPrima }));

							for (ComponenteAlternativo c : alternativos) {
								Element alternativaElem = new Element("alternativo");
								XMLUtils.addContentElement(alternativaElem, "CODPROD", c.codProd);
								XMLUtils.addContentElement(alternativaElem, "CODLOCAL", c.codLocal);
								XMLUtils.addContentElement(alternativaElem, "DESCRLOCAL", c.descrLocal);
								XMLUtils.addContentElement(alternativaElem, "CONTROLE", c.controle);
								XMLUtils.addContentElement(alternativaElem, "ESTOQUE", c.quantidade);
								componenteElem.addContent(alternativaElem);
							}

							compAlternativosElem.addContent(componenteElem);
						}
					}
				}
			}
			// After every row is processed, any collected shortages are sent to the client as an
			// event and the request ends with ServiceCanceledException.
			if (compAlternativosElem != null) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.componentes", compAlternativosElem);
				throw new ServiceCanceledException();
			}

			if (incluiMpProducao) {
				ratearMpProducao(totaisMp, qtdePai);
			}
			return totaisMp;
		}

		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01252", new Exception("Fórmula sem itens de composição"));
	}

	/**
	 * Returns the chosen alternatives for a product from the session map, or null when the map or
	 * the product entry is absent.
	 */
	private Collection<ComponenteAlternativo> getComponentesAlternativos(BigDecimal codprod) {
		Collection<ComponenteAlternativo> alternativos = null;
		Map<BigDecimal, Collection<ComponenteAlternativo>> componentesRespondidos = (Map) JapeSession
				.getProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos");
		if (componentesRespondidos != null) {
			alternativos = componentesRespondidos.get(codprod);
		}
		return alternativos;
	}

	/**
	 * Lists stock positions of the product in the header's company with positive available stock,
	 * smallest first, excluding locals marked VALESTINDEP. Returns null when their sum is below
	 * the needed quantity, so the caller treats it as no alternative.
	 */
	private Collection<ComponenteAlternativo> buscaEstoqueAlternativo(BigDecimal codProd, String controle, double qtdNeg, boolean permiteVarControle) throws Exception {
		DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		DynamicVO grupoProdutoVO = (DynamicVO) produtoVO.asDymamicVO("GrupoProduto");
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \t  EST.CODLOCAL, ");
			sql.appendSql(" \t  EST.CONTROLE, ");
			sql.appendSql("\t      EST.CODEMP, ");
			sql.appendSql("\t      EST.CODPROD, ");
			sql.appendSql(" \t  ( ");
			sql.appendSql(getQueryValidaEstoque(grupoProdutoVO.asString("VALEST")));
			sql.appendSql(" \t  ) AS ESTOQUE ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \t  TGFEST EST ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \t  EST.ATIVO = 'S' ");
			sql.appendSql("\t      AND EST.CODPROD = :CODPROD ");
			sql.appendSql("\t      AND EST.CODEMP = :CODEMP ");
			sql.appendSql("\t      AND EST.CODPARC = 0 ");
			sql.appendSql("\t      AND EST.TIPO = 'P' ");
			sql.appendSql("\t      AND NOT EXISTS(SELECT 1 FROM TGFLOC LOC WHERE LOC.CODLOCAL = EST.CODLOCAL AND LOC.VALESTINDEP = 'S') ");
			// A fixed control restricts positions to that control unless it is blank.
			if ((!permiteVarControle) && (controle != null)) {
				sql.appendSql("\t AND (:CONTROLE = ' ' OR EST.CONTROLE = :CONTROLE) ");
				sql.setNamedParameter("CONTROLE", controle);
			}

			sql.appendSql(" GROUP BY ");
			sql.appendSql(" \t  EST.CODBARRA, ");
			sql.appendSql(" \t  EST.DTVAL, ");
			sql.appendSql(" \t  EST.CODLOCAL, ");
			sql.appendSql(" \t  EST.CONTROLE, ");
			sql.appendSql(" \t  EST.CODEMP, ");
			sql.appendSql(" \t  EST.CODPROD, ");
			sql.appendSql(" \t  ESTOQUE ");
			sql.appendSql("  HAVING ");
			sql.appendSql("     \t  ESTOQUE > 0  ");
			sql.appendSql(" ORDER BY ");
			sql.appendSql(" \t  ESTOQUE ");

			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CODEMP", this.cabVO.getProperty("CODEMP"));

			ResultSet rs = sql.executeQuery();

			ArrayList<ComponenteAlternativo> compAlt = new ArrayList<ComponenteAlternativo>();
			double quantidadeEstoque = 0.0D;
			while (rs.next()) {
				quantidadeEstoque += rs.getDouble("ESTOQUE");

				ComponenteAlternativo c = new ComponenteAlternativo();
				c.codProd = codProd;
				c.codLocal = rs.getBigDecimal("CODLOCAL");
				c.descrLocal = DataDictionaryUtils.getDescription(this.dwfEntityFacade, "LocalFinanceiro", new Object[] { c.codLocal });
				c.controle = rs.getString("CONTROLE");
				c.quantidade = rs.getBigDecimal("ESTOQUE");
				compAlt.add(c);
			}
			rs.close();

			if (quantidadeEstoque < qtdNeg) {
				return null;
			}
			return compAlt;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Scales every component item of the note with quantity to the kit's total when the component
	 * sum differs: components 30 and 50 (sum 80) under a kit of 100 become 37.50 and 62.50, with
	 * unit prices as total over quantity rounded to 2 places. The remaining difference from the
	 * database sum goes to the sequence in maiorSeq.
	 */
	private void ratearMpProducao(TotaisMp totaisMp, BigDecimal qtdePai) throws Exception {
		BigDecimal vlrTotPai = this.itemVO.asBigDecimal("VLRTOT");
		if ((totaisMp.vlrTotal != 0.0D) && (BigDecimalUtil.getRounded(totaisMp.vlrTotal, 2) != BigDecimalUtil.getRounded(vlrTotPai, 2))) {
			FinderWrapper finderRecalcValor = new FinderWrapper("ItemNota", "this.NUNOTA=? AND this.USOPROD='D' AND this.QTDNEG>0",
					new Object[] { cabVO.asBigDecimal("NUNOTA") });
			Collection<?> itensRecalcValor = this.dwfEntityFacade.findByDynamicFinder(finderRecalcValor);
			Iterator iterator = itensRecalcValor.iterator();
			while (iterator.hasNext()) {
				PersistentLocalEntity itemRecalcValorEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemRecalcValorVO = (DynamicVO) itemRecalcValorEntity.getValueObject();
				itemRecalcValorVO.setProperty("VLRTOT",
						BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(itemRecalcValorVO.asDouble("VLRTOT") * vlrTotPai.doubleValue() / totaisMp.vlrTotal, 2)));
				itemRecalcValorVO.setProperty("VLRUNIT", BigDecimal.valueOf(BigDecimalUtil
						.getRoundedDouble(((BigDecimal) itemRecalcValorVO.getProperty("VLRTOT")).doubleValue() / itemRecalcValorVO.asDouble("QTDNEG"), 2)));
				itemRecalcValorEntity.setValueObject((EntityVO) itemRecalcValorVO);
			}
			JdbcWrapper jdbc = null;
			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT SUM(VLRTOT) AS SOMA ");
				sql.appendSql("FROM TGFITE ");
				sql.appendSql("WHERE NUNOTA = :NUNOTA ");
				sql.appendSql("AND USOPROD = 'D' ");
				sql.appendSql("AND QTDNEG <> 0 AND SEQUENCIA > 0");
				sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					BigDecimal difTotalSomaItens = vlrTotPai.subtract(rs.getBigDecimal("SOMA"));

					if (difTotalSomaItens.compareTo(BigDecimal.ZERO) != 0) {
						finderRecalcValor = new FinderWrapper("ItemNota", "this.NUNOTA=? AND this.USOPROD='D' AND this.QTDNEG>0 AND this.SEQUENCIA = ?",
								new Object[] { this.cabVO.asBigDecimal("NUNOTA"), totaisMp.maiorSeq });
						itensRecalcValor = this.dwfEntityFacade.findByDynamicFinder(finderRecalcValor);
						if (!itensRecalcValor.isEmpty()) {
							PersistentLocalEntity itemRecalcValorEntity = (PersistentLocalEntity) itensRecalcValor.iterator().next();
							DynamicVO itemRecalcValorVO = (DynamicVO) itemRecalcValorEntity.getValueObject();
							itemRecalcValorVO.setProperty("VLRTOT",
									BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(itemRecalcValorVO.asDouble("VLRTOT") + difTotalSomaItens.doubleValue(), 2)));
							itemRecalcValorEntity.setValueObject((EntityVO) itemRecalcValorVO);
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * New component value object with SEQUENCIA left null for creation to assign, usage D, the
	 * header's company and status, and tax and delivery fields zeroed.
	 */
	private DynamicVO inicializaItemMateriaPrimaVO(DynamicVO itemComposicaoVO, BigDecimal codProd) throws Exception {
		DynamicVO itemMateriaPrimaVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		itemMateriaPrimaVO.setProperty("NUNOTA", this.itemVO.getProperty("NUNOTA"));
		itemMateriaPrimaVO.setProperty("SEQUENCIA", null);
		itemMateriaPrimaVO.setProperty("CODPROD", codProd);
		itemMateriaPrimaVO.setProperty("CODCFO", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("VLRICMS", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("VLRDESC", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("VLRIPI", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemMateriaPrimaVO.setProperty("USOPROD", "D");
		itemMateriaPrimaVO.setProperty("CODEMP", this.cabVO.asBigDecimal("CODEMP"));
		itemMateriaPrimaVO.setProperty("STATUSNOTA", this.cabVO.asString("STATUSNOTA"));
		return itemMateriaPrimaVO;
	}

	/**
	 * Returns the first local whose ESTOQUE, read as an integer, is above 0; if none, the first
	 * row's local; with no rows, 0. Rows with locals 1, 3, 2 and stocks 0, 5, 9 give 3; a stock of
	 * 0.5 reads as 0 and is skipped.
	 */
	private int getMenorLocalComEstoque(NativeSql queMenorLocal, BigDecimal codEmp, BigDecimal codTipoPer, String statusLote, BigDecimal codProd) throws Exception {
		queMenorLocal.setNamedParameter("CODEMP", codEmp);
		queMenorLocal.setNamedParameter("CODTIPOPER", codTipoPer);
		queMenorLocal.setNamedParameter("STATUSLOTE", statusLote);
		queMenorLocal.setNamedParameter("CODPROD", codProd);
		ResultSet rsMenorLocal = queMenorLocal.executeQuery();
		boolean hasRegister = rsMenorLocal.next();
		int menorLocal = 0;
		try {
			if (hasRegister) {
				int menorLocalFirst = rsMenorLocal.getInt("CODLOCAL");
				while ((hasRegister) && (menorLocal == 0)) {
					if (rsMenorLocal.getInt("ESTOQUE") > 0) {
						menorLocal = rsMenorLocal.getInt("CODLOCAL");
					}
					hasRegister = rsMenorLocal.next();
				}
				if (menorLocal == 0) {
					menorLocal = menorLocalFirst;
				}
			}
		} finally {
			rsMenorLocal.close();
		}
		return menorLocal;
	}

	/**
	 * Excluded locals replace the placeholder with a NOT IN list; with no excluded locals the
	 * placeholder stays for incluirItensControleAutLote to replace.
	 */
	private NativeSql preparaQueEstoqueAnterior(JdbcWrapper jdbc) throws Exception {
		NativeSql queEstoqueAnterior = null;
		queEstoqueAnterior = new NativeSql(jdbc);
		queEstoqueAnterior.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queEstoqueAnterior.sql");
		queEstoqueAnterior.setReuseStatements(true);

		if (!this.paramDESCLOCALKIT.isEmpty()) {
			StringUtils.replaceString("/*AND CODLOCAL NOT IN ()*/",
					"AND CODLOCAL NOT IN (" + StringUtils.getCollectionCommaSeparated(this.paramDESCLOCALKIT) + ")", queEstoqueAnterior.getSqlBuf(), true);
		}
		return queEstoqueAnterior;
	}

	private NativeSql preparaQueMenorLocal(JdbcWrapper jdbc) throws Exception {
		NativeSql queMenorLocal = null;
		queMenorLocal = new NativeSql(jdbc);
		queMenorLocal.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queMenorLocal.sql");
		queMenorLocal.setReuseStatements(true);
		// Dialect 0 keeps the AVALFORM_ORACLE block and drops AVALFORM_SQL; other dialects keep
		// the reverse.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
			queMenorLocal.removeSQLComment("AVALFORM_ORACLE");
			queMenorLocal.removeSQLBlock("AVALFORM_SQL");
		} else {
			queMenorLocal.removeSQLComment("AVALFORM_SQL");
			queMenorLocal.removeSQLBlock("AVALFORM_ORACLE");
		}
		StringUtils.replaceString("/*COLOCAR RESTRICAO*/", getExpressaoRestricaoTop(), queMenorLocal.getSqlBuf(), true);
		return queMenorLocal;
	}

	/**
	 * Local restriction of the note's operation type: the first row's RESTRICAO decides the form,
	 * S giving "AND EST.CODLOCAL IN (5,7)" for locals 5 and 7 and any other value NOT IN. Without
	 * rows the placeholder becomes empty.
	 */
	private String getExpressaoRestricaoTop() throws Exception {
		FinderWrapper finder = new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ?", new Object[] { cabVO.asBigDecimal("CODTIPOPER") });
		Collection<?> restricoesTop = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (restricoesTop.isEmpty()) {
			return "";
		}
		Collection<BigDecimal> colRestricoes = new ArrayList<BigDecimal>();
		String restricao = null;
		for (Iterator<?> ite = restricoesTop.iterator(); ite.hasNext();) {
			DynamicVO restricaoTopVO = (DynamicVO) ite.next();
			if (restricao == null) {
				restricao = restricaoTopVO.asString("RESTRICAO");
			}
			colRestricoes.add(restricaoTopVO.asBigDecimal("CODCOLREST"));
		}
		String listaRestricao = StringUtils.getCollectionCommaSeparated(colRestricoes);
		String expressaoRestricao = "S".equals(restricao) ? "AND EST.CODLOCAL IN (" + listaRestricao + ")" : "AND EST.CODLOCAL  NOT IN (" + listaRestricao + ")";

		return expressaoRestricao;
	}

	/**
	 * Reads the INTEIRO column for a TSIPAR key; 0 when the key has no row.
	 */
	private int getInteiroTSIPAR(String chave) throws Exception {
		JdbcWrapper jdbc = null;
		int inteiro = 0;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queTsipar = null;
			queTsipar = new NativeSql(jdbc);
			queTsipar.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = :CHAVE");
			queTsipar.setNamedParameter("CHAVE", chave);
			ResultSet rsTsipar = queTsipar.executeQuery();
			if (rsTsipar.next()) {
				inteiro = rsTsipar.getInt(1);
			}
			rsTsipar.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return inteiro;
	}

	/**
	 * Price is locked for non-raw-material items when price or extras summing is on.
	 */
	private boolean travarPreco() {
		return ((this.paramEditMPSomaPreco) || (this.paramEditMPSomaExt)) && (!this.ehMateriaPrima);
	}

	/**
	 * Finds the formula by product, local and control, falling back to a blank control, then to
	 * local 0 with a blank control. The first formula, principal ones first and then by VARIACAO,
	 * supplies the key; returns null when all lookups are empty.
	 */
	private Collection<DynamicVO> buscaItensComposicao() throws Exception {
		FinderWrapper finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?",
				new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE") });
		finder.setOrderBy("this.FORMPRINCIPAL DESC, this.VARIACAO");
		Collection<DynamicVO> formulaComposicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		DynamicVO composicaoVO = null;
		if ((formulaComposicoes.isEmpty()) && (!" ".equals(this.itemVO.asString("CONTROLE")))) {
			finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?",
					new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), " " });
			formulaComposicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}
		if ((formulaComposicoes.isEmpty()) && (itemVO.asInt("CODLOCALORIG") != 0)) {
			finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?",
					new Object[] { itemVO.asBigDecimal("CODPROD"), BigDecimal.ZERO, " " });
			formulaComposicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}
		if (formulaComposicoes.isEmpty()) {
			return null;
		}
		composicaoVO = (DynamicVO) formulaComposicoes.iterator().next();
		// The items filter (? = 0 OR VARIACAO = ?) lets a variation of 0 select items of every
		// variation; with com.explode.kit.variacao.formula on, 30000 is passed instead of the
		// formula's own variation.
		BigDecimal variacao = this.paramExplKitVarFormula ? new BigDecimal(30000) : composicaoVO.asBigDecimal("VARIACAO");
		FinderWrapper finderItens = new FinderWrapper("ItemComposicaoProduto",
				"this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND (? = 0 OR this.VARIACAO = ?)",
				new Object[] { composicaoVO.asBigDecimal("CODPROD"), composicaoVO.asBigDecimal("CODLOCAL"), composicaoVO.asString("CONTROLE"), variacao, variacao });
		return this.dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
	}

	/**
	 * Runs only while a note is being duplicated, with the source note number in the session.
	 * Every source item of the same product whose USOPROD differs overwrites the kit's USOPROD, so
	 * the last one wins, and the source note's internal kit links are then copied.
	 */
	public void ajustaNotaDuplicadaKit() throws Exception {
		BigDecimal nuNotaOrigem = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando");
		if (nuNotaOrigem != null) {
			Collection<?> itensOrigem = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?",
					new Object[] { nuNotaOrigem, this.itemVO.asBigDecimal("CODPROD") }));
			DynamicVO itemOrigemVO;
			for (Iterator<?> ite = itensOrigem.iterator(); ite.hasNext();) {
				itemOrigemVO = (DynamicVO) ite.next();
				if (!this.itemVO.asString("USOPROD").equals(itemOrigemVO.asString("USOPROD"))) {
					PersistentLocalEntity itemProdutoAcabadoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { this.itemVO.asBigDecimal("NUNOTA"), this.itemVO.asBigDecimal("SEQUENCIA") });
					DynamicVO itemVOEntity = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
					itemVOEntity.setProperty("USOPROD", itemOrigemVO.asString("USOPROD"));
					itemProdutoAcabadoEntity.setValueObject((EntityVO) itemVOEntity);
				}
			}
			copiaVarKit(nuNotaOrigem);
		}
	}

	/**
	 * Returns the parent item of the first internal kit link found in the item's note, not
	 * filtered by the item's sequence; null when the note has no such link or the parent row is
	 * missing.
	 */
	public static DynamicVO buscaProdutoPai(DynamicVO itemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVOPai;
		FinderWrapper fVariosPedidos = new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG AND this.SEQUENCIAORIG <> 0", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		Collection<?> variosPedidos = dwfEntityFacade.findByDynamicFinderAsVO(fVariosPedidos);
		if (variosPedidos.isEmpty()) {
			return null;
		}
		DynamicVO variosPedidoVO = (DynamicVO) variosPedidos.iterator().next();
		itemVOPai = null;
		try {
			itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { variosPedidoVO.asBigDecimal("NUNOTA"), variosPedidoVO.asBigDecimal("SEQUENCIAORIG") });
		} catch (FinderException e) {
		}

		return itemVOPai;
	}

	public static DynamicVO posicionaProdutoPai(BigDecimal nunota, BigDecimal sequencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nunota, sequencia });

		return itemVOPai;
	}

	/**
	 * Maps each component's product code to its sequence for the given kit item; when a product
	 * appears twice the later row wins. Null when the kit has no components.
	 */
	public static Map buscaMps(DynamicVO itemVOPai) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper fVariosPedidos = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTAORIG = ?",
				new Object[] { itemVOPai.asBigDecimal("NUNOTA"), itemVOPai.asBigDecimal("SEQUENCIA"), itemVOPai.asBigDecimal("NUNOTA") });
		Collection<?> variosPedidos = dwfEntityFacade.findByDynamicFinderAsVO(fVariosPedidos);
		if (variosPedidos.isEmpty()) {
			return null;
		}
		Map itensMpsInseridos = new HashMap();
		for (Iterator<?> ite = variosPedidos.iterator(); ite.hasNext();) {
			DynamicVO itemMpVO = (DynamicVO) ite.next();
			itensMpsInseridos.put(itemMpVO.asBigDecimal("ItemNota.CODPROD"), itemMpVO.asBigDecimal("SEQUENCIA"));
		}
		return itensMpsInseridos;
	}

	/**
	 * Sums QTDMISTURA × the item's QTDNEG over the principal formula for the item's product,
	 * control and either local 0 or its local. With no rows MSGVALIDACAO is S and QTDFORMULA is
	 * zero; MPINSERIDA tells whether components are already linked. Runs in its own session,
	 * closed in finally.
	 */
	public Map<String, Object> getInfoFormulaComposicao() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT 0.0 AS NUNOTA, 0.0 AS SEQUENCIA, ICP.CODMATPRIMA AS CODPROD, ");
			nativeSql.appendSql("PRO.DESCRPROD, ICP.CODLOCALMP AS CODLOCALORIG, ");
			nativeSql.appendSql("LOC.DESCRLOCAL, ICP.CONTROLEMP AS CONTROLE, ICP.CODVOL, ");
			nativeSql.appendSql("ICP.QTDMISTURA * :QTD AS QTDNEG ");
			nativeSql.appendSql("FROM TGFICP ICP, TGFPRO PRO, TGFLOC LOC, TGFFCP FCP ");
			nativeSql.appendSql("WHERE FCP.CODPROD = :CODPROD ");
			nativeSql.appendSql("AND (FCP.CODLOCAL = 0 OR FCP.CODLOCAL = :CODLOCAL) ");
			nativeSql.appendSql("AND FCP.CONTROLE = :CONTROLE ");
			nativeSql.appendSql("AND FCP.FORMPRINCIPAL = 'S' ");
			nativeSql.appendSql("AND ICP.VARIACAO = FCP.VARIACAO ");
			nativeSql.appendSql("AND ICP.CODPROD = FCP.CODPROD ");
			nativeSql.appendSql("AND ICP.CODLOCAL = FCP.CODLOCAL ");
			nativeSql.appendSql("AND ICP.CONTROLE = FCP.CONTROLE ");
			nativeSql.appendSql("AND ICP.CODMATPRIMA = PRO.CODPROD ");
			nativeSql.appendSql("AND ICP.CODLOCALMP = LOC.CODLOCAL ");
			nativeSql.appendSql("ORDER BY ICP.CODMATPRIMA, ICP.CODLOCALMP, ICP.CONTROLEMP");
			nativeSql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			nativeSql.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
			nativeSql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
			nativeSql.setNamedParameter("QTD", itemVO.asBigDecimal("QTDNEG"));

			ResultSet rs = nativeSql.executeQuery();
			boolean hasRegister = rs.next();
			if (!hasRegister) {
				result.put("MSGVALIDACAO", "S");
			}
			BigDecimal qtdMistura = BigDecimalUtil.ZERO_VALUE;
			while (hasRegister) {
				qtdMistura = qtdMistura.add(rs.getBigDecimal("QTDNEG"));
				hasRegister = rs.next();
			}
			result.put("QTDFORMULA", qtdMistura);
			result.put("MPINSERIDA", Boolean.valueOf(explodiuItensPA()));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * True when at least one component linked to this kit item exists in the note, joined to its
	 * product and local rows.
	 */
	public boolean explodiuItensPA() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		boolean explodiuItens = true;
		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSqlTGFVAR = new NativeSql(jdbc);

			nativeSqlTGFVAR.appendSql("SELECT (ITE.NUNOTA * 1.0) AS NUNOTA, (ITE.SEQUENCIA * 1.0) AS SEQUENCIA, ITE.CODPROD, ");
			nativeSqlTGFVAR.appendSql("PRO.DESCRPROD, ITE.CODLOCALORIG, ");
			nativeSqlTGFVAR.appendSql("LOC.DESCRLOCAL, ITE.CONTROLE, ITE.CODVOL,ITE.QTDNEG ");
			nativeSqlTGFVAR.appendSql("FROM TGFVAR VAR, TGFITE ITE, TGFPRO PRO, TGFLOC LOC ");
			nativeSqlTGFVAR.appendSql("WHERE VAR.NUNOTA = :NUNOTA ");
			nativeSqlTGFVAR.appendSql("AND VAR.NUNOTA = VAR.NUNOTAORIG ");
			nativeSqlTGFVAR.appendSql("AND VAR.SEQUENCIAORIG = :SEQUENCIA ");
			nativeSqlTGFVAR.appendSql("AND ITE.NUNOTA = :NUNOTA ");
			nativeSqlTGFVAR.appendSql("AND VAR.SEQUENCIA = ITE.SEQUENCIA ");
			nativeSqlTGFVAR.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
			nativeSqlTGFVAR.appendSql("AND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			nativeSqlTGFVAR.appendSql("ORDER BY ITE.CODPROD, ITE.CODLOCALORIG, ITE.CONTROLE ");
			nativeSqlTGFVAR.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			nativeSqlTGFVAR.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			ResultSet rs = nativeSqlTGFVAR.executeQuery();
			if (!rs.next()) {
				explodiuItens = false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return explodiuItens;
	}

	public static boolean habilitaSuporteKit() throws Exception {
		boolean habilitaKit = ((Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw")).booleanValue();
		return habilitaKit;
	}

	/**
	 * For a note with one lot-controlled item, parses its CONTROLE as a number and finds released
	 * production notes (TIPMOV F, status L) whose NUMNOTA equals it. The one of the item's company
	 * wins; otherwise the last in date-descending order. Its kit components then replace this
	 * note's D items, scaled by the production quantity.
	 */
	public static void explodirKitProducao(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderLote = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND Produto->TIPCONTEST = 'L' AND this.SEQUENCIA>=0",
				new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<?> pesqLotes = dwfEntityFacade.findByDynamicFinderAsVO(finderLote);
		if (pesqLotes.isEmpty()) {
			return;
		}
		if (pesqLotes.size() > 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01255", new Exception("Só pode ter um kit por nota."));
		}
		DynamicVO itemLoteVO = null;
		BigDecimal lote = null;
		// Any failure while reading the lot, including a non-numeric control, is reported as
		// CORE_E01256; a control of 12.7 is taken as lot 12.
		try {
			itemLoteVO = (DynamicVO) pesqLotes.iterator().next();
			if (StringUtils.getEmptyAsNull(itemLoteVO.asString("CONTROLE")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01256", new Exception("Lote inválido"));
			}
			int ilote = new BigDecimal(itemLoteVO.asString("CONTROLE")).intValue();
			lote = BigDecimal.valueOf(ilote);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01256", new Exception("Lote inválido"));
		}
		FinderWrapper finderProducao = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.TIPMOV = 'F' AND STATUSNOTA='L'",
				new Object[] { lote });
		finderProducao.setOrderBy("this.DTNEG desc, this.CODEMP");
		Collection<?> notasProducao = dwfEntityFacade.findByDynamicFinderAsVO(finderProducao);
		if (notasProducao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01257", new Exception("Lote não encontrado."));
		}

		BigDecimal nunotaProd = null;
		for (Iterator iterator = notasProducao.iterator(); iterator.hasNext();) {
			DynamicVO notaProducaoVO = (DynamicVO) iterator.next();
			nunotaProd = notaProducaoVO.asBigDecimal("NUNOTA");
			if (itemLoteVO.asInt("CODEMP") == notaProducaoVO.asInt("CODEMP")) {
				nunotaProd = notaProducaoVO.asBigDecimal("NUNOTA");

				break;
			}
		}
		FinderWrapper finderItemPai = new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.CODPROD = ? AND SEQUENCIA IN (SELECT VAR.SEQUENCIAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = ?)",
				new Object[] { nunotaProd, itemLoteVO.asBigDecimal("CODPROD"), nunotaProd, nunotaProd });

		Collection<?> itemPaiProducao = dwfEntityFacade.findByDynamicFinderAsVO(finderItemPai);
		if (itemPaiProducao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01258",
					new Exception("Não encontramos o produto " + itemLoteVO.asBigDecimal("CODPROD") + " na nota de produção."));
		}
		DynamicVO itemVOPaiProducao = (DynamicVO) itemPaiProducao.iterator().next();
		FinderWrapper finderMps = new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND SEQUENCIA IN (SELECT VAR.SEQUENCIA FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = ? AND VAR.SEQUENCIAORIG = ?) AND this.QTDNEG>0",
				new Object[] { nunotaProd, nunotaProd, nunotaProd, itemVOPaiProducao.asBigDecimal("SEQUENCIA") });

		Collection<?> itensMp = dwfEntityFacade.findByDynamicFinderAsVO(finderMps);
		if (itensMp.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01259",
					new Exception("'Não encontramos Matéria Prima para o produto " + itemLoteVO.asBigDecimal("CODPROD") + "."));
		}
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		SuporteKitHelper suporteKit = new SuporteKitHelper(itemLoteVO);
		suporteKit.incluirMp(itensMp, (BigDecimal) itemVOPaiProducao.asBigDecimal("QTDNEG"));
	}

	/**
	 * Reads the online-update option from the user's ConfiguracaoRecurso XML for the built key,
	 * with type T; the authenticated user must be in the session context, and a missing
	 * configuration row is ignored.
	 */
	private boolean getAtualizacaoOnLine(BigDecimal nuNota) throws Exception {
		boolean ehPedidoWeb = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.gradeItens.pedidoWeb", false);
		// Key example: pedido web and note 123 give
		// "br.com.meldaria.com.mov.CentralNotasPW_123.prefite". Without a stored configuration the
		// answer is false.
		String chave = "br.com.meldaria.com.mov.CentralNotas" + (ehPedidoWeb ? "PW" : "") + (nuNota == null ? "" : "_" + nuNota) + ".prefite";
		String tipo = "T";
		BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
		DynamicVO confVO = null;
		try {
			confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
		} catch (FinderException ignored) {
		}

		if (confVO != null) {
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
			Element rootElement = doc.detachRootElement();
			return XMLUtils.getContentChildAsBoolean(rootElement, "atualizacaoOnLine");
		}

		return false;
	}

	/**
	 * Resale kit handling needs neither resale nor kit-only summing, online update on, and company
	 * usage D for the product.
	 */
	public boolean getHabilitaKitRevenda() throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();

		return (!paramEditMPSomaRev) && (!this.paramEditMpSomaApenasKit) && (atualizacaoOnLine) && ("D".equals(impostosHelpper.getUsoProduto(this.cabVO.asInt("CODEMP"), this.itemVO.asBigDecimalOrZero("CODPROD"))));
	}

	/**
	 * Copies the source note's internal kit links onto the current note, keeping the same sequence
	 * pairs, so items are expected to sit at the same sequences in both notes.
	 */
	public void copiaVarKit(BigDecimal nunotaOrig) throws Exception {
		Collection<?> itensKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG",
				new Object[] { nunotaOrig }));
		for (Iterator iterator = itensKit.iterator(); iterator.hasNext();) {
			DynamicVO itemKitVO = (DynamicVO) iterator.next();
			incluiTGFVAR(itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIAORIG"),
					itemVO.asString("CabecalhoNota.STATUSNOTA"));
		}
	}

	public boolean isCalcImpMp() {
		return paramCalcImpMp;
	}

	/**
	 * Deletes the component items linked to this kit and then their SerieProduto rows by sequence;
	 * the items are read first so their sequences survive the removal. Returns whether anything
	 * was deleted.
	 */
	public boolean excluirMP() throws Exception {
		boolean mpForamExcluidas = false;
		FinderWrapper finder = new FinderWrapper("ItemNota", "EXISTS (SELECT 1 FROM TGFVAR V"
				+ " WHERE V.NUNOTA = ? AND V.NUNOTA = V.NUNOTAORIG" + " AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA"
				+ " AND this.NUNOTA = ?)", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("NUNOTA") });
		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!itens.isEmpty()) {
			dwfEntityFacade.removeByCriteria(finder);
			Collection<BigDecimal> sequencias = new ArrayList<BigDecimal>();
			for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
				DynamicVO itemVO = (DynamicVO) iterator.next();
				sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
			}
			dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), sequencias }));
			mpForamExcluidas = true;
		}
		return mpForamExcluidas;
	}

	/**
	 * Deletion is allowed only with online update, either in the general setting loaded at
	 * construction or in the setting for this note.
	 */
	public boolean excluirComponentes() throws Exception {
		boolean componentesForamExcluidos = false;
		if ((!this.atualizacaoOnLine) && (!getAtualizacaoOnLine(itemVO.asBigDecimal("NUNOTA")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01260", new Exception("Necessário marcar a opção 'Atualização On-Line'."));
		} else {
			componentesForamExcluidos = excluirMP();
			return componentesForamExcluidos;
		}
	}

	/**
	 * Recalculates ICMS for the whole note only in kit-only summing or when taxes are computed on
	 * components; with mge.com.soma.ipi.mp.total.nota and CALCICMS D, IPI is forced to be
	 * recalculated from zero.
	 */
	public void calcularImpostos() throws Exception {
		if ((this.paramEditMpSomaApenasKit) || (this.paramCalcImpMp)) {
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(this.cabVO);
			if ((paramSomaIpiAoTotalNota) && ("D".equals(topVO.asString("CALCICMS")))) {
				impostosHelper.setForcarRecalculoIpiZero(true);
			}
			impostosHelper.calculaICMS(true);
		}
	}

    /**
     * Must be set before somarCustoMp or somarPrecoMp so that they work on itemVO without writing
     * the entity.
     */
    public void setModoContextual(boolean modoContextual) {
        this.modoContextual = modoContextual;
    }
}
