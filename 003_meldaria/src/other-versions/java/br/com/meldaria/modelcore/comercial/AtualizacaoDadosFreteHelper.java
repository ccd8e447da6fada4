/*
 * Collects freight data per note and writes it to TGFCAB note headers in one batched UPDATE. It
 * also propagates a pending flag to the items of freight orders linked to given notes. Callers
 * first queue notes with the addDadosFreteNota overloads, then call atualizarDadosFreteNota. That
 * method adds each note's summed TGFFNF freight, computed by getValorFreteAtualizado, to the
 * queued amount. Separately, atualizarPendentePedidoFrete finds the affected freight orders with
 * getPedidosFrete, then updates each one through atualizarPedidoFrete. Every query helper opens
 * and closes its own JDBC session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class AtualizacaoDadosFreteHelper
{
    private EntityFacade dwfEntityFacade = null;
    /**
     * Queue filled by addDadosFreteNota; nothing here clears it, so a second
     * atualizarDadosFreteNota call sends every queued entry again.
     */
    private List<DadosFreteNota> lisDadosFreteNotas = new ArrayList<>();

    public AtualizacaoDadosFreteHelper(final EntityFacade dwfEntityFacade)
    {
        this.dwfEntityFacade = dwfEntityFacade;
    }

    public void atualizarDadosFreteNota() throws Exception
    {
        JdbcWrapper jdbc = null;
        NativeSql updFreteNota = null;

        try
        {
            // An empty queue opens no session and runs no SQL.
            if (!lisDadosFreteNotas.isEmpty())
            {
                jdbc = this.dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                // An empty parameter becomes null, which keeps the extra column out of the UPDATE.
                String paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
                boolean isRatExtNotaFrInc = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
                boolean isCampoAdicional = false;

                updFreteNota = new NativeSql(jdbc);
                updFreteNota.setReuseStatements(true);
                // Rows go to the database in batches of 50; flushBatchTail below sends the rows
                // still pending after the last full batch.
                updFreteNota.setBatchUpdateSize(50);

                // The column name from the parameter is placed directly into the SQL and also used
                // as a named parameter. It is written only when NUPEDFRETE is set, while VLRFRETE
                // is then kept unchanged.
                if (paramCampoAdicionalParaFrete != null && DataDictionaryUtils.campoExisteEmTabela("TGFCAB", paramCampoAdicionalParaFrete))
                {
                    updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN NUPEDFRETE IS NOT NULL OR TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
                    updFreteNota.appendSql(" \t\t\t\t, " + paramCampoAdicionalParaFrete + " = (CASE WHEN NUPEDFRETE IS NOT NULL THEN :" + paramCampoAdicionalParaFrete + " ELSE " + paramCampoAdicionalParaFrete + " END) ");
                    isCampoAdicional = true;
                } else {
                    updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
                }

                if (isRatExtNotaFrInc)
                {
                    // The total adds the new value to the header's existing freight only when
                    // TIPFRETE is not 'N'. For example, existing 30 and new 20 give 50 when
                    // TIPFRETE is not 'N', and 20 when it is 'N'.
                    updFreteNota.appendSql(" \t\t\t\t, VLRFRETETOTAL = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE 0 END + :VLRFRETE) ");
                }

                // A null due date keeps the stored VENCFRETE; notes queued from a plain list
                // always carry null.
                updFreteNota.appendSql(" \t\t\t\t, VENCFRETE = (CASE WHEN :VENCFRETE IS NULL THEN VENCFRETE ELSE :VENCFRETE END) ");
                updFreteNota.appendSql(" WHERE NUNOTA = :NUNOTA");

                for (DadosFreteNota doc : lisDadosFreteNotas)
                {
                    // Each note costs one extra query and session through getValorFreteAtualizado.
                    // A note queued twice yields two UPDATEs, applied in queue order.
                    BigDecimal vlrFrete = doc.vlrFrete.add(this.getValorFreteAtualizado(doc.nuNota));

                    if(isCampoAdicional){
                        updFreteNota.setNamedParameter(paramCampoAdicionalParaFrete ,vlrFrete);
                    }
                    updFreteNota.setNamedParameter("VLRFRETE", vlrFrete);
                    updFreteNota.setNamedParameter("VENCFRETE", doc.dtVencimento);
                    updFreteNota.setNamedParameter("NUNOTA", doc.nuNota);
                    updFreteNota.addBatch();
                }

                updFreteNota.flushBatchTail();
            }
        }
        
        finally
        {
            NativeSql.releaseResources(updFreteNota);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Only freight orders whose PENDENTE differs from the target value are returned, so orders
     * already in that state are not rewritten.
     */
    public void atualizarPendentePedidoFrete(List<BigDecimal> notas, String pendente) throws Exception
    {
        List<BigDecimal> pedidosFrete = getPedidosFrete(notas, pendente);

        for (BigDecimal nunota : pedidosFrete)
        {
            atualizarPedidoFrete(nunota, pendente);
        }
    }

    /**
     * Returns each distinct NUPEDFRETE referenced by the given notes. When the target pending
     * value is not 'N', an order is excluded if any note linked to it has TGFFNF rows.
     */
    private List<BigDecimal> getPedidosFrete(List<BigDecimal> notas, String pendente) throws Exception
    {
        List<BigDecimal> pedidosFrete = new ArrayList<BigDecimal>();
        JdbcWrapper jdbc = null;
        ResultSet rsetPedidoFrete = null;

        try
        {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sqlPedidoFrete = new NativeSql(jdbc);

            sqlPedidoFrete.appendSql(" SELECT NUPEDFRETE ");
            sqlPedidoFrete.appendSql(" FROM TGFCAB ");
            sqlPedidoFrete.appendSql(" WHERE /*NOTAS*/ ");
            sqlPedidoFrete.appendSql("   AND NULLVALUE(NUPEDFRETE, 0) <> 0 ");
            sqlPedidoFrete.appendSql("   AND EXISTS(SELECT 1 ");
            sqlPedidoFrete.appendSql("\t\t   \t     FROM TGFCAB C");
            sqlPedidoFrete.appendSql("\t\t \t\t WHERE C.NUNOTA = TGFCAB.NUPEDFRETE ");
            sqlPedidoFrete.appendSql("\t\t \t\t   AND C.PENDENTE <> :PENDENTE");
            sqlPedidoFrete.appendSql("\t\t \t\t   AND (:PENDENTE = 'N' OR NOT EXISTS(SELECT 1 ");
            sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t  FROM TGFFNF FNF");
            sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t       INNER JOIN TGFCAB CAB ON CAB.NUNOTA = FNF.NUNOTA ");
            sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t  WHERE CAB.NUPEDFRETE = C.NUNOTA) ))");
            sqlPedidoFrete.appendSql(" GROUP BY NUPEDFRETE");

            StringUtils.replaceString("/*NOTAS*/", SQLUtils.buildINClauseByValues("NUNOTA", notas), sqlPedidoFrete.getSqlBuf(), false);
            sqlPedidoFrete.setNamedParameter("PENDENTE", pendente);
            rsetPedidoFrete = sqlPedidoFrete.executeQuery();

            while (rsetPedidoFrete.next())
            {
                pedidosFrete.add( rsetPedidoFrete.getBigDecimal("NUPEDFRETE") );
            }

            return pedidosFrete;
        }
        finally
        {
            JdbcUtils.closeResultSet(rsetPedidoFrete);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Loads every item of the freight order and writes the new PENDENTE back through each entity's
     * setValueObject.
     */
    public void atualizarPedidoFrete(BigDecimal nuPedFrete, String pendente) throws Exception
    {
        try
        {
            FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuPedFrete });
            Collection<PersistentLocalEntity> itensEntity = this.dwfEntityFacade.findByDynamicFinder(finderItens);

            if (!itensEntity.isEmpty())
            {

                for (PersistentLocalEntity itemEntity : itensEntity)
                {
                    DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
                    itemVO.setProperty("PENDENTE", pendente);
                    itemEntity.setValueObject((EntityVO)itemVO);
                }
            }
        }
        catch (FinderException e)
        {
            // sem itens no pedido de frete: nada a atualizar
        }
    }

    /**
     * Sums the note's TGFFNF freight with nulls counted as 0. With no rows the SUM is null, and
     * getValueOrZero turns it into zero.
     */
    public BigDecimal getValorFreteAtualizado(BigDecimal nuNota) throws Exception
    {
        BigDecimal vlrFrete = BigDecimal.ZERO;
        JdbcWrapper jdbc = null;
        ResultSet rsetVlrFrete = null;

        try
        {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sqlVlrFrete = new NativeSql(jdbc);

            sqlVlrFrete.appendSql(" SELECT SUM(NULLVALUE(VLRFRETE, 0)) AS VLRFRETE ");
            sqlVlrFrete.appendSql(" FROM TGFFNF ");
            sqlVlrFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");

            sqlVlrFrete.setNamedParameter("NUNOTA", nuNota);
            rsetVlrFrete = sqlVlrFrete.executeQuery();

            if (rsetVlrFrete.next())
            {
                vlrFrete = BigDecimalUtil.getValueOrZero(rsetVlrFrete.getBigDecimal("VLRFRETE"));
            }
        }
        finally
        {
            JdbcUtils.closeResultSet(rsetVlrFrete);
            JdbcWrapper.closeSession(jdbc);
        }

        return vlrFrete;
    }

    /**
     * A null or empty list queues nothing; each listed note gets a null due date and zero amount,
     * so only its TGFFNF sum is written.
     */
    public void addDadosFreteNota(List<BigDecimal> lisNotas)
    {
        if (lisNotas != null && !lisNotas.isEmpty())
        {
            for (BigDecimal nuNota : lisNotas)
            {
                lisDadosFreteNotas.add(new DadosFreteNota(nuNota, null, BigDecimal.ZERO));
            }
        }
    }

    /**
     * Values are queued as given; vlrFrete is added to the TGFFNF sum later, so it must not be
     * null.
     */
    public void addDadosFreteNota(BigDecimal nuNota, Timestamp dtVencimento, BigDecimal vlrFrete)
    {
        lisDadosFreteNotas.add(new DadosFreteNota(nuNota, dtVencimento, vlrFrete));
    }
}
