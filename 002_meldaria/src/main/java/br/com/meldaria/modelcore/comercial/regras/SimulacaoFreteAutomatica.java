/*
 * While a note is being confirmed, applies the first freight option from SimulacaoFrete to the
 * header before update. It acts only on TIPMOV P notes with CIF freight whose operation type (TOP)
 * has SIMULACAUTOFRETE set. It writes the carrier and freight table, then puts the calculated
 * value into one of three fields chosen by parameters. The note is re-totalized when the TOP has
 * ICMSPROPFRETE set and TIPFRETE is S.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class SimulacaoFreteAutomatica extends RegraAdapter
{

	@Override
	public void beforeUpdate(ContextoRegra ctx)
		throws Exception
	{
		calcularMelhorTransportadora(ctx);
	}

	private void calcularMelhorTransportadora(ContextoRegra ctx)
		throws Exception
	{
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE).booleanValue();
		if(confirmando)
		{
			DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			boolean simularFreteAutomatico = topVO.asBoolean("SIMULACAUTOFRETE").booleanValue();
			boolean ehCIF = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"));
			boolean ehPedidoVenda = "P".equals(cabVO.asString("TIPMOV"));
			if(simularFreteAutomatico && ehCIF && ehPedidoVenda)
			{
				// A zero or empty redispatch partner enables the ECT carrier in the simulation.
				boolean usaTransportadoraECT = cabVO.asBigDecimalOrZero("CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0;
				SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
				simulacaoFrete.setSimulacaoAutomatica(true);
				simulacaoFrete.setUsaTransportadoraECT(usaTransportadoraECT);
				Collection tabelasFrete = simulacaoFrete.calcularMenoresPrecos(cabVO.asBigDecimal("NUNOTA"));
				if(tabelasFrete != null && !tabelasFrete.isEmpty())
				{
					// Only the first element of the result is applied. A null or empty result
					// leaves the header unchanged.
					SimulacaoFrete.ValorFrete vf = (SimulacaoFrete.ValorFrete)tabelasFrete.iterator().next();
					String paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
					boolean paramAquisicaoServFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.aquisicao.servico.frete.com.frete.incluso");
					// Setting both the extra-field parameter and the freight-included parameter is
					// rejected before any field is written.
					if(paramCampoAdicionalParaFrete != null && paramAquisicaoServFreteIncluso)
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02091", new Exception("Os parâmetros CAMPOCALCFRETE e AQSERVFRETINC são incompatíveis na simulação de frete automática."));
					cabVO.setProperty("CODPARCTRANSP", vf.getCodTransp());
					cabVO.setProperty("NUCFR", vf.getTabelaFrete().getNUCFR());
					// The target field is chosen in order. With the freight-included parameter and
					// TIPFRETE S, the value goes to VLRFRETECALC. Otherwise it goes to the
					// configured field if the VO has it, and otherwise to VLRFRETE. A configured
					// name that is absent from the VO also falls back to VLRFRETE.
					if(paramAquisicaoServFreteIncluso && "S".equals(cabVO.asString("TIPFRETE")))
					{
						cabVO.setProperty("VLRFRETECALC", vf.getTabelaFrete().getVALORCALCULADO());
					} else
					if(paramCampoAdicionalParaFrete != null && cabVO.containsProperty(paramCampoAdicionalParaFrete))
					{
						cabVO.setProperty(paramCampoAdicionalParaFrete, vf.getTabelaFrete().getVALORCALCULADO());
					} else
					{
						cabVO.setProperty("VLRFRETE", vf.getTabelaFrete().getVALORCALCULADO());
					}
					if("S".equals(topVO.asString("ICMSPROPFRETE")) && "S".equals(cabVO.asString("TIPFRETE")))
					{
						// The persisted entity is loaded so ImpostosHelpper can recompute taxes
						// and totals with the freight value just set.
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
