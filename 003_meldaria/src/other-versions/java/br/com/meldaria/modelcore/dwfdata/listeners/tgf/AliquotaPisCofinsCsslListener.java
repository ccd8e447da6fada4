/*
 * Keeps PIS, COFINS and CSSL rate records consistent. ALIQ and ALIQCRED are rounded through
 * BigDecimalUtil.getRounded with 4, on insert always and on update only when changed, and every
 * insert and update goes through validation. Before a delete, the rows in TGFIFE sharing the same
 * tax name and group are counted; when this record is the last of its group, products still linked
 * to that group through the matching product column block the delete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.sql.ResultSet;
import java.util.Collection;

public class AliquotaPisCofinsCsslListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
		aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));
		// On insert, validation sees the already rounded values.
		validation(aliquotaVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modField = event.getModifingFields();
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();

		boolean reavaliar = false;
		// On update, validation runs before rounding, on the values exactly as sent.
		validation(aliquotaVO);

		if (modField.isModifing("ALIQ")) {
			aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
			reavaliar = true;
		}

		if (modField.isModifing("ALIQCRED")) {
			aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));
			reavaliar = true;
		}

		// Re-evaluation is requested only when a value was actually rewritten above.
		if (reavaliar) {
			modField.setReavaliate(true);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		final String nomeImp = aliquotaVO.asString("NOMEIMP");

		final NativeSql buscaQtdGrupoAliqSql = new NativeSql(event.getJdbcWrapper());
		buscaQtdGrupoAliqSql.appendSql(" SELECT COUNT(*) AS QTD ");
		buscaQtdGrupoAliqSql.appendSql("  FROM TGFIFE ");
		buscaQtdGrupoAliqSql.appendSql(" WHERE ");
		buscaQtdGrupoAliqSql.appendSql(" NOMEIMP = :NOMEIMP AND ");
		buscaQtdGrupoAliqSql.appendSql(" GRUPOIMP = :GRUPOIMP ");
		buscaQtdGrupoAliqSql.setNamedParameter("NOMEIMP", nomeImp);
		buscaQtdGrupoAliqSql.setNamedParameter("GRUPOIMP", aliquotaVO.asString("GRUPOIMP"));

		final ResultSet rs = buscaQtdGrupoAliqSql.executeQuery();
		int qtdGrupoAliq = 0;
		if (rs.next()) {
			qtdGrupoAliq = rs.getInt("QTD");
		}
		rs.close();

		// A count of 1 means this record is the only one of its group, so deleting it would leave
		// linked products with no rate; with 2 or more, other records still cover the group and no
		// product check is made.
		if (qtdGrupoAliq <= 1) {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String filtroGrupoAliquota = null;
			if ("CSSL".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOCSSL = ?";
			} else if ("PIS".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOPIS = ?";
			} else if ("COFINS".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOCOFINS = ?";
			}

			// Tax names other than CSSL, PIS and COFINS have no product column to check, so their
			// delete goes ahead.
			if (filtroGrupoAliquota != null) {
				final Collection produtoServico = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", filtroGrupoAliquota, new Object[] { aliquotaVO.asString("GRUPOIMP") }));
				if (!produtoServico.isEmpty()) {
					final DynamicVO produtoVO = (DynamicVO) produtoServico.iterator().next();
					// Only the first linked product found is named in the message.
					throw new Exception(String.format("Não é possível excluir esta Alíquota, pois o Produto ou Serviço: \"%d - %s\" está vinculado a ela.", produtoVO.asLong("CODPROD"), produtoVO.asString("DESCRPROD")));
				}
			}
		}
	}

	/**
	 * The rules form one else-if chain, so only the first broken rule is reported; for example
	 * PERCVLR V with CODTAB 0 and CST 50 is refused, while CST 3 or 99 passes.
	 */
	private void validation(DynamicVO aliquotaVO) throws Exception {
		if (aliquotaVO.asString("GRUPOIMP").startsWith(" ")) {
			throw new PersistenceException("O valor do campo \"Grupo\" não pode começar com espaço em branco.");
		} else if (("S".equals(aliquotaVO.asString("ENTSAI"))) && (aliquotaVO.asBigDecimalOrZero("ALIQCRED").intValue() != 0)) {
			throw new PersistenceException("Alíq.p/Crédito só pode ser informada p/o tipo Entrada ou Ambos.");
		} else if (("V".equals(aliquotaVO.asString("PERCVLR"))) && (aliquotaVO.asBigDecimalOrZero("CODTAB").intValue() != 0)) {
			throw new PersistenceException("Tabela não pode ser usada com alíquota em valor.");
		} else if ("V".equals(aliquotaVO.asString("PERCVLR"))) {
			int cst = aliquotaVO.asBigDecimal("CST").intValue();
			if (cst != 3 && cst != 99) {
				throw new PersistenceException("Somente Cód.Sit.Tributária 3 e 99 podem usar Alíquota do tipo Valor.");
			}
		}
	}
}
