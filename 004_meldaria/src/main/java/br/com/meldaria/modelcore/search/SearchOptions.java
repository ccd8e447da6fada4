/*
 * Mutable search settings with accessors generated by Lombok's @Data; SearchService reads the
 * entity, field names and inactive flag from it.
 */
package br.com.meldaria.modelcore.search;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SearchOptions {

    private String rootEntity;
    private String codeFieldName;
    private String descriptionFieldName;
    private boolean showInactives;
}
