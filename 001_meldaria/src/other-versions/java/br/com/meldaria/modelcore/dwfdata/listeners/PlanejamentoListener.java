/*
 * Validates and stamps planning records before insert and update. Both hooks reject the dates when
 * TimeUtils.getDifference reports a positive difference, then run the shared auto-resend
 * validation, then record DHALTER and the logged user in CODUSU. The update hook also blocks
 * replacing an already set CODPARC once any Pesquisa row exists for the plan's NUPLA. It always
 * flags the modified fields for reevaluation so the stamped values are taken.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class PlanejamentoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		Timestamp dtFim = (Timestamp) vo.getProperty("DTFIM");
		Timestamp dtInicio = (Timestamp) vo.getProperty("DTINICIO");

		// The date check runs only when both dates are present, so a missing start or end passes.
		if ((dtInicio != null) && (dtFim != null) && (TimeUtils.getDifference(dtInicio, dtFim, false) > 0)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00948", new IllegalArgumentException("A data final do planejamento não pode ser menor que a data inicial."));
		}

		validaReenvioAutomatico(event);
		// Stamping comes after all validation, so a rejected insert leaves the value object
		// unstamped.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
	}

	/**
	 * When FORMADEAPLICAR is "4", INTERVALOENVIO is optional, but once set it must be positive and
	 * must come with a positive MAXENVIO. For example, an interval of 30 with MAXENVIO empty
	 * fails, because a null MAXENVIO reads as zero. For any other FORMADEAPLICAR both fields are
	 * cleared.
	 */
	public void validaReenvioAutomatico(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Na alteração, só valida quando algum campo de reenvio foi modificado
		if ((event.getType() == 4)
				&& (!event.getModifingFields().isModifingAny("FORMADEAPLICAR,MAXENVIO,INTERVALOENVIO"))) {
			return;
		}

		if ("4".equals(vo.asString("FORMADEAPLICAR"))) {
			BigDecimal intervaloReenvio = vo.asBigDecimal("INTERVALOENVIO");
			BigDecimal maxTentativas = vo.asBigDecimalOrZero("MAXENVIO");

			if (intervaloReenvio != null) {

				// intValue truncates, so a fractional interval such as 0.5 counts as zero and is
				// rejected.
				if (intervaloReenvio.intValue() <= 0) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00949", new MGEModelException("O intervalo de envio automático não é obrigatório. Porém quando preenchido deve ser maior que zero."));
				}

				if (maxTentativas.intValue() <= 0) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00950", new MGEModelException("Quando o intervalo de envio automático estiver preenchido, a quantidade máxima de envios deve ser maior que zero."));
				}
			}

		} else {
			// Both resend fields are cleared whenever the form is not "4". On update the fields
			// are flagged for reevaluation so the cleared values are picked up.
			vo.setProperty("INTERVALOENVIO", null);
			vo.setProperty("MAXENVIO", null);

			if (event.getType() == 4) event.getModifingFields().setReavaliate(true);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		Timestamp dtFim = (Timestamp) vo.getProperty("DTFIM");
		Timestamp dtInicio = (Timestamp) vo.getProperty("DTINICIO");

		if ((dtInicio != null) && (dtFim != null) && (TimeUtils.getDifference(dtInicio, dtFim, false) > 0)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00951", new IllegalArgumentException("A data final do planejamento não pode ser menor que a data inicial."));
		}

		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();

		// Setting CODPARC for the first time is always allowed. Only replacing an existing partner
		// is checked against surveys.
		if ((modifingFields.isModifing("CODPARC")) && (oldVO.asBigDecimal("CODPARC") != null)) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuPla = vo.asBigDecimal("NUPLA");
			Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", "this.NUPLA = ?", new Object[] { nuPla }));

			// Any Pesquisa row with the plan's NUPLA blocks the change, and the query applies no
			// other filter.
			if (itens.size() > 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00952", new IllegalArgumentException("Já existe alguma pesquisa respondida para este planejamento. Não é possível alterar o parceiro do planejamento."));
			}
		}

		validaReenvioAutomatico(event);
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		// This is set unconditionally because the listener has just written DHALTER and CODUSU
		// itself.
		event.getModifingFields().setReavaliate(true);
	}
}
