/*
 * Ties damage records to a product serial number. Insert and delete both require the serial's
 * StatusSerie to be E, then set AVARIADO on every SerieProduto row with that serial and product: S
 * on insert and N on delete. Insert also rejects a second damage record for the same serial and
 * product, delete refuses while photos remain, and updates may not change NROSERIE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

import javax.ejb.FinderException;

/**
 * Listener para atualização entidade RegistroAvaria.
 */

public class RegistroAvariaListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();
		validaStatusSerie(registroAvariaVO);
		// AVARIADO is written as N before the photo check below. A delete refused for remaining
		// photos has therefore already run this update within the call.
		atualizaSerieProdutoAvariado(registroAvariaVO, false);
		Collection fotos = registroAvariaVO.asCollection("FotoAvaria");
		if (!fotos.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01936",
					new Exception("É necessário excluir as fotos da avaria antes de excluir o registro de avaria."));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.
	 * meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();
		validaStatusSerie(registroAvariaVO);
		// The duplicate check runs before marking, so a second insert for the same serial and
		// product fails without touching SerieProduto.
		validaSeExisteSerie(registroAvariaVO);
		atualizaSerieProdutoAvariado(registroAvariaVO, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifiedFields = event.getModifingFields();
		// Any change to NROSERIE is refused with CORE_E01937. beforeUpdate never touches
		// SerieProduto, so the AVARIADO flag stays on the serial set at insert.
		if (modifiedFields.isModifing("NROSERIE")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01937",
					new Exception("Não é permitido alterar o campo \"Nro de série\"."
							+ "\nSe for necessário, exclua a avaria e inclua outra."));
		}
	}

	private void validaStatusSerie(DynamicVO registroAvariaVO) throws Exception {
		DynamicVO statusSerie = null;
		try {
			statusSerie = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("StatusSerie",
					registroAvariaVO.asString("NROSERIE"));
		} catch (FinderException fe) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01938",
					new Exception(String.format("A série %s não existe.", registroAvariaVO.asString("NROSERIE"))));
		}
		// Only STATUS E is accepted; any other status value, or null, gives CORE_E01939.
		if (!"E".equals(statusSerie.asString("STATUS"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01939",
					new Exception("Para incluir ou excluir registros de avarias a série precisa estar em estoque."));
		}
	}

	private void validaSeExisteSerie(DynamicVO registroAvariaVO) throws Exception {
		String serie = registroAvariaVO.asString("NROSERIE");
		FinderWrapper finder = new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? AND this.CODPROD = ?",
				new Object[] { serie, registroAvariaVO.asBigDecimal("CODPROD") });
		Collection<PersistentLocalEntity> registoAvariasPorSerie = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

		// Any existing RegistroAvaria with the same NROSERIE and CODPROD blocks the insert with
		// CORE_E01940.
		if (!registoAvariasPorSerie.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01940",
					new Exception(String.format("Já existe um registro de avaria para a série %s.", serie)));
		}
	}

	private void atualizaSerieProdutoAvariado(DynamicVO registroAvariaVO, boolean avariado) throws Exception {
		FinderWrapper finder = new FinderWrapper("SerieProduto", "this.SERIE = ? AND this.CODPROD = ?",
				new Object[] { registroAvariaVO.asString("NROSERIE"),
						registroAvariaVO.asBigDecimal("CODPROD") });

		Collection<PersistentLocalEntity> serieProdutoList = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(finder);
		
		// An empty match means the serial does not belong to the product. It is raised as
		// CORE_E01941 before any row is changed.
		if (serieProdutoList.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01941",
					new Exception(String.format("A série %s não pertence ao produto %s.", 
							registroAvariaVO.asString("NROSERIE"), registroAvariaVO.asBigDecimal("CODPROD"))));
		}
		
		for (@SuppressWarnings("deprecation")
		PersistentLocalEntity serieProdutoEntity : serieProdutoList) {
			DynamicVO serieProdutoVO = (DynamicVO) serieProdutoEntity.getValueObject();
			// Each matching entity gets its VO updated and then written back through
			// setValueObject.
			serieProdutoVO.setProperty("AVARIADO", avariado ? "S" : "N");
			serieProdutoEntity.setValueObject((EntityVO) serieProdutoVO);
		}
	}

}
