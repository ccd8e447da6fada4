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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Builds the DadosBaixa for one title being settled. dwfFacade, usuarioLogado and tituloEmBaixaVO
 * must be set before montaDadosBaixa is called. reterImpostosRetroativos defaults to true and
 * manterJurosMulta to false.
 */
public class BaixaHelper implements Serializable {

	private BigDecimal usuarioLogado;
	private Collection resumoOutrosImpostosMensais;
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private double baseDevidaOutrosImpostosMensais;
	private double totalOutrosImpostos;
	private EntityFacade dwfFacade;
	private boolean incluirMovimentoBancario;
	private boolean paramCalculaImpostosMensaisReceita;
	private Boolean paramSubstContaBaixa;
	private boolean reterImpostosRetroativos = true;
	private boolean retencaoRetroativa;
	private boolean manterJurosMulta = false;

	/**
	 * Any failure, including the validation messages thrown here, is rethrown through
	 * MGEModelException.throwMe.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros, Timestamp dtMovBancario)
			throws MGEModelException {

		try{
			TipoOperacaoVO topBaixaVO = null;
            BigDecimal codLctoBanco = BigDecimal.ZERO;
            BigDecimal codContaBanco = BigDecimal.ZERO;
            String historicoBanco = null;
            String nomeFantasia = null;

			// monta dados principais da baixa (dados financeiros)
			DadosBaixa dadosBaixa = new DadosBaixa( dtBaixa );
            DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
            DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
            DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
            DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

            // A null bank-movement date leaves the default that DadosBaixa set from dtBaixa's
            // constructor.
            if (dtMovBancario != null){
            	dadosBaixa.setDtMovBancario( dtMovBancario );
            }
			// preenche a parte financeira

			// verifica se o usuario tem permissão para alterar a moeda
			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
			// Only an exact "S" grants currency change. A null or any other value denies it.
			dadosBaixa.setAlteraMoedaBaixa(
					"S".equals( usuarioVO.asString("PERMALTMOEDA") ) );

			dadosBaixa.setVlrDesdobNegociacao( tituloEmBaixaVO.getVLRDESDOB().doubleValue() );
			dadosBaixa.setBaixaAutomatica(ehBaixaAutomatica);
			dadosBaixa.setNossoNum(tituloEmBaixaVO.getNOSSONUM());
			dadosBaixa.setNumDuplicata(tituloEmBaixaVO.getNUMDUPL());
			dadosAdicionais.setCodEmpresa(tituloEmBaixaVO.getCODEMP());
			dadosAdicionais.setNufin(tituloEmBaixaVO.getNUFIN());
			dadosAdicionais.setNumNota(tituloEmBaixaVO.getNUMNOTA());
			dadosAdicionais.setDtNeg(tituloEmBaixaVO.getDTNEG());

			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if (!usaMeldariaCivil){
				// altera a moeda do titulo (se for necessario)
				alterarMoeda( dtBaixa );
			}

			// preenche a parte bancaria
			if (!ehBaixaAutomatica){
				topBaixaVO = getTopBaixaPadrao();
				codLctoBanco = getCodLancamentoPadrao();
				codContaBanco = getContaPadraoBaixa();
				historicoBanco = getHistoricoPadrao();

				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", tituloEmBaixaVO.getCODEMP());
				nomeFantasia = empresaVO.asString("NOMEFANTASIA");

				if (incluirMovimentoBancario) {
					// A bank movement needs a bank account that is neither null nor zero. The
					// launch code is checked only for null.
					if (codContaBanco == null || codContaBanco.intValue() == 0) {
						throw new Exception("Baixa não pode ser realizada!\nNão há conta bancária!");
					}

					DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBanco);
					String descrConta = contaVO.asString("DESCRICAO");

					if (codLctoBanco == null) {
						throw new Exception(new StringBuilder(
								"Baixa não pode ser realizada!\nNão há conta bancária p/ lançamento de receita!\n\nVerifique nas preferências da empresa <b>")
								.append(tituloEmBaixaVO.asBigDecimal("CODEMP"))
								.append(" - ")
								.append(tituloEmBaixaVO.asString("Empresa.NOMEFANTASIA"))
								.append("</b> o campo <b>Lançamento bancário receitas</b>.").toString());
					}

					DynamicVO historicoBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", codLctoBanco);
					String descrLancamento = historicoBancVO.asString("DESCRLANCBCO");

					dadosBancarios.setCodConta(codContaBanco);
					dadosBancarios.setDescrConta(descrConta);
					dadosBancarios.setCodLancamento(codLctoBanco);
					dadosBancarios.setDescrLancamento(descrLancamento);

					dadosBancarios.setHistorico(historicoBanco);

					dadosBancarios.setNumDocumento(tituloEmBaixaVO.getNUMNOTA());
					dadosBancarios.setVlrMoedaBaixa(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDABAIXA()).doubleValue());

					BigDecimal codTipTit = tituloEmBaixaVO.getCODTIPTIT();
					dadosBancarios.setCodTipTit(codTipTit);
					DynamicVO tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", codTipTit);
					String descrTipoTitulo = (String) tipoTituloVO.getProperty("DESCRTIPTIT");
					dadosBancarios.setDescrTipTit(descrTipoTitulo);

					BigDecimal codBco = tituloEmBaixaVO.getCODBCO();
					dadosBancarios.setCodBanco(codBco);
					DynamicVO bancoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Banco", codBco);
					String descrBanco = (String) bancoVO.getProperty("NOMEBCO");
					dadosBancarios.setDescrBanco(descrBanco);
				}else if(paramSubstContaBaixa){
					// estamos substituindo conta bancária da baixa, para baixas "simples" (sem movimento bancario)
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
				// Only RECDESP -1 is treated as expense ("G"). Any other value, including 0, is
				// treated as "R".
				if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
					tipoMovimento = "G";
				} else {
					tipoMovimento = "R";
				}
				dadosAdicionais.setRestricaoTipOper(RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro, tipoMovimento));

				dadosAdicionais.setCodBarras(tituloEmBaixaVO.getCODBARRA());

				dadosAdicionais.setCodParc(tituloEmBaixaVO.getCODPARC());



				CalculoInssIrpf calcInssIrpf = new CalculoInssIrpf();
				if(calcInssIrpf.temRegimeCaixa(tituloEmBaixaVO)){
					dadosBaixa.setRegimeCaixa( true );
					calcInssIrpf.setDtBaixa(dtBaixa);
					calcInssIrpf.calculaInssIrpf(tituloEmBaixaVO);
				}
			}

			dadosBaixa.setOrigem(tituloEmBaixaVO.getORIGEM());
			dadosBaixa.setDataVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setHistFin(tituloEmBaixaVO.getHISTORICO());
			// The partner must be loaded on the title. Its name and company name are read without
			// a null check.
			dadosBaixa.setNomeParc(((DynamicVO)tituloEmBaixaVO.getParceiro()).asString("NOMEPARC"));
			dadosBaixa.setRazaoSocial(((DynamicVO)tituloEmBaixaVO.getParceiro()).asString("RAZAOSOCIAL"));
			boolean geraImpostos = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
			// Taxes become non-editable ("N") only when taxes are generated by the financial
			// module and the title's origin is "E".
			dadosBaixa.setAlteraImpostos(((geraImpostos) && "E".equals(tituloEmBaixaVO.getORIGEM()) ? "N" : "S"));
			impostos.setIssRetido("S".equals(tituloEmBaixaVO.getISSRETIDO()));
			impostos.setInssRetido("S".equals(tituloEmBaixaVO.getINSSRETIDO()));
			impostos.setIrrfRetido("S".equals(tituloEmBaixaVO.getIRFRETIDO()));
			impostos.setVlrIss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRISS()).doubleValue());
			impostos.setVlrInss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRINSS()).doubleValue());
			impostos.setVlrIrrf(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRIRF()).doubleValue());
			impostos.setVlrVendor(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVENDOR()).doubleValue());

			// preenche parte dos valores da baixa
			valoresBaixa.setVlrDesdob( tituloEmBaixaVO.asBigDecimalOrZero("VLRDESDOB").add(tituloEmBaixaVO.asBigDecimalOrZero("VLRVARCAMBIAL")).doubleValue());
			valoresBaixa.setVlrDespesasCartorio(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getDESPCART()).doubleValue());
			valoresBaixa.setTaxaAdm(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCARTAODESC()).doubleValue());
			valoresBaixa.setVlrMoeda(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDA()).doubleValue());
			valoresBaixa.setVlrVarCambial(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue());

			DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",tituloEmBaixaVO.getCODMOEDA());
			valoresBaixa.setTipoMoeda(moedaVO.asString("TIPMOEDA"));
			valoresBaixa.setCodMoeda(tituloEmBaixaVO.getCODMOEDA().intValue());

			//Calcula os dias de atraso
            int diasAtraso = CalculoJuros.getDiasDeAtraso(tituloEmBaixaVO, dtBaixa, false);

            // Keeping the stored interest and fine takes precedence over calcularJuros. In that
            // case, and also when calcularJuros is false, the released interest and fine values
            // (lines 276-286) are never filled.
            if (manterJurosMulta) {
            	manterJurosMulta(valoresBaixa);
            } else if (calcularJuros) {
				//Calcula juros e multas
				DynamicVO parceiroVO = tituloEmBaixaVO.asDymamicVO("Parceiro");
				double taxaDiariaJuros = getTaxaDiariaJuros(parceiroVO);
				double percMulta = getTaxaMulta(parceiroVO);
				int diasCarenciaJuro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.dias.carencia.calc.juro")).intValue();
				// The flag stays true only while the interest/fine base below is computed, and is
				// reset at line 311.
				dadosBaixa.setCalculoJuro( true );

				double baseJurosMulta = calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
						totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue());
                boolean consideraVlrVarCambialParaJurMult = ((Boolean) MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas")).booleanValue();

                // Negotiated interest and fine are added to the base only when this parameter is
                // on.
                if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
                	baseJurosMulta = baseJurosMulta +
                			BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRJURONEGOC")).doubleValue() +
		                    BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRMULTANEGOC")).doubleValue();
                }
				// This zeroes VLRJURO and VLRMULTA on the title VO itself, not only on
				// valoresBaixa. A later manterJurosMulta fallback for the same title then reads 0.
				// Line 255 is not affected, because it runs only when the daily rate is 0, and
				// this block never zeroes in that case.
				if(ehReceita() && (!ehBaixaAutomatica)){
					//Aqui, zera juros e multas, de acordo com parametrização
					if((taxaDiariaJuros != 0) && (!isJuroIncluso())){
						tituloEmBaixaVO.setVLRJURO(BigDecimal.ZERO);
						valoresBaixa.setVlrJuros(0);
					}
					if((percMulta != 0) && (!isMultaInclusa())){
						tituloEmBaixaVO.setVLRMULTA(BigDecimal.ZERO);
						valoresBaixa.setVlrMulta(0);
					}
				}
				// The exchange variation is removed from the base only when the parameter excludes
				// it and Meldaria Civil is in use.
				if(! consideraVlrVarCambialParaJurMult){
					if(usaMeldariaCivil){
						baseJurosMulta -= BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue();
					}
				}

				// The monthly path is chosen by the title's currency alone. It ignores
				// receita/despesa and the grace days.
				boolean juroMensal = temMoeda(tituloEmBaixaVO.asInt("CODMOEDA"), false);

				if (juroMensal) {
					ParametrosJurosMensais params = new ParametrosJurosMensais();
					boolean juroSimples = ((Boolean) MGEFinParameter.getParameter("calculo.juros.simples")).booleanValue();
					params.setTipoJuro(juroSimples ? ParametrosJurosMensais.TipoJuro.SIMPLES : ParametrosJurosMensais.TipoJuro.COMPOSTO);
					params.setPercMulta(percMulta);
					CalculoJurosMensais calculoJurosMensaisHelper = new CalculoJurosMensais(params);
					calculoJurosMensaisHelper.setVlr(baseJurosMulta);
					calculoJurosMensaisHelper.eliminarNaoCtbz(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.checarDataPosterior(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.calcularMensal(tituloEmBaixaVO, dtBaixa);
					valoresBaixa.setVlrMulta(calculoJurosMensaisHelper.getVlrMulta());
					valoresBaixa.setVlrJuros(calculoJurosMensaisHelper.getVlrJuro());
				} else if((ehReceita()) && (diasAtraso > diasCarenciaJuro)){
                	validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
                	validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

					// A zero daily rate means the interest already stored on the title is used as
					// is.
					if (taxaDiariaJuros == 0) {
						valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
					}
					else {
						// The calculated interest is rounded to 2 decimals. Line 266 does the same
						// for the fine.
						valoresBaixa.setVlrJuros(BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(
								tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2).doubleValue());
					}

					if (percMulta == 0) {
						valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
					}
					else {
						valoresBaixa.setVlrMulta(BigDecimalUtil.getRounded(CalculoJuros.calculaMulta(
								tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2).doubleValue());
					}

					valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
					valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
				} else {
					manterJurosMulta(valoresBaixa);
				}

				valoresBaixa.setVlrJurosLib(
						getValorLiberado(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROLIB()),
								tituloEmBaixaVO.asBigDecimal("NUFIN"),
								31,
								dwfFacade));
				valoresBaixa.setVlrMultaLib(
						getValorLiberado(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTALIB()),
								tituloEmBaixaVO.asBigDecimal("NUFIN"), 30,
								dwfFacade));
			}

			// The discount is filled whether or not interest is calculated.
			valoresBaixa.setVlrDesconto(
					getValorLiberado(
							BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRDESC()),
							tituloEmBaixaVO.asBigDecimal("NUFIN"),
							29,
							dwfFacade));

            valoresBaixa.setVlrJurosEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROEMBUT()).doubleValue());
            valoresBaixa.setVlrMultaEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTAEMBUT()).doubleValue());

            valoresBaixa.setVlrJurosNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURONEGOC()).doubleValue());
            valoresBaixa.setVlrMultaNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTANEGOC()).doubleValue());

			impostos.setOutrosImpostos(totalOutrosImpostos);

			// Monthly other taxes are computed for expenses always, and for revenue only when the
			// parameter is on.
			if(ehDespesa() || paramCalculaImpostosMensaisReceita){
				double totalOutrosImpMensais = getTotalOutrosImpostosMensais(dadosBaixa);
				impostos.setOutrosImpostosMensais(totalOutrosImpMensais);
				impostos.setOutrosImpostosMensaisInfo(resumoOutrosImpostosMensais);
				impostos.setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);
			}

			// The interest flag is switched off again before the total is computed, so the total
			// is not calculated with the interest-base setting used at line 210. Keep this reset
			// ahead of the second calculaValorBaixa call.
			dadosBaixa.setCalculoJuro( false );
			valoresBaixa.setVlrTotal( calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
					totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue()) );
			dadosBaixa.setDiasAtraso(diasAtraso);

			dadosBaixa.getDadosPendencia().setDtVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setRecdesp(tituloEmBaixaVO.getRECDESP().intValue());
			dadosBaixa.setDesdobramento(tituloEmBaixaVO.getDESDOBRAMENTO());
			dadosBaixa.setReterImpostosRetroativos(reterImpostosRetroativos);
			dadosBaixa.setRetencaoRetroativa(retencaoRetroativa);

			return dadosBaixa;

		} catch (Exception e){
			MGEModelException.throwMe(e);
			return null;
		}
	}

	/**
	 * Copies the interest and fine already stored on the title, with their types, instead of
	 * recalculating them. Both TIPJURO and TIPMULTA are checked as required first. Missing amounts
	 * become 0.
	 */
	private void manterJurosMulta(DadosBaixa.ValoresBaixa valoresBaixa) throws Exception
	{
		validarCampoObrigatorioBaixa(this.tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
		validarCampoObrigatorioBaixa(this.tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

		valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(this.tituloEmBaixaVO.getVLRJURO()).doubleValue());
		valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(this.tituloEmBaixaVO.getVLRMULTA()).doubleValue());
		valoresBaixa.setTipoJuros(TipoJurosMulta.build(this.tituloEmBaixaVO.getTIPJURO()));
		valoresBaixa.setTipoMulta(TipoJurosMulta.build(this.tituloEmBaixaVO.getTIPMULTA()));
	}
}
