/*
 * Base for per-event processors. Subclasses build the XML element to send for a queued event and
 * handle the returned result, using the event and context given at construction.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import org.jdom.Element;

public abstract class XmlProcessor {
	protected EventoFilaReinf eventoFila;
	protected XmlProcessorContext ctx;

	public XmlProcessor(EventoFilaReinf eventoFila, XmlProcessorContext ctx) {
		this.eventoFila = eventoFila;
		this.ctx = ctx;
	}

	public abstract Element buildSendXml() throws Exception;

	public abstract void processResultXml(Element resultElement) throws Exception;

	@Override
	public String toString() {
		return String.format("Evento: %s, situacao: %s, class: %s", eventoFila.getTipoEvento(), eventoFila.getSituacao(), getClass().getName());
	}
}
