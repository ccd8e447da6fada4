/*
 * Reads a boolean parameter and, only when it is on, searches CabecalhoVendaRapida by NUNOTA to
 * refuse the given note.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Bloqueia alterações em pedidos originados pela Venda Assistida, quando o parâmetro correspondente estiver ativo.
 */
public class VendaAssistidaHelper {
	public static void validaSeNotaProvenienteVendaRapida(BigDecimal nuNota) throws Exception {
		// With the parameter off, the method returns before any query.
		boolean bloqueiaCentralPedidoVR = MGECoreParameter.getParameterAsBoolean("mge.bloq.central.pedido.venda.assistida");
		
		if(!bloqueiaCentralPedidoVR){
			return;
		}
		
		//Verificando se é um pedido que veio Venda Assistida
		Collection<?> cabsVREntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("CabecalhoVendaRapida", 
				" this.NUNOTA = ?", new Object[]{nuNota}));
		
		// One matching header is enough to raise the registered error CORE_E07944.
		if(cabsVREntity.size() > 0){
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07944", new IllegalStateException("Registros originados pela Venda Assistida não podem ser alterados. Caso haja necessidade exclua o pedido atual e repita a operação"));
		}
		
	}
}
