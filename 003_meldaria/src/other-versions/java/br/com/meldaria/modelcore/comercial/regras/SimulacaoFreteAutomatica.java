/*
 * Before a note header is updated during note confirmation, this rule simulates freight and writes
 * the cheapest carrier and its calculated freight value onto the header. beforeUpdate only
 * delegates to calcularMelhorTransportadora. That method runs only when the operation type enables
 * automatic freight simulation, the freight is CIF and TIPMOV is "P". It takes the first entry
 * returned by SimulacaoFrete. When the operation type and header both flag freight as taxable it
 * re-totalizes the note's taxes.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.SimulacaoFrete;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class SimulacaoFreteAutomatica extends RegraAdapter{

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		calcularMelhorTransportadora(ctx);
	}

	private void calcularMelhorTransportadora(ContextoRegra ctx) throws Exception{
		// The session property defaults to false when absent, so outside a confirmation the rule
		// changes nothing.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		if (confirmando){
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			
			boolean simularFreteAutomatico = topVO.asBoolean("SIMULACAUTOFRETE");
			boolean ehCIF = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"));
			boolean ehPedidoVenda = "P".equals(cabVO.asString("TIPMOV"));			
			
			if (simularFreteAutomatico && ehCIF && ehPedidoVenda){
				
				// asBigDecimalOrZero maps a null CODPARCREDESPACHO to zero, so both a missing and
				// a zero redispatch partner switch the simulation to the ECT carrier.
				boolean usaTransportadoraECT = cabVO.asBigDecimalOrZero("CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0;
				SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
				simulacaoFrete.setSimulacaoAutomatica(true);
				simulacaoFrete.setUsaTransportadoraECT(usaTransportadoraECT);
				Collection tabelasFrete = simulacaoFrete.calcularMenoresPrecos(cabVO.asBigDecimal("NUNOTA"));
				
				if (tabelasFrete != null && !tabelasFrete.isEmpty()){
					// The first element is taken as the winning carrier, so the choice depends on
					// the order in which calcularMenoresPrecos returns its results.
					SimulacaoFrete.ValorFrete vf = (SimulacaoFrete.ValorFrete) tabelasFrete.iterator().next();
					// getEmptyAsNull turns a blank parameter into null, so an unset parameter
					// falls through to VLRFRETE.
					String paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
					
					cabVO.setProperty("CODPARCTRANSP", vf.getCodTransp());
					// The configured field is used only if the header VO actually has it. For
					// example, a parameter naming a field absent from the header still writes to
					// VLRFRETE.
					if (paramCampoAdicionalParaFrete != null && cabVO.containsProperty(paramCampoAdicionalParaFrete)){
						cabVO.setProperty(paramCampoAdicionalParaFrete, vf.getTabelaFrete().getVALORCALCULADO());
					} else {
						cabVO.setProperty("VLRFRETE", vf.getTabelaFrete().getVALORCALCULADO());
					}
					
					// The persistent header entity is loaded and referenced together with the
					// in-memory VO before totalizing by NUNOTA, so the new carrier and freight
					// take part in the tax totals.
					if ("S".equals(topVO.asString("ICMSPROPFRETE")) && "S".equals(cabVO.asString("TIPFRETE"))){
						PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
						ImpostosHelpper helper = new ImpostosHelpper();
						helper.referenciarNota(cabVO, cabEntity);
						helper.totalizarNota(cabVO.asBigDecimal("NUNOTA"));
					}
				}
			}
		}
	}
}
