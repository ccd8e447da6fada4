package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;

/**
 * Process (and subprocess) of a package of the certification portal (Pacote.processo,
 * Pacote.subProcesso). The portal sends and receives it as part of the package; no caller reads its
 * fields.
 */
public class Processo implements Serializable {

	private static final long serialVersionUID = 1L;

}
