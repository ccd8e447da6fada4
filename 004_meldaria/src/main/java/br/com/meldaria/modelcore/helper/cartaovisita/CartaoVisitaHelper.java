/*
 * Builds the field metadata, the SQL filter and the row data behind a quick record search over
 * data-dictionary entities. getFieldsMetadata picks and orders the fields to show, adds fields of
 * related entities through the loaded foreign-field query, and records the first image field. Its
 * list then feeds two methods: parseQueryAndParameters, which turns the words of a Criteria into a
 * parameterized WHERE fragment, and buildDataFromFieldsMetadata, which turns fetched value objects
 * into ordered maps flagged with matches, image presence and favourites. SearchDescriptor decides
 * per entity which fields and relations may be searched and how, and is cached in a static map
 * shared by every instance. Each instance keeps a reusable prepared query, an alias counter and
 * the image field name between calls, so getFieldsMetadata should run on the same instance before
 * the data is built.
 */
package br.com.meldaria.modelcore.helper.cartaovisita;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class CartaoVisitaHelper {
   /**
    * Finds, case-insensitively, the start of a parenthesised sub-select; removeSubSelects uses it
    * to blank out nested SELECTs.
    */
   private static Pattern regexSubSelect;
   /**
    * Prefix that marks a calculated-field expression as raw SQL; parseQueryAndParameters strips it
    * before putting the expression inside a LIKE condition.
    */
   public static final String SQL_EXPRESSION_PREFIX = "#type.sql#";
   /**
    * Token that the match-type patterns replace with the search word; for example "LIKE_TERM%"
    * with word "abc" becomes "abc%".
    */
   private static final String LIKE_PLACE_HOLDER = "LIKE_TERM";
   private JdbcWrapper jdbc;
   private I18nManager i18n;
   private EntityFacade dwfEntityFacade;
   /**
    * Counter for unique table aliases of foreign fields. It grows once per foreign field built and
    * is never reset, so aliases stay distinct for the life of this instance.
    */
   private int aliasID;
   /**
    * Foreign-field query, run once per candidate link field. Its statements are reused, so it is
    * prepared once per helper.
    */
   private NativeSql queCampoApresentacaoExtrangeiro;
   /**
    * Name of the first image-typed field found by the last getFieldsMetadata call, or null;
    * buildDataFromFieldsMetadata reads it to set "__hasImage".
    */
   private String imageFieldName;
   /**
    * Set by callers before getFieldsMetadata. When the field limit is 0, it caps grid visibility
    * to the fields kept while fewer than six optional ones were counted.
    */
   public boolean isCompacted;
   /**
    * Per-entity descriptor cache shared by all instances. An entity whose descriptor failed to
    * load is stored with a null value, so loading is not retried.
    */
   private static Map<String, CartaoVisitaHelper.SearchDescriptor> searchDescriptorsByEntity;
   /**
    * Root entities whose related-entity fields are inserted at the point the link field is met,
    * instead of after all own fields.
    */
   private static List<String> ENTITIES_FORCE_ORDER_LINK_FIELDS;

   /**
    * Needs a live JdbcWrapper, because the foreign-field query is bound to it. That query's SQL is
    * loaded from a resource next to this class, so any failure loading it makes construction
    * throw.
    */
   public CartaoVisitaHelper(JdbcWrapper jdbc) throws Exception {
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      this.jdbc = jdbc;
      this.i18n = I18nManager.getInstance();
      this.queCampoApresentacaoExtrangeiro = new NativeSql(jdbc);
      this.queCampoApresentacaoExtrangeiro.setReuseStatements(true);
      this.queCampoApresentacaoExtrangeiro.loadSql(this.getClass(), "CartaoVisitaHelper_queCampoApresentacaoExtrangeiro.sql");
   }

   /**
    * These overloads default the interceptor, the criteria and the user descriptor to null. With
    * no user descriptor, the entity's cached SearchDescriptor is built as a side effect.
    */
   public List<CartaoVisitaHelper.SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit) throws Exception {
      return this.getFieldsMetadata(rootEntityName, onlySearchable, fieldsLimit, (CartaoVisitaHelper.FieldInterceptor)null);
   }

   public List<CartaoVisitaHelper.SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit, CartaoVisitaHelper.FieldInterceptor interceptor) throws Exception {
      return this.getFieldsMetadata(rootEntityName, onlySearchable, fieldsLimit, interceptor, (CartaoVisitaHelper.Criteria)null);
   }

   public List<CartaoVisitaHelper.SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit, CartaoVisitaHelper.FieldInterceptor interceptor, CartaoVisitaHelper.Criteria criteria) throws Exception {
      return this.getFieldsMetadata(rootEntityName, onlySearchable, fieldsLimit, interceptor, criteria, (CartaoVisitaHelper.SearchDescriptor)null);
   }

   /**
    * Result order: own fields in the reordered dictionary order, with related-entity fields either
    * inserted before their link field (forced entities) or appended at the end. A fieldsLimit of
    * zero or less means no limit. Key, presentation, entity-presentation and ATIVO/ATIVA fields
    * ignore the limit, the image rule and the visibility filters, and do not count toward the
    * limit.
    */
   public List<CartaoVisitaHelper.SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit, CartaoVisitaHelper.FieldInterceptor interceptor, CartaoVisitaHelper.Criteria criteria, CartaoVisitaHelper.SearchDescriptor descriptorFromUser) throws Exception {
      EntityDAO rootEntityDAO = this.dwfEntityFacade.getDAOInstance(rootEntityName);
      boolean isUserEntity = DataDictionaryUtils.isUserEntity(rootEntityName);
      // Keys and presentation fields keep their dictionary order and go first; every other field
      // is sorted by its order value below.
      List<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata(rootEntityName);
      List<FieldMetadata> fieldsPresentAndPks = new ArrayList();
      List<FieldMetadata> fieldsOrder = new ArrayList();
      Iterator fieldIterator = fields.iterator();

      while(fieldIterator.hasNext()) {
         FieldMetadata field = (FieldMetadata)fieldIterator.next();
         if (!field.isPrimaryKey() && !field.isPresentation()) {
            fieldsOrder.add(field);
         } else {
            fieldsPresentAndPks.add(field);
         }
      }

      // Only the non-key, non-presentation fields are sorted. The list returned by
      // DataDictionaryUtils is then cleared and refilled in place, so it ends up with keys and
      // presentation fields first.
      Collections.sort(fieldsOrder, Comparator.comparing(FieldMetadata::getOrder));
      fields.clear();
      fields.addAll(fieldsPresentAndPks);
      fields.addAll(fieldsOrder);
      boolean hasDescriptionField = false;
      List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = new ArrayList();
      List<CartaoVisitaHelper.SearchFieldMetadata> linkFieldMetadataList = new ArrayList();
      int count = 0;
      // Reset so that an image field from a previous call cannot carry over into this one.
      this.imageFieldName = null;
      // Property descriptors by field name, used below to detect links that have no search
      // metadata yet.
      Map fieldDescriptors = rootEntityDAO.getSQLProvider().getAllFieldsByName();
      String entityPresentationField = rootEntityDAO.getEntity().getPresentationFieldName();
      // An HTML5 listener sees, and may change, the reordered list before any field is filtered.
      if (criteria != null && criteria.getPesquisaListener() != null && criteria.getPesquisaListener() instanceof PesquisaHelper.Html5PesquisaListener) {
         ((PesquisaHelper.Html5PesquisaListener)criteria.getPesquisaListener()).visitMetadata(fields);
      }

      // Full names (entity.field) of the related-entity fields already added, so the same foreign
      // field is added only once even when several link fields reach it.
      Set<String> registerdExternalFields = new HashSet();

      for(FieldMetadata field : fields) {
         boolean isEntityPresentation = field.getName().equals(entityPresentationField);
         // Required fields skip the image check, the limit and the visibility filters below.
         boolean requiredField = isEntityPresentation || isFieldRequired(field.isPresentation(), field.isPrimaryKey(), field.getName());
         if (!requiredField) {
            // Only the first such field is remembered, and every one of them is left out of the
            // result.
            if ("B".equals(field.getUserType()) && "I".equals(field.getPresentationType())) {
               if (this.imageFieldName == null) {
                  this.imageFieldName = field.getName();
               }
               continue;
            }

            // A non-required field is kept only if all of these hold: the limit is not reached; it
            // is visible; it is searchable or shown in the grid; it is searchable when
            // onlySearchable is set; and the interceptor accepts it. Example: with fieldsLimit 5
            // and count already 5, every later optional field is dropped.
            if (!((fieldsLimit <= 0 || count < fieldsLimit) && field.isVisible() && (field.canSearch() || field.isVisibleSearchGrid()) && (!onlySearchable || field.canSearch()) && (interceptor == null || interceptor.interceptField(field)))) {
               continue;
            }
         }

         CartaoVisitaHelper.SearchFieldMetadata fieldMetada = new CartaoVisitaHelper.SearchFieldMetadata();
         fieldMetada.id = field.getId();
         fieldMetada.description = field.getDescription();
         fieldMetada.fieldName = field.getName();
         fieldMetada.entityType = field.getEntityType();
         fieldMetada.type = field.getUserType();
         fieldMetada.isPrimaryKey = field.isPrimaryKey();
         fieldMetada.isCalculado = field.isCalculado();
         fieldMetada.uiType = field.getProperty("UIType");
         fieldMetada.mask = CRUDUtils.getMascaraHierarquia(field);
         fieldMetada.presentationType = field.getPresentationType();
         fieldMetada.canSearch = field.canSearch();
         fieldMetada.size = field.getSize();
         fieldMetada.searchDescriptorFromUser = descriptorFromUser;
         // Here count is the number of optional fields kept so far, so in compacted mode with no
         // limit only those kept while count was below six stay visible in the grid.
         if (this.isCompacted && fieldsLimit == 0) {
            fieldMetada.isVisibleSearchGrid = field.isVisibleSearchGrid() && count < 6;
         } else {
            fieldMetada.isVisibleSearchGrid = field.isVisibleSearchGrid();
         }

         // Presentation fields count as description fields unless they are user fields of a
         // non-user entity.
         if (field.isPresentation() && (isUserEntity || !field.isUserField())) {
            fieldMetada.isDescriptionField = true;
            hasDescriptionField = true;
         }

         // A field links to another entity if it already has search metadata. It also does if its
         // property descriptor has a reference from which search metadata can be built.
         boolean isLinkField = false;
         if (field.getSearchMetadata() != null) {
            isLinkField = true;
         } else if (fieldDescriptors != null) {
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(field.getName());
            if (epd != null && epd.getReferences().size() > 0) {
               EntityReference relationship = DataDictionaryUtils.getSearchRelationship(rootEntityName, epd, this.dwfEntityFacade, true);
               if (relationship != null) {
                  if (DataDictionaryUtils.buildSearchMetadata(this.i18n, this.jdbc, field, this.dwfEntityFacade, epd, relationship) != null) {
                     isLinkField = true;
                  }
               }
            }
         }

         if (isLinkField) {
            fieldMetada.isLinkField = true;
            // For forced entities the foreign fields are added now, so they come before this link
            // field in the list. For all other entities the field is queued and handled after the
            // loop.
            if (ENTITIES_FORCE_ORDER_LINK_FIELDS.contains(rootEntityName)) {
               this.buildSearchFieldMetadata(fieldMetada, registerdExternalFields, rootEntityName, rootEntityDAO, hasDescriptionField, descriptorFromUser, fieldMetadataList);
            } else {
               linkFieldMetadataList.add(fieldMetada);
            }
         }

         if (field.getOptions() != null) {
            Iterator optionIterator = field.getOptions().iterator();

            while(optionIterator.hasNext()) {
               FieldOption o = (FieldOption)optionIterator.next();
               fieldMetada.addOption(o.getValue(), o.getDescription());
            }
         }

         // Link fields stay in the list themselves, in addition to the foreign fields they
         // produce.
         fieldMetadataList.add(fieldMetada);
         // Required fields never consume the limit.
         if (!requiredField) {
            ++count;
         }
      }

      // hasDescriptionField is passed by value, so each queued link field sees the flag as it
      // stood after the loop.
      this.buildSearchFieldMetadata(linkFieldMetadataList, registerdExternalFields, rootEntityName, rootEntityDAO, hasDescriptionField, descriptorFromUser, fieldMetadataList);
      // Fills the static cache for this entity on first use; when a user descriptor is given, the
      // cache is not touched.
      if (descriptorFromUser == null) {
         CartaoVisitaHelper.SearchDescriptor.build(rootEntityName, fieldMetadataList);
      }

      return fieldMetadataList;
   }

   /**
    * Runs the single-field version on each queued field, iterating over a copy of the list.
    */
   public void buildSearchFieldMetadata(List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetada, Set<String> registerdExternalFields, String rootEntityName, EntityDAO rootEntityDAO, boolean hasDescriptionField, CartaoVisitaHelper.SearchDescriptor descriptorFromUser, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) throws Exception {
      List<CartaoVisitaHelper.SearchFieldMetadata> copyList = new ArrayList(fieldMetada);
      Iterator metadataIterator = copyList.iterator();

      while(metadataIterator.hasNext()) {
         CartaoVisitaHelper.SearchFieldMetadata searchFieldMetadata = (CartaoVisitaHelper.SearchFieldMetadata)metadataIterator.next();
         this.buildSearchFieldMetadata(searchFieldMetadata, registerdExternalFields, rootEntityName, rootEntityDAO, hasDescriptionField, descriptorFromUser, fieldMetadataList);
      }

   }

   /**
    * For each row of the foreign-field query (named parameters ENTITY and NUCAMPO), adds a
    * ForeignSearchFieldMetadata for the related entity's presentation field. It does so only when
    * the reference has relation type 0 and the local field is not calculated. The
    * hasDescriptionField flag is a copy, so marking it here does not reach the caller.
    */
   public void buildSearchFieldMetadata(CartaoVisitaHelper.SearchFieldMetadata fieldMetada, Set<String> registerdExternalFields, String rootEntityName, EntityDAO rootEntityDAO, boolean hasDescriptionField, CartaoVisitaHelper.SearchDescriptor descriptorFromUser, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) throws Exception {
      this.queCampoApresentacaoExtrangeiro.setNamedParameter("ENTITY", rootEntityName);
      this.queCampoApresentacaoExtrangeiro.setNamedParameter("NUCAMPO", fieldMetada.id);
      ResultSet rsQueCampoApresentacaoExtrangeiro = this.queCampoApresentacaoExtrangeiro.executeQuery();

      while(rsQueCampoApresentacaoExtrangeiro.next()) {
         String foreignEntityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");
         EntityReference foreignEntityReference = rootEntityDAO.getEntity().getEntityReference(foreignEntityName);
         if (foreignEntityReference.getRelationType() == 0 && !fieldMetada.isCalculado) {
            String refEntityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");
            // The presentation field name is taken from LIG_APRES, then PARAMETER_APRES, then
            // NOMECAMPO; an empty string counts as missing.
            String nomeCampoApresParam = StringUtils.getEmptyAsNull(rsQueCampoApresentacaoExtrangeiro.getString("LIG_APRES"));
            if (nomeCampoApresParam == null) {
               nomeCampoApresParam = StringUtils.getEmptyAsNull(rsQueCampoApresentacaoExtrangeiro.getString("PARAMETER_APRES"));
            }

            String nomeCampoApres = nomeCampoApresParam != null ? nomeCampoApresParam : rsQueCampoApresentacaoExtrangeiro.getString("NOMECAMPO");
            // Example: related entity E with presentation field F gives "E.F". This is both the
            // de-duplication key and the field name.
            String fullFieldName = refEntityName + "." + nomeCampoApres;
            if (registerdExternalFields.contains(fullFieldName)) {
               continue;
            }

            CartaoVisitaHelper.ForeignSearchFieldMetadata externalFieldMetada = new CartaoVisitaHelper.ForeignSearchFieldMetadata();
            // Foreign fields are always shown in the grid and searchable; a descriptor can still
            // refuse them in isSearchable.
            externalFieldMetada.isVisibleSearchGrid = true;
            externalFieldMetada.canSearch = true;
            externalFieldMetada.entityName = refEntityName;
            externalFieldMetada.tableName = rsQueCampoApresentacaoExtrangeiro.getString("NOMETAB");
            BigDecimal instanceID = rsQueCampoApresentacaoExtrangeiro.getBigDecimal("NUINSTANCIA");
            externalFieldMetada.description = this.i18n.getDescricaoInstancia(this.jdbc, instanceID, rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA"), rsQueCampoApresentacaoExtrangeiro.getString("DESCRINSTANCIA"));
            // Example: aliasID 3 and table T give alias "I3_T". The counter moves on even if the
            // field is dropped afterwards for lack of metadata.
            externalFieldMetada.tableAlias = "I" + this.aliasID + "_" + externalFieldMetada.tableName;
            ++this.aliasID;
            externalFieldMetada.fieldName = fullFieldName;
            FieldMetadata externalMD = DataDictionaryUtils.getFieldMetadata(externalFieldMetada.entityName, nomeCampoApres);
            // Without dictionary metadata for the foreign field nothing is added and the name is
            // not registered, so a later row may still add it.
            if (externalMD != null) {
               externalFieldMetada.entityType = externalMD.getEntityType();
               externalFieldMetada.type = externalMD.getUserType();
               boolean isExternalFieldCalculated = externalMD.isCalculado();
               externalFieldMetada.isCalculado = isExternalFieldCalculated;
               // Each reference member pairs a target field with a local field. The two lists are
               // filled in step, so index i of each forms one join condition in
               // buildLeftJoinSimulator.
               Iterator ite = foreignEntityReference.getMembers().iterator();

               while(ite.hasNext()) {
                  DynamicReferenceLink ref = (DynamicReferenceLink)ite.next();
                  externalFieldMetada.localFields.add(ref.getTargetField());
                  externalFieldMetada.orignFields.add(ref.getLocalField());
               }

               // The first foreign field becomes the description field only when the root entity
               // has none.
               if (!hasDescriptionField) {
                  externalFieldMetada.isDescriptionField = true;
                  hasDescriptionField = true;
               }

               // Takes the link field's size, not the foreign field's own size; isSearchable uses
               // this size for its short-text rule.
               externalFieldMetada.size = fieldMetada.size;
               externalFieldMetada.searchDescriptorFromUser = descriptorFromUser;
               fieldMetadataList.add(externalFieldMetada);
               registerdExternalFields.add(externalFieldMetada.fieldName);
            }
         }
      }

      // The result set is closed here, but the statement stays open for reuse.
      rsQueCampoApresentacaoExtrangeiro.close();
   }

   public String getImageFieldName() {
      return this.imageFieldName;
   }

   /**
    * Same as the next overload with no criteria, so no match flags are computed.
    */
   public List<Map<String, Object>> buildDataFromFieldsMetadata(EntityFacade dwfFacade, String entityName, String origEntityName, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList, Collection<DynamicVO> resultVoList) throws Exception {
      return this.buildDataFromFieldsMetadata(dwfFacade, entityName, origEntityName, fieldMetadataList, resultVoList, (CartaoVisitaHelper.Criteria)null);
   }

   /**
    * Builds one LinkedHashMap per value object, holding each grid-visible or required field in
    * list order. It adds "__matchFields" for fields whose value contains a query word, and
    * "__hasImage" when an image field is known. It adds "__isFavorite" when the current user has a
    * favourite record for the row.
    */
   public List<Map<String, Object>> buildDataFromFieldsMetadata(EntityFacade dwfFacade, String entityName, String origEntityName, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList, Collection<DynamicVO> resultVoList, CartaoVisitaHelper.Criteria criteria) throws Exception {
      List<Map<String, Object>> resultList = new ArrayList();
      Map<String, CartaoVisitaHelper.SearchFieldMetadata> metadataByName = new HashMap();
      String[] lowerCaseQueries = null;
      // Each comma-separated word is trimmed, lower-cased and passed through
      // replaceAccentuatedChars, the same way values are normalised below. Example: "Ana, 12"
      // gives ["ana", "12"].
      if (criteria != null && criteria.hasQuery()) {
         lowerCaseQueries = criteria.getQuery().toLowerCase().split(",");

         for(int i = 0; i < lowerCaseQueries.length; ++i) {
            lowerCaseQueries[i] = StringUtils.replaceAccentuatedChars(lowerCaseQueries[i].trim().toLowerCase());
         }
      }

      boolean firstIterr = true;
      EntidadesRecentesFavoritasHelper.EntidadesRecentesFavoritas favoritas = null;
      Map<String, DynamicVO> itensFavoritosPorPk = new HashMap();
      // Favourites load only when there is a current authenticated user. They are keyed by the
      // primary key rebuilt from each record's PKREGISTRO string, so rows can be matched by key
      // below.
      if (AuthenticationInfo.getCurrentOrNull() != null) {
         favoritas = EntidadesRecentesFavoritasHelper.getEntidadesFavoritas(dwfFacade, origEntityName, AuthenticationInfo.getCurrentOrNull().getUserID(), 100);
         Iterator entityIterator = favoritas.entities.iterator();

         while(entityIterator.hasNext()) {
            PersistentLocalEntity entity = (PersistentLocalEntity)entityIterator.next();
            DynamicVO vo = (DynamicVO)entity.getValueObject();
            EntityDAO entityDao = dwfFacade.getDAOInstance(entityName);
            itensFavoritosPorPk.put(EntidadesRecentesFavoritasHelper.buildKey(EntidadesRecentesFavoritasHelper.buildPrimaryKeyFromString(entityDao, StringUtils.getNullAsEmpty(vo.asString("PKREGISTRO")))), vo);
         }
      }

      // firstIterr is true only for the first row; the loop update clears it.
      for(Iterator voIterator = resultVoList.iterator(); voIterator.hasNext(); firstIterr = false) {
         DynamicVO vo = (DynamicVO)voIterator.next();
         Map<String, Object> resultItem = new LinkedHashMap();
         Iterator fieldIterator = fieldMetadataList.iterator();

         while(fieldIterator.hasNext()) {
            CartaoVisitaHelper.SearchFieldMetadata field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
            // Required fields are output even when hidden from the grid.
            if (field.isVisibleSearchGrid || isFieldRequired(field.isDescriptionField, field.isPrimaryKey, field.fieldName)) {
               Object value = vo.getProperty(field.fieldName);
               // Values of entity type 4 arrive as char arrays and are turned into strings.
               if (value != null && field.entityType == 4) {
                  value = new String((char[])((char[])value));
               }

               resultItem.put(field.fieldName, value);
               // The searchable-field map is filled from the first row only, which suffices
               // because every row uses the same field list.
               if (firstIterr && field.canSearch) {
                  metadataByName.put(field.fieldName, field);
               }
            }
         }

         // A field is listed once for each query word it matches. A word matches if any of its
         // %-separated parts is contained in the value. Example: the word "jo%si" matches "Joao
         // Silva" through the part "jo".
         if (lowerCaseQueries != null) {
            List<String> matchFields = new ArrayList();

            for(Map.Entry<String, Object> entry : resultItem.entrySet()) {
               Object value = entry.getValue();
               if (value == null) {
                  continue;
               }

               String fieldName = entry.getKey();
               CartaoVisitaHelper.SearchFieldMetadata md = metadataByName.get(fieldName);
               if (md != null) {
                  for(String lowerCaseQuery : lowerCaseQueries) {
                     boolean match = false;

                     for(String queryPart : lowerCaseQuery.split("%")) {
                        // For entity type 2, the part is rewritten from its BigDecimalUtil value
                        // when it parses and left as is otherwise. It is then compared with the
                        // value's lower-cased text.
                        if (md.entityType == 2) {
                           try {
                              queryPart = BigDecimalUtil.valueOf(queryPart).toString().toLowerCase();
                           } catch (Exception e) {
                           }

                           match = value.toString().toLowerCase().contains(queryPart);
                        } else {
                           // Other types are compared as the DAO's string form, passed through
                           // replaceAccentuatedChars and lower-cased like the query.
                           String strValue = value instanceof String ? (String)value : EntityDAO.getFieldAsString(value, md.entityType, md.type);
                           strValue = StringUtils.replaceAccentuatedChars(strValue).toLowerCase();
                           match = strValue.contains(queryPart);
                        }

                        if (match) {
                           break;
                        }
                     }

                     if (match) {
                        matchFields.add(fieldName);
                     }
                  }
               }
            }

            if (matchFields.size() > 0) {
               // The flag is added only when at least one field matched.
               resultItem.put("__matchFields", matchFields.toArray(new String[0]));
            }
         }

         if (this.imageFieldName != null) {
            // Only whether the image value is present is sent, not its content.
            resultItem.put("__hasImage", vo.getProperty(this.imageFieldName) != null);
         }

         if (AuthenticationInfo.getCurrentOrNull() != null) {
            // The row's primary key is built into the same key form used for the favourites map.
            // Rows without a favourite record get no "__isFavorite" entry.
            DynamicVO favVO = (DynamicVO)itensFavoritosPorPk.get(EntidadesRecentesFavoritasHelper.buildKey((EntityPrimaryKey)vo.getPrimaryKey()));
            if (favVO != null) {
               boolean isFavorite = favVO.asBoolean("FAVORITO");
               resultItem.put("__isFavorite", isFavorite);
            }
         }

         resultList.add(resultItem);
      }

      return resultList;
   }

   public void removeLinkFields(List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList, String pkFieldName) {
   }

   /**
    * Returns the first non-calculated field marked as a description field, or null when there is
    * none.
    */
   public CartaoVisitaHelper.SearchFieldMetadata getDescriptionField(List<CartaoVisitaHelper.SearchFieldMetadata> fields) {
      Iterator fieldIterator = fields.iterator();

      CartaoVisitaHelper.SearchFieldMetadata field;
      do {
         if (!fieldIterator.hasNext()) {
            return null;
         }

         field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
      } while(field.isCalculado || !field.isDescriptionField);

      return field;
   }

   /**
    * With restrictCalculatedField false, the first description field is returned even if it is
    * calculated.
    */
   public CartaoVisitaHelper.SearchFieldMetadata getDescriptionField(List<CartaoVisitaHelper.SearchFieldMetadata> fields, boolean restrictCalculatedField) {
      if (restrictCalculatedField) {
         return this.getDescriptionField(fields);
      } else {
         Iterator fieldIterator = fields.iterator();

         while(fieldIterator.hasNext()) {
            CartaoVisitaHelper.SearchFieldMetadata field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
            if (field.isDescriptionField) {
               return field;
            }
         }

         return null;
      }
   }

   /**
    * Returns the name of every key member except the given one, in key order; a null primaryKey
    * matches nothing, so all members are returned.
    */
   public Collection<String> buildOtherEntityPks(String primaryKey, EntityKey entityKey) {
      Collection<String> otherEntityPks = new ArrayList();
      Iterator keyMemberIterator = entityKey.getMembers().iterator();

      while(keyMemberIterator.hasNext()) {
         EntityKeyMember member = (EntityKeyMember)keyMemberIterator.next();
         String pkName = member.getFieldName();
         if (!pkName.equals(primaryKey)) {
            otherEntityPks.add(pkName);
         }
      }

      return otherEntityPks;
   }

   /**
    * Returns the chosen key field, the other key fields, all key fields, and a WHERE body (without
    * WHERE) with its parameters in placeholder order. criteria must not be null. Query words are
    * ANDed, each being an OR over the fields it may search. Without a query, the key value is
    * matched instead. Other key values and external SQL are ANDed after.
    */
   public CartaoVisitaHelper.ParsedQuery parseQueryAndParameters(String entityName, CartaoVisitaHelper.Criteria criteria, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) throws Exception {
      // Metadata comes from the parent entity returned by getNomeEntidadePai, while searchability
      // and descriptor lookups use entityName as given.
      EntityDAO entityDAO = this.dwfEntityFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(entityName));
      EntityMetaData entityMetadata = entityDAO.getEntity();
      String pkFieldName = null;
      EntityKey entityKey = entityMetadata.getEntityKey();
      ExternalCriteria externalCriteria = criteria.getExternalCriteria();
      Collection<String> otherEntityPks = new ArrayList();
      // For composite keys, members referenced by the entity's own criteria expression (as this.K
      // or Entity.K, outside sub-selects) are added to otherPks with the "__entityExp" marker.
      // That keeps them from being chosen as the key, but they produce no equality condition
      // later. An ExternalCriteria is created when needed but not stored on the criteria.
      if (entityMetadata.getEntityCriteria() != null) {
         String entityExpression = StringUtils.getEmptyAsNull(entityMetadata.getEntityCriteria().getExpression());
         if (entityExpression != null && entityKey.getMembers().size() > 1) {
            if (externalCriteria == null) {
               externalCriteria = new ExternalCriteria();
            }

            // Sub-selects are removed first, so a key name that appears only inside a nested
            // SELECT does not count.
            entityExpression = this.removeSubSelects(entityExpression);
            Iterator ite = entityKey.getMembers().iterator();

            while(ite.hasNext()) {
               EntityKeyMember keyMember = (EntityKeyMember)ite.next();
               boolean entityExpressionContainsPk = false;
               if (entityExpression.indexOf("this." + keyMember.getFieldName()) > -1) {
                  entityExpressionContainsPk = true;
               } else if (entityExpression.indexOf(entityName + "." + keyMember.getFieldName()) > -1) {
                  entityExpressionContainsPk = true;
               }

               if (entityExpressionContainsPk && !externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
                  externalCriteria.addOtherPk(keyMember.getFieldName(), "__entityExp");
               }
            }
         }
      }

      // An explicit pkFieldName wins, and a single-member key is used directly; a composite key is
      // resolved below.
      if (criteria.getPkFieldName() != null) {
         pkFieldName = criteria.getPkFieldName();
      } else if (entityKey.getMembers().size() == 1) {
         pkFieldName = ((EntityKeyMember)entityKey.getMembers().iterator().next()).getFieldName();
      } else if (entityKey.getMembers().size() > 1) {
         Object[] keyMembers = entityKey.getMembers().toArray();
         int lastPosition = entityKey.getMembers().size() - 1;
         // Scans from the last member: members found in otherPks go to otherEntityPks, and the
         // first member not found becomes the key. Example: key [A, B, C] with otherPks {A} gives
         // key C and otherEntityPks [A]; B lands in neither.
         if (externalCriteria != null && externalCriteria.getOtherPks().size() > 0) {
            boolean isFirst = true;

            for(int position = lastPosition; position >= 0; --position) {
               EntityKeyMember keyMember = (EntityKeyMember)keyMembers[position];
               if (externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
                  otherEntityPks.add(keyMember.getFieldName());
               } else if (isFirst) {
                  pkFieldName = keyMember.getFieldName();
                  isFirst = false;
               }
            }
         } else {
            // Without other key values, a criteria field naming a key member selects that member,
            // and every other member goes to otherEntityPks. Example: key [A, B, C] and field B
            // give key B and others [C, A].
            String fieldName = StringUtils.getEmptyAsNull(criteria.getFieldName());
            if (fieldName != null) {
               for(int position = lastPosition; position >= 0; --position) {
                  EntityKeyMember keyMember = (EntityKeyMember)keyMembers[position];
                  if (fieldName.equals(keyMember.getFieldName())) {
                     pkFieldName = keyMember.getFieldName();
                  } else {
                     otherEntityPks.add(keyMember.getFieldName());
                  }
               }
            }

            // Fallback: the last member is the key, and any member not yet listed is added in key
            // order. Example: key [A, B, C] gives key C and others [A, B].
            if (pkFieldName == null) {
               pkFieldName = ((EntityKeyMember)keyMembers[lastPosition]).getFieldName();

               for(int i = 0; i < keyMembers.length; ++i) {
                  EntityKeyMember keyMember = (EntityKeyMember)keyMembers[i];
                  if (!pkFieldName.equals(keyMember.getFieldName()) && !otherEntityPks.contains(keyMember.getFieldName())) {
                     otherEntityPks.add(keyMember.getFieldName());
                  }
               }
            }
         }
      }

      StringBuilder where = new StringBuilder();
      Collection<Object> params = new ArrayList();
      // Query words take precedence, so when a query exists the pkValue is ignored.
      if (criteria.hasQuery()) {
         Iterator queryWordIterator = criteria.getQueryWords().iterator();

         while(queryWordIterator.hasNext()) {
            QueryWord queryWord = (QueryWord)queryWordIterator.next();
            where.append(where.length() > 0 ? " AND " : "");
            StringBuffer subWhere = new StringBuffer();
            Iterator fieldIterator = fieldMetadataList.iterator();

            while(fieldIterator.hasNext()) {
               CartaoVisitaHelper.SearchFieldMetadata field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
               // The default match is contains; a descriptor cached for the entity may change it
               // per field.
               String likeOperator = "%LIKE_TERM%";
               // Foreign fields take part only when the field has a user descriptor or a non-null
               // descriptor is cached for the entity.
               if (canSearchField(field, queryWord, entityName) && (field.searchDescriptorFromUser != null || searchDescriptorsByEntity.get(entityName) != null || !(field instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata))) {
                  if (searchDescriptorsByEntity.get(entityName) != null) {
                     FieldSearchDescriptor fDescriptor = ((SearchDescriptor)searchDescriptorsByEntity.get(entityName)).getFieldDescriptor(field);
                     if (fDescriptor != null) {
                        // Match types: "C" means contains, "S" starts with, "E" ends with, and
                        // anything else contains. Example: the word "abc" with "S" binds "abc%".
                        if ("C".equals(fDescriptor.matchType)) {
                           likeOperator = "%LIKE_TERM%";
                        } else if ("S".equals(fDescriptor.matchType)) {
                           likeOperator = "LIKE_TERM%";
                        } else if ("E".equals(fDescriptor.matchType)) {
                           likeOperator = "%LIKE_TERM";
                        } else {
                           likeOperator = "%LIKE_TERM%";
                        }
                     }
                  }

                  String fieldName = null;
                  String leftJoinSimulator = null;
                  // Foreign conditions use the table alias in place of the entity name, so "E.F"
                  // becomes "I3_T.F", and are wrapped in an EXISTS against the related table.
                  if (field instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata) {
                     fieldName = field.fieldName.replaceFirst(field.entityName, ((CartaoVisitaHelper.ForeignSearchFieldMetadata)field).tableAlias);
                     leftJoinSimulator = this.buildLeftJoinSimulator((CartaoVisitaHelper.ForeignSearchFieldMetadata)field);
                  } else {
                     fieldName = "this." + field.fieldName;
                  }

                  StringBuffer condition = null;
                  // A calculated field is searched only when its dictionary expression carries the
                  // SQL prefix; otherwise it adds no condition. It always binds a contains
                  // pattern, ignoring the match type. The table is that of the criteria's entity.
                  if (field.isCalculado) {
                     InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
                     String fieldExpression = this.getFieldExpression(instVO.getNomeTabela(), field.fieldName);
                     if (fieldExpression != null && fieldExpression.startsWith("#type.sql#")) {
                        condition = new StringBuffer();
                        condition.append("ignorecase((").append(fieldExpression.replace("#type.sql#", "")).append(")) LIKE ignorecase(?) ");
                        params.add("%" + queryWord.getQuery() + "%");
                     }
                  } else if ("I".equals(field.type)) {
                     // Numeric words compare by equality. A non-numeric word adds a condition only
                     // when the field's user descriptor marks it searchable, in which case it
                     // binds -1.
                     if (queryWord.isNumericQuery()) {
                        condition = new StringBuffer();
                        condition.append(fieldName).append(" = ? ");
                        params.add(queryWord.getNumericQuery());
                     } else if (field.searchDescriptorFromUser != null && field.searchDescriptorFromUser.getFieldDescriptor(field) != null && field.searchDescriptorFromUser.getFieldDescriptor(field).searchable) {
                        condition = new StringBuffer();
                        condition.append(fieldName).append(" = ? ");
                        params.add(new BigDecimal("-1"));
                     }
                  } else if ("S".equals(field.type)) {
                     condition = new StringBuffer();
                     // Fields with options match by option text: the column is compared with the
                     // upper-cased values of the options whose text is like the word. The field id
                     // is bound before the pattern, in the order of the two placeholders.
                     if (field.options != null && field.options.size() > 0) {
                        condition.append("upperText(").append(fieldName).append(") IN");
                        condition.append("\t(SELECT upperText(VALOR) FROM TDDOPC WHERE NUCAMPO = ?");
                        condition.append("\tAND ignorecase(OPCAO) LIKE ignorecase(?))");
                        params.add(field.id);
                     } else if (entityDAO.isMSSQL()) {
                        condition.append("ignorecase(convertToVarchar(").append(fieldName).append(")) LIKE ignorecase(?) ");
                     } else {
                        condition.append("ignorecase(").append(fieldName).append(") LIKE ignorecase(?) ");
                     }

                     // One pattern parameter per condition, added after any option parameter,
                     // keeps params aligned with the placeholders.
                     params.add(likeOperator.replace("LIKE_TERM", queryWord.getQuery()));
                  } else if ("H".equals(field.type)) {
                     condition = new StringBuffer();
                     // Date-time columns are turned into dd/mm/yyyy hh:mi:ss text on SQL Server
                     // (styles 103 and 108) and Oracle before the LIKE; other databases compare
                     // the column directly.
                     if (entityDAO.isMSSQL()) {
                        condition.append("concatstr(CONVERT(VARCHAR, ").append(fieldName).append(", 103), ' ', CONVERT(VARCHAR, ").append(fieldName).append(", 108))");
                     } else if (entityDAO.isOracle()) {
                        condition.append("TO_CHAR(").append(fieldName).append(", 'DD/MM/YYYY HH24:MI:SS')");
                     } else {
                        condition.append(fieldName);
                     }

                     condition.append(" LIKE ?");
                     params.add(likeOperator.replace("LIKE_TERM", queryWord.getQuery()));
                  } else if ("D".equals(field.type)) {
                     condition = new StringBuffer();
                     // Date columns use the dd/mm/yyyy form, so the word must be written in that
                     // form to match.
                     if (entityDAO.isMSSQL()) {
                        condition.append("CONVERT(CHAR, ").append(fieldName).append(", 103)");
                     } else if (entityDAO.isOracle()) {
                        condition.append("TO_CHAR(").append(fieldName).append(", 'DD/MM/YYYY')");
                     } else {
                        condition.append(fieldName);
                     }

                     condition.append(" LIKE ?");
                     params.add(likeOperator.replace("LIKE_TERM", queryWord.getQuery()));
                  }

                  // The conditions for one word are joined with OR; a foreign condition replaces
                  // the ${CONDITION} placeholder in its EXISTS text.
                  if (condition != null) {
                     subWhere.append(subWhere.length() > 0 ? " OR " : "");
                     if (leftJoinSimulator != null) {
                        leftJoinSimulator = leftJoinSimulator.replace("${CONDITION}", condition);
                        subWhere.append(leftJoinSimulator);
                     } else {
                        subWhere.append(condition);
                     }
                  }
               }
            }

            // Example: two searchable fields give "(c1 OR c2)" for one word, and two words give
            // "(c1 OR c2) AND (c3 OR c4)" before the outer parentheses.
            if (subWhere.length() > 0) {
               subWhere.insert(0, "(");
               subWhere.append(")");
            }

            where.append(subWhere);
         }
      } else if (criteria.getPkValue() != null) {
         where.append(where.length() > 0 ? " AND " : "");
         where.append("this.").append(pkFieldName).append(" = ?");
         // The key value is converted by the key field's type from the field list. A key missing
         // from the list, or of an unhandled type, gives null and the error below.
         Object pkValue = this.convertToFieldValue(pkFieldName, criteria.getPkValue(), fieldMetadataList);
         if (pkValue == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03488", new IllegalArgumentException("Informe o valor do campo chave (PK)!"));
         }

         params.add(pkValue);
      }

      // The query or key part is parenthesised so the external conditions appended next cannot
      // change its grouping.
      if (where.length() > 0) {
         where.insert(0, "(");
         where.append(")");
      }

      if (externalCriteria != null) {
         StringBuffer subWhere = new StringBuffer();
         // Each other key value gives "this.K = ?" with its converted value. Entries carrying the
         // "__entityExp" marker are skipped because the entity's own criteria already covers them.
         if (externalCriteria.getOtherPks().size() > 0) {
            Iterator<Map.Entry<String, String>> entryIterator = externalCriteria.getOtherPks().entrySet().iterator();

            while(entryIterator.hasNext()) {
               Map.Entry<String, String> entry = entryIterator.next();
               String strValue = entry.getValue();
               if (!"__entityExp".equals(strValue)) {
                  subWhere.append(subWhere.length() > 0 ? " AND " : "");
                  subWhere.append("this.").append(entry.getKey()).append(" = ?");
                  Object pkValue = this.convertToFieldValue(entry.getKey(), strValue, fieldMetadataList);
                  if (pkValue == null) {
                     throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03489", new IllegalArgumentException("Informe o valor dos campos que comp\u00f5em a chave (PK) da entidade!"));
                  }

                  params.add(pkValue);
               }
            }
         }

         // The external SQL and its parameters are read from the criteria's ExternalCriteria, and
         // the parameters go after all others, matching the placeholder order.
         if (!StringUtils.isEmpty(externalCriteria.getQuery())) {
            subWhere.append(subWhere.length() > 0 ? " AND (" : " (");
            subWhere.append(criteria.getExternalCriteria().getQuery());
            subWhere.append(" ) ");
            params.addAll(criteria.getExternalCriteria().getParams());
         }

         if (subWhere.length() > 0) {
            where.append(where.length() > 0 ? " AND (" : " (");
            where.append(subWhere);
            where.append(" ) ");
         }
      }

      // All key member names in key order, independent of the choice made above.
      Collection<String> allPKs = new ArrayList();
      Iterator ite = entityKey.getMembers().iterator();

      while(ite.hasNext()) {
         EntityKeyMember keyMember = (EntityKeyMember)ite.next();
         allPKs.add(keyMember.getFieldName());
      }

      return new CartaoVisitaHelper.ParsedQuery(pkFieldName, otherEntityPks, allPKs, where, params);
   }

   /**
    * Key, presentation and ATIVO/ATIVA fields are always carried in the metadata and in the row
    * data.
    */
   private static boolean isFieldRequired(boolean isPresentation, boolean isPK, String name) {
      return isPresentation || isPK || "ATIVO".equals(name) || "ATIVA".equals(name);
   }

   /**
    * With a null word the term is empty, so isSearchable accepts any searchable, non-calculated
    * field that no applicable descriptor refuses.
    */
   private static boolean canSearchField(CartaoVisitaHelper.SearchFieldMetadata field) {
      return canSearchField(field, (QueryWord)null, "");
   }

   /**
    * A field that is neither required nor searchable is rejected at once; every other field is
    * decided by isSearchable.
    */
   private static boolean canSearchField(CartaoVisitaHelper.SearchFieldMetadata field, QueryWord queryWord, String rootEntityName) {
      return !isFieldRequired(field.isDescriptionField, field.isPrimaryKey, field.fieldName) && !field.canSearch ? false : field.isSearchable(queryWord, rootEntityName);
   }

   // Replaces every "(SELECT ...)" block with a placeholder so only the outer expression is inspected.
   private String removeSubSelects(String sql) {
      // The matcher is rebuilt after each replacement because the string has changed; the loop
      // ends when no "(SELECT" remains. When no closing position is found, only the matched
      // "(SELECT" text is replaced.
      for(Matcher m = regexSubSelect.matcher(sql); m.find(); m = regexSubSelect.matcher(sql)) {
         int blockOpen = m.start();
         int blockClose = StringUtils.getDelimiterClosingPosition(sql, '(', ')', blockOpen);
         if (blockClose == -1) {
            blockOpen = m.start();
            blockClose = m.end();
         }

         // Moves the end past the closing position so the substring below drops it as well.
         if (blockClose + 1 <= sql.length()) {
            ++blockClose;
         }

         StringBuffer result = new StringBuffer();
         result.append(sql.substring(0, blockOpen));
         result.append(" ${SUB} ");
         result.append(sql.substring(blockClose));
         sql = result.toString();
      }

      return sql;
   }

   // Builds an EXISTS subquery joining the foreign table to the current row, with a ${CONDITION} placeholder.
   private String buildLeftJoinSimulator(CartaoVisitaHelper.ForeignSearchFieldMetadata field) {
      // Example: table T, alias I3_T, local field X and origin field Y give "( EXISTS(SELECT 1
      // FROM T I3_T WHERE I3_T.X = this.Y AND ${CONDITION} ))".
      StringBuffer eqJoin = new StringBuffer();
      eqJoin.append("SELECT 1 FROM ").append(field.tableName).append(" ").append(field.tableAlias).append(" WHERE ");

      for(int i = 0; i < field.localFields.size(); ++i) {
         String localField = (String)field.localFields.get(i);
         String orignField = (String)field.orignFields.get(i);
         eqJoin.append(i > 0 ? " AND " : "");
         eqJoin.append(field.tableAlias).append(".").append(localField);
         eqJoin.append(" = this.").append(orignField);
      }

      StringBuffer leftJoinSimulator = new StringBuffer();
      leftJoinSimulator.append("( EXISTS(").append(eqJoin).append(" AND ${CONDITION} ))");
      return leftJoinSimulator.toString();
   }

   /**
    * Reads the raw expression of a dictionary field matched by LIKE on table and field name. It
    * returns the first row's value, or null when there is none or any error occurs, and builds a
    * new statement on each call.
    */
   public String getFieldExpression(String nomeTab, String nomeCampo) {
      ResultSet rs = null;

      try {
         NativeSql queExpressao = new NativeSql(this.jdbc);
         queExpressao.appendSql("SELECT EXPRESSAO FROM TDDCAM WHERE NOMETAB LIKE :NOMETAB AND NOMECAMPO LIKE :NOMECAMPO");
         queExpressao.setNamedParameter("NOMETAB", nomeTab);
         queExpressao.setNamedParameter("NOMECAMPO", nomeCampo);
         rs = queExpressao.executeQuery();
         if (rs.next()) {
            return rs.getString("EXPRESSAO");
         }

         return null;
      } catch (Exception e) {
         return null;
      } finally {
         try {
            // Any error while closing is ignored.
            rs.close();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Converts a string to the type of the named field in the list: a number for "I", unchanged for
    * "S", a timestamp for "D". Unknown fields and other types give null, which callers turn into
    * an error. Example: "12" on an "I" field gives BigDecimal 12; "1a" throws.
    */
   private Object convertToFieldValue(String fieldName, String fieldValue, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) {
      try {
         Iterator fieldIterator = fieldMetadataList.iterator();

         while(fieldIterator.hasNext()) {
            CartaoVisitaHelper.SearchFieldMetadata field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
            if (field.fieldName.equals(fieldName)) {
               if ("I".equals(field.type)) {
                  try {
                     return new BigDecimal(fieldValue);
                  } catch (NumberFormatException e) {
                     throw (EstoqueBusinessException)SKError.registry(TSLevel.ERROR, "CORE_E03491", new EstoqueBusinessException("Informe apenas n\u00fameros!", "WPES000002"));
                  }
               }

               if ("S".equals(field.type)) {
                  return fieldValue;
               }

               if ("D".equals(field.type)) {
                  return TimeUtils.buildTimestamp(fieldValue);
               }
            }
         }

         return null;
      } catch (EstoqueBusinessException e) {
         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03490", new IllegalArgumentException(e));
      }
   }

   /**
    * Builds a one-row search result for a single value object: up to five optional fields, the
    * first description field even if calculated, the first key member as key field and the rest as
    * other keys, with hasMore false. Each call makes a new helper and so a new prepared query.
    */
   public static PesquisaHelper.ResultSearch buildFromVO(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String entityName, DynamicVO vo) throws Exception {
      EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
      CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
      List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, false, 5);
      EntityMetaData entityMetadata = entityDAO.getEntity();
      EntityKey entityKey = entityMetadata.getEntityKey();
      String firstKeyName = null;
      CartaoVisitaHelper.SearchFieldMetadata descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);
      Collection<String> allPks = new ArrayList();
      Iterator memberIterator = entityKey.getMembers().iterator();

      while(memberIterator.hasNext()) {
         EntityKeyMember member = (EntityKeyMember)memberIterator.next();
         allPks.add(member.getFieldName());
         if (firstKeyName == null) {
            firstKeyName = member.getFieldName();
         }
      }

      PesquisaHelper.ResultSearch result = new PesquisaHelper.ResultSearch();
      result.descriptionField = descriptionField != null ? descriptionField.fieldName : null;
      result.fieldsMetadata = fieldMetadataList;
      result.data = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade, entityName, entityName, fieldMetadataList, Arrays.asList(vo), (CartaoVisitaHelper.Criteria)null);
      result.pkField = firstKeyName;
      result.otherEntityPks = cartaoVisitaHelper.buildOtherEntityPks(result.pkField, entityKey);
      result.allPks = allPks;
      result.hasMore = false;
      return result;
   }

   static {
      // Class-level state is set up once per class load: the sub-select pattern, the empty
      // descriptor cache and the single forced entity.
      regexSubSelect = Pattern.compile("\\(\\s*SELECT", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      searchDescriptorsByEntity = new HashMap();
      ENTITIES_FORCE_ORDER_LINK_FIELDS = new ArrayList();

      ENTITIES_FORCE_ORDER_LINK_FIELDS.add("Cidade");
   }

   /**
    * Returns the cached descriptor; null means either that the entity has no descriptor or that
    * none was built yet.
    */
   public static CartaoVisitaHelper.SearchDescriptor getDescriptorFromEntity(String entity) {
      return searchDescriptorsByEntity.get(entity);
   }

   public static void main(String[] args) {
      List<CartaoVisitaHelper.SearchFieldMetadata> l = new ArrayList();
      CartaoVisitaHelper.SearchDescriptor teste = CartaoVisitaHelper.SearchDescriptor.build("Parceiro", l);
      System.out.println(teste);
   }

   /**
    * Search setting for one related-entity field, keyed by the foreign field's full name. Field
    * initialisers give searchable true and hasActive false unless a constructor sets them.
    */
   private static class RelationSearchDescriptor {
      public String name;
      public Boolean searchable = true;
      public String description;
      public Boolean hasActive = false;

      public RelationSearchDescriptor(String name, Boolean searchable, String description, Boolean hasActive) {
         this.name = name;
         this.searchable = searchable;
         this.description = description;
         this.hasActive = hasActive;
      }

      public RelationSearchDescriptor(String name, Boolean searchable) {
         this.name = name;
         this.searchable = searchable;
      }

      public RelationSearchDescriptor() {
      }
   }

   /**
    * Search setting for one own field. matchType picks the LIKE pattern, searchable gates the
    * field, and hasActive is set by syncing to tell whether the field is present and searchable.
    * Defaults are "C", true and false.
    */
   private static class FieldSearchDescriptor {
      public String name;
      public String matchType;
      public Boolean searchable;
      public String description;
      public Boolean hasActive;

      public FieldSearchDescriptor() {
         this.matchType = "C";
         this.searchable = true;
         this.hasActive = false;
      }

      /**
       * The defaults are assigned and then overwritten by the arguments, so a null argument stays
       * null.
       */
      public FieldSearchDescriptor(String name, String matchType, Boolean searchable, String description, Boolean hasActive) {
         this.matchType = "C";
         this.searchable = true;
         this.hasActive = false;
         this.name = name;
         this.matchType = matchType;
         this.searchable = searchable;
         this.description = description;
         this.hasActive = hasActive;
      }
   }

   /**
    * Per-entity search configuration, either read from JSON with Gson or built from field
    * metadata. Gson can use the private no-argument constructor, so JSON keys that are absent keep
    * its defaults.
    */
   public static class SearchDescriptor {
      private List<FieldSearchDescriptor> fieldDescriptors;
      private List<RelationSearchDescriptor> relationDescriptors;
      /**
       * When false, relation fields are never searchable on this descriptor.
       */
      private Boolean canRelations;
      private Boolean restrictConfig;
      private ArrayList<String> restrictFields;

      public List<FieldSearchDescriptor> getFieldDescriptors() {
         return this.fieldDescriptors;
      }

      public void setFieldDescriptors(List<FieldSearchDescriptor> descriptors) {
         this.fieldDescriptors = descriptors;
      }

      public List<RelationSearchDescriptor> getRelationDescriptors() {
         return this.relationDescriptors;
      }

      public void setRelationDescriptors(List<RelationSearchDescriptor> descriptors) {
         this.relationDescriptors = descriptors;
      }

      public Boolean getCanRelations() {
         return this.canRelations;
      }

      public void setCanRelations(Boolean canRelations) {
         this.canRelations = canRelations;
      }

      public Boolean getRestrictConfig() {
         return this.restrictConfig;
      }

      public void setRestrictConfig(Boolean restrictConfig) {
         this.restrictConfig = restrictConfig;
      }

      public ArrayList<String> getRestrictFields() {
         return this.restrictFields;
      }

      public void setRestrictFields(ArrayList<String> restrictFields) {
         this.restrictFields = restrictFields;
      }

      private SearchDescriptor() {
         this.fieldDescriptors = new ArrayList();
         this.relationDescriptors = new ArrayList();
         this.canRelations = true;
         this.restrictFields = new ArrayList();
      }

      /**
       * Indexes the fields by name, a later duplicate replacing an earlier one, and delegates to
       * the cached builder.
       */
      public static SearchDescriptor build(String entityName, List<CartaoVisitaHelper.SearchFieldMetadata> fields) {
         Map<String, CartaoVisitaHelper.SearchFieldMetadata> mapSearchFields = new HashMap();
         if (fields != null) {
            Iterator fieldIterator = fields.iterator();

            while(fieldIterator.hasNext()) {
               CartaoVisitaHelper.SearchFieldMetadata f = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
               mapSearchFields.put(f.getFieldName(), f);
            }
         }

         return build(entityName, mapSearchFields);
      }

      /**
       * Returns the cached entry, even a cached null. Otherwise it reads
       * "<entity>SearchDescriptor.json" from the classpath, syncs it with the fields without
       * adding new ones, and caches it. The map passed in loses the entries matched during
       * syncing.
       */
      public static SearchDescriptor build(String entityName, Map<String, CartaoVisitaHelper.SearchFieldMetadata> mapSearchFields) {
         if (CartaoVisitaHelper.searchDescriptorsByEntity.containsKey(entityName)) {
            return (SearchDescriptor)CartaoVisitaHelper.searchDescriptorsByEntity.get(entityName);
         } else {
            try {
               InputStream in = getStaticDescriptor(entityName);
               String descriptorStr = IOUtils.toString(in);
               Gson g = new Gson();
               SearchDescriptor instance = (SearchDescriptor)g.fromJson(descriptorStr, SearchDescriptor.class);
               instance.syncronizeWithMetadata(mapSearchFields, false);
               CartaoVisitaHelper.searchDescriptorsByEntity.put(entityName, instance);
               return instance;
            } catch (Exception e) {
               // Any exception while reading, parsing or syncing caches null, so later calls
               // return null without retrying.
               CartaoVisitaHelper.searchDescriptorsByEntity.put(entityName, (SearchDescriptor)null);
               return null;
            }
         }
      }

      private static InputStream getStaticDescriptor(String entityName) throws Exception {
         InputStream in = ClasspathUtils.getFirtResourceInputStream("br/com/meldaria/modelcore/helper/pesquisa/descriptors/" + entityName + "SearchDescriptor.json");
         return in;
      }

      /**
       * Builds an uncached default from the fields that canSearchField accepts. Relation fields
       * are added as unsearchable, described as "field (entity description)". Own fields are added
       * as searchable with the contains match. Any exception yields null.
       */
      public static SearchDescriptor build(List<CartaoVisitaHelper.SearchFieldMetadata> fields) {
         try {
            SearchDescriptor instance = new SearchDescriptor();
            instance.canRelations = true;
            Iterator fieldIterator = fields.iterator();

            while(fieldIterator.hasNext()) {
               CartaoVisitaHelper.SearchFieldMetadata field = (CartaoVisitaHelper.SearchFieldMetadata)fieldIterator.next();
               if (CartaoVisitaHelper.canSearchField(field)) {
                  if (field instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata) {
                     InstanciaVO instVO = ControleUtils.getInstanciaPorNome(field.entityName);
                     // Falls back to the entity name when the instance or its description is
                     // missing.
                     String entityDescription = instVO != null && instVO.getDescricao() != null ? instVO.getDescricao() : field.entityName;
                     instance.relationDescriptors.add(new RelationSearchDescriptor(field.getFieldName(), false, field.getDescription() + " (" + entityDescription + ")", true));
                  } else {
                     instance.fieldDescriptors.add(new FieldSearchDescriptor(field.fieldName, "C", true, field.getDescription(), true));
                  }
               }
            }

            return instance;
         } catch (Exception e) {
            return null;
         }
      }

      /**
       * Parses a user configuration from JSON and syncs it with the fields. Not cached; any parse
       * error gives null.
       */
      public static SearchDescriptor build(char[] config, Map<String, CartaoVisitaHelper.SearchFieldMetadata> mapSearchFields, String entityName) {
         try {
            Gson g = new Gson();
            SearchDescriptor instance = (SearchDescriptor)g.fromJson(new String(config), SearchDescriptor.class);
            if (instance != null) {
               boolean containsStaticDesc = false;

               try {
                  // New fields are appended only when the entity has no static descriptor, that
                  // is, when the resource lookup returns null or throws.
                  if (getStaticDescriptor(entityName) != null) {
                     containsStaticDesc = true;
                  }
               } catch (Exception e) {
               }

               instance.syncronizeWithMetadata(mapSearchFields, !containsStaticDesc);
            }

            return instance;
         } catch (Exception e) {
            return null;
         }
      }

      /**
       * Linear search by field name; returns the first descriptor with that name, or null.
       */
      public FieldSearchDescriptor getFieldDescriptor(CartaoVisitaHelper.SearchFieldMetadata fMetadata) {
         String fName = fMetadata.fieldName;

         for(int i = 0; i < this.fieldDescriptors.size(); ++i) {
            if (((FieldSearchDescriptor)this.fieldDescriptors.get(i)).name.equals(fName)) {
               return (FieldSearchDescriptor)this.fieldDescriptors.get(i);
            }
         }

         return null;
      }

      public RelationSearchDescriptor getRelationDescriptor(String rName) {
         for(int i = 0; i < this.relationDescriptors.size(); ++i) {
            if (((RelationSearchDescriptor)this.relationDescriptors.get(i)).name.equals(rName)) {
               return (RelationSearchDescriptor)this.relationDescriptors.get(i);
            }
         }

         return null;
      }

      /**
       * For relation fields: false when relations are off or no descriptor names the field,
       * otherwise the descriptor's flag. For own fields: true when the descriptor lists no fields
       * at all, false when the field is not listed, otherwise the descriptor's flag.
       */
      public boolean canSearchOnDescriptor(CartaoVisitaHelper.SearchFieldMetadata fMetadata) {
         if (fMetadata instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata) {
            if (!this.canRelations) {
               return false;
            }

            RelationSearchDescriptor rDescriptor = this.getRelationDescriptor(fMetadata.fieldName);
            if (rDescriptor != null) {
               return rDescriptor.searchable;
            }
         } else {
            if (this.fieldDescriptors.size() == 0) {
               return true;
            }

            FieldSearchDescriptor fDescriptor = this.getFieldDescriptor(fMetadata);
            if (fDescriptor != null) {
               return fDescriptor.searchable;
            }
         }

         return false;
      }

      /**
       * copySearchFields is the same map as the argument, so entries matched by a searchable
       * descriptor are removed from the caller's map. Matched searchable fields get hasActive true
       * and a fresh description. Matched fields that cannot search are left unchanged. Descriptors
       * with no field get hasActive false.
       */
      private void syncronizeWithMetadata(Map<String, CartaoVisitaHelper.SearchFieldMetadata> mapSearchFields, Boolean addNewFields) {
         Map<String, CartaoVisitaHelper.SearchFieldMetadata> copySearchFields = mapSearchFields;
         Iterator descriptorIterator = this.fieldDescriptors.iterator();

         FieldSearchDescriptor fDescriptor;
         SearchFieldMetadata searchField;
         while(descriptorIterator.hasNext()) {
            fDescriptor = (FieldSearchDescriptor)descriptorIterator.next();
            searchField = (SearchFieldMetadata)copySearchFields.get(fDescriptor.name);
            if (searchField != null) {
               // Unsearchable matches keep their descriptor values and stay in the map, but the
               // add step below skips them because it also requires canSearch.
               if (!searchField.canSearch) {
                  continue;
               }

               fDescriptor.hasActive = true;
               fDescriptor.description = searchField.getDescription();
               ((Map)copySearchFields).remove(fDescriptor.name);
            } else {
               fDescriptor.hasActive = false;
            }
         }

         descriptorIterator = this.relationDescriptors.iterator();

         RelationSearchDescriptor rDescriptor;
         while(descriptorIterator.hasNext()) {
            rDescriptor = (RelationSearchDescriptor)descriptorIterator.next();
            searchField = (SearchFieldMetadata)copySearchFields.get(rDescriptor.name);
            if (searchField != null) {
               if (!searchField.canSearch) {
                  continue;
               }

               rDescriptor.hasActive = true;
               // Relation descriptions show the field description followed by the entity name in
               // parentheses.
               rDescriptor.description = searchField.getDescription() + " (" + searchField.entityName + ")";
               ((Map)copySearchFields).remove(rDescriptor.name);
            } else {
               rDescriptor.hasActive = false;
            }
         }

         // Leftover searchable fields are appended unsearchable: relations and own fields alike
         // get searchable false, and own fields get the contains match.
         if (addNewFields) {
            descriptorIterator = ((Map)copySearchFields).keySet().iterator();

            while(descriptorIterator.hasNext()) {
               String key = (String)descriptorIterator.next();
               searchField = (SearchFieldMetadata)((Map)copySearchFields).get(key);
               if (searchField.canSearch) {
                  if (searchField instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata) {
                     String entityDescription;
                     try {
                        InstanciaVO instVO = ControleUtils.getInstanciaPorNome(searchField.entityName);
                        entityDescription = instVO != null && instVO.getDescricao() != null ? instVO.getDescricao() : searchField.entityName;
                     } catch (Exception e) {
                        entityDescription = searchField.entityName;
                     }

                     this.relationDescriptors.add(new RelationSearchDescriptor(searchField.getFieldName(), false, searchField.getDescription() + " (" + entityDescription + ")", true));
                  } else {
                     this.fieldDescriptors.add(new FieldSearchDescriptor(searchField.getFieldName(), "C", false, searchField.getDescription(), true));
                  }
               }
            }
         }

      }
   }

   /**
    * Search view of one field, either an own field or, as ForeignSearchFieldMetadata, a
    * related-entity field. Its fields are public and set directly by the helper.
    */
   public static class SearchFieldMetadata {
      public BigDecimal id;
      public String fieldName;
      public String description;
      public int entityType;
      public String type;
      public String uiType;
      public String entityName;
      public boolean isLinkField;
      public boolean isDescriptionField;
      public boolean isPrimaryKey;
      public boolean isCalculado;
      public String mask;
      public String presentationType;
      public boolean canSearch;
      /**
       * Decides whether the field's value goes into row maps; required fields are output even when
       * it is false.
       */
      boolean isVisibleSearchGrid;
      public Map<String, String> options;
      public int size;
      /**
       * User-supplied descriptor; isSearchable prefers it over the one cached for the entity.
       */
      public CartaoVisitaHelper.SearchDescriptor searchDescriptorFromUser;
      final Pattern DATE_REGEX;
      final Pattern TIME_REGEX;
      private static final List<String> fieldsToForceSearch;

      public SearchFieldMetadata() {
         // DATE_REGEX finds two digits, a slash, two digits, a slash and four digits anywhere in a
         // term; isSearchable requires it for "D" and "H" fields.
         this.DATE_REGEX = Pattern.compile("\\d{2}\\/\\d{2}?\\/\\d{4}", 32);
         this.TIME_REGEX = Pattern.compile("\\d{2}:\\d{2}?:\\d{2}", 32);
      }

      /**
       * The options map is created lazily, so a field without options keeps a null map; a
       * duplicate key replaces the earlier text.
       */
      public void addOption(String key, String value) {
         if (this.options == null) {
            this.options = new HashMap();
         }

         this.options.put(key, value);
      }

      public String getFieldName() {
         return this.fieldName;
      }

      public String getDescription() {
         return this.description;
      }

      public String getType() {
         return this.type;
      }

      /**
       * Checks in order: a refusing descriptor (the user one, else the one cached for
       * rootEntityName) wins; then the field must be searchable and not calculated; an empty term
       * accepts it; "S" fields of size 1 to 3 are refused unless forced; "N" needs a numeric term;
       * "D"/"H" need a date-shaped term. Example: an "S" field of size 2 on X is refused for "ab".
       */
      public boolean isSearchable(QueryWord queryWord, String rootEntityName) {
         String term = queryWord != null ? queryWord.getQuery() : "";
         CartaoVisitaHelper.SearchDescriptor searchDescriptor = this.searchDescriptorFromUser != null ? this.searchDescriptorFromUser : (CartaoVisitaHelper.SearchDescriptor)CartaoVisitaHelper.searchDescriptorsByEntity.get(rootEntityName);
         if (searchDescriptor != null && !searchDescriptor.canSearchOnDescriptor(this)) {
            return false;
         } else if (this.canSearch && term != null) {
            if (this.isCalculado) {
               return false;
            } else if ("".equals(term)) {
               return true;
            } else {
               String fullFieldName = rootEntityName + "." + this.fieldName;
               // A size of 0 does not trigger the short-text rule.
               if ("S".equals(this.type) && this.size <= 3 && this.size != 0 && !fieldsToForceSearch.contains(fullFieldName)) {
                  return false;
               } else {
                  // Percent signs from joined words become spaces before the numeric and date
                  // checks.
                  term = term.replaceAll("%", " ");
                  if (!StringUtils.isNumeric(term) && "N".equals(this.type)) {
                     return false;
                  } else if (!this.DATE_REGEX.matcher(term).find() && ("D".equals(this.type) || "H".equals(this.type))) {
                     return false;
                  } else {
                     return true;
                  }
               }
            }
         } else {
            return false;
         }
      }

      static {
         // Full entity.field names exempt from the short-text rule, so UnidadeFederativa.UF stays
         // searchable despite its short size.
         fieldsToForceSearch = new ArrayList();
         fieldsToForceSearch.add("UnidadeFederativa.UF");
      }
   }

   /**
    * Related-entity field. tableAlias names the joined table in SQL, and localFields[i] (a column
    * of the related table) pairs with orignFields[i] (a column of the root row) in the EXISTS
    * join.
    */
   public static class ForeignSearchFieldMetadata extends CartaoVisitaHelper.SearchFieldMetadata {
      public String tableName;
      public String tableAlias;
      public List<String> localFields = new ArrayList();
      public List<String> orignFields = new ArrayList();
   }

   /**
    * Result of parseQueryAndParameters: query holds the WHERE body, and params holds its values in
    * placeholder order.
    */
   public static class ParsedQuery {
      public String pkFieldName;
      public Collection<String> otherEntityPks;
      public Collection<String> allPKs;
      public StringBuilder query;
      public Collection<Object> params;

      public ParsedQuery(String pkFieldName, Collection<String> otherEntityPks, Collection<String> allPks, StringBuilder query, Collection<Object> params) {
         this.pkFieldName = pkFieldName;
         this.otherEntityPks = otherEntityPks;
         this.allPKs = allPks;
         this.query = query;
         this.params = params;
      }
   }

   /**
    * Called for each optional field that passes the other filters; returning false drops the
    * field.
    */
   public static interface FieldInterceptor {
      boolean interceptField(FieldMetadata field);
   }

   /**
    * Search request: an entity, optional comma-separated query words, a limit (5 by default),
    * paging and display flags, and an optional ExternalCriteria carrying extra SQL and other key
    * values.
    */
   public static class Criteria {
      private String entityName;
      private String localEntityName;
      private String pkFieldName;
      private String fieldName;
      private String descriptionFieldName;
      private String pkValue;
      private String query;
      private List<QueryWord> queryWords;
      private int limit;
      private int currentPage;
      private boolean compacted;
      private boolean ignoreEntityCriteria;
      private ExternalCriteria externalCriteria;
      private BigDecimal authenticationID;
      private PesquisaHelper.PesquisaListener pesquisaListener;
      private boolean showFinderError;
      private boolean showInactives;
      private boolean allowShowHierarchicalMode;
      private String[] pks;
      private boolean orderByDesc;

      public Criteria(String entityName) {
         this(entityName, (String)null, 5);
      }

      public Criteria(String entityName, String query) {
         this(entityName, query, 5);
      }

      /**
       * Parses the query at once, so queryWords reflect the constructor's query.
       */
      public Criteria(String entityName, String query, int limit) {
         this.entityName = entityName;
         this.query = query;
         this.limit = limit;
         this.queryWords = new ArrayList();
         this.showFinderError = true;
         this.showInactives = false;
         this.allowShowHierarchicalMode = false;
         this.parserQuery();
      }

      /**
       * Splits the trimmed query on commas into QueryWords. Unless the core boolean parameter read
       * here is true, whitespace inside a word becomes %, and it is also replaced if reading the
       * parameter fails. Example: "joao silva, 123" gives the words "joao%silva" and "123".
       */
      private void parserQuery() {
         if (this.hasQuery()) {
            this.query = this.query.trim();
            String[] splitedWords = this.query.split(",");

            for(int i = 0; i < splitedWords.length; ++i) {
               String word = splitedWords[i];
               word = word.trim();

               try {
                  if (!MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.mantem.espaco.filtro.pesquisa")) {
                     word = word.replaceAll("\\s+", "%");
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  word = word.replaceAll("\\s+", "%");
               }

               QueryWord queryWord = new QueryWord();
               queryWord.query = word;

               try {
                  // A word that parses as a BigDecimal is also kept as a number, used for equality
                  // on "I" fields.
                  queryWord.numericQuery = new BigDecimal(word);
                  queryWord.isNumericQuery = true;
               } catch (NumberFormatException e) {
               }

               this.queryWords.add(queryWord);
            }

         }
      }

      public boolean isAllowShowHierarchicalMode() {
         return this.allowShowHierarchicalMode;
      }

      public void setAllowShowHierarchicalMode(boolean allowShowHierarchicalMode) {
         this.allowShowHierarchicalMode = allowShowHierarchicalMode;
      }

      public boolean isShowFinderError() {
         return this.showFinderError;
      }

      public void setShowFinderError(boolean showFinderError) {
         this.showFinderError = showFinderError;
      }

      public boolean isShowInactives() {
         return this.showInactives;
      }

      public void setShowInactives(boolean showInactives) {
         this.showInactives = showInactives;
      }

      public void setCurrentPage(int currentPage) {
         this.currentPage = currentPage;
      }

      public int getCurrentPage() {
         return this.currentPage;
      }

      public void setPkValue(String value) {
         this.pkValue = value;
      }

      public String getPkValue() {
         return this.pkValue;
      }

      public void setPksFields(String[] pks) {
         this.pks = pks;
      }

      public String[] getPksFields() {
         return this.pks;
      }

      public void setPkFieldName(String pkFieldName) {
         this.pkFieldName = pkFieldName;
      }

      public String getPkFieldName() {
         return this.pkFieldName;
      }

      /**
       * Stores the criteria field name that parseQueryAndParameters uses to choose among composite
       * key members.
       */
      public void setFieldName(String pkFieldName) {
         this.fieldName = pkFieldName;
      }

      public String getFieldName() {
         return this.fieldName;
      }

      public void setDescriptionFieldName(String descriptionFieldName) {
         this.descriptionFieldName = descriptionFieldName;
      }

      public String getDescriptionFieldName() {
         return this.descriptionFieldName;
      }

      public void setCompacted(boolean c) {
         this.compacted = c;
      }

      public boolean isCompacted() {
         return this.compacted;
      }

      public List<QueryWord> getQueryWords() {
         return this.queryWords;
      }

      /**
       * A null or empty query means no query words are used and no match flags are computed.
       */
      public boolean hasQuery() {
         return !StringUtils.isEmpty(this.query);
      }

      public void setAuthenticationID(BigDecimal authID) {
         this.authenticationID = authID;
      }

      public BigDecimal getAuthenticationID() {
         return this.authenticationID;
      }

      public void setExternalCriteria(ExternalCriteria externalCriteria) {
         this.externalCriteria = externalCriteria;
      }

      public ExternalCriteria getExternalCriteria() {
         return this.externalCriteria;
      }

      public String getEntityName() {
         return this.entityName;
      }

      public void setEntityName(String entityName) {
         this.entityName = entityName;
      }

      public String getQuery() {
         return this.query;
      }

      /**
       * Parses the new query into words again.
       */
      public void setQuery(String query) {
         this.query = query;
         this.parserQuery();
      }

      public int getLimit() {
         return this.limit;
      }

      public void setLimit(int limit) {
         this.limit = limit;
      }

      public boolean isIgnoreEntityCriteria() {
         return this.ignoreEntityCriteria;
      }

      public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
         this.ignoreEntityCriteria = ignoreEntityCriteria;
      }

      public void setLocalEntityName(String localEntityName) {
         this.localEntityName = localEntityName;
      }

      public String getLocalEntityName() {
         return this.localEntityName;
      }

      public PesquisaHelper.PesquisaListener getPesquisaListener() {
         return this.pesquisaListener;
      }

      public void setPesquisaListener(PesquisaHelper.PesquisaListener pesquisaListener) {
         this.pesquisaListener = pesquisaListener;
      }

      public boolean isOrderByDesc() {
         return this.orderByDesc;
      }

      public void setOrderByDesc(boolean orderByDesc) {
         this.orderByDesc = orderByDesc;
      }
   }

   /**
    * One comma-separated search word; numericQuery is set only when the word parses as a number.
    */
   public static class QueryWord {
      String query;
      boolean isNumericQuery;
      BigDecimal numericQuery;

      public String getQuery() {
         return this.query;
      }

      public boolean isNumericQuery() {
         return this.isNumericQuery;
      }

      public BigDecimal getNumericQuery() {
         return this.numericQuery;
      }
   }

   /**
    * Extra restrictions ANDed into the parsed query: a SQL fragment with its parameters, and other
    * key values by field name. The value "__entityExp" marks keys already covered by the entity's
    * own criteria.
    */
   public static class ExternalCriteria {
      private StringBuffer query = new StringBuffer();
      private Collection<Object> params = new ArrayList();
      private Map<String, String> otherPks = new HashMap();

      /**
       * Replaces any SQL gathered so far, while appendSql adds to it.
       */
      public ExternalCriteria setQuery(String query) {
         this.query = new StringBuffer(query);
         return this;
      }

      public ExternalCriteria appendSql(String sql) {
         this.query.append(sql);
         return this;
      }

      /**
       * Parameters must follow the order of the fragment's placeholders, and they are appended
       * after all the query's own parameters.
       */
      public ExternalCriteria addParam(Object param) {
         this.params.add(param);
         return this;
      }

      public ExternalCriteria addOtherPk(String pkName, String pkValue) {
         this.otherPks.put(pkName, pkValue);
         return this;
      }

      public String getQuery() {
         return this.query.toString();
      }

      public Collection<Object> getParams() {
         return this.params;
      }

      public Map<String, String> getOtherPks() {
         return this.otherPks;
      }
   }
}
