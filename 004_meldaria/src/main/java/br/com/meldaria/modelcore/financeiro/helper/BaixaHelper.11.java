package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class BaixaHelper implements Serializable {
	private EntityFacade dwfFacade = null;
	private BigDecimal usuarioLogado;
	
	private Collection rateioTituloEmBaixa;
	private Collection rateioVeiculoTituloEmBaixa;
	
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	
	private double valorPendencia;

	private BigDecimal numeroPendencia;
	
	private Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto; 
	
	private boolean paramManterJuroProporcional;
	
	private DadosOriginais dadosOriginais;
	
	private boolean recalculaOutrosImpostosPorDentro = false;

	
	private double incluirAlterarOutrosImpostos(FinanceiroVO tituloVO, boolean ehUltimoTitulo) throws Exception {
		// Fator de proporcionalização da baixa
		BigDecimal proporcaoBaixa = BigDecimalUtil.valueOf(getProporcaoBaixa(tituloVO));

		BigDecimal totalOutrosImpostos = BigDecimal.ZERO;
		BigDecimal totalBaseOutrosImpostos = BigDecimal.ZERO;

		BigDecimal valorAntesProporcionalizacao = BigDecimal.ZERO;
		BigDecimal baseAntesProporcionalizacao = BigDecimal.ZERO;

		PersistentLocalEntity maiorImpEntity = null;
		DynamicVO maiorImpVO = null;
		
		if (recalculaOutrosImpostosPorDentro) {
			// The last title with no pending value keeps its VLRDESDOB, and only its taxes and
			// VLRBAIXA are recalculated.
			boolean ehUltimoTituloSemVlrPendente = ehUltimoTitulo && valorPendencia == 0;
			
			// These components are added back to VLRBAIXA to get the gross amount that the
			// simulation turns into a VLRDESDOB.
			BigDecimal valoresCompoemDesdobramento = BigDecimalUtil.getValueOrZero(tituloVO.getVLRDESC())
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRMULTA()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRMULTANEGOC()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getDESPCART()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRJURO()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRJURONEGOC()))
					.add(BigDecimalUtil.getValueOrZero(tituloVO.getCARTAODESC()));
			
			if (!ehUltimoTituloSemVlrPendente) {
				OutrosImpostosHelpper.ImpostoCalculadoPorDentro impCalcPorDentro = simularValorOutrosImpostosCalcPorDentro(tituloVO.getVLRBAIXA().add(valoresCompoemDesdobramento));
				tituloVO.setVLRDESDOB(impCalcPorDentro.getValorDesdobramento());
			}
			
			// Remove o valor mínimo dos impostos antes de recalculá-los
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloVO);
			impHelpper.removerImpostoValorMinimo();
			Collection outrosImpostos = impHelpper.calcularOutrosImpostos();
			
			BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
			for (Object impostoFinanceiro : outrosImpostos) {
				DynamicVO impostoFinanceiroVO = (DynamicVO)impostoFinanceiro;
				
				totalOutrosImpostos = totalOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
			}	
			
			// This reverses the step above: VLRBAIXA becomes the new VLRDESDOB plus the
			// recalculated taxes, minus the same components.
			tituloVO.setVLRBAIXA(tituloVO.getVLRDESDOB().add(totalOutrosImpostos).subtract(valoresCompoemDesdobramento));
			tituloVO.setProperty("ImpostoFinanceiro", outrosImpostos);
		} else {
			OutrosImpostos imposto;

			/**
			 * Realiza a atualização/inclusão dos impostos financeiros (ImpostoFinanceiro, TGFIMF) de acordo com o fator de proporcionalidade calculado.
			 **/
			Iterator<OutrosImpostos> ite = dadosOriginais.outrosImpostos.iterator();
	
			PersistentLocalEntity impFinEntity;
			ImpostoFinanceiroVO impFinVO;
			while (ite.hasNext()) {
				imposto = ite.next();
	
				// Values are weighted by TIPIMP, as the totals below are, so the difference
				// computed after the loop compares like with like.
				valorAntesProporcionalizacao = valorAntesProporcionalizacao.add(imposto.valor.multiply(imposto.tipImp));
				baseAntesProporcionalizacao = baseAntesProporcionalizacao.add(imposto.base.multiply(imposto.tipImp));
				
				
				// Without NUFIN there is nothing to look up, so every tax is created as a new row.
				BigDecimal nufin = tituloVO.asBigDecimal("NUFIN");
				
				impFinEntity = null;
				impFinVO = null;
				if (nufin != null ) {
					// Efetua a consulta do valor do imposto ainda não existe para o financeiro
					try {
						// A FinderException only means this tax does not exist yet for the title,
						// and it is created below.
						impFinEntity = dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { nufin, imposto.codImp });
						impFinVO = (ImpostoFinanceiroVO) ((DynamicVO)impFinEntity.getValueObject()).wrapInterface(ImpostoFinanceiroVO.class);
					} catch (FinderException e) {
						// Não faz nada. Será criado o valor do imposto abaixo
					}
				}
				
				if (impFinVO == null) {
					// Se não existe o imposto, cria ele para o financeiro
					impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro"))
							.wrapInterface(ImpostoFinanceiroVO.class);
				}
	
				impFinVO.setNUFIN(tituloVO.asBigDecimal("NUFIN"));
				impFinVO.setCODIMP(imposto.codImp);
				impFinVO.setDIGITADO(imposto.digitado);
				impFinVO.setTIPIMP(imposto.tipImp);
				impFinVO.setALIQUOTA(imposto.aliquota);
	
				// Se for o último titulo, realiza a diferença do valor pois com a proporcionalização pode ficar centavo de diferença que
				// é inserido no último título.
				// Em títulos que não são o último da baixa, calcula diretamente em cima do valor do imposto original (config da TOP)
				BigDecimal novaBase = null;
				BigDecimal novoValor = null;
				// The last title takes the original value minus what earlier titles already
				// received, so the shares always add up to the original. For example, 10.00 at one
				// third gives 3.33 on two titles (valorCalculado 6.66), and the last title gets
				// 3.34. This relies on earlier non-last calls having filled valorCalculado and
				// baseCalculada.
				if (ehUltimoTitulo) {
					novoValor = imposto.valor.subtract(imposto.valorCalculado);
					novaBase = imposto.base.subtract(imposto.baseCalculada);
				} else {
					// Realiza o calculo da proporcionalização
					novoValor = imposto.valor.multiply(proporcaoBaixa);
					novoValor = BigDecimalUtil.getRounded(novoValor, 2);
	
					novaBase = imposto.base.multiply(proporcaoBaixa);
					novaBase = BigDecimalUtil.getRounded(novaBase, 2);
		
					// Soma para poder ter o total do valor calculado, para no último título calcular a diferença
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
	
				totalOutrosImpostos = totalOutrosImpostos.add(novoValor.multiply(imposto.tipImp));
				totalBaseOutrosImpostos = totalBaseOutrosImpostos.add(novaBase.multiply(imposto.tipImp));

				impFinVO.setVALOR(novoValor);
				impFinVO.setBASE(novaBase);
				// Existing rows are updated in place; new ones are inserted and then become
				// candidates for the largest-tax adjustment.
				if (impFinEntity != null) {
					impFinEntity.setValueObject(impFinVO);
				} else {
					impFinEntity = dwfFacade.createEntity("ImpostoFinanceiro", impFinVO);
				}				
				
				// Salva o imposto com o maior valor
				if (maiorImpEntity == null || impFinVO.asDouble("VALOR") > maiorImpVO.asDouble("VALOR")) {
					maiorImpEntity = impFinEntity;
					maiorImpVO = impFinVO;
				}
			}

			// Verifica se ficou alguma diferença de valor após fazer o rateio nos outros impostos
			BigDecimal diferencaValor = valorAntesProporcionalizacao.multiply(proporcaoBaixa).subtract(totalOutrosImpostos);
			diferencaValor = BigDecimalUtil.getRounded(diferencaValor, 2);
			BigDecimal diferencaBase = baseAntesProporcionalizacao.multiply(proporcaoBaixa).subtract(totalBaseOutrosImpostos);
			diferencaBase = BigDecimalUtil.getRounded(diferencaBase, 2);
			// Se houve diferença, insere no imposto de maior valor

			if ((maiorImpEntity != null && diferencaValor.abs().doubleValue() >= 0.01) || diferencaBase.abs().doubleValue() >= 0.01) {
				totalOutrosImpostos = totalOutrosImpostos.add(diferencaValor);
				// When the running total becomes negative after the adjustment, both the value and
				// the base differences are applied with their signs inverted.
				if (totalOutrosImpostos.compareTo(BigDecimal.ZERO) < 0) {
					diferencaValor = diferencaValor.multiply(BigDecimal.valueOf(-1));
					diferencaBase = diferencaBase.multiply(BigDecimal.valueOf(-1));
				}
				
				maiorImpVO.setProperty("BASE", maiorImpVO.asBigDecimalOrZero("BASE").add(diferencaBase));
				maiorImpVO.setProperty("VALOR", maiorImpVO.asBigDecimalOrZero("VALOR").add(diferencaValor));
				maiorImpEntity.setValueObject((EntityVO) maiorImpVO);
	
				tituloVO.setAceptTransientProperties(true);
				tituloVO.setProperty("HOUVE_AJUSTE_DIFERENCA", "S");
			}

		}
		
		// Considera no total os outros impostos mensais
		incluirOutrosImpostosMensais(tituloVO);
		// Monthly taxes are rounded to two places and added to the returned total, but they are
		// not part of totalOutrosImpostos.
		double totalOutrosImpMensais = BigDecimalUtil.getRoundedDouble(getTotalOutrosImpostos(dadosBaixa, proporcaoBaixa.doubleValue(), "M"), 2);

		return  totalOutrosImpostos.doubleValue() + totalOutrosImpMensais;
	}
	
	
	private OutrosImpostosInfo getInfoOutrosImpostosBaixaAuto(BigDecimal codParc, BigDecimal codEmp, BigDecimal codImp) {
		if (resumoOutrosImpostosBaixaAuto != null) {
			// The key order is codEmp:codParc:codImp and must match the way the map is filled. The
			// method returns null when there is no map or no entry.
			String chave = codEmp + ":" + codParc + ":" + codImp;
			return resumoOutrosImpostosBaixaAuto.get(chave);
		}
		return null;
	}
	
	
	/**
	 * Returns 0 without touching the title when validation for type M fails.
	 */
	public double incluirOutrosImpostosMensais(FinanceiroVO tituloVO) throws Exception {
		if (!validaOutrosImpostos("M")) {
			return 0;
		}
		return percorreResumoOutrosImpostos(tituloVO, null, dadosBaixa.getValoresBaixa().getVlrDesdob(), "M");
	}
	
	
	/**
	 * Returns null, not an empty element, when validation fails.
	 */
	public Element consultaOutrosImpostosMensais(double vlrDesdob) throws Exception {
		if (!validaOutrosImpostos("M")) {
			return null;
		}
		Element impostosMensaisElem = new Element("impostosMensais");
		percorreResumoOutrosImpostos(tituloEmBaixaVO, impostosMensaisElem, vlrDesdob, "M");
		return impostosMensaisElem;
	}
	
	
	
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO) throws Exception {
		return incluirPendencia(tituloBaseVO, BigDecimal.ZERO);
	}
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO, BigDecimal numeroAcertoFrete) throws Exception {
		// The clone has its NUFIN, primary key and references cleared, so createEntity inserts a
		// new title instead of updating the base one.
		FinanceiroVO novoTituloVO = (FinanceiroVO) ((DynamicVO) (tituloBaseVO)).buildClone();
		novoTituloVO.setNUFIN(null);
		((DynamicVO)novoTituloVO).setPrimaryKey(null);
		((DynamicVO)novoTituloVO).clearReferences();

		executeListener(7, novoTituloVO);
        // Vehicle apportionment takes precedence over plain apportionment, and the helper's
        // rateioTituloEmBaixa is cleared as a side effect.
        if (this.rateioVeiculoTituloEmBaixa != null) {
			rateioTituloEmBaixa = null;
			novoTituloVO.setRateioVeiculo(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVeiculoTituloEmBaixa));
		} else if (this.rateioTituloEmBaixa != null) {
			novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
		}

		DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
		
		novoTituloVO.setVLRIRF(BigDecimalUtil.valueOf(dadosPendencia.getVlrIrf()));
		novoTituloVO.setVLRISS(BigDecimalUtil.valueOf(dadosPendencia.getVlrIss()));
		novoTituloVO.setVLRINSS(BigDecimalUtil.valueOf(dadosPendencia.getVlrInss()));
	
		novoTituloVO.setVLRVENDOR(BigDecimalUtil.valueOf(dadosPendencia.getVlrVendor()));
		
		
		// Interest is kept only when the parameter is on, the title uses interest type 1 and the
		// original interest is not zero; otherwise it is zeroed.
		if (paramManterJuroProporcional) {
			boolean tipoJuroSimples = "1".equals(novoTituloVO.asString("TIPJURO"));
			if(tipoJuroSimples && (dadosPendencia.getVlrJuroOriginal() != 0)) {
				novoTituloVO.setVLRJURO(BigDecimal.valueOf(dadosPendencia.getVlrJuroIncluso()));
			} else {
				// Não gera juros na pendência
				novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
			}
		} else {
			novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
		}
		
		novoTituloVO.setVLRMULTA("1".equals(novoTituloVO.asString("TIPMULTA")) ? BigDecimal.valueOf(dadosPendencia.getVlrMultaInclusa()) : BigDecimalUtil.ZERO_VALUE);
		
		novoTituloVO.setVLRDESC(BigDecimal.valueOf(dadosPendencia.getVlrDesconto()));
        novoTituloVO.setCARTAODESC(BigDecimalUtil.valueOf(dadosPendencia.getVlrTaxaAdm()));

        novoTituloVO.setDESPCART(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJURONEGOC(BigDecimalUtil.valueOf(dadosPendencia.getVlrJuroNeg()));
		novoTituloVO.setVLRMULTANEGOC(BigDecimalUtil.valueOf(dadosPendencia.getVlrMultaNeg()));
		
		novoTituloVO.setVLRJUROLIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTALIB(BigDecimalUtil.ZERO_VALUE);
		
		novoTituloVO.setVLRJUROEMBUT(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTAEMBUT(BigDecimalUtil.ZERO_VALUE);
		

        if (FinanceiroUtils.ehFinCTE(tituloBaseVO)) {
        	novoTituloVO.setProperty("BASEICMS", BigDecimal.ZERO);
			novoTituloVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		}
		
		// Settlement, bank and bar-code fields are cleared so the new title is created open, with
		// none of the base title's collection data.
		novoTituloVO.setVLRBAIXA(null);
		novoTituloVO.setVLRMOEDABAIXA(null);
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
		novoTituloVO.setProperty("AUTORIZADO","N");
		
		// This is the default value of the pending title. It is replaced below when there is an
		// exchange variation.
		novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(valorPendencia));
		
		novoTituloVO.setVLRCHEQUE(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setCODUSU(usuarioLogado);

		// Caso a devolução tenha sido baixada parcialmente, não faz sentido incluí-la novamente nas pendencias
		if ((novoTituloVO.getNUDEV() != null) && (dadosBaixa.getDadosAdicionais().getNumeroDevolucao() != null) && 
		    (novoTituloVO.getNUDEV().compareTo(dadosBaixa.getDadosAdicionais().getNumeroDevolucao()) == 0)) {
			novoTituloVO.setNUDEV(null);
		}
		
		double vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrVarCambial(), 2); 
		// The pending value is recomputed without the variation. For example, 100 plus a pending
		// total of 50 minus a variation of 10 gives 140, and minus a base VLRDESDOB of 90 leaves
		// 50.
		if ((vlrVarCambial != 0)) {
			double vlrDesdobOriginal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2)
									 + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2)
									 - vlrVarCambial;
			
			novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(vlrDesdobOriginal - tituloBaseVO.getVLRDESDOB().doubleValue()));
			novoTituloVO.setVLRVARCAMBIAL(BigDecimal.ZERO);
			novoTituloVO.setVLRMOEDA(tituloBaseVO.getVLRMOEDA());
		}
		
		// For ORIGEM E, other taxes are recalculated for the new title from the original value.
		if("E".equals(tituloEmBaixaVO.getORIGEM())) {
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(novoTituloVO, dadosBaixa.getValoresBaixa().getVlrOriginal(), true);
			novoTituloVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
		}
		
		// This is set before createEntity so the insert runs with the flag present. It is not
		// reset here.
		JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
		
		PersistentLocalEntity pendencia = dwfFacade.createEntity("Financeiro", novoTituloVO);
		
		FinanceiroVO pendenciaVO = (FinanceiroVO)((DynamicVO)pendencia.getValueObject()).wrapInterface(FinanceiroVO.class);

		// Kept in the field and used below as NUCHAVE of the copied limit releases.
		numeroPendencia = pendenciaVO.getNUFIN();
		
		
		// Only approved releases (DHLIB set) of event 24 for the base title are carried over.
		BigDecimal evento24 = BigDecimal.valueOf(24);
    	FinderWrapper finder = new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.DHLIB IS NOT NULL AND this.EVENTO = ?",
    											 new Object[]{tituloBaseVO.asBigDecimal("NUFIN"), evento24});
    	Collection<PersistentLocalEntity> liberacoesEntity = dwfFacade.findByDynamicFinder(finder);
    	PersistentLocalEntity liberacaoTituloBaseEntity;

    	for (Iterator iterator = liberacoesEntity.iterator(); iterator.hasNext();) {
    		liberacaoTituloBaseEntity = (PersistentLocalEntity) iterator.next();

    		DynamicVO liberacaoTituloBaseVO = (DynamicVO) liberacaoTituloBaseEntity.getValueObject();
    		BigDecimal vlrOriginalmenteLiberado = liberacaoTituloBaseVO.asBigDecimalOrZero("VLRLIBERADO");

    		// The base release is reduced to what was actually paid, and its former value is kept
    		// in VLRANTERIOR.
    		liberacaoTituloBaseVO.setProperty("VLRANTERIOR", liberacaoTituloBaseVO.asBigDecimal("VLRLIBERADO"));
    		liberacaoTituloBaseVO.setProperty("VLRLIBERADO", tituloBaseVO.getVLRBAIXA());
    		liberacaoTituloBaseVO.setProperty("VLRATUAL", tituloBaseVO.getVLRBAIXA());
    		
    		liberacaoTituloBaseEntity.setValueObject((EntityVO) liberacaoTituloBaseVO);

    		try {
    			// This is reset in finally so that a failed insert does not leave the flag on for
    			// the rest of the session. It is reset to FALSE, not to any earlier value.
    			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);
    			
    			// The copy has no approver or approval time, so the new title gets a pending
    			// release. For example, 1000 released minus a total of 400 paid gives 600.
    			DynamicVO libNovoTituloVO = (DynamicVO) liberacaoTituloBaseVO.buildClone(); 
    			libNovoTituloVO.setProperty("NUCHAVE", numeroPendencia);
    			libNovoTituloVO.setProperty("VLRATUAL", novoTituloVO.getVLRDESDOB());
    			libNovoTituloVO.setProperty("CODUSULIB", null);
    			libNovoTituloVO.setProperty("DHLIB", null);
        		libNovoTituloVO.setProperty("VLRLIBERADO", BigDecimalUtil.getRounded(vlrOriginalmenteLiberado.subtract(BigDecimalUtil.valueOf(dadosBaixa.getValoresBaixa().getVlrTotal())), 4));

    			dwfFacade.createEntity("LiberacaoLimite", (EntityVO) libNovoTituloVO);
    			
    		} finally {
    			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.FALSE);
    		}
    	}
		
		// The one-argument overload passes ZERO, so freight settlement is registered only when a
		// positive number is given.
		if (numeroAcertoFrete != null && numeroAcertoFrete.intValue() > 0) {
			registraAcertoFrete(pendenciaVO, numeroAcertoFrete);
		}
		
		executeListener(6, pendenciaVO);
		
		return pendenciaVO;
	}

	/**
	 * This is a snapshot of one tax of the title before settlement. valorCalculado and
	 * baseCalculada stay null until the first non-last title adds to them, and then they
	 * accumulate across titles.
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

	
}
