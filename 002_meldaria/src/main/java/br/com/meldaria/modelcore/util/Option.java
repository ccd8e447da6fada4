/*
 * Package-private holder pairing a data string with a value string.
 */
package br.com.meldaria.modelcore.util;

class Option {
	String data;
	String value;
}
