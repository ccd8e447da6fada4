/*
 * Simulates freight for one note and returns the cheapest carrier and its freight value. Callers
 * set NUNOTA, optionally CODPARCTRANSP and CODUSUAUTHINFO, then call execute. The note header is
 * loaded and wrapped in a one-element collection for SimulacaoFrete. The first entry of the
 * returned price collection becomes the result.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimulacaoFrete;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SimulacaoFreteService extends AbstractPlatformService {

	private BigDecimal codUsuAuth;

	private BigDecimal nuNota;

	private BigDecimal codParcTransp;

	/**
	 * Names match ignoring case, and each value is parsed into BigDecimal from toString. Any
	 * failure is rethrown as IllegalStateException.
	 */
	public void set(String name, Object value) {

		try {

			if (name.equalsIgnoreCase("NUNOTA")) {

				this.nuNota = (value == null) ? null : new BigDecimal(
						value.toString());

			}
			else if (name.equalsIgnoreCase("CODUSUAUTHINFO")) {

				this.codUsuAuth = (value == null) ? null : new BigDecimal(
						value.toString());

			}
			else if (name.equalsIgnoreCase("CODPARCTRANSP")) {

				this.codParcTransp = (value == null) ? null : new BigDecimal(
						value.toString());

			}
			else {

				throw new IllegalArgumentException("Argumento não suportado por este serviço: " + name);

			}

		}
		catch (Exception e) {

			e.printStackTrace();
			throw new IllegalStateException(e);

		}
	}

	public Object execute() throws Exception {

		return calcularMelhorTransportadora();

	}

	private Map<String, Object> calcularMelhorTransportadora() throws Exception {

		Map<String, Object> result = null;

		try {

			if (this.codUsuAuth != null) {

				registry(this.codUsuAuth);

			}

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"CabecalhoNota", new Object[] { this.nuNota });

			// The ECT flag is true when CODPARCREDESPACHO reads as zero through
			// asBigDecimalOrZero, and false for any non-zero redispatch partner.
			boolean usaTransportadoraECT = cabVO.asBigDecimalOrZero(
					"CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0;

			SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
			simulacaoFrete.setSimulacaoAutomatica(true);
			simulacaoFrete.setCodParcTransp(this.codParcTransp);
			simulacaoFrete.setUsaTransportadoraECT(usaTransportadoraECT);

			Collection notasVO = new ArrayList();
			notasVO.add(cabVO);

			Collection tabelasFrete = simulacaoFrete
					.calcularMenoresPrecos(notasVO);

			SimulacaoFrete.ValorFrete vf = null;

			if ((tabelasFrete != null) && (!tabelasFrete.isEmpty())) {

				// Only the first element is used, taken as the lowest price in the order
				// calcularMenoresPrecos returns.
				vf = (SimulacaoFrete.ValorFrete) tabelasFrete.iterator().next();

			}

			// When no price is found, both entries are BigDecimal.ZERO, so callers always get both
			// keys.
			result = new HashMap();
			result.put("CODPARCTRANSP",
					vf != null ? vf.getCodTransp() : BigDecimal.ZERO);
			result.put("VLRFRETE",
					vf != null ? vf.getTabelaFrete().getVALORCALCULADO()
							: BigDecimal.ZERO);

		}
		finally {

			if (this.codUsuAuth != null) {

				unregistry();

			}

		}

		return result;

	}

}
