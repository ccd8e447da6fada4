/*
 * Restricts the rows a finder over service order items returns by rewriting the finder's WHERE
 * clause and arguments just before it executes. Depending on system parameters, it builds a user
 * filter covering the item's user, the order's attendant and responsible, the FAP coordinator and
 * related users, and ANDs a pre-sale clause onto it. It then ORs on a central-certification rule
 * over result centers and finally ANDs the combined clause onto the finder's own WHERE. Arguments
 * are collected in the same order as their ? marks appear, after the finder's existing values. The
 * finder is left unchanged when the session asks to skip filtering, no user is set, or no clause
 * was built.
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

    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        // The user comes from the Jape session context. With no user, or with
        // os.ignora.finderlisterner.subos set, the finder runs unfiltered.
        UsuarioVO usuarioVO = (UsuarioVO) JapeSessionContext.getProperty("usuarioVO");
        boolean ignorar = JapeSession.getPropertyAsBoolean("os.ignora.finderlisterner.subos", Boolean.FALSE);
        boolean ignoreWherePreVenda = JapeSession.getPropertyAsBoolean("os.ignora.where.pre.venda", Boolean.FALSE);

        if (ignorar || usuarioVO == null) {
            return;
        }

        // The finder's own values go first because its WHERE text comes before every added clause
        // in the final string.
        Collection parametrosFinder = new ArrayList();
        if (finder.getValues() != null) {
            parametrosFinder.addAll(Arrays.asList(finder.getValues()));
        }

        boolean filtraUsuario = ((Boolean) MGECoreParameter.getParameter("os.usa.filtro.item.os"));
        boolean filtraPreVenda = ((Boolean) MGECoreParameter.getParameter("serv.os.prevenda.filtra.negociacao"));
        StringBuffer filterBuf = new StringBuffer();

        // Only the user filter adds arguments here: eight copies of the user code.
        if (filtraUsuario) {
            Collection paramsUsuario = new ArrayList();
            filterBuf.append(buildWhereFiltroUsuarioItemOs(usuarioVO, paramsUsuario, filtraPreVenda));
            parametrosFinder.addAll(paramsUsuario);
        }
        
        // The pre-sale clause is appended even when the user filter is off, and then stands alone.
        if(!ignoreWherePreVenda){
        	addWherePreVenda(filterBuf);
        }

        if (filterBuf.length() > 0) {
            // Wrapping keeps the user and pre-sale clauses together before the central rule is
            // ORed on, giving (user AND presale) OR central.
            filterBuf.insert(0, "(").append(")");
        }

        boolean usaCentralCertifFiltro = ((Boolean) MGECoreParameter.getParameter("os.filtra.os.centralcertif"));

        if (usaCentralCertifFiltro) {
            Collection paramsCentralCert = new ArrayList();
            String regraCentral = buildRegraCentralCertificacao(usuarioVO, paramsCentralCert);
            if (regraCentral != null) {
                // The central rule widens the result: an item passes if it meets either the
                // earlier clause or the central rule.
                if (filterBuf.length() > 0) {
                    filterBuf.append(" OR ");
                }
                filterBuf.append(regraCentral);
                parametrosFinder.addAll(paramsCentralCert);
            }
        }

        if (filterBuf.length() > 0) {
            // Example: a finder WHERE "this.NUMOS = ?" with built filter F becomes "this.NUMOS = ?
            // AND (F)"; an empty WHERE becomes "(F)".
            String whereFinder = StringUtils.getEmptyAsNull(finder.getWhere());
            StringBuffer finalWhere = new StringBuffer();
            if (whereFinder != null) {
                finalWhere.append(whereFinder).append(" AND (").append(filterBuf.toString()).append(')');
            } else {
                finalWhere.append('(').append(filterBuf.toString()).append(')');
            }

            finder.setWhere(finalWhere.toString());
            // Arguments are replaced only when a clause was added; otherwise the finder keeps its
            // own values.
            finder.setFinderArguments(parametrosFinder.toArray());
        }
    }

    /**
     * Builds an EXISTS over VGF_CR_OSE for the item's order. A linked row passes when its result
     * center is 0, or when it lies in at least one allowed range and in no denied range. Each rule
     * covers the half-open range from its code up to the value MGEUtils.getProximoNivel returns
     * for the configured result-center mask. Returns null when the user has no allowed rule, no
     * denied rule and no default result center.
     */
    private String buildRegraCentralCertificacao(UsuarioVO usuarioVO, Collection param) throws Exception {
        StringBuffer whereBuff = new StringBuffer();
        Collection crPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(), "CENTRO DE RESULTADO", true);
        BigDecimal codCenCus = usuarioVO.getCODCENCUSPAD();
        if (codCenCus != null) {
            // The user's default result center counts as one more allowed rule and is added to the
            // collection the lookup returned.
            crPermitidos.add(new CentralCertificacaoUtils.Regra(true, codCenCus));
        }
        Collection crNaoPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(), "CENTRO DE RESULTADO", false);

        if (crPermitidos.isEmpty() && crNaoPermitidos.isEmpty()) {
            return null;
        }

        int[] mascaraCentroResultado = BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.centro.resultado"));
        whereBuff.append("(EXISTS(SELECT 1 FROM VGF_CR_OSE CROSE WHERE ");
        whereBuff.append("this.NUMOS = CROSE.NUMOS AND (CROSE.CODCENCUS = 0 OR (");

        if (!crPermitidos.isEmpty()) {
            whereBuff.append(" (");
            for (Iterator iter = crPermitidos.iterator(); iter.hasNext();) {
                CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();
                BigDecimal codCenResultadoInicial = regra.codInstPrinc;
                BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);
                // Each rule adds two arguments, start then end, matching the two ? marks appended
                // next.
                param.add(codCenResultadoInicial);
                param.add(codCenResultadoFinal);
                whereBuff.append("(CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");
                if (iter.hasNext()) {
                    whereBuff.append(" OR ");
                } else {
                    // The last rule closes the allowed group; rules are joined with OR, so one
                    // match is enough.
                    whereBuff.append(" )");
                }
            }
        }

        if (!crNaoPermitidos.isEmpty()) {
            if (!crPermitidos.isEmpty()) {
                // The allowed and denied groups are ANDed, so a center inside a denied range fails
                // even if an allowed range contains it.
                whereBuff.append(" AND ");
            }
            whereBuff.append(" (");
            for (Iterator iter = crNaoPermitidos.iterator(); iter.hasNext();) {
                CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();
                BigDecimal codCenResultadoInicial = regra.codInstPrinc;
                BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);
                param.add(codCenResultadoInicial);
                param.add(codCenResultadoFinal);
                whereBuff.append("NOT (CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");
                if (iter.hasNext()) {
                    // Denied ranges are joined with AND, so a center must lie outside all of them.
                    whereBuff.append(" AND ");
                } else {
                    whereBuff.append(" )");
                }
            }
        }
        // These appends close, in order, the group after OR, the group after AND, the EXISTS and
        // the outer parenthesis.
        whereBuff.append(')');
        whereBuff.append(')');
        whereBuff.append("))");

        return whereBuff.toString();
    }

    /**
     * Filtra os itens da OS pelo usuario, atendente, responsavel, coordenador da FAP
     * e pelos grupos/filhos do usuario.
     * 
     * @throws Exception
     */
    private String buildWhereFiltroUsuarioItemOs(UsuarioVO usuarioVO, Collection parametros, boolean usaFiltroPreVenda) throws Exception {
        StringBuffer whereBuf = new StringBuffer();
        whereBuf.append("(");
        // With the pre-sale parameter on, orders whose TIPO is P pass without any user match; a
        // null TIPO is read as '.'.
        if (usaFiltroPreVenda) {
            whereBuf.append("nullValue(OrdemServico->TIPO,'.') = 'P' OR");
        }
        whereBuf.append(" (((this.CODUSU = ? OR OrdemServico->CODATEND = ? OR OrdemServico->CODUSURESP = ? OR this.CODUSU = (SELECT FAP.CODCOORD FROM TCSFAP FAP WHERE FAP.NUFAP = OrdemServico->NUFAP)) OR ");
        whereBuf.append(" this.CODUSU IN(");
        // For 'G' rows the user is CODUSU and related users are CODUSUREL; for 'F' rows it is the
        // reverse, so both directions of the relation are covered.
        whereBuf.append("    SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ? AND RUS.TIPO = 'G' ");  // Grupos
        whereBuf.append("    UNION ");
        whereBuf.append("    SELECT CODUSU ");
        whereBuf.append("    FROM TCSRUS RUS2");
        whereBuf.append("    WHERE RUS2.CODUSUREL = ? AND RUS2.TIPO = 'F')) OR"); // Filhos
        // An item also passes when any item of the same order belongs to the user or to a related
        // user.
        whereBuf.append(" EXISTS(");
        whereBuf.append("    SELECT 1 ");
        whereBuf.append("    FROM TCSITE ITE2 ");
        whereBuf.append("    WHERE ITE2.NUMOS = this.NUMOS AND ");
        whereBuf.append("    (ITE2.CODUSU = ? OR ITE2.CODUSU IN(");
        whereBuf.append("       SELECT CODUSUREL ");
        whereBuf.append("       FROM TCSRUS RUS3");
        whereBuf.append("       WHERE RUS3.CODUSU = ? AND RUS3.TIPO = 'G'");
        whereBuf.append("       UNION ");
        whereBuf.append("       SELECT CODUSU ");
        whereBuf.append("       FROM TCSRUS RUS4");
        whereBuf.append("       WHERE RUS4.CODUSUREL = ? AND RUS4.TIPO = 'F')))))");

        // The count must match the ? marks above: three in the direct match, two in the first
        // relation subquery and three in the EXISTS. Each receives the same user code.
        int qtdParametroUsuario = 8;
        for (int i = 0; i < qtdParametroUsuario; i++) {
            parametros.add(usuarioVO.getCODUSU());
        }

        return whereBuf.toString();
    }

    /**
     * Appends the clause from RelacionamentoUsuarioUtils.buildWherePreVenda(false), joined with
     * AND when the buffer already holds text. A null buffer, or a null or empty clause, leaves the
     * buffer unchanged.
     */
    public static void addWherePreVenda(StringBuffer where) throws Exception {
        if (where != null) {
            String wherePreVenda = RelacionamentoUsuarioUtils.buildWherePreVenda(false);
            if (StringUtils.getEmptyAsNull(wherePreVenda) != null && where.length() > 0) {
                where.append(" AND ");
                where.append(wherePreVenda);
            } else if (StringUtils.getEmptyAsNull(wherePreVenda) != null) {
                where.append(wherePreVenda);
            }
        }
    }

}
