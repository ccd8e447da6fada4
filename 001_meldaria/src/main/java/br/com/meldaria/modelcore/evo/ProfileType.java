/*
 * Lists the user profile kinds; each name is also read as a field of the user record.
 */
package br.com.meldaria.modelcore.evo;

public enum ProfileType {

	GESTOR,
	IMPLANTADOR,
	OPERACIONAL,
	PROPRIETARIO

}
