/*
 * Serializable holder that pairs an origin instance and field with a presentation instance and
 * field. The constructor sets all four values once, and they are exposed only through getters.
 * buildFromCampoTelaVO copies them straight from a CampoTelaVO.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.io.Serializable;

public class RelationshipMetadata implements Serializable {

	private CampoVO campoApresentacao;
	private CampoVO campoOrigem;
	private InstanciaVO instApresentacao;
	private InstanciaVO instOrigem;

	/**
	 * Argument order is origin instance, presentation instance, origin field, presentation field;
	 * because the types repeat in pairs, swapping two of them still compiles.
	 */
	public RelationshipMetadata(InstanciaVO instOrigem, InstanciaVO instApresentacao, CampoVO campoOrigem,
			CampoVO campoApresentacao) {
		this.instOrigem = instOrigem;
		this.instApresentacao = instApresentacao;
		this.campoOrigem = campoOrigem;
		this.campoApresentacao = campoApresentacao;
	}

	public CampoVO getCampoApresentacao() {
		return campoApresentacao;
	}

	public CampoVO getCampoOrigem() {
		return campoOrigem;
	}

	public InstanciaVO getInstApresentacao() {
		return instApresentacao;
	}

	public InstanciaVO getInstOrigem() {
		return instOrigem;
	}

	public static RelationshipMetadata buildFromCampoTelaVO(CampoTelaVO vo) {
		return new RelationshipMetadata(vo.getInstancia(), vo.getInstanciaApresentacao(), vo.getCampo(),
				vo.getCampoApresentacao());
	}
}
