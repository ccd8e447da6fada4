/*
 * Resolves named parameters for a queued event into a map of values, handing each name to a
 * ParameterProvider chosen from the providers registry. A name written as $PROVIDER.field picks
 * the provider by its prefix, while a plain name is itself the registry key. processParameters
 * first sorts the caller's list by how many of each provider's dependencies are still missing,
 * then resolves each name not already in the map. A provider with dependencies has them resolved
 * recursively into the same map before it runs, so the map is shared state that later names read
 * from earlier ones.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicEventParameterProcessor {

	/**
	 * Group 1 is the provider key and group 2 the field with an optional single-digit index: for
	 * $EVENT.CHAVE[1] they are EVENT and CHAVE[1]. Because find() is used, the pattern may match
	 * inside a longer string.
	 */
	private static Pattern pDynamicParam = Pattern.compile(
			"\\$\\b(\\w+)\\.(\\w+(?:\\[(\\d)\\])?)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Registry keyed by upper-case provider name; only EVENT is registered in this class.
	 */
	private static Map<String, ParameterProvider> providers = new HashMap<String, DynamicEventParameterProcessor.ParameterProvider>();

	static {
		providers.put("EVENT", new EventoFilaParameterProvider());
	}

	/**
	 * Método utilizado para a resolução de parâmetros dinâmicos baseados em um
	 * evento.
	 * 
	 * @param evento
	 *            Evento base.
	 * @param parameters
	 *            Lista de parâmetros a ser resolvida.
	 * @param c
	 *            Uma conexão válida.
	 * @return - Uma Map contendo os parâmetros e valores processados.
	 * @throws Exception
	 */
	public static Map<String, Object> processParameters(EventoFilaReinf evento, List<String> parameters, Connection c) throws Exception {
		Map<String, Object> resolvedParams = new HashMap<String, Object>();
		processParameters(evento, parameters, resolvedParams, c);
		return resolvedParams;
	}

	public static void processParameters(EventoFilaReinf evento, List<String> parameters,
			Map<String, Object> resolvedParams, Connection c) {

		// Sorting happens in place on the caller's list, so it must be modifiable; names already
		// in resolvedParams cost 0 and come first.
		sortParameters(parameters, resolvedParams);

		for (String param : parameters) {

			// Keys given in advance or written while resolving an earlier name are skipped, so
			// each name is resolved at most once per call.
			if (resolvedParams.containsKey(param))
				continue;

			processParameter(evento, param, resolvedParams, c);
		}
	}

	private static void processParameter(EventoFilaReinf evento, String paramName,
			Map<String, Object> params, Connection c) {

		String provider = null;

		Matcher m = pDynamicParam.matcher(paramName);
		// With a prefix, the provider key is upper-cased and paramName becomes only the part after
		// the dot, which is what the provider receives.
		if (m.find()) {
			provider = m.group(1).toUpperCase();
			paramName = m.group(2);
		}

		ParameterProvider p;
		if (provider != null) {
			p = getProcessor(provider);
		} else {
			p = getProcessor(paramName);
		}

		String[] depArr = p.getDependency();
		if (depArr == null || depArr.length == 0) {
			p.processParameter(evento, paramName, params, c);
			return;
		} else {
			ArrayList<String> toResolve = new ArrayList<String>();

			for (int i = 0; i < depArr.length; i++) {

				// Dependency names are upper-cased before the lookup and before being resolved.
				String depParam = depArr[i].toUpperCase();

				if (params.containsKey(depParam)) {
					continue;
				} else {
					toResolve.add(depParam);
				}
			}
			if (toResolve.size() > 0) {
				for (String depParamName : toResolve) {
					// Each missing dependency goes through this same method, so dependencies of
					// dependencies are resolved first.
					processParameter(evento, depParamName, params, c);
				}
				String finalParamName = paramName;
				// A dependency whose provider ran but wrote nothing under that name stops
				// resolution here with IllegalStateException.
				for (String depParamName : toResolve) {
					if (!params.containsKey(depParamName)) {
						throw new IllegalStateException("NÃ£o foi possÃ­vel resolver o parÃ¢metro '"
								+ finalParamName + "' pois sua dependÃªncia '" + depParamName
								+ "' nÃ£o foi resolvida, verifique.");
					}
				}
				p.processParameter(evento, paramName, params, c);
			} else {
				p.processParameter(evento, paramName, params, c);
			}
		}
	}

	/**
	 * Ordena os parâmetros pelo número de dependências ainda não resolvidas,
	 * para que os de menor custo sejam processados primeiro.
	 * 
	 * @param params
	 * @param resolvedParams
	 */
	private static void sortParameters(List<String> params, final Map<String, Object> resolvedParams) {

		final Map<String, Integer> costByParam = new HashMap<String, Integer>();

		// Costs are computed lazily inside the comparator and cached in costByParam, so a name's
		// dependencies are counted once per sort.
		Collections.sort(params, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				Integer costp1 = getParamCost(o1, costByParam, resolvedParams);
				Integer costp2 = getParamCost(o2, costByParam, resolvedParams);
				return costp1.intValue() - costp2.intValue();
			}
		});
	}

	private static int getParamCost(String paramName, Map<String, Integer> costByParam,
			Map<String, Object> resolvedParams) {

		Integer costp1 = costByParam.get(paramName);
		// Cost is the number of dependencies not yet in resolvedParams: a provider declaring A and
		// B with A already present costs 1. A name with no dependencies costs 0 without being
		// cached.
		if (costp1 == null) {
			if (resolvedParams.containsKey(paramName)) { // Já foi resolvido
															// (Ou foi
															// fornecido
															// previamente).
				costByParam.put(paramName, 0);
				return 0;
			}

			// getProcessor throws IllegalStateException for an unregistered name, so sorting fails
			// before any parameter is resolved.
			ParameterProvider p1 = getProcessor(paramName);
			String[] depArr = p1.getDependency();
			if (depArr != null && depArr.length != 0) {
				ArrayList<String> toResolve = new ArrayList<String>();

				for (int i = 0; i < depArr.length; i++) {

					String depParam = depArr[i];

					if (resolvedParams.containsKey(depParam))
						continue;

					toResolve.add(depParam);
				}
				costp1 = toResolve.size();
				costByParam.put(paramName, costp1);
			} else {
				costp1 = 0;
			}
		}

		return costp1;
	}

	/**
	 * Strips a $PROVIDER. prefix down to the upper-cased provider key; a name without that form is
	 * looked up exactly as given, case included.
	 */
	private static ParameterProvider getProcessor(String paramName) {
		Matcher m = pDynamicParam.matcher(paramName);
		if (m.find()) {
			paramName = m.group(1).toUpperCase();
		}
		ParameterProvider p = providers.get(paramName);
		if (p == null) {
			throw new IllegalStateException("Não existe um processador declarado para o parametro: '"
					+ paramName + "'");
		}
		return p;
	}

	public static interface ParameterProvider {
		public void processParameter(EventoFilaReinf evento, String paramName,
				Map<String, Object> params, Connection c);

		public String[] getDependency();
	}
}
