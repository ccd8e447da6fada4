/*
 * Order finder built on GatewayGenericFind. The "NotaCancelada" key adds an EXISTS check against
 * TGFCAN on NUNOTA, and "CabecalhoNotaExcluida" adds the NOT EXISTS form. changeEntityName
 * redirects NotaCancelada to the CabecalhoNotaExcluida entity, so both keys query the same entity
 * with opposite filters.
 */
package br.com.meldaria.modelcore.gateway.service;

public class FindOrders extends GatewayGenericFind {

    @Override
    public String getCriteriaAditional(String key, String criteriaExpression) {

        if ("NotaCancelada".equalsIgnoreCase(key)) {
            return createCriteriaExpressionNotaCancelada(criteriaExpression);
        } else if ("CabecalhoNotaExcluida".equalsIgnoreCase(key)) {
            return createCriteriaExpressionCabecalhoNotaExcluida(criteriaExpression);
        }

        return criteriaExpression;
    }

    /**
     * With null criteria the subquery stands alone; otherwise it is joined with AND, e.g.
     * "this.CODTIPOPER = 1" becomes "this.CODTIPOPER = 1 AND EXISTS(...)".
     */
    private String createCriteriaExpressionNotaCancelada(String criteriaExpression) {

        if (criteriaExpression == null) {
            criteriaExpression = " EXISTS(SELECT 1 FROM TGFCAN CAN WHERE this.NUNOTA = CAN.NUNOTA)";
        } else {
            criteriaExpression += " AND EXISTS(SELECT 1 FROM TGFCAN CAN WHERE this.NUNOTA = CAN.NUNOTA)";
        }

        return criteriaExpression;
    }

    private String createCriteriaExpressionCabecalhoNotaExcluida(String criteriaExpression) {

        if (criteriaExpression == null) {
            criteriaExpression = " NOT EXISTS(SELECT 1 FROM TGFCAN CAN WHERE this.NUNOTA = CAN.NUNOTA)";
        } else {
            criteriaExpression += " AND NOT EXISTS(SELECT 1 FROM TGFCAN CAN WHERE this.NUNOTA = CAN.NUNOTA)";
        }

        return criteriaExpression;
    }

    @Override
    public Boolean isIgnoreLevel(String entity) {
        // Skips "pagination", whereas the base class skips "paginate".
        return ("criteria".equalsIgnoreCase(entity) || "pagination".equalsIgnoreCase(entity));
    }

    @Override
    public String changeEntityName(String entity) {

        // This match is case-sensitive, unlike the key match in getCriteriaAditional.
        if ("NotaCancelada".equals(entity)) {
            entity = "CabecalhoNotaExcluida";
        }

        return entity;
    }

}
