/*
 * Turns a field map into criteria conditions keyed by string, each with Object array parameters.
 */
package br.com.meldaria.modelcore.gateway.entity;

import java.util.Map;

public interface EntityValidation {
    Map<String, Object[]> getCriteriaCondition(Map<String, Object> map);
}
