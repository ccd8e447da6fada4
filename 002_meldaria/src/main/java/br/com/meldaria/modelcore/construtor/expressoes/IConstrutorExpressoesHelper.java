package br.com.meldaria.modelcore.construtor.expressoes;

import org.jdom.Element;

/**
 * Monta o contexto (fun&ccedil;&otilde;es, vari&aacute;veis e campos dispon&iacute;veis) do construtor de
 * express&otilde;es. O servi&ccedil;o carrega a implementa&ccedil;&atilde;o pelo nome da classe do m&oacute;dulo,
 * passa a consulta e pede o contexto.
 */
public interface IConstrutorExpressoesHelper {

	void setQuery(String query);

	Element getContexto(String contexto) throws Exception;

	void buildContexto() throws Exception;

	Element buildContextoElement();
}
