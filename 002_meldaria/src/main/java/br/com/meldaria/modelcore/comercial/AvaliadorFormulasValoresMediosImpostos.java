/*
 * Builds an AvaliadorFormula for average-value tax formulas and evaluates them against the current
 * row of a ResultSet. The constructor registers the ICMS helper functions. It then registers five
 * named types whose fields come from the column metadata of SQL files loaded beside this class.
 * avaliar binds all five of those names to the caller's row, evaluates the text and converts the
 * Double result to BigDecimal.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Classe para avaliação das fórmulas com base de valores médios
 */
public class AvaliadorFormulasValoresMediosImpostos {

    private AvaliadorFormula avaliador;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public AvaliadorFormulasValoresMediosImpostos() throws Exception {
        avaliador = new AvaliadorFormula();
        inicializaContexto();
    }

    private void inicializaContexto() throws Exception {
        //Registrando os métodos que serão usados (Funções)
        avaliador.registryStaticFunctions(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();

        registerMetaData("CAB", "queCAB_ValoresMedios.sql");
        registerMetaData("ITE", "queITE_ValoresMedios.sql");
        registerMetaData("ICMS_DIN", "queVGF_ICMS_DIN_ValoresMedios.sql");
        registerMetaData("IPI_DIN", "queVGF_IPI_DIN_ValoresMedios.sql");
        registerMetaData("ST_DIN", "queVGF_ST_DIN_ValoresMedios.sql");


    }

    /**
     * It runs the query only to read its column metadata and never reads any rows. The finally
     * block releases both resources even when loading or execution throws.
     */
    private void registerMetaData(String typeName, String queryNameSql) throws Exception {
        NativeSql sql = null;
        ResultSet rs_queTeste = null;
        try {
            sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sql.loadSql(this.getClass(), queryNameSql);
            rs_queTeste = sql.executeQuery();
            avaliador.registryType(typeName, rs_queTeste.getMetaData());
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs_queTeste);
        }
    }


    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    /**
     * It returns null for null or empty text, so callers must handle a null result. All five types
     * are bound to the same rs, so its current row must hold the columns every type needs.
     */
    public BigDecimal avaliar(String textFormula, ResultSet rs) throws Exception {
        if (StringUtils.isNotEmpty(textFormula)) {
            try {
                avaliador.instantiateType("CAB", rs.getMetaData(), rs);
                avaliador.instantiateType("ITE", rs.getMetaData(), rs);
                avaliador.instantiateType("ICMS_DIN", rs.getMetaData(), rs);
                avaliador.instantiateType("IPI_DIN", rs.getMetaData(), rs);
                avaliador.instantiateType("ST_DIN", rs.getMetaData(), rs);
                // A result that is not a Double raises ClassCastException, which the catch below
                // wraps. BigDecimal.valueOf uses the double's shortest decimal form, so 0.1
                // becomes 0.1 and not its binary expansion.
                return BigDecimal.valueOf(((Double) avaliador.avalia(textFormula)).doubleValue());
            } catch (Exception e) {
                // The wrapper exception carries the formula text and the original message, but not
                // the original exception as its cause.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01515", new Exception("Fórmula para cálculo de valor médio:\n" + textFormula + "\n" + e.getMessage()));
            }
        }
        return null;
    }

}
