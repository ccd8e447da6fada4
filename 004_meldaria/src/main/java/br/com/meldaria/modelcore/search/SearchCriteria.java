package br.com.meldaria.modelcore.search;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra criteria of a search: an expression with "?" for each parameter and the parameters, in
 * order.
 */
@Data
@NoArgsConstructor
public class SearchCriteria {

    private String expression;
    private List<SearchCriteriaParam> params = new ArrayList<>();
}
