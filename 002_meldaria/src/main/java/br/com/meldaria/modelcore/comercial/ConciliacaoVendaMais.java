/*
 * Hook run before a financial title is settled: when the fin.habilitar.servico.venda.mais
 * parameter is true, it passes the title and settlement data to VendaMaisHelper.conciliarTitulo;
 * otherwise it does nothing.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class ConciliacaoVendaMais {

	public static void antesDeBaixarTitulo(BigDecimal nuFin, DadosBaixa dadosBaixa) throws Exception {
		
		if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) {				
			VendaMaisHelper.conciliarTitulo(nuFin, dadosBaixa);
		}
		
	}
	
}
