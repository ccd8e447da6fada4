/*
 * Enforces the conference (checking) rules on note headers and items. Each hook builds a
 * ConferenciaHelper from the header, taken either directly or through the item's CabecalhoNota.
 * Any other entity gets no helper and passes unchecked. One check reopens a finished conference
 * (STATUS "D") when items change on a note already released for conference. Another blocks changes
 * while a conference is in progress ("A") if the configuration forbids them. Confirming a header
 * with MOMENTOCONFERENCIA "C" requires a released and finished conference.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import java.math.BigDecimal;

public class Conferencia extends RegraAdapter {
	

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// When an item is deleted, a finished conference is reopened no matter what the quantity
		// is. Deletions of both headers and items are blocked while a conference is in progress.
		ConferenciaHelper confHelper = getConferenciaHelper(ctx);
		if (confHelper != null) {
			String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
			if ("ItemNota".equals(entityName)) {
				validarNotaLiberadaConferencia(confHelper, ctx, true);
			}
			validarConferenciaIniciada(confHelper, ctx);
		}
	}
	
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		ConferenciaHelper confHelper = getConferenciaHelper(ctx);
		if (confHelper != null) {
			String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
			// Only item inserts are checked; inserting a header passes straight through.
			if( "ItemNota".equals(entityName) ) {
				// Impede a inserção na nota caso já tenha sido liberada com conferência
				validarNotaLiberadaConferencia(confHelper, ctx, true);
				validarConferenciaIniciada(confHelper, ctx);
			}
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ConferenciaHelper confHelper = getConferenciaHelper(ctx);
		
		if( confHelper != null ) {
			String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		
			if( "ItemNota".equals(entityName) ) {
				// On an item update ignorarQtd is false, so a finished conference is reopened only
				// when QTDNEG changed.
				validarNotaLiberadaConferencia(confHelper, ctx, false);
			} else if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
		
				// This path runs only while the header is being confirmed.
				DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
				DynamicVO configConferenciaVO = confHelper.getConfiguracaoConferencia();
				// Without a conference configuration, or when no item takes part in the
				// conference, confirmation needs no conference.
				if ((configConferenciaVO != null) && "C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
						&& ConferenciaHelper.itensParticipamConferencia(cabVO.asBigDecimal("NUNOTA"))) {
			
					if (!"S".equals(cabVO.asString("LIBCONF"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01878",
								new Exception("A nota ou pedido exige conferência, mas ainda não foi liberada para conferência."));
					}
					
					// A null status means no conference exists yet. Any status other than "F"
					// means one exists but was not finished.
					String status = confHelper.getStatusConferenciaAtual();
					if (status == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01880",
								new Exception(String.format("A nota ou pedido %s exige conferência, mas ainda não houve conferência."
								, new Object[]{cabVO.asBigDecimal("NUNOTA")})));
					} else if (!"F".equals(status)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01879",
								new Exception(String.format("A nota ou pedido %s exige conferência, mas a conferência não foi finalizada corretamente."
								, new Object[]{cabVO.asBigDecimal("NUNOTA")})));
					}
				}
			}
			// Runs for both entity types and only after the confirmation checks above have passed.
			validarConferenciaIniciada(confHelper, ctx);
		}
	}

	/**
	 * Returns null for entities other than ItemNota and CabecalhoNota, which turns every hook into
	 * a no-op for them.
	 */
	private ConferenciaHelper getConferenciaHelper(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		DynamicVO cabVO = null;
		
		if( "ItemNota".equals(entityName) ) {
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
			cabVO = itemVO.asDymamicVO("CabecalhoNota");
		} else if( "CabecalhoNota".equals(entityName) ) {
			cabVO = ctx.getPrePersistEntityState().getNewVO();
		}
		
		if( cabVO != null ) {
			return new ConferenciaHelper(cabVO);
		}
		
		return null;
	}	

	private void validarConferenciaIniciada(ConferenciaHelper helper, ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		// Items are always checked. Headers are skipped while being confirmed, so confirmation is
		// not blocked by its own in-progress conference.
		if ((("ItemNota".equals(entityName)) || (("CabecalhoNota".equals(entityName)) && (!confirmando)))
				&& ("A".equals(helper.getStatusConferenciaAtual()))) {
			DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
			// Impede a alteração de uma nota caso a conferência tenha sido iniciada.
			if ("S".equals(configConferenciaVO.asString("PROIBEALTERARDOCUMENTO"))) {
				BigDecimal nunota = ctx.getPrePersistEntityState().getNewVO().asBigDecimal("NUNOTA");
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01881", new BusinessException(String.format("O documento <b>Nro único %s</b>, não pode ser alterado, pois existe uma conferência em andamento.", new Object[]{nunota})));
			}
		}
	}

	/**
	 * Impede a inserção na nota caso já tenha sido liberada com conferência.
	 */
	private void validarNotaLiberadaConferencia(ConferenciaHelper helper, ContextoRegra ctx, boolean ignorarQtd) throws Exception {
		DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
		
		if( configConferenciaVO != null ) {
			String statusAtual = helper.getStatusConferenciaAtual();
			// The note counts as released for conference in two cases. The first is
			// MOMENTOCONFERENCIA "F" with a confirmed note (STATUSNOTA "L"). The second is "C"
			// with an unconfirmed note whose LIBCONF is "S".
			if (("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
					&& "L".equals(cabVO.asString("STATUSNOTA")))
					|| (("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")))
							&& (!"L".equals(cabVO.asString("STATUSNOTA"))) 
							&& ("S".equals(cabVO.asString("LIBCONF"))))) {
				// Se a conferência estiver finalizada e o item for alterado (ou a quantidade for ignorada),
				// o status da conferência passa a "Ag. outra conferência".
				if ("F".equals(statusAtual) && (ignorarQtd || isAlterouQuantidade(ctx))) {
					// The conference is located through the header's NUCONFATUAL. Its STATUS is
					// set back through the entity so the change is persisted.
					PersistentLocalEntity conferenciaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{cabVO.asBigDecimal("NUCONFATUAL")});
					DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
					conferenciaVO.setProperty("STATUS", "D");
					conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
				}
			}
		}
	}

	private boolean isAlterouQuantidade(ContextoRegra ctx) throws Exception {
		DynamicVO newItemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldItemVO = ctx.getPrePersistEntityState().getOldVO();
		// Compares the new and old QTDNEG as doubles. For example, 10.0 changed to 12.0 gives
		// true, and an unchanged 10.0 gives false.
		return newItemVO.asDouble("QTDNEG") != oldItemVO.asDouble("QTDNEG");
	}

}
