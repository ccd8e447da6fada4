/*
 * Persistence listener for report item rows. When an update changes RESULTADO, it looks up which
 * range of the item's characteristic contains the new result and copies that range's observation
 * onto the item. Before delete, it refuses to remove an item whose characteristic is marked
 * mandatory.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class ItemLaudoListener extends PersistenceEventAdapter {

	public ItemLaudoListener() {

	}

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO itemLaudoVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// Updates that leave RESULTADO unchanged skip the range lookup entirely and keep the
		// current OBSERVACAO.
		if (modifingFields.isModifing("RESULTADO")) {
			// Busca a observação da faixa em que o resultado se encaixa
			NativeSql itensAvaliacao = new NativeSql(event.getJdbcWrapper());
			itensAvaliacao.appendSql(" SELECT CLI.MINIMO ");
			itensAvaliacao.appendSql("  \t  ,CLI.MAXIMO ");
			itensAvaliacao.appendSql("        ,CLI.OBSERVACAO");
			itensAvaliacao.appendSql("  FROM TGACLR CLR ");
			// A null MINIMO or MAXIMO leaves that side of the range open. For example, MINIMO 5
			// with MAXIMO null matches a result of 7. With no ranges at all, the left join still
			// returns one row with null bounds, so OBSERVACAO becomes null.
			itensAvaliacao.appendSql("    LEFT JOIN TGACLI CLI ON(CLI.CODCLT = CLR.CODCLT AND CLI.CODCLC = CLR.CODCLC) ");
			itensAvaliacao.appendSql("  WHERE ");
			itensAvaliacao.appendSql("    CLR.NUCLL = :NUCLL ");
			itensAvaliacao.appendSql("  AND CLR.CODCLC = :CODCLC");
			itensAvaliacao.appendSql("  AND ( ");
			itensAvaliacao.appendSql("  \t\t(CLI.MINIMO IS NULL OR :RESULTADO >= CLI.MINIMO) ");
			itensAvaliacao.appendSql("  \t\t\tAND ");
			itensAvaliacao.appendSql("   \t\t(CLI.MAXIMO IS NULL OR :RESULTADO <= CLI.MAXIMO) ");
			itensAvaliacao.appendSql("      ) ");
			itensAvaliacao.setNamedParameter("NUCLL", itemLaudoVO.asBigDecimal("NUCLL"));
			itensAvaliacao.setNamedParameter("CODCLC", itemLaudoVO.asBigDecimal("CODCLC"));
			itensAvaliacao.setNamedParameter("RESULTADO", itemLaudoVO.asBigDecimal("RESULTADO"));
			ResultSet resultSet = itensAvaliacao.executeQuery();
			// Only the first matching row is used. When no range contains the result, OBSERVACAO
			// is left as it was and reevaluation is not requested.
			if (resultSet.next()) {
				itemLaudoVO.setProperty("OBSERVACAO", resultSet.getString("OBSERVACAO"));
				modifingFields.setReavaliate(true);
			}

		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemLaudoVO = (DynamicVO) event.getVo();
		DynamicVO caracteristicaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CaracteristicaClassificacao", new Object[] { itemLaudoVO.asBigDecimal("CODCLT"), itemLaudoVO.asBigDecimal("CODCLC") });

		// The characteristic is found by the item's (CODCLT, CODCLC) pair; when OBRIGATORIO is
		// true, the exception aborts the delete.
		if (caracteristicaVO.asBoolean("OBRIGATORIO")) {
			throw new Exception("Não é possível excluir característica obrigatória.");
		}

	}

}
