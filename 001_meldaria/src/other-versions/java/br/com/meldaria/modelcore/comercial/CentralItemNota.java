/*
 * Prices, discounts and totals for the items of a commercial note (nota), with the checks that go
 * with them. inicializaNota loads the header, its TOP, tipo de negociação and parceiro into
 * fields, derives the per-note flags and positions the product; most other methods read that
 * shared state, so it must be called first. inicializaProduto builds a
 * ComercialUtils.PrecoUnitarioInfo (read-only flags, local, controle, unit price from cost, price
 * table, currency or formula, then juros and promotions). recalcularValores reacts to one edited
 * item field, and the validation methods compare discounts with configured maximums, adding to the
 * shared mensagens and liberacoesSolicitadas lists. atualizarVar separately moves delivered
 * quantities across the TGFVAR links of an item.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import com.meldaria.util.StringUtils;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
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
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import java.sql.Connection;
import java.util.HashMap;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import java.sql.ResultSetMetaData;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import com.meldaria.util.JdbcUtils;
import java.util.Arrays;
import java.sql.Types;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.util.VariacaoPrecoUtil;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

public class CentralItemNota {
	/**
	 * Used for every intermediate division so that non-terminating quotients such as 1/3 keep 64
	 * significant digits instead of throwing ArithmeticException; each value is rounded to its
	 * final scale later with getRounded.
	 */
	private static final MathContext mathCtx                   = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Divisor that turns a percentage field into a fraction, e.g. 12 becomes 0.12.
	 */
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private static final String COMPOSICAO_PADRAO_KIT = "D";

	/**
	 * Código da configuração para obter o produto por referência
	 */
	private static final int PRODUTO_POR_REFERENCIA = 1;

	/**
	 * Código da configuração para obter o produto por referência ou código do produto
	 */
	private static final int PRODUTO_POR_AMBOS = 2;

	/**
	 * Same session property key that validaDescontoMensagens reads and getMultDescMax sets as a
	 * literal.
	 */
	private static final String IGNORA_VALIDACAO_DESC_MAX = "ignora.validacao.desconto.maximo";

	/**
	 * Formula evaluator behind the maximum-discount formula; created lazily by
	 * inicializaContextoFormula or avaliaFormulaDescontoMaximoItens, which register its query
	 * types once and refill their data per item.
	 */
	private AvaliadorFormula avaliador;

	/**
	 * Number of the note whose header-level query results were last loaded into avaliador; while
	 * it matches the item's note, avaliaFormulaDescontoMaximoItens skips the header, region, city,
	 * seller, parceiro, negotiation, user and company queries.
	 */
	private BigDecimal nunotaCargaAvaliador;

	/**
	 * Set through setCodProdutoPaiMP; when non-null, getProdutoPaiMP loads this product, and its
	 * flags then drive the read-only and IPI rules in place of prodVO.
	 */
	private BigDecimal codProdPaiMP;
	/**
	 * Cached answer of ehCFOForaEstado(); inicializaVariaveis resets it to null so each loaded
	 * note asks ImpostosHelpper at most once.
	 */
	private Boolean ehCFOForaEstado; // Indica se a CFO é de fora do estado
	/**
	 * Pending approval requests gathered by the discount validations; cleared whenever another
	 * note is loaded.
	 */
	private Collection liberacoesSolicitadas;
	/**
	 * Warning texts gathered by the validations for the caller; cleared together with
	 * liberacoesSolicitadas when another note is loaded.
	 */
	private Collection mensagens;

	/** Cabeçalho da nota cujos itens são processados */
	private DynamicVO cabVO;
	/**
	 * Parceiro of the loaded note, taken from the header's Parceiro relation in
	 * inicializaVariaveis.
	 */
	private DynamicVO parcVO;
	/** Produto que está sendo manuseado nesse item */
	private DynamicVO prodVO;
	/**
	 * TOP of the loaded note, from the header's TipoOperacao relation; most branches test its
	 * CALCICMS, TIPMOV and USARPRECOCUSTO fields.
	 */
	private DynamicVO topVO;

	/**
	 * Tipo de negociação of the loaded note, from the header's TipoNegociacao relation; supplies
	 * CODTIPVENDA, DESCMAX, DESCPROM and the discount formula.
	 */
	private DynamicVO tpvVO;

	/** Fachada de entidades DWF */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Created lazily by getImpostosHelpper, which reloads the current header on every call;
	 * recalcularValores also assigns it through that getter.
	 */
	private ImpostosHelpper impostosHelpper;

	/**
	 * Registry info of extra fields for the header, item and product query types, built in
	 * inicializaContextoFormula and passed again whenever those types are instantiated.
	 */
	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;

	/**
	 * SQL templates built in inicializaContextoFormula; as written they hold TOP 0 / ROWNUM < 1
	 * blocks and keep the real filter inside a NORMAL comment, and adicionaQueryAvaliador strips
	 * the AVALFORM blocks and the NORMAL markers before running them, which leaves the filtered
	 * query with its ? parameters.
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
	 * When true, inicializaProduto converts prices to the item's alternate unit even when not
	 * called from the screen.
	 */
	private boolean aplicarDescontoUnidadesAlternativas;
	/**
	 * Per-note flag set in inicializaVariaveis: paramCalcPrecoICMS and paramPodeAlterarVlrLiq and
	 * a sale; enables the embedded-ICMS price path of VLRUNITLIQ edits and table-price use in
	 * calculaDesconto.
	 */
	private boolean calcPrecoICMS;
	/**
	 * Per-note flag: paramUsaDescontoFOB on a sale; passed to ContaCorrenteFlexHelper and used as
	 * a fallback source of the maximum discount.
	 */
	private boolean descFOB;

	/**
	 * True when the header TIPMOV is C, O or E; compras use global price decimals and the product
	 * DESCMAX directly.
	 */
	private boolean ehCompra;

	/**
	 * True when the series is CF, the TOP is marked CUPOMFISCAL, its BASENUMERACAO is A, or
	 * ComercialUtils sees a DAV pre-sale; cupom notes reject negative discounts and may truncate
	 * totals.
	 */
	private boolean ehCupomFiscal;

	/**
	 * True when the data source dialect code is 0; it feeds the paramDecPreco cap.
	 */
	private boolean ehOracle;
	/**
	 * True when the TOP TIPMOV is T.
	 */
	private boolean ehTransf;
	/**
	 * True when the TOP COMPLEMENTO is S; it makes the unit price editable.
	 */
	private boolean ehComplemento;
	/**
	 * True when the header TIPMOV is P, V or D.
	 */
	private boolean ehVenda;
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
	 * Loaded from parameters, then narrowed in inicializaVariaveis so it can stay true only for
	 * TIPMOV P notes.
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

	/**
	 * When false, a discount above the maximum in validaDescontoMensagens raises an error instead
	 * of creating an approval request.
	 */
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

	/**
	 * Read once from ComercialUtils; gates the promotion lookup inside getMultDescMax.
	 */
	private boolean usaDescontoPromocional;
	private boolean usaProdutoPorReferenciaNaCentral;
	/**
	 * Defaults to true; recalcularValores then refuses edits to items that already have a
	 * delivered quantity.
	 */
	private boolean validarQtdEntrege;
	private boolean paramUsaTabelaCompraPorCR;
	private boolean paramUsaMultiplicadorDeValorSoEmVendas;
	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;

	// Parâmetros
	private int paramAliqDesc;
	/**
	 * Decimals for purchase unit values returned by getCasasDecimais.
	 */
	private int paramDecCusto;
	/**
	 * paramDecCusto capped at 4 when it exceeds 4, ST is not embedded in the price and the dialect
	 * is not 0; e.g. 6 becomes 4, while 3 stays 3.
	 */
	private int paramDecPreco;
	/**
	 * Decimals for values in an alternate unit, from UnidadeProdutoUtils.getDecimaisVOA.
	 */
	private int paramDecVlrVolAlt;
	/**
	 * Value 2 makes distribuirDescontoAteMax do nothing; value 1 makes reinicializaVlrUnit always
	 * reprice.
	 */
	private int paramRecalculaPrecoAlteraTipNeg;
	/**
	 * Price-table mode; 9 adds the parceiro/empresa price formula and the VLRREPRED deduction, 7
	 * demands a NUTAB on certain sales.
	 */
	private int paramTipoTabela;
	/**
	 * Maximum-discount mode: 0 disables validation, 1 only warns, 4 neither warns nor blocks in
	 * validaDescontoMensagens, other values block or request approval; 3 with a product in
	 * promotion gives that product a 100% limit.
	 */
	private int paramValidaDescMaximo;

	/**
	 * TOP codes for which a purchase price comes from the STP_SW_PRECO_FORNECEDOR procedure before
	 * any other source.
	 */
	private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;
	/**
	 * Per-note flag: purchase, the CR table parameter on, parceiro USATABCRFORN S and TOP
	 * VALTBCOMPCR S; the price then comes from the TabelaPrecoCR row and the unit price is locked.
	 */
	private boolean usaTabelaPorFornecedorCR;
	/**
	 * Per-note flag from PrecificadorTopHelper: the TOP has its own price table, which then
	 * overrides the requested codTab.
	 */
	private boolean usaTabelaPorTOP;
	private boolean paramUSATABALTERN;

	/**
	 * Per-note flag: cost-by-controle parameter on and the TOP USARPRECOCUSTO is one of R, L, E,
	 * S, G, M, Z, V; a controle edit then reprices the item.
	 */
	private boolean utilizaControleCustoParaPreco;

	private boolean paramConfKitInd;

	/**
	 * Set by inicializaCamposSomenteLeitura when the parent product has TIPOKIT D.
	 */
	private boolean kitPadrao;

	/**
	 * When true, isRecalcularPrecoBase returns false, so a QTDNEG recalculation keeps the stored
	 * PRECOBASE.
	 */
	private boolean duplicandoNota;

	/**
	 * Defaults to true; when false, limparDescontoDigitadoItemPromocao leaves the typed discounts
	 * alone.
	 */
	private boolean permiteLimparDescontoDigitado;

	/**
	 * Created on first use by calcularPrecoDinamico or recalcularPrecoDinamico and reused
	 * afterwards.
	 */
	private CalculoPrecoDinamico calculoPrecoDinamico;

	/**
	 * Enables aplicarReducaoPrecoFOB on sales: the header PERCDESCFOB is taken off the unit price.
	 */
	private boolean paramUsaPercDescFobVenda;

	/**
	 * When true, embedded IPI and ST are not removed from the table price in inicializaProduto.
	 */
	private boolean paramStIpiEmbutidoComoDescontoItem;

	/**
	 * The collections must exist before inicializaParametros; parameters are read once here, so
	 * later parameter changes do not reach an existing instance.
	 */
	public CentralItemNota() throws Exception {
		this.mensagens = new ArrayList();
		this.liberacoesSolicitadas = new ArrayList();

		inicializaParametros();
		this.validarQtdEntrege = true;
		this.permiteLimparDescontoDigitado = true;
	}

	/**
	 * Delegates with qtdAnt 0, which skips the adjustment for quantity not yet served.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		atualizarVar(nuNota, sequencia, qtdAlt, 0.0D);
	}

	/**
	 * Positive qtdAlt takes quantity back from the item's links, newest origin first; negative
	 * qtdAlt gives it back, oldest origin first, limited by each origin's remaining balance from
	 * quePedOrig.sql.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		// A zero change returns at once: no link query and no excess check.
		if (qtdAlt != 0.0D) {
			// Read on every call rather than taken from paramConfKitInd.
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

			// Atualiza a quantidade atendida nas ligações (TGFVAR) do item; com kit independente, os componentes acompanham a alteração.
			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia});

			// The session is taken here so the NativeSql of the negative branch can use it; the
			// finally block closes it on every path, including the early return.
			JdbcWrapper jdbc = null;
			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				// quantidade positiva: reduz a quantidade atendida nas ligações
				if (qtdAlt > 0.0D) {
					// busca todas as ligações do item (V.NUNOTA = ? AND V.SEQUENCIA = ?), ordenando pela origem, para que atualize até que a qtd volte a ser zero
					finder.setOrderBy("NUNOTAORIG DESC");
					Collection<PersistentLocalEntity> variosPedidosEntitys = dwfEntityFacade.findByDynamicFinder(finder);

					// qtdAnt maior que zero indica alteração: desconta de qtdAlt a parte de qtdAnt ainda não atendida nas ligações
					if (qtdAnt > 0.0D) {
						// Example: qtdAlt 10, qtdAnt 4 and links already serving 3 give qtdAlt =
						// 10 − (4 − 3) = 9.
						double dobTotQtdAtend = 0.0D;
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
							dobTotQtdAtend = BigDecimalUtil.addDouble(dobTotQtdAtend, variosPedidosVO.asDouble("QTDATENDIDA"));
						}
						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, BigDecimalUtil.subtractDouble(qtdAnt, dobTotQtdAtend));
					}

					// retira a qtd atendida nas ligações em V
					if (qtdAlt > 0.0D) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

							// Self-links (NUNOTA equal to NUNOTAORIG) and links serving nothing
							// are skipped, so only real origin links are reduced.
							if ((variosPedidosVO.asInt("NUNOTA") == variosPedidosVO.asInt("NUNOTAORIG")) || (variosPedidosVO.asDouble("QTDATENDIDA") == 0.0D))
								continue;

							// With independent kits, each linked component row is reduced by its
							// QTDFORMULA times the kit change, e.g. 2 × 3 = 6; what a component
							// cannot absorb does not change the kit's own qtdAlt.
							if (confKitInd) {
								InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
								infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
								infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
								infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
								infAltVar.setQtdAlt(qtdAlt);
								for (PersistentLocalEntity compVarEntity : buscaComponentesVarEntitys(infAltVar)) {

									DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();
									Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

									alterarQtdAtendidaVar((qtdFormula * infAltVar.getQtdAlt()), compVarEntity, compVarVO);
								}
							}
							// The remainder returned carries over to the next link in the loop.
							qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);
							// encerra quando não for mais necessário alterar qtd atendida em V
							if (qtdAlt == 0.0D) {
								// Stops once the whole change has been absorbed, which also skips
								// the excess check below.
								return;
							}

						}
					}
				} else {
					// quantidade negativa: devolve quantidade atendida às ligações, limitada ao saldo da origem
					finder.setOrderBy("NUNOTAORIG");
					// From here the change is handled as a positive amount; ascending NUNOTAORIG
					// order gives back to the oldest origins first.
					qtdAlt = Math.abs(qtdAlt);

					NativeSql natSql = new NativeSql(jdbc);
					// The SQL is loaded once and reused for every link; cleanParameters resets its
					// bindings per link.
					natSql.loadSql(getClass(), "quePedOrig.sql");
					Collection<PersistentLocalEntity> variosPedidosEntitys = dwfEntityFacade.findByDynamicFinder(finder);

					for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
						DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
						if (variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG")) {
							natSql.cleanParameters();

							if (confKitInd) {
								InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
								infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
								infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
								infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
								infAltVar.setQtdAlt(qtdAlt);
								for (PersistentLocalEntity compVarEntity : buscaComponentesVarEntitys(infAltVar)) {
									DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();
									Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

									atualizarRestoQtdAtenCompVar((qtdFormula * infAltVar.getQtdAlt()), natSql, compVarVO, compVarEntity);
								}
							}

							// Whatever this origin's balance could not take carries over to the
							// next link.
							qtdAlt = atualizarRestoQtdAtenCompVar(qtdAlt, natSql, variosPedidosVO, variosPedidosEntity);
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			// An already loaded header is reused as it is; only a missing one is read from the
			// database.
			if (this.cabVO == null) {
				this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			// Local copy of the TOP that shadows the topVO field.
			DynamicVO topVO = this.cabVO.asDymamicVO("TipoOperacao");
			// Sobrou quantidade sem ligação que a absorva: erro se a TOP exige cotação, não aceita faturamento acima e o item tem ligação na TGFVAR.
			if (qtdAlt > 0.0D && !"N".equals(topVO.asString("EXIGECOTACAO")) && "N".equals(topVO.asString("ACEITAFATACIMA"))) {
				// The error is raised only when quantity is left over and the item has at least
				// one TGFVAR link.
				if (existeLigacaoTGFVAR(nuNota, sequencia)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01998", new IllegalStateException("A quantidade entregue n\u00e3o pode ser maior que a quantidade negociada."));
				}

			}
		}
	}

	/**
	 * Confirma a existência de ligação do item na TGFVAR.
	 */
	private boolean existeLigacaoTGFVAR(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		// True as soon as one TGFVAR row exists for the note and sequence.
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota, sequencia})).isEmpty();
	}

	/**
	 * The first column of quePedOrig.sql is the origin balance. Example: balance 5 and qtdAlt 3
	 * add 3 to QTDATENDIDA and return 0; balance 2 and qtdAlt 3 add 2 and return 1; a balance of
	 * zero or less adds nothing but still writes the row back.
	 */
	private double atualizarRestoQtdAtenCompVar(double qtdAlt, NativeSql natSql, DynamicVO variosPedidosVO, PersistentLocalEntity variosPedidosEntity) throws Exception {
		natSql.setNamedParameter("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTAORIG"));
		natSql.setNamedParameter("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
		ResultSet rset = natSql.executeQuery();
		// só altera a ligação quando a consulta retorna a origem; o saldo retornado limita o quanto é devolvido
		if (rset.next()) {
			if (rset.getDouble(1) > 0.0D) {
				if (rset.getDouble(1) > qtdAlt) {
					variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
					qtdAlt = 0.0D;
				} else {
					qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, rset.getDouble(1));
					variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil.addDouble(variosPedidosVO.asDouble("QTDATENDIDA"), rset.getDouble(1))));
				}
			}
			// The VO is written back to the entity whenever the origin row was found, even when
			// nothing changed.
			variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		}
		return qtdAlt;
	}

	/**
	 * Takes up to qtdAlt from the link's QTDATENDIDA and returns what is left. Example:
	 * QTDATENDIDA 5 and qtdAlt 3 leave 2 served and return 0; QTDATENDIDA 2 and qtdAlt 3 leave 0
	 * and return 1.
	 */
	private double alterarQtdAtendidaVar(double qtdAlt, PersistentLocalEntity variosPedidosEntity, DynamicVO variosPedidosVO) throws Exception {
		if (variosPedidosVO.asDouble("QTDATENDIDA") > qtdAlt) {
			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil.subtractDouble(variosPedidosVO.asDouble("QTDATENDIDA"), qtdAlt)));
			qtdAlt = 0.0D;
		} else {
			qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, variosPedidosVO.asDouble("QTDATENDIDA"));
			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
		}
		// Writing the VO back to the entity is what persists the new served quantity.
		variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		return qtdAlt;
	}

	/**
	 * Finds the TGFVAR rows of the note that are not self-links and whose origin item also appears
	 * as a self-link row for the given origin note and sequence; atualizarVar treats each result
	 * as a component of the linked item.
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

		// Parameters follow the order of the ? marks: this note, then the origin note and origin
		// sequence of the inner EXISTS.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[]{infAltVar.getNuNota(), infAltVar.getNuNotaOrig(), infAltVar.getSequenciaOrig()});

		return dwfEntityFacade.findByDynamicFinder(finder);
	}

	/**
	 * Result of the discount calculation for one item or summed over several; every field starts
	 * at zero, so an empty item list yields an all-zero result.
	 */
	public static class CalculoDescontoInfo {
		// Valor do desconto real do(s) item(ns)
		public BigDecimal curDesc = BigDecimal.ZERO;
		// Valor do % de desconto real distribuido do(s) item(ns)
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		// Valor do desconto máximo do(s) item(ns)
		public BigDecimal curDescMax = BigDecimal.ZERO;
		// Valor da reposição dos aumentos de aliquota
		public BigDecimal curDif = BigDecimal.ZERO;
		// Valor total da tabela do(s) item(ns)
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
	 * Stock-control description for the current product, filled by getProdInfo.
	 */
	public static class CentralItemNotaInfo {
		/** Label do tipo controle de estoque */
		public String labelControleEstoque; // Label do tipo de controle que o utilizador insere na Nota
		/** Lista de opções do tipo controle de estoque */
		public String listaOpcoesControleEstoque; // Lista de opções do controle de estoque do produto
		/** Tipo controle de estoque para o local */
		public String tipControleEstoque; // P=Parceiro, L=Lote, V=Validade, I/S=título do produto
		/** Tipo de lançamento nota */
		public String tipLancNota; // Tipo de lançamento do produto na Nota
	}

	/**
	 * Returns table total, actual discount, maximum discount and alíquota replacement for one
	 * item. Example: QTDNEG 10 at table price 5.00 gives curTotTab 50.00; VLRTOT 50 and VLRDESC 4
	 * give curDesc 4.00; a multiplier of 0.05 gives curDescMax 2.50. validarDesconto and the item
	 * loops use the result.
	 */
	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab = BigDecimal.ZERO;

		CalculoDescontoInfo result = new CalculoDescontoInfo();

		// With validation off, an all-zero result makes every later comparison pass.
		if (paramValidaDescMaximo == 0) {
			// Caso parâmetro de desconto máximo inativo, não recalcula.
			return result;
		}
		// Only TIPMOV P, V and L are checked; other notes get the all-zero result.
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			// Caso o tipo de movimento não seja P, V ou L, não recalcula
			return result;
		}

		// Replaces prodVO, so after this call the shared product is this item's product.
		posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));

		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;

		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			// The item's own table value VLRCUS is trusted when present and IPI is not embedded;
			// otherwise the price is looked up again from the note context.
			if ((itemNotaVO.asDouble("VLRCUS") != 0.0) && (!(itemNotaVO.asDouble("VLRIPI") > 0.0)
					|| !ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO))) {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			} else {
				ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"),
						cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
						tpvVO.asBigDecimal("CODTIPVENDA"), prodVO.asBigDecimal("CODPROD"),
						(itemNotaVO.asBigDecimal("CODLOCALORIG")), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"), topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));

				curTabela = precoTabela.getValorVenda();
				// Records that the total came from a fresh table lookup; it changes the IPI
				// addition and the unit multiplier check below.
				usaTabela = true;
			}
		} else if (calcPrecoICMS || "S".equals(this.prodVO.asString("DIMENSOES"))) {
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}

		DynamicVO unAltVO = null;
		// An alternate unit is looked up only when the item's CODVOL differs from the product's.
		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"))) {
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"),
					itemNotaVO.asString("CODVOL"), (itemNotaVO.asString("CONTROLE")), false, cabVO.asString("TIPMOV"));
		}

		// A zero table price falls back to the item total, so curDesc then equals the item's
		// VLRDESC.
		if (curTabela.doubleValue() == 0.0) {
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		} else if (unAltVO != null) {
			// For an alternate unit, quantity and price are first rounded to the alternate-unit
			// decimals.
			curTotTab = getVlrTotal(
					BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt),
					BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));
			// The value multiplier is applied only when it is not 1 and the price came from the
			// table or differs from VLRCUS at 4 decimals; e.g. a total of 20.00 with MULTIPVLR 1.5
			// becomes 30.00.
			if (unAltVO.asDouble("MULTIPVLR") != 1.0 && (usaTabela ||
					(BigDecimalUtil.getRounded(curTabela, 4).doubleValue() != (BigDecimalUtil
							.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4)).doubleValue()))) {
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")),
						paramDecVlrVolAlt);
			}
		} else {
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"), curTabela);
		}

		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT")
				.subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
		// With embedded IPI the item IPI goes into the unit total, and into the table total only
		// when that total did not come from the table lookup.
		if ((itemNotaVO.asDouble("VLRIPI") > 0.0) && (ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO))) {
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
			}

			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}

		// A fraction, not a percentage: 10% comes back as 0.10.
		BigDecimal dobPerc = getMultDescMax(itemNotaVO);
		BigDecimal dobAliq = BigDecimal.ZERO;
		BigDecimal curDif;
		// The replacement term applies only when the company ICMS classification is not C,
		// paramAliqDesc is nonzero and the CFO is out of state.
		if (!"C".equals(
				ImpostosHelpper.getClassifICMSEmp(this.cabVO.asBigDecimal("CODEMP"), this.topVO, this.parcVO))
				&& paramAliqDesc != 0 && ehCFOForaEstado()) {
			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
			ctxAliq.setCodProd(prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
			ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));

			ImpostosHelpper ih = getImpostosHelpper();
			// When abreAliquota fails, dobAliq stays zero and only DESCMAX reduces the minimum.
			if (ih.abreAliquota(ctxAliq)) {
				ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();

				dobAliq = infoAliq.aliquota;
			}

			// Minimum after the negotiation maximum and the opened rate: with DESCMAX 10 and rate
			// 12, a 100.00 total gives 100 × 0.9 × 0.88 = 79.20.
			BigDecimal curMinimoTabela = curTotTab
					.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
					.multiply(BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx)));
			// With ALIQICMS 12 this is 100 − 79.20 / 0.88 − 10 = 0.00; with ALIQICMS 18 it is 100
			// − 96.585 − 10 = −6.59.
			curDif = BigDecimalUtil
					.getRounded(curTotTab.subtract(curMinimoTabela.divide(
							BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)), mathCtx))
							.subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx))),
					2);
		} else {
			// Sem reposição de alíquota
			curDif = BigDecimal.ZERO;
		}

		// Both amounts are rounded to 2 decimals, the scale the validators compare at.
		BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc), 2);
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni), 2);
		// Bonus discount is not counted as a discount: table 50, unit total 46 and VLRDESCBONIF
		// 1.50 give curDesc 2.50 instead of 4.00.
		if (this.usaDescontoBonificacao && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0)) {
			curDesc = BigDecimalUtil.getRounded(
					curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")), 2);
		}
		// Runs after curDesc is computed, so only the reported table total changes to the item's
		// net total.
		if (somarPrecoDigitado) {
			curTotTab = curTotUni;
		}

		result.curDesc = curDesc;
		result.curDif = curDif;
		result.curTotTab = curTotTab;
		result.curDescMax = curDescMax;

		return result;
	}

	/**
	 * Adds up the discounts of the note's product items, excluding USOPROD S and D, and M as well
	 * when finished-product ICMS uses the MPs and the note is not a purchase.
	 */
	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado)
			throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");
		if (paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}
		sql.append(")");
		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(),
				new Object[]{this.cabVO.asBigDecimal("NUNOTA")});

		return calculaDescontoItensNota(this.dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	/**
	 * Same summation restricted to service items (USOPROD S).
	 */
	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado)
			throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});

		return calculaDescontoItensNota(this.dwfEntityFacade.findByDynamicFinderAsVO(finderItens), validar, somarPrecoDigitado);
	}

	/**
	 * Only a real change of IPI does anything: ICMS fields are cleared for recalculation, and
	 * VLRDESC is recomputed unless discounts are computed without taxes, since the discount base
	 * may include IPI.
	 */
	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI)
			throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);

		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {
			itemVO.setProperty("VLRIPI", newVlrIPI);

			limpaICMS(itemVO);

			if (!this.paramCalcPercDescSemImpostos) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * VLRDESC is recomputed only when the discount base includes ST (TOP SOMASUBST not N) and
	 * taxes are part of the base.
	 */
	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST)
			throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);

		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {
			itemVO.setProperty("VLRSUBST", newVlrSubST);

			if ((!this.paramCalcPercDescSemImpostos) && (!"N".equals(this.topVO.asString("SOMASUBST")))) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * Adds the header PERCDESC to each item's PERCDESC. With a sum at or below the product DESCMAX
	 * the sum is used; above it, DESCMAX is used, except that a promotional call leaves
	 * non-promotional products uncapped. Example: item 3, header 4, DESCMAX 5 gives 5; DESCMAX 10
	 * gives 7.
	 */
	public void distribuirDescontoAteMax(boolean promocao)
			throws Exception {
		Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?",
				new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
		// Nothing to do without items or when the tipo de negociação setting is 2.
		if (itens.isEmpty() || this.paramRecalculaPrecoAlteraTipNeg == 2) {
			return;
		}

		Iterator<?> ite = itens.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

			if ((promocao && (!promocao || !"S".equals(produtoVO.asString("PROMOCAO")))) || !((itemVO.asDouble("PERCDESC")
					+ this.cabVO.asDouble("PERCDESC")) > produtoVO.asDouble("DESCMAX"))) {
				// Produtos em promoção ficam de fora quando a distribuição não é de promoção
				if (!promocao && "S".equals(produtoVO.asString("PROMOCAO"))) {
					// Only reached for items whose summed percentage fits within DESCMAX.
					continue;
				}
				itemVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC").add(this.cabVO.asBigDecimal("PERCDESC")));
			} else {
				itemVO.setProperty("PERCDESC", produtoVO.asBigDecimal("DESCMAX"));
			}

			// Promotional distribution never goes above 100%.
			if (promocao && (itemVO.asDouble("PERCDESC") > 100.0)) {
				itemVO.setProperty("PERCDESC", BIGD_100);
			}

			// VLRDESC follows the new percentage before taxes are cleared, and each entity is
			// saved before the single ICMS recalculation after the loop.
			recalculaValorDesconto(itemVO);

			limpaImpostos(itemVO);

			getImpostosHelpper().zerarICMS(itemVO);

			itemEntity.setValueObject((EntityVO) itemVO);
		}

		// One ICMS pass for the whole note after all items were saved.
		getImpostosHelpper().calculaICMS(true);
	}

	/**
	 * Quantity times unit price at 64 digits, then 2 decimals: 3 × 1.235 = 3.705 becomes 3.71 when
	 * rounded; cupom notes with the truncation parameter use truncateMGE instead.
	 */
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);

		if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		return result;
	}

	/**
	 * Example: unit 10.00, PERCDESCFOB 5 and DECVLR 2 give a discount of 0.50 and a unit price of
	 * 9.50; nothing changes without a header, on non-sales, with a zero percentage or a zero
	 * price.
	 */
	private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception{
		
		// Recomputed from the header here instead of using the ehVenda field.
		boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))  : false;
			if (this.paramUsaPercDescFobVenda && ehVenda) {
			
				BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
				BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
				
				if(percDescFob.doubleValue() > 0  && vlrUnit.doubleValue() != 0) {
					BigDecimal vlrDescFob = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
					vlrUnit = vlrUnit.subtract(vlrDescFob, mathCtx);
					pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit, prodVO.asInt("DECVLR")));
				}	
			}
	}

	public AvaliadorFormula getAvaliador() {
		return this.avaliador;
	}

	/**
	 * The live list, not a copy; it is emptied when another note is loaded.
	 */
	public Collection getLiberacoesSolicitadas() {
		return this.liberacoesSolicitadas;
	}

	/**
	 * The live list of warnings; inicializaVariaveis clears it.
	 */
	public Collection getMensagens() {
		return this.mensagens;
	}

	public CentralItemNotaInfo getProdInfo()
			throws Exception {
		CentralItemNotaInfo info = new CentralItemNotaInfo();
		info.tipControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"),
				this.prodVO.asBigDecimal("CODPROD"));
		info.listaOpcoesControleEstoque = this.prodVO.asString("LISCONTEST");
		info.tipLancNota = StringUtils.getNullAsEmpty(this.prodVO.asString("TIPLANCNOTA"));
		if ("P".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Parceiro";
		} else if ("L".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Lote";
		} else if ("V".equals(info.tipControleEstoque)) {
			info.labelControleEstoque = "Data de Validade";
		} else if ((info.tipControleEstoque != null) && ("I-S".indexOf(info.tipControleEstoque) > -1)) {
			info.labelControleEstoque = this.prodVO.asString("TITCONTEST");
		}

		return info;
	}

	/**
	 * Input of inicializaProduto; the short overloads fill only product, unit, local, controle,
	 * note and sequence.
	 */
	public static class ParamsInicializacaoProduto {
		/** Produto com operação */
		public BigDecimal codProd;
		/** Volume com operação */
		public String codVol;
		/** Local de estoque com operação. */
		public BigDecimal codLocal;
		/** Controle de estoque com operação */
		public String controle;
		/** Número da nota */
		public BigDecimal nuNota;
		/** Sequencia do item na nota */
		public BigDecimal seqNota;
		/** Código da tabela de preço. */
		public BigDecimal codTab;
		/** Código do vendedor */
		public BigDecimal codVend;
		/**
		 * A positive value replaces the table unit price, rounded to the product DECVLR.
		 */
		public BigDecimal precoAbaComponentes;
		/**
		 * Enables alternate-unit conversion of quantity and price and sends CENTRAL = S to the
		 * unit procedure.
		 */
		public boolean chamadoPelaTela = false;
		/**
		 * Passed to ComercialUtils.getUsoProd; reinicializaVlrUnit sets it from ehMateriaPrima.
		 */
		public boolean fMP = false;
		/**
		 * Keeps pricing going even when the TOP USARPRECOCUSTO is N.
		 */
		public boolean forcarCalcPreco = false;
		/** Numero de Serie reservado */
		public String nrSerieReserva;
		/**
		 * Sets the loaded item's discount and the TGFDES percentage to zero instead of keeping the
		 * stored discount.
		 */
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		/**
		 * Returns right after the FOB reduction, before ST removal, dynamic price, juros and
		 * promotions.
		 */
		public boolean buscarApenasPreco;
		/**
		 * Quantity given to the dynamic price calculation.
		 */
		public BigDecimal qtdDinamica;
		/**
		 * Copied into the result before the promotional discount when the computed quantity is
		 * zero, so quantity-based promotions see the real quantity.
		 */
		public BigDecimal qtdNeg;
		/**Campos dinâmicos a copiar para o item*/
		public Map<String, Object> camposDinamicos;
		/** Tipo de separação do item **/
		public String tipoSeparacao;
	}

	/**
	 * Inicializa os campos somente leitura do item da nota, conforme o produto, <br/>
	 * a TOP, o tipo de movimento e os par&acirc;metros do sistema. <br/>
	 */
	public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui)
	  throws Exception
	{
		// Every rule below reads prodVO, so a missing product fails here.
		if (prodVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01999", new Exception("O produto deve ser informado."));
		}
		String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
		// A blank type becomes a space, which matches none of the letter lists tested below.
		if (tipLancNotaProd == null) tipLancNotaProd = " ";

        pui.setQtdEntregueReadOnly(true);
       
        
        // Faz algumas determinações baseado no tipo de lançamento do produto.
        pui.setQtdNegReadOnly(("Q-A-V".indexOf(tipLancNotaProd) < 0 && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf)));
        // Unit price is editable for types U and A, purchases, transfers and complement TOPs.
        pui.setVlrUnitReadOnly("U-A".indexOf(tipLancNotaProd) < 0 && !ehCompra && !ehTransf && !ehComplemento);
        pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
        // Total is editable for types T and V, purchases, and transfers with the same typing
        // parameter.
        pui.setVlrTotReadOnly(("T-V".indexOf(tipLancNotaProd) < 0 && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf)));
        // On cupom notes, types T and V swap: the unit price becomes editable and the total is
        // locked.
        if (ehCupomFiscal && "T-V".indexOf(tipLancNotaProd) >= 0)
        {
        	pui.setVlrUnitReadOnly(false);
        	pui.setVlrTotReadOnly(true);
        }
        pui.setPercDescDigitadoReadOnly(true);
        pui.setVlrDescDigitadoReadOnly(true);
        pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
        pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
        // The destination local always follows the origin local's flag.
        pui.setCodLocalOrigReadOnly(!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL"));
        pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());

        String topCALCICMS = topVO.asString("CALCICMS");
        // With independent kits, a parent product of type D also locks the checked quantity and
        // the product; quantity is locked for every such component, and the rules below then use
        // the item's own product.
        DynamicVO produtoVO = getProdutoPaiMP();
        if (produtoVO != null && paramConfKitInd) {
        	kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
        	if (kitPadrao){
        		pui.setQtdConferidaReadOnly(true);
        		pui.setCodProdReadOnly(true);
        	}
        	pui.setQtdNegReadOnly(true);
        	produtoVO = null;
        }
        if (produtoVO == null) {
        	produtoVO = prodVO;
        }

        /*
         * Habilita o CODTRIB somente quando o CALCICMS da TOP for 'D' ou 'B'.
         */
        if (!"D".equals(topCALCICMS) && !"B".equals(topCALCICMS))
        {
        	pui.setCodTribReadOnly(true);
        }
        else
        {
        	pui.setCodTribReadOnly(false);
        }
        
        // Locked when the note is neither purchase nor sale, or when the TOP CALCICMS is neither B
        // nor D.
        boolean isEditaCstIpi = (! ehCompra && ! ehVenda) || (! "B".equals(topCALCICMS) && ! "D".equals(topCALCICMS));
        pui.setCstIpiReadOnly(isEditaCstIpi);
        pui.setCodEnqIpiReadOnly(isEditaCstIpi);
        // ipiReadOnly also depends on the product's TEMIPICOMPRA or TEMIPIVENDA flag.
        boolean ipiReadOnly = ipiReadOnly(produtoVO);
        pui.setBaseIPIReadOnly(ipiReadOnly);
        pui.setVlrIPIReadOnly(ipiReadOnly);

        /*
         * Campos de ICMS e substituição tributária ficam somente leitura quando o CALCICMS da TOP
         * for 'A', 'C' ou 'G', ou quando a informação do produto na empresa for 'N'.
         */
        boolean icmsReadOnly = "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) 
                || "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), produtoVO.asBigDecimalOrZero("CODPROD")));

        // Somente leitura no campo controle caso opção de controle não marcado.
        boolean controleReadOnly = true;
        // Controle is editable only with the controle parameter on and a stock-control type other
        // than N.
        if (paramUtilizaControle) {
        	controleReadOnly = false;
        	if ( "N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))) ) {
                controleReadOnly = true;
            }
        }
        
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);

		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);
		
		// The unit price comes from the CR table, so it is locked.
		if(usaTabelaPorFornecedorCR){
			pui.setVlrUnitReadOnly(true);
		}
		
		// A session user with a contato code gets controle, locals, discount and values all
		// locked, overriding the flags set above.
		boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
		if(b2bMode){
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);	
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		
		//Sempre read only
		pui.setQtdPendenteReadOnly(true);
		
		// This runs after the kit rule, so for these TIPMOV values it unlocks the checked quantity
		// even for a type-D kit.
		if("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1){
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		}else{
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}

		// The reserved serial stays editable only when global series are on, the product uses them
		// and the note is a sale.
		if (!NumeroSerieGlobalHelper.usaSerieGlobal()
				|| !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
				|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}

	/**
	 * Registers every query type the maximum-discount formula can read; the data itself is loaded
	 * per item in avaliaFormulaDescontoMaximoItens.
	 */
	public void inicializaContextoFormula() throws Exception
	{
		if(avaliador == null) {
		  avaliador = new AvaliadorFormula();
		}

    	EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");

    	regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
    	// VLRLIQ is added as a calculated field that always resolves to 0.0 in the item type.
    	regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {

			public Object resolve(DynamicVO vo) {
				return Double.valueOf(0.00);
			}
    	}));
    	avaliador.registryType("queItens", daoItemNota, regInfoItens);

    	sbNota = new StringBuffer();
    	sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
    	sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
    	sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
    	sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
    	sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
    	sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");
    	regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "TGFCAB");
    	ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCab", sbNota.toString(), regInfoCab);
 
		sbRegiao = new StringBuffer();
		sbRegiao.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRegiao", sbRegiao.toString());				
		
		sbCid = new StringBuffer();
		sbCid.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCidade", sbCid.toString());
		
		sbVendDM = new StringBuffer();
		sbVendDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queVendDM", sbVendDM.toString());
				
		sbParcDM = new StringBuffer();
		sbParcDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queParcDM", sbParcDM.toString());
				
		sbProd = new StringBuffer();
		sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
		sbProd.append("${campos.adicionais.tgfpro} ");
		sbProd.append("FROM TGFPRO ");
		sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");
    	// addCamposAdicionais fills the ${campos.adicionais.tgfpro} placeholder with the product's
    	// extra fields.
    	sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
    	regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");
    	ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queProd", sbProd.toString(), regInfoProd);
    	
		sbGrupo = new StringBuffer();
		sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
		sbGrupo.append("FROM TGFGRU ");
		sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGrupo", sbGrupo.toString());		

		sbTipNeg = new StringBuffer();
		// This type has two parameters, CODTIPVENDA and DHALTER, both supplied when it is loaded.
		sbTipNeg.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTipNeg", sbTipNeg.toString());

		sbUsuario = new StringBuffer();
		sbUsuario.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queUsuario", sbUsuario.toString());

		sbEmp = new StringBuffer();
		sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queEmp", sbEmp.toString());
	}

	public void inicializaNota(BigDecimal nuNota) throws Exception {
		// Loads the header without positioning a product; prodVO becomes null.
		inicializaNota(nuNota, null);
	}

	public void inicializaNota(DynamicVO notaVO) throws Exception {
		inicializaNota(notaVO, null);
	}

	public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws
			Exception {
		// The header is reloaded only when the note number changes, so repeated calls for the same
		// note keep the cached header and flags.
		if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
					nuNota });
			inicializaVariaveis(vo);
		}
		// The product is always repositioned, and a null code clears prodVO.
		posicionaProduto(codProd);
	}

	public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws
	Exception {
		// The given VO is trusted as is; it is used only when its note number differs from the
		// cached one.
		if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA")) {
			inicializaVariaveis(notaVO);
		}
		posicionaProduto(codProd);
	}

	/**
	 * Applies a reserved serial number only with global series on, a product that uses them and a
	 * sale TOP; a blank number does nothing.
	 */
	private void tratarNrSerieReserva(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        if (StringUtils.getEmptyAsNull(params.nrSerieReserva) != null 
        		&& NumeroSerieGlobalHelper.usaSerieGlobal() 
        		&& NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
        		&& ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {

            // The serial must pass validaStatusAtual with status E, or pricing stops with an
            // error.
            if (!NumeroSerieGlobalHelper.validaStatusAtual(params.nrSerieReserva, "E")) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR, "CORE_E02000", new Exception(
                                String.format("A série %s não se encontra em estoque "
                                		+ "e não é possível comercializá-la.", params.nrSerieReserva)));
            }

            pui.setNrSerieReserva(params.nrSerieReserva);
            // A serial number stands for one unit, so quantity is fixed at 1.
            pui.setQtdNeg(BigDecimal.ONE);

            if (paramUtilizaLocal && prodVO.asBoolean("USALOCAL")) {
                // The local is forced to where the serial sits and locked; params.codLocal is
                // changed so the local chain in inicializaProduto starts from it.
                params.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(params.nrSerieReserva, params.codProd, cabVO.asBigDecimal("CODEMP"));
                pui.setCodLocalOrigReadOnly(true);
            }

			/* Aplicar o desconto registrado na avaria do número de série. */
	        Collection<DynamicVO> registroAvariaSerie = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{params.nrSerieReserva}));
	        // The first damage record with a positive percentage supplies the initial discount;
	        // for an existing item, inicializaProduto later replaces it with the stored discount.
	        if (!registroAvariaSerie.isEmpty()) {
	        	DynamicVO registroVO = registroAvariaSerie.iterator().next();
        		if (registroVO.asDouble("PERCDESC") > 0) {
	        		pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
	        	}
	        }
	        
        }
        
	}

    /**
     * Reprices the stored item in place from its own product, unit, local, controle and sequence.
     */
    private void inicializarPUI(DynamicVO itemVO, BigDecimal nuNota) throws Exception {
        ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"),
                itemVO.asString("CODVOL"),
                itemVO.asBigDecimal("CODLOCALORIG"),
                itemVO.asString("CONTROLE"),
                nuNota,
                itemVO.asBigDecimal("SEQUENCIA"));
        setPUIData(pui, itemVO);
    }

    /**
     * Copies ten priced fields into the item; VLRUNITMOE and PERCDESCTGFDES are not copied here.
     */
    private void setPUIData(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO itemVO) throws Exception {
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

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, null);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return inicializaProduto(p);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(
     ParamsInicializacaoProduto params
    ) throws Exception {
        // Loads header and product first; the read-only rules throw if the product is missing.
        inicializaNota(params.nuNota, params.codProd);
        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);

        // Read-only flags are decided first because the quantity default below depends on whether
        // quantity is locked.
        inicializaCamposSomenteLeitura(pui);

        // Posicionando as informações da taxa da simulação.
        this.posicionaTaxaSimulacao();

        tratarNrSerieReserva(params, pui);

        pui.setCodVol(params.codVol);
        pui.setCodVolPad(this.prodVO.asString("CODVOL"));

        pui.setCodVend(params.codVend);

        //Status da nota
        if (params.seqNota != null) {
            try {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{params.nuNota, params.seqNota});
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));

                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                }
            } catch (FinderException e) {

            }
        } else {
            // For a new item the status is L when the header is L, P when the TOP postpones stock
            // update without ATUALEST R, otherwise A.
            if ("L".equals(this.cabVO.asString("STATUSNOTA"))) {
                pui.setStatusNota("L");
            } else if ("S".equals(this.cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
                pui.setStatusNota("P");
            } else {
                pui.setStatusNota("A");
            }
        }

        // Unit is chosen only when the caller gave none.
        if (pui.getCodVol() == null) inicializaCodVol(pui, params);

        // A locked quantity starts at 1, or at the product AGRUPMIN when the TOP validates it and
        // it is positive; an editable one starts at 0 unless a serial already set it to 1.
        if (pui.isQtdNegReadOnly()) {
            if (this.topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (this.prodVO.asDouble("AGRUPMIN") > 0.0D) pui.setQtdNeg(this.prodVO.asBigDecimal("AGRUPMIN"));
                else pui.setQtdNeg(BigDecimal.ONE);
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else {
            if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) pui.setQtdNeg(BigDecimal.ZERO);
        }

        //LOCAL
        pui.setStatusLote(this.topVO.asString("STATUSBAIXAEST"));
        // Products without locals always get local 0; otherwise getLocal walks its fallback chain
        // when locals are in use.
        pui.setCodLocalOrig(BigDecimalUtil.getValueOrZero(params.codLocal));

        if (!this.prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else if (this.paramUtilizaLocal) {
            pui.setCodLocalOrig(getLocal(BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, this.cabVO, false, params.seqNota));
        }

        //CONTROLE
        pui.setControle(params.controle);
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque((BigDecimal) this.cabVO.asBigDecimal("CODEMP"), params.codProd);

        // Type N gets a single-space controle; a missing lot controle may repeat the note's last
        // controle.
        if ("N".equals(tipoControleEstoque)) {
            pui.setControle(" ");
        } else if (pui.getControle() == null) {
            if ((this.paramUtilizaControle) && (this.paramRepeteUltimoControle) && (getExcLoteContPreco(tipoControleEstoque))) {
                // Repetir ultimo controle.
                pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
            }
        }

        // TIPOSEPARACAO S forces USOPROD F instead of asking ComercialUtils.
        if ("S".equals(params.tipoSeparacao))
            pui.setUsoProd("F");
        else
        pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asString("TIPMOV"), params.fMP));

        // Company, local and controle used for cost lookups, as resolved by ComercialUtils.
        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODEMPNEGOC"), this.topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());

        boolean considerarPromocao = true;
        // Prices start at zero, so every early return below yields a zero price with the flags and
        // local filled; the discount is kept.
        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        pui.setVlrUnit(BigDecimalUtil.ZERO_VALUE);
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);
        pui.setPercDesc(BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        pui.setIndEscala(this.prodVO.asString("INDESCALA"));
        pui.setCnpjFabricante(this.prodVO.asString("CNPJFABRICANTE"));
        pui.setCodBenefNaUF(this.prodVO.asString("CODBENEFNAUF"));
        pui.setCodAgregacao(this.prodVO.asString("CODAGREGACAO"));

        // Last cost is filled only for TIPMOV J, Q, L, P, V, D and T; dialect code 1 rounds it to
        // 4 decimals.
        if ("J-Q-L-P-V-D-T".indexOf(this.topVO.asString("TIPMOV")) > -1) {
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());
            if (this.dwfEntityFacade.getJdbcWrapper().getDialect() == 1) custo = BigDecimalUtil.getRounded(custo, 4);
            pui.setCusto(custo);
        } else {
            pui.setCusto(BigDecimal.ZERO);
        }

        pui.setDecQtd(this.prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(this.prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(this.prodVO.asString("MARCA"));
        pui.setNCM(this.prodVO.asString("NCM"));

        String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");

        if (!params.forcarCalcPreco) {
            // TOP USARPRECOCUSTO N stops here with zero prices unless forcarCalcPreco is set.
            if ("N".equals(topUSARPRECOCUSTO)) {
                return pui;
            }
        }

        // Price by local with no local chosen cannot be priced yet.
        if (((this.paramPrecoPorLocal) && ((this.prodVO.asBoolean("USALOCAL")) && (BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()).intValue() == 0)))) {
            return pui;
        }
        // Price by controle with a lot controle still missing cannot be priced yet.
        if (this.paramPrecoPorControle && !"N-E".contains(tipoControleEstoque)) {
            if ((pui.getControle() == null) && (getExcLoteContPreco(tipoControleEstoque))) {
                return pui;
            }
        }

        // These USARPRECOCUSTO letters take the unit price from a cost field instead of a price
        // table.
        boolean buscarCusto = (topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1);

        boolean resolveValorUnit = true;

        if (this.ehCompra) {
            // For listed purchase TOPs the procedure price wins; an empty result falls back to the
            // normal sources below.
            if ((!this.paramTOPsCompraCustoFornecedor.isEmpty() && this.paramTOPsCompraCustoFornecedor.contains(this.topVO.asBigDecimal("CODTIPOPER")))) {
                BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, this.prodVO.asBigDecimal("CODPROD"), pui.getControle());
                if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                    pui.setVlrUnit(precoDoFornecedor);
                    resolveValorUnit = false;
                }
            }
        }

        // Decides whether tipo de negociação juros apply before the promotional discount (here) or
        // after it (further down); vlrUnitSemTxTpv keeps the price before juros.
        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
        BigDecimal vlrUnitSemTxTpv = null;

        if (resolveValorUnit) {
            // Purchases use the global price decimals, others the product DECVLR.
            int decimais = 2;
            if (this.ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = this.prodVO.asInt("DECVLR");
            }
            // A company alternate table is published in the session and disables the cost path, so
            // the table branch prices the item.
            if ((this.paramUSATABALTERN) && ("S".equals(this.topVO.asString("USATABALTEMP")))) {
                DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{this.cabVO.asBigDecimal("CODEMP")});
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    JapeSession.putProperty("usa.tabela.preco.alternativa", empVO.asBigDecimal("CODTABALT"));
                    buscarCusto = false;
                }
            }
            // Cost path: price is the last cost of the TOP's cost field, and VLRCUS equals the
            // price after optional juros.
            if ((!usaTabelaEspecial()) && (buscarCusto)) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                if ((!aplicarTxJurosAposDescontoPromocional) && (pui.getVlrUnit().doubleValue() > 0.0D) && (this.paramTaxaInclusaCusto)) {
                    vlrUnitSemTxTpv = pui.getVlrUnit();
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(this.cabVO.asBigDecimal("Contrato.CODMOEDA"), this.cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrMoeda), this.prodVO.asInt("DECVLR")));
            } else {
                if (this.usaTabelaPorFornecedorCR) {
                    // The first CR table row for parceiro and cost center is used; its version is
                    // chosen by today's date, not DTNEG.
                    Collection tabelas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?", new Object[]{this.cabVO.asBigDecimalOrZero("CODPARC"), this.cabVO.asBigDecimalOrZero("CODCENCUS")}));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = (DynamicVO) tabelas.iterator().next();
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    if (this.usaTabelaPorTOP) {
                        // A TOP price table, when found, replaces whatever codTab the caller
                        // passed.
                        PrecificadorTopHelper precificadorTop = new PrecificadorTopHelper(this.topVO.asBigDecimal("CODTIPOPER"));
                        precificadorTop.setCodEmp(this.cabVO.asBigDecimal("CODEMP"));
                        precificadorTop.setCodProj(this.cabVO.asBigDecimal("CODPROJ"));
                        if("S".equals(this.prodVO.asString("USOPROD")))
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.SERVICO);
                        else
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.PRODUTO);
                        
                        BigDecimal codTabTOP = precificadorTop.getTabelaPrecoPelaTop();
                        params.codTab = (codTabTOP == null ? params.codTab : codTabTOP);
                       
                    }
                    if (params.codTab == null) {
                        // Without an explicit table the price comes from the note's full context;
                        // currency TOPs keep the currency price and convert it with
                        // atualizaValorUnitario.
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"),
                         this.cabVO.asBigDecimal("CODPARC"),
                         this.cabVO.asBigDecimal("CODVEND"),
                         this.tpvVO.asBigDecimal("CODTIPVENDA"),
                         params.codProd, pui.getCodLocalOrig(),
                         this.cabVO.asTimestamp("DTNEG"),
                         pui.getControle(),
                         this.topVO.asString("TIPMOV"),
                         this.cabVO.asString("CIF_FOB"));

                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                            atualizaValorUnitario(precoTabela.getValorVenda(), pui);
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {
                        // An explicit table is read at today's date with the given local and
                        // controle.
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                boolean temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO);
                boolean retirarSTVenda = ("S".equals(this.parcVO.asString("RETSTVENDA"))) || ("A".equals(this.parcVO.asString("RETSTVENDA")));
                boolean temStEmbutido = ((ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV"))) && (retirarSTVenda)) && (ImpostosHelpper.temICMS(this.cabVO, params.codProd));
                // Embedded IPI is removed from the price: 110.00 with a 10% IPI rate becomes 110 /
                // 1.10 = 100.00; a missing rate row leaves the price unchanged.
                if (temIpiEmbutido && (!temStEmbutido) && (!this.paramStIpiEmbutidoComoDescontoItem)) {
                    try {
                        DynamicVO aliquotaIPIVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{this.prodVO.asBigDecimal("CODIPI")});

                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), 2));
                    } catch (FinderException e) {

                    }
                }
                // The FOB reduction applies to the price after IPI removal.
                aplicarReducaoPrecoFOB(pui);
                if (params.buscarApenasPreco) return pui;
                // Embedded ST is removed by computing a one-unit item with a helper that does not
                // save taxes; when it yields nothing, only IPI is removed as above.
                if ((temStEmbutido) && (!this.paramStIpiEmbutidoComoDescontoItem)) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.setAtualizaImpostos(false);
                    impostosHelpper.setCalcularTudo(false);

                    ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);
                    itemVO.setNUNOTA(params.nuNota);
                    itemVO.setCODEMP(this.cabVO.asBigDecimal("CODEMP"));
                    itemVO.setCODPROD(params.codProd);
                    itemVO.setVLRUNIT(pui.getVlrUnit());
                    itemVO.setVLRTOT(pui.getVlrUnit());
                    itemVO.setQTDNEG(BigDecimal.ONE);


                    ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);
                    if (valoresSt != null) {
                        pui.setVlrUnit(valoresSt.vlrUnit);
                    } else if (temIpiEmbutido) {
                        try {
                            DynamicVO aliquotaIPIVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{this.prodVO.asBigDecimal("CODIPI")});
                            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), 2));
                        } catch (FinderException e) {

                        }
                    }
                }
                // Dynamic pricing may replace the price before table rounding and juros.
                calcularPrecoDinamico(pui, params);
                // Rounding, juros and the promotion cap apply only when a table was found or a
                // component price was given.
                if ((pui.getNuTab() != null) || ((params.precoAbaComponentes != null) && (params.precoAbaComponentes.doubleValue() > 0.0D))) {
                    if ((params.precoAbaComponentes != null) && (params.precoAbaComponentes.doubleValue() > 0.0D))
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, this.prodVO.asInt("DECVLR")));
                    else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
                    }
                    if ((!aplicarTxJurosAposDescontoPromocional) && (considerarPromocao) && (pui.getVlrUnit().doubleValue() > 0.0D)) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();
                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
                    }
                    // For a promotional product in a non-purchase note, a discount above DESCMAX
                    // (compared at 3 decimals) is cut to DESCMAX unless the negotiation has a
                    // special rate for it.
                    if ((!ComercialUtils.ehCompra(this.topVO.asString("TIPMOV"))) && (this.prodVO.asBoolean("PROMOCAO")) && (BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(this.prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue())) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, this.tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0.0D) {
                            pui.setPercDesc(BigDecimalUtil.getValueOrZero(this.prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    // VLRCUS keeps the table price after juros and before the parceiro/empresa
                    // formula.
                    pui.setVlrCus(pui.getVlrUnit());
                    if ((this.paramTipoTabela == 9) && (!this.ehCompra)) {
                        int decVlr = this.prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(this.cabVO, null, pui);
                        if (precoParceiroEmpresa != null) pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                    }
                }
                // A sale with zero table price sets ServiceContext status 2 and a message instead
                // of throwing, unless zero is accepted or the item is a summed kit component, has
                // a currency price, ignores the check or lacks a required controle.
                if (!ComercialUtils.aceitaVlrUnitZero(this.cabVO)) {
                    if ((BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0.0D) && (ComercialUtils.ehVenda(this.topVO.asString("TIPMOV")))) {
                        // Se preço do item for um componente de um kit independente ele soma o preço no kit.
                        // Caso contrário nao deixa passar.
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());
                        boolean temPrecoMoeda = (  ("S".equals(this.topVO.asString("OPERCOMMOEDA")))
                         && (BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0.0D));

                        boolean isValidarPrecoZeroPorControle = (this.paramPrecoPorControle) && (pui.getControle() == null);

                        boolean permitirPrecoZero = isSomaPrecoComponenteAoKit || (params.ignorarValidacaoPrecoZero) || (temPrecoMoeda) || (isValidarPrecoZeroPorControle);

                        if (!permitirPrecoZero) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            if (ctx != null) {
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format("A tabela contextualizada foi a tabela %s.\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", this.paramTipoTabela, this.prodVO.asBigDecimal("CODPROD"), this.prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }
            }
        }
        // Promotional discounts apply only when the price did not come from cost.
        if ((considerarPromocao) && (!buscarCusto)) {
            if ((params.qtdNeg != null) && (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO) == 0)) {
                pui.setQtdNeg(params.qtdNeg);
            }

            ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, this.topVO, this.tpvVO, this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv);
        }

        // Second placement of juros, after the promotional discount, when the session parameter
        // asks for it.
        if ((aplicarTxJurosAposDescontoPromocional) && (resolveValorUnit)) {
            if ((!usaTabelaEspecial()) && (buscarCusto)) {
                if ((pui.getVlrUnit().doubleValue() > 0.0D) && (this.paramTaxaInclusaCusto)) {
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if ((!usaVlrMoedaContratoComoValorUnitario()) && (pui.getNuTab() != null) && (considerarPromocao) && (pui.getVlrUnit().doubleValue() > 0.0D)) {
                ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
            }

        }

        // Flex base price is computed on standard-unit values, before the alternate-unit
        // conversion below.
        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(this.cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(this.descFOB);

        contaFlex.calculaPrecoBaseFlex();

        // Standard-unit quantity and price are saved before conversion.
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());
        if ((params.chamadoPelaTela) || (isAplicarDescontoUnidadesAlternativas())) {
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo((BigDecimal) this.prodVO.asBigDecimal("CODPROD"), pui.getCodVol(), pui.getControle(), false, this.cabVO.asString("TIPMOV"));
            if (uniAltVO != null) {
                if (uniAltVO.asDouble("MULTIPVLR") != 1.0D) {
                    // With the alternate-unit price parameter the unit price becomes VLRCUS times
                    // the multiplier, e.g. 10.00 × 12 = 120.00; otherwise unit, base and VLRCUS
                    // are each multiplied.
                    if (this.paramPrecoUnidAlt) {
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));

                        pui.setPrecoBase(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pui.getPrecoBase()).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), mathCtx), this.paramDecVlrVolAlt));
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));
                    }
                }
                pui.setVlrUnidPad(pui.getVlrUnit());
                // From the screen, units whose QUANTIDADE is not 1 also convert quantity and unit
                // value through UnidadeProdutoUtils.
                if ((params.chamadoPelaTela) && (uniAltVO.asDouble("QUANTIDADE") != 1.0D)) {
                    if (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).doubleValue() > 0.0D)
                        pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                    pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                }
            }
        }

        // Destination local and controle start equal to the origin.
        pui.setCodLocalDest(pui.getCodLocalOrig());
        pui.setControleDest(pui.getControle());

        // The complement text comes from the Produto entity; a missing row leaves it unset.
        try {
            DynamicVO proVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{params.codProd});
            pui.setComplDesc(proVO.asString("COMPLDESC"));
        } catch (FinderException e) {

        }

        return pui;
    }

   /**
    * Example: a price of 10.00 with quote 5.20 and 2 unit decimals becomes 52.00; without a
    * session map, header VLRMOEDA and the item decimals are used, and any error building them
    * leaves the price unchanged.
    */
   private void atualizaValorUnitario(BigDecimal valorVenda, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
      HashMap<String, BigDecimal> valoresMoeda = (HashMap)JapeSession.getProperty("RECALCULARVALORESMOEDA");
      if (valoresMoeda == null) {
         try {
            DynamicVO itemVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("CODPROD", pui.getCodProd());
            itemVO.setProperty("CODVOL", pui.getCodVol());
            itemVO.setProperty("CONTROLE", pui.getControle());
            CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(this.cabVO, itemVO);
            valoresMoeda = new HashMap();
            valoresMoeda.put("VLRCOTACAOMOEDA", this.cabVO.asBigDecimalOrZero("VLRMOEDA"));
            valoresMoeda.put("DECIMAISVLRUNITARIO", new BigDecimal(dec.decimaisVlrUnitario));
         } catch (Exception ex) {
            valoresMoeda = null;
         }
      }

      if (valoresMoeda != null) {
         BigDecimal valor = BigDecimalUtil.getRounded(valorVenda.multiply(valoresMoeda.get("VLRCOTACAOMOEDA"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.getValueOrZero(valoresMoeda.get("DECIMAISVLRUNITARIO")).intValue());
         pui.setVlrUnit(valor);
      }

   }

   private boolean usaVlrMoedaContratoComoValorUnitario() {
      // True only without a special table, with USARPRECOCUSTO D, TIPMOV 8 or N and a contract
      // number.
      return !this.usaTabelaEspecial() && "D".equals(this.topVO.asString("USARPRECOCUSTO")) && "8-N".indexOf(this.topVO.asString("TIPMOV")) > -1 && this.cabVO.asInt("NUMCONTRATO") != 0;
   }

   private boolean usaTabelaEspecial() {
      return this.usaTabelaPorFornecedorCR || this.usaTabelaPorTOP;
   }

   private boolean getExcLoteContPreco(String tipContest) {
      // Only lot controle (L) counts, and only when lots are not excluded from price by controle.
      return !this.paramExcluiUtilizaControle && "L".equals(tipContest);
   }

   /**
    * Runs STP_SW_PRECO_FORNECEDOR on its own session, which is closed even when the call fails.
    */
   private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         jdbc = this.dwfEntityFacade.getJdbcWrapper();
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
    * A positive rate is cached in the session so later items reuse it; a zero rate is not cached
    * and is looked up again.
    */
   private void posicionaTaxaSimulacao() throws Exception {
      if (this.paramUsaSimulacaoFormasPagamento) {
         BigDecimal taxa = (BigDecimal)JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");
         if (taxa == null) {
            taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(this.cabVO.asBigDecimal("NUNOTA"), this.cabVO.asBigDecimal("CODTIPVENDA"));
            if (taxa.doubleValue() > 0.0) {
               JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
            }
         }

      }
   }

   public boolean isValidarQtdEntrege() {
      return this.validarQtdEntrege;
   }

   /**
    * Clears the tax fields of every item and recomputes ICMS against the old header; CALCICMS A
    * skips everything and G only runs for notes with status L.
    */
   public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception {
      Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
      if (!itens.isEmpty() && !"A".equals(this.topVO.asString("CALCICMS"))) {
         if (!"G".equals(this.topVO.asString("CALCICMS")) || "L".equals(this.cabVO.asString("STATUSNOTA"))) {
            Iterator ite = itens.iterator();

            while(ite.hasNext()) {
               PersistentLocalEntity itemEntity = (PersistentLocalEntity)ite.next();
               DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
               this.limpaImpostos(itemVO);
               itemEntity.setValueObject((EntityVO)itemVO);
            }

            this.getImpostosHelpper().recalculoICMS(this.cabVO, oldCabVO);
         }

      }
   }

	/**
	 * Options of reinicializaVlrUnit; campoAlterado PERCDESCFOB keeps the discount and CODPARC can
	 * clear a promotional discount.
	 */
	private static class ParamsReinicializacaoProduto{
		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS, recalculaDesconto;
        private String campoAlterado;

		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado)
		{
			super();
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
		}

		public ParamsReinicializacaoProduto() {
		}
	}

	// Recalcula os valores do item conforme o campo alterado.
	public void recalcularValores( String campoAlterado, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota ) throws Exception {
		// Positions the note and the item's product; every branch below reads prodVO and topVO.
		inicializaNota( nuNota, itemVO.asBigDecimal( "CODPROD" ) );

		// Delivered items cannot be edited unless partial-billing edits are allowed, or the pedido
		// parameter allows edits and the TOP has ATUALFIN 0.
		if (validarQtdEntrege && itemVO.asDouble( "QTDENTREGUE" ) != 0.0 && !ItemFaturadoHelper.alteraItemFatParcial( nuNota ) && (!paramPodeAlterarSemFin || topVO.asInt( "ATUALFIN" ) != 0)) {
			throw SKError.registry( TSLevel.ERROR, "CORE_E02001", new Exception("Este produto já foi faturado, veja 'Qtde Entregue'. Não pode ser alterado.") );
		}

		boolean volumeIgual = prodVO.asString( "CODVOL" ).equals( itemVO.asString( "CODVOL" ) );
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo( itemVO.asBigDecimal( "CODPROD" ), itemVO.asString( "CODVOL" ), itemVO.asString( "CONTROLE" ), cabVO.asString( "TIPMOV" ) );
		// An alternate unit needs both a different CODVOL and a registered conversion row.
		boolean volumeAlternativo = !volumeIgual && volAltVO != null;

		boolean ehNotaComplemento = "S".equals( cabVO.asString( "TipoOperacao.COMPLEMENTO" ) );
		boolean ehNotaAjuste = "A".equals( cabVO.asString( "TipoOperacao.COMPLEMENTO" ) );
		boolean ehCteComplemento = "C".equals( cabVO.asString( "TipoOperacao.TIPOCTE" ) );
		
		// Complement, adjustment or CTe complement TOPs with CALCICMS B keep typed ICMS and IPI
		// values as they are.
		boolean digitandoComplemento = topVO != null && "B".equals( topVO.asString( "CALCICMS" ) ) && ( ehNotaComplemento || ehNotaAjuste || ehCteComplemento );
		boolean digita = topVO != null && ( "B".equals( topVO.asString( "CALCICMS" ) ) || "D".equals( topVO.asString( "CALCICMS" ) ) );
		boolean atualizaCalculoISS = MGECoreParameter.getParameterAsBoolean( "mgecom.central.item.atualiza.calculo.iss" );

        if ( "VLRTOT".equals( campoAlterado ) ) {
			// Unit price is VLRTOT / QTDNEG, so a zero quantity is refused: 100.00 / 3 = 33.33 at
			// 2 decimals.
			if ( itemVO.asDouble( "QTDNEG" ) == 0 ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02006", new Exception("Informe a quantidade primeiro.") );
			}

			if ( ehCompra ) {
				itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRTOT" ).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ), ComercialUtils.getDecimaisPrecoGlobal() ) );
			} else {
				itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRTOT" ).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ), getCasasDecimais(volumeAlternativo) ) );
			}
	
			if ( volumeAlternativo ) {
				// VLRUNIDPAD keeps the standard-unit price.
				itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
			} else {
				itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
			}

			// Taxes are cleared before the discount is recomputed because the discount base may
			// include them.
			limpaImpostos( itemVO );

			recalculaValorDesconto( itemVO, volumeAlternativo );

			recalculaValorDescontoBonificacao( itemVO );
		} else if ( "QTDNEG".equals( campoAlterado ) ) {
            // The dynamic price is skipped when the cart or the caller asks to keep the typed
            // price.
            boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
            boolean informarPreco = itemVO.containsProperty( "INFORMARPRECO" ) ? (Boolean)itemVO.getProperty( "INFORMARPRECO" ) : false;

            if(!manterVrlUnitInformadoPeloCarrinho && !informarPreco ){
                recalcularPrecoDinamico( itemVO, volAltVO, volumeAlternativo );
            }

			// The header is read again from the database to find its negotiation.
			DynamicVO tgfCabVO =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",nuNota);
			Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("TipoNegociacao","this.CODTIPVENDA = ?", new Object[]{tgfCabVO.asBigDecimal( "CODTIPVENDA" )} ) );

			if (tgfTpv.isEmpty()) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02005", new PersistenceException("Tipo de negociação não existente") );
			}

			DynamicVO tgfTpvVO = tgfTpv.iterator().next();

			boolean ignorarDescontQtd = (itemVO.containsProperty( "IGNOREDESCPROMOQTD" ) && itemVO.asBoolean( "IGNOREDESCPROMOQTD" ));

			// Quantity promotions are checked only for DESCPROM D or Q, unless the item opts out.
			if ( !ignorarDescontQtd && tgfTpvVO.asString( "DESCPROM" ) != null && ( "D-Q".indexOf( tgfTpvVO.asString( "DESCPROM" ) ) > -1 ) ) {
				ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
				params.data = tgfCabVO.asTimestamp( "DTNEG" );
				params.codEmp = tgfCabVO.asBigDecimal( "CODEMP" );
				params.codProd = itemVO.asBigDecimal( "CODPROD" );
				params.codParc = tgfCabVO.asBigDecimal( "CODPARC" );
				params.codLocal = itemVO.asBigDecimal( "CODLOCALORIG" );
				params.finalidade = 1;
				params.tpvVO = tgfTpvVO;

				// The quantity is given in the standard unit when the item converts values in the
				// central.
				if (volumeAlternativo && itemVO.containsProperty( "CALCULAVALORESCENTRAL" ) && itemVO.asBoolean( "CALCULAVALORESCENTRAL" )) {
					params.qtdNeg = UnidadeProdutoUtils.getQuantidadeVolumeCadastro( itemVO.asBigDecimalOrZero( "QTDNEG" ), volAltVO);
				} else {
					params.qtdNeg = itemVO.asBigDecimalOrZero( "QTDNEG" );
				}
				
				params.itemVO = itemVO;
				params.nuNota = nuNota;
				params.codVend = tgfCabVO.asBigDecimal( "CODVEND" );
				// The table number comes from the item when positive; otherwise the product is
				// initialized again on this same instance to find one.
				params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
					
					@Override
					public BigDecimal getNuTab() throws Exception {

						if (itemVO.asInt( "NUTAB" ) > 0) {
							return itemVO.asBigDecimal( "NUTAB" );
						}
						
						ComercialUtils.PrecoUnitarioInfo pui;
				
						pui = CentralItemNota.this.inicializaProduto(
							itemVO.asBigDecimal( "CODPROD" ),
							itemVO.asString( "CODVOL" ),
							itemVO.asBigDecimal( "CODLOCALORIG" ),
							itemVO.asString( "CONTROLE" ),
							nuNota
						);
						
						return BigDecimalUtil.getValueOrZero(pui.getNuTab());
					}
				};
				
				ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao( params );
				
				if ( dp.isDescontoPorQuantidade() ) {
					// Type 1 is a percentage: any earlier price-tier promotion is undone by
					// restoring the table price before the percentage is applied.
					if ( dp.getTipo() == 1 ) {
					
						if ( itemVO.asDouble( "NUPROMOCAO" ) > 0d && itemVO.asDouble( "VLRVENDAPROMO" ) > 0d ) {
							BigDecimal precoTabela = itemVO.asBigDecimal( "VLRCUS" );
							if ( precoTabela != null ) {
								itemVO.setProperty( "VLRCUS", precoTabela );
	
								if ( volumeAlternativo ) {
									precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo( precoTabela, volAltVO );
								}
	
								itemVO.setProperty( "VLRUNIT", precoTabela );
								itemVO.setProperty( "VLRVENDAPROMO", BigDecimal.ZERO );
							}
						}
						itemVO.setProperty( "PERCDESC", dp.valor );
						itemVO.setProperty( "PERCDESCTGFDES", dp.valor );
					} else {						
						itemVO.setProperty( "PERCDESC", BigDecimal.ZERO );
						itemVO.setProperty( "PERCDESCTGFDES", BigDecimal.ZERO );

						boolean temAlgumaFaixaDePromoAplicada = itemVO.asDouble("NUPROMOCAO") > 0d && itemVO.asDouble("VLRVENDAPROMO") > 0;
						// A price promotion not below PRECOBASE with no tier applied keeps the
						// base price; otherwise the promotion price (converted to the item unit)
						// becomes VLRUNIT and is remembered in VLRVENDAPROMO.
						if( dp.getValor().compareTo( itemVO.asBigDecimalOrZero("PRECOBASE") ) > -1 && !temAlgumaFaixaDePromoAplicada ){
							itemVO.setProperty( "VLRUNIT", itemVO.getProperty("PRECOBASE") );
						}else{
							BigDecimal precoVendaPromocao = dp.getValor();
							itemVO.setProperty( "VLRVENDAPROMO",  precoVendaPromocao );

							if ( volumeAlternativo ) {
								precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo( precoVendaPromocao, volAltVO );
							}

							itemVO.setProperty( "VLRUNIT", precoVendaPromocao  );
						}
					}

                    itemVO.setProperty( "NUPROMOCAO", dp.nuPromocao );
					
					ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo( itemVO.asBigDecimal( "CODPROD" ) );
					pui.setVlrUnit( itemVO.asBigDecimal( "VLRUNIT" ) );
					pui.setPercDesc( itemVO.asBigDecimalOrZero( "PERCDESCTGFDES" ) );
					pui.setNuTab( itemVO.asBigDecimal( "NUTAB" ) );
					pui.setVlrCus( itemVO.asBigDecimal( "VLRCUS" ) );
					pui.setControle( itemVO.asString( "CONTROLE" ) );
					pui.setCodLocalOrig( itemVO.asBigDecimal( "CODLOCALORIG" ) );
				
					// A fresh helper recomputes PRECOBASE for the new price; the FOB flag is read
					// from the parameter directly.
					ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
					ccFlexHelp.setCabecalhoNota( cabVO );
					ccFlexHelp.setDescontoFob( MGECoreParameter.getParameterAsBoolean( "com.usa.desconto.fob" ) );
					ccFlexHelp.setCodProduto( itemVO.asBigDecimal( "CODPROD" ) );
					ccFlexHelp.setPrecoUnitarioInfo( pui );
					ccFlexHelp.calculaPrecoBaseFlex();

					itemVO.setProperty( "PRECOBASE", pui.getPrecoBase() );
				}
			}

			if ( volumeIgual ) {
				// Volume follows quantity times the product's or the alternate unit's M3.
				itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimalOrZero( "M3" ) ) );
			} else if ( volAltVO != null ) {
				itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( volAltVO.asBigDecimalOrZero( "M3" ) ) );
			}

			if ( volumeAlternativo && itemVO.containsProperty( "CALCULAVALORESCENTRAL" ) && itemVO.asBoolean( "CALCULAVALORESCENTRAL" ) ) {
				// QTDUNIDPAD is the quantity in the standard unit.
				itemVO.setProperty( "QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro( itemVO.asBigDecimalOrZero( "QTDNEG" ), volAltVO ) );
			} else {
				itemVO.setProperty( "QTDUNIDPAD", itemVO.asBigDecimalOrZero( "QTDNEG" ) );
			}

			// Total, tax clearing and discount follow the new quantity.
			calcularValorTotal( true, itemVO, false, volumeAlternativo );
			
			if (isRecalcularPrecoBase(itemVO)) {
				// Example: VLRTOT 200.00, PERCDESCBASE 5 and QTDUNIDPAD 10 give (200 − 10.00) / 10
				// = 19.00.
				BigDecimal precoBase = 
						itemVO.asBigDecimal("VLRTOT")
						.subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE") / 100.0d, 2))
						.divide(itemVO.asBigDecimal("QTDUNIDPAD"), mathCtx);

				itemVO.setProperty("PRECOBASE", precoBase);
			}

		} else if ( "VLRUNITLIQ".equals( campoAlterado ) || "VLRUNITLIQMOE".equals( campoAlterado ) ) {
			// An empty previous value counts as zero.
			BigDecimal vlrAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf( valorAnterior );
			BigDecimal vlrDesc;
			BigDecimal valor;

			if ( StringUtils.getEmptyAsNull( "VLRUNITLIQ" ) == null ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02003", new Exception("Valor não foi informado.") );
			}

			// Without product or unit the value is used as typed; purchases round to the price
			// decimals, others to the item decimals.
			if ( itemVO.getProperty( "CODPROD" ) == null || itemVO.asString( "CODVOL" ) == null ) {
				valor = itemVO.asBigDecimal( "VLRUNITLIQ" );
			} else if (ehCompra) {
				valor = BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero("VLRUNITLIQ"),paramDecPreco );
			} else {
				valor = BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo) );
			}

			// The discount is what the net price removes: VLRTOT 100.00, QTDNEG 4 and net 23.50
			// give 100 − 94.00 = 6.00.
			vlrDesc = itemVO.asBigDecimal( "VLRTOT" ).subtract( BigDecimalUtil.getRounded( itemVO.asBigDecimal( "QTDNEG" ).multiply( valor ), 2 ), mathCtx );

			// A net price above the unit price would mean a negative discount, which cupom notes
			// refuse.
			if ( ehCupomFiscal && vlrDesc.doubleValue() < 0 ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02004", new Exception("TOP de Cupon Fiscal não pode ter Desconto negativo.") );
			}

			// Nothing changes when the value is the same, unless the embedded-ICMS path must run.
			if ( valor.doubleValue() != vlrAnterior.doubleValue() || calcPrecoICMS ) {
				
				if ( calcPrecoICMS ) {
					DynamicVO parcEmpVO = null;
					
					try {
						parcEmpVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ParceiroEmpresGrupoIcms", new Object[]{ cabVO.getProperty( "CODEMP" ), cabVO.getProperty( "CODPARC" ) } );
					} catch ( FinderException e ) {}
				
					// The parceiro/company index is applied only when the TOP computes ICMS, the
					// product has ICMS at the company and the opened rate's E restriction matches
					// the parceiro's ICMS group.
					if ( parcEmpVO != null && parcEmpVO.asDouble( "INDPRECOEMBUT" ) != 0 ) {
						BigDecimal precoEmbut = BigDecimal.ZERO;
						
						if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && !"A".equals( topVO.asString( "CALCICMS" ) ) && "S".equals( ComercialUtils.getInfoProdutoEmpresa( 1, cabVO.asInt( "CODEMP" ), itemVO.asBigDecimalOrZero( "CODPROD" ) ) ) ) {
							DynamicVO empVO = (DynamicVO)cabVO.asDymamicVO( "Empresa.EmpresaFinanceiro" );						
							
							impostosHelpper = getImpostosHelpper( );
		
							if ( "S".equals( empVO.asString( "CALCICMS" ) ) ) {
								ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
								
								ctxAliq.setCodEmp( cabVO.asBigDecimal( "CODEMP" ) );
								ctxAliq.setCodEmpNeg( cabVO.asBigDecimal( "CODEMPNEGOC" ) );
								ctxAliq.setCodGrupoProd( prodVO.asBigDecimal( "CODGRUPOPROD" ) );
								ctxAliq.setCodParc( cabVO.asBigDecimal( "CODPARC" ) );
								ctxAliq.setCodParcDestino( cabVO.asBigDecimal( "CODPARCDEST" ) );
								ctxAliq.setCodParcRemetente( cabVO.asBigDecimal( "CODPARCREMETENTE" ) );
								ctxAliq.setCodProd( itemVO.asBigDecimal( "CODPROD" ) );								
								ctxAliq.setCodContatoEntrega( cabVO.asBigDecimal( "CODCONTATOENTREGA" ) );
								ctxAliq.setCodFinalidadeOperacao( itemVO.asBigDecimal( "NUFOP" ) );
								ctxAliq.setCodCidIniCTe( cabVO.asBigDecimal( "CODCIDINICTE" ) );
								ctxAliq.setCodCidFimCTe( cabVO.asBigDecimal( "CODCIDFIMCTE" ) );
								impostosHelpper.abreAliquota( ctxAliq );
							}
		
							BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro( cabVO.asBigDecimal( "CODEMP" ), cabVO.asBigDecimal( "CODPARC" ) );
		
							if ( "E".equals( impostosHelpper.getInfoAliquota().tipoRestricao ) && grpICMSParceiro.compareTo( impostosHelpper.getInfoAliquota().codigoRestricao ) == 0
									|| "E".equals( impostosHelpper.getInfoAliquota().tipoRestricao2 ) && grpICMSParceiro.compareTo( impostosHelpper.getInfoAliquota().codigoRestricao2 ) == 0 ) {
								precoEmbut = parcEmpVO.asBigDecimalOrZero( "INDPRECOEMBUT" );
							}
		
							// The helper's rate is reset so the next item opens its own.
							impostosHelpper.reinicializaAliquota();
						}
						
						if ( precoEmbut.doubleValue() != 0 ) {
							// Example: net 23.50 with index 10 gives a unit price of 23.50 × 1.10
							// = 25.85; total and discount are then recomputed from it.
							itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( valor.multiply( BigDecimal.ONE.add( precoEmbut.divide( BigDecimal.valueOf( 100l ), mathCtx ) ) ), getCasasDecimais(volumeAlternativo) ) );

							if ( volumeAlternativo ) {
								itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
							} else {
								itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
							}

							calcularValorTotal( true, itemVO, false, volumeAlternativo );
							
							vlrDesc = itemVO.asBigDecimal( "VLRTOT" ).subtract( BigDecimalUtil.getRounded( itemVO.asBigDecimal( "QTDNEG" ).multiply( valor ), 2 ) );
						}
					}
				}
				
				// A zero ICMS base becomes null when the previous value was zero and the TOP does
				// not take typed ICMS.
				if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrAnterior.doubleValue() == 0d ) {
					itemVO.setProperty( "BASEICMS", null );
				}

				if ( itemVO.getProperty( "CODPROD" ) == null ) {
					itemVO.setProperty( "VLRDESC", vlrDesc );
				} else if (ehCompra) {
					itemVO.setProperty( "VLRDESC", BigDecimalUtil.getRounded( vlrDesc, paramDecPreco ) );
				} else {
					// Sales round the discount to 2 decimals when the parameter asks, otherwise to
					// the unit decimals.
					int precisao = paramArredondaDesconto2CasasDecimais ? 2 : getCasasDecimais(volumeAlternativo); 
					itemVO.setProperty( "VLRDESC", BigDecimalUtil.getRounded( vlrDesc, precisao ) );
				}

				BigDecimal valorTotalDesconto = getValorTotalParaDesconto( itemVO );

				if (valorTotalDesconto != null && valorTotalDesconto.doubleValue() != 0) {
					BigDecimal valorDesconto = itemVO.asBigDecimalOrZero( "VLRDESC" );
					// Example: VLRDESC 6.00 over a base of 100.00 gives PERCDESC 6.00; a zero base
					// leaves PERCDESC unchanged.
					BigDecimal percentualDesconto = (valorDesconto.divide( valorTotalDesconto, mathCtx )).multiply( BIGD_100 );
					percentualDesconto = BigDecimalUtil.getRounded( percentualDesconto, 2 );

					itemVO.setProperty( "PERCDESC", percentualDesconto );
				}

				limpaImpostos( itemVO );
			}
		} else if ("PERCDESC".equals( campoAlterado ) ) {
			// Purchases keep the percentage at the global price decimals before it is applied.
			if (ehCompra) {
				itemVO.setProperty( "PERCDESC", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "PERCDESC" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
			}

			limpaImpostos( itemVO );

			recalculaValorDesconto( itemVO, volumeAlternativo );

			// Tratamento de desconto digitado na planilha de item da central de notas.
			limparDescontoDigitadoItemPromocao( itemVO );
		} else if ( ! ( "VLRDESC".equals( campoAlterado ) || "VLRDESCMOE".equals( campoAlterado ) ) ) {
			// The list is searched as one string, so each of these three names matches.
			if ( "VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf( campoAlterado ) > -1 ) {
				if (ehCompra) {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRUNIT" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
				} else {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRUNIT" ), getCasasDecimais(volumeAlternativo) ) );
				}

				// Editing the alternate-unit price updates the standard price, and editing
				// VLRUNIDPAD updates the alternate price.
				if ( volumeAlternativo ) {
					if( campoAlterado.equals( "VLRUNIT" ) || campoAlterado.equals( "VLRUNITMOE" )) {
						itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
					}else{
						itemVO.setProperty( "VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero( "VLRUNIDPAD" ), volAltVO ) );
					}

				} else {
					if ( "VLRUNIT".equals( campoAlterado ) || "VLRUNITMOE".equals( campoAlterado )) {
						itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
					}else{
						itemVO.setProperty( "VLRUNIT", itemVO.asBigDecimalOrZero( "VLRUNIDPAD" ) );
					}
				}

                // Blocks prices below the table price when that parameter is on.
                validaBloqueioVlrMenorTabPreco( itemVO, volumeAlternativo, volAltVO );

                double vlrUnitAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? 0 : BigDecimalUtil.valueOf( valorAnterior ).doubleValue();

                if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrUnitAnterior == 0d ) {
                    itemVO.setProperty( "BASEICMS", null );
                }

                // Total is computed in the standard unit and converted back; an edited VLRUNIT is
                // then restored and the total recomputed, so the typed price is not altered by the
                // round trip.
                BigDecimal vlrUnitBeforeVOAConvert = itemVO.asBigDecimalOrZero( "VLRUNIT" );

                if ( volumeAlternativo ) {
                    UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao( itemVO );
                }

                calcularValorTotal( true, itemVO, false, volumeAlternativo );

                if ( volumeAlternativo ) {
                    UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa( itemVO );
                }

                if ( volumeAlternativo && "VLRUNIT".equals( campoAlterado ) ) {
                    itemVO.setProperty( "VLRUNIT", vlrUnitBeforeVOAConvert );

                    calcularValorTotal( true, itemVO, false, volumeAlternativo );
                }
			} else if ("AD_PRECO".equals( campoAlterado )) {
				if (ehCompra) {
					itemVO.setProperty( "AD_PRECO", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "AD_PRECO" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
				} else {
					itemVO.setProperty( "AD_PRECO", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "AD_PRECO" ), getCasasDecimais(volumeAlternativo) ) );
				}

				// AD_PRECO is converted to the standard unit, run through the parceiro/empresa
				// price formula, and converted back with VLRUNIT.
				ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloItemVO( itemVO );

				if ( volumeAlternativo ) {
					conversor.converteCamposVo( itemVO, null, new String[] {"AD_PRECO"}, true );
				}

				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo( itemVO.asBigDecimal( "CODPROD" ) );
				pui.setVlrUnit( itemVO.asBigDecimal( "AD_PRECO" ) );

                BigDecimal vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa( cabVO, null, pui );

                if ( vlrUnit != null ) {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( vlrUnit, getCasasDecimais(volumeAlternativo) ) );
				}

				// The total is recomputed without recomputing the discount.
				calcularValorTotal( false, itemVO, false, volumeAlternativo );

				if ( volumeAlternativo ) {
					conversor.converteCamposVo( itemVO, null, new String[] {"AD_PRECO", "VLRUNIT"}, false );
				}

				BigDecimal vlrAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf( valorAnterior );

				if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrAnterior.doubleValue() == 0d ) {
					itemVO.setProperty( "BASEICMS", null );
				}

				limpaImpostos( itemVO );
			} else if ("CAMPO_PRECO_DINAMICO".equals( campoAlterado )) {
				
				// Dynamic price fields reprice the item, with ICMS recalculated.
				reinicializaVlrUnit( itemVO, nuNota, true );
				
			} else if ("CODVEND".equals( campoAlterado )) {
				
				reinicializaVlrUnit( itemVO, nuNota, true );
				
			} else if ("CODPARC".equals( campoAlterado )) {
                // Changing the parceiro reprices with discount recalculation and may clear a
                // promotional discount.
                reinicializaVlrUnit( new ParamsReinicializacaoProduto(itemVO,nuNota,false, true, "CODPARC") );
			} else if ("CODEMP".equals( campoAlterado )) {
				reinicializaVlrUnit( itemVO, nuNota, false );
				
				// With no local on the item and no parceiro local from the TOP, the default local
				// comes from the item's company, or the header company when the item has none.
				if (itemVO.asInt( "CODLOCALORIG" ) == 0 && !"S".equals( topVO.asString( "SUGERELOCALPARC" ) )) {
					if (itemVO.asInt( "CODEMP" ) == 0) {
						DynamicVO empVO     = cabVO.asDymamicVO( "Empresa" );
						DynamicVO empFinVO  = empVO.asDymamicVO( "EmpresaFinanceiro" );
						
						itemVO.setProperty( "CODLOCALORIG", empFinVO.asBigDecimalOrZero( "LOCALPAD" ) );
					} else {
						DynamicVO empFinVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "EmpresaFinanceiro", new Object[]{ itemVO.asBigDecimal( "CODEMP" ) } );
						
						itemVO.setProperty( "CODLOCALORIG", empFinVO.asBigDecimalOrZero( "LOCALPAD" ) );
					}
				}
			} else if ("CODTIPVENDA".equals( campoAlterado )) {
				// ICMS is recalculated unless CALCICMS is G and the note is not yet L; discounts
				// are recalculated.
				boolean calculaIcms = !"G".equals( topVO.asString( "CALCICMS" ) ) || "L".equals( cabVO.asString("STATUSNOTA") ) ;
				
				reinicializaVlrUnit( itemVO, nuNota, calculaIcms, true );
			} else if ("CODVOL".equals( campoAlterado )) {
				boolean refazerVlrUnit = false;
				// Purchase returns (TIPMOV E) priced as "nenhum" only convert the existing price.
				boolean devCompraUsarComoPrecoNenhum = "E".equals( topVO.asString( "TIPMOV" ) ) && "N".equals( topVO.asString( "USARPRECOCUSTO" ) );

				if( !devCompraUsarComoPrecoNenhum ) {
                    // With the alternate-unit price parameter, the item is repriced in the
                    // standard unit and multiplied by MULTIPVLR.
                    if ( paramPrecoUnidAlt ) {
                        inicializarPUI( itemVO, nuNota );
                        refazerVlrUnit = false;

                        if ( volumeAlternativo && volAltVO.asDouble( "MULTIPVLR" ) != 1d) {
                            itemVO.setProperty( "VLRCUS",  BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRCUS" ).multiply(volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
                            itemVO.setProperty( "VLRUNIT",  BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRUNIT" ).multiply(volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
                            calcularValorTotal( true, itemVO, false, volumeAlternativo );
                        } else {
                            limpaImpostos( itemVO );
                        }
                    } else if ( !informarDimensoes() ) {
                        inicializarPUI( itemVO, nuNota );
                        refazerVlrUnit = true;
                    }
				}

				if ( refazerVlrUnit && itemVO.asDouble( "VLRCUS" ) != 0d ) {
					if ( volumeAlternativo ) {
						if ( volAltVO.asDouble( "MULTIPVLR" ) != 1d ) {
							itemVO.setProperty( "VLRCUS", BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRCUS" ).multiply( volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
							itemVO.setProperty( "VLRUNIT", itemVO.asBigDecimal( "VLRCUS" ) );
							// Unit and base are rescaled with the cost when the alternate unit
							// multiplies values.
							itemVO.setProperty( "PRECOBASE", BigDecimalUtil.getRounded( itemVO.asBigDecimal( "PRECOBASE" ).multiply( volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );

							calcularValorTotal( true, itemVO, false, volumeAlternativo );
						}
					} else if ( itemVO.asDouble( "VLRUNIT" ) != itemVO.asDouble( "VLRCUS" ) ) {
					
						itemVO.setProperty( "VLRUNIT", itemVO.getProperty( "VLRCUS" ) );
	
						calcularValorTotal( true, itemVO, false, volumeAlternativo );
						
						if( itemVO.asBigDecimalOrZero( "PERCDESCBASE" ).doubleValue() > 0 ) {
							// Example: VLRUNIT 20.00 with PERCDESCBASE 5 gives PRECOBASE 20 − 1.00
							// = 19.00.
							BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(
									BigDecimalUtil.getRounded( itemVO.asBigDecimal("VLRUNIT").multiply( itemVO.asBigDecimal( "PERCDESCBASE" ) ).divide(
											BIGD_100, mathCtx), 2));
							
							itemVO.setProperty("PRECOBASE", precoBase);
						} else {
							itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal( "VLRUNIT" ));
						}
					}
				}
				if ( volumeAlternativo || devCompraUsarComoPrecoNenhum ) {
					// Price is converted between the old unit (valorAnterior, or the product unit
					// for alternate units) and the new one.
					BigDecimal vlrUnit  = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimalOrZero( "VLRUNIT" ), itemVO.asString( "CONTROLE" ), itemVO.asString( "CODVOL" ), volumeAlternativo ? prodVO.asString( "CODVOL" ) : valorAnterior );
					
					itemVO.setProperty( "VLRUNIT", vlrUnit );
				}

				// The quantity is converted to the standard unit and must split evenly into the
				// new unit; with two decimals, 10 units in packs of 3 give 3.33 × 3 = 9.99 ≠ 10,
				// so quantity and total become zero.
				if ( itemVO.asDouble( "QTDNEG" ) != 0d && volumeAlternativo && volAltVO.asDouble( "QUANTIDADE" ) != 1 ) {
					BigDecimal qtdVolPadrao = null;
					
					itemVO.setProperty( "QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimal( "QTDNEG" ),  itemVO.asString( "CONTROLE" ), valorAnterior, prodVO.asString( "CODVOL" ) ) );
					
					if ( "D".equals( volAltVO.asString( "DIVIDEMULTIPLICA" ) ) ) { 
						qtdVolPadrao = BigDecimalUtil.getRounded( itemVO.asDouble( "QTDNEG" ) * volAltVO.asDouble( "QUANTIDADE" ), UnidadeProdutoUtils.getDecimaisVOA())
								.divide( volAltVO.asBigDecimal( "QUANTIDADE" ), mathCtx );
					} else {
					    qtdVolPadrao = BigDecimalUtil.getRounded( itemVO.asDouble( "QTDNEG" ) / volAltVO.asDouble( "QUANTIDADE" ), UnidadeProdutoUtils.getDecimaisVOA())
					    		.multiply( volAltVO.asBigDecimal( "QUANTIDADE" ) );
					}

					// Quantidade que nao fecha com a unidade alternativa zera o item.
					if ( BigDecimalUtil.getRoundedDouble( qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "QTDNEG" ), 6) ) {
						itemVO.setProperty( "QTDNEG", BigDecimal.ZERO );
						itemVO.setProperty( "VLRTOT", BigDecimal.ZERO );
					} else {
						itemVO.setProperty( "QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo( itemVO.asBigDecimal( "QTDNEG" ), volAltVO ) );
					}
				} else if ( !volumeAlternativo ) {
					// Without an alternate unit, the quantity is converted from the previous unit
					// and rounded to the product DECQTD.
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimal( "QTDNEG" ), itemVO.asString( "CONTROLE" ), valorAnterior, itemVO.asString( "CODVOL" ) );

					itemVO.setProperty( "QTDNEG", quantidade != null ? BigDecimalUtil.getRounded( quantidade, prodVO.asInt( "DECQTD" ) ) : quantidade );
				}

				if ( volumeAlternativo ) {
					itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimal( "VLRUNIT" ), volAltVO ) );
				} else {
					itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimal( "VLRUNIT" ) );
				}

				// Total and volume follow the converted price and quantity.
				calcularValorTotal( true, itemVO, false, volumeAlternativo );

				if ( prodVO.getProperty( "M3" ) != null ) {
					itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimal( "M3" ) ) );
				} else if ( volumeAlternativo ) {
					itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimalOrZero( "M3" ) ) );
				}

				if (itemVO.asBigDecimal( "QTDNEG" ) != null) {

					// Recursing as a QTDNEG edit reapplies quantity promotions, volume and
					// PRECOBASE to the new unit; it reruns inicializaNota and the delivered check
					// for the item's note.
					recalcularValores( "QTDNEG", itemVO.asBigDecimal( "QTDNEG" ).toString(), itemVO, itemVO.asBigDecimal( "NUNOTA" ) );
				}
			} else if ("VLRICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// Rate follows typed value when the rate is zero or disagrees at 2 decimals: base
				// 200 and ICMS 24 give 12.00; a zero value or base sets the rate to zero.
				if ( itemVO.asDouble( "VLRICMS" ) != 0d && itemVO.asDouble( "BASEICMS" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQICMS" ) == 0d ) {
						itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) != itemVO.asDouble( "VLRICMS" ) ) {
						itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQICMS", BigDecimal.ZERO );
				}
			} else if ("ALIQICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// Value follows typed rate: base 200 at 18 gives 36.00; a zero rate or base zeroes
				// the value.
				if ( itemVO.asDouble( "ALIQICMS" ) != 0d && itemVO.asDouble( "BASEICMS" ) != 0d ) {
					if ( itemVO.asDouble( "VLRICMS" ) == 0d ) {
						itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) != itemVO.asDouble( "VLRICMS" ) ) {
						itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRICMS", BigDecimal.ZERO );
				}
			} else if ("BASEICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// A new base recomputes the value from a nonzero rate, else the rate from a
				// nonzero value.
				if ( itemVO.asDouble( "ALIQICMS" ) == 0d && itemVO.asDouble( "VLRICMS" ) == 0d ) {
					itemVO.setProperty( "VLRICMS", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQICMS", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQICMS" ) != 0d ) {
					itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRICMS" ) != 0d ) {
					itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
				}
			} else if ("VLRIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				// IPI fields follow the same pairing rules as ICMS.
				if ( itemVO.asDouble( "VLRIPI" ) != 0d && itemVO.asDouble( "BASEIPI" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQIPI" ) == 0d ) {
						itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) != itemVO.asDouble( "VLRIPI" ) ) {
						itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQIPI", BigDecimal.ZERO );
				}
			} else if ("ALIQIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				if ( itemVO.asDouble( "ALIQIPI" ) != 0d && itemVO.asDouble( "BASEIPI" ) != 0d ) {
					if ( itemVO.asDouble( "VLRIPI" ) == 0d ) {
						itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) != itemVO.asDouble( "VLRIPI" ) ) {
						itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRIPI", BigDecimal.ZERO );
				}
			} else if ("BASEIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				if ( itemVO.asDouble( "ALIQIPI" ) == 0d && itemVO.asDouble( "VLRIPI" ) == 0d ) {
					itemVO.setProperty( "VLRIPI", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQIPI", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQIPI" ) != 0d ) {
					itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRIPI" ) != 0d ) {
					itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
				}
			} else if ("VLRISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "VLRISS" ) != 0d && itemVO.asDouble( "BASEISS" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQISS" ) == 0d ) {
						itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) != itemVO.asDouble( "VLRISS" ) ) {
						itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQISS", BigDecimal.ZERO );
				}
			} else if ("ALIQISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "ALIQISS" ) != 0d && itemVO.asDouble( "BASEISS" ) != 0d ) {
					if ( itemVO.asDouble( "VLRISS" ) == 0d ) {
						itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) != itemVO.asDouble( "VLRISS" ) ) {
						itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRISS", BigDecimal.ZERO );
				}
			} else if ("BASEISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "ALIQISS" ) == 0d && itemVO.asDouble( "VLRISS" ) == 0d ) {
					itemVO.setProperty( "VLRISS", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQISS", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQISS" ) != 0d ) {
					itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRISS" ) != 0d ) {
					itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
				}
			} else if ( "PERCDESCDIGITADO".equals( campoAlterado ) ) {
				// Editing the typed percentage derives the typed value from it.
				calcularValorTotal( true, itemVO, true, volumeAlternativo );
			} else if ("VLRDESCDIGITADO".equals( campoAlterado ) ) {
				// Editing the typed value derives the percentage from it.
				calcularValorTotal( true, itemVO, false, volumeAlternativo );
			} else if ("VLRDESCBONIF".equals( campoAlterado ) ) {
				if ( usaDescontoBonificacao ) {
					recalculaPercDescontoBonificado( itemVO );
				}
			} else if ("PERCDESCBONIF".equals( campoAlterado ) ) {
				if ( usaDescontoBonificacao ) {
					recalculaValorDescontoBonificacao( itemVO );
				}
			} else if ( "CONTROLE".equals( campoAlterado ) ) {
				
				// Cost follows the controle when cost by controle is on; price follows it when
				// price by controle applies (not for excluded lots) or the TOP prices from cost.
				if ( paramUtilizaControle ) {
					boolean controleVazio = StringUtils.getEmptyAsNull( itemVO.asString( "CONTROLE" ) ) == null;  
					ComercialUtils.PrecoUnitarioInfo pui = null;
					
					if ( !controleVazio && paramControlaCustoPorControle ) {
						pui = inicializaProduto(
							itemVO.asBigDecimal( "CODPROD" ),
							itemVO.asString( "CODVOL" ),
							itemVO.asBigDecimal( "CODLOCALORIG" ),
							itemVO.asString( "CONTROLE" ),
							nuNota,
							itemVO.asBigDecimal( "SEQUENCIA" )
						);
						
						itemVO.setProperty( "CUSTO", pui.getCusto() );
					}
					
					if ( !controleVazio && ( paramPrecoPorControle && 
							( !paramExcluiUtilizaControle || !"L".equals(ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque( itemVO, cabVO ), prodVO.asBigDecimal( "CODPROD" ) ) ) ) ||
							utilizaControleCustoParaPreco ) ) {
							
						pui = ( pui != null ? pui : 
									inicializaProduto(
									itemVO.asBigDecimal( "CODPROD" ),
									itemVO.asString( "CODVOL" ),
									itemVO.asBigDecimal( "CODLOCALORIG" ),
									itemVO.asString( "CONTROLE" ),
									nuNota,
									itemVO.asBigDecimal( "SEQUENCIA" )
							));
							
						setPUIData( pui, itemVO );

						calcularValorTotal( true, itemVO, false, volumeAlternativo );
					}
				}
				
			} else if ("PERCDESCFOB".equals( campoAlterado ) ) {
				// A FOB percentage change reprices with taxes and discounts recalculated, and the
				// zero-discount rule is not applied.
				ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();
				paramsReinicializacao.itemNotaVO = itemVO;
				paramsReinicializacao.nuNota = nuNota;
				paramsReinicializacao.calculaICMS = true;
				paramsReinicializacao.recalculaDesconto = true;
                paramsReinicializacao.campoAlterado = campoAlterado;
	
				reinicializaVlrUnit( paramsReinicializacao );
			} else if ( paramUsaDescontoPorRegiaoFOB && "CIF_FOB".equals( campoAlterado ) ) {
				reinicializaVlrUnit( itemVO, nuNota, true, true );
			} else if ("VLRTOTLIQREF".equals( campoAlterado )) {
                // Para digitar o valor total liquido do item, iremos ir ajustando o desconto ate atingir o valor desejado
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.setAtualizaImpostos(false);
				impostosHelpper.setCalcularTudo(false);

                ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance( "ItemNota" )).wrapInterface(ItemNotaVO.class);

                itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
                itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
                itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
                itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
                itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
                // A fake item is taxed without saving, to know taxes and total at the current
                // price.
                itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));

                // Calculo dos impostos
                impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);

				boolean calcular = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > 0D && itemFakeVO.asBigDecimalOrZero("VLRTOT").doubleValue() > 0D;
				
				// A target above the fake item's total would need a negative discount.
				if (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > itemFakeVO.asBigDecimalOrZero("VLRTOT").doubleValue()) {
					throw SKError.registry( TSLevel.ERROR, "CORE_E02002", new MGEModelException("O valor líquido desejado não pode ser superior ao valor total.") );
				}

				// Nothing is solved when target or total is not positive.
				if (calcular) {

					resolveVlrDescTotLiqRef( itemVO, itemFakeVO, impostosHelpper.getInfoAliquota() );

					limpaImpostos( itemVO );

                    ajustarCasasDecimaisDesconto( itemVO, volumeAlternativo );
				}
			} else if ("TIPOSEPARACAO".equals( campoAlterado ) ) {
				// USOPROD F for TIPOSEPARACAO S; otherwise the product's normal use is recomputed.
				if ( "S".equals( itemVO.asString( "TIPOSEPARACAO" ) ) ) {
					itemVO.setProperty( "USOPROD", "F" );
				} else {
					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto( itemVO.asBigDecimal( "CODPROD" ), itemVO.asString( "CODVOL" ), itemVO.asBigDecimal( "CODLOCALORIG" ), itemVO.asString( "CONTROLE" ), nuNota );

					itemVO.setProperty( "USOPROD", pui.getUsoProd() );
				}
			}
		} else {
			// A zero discount value zeroes the percentage; otherwise rounding is adjusted and the
			// percentage derived.
			if ( itemVO.asDouble( "VLRDESC" ) == 0d ) {
				itemVO.setProperty( "PERCDESC", BigDecimal.ZERO );
			} else {
                ajustarCasasDecimaisDesconto( itemVO, volumeAlternativo );
			}
			
			// Tratamento de desconto digitado na planilha de item da central de notas.
			limparDescontoDigitadoItemPromocao( itemVO );
			
			limpaImpostos( itemVO );
		}
		
		// End if campo alterado
		itemVO.setAceptTransientProperties(true);
		// Transient net values: VLRTOT 100.00 less VLRDESC 6.00 is 94.00, and with 4 units
		// VLRUNITLIQ is 23.50; zero quantity gives 0.
		itemVO.setProperty( "VLRTOTLIQ", itemVO.asBigDecimalOrZero( "VLRTOT" ).subtract( itemVO.asBigDecimalOrZero( "VLRDESC" ) ) );
		if (itemVO.asBigDecimalOrZero( "QTDNEG" ).compareTo( BigDecimal.ZERO ) == 0) {
			itemVO.setProperty( "VLRUNITLIQ", BigDecimal.ZERO );
		} else {
			itemVO.setProperty( "VLRUNITLIQ", (itemVO.asBigDecimal( "VLRTOTLIQ" )).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ) );
		}
	}

  /**
   * Nothing happens without an opened rate or when ST plus IPI is not positive.
   */
  private void resolveVlrDescTotLiqRef(DynamicVO itemVO, DynamicVO itemFakeVO, ImpostosHelpper.InfoAliquota infoAliquota) throws Exception {
    if (infoAliquota == null)
      return; 
    BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
    if (valorTributos.doubleValue() <= 0.0D)
      return; 
    BigDecimal codTabelaIcmsProd = BigDecimalUtil.getValueOrZero(infoAliquota.codigoTabela);
    BigDecimal modBaseIcmsST = BigDecimalUtil.getValueOrZero(infoAliquota.basIcmSTMod);
    // With a tax table and ST base mode 5, the discount is solved from the table value: (table ×
    // qty × ST rate − target) / (1 + IPI rate − ICMS rate) + unit × qty; a zero table value leaves
    // the item unchanged.
    if (codTabelaIcmsProd.compareTo(BigDecimal.ZERO) != 0 && modBaseIcmsST.compareTo(BigDecimal.valueOf(5L)) == 0) {
      BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
      BigDecimal vlrPauta = BigDecimalUtil.getValueOrZero(getImpostosHelpper().buscaPrecoTabelaAtual(codTabelaIcmsProd, codProd));
      if (vlrPauta.compareTo(BigDecimal.ZERO) == 0)
        return; 
      BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
      BigDecimal aliqST = BigDecimalUtil.getValueOrZero(infoAliquota.aliquotaST).divide(BigDecimal.valueOf(100L), mathCtx);
      BigDecimal vlrTotLiqRef = itemVO.asBigDecimalOrZero("VLRTOTLIQREF");
      BigDecimal aliqIPI = itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, mathCtx);
      BigDecimal aliqIcms = itemFakeVO.asBigDecimalOrZero("ALIQICMS").divide(BigDecimalUtil.CEM_VALUE, mathCtx);
      BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
      BigDecimal vlrDescTotLiqRef = vlrPauta.multiply(qtdNeg).multiply(aliqST).subtract(vlrTotLiqRef);
      vlrDescTotLiqRef = vlrDescTotLiqRef.divide(BigDecimal.ONE.add(aliqIPI).subtract(aliqIcms), mathCtx);
      vlrDescTotLiqRef = vlrDescTotLiqRef.add(vlrUnit.multiply(qtdNeg));
      itemVO.setProperty("VLRDESC", vlrDescTotLiqRef);
    } else {
      // Otherwise the target is taken as the same share of the total: VLRTOT 100, taxes 20 and
      // target 90 give 90 / 120 × 100 = 75, so VLRDESC is 25.
      BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
      BigDecimal vlrTotLiqSemImpostos = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").divide(vlrVenda, mathCtx).multiply(itemFakeVO.asBigDecimalOrZero("VLRTOT"));
      BigDecimal vlrDesc = itemFakeVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTotLiqSemImpostos);
      itemVO.setProperty("VLRDESC", vlrDesc);
    } 
  }

  private boolean isRecalcularPrecoBase(DynamicVO itemVO) {
    // The base price is recomputed only when a base discount exists and the note is not being
    // duplicated.
    if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D && !isDuplicandoNota())
      return true; 
    return false;
  }

  /**
   * Rounds each listed field: VLRTOT to 2 decimals (truncated on cupom notes with that parameter),
   * VLRUNIT and VLRDESC to global price decimals on purchases, VLRDESC to 2 on sales, anything
   * else to the item decimals.
   */
  public void ajustarCasasDecimais(DynamicVO itemVO, Collection<String> campos) throws Exception {
    boolean volumeAlternativo = isVolumeAlternativo(itemVO);
    int casasDecimais = getCasasDecimais(volumeAlternativo);
    for (String campo : campos) {
      if ("VLRTOT".equals(campo)) {
        if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
          itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
        } else {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
        } 
        continue;
      } 
      if ("VLRUNIT".equals(campo)) {
        if (this.ehCompra) {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
          continue;
        } 
        itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
        continue;
      } 
      if ("VLRDESC".equals(campo)) {
        if (this.ehCompra) {
          itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
          continue;
        } 
        itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
        continue;
      } 
      itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
    } 
  }

  private boolean isVolumeAlternativo(DynamicVO itemVO) throws Exception {
    // Uses the product loaded in prodVO and a lookup without TIPMOV.
    boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
    DynamicVO volAltVO = null;
    if (!volumeIgual)
      volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO
          .asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE")); 
    return (!volumeIgual && volAltVO != null);
  }

  /**
   * Loads the product and header of the item itself, so it can be called without a positioned
   * instance.
   */
  public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO) throws Exception, MGEModelException {
    DynamicVO prodVO = itemVO.asDymamicVO("Produto");
    if (prodVO == null)
      prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO
            .asBigDecimal("CODPROD") }); 
    boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
    DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO
        .asBigDecimal("NUNOTA"));
    DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO
        .asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
    boolean volumeAlternativo = (!volumeIgual && volAltVO != null);
    validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
  }

  public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, boolean isVolumeAlternativo, DynamicVO volAltVO) throws Exception, MGEModelException {
    // With the blocking parameter on, pedido, sale and return items outside complements must not
    // price below the promotion or table value. Example: 9.99 against 10.00 raises the error.
    if (((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")).booleanValue()) {
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
      String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
      ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
      MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
      if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
        boolean descPromoVlrVendaPorQtd = (itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0D && itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0D);
        // An active price-tier promotion (both VLRVENDAPROMO and NUPROMOCAO set) replaces the
        // table price as the minimum.
        BigDecimal vlrTabela = descPromoVlrVendaPorQtd ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
        Double valorUnit;
        // The standard-unit price is compared when present, so alternate units compare like for
        // like.
        if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
          valorUnit = itemVO.asDouble("VLRUNIT");
        } else {
          valorUnit = itemVO.asDouble("VLRUNIDPAD");
        } 
        // Embedded IPI is added back before comparing.
        if (itemVO.asDouble("VLRIPI") > 0.0D && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO))
          valorUnit = Double.valueOf(valorUnit.doubleValue() + itemVO.asDouble("VLRIPI")); 
        int decVlr = 2;
        // Falls back to 2 decimals when the item has no loaded product relation.
        try {
          decVlr = itemVO.asDymamicVO("Produto").asInt("DECVLR");
        } catch (Exception ignored) {}
        if (BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue())
          throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02007", new MGEModelException("Valor unitário não pode ser menor que o preço de tabela.")); 
      } 
    } 
  }

  private void limparDescontoDigitadoItemPromocao(DynamicVO itemVO) throws Exception {
    // Typed and TGFDES discounts are cleared when promotions do not accept extra item discounts
    // and clearing is allowed.
    if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
      itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
      itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
      itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
    } 
  }

  public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
    // Runs only when the negotiation has a maximum-discount formula; items are checked in sequence
    // order and messages accumulate.
    if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
      FinderWrapper finderIte = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
      finderIte.setOrderBy("SEQUENCIA");
      Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
      for (Iterator<?> ite = itens.iterator(); ite.hasNext(); ) {
        DynamicVO itemVO = (DynamicVO)ite.next();
        validarDescontoPorFormulaTipoNegociacao(itemVO, null);
      } 
    } 
  }

  public boolean isAplicarDescontoUnidadesAlternativas() {
    return this.aplicarDescontoUnidadesAlternativas;
  }

  public void setAplicarDescontoUnidadesAlternativas(boolean b) {
    this.aplicarDescontoUnidadesAlternativas = b;
  }

  public void setCodProdutoPaiMP(BigDecimal codProd) {
    this.codProdPaiMP = codProd;
  }

  /**
   * Turning this off lets recalcularValores edit items that were already delivered.
   */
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

  /**
   * Turning this off keeps typed discounts on promotional items.
   */
  public void setPermiteLimparDescontoDigitado(boolean permiteLimparDescontoDigitado) {
    this.permiteLimparDescontoDigitado = permiteLimparDescontoDigitado;
  }

  public void validaDescontoMensagens(CalculoDescontoInfo descInfo, DynamicVO itemNotaVO) throws Exception {
    BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
    BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
    // A negative maximum with no discount needs no check.
    if (pDescMax.doubleValue() < 0.0D && pCurDesc.doubleValue() == 0.0D)
      return; 
    // The session flag is set by getMultDescMax when the item sells at or above the promotion
    // price.
    if (JapeSession.getPropertyAsBoolean("ignora.validacao.desconto.maximo", Boolean.FALSE).booleanValue())
      return; 
    boolean validar = false;
    // A small tolerance applies: max 2.50 and discount 4.00 give 1 − 0.625 = 0.375, over the
    // limit, while max 3.999 and 4.00 give 0.00025, which truncates to 0.000 and passes.
    if (pDescMax.doubleValue() > 0.0D && pCurDesc.doubleValue() > 0.0D) {
      BigDecimal dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(64)));
      dif = BigDecimalUtil.truncate(dif, 3);
      validar = (dif.doubleValue() > 0.0D);
    } else {
      validar = (descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue());
    } 
    if (validar) {
      // Mode 1 only warns, mode 4 does nothing, other modes throw without approval support or
      // request approval.
      if (this.paramValidaDescMaximo == 1) {
        this.mensagens.add("Desconto acima do permitido no cadastro.");
      } else if (this.paramValidaDescMaximo != 4) {
        if (!this.paramUsaLiberacaoLimites)
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02008", new Exception("Desconto acima do permitido no cadastro.")); 
        LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", 25, itemNotaVO.asBigDecimal("SEQUENCIA"));
        ls.setVlrLimite(descInfo.curDescMax);
        ls.setVlrAtual(descInfo.curDesc);
        ls.setVlrTotal(descInfo.curTotTab);
        ls.setDescricao(getDescricaoLiberacaoProduto(itemNotaVO));
        ls.setLiberador(BigDecimal.ZERO);
        ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
        LiberacaoAlcadaHelper.processarLiberacao(ls);
        // Only requests still pending are kept and reported.
        if (ls.isPendente()) {
          this.liberacoesSolicitadas.add(ls);
          this.mensagens.add("Aguardando liberação: desconto acima do permitido no cadastro.");
        } 
      } 
      // Every request gathered so far, including those of earlier items, gets its previous
      // approved value and percentage reloaded.
      for (Object o : this.liberacoesSolicitadas) {
        LiberacaoSolicitada ls = (LiberacaoSolicitada)o;
        LiberacaoLimiteVO llVO = LiberacaoAlcadaHelper.carregaLiberacao(ls.getChave(), ls.getTabela(), ls.getEvento(), ls.getSequencia());
        if (llVO != null) {
          ls.setVlrSolicitadoAnterior(llVO.getVLRANTERIOR());
          ls.setPorcentagemAnterior(llVO.getPERCANTERIOR());
        } 
      } 
    } 
  }

  public void validarDesconto(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
    // Adjustment notes from an occurrence skip all discount checks.
    if (JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE).booleanValue())
      return; 
    inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
    // Old unapproved requests of this item are removed first, so each validation starts clean.
    LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
    if (oldItemNotaVO != null) {
      String controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
      String controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
      // A different product, local or controle resets the amount already approved for the item.
      if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO
        .asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || 
        !controleAnt.equals(controleNovo))
        LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO
            .asBigDecimal("SEQUENCIA"), 25, this.prodVO
            .asString("DESCRPROD")); 
    } 
    if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0D)
      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02009", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.")); 
    // The cupom check runs before the other early returns, so it applies even with validation off.
    if (this.paramValidaDescMaximo == 0)
      return; 
    // Negative quantities are not validated.
    if (itemNotaVO.asDouble("QTDNEG") < 0.0D)
      return; 
    if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0)
      return; 
    // Table discount check, formula check, then the bonus limit.
    CalculoDescontoInfo calculoInfo = calculaDesconto(itemNotaVO, false);
    validaDescontoMensagens(calculoInfo, itemNotaVO);
    validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
    if (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0D && itemNotaVO.asDouble("VLRTOT") > 0.0D) {
      BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO
          .asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO
          .asBigDecimalOrZero("NUTAB"));
      // The bonus percentage may not exceed the group/table maximum when one exists.
      if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF"))
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02010", new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço")); 
    } 
  }

    /**
     * Values exposed as plain variables to the discount formula through setPlainFields.
     */
    public static class VariaveisDesconto {
        public double CPROG = 0.0D;
        public double CPROV = 0.0D;
        public double CTIP = 0.0D;
        public double CVGP = 0.0D;
        public double LIQ = 0.0D;
        public double MIN = 0.0D;
        public double TAB = 0.0D;
    }

    /**
     * Checks the item discount against the negotiation formula; above the limit, mode 1 warns and
     * any other mode requests approval, and it never throws for the limit.
     */
    public void validarDescontoPorFormulaTipoNegociacao(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
    	inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"),itemNotaVO.asBigDecimal("CODPROD"));
        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
        if (oldItemNotaVO != null) {
          String controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
          String controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
          if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || 
            !controleAnt.equals(controleNovo)) {
            LiberacaoAlcadaHelper.zerarValorLiberado(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, prodVO.asString("DESCRPROD"));
          }
        } 
        if (ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0D)
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02011", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.")); 
        if (itemNotaVO.asDouble("QTDNEG") < 0.0D)
          return; 
        if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0)
          return; 
        if (tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
          BigDecimal descMax = avaliaFormulaDescontoMaximoItens(itemNotaVO);

          BigDecimal tabela = BigDecimal.ZERO;
          // The table price is looked up again when the item has a table but no VLRCUS, and falls
          // back to VLRUNIT when still zero.
          if (itemNotaVO.getProperty("NUTAB") != null)
            if (itemNotaVO.asDouble("VLRCUS") == 0.0D) {
              ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), cabVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));
              tabela = precoTabela.getValorVenda();
            } else {
              tabela = itemNotaVO.asBigDecimal("VLRCUS");
            }  
          if (tabela.compareTo(BigDecimal.ZERO) == 0)
            tabela = itemNotaVO.asBigDecimal("VLRUNIT"); 
          tabela = BigDecimalUtil.getRounded(tabela, prodVO.asInt("DECVLR"));

          // Example: table 10.00 × 5 units gives 50.00; VLRTOT 48 less VLRDESC 2 gives 46, so the
          // discount is 4.00.
          BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();

          BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
          boolean travarPreco = ((paramEditMPSomaPreco || paramEditMPSomaExt) && !paramConfKitInd && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0);
          // Summed-MP pricing at the table price counts as no discount.
          if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT"))
            totUni = totTab; 

          BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
          descMax = BigDecimalUtil.getRounded(descMax, 2);
          if (desc.doubleValue() > descMax.doubleValue())
            if (paramValidaDescMaximo == 1) {
              this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
            } else {
              LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFITE", 27, itemNotaVO.asBigDecimal("SEQUENCIA"));
              ls.setVlrLimite(descMax);
              ls.setVlrAtual(desc);
              ls.setVlrTotal(totTab);
              ls.setDescricao(getDescricaoLiberacaoProduto(itemNotaVO));
              ls.setLiberador(BigDecimal.ZERO);
              ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
              ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
              ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
              LiberacaoAlcadaHelper.processarLiberacao(ls);
              if (ls.isPendente()) {
                this.liberacoesSolicitadas.add(ls);
                this.mensagens.add("Liberação pendente: desconto do item acima do permitido na fórmula do Tipo de Negociação.");
              } 
            }   
        } 
      }

      private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {   adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);  }

      /**
       * Runs a registered template with its parameters and loads the first row into the evaluator;
       * with no row the type is not instantiated, and the NativeSql is cleared so the caller can
       * reuse it.
       */
      private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql, ProcessorUtils.RegistryInfo regInfo) throws Exception {
        sql.removeSQLBlock("AVALFORM_SQL");
        sql.removeSQLBlock("AVALFORM_ORACLE");
        sql.removeSQLComment("NORMAL");
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
          ResultSetMetaData rsmd = rset.getMetaData();
          avaliador.instantiateType(nomeTipo, rsmd, rset, regInfo);
        } 
        sql.cleanParameters();
        sql.resetSqlBuf();
        NativeSql.releaseResources(sql);
      }

      /**
       * Loads every query type for one item and evaluates the negotiation formula to a maximum
       * discount amount.
       */
      private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO) throws Exception {
        // Created and fully registered on first use.
        if (this.avaliador == null) {
          this.avaliador = new AvaliadorFormula();
          inicializaContextoFormula();
          this.avaliador.registryAllStaticFunctions();
        } 
        BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");

        JdbcWrapper jdbcWrapper = null;
        try {
          jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
          NativeSql sql = new NativeSql(jdbcWrapper);

          EntityDAO daoItemNota = this.dwfEntityFacade.getDAOInstance("ItemNota");
          // The item type is always refreshed from the item being checked.
          this.avaliador.instantiateType("queItens", daoItemNota, itemNotaVO, this.regInfoItens);

          // A null stored note counts as zero, so the first call always loads the header data.
          boolean notaMudou = (BigDecimalUtil.getValueOrZero(nuNota).longValue() != BigDecimalUtil.getValueOrZero(this.nunotaCargaAvaliador).longValue());
          if (notaMudou) {
            sql.appendSql(this.sbNota.toString());
            sql.addParameter(nuNota);
            adicionaQueryAvaliador("queCab", this.avaliador, sql, this.regInfoCab);

            sql.appendSql(this.sbRegiao.toString());
            sql.addParameter(this.parcVO.asBigDecimal("CODREG"));
            adicionaQueryAvaliador("queRegiao", this.avaliador, sql);

            sql.appendSql(this.sbCid.toString());
            sql.addParameter(this.parcVO.asBigDecimal("CODCID"));
            adicionaQueryAvaliador("queCidade", this.avaliador, sql);

            sql.appendSql(this.sbVendDM.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODVEND"));
            adicionaQueryAvaliador("queVendDM", this.avaliador, sql);

            sql.appendSql(this.sbParcDM.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODPARC"));
            adicionaQueryAvaliador("queParcDM", this.avaliador, sql);

            // Marks the note as loaded, so the next item of the same note skips these header
            // queries.
            this.nunotaCargaAvaliador = nuNota;
          } 

          // Product and group change per item, so they are always reloaded.
          sql.appendSql(this.sbProd.toString());
          sql.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
          adicionaQueryAvaliador("queProd", this.avaliador, sql, this.regInfoProd);

          sql.appendSql(this.sbGrupo.toString());
          sql.addParameter(this.prodVO.asBigDecimal("CODGRUPOPROD"));
          adicionaQueryAvaliador("queGrupo", this.avaliador, sql);

          if (notaMudou) {
            sql.appendSql(this.sbTipNeg.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODTIPVENDA"));
            sql.addParameter(this.cabVO.asTimestamp("DHTIPVENDA"));
            adicionaQueryAvaliador("queTipNeg", this.avaliador, sql);

            sql.appendSql(this.sbUsuario.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODUSU"));
            adicionaQueryAvaliador("queUsuario", this.avaliador, sql);

            sql.appendSql(this.sbEmp.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODEMP"));
            adicionaQueryAvaliador("queEmp", this.avaliador, sql);
          } 

          VariaveisDesconto variaveisDesconto = new VariaveisDesconto();
          variaveisDesconto.CPROV = this.prodVO.asDouble("COMVEND");
          variaveisDesconto.CPROG = this.prodVO.asDouble("COMGER");

          DynamicVO regVO = this.parcVO.asDymamicVO("Regiao");
          // −1 marks that no minimum table was found; the minimum price then stays zero.
          BigDecimal nuTab = BigDecimal.valueOf(-1L);
          // The region's minimum table version in force at DTNEG supplies MIN.
          if (regVO.asBigDecimal("CODTABMIN") != null) {
            sql.appendSql("SELECT T.NUTAB ");
            sql.appendSql("FROM TGFTAB T ");
            sql.appendSql("WHERE T.CODTAB = :CODTAB ");
            sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
            sql.appendSql("                   FROM TGFTAB M ");
            sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
            sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
            sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
            sql.setNamedParameter("DTNEG", this.cabVO.asTimestamp("DTNEG"));
            ResultSet rset = sql.executeQuery();
            if (rset.next())
              nuTab = (rset.getBigDecimal("NUTAB") == null) ? nuTab : rset.getBigDecimal("NUTAB"); 
          } 
          BigDecimal precoMin = BigDecimal.ZERO;
          if (BigDecimal.valueOf(-1L).compareTo(nuTab) != 0)
            precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE")); 
          variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
          variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");
          BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT").add(itemNotaVO.asBigDecimalOrZero("VLRIPI")).add(itemNotaVO.asBigDecimalOrZero("VLRSUBST")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
          // LIQ shares the header discount: item 100.00 with VLRNOTA 900 and VLRDESCTOT 100
          // becomes 100 × (1 − 100 / 1000) = 90.00.
          if (this.cabVO.asDouble("VLRNOTA") + this.cabVO.asDouble("VLRDESCTOT") > 0.0D) {
            liq = liq.multiply(BigDecimal.ONE.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(this.cabVO.asBigDecimalOrZero("VLRNOTA").add(this.cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)));
          }
          variaveisDesconto.LIQ = liq.doubleValue();

          this.avaliador.setPlainFields(variaveisDesconto, VariaveisDesconto.class);
          this.avaliador.registryAllInstanceFunctions();
          DynamicVO formulaVO = this.tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
          Object descontoMaxItens = this.avaliador.avalia(formulaVO.asString("FORMULA"));
          // The formula result is converted through its text form.
          return BigDecimalUtil.valueOf(descontoMaxItens.toString());
        } finally {
          JdbcWrapper.closeSession(jdbcWrapper);
        } 
      }

      /**
       * Computes and sums the discount of each item, optionally validating each one as it goes.
       */
      private CalculoDescontoInfo calculaDescontoItensNota(Collection itens, boolean validar, boolean somarPrecoDigitado) throws Exception {
        CalculoDescontoInfo result = new CalculoDescontoInfo();
        Iterator ite = itens.iterator();
        while (ite.hasNext()) {
          DynamicVO itemNotaVO = (DynamicVO)ite.next();
          CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO, somarPrecoDigitado);
          if (validar) {
            validaDescontoMensagens(descItem, itemNotaVO);
          }
          // With discount distribution on, items without a maximum do not count in the table
          // total.
          if (this.paramDistribuiDescontoConfirmacao && descItem.curDescMax.doubleValue() == 0.0D) {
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

    private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO) throws Exception {   calcularValorTotal(recalculaDesconto, itemVO, false);  }

    private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual) throws Exception { calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false); }

      /**
       * Total is QTDNEG times VLRUNIT rounded to the item decimals first (10.126 becomes 10.13),
       * unless VLRTOT_XML is present; taxes are cleared unless EXPLODIRLOTE is present.
       */
      private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
        if (!itemVO.containsProperty("VLRTOT_XML")) {
          int decVlr = getCasasDecimais(volumeAlternativo);
          itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
          } 
        if (!itemVO.containsProperty("EXPLODIRLOTE")) {
          limpaImpostos(itemVO);
          } 
        boolean ignorarRecalculoDesconto = (itemVO.containsProperty("IGNORARRECALCDESC") && itemVO.asBoolean("IGNORARRECALCDESC"));
        if (recalculaDesconto && !ignorarRecalculoDesconto) {
          // Promotional and typed discounts set PERCDESC first; VLRDESC is then computed from it.
          if (itemVO.asDouble("PERCDESCTGFDES") != 0.0D || itemVO.asDouble("PERCDESCDIGITADO") != 0.0D || itemVO.asDouble("VLRDESCDIGITADO") != 0.0D) {
        	    recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
      	  }
          recalculaValorDesconto(itemVO, volumeAlternativo);
      	}
      }

      private boolean ehCFOForaEstado() throws Exception {
        // Asked once per loaded note and cached.
        if (this.ehCFOForaEstado == null) {
          this.ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
        }
        return this.ehCFOForaEstado.booleanValue();
      }

    private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO) throws Exception {
      StringBuffer buf = new StringBuffer();
      // Example: "Emp.: 1 Prod.: Widget Local: 101 Controle: L1"; local 0 and empty controle are
      // left out.
      buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP")).append(" Prod.: ").append(this.prodVO.asString("DESCRPROD"));
      if (itemNotaVO.asInt("CODLOCALORIG") != 0)
        buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG")); 
      if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null)
        buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE")); 
      return buf.toString();
    }

    private ImpostosHelpper getImpostosHelpper() throws Exception {
      if (this.impostosHelpper == null)
        this.impostosHelpper = new ImpostosHelpper(); 
      // The current header is loaded on every call, so the helper always matches the note in
      // cabVO.
      this.impostosHelpper.carregarNota(this.cabVO);
      return this.impostosHelpper;
    }

    /**
     * Returns the maximum discount as a fraction. Purchases use the product DESCMAX; sales use the
     * special negotiation rate, else DESCMAX, else the FOB group maximum, then may add promotions.
     */
    private BigDecimal getMultDescMax(DynamicVO itemNotaVO) throws Exception {
        BigDecimal result;
        // Promotional products in mode 3 allow a full 100% discount.
        if (("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3)) {
            result = BigDecimal.ONE;
        } else if (ehCompra) {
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
                result = ComercialUtils.getDescontoMaximoGrupoProduto(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
            }
            // Promotions apply only on sales with promotional discount enabled and DESCPROM other
            // than N.
            if (!"N".equals(tpvVO.asString("DESCPROM"))) {
                if (ehVenda) {
                    if (usaDescontoPromocional) {
                        if (("D".equals(tpvVO.asString("DESCPROM")) && prodVO.asInt("DESCMAX") == 0)) {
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
                        // Type 0 converts a promotion value into a percentage of VLRCUS.
                        if (dp.tipo == 0) {
                            if (itemNotaVO.asDouble("VLRCUS") != 0) {
                                taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(BIGD_100), 2);
                            }
                        } else if (dp.getTipo() == 2) {
                            if (itemNotaVO.asDouble("VLRUNIT") != 0) {
                                taxaPromo = BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRUNIT").subtract(dp.valorVenda).divide(itemNotaVO.asBigDecimalOrZero("VLRUNIT"), mathCtx).multiply(BigDecimal.valueOf(100)), 6);
                            }
                            if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
                                JapeSession.putProperty("permite.desconto.negativo.desconto.promocional.valor.venda", Boolean.TRUE);
                            } else if ((itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(taxaPromo) <= 0) && (itemNotaVO.asBigDecimalOrZero("VLRUNIT").compareTo(dp.valorVenda) >= 0)) {
                                JapeSession.putProperty("ignora.validacao.desconto.maximo", Boolean.TRUE);
                            }
                        } else {
                            taxaPromo = dp.valor;
                        }
                        taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
                        // O adds the promotion to the maximum, M keeps the larger, others replace
                        // it; with 0.05 and 0.03 these give 0.08, 0.05 and 0.03.
                        if (taxaPromo.doubleValue() != 0) {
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
        }
        return result;
    }

    /**
     * Método utilizado para recuperar o VO do produto na tabela {@code TGFPRO}
     * referente aquele item na tabela {@code TGFITE}.
     *
     * @param itemNotaVO VO do item de nota referente a este produto.
     */
    private DynamicVO getProdutoDoItem(DynamicVO itemNotaVO) throws Exception {
        // The loaded Produto relation is used when present; otherwise the product is read by
        // CODPROD.
        if (itemNotaVO.asDymamicVO("Produto") == null) {
            return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemNotaVO.asBigDecimal("CODPROD")});
        } else {
            return (DynamicVO) itemNotaVO.asDymamicVO("Produto");
        }
    }

    /**
     * Método utilizado para recuperar o produto-pai de uma MP,
     * retorna null para o caso de o produto em questão não ser uma MP,
     * ou seja, não possuir um produto-pai.
     */
    private DynamicVO getProdutoPaiMP() throws Exception {
        // The parent product is read again on every call; nothing is cached.
        if (codProdPaiMP == null) {
            return null;
        } else {
            return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdPaiMP});
        }
    }

    /**
     * Método utilizado para recuperar o valor total do item, para ser utilizado
     * em cálculos de desconto; sem valor total, parte do valor unitário e da
     * quantidade do produto.
     */
    private BigDecimal getValorTotalParaDesconto(DynamicVO itemVO) throws Exception {
        // For summed-kit pricing, TOTSERVICO from queSoma.sql is taken off the base.
        BigDecimal curTotServ = BigDecimal.ZERO;
        if (!paramConfKitInd && paramEditMPSomaApenasKit && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0) {
            if ("D".equals(ComercialUtils.getInfoProdutoEmpresa(3, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))) {
                JdbcWrapper jdbc = null;
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql queSoma = new NativeSql(jdbc);
                    queSoma.loadSql(getClass(), "queSoma.sql");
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
        }

        BigDecimal result;
        // IPI joins the base unless the TOP SOMARIPI is N.
        BigDecimal vlrIPI = !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO;

        // Example: VLRTOT 100, IPI 10 and ST 5 give 115 when the TOP sums ST, 110 when it does
        // not, and 100 when discounts ignore taxes; mode 9 also takes VLRREPRED off.
        if (paramCalcPercDescSemImpostos)
            result = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
        else if (paramTipoTabela == 9 && !ehCompra) {
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ).subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
        } else if (!"N".equals(topVO.asString("SOMASUBST")))
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ);
        else
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).subtract(curTotServ);

        // A zero base falls back to quantity times unit price.
        if (result.doubleValue() == 0) result = itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);

        return result;
    }

    /**
     * Carrega os parâmetros do sistema utilizados nos cálculos dos itens.
     */
    private void inicializaParametros() throws Exception {
        paramUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
        paramUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
        paramDigitarQtdXValorTranf = ((Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia")).booleanValue();
        paramPodeAlterarVlrLiq = ((Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens")).booleanValue();
        paramAceitaDescontoEmProduto = ((Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto")).booleanValue();
        paramRepeteUltimoControle = ((Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado")).booleanValue();
        paramCalcPercDescSemImpostos = ((Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos")).booleanValue();
        paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
        paramArredondaVlrDesc = ((Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item")).booleanValue();
        paramCalcPrecoICMS = ((Boolean) MGECoreParameter.getParameter("com.calc.preco.icms")).booleanValue();
        paramUsaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
        paramUsaDescontoPorRegiaoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob")).booleanValue();
        paramUsaZerarDescontoTipNeg = ((Boolean) MGECoreParameter.getParameter("com.usa.zerar.desconto.tipneg")).booleanValue();
        paramTaxaInclusaCusto = ((Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top")).booleanValue();
        paramUsaDescontoBonificacao = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao")).booleanValue();
        paramUsaLiberacaoLimites = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
        paramDistribuiDescontoConfirmacao = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramIcmsProdutoAcabadoMPs = ((Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps")).booleanValue();
        paramPrecoUnidAlt = ((Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa")).booleanValue();
        paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
        paramDecCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        paramUsaSTEmbutidoPreco = ((Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
        paramEditMPSomaExt = ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras")).booleanValue();
        paramEditMPSomaCusto = ((Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa")).booleanValue();
        paramSuporteKitSW = ((Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw")).booleanValue();
        paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        paramArredondaDesconto2CasasDecimais = ((Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas")).booleanValue();
        paramTruncaVlrTotal = ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")).booleanValue();
        // Summing the MP price into the kit is off whenever the extras option is on.
        paramEditMPSomaPreco = !paramEditMPSomaExt && ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa")).booleanValue();
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramPodeAlterarSemFin = ((Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro")).booleanValue();
        paramUsaSimulacaoFormasPagamento = ((Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento")).booleanValue();
        paramPrecoPorControle = ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
        paramPrecoPorLocal = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
        paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        paramUsaTabelaCompraPorCR = ((Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue();
        paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
        paramTemMpRequisicao = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao")).booleanValue();
        paramTemMpTransferencia = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia")).booleanValue();
        paramTemMpCompra = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra")).booleanValue();
        paramTemMpVenda = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda")).booleanValue();
        paramExcluiUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle")).booleanValue();
        ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
        // Needs paramDecCusto, paramUsaSTEmbutidoPreco and ehOracle read above.
        paramDecPreco = ((paramDecCusto > 4) && (!paramUsaSTEmbutidoPreco) && (!ehOracle)) ? 4 : paramDecCusto;
        paramUSATABALTERN = ((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")).booleanValue();

        try {
            // A missing EDITMPSOMPRECO row leaves the kit-only sum off.
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        } catch (FinderException ignored) {
        }
        usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();
        int paramProdPorRef = ((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
        // Values 1 and 2 match PRODUTO_POR_REFERENCIA and PRODUTO_POR_AMBOS.
        usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1) || (paramProdPorRef == 2);
        paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.tops.preco.fornecedor")));

        paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
        paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");
    }

    /**
     * Sets the header and its relations first, since every flag below is derived from them.
     */
    private void inicializaVariaveis(DynamicVO vo) throws Exception {
        // Forces a new out-of-state lookup for the new note.
        ehCFOForaEstado = null;

        cabVO = vo;
        topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
        tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
        parcVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

        ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;

        ehTransf = "T".equals(topVO.asString("TIPMOV"));

        ehCupomFiscal = ("CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL") || ("A".equals(topVO.asString("BASENUMERACAO")) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, (DynamicVO) cabVO.asDymamicVO("TipoOperacao"))));

        paramPodeAlterarSemFin = ("P".equals(cabVO.asString("TIPMOV")) && paramPodeAlterarSemFin);
        ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
        calcPrecoICMS = (paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda);
        descFOB = (paramUsaDescontoFOB && ehVenda);
        usaDescontoBonificacao = (paramUsaDescontoBonificacao && ehVenda);

        // Messages and requests of the previous note are discarded.
        mensagens.clear();
        liberacoesSolicitadas.clear();

        usaTabelaPorFornecedorCR = (ehCompra && paramUsaTabelaCompraPorCR && "S".equals(parcVO.asString("USATABCRFORN"))) && "S".equals(topVO.asString("VALTBCOMPCR"));
        usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));
        utilizaControleCustoParaPreco = paramControlaCustoPorControle && (StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO")) != null) && ("R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO")) > -1);
    }

	/**
	 * IPI fields are locked for CALCICMS A, C or G, or when the product has no IPI for this
	 * direction.
	 */
	private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception
	{
		String topCALCICMS = topVO.asString("CALCICMS");
		return (  "A".equals(topCALCICMS) 
				|| "C".equals(topCALCICMS) 
				|| "G".equals(topCALCICMS) 
				|| (ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) 
				|| (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA")));						
	}

	private void limpaICMS(DynamicVO itemVO)
	{
		limpaICMS(itemVO, false);
	}

	/**
	 * TOPs with CALCICMS B keep typed taxes; otherwise the ICMS base is nulled only when some base
	 * was set, and the other ICMS and ST fields become zero.
	 */
	private void limpaICMS(DynamicVO itemVO, boolean limparTributacao)
	{
		if (!"B".equals(topVO.asString("CALCICMS")))
		{
			if ((itemVO.asDouble("BASEICMS") != 0d) || (itemVO.asDouble("BASESUBSTIT") != 0d) || (itemVO.asDouble("VLRSTEXTRANOTA") != 0d))
			{
				itemVO.setProperty("BASEICMS", null);
				if (limparTributacao)
				{
					itemVO.setProperty("CODTRIB", null);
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

	public void limpaImpostos(DynamicVO itemVO) throws Exception
	{
		if (!"B".equals(topVO.asString("CALCICMS")))
		{
			// Tax code is cleared together with the ICMS base.
			limpaICMS(itemVO, true);

			// Parent product first, then the positioned product, then the item's own relation.
			DynamicVO produtoVO = getProdutoPaiMP();
			if (produtoVO == null)
			{
				produtoVO = prodVO;
			}
			
			//Sem produto definido, usa o produto do proprio item:
			if (produtoVO == null)
            {
			    produtoVO = itemVO.asDymamicVO("Produto");                
            }
			
			boolean ipiReadyOnly = ipiReadOnly(produtoVO); 

            //Com CALCICMS = "C", limpa a base de IPI e forca o seu recalculo
            if ("C".equals(topVO.asString("CALCICMS")))
            {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            }
			else if (ipiReadyOnly)
			{
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
			}
			else
			{
				itemVO.setProperty("BASEIPI", null);
				getImpostosHelpper().setForcarRecalculo(true);
			}
            
			itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
			itemVO.setProperty("VLRIPI", BigDecimal.ZERO);

			// ISS fields are nulled only for CALCICMS D.
			if ("D".equals(topVO.asString("CALCICMS")))
			{
				itemVO.setProperty("BASEISS", null);
				itemVO.setProperty("ALIQISS", null);
				itemVO.setProperty("VLRISS", null);
			}
		}
	}

	/**
	 * Clears prodVO before the lookup, so a null code leaves no product.
	 */
	private void posicionaProduto(BigDecimal codProd) throws Exception
	{
		prodVO = null;
		if (codProd != null)
		{
			prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		}
	}

	private void recalculaValorDesconto(DynamicVO itemVO) throws Exception
	{
		recalculaValorDesconto(itemVO, false);
	}

	/**
	 * VLRDESC from PERCDESC over the discount base; zero percentage or quantity gives zero.
	 * Purchases round to global decimals, sales to 2, using the precise percentage when stored.
	 */
	private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception
	{
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		if ((itemVO.asDouble("PERCDESC") != 0d) && (itemVO.asDouble("QTDNEG") != 0d))
		{
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
			if (ehCompra)
			{
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx),
						ComercialUtils.getDecimaisPrecoGlobal());
			}
			else
			{
				BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
				if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) 
				{
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), 2);
				// Per-unit rounding: 10.00 over 3 units is 3.33 each, so the discount becomes
				// 9.99.
				if(paramArredondaVlrDesc){
					curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
			}
		}
		itemVO.setProperty("VLRDESC", curVlrDesc);
	}

	/**
	 * Applies the TGFDES percentage, then the typed discount on what remains, and stores the
	 * combined PERCDESC.
	 */
	private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception
	{
		BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal percDesc = BigDecimal.ZERO;

		// Calcula o desconto que for possível aplicar através do desconto TGFDES.
		curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100, mathCtx), 2);
		// Example: total 100 with TGFDES 10% leaves 90.00 for the typed discount.
		BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);

		BigDecimal curVlrDescDigitado = BigDecimal.ZERO;
		// A percentage edit or missing typed value derives the value; otherwise the percentage is
		// derived from the typed value.
		if (alterandoPercentual || (itemVO.getProperty("VLRDESCDIGITADO") == null))
		{
			curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);

			itemVO.setProperty("VLRDESCDIGITADO", curVlrDescDigitado);
		}
		else
		{

			if (vlrTotParaDesc.doubleValue() == 0d)
			{
				itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
				itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
				curVlrDescDigitado = BigDecimal.ZERO;
			}
			else
			{
				curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
				itemVO.setProperty("PERCDESCDIGITADO", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
			}
		}

		if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0d)
		{
			if(paramArredondaVlrDesc && (itemVO.asInt("QTDNEG") != 0)){
				curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			
			// The remaining base is reused to hold the combined discount: 100 − (90 − 4.50) =
			// 14.50, so PERCDESC is 14.50.
			vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
			percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal, mathCtx), 2);
		
			//Verifica se ha perda de precisao no calculo do percentual de desconto, guardando tambem o percentual com precisao maxima
			//para que o calculo do valor do desconto possa usar o valor real, sem perdas.
			BigDecimal percDescPrecisaoMaxima = vlrTotParaDesc.multiply(BIGD_100, mathCtx).divide(vlrTotal, mathCtx);

			// When 2-decimal rounding loses precision, the exact percentage is kept as a transient
			// field for recalculaValorDesconto.
			boolean temPerdaDePrecisao = percDescPrecisaoMaxima.compareTo(percDesc) != 0;
			if (temPerdaDePrecisao) 
			{
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
			}
		}
		else
		{
			percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
		}

		itemVO.setProperty("PERCDESC", percDesc);
	}

	// Valor Desconto Bonificacao Arredondado a duas casas decimais
	private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception
	{
		// Example: VLRCUS 5.00 × 10 units at 3% gives VLRDESCBONIF 1.50.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("PERCDESCBONIF") != 0d) && (vlrTot.doubleValue() != 0d))
		{
			itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100, mathCtx), 2));				
		}
		else
		{
			itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
		}
	}

	// Percentual Desconto Bonificacao Arredondada a duas casas decimais
	private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception
	{
		// Inverse: 1.50 over 50.00 gives PERCDESCBONIF 3.00.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("VLRDESCBONIF") != 0d) && (vlrTot.doubleValue() != 0d))
		{
			itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
		}
		else
		{
			itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
		}
	}

	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS) throws Exception 
    {
	    reinicializaVlrUnit(itemNotaVO, nuNota, calculaICMS, false);
    }

	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto) throws Exception
    {
	    ParamsReinicializacaoProduto params = new ParamsReinicializacaoProduto();
	    params.itemNotaVO = itemNotaVO;
	    params.nuNota = nuNota;
	    params.calculaICMS = calculaICMS;
	    params.recalculaDesconto = recalculaDesconto;
	    
	    reinicializaVlrUnit(params);		
	}

	/**
	 * Reprices an existing item after a header change, recomputes totals and taxes, and then
	 * spreads or sums kit prices.
	 */
	private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao) throws Exception {
		
		DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO; 
		BigDecimal nuNota = paramsReinicializacao.nuNota;
		boolean calculaICMS = paramsReinicializacao.calculaICMS;
		boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
		
		boolean alterandoPercDescFOB =  "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoParceiro =  "CODPARC".equals(paramsReinicializacao.campoAlterado);
		
		boolean somarMP = false;
		KitIndependenteHelper kitInd = null;
		
		// Verifica se o item é uma matéria prima.
		boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
		
		DynamicVO produtoPaiVO = null;
		
		// With independent kits, an MP uses its parent's configuration and a plain product its
		// own.
		if (this.paramConfKitInd) {
			
			// Se for MP utiliza o helper do pai para definição do tipo de aplicação da atualização 
			if (ehMateriaPrima) {
				produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
				if(produtoPaiVO != null) {
					kitInd = new KitIndependenteHelper(produtoPaiVO);
				}
			} else { // Se não for MP o pai é o próprio produto 
				kitInd = new KitIndependenteHelper(itemNotaVO);	
			}
			
			// ... define o que deve ser somado, se houver configuração de agrupamento
			if (kitInd != null && kitInd.possuiConfiguracaoKit() ) {
				somarMP = 
						kitInd.isSomaCustoCompAoKit() || 
						kitInd.isSomaPrecoCompAoKit();
			}
		} else {
		
			// Padrão: se um dos parâmetros estiver habilitado, a MP é somada ao kit
			somarMP = this.paramEditMPSomaApenasKit
					|| this.paramEditMPSomaCusto
					|| this.paramEditMPSomaPreco
					|| this.paramEditMPSomaExt;
			
		}
		
		// Nesse caso a MP não pode ter alterado seu preço unitário. 
		if (ehMateriaPrima && !somarMP) {
			return;
		}
		
		BigDecimal precoComponente =  null;
		// Repricing happens only when the parameter forces it, the product is typed by quantity,
		// or a sale uses TOP tables, FOB, region FOB, payment simulation or header FOB.
		if (this.paramRecalculaPrecoAlteraTipNeg == 1
				|| "Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA")) 
				|| (this.ehVenda && (this.usaTabelaPorTOP 
										|| this.paramUsaDescontoFOB 
										|| this.paramUsaDescontoPorRegiaoFOB 
										|| this.paramUsaSimulacaoFormasPagamento 
										|| paramUsaPercDescFobVenda)))
		{

			boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
			if(ehMateriaPrima && precoKit && this.paramConfKitInd && kitInd.possuiConfiguracaoKit() && kitInd.isRecebePrecoComponente()){
				precoComponente =  buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
			}
			
			// An item without a table is repriced only with a component price or the session flag.
			if (itemNotaVO.asBigDecimal("NUTAB") != null 
					|| (precoComponente != null && precoComponente.doubleValue() > 0 )
					|| JapeSession.getPropertyAsBoolean(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, false) ) 
			{
				
				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				
				params.codProd = itemNotaVO.asBigDecimal("CODPROD");
				params.codVol = itemNotaVO.asString("CODVOL");
				params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemNotaVO.asString("CONTROLE");
				params.nuNota = nuNota;
				params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");
				params.fMP = ehMateriaPrima(itemNotaVO);
				
				// usaZerarDescontoTipNeg || (Se mudou o parceiro e tem promoção): zera o desconto
				params.zerarDesconto = (this.paramUsaZerarDescontoTipNeg || (alterandoParceiro && itemNotaVO.asBigDecimalOrZero("NUPROMOCAO").intValue() > 0)) && recalculaDesconto && !alterandoPercDescFOB;
				params.precoAbaComponentes = precoComponente;
				
				params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
				params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
				params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");
				
				// Se for para zerar o desconto, limpa os campos de desconto do item
				if (params.zerarDesconto) {
					itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
				}
				
				ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
				
				// Calcula o percentual de desconto com precisão máxima, para usá-lo apenas
				// se o percentual de desconto não tiver sido alterado.
				BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
				// The exact percentage is taken from the old values before they are overwritten:
				// VLRDESC 1.00 over VLRTOT 3.00 is 33.333…%.
				if (recalculaDesconto && itemNotaVO.asDouble("VLRTOT") > 0 && itemNotaVO.asDouble("VLRDESC") > 0) {
					percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
				}
				
				itemNotaVO.setProperty("CODLOCALORIG",pui.getCodLocalOrig());
				itemNotaVO.setProperty("CONTROLE",pui.getControle());
				itemNotaVO.setProperty("CODVOL",pui.getCodVol());
				itemNotaVO.setProperty("USOPROD",pui.getUsoProd());
				itemNotaVO.setProperty("CUSTO",pui.getCusto());
				itemNotaVO.setProperty("NUTAB",pui.getNuTab());
				itemNotaVO.setProperty("PRECOBASE",pui.getPrecoBase());
				itemNotaVO.setProperty("VLRCUS",pui.getVlrCus());
				
				// Configura o percentual de desconto com precisão
				if (percDescPrecisaoMaxima.doubleValue() > 0) {
					boolean temPerdaDePrecisao = true;
					if (itemNotaVO.asDouble("VLRTOT") > 0 && itemNotaVO.asDouble("PERCDESC") > 0) {
						BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100, mathCtx);
						temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;						
					} 
					
					if (temPerdaDePrecisao && (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue())) {
						itemNotaVO.setAceptTransientProperties(true);
						itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
					}
				}
				
				itemNotaVO.setProperty("PERCDESC",pui.getPercDesc());
				itemNotaVO.setProperty("VLRUNIT",pui.getVlrUnit());
				itemNotaVO.setProperty("PERCDESCTGFDES",pui.getPercDescTGFDES());
				itemNotaVO.setProperty("VLRUNITMOE",pui.getVlrUnitMoeda());
				
				//Insere os campos criados dinamicamente no item
				if(params.camposDinamicos != null){
					Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
					
					while(it.hasNext()) {
						Map.Entry<String, Object> entry = it.next();
						String fieldName = entry.getKey();
						Object fieldValue = entry.getValue();
						
						// Only fields the item already has are copied.
						if(itemNotaVO.containsProperty(fieldName)){							
							itemNotaVO.setProperty(fieldName, fieldValue);
						}	
					}
				}

				// A kit item sums its components' cost or price when configured.
				if (!ehMateriaPrima && somarMP && this.paramConfKitInd && kitInd.possuiConfiguracaoKit()) {
					kitInd.setModoContextual(true);

					if (kitInd.isSomaCustoCompAoKit()) {
						kitInd.somarCustoCompAoKit();
					}

					if (kitInd.isSomaPrecoCompAoKit()) {
						kitInd.somarPrecoCompAoKit();
					}
				}
			
				// Mode 7 sales must find a table for TOPs pricing by P or D.
				if (this.paramTipoTabela == 7 && this.ehVenda && "P-D".indexOf(this.topVO.asString("USARPRECOCUSTO")) > -1 && itemNotaVO.getProperty("NUTAB") == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02012", new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação."));
				}
			
				// Bonificação por valor (VLRDESCBONIF): usa o custo como preço unitário,
				// abatendo a bonificação por unidade negociada
				double vlrCus = itemNotaVO.asDouble("VLRCUS");
				if (this.paramUsaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0 && vlrCus > 0) {
					// não aceita bonificação com um preço unitário diferente do custo
					if (itemNotaVO.asDouble("VLRUNIT") != vlrCus) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02013", new IllegalStateException("Bonificação é incompatível com digitação de preço."));
					}

					itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - 
							BigDecimalUtil.getRoundedDouble(itemNotaVO.asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG"), 
									this.prodVO.asInt("DECVLR"))));
				}
				
				// Converte para a unidade alternativa antes de calcular o total
				boolean isUnidadeAlternativa = !StringUtils.safelyEquals(this.prodVO.asString("CODVOL"),itemNotaVO.asString("CODVOL"));
				
				// The total is computed in the alternate unit and converted back afterwards.
				if (isUnidadeAlternativa) {
					UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
				}
				
				calcularValorTotal(recalculaDesconto,itemNotaVO, false, isUnidadeAlternativa);
				
				if (isUnidadeAlternativa) {
					UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemNotaVO);	
				}
				
				
				// ICMS is always zeroed; it is recalculated only when asked.
				getImpostosHelpper().zerarICMS(itemNotaVO);
				if (calculaICMS) {
				    getImpostosHelpper().calcularImpostosItem((br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO) itemNotaVO.wrapInterface(
				            br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
				}
				
				
				// Não é preciso atualizar o preço do kit quando se altera o da MP
				if (!ehMateriaPrima && !somarMP) {
					if (kitInd != null && kitInd.possuiConfiguracaoKit()) {
						kitInd.distribuirKitAosComp();
					} else {
						// quando chamado por este método é preciso fazer um novo rateio nas mps
						SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
						suporteKit.ratearKit();
					}
				}
				
			}
		}
	}

	/**
	 * Component price from the kit composition for the item's local and controle; null when no row
	 * matches.
	 */
	private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception{
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queComposicaoProduto = new NativeSql(jdbc);
			
			queComposicaoProduto.appendSql("SELECT PRECO FROM TGFICP WHERE CODPROD = :CODPRODKIT AND CODMATPRIMA = :CODMATPRIMA ");
			queComposicaoProduto.appendSql(" AND CODLOCALMP = :CODLOCAL " );
			queComposicaoProduto.appendSql(" AND CONTROLEMP = :CONTROLE " );
			
			queComposicaoProduto.setNamedParameter("CODPRODKIT", codProdPai );
			queComposicaoProduto.setNamedParameter("CODMATPRIMA", itemComponenteVO.asBigDecimal("CODPROD") );
			queComposicaoProduto.setNamedParameter("CODLOCAL", itemComponenteVO.asBigDecimal("CODLOCALORIG")  );
			queComposicaoProduto.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")) );
			
			ResultSet rset = null;
			try {
				rset = queComposicaoProduto.executeQuery();
				if ( rset.next() )
					return rset.getBigDecimal(1);

			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return null;
		
	}

	private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
		// Without kit support no item is an MP.
		if (!this.paramSuporteKitSW && !this.paramConfKitInd) {
			return false;
		}
				
		boolean temMp = false;
		
		// Requisição de materiais
		if ("J-Q-L".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpRequisicao;		
		// Transferências
		} else if ("T".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpTransferencia;
		// Compras
		} else if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpCompra;
		// Vendas
		} else if ("P-V-D".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpVenda || this.paramConfKitInd;
		}
		
		// USOPROD D or M marks an MP when the note's movement group allows MPs.
		if (temMp && Arrays.asList(new String[]{"D","M"}).contains(StringUtils.getNullAsEmpty(itemVO.asString("USOPROD"))) ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Alternate units first, then purchase decimals, then the product DECVLR, else 2.
	 */
	private int getCasasDecimais(boolean volumeAlternativo) throws Exception {

		if (volumeAlternativo) {
			return this.paramDecVlrVolAlt;
		}
		
		if (this.ehCompra) {
			return this.paramDecCusto;
		}
		
		if (this.prodVO != null) {
			return this.prodVO.asInt("DECVLR");
		}
		
		return 2; // Valor padrão 
	}

	/**
	 * <p>
	 * Retorna o código de local de estoque de origem que será utilizado para esse produto na nota.
	 * </p>
	 * 
	 * @param codLocalOrigItem O código de local atual com que o item está sendo manuseado 
	 * @param codLocalOrigemItemAnterior Código de local do item anterior
	 * @param codProd Código do produto com operação
	 * @param cabVO A nota com operação
	 * @param verificacoesBasicasItem Indica se o local do item anterior é usado em vez do último local da nota
	 * @param sequencia Sequencia do item na nota
	 * 
	 * @return Código local encontrado para o item
	 * 
	 * @throws Exception Erro ao tentar localizar o código do local
	 */
	public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO,
			boolean verificacoesBasicasItem, BigDecimal sequencia) throws Exception {

		String tipMov = cabVO.asString("TIPMOV");
		boolean ehCompra = ComercialUtils.ehCompra(tipMov);
		boolean ehVenda = ComercialUtils.ehVenda(tipMov);
		
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// Fallback order for a missing local: product-company default, company default, last local
		// typed, parceiro local, product default, user default, then the smallest local with
		// stock.
		codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigItem);
		if (codLocalOrigItem.intValue() == 0) { // 1) local padrão do produto na empresa
			codLocalOrigItem = getLocalPadraoProdutoEmpresa(cabVO.asBigDecimal("CODEMP"), codProd);
		}

		if (codLocalOrigItem.intValue() == 0) { // 2) local padrão da empresa
			// The company comes from the stored item when a sequence is given.
			codLocalOrigItem = getLocalPadraoEmpresa(cabVO, sequencia);
		}

		if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
			// The previous item's local is used for basic checks, otherwise the note's last local.
			if (verificacoesBasicasItem) {
				codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
			} else {
				codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		
		// SUGERELOCALPARC: se a TOP sugerir o local do parceiro, usa o local padrão do parceiro da nota
		if (codLocalOrigItem.intValue() == 0) {
			if ("S".equals(topVO.asString("SUGERELOCALPARC"))) {
				BigDecimal codParc = BigDecimal.ZERO;
				// Sales take the remetente parceiro and purchases the note parceiro.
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

		if (codLocalOrigItem.intValue() == 0) { // 3) local padrão do produto
			DynamicVO prodVO = ((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd}));
			codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
		}

		if (codLocalOrigItem.intValue() == 0) { // 4) local padrão do usuário
			codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
		}
		
		//Se não conseguir determinar o local de origem através dos parâmetros acima, tenta determinar o menor local padrão que tenha estoque do produto
		if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque")) {
			codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
		}
		
		
		return BigDecimalUtil.getValueOrZero(codLocalOrigItem);		
	}

	/**
	 * Picks the purchase unit or product unit, then lets a configured procedure decide the unit on
	 * sales.
	 */
	private void inicializaCodVol(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params)
			throws Exception {

		// ->Busca vol. Alternativo de compras
		DynamicVO uniAltCompraVO = null;
		if (this.ehCompra) {
			if (StringUtils.getEmptyAsNull(this.prodVO.asString("CODVOLCOMPRA")) != null) {
				uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(this.prodVO.asBigDecimal("CODPROD"),
						this.prodVO.asString("CODVOLCOMPRA"), params.controle, false);
			}
		}

		// ->Se existe vol. alternativo de compras, utiliza esta informação para
		// inicialização da variável.
		if ((this.ehCompra) && (uniAltCompraVO != null)) {
			pui.setCodVol(this.prodVO.asString("CODVOLCOMPRA"));
		} else {
			pui.setCodVol(this.prodVO.asString("CODVOL"));
		}

		// Only sales with a configured procedure name call it.
		String nomeProcedure = (this.ehVenda) ? (String) StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.nome.procedure.para.definicao.unidade"))
				: null;

		if (nomeProcedure != null) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				String controle = params.controle;
				String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"),
						this.prodVO.asBigDecimal("CODPROD"));

				if ("N".equals(tipoControleEstoque)) {
					controle = " ";
				} else if (pui.getControle() == null) {
					if ((this.paramUtilizaControle) && (this.paramRepeteUltimoControle)
							&& (getExcLoteContPreco(tipoControleEstoque))) {
						controle = ComercialUtils.getUltimoControleNota(params.nuNota);
					}
				}

				ProcedureCaller caller = new ProcedureCaller(nomeProcedure);
				caller.setBatchUpdateSize(100);

				caller.addDBInputParameter("I", "NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
				caller.addDBInputParameter("I", "CODEMP", this.cabVO.asBigDecimalOrZero("CODEMP"));
				caller.addDBInputParameter("I", "CODPARC", this.cabVO.asBigDecimalOrZero("CODPARC"));
				caller.addDBInputParameter("I", "CODVEND", this.cabVO.asBigDecimalOrZero("CODVEND"));
				caller.addDBInputParameter("I", "CODTIPVENDA", this.cabVO.asBigDecimalOrZero("CODTIPVENDA"));
				caller.addDBInputParameter("I", "CODTIPOPER", this.cabVO.asBigDecimalOrZero("CODTIPOPER"));
				caller.addDBInputParameter("S", "TIPMOV", this.cabVO.asString("TIPMOV"));
				caller.addDBInputParameter("I", "CODPROD", this.prodVO.asBigDecimalOrZero("CODPROD"));
				caller.addDBInputParameter("S", "CODVOL", pui.getCodVol());

				caller.addDBInputParameter("S", "CONTROLE", controle);
				caller.addDBInputParameter("S", "CENTRAL", params.chamadoPelaTela ? "S" : "N");

				caller.addInputParameter(caller.getExecutionID());

				caller.addOutputParameter(Types.VARCHAR, "result");

				// A returned unit is validated for the product; any failure is reported with the
				// procedure name.
				caller.execute(jdbc.getConnection());

				String codVol = caller.resultAsString("result");
				if (codVol != null) {
					pui.setCodVol(codVol);
					ComercialUtils.validarVolumeProduto(jdbc, this.prodVO.asBigDecimalOrZero("CODPROD"), codVol,
							controle);
				}
			} catch (Exception ex) {
				StringBuilder msg = new StringBuilder();
				msg.append("Falha na inicialização da 'Unidade' pela procedure: ").append(nomeProcedure);
				if (ex.getMessage() != null) {
					msg.append(" Erro: ").append(ex.getMessage());
				}
				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E02014", new Exception(msg.toString())));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		try {
			DynamicVO pemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(codEmp),
							BigDecimalUtil.getValueOrZero(codProd) });

			codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
		} catch (FinderException ignored) {
		}
		return codLocalPad;
	}

	private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		if (sequencia != null) {
			try {
				DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });

				codEmp = itemVO.asBigDecimalOrZero("CODEMP");
			} catch (FinderException e) {
			}
		} else {
			codEmp = cabVO.asBigDecimalOrZero("CODEMP");
		}
		try {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });

			codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
		} catch (FinderException e) {
		}
		return codLocalPad;
	}

	/**
	 * Unit price becomes cost less bonus per unit, except for USOPROD F and B.
	 */
	public void calularBonificacao(DynamicVO itemVO) throws Exception {
		if ((this.usaDescontoBonificacao) && ("F-B".indexOf(itemVO.asString("USOPROD")) == -1)) {
			itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(
					itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF")
							/ itemVO.asDouble("QTDNEG"), ((DynamicVO) itemVO.asDymamicVO("Produto")).asInt("DECVLR"))));

			calcularValorTotal(false, itemVO);
		}
	}

	private boolean informarDimensoes() {
		return (this.prodVO != null) ? this.prodVO.asBoolean("DIMENSOES") : false;
	}

	private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params)
			throws Exception {
		// Dynamic price for one unit; extra fields are handed back through params.
		if (CalculoPrecoDinamico.isCalcularPrecoDinamico(this.cabVO)) {
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(pui.getCodProd());
			param.setQtdNeg(BigDecimal.ONE);
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setVlrUnitMoe(pui.getVlrUnitMoeda());
			param.setVlrTotMoe(pui.getVlrUnitMoeda());
			param.setSequencia(params.seqNota);
			param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(result.getPrecoDinamico());
			params.camposDinamicos = result.getCamposPorValor();
		}
	}

	private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo)
			throws Exception {
		String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");
		boolean buscarCusto = (topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1);
		// Cost-priced and contract-currency items keep their price.
		if (((!usaTabelaEspecial()) && (buscarCusto))
				|| (usaVlrMoedaContratoComoValorUnitario())) {
			return;
		}

		if (CalculoPrecoDinamico.isCalcularPrecoDinamico(this.cabVO)) {
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
			params.codProd = itemVO.asBigDecimal("CODPROD");
			params.codVol = itemVO.asString("CODVOL");
			params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			params.controle = itemVO.asString("CONTROLE");
			params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
			params.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");

			// Only the base price is needed here, so initialization stops after the FOB reduction.
			params.buscarApenasPreco = true;

			ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
			param.setQtdNeg(BigDecimal.ONE);
			param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setVlrUnitMoe(pui.getVlrUnitMoeda());
			param.setVlrTotMoe(pui.getVlrUnitMoeda());
			param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
			param.setControle(itemVO.asString("CONTROLE"));
			param.setCodVol(itemVO.asString("CODVOL"));

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(BigDecimalUtil.getRounded(result.getPrecoDinamico(), this.prodVO.asInt("DECVLR")));

			pui.setVlrCus(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(pui.getVlrCus())) == 0
					? pui.getVlrUnit()
					: pui.getVlrCus());

			// Discount is reset so only the negotiation juros or discount applies.
			pui.setPercDesc(BigDecimal.ZERO);
			ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);

			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
			if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0.0) {
				itemVO.setProperty("PERCDESC", pui.getPercDesc());
			}

			ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
			contaFlex.setCabecalhoNota(this.cabVO);
			contaFlex.setPrecoUnitarioInfo(pui);
			contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
			contaFlex.setDescontoFob(this.descFOB);
			contaFlex.calculaPrecoBaseFlex();

			// New base price and base discount come from the flex helper.
			itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
			itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());

			boolean refazerVlrUnit = false;
			if (this.paramPrecoUnidAlt) {
				refazerVlrUnit = false;
				if ((volumeAlternativo) && (volAltVO.asDouble("MULTIPVLR") != 1.0)) {
					itemVO.setProperty("VLRUNIT",
							BigDecimalUtil.getRounded(
									itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
									getCasasDecimais(volumeAlternativo)));
					itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
					calcularValorTotal(true, itemVO, false, volumeAlternativo);
				}
			} else if (!informarDimensoes()) {
				refazerVlrUnit = true;
			}

			if ((refazerVlrUnit) && (itemVO.asDouble("VLRUNIT") != 0.0)) {
				if (volumeAlternativo) {
					if (volAltVO.asDouble("MULTIPVLR") != 1.0) {
						itemVO.setProperty("VLRUNIT",
								BigDecimalUtil.getRounded(
										itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
										getCasasDecimais(volumeAlternativo)));
						itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
						itemVO.setProperty("PRECOBASE",
								BigDecimalUtil.getRounded(
										itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
										getCasasDecimais(volumeAlternativo)));
						calcularValorTotal(true, itemVO, false, volumeAlternativo);
					}
				} else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
					itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
					calcularValorTotal(true, itemVO, false, volumeAlternativo);
					if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0) {
						BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(
								itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE"))
										.divide(BIGD_100, mathCtx),
								2));

						itemVO.setProperty("PRECOBASE", precoBase);
					} else {
						itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
					}
				}
			}

			// Unit values converted in the central are changed back to the item unit.
			if ((volumeAlternativo)
					&& (itemVO.containsProperty("CALCULAVALORESCENTRAL") && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))) {
				BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO,
						itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"),
						itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
				itemVO.setProperty("VLRUNIT", vlrUnit);

				itemVO.setProperty("VLRUNIDPAD",
						UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
			} else {
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
			}
		}
	}

    /**
     * Compares the item's unit price with its origin order's and requests approval when the
     * variation exceeds the TOP tolerance and the user's limit.
     */
    public static void validarVariacaoVlrUnit(
            EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rsNotaOrigem = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queNotaOrigem = new NativeSql(jdbc);
            queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
            queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
            VariacaoPrecoUtil.CampoVariacaoPreco vp = VariacaoPrecoUtil.buildVariacaoPreco();
            String campoOrigem = "VLRUNIT", campoDestino = "VLRUNIT";
            // Configured origin fields are injected into the SQL as VLRUNITLIQ.
            if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM) {
                StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/", buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(), true);
                campoOrigem = "VLRUNITLIQ";
            } else if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM_DESTINO) {
                StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/", buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(), true);
                campoOrigem = "VLRUNITLIQ";
                campoDestino = vp.getCampoDestino();
            }
            rsNotaOrigem = queNotaOrigem.executeQuery();
            if (!rsNotaOrigem.next()) {
                return;
            }
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
            BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal(campoOrigem);
            // Example: origin 10.00 and new 10.60 give a difference of 0.60, or 6%.
            BigDecimal diferencaVlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(valorUnitOrigem), 2);
            if (diferencaVlrUnit.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            BigDecimal percVarVlrUnit = BigDecimal.ZERO;
            MathContext math = BigDecimalUtil.MATH_CTX;
            if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
                if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
                    percVarVlrUnit = diferencaVlrUnit.divide(valorUnitOrigem, math).multiply(BigDecimalUtil.CEM_VALUE, math);
                } else {
                    percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
                }
                // With tolerance 5 the 6% variation continues; a zero tolerance skips this check.
                if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs().compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
                    return;
                }
                Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
                int validaMaior = 1, validaMenor = 2;
                // CONFVALEVENT68 1 ignores price drops and 2 ignores price rises.
                if ((percVarVlrUnit.signum() == -1 && validaDiferencaPara == validaMaior) ||
                        (percVarVlrUnit.signum() == 1 && validaDiferencaPara == validaMenor)) {
                    return;
                }
            }

            diferencaVlrUnit = diferencaVlrUnit.abs();

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            String tipoEvento = "V";
            BigDecimal valorLimite = BigDecimal.ZERO;
            try {
                DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68)});
                tipoEvento = limiteVO.asString("TIPOEVENTO");
                valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
            } catch (FinderException fe) {
            }
            if ("P".equals(tipoEvento)) {
                // A percentage limit of 5 on 10.00 becomes 0.50, which 0.60 exceeds; a zero or
                // missing limit always requests approval.
                valorLimite = BigDecimalUtil.getRounded(valorLimite.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
            }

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

                BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT")).divide(BigDecimalUtil.CEM_VALUE, math);
                LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
                ls.setVlrLimite(vlrLimiteLiberacao);
                ls.setVlrAtual(diferencaVlrUnit);
                ls.setVlrTotal(valorUnitOrigem);
                ls.setDescricao(mensagemObs.toString());
                ls.setLiberador(BigDecimal.ZERO);
                ls.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
                ls.setSolicitante(codUsu);
                ls.setCodCenCus(BigDecimalUtil.getValueOrZero(rsNotaOrigem.getBigDecimal("CODCENCUS")));
                LiberacaoAlcadaHelper.processarLiberacao(ls);
                if (ls.isPendente()) {
                    ctx.getBarramentoRegra().addLiberacaoSolicitada(ls);
                    ctx.getBarramentoRegra().addMensagem("Aguardando liberação para variação do vlr. unitário acima do permitido.");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Data passed to buscaComponentesVarEntitys for one linked row.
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

    public void calcularDescQtdeGrupoProd(DynamicVO cabVO) throws Exception {
        calcularDescQtdeGrupoProd(cabVO, null);
    }

    /**
     * Sets each qualifying item's price from the group-quantity promotion tier and then
     * recalculates ICMS.
     */
    public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE ");
            sql.appendSql("		FROM TGFDPQ DPQ ");
            sql.appendSql("					   , TGFITE ITE ");
            sql.appendSql("					   , TGFPRO PRO ");
            sql.appendSql("		   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE ");
            sql.appendSql("		      FROM TGFPRO PRO ");
            sql.appendSql("					         , TGFITE ITE ");
            sql.appendSql(", TGFDES DES ");
            sql.appendSql(", TGFCAB CAB ");
            sql.appendSql(" LEFT JOIN TGFCPL CPL ON CPL.CODPARC = CAB.CODPARC ");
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
            sql.appendSql("AND (DES.GRUPODESCPARC = '***************' OR DES.GRUPODESCPARC = CPL.GRUPODESCPARC) ");
            sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO) GDP ");
            sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
            sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
            sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
            // Tier chosen: the smallest QTDE at or above the group total, or the largest when none
            // is above; tiers 10, 20, 50 with total 15 give 20, with total 60 give 50.
            sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND M.QTDE >= GDP.QTDITE), 0) OR ");
            sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
            sql.appendSql("FROM TGFDPQ M ");
            sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
            sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
            sql.appendSql(")");
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery();
            BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE, vlrunit = BigDecimalUtil.ZERO_VALUE;
            boolean temDescontoQtde = false;
            while (rset.next()) {
                temDescontoQtde = true;
                PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);
                posicionaProduto(itemVO.asBigDecimal("CODPROD"));
                if ("P".equals(rset.getString("TIPDESC"))) {

                    // Percentage tiers discount VLRCUS: 10.00 at 8 gives 9.20; other tiers are a
                    // fixed price.
                    precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR"));
                } else {
                    precoBase = rset.getBigDecimal("PERCDESC");
                }

                if (precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                    // A changed base rescales the unit: VLRUNIT 9.00, PRECOBASE 9.00 and VLRCUS
                    // 10.00 give 10.00, then 10.00 × 0.92 = 9.20.
                    vlrunit =
                            BigDecimalUtil.safetyDivision(
                                    itemVO.asBigDecimal("VLRUNIT"),
                                    BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);
                    if ("P".equals(rset.getString("TIPDESC"))) {
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), prodVO.asInt("DECVLR")));
                    } else {
                        itemVO.setProperty("VLRUNIT", precoBase);
                    }
                } else {
                    itemVO.setProperty("VLRUNIT", precoBase);
                }
                itemVO.setProperty("PRECOBASE", precoBase);
                itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), prodVO.asInt("DECVLR"))));
                itemNotaEntity.setValueObject((EntityVO) itemVO);
                // Discounts are validated only outside confirmation.
                if (!confirmando) {
                    CalculoDescontoInfo descItem = calculaDesconto(itemVO, false);
                    validaDescontoMensagens(descItem, itemVO);
                }
            }

            if (rset != null) {
                rset.close();
            }

            // Outside confirmation, having no group promotion is an error.
            if (!temDescontoQtde && !confirmando) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02015", new Exception("Não existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota."));
            }

            if (temDescontoQtde) {
                ImpostosHelpper helper = new ImpostosHelpper();
                // During confirmation the given entity is referenced so ICMS updates the same
                // header.
                if (confirmando && cabEntity != null) {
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

    /**
     * Example: VLRDESC 6.00 over a 115.00 base gives PERCDESC 5.22.
     */
    private void ajustarCasasDecimaisDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
        if (ehCompra) {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
        } else if (paramArredondaDesconto2CasasDecimais) {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
        } else {
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), getCasasDecimais(volumeAlternativo)));
        }
        BigDecimal totalParaDesc = getValorTotalParaDesconto(itemVO);
        if (totalParaDesc.doubleValue() != 0) {
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100), 2));
        }
    }

    /**
     * Builds the origin expression as ITE-aliased SQL with dialect macros translated; an unknown
     * field is an error.
     */
    private static String buildExpressaoOrigem(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String nomeCampoOrigem) throws Exception {
        EntityDAO dao = DataDictionaryUtils.getDao("ItemNota", dwfEntityFacade);
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(nomeCampoOrigem);
        if (epd == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02016", new Exception("Campo " + nomeCampoOrigem + " definido no parâmetro CAMPRECLIQEVT68 não existe."));
        }
        String expressaoVlrUnitLiq = null;
        if (StringUtils.getEmptyAsNull(epd.getField().getExpression()) == null) {
            expressaoVlrUnitLiq = " , ( " + nomeCampoOrigem + " ) VLRUNITLIQ ";
        } else {
            expressaoVlrUnitLiq = " , ( " + epd.getField().getExpression() + " ) VLRUNITLIQ ";
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("#type.sql#", "");
            expressaoVlrUnitLiq = expressaoVlrUnitLiq.replaceAll("TGFITE", "ITE");
        }
        StringBuffer expressaoVlrUnitLiqBuff = new StringBuffer(expressaoVlrUnitLiq);
        MacroTranslator.translate(jdbc.getDialect(), expressaoVlrUnitLiqBuff);
        return expressaoVlrUnitLiqBuff.toString();
    }
}
