/*
 * Ten score bands, each with an order, a chance text and an inclusive integer range. The bands
 * cover 1 to 1000 in steps of 100, and getInadimplencia maps a BigDecimal score to its band.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.math.BigDecimal;

public enum RangeInadimplencia {
	
	/**
	 * Each entry is (ordem, chance, rangeMin, rangeMax); chance is kept as text with a comma as
	 * decimal separator and is never parsed here.
	 */
	NIVEL1(1, "4,03", 1, 100), 
	NIVEL2(2, "7,55", 101, 200), 
	NIVEL3(3, "17,41", 201, 300),
	NIVEL4(4, "55,56", 301, 400),
	NIVEL5(5, "66,90", 401, 500),
	NIVEL6(6, "75,51", 501, 600),
	NIVEL7(7, "81,17", 601, 700),
	NIVEL8(8, "85,60", 701, 800),
	NIVEL9(9, "89,73", 801, 900),
	NIVEL10(10, "95,22", 901, 1000);
	
	
	/**
	 * Fixed per constant and there are no setters, so the table changes only by editing the
	 * constants.
	 */
	private int ordem;
	private String chance;
	private int rangeMin;
	private int rangeMax;
	
	private RangeInadimplencia(int ordem, String chance, int rangeMin, int rangeMax) {
		this.ordem = ordem;
		this.chance = chance;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}

	/**
	 * @return the ordem
	 */
	public int getOrdem() {
		return ordem;
	}

	/**
	 * @return the chance
	 */
	public String getChance() {
		return chance;
	}

	/**
	 * @return the rangeMin
	 */
	public int getRangeMin() {
		return rangeMin;
	}

	/**
	 * @return the rangeMax
	 */
	public int getRangeMax() {
		return rangeMax;
	}

	/**
	 * @return the rangeMin
	 */
	public BigDecimal getRangeMinBigDecimal() {
		// new BigDecimal(int) is exact with scale 0, so comparisons against scores stay exact.
		return new BigDecimal(rangeMin);
	}

	/**
	 * @return the rangeMax
	 */
	public BigDecimal getRangeMaxBigDecimal() {
		return new BigDecimal(rangeMax);
	}
	
	/**
	 * Tests the bands from NIVEL1 upward with inclusive bounds on both ends and returns the first
	 * match; for example, 150 gives NIVEL2 and 1000 gives NIVEL10.
	 */
	public static RangeInadimplencia getInadimplencia(BigDecimal score) {

		// compareTo ignores scale, so 100.00 still falls in NIVEL1; a null score fails with
		// NullPointerException on this first comparison.
		if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL1.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL1.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL1;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL2.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL2.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL2;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL3.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL3.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL3;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL4.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL4.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL4;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL5.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL5.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL5;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL6.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL6.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL6;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL7.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL7.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL7;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL8.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL8.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL8;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL9.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL9.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL9;
		} else if (score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL10.getRangeMin())) >= 0
				&& score.compareTo(new BigDecimal(RangeInadimplencia.NIVEL10.getRangeMax())) <= 0) {
			return RangeInadimplencia.NIVEL10;
		} 
		// Reached for scores below 1, above 1000, or in the gaps between bands, such as 100.5,
		// which is above NIVEL1's 100 and below NIVEL2's 101.
		return null;
	}
	
}
