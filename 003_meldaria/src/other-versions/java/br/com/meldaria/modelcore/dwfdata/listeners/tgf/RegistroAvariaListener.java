/*
 * Guards damage records tied to a serial number and mirrors them onto the matching serial-product
 * rows. Insert and delete both require the serial's StatusSerie row to have STATUS "E", then set
 * the AVARIADO flag of every SerieProduto row with the same serial and product code ("S" on
 * insert, "N" on delete). Insert also rejects a second damage record for the same serial and
 * product, and delete is refused while photos remain. Updates may not change NROSERIE. Every check
 * runs before persistence and stops it by throwing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

import javax.ejb.FinderException;


public class RegistroAvariaListener extends PersistenceEventAdapter{
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();
		validaStatusSerie(registroAvariaVO);
		atualizaSerieProdutoAvariado(registroAvariaVO, false);
		// Photos are read through the FotoAvaria relation, and any photo at all blocks the delete.
		Collection fotos = registroAvariaVO.asCollection("FotoAvaria");
		if(!fotos.isEmpty()){
			throw new Exception("É necessário excluir as fotos da avaria antes de excluir o registro de avaria.");
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();
		validaStatusSerie(registroAvariaVO);
		validaSeExisteSerie(registroAvariaVO);
		atualizaSerieProdutoAvariado(registroAvariaVO, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifiedFields = event.getModifingFields();
		// Only a change to NROSERIE is rejected here; no other field is checked on update.
		if(modifiedFields.isModifing("NROSERIE")) {
			throw new Exception("Não é permitido alterar o campo \"Nro de série\".\nSe for necessário, exclua a avaria e inclua outra.");
		}
	}
	
	private void validaStatusSerie(DynamicVO registroAvariaVO) throws Exception {
		DynamicVO statusSerie = null;
		try {
			// StatusSerie is looked up with the serial as its primary key. A missing row raises
			// FinderException, which becomes the "series does not exist" message. The status
			// exception thrown inside the try is not a FinderException, so it passes through
			// unchanged.
			statusSerie = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("StatusSerie", registroAvariaVO.asString("NROSERIE"));
			if(!"E".equals(statusSerie.asString("STATUS"))){
				throw new Exception("Para incluir ou excluir registros de avarias a série precisa estar em estoque.");
			}
		} catch (FinderException fe) {
			throw new Exception(String.format("A série %s não existe.", registroAvariaVO.asString("NROSERIE")));
		}
	}
	
	private void validaSeExisteSerie(DynamicVO registroAvariaVO) throws Exception{
		String serie = registroAvariaVO.asString("NROSERIE");
		// Matches on both serial and product code, so the same serial can carry one damage record
		// per product code.
		FinderWrapper finder = new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? AND this.CODPROD = ?", new Object[] {serie,registroAvariaVO.asBigDecimal("CODPROD") });
		Collection registoAvariasPorSerie = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		if(!registoAvariasPorSerie.isEmpty()) {
			throw new Exception(String.format("Já existe um registro de avaria para a série %s.",serie));
		}
	
	}
	/**
	 * True writes "S" and false writes "N". An empty result means the serial is not registered for
	 * this product, and the method throws before writing anything. Each match has its value object
	 * edited and written back through setValueObject.
	 */
	private void atualizaSerieProdutoAvariado(DynamicVO registroAvariaVO, boolean avariado) throws Exception {
		FinderWrapper finder = new FinderWrapper("SerieProduto", "this.SERIE = ? AND this.CODPROD = ?", new Object[] {registroAvariaVO.asString("NROSERIE"), registroAvariaVO.asBigDecimal("CODPROD")});
		Collection<PersistentLocalEntity> serieProdutoList = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		if(serieProdutoList.isEmpty()){
			throw new Exception(String.format("A série %s não pertence ao produto %s.", registroAvariaVO.asString("NROSERIE"), registroAvariaVO.asBigDecimal("CODPROD")));
		}
		for (PersistentLocalEntity serieProdutoEntity : serieProdutoList) {
			DynamicVO serieProdutoVO = (DynamicVO)serieProdutoEntity.getValueObject();
			serieProdutoVO.setProperty("AVARIADO", (avariado ? "S" : "N"));
			serieProdutoEntity.setValueObject(serieProdutoVO);
		}
	}

}
