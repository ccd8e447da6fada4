/*
 * Validates the four PERCCMT percentages on insert always, and on update only when at least one of
 * them is being modified. A nonzero PERCCMTNAC may not coexist with a nonzero PERCCMTFED,
 * PERCCMTEST or PERCCMTMUN.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class GrupoProdutoIcmsEmpresaListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		super.beforeInsert(event);

		DynamicVO vo = (DynamicVO) event.getVo();
		validaCargaMediaTributaria(vo);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		super.beforeUpdate(event);

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();
		if (mf.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST,PERCCMTMUN"))
			validaCargaMediaTributaria(vo);
	}

	private void validaCargaMediaTributaria(DynamicVO vo) throws Exception {
		// A zero PERCCMTNAC places no limit on the other three. Example: NAC 0 with FED 3 passes,
		// while NAC 5 with EST 2 throws the localized error.
		if (vo.asDouble("PERCCMTNAC") == 0.0D)
			return;
		if ((vo.asDouble("PERCCMTFED") != 0.0D) || (vo.asDouble("PERCCMTEST") != 0.0D) || (vo.asDouble("PERCCMTMUN") != 0.0D))
			throw new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", GrupoProdutoIcmsEmpresaListener.class));
	}
}
