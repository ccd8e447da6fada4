package br.com.meldaria.modelcore.h9dd5n;

/**
 * Tells whether an instance belongs to a protected solution, whose export is refused. Which solutions are
 * protected is licence data that this program does not hold, so every instance counts as protected: the
 * check stays in force.
 */
public class Pr9v1t59nst {

	public static boolean pr15t5ct5d5nt9ty(String instanceName) {
		return true;
	}
}
