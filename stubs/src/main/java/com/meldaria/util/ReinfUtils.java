// Replacement for com.meldaria.util.ReinfUtils: EFD-Reinf environment and event helpers written from the callers.
package com.meldaria.util;

public class ReinfUtils {

	/** Environments: 1 production, 2 restricted production (real data), 3 restricted production (fictitious data). */
	public static void validarTipoAmbiente(String tpAmb) throws Exception {
		String v = StringUtils.getNullAsEmpty(tpAmb).trim();
		if (!"1".equals(v) && !"2".equals(v) && !"3".equals(v)) {
			throw new Exception("Tipo de ambiente do Reinf inválido: '" + v + "'. Use 1 (produção), 2 ou 3 (produção restrita).");
		}
	}

	/** The company column that holds the last reference sent to the environment ("" for an unknown one). */
	public static String getNomeColunaReferenciaPeloAmbiente(String tpAmb) {
		String v = StringUtils.getNullAsEmpty(tpAmb).trim();
		if ("1".equals(v)) {
			return "DTREFPRODREINF";
		}
		if ("2".equals(v)) {
			return "DTREFPREPRODREAISREINF";
		}
		if ("3".equals(v)) {
			return "DTREFPREPRODFICTREINF";
		}
		return "";
	}

	/** The table of an event's header rows: "TRI" followed by the event name (R2010 -> TRIR2010). */
	public static String getTableNameFromEventName(String evento) {
		String v = StringUtils.getNullAsEmpty(evento).trim().toUpperCase();
		if (!v.matches("R\\d{4}")) {
			throw new IllegalArgumentException("Evento do Reinf inválido: " + evento);
		}
		return "TRI" + v;
	}
}
