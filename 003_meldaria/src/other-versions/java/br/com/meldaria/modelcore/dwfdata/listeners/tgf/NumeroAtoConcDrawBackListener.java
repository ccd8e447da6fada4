/*
 * Copies a drawback act number (NROATOCONCDRAW) from one note item to other items of the same note
 * (NUNOTA) whose CODCFO is 7127 or 7211. The session property tipoReplicacao selects which items
 * qualify: "1" same CODPROD, "2" same CODPROD and CONTROLE, "3" every such item. afterInsert
 * creates the missing NumeroAtoConcDrawBack rows on those items. beforeUpdate rewrites their rows
 * that still hold the old number. Before writing, both set the property to "0", so the listener
 * events their own writes trigger skip replication; nothing here sets it back.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class NumeroAtoConcDrawBackListener extends PersistenceEventAdapter
{
    /**
     * Values of the tipoReplicacao session property; an absent property is read as "0".
     */
    private static final String NAO_REPLICAR = "0";
    private static final String REPLICAR_ITENS_MESMO_PRODUTO = "1";
    private static final String REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE = "2";
    private static final String REPLICAR_TODOS_ITENS = "3";


	public void afterInsert( PersistenceEvent event ) throws Exception
	{
	    // The mode is read on every event, so a caller can enable or disable replication per
	    // session before inserting.
	    String tipoReplicacao = (String) JapeSession.getProperty( "br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao", "0");

	    if ( ! NAO_REPLICAR.equals( tipoReplicacao ) )
	    {
    	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    	    DynamicVO nroDrawVO = (DynamicVO) event.getVo();

    	    replicarNumeroDraw( dwfFacade, nroDrawVO, tipoReplicacao );
	    }
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception
	{
	    String tipoReplicacao = (String) JapeSession.getProperty( "br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao", "0");

	    if ( ! NAO_REPLICAR.equals( tipoReplicacao ) )
	    {
    	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    	    DynamicVO newNroDrawVO = (DynamicVO) event.getVo();
    	    // The old VO supplies the number the item held before this update; sibling rows still
    	    // carrying that number are the ones rewritten.
    	    DynamicVO oldNroDrawVO = (DynamicVO) event.getOldVO();

    	    replicarAlteracaoDraw( dwfFacade, newNroDrawVO, oldNroDrawVO, tipoReplicacao );
	    }
	}


	/**
	 * Builds a finder over ItemNota for the other items of the same note that have a TGFDRAW row
	 * with the old number, narrowed by mode. Then, for each item, it rewrites that row to the new
	 * number. Modes "1" and "2" first load the edited item by its key (NUNOTA, SEQUENCIA) to get
	 * its CODPROD and CONTROLE.
	 */
	private void replicarAlteracaoDraw( EntityFacade dwfFacade, DynamicVO newNroDrawVO, DynamicVO oldNroDrawVO, String tipoReplicacao ) throws Exception
	{
	    FinderWrapper finder = null;

	    if ( REPLICAR_ITENS_MESMO_PRODUTO.equals( tipoReplicacao ) )
	    {
	        DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{ newNroDrawVO.asBigDecimal("NUNOTA"), newNroDrawVO.asBigDecimal("SEQUENCIA") } );

	        // Example: item 1 changes from A to B in mode "1". Item 2, same product, with an A
	        // row, is matched. Item 3, same product but with no A row, is not.
	        finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211) AND this.CODPROD = ? AND EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)" );
	        finder.setFinderArguments( new Object[] { newNroDrawVO.asBigDecimal("NUNOTA"), newNroDrawVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD"), oldNroDrawVO.asString("NROATOCONCDRAW") } );
	    }
        else if ( REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE.equals( tipoReplicacao ) )
        {
            DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{ newNroDrawVO.asBigDecimal("NUNOTA"), newNroDrawVO.asBigDecimal("SEQUENCIA") } );

            finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211) AND this.CODPROD = ? AND this.CONTROLE = ? AND EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)" );
            finder.setFinderArguments( new Object[] { newNroDrawVO.asBigDecimal("NUNOTA"), newNroDrawVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD"),itemVO.asString("CONTROLE") , oldNroDrawVO.asString("NROATOCONCDRAW") } );
        }
	    else if ( REPLICAR_TODOS_ITENS.equals( tipoReplicacao ) )
        {
            finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211)  AND EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)" );
            finder.setFinderArguments( new Object[] { newNroDrawVO.asBigDecimal("NUNOTA"), newNroDrawVO.asBigDecimal("SEQUENCIA"), oldNroDrawVO.asString("NROATOCONCDRAW")  } );
        }


        Collection<DynamicVO> itensCol = dwfFacade.findByDynamicFinderAsVO( finder );

        if ( ! itensCol.isEmpty() )
        {
            // turns replication off so the updates below are not replicated again
            JapeSession.putProperty( "br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao", "0");

            for ( DynamicVO itemVO : itensCol )
            {
                FinderWrapper finderDraw = new FinderWrapper( "NumeroAtoConcDrawBack", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NROATOCONCDRAW = ?" );
                finderDraw.setFinderArguments( new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),oldNroDrawVO.asString("NROATOCONCDRAW")  } );

                // Live entities are fetched here, not VOs, because the row is modified in place
                // below.
                Collection<PersistentLocalEntity> nroDrawEntityCol = dwfFacade.findByDynamicFinder( finderDraw );

                // The item can match the EXISTS above and still yield nothing here; such items are
                // skipped.
                if ( nroDrawEntityCol.isEmpty() )
                {
                    continue;
                }

                // Only the first matching row per item is rewritten.
                PersistentLocalEntity nroDrawEntity = nroDrawEntityCol.iterator().next();
                DynamicVO nroDrawVO = (DynamicVO) nroDrawEntity.getValueObject();

                nroDrawVO.setProperty("NROATOCONCDRAW", newNroDrawVO.asString("NROATOCONCDRAW"));

                // Writing the VO back updates the row, which fires beforeUpdate on this listener.
                // It reads "0" and does nothing.
                nroDrawEntity.setValueObject( (EntityVO) nroDrawVO );
            }
        }
	}

    /**
     * Finds the other qualifying items of the note by mode, with no check on their current
     * numbers. It gives each one a NumeroAtoConcDrawBack row with the inserted number, unless it
     * already has one.
     */
    private void replicarNumeroDraw( EntityFacade dwfFacade, DynamicVO nroDrawVO, String tipoReplicacao ) throws Exception
    {
        FinderWrapper finder = null;

        if ( REPLICAR_ITENS_MESMO_PRODUTO.equals( tipoReplicacao ) )
        {
            DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{ nroDrawVO.asBigDecimal("NUNOTA"), nroDrawVO.asBigDecimal("SEQUENCIA") } );

            finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211) AND this.CODPROD = ?" );
            finder.setFinderArguments( new Object[] { nroDrawVO.asBigDecimal("NUNOTA"), nroDrawVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD") } );
        }
        else if ( REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE.equals( tipoReplicacao ) )
        {
            DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{ nroDrawVO.asBigDecimal("NUNOTA"), nroDrawVO.asBigDecimal("SEQUENCIA") } );

            finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211) AND this.CODPROD = ? AND this.CONTROLE = ?" );
            // A null CONTROLE is sent as an empty string, so the finder always gets a non-null
            // argument in this position.
            finder.setFinderArguments( new Object[] { nroDrawVO.asBigDecimal("NUNOTA"), nroDrawVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD"),StringUtils.getNullAsEmpty(itemVO.asString("CONTROLE") )} );
        }
        else if ( REPLICAR_TODOS_ITENS.equals( tipoReplicacao ) )
        {
            finder = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211)" );
            finder.setFinderArguments( new Object[] { nroDrawVO.asBigDecimal("NUNOTA"), nroDrawVO.asBigDecimal("SEQUENCIA")  } );
        }


        Collection<DynamicVO> itensCol = dwfFacade.findByDynamicFinderAsVO( finder );

        if ( ! itensCol.isEmpty() )
        {
            // turns replication off so the inserts below are not replicated again
            JapeSession.putProperty( "br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao", "0");

            for ( DynamicVO itemVO : itensCol )
            {
                FinderWrapper finderDraw = new FinderWrapper( "NumeroAtoConcDrawBack", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NROATOCONCDRAW = ?" );
                finderDraw.setFinderArguments( new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), nroDrawVO.asString("NROATOCONCDRAW") } );

                Collection<DynamicVO> nroDrawCol = dwfFacade.findByDynamicFinderAsVO( finderDraw );

                // Items that already hold this exact number are skipped, which keeps a repeated
                // insert from creating duplicate rows.
                if ( ! nroDrawCol.isEmpty() )
                {
                    continue;
                }

                // Starts from the entity's default VO so unset fields keep their defaults; only
                // the key fields and the number are filled in.
                DynamicVO newNroDrawVO  = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NumeroAtoConcDrawBack");

                newNroDrawVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA") );
                newNroDrawVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA") );
                newNroDrawVO.setProperty("NROATOCONCDRAW", nroDrawVO.asString("NROATOCONCDRAW") );

                // Each createEntity fires afterInsert here again, which now sees "0" and returns
                // without replicating.
                dwfFacade.createEntity( "NumeroAtoConcDrawBack", (EntityVO) newNroDrawVO );
            }

        }
    }
}
