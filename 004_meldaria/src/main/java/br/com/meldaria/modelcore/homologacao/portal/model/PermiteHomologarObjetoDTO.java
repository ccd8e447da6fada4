package br.com.meldaria.modelcore.homologacao.portal.model;

/**
 * The portal's answer whether an object may be homologated: permissao and its mensagem (the same
 * keys the facade answers for objects that need no check).
 */
public class PermiteHomologarObjetoDTO {

	private String mensagem;
	private Boolean permissao;
}
