/*
 * Keeps an in-memory registry of note numbers under processing, keyed by session id, so two
 * sessions never hold the same note. Registration checks for conflicts and inserts under one lock
 * on the map. finalizaSessao releases a session, and until it is called, that session's notes stay
 * blocked while the class is loaded.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralNotasUtil {

	/**
	 * Maps each session id to its copied note numbers; every access synchronizes on this map.
	 */
	private static final Map CONFIRMACAOEMANDAMENTO = new HashMap();

	public static final String TIPMOV_COMPRA = "C";

	public static final String INCLUIR_FINANCEIRO = "I";

	/**
	 * Registra uma sessão com as notas informadas e devolve seu id.
	 * Falha se alguma das notas já estiver em outra sessão em andamento.
	 */
	public static String registrarSessaoNotas(Collection<BigDecimal> listaNotas) throws Exception {

		if (listaNotas == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04829", new Exception("A lista de nota não pode ser nula."));
		}

		// Two concurrent calls with an overlapping note cannot both register, because the check
		// and the insert share this lock.
		synchronized (CONFIRMACAOEMANDAMENTO) {
			Iterator i = CONFIRMACAOEMANDAMENTO.entrySet().iterator();

			while (i.hasNext()) {
				@SuppressWarnings("unchecked")
				Collection<BigDecimal> notasSessao = (Collection<BigDecimal>) ((Map.Entry) i.next()).getValue();

				Iterator notasIterator = notasSessao.iterator();

				while (notasIterator.hasNext()) {
					BigDecimal nuNota = (BigDecimal) notasIterator.next();

					// The error names the first conflicting note found. An empty list never
					// conflicts and still registers a session.
					if (listaNotas.contains(nuNota))
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04830", 
								new Exception("A nota " + nuNota + " já está sendo processada neste momento por outro usuário."));
				}
			}

			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			// The copy means later changes to the caller's collection do not affect conflict
			// checks.
			notas = new ArrayList<BigDecimal>(listaNotas);

			String sid = UIDGenerator.getNextID();

			CONFIRMACAOEMANDAMENTO.put(sid, notas);

			return sid;
		}
	}

	/**
	 * An unknown id leaves the registry unchanged.
	 */
	public static void finalizaSessao(String id) {
		synchronized (CONFIRMACAOEMANDAMENTO) {
			CONFIRMACAOEMANDAMENTO.remove(id);
		}
	}
}
