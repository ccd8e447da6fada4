/*
 * Stamps attachment records with the logged-in user's CODUSU and the current time in DHCAD before
 * insert. After delete it removes the stored file, located from NOMEINSTANCIA and CHAVEARQUIVO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class AnexoSistemaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO anexoVO = (DynamicVO) event.getVo();
		// The session value is cast to BigDecimal, so any other type raises ClassCastException and
		// aborts the insert.
		anexoVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
		anexoVO.setProperty("DHCAD", new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Any failure building the path or deleting the file is swallowed, so the row deletion
		// stands even if the file remains.
		try {
			File attFile = new File(AnexoSistemaHelper.buildPathRepo(vo.asString("NOMEINSTANCIA")), vo.asString("CHAVEARQUIVO"));
			FileRepoUtils.deleteFile(attFile);
		} catch (Exception ex) {
		}
	}
}
