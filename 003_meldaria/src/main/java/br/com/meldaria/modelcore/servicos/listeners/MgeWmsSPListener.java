package br.com.meldaria.modelcore.servicos.listeners;

import br.com.meldaria.jape.core.TransactionListener;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceInvocationListenerAdapter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MgeWmsSPListener extends ServiceInvocationListenerAdapter {

	/**
	 * Per-thread map from address code to changed product rows, each row holding CODPROD, CODVOL
	 * and CONTROLE; read by MgeWmsSPTransactionListener before commit.
	 */
	public static ThreadLocal<Map<BigDecimal, Collection<Map<String, Object>>>> produtosAtualizadosPorEndereco = new ThreadLocal<Map<BigDecimal, Collection<Map<String, Object>>>>(); 

	@Override
	public void beforeExecute(ServiceContext ctx) throws Exception {
		
		/* Registra o listener de transação para esta thread (específico para MGE WMS) */
		TransactionListener.txListenerName.set(MgeWmsSPTransactionListener.class.getCanonicalName());
		
		/* Inicia o mapa de produtos atualizados por endereço para esta thread */
		produtosAtualizadosPorEndereco.set(new HashMap<BigDecimal, Collection<Map<String, Object>>>());
		
	}
	
	@Override
	public void clean(ServiceContext ctx) throws Exception {
		// Both values must be removed so a pooled thread does not carry them into its next
		// service.
		produtosAtualizadosPorEndereco.remove();
		TransactionListener.txListenerName.remove();
	}

}
