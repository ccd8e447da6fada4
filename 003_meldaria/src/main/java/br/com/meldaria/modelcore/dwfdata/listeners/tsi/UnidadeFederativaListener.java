/*
 * Validates federative-unit rows before insert and update. Both paths upper-case UF in place and
 * reject a sigla another row already holds, except EX, which may repeat. Both also reject a
 * DESCRICAO that begins with a space, naming the field in the message from the DAO's
 * persistent-field metadata. Updates also refuse any change to the row whose old CODUF is zero,
 * and inserts also reject an empty DESCRICAO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

public class UnidadeFederativaListener extends PersistenceEventAdapter {

	public UnidadeFederativaListener() {
		super();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = ((DynamicVO) event.getVo());
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The old value is checked, so the UF 0 row cannot be changed even by altering CODUF
		// itself.
		if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODUF"))) {
			throw new OperationNotSupportedException("Não é permitido fazer alterações na UF 0.");
		}
		
		// Upper-casing happens before the duplicate search, so input sp is both searched and
		// stored as SP.
		vo.setProperty("UF", vo.asString("UF").toUpperCase());
		
		// The duplicate search runs only when UF is changing, because an unchanged UF would find
		// the row's own record.
		if (event.getModifingFields().isModifing("UF")
				&& !"EX".equals(vo.asString("UF"))) {

			Collection unidadeFederativa = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("UnidadeFederativa", "this.UF = ?",
							new Object[] { vo.asString("UF") }));
			
			if (!unidadeFederativa.isEmpty()) {
				throw new PersistenceException("Sigla \"" + vo.asString("UF") + "\" já cadastrada.");
			}
		}

		// Verifica se a modificação na descrição da UF não foi feita de maneira
		// errada
		if (event.getModifingFields().isModifing("DESCRICAO")
				&& vo.asString("DESCRICAO").startsWith(" ")) {
			EntityPropertyDescriptor get = ((EntityPropertyDescriptor) event.getTargetDAO()
					.getSQLProvider().getPersistentFieldsByName().get("DESCRICAO"));
			throw new PersistenceException("O valor do campo \"" + event.getEntity().getName() + "->"
					+ get.getField().getDescription() + "\" não pode começar com espaço em branco.");

		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = ((DynamicVO) event.getVo());
		vo.setProperty("UF", vo.asString("UF").toUpperCase());
		
		if (!"EX".equals(vo.asString("UF"))) {
			Collection unidadeFederativa = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("UnidadeFederativa", "this.UF = ?",
							new Object[] { vo.asString("UF") }));
			
			if (!unidadeFederativa.isEmpty()) {
				throw new PersistenceException("Sigla \"" + vo.asString("UF") + "\" já cadastrada.");
			}
		}

		// Unlike the update path, insert also treats an empty DESCRICAO as invalid, but it reports
		// it with the same leading-space message.
		if (StringUtils.getEmptyAsNull(vo.asString("DESCRICAO")) == null
				|| vo.asString("DESCRICAO").startsWith(" ")) {
			EntityPropertyDescriptor get = (EntityPropertyDescriptor) event.getTargetDAO()
					.getSQLProvider().getPersistentFieldsByName().get("DESCRICAO");

			throw new PersistenceException("O valor do campo \"" + event.getEntity().getName() + "->"
					+ get.getField().getDescription() + "\" não pode começar com espaço em branco.");
		}
	}

}
