package br.com.meldaria.modelcore.util;

import java.util.ArrayList;

/**
 * Uma dimens&atilde;o pela qual as metas do planejamento or&ccedil;ament&aacute;rio podem ser
 * filtradas ou detalhadas: o r&oacute;tulo, a entidade e o campo na meta, o campo na tabela de metas,
 * o crit&eacute;rio das op&ccedil;&otilde;es v&aacute;lidas, o par&acirc;metro da m&aacute;scara do c&oacute;digo, se a
 * entidade &eacute; hier&aacute;rquica e, para dimens&otilde;es sem entidade (como a marca), a lista fixa de
 * op&ccedil;&otilde;es. &Eacute; enviada &agrave; tela em JSON com estes mesmos nomes.
 */
public class FiltroEntidade {
	String label;
	String entity;
	String field;
	String fieldMET;
	String criteria;
	String parameterMasc;
	boolean hierarchical;
	ArrayList<Option> opcoes;

	public String getLabel() {
		return label;
	}

	public String getEntity() {
		return entity;
	}

	public String getField() {
		return field;
	}

	public String getFieldMET() {
		return fieldMET;
	}

	public String getCriteria() {
		return criteria;
	}
}
