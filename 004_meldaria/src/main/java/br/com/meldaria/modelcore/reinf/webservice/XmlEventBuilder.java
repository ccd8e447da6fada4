/*
 * Singleton registry that maps XmlEvento codes to processor constructors taking an EventoFilaReinf
 * and an XmlProcessorContext. It builds a processor for a queued event with a fresh context on
 * each call.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class XmlEventBuilder {
	public static final String RESULT_PREFIX = "result-";

	public static final String DYNAMIC_PROCESSOR_ID = "$dynamicProcessor";
	public static final String DYNAMIC_RESULT_PROCESSOR_ID = "$dynamicResultProcessor";

	private final Map<String, Constructor<XmlProcessor>> PROVIDERS = new HashMap<>();

	private static XmlEventBuilder instance = new XmlEventBuilder();

	/**
	 * Runs during class initialization through the static instance, so a registration failure
	 * surfaces on first use of the class.
	 */
	private XmlEventBuilder() {
		addService(DynamicXmlProcesor.class);
		addService(DynamicResultProcesorXml.class);
	}

	@SuppressWarnings({ "unchecked" })
	private void addService(Class<?> clazz) {
		Constructor<XmlProcessor> cons;
		try {
			cons = (Constructor<XmlProcessor>) clazz.getConstructor(EventoFilaReinf.class,
					XmlProcessorContext.class);
			XmlEvento ann = clazz.getAnnotation(XmlEvento.class);
			PROVIDERS.put(ann.codigo(), cons);
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.initCause(e);
			throw re;
		}

	}

	public static XmlEventBuilder getInstance() {
		return instance;
	}

	/**
	 * Always uses the constructor registered under DYNAMIC_PROCESSOR_ID, for every event.
	 */
	public XmlProcessor build(EventoFilaReinf eventoFila) throws Exception {
		XmlProcessor processor = null;
		Constructor<XmlProcessor> cons = PROVIDERS.get(DYNAMIC_PROCESSOR_ID);

		if (cons == null) {
			cons = PROVIDERS.get(DYNAMIC_PROCESSOR_ID);
		}

		XmlProcessorContext ctx = new XmlProcessorContext();

		processor = cons.newInstance(eventoFila, ctx);

		return processor;

	}

}
