/*
 * Keeps a kit item on a note in step with its component items, which are separate ItemNota rows
 * linked to the kit through CompraVendavariosPedido (TGFVAR) records where NUNOTA equals
 * NUNOTAORIG and SEQUENCIAORIG holds the kit's sequence. The item constructor loads the note
 * header, operation type, persisted kit row, global parameters and the kit configuration flags;
 * each public method then checks its flag before acting. Component creation builds, stock-checks,
 * prices and links each composition row; the summing methods roll component totals back into the
 * kit, and the distribution method spreads the kit price and discount over the components. Other
 * methods rescale, delete or copy components. In contextual mode the summing methods change itemVO
 * in memory instead of the stored kit row.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstoqueKitException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class KitIndependenteHelper {

	/**
	 * Item the helper was built for. Most methods treat it as the kit, while ehComponente and
	 * calculaImpostosComponente treat it as a component.
	 */
	private DynamicVO itemVO;

	private EntityFacade dwfEntityFacade;

	/**
	 * These configuration flags are filled only by carregaConfiguracoes, and only when the
	 * configuration code is above zero; otherwise they keep Java's default false.
	 */
	private boolean somaPrecoCompAoKit;
	private boolean somaCustoCompAoKit;
	private boolean somaIcmsCompAoKit;
	private boolean distribuirPrecoKitAosComp;
	private boolean distribuirDescKitAosComp;
	private boolean explodirCompDoKit;
	private boolean calculaImpostoKit;
	private boolean utilizaPrecoDaAbaComponente;

	/**
	 * True only after a ConfiguracaoKit record has been read.
	 */
	private boolean possuiConfkit;
	/**
	 * These parameters are read only by the item constructor, and only when the item has a
	 * SEQUENCIA.
	 */
	private boolean paramImpFiscalTrunca;
	private int paramTipTabPrecos;
	private boolean paramPrecoKit;
	private int paramLocalDestMpKit;
	private BigDecimal paramLocalPadrao;

	/**
	 * True when the header TIPMOV is found inside "C-O-E", so C, O and E match. getTotParaDesc
	 * uses it to pick the discount base.
	 */
	private boolean ehCompra;
	/**
	 * True when USOPROD is found inside "D-M". inicializaItemComponenteVO sets USOPROD to "D", so
	 * a helper built for a created component sees it as one.
	 */
	private boolean ehComponente;

	/**
	 * Loaded from the note header by the item constructor. They stay null when the
	 * configuration-code constructor is used.
	 */
	private DynamicVO cabVO = null;
	private DynamicVO topVO = null;
	private DynamicVO tpvVO = null;
	/**
	 * Persisted row of itemVO, set only when itemVO has a SEQUENCIA. Outside contextual mode it is
	 * the source and target of the summing methods.
	 */
	private PersistentLocalEntity itemKitEntity = null;

	/**
	 * BigDecimal.divide without a MathContext throws on non-terminating quotients such as 10/3, so
	 * divisions use 64 digits with HALF_UP.
	 */
	private static final MathContext MATHCTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Bound to both placeholders of "(? = 0 OR this.VARIACAO = ?)". Because it is not zero, the
	 * finder always filters on VARIACAO equal to this value.
	 */
	private static final BigDecimal VARIACAO_KIT = BigDecimal.valueOf(30000L);

	/**
	 * When true, the summing methods read and change itemVO directly and never write to
	 * itemKitEntity, so the caller must save itemVO.
	 */
	private boolean modoContextual;

	/**
	 * The facade is fetched before the null check. A null item raises IllegalStateException.
	 * Contextual mode always starts off and can be enabled afterwards through setModoContextual.
	 */
	public KitIndependenteHelper(DynamicVO itemVO) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (itemVO == null) {
			throw new IllegalStateException(
					"Erro interno: É necessário um VO do item da nota para inicializar o KitIndependenteHelper.");
		}
		this.itemVO = itemVO;
		inicializaKitIndependente();
		this.modoContextual = false;
	}

	/**
	 * Loads only the configuration flags. itemVO, cabVO, topVO and itemKitEntity stay null, so
	 * this form serves for reading flags, as isSomaPrecoComponenteAoKit does. A null or zero code
	 * leaves every flag false.
	 */
	public KitIndependenteHelper(BigDecimal codConfigKit) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		carregaConfiguracoes(codConfigKit);
		this.modoContextual = false;
	}

	public static boolean isKitIndependente() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
	}

	/**
	 * The header is always loaded. Parameters, the kit row and the flags are loaded only for an
	 * item with a SEQUENCIA, so for an item without one every flag stays false and
	 * possuiConfiguracaoKit returns false.
	 */
	private void inicializaKitIndependente() throws Exception {
		cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.asBigDecimal("NUNOTA") });
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		if (itemVO.asBigDecimal("SEQUENCIA") != null) {
			itemKitEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

			// Zero when the product has no kit configuration. carregaConfiguracoes then skips the
			// load.
			BigDecimal configuracaoKit = itemVO.asBigDecimalOrZero("Produto.CODCONFKIT");
			ehComponente = ("D-M".indexOf(itemVO.asString("USOPROD")) > -1);
			ehCompra = ("C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1);
			paramTipTabPrecos = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
			paramImpFiscalTrunca = MGECoreParameter.getParameterAsBoolean("com.impfiscal.trunca.vlrtot");
			paramPrecoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
			// The default location parameter is read for the current user's ID. It is later the
			// fallback location for components.
			paramLocalPadrao = (BigDecimal) MGECoreParameter.getParameter("com.local.padrao",
					AuthenticationInfo.getCurrent().getUserID().intValue());
			paramLocalDestMpKit = MGECoreParameter.getParameterAsInt("com.local.destino.mp.para.transf.kit");

			carregaConfiguracoes(configuracaoKit);

		}
	}

	/**
	 * Codes that are null, zero or negative load nothing. Each flag is true only for the exact
	 * value "S", so null or any other value gives false.
	 */
	private void carregaConfiguracoes(BigDecimal configuracaoKit) throws Exception {

		if (BigDecimalUtil.getValueOrZero(configuracaoKit).compareTo(BigDecimal.ZERO) > 0) {
			DynamicVO confKitIndependente = (DynamicVO) this.dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("ConfiguracaoKit", new Object[] { configuracaoKit });

			this.somaPrecoCompAoKit = "S".equals(confKitIndependente.asString("SOMAPRECOCOMPKIT"));
			this.somaCustoCompAoKit = "S".equals(confKitIndependente.asString("SOMACUSTOCOMPKIT"));
			// Set to false even when a configuration exists, so isSomaIcmsCompAoKit always returns
			// false.
			this.somaIcmsCompAoKit = false;
			this.distribuirPrecoKitAosComp = "S".equals(confKitIndependente.asString("DISTRIBUIKITCOMP"));
			this.distribuirDescKitAosComp = "S".equals(confKitIndependente.asString("DISTDESCKITCOMP"));
			this.explodirCompDoKit = "S".equals(confKitIndependente.asString("EXPLODCOMP"));
			this.utilizaPrecoDaAbaComponente = "S".equals(confKitIndependente.asString("UTILPRECOABACOMP"));
			this.calculaImpostoKit = "S".equals(confKitIndependente.asString("CALCIMPKIT"));
			this.possuiConfkit = true;
		}
	}

	public boolean possuiConfiguracaoKit() {
		return this.possuiConfkit;
	}

	/**
	 * Runs the ICMS calculation on itemVO with the header loaded by the item constructor, so it
	 * needs the item constructor.
	 */
	public void calculaImpostosComponente() throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.carregarNota(cabVO);
		impostosHelpper.calculaICMS(true, itemVO);
	}

	public void somarPrecoCompAoKit() throws Exception {

		if (!somaPrecoCompAoKit) {
			return;
		}
		somaComponenteAoKit();
	}

	/**
	 * Sets the kit's unit CUSTO from the summed component cost. It returns early when the flag is
	 * off, when itemVO is itself a component, or when QTDNEG is zero, and that last check keeps
	 * the later division away from zero.
	 */
	public void somarCustoCompAoKit() throws Exception {

		if (!somaCustoCompAoKit) {
			return;
		}

		JdbcWrapper jdbc = null;
		ResultSet rsSomaComponentes = null;

		try {
			if (ehComponente || itemVO.asDouble("QTDNEG") == 0D) {
				return;
			}

			// Outside contextual mode this reads the stored kit row, so it needs itemKitEntity,
			// which exists only when the item had a SEQUENCIA at construction.
			DynamicVO itemKitVO = null;
			if (modoContextual) {
				itemKitVO = itemVO;
			} else {
				itemKitVO = (DynamicVO) this.itemKitEntity.getValueObject();
			}

			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			rsSomaComponentes = retornaSomaComp(jdbc, itemKitVO);

			if (rsSomaComponentes.next()) {
				BigDecimal custoTotal = BigDecimalUtil
						.getValueOrZero(rsSomaComponentes.getBigDecimal("CUSTOTOTAL"));

				// The unit cost is the total component cost divided by the kit quantity, rounded
				// to 2 places. For example, CUSTOTOTAL 100 and QTDNEG 3 give 33.333… and then
				// 33.33.
				double custo = BigDecimalUtil.getRounded(custoTotal.divide(itemKitVO.asBigDecimal("QTDNEG"), MATHCTX), 2)
						.doubleValue();

				// The cost is written only when it changed, so an equal cost triggers no entity
				// update.
				if (custo != itemKitVO.asDouble("CUSTO")) {
					itemKitVO.setProperty("CUSTO", BigDecimal.valueOf(custo));
					if (!modoContextual) {
						this.itemKitEntity.setValueObject((EntityVO) itemKitVO);
					}
				}
				return;
			}
		} finally {
			JdbcUtils.closeResultSet(rsSomaComponentes);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Runs the component-sum SQL resource for one kit item, keyed by its NUNOTA and SEQUENCIA.
	 * Callers read CUSTOTOTAL, VLRTOT, VLRCUSTOTAL and VLRDESC from the first row and close the
	 * result set and the session themselves.
	 */
	private ResultSet retornaSomaComp(JdbcWrapper jdbc, DynamicVO itemProdutoAcabadoVO) throws Exception {

		NativeSql queSomaComponentes = new NativeSql(jdbc);
		queSomaComponentes.loadSql(KitIndependenteHelper.class, "KitIndependenteHelper_queSomaComp.sql");
		queSomaComponentes.setReuseStatements(true);
		queSomaComponentes.setNamedParameter("NUNOTA", itemProdutoAcabadoVO.asBigDecimal("NUNOTA"));
		queSomaComponentes.setNamedParameter("SEQUENCIA", itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA"));

		return queSomaComponentes.executeQuery();

	}

	/**
	 * The composition is looked up by the kit's CODPROD. Components are created only when
	 * inserindo is true and, inside incluirComponentes, only when explodirCompDoKit is set. An
	 * empty or null composition does nothing.
	 */
	public void explodirComponentes(boolean inserindo) throws Exception {

		Collection<DynamicVO> itensComposicao = buscaItensComposicao(itemVO.asBigDecimal("CODPROD"));

		if (itensComposicao == null || itensComposicao.isEmpty()) {
			return;
		}

		if (inserindo) {
			incluirComponentes(itensComposicao);
		}

	}

	/**
	 * Rescales the linked components when the kit quantity changed. Each component's QTDNEG
	 * becomes the kit QTDNEG × QTDFORMULA, and VLRTOT becomes QTDNEG × VLRUNIT rounded to 2
	 * places. For example, kit 3 × formula 1 = 3, and 3 × 3.3333 = 9.9999, which becomes 10.00.
	 */
	public void alteraTotaisComponentes(boolean alterouQtdNeg) throws Exception {

		if (!alterouQtdNeg) {
			return;
		}

		// The EXISTS selects note items whose sequence appears as SEQUENCIA in a TGFVAR row of
		// this note that points back to this kit's sequence through SEQUENCIAORIG.
		FinderWrapper finder = new FinderWrapper("ItemNota",
				"EXISTS "
				+ "(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? "
				+ "AND V.NUNOTA = V.NUNOTAORIG "
				+ "AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA "
				+ "AND this.NUNOTA = ?)",
				new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("NUNOTA") });

		Collection<DynamicVO> itens = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if (!itens.isEmpty()) {
			Iterator iterator = itens.iterator();
			while (iterator.hasNext()) {
				DynamicVO itemCompVO = (DynamicVO) iterator.next();
				itemCompVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").multiply(itemCompVO.asBigDecimal("QTDFORMULA")));
				BigDecimal vlrTotComp = itemCompVO.asBigDecimal("QTDNEG").multiply(itemCompVO.asBigDecimal("VLRUNIT"), MATHCTX);
				itemCompVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(vlrTotComp, 2));

				// The finder returned detached VOs, so each component's entity is loaded by key to
				// store the changed values.
				PersistentLocalEntity itemCompEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { itemCompVO.asBigDecimal("NUNOTA"), itemCompVO.asBigDecimal("SEQUENCIA") });

				itemCompEntity.setValueObject((EntityVO) itemCompVO);
			}
		}

	}

	/**
	 * Spreads the kit's VLRTOT and/or VLRDESC over its components in proportion to each
	 * component's TOTAL. The first pass reads every component and sums the TOTAL values. The
	 * second pass sets each component's values, and finally any rounding remainder is added to the
	 * last component handled. It returns at once when both distribution flags are off.
	 */
	public void distribuirKitAosComp() throws Exception {

		if (!distribuirPrecoKitAosComp && !distribuirDescKitAosComp) {
			return;
		}

		JdbcWrapper jdbc = null;
		ResultSet rsComponentes = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queComponentes = new NativeSql(jdbc);
			queComponentes.loadSql(KitIndependenteHelper.class, "KitIndependenteHelper_queComponentes.sql");
			queComponentes.setReuseStatements(true);
			queComponentes.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queComponentes.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			rsComponentes = queComponentes.executeQuery();

			boolean hasRegister = rsComponentes.next();
			// Rows are copied into ItemComponente objects, so the result set is read fully before
			// entities are loaded and updated.
			Collection<ItemComponente> itensComponentes = new ArrayList();
			if (hasRegister) {
				double totalComponente = 0.0D;
				double totalKit = itemVO.asDouble("VLRTOT");
				double totalDescKit = itemVO.asDouble("VLRDESC");

				// Unit prices are always rounded to 2 decimals here, whatever the product's
				// DECVLR.
				int decVlr = 2;
				for (; hasRegister; hasRegister = rsComponentes.next()) {
					// Components with USOPROD "S" stay out of the sum but are still distributed,
					// using their own TOTAL as their share.
					if (!"S".equals(rsComponentes.getString("USOPROD"))) {
						totalComponente += rsComponentes.getDouble("TOTAL");
					}

					ItemComponente itemComponente = new ItemComponente();
					itemComponente.nunota = rsComponentes.getBigDecimal("NUNOTA");
					itemComponente.sequencia = rsComponentes.getBigDecimal("SEQUENCIA");
					itemComponente.qtdNeg = rsComponentes.getBigDecimal("QTDNEG");
					itemComponente.total = rsComponentes.getBigDecimal("TOTAL");
					itemComponente.vlrDesc = rsComponentes.getBigDecimal("VLRDESC");
					itemComponente.vlrUnit = rsComponentes.getBigDecimal("VLRUNIT");
					itemComponente.usoProd = rsComponentes.getString("USOPROD");
					itemComponente.vlrTot = rsComponentes.getBigDecimal("VLRTOT");

					itensComponentes.add(itemComponente);
				}

				// A zero sum is rejected, which also keeps the share division below away from
				// zero.
				if (totalComponente == 0.0D) {
					throw new Exception("Pelo menos um Componente deve ter preço.");
				}

				double totDescCompRateio = 0.0D;
				double totVlrTotCompRateio = 0.0D;
				BigDecimal ultimoCompRateado = null;

				Iterator iterator = itensComponentes.iterator();
				while (iterator.hasNext()) {
					ItemComponente itemComponente = (ItemComponente) iterator.next();

					PersistentLocalEntity itemComponenteEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemComponente.nunota, itemComponente.sequencia });

					DynamicVO itemComponenteVO = (DynamicVO) itemComponenteEntity.getValueObject();

					if (distribuirPrecoKitAosComp) {
						// intValue truncates, so a fractional quantity such as 0.5 also takes this
						// branch. The unit price becomes zero and the stored VLRTOT is kept.
						if (itemComponente.qtdNeg.intValue() == 0) {
							itemComponenteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
							itemComponenteVO.setProperty("VLRTOT", itemComponente.vlrTot);
						} else if (totalKit != totalComponente) {

							// Share = component TOTAL / component sum, and the unit price = share
							// × kit total / component quantity. For example, a kit total of 100
							// over three components with TOTAL 10 and quantity 1 gives 1/3 × 100 =
							// 33.33 each. That adds up to 99.99, and the last component later
							// receives the 0.01.
							BigDecimal relCustoTotalComp = itemComponente.total.divide(BigDecimal.valueOf(totalComponente),
									MATHCTX);

							BigDecimal vlrUnitKit = BigDecimal.valueOf(totalKit).divide(itemComponente.qtdNeg, MATHCTX);

							BigDecimal vlrUnit = BigDecimalUtil
									.getRounded(relCustoTotalComp.multiply(vlrUnitKit), decVlr);
							// A share that rounds to zero is raised to 0.01, so no distributed
							// component ends up priced at zero.
							if (vlrUnit.compareTo(BigDecimal.ZERO) == 0) {
								vlrUnit = BigDecimal.valueOf(0.01D);
							}
							itemComponenteVO.setProperty("VLRUNIT", vlrUnit);
							BigDecimal vlrTot = itemComponente.qtdNeg.multiply(vlrUnit);

							// The parameter chooses whether the component total is truncated or
							// rounded to 2 decimals.
							if (paramImpFiscalTrunca) {
								vlrTot = BigDecimalUtil.truncate(vlrTot, 2);
							} else {
								vlrTot = BigDecimalUtil.getRounded(vlrTot, 2);
							} 
							itemComponenteVO.setProperty("VLRTOT", vlrTot);
						}else {
							itemComponenteVO.setProperty("VLRUNIT", itemComponente.vlrUnit);
							itemComponenteVO.setProperty("VLRTOT", itemComponente.vlrTot);
						}
						// This adds the component's final VLRTOT from whichever branch ran, and
						// the sum is later compared with the kit total.
						totVlrTotCompRateio += itemComponenteVO.asDouble("VLRTOT");
					}

					if (distribuirDescKitAosComp) {
						// A kit without a discount, or a component with a zero total, gets zero
						// VLRDESC and PERCDESC. This also keeps the percentage division away from
						// zero.
						if ((totalDescKit == 0.0D) || (itemComponenteVO.asDouble("VLRTOT") == 0.0D)) {
							itemComponenteVO.setProperty("VLRDESC", BigDecimal.ZERO);
							itemComponenteVO.setProperty("PERCDESC", BigDecimal.ZERO);
						} else {
							// Discount = component VLRTOT × kit discount / kit total, rounded to 2
							// places. For example, 33.33 × 10 / 100 = 3.333, which becomes 3.33.
							// PERCDESC is then 3.33 / 33.33 × 100, which rounds to 9.9910 at 4
							// places.
							BigDecimal vlrDesc = BigDecimalUtil.getRounded(
									itemComponenteVO.asBigDecimal("VLRTOT").multiply(BigDecimal.valueOf(totalDescKit))
											.divide(BigDecimal.valueOf(totalKit), MATHCTX),
									2);

							itemComponenteVO.setProperty("VLRDESC", vlrDesc);

							if (itemComponenteVO.asDouble("VLRTOT") != 0.0D) {
								BigDecimal percDesc = BigDecimalUtil.getRounded(
										itemComponenteVO.asBigDecimal("VLRDESC")
												.divide(itemComponenteVO.asBigDecimal("VLRTOT"), MATHCTX)
												.multiply(BigDecimalUtil.CEM_VALUE, MATHCTX), 4);

								itemComponenteVO.setProperty("PERCDESC", percDesc);
							}
						}
						totDescCompRateio += itemComponenteVO.asDouble("VLRDESC");
					}
					// The sequence of the last component processed is kept, and that component
					// absorbs the rounding remainder.
					ultimoCompRateado = itemComponenteVO.asBigDecimal("SEQUENCIA");

					itemComponenteEntity.setValueObject((EntityVO) itemComponenteVO);
				}
				// Differences are rounded to 2 places, so floating-point noise below a cent does
				// not count as a remainder.
				double difTotal = BigDecimalUtil.getRoundedDouble(totalKit - totVlrTotCompRateio, 2);
				double difDesc = BigDecimalUtil.getRoundedDouble(totalDescKit - totDescCompRateio, 2);

				if (!(Math.abs(difTotal) > 0.0D) && !(Math.abs(difDesc) > 0.0D)) {
					return;
				}

				// Components share the kit's note, so the last component is found by the kit's
				// NUNOTA and the saved sequence.
				PersistentLocalEntity ultimoCompRateadoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { itemVO.asBigDecimal("NUNOTA"), ultimoCompRateado });

				DynamicVO ultimoCompRateadoVO = (DynamicVO) ultimoCompRateadoEntity.getValueObject();

				if (distribuirPrecoKitAosComp) {
					// The remainder is added to the last component's total, and its unit price is
					// recomputed as the new total / QTDNEG. For example, 33.33 + 0.01 = 33.34,
					// which over quantity 1 gives 33.34.
					BigDecimal vlrTot = BigDecimal
							.valueOf(BigDecimalUtil.getRoundedDouble(ultimoCompRateadoVO.asDouble("VLRTOT") + difTotal, 2));

					ultimoCompRateadoVO.setProperty("VLRTOT", vlrTot);

					BigDecimal vlrunit = BigDecimalUtil.getRounded(
							vlrTot.divide(ultimoCompRateadoVO.asBigDecimal("QTDNEG"), MATHCTX), decVlr);

					ultimoCompRateadoVO.setProperty("VLRUNIT", vlrunit);
				}

				if (distribuirDescKitAosComp) {
					// The discount remainder is added the same way, and PERCDESC is recomputed
					// from the adjusted VLRDESC and VLRTOT.
					ultimoCompRateadoVO.setProperty("VLRDESC",
							BigDecimal.valueOf(
									BigDecimalUtil.getRoundedDouble(ultimoCompRateadoVO.asDouble("VLRDESC") + difDesc, 2)));

					if (ultimoCompRateadoVO.asDouble("VLRTOT") != 0.0D) {
						BigDecimal percDesc = BigDecimalUtil
								.getRounded(ultimoCompRateadoVO.asBigDecimal("VLRDESC")
										.divide(ultimoCompRateadoVO.asBigDecimal("VLRTOT"), MATHCTX)
										.multiply(BigDecimalUtil.CEM_VALUE, MATHCTX), 4);

						ultimoCompRateadoVO.setProperty("PERCDESC", percDesc);
					}

				}

				ultimoCompRateadoEntity.setValueObject((EntityVO) ultimoCompRateadoVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsComponentes);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Each composition row becomes a new component item. It is built, stock-checked before
	 * anything is created for it, priced, created as an ItemNota, and linked to the kit through
	 * TGFVAR.
	 */
	private void incluirComponentes(Collection<DynamicVO> itensComposicao) throws Exception {

		if (!explodirCompDoKit) {
			return;
		}

		if (!itensComposicao.isEmpty()) {
			Iterator<?> ite = itensComposicao.iterator();

			while (ite.hasNext()) {
				DynamicVO itemComposicaoVO = (DynamicVO) ite.next();

				PersistentLocalEntity itemComponenteEntity = null;
				DynamicVO itemComponenteVO = buildItemComponente(itemComposicaoVO, null, null);

				validaEstoqueComp(itemComponenteVO);
				inicializaProduto(itemComponenteVO, itemComposicaoVO);

				itemComponenteEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemComponenteVO);
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota",
						(Object) itemComponenteVO.getPrimaryKey());

				// The VO built earlier has a null SEQUENCIA, so it is read back from the created
				// entity because the TGFVAR link needs that sequence.
				itemComponenteVO = (DynamicVO) itemComponenteEntity.getValueObject();

				gravaTGFVAR(itemComponenteVO);
			}
		}
	}

	/**
	 * Components with USOPROD "S" are not checked. The check runs when ATUALESTOQUE is -1, or when
	 * the item is a reservation and the operation type has VALEST.
	 */
	private void validaEstoqueComp(DynamicVO itemComponenteVO) throws EstoqueKitException, Exception {

		if ("S".equals(itemComponenteVO.asString("USOPROD"))) {
			return;
		}

		if ((itemComponenteVO.asInt("ATUALESTOQUE") == -1)
				|| (itemComponenteVO.asBoolean("RESERVA") && topVO.asBoolean("VALEST"))) {

			String validacaoEstoque = "S";
			BigDecimal estoque = BigDecimal.ZERO;

			// A null operation type counts as not being a reservation operation.
			boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;

			ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = ComercialUtils.validaEstoque(
					itemComponenteVO.asBigDecimal("CODEMP"), itemComponenteVO.asBigDecimal("CODLOCALORIG"),
					itemComponenteVO.asBigDecimal("CODPROD"),
					ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")),
					itemComponenteVO.asString("STATUSLOTE"), ehTopReserva);

			validacaoEstoque = resultValidaEstoque.getValEst();
			estoque = resultValidaEstoque.getQtdEst();

			// "I" means the product is inactive or missing from stock and raises EstoqueException.
			// "N" means no stock check is made.
			if ("I".equals(validacaoEstoque)) {
				throw new EstoqueException("Produto inativo ou inexistente na tabela de Estoque.");
			}

			if ("N".equals(validacaoEstoque)) {
				return;
			}
			// The absolute quantity is compared, so negative quantities are checked by magnitude.
			// For example, a stock of 5 against QTDNEG -8 raises EstoqueKitException, whose
			// message carries the product code and description.
			if (estoque.doubleValue() < Math.abs(itemComponenteVO.asDouble("QTDNEG"))) {
				BigDecimal codProd = itemComponenteVO.asBigDecimal("CODPROD");

				throw new EstoqueKitException(
						String.format("Não há estoque suficiente para o item %s - %s", new Object[] { codProd.toString(),
								DataDictionaryUtils.getDescription(this.dwfEntityFacade, "Produto", new Object[] { codProd }) }));
			}

		}
	}

	/**
	 * Links a component created here to the kit. Both note numbers come from the header, and
	 * SEQUENCIAORIG is the kit item's sequence.
	 */
	private void gravaTGFVAR(DynamicVO itemComponenteVO) throws Exception {
		incluiTGFVAR(cabVO.asBigDecimal("NUNOTA"), 
				itemComponenteVO.asBigDecimal("SEQUENCIA"),
				cabVO.asBigDecimal("NUNOTA"), 
				itemVO.asBigDecimal("SEQUENCIA"), 
				cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Links a component to a given kit sequence within the component's own note. The local cabVO
	 * shadows the field and is loaded only to read STATUSNOTA.
	 */
	public void gravaTGFVAR(BigDecimal sequenciaOrig, DynamicVO itemComponenteVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemComponenteVO.asBigDecimal("NUNOTA") });

		incluiTGFVAR(itemComponenteVO.asBigDecimal("NUNOTA"), 
				itemComponenteVO.asBigDecimal("SEQUENCIA"),
				itemComponenteVO.asBigDecimal("NUNOTA"), 
				sequenciaOrig, 
				cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Creates or updates one TGFVAR link. Sequences of zero or less, or ones whose intValue is
	 * zero, are ignored. An existing record has only its STATUSNOTA updated, while a
	 * FinderException leads to a new record built from defaults plus the four key values.
	 */
	private void incluiTGFVAR(BigDecimal nunota, BigDecimal sequencia, BigDecimal nunotaOrig, BigDecimal sequenciaOrig,
			String statusNota) throws Exception {
		if (sequencia.intValue() > 0) {
			PersistentLocalEntity variosPedidosEntity = null;
			DynamicVO variosPedidosVO = null;
			try {
				variosPedidosEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido",
						new Object[] { nunota, sequencia, nunotaOrig, sequenciaOrig });
				variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
			} catch (FinderException e) {
				variosPedidosVO = ((DynamicVO) this.dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido"));
				variosPedidosVO.setProperty("NUNOTA", nunota);
				variosPedidosVO.setProperty("SEQUENCIA", sequencia);
				variosPedidosVO.setProperty("NUNOTAORIG", nunotaOrig);
				variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			}
			variosPedidosVO.setProperty("STATUSNOTA", statusNota);

			if (variosPedidosEntity != null) {
				variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
			} else {
				variosPedidosEntity = this.dwfEntityFacade.createEntity("CompraVendavariosPedido",
						(EntityVO) variosPedidosVO);
			}
		}
	}

	/**
	 * Asks CentralItemNota for the component's price and cost, always forcing a price calculation,
	 * then copies VLRUNIT, VLRCUS, CUSTO, NUTAB and PERCDESC. VLRTOT becomes VLRUNIT × QTDNEG
	 * rounded to 2 places, with a null quantity counted as zero. For example, 2.50 × 3 = 7.50.
	 */
	private void inicializaProduto(DynamicVO itemComponenteVO, DynamicVO itemComposicaoVO) throws Exception {

		CentralItemNota centralItemNota = new CentralItemNota();
		CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();

		p.codProd = itemComponenteVO.asBigDecimal("CODPROD");
		p.codVol = itemComponenteVO.asString("CODVOL");
		p.codLocal = itemComponenteVO.asBigDecimal("CODLOCALORIG");
		p.controle = itemComponenteVO.asString("CONTROLE");
		p.nuNota = this.cabVO.asBigDecimal("NUNOTA");
		p.forcarCalcPreco = true;
		// The composition's own PRECO is passed only when the configuration flag and the global
		// parameter are both on and PRECO is positive.
		if ((this.utilizaPrecoDaAbaComponente) && (this.paramPrecoKit)
				&& (itemComposicaoVO.asDouble("PRECO") > 0.0D)) {

			p.precoAbaComponentes = itemComposicaoVO.asBigDecimalOrZero("PRECO");
		}
		ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);
		itemComponenteVO.setProperty("VLRUNIT", pui.getVlrUnit());
		itemComponenteVO.setProperty("VLRCUS", pui.getVlrCus());
		itemComponenteVO.setProperty("CUSTO", pui.getCusto());

		itemComponenteVO.setProperty("NUTAB", pui.getNuTab());
		itemComponenteVO.setProperty("PERCDESC", pui.getPercDesc());
		itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("VLRUNIT")
				.multiply(itemComponenteVO.asBigDecimalOrZero("QTDNEG")), 2));
	}

	/**
	 * The component quantity is the kit QTDNEG × QTDMISTURA, for example 4 × 0.5 = 2. If the
	 * session holds the "ItemNota.inserir.mps" map, unit conversion is turned off, and an entry
	 * for this component replaces the computed quantity.
	 */
	private DynamicVO buildItemComponente(DynamicVO itemComposicaoVO, BigDecimal codLocal, String controle)
			throws Exception {
		BigDecimal codComponente = itemComposicaoVO.asBigDecimal("CODMATPRIMA");
		double qtdNegComponente = itemVO.asDouble("QTDNEG") * itemComposicaoVO.asDouble("QTDMISTURA");
		boolean converteQtdComponente = true;

		Map infoMps = (Map) JapeSession.getProperty("ItemNota.inserir.mps", null);
		if (infoMps != null) {
			converteQtdComponente = false;
		}

		if ((infoMps != null) && (infoMps.containsKey(codComponente))) {
			qtdNegComponente = ((BigDecimal) infoMps.get(codComponente)).doubleValue();
		}

		// incluirComponentes always passes null here, so location and controle come from the
		// composition.
		if (codLocal == null) {
			codLocal = getLocalComponente(itemComposicaoVO);
		}
		if (controle == null) {
			controle = getControleComponente(itemComposicaoVO);
		}

		DynamicVO itemComponenteVO = inicializaItemComponenteVO(codComponente);

		itemComponenteVO.setProperty("CODLOCALORIG", codLocal);
		itemComponenteVO.setProperty("CONTROLE", controle);
		itemComponenteVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));

		// ATUALESTOQUE is 1 for a reservation item. Otherwise it takes the operation type's
		// ATUALESTMP, unless ADIARATUALEST is "S", in which case it stays 0.
		int atualEst = 0;
		if (itemVO.asBoolean("RESERVA")) {
			atualEst = 1;
		} else if (!"S".equals(topVO.asString("ADIARATUALEST"))) {
			atualEst = topVO.asInt("ATUALESTMP");
		}

		itemComponenteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));
		itemComponenteVO.setProperty("PENDENTE", itemVO.getProperty("PENDENTE"));
		itemComponenteVO.setProperty("RESERVA", itemVO.getProperty("RESERVA"));
		itemComponenteVO.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));

		if (converteQtdComponente) {
			double qtdeComponente = qtdNegComponente;

			// The controle conversion applies only to products with TIPCONTEST "I", a nonzero
			// PESOLIQ and a non-empty controle.
			if (("I".equals(itemComposicaoVO.asString("Produto.TIPCONTEST")))
					&& (itemComposicaoVO.asDouble("Produto.PESOLIQ") != 0D) 
					&& (controle != null)
					&& (!"".equals(controle))) {

				// controle no formato LARGURAXALTURA (em milimetros)
				int posX = controle.indexOf("X");
				// controle must hold digits before an X, or substring or Integer.valueOf throws.
				int largura = Integer.valueOf(controle.substring(0, posX)).intValue();
				String newControle = controle.substring(posX + 1, controle.length());
				int posX2 = newControle.indexOf("X");
				// Only a two-part controle is converted. With a second X, the quantity and the
				// controle stay as they were.
				if (posX2 < 0) {
					int altura = Integer.valueOf(newControle).intValue();

					// Quantity × width in metres × height in metres × PESOLIQ. For example, 2 with
					// "500X300" and PESOLIQ 10 gives 2 × 0.5 × 0.3 × 10 = 3, and the controle
					// becomes "3X500X300". The %, formats insert locale grouping separators in
					// larger numbers.
					qtdeComponente = qtdeComponente * (largura / 1000.0) * (altura / 1000.0)
							* itemComposicaoVO.asBigDecimal("Produto.PESOLIQ").doubleValue();

					StringBuffer buf = new StringBuffer();
					buf.append(String.format("%,.0f", Double.valueOf(qtdeComponente))).append("X")
							.append(String.format("%,d", Integer.valueOf(largura))).append("X")
							.append(String.format("%,d", Integer.valueOf(altura)));
					controle = buf.toString();
				}
			}

			itemComponenteVO.setProperty("QTDNEG", BigDecimal.valueOf(qtdeComponente));
			itemComponenteVO.setProperty("CONTROLE", controle);
		} else {
			itemComponenteVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdNegComponente));
		}

		// QTDFORMULA stores the proportion that alteraTotaisComponentes later multiplies by the
		// kit quantity. A null QTDMISTURA is stored as zero.
		itemComponenteVO.setProperty("QTDFORMULA", BigDecimalUtil.getValueOrZero(itemComposicaoVO.asBigDecimal("QTDMISTURA")));
		
		return itemComponenteVO;
	}

	/**
	 * The location is zero unless the component product exists and has USALOCAL. In that case the
	 * composition's CODLOCALMP is used when nonzero, and the default location parameter otherwise,
	 * with a null parameter read as zero.
	 */
	private BigDecimal getLocalComponente(DynamicVO itemComposicaoVO) throws Exception {
		BigDecimal codLocal = BigDecimal.ZERO;
		DynamicVO produtoComponenteVO = buscaVoProdutoComponente(itemComposicaoVO);
		if ((produtoComponenteVO != null) && (produtoComponenteVO.asBoolean("USALOCAL"))) {
			if (itemComposicaoVO.asBigDecimalOrZero("CODLOCALMP").intValue() != 0) {
				codLocal = itemComposicaoVO.asBigDecimal("CODLOCALMP");
			} else {
				codLocal = BigDecimalUtil.getValueOrZero(this.paramLocalPadrao);
			}
		}
		return codLocal;
	}

	private String getControleComponente(DynamicVO itemComposicaoVO) {
		String controle = itemComposicaoVO.asString("CONTROLEMP");

		return controle;
	}

	/**
	 * Starts from the ItemNota defaults with zeroed values and taxes. SEQUENCIA is left null and
	 * read back after creation. CODVEND is copied only when the kit has one, and otherwise the
	 * default stays.
	 */
	private DynamicVO inicializaItemComponenteVO(BigDecimal codProd) throws Exception {
		DynamicVO itemComponenteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

		itemComponenteVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
		itemComponenteVO.setProperty("SEQUENCIA", null);
		itemComponenteVO.setProperty("CODPROD", codProd);

		BigDecimal codVendedor = itemVO.asBigDecimal("CODVEND");
		if (codVendedor != null) {
			itemComponenteVO.setProperty("CODVEND", itemVO.asBigDecimal("CODVEND"));
		}

		itemComponenteVO.setProperty("CODCFO", BigDecimal.ZERO);
		itemComponenteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
		itemComponenteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		itemComponenteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		itemComponenteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemComponenteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		itemComponenteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemComponenteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		itemComponenteVO.setProperty("VLRDESC", BigDecimal.ZERO);
		itemComponenteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemComponenteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		itemComponenteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemComponenteVO.setProperty("USOPROD", "D");
		itemComponenteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		itemComponenteVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

		return itemComponenteVO;

	}

	/**
	 * Static, with its own facade, so it can run without an instance.
	 */
	public static Collection<DynamicVO> buscaItensComposicao(BigDecimal codProd) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderItens = new FinderWrapper("ItemComposicaoProduto",
				"this.CODPROD = ? AND (? = 0 OR this.VARIACAO = ?)",
				new Object[] { codProd, VARIACAO_KIT, VARIACAO_KIT });

		return entityFacade.findByDynamicFinderAsVO(finderItens);
	}

	/**
	 * Sets the kit's VLRTOT to the summed component VLRTOT and its VLRUNIT to that sum / kit
	 * QTDNEG, rounded to the product's DECVLR. For example, 25 / 4 at 2 decimals gives 6.25. A
	 * zero QTDNEG makes the BigDecimal division throw ArithmeticException.
	 */
	private void somaComponenteAoKit() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsSomaComponentes = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			DynamicVO itemKitVO = null;
			if (modoContextual) {
				itemKitVO = itemVO;
			} else {
				itemKitVO = (DynamicVO) this.itemKitEntity.getValueObject();
			}
			rsSomaComponentes = retornaSomaComp(jdbc, itemKitVO);

			if (rsSomaComponentes.next()) {
				BigDecimal vlrTot = BigDecimalUtil.getValueOrZero(rsSomaComponentes.getBigDecimal("VLRTOT"));
				itemKitVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(
						vlrTot.divide(itemKitVO.asBigDecimal("QTDNEG"), MATHCTX), itemKitVO.asInt("Produto.DECVLR")));
				itemKitVO.setProperty("VLRTOT", vlrTot);

				// VLRCUS takes the summed component cost only when the composition price flag and
				// the global parameter are both on.
				if ((utilizaPrecoDaAbaComponente) && (paramPrecoKit)) {
					itemKitVO.setProperty("VLRCUS", rsSomaComponentes.getBigDecimal("VLRCUSTOTAL"));
				}

				limpaImposto(itemKitVO);

				// When discounts are distributed, the kit keeps its PERCDESC and its VLRDESC is
				// recomputed, for example 200 × 5 / 100 = 10.00. Otherwise VLRDESC is the summed
				// component discount and PERCDESC is that discount over the base from
				// getTotParaDesc, for example 10 / 200 × 100 = 5.00.
				if (distribuirDescKitAosComp) {
					if (BigDecimal.ZERO.compareTo(itemKitVO.asBigDecimalOrZero("PERCDESC")) != 0) {
						itemKitVO.setProperty("VLRDESC", BigDecimalUtil
								.getRounded(itemKitVO.asBigDecimal("VLRTOT").multiply(itemKitVO.asBigDecimal("PERCDESC"))
										.divide(BigDecimalUtil.CEM_VALUE), 2));
					}

				} else {
					itemKitVO.setProperty("PERCDESC", BigDecimalUtil.ZERO_VALUE);

					BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(rsSomaComponentes.getBigDecimal("VLRDESC"));
					itemKitVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));

					BigDecimal totalDesconto = getTotParaDesc(itemKitVO.asDouble("VLRTOT"));
					if (totalDesconto.doubleValue() != 0.0D) {
						itemKitVO.setProperty("PERCDESC",
								BigDecimalUtil.getRounded(itemKitVO.asBigDecimal("VLRDESC")
										.divide(totalDesconto, MATHCTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
					}
				}

				if (!modoContextual) {
					this.itemKitEntity.setValueObject((EntityVO) itemKitVO);
				}

			}
		} finally {
			JdbcUtils.closeResultSet(rsSomaComponentes);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The discount base is the kit total, plus IPI unless SOMARIPI is "N", with substitution tax
	 * handled by case. A price-table type of 9 on a non-purchase adds VLRSUBST and subtracts
	 * VLRREPRED, for example 100 + 10 + 5 − 2 = 113. Otherwise VLRSUBST is added unless SOMASUBST
	 * is "N".
	 */
	private BigDecimal getTotParaDesc(double vlrTotalKit) throws Exception {
		double vlrTot = 0.0D;
		double vlrIpi = !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asDouble("VLRIPI") : 0.0D;

		if ((this.paramTipTabPrecos == 9) && (!this.ehCompra)) {
			vlrTot = vlrTotalKit + vlrIpi + itemVO.asDouble("VLRSUBST") - itemVO.asDouble("VLRREPRED");
		} else if (!"N".equals(topVO.asString("SOMASUBST"))) {
			vlrTot = vlrTotalKit + vlrIpi + itemVO.asDouble("VLRSUBST");
		} else {
			vlrTot = vlrTotalKit + vlrIpi;
		}

		return BigDecimal.valueOf(vlrTot);
	}

	/**
	 * Zeroes the ICMS, substitution and IPI fields unless the operation type's CALCICMS is "B",
	 * which keeps them.
	 */
	private void limpaImposto(DynamicVO itemProdutoAcabadoVO) {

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
	}

	/**
	 * Runs only while the session holds the note being duplicated. The item's USOPROD is copied
	 * from any origin item with the same product and a different USOPROD, and when several match
	 * the last one written wins. The origin's kit links are then copied.
	 */
	public void ajustaNotaDuplicadaKit() throws Exception {
		BigDecimal nuNotaOrigem = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando");
		if (nuNotaOrigem != null) {
			Collection<?> itensOrigem = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { nuNotaOrigem, itemVO.asBigDecimal("CODPROD") }));

			Iterator<?> ite = itensOrigem.iterator();
			while (ite.hasNext()) {
				DynamicVO itemOrigemVO = (DynamicVO) ite.next();
				if (!itemVO.asString("USOPROD").equals(itemOrigemVO.asString("USOPROD"))) {
					PersistentLocalEntity itemProdutoAcabadoEntity = this.dwfEntityFacade.findEntityByPrimaryKey(
							"ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					DynamicVO itemVOEntity = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
					itemVOEntity.setProperty("USOPROD", itemOrigemVO.asString("USOPROD"));
					itemProdutoAcabadoEntity.setValueObject((EntityVO) itemVOEntity);
				}
			}
			copiaVarKit(nuNotaOrigem);
		}
	}

	/**
	 * Copies every kit-to-component link of the origin note into this item's note, keeping the
	 * origin SEQUENCIA and SEQUENCIAORIG values. It therefore relies on the new note's items
	 * having the same sequences. incluiTGFVAR updates instead of duplicating when a link already
	 * exists.
	 */
	private void copiaVarKit(BigDecimal nunotaOrig) throws Exception {

		Collection<?> itensKit = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG",
				new Object[] { nunotaOrig }));

		Iterator iterator = itensKit.iterator();
		while (iterator.hasNext()) {
			DynamicVO itemKitVO = (DynamicVO) iterator.next();
			incluiTGFVAR(itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA"),
					itemVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIAORIG"),
					itemVO.asString("CabecalhoNota.STATUSNOTA"));
		}
	}

	/**
	 * Deletes the components linked to the old kit item, then their SerieProduto rows. The
	 * sequences come from the VOs fetched before the removal. It returns true only when at least
	 * one component was found.
	 */
	public boolean excluirComponentesAntigo(DynamicVO itemVOAntigo) throws Exception {
		boolean componentesForamExcluidos = false;

		FinderWrapper finder = new FinderWrapper("ItemNota",
				"EXISTS "
				+ "(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? "
				+ "AND V.NUNOTA = V.NUNOTAORIG "
				+ "AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA "
				+ "AND this.NUNOTA = ?)",
				new Object[] { itemVOAntigo.asBigDecimal("NUNOTA"), itemVOAntigo.asBigDecimal("SEQUENCIA"),
						itemVOAntigo.asBigDecimal("NUNOTA") });

		Collection<DynamicVO> itens = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if (!itens.isEmpty()) {
			this.dwfEntityFacade.removeByCriteria(finder);
			Collection<BigDecimal> sequencias = new ArrayList();
			Iterator iterator = itens.iterator();
			while (iterator.hasNext()) {
				DynamicVO itemVO = (DynamicVO) iterator.next();
				sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
			}
			// Serial rows are removed by the note of the helper's own itemVO, not by that of
			// itemVOAntigo.
			this.dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto",
					"this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]",
					new Object[] { this.itemVO.asBigDecimal("NUNOTA"), sequencias }));
			componentesForamExcluidos = true;
			return componentesForamExcluidos;
		}

		return componentesForamExcluidos;
	}

	/**
	 * Returns null instead of failing when the component product does not exist.
	 */
	private DynamicVO buscaVoProdutoComponente(DynamicVO itemComposicaoVO) throws Exception {
		DynamicVO produtoComponenteVO = null;
		try {
			produtoComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { itemComposicaoVO.asBigDecimal("CODMATPRIMA") });
		} catch (FinderException finderException) {
		}
		return produtoComponenteVO;
	}

	/**
	 * Given a component item, finds its TGFVAR link within the same note and loads the kit item
	 * through SEQUENCIAORIG. It uses the first link found, and returns null when there is no link
	 * or the kit item is missing.
	 */
	public static DynamicVO buscaProdutoPai(DynamicVO itemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG AND this.SEQUENCIA = ?",
				new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

		Collection<?> registrosVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVar);

		if (registrosVar.isEmpty()) {
			return null;
		}

		DynamicVO variosPedidoVO = (DynamicVO) registrosVar.iterator().next();
		DynamicVO itemVOPai = null;
		try {
			itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
					variosPedidoVO.asBigDecimal("NUNOTA"), variosPedidoVO.asBigDecimal("SEQUENCIAORIG") });
		} catch (FinderException finderException) {
		}

		return itemVOPai;
	}

	/**
	 * Returns true only when kit independence is on, the product code is positive, the product has
	 * a positive CODCONFKIT, and that configuration has SOMAPRECOCOMPKIT "S". It uses the
	 * configuration-only constructor.
	 */
	public static boolean isSomaPrecoComponenteAoKit(BigDecimal codProd) throws Exception {
		if ((isKitIndependente() && (BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) > 0))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codProd });
			if (produtoVO.asBigDecimalOrZero("CODCONFKIT").compareTo(BigDecimal.ZERO) > 0) {
				KitIndependenteHelper helper = new KitIndependenteHelper(produtoVO.asBigDecimal("CODCONFKIT"));
				return helper.isSomaPrecoCompAoKit();
			}
		}
		return false;
	}

	/**
	 * Holds one row of the component query for distribuirKitAosComp.
	 */
	public class ItemComponente {
		BigDecimal sequencia;
		BigDecimal qtdNeg;
		BigDecimal total;
		BigDecimal vlrDesc;
		String usoProd;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
		BigDecimal nunota;
		BigDecimal vlrJurosMulta;
	}

	public boolean isDistribuirPrecoKitAosComp() {
		return distribuirPrecoKitAosComp;
	}

	public boolean isDistribuirDescontoKitAosComp() {
		return distribuirDescKitAosComp;
	}

	public boolean isExplodirCompDoKit() {
		return explodirCompDoKit;
	}

	public boolean isCalculaImpostoKit() {
		return calculaImpostoKit;
	}

	/**
	 * Returns the flag loaded from UTILPRECOABACOMP.
	 */
	public boolean isRecebePrecoComponente() {
		return utilizaPrecoDaAbaComponente;
	}

	public boolean isComponente() {
		return ehComponente;
	}

	public boolean isSomaPrecoCompAoKit() {
		return somaPrecoCompAoKit;
	}

	public boolean isSomaCustoCompAoKit() {
		return somaCustoCompAoKit;
	}

	public boolean isSomaIcmsCompAoKit() {
		return somaIcmsCompAoKit;
	}

	/**
	 * Must be set after construction, because both constructors set contextual mode back to false.
	 */
	public void setModoContextual(boolean modoContextual) {
		this.modoContextual = modoContextual;
	}
}
