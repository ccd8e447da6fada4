/*
 * Extracts one named block, such as ONSAVE, from a formula whose blocks run from the block name to
 * "END_" plus that name.
 */
package br.com.meldaria.modelcore.util;

public class FormulaUtil
{

    /**
     * For "ONSAVE x=1 END_ONSAVE" and "ONSAVE", the result is " x=1 ". When the name is absent,
     * the whole formula comes back only if it holds none of the listed markers; otherwise the
     * result is null. A start marker with no end marker throws IllegalStateException.
     */
    public static String prepareFormula(String formula, String blockName)
    {
        String startBlockName = blockName;
        String endBlockName = "END_" + blockName;
        if(formula == null)
            return null;
        int startIndex = -1;
        int endIndex = -1;
        startIndex = formula.indexOf(startBlockName);
        if(startIndex < 0)
            if(!existsOthersBlock(formula))
                return formula;
            else
                return null;
        endIndex = formula.indexOf(endBlockName);
        if(endIndex < 0)
            throw new IllegalStateException((new StringBuilder("Erro na f\u00F3rmula: O bloco '")).append(startBlockName).append("' n\343o possui seu finalizador '").append(endBlockName).append("'!").toString());
        else
            return formula.substring(startIndex + startBlockName.length(), endIndex);
    }

    private static boolean existsOthersBlock(String formula)
    {
        return formula.indexOf("BEFORE_LOAD") > -1 || formula.indexOf("ONFOCUS") > -1 || formula.indexOf("ONSAVE") > -1 || formula.indexOf("ONFOCUSLOST") > -1 || formula.indexOf("ONAPONTAMENTO") > -1;
    }
}
