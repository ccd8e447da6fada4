/*
 * Keeps an in-memory registry of the manifests being processed right now, so that two sessions
 * cannot work on the same one at once. registrarSessao checks the requested manifests against
 * every registered session and stores them under a new generated id. finalizaSessao removes that
 * id. Callers must pass the returned id to finalizaSessao to release the manifests.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MDFeProcessamentoUtils {

	/**
	 * Maps a session id to the keys "NUVIAG:SEQMDFE" it holds; every read and write synchronizes
	 * on this map.
	 */
	private final static Map<String, Collection<String>> MDFESEMPROCESSAMENTO = new HashMap<String, Collection<String>>();
	
	public static String registrarSessao(Collection<DynamicVO> manifestos) throws Exception {
		if(manifestos==null){
			throw new Exception("A lista de MDF-e(s) para registro de lock de sessão não pode ser nula.");
		}
		
		// The overlap check and the insert share one lock, so two callers cannot both pass the
		// check for the same manifest.
		synchronized (MDFESEMPROCESSAMENTO) {
			Collection<String> mdfesParaProcessar = new ArrayList<String>();
			for(DynamicVO vo : manifestos){
				mdfesParaProcessar.add(buildKey(vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE")));
			}
			for(Map.Entry<String, Collection<String>> entrySet : MDFESEMPROCESSAMENTO.entrySet()){
				for(String key : entrySet.getValue()){
					if(mdfesParaProcessar.contains(key)){
						// The key is split back into its parts for the message, e.g. "10:2" gives
						// Nro. Viagem 10 and Sequência 2.
						String[] mdfe = key.split(":");
						throw new Exception("O MDF-e com Nro. Viagem " +mdfe[0] +" e Sequência " + mdfe[1] +" já está sendo processado neste momento por outro usuário/rotina.");						
					}
				}
			}
			Collection<String> mdfesEmProcessamento = new ArrayList<String>(mdfesParaProcessar);
			String id = UIDGenerator.getNextID();
			MDFESEMPROCESSAMENTO.put(id, mdfesEmProcessamento);			
			return id;
		}				
	}

	public static void finalizaSessao(String id) {
		synchronized (MDFESEMPROCESSAMENTO) {
			MDFESEMPROCESSAMENTO.remove(id);			
		}		
	}

	/**
	 * For example, 10 and 2 give "10:2".
	 */
	private static String buildKey(BigDecimal nuViag, BigDecimal seqMdfe) {
		return nuViag + ":" + seqMdfe;
	}	
	
}
