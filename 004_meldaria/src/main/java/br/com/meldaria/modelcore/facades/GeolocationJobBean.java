/*
 * Runs as a scheduled job that fills in missing latitude and longitude on partner, city, contact
 * and company records by querying the Google Maps Geocoding web service. onSchedule takes a
 * resource lock, checks a JVM-wide next-run time and a daily query counter kept as JSON in a
 * system parameter, then processes the four record types in a fixed order with shrinking row
 * limits. Each process method reads its candidate rows and builds address strings in one session,
 * closes it, geocodes each address through convertToLatLng, and writes the coordinates back in a
 * fresh session per record. convertToLatLng counts and persists every answered query. Two private
 * exceptions carry limit and connection failures back to onSchedule, which sets the next run time
 * from them.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ResourceLock.LockHandle;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public abstract class GeolocationJobBean implements SessionBean {

	/**
	 * Read once at class load from a system property. It only decides whether logInfo prints, and
	 * since it is public and not final it can be switched at runtime.
	 */
	public static boolean debugMode = Boolean.valueOf(System.getProperty("geolocation.debug.mode", "false"));
	/**
	 * Key under which onSchedule acquires its ResourceLock. The handle is released in the finally
	 * block of onSchedule on every path.
	 */
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.GeolocationJobBean";
	/**
	 * Used both to write and to parse startDate in the persisted status JSON. It keeps only
	 * minutes, so seconds are lost on each round trip.
	 */
	private static final SimpleDateFormat ddMMyyyy_HHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Both placeholders are filled by plain String.replace in convertToLatLng. The address is
	 * URL-encoded first and the API key is inserted as it is.
	 */
	private static final String GOOGLE_GEOCODING_SERVICE = "https://maps.googleapis.com/maps/api/geocode/json?address=${ADDRESS}&sensor=false&key=${CHAVEGOOGLEMAP}";
	/**
	 * Daily query budget. onSchedule stops scheduling work once the counter is at least this
	 * value, and convertToLatLng throws once the counter is above it.
	 */
	private static final int GOOGLE_GEOCODING_LIMIT = 2500;

	/**
	 * Row caps passed to setMaxResults for each record type. A run can reach at most 500 + 100 +
	 * 50 + 5 = 655 lookups, each preceded by a ten-second pause.
	 */
	private static final int HIGHT_PRIORITY = 500;
	private static final int MEDIUM_PRIORITY = 100;
	private static final int LOW_PRIORITY = 50;
	private static final int VERYLOW_PRIORITY = 5;

	private SessionContext ctx;

	/**
	 * Entry point for the scheduler. It decides whether this tick should run, keeps the 24-hour
	 * counter window current, processes all record types, and sets the next run time from how the
	 * pass ended.
	 */
	public void onSchedule() throws MGEModelException {

		LockHandle lockHandle = null;

		try {

			// Taken before the licence check so that every early return still passes through the
			// finally block that releases it.
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

			if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30718")) {
				return;
			}

			Timestamp now = new Timestamp(System.currentTimeMillis());
			GoogleGeocodingStatus geocodingStatus = null;
			GeolocationJobConfig jobConfig = GeolocationJobConfig.getInstance();

			try {

				// A run is skipped while a next run time is set and is not yet before now. A next
				// run time equal to now still counts as not due.
				if (jobConfig.nextJobExecution != null && !jobConfig.nextJobExecution.before(now)) {
					return;
				}

				geocodingStatus = loadGoogleGeocodingStatus();

				// The budget is used up. If the window began at most 1440 minutes (24 h) ago, the
				// next run moves to startDate + 24 h. For example, a window starting at 08:00 with
				// now at 20:00 gives 720 minutes, so the next run is 08:00 the following day. An
				// older window is reset instead.
				if (geocodingStatus.queryCount >= GOOGLE_GEOCODING_LIMIT) {
					long minutes = TimeUtils.getDifferenceInMinutes(now, geocodingStatus.startDate);
					if (minutes <= 1440) {
						Timestamp next = new Timestamp(TimeUtils.add(geocodingStatus.startDate.getTime(), 24, Calendar.HOUR_OF_DAY));
						jobConfig.setNextExecution(next);
						return;
					} else {
						resetGoogleGeocodingStatus(geocodingStatus);
					}
				} else {
					// The budget is not used up, but a window older than a day is replaced by a
					// fresh one starting now with a count of zero.
					long minutes = TimeUtils.getDifferenceInMinutes(now, geocodingStatus.startDate);
					if (minutes > 1440) {
						resetGoogleGeocodingStatus(geocodingStatus);
					}
				}

				processGeolocations(geocodingStatus);
				// Reached only when every record type finished without a limit or connection
				// exception. The next run is then counted from now.
				jobConfig.updateNextExecution();

			} catch (GoogleConnectionException gconn) {

				// A connection failure in any lookup ends the whole pass, including the record
				// types not yet reached. The job tries again after the normal interval.
				gconn.printStackTrace();
				logError("Oops! Ocorreu um erro ao tentar conectar no Google Geolocation. ");
				jobConfig.updateNextExecution();

			} catch (GoogleQueryLimitException limit) {

				// The counter is forced to the limit and saved, so the budget check at the top of
				// the next run holds the job until startDate + 24 h.
				logError("Oops! Acabamos de exceder o limite de consultas do Google Maps Geocoding. Voltaremos a processar em 24 horas.");
				// The status is loaded before any lookup, so this is only null if the exception
				// escaped before loading.
				if (geocodingStatus != null) {
					geocodingStatus.queryCount = GOOGLE_GEOCODING_LIMIT;
					updateGoogleGeocodingStatus(geocodingStatus);

					Timestamp next = new Timestamp(TimeUtils.add(geocodingStatus.startDate.getTime(), 24, Calendar.HOUR_OF_DAY));
					jobConfig.setNextExecution(next);
				}
			}

		} catch (Throwable e) {
			// Any other failure is rethrown through MGEModelException. The next run time is left
			// unchanged on this path, so the next due tick tries again.
			MGEModelException.throwMe(e);
		} finally {

			if (lockHandle != null)
				lockHandle.release();

		}

	}

	/**
	 * Starts from a default window (now, zero queries) and overwrites it with the persisted JSON
	 * when present. Gson maps JSON numbers in a Map<String, Object> to Double, which is why
	 * queryCount is normally read through the Double branch.
	 */
	private GoogleGeocodingStatus loadGoogleGeocodingStatus() throws Exception {

		GoogleGeocodingStatus geocodingStatus = new GoogleGeocodingStatus();
		geocodingStatus.startDate = TimeUtils.getNow();

		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			String statusJson = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.status.uso.google.geocoding"));

			if (statusJson != null) {

				Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
				Gson gson = new Gson();

				Map<String, Object> status = (Map<String, Object>) gson.fromJson(statusJson, mapType);
				if (status != null) {
					String strStatusDate = (String) status.get("startDate");
					if (strStatusDate != null) {
						// startDate is parsed before queryCount, so a ParseException here leaves
						// the count at its default of zero.
						geocodingStatus.startDate = new Timestamp(ddMMyyyy_HHmm.parse(strStatusDate).getTime());
					}
					if (status.get("queryCount") instanceof Double) {
						geocodingStatus.queryCount = ((Double) status.get("queryCount")).intValue();
					} else {
						geocodingStatus.queryCount = (Integer) status.get("queryCount");
					}
				}

			}

		} catch (JsonParseException e) {
			// StatusJson not correctly parsed
		} catch (ParseException e) {
			// Start date problems
		} finally {
			// Closed on every path, including the swallowed JSON and date parse errors. In those
			// cases the default or partly filled status is returned.
			JapeSession.close(hnd);
		}

		return geocodingStatus;

	}

	/**
	 * Opens a new window starting now with zero queries and persists it straight away.
	 */
	private void resetGoogleGeocodingStatus(GoogleGeocodingStatus geocodingStatus) throws Exception {

		geocodingStatus.startDate = TimeUtils.getNow();
		geocodingStatus.queryCount = 0;

		updateGoogleGeocodingStatus(geocodingStatus);

	}

	/**
	 * Serializes the status as a map with startDate in dd/MM/yyyy HH:mm form and the integer
	 * queryCount. The JSON is saved in its own session and transaction, so each increment is
	 * stored even if a later record write fails.
	 */
	private void updateGoogleGeocodingStatus(final GoogleGeocodingStatus geocodingStatus) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					Map<String, Object> map = new HashMap<>();
					map.put("startDate", ddMMyyyy_HHmm.format(geocodingStatus.startDate));
					map.put("queryCount", geocodingStatus.queryCount);

					Gson gson = new Gson();
					String statusJson = gson.toJson(map);
					MGECoreParameter.saveParameter("GOOGLEGEOCODING", "TEXTO", statusJson, "T", "Status de uso diário do Google Maps Geocoding");

				}
			});

		} finally {

			JapeSession.close(hnd);

		}

	}

	/**
	 * Runs the record types in this order with these caps. If the budget or the connection fails
	 * partway through, the types later in the list wait for a later run.
	 */
	private void processGeolocations(GoogleGeocodingStatus geocodingStatus) throws Exception {

		processParceiroGeolocation(geocodingStatus, HIGHT_PRIORITY);
		processCidadeGeolocation(geocodingStatus, MEDIUM_PRIORITY);
		processContatoParceiroGeolocation(geocodingStatus, LOW_PRIORITY);
		processEmpresaGeolocation(geocodingStatus, VERYLOW_PRIORITY);

	}

	/**
	 * Works in two phases. A read session collects addresses keyed by CODPARC and is closed before
	 * any HTTP call, so no session stays open during the ten-second waits. Each address is then
	 * geocoded and saved in its own session.
	 */
	private void processParceiroGeolocation(GoogleGeocodingStatus geocodingStatus, int limit) throws Exception {

		SessionHandle hnd1 = null;
		Map<BigDecimal, String> enderecosPorParceiro = new HashMap<BigDecimal, String>();

		try {

			hnd1 = JapeSession.open();
			hnd1.setReuseJDBCConnection(false);
			hnd1.setPriorityLevel(JapeSession.LOW_PRIORITY);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Selects rows with positive codes, a city, state and country present, and at least
			// one coordinate missing. A row drops out of later runs once both coordinates are
			// saved.
			StringBuffer where = new StringBuffer();
			where.append(" this.CODPARC > 0 AND ");
			where.append(" this.CODCID > 0 AND ");
			where.append(" this.CODEND > 0 AND ");
			where.append(" Cidade->NOMECID IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->UF IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->Pais->DESCRICAO IS NOT NULL AND ");
			where.append(" (this.LATITUDE IS NULL OR this.LONGITUDE IS NULL) ");

			FinderWrapper finderParceiro = new FinderWrapper("Parceiro", where.toString(), new Object[0]);
			finderParceiro.setMaxResults(limit);

			Collection<DynamicVO> parceiroList = dwfEntityFacade.findByDynamicFinderAsVO(finderParceiro);

			for (DynamicVO parceiroVO : parceiroList) {

				StringBuffer searchAddress = new StringBuffer();

				String tipo = parceiroVO.asString("Endereco.TIPO");
				String endereco = parceiroVO.asString("Endereco.NOMEEND");
				String nro = parceiroVO.asString("NUMEND");
				String cidade = parceiroVO.asString("Cidade.NOMECID");
				String uf = parceiroVO.asString("Cidade.UnidadeFederativa.UF");
				String pais = parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO");

				// Builds e.g. "Rua Central, 10 - Springfield, SP, Brasil" from type "Rua", street
				// "Central", number "10", city "Springfield", UF "SP" and country "Brasil".
				// Without a street name, the number is dropped but the type is still prepended.
				if (tipo != null) {
					searchAddress.append(tipo).append(" ");
				}

				if (endereco != null) {
					searchAddress.append(endereco).append(", ");
					if (nro != null) {
						searchAddress.append(nro).append(" - ");
					}
				}

				searchAddress.append(cidade).append(", ");
				searchAddress.append(uf).append(", ");
				searchAddress.append(pais);

				enderecosPorParceiro.put(parceiroVO.asBigDecimal("CODPARC"), searchAddress.toString());

			}

		} finally {

			JapeSession.close(hnd1);

		}

		// HashMap iteration order is unspecified, so lookups within a type do not follow the order
		// of the query results.
		for (Entry<BigDecimal, String> entry : enderecosPorParceiro.entrySet()) {

			String searchAddress = entry.getValue();
			BigDecimal codParc = entry.getKey();

			logInfo("Processando PARCEIRO " + codParc + ", procurando por [" + searchAddress + "]");

			// Limit and connection exceptions thrown here sit outside the try below. They end this
			// method and reach onSchedule.
			Map<String, Object> latLng = convertToLatLng(searchAddress, geocodingStatus);

			// null means no API key or no usable location. The row is left as it is and can be
			// selected again on a later run.
			if (latLng != null) {

				logInfo("Código de geolocalização processado [" + latLng.get("lat") + "," + latLng.get("lng") + "], atualizando PARCEIRO " + codParc + "...");

				SessionHandle hnd2 = null;

				try {

					hnd2 = JapeSession.open();
					hnd2.setReuseJDBCConnection(false);
					hnd2.setPriorityLevel(JapeSession.LOW_PRIORITY);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					// The entity is fetched again by primary key in the write session, because the
					// value objects from the read phase belong to the closed session.
					PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });
					DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();

					// Coordinates are stored as text. A Gson Double gives e.g. "-23.55", and a
					// non-OK status gives the "0" strings built in convertToLatLng.
					parceiroVO.setProperty("LATITUDE", String.valueOf(latLng.get("lat")));
					parceiroVO.setProperty("LONGITUDE", String.valueOf(latLng.get("lng")));

					hnd2.execWithTX(new TXBlock() {

						@Override
						public void doWithTx() throws Exception {

							// Both flags are set on the session inside the transaction before the
							// save, so they affect only this partner update.
							JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
							JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarRegiaoAnalitica", Boolean.FALSE);

							JdbcWrapper jdbc = null;

							try {

								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();

								// The procedure is called with "S" before the save and with "N" in
								// finally, on the same JDBC session, so it is reset even when the
								// save throws.
								setStpAtualizando(jdbc, "S");

								parceiroEntity.setValueObject((EntityVO) parceiroVO);

							} finally {

								setStpAtualizando(jdbc, "N");

								JdbcWrapper.closeSession(jdbc);
							}

						}
					});

				} catch (Exception e) {

					// A failure on one record is logged and swallowed so the remaining partners
					// are still processed.
					logError("Erro ao processar geolocalização do Parceiro " + codParc + "...");
					e.printStackTrace();

				} finally {

					JapeSession.close(hnd2);

				}

			}

		}

	}

	/**
	 * Same two-phase pattern as the partner method, keyed by CODEMP. It has no CODPARC filter, and
	 * the save runs with no session flags or procedure call.
	 */
	private void processEmpresaGeolocation(GoogleGeocodingStatus geocodingStatus, int limit) throws Exception {

		SessionHandle hnd1 = null;
		Map<BigDecimal, String> enderecosPorEmpresa = new HashMap<BigDecimal, String>();

		try {

			hnd1 = JapeSession.open();
			hnd1.setReuseJDBCConnection(false);
			hnd1.setPriorityLevel(JapeSession.LOW_PRIORITY);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			StringBuffer where = new StringBuffer();
			where.append(" this.CODCID > 0 AND ");
			where.append(" this.CODEND > 0 AND ");
			where.append(" Cidade->NOMECID IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->UF IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->Pais->DESCRICAO IS NOT NULL AND ");
			where.append(" (this.LATITUDE IS NULL OR this.LONGITUDE IS NULL) ");

			FinderWrapper finderEmpresa = new FinderWrapper("Empresa", where.toString(), new Object[0]);
			finderEmpresa.setMaxResults(limit);

			Collection<DynamicVO> empresaList = dwfEntityFacade.findByDynamicFinderAsVO(finderEmpresa);

			for (DynamicVO empresaVO : empresaList) {

				StringBuffer searchAddress = new StringBuffer();

				String tipo = empresaVO.asString("Endereco.TIPO");
				String endereco = empresaVO.asString("Endereco.NOMEEND");
				String nro = empresaVO.asString("NUMEND");
				String cidade = empresaVO.asString("Cidade.NOMECID");
				String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
				String pais = empresaVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO");

				if (tipo != null) {
					searchAddress.append(tipo).append(" ");
				}

				// Same address rule as for partners. The street number is used only when a street
				// name exists.
				if (endereco != null) {
					searchAddress.append(endereco).append(", ");
					if (nro != null) {
						searchAddress.append(nro).append(" - ");
					}
				}

				searchAddress.append(cidade).append(", ");
				searchAddress.append(uf).append(", ");
				searchAddress.append(pais);

				enderecosPorEmpresa.put(empresaVO.asBigDecimal("CODEMP"), searchAddress.toString());

			}

		} finally {

			JapeSession.close(hnd1);

		}

		// A lookup exception here stops only the company pass and any pass after it, but this is
		// the last type in processGeolocations.
		for (Entry<BigDecimal, String> entry : enderecosPorEmpresa.entrySet()) {

			String searchAddress = entry.getValue();
			BigDecimal codEmp = entry.getKey();

			logInfo("Processando EMPRESA " + codEmp + ", procurando por [" + searchAddress + "]");

			Map<String, Object> latLng = convertToLatLng(searchAddress, geocodingStatus);

			if (latLng != null) {

				logInfo("Código de geolocalização processado [" + latLng.get("lat") + "," + latLng.get("lng") + "], atualizando EMPRESA " + codEmp + "...");

				SessionHandle hnd2 = null;

				try {

					hnd2 = JapeSession.open();
					hnd2.setReuseJDBCConnection(false);
					hnd2.setPriorityLevel(JapeSession.LOW_PRIORITY);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					PersistentLocalEntity empresaEntity = dwfEntityFacade.findEntityByPrimaryKey("Empresa", new Object[] { codEmp });
					DynamicVO empresaVO = (DynamicVO) empresaEntity.getValueObject();

					empresaVO.setProperty("LATITUDE", String.valueOf(latLng.get("lat")));
					empresaVO.setProperty("LONGITUDE", String.valueOf(latLng.get("lng")));

					hnd2.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							empresaEntity.setValueObject((EntityVO) empresaVO);
						}
					});

				} catch (Exception e) {

					// Per-record failures are logged and skipped so one bad company does not stop
					// the loop.
					logError("Erro ao processar geolocalização da Empresa " + codEmp + "...");
					e.printStackTrace();

				} finally {

					JapeSession.close(hnd2);

				}

			}

		}

	}

	/**
	 * Same two-phase pattern for contacts. Their composite key is packed into a
	 * "CODPARC,CODCONTATO" string so it can serve as a single HashMap key.
	 */
	private void processContatoParceiroGeolocation(GoogleGeocodingStatus geocodingStatus, int limit) throws Exception {

		SessionHandle hnd1 = null;
		Map<String, String> enderecosPorContatoParceiro = new HashMap<String, String>();

		try {

			hnd1 = JapeSession.open();
			hnd1.setReuseJDBCConnection(false);
			hnd1.setPriorityLevel(JapeSession.LOW_PRIORITY);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			StringBuffer where = new StringBuffer();
			where.append(" this.CODPARC > 0 AND ");
			where.append(" this.CODCID > 0 AND ");
			where.append(" this.CODEND > 0 AND ");
			where.append(" Cidade->NOMECID IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->UF IS NOT NULL AND ");
			where.append(" Cidade->UnidadeFederativa->Pais->DESCRICAO IS NOT NULL AND ");
			where.append(" (this.LATITUDE IS NULL OR this.LONGITUDE IS NULL) ");

			FinderWrapper finderContato = new FinderWrapper("Contato", where.toString(), new Object[0]);
			finderContato.setMaxResults(limit);

			Collection<DynamicVO> contatoList = dwfEntityFacade.findByDynamicFinderAsVO(finderContato);

			for (DynamicVO contatoVO : contatoList) {

				StringBuffer searchAddress = new StringBuffer();

				String tipo = contatoVO.asString("Endereco.TIPO");
				String endereco = contatoVO.asString("Endereco.NOMEEND");
				String nro = contatoVO.asString("NUMEND");
				String cidade = contatoVO.asString("Cidade.NOMECID");
				String uf = contatoVO.asString("Cidade.UnidadeFederativa.UF");
				String pais = contatoVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO");

				if (tipo != null) {
					searchAddress.append(tipo).append(" ");
				}

				if (endereco != null) {
					searchAddress.append(endereco).append(", ");
					if (nro != null) {
						searchAddress.append(nro).append(" - ");
					}
				}

				searchAddress.append(cidade).append(", ");
				searchAddress.append(uf).append(", ");
				searchAddress.append(pais);

				// E.g. partner 12 with contact 3 gives the key "12,3", which is split back into
				// both BigDecimals for findEntityByPrimaryKey.
				StringBuffer pk = new StringBuffer();
				pk.append(contatoVO.asBigDecimal("CODPARC")).append(",");
				pk.append(contatoVO.asBigDecimal("CODCONTATO"));

				enderecosPorContatoParceiro.put(pk.toString(), searchAddress.toString());

			}

		} finally {

			JapeSession.close(hnd1);

		}

		for (Entry<String, String> entry : enderecosPorContatoParceiro.entrySet()) {

			String searchAddress = entry.getValue();

			String pk = entry.getKey();
			// Index 0 is the partner code and index 1 the contact code, matching the order
			// appended above.
			String[] pkList = pk.split(",");
			BigDecimal codParc = new BigDecimal(pkList[0]);
			BigDecimal codContato = new BigDecimal(pkList[1]);

			logInfo("Processando CONTATO " + pk + ", procurando por [" + searchAddress + "]");

			Map<String, Object> latLng = convertToLatLng(searchAddress, geocodingStatus);

			if (latLng != null) {

				logInfo("Código de geolocalização processado [" + latLng.get("lat") + "," + latLng.get("lng") + "], atualizando CONTATO " + pk + "...");

				SessionHandle hnd2 = null;

				try {

					hnd2 = JapeSession.open();
					hnd2.setReuseJDBCConnection(false);
					hnd2.setPriorityLevel(JapeSession.LOW_PRIORITY);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					// The key array order must match the order of the Contato primary key fields
					// expected by the facade.
					PersistentLocalEntity contatoEntity = dwfEntityFacade.findEntityByPrimaryKey("Contato", new Object[] { codParc,
							codContato });
					DynamicVO contatoVO = (DynamicVO) contatoEntity.getValueObject();

					contatoVO.setProperty("LATITUDE", String.valueOf(latLng.get("lat")));
					contatoVO.setProperty("LONGITUDE", String.valueOf(latLng.get("lng")));

					hnd2.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							contatoEntity.setValueObject((EntityVO) contatoVO);
						}
					});

				} catch (Exception e) {

					// The log shows the packed key, e.g. "12,3".
					logError("Erro ao processar geolocalização do Contato " + pk + "...");
					e.printStackTrace();

				} finally {

					JapeSession.close(hnd2);

				}

			}

		}

	}

	/**
	 * Same two-phase pattern for cities. The search string is only city, UF and country, e.g.
	 * "Springfield, SP, Brasil", with no street part.
	 */
	private void processCidadeGeolocation(GoogleGeocodingStatus geocodingStatus, int limit) throws Exception {

		SessionHandle hnd1 = null;
		Map<BigDecimal, String> enderecosPorCidade = new HashMap<BigDecimal, String>();

		try {

			hnd1 = JapeSession.open();
			hnd1.setReuseJDBCConnection(false);
			hnd1.setPriorityLevel(JapeSession.LOW_PRIORITY);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// No address join is needed here, because the state and country are reached through
			// UnidadeFederativa from the city itself.
			StringBuffer where = new StringBuffer();
			where.append(" this.CODCID > 0 AND ");
			where.append(" this.NOMECID IS NOT NULL AND ");
			where.append(" UnidadeFederativa->UF IS NOT NULL AND ");
			where.append(" UnidadeFederativa->Pais->DESCRICAO IS NOT NULL AND ");
			where.append(" (this.LATITUDE IS NULL OR this.LONGITUDE IS NULL) ");

			FinderWrapper finderCidade = new FinderWrapper("Cidade", where.toString(), new Object[0]);
			finderCidade.setMaxResults(limit);

			Collection<DynamicVO> cidadeList = dwfEntityFacade.findByDynamicFinderAsVO(finderCidade);

			for (DynamicVO cidadeVO : cidadeList) {

				StringBuffer searchAddress = new StringBuffer();

				String cidade = cidadeVO.asString("NOMECID");
				String uf = cidadeVO.asString("UnidadeFederativa.UF");
				String pais = cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO");

				searchAddress.append(cidade).append(", ");
				searchAddress.append(uf).append(", ");
				searchAddress.append(pais);

				enderecosPorCidade.put(cidadeVO.asBigDecimal("CODCID"), searchAddress.toString());

			}

		} finally {

			JapeSession.close(hnd1);

		}

		// Each city costs one query from the shared daily budget, like every other record type.
		for (Entry<BigDecimal, String> entry : enderecosPorCidade.entrySet()) {

			String searchAddress = entry.getValue();
			BigDecimal codCidade = entry.getKey();

			logInfo("Processando CIDADE " + codCidade + ", procurando por [" + searchAddress + "]");

			Map<String, Object> latLng = convertToLatLng(searchAddress, geocodingStatus);

			if (latLng != null) {

				logInfo("Código de geolocalização processado [" + latLng.get("lat") + "," + latLng.get("lng") + "], atualizando CIDADE " + codCidade + "...");

				SessionHandle hnd2 = null;

				try {

					hnd2 = JapeSession.open();
					hnd2.setReuseJDBCConnection(false);
					hnd2.setPriorityLevel(JapeSession.LOW_PRIORITY);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					PersistentLocalEntity cidadeEntity = dwfEntityFacade.findEntityByPrimaryKey("Cidade", new Object[] { codCidade });
					DynamicVO cidadeVO = (DynamicVO) cidadeEntity.getValueObject();

					cidadeVO.setProperty("LATITUDE", String.valueOf(latLng.get("lat")));
					cidadeVO.setProperty("LONGITUDE", String.valueOf(latLng.get("lng")));

					hnd2.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							cidadeEntity.setValueObject((EntityVO) cidadeVO);
						}
					});

				} catch (Exception e) {

					// Per-city failures are logged and skipped, and the loop continues with the
					// next city.
					logError("Erro ao processar geolocalização da Cidade " + codCidade + "...");
					e.printStackTrace();

				} finally {

					JapeSession.close(hnd2);

				}

			}

		}

	}

	/**
	 * Returns a map with "lat" and "lng", or null. Up to three HTTP requests are made. Every
	 * answered request other than OVER_QUERY_LIMIT ends the loop, bumps the persisted counter and
	 * returns.
	 */
	private Map<String, Object> convertToLatLng(String address, GoogleGeocodingStatus geocodingStatus) throws Exception {

		// Guards the daily budget before any waiting or network use. It throws the same limit
		// exception that onSchedule catches.
		if (geocodingStatus.queryCount > GOOGLE_GEOCODING_LIMIT) {
			throw (GoogleQueryLimitException) SKError.registry(TSLevel.ERROR, "CORE_E03061", new GoogleQueryLimitException());
		}

		logInfo("Dando um tempo para o Google Geocoding...");
		// The pause comes before the API key check, so even calls that return null for a missing
		// key take ten seconds.
		Thread.sleep(10000);

		int attempts = 0;
		boolean success = false;
		// Read on every call, so a key entered while the job is running takes effect on the next
		// lookup.
		String apiKey = MGECoreParameter.getParameterAsString("mge.chave.libera.mapa.google.gwt");

		if (StringUtils.getEmptyAsNull(apiKey) == null) {
			logError("O parâmetro CHAVEGOOGLEMAP deve ser preenchido com uma API KEY do GOOGLE válida para processamento da Geolocalização.");
			return null;
		}

		String serviceLink = GOOGLE_GEOCODING_SERVICE.replace("${ADDRESS}", URLEncoder.encode(address, "UTF-8")).replace("${CHAVEGOOGLEMAP}",
				apiKey);

		HttpClient httpclient = new HttpClient();
		HttpMethod method = new GetMethod(serviceLink);

		try {

			// Both the connect and read timeouts are 30 seconds. A timeout surfaces as the
			// connection exception below.
			httpclient.getParams().setParameter("http.connection.timeout", 30 * 1000);
			httpclient.getParams().setParameter("http.socket.timeout", 30 * 1000);

			// attempts counts executed requests. The same GetMethod is sent again on each retry.
			while (!success && attempts < 3) {

				try {
					httpclient.executeMethod(method);
					attempts++;
				} catch (Exception e) {
					// Any exception from the request, including a timeout, becomes
					// GoogleConnectionException. That ends the current pass in onSchedule.
					throw (GoogleConnectionException) SKError
							.registry(TSLevel.ERROR, "CORE_E03062", new GoogleConnectionException());
				}

				// A response other than 200 falls through to the next loop pass without a pause
				// and without touching the counter.
				if (method.getStatusCode() == HttpStatus.SC_OK) {

					StringWriter sw = new StringWriter();
					IOUtils.copy(method.getResponseBodyAsStream(), sw, "UTF-8");
					String respJson = sw.toString();

					Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
					Gson gson = new Gson();

					Map<String, Object> response = gson.fromJson(respJson, mapType);

					String status = (String) response.get("status");
					String errorMessage = (String) response.get("error_message");

					Map<String, Object> resultLocation = null;

					// Retried after two seconds. This reply does not count against the persisted
					// counter.
					if ("OVER_QUERY_LIMIT".equalsIgnoreCase(status)) {

						Thread.sleep(2000);
						continue;
					} else {

						success = true;

						if ("OK".equalsIgnoreCase(status)) {

							// Takes the location of the first result only. Gson gives its lat and
							// lng as Doubles.
							if (response.get("results") != null && response.get("results") instanceof List) {
								List<Map<String, Object>> list = (List<Map<String, Object>>) response.get("results");
								if (list.size() > 0) {
									Map<String, Object> geometry = (Map<String, Object>) list.get(0).get("geometry");
									if (geometry.containsKey("location")) {
										resultLocation = (Map<String, Object>) geometry.get("location");
									}
								}
							}

						} else {
							// Any other status, such as an empty result or a denied request,
							// yields the strings "0"/"0". Once saved, these stop the row from
							// being selected again.
							Map<String, Object> latLngDefault = new HashMap<String, Object>();
							latLngDefault.put("lat", "0");
							latLngDefault.put("lng", "0");
							resultLocation = latLngDefault;
						}

						// Reached only with an OK status but no usable result or location. The
						// caller then receives null and leaves the row unchanged.
						if (resultLocation == null) {
							logError("Oops! Houve problemas ao processar o retorno do Google Maps Geocoding. Não encontramos o código de geolocalização.");
						}

						if ("REQUEST_DENIED".equalsIgnoreCase(status)) {
							String err = "";
							if (errorMessage != null) {
								err = "\nMensagem de Erro: " + errorMessage;
							}
							logError("Oops! Houve um problema ao processar a Geolocalização através do Google Maps Geocoding." + err);
						}

						// Counted and persisted before returning, so the stored total includes
						// this query even if the record save fails afterwards.
						geocodingStatus.queryCount++;
						updateGoogleGeocodingStatus(geocodingStatus);

						return resultLocation;

					}

				}

			}

			// Three requests went by without a final answer, either because of OVER_QUERY_LIMIT or
			// non-200 replies. This case is reported to onSchedule as the query limit.
			if (attempts == 3) {
				throw (GoogleQueryLimitException) SKError.registry(TSLevel.ERROR, "CORE_E03061", new GoogleQueryLimitException());
			}
		} catch (GoogleQueryLimitException limitException) {
			throw limitException;
		} finally {
			// Runs on every exit path, including returns from inside the loop and thrown
			// exceptions.
			method.releaseConnection();
		}

		return null;

	}

	/**
	 * Runs the STP_SET_ATUALIZANDO procedure through a JDBC call escape on the caller's open
	 * JdbcWrapper session, binding the given flag as its single argument.
	 */
	private void setStpAtualizando(JdbcWrapper jdbc, String vlrAtualizando) throws SQLException {

		String nomeProc = "STP_SET_ATUALIZANDO";

		CallableStatement call = jdbc.getConnection().prepareCall("{call " + nomeProc + "(?)}");

		call.setString(1, vlrAtualizando);

		call.execute();
		call.close();

	}

	/**
	 * Always printed to standard output, whatever the value of debugMode.
	 */
	private void logError(String message) {
		System.out.println("[ERROR GeolocationJobBean] " + message);
	}

	/**
	 * Printed only when debugMode is true. That includes the per-record progress messages.
	 */
	private void logInfo(String message) {
		if (debugMode) {
			System.out.println("[INFO GeolocationJobBean] " + message);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Working copy of the persisted daily window. One instance per onSchedule run is passed by
	 * reference, so increments made in convertToLatLng are visible to onSchedule's limit handler.
	 */
	public static class GoogleGeocodingStatus {
		Timestamp startDate;
		int queryCount;
	}

	/**
	 * Thrown when the daily budget is spent or three requests go by without a final answer.
	 * onSchedule catches it to delay the job until the window ends.
	 */
	private static class GoogleQueryLimitException extends Exception {

	}

	/**
	 * Thrown when the HTTP request itself fails. onSchedule catches it to end the pass and try
	 * again after the normal interval.
	 */
	private static class GoogleConnectionException extends Exception {

	}

	/**
	 * Holds the next run time in a static instance, so it is shared by all bean instances in the
	 * JVM. It is not persisted and starts empty after a restart.
	 */
	private static class GeolocationJobConfig {
		private static int DEFAULT_MINUTES_INTERVAL = 5;
		private static GeolocationJobConfig instance;

		private Timestamp nextJobExecution;

		public static GeolocationJobConfig getInstance() {
			// Created lazily on first use. Later calls return the same object.
			if (instance == null) instance = new GeolocationJobConfig();
			return instance;
		}

		private synchronized void setNextExecution(Timestamp date) {
			this.nextJobExecution = date; 
		}

		/**
		 * Sets the next run to DEFAULT_MINUTES_INTERVAL after now, using TimeUtils.add with
		 * calendar field 12.
		 */
		private synchronized void updateNextExecution() {
			Timestamp now = TimeUtils.getNow();
			Timestamp next = new Timestamp(TimeUtils.add(now.getTime(), DEFAULT_MINUTES_INTERVAL, 12));
			setNextExecution(next);
		}

	}

}
