/*
 * Keeps one commercial note item's price, quantity, discount and tax fields consistent, and checks
 * its discounts and price variations against configured limits. The constructor reads system
 * parameters once; inicializaNota caches the header, operation type, negotiation type and partner
 * VOs, and posicionaProduto loads the product, so most methods need a prior inicializaNota for the
 * same note. inicializaProduto builds a PrecoUnitarioInfo through read-only flags, cost, table
 * price, embedded taxes, promotions and unit conversion, while recalcularValores dispatches on the
 * changed field and ends by deriving net totals. Discount checks collect messages and pending
 * release requests in instance collections, and atualizarVar separately adjusts served quantities
 * on linked order rows.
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
import java.util.Map;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import com.meldaria.util.StringUtils;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import java.sql.Connection;
import java.util.HashMap;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import java.text.DecimalFormat;
import java.util.HashSet;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import java.sql.ResultSetMetaData;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import com.meldaria.util.JdbcUtils;
import java.util.Arrays;
import java.sql.Types;
import br.com.meldaria.modelcore.comercial.util.VariacaoPrecoUtil;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

/**
 * Holds per-note state (cabVO, topVO, tpvVO, parcVO) that inicializaVariaveis replaces and a
 * current prodVO that posicionaProduto replaces, so one instance works on one note and one product
 * at a time; calls for another product silently move prodVO.
 */
public class CentralItemNota {
	
	/**
	 * Classe auxiliar que contem as informacoes basicas de uma formula
	 *
	 */
	private static class FormulaInfo 
	{ 
		/**
		 * The whole FormulaInfo, evaluator included, is stored in the transaction cache by
		 * initFormulaInfo, so the types and SQL registered on it are built once per transaction
		 * and reused by every CentralItemNota in that transaction.
		 */
		AvaliadorFormula avaliador;
		/**
		 * Note number whose header-level query types (cabecalho, region, city, seller, partner,
		 * negotiation, user, company) were last instantiated; avaliaFormulaDescontoMaximoItens
		 * compares against it to skip those queries for the same note. It starts at 0.
		 */
		long nuNotaSetup;

		/**
		 * RegistryInfo para o cabecalho
		 */
		ProcessorUtils.RegistryInfo regInfoCab;
		
		/**
		 * RegistryInfo para os itens
		 */
		ProcessorUtils.RegistryInfo regInfoItens;

		/**
		 * RegistryInfo para os produtos
		 */
		ProcessorUtils.RegistryInfo regInfoProd;

		/**
		 * SQL templates for the registered query types. Each holds blocks that limit the result to
		 * no rows plus a NORMAL-commented filter; adicionaQueryAvaliador strips the limiting
		 * blocks and uncomments the filter before running the query with the bound key.
		 */
		String sbCid;
		String sbEmp;
		String sbGrupo;
		String sbNota;
		String sbParcDM;
		String sbProd;
		String sbRegiao;
		String sbTipNeg;
		String sbUsuario;
		String sbVendDM;
	}
	
	/**
	 * MathContext de 64 digitos com arredondamento HALF_UP, para operacoes com BigDecimal cujos resultados
	 * intermediarios nao podem perder precisao.
	 */
	private static final MathContext mathCtx;	
	
	/**
	 * Assigned, like mathCtx, in the static initializer at the end of the class; used as the
	 * divisor that turns percentages into fractions.
	 */
	private static final BigDecimal BIGD_100;
	private static final String COMPOSICAO_PADRAO_KIT = "D";

	private static final int PRODUTO_POR_REFERENCIA = 1;
	private static final int PRODUTO_POR_AMBOS = 2;
	private static final String IGNORA_VALIDACAO_DESC_MAX = "ignora.validacao.desconto.maximo";
    /**
     * Same 64-digit HALF_UP settings as mathCtx; used for the complementary-note quantity division
     * and the alternate-unit quantity check in recalcularValores.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Null until initFormulaInfo runs, which happens on the first formula-based discount
	 * evaluation or inicializaContextoFormula call.
	 */
	private FormulaInfo formulaInfo;
	/**
	 * Code of the kit parent when the current item is a raw-material component, set through
	 * setCodProdutoPaiMP; getProdutoPaiMP loads it so read-only flags and tax clearing follow the
	 * parent product.
	 */
	private BigDecimal codProdPaiMP;
	/**
	 * Lazily filled by ehCFOForaEstado() from the tax helper and reset to null by
	 * inicializaVariaveis, so the out-of-state check is queried once per note.
	 */
	private Boolean ehCFOForaEstado;
	/**
	 * Pending release requests (LiberacaoSolicitada) produced by the discount validations; cleared
	 * whenever inicializaVariaveis loads another note.
	 */
	private Collection liberacoesSolicitadas;
	/**
	 * User-facing warning strings produced by the validations; cleared together with
	 * liberacoesSolicitadas when another note is loaded.
	 */
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	/**
	 * Operation type (TipoOperacao) of the current header; its CALCICMS, TIPMOV and USARPRECOCUSTO
	 * values steer most branches below.
	 */
	private DynamicVO topVO;
	/**
	 * Negotiation type (TipoNegociacao) of the current header; supplies DESCMAX, DESCPROM, TIPJURO
	 * and the maximum-discount formula.
	 */
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	/**
	 * Created on first use by getImpostosHelpper, which reloads the current header into it on
	 * every call.
	 */
	private ImpostosHelpper impostosHelpper;

    /**
     * When true, inicializaProduto applies the alternate-unit conversion even when not called from
     * the screen.
     */
    private boolean aplicarDescontoUnidadesAlternativas;
    /**
     * Derived per note: true only when paramCalcPrecoICMS and paramPodeAlterarVlrLiq are both set
     * and the movement is a sale.
     */
    private boolean calcPrecoICMS;
    /**
     * True only for sales with paramUsaDescontoFOB; it enables the group-based maximum discount in
     * getMultDescMax and is passed to the flex base-price helper.
     */
    private boolean descFOB;
    private boolean ehCompra;
    /**
     * Derived per note from SERIENOTA CF, the TOP CUPOMFISCAL flag, BASENUMERACAO A or the
     * pre-sale DAV check; it enables total truncation and forbids negative discounts.
     */
    private boolean ehCupomFiscal;
    private boolean ehOracle;
    private boolean ehTransf;
    private boolean ehComplemento;
    private boolean ehVenda;
    /**
     * Set by callers through setDistribuindoJuroDesc; while true, recalcularCamposDeIcms turns off
     * interest calculation in the tax helper for the duration of the recalculation.
     */
    private boolean distribuindoJuroDesc;
	// Parâmetros do sistema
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
	 * Loaded from com.altera.fat.sem.financeiro, then narrowed by inicializaVariaveis to notes
	 * with TIPMOV P by AND-ing with its own current value.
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
	private boolean validarQtdEntrege;
	private boolean paramUsaTabelaCompraPorCR;
	private boolean paramUsaMultiplicadorDeValorSoEmVendas;
	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;
	
	/**
	 * Integer parameter com.aliq.sem.desconto; any nonzero value enables the ICMS difference
	 * (curDif) computed in calculaDesconto.
	 */
	private int paramAliqDesc;
	private int paramDecCusto;
	private int paramDecPreco;
	private int paramDecVlrVolAlt;
	/**
	 * Value 2 makes distribuirDescontoAteMax return without changes, and value 1 makes
	 * reinicializaVlrUnit re-price items on any negotiation change.
	 */
	private int paramRecalculaPrecoAlteraTipNeg;
	/**
	 * Price table mode from os.tipo.tabela.preco; 9 applies the partner-plus-company formula and
	 * changes the discount base, 7 requires a table for sales, and 4 or 9 scale alternate-unit
	 * prices on partner or company change.
	 */
	private int paramTipoTabela;
	/**
	 * Discount ceiling mode: 0 disables calculaDesconto and validarDesconto, 1 only adds messages,
	 * 3 treats promotional products as allowing any discount, 4 neither throws nor requests
	 * release, and other values throw or request release.
	 */
	private int paramValidaDescMaximo;
	
	/**
	 * Operation type codes parsed from com.tops.preco.fornecedor; purchases with these TOPs take
	 * their unit price from the STP_SW_PRECO_FORNECEDOR procedure.
	 */
	private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;
	/**
	 * True only for purchases when the parameter, the partner USATABCRFORN flag and the TOP
	 * VALTBCOMPCR flag are all S; it locks the unit price and selects the TabelaPrecoCR table.
	 */
	private boolean usaTabelaPorFornecedorCR;
	/**
	 * True when PrecificadorTopHelper reports a price table for the current TOP; together with
	 * usaTabelaPorFornecedorCR it forms usaTabelaEspecial().
	 */
	private boolean usaTabelaPorTOP;

	private boolean paramUSATABALTERN;

	/**
	 * True when cost control per control is on and the TOP USARPRECOCUSTO is one of R, L, E, S, G,
	 * M, Z or V; a control change then re-prices the item.
	 */
	private boolean utilizaControleCustoParaPreco;
	private boolean paramConfKitInd;
	private boolean paramMatemUSOPRODMPVenda; 
	/**
	 * Set in inicializaCamposSomenteLeitura when the kit parent has TIPOKIT D under independent
	 * kit configuration.
	 */
	private boolean kitPadrao;	
	/**
	 * While true, quantity changes keep the stored price and skip the discount recalculation in
	 * calcularValorTotal and the PRECOBASE recomputation.
	 */
	private boolean duplicandoNota;
	/**
	 * When false, limparDescontoDigitadoItemPromocao keeps the typed discount fields; it starts
	 * true.
	 */
	private boolean permiteLimparDescontoDigitado;

	private CalculoPrecoDinamico calculoPrecoDinamico; //Guarda as informacoes importantes para o calculo de preco dinamico	
	
    private boolean paramUsaPercDescFobVenda;
	private boolean paramStIpiEmbutidoComoDescontoItem;
	private boolean paramInibirEventosSubtracaoStIpi;
	private boolean paramCalcVlrDescPurchaseWithTwoDecimals;
	
	/**
	 * When true, changeVlrIPI and changeVlrSubST update the tax value without recalculating
	 * VLRDESC.
	 */
	private boolean disDesAutImpEmb;
	
	/**
	 * DecimalFormat pattern from com.mascara.perc.desc; when not empty, recomputed PERCDESC values
	 * are formatted and parsed back through it instead of being rounded to 2 decimals.
	 */
	private String mascarapercdesc;
	/**
	 * Trace of served-quantity changes built by atualizarVar and alterarQtdAtendidaVar; it is
	 * printed only when mgecom.verifica.qtdentregue.tgfvar is set and grows for the instance's
	 * lifetime.
	 */
	private String log = "";
	
	private boolean paramRemoveSTEmbutidoDesconto;
    private boolean paramUsaMaiorDescontoPromocional;
	
	public CentralItemNota() throws Exception {
		// The facade must exist before inicializaParametros, which reads the dialect and the
		// EDITMPSOMPRECO row through it.
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();


		inicializaParametros();

		// Defaults: billed items are protected from change, juro distribution is off and typed
		// promotional discounts may be cleared.
		validarQtdEntrege = true;
		distribuindoJuroDesc = false;
		permiteLimparDescontoDigitado = true;
	}
	
	/**
	 * Altera a quantidade atendida deste pedido de compra/venda
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		// Passing qtdAnt 0 skips the reconciliation of the change against quantities already
		// served on the linked rows.
		atualizarVar(nuNota, sequencia, qtdAlt, 0);
	}
		
	/**
	 * Spreads a served-quantity change over the TGFVAR rows (entity CompraVendavariosPedido) that
	 * link this item to origin items. A positive qtdAlt is removed from served quantities, newest
	 * origin first; a negative one is added back, oldest origin first, bounded by quePedOrig.sql.
	 * Each row consumes part of the quantity and the remainder moves to the next row. Whatever
	 * cannot be placed triggers the over-delivery check at the end.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		if (qtdAlt != 0) {
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota,sequencia});

			// Appends the entry values to the trace kept in the log field.
			log = log + "/n[LOG QTDATENDIDA CentralItemNota entrada metodo atualizar: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+nuNota+" | SEQUENCIAORIG: "+sequencia+"]";

			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				if (qtdAlt > 0) {
					// Removal starts from the most recent origin note, so older origins keep their
					// served quantity longest.
					finder.setOrderBy("NUNOTAORIG DESC");
					Collection<PersistentLocalEntity> variosPedidosEntitys = dwfEntityFacade.findByDynamicFinder(finder);

					// With a previous quantity, only the part of the change not already covered by
					// the rows' served total is removed.
					if (qtdAnt > 0) {
						double dobTotQtdAtend = 0;

						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO)variosPedidosEntity.getValueObject();
							dobTotQtdAtend = BigDecimalUtil.addDouble(dobTotQtdAtend, variosPedidosVO.asDouble("QTDATENDIDA"));
						}

						// Example: qtdAlt 5, qtdAnt 10 and rows already serving 8 give 5 - (10 -
						// 8) = 3, so only 3 units are taken from the rows.
						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, BigDecimalUtil.subtractDouble(qtdAnt, dobTotQtdAtend));
						log = log + System.lineSeparator() + "[LOG QTDATENDIDA CentralItemNota 1º valor alterado: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+nuNota+" | SEQUENCIAORIG: "+sequencia+"]";
					}

					if (qtdAlt > 0) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO)variosPedidosEntity.getValueObject();

							// Self-links (NUNOTA equal to NUNOTAORIG) are skipped; only rows
							// pointing to another note carry served quantities here.
							if (variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG")) {
								if (variosPedidosVO.asDouble("QTDATENDIDA") != 0) {
									// With independent kit configuration, each component row
									// linked to the same origin is adjusted by QTDFORMULA times
									// the kit change before the kit row itself; component
									// remainders are not carried over.
									if (confKitInd) {
										InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
										infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
										infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
										infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
										infAltVar.setQtdAlt(qtdAlt);

										Iterator<PersistentLocalEntity> iterator = buscaComponentesVarEntitys(infAltVar).iterator();
										while (iterator.hasNext()) {
											PersistentLocalEntity compVarEntity = iterator.next();
											DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();

											Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

											alterarQtdAtendidaVar(qtdFormula * infAltVar.getQtdAlt(), compVarEntity, compVarVO);
										}
									}

									// The returned remainder feeds the next row; at zero the
									// method returns at once, which also skips the over-delivery
									// check below.
									qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);

									if (MGECoreParameter.getParameterAsBoolean("mgecom.verifica.qtdentregue.tgfvar")) {
										ComercialUtils.printStackTraceLog(log);
									}

									if (qtdAlt == 0) {
										return;
									}
								}
							}
						}
					}
				} else {
					// Restoring quantities walks origins oldest first and works with the absolute
					// value of the change.
					finder.setOrderBy("NUNOTAORIG");
					qtdAlt = Math.abs(qtdAlt);
					NativeSql natSql = new NativeSql(jdbc);
					// The query is loaded once; atualizarRestoQtdAtenCompVar binds the origin note
					// and sequence for each row after cleanParameters clears the previous ones.
					natSql.loadSql(this.getClass(), "quePedOrig.sql");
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

								Iterator<PersistentLocalEntity> iterator = buscaComponentesVarEntitys(infAltVar).iterator();
								while (iterator.hasNext()) {
									PersistentLocalEntity compVarEntity = iterator.next();
									DynamicVO compVarVO = (DynamicVO)compVarEntity.getValueObject();  

									Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

									atualizarRestoQtdAtenCompVar(qtdFormula * infAltVar.getQtdAlt(), natSql, compVarVO, compVarEntity);
								}
							}

							qtdAlt = atualizarRestoQtdAtenCompVar(qtdAlt, natSql, variosPedidosVO, variosPedidosEntity);
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			// Loads the header only when none is cached; the operation type's flags decide whether
			// leftover quantity is an error.
			if (cabVO == null) {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			// A leftover quantity means more was delivered than negotiated; it is rejected only
			// when the TOP's EXIGECOTACAO is not N, ACEITAFATACIMA is N and the item still has
			// TGFVAR links.
			if (qtdAlt > 0 && !"N".equals(topVO.asString("EXIGECOTACAO")) && "N".equals(topVO.asString("ACEITAFATACIMA")) && existeLigacaoTGFVAR(nuNota,sequencia)) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01998", new IllegalStateException("A quantidade entregue não pode ser maior que a quantidade negociada."));
			}
		}
	}

	private boolean existeLigacaoTGFVAR(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota,sequencia})).isEmpty();
	}
	
	/**
	 * Adds back part of qtdAlt to one TGFVAR row, bounded by the first column that quePedOrig.sql
	 * returns for the row's origin item, and returns what is left. Example without over-billing:
	 * column 4 and qtdAlt 6 add 4 to QTDATENDIDA and return 2. When the column exceeds qtdAlt, all
	 * of qtdAlt is added. For TIPMOV 1 or N with ACEITAFATACIMA S the whole positive quantity is
	 * absorbed regardless of the bound. No result row leaves the row unchanged.
	 */
	private double atualizarRestoQtdAtenCompVar(double qtdAlt, NativeSql natSql, DynamicVO variosPedidosVO, PersistentLocalEntity variosPedidosEntity) throws Exception {
		natSql.setNamedParameter("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTAORIG"));
		natSql.setNamedParameter("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));

		ResultSet rset = natSql.executeQuery();
		if (rset.next()) {
			String tipMov = variosPedidosVO.asString("ItemNota.CabecalhoNota.TIPMOV");
			String aceitaFatAcima = variosPedidosVO.asString("ItemNota.CabecalhoNota.TipoOperacao.ACEITAFATACIMA");

			if (rset.getDouble(1) > 0) {
				if (rset.getDouble(1) > qtdAlt) {
					variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
					qtdAlt = 0;
				} else {
					if (("1-N".indexOf(tipMov) >= 0) && "S".equals(aceitaFatAcima)) {
						if (qtdAlt > 0) {
							variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
							qtdAlt = 0;
						}
					} else {
						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt,rset.getDouble(1));
						variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil.addDouble(variosPedidosVO.asDouble("QTDATENDIDA"),rset.getDouble(1))));
					}
				}
			} else {
				if (("1-N".indexOf(tipMov) >= 0) && "S".equals(aceitaFatAcima)) {
					if (qtdAlt > 0) {
						variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
						qtdAlt = 0;
					}
				}
			}

			// The row is written back through its entity even when nothing changed in the branches
			// above.
			variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		}

		return qtdAlt;
	}

	/**
	 * Removes qtdAlt from one row's QTDATENDIDA and returns what still has to be removed. Example:
	 * served 3 and qtdAlt 5 set the row to 0 and return 2; served 7 and qtdAlt 5 leave 2 and
	 * return 0. When both are equal the else branch zeroes the row and returns 0.
	 */
	private double alterarQtdAtendidaVar(double qtdAlt, PersistentLocalEntity variosPedidosEntity, DynamicVO variosPedidosVO) throws Exception {
		if (variosPedidosVO.asDouble("QTDATENDIDA") > qtdAlt) {

			log = log + System.lineSeparator() + "[LOG QTDATENDIDA CentralItemNota alterarQtdAtendidaVar ENTRADA: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+variosPedidosVO.asDouble("NUNOTA")+" | SEQUENCIAORIG: "+variosPedidosVO.asDouble("SEQUENCIAORIG")+"]";
			log = log + System.lineSeparator() + "[LOG QTDATENDIDA CentralItemNota alterarQtdAtendidaVar SAIDA: QTDATENDIDA: "+BigDecimal.valueOf(BigDecimalUtil.subtractDouble(variosPedidosVO.asDouble("QTDATENDIDA"), qtdAlt))+" | NUNOTA: "+variosPedidosVO.asDouble("NUNOTA")+" | SEQUENCIAORIG: "+variosPedidosVO.asDouble("SEQUENCIAORIG")+"]";

			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil.subtractDouble(variosPedidosVO.asDouble("QTDATENDIDA"), qtdAlt)));

			qtdAlt = 0;
		} else {
			qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, variosPedidosVO.asDouble("QTDATENDIDA"));
			log = log + System.lineSeparator() + "[LOG QTDATENDIDA CentralItemNota alterarQtdAtendidaVar 2º ALT: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+variosPedidosVO.asDouble("NUNOTA")+" | SEQUENCIAORIG: "+variosPedidosVO.asDouble("SEQUENCIAORIG")+"]";
			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
		}

		variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);

		return qtdAlt;
	}
	
	
	/**
	 * Finds the TGFVAR rows of the component note (other than self-links) whose origin item
	 * appears in a self-referencing TGFVAR row of the given origin note and sequence; atualizarVar
	 * uses it to reach kit components tied to the same origin.
	 */
	private Collection<PersistentLocalEntity> buscaComponentesVarEntitys(InfoAlteracaoVar infAltVar) throws Exception {
		StringBuilder where = new StringBuilder();
		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> this.NUNOTAORIG "); 
		where.append("AND EXISTS(SELECT 1 ");
		where.append("			 FROM TGFVAR V ");
		where.append("			 WHERE V.NUNOTAORIG = ?");
		where.append("			 AND V.SEQUENCIAORIG = ?");
		where.append("			 AND V.NUNOTAORIG = V.NUNOTA");
		where.append("			 AND V.SEQUENCIA = this.SEQUENCIAORIG");
		where.append("			 AND V.NUNOTA = this.NUNOTAORIG)");
		
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[]{infAltVar.getNuNota(), infAltVar.getNuNotaOrig(), infAltVar.getSequenciaOrig()});
		return dwfEntityFacade.findByDynamicFinder(finder);
	}


	/**
	 * Totals of one discount check: curDesc is the discount given, curDescMax the allowed
	 * discount, curTotTab the table-price total, curDif the ICMS difference and curDescDistribuido
	 * the discount set aside when distributing at confirmation; all are currency amounts and start
	 * at zero.
	 */
	public static class CalculoDescontoInfo{
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;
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
	 * Input for inicializaProduto. chamadoPelaTela converts price and quantity to the alternate
	 * unit; carrinho applies the product currency to fixed-table prices; forcarCalcPreco ignores
	 * USARPRECOCUSTO N; buscarApenasPreco returns right after the FOB reduction;
	 * precoAbaComponentes overrides the table price; zerarDesconto clears the stored discount.
	 * camposDinamicos is an output filled by calcularPrecoDinamico.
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
		public BigDecimal precoAbaComponentes;
		public boolean chamadoPelaTela = false;
		public boolean carrinho = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String,Object> camposDinamicos;
		public String tipoSeparacao;
                public BigDecimal vlrUnit;
	}

	/**
	 * Computes, for one item, the table-price total, the discount actually given, the allowed
	 * discount and the ICMS difference, without changing the item. The table price comes from a
	 * fresh lookup when VLRCUS is zero or embedded IPI/ST would distort it, otherwise from VLRCUS.
	 * Embedded IPI and ST are added so both totals compare like for like. Requires cabVO, tpvVO,
	 * topVO and parcVO from inicializaNota; it also moves prodVO to the item's product.
	 */
	public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception {
		BigDecimal curTotTab=BigDecimal.ZERO;
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		
		// Mode 0 disables the check and the result is all zeros.
		if (paramValidaDescMaximo == 0)
			return result;

		// Only TIPMOV P, V or L are checked; other movements return zeros.
		if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0)
			return result;

		posicionaProduto(itemNotaVO.asBigDecimal("CODPROD"));

		BigDecimal curTabela = BigDecimal.ZERO;
		boolean usaTabela = false;
		boolean temSTEmbutido = false;

		// ST counts as embedded only when the partner's RETSTVENDA is S or A and either the
		// movement is a sale or the product has ICMS.
		if (paramRemoveSTEmbutidoDesconto) {
			boolean retirarSTVenda = "S".equals(parcVO.asString("RETSTVENDA")) || "A".equals(parcVO.asString("RETSTVENDA"));
			temSTEmbutido = (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda) || 
					(retirarSTVenda && ImpostosHelpper.temICMS(cabVO, itemNotaVO.asBigDecimal("CODPROD")));
		}

		// With a table number, the price is looked up again when VLRCUS is zero, when IPI is
		// embedded and charged, or when embedded ST is charged; otherwise VLRCUS already is the
		// table price.
		if (itemNotaVO.asBigDecimal("NUTAB") != null) {
			if(itemNotaVO.asDouble("VLRCUS") == 0 || ((itemNotaVO.asDouble("VLRIPI") > 0) && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) || 
					(paramRemoveSTEmbutidoDesconto && (itemNotaVO.asDouble("VLRSUBST") > 0) && temSTEmbutido)) {

				boolean paramConsIPISTEmbutido = MGECoreParameter.getParameterAsBoolean("mge.considera.tx.neg.quando.st.ipi.embutido");

				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				params.codProd = itemNotaVO.asBigDecimal("CODPROD");
				params.codVol = itemNotaVO.asString("CODVOL");
				params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemNotaVO.asString("CONTROLE");
				params.nuNota = cabVO.asBigDecimal("NUNOTA");
				params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");

				// Unless the embedded-tax parameter is set, inicializaProduto returns right after
				// the FOB reduction, so negotiation interest and promotions are not applied to
				// this price.
				params.buscarApenasPreco = !paramConsIPISTEmbutido;

				// Dynamic pricing prices one unit, with QTDNEG passed as the dynamic quantity, so
				// curTabela stays a unit price.
				if(CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)){
					if(calculoPrecoDinamico == null){
						calculoPrecoDinamico = new CalculoPrecoDinamico();
					}
					ComercialUtils.PrecoUnitarioInfo pui =  inicializaProduto(params);
					CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
					param.setCabVO(cabVO);
					param.setCodProd(itemNotaVO.asBigDecimalOrZero("CODPROD"));
					param.setQtdNeg(BigDecimal.ONE);
					param.setQtdDinamica(itemNotaVO.asBigDecimalOrZero("QTDNEG"));
					param.setVlrTot(pui.getVlrUnit());
					param.setVlrUnit(pui.getVlrUnit());
					param.setVlrUnitMoe(pui.getVlrUnitMoeda());
					param.setVlrTotMoe(pui.getVlrUnitMoeda());
					param.setSequencia(itemNotaVO.asBigDecimalOrZero("SEQUENCIA"));
					param.setControle(itemNotaVO.asString("CONTROLE"));
					param.setCodVol(itemNotaVO.asString("CODVOL"));
					param.setCodLocalOrig(itemNotaVO.asBigDecimalOrZero("CODLOCALORIG"));
					CalculoPrecoDinamico.CalculoPrecoDinamicoResult precoDinamico = calculoPrecoDinamico.calcularPreco(param);
					curTabela = precoDinamico.getPrecoDinamico();
				}else if(paramConsIPISTEmbutido){
					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
					curTabela = pui.getVlrUnit();
				} else {
					ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(
							cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO
							.asBigDecimal("CODVEND"), tpvVO.asBigDecimal("CODTIPVENDA"), prodVO
							.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO
							.asString("CONTROLE"), topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));

					curTabela = precoTabela.getValorVenda();
				}

				// Marks a fresh lookup: embedded IPI and ST are then not added to the table total
				// again, and the alternate-unit multiplier is always applied.
				usaTabela = true;
			}
			else {
				curTabela = itemNotaVO.asBigDecimal("VLRCUS");
			}
		}
		else if (calcPrecoICMS || "S".equals(prodVO.asString("DIMENSOES"))) {
			curTabela = itemNotaVO.asBigDecimalOrZero("VLRCUS");
		}

		DynamicVO unAltVO = null;

		// An alternate unit is looked up only when the item's unit differs from the product's
		// standard unit.
		if (!prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL")))
		{
			unAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO
				.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO
				.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));
		}

		// With no table price, the absolute item total becomes the table total, so for a positive
		// VLRTOT curDesc equals VLRDESC. Example: VLRTOT 100 and VLRDESC 8 give curTotTab 100,
		// curTotUni 92 and curDesc 8.
		if (curTabela.doubleValue() == 0.0)
		{
			curTotTab = itemNotaVO.asBigDecimalOrZero("VLRTOT").abs();
		}
		else if (unAltVO != null)
		{
			// Alternate units round quantity and price to the alternate-unit decimals before
			// multiplying; MULTIPVLR is applied when it is not 1 and the price was freshly looked
			// up or differs from VLRCUS at 4 decimals.
			curTotTab = getVlrTotal(BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("QTDNEG"), paramDecVlrVolAlt),BigDecimalUtil.getRounded(curTabela, paramDecVlrVolAlt));
			if (unAltVO.asDouble("MULTIPVLR") != 1 && (usaTabela || (BigDecimalUtil.getRounded(curTabela,4).doubleValue() != BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRCUS"), 4).doubleValue()))){
				curTotTab = BigDecimalUtil.getRounded(curTotTab.multiply(unAltVO.asBigDecimal("MULTIPVLR")), paramDecVlrVolAlt);
			}
		}
		else
		{
			curTotTab = getVlrTotal(itemNotaVO.asBigDecimalOrZero("QTDNEG"),curTabela);
		}
				
		// Net amount actually charged on the item.
		BigDecimal curTotUni = itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));

		// Embedded IPI is added to the net amount, and to the table total only when the table
		// price came from VLRCUS.
		if (itemNotaVO.asDouble("VLRIPI") > 0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO))	{
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));				
			}
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
		}

		if (paramRemoveSTEmbutidoDesconto && temSTEmbutido) {
			if (!usaTabela) {
				curTotTab = curTotTab.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"));
			}
			curTotUni = curTotUni.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"));
		}

        // Fraction of the table total that may be discounted, from getMultDescMax; 0.05 means 5%.
        BigDecimal dobPerc = getMultDescMax(itemNotaVO);

		BigDecimal dobAliq = BigDecimal.ZERO;
		BigDecimal curDif;

		// The ICMS difference is computed only when the company's ICMS classification is not C,
		// com.aliq.sem.desconto is nonzero and the operation is out of state.
		if (!"C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parcVO)) && paramAliqDesc != 0 && ehCFOForaEstado())
		{

			ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

			ctxAliq.setCodProd(prodVO.asBigDecimal("CODPROD"));
			ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
			ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMP"));
			ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
			ctxAliq.setCodFinalidadeOperacao(itemNotaVO.asBigDecimal("NUFOP"));
			ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
			ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
			ctxAliq.setItemNotaVO(itemNotaVO);

			ImpostosHelpper ih = getImpostosHelpper();
			// When no rate is opened, dobAliq stays zero and only the negotiation ceiling and the
			// item's ALIQICMS take part.
			if (ih.abreAliquota(ctxAliq))
			{
				ImpostosHelpper.InfoAliquota infoAliq = ih.getInfoAliquota();
				dobAliq = infoAliq.aliquota;
			}

			// Example: total 1000, negotiation DESCMAX 10 and dobAliq 7 give 1000 x 0.90 x 0.93 =
			// 837.
			final BigDecimal curMinimoTabela = curTotTab
					.multiply(BigDecimal.ONE.subtract(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)))
					.multiply(BigDecimal.ONE.subtract(dobAliq.divide(BIGD_100, mathCtx)));

			// Continuing: ALIQICMS 12 gives 837 / 0.88 = 951.136, and curDif = 1000 - 951.136 -
			// 100 = -51.14 after rounding.
			curDif = BigDecimalUtil.getRounded(curTotTab
					.subtract(curMinimoTabela.divide(BigDecimal.ONE.subtract(itemNotaVO.asBigDecimalOrZero("ALIQICMS").divide(BIGD_100, mathCtx)), mathCtx))
					.subtract(curTotTab.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx))), 2);
		}
		else
		{
			curDif = BigDecimal.ZERO;
		}

		// Example: total 1000 and multiplier 0.05 allow 50.00.
		BigDecimal curDescMax = BigDecimalUtil.getRounded(curTotTab.multiply(dobPerc),2);

		// Rounds the allowed discount per unit to the price decimals and scales it back. Example:
		// 10.00 over 3 units with 2 decimals gives 3.33 x 3 = 9.99.
		if (this.paramArredondaVlrDesc && itemNotaVO.asDouble("QTDNEG") != 0) 
		{
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemNotaVO.asString("CODVOL"));

			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), 
				itemNotaVO.asString("CODVOL"), 
				itemNotaVO.asString("CONTROLE"), 
				cabVO.asString("TIPMOV"));

			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			// arredonda o desconto maximo por unidade nas casas decimais do volume e volta ao total
			curDescMax = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
                curDescMax.divide(itemNotaVO.asBigDecimal("QTDNEG"),mathCtx),
				getCasasDecimais(volumeAlternativo)).multiply(itemNotaVO.asBigDecimal("QTDNEG")), 2);
		}
		
		BigDecimal curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni),2);
		
		// A bonification discount is not counted as a price discount, so it is subtracted from
		// curDesc.
		if (usaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0) {
			
			curDesc = BigDecimalUtil.getRounded(curTotTab.subtract(curTotUni).subtract(itemNotaVO.asBigDecimal("VLRDESCBONIF")),2);
			
		}

		// Replaces the table total with the net amount only after curDesc was computed from it.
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
	 * Multiplies with 64-digit precision and only then reduces to 2 decimals: truncated through
	 * truncateMGE for a fiscal coupon with paramTruncaVlrTotal, otherwise rounded by getRounded.
	 * Example: 3 x 3.335 = 10.005 exactly before that step.
	 */
	private BigDecimal getVlrTotal(BigDecimal qtd,BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, mathCtx);
		
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			result = BigDecimalUtil.truncateMGE(result, 2);
		} else {
			result = BigDecimalUtil.getRounded(result, 2);
		}
		
		return result;
	}

	/**
	 * Sums calculaDesconto over the note's item lines (SEQUENCIA above 0) excluding services (S)
	 * and USOPROD D, and also M when ICMS of finished goods comes from raw materials and this is
	 * not a purchase.
	 */
	public CalculoDescontoInfo calculaDescontoProdutos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		StringBuffer sql = new StringBuffer();

		sql.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD NOT IN ('S','D'");

		if (this.paramIcmsProdutoAcabadoMPs && !ehCompra) {
			sql.append(",'M'");
		}

		sql.append(")");

		FinderWrapper finderItens = new FinderWrapper("ItemNota", sql.toString(), new Object[] {cabVO.asBigDecimal("NUNOTA")});
		EntityFacade dwfFacade = dwfEntityFacade;

		return calculaDescontoItensNota(dwfFacade.findByDynamicFinderAsVO(finderItens),validar,somarPrecoDigitado);
	}

	/**
	 * Same as calculaDescontoProdutos but only for service lines (USOPROD S).
	 */
	public CalculoDescontoInfo calculaDescontoServicos(boolean validar, boolean somarPrecoDigitado) throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD = 'S'", new Object[] {cabVO.asBigDecimal("NUNOTA")});
		return calculaDescontoItensNota(dwfEntityFacade.findByDynamicFinderAsVO(finderItens),validar,somarPrecoDigitado);
	}

	/**
	 * Changes VLRIPI only when the value differs as a double (null counts as zero). ICMS fields
	 * are cleared with CODTRIB kept, and VLRDESC is recomputed, since IPI may enter the discount
	 * base, unless percentages exclude taxes, a desired net value is set or automatic
	 * recalculation is disabled.
	 */
	public void changeVlrIPI(DynamicVO itemVO, BigDecimal newVlrIPI) throws Exception {
		BigDecimal oldVlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
		newVlrIPI = BigDecimalUtil.getValueOrZero(newVlrIPI);

		if (oldVlrIPI.doubleValue() != newVlrIPI.doubleValue()) {

			itemVO.setProperty("VLRIPI",newVlrIPI);
			
			limpaICMS(itemVO);

			boolean notHaveDesiredValue = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() <= 0;			
			if (!paramCalcPercDescSemImpostos && notHaveDesiredValue && (!this.disDesAutImpEmb)) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * The discount is recomputed only when the TOP's SOMASUBST is not N, because
	 * getValorTotalParaDesconto includes VLRSUBST in the base only in that case.
	 */
	public void changeVlrSubST(DynamicVO itemVO, BigDecimal newVlrSubST) throws Exception {
		BigDecimal oldVlrSubST = itemVO.asBigDecimalOrZero("VLRSUBST");
		newVlrSubST = BigDecimalUtil.getValueOrZero(newVlrSubST);

		if (oldVlrSubST.doubleValue() != newVlrSubST.doubleValue()) {

			itemVO.setProperty("VLRSUBST",newVlrSubST);

			if (!paramCalcPercDescSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) && (!this.disDesAutImpEmb)) {
				recalculaValorDesconto(itemVO);
			}
		}
	}

	/**
	 * Adds the header PERCDESC to each item's PERCDESC, capped at the product's DESCMAX, then
	 * recomputes each item's discount and clears its taxes before recalculating ICMS for the note.
	 * In promotion mode only promotional products are capped and the result never exceeds 100.
	 * Outside it, promotional products already under the cap keep their percentage. Example: item
	 * 3 plus header 5 against DESCMAX 6 becomes 6.
	 */
	public void distribuirDescontoAteMax(boolean promocao) throws Exception {
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// No items, or recalculation mode 2, leaves the note untouched.
		if (itens.isEmpty() || paramRecalculaPrecoAlteraTipNeg == 2)
			return;

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {

			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

			// Se PERCDESC+percdesccab for maior que o desconto maximo do
			// produto
			if ((!promocao || (promocao && "S".equals(produtoVO.asString("PROMOCAO")))) && ((itemVO.asDouble("PERCDESC") + cabVO.asDouble("PERCDESC")) > produtoVO.asDouble("DESCMAX")))

				itemVO.setProperty("PERCDESC",produtoVO.asBigDecimal("DESCMAX"));
			else {
				if (!promocao && "S".equals(produtoVO.asString("PROMOCAO")))
					continue;

                itemVO.setProperty("PERCDESC",itemVO.asBigDecimal("PERCDESC").add(cabVO.asBigDecimal("PERCDESC")));
			}

			if (promocao && itemVO.asDouble("PERCDESC") > 100) {
				itemVO.setProperty("PERCDESC",BIGD_100);
			}

			// The order matters: the discount is recomputed from the new percentage before taxes
			// are cleared, and each entity is saved before the note-wide ICMS run reads the items.
			recalculaValorDesconto(itemVO);
			limpaImpostos(itemVO);
			getImpostosHelpper().zerarICMS(itemVO);
			itemEntity.setValueObject((EntityVO) itemVO);
		}

		getImpostosHelpper().calculaICMS(true);
	}

    /**
     * For sales with the header-FOB parameter, lowers the unit price by PERCDESCFOB. Example:
     * 200.00 and 5% with DECVLR 2 give a reduction of 10.00 and a price of 190.00. A zero price or
     * percentage leaves it unchanged.
     */
    private void aplicarReducaoPrecoFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception{
    	boolean ehVenda = cabVO != null ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) : false;
    	if (this.paramUsaPercDescFobVenda && ehVenda) {
    		BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
    		BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(pui.getVlrUnit());
    		if (percDescFob.doubleValue() > 0 && vlrUnit.doubleValue() != 0) {
    			BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFob).divide(BigDecimal.valueOf(100), mathCtx),prodVO.asInt("DECVLR"));
    			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
    			pui.setVlrUnit(BigDecimalUtil.getRounded(vlrUnit,prodVO.asInt("DECVLR")));
    		}
    	}
    }

    /**
     * formulaInfo is null until initFormulaInfo has run, so callers need a prior formula
     * evaluation or inicializaContextoFormula.
     */
    public AvaliadorFormula getAvaliador() {
		return formulaInfo.avaliador;
	}

	public Collection getLiberacoesSolicitadas()
	{
		return liberacoesSolicitadas;
	}

	public Collection getMensagens()
	{
		return mensagens;
	}

    public static class CentralItemNotaInfo {
        public String labelControleEstoque;
        public String tipControleEstoque;
        public String listaOpcoesControleEstoque;
        public String tipLancNota;
    }

    public CentralItemNotaInfo getProdInfo() throws Exception {
        CentralItemNotaInfo info = new CentralItemNotaInfo();

        info.tipControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
        info.listaOpcoesControleEstoque = prodVO.asString("LISCONTEST");
        info.tipLancNota = StringUtils.getNullAsEmpty(prodVO.asString("TIPLANCNOTA"));

        if ("P".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Parceiro";
        } else if ("L".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Lote";
        } else if ("V".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Data de Validade";
        } else if (info.tipControleEstoque != null && "I-S".indexOf(info.tipControleEstoque) > -1) {
            info.labelControleEstoque = prodVO.asString("TITCONTEST");
        }

        return info;

    }

    /**
     * Only returns true for devolution notes (TIPMOV D) with Permite.valor.unit.devolucao set and
     * at least one row from queNotaOrigem.sql for this note.
     */
    public boolean habilitarValorUnitDev() throws Exception {
		boolean permiteDigitarValorUnitDev = cabVO != null && "D".equals(cabVO.getProperty("TIPMOV")) && MGECoreParameter.getParameterAsBoolean("Permite.valor.unit.devolucao");		
		
		if(permiteDigitarValorUnitDev) {
			JdbcWrapper jdbc = null;		
			NativeSql queVerificaNotaOrigemEhVenda = null;
			
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				queVerificaNotaOrigemEhVenda = new NativeSql(jdbc);

				queVerificaNotaOrigemEhVenda.loadSql(getClass(), "queNotaOrigem.sql");
				queVerificaNotaOrigemEhVenda.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

				ResultSet rset = queVerificaNotaOrigemEhVenda.executeQuery();
				permiteDigitarValorUnitDev = rset.next();									
			} finally {
				NativeSql.releaseResources(queVerificaNotaOrigemEhVenda);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		return permiteDigitarValorUnitDev;
	}

    /**
     * Sets every editable/read-only flag of the price info from the TOP, product, parameters and
     * user. Later rules override earlier ones: the fiscal coupon, supplier-table and B2B rules
     * come after the general ones and lock fields again. It throws when no product is positioned,
     * so inicializaNota must have been called with a product.
     */
    public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        DynamicVO produtoVO;
        String tipLancNotaProd;

        if (prodVO == null) {
            //produto não informado...
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01999", new Exception("O produto deve ser informado."));
        }

        tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
        if (tipLancNotaProd == null) {
            // A blank placeholder matches none of the launch letters checked below, where a null
            // would fail in indexOf.
            tipLancNotaProd = " ";
        }

        //qtdEntregueReadOnly
        pui.setQtdEntregueReadOnly(true);

        //qtdNegReadOnly
        pui.setQtdNegReadOnly((("Q-A-V".indexOf(tipLancNotaProd) >= 0) || ehCompra || (ehTransf && paramDigitarQtdXValorTranf)) ? false : true);

        //vlrUnitReadOnly
        pui.setVlrUnitReadOnly(("U-A".indexOf(tipLancNotaProd) < 0) && !ehCompra && !ehTransf && !ehComplemento && !habilitarValorUnitDev());

        //vlrLiqReadOnly
        pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);

        //vlrTotReadOnly
        pui.setVlrTotReadOnly(("T-V".indexOf(tipLancNotaProd) < 0) && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf));

        //cupom fiscal
        if ((ehCupomFiscal) && ("T-V".indexOf(tipLancNotaProd) >= 0)) {
            pui.setVlrUnitReadOnly(false);
            pui.setVlrTotReadOnly(true);
        }

        //percDescDigitadoReadOnly
        pui.setPercDescDigitadoReadOnly(true);

        //vlrDescDigitadoReadOnly
        pui.setVlrDescDigitadoReadOnly(true);

        //percDescReadOnly
        pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);

        //vlrDescReadOnly
        pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);

        //codLocalOrigReadOnly
        pui.setCodLocalOrigReadOnly(!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL"));
        pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());

        String topCALCICMS = topVO.asString("CALCICMS");
        // Tax flags below follow the kit parent when the item is a raw-material component.
        produtoVO = getProdutoPaiMP();

        //Componente de kit: conferência de kit individual
        if(produtoVO != null  && paramConfKitInd) {
        	kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
        	if(kitPadrao) {
        		pui.setQtdConferidaReadOnly(true);
                pui.setCodProdReadOnly(true);
        	}
            pui.setQtdNegReadOnly(true);
            produtoVO = null;
        }
        
        if (produtoVO == null) {
            produtoVO = prodVO;
        }

        // The tax situation code is editable only when the TOP's CALCICMS is D or B.
        if(!"D".equals(topCALCICMS) && !"B".equals(topCALCICMS)) {
            pui.setCodTribReadOnly(true);
        } else {
            pui.setCodTribReadOnly(false);
        }

        // IPI CST and classification are editable only for purchases or sales whose TOP CALCICMS
        // is B or D.
        boolean isEditaCstIpi = ((ehCompra || ehVenda) && ("B".equals(topCALCICMS) || "D".equals(topCALCICMS))) ? false : true;
        //cstIpiReadOnly
        pui.setCstIpiReadOnly(isEditaCstIpi);

        //codEnqIpiReadOnly
        pui.setCodEnqIpiReadOnly(isEditaCstIpi);

        boolean ipiReadOnly = ipiReadOnly(produtoVO);
        //baseIPIReadOnly
        pui.setBaseIPIReadOnly(ipiReadOnly);

        //vlrIPIReadOnly
        pui.setVlrIPIReadOnly(ipiReadOnly);
        // ICMS fields are locked for CALCICMS A, C or G, or when product-company info 1 returns N
        // for the company.
        boolean icmsReadOnly = "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) || "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), produtoVO.asBigDecimalOrZero("CODPROD")));

        //Controle
        boolean controleReadOnly = true;
        // Control is editable only with control in use and a control type other than N for this
        // company and product.
        if (paramUtilizaControle) {
            controleReadOnly = false;
            if ("N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD")))) {
                controleReadOnly = true;
            }
        }
        pui.setControleReadOnly(controleReadOnly);
        pui.setControleDestReadOnly(controleReadOnly);

        //baseIcmsReadOnly
        pui.setBaseIcmsReadOnly(icmsReadOnly);

        //vlrIcmsReadOnly
        pui.setVlrIcmsReadOnly(icmsReadOnly);

        //baseSubSTITReadOnly
        pui.setBaseSubSTITReadOnly(icmsReadOnly);

        //vlrSubSTReadOnly
        pui.setVlrSubSTReadOnly(icmsReadOnly);

        //baseST
        pui.setBaseSTUfDestReadOnly(icmsReadOnly);

        //vlrIcmsUf
        pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);

        //baseSTANTReadOnly
        pui.setBaseSTANTReadOnly(icmsReadOnly);

        //aliqICMSReadOnly
        pui.setAliqICMSReadOnly(icmsReadOnly);

        //Tabelas por fornecedor nao permite alterar o preco unitario
        if (usaTabelaPorFornecedorCR) {
            pui.setVlrUnitReadOnly(true);
        }

        //Controle da nota com origem no B2B
        boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;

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
        
        
        //CAMPO QTDPENDENTE SEMPRE É SOMENTE LEITURA
        pui.setQtdPendenteReadOnly(true);
        
        // Checked quantity and billing flag are editable only for TIPMOV P, O, V, C, J or Q.
        if("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
        	pui.setQtdConferidaReadOnly(false);
        	pui.setFaturarReadOnly(false);
        }else {
        	pui.setQtdConferidaReadOnly(true);
        	pui.setFaturarReadOnly(true);
        }
        
        // The reserved serial number is editable only when global serials are active, the product
        // uses them and the note is a sale.
        if (!NumeroSerieGlobalHelper.usaSerieGlobal()
        		||!NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
        		|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
        	pui.setNrSerieReservaReadOnly(true);
        }
    }

    /**
     * Registers on the formula evaluator every query type a maximum-discount formula can read:
     * items with a VLRLIQ field that always resolves to 0.0, header, region, city, seller,
     * partner, product, group, negotiation, user and company. It only stores SQL and metadata; the
     * rows are loaded later by avaliaFormulaDescontoMaximoItens. initFormulaInfo calls it once per
     * transaction.
     */
    public void inicializaContextoFormula() throws Exception {
        StringBuffer sbNota;
        StringBuffer sbProd;
        StringBuffer sbGrupo;
        StringBuffer sbEmp;

        initFormulaInfo();
        EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
        formulaInfo.regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
        // Formulas reading VLRLIQ from the item type get 0.0, whatever the item holds.
        formulaInfo.regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {
            public Object resolve(DynamicVO vo) {
                return 0.0;
            }

        }));
        formulaInfo.avaliador.registryType("queItens", daoItemNota, formulaInfo.regInfoItens);

        sbNota = new StringBuffer();
        // The header query also brings the partner type and the TOP's PIS and COFINS flags so
        // formulas can read them as header fields.
        sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
        sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
        sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
        sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
        sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");

        formulaInfo.regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "TGFCAB");
        formulaInfo.sbNota = sbNota.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queCab", formulaInfo.sbNota, formulaInfo.regInfoCab);

        formulaInfo.sbRegiao = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queRegiao", formulaInfo.sbRegiao);

        formulaInfo.sbCid = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queCidade", formulaInfo.sbCid);

        formulaInfo.sbVendDM = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queVendDM", formulaInfo.sbVendDM);

        formulaInfo.sbParcDM = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queParcDM", formulaInfo.sbParcDM);

        sbProd = new StringBuffer();
        sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
        sbProd.append("${campos.adicionais.tgfpro} ");
        sbProd.append("FROM TGFPRO ");
        sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");

        sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
        formulaInfo.regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");

        formulaInfo.sbProd = sbProd.toString();
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queProd", formulaInfo.sbProd, formulaInfo.regInfoProd);

        sbGrupo = new StringBuffer();
        sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
        sbGrupo.append("FROM TGFGRU ");
        sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
        formulaInfo.sbGrupo = sbGrupo.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queGrupo", formulaInfo.sbGrupo);

        // The negotiation type is keyed by code and change date, bound later from DHTIPVENDA.
        formulaInfo.sbTipNeg = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queTipNeg", formulaInfo.sbTipNeg);

        formulaInfo.sbUsuario = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queUsuario", formulaInfo.sbUsuario);

        sbEmp = new StringBuffer();
        sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
        formulaInfo.sbEmp = sbEmp.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queEmp", formulaInfo.sbEmp);

    }

    public void inicializaNota(BigDecimal nuNota) throws Exception {
        inicializaNota(nuNota, null);
    }

    public void inicializaNota(DynamicVO notaVO) throws Exception {
        inicializaNota(notaVO, null);
    }

    /**
     * Reloads the header only when none is cached or its NUNOTA differs as an int; the product is
     * always repositioned, and a null codProd clears prodVO. Loading another note also clears the
     * messages and pending releases.
     */
    public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws Exception {
        if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
            DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            inicializaVariaveis(vo);
        }

        posicionaProduto(codProd);
    }

    public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws Exception {
        if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA")) {
            inicializaVariaveis(notaVO);
        }

        posicionaProduto(codProd);
    }

    // Reserves a global serial number for a sale, taking its origin location and any damage-record discount.
    private void tratarNrSerieReserva(ParamsInicializacaoProduto p, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        // All four conditions must hold; otherwise the reservation is ignored and the price info
        // keeps its defaults.
        if (StringUtils.getEmptyAsNull(p.nrSerieReserva) != null && NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(this.prodVO) && ComercialUtils.ehVenda(this.topVO.asString("TIPMOV"))) {
            // Only a serial whose current status is E can be sold.
            if (!NumeroSerieGlobalHelper.validaStatusAtual(p.nrSerieReserva, "E")) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02000", new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", p.nrSerieReserva)));
            } else {
                pui.setNrSerieReserva(p.nrSerieReserva);
                // A reserved serial is always one unit, which is why inicializaProduto later keeps
                // this quantity instead of zeroing it.
                pui.setQtdNeg(BigDecimal.ONE);
                if (this.paramUtilizaLocal && this.prodVO.asBoolean("USALOCAL")) {
                    // With locals in use, the serial's origin local replaces the requested one and
                    // becomes read-only.
                    p.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(p.nrSerieReserva, p.codProd, this.cabVO.asBigDecimal("CODEMP"));
                    pui.setCodLocalOrigReadOnly(true);
                }

                Collection<DynamicVO> ras = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{p.nrSerieReserva}));
                // The first damage record of the serial supplies the discount, and only when its
                // percentage is above zero.
                if (!ras.isEmpty()) {
                    DynamicVO registroVO = (DynamicVO)ras.iterator().next();
                    if (registroVO.asDouble("PERCDESC") > (double)0.0F) {
                        pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
                    }
                }

            }
        }
    }

    /**
     * Re-runs product initialization for an existing item and copies the resulting fields back
     * onto it.
     */
    private void inicializarPUI(DynamicVO iteVO, BigDecimal nuNota) throws Exception {
        ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(iteVO.asBigDecimal("CODPROD"), iteVO.asString("CODVOL"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), nuNota, iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("QTDNEG"));
        this.setPUIData(pui, iteVO);
    }

    /**
     * Copies the initialization result onto the item; quantity, totals and taxes are left for the
     * caller to recompute.
     */
    private void setPUIData(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO iteVO) throws Exception {
        iteVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
        iteVO.setProperty("CONTROLE", pui.getControle());
        iteVO.setProperty("CODVOL", pui.getCodVol());
        iteVO.setProperty("USOPROD", pui.getUsoProd());
        iteVO.setProperty("CUSTO", pui.getCusto());
        iteVO.setProperty("NUTAB", pui.getNuTab());
        iteVO.setProperty("PRECOBASE", pui.getPrecoBase());
        iteVO.setProperty("VLRCUS", pui.getVlrCus());
        iteVO.setProperty("PERCDESC", pui.getPercDesc());
        iteVO.setProperty("VLRUNIT", pui.getVlrUnit());
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota) throws Exception {
        // Passes a null sequence, so the item's stored status and discount are not read.
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, (BigDecimal)null);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, BigDecimal qtdNeg) throws Exception {
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, qtdNeg, false);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, BigDecimal qtdNeg, boolean fMP) throws Exception {
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.qtdNeg = qtdNeg;
        p.fMP = fMP;
        return this.inicializaProduto(p);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota) throws Exception {
        return this.inicializaProduto(codProd, codVol, codLocal, controle, nuNota, seqNota, false);
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal nuNota, BigDecimal seqNota, boolean fMP) throws Exception {
        ParamsInicializacaoProduto p = new ParamsInicializacaoProduto();
        p.codProd = codProd;
        p.codVol = codVol;
        p.codLocal = codLocal;
        p.controle = controle;
        p.nuNota = nuNota;
        p.seqNota = seqNota;
        p.fMP = fMP;
        return this.inicializaProduto(p);
    }

    /**
     * Builds the unit price info for a product on the current note: read-only flags, status, unit,
     * quantity, local, control, use and cost first, then the price from cost, contract currency or
     * a price table, with embedded taxes, FOB, dynamic price, interest, promotions, flex base
     * price and alternate-unit conversion applied in that order. When enabled, the result is
     * cached in the transaction under note, product, control, unit and local only, so calls
     * differing in other parameters share one entry.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(ParamsInicializacaoProduto params) //NOSONAR
            throws Exception {
        boolean usaChache = MGECoreParameter.getParameterAsBoolean("mgecom.usa.cache.inicializacao.produto");

        String cacheKey = params.nuNota + ":" + params.codProd + ":" + params.controle + ":" + params.codVol + ":" + params.codLocal;
        boolean isExistsItem = true;
        if (usaChache) {
            JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache(cacheKey);
            if (ce != null) {
                return (ComercialUtils.PrecoUnitarioInfo) ce.get();
            }
        }

        // Positions header and product; everything below reads cabVO, topVO, tpvVO and prodVO.
        inicializaNota(params.nuNota, params.codProd); //NOSONAR

        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);
        // inicializa campos somente leitura
        inicializaCamposSomenteLeitura(pui);
        posicionaTaxaSimulacao();
        //Verifica se existe numero de série reservado
        tratarNrSerieReserva(params, pui);

        pui.setCodVol(params.codVol);
        pui.setCodVolPad(prodVO.asString("CODVOL"));
        pui.setCodVend(params.codVend);

        // For an existing item, status and stored discount come from it; a missing item keeps the
        // defaults.
        if (params.seqNota != null) {
            try {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {params.nuNota, params.seqNota});
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));
                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                }
            } catch (FinderException fe) {
                // item inexistente: mantém os valores iniciais
            }
        } else if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            pui.setStatusNota("L");
        } else if ("S".equals(cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            pui.setStatusNota("P");
        } else {
            pui.setStatusNota("A");
        }

        if ((pui.getCodVol() == null) || "0".equals(pui.getCodVol())) {
            inicializaCodVol(pui, params);
        }

        // A locked quantity defaults to the product's AGRUPMIN when the TOP validates minimum
        // grouping and it is above zero, otherwise to 1; an editable quantity starts at 0 unless a
        // serial was reserved.
        if (pui.isQtdNegReadOnly()) {
            // utiliza agrupamento minimo
            if (topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (prodVO.asDouble("AGRUPMIN") > 0) {
                    pui.setQtdNeg(prodVO.asBigDecimal("AGRUPMIN"));
                } else {
                    pui.setQtdNeg(BigDecimal.ONE);
                }
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else {
            if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) {
                pui.setQtdNeg(BigDecimal.ZERO);
            }
        }

        pui.setStatusLote(topVO.asString("STATUSBAIXAEST"));
        // Products without local use get local 0; otherwise getLocal fills a zero local from the
        // fallback chain when locals are in use.
        pui.setCodLocalOrig((BigDecimal) BigDecimalUtil.getValueOrZero(params.codLocal));
        if (!prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else {
            if (paramUtilizaLocal) {
                pui.setCodLocalOrig(getLocal((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, cabVO, false, params.seqNota));

            }
        }

        // controle
        pui.setControle(params.controle);

        // Verifica o tipo de controle de estoque da empresa corrente
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), params.codProd);
        // Control type N forces a blank control; otherwise an absent control repeats the note's
        // last control when the repeat parameters apply to lot control.
        if ("N".equals(tipoControleEstoque)) {
            // Forçar o controle a ficar vazio
            pui.setControle(" ");
        } else {
            // Controle não atualizado manualmente?
            if ((pui.getControle() == null) && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(tipoControleEstoque)) {
                pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
            }
        }

        // Define o Uso do Produto
        if ("S".equals(params.tipoSeparacao)) {
            pui.setUsoProd("F");
        } else {
            pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), params.fMP));
        }

        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());
        boolean considerarPromocao = true;
        boolean aplicaIpiStEmbutidoAposDescontoPromocional = false;
        boolean temIpiEmbutido = false;
        boolean temStEmbutido = false;

        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        pui.setVlrUnit((BigDecimal) BigDecimalUtil.getValueOrZero(params.vlrUnit));
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);
        pui.setPercDesc((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        pui.setIndEscala(prodVO.asString("INDESCALA"));
        pui.setCnpjFabricante(prodVO.asString("CNPJFABRICANTE"));
        pui.setCodBenefNaUF(prodVO.asString("CODBENEFNAUF"));
        pui.setCodAgregacao(prodVO.asString("CODAGREGACAO"));

        // Last cost is read only for TIPMOV J, Q, L, P, V, D or T, and rounded to 4 decimals on
        // dialect 1.
        if ("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1) { // busca o custo do item
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());
            // arredonda o custo em 4 casas para o dialeto 1
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
                custo = BigDecimalUtil.getRounded(custo, 4);
            }
            // Setando o custo
            pui.setCusto(custo);
        } else {
            pui.setCusto(BigDecimal.ZERO);
        }

        // Casas decimais, marca e NCM do produto
        pui.setDecQtd(prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(prodVO.asString("MARCA"));
        pui.setNCM(prodVO.asString("NCM"));
        //FIM INICIALIZAÇÃO ITEM NOTA CENTRAL ITEM NOTA

        //DEFININDO O PREÇO NA INICIALIZAÇÃO ----------------- COMEÇA AQUI ----------------------------- 

        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");

        // These early returns happen before the cache put at the end, so such results are never
        // cached: TOP price source N (unless forced), per-local pricing without a local, or
        // per-control pricing of lot control without a control.
        if (!params.forcarCalcPreco && "N".equals(topUSARPRECOCUSTO)) {
            // TipoOperacao.USARPRECOCUSTO == 'N'
            return pui;
        } else if (paramPrecoPorLocal && prodVO.asBoolean("USALOCAL") && (BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig())).intValue() == 0) {
            return pui;
        } else if (paramPrecoPorControle && "N-E".indexOf(tipoControleEstoque) == -1 && (pui.getControle() == null) && getExcLoteContPreco(tipoControleEstoque)) {
            return pui;
        }
        // TOP price sources R, E, G, M, V, L, Z or S take the unit price from the last cost
        // instead of a price table.
        boolean buscarCusto = ((topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1));

        boolean resolveValorUnit = true;
        // Purchases with a listed TOP ask the supplier procedure first; a non-empty price skips
        // all price resolution below, but promotions and flex still run.
        if (ehCompra && !paramTOPsCompraCustoFornecedor.isEmpty() && paramTOPsCompraCustoFornecedor.contains(topVO.asBigDecimal("CODTIPOPER"))) {
            BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, prodVO.asBigDecimal("CODPROD"), pui.getControle());
            if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                pui.setVlrUnit(precoDoFornecedor);
                resolveValorUnit = false;
            }
        }

        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");

        BigDecimal vlrUnitSemTxTpv = null;

        if (resolveValorUnit) {
            int decimais = 2;
            if (ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = prodVO.asInt("DECVLR");
            }
            // busca tabela alternativa
            if (paramUSATABALTERN && "S".equals(topVO.asString("USATABALTEMP"))) {
                DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    JapeSession.putProperty("usa.tabela.preco.alternativa", (BigDecimal) empVO.asBigDecimal("CODTABALT"));
                    buscarCusto = false;
                }
            }

            // Cost path: special TOP or supplier tables take precedence over it.
            if (!usaTabelaEspecial() && buscarCusto) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO), topVO.asString("TIPMOV"));
                
                // Não sobrepõe o preço existente durante a explosão de lotes do recebimento
                boolean isNotExploteRec = !((Boolean) JapeSessionContext.getProperty("br.com.mgewms.processa.explosao.lote.recebimento",
                        Boolean.FALSE));
                
                // Uses the last cost when getValueOrZero does not return the ZERO_VALUE constant
                // (a reference comparison) and no WMS lot explosion is running; otherwise keeps
                // the stored item price, and a missing item turns off caching.
                if (BigDecimalUtil.getValueOrZero(ultimoCusto) != BigDecimalUtil.ZERO_VALUE && isNotExploteRec) {
                    pui.setVlrUnit(BigDecimalUtil.getRounded((BigDecimal) BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                } else {
                    if (params.seqNota != null) {
                        try {
                            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { params.nuNota, params.seqNota });
                            pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                        } catch (FinderException fe) {
                            isExistsItem = false;
                        }
                    }
                }
                // Interest applied here keeps the pre-interest price in vlrUnitSemTxTpv for the
                // promotional calculation.
                if (!aplicarTxJurosAposDescontoPromocional) {
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrUnit()).doubleValue() > 0 && paramTaxaInclusaCusto) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();

                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                    }
                }

                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimal("Contrato.CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit((BigDecimalUtil.getRounded((BigDecimal) BigDecimalUtil.getValueOrZero(vlrMoeda), ((Integer) prodVO.asInt("DECVLR")).intValue())));
            } else {
                // Atualiza PrecoTabela pela relação de TabelaPreco na ParceiroCR
                if (usaTabelaPorFornecedorCR) {
                    Collection tabelas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?",
                            new Object[] { cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCENCUS") }));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = (DynamicVO) tabelas.iterator().next();
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        // In foreign-currency operations the table price is the currency price,
                        // converted to local currency by atualizaValorUnitario.
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    // A TOP price table replaces the caller's table code only when the TOP defines
                    // one.
                    if (usaTabelaPorTOP) {
                        PrecificadorTopHelper precificadorTop =
                                new PrecificadorTopHelper(topVO.asBigDecimal("CODTIPOPER"));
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
                    // Without a table code the standard lookup resolves table and price from
                    // company, partner, seller, negotiation, local, date, control, movement and
                    // CIF/FOB.
                    if (params.codTab == null) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
                                tpvVO.asBigDecimal("CODTIPVENDA"), params.codProd, pui.getCodLocalOrig(), cabVO.asTimestamp("DTNEG"), pui.getControle(), topVO.asString("TIPMOV"),
                                cabVO.asString("CIF_FOB"));

                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                            atualizaValorUnitario(precoTabela.getValorVenda(), pui);
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        // A fixed table is read at today's version with the requested local and
                        // control.
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        // Seta precoTab quando vindo do Carrinho de Compras e convertido com a Moeda do Produto (apenas quando acionado pela central de carrinho)
                        if (params.carrinho && (prodVO.asInt("CODMOEDA") > 0)) {
                            BigDecimal cotacaoMoeda = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                            if (cotacaoMoeda.doubleValue() != 0) {
                                precoTab = precoTab.multiply(cotacaoMoeda);
                            }
                        }
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                // Calcula a formação de valor unitário
                temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO);
                boolean retirarSTVenda = "S".equals(parcVO.asString("RETSTVENDA")) || "A".equals(parcVO.asString("RETSTVENDA"));
                temStEmbutido = (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda
                        && ImpostosHelpper.temICMS(cabVO, params.codProd));

                aplicaIpiStEmbutidoAposDescontoPromocional = (considerarPromocao && !buscarCusto
                        && ComercialUtils.ehDescontoPromocional(topVO, tpvVO));

                // IPI alone is extracted here; with embedded ST, calcularSTEmbutido handles both.
                if (!aplicaIpiStEmbutidoAposDescontoPromocional && temIpiEmbutido && !temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                    calcularIpiEmbutido(pui);
                }

                aplicarReducaoPrecoFOB(pui);
                // Callers wanting only the base table price stop here, before ST extraction,
                // dynamic price, rounding, interest and promotions.
                if (params.buscarApenasPreco) {
                    // retorna apenas o preço
                    return pui;
                }

                if (!aplicaIpiStEmbutidoAposDescontoPromocional && temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                    calcularSTEmbutido(params, pui, temIpiEmbutido);
                }

                //--- DINÂMICO
                calcularPrecoDinamico(pui, params);

                // Rounding, interest, discount ceiling and VLRCUS are set only when a table was
                // found or a component price was given.
                if (pui.getNuTab() != null || (params.precoAbaComponentes != null && (params.precoAbaComponentes.doubleValue() > 0))) {
                    if (params.precoAbaComponentes != null && (params.precoAbaComponentes.doubleValue() > 0)) { // vindo da aba de componentes
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, ((Integer) prodVO.asInt("DECVLR")).intValue()));
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                    }

                    if (!aplicarTxJurosAposDescontoPromocional) {
                        if (considerarPromocao && pui.getVlrUnit().doubleValue() > 0) {
                            vlrUnitSemTxTpv = pui.getVlrUnit();

                            ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                        }
                    }

                    // Calculo desconto Maximo de venda
                    if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && prodVO.asBoolean("PROMOCAO")
                            && BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue()) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0) {
                            pui.setPercDesc((BigDecimal) BigDecimalUtil.getValueOrZero(prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    pui.setVlrCus(pui.getVlrUnit());

                    if (paramTipoTabela == 9 && !ehCompra) { // Preço por Parceiro + Empresa
                        int decVlr = prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
                        if (precoParceiroEmpresa != null) {
                            pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                        }
                    }
                }
                // A zero sale price is reported through the service status and message instead of
                // an exception, and only when a ServiceContext exists.
                boolean ignorarAlertaPreco = MGECoreParameter.getParameterAsBoolean("com.ignorar.alerta.sem.preco.tabela");
                //Verificar se realmente existe preço na tabela;
                if (!ignorarAlertaPreco) {
                    //nao pode passar pois não tem preço 
                    if (!ComercialUtils.aceitaVlrUnitZero(cabVO) && BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0
                            && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());
                        boolean temPrecoMoeda = "S".equals(topVO.asString("OPERCOMMOEDA")) && BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0;
                        boolean isValidarPrecoZeroPorControle = paramPrecoPorControle && pui.getControle() == null;

                        // Skipped for kits that sum component prices, callers that ignore zero
                        // prices, currency prices and per-control pricing without a control.
                        if (!isSomaPrecoComponenteAoKit && !params.ignorarValidacaoPrecoZero && !temPrecoMoeda && !isValidarPrecoZeroPorControle) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            if (ctx != null) {
                                String msg = "";
                                if (pui.getNuTab() != null) {
                                    int codTab = ComercialUtils.getCodTab(dwfEntityFacade, pui.getNuTab());
                                    msg = String.format("A tabela contextualizada foi a tabela %s.", codTab);
                                }
                                msg += "\nTipo de Tabela de Preço: " + TipoTabelaPreco.getDescricao(paramTipoTabela);
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format(msg + "\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", prodVO.asBigDecimal("CODPROD"),
                                        prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }

            }
        }
        // Promotions never apply to cost-based prices; a zero quantity takes the caller's quantity
        // so quantity-based promotions can match.
        if (considerarPromocao && !buscarCusto) { // não aplica desconto promocional quando for usar o preço custo do último preço de custo do último item do produto.
            if (params.qtdNeg != null && BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO) == 0) {
                pui.setQtdNeg(params.qtdNeg);
            }

            ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv,
                    cabVO.asBigDecimal("PERCDESCFOB"));

            if (aplicaIpiStEmbutidoAposDescontoPromocional && temIpiEmbutido && !temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                calcularIpiEmbutido(pui);
            }
            if (aplicaIpiStEmbutidoAposDescontoPromocional && temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                calcularSTEmbutido(params, pui, temIpiEmbutido);
            }

        }

        // Deferred interest: same two paths as above, applied after the promotion, after which
        // VLRCUS follows the final price.
        if (aplicarTxJurosAposDescontoPromocional && resolveValorUnit) { // Reestabelecendo valores  
            if (!usaTabelaEspecial() && buscarCusto) {
                if (pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {

                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if (!usaVlrMoedaContratoComoValorUnitario() && (pui.getNuTab() != null) && considerarPromocao) {
                if (pui.getVlrUnit().doubleValue() > 0) {

                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                }
            }
            pui.setVlrCus(pui.getVlrUnit());
        }

        //**** INICIO - FLEXIBILIDADE
        // Calcula o preço base da flexibilidade

        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(descFOB);
        contaFlex.calculaPrecoBaseFlex();

        //**** FIM - FLEXIBILIDADE

        // volume alternativo
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());
        if (params.chamadoPelaTela || isAplicarDescontoUnidadesAlternativas()) {
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"), pui.getCodVol(), pui.getControle(), false, cabVO.asString("TIPMOV"));
            if (uniAltVO != null) {
                if (uniAltVO.asDouble("MULTIPVLR") != 1.0) {
                    // Alternate units scale VLRCUS by MULTIPVLR, and with unit-specific pricing
                    // the unit price equals it; otherwise price and base price are scaled too.
                    // Example: 10.00 x 12 = 120.00 with 2 alternate decimals.
                    if (paramPrecoUnidAlt) {
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                        pui.setPrecoBase(BigDecimalUtil.getRounded(((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getPrecoBase())).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), mathCtx),
                                paramDecVlrVolAlt));
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                    }
                }
                pui.setVlrUnidPad(pui.getVlrUnit());

                // On the screen, a unit whose QUANTIDADE is not 1 also converts quantity and price
                // to that unit; cart calls keep standard values.
                if (params.chamadoPelaTela && uniAltVO.asDouble("QUANTIDADE") != 1.0 && !params.carrinho) {
                    if (((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getQtdNeg())).doubleValue() > 0) {
                        pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                    }
                    pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                }
            }
        }

        pui.setCodLocalDest(pui.getCodLocalOrig());
        pui.setControleDest(pui.getControle());

        try {
            DynamicVO proVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.codProd });
            pui.setComplDesc(proVO.asString("COMPLDESC"));
        } catch (FinderException fe) {
            // produto não encontrado: segue sem complemento
        }
        // Only complete results are cached; a missing stored item (isExistsItem false) is not.
        if (usaChache && isExistsItem) {
            JapeSession.putOnTXCache(cacheKey, pui);
        }
        return pui;
    }

    /**
     * Extracts embedded ST from the unit price through a transient item of quantity 1 whose total
     * equals the price, with tax updates off. When the helper returns no values and IPI is
     * embedded, only IPI is extracted.
     */
    private void calcularSTEmbutido(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui,
                                    boolean temIpiEmbutido) throws Exception {

        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
        impostosHelpper.setAtualizaImpostos(false);
        impostosHelpper.setCalcularTudo(false);
        ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota"))
                .wrapInterface(ItemNotaVO.class);
        itemVO.setNUNOTA(params.nuNota);
        itemVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
        itemVO.setCODPROD(params.codProd);
        itemVO.setVLRUNIT(pui.getVlrUnit());
        itemVO.setVLRTOT(pui.getVlrUnit());
        itemVO.setQTDNEG(BigDecimal.ONE);

        // Calcular o Desconto do ST no Preço.
        ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);

        if (valoresSt != null) {
            pui.setVlrUnit(BigDecimalUtil.getRounded(valoresSt.vlrUnit, prodVO.asInt("DECVLR")));
            pui.setVlrCus(pui.getVlrUnit());
        } else if (temIpiEmbutido) {
            calcularIpiEmbutido(pui);
        }
    }

    /**
     * Removes embedded IPI from the unit price. Example: 110.00 with a 10% rate gives 110 / 1.10 =
     * 100.00; a product without an IPI rate row keeps its price.
     */
    private void calcularIpiEmbutido(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        try {
            DynamicVO aliquotaIPIVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});

            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), prodVO.asInt("DECVLR")));
        } catch (FinderException ignored) {
        }
    }

    /**
     * Converts a currency price to local currency. It uses the session's RECALCULARVALORESMOEDA
     * map when present, else builds one from the header's VLRMOEDA and the unit-price decimals.
     * Example: 20.00 at 5.25 gives 105.00. Any failure while building the map leaves the price
     * unchanged.
     */
    private void atualizaValorUnitario(BigDecimal valorVenda, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        HashMap<String, BigDecimal> valoresMoeda = (HashMap<String, BigDecimal>) JapeSession.getProperty("RECALCULARVALORESMOEDA");
        if (valoresMoeda == null) {
            try {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                itemVO.setProperty("CODPROD", pui.getCodProd());
                itemVO.setProperty("CODVOL", pui.getCodVol());
                itemVO.setProperty("CONTROLE", pui.getControle());

                CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
                valoresMoeda = new HashMap<String, BigDecimal>();
                valoresMoeda.put("VLRCOTACAOMOEDA", cabVO.asBigDecimalOrZero("VLRMOEDA"));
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

    /**
     * Contract currency pricing applies only without special tables, for TOP price source D,
     * TIPMOV 8 or N and a nonzero contract number.
     */
    private boolean usaVlrMoedaContratoComoValorUnitario() {
        return !usaTabelaEspecial() && "D".equals(topVO.asString("USARPRECOCUSTO"))
                && "8-N".indexOf(topVO.asString("TIPMOV")) > -1
                && cabVO.asInt("NUMCONTRATO") != 0;
    }

    private boolean usaTabelaEspecial() {
        return usaTabelaPorFornecedorCR || usaTabelaPorTOP;
    }

    /**
     * True only for lot control (L) when lots are not excluded from per-control pricing.
     */
    private boolean getExcLoteContPreco(String tipContest) {
        return !paramExcluiUtilizaControle && "L".equals(tipContest);
    }

    /**
     * Calls the supplier price procedure with note, product and control and reads P_PRECO; the
     * session is closed even when the call fails.
     */
    private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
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
     * Guarda na sessão a taxa de juros da simulação de formas de pagamento,
     * quando ela ainda não estiver definida e for maior que zero.
     */
    private void posicionaTaxaSimulacao() throws Exception {

        if (paramUsaSimulacaoFormasPagamento) {
            BigDecimal taxa = (BigDecimal) JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");

            if (taxa == null) {
                taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPVENDA"));

                // Only positive rates are stored, so a zero rate is queried again on the next
                // product initialization.
                if (taxa.doubleValue() > 0) {
                    JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
                }
            }

        }
    }

    public boolean isValidarQtdEntrege() {
        return validarQtdEntrege;
    }

    /**
     * Clears every item's taxes and recalculates ICMS for the note against the previous header. It
     * is skipped for CALCICMS A, or for G on notes not yet released. Interest calculation is
     * turned off while discounts are distributed and restored afterwards even on failure.
     */
    public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception {
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
                "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

        if (itens.isEmpty() || "A".equals(topVO.asString("CALCICMS"))) {
            return;
        }

        if ("G".equals(topVO.asString("CALCICMS")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
            return;
        }

        Iterator<?> ite = itens.iterator();
        PersistentLocalEntity itemEntity;
        DynamicVO itemVO;
        while (ite.hasNext()) {
            itemEntity = (PersistentLocalEntity) ite.next();
            itemVO = (DynamicVO) itemEntity.getValueObject();
            limpaImpostos(itemVO);
            itemEntity.setValueObject((EntityVO) itemVO);
        }

        boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();

        try {
            getImpostosHelpper().setCalcularJuros(!distribuindoJuroDesc);
            getImpostosHelpper().recalculoICMS(cabVO, oldCabVO);
        } finally {
            getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
        }

    }

    // Recalcula os valores do item conforme o campo alterado.
    public void recalcularValores(String campoAlterado, String valorAnterior, final DynamicVO itemVO, final BigDecimal nuNota) throws Exception {
        // Positions header and product for the item; the branches below read the cached prodVO.
        inicializaNota(nuNota, itemVO.asBigDecimal("CODPROD"));
        // Billed items may not change unless partial billing edits are allowed or an order may
        // change without financial impact.
        if (validarQtdEntrege && itemVO.asDouble("QTDENTREGUE") != 0.0 && (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) && (!paramPodeAlterarSemFin || topVO.asInt("ATUALFIN") != 0)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02001", new Exception("Este produto já foi faturado, veja 'Qtde Entregue'. Não pode ser alterado."));
        }
        HashSet<Integer> topsQtdZero = new HashSet<Integer>();
        String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");
        // Accepts commas, semicolons or line breaks between codes; parsing stops at the first
        // invalid entry and keeps earlier codes, e.g. "10;20\nx,30" gives 10 and 20.
        try {
            for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(","))
                topsQtdZero.add(Integer.valueOf(top));
        } catch (Exception e) {
            // parâmetro vazio ou inválido: mantém as TOPs lidas até aqui
        }
        // Same TOP as the field, read again from the cached header.
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
        boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));
        // Typing taxes manually means CALCICMS B (complements, adjustments, CT-e complements) or
        // D; the tax-field branches below skip the recomputation for complements being typed.
        boolean digitandoComplemento = (topVO != null) && "B".equals(topVO.asString("CALCICMS")) && (ehNotaComplemento || ehNotaAjuste || ehCteComplemento);
        boolean digita = (topVO != null) && ("B".equals(topVO.asString("CALCICMS")) || "D".equals(topVO.asString("CALCICMS")));
        boolean confereDigitacaoIcmsIpi = MGECoreParameter.getParameterAsBoolean("mgecom.confere.digitacao.icms.ipi");
        boolean atualizaCalculoISS = MGECoreParameter.getParameterAsBoolean("mgecom.central.item.atualiza.calculo.iss");
        boolean aceitaZeroNotaComplementar = (Boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar");
        boolean isTopsQtdZero = topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER").intValue());
        BigDecimal qtdNegAux = BigDecimal.ZERO;
        BigDecimal vlrTotAux = itemVO.asBigDecimalOrZero("VLRTOT");
        BigDecimal vlrUnitAux = itemVO.asBigDecimalOrZero("VLRUNIT");

        // A new total derives the unit price. Example: 100.00 over 3 units with 2 decimals gives
        // 33.33; the total itself is kept.
        if ("VLRTOT".equals(campoAlterado)) {
            if (itemVO.asDouble("QTDNEG") == 0.0)
                throw SKError.registry(TSLevel.ERROR, "CORE_E02006", new Exception("Informe a quantidade primeiro."));
            if (ehCompra) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)));
            }
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            recalculaValorDescontoBonificacao(itemVO);
        } else if ("QTDNEG".equals(campoAlterado)) {
            itemVO.setAceptTransientProperties(true);
            // Transient flag read by recalculaValorDescontoPromocional to scale a typed per-unit
            // discount by the quantity.
            itemVO.setProperty("__ATUALIZANDO_QTDNEG", Boolean.TRUE);
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;

            boolean fluxoConferencia = itemVO.containsProperty("__FLUXO_CONFERENCIA") ? (boolean) itemVO.getProperty("__FLUXO_CONFERENCIA") : false;
            boolean paramRecalcValItemConf = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.conferencia.recalcular.item");
            boolean mantemPrecoConferencia = fluxoConferencia ? !paramRecalcValItemConf : false;
            // The dynamic price follows the quantity unless the cart fixed the price, the price
            // was informed, the note is being duplicated, or conference keeps prices.
            if (
                    (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
                            && !mantemPrecoConferencia
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            
            DynamicVO tgfCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{tgfCabVO.asBigDecimal("CODTIPVENDA")}));
            if (tgfTpv.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02005", new PersistenceException("Tipo de negociação não existente"));
            }
            DynamicVO tgfTpvVO = tgfTpv.iterator().next();
            boolean ignorarDescontQtd = (itemVO.containsProperty("IGNOREDESCPROMOQTD")) && (itemVO.asBoolean("IGNOREDESCPROMOQTD"));
            // Quantity promotions apply for negotiation DESCPROM D or Q unless the item asks to
            // ignore them.
            if ((!ignorarDescontQtd) && (tgfTpvVO.asString("DESCPROM") != null) && ("D-Q".indexOf(tgfTpvVO.asString("DESCPROM")) > -1)) {
                ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
                params.data = tgfCabVO.asTimestamp("DTNEG");
                params.codEmp = (tgfCabVO.asBigDecimal("CODEMP"));
                params.codProd = (itemVO.asBigDecimal("CODPROD"));
                params.codParc = (tgfCabVO.asBigDecimal("CODPARC"));
                params.codLocal = (itemVO.asBigDecimal("CODLOCALORIG"));
                params.finalidade = (1);
                params.tpvVO = (tgfTpvVO);
                // Promotion tiers are matched against the standard-unit quantity when the central
                // computes values for an alternate unit.
                if (volumeAlternativo && (itemVO.containsProperty("CALCULAVALORESCENTRAL")) && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))
                    params.qtdNeg = (UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
                else {
                    params.qtdNeg = (itemVO.asBigDecimalOrZero("QTDNEG"));
                }
                params.itemVO = (itemVO);
                params.nuNota = (nuNota);
                params.codVend = (tgfCabVO.asBigDecimal("CODVEND"));
                params.codVol = itemVO.asString("CODVOL");
                // The table number is resolved only when the promotion lookup needs it, from the
                // item or a fresh initialization.
                params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
                    @Override
                    public BigDecimal getNuTab() throws Exception {
                        if (itemVO.asInt("NUTAB") > 0) {
                            return itemVO.asBigDecimal("NUTAB");
                        } else {
                            ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"),
                                    itemVO.asString("CONTROLE"), nuNota);
                            return BigDecimalUtil.getValueOrZero(pui.getNuTab());
                        }
                    }
                };
                ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
                boolean inicializandoProduto = itemVO.containsProperty("inicializando.produto");
                boolean converteu = false;
                if (dp.isDescontoPorQuantidade()) {
                    // Type 1 promotions are percentages: a previous price promotion is reset to
                    // the table price and the percentage becomes PERCDESC and PERCDESCTGFDES.
                    if (dp.getTipo() == 1) {
                        if ((itemVO.asDouble("NUPROMOCAO") > 0.0) && (itemVO.asDouble("VLRVENDAPROMO") > 0.0)) {
                            BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
                            if (precoTabela != null) {
                                itemVO.setProperty("VLRCUS", precoTabela);
                                if (volumeAlternativo) {
                                    converteu = true;
                                    precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoTabela);
                                itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
                            }
                        }
                        itemVO.setProperty("PERCDESC", dp.valor);
                        itemVO.setProperty("PERCDESCTGFDES", dp.valor);
                    } else {
                        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                        itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                        boolean temAlgumaFaixaDePromoAplicada = (itemVO.asDouble("NUPROMOCAO") > 0.0) && (itemVO.asDouble("VLRVENDAPROMO") >= 0.0);
                        if ((dp.getValor().compareTo(BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PRECOBASE"), prodVO.asInt("DECVLR"))) > 0) &&
                                (!temAlgumaFaixaDePromoAplicada)) {
                            BigDecimal precoVendaPromocao = itemVO.asBigDecimalOrZero("PRECOBASE");
                            if ((volumeAlternativo) && (!inicializandoProduto)) {
                                converteu = true;
                                precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
                            }
                            itemVO.setProperty("VLRUNIT", precoVendaPromocao);
                        } else {
                            BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
                            if ((precoTabela != null) && (dp.getValor().compareTo(precoTabela) > 0)) {
                                if ((volumeAlternativo) && (!inicializandoProduto)) {
                                    converteu = true;
                                    precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoTabela);
                                itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
                            } else {
                                BigDecimal precoVendaPromocao = dp.getValor();
                                itemVO.setProperty("VLRVENDAPROMO", precoVendaPromocao);
                                precoVendaPromocao = aplicaJuroDescontoTipoNegociacao(itemVO, precoVendaPromocao);
                                if ((volumeAlternativo) && (!inicializandoProduto)) {
                                    converteu = true;
                                    precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoVendaPromocao);

                            }
                        }
                    }
                    // The flex base price is recomputed for the new promotional price, converted
                    // back to the standard unit when the price was converted.
                    itemVO.setProperty("NUPROMOCAO", dp.nuPromocao);
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                    pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
                    pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
                    pui.setControle(itemVO.asString("CONTROLE"));
                    pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
                    pui.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));

                    ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
                    ccFlexHelp.setCabecalhoNota(cabVO);
                    ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();

                    if (converteu) {
                        pui.setPrecoBase(UnidadeProdutoUtils.getValorVolumeCadastro(pui.getPrecoBase(), volAltVO));
                    }
                    itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                }
            }
            if (volumeIgual) {
                // Volume follows quantity times the product or alternate unit's M3.
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            } else if (volAltVO != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(volAltVO.asBigDecimalOrZero("M3")));
            }
            if (volumeAlternativo && (itemVO.containsProperty("CALCULAVALORESCENTRAL")) && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))
                itemVO.setProperty("QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
            else {
                itemVO.setProperty("QTDUNIDPAD", itemVO.asBigDecimalOrZero("QTDNEG"));
            }
            verificaPerdaPrecisao(itemVO, nuNota);
            // Totals are recomputed; the discount is recalculated only when not duplicating a
            // note.
            calcularValorTotal(!isDuplicandoNota(), itemVO, false, volumeAlternativo);
            if (isRecalcularPrecoBase(itemVO)) {
                BigDecimal precoBase;
                // Example: VLRTOT 200 and PERCDESCBASE 10 give 200 - 20.00 = 180, divided by
                // QTDUNIDPAD 4 gives a base price of 45.
                precoBase = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE") / 100.0, 2));
                if ((precoBase.compareTo(BigDecimal.ZERO) != 0) && (BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDUNIDPAD")) != 0)) {
                    precoBase = precoBase.divide(itemVO.asBigDecimal("QTDUNIDPAD"), this.mathCtx);
                }
                itemVO.setProperty("PRECOBASE", precoBase);
            }
        } else if (("VLRUNITLIQ".equals(campoAlterado)) || ("VLRUNITLIQMOE".equals(campoAlterado))) {
            // Zero quantity returns before the net value fields at the end are refreshed.
            if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0)
                return;
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if (StringUtils.getEmptyAsNull("VLRUNITLIQ") == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E02003", new Exception("Valor não foi informado."));
            BigDecimal valor;
            if ((itemVO.getProperty("CODPROD") != null) && (itemVO.asString("CODVOL") != null)) {
                if (ehCompra) {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), paramDecPreco);
                } else {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo));
                }
            } else {
                valor = itemVO.asBigDecimal("VLRUNITLIQ");
            }

            // The discount is the total minus the net unit price times quantity. Example: total
            // 100.00, 3 units at 30 net give 100 - 90.00 = 10.00.
            BigDecimal vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2), mathCtx);

            if ((ehCupomFiscal) && (vlrDesc.doubleValue() < 0.0)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02004", new Exception("TOP de Cupon Fiscal não pode ter Desconto negativo."));
            }
            if ((valor.doubleValue() != vlrAnterior.doubleValue()) || (calcPrecoICMS)) {
                // With ICMS pricing, a partner-company index raises the unit price by that
                // percentage when the product has ICMS and the partner's ICMS group matches an
                // exception restriction. Example: net 100 and index 18 give 118.00.
                if (calcPrecoICMS) {
                    DynamicVO parcEmpVO = null;
                    try {
                        parcEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{cabVO.getProperty("CODEMP"), cabVO.getProperty("CODPARC")});
                    } catch (FinderException e) {
                    }

                    if ((parcEmpVO != null) && (parcEmpVO.asDouble("INDPRECOEMBUT") != 0.0)) {
                        BigDecimal precoEmbut = BigDecimal.ZERO;
                        if ((!"B".equals(topVO.asString("CALCICMS"))) && (!"A".equals(topVO.asString("CALCICMS"))) &&
                                ("S".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"),
                                        itemVO.asBigDecimalOrZero("CODPROD"))))) {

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
                                ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
                                ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
                                impostosHelpper.abreAliquota(ctxAliq);
                            }
                            BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"));

                            // Verifica se a restrição (ou a segunda) é 'E' (Exceção) para o grupo de ICMS do parceiro
                            if (("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao)) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao) == 0) ||
                                    ("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao2)) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao2) == 0)) {
                                precoEmbut = parcEmpVO.asBigDecimalOrZero("INDPRECOEMBUT");
                            }
                            impostosHelpper.reinicializaAliquota();
                        }
                        if (precoEmbut.doubleValue() != 0.0) {
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valor.multiply(BigDecimal.ONE.add(precoEmbut.divide(BigDecimal.valueOf(100),
                                    mathCtx))), getCasasDecimais(volumeAlternativo)));
                            if (volumeAlternativo) {
                                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                            } else {
                                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                            }
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                            vlrDesc = (itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2)));
                        }
                    }
                }
                // A zero ICMS base with no previous value is nulled so the tax helper computes it
                // again.
                if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrAnterior.doubleValue() == 0.0)) {
                    itemVO.setProperty("BASEICMS", null);
                }
                if (itemVO.getProperty("CODPROD") == null) {
                    itemVO.setProperty("VLRDESC", vlrDesc);
                } else if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, paramDecPreco));
                } else {
                    int precisao = paramArredondaDesconto2CasasDecimais ? 2 : (getCasasDecimais(volumeAlternativo));
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, precisao));
                }
                // Example: VLRDESC 10 over a discount base of 100 gives PERCDESC 10.
                BigDecimal valorTotalDesconto = getValorTotalParaDesconto(itemVO);
                if ((valorTotalDesconto != null) && (valorTotalDesconto.doubleValue() != 0.0)) {
                    BigDecimal valorDesconto = itemVO.asBigDecimalOrZero("VLRDESC");
                    BigDecimal percentualDesconto = valorDesconto.divide(valorTotalDesconto, mathCtx).multiply(BIGD_100);
                    // Alternate units format the percentage with the mask or round it to 2
                    // decimals; otherwise ajustarCasasDecimaisDesconto rounds VLRDESC and
                    // recomputes PERCDESC from it.
                    if (volumeAlternativo) {
                        if (StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
                            DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
                            String valorPerDesc = dfFormat.format(percentualDesconto);
                            itemVO.setProperty("PERCDESC", BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
                        } else {
                            percentualDesconto = BigDecimalUtil.getRounded(percentualDesconto, 2);
                            itemVO.setProperty("PERCDESC", percentualDesconto);
                        }
                    } else {
                        itemVO.setProperty("PERCDESC", percentualDesconto);
                        ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
                    }
                }
                limpaImpostos(itemVO);
            }
        } else if ("PERCDESC".equals(campoAlterado)) {
            boolean recalculaPrecoDinamico = MGECoreParameter.getParameterAsBoolean("mge.central.item.recalcular.preco.dinamico");
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;
            if (
                    (recalculaPrecoDinamico)
                            && (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            // Purchases keep the typed percentage at the global price decimals.
            if (this.ehCompra)
                itemVO.setProperty("PERCDESC",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PERCDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            limparDescontoDigitadoItemPromocao(itemVO);
        } else if (("VLRDESC".equals(campoAlterado)) || ("VLRDESCMOE".equals(campoAlterado))) {
            boolean recalculaPrecoDinamico = MGECoreParameter.getParameterAsBoolean("mge.central.item.recalcular.preco.dinamico");
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;
            if (
                    (recalculaPrecoDinamico)
                            && (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            // A zero discount clears the percentage; otherwise a full-precision percentage is kept
            // when the rounded one cannot reproduce VLRDESC. Example: 10 on 300 is 3.3333%, while
            // 3.33% gives 9.99.
            if (itemVO.asDouble("VLRDESC") == 0.0) {
                itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            } else {
                BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
                if ((itemVO.asDouble("VLRTOT") > 0.0) && (itemVO.asDouble("VLRDESC") != 0.0))
                    percDescPrecisaoMaxima = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BigDecimalUtil.valueOf(100L),
                            mathCtx);
                if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
                    boolean temPerdaDePrecisao = true;
                    if ((itemVO.asDouble("VLRTOT") > 0.0) && (itemVO.asDouble("PERCDESC") != 0.0)) {
                        BigDecimal vlrDesconto = itemVO.asBigDecimalOrZero("VLRTOT").multiply(itemVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100,
                                mathCtx);
                        temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemVO.asBigDecimalOrZero("VLRDESC")) != 0;
                    }
                    if (temPerdaDePrecisao) {
                        itemVO.setAceptTransientProperties(true);
                        itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                    }
                }
                ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
            }
            limparDescontoDigitadoItemPromocao(itemVO);
            limpaImpostos(itemVO);
        } else if (("VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf(campoAlterado) > -1)) {
            if (ehCompra) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), getCasasDecimais(volumeAlternativo)));
            }
            if (volumeAlternativo) {
                if ((!campoAlterado.equals("VLRUNIT")) && (!campoAlterado.equals("VLRUNITMOE"))) {
                    itemVO.setProperty("VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero("VLRUNIDPAD"), volAltVO));
                } else {
                    itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                }
            } else if (("VLRUNIT".equals(campoAlterado)) || ("VLRUNITMOE".equals(campoAlterado))) {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            } else {
                itemVO.setProperty("VLRUNIT", itemVO.asBigDecimalOrZero("VLRUNIDPAD"));
            }

            // Throws when the price-below-table block is active and the new price is below the
            // table.
            validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);

            double vlrUnitAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null
                    ? 0.0
                    : BigDecimalUtil.valueOf(valorAnterior).doubleValue();
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrUnitAnterior == 0.0)) {
                itemVO.setProperty("BASEICMS", null);
            }
            BigDecimal vlrUnitBeforeVOAConvert = itemVO.asBigDecimalOrZero("VLRUNIT");
            // Totals are computed in the standard unit and converted back, and a typed VLRUNIT is
            // then restored so the round trip does not alter it.
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            // Complementary notes with zero quantity derive a quantity from the old total and
            // price. Example: 50.00 / 25.00 = 2; without both values the quantity is 1.
            if (
                    ((("VLRUNITMOE".equals(campoAlterado)) && (aceitaZeroNotaComplementar)) && (ehNotaComplemento)) && (!isTopsQtdZero)) {
                if (itemVO.asDouble("QTDNEG") == 0.0) {
                    int decVlr = getCasasDecimais(volumeAlternativo);
                    if ((vlrTotAux.doubleValue() != 0.0) && (vlrUnitAux.doubleValue() != 0.0)) {
                        qtdNegAux = BigDecimalUtil.getRounded(vlrTotAux.divide(vlrUnitAux, MATH_CTX), decVlr);
                        itemVO.setProperty("VLRTOT", getVlrTotal(qtdNegAux, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
                    } else {
                        qtdNegAux = BigDecimalUtil.getRounded(BigDecimal.ONE, decVlr);
                        itemVO.setProperty("VLRTOT", getVlrTotal(qtdNegAux, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
                    }
                }
            }
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
            }
            if ((volumeAlternativo) && ("VLRUNIT".equals(campoAlterado))) {
                itemVO.setProperty("VLRUNIT", vlrUnitBeforeVOAConvert);
                calcularValorTotal(true, itemVO, false, volumeAlternativo);
            }
        } else if ("AD_PRECO".equals(campoAlterado)) {
            if (ehCompra)
                itemVO.setProperty("AD_PRECO",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), ComercialUtils.getDecimaisPrecoGlobal()));
            else {
                itemVO.setProperty("AD_PRECO",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), getCasasDecimais(volumeAlternativo)));
            }
            // The extra price field is converted with the item's unit before the partner-company
            // formula derives VLRUNIT from it.
            ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
            conversor.configurarPeloItemVO(itemVO);
            if (volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO"}, true);
            }

            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrUnit(itemVO.asBigDecimal("AD_PRECO"));
            BigDecimal vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
            if (vlrUnit != null) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getCasasDecimais(volumeAlternativo)));
            }
            calcularValorTotal(false, itemVO, false, volumeAlternativo);
            if (volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO", "VLRUNIT"}, false);
            }
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null
                    ? BigDecimal.ZERO
                    : BigDecimalUtil.valueOf(valorAnterior);
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrAnterior.doubleValue() == 0.0)) {
                itemVO.setProperty("BASEICMS", null);
            }
            limpaImpostos(itemVO);
        } else if ("CAMPO_PRECO_DINAMICO".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODVEND".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODPARC".equals(campoAlterado)) {
            // A partner change re-prices with discount recalculation and clears ST, without
            // computing ICMS.
            reinicializaVlrUnit(new ParamsReinicializacaoProduto(itemVO, nuNota, false, true, "CODPARC", true));
        } else if ("CODEMP".equals(campoAlterado)) {
            // A company change keeps the typed percentage across re-pricing and fills the default
            // local from the company when the TOP does not suggest the partner's local.
            BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");

            reinicializaVlrUnit(new ParamsReinicializacaoProduto(itemVO, nuNota, false, false, "CODEMP"));
            verificaPerdaPrecisao(itemVO, nuNota);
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
            itemVO.setProperty("PERCDESC", percDesc);
            recalculaValorDesconto(itemVO);
        } else if ("CODTIPVENDA".equals(campoAlterado)) {
            // For CALCICMS G, ICMS is computed only on released notes.
            boolean calculaIcms = ("G".equals(topVO.asString("CALCICMS")))
                    ? "L".equals(cabVO.asString("STATUSNOTA"))
                    : true;
            reinicializaVlrUnit(itemVO, nuNota, calculaIcms, true);
        } else if ("CODVOL".equals(campoAlterado)) {
            boolean refazerVlrUnit = false;
            // Devolução de compra que não usa preço de custo: o valor unitário não é refeito pela unidade.
            boolean devCompraUsarComoPrecoNenhum = "E".equals(topVO.asString("TIPMOV")) && "N".equals(topVO.asString("USARPRECOCUSTO"));



            // Purchase devolutions priced by nothing keep their price; otherwise the item is
            // re-initialized, either scaled by the unit's price multiplier or, without dimensions,
            // flagged to restore VLRCUS below.
            if (!devCompraUsarComoPrecoNenhum) {
                if(paramPrecoUnidAlt) {
                    inicializarPUI(itemVO, nuNota);
                    refazerVlrUnit = false;
                    if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1.0) {
                        itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    } else {
                        limpaImpostos(itemVO);
                    }
                } else if (!informarDimensoes()) {
                    inicializarPUI(itemVO, nuNota);
                    refazerVlrUnit = true;
                }
            }

            if ((refazerVlrUnit) && (itemVO.asDouble("VLRCUS") != 0.0)) {
                if (volumeAlternativo) {
                    if (volAltVO.asDouble("MULTIPVLR") != 1.0) {
                        itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
                        itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    }
                } else {
                    if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRUNIT", itemVO.getProperty("VLRCUS"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0) {
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE")).divide(BIGD_100, this.mathCtx), 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else if (!CalculoFlexDinamico.isCalcularPrecoBaseFlex()) {
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }
                    }
                }
            }
            // Converts the unit price from the standard unit (alternate unit) or from the previous
            // unit (devolution).
            if ((volumeAlternativo) || (devCompraUsarComoPrecoNenhum)) {
                BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), volumeAlternativo ? this.prodVO.asString("CODVOL") : valorAnterior);
                itemVO.setProperty("VLRUNIT", vlrUnit);
            }
            // Checks that the quantity fits whole alternate units. Example with 2 alternate
            // decimals and QUANTIDADE 12 multiplied: 30 gives 2.50 x 12 = 30 and is kept, while 31
            // gives 2.58 x 12 = 30.96 and zeroes quantity and total.
            if ((itemVO.asDouble("QTDNEG") != 0.0) && (volumeAlternativo) && (volAltVO.asDouble("QUANTIDADE") != 1.0)) {
                BigDecimal qtdVolPadrao = null;
                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, this.prodVO.asString("CODVOL")));
                if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).divide(volAltVO.asBigDecimal("QUANTIDADE"), MATH_CTX);
                } else {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).multiply(volAltVO.asBigDecimal("QUANTIDADE"));
                }
                boolean naoBate = BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6);
                if (naoBate) {
                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
                } else {
                    itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
                }
            } else if (!volumeAlternativo) {
                BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, itemVO.asString("CODVOL"));
                itemVO.setProperty("QTDNEG", quantidade != null ? BigDecimalUtil.getRounded(quantidade, this.prodVO.asInt("DECQTD")) : quantidade);
            }
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            if (this.prodVO.getProperty("M3") != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(this.prodVO.asBigDecimal("M3")));
            } else if (volumeAlternativo) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(this.prodVO.asBigDecimalOrZero("M3")));
            }
            if (itemVO.asBigDecimal("QTDNEG") != null) {
                // The quantity branch then re-runs for promotions, volume and totals with the
                // converted quantity.
                recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
            } else {
                recalcularValores("QTDNEG", "1", itemVO, itemVO.asBigDecimal("NUNOTA"));
            }
        } else if (("VLRICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // Manual ICMS: a new value with a base derives the rate. Example: VLRICMS 18 on
            // BASEICMS 100 gives ALIQICMS 18.00; a rate that already reproduces the value is kept.
            if ((itemVO.asDouble("VLRICMS") != 0.0) && (itemVO.asDouble("BASEICMS") != 0.0)) {
                if (itemVO.asDouble("ALIQICMS") == 0.0) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2) != itemVO.asDouble
                            ("VLRICMS")) {
                        itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
        } else if (("ALIQICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // A new rate derives the value from the base, unless the existing value already
            // matches the rate.
            if ((itemVO.asDouble("ALIQICMS") != 0.0) && (itemVO.asDouble("BASEICMS") != 0.0)) {
                if (itemVO.asDouble("VLRICMS") == 0.0) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2) != itemVO.asDouble
                            ("VLRICMS")) {
                        itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            }
        } else if (("BASEICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // A new base recomputes the value from the rate, or the rate from the value when no
            // rate exists.
            if ((itemVO.asDouble("ALIQICMS") == 0.0) && (itemVO.asDouble("VLRICMS") == 0.0)) {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQICMS") != 0.0) {
                itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
            } else if (itemVO.asDouble("VLRICMS") != 0.0) {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
            }
        } else if (("VLRIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // With the IPI reduction parameter, the rate is derived from the unreduced value.
            // Example: VLRIPI 9, base 100 and 10% reduction give 9 x 100 / 90 = 10, so ALIQIPI
            // 10.00; a reduction of 100 or more zeroes VLRIPI.
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("VLRIPI") != 0.0) && (itemVO.asDouble("BASEIPI") != 0.0)) {
                if (itemVO.asDouble("ALIQIPI") == 0.0) {
                    BigDecimal aliqIPI = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);

                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                            BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").multiply(BIGD_100).divide(BigDecimal.valueOf(100).subtract(percRedVlrIpi),
                                    this.mathCtx);
                            aliqIPI = BigDecimalUtil.getRounded(
                                    vlrIpiSemReduc.multiply(BIGD_100).divide(itemVO.asBigDecimalOrZero("BASEIPI"), mathCtx),
                                    2);
                        } else {
                            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                        }
                    }
                    itemVO.setProperty("ALIQIPI", aliqIPI);
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2) != itemVO.asDouble(
                            "VLRIPI")) {
                        BigDecimal aliqIPI = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);

                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {

                            if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                                BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").multiply(BIGD_100).divide(BigDecimal.valueOf(100).subtract(percRedVlrIpi),
                                        this.mathCtx);
                                aliqIPI = BigDecimalUtil.getRounded(
                                        vlrIpiSemReduc.multiply(BIGD_100).divide(itemVO.asBigDecimalOrZero("BASEIPI"), mathCtx),
                                        2);
                            } else {
                                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                            }
                        }
                        itemVO.setProperty("ALIQIPI", aliqIPI);
                    }
                }
            } else {
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
        } else if (("ALIQIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // A new rate gives the value net of the reduction. Example: base 100, rate 10 and 10%
            // reduction give 10 - 1 = 9.00.
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("ALIQIPI") != 0.0) && (itemVO.asDouble("BASEIPI") != 0.0)) {
                if (itemVO.asDouble("VLRIPI") == 0.0) {
                    BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);

                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                            BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimalOrZero("ALIQIPI")).divide(BIGD_100,
                                    this.mathCtx);
                            vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                    2);
                        } else {
                            vlrIpi = BigDecimal.ZERO;
                        }
                    }
                    itemVO.setProperty("VLRIPI", vlrIpi);
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2) != itemVO.asDouble
                            ("VLRIPI")) {
                        BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);

                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                            if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                                BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimalOrZero("ALIQIPI")).divide(BIGD_100,
                                        this.mathCtx);
                                vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                        2);
                            } else {
                                vlrIpi = BigDecimal.ZERO;
                            }
                        }
                        itemVO.setProperty("VLRIPI", vlrIpi);
                    }
                }
            } else {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }
        } else if (("BASEIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // A new base recomputes the value from the rate, or the rate from the value as above.
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("ALIQIPI") == 0.0) && (itemVO.asDouble("VLRIPI") == 0.0)) {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQIPI") != 0.0) {
                BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);
                if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {

                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                        BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimal("ALIQIPI")).divide(BIGD_100,
                                this.mathCtx);
                        vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                2);
                    } else {
                        vlrIpi = BigDecimal.ZERO;
                    }
                }
                itemVO.setProperty("VLRIPI", vlrIpi);
            } else if (itemVO.asDouble("VLRIPI") != 0.0) {
                BigDecimal aliqIpi = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);
                if ((MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi")) && (percRedVlrIpi.compareTo(BigDecimal.ZERO) != 0)) {
                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                        BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").divide(BigDecimal.ONE.subtract(percRedVlrIpi.divide(BIGD_100, this.mathCtx)),
                                this.mathCtx);
                        aliqIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.divide(itemVO.asBigDecimalOrZero("BASEIPI"), this.mathCtx).multiply(BIGD_100), 2);
                    } else {
                        itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                    }
                }
                itemVO.setProperty("ALIQIPI", aliqIpi);
            }
        } else if ("VLRISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("VLRISS") != 0.0) && (itemVO.asDouble("BASEISS") != 0.0)) {
                if (itemVO.asDouble("ALIQISS") == 0.0) {
                    itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2) != itemVO.asDouble
                            ("VLRISS")) {
                        itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            }
        } else if ("ALIQISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("ALIQISS") != 0.0) && (itemVO.asDouble("BASEISS") != 0.0)) {
                if (itemVO.asDouble("VLRISS") == 0.0) {
                    itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2) != itemVO.asDouble
                            ("VLRISS")) {
                        itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("VLRISS", BigDecimal.ZERO);
            }
        } else if ("BASEISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("ALIQISS") == 0.0) && (itemVO.asDouble("VLRISS") == 0.0)) {
                itemVO.setProperty("VLRISS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQISS") != 0.0) {
                itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
            } else if (itemVO.asDouble("VLRISS") != 0.0) {
                itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
            }
        } else if ("PERCDESCDIGITADO".equals(campoAlterado)) {
            // Typed percentages and values both go through calcularValorTotal, which rebuilds the
            // promotional and typed discount.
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
            // A control change updates the cost when costs follow control and re-prices when
            // prices, costs or discounts depend on the control.
            if (paramUtilizaControle) {
                boolean controleVazio = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null;
                ComercialUtils.PrecoUnitarioInfo pui = null;
                if ((!controleVazio) && (paramControlaCustoPorControle)) {
                    pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota, itemVO.asBigDecimal("SEQUENCIA"));
                    itemVO.setProperty("CUSTO", pui.getCusto());
                }
                if ((!controleVazio) && (
                        (paramPrecoPorControle) && (
                                (!paramExcluiUtilizaControle) || (!"L".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))))
                        ) || (utilizaControleCustoParaPreco) || (temDesontoPorControle(itemVO))
                )) {
                    pui = pui != null ? pui : inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota, itemVO.asBigDecimal("SEQUENCIA"));
                    setPUIData(pui, itemVO);
                    boolean ehFaturamento = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE);
                    if (volumeAlternativo && !ehFaturamento) {
                        BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), volumeAlternativo ? this.prodVO.asString("CODVOL") : valorAnterior);
                        itemVO.setProperty("VLRUNIT", vlrUnit);
                    }
                    // The explosion session flag forces IGNORARRECALCDESC during the total, and
                    // the item's own flag is written back as S or N afterwards.
                    boolean ignRecDescExplosao = JapeSession.getPropertyAsBoolean("desconsidera.recalculo.desc.explosao", false);
                    itemVO.setAceptTransientProperties(true);
                    boolean ignorarRecalculoDesconto = (itemVO.containsProperty("IGNORARRECALCDESC")) && (itemVO.asBoolean("IGNORARRECALCDESC"));
                    if (ignRecDescExplosao) {
                        itemVO.setProperty("IGNORARRECALCDESC", "S");
                    }
                    try {
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    } finally {
                        if (ignorarRecalculoDesconto)
                            itemVO.setProperty("IGNORARRECALCDESC", "S");
                        else {
                            itemVO.setProperty("IGNORARRECALCDESC", "N");
                        }
                    }
                }
            }
        } else if ("PERCDESCFOB".equals(campoAlterado)) {
            ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();
            paramsReinicializacao.itemNotaVO = itemVO;
            paramsReinicializacao.nuNota = nuNota;
            paramsReinicializacao.calculaICMS = true;
            paramsReinicializacao.recalculaDesconto = true;
            paramsReinicializacao.campoAlterado = campoAlterado;
            reinicializaVlrUnit(paramsReinicializacao);
        } else if ((paramUsaDescontoPorRegiaoFOB) && ("CIF_FOB".equals(campoAlterado))) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        } else if ("VLRTOTLIQREF".equals(campoAlterado)) {
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.setAtualizaImpostos(false);
            impostosHelpper.setCalcularTudo(false);
            ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(
                    "ItemNota")).wrapInterface(ItemNotaVO.class);

            itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
            itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
            itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
            itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
            itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
            if (itemFakeVO.getQTDNEG() == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06782", new Exception("É necessário informar valor no campo 'Quantidade' para que seja realizado o cálculo do Vlr. Tot. Líq. Desejado."));
            }
            itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));

            impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);
            boolean calcular = (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > 0.0) && (itemFakeVO
                    .asBigDecimalOrZero("VLRTOT").doubleValue() > 0.0);
            BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
            BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
            // The desired value may not exceed total plus ST plus IPI.
            if (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > vlrVenda.doubleValue()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02002", new MGEModelException("O valor líquido desejado não pode ser superior ao (Vlr. total + Vlr. substituição + Vlr. IPI)"));
            }
            if (calcular) {
                resolveVlrDescTotLiqRef(itemVO, itemFakeVO, impostosHelpper.getInfoAliquota());
                limpaImpostos(itemVO);
                ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
            }
        } else if ("TIPOSEPARACAO".equals(campoAlterado)) {
            if ("S".equals(itemVO.asString("TIPOSEPARACAO")))
                itemVO.setProperty("USOPROD", "F");
            else {
                ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
                itemVO.setProperty("USOPROD", pui.getUsoProd());
            }
        }
        // Net values are always refreshed. Example: VLRTOT 100, VLRDESC 10 and QTDNEG 4 give
        // VLRTOTLIQ 90 and VLRUNITLIQ 22.5.
        itemVO.setAceptTransientProperties(true);
        itemVO.setProperty("VLRTOTLIQ", itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
        if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
            itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
        } else {
            itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
        }
    }

    // Guarda o percentual de desconto com precisao maxima quando o PERCDESC arredondado nao reproduz o VLRDESC
    private void verificaPerdaPrecisao(final DynamicVO itemNotaVO, final BigDecimal nuNota) throws Exception {
        if (!itemNotaVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
            BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
            if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("VLRDESC") != 0.0) {
                percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC")
                        .divide(itemNotaVO.asBigDecimal("VLRTOT"), CentralItemNota.mathCtx)
                        .multiply(CentralItemNota.BIGD_100, CentralItemNota.mathCtx);
            }
            if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
                boolean temPerdaDePrecisao = true;
                if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("PERCDESC") != 0.0) {
                    final BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(
                            itemNotaVO.asBigDecimalOrZero("PERCDESC"), CentralItemNota.mathCtx).divide(CentralItemNota.BIGD_100,
                            CentralItemNota.mathCtx);
                    // Example: VLRTOT 300 with VLRDESC 10 and PERCDESC 3.33 gives 9.99, so
                    // 3.3333...% is stored; an existing value is never replaced.
                    temPerdaDePrecisao = (BigDecimalUtil.getRounded(vlrDesconto, 2)
                            .compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0);
                }
                if (temPerdaDePrecisao) {
                    itemNotaVO.setAceptTransientProperties(true);
                    itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                }
            }
        }
    }

    /**
     * Counts discount rows (TGFDES) valid on the negotiation date for the product with USADESCCTRL
     * S; without control in use it answers false without querying.
     */
    private boolean temDesontoPorControle(final DynamicVO itemVO) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
            JdbcWrapper jdbc = null;
            try {
                final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = entityFacade.getJdbcWrapper();
                final NativeSql sqlPerc = new NativeSql(jdbc);
                sqlPerc.appendSql(
                        " SELECT COUNT(*) AS QTD FROM TGFDES WHERE DTINICIAL <= onlydate(:DT) AND DTFINAL >= onlydate(:DT) ");
                sqlPerc.appendSql(" AND CODPROD = :CODPROD AND nullValue(USADESCCTRL, 'N') = 'S' ");
                sqlPerc.setNamedParameter("DT", cabVO.getProperty("DTNEG"));
                sqlPerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                final ResultSet rsetPerc = sqlPerc.executeQuery();
                return rsetPerc.next() && rsetPerc.getInt("QTD") > 0;
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return false;
    }

    // Calcula o VLRDESC a partir do VLRTOTLIQREF, descontando os tributos (ST e IPI) do item
    private void resolveVlrDescTotLiqRef(final DynamicVO itemVO, final DynamicVO itemFakeVO, final ImpostosHelpper.InfoAliquota infoAliquota) throws Exception {
        // Without aliquot info or with no ST and IPI charged, VLRDESC is left unchanged.
        if (infoAliquota == null) {
            return;
        }
        final BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
        if (valorTributos.doubleValue() <= 0.0) {
            return;
        }
        final BigDecimal codTabelaIcmsProd = BigDecimalUtil.getValueOrZero(infoAliquota.codigoTabela);
        final BigDecimal modBaseIcmsST = BigDecimalUtil.getValueOrZero(infoAliquota.basIcmSTMod);
        // Without cost-with-ICMS base and without a fixed-value ST mode 5 on a table, the discount
        // is proportional. Example: total 100, taxes 20, desired 90 give 90 / 120 x 100 = 75 and
        // VLRDESC 25.
        if (!infoAliquota.cusComIcmsBaseSt && (codTabelaIcmsProd.compareTo(BigDecimal.ZERO) == 0 || modBaseIcmsST.compareTo(BigDecimal.valueOf(5L)) != 0)) {
            final BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
            final BigDecimal vlrTotLiqSemImpostos = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").divide(vlrVenda, CentralItemNota.mathCtx).multiply(itemFakeVO.asBigDecimalOrZero("VLRTOT"));
            final BigDecimal vlrDesc = itemFakeVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTotLiqSemImpostos);
            itemVO.setProperty("VLRDESC", vlrDesc);
        } else {
            final BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
            BigDecimal vlrPauta = BigDecimalUtil.getValueOrZero(this.getImpostosHelpper().buscaPrecoTabelaAtual(codTabelaIcmsProd, codProd));
            if (!infoAliquota.cusComIcmsBaseSt && vlrPauta.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // The fixed-value path uses the transient item's ST base and returns when it is zero.
            vlrPauta = itemFakeVO.asBigDecimalOrZero("BASESUBSTIT");
            if (vlrPauta.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            final BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
            final BigDecimal aliqST = BigDecimalUtil.getValueOrZero(infoAliquota.aliquotaST).divide(BigDecimal.valueOf(100L), CentralItemNota.mathCtx);
            final BigDecimal vlrTotLiqRef = itemVO.asBigDecimalOrZero("VLRTOTLIQREF");
            final BigDecimal aliqIPI = itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, CentralItemNota.mathCtx);
            final BigDecimal aliqIcms = itemFakeVO.asBigDecimalOrZero("ALIQICMS").divide(BigDecimalUtil.CEM_VALUE, CentralItemNota.mathCtx);
            final BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
            BigDecimal vlrDescTotLiqRef = vlrPauta.multiply(qtdNeg).multiply(aliqST).subtract(vlrTotLiqRef);
            vlrDescTotLiqRef = vlrDescTotLiqRef.divide(BigDecimal.ONE.add(aliqIPI).subtract(aliqIcms), CentralItemNota.mathCtx);
            vlrDescTotLiqRef = vlrDescTotLiqRef.add(vlrUnit.multiply(qtdNeg));
            itemVO.setProperty("VLRDESC", vlrDescTotLiqRef);
        }
    }

    private boolean isRecalcularPrecoBase(final DynamicVO itemNotaVO) {
        return itemNotaVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0 && !this.isDuplicandoNota();
    }

    /**
     * Rounds the named fields: VLRTOT to 2 decimals (truncated on fiscal coupons when configured),
     * VLRUNIT and VLRDESC to global price decimals on purchases, VLRDESC otherwise to 2, and any
     * other field to the item's price decimals.
     */
    public void ajustarCasasDecimais(final DynamicVO itemVO, final Collection<String> campos) throws Exception {
        final boolean volumeAlternativo = this.isVolumeAlternativo(itemVO);
        final int casasDecimais = this.getCasasDecimais(volumeAlternativo);
        for (final String campo : campos) {
            if ("VLRTOT".equals(campo)) {
                if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
                    itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
                }
            }
            else if ("VLRUNIT".equals(campo)) {
                if (this.ehCompra) {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
                }
            }
            else if ("VLRDESC".equals(campo)) {
                if (this.ehCompra) {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
                }
            }
            else {
                itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
            }
        }
    }

    /**
     * Looks up the alternate unit without the movement type, unlike the lookups in
     * recalcularValores.
     */
    private boolean isVolumeAlternativo(final DynamicVO itemVO) throws Exception {
        final boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        DynamicVO volAltVO = null;
        if (!volumeIgual) {
            volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
        }
        return !volumeIgual && volAltVO != null;
    }

    /**
     * Static entry point that loads product and header itself, so it needs no prior
     * inicializaNota.
     */
    public static void validaBloqueioVlrMenorTabPreco(final DynamicVO itemVO) throws Exception, MGEModelException {
        DynamicVO prodVO = itemVO.asDymamicVO("Produto");
        if (prodVO == null) {
            prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
        }
        final boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        final DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
        final DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"),
                cabVO.asString("TIPMOV"));
        final boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
    }

    /**
     * With the block parameter, rejects unit prices below the table price (or the
     * quantity-promotion price) on TIPMOV P, V or D outside complements and adjustments; embedded
     * IPI is added to the price. Example: table 10.00 and price 9.85 with embedded IPI differ by
     * 0.15, within the 0.20 tolerance, so no error.
     */
    public static void validaBloqueioVlrMenorTabPreco(final DynamicVO itemVO, final boolean isVolumeAlternativo, final DynamicVO volAltVO) throws Exception, MGEModelException {
        if ((Boolean) MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")) {
            final DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
            final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            final DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
            final String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
            ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
            MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
            if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
                final boolean descPromoVlrVendaPorQtd = itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0 && itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0;
                final BigDecimal vlrTabela = descPromoVlrVendaPorQtd ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
                Double valorUnit;
                if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
                    valorUnit = itemVO.asDouble("VLRUNIT");
                } else {
                    valorUnit = itemVO.asDouble("VLRUNIDPAD");
                }
                if (itemVO.asDouble("VLRIPI") > 0.0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
                    valorUnit += itemVO.asDouble("VLRIPI");
                }
                // Defaults to 2 decimals when the item's product relation cannot be read.
                int decVlr = 2;
                try {
                    decVlr = itemVO.asDymamicVO("Produto").asInt("DECVLR");
                }
                catch (Exception ex) {}
                if (BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue()) {
                    boolean validar = true;
                    // Com IPI embutido, tolera diferencas de arredondamento de ate 0,20
                    if (ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
                        final BigDecimal diferenca = BigDecimalUtil.getRounded(vlrTabela, decVlr).subtract(BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr));
                        if (diferenca.abs().compareTo(BigDecimal.valueOf(0.2)) <= 0) {
                            validar = false;
                        }
                    }
                    if (validar) {
                        throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E01549", new MGEModelException("Valor unitário não pode ser menor que o preço de tabela."));
                    }
                }
            }
        }
    }

    private void limparDescontoDigitadoItemPromocao(final DynamicVO itemVO) throws Exception {
        // Typed discounts of promotional items are cleared unless discounts may stack on
        // promotions or clearing is turned off.
        if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
            itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
            itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
        }
    }

    /**
     * Re-runs the formula check for every non-D item line when the negotiation type has a
     * maximum-discount formula.
     */
    public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
        if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
            final FinderWrapper finderIte = new FinderWrapper("ItemNota",
                    "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
            finderIte.setOrderBy("SEQUENCIA");
            final Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
            final Iterator<?> ite = itens.iterator();
            while (ite.hasNext()) {
                final DynamicVO itemVO = (DynamicVO) ite.next();
                this.validarDescontoPorFormulaTipoNegociacao(itemVO, null);
            }
        }
    }

    static {
        // Static fields declared at the top are assigned here.
        mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        BIGD_100 = BigDecimalUtil.valueOf(100L);
    }

    public boolean isAplicarDescontoUnidadesAlternativas() {
        return this.aplicarDescontoUnidadesAlternativas;
    }

    public void setAplicarDescontoUnidadesAlternativas(final boolean aplicar) {
        this.aplicarDescontoUnidadesAlternativas = aplicar;
    }

    public void setCodProdutoPaiMP(final BigDecimal codProdPaiMP) {
        this.codProdPaiMP = codProdPaiMP;
    }

    public void setValidarQtdEntrege(final boolean validarQtdEntrege) {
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

    public void setDistribuindoJuroDesc(final boolean distribuindoJuroDesc) {
        this.distribuindoJuroDesc = distribuindoJuroDesc;
    }

    public void setDuplicandoNota(final boolean duplicandoNota) {
        this.duplicandoNota = duplicandoNota;
    }

    public void setPermiteLimparDescontoDigitado(final boolean permiteLimparDescontoDigitado) {
        this.permiteLimparDescontoDigitado = permiteLimparDescontoDigitado;
    }

    public void validaDescontoMensagens(final CalculoDescontoInfo descInfo, final DynamicVO itemNotaVO) throws Exception {
        this.validaDescontoMensagens(descInfo, itemNotaVO, false, BigDecimal.ZERO);
    }

    public void validaDescontoMensagens(final CalculoDescontoInfo descInfo, final DynamicVO itemNotaVO, final boolean isValidar) throws Exception {
        this.validaDescontoMensagens(descInfo, itemNotaVO, isValidar, BigDecimal.ZERO);
    }

    /**
     * Decides whether a discount exceeds its ceiling and then warns, throws or requests release
     * according to the validation mode. When both amounts are positive, the relative excess 1 -
     * max / given is rounded to 4 significant digits, truncated and must be above zero. Example:
     * max 50 and given 60 give 0.1667, an excess. Otherwise the given discount must simply be
     * above the max.
     */
    public void validaDescontoMensagens(CalculoDescontoInfo descInfo, br.com.meldaria.jape.vo.DynamicVO itemNotaVO, boolean isValidar, BigDecimal liberador) throws Exception {
        BigDecimal pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
        BigDecimal pCurDesc = BigDecimalUtil.getValueOrZero(descInfo.curDesc);
        // Promotional mode runs even when the session asks to ignore the maximum-discount check.
        if ((pDescMax.doubleValue() >= 0.0 || pCurDesc.doubleValue() != 0.0) && (this.paramUsaMaiorDescontoPromocional || !JapeSession.getPropertyAsBoolean("ignora.validacao.desconto.maximo", Boolean.FALSE))) {
            boolean validar = false;
            BigDecimal dif;
            if (pDescMax.doubleValue() > 0.0 && pCurDesc.doubleValue() > 0.0) {
                // In mode 3 promotional products have multiplier 1; the mode is switched to 2 for
                // one call to get their ordinary ceiling and then restored.
                if (this.paramValidaDescMaximo == 3 && this.paramUsaMaiorDescontoPromocional && itemNotaVO.asLong("NUPROMOCAO") > 0L) {
                    this.paramValidaDescMaximo = 2;
                    pDescMax = BigDecimalUtil.getRounded(descInfo.curTotTab.multiply(this.getMultDescMax(itemNotaVO)), 2);
                    this.paramValidaDescMaximo = 3;
                }

                // With the larger-promotion parameter, a promotional item under its ordinary
                // ceiling still requests release under event 66.
                if (this.paramUsaMaiorDescontoPromocional && pCurDesc.doubleValue() < pDescMax.doubleValue() && itemNotaVO.asLong("NUPROMOCAO") > 0L) {
                    this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 66, liberador);
                } else {
                    pDescMax = BigDecimalUtil.getValueOrZero(descInfo.curDescMax);
                    dif = BigDecimal.ONE.subtract(pDescMax.divide(pCurDesc, new MathContext(4, RoundingMode.HALF_UP)));
                    dif = BigDecimalUtil.truncate(dif, 4);
                    validar = dif.doubleValue() > 0.0;
                }
            } else {
                validar = descInfo.curDesc.doubleValue() > descInfo.curDescMax.doubleValue();
            }

            if (!validar) {
                // Discounts within the limit still request release (event 25) when a manual
                // discount passes the product's DESCMAX.
                if (this.itemComDescontoManual(itemNotaVO, descInfo)) {
                    this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 25, liberador);
                }

            } else {
                // Mode 1 only warns, mode 4 does nothing, and other modes throw without release
                // limits or else request release, except for sales when ST/IPI subtraction events
                // are inhibited.
                if (this.paramValidaDescMaximo == 1) {
                    this.mensagens.add("Desconto acima do permitido no cadastro.");
                } else if (this.paramValidaDescMaximo != 4) {
                    if (!this.paramUsaLiberacaoLimites) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02008", new Exception("Desconto acima do permitido no cadastro."));
                    }

                    if (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV"))) {
                        this.criaLiberacaoSolicitada(descInfo, itemNotaVO, 25, liberador);
                    }
                }

                // Each pending request receives the value and percentage from its previously
                // stored release, when one exists.
                Iterator iterator = this.liberacoesSolicitadas.iterator();

                while(iterator.hasNext()) {
                    Object o = iterator.next();
                    LiberacaoSolicitada ls = (LiberacaoSolicitada)o;
                    LiberacaoLimiteVO llVO = LiberacaoAlcadaHelper.carregaLiberacao(ls.getChave(), ls.getTabela(), ls.getEvento(), ls.getSequencia());
                    if (llVO != null) {
                        ls.setVlrSolicitadoAnterior(llVO.getVLRANTERIOR());
                        ls.setPorcentagemAnterior(llVO.getPERCANTERIOR());
                    }
                }

            }
        }
    }

    /**
     * Checks a manually typed discount against the product's DESCMAX, measured on VLRCUS times
     * quantity. Example: price 10, 5 units, typed 5, VLRCUS 10 give 45 against 50, i.e. 10.00%;
     * DESCMAX 10 is reached, so descInfo becomes given 45, max 45, total 50. It returns true only
     * in mode 3 and outside inhibited sales; a zero VLRCUS or quantity makes the division throw.
     */
    private boolean itemComDescontoManual(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, CalculoDescontoInfo descInfo) throws Exception {
        boolean descManual = itemNotaVO.asLong("VLRDESCDIGITADO") == 0L && itemNotaVO.asLong("PERCDESCDIGITADO") == 0L;
        if (descManual) {
            return false;
        } else {
            BigDecimal vlrUnit = itemNotaVO.asBigDecimal("VLRUNIT");
            BigDecimal percDescDigitado = itemNotaVO.asBigDecimal("PERCDESCDIGITADO");
            BigDecimal vlrDescDigitado = itemNotaVO.asBigDecimal("VLRDESCDIGITADO");
            BigDecimal qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
            BigDecimal precoTotDesc = vlrDescDigitado.compareTo(BigDecimal.ZERO) == 0 ? vlrUnit.subtract(percDescDigitado.multiply(vlrUnit.multiply(qtdNeg))) : vlrUnit.multiply(qtdNeg).subtract(vlrDescDigitado);
            BigDecimal custTot = itemNotaVO.asBigDecimal("VLRCUS").multiply(qtdNeg);
            BigDecimal perProdMax = NativeSql.getBigDecimal("DESCMAX", "TGFPRO", "CODPROD = " + itemNotaVO.asBigDecimal("CODPROD"));
            BigDecimal custTotSemDesc = custTot.subtract(precoTotDesc);
            BigDecimal perDescon = custTotSemDesc.divide(custTot, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            BigDecimal bPerDescon = perDescon.setScale(2);
            if (perProdMax != null && bPerDescon != null && perProdMax.compareTo(bPerDescon) < 1) {
                descInfo.curDesc = precoTotDesc;
                descInfo.curDescMax = custTot.subtract(custTot.multiply(perProdMax).divide(BigDecimal.valueOf(100L)));
                descInfo.curTotTab = custTot;
                descInfo.curDif = descInfo.curDescMax.subtract(descInfo.curDesc);
            }

            return this.paramValidaDescMaximo == 3 && (itemNotaVO.asLong("VLRDESCDIGITADO") > 0L || itemNotaVO.asLong("PERCDESCDIGITADO") > 0L) && perProdMax != null && bPerDescon != null && perProdMax.compareTo(bPerDescon) < 1 && (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV")));
        }
    }

    /**
     * Sends the request to the approval helper; a pending request replaces an equal one already
     * collected, and the waiting message is added only the first time.
     */
    private void criaLiberacaoSolicitada(CalculoDescontoInfo descInfo, br.com.meldaria.jape.vo.DynamicVO itemNotaVO, int evento, BigDecimal liberador) throws Exception {
        LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", evento, itemNotaVO.asBigDecimal("SEQUENCIA"));
        ls.setVlrLimite(descInfo.curDescMax);
        ls.setVlrAtual(descInfo.curDesc);
        ls.setVlrTotal(descInfo.curTotTab);
        ls.setDescricao(this.getDescricaoLiberacaoProduto(itemNotaVO));
        ls.setLiberador(liberador);
        ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
        LiberacaoAlcadaHelper.processarLiberacao(ls);
        if (ls.isPendente()) {
            if (this.liberacoesSolicitadas.contains(ls)) {
                this.liberacoesSolicitadas.remove(ls);
            } else {
                this.mensagens.add("Aguardando liberação: desconto acima do permitido no cadastro.");
            }

            this.liberacoesSolicitadas.add(ls);
        }

    }

    /**
     * Skipped while the session is making an adjustment occurrence or sending to WMS. Pending
     * event-25 requests are removed first, and the released amount is reset when product, local or
     * control changed, before the ceiling and formula checks run again.
     */
    public void validarDesconto(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, br.com.meldaria.jape.vo.DynamicVO oldItemNotaVO) throws Exception {
        if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE) && !JapeSession.getPropertyAsBoolean("br.mgewms.enviando.expedicao.wms", Boolean.FALSE)) {
            this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25);
            String controleNovo;
            String controleAnt;
            if (oldItemNotaVO != null) {
                controleNovo = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")));
                controleAnt = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(oldItemNotaVO.asString("CONTROLE")));
                if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
                    LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 25, this.prodVO.asString("DESCRPROD"));
                }
            }

            if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02009", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
            } else if (this.paramValidaDescMaximo != 0) {
                // Negative quantities and movements other than P, V or L are not checked.
                if (itemNotaVO.asDouble("QTDNEG") < 0.0) {
                    return;
                }

                if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
                    return;
                }

                CalculoDescontoInfo calculoInfo = this.calculaDesconto(itemNotaVO, false);
                this.validaDescontoMensagens(calculoInfo, itemNotaVO);
                this.validarDescontoPorFormulaTipoNegociacao(itemNotaVO, oldItemNotaVO);
                // A bonification above the group or table maximum percentage is rejected.
                if (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0 && itemNotaVO.asDouble("VLRTOT") > 0.0) {
                    BigDecimal maxBonifGrpProd = ComercialUtils.getBonificacaoMaximaGrupoProduto(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODGRUPOPROD"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB"));
                    if (maxBonifGrpProd != null && maxBonifGrpProd.doubleValue() < itemNotaVO.asDouble("PERCDESCBONIF")) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02010", new Exception("Bonificação maior que o % máximo permitido no Bonificação Máxima por Grupo/Tabela de Preço"));
                    }
                }

            }
        }
    }

    /**
     * Compares the item's discount with the negotiation type's maximum-discount formula and
     * requests release under event 27, or warns in mode 1, when it is exceeded. Pending event-27
     * requests are removed first and the released amount is reset when product, local or control
     * changed.
     */
    public void validarDescontoPorFormulaTipoNegociacao(br.com.meldaria.jape.vo.DynamicVO itemNotaVO, br.com.meldaria.jape.vo.DynamicVO oldItemNotaVO) throws Exception {
        this.inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"));
        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
        String controleNovo;
        String controleAnt;
        if (oldItemNotaVO != null) {
            controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
            controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
            if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || !controleAnt.equals(controleNovo)) {
                LiberacaoAlcadaHelper.zerarValorLiberado(this.cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, this.prodVO.asString("DESCRPROD"));
            }
        }

        if (this.ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02011", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
        } else if (itemNotaVO.asDouble("QTDNEG") < 0.0) {
            return;
        } else if ("P-V-L".indexOf(this.cabVO.asString("TIPMOV")) < 0) {
            return;
        } else {
            if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
                BigDecimal descMax = this.avaliaFormulaDescontoMaximoItens(itemNotaVO);
                BigDecimal tabela = BigDecimal.ZERO;
                if (itemNotaVO.getProperty("NUTAB") != null) {
                    if (itemNotaVO.asDouble("VLRCUS") == 0.0) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODVEND"), this.cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), this.cabVO.asString("TIPMOV"), this.cabVO.asString("CIF_FOB"));
                        tabela = precoTabela.getValorVenda();
                    } else {
                        tabela = itemNotaVO.asBigDecimal("VLRCUS");
                    }
                }

                // Without any table price the item's own price is the reference, so only VLRDESC
                // counts as discount.
                if (tabela.compareTo(BigDecimal.ZERO) == 0) {
                    tabela = itemNotaVO.asBigDecimal("VLRUNIT");
                }

                tabela = BigDecimalUtil.getRounded(tabela, this.prodVO.asInt("DECVLR"));
                BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();
                BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
                // Items whose price follows their raw materials count as undiscounted while price
                // equals VLRCUS.
                boolean travarPreco = (this.paramEditMPSomaPreco || this.paramEditMPSomaExt) && !this.paramConfKitInd && "M-D-S".indexOf(this.prodVO.asString("USOPROD")) < 0;
                if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT")) {
                    totUni = totTab;
                }

                // Example: table 20.00 x 5 = 100.00 and net 92.00 give a discount of 8.00 against
                // the rounded formula result.
                BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
                descMax = BigDecimalUtil.getRounded(descMax, 2);
                if (desc.doubleValue() > descMax.doubleValue()) {
                    if (this.paramValidaDescMaximo == 1) {
                        this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
                    } else if (!this.paramInibirEventosSubtracaoStIpi || !"V".equals(this.cabVO.asString("TIPMOV"))) {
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

    private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
        this.adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);
    }

    /**
     * Strips the no-row blocks, uncomments the NORMAL filter, runs the query and instantiates the
     * formula type from its first row; with no row the type stays as before. The statement is
     * released afterwards so the same NativeSql can take the next template.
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

        rset.close();
        sql.cleanParameters();
        sql.resetSqlBuf();
        NativeSql.releaseResources(sql);
    }

	/**
	 * Plain variables exposed to the formula: CPROV and CPROG from product commissions, MIN from
	 * the region's minimum table, TAB from VLRCUS and LIQ the net item value; CTIP and CVGP are
	 * not assigned and stay 0.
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

	/**
	 * Loads every query type the formula can read for this item and evaluates the negotiation
	 * type's formula, returning the maximum discount as an amount. Header-level types are reloaded
	 * only when the note changed since the last evaluation; product and group types are reloaded
	 * on every call.
	 */
	private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO)
			throws Exception {
		initFormulaInfo();

		BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMaximo = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		NativeSql sqlProd = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			sql = new NativeSql(jdbcWrapper);

			EntityDAO daoItemNota = dwfEntityFacade
					.getDAOInstance("ItemNota");
			formulaInfo.avaliador.instantiateType("queItens", daoItemNota,
					itemNotaVO, formulaInfo.regInfoItens);
			// A null note number counts as 0 and forces a reload on the first call.
			boolean notaMudou = BigDecimalUtil.getValueOrZero(nuNota)
					.longValue() != formulaInfo.nuNotaSetup;

			if (notaMudou) {
				sql.appendSql(formulaInfo.sbNota);
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", formulaInfo.avaliador, sql,
						formulaInfo.regInfoCab);

				sql.appendSql(formulaInfo.sbRegiao);
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbCid);
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbVendDM);
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbParcDM);
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", formulaInfo.avaliador, sql);

				formulaInfo.nuNotaSetup = nuNota.longValue();
			}

			sqlProd = new NativeSql(jdbcWrapper);
			sqlProd.setReuseStatements(true);
			sqlProd.setIdStatementFromCache("Item.avaliaFormulaDescontoMaximoItens.prod");
			sqlProd.appendSql(formulaInfo.sbProd);
			sqlProd.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
			adicionaQueryAvaliador("queProd", formulaInfo.avaliador, sqlProd,
					formulaInfo.regInfoProd);

			NativeSql sqlGrupo = new NativeSql(jdbcWrapper);
			sqlGrupo.setReuseStatements(true);
			sqlGrupo.setIdStatementFromCache("Item.avaliaFormulaDescontoMaximoItens.grupo_prod");
			sqlGrupo.appendSql(formulaInfo.sbGrupo);
			sqlGrupo.addParameter(prodVO.asBigDecimal("CODGRUPOPROD"));
			adicionaQueryAvaliador("queGrupo", formulaInfo.avaliador, sqlGrupo);

			if (notaMudou) {
				sql.appendSql(formulaInfo.sbTipNeg);
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbUsuario);
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", formulaInfo.avaliador, sql);

				sql.appendSql(formulaInfo.sbEmp);
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				adicionaQueryAvaliador("queEmp", formulaInfo.avaliador, sql);
			}

			VariaveisDesconto vars = new VariaveisDesconto();

			vars.CPROV = prodVO.asDouble("COMVEND");
			vars.CPROG = prodVO.asDouble("COMGER");

			// MIN, TAB
			DynamicVO regVO = parcVO.asDymamicVO("Regiao");

			// -1 marks that the region has no minimum table or none is valid on the negotiation
			// date, leaving MIN at 0.
			BigDecimal nuTab = BigDecimal.valueOf(-1);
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
					nuTab = rset.getBigDecimal("NUTAB") == null ? nuTab : rset
							.getBigDecimal("NUTAB");
				}

			}
			BigDecimal precoMin = BigDecimal.ZERO;
			if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
				precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"),
						itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
						itemNotaVO.asString("CONTROLE"));
			}
			vars.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();

			vars.TAB = itemNotaVO.asDouble("VLRCUS");

			// LIQ
			BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT")
					.add(itemNotaVO.asBigDecimalOrZero("VLRIPI"))
					.add(itemNotaVO.asBigDecimalOrZero("VLRSUBST"))
					.subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));

			// The header discount is spread over the item by its share. Example: net 100, VLRNOTA
			// 900 and VLRDESCTOT 100 give 100 x (1 - 100 / 1000) = 90.
			if (cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT") > 0) {
				liq = liq
						.multiply(BigDecimal.ONE.subtract(cabVO
								.asBigDecimalOrZero("VLRDESCTOT")
								.divide(cabVO.asBigDecimalOrZero("VLRNOTA")
										.add(cabVO
												.asBigDecimalOrZero("VLRDESCTOT")),
										mathCtx)));
			}

			vars.LIQ = liq.doubleValue();

			formulaInfo.avaliador.setPlainFields(vars, VariaveisDesconto.class);
			formulaInfo.avaliador.registryAllInstanceFunctions();

			DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
			Object resultadoFormula = null;
			try {
				resultadoFormula = formulaInfo.avaliador.avalia(formulaVO.asString("FORMULA"));
				// A result that is not a number and any other evaluation failure are reported with
				// different messages, keeping the original cause.
				descontoMaximo = BigDecimalUtil.valueOf(resultadoFormula.toString());
			} catch (NumberFormatException e) {
				Exception err = (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E06783",
								new Exception("A fórmula \""
										+ formulaVO.asString("FORMULA")
										+ "\" não retornou um número válido. Retornou \""
										+ resultadoFormula + "\"."));
				err.initCause(e);
				throw err;
			} catch (Exception e) {
				Exception err = (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E06784",
								new Exception("Não foi possível resolver a fórmula: \""
										+ formulaVO.asString("FORMULA") + "\"."));
				err.initCause(e);
				throw err;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return descontoMaximo;
	}

	/**
	 * Reuses the FormulaInfo from the transaction cache or builds it once, registering types and
	 * static functions before storing it.
	 */
	private void initFormulaInfo() throws Exception {
		if (formulaInfo != null) {
			return;
		}
		JapeSession.TXCacheEntry ce = JapeSession
				.getFromTXCache("CentralItemNota.avaliador_formula_desconto");
		if (ce == null) {
			formulaInfo = new FormulaInfo();
			formulaInfo.avaliador = new AvaliadorFormula();
			inicializaContextoFormula();
			formulaInfo.avaliador.registryAllStaticFunctions();
			JapeSession.putOnTXCache(
					"CentralItemNota.avaliador_formula_desconto",
					formulaInfo);
		} else {
			formulaInfo = (FormulaInfo) ce.get();
		}

	}

	/**
	 * Sums calculaDesconto over the items and, when validating, checks each one with the user that
	 * released its event 25. The session's ignore flag is reset before each item because
	 * getMultDescMax may set it per item. When distributing at confirmation, items without a
	 * ceiling add nothing to the table total.
	 */
	private CalculoDescontoInfo calculaDescontoItensNota(Collection itens,
			boolean validar, boolean somarPrecoDigitado) throws Exception {
		CalculoDescontoInfo result = new CalculoDescontoInfo();
		for (Iterator ite = itens.iterator(); ite.hasNext();) {
			DynamicVO itemNotaVO = (DynamicVO) ite.next();

			if (JapeSession.getPropertyAsBoolean(
					"ignora.validacao.desconto.maximo", Boolean.FALSE)) {
				JapeSession.putProperty("ignora.validacao.desconto.maximo",
						Boolean.FALSE);
			}

			CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO,
					somarPrecoDigitado);

			if (validar) {

				BigDecimal liberador = BigDecimal.ZERO;
				PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper
						.buscaTSILIB(cabVO.asBigDecimal("NUNOTA"), "TGFITE",
								25, itemNotaVO.asBigDecimal("SEQUENCIA"));
				if (liberacaoEntity != null) {
					DynamicVO liberacaoVO = (DynamicVO) liberacaoEntity
							.getValueObject();
					liberador = liberacaoVO.asBigDecimalOrZero("CODUSULIB");
				}

				validaDescontoMensagens(descItem, itemNotaVO, validar,
						liberador);
			}

			boolean totalReal = JapeSession.getPropertyAsBoolean(
					"curTotTab.com.total.real", false);

			if ((!totalReal) && (this.paramDistribuiDescontoConfirmacao)
					&& (descItem.curDescMax.doubleValue() == 0.0D)) {
				descItem.curTotTab = BigDecimal.ZERO;
				result.curDescDistribuido = descItem.curDescDistribuido
						.add(descItem.curDesc);
			}

			result.curTotTab = result.curTotTab.add(descItem.curTotTab);
			result.curDescMax = result.curDescMax.add(descItem.curDescMax);
			result.curDesc = result.curDesc.add(descItem.curDesc);
			result.curDif = result.curDif.add(descItem.curDif);
		}
		return result;
	}

	private void calcularValorTotal(boolean recalculaDesconto,
			DynamicVO itemVO) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto,
			DynamicVO itemVO, boolean alterandoPercentual) throws Exception {
		calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false);
	}

	private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO,
			boolean alterandoPercentual, boolean volumeAlternativo)
			throws Exception {
		// Imported totals (VLRTOT_XML) or unit decimals (VLRUNIT_DEC) keep the stored total.
		if ((!itemVO.containsProperty("VLRTOT_XML"))
				&& (!itemVO.containsProperty("VLRUNIT_DEC"))) {
			int decVlr = getCasasDecimais(volumeAlternativo);
			itemVO.setProperty(
					"VLRTOT",
					getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"),
							BigDecimalUtil.getRounded(
									itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		}
		// Lot explosion keeps the item's taxes.
		if (!itemVO.containsProperty("EXPLODIRLOTE")) {
			limpaImpostos(itemVO);
		}

		boolean ignorarRecalculoDesconto = (itemVO
				.containsProperty("IGNORARRECALCDESC") && itemVO
				.asBoolean("IGNORARRECALCDESC"));
		// Cart items with their own table, when the cart price is kept and cart discounts are off,
		// drop their discount if CALCULARDESCONTO is false.
		if ((itemVO.containsProperty("NUTABCARRINHO"))
				&& (itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0)
				&& (MGECoreParameter
						.getParameterAsBoolean("com.cons.produto.levar.vlrunit.edit.central"))
				&& (!MGECoreParameter
						.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos"))) {
			if ((itemVO.containsProperty("CALCULARDESCONTO"))
					&& (!itemVO.asBoolean("CALCULARDESCONTO"))) {
				itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			}
		}
		boolean paramIgnoraDesc = MGECoreParameter
				.getParameterAsBoolean("mgecom.ignora.desc.carrinho");
		if ((paramIgnoraDesc)
				&& ((itemVO.containsProperty("IGNORARRECALCDESC")) && (itemVO
						.asBoolean("IGNORARRECALCDESC")))) {
			itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
			itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
		}

		// Promotional and typed discounts are rebuilt first, then VLRDESC from the resulting
		// PERCDESC.
		if ((recalculaDesconto) && (!ignorarRecalculoDesconto)) {
			if ((itemVO.asDouble("PERCDESCTGFDES") != 0.0)
					|| (itemVO.asDouble("PERCDESCDIGITADO") != 0.0)
					|| (itemVO.asDouble("VLRDESCDIGITADO") != 0.0)) {
				recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
			}
			recalculaValorDesconto(itemVO, volumeAlternativo);
		}
	}

	private boolean ehCFOForaEstado() throws Exception {
		if (ehCFOForaEstado == null) {
			ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
		}
		return ehCFOForaEstado.booleanValue();
	}

	/**
	 * Builds the release description, e.g. "Emp.: 1 Prod.: NAME Local: 101 Controle: L1"; local 0
	 * and empty control are left out.
	 */
	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO)
			throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP"))
				.append(" Prod.: ").append(prodVO.asString("DESCRPROD"));
		if (itemNotaVO.asInt("CODLOCALORIG") != 0) {
			buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG"));
		}
		if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null) {
			buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE"));
		}
		return buf.toString();
	}

	/**
	 * Reloads the current header into the helper on every call, so it always follows cabVO.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}

	/**
	 * Returns the allowed discount as a fraction. Promotional products in mode 3 allow 1;
	 * purchases use DESCMAX / 100; sales use the special negotiation rate, DESCMAX / 100, or the
	 * FOB group maximum, in that order. Promotions then add (DESCPROM O), take the larger (M) or
	 * replace the result.
	 */
	private BigDecimal getMultDescMax(final DynamicVO itemNotaVO) throws Exception {
			BigDecimal result = null;
			// se obteve valor do campo PROMOCAO e configuração valida promoção
			if ("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3) {
				result = BigDecimal.ONE;
			} else if (ehCompra) {
				result = prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx);
			} else {
				BigDecimal taxa = BigDecimal.ZERO;

				if (!"I".equals(tpvVO.asString("TIPJURO"))) {
					taxa = ComercialUtils.getTaxaEspecialTipoNegociacao
							(prodVO.asBigDecimal("CODPROD"), tpvVO.asBigDecimal("CODTIPVENDA"));
				}

				result = BigDecimal.ZERO;
				if (taxa.doubleValue() != 0) {
					result =  taxa;
				} else if (prodVO.asDouble("DESCMAX") > 0) {
					result =  prodVO.asBigDecimal("DESCMAX").divide(BIGD_100, mathCtx);
				} else if (descFOB) {
					result = ComercialUtils.getDescontoMaximoGrupoProduto
						(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"),
								itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
				}

				// When DESCPROM D and the product's DESCMAX is exactly zero, the result becomes
				// the negotiation type's DESCMAX value.
				if (!"N".equals(tpvVO.asString("DESCPROM")) && ehVenda) {
					if (usaDescontoPromocional) {
						if ("D".equals(tpvVO.asString("DESCPROM"))) {
							//Verifica se existe um desconto máximo para o produto
								//(ou seja, se este campo não for nulo e diferente de zero)
								if( prodVO.getProperty("DESCMAX") != null && prodVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) == 0){
								//Nessa situação usaremos o desconto do tipo de negociação, caso haja.
								result = BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX"));
							}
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
						params.controle = itemNotaVO.asString("CONTROLE");
						ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
						BigDecimal taxaPromo = BigDecimal.ZERO;

						// Type 0 value promotions become percentages of VLRCUS. Example: 5.00 off
						// a 100.00 table is 5%; as a quantity price, 95.00 is also 5%.
						if (dp.tipo == 0) {
							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								if (dp.isDescontoPorQuantidade()) {
									taxaPromo = BigDecimalUtil.getRounded(
										BigDecimal.ONE.subtract(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"),
											mathCtx)).multiply(BIGD_100), 6);
								} else {
									taxaPromo = BigDecimalUtil.getRounded(
										dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"),
											mathCtx).multiply(BIGD_100), 6);
								}
							}
						} else if (dp.getTipo() == 2) {
							BigDecimal vlrDescTpv = new BigDecimal(0);
							BigDecimal taxaTpv = ComercialUtils.getTaxaEspecialTipoNegociacao(
								itemNotaVO.asBigDecimal("CODPROD"),
								tpvVO.asBigDecimal("CODTIPVENDA"));
							if (taxaTpv.doubleValue() == 0) {
								taxaTpv = BigDecimalUtil.getValueOrZero(
									tpvVO.asBigDecimal("TAXAJURO")).divide(
									BigDecimalUtil.valueOf(100L),
									mathCtx);
							}

							if (taxaTpv.doubleValue() != 0) {
								if ("E".equals(tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(tpvVO.asString("TIPJURO"))) {
										vlrDescTpv = dp.valorVenda.multiply(taxaTpv);
									}
								} else if ("U".equals(tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(tpvVO.asString("TIPJURO"))) {
										vlrDescTpv = dp.valorVenda.multiply(taxaTpv);
									}
								}
								}

							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								taxaPromo = BigDecimalUtil.getRounded(
									itemNotaVO.asBigDecimalOrZero("VLRCUS").subtract(dp.valorVenda).divide(
										itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(
										BigDecimal.valueOf(100)), 6);
									}
							//Permite que o desconto negativo seja aplicado ao final do evento
							if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
								JapeSession.putProperty(
										"permite.desconto.negativo.desconto.promocional.valor.venda",
										Boolean.TRUE
								);
							} else { // se o percentual de desconto manualmente digitado pelo operador
								//for menor ou igual que o valor promocional (descontoMaximo do tipneg)
								if (itemNotaVO.asBigDecimalOrZero("PERCDESC")
										.compareTo(taxaPromo) <= 0
								// e o VLRUNITLIQ manualmente digitado pelo operador for maior ou igual ao valor promocional
										&& itemNotaVO.asBigDecimalOrZero("VLRUNITLIQ")
										.compareTo(dp.valorVenda.subtract(vlrDescTpv)) >= 0) {
									//se o percentual de desconto ou VLRUNITLIQ não conferem,
									//então a validação de desconto máximo não será ignorada
									//e consequentemente uma exceção será disparada
									JapeSession.putProperty(
											"ignora.validacao.desconto.maximo",
											Boolean.TRUE
									);
								}
							}
							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								taxaPromo = BigDecimalUtil.getRounded(
									itemNotaVO.asBigDecimalOrZero("VLRCUS").subtract(
										dp.valorVenda.subtract(vlrDescTpv)).divide(
										itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(
										BigDecimal.valueOf(100)), 6);
							}
						} else {
							taxaPromo = dp.valor;
						}

						// The percentage becomes a fraction before being combined; zero leaves the
						// result unchanged.
						taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
						if (taxaPromo.doubleValue() != 0) {
							if ("O".equals(tpvVO.asString("DESCPROM"))) {
								result = result.add(taxaPromo);
							} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
								if (taxaPromo.doubleValue() > result.doubleValue()) {
									result =  taxaPromo;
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

	private DynamicVO getProdutoDoItem(final DynamicVO itemNotaVO) throws Exception {
		if (itemNotaVO.asDymamicVO("Produto") == null) {
			return (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemNotaVO.asBigDecimal("CODPROD")});
		} else {
			return itemNotaVO.asDymamicVO("Produto");
		}
	}

	private DynamicVO getProdutoPaiMP() throws Exception {
		return codProdPaiMP == null ? null : (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
			new Object[]{codProdPaiMP});
	}

	/**
	 * Returns the amount discounts apply to: VLRTOT plus IPI (unless SOMARIPI N) and ST (unless
	 * SOMASUBST N), minus kit service totals; type-9 tables also subtract VLRREPRED. Example:
	 * total 100, IPI 10 and ST 5 give 115. A zero base falls back to quantity times price.
	 */
	private BigDecimal getValorTotalParaDesconto(final DynamicVO itemVO) throws Exception {
		final BigDecimal curTotServ;
		{
			BigDecimal tot = BigDecimal.ZERO;
			// Caso seja um produto PAI e processe perfil do produto PAI
			if (!paramConfKitInd
				&& paramEditMPSomaApenasKit
				&& "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0
				&& "D".equals(
				ComercialUtils.getInfoProdutoEmpresa(
					3,
					cabVO.asInt("CODEMP"),
					prodVO.asBigDecimalOrZero("CODPROD"))
			)) {
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					final NativeSql queSoma = new NativeSql(jdbc);
					queSoma.loadSql(this.getClass(), "queSoma.sql");
					queSoma.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					queSoma.setNamedParameter("SEQUENCIA", itemVO.asBigDecimalOrZero("SEQUENCIA"));
					final ResultSet queSomaRset = queSoma.executeQuery();
					if (queSomaRset.next()) {
						tot = BigDecimalUtil.getValueOrZero(queSomaRset.getBigDecimal("TOTSERVICO"));
					}
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
			curTotServ = tot;
		}
		final BigDecimal result;
		{
			BigDecimal tot = null;
			final BigDecimal vlrIPI;
			if (!"N".equals(topVO.asString("SOMARIPI"))) {
				vlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
			} else {
				vlrIPI = BigDecimal.ZERO;
			}
			if (paramCalcPercDescSemImpostos) {
				tot = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
			} else if ((paramTipoTabela == 9) && !ehCompra)// OS COM ORÇAMENTO
			{
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					add(itemVO.asBigDecimalOrZero("VLRSUBST")).
					subtract(curTotServ).
					subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
			} else if (!"N".equals(topVO.asString("SOMASUBST"))) {
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					add(itemVO.asBigDecimalOrZero("VLRSUBST")).
					subtract(curTotServ);
			} else {
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					subtract(curTotServ);
			}
			// Total zerado: usa quantidade x valor unitário
			if (tot.doubleValue() == 0) {
				tot = itemVO.asBigDecimalOrZero("QTDNEG").
					multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);
			}
			result = tot;
		}

		return result;
	}

	/**
	 * Reads every parameter once per instance; the casts assume each parameter holds a Boolean or
	 * BigDecimal.
	 */
	private void inicializaParametros() throws Exception {
		// Parâmetros do sistema(Extras)
		paramUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
		paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
		paramDigitarQtdXValorTranf = (Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia");
		paramPodeAlterarVlrLiq = (Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens");
		paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
		paramRepeteUltimoControle =
			(Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado");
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
		paramDistribuiDescontoConfirmacao =
			(Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");

		paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();

		paramUsaMaiorDescontoPromocional = (Boolean) MGECoreParameter.getParameter("mge.usar.maior.desconto.promocional");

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
		paramMatemUSOPRODMPVenda =
			MGECoreParameter.getParameterAsBoolean("com.tem.uso.prod.mat.prima.venda");

		paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
		paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
		paramEditMPSomaPreco = !paramEditMPSomaExt &&
			(Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
		paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter(
			"com.recalcula.preco.altera.tipneg")).intValue();
		paramPodeAlterarSemFin = (Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
		paramUsaSimulacaoFormasPagamento =
			(Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
		paramPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
		paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");

		paramUsaTabelaCompraPorCR =
			(Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado");
		paramUsaMultiplicadorDeValorSoEmVendas =
			MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");

		paramTemMpRequisicao =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao");
		paramTemMpTransferencia =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia");
		paramTemMpCompra =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra");
		paramTemMpVenda =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda");

		paramExcluiUtilizaControle =
			(Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle");

		// Dialect 0 counts as Oracle.
		ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		// Example: 6 cost decimals, no embedded ST and not Oracle give 4 price decimals; otherwise
		// cost decimals are used.
		paramDecPreco = paramDecCusto > 4 && !paramUsaSTEmbutidoPreco && !ehOracle ? 4 : paramDecCusto;

		paramUSATABALTERN = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa");

		// A missing EDITMPSOMPRECO row leaves summing only for kits off.
		try {
			DynamicVO paramSomaPrecoMPVO =
				(DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
			paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
		} catch (FinderException f) {
			//Parâmetro não existe.
		}

		usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();

		final int paramProdPorRef =
			((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
		// Reference-based product search is on for parameter values 1 and 2.
		usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1 || paramProdPorRef == 2);

		String paramTOPsCompraCustoFornecedor = StringUtils.getEmptyAsNull((String)
				MGECoreParameter.getParameter("com.tops.preco.fornecedor"));
		this.paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(paramTOPsCompraCustoFornecedor);
		paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");

		paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");

		paramInibirEventosSubtracaoStIpi =  MGECoreParameter.getParameterAsBoolean("com.inibir.eventos.subtracao.st.ipi");

		paramCalcVlrDescPurchaseWithTwoDecimals = MGECoreParameter.getParameterAsBoolean("com.calc.vlr.discount.purchase.with.two.decimals");

		mascarapercdesc =  MGECoreParameter.getParameter("com.mascara.perc.desc").toString();

		paramRemoveSTEmbutidoDesconto = MGECoreParameter.getParameterAsBoolean("mge.remove.st.embutido.desconto");
	}

	/**
	 * Replaces every per-note derived value. Purchases are TIPMOV C, O or E, sales P, V or D;
	 * messages and pending releases are cleared so they refer to this note only.
	 */
	private void inicializaVariaveis(DynamicVO vo) throws Exception {
		ehCFOForaEstado = null;
		cabVO = vo;
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		parcVO = cabVO.asDymamicVO("Parceiro");
		ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehTransf = "T".equals(topVO.asString("TIPMOV"));
		ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL")
				|| "A".equals(topVO.asString("BASENUMERACAO")) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao"));
		this.paramPodeAlterarSemFin = "P".equals(cabVO.asString("TIPMOV")) && this.paramPodeAlterarSemFin;
		ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
		calcPrecoICMS = paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda;
		descFOB = paramUsaDescontoFOB && ehVenda;
		usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;

		mensagens.clear();
		liberacoesSolicitadas.clear();
		
		usaTabelaPorFornecedorCR = ((ehCompra) && (paramUsaTabelaCompraPorCR) && "S".equals(parcVO.asString("USATABCRFORN")) && "S".equals(topVO.asString("VALTBCOMPCR")));
		usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));
		utilizaControleCustoParaPreco = paramControlaCustoPorControle && StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO")) != null && "R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO")) > -1;
	}

	/**
	 * IPI fields are locked for CALCICMS A, C or G, or when the product has no IPI for the
	 * movement's side.
	 */
	private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception {
		String topCALCICMS = topVO.asString("CALCICMS");
		return "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS)
				|| (ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) || (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA"));
	}

	private void limpaICMS(DynamicVO itemVO) {
		limpaICMS(itemVO, false);
	}

	/**
	 * Only runs when CALCICMS is not B: zeroes the ICMS and ST fields and nulls BASEICMS when a
	 * base existed, so the tax helper recomputes them; CODTRIB is cleared only when requested.
	 */
	private void limpaICMS(DynamicVO itemVO, boolean limparTributacao) {
		if (!"B".equals(topVO.asString("CALCICMS"))) {
			if ((itemVO.asDouble("BASEICMS") != 0) || (itemVO.asDouble("BASESUBSTIT") != 0) || (itemVO.asDouble("VLRSTEXTRANOTA") != 0)) {
				itemVO.setProperty("BASEICMS", null);
				if (limparTributacao) {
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

	/**
	 * Clears ICMS, IPI and, for CALCICMS D, ISS so the tax helper recomputes them, forcing a
	 * recalculation when the IPI base is nulled; locked IPI bases become 0 instead. The product is
	 * the kit parent, the current product or the item's product, in that order.
	 */
	public void limpaImpostos(DynamicVO itemVO) throws Exception {
		if (!"B".equals(topVO.asString("CALCICMS"))) {
			limpaICMS(itemVO,true);
			DynamicVO produtoVO = getProdutoPaiMP();
			if (produtoVO == null) {
				produtoVO = prodVO;
			}
            if(produtoVO == null){
                produtoVO = itemVO.asDymamicVO("Produto");
            }
			boolean ipiReadyOnly = ipiReadOnly(produtoVO);
			if ("C".equals(topVO.asString("CALCICMS"))) {
				itemVO.setProperty("BASEIPI", null);
				this.getImpostosHelpper().setForcarRecalculo(true);
			} else {
				if (ipiReadyOnly) {
					itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				} else {
					itemVO.setProperty("BASEIPI", null);
					this.getImpostosHelpper().setForcarRecalculo(true);
				}
			}
			itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
			itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			if ("D".equals(topVO.asString("CALCICMS"))) {
				itemVO.setProperty("BASEISS", null);
				itemVO.setProperty("ALIQISS", null);
				itemVO.setProperty("VLRISS", null);
			}
		}
	}

	private void posicionaProduto(BigDecimal codProd) throws Exception {
		prodVO = null;
		if (codProd != null) {
			prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		}
	}

	private void recalculaValorDesconto(DynamicVO itemVO) throws Exception {
		recalculaValorDesconto(itemVO, false);
	}

	/**
	 * Sets VLRDESC from PERCDESC over the discount base, rounded to 2 decimals (purchases: 2 or
	 * global price decimals). Example: 10% of 99.99 gives 10.00. When PERCDESC or quantity is zero
	 * but a positive VLRDESC exists, the percentage is derived from it instead; otherwise VLRDESC
	 * becomes 0.
	 */
	private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {

		BigDecimal curVlrDesc = BigDecimal.ZERO;
		if ((itemVO.asDouble("PERCDESC") != 0) && (itemVO.asDouble("QTDNEG") != 0)) {
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
			BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
			boolean isExplosaoLoteWMS = (Boolean) JapeSessionContext.getProperty("br.com.mgewms.processa.explosao.lote.recebimento",Boolean.FALSE);
			
				// The full-precision percentage takes precedence, except during WMS lot explosion.
				if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO") && isExplosaoLoteWMS == false) {
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}

			if (ehCompra) {
                int decimalsVlrDescPurchase = paramCalcVlrDescPurchaseWithTwoDecimals ? 2 : ComercialUtils.getDecimaisPrecoGlobal();
                curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), decimalsVlrDescPurchase);
			} else {
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), 2);
								
				// Per-unit rounding: 10.00 over 3 units with 2 decimals becomes 3.33 x 3 = 9.99.
				if (paramArredondaVlrDesc) {
					curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
				
				if(StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
					DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
					String valorPerDesc = dfFormat.format(percDesc);
					itemVO.setProperty("PERCDESC",BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
				}else{
					itemVO.setProperty("PERCDESC",BigDecimalUtil.getRounded(percDesc, 2));
				}
			}
		} else if (isCalcularPercentualDescontoItemComBaseValorDesconto(itemVO)) {
			// VLRDESC stays as typed and only the percentage is derived from it.
			curVlrDesc = itemVO.asBigDecimal("VLRDESC");
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);

			BigDecimal percDesc = (curVlrDesc.divide(vlrTotParaDesc, mathCtx)).multiply(BIGD_100);

			if (paramArredondaVlrDesc) {
				curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
			}

			if(StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
				DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
				String valorPerDesc = dfFormat.format(percDesc);
				itemVO.setProperty("PERCDESC",BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
			}else{
				itemVO.setProperty("PERCDESC",BigDecimalUtil.getRounded(percDesc, 2));
			}
		}

		itemVO.setProperty("VLRDESC", curVlrDesc);

	}

	/***
	 * Verificar se as condicoes abaixo sao verdadeiras: 
	 * 
	 * 1. Se o item nao estiver marcado com CALCULAVALORESCENTRAL = "S". 
	 * 2. Se o percentual de desconto do item for igual a zero. 
	 * 3. Se o desconto possuir algum valor, ou seja, valor de desconto maior que zero. 
	 * 4. Se a quantidade do item for maior que zero. 
	 * 5. Se o valor total do item para calcular o desconto for maior que zero. 
	 * 
	 * @param itemVO Item de nota.
	 * @return true se todas as condicoes acima atenderem, false se uma delas for negada.
	 * @throws Exception
	 */
	private boolean isCalcularPercentualDescontoItemComBaseValorDesconto(final DynamicVO itemVO) throws Exception {
		BigDecimal valorTotalDesconto = BigDecimalUtil.getValueOrZero(getValorTotalParaDesconto(itemVO));
		// @formatter:off

		return ((!itemVO.containsProperty("CALCULAVALORESCENTRAL") || !"S".equals(itemVO.getProperty("CALCULAVALORESCENTRAL"))) 
				&& itemVO.asDouble("PERCDESC") == 0
				&& itemVO.asDouble("VLRDESC") > 0
				&& itemVO.asDouble("QTDNEG") > 0
				&& valorTotalDesconto.doubleValue() > 0);

		// @formatter:on
	}

	/**
	 * Combines the promotional percentage (PERCDESCTGFDES) with the typed discount into PERCDESC.
	 * Example: base 100 with 10% gives 10.00, leaving 90; a typed 5% gives 4.50, so the total
	 * discount is 100 - (90 - 4.50) = 14.50 and PERCDESC 14.50. A typed value derives the typed
	 * percentage; the parameter decides which field is rewritten.
	 */
	private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal percDesc = BigDecimal.ZERO;
		curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100, mathCtx), 2);
		BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);
		BigDecimal curVlrDescDigitado = BigDecimal.ZERO;
		boolean prevPercent = MGECoreParameter.getParameterAsBoolean("com.prevalece.precentual.desconto.recalculo");
		if (prevPercent) {
			if (!alterandoPercentual && itemVO.getProperty("VLRDESCDIGITADO") != null) {
				if (vlrTotParaDesc.doubleValue() == 0) {
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					curVlrDescDigitado = BigDecimal.ZERO;
				} else {
					curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
					// During a quantity change the typed value counts per unit and is multiplied
					// by the quantity.
					if (itemVO.containsProperty("__ATUALIZANDO_QTDNEG")) {
						curVlrDescDigitado = curVlrDescDigitado.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
					}
					itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
				}
			}else {
				curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);
				itemVO.setProperty("VLRDESC", curVlrDescDigitado);
			}
		} else {
			if (!alterandoPercentual && itemVO.getProperty("VLRDESCDIGITADO") != null) {
				if (vlrTotParaDesc.doubleValue() == 0) {
					itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
					curVlrDescDigitado = BigDecimal.ZERO;
				} else {
					curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
					if (itemVO.containsProperty("__ATUALIZANDO_QTDNEG")) {
						curVlrDescDigitado = curVlrDescDigitado.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
					}
					itemVO.setProperty("PERCDESCDIGITADO", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
				}
			} else {
				curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);
				itemVO.setProperty("VLRDESCDIGITADO", curVlrDescDigitado);
			}
		}
		if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0.0) {
			if (paramArredondaVlrDesc && itemVO.asDouble("QTDNEG") != 0) {
				curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
			percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal, mathCtx),2);
			
			// The full-precision percentage is kept when the 2-decimal one differs, e.g. 14.505
			// versus 14.51.
			BigDecimal percDescPrecisaoMaxima = vlrTotParaDesc.multiply(BIGD_100, mathCtx).divide(vlrTotal, mathCtx);
			boolean temPerdaDePrecisao = percDescPrecisaoMaxima.compareTo(percDesc) != 0;
			if (temPerdaDePrecisao) {
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
			}
		} else {
			percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
		}
		itemVO.setProperty("PERCDESC", percDesc);
	}

	/**
	 * Recalcula o valor do desconto aplicando o perc. de desconto sobre o valor de custo.<br>
	 * <br>
	 * Critérios para cálculo do desconto de bonificação:<br>
	 * O cálculo do desconto é o total do item (VLRCUS * QTDNEG) multiplicado pelo perc. de desconto.
	 * 
	 * @param itemVO Item de nota.
	 * @throws Exception .
	 */
	private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception {
		// Example: VLRCUS 20 x 5 units = 100, and PERCDESCBONIF 3 gives VLRDESCBONIF 3.00.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("PERCDESCBONIF") == 0) || (vlrTot.doubleValue() == 0)) {
			itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
		} else {
			itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100, mathCtx), 2));
		}
	}

	/**
	 * Recalcula o percentual de desconto com base no VLRDESCBONIF (valor de desconto de bonificação). <br>
	 * Critérios para cálculo:<br>
	 * O percentual é o valor do desconto dividido pelo total do item (VLRCUS * QTDNEG) multiplicado por 100.
	 * 
	 * @param itemVO Item de nota.
	 * @throws Exception .
	 */
	private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception {
		// Example: VLRDESCBONIF 3.00 over 100 gives PERCDESCBONIF 3.00.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("VLRDESCBONIF") == 0) || (vlrTot.doubleValue() == 0)) {
			itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
		} else {
			itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
		}
	}

	/**
	 * Reinicializa o valor unitário do item sem recalcular o desconto.
	 * @param itemNotaVO
	 * @param nuNota
	 * @param calculaICMS
	 * @throws Exception
	 */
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
	 * Re-prices an item after a header change and rebuilds its totals, discount and taxes.
	 * Raw-material components are re-priced only when their price or cost is summed into a kit.
	 * Re-pricing happens only when the mode, launch type or sale settings ask for it, and only
	 * with a table number, a component price or the session's permission.
	 */
	private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao)
			throws Exception {
		DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO;
		BigDecimal nuNota = paramsReinicializacao.nuNota;
		boolean calculaICMS = paramsReinicializacao.calculaICMS;
		boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
		boolean alterandoPercDescFOB = "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoParceiro = "CODPARC".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoEmpresa = "CODEMP".equals(paramsReinicializacao.campoAlterado);
		boolean zerarST = paramsReinicializacao.zerarST;
		boolean somarMP = false;

		KitIndependenteHelper kitInd = null;
		boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
		DynamicVO produtoPaiVO = null;

		// Under independent kit configuration the kit decides whether components add to it; a
		// component without a parent counts as raw material only for USOPROD D.
		if (paramConfKitInd) {
			if (ehMateriaPrima) {
				produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
				if (produtoPaiVO != null) {
					kitInd = new KitIndependenteHelper(produtoPaiVO);
				} else {
					ehMateriaPrima = "D".equals(itemNotaVO.asString("USOPROD"));
				}
			} else {
				kitInd = new KitIndependenteHelper(itemNotaVO);
			}
			if (kitInd != null && kitInd.possuiConfiguracaoKit()) {
				somarMP = kitInd.isSomaCustoCompAoKit() || kitInd.isSomaPrecoCompAoKit();
			}
		} else {
			somarMP = paramEditMPSomaApenasKit || paramEditMPSomaCusto || paramEditMPSomaPreco || paramEditMPSomaExt;
		}

		if (!(ehMateriaPrima) || (somarMP)) {
			// Busca o preco se o usuario alterou o TipVenda ou se o produto eh
			// de lancamento Qtd
			BigDecimal precoComponente = null;

			if (paramRecalculaPrecoAlteraTipNeg == 1 || "Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA"))
					|| (ehVenda && (usaTabelaPorTOP || paramUsaDescontoFOB || paramUsaDescontoPorRegiaoFOB || paramUsaSimulacaoFormasPagamento || paramUsaPercDescFobVenda))) {

				boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");

				// Kit components that receive their price from the kit use the composition price.
				if (ehMateriaPrima && precoKit && paramConfKitInd && kitInd.possuiConfiguracaoKit() && kitInd.isRecebePrecoComponente()) {
					precoComponente = buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
				}

				if ( // Sem NUTAB, segue apenas com preco de componente ou quando a sessao
						// AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL permitir
						itemNotaVO.asBigDecimal("NUTAB") != null || (precoComponente != null && precoComponente.doubleValue() > 0) || JapeSession
								.getPropertyAsBoolean(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL,
								                      false)) {
					ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
					params.codProd = itemNotaVO.asBigDecimal("CODPROD");
					params.codVol = itemNotaVO.asString("CODVOL");
					params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
					params.controle = itemNotaVO.asString("CONTROLE");
					params.nuNota = nuNota;
					params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");
					params.fMP = ehMateriaPrima(itemNotaVO) && ((produtoPaiVO != null) || !paramConfKitInd);
					// The discount is cleared when the parameter says so, or when a partner change
					// meets a promotion, but only when recalculating and not for a FOB change.
					params.zerarDesconto = ((paramUsaZerarDescontoTipNeg) || ((alterandoParceiro) && (itemNotaVO.asBigDecimalOrZero("NUPROMOCAO").intValue() > 0))) && recalculaDesconto && !alterandoPercDescFOB;
					params.precoAbaComponentes = precoComponente;
					params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
					params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
					params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");

					if (params.zerarDesconto) {
						itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
						itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
						itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemNotaVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"),
						                                                     25);
					}

					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

					// Obtem o percentual maximo de desconto antes da atribuicao
					// (quando perde precisao aumenta ligeiramente o percentual).
					BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;

					if (recalculaDesconto &&
							itemNotaVO.asDouble("VLRTOT") > 0.0 &&
							itemNotaVO.asDouble("VLRDESC") != 0.0) {
						percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
					}

					itemNotaVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
					itemNotaVO.setProperty("CONTROLE", pui.getControle());
					itemNotaVO.setProperty("CODVOL", pui.getCodVol());
					itemNotaVO.setProperty("USOPROD", pui.getUsoProd());
					itemNotaVO.setProperty("CUSTO", pui.getCusto());
					itemNotaVO.setProperty("NUTAB", pui.getNuTab());
					itemNotaVO.setProperty("PRECOBASE", pui.getPrecoBase());
					itemNotaVO.setProperty("VLRCUS", pui.getVlrCus());

					// Aplica o PercDescPrecisaoMaxima.
					if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
						boolean temPerdaDePrecisao = true;

						if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("PERCDESC") != 0.0) {
							BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").
									multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).
									divide(BIGD_100, mathCtx);
							temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).
									compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;
						}

						if (temPerdaDePrecisao) {
							// The full-precision percentage is kept only when the new price keeps
							// the same discount percentage.
							if (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue()) {
								itemNotaVO.setAceptTransientProperties(true);
								itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
							}
						}
					}

					// The discount is recalculated whenever the new percentage differs, or equals
					// a nonzero one; only two zero percentages skip it.
					if (itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(pui.getPercDesc()) != 0 ||
							itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(pui.getPercDesc()) == 0 &&
									pui.getPercDesc().compareTo(BigDecimal.ZERO) != 0) {
						recalculaDesconto = true;
					}

					if (recalculaDesconto && (paramUsaZerarDescontoTipNeg || (BigDecimal.ZERO.compareTo(pui.getPercDesc()) != 0))) {
						itemNotaVO.setProperty("PERCDESC", pui.getPercDesc());
					}

					itemNotaVO.setProperty("VLRUNIT", pui.getVlrUnit());
					itemNotaVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
					itemNotaVO.setProperty("VLRUNITMOE", pui.getVlrUnitMoeda());

					// Dynamic-price fields are copied only onto properties the item has.
					if (params.camposDinamicos != null) {
						Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
						Map.Entry<String, Object> entry;
						String fieldName;
						Object fieldValue;

						while (it.hasNext()) {
							entry = it.next();
							fieldName = entry.getKey();
							fieldValue = entry.getValue();

							if (itemNotaVO.containsProperty(fieldName)) {
								itemNotaVO.setProperty(fieldName, fieldValue);
							}
						}
					}

					// atualiza o custo/preco do KIT
					if (!(ehMateriaPrima) && somarMP && paramConfKitInd && kitInd.possuiConfiguracaoKit()) {
						kitInd.setModoContextual(true);

						if (kitInd.isSomaCustoCompAoKit()) {
							kitInd.somarCustoCompAoKit();
						}
						if (kitInd.isSomaPrecoCompAoKit()) {
							kitInd.somarPrecoCompAoKit();
						}
					}

					// Type 7 sales that use table prices (USARPRECOCUSTO P or D) require a table,
					// i.e. a seller enabled for the negotiation type.
					if (paramTipoTabela == 7 && ehVenda && "P-D".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
						if (itemNotaVO.getProperty("NUTAB") == null) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02012", new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação."));
						}
					}

					double vlrCus = itemNotaVO.asDouble("VLRCUS");

					// Bonification lowers the unit price by the per-unit bonus. Example: VLRCUS
					// 10, bonus 6 over 3 units and DECVLR 2 give 8.00. A typed price different
					// from VLRCUS is rejected.
					if (paramUsaDescontoBonificacao && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0) && (vlrCus > 0.0)) {
						// Bonificação não deve ser compatível com alteração de preço
						if (itemNotaVO.asDouble("VLRUNIT") != vlrCus) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02013", new IllegalStateException("Bonificação é incompatível com digitação de preço."));
						}
						itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - BigDecimalUtil.getRoundedDouble((itemNotaVO.asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG")),
								prodVO.asInt("DECVLR"))));
					}

					boolean isUnidadeAlternativa = !StringUtils.safelyEquals(prodVO.asString("CODVOL"), itemNotaVO.asString("CODVOL"));

					/*
					 * Alterando parceiro/empresa com volume alternativo, aplica o multiplicador
					 * de valor do volume ao custo e ao preço unitário do item.
					 */
					if (isUnidadeAlternativa && (alterandoParceiro || alterandoEmpresa) &&
							((paramTipoTabela == 9) || (paramTipoTabela == 4))) {
						DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

						boolean volumeAlternativo = isUnidadeAlternativa && (volAltVO != null);

						if (volumeAlternativo && (volAltVO.asDouble("MULTIPVLR") != 1.0)) {
							itemNotaVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemNotaVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
							                                                           getCasasDecimais(volumeAlternativo)));
							itemNotaVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemNotaVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
							                                                            getCasasDecimais(volumeAlternativo)));
						}
					}

					// transforma todos os valores já calculados para a
					// unidade alternativa.
					if (isUnidadeAlternativa) {
						UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
					}

					calcularValorTotal(recalculaDesconto, itemNotaVO, false, isUnidadeAlternativa);

					// volta a manter todos os valores já calculados na
					// unidade padrão do produto
					if (isUnidadeAlternativa) {
						UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemNotaVO);
					}

					getImpostosHelpper().zerarICMS(itemNotaVO);

					if (zerarST) {
						getImpostosHelpper().zerarST((ItemNotaVO) itemNotaVO.wrapInterface(ItemNotaVO.class));
					}

					if (calculaICMS) {
						getImpostosHelpper().calcularImpostosItem((ItemNotaVO) itemNotaVO.wrapInterface(ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
					}

					// Kits whose price is not summed from components spread their values over them
					// instead.
					if (!(ehMateriaPrima) && !somarMP) {
						if ((kitInd != null) && kitInd.possuiConfiguracaoKit()) {
							kitInd.distribuirKitAosComp();
						} else {
							SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
							suporteKit.ratearKit();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the composition price for the component's local and control, or null when no
	 * composition row matches.
	 */
	private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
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
	 * Raw material means USOPROD D or M on a movement whose raw-material parameter is on; without
	 * kit support it is always false.
	 */
	private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
		if (!paramSuporteKitSW && !paramConfKitInd) {
			return false;
		}

		boolean temMp = false;
		if ("J-Q-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpRequisicao;
		} else if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpTransferencia;
		} else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpCompra;
		} else if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpVenda || paramConfKitInd || paramMatemUSOPRODMPVenda;
		}
		boolean ehMP = false;
		if (temMp && Arrays.asList("D", "M").contains(StringUtils.getNullAsEmpty(itemVO.asString("USOPROD")))) {
			ehMP = true;
		}
		return ehMP;
	}

	/**
	 * Alternate units use the alternate decimals, purchases the cost decimals, otherwise the
	 * product's DECVLR, or 2 without a product.
	 */
	private int getCasasDecimais(boolean volumeAlternativo) throws Exception {
		if (volumeAlternativo) {
			return paramDecVlrVolAlt;
		}

		if (ehCompra) {
			return paramDecCusto;
		} else if (prodVO != null) {
			return prodVO.asInt("DECVLR");
		} else {
			return 2;
		}
	}

	/**
	 * Input for reinicializaVlrUnit; campoAlterado distinguishes FOB, partner and company changes,
	 * and zerarST clears ST before tax calculation.
	 */
	private static class ParamsReinicializacaoProduto {

		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS;
		private boolean recalculaDesconto;
		private String campoAlterado;
		private boolean zerarST;

		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado, boolean zerarST) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
			this.zerarST = zerarST;
		}

		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
		}

		public ParamsReinicializacaoProduto() {
		}
	}

    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia)
            throws Exception {
        return getLocal(codLocalOrigItem, codLocalOrigemItemAnterior, codProd, cabVO, verificacoesBasicasItem, sequencia, false);
    }

    /**
     * Fills a zero local through a chain, stopping at the first nonzero: product-company default,
     * company default, repeated last local, partner default (suggested by the TOP), XML import
     * local, product default, user parameter, then the lowest local with stock. For purchases the
     * partner's default replaces even a chosen local.
     */
    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia, boolean verificaImportacaoXML) throws Exception {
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
        if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
            if (verificacoesBasicasItem) {
                codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
            } else {
                codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
            }
        }
        if ("S".equals(topVO.asString("SUGERELOCALPARC"))) {
            BigDecimal codParc = BigDecimal.ZERO;
            if (ehVenda && codLocalOrigItem.intValue() == 0) {
                codParc = cabVO.asBigDecimalOrZero("CODPARCREMETENTE");
            } else if (ehCompra) {
                codParc = cabVO.asBigDecimalOrZero("CODPARC");
            }
            if (codParc.intValue() > 0) {
                DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
                if (parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO").compareTo(BigDecimal.ZERO) > 0) {
                    codLocalOrigItem = parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO");
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0 && verificaImportacaoXML) {
            codLocalOrigItem = topVO.asBigDecimalOrZero("CODLOCALIMPXML");
        }
        if (codLocalOrigItem.intValue() == 0) {
            DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
            codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
        }
        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
        }  
        if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque")) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
        }
        return BigDecimalUtil.getValueOrZero(codLocalOrigItem);
    }

    /**
     * Sets the item unit: the purchase unit when it has an alternate entry, else the standard
     * unit. For sales with a configured procedure the procedure's result replaces it after
     * validation, and any failure is rethrown with the procedure name.
     */
    private void inicializaCodVol(ComercialUtils.PrecoUnitarioInfo pui, final ParamsInicializacaoProduto params) throws Exception {
        String nomeProcedure;
        JdbcWrapper jdbc;
        br.com.meldaria.jape.util.ProcedureCaller caller;
        String codVol;
        DynamicVO uniAltCompraVO = null;
        if (ehCompra && (StringUtils.getEmptyAsNull(this.prodVO.asString("CODVOLCOMPRA")) != null)) {
            uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(this.prodVO.asBigDecimal("CODPROD"), this.prodVO.asString("CODVOLCOMPRA"), params.controle, false);
        }   
        if (ehCompra && uniAltCompraVO != null) {
            pui.setCodVol(this.prodVO.asString("CODVOLCOMPRA"));
        } else {
            pui.setCodVol(this.prodVO.asString("CODVOL"));
        }
        nomeProcedure = ehVenda ? StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.nome.procedure.para.definicao.unidade")) : null;
        if (nomeProcedure != null) {
            jdbc = null;
            try {
                jdbc = this.dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                // Inicializar o controle.
                String controle = params.controle;
                final String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODPROD"));
                if ("N".equals(tipoControleEstoque)) {
                    controle = " ";
                } else if (pui.getControle() == null && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(tipoControleEstoque)) {
                    controle = ComercialUtils.getUltimoControleNota(params.nuNota);
                }
                // iniciar convocação da procedure para definição da Unidade.
                caller = new br.com.meldaria.jape.util.ProcedureCaller(nomeProcedure);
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
                caller.addDBInputParameter("S", "CENTRAL", (params.chamadoPelaTela ? "S" : "N"));
                caller.addInputParameter(caller.getExecutionID());

                // Passar dados de retorno.
                caller.addOutputParameter(Types.VARCHAR, "result");
                // Executar a procedure.
                caller.execute(jdbc.getConnection());
                // Recuperar o resultado da procedure.
                codVol = caller.resultAsString("result");
                if (codVol != null) {
                    pui.setCodVol(codVol);
                    // Realizar as validações de integridade.
                    ComercialUtils.validarVolumeProduto(jdbc, prodVO.asBigDecimalOrZero("CODPROD"), codVol, controle);
                }
            } catch (Exception ex) {
                // Estruturar mensagem da exceção.
                StringBuilder msg = new StringBuilder();

                msg.append("Falha na inicialização da 'Unidade' pela procedure: ").append(nomeProcedure);
                if (ex.getMessage() != null) {
                    msg.append(" Erro: ").append(ex.getMessage());
                }

                // Registrar a exceção em log.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02014", new Exception(msg.toString()));
            } finally {
                // Fechar recurso.
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        BigDecimal codLocalPad = BigDecimal.ZERO;
        try {
            DynamicVO pemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codProd) });
            codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
        } catch (FinderException finderException) {}
        return codLocalPad;
    }

    /**
     * With a sequence, the company comes from that item; a missing item or company leaves local 0.
     */
    private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
        BigDecimal codLocalPad = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
        if (sequencia != null) {
            try {
                DynamicVO itemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), sequencia});
                codEmp = itemVO.asBigDecimalOrZero("CODEMP");
            } catch(FinderException e) {
            }
        } else {
            codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        }
        try {
            DynamicVO empVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
            codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
        } catch (FinderException e) {
        }
        return codLocalPad;
    }

    /**
     * Applies the per-unit bonus to the price and recomputes the total without touching the
     * discount; F and B uses are left unchanged.
     */
    public void calularBonificacao(DynamicVO itemVO) throws Exception {
        if (this.usaDescontoBonificacao && ("F-B".indexOf(itemVO.asString("USOPROD")) == -1)) {
            itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF") / itemVO.asDouble("QTDNEG"), itemVO.asDymamicVO("Produto").asInt("DECVLR"))));
            calcularValorTotal(false, itemVO);
        }
    }

    private boolean informarDimensoes() {
        return (prodVO != null) ? prodVO.asBoolean("DIMENSOES"): false;
    }

    /**
     * Replaces the unit price with the dynamic price for one unit at the requested dynamic
     * quantity; currency operations go through the currency conversion, and the extra fields are
     * handed back through params.camposDinamicos.
     */
    private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params) throws Exception {
        if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
            if (calculoPrecoDinamico == null) {
                calculoPrecoDinamico = new CalculoPrecoDinamico();
            }

            CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
            param.setCabVO(this.cabVO);
            param.setCodProd(pui.getCodProd());
            param.setControle(pui.getControle());
            // Preço calculado por unidade.
            param.setQtdNeg(BigDecimal.ONE);
            param.setVlrTot(pui.getVlrUnit());
            param.setVlrUnit(pui.getVlrUnit());
            param.setVlrUnitMoe(pui.getVlrUnitMoeda());
            param.setVlrTotMoe(pui.getVlrUnitMoeda());
            param.setSequencia(params.seqNota);
            param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));
            param.setCodLocalOrig(params.codLocal);
            param.setCodVol(pui.getCodVol());

            CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

            BigDecimal vlrUnit = result.getPrecoDinamico();
            // Operação em outra moeda: o valor unitário é convertido a partir do valor na moeda.
            if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                pui.setVlrUnitMoeda(vlrUnit);
                atualizaValorUnitario(vlrUnit, pui);
            } else {
                pui.setVlrUnit(vlrUnit);
            }
            params.camposDinamicos = result.getCamposPorValor();
        }
    }

    /**
     * Re-prices an item through dynamic pricing when its quantity or discount changes. Cost-based
     * and contract prices are kept. The base price is read with buscarApenasPreco, the dynamic
     * price plus negotiation interest is applied, and the item is updated only when the result
     * differs from its VLRCUS. The flex base price and alternate-unit conversion are then redone.
     */
    private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo) throws Exception {
        
        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");
        boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;

        if ((!usaTabelaEspecial() && buscarCusto) ||
             usaVlrMoedaContratoComoValorUnitario()) {
            return;
        }

        if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
            if (calculoPrecoDinamico == null) {
                calculoPrecoDinamico = new CalculoPrecoDinamico();
            }

            ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
            
            params.codProd = itemVO.asBigDecimal("CODPROD");
            params.codVol = itemVO.asString("CODVOL");
            params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
            params.controle = itemVO.asString("CONTROLE");
            params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
            params.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");
            params.buscarApenasPreco = true;
            
            ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

            CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
            param.setCabVO(this.cabVO);
            param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
            // Assumindo que preco é definido por UN, e não pela quantidade do item.
            param.setQtdNeg(BigDecimal.ONE);
            param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
            param.setVlrTot(pui.getVlrUnit());
            param.setVlrUnit(pui.getVlrUnit());
            param.setVlrUnitMoe(pui.getVlrUnitMoeda());
            param.setVlrTotMoe(pui.getVlrUnitMoeda());
            param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
            param.setControle(itemVO.asString("CONTROLE"));
            param.setCodVol(itemVO.asString("CODVOL"));
            param.setCodLocalOrig(itemVO.asBigDecimalOrZero("CODLOCALORIG"));
            
            CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

            BigDecimal vlrUnitDin = result.getPrecoDinamico();
            vlrUnitDin = BigDecimalUtil.getRounded(vlrUnitDin, prodVO.asInt("DECVLR"));
            // Operação em outra moeda: o valor unitário é convertido a partir do valor na moeda.
            if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                pui.setVlrUnitMoeda(vlrUnitDin);
                atualizaValorUnitario(vlrUnitDin, pui);
            } else {
                pui.setVlrUnit(vlrUnitDin);
            }
            // A zero VLRCUS takes the new price, so the comparison below has a reference.
            pui.setVlrCus(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(pui.getVlrCus())) == 0 ? pui.getVlrUnit() : pui.getVlrCus());
            pui.setPercDesc(BigDecimal.ZERO);
            ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
            pui.setVlrCus(pui.getVlrUnit());
            if (pui.getVlrCus().compareTo(itemVO.asBigDecimalOrZero("VLRCUS")) == 0) {
                return;
            }
            
            itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                       
            if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0d) {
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
                        
            if (paramPrecoUnidAlt) {
                refazerVlrUnit = false;
                if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1d) {
                    itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                    itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));           
                    calcularValorTotal(true, itemVO, false, volumeAlternativo);  
                }
            } else {
                // Se não trabalhar pela configuração de dimensões, o valor unitário é refeito
                if (!informarDimensoes()) {
                    refazerVlrUnit = true;
                }
            }

            if  (refazerVlrUnit && itemVO.asDouble("VLRUNIT") != 0) {
				    if (volumeAlternativo) {
                        if (volAltVO.asDouble("MULTIPVLR") != 1d) {
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                            itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
                            itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        }
                    } else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0) {
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(
                                BigDecimalUtil.getRounded(
                                    itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE"))
                                    .divide(BIGD_100, mathCtx), 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else if (!CalculoFlexDinamico.isCalcularPrecoBaseFlex()){
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }   
                    }
            }
            
            if (volumeAlternativo && 
                itemVO.containsProperty("CALCULAVALORESCENTRAL") &&
                itemVO.asBoolean("CALCULAVALORESCENTRAL")) {

                BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
                itemVO.setProperty("VLRUNIT", vlrUnit);
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                 itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            } 
        }
    }

	/**
	 * Compares the item's unit price with its origin order's (unit or net, per TOP and parameter).
	 * Differences that round to zero clear pending event-68 requests. The TOP tolerance and
	 * direction rules, then the user's limit, may accept the difference; otherwise a release is
	 * requested through the rule context.
	 */
	public static void validarVariacaoVlrUnit(EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsNotaOrigem = null;
		Boolean simulaConfirmacao = false;
		
		Boolean paramSolicitaLibEnvioRecebWMS = MGECoreParameter.getParameterAsBoolean("mge.comercial.sempre.solicita.lib.envio.receb.wms");
		Boolean isFromWMS = JapeSession.getPropertyAsBoolean("mgewms.recebimento.mercadoria.lote", false);
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			
			String campoOrigem = "VLRUNIT";
			String campoDestino = "VLRUNIT";
			
			if (paramSolicitaLibEnvioRecebWMS) {
				simulaConfirmacao = JapeSession.getPropertyAsBoolean("Wms.simula.confirmacao.nota", false);
			}
			
			if (!"L".equals(topVO.asString("CONFVLREVENT68"))) {
				VariacaoPrecoUtil.CampoVariacaoPreco vp = VariacaoPrecoUtil.buildVariacaoPreco();
				if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM) {
					StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
							buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(),
							true);
					campoOrigem = "VLRUNITLIQ";
				} else if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM_DESTINO) {
					StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
							buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(),
							true);
					campoOrigem = "VLRUNITLIQ";
					campoDestino = vp.getCampoDestino();
				}
			} else {
				// Preço líquido.
				campoOrigem = "VLRUNITLIQ";
				StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
						buildExpressaoOrigem(dwfEntityFacade, jdbc, campoOrigem), queNotaOrigem.getSqlBuf(), true);
			}
			
			rsNotaOrigem = queNotaOrigem.executeQuery();
			if (!rsNotaOrigem.next()) {
				return;
			}
			
			BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal(campoOrigem);
			BigDecimal vlrDescontoUnitario = BigDecimal.ZERO;
			if ("L".equals(topVO.asString("CONFVLREVENT68")) && itemVO.asBigDecimal("VLRDESC").compareTo(BigDecimal.ZERO) > 0) {
				vlrDescontoUnitario = BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX), 2);
			}
			// Differences are taken at 9 decimals for limits and at 2 for the zero test. Example:
			// 10.30 against 10.00 gives 0.30.
			BigDecimal diferencaVlrUnitReal = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(vlrDescontoUnitario).subtract(valorUnitOrigem), 9);
			BigDecimal diferencaVlrUnitArred = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(vlrDescontoUnitario).subtract(valorUnitOrigem), 2);
			
			// Se a diferença do valor unitário for zero, remove as solicitações não liberadas e sai.
			if (diferencaVlrUnitArred.compareTo(BigDecimal.ZERO) == 0) {
				LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
				return;
			}
			
			BigDecimal percVarVlrUnit = BigDecimal.ZERO;
			MathContext math = BigDecimalUtil.MATH_CTX;
			
			/*
			 * Se o percentual de tolerância for maior que zero, vamos converter a diferença para percentual e verificar se pode liberar a nota pois é menor que a tolerância
			 * configurada na TOP. Se não estiver dentro da tolerância, ou a tolerância for zero, vamos continuar apresentando a mensagem.
			 */
			if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
				// Example: origin 10.00 and difference 0.30 give 3%, within a 5% tolerance; a zero
				// origin counts as 100%.
				if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
					percVarVlrUnit = diferencaVlrUnitReal.divide(valorUnitOrigem, math)
							.multiply(BigDecimalUtil.CEM_VALUE, math);
				} else {
					percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
				}
				
				if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs()
						.compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
					return;
				}
				
				Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
				int validaMaior = 1;
				int validaMenor = 2;
				// Direction mode 1 accepts decreases and mode 2 accepts increases; only the other
				// direction goes on to the limit check.
				if ((percVarVlrUnit.signum() == -1 && validaDiferencaPara == validaMaior)
						|| (percVarVlrUnit.signum() == 1 && validaDiferencaPara == validaMenor)) {
					return;
				}
			}
			
			diferencaVlrUnitReal = diferencaVlrUnitReal.abs();
			diferencaVlrUnitArred = diferencaVlrUnitArred.abs();
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			String tipoEvento = "V"; // Por padrão o tipo do evento é por valor.
			BigDecimal valorLimite = BigDecimal.ZERO;
			try {
				// Busca o limite de liberação do usuário.
				// Retorna o limite de variação do preço (TIPOEVENTO e LIMITE).
				DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao",
						new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68L) });
				tipoEvento = limiteVO.asString("TIPOEVENTO");
				valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
			} catch (FinderException e) {
				// Nota: Somente não encontrará o acesso para permitir a variação do preço.
			}
			
			// Percentage limits become amounts. Example: 2% of 10.00 allows 0.20.
			if ("P".equals(tipoEvento)) {
				// A variação permitida para o usuário, está com tipo Percentual.
				valorLimite = BigDecimalUtil.getRounded(valorLimite
						.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			}
			// Verifica se o limite de alçada do evento é suficiente para a variação do
			// preço ou o limite de alçada é zero.
			if (valorLimite.compareTo(BigDecimal.ZERO) != 0 && valorLimite.compareTo(diferencaVlrUnitReal) > -1 && !simulaConfirmacao) {
				// O usuário tem alçada para o evento e o valor limite para a liberação é
				// suficiente então não faz nada.
				return;
			}
			// A variação é superior ao valor limite para liberação.

			if (!simulaConfirmacao && paramSolicitaLibEnvioRecebWMS && isFromWMS) {
				return;
			}
						
			StringBuffer mensagemObs = new StringBuffer();
			mensagemObs.append("Houve divergência no valor unitário do produto: \n");
			mensagemObs.append("Ped. orig. " + rsNotaOrigem.getBigDecimal("NUNOTAORIG"));
			mensagemObs.append(" Prod. " + itemVO.asBigDecimalOrZero("CODPROD"));
			mensagemObs.append(" - " + itemVO.asString("Produto.DESCRPROD"));
			if (!StringUtils.isEmpty(itemVO.asString("Produto.COMPLDESC")))
				mensagemObs.append(" - " + itemVO.asString("Produto.COMPLDESC"));

			mensagemObs.append(", \nVariação de ");

			if ("P".equals(tipoEvento))
				mensagemObs.append(percVarVlrUnit + "%");
			else
				mensagemObs.append("R$ " + BigDecimalUtil.formatCurrency(diferencaVlrUnitReal, 2));

			mensagemObs.append(" (Nota: ").append("R$").append(BigDecimalUtil.formatCurrency(itemVO.asBigDecimal("VLRUNITLIQ"), 2))
					.append(" / ").append(" Pedido:").append("R$").append(BigDecimalUtil.formatCurrency(valorUnitOrigem, 2)).append(")");

			// Valor limite para liberação, pela tolerância percentual da TOP.
			BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"))
					.divide(BigDecimalUtil.CEM_VALUE, math);
			
			LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
			ls.setVlrLimite(vlrLimiteLiberacao);
			ls.setVlrAtual(diferencaVlrUnitArred);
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
			
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Carries the note, origin note, origin sequence and quantity change used to find and adjust
	 * kit component rows.
	 */
	private class InfoAlteracaoVar {
		
		private BigDecimal nuNota = BigDecimal.ZERO;
		private BigDecimal sequenciaOrig = BigDecimal.ZERO;;
		private BigDecimal nuNotaOrig = BigDecimal.ZERO;;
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
    * Applies product-group quantity discounts: the query sums the note's quantity per discount
    * group and selects the matching tier. Example with tiers 10 and 20: quantity 15 or 25 selects
    * 20. Each matched item gets a new price, promotion and total, validated unless confirming, and
    * ICMS is then recalculated for the note. Without any match it throws, except when confirming
    * or from the web POS.
    */
   public void calcularDescQtdeGrupoProd(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
      JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
      boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
      JdbcWrapper jdbcWrapper = null;
      boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
      NativeSql sql = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         sql = new NativeSql(jdbcWrapper);
         sql.appendSql("SELECT ITE.SEQUENCIA, DPQ.PERCDESC, DPQ.TIPDESC, GDP.NUPROMOCAO, GDP.QTDITE,GDP.DTINICIAL, GDP.CODPROD, GDP.CODPARC, GDP.CODVEND, GDP.GRUPODESCPARC, GDP.GRUPODESCVEND, GDP.CODEMP, GDP.CODLOCAL, GDP.CODVOL ");
         sql.appendSql("\t\tFROM TGFDPQ DPQ ");
         sql.appendSql("\t\t\t\t\t   , TGFITE ITE ");
         sql.appendSql("\t\t\t\t\t   , TGFPRO PRO ");
         sql.appendSql("\t\t   , (SELECT PRO.GRUPODESCPROD, DES.NUPROMOCAO, SUM(ITE.QTDNEG) AS QTDITE,DES.DTINICIAL, DES.CODPROD, DES.CODPARC, DES.CODVEND, DES.GRUPODESCPARC, DES.GRUPODESCVEND, DES.CODEMP, DES.CODLOCAL, DES.CODVOL ");
         sql.appendSql("\t\t      FROM TGFPRO PRO ");
         sql.appendSql("\t\t\t\t\t         , TGFITE ITE ");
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
         sql.appendSql("GROUP BY PRO.GRUPODESCPROD, DES.NUPROMOCAO, DES.DTINICIAL, DES.CODPROD, DES.CODPARC, DES.CODVEND, DES.GRUPODESCPARC, DES.GRUPODESCVEND, DES.CODEMP, DES.CODLOCAL, DES.CODVOL) GDP ");
         sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
         sql.appendSql("AND PRO.CODPROD = ITE.CODPROD ");
         sql.appendSql("AND PRO.GRUPODESCPROD = GDP.GRUPODESCPROD ");
         sql.appendSql("AND DPQ.NUPROMOCAO = GDP.NUPROMOCAO ");
         sql.appendSql("AND (DPQ.QTDE = nullValue((SELECT MIN(M.QTDE) ");
         sql.appendSql("FROM TGFDPQ M ");
         sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
         sql.appendSql("AND M.QTDE >= GDP.QTDITE), 0) OR ");
         sql.appendSql("DPQ.QTDE = nullValue((SELECT MAX(M.QTDE) AS QTDE ");
         sql.appendSql("FROM TGFDPQ M ");
         sql.appendSql("WHERE M.NUPROMOCAO = GDP.NUPROMOCAO ");
         sql.appendSql("AND NOT EXISTS(SELECT 1 FROM TGFDPQ P WHERE P.NUPROMOCAO = GDP.NUPROMOCAO AND P.QTDE > GDP.QTDITE)), 0) ");
         sql.appendSql(")");
         if (isFromPDVWeb) {
            sql.appendSql(" ORDER BY NUPROMOCAO ");
         } else {
            sql.appendSql(" ORDER BY ITE.SEQUENCIA, GDP.DTINICIAL, GDP.CODPROD DESC, GDP.CODPARC DESC, GDP.CODVEND DESC, GDP.GRUPODESCPARC DESC, GDP.GRUPODESCVEND DESC, GDP.CODEMP DESC, GDP.CODLOCAL DESC, nullValue(GDP.CODVOL, ' ') DESC, GDP.NUPROMOCAO");
         }

         sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
         ResultSet rset = sql.executeQuery();
         BigDecimal precoBase = BigDecimalUtil.ZERO_VALUE;
         BigDecimal vlrunit = BigDecimalUtil.ZERO_VALUE;
         boolean temDescontoQtde = false;
         BigDecimal numPromo = BigDecimalUtil.ZERO_VALUE;

         while(rset.next()) {
            numPromo = rset.getBigDecimal("NUPROMOCAO");
            if (!BigDecimal.ZERO.equals(numPromo)) {
               temDescontoQtde = true;
               PersistentLocalEntity itemNotaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), rset.getBigDecimal("SEQUENCIA")});
               DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
               LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 25);
               this.posicionaProduto(itemVO.asBigDecimal("CODPROD"));
               // TIPDESC P takes a percentage off VLRCUS; otherwise the PERCDESC column holds the
               // price.
               if ("P".equals(rset.getString("TIPDESC"))) {
                  precoBase = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx))), this.prodVO.asInt("DECVLR"));
               } else {
                  precoBase = rset.getBigDecimal("PERCDESC");
               }

               // When the base price changes, the current price is first brought back to table
               // level by dividing by the old base/table ratio, then discounted again.
               if (itemVO.asBigDecimal("PRECOBASE") != null && precoBase.doubleValue() != itemVO.asBigDecimal("PRECOBASE").doubleValue()) {
                  vlrunit = BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.safetyDivision(itemVO.asBigDecimal("PRECOBASE"), itemVO.asBigDecimal("VLRCUS"), mathCtx), mathCtx);
                  if ("P".equals(rset.getString("TIPDESC"))) {
                     itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrunit.multiply(BigDecimal.ONE.subtract(rset.getBigDecimal("PERCDESC").divide(BIGD_100, mathCtx))), this.prodVO.asInt("DECVLR")));
                  } else {
                     itemVO.setProperty("VLRUNIT", precoBase);
                  }
               } else {
                  itemVO.setProperty("VLRUNIT", precoBase);
               }

               itemVO.setProperty("PRECOBASE", precoBase);
               itemVO.setProperty("NUPROMOCAO", rset.getBigDecimal("NUPROMOCAO"));
               itemVO.setProperty("VLRTOT", this.getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), this.prodVO.asInt("DECVLR"))));
               itemNotaEntity.setValueObject((EntityVO)itemVO);
               if (!confirmando) {
                  CalculoDescontoInfo descItem = this.calculaDesconto(itemVO, false);
                  this.validaDescontoMensagens(descItem, itemVO);
               }
            }
         }

         if (rset != null) {
            rset.close();
         }

         if (!temDescontoQtde && !confirmando && !isFromPDVWeb) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02015", new Exception("Não existe desconto promocional de Grupo de Desconto do Produto definido para os produtos da nota."));
         }

         if (temDescontoQtde) {
            ImpostosHelpper helper = new ImpostosHelpper();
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
    * Rounds VLRDESC (global price decimals on purchases, 2 decimals when configured, else the
    * price decimals) and recomputes PERCDESC from it; a zero base leaves the percentage unchanged.
    */
   private void ajustarCasasDecimaisDesconto(final DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
      if (this.ehCompra) {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
      } else if (this.paramArredondaDesconto2CasasDecimais) {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
      } else {
         itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), this.getCasasDecimais(volumeAlternativo)));
      }

      BigDecimal totalParaDesc = this.getValorTotalParaDesconto(itemVO);
      if (totalParaDesc.doubleValue() != 0.0) {
         BigDecimal percDesc = itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100);
         // recalculated percentage follows the configured mask when there is one
         if (StringUtils.getEmptyAsNull(this.mascarapercdesc) != null) {
            DecimalFormat dfFormat = new DecimalFormat(this.mascarapercdesc);
            String valorPerDesc = dfFormat.format(percDesc);
            itemVO.setProperty("PERCDESC", BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
         } else {
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDesc, 2));
         }
      }

   }

   /**
    * Builds the SELECT fragment that exposes the chosen item field as VLRUNITLIQ, using the
    * field's expression when it has one with table references rewritten to ITE; an unknown field
    * raises an error naming CAMPRECLIQEVT68.
    */
   private static String buildExpressaoOrigem(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String nomeCampoOrigem) throws Exception {
      EntityDAO dao = DataDictionaryUtils.getDao("ItemNota", dwfEntityFacade);
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider().getAllFieldsByName().get(nomeCampoOrigem);
      if (epd == null) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02016", new Exception("Campo " + nomeCampoOrigem + " definido no parâmetro CAMPRECLIQEVT68 não existe."));
      } else {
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

   /**
    * Adds negotiation interest to a promotional price only when interest is applied after
    * promotions; the result is rounded to the product's price decimals.
    */
   private BigDecimal aplicaJuroDescontoTipoNegociacao(DynamicVO itemVO, BigDecimal vlrUnit) throws Exception {
      boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
      if (aplicarTxJurosAposDescontoPromocional && this.tpvVO != null && this.prodVO != null && BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != (double)0.0F) {
         ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimalOrZero("CODPROD"));
         pui.setVlrUnit(vlrUnit);
         pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC"));
         ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
         vlrUnit = BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR"));
      }

      return vlrUnit;
   }

   public void setDisDesAutImpEmb(boolean disDesAutImpEmb) {
      this.disDesAutImpEmb = disDesAutImpEmb;
   }
}
