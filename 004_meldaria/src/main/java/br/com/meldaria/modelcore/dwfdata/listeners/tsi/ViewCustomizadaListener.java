/*
 * Keeps database views in step with records that hold a view name and SELECT text. Insert and
 * update validate the name, store it upper-cased, check that the name is free and the query valid,
 * and clear DHSINC. The view DDL itself is registered with TXManagerUtil.addOnSucessListener so it
 * runs only after the transaction succeeds. Deletes drop the view the same deferred way.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ViewCustomizadaHelper;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ViewCustomizadaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		// Validation comes before toUpperCase so that a missing name fails with a message instead
		// of a null dereference.
		validateView(vo);

		final ViewCustomizadaHelper viewCustomizadaHelper = new ViewCustomizadaHelper();
		final String nameView = vo.asString("NOME").toUpperCase();
		vo.setProperty("NOME", nameView);
		viewCustomizadaHelper.checkExistView(nameView);
		final String query = vo.asString("SELECTVIEW");
		final BigDecimal nuView = vo.asBigDecimal("NUVIEW");
		viewCustomizadaHelper.validateSelectView(query);
		vo.setProperty("DHSINC", null);

		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked exceptions are wrapped because Runnable.run cannot throw them.
					viewCustomizadaHelper.createView(nameView, query, nuView);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private static void validateView(DynamicVO vo) throws Exception {
		final String nameView = vo.asString("NOME");
		if (StringUtils.isEmpty(nameView)) {
			throw new Exception("Nome da view deve ser informado.");
		}
		if (!ViewCustomizadaHelper.isValidViewName(nameView)) {
			throw new Exception("O nome da view só deve conter letras/números e _");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		validateView(vo);
		// The old name comes from the old record so that a rename can drop the previous view.
		final DynamicVO oldVo = (DynamicVO) event.getOldVO();

		final ViewCustomizadaHelper viewCustomizadaHelper = new ViewCustomizadaHelper();
		final String nameView = vo.asString("NOME").toUpperCase();
		final String oldNameView = oldVo.asString("NOME");
		final ModifingFields modFields = event.getModifingFields();
		// A case-only change such as vw_a to VW_A is not a rename: there is no existence check and
		// no drop.
		final boolean isModName = modFields.isModifing("NOME") && !nameView.equalsIgnoreCase(oldNameView);

		vo.setProperty("NOME", nameView);
		if (isModName) {
			try {
				viewCustomizadaHelper.checkExistView(nameView);
			} catch (Exception e) {
				throw new Exception(
						"Esta sendo alterado nome da view, e já existe uma view/tabela com esse nome no DB.", e);
			}
		}

		final String query = vo.asString("SELECTVIEW");
		final BigDecimal nuView = vo.asBigDecimal("NUVIEW");
		final boolean isModQuery = modFields.isModifing("SELECTVIEW");

		if (isModQuery) {
			viewCustomizadaHelper.validateSelectView(query);
		}

		// When neither the name nor the query changed, nothing is rebuilt and DHSINC keeps its
		// value.
		if (isModName || isModQuery) {
			// Limpar a data de sincronização das views.
			vo.setProperty("DHSINC", null);
			TXManagerUtil.addOnSucessListener(new Runnable() {
				@Override
				public void run() {
					try {
						// Remove a view antiga quando o nome foi alterado.
						if (isModName) {
							viewCustomizadaHelper.dropView(oldNameView);
						}
						viewCustomizadaHelper.createView(nameView, query, nuView);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				try {
					final ViewCustomizadaHelper viewCustomizadaHelper = new ViewCustomizadaHelper();
					// The name is read from the deleted record when the deferred task runs.
					viewCustomizadaHelper.dropView(vo.asString("NOME"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
