package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

/**
 * Product of a package of the certification portal (Pacote.produto). The portal sends and receives it
 * as part of the package; no caller reads its fields.
 */
public class Produto implements Serializable {

	private static final long serialVersionUID = 1L;

}
