/*
 * Drives item-level pricing, discount and tax bookkeeping for commercial notes. inicializaNota
 * loads a header into cabVO and derives topVO, tpvVO, parcVO and the movement flags from it, and
 * posicionaProduto loads prodVO; most public methods then read these fields, so a note must be
 * loaded before they run. inicializaProduto builds a PrecoUnitarioInfo with prices and editable
 * fields for a new or existing item, and recalcularValores rederives the dependent item fields
 * after one field changes. The validation methods compare discounts with their maxima and collect
 * messages or approval requests in mensagens and liberacoesSolicitadas, while atualizarVar moves
 * attended quantities across linked CompraVendavariosPedido records.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import com.meldaria.util.StringUtils;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import java.util.Map;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import java.sql.Connection;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import java.sql.ResultSetMetaData;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import com.meldaria.util.JdbcUtils;
import java.util.Arrays;
import br.com.meldaria.jape.util.JapeSessionContext;

/**
 * Instances keep state between calls: parameters read once in the constructor, the current header
 * and product, the lazily built tax helper and formula evaluator, and the message and approval
 * lists. Results therefore depend on which note and product were loaded last.
 */
public class CentralItemNota {
    /**
     * Context for every division and product in this class. Its 64 significant digits with HALF_UP
     * keep quotients such as 1/3 from raising ArithmeticException, and callers round the result to
     * the scale they need afterwards.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Divisor that turns stored percentages into fractions, e.g. PERCDESC 12.5 / 100 = 0.125.
	 */
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private static final String COMPOSICAO_PADRAO_KIT = "D";

	private static final int PRODUTO_POR_REFERENCIA = 1;
	private static final int PRODUTO_POR_AMBOS = 2;

	/**
	 * Formula evaluator for the negotiation type's maximum-discount formula. It is built lazily in
	 * avaliaFormulaDescontoMaximoItens or inicializaContextoFormula and kept across calls,
	 * together with the query types registered in it.
	 */
	private AvaliadorFormula avaliador;

	/**
	 * Note number whose header-level query types were last instantiated in avaliador. When the
	 * next evaluated item belongs to the same note, those queries are skipped.
	 */
	private BigDecimal nunotaCargaAvaliador;
	/**
	 * Product code set through setCodProdutoPaiMP. When present, getProdutoPaiMP loads that
	 * product, and it takes the place of prodVO in limpaImpostos and in the kit checks of
	 * inicializaCamposSomenteLeitura.
	 */
	private BigDecimal codProdPaiMP;

	/**
	 * Cached result of ImpostosHelpper.getCFOForaEstado. Null means not yet computed, and
	 * inicializaVariaveis resets it to null for every newly loaded header.
	 */
	private Boolean ehCFOForaEstado;

	/**
	 * Pending approval requests produced by the discount validations. The list is cleared when
	 * inicializaVariaveis loads a header, and getLiberacoesSolicitadas returns the live list.
	 */
	private Collection liberacoesSolicitadas;
	/**
	 * Warning texts for the caller, filled by the validations and cleared together with
	 * liberacoesSolicitadas.
	 */
	private Collection mensagens;

	/*
	 * Atributos
	 */
	private DynamicVO cabVO;
	/**
	 * Partner, operation type and negotiation type are relations of cabVO read in
	 * inicializaVariaveis. prodVO is replaced by posicionaProduto, which clears it when given a
	 * null code.
	 */
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;

	/**
	 * Facade used for every finder, entity load and JDBC session in the instance methods.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Created on first use by getImpostosHelpper and then reused; every getImpostosHelpper call
	 * loads cabVO into it again.
	 */
	private ImpostosHelpper impostosHelpper;
	/**
	 * Extra-field registry info for the header, item and product types registered in avaliador.
	 * inicializaContextoFormula fills these, and they are passed again whenever those types are
	 * instantiated.
	 */
	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;

	/**
	 * SQL texts for the evaluator types, built in inicializaContextoFormula.
	 * avaliaFormulaDescontoMaximoItens appends copies of them to a NativeSql on each run.
	 */
	private StringBuffer sbCid;
	private StringBuffer sbEmp;
	private StringBuffer sbGrupo;
	private StringBuffer sbNota;
	private StringBuffer sbParcDM;
	private StringBuffer sbProd;
	private StringBuffer sbRegiao;
	private StringBuffer sbTipNeg;
	private StringBuffer sbUsuario;
	private StringBuffer sbVendDM;

	/**
	 * When true, inicializaProduto applies the alternative-unit value multiplier even when the
	 * call does not come from the screen.
	 */
	private boolean aplicarDescontoUnidadesAlternativas;
	/**
	 * True only for sales where both the ICMS-price parameter and the editable-net-value parameter
	 * are on; set per note in inicializaVariaveis.
	 */
	private boolean calcPrecoICMS;
	/**
	 * Effective FOB discount flag: the FOB parameter restricted to sales.
	 */
	private boolean descFOB;
	/**
	 * Movement flags set in inicializaVariaveis. Purchase means header TIPMOV C, O or E, sale
	 * means P, V or D, and transfer means the operation type's TIPMOV is T. Cupom fiscal means the
	 * series is CF, the operation type flags it, or its BASENUMERACAO is A.
	 */
	private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean ehOracle;
	private boolean ehTransf;
	private boolean ehComplemento;
	private boolean ehVenda;

	/**
	 * Fields named param* hold system parameters read once in inicializaParametros; a later change
	 * to a parameter is not seen by an existing instance.
	 */
	private boolean paramAceitaDescontoEmProduto;
	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean paramArredondaVlrDesc;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramCalcPrecoICMS;
	private boolean paramDigitarQtdXValorTranf;
	private boolean paramDistribuiDescontoConfirmacao;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	private boolean paramSuporteKitSW;
	private boolean paramIcmsProdutoAcabadoMPs;
	/**
	 * inicializaVariaveis ANDs this flag with the header's TIPMOV being P each time a note is
	 * loaded.
	 */
	private boolean paramPodeAlterarSemFin;
	private boolean paramPodeAlterarVlrLiq;
	private boolean paramPrecoUnidAlt;
	private boolean paramRepeteUltimoControle;
	private boolean paramTaxaInclusaCusto;
	private boolean paramTruncaVlrTotal;
	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaDescontoFOB;
	private boolean paramUsaDescontoPorRegiaoFOB;
	private boolean paramUsaLiberacaoLimites;
	private boolean paramUsaSTEmbutidoPreco;
	private boolean paramUsaSimulacaoFormasPagamento;
	private boolean paramUsaZerarDescontoTipNeg;
	private boolean paramUtilizaControle;
	private boolean paramExcluiUtilizaControle;
	private boolean paramUtilizaLocal;
	private boolean paramPrecoPorControle;
	private boolean paramControlaCustoPorControle;
	private boolean paramPrecoPorLocal;
	private boolean usaDescontoBonificacao;
	private boolean usaDescontoPromocional;
	private boolean usaProdutoPorReferenciaNaCentral;
	/**
	 * Starts true. While true, recalcularValores refuses changes to items whose QTDENTREGUE is
	 * nonzero, unless the invoicing exceptions in that check apply.
	 */
	private boolean validarQtdEntrege;
	private boolean paramUsaTabelaCompraPorCR;
	private boolean paramUsaMultiplicadorDeValorSoEmVendas;

	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;

	/**
	 * Mode of the maximum-discount check. 0 turns calculaDesconto and validarDesconto off, 1 only
	 * adds a message, 3 gives promotional products a 100% limit in getMultDescMax, and 4 neither
	 * warns nor asks for approval in validaDescontoMensagens. Other values raise an exception or
	 * request approval.
	 */
	private int paramAliqDesc;
	private int paramDecCusto;
	private int paramDecPreco;
	private int paramDecVlrVolAlt;
	/**
	 * Value 2 makes distribuirDescontoAteMax return without changes. Value 1 lets
	 * reinicializaVlrUnit reprice items that its early-return test would otherwise skip.
	 */
	private int paramRecalculaPrecoAlteraTipNeg;
	/**
	 * Price table type. 9 applies the partner/company price formula outside purchases and changes
	 * the discount base; 7 makes reinicializaVlrUnit demand a price table for sales.
	 */
	private int paramTipoTabela;
	private int paramValidaDescMaximo;
	/**
	 * Operation type codes whose purchases take their unit price from STP_SW_PRECO_FORNECEDOR.
	 */
	private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;

	/**
	 * Special price sources set per note: a partner/cost-center table for purchases, or a table
	 * tied to the operation type. Either one turns off cost-based pricing through
	 * usaTabelaEspecial.
	 */
	private boolean usaTabelaPorFornecedorCR;
	private boolean usaTabelaPorTOP;

	private boolean paramUSATABALTERN;
	/**
	 * True when control-based costing is on and the operation type prices by a cost field
	 * (USARPRECOCUSTO in R, L, E, S, G, M, Z or V); a changed CONTROLE then reprices the item in
	 * recalcularValores.
	 */
	private boolean utilizaControleCustoParaPreco;
	private boolean paramConfKitInd;

	/**
	 * Set by inicializaCamposSomenteLeitura when the parent product's TIPOKIT is D.
	 */
	private boolean kitPadrao;

	/**
	 * When true, isRecalcularPrecoBase answers false, so PRECOBASE is kept as it came.
	 */
	private boolean duplicandoNota;
	/**
	 * Starts true. When false, limparDescontoDigitadoItemPromocao leaves typed and promotional
	 * discounts in place.
	 */
	private boolean permiteLimparDescontoDigitado;

	/**
	 * Created on first use by calcularPrecoDinamico or recalcularPrecoDinamico.
	 */
	private CalculoPrecoDinamico calculoPrecoDinamico;

	private boolean paramUsaPercDescFobVenda;

    /**
     * Parameters are read here, once per instance. The two lists start empty, and both
     * delivered-quantity validation and clearing of typed discounts start enabled.
     */
    public CentralItemNota() throws Exception {
		this.mensagens = new ArrayList();

		this.liberacoesSolicitadas = new ArrayList();

		inicializaParametros();

		this.validarQtdEntrege = true;
		this.permiteLimparDescontoDigitado = true;
	}

	/**
	 * Same as the four-argument form with qtdAnt 0, so no previous quantity is netted out.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		atualizarVar(nuNota, sequencia, qtdAlt, 0.0D);
	}

	/**
	 * Spreads a quantity change of item (nuNota, sequencia) over its CompraVendavariosPedido
	 * links. A positive qtdAlt lowers QTDATENDIDA on the origins, newest origin note first. A
	 * negative one raises it on the origins in ascending order, bounded per origin by the
	 * quePedOrig.sql result. Under the kit-independent configuration, each kit component link
	 * moves by its QTDFORMULA times the quantity. Zero does nothing. Entities are written back
	 * through setValueObject, and a leftover quantity may end in an exception.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		if (qtdAlt != 0.0D) {
			// Read from the parameter store on every call rather than taken from paramConfKitInd.
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido",
					"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia });

			JdbcWrapper jdbc = null;

			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				double dobTotQtdAtend;

				if (qtdAlt > 0.0D) {
					finder.setOrderBy("NUNOTAORIG DESC");

					Collection<PersistentLocalEntity> variosPedidosEntitys = this.dwfEntityFacade
							.findByDynamicFinder(finder);

					// With a previous quantity, only the part above what is still unattended is
					// moved: qtdAlt 10, qtdAnt 8 and an attended sum of 5 give 10 - (8 - 5) = 7.
					if (qtdAnt > 0.0D) {
						dobTotQtdAtend = 0.0D;

						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

							dobTotQtdAtend = BigDecimalUtil.addDouble(dobTotQtdAtend,
									variosPedidosVO.asDouble("QTDATENDIDA"));
						}

						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt,
								BigDecimalUtil.subtractDouble(qtdAnt, dobTotQtdAtend));
					}

					// Netting may leave zero or a negative value, in which case no record is
					// touched.
					if (qtdAlt > 0.0D) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

							// Skips the item's self-link (NUNOTA equal to NUNOTAORIG) and links
							// with nothing attended.
							if ((variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG"))
									&& (variosPedidosVO.asDouble("QTDATENDIDA") != 0.0D)) {
								// Component links are adjusted with the full qtdAlt of this step,
								// before the parent record reduces it; e.g. QTDFORMULA 2 and
								// qtdAlt 3 lower a component by 6.
								if (confKitInd) {
									InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
									infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
									infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
									infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
									infAltVar.setQtdAlt(qtdAlt);
									for (Iterator i = buscaComponentesVarEntitys(infAltVar).iterator(); i
											.hasNext();) {
										PersistentLocalEntity compVarEntity = (PersistentLocalEntity) i.next();
										DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();

										Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

										alterarQtdAtendidaVar(qtdFormula * infAltVar.getQtdAlt(), compVarEntity,
												compVarVO);
									}
								}

								// Whatever this origin could not absorb passes on to the next one.
								// Reaching zero returns at once and skips the final over-delivery
								// check.
								qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);

								if (qtdAlt == 0.0D) {
									return;
								}
							}
						}
					}
				} else {
					finder.setOrderBy("NUNOTAORIG");

					// The negative branch works with the magnitude: -4 becomes 4 and is added to
					// QTDATENDIDA.
					qtdAlt = Math.abs(qtdAlt);

					NativeSql natSql = new NativeSql(jdbc);

					// The SQL text comes from a resource beside this class. Its NUNOTA and
					// SEQUENCIA parameters are set per origin in atualizarRestoQtdAtenCompVar.
					natSql.loadSql(getClass(), "quePedOrig.sql");

					Collection<PersistentLocalEntity> variosPedidosEntitys = this.dwfEntityFacade
							.findByDynamicFinder(finder);

					for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
						DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

						if (variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG")) {
							// Parameters from the previous origin are cleared before the next
							// record is bound.
							natSql.cleanParameters();

							if (confKitInd) {
								InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
								infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
								infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
								infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
								infAltVar.setQtdAlt(qtdAlt);
								for (Iterator i = buscaComponentesVarEntitys(infAltVar).iterator(); i.hasNext();) {
									PersistentLocalEntity compVarEntity = (PersistentLocalEntity) i.next();
									DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();

									Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

									atualizarRestoQtdAtenCompVar(qtdFormula * infAltVar.getQtdAlt(), natSql, compVarVO,
											compVarEntity);
								}
							}

							qtdAlt = atualizarRestoQtdAtenCompVar(qtdAlt, natSql, variosPedidosVO, variosPedidosEntity);
						}
					}
				}
			} finally {
				// Closes the JDBC session on every exit, including the early return and
				// exceptions.
				JdbcWrapper.closeSession(jdbc);
			}

			// Reuses the cached header when one is present; otherwise loads it by nuNota.
			if (this.cabVO == null) {
				this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			DynamicVO topVO = this.cabVO.asDymamicVO("TipoOperacao");

			// A remaining positive quantity is an error only when the operation type's
			// EXIGECOTACAO is not N, ACEITAFATACIMA is N and the item still has links. Otherwise
			// the leftover is dropped.
			if ((qtdAlt > 0.0D)
					&& (!"N".equals(topVO.asString("EXIGECOTACAO"))
							&& ("N".equals(topVO.asString("ACEITAFATACIMA"))) && existeLigacaoTGFVAR(nuNota, sequencia))) {

				throw new IllegalStateException("A quantidade entregue não pode ser maior que a quantidade negociada.");
			}
		}
	}

	/**
	 * True when at least one CompraVendavariosPedido row exists for the item.
	 */
	private boolean existeLigacaoTGFVAR(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		return !this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
				" this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[] { nuNota, sequencia })).isEmpty();
	}

	/**
	 * Raises QTDATENDIDA on one link by at most the first column of the first quePedOrig.sql row
	 * and returns what is left. With that value at 5, qtdAlt 3 adds 3 and returns 0, while qtdAlt
	 * 7 adds 5 and returns 2. With no row, nothing is written and qtdAlt comes back unchanged.
	 * With a value of zero or less, the entity is written back as it was.
	 */
	private double atualizarRestoQtdAtenCompVar(double qtdAlt, NativeSql natSql, DynamicVO variosPedidosVO,
			PersistentLocalEntity variosPedidosEntity) throws Exception {
		natSql.setNamedParameter("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTAORIG"));
		natSql.setNamedParameter("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));

		ResultSet rset = natSql.executeQuery();

		if (rset.next()) {
			if (rset.getDouble(1) > 0.0D) {
				if (rset.getDouble(1) > qtdAlt) {
					variosPedidosVO.setProperty("QTDATENDIDA",
							BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));

					qtdAlt = 0.0D;
				} else {
					qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, rset.getDouble(1));

					variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(
							BigDecimalUtil.addDouble(variosPedidosVO.asDouble("QTDATENDIDA"), rset.getDouble(1))));
				}
			}

			variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		}

		return qtdAlt;
	}

	/**
	 * Lowers QTDATENDIDA by qtdAlt without going below zero and returns what it could not take.
	 * Attended 5 with qtdAlt 3 leaves 2 and returns 0; attended 5 with qtdAlt 8 leaves 0 and
	 * returns 3.
	 */
	private double alterarQtdAtendidaVar(double qtdAlt, PersistentLocalEntity variosPedidosEntity,
			DynamicVO variosPedidosVO) throws Exception {
		if (variosPedidosVO.asDouble("QTDATENDIDA") > qtdAlt) {
			variosPedidosVO
					.setProperty(
							"QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil
									.subtractDouble(variosPedidosVO.asDouble("QTDATENDIDA"), qtdAlt)));

			qtdAlt = 0.0D;
		} else {
			qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, variosPedidosVO.asDouble("QTDATENDIDA"));

			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
		}

		variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);

		return qtdAlt;
	}

	/**
	 * Finds the links of derived note nuNota, self-links excluded, whose origin item has its own
	 * self-link row in the origin note with SEQUENCIAORIG equal to the given origin sequence. The
	 * three ? placeholders take nuNota, nuNotaOrig and sequenciaOrig in that order.
	 */
	private Collection<PersistentLocalEntity> buscaComponentesVarEntitys(InfoAlteracaoVar infAltVar) throws Exception {
		StringBuilder where = new StringBuilder();

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> this.NUNOTAORIG ");
		where.append("AND EXISTS(SELECT 1 ");
		where.append("\t\t\t FROM TGFVAR V ");
		where.append("\t\t\t WHERE V.NUNOTAORIG = ?");
		where.append("\t\t\t AND V.SEQUENCIAORIG = ?");
		where.append("\t\t\t AND V.NUNOTAORIG = V.NUNOTA");
		where.append("\t\t\t AND V.SEQUENCIA = this.SEQUENCIAORIG");
		where.append("\t\t\t AND V.NUNOTA = this.NUNOTAORIG)");

		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(),
				new Object[] { infAltVar.getNuNota(), infAltVar.getNuNotaOrig(), infAltVar.getSequenciaOrig() });

		return this.dwfEntityFacade.findByDynamicFinder(finder);
	}

	/**
	 * Discount figures in money for one item, or summed over items by calculaDescontoItensNota.
	 * curTotTab is the table-price total, curDesc the discount actually given, curDescMax the
	 * allowed discount, and curDif the ICMS-repass difference.
	 */
	public static class CalculoDescontoInfo {
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;// Diferença refere-se ao ganho ou perda ao se levar em consideração o valor minimo da tabela
		public BigDecimal curTotTab = BigDecimal.ZERO;

      public CalculoDescontoInfo() {
         this.curDesc = BigDecimal.ZERO;
         this.curDescDistribuido = BigDecimal.ZERO;
         this.curDescMax = BigDecimal.ZERO;
         this.curDif = BigDecimal.ZERO;
         this.curTotTab = BigDecimal.ZERO;
      }
	}

	/**
	 * Stock-control description of prodVO, returned by getProdInfo.
	 */
	public static class CentralItemNotaInfo {
		public String labelControleEstoque;
		public String listaOpcoesControleEstoque;
		public String tipControleEstoque;
		public String tipLancNota;
		
	}

	/**
	 * Compares an item's value with its table value. It returns all zeros when
	 * paramValidaDescMaximo is 0 or the header's TIPMOV is outside P, V and L. Otherwise
	 * posicionaProduto replaces prodVO with the item's product, and cabVO, topVO, tpvVO and parcVO
	 * must already be loaded. Both curDesc and curDescMax are rounded to 2 decimals.
	 */
	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab = BigDecimal.ZERO;
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		
		
		if(paramValidaDescMaximo == 0){
			return result;
		}
		
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0){
			return result;
		}
		
		this.posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));
		
		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;
		// Table unit price. With NUTAB set, it is VLRCUS when nonzero, else a fresh lookup in the
		// price table. Without NUTAB, it is VLRCUS only when calcPrecoICMS is on or the product
		// uses DIMENSOES, and zero otherwise.
		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			if (itemNotaVO.asDouble("VLRCUS") == 0){
				// Obtem o preco da tabela
				ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
						tpvVO.asBigDecimal("CODTIPVENDA"), prodVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"), topVO.asString("TIPMOV"),cabVO.asString("CIF_FOB"));
				
				curTabela = precoTabela.getValorVenda();
				usaTabela = true;
			} else {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			}
		}else if (calcPrecoICMS || "S".equals(this.prodVO.asString("DIMENSOES"))){// Tratamento dos casos em que e necessario o uso do custo como base de calculo
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}
		// Variavel indica que existe um volume alternativo
		DynamicVO unAltVO = null;
		// An alternative unit is looked up only when the item's CODVOL differs from the product's
		// standard unit.
		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"))) {
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));
		}
		
		// With no table price, the table total becomes |VLRTOT|, so for a positive VLRTOT the
		// curDesc below reduces to VLRDESC: 100 - (100 - 6) = 6.
		if (curTabela.doubleValue() == 0){
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		} else if (unAltVO != null) {
			curTotTab = getVlrTotal(BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt), BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));

			if (unAltVO.asDouble("MULTIPVLR") != 1 && (usaTabela || (BigDecimalUtil.getRounded(curTabela, 4).doubleValue() != BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4).doubleValue())))
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")), paramDecVlrVolAlt);
		} else {
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"), curTabela);
		}
		// Net item value. IPI is added only when nonzero and embedded in the price, so both sides
		// of the comparison carry it.
		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
		if (itemNotaVO.asDouble("VLRIPI") > 0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}
		
		// Allowed discount as a fraction of the table total, e.g. 0.05 for 5%.
		BigDecimal dobPerc = getMultDescMax(itemNotaVO);
		BigDecimal dobAliq = BigDecimal.ZERO;
		
		
		BigDecimal curDif;
		// Refere-se a aliquota de desconto devido ao repasse de icms
		if (!"C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parcVO)) && paramAliqDesc != 0 && ehCFOForaEstado()) {
		
			// The ICMS-repass difference applies only when the company's ICMS class for this
			// operation is not C, paramAliqDesc is nonzero and the CFOP is out of state; otherwise
			// curDif is zero.
			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
			ctxAliq.setCodProd(this.prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(this.prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ImpostosHelpper ih = this.getImpostosHelpper();
			
			if (ih.abreAliquota(ctxAliq)) {
				final ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();
				dobAliq = infoAliq.aliquota;
			}
			
			// Lowest acceptable total: the table total less the negotiation DESCMAX and less the
			// opened ICMS rate. DESCMAX 10 and rate 12 give 100 × 0.90 × 0.88 = 79.20.
			final BigDecimal curMinimoTabela =  curTotTab
								.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
								.multiply((BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx))));
			
			// Grosses the minimum up by the item's ALIQICMS, then subtracts it and the DESCMAX
			// share from the table total. With ALIQICMS 18, 100 - 79.20/0.82 - 10 = -6.585...,
			// rounded to -6.59.
			curDif = BigDecimalUtil.getRounded(curTotTab.subtract(curMinimoTabela.divide(BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)) , mathCtx)).subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100,  mathCtx))), 2);
			
		}else{
			curDif =  BigDecimal.ZERO;
		}
		
		// Allowed and actual discount: a table total of 300 and a fraction of 0.05 give curDescMax
		// 15.00, and a net value of 280 gives curDesc 20.00.
		final BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc), 2);
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni), 2);
		// For sales with bonus discount, the bonus is not counted as discount: 20.00 with
		// VLRDESCBONIF 5 becomes 15.00.
		if (usaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0) {
			curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")), 2);
		}
		// Runs after curDesc and curDescMax are fixed, so only the reported curTotTab switches to
		// the net value.
		if (somarPrecoDigitado){
			curTotTab = curTotUni;
		}
		
		result.curDesc =  curDesc;
		result.curDif =  curDif;
		result.curTotTab =  curTotTab;
		result.curDescMax =  curDescMax;
		return result;
	}

	/**
	 * Quantity times unit price, truncated to 2 decimals for cupom fiscal when the truncation
	 * parameter is on, and rounded to 2 decimals otherwise.
	 */
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		return result;
	}

	/**
	 * Sums the discount figures of the note's product items: SEQUENCIA above 0 and USOPROD not S
	 * or D. M is also excluded when the finished-product ICMS parameter is on outside purchases,
	 * making the filter end in NOT IN ('S','D','M').
	 */
	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");
		if (paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}
		sql.append(")");
		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
		
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	/**
	 * Same summing, over service items only (USOPROD S).
	 */
	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	/**
	 * Stores a new IPI value only when it differs numerically (1.0 and 1.00 count as equal). It
	 * then clears the item's ICMS fields and recomputes VLRDESC when the discount base includes
	 * taxes.
	 */
	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI) throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);
		
		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {
			itemVO.setProperty("VLRIPI", newVlrIPI);
			limpaICMS(itemVO);
			
			if (!paramCalcPercDescSemImpostos) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * Stores a new ST value only when it differs. VLRDESC is recomputed only when the discount
	 * base includes taxes and the operation type does not set SOMASUBST to N.
	 */
	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST) throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);
		
		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {
			itemVO.setProperty("VLRSUBST", newVlrSubST);
			
			if (!paramCalcPercDescSemImpostos && !"N".equals(topVO.asString("SOMASUBST"))) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * Adds the header PERCDESC to each item's PERCDESC, capped at the product DESCMAX. Without
	 * promocao, items above the cap get DESCMAX, promotional products under it are skipped, and
	 * others get the sum: item 3 plus header 4 gives 7 under DESCMAX 10, and 5 under DESCMAX 5.
	 * With promocao, only promotional products are capped, every other item gets the sum, and
	 * results are held at 100. Each item then has VLRDESC recomputed, taxes cleared and its entity
	 * written back.
	 */
	public void distribuirDescontoAteMax(boolean promocao) throws Exception {
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		
		// No items, or the recalculation parameter at 2, leaves the note untouched.
		if (itens.isEmpty() || paramRecalculaPrecoAlteraTipNeg == 2) {
			return;
		}
		
		Iterator<?> ite = itens.iterator();
		DynamicVO itemVO;
		DynamicVO produtoVO;
		PersistentLocalEntity itemEntity;
		while (ite.hasNext()) {
			itemEntity = (PersistentLocalEntity) ite.next();
			itemVO = (DynamicVO) itemEntity.getValueObject();
			produtoVO = itemVO.asDymamicVO("Produto");
			
			if ((!promocao || (promocao && "S".equals(produtoVO.asString("PROMOCAO")))) && itemVO.asDouble("PERCDESC") + cabVO.asDouble("PERCDESC") > produtoVO.asDouble("DESCMAX")) {
				itemVO.setProperty("PERCDESC", produtoVO.asBigDecimal("DESCMAX"));
			} else if (!promocao && "S".equals(produtoVO.asString("PROMOCAO"))) {
				continue;
			} else {
				itemVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC").add(cabVO.asBigDecimal("PERCDESC")));
			}

			if(promocao) {
				if (itemVO.asDouble("PERCDESC") > 100) {
					itemVO.setProperty("PERCDESC", BIGD_100);
				}
			}
			
			// VLRDESC is recomputed before limpaImpostos, so a base that includes IPI and ST still
			// sees the old tax values.
			recalculaValorDesconto(itemVO);
			
			limpaImpostos(itemVO);
			getImpostosHelpper().zerarICMS(itemVO);
			itemEntity.setValueObject((EntityVO) itemVO);
		}
		
		// One ICMS pass for the whole note, after all entities are updated.
		getImpostosHelpper().calculaICMS(true);
	}

	/**
	 * For sales with the header-FOB parameter on, lowers the unit price by the header PERCDESCFOB:
	 * 50.00 at 10% with DECVLR 2 gives a 5.00 reduction and 45.00. A zero percentage or zero price
	 * leaves pui unchanged. prodVO must be loaded.
	 */
	private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
		boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) : false;
		
		if (paramUsaPercDescFobVenda && ehVenda) {
			BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
			
			if (percDescFob.doubleValue() > 0.0D && vlrUnit.doubleValue() != 0.0D) {
				BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100L), mathCtx), prodVO.asInt("DECVLR"));
				vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
				pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit, prodVO.asInt("DECVLR")));
			}
		}
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * Returns the live list, which is cleared whenever a note is loaded.
	 */
	public Collection getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection getMensagens() {
		return mensagens;
	}

	public CentralItemNotaInfo getProdInfo() {
	    final CentralItemNotaInfo info = new 	CentralItemNotaInfo();

		info.tipControleEstoque = this.prodVO.asString("TIPCONTEST");
		info.listaOpcoesControleEstoque = this.prodVO.asString("LISCONTEST");
		info.tipLancNota = StringUtils.getNullAsEmpty(this.prodVO.asString("TIPLANCNOTA"));

		if ("P".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Parceiro";
		} else if ("L".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Lote";
        } else if ("V".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Data de Validade";
		} else if (info.tipControleEstoque != null && "I-S".indexOf(info.tipControleEstoque) > -1) {
			info.labelControleEstoque = this.prodVO.asString("TITCONTEST");
		}
		
		return info;
	}

	/**
	 * Decides which item-screen fields are read-only, from the product, operation type, parameters
	 * and note; prodVO, topVO and cabVO must be loaded. Later steps override earlier ones, so
	 * order matters: the cupom-fiscal, CR-table and B2B blocks lock fields the first rules may
	 * have opened.
	 */
	public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
		if (this.prodVO == null) {
			throw new Exception("O produto deve ser informado.");
		}
		
		String tipLancNotaProd = StringUtils.getEmptyAsNull(this.prodVO.asString("TIPLANCNOTA"));
		// An empty TIPLANCNOTA becomes a blank so the indexOf tests below match nothing. Null
		// would throw, and an empty string would match at position 0.
		if (tipLancNotaProd == null) {
			tipLancNotaProd = " ";
		}
		pui.setQtdEntregueReadOnly(true);
		
		// Quantity is editable for TIPLANCNOTA Q, A or V, for purchases, and for transfers when
		// transfer quantity×value entry is allowed.
		pui.setQtdNegReadOnly(
				("Q-A-V".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				(!ehTransf || (ehTransf && !paramDigitarQtdXValorTranf)));
		
		// Unit price is editable for TIPLANCNOTA U or A, for purchases, for transfers and for
		// complement operations.
		pui.setVlrUnitReadOnly(
				("U-A".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				!ehTransf && 
				!ehComplemento);
		
		pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
		
		pui.setVlrTotReadOnly(
				("T-V".indexOf(tipLancNotaProd) < 0) && 
				!ehCompra && 
				(!ehTransf || (ehTransf && !paramDigitarQtdXValorTranf)));
		
		// Cupom fiscal inverts the total/unit rule: for T or V products the unit is typed and the
		// total is locked.
		if (ehCupomFiscal && "T-V".indexOf(tipLancNotaProd) >= 0) {
			pui.setVlrUnitReadOnly(false);
			pui.setVlrTotReadOnly(true);
		}
		
		pui.setPercDescDigitadoReadOnly(true);
		pui.setVlrDescDigitadoReadOnly(true);
		
		pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
		
		pui.setCodLocalOrigReadOnly(!(paramUtilizaLocal && this.prodVO.asBoolean("USALOCAL")));
		pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());
		
		String topCALCICMS = topVO.asString("CALCICMS");
		
		// With the kit-independent configuration and a parent product set, quantity is always
		// locked, and a parent TIPOKIT D also locks conferred quantity and product code. produtoVO
		// is then dropped, so the item's own product drives the IPI and ICMS rules below.
		DynamicVO produtoVO = getProdutoPaiMP();
		if (produtoVO != null && paramConfKitInd) {
			kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
			if (kitPadrao) {
				pui.setQtdConferidaReadOnly(true);
				pui.setCodProdReadOnly(true);
			}
			pui.setQtdNegReadOnly(true);
			produtoVO = null;
		}
		if (produtoVO == null) {
			produtoVO = this.prodVO;
		}
		
		// The tax code is editable only for CALCICMS D or B.
		if ("D".equals(topCALCICMS) || "B".equals(topCALCICMS)) {
			pui.setCodTribReadOnly(false);
		} else {
			pui.setCodTribReadOnly(true);
		}
		
		
		// True, and used as the read-only flag, when the note is neither purchase nor sale or when
		// CALCICMS is neither B nor D.
		boolean isEditaCstIpi = ((!ehCompra && !ehVenda) || (!"B".equals(topCALCICMS) && !"D".equals(topCALCICMS)));
		
		pui.setCstIpiReadOnly(isEditaCstIpi);
		pui.setCodEnqIpiReadOnly(isEditaCstIpi);
		
		
		
		boolean ipiReadOnly = ipiReadOnly(produtoVO);
		pui.setBaseIPIReadOnly(ipiReadOnly);
		pui.setVlrIPIReadOnly(ipiReadOnly);

		// se o campo do produto na empresa for N deve inativar
		boolean icmsReadOnly =
				("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) ||
						"N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"),
								produtoVO.asBigDecimalOrZero("CODPROD"))));
		
		// Control is editable only with the control parameter on and a product whose TIPCONTEST is
		// not N.
		boolean controleReadOnly = true;
		if (paramUtilizaControle) {
			controleReadOnly = false;
			//inativar o campo controle se o tipo de controle for N
			if("N".equals(this.prodVO.asString("TIPCONTEST"))) {
				controleReadOnly = true;
			}
		}
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);
		// ICMS and ST fields are locked for CALCICMS A, C or G, or when the product/company
		// information of kind 1 is N.
		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);
		
		if (usaTabelaPorFornecedorCR) {
			pui.setVlrUnitReadOnly(true);
		}
		
		// A logged-in contact marks B2B access, which locks control, discount, prices and
		// locations.
		boolean b2bMode = (AuthenticationInfo.getCurrent().getCodContato() != null);
		if (b2bMode) {
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		pui.setQtdPendenteReadOnly(true);
		
		// Runs after the kit block, so for TIPMOV P, O, V, C, J or Q it opens conferred quantity
		// even where the kit rule closed it.
		if ("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		} else {
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}
		
		// The reserved serial stays editable only when global serial numbers are in use, the
		// product uses them and the note is a sale.
		if (!NumeroSerieGlobalHelper.usaSerieGlobal()
				|| !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
				|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}

    /**
     * Inputs of inicializaProduto, some of which it also writes: codLocal by the serial rule,
     * codTab by the CR and operation-type tables, and camposDinamicos by the dynamic price.
     */
    public static class ParamsInicializacaoProduto {
        public BigDecimal codProd;
        public String codVol;
        public BigDecimal codLocal;
        public String controle;
        public BigDecimal nuNota;
        public BigDecimal seqNota;
        public BigDecimal codTab;
        public BigDecimal codVend;
        /**
         * When above zero, replaces the looked-up unit price after rounding to DECVLR.
         */
        public BigDecimal precoAbaComponentes;
        public boolean chamadoPelaTela = false;
        public boolean fMP = false;
        public boolean forcarCalcPreco = false;
        public String nrSerieReserva;
        /**
         * For an existing item, zeroes PERCDESC and PERCDESCTGFDES in the result instead of
         * copying the stored discount.
         */
        public boolean zerarDesconto = false;
        public boolean ignorarValidacaoPrecoZero;
        /**
         * Makes inicializaProduto return after table lookup, IPI removal and FOB reduction, before
         * ST removal, dynamic price and promotions.
         */
        public boolean buscarApenasPreco;
		// CAMPOS NECESSÁRIOS AO CALCULAR PREÇO DINÂMICO-BEGIN------
		public BigDecimal qtdDinamica;
        /**
         * Quantity typed before the product; promotional discounts use it when the result's own
         * quantity is zero.
         */
        public BigDecimal qtdNeg;
        /**
         * Output: field values produced by the dynamic price calculation, which
         * reinicializaVlrUnit copies onto the item.
         */
        public Map<String, Object> camposDinamicos;
    }

    /**
     * Registers in avaliador the item type and the SQL-backed types the discount formula can read:
     * header, region, city, seller, partner, product, group, negotiation type, user and company.
     * Only definitions are stored here; avaliaFormulaDescontoMaximoItens fills them per item. The
     * ? placeholders sit in the NORMAL section, which adicionaQueryAvaliador uncomments before
     * running.
     */
    public void inicializaContextoFormula() throws Exception {
        if (avaliador == null)
            avaliador = new AvaliadorFormula();
        /* ItemNota */
        EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
        regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
        // VLRLIQ is exposed to formulas as a calculated field and always resolves to 0 in this
        // context.
        regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double",new ProcessorUtils.CalculatedField.Resolver(){
            public Object resolve(DynamicVO vo) {
                return 0D;
            }
        }));
        avaliador.registryType("queItens", daoItemNota, regInfoItens);

        /* Nota */
        sbNota = new StringBuffer();
        sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
        sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
        sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
        sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
        sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");

        // incluindo os campos adicionais da nota
        regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB","TGFCAB");

        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCab", sbNota.toString(),regInfoCab);

        /* Região */
        sbRegiao = new StringBuffer();
        sbRegiao.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRegiao", sbRegiao.toString());

        /* Cidade */
        sbCid = new StringBuffer();
        sbCid.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCidade", sbCid.toString());

        /* DIMENSOES */
        sbVendDM = new StringBuffer();
        sbVendDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queVendDM", sbVendDM.toString());
        sbParcDM = new StringBuffer();
        sbParcDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queParcDM", sbParcDM.toString());

        /* Produto */
        sbProd = new StringBuffer();
        sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
        sbProd.append("${campos.adicionais.tgfpro} ");
        sbProd.append("FROM TGFPRO ");
        sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");
        // The helper returns a new buffer with the ${campos.adicionais.tgfpro} placeholder
        // resolved to the product's extra fields.
        sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
        regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queProd", sbProd.toString(), regInfoProd);

        /* Grupo */
        sbGrupo = new StringBuffer();
        sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
        sbGrupo.append("FROM TGFGRU ");
        sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGrupo", sbGrupo.toString());

        /* TipVenda */
        sbTipNeg = new StringBuffer();
        // Two placeholders, CODTIPVENDA and DHALTER, bound in that order from the header's
        // CODTIPVENDA and DHTIPVENDA.
        sbTipNeg.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTipNeg", sbTipNeg.toString());

        /* Usuario */
        sbUsuario = new StringBuffer();
        sbUsuario.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queUsuario", sbUsuario.toString());

        /* Empresa */
        sbEmp = new StringBuffer();
        sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queEmp", sbEmp.toString());
    }

    public void inicializaNota(BigDecimal nuNota) throws Exception {
        inicializaNota(nuNota, null);
    }

    public void inicializaNota(DynamicVO notaVO) throws Exception {
        inicializaNota(notaVO, null);
    }

    /**
     * Reloads the header only when none is cached or its NUNOTA differs. The product is always
     * repositioned, and a null codProd clears prodVO.
     */
    public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws Exception {
        if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
            DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            inicializaVariaveis(vo);
        }
        posicionaProduto(codProd);
    }

    /**
     * Takes the given VO as header without reloading, so any unsaved changes in it become the
     * instance state.
     */
    public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws Exception {
        if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA"))
            inicializaVariaveis(notaVO);
        posicionaProduto(codProd);
    }

    /**
     * @see CentralItemNota#inicializaProduto(BigDecimal, String, BigDecimal, String, BigDecimal, BigDecimal)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, null);
    }

    /**
     * @see CentralItemNota#inicializaProduto(BigDecimal, String, BigDecimal, String, BigDecimal, BigDecimal, boolean)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    /**
     * @see CentralItemNota#inicializaProduto(ParamsInicializacaoProduto)
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return inicializaProduto(p);
    }

    /**
     * Applies a reserved serial number to a sale when global serials are in use and the product
     * uses them. The serial must have status E, and the quantity becomes 1. With locations in use,
     * the origin location comes from the serial and is locked. A positive PERCDESC on the first
     * damage record for that serial becomes the discount.
     */
    private void tratarNrSerieReserva(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        if (StringUtils.getEmptyAsNull(params.nrSerieReserva) != null) {
            if (NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                if (!NumeroSerieGlobalHelper.validaStatusAtual(params.nrSerieReserva, "E"))
                    throw new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", params.nrSerieReserva));

                pui.setNrSerieReserva(params.nrSerieReserva);
                pui.setQtdNeg(BigDecimal.ONE);

                if (paramUtilizaLocal && prodVO.asBoolean("USALOCAL")) {
                    params.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(params.nrSerieReserva, params.codProd, cabVO.asBigDecimal("CODEMP"));
                    pui.setCodLocalOrigReadOnly(true);
                }

                Collection registroAvariaSerie = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{params.nrSerieReserva}));
                if (!registroAvariaSerie.isEmpty()) {
                    DynamicVO registroVO = (DynamicVO) registroAvariaSerie.iterator().next();
                    if (registroVO.asDouble("PERCDESC") > 0D)
                        pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
                }

            }
        }
    }

    /**
     * Builds the price information for a product on note params.nuNota. It positions note and
     * product, then sets read-only flags, status, unit, quantity, location, control, usage and
     * last cost. The unit price is resolved from the supplier procedure, cost, contract currency
     * or price table. Embedded IPI and ST are removed, then FOB reduction, dynamic price,
     * negotiation interest, promotions, flex base price and the alternative-unit multiplier are
     * applied. Several early returns hand back a partly filled result, for example when the
     * operation type does not price or location or control is missing.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(ParamsInicializacaoProduto params) throws Exception {
        //posiciona nos registros
        inicializaNota(params.nuNota, params.codProd);
        //seta as informações necessárias
        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);

        //inicializa campos somente leitura
        inicializaCamposSomenteLeitura(pui);

        //posiciona a taxa de simulação
        posicionaTaxaSimulacao();
        // Runs after the read-only flags because it may lock the origin location again.
        tratarNrSerieReserva(params, pui);
        //seta as informações necessárias
        pui.setCodVol(params.codVol);
        pui.setCodVolPad(prodVO.asString("CODVOL"));
        pui.setCodVend(params.codVend);

        //obtem o status da nota
        if (params.seqNota != null) {
            // For an existing item, status and discount come from the stored item; a missing item
            // leaves both unset.
            try {
                DynamicVO itemVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {params.nuNota, params.seqNota}));
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));
                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                 } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                 }

            } catch (FinderException fe) {
            }
        } else if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            // Status of a new item: L when the header is L, P when the operation type postpones
            // stock update without ATUALEST R, and A otherwise.
            pui.setStatusNota("L");
        } else if ("S".equals(cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            pui.setStatusNota("P");
        } else {
            pui.setStatusNota("A");
        }

        // Without a unit, purchases use CODVOLCOMPRA when it is registered as an alternative unit;
        // everything else uses the standard unit.
        if (pui.getCodVol() == null) {
            DynamicVO uniAltCompraVO = null;
            if (ehCompra && StringUtils.getEmptyAsNull(prodVO.asString("CODVOLCOMPRA")) != null) {
                uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"), prodVO.asString("CODVOLCOMPRA"), params.controle, false);
            }

            if (ehCompra && uniAltCompraVO != null) {
                pui.setCodVol(prodVO.asString("CODVOLCOMPRA"));
            } else {
                pui.setCodVol(prodVO.asString("CODVOL"));
            }
        }

        // A locked quantity defaults to AGRUPMIN when the operation type validates it and it is
        // positive, and to 1 otherwise. An editable quantity is set to 0 only when no serial was
        // given.
        if (pui.isQtdNegReadOnly()) {
            if (topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (prodVO.asDouble("AGRUPMIN") > 0) {
                    pui.setQtdNeg(prodVO.asBigDecimal("AGRUPMIN"));
                } else {
                    pui.setQtdNeg(BigDecimal.ONE);
                }
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) {
            pui.setQtdNeg(BigDecimal.ZERO);
        }


        //define status do lote em função do tipo de operação
        pui.setStatusLote(topVO.asString("STATUSBAIXAEST"));
        pui.setCodLocalOrig(BigDecimalUtil.getValueOrZero(params.codLocal));

        // Products without location get 0. Otherwise, with locations on, getLocal fills a zero
        // location from its chain of defaults.
        if (!prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else if (paramUtilizaLocal) {
            pui.setCodLocalOrig(getLocal(BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, cabVO, false, params.seqNota));
        }

        pui.setControle(params.controle);
        // TIPCONTEST N always gets a blank control; otherwise an empty control may repeat the
        // note's last control for lot-controlled products.
        if ("N".equals(prodVO.asString("TIPCONTEST"))) {
            pui.setControle(" ");
        } else if (pui.getControle() == null && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(prodVO.asString("TIPCONTEST"))) {
            pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
        }

        // USOPROD depends on product, company, movement type and whether the item is raw material.
        pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), params.fMP));

        //Obtém a empresa, o local e o controle usados na busca do custo
        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());


        boolean considerarPromocao = true;


        //zera os valores da pui
        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        pui.setVlrUnit(BigDecimalUtil.ZERO_VALUE);
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);

        pui.setPercDesc(BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        //Recupera o ultimo custo adquirido para a tipmov da top
        if ("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1) {
            // Last cost is fetched only for TIPMOV J, Q, L, P, V, D or T, and rounded to 4
            // decimals when the connection dialect code is 1. Other movements get cost 0.
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());

            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
                custo = BigDecimalUtil.getRounded(custo, 4);
            }

            pui.setCusto(custo);
        } else {
            pui.setCusto(BigDecimal.ZERO);
        }
        pui.setDecQtd(prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(prodVO.asString("MARCA"));
        pui.setNCM(prodVO.asString("NCM"));

        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");

        // USARPRECOCUSTO N means the operation type does not price, unless forcarCalcPreco is set.
        if (!params.forcarCalcPreco && "N".equals(topUSARPRECOCUSTO)) { //Não usa preço
            return pui;
        }
        // With price per location, a location-using product without a location gets no price yet.
        if (paramPrecoPorLocal && prodVO.asBoolean("USALOCAL") && BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()).intValue() == 0) {
            return pui;
        }
        // With price per control, only lot (L) products without control return here, because
        // getExcLoteContPreco is true only for L when the exclusion parameter is off.
        if (paramPrecoPorControle && "N-E".indexOf(prodVO.asString("TIPCONTEST")) == -1
                && pui.getControle() == null && getExcLoteContPreco(prodVO.asString("TIPCONTEST"))) {
            return pui;
        }
        //A partir deste ponto o produto usa preço

        boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;
        // buscarCusto, set just above, selects cost pricing for USARPRECOCUSTO R, E, G, M, V, L, Z
        // or S. resolveValorUnit goes false once the supplier procedure has supplied a price.
        boolean resolveValorUnit = true;
        // Purchases under a listed operation type take the price from the stored procedure. A
        // non-empty result skips the whole unit-price resolution below.
        if (ehCompra && !paramTOPsCompraCustoFornecedor.isEmpty() && paramTOPsCompraCustoFornecedor.contains(topVO.asBigDecimal("CODTIPOPER"))) {
            BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, prodVO.asBigDecimal("CODPROD"), pui.getControle());
            if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                pui.setVlrUnit(precoDoFornecedor);
                resolveValorUnit = false;
            }
        }

        // Chooses whether negotiation interest applies before or after the promotional discount;
        // the "after" case is handled near the end.
        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
        BigDecimal vlrUnitSemTxTpv = null;
        if (resolveValorUnit) {
            //Determina a quantidade de casas decimais após a virgula
            int decimais = 2;
            // Purchases use the global price decimals; other movements use the product's DECVLR.
            if (ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = prodVO.asInt("DECVLR");
            }

            //Verifica a tabela de preço alternativa
            if (paramUSATABALTERN && "S".equals(topVO.asString("USATABALTEMP"))) {
                //Recupera a tabela de preço contida no cadastro da empresa
                DynamicVO empVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] {cabVO.asBigDecimal("CODEMP")}));
                // The company's alternative table, when set, is placed in the session for the
                // price lookup, and cost pricing is turned off so the table price is used.
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    //Coloca a tabela de preço selecionada na sessão para que ela seja utilizada na busca do preço.
                    JapeSession.putProperty("usa.tabela.preco.alternativa", empVO.asBigDecimal("CODTABALT"));
                    buscarCusto = false;
                }
            }

            // Cost pricing: the chosen cost field, rounded to decimais, becomes VLRUNIT. When
            // interest applies before promotion and the tax-in-cost parameter is on,
            // vlrUnitSemTxTpv keeps the pre-interest value for the promotion step. VLRCUS ends
            // equal to the final unit price.
            if (!usaTabelaEspecial() && buscarCusto) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                if (!aplicarTxJurosAposDescontoPromocional && pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {
                    vlrUnitSemTxTpv = pui.getVlrUnit();
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {//Precifica pela moeda do contrato
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimal("Contrato.CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrMoeda), prodVO.asInt("DECVLR")));
            } else { // Recupera o preço da tabela de preço
                // Purchase CR table: the first table for the header's partner and cost center, in
                // the version valid today. Its code is written back into params.codTab.
                if (usaTabelaPorFornecedorCR) {
                    Collection tabelas = dwfEntityFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?",
                                    new Object[] {cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCENCUS")}));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = ((DynamicVO) tabelas.iterator().next());
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    // An operation-type table, when one is configured for this company, project
                    // and product-or-service kind, replaces params.codTab.
                    if (usaTabelaPorTOP) {
                        PrecificadorTopHelper precificadorTop = new PrecificadorTopHelper(topVO.asBigDecimal("CODTIPOPER"));
                        precificadorTop.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                        precificadorTop.setCodProj(cabVO.asBigDecimal("CODPROJ"));
                        if ("S".equals(prodVO.asString("USOPROD"))) {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.SERVICO);
                        } else {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.PRODUTO);
                        }
                        BigDecimal codTabTOP = precificadorTop.getTabelaPrecoPelaTop();
                        params.codTab = codTabTOP == null ? params.codTab : codTabTOP;
                    }

                    // Without a table code, the price comes from the contextual lookup with the
                    // note's date; with one, it comes from that table's version valid today.
                    // Currency operations store the price in the currency field instead of
                    // VLRUNIT.
                    if (params.codTab == null) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"),
                                cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), tpvVO.asBigDecimal("CODTIPVENDA"),
                                params.codProd, pui.getCodLocalOrig(), cabVO.asTimestamp("DTNEG"), pui.getControle(),
                                topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {//Pega o valor da tabela informada
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                // Verificações para desmembrar o IPI da tabela de preço.
                boolean temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO);
                boolean temStEmbutido = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))
                        && parcVO.asBoolean("RETSTVENDA") && ImpostosHelpper.temICMS(cabVO, params.codProd);

                // An IPI-embedded table price is divided by 1 + rate and rounded to 2 decimals:
                // 110.00 at 10% gives 100.00. This is skipped when ST is also embedded, and a
                // missing IPI rate row leaves the price as is.
                if (temIpiEmbutido && !temStEmbutido) {
                    try {
                        DynamicVO aliquotaIPIVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
                                new Object[] {prodVO.asBigDecimal("CODIPI")}));

                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(CentralItemNota.BIGD_100, CentralItemNota.mathCtx)), CentralItemNota.mathCtx), 2));
                    } catch (FinderException ignored) {
                    }
                }

                // The FOB reduction runs on the IPI-free table price.
                aplicarReducaoPrecoFOB(pui);

                // A price-only request stops here, before ST removal, dynamic pricing and
                // promotions.
                if (params.buscarApenasPreco) {
                    return pui;
                }

                // Verificação para desmembrar o valor de ICMS-ST da tabela de preço.
                if (temStEmbutido) {
                    // Embedded ST is removed by running a non-persisting tax calculation on a
                    // one-unit item whose total equals the unit price, then taking its ST-free
                    // unit value.
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.setAtualizaImpostos(false);
                    impostosHelpper.setCalcularTudo(false);

                    ItemNotaVO itemVO = ((ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota"))
                            .wrapInterface(ItemNotaVO.class));
                    itemVO.setNUNOTA(params.nuNota);
                    itemVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
                    itemVO.setCODPROD(params.codProd);
                    itemVO.setVLRUNIT(pui.getVlrUnit());
                    itemVO.setVLRTOT(pui.getVlrUnit());
                    itemVO.setQTDNEG(BigDecimal.ONE);

                    ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);

                    if (valoresSt != null) {
                        pui.setVlrUnit(valoresSt.vlrUnit);
                    }
                }

                // Rotina de preço dinâmico
                calcularPrecoDinamico(pui, params);

                // Only table-priced or component-priced items get rounding, interest, the
                // promotional cap and VLRCUS here; a component price wins over the table price.
                if (pui.getNuTab() != null || (params.precoAbaComponentes != null && params.precoAbaComponentes.doubleValue() > 0)) {
                    if (params.precoAbaComponentes != null && params.precoAbaComponentes.doubleValue() > 0) {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, prodVO.asInt("DECVLR")));
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
                    }

                    if (!aplicarTxJurosAposDescontoPromocional && considerarPromocao && pui.getVlrUnit().doubleValue() > 0) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();
                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
                    }

                    // For promotional products outside purchases, a discount above DESCMAX
                    // (compared at 3 decimals) is cut to DESCMAX, unless the negotiation type has
                    // a special rate for the product.
                    if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && prodVO.asBoolean("PROMOCAO")
                            && BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue()) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0) {
                            pui.setPercDesc(BigDecimalUtil.getValueOrZero(prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    // VLRCUS is captured before the partner/company formula, so it keeps the
                    // table-plus-interest price while VLRUNIT may still change.
                    pui.setVlrCus(pui.getVlrUnit());

                    // Aplica a fórmula de preço do parceiro e/ou empresa quando não é compra
                    if (this.paramTipoTabela == 9 && !ehCompra) {
                        int decVlr = prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
                        if (precoParceiroEmpresa != null) {
                            pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                        }
                    }

                }

                // A zero price in a sale does not throw; it sets status 2 and a message on the
                // service context. This is skipped when the note accepts zero prices, the kit sums
                // component prices, a currency price exists, validation was waived, or control is
                // still missing under control pricing.
                if (!ComercialUtils.aceitaVlrUnitZero(cabVO)) {
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0 && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());

                        // Verifica se está vendendo em moeda
                        boolean temPrecoMoeda = "S".equals(topVO.asString("OPERCOMMOEDA")) && BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0;

                        boolean isValidarPrecoZeroPorControle = paramPrecoPorControle && pui.getControle() == null;

                        if (!isSomaPrecoComponenteAoKit && !params.ignorarValidacaoPrecoZero && !temPrecoMoeda && !isValidarPrecoZeroPorControle) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            // Without a service context, the warning is dropped.
                            if (ctx != null) {
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format(
                                        "A tabela contextualizada foi a tabela %s.\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.",
                                        this.paramTipoTabela, prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }
            }
        }

        // aplica o desconto promocional do tipo de negociação
        if (considerarPromocao && !buscarCusto) {
                // Quando a quantidade do produto já foi preenchida antes de ter escolhido o produto
                // tem que ser usada a quantidade específica para o cálculo dos descontos promocionais
                if (params.qtdNeg != null && (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO)) == 0) {
                    // A quantity typed before the product is used here so quantity-based
                    // promotions see it.
                    pui.setQtdNeg(params.qtdNeg);
                }
                // vlrUnitSemTxTpv is null unless interest was applied before this step.
                ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, cabVO.asBigDecimal("CODPARC"),
                        cabVO.asBigDecimal("CODEMP"), cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv);
        }
        // Deferred negotiation interest, applied after the promotion on the same two price paths
        // as above.
        if (aplicarTxJurosAposDescontoPromocional && resolveValorUnit) {
            if (!usaTabelaEspecial() && buscarCusto) {
                if (pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if (!usaVlrMoedaContratoComoValorUnitario() && pui.getNuTab() != null && considerarPromocao
                    && pui.getVlrUnit().doubleValue() > 0) {
                ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
            }
        }

        // Flex base price computed from the final unit price and discount.
        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(this.descFOB);
        contaFlex.calculaPrecoBaseFlex();

        // Standard-unit quantity and value, taken before any alternative-unit conversion.
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());

        // The alternative-unit step runs for screen calls or when
        // aplicarDescontoUnidadesAlternativas is set.
        if (params.chamadoPelaTela || isAplicarDescontoUnidadesAlternativas()) {
            // Verifica se há alguma unidades alternativa para o produto para atualizar o valor unitário.
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"),
                    pui.getCodVol(), pui.getControle(), false, cabVO.asString("TIPMOV"));

            if (uniAltVO != null) {
                // With unit-price-by-alternative-unit on, only VLRCUS is multiplied and VLRUNIT is
                // reset to it, dropping any interest or promotion applied to VLRUNIT. Otherwise
                // unit, base price and cost are each multiplied. A unit of 2.00 with MULTIPVLR 12
                // gives 24.00, rounded to paramDecVlrVolAlt.
                if (uniAltVO.asDouble("MULTIPVLR") != 1) {//Se a multiplicação do valor é 1 não multiplica
                    if (this.paramPrecoUnidAlt) {
                        pui.setVlrCus(
                                BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                        this.paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                this.paramDecVlrVolAlt));
                        pui.setPrecoBase(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pui.getPrecoBase()).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), CentralItemNota.mathCtx),
                                this.paramDecVlrVolAlt));
                        pui.setVlrCus(
                                BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                        this.paramDecVlrVolAlt));
                    }
                }

                // VLRUNIDPAD takes the multiplied value before any screen conversion below.
                pui.setVlrUnidPad(pui.getVlrUnit());
                //Verifica se a chamada partiu da tela.
                if (params.chamadoPelaTela) {
                    // Screen calls with a unit QUANTIDADE other than 1 convert a positive quantity
                    // and the unit value to the alternative unit.
                    if (uniAltVO.asDouble("QUANTIDADE") != 1.0) {
                        if (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).doubleValue() > 0) {
                            pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                        }

                        pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                    }
                }
            }
        }
        // o local e o controle de destino recebem os de origem
        pui.setCodLocalDest(pui.getCodLocalOrig());
        // Destination location and control copy the origin ones.
        pui.setControleDest(pui.getControle());

        // A product missing at this point leaves COMPLDESC unset instead of failing.
        try {
        	DynamicVO proVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {params.codProd}));
        	pui.setComplDesc(proVO.asString("COMPLDESC"));
        }catch(FinderException fe){	
        }

        return pui;
    }

	/**
	 * True without a special table when USARPRECOCUSTO is D, TIPMOV is 8 or N and the header has a
	 * contract number, e.g. TIPMOV N with NUMCONTRATO 15.
	 */
	private boolean usaVlrMoedaContratoComoValorUnitario() {
		if(!usaTabelaEspecial() && "D".equals(topVO.asString("USARPRECOCUSTO")) && "8-N".indexOf(topVO.asString("TIPMOV")) > -1 && cabVO.asInt("NUMCONTRATO") != 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * True when either per-note special table source is active.
	 */
	private boolean usaTabelaEspecial() {
		if(this.usaTabelaPorFornecedorCR || this.usaTabelaPorTOP) {
			return true;
		}
		
		return false;
	}

	/**
	 * True only for lot control (L) while the parameter that excludes lots from price-per-control
	 * is off.
	 */
	private boolean getExcLoteContPreco(String tipContest) {
		if(!this.paramExcluiUtilizaControle && "L".equals(tipContest)) {
    		return true;
    	}
		
		return false;
	}

	/**
	 * Realiza a chamada da procedure STP_SW_PRECO_FORNECEDOR e retornar o valor 
	 * do preço.
	 * 
	 * @param nuNota NUNOTA para chamada da procedure
	 * @param codProd CODPROD para chamada da procedure
	 * @param controle CONTROLE para chamada da procedure
	 * @return Retorna o valor do preço já calculado.
	 * @throws Exception Caso ocorra algum erro de acesso a base de dados.
	 */
	private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) 
 			throws Exception{
		
 		JdbcWrapper jdbc = null;
 		try{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened before the connection is taken, and closed in the finally
			// block.
			jdbc.openSession();
			Connection conn = jdbc.getConnection();

 			ProcedureCaller procedureCaller = new ProcedureCaller("STP_SW_PRECO_FORNECEDOR");
 			procedureCaller.addInputParameter(nuNota);
 			procedureCaller.addInputParameter(codProd);
 			procedureCaller.addInputParameter(controle);
 			procedureCaller.addOutputParameter(6, "P_PRECO");

			procedureCaller.execute(conn);
				
			return procedureCaller.resultAsBigDecimal("P_PRECO");

 		} finally {
 			JdbcWrapper.closeSession(jdbc);
 		}
			
	}

	/**
	 * Verifica se utiliza Simulação de Formas de Pagamento para posicionar a Properties 
	 * Taxa.juro.varios.tipos.negociacao com os dados informados no cabecalho para 
	 * ser utilizada na chamada do método para cálcular o valor da negociação para varios 
	 * tipos de negociação.
	 * 
	 * @throws Exception Caso ocorra algum erro durante o processo.
	 */
	private void posicionaTaxaSimulacao() throws Exception {
		
		if(paramUsaSimulacaoFormasPagamento) {			
			BigDecimal taxa = (BigDecimal) JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");
			
			// A rate already in the session is reused. Only a positive computed rate is stored, so
			// a zero rate is recomputed on each call.
			if(taxa == null) {
				
				taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPVENDA"));
				
				if(taxa.doubleValue() > 0) {
					JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
				}
			}
		}
	}

	public boolean isValidarQtdEntrege() {
		return this.validarQtdEntrege;
	}

	/**
	 * Método utilizado para forçar o recálculo dos impostos.
	 */
	public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception { 
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object [] {cabVO.asBigDecimal("NUNOTA")}));

		// Nothing is done without items, for CALCICMS A, or for CALCICMS G while the header status
		// is not L.
		if(itens.isEmpty() || "A".equals(this.topVO.asString("CALCICMS"))) {
			return;
		}
		
		if("G".equals(this.topVO.asString("CALCICMS")) && !"L".equals(this.cabVO.asString("STATUSNOTA"))) {
			return;
		}
		

		for(Iterator<?> ite = itens.iterator(); ite.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();

			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			limpaImpostos(itemVO);
			 
			itemEntity.setValueObject((EntityVO) itemVO);
		}
			
		// The tax fields of every item are cleared and written back first; then the helper
		// recalculates ICMS against the previous header.
		getImpostosHelpper().recalculoICMS(cabVO, oldCabVO);		

	}

    /**
     * Options for reinicializaVlrUnit. campoAlterado matters only when it is PERCDESCFOB, which
     * keeps discounts from being zeroed.
     */
    private static class ParamsReinicializacaoProduto {
        private DynamicVO itemNotaVO;
        private BigDecimal nuNota;
        private boolean calculaICMS;
        private boolean recalculaDesconto;
        private String campoAlterado;
    }

    /**
     * Rederives the fields of itemVO that depend on campoAlterado, with valorAnterior as the
     * field's previous text. Header and product are positioned first, and invoiced items are
     * refused. Every branch ends with VLRTOTLIQ = VLRTOT - VLRDESC and VLRUNITLIQ = VLRTOTLIQ /
     * QTDNEG, or 0 when QTDNEG is 0.
     */
    public void recalcularValores(String campoAlterado, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota) throws Exception {

        inicializaNota(nuNota, itemVO.asBigDecimal("CODPROD"));

        // Blocks edits on an item with delivered quantity. The edit is allowed only when the note
        // permits editing partially invoiced items, or when the no-financial parameter is on and
        // the operation type has ATUALFIN 0.
        if (validarQtdEntrege && itemVO.asDouble("QTDENTREGUE") != 0
                && !ItemFaturadoHelper.alteraItemFatParcial(nuNota)
                && (!paramPodeAlterarSemFin || topVO.asInt("ATUALFIN") != 0)) {
            throw new Exception("Este produto j\u00e1 foi faturado, veja 'Qtde Entregue'. N\u00e3o pode ser alterado.");
        }

        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

        // The alternative unit matters only when the item's unit differs from the standard one and
        // a registered alternative exists.
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
        boolean volumeAlternativo = !volumeIgual && (volAltVO != null);

        // Typed total: VLRUNIT = VLRTOT / QTDNEG, e.g. 100 / 3 = 33.33 with 2 decimals. Taxes are
        // then cleared and discount and bonus recomputed from it.
        if ("VLRTOT".equals(campoAlterado)) {
            if (itemVO.asDouble("QTDNEG") == 0)
                throw new Exception("Informe a quantidade primeiro.");
            if (ehCompra)
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), ComercialUtils.getDecimaisPrecoGlobal()));
            else
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)));
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            recalculaValorDescontoBonificacao(itemVO);
        } else if ("QTDNEG".equals(campoAlterado)) {
            // Se o campo QTDNEG foi o campo que dispara a atualizacao
            recalcularPrecoDinamico(itemVO, volAltVO,volumeAlternativo);
            // Quantity change: the dynamic price is redone just above. Here the header and the
            // first negotiation-type row for its code are read from the database. Promotions,
            // volume, standard-unit quantity, total and base price follow.
            DynamicVO tgfCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?",
                    new Object[]{tgfCabVO.asBigDecimal("CODTIPVENDA")}));

            if (tgfTpv.isEmpty()) {
                throw new PersistenceException("Tipo de negocia\u00e7\u00e3o n\u00e3o existente");
            }

            DynamicVO tgfTpvVO = tgfTpv.iterator().next();

            // Aplicar descontos do Notex
            if (NotexUtils.temNotex(tgfCabVO)) {
                NotexUtils.aplicarDescNotexPrecoBase(tgfCabVO, itemVO, false, true);
            }

            // Verifica desconto por promocao
            if (tgfTpvVO.asString("DESCPROM") != null && ("D-Q".indexOf(tgfTpvVO.asString("DESCPROM")) > -1)) {
                // Promotions are checked only for DESCPROM D or Q. The quantity is converted to
                // the standard unit when the item asks for central calculation on an alternative
                // unit.
                ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
                params.data = tgfCabVO.asTimestamp("DTNEG");
                params.codEmp = tgfCabVO.asBigDecimal("CODEMP");
                params.codProd = itemVO.asBigDecimal("CODPROD");
                params.codParc = tgfCabVO.asBigDecimal("CODPARC");
                params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
                params.finalidade = 1;
                params.tpvVO = tgfTpvVO;
                if (volumeAlternativo
                        && itemVO.containsProperty("CALCULAVALORESCENTRAL")
                        && itemVO.asBoolean("CALCULAVALORESCENTRAL")) {
                    // Quantidade convertida para a unidade padrao do produto
                    params.qtdNeg = UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO);
                } else {
                    params.qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
                }

                params.itemVO = itemVO;
                params.nuNota = nuNota;
                params.codVend = tgfCabVO.asBigDecimal("CODVEND");

                // Table-number supplier for the promotion lookup: the item's NUTAB when positive,
                // else a fresh inicializaProduto, which repositions note and product on this
                // instance.
                params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
                    @Override
                    public BigDecimal getNuTab() throws Exception {
                        if (itemVO.asInt("NUTAB") > 0) {
                            return itemVO.asBigDecimal("NUTAB");
                        }

                        //Tem que atualizar o NUTAB para o itemVO vir devidamente
                        //configurado.
                        ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"),
                                itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
                        return BigDecimalUtil.getValueOrZero(pui.getNuTab());
                    }
                };

                ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
                // Quantity promotion. Type 1 is a percentage; on the standard unit with no
                // previous promotional percentage, VLRUNIT first returns to VLRCUS. Other types
                // are prices: VLRUNIT becomes the lower of promotion value and PRECOBASE, so
                // PRECOBASE 10 with promotion 9 gives 9, and promotion 12 gives 10.
                if (dp.isDescontoPorQuantidade()) {
                    // desconto
                    if (dp.getTipo() == 1) {
                        if (!volumeAlternativo) {
                            BigDecimal vlrTabela = itemVO.asBigDecimal("VLRCUS");
                            if ((vlrTabela != null)
                                    && (itemVO.asBigDecimalOrZero("PERCDESCTGFDES").compareTo(BigDecimal.ZERO) == 0)) {
                                // Retorna ao preco de tabela
                                itemVO.setProperty("VLRUNIT", vlrTabela);
                            }
                        }
                        itemVO.setProperty("PERCDESC", dp.valor);
                        itemVO.setProperty("PERCDESCTGFDES", dp.valor);
                    }
                    // valor
                    else {
                        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                        itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                        if (dp.getValor().compareTo((BigDecimal) itemVO.getProperty("PRECOBASE")) > -1) {
                            itemVO.setProperty("VLRUNIT", itemVO.getProperty("PRECOBASE"));
                        } else {
                            itemVO.setProperty("VLRUNIT", dp.getValor());
                        }
                    }

                    // The promotion number is recorded, and the flex base price is recomputed for
                    // the new price.
                    itemVO.setProperty("NUPROMOCAO", dp.nuPromocao);

                    // Informacoes que serao utilizadas para calcular o preco base da ContaCorrenteFlex
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));

                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                    pui.setNuTab(itemVO.asBigDecimal("NUTAB"));

                    // The FOB flag here comes straight from the parameter, not from descFOB.
                    ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
                    ccFlexHelp.setCabecalhoNota(cabVO);
                    ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();
                    itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                }
            }
            // Volume is quantity times the product's M3 on the standard unit, or times the
            // alternative unit's M3.
            if (volumeIgual) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            } else if (volAltVO != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(volAltVO.asBigDecimalOrZero("M3")));
            }

            if (volumeAlternativo) {
                itemVO.setProperty("QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
            } else {
                itemVO.setProperty("QTDUNIDPAD", itemVO.asBigDecimalOrZero("QTDNEG"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            // PRECOBASE = (VLRTOT - round(VLRTOT × PERCDESCBASE / 100, 2)) / QTDUNIDPAD; 200 at 5%
            // over 10 units gives (200 - 10) / 10 = 19.
            if (isRecalcularPrecoBase(itemVO)) {
                BigDecimal precoBase = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE")) / 100., 2)).divide(itemVO.asBigDecimal("QTDUNIDPAD"), mathCtx);
                itemVO.setProperty("PRECOBASE", precoBase);
            }
        } else if ("VLRUNITLIQ".equals(campoAlterado) || "VLRUNITLIQMOE".equals(campoAlterado)) {
            BigDecimal valor;
            BigDecimal vlrDesc;
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if (StringUtils.getEmptyAsNull("VLRUNITLIQ") == null) {
                throw new Exception("Valor n\u00e3o foi informado.");
            }
            if ((itemVO.getProperty("CODPROD") != null) && (itemVO.asString("CODVOL") != null)) {
                if (ehCompra) {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), paramDecPreco);
                } else {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo));
                }
            } else {
                valor = itemVO.asBigDecimal("VLRUNITLIQ");
            }
            vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2), mathCtx);
            if ((ehCupomFiscal) && (vlrDesc.doubleValue() < 0.0D)) {
                throw new Exception("TOP de Cupon Fiscal n\u00e3o pode ter Desconto negativo.");
            }
            // Acts when the price changed, or when ICMS-embedded pricing is on, which may raise
            // VLRUNIT itself.
            if ((valor.doubleValue() != vlrAnterior.doubleValue()) || (calcPrecoICMS)) {
                if (calcPrecoICMS) {
                    DynamicVO parcEmpVO = null;
                    try {
                        parcEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{cabVO.getProperty("CODEMP"), cabVO.getProperty("CODPARC")});
                    } catch (FinderException e) {
                    }

                    // Embedded ICMS price. Conditions: the partner/company index is nonzero,
                    // CALCICMS is neither B nor A, the product has ICMS for the company, and the
                    // partner's ICMS group hits an E restriction of the rate. Then VLRUNIT = net
                    // price × (1 + index/100), e.g. 50 at 12 gives 56.00, and the discount is
                    // measured against the new total.
                    if ((parcEmpVO != null) && (parcEmpVO.asDouble("INDPRECOEMBUT") != 0.0D)) {
                        BigDecimal precoEmbut = BigDecimal.ZERO;
                        if ((!"B".equals(topVO.asString("CALCICMS"))) && (!"A".equals(topVO.asString("CALCICMS")))) {
                            if ("S".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
                                DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

                                impostosHelpper = getImpostosHelpper();

                                if ("S".equals(empVO.asString("CALCICMS"))) {
                                    ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
                                    ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                                    ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
                                    ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
                                    ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
                                    ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
                                    ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
                                    ctxAliq.setCodProd(itemVO.asBigDecimal("CODPROD"));
                                    ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
                                    ctxAliq.setCodFinalidadeOperacao(itemVO.asBigDecimal("NUFOP"));

                                    // The rate is opened only when the company computes ICMS; the
                                    // restriction test below reads the helper's rate info either
                                    // way.
                                    impostosHelpper.abreAliquota(ctxAliq);
                                }

                                BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"));
                                // Preco embutido somente quando o grupo de ICMS do parceiro esta na restricao "E" da aliquota
                                if (("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao) == 0)) || ("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao2) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao2) == 0))) {
                                    precoEmbut = parcEmpVO.asBigDecimalOrZero("INDPRECOEMBUT");
                                }

                                impostosHelpper.reinicializaAliquota();
                            }
                        }

                        if (precoEmbut.doubleValue() != 0.0D) {
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valor.multiply(BigDecimal.ONE.add(precoEmbut.divide(BigDecimal.valueOf(100L), mathCtx))), getCasasDecimais(volumeAlternativo)));
                            if (volumeAlternativo) {
                                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                            } else {
                                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                            }
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                            vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2));
                        }
                    }
                }

                // A zero ICMS base becomes null when the previous value was empty, unless CALCICMS
                // is B.
                if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrAnterior.doubleValue() == 0.0D)) {
                    itemVO.setProperty("BASEICMS", null);
                }
                // VLRDESC rounding: untouched when there is no product, purchase price decimals
                // for purchases, otherwise 2 decimals or the unit decimals depending on the
                // parameter.
                if (itemVO.getProperty("CODPROD") == null) {
                    itemVO.setProperty("VLRDESC", vlrDesc);
                } else if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, paramDecPreco));
                } else {
                    int precisao;
                    if(paramArredondaDesconto2CasasDecimais)
                        precisao = 2;
                    else
                        precisao = getCasasDecimais(volumeAlternativo);
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, precisao));
                }

                // PERCDESC = VLRDESC / discount base × 100, rounded to 2; skipped when the base is
                // zero.
                BigDecimal valorTotalDesconto = getValorTotalParaDesconto(itemVO);
                if ((valorTotalDesconto != null) && (valorTotalDesconto.doubleValue() != 0.0D)) {
                    BigDecimal valorDesconto = itemVO.asBigDecimalOrZero("VLRDESC");
                    BigDecimal percentualDesconto = valorDesconto.divide(valorTotalDesconto, mathCtx).multiply(BIGD_100);
                    percentualDesconto = BigDecimalUtil.getRounded(percentualDesconto, 2);
                    itemVO.setProperty("PERCDESC", percentualDesconto);
                }
                limpaImpostos(itemVO);
            }
        } else if ("PERCDESC".equals(campoAlterado)) {
            if (ehCompra)
                itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PERCDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
            // Taxes are cleared before VLRDESC is recomputed, so unless CALCICMS is B the discount
            // base sees VLRIPI and VLRSUBST at zero.
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            limparDescontoDigitadoItemPromocao(itemVO);
        } else if ("VLRDESC".equals(campoAlterado)|| "VLRDESCMOE".equals(campoAlterado)) {
            if (itemVO.asDouble("VLRDESC") == 0.0D) {
                itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            } else {
                if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                else if(paramArredondaDesconto2CasasDecimais) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
                } else {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), getCasasDecimais(volumeAlternativo)));
                }
                BigDecimal totalParaDesc = getValorTotalParaDesconto(itemVO);
                if (totalParaDesc.doubleValue() != 0.0D) {
                    itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100), 2));
                }
            }
            limparDescontoDigitadoItemPromocao(itemVO);
            limpaImpostos(itemVO);
        } else if ("VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf(campoAlterado) > -1) {
            if (ehCompra)
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), ComercialUtils.getDecimaisPrecoGlobal()));
            else
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), getCasasDecimais(volumeAlternativo)));
            if (volumeAlternativo) {
                if (!campoAlterado.equals("VLRUNIT") && !campoAlterado.equals("VLRUNITMOE")) {
                    itemVO.setProperty("VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero("VLRUNIDPAD"), volAltVO));
                } else {
                    itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                }
            } else if (!"VLRUNIT".equals(campoAlterado) && !"VLRUNITMOE".equals(campoAlterado)) {
                itemVO.setProperty("VLRUNIT", itemVO.asBigDecimalOrZero("VLRUNIDPAD"));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            // Throws when the block-below-table parameter is on and the unit price is under the
            // table price.
            validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);

            double vlrUnitAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? 0.0D : BigDecimalUtil.valueOf(valorAnterior).doubleValue();
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrUnitAnterior == 0.0D)) {
                itemVO.setProperty("BASEICMS", null);
            }
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
            }
        } else if ("AD_PRECO".equals(campoAlterado)) {
            // AD_PRECO edit: the price is rounded and, for alternative units, converted to the
            // standard unit. It then passes through the partner/company formula into VLRUNIT, is
            // totalled without discount recalculation, and is converted back.
            BigDecimal vlrUnit;
            if (ehCompra)
                itemVO.setProperty("AD_PRECO", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), ComercialUtils.getDecimaisPrecoGlobal()));
            else {
                itemVO.setProperty("AD_PRECO", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), getCasasDecimais(volumeAlternativo)));
            }
            ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
            conversor.configurarPeloItemVO(itemVO);
            if(volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO"}, true);
            }
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrUnit(itemVO.asBigDecimal("AD_PRECO"));
            vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
            if (vlrUnit != null) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getCasasDecimais(volumeAlternativo)));
            }
            calcularValorTotal(false, itemVO, false, volumeAlternativo);
            if(volumeAlternativo){
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO", "VLRUNIT"}, false);
            }

            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrAnterior.doubleValue() == 0.0D)) {
                itemVO.setProperty("BASEICMS", null);
            }
            limpaImpostos(itemVO);
        } else if ("CODVEND".equals(campoAlterado)) {
            // Seller, partner, company and negotiation-type changes reprice the item through
            // reinicializaVlrUnit. Seller and negotiation type also recompute ICMS, and
            // negotiation type recomputes discounts too.
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODPARC".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, false);
        } else if ("CODEMP".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, false);
            // A company change fills an empty origin location with the company's LOCALPAD, unless
            // the operation type suggests the partner's location. An item company of 0 means the
            // header's company.
            if ((itemVO.asInt("CODLOCALORIG") == 0) && (!"S".equals(topVO.asString("SUGERELOCALPARC")))) {
                if (itemVO.asInt("CODEMP") == 0) {
                    DynamicVO empVO = cabVO.asDymamicVO("Empresa");
                    DynamicVO empFinVO = empVO.asDymamicVO("EmpresaFinanceiro");
                    itemVO.setProperty("CODLOCALORIG", empFinVO.asBigDecimalOrZero("LOCALPAD"));
                } else {
                    DynamicVO empFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{itemVO.asBigDecimal("CODEMP")});
                    itemVO.setProperty("CODLOCALORIG", empFinVO.asBigDecimalOrZero("LOCALPAD"));
                }
            }
        } else if ("CODTIPVENDA".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        } else if ("CODVOL".equals(campoAlterado)) {
            // Unit change. With unit-price-by-alternative-unit on, the item is repriced and VLRCUS
            // and VLRUNIT are multiplied by MULTIPVLR. Otherwise, products without dimensions are
            // repriced and restored from VLRCUS below, and products with dimensions keep their
            // price.
            boolean refazerVlrUnit = false;
            if (paramPrecoUnidAlt) {
                inicializarPUI(itemVO, nuNota);
                refazerVlrUnit = false;
                if ((volumeAlternativo) && (volAltVO.asDouble("MULTIPVLR") != 1.0D)) {
                    itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRCUS") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));
                    itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));

                    calcularValorTotal(true, itemVO, false, volumeAlternativo);
                } else {
                    limpaImpostos(itemVO);
                }
            } else if (!informarDimensoes()) {
                inicializarPUI(itemVO, nuNota);
                refazerVlrUnit = true;
            }
            // Restores the price from VLRCUS. Alternative units multiply cost, unit and base by
            // MULTIPVLR; the standard unit takes VLRCUS back and derives PRECOBASE, e.g. 10.00
            // with PERCDESCBASE 5 gives 9.50.
            if (refazerVlrUnit) {
                if (itemVO.asDouble("VLRCUS") != 0.0D) {
                    if (volumeAlternativo) {
                        if (volAltVO.asDouble("MULTIPVLR") != 1.0D) {
                            itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRCUS") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));
                            itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
                            itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));

                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        }
                    } else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRUNIT", itemVO.getProperty("VLRCUS"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        // Preco Base
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D) {
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("PERCDESCBASE") / 100., 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else {
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }
                    }
                }
            }
            // The unit price is converted from the item's unit to the standard unit.
            if (volumeAlternativo) {
                BigDecimal vlrUnit;
                vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), prodVO.asString("CODVOL"));
                itemVO.setProperty("VLRUNIT", vlrUnit);
            }
            // Converts the quantity from the previous unit (valorAnterior) to the standard unit,
            // then tests the round trip through the new unit at VOA decimals. If it does not
            // return the same value at 6 decimals, quantity and total are zeroed. With QUANTIDADE
            // 12 in multiply mode and 4 decimals, 10 gives 0.8333 × 12 = 9.9996, so it is zeroed.
            if ((itemVO.asDouble("QTDNEG") != 0.0D) && (volumeAlternativo) && (volAltVO.asDouble("QUANTIDADE") != 1.0D)) {
                // Recuperacao da quantidade do volume padrao
                BigDecimal qtdVolPadrao = null;

                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, prodVO.asString("CODVOL")));
                if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) //Divide
                {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx);
                } else {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).multiply(volAltVO.asBigDecimal("QUANTIDADE"));
                }

                // Se o volume do trajeto inverso for diferente zera os campos quando o multiplicador for diferente de 1
                if (BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6)) {
                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
                } else {
                    // A clean round trip converts the standard quantity to the new alternative
                    // unit.
                    itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
                }
            } else if (!volumeAlternativo) {
                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, itemVO.asString("CODVOL")));
            }
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);

            // Volume uses the product's M3 when set; for an alternative unit without it, the
            // result is zero.
            if (prodVO.getProperty("M3") != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimal("M3")));
            } else if (volumeAlternativo) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            }
        } else if ("VLRICMS".equals(campoAlterado)) {
            // Keeps BASE × ALIQ / 100 = VLR at 2 decimals by moving the rate: base 200 and value
            // 36 give ALIQICMS 18.00. A value already consistent with the rate leaves the rate
            // alone, and a zero value or zero base zeroes the rate.
            if ((itemVO.asDouble("VLRICMS") != 0.0D) && (itemVO.asDouble("BASEICMS") != 0.0D)) {
                if (itemVO.asDouble("ALIQICMS") == 0.0D) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0D, 2) != itemVO.asDouble("VLRICMS")) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
                }
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
        } else if ("ALIQICMS".equals(campoAlterado)) {
            // A rate change moves the value: base 200 at rate 18 gives VLRICMS 36.00. A zero rate
            // or zero base zeroes the value.
            if ((itemVO.asDouble("ALIQICMS") != 0.0D) && (itemVO.asDouble("BASEICMS") != 0.0D)) {
                if (itemVO.asDouble("VLRICMS") == 0.0D) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0D, 2) != itemVO.asDouble("VLRICMS")) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
                }
            } else {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            }
        } else if ("BASEICMS".equals(campoAlterado)) {
            // Base change: a nonzero rate wins and the value follows; with only a value, the rate
            // follows; with neither, both are zeroed.
            if ((itemVO.asDouble("ALIQICMS") == 0.0D) && (itemVO.asDouble("VLRICMS") == 0.0D)) {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQICMS") != 0.0D) {
                itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
            } else if (itemVO.asDouble("VLRICMS") != 0.0D) {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
            }
        } else if ("VLRIPI".equals(campoAlterado)) {
            // Same value/rate/base rules as for ICMS, applied to IPI.
            if ((itemVO.asDouble("VLRIPI") != 0.0D) && (itemVO.asDouble("BASEIPI") != 0.0D)) {
                if (itemVO.asDouble("ALIQIPI") == 0.0D) {
                    itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0D, 2) != itemVO.asDouble("VLRIPI")) {
                    itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
                }
            } else {
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
        } else if ("ALIQIPI".equals(campoAlterado)) {
            if ((itemVO.asDouble("ALIQIPI") != 0.0D) && (itemVO.asDouble("BASEIPI") != 0.0D)) {
                if (itemVO.asDouble("VLRIPI") == 0.0D) {
                    itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0D, 2) != itemVO.asDouble("VLRIPI")) {
                    itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
                }
            } else {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }
        } else if ("BASEIPI".equals(campoAlterado)) {
            if ((itemVO.asDouble("ALIQIPI") == 0.0D) && (itemVO.asDouble("VLRIPI") == 0.0D)) {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQIPI") != 0.0D) {
                itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
            } else if (itemVO.asDouble("VLRIPI") != 0.0D) {
                itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
            }
        } else if ("PERCDESCDIGITADO".equals(campoAlterado)) {
            // A typed percentage recalculates the typed value, and a typed value recalculates the
            // percentage.
            calcularValorTotal(true, itemVO, true, volumeAlternativo);
        } else if ("VLRDESCDIGITADO".equals(campoAlterado)) {
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
        } else if ("VLRDESCBONIF".equals(campoAlterado)) {
            if (usaDescontoBonificacao) {
                recalculaPercDescontoBonificado(itemVO);
            }
        } else if ("PERCDESCBONIF".equals(campoAlterado)) {
            if (usaDescontoBonificacao) {
                recalculaValorDescontoBonificacao(itemVO);
            }
        } else if ("CONTROLE".equals(campoAlterado)) {
            // A filled control reprices the item when prices follow control (except excluded lots)
            // or when control cost feeds the price.
            if (paramUtilizaControle) {
                boolean controleVazio;
                controleVazio = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null;
                if ((!controleVazio) && ((paramPrecoPorControle && (!getExcLoteContPreco(prodVO.asString("TIPCONTEST")))) || (utilizaControleCustoParaPreco))) {
                    inicializarPUI(itemVO, nuNota);

                    calcularValorTotal(true, itemVO, false, volumeAlternativo);
                }
            }
        } else if ("PERCDESCFOB".equals(campoAlterado)) {
            // Passes the field name so that reinicializaVlrUnit does not zero the discount.
            ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();

            paramsReinicializacao.itemNotaVO = itemVO;
            paramsReinicializacao.nuNota = nuNota;
            paramsReinicializacao.calculaICMS = true;
            paramsReinicializacao.recalculaDesconto = true;
            paramsReinicializacao.campoAlterado = campoAlterado;

            reinicializaVlrUnit(paramsReinicializacao);
        } else if ((paramUsaDescontoPorRegiaoFOB) && ("CIF_FOB".equals(campoAlterado))) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        }
        itemVO.setAceptTransientProperties(true);
        // Transient properties are accepted first. VLRTOT 100, VLRDESC 6 and QTDNEG 4 give
        // VLRTOTLIQ 94 and VLRUNITLIQ 23.5.
        itemVO.setProperty("VLRTOTLIQ", itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
        if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
            itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
        } else {
            itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
        }
    }

   /**
    * True when the item has a positive PERCDESCBASE and the note is not being duplicated.
    */
   private boolean isRecalcularPrecoBase(DynamicVO itemVO) {
      if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > (double)0.0F && !this.isDuplicandoNota()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rounds the listed fields; prodVO must be loaded. VLRTOT goes to 2 decimals, truncated for
    * cupom fiscal under the truncation parameter. For purchases, VLRUNIT and VLRDESC use the
    * purchase price decimals; otherwise VLRUNIT uses the unit decimals and VLRDESC 2. Any other
    * field uses the unit decimals.
    */
   public void ajustarCasasDecimais(DynamicVO itemVO, Collection<String> campos) throws Exception {
      boolean volumeAlternativo = this.isVolumeAlternativo(itemVO);
      int casasDecimais = this.getCasasDecimais(volumeAlternativo);
      Iterator<String> iterCampos = campos.iterator();

      while(iterCampos.hasNext()) {
         String campo = iterCampos.next();
         if ("VLRTOT".equals(campo)) {
            if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
               itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
            }
         } else if ("VLRUNIT".equals(campo)) {
            if (this.ehCompra) {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
            }
         } else if ("VLRDESC".equals(campo)) {
            if (this.ehCompra) {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
               itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
            }
         } else {
            itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
         }
      }

   }

   /**
    * Alternative-unit test done without the movement type, unlike the one in recalcularValores.
    */
   private boolean isVolumeAlternativo(DynamicVO itemVO) throws Exception {
      boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
      DynamicVO volAltVO = null;
      if (!volumeIgual) {
         volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
      }

      return !volumeIgual && volAltVO != null;
   }

   /**
    * Resolves product, header and alternative unit for the item, then applies the table-price
    * check; usable without an instance.
    */
   public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO) throws Exception, MGEModelException {
      DynamicVO prodVO = itemVO.asDymamicVO("Produto");
      if (prodVO == null) {
         prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
      }

      boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
      DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
      boolean volumeAlternativo = !volumeIgual && volAltVO != null;
      validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
   }

   /**
    * With the blocking parameter on, for TIPMOV P, V or D outside complement types S and A, throws
    * when VLRUNIDPAD (or VLRUNIT when that is null) is below VLRCUS. For alternative units whose
    * MULTIPVLR is neither 0 nor 1, the table value is multiplied first; with the sales-only
    * parameter on, this applies only to sales. VLRCUS 2 with MULTIPVLR 12 gives 24, so 23 is
    * refused.
    */
   public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, boolean isVolumeAlternativo, DynamicVO volAltVO) throws Exception, MGEModelException {
      if ((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")) {
         DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
         String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
         boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
         boolean paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
         if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
            BigDecimal vlrTabela = itemVO.asBigDecimalOrZero("VLRCUS");
            if ((!paramUsaMultiplicadorDeValorSoEmVendas || ehVenda) && isVolumeAlternativo && volAltVO != null && volAltVO.asBigDecimal("MULTIPVLR") != null && volAltVO.asDouble("MULTIPVLR") != (double)1.0F && volAltVO.asDouble("MULTIPVLR") != (double)0.0F) {
               vlrTabela = BigDecimalUtil.getRounded(vlrTabela.multiply(volAltVO.asBigDecimal("MULTIPVLR")), UnidadeProdutoUtils.getDecimaisVOA());
            }

            Double valorUnit;
            if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
               valorUnit = itemVO.asDouble("VLRUNIT");
            } else {
               valorUnit = itemVO.asDouble("VLRUNIDPAD");
            }

            if (valorUnit < vlrTabela.doubleValue()) {
               throw new MGEModelException("Valor unitário não pode ser menor que o preço de tabela.");
            }
         }
      }

   }

   /**
    * Unless promotional items accept extra discount, a changed discount wipes typed and
    * promotional discounts; setPermiteLimparDescontoDigitado(false) prevents this.
    */
   private void limparDescontoDigitadoItemPromocao(DynamicVO itemVO) throws Exception {
      if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
         itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
         itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
         itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
      }

   }

   /**
    * Revalidates every item except USOPROD D, in sequence order, against the negotiation type's
    * discount formula, and does nothing without a formula. Each item repositions the product and
    * may add messages or requests.
    */
   public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
      if (this.tpvVO.asInt("CODFORMDESCMAXITENS") <= 0) {
      } else {
         FinderWrapper finderIte = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
         finderIte.setOrderBy("SEQUENCIA");
         Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
         Iterator<?> ite = itens.iterator();

         while(ite.hasNext()) {
            DynamicVO itemVO = (DynamicVO)ite.next();
            this.validarDescontoPorFormulaTipoNegociacao(itemVO, (DynamicVO)null);
         }

      }
   }

   public boolean isAplicarDescontoUnidadesAlternativas() {
      return this.aplicarDescontoUnidadesAlternativas;
   }

   public void setAplicarDescontoUnidadesAlternativas(boolean b) {
      this.aplicarDescontoUnidadesAlternativas = b;
   }

   /**
    * Parent product used by getProdutoPaiMP; it stays set until changed.
    */
   public void setCodProdutoPaiMP(BigDecimal codProd) {
      this.codProdPaiMP = codProd;
   }

   public void setValidarQtdEntrege(boolean validarQtdEntrege) {
      this.validarQtdEntrege = validarQtdEntrege;
   }

   public boolean utilizaControle() {
      return this.paramUtilizaControle;
   }

   public boolean utilizaProdutoPorReferencia() {
      return this.usaProdutoPorReferenciaNaCentral;
   }

   public boolean isDuplicandoNota() {
      return this.duplicandoNota;
   }

   public void setDuplicandoNota(boolean duplicandoNota) {
      this.duplicandoNota = duplicandoNota;
   }

   public void setPermiteLimparDescontoDigitado(boolean permiteLimparDescontoDigitado) {
      this.permiteLimparDescontoDigitado = permiteLimparDescontoDigitado;
   }

   /**
    * Checks one item's discount against its maximum and reports according to
    * paramValidaDescMaximo. The check is skipped only when the maximum is negative, the discount
    * is zero and the session allows negative promotional discounts. Mode 1 adds a message and mode
    * 4 does nothing. Other modes throw unless approval limits are used, in which case an event 25
    * request is processed and kept while pending. Every kept request is then refreshed with its
    * previous values.
    */
   public void validaDescontoMensagens(CalculoDescontoInfo descInfo, DynamicVO itemNotaVO) throws Exception {
      BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
      BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
      if (!(pDescMax.doubleValue() < (double)0.0F) || pCurDesc.doubleValue() != (double)0.0F || !JapeSession.getPropertyAsBoolean("permite.desconto.negativo.desconto.promocional.valor.venda", false)) {
         boolean validar = false;
         // When either figure is not positive, the plain comparison decides.
         if (!(pDescMax.doubleValue() > (double)0.0F) || !(pCurDesc.doubleValue() > (double)0.0F)) {
            validar = descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue();
         } else {
            // relative difference between the current and the maximum discount, truncated to 3 decimals
            BigDecimal dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(64)));
            // Truncation gives a small tolerance: maximum 10 and discount 10.004 give 0.0004,
            // truncated to 0.000 and accepted, while 10.02 gives 0.001 and is flagged.
            dif = BigDecimalUtil.truncate(dif, 3);
            validar = dif.doubleValue() > (double)0.0F;
         }

         if (!validar) {
            return;
         }

         if (this.paramValidaDescMaximo == 1) {
            this.mensagens.add("Desconto acima do permitido no cadastro.");
         } else if (this.paramValidaDescMaximo != 4) {
            if (!this.paramUsaLiberacaoLimites) {
               throw new Exception("Desconto acima do permitido no cadastro.");
            }

            // Approval request for event 25 on the item; processarLiberacao decides whether it
            // stays pending.
            LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 25, itemNotaVO.asBigDecimal("SEQUENCIA"));
            ls.setVlrLimite(descInfo.curDescMax);
            ls.setVlrAtual(descInfo.curDesc);
            ls.setVlrTotal(descInfo.curTotTab);
            ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
            ls.setLiberador(BigDecimal.ZERO);
            ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
            ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
            ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
            LiberacaoAlcadaHelper.processarLiberacao(ls);
            if (ls.isPendente()) {
               this.liberacoesSolicitadas.add(ls);
               this.mensagens.add("Aguardando liberação: desconto acima do permitido no cadastro.");
            }
         }

         // Refreshes the previous requested value and percentage of every kept request, including
         // those from earlier items.
         Iterator iterLiberacoes = this.liberacoesSolicitadas.iterator();

         while(iterLiberacoes.hasNext()) {
            Object o = iterLiberacoes.next();
            LiberacaoSolicitada ls = (LiberacaoSolicitada)o;
            LiberacaoLimiteVO llVO = LiberacaoAlcadaHelper.carregaLiberacao(ls.getChave(), ls.getTabela(), ls.getEvento(), ls.getSequencia());
            if (llVO != null) {
               ls.setVlrSolicitadoAnterior(llVO.getVLRANTERIOR());
               ls.setPorcentagemAnterior(llVO.getPERCANTERIOR());
            }
         }

      }
   }

   /**
    * Validates an item's discount unless the session marks an occurrence adjustment. Unreleased
    * event 25 requests for the item are removed first, so a new run replaces them, and a changed
    * product, location or control zeroes the released value. Cupom fiscal refuses negative
    * discounts. Mode 0, a negative quantity, or TIPMOV outside P, V and L stop there. Otherwise
    * the maximum check, the formula check and the bonus-by-group limit run.
    */
   public void validarDesconto(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
      if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE)) {
         this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
         LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
         if (oldItemNotaVO != null) {
            String controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
            String controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
            if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
               LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25, this.prodVO.asString("DESCRPROD"));
            }
         }

         if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < (double)0.0F) {
            throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
         } else if (this.paramValidaDescMaximo == 0) {
         } else if (itemNotaVO.asDouble("QTDNEG") < (double)0.0F) {
         } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
         } else {
            CalculoDescontoInfo calculoInfo = this.calculaDesconto(itemNotaVO, false);
            this.validaDescontoMensagens(calculoInfo, itemNotaVO);
            this.validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
            // The bonus percentage may not exceed the group/table maximum; with no maximum set,
            // there is no limit.
            if (itemNotaVO.asDouble("VLRDESCBONIF") > (double)0.0F && itemNotaVO.asDouble("VLRTOT") > (double)0.0F) {
               BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB"));
               if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF")) {
                  throw new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço");
               }
            }

         }
      }
   }

   /**
    * Checks an item against the negotiation type's maximum-discount formula, using event 27 the
    * way validarDesconto uses 25. An excess adds a message in mode 1 and an approval request
    * otherwise; this method throws only for a negative cupom discount. Table 10 × 5 = 50 with a
    * net of 46 is a discount of 4, above a formula maximum of 3.
    */
   public void validarDescontoPorFormulaTipoNegociacao(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
      this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
      LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
      if (oldItemNotaVO != null) {
         String controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
         String controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
         if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
            LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, this.prodVO.asString("DESCRPROD"));
         }
      }

      if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < (double)0.0F) {
         throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
      } else if (itemNotaVO.asDouble("QTDNEG") < (double)0.0F) {
      } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
      } else {
         if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
            BigDecimal descMax = this.avaliaFormulaDescontoMaximoItens(itemNotaVO);
            BigDecimal tabela = BigDecimal.ZERO;
            if (itemNotaVO.getProperty("NUTAB") != null) {
               if (itemNotaVO.asDouble("VLRCUS") == (double)0.0F) {
                  ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODVEND"), this.cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), this.cabVO.asString("TIPMOV"), this.cabVO.asString("CIF_FOB"));
                  tabela = precoTabela.getValorVenda();
               } else {
                  tabela = itemNotaVO.asBigDecimal("VLRCUS");
               }
            }

            // Without a table price, the item's own unit price is the reference.
            if (tabela.compareTo(BigDecimal.ZERO) == 0) {
               tabela = itemNotaVO.asBigDecimal("VLRUNIT");
            }

            tabela = BigDecimalUtil.getRounded(tabela, this.prodVO.asInt("DECVLR"));
            BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();
            BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
            // When component prices are summed into the product, an item still at its table price
            // counts as having no discount.
            boolean travarPreco = (this.paramEditMPSomaPreco || this.paramEditMPSomaExt) && !this.paramConfKitInd && "M-D-S".indexOf(this.prodVO.asString("USOPROD")) < 0;
            if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT")) {
               totUni = totTab;
            }

            BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
            descMax = BigDecimalUtil.getRounded(descMax, 2);
            if (desc.doubleValue() > descMax.doubleValue()) {
               if (this.paramValidaDescMaximo == 1) {
                  this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
               } else {
                  LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 27, itemNotaVO.asBigDecimal("SEQUENCIA"));
                  ls.setVlrLimite(descMax);
                  ls.setVlrAtual(desc);
                  ls.setVlrTotal(totTab);
                  ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
                  ls.setLiberador(BigDecimal.ZERO);
                  ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                  ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
                  ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
                  LiberacaoAlcadaHelper.processarLiberacao(ls);
                  if (ls.isPendente()) {
                     this.liberacoesSolicitadas.add(ls);
                     this.mensagens.add("Liberação pendente: desconto do item acima do permitido na fórmula do Tipo de Negociação.");
                  }
               }
            }
         }

      }
   }

	/**
	 * Plain variables available to the formula. CPROV and CPROG are product commissions, MIN the
	 * minimum price from the region's minimum table, and TAB the table price. LIQ is the item's
	 * net value after its share of the header discount. CTIP and CVGP stay 0.
	 */
	public static class VariaveisDesconto {
		public double CPROG = 0;
		public double CPROV = 0;
		public double CTIP = 0;
		public double CVGP = 0;
		public double LIQ = 0;
		public double MIN = 0;
		public double TAB = 0;
	}

	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
		adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);
	}

	// Runs the query built in sql, registers its first row as a type in the evaluator and resets sql for reuse
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		// Markers are removed from the NativeSql copy only; the StringBuffer texts keep them for
		// the next call.
		sql.removeSQLBlock("AVALFORM_SQL");
		sql.removeSQLBlock("AVALFORM_ORACLE");
		sql.removeSQLComment("NORMAL");
		ResultSet rset = sql.executeQuery();
		// When there is no row, instantiateType is not called for this type.
		if (rset.next()) {
			ResultSetMetaData rsmd = rset.getMetaData();
			avaliador.instantiateType(nomeTipo, rsmd, rset, regInfo);
		}
		sql.cleanParameters();
		sql.resetSqlBuf();
		NativeSql.releaseResources(sql);
	}

	/**
	 * Evaluates the negotiation type's formula for one item and returns its result as a
	 * BigDecimal; cabVO, parcVO, tpvVO and prodVO must be loaded. Item, product and group types
	 * are loaded on each call. Header, region, city, seller, partner, negotiation type, user and
	 * company are loaded only when the note differs from nunotaCargaAvaliador.
	 */
	private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO) throws Exception {
		if (avaliador == null) {
			avaliador = new AvaliadorFormula();
			inicializaContextoFormula();
			avaliador.registryAllStaticFunctions();
		}
		BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);

			EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
			avaliador.instantiateType("queItens", daoItemNota, itemNotaVO, regInfoItens);

			// Header-related types are only reloaded when the note differs from the one last loaded
			boolean notaMudou = (BigDecimalUtil.getValueOrZero(nuNota).longValue() != BigDecimalUtil.getValueOrZero(nunotaCargaAvaliador).longValue());
			// notaMudou is read before nunotaCargaAvaliador changes, so the second header block
			// below still runs on the same call.
			if (notaMudou) {

				sql.appendSql(sbNota.toString());
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", avaliador, sql, regInfoCab);

				sql.appendSql(sbRegiao.toString());
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", avaliador, sql);

				sql.appendSql(sbCid.toString());
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", avaliador, sql);

				sql.appendSql(sbVendDM.toString());
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", avaliador, sql);

				sql.appendSql(sbParcDM.toString());
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", avaliador, sql);

				nunotaCargaAvaliador = nuNota;
			}

			sql.appendSql(sbProd.toString());
			sql.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
			adicionaQueryAvaliador("queProd", avaliador, sql, regInfoProd);

			sql.appendSql(sbGrupo.toString());
			sql.addParameter(prodVO.asBigDecimal("CODGRUPOPROD"));
			adicionaQueryAvaliador("queGrupo", avaliador, sql);

			if (notaMudou) {
				sql.appendSql(sbTipNeg.toString());
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", avaliador, sql);

				sql.appendSql(sbUsuario.toString());
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", avaliador, sql);

				sql.appendSql(sbEmp.toString());
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				adicionaQueryAvaliador("queEmp", avaliador, sql);
			}

			VariaveisDesconto variaveisDesconto = new VariaveisDesconto();
			variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
			variaveisDesconto.CPROG = prodVO.asDouble("COMGER");

			DynamicVO regVO = parcVO.asDymamicVO("Regiao");

			// -1 marks "no minimum table"; the latest version with DTVIGOR not after the note date
			// replaces it.
			BigDecimal nuTab = BigDecimal.valueOf(-1L);
			if (regVO.asBigDecimal("CODTABMIN") != null) {
				sql.appendSql("SELECT T.NUTAB ");
				sql.appendSql("FROM TGFTAB T ");
				sql.appendSql("WHERE T.CODTAB = :CODTAB ");
				sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
				sql.appendSql("                   FROM TGFTAB M ");
				sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
				sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
				sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
				sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));
				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					nuTab = (rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB"));
				}
			}

			BigDecimal precoMin = BigDecimal.ZERO;
			if (BigDecimal.valueOf(-1L).compareTo(nuTab) != 0) {
				precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"));
			}

			variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
			variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");
			// LIQ = VLRTOT + VLRIPI + VLRSUBST - VLRDESC, reduced by the header discount share.
			// 100 + 10 - 5 = 105, and with VLRNOTA 900 and VLRDESCTOT 100 it becomes 105 × 0.9 =
			// 94.5.
			BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT").add(itemNotaVO.asBigDecimalOrZero("VLRIPI")).add(itemNotaVO.asBigDecimalOrZero("VLRSUBST")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
			if ((cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT")) > 0) {
				liq = liq.multiply(BigDecimal.ONE.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)));
			}
			variaveisDesconto.LIQ = liq.doubleValue();

			// Variables are set and instance functions registered just before evaluation.
			avaliador.setPlainFields(variaveisDesconto, VariaveisDesconto.class);

			avaliador.registryAllInstanceFunctions();
			DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
			// The formula text comes from the negotiation type's FormulaCalcDescMaxItens relation.
			Object descontoMaxItens = avaliador.avalia(formulaVO.asString("FORMULA"));
			// The formula result is converted to BigDecimal through its text form.
			return BigDecimalUtil.valueOf(descontoMaxItens.toString());
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Sums calculaDesconto over the items, validating each one when validar is set. Under the
	 * distribution parameter, an item whose maximum is zero drops out of the table total, and
	 * curDescDistribuido takes that item's curDesc.
	 */
	private CalculoDescontoInfo calculaDescontoItensNota(Collection itens, boolean validar, boolean somarPrecoDigitado) throws Exception {
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		Iterator ite = itens.iterator();
		while (ite.hasNext()) {
			DynamicVO itemNotaVO = (DynamicVO) ite.next();
			CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO, somarPrecoDigitado);
			if (validar) {
				validaDescontoMensagens(descItem, itemNotaVO);
			}
			if (paramDistribuiDescontoConfirmacao && descItem.curDescMax.doubleValue() == 0) {
				descItem.curTotTab = BigDecimal.ZERO;
				result.curDescDistribuido = descItem.curDescDistribuido.add(descItem.curDesc);
			}
			result.curTotTab = result.curTotTab.add(descItem.curTotTab);
			result.curDescMax = result.curDescMax.add(descItem.curDescMax);
			result.curDesc = result.curDesc.add(descItem.curDesc);
			result.curDif = result.curDif.add(descItem.curDif);
		}
		return result;
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false);
	}

	/**
	 * Recomputes VLRTOT from quantity and the unit price rounded to the unit decimals, unless the
	 * item carries VLRTOT_XML; 3 × 1.2345 with 2 decimals gives 3.69. Then clears taxes and, when
	 * asked, redoes promotional and typed discounts and VLRDESC.
	 */
	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		if (!itemVO.containsProperty("VLRTOT_XML")) {
			int decVlr = getCasasDecimais(volumeAlternativo);
			itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		}
		limpaImpostos(itemVO);
		if (recalculaDesconto) {
			if (itemVO.asDouble("PERCDESCTGFDES") != 0 || itemVO.asDouble("PERCDESCDIGITADO") != 0 || itemVO.asDouble("VLRDESCDIGITADO") != 0) {
				recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
			}
			recalculaValorDesconto(itemVO, volumeAlternativo);
		}
	}

	private boolean ehCFOForaEstado() throws Exception {
		if (ehCFOForaEstado == null) {
			ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
		}
		return ehCFOForaEstado;
	}

	/**
	 * Builds text such as "Emp.: 1 Prod.: NAME Local: 101 Controle: L1", leaving out a zero
	 * location and an empty control.
	 */
	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP")).append(" Prod.: ").append(prodVO.asString("DESCRPROD"));
		if (itemNotaVO.asInt("CODLOCALORIG") != 0) {
			buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG"));
		}
		if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null) {
			buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE"));
		}
		return buf.toString();

	}

	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		// carregarNota runs on every call so the helper follows the current cabVO.
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}

	/**
	 * Allowed discount fraction. Promotional products in mode 3 get 1, and purchases use product
	 * DESCMAX / 100. Sales take, in order, the negotiation special rate as returned when TIPJURO
	 * is not I, product DESCMAX / 100, or the FOB group maximum / 100. An active promotion may
	 * then add to, raise or replace that value.
	 */
	private BigDecimal getMultDescMax(DynamicVO itemNotaVO) throws Exception {
		BigDecimal result = null;
		if ("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3) {
			result = BigDecimal.ONE;
		} else {

			if (ehCompra) {
				result = prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx);
			} else {
				BigDecimal taxa = BigDecimal.ZERO;
				if (!"I".equals(tpvVO.asString("TIPJURO"))) {
					taxa = ComercialUtils.getTaxaEspecialTipoNegociacao(prodVO.asBigDecimal("CODPROD"), tpvVO.asBigDecimal("CODTIPVENDA"));
				}
				result = BigDecimal.ZERO;
				if (taxa.doubleValue() != 0) {
					result = taxa;
				} else if (prodVO.asDouble("DESCMAX") > 0) {
					result = prodVO.asBigDecimal("DESCMAX").divide(BIGD_100, mathCtx);
				} else if (descFOB) {
					result = ComercialUtils.getDescontoMaximoGrupoProduto(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"),
							itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
				}
				if (!"N".equals(tpvVO.asString("DESCPROM")) && ehVenda && usaDescontoPromocional) {
					if ("D".equals(tpvVO.asString("DESCPROM")) && prodVO.asInt("DESCMAX") == 0) {
						result = BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX"));
					}
					ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
					params.data = cabVO.asTimestamp("DTNEG");
					params.codParc = cabVO.asBigDecimal("CODPARC");
					params.codProd = prodVO.asBigDecimal("CODPROD");
					params.codEmp = cabVO.asBigDecimal("CODEMP");
					params.codLocal = itemNotaVO.asBigDecimalOrZero("CODLOCALORIG");
					params.finalidade = 0;
					params.tpvVO = tpvVO;
					params.nutab = BigDecimalUtil.getValueOrZero(itemNotaVO.asBigDecimal("NUTAB"));
					params.qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
					params.codVend = cabVO.asBigDecimal("CODVEND");
					ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
					BigDecimal taxaPromo = BigDecimal.ZERO;
					// Promotion type 0 is a price compared with VLRCUS: 18 against 20 gives
					// 10.00%. Type 2 is a selling price compared with VLRUNIT, and a negative
					// result allows negative discounts for the session. Other types are
					// percentages.
					if (dp.tipo == 0) {
						if (itemNotaVO.asDouble("VLRCUS") != 0) {
							taxaPromo = BigDecimalUtil.getRounded(BigDecimal.ONE.subtract(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx)).multiply(BIGD_100), 2);
						}
					} else if (dp.getTipo() == 2) {
						if (itemNotaVO.asDouble("VLRUNIT") != 0) {
							taxaPromo = BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRUNIT").subtract(dp.valorVenda).divide(itemNotaVO.asBigDecimalOrZero("VLRUNIT"), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
						}
						if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
							JapeSession.putProperty("permite.desconto.negativo.desconto.promocional.valor.venda", Boolean.TRUE);
						}
					} else {
						taxaPromo = dp.valor;
					}
					taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
					if (taxaPromo.doubleValue() != 0) {
						// DESCPROM O adds, M keeps the larger, anything else replaces: 0.05 and a
						// 0.10 promotion give 0.15, 0.10 or 0.10 respectively.
						if ("O".equals(tpvVO.asString("DESCPROM"))) {
							result = result.add(taxaPromo);
						} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
							if (taxaPromo.doubleValue() > result.doubleValue()) {
								result = taxaPromo;
							}
						} else {
							result = taxaPromo;
						}
					}
				}
			}

		}
		return result;
	}

	private DynamicVO getProdutoDoItem(DynamicVO itemNotaVO) throws Exception {
		if (itemNotaVO.asDymamicVO("Produto") == null) {
			return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemNotaVO.asBigDecimal("CODPROD") });
		}
		return itemNotaVO.asDymamicVO("Produto");
	}

	/**
	 * Loaded from the database on every call; null when there is no parent code.
	 */
	private DynamicVO getProdutoPaiMP() throws Exception {
		if(codProdPaiMP == null) {
			return null;
		}
		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProdPaiMP});
	}

	/**
	 * Base for discount percentages: VLRTOT, plus IPI unless SOMARIPI is N, plus VLRSUBST unless
	 * SOMASUBST is N, minus the kit's service total. Table type 9 outside purchases always adds
	 * VLRSUBST and subtracts VLRREPRED. When discounts exclude taxes, the base is only VLRTOT
	 * minus services. E.g. 100 + 10 + 5 = 115. A zero result falls back to QTDNEG × VLRUNIT.
	 */
	private BigDecimal getValorTotalParaDesconto(DynamicVO itemVO) throws Exception {
		BigDecimal curTotServ = BigDecimal.ZERO;
		// The service total comes from queSoma.sql only when kits are not independent, price
		// summing applies only to kits, USOPROD is not M, D or S, and the product/company
		// information of kind 3 is D.
		if (!paramConfKitInd && paramEditMPSomaApenasKit && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0 && "D".equals(ComercialUtils.getInfoProdutoEmpresa(3, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queSoma = new NativeSql(jdbc);
				queSoma.loadSql(this.getClass(), "queSoma.sql");
				queSoma.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queSoma.setNamedParameter("SEQUENCIA", itemVO.asBigDecimalOrZero("SEQUENCIA"));
				ResultSet queSomaRset = queSoma.executeQuery();
				if (queSomaRset.next()) {
					curTotServ = BigDecimalUtil.getValueOrZero(queSomaRset.getBigDecimal("TOTSERVICO"));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		BigDecimal result = null;
		BigDecimal vlrIPI = (!"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO);
		if (paramCalcPercDescSemImpostos) {
			result = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
		} else {
			if (paramTipoTabela == 9 && !ehCompra) {
				result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ).subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
			} else {
				if (!"N".equals(topVO.asString("SOMASUBST"))) {
					result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ);
				} else {
					result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).subtract(curTotServ);
				}
			}
		}
		if (result.doubleValue() == 0) {
			result = (itemVO.asBigDecimalOrZero("QTDNEG")).multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);
		}
		return result;
	}

    /**
     * Reads every system parameter once per instance.
     */
    private void inicializaParametros() throws Exception {
        paramUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
        paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
        paramDigitarQtdXValorTranf = (Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia");
        paramPodeAlterarVlrLiq = (Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens");
        paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
        paramRepeteUltimoControle = (Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado");
        paramCalcPercDescSemImpostos = (Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos");
        paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
        paramArredondaVlrDesc = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
        paramCalcPrecoICMS = (Boolean) MGECoreParameter.getParameter("com.calc.preco.icms");
        paramUsaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");
        paramUsaDescontoPorRegiaoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob");
        paramUsaZerarDescontoTipNeg = (Boolean) MGECoreParameter.getParameter("com.usa.zerar.desconto.tipneg");
        paramTaxaInclusaCusto = (Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top");
        paramUsaDescontoBonificacao = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
        paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
        paramDistribuiDescontoConfirmacao = (Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramIcmsProdutoAcabadoMPs = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
        paramPrecoUnidAlt = (Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa");
        paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
        paramDecCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        paramUsaSTEmbutidoPreco = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
        paramEditMPSomaExt = (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");
        paramEditMPSomaCusto = (Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa");
        paramSuporteKitSW = (Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw");
        paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
        paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
        paramEditMPSomaPreco = !paramEditMPSomaExt && (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramPodeAlterarSemFin = (Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
        paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
        paramPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
        paramPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
        paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        paramUsaTabelaCompraPorCR = (Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado");
        paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
        paramTemMpRequisicao = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao");
        paramTemMpTransferencia = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia");
        paramTemMpCompra = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra");
        paramTemMpVenda = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda");
        paramExcluiUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle");
        // Dialeto 0 corresponde ao Oracle
        ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;

        // More than 4 cost decimals are cut to 4 for prices, unless ST is embedded or ehOracle is
        // set: 6 becomes 4.
        paramDecPreco = paramDecCusto > 4 && !paramUsaSTEmbutidoPreco && !ehOracle ? 4 : paramDecCusto;

        paramUSATABALTERN = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa");

        // A missing EDITMPSOMPRECO row leaves the flag false.
        try {
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        }catch (FinderException e) {}            
        
        usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();
        int paramProdPorRef = ((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
        // Product search by reference is on for parameter values 1 and 2.
        usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1)  || (paramProdPorRef == 2);
        // An empty parameter becomes null before the list is built.
        paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("com.tops.preco.fornecedor")));
        paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
    }

    /**
     * Makes vo the current header. Relations, movement flags, effective discount flags and special
     * table sources are derived from it; messages and requests are cleared and the CFOP cache is
     * reset.
     */
    private void inicializaVariaveis(DynamicVO vo) throws Exception {
        ehCFOForaEstado = null;
        cabVO = vo;
        topVO = cabVO.asDymamicVO("TipoOperacao");
        tpvVO = cabVO.asDymamicVO("TipoNegociacao");
        parcVO = cabVO.asDymamicVO("Parceiro");

        // ehCompra and ehVenda use the header's TIPMOV, while ehTransf uses the operation type's.
        ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
        ehTransf = "T".equals(topVO.asString("TIPMOV"));
        ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL") || "A".equals(topVO.asString("BASENUMERACAO"));
        paramPodeAlterarSemFin = "P".equals(cabVO.asString("TIPMOV")) && paramPodeAlterarSemFin;
        ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));

        calcPrecoICMS = paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda;
        descFOB = paramUsaDescontoFOB && ehVenda;
        usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;

        mensagens.clear();
        liberacoesSolicitadas.clear();

        usaTabelaPorFornecedorCR = ehCompra && paramUsaTabelaCompraPorCR &&
            "S".equals(parcVO.asString("USATABCRFORN")) && "S".equals(topVO.asString("VALTBCOMPCR"));

        usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));

        utilizaControleCustoParaPreco = paramControlaCustoPorControle && StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO"))!=null && "R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO"))> -1;
    }

    /**
     * IPI is locked for CALCICMS A, C or G, or when the product has no IPI for the movement's
     * direction.
     */
    private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception {
        String topCALCICMS = topVO.asString("CALCICMS");
        if ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) ||
        ((ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) || (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA")))) {
            return true;
        } else {
            return false;
        }
    }

    private void limpaICMS(DynamicVO itemVO) {
        limpaICMS(itemVO, false);
    }

    /**
     * Does nothing for CALCICMS B. Otherwise ICMS, ST and destination values are zeroed. BASEICMS,
     * and CODTRIB when asked, become null only when an ICMS or ST base or extra-note ST existed.
     */
    private void limpaICMS(DynamicVO itemVO, boolean limparTributacao) {
        if (!"B".equals(topVO.asString("CALCICMS"))) {
            if (itemVO.asDouble("BASEICMS") != 0 ||
            itemVO.asDouble("BASESUBSTIT") != 0 ||
            itemVO.asDouble("VLRSTEXTRANOTA") != 0) {
                itemVO.setProperty("BASEICMS", null);
                if (limparTributacao) {
                    itemVO.setProperty("CODTRIB",null);
                }
            }
            itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
            itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
            itemVO.setProperty("BASESTUFDEST", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMSUFDEST", BigDecimal.ZERO);
            itemVO.setProperty("BASESTANT", BigDecimal.ZERO);
            itemVO.setProperty("CSOSN", BigDecimal.ZERO);
        }
    }

    /**
     * Clears ICMS and IPI, and also ISS for CALCICMS D, unless CALCICMS is B. For CALCICMS C or
     * editable IPI, the base becomes null and the helper is told to force recalculation; a locked
     * IPI gets base 0. The product used is the parent MP, else prodVO, else the item's relation.
     */
    public void limpaImpostos(DynamicVO itemVO) throws Exception {
        if (!"B".equals(topVO.asString("CALCICMS"))) {
            limpaICMS(itemVO, true);
            // Vamos ver se temos que limpar IPI também
            DynamicVO produtoVO = getProdutoPaiMP();
            if (produtoVO == null) {
                produtoVO = prodVO;
            }
            // Falls back to the item's product relation when no product is positioned.
            if (produtoVO == null) {
                produtoVO = itemVO.asDymamicVO("Produto");
            }
            boolean ipiReadyOnly = ipiReadOnly(produtoVO);
            if ("C".equals(topVO.asString("CALCICMS"))) {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            } else if (ipiReadyOnly) {
                itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
            } else {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            }
            itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);

            if ("D".equals(topVO.asString("CALCICMS"))) {
                // Limpar ISS
                itemVO.setProperty("BASEISS", null);
                itemVO.setProperty("ALIQISS", null);
                itemVO.setProperty("VLRISS", null);
            }
        }
    }

    private void posicionaProduto(BigDecimal codProd) throws Exception {
        prodVO = null;
        if (codProd != null) {
            prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
        }
    }

    private void recalculaValorDesconto(DynamicVO itemVO) throws Exception {
        recalculaValorDesconto(itemVO, false);
    }

    /**
     * VLRDESC = base × PERCDESC / 100, or 0 when percentage or quantity is 0. Purchases round to
     * the purchase price decimals. Sales round to 2, using __PERCDESC_MAX_PRECISAO when present;
     * with per-unit rounding, the unit discount is rounded first, so a base of 10 at 10% gives
     * 1.00, 0.33 per unit over 3 units, and 0.99.
     */
    private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
        BigDecimal curVlrDesc = BigDecimal.ZERO;
        if (itemVO.asDouble("PERCDESC") != 0 && itemVO.asDouble("QTDNEG") != 0) {
            BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
            if (ehCompra) {
                curVlrDesc = BigDecimalUtil.getRounded(
                vlrTotParaDesc.multiply(itemVO.asBigDecimal("PERCDESC")).divide(BIGD_100,mathCtx),
                    ComercialUtils.getDecimaisPrecoGlobal());
            } else {
                BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
                if(itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
                    percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
                }
                curVlrDesc = BigDecimalUtil.getRounded(
                vlrTotParaDesc.multiply(percDesc).divide(BIGD_100,mathCtx),2);
                if (paramArredondaVlrDesc) {
                    curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
                    curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"),mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")),2);
                }
            }
        }
        itemVO.setProperty("VLRDESC",curVlrDesc);
    }

    /**
     * The promotional percentage applies to the whole base, and the typed discount to what
     * remains; PERCDESC is their combined share. A base of 100 with a 10% promotion and 5% typed
     * gives 10 + 4.50 = 14.50%. When a typed value is given instead, its percentage is derived: 9
     * over 90 is 10%.
     */
    private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
        BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);

        BigDecimal curVlrDesc = BigDecimal.ZERO;
        BigDecimal percDesc = BigDecimal.ZERO;

        // Aplicar o desconto promocional
        curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100,mathCtx),2);
        BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);
        BigDecimal curVlrDescDigitado = BigDecimal.ZERO;

        if (alterandoPercentual || itemVO.getProperty("VLRDESCDIGITADO") == null) {
            curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(
                itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100,mathCtx),2);
            itemVO.setProperty("VLRDESCDIGITADO",curVlrDescDigitado);
        } else {
            if (vlrTotParaDesc.doubleValue() == 0) {
                itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
                itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
                curVlrDescDigitado = BigDecimal.ZERO;
            } else {
                curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
                itemVO.setProperty("PERCDESCDIGITADO",BigDecimalUtil.getRounded(
                curVlrDescDigitado.divide(vlrTotParaDesc,mathCtx).multiply(BIGD_100),2));
            }
        }
        if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0) {
            if (paramArredondaVlrDesc && itemVO.asInt("QTDNEG") != 0) {
                curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"),mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")),2);
            }
            vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
            percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal,mathCtx),2);
        } else {
            percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
        }
        itemVO.setProperty("PERCDESC", percDesc);
    }

    /**
     * VLRDESCBONIF = VLRCUS × QTDNEG × PERCDESCBONIF / 100, so 20 × 5 at 3% gives 3.00; zero when
     * either side is zero.
     */
    private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception {
        BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"),mathCtx);
        if (itemVO.asDouble("PERCDESCBONIF") != 0 && vlrTot.doubleValue() != 0) {
            itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100,mathCtx),2));
        } else {
            itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
        }
    }

    /**
     * Inverse of the bonus value: 3.00 over 100 gives PERCDESCBONIF 3.00.
     */
    private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception {
        BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
        if ((itemVO.asDouble("VLRDESCBONIF") == 0.0) || (vlrTot.doubleValue() == 0.0)) {
            itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
            return;
        }
        itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
    }

    private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS) throws Exception {
        reinicializaVlrUnit(itemNotaVO, nuNota, calculaICMS, false);
    }

    private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto) throws Exception {
        ParamsReinicializacaoProduto params = new ParamsReinicializacaoProduto();
        params.itemNotaVO = itemNotaVO;
        params.nuNota = nuNota;
        params.calculaICMS = calculaICMS;
        params.recalculaDesconto = recalculaDesconto;
        reinicializaVlrUnit(params);
    }

    /**
     * Reprices an item after a header change through inicializaProduto. It copies location,
     * control, unit, usage, cost, table, prices and discounts back, then recomputes the total,
     * taxes and kit distribution. Raw-material items are repriced only when their kit sums
     * component cost or price.
     */
    private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao) throws Exception {
        DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO;
        BigDecimal nuNota = paramsReinicializacao.nuNota;
        boolean calculaICMS = paramsReinicializacao.calculaICMS;
        boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
        boolean alterandoPercDescFOB = "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);

        boolean somarMP = false;

        KitIndependenteHelper kitInd = null;

        boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
        DynamicVO produtoPaiVO = null;

        if (paramConfKitInd) {
            if (ehMateriaPrima) {
                produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
                if (produtoPaiVO != null) {
                    kitInd = new KitIndependenteHelper(produtoPaiVO);
                }
            } else {
                kitInd = new KitIndependenteHelper(itemNotaVO);
            }
            // With independent kits, the sum flags come from the kit configuration; without them,
            // from the four summing parameters.
            if ((kitInd != null) && kitInd.possuiConfiguracaoKit()) {
                somarMP = kitInd.isSomaCustoCompAoKit() || kitInd.isSomaPrecoCompAoKit();
            }
        } else {
            somarMP = paramEditMPSomaApenasKit || paramEditMPSomaCusto || paramEditMPSomaPreco || paramEditMPSomaExt;
        }

        if ((!ehMateriaPrima) || (somarMP)) {
            BigDecimal precoComponente = null;
            // Returns without repricing unless the recalculation parameter is 1 or the product is
            // quantity-launched (Q). Purchases then never reprice. Sales reprice only with a TOP
            // table, FOB, region FOB, payment simulation or header FOB enabled.
            if ((paramRecalculaPrecoAlteraTipNeg != 1) && (!"Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA"))) &&
                    ((!ehVenda) || ((!usaTabelaPorTOP) && (!paramUsaDescontoFOB) && (!paramUsaDescontoPorRegiaoFOB) && (!paramUsaSimulacaoFormasPagamento) && (!paramUsaPercDescFobVenda))))
                return;
            boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
            if ((ehMateriaPrima) && (precoKit) && (paramConfKitInd) && (kitInd.possuiConfiguracaoKit())) {
                if (kitInd.isRecebePrecoComponente()) {
                    precoComponente = buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
                }
            }
            // Repricing needs a table on the item, a positive component price, or the session flag
            // that ignores a null table.
            if ((itemNotaVO.asBigDecimal("NUTAB") != null) || ((precoComponente != null) && (precoComponente
                    .doubleValue() > 0.0D)) || (JapeSession.getPropertyAsBoolean(
                    AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, false))) {
                ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
                params.codProd = itemNotaVO.asBigDecimal("CODPROD");
                params.codVol = itemNotaVO.asString("CODVOL");
                params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
                params.controle = itemNotaVO.asString("CONTROLE");
                params.nuNota = nuNota;
                params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");

                params.fMP = ehMateriaPrima(itemNotaVO);
                // Discounts are zeroed only when the parameter is on, discounts are being
                // recalculated and the change is not the header FOB percentage.
                params.zerarDesconto = ((paramUsaZerarDescontoTipNeg) && (recalculaDesconto) && (!alterandoPercDescFOB));
                params.precoAbaComponentes = precoComponente;
                params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
                params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
                if (params.zerarDesconto) {
                    itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
                    itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                }

                ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
                // Captured from the old values: VLRTOT 300 and VLRDESC 10 give 3.3333...%. If 300
                // × 3.33 / 100 = 9.99 differs from 10 and pricing kept the percentage,
                // recalculaValorDesconto uses the full-precision value.
                BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
                if ((recalculaDesconto) && (itemNotaVO.asDouble("VLRTOT") > 0.0) && (itemNotaVO.asDouble("VLRDESC") > 0.0)) {
                    percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
                }
                // The pui results overwrite the item. PERCDESC is written after the precision
                // check because that check compares the old PERCDESC with the new one.
                itemNotaVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
                itemNotaVO.setProperty("CONTROLE", pui.getControle());
                itemNotaVO.setProperty("CODVOL", pui.getCodVol());
                itemNotaVO.setProperty("USOPROD", pui.getUsoProd());
                itemNotaVO.setProperty("CUSTO", pui.getCusto());
                itemNotaVO.setProperty("NUTAB", pui.getNuTab());
                itemNotaVO.setProperty("PRECOBASE", pui.getPrecoBase());
                itemNotaVO.setProperty("VLRCUS", pui.getVlrCus());
                if (percDescPrecisaoMaxima.doubleValue() > 0.0D) {
                    boolean temPerdaDePrecisao = true;
                    if ((itemNotaVO.asDouble("VLRTOT") > 0.0) && (itemNotaVO.asDouble("PERCDESC") > 0.0)) {
                        BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100, mathCtx);
                        temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;
                    }
                    if ((temPerdaDePrecisao) && (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue())) {
                        itemNotaVO.setAceptTransientProperties(true);
                        itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                    }
                }
                itemNotaVO.setProperty("PERCDESC", pui.getPercDesc());
                itemNotaVO.setProperty("VLRUNIT", pui.getVlrUnit());
                itemNotaVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
                // Dynamic fields are copied only where the item has that property.
                if ((params.camposDinamicos != null) && (!params.camposDinamicos.isEmpty())) {
                    Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        String fieldName = entry.getKey();
                        Object fieldValue = entry.getValue();
                        if (itemNotaVO.containsProperty(fieldName)) {
                            itemNotaVO.setProperty(fieldName, fieldValue);
                        }
                    }
                }
                // A kit parent with summing configured gets component cost and price added after
                // pricing.
                if ((!ehMateriaPrima) && (somarMP) && (paramConfKitInd) && (kitInd.possuiConfiguracaoKit())) {
                    kitInd.setModoContextual(true);
                    if (kitInd.isSomaCustoCompAoKit()) {
                        kitInd.somarCustoCompAoKit();
                    }
                    if (kitInd.isSomaPrecoCompAoKit()) {
                        kitInd.somarPrecoCompAoKit();
                    }
                }
                // Table type 7 sales with USARPRECOCUSTO P or D must end up with a table.
                if ((paramTipoTabela == 7) && (ehVenda) && ("P-D".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) && (itemNotaVO
                        .getProperty("NUTAB") == null)) {
                    throw new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação.");
                }
                double vlrCus = itemNotaVO.asDouble("VLRCUS");
                // Bonus requires the table price: VLRCUS 20, VLRDESCBONIF 10 and QTDNEG 4 give
                // VLRUNIT 20 - 2.50 = 17.50.
                if ((paramUsaDescontoBonificacao) && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0) && (vlrCus > 0.0)) {
                    if (itemNotaVO.asDouble("VLRUNIT") != vlrCus)
                        throw new IllegalStateException("Bonificação é incompatível com digitação de preço.");
                    itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - BigDecimalUtil.getRoundedDouble(itemNotaVO
                            .asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG"), this.prodVO.asInt("DECVLR"))));
                }

                boolean isUnidadeAlternativa = !StringUtils.safelyEquals(this.prodVO.asString("CODVOL"),
                        itemNotaVO.asString("CODVOL"));
                // The total is computed in alternative-unit terms, and the item is converted back
                // to the standard unit afterwards.
                if (isUnidadeAlternativa) {
                    br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils
                            .converterUNPadraoParaUNAlternativa(itemNotaVO);
                }

                calcularValorTotal(recalculaDesconto, itemNotaVO, false, isUnidadeAlternativa);

                if (isUnidadeAlternativa) {
                    br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils
                            .converterUNAlternativaParaUNPadrao(itemNotaVO);
                }

                // ICMS is zeroed before the optional full tax calculation, so without calculaICMS
                // the item is left with zero ICMS.
                getImpostosHelpper().zerarICMS(itemNotaVO);
                if (calculaICMS) {
                    getImpostosHelpper().calcularImpostosItem((ItemNotaVO) itemNotaVO
                            .wrapInterface(ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
                }
                // Raw materials and summing kits stop here. Configured kits push values to their
                // components; others use the kit support apportionment.
                if ((ehMateriaPrima) || (somarMP))
                    return;
                if ((kitInd != null) && (kitInd.possuiConfiguracaoKit())) {
                    kitInd.distribuirKitAosComp();
                    return;
                }
                SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
                suporteKit.ratearKit();
            }
        }
    }

    /**
     * Component price from the kit composition, matched on kit, component, location and trimmed
     * control; null when there is no row.
     */
    private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql queComposicaoProduto = new NativeSql(jdbc);
            queComposicaoProduto.appendSql("SELECT PRECO FROM TGFICP WHERE CODPROD = :CODPRODKIT AND CODMATPRIMA = :CODMATPRIMA ");
            queComposicaoProduto.appendSql(" AND CODLOCALMP = :CODLOCAL ");
            queComposicaoProduto.appendSql(" AND CONTROLEMP = :CONTROLE ");

            queComposicaoProduto.setNamedParameter("CODPRODKIT", codProdPai);
            queComposicaoProduto.setNamedParameter("CODMATPRIMA", itemComponenteVO.asBigDecimal("CODPROD"));
            queComposicaoProduto.setNamedParameter("CODLOCAL", itemComponenteVO.asBigDecimal("CODLOCALORIG"));
            queComposicaoProduto.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")));

            ResultSet rset = null;

            try {
                rset = queComposicaoProduto.executeQuery();
                if (rset.next()) {
                    return rset.getBigDecimal(1);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }


        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return null;
    }

    /**
     * An item is raw material when kit support is on, the movement type's raw-material parameter
     * is on (always for sales with independent kits), and USOPROD is D or M.
     */
    private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
        if ((!paramSuporteKitSW) && (!paramConfKitInd)) return false;
        boolean temMp = false;
        if ("J-Q-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpRequisicao;
        } else if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpTransferencia;
        } else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpCompra;
        } else if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = (paramTemMpVenda) || (paramConfKitInd);
        }
        if ((temMp) && (Arrays.asList(new String[]{"D", "M"}).contains(
                StringUtils.getNullAsEmpty(itemVO.asString("USOPROD"))))) {
            return true;
        }
        return false;
    }

    /**
     * Alternative units use the VOA decimals and purchases the cost decimals; otherwise product
     * DECVLR, or 2 when there is no product.
     */
    private int getCasasDecimais(boolean volumeAlternativo) throws Exception {
        if (volumeAlternativo) {
            return paramDecVlrVolAlt;
        }
        if (ehCompra) {
            return paramDecCusto;
        }
        if (prodVO != null) {
            return prodVO.asInt("DECVLR");
        }
        return 2;
    }

    /**
     * Returns the first nonzero location from this chain: the given one, the product/company
     * default, the company default, then (when repetition is on) the previous item's or the note's
     * last location. Next come the partner's default when the operation type suggests it (sender
     * for sales, partner for purchases), the product default, the user's location parameter, and
     * the lowest location with stock when that option is enabled. Returns 0 when none applies.
     */
    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia) throws Exception {
        String tipMov = cabVO.asString("TIPMOV");
        boolean ehCompra = ComercialUtils.ehCompra(tipMov);
        boolean ehVenda = ComercialUtils.ehVenda(tipMov);
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigItem);

        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoProdutoEmpresa(cabVO.asBigDecimal("CODEMP"), codProd);
        }

        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoEmpresa(cabVO, sequencia);
        }

        if (codLocalOrigItem.intValue() == 0) {
            if (MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
                if (verificacoesBasicasItem)
                    codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
                else {
                    codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0) {
            if (("S".equals(topVO.asString("SUGERELOCALPARC")))) {
                BigDecimal codParc = BigDecimal.ZERO;
                if (ehVenda) {
                    codParc = cabVO.asBigDecimalOrZero("CODPARCREMETENTE");
                } else if (ehCompra) {
                    codParc = cabVO.asBigDecimalOrZero("CODPARC");
                }

                if (codParc.intValue() > 0) {
                    DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
                    codLocalOrigItem = parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO");
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0) {
            DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

            codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
        }
        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
        }

        if ((codLocalOrigItem.intValue() == 0) &&
                (MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque"))) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
        }

        return BigDecimalUtil.getValueOrZero(codLocalOrigItem);
    }

	/**
	 * Carries the origin keys and the quantity used to find and move kit component links in
	 * atualizarVar.
	 */
	private class InfoAlteracaoVar {
		private BigDecimal nuNota = BigDecimal.ZERO;
		private BigDecimal sequenciaOrig = BigDecimal.ZERO;
		private BigDecimal nuNotaOrig = BigDecimal.ZERO;
		private double qtdAlt = 0;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getSequenciaOrig() {
			return sequenciaOrig;
		}

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public double getQtdAlt() {
			return qtdAlt;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setSequenciaOrig(BigDecimal sequenciaOrig) {
			this.sequenciaOrig = sequenciaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public void setQtdAlt(double qtdAlt) {
			this.qtdAlt = qtdAlt;
		}
	}

	/**
	 * 0 when no product/company row exists.
	 */
	private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;

		try {
			DynamicVO pemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codProd)});
			codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
		} catch (FinderException e) {
		}

		return codLocalPad;
	}

	/**
	 * Uses the item's company when a sequence is given (0 if the item is missing), else the
	 * header's company; 0 when the company row is missing.
	 */
	private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		if (sequencia != null) {
			try {
				DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), sequencia});
				codEmp = itemVO.asBigDecimalOrZero("CODEMP");
			} catch (FinderException e) {
			}
		} else {
			codEmp = cabVO.asBigDecimalOrZero("CODEMP");
		}

		try {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
			codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
		} catch (FinderException e) {
		}

		return codLocalPad;
	}

	/**
	 * For sales with bonus discount, except USOPROD F or B, sets VLRUNIT = VLRCUS - VLRDESCBONIF /
	 * QTDNEG rounded to DECVLR and recomputes the total without discounts.
	 */
	public void calularBonificacao(DynamicVO itemVO) throws Exception {
		if (this.usaDescontoBonificacao && "F-B".indexOf(itemVO.asString("USOPROD")) == -1) {
			itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF") / itemVO.asDouble("QTDNEG"), itemVO.asDymamicVO("Produto").asInt("DECVLR"))));
			this.calcularValorTotal(false, itemVO);
		}

	}

	private boolean informarDimensoes() {
		return this.prodVO != null ? this.prodVO.asBoolean("DIMENSOES") : false;
	}

	/**
	 * For sales with dynamic pricing on, prices one unit at the current unit price with the given
	 * dynamic quantity, replaces the unit price and hands back the produced field values.
	 */
	private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params) throws Exception {
		if (ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV")) && CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(pui.getCodProd());
			param.setQtdNeg(BigDecimal.ONE);
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setQtdDinamica(BigDecimal.ZERO);
			if (params != null) {
				param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(result.getPrecoDinamico());
			if (params != null) {
				params.camposDinamicos = result.getCamposPorValor();
			}
		}

	}

	/**
	 * After a quantity change, reprices a table-priced sale under dynamic pricing. The base price
	 * comes from inicializaProduto with buscarApenasPreco, which returns before the dynamic step,
	 * so that step is not applied twice. Negotiation interest, the flex base price and the
	 * alternative-unit multiplier follow.
	 */
	private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo) throws Exception {
		String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");
		boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;
		if ((this.usaTabelaEspecial() || !buscarCusto) && !this.usaVlrMoedaContratoComoValorUnitario()) {
			if (ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV")) && CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				if (this.calculoPrecoDinamico == null) {
					this.calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				params.codProd = itemVO.asBigDecimal("CODPROD");
				params.codVol = itemVO.asString("CODVOL");
				params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemVO.asString("CONTROLE");
				params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
				params.buscarApenasPreco = true;
				ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(params);
				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(this.cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(pui.getVlrUnit());
				param.setVlrUnit(pui.getVlrUnit());
				param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
				param.setControle(itemVO.asString("CONTROLE"));
				param.setCodVol(itemVO.asString("CODVOL"));
				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
				pui.setVlrUnit(BigDecimalUtil.getRounded(result.getPrecoDinamico(), this.prodVO.asInt("DECVLR")));
				// The discount is zeroed before the negotiation adjustment so that only a
				// percentage it produces is written.
				pui.setPercDesc(BigDecimal.ZERO);
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
				if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0.0D) {
					itemVO.setProperty("PERCDESC", pui.getPercDesc());
				}

				ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
				contaFlex.setCabecalhoNota(this.cabVO);
				contaFlex.setPrecoUnitarioInfo(pui);
				contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				contaFlex.setDescontoFob(this.descFOB);
				contaFlex.calculaPrecoBaseFlex();
				itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
				boolean refazerVlrUnit = false;
				if (this.paramPrecoUnidAlt) {
					refazerVlrUnit = false;
					if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1.0D) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
						itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
						this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
					}
				} else if (!this.informarDimensoes()) {
					refazerVlrUnit = true;
				}

				if (refazerVlrUnit && itemVO.asDouble("VLRUNIT") != 0.0D) {
					if (volumeAlternativo) {
						if (volAltVO.asDouble("MULTIPVLR") != 1.0D) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
							itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
							itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
							this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
						}
					} else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
						itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
						this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
						BigDecimal precoBase;
						if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D) {
							precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("PERCDESCBASE") / 100.0D, 2));
							itemVO.setProperty("PRECOBASE", precoBase);
						} else {
							itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
						}
					}
				}

				if (volumeAlternativo) {
					BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
					itemVO.setProperty("VLRUNIT", vlrUnit);
					itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
				} else {
					itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				}

			}
		}
	}

	/**
	 * Reprices the item and copies the result back; PERCDESCTGFDES is not copied here.
	 */
	private void inicializarPUI(DynamicVO itemVO, BigDecimal nuNota) throws Exception {
		ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
		itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
		itemVO.setProperty("CONTROLE", pui.getControle());
		itemVO.setProperty("CODVOL", pui.getCodVol());
		itemVO.setProperty("USOPROD", pui.getUsoProd());
		itemVO.setProperty("CUSTO", pui.getCusto());
		itemVO.setProperty("NUTAB", pui.getNuTab());
		itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
		itemVO.setProperty("VLRCUS", pui.getVlrCus());
		itemVO.setProperty("PERCDESC", pui.getPercDesc());
		itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
	}

	/**
	 * Checks a delivered item's unit price against its origin order. Nothing happens without an
	 * origin row or when the difference is zero at 2 decimals. With a TOP tolerance, a variation
	 * within it, or in a direction CONFVALEVENT68 does not check (1 checks increases, 2
	 * decreases), is accepted. Otherwise a difference above the user's event 68 limit, or any
	 * difference when the limit is zero, yields an approval request on the rule bus.
	 */
	public static void validarVariacaoVlrUnit(EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsNotaOrigem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			rsNotaOrigem = queNotaOrigem.executeQuery();
			if (!rsNotaOrigem.next()) {
				return;
			}

			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
			BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal("VLRUNIT");
			BigDecimal diferencaVlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").subtract(valorUnitOrigem), 2);
			if (diferencaVlrUnit.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}

			BigDecimal percVarVlrUnit = BigDecimal.ZERO;
			MathContext math = BigDecimalUtil.MATH_CTX;
			if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
				if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
					// Percentage variation, where an origin price of 0 counts as 100%. Origin 20
					// and new 21 give 5%, accepted under a 10% tolerance.
					percVarVlrUnit = diferencaVlrUnit.divide(valorUnitOrigem, math).multiply(BigDecimalUtil.CEM_VALUE, math);
				} else {
					percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
				}

				// Variação dentro da tolerância da TOP não exige liberação
				if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs().compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
					return;
				}

				Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
				int validaMaior = 1;
				int validaMenor = 2;
				if (percVarVlrUnit.signum() == -1 && validaDiferencaPara.intValue() == validaMaior || percVarVlrUnit.signum() == 1 && validaDiferencaPara.intValue() == validaMenor) {
					return;
				}
			}

			diferencaVlrUnit = diferencaVlrUnit.abs();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			String tipoEvento = "V";
			BigDecimal valorLimite = BigDecimal.ZERO;

			try {
				DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68L)});
				tipoEvento = limiteVO.asString("TIPOEVENTO");
				valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
			} catch (FinderException e) {
			}

			// A percentage limit is turned into money on the origin price: 5% of 20 is 1.00, so a
			// 1.50 difference needs approval.
			if ("P".equals(tipoEvento)) {
				valorLimite = BigDecimalUtil.getRounded(valorLimite.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			}

			// A zero limit also requires approval.
			if (valorLimite.compareTo(BigDecimal.ZERO) == 0 || valorLimite.compareTo(diferencaVlrUnit) <= -1) {
				StringBuffer mensagemObs = new StringBuffer();
				mensagemObs.append("Nro Único do Pedido de Origem: " + rsNotaOrigem.getBigDecimal("NUNOTAORIG"));
				mensagemObs.append(" Produto: " + itemVO.asBigDecimalOrZero("CODPROD"));
				mensagemObs.append(" - " + itemVO.asString("Produto.DESCRPROD"));
				if (!StringUtils.isEmpty(itemVO.asString("Produto.COMPLDESC"))) {
					mensagemObs.append(" - " + itemVO.asString("Produto.COMPLDESC"));
				}

				mensagemObs.append(" Houve uma variação de ");
				if ("P".equals(tipoEvento)) {
					mensagemObs.append(percVarVlrUnit + "%");
				} else {
					mensagemObs.append("R$ " + BigDecimalUtil.formatCurrency(diferencaVlrUnit, 2));
				}

				// The request's limit is the TOP tolerance expressed in money on the origin price.
				BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT")).divide(BigDecimalUtil.CEM_VALUE, math);
				LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
				ls.setVlrLimite(vlrLimiteLiberacao);
				ls.setVlrAtual(diferencaVlrUnit);
				ls.setVlrTotal(valorUnitOrigem);
				ls.setDescricao(mensagemObs.toString());
				ls.setLiberador(BigDecimal.ZERO);
				ls.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
				ls.setSolicitante(codUsu);
				LiberacaoAlcadaHelper.processarLiberacao(ls);
				if (ls.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(ls);
					ctx.getBarramentoRegra().addMensagem("Aguardando liberação para variação do vlr. unitário acima do permitido.");
				}

				// Returns whether or not the request stays pending.
				return;
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void calcularDescQtdeGrupoProd(DynamicVO cabVO) throws Exception {
		this.calcularDescQtdeGrupoProd(cabVO, null);
	}

    /**
     * Applies quantity-tier promotions by product discount group. Item quantities are summed per
     * group and promotion, and each item gets the tier whose QTDE is the smallest above that sum,
     * or the largest tier when none is above. Base price, unit price, total and discount check are
     * then redone for it. With no tier and outside confirmation it throws; with tiers, ICMS is
     * recalculated for the note.
     */
    public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);

            // Busca, para cada item da nota, a faixa de desconto por quantidade do seu grupo de desconto
            sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE ");
            sql.appendSql("\t\tFROM TGFDPQ DPQ ");
            sql.appendSql("\t\t\t\t\t   , TGFITE ITE ");
            sql.appendSql("\t\t\t\t\t   , TGFPRO PRO ");
            sql.appendSql("\t\t   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE ");
            sql.appendSql("\t\t      FROM TGFPRO PRO ");
            sql.appendSql("\t\t\t\t\t         , TGFITE ITE ");
            sql.appendSql(", TGFDES DES ");
            sql.appendSql(", TGFCAB CAB ");
            sql.appendSql(", TGFCPL CPL ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD IS NOT NULL ");
            sql.appendSql("AND DES.GRUPODESCPROD = PRO.GRUPODESCPROD ");
            sql.appendSql("AND DES.USADESCQTD = 'G' ");
            sql.appendSql("AND DES.DTINICIAL <= ONLYDATE(DBDATE()) ");
            sql.appendSql("AND DES.DTFINAL >= ONLYDATE(DBDATE()) ");
            sql.appendSql("AND (DES.CODEMP = 0 OR DES.CODEMP = ITE.CODEMP) ");
            sql.appendSql("AND (DES.CODLOCAL = 0 OR DES.CODLOCAL = ITE.CODLOCALORIG) ");
            sql.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
            sql.appendSql("AND (DES.CODPARC = 0 OR DES.CODPARC = CAB.CODPARC) ");
            sql.appendSql("AND CPL.CODPARC = CAB.CODPARC ");
            // The partner group matches either the asterisk literal or the partner's own group.
            sql.appendSql("AND (DES.GRUPODESCPARC = '***************' OR DES.GRUPODESCPARC = CPL.GRUPODESCPARC) ");
            sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO) GDP ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
            sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND M.QTDE > GDP.QTDITE), 0) OR ");
            sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
            sql.appendSql(")");


            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rset = sql.executeQuery();

            BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE;
            BigDecimal vlrunit = BigDecimalUtil.ZERO_VALUE;
            boolean temDescontoQtde = false;

            while (rset.next()) {
                temDescontoQtde = true;

                // Each row's item is loaded as an entity so that changes are written through
                // setValueObject.
                PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();

                // remove as solicitações de liberação ainda não liberadas do item antes de recalcular o desconto
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);

                posicionaProduto(itemVO.asBigDecimal("CODPROD"));
                // Percentage tiers set base = VLRCUS × (1 - PERCDESC/100), so 50 at 10% gives
                // 45.00; other tiers use the PERCDESC column as the base itself.
                if ("P".equals(rset.getString("TIPDESC"))) {
                    precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR"));
                } else {
                    precoBase = rset.getBigDecimal("PERCDESC");
                }

                // A changed base first scales the current unit back by PRECOBASE/VLRCUS, then
                // applies the tier: VLRUNIT 48, PRECOBASE 48 and VLRCUS 50 give 50, then 45.00 at
                // 10%.
                if (precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                    vlrunit = BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);

                    if ("P".equals(rset.getString("TIPDESC"))) {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR")));
                    } else {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(BigDecimalUtil.safetyDivision(precoBase, itemVO.asBigDecimal("PRECOBASE"), mathCtx), prodVO.asInt("DECVLR")));
                    }
                } else {
                    itemVO.setProperty("VLRUNIT", precoBase);
                }

                itemVO.setProperty("PRECOBASE", precoBase);

                itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), prodVO.asInt("DECVLR"))));

                itemNotaEntity.setValueObject((EntityVO) itemVO);

                //Refaz os calculos novamente
                if (!confirmando) {
                    // The discount check runs only outside confirmation.
                    CalculoDescontoInfo descItem = calculaDesconto(itemVO, false);

                    validaDescontoMensagens(descItem, itemVO);
                }
            }

            if (rset != null) {
                rset.close();
            }

            // Valida se foi encontrado algum desconto promocional da qtde para os itens da nota
            if ((temDescontoQtde == false) && !confirmando) {
                throw new Exception("N\u00e3o existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota.");

            }

            if (temDescontoQtde) {
                ImpostosHelpper helper = new ImpostosHelpper();

                // While confirming with an entity given, the helper works on that entity instead
                // of reloading the note.
                if (confirmando && (cabEntity != null)) {
                    helper.referenciarNota(cabVO, cabEntity);
                } else {
                    helper.carregarNota(cabVO);
                }

                helper.setForcarRecalculo(true);
                helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));

            }

        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
}
