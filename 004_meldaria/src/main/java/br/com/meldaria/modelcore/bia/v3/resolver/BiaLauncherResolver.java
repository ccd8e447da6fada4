package br.com.meldaria.modelcore.bia.v3.resolver;

import br.com.meldaria.modelcore.bia.v3.model.BiaLauncher;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BiaLauncherResolver {

	/**
	 * Resolve uma instância de launcher a partir do ResultSet.
	 * 
	 * @param resultSet
	 * @return instância do launcher, ou null.
	 * @throws SQLException
	 */
	public static BiaLauncher getLauncherFromResultSet(ResultSet resultSet) throws SQLException {
		BigDecimal id = resultSet.getBigDecimal("NUCONTROLE");
		BigDecimal dashboardId = resultSet.getBigDecimal("NUDSB");
		String resourceId = resultSet.getString("RESOURCEID");
		String title = resultSet.getString("TITULO");
		// All four columns are required. A row lacking any of them gives null, so code that
		// collects launchers row by row receives nulls for incomplete rows.
		if (id != null && dashboardId != null && resourceId != null && title != null) {
			return new BiaLauncher(id, dashboardId, resourceId, title);
		}
		return null;
	}

}
