/*
 * Declares no members, so implementing it adds no methods and only gives the class a type that
 * instanceof can test.
 */
package br.com.meldaria.modelcore.helper.wms;

public abstract interface IHistoricoCodBarras {

}
