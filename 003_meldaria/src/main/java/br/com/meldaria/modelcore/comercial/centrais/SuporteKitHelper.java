/*
 * Explodes a kit item of a commercial note into raw-material item lines, links each line to the
 * kit through CompraVendavariosPedido rows, and moves values between the kit and its components.
 * The constructor loads the note header, the kit item entity and the operation type, and stores
 * system parameters as flags that gate the later steps. explodirMp drives the usual path: find the
 * formula, delete old components, create new ones through incluirMp and incluirItemKit, prorate
 * the kit total and discount, recalculate taxes, and possibly add component prices or costs back
 * onto the kit. explodirKitProducao rebuilds components from a production note found by lot.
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
import br.com.meldaria.modelcore.comercial.EstoqueException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstoqueKitException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.BusinessException;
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

/**
 * Each instance is bound to the one note item given to the constructor. The header, operation type
 * and parameter flags are read once at construction, so an existing instance does not see later
 * changes to system parameters or to the header.
 */
public class SuporteKitHelper {

	/**
	 * Every BigDecimal division here uses this context. With 64 digits and HALF_UP, a quotient
	 * such as 100 / 3 finishes without the ArithmeticException that an unbounded divide raises.
	 * Each result is then rounded explicitly to the decimals of its field.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Entity facade used for all lookups, entity updates and JDBC sessions. The constructor
	 * assigns it first because inicializaParametros already queries through it.
	 */
	private EntityFacade dwfEntityFacade;
	private boolean paramEditExplod;
	/**
	 * True when the item's USOPROD is D or M, tested by its position inside the string "D-M".
	 * ehServico below does the same test for S.
	 */
	private boolean ehMateriaPrima;
	private boolean ehServico;
	private boolean atualizacaoOnLine;
	private boolean paramEditMP;
	private boolean paramLotAutKit;
	private boolean paramInfMinLocal;
	/**
	 * Local forced for components when it is not -1. getLocalMP applies it to every note whose
	 * header TIPMOV is not T.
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
	private int paramCustoDec;
	private boolean paramEditMpSomaApenasKit;
	private boolean paramEditMPSomaRev;
	private boolean paramExplKitVarFormula;
	private boolean paramSomaIpiAoTotalNota;
	private boolean ehNotaProducao;

	/**
	 * Header of the kit's note, loaded by NUNOTA. It supplies the company, movement type, status
	 * and series for the later steps.
	 */
	private DynamicVO cabVO = null;
	/**
	 * The kit item given to the constructor. Its NUNOTA and SEQUENCIA key every component query
	 * and link.
	 */
	private DynamicVO itemVO = null;
	/**
	 * Persisted entity for the same item. The summing methods write it back unless modoContextual
	 * is set.
	 */
	private PersistentLocalEntity itemProdutoAcabadoEntity = null;
	private DynamicVO topVO = null;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	private boolean ehCompra;
	private boolean ehTransf;
	private boolean ehVenda;
	private boolean ehCupomFiscal;
	/**
	 * When true, somarCustoMp and alteraProdutoAcabado read and change itemVO itself and never
	 * write the entity. It must be set through setModoContextual after construction, because the
	 * constructor resets it to false.
	 */
	private boolean modoContextual;

	/**
	 * Throws IllegalStateException for a null item. Construction already runs database lookups and
	 * parameter reads through inicializaParametros, including AuthenticationInfo.getCurrent for
	 * the user's default local.
	 */
	public SuporteKitHelper(DynamicVO itemVO) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (itemVO == null)
			throw new IllegalStateException("Erro interno: É necessário inicializar o item da nota no SuporteKitHelper.");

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
	 * Loads the header, the item entity and the operation type, then derives the flags.
	 * paramEditMP starts from com.edita.mp.ligada: a raw material outside transfers accepts any
	 * nonzero value, a service only 2, anything else only 1, and transfers never qualify. The flag
	 * first gates the summing flags and paramEditExplod, and is then narrowed to raw materials.
	 * Trace: a finished product with value 1 on a sale gives true for the gating, then false at
	 * the end.
	 */
	private void inicializaParametros() throws Exception {
		if (itemVO == null)
			throw new IllegalStateException("Erro interno: É necessário inicializar o item da nota no SuporteKitHelper.");

		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		itemProdutoAcabadoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
		topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		// ehCompra tests the header TIPMOV inside "C-O-E" and ehVenda inside "P-V-D". ehTransf
		// reads TIPMOV from the operation type, not from the header.
		this.ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
		this.ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
		this.ehTransf = "T".equals(topVO.asString("TIPMOV"));
		ehMateriaPrima = "D-M".indexOf(itemVO.asString("USOPROD")) > -1;
		this.ehServico = "S".indexOf(itemVO.asString("USOPROD")) > -1;

		// A production note is a header with TIPMOV F and IDIPROC filled; explodirMp returns at
		// once for it.
		this.ehNotaProducao = ("F".equals(cabVO.asString("TIPMOV")) && cabVO.asBigDecimal("IDIPROC") != null);
		
		// Passing null builds the configuration key without a note suffix, so the user's general
		// setting is read. excluirComponentes later also tries the key for the specific note.
		this.atualizacaoOnLine = getAtualizacaoOnLine(null);

		this.paramLotAutKit = (Boolean) MGECoreParameter.getParameter("com.controle.automatico.por.data.validade.lote.para.kit");
		this.paramInfMinLocal = (Boolean) MGECoreParameter.getParameter("com.usa.menor.local.com.estoque");
		this.paramLocalDestMpKit = ((BigDecimal) MGECoreParameter.getParameter("com.local.destino.mp.para.transf.kit")).intValue();
		this.paramTipTabPrecos = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		this.paramLocalPadrao = (BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue());
		this.paramConverteMQuadradoKG = (Boolean) MGECoreParameter.getParameter("com.converte.chapas.kg");
		this.paramImpFiscalTrunca = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
		this.paramPercDescSemImposto = (Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos");
		this.paramArredondaVlrDescUnit = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
		this.paramStEmbut = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
		this.paramCalcImpMp = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp");
		this.paramCustoDec = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		this.paramExplKitVarFormula = (Boolean) MGECoreParameter.getParameter("com.explode.kit.variacao.formula");
		this.paramSomaIpiAoTotalNota = MGECoreParameter.getParameterAsBoolean("mge.com.soma.ipi.mp.total.nota");

		// Dialect 0 is treated as Oracle. On other databases, and only when ST is not embedded in
		// the price, cost decimals above 4 are cut to 4; for example, a configured 6 becomes 4.
		boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		if (this.paramCustoDec > 4 && !this.paramStEmbut && !isOracle) {
			this.paramCustoDec = 4;
		}

		// Turns the comma-separated list of locals to leave out of the kit explosion into
		// BigDecimal codes; a blank token yields null instead of a number.
		// preparaQueEstoqueAnterior injects the result into the lot stock query.
		this.paramDESCLOCALKIT = StringUtils.buildTokens((String) MGECoreParameter.getParameter("com.locais.desconsiderar.produto.explosao.kit"),
				",", new StringUtils.TokenBuilder() {
					public Object buildToken(String token) {
						token = token.trim();
						if (token.length() > 0) {
							return new BigDecimal(token);
						}

						return null;
					}
				});

		// booTroca marks a raw material with indemnity discount calculation on and a header TIPMOV
		// of P. Such items lose paramEditMP at the end of this method.
		boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

		boolean booTroca = ehMateriaPrima && fDescIndenizacao && "P".equals(cabVO.asString("TIPMOV"));

		int intEditMP = 0;

		intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();

		if (ehMateriaPrima && !ehTransf) {
			paramEditMP = (intEditMP != 0);
		} else if (ehServico) {
			paramEditMP = intEditMP == 2 && !ehTransf;
		} else {
			paramEditMP = (intEditMP == 1 && !ehTransf);
		}

		// Read straight from TSIPAR. A missing key gives 0, which selects the first branch below.
		int intEditMPSomaPreco = getInteiroTSIPAR("EDITMPSOMPRECO");

		// The summing flags apply only when editing is enabled. Price summing is forced off
		// whenever extras summing is on, so at most one of the two holds.
		if (paramEditMP) {
			this.paramEditMPSomaCusto = (Boolean)MGECoreParameter.getParameter("com.soma.custo.mp.no.pa");
			this.paramEditMPSomaExt = (Boolean)MGECoreParameter.getParameter("com.soma.preco.mp.extras");
			this.paramEditMPSomaPreco = !this.paramEditMPSomaExt && (Boolean)MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
		} else {
			this.paramEditMPSomaPreco = false;
			this.paramEditMPSomaExt = false;
			this.paramEditMPSomaCusto = false;
		}
		
		// With price summing on, EDITMPSOMPRECO picks the mode. A value of 0 sets
		// paramEditMPSomaRev, but only for a non-raw-material item when com.edita.mp.ligada is 1.
		// A value of 1 sets paramEditMpSomaApenasKit, and 2 sets paramEditMPSomaRev. Any other
		// value leaves both off. For example, a value of 1 later makes explodirMp skip ratearKit
		// and makes calcularImpostos run.
		paramEditMpSomaApenasKit = false;
		paramEditMPSomaRev = false;
		if (paramEditMPSomaPreco) {
			if(intEditMPSomaPreco == 0) {
				paramEditMPSomaRev = !this.ehMateriaPrima && intEditMP == 1;
			} else if (intEditMPSomaPreco == 1) {
				paramEditMpSomaApenasKit = true;
			} else if (intEditMPSomaPreco == 2) {
				paramEditMPSomaRev = true;
			}
		}

		// Explosion into component lines is possible only for items that are not raw materials,
		// with editing on and the component-tab parameter set. explodirMp returns at once without
		// this flag.
		if (paramEditMP && !ehMateriaPrima) {
			paramEditExplod = (Boolean) MGECoreParameter.getParameter("com.explode.componentes.aba.mp");
		} else {
			paramEditExplod = false;
		}

		// Reassigned after its use above, so the getter reports only this narrower rule: raw
		// materials outside purchases and exchanges.
		paramEditMP = (ehMateriaPrima && paramEditMP && !ehCompra && !booTroca);
		
		// An item counts as a fiscal coupon when the series is CF, the operation type sets
		// CUPOMFISCAL to S, or BASENUMERACAO is A. Only calcularValorTotal reads this, to choose
		// truncation.
		ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || "S".equals(topVO.asString("CUPOMFISCAL")) || "A".equals(topVO.asString("BASENUMERACAO")); 
	}

	public boolean isParamEditExplod() {
		return paramEditExplod;
	}

	/**
	 * Order matters here. The origin-link check must run before excluirMP deletes the old
	 * components. New components must exist before proration and tax calculation query them. Price
	 * or cost summing runs last, on the prorated values. The method returns early for production
	 * notes, when explosion is off, or when no formula items exist. It does nothing unless
	 * inserting or some field changed. Deferred stock update combined with automatic lots throws
	 * before any change.
	 */
	public void explodirMp(boolean inserindo, boolean algumCampoAlterado) throws Exception {
		if (this.ehNotaProducao) {
			return;
		}

		if (!paramEditExplod) {
			return;
		}

		if ("S".equals(topVO.asString("ADIARATUALEST")) && paramLotAutKit) {
			throw new Exception("Não preparado para 'Atualização de Estoque na Confirmação' quando o parâmetro LOTAUTKIT ligado.");
		}

		Collection<DynamicVO> itensComposicao = buscaItensComposicao();
		if (itensComposicao == null || itensComposicao.isEmpty()) {
			return;
		}

		if (inserindo || algumCampoAlterado) {
			// On insert there are no earlier components and no prior links to restore, so the
			// lookup is skipped.
			boolean temLigacaoOrigem = inserindo ? false : temLigacaoOrigem();

			boolean componentesForamExcluidos = false;
			if(!inserindo) {
				componentesForamExcluidos = excluirMP();
			}
			
			incluirMp();

			// Proration pushes the kit total down onto the components, while the summing modes
			// push component values up onto the kit. Proration runs only when none of the four
			// summing flags is set.
			if (!paramEditMpSomaApenasKit && !paramEditMPSomaCusto && !paramEditMPSomaPreco && !paramEditMPSomaExt)
				ratearKit();

			// Links to other notes are rebuilt only if the item had one and excluirMP actually
			// removed components.
			if (temLigacaoOrigem && componentesForamExcluidos)
				refazerLigacaoOrigem();
			
			calcularImpostos();

			// travarPreco is true in price or extras summing mode for a non-raw-material item.
			// Passing false lets somarPrecoMp go on to recalculate taxes.
			if(travarPreco()) {
				somarPrecoMp(false);
			}
			
			// somarCustoMp repeats these checks internally, so this guard only avoids the call.
			if (paramEditMPSomaCusto && ! ehMateriaPrima) {
				somarCustoMp();
			}
		}
	}

	/**
	 * @return the paramEditMP
	 */
	public boolean isParamEditMP() {
		return paramEditMP;
	}

	public boolean isParamEditMPSomaPreco() {
		return paramEditMPSomaPreco;
	}

	/**
	 * @return the paramEditMPSomaCusto
	 */
	public boolean isParamEditMPSomaCusto() {
		return paramEditMPSomaCusto;
	}

	/**
	 * @return the paramEditMPSomaExt
	 */
	public boolean isParamEditMPSomaExt() {
		return paramEditMPSomaExt;
	}

	/**
	 * Sets the kit's CUSTO to the components' total cost divided by the kit quantity, rounded to 2
	 * decimals; for example, CUSTOTOTAL 100 and QTDNEG 3 give 33.33. It returns unchanged for raw
	 * materials, when cost summing is off, or when the kit quantity is zero, which also keeps the
	 * division from dividing by zero. The value is written only when it differs from the stored
	 * one, and goes to the entity unless modoContextual is set.
	 */
	public void somarCustoMp() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			if (	(!paramEditMPSomaCusto || ehMateriaPrima) 
				|| (itemVO.asDouble("QTDNEG") == 0) ) {
				return;
			}

			DynamicVO itemProdutoAcabadoVO = null;
			if(modoContextual) {
				itemProdutoAcabadoVO = itemVO;
			} else {
				itemProdutoAcabadoVO = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
			}

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSomaMp = new NativeSql(jdbc);
			queSomaMp.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSomaMp.sql");
			queSomaMp.setReuseStatements(true);
			queSomaMp.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queSomaMp.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			ResultSet rsSomaMp = queSomaMp.executeQuery();

			// Proceeds when the component sum reports a nonzero QTD. It also proceeds whatever the
			// sum when explosion is off or extras summing is on.
			if ((rsSomaMp.next() && BigDecimalUtil.getValueOrZero(rsSomaMp.getBigDecimal("QTD")).doubleValue() != 0) || !paramEditExplod || paramEditMPSomaExt) {
				BigDecimal custoTotal = rsSomaMp.getBigDecimal("CUSTOTOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("CUSTOTOTAL");

				double custo = BigDecimalUtil.getRounded(custoTotal.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"),mathCtx), 2).doubleValue();

				if(custo != itemProdutoAcabadoVO.asDouble("CUSTO")) {
					itemProdutoAcabadoVO.setProperty("CUSTO", BigDecimalUtil.valueOf(custo));

					if(!modoContextual) {
						itemProdutoAcabadoEntity.setValueObject((EntityVO) itemProdutoAcabadoVO);
					}
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * 
	 * @param alterarPaApenas
	 *            true para alterar apenas o produto acabado, sem recalcular impostos.
	 * @throws Exception
	 */
	public void somarPrecoMp(boolean alterarPaApenas) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		// In paramEditMPSomaRev or paramEditMpSomaApenasKit mode, the kit is changed only when
		// ImpostosHelpper reports usage D for the product in the header's company. Any other usage
		// returns at once.
		if((paramEditMPSomaRev || paramEditMpSomaApenasKit) && !"D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
			return;		
		}
		
		// In locked-price mode, a kit with a quantity, explosion off and zero VLRCUS is rejected.
		// Outside kit-only mode, alteraProdutoAcabado builds VLRUNIT on top of VLRCUS.
		if (travarPreco()) {
			if(itemVO.asDouble("QTDNEG") != 0 && !paramEditExplod && (itemVO.asDouble("VLRCUS") == 0)) {
				throw new Exception("Produto principal TEM que ter Preço de Tabela.");
			}
		}

		alteraProdutoAcabado();

		// Taxes follow only when the caller allows them and the user works with on-line update.
		// Even then they follow only if CALCICMS is not G or the note already has status L.
		if (!alterarPaApenas && atualizacaoOnLine) {
			if (!"G".equals(topVO.asString("CALCICMS")) || "L".equals(cabVO.asString("STATUSNOTA"))) {
				if (paramCalcImpMp || !ehMateriaPrima) {
					// When the kit's ICMS is not taken from its components, a parent code of zero
					// is passed instead of the kit's product code.
					boolean paramIcmsPAnasMPS = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");

					BigDecimal codProdutoPai = itemVO.asBigDecimal("CODPROD");

					if (!paramIcmsPAnasMPS) {
						codProdutoPai = BigDecimal.ZERO;
					}

					impostosHelpper.setCalcularTudo(false);
					impostosHelpper.calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), BigDecimalUtil.getValueOrZero(codProdutoPai));
				}

				impostosHelpper.atualizaCFO((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class));
			}
		}
	}

	/**
	 * Returns the base that a discount percentage applies to. The service total from queSoma is
	 * subtracted only in kit-only mode, for a kit whose usage is D. The branches are tested in
	 * order. Percentage without taxes uses the plain total. Price table type 9 outside purchases
	 * adds IPI and ST and subtracts VLRREPRED. SOMASUBST other than N adds IPI and ST. Otherwise
	 * only IPI is added, and IPI counts unless SOMARIPI is N. Example: total 1000, IPI 50, ST 30,
	 * services 100 and SOMASUBST S give 980.
	 */
	private BigDecimal getTotParaDesc(double vlrTotalPa) throws Exception {
		double totServico = 0;
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		if (paramEditMpSomaApenasKit && (!ehMateriaPrima && !ehServico) && "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queTotalizadoresMP = null;
				queTotalizadoresMP = new NativeSql(jdbc);
				queTotalizadoresMP.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSoma.sql");
				queTotalizadoresMP.setReuseStatements(true);
				queTotalizadoresMP.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				queTotalizadoresMP.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				ResultSet rsTotalizadoresMp = queTotalizadoresMP.executeQuery();

				if (rsTotalizadoresMp.next()) {
					totServico = rsTotalizadoresMp.getDouble("TOTSERVICO");
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		double vlrTot = 0;

		double vlrIpi = !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asDouble("VLRIPI") : 0;

		if (paramPercDescSemImposto) {
			vlrTot = vlrTotalPa - totServico;
		} else if (paramTipTabPrecos == 9 && !ehCompra) {
			vlrTot = vlrTotalPa + vlrIpi + itemVO.asDouble("VLRSUBST") - totServico - itemVO.asDouble("VLRREPRED");
		} else if (!"N".equals(topVO.asString("SOMASUBST"))) {
			vlrTot = vlrTotalPa + vlrIpi + itemVO.asDouble("VLRSUBST") - totServico;
		} else {
			vlrTot = vlrTotalPa + vlrIpi - totServico;
		}

		return BigDecimal.valueOf(vlrTot);
	}

	/**
	 * Called by alteraProdutoAcabado after VLRUNIT changes. It recomputes VLRTOT, clears the kit's
	 * tax fields unless CALCICMS is B, and derives a discount amount for positive quantities.
	 */
	private void calcularValorTotal(DynamicVO itemProdutoAcabadoVO) throws Exception {
		// Arredondando a QTDNEG e VLRUNIT para DECQTD e DECVLR da TGFPRO
		int decQtd = itemProdutoAcabadoVO.asInt("Produto.DECQTD");
		int decVlr = itemProdutoAcabadoVO.asInt("Produto.DECVLR");

		// Example: quantity 3 and unit price 3.3333 with DECVLR 2 give 3 × 3.33 = 9.99.
		itemProdutoAcabadoVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimalOrZero("QTDNEG"), decQtd).multiply(BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));

		// Truncation applies only to fiscal coupons with com.impfiscal.trunca.vlrtot on; for
		// example, 10.009 becomes 10.00 instead of 10.01.
		if(ehCupomFiscal && paramImpFiscalTrunca) {
			itemProdutoAcabadoVO.setProperty("VLRTOT", BigDecimalUtil.truncate((BigDecimal) itemProdutoAcabadoVO.getProperty("VLRTOT"), 2));
		} else {
			itemProdutoAcabadoVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((BigDecimal) itemProdutoAcabadoVO.getProperty("VLRTOT"), 2));
		}

		// For any CALCICMS other than B, the kit's ICMS, ST, destination ST and IPI bases and
		// values are set to zero. None of the previous tax amounts remain on the kit.
		if (!"B".equals(topVO.asString("CALCICMS"))) {
			itemProdutoAcabadoVO.setProperty("BASEICMS", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("ALIQICMS", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRICMS", BigDecimalUtil.ZERO_VALUE);

			itemProdutoAcabadoVO.setProperty("BASESUBSTIT", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRSUBST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("BASESTUFDEST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRICMSUFDEST", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("BASESTANT", BigDecimalUtil.ZERO_VALUE);

			if ("C".equals(topVO.asString("CALCICMS"))) {
				itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
			}

			itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("ALIQIPI", BigDecimalUtil.ZERO_VALUE);
			itemProdutoAcabadoVO.setProperty("VLRIPI", BigDecimalUtil.ZERO_VALUE);

		}

		if (itemProdutoAcabadoVO.asDouble("QTDNEG") > 0) {
			BigDecimal vlrDesc = BigDecimalUtil.ZERO_VALUE;
			// The discount amount is the percentage applied to the getTotParaDesc base. Purchases
			// round it to the cost decimals and other notes to 2. With per-unit rounding, the
			// amount is divided by the quantity, rounded to DECVLR and multiplied back; for
			// example, 10.00 over 3 units gives 3.33 × 3 = 9.99.
			if (itemProdutoAcabadoVO.asDouble("PERCDESC") != 0) {
				if (ehCompra) {
					vlrDesc = BigDecimalUtil.getRounded(getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT")).multiply(itemProdutoAcabadoVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, mathCtx), paramCustoDec);
				} else {
					vlrDesc = BigDecimalUtil.getRounded(getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT")).multiply(itemProdutoAcabadoVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
					if (paramArredondaVlrDescUnit) {
						vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), decVlr).multiply(itemProdutoAcabadoVO.asBigDecimal("QTDNEG")), 2);
					}
				}
			}

			itemProdutoAcabadoVO.setProperty("PERCDESC", vlrDesc);
		}
	}

	/**
	 * Sets the kit's price from the sum of its linked components read by queSomaMp, then its
	 * total, dollar price, discount amount and percentage. It writes back unless modoContextual is
	 * set. When the components report no quantity, the kit is left untouched while explosion is on
	 * and extras summing is off.
	 */
	private void alteraProdutoAcabado() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			DynamicVO itemProdutoAcabadoVO = null;
			if(modoContextual) {
				itemProdutoAcabadoVO = itemVO;
			} else {
				itemProdutoAcabadoVO = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
			}

			// Soma da MPs.
			NativeSql queSomaMp = null;
			queSomaMp = new NativeSql(jdbc);
			queSomaMp.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queSomaMp.sql");
			queSomaMp.setReuseStatements(true);

			queSomaMp.setNamedParameter("NUNOTA", itemProdutoAcabadoVO.asBigDecimal("NUNOTA"));
			queSomaMp.setNamedParameter("SEQUENCIA", itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA"));
			ResultSet rsSomaMp = queSomaMp.executeQuery();

			if (!rsSomaMp.next() || BigDecimalUtil.getValueOrZero(rsSomaMp.getBigDecimal("QTD")).doubleValue() == 0) {
				if (paramEditExplod && !paramEditMPSomaExt) {
					return;
				}
			}

			itemProdutoAcabadoVO.setProperty("PERCDESC", BigDecimalUtil.ZERO_VALUE);
			BigDecimal vlrTot = rsSomaMp.getBigDecimal("VLRTOT") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLRTOT");
			BigDecimal vlrExtra = rsSomaMp.getBigDecimal("VLREXTRA") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLREXTRA");

			// Kit-only mode makes the kit price the component total per kit unit at 9 decimals and
			// copies it to VLRCUS. Extras mode with a nonzero VLREXTRA adds only the extras per
			// unit to VLRCUS. Otherwise the whole component total per unit is added to VLRCUS.
			// Example: VLRCUS 10, component total 50 and quantity 5 give 10 + 10 = 20.
			if (paramEditMpSomaApenasKit) {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9));
				itemProdutoAcabadoVO.setProperty("VLRCUS", itemProdutoAcabadoVO.getProperty("VLRUNIT"));
			} else if(paramEditMPSomaExt && vlrExtra.doubleValue() != 0) {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", itemProdutoAcabadoVO.asBigDecimal("VLRCUS").add(BigDecimalUtil.getRounded(vlrExtra.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9)));
			} else {
				itemProdutoAcabadoVO.setProperty("VLRUNIT", itemProdutoAcabadoVO.asBigDecimal("VLRCUS").add(BigDecimalUtil.getRounded(vlrTot.divide(itemProdutoAcabadoVO.asBigDecimal("QTDNEG"), mathCtx), 9)));
			}
			
			calcularValorTotal(itemProdutoAcabadoVO);

			// Verifica a permissão para atualização do valor unitário em dólar.
			boolean temPermissao;
			// The lookup only tests whether the row exists. A found PermissaoAcesso row enables
			// the dollar update, and FinderException disables it.
			try {
				DynamicVO permissaoAcessoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PermissaoAcesso", new Object[] { BigDecimalUtil.ZERO_VALUE, new BigDecimal(466410), BigDecimalUtil.ZERO_VALUE });
				temPermissao = true;
			} catch (FinderException e) {
				temPermissao = false;
			}

			// For sales whose operation type has TEMINDEX S, the dollar unit price is (VLRTOT −
			// VLRDESC) / QTDNEG divided by the header's VLRMOEDA, rounded to 2. For example, (100
			// − 10) over 3 units is 30, and VLRMOEDA 5 gives 6.00. VLRDESC here is still the value
			// held before the component discount is set below.
			if (temPermissao) {
				if (ehVenda) {
					if ("S".equals(topVO.asString("TEMINDEX"))) {
						double vlrLiq = 0, vlrUnitDolar = 0;
						if (itemProdutoAcabadoVO.asDouble("QTDNEG") == 0) {
							vlrLiq = 0;
						} else {
							vlrLiq = (itemProdutoAcabadoVO.asDouble("VLRTOT") - itemProdutoAcabadoVO.asDouble("VLRDESC")) / itemProdutoAcabadoVO.asDouble("QTDNEG");
						}

						if (vlrLiq != 0 && cabVO.asDouble("VLRMOEDA") != 0) {
							vlrUnitDolar = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(vlrLiq).divide(cabVO.asBigDecimal("VLRMOEDA"), mathCtx), 2).doubleValue();
						} else {
							vlrUnitDolar = 0;
						}

						itemProdutoAcabadoVO.setProperty("VLRUNITDOLAR", BigDecimalUtil.valueOf(vlrUnitDolar));
					}
				}
			}

			// The kit's discount is the components' discount total. The percentage is that amount
			// over the getTotParaDesc base; for example, 20 over 980 gives 2.04. It stays 0 when
			// the base is 0.
			BigDecimal vlrDesc = rsSomaMp.getBigDecimal("VLRDESC") == null ? BigDecimalUtil.ZERO_VALUE : rsSomaMp.getBigDecimal("VLRDESC");
			itemProdutoAcabadoVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));

			BigDecimal totalDesconto = getTotParaDesc(itemProdutoAcabadoVO.asDouble("VLRTOT"));
			if (totalDesconto.doubleValue() != 0) {
				itemProdutoAcabadoVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemProdutoAcabadoVO.asBigDecimal("VLRDESC").divide(totalDesconto, mathCtx).multiply(BigDecimalUtil.CEM_VALUE), 2));
			}

			if(!modoContextual) {
				itemProdutoAcabadoEntity.setValueObject((EntityVO) itemProdutoAcabadoVO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Decides whether ratearKit runs. With mge.com.permite.mp.sem.custo off, the answer is always
	 * true. With it on, the answer is true only when the linked components' VLRCUS × QTDNEG, each
	 * rounded to 2 and summed, exceeds zero.
	 */
	private boolean itemNecessitaDeRateio() throws Exception {
		boolean mgeComPermiteMpSemCusto = MGECoreParameter.getParameterAsBoolean("mge.com.permite.mp.sem.custo");
		if(mgeComPermiteMpSemCusto) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				NativeSql queTemCustoMp = new NativeSql(jdbc);
				// Components are the TGFITE rows of the same note whose TGFVAR link has NUNOTAORIG
				// equal to NUNOTA and SEQUENCIAORIG equal to the kit's sequence.
				queTemCustoMp.appendSql(" SELECT sum(round(I.VLRCUS * I.QTDNEG, 2)) AS TOTAL ");
				queTemCustoMp.appendSql(" FROM TGFVAR V ");
				queTemCustoMp.appendSql(" , TGFITE I ");
				queTemCustoMp.appendSql(" WHERE V.NUNOTA = :NUNOTA ");
				queTemCustoMp.appendSql(" AND V.NUNOTA = V.NUNOTAORIG ");
				queTemCustoMp.appendSql(" AND V.SEQUENCIAORIG = :SEQUENCIA ");
				queTemCustoMp.appendSql(" AND I.NUNOTA = :NUNOTA ");
				queTemCustoMp.appendSql(" AND V.SEQUENCIA = I.SEQUENCIA ");
				queTemCustoMp.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				queTemCustoMp.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

				rset = queTemCustoMp.executeQuery();

				if (rset.next()) {
					if (rset.getDouble(1) > 0) {
						return true;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}

			return false;
		}

		return true;
	}
	
	/**
	 * Rateia o valor total e o desconto do kit entre as matérias-primas.
	 */
	public void ratearKit() throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql queMateriasPrimas;

		// Spreads the kit's VLRTOT and VLRDESC over its components in proportion to each
		// component's TOTAL from queMateriasPrimas. It returns at once when itemNecessitaDeRateio
		// says no. All rows are first copied into ItemMateriaPrima, and entities change only after
		// that loop. A zero component total throws. Unit prices use 2 decimals, or 4 in kit-only
		// mode. Rounding leftovers of the total and the discount go to the last component
		// processed.
		if(!itemNecessitaDeRateio()) {
			return;
		}
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			queMateriasPrimas = new NativeSql(jdbc);
			queMateriasPrimas.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queMateriasPrimas.sql");
			queMateriasPrimas.setReuseStatements(true);
			queMateriasPrimas.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queMateriasPrimas.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

			ResultSet rsMateriasPrimas = queMateriasPrimas.executeQuery();

			boolean hasRegister = rsMateriasPrimas.next();
			Collection<ItemMateriaPrima> itensMateriaPrima = new ArrayList<ItemMateriaPrima>();
			double totalMateriaPrima, totalProdutoAcabado, totalDescProdutoAcabado, totalServico;
			if (hasRegister) {
				totalMateriaPrima = 0;
				totalProdutoAcabado = itemVO.asDouble("VLRTOT");
				totalDescProdutoAcabado = itemVO.asDouble("VLRDESC");
				totalServico = 0;
				int decVlr = 2;
				if(paramEditMpSomaApenasKit) {
					decVlr = 4;
				}
				
				/*
				 * Soma Materias Primas para Rateio.
				 */

				while (hasRegister) {
					// Com paramEditMpSomaApenasKit, os serviços não entram no total das matérias-primas e não recebem o desconto do item pai.
					if(paramEditMpSomaApenasKit && "S".equals(rsMateriasPrimas.getString("USOPROD"))) {
						// In kit-only mode, service lines add to totalServico instead of the
						// raw-material total. They still enter the list but are skipped in the
						// proration loop.
						if("S".equals(rsMateriasPrimas.getString("USOPROD"))) {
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

				if (totalMateriaPrima == 0) {
					throw new Exception("Pelo menos uma Mat.Prima deve ter preço.");
				}

				if(paramEditMpSomaApenasKit) {
					/*
					 * O desconto não deve ser aplicado nos porventura itens serviço.
					 */
					totalDescProdutoAcabado -= totalServico;
				}

				double totDescMPRateio = 0;
				double totVlrTotMPRateio = 0;
				BigDecimal ultimaMpRateada = null;
				for (Iterator iterator = itensMateriaPrima.iterator(); iterator.hasNext();) {
					ItemMateriaPrima itemMateriaPrima = (ItemMateriaPrima) iterator.next();
					
					/*
					 * Caso param paramEditMpSomaApenasKit esteja ativo, não devemos aplicar os rateios no itens serviços
					 */
					if(paramEditMpSomaApenasKit && "S".equals(itemMateriaPrima.usoProd)) {
						continue;
					}

					PersistentLocalEntity itemMateriaPrimaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemMateriaPrima.nunota, itemMateriaPrima.sequencia });
					DynamicVO itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();

					// Evitar divisão por zero.
					if (itemMateriaPrima.qtdNeg.doubleValue() == 0) {
						itemMateriaPrimaVO.setProperty("VLRUNIT", BigDecimal.ZERO);
						itemMateriaPrimaVO.setProperty("VLRTOT", itemMateriaPrima.vlrTot);
					} else if (totalProdutoAcabado != totalMateriaPrima) {

						// Aplica a proporção.
						BigDecimal relCustoTotalMp = itemMateriaPrima.total.divide(BigDecimal.valueOf(totalMateriaPrima), mathCtx);
						// Unit price = (component's share of the total) × (kit total / component
						// quantity). Example: kit 120, component A with total 30 and quantity 2,
						// component B with total 70 and quantity 5. A gets 0.3 × 60 = 18 (total
						// 36) and B gets 0.7 × 24 = 16.8 (total 84), summing to 120.
						BigDecimal vlrUnitPa = BigDecimal.valueOf(totalProdutoAcabado).divide(itemMateriaPrima.qtdNeg, mathCtx);
						BigDecimal vlrUnit =  BigDecimalUtil.getRounded(relCustoTotalMp.multiply(vlrUnitPa), decVlr);

						itemMateriaPrimaVO.setProperty("VLRUNIT", vlrUnit);
						BigDecimal vlrTot = itemMateriaPrima.qtdNeg.multiply(vlrUnit);
						// Unlike calcularValorTotal, truncation here depends only on the
						// parameter, not on the note being a fiscal coupon.
						if(paramImpFiscalTrunca) {
							vlrTot = BigDecimalUtil.truncate(vlrTot, 2);
						} else {
							vlrTot = BigDecimalUtil.getRounded(vlrTot, 2);
						}
						itemMateriaPrimaVO.setProperty("VLRTOT", vlrTot);
					} else {
						itemMateriaPrimaVO.setProperty("VLRUNIT", itemMateriaPrima.vlrUnit);
						itemMateriaPrimaVO.setProperty("VLRTOT", itemMateriaPrima.vlrTot);
					}

					// Aplica a proporção no desconto.
					if (totalDescProdutoAcabado != 0 && itemMateriaPrimaVO.asDouble("VLRTOT") != 0) {
						// Each component's discount is its share of the kit discount by value. For
						// example, a kit discount of 12 over a kit total of 120 gives A 36 × 12 /
						// 120 = 3.60 and B 8.40. PERCDESC keeps 4 decimals.
						BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRTOT").multiply(BigDecimal.valueOf(totalDescProdutoAcabado)).divide(BigDecimal.valueOf(totalProdutoAcabado), mathCtx), 2);
						itemMateriaPrimaVO.setProperty("VLRDESC", vlrDesc);

						if (itemMateriaPrimaVO.asDouble("VLRTOT") != 0) {
							BigDecimal percDesc = BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRDESC").divide(itemMateriaPrimaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BigDecimalUtil.CEM_VALUE, mathCtx), 4);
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

				// Differences are rounded to 2 before the test, so noise below one cent does not
				// trigger the adjustment. Example: kit 100 spread over three equal components of
				// quantity 1 gives 33.33 each, 99.99 in all. The last component becomes 33.34 and
				// its unit price is recomputed.
				double difTotal = BigDecimalUtil.getRoundedDouble(totalProdutoAcabado - totVlrTotMPRateio, 2);
				double difDesc = BigDecimalUtil.getRoundedDouble(totalDescProdutoAcabado - totDescMPRateio, 2);

				if ((Math.abs(difTotal) > 0) || (Math.abs(difDesc) > 0)) {
					PersistentLocalEntity ultimaMpRateadaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), ultimaMpRateada });
					DynamicVO ultimaMpRateadaVO = (DynamicVO) ultimaMpRateadaEntity.getValueObject();

					BigDecimal vlrTot = BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((ultimaMpRateadaVO.asDouble("VLRTOT") + difTotal), 2));
					ultimaMpRateadaVO.setProperty("VLRTOT", vlrTot);

					BigDecimal vlrunit =  BigDecimalUtil.getRounded(vlrTot.divide(ultimaMpRateadaVO.asBigDecimal("QTDNEG"), mathCtx), decVlr);
					ultimaMpRateadaVO.setProperty("VLRUNIT", vlrunit);

					ultimaMpRateadaVO.setProperty("VLRDESC", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((ultimaMpRateadaVO.asDouble("VLRDESC") + difDesc), 2)));

					if (ultimaMpRateadaVO.asDouble("VLRTOT") != 0) {
						BigDecimal percDesc = BigDecimalUtil.getRounded(ultimaMpRateadaVO.asBigDecimal("VLRDESC").divide(ultimaMpRateadaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BigDecimalUtil.CEM_VALUE, mathCtx), 4);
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
	 * Row snapshot from queMateriasPrimas. TOTAL drives the proportion, while VLRUNIT and VLRTOT
	 * are restored as read when the kit and component totals already match.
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
	 * Recreates the kit's links to other notes after its components were deleted. Each row from
	 * queTGFVAROrigem for the note and kit sequence becomes a new CompraVendavariosPedido, copying
	 * keys, QTDATENDIDA and status.
	 */
	private void refazerLigacaoOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queLigacaoOrigem = null;
		ResultSet rsLigacaoOrigem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			queLigacaoOrigem = new NativeSql(jdbc);
			queLigacaoOrigem.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queTGFVAROrigem.sql");
			queLigacaoOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queLigacaoOrigem.setNamedParameter("SEQUENCIA_KIT", itemVO.asBigDecimal("SEQUENCIA"));
			rsLigacaoOrigem = queLigacaoOrigem.executeQuery();

			while (rsLigacaoOrigem.next()) {
				DynamicVO tgfvarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				tgfvarVO.setProperty("NUNOTA", rsLigacaoOrigem.getBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIA", rsLigacaoOrigem.getBigDecimal("SEQUENCIA"));
				tgfvarVO.setProperty("NUNOTAORIG", rsLigacaoOrigem.getBigDecimal("NUNOTAORIG"));
				tgfvarVO.setProperty("SEQUENCIAORIG", rsLigacaoOrigem.getBigDecimal("SEQUENCIAORIG"));
				tgfvarVO.setProperty("QTDATENDIDA", rsLigacaoOrigem.getBigDecimal("QTDATENDIDA"));
				tgfvarVO.setProperty("STATUSNOTA", rsLigacaoOrigem.getString("STATUSNOTA"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLigacaoOrigem);
			NativeSql.releaseResources(queLigacaoOrigem);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True when TGFVAR holds a row for the kit item whose NUNOTAORIG is a different note.
	 */
	private boolean temLigacaoOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queTemLigacaoOrigem = null;
		ResultSet rsTemLigacaoOrigem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			queTemLigacaoOrigem = new NativeSql(jdbc);
			queTemLigacaoOrigem.appendSql("SELECT COUNT(*) AS QTD FROM TGFVAR WHERE NUNOTA = :NUNOTA AND NUNOTA <> NUNOTAORIG AND SEQUENCIA = :SEQUENCIA");
			queTemLigacaoOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queTemLigacaoOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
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
	 * Automatic lot path. It splits the needed quantity, kit QTDNEG × QTDMISTURA, over the lot
	 * rows from queEstoqueAnterior in the query's order, creating one component line per lot until
	 * the need is met. Example: a need of 10 with lots holding 4, 3 and 5 gives lines of 4, 3 and
	 * 3. No rows, or a remainder after the last row, throws. Production mode and product groups
	 * with VALEST N or A are rejected first.
	 */
	private void incluirItensControleAutLote(DynamicVO itemComposicaoVO, boolean incluiMpProducao, TotaisMp totaisMp) throws Exception {
		if(incluiMpProducao) {
			throw new Exception("Não preparado para dividir quantidade quando parâmetro \n" + "'Explode Componentes na aba de MP' estiver ligado.");
		}
		
		if ("N-A".indexOf(itemComposicaoVO.asString("ProdutoMateriaPrima.GrupoProduto.VALEST")) > -1) {
			StringBuffer msgAviso = new StringBuffer();
			msgAviso.append("Para apontar lote automaticamente é necessário que os produtos validem estoque ");
			msgAviso.append("(\"Não valida\" e \"Pela Empresa, mas aceita\" não é permitido).");
			msgAviso.append(" O grupo do produto ");
			msgAviso.append(itemComposicaoVO.asBigDecimal("ProdutoMateriaPrima.CODPROD"));
			msgAviso.append(" - ");
			msgAviso.append(itemComposicaoVO.asString("ProdutoMateriaPrima.DESCRPROD"));
			msgAviso.append("N".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.GrupoProduto.VALEST")) ? " (\"Não valida\")."
					: " (\"Pela Empresa, mas aceita\").");

			throw new BusinessException(msgAviso.toString());
		}

		BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");
		double qtdMistura = incluiMpProducao ? itemComposicaoVO.asDouble("QTDNEG") : itemComposicaoVO.asDouble("QTDMISTURA");

		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Busca o estoque disponível por lote da matéria-prima.
			NativeSql queEstoqueAnterior = preparaQueEstoqueAnterior(jdbc);

			queEstoqueAnterior.setNamedParameter("DTHOJE", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			queEstoqueAnterior.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
			queEstoqueAnterior.setNamedParameter("CODPROD", codMatPrima);

			// The placeholder survives only when no excluded locals were configured. It then
			// becomes a filter on the component's own local or local 0.
			if (queEstoqueAnterior.getSqlBuf().indexOf("/*AND CODLOCAL NOT IN ()*/") > -1) {
				StringUtils.replaceString("/*AND CODLOCAL NOT IN ()*/", " AND (this.CODLOCAL = :CODLOCAL OR this.CODLOCAL = 0)", queEstoqueAnterior.getSqlBuf(), true);
				queEstoqueAnterior.setNamedParameter("CODLOCAL", itemComposicaoVO.getProperty("CODLOCALMP"));
			}

			// Products that do not use lot status search with N; the others use the operation
			// type's STATUSBAIXAEST.
			String statusLote = null;
			if ("N".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.USASTATUSLOTE"))) {
				statusLote = "N";
			} else {
				statusLote = topVO.asString("STATUSBAIXAEST");
			}

			queEstoqueAnterior.setNamedParameter("STATUSLOTE", statusLote);

			ResultSet rsEstoqueAnterior = queEstoqueAnterior.executeQuery();
			boolean hasRegister = rsEstoqueAnterior.next();

			if (!hasRegister) {
				throw new Exception("Não existe estoque suficiente para MP: " + codMatPrima);
			}
			
			// Quantidade a ser baixado do estoque.
			double qtdeMpRestante = itemVO.asDouble("QTDNEG") * qtdMistura;

			while (qtdeMpRestante > 0 && hasRegister) {
				DynamicVO itemMateriaPrimaVO = inicializaItemMateriaPrimaVO(itemComposicaoVO, codMatPrima);

				itemMateriaPrimaVO.setProperty("CODLOCALORIG", rsEstoqueAnterior.getBigDecimal("CODLOCAL"));
				itemMateriaPrimaVO.setProperty("CONTROLE", rsEstoqueAnterior.getString("CONTROLE"));

				itemMateriaPrimaVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));
				itemMateriaPrimaVO.setProperty("PENDENTE", itemVO.asString("PENDENTE"));
				itemMateriaPrimaVO.setProperty("RESERVA", itemVO.asString("RESERVA"));

				// ATUALESTOQUE is 1 for reserved items. Otherwise it is the operation type's
				// ATUALESTMP, unless stock update is deferred, in which case it stays 0.
				int atualEst = 0;
				if ("S".equals(itemVO.asString("RESERVA"))) {
					atualEst = 1;
				} else if (!"S".equals(topVO.asString("ADIARATUALEST"))) {
					atualEst = topVO.asInt("ATUALESTMP");
				}
				itemMateriaPrimaVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));

				itemMateriaPrimaVO.setProperty("STATUSLOTE", statusLote);

				if (qtdeMpRestante > rsEstoqueAnterior.getDouble("ESTOQUE")) {
					itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(rsEstoqueAnterior.getDouble("ESTOQUE")));
					qtdeMpRestante -= rsEstoqueAnterior.getDouble("ESTOQUE");
				} else {
					itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeMpRestante));
					qtdeMpRestante = 0;
				}

				itemMateriaPrimaVO.setProperty("QTDFORMULA", (BigDecimal) itemMateriaPrimaVO.asBigDecimal("QTDNEG"));

				// Inicializa produto.
				inicializaProduto(itemMateriaPrimaVO);

				PersistentLocalEntity itemMateriaPrimaEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemMateriaPrimaVO);
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", (Object) itemMateriaPrimaVO.getPrimaryKey());
				itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();

				// Totalizadores usados no rateio das matérias-primas.
				double vlrTotItem = ((BigDecimal)itemMateriaPrimaVO.getProperty("VLRTOT")).doubleValue();
				// Because of >=, the later line wins a tie for maiorSeq, the line that
				// ratearMpProducao adjusts.
				if(vlrTotItem >= totaisMp.maiorValor) {
					totaisMp.maiorSeq = itemMateriaPrimaVO.asBigDecimal("SEQUENCIA");
					totaisMp.maiorValor = vlrTotItem;
				}
				totaisMp.vlrTotal += vlrTotItem;
				
				// Inclui ligação origem.
				gravaTGFVAR(itemMateriaPrimaVO);
				hasRegister = rsEstoqueAnterior.next();

			}

			if (qtdeMpRestante > 0) {
				throw new Exception("Não existe estoque suficiente para MP: " + codMatPrima);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Chooses the component's stock local in priority order. It is 0 when the composition's
	 * Produto does not use locals. Next comes the configured destination local, when set and the
	 * header is not a transfer. Otherwise it starts from the composition's local. If that is 0 and
	 * com.usa.menor.local.com.estoque is on, the lowest local with stock is used. Still 0 gives
	 * the user's default local, and then the company default for the product when
	 * buscar.local.padrao.para.componente.kit is on. Production mode starts from CODLOCALORIG
	 * instead of CODLOCALMP.
	 */
	private BigDecimal getLocalMP(DynamicVO itemComposicaoVO, boolean incluiMpProducao) throws Exception {
		BigDecimal codLocal = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODLOCALORIG") : itemComposicaoVO.asBigDecimal("CODLOCALMP");

		if (!itemComposicaoVO.asBoolean("Produto.USALOCAL")) {
			codLocal = BigDecimal.ZERO;
		} else if (paramLocalDestMpKit != -1 && !"T".equals(cabVO.asString("TIPMOV"))) {
			codLocal = BigDecimal.valueOf(paramLocalDestMpKit);
		} else {

			// Obtem Menor local com estoque.
			if (paramInfMinLocal && codLocal.longValue() == 0) {
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();

					NativeSql queMenorLocal = preparaQueMenorLocal(jdbc);
					String statusLote = null;
					if (!itemComposicaoVO.asBoolean("Produto.USASTATUSLOTE")) {
						statusLote = "N";
					} else {
						statusLote = topVO.asString("STATUSBAIXAEST");
					}

					codLocal = BigDecimal.valueOf(getMenorLocalComEstoque(queMenorLocal, cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODTIPOPER"), statusLote, itemComposicaoVO.asBigDecimal("CODPROD")));

				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}

			// Se o parâmetro de menor local com estoque obtiver sucesso o parâmetro de
			// local padrão é ignorado, mas se ele estiver desligado ou não obter sucesso
			// esse parâmetro de local padrão é utilizado.
			if (codLocal.longValue() == 0) {
				codLocal = paramLocalPadrao;
			}
			
			/*
			 * Se ainda não houver local, busca o local padrão do componente na empresa.
			 */
			if (codLocal.longValue() == 0 && MGECoreParameter.getParameterAsBoolean("buscar.local.padrao.para.componente.kit")) {
				codLocal = getLocalPadraoComponenteKit(cabVO.asBigDecimal("CODEMP"), itemComposicaoVO.asBigDecimal("CODPROD"));
			}
		}

		return codLocal;
	}

	/**
	 * Reads the local from TGFPEM for the company and product, combined with TGFEMP.LOCALPAD. The
	 * left join keeps the company row when the product has no TGFPEM row. A null result, or a
	 * missing company, returns 0.
	 */
	private BigDecimal getLocalPadraoComponenteKit(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		
		BigDecimal codLocal = BigDecimal.ZERO; 
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   nullvalue(PEM.CODLOCALPAD, EMP.LOCALPAD) AS CODLOCAL");
			sql.appendSql(" FROM ");
			sql.appendSql("   TGFEMP EMP ");
			sql.appendSql("   LEFT JOIN TGFPEM PEM ON (PEM.CODEMP = EMP.CODEMP AND PEM.CODPROD = :CODPROD) ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   EMP.CODEMP = :CODEMP ");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPROD", codProd);
			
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
	
	/**
	 * Production components carry their own CONTROLE; formula components use CONTROLEMP.
	 */
	private String getControleMP(DynamicVO itemComposicaoVO, boolean incluiMpProducao) {
		String controle = incluiMpProducao ? itemComposicaoVO.asString("CONTROLE") : itemComposicaoVO.asString("CONTROLEMP");
		return controle;

	}

	/**
	 * Builds, without saving, one component line for a formula or production item. The quantity
	 * starts as kit QTDNEG × the mix quantity. A session map ItemNota.inserir.mps, keyed by
	 * component product, overrides it. That map's presence, or production mode, also turns off the
	 * m²-to-kg conversion. Local and control are computed only when the caller passes null, so
	 * alternatives can reuse this method with their own values.
	 */
	private DynamicVO buidItemMateriaPrima(DynamicVO itemComposicaoVO, boolean incluiMpProducao, BigDecimal qtdePai, BigDecimal codLocal, String controle) throws Exception {
		BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");
		double qtdMistura = incluiMpProducao ? itemComposicaoVO.asDouble("QTDNEG") : itemComposicaoVO.asDouble("QTDMISTURA");
		double qtdeNegMp = itemVO.asDouble("QTDNEG") * qtdMistura;
		boolean converteQtdMatPrima = true;

		Map infoMps = (Map)JapeSession.getProperty("ItemNota.inserir.mps", null);
		if(infoMps != null || incluiMpProducao) {
			converteQtdMatPrima = false;
		}

		if(infoMps != null && infoMps.containsKey(codMatPrima)) {
			qtdeNegMp = ((BigDecimal) infoMps.get(codMatPrima)).doubleValue();
		}

		DynamicVO itemMateriaPrimaVO = inicializaItemMateriaPrimaVO(itemComposicaoVO, codMatPrima);

		if(codLocal == null) {
			codLocal = getLocalMP(itemComposicaoVO, incluiMpProducao);
		}

		if(controle == null) {
			controle = getControleMP(itemComposicaoVO, incluiMpProducao);
		}

		itemMateriaPrimaVO.setProperty("CODLOCALORIG", codLocal);
		itemMateriaPrimaVO.setProperty("CONTROLE", controle);
		itemMateriaPrimaVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));

		// Production lines take the stock direction from the operation type's ATUALEST: B gives
		// -1, E gives 1, anything else 0. Other lines follow the reserve and deferred-update rule.
		int atualEst = 0;
		if (incluiMpProducao) {
			if ("B".equals(topVO.asString("ATUALEST"))) {
				atualEst = -1;
			} else if ("E".equals(topVO.asString("ATUALEST"))) {
				atualEst = 1;
			}
		} else {
			if(itemVO.asBoolean("RESERVA")) {
				atualEst = 1;
			} else if (!"S".equals(topVO.asString("ADIARATUALEST"))) {
				atualEst = topVO.asInt("ATUALESTMP");
			}
		}
		itemMateriaPrimaVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));

		itemMateriaPrimaVO.setProperty("PENDENTE", incluiMpProducao ? "N" : itemVO.getProperty("PENDENTE"));
		itemMateriaPrimaVO.setProperty("RESERVA", incluiMpProducao ? "N" : itemVO.getProperty("RESERVA"));

		itemMateriaPrimaVO.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));

		if(converteQtdMatPrima) {
			if(incluiMpProducao) {
				throw new Exception("Não preparado para dividir quantidade quando parâmetro \n" + "'Explode Componentes na aba de MP' estiver ligado.");
			}
			
			double qtdeMateriaPrima = qtdeNegMp;
			/*
			 * Converte a quantidade de m² para kg a partir das dimensões do controle
			 * (largura X altura, em milímetros) e do peso líquido do produto.
			 */
			if(paramConverteMQuadradoKG && "I".equals(itemComposicaoVO.asString("Produto.TIPCONTEST")) &&
					(itemComposicaoVO.asDouble("Produto.PESOLIQ") != 0) && (controle != null && !"".equals(controle))) {
				// The conversion reads a control such as "1200X800" in millimetres. For example, 2
				// units with PESOLIQ 10 become 2 × 1.2 × 0.8 × 10 = 19.2 kg. The control is then
				// rebuilt as quantity, width and height joined by X, formatted with the default
				// locale's grouping. A control with a second X is left as is, and its quantity is
				// not converted.
				int largura, altura;
				String newControle;

				int posX = controle.indexOf("X");
				largura = Integer.valueOf(controle.substring(0, posX));
				newControle = controle.substring(posX+1, controle.length());

				int posX2 = newControle.indexOf("X");
				if (posX2 < 0) {
					altura = Integer.valueOf(newControle);

					qtdeMateriaPrima = qtdeMateriaPrima * (largura / 1000.0) * (altura / 1000.0) * itemComposicaoVO.asBigDecimal("Produto.PESOLIQ").doubleValue();

					StringBuffer buf = new StringBuffer();
					buf.append(String.format("%,.0f", qtdeMateriaPrima)).append("X").append(String.format("%,d", largura)).append("X").append(String.format("%,d",altura));
					controle = buf.toString();
				}
			}
			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimal.valueOf(qtdeMateriaPrima));

			/*
			 * Se alterei a QTDNEG para a proporção de m2->kg, tenho que alterar o controle também
			 */
			itemMateriaPrimaVO.setProperty("CONTROLE", controle);
		} else if(incluiMpProducao) {
			// In production mode the quantity is divided by the integer part of the production
			// quantity. For example, kit 2 × component 12 over a production quantity of 4 gives 6,
			// and 4.9 also divides by 4. A quantity whose integer part is 0 throws.
			if(qtdePai.intValue() == 0) {
				throw new Exception("Erro interno: IncluirMp tem quantidade de produção igual a zero!");
			}

			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeNegMp / qtdePai.intValue()));
		} else {
			itemMateriaPrimaVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdeNegMp));
		}

		itemMateriaPrimaVO.setProperty("QTDFORMULA", (BigDecimal) itemMateriaPrimaVO.getProperty("QTDNEG"));
		return itemMateriaPrimaVO;
	}
	
	/**
	 * Saves one built component line. Stock is validated first, prices come from
	 * inicializaProduto, and the line is created and reread so that VLRTOT and SEQUENCIA reflect
	 * what was stored. Its total then feeds TotaisMp. The TGFVAR link to the kit is written last
	 * and uses the reread SEQUENCIA.
	 */
	private void incluirItemKit(DynamicVO itemMateriaPrimaVO, TotaisMp totaisMp) throws Exception {
		validaEstoqueMP(itemMateriaPrimaVO);
		inicializaProduto(itemMateriaPrimaVO);

		PersistentLocalEntity itemMateriaPrimaEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemMateriaPrimaVO);
		EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", (Object) itemMateriaPrimaVO.getPrimaryKey());
		itemMateriaPrimaVO = (DynamicVO) itemMateriaPrimaEntity.getValueObject();

		// Totalizadores usados no rateio das matérias-primas.
		double vlrTotItem = ((BigDecimal)itemMateriaPrimaVO.getProperty("VLRTOT")).doubleValue();
		if(vlrTotItem >= totaisMp.maiorValor) {
			totaisMp.maiorSeq = itemMateriaPrimaVO.asBigDecimal("SEQUENCIA");
			totaisMp.maiorValor = vlrTotItem;
		}
		totaisMp.vlrTotal += vlrTotItem;

		// Inclui ligação origem.
		gravaTGFVAR(itemMateriaPrimaVO);
	}

	/**
	 * One stock option for a component: product, local with its description, control and quantity.
	 * buscaEstoqueAlternativo produces it for the client event, where quantidade is the available
	 * stock. In the session map of chosen alternatives, quantidade is the amount to use.
	 */
	public static class ComponenteAlternativo {
		BigDecimal quantidade;
		BigDecimal codProd;
		BigDecimal codLocal;
		String controle;
		String descrLocal;
	}

	private void validaEstoqueMP(DynamicVO itemMateriaPrimaVO) throws EstoqueKitException, Exception {
		if(!"S".equals(itemMateriaPrimaVO.asString("USOPROD")) && (itemMateriaPrimaVO.asInt("ATUALESTOQUE") == -1
				|| (itemMateriaPrimaVO.asBoolean("RESERVA") && topVO.asBoolean("VALEST")))) {
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;
			ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = ComercialUtils.validaEstoque(itemMateriaPrimaVO.asBigDecimal("CODEMP"),
					itemMateriaPrimaVO.asBigDecimal("CODLOCALORIG"),
					itemMateriaPrimaVO.asBigDecimal("CODPROD"),
					ComercialUtils.trimControleEstoque(itemMateriaPrimaVO.asString("CONTROLE")),
					itemMateriaPrimaVO.asString("STATUSLOTE"),
					ehTopReserva);
			String validacaoEstoque = resultValidaEstoque.getValEst();
			BigDecimal estoque = resultValidaEstoque.getQtdEst();

			if ("I".equals(validacaoEstoque)) {
				throw new EstoqueException("Produto inativo ou inexistente na tabela de Estoque.");
			} else if (!"N".equals(validacaoEstoque)) {
				if (estoque.doubleValue() < Math.abs(itemMateriaPrimaVO.asDouble("QTDNEG"))) {
					BigDecimal codProd = itemMateriaPrimaVO.asBigDecimal("CODPROD");
					throw new EstoqueKitException(String.format("Não há estoque suficiente para o item %s - %s", codProd.toString(), DataDictionaryUtils.getDescription(dwfEntityFacade, "Produto", new Object[] { codProd })));	
				}
			}
		}
	}
	
	/**
	 * Builds the stock subquery that buscaEstoqueAlternativo embeds, correlated to the outer alias
	 * EST and chosen by the product group's VALEST. A or E sums the same company, S sums companies
	 * sharing EMPSOMA, L sums the same local, and any other value sums all companies. Each variant
	 * subtracts reserved stock, keeps only rows with CODPARC 0, and matches any control when
	 * EST.CONTROLE is blank. An empty VALEST returns only the row's own free stock.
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
	 * Ve também o método gravaTGFVAR(BigDecimal sequenciaOrig, DynamicVO itemMateriaPrimaVO)
	 * 
	 * @param itemMateriaPrimaVO
	 * @throws Exception
	 */
	private void gravaTGFVAR(DynamicVO itemMateriaPrimaVO) throws Exception {
		// Links a component line to the kit in the same note, using the header's status.
		incluiTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemMateriaPrimaVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Grava a ligação da matéria-prima com a sequência de origem informada, na própria nota da matéria-prima.
	 *
	 * @param sequenciaOrig
	 * @param itemMateriaPrimaVO
	 * @throws Exception
	 */
	public void gravaTGFVAR(BigDecimal sequenciaOrig, DynamicVO itemMateriaPrimaVO) throws Exception {
		// The line may belong to a note other than this instance's, so that note's own header is
		// read for the status.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemMateriaPrimaVO.asBigDecimal("NUNOTA") });
		//A origem é a própria nota, não o pedido que a gerou.
		incluiTGFVAR(itemMateriaPrimaVO.asBigDecimal("NUNOTA"), itemMateriaPrimaVO.asBigDecimal("SEQUENCIA"), itemMateriaPrimaVO.asBigDecimal("NUNOTA"),
				sequenciaOrig, cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Inserts the link or updates it; an existing row only gets its status refreshed. Sequences of
	 * 0 or below are skipped and nothing is written for them.
	 */
	private void incluiTGFVAR(BigDecimal nunota, BigDecimal sequencia, BigDecimal nunotaOrig, BigDecimal sequenciaOrig, String statusNota)
			throws Exception {

		if (sequencia.intValue() > 0) {
			PersistentLocalEntity variosPedidosEntity = null;
			DynamicVO variosPedidosVO = null;

			try {
				variosPedidosEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { nunota, sequencia, nunotaOrig, sequenciaOrig });
				variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
			} catch (FinderException e) {
				variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				variosPedidosVO.setProperty("NUNOTA", nunota);
				variosPedidosVO.setProperty("SEQUENCIA", sequencia);
				variosPedidosVO.setProperty("NUNOTAORIG", nunotaOrig);
				variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			}

			variosPedidosVO.setProperty("STATUSNOTA", statusNota);

			if (variosPedidosEntity != null) {
				variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
			} else {
				variosPedidosEntity = dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
			}
		}
	}

	/**
	 * Prices a new component line through CentralItemNota with forced price calculation.
	 * isIgnorarValidacaoPrecoZeroMateriaPrima decides whether a zero price is accepted. VLRTOT is
	 * unit price × quantity rounded to 2. In price summing mode, values are recalculated from
	 * QTDNEG only when quantity, unit price, discount and note number are all nonzero.
	 */
	private void inicializaProduto(DynamicVO itemMateriaPrimaVO) throws Exception {
		CentralItemNota centralItemNota = new CentralItemNota();
		CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
		p.codProd = itemMateriaPrimaVO.asBigDecimal("CODPROD");
		p.codVol = itemMateriaPrimaVO.asString("CODVOL");
		p.codLocal = itemMateriaPrimaVO.asBigDecimal("CODLOCALORIG");
		p.controle = itemMateriaPrimaVO.asString("CONTROLE");
		p.nuNota = cabVO.asBigDecimal("NUNOTA");
		p.forcarCalcPreco = true;
		p.ignorarValidacaoPrecoZero = isIgnorarValidacaoPrecoZeroMateriaPrima(topVO, cabVO);

		ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);
		itemMateriaPrimaVO.setProperty("VLRUNIT", pui.getVlrUnit());
		itemMateriaPrimaVO.setProperty("VLRCUS", pui.getVlrCus());
		itemMateriaPrimaVO.setProperty("CUSTO", pui.getCusto());
		itemMateriaPrimaVO.setProperty("NUTAB", pui.getNuTab());
		itemMateriaPrimaVO.setProperty("PERCDESC", pui.getPercDesc());

		itemMateriaPrimaVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemMateriaPrimaVO.asBigDecimal("VLRUNIT").multiply(itemMateriaPrimaVO.asBigDecimal("QTDNEG")), 2));

		if (paramEditMPSomaPreco) {
			boolean temQtdNeg = itemMateriaPrimaVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) != 0;
			boolean temVlrUnit = itemMateriaPrimaVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
			boolean temPercDesc = itemMateriaPrimaVO.asBigDecimalOrZero("PERCDESC").compareTo(BigDecimal.ZERO) != 0;
			boolean temNunota = itemMateriaPrimaVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0;
			
			if (temQtdNeg && temVlrUnit && temPercDesc && temNunota) {
				centralItemNota.recalcularValores("QTDNEG", itemMateriaPrimaVO.asBigDecimalOrZero("QTDNEG").toString(), itemMateriaPrimaVO, itemMateriaPrimaVO.asBigDecimalOrZero("NUNOTA"));
			}
		}
	}
	
	/**
	 * Informa se deve ser ignorada a validação de MP com Preço Zerado.
	 * @return true quando o tipo de impressão dos itens da nota indica que a validação deve ser ignorada.
	 * @throws Exception
	 */
	public static boolean isIgnorarValidacaoPrecoZeroMateriaPrima(BigDecimal nuNota) throws Exception {
		// Loads the header and operation type for the note and delegates to the overload below.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		return isIgnorarValidacaoPrecoZeroMateriaPrima(topVO, cabVO);
	}
	
	/**
	 * Informa se deve ser ignorada a validação de MP com Preço Zerado.
	 * @return true quando o tipo de impressão dos itens da nota indica que a validação deve ser ignorada.
	 * @throws Exception
	 */
	public static boolean isIgnorarValidacaoPrecoZeroMateriaPrima(DynamicVO topVO, DynamicVO cabVO) throws Exception {
		// A null header or operation type passes null to ComercialUtils.getTipoImpressaoItensNota.
		// A print type of 0 means the zero-price check is skipped.
		String tipoImpKit = topVO != null ? topVO.asString("TIPOIMPKIT") : null;
		String serieNota = cabVO != null ? cabVO.asString("SERIENOTA") : null;
		int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serieNota);
		if (tipoImpressao == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Formula mode: components come from buscaItensComposicao. The production quantity is zero and
	 * only production mode reads it.
	 */
	public void incluirMp() throws Exception {
		incluirMp(null, BigDecimalUtil.ZERO_VALUE);
	}

	/**
	 * Running totals across all component lines of one incluirMp call: the sum of VLRTOT, and the
	 * value and sequence of the largest line. ratearMpProducao reads them.
	 */
	public class TotaisMp {
		public double vlrTotal = 0;
		public double maiorValor = 0;
		public BigDecimal maiorSeq = null;
	}

	/**
	 * A non-null collection switches to production mode. Components then carry CODPROD instead of
	 * CODMATPRIMA and are prorated afterwards. A missing formula returns empty totals, and an
	 * empty one throws. Stock shortages collect alternatives into one XML element covering all
	 * components. If any were found, a client event is sent after the loop and
	 * ServiceCanceledException stops the service.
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

		if (itensComposicao == null)
			return totaisMp;

		if (!itensComposicao.isEmpty()) {
			Element compAlternativosElem = null;
			for (Iterator<?> ite = itensComposicao.iterator(); ite.hasNext();) {
				DynamicVO itemComposicaoVO = (DynamicVO) ite.next();

				BigDecimal codMatPrima = incluiMpProducao ? itemComposicaoVO.asBigDecimal("CODPROD") : itemComposicaoVO.asBigDecimal("CODMATPRIMA");

				// Fails early with IllegalArgumentException when the component product does not
				// exist.
				try {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codMatPrima });
				} catch (FinderException e) {
					throw new IllegalArgumentException("O produto " + codMatPrima + " não existe.");
				}

				// Lot-controlled components under automatic lots take a separate path that splits
				// the quantity by lot.
				if (paramLotAutKit && "L".equals(itemComposicaoVO.asString("ProdutoMateriaPrima.TIPCONTEST"))) {
					incluirItensControleAutLote(itemComposicaoVO, incluiMpProducao, totaisMp);
					continue;
				}

				DynamicVO itemMateriaPrima = null;
				try {
					itemMateriaPrima = buidItemMateriaPrima(itemComposicaoVO, incluiMpProducao, qtdePai, null, null);
					incluirItemKit(itemMateriaPrima, totaisMp);
				} catch (EstoqueKitException e) {
					// Without the session flag for alternative components, the shortage is
					// rethrown unchanged.
					boolean usaTratamentoAlternativo = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.kit.usa.componentes.alternativos", false);
					if(!usaTratamentoAlternativo) {
						throw e;
					}
					
					// A session map of chosen alternatives turns each chosen local and control
					// into its own line with the chosen quantity. Example: a need of 10 with
					// choices of 4 and 5 creates both lines, then rethrows the shortage because 9
					// < 10.
					boolean alternativoEscolhido = JapeSession.getProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos") != null;
					if(alternativoEscolhido) {
						Collection<ComponenteAlternativo> alternativos = getComponentesAlternativos(codMatPrima);
						if (alternativos != null) {
							double qtdNeg = itemMateriaPrima.asDouble("QTDNEG");
							double totalInformado = 0;
							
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
						// With no choice made, stock elsewhere is gathered. A null result means
						// the total is not enough, so the shortage is rethrown.
						String controle = getControleMP(itemComposicaoVO, incluiMpProducao);
						
						/*
						 * Só variamos o controle se o componente permitir ou se o controle do componente do Kit for " "
						 */
						boolean permiteVarControle = itemComposicaoVO.asBoolean("VARIARCONTROLE") || " ".equals(itemComposicaoVO.asString("CONTROLEMP"));
						
						Collection<ComponenteAlternativo> alternativos = buscaEstoqueAlternativo(codMatPrima, controle, itemMateriaPrima.asDouble("QTDNEG"), permiteVarControle);
						if(alternativos == null){
							throw e;
						} else {
							if(compAlternativosElem == null) {
								compAlternativosElem = new Element("compAlternativos");
							}
							
							Element componenteElem = new Element("componente");
							
							XMLUtils.addAttributeElement(componenteElem, "QTDNECESSARIA", itemMateriaPrima.asDouble("QTDNEG"));
							XMLUtils.addAttributeElement(componenteElem, "CODPROD", codMatPrima);
							XMLUtils.addAttributeElement(componenteElem, "CONTROLE", controle);
							XMLUtils.addAttributeElement(componenteElem, "DESCRPROD", DataDictionaryUtils.getDescription(dwfEntityFacade, "Produto", new Object[] {codMatPrima}));
							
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

			// Raised only after every component was processed, so one event lists all shortages.
			if(compAlternativosElem != null) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.componentes", compAlternativosElem);
				throw new ServiceCanceledException();
			}
			
			// Only production mode does this proration.
			if (incluiMpProducao) {
				ratearMpProducao(totaisMp, qtdePai);
			}
		} else {
			throw new Exception("Fórmula sem itens de composição");
		}

		return totaisMp;
	}

	/**
	 * Reads the chosen alternatives by component product. Returns null when the session holds no
	 * map or no entry for it.
	 */
	private Collection<ComponenteAlternativo> getComponentesAlternativos(BigDecimal codprod) {
		Collection<ComponenteAlternativo> alternativos = null;
		
		Map<BigDecimal, Collection<ComponenteAlternativo>> componentesRespondidos = (Map<BigDecimal, Collection<ComponenteAlternativo>>)JapeSession.getProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos");
		if(componentesRespondidos != null) {
			alternativos = componentesRespondidos.get(codprod);
		}
		
		return alternativos;
	}

	/**
	 * Lists positive stock rows of the product in the header's company with CODPARC 0 and TIPO P.
	 * It leaves out locals that validate stock independently and, when variation is not allowed,
	 * other controls. Rows come in ascending stock. The list is returned only when the summed
	 * stock covers the need. For example, a need of 10 with rows of 3 and 8 returns both, while 3
	 * and 5 returns null.
	 */
	private Collection<ComponenteAlternativo> buscaEstoqueAlternativo(BigDecimal codProd, String controle, double qtdNeg, boolean permiteVarControle) throws Exception {
		DynamicVO produtoVO =(DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
		DynamicVO grupoProdutoVO = produtoVO.asDymamicVO("GrupoProduto");
		
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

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
			/*
			 * Locais que validam estoque de forma independente não entram como alternativa.
			 */
			sql.appendSql("\t      AND NOT EXISTS(SELECT 1 FROM TGFLOC LOC WHERE LOC.CODLOCAL = EST.CODLOCAL AND LOC.VALESTINDEP = 'S') ");

			/*
			 * Se o componente não permitir variar o controle,
			 * então devemos filtrar somente o controle informado
			 */
			if(!permiteVarControle && controle != null) {
				// A blank control passed here matches every control.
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
			sql.setNamedParameter("CODEMP", cabVO.getProperty("CODEMP"));

			ResultSet rs = sql.executeQuery();

			ArrayList<ComponenteAlternativo> compAlt = new ArrayList<ComponenteAlternativo>();
			double quantidadeEstoque = 0;
			while (rs.next()) {
				quantidadeEstoque += rs.getDouble("ESTOQUE");
				
				ComponenteAlternativo c = new ComponenteAlternativo();
				c.codProd = codProd;
				c.codLocal = rs.getBigDecimal("CODLOCAL"); 
				c.descrLocal = DataDictionaryUtils.getDescription(dwfEntityFacade, "LocalFinanceiro", new Object[] {c.codLocal});
				c.controle = rs.getString("CONTROLE");
				c.quantidade = rs.getBigDecimal("ESTOQUE");
				
				compAlt.add(c);
			}

			rs.close();

			if(quantidadeEstoque < qtdNeg) {
				return null;
			} else {
				return compAlt;
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Scales every USOPROD D line with a positive quantity in the note so their total matches the
	 * parent's VLRTOT, with unit prices recomputed at 2 decimals. The remaining difference then
	 * goes to the largest line. Example: components of 40 and 60 against a parent total of 150
	 * become 60 and 90. Nothing changes when the components total 0.
	 */
	private void ratearMpProducao(TotaisMp totaisMp, BigDecimal qtdePai) throws Exception {
		BigDecimal vlrTotPai = itemVO.asBigDecimal("VLRTOT");

		if(totaisMp.vlrTotal == 0) { //Não fazemos rateio sem valor total das matérias-primas
			return;
		}

		if (BigDecimalUtil.getRounded(totaisMp.vlrTotal, 2) != BigDecimalUtil.getRounded(vlrTotPai, 2)) {

			FinderWrapper finderRecalcValor = new FinderWrapper("ItemNota", "this.NUNOTA=? AND this.USOPROD='D' AND this.QTDNEG>0", new Object[] { cabVO.asBigDecimal("NUNOTA")});
			Collection<?> itensRecalcValor = dwfEntityFacade.findByDynamicFinder(finderRecalcValor);

			for (Iterator iterator = itensRecalcValor.iterator(); iterator.hasNext();) {
				PersistentLocalEntity itemRecalcValorEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemRecalcValorVO = (DynamicVO) itemRecalcValorEntity.getValueObject();
				
				itemRecalcValorVO.setProperty("VLRTOT", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((itemRecalcValorVO.asDouble("VLRTOT") * vlrTotPai.doubleValue() / totaisMp.vlrTotal),2)));
				itemRecalcValorVO.setProperty("VLRUNIT", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(((BigDecimal)itemRecalcValorVO.getProperty("VLRTOT")).doubleValue() / itemRecalcValorVO.asDouble("QTDNEG"),2)));
				itemRecalcValorEntity.setValueObject((EntityVO) itemRecalcValorVO);
			}

			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT SUM(VLRTOT) AS SOMA ");
				sql.appendSql("FROM TGFITE ");
				sql.appendSql("WHERE NUNOTA = :NUNOTA ");
				sql.appendSql("AND USOPROD = 'D' ");
				sql.appendSql("AND QTDNEG <> 0 AND SEQUENCIA > 0");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					// The remainder is the parent total minus the stored sum. Only the VLRTOT of
					// the maiorSeq line is adjusted; its unit price stays.
					BigDecimal difTotalSomaItens = vlrTotPai.subtract(rs.getBigDecimal("SOMA"));

					if (difTotalSomaItens.compareTo(BigDecimal.ZERO) != 0) {
						finderRecalcValor = new FinderWrapper("ItemNota", "this.NUNOTA=? AND this.USOPROD='D' AND this.QTDNEG>0 AND this.SEQUENCIA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), totaisMp.maiorSeq});
						itensRecalcValor = dwfEntityFacade.findByDynamicFinder(finderRecalcValor);

						if (!itensRecalcValor.isEmpty()) {
							PersistentLocalEntity itemRecalcValorEntity = (PersistentLocalEntity) itensRecalcValor.iterator().next();
							DynamicVO itemRecalcValorVO = (DynamicVO) itemRecalcValorEntity.getValueObject();
							
							itemRecalcValorVO.setProperty("VLRTOT", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((itemRecalcValorVO.asDouble("VLRTOT") + difTotalSomaItens.doubleValue()),2)));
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
	 * Defaults for a new component line: zero taxes, CODCFO and quantities, USOPROD D, and the
	 * header's company and status. SEQUENCIA is left null, and the stored value is read back after
	 * creation.
	 */
	private DynamicVO inicializaItemMateriaPrimaVO(DynamicVO itemComposicaoVO, BigDecimal codProd) throws Exception {
		DynamicVO itemMateriaPrimaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		itemMateriaPrimaVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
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
		itemMateriaPrimaVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		itemMateriaPrimaVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
		return itemMateriaPrimaVO;
	}

	/**
	 * Returns the local of the first row from queMenorLocal with positive ESTOQUE, in the query's
	 * order. Otherwise it returns the first row's local, or 0 when there are no rows. Example:
	 * rows (5, 0) and (7, 3) give 7, while rows (5, 0) and (7, 0) give 5.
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

				// Primeiro local com estoque positivo; se nenhum tiver, usa o primeiro encontrado.
				while (hasRegister && menorLocal == 0) {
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
	 * When locals to exclude are configured, the placeholder becomes a NOT IN filter. Otherwise it
	 * remains for incluirItensControleAutLote to replace.
	 */
	private NativeSql preparaQueEstoqueAnterior(JdbcWrapper jdbc) throws Exception {
		NativeSql queEstoqueAnterior = null;
		queEstoqueAnterior = new NativeSql(jdbc);
		queEstoqueAnterior.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queEstoqueAnterior.sql");
		queEstoqueAnterior.setReuseStatements(true);

		if (!paramDESCLOCALKIT.isEmpty()) {
			StringUtils.replaceString("/*AND CODLOCAL NOT IN ()*/", "AND CODLOCAL NOT IN (" + StringUtils.getCollectionCommaSeparated(paramDESCLOCALKIT) + ")", queEstoqueAnterior.getSqlBuf(), true);
		}

		return queEstoqueAnterior;
	}

	/**
	 * Keeps the SQL block for the database dialect (0 treated as Oracle) and removes the other. It
	 * then replaces the restriction placeholder with the operation type's local restriction, or
	 * with nothing.
	 */
	private NativeSql preparaQueMenorLocal(JdbcWrapper jdbc) throws Exception {
		NativeSql queMenorLocal = null;
		queMenorLocal = new NativeSql(jdbc);
		queMenorLocal.loadSql(SuporteKitHelper.class, "SuporteKitHelper_queMenorLocal.sql");
		queMenorLocal.setReuseStatements(true);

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
	 * Builds the local filter for the operation type from its RestricaoTop rows. The first row's
	 * RESTRICAO sets the kind: S means IN and anything else NOT IN, over the comma-separated
	 * CODCOLREST values. No rows give an empty string, which leaves the query unfiltered.
	 */
	private String getExpressaoRestricaoTop() throws Exception {
		FinderWrapper finder = new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ?", new Object[] { cabVO.asBigDecimal("CODTIPOPER") });
		Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinderAsVO(finder);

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
	 * Finds the formula by product, local and control. It falls back first to control " ", then to
	 * local 0 with control " ". The first result is taken, and the ordering puts a principal
	 * formula first when one exists. Returns null when none is found, otherwise the formula's
	 * items for its variation.
	 */
	private Collection<DynamicVO> buscaItensComposicao() throws Exception {
		FinderWrapper finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE") });
		finder.setOrderBy("this.FORMPRINCIPAL DESC, this.VARIACAO");
		Collection<DynamicVO> formulaComposicoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		DynamicVO composicaoVO = null;

		if (formulaComposicoes.isEmpty() && !" ".equals(itemVO.asString("CONTROLE"))) {
			finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), " " });
			formulaComposicoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}

		if (formulaComposicoes.isEmpty() && itemVO.asInt("CODLOCALORIG") != 0) {
			finder = new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] { itemVO.asBigDecimal("CODPROD"), BigDecimal.ZERO, " " });
			formulaComposicoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}

		if (formulaComposicoes.isEmpty())
			return null;

		composicaoVO = (DynamicVO) formulaComposicoes.iterator().next();

		// With com.explode.kit.variacao.formula on, a fixed variation replaces the formula's own.
		// A variation of 0 matches items of every variation through the "? = 0" test.
		BigDecimal variacao = paramExplKitVarFormula ? new BigDecimal(30000) : composicaoVO.asBigDecimal("VARIACAO"); 

		FinderWrapper finderItens = new FinderWrapper("ItemComposicaoProduto",
				"this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND (? = 0 OR this.VARIACAO = ?)",
				new Object[] { composicaoVO.asBigDecimal("CODPROD"), composicaoVO.asBigDecimal("CODLOCAL"), composicaoVO.asString("CONTROLE"), variacao, variacao});

		return dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
	}

	/**
	 * Acts only when the session names a note being duplicated. Each item of the source note with
	 * the same product but a different USOPROD overwrites the current item's stored USOPROD, so
	 * the last such item wins. The source's same-note links are then copied.
	 */
	public void ajustaNotaDuplicadaKit() throws Exception {
		BigDecimal nuNotaOrigem = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando");

		if (nuNotaOrigem != null) {
			Collection<?> itensOrigem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { nuNotaOrigem, itemVO.asBigDecimal("CODPROD") }));

			for (Iterator ite = itensOrigem.iterator(); ite.hasNext();) {
				DynamicVO itemOrigemVO = (DynamicVO) ite.next();
				if(!itemVO.asString("USOPROD").equals(itemOrigemVO.asString("USOPROD"))) {
					PersistentLocalEntity itemProdutoAcabadoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					DynamicVO itemVOEntity = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
					itemVOEntity.setProperty("USOPROD", itemOrigemVO.asString("USOPROD"));
					itemProdutoAcabadoEntity.setValueObject((EntityVO)itemVOEntity);
				}

			}
			copiaVarKit(nuNotaOrigem);
		}

	}

	/**
	 * Returns the item that the first same-note link with a nonzero SEQUENCIAORIG points to. The
	 * search uses only the note number, not this item's sequence. Returns null when no link exists
	 * or the target item is not found.
	 */
	public static DynamicVO buscaProdutoPai(DynamicVO itemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper fVariosPedidos = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG AND this.SEQUENCIAORIG <> 0", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		Collection<?> variosPedidos = dwfEntityFacade.findByDynamicFinderAsVO(fVariosPedidos);

		if (variosPedidos.isEmpty())
			return null;

		DynamicVO variosPedidoVO = (DynamicVO) variosPedidos.iterator().next();

		DynamicVO itemVOPai = null;
		
		try {
			itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { variosPedidoVO.asBigDecimal("NUNOTA"), variosPedidoVO.asBigDecimal("SEQUENCIAORIG") });
		} catch (FinderException e) {}

		return itemVOPai;
	}
	
	public static DynamicVO posicionaProdutoPai(BigDecimal nunota, BigDecimal sequencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nunota, sequencia });

		return itemVOPai;
	}


	/**
	 * Maps each component product code to its line sequence, using the links of the given kit
	 * item. A product that appears twice keeps the later sequence. Returns null when no links
	 * exist.
	 */
	public static Map buscaMps(DynamicVO itemVOPai) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper fVariosPedidos = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTAORIG = ?", new Object[] { itemVOPai.asBigDecimal("NUNOTA"), itemVOPai.asBigDecimal("SEQUENCIA"), itemVOPai.asBigDecimal("NUNOTA") });
		Collection<?> variosPedidos = dwfEntityFacade.findByDynamicFinderAsVO(fVariosPedidos);

		if (variosPedidos.isEmpty())
			return null;

		Map itensMpsInseridos = new HashMap();
		for (Iterator ite = variosPedidos.iterator(); ite.hasNext();) {
			DynamicVO itemMpVO = (DynamicVO) ite.next();
			itensMpsInseridos.put(itemMpVO.asBigDecimal("ItemNota.CODPROD"), itemMpVO.asBigDecimal("SEQUENCIA"));
		}

		return itensMpsInseridos;
	}

	/**
	 * Opens its own JapeSession and JDBC session and closes both. QTDFORMULA is the sum of
	 * QTDMISTURA × kit quantity over principal-formula items for the product, the control, and the
	 * item's local or local 0; for example, mixes of 2 and 0.5 with quantity 4 give 10.
	 * MSGVALIDACAO is S when no such item exists. MPINSERIDA tells whether components are already
	 * linked.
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
				// Não existe composição.
				result.put("MSGVALIDACAO", "S");
			} 

			BigDecimal qtdMistura = BigDecimalUtil.ZERO_VALUE;
			while (hasRegister) {
				qtdMistura = qtdMistura.add(rs.getBigDecimal("QTDNEG"));
				hasRegister = rs.next();
			}
			result.put("QTDFORMULA", qtdMistura);
			result.put("MPINSERIDA", explodiuItensPA());
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return result;
	}
	
	/**
	 * True when at least one component line is linked to the kit in the same note; only the first
	 * row is read.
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
		return (Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw");
	}

	/**
	 * Rebuilds a note's raw materials from a production note. The note must hold exactly one
	 * lot-controlled item, and its CONTROLE parsed as a number gives the lot. Anything unparsable
	 * throws "Lote inválido". Production notes with that number, type F and status L are searched,
	 * preferring the lot item's company. Then the parent item there and its components with
	 * positive quantity are found. All USOPROD D lines of this note are removed, and a new helper
	 * for the lot item adds the production components divided by the parent quantity.
	 */
	public static void explodirKitProducao(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderLote = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND Produto->TIPCONTEST = 'L' AND this.SEQUENCIA>=0", new Object[] { cabVO.asBigDecimal("NUNOTA")});

		Collection<?> pesqLotes = dwfEntityFacade.findByDynamicFinderAsVO(finderLote);
		if (pesqLotes.isEmpty()) {
			return;
		}

		if (pesqLotes.size() > 1) {
			throw new Exception("Só pode ter um kit por nota.");
		}

		DynamicVO itemLoteVO = null;
		BigDecimal lote = null;

		try {
			itemLoteVO = (DynamicVO) pesqLotes.iterator().next();

			if (StringUtils.getEmptyAsNull(itemLoteVO.asString("CONTROLE")) == null) {
				throw new Exception("Lote inválido");
			}

			// Fractional text keeps only the integer part; for example, "123.7" gives lot 123.
			int ilote = new BigDecimal(itemLoteVO.asString("CONTROLE")).intValue();
			lote = BigDecimal.valueOf(ilote);
		} catch (Exception e) {
			throw new Exception("Lote inválido");
		}

		FinderWrapper finderProducao = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.TIPMOV = 'F' AND STATUSNOTA='L'", new Object[] { lote });
		finderProducao.setOrderBy("this.DTNEG desc, this.CODEMP");

		Collection<?> notasProducao = dwfEntityFacade.findByDynamicFinderAsVO(finderProducao);

		if (notasProducao.isEmpty()) {
			throw new Exception("Lote não encontrado.");
		}

		// Without a company match, nunotaProd stays at the last note in DTNEG descending, CODEMP
		// order.
		Iterator iterator = notasProducao.iterator();
		BigDecimal nunotaProd = null;
		while (iterator.hasNext()) {
			DynamicVO notaProducaoVO = (DynamicVO) iterator.next();
			nunotaProd = notaProducaoVO.asBigDecimal("NUNOTA");

			if (itemLoteVO.asInt("CODEMP") == notaProducaoVO.asInt("CODEMP")) {
				nunotaProd = notaProducaoVO.asBigDecimal("NUNOTA");
				break;
			}
		}

		// The parent is the line of the production note with the lot's product whose sequence is
		// the origin of a same-note link.
		FinderWrapper finderItemPai = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND SEQUENCIA IN (SELECT VAR.SEQUENCIAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = ?)", new Object[] { nunotaProd, itemLoteVO.asBigDecimal("CODPROD"), nunotaProd, nunotaProd });
		Collection<?> itemPaiProducao = dwfEntityFacade.findByDynamicFinderAsVO(finderItemPai);

		if (itemPaiProducao.isEmpty()) {
			throw new Exception("Não encontramos o produto " + itemLoteVO.asBigDecimal("CODPROD") + " na nota de produção.");
		}

		DynamicVO itemVOPaiProducao = (DynamicVO) itemPaiProducao.iterator().next();

		FinderWrapper finderMps = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND SEQUENCIA IN (SELECT VAR.SEQUENCIA FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = ? AND VAR.SEQUENCIAORIG = ?) AND this.QTDNEG>0", new Object[] { nunotaProd, nunotaProd, nunotaProd ,itemVOPaiProducao.asBigDecimal("SEQUENCIA")});
		Collection<?> itensMp = dwfEntityFacade.findByDynamicFinderAsVO(finderMps);

		if (itensMp.isEmpty()) {
			throw new Exception("'Não encontramos Matéria Prima para o produto " + itemLoteVO.asBigDecimal("CODPROD") + ".");
		}

		// Remove as matérias-primas já existentes na nota antes de incluir as da produção.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA")}));

		SuporteKitHelper suporteKit = new SuporteKitHelper((DynamicVO) itemLoteVO);
		suporteKit.incluirMp(itensMp, itemVOPaiProducao.asBigDecimal("QTDNEG"));
	}

	/**
	 * Reads atualizacaoOnLine from the user's saved configuration and returns false when none is
	 * stored. Example key with a note and a web order:
	 * br.com.meldaria.com.mov.CentralNotasPW_123.prefite.
	 */
	private boolean getAtualizacaoOnLine(BigDecimal nuNota) throws Exception {
		// Looks up ConfiguracaoRecurso by key, type T and the session user; a FinderException
		// counts as no stored configuration. CONFIG holds XML characters, and their
		// atualizacaoOnLine child gives the result.
		boolean ehPedidoWeb = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.gradeItens.pedidoWeb", false);
		String chave = "br.com.meldaria.com.mov.CentralNotas" + (ehPedidoWeb ? "PW" : "") + (nuNota == null ? "" : "_" + nuNota) + ".prefite";
		String tipo = "T";
		BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
		DynamicVO confVO = null;

		try {
			confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
		} catch (FinderException e) {
			confVO = null;
		}

		if (confVO != null) {
			Document doc = XMLUtils.buildDocumentFromString(new String(((char[]) confVO.getProperty("CONFIG"))));
			Element rootElement = doc.detachRootElement();
			return XMLUtils.getContentChildAsBoolean(rootElement, "atualizacaoOnLine");

		}

		return false;
	}
	
	/**
	 * True only with on-line update on, neither paramEditMPSomaRev nor kit-only summing set, and
	 * usage D for the product in the header's company.
	 */
	public boolean getHabilitaKitRevenda() throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		if(atualizacaoOnLine && !paramEditMPSomaRev && !paramEditMpSomaApenasKit && "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
			return true;
		}

		return false;

	}

	/**
	 * Copies the source note's same-note links into the current note, keeping each sequence and
	 * origin sequence unchanged and using the current header status. incluiTGFVAR updates any link
	 * that already exists.
	 */
	public void copiaVarKit(BigDecimal nunotaOrig) throws Exception {
		// Copiar as ligações da Tabela de VARIOSPEDIDOS.
		Collection<?> itensKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG", new Object[] { nunotaOrig }));

		for (Iterator iterator = itensKit.iterator(); iterator.hasNext();) {
			DynamicVO itemKitVO = (DynamicVO) iterator.next();
			incluiTGFVAR(itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIAORIG"), itemVO.asString("CabecalhoNota.STATUSNOTA"));
		}
	}
	
	public boolean isCalcImpMp() {
		return paramCalcImpMp;
	}
	
	/**
	 * Exclui as matérias-primas ligadas ao item e as séries dessas matérias-primas.
	 * 
	 * @return true se alguma matéria-prima foi excluída
	 * @throws Exception
	 */
	public boolean excluirMP() throws Exception {
		// Finds lines linked to the kit in the same note, removes them, then removes their serial
		// rows by sequence. Returns false without removing anything when none are linked. Inside
		// the loop the local itemVO shadows the field; the serial removal after the loop uses the
		// field's NUNOTA.
		boolean mpForamExcluidas = false;
		FinderWrapper finder = new FinderWrapper("ItemNota", "EXISTS (SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? AND V.NUNOTA = V.NUNOTAORIG AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA AND this.NUNOTA = ?)",
				new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("NUNOTA") });
		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if(!itens.isEmpty()) {
			dwfEntityFacade.removeByCriteria(finder);

			// removendo séries
			Collection<BigDecimal> sequencias = new ArrayList<BigDecimal>();
			for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
				DynamicVO itemVO = (DynamicVO) iterator.next();
				sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
			}

			dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]", new Object[] { itemVO.asBigDecimal("NUNOTA"), sequencias }));
			mpForamExcluidas = true;
			return mpForamExcluidas; 
		} else {
			return mpForamExcluidas;
		}
	}

	/**
	 * Requires on-line update, either from the general setting read at construction or from the
	 * setting stored for this note. Otherwise it throws before deleting anything.
	 */
	public boolean excluirComponentes() throws Exception {
		boolean componentesForamExcluidos = false;
		if(!atualizacaoOnLine && !getAtualizacaoOnLine(itemVO.asBigDecimal("NUNOTA"))) {
			throw new Exception("Necessário marcar a opção 'Atualização On-Line'.");
		}
		
		componentesForamExcluidos = excluirMP();
		
		return componentesForamExcluidos;
	}
	
	/**
	 * Runs only in kit-only summing mode or with tax calculation for raw materials on. It loads
	 * the whole note and recalculates ICMS. When IPI is added to the note total and CALCICMS is D,
	 * a recalculation of zero IPI is forced.
	 */
	public void calcularImpostos() throws Exception {
		if(this.paramEditMpSomaApenasKit || this.paramCalcImpMp) {
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			
			if(paramSomaIpiAoTotalNota && "D".equals(topVO.asString("CALCICMS"))) {
				impostosHelper.setForcarRecalculoIpiZero(true);
			}
			
			impostosHelper.calculaICMS(true);
		}
	}
	
	/**
	 * Returns TSIPAR.INTEIRO for the key, or 0 when the key has no row.
	 */
	private int getInteiroTSIPAR(String chave) throws Exception {
		JdbcWrapper jdbc = null;
		int inteiro = 0;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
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
	 * By operator precedence this reads as (no price summing and no extras summing) or raw
	 * material, which returns false. For example, extras summing on a kit returns true, and any
	 * summing on a raw material returns false.
	 */
	private boolean travarPreco() {
		if (!this.paramEditMPSomaPreco && !this.paramEditMPSomaExt || this.ehMateriaPrima)
			return false;
		
		return true; 
	}

	/**
	 * Must be set before somarCustoMp or somarPrecoMp for them to work on itemVO instead of the
	 * entity.
	 */
	public void setModoContextual(boolean modoContextual) {
		this.modoContextual = modoContextual;
	}
}
