/*
 * Guards product grid configurations (IDGRADE). When the checkout module is installed, insert and
 * update set ATUNUVERSAO to "S" if IDGRADE, NOMGRD, DHCAD or CODUSU change. Delete first removes
 * the grid's variations and dimensions. Update rejects a change to USAMASCARA if any product using
 * the grid has stock rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class ConfiguracaoGradeProdutoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -5459320347198582952L;

	/**
	 * Marca a atualização de versão quando campos da grade são modificados.
	 * 
	 * @param event
	 * @param vo
	 * @throws Exception
	 */
	private void validaAlteracaoUpdate(PersistenceEvent event, DynamicVO vo) throws Exception {
		ModifingFields modFields = event.getModifingFields();

		// Uses the event's modified-field list, unlike validaAlteracao, which compares two value
		// objects.
		if (modFields.isModifing("IDGRADE") || modFields.isModifing("NOMGRD") || modFields.isModifing("DHCAD")
				|| modFields.isModifing("CODUSU")) {
			vo.setProperty("ATUNUVERSAO", "S");
		}
	}

	/**
	 * Marca a atualização de versão quando campos da grade diferem do registro anterior.
	 * 
	 * @param vo
	 * @param old_vo
	 * @throws Exception
	 */
	private void validaAlteracao(DynamicVO vo, DynamicVO old_vo) throws Exception {

		// beforeInsert calls this with no previous record, passing null as old_vo.
		if (CheckoutUtil.hasChanged(vo, old_vo, "IDGRADE") || CheckoutUtil.hasChanged(vo, old_vo, "NOMGRD")
				|| CheckoutUtil.hasChanged(vo, old_vo, "DHCAD") || CheckoutUtil.hasChanged(vo, old_vo, "CODUSU")) {
			vo.setProperty("ATUNUVERSAO", "S");
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		JdbcWrapper jdbc = event.getJdbcWrapper();
		// Without checkout installed, insert performs no work at all.
		if (!CheckoutUtil.temCheckoutInstalado(jdbc)) {
			return;
		}

		DynamicVO vo = (DynamicVO) event.getVo();

		validaAlteracao(vo, null);

	}

	/**
	 * Remove os itens da configuração de grade, antes desta configuração ser
	 * excluída.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Variations are removed before dimensions, and both go before the grid row.
		// asBigDecimalOrZero turns a null IDGRADE into 0, so the filters then match IDGRADE = 0.
		dwfFacade.removeByCriteria(new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ?",
				new Object[] { vo.asBigDecimalOrZero("IDGRADE") }));
		dwfFacade.removeByCriteria(new FinderWrapper("DimensaoGrade", "this.IDGRADE = ?",
				new Object[] { vo.asBigDecimalOrZero("IDGRADE") }));

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ModifingFields mod = event.getModifingFields();
		if (mod.isModifing("USAMASCARA")) {
			// Não permite alterar o uso de máscara no controle se existirem produtos
			// com a grade e que tenham estoque
			NativeSql sql = new NativeSql(event.getJdbcWrapper());
			// A single TGFEST row for any product carrying this IDGRADE is enough to block the
			// change.
			sql.appendSql(
					"SELECT 1 FROM TGFPRO INNER JOIN TGFEST ON TGFPRO.CODPROD = TGFEST.CODPROD WHERE TGFPRO.IDGRADE = :IDGRADE");
			sql.setNamedParameter("IDGRADE", vo.asBigDecimal("IDGRADE"));
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07363", new PersistenceException(
						"Não é permitido alterar a opção \"Usar máscara no campo controle?\" para um modelo de grade que já tenha movimentação em estoque."));
			}
		}

		// The mask check above runs whether or not checkout is installed; only the version flag
		// depends on it.
		JdbcWrapper jdbc = event.getJdbcWrapper();
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			validaAlteracaoUpdate(event, vo);
		}

	}

}
