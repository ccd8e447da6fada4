/*
 * Checks whether a contract's approval has already released a value, and totals a contract's
 * current prices along with its provisioned and billed financial amounts. The check runs only when
 * a global parameter is on and a session flag set by screen edits is present. The totals method
 * opens its own Jape session and runs two native queries through one NativeSql, whose buffer and
 * parameters are reset between them. It returns a ValoresContrato whose fields stay zero when a
 * query returns no row, and it closes the session whether or not an error occurs.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ContratoHelper
{
    public static void validaStatusLiberacaoContrato(final BigDecimal numContrato) throws Exception
    {
        // The check applies only when the parameter is on and at least one of the three
        // screen-edit session flags is true; each flag defaults to false when absent.
        if (MGECoreParameter.getParameterAsBoolean("com.exige.liberacao.lancar.compras") && ((JapeSession.getPropertyAsBoolean("br.com.meldaria.grupo.instalacao.alterando.pela.tela", false)) || (JapeSession.getPropertyAsBoolean("br.com.meldaria.comercial.produto.alterando.pela.tela", false)) || (JapeSession.getPropertyAsBoolean("br.com.meldaria.comercial.parceiro.instalacao.alterando.pela.tela", false))))
        {
            // Looks up the approval record for this contract in table TCSCON with event 20 and
            // sequence zero; when there is no record, there is nothing to check.
            final PersistentLocalEntity libEntity = LiberacaoAlcadaHelper.buscaTSILIB(numContrato, "TCSCON", 20, BigDecimal.ZERO);
            if (libEntity != null)
            {
                final DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
                // Rejects only when the record has its timestamp set and a released value above
                // zero: VLRLIBERADO 150.00 throws, while 0 passes.
                if ((libVO.asTimestamp("") != null) && (libVO.asDouble("VLRLIBERADO") > 0.0D)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04271", new Exception(I18nServerSideBundle.getString("msgNegLiberado", ContratoHelper.class)));
                }
            }
        }
    }
    
    public static ValoresContrato calcularTotais(final BigDecimal numContrato) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        final ValoresContrato valores = new ValoresContrato();
        
        try
        {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
            
            // Each parameter is cast to Boolean and unboxed, so a missing parameter fails with
            // NullPointerException, which the catch below hands on.
            final boolean bilprevzero = (Boolean) MGECoreParameter.getParameter("serv.bil.prev.zero");
            // The import flag counts only when bilprevzero is off.
            final boolean impservped = !bilprevzero && (Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc");
            final boolean fatqtdpreco = (Boolean) MGECoreParameter.getParameter("");
            final boolean contsoft = (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");
            final boolean habPrecQtdCont = (Boolean) MGECoreParameter.getParameter("mge.habilitar.preco.qtd.contrato");
            // Example: bilprevzero false, import parameter true and RECDESP 1 give limsim true; a
            // null RECDESP counts as 0 and gives false.
            final boolean limsim = (impservped) && (BigDecimalUtil.getValueOrZero(contratoVO.asBigDecimal("RECDESP")).intValue() == 1);
            // Prices are taken as of the last day of the current month, so references dated after
            // that day are ignored.
            final Timestamp datfim = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getToday()));
            
            final StringBuffer sql = new StringBuffer();
            
            // For non-software contracts with quantity pricing, each price is weighted by the
            // product line's NUMUSUARIOS; otherwise prices are summed plain.
            if ((!contsoft) && (fatqtdpreco))
            {
                sql.append(" SELECT SUM(PRE.VALOR * PSC.NUMUSUARIOS) AS VALOR");
            }
            else
            {
                sql.append(" SELECT SUM(PRE.VALOR) AS VALOR");
            }
            
            if (habPrecQtdCont)
            {
                sql.append("");
            }
            else
            {
                sql.append("");
            }
            
            sql.append(" WHERE PRE.NUMCONTRATO = :NUMCONTRATO");
            sql.append(" AND PRE.NUMCONTRATO = PSC.NUMCONTRATO");
            sql.append(" AND PRE.CODPROD = PSC.CODPROD");
            sql.append(" AND PSC.SITPROD = 'A'");
            sql.append(" AND PRE.NUMCONTRATO > 0");
            sql.append(" AND PSC.LIMITANTE IN (:LIMSIM, 'N')");
            // For each product, only the newest price reference not later than DATFIM is summed,
            // read from the table chosen by habPrecQtdCont.
            sql.append(" AND PRE.REFERENCIA =");
            
            if (habPrecQtdCont)
            {
                sql.append("   (SELECT MAX(REFERENCIA) FROM TCSPREQTD P2");
            }
            else
            {
                sql.append("   (SELECT MAX(REFERENCIA) FROM TCSPRE P2");
            }
            
            sql.append("   WHERE P2.NUMCONTRATO = PRE.NUMCONTRATO");
            sql.append("   AND P2.CODPROD = PRE.CODPROD");
            sql.append("   AND P2.REFERENCIA <= :DATFIM)");
            
            final JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            final NativeSql nativeSql = new NativeSql(jdbcWrapper);
            
            nativeSql.setNamedParameter("NUMCONTRATO", numContrato);
            // Binds one of two text values depending on limsim; the filter then accepts rows whose
            // LIMITANTE equals that value or N.
            nativeSql.setNamedParameter("LIMSIM", limsim ? "" : "");
            nativeSql.setNamedParameter("DATFIM", datfim);
            
            ResultSet rs = nativeSql.executeQuery(sql);
            
            // SUM returns a single row, and a null sum, which occurs when no price matches,
            // becomes zero.
            if (rs.next())
            {
                valores.setValor(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")));
            }
            
            // The buffer, parameters and StringBuffer are cleared so the second query carries none
            // of the first query's SQL or bindings.
            nativeSql.resetSqlBuf();
            nativeSql.cleanParameters();
            sql.setLength(0);
            sql.append("");
            sql.append("");
            sql.append(" FROM TGFFIN");
            sql.append(" WHERE NUMCONTRATO = :NUMCONTRATO");
            // Only this contract's financial rows with DESDOBDUPL T and PROVISAO S are read; the
            // PROV and FATURADO columns come from the select list built above.
            sql.append(" AND DESDOBDUPL = 'T'");
            sql.append(" AND NUMCONTRATO <> 0");
            sql.append(" AND PROVISAO = 'S'");
            
            nativeSql.setNamedParameter("NUMCONTRATO", numContrato);
            
            rs = nativeSql.executeQuery(sql);
            
            if (rs.next())
            {
                valores.setValorProvisao(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PROV")));
                valores.setValorFaturado(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("FATURADO")));
            }
        }
        catch (final Exception e)
        {
            // Any failure, including null unboxing of a parameter, is passed to
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        }
        finally
        {
            // Runs on both success and failure, so the session opened above is always released.
            JapeSession.close(hnd);
        }
        
        return valores;
    }
    
    /**
     * Holds the three totals; each starts at zero, so a caller gets zero for any query that
     * returned no row.
     */
    public static class ValoresContrato
    {
        private BigDecimal valor = BigDecimal.ZERO;
        private BigDecimal valorProvisao = BigDecimal.ZERO;
        private BigDecimal valorFaturado = BigDecimal.ZERO;
        
        public BigDecimal getValor()
        {
            return valor;
        }
        
        public BigDecimal getValorProvisao()
        {
            return valorProvisao;
        }
        
        public BigDecimal getValorFaturado()
        {
            return valorFaturado;
        }
        
        public void setValor(final BigDecimal valor)
        {
            this.valor = valor;
        }
        
        public void setValorProvisao(final BigDecimal valorProvisao)
        {
            this.valorProvisao = valorProvisao;
        }
        
        public void setValorFaturado(final BigDecimal valorFaturado)
        {
            this.valorFaturado = valorFaturado;
        }
    }
}
