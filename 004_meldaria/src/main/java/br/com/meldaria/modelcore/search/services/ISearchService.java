package br.com.meldaria.modelcore.search.services;

import br.com.meldaria.modelcore.search.SearchCriteria;
import br.com.meldaria.modelcore.search.SearchOptions;
import br.com.meldaria.modelcore.search.SearchResult;

import java.util.List;

/**
 * Define as operações de consumo do serviço de pesquisa
 *
 */
public interface ISearchService {

    /**
     * Resolve uma pesquisa
     *
     * @param entityName       Entidade de pesquisa
     * @param argument         Argumento de pesquisa
     * @param searchCriteria   Critério de Pesquisa
     * @param searchOptions    Opções adicionais
     * @return                 Lista com os resultados encontrados
     * @throws Exception       Exceção
     */
    List<SearchResult> resolveSearch(String entityName, String argument, SearchCriteria searchCriteria, SearchOptions searchOptions) throws Exception;

    /**
     * Instancia o serviço de pesquisa
     *
     * @return      Serviço de pesquisa
     */
    static ISearchService get() {
        // Each call returns a new, field-less SearchService, so callers share no state through it.
        // A new facade is created on every resolveSearch call.
        return new SearchService();
    }



}
