/*
 * Names period kinds; getPeriodo maps MENSAL, BIMESTRAL, TRIMESTRAL, QUADRIMESTRAL, SEMESTRAL and
 * ANUAL to 1, 2, 3, 4, 6 and 12.
 */
package br.com.meldaria.modelcore.util;

enum Periocidade {

	MENSAL, BIMESTRAL, TRIMESTRAL, QUADRIMESTRAL, SEMESTRAL, ANUAL, INTERVALO_UNICO;

	public static int getPeriodo(Periocidade periocidade) {
		// INTERVALO_UNICO, and a null argument, fall through to 0.
		int periodo = 0;
		if (MENSAL.equals(periocidade)) {
			periodo = 1;
		} else if (BIMESTRAL.equals(periocidade)) {
			periodo = 2;
		} else if (TRIMESTRAL.equals(periocidade)) {
			periodo = 3;

		} else if (QUADRIMESTRAL.equals(periocidade)) {
			periodo = 4;
		} else if (SEMESTRAL.equals(periocidade)) {
			periodo = 6;
		} else if (ANUAL.equals(periocidade)) {
			periodo = 12;
		}
		return periodo;
	}

}
