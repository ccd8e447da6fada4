/*
 * Keeps the record currently selected on each screen, keyed by screen name. setCurrentRow loads
 * the record and stores it, and getCurrentRow returns what was stored.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CRUDRow implements Serializable {

	/**
	 * Maps a screen name to a DynamicVO; a stored null marks a screen whose row was set without a
	 * key.
	 */
	private Map cache = new HashMap();

	/**
	 * Screens without a name or without a root instance are skipped, which leaves any earlier
	 * entry in place. Virtual screens read the row through a datasource handle built for authInfo;
	 * other screens load the root instance's entity by primary key.
	 */
	public void setCurrentRow(BigDecimal idTela, EntityPrimaryKey pk, AuthenticationInfo authInfo) throws Exception {
		ControleTelaVO controleTelaVO = ControleUtils.getControleTelaVO(idTela);
		String nomeTela = StringUtils.getEmptyAsNull(controleTelaVO.getNome());
		if (nomeTela != null) {
			InstanciaVO instanciaVO = ControleUtils.getRootInstance(controleTelaVO);
			if (instanciaVO != null) {
				
				DynamicVO vo = null;

				if (pk != null) {
					if (ControleUtils.isVirtual(controleTelaVO)) {
						DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(
								controleTelaVO, authInfo);
						vo = DWFVirtualDatasource.getSingleton().getRow(hnd, pk);
					} else {
						vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
								.findEntityByPrimaryKey(ControleUtils.getNomeEntidade(instanciaVO), pk)
								.getValueObject();
					}
				}
				// When pk is null, null is stored, so getCurrentRow returns null both for a screen
				// never set and for one cleared this way.
				cache.put(nomeTela, vo);
			}
		}
	}

	public DynamicVO getCurrentRow(String nomeTela) {
		return (DynamicVO) cache.get(nomeTela);
	}
}
