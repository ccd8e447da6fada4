package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class BaixaHelper implements Serializable{
	/**
	 * Holds the title's base data and its other-tax entries. The list starts empty, never null.
	 */
	private static class DadosOriginais {
		FinanceiroVO tituloBase;
		List<OutrosImpostos> outrosImpostos = new ArrayList<OutrosImpostos>();

		public DadosOriginais() {
		}
	}

	/**
	 * 64 significant digits with HALF_UP rounding, so intermediate BigDecimal results keep far
	 * more precision than the two decimals stored.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static String ESTOQUE = "E";
	private static String SUBTIPO_VENDA_PIX = "10";
	private BigDecimal nuBanco;
	private BigDecimal numFre;
	private BigDecimal nuBcoReceitaAntecipaBx;
	private BigDecimal numFreAntecipaBx;
	private BigDecimal usuarioLogado;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection liberacoesSolicitadas;
	private Collection<BigDecimal> lstTitulosEmBaixa;
	private Collection lstVariosTipTitulos;
	private Collection mensagens;
	private Collection outrosImpostosOriginal;
	private Collection rateioTituloEmBaixa;
	private Collection rateioVeiculoTituloEmBaixa;
	private Collection resumoOutrosImpostosMensais;
	private Collection resumoOutrosImpostosDiarios;
	private Collection resumoOutrosImpostos;
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private DynamicVO empresaVO;
	private FinanceiroVO tituloEmBaixaVOOriginal;
	private DynamicVO tipoTituloVO;
	private MontantesBaixa montantesBaixa;
	private Map<String, Object> montantesBaixaRateador;
	private PersistentLocalEntity tituloEmBaixa;
	private boolean ehBaixaConvencional = true;
	private boolean ehBaixaAutomaticaAgrupada;	
	private boolean baixaAgrupada;
	private boolean incluiAcertoFrete = true;
	private boolean paramUsaLiberacaoLimites;
	private double baseDevidaOutrosImpostosMensais;
	private double baseDevidaOutrosImpostosDiarios;
	private double totalOutrosImpostos;
	private double valorCalculadoBaixa;
	private double valorInformadoBaixa;
	private double valorLiquidoBaixa;
	private double valorPendencia;
	private double valorTroco;
	private double valorCredito;
	private boolean baixandoPeloEDI;
	private boolean baixandoBoletoRapido;
	private boolean baixandoPelaBaixaAutomatica;
	private BigDecimal numeroPendencia;
	private EntityFacade dwfFacade;
	private boolean incluirMovimentoBancario;
	private Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto;
	private BigDecimal codTipoPerCredCompensar;
	private BigDecimal codNatCredCompensar;
	private BigDecimal codProjCredCompensar;
	private BigDecimal codCencusCredCompensar;
	private BigDecimal codTipTitCompCredito;
	private boolean paramCalculaImpostosMensaisReceita;
	private Boolean paramCalculaImpostosMensaisNota;
	private boolean paramCalculaImpostosDiarioReceita;
	private Boolean paramCalculaImpostosDiarioNota;
	private Boolean paramSubstContaBaixa;
	private boolean paramManterJuroProporcional;
	private boolean paramPropJuroMultaEmbBaixaParcial;
	private DadosOriginais dadosOriginais;
	private Timestamp dtBaixa;
	private boolean reterImpostosRetroativos = true;
	private boolean retencaoRetroativa;
	private boolean paramUtilizarPredataParaDataLancamento;
	private boolean paramUsaRecebimentoComCartao;
	private boolean imprimirComprovanteCartao = true;
	private Collection<BaixaHelperListener> listeners;
	private boolean manterJurosMulta = false;
	private boolean recalculaOutrosImpostosPorDentro = false;
	/**
	 * Defaults to a null settlement date and keeps retroactive withholding on.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado)
			throws Exception {
		this(nuFin, usuarioLogado, null);
	}

	/**
	 * Keeps retroactive withholding on.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado,
			Timestamp dtBaixa) throws Exception {
		this(nuFin, usuarioLogado, dtBaixa, true);
	}

	/**
	 * Order matters: title, title type and company are loaded before validation, and validation
	 * runs before the other-tax summaries, which read tituloEmBaixaVO and dtBaixa. dadosBaixa is
	 * not set here, so it must be assigned before incluirOutrosImpostosDiarios runs.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado,
			Timestamp dtBaixa, boolean reterImpostosRetroativos) throws Exception {
		this.usuarioLogado = usuarioLogado;

		lstVariosTipTitulos = new ArrayList();
		lstTitulosEmBaixa = new ArrayList();
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();
		dadosOriginais = new DadosOriginais();
		listeners = new ArrayList<BaixaHelperListener>();

		dwfFacade = EntityFacadeFactory.getDWFFacade();
		tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject())
				.wrapInterface(FinanceiroVO.class);
		tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
				tituloEmBaixaVO.getCODTIPTIT());
		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", tituloEmBaixaVO
				.getCODEMP());
		paramUsaLiberacaoLimites = ((Boolean) MGECoreParameter
				.getParameter("com.usa.liberacao.limite")).booleanValue();
		paramCalculaImpostosMensaisNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
		paramCalculaImpostosMensaisReceita = ((Boolean) MGECoreParameter
				.getParameter("fin.calc.impostos.mensais.para.receita.financeiro")).booleanValue();
		paramCalculaImpostosDiarioNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.diario.nota");
		paramCalculaImpostosDiarioReceita = ((Boolean) MGECoreParameter
				.getParameter("fin.calc.impostos.diario.para.receita.financeiro")).booleanValue();
		paramSubstContaBaixa = ((Boolean) MGECoreParameter
				.getParameter("fin.substitui.conta.bancaria"));
		paramManterJuroProporcional = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.proporcional.baixa.com.pendencia");
		paramPropJuroMultaEmbBaixaParcial = MGECoreParameter.getParameterAsBoolean("mgefin.proporcionaliza.juro.multa.embutido.baixa.parcial");

		paramUtilizarPredataParaDataLancamento = MGECoreParameter.getParameterAsBoolean("mgefin.utilizar.predata.para.data.lancamento");
		paramUsaRecebimentoComCartao = RecebimentoComCartaoHelper.usaRecebimentoComCartao();

		// The list of titles being settled always starts with this title.
		lstTitulosEmBaixa.add(nuFin);

		impressoesSolicitadas = new ArrayList();
		this.dtBaixa = dtBaixa;
		this.reterImpostosRetroativos = reterImpostosRetroativos;

		incluirMovimentoBancario = true;

		recalculaOutrosImpostosPorDentro = recalculaOutrosImpostosPorDentro(); 

		validaTitulo();

		carregaOutrosImpostosBaixa();

		// Monthly and daily summaries are loaded once, here, for the date given to the constructor
		// (which may be null).
		carregaResumoOutrosImp("M", paramCalculaImpostosMensaisReceita, paramCalculaImpostosMensaisNota);
		carregaResumoOutrosImp("D", paramCalculaImpostosDiarioReceita, paramCalculaImpostosDiarioNota);

		addListener(new BaixaHelperListenerAdapter());
	}

	private void carregaResumoOutrosImp(String impCalcDiaMes, boolean paramCalculaImpostosReceita, boolean paramCalculaImpostosNota) throws Exception {
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		// && binds tighter than ||, so the summary is skipped for (a non-expense with receivable
		// calculation off) or (a stock-origin title with note calculation on). Skipping leaves an
		// empty list, not null.
		if ((!ehDespesa()) && (!paramCalculaImpostosReceita)
				|| "E".equals(tituloEmBaixaVO.asString("ORIGEM"))
				&& paramCalculaImpostosNota) {
			if (ehCalcMes) {
				resumoOutrosImpostosMensais = new ArrayList();
			} else {
				resumoOutrosImpostosDiarios = new ArrayList();
			}
		} else {
			OutrosImpostosHelpper outrosImpostosHelpper = new OutrosImpostosHelpper(
					tituloEmBaixaVO);
			Double baseDevidaOutrosImpostosAux = Double.valueOf(outrosImpostosHelpper
					.getBaseDevidaImpostos());
			Collection resumoOutrosImpostosAux = OutrosImpostosHelpper
					.getResumoOutrosImpostos(
							Arrays.asList(new BigDecimal[] { tituloEmBaixaVO
									.asBigDecimal("NUFIN") }),
									dtBaixa, impCalcDiaMes).values();
			if (ehCalcMes) {
				baseDevidaOutrosImpostosMensais = baseDevidaOutrosImpostosAux
						.doubleValue();
				resumoOutrosImpostosMensais = resumoOutrosImpostosAux;
			} else {
				baseDevidaOutrosImpostosDiarios = baseDevidaOutrosImpostosAux
						.doubleValue();
				resumoOutrosImpostosDiarios = resumoOutrosImpostosAux;
			}
		}
	}

	/**
	 * For expenses the parameters are not checked; only the positive-base test below applies.
	 */
	private boolean validaOutrosImpostos(String impCalcDiaMes) throws Exception {
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		double parcelaCartaoDesc = 0.0;
		if (!ehDespesa()) {
			if (ehCalcMes) {
				if (!paramCalculaImpostosMensaisReceita) {
					return false;
				}
				boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");
				if (subTxAdmBaseOutrosImp) {
					parcelaCartaoDesc = tituloEmBaixaVO.asDouble("CARTAODESC");
				}
			} else {
				if (!paramCalculaImpostosDiarioReceita) {
					return false;
				}
			}
		}

		// The net base must be positive. Example: 100.00 - (3.00 card fee + 97.00 discount) = 0,
		// so no other taxes are withheld.
		if (tituloEmBaixaVO.getVLRDESDOB().doubleValue() - (parcelaCartaoDesc + tituloEmBaixaVO.getVLRDESC().doubleValue()) <= 0.0) {
			return false;
		}

		return true;
	}

	public double incluirOutrosImpostosDiarios(FinanceiroVO tituloVO) throws Exception {
		if (!validaOutrosImpostos("D")) {
			return 0.0;
		}

		// Daily taxes use the settlement's installment value from dadosBaixa, not the title's
		// stored value.
		return percorreResumoOutrosImpostos(tituloVO, null, dadosBaixa.getValoresBaixa().getVlrDesdob(), "D");
	}

	/**
	 * Withholds each summarized tax whose accumulated base reaches its minimum. With impostosElem
	 * null it persists ImpostoFinanceiro rows. Otherwise it only appends XML and the total stays
	 * zero. The result is negated so callers can add it as a deduction.
	 */
	private double percorreResumoOutrosImpostos(FinanceiroVO tituloVO, Element impostosElem, double vlrDesdob, String impCalcDiaMes) throws Exception {
		double parcelaCartaoDesc = 0.0;
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		Collection resumoOutrosImpostos;
		// Only monthly taxes subtract the card administrator fee from the base.
		if (ehCalcMes) {
			boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");
			if (subTxAdmBaseOutrosImp) {
				parcelaCartaoDesc = tituloVO.asDouble("CARTAODESC");
			}
			resumoOutrosImpostos = resumoOutrosImpostosMensais;
		} else {
			resumoOutrosImpostos = resumoOutrosImpostosDiarios;
		}

		double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + tituloVO.getVLRDESC().doubleValue());
		double totalOutrosImpTitulo = 0.0;
		double proporcaoBaixa = getProporcaoBaixa(tituloVO);

		if (resumoOutrosImpostos != null) {
			Iterator ite = resumoOutrosImpostos.iterator();
			while (ite.hasNext()) {
				OutrosImpostosInfo impInfo = (OutrosImpostosInfo) ite.next();
				double baseDevida = 0.0;
				double totalRetido = 0.0;
				// Automatic-settlement info already carries the future base including this title.
				// Otherwise the current base gets this title's base added below.
				OutrosImpostosInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());
				if (impInfoBaixaAuto != null) {
					if (ehReceita()) {
						baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
						totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
					} else {
						baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
						totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
					}
				} else {
					if (ehReceita()) {
						baseDevida = impInfo.getBaseDevidaAtualReceitas();
						totalRetido = impInfo.getTotalRetidoReceitas();
					} else {
						baseDevida = impInfo.getBaseDevidaAtualDespesas();
						totalRetido = impInfo.getTotalRetidoDespesas();
					}

					baseDevida += baseTituloEmBaixa;
				}
				// Below the tax's minimum base nothing is withheld for that tax in this
				// settlement.
				if (baseDevida >= impInfo.getValorMinimo()) {
					verificarRetencaoRetroativa();

					// With retroactive withholding off, every tax that reaches its minimum is
					// skipped.
					if (!reterImpostosRetroativos) {
						continue;
					}

					// Example: rate 1.5 gives 0.015. Base 12000.00 minus 6000.00 already withheld
					// gives 6000.00, so the retention is 90.00.
					double aliquota = impInfo.getAliquota() / 100.0D;
					double vlrBase = baseDevida - totalRetido;
					double valorRetencao = vlrBase * aliquota;
					// A zero rate yields zero here, so the division by aliquota further down never
					// divides by zero.
					if (valorRetencao > 0.0D) {
						if (impInfoBaixaAuto != null) {
							// Scales to this title's share of the grouped base. Example: 2000 /
							// 8000 turns 90.00 into 22.50.
							valorRetencao *= baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa();
						}
						// Built from the unrounded retention before the next line rounds it.
						BigDecimal valorRateado = BigDecimal.valueOf(valorRetencao).multiply(BigDecimal.valueOf(proporcaoBaixa));
						valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao, 2);

						// The base is derived back from the prorated value. Example: 22.50 x 0.5 =
						// 11.25, and 11.25 / 0.015 = 750.00.
						BigDecimal baseRateada = BigDecimalUtil.getRounded(valorRateado.doubleValue() / aliquota, 2);
						valorRateado = BigDecimalUtil.getRounded(valorRateado, 2);
						// -1 marks these as other taxes. The note lookup below filters on the same
						// TIPIMP.
						BigDecimal tipoImposto = BigDecimal.ONE.negate();
						String digitado = "N";
						if (impostosElem == null) {
							// If the linked note already has this tax, the financial entry is not
							// created, so the tax is not counted twice.
							if (BigDecimalUtil.getValueOrZero(tituloVO.getNUNOTA()).intValue() > 0) {
								Collection<?> outrosImpostos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1", new Object[]{tituloVO.getNUNOTA(), impInfo.getCodImposto()}));
								if (!outrosImpostos.isEmpty()) {
									continue;
								}
							}
							ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO)dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);
							impFinVO.setNUFIN(tituloVO.getNUFIN());
							impFinVO.setCODIMP(impInfo.getCodImposto());
							impFinVO.setBASE(baseRateada);
							impFinVO.setALIQUOTA(BigDecimal.valueOf(impInfo.getAliquota()));
							impFinVO.setVALOR(valorRateado);
							impFinVO.setTIPIMP(tipoImposto);
							impFinVO.setDIGITADO(digitado);
							// Upsert keyed by (NUFIN, CODIMP): update an existing row, or create
							// one when the finder fails.
							try {
								PersistentLocalEntity impEntity = dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { tituloVO.getNUFIN(), impInfo.getCodImposto() });
								DynamicVO oldImpFinVO = (DynamicVO)impEntity.getValueObject();
								oldImpFinVO.setProperty("BASE", impFinVO.getBASE());
								oldImpFinVO.setProperty("ALIQUOTA", impFinVO.getALIQUOTA());
								oldImpFinVO.setProperty("VALOR", impFinVO.getVALOR());
								oldImpFinVO.setProperty("TIPIMP", impFinVO.getTIPIMP());
								oldImpFinVO.setProperty("DIGITADO", impFinVO.getDIGITADO());
								impEntity.setValueObject((EntityVO) oldImpFinVO);
							} catch (FinderException e) {
								dwfFacade.createEntity("ImpostoFinanceiro", impFinVO);
							}
							// Accumulates the rounded retention, not the prorated valorRateado.
							totalOutrosImpTitulo += valorRetencao;
						} else {
							Element impostoAuxElem = new Element(ehCalcMes.booleanValue() ? "impostoMensal" : "impostoDiario");
							impostoAuxElem.setAttribute("codImposto", impInfo.getCodImposto().toString());
							impostoAuxElem.setAttribute("base", baseRateada.toString());
							impostoAuxElem.setAttribute("aliquota", BigDecimal.valueOf(impInfo.getAliquota()).toString());
							impostoAuxElem.setAttribute("valorRateado", valorRateado.toString());
							impostoAuxElem.setAttribute("tipImp", tipoImposto.toString());
							impostoAuxElem.setAttribute("digitado", digitado);
							impostosElem.addContent(impostoAuxElem);
						}
					}
				}
			}
		}
		// Zero when no summary exists or nothing was withheld.
		return -totalOutrosImpTitulo;
	}

	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario) {
		this.incluirMovimentoBancario = incluirMovimentoBancario;
	}

	public void setIncluiAcertoFrete(boolean incluiAcertoFrete) {
		this.incluiAcertoFrete = incluiAcertoFrete;
	}

	public void setManterJurosMulta(boolean manterJurosMulta) {
		this.manterJurosMulta = manterJurosMulta;
	}

	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa,
			double totalBaixa) throws Exception {
		baixaAgrupada(dadosbaixa, totalBaixa, 0);
	}
	public BigDecimal getNumeroPendencia() {
		return numeroPendencia;
	}
}
