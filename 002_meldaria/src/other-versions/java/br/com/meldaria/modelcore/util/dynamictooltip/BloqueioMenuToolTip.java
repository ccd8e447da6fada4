/*
 * Builds an HTML tooltip explaining why a screen is blocked. getToolTip reads the resourceID
 * parameter for the control number given as the key from TRDPCO and closes that session. It then
 * loads the BloqueioControle record for that ID and formats the reason, the user code and name,
 * and the time the block was added.
 */
package br.com.meldaria.modelcore.util.dynamictooltip;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.ToolTipProcessor;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;

import javax.ejb.FinderException;

public class BloqueioMenuToolTip implements ToolTipProcessor {

	@Override
	@SuppressWarnings("deprecation")
	public String getToolTip(final String key) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		String resourceID = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" PCO.VALOR ");
			sql.appendSql(" FROM TRDPCO PCO ");
			sql.appendSql(" WHERE PCO.NOME = 'resourceID' ");
			sql.appendSql(" AND NUCONTROLE = :NUCONTROLE ");
			sql.setNamedParameter("NUCONTROLE", key);
			ResultSet rset = sql.executeQuery();
			// Without a parameter row for the key there is no tooltip, and null is returned.
			if (!rset.next()) {
				return null;
			}
			resourceID = rset.getString(1);			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		DynamicVO vo;
		try {
			vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BloqueioControle",
					new Object[] { resourceID });
		} catch (FinderException e) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();		
		buffer.append(String.format("<font color=\"#000099\" size=\"12\"><b>%s</b></font><br/>", "Tela indisponível"));
		buffer.append(String.format("<br/><b><u>Motivo:</u></b> %s<br/>", vo.asString("MOTIVO")));
		// The user name comes from the related Usuario record, joined to CODUSU as "code - name".
		buffer.append(String.format("<br/><b><u>Usuário:</u></b> %s<br/>", vo.asBigDecimal("CODUSU") + " - " + vo.asDymamicVO("Usuario").asString("NOMEUSU")));
		buffer.append(String.format("<br/><b><u>Data:</u></b> %s<br/>", TimeUtils.buildPrintableTimestamp(vo.asTimestamp("DHINC").getTime(), "dd/MM/yyyy HH:mm:SS")));
		
		return buffer.toString();
	}

}
