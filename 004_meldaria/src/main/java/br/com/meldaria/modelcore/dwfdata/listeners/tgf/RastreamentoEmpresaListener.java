/*
 * Refuses an ordinary update that changes a product's TIPORASTR when any TGFITE row already
 * references that product's CODPROD, raising CORE_E06628 instead. Updates that leave TIPORASTR
 * unchanged pass without any query.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class RastreamentoEmpresaListener extends PersistenceEventAdapter
{

	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		ModifingFields modifing = event.getModifingFields();

		DynamicVO vo = (DynamicVO) event.getVo();

		if (modifing.isModifing("TIPORASTR"))
		{
			validarProdutoRastreado(vo);
		}
	}

	private void validarProdutoRastreado(DynamicVO vo) throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		try
		{
			// Selects a constant from TGFITE for the CODPROD. A single row is enough to refuse the
			// change, and a missing CODPROD is queried as zero.
			sql = new NativeSql(jdbc, "1", "TGFITE", "CODPROD = ?", new Object[]
					{ vo.asBigDecimalOrZero("CODPROD") });

			rs = sql.executeQuery();

			if (rs.next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06628",
						new Exception("Existe movimentações de estoque para este produto. A ativação do rastreamento deve ser feito pela tela de implantação."));
			}

		}
		finally
		{
			// Both resources are released even when the error above is thrown.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}
	}
}
