package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.wrapper.JapeFactory;

/**
 * Ponto de acesso &agrave;s fachadas de persist&ecirc;ncia: a DWF, das entidades de neg&oacute;cio,
 * e a core, das entidades do dicion&aacute;rio de dados ("dd.Instancia", "dd.Campo", ...).
 * Ambas v&ecirc;m da camada de persist&ecirc;ncia, sobre o mesmo banco.
 */
public class EntityFacadeFactory {

	/**
	 * Fachada das entidades de neg&oacute;cio (Parceiro, Produto, CabecalhoNota, ...).
	 */
	public static EntityFacade getDWFFacade() {
		return JapeFactory.getEntityFacade();
	}

	/**
	 * Fachada das entidades do dicion&aacute;rio de dados (dd.Instancia, dd.Campo, dd.Ligacao, ...).
	 */
	public static EntityFacade getCoreFacade() {
		return JapeFactory.getEntityFacade();
	}
}
