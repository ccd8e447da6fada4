/*
 * Maps the simulation resource ID for title renegotiation onto a menu item that opens the
 * renegotiation screen under the mgefin context. In one JDBC session it resolves the translated
 * caption, builds the item, and then replaces the item's id with the control number TRDPCO holds
 * for the renegotiation resource. The session is closed in finally, and any exception leads to
 * null.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimulacaoRenegociacaoItemMenu implements DynamicMenuManager.DynamicItemMenu {
	/**
	 * Matched with find, so the ID only has to contain this text, in any letter case.
	 */
	private static final Pattern regexResourceID = Pattern.compile("br.com.meldaria.fin.mov.simulacaoRenegociacaoTitulos",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	private static final String ONCLICK = "/mgefin/Renegociacao.flex?mgeSession=${mge.session.id}&resourceID=${resourceID}";
	private static final String RENEGOCIACAO_RESOURCEID = "br.com.meldaria.fin.mov.renegociacaoTitulos";

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);
		if (m.find()) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				String simulacaoRenegociacaoTitulos = I18nManager.getInstance().getDescricao(jdbc,
						"titleSimulacaoRenegociacaoTitulos", "Simulação/Renegociação de Títulos");

				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				// -1 stays as the id when the TRDPCO query returns no row.
				menu.id = BigDecimal.valueOf(-1);
				menu.controlResourceID = resourceID;
				// controlResourceID keeps the incoming simulation ID, while resourceID points at
				// renegotiation; that second value is also the one looked up below.
				menu.resourceID = RENEGOCIACAO_RESOURCEID;
				menu.descricao = simulacaoRenegociacaoTitulos;
				menu.onclick = ONCLICK;
				menu.contexto = "mgefin";

				NativeSql queNucontrole = new NativeSql(jdbc);
				queNucontrole.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID");
				queNucontrole.setNamedParameter("RESOURCEID", menu.resourceID);

				ResultSet rsQueNucontrole = queNucontrole.executeQuery();
				if (rsQueNucontrole.next())
					menu.id = rsQueNucontrole.getBigDecimal(1);

				return menu;
			} catch (Exception ignore) {
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}
		return null;
	}

}
