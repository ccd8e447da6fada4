/*
 * Computes how the interstate ICMS difference (DIFAL) for one invoice item is split between the
 * states, and writes the results into the DadosImpostoItemNota passed in. The caller fills the
 * inputs through the setters and then calls calculaPartilhaItem. That method first resolves the
 * destination internal rate, poverty-fund (FCP) percentage and base reduction, then picks a
 * formula by tipoCalculoDifal. baseParaDifal and the working rates are overwritten during each
 * call, so they carry over to the next call on the same instance.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

import javax.ejb.FinderException;

public class PartilhaICMSInterestadual {
	
	/**
	 * The 64-digit precision keeps intermediate percentage divisions exact before the final
	 * 2-place rounding. A divide without a MathContext would throw on non-terminating results such
	 * as 100/3.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	
	private int codUfOrigem;
	private int codUfDestino;
	private BigDecimal aliqIntDestAliq;
	private BigDecimal percPartDifal;
	private BigDecimal percIcmsFcpAliq;
	private BigDecimal baseParaDifal;
	private Collection<String> ufsDestinoBeneficioDifal;
	private int tipoCalculoDifal;
	
	private BigDecimal percRedBaseDestinoAliq;
	/**
	 * These are working copies that resolveAliquotaInternaEPercFCP reassigns at the start of each
	 * calculation.
	 */
	private BigDecimal percRedBaseDifal = BigDecimal.ZERO;
	private BigDecimal aliqInterna = BigDecimal.ZERO;
	private BigDecimal percFundoPobreza = BigDecimal.ZERO;
	
	private boolean empresaOptantePeloSimples;
	private BigDecimal baseFundoPobreza;
	private boolean zerarDifalRem;
	
	public void setCodUfOrigem(int codUfOrigem) {
		this.codUfOrigem = codUfOrigem;
	}
	public void setCodUfDestino(int codUfDestino) {
		this.codUfDestino = codUfDestino;
	}
	public void setAliqIntDestino(BigDecimal aliqIntDest) {
		this.aliqIntDestAliq = aliqIntDest;
	}
	public void setPercPartDifal(BigDecimal percPartDifal) {
		this.percPartDifal = percPartDifal;
	}
	public void setPercIcmsFcp(BigDecimal percIcmsFcp) {
		this.percIcmsFcpAliq = percIcmsFcp;
	}
	public void setBaseParaDifal(BigDecimal baseParaDifal) {
		this.baseParaDifal = baseParaDifal;
	}
	public void setUfsDestinoBeneficioDifal(Collection<String> ufs) {
		this.ufsDestinoBeneficioDifal = ufs;
	}
	
	public int getTipoCalculoDifal() {
		return tipoCalculoDifal;
	}

	public void setTipoCalculoDifal(int tipoCalculoDifal) {
		this.tipoCalculoDifal = tipoCalculoDifal;
	}

	public BigDecimal getPercRedBaseDestino() {
		return percRedBaseDestinoAliq;
	}

	public void setPercRedBaseDestino(BigDecimal percRedBaseDestino) {
		this.percRedBaseDestinoAliq = percRedBaseDestino;
	}
	
	public void setEmpresaOptantePeloSimples(boolean empresaOptantePeloSimples) {
		this.empresaOptantePeloSimples = empresaOptantePeloSimples;
	}
	
	public void setBaseFundoPobreza(BigDecimal baseFundoPobreza) {
		this.baseFundoPobreza = baseFundoPobreza;
	}
	
	public boolean isZerarDifalRem() {
		return zerarDifalRem;
	}

	public void setZerarDifalRem(boolean zerarDifalRem) {
		this.zerarDifalRem = zerarDifalRem;
	}

	@SuppressWarnings("deprecation") 
	public void calculaPartilhaItem(DadosImpostoItemNota dadosImposto, ItemNotaVO itemNotaVO, boolean ehCTe) throws Exception {
		
		// Same-state operations have no DIFAL, so dadosImposto is left untouched.
		if (codUfOrigem != codUfDestino) {
			
			BigDecimal vlrICMSDifAliqDest = BigDecimal.ZERO;
			BigDecimal vlrICMSDifAliq = BigDecimal.ZERO;
			int codTrib = itemNotaVO.asInt("CODTRIB");
			
			boolean calcularDifal = true;
			
			// When the CST is one of these five codes, the item's ICMS rate is zero and the
			// destination UF is in the benefit list, DIFAL is skipped.
			boolean tributacoesIsentas = (codTrib == 40) || (codTrib == 41) || (codTrib == 50) || (codTrib == 51) || (codTrib == 60);
			
			if (tributacoesIsentas && (itemNotaVO.asDouble("ALIQICMS") == 0) && (ufsDestinoBeneficioDifal != null)) {
				// Loads the UF abbreviation for the code, because the benefit list holds strings.
				DynamicVO ufDestinoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("UnidadeFederativa", codUfDestino);
				if (ufsDestinoBeneficioDifal.contains(ufDestinoVO.asString("UF"))) {
					calcularDifal = false;
				}
			}
			
			// A CT-e is always calculated, even when the benefit rule said to skip.
			if (calcularDifal || ehCTe) {
				resolveAliquotaInternaEPercFCP(ehCTe, itemNotaVO);
				
				// The normal rate is used when it is positive; otherwise the rate held by
				// dadosImposto is used.
				BigDecimal aliquotaNormal = dadosImposto.getAliquotaNormal().doubleValue() > 0 ? dadosImposto.getAliquotaNormal()  : dadosImposto.getAliquota();
				
				BigDecimal aliquotaPCalculo = BigDecimal.ZERO;
				BigDecimal vlrIcmsPCalculo = BigDecimal.ZERO;
				
				// Mode 0 uses the rate difference on the base with nothing subtracted. For
				// example, internal 18 minus interstate 12 gives 6.
				if (tipoCalculoDifal == TipoCalculoDifal.semReducaoBase) {
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal);
					vlrIcmsPCalculo = BigDecimal.ZERO;
					
				} else if (tipoCalculoDifal == TipoCalculoDifal.reducaoBaseAplicadaBase) {
					
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna);
					vlrIcmsPCalculo = dadosImposto.getValor();
					// Mode 1 taxes a reduced base at the full internal rate and subtracts the ICMS
					// already computed. For example, base 1000 with a 20% reduction becomes 800.
					// The field is replaced, so it must be set again before each call.
					baseParaDifal = BigDecimalUtil.getRounded( baseParaDifal.multiply( BigDecimalUtil.CEM_VALUE.subtract( percRedBaseDifal ).divide( BigDecimalUtil.CEM_VALUE, mathContext ) ) ,2);				
										
					// Percentual aplicado sobre alíquota e não sobre base
				} else if (tipoCalculoDifal == TipoCalculoDifal.reducaoBaseAplicadaAliquota) { 
					 // Mode 2 reduces the rate instead of the base, e.g. 18 with 10% becomes
					 // 16.20. That reduced rate is also what setAliqIntDest receives below.
					 aliqInterna = BigDecimalUtil.getRounded( aliqInterna.multiply( BigDecimalUtil.CEM_VALUE.subtract( percRedBaseDifal ).divide( BigDecimalUtil.CEM_VALUE, mathContext ) ), 2 );
					 aliquotaPCalculo = aliqInterna;					 
					 vlrIcmsPCalculo =  dadosImposto.getValor();
				} else if (tipoCalculoDifal == TipoCalculoDifal.icmsInterestadualCalculadoSobBCDifal) { 
					
					// Mode 3 starts from dadosImposto's base rather than baseParaDifal, applies
					// the reduction, and then taxes it at the rate difference.
					baseParaDifal = BigDecimalUtil.getRounded( dadosImposto.getBase().multiply( BigDecimalUtil.CEM_VALUE.subtract( percRedBaseDifal ).divide( BigDecimalUtil.CEM_VALUE, mathContext ) ), 2 );
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal); //dif alíquota sobre bc diferencial
					vlrIcmsPCalculo = BigDecimal.ZERO;
					
				} else if (tipoCalculoDifal == TipoCalculoDifal.comICMSDestinoPorDentro) {
					
					// Mode 4 grosses up the base by the internal rate plus FCP and then applies
					// the reduction. For example, 1000 with 18 and 2 gives 1000/0.80 = 1250.
					baseParaDifal = BigDecimalUtil.getRounded( (dadosImposto.getBase()).divide( BigDecimal.ONE.subtract(aliqInterna.add(percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext) ), mathContext )
							.multiply(BigDecimalUtil.CEM_VALUE.subtract( percRedBaseDifal ).divide( BigDecimalUtil.CEM_VALUE, mathContext )), 2 );
					
					// The origin ICMS is recomputed on the grossed-up base at the normal rate,
					// e.g. 1250 × 12% = 150.
					vlrIcmsPCalculo =  (dadosImposto.getBase()).divide( BigDecimal.ONE.subtract(aliqInterna.add(percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext) ), mathContext )
						.multiply(aliquotaNormal.divide( BigDecimalUtil.CEM_VALUE, mathContext ));
					aliquotaPCalculo = aliqInterna;
					
				} else {
					// Unknown modes zero the base, so no DIFAL value is set below.
					aliquotaPCalculo = BigDecimal.ZERO;
					vlrIcmsPCalculo = BigDecimal.ZERO;
					baseParaDifal = BigDecimal.ZERO;
				}
				
				dadosImposto.setAliqIntDest(aliqInterna);
				dadosImposto.setPercPartDifal(percPartDifal);
				dadosImposto.setTipoCalcDifal(BigDecimal.valueOf(tipoCalculoDifal));
				dadosImposto.setBaseDifal(baseParaDifal);
				dadosImposto.setPercFcp(percFundoPobreza);
				
				// Only a positive rate and a positive base produce DIFAL values; otherwise their
				// setters are not called.
				if ( aliquotaPCalculo.compareTo(BigDecimal.ZERO) > 0 && baseParaDifal.doubleValue() > 0 ) {
					
					// Example: a base of 800 at 18 minus ICMS 96 gives 144 − 96 = 48. A 60% share
					// then gives 28.80 to the destination and 19.20 to the origin.
					vlrICMSDifAliq  = BigDecimalUtil.getRounded( baseParaDifal.multiply( aliquotaPCalculo ).divide(BigDecimalUtil.CEM_VALUE, mathContext).subtract(vlrIcmsPCalculo), 2);
				
					vlrICMSDifAliqDest = BigDecimalUtil.getRounded( ( vlrICMSDifAliq.multiply( percPartDifal.divide( BigDecimalUtil.CEM_VALUE, mathContext ) ) ), 2); 
					dadosImposto.setVlrDifalDest(vlrICMSDifAliqDest.max(BigDecimal.ZERO));
					
					// The origin share is set only for ICMS when the company is not a Simples
					// optant. It is floored at zero, and the flag read on dadosImposto can zero
					// it.
					if (dadosImposto.tipoImposto == TipoImposto.ICMS && !this.empresaOptantePeloSimples) {
						dadosImposto.setVlrDifalRem(vlrICMSDifAliq.subtract(vlrICMSDifAliqDest).max(BigDecimal.ZERO));
						
						if (dadosImposto.isZerarDifalRem()) {
							dadosImposto.setVlrDifalRem(BigDecimalUtil.ZERO_VALUE);
						}
					}
				}
				
				// FCP uses its own base from setBaseFundoPobreza, not the DIFAL base. For example,
				// 1000 at 2% gives 20.00.
				if (percFundoPobreza.doubleValue() > 0) {
					dadosImposto.setBaseFcp(this.baseFundoPobreza);
					dadosImposto.setVlrFcp(BigDecimalUtil.getRounded(this.baseFundoPobreza.multiply(percFundoPobreza.divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2).max(BigDecimal.ZERO));
				}	
			}
		}
		
	}

	/**
	 * Starts from the setter values and, except for a CT-e, replaces them with the
	 * AliquotaInternaDestino row for the destination UF and product. If no row is found the setter
	 * values remain, and in mode 0 any zero field of the row also falls back to its setter value.
	 */
	private void resolveAliquotaInternaEPercFCP(boolean ehCTe, ItemNotaVO itemNotaVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		aliqInterna = aliqIntDestAliq;
		percFundoPobreza = percIcmsFcpAliq;
		percRedBaseDifal = percRedBaseDestinoAliq;
		
		if (!ehCTe) {
			DynamicVO aidVO;
			try {
				// The composite key is the destination UF code plus the item's product code.
				aidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaInternaDestino", new Object[] {codUfDestino, itemNotaVO.asBigDecimal("CODPROD")});
					
				aliqInterna = aidVO.asBigDecimalOrZero("ALIQINTDEST");
				percFundoPobreza = aidVO.asBigDecimalOrZero("PERCICMSFCP");
				percRedBaseDifal = aidVO.asBigDecimalOrZero("PERCREDBASEDEST");
				
				// valores zerados no cadastro assumem os valores informados
				if (tipoCalculoDifal == TipoCalculoDifal.semReducaoBase) {
					if (aliqInterna.compareTo(BigDecimal.ZERO) == 0) {
						aliqInterna = aliqIntDestAliq;
					}
					
					if (percFundoPobreza.compareTo(BigDecimal.ZERO) == 0) {
						percFundoPobreza = percIcmsFcpAliq;
					}
					
					if (percRedBaseDifal.compareTo(BigDecimal.ZERO) == 0) {
						percRedBaseDifal = percRedBaseDestinoAliq;
					}
				}
			} catch (FinderException e) {
			}
		}
	}
}
