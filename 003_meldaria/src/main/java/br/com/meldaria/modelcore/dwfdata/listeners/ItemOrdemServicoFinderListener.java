/*
 * Narrows every finder query on service-order items to the rows the session user may see.
 * beforeExecute takes the user from the session context and, unless the session flag
 * os.ignora.finderlisterner.subos is set, builds an extra condition from a user/hierarchy filter,
 * a pre-sale clause and a result-center rule. The first and last parts are each switched on by an
 * MGECoreParameter. The result is ANDed onto the finder's own where, and the bind arguments are
 * rebuilt in placeholder order.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ItemOrdemServicoFinderListener implements FinderListener {

	/**
	 * With no user in the session, the finder runs unchanged; the same happens when no part
	 * produces text.
	 */
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		UsuarioVO usuarioVO = (UsuarioVO) JapeSessionContext.getProperty("usuarioVO");

		boolean ignorar = JapeSession.getPropertyAsBoolean("os.ignora.finderlisterner.subos", Boolean.FALSE);
		if (!ignorar && usuarioVO != null) {
			// The finder's own values go first because its where text comes before the added
			// filter, so argument positions line up with the placeholders.
			Collection parametrosFinder = new ArrayList();

			if (finder.getValues() != null) {
				parametrosFinder.addAll(Arrays.asList(finder.getValues()));
			}

			boolean filtraUsuario = ((Boolean) MGECoreParameter.getParameter("os.usa.filtro.item.os")).booleanValue();
			boolean filtraPreVenda = ((Boolean) MGECoreParameter.getParameter("serv.os.prevenda.filtra.negociacao")).booleanValue();

			StringBuffer filterBuf = new StringBuffer();

			if (filtraUsuario) {
				Collection paramsUsuario = new ArrayList();
				// paramsUsuario receives eight copies of CODUSU, one for each placeholder in the
				// user filter.
				filterBuf.append(buildWhereFiltroUsuarioItemOs(usuarioVO, paramsUsuario,filtraPreVenda));

				parametrosFinder.addAll(paramsUsuario);
			}
			// valida se possui liberacao para visualizar os de pre venda
			addWherePreVenda(filterBuf);
			// The parentheses group the user and pre-sale parts, which are joined with AND, ahead
			// of the OR with the result-center rule, e.g. (U AND P) OR C.
			if (filterBuf.length() > 0) {
				filterBuf.insert(0, "(").append(")");
			}

			boolean usaCentralCertifFiltro = ((Boolean) MGECoreParameter.getParameter("os.filtra.os.centralcertif")).booleanValue();

			if (usaCentralCertifFiltro) {
				if (filterBuf.length() > 0) {
					filterBuf.append(" OR ");
				}

				Collection paramsCentralCert = new ArrayList();
				filterBuf.append(buildRegraCentralCertificacao(usuarioVO, paramsCentralCert));

				parametrosFinder.addAll(paramsCentralCert);
			}

            if (filterBuf.length()>0) {
                String whereFinder = StringUtils.getEmptyAsNull(finder.getWhere());
                StringBuffer finalWhere = new StringBuffer();
                // When the original where is empty, getEmptyAsNull yields null and the filter
                // alone is wrapped in parentheses.
                if (whereFinder != null) {
                    finalWhere.append(whereFinder).append(" AND (").append(filterBuf.toString()).append(')');
                } else {
                    finalWhere.append('(').append(filterBuf.toString()).append(')');
                }

                finder.setWhere(finalWhere.toString());
                finder.setFinderArguments(parametrosFinder.toArray());
            }

		}
	}

	/**
	 * Builds an EXISTS over VGF_CR_OSE that accepts an order when a linked row has CODCENCUS 0, or
	 * lies in an allowed range and outside every denied range; each range adds its start and end
	 * to param.
	 */
	private String buildRegraCentralCertificacao(UsuarioVO usuarioVO, Collection param) throws Exception {
		StringBuffer whereBuff = new StringBuffer();

		Collection crPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(),
				"CENTRO DE RESULTADO", true);

		BigDecimal codCenCus = usuarioVO.getCODCENCUSPAD();
		if (codCenCus != null) {
			// The user's default cost center counts as one more allowed rule.
			crPermitidos.add(new CentralCertificacaoUtils.Regra(true, codCenCus));
		}

		Collection crNaoPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(),
				"CENTRO DE RESULTADO", false);

		// With no allowed and no denied rules there is nothing to restrict, so null is returned.
		if ((crPermitidos.isEmpty()) && (crNaoPermitidos.isEmpty())) {
			return null;
		}

		int[] mascaraCentroResultado = BuilderHierarqUtil
				.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.centro.resultado"));

		whereBuff.append("(EXISTS(SELECT 1 FROM VGF_CR_OSE CROSE WHERE ");
		whereBuff.append("this.NUMOS = CROSE.NUMOS AND (CROSE.CODCENCUS = 0 OR (");

		if (!crPermitidos.isEmpty()) {
			whereBuff.append(" (");
			Iterator iter = crPermitidos.iterator();
			while (iter.hasNext()) {
				CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();

				BigDecimal codCenResultadoInicial = regra.codInstPrinc;
				// Each rule becomes a half-open range from its code up to the bound that
				// MGEUtils.getProximoNivel derives from the mask.
				BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);

				param.add(codCenResultadoInicial);
				param.add(codCenResultadoFinal);

				whereBuff.append("(CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");

				if (iter.hasNext()) {
					whereBuff.append(" OR ");
				} else {
					whereBuff.append(" )");
				}
			}
		}

		// Denied ranges are each negated and ANDed together, so a center inside any of them fails.
		// When allowed ranges exist too, this block is ANDed after them.
		if (!crNaoPermitidos.isEmpty()) {
			if (!crPermitidos.isEmpty()) {
				whereBuff.append(" AND ");
			}
			whereBuff.append(" (");
			Iterator iter = crNaoPermitidos.iterator();
			while (iter.hasNext()) {
				CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();

				BigDecimal codCenResultadoInicial = regra.codInstPrinc;
				BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);

				param.add(codCenResultadoInicial);
				param.add(codCenResultadoFinal);

				whereBuff.append("NOT (CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");

				if (iter.hasNext()) {
					whereBuff.append(" AND ");
				} else {
					whereBuff.append(" )");
				}
			}
		}

        // These four parentheses close the two opened by (EXISTS( and the two opened by AND
        // (CROSE.CODCENCUS = 0 OR (.
        whereBuff.append(')');
        whereBuff.append(')');
        whereBuff.append("))");

		return whereBuff.toString();
	}

	/**
	 * An item passes when it, or its order, belongs to the user, a user related through TCSRUS, or
	 * the FAP coordinator, or when another item of the same order is held by the user or a related
	 * user. With usaFiltroPreVenda, orders of TIPO P pass outright.
	 */
	private String buildWhereFiltroUsuarioItemOs(UsuarioVO usuarioVO, Collection parametros, boolean usaFiltroPreVenda) throws Exception {
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append("(");
		if (usaFiltroPreVenda){
			whereBuf.append("nullValue(OrdemServico->TIPO,'.') = 'P' OR");
		}
		whereBuf.append(" (((this.CODUSU = ? OR OrdemServico->CODATEND = ? OR OrdemServico->CODUSURESP = ? OR this.CODUSU = (SELECT FAP.CODCOORD FROM TCSFAP FAP WHERE FAP.NUFAP = OrdemServico->NUFAP)) OR ");
		whereBuf.append(" this.CODUSU IN(");
		// Validar para item os superiors
		whereBuf.append("    SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ? AND RUS.TIPO = 'G' ");
		whereBuf.append("    UNION ");
		// Validar para item os subordinados
		whereBuf.append("    SELECT CODUSU ");
		whereBuf.append("    FROM TCSRUS RUS2");
		whereBuf.append("    WHERE RUS2.CODUSUREL = ? AND RUS2.TIPO = 'F')) OR");
		whereBuf.append(" EXISTS(");
		whereBuf.append("    SELECT 1 ");
		whereBuf.append("    FROM TCSITE ITE2 ");
		whereBuf.append("    WHERE ITE2.NUMOS = this.NUMOS AND ");
		whereBuf.append("    (ITE2.CODUSU = ?");
		whereBuf.append(" OR ITE2.CODUSU IN(");
		// Validar caso tenha um superior que esteja com a os
		whereBuf.append("       SELECT CODUSUREL ");
		whereBuf.append("       FROM TCSRUS RUS3");
		whereBuf.append("       WHERE RUS3.CODUSU = ? AND RUS3.TIPO = 'G'");
		whereBuf.append("       UNION ");
		// Validar caso tenha um subordinado que esteja com a os
		whereBuf.append("       SELECT CODUSU ");
		whereBuf.append("       FROM TCSRUS RUS4");
		whereBuf.append("       WHERE RUS4.CODUSUREL = ? AND RUS4.TIPO = 'F')");
		whereBuf.append(")");
		whereBuf.append(")");
		whereBuf.append("))");

		// Eight matches the ? count above: three in the ownership test, two in the first TCSRUS
		// union, one for ITE2.CODUSU and two in the second union.
		int qtdParametroUsuario = 8;

		for (int i = 0; i < qtdParametroUsuario; i++){
			parametros.add(usuarioVO.getCODUSU());	
		}

		return whereBuf.toString();
	}

	/**
	 * Appends the pre-sale clause, joined with AND when where already has text; a null buffer or
	 * an empty clause leaves where unchanged.
	 */
	public static void addWherePreVenda(StringBuffer where) throws Exception{
		if (where!=null){
			String wherePreVenda = RelacionamentoUsuarioUtils.buildWherePreVenda(false);
			if ( (StringUtils.getEmptyAsNull(wherePreVenda)!=null) && (where.length()>0)){
				where.append(" AND ");
				where.append(wherePreVenda);
			}else if ((StringUtils.getEmptyAsNull(wherePreVenda)!=null)){
				where.append(wherePreVenda);
			}
		}
	}

}
