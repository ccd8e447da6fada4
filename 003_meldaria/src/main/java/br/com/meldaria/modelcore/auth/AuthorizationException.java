/*
 * Signals that a permission check refused the current user the requested option.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.MGEModelException;

public class AuthorizationException extends MGEModelException {
   public AuthorizationException(String message) {
      super(message);
   }
}
