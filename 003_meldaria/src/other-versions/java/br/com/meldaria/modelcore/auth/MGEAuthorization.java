/*
 * Finds a user's access level for a module in PermissaoAcesso records and tests requested options
 * against it. load reads a user record keyed (0, module, userID) and a group record keyed
 * (groupID, module, 0). A user record takes precedence over a group record, and with neither the
 * level is 0. checkAccess passes if any requested option is granted and otherwise throws
 * AuthorizationException.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.PermissaoAcessoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MGEAcesso;

import java.io.Serializable;

import javax.ejb.FinderException;

public class MGEAuthorization implements Serializable {
   public static void checkAccess(AuthenticationInfo authInfo, String idModule, int type) throws Exception {
      checkAccess(authInfo, idModule, new int[]{type});
   }

   public static void checkAccess(AuthenticationInfo authInfo, String idModule, int[] type) throws Exception {
      // User IDs at or below zero skip the check and pass. intValue drops any fraction first.
      if (authInfo.getUserID().intValue() > 0) {
         MGEAcesso acesso = load(authInfo, idModule);

         // An empty option array grants nothing and reaches the throw.
         for(int i = 0; i < type.length; ++i) {
            if (acesso.getPermissao(type[i])) {
               return;
            }
         }

         throw new AuthorizationException("Usuário sem autorização para esta opção.");
      }
   }

   public static MGEAcesso load(AuthenticationInfo authInfo, String idModule) throws Exception {
      PermissaoAcessoVO usuAceVO = null;
      PermissaoAcessoVO gruAceVO = null;
      if (idModule == null) {
         throw new IllegalArgumentException("Identificador de acessos do módulo não pode ser nulo.");
      } else {
         try {
            // Both lookups always run. A FinderException only leaves that record null.
            Object[] o = new Object[]{BigDecimalUtil.valueOf(0L), idModule, authInfo.getUserID()};
            usuAceVO = (PermissaoAcessoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PermissaoAcesso", o, PermissaoAcessoVO.class);
         } catch (FinderException e) {
         }

         try {
            Object[] o = new Object[]{authInfo.getGroupID(), idModule, BigDecimalUtil.valueOf(0L)};
            gruAceVO = (PermissaoAcessoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PermissaoAcesso", o, PermissaoAcessoVO.class);
         } catch (FinderException e) {
         }

         int accessValue = 0;
         // Example: a user record with TIPOACESSO null and a group record with 7 gives 0, because
         // the user record exists and the group record is never read.
         if (usuAceVO != null) {
            accessValue = usuAceVO.getTIPOACESSO() == null ? 0 : usuAceVO.getTIPOACESSO().intValue();
         } else if (gruAceVO != null) {
            accessValue = gruAceVO.getTIPOACESSO() == null ? 0 : gruAceVO.getTIPOACESSO().intValue();
         }

         return new MGEAcesso(accessValue, accessValue);
      }
   }
}
