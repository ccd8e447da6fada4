package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class BaixaHelper implements Serializable {

	private BigDecimal usuarioLogado;
	private Collection resumoOutrosImpostosMensais;
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private DynamicVO empresaVO;
	private DynamicVO tipoTituloVO;
	private double baseDevidaOutrosImpostosMensais;
	private double totalOutrosImpostos;
	private EntityFacade dwfFacade;
	private boolean incluirMovimentoBancario;
	private boolean paramCalculaImpostosMensaisReceita;
	private boolean paramCalculaImpostosDiarioReceita;
	private Boolean paramSubstContaBaixa;
	private boolean reterImpostosRetroativos = true;
	private boolean retencaoRetroativa;
	private boolean manterJurosMulta = false;

	/**
	 * Builds the DadosBaixa for tituloEmBaixaVO at dtBaixa. A manual baixa also fills the default
	 * operation, bank account, bank entry and cash-regime taxes. Any exception, including the
	 * validation errors below, is rethrown through MGEModelException.throwMe.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros, Timestamp dtMovBancario)
			throws MGEModelException {
		try {
			TipoOperacaoVO topBaixaVO = null;
			BigDecimal codLctoBanco = BigDecimal.ZERO;
			BigDecimal codContaBanco = BigDecimal.ZERO;

			String historicoBanco = null;
			String nomeFantasia = null;

			// This local shadows the dadosBaixa field, which is left unassigned here. The same
			// holds for empresaVO and tipoTituloVO further down.
			DadosBaixa dadosBaixa = new DadosBaixa(dtBaixa);
			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
			DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
			DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
			DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

			if (dtMovBancario != null) {
				dadosBaixa.setDtMovBancario(dtMovBancario);
			}

			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
			// Only the exact flag "S" allows changing the currency. Null or any other value gives
			// false.
			dadosBaixa.setAlteraMoedaBaixa("S".equals(usuarioVO.asString("PERMALTMOEDA")));
			dadosBaixa.setVlrDesdobNegociacao(tituloEmBaixaVO.getVLRDESDOB().doubleValue());
			dadosBaixa.setBaixaAutomatica(ehBaixaAutomatica);
			dadosBaixa.setNossoNum(tituloEmBaixaVO.getNOSSONUM());
			dadosBaixa.setNumDuplicata(tituloEmBaixaVO.getNUMDUPL());

			dadosAdicionais.setCodEmpresa(tituloEmBaixaVO.getCODEMP());
			dadosAdicionais.setNufin(tituloEmBaixaVO.getNUFIN());
			dadosAdicionais.setNumNota(tituloEmBaixaVO.getNUMNOTA());
			dadosAdicionais.setDtNeg(tituloEmBaixaVO.getDTNEG());

			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if (!usaMeldariaCivil) {
				alterarMoeda(dtBaixa);
			}

			// An automatic baixa skips this block, so its bank data, operation and party data stay
			// unset.
			if (!ehBaixaAutomatica) {
				topBaixaVO = getTopBaixaPadrao();
				codLctoBanco = getCodLancamentoPadrao();
				codContaBanco = getContaPadraoBaixa();
				historicoBanco = getHistoricoPadrao();

				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						tituloEmBaixaVO.getCODEMP());
				nomeFantasia = empresaVO.asString("NOMEFANTASIA");

				if (incluirMovimentoBancario) {
					// Both null and zero count as "no account" when a bank movement is included.
					if (codContaBanco == null || codContaBanco.intValue() == 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01710", new Exception(
								"Baixa não pode ser realizada!\nNão há conta bancária!"));
					}

					DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBanco);
					String descrConta = contaVO.asString("DESCRICAO");

					// Only null is rejected here, so a zero code goes on to the HistoricoBancario
					// lookup.
					if (codLctoBanco == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01711",
								new Exception("Baixa não pode ser realizada!\nNão há conta bancária p/ lançamento de receita!\n\nVerifique nas preferências da empresa <b>"
										+ tituloEmBaixaVO.asBigDecimal("CODEMP") + " - "
										+ tituloEmBaixaVO.asString("Empresa.NOMEFANTASIA")
										+ "</b> o campo <b>Lançamento bancário receitas</b>."));
					}

					DynamicVO historicoBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", codLctoBanco);
					String descrLancamento = historicoBancVO.asString("DESCRLANCBCO");

					dadosBancarios.setCodConta(codContaBanco);
					dadosBancarios.setDescrConta(descrConta);
					dadosBancarios.setCodLancamento(codLctoBanco);
					dadosBancarios.setDescrLancamento(descrLancamento);
					dadosBancarios.setHistorico(historicoBanco);
					dadosBancarios.setNumDocumento(tituloEmBaixaVO.getNUMNOTA());
					dadosBancarios.setVlrMoedaBaixa(
							BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDABAIXA()).doubleValue());

					BigDecimal codTipTit = tituloEmBaixaVO.getCODTIPTIT();
					dadosBancarios.setCodTipTit(codTipTit);
					DynamicVO tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", codTipTit);
					String descrTipoTitulo = (String) tipoTituloVO.getProperty("DESCRTIPTIT");
					dadosBancarios.setDescrTipTit(descrTipoTitulo);
					dadosBancarios.setSubTipTit(tipoTituloVO.asString("SUBTIPOVENDA"));

					BigDecimal codBco = tituloEmBaixaVO.getCODBCO();
					dadosBancarios.setCodBanco(codBco);
					DynamicVO bancoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Banco", codBco);
					String descrBanco = (String) bancoVO.getProperty("NOMEBCO");
					dadosBancarios.setDescrBanco(descrBanco);
				} else if (paramSubstContaBaixa && !CaixaHelper.usuarioEhCaixa(usuarioLogado)) {
					dadosBancarios.setCodConta(codContaBanco);
				}

				dadosBaixa.setIncluirMovimentoBancario(incluirMovimentoBancario);

				dadosAdicionais.setNomeFantasia(nomeFantasia);

				if (topBaixaVO != null) {
					dadosAdicionais.setCodTipoOperacao(topBaixaVO.getCODTIPOPER());
					dadosAdicionais.setDescrOper(topBaixaVO.getDESCROPER());
				}

				String tipoMovimento = null;
				BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();
				// Only RECDESP -1 maps to "G". Every other value, including 0, maps to "R".
				if (tituloEmBaixaVO.getRECDESP().intValue() == -1)
					tipoMovimento = "G";
				else
					tipoMovimento = "R";

				dadosAdicionais.setRestricaoTipOper(RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro,
						tipoMovimento));
				dadosAdicionais.setCodBarras(tituloEmBaixaVO.getCODBARRA());
				dadosAdicionais.setCodParc(tituloEmBaixaVO.getCODPARC());

				CalculoInssIrpf calcInssIrpf = new CalculoInssIrpf();
				if (calcInssIrpf.temRegimeCaixa(tituloEmBaixaVO)) {
					dadosBaixa.setRegimeCaixa(true);
					// The baixa date must be set before calculaInssIrpf so the cash-regime taxes
					// use it.
					calcInssIrpf.setDtBaixa(dtBaixa);
					calcInssIrpf.calculaInssIrpf(tituloEmBaixaVO);
				}
			}

			dadosBaixa.setOrigem(tituloEmBaixaVO.getORIGEM());
			dadosBaixa.setDataVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setHistFin(tituloEmBaixaVO.getHISTORICO());
			dadosBaixa.setNomeParc(((DynamicVO) tituloEmBaixaVO.getParceiro()).asString("NOMEPARC"));
			dadosBaixa.setRazaoSocial(((DynamicVO) tituloEmBaixaVO.getParceiro()).asString("RAZAOSOCIAL"));

			boolean geraImpostos = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
			// The ternary binds looser than &&, so the result is "N" only when the parameter is on
			// and the origin is "E". Otherwise it is "S".
			dadosBaixa.setAlteraImpostos(geraImpostos && "E".equals(tituloEmBaixaVO.getORIGEM()) ? "N" : "S");

			impostos.setIssRetido("S".equals(tituloEmBaixaVO.getISSRETIDO()));
			impostos.setInssRetido("S".equals(tituloEmBaixaVO.getINSSRETIDO()));
			impostos.setIrrfRetido("S".equals(tituloEmBaixaVO.getIRFRETIDO()));

			impostos.setVlrIss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRISS()).doubleValue());
			impostos.setVlrInss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRINSS()).doubleValue());
			impostos.setVlrIrrf(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRIRF()).doubleValue());
			impostos.setVlrVendor(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVENDOR()).doubleValue());

			// Adds exchange variation to the installment value, e.g. 1000.00 + 25.00 = 1025.00.
			valoresBaixa.setVlrDesdob(tituloEmBaixaVO.asBigDecimalOrZero("VLRDESDOB")
					.add(tituloEmBaixaVO.asBigDecimalOrZero("VLRVARCAMBIAL")).doubleValue());
			valoresBaixa.setVlrDespesasCartorio(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getDESPCART()).doubleValue());
			valoresBaixa.setTaxaAdm(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCARTAODESC()).doubleValue());

			// This discount is in place when calculaValorBaixa builds the interest base below.
			// Line 301 always replaces it before the final total.
			if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.desdobramento.calculo.juros.multa")
					&& MGECoreParameter.getParameterAsBoolean("mgefin.considerar.desconto.base.juro.multa")) {
				valoresBaixa.setVlrDesconto(tituloEmBaixaVO.asDouble("VLRDESC"));
			}

			valoresBaixa.setVlrMoeda(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDA()).doubleValue());
			valoresBaixa.setVlrVarCambial(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue());

			DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",
					tituloEmBaixaVO.getCODMOEDA());
			valoresBaixa.setTipoMoeda(moedaVO.asString("TIPMOEDA"));
			valoresBaixa.setCodMoeda(tituloEmBaixaVO.getCODMOEDA().intValue());

			// Computed once and used both for the grace-period test and as the stored
			// dadosBaixa.diasAtraso.
			int diasAtraso = CalculoJuros.getDiasDeAtraso(tituloEmBaixaVO, dtBaixa, false);

			// Keeping the existing interest and fine takes precedence over recalculating. When
			// neither flag is set, the released interest and fine values are not filled.
			if (manterJurosMulta) {
				manterJurosMulta(valoresBaixa);
			} else if (calcularJuros) {
				DynamicVO parceiroVO = tituloEmBaixaVO.asDymamicVO("Parceiro");
				double taxaDiariaJuros = getTaxaDiariaJuros(parceiroVO);
				double percMulta = getTaxaMulta(parceiroVO);
				// A missing parameter means zero grace days. Interest needs diasAtraso strictly
				// greater: with 5 grace days, 5 days late skips the calculation and 6 days runs
				// it.
				int diasCarenciaJuro = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.dias.carencia.calc.juro"))
						.intValue();

				// Must be true while the interest base is computed. It is reset to false at line
				// 323 before the payable total.
				dadosBaixa.setCalculoJuro(true);
				double baseJurosMulta = calculaValorBaixa(dadosBaixa,
						tituloEmBaixaVO.getVLRDESDOB().doubleValue(), totalOutrosImpostos,
						tituloEmBaixaVO.getCODMOEDA().intValue());

				boolean consideraVlrVarCambialParaJurMult = (Boolean) MGECoreParameter
						.getParameter("fin.considera.var.camb.juros.multas");

				if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
					baseJurosMulta = baseJurosMulta
							+ BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRJURONEGOC")).doubleValue()
							+ BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRMULTANEGOC")).doubleValue();
				}

				// Stored interest and fine are cleared only when a rate exists and is not already
				// included. The zero-rate fallbacks at lines 266 and 276 therefore still read the
				// original stored values.
				if (ehReceita() && !ehBaixaAutomatica) {
					if (taxaDiariaJuros != 0 && !isJuroIncluso()) {
						tituloEmBaixaVO.setVLRJURO(BigDecimal.ZERO);
						valoresBaixa.setVlrJuros(0D);
					}

					if (percMulta != 0 && !isMultaInclusa()) {
						tituloEmBaixaVO.setVLRMULTA(BigDecimal.ZERO);
						valoresBaixa.setVlrMulta(0D);
					}
				}

				// The exchange variation is removed from the base only under Meldaria Civil with
				// the variation parameter off.
				if (!consideraVlrVarCambialParaJurMult && usaMeldariaCivil) {
					baseJurosMulta -= BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue();
				}

				// When temMoeda holds, the monthly calculation is used for both revenue and
				// expense. The grace period is not checked in this branch.
				if (temMoeda(tituloEmBaixaVO.asInt("CODMOEDA"), false)) {
					final ParametrosJurosMensais params = new ParametrosJurosMensais();
					boolean juroSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");
					params.setTipoJuro((juroSimples ? ParametrosJurosMensais.TipoJuro.SIMPLES
							: ParametrosJurosMensais.TipoJuro.COMPOSTO));
					params.setPercMulta(percMulta);

					CalculoJurosMensais calculoJurosMensaisHelper = new CalculoJurosMensais(params);
					calculoJurosMensaisHelper.setVlr(baseJurosMulta);
					calculoJurosMensaisHelper.eliminarNaoCtbz(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.checarDataPosterior(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.calcularMensal(tituloEmBaixaVO, dtBaixa);

					valoresBaixa.setVlrMulta(calculoJurosMensaisHelper.getVlrMulta());
					valoresBaixa.setVlrJuros(calculoJurosMensaisHelper.getVlrJuro());
				} else if (ehReceita() && diasAtraso > diasCarenciaJuro) {
					// TIPJURO and TIPMULTA are required before interest or a fine is computed or
					// typed.
					validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
					validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

					// A zero daily rate keeps the title's stored interest. Otherwise the
					// calculated value is rounded to 2 decimals.
					if (taxaDiariaJuros == 0) {
						valoresBaixa.setVlrJuros(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
					} else {
						valoresBaixa.setVlrJuros(BigDecimalUtil
								.getRounded(
										CalculoJuros.calculaJuros(tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2)
								.doubleValue());
					}

					if (percMulta == 0) {
						valoresBaixa.setVlrMulta(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
					} else {
						valoresBaixa.setVlrMulta(BigDecimalUtil
								.getRounded(
										CalculoJuros.calculaMulta(tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2)
								.doubleValue());
					}

					valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
					valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
				} else {
					manterJurosMulta(valoresBaixa);
				}

				valoresBaixa.setVlrJurosLib(getValorLiberado(
						BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROLIB()),
						tituloEmBaixaVO.asBigDecimal("NUFIN"), 31, dwfFacade));

				valoresBaixa.setVlrMultaLib(getValorLiberado(
						BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTALIB()),
						tituloEmBaixaVO.asBigDecimal("NUFIN"), 30, dwfFacade));
			}

			valoresBaixa.setVlrDesconto(getValorLiberado(
					BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRDESC()),
					tituloEmBaixaVO.asBigDecimal("NUFIN"), 29, dwfFacade));

			valoresBaixa.setVlrJurosEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROEMBUT()).doubleValue());
			valoresBaixa.setVlrMultaEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTAEMBUT()).doubleValue());
			valoresBaixa.setVlrJurosNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURONEGOC()).doubleValue());
			valoresBaixa.setVlrMultaNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTANEGOC()).doubleValue());

			// Starts from the field total. Daily-apportioned amounts are added on top, and monthly
			// ones are kept separately.
			impostos.setOutrosImpostos(totalOutrosImpostos);

			// Outros impostos de apuração mensal ("M") e diária ("D")
			if (ehDespesa() || paramCalculaImpostosMensaisReceita || paramCalculaImpostosDiarioReceita) {
				double totalOutrosImpMensais = getTotalOutrosImpostos(dadosBaixa, 1, "M");
				double totalOutrosImps = getTotalOutrosImpostos(dadosBaixa, 1, "D");

				impostos.setOutrosImpostosMensais(totalOutrosImpMensais);
				impostos.setOutrosImpostos(impostos.getOutrosImpostos() + totalOutrosImps);
				impostos.setOutrosImpostosMensaisInfo(resumoOutrosImpostosMensais);
				impostos.setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);
			}

			dadosBaixa.setCalculoJuro(false);
			// The total receives the field totalOutrosImpostos, so the daily amounts added at line
			// 318 are not passed in here.
			valoresBaixa.setVlrTotal(calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
					totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue()));

			dadosBaixa.setDiasAtraso(diasAtraso);
			dadosBaixa.getDadosPendencia().setDtVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setRecdesp(tituloEmBaixaVO.getRECDESP().intValue());
			dadosBaixa.setDesdobramento(tituloEmBaixaVO.getDESDOBRAMENTO());

			dadosBaixa.setReterImpostosRetroativos(reterImpostosRetroativos);
			dadosBaixa.setRetencaoRetroativa(retencaoRetroativa);

			return dadosBaixa;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		}
	}

}
