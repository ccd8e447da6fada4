/*
 * Guards and stamps Gadget records through their life cycle. Before insert, update and delete, it
 * checks dashboard licensing and signatures through DashboardDecriptUtils and DashboardUtil, and
 * it stamps CODUSU and DHALTER through resgistryModification. After an update that changes CONFIG,
 * it parses the XML again and brings each linked GadgetBiaInformacao row in line with it, removing
 * rows whose level, component or bia-info no longer exists. After a delete, it removes all linked
 * rows. A copy operation is detected through the JapeSession property is.copying.record.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class GadgetListener extends PersistenceEventAdapter{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// When the profile check passes and the record is a copy, a CONFIG that
		// DashboardDecriptUtils reports as signed blocks the duplication with CORE_E00402.
		if(ApplicationProfileManager.getInstance().isJivaW() && JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			String config = new String(vo.asClob("CONFIG"));
			if(DashboardDecriptUtils.dashboardAssinadoJW(config)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00402", new Exception("Proibido duplicar este componente pois possui assinatura especial da Jiva"));
			}
		}
		
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			// A copy takes HTML5 from the source record, whose NUGDG primary key the session
			// exposes as copied.record.pk.field:NUGDG.
			DynamicVO oldVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Gadget", new Object[]{JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUGDG")});
			vo.setProperty("HTML5", oldVO.getProperty("HTML5"));
		}
		
		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);
		
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		// A new gadget starts unsigned, and CODUSUINC records the logged-in user as its creator.
		vo.setProperty("GDGASSINADO", "N");
		resgistryModification(vo);
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if(ApplicationProfileManager.getInstance().isJivaW()){
			ModifingFields modFields = event.getModifingFields();
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
		    // A null CONFIG becomes an empty string so that the signature check can still run.
		    String config = oldVO.asClob("CONFIG") != null ? new String(oldVO.asClob("CONFIG")) : "";
	
			// The signature is read from the stored old CONFIG, not the incoming one. A signed
			// gadget can still be saved as long as CONFIG is not among the modified fields, and
			// only unsigned gadgets go through the license check.
			if(DashboardDecriptUtils.dashboardAssinadoJW(config)){
				if(modFields.isModifing("CONFIG")){
					throw SKError.registry(TSLevel.ERROR, "CORE_E00403", new Exception("Proibido modificar este componente pois possui assinatura especial da Jiva"));
				}
			}else {
				DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);
			}
		}
		
		resgistryModification(vo);
		
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO gadgetVO = (DynamicVO)event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
	}
		
	@SuppressWarnings("rawtypes")
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
				
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		
		// Linked BIA info rows need syncing only when CONFIG changed.
		if (modFields.isModifing("CONFIG")) {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection<PersistentLocalEntity> infosBiaColl = dwfFacade.findByDynamicFinder(
					new FinderWrapper("GadgetBiaInformacao", "this.NUGDG = ?", new Object[] { vo.asBigDecimal("NUGDG") }));
			
			for (PersistentLocalEntity infoBiaEntity : infosBiaColl) {

				String config = vo.asClob("CONFIG") != null ? new String(vo.asClob("CONFIG")) : null;

				// An emptied CONFIG leaves nothing to match, so every linked row is removed.
				if (config == null) {
					infoBiaEntity.remove();
					continue;
				}

				final DynamicVO infoBiaVO = (DynamicVO) infoBiaEntity.getValueObject();
				final String idLvl = infoBiaVO.asString("IDLVL");

				if (config.indexOf("</container>") > -1) {
					// Container wrapper tags are stripped so that the inner element becomes the
					// parsed root. For example, <container id="1"><gadget>…</gadget></container>
					// parses as <gadget>.
					config = config.replaceAll("<\\s*container.*?>|</container>", "");
				}

				Element gadElem = XMLUtils.buildDocumentFromString(config).getRootElement();
				// The row's IDLVL must equal the id attribute of some level element anywhere in
				// the document; otherwise the row is removed.
				Element level = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//level", new XMLUtils.SimpleXPath.Filter() {
					public boolean accept(Element elem) {
						String id = XMLUtils.getAttributeAsString(elem, "id");
						return id != null && id.equals(idLvl);
					}
				});

				if (level == null) {
					infoBiaEntity.remove();
					continue;
				}

				String idCmp = infoBiaVO.asString("IDCMP");
				Element componenteElem = null;
				// IDCMP is matched only against the direct children of the matched level, and
				// children without an id attribute never match.
				for (Iterator ite = level.getChildren().iterator(); ite.hasNext();) {
					Element currElem = (Element) ite.next();
					String idCurrElem = currElem.getAttributeValue("id");
					if (idCmp.equals(idCurrElem)) {
						componenteElem = currElem;
						break;
					}
				}

				if (componenteElem == null) {
					infoBiaEntity.remove();
					continue;
				}

				final String idInfoBia = infoBiaVO.asString("IDINFOBIA");
				// The bia-info lookup searches the whole document, not just the matched component.
				Element biaInfoElem = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//bia-info", new XMLUtils.SimpleXPath.Filter() {
					public boolean accept(Element elem) {
						String currIdInfoBia = XMLUtils.getAttributeAsString(elem, "id");
						return currIdInfoBia != null && currIdInfoBia.equals(idInfoBia);
					}
				});

				if (biaInfoElem == null) {
					infoBiaEntity.remove();
					continue;
				}

				// campo-valor and descr-gbi are read as required children, while campo-agrup may
				// be absent.
				String currCampoValor = XMLUtils.getRequiredContentChildAsString(biaInfoElem, "campo-valor");
				String currCampoAgrup = XMLUtils.getContentChildAsString(biaInfoElem, "campo-agrup");
				String currDescrGbi = XMLUtils.getRequiredContentChildAsString(biaInfoElem, "descr-gbi");

				// A null campo-agrup does not count as a change by itself. If another field
				// differs, the row is saved with CAMPOAGRUP set to null.
				if (!currCampoValor.equals(infoBiaVO.asString("CAMPOVALOR"))
						|| (currCampoAgrup != null && !currCampoAgrup.equals(infoBiaVO.asString("CAMPOAGRUP")))
						|| !currDescrGbi.equals(infoBiaVO.asString("DESCRGBI"))) {
					infoBiaVO.setProperty("CAMPOVALOR", currCampoValor);
					infoBiaVO.setProperty("CAMPOAGRUP", currCampoAgrup);
					infoBiaVO.setProperty("DESCRGBI", currDescrGbi);
					infoBiaEntity.setValueObject((EntityVO) infoBiaVO);
				}
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The license check is called here with an extra true flag, unlike in insert and update.
		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo, true);
		
		resgistryModification(vo);
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO gadgetVO = (DynamicVO)event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// NUGDG is taken from the event's entity property and converted to BigDecimal through its
		// string form. Every GadgetBiaInformacao row with that NUGDG is then removed.
		Collection<PersistentLocalEntity> infosBiaColl = dwfFacade.findByDynamicFinder(new FinderWrapper("GadgetBiaInformacao", "this.NUGDG = ?", new Object[]{new BigDecimal(event.getEntityProperty("NUGDG").toString())}));
		for (PersistentLocalEntity infoBiaEntity : infosBiaColl) {
			infoBiaEntity.remove();
		}
		
	}
	
	/**
	 * Shared by beforeInsert, beforeUpdate and beforeDelete to stamp the logged-in user in CODUSU
	 * and the current time in DHALTER.
	 */
	private void resgistryModification(DynamicVO vo) throws PersistenceException{
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

}
