/*
 * Guards and maintains Gadget records through insert, update and delete as a persistence listener.
 * The before-hooks run the permission check and, under the isJivaW profile, refuse to copy a
 * signed dashboard or change a signed dashboard's CONFIG. They also validate the license and the
 * EVOCARD card, stamp the changing user and time through resgistryModification, and keep a
 * personalization entry for users who are not SUP. The after-hooks bring the dependent
 * GadgetBiaInformacao rows in line with the XML held in CONFIG, keep card access and grid
 * configuration in step, and raise BiaUtils' synchronize flag.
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectPKEnum;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.cranberry.project.ASDXFev;
import org.cranberry.project.UnsafeObjectsSearcher;
import org.jdom.Element;

public class GadgetListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		// Runs before anything else, so if it throws, no field on the VO has been set yet.
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();

		DynamicVO vo = (DynamicVO) event.getVo();

		if (ApplicationProfileManager.getInstance().isJivaW()) {
			// A copy is marked by the session property is.copying.record; under isJivaW, a copy
			// whose new CONFIG carries the signature is refused.
			if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
				String config = new String(vo.asClob("CONFIG"));
				if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00402",
							new Exception("Proibido duplicar este componente pois possui assinatura especial da Jiva"));
				}
			}
		}

		// On any copy, HTML5 comes from the source row, looked up by the NUGDG key the session
		// keeps under copied.record.pk.field:NUGDG, rather than from the incoming VO.
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			DynamicVO oldVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Gadget",
					new Object[] { JapeSession
							.getPropertyAsBigDecimal("copied.record.pk.field:NUGDG") });
			vo.setProperty("HTML5", oldVO.getProperty("HTML5"));
		}

		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);

		// CODUSUINC is set only on insert, while updates and deletes touch only CODUSU and
		// DHALTER; GDGASSINADO is forced to "N" on every insert, copies included, so a new row
		// never starts out marked as signed.
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("GDGASSINADO", "N");

		// The card is validated only when EVOCARD is non-empty, so a null or empty value skips the
		// check.
		String cartaoEvo = vo.asString("EVOCARD");
		if (StringUtils.isNotEmpty(cartaoEvo)) {
			DashboardUtil.getInstance().validarCartaoEvo(vo);
		}

		resgistryModification(vo);

		// Personalization runs only when verificarInstancia accepts the entity name, and only for
		// a logged-in user who is not SUP.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null && !authInfo.isSUP()) {

					// A user without an account-id login and with a null userCodParCtx is refused;
					// that message contains "meldaria ID", so the catch below turns it into
					// generateException instead of dropping it.
					if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
							&& PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07250",new Exception("É necessário logar com meldaria ID"));
					}

					// The entry is keyed by the field that PersonalizationObjectPKEnum.GADGET
					// names, titled with TITULO and stamped with the current time.
					PersonalizationManagementHelper.createPersonalization(vo
							.asBigDecimal(PersonalizationObjectPKEnum.GADGET.getDescription()).toString(),
							vo.asString("TITULO"), PersonalizationObjectTypeEnum.GADGET.getDescription(),
							TimeUtils.getNow());
				}
			} catch (Exception e) {
				// Only errors whose message contains "meldaria ID" are raised again. Any other
				// personalization failure is dropped, and the insert goes on.
				if(e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		PersonalizationManagementHelper.checkisIsSupAndCheckParam();

		DynamicVO vo = (DynamicVO) event.getVo();

		// The signature is read from the old CONFIG, with null treated as an empty string. A
		// signed gadget may change any field except CONFIG, while an unsigned one gets the license
		// check, which on update runs only under isJivaW.
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			ModifingFields modFields = event.getModifingFields();
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			String config = (oldVO.asClob("CONFIG") != null) ? new String(oldVO.asClob("CONFIG")) : "";
			if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
				if (modFields.isModifing("CONFIG")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00403",
							new Exception("Proibido modificar este componente pois possui assinatura especial da Jiva"));
				}
			} else {
				DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);
			}
		}

		String cartaoEvo = vo.asString("EVOCARD");
		if (StringUtils.isNotEmpty(cartaoEvo)) {
			DashboardUtil.getInstance().validarCartaoEvo(vo);
		}

		resgistryModification(vo);

		// The same flow as in beforeInsert, but it updates the existing entry and sets no time;
		// again only "meldaria ID" errors are raised.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null && !authInfo.isSUP()) {
					
					if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
							&& PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07251",new Exception("É necessário logar com meldaria ID"));
					}
					PersonalizationManagementHelper.updatePersonalization(vo
							.asBigDecimal(PersonalizationObjectPKEnum.GADGET.getDescription()).toString(),
							vo.asString("TITULO"), PersonalizationObjectTypeEnum.GADGET.getDescription());
				}
			} catch (Exception e) {
				if(e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}

		// When ASDXFev.isOn(), the id (NUGDG, or "0" if null) goes to processObject and then
		// isUnsafe; a flagged gadget is only logged, and the update goes on.
		if (ASDXFev.isOn()) {
			String id = vo.asBigDecimalOrZero("NUGDG").toString();
			UnsafeObjectsSearcher.getInstance().processObject(ASDXFev.TYPE.gadget, id);
			if (UnsafeObjectsSearcher.getInstance().isUnsafe(ASDXFev.TYPE.gadget, id)) {
				ACHelper.log("[CB-GDG]", "beforeUpdate", id);
			}
		}

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO gadgetVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// The session is opened on the event's JdbcWrapper before the card helper gets it.
		jdbc.openSession();

		String cartaoEvo = gadgetVO.asString("EVOCARD");
		if (StringUtils.isNotEmpty(cartaoEvo)) {
			DashboardUtil.getInstance().criarAcessoCartaoEvo(gadgetVO, jdbc);
		}

		// Every after-hook ends by setting this flag, whether the event was an insert, an update
		// or a delete.
		BiaUtils.updateShouldSynchronize(true);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		// Dependent rows are reconciled only when CONFIG changed; each row is kept, rewritten or
		// removed depending on whether its level, its component and its bia-info still exist in
		// the new XML.
		if (modFields.isModifing("CONFIG")) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Collection<PersistentLocalEntity> infosBiaColl = dwfFacade
					.findByDynamicFinder(new FinderWrapper("GadgetBiaInformacao", "this.NUGDG = ?",
							new Object[] { vo.asBigDecimal("NUGDG") }));
			Iterator it = infosBiaColl.iterator();

			while (it.hasNext()) {
				PersistentLocalEntity infoBiaEntity = (PersistentLocalEntity) it.next();

				// If CONFIG was cleared to null, every dependent row is removed.
				String config = (vo.asClob("CONFIG") != null) ? new String(vo.asClob("CONFIG")) : null;
				if (config == null) {
					infoBiaEntity.remove();
					continue;
				}

				DynamicVO infoBiaVO = (DynamicVO) infoBiaEntity.getValueObject();
				final String idLvl = infoBiaVO.asString("IDLVL");
				// Container tags are stripped so the gadget element becomes the root, e.g.
				// "<container a='1'><gadget>…</gadget></container>" parses as
				// "<gadget>…</gadget>"; this happens only when a closing tag is present.
				if (config.indexOf("</container>") > -1) {
					config = config.replaceAll("<\\s*container.*?>|</container>", "");
				}
				org.jdom.Element gadElem = XMLUtils.buildDocumentFromString(config).getRootElement();
				// Takes the first level anywhere in the tree whose id equals the row's IDLVL; if
				// there is none, the row is removed.
				org.jdom.Element level = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//level",
						new XMLUtils.SimpleXPath.Filter() {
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
				Element currElem = null;
				// Only the level's direct children are searched for an id equal to IDCMP, and the
				// first match is used.
				Iterator ite = level.getChildren().iterator();

				while (ite.hasNext()) {
					currElem = (Element) ite.next();
					String idCurrElem = currElem.getAttributeValue("id");
					if (idCmp.equals(idCurrElem)) {
						componenteElem = currElem;
						break;
					}
				}

				if (componenteElem == null) {
					infoBiaEntity.remove();
				} else {
					final String idInfoBia = infoBiaVO.asString("IDINFOBIA");
					// bia-info is searched across the whole document, not only inside the matched
					// component.
					Element biaInfoElem = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//bia-info",
							new XMLUtils.SimpleXPath.Filter() {
								public boolean accept(Element elem) {
									String currIdInfoBia = XMLUtils.getAttributeAsString(elem, "id");
									return currIdInfoBia != null && currIdInfoBia.equals(idInfoBia);
								}
							});

					if (biaInfoElem == null) {
						infoBiaEntity.remove();
					} else {
						// campo-valor and descr-gbi are required children, while campo-agrup may
						// be absent (null).
						String currCampoValor = XMLUtils.getRequiredContentChildAsString(biaInfoElem, "campo-valor");
						String currCampoAgrup = XMLUtils.getContentChildAsString(biaInfoElem, "campo-agrup");
						String currDescrGbi = XMLUtils.getRequiredContentChildAsString(biaInfoElem, "descr-gbi");

						// The row is written back only when a value differs. A missing campo-agrup
						// never counts as a difference by itself, but when another field differs,
						// CAMPOAGRUP is set to null.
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
		}

		// These three card and grid helpers run on every update, whether CONFIG changed or not.
		DashboardUtil.getInstance().excluirGridConfigTvCorporativa(vo, jdbc);

		DashboardUtil.getInstance().excluirGridConfigEvoCard(vo, jdbc);

		DashboardUtil.getInstance().atualizarAcessoCartaoEvo(vo, jdbc);

		BiaUtils.updateShouldSynchronize(true);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		// The license check runs with its flag set to true, and then the user and time are stamped
		// on the VO being deleted.
		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo, true);
		resgistryModification(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO gadgetVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Every GadgetBiaInformacao row for the deleted NUGDG is removed before card access is
		// cleared; the key is rebuilt as a BigDecimal from the event's entity property.
		Collection<PersistentLocalEntity> infosBiaColl = dwfFacade
				.findByDynamicFinder(new FinderWrapper("GadgetBiaInformacao", "this.NUGDG = ?",
						new Object[] { new BigDecimal(event.getEntityProperty("NUGDG").toString()) }));
		Iterator it = infosBiaColl.iterator();

		while (it.hasNext()) {
			PersistentLocalEntity infoBiaEntity = (PersistentLocalEntity) it.next();
			infoBiaEntity.remove();
		}

		DashboardUtil.getInstance().excluirAcessoCartaoEvo(gadgetVO, jdbc);

		BiaUtils.updateShouldSynchronize(true);

	}

	/**
	 * Shared by all three before-hooks: it sets CODUSU to the session's usuario_logado and DHALTER
	 * to the current system time.
	 */
	private void resgistryModification(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

}
