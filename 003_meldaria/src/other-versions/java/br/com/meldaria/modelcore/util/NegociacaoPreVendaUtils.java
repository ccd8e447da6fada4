/*
 * Restricts a FinderWrapper query for pre-sale negotiations according to the parameter
 * serv.os.prevenda.prospect.filtro.tipo. When the parameter is 0 the finder is left unchanged.
 * Otherwise the existing where is ANDed with a clause that keeps a row when its CODVEND is the
 * logged user's seller, or when that seller belongs to a user sharing the logged user's default
 * cost center or passing the certification-center rule. Arguments are appended in placeholder
 * order so every ? lines up.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class NegociacaoPreVendaUtils {
	private static final int SEM_FILTRO = 0;
	private static final int CR_USUARIO = 1;
	
	public static void buildRegrasFinderNegociacao(FinderWrapper finder) throws Exception {
		// The parameter must be a non-null BigDecimal, since intValue is called on it directly.
		BigDecimal tipoFiltro = (BigDecimal) MGECoreParameter.getParameter("serv.os.prevenda.prospect.filtro.tipo"); 
		if(tipoFiltro.intValue() == SEM_FILTRO) {return;}

		StringBuffer where = new StringBuffer(512);
		Collection params = new ArrayList();

		where.append(finder.getWhere());
		// The existing arguments go first because the existing where's placeholders precede the
		// new ones.
		params.addAll(Arrays.asList(finder.getValues()));
		
		DynamicVO usuarioVO = (DynamicVO) JapeSessionContext.getProperty("usuarioVO");
		if(usuarioVO == null) throw new IllegalArgumentException("Erro interno: usuarioVO não está no contexto.");

		BigDecimal codUsu = usuarioVO.asBigDecimal("CODUSU"); 
		
		// The certification-center rule for the user is built here; its SQL fills
		// ${certificacao.cr}.
		CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Centro de Resultado", "USU", "CODCENCUSPAD");
		
		// AND is added only when there is an existing condition, so an empty where gets the clause
		// alone.
		if(where.length() > 0) where.append(" AND "); 
		
		where.append(" (this.CODVEND = ? OR ");
		where.append(" (EXISTS( ");
		where.append(" \t\tSELECT 1");
		where.append(" \t\tFROM TGFVEN V");
		where.append(" \t\tINNER JOIN TSIUSU USU ON ( ");
		where.append("\t\t\t(nullValue(USU.CODVEND,0) > 0 AND USU.CODVEND = V.CODVEND) OR");
		where.append(" \t\t\t(nullValue(USU.CODVEND,0) = 0 AND USU.CODPARC = V.CODPARC AND USU.CODPARC <> 0) )");
		where.append(" \t\tWHERE V.CODVEND = this.CODVEND AND ");
		where.append("\t\t\t((nullValue(USU.CODCENCUSPAD,0) > 0  AND USU.CODCENCUSPAD = ?) ");
		where.append("\t\t\tOR ${certificacao.cr}");
		where.append("))))");

		// A user with no seller gets 0, so this.CODVEND = ? then matches only rows whose seller
		// code is 0.
		BigDecimal codigoVendedor = ComercialUtils.getVendedorUsuLogado(codUsu);
		
		if(codigoVendedor == null) {	
			codigoVendedor = BigDecimal.ZERO;
		}
		
		// Argument order follows the clause: first this.CODVEND, then USU.CODCENCUSPAD. A zero
		// cost center never satisfies the > 0 test.
		params.add(codigoVendedor);
		params.add(usuarioVO.asBigDecimalOrZero("CODCENCUSPAD"));
		
		// The certification arguments come last, matching the placeholder's last position in the
		// clause. With no rule, "1 = 0" disables that branch.
		if(StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
			StringUtils.replaceString("${certificacao.cr}", filtroCentral.getWhere(), where, true);
			params.addAll(filtroCentral.getParametros());
		} else {
			StringUtils.replaceString("${certificacao.cr}", "1 = 0", where, true);
		}
		
		// The rewritten where and the full argument list replace the finder's originals.
		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}
}
