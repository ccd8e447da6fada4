/*
 * Guards updates to transfer records tied to a goal configuration (CODMETA), a note (NUNOTA) and a
 * financial entry (NUFIN). Unless the session property fatura_estoque_atualiza_meta is set,
 * beforeUpdate checks the stored state and rejects edits once the linked note has status "L" or
 * the record was already approved. afterUpdate first handles records that are approved, linked to
 * a NUFIN and not to a note. For these it moves the amount between VLRDESDOB and VLRALIBERAR in
 * TGFFIN, depending on whether other pending entries for that NUFIN remain. It then enforces the
 * goal's per-natureza restrictions on the transfer TIPO whenever the goal has a NATUREZA and any
 * approval level is configured.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class TransferenciaListener extends PersistenceEventAdapter
{
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The old VO is used so that the checks apply to the stored status, not to the incoming
        // values.
        DynamicVO vo = (DynamicVO) event.getOldVO();

        if (!JapeSession.getPropertyAsBoolean("fatura_estoque_atualiza_meta", false))
        {
            if (!BigDecimalUtil.isEmpty(vo.asBigDecimal("NUNOTA")))
            {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ vo.asBigDecimal("NUNOTA") });
                // A note with status "L" blocks changes unless the rateio-criteria parameter
                // allows them.
                if ("L".equals(cabVO.asString("STATUSNOTA")) && !MGECoreParameter.getParameterAsBoolean("mge.liberacao.metas.criterios.rateio"))
                {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01096", new Exception("Nota j\u00e1 Confirmada, libera\u00e7\u00f5es n\u00e3o podem ser alteradas."));
                }
            }
            // A record whose stored STATUS is "A" can never be edited while the session flag is
            // off.
            if ("A".equals(vo.asString("STATUS")))
            {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01097", new Exception("Solicita\u00e7\u00e3o j\u00e1 foi Aprovada n\u00e3o pode ser alterada."));
            }
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Applies only to records that are approved, carry a NUFIN and have no NUNOTA.
        if ((vo.asBigDecimalOrZero("NUFIN").intValue() != 0) && (vo.asBigDecimalOrZero("NUNOTA").intValue() == 0) && "A".equals(vo.asString("STATUS")))
        {
            // Counts other entries for the same NUFIN with SINAL 1 whose TIPO is not "C" and whose
            // STATUS is not "A". A null count is treated as zero, which means every such entry is
            // approved.
            if (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)","TGMTRA TRA","TRA.TIPO <> 'C' AND TRA.STATUS <> 'A' AND TRA.NUFIN = ?  AND TRA.SINAL = 1",vo.asBigDecimalOrZero("NUFIN"))).intValue() == 0)
            {
                NativeSql updTGFFINPoeValor = null;
                try
                {
                    updTGFFINPoeValor = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                    // With nothing pending, VLRDESDOB is set from this record and VLRALIBERAR is
                    // cleared. The VLRDESDOB = 0 guard means a value already present is never
                    // overwritten.
                    updTGFFINPoeValor.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB ");
                    updTGFFINPoeValor.appendSql(" , VLRALIBERAR = 0 ");
                    updTGFFINPoeValor.appendSql(" WHERE NUFIN = :NUFIN ");
                    updTGFFINPoeValor.appendSql("   AND VLRDESDOB = 0 ");
                    updTGFFINPoeValor.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                    updTGFFINPoeValor.setNamedParameter("VLRDESDOB", vo.asBigDecimalOrZero("VLRDESDOB"));
                    updTGFFINPoeValor.executeUpdate();
                }
                finally
                {
                    NativeSql.releaseResources(updTGFFINPoeValor);
                }
            }
            else
            {
                NativeSql updTGFFINZera = null;
                try
                {
                    updTGFFINZera = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                    // While entries are still pending, the open amount is parked in VLRALIBERAR
                    // and VLRDESDOB is zeroed. For example, 500 / 0 becomes 0 / 500, and the
                    // VLRDESDOB <> 0 guard stops a repeat run from wiping the parked 500.
                    updTGFFINZera.appendSql(" UPDATE TGFFIN SET VLRALIBERAR = VLRDESDOB ");
                    updTGFFINZera.appendSql(" , VLRDESDOB = 0 ");
                    updTGFFINZera.appendSql(" WHERE NUFIN = :NUFIN ");
                    updTGFFINZera.appendSql(" 	AND VLRDESDOB <> 0 ");
                    updTGFFINZera.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                    updTGFFINZera.executeUpdate();
                }
                finally
                {
                    NativeSql.releaseResources(updTGFFINZera);
                }
            }
        }
        // Runs for every update, whatever the status. The restriction check applies only when the
        // goal has a positive NATUREZA and some approval level is configured.
        DynamicVO confMetaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{ vo.asBigDecimal("CODMETA") });
        if (confMetaVO.asBigDecimalOrZero("NATUREZA").compareTo(BigDecimal.ZERO) > 0 && temNivAprov())
        {
            validaTipoPorNatureza(dwfEntityFacade, vo.asBigDecimal("CODMETA"), vo.asBigDecimal("CODNAT"), vo.asString("TIPO"));
        }
    }
    
    /**
     * True when any of the three approval parameters (suplementação, antecipação, transferência)
     * is nonzero. A null parameter counts as zero.
     */
    public static boolean temNivAprov() throws Exception {
        return BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento")).intValue() != 0 || BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento")).intValue() != 0 || BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.aprov.transferencia.orcamento")).intValue() != 0;
    }

    private void validaTipoPorNatureza(EntityFacade dwfEntityFacade, BigDecimal codMeta, BigDecimal codNat, String tipo) throws Exception
    {
        // Loads every restriction row for this goal and natureza. With no rows, any TIPO is
        // allowed.
        FinderWrapper finderRestricaoNatureza = new FinderWrapper("Mensagem", "this.CODMETA=? AND this.CODNAT=?", new Object[]{ codMeta, codNat });
        Collection<?> restricoes = dwfEntityFacade.findByDynamicFinderAsVO(finderRestricaoNatureza);
        if (!restricoes.isEmpty())
        {
            Iterator<?> ite = restricoes.iterator();
            while (ite.hasNext())
            {
                DynamicVO restricaoNaturezaVO = (DynamicVO) ite.next();
                // TIPO "A", "S" and "T" are checked against PODEANTECIPAR, PODESUPLEMENTAR and
                // PODETRANSFSALDO. For example, TIPO "S" with PODESUPLEMENTAR "N" on any matching
                // row throws CORE_E06763.
                if ("A".equals(tipo) && "N".equals(restricaoNaturezaVO.asString("PODEANTECIPAR"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06764", new Exception("Natureza informada n\u00e3o permite Antecipa\u00e7\u00e3o.\nVerifique a aba 'Restri\u00e7\u00f5es por Natureza' da configura\u00e7\u00e3o da meta c\u00f3digo " + codMeta + "."));
                }
                if ("S".equals(tipo) && "N".equals(restricaoNaturezaVO.asString("PODESUPLEMENTAR"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06763", new Exception("Natureza informada n\u00e3o permite Suplementa\u00e7\u00e3o.\nVerifique a aba 'Restri\u00e7\u00f5es por Natureza' da configura\u00e7\u00e3o da meta c\u00f3digo" + codMeta + "."));
                }
                if ("T".equals(tipo) && "N".equals(restricaoNaturezaVO.asString("PODETRANSFSALDO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06762", new Exception("Natureza informada n\u00e3o permite Transfer\u00eancia.\nVerifique a aba 'Restri\u00e7\u00f5es por Natureza' da configura\u00e7\u00e3o da meta c\u00f3digo" + codMeta + "."));
                }
            }
        }
    }
}
