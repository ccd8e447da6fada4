/*
 * Keeps a process-wide cache of loaded Report objects keyed by report number or app number. An
 * entry is reloaded when it is missing or, for catalog reports, when the stored change timestamp
 * differs. Every getReport overload funnels into the seven-argument form. That form runs
 * checkAuthorization, looks up the cache key chosen by the virtualization and electron flags, and
 * reads file contents from the Relatorio tables or the app store. It then builds the Report with
 * any lifecycle listener registered for its type and stores it under the same key scheme. Public
 * methods synchronize on the singleton, so the cache map is touched only under that lock.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.snkstore.app.ArmazenamentoAPP;
import br.com.meldaria.modelcore.snkstore.model.APPDTO;
import br.com.meldaria.modelcore.util.Report.LifeCycleListener;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cranberry.project.ASDXFev;

public class ReportManager implements Serializable {

	/**
	 * Maps a report type code to the listener class that is instantiated fresh on each load; it is
	 * filled once in the constructor with CC, CE and BL.
	 */
	private Map<String, Class<? extends Report.LifeCycleListener>> lifeCycleListeners;
	/**
	 * Keys mix types: the raw BigDecimal for plain loads, number+VIRTUAL_REPORT for virtualized
	 * loads and number+VIRTUAL_REPORT+'J' for electron loads, so nuRfe 10 gives 10,
	 * "10VIRTUAL_REPORT" and "10VIRTUAL_REPORTJ". BigDecimal keys compare with their scale, so 10
	 * and 10.0 are separate entries.
	 */
	private Map<Object, Report> reports = new HashMap<Object, Report>();

	private static final String VIRTUAL_REPORT = "VIRTUAL_REPORT";
	private static final char JASPER = 'J';
	private static ReportManager singleton;

	private ReportManager() {
		lifeCycleListeners = new HashMap<String, Class<? extends Report.LifeCycleListener>>();
		lifeCycleListeners.put("CC", CartaCobrancaLifeCycleListener.class);
		lifeCycleListeners.put("CE", CopiaEstoqueListener.class);
		lifeCycleListeners.put("BL", BoletoLifeCycleListener.class);
	}

	/**
	 * Creates the single instance lazily; the method is synchronized so that two first callers
	 * cannot each build a manager.
	 */
	public static synchronized ReportManager getInstance() {
		if (singleton == null) {
			singleton = new ReportManager();
		}
		return singleton;
	}

	/**
	 * Recupera um relatório através do código
	 *
	 * @param nuRfe RelatorioVO[NURFE]
	 * @throws ReportException
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, boolean useVirtualization)
			throws ReportException {
		return getReport(nuRfe, dwfFacade, null, useVirtualization, false, null);
	}

	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade) throws ReportException {
		return getReport(nuRfe, dwfFacade, null);
	}

	/**
	 * Recupera um relatório através do código
	 *
	 * @param nuRfe RelatorioVO[NURFE]
	 * @throws ReportException
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio)
			throws ReportException {
		return getReport(nuRfe, dwfFacade, tipoRelatorio, false, false, null);
	}

	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, boolean useVirtualization,
			boolean isElectron) throws ReportException {
		return getReport(nuRfe, dwfFacade, null, useVirtualization, isElectron, null);
	}

	/**
	 * Recupera um relatório através do código
	 *
	 * @param nuRfe             RelatorioVO[NURFE]
	 * @param dwfFacade         EntityFacade
	 * @param tipoRelatorio     RelatorioVO[TIPO]
	 * @param useVirtualization utilizar o cache do relatório virtualizado
	 * @param isElectron        true se a chamada ocorrer no electron, devido a
	 *                          tratamentos diferentes que precisam ser feitos
	 * @param nuApp             código do aplicativo, quando o relatório vier de um aplicativo
	 * @throws ReportException
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio,
			boolean useVirtualization, boolean isElectron, BigDecimal nuApp) throws ReportException {
		return getReport(nuRfe, dwfFacade, tipoRelatorio, useVirtualization, isElectron, nuApp, null);
	}

	/**
	 * Recupera um relatório através do código
	 *
	 * @param nuRfe             RelatorioVO[NURFE]
	 * @param dwfFacade         EntityFacade
	 * @param tipoRelatorio     RelatorioVO[TIPO]
	 * @param useVirtualization utilizar o cache do relatório virtualizado
	 * @param isElectron        true se a chamada ocorrer no electron, devido a
	 *                          tratamentos diferentes que precisam ser feitos
	 * @param nuApp             código do aplicativo, quando o relatório vier de um aplicativo
	 * @param customListener    LifeCycleListener personalizado
	 * @throws ReportException
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio,
			boolean useVirtualization, boolean isElectron, BigDecimal nuApp, LifeCycleListener customListener)
			throws ReportException {
		Report rep = null;
		try {
			// Runs before any cache lookup, so a cached report is still refused when the check
			// fails.
			this.checkAuthorization(nuRfe);
			if (nuApp == null) {
				if (useVirtualization) {
					if (isElectron) {
						rep = reports.get("" + nuRfe + VIRTUAL_REPORT + JASPER);
					} else {
						rep = reports.get(nuRfe + VIRTUAL_REPORT);
					}
				} else {
					rep = reports.get(nuRfe);
				}
				// A cache hit is re-stamped with the requested number before the freshness check
				// below.
				if (rep != null) {
					rep.setNuRfe(nuRfe);
				}
				// The Relatorio row is read even on a cache hit because its DHALTER decides
				// staleness; iterator().next() expects at least one row.
				Collection<?> relatorios = dwfFacade
						.findByDynamicFinderAsVO(new FinderWrapper("Relatorio", "this.NURFE = ?", new Object[] { nuRfe }));
				RelatorioVO relatorioVO = (RelatorioVO) ((DynamicVO) relatorios.iterator().next())
						.wrapInterface(RelatorioVO.class);
				// Reloads when nothing is cached, when the row has no change timestamp, or when
				// that timestamp differs from the cached one; e.g. cached 10:00 against row 10:05
				// reloads, while equal values reuse the cached Report.
				if (rep == null || relatorioVO.getDHALTER() == null || !relatorioVO.getDHALTER().equals(rep.getDhAlter())) {
					Collection<byte[]> arquivos = new ArrayList<byte[]>();
					Collection<?> lstArquivos = dwfFacade.findByDynamicFinderAsVO(
							new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] { nuRfe }));
					Iterator<?> ite = lstArquivos.iterator();
					while (ite.hasNext()) {
						DynamicVO arqRelVO = (DynamicVO) ite.next();
						byte[] conteudo = arqRelVO.asBlob("ARQUIVOBIN");
						// ARQUIVOBIN is preferred, and the ARQUIVO text column is used, encoded as
						// ISO-8859-1, only when the blob is null; a row with neither still adds a
						// null entry.
						if (conteudo == null && arqRelVO.asClob("ARQUIVO") != null) {
							conteudo = String.valueOf(arqRelVO.asClob("ARQUIVO")).getBytes("ISO-8859-1");
						}
						arquivos.add(conteudo);
					}
					// Counts rows, not usable contents, so this fires only when no
					// ArquivoRelatorio row exists.
					if (arquivos.isEmpty()) {
						throw SKError
								.registry(TSLevel.ERROR, "CORE_E01212",
										new ReportException("Não há nenhum arquivo cadastrado para o relatório."));
					}

					// An explicit tipoRelatorio overrides the stored TIPO when choosing the
					// registered listener; the registered listener and the custom one are merged
					// in that order.
					Class<? extends LifeCycleListener> lifeCycleClass = lifeCycleListeners
							.get(tipoRelatorio != null ? tipoRelatorio : relatorioVO.getTIPO());
					List<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();
					if (lifeCycleClass != null) {
						listeners.add(lifeCycleClass.newInstance());
					}
					if (customListener != null) {
						listeners.add(customListener);
					}
					rep = Report.load(arquivos, LifeCycleListener.mergeListeners(listeners));
					rep.setNuRfe(nuRfe);
					rep.setDhAlter(relatorioVO.getDHALTER());
					rep.setDsName(relatorioVO.getDSNAME());
					char format = ' ';
					if (relatorioVO.getFORMATO() != null) {
						// Electron callers of a 'P' format report get 'J' when the
						// core.report.utilizar.jasper.viewer parameter is true; otherwise the
						// first character of FORMATO is kept, and a null FORMATO leaves a blank.
						if (isElectron && relatorioVO.getFORMATO().charAt(0) == 'P'
								&& ((MGECoreParameter.getParameterAsBoolean("core.report.utilizar.jasper.viewer")))) {
							format = JASPER;
						} else {
							format = relatorioVO.getFORMATO().charAt(0);
						}
					}
					rep.setFormat(format);
					// When storing, isElectron takes precedence over useVirtualization; electron
					// entries also switch off lazy image parameters.
					if (isElectron) {
						rep.setDesactiveLazyParamOfImages(true);
						reports.put("" + nuRfe + VIRTUAL_REPORT + JASPER, rep);
					} else if (useVirtualization) {
						reports.put(nuRfe + VIRTUAL_REPORT, rep);
					} else {
						reports.put(nuRfe, rep);
					}
				}
			} else {
				Collection<APPDTO> relatorios = null;
				if (useVirtualization) {
					if (isElectron) {
						rep = reports.get("" + nuApp + VIRTUAL_REPORT + JASPER);
					} else {
						rep = reports.get(nuApp + VIRTUAL_REPORT);
					}
				} else {
					rep = reports.get(nuApp);
				}
				if (rep != null) {
					rep.setNuApp(nuApp);
				}

				// The app store is queried before the cache decision, so an unknown app fails even
				// when a Report for it is cached.
				relatorios = ArmazenamentoAPP.getAppByID(nuApp);
				if (relatorios.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01211",
							new ReportException("Não foi possível encontrar o relatório."));
				}

				if (rep == null) {
					Collection<byte[]> arquivos = new ArrayList<>();
					relatorios = ArmazenamentoAPP.getAppByID(nuApp);
					Iterator<APPDTO> itr = relatorios.iterator();

					while (itr.hasNext()) {
						APPDTO app = itr.next();
						byte[] conteudo = app.getConfig();
						try {
							// Only entries whose name contains .jrxml are used; their config bytes
							// are read as UTF-8, decrypted and re-encoded as UTF-8, and any
							// failure here, decryption included, is reported as CORE_E07410.
							if (app.getNomeArq().contains(".jrxml")) {
								String data = new String(conteudo, "UTF-8");

								String decripted = this.decrypt(data);

								arquivos.add(decripted.getBytes("UTF-8"));
							}
						} catch (Exception e) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07410",
									new ReportException(
											"Foi realizado alterações no campo da tabela que contém os dados do aplicativo e essa ação comprometeu o seu devido funcionamento."));
						}
					}

					// Fires when no app entry had a .jrxml name.
					if (arquivos.isEmpty()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01212",
								new ReportException("Não há nenhum arquivo cadastrado para o relatório."));
					}

					// Without a type override the key "AP" is looked up; since the constructor
					// registers only CC, CE and BL, no listener results unless the caller passes
					// one of those codes.
					Class<? extends LifeCycleListener> lifeCycleClass = lifeCycleListeners
							.get(tipoRelatorio != null ? tipoRelatorio : "AP");
					LifeCycleListener listener = lifeCycleClass != null ? lifeCycleClass.newInstance() : null;
					rep = Report.load(arquivos, listener);
					rep.setNuApp(nuApp);
					// App reports have no stored change timestamp, so the load time is used; a
					// cached app Report is rebuilt only once its entry is gone, and the format is
					// fixed to 'P'.
					rep.setDhAlter(new Timestamp(System.currentTimeMillis()));
					char format = ' ';
					format = 'P';
					rep.setFormat(format);
					if (isElectron) {
						rep.setDesactiveLazyParamOfImages(true);
						reports.put("" + nuApp + VIRTUAL_REPORT + JASPER, rep);
					} else if (useVirtualization) {
						reports.put(nuApp + VIRTUAL_REPORT, rep);
					} else {
						reports.put(nuApp, rep);
					}
				}
			}

		} catch (Exception e) {
			// Every exception, including the SKError ones raised above, is handed to
			// ReportException.throwMe.
			ReportException.throwMe(e);
		}
		return rep;
	}

	/**
	 * Returns at once when ASDXFev.isOn() is false. Otherwise it asks the report-type ASDXFev,
	 * built from the wrapper's script domain, whether the report number string passes. A lookup
	 * error becomes CORE_E07883 and a refusal becomes CORE_E07884; the wrapper is closed by
	 * try-with-resources.
	 */
	private void checkAuthorization(BigDecimal nuRfe) {
		if (!ASDXFev.isOn()) {
			return;
		}
		boolean valid = true;
		try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) {
			jdbc.openSession();
			ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.report, jdbc.buildScriptDomain());
			valid = auth.is(nuRfe.toString());
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07883", new SafeException(e));
		}
		if (!valid) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07884", new SafeException(
					"Esse relatório possui elementos de banco de dados, portanto precisa ser autorizado."));
		}
	}

	/**
	 * Drops the plain and virtualized entries for the number; the electron key ending in 'J' stays
	 * cached.
	 */
	public synchronized void removeReport(BigDecimal codReport) {
		reports.remove(codReport);
		reports.remove(codReport + VIRTUAL_REPORT);
	}

	/**
	 * Delegates to CipherUtils.decript; because the method is synchronized, decryption holds the
	 * manager lock.
	 */
	public synchronized String decrypt(String encripted) throws Exception {
		String decripted = CipherUtils.decript(encripted);
		return decripted;
	}

}
