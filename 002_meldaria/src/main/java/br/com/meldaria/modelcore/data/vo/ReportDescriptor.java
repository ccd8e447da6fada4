package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * Declares an EntityVO contract with a descricao, a nome and a BigDecimal numero, the same three
 * properties RelatorioVO declares under the same names.
 */
public abstract interface ReportDescriptor extends EntityVO{
	public abstract void setDescricao(String descricao);
	  
	public abstract String getDescricao();
	  
	public abstract void setNome(String nome);
	  
	public abstract String getNome();
	
	public abstract void setNumero(BigDecimal numero);
	
	public abstract BigDecimal getNumero();
}
