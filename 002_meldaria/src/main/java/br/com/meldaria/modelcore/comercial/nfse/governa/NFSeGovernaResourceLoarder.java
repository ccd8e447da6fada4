/*
 * Empty public class with no members, state or behavior.
 */
package br.com.meldaria.modelcore.comercial.nfse.governa;

public class NFSeGovernaResourceLoarder {

}
