/*
 * Deletes an employee's dependent rows from a fixed list of tables, but only after a chain of
 * validation rules allows it. validarExcluirRegistrosDependentes reads CODEMP and CODFUNC from the
 * VO and opens a session on the facade's JDBC wrapper. It then runs
 * ValidacaoExclusaoFuncionarioHelper.valida, which throws at the first failing rule, and only then
 * calls deletarRegistrosDependentes. Each per-table method passes a fixed DELETE statement to
 * deleteTable, which binds the two codes by name and executes it. Every deletion reuses the one
 * wrapper it is given.
 */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Esta classe é a responsável por excluir funcionários
 *
 */
@Deprecated
public class ExclusaoFuncionarioHelper {

    // validação e execução de exclusão de registros ao excluir um funcionário
    public static void validarExcluirRegistrosDependentes(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        try {
            // The session is opened before any query, because both the validation queries and the
            // deletes run through this same wrapper.
            jdbc.openSession();
            BigDecimal codEmp = vo.asBigDecimal("CODEMP");
            BigDecimal codFunc = vo.asBigDecimal("CODFUNC");
            // Validation must come first: a failing rule throws here, so
            // deletarRegistrosDependentes is never reached and no row is removed.
            ValidacaoExclusaoFuncionarioHelper.valida(jdbc, codEmp, codFunc);
            deletarRegistrosDependentes(jdbc, codEmp, codFunc);
        } finally {
            // Runs even when validation or a delete throws, so the session opened above is always
            // closed.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Public entry that skips validation entirely; the caller must supply a wrapper with an open
     * session and must have checked the rules itself. The deletes run one after another in the
     * listed order, and an exception from any of them stops the ones after it.
     */
    public static void deletarRegistrosDependentes(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteFuncionarioTFPLOT(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPOCO(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPFER(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPFHO(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPDPD(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPFDEF(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPPLS(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPVAL(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPFBE(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPTOM(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPFCTI(jdbc, codEmp, codFunc);
        // Removes the employee's rows from six audit tables in one step, each matched by the same
        // company and employee codes.
        deleteAuditoriaFuncionario(jdbc, codEmp, codFunc);
        // These two tables are not matched on CODFUNC but on CHAVE, built from both codes as text
        // joined by a colon, e.g. company 1 and employee 25 match a key of the form 1:25.
        deleteFuncionarioTFPS2205(jdbc, codEmp, codFunc);
        deleteFuncionarioTFPS2206(jdbc, codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPTOM(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPTOM WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPFBE(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPFBE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPVAL(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPVAL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPPLS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPPLS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPDPD(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPFHO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPFER(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPFDEF(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPFDEF WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPOCO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPOCO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPLOT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPLOT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPFCTI(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM TFPFCTI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteAuditoriaFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc, "DELETE FROM AUDITTFPACU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
        deleteTable(jdbc, "DELETE FROM AUDITTFPAGE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
        deleteTable(jdbc, "DELETE FROM AUDITTFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
        deleteTable(jdbc, "DELETE FROM AUDITTFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
        deleteTable(jdbc, "DELETE FROM AUDITTFPFOL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
        deleteTable(jdbc, "DELETE FROM AUDITTFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPS2205(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc,
                "DELETE FROM TFPS2205 WHERE CODEMP=:CODEMP AND CHAVE=CONCATSTR(CONVERTTOVARCHAR(:CODEMP), ':', CONVERTTOVARCHAR(:CODFUNC))", codEmp, codFunc);
    }

    private static void deleteFuncionarioTFPS2206(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        deleteTable(jdbc,
                "DELETE FROM TFPS2206 WHERE CODEMP=:CODEMP AND CHAVE=CONCATSTR(CONVERTTOVARCHAR(:CODEMP), ':', CONVERTTOVARCHAR(:CODFUNC))", codEmp, codFunc);
    }

    /**
     * Every query handed in here uses the named placeholders CODEMP and CODFUNC. A null code is
     * skipped rather than bound; on the validarExcluirRegistrosDependentes path both codes have
     * already been checked for null by valida.
     */
    private static void deleteTable(JdbcWrapper jdbc, String query, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (codEmp != null) {
                sql.setNamedParameter("CODEMP", codEmp);
            }

            if (codFunc != null) {
                sql.setNamedParameter("CODFUNC", codFunc);
            }

            sql.executeUpdate();
        } finally {
            // Releases the statement whether executeUpdate succeeded or threw.
            NativeSql.releaseResources(sql);
        }
    }
}
