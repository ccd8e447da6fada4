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
	 * Intermediate divisions keep 64 significant digits, rounding HALF_UP; only the stored results
	 * are rounded to 2 decimal places.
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
	private BigDecimal percRedBaseDifal = BigDecimal.ZERO;
	private BigDecimal percRedBaseDestinoAliq;
	private BigDecimal aliqInterna = BigDecimal.ZERO;
	private BigDecimal percFundoPobreza = BigDecimal.ZERO;
	private boolean empresaOptantePeloSimples;
	private BigDecimal baseFundoPobreza;
	private boolean zerarDifalRem;
	
	private boolean hasRepDifalFcp;
	
	/**
	 * Define a UF do estabelecimento de origem.
	 * @param codUfOrigem Codigo da UF do estabelecimento de origem.
	 */
	public void setCodUfOrigem(int codUfOrigem) {
		this.codUfOrigem = codUfOrigem;
	}
	
	/**
	 * Define a UF do estabelecimento de destino.
	 * @param codUfDestino Codigo da UF do estabelecimento de destino.
	 */
	public void setCodUfDestino(int codUfDestino) {
		this.codUfDestino = codUfDestino;
	}
	
	/**
	 * Define a al&iacute;quota interna do destino.
	 * @param aliqIntDest Al&iacute;quota interna do destino.
	 */
	public void setAliqIntDestino(BigDecimal aliqIntDest) {
		this.aliqIntDestAliq = aliqIntDest;
	}
	
	/**
	 * Define o percentual de partilha do DIFAL.
	 * @param percPartDifal Percentual de partilha do DIFAL.
	 */
	public void setPercPartDifal(BigDecimal percPartDifal) {
		this.percPartDifal = percPartDifal;
	}
	
	/**
	 * Define o percentual de ICMS FCP.
	 * @param percIcmsFcp
	 */
	public void setPercIcmsFcp(BigDecimal percIcmsFcp) {
		this.percIcmsFcpAliq = percIcmsFcp;
	}
	
	/**
	 * Define a base do calculo do DIFAL.
	 * @param baseParaDifal
	 */
	public void setBaseParaDifal(BigDecimal baseParaDifal) {
		this.baseParaDifal = baseParaDifal;
	}
	
	
	/**
	 * Define as UFs de destino cujo benef&iacute;cio dispensa o c&aacute;lculo do DIFAL em opera&ccedil;&otilde;es isentas.
	 * @param ufs Collection com as UFs de destino com benef&iacute;cio no c&aacute;lculo do DIFAL.
	 */
	public void setUfsDestinoBeneficioDifal(Collection<String> ufs) {
		this.ufsDestinoBeneficioDifal = ufs;
	}
	
	/**
	 * Obtem o tipo de c&aacute;lculo do DIFAL.
	 * @return Tipo de c&aacute;lculo do DIFAL. Consulte a classe {@link TipoCalculoDifal}.
	 */
	public int getTipoCalculoDifal() {
		return tipoCalculoDifal;
	}

	/**
	 * Define o tipo de c&aacute;lculo do DIFAL.
	 * @param tipoCalculoDifal o tipo de c&aacute;lculo do DIFAL.
	 */
	public void setTipoCalculoDifal(int tipoCalculoDifal) {
		this.tipoCalculoDifal = tipoCalculoDifal;
	}
	
	/**
	 * Obtem o percentual de redu&ccedil;&atilde;o de base legal, considerando a UF de destino.
	 * @return percentual de redu&ccedil;&atilde;o de base legal, considerando a UF de destino.
	 */
	public BigDecimal getPercRedBaseDestino() {
		return percRedBaseDestinoAliq;
	}

	/**
	 * Define o percentual de redu&ccedil;&atilde;o de base legal, considerando a UF de destino.
	 * @param percRedBaseDestino Percentual de redu&ccedil;&atilde;o de base legal, considerando a UF de destino.
	 */
	public void setPercRedBaseDestino(BigDecimal percRedBaseDestino) {
		this.percRedBaseDestinoAliq = percRedBaseDestino;
	}
	
	public void setEmpresaOptantePeloSimples(boolean empresaOptantePeloSimples) {
		this.empresaOptantePeloSimples = empresaOptantePeloSimples;
	}
	
	/**
	 * Define a base calculada para o FCP
	 * @param baseFundoPobreza
	 */
	public void setBaseFundoPobreza(BigDecimal baseFundoPobreza) {
		this.baseFundoPobreza = baseFundoPobreza;
	}
	
	public boolean isZerarDifalRem() {
		return zerarDifalRem;
	}

	public void setZerarDifalRem(boolean zerarDifalRem) {
		this.zerarDifalRem = zerarDifalRem;
	}
	
	public boolean hasRepDifalFcp() {
		return hasRepDifalFcp;
	}

	public void setRepDifalFcp(boolean repDifalFcp) {
		this.hasRepDifalFcp = repDifalFcp;
	}
	
	/**
	 * Calcula a partilha de impostos para um item.
	 * @param dadosImposto Dados a serem partilhados sobre o item.
	 * @param itemNotaVO Item da nota usado no c&aacute;lculo.
	 * @param ehCTe Indica se o c&aacute;lculo &eacute; para um documento do tipo CT-e.
	 * @throws Exception Lan&ccedil;ada em caso de erros.
	 */
	public void calculaPartilhaItem(DadosImpostoItemNota dadosImposto, ItemNotaVO itemNotaVO, boolean ehCTe) throws Exception {
		// Same origin and destination UF means no DIFAL, and neither dadosImposto nor the item is
		// touched.
		if (this.codUfOrigem != this.codUfDestino) {
			BigDecimal vlrICMSDifAliqDest = BigDecimal.ZERO;
			BigDecimal vlrICMSDifAliq = BigDecimal.ZERO;
			int codTrib = itemNotaVO.asInt("CODTRIB");
			boolean calcularDifal = true;
			boolean tributacoesIsentas = ((codTrib == 40) || (codTrib == 41)  ||  (codTrib == 50) || (codTrib == 51) || (codTrib == 60));
			//Verifica se o icms da operação é isento para calcular o difal
			if (tributacoesIsentas && (itemNotaVO.asDouble("ALIQICMS") == 0)) {
				if (this.ufsDestinoBeneficioDifal != null) {
					DynamicVO ufDestinoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("UnidadeFederativa", codUfDestino);
					if (ufsDestinoBeneficioDifal.contains(ufDestinoVO.asString("UF"))) {
						calcularDifal = false;
					}
				}
			}
			// CT-e always calculates, even when the UF benefit applies.
			if (calcularDifal || ehCTe) {
				// Must run before the branches below, which read aliqInterna, percFundoPobreza and
				// percRedBaseDifal.
				resolveAliquotaInternaEPercFCP(ehCTe, itemNotaVO);
				
				// Falls back to the plain rate when the normal rate is not positive.
				BigDecimal aliquotaNormal = dadosImposto.getAliquotaNormal().doubleValue() > 0 ? dadosImposto.getAliquotaNormal(): dadosImposto.getAliquota();
				
				BigDecimal aliquotaPCalculo = BigDecimal.ZERO;
				BigDecimal vlrIcmsPCalculo = BigDecimal.ZERO;

				if (tipoCalculoDifal == TipoCalculoDifal.semReducaoBase) {
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal);
					vlrIcmsPCalculo = BigDecimal.ZERO;
				} else if (tipoCalculoDifal == TipoCalculoDifal.reducaoBaseAplicadaBase) {
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna);
					vlrIcmsPCalculo = dadosImposto.getValor();
					// Overwrites the baseParaDifal field, so it must be set again before each
					// item. Example: 1000 with 20% reduction gives 800.00.
					baseParaDifal = BigDecimalUtil.getRounded(baseParaDifal.multiply((BigDecimalUtil.CEM_VALUE.subtract(percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE,mathContext))), 2);
					baseFundoPobreza = baseParaDifal;
				} else if (tipoCalculoDifal == TipoCalculoDifal.reducaoBaseAplicadaAliquota) {
					// Safe to reduce in place because the resolve step reloads aliqInterna on
					// every call. Example: 18 with 20% reduction gives 14.40.
					aliqInterna = BigDecimalUtil.getRounded(aliqInterna.multiply((BigDecimalUtil.CEM_VALUE.subtract(percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE,mathContext))), 2);
					aliquotaPCalculo = aliqInterna;
					vlrIcmsPCalculo = dadosImposto.getValor();
				} else if (tipoCalculoDifal == TipoCalculoDifal.icmsInterestadualCalculadoSobBCDifal) {
					baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().multiply((BigDecimalUtil.CEM_VALUE.subtract(percRedBaseDifal)
							.divide(BigDecimalUtil.CEM_VALUE, mathContext))),2);
					baseFundoPobreza = baseParaDifal;
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal);
					vlrIcmsPCalculo = BigDecimal.ZERO;
				} else if (tipoCalculoDifal == TipoCalculoDifal.comICMSDestinoPorDentro) {
					// Grosses the base up "por dentro" before reducing it. Example: base 1000,
					// internal rate 18, FCP 2 gives 1000 / 0.80 = 1250.00.
					baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.valueOf(1).subtract(((aliqInterna.add(percFundoPobreza)).divide(BigDecimalUtil.CEM_VALUE, mathContext))), mathContext)
							.multiply((BigDecimalUtil.CEM_VALUE.subtract(percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE,mathContext))), 2);
					baseFundoPobreza = baseParaDifal;
					// Interstate ICMS on the grossed-up base. Example: 1250 at 12% gives 150.00,
					// so DIFAL becomes 225.00 - 150.00 = 75.00.
					vlrIcmsPCalculo = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.valueOf(1).subtract(((aliqInterna.add(percFundoPobreza)).divide(BigDecimalUtil.CEM_VALUE, mathContext))), mathContext)
							.multiply((aliquotaNormal.divide(BigDecimalUtil.CEM_VALUE, mathContext))), 2);
					aliquotaPCalculo = aliqInterna;					
				} else if (tipoCalculoDifal == TipoCalculoDifal.difalConvenio) {
					// Grosses up by the rate difference. Example: 1000 with 18 - 12 = 6 gives 1000
					// / 0.94 = 1063.83, and DIFAL is 63.83.
					baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.valueOf(1)
							.subtract(((BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal)).divide(BigDecimalUtil.CEM_VALUE, mathContext))), mathContext), 2);
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna).subtract(aliquotaNormal);
					baseFundoPobreza = baseParaDifal;					
				} else if (tipoCalculoDifal == TipoCalculoDifal.difalComReducaoDoICMSProprio) {
					aliquotaPCalculo = BigDecimalUtil.getValueOrZero(aliqInterna);
					vlrIcmsPCalculo = dadosImposto.getValor();
					// Removes the own ICMS from the base, then grosses up by the internal rate
					// minus FCP.
					baseParaDifal = BigDecimalUtil.getRounded(baseParaDifal.subtract(vlrIcmsPCalculo)
							.divide(BigDecimal.valueOf(1)
									.subtract(((aliquotaPCalculo.subtract(percFundoPobreza)).divide(BigDecimalUtil.CEM_VALUE, mathContext))), mathContext), 2);
					baseFundoPobreza = baseParaDifal;					
				} else {
					aliquotaPCalculo = BigDecimal.ZERO;
					vlrIcmsPCalculo = BigDecimal.ZERO;
					baseParaDifal = BigDecimal.ZERO;
					baseFundoPobreza = BigDecimal.ZERO;
				}
				
				dadosImposto.setAliqIntDest(aliqInterna);
				dadosImposto.setPercPartDifal(percPartDifal);
				dadosImposto.setTipoCalcDifal(BigDecimal.valueOf(tipoCalculoDifal));
				dadosImposto.setBaseDifal(baseParaDifal);
				dadosImposto.setPercFcp(percFundoPobreza);
				
				// A non-positive rate difference, such as an internal rate below the interstate
				// one, or a zero base leaves the DIFAL values unset.
				if ((aliquotaPCalculo.compareTo(BigDecimal.ZERO) > 0) && (baseParaDifal.doubleValue() > 0)) {
					dadosImposto.setAliqParaDifal(aliquotaPCalculo);					
					dadosImposto.setVlrIcmsParaDifal(vlrIcmsPCalculo);
					vlrICMSDifAliq = BigDecimalUtil.getRounded(baseParaDifal.multiply(aliquotaPCalculo).
																   divide(BigDecimalUtil.CEM_VALUE, mathContext)
																   .subtract(vlrIcmsPCalculo),2);							
					// Destination share is the DIFAL times percPartDifal / 100, never negative.
					vlrICMSDifAliqDest = BigDecimalUtil.getRounded(vlrICMSDifAliq.multiply(percPartDifal.divide(BigDecimalUtil.CEM_VALUE, mathContext)),2);
					dadosImposto.setVlrDifalDest(vlrICMSDifAliqDest.max(BigDecimal.ZERO));							
					
					// Sender share applies only to tax type 1 and to companies outside Simples;
					// the zeroing flag read here is the one on dadosImposto.
					if (dadosImposto.tipoImposto == 1 && !empresaOptantePeloSimples) {
						dadosImposto.setVlrDifalRem(vlrICMSDifAliq.subtract(vlrICMSDifAliqDest).max(BigDecimal.ZERO));
						
						if (dadosImposto.isZerarDifalRem()) {
							dadosImposto.setVlrDifalRem(BigDecimalUtil.ZERO_VALUE);
						}
					}			
										
				}
				
				// Without SUFRAMA-style types that set it, baseFundoPobreza is whatever
				// setBaseFundoPobreza supplied. Example: 1250 at 2% gives 25.00.
				if (percFundoPobreza.doubleValue() > 0) {
					dadosImposto.setBaseFcp(baseFundoPobreza);
					dadosImposto.setVlrFcp(BigDecimalUtil.getRounded((baseFundoPobreza.multiply(percFundoPobreza.divide(BigDecimalUtil.CEM_VALUE, mathContext))), 2).max(BigDecimal.ZERO));
				}
				
				if (hasRepDifalFcp) {
					dadosImposto.setVlrRepDifalFcp(dadosImposto.getVlrDifalDest().add(dadosImposto.getVlrDifalRem()).add(dadosImposto.getVlrFcp()));
				}
				
				// Runs whether or not hasRepDifalFcp is set, and adds to the existing total, so
				// each call on the same item accumulates.
				itemNotaVO.setProperty("VLRREPRED", itemNotaVO.asBigDecimal("VLRREPRED").add(dadosImposto.getVlrRepDifalFcp()));
				// Copies the item total back only when dadosImposto already holds a positive
				// transfer value.
				if (dadosImposto.getVlrRepasseRed().doubleValue() > 0) {
					dadosImposto.setVlrRepasseRed(itemNotaVO.getVLRREPRED());
				}
			}
		}
	}
	
	/**
	 * Starts from the general values. For non-CT-e items, a row keyed by destination UF and
	 * product overrides them; when no row exists, the general values stay.
	 */
	private void resolveAliquotaInternaEPercFCP(boolean ehCTe, ItemNotaVO itemNotaVO) throws Exception {
		// Determina de acordo com a UF + Produto as alíquotas internas e FCP
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		aliqInterna = aliqIntDestAliq;
		percFundoPobreza = percIcmsFcpAliq;
		percRedBaseDifal = percRedBaseDestinoAliq;
		if (!ehCTe) {
			try {
				DynamicVO aidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaInternaDestino", new Object[] { codUfDestino, itemNotaVO.asBigDecimal("CODPROD") });
				aliqInterna = aidVO.asBigDecimalOrZero("ALIQINTDEST");
				percFundoPobreza = aidVO.asBigDecimalOrZero("PERCICMSFCP");
				percRedBaseDifal = aidVO.asBigDecimalOrZero("PERCREDBASEDEST");
				
				// Sem redução de base, valores zerados por UF + Produto voltam aos valores gerais
				if(tipoCalculoDifal == TipoCalculoDifal.semReducaoBase){
					if(aliqInterna.compareTo(BigDecimal.ZERO) == 0 ){
						aliqInterna = aliqIntDestAliq;
					}
					if(percFundoPobreza.compareTo(BigDecimal.ZERO ) == 0){
						percFundoPobreza = percIcmsFcpAliq;
					}
					if(percRedBaseDifal.compareTo(BigDecimal.ZERO) == 0){
						percRedBaseDifal = percRedBaseDestinoAliq;
					}
				}
			} catch (FinderException e) {

			}// caso de throw nao importa
		}
	}
}
