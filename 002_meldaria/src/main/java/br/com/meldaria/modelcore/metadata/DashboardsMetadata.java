/*
 * Keeps two in-memory indexes: gadget id to the dashboards that contain it, and dashboard id to
 * the resource ids of events whose ONCLICK mentions that dashboard. loadMetadata fills them from
 * embedded dashboard descriptors and from the TSIDSB table. It must call initQueries first because
 * both loaders share the prepared queries, which it then releases with the session. The maps are
 * never cleared, so each reload only adds entries. An optional daemon thread repeats the load
 * every 300000 ms (five minutes), or sooner when markSyncToReload wakes it.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboardIterators;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboardLoader;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboards;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdom.Element;

public class DashboardsMetadata {
	private static DashboardsMetadata instance;
	private Map<String, Set<String>> dashboardsByGadget;
	private Map<String, Set<String>> resourceIdByDashboardId;
	private NativeSql queResourceId = null;
	private NativeSql queDashboards = null;
	private DashboardMetadataSyncService metadataSyncService;

	private DashboardsMetadata() {
		dashboardsByGadget = Collections.synchronizedMap(new HashMap<String, Set<String>>());
		resourceIdByDashboardId = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	}

	public static DashboardsMetadata getInstance() {
		if (instance == null) {
			instance = new DashboardsMetadata();
		}
		return instance;
	}

	/**
	 * Returns a new set holding the union of resource ids over every dashboard that holds the
	 * gadget. The set is empty when the gadget is unknown.
	 */
	public Set<String> getRelatedResourceIDsFromGadget(String gadgetId) {
		Set<String> resourcesId = new HashSet<String>();
		Set<String> dashs = dashboardsByGadget.get(gadgetId);
		if (dashs != null) {
			Iterator<String> ite = dashs.iterator();
			while (ite.hasNext()) {
				String dashboardId = ite.next();
				Set<String> ids = resourceIdByDashboardId.get(dashboardId);
				resourcesId.addAll(ids);
			}
		}
		return resourcesId;
	}

	/**
	 * Returns the live shared set, or null for an unknown gadget.
	 */
	public Set<String> getRelatedDashBoardsFromGadget(String gadgetId) {
		return dashboardsByGadget.get(gadgetId);
	}

	public void startSyncService() {
		metadataSyncService = new DashboardMetadataSyncService();
		Thread syncThread = new Thread(metadataSyncService);
		syncThread.setDaemon(true);
		syncThread.setName("DashboardsMetadata.SyncService");
		syncThread.start();
	}

	/**
	 * Only sets the stop flag without waking the thread. The loop exits after the current load or
	 * wait ends.
	 */
	public void stopSyncService() {
		if (metadataSyncService != null) {
			metadataSyncService.stop();
			metadataSyncService = null;
		}
	}

	public void markSyncToReload() {
		if (metadataSyncService != null) {
			metadataSyncService.markToReload();
		}
	}

	public void loadMetadata() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			initQueries(jdbc);
			loadEmbeddedDashboards();
			loadCustomDashboards();
		} finally {
			NativeSql.releaseResources(queResourceId);
			NativeSql.releaseResources(queDashboards);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private void initQueries(JdbcWrapper jdbc) {
		queResourceId = new NativeSql(jdbc);
		queResourceId.setReuseStatements(true);
		queResourceId.appendSql(" SELECT pco.valor AS RESOURCEID ");
		queResourceId.appendSql(" FROM trdeve eve ");
		queResourceId.appendSql(" INNER JOIN trdpco pco ON pco.NUCONTROLE = eve.NUCONTROLE ");
		queResourceId.appendSql(" WHERE eve.ONCLICK LIKE :DSBLIKE ");
		queResourceId.appendSql(" AND pco.nome = 'resourceID' ");

		queDashboards = new NativeSql(jdbc);
		queDashboards.appendSql("SELECT NUDSB, LAYOUT FROM TSIDSB");
	}

	/**
	 * Dashboard 12 searches for ONCLICK LIKE '%&nuDsb=12&%'. The trailing & keeps 12 from matching
	 * 123. Only the first row is used. A blank value, no row or any error all give null.
	 */
	private String getDashboardResourceId(String dashboardId) {
		queResourceId.setNamedParameter("DSBLIKE", "%&nuDsb=" + dashboardId + "&%");
		ResultSet rs = null;
		try {
			rs = queResourceId.executeQuery();
			if (rs.next()) {
				return StringUtils.getEmptyAsNull(StringUtils.trim(rs.getString("RESOURCEID")));
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	private void loadEmbeddedDashboards() throws Exception {
		Collection<EmbeddedDashboardLoader> dashboardLoaders = EmbeddedDashboards.getDashboardLoaders();
		for (EmbeddedDashboardLoader dashboardLoader : dashboardLoaders) {
			Element embeddedDashboardsDescriptor = dashboardLoader.getEmbeddedDashboardsDescriptor();
			EmbeddedDashboardIterators.forEachDashboard(embeddedDashboardsDescriptor, dashElem -> {
				String idDashboard = XMLUtils.getAttributeAsString(dashElem, "id");
				if (StringUtils.isNotEmpty(idDashboard)) {
					String resourceId = getDashboardResourceId(idDashboard);
					// The dashboard entry is created even when no resource id is found, so every
					// embedded dashboard with an id appears in the map.
					if (!resourceIdByDashboardId.containsKey(idDashboard)) {
						resourceIdByDashboardId.put(idDashboard, new HashSet<String>());
					}
					if (resourceId != null) {
						resourceIdByDashboardId.get(idDashboard).add(resourceId);
					}
				}
				// Gadgets are linked to embedded dashboards whether or not a resource id was
				// found, provided the loader returns a layout.
				if (StringUtils.isNotEmpty(idDashboard)) {
					Optional.ofNullable(dashboardLoader.loadLayoutResource(dashElem))
							.ifPresent(layoutElem -> EmbeddedDashboardIterators.forEachGadget(layoutElem, gadgetElem -> {
								String idGadget = XMLUtils.getAttributeAsString(gadgetElem, "id");
								if (StringUtils.isNotEmpty(idGadget)) {
									if (!dashboardsByGadget.containsKey(idGadget)) {
										dashboardsByGadget.put(idGadget, new HashSet<String>());
									}
									dashboardsByGadget.get(idGadget).add(idDashboard);
								}
							}));
				}
			});
		}
	}

	private void loadCustomDashboards() {
		ResultSet rs = null;
		try {
			rs = queDashboards.executeQuery();
			while (rs.next()) {
				String idDashboard = rs.getString(1);
				try {
					if (StringUtils.isNotEmpty(idDashboard)) {
						if (!resourceIdByDashboardId.containsKey(idDashboard)) {
							resourceIdByDashboardId.put(idDashboard, new HashSet<String>());
						}
						String resourceId = getDashboardResourceId(idDashboard);
						// Unlike embedded dashboards, a custom dashboard's layout is parsed and
						// its gadgets linked only when a resource id exists.
						if (resourceId != null) {
							resourceIdByDashboardId.get(idDashboard).add(resourceId);
							String layout = StringUtils.getClobFromStream(rs, "LAYOUT");
							if (StringUtils.isNotEmpty(layout)) {
								Element layoutElement = XMLUtils.buildDocumentFromString(layout).getRootElement();
								// the filter is used only to visit every gadget; it never accepts a node
								XMLUtils.SimpleXPath.selectSingleNode(layoutElement, "//gadget",
										new XMLUtils.SimpleXPath.Filter() {
									@Override
									public boolean accept(Element elem) {
										String idGadget = XMLUtils.getAttributeAsString(elem, "id");
										if (StringUtils.isNotEmpty(idGadget)) {
											if (!dashboardsByGadget.containsKey(idGadget)) {
												dashboardsByGadget.put(idGadget, new HashSet<String>());
											}
											dashboardsByGadget.get(idGadget).add(idDashboard);
										}
										return false;
									}
								});
							}
						}
					}
				} catch (Exception e) {
					// A failure on one row is logged and skipped, so the remaining dashboards
					// still load.
					System.out.println("[DashboardsMetadata] erro ao carregar o dashboard " + idDashboard);
				}
			}
		} catch (Exception e) {
			System.out.println("[DashboardsMetadata] erro ao carregar dashboards customizados.");
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Each loop clears shouldReload and then loads. If markToReload fires during the load, the
	 * flag is set again and the loop reloads at once instead of waiting. Any exception ends the
	 * thread.
	 */
	private static class DashboardMetadataSyncService implements Runnable {
		private boolean stopped;
		private boolean shouldReload;
		private final Object threadMonitor = new Object();

		@Override
		public void run() {
			try {
				while (stopped == false) {
					shouldReload = false;
					getInstance().loadMetadata();
					if (shouldReload) {
						continue;
					}
					synchronized (threadMonitor) {
						threadMonitor.wait(300000);
					}
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		public void markToReload() {
			shouldReload = true;
			synchronized (threadMonitor) {
				threadMonitor.notify();
			}
		}

		public void stop() {
			stopped = true;
		}

	}

}
