/*
 * Business error whose fixed Portuguese message says add-on solutions can only be published
 * through the developer area.
 */
package br.com.meldaria.modelcore.framework.exception;

import br.com.meldaria.ws.BusinessException;

public class AddonSolutionTypeOnlyViaDevportalException extends BusinessException {

    public AddonSolutionTypeOnlyViaDevportalException() {
        super("É necessário acessar a Área do Desenvolvedor para conseguir publicar soluções do tipo add-on.");
    }

}
