/*
 * Limits a finder over release records to those that the acting user may release. `beforeFind`
 * keeps any existing filter and arguments and adds conditions to them. Those conditions allow rows
 * with no releasing user (CODUSULIB 0), rows assigned to this user, and rows assigned to users
 * this user substitutes for today. It also adds optional status filtering and fixed TIPO and SINAL
 * conditions. The acting user is the logged-in one when the isLiberador session property is "S";
 * otherwise it comes from the user and password stored in the session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TransferenciaCrudListener
  extends DatasetCRUDListenerAdapter
{
  public void beforeFind(FinderWrapper finder)
    throws Exception
  {
    EntityFacadeFactory.getDWFFacade();
    

    // The existing filter and arguments are copied, so the new conditions are ANDed to them
    // instead of replacing them.
    StringBuffer where = finder.getWhere() != null ? 
      new StringBuffer(finder.getWhere()) : 
      new StringBuffer();
    

    Collection<Object> params = finder.getValues() != null ? 
      new ArrayList<Object>(Arrays.asList(finder.getValues())) : 
      new ArrayList<Object>();
    

    String usuario = JapeSession.getPropertyAsString("br.com.meldaria.transferencia.usuario");
    

    String senha = JapeSession.getPropertyAsString("br.com.meldaria.transferencia.senha");
    

    boolean isUsuLogado = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.isLiberador"));
    


    boolean pendentes = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.pendentes"));
    
    UsuarioVO usuVO = null;
    if (isUsuLogado) {
      usuVO = AuthenticationInfo.getCurrent().getUsuVO();
    } else {
      usuVO = AuthorizationHelper.getUserAuthenticate(usuario, senha);
    }
    BigDecimal codUsu = usuVO.getCODUSU();
    // An empty user code is refused with a registered error.
    if (BigDecimalUtil.isEmpty(codUsu)) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E05429", new Exception("Usuário Zero não pode liberar limites!")));
    }
    if (StringUtils.isNotEmpty(where)) {
      where.append(" AND ");
    }
    where.append("(this.CODUSULIB = 0 ");
    
    where.append(" OR this.CODUSULIB = ? ");
    // Each of the two "?" markers is bound to codUsu, in the order it appears.
    params.add(codUsu);
    
    where.append(" OR this.CODUSULIB IN ");
    where.append(" (SELECT CODUSU FROM TSISUPL WHERE CODUSUSUPL = ? AND DTINICIO <= onlyDate(dbDate()) AND NULLVALUE(DTFIM,DBDATE()) >= onlyDate(dbDate()))) ");
    params.add(codUsu);
    // With pendentes, 'N' = 'S' is false, so only rows with a status other than A/R and no
    // confirmed document pass. Without it, 'S' = 'S' is true and that status condition has no
    // effect.
    if (pendentes) {
      where.append(" AND ('N' = 'S' ");
    } else {
      where.append(" AND ('S' = 'S' ");
    }
    where.append(" OR ( this.STATUS NOT IN ('A','R') ");
    where.append(" AND (this.NUNOTA = 0 ");
    where.append(" OR NOT EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = this.NUNOTA AND C.STATUSNOTA = 'L')))) ");
    where.append(" AND this.TIPO IN ('I','A','S','T') ");
    where.append(" AND this.SINAL = 1 ");
    

    // The merged filter and argument array replace the finder's own.
    finder.setWhere(where.toString());
    finder.setFinderArguments(params.toArray());
  }
}
