/*
 * Builds a UserProfile for one user from the user record and resource authorizations. A profile is
 * granted by an S flag on the user record or, failing that, by hasProfileFeatures, where GESTOR
 * depends on the share of manager resources the user can reach. A process from ProcessesUtil is
 * kept when the user is authorized on any of its resources and the user's CONTACESSO letters do
 * not exclude it.
 */
package br.com.meldaria.modelcore.evo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserProfileHelper {

    private UserProfileHelper() {
    }

    public static UserProfile getProfile(BigDecimal codUsu) throws Exception {
        JapeWrapper dao = JapeFactory.dao("Usuario");
        DynamicVO usuarioVO = dao.findByPK(codUsu);
        return getProfile(usuarioVO);
    }

    public static UserProfile getProfile(DynamicVO usuarioVO) throws Exception {
        // Profiles are computed before processes, but neither step depends on the other; both use
        // the user code read from the record.
        UserProfile userProfile = new UserProfile(usuarioVO.asBigDecimal("CODUSU"), usuarioVO.asBigDecimal("CODGRUPO"));
        userProfile.addAllProfiles(buildProfiles(usuarioVO, userProfile.getCodUsuario()));
        userProfile.addAllProcesses(buildProcesses(userProfile.getCodUsuario()));
        return userProfile;
    }

    private static List<ProfileType> buildProfiles(DynamicVO usuarioVO, BigDecimal codUsu) throws Exception {
        String hasDeclaredEvoProfile = null;
        List<ProfileType> userProfiles = new ArrayList<>();
        for (ProfileType profile : ProfileType.values()) {
            // Each profile name, such as GESTOR, is read as a field of the user record; a value of
            // S adds the profile without calling hasProfileFeatures.
            hasDeclaredEvoProfile = StringUtils.getNullAsEmpty(usuarioVO.asString(profile.toString()));
            if ("S".equals(hasDeclaredEvoProfile)) {
                userProfiles.add(profile);
            } else if (hasProfileFeatures(profile, codUsu)) {
                userProfiles.add(profile);
            }
        }
        return userProfiles;
    }

    private static boolean hasProfileFeatures(ProfileType profile, BigDecimal codUsu) throws Exception {
        // OPERACIONAL is always granted, so every built profile list contains it; IMPLANTADOR and
        // PROPRIETARIO come only from the S flag.
        switch (profile) {
            case GESTOR:
                return isManagerProfile(codUsu);
            case IMPLANTADOR:
                return false;
            case OPERACIONAL:
                return true;
            case PROPRIETARIO:
                return false;
            default:
                return false;
        }
    }

    private static boolean isManagerProfile(BigDecimal codUsu) throws Exception {
        MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = null;
        List<String> resourcesIds = ProfilesUtil.getResourcesIdsByProfile(ProfileType.GESTOR);
        int totalOfResourcesIds = resourcesIds.size();
        int totalOfAccessUser = 0;
        for (String resourceId : resourcesIds) {
            resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, codUsu);
            if (resourceAuth != null && resourceAuth.hasAnyAuthorization()) {
                totalOfAccessUser++;
            }
        }
        // The size check keeps 0.0/0.0 out of the division below, and zero granted resources
        // returns false directly.
        if (totalOfResourcesIds == 0 || totalOfAccessUser == 0) {
            return false;
        }
        // With twelve GESTOR IDs, access to 3 gives 25% and fails, while access to 4 gives about
        // 33.3% and passes.
        double percentageAccess = ((double) totalOfAccessUser / (double) totalOfResourcesIds) * 100;
        if (percentageAccess >= 27) {
            return true;
        }
        return false;
    }

    private static List<ProcessType> buildProcesses(BigDecimal codUsu) throws Exception {
        MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = null;
        List<ProcessType> processes = new ArrayList<>();
        // HashMap iteration order follows neither enum order nor insertion order, so the order of
        // the returned processes is not fixed.
        for (Map.Entry<ProcessType, List<String>> process : ProcessesUtil.getAllProcess().entrySet()) {
            for (String resourceId : process.getValue()) {
                resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, codUsu);
                // The exception check runs only after an authorization is found. The break stops a
                // process from being added twice when several of its resources are authorized.
                if (resourceAuth.hasAnyAuthorization() && !hasUserAccessException(process.getKey(), codUsu)) {
                    processes.add(process.getKey());
                    break;
                }
            }
        }
        return processes;
    }


    private static boolean hasUserAccessException(ProcessType processType, BigDecimal codUsu) throws Exception {
        // CONTACESSO holding R removes RECEBIMENTOS, and holding D removes PAGAMENTOS, each
        // independently of the other.
        if (ProcessType.RECEBIMENTOS == processType || ProcessType.PAGAMENTOS == processType) {
            // The column is queried on every call, once for each authorized resource tried for
            // these two processes.
            String contAcesso = StringUtils.getNullAsEmpty(buildAccessRestritions(codUsu));
            if (ProcessType.RECEBIMENTOS == processType && contAcesso.contains("R")) return true;
            if (ProcessType.PAGAMENTOS == processType && contAcesso.contains("D")) return true;
        }
        return false;
    }

    private static String buildAccessRestritions(BigDecimal codUsu) throws Exception {
        NativeSql query = null;
        JdbcWrapper jdbc = null;
        String accessUser = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            query = new NativeSql(jdbc);
            query.appendSql("SELECT CONTACESSO  FROM TSIUSU WHERE CODUSU = :CODUSU");
            query.setNamedParameter("CODUSU", codUsu);
            ResultSet resultSet = query.executeQuery();
            // Only the first row is read; when the user has no row, the method returns null.
            if (resultSet.next()) {
                accessUser = resultSet.getString("CONTACESSO");
            }
        } finally {
            // Resources are released in finally, so the JDBC session is closed even when the query
            // throws.
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
        return accessUser;
    }
}
