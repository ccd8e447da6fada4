/*
 * Validates generic-to-specific product links in TGFGXE before they are saved. On insert, three
 * checks run in order: both products must share the same default unit and purchase unit, the
 * specific product may not already be linked to another generic, and the specific product may not
 * itself be a generic in TGFGXE. On update, only the unit check runs. Each failure raises an
 * SKError with its own code, which aborts the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class RelacaoGenericoEspecificoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Both SQL checks use the event's JDBC wrapper, so they query through the connection that
		// carries the event.
		JdbcWrapper jdbc = event.getJdbcWrapper();

		validarProdutoGenerico(dwfFacade, vo);
		validarMultiplosProdutosGenericos(jdbc, vo);
		validarProdutoEspecifico(jdbc, vo);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		validarProdutoGenerico(dwfFacade, vo);
	}

	private void validarProdutoGenerico(EntityFacade dwfFacade, DynamicVO genericoEspecificoVO) throws Exception {
		// Buscar o produto generico e o especifico
		DynamicVO produtoGenericoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { genericoEspecificoVO.asBigDecimal("CODPROD") });
		DynamicVO produtoEspecificoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { genericoEspecificoVO.asBigDecimal("CODPRODESP") });

		// getNullAsEmpty makes null and an empty string compare equal. A null CODVOL against ""
		// passes, but "UN" against "CX" fails with CORE_E05381.
		String codVolGen = StringUtils.getNullAsEmpty(produtoGenericoVO.asString("CODVOL"));
		String codVolEsp = StringUtils.getNullAsEmpty(produtoEspecificoVO.asString("CODVOL"));
		if (!codVolGen.equals(codVolEsp))
			throw SKError.registry(TSLevel.ERROR, "CORE_E05381", new Exception(
					"O produto espec\u00edfico deve possuir a mesma Unidade padr\u00e3o do produto gen\u00e9rico."));

		// The same null-as-empty comparison applies to the purchase unit, which is checked only
		// after the default unit has matched.
		String codVolCompraGen = StringUtils.getNullAsEmpty(produtoGenericoVO.asString("CODVOLCOMPRA"));
		String codVolCompraEsp = StringUtils.getNullAsEmpty(produtoEspecificoVO.asString("CODVOLCOMPRA"));
		if (!codVolCompraGen.equals(codVolCompraEsp))
			throw SKError.registry(TSLevel.ERROR, "CORE_E05382", new Exception(
					"O produto espec\u00edfico deve possuir a mesma Unid. Compra do produto gen\u00e9rico."));
	}

	private void validarMultiplosProdutosGenericos(JdbcWrapper jdbc, DynamicVO genericoEspecificoVO) throws Exception {
		NativeSql validaProdGen = null;

		try {
			validaProdGen = new NativeSql(jdbc);
			// Rows with the same CODPROD are excluded, so the pair being saved is not flagged.
			// Inserting generic 10 with specific 20 fails if row (11, 20) exists, and the message
			// names 20 and 11.
			validaProdGen.appendSql("SELECT CODPROD, CODPRODESP FROM TGFGXE WHERE CODPRODESP = :CODPRODESP AND CODPROD <> :CODPROD");
			validaProdGen.setNamedParameter("CODPROD", genericoEspecificoVO.asBigDecimal("CODPROD"));
			validaProdGen.setNamedParameter("CODPRODESP", genericoEspecificoVO.asBigDecimal("CODPRODESP"));

			ResultSet rs = null;
			try {
				rs = validaProdGen.executeQuery();

				if (rs.next()) {
					StringBuffer msg = new StringBuffer();

					msg.append("N\u00e3o \u00e9 permitido utilizar um produto espec\u00edfico para m\u00faltiplos produtos gen\u00e9ricos. ");
					msg.append("O produto ").append(rs.getBigDecimal("CODPRODESP")).append(" j\u00e1 est\u00e1 sendo utilizado com o produto gen\u00e9rico ").append(rs.getBigDecimal("CODPROD"));

					throw SKError.registry(TSLevel.ERROR, "CORE_E05383", new Exception(msg.toString()));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			// The outer finally releases the NativeSql even when the query throws or the error is
			// raised. The inner finally has already closed the result set.
			NativeSql.releaseResources(validaProdGen);
		}
	}

	private void validarProdutoEspecifico(JdbcWrapper jdbc, DynamicVO genericoEspecificoVO) throws Exception {
		NativeSql validaProdGen = null;

		try {
			validaProdGen = new NativeSql(jdbc);
			// CODPRODESP is bound to the CODPROD column here, which looks for the specific product
			// in the generic column. Specific 20 is rejected if any row (20, x) exists.
			validaProdGen.appendSql("SELECT 1 FROM TGFGXE WHERE CODPROD = :CODPROD");
			validaProdGen.setNamedParameter("CODPROD", genericoEspecificoVO.asBigDecimal("CODPRODESP"));

			ResultSet rs = null;
			try {
				rs = validaProdGen.executeQuery();

				if (rs.next()) {
					StringBuffer msg = new StringBuffer();

					msg.append("O produto gen\u00e9rico ");
					msg.append(genericoEspecificoVO.asBigDecimal("CODPRODESP"));
					msg.append(" n\u00e3o pode ser vinculado como um produto espec\u00edfico de outro produto.");

					throw SKError.registry(TSLevel.ERROR, "CORE_E05384", new Exception(msg.toString()));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(validaProdGen);
		}
	}

}
