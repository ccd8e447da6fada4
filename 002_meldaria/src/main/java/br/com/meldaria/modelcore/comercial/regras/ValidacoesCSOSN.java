/*
 * On each header update, checks notes of a company whose Empresa record has both SIMPLESNACNAUF
 * and SIMPLES true. The check runs the getAliquotaICMS.sql query loaded next to this class and
 * collects every CODALIQ it returns for the note. A non-empty list aborts the update with one
 * message naming all of them.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ValidacoesCSOSN extends RegraAdapter
{
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception
    {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        validarCSOSN(cabVO);
    }

    /**
     * Valida a nota como simples nacional: para empresa do Simples Nacional,
     * toda alíquota usada na nota deve ter CSOSN configurado.
     * 
     * @param cabVO
     * @throws Exception se houver alíquota sem CSOSN
     */
    private void validarCSOSN(DynamicVO cabVO) throws Exception
    {
        DynamicVO empVO = cabVO.asDymamicVO("Empresa");
        boolean verificaSN = empVO.asBoolean("SIMPLESNACNAUF") && empVO.asBoolean("SIMPLES");

        if (verificaSN)
        {
            List<BigDecimal> aliquota = getCodAliquota(cabVO.asBigDecimal("NUNOTA"));
            // An empty result lets the update through; any code at all throws a plain Exception,
            // not an SKError.
            if (aliquota.size() > 0) throw new Exception(buildMsgCSOSN(aliquota));
        }
    }

    private List<BigDecimal> getCodAliquota(BigDecimal numNota) throws Exception
    {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet sqlResult = null;
        List<BigDecimal> aliquota = new ArrayList<BigDecimal>();

        try
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session is opened here and, with the result set and statement, released in
            // finally whether the query succeeds or fails.
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.loadSql(getClass(), "getAliquotaICMS.sql");
            sql.setNamedParameter("NUNOTA", numNota);
            sqlResult = sql.executeQuery();

            while (sqlResult.next())
            {
                // CODALIQ is read as text and parsed, so a value that is not a number makes the
                // BigDecimal constructor throw NumberFormatException.
                BigDecimal codAliq = new BigDecimal(sqlResult.getString("CODALIQ"));
                aliquota.add(codAliq);
            }

        }
        finally
        {
            JdbcUtils.closeResultSet(sqlResult);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return aliquota;
    }

    private String buildMsgCSOSN(List<BigDecimal> aliquota)
    {
        StringBuffer msgError = new StringBuffer();
        msgError.append("CSOSN não configurado em uma ou mais alíquotas utilizadas na emissão da nota.");
        
        msgError.append(" Cod Alíquota:");
        for (int i = 0; i < aliquota.size(); i++)
        {
            // Every code but the last is followed by a comma and the last by a period: codes 10
            // and 20 yield " Cod Alíquota: 10, 20."
            msgError
                    .append(String.format(i == (aliquota.size() - 1) ? " %s." : " %s,",
                            aliquota.get(i)));
        }

        return msgError.toString();
    }
}
