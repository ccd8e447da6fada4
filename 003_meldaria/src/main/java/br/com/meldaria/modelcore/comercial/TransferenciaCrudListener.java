/*
 * Narrows what a finder query returns so that the resolved user sees only rows they may release.
 * These are rows with CODUSULIB 0, CODUSULIB equal to the user, or CODUSULIB of a user this user
 * substitutes for on the current date in TSISUPL. Rows are further limited by TIPO and SINAL. Any
 * existing clause and arguments are kept, and the new condition is joined with AND.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
		
		StringBuffer where = null;
		Collection<Object> params = null;
		if (finder.getWhere() != null) {
			where = new StringBuffer(finder.getWhere());
		} else {
			where = new StringBuffer();
		}
		
		if (finder.getValues() != null) {
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
			// later add calls would throw on it.
			params = new ArrayList<>(Arrays.asList(finder.getValues()));
		} else {
			params = new ArrayList<>();
		}
		
		String usuario = (String) JapeSession.getPropertyAsString("br.com.meldaria.transferencia.usuario");
		String senha = (String) JapeSession.getPropertyAsString("br.com.meldaria.transferencia.senha");
		// When this flag is "S", the logged-in user is used. Otherwise the user is authenticated
		// from the usuario and senha session properties.
		boolean isUsuLogado = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.isLiberador"));
		boolean pendentes = "S".equals(JapeSession.getPropertyAsString("br.com.meldaria.transferencia.pendentes"));
		
		UsuarioVO usuVO = null;
		if (isUsuLogado) {
			usuVO = AuthenticationInfo.getCurrent().getUsuVO();
		} else {
			usuVO = AuthorizationHelper.getUserAuthenticate(usuario, senha);
		}
		
		BigDecimal codUsu = usuVO.getCODUSU();
		
		if (BigDecimalUtil.isEmpty(codUsu)) {
			// Usuario 0 nao pode liberar limites
			throw new Exception("Usuário Zero não pode liberar limites!");
		}
		
		// AND is added only when a prior clause exists, so a fresh clause does not start with AND.
		if (StringUtils.isNotEmpty(where)) {
			where.append(" AND ");
		}
		
		where.append("(this.CODUSULIB = 0 ");
		
		where.append(" OR this.CODUSULIB = ? ");
		// Arguments must follow placeholder order: this one binds CODUSULIB = ?, and the next
		// binds CODUSUSUPL = ?.
		params.add(codUsu);
		
		// Tabela de substitutos de liberacao de limite de credito
		where.append(" OR this.CODUSULIB IN ");
		where.append(" (SELECT CODUSU FROM TSISUPL WHERE CODUSUSUPL = ? AND DTINICIO <= onlyDate(dbDate()) AND DTFIM >= onlyDate(dbDate()))) ");
		params.add(codUsu);
		
		// Pendentes: Nao esta liberado, cancelado ou ainda nao tem nunota, 
		// ou tem nunota porem a nota nao esta liberada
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
		
		// When pending is requested, the block starts with 'N' = 'S', which is always false. Only
		// rows with STATUS outside A and R that lack a released note then match. With 'S' = 'S',
		// every row passes.
		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}

}
