/*
 * Builds the Gerente On-line menu entry for any of a fixed set of resource IDs, and every one of
 * them is sent to the same screen. getItemMenu first checks membership and then opens a JDBC
 * session. It looks up the control number that TRDPCO registers for the Gerente On-line resource,
 * uses that number to fetch the translated caption, and fills the returned item. The session is
 * closed on every path, and any exception yields null.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GerenteOnlineItemMenu implements DynamicMenuManager.DynamicItemMenu {
	private static final String ONCLICK = "/mge/GerenteOnline.xhtml5?mgeSession=${mge.session.id}&resourceID=${resourceID}";

	private static final String RESOURCEID = "br.com.meldaria.mgecom.con.gerenteonline";

	private static final Set<String> resourcesIDGOL = new HashSet<String>() {
		{
			add("br.com.meldaria.mgecom.gol.ResultadosGerais");
			add("br.com.meldaria.mgecom.golVendasSubtipo");
			add("br.com.meldaria.mgecom.gol.VendasVendedor");
			add("br.com.meldaria.mgecom.gol.VendasParceiros");
			add("br.com.meldaria.mgecom.gol.VendasGrupo");
			add("br.com.meldaria.mgecom.gol.VendasProduto");
			add("br.com.meldaria.mgecom.gol.MargemContribuicao");
			add("br.com.meldaria.mgecom.gol.Impostos");
			add("br.com.meldaria.mgecom.gol.Prefs");

			add("br.com.meldaria.gerente.online.compras.vendas");
			add("br.com.meldaria.gerente.online.compras.vendas.devolucoes");
			add("br.com.meldaria.gerente.online.prazos.compras.vendas.devolucoes");
			add("br.com.meldaria.gerente.online.receitas.despesas");
			add("br.com.meldaria.gerente.online.receitas.vencidas.avencer");
			add("br.com.meldaria.gerente.online.ciclo.operacional.financeiro");
		}
	};

	/**
	 * Fallback control number, used when TRDPCO has no row. A value that is found overwrites this
	 * field and is kept for later calls on the same instance.
	 */
	private BigDecimal nuControle = BigDecimal.valueOf(22568741);

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		// Membership is the only test. The incoming ID is not stored, so every listed ID produces
		// the same item, built from RESOURCEID.
		if (resourceID != null && resourcesIDGOL.contains(resourceID)) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				NativeSql queNucontrole = new NativeSql(jdbc);
				queNucontrole.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID");
				queNucontrole.setNamedParameter("RESOURCEID", RESOURCEID);

				ResultSet rsQueNucontrole = queNucontrole.executeQuery();
				if (rsQueNucontrole.next())
					nuControle = rsQueNucontrole.getBigDecimal(1);

				// Runs after the lookup so the caption is resolved with the final nuControle, with
				// "Gerente On-line" as the default text.
				String descricao = I18nManager.getInstance().getDescricaoMenu(jdbc, nuControle, RESOURCEID,
						"Gerente On-line");

				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				menu.id = nuControle;
				menu.controlResourceID = RESOURCEID;
				menu.resourceID = RESOURCEID;
				menu.descricao = descricao;
				menu.onclick = ONCLICK;
				menu.contexto = "mge";
				menu.overrideControlResourceID = true;

				return menu;
			} catch (Exception e) {
				return null;
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return null;
	}
}
