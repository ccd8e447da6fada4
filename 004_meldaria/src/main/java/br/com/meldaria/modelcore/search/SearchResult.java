package br.com.meldaria.modelcore.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One record found by a search: its code and its description. Equal code and description make
 * equal results, so the lookups by key and by argument do not repeat a record.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchResult {

    private String code;
    private String description;
}
