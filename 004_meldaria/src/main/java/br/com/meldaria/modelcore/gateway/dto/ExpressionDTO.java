package br.com.meldaria.modelcore.gateway.dto;

/**
 * One expression of a criteria tree (CriteriaDTO.expression). No caller reads its fields.
 */
public class ExpressionDTO {

}
