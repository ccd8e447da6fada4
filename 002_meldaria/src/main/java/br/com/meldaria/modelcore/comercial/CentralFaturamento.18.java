package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.FinderException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Builds the items of a billing note from source note items and keeps the bookkeeping needed for
 * note-level totals, stock checks and links to the source.
 */
public class CentralFaturamento {
	/**
	 * Shared 64-digit HALF_UP context for quantity and value arithmetic.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private BigDecimal seq;

	private Collection<String> mensagens;
	private Collection<String> msgItensAtualizadosFaltaEstoque;
	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private String paramCodVolProibido;

	private String statusNota;

	private boolean faturaPeloEstWMS;

	private boolean paramAceitaProdRepetido;

	private boolean paramAgruparFatCompra;

	private boolean paramAgruparSempre;

	private boolean paramDescIndenizacao;

	private boolean paramDtValRecalcPreco;

	private boolean paramEditMPSomaApenasKit;

	private boolean paramConfKitInd;

	private boolean paramEstoqueMenosReserva;

	private boolean paramPreservaQtdVol;

	private boolean paramSomaPesoMetroCubico;

	private boolean paramQuebraTecAnual;

	private boolean paramSTEmbut;

	private boolean paramUtilizaLocal;

	private boolean paramDevolverCompraCompleta;

	private boolean producaoOtica;

	private boolean recalculaFin;

	private boolean transfVendaCompra;

	private double totalDescIndenizacao;

	private int paramTopBrinde;

	private int paramTopBrindeNF;

	private int paramTopTransfICMS;

	private Timestamp ultimaDtValidade;

	private boolean paramVlrTotalEhPrioridade;

	private boolean paramUsaDescontoEspecialParceiro;
	
	private BigDecimal vlrOutrosDescontosParceiro;
	
	private String serieEspecifica;

	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

	private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;

	private int qtdItensIgnoradosFaltaEstoque;

	private int qtdItensParciaisFaltaEstoque;

	private boolean faturarPelaConferencia;
	
	private boolean paramStIpiEmbutidoComoDescontoItem;

	private boolean paramValidarCasasDecimaisFaturamentoNota;

	private String paramMascarapercdesc;

	/**
	 * Small holder of two values, used for podeIncluir's (allowed, counting name) result.
	 */
	public static class Pair<F, S> {
		private F first;
		private S second;

		public Pair(F first, S second) {
			this.first = first;
			this.second = second;
		}

		public F getFirst() {
			return first;
		}

		public S getSecond() {
			return second;
		}
	}

	/**
	 * Tracks, per source item key, the open quantity and how much this run has already billed.
	 */
	public static class ResumoItemFaturado {
		private BigDecimal qtdNotaOrigem;
		private BigDecimal qtdFaturada;

		public ResumoItemFaturado() {
			qtdNotaOrigem = BigDecimal.ZERO;
			qtdFaturada = BigDecimal.ZERO;
		}

		/**
		 * True only while billed stays below open. Equal amounts return false. Comparison goes
		 * through double.
		 */
		public boolean podeTentarFaturar() {
			return qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue();
		}

		public void addQtdFaturada(BigDecimal qtd) {
			qtdFaturada = qtdFaturada.add(qtd, mathCtx);
		}
	}

	/**
	 * Walks the source rows and creates the ItemNota entities for cabVO, grouping rows unless one
	 * note per order applies. It then links kits, updates header volume and weight, and applies
	 * the note-level discount.
	 */
	private void doIncluirItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo,
			int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao)
			throws Exception, SQLException, PersistenceException {
		String tipMov = cabOrigemVO.asString("TIPMOV");
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		boolean ehTransfICMS = paramTopTransfICMS == cabVO.asInt("CODTIPOPER");
				

		// Per-call state. The counting sets start empty on every call.
		recalculaFin = false;
		servicosContagem = new HashSet<String>();
		produtosContagem = new HashSet<String>();
		double total = 0;
		double baseICMS = 0;
		double vlrICMS = 0;
		int antNuNota = 0;
		int antSequencia = 0;
		boolean alterouItemOrigem = false;

		BigDecimal qtdOri = BigDecimal.ZERO;
		BigDecimal qtdEnt = BigDecimal.ZERO;

		double transfICMS = 0;
		double totTransfICMS = 0;

		String campoQtd = "QTDNEG";

		BigDecimal nuTab = null;

		String nomeContagem = null;

		boolean refazerDesconto = false;

		boolean addMsgRecalculoPrecoKitComponente = true;
		//
		// Para quando calcular base ST enquanto estiver faturando, o valor base do IPI será reduzido
		// que depois será somado ao montante total da nota para gerar o desconto do ICMS ST embutido da nota
		//
		BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
		BigDecimal parcelaReducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
		//
		// Para facilitar o calculo do item e recuperar quando o item for desmembrado
		//
		ItemNotaVO itemParaCalculoStIpiEmbutidoVO = null;

		this.seq = BigDecimal.ZERO;

		totalDescIndenizacao = 0;

		// Forces grouping, so umaNotaPorPedido ends false, for non-coupon notes that are either
		// transbordo or "always group" without tax copying, remittance or ungroupable kits.
		// Grouping is also forced when cfg tipMov is one of the characters of "N-8". The session
		// flag is computed from the umaNotaPorPedido value before it is overwritten, so these two
		// statements must stay in this order.
		if (((!ehCupomFiscal(cabVO) ) && ((cfg.isFaturarTransbordo())
				|| ((paramAgruparSempre) && (!precisaCopiarImpostos()) && (validarAgrupamentoComponentesKit(cabOrigemVO.asBigDecimal("NUNOTA"))) && (!cfg.isFaturamentoRemessa())))) || ("N-8".indexOf(cfg.getTipMov()) > -1)) {
			boolean faturamentoPorCNAE = ("N".equals(topFaturaVO.asString("NFSE")) && (!topFaturaVO.asBoolean("NFSEPORNAT")) && (!topFaturaVO.asBoolean("PERMITECNAEDIFNOTA")));
			
			boolean forcarCopiaLigacoesCab = JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false);
			
			JapeSession.putProperty("forcar.copia.de.ligacoes.tgfcab", forcarCopiaLigacoesCab || (paramAgruparSempre && (cfg.isUmaNotaPorPedido() || faturamentoPorCNAE)));
			
			cfg.setUmaNotaPorPedido(false);
		} else if (cfg.isFaturarDestinatario()) {
			cfg.setUmaNotaPorPedido(true);
		} else {
			// Otherwise an existing true is kept. For purchases ("C") the value follows
			// !paramAgruparFatCompra; for every other type it follows paramAceitaProdRepetido.
			cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || (("C".equals(cabVO.asString("TIPMOV"))) ? (!paramAgruparFatCompra) : (paramAceitaProdRepetido)));
		}

		ResultSet queSomaIteGrupoRset = null;
		boolean isQueSomaIteGrupoAtiva = false;
		boolean queSomaIteEOF = false;

		ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
		boolean isExplodindoLote = false;
		boolean houveExplosaoLote = false;
		try {

			// Both branches that set SOESTOQUE and the validation type depend on the finally block
			// below. That block always restores "N" and zero, even when this method throws.
			if (("R".equals(topOrigemVO.asString("ATUALEST"))) && (!paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else if (("T".equals(cabVO.asString("TIPMOV"))) && (cabVO.asInt("CODEMP") == 1)) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else {
				if (("R".equals(topOrigemVO.asString("ATUALEST"))) && (paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque()))
					throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04663",
							new Exception(
									"Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado.")));
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
			}
			BigDecimal saldoCorteInicial = BigDecimal.valueOf(-999);
			BigDecimal saldoQtdCorte = saldoCorteInicial;

			// The first pass reads the current row before any next(), so the caller must already
			// have moved queSomaIte onto its first row. Every path that finishes a source row
			// advances the cursor and resets saldoQtdCorte to the sentinel.
			while (!queSomaIteEOF) {
				// When inclusion is refused, the row is skipped and the cursor advances.
				Pair<Boolean, String> podeIncluir = podeIncluir(decorator, totalServicosNota, totalItensNota);
				nomeContagem = (String) podeIncluir.getSecond();
				if (!podeIncluir.getFirst().booleanValue()) {
					queSomaIteEOF = (!decorator.next());
					saldoQtdCorte = saldoCorteInicial;
				} else {
					DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

					inicializaItemNota(decorator, itemVO, cabVO);

					// saldoQtdCorte is loaded from QTDCONFERIDA only while it still holds the -999
					// sentinel, i.e. once per source row. It is then consumed across the repeated
					// passes over that row, e.g. during lot explosion. A null QTDCONFERIDA loads
					// as zero.
					saldoQtdCorte = saldoQtdCorte.compareTo(saldoCorteInicial) == 0 ? BigDecimalUtil
							.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")) : saldoQtdCorte;

					String keySequenciaFaturada = getKeySequenciaFaturada(decorator);
					// The open quantity is recorded only the first time a key appears, so later
					// rows of the same source item do not overwrite it. Example: QTDNEG 10,
					// QTDENTREGUE 3, QTDCONFERIDA 2 gives 5 open.
					if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
						ResumoItemFaturado resumoItem = new ResumoItemFaturado();
						resumoItem.qtdNotaOrigem = decorator.getBigDecimal("QTDNEG")
								.subtract(decorator.getBigDecimal("QTDENTREGUE"), mathCtx)
								.subtract(decorator.getBigDecimal("QTDCONFERIDA"), mathCtx);
						resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
					}

					DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { itemVO.getProperty("CODPROD") });

					// CALCICMS "A" or "G" clears IPI and ICMS before any price work.
					if ((("A".equals(topFaturaVO.asString("CALCICMS"))) || ("G".equals(topFaturaVO.asString("CALCICMS"))) )) {
						zerarIPI(itemVO);
						zeraICMS(itemVO);
					}

					BigDecimal qtdNeg = BigDecimal.ZERO;
					BigDecimal qtdCorte = BigDecimal.ZERO;
					boolean temQTDTGFCOI = false;
					boolean temQTDSEPWMS = false;
					boolean temQTDESTCONF = false;

					boolean calculouDescontoST = false;

					// Optional columns are detected by findColumn throwing SQLException.
					// QTDESTCONF counts as present only when the product is not excluded from
					// conference.
					try {
						decorator.findColumn("QTDTGFCOI");
						temQTDTGFCOI = true;
					} catch (SQLException localSQLException) {
					}
					try {
						decorator.findColumn("QTDSEPWMS");
						temQTDSEPWMS = true;
					} catch (SQLException localSQLException) {
					}
					try {
						decorator.findColumn("QTDESTCONF");
						temQTDESTCONF = (!"S".equals(prodVO.asString("EXCLUIRCONF")));
					} catch (SQLException localSQLException) {
					}

					// IPI is backed out only when the origin and target TOPs differ in embedded
					// IPI and the target embeds it for this product.
					boolean desembutirIpi = (!topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT"))
							&& (ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO)));

					if (cfg.getCodLocalDestTransf() != null)
						itemVO.setProperty("CODLOCALDEST", cfg.getCodLocalDestTransf());
					if (cfg.isUmaNotaPorPedido()) {
						if (cfg.getItensQtdFaturar() != null) {
							// Nested map keyed by NUNOTA, then SEQUENCIA. Each row's NUNOTA must
							// be a key, otherwise the inner get throws NullPointerException.
							qtdNeg = (BigDecimal) ((Map) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA")))
									.get(decorator.getBigDecimal("SEQUENCIA"));
						} else {
							qtdNeg = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
						}
						// qtdOri is captured only on the first row of a new source item. Repeated
						// passes over the same item keep the original quantity for the
						// proportional scaling further down.
						if ((decorator.getInt("NUNOTA") == antNuNota) && (decorator.getInt("SEQUENCIA") == antSequencia)) {
							alterouItemOrigem = false;
						} else {
							if (cfg.getItensQtdFaturar() != null) {
								qtdOri = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
							} else {
								qtdOri = qtdNeg;
							}
							alterouItemOrigem = true;
						}
						antNuNota = decorator.getInt("NUNOTA");
						antSequencia = decorator.getInt("SEQUENCIA");

						// When any of these columns exists, the billed quantity is taken from that
						// column further down, so nothing is subtracted here.
						if (temQTDTGFCOI) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDSEPWMS) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDESTCONF) {
							qtdEnt = BigDecimal.ZERO;
						} else {
							qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE"))
									.add(decorator.getBigDecimal("QTDCONFERIDA"));
						}
						boolean retirarSTVenda = ("S"
								.equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")))
								|| ("A".equals(cabVO.asDymamicVO("Parceiro")
										.asString("RETSTVENDA")));
						// Remittance priced with "Q": ST, IPI, discount and VLRREPRED are folded
						// into the total and scaled by INDITENS. Example: (100 + 10 + 5 - 3 - 2) *
						// 0.5 = 55.00. With no VGFCAB row, INDITENS stays 0 and the total becomes
						// 0.
						if ((cfg.getCodParcRemessa() != null) && ("Q".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
							NativeSql sqlCab = new NativeSql(jdbcWrapper);
							sqlCab.appendSql(" SELECT ");
							sqlCab.appendSql(" INDITENS ");
							sqlCab.appendSql(" FROM VGFCAB ");
							sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");
							sqlCab.setNamedParameter("NUNOTA", decorator.getBigDecimal("NUNOTA"));
							ResultSet rs = sqlCab.executeQuery();
							double indItens = 0.0D;
							if (rs.next()) {
								indItens = rs.getDouble("INDITENS");
							}
							JdbcUtils.closeResultSet(rs);

							if ((decorator.getDouble("VLRSUBST") != 0.0D) || (decorator.getDouble("VLRIPI") != 0.0D)
									|| (itemVO.asDouble("VLRDESC") != 0.0D) || (decorator.getDouble("VLRREPRED") != 0.0D)
									|| (indItens != 1.0D)) {
								itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
										(itemVO.asDouble("VLRTOT") + decorator.getDouble("VLRSUBST")
												+ decorator.getDouble("VLRIPI") - itemVO.asDouble("VLRDESC")
												- decorator.getDouble("VLRREPRED")) * indItens,
										2));

								// The zero-quantity check avoids dividing by zero. The unit price
								// is rewritten to 4 decimals only when it no longer matches total
								// / quantity.
								if ((qtdNeg.doubleValue() != 0.0D)
										&& (itemVO.asDouble("VLRTOT") != itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue())) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil
											.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
								}
							}
							// All tax and discount fields are cleared because their values are now
							// inside VLRTOT.
							itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
							itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
							itemVO.setProperty("VLRREPRED", BigDecimal.ZERO);
							itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
							itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
							itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
							itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
							itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
							itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
							itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
							itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
							itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
						} else {
							if (("O".equals(topFaturaVO.asString("USARPRECOCUSTO")))
									&& (!topFaturaVO.asString("USARPRECOCUSTO")
											.equals(topOrigemVO.asString("USARPRECOCUSTO")))) {
								throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04666",
										new Exception(
												"Ainda não há suporte no MeldariaW para buscar preço médio da top de origem.")));
							}
							// ST is embedded in the unit price for non-purchases. Example: (100.00
							// + 18.00) / 10 = 11.80.
							if ((paramSTEmbut) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))
									&& (decorator.getDouble("VLRSUBST") != 0.0D)
									&& (qtdNeg.doubleValue() != 0.0D)) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil
										.getRounded((decorator.getDouble("VLRTOT") + decorator.getDouble("VLRSUBST"))
												/ qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
							} else if ((ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (retirarSTVenda)
									&& (!topOrigemVO.asBoolean("TEMICMS"))
									&& (ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD")))
									&& (!paramStIpiEmbutidoComoDescontoItem)) {
								ImpostosHelpper impostosHelpper = new ImpostosHelpper();
								impostosHelpper.setAtualizaImpostos(false);
								impostosHelpper.setCalcularTudo(false);
								
								// Uses qtdOri, not qtdNeg. The clone is rebuilt only for a new
								// source item and carries the full original quantity. The
								// difference is scaled to the billed quantity further down.
								final BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
								if (itemParaCalculoStIpiEmbutidoVO == null || alterouItemOrigem) {
									itemParaCalculoStIpiEmbutidoVO = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
									itemParaCalculoStIpiEmbutidoVO.setQTDNEG(qtdOri);
								}
								
								ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVO, desembutirIpi);
								if (valoresSt != null) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valoresSt.vlrUnitCalc, getDecVlrUnit(itemVO, prodVO)));
									itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
									itemVO.setProperty("PERCDESC", itemParaCalculoStIpiEmbutidoVO.getProperty("PERCDESC"));
									itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));
									
									//
									// Depois será usado na inclusão do item
									//
									parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimal("VLRTOT"));
									
									if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
										itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
										itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
										itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
									}
								} else {
									if (desembutirIpi){
										try {
											desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
											//
											// Depois será usado na inclusão do item
											//
											parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
										} catch (FinderException e) {
											e.printStackTrace();
										}
									}
								}
							} else if ((desembutirIpi) && (!paramStIpiEmbutidoComoDescontoItem)) {
								BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
								desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
								parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
							} else if (ehCupomFiscal(cabVO)) {
								itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							} else {
								itemVO.setProperty("VLRTOT", BigDecimalUtil
										.getRounded(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("VLRTOT")), 2));
								// Example: total 100.00, quantity 3, unit 33.33 gives 99.99, which
								// differs from 100.00. The unit then becomes 33.3333 at the
								// product's unit decimals.
								if ((BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0.0D) && (0 != BigDecimalUtil
										.getRounded(itemVO.asBigDecimalOrZero("VLRTOT"), 2).compareTo(BigDecimalUtil
												.getRounded(qtdNeg.multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), mathCtx), 2))))
								{
									itemVO.setProperty("VLRUNIT",
											BigDecimalUtil.getRounded(
													itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg)
															.doubleValue(),
													getDecVlrUnit(itemVO, prodVO)));
								}
							}
						}
						// This runs after all branches above and replaces their VLRUNIT and VLRTOT
						// with the source unit times the partial quantity.
						if (cfg.getItensQtdFaturar() != null) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(decorator.getDouble("VLRUNIT"),
									getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
									itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
						}
					} else {
						// For source tipMov "1" without the annual break, later passes step
						// through the already open group result set instead of running the query
						// again.
						if ((!paramQuebraTecAnual) && ("1".equals(tipMov)) && (isQueSomaIteGrupoAtiva)) {
							isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
						} else {
							queSomaIteGrupo.setNamedParameter("CODPROD", decorator.getBigDecimal("CODPROD"));
							if (!cfg.isFaturarTransbordo()) {
								queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
								queSomaIteGrupo.setNamedParameter("CONTROLE", decorator.getString("CONTROLE"));
							}
							if ("1-2".indexOf(cfg.getTipMov()) > -1) {
								if (this.paramQuebraTecAnual) {
									queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
									queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
								} else if ("2".equals(cfg.getTipMov())) {
									queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
								}
							}
							try {
								decorator.findColumn("PRODUTO_PAI");
								decorator.findColumn("USOPROD");
								queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", decorator.getString("PRODUTO_PAI"));
								queSomaIteGrupo.setNamedParameter("USOPROD", decorator.getString("USOPROD"));
							} catch (SQLException localSQLException1) {
							}

							// During lot explosion the group result set stays on its current row
							// and is not re-queried.
							if (!isExplodindoLote) {
								queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
								// The count walks the whole cursor, which caps the result at 80
								// rows, so the query is executed again before use.
								if ("1-2".indexOf(cfg.getTipMov()) > -1) {
									int itensArmazem = 0;
									while (queSomaIteGrupoRset.next()) {
										itensArmazem++;
										if (itensArmazem > 80) {
											throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04664",
													new Exception(
															"Limite de itens ( 80 ) atingido. Escolha um número menor de notas de depósito.")));
										}
									}
									queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
								}
								isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
							}
						}

						// A CODVOL above 1 in the group result is treated as mixed units and
						// aborts, unless the set is exhausted or this is transbordo.
						if ((!isQueSomaIteGrupoAtiva) || (cfg.isFaturarTransbordo())
								|| (queSomaIteGrupoRset.getInt("CODVOL") <= 1)) {
						} else {
							throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04665",
									new Exception("Não podemos agrupar produtos com unidades diferentes.")));
						}

						if (cfg.getItensQtdFaturar() != null)
							qtdNeg = (BigDecimal) ((Map) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA")))
									.get(decorator.getBigDecimal("SEQUENCIA"));
						else if ((temQTDSEPWMS) && (isQueSomaIteGrupoAtiva)) {
							BigDecimal qtdeFaturar = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
									.subtract(BigDecimalUtil
											.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
											.add(BigDecimalUtil.getValueOrZero(
													queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
							// A mismatch only adds a warning. The later quantity arithmetic still
							// ends on the WMS separated quantity.
							if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
								String msg = "";
								msg = msg.concat("Erro no processo de faturamento com WMS.");
								msg = msg.concat(" Produto: ");
								msg = msg.concat(String.valueOf(itemVO.asBigDecimal("CODPROD")));
								msg = msg.concat(" Qtde pendente de faturamento: ");
								msg = msg.concat(qtdeFaturar.toString());
								msg = msg.concat(" Qtde separada no WMS: ");
								msg = msg.concat(String.valueOf(queSomaIteGrupoRset.getDouble("QTDSEPWMS")));
								msg = msg.concat(". Faturamento ajustado para qtde separada no WMS.");
								this.mensagens.add(msg);
							}

							qtdNeg = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
						} else if ((temQTDESTCONF) && (isQueSomaIteGrupoAtiva)) {
							qtdNeg = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
						} else {
							qtdNeg = isQueSomaIteGrupoAtiva
									? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
									: BigDecimal.ZERO;
						}
						qtdOri = qtdNeg;

						if (this.producaoOtica) {
							qtdEnt = BigDecimal.ZERO;
						} else if (temQTDSEPWMS) {
							if (MGECoreParameter.getParameterAsBoolean("mge.fatura.kit.sem.conf.wms")) {
								// With "mge.fatura.kit.sem.conf.wms" on, kits fall back to
								// delivered plus conferred instead of the WMS separated quantity.
								if (ehKit(decorator)) {
									qtdEnt = isQueSomaIteGrupoAtiva
											? BigDecimalUtil
													.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
													.add(BigDecimalUtil.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA")))
											: BigDecimal.ZERO;
								} else {
									// Example: QTDNEG 10, QTDSEPWMS 7 gives qtdEnt 3, so the item
									// is billed 10 - 3 = 7.
									qtdEnt = isQueSomaIteGrupoAtiva
											? BigDecimalUtil
													.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
													.subtract(BigDecimalUtil.getValueOrZero(
															queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS")))
											: BigDecimal.ZERO;
								}

							} else {
								qtdEnt = isQueSomaIteGrupoAtiva
										? BigDecimalUtil
												.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
												.subtract(BigDecimalUtil.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS")))
										: BigDecimal.ZERO;
							}

						} else if (temQTDESTCONF) {
							// QTDNEG - QTDESTCONF, so the final subtraction leaves exactly the
							// quantity in conference stock.
							qtdEnt = isQueSomaIteGrupoAtiva
									? BigDecimalUtil
											.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
											.subtract(BigDecimalUtil
													.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF")))
									: BigDecimal.ZERO;
						} else {
							qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
									.add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA")))
									: BigDecimal.ZERO;

							// Kept so it can be added back on the last row of a lot explosion.
							qtdCorte = BigDecimalUtil
									.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"));
						}

						boolean retirarSTVenda = ("S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")))
								|| ("A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")));
						
						if ((isQueSomaIteGrupoAtiva) && (paramSTEmbut) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))
								&& (queSomaIteGrupoRset.getDouble("VLRSUBST") != 0.0D)
								&& (qtdNeg.doubleValue() != 0.0D)) {
							itemVO.setProperty("VLRUNIT",
									BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT")
											+ queSomaIteGrupoRset.getDouble("VLRSUBST")) / qtdNeg.doubleValue(),
											getDecVlrUnit(itemVO, prodVO)));
						} else if ((ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (retirarSTVenda)
								&& (!topOrigemVO.asBoolean("TEMICMS"))
								&& (ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD")))) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.setAtualizaImpostos(false);
							impostosHelpper.setCalcularTudo(false);
							final ItemNotaVO itemParaCalculoStIpiEmbutidoVOLocal = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
							ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVOLocal, desembutirIpi);
							final BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
							if (valoresSt != null) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valoresSt.vlrUnitCalc, getDecVlrUnit(itemVO, prodVO)));
								itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
								itemVO.setProperty("PERCDESC", itemParaCalculoStIpiEmbutidoVOLocal.getProperty("PERCDESC"));
								itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));
								
								// Stops the group totals loop below from overwriting the values
								// the ST calculation just produced.
								calculouDescontoST = true;

								if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
									itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
									itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
									itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
								}
							} else {
								if (desembutirIpi) {
									try {
										desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
										//
										// Depois será usado na inclusão do item
										//
										parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
									} catch (FinderException e) {
										e.printStackTrace();
									}
								}
							}
						} else if ((desembutirIpi) && (!paramStIpiEmbutidoComoDescontoItem)) {
							BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
							try {
								DynamicVO aliqIpiVO = (DynamicVO) this.dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
								double vlrUnitSomaIte = isQueSomaIteGrupoAtiva
										? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0;
								// IPI backed out of the group unit price. Example: 110.00 / (1 +
								// 10 / 100) = 100.00. If the rate is not found the unit is left
								// unchanged, but the total is still recomputed.
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(
										vlrUnitSomaIte / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100),
										getDecVlrUnit(itemVO, prodVO)));
								if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
									itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(
											vlrUnitSomaIte / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100),
											getDecVlrUnit(itemVO, prodVO)));
								}
							} catch (FinderException localFinderException1) {
							}
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							//
							// Depois será usado na inclusão do item
							//
							parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
							if (itemVO.asDouble("VLRUNITMOE") > 0.0D) {
								itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
							}

						} else {
							BigDecimal vlrTotal = isQueSomaIteGrupoAtiva ? BigDecimalUtil
									.getRounded(
											BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")),
											2)
									: BigDecimalUtil.ZERO_VALUE;

							BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");

							if ((qtdNeg.doubleValue() != 0.0D)
									&& (0 != vlrTotal.compareTo(
											BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)))) {
								// Example: total 100.00 over 3 gives 33.3333. Unless the total has
								// priority, it is then rebuilt from unit × quantity and can drift
								// from 100.00.
								vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx),
										getDecVlrUnit(itemVO, prodVO));
							}

							if (!paramVlrTotalEhPrioridade) {
								vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
							}

							itemVO.setProperty("VLRUNIT", vlrUnitario);
							itemVO.setProperty("VLRTOT", vlrTotal);

						}
						if (!calculouDescontoST) {
							for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
								itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
										isQueSomaIteGrupoAtiva
												? BigDecimalUtil.getValueOrZero(
														queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i]))
												: BigDecimal.ZERO);
							}
							// PERCDESC = VLRDESC / VLRTOT × 100, e.g. 5 / 200 gives 2.50. A mask
							// is applied by formatting and parsing with the default locale, so the
							// mask's decimals decide the rounding. A zero total skips this.
							if ((ArrayUtils.indexOf(CAMPOS_TOTAL_ITEM, "VLRDESC") >= 0)
									&& (itemVO.asBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0)) {
								BigDecimal percDesc = itemVO.asBigDecimal("VLRDESC")
										.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
								percDesc = percDesc.multiply(BigDecimal.valueOf(100));

								if (StringUtils.getEmptyAsNull(this.paramMascarapercdesc) != null) {
									DecimalFormat dfFormat = new DecimalFormat(this.paramMascarapercdesc);
									String valorPerDesc = dfFormat.format(percDesc);
									percDesc = BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue());
								} else {
									percDesc = BigDecimalUtil.getRounded(percDesc, 2);
								}
								itemVO.setProperty("PERCDESC", percDesc);
							}
						}
					}

					if ((temQTDSEPWMS) && (cfg.isUmaNotaPorPedido())) {
						boolean usaNovaEstFat = MGECoreParameter
								.getParameterAsBoolean("mge.usa.nova.estrat.corte.faturamento");

						BigDecimal qtdeFaturar = BigDecimal.ZERO;

						// New strategy: pending = QTDNEG - QTDENTREGUE, then the cut balance is
						// consumed across passes. Example: pending 10 with cut 4 gives 6 and cut
						// 0. Pending 3 with cut 4 gives 0 and leaves cut 1.
						if (usaNovaEstFat) {
							qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(
									BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")));

							if (saldoQtdCorte.doubleValue() > 0) {
								if (qtdeFaturar.doubleValue() >= saldoQtdCorte.doubleValue()) {
									qtdeFaturar = qtdeFaturar.subtract(saldoQtdCorte);
									saldoQtdCorte = BigDecimal.ZERO;
								} else {
									saldoQtdCorte = saldoQtdCorte.subtract(qtdeFaturar);
									qtdeFaturar = BigDecimal.ZERO;
								}
							}
						} else {
							qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(
									BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(
											BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA"))));
						}

						// Apenas itens que utilizam o wms serão considerados.
						boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
						if (paramUtilizaLocal && itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) > 0
								&& validarQtdWMS) {
							DynamicVO localVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
									"LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
							validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
						}

						BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDSEPWMS"));
						if (validarQtdWMS && qtdSepWMS.doubleValue() > 0 && qtdeFaturar.doubleValue() > 0
								&& !"Q".equals(tipMov)) {
							if (qtdeFaturar.doubleValue() != decorator.getDouble("QTDSEPWMS")) {
								String msg = "";
								msg = msg.concat("Erro no processo de faturamento com WMS.");
								msg = msg.concat(" Produto: ");
								msg = msg.concat(String.valueOf(decorator.getLong("CODPROD")));
								msg = msg.concat(" Qtde pendente de faturamento: ");
								msg = msg.concat(qtdeFaturar.toString());
								msg = msg.concat(" Qtde separada no WMS: ");
								msg = msg.concat(String.valueOf(decorator.getDouble("QTDSEPWMS")));
								msg = msg.concat(". Faturamento ajustado para qtde separada no WMS.");
								this.mensagens.add(msg);
							}

							itemVO.setProperty("QTDNEG", qtdSepWMS);
						} else {
							itemVO.setProperty("QTDNEG", qtdeFaturar);
						}
					} else if ((temQTDESTCONF) && (cfg.isUmaNotaPorPedido())) {
						BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDESTCONF"));
						// A zero conference quantity leaves QTDNEG as inicializaItemNota set it.
						if (qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
							itemVO.setProperty("QTDNEG", isExplodindoLote ? decorator.getBigDecimal(campoQtd)
									: qtdEstConf);
						}
					} else if (temQTDTGFCOI) {
						itemVO.setProperty("QTDNEG",
								BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDTGFCOI")));
					} else if (cfg.getItensQtdFaturar() != null) {
						itemVO.setProperty("QTDNEG", qtdNeg);
					} else {
						// Default: remaining = qtdNeg - qtdEnt, e.g. 10 - 4 = 6. During lot
						// explosion the current row's QTDNEG is used.
						itemVO.setProperty("QTDNEG",
								isExplodindoLote ? decorator.getBigDecimal(campoQtd) : qtdNeg.subtract(qtdEnt));
					}

					// Set again only by atualizaControle below, which controls whether the next
					// pass re-reads this same row.
					isExplodindoLote = false;
					
					boolean ehKitOuComponente = ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")) || "D".equals(itemVO.asString("USOPROD"));
					if ((cfg.isFaturarTransbordo()) || ((topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))
							|| ((topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))
							|| (tratarPrecoCusto(topOrigemVO))) {

						BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
						BigDecimal vlrUnit;
						if (cfg.isInterCompany()) {
							// Intercompany uses the table price when a table code is set,
							// otherwise the average sale price over notasSelecao.
							if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0)
								vlrUnit = getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"),
										itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"),
										cabVO.asTimestamp("DTNEG"));
							else
								vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
						} else {
							if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
								nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"),
										cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
										cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"),
										cabVO.asTimestamp("DTNEG"));
								if (nuTab == null) {
									vlrUnit = BigDecimal.ZERO;
								} else
									vlrUnit = BigDecimalUtil
											.getValueOrZero(ComercialUtils.obtemPreco3(nuTab,
													itemVO.asBigDecimal("CODPROD"),
													itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
													itemVO.asString("CONTROLE")));
							} else {
								vlrUnit = BigDecimalUtil
										.getValueOrZero(ComercialUtils.obtemPrecoCusto(
												topFaturaVO.asString("USARPRECOCUSTO"),
												itemVO.asString("CONTROLE"), cabVO.asBigDecimal("CODEMP"),
												itemVO.asBigDecimal("CODLOCALORIG"),itemVO.asBigDecimal("CODPROD")));
							}
						}

						// A missing price table gives zero, which aborts unless the header accepts
						// a zero unit price.
						if ((vlrUnit.doubleValue() == 0.0D) && (!ComercialUtils.aceitaVlrUnitZero(cabVO))) {
							throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04667",
									new Exception("Preço de venda não pode ser zero. Produto: "
											+ itemVO.asBigDecimal("CODPROD"))));
						}
						// Unit, total and cost change only when the price actually changed. An
						// existing discount percent is then re-applied through refazVlrDesc.
						if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
							itemVO.setProperty("VLRUNIT", vlrUnit);
							itemVO.setProperty("VLRTOT",
									getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
							itemVO.setProperty("VLRCUS", vlrUnit);

							if (itemVO.asDouble("PERCDESC") != 0.0D)
								refazerDesconto = true;
						}
					} else if (("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) && (ehKitOuComponente)) {
						// Kit prices are never recalculated. The warning is added once per call.
						if (addMsgRecalculoPrecoKitComponente) {
							mensagens.add("A TOP está com a opção 'Recalcular preço prod. ao faturar' marcada porém o preço dos KITs não serão recalculados.");
							addMsgRecalculoPrecoKitComponente = false;
						}
					} else if ((!"S".equals(topFaturaVO.asString("ATUALPRECOFAT")))
							|| ((paramDtValRecalcPreco) && (cabOrigemVO.getProperty("DTVAL") != null)
									&& (cabOrigemVO.asTimestamp("DTVAL").getTime() >= cabVO.asTimestamp("DTNEG")
											.getTime()))) {
						if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO")))
								&& ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
							refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
						}
					} else {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					}
					

					if ("S".equals(topFaturaVO.asString("SOLCOMPRA")))
						itemVO.setProperty("SOLCOMPRA", "S");

					boolean avanca = true;
					this.ultimaDtValidade = null;

					boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
					String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;
					
					String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(itemVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
					// Operator precedence matters here: && binds tighter than ||, so the third
					// alternative is the whole chain of paramEstoqueMenosReserva, RESERVA = "S",
					// VALEST not "N" and ATUALESTOQUE = 1. The outer "L" control-type test applies
					// to all three alternatives.
					boolean validarLote = (LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO))
							&& (("B".equals(topFaturaVO.asString("ATUALEST")) && ("X".equals(this.statusNota))) 
									|| (itemVO.asInt("ATUALESTOQUE") == -1)
									|| (paramEstoqueMenosReserva) && ("S".equals(itemVO.asString("RESERVA")))
										&& (!"N".equals(topFaturaVO.asString("VALEST")))
										&& (itemVO.asInt("ATUALESTOQUE") == 1))
							&& ("L".equals(tipoControleEstoque));
					
					// trimControleEstoque returning a single space means the item carries no lot.
					boolean hasControle = !" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
					
					// Returns of lot-controlled products with lot status copy the lot's current
					// status from stock.
					if ("D".equals(topFaturaVO.asString("TIPMOV")) 
							&& "L".equals(tipoControleEstoque)
								&& "S".equals(prodVO.asString("USASTATUSLOTE"))) {
						
						String statusLoteAtual = NativeSql.getString("STATUSLOTE", "TGFEST"
								, "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL"
								, new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), itemVO.asString("CONTROLE") });
						
						if (statusLoteAtual != null) {
							itemVO.setProperty("STATUSLOTE", statusLoteAtual);
						}
					}
					
					if (validarLote && hasControle) {
						validarLoteVencido(itemVO);
					}

					boolean adiarAtualEstoque = (itemVO.asInt("ATUALESTOQUE") == 0) && ("S".equals(topFaturaVO.asString("ADIARATUALEST")));
					boolean controlePorLote = "L".equals(tipoControleEstoque);
					if ((controlePorLote) && (!hasControle) && (isLoteDaConferencia()) && (adiarAtualEstoque)) {
						DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
						throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04668",
								new Exception("Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n[Top: "
										+ topFaturaVO.asBigDecimal("CODTIPOPER").toString() + " - "
										+ topFaturaVO.asString("DESCROPER").toString() + ", "
										+ "Configuração da conferência: " + configConferenciaVO.asBigDecimal("NUCCO").toString() + " - "
										+ configConferenciaVO.asString("DESCRICAO") + "].")));
					}

					itemVO.asBigDecimal("QTDNEG");
					ConferenciaHelper confHelper = new ConferenciaHelper(cabOrigemVO.asBigDecimal("NUNOTA"));
					boolean considerarLoteDaConferencia = (controlePorLote) && (confHelper.getConfiguracaoConferencia() != null)
							&& (confHelper.getConfiguracaoConferencia().asBoolean("EXPLODIRLOTE"));
					

					// Precedence again: this reads (!validarLote && !considerarLoteDaConferencia)
					// || hasControle. An item that already carries a lot always takes the
					// stock-validation path. Otherwise the else branch splits the quantity into
					// lots through atualizaControle.
					if ((!validarLote) && (!considerarLoteDaConferencia) || (hasControle)) {
						// Reserved origin items are checked against stock without subtracting
						// reserves. No stock zeroes the quantity and counts the item as ignored;
						// less stock caps it and counts it as partial.
						if (("S".equals(decorator.getString("RESERVA")))
								&& (!"N".equals(topOrigemVO.asString("VALEST")))) {
							if ((!cfg.isValidarEstoqueAntes()) || (!"V".equals(cabVO.asString("TIPMOV")))) {
								if ((!paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
									ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils.validaEstoque(
											itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"),
											itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"),
											itemVO.asString("STATUSLOTE"));
									if (!"N".equals(rve.valEst)) {
										if (rve.qtdEst.doubleValue() <= 0.0D) {
											itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
											qtdItensIgnoradosFaltaEstoque++;
										} else if (rve.qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
											itemVO.setProperty("QTDNEG", rve.qtdEst);
											qtdItensParciaisFaltaEstoque++;
										}
									}
								} else if (alterouStatusLote) {
									EstoqueHelpper.validarStatusLote(itemVO, novoStatusLote);
								}
							} else {
								itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
							}
						} else {
							String valEst = null;
							BigDecimal qtdEst = BigDecimal.ZERO;

							if ((cfg.isValidarEstoqueAntes()) && ("V".equals(cabVO.asString("TIPMOV")))) {
								
								itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
					            
							} else {
								// Billing from WMS, from conference, or with validation disabled
								// skips the stock check entirely.
								if ((faturaPeloEstWMS) || (faturarPelaConferencia) || (cfg.isIgnorarValidacaoEstoque())) {
									valEst = "N";
								} else {
									avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);

									itemVO.setAceptTransientProperties(true);
									// Transient property so validaEstoque can see the source note.
									itemVO.setProperty("NUNOTAORIG", decorator.getBigDecimal("NUNOTA"));
									ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
									valEst = rve.valEst;
									qtdEst = rve.qtdEst;
								}
								// With the full-return parameter on, purchase returns ("E") are
								// not limited by stock.
								if (("A".equals(valEst)) && (this.paramDevolverCompraCompleta) && ("E".equals(cabVO.asString("TIPMOV"))))
									valEst = "N";
								if ((!"N".equals(valEst)) && (cfg.isFaturaEmEstoque())
										&& (qtdEst.doubleValue() < itemVO.asDouble("QTDNEG"))) {
									if (qtdEst.doubleValue() <= 0.0D) {
										itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
										qtdItensIgnoradosFaltaEstoque++;
										if ("E".equals(cabVO.asString("TIPMOV")))
											this.msgItensAtualizadosFaltaEstoque
													.add("Ajustado a Qtd. da Devolução para a Qtd. em estoque! Produto "
															+ itemVO.asBigDecimal("CODPROD").toString());
									} else {
										if ("S".equals(topFaturaVO.asString("VALIDAAGRUPMIN"))) {
											double agrupMin = prodVO.asDouble("AGRUPMIN");

											// Rounds down to a whole multiple. Example: stock 17,
											// minimum group 5 gives trunc(3.4) × 5 = 15.
											if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdEst.doubleValue())) {
												qtdEst = BigDecimalUtil.valueOf(BigDecimalUtil
														.truncate(qtdEst.doubleValue() / agrupMin, 0).intValue()
														* agrupMin);
												mensagens.add(String.format(
														"O estoque disponível do produto %s não é compatível com seu agrupamento mínimo, foi faturado somente o suficiente para respeitá-lo.",
														itemVO.asBigDecimal("CODPROD").toString()));
											}
										}

										itemVO.setProperty("QTDNEG", qtdEst);
										qtdItensParciaisFaltaEstoque++;
									}
									if ("E".equals(cabVO.asString("TIPMOV"))) {
										this.mensagens
												.add("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: "
														+ itemVO.asBigDecimal("CODPROD"));
										this.msgItensAtualizadosFaltaEstoque
												.add("Ajustado a Qtd. da Devolução para a Qtd. em estoque! Produto "
														+ itemVO.asBigDecimal("CODPROD").toString());
									}
								}
							}
						}
					} else {
						if ((houveExplosaoLote)
								&& (BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero("VLRDESC")) != 0)) {
							// The flag is visible only during atualizaControle. The finally block
							// always clears it.
							JapeSession.putProperty("desconsidera.recalculo.desc.explosao", Boolean.valueOf(true));
						}

						try {
							avanca = atualizaControle(campoQtd, itemVO, prodVO, decorator, cabVO);

							isExplodindoLote = (!avanca);
						} finally {
							JapeSession.putProperty("desconsidera.recalculo.desc.explosao", Boolean.valueOf(false));
						}
					}

					// The location check runs again after lot handling. Its result decides whether
					// the cursor advances.
					avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);

					// A component discounted in full moves its discount into the note-level
					// indemnity total, and the item discount is cleared.
					if ((this.paramDescIndenizacao) && ("D".equals(itemVO.asString("USOPROD")))
							&& (itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC"))
							&& (itemVO.asDouble("VLRDESC") != 0.0D)) {
						this.totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
						itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					}
					else if (!"D".equals(itemVO.asString("USOPROD")) && (itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()
							|| ((isQueSomaIteGrupoAtiva && queSomaIteGrupoRset != null))
									&& (BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT"))
											.compareTo(itemVO.asBigDecimalOrZero("VLRTOT")) != 0)))
						itemVO.setProperty("VLRTOT",
								getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					else if ((paramConfKitInd) && ("D".equals(itemVO.asString("USOPROD")))
							&& itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()) {
						itemVO.setProperty("VLRTOT",
								getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					}
					
					
					if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topFaturaVO)) {
						
						if (paramValidarCasasDecimaisFaturamentoNota) {
							ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);
						}
						
						if (!isVolumeAlternativo(itemVO, prodVO)) {
							itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
						} 

					}

					qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

					// The item is created only for a positive quantity, an indemnity component, or
					// a complement return that allows zero. Otherwise the source row is treated as
					// skipped.
					if ((!(qtdNeg.doubleValue() <= 0.0D) || ((this.paramDescIndenizacao)
							&& ("D".equals(itemVO.asString("USOPROD")))))
							|| (permiteDevolverNotaDeComplementoComQtdZerada())) {

						if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
							// The embedded ST/IPI reduction is scaled the same way. Example: 12.00
							// over qtdOri 10 billed at 4 gives 4.80.
							proporcional(itemVO, qtdOri, qtdNeg);
							parcelaReducaoDevidoIpiStEmbutido = BigDecimalUtil.getRounded(
									parcelaReducaoDevidoIpiStEmbutido.divide(qtdOri, BigDecimalUtil.MATH_CTX)
									.multiply(qtdNeg, BigDecimalUtil.MATH_CTX), 2);
						}

						if (refazerDesconto) {
							refazVlrDesc(itemVO, prodVO);
						}

						arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);

						ResumoItemFaturado resumoItem = (ResumoItemFaturado) this.resumoOrigemRemessa
								.get(keySequenciaFaturada);
						// The key was registered earlier in this pass, so the lookup always finds
						// an entry.
						resumoItem.addQtdFaturada(qtdNeg);

						PersistentLocalEntity itemEntity = null;

						// M3 comes from the product when the unit is the product's own unit,
						// otherwise from the alternate unit's factor.
						if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
							itemVO.setProperty("M3",
									itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
							if ((this.transfVendaCompra) && (this.paramUtilizaLocal))
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
						} else {
							DynamicVO volAltVO = UnidadeProdutoUtils
									.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),itemVO.asString("CONTROLE"));

							if (volAltVO != null) {
								BigDecimal vlrDigitado = BigDecimalUtil
										.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(
												itemVO.asBigDecimal("QTDNEG"), volAltVO),
												UnidadeProdutoUtils.getDecimaisVOA());
								itemVO.setProperty("M3",
										vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
							}

							if (cfg.isFaturarTransbordo())
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
							else if ((this.transfVendaCompra) && (this.paramUtilizaLocal)) {
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
							}
							
							if (StringUtils.getEmptyAsNull(this.paramCodVolProibido) != null) {
								try {
									DynamicVO cplParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
											"ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });

									// The partner's billing unit replaces the item unit only if
									// the product has that alternate unit and it differs from the
									// current one.
									if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
										DynamicVO volFatVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),cplParcVO.asString("CODVOLFAT"),itemVO.asString("CONTROLE"));
										if ((volFatVO != null)
												&& (!cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL")))) {
											itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
										}
									}
								} catch (FinderException localFinderException2) {
								}

							}
							itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
							itemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						}
						// Any existing item with the same key is removed first, so createEntity
						// does not collide.
						try {
							itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
									new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
							itemEntity.remove();

						} catch (FinderException localFinderException3) {
						}
						
						recalcularValoresEmMoeda(itemVO);
						
						ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
				        ccFlexHelp.setCabecalhoNota(cabVO);
				        boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
				        // Without flex for the destination, flex adjustment and retention values
				        // are cleared.
				        if (!temFlexDestino) {
				          itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
				          itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
				        }
				        
						itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
						
						// Executa regras dinâmicas
						if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento")) {
							RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE",
									RegraDinamicaHelper.PORTAIS,
									RegraDinamicaHelper.SALVAR_ITEM);
							regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
							regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
							regrasDinamicas.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
						}

						// Reloaded so the totals below use the values computed on save, such as
						// ICMS.
						itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
								new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

						if (ehTransfICMS) {
							transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS")
									/ itemVO.asDouble(campoQtd);
							totTransfICMS += itemVO.asDouble("VLRICMS");
						}
						// Components (USOPROD "D") never enter the note totals.
						if (!"D".equals(itemVO.asString("USOPROD"))) {
							total += itemVO.asDouble("VLRTOT") + itemVO.asDouble("VLRIPI") - itemVO.asDouble("VLRDESC")
									- itemVO.asDouble("VLRREPRED");

							if (topFaturaVO.asBoolean("SOMASUBST")) {
								total += itemVO.asDouble("VLRSUBST");
							}
							baseICMS += itemVO.asDouble("BASEICMS");
							vlrICMS += itemVO.asDouble("VLRICMS");
						}
						long codProd = decorator.getLong("CODPROD");
						long codLocal = decorator.getLong("CODLOCALORIG");
						String controle = ComercialUtils
								.trimControleEstoque(decorator.getString("CONTROLE"));

						boolean temProdutoPai = false;
						try {
							decorator.findColumn("PRODUTO_PAI");
							temProdutoPai = true;
						} catch (SQLException localSQLException2) {
						}
						String chaveProdutoPai;
						if (temProdutoPai) {
							chaveProdutoPai = decorator.getString("PRODUTO_PAI");
							if (StringUtils.isEmpty(chaveProdutoPai)) {
								chaveProdutoPai = "*";
							}
						} else {
							chaveProdutoPai = "*";
						}

						// Consumes the following source rows that fold into the item just created.
						// They must share the parent product ("*" matches any), the product, the
						// location (unless transbordo) and the control. For tipMov 1 or 2 the
						// control must also equal the new item's. Each row gets its TGFVAR link
						// through incluiVarSer. With one note per order, or when the cursor must
						// not advance, only one row is linked.
						while ((!queSomaIteEOF) && ((("*".equals(chaveProdutoPai)
								|| (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(decorator.getString("PRODUTO_PAI")))))
								&& (codProd == decorator.getLong("CODPROD"))
								&& ((cfg.isFaturarTransbordo()) || (codLocal == decorator.getLong("CODLOCALORIG")))
								&& ((controle.equals(ComercialUtils
										.trimControleEstoque(decorator.getString("CONTROLE"))))
										|| (itemVO.asLong("CODPROD") != decorator.getLong("CODPROD")))
								&& (("1-2".indexOf(tipMov) < 0) || (("1-2".indexOf(tipMov) >= 0) && (ComercialUtils
										.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils
												.trimControleEstoque(decorator.getString("CONTROLE"))))))))

						{
							if ((!houveExplosaoLote) && (isExplodindoLote)) {
								houveExplosaoLote = true;
							}
							boolean ultimoItemExplosaoLote = false;
							// qtdEnt is the share of the new item credited to this source row.
							// Grouped example: the item holds 8 and two rows have 5 and 6 open.
							// The first row takes 5, leaving 3. The second takes 6, but when
							// billing from stock, WMS or conference it is capped at the remaining
							// 3.
							if ((cfg.isUmaNotaPorPedido()) || (isExplodindoLote)) {
								if ((temQTDTGFCOI) || (this.producaoOtica)) {
									qtdEnt = BigDecimal.ZERO;
								} else {
									qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
								}
							} else {
								if (this.producaoOtica) {
									qtdEnt = BigDecimal.ZERO;
								} else {
									qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd))
											.subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")))
											.subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")));

									if (houveExplosaoLote) {
										ultimoItemExplosaoLote = true;
										qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
									}
									// When delivered already exceeds negotiated in absolute value,
									// the row takes whatever is left of the item, and the lot-cut
									// add-back is cancelled.
									if (Math.abs(decorator.getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).doubleValue())) {
										qtdEnt = qtdNeg;
										ultimoItemExplosaoLote = false;
									}

									if (((cfg.isFaturaEmEstoque()) || (temQTDSEPWMS) || (temQTDESTCONF)) && (qtdEnt.doubleValue() > qtdNeg.doubleValue())) {
										qtdEnt = qtdNeg;

										ultimoItemExplosaoLote = false;
									}
								}
							}
							qtdNeg = qtdNeg.subtract(qtdEnt);

							// On the row that closes a lot explosion, the conferred quantity held
							// in qtdCorte is added back to the linked quantity.
							if (ultimoItemExplosaoLote) {
								qtdEnt = qtdEnt.add(qtdCorte);
							}

							incluiVarSer(cabVO, itemVO, decorator.getBigDecimal("NUNOTA"),
									decorator.getBigDecimal("SEQUENCIA"), qtdEnt,
									!"N".equals(decorator.getString("FATURAR")), false);
							boolean wmsrastmedser = (Boolean) MGECoreParameter.getParameter("mgewms.rastreabilidade.medicamentos.por.serie");

							if ((((!"T".equals(topOrigemVO.asString("TIPMOV"))) && ("E".equals(tipoControleEstoque))) || (("S"
									.equals(prodVO.asString("WMSPRODRASTSERMED"))) && ("L".equals(tipoControleEstoque)) && (wmsrastmedser)))) {

								if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
									DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
									// Global serials apply only when the note type is not D or E
									// and the new TOP's stock update is E or B.
									if ((("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && (("E-B".indexOf(newTopVO.asString("ATUALEST")) > -1)))) {
										int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
												itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"),
												decorator.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
										// When no serial was copied from the source, the item is
										// reloaded and its serials are adjusted.
										if (qtdSerInc == 0) {
											this.dwfEntityFacade.getDAOInstance("ItemNota")
											.populateDeattachedValueObject(itemVO, null, true, false, false);
											NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
										}
									}
								} else {
									incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
											itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"),
											decorator.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
								}

							}

							// avanca is false when the same source row must produce another item,
							// e.g. the next lot. The cursor then stays put, and the cut sentinel
							// and explosion flag are kept.
							if (avanca) {
								queSomaIteEOF = (!decorator.next());
								saldoQtdCorte = saldoCorteInicial;
								houveExplosaoLote = false;
							}

							if ((cfg.isUmaNotaPorPedido()) && (LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO)) && (this.ultimaDtValidade != null)) {
								atualizaDtValidade(itemVO);
							}

							if ((cfg.isUmaNotaPorPedido()) || (!avanca))
								break;
						}

						boolean atualizouItem = false;
						if ("X".equals(this.statusNota)) {
							Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(
									new FinderWrapper("ItemNota",
											"this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?",
											new Object[] { cabVO.asBigDecimal("NUNOTA"), this.seq, "P" }));
							if (!itensPendentes.isEmpty()) {
								PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
								DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
								itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

								if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"),
										itemVO.asString("RESERVA"))) {
									// ATUALESTMP 2 is stored as 1. Other values are copied as they
									// are.
									itemUpdVO.setProperty("ATUALESTOQUE",
											topFaturaVO.asBigDecimalOrZero("ATUALESTMP")
											.compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : topFaturaVO.asBigDecimalOrZero("ATUALESTMP"));
								} else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
								} else if (("R".equals(topFaturaVO.asString("ATUALEST")))
										|| ("E".equals(topFaturaVO.asString("ATUALEST")))) {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ONE);
								} else {
									itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								}

								// "^ true" negates each test. The condition reads: ATUALESTTERC is
								// not "N", the item is not USOPROD "S", and the TOP is not a
								// complement.
								if (("N".equals(topFaturaVO.asString("ATUALESTTERC")) ^ true)
										& ("S".equals(itemVO.asString("USOPROD")) ^ true)
										&& ("S".equals(topFaturaVO.asString("COMPLEMENTO")) ^ true)) {
									if (("P".equals(topFaturaVO.asString("ATUALESTTERC"))
											|| ("T".equals(topFaturaVO.asString("ATUALESTTERC"))))) {
										itemUpdVO.setProperty("TERCEIROS", "S");
										itemUpdVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
									} else {
										ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemUpdVO,
												cabVO.asBigDecimal("CODPARC"),
												topFaturaVO.asString("ATUALESTTERC"), this.dwfEntityFacade);
									}
								}
								recalcularValoresEmMoeda(itemUpdVO);
								itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
								atualizouItem = true;
							}
						}

						if (!atualizouItem) {
							itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
									new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						}
					} else {
						descontarContado(nomeContagem, decorator.getString("USOPROD"));

						// A skipped row releases its counting slot. When billing from stock
						// without leaving items pending, the source item is marked as no longer
						// pending.
						if ((!cfg.isDeixarItemPendente()) && (cfg.isFaturaEmEstoque())) {
							PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
									new Object[] { decorator.getBigDecimal("NUNOTA"),
											decorator.getBigDecimal("SEQUENCIA") });

							DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
							itemUpdVO.setProperty("PENDENTE", "N");
							recalcularValoresEmMoeda(itemUpdVO);
							itemEntity.setValueObject((EntityVO) itemUpdVO);
							itemUpdVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
									new Object[] { itemUpdVO.asBigDecimal("NUNOTA"),
											itemUpdVO.asBigDecimal("SEQUENCIA") });
						}

						queSomaIteEOF = (!decorator.next());
						saldoQtdCorte = saldoCorteInicial;
					}
					// Collected once per pass and passed to calcularDescPeDaNota at the end.
					reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(parcelaReducaoDevidoIpiStEmbutido);
					if (("V".equals(cabVO.asString("TIPMOV"))) && (this.paramUsaDescontoEspecialParceiro)) {
						DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
						BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
						if (percDescEspecial.doubleValue() != 0.0D) {
							PersistentLocalEntity persistentItemNota = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {
									itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
							itemVO = (DynamicVO) persistentItemNota.getValueObject();
							BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
							BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), 
									itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), 
									itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

							int decimais = 2;
							if (prodVO.asInt("DECVLR") != 0)
								decimais = prodVO.asInt("DECVLR");
							// The percent is rounded to two decimals after dividing by 100.
							// Example: 3.5% gives 0.035, rounded HALF_UP to 0.04. A unit of 50.00
							// then loses 2.00 and becomes 48.00.
							percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
							BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), decimais);
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						
							refazVlrDesc(itemVO, prodVO);
							BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), 
									itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), 
									itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
							recalcularValoresEmMoeda(itemVO);
							persistentItemNota.setValueObject((EntityVO) itemVO);
							if (vlrOutrosDescontosParceiro == null) {
								vlrOutrosDescontosParceiro = BigDecimal.ZERO;
							}
							// The drop in net item value is accumulated as the partner's other
							// discounts.
							vlrOutrosDescontosParceiro = vlrOutrosDescontosParceiro.add(oldVlrTotLiq.subtract(newVlrTotLiq));
						}
					}

					distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
				}
			}
			// Conference lots are valid only for this run.
			this.lotesConferencia = null;
			NativeSql sql = new NativeSql(this.jdbcWrapper);
			sql.loadSql(CentralFaturamento.class, "queInsVARKit.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet varRset = sql.executeQuery();
			while (varRset.next()) {
				DynamicVO varVO = (DynamicVO) this.dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", varRset.getBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIA", varRset.getBigDecimal("SEQUENCIA"));

				varVO.setProperty("NUNOTAORIG", varRset.getBigDecimal("NUNOTAORIG"));
				varVO.setProperty("SEQUENCIAORIG", varRset.getBigDecimal("SEQUENCIAORIG"));
				varVO.setProperty("QTDATENDIDA", varRset.getBigDecimal("QTDATENDIDA"));
				varVO.setProperty("CUSATEND", varRset.getBigDecimal("CUSATEND"));
				varVO.setProperty("ORDEMPROD", varRset.getBigDecimal("ORDEMPROD"));

				this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}
			if ((this.paramEditMPSomaApenasKit) && (!this.paramConfKitInd)) {
				somarPrecoMP(cabVO.asBigDecimal("NUNOTA"));
			}
			if (!this.paramPreservaQtdVol) {
				BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade, this.jdbcWrapper);

				// Math.round rounds half up to a whole number of volumes, e.g. 2.5 gives 3.
				cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
			}

			if (this.paramSomaPesoMetroCubico) {
				NativeSql sqlVol = new NativeSql(this.jdbcWrapper);
				sqlVol.appendSql(" SELECT ");
				sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
				sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESOBRUTO, ");
				sqlVol.appendSql(" SUM(C.PESO) AS SOMAPESO, ");
				sqlVol.appendSql(" MAX(PESOBRUTOMANUAL) AS PESOBRUTOMANUAL,");
				sqlVol.appendSql(" MAX(PESOLIQUIMANUAL) AS PESOLIQUIMANUAL ");
				sqlVol.appendSql(" FROM TGFCAB C ");
				sqlVol.appendSql(" WHERE ");
				// Sums measures from every source header linked to the new note through TGFVAR.
				// The manual-weight flags take the maximum.
				sqlVol.appendSql(
						" EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA) ");
				sqlVol.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = sqlVol.executeQuery();
				if (rs.next()) {
					cabVO.setProperty("M3", rs.getBigDecimal("SOMAM3"));
					cabVO.setProperty("PESOBRUTO", rs.getBigDecimal("SOMAPESOBRUTO"));
					cabVO.setProperty("PESO", rs.getBigDecimal("SOMAPESO"));
					
					cabVO.setProperty("PESOLIQUIMANUAL", rs.getString("PESOLIQUIMANUAL"));
					cabVO.setProperty("PESOBRUTOMANUAL", rs.getString("PESOBRUTOMANUAL"));
				}
			}

			// Note-level discount and totals from the sums accumulated over the created items.
			calcularDescPeDaNota(cabVO, total, baseICMS, vlrICMS, transfICMS, reducaoDevidoIpiStEmbutido);
		} finally {
			// Always restores the stock-only flag and the validation type, even on failure.
			JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "N");
			ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
		}
	}
}
