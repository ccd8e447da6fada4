package br.com.meldaria.modelcore.search;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter of the search criteria: its type, as the criteria XML writes it in the attribute
 * "tipo", and its value.
 */
@Data
@NoArgsConstructor
public class SearchCriteriaParam {

    private String dataType;
    private String value;
}
