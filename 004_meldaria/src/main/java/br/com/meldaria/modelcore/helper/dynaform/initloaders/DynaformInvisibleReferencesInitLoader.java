/*
 * Lists the names of an entity's references to hide in its form, as a JSON array. A reference is
 * added when it has an app_profile parameter and ApplicationProfileManager reports it invisible.
 * It is also added when its target entity's instance has a resource ID registered in TRDPCO as an
 * additional screen and the user holds no authorization on it. A reference hidden by both checks
 * appears twice. The array stays null when nothing is hidden or no DAO exists. Failures in the
 * second check are printed per reference; others are registered under CORE_E05019 and rethrown.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DynaformInvisibleReferencesInitLoader implements DynaformInitializeConfigLoader {

	private static final String CONFIG_KEY = "invisibleReferences";
	
	private static final String APP_PROFILE_KEY = "app_profile";
	
	/**
	 * Finder on dd.Instancia by name; its argument is replaced for each reference before it runs.
	 */
	FinderWrapper finderInstancia = new FinderWrapper("dd.Instancia", "this.nome = ?", (Object[]) null);
	
    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
    	return CONFIG_KEY;
    }

	@Override
	public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {		
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			
			// A PersistenceException leaves dao null, so the method returns a config with a null
			// array instead of failing.
			EntityDAO dao = null;
			try {
				 dao =  DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
			} catch (PersistenceException e) {}
			
			JsonArray invisibleRelations = null;
			if (dao != null) {    			
				
    			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    			// Built once before the loop; only the RESID parameter changes per reference.
    			NativeSql sqlExistsTelaAdicional = new NativeSql(jdbc);
				sqlExistsTelaAdicional.appendSql("SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESID");
				
				String targetName;
				String parameterName;
				Map<String, String> params;
				for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
                    params = ref.getParameters();
                    // Only the app_profile parameter triggers the profile visibility check.
                    for (Iterator<String> iParams = params.keySet().iterator(); iParams.hasNext(); ) {
                        parameterName = iParams.next();
                        if (APP_PROFILE_KEY.equals(parameterName)) {
                            String value = params.get(parameterName);
                            
                            // Falls back to the target entity when the reference name is null or
                            // empty.
                            targetName = StringUtils.getEmptyAsNull(ref.getName());
                            if (targetName == null) {
                            	targetName = ref.getTargetEntity();
                            } 
                            
                            // The visibility key joins entity and target with a hyphen, e.g.
                            // entity "A" and target "B" give "A-B".
                            if (!ApplicationProfileManager.getInstance().isReferenceVisible(entityName + "-" + targetName, ref)) {
                            	// Created lazily so the result stays null when no reference is
                            	// hidden.
                            	if (invisibleRelations == null) {
                            		invisibleRelations = new JsonArray();	
                            	}
                            	invisibleRelations.add(new JsonPrimitive(targetName));
                            }
                        }
                    }
                    
                    // Recomputed because the block above sets targetName only for references with
                    // app_profile.
                    targetName = StringUtils.getEmptyAsNull(ref.getName());
                    // Carregando as permissões de acesso da aba detalhe (se houver alguma).
                    try {
                    	// Looks up the Instancia named after the target entity; only the first
                    	// match is used.
                    	finderInstancia.setFinderArguments(new Object[]{ref.getTargetEntity()});
                        Collection instancias = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finderInstancia);
                        if (!instancias.isEmpty()) {
                            InstanciaVO instanciaVO = (InstanciaVO) instancias.iterator().next();
                            String resourceID2 = instanciaVO.getResourceID();
                            if (targetName == null) {
                            	targetName = ref.getTargetEntity();
                            } 
                            if (StringUtils.isNotEmpty(resourceID2)) {
                                sqlExistsTelaAdicional.setNamedParameter("RESID", resourceID2);
                                final ResultSet rset = sqlExistsTelaAdicional.executeQuery();
                                // Authorization is checked only when TRDPCO holds a resourceID row
                                // whose value is the instance's resource ID.
                                if (rset.next()) { // Abaixo só consulte as permissoes, se existir tela adicional.
                                	MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID2, userID);
                                 	// Hidden when the user holds no authorization at all on that
                                 	// resource.
                                 	if (!auth.hasAnyAuthorization()) {
                                 		if (invisibleRelations == null) {
                                    		invisibleRelations = new JsonArray();	
                                    	}
                                    	invisibleRelations.add(new JsonPrimitive(targetName));
	                                }
                                }
                                try {
                                    rset.close();
                                } catch (Exception e2) {
                                }
                            }
                        }
                    } catch (Exception ex3) {
                        // A failure affects only this reference; the loop goes on with the next
                        // one.
                        System.out.println("[DynaformInvisibleReferencesInitLoader] Erro ao acarregar permissões de acesso da aba detalhe " + targetName + ": " + ex3.getMessage());
                    }
                }
			}
			
			// invisibleRelations may be null here.
			return new DynaformConfig(CONFIG_KEY, invisibleRelations);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05019", new IllegalStateException(e));
		} finally {
			// Closed in reverse order of opening; jdbc is still null when no DAO was found.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
