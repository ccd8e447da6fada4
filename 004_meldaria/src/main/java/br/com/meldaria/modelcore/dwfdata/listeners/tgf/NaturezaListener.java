/*
 * Checks, before a nature record is inserted or updated, that its TIPNAT agrees with the TIPNAT of
 * the group named by CODGRUPONAT, then runs the hierarchy handling in HierarquiaListener. Both
 * hooks read the group through the DWF facade. They pass candidate mismatches to
 * validarTipoNatureza, which either returns or throws a registered error.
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

		// A null or zero group code means no group, so no type check is made.
		if ((newVO.asBigDecimal("CODGRUPONAT") != null) && (newVO.asBigDecimal("CODGRUPONAT").intValue() != 0)) {
			DynamicVO grupoNaturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoNaturezas",
					newVO.asBigDecimal("CODGRUPONAT"));
			String tipoNaturezaGrupo = StringUtils.getNullAsEmpty(grupoNaturezaVO.asString("TIPNAT"));

			String tipoNatureza = StringUtils.getNullAsEmpty(newVO.asString("TIPNAT"));
			// Empty types are normalised to "", so a nature and a group that both lack a type
			// compare equal and pass.
			if (!tipoNaturezaGrupo.equals(tipoNatureza)) {
				validarTipoNatureza(tipoNaturezaGrupo, tipoNatureza);
			}
		}

		super.beforeInsert(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// When the session flag desvinculandoNatureza is set, the whole update is skipped,
		// including the superclass hierarchy logic.
		if (JapeSession.getPropertyAsBoolean("desvinculandoNatureza", false)) {
			return;
		}
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO newVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (modifingFields.isModifingAny("CODGRUPONAT,TIPNAT")) {
			// Uses the incoming group code when CODGRUPONAT is being changed, otherwise the code
			// already on the VO, so editing only TIPNAT still checks against the current group.
			BigDecimal codGrupoNat = (BigDecimal) (modifingFields.isModifing("CODGRUPONAT")
					? modifingFields.getNewValue("CODGRUPONAT")
					: newVO.asBigDecimal("CODGRUPONAT"));

			if ((codGrupoNat != null) && (codGrupoNat.intValue() != 0)) {
				DynamicVO grupoNaturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoNaturezas",
						codGrupoNat);
				String tipoNaturezaGrupo = StringUtils.getNullAsEmpty(grupoNaturezaVO.asString("TIPNAT"));

				String tipoNatureza = StringUtils.getNullAsEmpty(newVO.asString("TIPNAT"));

				if (((grupoNaturezaVO != null) && (!tipoNaturezaGrupo.equals(tipoNatureza)))
						|| ((grupoNaturezaVO != null) && (tipoNaturezaGrupo.isEmpty()))) {
					validarTipoNatureza(tipoNaturezaGrupo, tipoNatureza);
				}
			}
		}
		super.beforeUpdate(event);
	}

	/**
	 * An empty nature type is accepted. Any other input throws, so callers call this only after
	 * finding a mismatch: CORE_E03264 if the group has no type, else CORE_E03263. For example,
	 * group "R" and nature "D" report Receita against Despesa, since any code other than "R" reads
	 * as Despesa.
	 */
	private void validarTipoNatureza(String tipoNaturezaGrupo, String tipoNatureza) throws Exception {
		if (tipoNatureza.isEmpty()) {
			return;
		}
		if (tipoNaturezaGrupo.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03264", new Exception(
					"Não é possível vincular uma natureza a um grupo que não tenha tipo de natureza definido."));
		}

		tipoNaturezaGrupo = tipoNaturezaGrupo.equals("R") ? "Receita" : "Despesa";
		tipoNatureza = tipoNatureza.equals("R") ? "Receita" : "Despesa";
		throw SKError.registry(TSLevel.ERROR, "CORE_E03263",
				new Exception("Tipo de natureza do grupo (" + tipoNaturezaGrupo
						+ ") incompativel com a da natureza (" + tipoNatureza + ")."));
	}
}
