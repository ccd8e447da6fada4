/*
 * Declares a listener with no behaviour of its own, so every CRUD event gets the adapter's
 * inherited handling.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class BloqDesbloqEstoqueCrudListener extends CRUDServiceListenerAdapter {

}
