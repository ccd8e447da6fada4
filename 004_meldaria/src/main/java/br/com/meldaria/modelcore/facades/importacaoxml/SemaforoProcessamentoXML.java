/*
 * Keeps an in-memory, class-wide registry of interactive XML processing runs, keyed by an
 * uppercase UID with their start time. The batch helper skips its files while any entry remains,
 * so callers must remove the ID they registered.
 */
package br.com.meldaria.modelcore.facades.importacaoxml;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class SemaforoProcessamentoXML {
	
	private static LinkedHashMap<String, Timestamp> processamentoEmTela = new LinkedHashMap<String, Timestamp>();
	
	public static String registraProcessamentoTela() {
		String IDProcesso = UIDGenerator.getNextID().toUpperCase();
		processamentoEmTela.put(IDProcesso, TimeUtils.getNow());
		return IDProcesso;
	}
	
	public static void removeProcessamentoTela(String id) {
		processamentoEmTela.remove(id);
	}
	
	public static boolean existeProcessamentoTela() {
		return processamentoEmTela.size() > 0;
	}
}
