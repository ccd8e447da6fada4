/*
 * Validates hours negotiations before they are persisted. Inserts and updates run
 * validarNegociacao, which reads the acting user from the session's authInfo and checks the dates,
 * the hourly value and the overtime multiplier. It also requires that a project (NUFAP) and an
 * order (NUNOTA) are not both set. It then requires the user's group to have a business unit,
 * copies that unit into CODUNNVENDEDORA and, when a partner is given, checks it against the
 * referenced project or order. Updates and deletes also run validarItensOSLancados, which refuses
 * the change once any service order item with time spent references the negotiation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class NegociacaoHorasCruzadasListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validarNegociacao((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Data validation runs first, so an invalid record is reported before the usage check and
        // CODUNNVENDEDORA is set before anything else is checked.
        validarNegociacao(vo);
        validarItensOSLancados(vo);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // A delete skips data validation and is blocked only when service order items with time
        // spent already reference the negotiation.
        validarItensOSLancados(vo);
    }

    private void validarNegociacao(DynamicVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // The acting user comes from the authInfo session property, and that user's group later
        // drives the business unit lookup.
        AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
        UsuarioVO usuario = authInfo.getUsuVO();

        BigDecimal codGrupo = usuario.getCODGRUPO();
        BigDecimal codUsuario = usuario.getCODUSU();

        // A user whose code is zero is rejected before any field of the record is examined.
        if (BigDecimal.ZERO.equals(codUsuario)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01663",
                new PersistenceException(I18nServerSideBundle.getString("erro.criar.sup",
                    NegociacaoHorasCruzadasListener.class)));
        }

        Timestamp dtIni = vo.asTimestamp("DTINI");
        Timestamp dtFin = vo.asTimestamp("DTFIN");
        BigDecimal multHoraExtra = vo.asBigDecimal("MULTHORAEXTRA");
        Double vlrHora = vo.asDouble("VLRHORA");
        BigDecimal nuFap = vo.asBigDecimal("NUFAP");
        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
        BigDecimal codParcNeg = vo.asBigDecimal("CODPARC");

        // Equal start and end timestamps are accepted; only a start strictly later than the end
        // fails.
        if (dtIni.after(dtFin)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01664",
                new PersistenceException(I18nServerSideBundle.getString("erro.data.final.maior",
                    NegociacaoHorasCruzadasListener.class)));
        }

        // intValue truncates, so 0.5 becomes 0 and fails, while 1.9 becomes 1 and passes.
        if (vlrHora.intValue() < 1) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01665",
                new PersistenceException(I18nServerSideBundle.getString("erro.campo.vlr.hora",
                    NegociacaoHorasCruzadasListener.class)));
        }

        // The multiplier is optional, but when present it truncates the same way, so 0.8 fails and
        // 1.5 passes.
        if ((multHoraExtra != null) && (multHoraExtra.intValue() < 1)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01666",
                new PersistenceException(I18nServerSideBundle.getString("erro.campo.mult.hora",
                    NegociacaoHorasCruzadasListener.class)));
        }

        // A negotiation may reference a project or an order but not both. Having neither is
        // allowed by this check.
        if ((nuNota != null) && (nuFap != null)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01667",
                new PersistenceException(I18nServerSideBundle.getString("erro.projeto.pedido.preenchidos",
                    NegociacaoHorasCruzadasListener.class)));
        }

        // When several group rows match, only the first one is used.
        List<DynamicVO> grupoUsuario = (List) entityFacade.findByDynamicFinderAsVO(
            new FinderWrapper("GrupoUsuario", "this.CODGRUPO = ?", new Object[]{codGrupo}));
        if (!grupoUsuario.isEmpty()) {
            DynamicVO grupoUsuarioVO = grupoUsuario.get(0);
            BigDecimal codUnn = grupoUsuarioVO.asBigDecimal("CODUNN");

            if (codUnn == null) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01669",
                    new PersistenceException(I18nServerSideBundle.getString("erro.unn.grupo",
                        NegociacaoHorasCruzadasListener.class,
                        grupoUsuarioVO.asBigDecimal("CODGRUPO"),
                        grupoUsuarioVO.asString("NOMEGRUPO"))));
            }

            // The unit is written into the record being saved, so it is stored together with this
            // insert or update.
            vo.setProperty("CODUNNVENDEDORA", codUnn);

            if (codParcNeg != null) {
                if (nuFap != null) {
                    // A given partner must equal the project's CODPARC. Because project and order
                    // are exclusive, at most one of the two partner checks runs.
                    DynamicVO projeto = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", nuFap);
                    if (!codParcNeg.equals(projeto.asBigDecimal("CODPARC")))
                        throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01670",
                            new PersistenceException(I18nServerSideBundle.getString("erro.parc.diferente.projeto",
                                NegociacaoHorasCruzadasListener.class)));
                }
                if (nuNota != null) {
                    DynamicVO pedido = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PedidoOrigem", nuNota);
                    if (!codParcNeg.equals(pedido.asBigDecimal("CODPARC")))
                        throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01671",
                            new PersistenceException(I18nServerSideBundle.getString("erro.parc.diferente.pedido",
                                NegociacaoHorasCruzadasListener.class)));
                }
            }
        } else {
            // When the user's CODGRUPO matches no group row, no business unit can be derived and
            // the negotiation is rejected.
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01668",
                new PersistenceException(I18nServerSideBundle.getString("erro.usu.sem.grupo",
                    NegociacaoHorasCruzadasListener.class)));
        }
    }

    private void validarItensOSLancados(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // A missing NUNEGOCIACAO is searched as zero. Only items with TEMPGASTO above zero count,
        // so items without spent time do not block.
        FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUNEGOCIACAO = ? AND TEMPGASTO > 0",
            vo.asBigDecimalOrZero("NUNEGOCIACAO"));
        Collection<DynamicVO> itensOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if ((itensOS != null) && (!itensOS.isEmpty())) {
            // The error names the NUMOS of the first item returned, or zero when that item has
            // none.
            BigDecimal numOS = ((DynamicVO) itensOS.iterator().next()).asBigDecimalOrZero("NUMOS");
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01672",
                new PersistenceException(I18nServerSideBundle.getString("erro.negoc.utilizada",
                    NegociacaoHorasCruzadasListener.class, numOS)));
        }
    }
}
