/*
 * Creates Service instances by name. The static block registers each service class under its
 * ServiceName value, paired with its public one-argument PacoteEnvio constructor. build and
 * buildLote look the name up and invoke that constructor reflectively.
 */
package br.com.meldaria.modelcore.reinf.services;

import br.com.meldaria.modelcore.reinf.PacoteEnvio;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinf;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ServiceBuilder {

	/**
	 * Declared before the static block, so it already exists when addService runs during class
	 * initialization.
	 */
	private static final Map<String, Constructor<Service>> SERVICES = new HashMap<String, Constructor<Service>>();
	private static ServiceBuilder instance = new ServiceBuilder();
	static {
		addService(EnvioLoteReinfService.class);
		addService(ConsultaProcessoLoteReinfService.class);
	}

	private ServiceBuilder() {
	}

	public static ServiceBuilder getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	private static void addService(Class<?> clazz) {
		try {
			Constructor<Service> cons = (Constructor<Service>) clazz.getConstructor(PacoteEnvio.class);
			ServiceName ann = clazz.getAnnotation(ServiceName.class);
			SERVICES.put(ann.name(), cons);
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.initCause(e);
			throw re;
		}
	}

	public Service build(PacoteEnvio<EventoFilaReinf> pacote, String nomeServico) throws Exception {
		Service service = null;
		Constructor<Service> cons = SERVICES.get(nomeServico);
		if (cons == null) {
			throw new RuntimeException(String.format("Processador de nome: %s. Não implementado", nomeServico));
		}
		// Exceptions thrown by the service constructor arrive wrapped in
		// InvocationTargetException.
		service = cons.newInstance(pacote);
		return service;
	}

	public Service buildLote(PacoteEnvio<EventoLoteReinf> pacote, String nomeServico) throws Exception {
		Service service = null;
		Constructor<Service> cons = SERVICES.get(nomeServico);
		if (cons == null) {
			throw new RuntimeException(String.format("Processador de nome: %s. Não implementado", nomeServico));
		}
		// Uses the same map, so the batch package goes to the single-argument PacoteEnvio
		// constructor.
		service = cons.newInstance(pacote);
		return service;
	}

}
