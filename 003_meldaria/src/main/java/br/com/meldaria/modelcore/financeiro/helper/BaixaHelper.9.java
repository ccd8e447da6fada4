package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class BaixaHelper implements Serializable {

	private BigDecimal usuarioLogado;

	private Collection rateioTituloEmBaixa;

	private Collection resumoOutrosImpostosMensais;

	private FinanceiroVO tituloEmBaixaVO;

	private EntityFacade dwfFacade;

	private double valorPendencia;
	private BigDecimal numeroPendencia;

	private DadosBaixa dadosBaixa;

	private Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto;

	private boolean paramCalculaImpostosMensaisReceita;

	private boolean paramManterJuroProporcional;

	private DadosOriginais dadosOriginais;

	private boolean reterImpostosRetroativos = true;

	/**
	 * Snapshot of one tax row. valorCalculado and baseCalculada are not set by getInstance; they
	 * accumulate the amounts already given to earlier titles.
	 */
	private static class OutrosImpostos {

		BigDecimal aliquota;
		BigDecimal base;
		BigDecimal codImp;
		String digitado;
		BigDecimal tipImp;
		BigDecimal valor;
		BigDecimal valorCalculado;
		BigDecimal baseCalculada;

		public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
			OutrosImpostos outrosImpostos = new OutrosImpostos();

			outrosImpostos.aliquota = impVO.getALIQUOTA();
			outrosImpostos.base = impVO.getBASE();
			outrosImpostos.codImp = impVO.getCODIMP();
			outrosImpostos.digitado = impVO.getDIGITADO();
			outrosImpostos.tipImp = impVO.getTIPIMP();
			outrosImpostos.valor = impVO.getVALOR();

			return outrosImpostos;
		}

	}

	private double incluirAlterarOutrosImpostos(FinanceiroVO tituloVO, boolean ehUltimoTitulo) throws Exception {

		// Each tax is split by this title's share of the settlement. Non-last titles get the
		// rounded share and add it to valorCalculado/baseCalculada; the last title gets whatever
		// is left, so the parts always sum to the original. Example: valor 100.00 in thirds gives
		// 33.33, 33.33, then 100.00 - 66.66 = 33.34.
		BigDecimal proporcaoBaixa = BigDecimalUtil.valueOf(this.getProporcaoBaixa(tituloVO));

		BigDecimal totalOutrosImpostos = BigDecimal.ZERO;
		Iterator<OutrosImpostos> ite = dadosOriginais.outrosImpostos.iterator();
		while (ite.hasNext()) {

			OutrosImpostos imposto = ite.next();

			BigDecimal nufin = tituloVO.asBigDecimal("NUFIN");
			PersistentLocalEntity impFinEntity = null;
			ImpostoFinanceiroVO impFinVO = null;

			if (nufin != null) {

				// A FinderException only means no row exists yet for this NUFIN and CODIMP.
				// impFinEntity stays null and a new row is created below.
				try {
					impFinEntity = this.dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { nufin, imposto.codImp });
					impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) impFinEntity.getValueObject()).wrapInterface(ImpostoFinanceiroVO.class);
				} catch (FinderException e) {
				}

			}

			if (impFinVO == null) {
				impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro")).wrapInterface(ImpostoFinanceiroVO.class);
			}

			impFinVO.setNUFIN(tituloVO.asBigDecimal("NUFIN"));
			impFinVO.setCODIMP(imposto.codImp);
			impFinVO.setDIGITADO(imposto.digitado);
			impFinVO.setTIPIMP(imposto.tipImp);
			impFinVO.setALIQUOTA(imposto.aliquota);

			BigDecimal novaBase = null;
			BigDecimal novoValor = null;
			if (ehUltimoTitulo) {

				// This branch reads valorCalculado and baseCalculada, which are filled only by
				// earlier non-last calls on the same dadosOriginais.
				novoValor = imposto.valor.subtract(imposto.valorCalculado);
				novaBase = imposto.base.subtract(imposto.baseCalculada);
			} else {

				novoValor = imposto.valor.multiply(proporcaoBaixa);
				novoValor = BigDecimalUtil.getRounded(novoValor, 2);

				novaBase = imposto.base.multiply(proporcaoBaixa);
				novaBase = BigDecimalUtil.getRounded(novaBase, 2);

				if (imposto.valorCalculado != null) {
					imposto.valorCalculado = imposto.valorCalculado.add(novoValor);
				} else {
					imposto.valorCalculado = novoValor;
				}

				if (imposto.baseCalculada != null) {
					imposto.baseCalculada = imposto.baseCalculada.add(novaBase);
				} else {
					imposto.baseCalculada = novaBase;
				}

			}

			// tipImp is used as a sign factor, so each tax adds to or subtracts from the total
			// according to its type.
			totalOutrosImpostos = totalOutrosImpostos.add(novoValor.multiply(imposto.tipImp));

			impFinVO.setVALOR(novoValor);
			impFinVO.setBASE(novaBase);

			if (impFinEntity != null) {
				impFinEntity.setValueObject(impFinVO);
			} else {
				this.dwfFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinVO);
			}

		}

		incluirOutrosImpostosMensais(tituloVO);

		double totalOutrosImpMensais = BigDecimalUtil.getRoundedDouble(this.getTotalOutrosImpostosMensais(this.dadosBaixa, proporcaoBaixa.doubleValue()), 2);

		double totalOutrosImpostosAtualizarTitulo = totalOutrosImpostos.doubleValue() + totalOutrosImpMensais;

		return totalOutrosImpostosAtualizarTitulo;
	}

	/**
	 * Key format is "codEmp:codParc:codImp", e.g. "1:25:3". Returns null when no batch summary is
	 * loaded.
	 */
	private OutrosImpostosMensaisInfo getInfoOutrosImpostosBaixaAuto(BigDecimal codParc, BigDecimal codEmp, BigDecimal codImp) {
		if (this.resumoOutrosImpostosBaixaAuto != null) {
			String chave = codEmp + ":" + codParc + ":" + codImp;
			return this.resumoOutrosImpostosBaixaAuto.get(chave);
		}
		return null;
	}

	public double incluirOutrosImpostosMensais(FinanceiroVO tituloVO) throws Exception {
		if (!this.validaOutrosImpostosMensais()) {
			return 0.0;
		}

		return this.percorreResumoOutrosImpostosMensais(tituloVO, null, this.dadosBaixa.getValoresBaixa().getVlrDesdob());

	}

	public Element consultaOutrosImpostosMensais(double vlrDesdob) throws Exception {
		if (!this.validaOutrosImpostosMensais()) {
			return null;
		}

		Element impostosMensaisElem = new Element("impostosMensais");

		this.percorreResumoOutrosImpostosMensais(this.tituloEmBaixaVO, impostosMensaisElem, vlrDesdob);

		return impostosMensaisElem;
	}

	/**
	 * Expense titles always qualify; revenue titles qualify only with the parameter on. The net
	 * base (VLRDESDOB minus discount and, optionally, card fee) must be positive.
	 */
	private boolean validaOutrosImpostosMensais() throws Exception {
		if (!this.ehDespesa() && !this.paramCalculaImpostosMensaisReceita) {
			return false;
		}

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? this.tituloEmBaixaVO.asDouble("CARTAODESC") : 0;


		if (this.tituloEmBaixaVO.getVLRDESDOB().doubleValue() - (parcelaCartaoDesc + this.tituloEmBaixaVO.getVLRDESC().doubleValue()) <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Computes each monthly tax for the title. With a null element it persists ImpostoFinanceiro
	 * rows and returns the negated total; with an element it only appends XML and returns 0.
	 */
	private double percorreResumoOutrosImpostosMensais(FinanceiroVO tituloVO, Element impostosMensaisElem, double vlrDesdob) throws Exception {

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? tituloVO.asDouble("CARTAODESC") : 0;

		double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + tituloVO.getVLRDESC().doubleValue());

		double totalOutrosImpTitulo = 0;

		double proporcaoBaixa = this.getProporcaoBaixa(tituloVO);



		Iterator ite = this.resumoOutrosImpostosMensais.iterator();
		while (ite.hasNext()) {
			OutrosImpostosMensaisInfo impInfo = (OutrosImpostosMensaisInfo) ite.next();

			double baseDevida = 0;
			double totalRetido = 0;

			// The lookup uses tituloEmBaixaVO's partner and company, not tituloVO's.
			OutrosImpostosMensaisInfo impInfoBaixaAuto = this.getInfoOutrosImpostosBaixaAuto(this.tituloEmBaixaVO.getCODPARC(), this.tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());

			// A batch summary already holds the future base, so this title's base is not added
			// again; without one, the current base plus this title's base is used.
			if (impInfoBaixaAuto != null) {
				if (this.ehReceita()) {
					baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
					totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
				} else {
					baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
					totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
				}
			} else {
				if (this.ehReceita()) {
					baseDevida = impInfo.getBaseDevidaAtualReceitas();
					totalRetido = impInfo.getTotalRetidoReceitas();
				} else {
					baseDevida = impInfo.getBaseDevidaAtualDespesas();
					totalRetido = impInfo.getTotalRetidoDespesas();
				}

				baseDevida += baseTituloEmBaixa;
			}

			// Retention applies only once the base reaches the tax minimum. Example: aliquota
			// 4.65, baseDevida 12000, totalRetido 10000 gives (12000 - 10000) * 0.0465 = 93.00.
			if (baseDevida >= impInfo.getValorMinimo()) {

				// This check may clear reterImpostosRetroativos, and the flag is read right after
				// it; when false the tax is skipped.
				this.verificarRetencaoRetroativa();

				if (!this.reterImpostosRetroativos) {
					continue;
				}

				double aliquota = impInfo.getAliquota() / 100;

				double vlrBase = baseDevida - totalRetido;

				double valorRetencao = vlrBase * aliquota;

				if (valorRetencao > 0) {

					// In a batch, the retention is scaled to this title's share of the batch base.
					if (impInfoBaixaAuto != null) {
						valorRetencao = valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa());
					}

					BigDecimal valorRateado = BigDecimal.valueOf(valorRetencao).multiply(BigDecimal.valueOf(proporcaoBaixa));

					valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao, 2);

					// valorRetencao > 0 means aliquota is nonzero here. The base is rebuilt from
					// the unrounded shared value before that value is rounded.
					BigDecimal baseRateada = BigDecimalUtil.getRounded(valorRateado.doubleValue() / aliquota, 2);
					valorRateado = BigDecimalUtil.getRounded(valorRateado, 2);

					BigDecimal tipoImposto = BigDecimal.ONE.negate();
					String digitado = "N";

					if (impostosMensaisElem == null) {


						// If the title's invoice already has this tax withheld (TIPIMP -1), no row
						// is written and it is left out of the total.
						if ((BigDecimalUtil.getValueOrZero(tituloVO.getNUNOTA()).intValue()) > 0) {
							final Collection<?> outrosImpostos = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1",
									new Object[] { tituloVO.getNUNOTA(), impInfo.getCodImposto() }));

							if (!outrosImpostos.isEmpty()) {
								continue;
							}
						}

						ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) this.dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);
						impFinVO.setNUFIN(tituloVO.getNUFIN());
						impFinVO.setCODIMP(impInfo.getCodImposto());
						impFinVO.setBASE(baseRateada);
						impFinVO.setALIQUOTA(BigDecimal.valueOf(impInfo.getAliquota()));
						impFinVO.setVALOR(valorRateado);
						impFinVO.setTIPIMP(tipoImposto);
						impFinVO.setDIGITADO(digitado);


						// Updates the existing row for NUFIN and CODIMP in place, or creates it
						// when the finder fails.
						try {
							final PersistentLocalEntity impEntity = this.dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { tituloVO.getNUFIN(), impInfo.getCodImposto() });

							final DynamicVO oldImpFinVO = (DynamicVO) impEntity.getValueObject();

							oldImpFinVO.setProperty("BASE", impFinVO.getBASE());
							oldImpFinVO.setProperty("ALIQUOTA", impFinVO.getALIQUOTA());
							oldImpFinVO.setProperty("VALOR", impFinVO.getVALOR());
							oldImpFinVO.setProperty("TIPIMP", impFinVO.getTIPIMP());
							oldImpFinVO.setProperty("DIGITADO", impFinVO.getDIGITADO());

							impEntity.setValueObject((EntityVO) oldImpFinVO);

						} catch (FinderException e) {
							this.dwfFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinVO);
						}

						totalOutrosImpTitulo += valorRetencao;
					} else {
						Element impostoMensalElem = new Element("impostoMensal");
						impostoMensalElem.setAttribute("codImposto", impInfo.getCodImposto().toString());
						impostoMensalElem.setAttribute("base", baseRateada.toString());
						impostoMensalElem.setAttribute("aliquota", BigDecimal.valueOf(impInfo.getAliquota()).toString());
						impostoMensalElem.setAttribute("valorRateado", valorRateado.toString());
						impostoMensalElem.setAttribute("tipImp", tipoImposto.toString());
						impostoMensalElem.setAttribute("digitado", digitado);

						impostosMensaisElem.addContent(impostoMensalElem);
					}

				}

			}

		}

		// Negated so callers can add it as a deduction.
		return 0 - totalOutrosImpTitulo;

	}

	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO) throws Exception {
		return incluirPendencia(tituloBaseVO, BigDecimal.ZERO);
	}

	/**
	 * Creates the pending title for the unpaid rest as a copy of the base title. Acerto de frete
	 * is registered only when numeroAcertoFrete is positive; the one-argument overload passes
	 * zero.
	 */
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO, BigDecimal numeroAcertoFrete) throws Exception {
		FinanceiroVO novoTituloVO = (FinanceiroVO) ((DynamicVO) tituloBaseVO).buildClone();

		// The key and references are cleared so createEntity inserts a new row instead of touching
		// the base title.
		novoTituloVO.setNUFIN(null);
		((DynamicVO) novoTituloVO).setPrimaryKey(null);
		((DynamicVO) novoTituloVO).clearReferences();

		this.executeListener(7, (DynamicVO) novoTituloVO);

		if (this.rateioTituloEmBaixa != null) {
			novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(this.rateioTituloEmBaixa));
		}

		
		DadosBaixa.DadosPendencia dadosPendencia = this.dadosBaixa.getDadosPendencia();

		novoTituloVO.setVLRIRF(BigDecimalUtil.valueOf(dadosPendencia.getVlrIrf()));
		novoTituloVO.setVLRISS(BigDecimalUtil.valueOf(dadosPendencia.getVlrIss()));
		novoTituloVO.setVLRINSS(BigDecimalUtil.valueOf(dadosPendencia.getVlrInss()));
		novoTituloVO.setVLRVENDOR(BigDecimalUtil.valueOf(dadosPendencia.getVlrVendor()));

		// Interest is carried over only with the parameter on, TIPJURO "1" and a nonzero original
		// interest; otherwise it starts at zero.
		if (this.paramManterJuroProporcional && "1".equals(novoTituloVO.asString("TIPJURO")) && dadosPendencia.getVlrJuroOriginal() != 0) {
			novoTituloVO.setVLRJURO(BigDecimal.valueOf(dadosPendencia.getVlrJuroIncluso()));
		} else {
			novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
		}

		novoTituloVO.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRDESC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setCARTAODESC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setDESPCART(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setVLRJURONEGOC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTANEGOC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJUROLIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTALIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJUROEMBUT(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTAEMBUT(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setVLRBAIXA(null);
		novoTituloVO.setDHBAIXA(null);
		novoTituloVO.setDTVENC(dadosPendencia.getDtVencimento());
		novoTituloVO.setCODUSUBAIXA(null);
		novoTituloVO.setCODTIPOPERBAIXA(null);
		novoTituloVO.setCODEMPBAIXA(null);

		novoTituloVO.setNUBCO(null);

		novoTituloVO.setNOSSONUM(null);
		novoTituloVO.setProperty("CODIGOBARRA", null);
		novoTituloVO.setProperty("LINHADIGITAVEL", null);
		novoTituloVO.setProperty("NUMREMESSA", null);

		novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(this.valorPendencia));

		novoTituloVO.setVLRCHEQUE(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setCODUSU(this.usuarioLogado);

		// The devolution link is dropped when it points to the devolution being processed in this
		// settlement.
		if (novoTituloVO.getNUDEV() != null && this.dadosBaixa.getDadosAdicionais().getNumeroDevolucao() != null && novoTituloVO.getNUDEV().compareTo(this.dadosBaixa.getDadosAdicionais().getNumeroDevolucao()) == 0) {
			novoTituloVO.setNUDEV(null);
		}

		double vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrVarCambial(), 2);
		if (vlrVarCambial != 0) {
			// With exchange variation, the pending value is rebuilt from the original amount.
			// Example: desdob 800 + pending 300 - variation 100 = 1000, minus base VLRDESDOB 700
			// gives 300.
			double vlrDesdobOriginal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2) - vlrVarCambial;

			novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(vlrDesdobOriginal - tituloBaseVO.getVLRDESDOB().doubleValue()));

			BigDecimal vlrCambial = BigDecimalUtil.valueOf(vlrVarCambial - tituloBaseVO.getVLRVARCAMBIAL().doubleValue());
			novoTituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(vlrCambial, 2));
		}

		// Set before createEntity so the flag is already present while the pending row is created.
		JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);

		PersistentLocalEntity pendencia = this.dwfFacade.createEntity("Financeiro", (EntityVO) novoTituloVO);

		FinanceiroVO pendenciaVO = (FinanceiroVO) ((DynamicVO) pendencia.getValueObject()).wrapInterface(FinanceiroVO.class);

		this.numeroPendencia = pendenciaVO.getNUFIN();

		BigDecimal evento24 = BigDecimal.valueOf(24);
		Collection<PersistentLocalEntity> liberacoesEntity = null;
		// Released approvals of event 24 on the base title are split: the base keeps its old value
		// in VLRANTERIOR and takes its new VLRDESDOB, and a copy is created for the pending title.
		// This runs after numeroPendencia is set, which the copy uses as NUCHAVE.
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.DHLIB IS NOT NULL AND this.EVENTO = ?", new Object[] { tituloBaseVO.asBigDecimal("NUFIN"), evento24 });
		liberacoesEntity = dwfFacade.findByDynamicFinder(finder);

		Iterator iterator = liberacoesEntity.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity liberacaoTituloBaseEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO liberacaoTituloBaseVO = (DynamicVO) liberacaoTituloBaseEntity.getValueObject();

			liberacaoTituloBaseVO.setProperty("VLRANTERIOR", liberacaoTituloBaseVO.asBigDecimal("VLRLIBERADO"));

			liberacaoTituloBaseVO.setProperty("VLRLIBERADO", tituloBaseVO.getVLRDESDOB());
			liberacaoTituloBaseVO.setProperty("VLRATUAL", tituloBaseVO.getVLRDESDOB());

			liberacaoTituloBaseEntity.setValueObject((EntityVO) liberacaoTituloBaseVO);

			DynamicVO libNovoTituloVO = liberacaoTituloBaseVO.buildClone();

			libNovoTituloVO.setProperty("NUCHAVE", this.numeroPendencia);
			libNovoTituloVO.setProperty("VLRATUAL", novoTituloVO.getVLRDESDOB());
			libNovoTituloVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRDESDOB());

			this.dwfFacade.createEntity("LiberacaoLimite", (EntityVO) libNovoTituloVO);

		}

		if (numeroAcertoFrete != null && numeroAcertoFrete.intValue() > 0) {
			registraAcertoFrete(pendenciaVO, numeroAcertoFrete);
		}

		this.executeListener(6, pendenciaVO);

		return pendenciaVO;
	}

}
