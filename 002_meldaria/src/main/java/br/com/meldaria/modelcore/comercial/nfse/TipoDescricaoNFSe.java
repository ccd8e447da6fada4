/*
 * Decides where the description type comes from and whether descriptions are cut to a length.
 * buildTipoDescricaoNFSe uses the company financial record when its NFSEOBSITERPS value is
 * present, taking both the type and the character limit from it. Otherwise it uses the passed
 * parameter and sets no limit. resolverLimiteCaracteres applies the limit only in the company
 * case.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class TipoDescricaoNFSe {
	
	private int tipo;
	private BigDecimal qtdCaracteresPorDescricao;
	private boolean isDescricaoPorEmpresa;
	
	
	private TipoDescricaoNFSe(int tipoDescricao, BigDecimal qtdCaracteresPorDescricao, boolean isDescricaoPorEmpresa) {
		this.tipo = tipoDescricao;
		this.qtdCaracteresPorDescricao = qtdCaracteresPorDescricao;
		this.isDescricaoPorEmpresa = isDescricaoPorEmpresa;
	}

	public int getTipo() {
		return tipo;
	}

	public BigDecimal getQtdCaracteresPorDescricao() {
		return qtdCaracteresPorDescricao;
	}
	
	public boolean isDescricaoPorEmpresa() {
		return isDescricaoPorEmpresa;
	}

	/**
	 * A null empresaFinanceiroVO, or one with no NFSEOBSITERPS, falls back to the parameter. A
	 * null QTDCARNFSEOBSITERPS keeps the company type but turns truncation off.
	 */
	public static TipoDescricaoNFSe buildTipoDescricaoNFSe(int paramDescricaoNFSe, DynamicVO empresaFinanceiroVO) throws Exception {
		TipoDescricaoNFSe tipo = null;
		
		if(empresaFinanceiroVO != null && empresaFinanceiroVO.asBigDecimal("NFSEOBSITERPS") != null) {
			tipo = new TipoDescricaoNFSe(empresaFinanceiroVO.asBigDecimal("NFSEOBSITERPS").intValue(), empresaFinanceiroVO.asBigDecimal("QTDCARNFSEOBSITERPS"), true);
		} else {
			tipo = new TipoDescricaoNFSe(paramDescricaoNFSe, null, false);
		}
		
		return tipo; 
	}

	/**
	 * Cuts to the first limit characters. For example, with a limit of 5, "ABCDEFGH" becomes
	 * "ABCDE", and a limit of 0 gives an empty string. Null or empty text, or a type that did not
	 * come from the company, is returned unchanged.
	 */
	public String resolverLimiteCaracteres(String msg) throws Exception{
		if (StringUtils.isNotEmpty(msg) && isDescricaoPorEmpresa && qtdCaracteresPorDescricao != null) {
			if(msg.length() > qtdCaracteresPorDescricao.intValue()) {
				msg = msg.substring(0, qtdCaracteresPorDescricao.intValue());
			}
		}
		return msg;
	}
}
