/*
 * Describes an entity's user-extensible data for a form client by writing XML into the service
 * response. getUserEntities lists related entities that the data dictionary marks as additional.
 * getUserFields lists one or more entities' visible fields, sorted by display order, with their
 * attributes, options and search links. Both methods read their entity names from the request
 * body. Each opens its own JapeSession and closes it in a finally block. The container gives the
 * bean its context through setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class UserFormSPBean implements SessionBean {

	/**
	 * Holds the container context given in setSessionContext. The service methods use their
	 * ServiceContext parameter instead.
	 */
	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void getUserEntities(ServiceContext ctx) throws Exception {

		Element entityElement = ctx.getRequestBody().getChild("entity");
		String entityName = XMLUtils.getRequiredAttributeAsString(entityElement, "name");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityDAO etapaProjetoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
			Map<String, EntityReference> references = etapaProjetoDAO.getEntity().getEntityReferences();

			// An entity with no references adds nothing to the response.
			if ((references != null) && (!references.isEmpty())) {
				Element entidadesAdicionaisElement = new Element("entidadesAdicionais");

				for (Map.Entry<String, EntityReference> entry : references.entrySet()) {
					EntityReference entityReference = entry.getValue();
					String userEntityName = entry.getKey();

					// Only references of relation type 1 are considered, and a reference back to
					// the requested entity itself is skipped.
					if ((entityReference.getRelationType() == 1) && (!entityName.equals(userEntityName))) {
						// The related entity is looked up by name in dd.Instancia. Only the first
						// match is used, and it is included only when its adicional flag is "S".
						Collection instancia = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
								new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { userEntityName }));
						InstanciaVO instanciaVO = (InstanciaVO) instancia.iterator().next();
						if ("S".equals(instanciaVO.getAdicional())) {
							Element entidadeElement = new Element("entidade");
							entidadeElement.setAttribute("nome", userEntityName);
							entidadeElement.setAttribute("nomeRelacionamento", entityReference.getName());
							entidadeElement.setAttribute("descricao", instanciaVO.getDescricao());
							entidadesAdicionaisElement.addContent(entidadeElement);
						}
					}
				}
				// The wrapper is attached only when at least one entity qualified, so the response
				// never carries an empty entidadesAdicionais.
				if (!entidadesAdicionaisElement.getChildren().isEmpty()) {
					ctx.getBodyElement().addContent(entidadesAdicionaisElement);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getUserFields(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element entityElem = ctx.getRequestBody().getChild("entity");
			List<Element> entities = new ArrayList<>();
			// A single entity element takes priority. The entities list is read only when it is
			// absent, and with neither present the loop does nothing.
			if (entityElem != null) {
				entities.add(entityElem);
			} else {
				Element entitiesElem = ctx.getRequestBody().getChild("entities");

				if (entitiesElem != null) {
					entities.addAll(entitiesElem.getChildren());
				}
			}
			for (Element entityElement : entities) {
				String entityName = XMLUtils.getRequiredAttributeAsString(entityElement, "name");

				// The metadata is copied into an ArrayList so it can be cast to List and sorted in
				// place without changing the collection returned by DataDictionaryUtils.
				Collection<FieldMetadata> metadata = new ArrayList<>(DataDictionaryUtils.getFieldsMetadata(entityName, null, true));

				if (!metadata.isEmpty()) {
					// Sorts by getOrder ascending. Collections.sort is stable, so fields with
					// equal order keep their dictionary order; for example, orders 3, 1a, 1b
					// become 1a, 1b, 3.
					Collections.sort((List) metadata, new Comparator<FieldMetadata>() {
						public int compare(FieldMetadata fm1, FieldMetadata fm2) {
							if (fm1.getOrder() < fm2.getOrder()) {
								return -1;
							}
							if (fm1.getOrder() > fm2.getOrder()) {
								return 1;
							}
							return 0;
						}

						@Override
						public boolean equals(Object obj) {
							return super.equals(obj);
						}
					});
					Element camposAdicionaisElement = new Element("camposAdicionais");
					camposAdicionaisElement.setAttribute("entity", entityName);

					for (FieldMetadata fieldMetadata : metadata) {
						String tipo = fieldMetadata.getUserType();
						// Fields of user type "B" are left out even when visible.
						if ("B".equals(tipo)) {
							continue;
						}
						if (fieldMetadata.isVisible()) {
							Element campoElement = new Element("campo");
							campoElement.setAttribute("nome", fieldMetadata.getName());
							campoElement.setAttribute("entidade", entityName);
							campoElement.setAttribute("descricao", fieldMetadata.getDescription());
							campoElement.setAttribute("tamanho", String.valueOf(fieldMetadata.getSize()));
							campoElement.setAttribute("tipo", tipo);
							campoElement.setAttribute("ordem", String.valueOf(fieldMetadata.getOrder()));

							// Optional dictionary properties become attributes only when set.
							// UIGroupName is written under the different name groupName.
							String uiTabName = fieldMetadata.getProperty("UITabName");
							if (uiTabName != null) {
								campoElement.setAttribute("uiTabName", uiTabName);
							}

							String nuCasasDecimais = fieldMetadata.getProperty("nuCasasDecimais");
							if (nuCasasDecimais != null) {
								campoElement.setAttribute("nuCasasDecimais", nuCasasDecimais);
							}

							String uiGroupName = fieldMetadata.getProperty("UIGroupName");
							if (uiGroupName != null) {
								campoElement.setAttribute("groupName", uiGroupName);
							}
							// Flag attributes appear only when true; editavel is written, as
							// "false", only for a readOnly value of "S".
							if (fieldMetadata.isRequired()) {
								campoElement.setAttribute("requerido", "true");
							}
							if (fieldMetadata.isPrimaryKey()) {
								campoElement.setAttribute("primaryKey", "true");
							}

							if ("S".equals(fieldMetadata.getProperty("readOnly"))) {
								campoElement.setAttribute("editavel", "false");
							}

							// Each option becomes an opcao child element carrying its value and
							// description.
							Collection<FieldOption> options = fieldMetadata.getOptions();
							if ((options != null) && (!options.isEmpty())) {
								for (FieldOption fieldOption : options) {
									Element opcaoElement = new Element("opcao");
									opcaoElement.setAttribute("valor", fieldOption.getValue());
									opcaoElement.setAttribute("descricao", fieldOption.getDescription());
									campoElement.addContent(opcaoElement);
								}
							}
							// A search field records its target entity, relationship and target
							// field. formCriteria and campoApresentacao are added only when
							// present.
							if (fieldMetadata.isSearch()) {
								SearchMetadata searchMetadata = fieldMetadata.getSearchMetadata();
								campoElement.setAttribute("pesquisa", "true");
								campoElement.setAttribute("entidadeDestino", searchMetadata.getTargetEntity());
								campoElement.setAttribute("nomeRelacionamento", searchMetadata.getRelationshipName());
								campoElement.setAttribute("campoDestino", searchMetadata.getTargetField());

								if (StringUtils.isNotEmpty(searchMetadata.getFormCriteria())) {
									campoElement.setAttribute("formCriteria", searchMetadata.getFormCriteria());
								}
								if (searchMetadata.getDescriptionField() != null) {
									campoElement.setAttribute("campoApresentacao", searchMetadata.getDescriptionField());
								}
							}
							camposAdicionaisElement.addContent(campoElement);
						}
					}
					// One camposAdicionais is added per entity that has metadata, even if every
					// field was filtered out. In that case the element is empty but still carries
					// the entity attribute.
					ctx.getBodyElement().addContent(camposAdicionaisElement);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
