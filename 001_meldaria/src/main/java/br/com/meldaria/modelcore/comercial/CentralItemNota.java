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

public class CentralItemNota {
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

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

	private static final String IGNORA_VALIDACAO_DESC_MAX = "ignora.validacao.desconto.maximo";

	private AvaliadorFormula avaliador;

	private BigDecimal nunotaCargaAvaliador;

	private BigDecimal codProdPaiMP;
	private Boolean ehCFOForaEstado; // Indica se a CFO é de fora do estado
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

	// Parâmetros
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

	private boolean paramStIpiEmbutidoComoDescontoItem;

	public CentralItemNota() throws Exception {
		this.mensagens = new ArrayList();
		this.liberacoesSolicitadas = new ArrayList();

		inicializaParametros();
		// Set after inicializaParametros, so these values hold once construction ends.
		this.validarQtdEntrege = true;
		this.permiteLimparDescontoDigitado = true;
	}

	/**
	 * Without a previous quantity, none of the change is offset against quantity not yet attended.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		atualizarVar(nuNota, sequencia, qtdAlt, 0.0D);
	}

	/**
	 * qtdAlt 0 does nothing. A positive qtdAlt takes attended quantity back from the links, newest
	 * origin first; a negative one gives it back, oldest origin first, limited by each origin's
	 * balance. qtdAnt is used only in the positive case.
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		if (qtdAlt != 0.0D) {
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

			// Atualiza a quantidade atendida nas ligações (TGFVAR) do item; com kit independente, os componentes acompanham a alteração.
			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia});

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
						double dobTotQtdAtend = 0.0D;
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
							dobTotQtdAtend = BigDecimalUtil.addDouble(dobTotQtdAtend, variosPedidosVO.asDouble("QTDATENDIDA"));
						}
						// Worked example: qtdAlt 5, qtdAnt 10 and 8 already attended across the
						// links gives 5 - (10 - 8) = 3 left to take back from the links.
						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, BigDecimalUtil.subtractDouble(qtdAnt, dobTotQtdAtend));
					}

					// retira a qtd atendida nas ligações em V
					if (qtdAlt > 0.0D) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();

							// Self-links (NUNOTA equal to NUNOTAORIG) and links with nothing
							// attended are never reduced.
							if ((variosPedidosVO.asInt("NUNOTA") == variosPedidosVO.asInt("NUNOTAORIG")) || (variosPedidosVO.asDouble("QTDATENDIDA") == 0.0D))
								continue;

							if (confKitInd) {
								InfoAlteracaoVar infAltVar = new InfoAlteracaoVar();
								infAltVar.setNuNota(variosPedidosVO.asBigDecimal("NUNOTA"));
								infAltVar.setNuNotaOrig(variosPedidosVO.asBigDecimal("NUNOTAORIG"));
								infAltVar.setSequenciaOrig(variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));
								infAltVar.setQtdAlt(qtdAlt);
								for (PersistentLocalEntity compVarEntity : buscaComponentesVarEntitys(infAltVar)) {

									DynamicVO compVarVO = (DynamicVO) compVarEntity.getValueObject();
									Double qtdFormula = compVarVO.asDouble("ItemNota.QTDFORMULA");

									// Each component moves by QTDFORMULA times the quantity still
									// pending before this link absorbs its share; QTDFORMULA 2 and
									// qtdAlt 3 move the component by 6.
									alterarQtdAtendidaVar((qtdFormula * infAltVar.getQtdAlt()), compVarEntity, compVarVO);
								}
							}
							qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);
							// encerra quando não for mais necessário alterar qtd atendida em V
							if (qtdAlt == 0.0D) {
								// Returning here skips the over-delivery check below, which could
								// only fire with qtdAlt still positive.
								return;
							}

						}
					}
				} else {
					// quantidade negativa: devolve quantidade atendida às ligações, limitada ao saldo da origem
					finder.setOrderBy("NUNOTAORIG");
					qtdAlt = Math.abs(qtdAlt);

					NativeSql natSql = new NativeSql(jdbc);
					natSql.loadSql(getClass(), "quePedOrig.sql");
					Collection<PersistentLocalEntity> variosPedidosEntitys = dwfEntityFacade.findByDynamicFinder(finder);

					for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
						DynamicVO variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
						if (variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG")) {
							// The query is loaded once before the loop and reused, so its
							// parameters are cleared for each link.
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

							// There is no early exit here, so later links are still visited with
							// qtdAlt 0 and receive nothing more.
							qtdAlt = atualizarRestoQtdAtenCompVar(qtdAlt, natSql, variosPedidosVO, variosPedidosEntity);
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			// The header is loaded only when none is held; one already held on the instance is
			// used as is.
			if (this.cabVO == null) {
				this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			DynamicVO topVO = this.cabVO.asDymamicVO("TipoOperacao");
			// Sobrou quantidade sem ligação que a absorva: erro se a TOP exige cotação, não aceita faturamento acima e o item tem ligação na TGFVAR.
			if (qtdAlt > 0.0D && !"N".equals(topVO.asString("EXIGECOTACAO")) && "N".equals(topVO.asString("ACEITAFATACIMA"))) {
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
		// Self-links count as well, so any TGFVAR row of the item is enough.
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota, sequencia})).isEmpty();
	}

	/**
	 * The first column of the query is the origin's remaining balance. Worked example: balance 4,
	 * qtdAlt 6 adds 4 to QTDATENDIDA and returns 2. With balance 10 all 6 are added and 0 is
	 * returned.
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
			// The entity is written whenever the origin row exists, even when a balance of zero or
			// less left QTDATENDIDA untouched.
			variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		}
		return qtdAlt;
	}

	/**
	 * Takes qtdAlt out of QTDATENDIDA without going below zero and returns what is left. Worked
	 * example: attended 3, qtdAlt 5 sets 0 and returns 2. When they are equal the else branch sets
	 * 0 and returns 0.
	 */
	private double alterarQtdAtendidaVar(double qtdAlt, PersistentLocalEntity variosPedidosEntity, DynamicVO variosPedidosVO) throws Exception {
		if (variosPedidosVO.asDouble("QTDATENDIDA") > qtdAlt) {
			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(BigDecimalUtil.subtractDouble(variosPedidosVO.asDouble("QTDATENDIDA"), qtdAlt)));
			qtdAlt = 0.0D;
		} else {
			qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, variosPedidosVO.asDouble("QTDATENDIDA"));
			variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
		}
		variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		return qtdAlt;
	}

	/**
	 * Finds links of the current note whose origin item appears in the origin note as a component
	 * tied, by a self-link, to the kit item NUNOTAORIG/SEQUENCIAORIG.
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

		// The parameter order must follow the placeholders: current note, then the kit's origin
		// note, then the kit's origin sequence.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[]{infAltVar.getNuNota(), infAltVar.getNuNotaOrig(), infAltVar.getSequenciaOrig()});

		return dwfEntityFacade.findByDynamicFinder(finder);
	}
}
