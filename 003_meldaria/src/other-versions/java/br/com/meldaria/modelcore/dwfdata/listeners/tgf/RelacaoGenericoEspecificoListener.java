/*
 * Validates links in TGFGXE between a generic product (CODPROD) and a specific product
 * (CODPRODESP). Insert and update both require the two products to share the same default unit and
 * purchase unit, with null units compared as empty strings. Insert also runs two SQL checks on the
 * event's JdbcWrapper. The first stops a specific product from being linked to a different generic
 * product. The second stops a product that already appears as generic in some link from being used
 * as a specific one. Each failure aborts the save with a message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class RelacaoGenericoEspecificoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		
		// The unit check goes through the entity facade. The two SQL checks use the event's
		// JdbcWrapper instead of opening a session of their own.
		validarProdutoGenerico(dwfFacade, vo);
		validarMultiplosProdutosGenericos(jdbc, vo);
		validarProdutoEspecifico(jdbc, vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		// Only the unit check runs on update; the two link checks run only on insert.
		validarProdutoGenerico(dwfFacade, vo);
	}

	private void validarProdutoGenerico(EntityFacade dwfFacade,
			DynamicVO genericoEspecificoVO) throws Exception {
		DynamicVO produtoGenericoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { genericoEspecificoVO.asBigDecimal("CODPROD") });
		DynamicVO produtoEspecificoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { genericoEspecificoVO.asBigDecimal("CODPRODESP") });
		
		// getNullAsEmpty lets the comparison avoid a null. Two products with no unit both give ""
		// and pass, while "UN" against a null unit gives "UN" against "" and fails.
		String codVolGen = StringUtils.getNullAsEmpty(produtoGenericoVO.asString("CODVOL"));
		String codVolEsp = StringUtils.getNullAsEmpty(produtoEspecificoVO.asString("CODVOL"));
		if(!codVolGen.equals(codVolEsp)) {
			throw new Exception("O produto específico deve possuir a mesma Unidade padrão do produto genérico.");
			
		}
		
		String codVolCompraGen = StringUtils.getNullAsEmpty(produtoGenericoVO.asString("CODVOLCOMPRA"));
		String codVolCompraEsp = StringUtils.getNullAsEmpty(produtoEspecificoVO.asString("CODVOLCOMPRA"));
		if(!codVolCompraGen.equals(codVolCompraEsp)) {
			throw new Exception("O produto específico deve possuir a mesma Unid. Compra do produto genérico.");
		}
		
	}

	private void validarMultiplosProdutosGenericos(JdbcWrapper jdbc,
			DynamicVO genericoEspecificoVO) throws Exception {
		NativeSql validaProdGen = null;
		try {
			validaProdGen = new NativeSql(jdbc);
			// The CODPROD <> condition ignores rows for the same generic product, so only a link
			// to a different generic product counts. The first such row supplies both codes for
			// the message.
			validaProdGen.appendSql("SELECT CODPROD, CODPRODESP FROM TGFGXE WHERE CODPRODESP = :CODPRODESP AND CODPROD <> :CODPROD");
			validaProdGen.setNamedParameter("CODPROD", genericoEspecificoVO.asBigDecimal("CODPROD"));
			validaProdGen.setNamedParameter("CODPRODESP", genericoEspecificoVO.asBigDecimal("CODPRODESP"));
			ResultSet rs = null;
			try {
				rs = validaProdGen.executeQuery();
				if(rs.next()) {
					StringBuffer msg = new StringBuffer();
					msg.append("Não é permitido utilizar um produto específico para múltiplos produtos genéricos. ");
					msg.append("O produto ").append(rs.getBigDecimal("CODPRODESP")).append(" já está sendo utilizado com o produto genérico ").append(rs.getBigDecimal("CODPROD"));
					throw new Exception(msg.toString());
				}
			} finally {
				// The inner finally closes the result set even when the exception above is thrown.
				// The outer finally then releases the statement.
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(validaProdGen);
		}
	}
	
	private void validarProdutoEspecifico(JdbcWrapper jdbc,
			DynamicVO genericoEspecificoVO) throws Exception {
		NativeSql validaProdGen = null;
		try {
			validaProdGen = new NativeSql(jdbc);
			// CODPRODESP is bound to the CODPROD parameter, so the query asks whether the proposed
			// specific product already serves as a generic one. Any row blocks the link.
			validaProdGen.appendSql("SELECT 1 FROM TGFGXE WHERE CODPROD = :CODPROD");
			validaProdGen.setNamedParameter("CODPROD", genericoEspecificoVO.asBigDecimal("CODPRODESP"));
			ResultSet rs = null;
			try {
				rs = validaProdGen.executeQuery();
				if(rs.next()) {
					StringBuffer msg = new StringBuffer();
					msg.append("O produto genérico ");
					msg.append(genericoEspecificoVO.asBigDecimal("CODPRODESP"));
					msg.append(" não pode ser vinculado como um produto específico de outro produto.");
					throw new Exception(msg.toString());
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(validaProdGen);
		}
	}

}
