/*
 * Blocks changes to a NFCom item code record while anything still refers to it. Before an update
 * it collects up to ten TGFPRO product codes that carry the record's CODIGO, and aborts with those
 * codes in the message. Before a delete it counts references in TGFITE and TGFPRO, and aborts if
 * either count is positive. Each event reads CODIGO from the event's VO and passes it to the
 * private query helpers.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CodigoItemNFComListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 2706550943265734002L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO codigoItemNFComVO = (DynamicVO) event.getVo();
		String codigoNFCom = codigoItemNFComVO.asString("CODIGO");
		// Any linked product blocks the update, whatever field is being changed; an empty string
		// means no product carries this code.
		String produtosComCodigoNFComJaVinculados = produtosComCodigoNFComJaVinculados(event.getJdbcWrapper(), codigoNFCom);
		if(StringUtils.isNotEmpty(produtosComCodigoNFComJaVinculados)) {
			throw new Exception( String.format("Não é possível editar esse Código de Item NFCom, pois está sendo utilizado nos Produto/Serviço: %s", produtosComCodigoNFComJaVinculados));
		}
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO codigoItemNFComVO = (DynamicVO) event.getVo();
		String codigoNFCom = codigoItemNFComVO.asString("CODIGO");
		// The invoice-item count runs first, and because of the short-circuit || the product count
		// only runs when that one finds nothing.
		if (isCodigoNFComUtilizadoEmItemNota(event.getJdbcWrapper(), codigoNFCom)
		       || isCodigoNFComUtilizadoEmProdutos(event.getJdbcWrapper(), codigoNFCom))
			throw new IllegalStateException("Não é possível deletar esse Código de Item NFCom, pois está sendo utilizado em algum Item da Nota ou Cadastro de Produto/Serviço.");
	}

	private boolean isCodigoNFComUtilizadoEmItemNota(JdbcWrapper jdbcWrapper, String codigoNFCom) throws Exception {
		BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFITE", "CODIGONFCOM = ?", new Object[] { codigoNFCom });
		return count.intValue() > 0;
	}
	
	private boolean isCodigoNFComUtilizadoEmProdutos(JdbcWrapper jdbcWrapper, String codigoNFCom) throws Exception {
		BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFPRO", "CODIGONFCOM = ?", new Object[] { codigoNFCom });
		return count.intValue() > 0;
	}
	
	private String produtosComCodigoNFComJaVinculados(JdbcWrapper jdbcWrapper, String codigoNFCom) throws Exception {
		StringBuilder codigosBuilder = new StringBuilder();
		ResultSet rs = null;
		NativeSql buscarProdutoServicoPorCodigoNFCom = null;
		String codigosProdutos = "";
		try {
			buscarProdutoServicoPorCodigoNFCom = new NativeSql(jdbcWrapper);
			buscarProdutoServicoPorCodigoNFCom.appendSql("SELECT CODPROD FROM TGFPRO WHERE CODIGONFCOM = :CODIGO");
			buscarProdutoServicoPorCodigoNFCom.setNamedParameter("CODIGO", codigoNFCom);
			rs = buscarProdutoServicoPorCodigoNFCom.executeQuery();
			// At most ten codes are collected, and " ... " is appended after the tenth to show the
			// list was cut.
			Integer contador = 0;
			while(rs.next() && contador < 10) {
				codigosBuilder.append(rs.getString("CODPROD"));
				codigosBuilder.append(", ");
				if(contador == 9) {
					codigosBuilder.append(" ... ");
				}
				contador++;
			}
			codigosProdutos = codigosBuilder.toString();
			// Trims the trailing separator, so rows 10 and 20 give "10, 20, " and then "10, 20".
			// With ten or more rows the text ends in " ... " instead, so it is returned as is, for
			// example "1, 2, ..., 10,  ... ".
			if(codigosProdutos.endsWith(", ")) {
				codigosProdutos = codigosProdutos.substring(0, codigosProdutos.lastIndexOf(", "));
			}
		} catch (Exception e) {
			// Any failure during the query is rethrown as a generic exception carrying the cause
			// of the caught exception.
			throw new Exception("Erro ao obter produtos/serviços vinculados ao Codigo de Item NFCom.", e.getCause());
		} finally {
			// Releases the statement and closes the result set whether the query succeeded or
			// threw.
			NativeSql.releaseResources(buscarProdutoServicoPorCodigoNFCom);
			JdbcUtils.closeResultSet(rs);
		}
		return codigosProdutos;
	}
	
}
