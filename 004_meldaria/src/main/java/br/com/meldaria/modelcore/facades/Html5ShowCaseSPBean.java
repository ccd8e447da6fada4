/*
 * Serves load, save and remove requests for records of one entity through the DWF entity facade,
 * with each request parsed from the JSON body. Every method opens a JapeSession and closes its
 * handle in finally, even when the work fails. Failures are rethrown through
 * MGEModelException.throwMe. Each VO returned by load or save gets a transient CAMPOADD property
 * holding a random number as text.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.DatasetUtils.DatasetInfo;
import br.com.meldaria.modelcore.util.DatasetUtils.LoadRecordsRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.Record;
import br.com.meldaria.modelcore.util.DatasetUtils.RemoveRecordRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.SaveRequest;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

public class Html5ShowCaseSPBean extends BaseSPBean implements SessionBean {

	public void load(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			LoadRecordsRequest request = new Gson().fromJson(ctx.getJsonRequestBody(), LoadRecordsRequest.class);
			// The finder comes entirely from the JSON request, so filters and entity are chosen by
			// the client.
			Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(request.buildFinder());

			for(DynamicVO vo : vos) {
				// Transient properties are enabled so CAMPOADD can be set next to the entity's own
				// fields.
				vo.setAceptTransientProperties(true);
				vo.setProperty("CAMPOADD", String.valueOf(Math.random()));
			}

			DatasetUtils.buildRefreshResponse(ctx, request, vos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Each record is an upsert: a record whose key finds an entity updates it, and any other
	 * record creates a new one from the entity's default values.
	 */
	public void save(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			SaveRequest request = (SaveRequest) SaveRequest.fromJson(SaveRequest.class, ctx.getJsonRequestBody());
			DatasetInfo dsInfo = request.buildDsInfo(dwfFacade);
			Collection<DynamicVO> savedVOs = new ArrayList<DynamicVO>();

			for (Record record : request.records) {
				EntityPrimaryKey key = record.buildEntityPK(dsInfo.entityDAO);
				PersistentLocalEntity entity = null;
				DynamicVO vo = null;
				// A null key or a FinderException leaves vo null, so a key that matches nothing is
				// treated as an insert rather than an error.
				if (key != null) {
					try {
						entity = dwfFacade.findEntityByPrimaryKey(request.entityName, key);
						vo = (DynamicVO) entity.getValueObject();
					} catch (FinderException e) {
					}
				}
				if (vo == null) {
					vo = (DynamicVO) dsInfo.entityDAO.getDefaultValueObjectInstance();
				}

				// Only the modified values are applied, on top of the stored values or the
				// defaults.
				Map<String, Object> values = record.buildModifiedValues(dsInfo);
				record.populateVO(vo, values);

				if (entity != null) {
					entity.setValueObject((EntityVO) vo);
				} else {
					dwfFacade.createEntity(request.entityName, (EntityVO) vo);
				}
				// CAMPOADD is set after the entity is updated or created.
				vo.setAceptTransientProperties(true);
				vo.setProperty("CAMPOADD", String.valueOf(Math.random()));
				savedVOs.add(vo);
			}
			DatasetUtils.buildSaveResponse(ctx, request, savedVOs);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void remove(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			RemoveRecordRequest request = new Gson().fromJson(ctx.getJsonRequestBody(), RemoveRecordRequest.class);
			DatasetInfo dsInfo = request.buildDsInfo(dwfFacade);
			// Records are removed one by one; a key that finds nothing throws and stops the loop
			// at that record.
			for(Map<String, String> pk : request.pks) {
				EntityPrimaryKey key = DatasetUtils.buildEntityPrimaryKey(pk, dsInfo.entityDAO);
				PersistentLocalEntity localEntity = dwfFacade.findEntityByPrimaryKey(request.entityName, key);
				localEntity.remove();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
