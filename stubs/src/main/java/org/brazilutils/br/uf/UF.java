// Replacement for org.brazilutils.br.uf.UF (Brazilian utilities library, not served by any registry).
package org.brazilutils.br.uf;

import org.brazilutils.br.uf.ie.InscricaoEstadual;

/**
 * The Brazilian states; each gives the validator of its state registration (inscricao estadual).
 */
public enum UF {
	AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO;

	public String getSigla() {
		return name();
	}

	/**
	 * A new validator for this state's registration numbers.
	 */
	public InscricaoEstadual getInscricaoEstadual() {
		return new InscricaoEstadual(this);
	}
}
