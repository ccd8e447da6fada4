package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.ParceiroHellper;

/**
 * Classe destinada a aplicação das regras de negócio para a tela Parceiro do Html5
 */
public class ParceiroHtml5CrudListener extends DatasetCRUDListenerAdapter {

    /**
     * A new ParceiroHellper is created on every find, so this listener keeps no state between
     * queries.
     */
    @Override
    public void beforeFind(FinderWrapper finderWrapper) throws Exception {
        ParceiroHellper parceiroHellper = new ParceiroHellper();
        parceiroHellper.doBeforeFind(finderWrapper);
    }
}
