/*
 * Guards fiscal notes and their items against changes that conflict with a goods conference. Each
 * hook builds a ConferenciaHelper from the note header and does nothing when there is no header.
 * For a CabecalhoNota the header is the row itself, and for an ItemNota it is the item's
 * CabecalhoNota reference. Item inserts, deletes and quantity-changing updates can set the current
 * conference record's STATUS to "D". Header updates made while the session property
 * CabecalhoNota.confirmando.nota is true must pass the conference checks.
 * validarConferenciaIniciada blocks changes while the conference status is "A".
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import java.math.BigDecimal;

public class Conferencia extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// For a deleted ItemNota, the status-reset check runs first with ignorarQtd true, so the
		// quantity comparison is skipped; the in-progress check then runs for both entities.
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
			// Only ItemNota inserts are checked; a header insert passes with no validation.
			if ("ItemNota".equals(entityName)) {
				validarNotaLiberadaConferencia(confHelper, ctx, true);
				validarConferenciaIniciada(confHelper, ctx);
			}
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ConferenciaHelper confHelper = getConferenciaHelper(ctx);

		if (confHelper != null) {
			String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

			if ("ItemNota".equals(entityName)) {
				// Item updates reset the conference status only when QTDNEG changed, hence
				// ignorarQtd false.
				validarNotaLiberadaConferencia(confHelper, ctx, false);
			} else if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
				// Verifica se pode confirmar a nota
				DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
				DynamicVO configConferenciaVO = confHelper.getConfiguracaoConferencia();
				// The confirmation checks apply only when the configuration's MOMENTOCONFERENCIA
				// is "C" and ConferenciaHelper reports items taking part in conference for this
				// NUNOTA.
				if (configConferenciaVO != null && "C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
						&& ConferenciaHelper.itensParticipamConferencia(cabVO.asBigDecimal("NUNOTA"))) {

					TipoOperacaoVO topVO = confHelper.carregarTopVO(cabVO.asBigDecimal("CODTIPOPER"),
							cabVO.asTimestamp("DHTIPOPER"));
					// True when the TOP has no NUCCO and TIPATUALWMS is anything but "E"; it then
					// skips all three checks below, so the note confirms without LIBCONF "S" or a
					// finished conference.
					boolean semCCOWmsBaixar = topVO.asBigDecimal("NUCCO") == null
							&& !"E".equals(topVO.asString("TIPATUALWMS"));

					// The checks run in order and the first failure throws: not released (LIBCONF
					// not "S"), then no conference status at all, then a status other than "F"; a
					// null status is caught by the second check before reaching the third.
					if (!"S".equals(cabVO.asString("LIBCONF")) && !semCCOWmsBaixar) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01878",
								new Exception("A nota ou pedido exige conferência, mas ainda não foi liberada para conferência."));
					}

					String status = confHelper.getStatusConferenciaAtual();
					if (status == null && !semCCOWmsBaixar) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01880",
								new Exception(String.format(
										"A nota ou pedido %s exige conferência, mas ainda não houve conferência.",
										cabVO.asBigDecimal("NUNOTA"))));
					}

					if (!"F".equals(status) && !semCCOWmsBaixar) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01879",
								new Exception(String.format(
										"A nota ou pedido %s exige conferência, mas a conferência não foi finalizada corretamente.",
										cabVO.asBigDecimal("NUNOTA"))));
					}
				}
			}

			// During confirmation this check skips headers, so for CabecalhoNota it only acts on
			// updates made outside confirmation.
			validarConferenciaIniciada(confHelper, ctx);
		}
	}

	/**
	 * Returns null for any entity other than ItemNota or CabecalhoNota, and for an item whose
	 * CabecalhoNota reference is null, which makes every hook skip its checks.
	 */
	private ConferenciaHelper getConferenciaHelper(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		DynamicVO cabVO = null;

		if ("ItemNota".equals(entityName)) {
			DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

			cabVO = itemVO.asDymamicVO("CabecalhoNota");
		} else if ("CabecalhoNota".equals(entityName)) {
			cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		}

		if (cabVO != null) {
			return new ConferenciaHelper(cabVO);
		}

		return null;
	}

	private void validarConferenciaIniciada(ConferenciaHelper helper, ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);

		// Items are always checked and headers only outside confirmation, so an in-progress
		// conference does not block the confirming update itself.
		if ("ItemNota".equals(entityName)
				|| ("CabecalhoNota".equals(entityName) && !confirmando)) {
			if ("A".equals(helper.getStatusConferenciaAtual())) {
				DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
				if (configConferenciaVO != null && "S".equals(configConferenciaVO.asString("PROIBEALTERARDOCUMENTO"))) {
					BigDecimal nunota = ctx.getPrePersistEntityState().getNewVO().asBigDecimal("NUNOTA");

					throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01881", new BusinessException(
							String.format("O documento <b>Nro único %s</b>, não pode ser alterado, pois existe uma conferência em andamento.", nunota)));
				}
			}
		}
	}

	private void validarNotaLiberadaConferencia(ConferenciaHelper helper, ContextoRegra ctx, boolean ignorarQtd)
			throws Exception {
		DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

		if (configConferenciaVO != null) {
			String statusAtual = helper.getStatusConferenciaAtual();

			// Resets only when the conference status is "F" and either MOMENTOCONFERENCIA is "F"
			// with STATUSNOTA "L", or MOMENTOCONFERENCIA is "C" with STATUSNOTA not "L" and
			// LIBCONF "S".
			if ((("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && "L".equals(cabVO.asString("STATUSNOTA")))
					|| ("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && !"L".equals(cabVO.asString("STATUSNOTA"))
							&& "S".equals(cabVO.asString("LIBCONF")))) && "F".equals(statusAtual)) {
				if (ignorarQtd || isAlterouQuantidade(ctx)) {
					// Loads the conference record by the header's NUCONFATUAL and writes STATUS
					// "D" back through setValueObject on that entity.
					PersistentLocalEntity conferenciaEntity = EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
					DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
					conferenciaVO.setProperty("STATUS", "D");
					conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
				}
			}
		}
	}

	private boolean isAlterouQuantidade(ContextoRegra ctx) throws Exception {
		DynamicVO newItemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldItemVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

		// Compares primitive doubles from the new and old VO; for example 10 changed to 12 yields
		// true, and equal values yield false.
		return newItemVO.asDouble("QTDNEG") != oldItemVO.asDouble("QTDNEG");
	}
}
