/*
 * Keeps records tied to an OcorrAlteracaoFinanceiro row (key NUCRAF, SEQUENCIA) consistent with
 * it. After an insert made while copying a record, it duplicates the source row's
 * PermissoesPorOcorrencia children onto the new row. On update and delete it adjusts or removes
 * the pending RegistroAlteracaoFinanceiro entries. These entries have CAMPO and OCORRENCIA
 * matching, STATUS 'A', TIPO 'A' and no NUREMESSA, and belong to a financial record whose internal
 * bank account (CODCTABCOINT) is the one on this NUCRAF.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class OcorrAlteracaoFinanceiroListener extends PersistenceEventAdapter
{
    public void afterInsert( PersistenceEvent event ) throws Exception
    {
        // Runs only while the session flags a record copy; the source keys come from session
        // properties set for that copy.
        if( JapeSession.getPropertyAsBoolean("is.copying.record", false) )
        {
            BigDecimal nuCrafOrigem     = JapeSession.getPropertyAsBigDecimal( "copied.record.pk.field:NUCRAF" );
            // The source sequence comes from "copied.record.oaf.SEQUENCIA" when present, otherwise
            // from the copied primary-key field.
            BigDecimal sequenciaOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.oaf.SEQUENCIA");

            if( sequenciaOrigem == null )
            {
                sequenciaOrigem = JapeSession.getPropertyAsBigDecimal( "copied.record.pk.field:SEQUENCIA" );
            }

            BigDecimal nuCrafDest = ((DynamicVO)event.getVo()).asBigDecimal("NUCRAF");
            BigDecimal sequenciaDest = ((DynamicVO)event.getVo()).asBigDecimal("SEQUENCIA");

            if (nuCrafOrigem != null && sequenciaDest != null )
            {
                duplicaRelacionamento( "PermissoesPorOcorrencia", nuCrafOrigem, sequenciaOrigem, nuCrafDest, sequenciaDest );
            }
        }
    }


    /**
     * Loads the source row by its composite key and reads its child collection named entityName.
     * Each child VO is then reused as the insert payload, after its references are cleared and
     * NUCRAF and SEQUENCIA are pointed at the destination.
     */
    private void duplicaRelacionamento( String entityName, BigDecimal nuCrafOrigem, BigDecimal sequenciaOrigem, BigDecimal nuCrafDest, BigDecimal sequenciaDest ) throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO crafVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("OcorrAlteracaoFinanceiro", new Object[]{nuCrafOrigem, sequenciaOrigem});

        Collection<EntityVO> destino = crafVO.asCollection( entityName );

        for( EntityVO destinoVO : destino  )
        {
            ((DynamicVO)destinoVO).clearReferences();
            ((DynamicVO)destinoVO).setProperty( "NUCRAF" , nuCrafDest );
            ((DynamicVO)destinoVO).setProperty( "SEQUENCIA" , sequenciaDest );
            dwfFacade.createEntity( entityName, destinoVO );
        }
    }

    @Override
    public void beforeUpdate( PersistenceEvent event ) throws Exception
    {
        ModifingFields modifingFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();


        if( modifingFields.isModifingAny( "OCORRENCIA" ) )
        {
            // Matches pending entries for the old field name and old occurrence, so rows stored
            // before this update are found.
            StringBuffer criteria = new StringBuffer();
            criteria.append(" this.CAMPO = ? " );
            criteria.append(" AND this.STATUS='A' ");
            criteria.append(" AND this.NUREMESSA IS NULL " );
            criteria.append(" AND this.OCORRENCIA = ? " );
            criteria.append(" AND this.TIPO = 'A' " );
            // The EXISTS ties each entry to this NUCRAF through its financial record's internal
            // bank account (CODCTABCOINT).
            criteria.append(" AND EXISTS(SELECT 1 FROM TGFFIN F, TGFCRAF C " );
            criteria.append("            WHERE this.NUFIN = F.NUFIN AND ");
            criteria.append("                  F.CODCTABCOINT = C.CODCTABCOINT AND");
            criteria.append("                  C.NUCRAF = ? )");

            // Example: OCORRENCIA changes from 10 to 20. Pending entries for the old field name
            // with OCORRENCIA 10 on this account are set to 20.
            FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro", criteria.toString(), new Object[] {modifingFields.getOldValue("NOMECAMPO") , modifingFields.getOldValue("OCORRENCIA" ),  vo.asBigDecimal("NUCRAF") } );

            for( PersistentLocalEntity rafEntity : dwfFacade.findByDynamicFinder( finder ) )
            {
                DynamicVO rafVO = (DynamicVO) rafEntity.getValueObject();
                rafVO.setProperty( "OCORRENCIA", modifingFields.getNewValue("OCORRENCIA") );
                rafEntity.setValueObject( (EntityVO) rafVO );
            }
        }
        // Runs after the rename above. If OCORRENCIA changes from 10 to 20 and NOMECAMPO from X to
        // Y, the rows just set to 20 under field X are then deleted.
        if( modifingFields.isModifingAny( "NOMECAMPO" ) )
        {
            deleteRAF( event, modifingFields.getOldValue("NOMECAMPO").toString() );
        }
    }


    @Override
    public void beforeDelete( PersistenceEvent event ) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Permissions are removed by NUCRAF alone, whatever their SEQUENCIA.
        dwfEntityFacade.removeByCriteria( new FinderWrapper( "PermissoesPorOcorrencia", "this.NUCRAF = ?", new Object[] { vo.getProperty("NUCRAF") } ) );
        deleteRAF( event, vo.asString("NOMECAMPO") );
    }

    /**
     * Uses the same criteria as beforeUpdate, but OCORRENCIA and NUCRAF come from the event's
     * current VO; only the field name is supplied by the caller.
     */
    private void deleteRAF( PersistenceEvent event, String campo ) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        StringBuffer criteria = new StringBuffer("");
        criteria.append(" this.CAMPO = ? " );
        criteria.append(" AND this.STATUS='A' ");
        criteria.append(" AND this.NUREMESSA IS NULL " );
        criteria.append(" AND this.OCORRENCIA = ? " );
        criteria.append(" AND this.TIPO = 'A' " );
        criteria.append(" AND EXISTS(SELECT 1 FROM TGFFIN F, TGFCRAF C " );
        criteria.append("            WHERE this.NUFIN = F.NUFIN AND ");
        criteria.append("                  F.CODCTABCOINT = C.CODCTABCOINT AND");
        criteria.append("                  C.NUCRAF = ? )");

        dwfEntityFacade.removeByCriteria( new FinderWrapper( "RegistroAlteracaoFinanceiro", criteria.toString(), new Object[] { campo, vo.asString("OCORRENCIA" ),  vo.asBigDecimal("NUCRAF") } ) );
    }
}
