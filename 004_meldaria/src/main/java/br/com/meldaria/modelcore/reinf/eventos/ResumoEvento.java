/*
 * Abstract base that holds the event type code, which subclasses set in their constructors.
 */
package br.com.meldaria.modelcore.reinf.eventos;

public abstract class ResumoEvento
{
	protected String tipoEvento;
}
