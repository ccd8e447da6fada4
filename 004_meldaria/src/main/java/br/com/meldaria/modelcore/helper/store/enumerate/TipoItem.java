/*
 * Lists the kinds of stored item by name; the enum attaches no values or behavior to them.
 */
package br.com.meldaria.modelcore.helper.store.enumerate;

public enum TipoItem
{
	ArquivoRelatorio,
	ItemMenu,
	Relatorio,
	Dashboard,
	FormatadorRemessa,
	ItemRemessa,
	Instancia,
	ScriptBD,
	Gadget,
	TipoTitulo,
	GruposTipoTitulo,
	RetornoMovimentoBancario,
	DetalheRetornoMovimentoBco;
}
