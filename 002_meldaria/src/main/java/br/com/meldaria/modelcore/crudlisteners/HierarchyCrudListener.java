/*
 * Expands hierarchical (parent/child) entity listings. Before a find whose where carries the
 * personalized-filter marker, it records the entity, its key field and its analytic flag field,
 * and may restrict the query to analytic rows. After the result is loaded, it walks the tree with
 * repeated finds, adding missing ancestors and, for HTML5 clients, descendants to the same result
 * collection. Without the marker it instead tags each row with a transient HASCHILDREN flag, using
 * one query on the parent column. Instance fields carry state from beforeFind into afterResult, so
 * the hierarchical path relies on beforeFind having run first on the same instance.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HierarchyCrudListener extends CRUDServiceListenerAdapter {
   private static final int IN_COLLECTION_MAX_PARAMS = 1000;
   /**
    * Parent column name, resolved from the table in afterResult before any relation search uses
    * it.
    */
   private String nomeCampoPai;
   /**
    * ANALITICO or ANALITICA, whichever the entity has; it stays null if neither exists, which
    * turns off both the analytic filter and the hierarchical expansion.
    */
   private String nomeCampoAnalitico;
   private String nomeCampoChave;
   /**
    * Cached once found by loadTableName and never cleared, so later calls on the same instance
    * reuse it.
    */
   private String tableName;
   private String entityName;
   /**
    * Marker a caller places inside the where clause to ask for hierarchical handling; a where
    * holding nothing else is exactly this string.
    */
   public static final String CHAVE_PERSNALIZED_FILTER = "/*HAS_PERSONALIZED_FILTER*/";
   public static final String CAMPO_GRAU = "GRAU";
   /**
    * Entities whose key field must be picked by name rather than taken as the first key member;
    * filled in the static block.
    */
   public static final Map<String, String> campoChave = new HashMap();

   public void beforeFind(FinderWrapper finder) throws Exception {
      // Only finds whose where contains the marker are changed; a null where is treated as empty
      // and skipped.
      if (StringUtils.getNullAsEmpty(finder.getWhere()).indexOf("/*HAS_PERSONALIZED_FILTER*/") > -1) {
         this.entityName = finder.getEntity();
         boolean usarCampoEspecificoParaChave = campoChave.containsKey(this.entityName);
         EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(this.entityName);
         Map allFields = entityDAO.getSQLProvider().getAllFieldsByName();
         if (allFields.containsKey("ANALITICO")) {
            this.nomeCampoAnalitico = "ANALITICO";
         } else if (allFields.containsKey("ANALITICA")) {
            this.nomeCampoAnalitico = "ANALITICA";
         }

         // For mapped entities the key members are scanned for the mapped name; if none matches,
         // the labelled block is left and nomeCampoChave keeps whatever value it already had.
         keyFieldSearch: {
            if (usarCampoEspecificoParaChave) {
               String nomeCampoParaChave = (String)campoChave.get(this.entityName);
               Iterator members = entityDAO.getEntity().getEntityKey().getMembers().iterator();

               String fieldName;
               do {
                  if (!members.hasNext()) {
                     break keyFieldSearch;
                  }

                  EntityKeyMember member = (EntityKeyMember)members.next();
                  fieldName = member.getFieldName();
               } while(!nomeCampoParaChave.equals(fieldName));

               this.nomeCampoChave = fieldName;
            } else {
               // Unmapped entities use the first key member, so a composite key is reduced to that
               // one field.
               this.nomeCampoChave = ((EntityKeyMember)entityDAO.getEntity().getEntityKey().getMembers().iterator().next()).getFieldName();
            }
         }

         boolean aplFiltroAnaCrudHierarquico = MGECoreParameter.getParameterAsBoolean("mgecore.apl.filtro.ana.crud.hierarquico");
         boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", Boolean.FALSE);
         // The analytic filter always applies to non-HTML5 requests, and to HTML5 requests only
         // when the core parameter enables it; the test reduces to !isHTML5 ||
         // aplFiltroAnaCrudHierarquico.
         if (this.nomeCampoAnalitico != null && (!isHTML5 || isHTML5 && aplFiltroAnaCrudHierarquico)) {
            String where = finder.getWhere();
            // A where whose length equals the marker's holds no other condition, so no AND is
            // added; otherwise the extra condition is joined to the existing one, e.g. marker plus
            // CODEMP = ? becomes that text followed by AND ANALITICO = 'S'.
            if (where.length() != "/*HAS_PERSONALIZED_FILTER*/".length()) {
               where = where + " AND ";
            }

            finder.setWhere(where + this.nomeCampoAnalitico + " = 'S' ");
         }
      }

   }

   public void afterResult(Collection result) throws Exception {
      // The main finder comes from the session rather than from a parameter; if it is absent,
      // neither branch runs.
      FinderWrapper finder = (FinderWrapper)JapeSession.getProperty("doLoadRecords.mainFinder");
      // PlanoContaECD is the one entity whose codes are handled as strings; all others are read as
      // BigDecimal.
      boolean isCampoCodigoString = "PlanoContaECD".equals(this.entityName);
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
      this.loadTableName();
      String termThis;
      String campo;
      if (!result.isEmpty() && finder != null && StringUtils.getNullAsEmpty(finder.getWhere()).indexOf("/*HAS_PERSONALIZED_FILTER*/") > -1) {
         boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", Boolean.FALSE);
         // The original where, marker included, is reused as an extra condition on the descendant
         // search, so loaded children respect the user's filter.
         String personalizedFilter = StringUtils.getEmptyAsNull(finder.getWhere()) != null ? " AND " + finder.getWhere() : "";
         if (this.nomeCampoAnalitico != null && this.tableName != null) {
            this.nomeCampoPai = MGEUtils.getNomeCampoPai(this.tableName, jdbc);
            if (isCampoCodigoString) {
               // Both branches do the same work: record each row's key to prevent duplicates,
               // queue its parent for ancestor loading, and under HTML5 queue its key for
               // descendant loading.
               Set<String> parentsToLoad = new HashSet();
               Set<String> childrenToLoad = new HashSet();
               Set<String> valuesAlreadyOnResult = new HashSet();
               Iterator ite = result.iterator();

               while(ite.hasNext()) {
                  DynamicVO vo = (DynamicVO)ite.next();
                  GeracaoEDIHelper.decriptDadosCliente(vo);
                  String codigoPai = this.getCodigoPaiFromStringCode(vo);
                  valuesAlreadyOnResult.add(vo.asString(this.nomeCampoChave));
                  if (codigoPai != null) {
                     parentsToLoad.add(codigoPai);
                  }

                  if (isHTML5) {
                     childrenToLoad.add(vo.asString(this.nomeCampoChave));
                  }
               }

               // Ancestors are loaded first; the descendant pass then shares
               // valuesAlreadyOnResult, so rows already added as ancestors are not added twice.
               this.buscaRelacionamentosFromStringCode(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false);
               if (isHTML5) {
                  this.buscaRelacionamentosFromStringCode(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true);
               }
            } else {
               Set<BigDecimal> parentsToLoad = new HashSet();
               Set<BigDecimal> childrenToLoad = new HashSet();
               Set<BigDecimal> valuesAlreadyOnResult = new HashSet();
               Iterator ite = result.iterator();

               while(ite.hasNext()) {
                  DynamicVO vo = (DynamicVO)ite.next();
                  GeracaoEDIHelper.decriptDadosCliente(vo);
                  BigDecimal codigoPai = this.getCodigoPai(vo);
                  valuesAlreadyOnResult.add(vo.asBigDecimal(this.nomeCampoChave));
                  if (codigoPai != null) {
                     parentsToLoad.add(codigoPai);
                  }

                  if (isHTML5) {
                     childrenToLoad.add(vo.asBigDecimal(this.nomeCampoChave));
                  }
               }

               // Rebuilds the finder's bound values so they can be passed again with
               // personalizedFilter; strings are kept as they are, and every other value is cast
               // to Double, so any other type fails here.
               Set<Object> filterValues = new HashSet();
               BigDecimal value;
               if (finder.getWhere() != null) {
                  for(int i = 0; i < finder.getValues().length; ++i) {
                     if (finder.getValues()[i] instanceof String) {
                        filterValues.add(finder.getValues()[i]);
                     } else {
                        // Values whose text is in exponent form, such as 1.0E7, are set to scale
                        // 0; others keep the scale of the exact double conversion.
                        if (finder.getValues()[i].toString().toUpperCase().contains("E")) {
                           value = (new BigDecimal(((Double)finder.getValues()[i]).doubleValue())).setScale(0);
                        } else {
                           value = new BigDecimal(((Double)finder.getValues()[i]).doubleValue());
                        }

                        filterValues.add(value);
                     }
                  }
               }

               // The ancestor pass gets no user filter, so a filtered row still gets its full path
               // to the root, while the descendant pass applies the filter and its values.
               this.buscaRelacionamentos(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false, "", null);
               if (isHTML5) {
                  this.buscaRelacionamentos(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true, personalizedFilter, filterValues);
               }
            }
         }
      } else if (!result.isEmpty() && finder != null) {
         // Non-hierarchical path: the field that identifies each row is the entity's mask field,
         // or the finder's order-by when there is no mask or reading it fails.
         termThis = "this.";

         try {
            String mask = StringUtils.blankWhenEmpty(DataDictionaryUtils.getMaskFieldByEntity(finder.getEntity()));
            campo = mask.trim().equals("") ? finder.getOrderBy() : mask;
         } catch (Exception exp) {
            campo = finder.getOrderBy();
         }

         if (campo != null && this.tableName != null) {
            this.nomeCampoPai = MGEUtils.getNomeCampoPai(this.tableName, jdbc);
            int containsThis = campo.indexOf(termThis);
            if (containsThis > -1) {
               // Removes the this. prefix so the name works both with asBigDecimal and as a column
               // value source for the parent query.
               campo = campo.replace(termThis, "");
            }

            Set<BigDecimal> paisList = new HashSet();
            Iterator ite = result.iterator();

            while(ite.hasNext()) {
               DynamicVO vo = (DynamicVO)ite.next();
               GeracaoEDIHelper.decriptDadosCliente(vo);
               paisList.add(vo.asBigDecimal(campo));
            }

            // One query returns every parent value that matches a loaded row; a row whose value
            // appears among them has at least one child.
            NativeSql queBuscaChildrens = new NativeSql(jdbc);
            queBuscaChildrens.appendSql("SELECT " + this.nomeCampoPai);
            queBuscaChildrens.appendSql(" FROM " + this.tableName + " WHERE ");
            queBuscaChildrens.appendSql(SQLUtils.buildINClauseByValues(this.nomeCampoPai, paisList));
            queBuscaChildrens.setReuseStatements(true);
            ResultSet rsetBuscaChildrens = null;

            try {
               rsetBuscaChildrens = queBuscaChildrens.executeQuery();
               // paisList is reused: from here it holds the parent values found in the table, not
               // the row values.
               paisList = new HashSet();

               Iterator ite1;
               while(rsetBuscaChildrens.next()) {
                  paisList.add(rsetBuscaChildrens.getBigDecimal(this.nomeCampoPai));
               }

               ite1 = result.iterator();

               while(ite1.hasNext()) {
                  DynamicVO vo = (DynamicVO)ite1.next();
                  GeracaoEDIHelper.decriptDadosCliente(vo);
                  // Transient properties must be allowed before HASCHILDREN, which is not an
                  // entity field, can be set on the row.
                  vo.setAceptTransientProperties(true);
                  if (paisList.contains(vo.asBigDecimal(campo))) {
                     vo.setProperty("HASCHILDREN", "S");
                  } else {
                     vo.setProperty("HASCHILDREN", "N");
                  }
               }
            } finally {
               JdbcUtils.closeResultSet(rsetBuscaChildrens);
            }

            NativeSql.releaseResources(queBuscaChildrens);
         }
      }

   }

   /**
    * Tries the session's dataset first, then the dataset info, and takes the table of the root
    * entity's main object; if neither is in the session, tableName stays null and afterResult adds
    * nothing.
    */
   private void loadTableName() {
      if (this.tableName == null) {
         DataSet dataSet = (DataSet)JapeSession.getProperty("doLoadRecords.dataSet");
         if (dataSet != null) {
            EntityMetaData emd = dataSet.getRootEntityDAO().getEntity();
            this.tableName = emd.getEntityObject(emd.getMainObject()).getTable();
         }
      }

      if (this.tableName == null) {
         DatasetUtils.DatasetInfo datasetInfo = (DatasetUtils.DatasetInfo)JapeSession.getProperty("doLoadRecords.dsInfo");
         if (datasetInfo != null) {
            EntityMetaData entityMetadata = datasetInfo.entityDAO.getEntity();
            this.tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();
         }
      }

   }

   private void buscaRelacionamentos(Set<BigDecimal> codigos, EntityFacade dwfFacade, Collection globalResult, Set<BigDecimal> valuesAlreadyOnResult, boolean isFilhos) throws Exception {
      this.buscaRelacionamentos(codigos, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos, "", null);
   }

   /**
    * Loads one tree level per call and recurses on the next level until a level yields nothing
    * new. With isFilhos false it fetches rows whose key is in codigos (the parents) and queues
    * their own parents; with true it fetches rows whose parent field is in codigos (the children)
    * and queues their keys. E.g. with rows 3→2→1 and only 3 loaded, the ancestor pass fetches 2,
    * then 1, then stops because 1 has no parent.
    */
   private void buscaRelacionamentos(Set<BigDecimal> codigos, EntityFacade dwfFacade, Collection globalResult, Set<BigDecimal> valuesAlreadyOnResult, boolean isFilhos, String personalizedFilter, Set<Object> filterValues) throws Exception {
      if (codigos != null && !codigos.isEmpty()) {
         Set<BigDecimal> relationsToLoad = new HashSet();
         List<BigDecimal> codigosList = new ArrayList(codigos);
         List<Object> filterValuesList = new ArrayList();
         if (filterValues != null) {
            filterValuesList.addAll(filterValues);
         }

         // Codes are queried in blocks of 1000 to stay within the IN clause limit
         for(int i = 0; i < codigosList.size(); i += 1000) {
            List<BigDecimal> codigosSubList = codigosList.subList(i, Math.min(i + 1000, codigosList.size()));
            String workingField = isFilhos ? this.nomeCampoPai : this.nomeCampoChave;
            // The code sublist is bound as parameter 0 for inCollection[0]; the filter values
            // follow it, so placeholders in personalizedFilter line up after the list.
            Collection<Object> params = new ArrayList();
            params.add(codigosSubList);
            if (!filterValuesList.isEmpty()) {
               params.addAll(filterValuesList);
            }

            // The key <> parent condition leaves out rows that are their own parent, which would
            // otherwise be queued again at every level.
            FinderWrapper finder = new FinderWrapper(this.entityName, "this." + workingField + " inCollection[0] AND this." + this.nomeCampoChave + " <> this." + this.nomeCampoPai + personalizedFilter, params.toArray());
            Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
            Iterator<DynamicVO> ite = vos.iterator();

            while(ite.hasNext()) {
               DynamicVO vo = (DynamicVO)ite.next();
               BigDecimal keyValue = vo.asBigDecimal(this.nomeCampoChave);
               // A row is added to the caller's result only once; valuesAlreadyOnResult is shared
               // across all levels and both passes.
               if (!valuesAlreadyOnResult.contains(keyValue)) {
                  globalResult.add(vo);
                  valuesAlreadyOnResult.add(keyValue);
               }

               if (isFilhos) {
                  relationsToLoad.add(keyValue);
               } else {
                  BigDecimal codigoPai = this.getCodigoPai(vo);
                  // Parents already present are not queued, which ends the ancestor walk at nodes
                  // that are already loaded.
                  if (codigoPai != null && !valuesAlreadyOnResult.contains(codigoPai)) {
                     relationsToLoad.add(codigoPai);
                  }
               }
            }
         }

         if (!relationsToLoad.isEmpty()) {
            this.buscaRelacionamentos(relationsToLoad, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos, personalizedFilter, filterValues);
         }

      }
   }

   // A parent code at or below -9999 means the record has no parent
   private BigDecimal getCodigoPai(DynamicVO vo) {
      long result = vo.asLong(this.nomeCampoPai);
      return result <= -9999L ? null : BigDecimal.valueOf(result);
   }

   /**
    * String-key counterpart of buscaRelacionamentos, used for PlanoContaECD, with the same
    * level-by-level recursion but without the self-parent exclusion or any user filter.
    */
   private void buscaRelacionamentosFromStringCode(Set<String> codigos, EntityFacade dwfFacade, Collection globalResult, Set<String> valuesAlreadyOnResult, boolean isFilhos) throws Exception {
      if (codigos != null && !codigos.isEmpty()) {
         Set<String> relationsToLoad = new HashSet();
         List<String> codigosList = new ArrayList(codigos);

         for(int i = 0; i < codigosList.size(); i += 1000) {
            List<String> codigosSubList = codigosList.subList(i, Math.min(i + 1000, codigosList.size()));
            String workingField = isFilhos ? this.nomeCampoPai : this.nomeCampoChave;
            FinderWrapper finder = new FinderWrapper(this.entityName, "this." + workingField + " inCollection[0]", new Object[]{codigosSubList});
            Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
            Iterator<DynamicVO> ite = vos.iterator();

            while(ite.hasNext()) {
               DynamicVO vo = (DynamicVO)ite.next();
               String keyValue = vo.asString(this.nomeCampoChave);
               if (!valuesAlreadyOnResult.contains(keyValue)) {
                  globalResult.add(vo);
                  valuesAlreadyOnResult.add(keyValue);
               }

               if (isFilhos) {
                  relationsToLoad.add(keyValue);
               } else {
                  String codigoPai = this.getCodigoPaiFromStringCode(vo);
                  if (codigoPai != null && !valuesAlreadyOnResult.contains(codigoPai)) {
                     relationsToLoad.add(codigoPai);
                  }
               }
            }
         }

         if (!relationsToLoad.isEmpty()) {
            this.buscaRelacionamentosFromStringCode(relationsToLoad, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos);
         }

      }
   }

   /**
    * Parent codes that are not numbers are returned unchanged, and numeric ones at or below -9999
    * mean no parent. E.g. "-9999" gives null, while "1.01" fails to parse and is returned as is. A
    * null code also fails Long.valueOf and stays null.
    */
   private String getCodigoPaiFromStringCode(DynamicVO vo) {
      String result = vo.asString(this.nomeCampoPai);

      try {
         long codigoPaiConvertido = Long.valueOf(result);
         if (codigoPaiConvertido <= -9999L) {
            result = null;
         }
      } catch (NumberFormatException e) {
      }

      return result;
   }

   static {
      // PlanoContaECD is keyed on CTACTB and FormatadorRemessa on CODIGO; every other entity uses
      // its first key member.
      campoChave.put("PlanoContaECD", "CTACTB");
      campoChave.put("FormatadorRemessa", "CODIGO");
   }
}
