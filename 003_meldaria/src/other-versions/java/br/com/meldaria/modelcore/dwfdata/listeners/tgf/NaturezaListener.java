/*
 * Checks that a nature's type (TIPNAT) matches the type of the nature group it is linked to, then
 * hands the event to HierarquiaListener. Insert checks whenever a group is set. Update checks only
 * when the group or type changes, and is skipped entirely while the session flag
 * desvinculandoNatureza is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class NaturezaListener extends HierarquiaListener {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// A null or zero group means no link and no check. Equal types, both empty included, also
		// pass on insert.
		if ((newVO.asBigDecimal("CODGRUPONAT") != null) && (newVO.asBigDecimal("CODGRUPONAT").intValue() != 0)) {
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
		// The early return also bypasses super.beforeUpdate, so the hierarchy handling does not
		// run in this mode.
		if (JapeSession.getPropertyAsBoolean("desvinculandoNatureza", false)) {
			return;
		}
		
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (modifingFields.isModifingAny("CODGRUPONAT,TIPNAT")) {
			// Takes the pending new group code when the group is being changed, else the record's
			// current one.
			BigDecimal codGrupoNat = (modifingFields.isModifing("CODGRUPONAT")) ? (BigDecimal) modifingFields.getNewValue("CODGRUPONAT") : newVO.asBigDecimal("CODGRUPONAT");
			String tipoNaturezaGrupo;
			String tipoNatureza;

			if (codGrupoNat != null && codGrupoNat.intValue() != 0) {
				DynamicVO grupoNaturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoNaturezas", codGrupoNat);
				tipoNaturezaGrupo = StringUtils.getNullAsEmpty(grupoNaturezaVO.asString("TIPNAT"));
				tipoNatureza = StringUtils.getNullAsEmpty(newVO.asString("TIPNAT"));

				// Unlike insert, an empty group type is refused here even when the nature's type
				// is empty too.
				if (((grupoNaturezaVO != null) && (!(tipoNaturezaGrupo).equals(tipoNatureza))) || ((grupoNaturezaVO != null) && (tipoNaturezaGrupo.isEmpty()))) {
					validarTipoNatureza(tipoNaturezaGrupo, tipoNatureza);
				}
			}
		}

		super.beforeUpdate(event);
	}

	/**
	 * Always throws, choosing the message in this order: empty nature type, empty group type, then
	 * a mismatch. In the mismatch message "R" reads Receita and any other code Despesa, so group
	 * "R" with nature "D" gives "(Receita) ... (Despesa)".
	 */
	private void validarTipoNatureza(String tipoNaturezaGrupo, String tipoNatureza) throws Exception {
		if (tipoNatureza.isEmpty()) {
			throw new Exception("Não é possível vincular a um grupo, uma natureza que não tenha tipo de natureza definido.");
		}

		if (tipoNaturezaGrupo.isEmpty()) {
			throw new Exception("Não é possível vincular uma natureza a um grupo que não tenha tipo de natureza definido.");
		}

		tipoNaturezaGrupo = tipoNaturezaGrupo.equals("R") ? "Receita" : "Despesa";
		tipoNatureza = tipoNatureza.equals("R") ? "Receita" : "Despesa";

		throw new Exception(new StringBuilder().append("Tipo de natureza do grupo (").append(tipoNaturezaGrupo).append(") incompativel com a da natureza (").append(tipoNatureza).append(").").toString());
	}
}
