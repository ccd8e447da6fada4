/*
 * Session bean offering two services that describe an entity's additional structure as XML,
 * appended to the body of the given ServiceContext. getUserEntities reads an entity name, walks
 * that entity's references and lists those that point to additional entities. getUserFields reads
 * one entity or a list of entities and lists each one's sorted, visible fields, with their options
 * and search targets. Both open a JapeSession before reading metadata and close it in finally, so
 * the handle is released even when a lookup throws.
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
	 * Set by the container through setSessionContext. Neither service method reads it: their
	 * ServiceContext parameter is a different object that shares the name.
	 */
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Retorna as entidades adicioanais vinculadas a entidade raiz
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getUserEntities(ServiceContext ctx) throws Exception {
		Element entityElement = ctx.getRequestBody().getChild("entity");
		String entityName = XMLUtils.getRequiredAttributeAsString(entityElement, "name");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityDAO etapaProjetoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
			// References are keyed by the referenced entity's name. That is why the key is
			// compared with entityName and used in the Instancia lookup.
			Map<String, EntityReference> references = etapaProjetoDAO.getEntity().getEntityReferences();
			if (references != null && !references.isEmpty()) {
				Element entidadesAdicionaisElement = new Element("entidadesAdicionais");
				for (Map.Entry<String, EntityReference> entry : references.entrySet()) {
					EntityReference entityReference = entry.getValue();
					String userEntityName = entry.getKey();
					// Excluindo vinculo com a entidade raiz q também é userfield
					if (entityReference.getRelationType() == 1 && 
									!entityName.equals(userEntityName) ) {
						// The dictionary instance is looked up by name and only the first result
						// is used. The lookup must return at least one row for every reference
						// that qualifies.
						Collection instancia = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
										new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { userEntityName })
										);
						InstanciaVO instanciaVO = (InstanciaVO) instancia.iterator().next();

						// Only instances flagged adicional = S are kept, and only when the
						// reference is not forced to one-to-one cardinality. For example, a type-1
						// reference to an additional instance that is forced one-to-one is
						// dropped.
						if ("S".equals(instanciaVO.getAdicional()) && !entityReference.isForceOneToOneCardinality()) {
							Element entidadeElement = new Element("entidade");
							entidadeElement.setAttribute("nome", userEntityName);
							entidadeElement.setAttribute("nomeRelacionamento", entityReference.getName());
							entidadeElement.setAttribute("descricao", instanciaVO.getDescricao());
							entidadesAdicionaisElement.addContent(entidadeElement);
						}
					}
				}
				// The wrapper is appended only if some reference qualified, so an entity with none
				// adds nothing to the response.
				if (!entidadesAdicionaisElement.getChildren().isEmpty()) {
					ctx.getBodyElement().addContent(entidadesAdicionaisElement);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna os campos adicionais das entidades informadas
	 * 
	 * @param ctx
	 */
	public void getUserFields(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element entityElem = ctx.getRequestBody().getChild("entity");
			// A single entity child takes precedence over an entities list. With neither present,
			// the list stays empty and nothing is written.
			List<Element> entities = new ArrayList<Element>();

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
				// The metadata is copied into an ArrayList so that the raw List cast below is
				// valid and sorting leaves the helper's returned collection untouched.
				Collection<FieldMetadata> metadata = new ArrayList<FieldMetadata>(
								DataDictionaryUtils.getFieldsMetadata(entityName, null, true));
				if (!metadata.isEmpty()) {
					// Sorts by ascending order. Equal orders are broken by id only when both are
					// user fields; otherwise they compare equal and keep their incoming order,
					// because Collections.sort is stable. Example: orders 3 and 1 put the order-1
					// field first, and two user fields both at order 2 are ranked by id.
					Collections.sort((List) metadata, new Comparator<FieldMetadata>() {
						public int compare(FieldMetadata fm1, FieldMetadata fm2) {
							if (fm1.getOrder() < fm2.getOrder())
								return -1;
							if (fm1.getOrder() > fm2.getOrder()) {
								return 1;
							}
							if ((fm1.isUserField()) && (fm2.isUserField()))
								return fm1.getId().compareTo(fm2.getId());
							return 0;

						}

						public boolean equals(Object obj) {
							return super.equals(obj);
						}
					});
					// Appended for every entity that has metadata, even when every field is then
					// skipped, so a client may receive an empty camposAdicionais.
					Element camposAdicionaisElement = new Element("camposAdicionais");
					camposAdicionaisElement.setAttribute("entity", entityName);
					for (FieldMetadata fieldMetadata : metadata) {
						String tipo = fieldMetadata.getUserType();
						// Fields of user type B and invisible fields are left out.
						if (("B".equals(tipo)) || !fieldMetadata.isVisible()) {
							continue;
						}
						Element campoElement = new Element("campo");

						campoElement.setAttribute("nome", fieldMetadata.getName());
						campoElement.setAttribute("entidade",entityName);
						campoElement.setAttribute("descricao", fieldMetadata.getDescription());
						campoElement.setAttribute("tamanho", String.valueOf(fieldMetadata.getSize()));
						campoElement.setAttribute("tipo", tipo);
						campoElement.setAttribute("ordem", String.valueOf(fieldMetadata.getOrder()));

						// Optional properties become attributes only when present. Clients must
						// treat uiTabName, nuCasasDecimais and groupName as possibly absent.
						String uiTabName = fieldMetadata.getProperty("UITabName");
						if (uiTabName != null) {
							campoElement.setAttribute("uiTabName", uiTabName);
						}
						campoElement.setAttribute("calculado", Boolean.toString(fieldMetadata.isCalculado()));

						String nuCasasDecimais = fieldMetadata.getProperty("nuCasasDecimais");
						if (nuCasasDecimais != null) {
							campoElement.setAttribute("nuCasasDecimais", nuCasasDecimais);
						}

						String uiGroupName = fieldMetadata.getProperty("UIGroupName");
						if (uiGroupName != null) {
							campoElement.setAttribute("groupName", uiGroupName);
						}

						// requerido, primaryKey and editavel are written only in their non-default
						// case. Their absence means not required, not a key, and editable.
						if (fieldMetadata.isRequired()) {
							campoElement.setAttribute("requerido", "true");
						}

						if (fieldMetadata.isPrimaryKey()) {
							campoElement.setAttribute("primaryKey", "true");
						}

						if ("S".equals(fieldMetadata.getProperty("readOnly"))) {
							campoElement.setAttribute("editavel", "false");
						}

						Collection<FieldOption> options = fieldMetadata.getOptions();
						if (options != null && !options.isEmpty()) {
							for (FieldOption fieldOption : options) {
								Element opcaoElement = new Element("opcao");
								opcaoElement.setAttribute("valor", fieldOption.getValue());
								opcaoElement.setAttribute("descricao", fieldOption.getDescription());
								campoElement.addContent(opcaoElement);
							}
						}

						// Search fields also name their target entity, relationship and field.
						// formCriteria is added only when non-empty, and campoApresentacao only
						// when non-null.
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
					ctx.getBodyElement().addContent(camposAdicionaisElement);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
