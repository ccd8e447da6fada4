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

public class CentralItemNota {
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private static final String COMPOSICAO_PADRAO_KIT = "D";

	private static final int PRODUTO_POR_REFERENCIA = 1;
	private static final int PRODUTO_POR_AMBOS = 2;

	private AvaliadorFormula avaliador;

	private BigDecimal nunotaCargaAvaliador;
	private BigDecimal codProdPaiMP;

	private Boolean ehCFOForaEstado;

	private Collection liberacoesSolicitadas;
	private Collection mensagens;

	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper impostosHelpper;
	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;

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

	private boolean aplicarDescontoUnidadesAlternativas;
	private boolean calcPrecoICMS;
	private boolean descFOB;
	private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean ehOracle;
	private boolean ehTransf;
	private boolean ehComplemento;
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

	private int paramAliqDesc;
	private int paramDecCusto;
	private int paramDecPreco;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramTipoTabela;
	private int paramValidaDescMaximo;
	private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;

	private boolean usaTabelaPorFornecedorCR;
	private boolean usaTabelaPorTOP;

	private boolean paramUSATABALTERN;
	private boolean utilizaControleCustoParaPreco;
	private boolean paramConfKitInd;

	private boolean kitPadrao;

	private boolean duplicandoNota;
	private boolean permiteLimparDescontoDigitado;

	private CalculoPrecoDinamico calculoPrecoDinamico;

	private boolean paramUsaPercDescFobVenda;

    public CentralItemNota() throws Exception {
		this.mensagens = new ArrayList();

		this.liberacoesSolicitadas = new ArrayList();

		inicializaParametros();

		// Set after inicializaParametros, so both start true whatever it assigns.
		this.validarQtdEntrege = true;
		this.permiteLimparDescontoDigitado = true;
	}

	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		// With qtdAnt 0 the already-attended offset is skipped, so all of qtdAlt is distributed.
		atualizarVar(nuNota, sequencia, qtdAlt, 0.0D);
	}

	/**
	 * Adjusts attended quantities on the item's link rows by qtdAlt: a positive value releases
	 * quantity from origin orders, a negative one gives it back. Zero does nothing.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		if (qtdAlt != 0.0D) {
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido",
					"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia });

			JdbcWrapper jdbc = null;

			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				double dobTotQtdAtend;

				if (qtdAlt > 0.0D) {
					// Links are consumed from the highest origin note number down; the negative
					// branch walks them in ascending order.
					finder.setOrderBy("NUNOTAORIG DESC");

					Collection<PersistentLocalEntity> variosPedidosEntitys = this.dwfEntityFacade
							.findByDynamicFinder(finder);

					// Only the part of qtdAlt beyond the still-unattended previous quantity is
					// released. Example: qtdAlt 10, qtdAnt 8, attended sum 5 gives 10 - (8 - 5) =
					// 7.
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

					if (qtdAlt > 0.0D) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

							// Self links (NUNOTA equal to NUNOTAORIG) and links with nothing
							// attended are skipped, since nothing can be released from them.
							if ((variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG"))
									&& (variosPedidosVO.asDouble("QTDATENDIDA") != 0.0D)) {
								if (confKitInd) {
									InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
									infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
									infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
									infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
									infAltVar.setQtdAlt(qtdAlt);
									// Kit components are adjusted before the parent link, using
									// the qtdAlt copied into infAltVar before
									// alterarQtdAtendidaVar reduces it.
									for (Iterator i = buscaComponentesVarEntitys(infAltVar).iterator(); i
											.hasNext();) {
										PersistentLocalEntity compVarEntity = (PersistentLocalEntity) i.next();
										DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();

										Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

										// Component quantity scales by its formula. Example:
										// QTDFORMULA 2 and qtdAlt 3 release 6.
										alterarQtdAtendidaVar(qtdFormula * infAltVar.getQtdAlt(), compVarEntity,
												compVarVO);
									}
								}

								qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);

								// Once the whole quantity is absorbed, the remaining links are
								// left untouched.
								if (qtdAlt == 0.0D) {
									return;
								}
							}
						}
					}
				} else {
					finder.setOrderBy("NUNOTAORIG");

					qtdAlt = Math.abs(qtdAlt);

					NativeSql natSql = new NativeSql(jdbc);

					// The query is loaded once; its parameters are cleared for each link so one
					// link's bindings never carry into the next.
					natSql.loadSql(getClass(), "quePedOrig.sql");

					Collection<PersistentLocalEntity> variosPedidosEntitys = this.dwfEntityFacade
							.findByDynamicFinder(finder);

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
				// Closed in finally so the session is released even when a lookup or update
				// throws.
				JdbcWrapper.closeSession(jdbc);
			}

			// The header is read only when none is held; a cabVO already set on this instance is
			// used as is.
			if (this.cabVO == null) {
				this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			DynamicVO topVO = this.cabVO.asDymamicVO("TipoOperacao");

			// Leftover quantity is an error only when the operation's EXIGECOTACAO is not "N",
			// ACEITAFATACIMA is "N" and the item has link rows.
			if ((qtdAlt > 0.0D)
					&& (!"N".equals(topVO.asString("EXIGECOTACAO"))
							&& ("N".equals(topVO.asString("ACEITAFATACIMA"))) && existeLigacaoTGFVAR(nuNota, sequencia))) {

				throw new IllegalStateException("A quantidade entregue não pode ser maior que a quantidade negociada.");
			}
		}
	}

	/**
	 * True when the item has at least one link row.
	 */
	private boolean existeLigacaoTGFVAR(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		return !this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
				" this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[] { nuNota, sequencia })).isEmpty();
	}

	/**
	 * Adds to QTDATENDIDA at most the amount the query returns for the link's origin item and
	 * returns what is left. Example: remaining 3, qtdAlt 5 adds 3 and returns 2. With no row
	 * nothing is written and qtdAlt comes back unchanged.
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
	 * Takes qtdAlt out of QTDATENDIDA without going below zero and returns the part not absorbed.
	 * Example: attended 4, qtdAlt 6 sets 0 and returns 2. If they are equal, the row is zeroed and
	 * 0 is returned.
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
	 * Finds link rows of the same note whose origin item is tied, inside the origin note by a self
	 * link, to the given origin item. The three arguments must stay in the order of the three
	 * placeholders.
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
}
