/*
 * Single-letter agent status codes; stopAgent writes INATIVO to the STATUS column.
 */
package br.com.meldaria.agent;

interface AgentStatus {

	String INATIVO = "I";
	String ATIVO = "A";
	String PERMISSOES_PENDENTE ="P";
	String RECUSADO ="R";
	String DESATIVAR ="D";
	
}
