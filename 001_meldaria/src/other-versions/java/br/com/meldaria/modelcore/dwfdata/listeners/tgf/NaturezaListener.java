/*
 * Keeps a nature's type (TIPNAT) consistent with the type of the nature group it is linked to,
 * then defers to HierarquiaListener for the rest of insert and update handling. Both hooks look up
 * the group by CODGRUPONAT, skipping null or zero codes, and hand any mismatch to
 * validarTipoNatureza, which always throws. Updates are skipped entirely, including the parent's
 * handling, while the session flag desvinculandoNatureza is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class NaturezaListener extends HierarquiaListener {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Both types are normalised with getNullAsEmpty, so a null TIPNAT compares as the empty
		// string; matching types, including both empty, pass on insert.
		if (newVO.asBigDecimal("CODGRUPONAT") != null && newVO.asBigDecimal("CODGRUPONAT").intValue() != 0) {
			DynamicVO grupoNaturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoNaturezas", newVO.asBigDecimal("CODGRUPONAT"));
		
			String tipoNaturezaGrupo = StringUtils.getNullAsEmpty(grupoNaturezaVO.asString("TIPNAT"));
			String tipoNatureza = StringUtils.getNullAsEmpty(newVO.asString("TIPNAT"));
			if (!tipoNaturezaGrupo.equals(tipoNatureza)) {
				validarTipoNatureza(tipoNaturezaGrupo, tipoNatureza);
			}
		}

		super.beforeInsert(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("desvinculandoNatureza", false)) {
			return;
		}

		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (modifingFields.isModifingAny("CODGRUPONAT,TIPNAT")) {
			// Takes the new CODGRUPONAT from the modifying fields when it changes, and falls back
			// to the VO's value when only TIPNAT changes.
			BigDecimal codGrupoNat = (BigDecimal) (modifingFields.isModifing("CODGRUPONAT") ? modifingFields.getNewValue("CODGRUPONAT")
					: newVO.asBigDecimal("CODGRUPONAT"));

			if (codGrupoNat != null && codGrupoNat.intValue() != 0) {
				DynamicVO grupoNaturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoNaturezas", codGrupoNat);
				String tipoNaturezaGrupo = StringUtils.getNullAsEmpty(grupoNaturezaVO.asString("TIPNAT"));
				String tipoNatureza = StringUtils.getNullAsEmpty(newVO.asString("TIPNAT"));

				// Unlike insert, an empty group type is always rejected here. With both types
				// empty the strings match, yet the second condition still calls
				// validarTipoNatureza, which reports the nature's missing type first.
				if ((grupoNaturezaVO != null && !tipoNaturezaGrupo.equals(tipoNatureza)) || (grupoNaturezaVO != null && tipoNaturezaGrupo.isEmpty())) {
					validarTipoNatureza(tipoNaturezaGrupo, tipoNatureza);
				}
			}
		}

		super.beforeUpdate(event);
	}

	private void validarTipoNatureza(String tipoNaturezaGrupo, String tipoNatureza) throws Exception {
		if (tipoNatureza.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03265", new Exception("Não é possível vincular a um grupo, uma natureza que não tenha tipo de natureza definido."));
		}

		if (tipoNaturezaGrupo.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03264", new Exception("Não é possível vincular uma natureza a um grupo que não tenha tipo de natureza definido."));
		}

		// Reached only with two non-empty, differing types; R reads as Receita and any other code
		// as Despesa in the message.
		tipoNaturezaGrupo = tipoNaturezaGrupo.equals("R") ? "Receita" : "Despesa";
		tipoNatureza = tipoNatureza.equals("R") ? "Receita" : "Despesa";
		throw SKError.registry(TSLevel.ERROR, "CORE_E03263", new Exception("Tipo de natureza do grupo (" + tipoNaturezaGrupo + ") incompativel com a da natureza (" + tipoNatureza + ")."));
	}
}
