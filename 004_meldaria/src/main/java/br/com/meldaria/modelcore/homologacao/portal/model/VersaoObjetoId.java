package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

/**
 * Identifier of a version of an object of the certification portal (VersaoObjeto.id). The portal
 * sends and receives it with the version; no caller reads its fields.
 */
public class VersaoObjetoId implements Serializable {

	private static final long serialVersionUID = 1L;

}
