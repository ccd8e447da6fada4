/*
 * Keeps "PedidoPorEvento" rows in step with a note header whose operation type (TipoOperacao) has
 * INTEGRAEVENTO set to "S". On update it first validates the header and throws before any row is
 * changed. It then compares the old and new operation type: a switch to an integrating type adds
 * the row, and a switch away from one removes it. On delete, it blocks headers with status "L" and
 * removes the rows otherwise. Each helper opens its own JapeSession and closes it in a finally
 * block, even when the query or write fails.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class FotosEvento extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");
		// The old operation type is read from the old VO so it can be compared with the new one.
		// This is what detects a change of type below.
		DynamicVO oldTopVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO().getProperty("TipoOperacao");
        // A null CODPROJ reads as zero here, so an empty project is rejected the same way as
        // project 0.
        if ("S".equals(topVO.asString("INTEGRAEVENTO")) && (cabVO.asBigDecimalOrZero("CODPROJ").intValue() == 0)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02477", new Exception("Top de integração com evento exige o preenchimento do projeto. Informe o campo Projeto!"));
        } else if ("S".equals(oldTopVO.asString("INTEGRAEVENTO")) && !"S".equals(topVO.asString("INTEGRAEVENTO")) && "L".equals(cabVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02478", new Exception("Top não pode ser alterada, pois este documento já foi confirmado e existe um evento vinculado a ele!"));
        }
        
        // Rows change only on a transition between old and new types. If both types integrate, or
        // neither does, nothing is inserted or removed.
        if (!"S".equals(oldTopVO.asString("INTEGRAEVENTO")) && "S".equals(topVO.asString("INTEGRAEVENTO"))) {
			// Associa Evento a Nota enviada
        	this.inserePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
		} else if ("S".equals(oldTopVO.asString("INTEGRAEVENTO")) && !"S".equals(topVO.asString("INTEGRAEVENTO")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
        	this.removePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
		}
	}
	
    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = (DynamicVO)cabVO.getProperty("TipoOperacao");

        // Only an integrating type with status "L" blocks the delete. Any other integrating header
        // just loses its rows.
        if ("S".equals(topVO.asString("INTEGRAEVENTO")) && "L".equals(cabVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02479", new Exception("Documento não pode ser cancelado, pois já foi confirmado e existe um evento vinculado a ele!"));
        } else if ("S".equals(topVO.asString("INTEGRAEVENTO")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
        	this.removePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
        }
		
    }

	private void removePedidoPorEvento(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Removes every row matching the note number, so duplicates are cleared as well.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[]{nuNota}));
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private void inserePedidoPorEvento(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	        
			DynamicVO pedidoPorEventoVO = null;
			FinderWrapper finder = new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] {nuNota});
			Collection<PersistentLocalEntity> notasEvento = dwfEntityFacade.findByDynamicFinder(finder);
			// The insert happens only when no row exists for the note. A null result and an empty
			// collection are handled the same way, so repeating the transition does not create a
			// duplicate.
			if (notasEvento == null || notasEvento.isEmpty()) {
				pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoPorEvento");
				pedidoPorEventoVO.setProperty("NUNOTA", nuNota);
				dwfEntityFacade.createEntity("PedidoPorEvento", (EntityVO) pedidoPorEventoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}


}
