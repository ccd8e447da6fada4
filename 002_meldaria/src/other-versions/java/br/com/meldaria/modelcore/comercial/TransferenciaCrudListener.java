/*
 * Narrows every find on the dataset to the rows one user may release. beforeFind takes the user
 * either from the session or from credentials kept in session properties. It then ANDs a condition
 * onto the existing where clause that limits CODUSULIB to zero, that user, or users they
 * substitute for today, and adds status, note and type filters.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TransferenciaCrudListener extends DatasetCRUDListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		EntityFacadeFactory.getDWFFacade();

		// Copies the existing clause and arguments so the new conditions extend them; null ones
		// start empty.
		StringBuffer where = (finder.getWhere() != null) ? new StringBuffer(finder.getWhere()) : new StringBuffer();
		Collection<Object> params = (finder.getValues() != null) ? new ArrayList<Object>(Arrays.asList(finder.getValues())) : new ArrayList<Object>();

		String usuario = JapeSession.getPropertyAsString("br.com.meldaria.transferencia.usuario");
		String senha = JapeSession.getPropertyAsString("br.com.meldaria.transferencia.senha");
		// When isLiberador is S, the logged-in user is used; otherwise the user and password
		// stored in the session are authenticated.
		boolean isUsuLogado = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.isLiberador"));
		boolean pendentes = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.pendentes"));

		UsuarioVO usuVO = null;
        if(isUsuLogado){
        	usuVO = AuthenticationInfo.getCurrent().getUsuVO();
		} else {
			usuVO = AuthorizationHelper.getUserAuthenticate(usuario, senha);
		}

		BigDecimal codUsu = usuVO.getCODUSU();

		// An empty user code stops the search with error CORE_E05429 before any filter is built.
		if (BigDecimalUtil.isEmpty(codUsu)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05429",
					new Exception("Usuário Zero não pode liberar limites!"));
		}
		
		if (StringUtils.isNotEmpty(where)) {
			where.append(" AND ");
		}
		
		where.append("(this.CODUSULIB = 0 ");
		
		where.append(" OR this.CODUSULIB = ? ");
		// Argument order must follow the placeholders: first the direct CODUSULIB match, then the
		// substitute subquery.
		params.add(codUsu);

		where.append(" OR this.CODUSULIB IN ");
		where.append(" (SELECT CODUSU FROM TSISUPL WHERE CODUSUSUPL = ? AND DTINICIO <= onlyDate(dbDate()) AND NULLVALUE(DTFIM,DBDATE()) >= onlyDate(dbDate()))) ");
		params.add(codUsu);
		
		// With pendentes, the 'N' = 'S' branch is false, so only rows passing the status and note
		// test remain; otherwise 'S' = 'S' makes that test moot.
		if(pendentes) {
			where.append(" AND ('N' = 'S' ");
		} else {
			where.append(" AND ('S' = 'S' ");
		}
		where.append(" OR ( this.STATUS NOT IN ('A','R') ");
		where.append(" AND (this.NUNOTA = 0 ");
		// With the parameter off, only a linked TGFCAB note whose status is L excludes the row;
		// with it on, any linked note does.
		if(!MGECoreParameter.getParameterAsBoolean("alterar.rateio.nota.confirmada.sem.validar.metas")) {
			where.append(" OR NOT EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = this.NUNOTA AND C.STATUSNOTA = 'L')))) ");
		} else {
			where.append(" OR NOT EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = this.NUNOTA)))) ");
		}
		where.append(" AND this.TIPO IN ('I','A','S','T') ");
		where.append(" AND this.SINAL = 1 ");
		
		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());

	}

}
