/*
 * Updates one filter inside a user's stored personalized filter configuration instead of replacing
 * the whole configuration. The posted JSON is read into a FilterItemConfig to get the filter id,
 * its active flag and the last parameter value. The code loads the stored ConfiguracaoRecurso row
 * for the resource key, type F and the logged-in user, parses its CONFIG XML and updates every
 * filter element with that id. The XML is then written back in a transaction. When the row, its
 * value object or its CONFIG is missing, nothing is written and the resource is still returned.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.filterbar.FilterItemConfig;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ResourcePersonalizedFilterRepository implements IResourceRepository {

	private static final String PREFIX = "cfg";

	private static final String AUTHORITHY = "personalizedFilter";

	@Override
	public boolean canResolve(ResourceURI uri) {
		// Claims URIs with scheme cfg and authority personalizedFilter, both compared ignoring
		// case.
		if (!StringUtils.safelyEqualsIgnoreCase(PREFIX, uri.getSchema())) {
			return false;
		}
		if (!StringUtils.safelyEqualsIgnoreCase(AUTHORITHY, uri.getAuthority())) {
			return false;
		}
		return true;
	}

	@Override
	public Resource save(final ResourceURI uri, final Resource resource) throws Exception {
		Gson gson = new Gson();
		FilterItemConfig filterItemConfig = gson.fromJson(resource.getResource(), FilterItemConfig.class);

		String id = filterItemConfig.getId();
		Object active = filterItemConfig.getProp("active");
		Object personalizedFilter = filterItemConfig.getProp("personalizedFilter");

		// the last parameter's value is the one persisted
		String lastValue = null;
		if (personalizedFilter != null) {
			JsonArray parameterJsonArray = ((JsonObject) personalizedFilter).getAsJsonArray("parameters");

			// Example: parameters [{lastValue: "10"}, {lastValue: "20"}] leave lastValue as "20";
			// without personalizedFilter it stays null.
			for (int i = 0; i < parameterJsonArray.size(); i++) {
				JsonObject parameterJsonObject = (JsonObject) parameterJsonArray.get(i);
				lastValue = parameterJsonObject.get("lastValue").getAsString();
			}
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// The key has its prefix stripped before it becomes the first part of the composite
			// primary key, followed by "F" and the user id.
			String resourceID = ResourceKeyUtils.stripPrefix(ResourceKeyUtils.getResourceKey(uri));

			BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { resourceID, "F", userID });

			if (entity != null) {

				DynamicVO configVO = (DynamicVO) entity.getValueObject();
				if (configVO != null) {

					char[] charConfig = (char[]) configVO.getProperty("CONFIG");
					if (charConfig != null) {

						InputSource input = new InputSource(new CharArrayReader(charConfig));
						SAXBuilder saxBuilder = new SAXBuilder();
						// Parsing is set to reject any document that contains a DOCTYPE
						// declaration.
						saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						Document resourceDocument = saxBuilder.build(input);

						Element filters = resourceDocument.getRootElement();
					
						List<Element> filterList = filters.getChildren("filter");
						if (filterList != null) {
							// Every filter with a matching id is updated, not just the first;
							// filters without an id attribute are skipped.
							for (Element filter : filterList) {
								Attribute idAttr = filter.getAttribute("id");
								if (idAttr != null) {
									if (idAttr.getValue().equals(id)) {
										filter.setAttribute("active", active.toString());
										filter.setAttribute("lastValue", lastValue);
									}
								}

							}
						}
						
						
						// Only the serialization and write-back run inside the transaction;
						// reading and editing the XML happen before it, on the entity loaded in
						// this session.
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {

								XMLOutputter xout = new XMLOutputter();
								String strConfig = xout.outputString(filters);
								configVO.setProperty("CONFIG", strConfig.toCharArray());
								entity.setValueObject((EntityVO) configVO);

							}
						});
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// The session opened above is closed in finally whether or not the update succeeded.
			JapeSession.close(hnd);
		}
		return resource;
	}

}
