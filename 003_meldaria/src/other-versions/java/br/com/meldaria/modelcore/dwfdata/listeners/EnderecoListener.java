/*
 * Blocks every update to a row whose previous CODEND is zero. Rejects an insert when an Endereco
 * with the same NOMEEND already exists, narrowed to the same TIPO only when both NOMEEND and TIPO
 * are filled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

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

public class EnderecoListener extends PersistenceEventAdapter {
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// BigDecimal.equals is scale-sensitive, so only an old value equal to BigDecimal.ZERO in
		// both value and scale triggers the block.
		if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODEND"))) {
			throw new OperationNotSupportedException("Não é permitido fazer alterações no Endereço 0.");
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		Collection endereco = null;
		// When TIPO is null, the search ignores type. Any existing address with the same name, of
		// any type, then blocks the insert.
		if ((vo.asString("NOMEEND") != null) && (vo.asString("TIPO") != null))
			endereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Endereco", "this.NOMEEND = ? AND this.TIPO = ?", new Object[] { vo.asString("NOMEEND"),
					vo.asString("TIPO") }));
		else {
			endereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Endereco", "this.NOMEEND = ?", new Object[] { vo.asString("NOMEEND") }));
		}

		// The message shows TIPO even when the search ignored it, so it can print "null".
		if (!endereco.isEmpty())
			throw new PersistenceException(new StringBuilder().append("Já existe um registro com o Nome: ").append(vo.asString("NOMEEND")).append(" e Tipo : ")
					.append(vo.asString("TIPO")).toString());
	}
}
