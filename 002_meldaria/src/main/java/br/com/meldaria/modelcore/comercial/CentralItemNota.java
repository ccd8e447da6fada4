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
	
	/**
	 * Classe auxiliar que contem as informacoes basicas de uma formula
	 *
	 */
	private static class FormulaInfo 
	{ 
		AvaliadorFormula avaliador;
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
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);	
	
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private static final String COMPOSICAO_PADRAO_KIT = "D";

	private static final int PRODUTO_POR_REFERENCIA = 1;
	private static final int PRODUTO_POR_AMBOS = 2;
	private static final String IGNORA_VALIDACAO_DESC_MAX = "ignora.validacao.desconto.maximo";
	private static final MathContext MATH_CTX = new MathContext(64, 
			RoundingMode.HALF_UP);

	private FormulaInfo formulaInfo;
	private BigDecimal codProdPaiMP;
	private Boolean ehCFOForaEstado;
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private ImpostosHelpper impostosHelpper;

    private boolean aplicarDescontoUnidadesAlternativas;
    private boolean calcPrecoICMS;
    private boolean descFOB;
    private boolean ehCompra;
    private boolean ehCupomFiscal;
    private boolean ehOracle;
    private boolean ehTransf;
    private boolean ehComplemento;
    private boolean ehVenda;
    private boolean distribuindoJuroDesc;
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
	private boolean paramMatemUSOPRODMPVenda; 
	private boolean kitPadrao;	
	private boolean duplicandoNota;
	private boolean permiteLimparDescontoDigitado;

	private CalculoPrecoDinamico calculoPrecoDinamico; //Guarda as informacoes importantes para o calculo de preco dinamico	
	
    private boolean paramUsaPercDescFobVenda;
	private boolean paramStIpiEmbutidoComoDescontoItem;
	private boolean paramInibirEventosSubtracaoStIpi;
	private boolean paramCalcVlrDescPurchaseWithTwoDecimals;
	
	private boolean disDesAutImpEmb;
	
	private String mascarapercdesc;
	private String log = "";
	
	private boolean paramRemoveSTEmbutidoDesconto;
    private boolean paramUsaMaiorDescontoPromocional;
	
	public CentralItemNota() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();


		inicializaParametros();

		// These defaults are set after inicializaParametros, so they override anything it assigns
		// to the same fields.
		validarQtdEntrege = true;
		distribuindoJuroDesc = false;
		permiteLimparDescontoDigitado = true;
	}
	
	/**
	 * Altera a quantidade atendida deste pedido de compra/venda
	 */
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt) throws Exception {
		// With qtdAnt 0, no rebasing against already attended quantity takes place.
		atualizarVar(nuNota, sequencia, qtdAlt, 0);
	}
		
	public void atualizarVar(BigDecimal nuNota, BigDecimal sequencia, double qtdAlt, double qtdAnt) throws Exception {
		// A zero change does nothing at all: no lookup, no log entry and no over-delivery check.
		if (qtdAlt != 0) {
			boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
			FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota,sequencia});

			// The log is appended across calls on the same instance. It is printed only when
			// mgecom.verifica.qtdentregue.tgfvar is on.
			log = log + "/n[LOG QTDATENDIDA CentralItemNota entrada metodo atualizar: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+nuNota+" | SEQUENCIAORIG: "+sequencia+"]";

			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				// A positive qtdAlt releases attended quantity, starting with the most recent
				// origin note.
				if (qtdAlt > 0) {
					finder.setOrderBy("NUNOTAORIG DESC");
					Collection<PersistentLocalEntity> variosPedidosEntitys = dwfEntityFacade.findByDynamicFinder(finder);

					if (qtdAnt > 0) {
						double dobTotQtdAtend = 0;

						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO)variosPedidosEntity.getValueObject();
							dobTotQtdAtend = BigDecimalUtil.addDouble(dobTotQtdAtend, variosPedidosVO.asDouble("QTDATENDIDA"));
						}

						// Rebase the change on what the links already hold: qtdAlt minus the part
						// of qtdAnt not yet recorded. With qtdAlt 10, qtdAnt 8 and 5 already
						// attended, 10 - (8 - 5) leaves 7 to release.
						qtdAlt = BigDecimalUtil.subtractDouble(qtdAlt, BigDecimalUtil.subtractDouble(qtdAnt, dobTotQtdAtend));
						log = log + System.lineSeparator() + "[LOG QTDATENDIDA CentralItemNota 1º valor alterado: QTDATENDIDA: "+qtdAlt+" | NUNOTA: "+nuNota+" | SEQUENCIAORIG: "+sequencia+"]";
					}

					if (qtdAlt > 0) {
						for (PersistentLocalEntity variosPedidosEntity : variosPedidosEntitys) {
							DynamicVO variosPedidosVO = (DynamicVO)variosPedidosEntity.getValueObject();

							// Rows where NUNOTA equals NUNOTAORIG link a note to itself, so they
							// are never adjusted here.
							if (variosPedidosVO.asInt("NUNOTA") != variosPedidosVO.asInt("NUNOTAORIG")) {
								if (variosPedidosVO.asDouble("QTDATENDIDA") != 0) {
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

											// Each component moves by QTDFORMULA times the
											// parent's change, taken before the parent's own row
											// is reduced. With QTDFORMULA 2 and qtdAlt 3, the
											// component moves 6.
											alterarQtdAtendidaVar(qtdFormula * infAltVar.getQtdAlt(), compVarEntity, compVarVO);
										}
									}

									qtdAlt = alterarQtdAtendidaVar(qtdAlt, variosPedidosEntity, variosPedidosVO);

									if (MGECoreParameter.getParameterAsBoolean("mgecom.verifica.qtdentregue.tgfvar")) {
										ComercialUtils.printStackTraceLog(log);
									}

									if (qtdAlt == 0) {
										// Returning here also skips the header load and the
										// over-delivery check below, since nothing is left over.
										return;
									}
								}
							}
						}
					}
				} else {
					// A negative qtdAlt adds attended quantity, starting with the oldest origin
					// note. The sign is dropped so the helpers work with a positive amount.
					finder.setOrderBy("NUNOTAORIG");
					qtdAlt = Math.abs(qtdAlt);
					NativeSql natSql = new NativeSql(jdbc);
					// The query is loaded once and reused for every link. Its parameters are
					// cleared before each use.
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
				// The session is closed only after all results have been read, because natSql runs
				// on this jdbc.
				JdbcWrapper.closeSession(jdbc);
			}

			// The header is cached in the field. A later call on the same instance reuses it even
			// for another nuNota.
			if (cabVO == null) {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			// Leftover qtdAlt is quantity no link could absorb. It is an error only when
			// EXIGECOTACAO is not "N", ACEITAFATACIMA is exactly "N" and the item has at least one
			// link.
			if (qtdAlt > 0 && !"N".equals(topVO.asString("EXIGECOTACAO")) && "N".equals(topVO.asString("ACEITAFATACIMA")) && existeLigacaoTGFVAR(nuNota,sequencia)) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01998", new IllegalStateException("A quantidade entregue não pode ser maior que a quantidade negociada."));
			}
		}
	}

	/**
	 * True when the item has any link row, whatever its quantities.
	 */
	private boolean existeLigacaoTGFVAR(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota,sequencia})).isEmpty();
	}
	
	/**
	 * Adds up to qtdAlt to the link's QTDATENDIDA, capped by the first column of quePedOrig.sql
	 * for the origin item, and returns what could not be placed. If the query returns no row,
	 * nothing changes and qtdAlt comes back unchanged.
	 */
	private double atualizarRestoQtdAtenCompVar(double qtdAlt, NativeSql natSql, DynamicVO variosPedidosVO, PersistentLocalEntity variosPedidosEntity) throws Exception {
		natSql.setNamedParameter("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTAORIG"));
		natSql.setNamedParameter("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIAORIG"));

		ResultSet rset = natSql.executeQuery();
		if (rset.next()) {
			String tipMov = variosPedidosVO.asString("ItemNota.CabecalhoNota.TIPMOV");
			String aceitaFatAcima = variosPedidosVO.asString("ItemNota.CabecalhoNota.TipoOperacao.ACEITAFATACIMA");

			if (rset.getDouble(1) > 0) {
				// Strictly greater. When the open quantity equals qtdAlt, the else branch runs and
				// normally leaves 0.
				if (rset.getDouble(1) > qtdAlt) {
					variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
					qtdAlt = 0;
				} else {
					// For a tipMov found in "1-N", such as 1 or N, with ACEITAFATACIMA "S", the
					// whole amount is added even beyond the open quantity.
					if (("1-N".indexOf(tipMov) >= 0) && "S".equals(aceitaFatAcima)) {
						if (qtdAlt > 0) {
							variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(variosPedidosVO.asDouble("QTDATENDIDA") + qtdAlt));
							qtdAlt = 0;
						}
					} else {
						// Otherwise only the open quantity is added. With open 4 and qtdAlt 6, the
						// link gains 4 and 2 is returned.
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

			// The row is written back whenever the query returned a row, even when no branch
			// changed it.
			variosPedidosEntity.setValueObject((EntityVO) variosPedidosVO);
		}

		return qtdAlt;
	}

	/**
	 * Removes up to qtdAlt from the link's QTDATENDIDA and returns the part not removed. With 4
	 * attended and qtdAlt 6, the link goes to 0 and 2 is returned. Equal values also zero the link
	 * and return 0.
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
	 * Finds the links of note NUNOTA whose origin item is tied, inside the origin note, to origin
	 * item sequenciaOrig. These are the rows moved together with that item when
	 * com.configuracao.kit.independente is on.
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

}
