package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * Uma tabela adicional de um projeto (ou de um movimento) com os seus registros: o nome da tabela,
 * o n&uacute;mero da tela que a edita, a descri&ccedil;&atilde;o e os dados.
 */
public class TabelaAdicionalTree implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String nomeTabela;
	private final BigDecimal numeroTela;
	private final String descricao;
	private final Collection<DynamicVO> dados;

	public TabelaAdicionalTree(String nomeTabela, BigDecimal numeroTela, String descricao, Collection<DynamicVO> dados) {
		this.nomeTabela = nomeTabela;
		this.numeroTela = numeroTela;
		this.descricao = descricao;
		this.dados = dados;
	}
}
