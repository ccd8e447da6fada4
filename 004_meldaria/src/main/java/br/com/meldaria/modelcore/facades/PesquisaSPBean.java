/*
 * Serves search requests: suggestion searches from an XML criteria element, a user's recent or
 * favorite records of an entity, checking and toggling a favorite, and reading, saving or removing
 * a user's search layout. Each public method opens a JapeSession inside its try block, closes it
 * in finally, and hands any exception to MGEModelException.throwMe. XML criteria are parsed by
 * buildCriteria and buildExternalCriteria, with typed parameters from convertStringToType. JSON
 * bodies are mapped by Gson onto the small request classes. Search layouts live in
 * ConfiguracaoRecurso rows keyed by a per-entity key string plus the user id.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper.EntidadesRecentesFavoritas;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.Criteria;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ExternalCriteria;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchDescriptor;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchFieldMetadata;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper.PesquisaListener;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper.ResultSearch;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.TimeUtils.OnlyDate;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class PesquisaSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Maximum number of entries asked of the helper for each list; whether more exist comes back
	 * in the helper's hasMore flag.
	 */
	private static int MAX_RECENTS_RESULT = 5;
	private static int MAX_FAVORITES_RESULT = 5;
	/**
	 * Codes expected in GetRecentesFavoritosRequest.type; any other value makes
	 * getRecentesFavoritos raise CORE_E02274.
	 */
	private static final String FAVORITO = "F", RECENTE = "R";
	/**
	 * Used both for plain dates through setDateFormat and for OnlyDate values through
	 * OnlyDateGsonSerializer, so both render as day/month/year hours:minutes:seconds.
	 */
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

	/**
	 * Gson fills these fields by name from the JSON body, e.g. {"entityName": "...", "type": "R"}.
	 */
	private static class GetRecentesFavoritosRequest {
		String entityName;
		String type;
	}
	
	/**
	 * pkValues holds the key values as strings, in the order of the entity's key members;
	 * isFavorito is read only by marcarComoFavorito.
	 */
	private static class FavoritoRequest {
		String entityName;
		ArrayList<String> pkValues;
		boolean isFavorito;
	}
	
	private static class ConfigRequest {
		String entityName;
	}
	
	/**
	 * Parses the required criteria child of the XML body, runs PesquisaHelper.getSuggestion with
	 * it and returns the result as JSON text inside the XML response.
	 */
	public void getSuggestion(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.setTranslateMacros(true);
			
			Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
			// buildCriteria must run after the session is open, because its ignoreFinderListener
			// option registers on the current session's top-most handle.
			Criteria criteria = buildCriteria(criteriaElem);
			
			PesquisaHelper pesquisaHelper = new PesquisaHelper(jdbc);
			ResultSearch result = pesquisaHelper.getSuggestion(criteria);
			
			// Vamos formatar as datas vindo no JSON
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).registerTypeAdapter(OnlyDate.class, new OnlyDateGsonSerializer(DATE_FORMAT)).create();
			
			// Inclui a tag de JSON na resposta
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure, closing the JDBC session before the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists the current user's favorite or recent records of an entity, each one fetched again
	 * through the entity's key plus any external criteria, and answers with a ResultSearch JSON
	 * object.
	 */
	public void getRecentesFavoritos(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		Element criteriaElem = null;
		ExternalCriteria externalCriteria = null;
		
		// Vai tentar pegar o elemento criteria, caso não consiga marca criteria como null e segue o baile 
		try {
			// The criteria element is optional here; if reading or parsing it fails,
			// externalCriteria stays null and the records are listed without the extra filter.
			criteriaElem = XMLUtils.getChild(ctx.getRequestBody(), "criteria");

			if (criteriaElem != null) {
				externalCriteria = buildExternalCriteria(criteriaElem);
			}
		} catch(Exception e) {
			criteriaElem = null;			
		}

		GetRecentesFavoritosRequest request = new Gson().fromJson(requestBody, GetRecentesFavoritosRequest.class);
		
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();	
			jdbc = dwfFacade.getJdbcWrapper();	
			
			// Gerando os dados de resposta
			CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);		
			List<SearchFieldMetadata> fieldsMetadata = cartaoVisitaHelper.getFieldsMetadata(request.entityName, true, 5);			
			
			SearchFieldMetadata descriptionField = cartaoVisitaHelper.getDescriptionField(fieldsMetadata);
			
			EntidadesRecentesFavoritas entities;
			
			// Favoritos
			if (FAVORITO.equals(request.type)) {
				entities = EntidadesRecentesFavoritasHelper.getEntidadesFavoritas(dwfFacade, request.entityName, AuthenticationInfo.getCurrent().getUserID(), MAX_FAVORITES_RESULT);
			} // Favoritos
			
			// Recentes
			else if (RECENTE.equals(request.type)) {
				entities = EntidadesRecentesFavoritasHelper.getEntidadesRecentes(dwfFacade, request.entityName, AuthenticationInfo.getCurrent().getUserID(), MAX_RECENTS_RESULT);
			} // Recentes
			// Tipo inválido
			else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02274", new IllegalArgumentException("Tipo de requisição de favorito/recente inválida: " + request.type));
			} // Tipo inválido

			// Carregar os registros das entidades buscadas
			Collection<DynamicVO> vosRecentes = new ArrayList<DynamicVO>();
		
			EntityDAO entityDao = dwfFacade.getDAOInstance(request.entityName);
			EntityKey entityKey = entityDao.getEntity().getEntityKey();
			
			// The first key member becomes pkField and is the field passed to removeLinkFields;
			// with a composite key, the other members are reported through allPks and
			// otherEntityPks.
			String pkFieldName = entityKey.getMembers().iterator().next().getFieldName();

			Iterator pkFieldsIterator = entityKey.getMembers().iterator();
			String pkSql = "";
			Collection<Object> criteriaValues = null;

			// Builds one placeholder per key member, joined by AND; for key members A and B the
			// result is "A = ? AND B = ?".
			while (pkFieldsIterator.hasNext()) {
				EntityKeyMember entityKeyMember = (EntityKeyMember) pkFieldsIterator.next();
				String pkFieldNameItem = entityKeyMember.getFieldName();
				
				if (pkSql != "") {
					pkSql += " AND ";
				}
				
				pkSql += pkFieldNameItem + " = ?";
			}
			
			// The external query is ANDed after the key condition, so its parameters must follow
			// the key values; with query "X = ?" the SQL becomes "A = ? AND B = ? AND  X = ?".
			if (externalCriteria != null) {
				String queryCriteria = externalCriteria.getQuery();
				
				if (pkSql != "") {
					pkSql += " AND ";
				}
				
				pkSql += " " + queryCriteria;
				criteriaValues = externalCriteria.getParams();
			}

			for (PersistentLocalEntity recentEntity : entities.entities) {
				DynamicVO recentVO = (DynamicVO) recentEntity.getValueObject();
				// Each stored entry keeps its key as the PKREGISTRO string; the helper turns it
				// back into typed values in key-member order, matching the placeholders.
				EntityPrimaryKey pk = EntidadesRecentesFavoritasHelper.buildPrimaryKeyFromString(entityDao, recentVO.asString("PKREGISTRO"));

				Object[] values = pk.getValues();
				
				// Verifica se há critérios externos e se o finder deve levar em consideração os critérios externos
				if (criteriaValues != null) {
					// Key values come first and external parameters after, in the placeholder
					// order; keys (10, 2) plus params [5] give [10, 2, 5].
					List arr = new ArrayList(Arrays.asList(values));
				
					arr.addAll(criteriaValues);
				
					values = arr.toArray();
				}
				
				try {
					// Records that no longer exist or that the external criteria exclude come back
					// empty and are dropped, so data can hold fewer rows than the helper returned;
					// only the first match is kept.
					Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(request.entityName, pkSql, values));
	
					if (!vos.isEmpty()) {					
						DynamicVO vo = vos.iterator().next();				
						vosRecentes.add(vo);
					}
				} catch (FinderException e) {}
			}

			// Vai buscar o nome do campo de descrição
			String descriptionFieldName = (descriptionField != null ? descriptionField.fieldName : null);

			// Ordena os favoritos pelo campo de descrição
			if (FAVORITO.equals(request.type) && (descriptionFieldName != null)) {
				Collections.sort((ArrayList<DynamicVO>) vosRecentes, new Comparator<DynamicVO>() {
					@Override
					public int compare(DynamicVO o1, DynamicVO o2) {
						String s1 = StringUtils.getNullAsEmpty(o1.asString(descriptionFieldName));
						String s2 = StringUtils.getNullAsEmpty(o2.asString(descriptionFieldName));
						
						return s1.compareToIgnoreCase(s2);
					}				
				});
			}
			
			// Remove os campos de ligação e monta os dados a partir dos metadados dos campos
			cartaoVisitaHelper.removeLinkFields(fieldsMetadata, pkFieldName);			
			// Link fields are removed before the rows are built, so they are missing from both the
			// metadata and the data sent back.
			List<Map<String, Object>> vosRecentesData = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfFacade, request.entityName, request.entityName, fieldsMetadata, vosRecentes);

			// Collects every key field name in key-member order for the client.
			Collection<String> allPKs = new ArrayList<>();
			Iterator ite = entityKey.getMembers().iterator();
			
			while (ite.hasNext()) {
				EntityKeyMember keyMember = (EntityKeyMember) ite.next();
				allPKs.add(keyMember.getFieldName());
			}
			
			ResultSearch result = new ResultSearch();		
			result.descriptionField = descriptionFieldName;
			result.fieldsMetadata = fieldsMetadata;
			result.data = vosRecentesData;
			result.imageField = cartaoVisitaHelper.getImageFieldName();
			result.pkField = pkFieldName;
			result.otherEntityPks = cartaoVisitaHelper.buildOtherEntityPks(pkFieldName, entityKey);
			result.allPks = allPKs;
			// hasMore is the helper's flag, not a count of the rows that survived the re-fetch.
			result.hasMore = entities.hasMore;
			

			// Vamos formatar as datas vindo no JSON
			Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).registerTypeAdapter(OnlyDate.class, new OnlyDateGsonSerializer(DATE_FORMAT)).create();
			
			// Envia o JSON como resposta
			ctx.setJsonResponse((JsonObject) gson.toJsonTree(result));			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Answers {"isFavorito": true|false} for the record whose key values the request carries, for
	 * the current user.
	 */
	public void isFavorito(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		FavoritoRequest request = new Gson().fromJson(requestBody, FavoritoRequest.class);
		
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			EntityDAO entityDao = dwfFacade.getDAOInstance(request.entityName);

			// Key values are typed using the DAO of the requested entity itself.
			EntityPrimaryKey key = buildEntityPrimaryKeyFromValues(entityDao, request.pkValues);
			
			boolean isFavorito = EntidadesRecentesFavoritasHelper.isFavorito(dwfFacade, request.entityName, key, codUsu);
			
			JsonObject obj = new JsonObject();
			obj.addProperty("isFavorito", isFavorito);
			ctx.setJsonResponse(obj);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Sets or clears the favorite mark for the current user; no response body is set.
	 */
	public void marcarComoFavorito(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		FavoritoRequest request = new Gson().fromJson(requestBody, FavoritoRequest.class);
		
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			// Key values are typed with the DAO of the entity returned by getNomeEntidadePai,
			// while the favorite itself is stored under request.entityName.
			EntityDAO entityDao = dwfFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(request.entityName));

			EntityPrimaryKey key = buildEntityPrimaryKeyFromValues(entityDao, request.pkValues);
			
			EntidadesRecentesFavoritasHelper.updateEntidadeFavorita(request.entityName, key, codUsu, request.isFavorito);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the search layout in three tiers: the user's saved layout, then the entity's
	 * configured descriptor, then a default built from field metadata; the first one that builds
	 * wins.
	 */
	public void getSearchConfig(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		ConfigRequest request = new Gson().fromJson(requestBody, ConfigRequest.class);
		
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// Field metadata keyed by field name, passed to the first two builders so they can
			// resolve the fields a stored layout names.
			Map<String, SearchFieldMetadata> mapSearchFields = new HashMap<>();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			// Gerando os dados de resposta
			CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);	
			List<SearchFieldMetadata> fieldsMD = cartaoVisitaHelper.getFieldsMetadata(DataDictionaryUtils.getNomeEntidadePai(request.entityName), false, 0);
			
			
			if (fieldsMD != null) {
				for (SearchFieldMetadata f : fieldsMD) {
					mapSearchFields.put(f.getFieldName(), f);
				}
			}
			
			SearchDescriptor descriptor = null;
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			// Same key as saveSearchConfig and removeSearchConfig; for entity "Produto" it is
			// "PesqCfg:com.meldaria.search.descriptor.Produto".
			char[] config = ConfiguracaoRecursoHelper.getConfigAsCharArray("PesqCfg:com.meldaria.search.descriptor.{entityName}".replace("{entityName}", request.entityName), codUsu, false);
			JsonObject configJson = null;
			
			// Se tem configuração do usuário... traz essa configuração como resposta.
			JsonParser parser = new JsonParser();
			Gson g = new Gson();
			
			if (config != null) {
				// If the stored layout cannot be built into a descriptor, the method falls through
				// to the entity-level descriptor.
				descriptor = SearchDescriptor.build(config, mapSearchFields, request.entityName);
				
				// Se conseguiu montar o descritor com sucesso
				if (descriptor != null) {					
					// The descriptor is serialized and parsed back to get the JsonObject that
					// setJsonResponse needs.
					configJson = (JsonObject) parser.parse(g.toJson(descriptor));
					ctx.setJsonResponse(configJson);
					
					return;
				}
			}			
			
			// Se não tem configuração do usuário, traz a configuração global, configurada pelo Analista Funcional
			
			// Caso a entidade seja configurável
			descriptor = SearchDescriptor.build(request.entityName, mapSearchFields);
			
			if (descriptor != null) {
				configJson = (JsonObject) parser.parse(g.toJson(descriptor));
				ctx.setJsonResponse(configJson);
				
				return;
			}
			
			// Se não tem configuração global por parte do Analista Funcional, já traz uma configuração padrão.
			descriptor = SearchDescriptor.build(fieldsMD);
			configJson = (JsonObject) parser.parse(g.toJson(descriptor));
			ctx.setJsonResponse(configJson);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Saves the request's descriptor JSON as the current user's layout for the entity, creating
	 * the row or overwriting its CONFIG.
	 */
	public void saveSearchConfig(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			// The body must carry a descriptor object and an entityName string; a missing one
			// fails here and is rethrown through throwMe.
			JsonObject descriptor = ctx.getJsonRequestBody().get("descriptor").getAsJsonObject();
			String entityName = ctx.getJsonRequestBody().get("entityName").getAsString();
			
			// Stored as the descriptor's raw JSON text, which getSearchConfig later reads back
			// through ConfiguracaoRecursoHelper.
			char[] gridConfigSource = descriptor.toString().toCharArray();
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String key = "PesqCfg:com.meldaria.search.descriptor.{entityName}".replace("{entityName}", entityName);
			
			JapeWrapper configDao = JapeFactory.dao("ConfiguracaoRecurso");
			// Lookup by key and user, so each user holds at most one layout row per entity through
			// this method.
			DynamicVO searchConfig = configDao.findOne("CHAVE = ? AND CODUSU = ?", key, codUsu);
			
			if (searchConfig == null) {
				// TIPO is set only when the row is created; an update rewrites CONFIG alone.
				configDao.create()
					.set("CHAVE", key)
					.set("CODUSU", codUsu)
					.set("TIPO", "T")
					.set("CONFIG", gridConfigSource)
					.save();
			} else {
				configDao.prepareToUpdate(searchConfig)
					.set("CONFIG", gridConfigSource)
					.update();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Deletes the current user's layout for the entity, so the next getSearchConfig falls back to
	 * the entity-level or default layout.
	 */
	public void removeSearchConfig(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			String entityName = ctx.getJsonRequestBody().get("entityName").getAsString();
			
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String key = "PesqCfg:com.meldaria.search.descriptor.{entityName}".replace("{entityName}", entityName);
			
			JapeWrapper configDao = JapeFactory.dao("ConfiguracaoRecurso");
			configDao.deleteByCriteria("CHAVE = ? AND CODUSU = ?", key, codUsu);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Converts string key values into a typed EntityPrimaryKey, pairing them with the entity's key
	 * members by position.
	 */
	private EntityPrimaryKey buildEntityPrimaryKeyFromValues(EntityDAO entityDao, Collection<String> pkValues) throws Exception {
		Collection<EntityKeyMember> pkMembers = entityDao.getEntity().getEntityKey().getMembers();
		
		// A count mismatch raises CORE_E02275 before any conversion is done.
		if (pkMembers.size() != pkValues.size()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02275", new Exception("O numero de valores de PK passados deve ser o mesmo de chaves da entidade."));
		}
		
		Iterator<EntityKeyMember> keyMemberIterator = pkMembers.iterator();
		Iterator<String> pkValuesIterator = pkValues.iterator();
	
		Object[] typedPkValues = new Object[pkMembers.size()];
		
		int i=0;
		
		// Pairs by position: for members (CODEMP, CODPARC) and values ["1", "20"], each string is
		// converted through that field's type.
		while (keyMemberIterator.hasNext() && pkValuesIterator.hasNext()) {
			String pkFieldName = keyMemberIterator.next().getFieldName();
			String pkValue = pkValuesIterator.next();

			typedPkValues[i++] = entityDao.getFieldTypedValue(pkValue, pkFieldName);
		}
		
		return EntityPrimaryKey.getInstance(typedPkValues);
	}
	
	/**
	 * Turns the XML criteria element into a Criteria, choosing a single-key lookup when a pk child
	 * is present and a text query otherwise.
	 */
	private Criteria buildCriteria(Element criteriaElem) throws Exception {		
		String entityName = XMLUtils.getRequiredAttributeAsString(criteriaElem, "entityName");
		String queryValue = XMLUtils.getContentChildAsString(criteriaElem, "query");		
		String pkValue = XMLUtils.getContentChildAsString(criteriaElem, "pk");
		String pksFields = XMLUtils.getContentChildAsString(criteriaElem, "pks");
		String[] pks = null;
		if (pksFields != null) {
			// "CODEMP,CODPARC" becomes ["CODEMP", "CODPARC"]; no trimming is done, so spaces after
			// commas stay in the names.
			pks = pksFields.split( "," );
		}
		
		Criteria criteria = null;
		
		// A key lookup is fixed at limit 1, and the limit and currentPage attributes are ignored.
		if (pkValue != null) {
			criteria = new Criteria(entityName);
			criteria.setPkValue(pkValue);
			criteria.setLimit(1);
			
			if (pks != null && pks.length > 0) {
				criteria.setPksFields(pks);
			}
		} else {
			criteria = new Criteria(entityName, queryValue);
			
			BigDecimal limit = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "limit");
			
			if (limit != null) {
				criteria.setLimit(limit.intValue());
			}
			
			BigDecimal currentPage = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "currentPage");
			
			if (currentPage != null) {
				criteria.setCurrentPage(currentPage.intValue());
			}
		}
		
		Element options = XMLUtils.getChild(criteriaElem, "options");
		if (options != null) {
			String pkFieldName = XMLUtils.getAttributeAsString(options, "pkFieldName");
			String fieldName = XMLUtils.getAttributeAsString(options, "fieldName");
			// Uses the descriptionFieldName option when present, otherwise looks up the entity
			// table's presentation field.
			String descriptionFieldName = getDescriptionFieldname(options, entityName);
			String listenerName = XMLUtils.getAttributeAsString(options, "listener");
			String showFinderError = XMLUtils.getAttributeAsString(options, "showFinderError");
			String showInactives = XMLUtils.getAttributeAsString(options, "showInactives");
			String allowShowHierarchicalMode = XMLUtils.getAttributeAsString(options, "allowShowHierarchicalMode");
			String ignoreFinderListener = XMLUtils.getAttributeAsString(options, "ignoreFinderListener");

			criteria.setPkFieldName(pkFieldName);
			criteria.setFieldName(fieldName);		
			criteria.setDescriptionFieldName(descriptionFieldName);
			
			// The listener is created by reflection only when a class name is given.
			if (StringUtils.isNotEmpty(listenerName)) {
				criteria.setPesquisaListener(getPesquisaListener(listenerName));
			}
			
			if(StringUtils.isNotEmpty(showFinderError)) {
				// Boolean.parseBoolean yields true only for "true" in any case; any other text
				// sets false.
				criteria.setShowFinderError(Boolean.parseBoolean(showFinderError));
			}
			
			if(StringUtils.isNotEmpty(showInactives)) {
				criteria.setShowInactives(Boolean.parseBoolean(showInactives));
			}
			
			if(StringUtils.isNotEmpty(allowShowHierarchicalMode)) {
				criteria.setAllowShowHierarchicalMode(Boolean.parseBoolean(allowShowHierarchicalMode));
			}
			
			if(StringUtils.isNotEmpty(ignoreFinderListener)) {
				if (Boolean.parseBoolean(ignoreFinderListener)) {
					// Needs a session already open by the caller; the entity's finder listeners
					// are then ignored for the rest of that session.
					SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
					hnd.addIgnoreFinderListener(entityName);
				}
			}			
		}	
		
		String orderByDesc = XMLUtils.getAttributeAsString(criteriaElem, "orderByDesc");

		if (StringUtils.isNotEmpty(orderByDesc)) {
			criteria.setOrderByDesc(Boolean.parseBoolean(orderByDesc));
		}
		
		criteria.setLocalEntityName(XMLUtils.getAttributeAsString(criteriaElem, "localEntityName"));
		criteria.setIgnoreEntityCriteria(XMLUtils.getAttributeAsBoolean(criteriaElem, "ignoreEntityCriteria"));
		criteria.setCompacted(XMLUtils.getAttributeAsBoolean(criteriaElem, "compacted"));
	
		// Same parser as getRecentesFavoritos uses, so both read the externalCriteria element in
		// the same layout.
		ExternalCriteria externalCriteria = buildExternalCriteria(criteriaElem);
		
		if (externalCriteria != null) {	
			criteria.setExternalCriteria(externalCriteria);
		}
		
		CRUDUtils.setupTxProperties(criteriaElem.getChild("txProperties"));
		
		return criteria;
	}
	
	/**
	 * Returns the descriptionFieldName option if set, or otherwise the presentation field for the
	 * entity's main table, read over a nested session and connection.
	 */
	private String getDescriptionFieldname(Element options, String entityName) {
		String description = XMLUtils.getAttributeAsString(options, "descriptionFieldName");
		
		if (StringUtils.isNotEmpty(description))
			return description;
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();	
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
			// The table is the one of the entity's main object, and it is the key used to look up
			// the presentation field.
			String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
			
			return EntityLoadingUtils.getPresentatioFieldFromParam(jdbc.getConnection(), tableName);
		} catch (Exception ex){
			// Any failure in the lookup is printed and the method returns null, leaving the
			// criteria with no description field.
			ex.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
		return null;
	}
	
	private PesquisaListener getPesquisaListener(String listenerClassName) throws Exception {
		PesquisaListener listener = null;
		
		if (listenerClassName != null) {
			// The class is loaded from the context class loader and needs a no-argument
			// constructor; a class that is not a PesquisaListener fails at the cast.
			listener = (PesquisaListener) ClasspathUtils.getClassFromContextClassLoader(listenerClassName).newInstance();
		}
		
		return listener;
	}
	
	// Caso a requisição tenha critérios externos
	private ExternalCriteria buildExternalCriteria(Element criteriaElem) throws Exception {		
		// Returns null when no externalCriteria child exists; otherwise its query is required and
		// params and otherPks are optional.
		Element externalCriteriaElem = criteriaElem.getChild("externalCriteria");
		
		if (externalCriteriaElem != null) {
			ExternalCriteria externalCriteria = new ExternalCriteria();
			
			externalCriteria.setQuery(XMLUtils.getRequiredContentChildAsString(externalCriteriaElem, "query"));
			
			// Parâmetros dos critérios externos
			Element paramsElem = externalCriteriaElem.getChild("params");
			
			if (paramsElem != null) {
				// Parameters are added in document order, which has to match the order of the
				// placeholders in the query.
				List<Element> paramsList = paramsElem.getChildren();
				
				for (Element paramElem : paramsList) {
					externalCriteria.addParam(convertParameterToType(paramElem));
				}
			}
			
			// Pks na entidade da aba que não sejam a pk da entidade de tabela principal
			Element otherPksElem = externalCriteriaElem.getChild("otherPks");
			
			if (otherPksElem != null) {
				List<Element> pksList = otherPksElem.getChildren();
				
				// Each otherPks child adds a name/value pair of key fields of the tab's entity
				// beyond the main table's key, kept as strings.
				for (Element pkElem : pksList) {
					String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
					String pkValue = XMLUtils.getContentAsString(pkElem);
					
					externalCriteria.addOtherPk(pkName, pkValue);
				}
			}
			
			return externalCriteria;
		}
		
		return null;
	}
	
	/**
	 * Both the type attribute and the content are required; the conversion rules are in
	 * convertStringToType.
	 */
	private Object convertParameterToType(Element paramElem) throws Exception {
		String type = XMLUtils.getRequiredAttributeAsString(paramElem, "type");
		String valueAsString = XMLUtils.getRequiredContentAsString(paramElem);

		return convertStringToType(type, valueAsString);
	}
	
	private Object convertStringToType(String type, String valueAsString) throws Exception {
		Object value = null;

		// Empty text becomes null for every type except S, so "" is kept as an empty string only
		// for strings.
		if (!"S".equals(type) && valueAsString != null && valueAsString.length() == 0) {
			valueAsString = null;
		}
		
		if (valueAsString != null) {		
			// Substring match against the code lists: type "I" with "42" gives BigDecimal 42,
			// while non-numeric text raises CORE_E07808.
			if ("F-I-N-T".indexOf(type) > -1) {
				try {
					value = new BigDecimal(valueAsString);
				} catch (NumberFormatException e) {					
					throw SKError.registry(TSLevel.ERROR, "CORE_E07808", new Exception("Informe apenas numeros!"));
				}
			} else if ("D-H".indexOf(type) > -1) {
				// Two placeholders resolve to the server's current date and time, or to today's
				// date; any other text is parsed by TimeUtils.buildTimestamp.
				if ("${server.dateTime}".equals(valueAsString)) {
					value = new Timestamp(System.currentTimeMillis());
				} else if ("${server.date}".equals(valueAsString)) {
					value = new Timestamp(TimeUtils.getToday());
				} else {
					value = TimeUtils.buildTimestamp(valueAsString);
				}			
			} else if ("S".equals(type)) {
				value = valueAsString;
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02276", new IllegalStateException("Erro interno: Tipo não suportado: " + type));
			}
		} else {
			// A null value becomes a NullParameter carrying a SQL type: NUMERIC for I, N or T,
			// DATE for D or H, and VARCHAR otherwise, which includes F.
			int sqlType = Types.VARCHAR;
			
			if ("I-N-T".indexOf(type) > -1) {
				sqlType = Types.NUMERIC;
			} else if ("D-H".indexOf(type) > -1) {
				sqlType = Types.DATE;
			}
			
			value = new NullParameter(sqlType);
		}
		
		return value;
	}
	
	/**
	 * Makes OnlyDate values serialize with the same pattern that setDateFormat applies to plain
	 * dates.
	 */
	private class OnlyDateGsonSerializer implements JsonSerializer<OnlyDate> {
		private String dateFormat;
		
		public OnlyDateGsonSerializer(String dateFormat) {
			this.dateFormat = dateFormat;
		}
		
		@Override
		public JsonElement serialize(OnlyDate src, Type srcType, JsonSerializationContext ctx) {
			// A new SimpleDateFormat is built on each call, since that class is not thread-safe
			// and so cannot be shared between calls.
			SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormat);
			return new JsonPrimitive(sdf.format(src));
		}
	}
}
