/*
 * Validates links between a Simples Nacional partition/annex and a company. Insert and update both
 * require the CODEMP company to be flagged SIMPLES = 'S' in TSIEMP. Insert additionally validates
 * the TIPOSN of the referenced TGFPSN partition through SimplesNacionalUtils. The company check
 * runs first, so an insert for a non-opting company fails before the partition is looked up.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PartilhaSimplesNacXEmpListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        verificaOpcaoSimplesNacional(event.getJdbcWrapper(), vo);
        verificaTipoPartilhaAnexo(vo);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        verificaOpcaoSimplesNacional(event.getJdbcWrapper(), vo);
    }

    /**
     * Any row from the SELECT 1 query is enough to pass, and an empty result throws. The finally
     * block releases the query and closes the result set on both paths.
     */
    private void verificaOpcaoSimplesNacional(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
        NativeSql queEmpSimples = null;
        ResultSet rsetEmpSimples = null;

        try {
            queEmpSimples = new NativeSql(jdbc);
            queEmpSimples.appendSql("SELECT 1 FROM TSIEMP WHERE CODEMP = :CODEMP AND SIMPLES = 'S'");
            queEmpSimples.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
            rsetEmpSimples = queEmpSimples.executeQuery();

            if (!rsetEmpSimples.next()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04544", new IllegalArgumentException("Não é possível vincular uma partilha/anexo a uma empresa não optante ao Simples Nacional."));
            }
        } finally {
            NativeSql.releaseResources(queEmpSimples);
            JdbcUtils.closeResultSet(rsetEmpSimples);
        }
    }

    private void verificaTipoPartilhaAnexo(DynamicVO vo) throws Exception {
        // A null NUPARTILHA is sent as zero. When no TGFPSN row matches, the lookup yields null
        // and the type check is skipped.
        BigDecimal tipoPartilhaAnexo = NativeSql.getBigDecimal("TIPOSN", "TGFPSN", "NUPARTILHA = ?", new Object[] { vo.asBigDecimalOrZero("NUPARTILHA")});
        if (tipoPartilhaAnexo != null) {
            try {
                SimplesNacionalUtils.validarTipoPartilhaAnexo(tipoPartilhaAnexo);
            } catch (IllegalArgumentException e) {
            	StringBuilder sb = new StringBuilder("O Nro. Único Partilha/Anexo escolhido possui uma Partilha/Anexo inválida.");
                sb.append(" "+e.getMessage());
                IllegalArgumentException e2 = new IllegalArgumentException(sb.toString()); 
                e2.initCause(e);
                throw e2;
            }
        }
    }

}
