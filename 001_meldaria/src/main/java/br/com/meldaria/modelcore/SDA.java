/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.meldaria.modelcore;

public class SDA {

}
