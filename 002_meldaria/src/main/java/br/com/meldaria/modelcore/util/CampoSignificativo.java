/*
 * Describes one column of a configuration record: a table-qualified SQL reference, a position read
 * from the configuration VO, and a label taken from the data dictionary.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

public class CampoSignificativo {
	private String nome;
	private String nomeCfg;
	private String sql;
	private int posicao;
	private String label;
	
	/**
	 * sql becomes tabela.nome. posicao is the nomeCfg value of cfgMetaVO, read with
	 * asBigDecimalOrZero. label is the description of nomeCfg in the ConfiguracaoMeta metadata.
	 */
	public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) throws Exception {
		this.nomeCfg = nomeCfg;
		this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
		this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		this.label = retornaLabel(nomeCfg);
		this.nome = nome;
	}
	
	public String retornaLabel(String colName) throws Exception {
		FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("ConfiguracaoMeta", colName);
		String label = fm.getDescription();
		return label;
	}

	public String getNome() {
		return nome;
	}

	public String getNomeCfg() {
		return nomeCfg;
	}
	
	public String getSql() {
		return sql;
	}
	
	public int getPosicao() {
		return posicao;
	}
	
	public String getLabel() {
		return label;
	}
}
