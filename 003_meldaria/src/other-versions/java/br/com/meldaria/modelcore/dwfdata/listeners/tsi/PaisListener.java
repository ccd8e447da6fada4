/*
 * Guards country records. On update, it refuses any change to the row whose previous CODPAIS was
 * 0, and any abbreviation that starts with a space. On insert, it applies the same abbreviation
 * rule and rejects a DESCRICAO, ABREVIATURA or non-null CODPAISFIS already used by an existing
 * Pais row. The uniqueness checks run as separate finders in that order, so the first duplicate
 * found decides the message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

public class PaisListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The old value is used, so editing country 0 is blocked even when the edit changes its
		// code away from 0, while changing another row's code to 0 is not caught by this test.
		if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODPAIS"))) {
			throw new OperationNotSupportedException("Não é permitido fazer alterações no País 0.");
		}
		// Only a leading space counts; a trailing space, as in "BR ", passes.
		if (vo.asString("ABREVIATURA").startsWith(" ")) {
			throw new PersistenceException("O valor do campo \"Pais->Abreviatura\" não pode começar com espaço em branco.");
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (vo.asString("ABREVIATURA").startsWith(" ")) {
			throw new PersistenceException("O valor do campo \"Pais->Abreviatura\" não pode começar com espaço em branco.");
		}

		Collection descricaoPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.DESCRICAO = ?", new Object[] { vo.asString("DESCRICAO") }));

		if (!descricaoPais.isEmpty()) {
			throw new PersistenceException("Registro já existente com esta descrição.");
		}

		Collection abreviaturaPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.ABREVIATURA = ?", new Object[] { vo.asString("ABREVIATURA") }));

		if (!abreviaturaPais.isEmpty()) {
			throw new PersistenceException("Registro já existente com esta abreviatura.");
		}

		// A null CODPAISFIS skips this check, so any number of countries may leave it empty.
		if (vo.asBigDecimal("CODPAISFIS") != null) {
			Collection domicilioFiscalPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.CODPAISFIS = ?", new Object[] { vo.asBigDecimalOrZero("CODPAISFIS") }));
			if (!domicilioFiscalPais.isEmpty()) {
				throw new PersistenceException("Registro já existente com este País Domicílio Fiscal.");
			}
		}
	}
}
