package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Element;

public class CACHelper {

    /*
     * A note is a WMS adjustment when its operation type matches the one of the
     * company's model note for WMS losses or for WMS surpluses.
     */
    private boolean ehNotaAjusteWMS(BigDecimal codEmpNotaExcluida, BigDecimal topNotaExcluida, JdbcWrapper jdbc) throws Exception {
        NativeSql queNotaModeloWMS = null;
        ResultSet rsNotaModeloWMS = null;
        BigDecimal topNotaModeloSobra = null;
        BigDecimal topNotaModeloPerda = null;
        BigDecimal notaModeloSobra = null;
        BigDecimal notaModeloPerda = null;
        try {
            queNotaModeloWMS = new NativeSql(jdbc);
            queNotaModeloWMS.appendSql(" SELECT NOTASAIPERDAWMS, ");
            queNotaModeloWMS.appendSql(" \t\tNOTAENTSOBRAWMS ");
            queNotaModeloWMS.appendSql(" FROM \tTGFEMP ");
            queNotaModeloWMS.appendSql(" WHERE \tCODEMP = :CODEMP ");
            queNotaModeloWMS.setNamedParameter("CODEMP", codEmpNotaExcluida);
            rsNotaModeloWMS = queNotaModeloWMS.executeQuery();
            if (rsNotaModeloWMS.next()) {
                notaModeloSobra = BigDecimalUtil.getValueOrZero(rsNotaModeloWMS.getBigDecimal("NOTAENTSOBRAWMS"));
                topNotaModeloSobra = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", new Object[] { notaModeloSobra }));
                notaModeloPerda = BigDecimalUtil.getValueOrZero(rsNotaModeloWMS.getBigDecimal("NOTASAIPERDAWMS"));
                topNotaModeloPerda = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", new Object[] { notaModeloPerda }));
                // Either model note is enough, so the loss check and the surplus check are
                // independent and their order does not matter.
                if (topNotaModeloPerda.compareTo(topNotaExcluida) == 0)
                    return true;
                if (topNotaModeloSobra.compareTo(topNotaExcluida) == 0)
                    return true;
                return false;
            }
            return false;
        } finally {
            NativeSql.releaseResources(queNotaModeloWMS);
            JdbcUtils.closeResultSet(rsNotaModeloWMS);
        }
    }

    private void excluirInssRPA(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO inssRPAVO = null;
        PersistentLocalEntity inssRPAEntity = null;
        NativeSql qryImp = null;
        ResultSet rset = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The competence is the first day of the DTNEG month. It is formatted and then parsed back
        // with dd/MM/yyyy, so the key carries no time of day; any DTNEG in that month maps to day
        // 1 at midnight.
        String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
        try {
            qryImp = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            qryImp.setReuseStatements(true);
            qryImp.appendSql("SELECT SUM(IMN.VALOR) AS VALOR, SUM(IMN.BASE) AS BASE ");
            qryImp.appendSql("FROM TGFIMN IMN ");
            qryImp.appendSql("INNER JOIN TGFIMC IMC ON (IMC.CODIMP = IMN.CODIMP) ");
            // Only taxes of this type with a positive VLRMAXINSS count. Sums are taken over all of
            // the note's matching TGFIMN rows.
            qryImp.appendSql("WHERE IMN.NUNOTA = :NUNOTA AND IMC.TIPOIMPOSTO = :TIPOIMPOSTO AND IMC.VLRMAXINSS > 0");
            qryImp.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            qryImp.setNamedParameter("TIPOIMPOSTO", 5);
            rset = qryImp.executeQuery();
            // An aggregate without GROUP BY always yields one row. A note with no matching taxes
            // still gets here, with null sums read as zero.
            if (rset.next()) {
                // When the partner has no InssRPA row for the competence, the FinderException
                // below ends the method and nothing is changed.
                inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
                inssRPAVO = (DynamicVO)inssRPAEntity.getValueObject();
                if (inssRPAVO != null)
                    if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")).compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {
                        JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
                        inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
                    } else {
                        inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASE"))));
                        inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"))));
                        inssRPAEntity.setValueObject((EntityVO)inssRPAVO);
                    }
            }
        } catch (FinderException e) {
            inssRPAVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
        } finally {
            NativeSql.releaseResources(qryImp);
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void criarRecebimentoWMS(Element notasElem, EntityFacade dwfEntityFacade) throws Exception {
        Element recebimento = XMLUtils.getChild(notasElem, "recebimento");
        if (recebimento != null) {
            // The note is read from notasElem itself, not from inside the recebimento element. The
            // reversal runs only when a recebimento element is present.
            Element nota = XMLUtils.getChild(notasElem, "nota");
            BigDecimal nunota = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA");
            Timestamp data = XMLUtils.getAttributeAsTimestamp(recebimento, "data");
            BigDecimal doca = XMLUtils.getAttributeAsBigDecimalOrZero(recebimento, "doca");
            WmsHelper wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
            DynamicVO notacancelada = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
            wmsHelper.processarEstornoSaidaWMS(notacancelada, data, doca);
        }
    }

    private void preparaNotaRemessaParaExclusao(Collection<PersistentLocalEntity> notasRemessa, EntityFacade dwfEntityFacade) throws Exception {
        // One finder is reused for every note; only its argument changes per iteration.
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?");
        for (PersistentLocalEntity notaRemessaEntity : notasRemessa) {
            DynamicVO cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
            // Only remittance notes still linked through NUREM are touched. The link is cleared
            // first, then their CompraVendavariosPedido rows are removed.
            if (cabRemessaVO.asInt("NUREM") > 0) {
                cabRemessaVO = (DynamicVO)notaRemessaEntity.getValueObject();
                cabRemessaVO.setProperty("NUREM", null);
                notaRemessaEntity.setValueObject((EntityVO)cabRemessaVO);
                finder.setFinderArguments(new Object[] { cabRemessaVO.asBigDecimal("NUNOTA") });
                dwfEntityFacade.removeByCriteria(finder);
            }
        }
    }

    private boolean ehEntradaDeTerceiros(DynamicVO cabVO) {
        // Both must hold: the operation type and TIPMOV make it an entry, and the NF-e belongs to
        // a third party.
        return (ComercialUtils.ehEntrada(cabVO.asString("TipoOperacao.ATUALLIVFIS"), cabVO.asString("TIPMOV")) && NFeUtils.ehNFeDeTerceiro(cabVO));
    }

    public void excluirNota(BigDecimal nuNota) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfFacade = null;
        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            int topFix = ((BigDecimal)MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
            int topFixCompl = ((BigDecimal)MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
            int topNFDevAgr = ((BigDecimal)MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();
            List<PersistentLocalEntity> cabecalhoEntities = new ArrayList<PersistentLocalEntity>();
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
            cabecalhoEntities.add(notaEntity);
            // The requested note is always processed first. Linked price-fixing notes follow, and
            // only TGFVAR links with FIXACAO = 'N' count.
            int top = ((DynamicVO)notaEntity.getValueObject()).asBigDecimal("CODTIPOPER").intValue();
            String critCabecalhoPrecoFix = null;
            if (top == topFix) {
                // For a fixing note, the notes whose TGFVAR origin is this note are also deleted.
                critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
            } else if (top == topFixCompl) {
                // For a fixing complement, the origin notes it points to are also deleted.
                critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
            }
            if (critCabecalhoPrecoFix != null)
                cabecalhoEntities.addAll(dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[] { nuNota })));
            for (PersistentLocalEntity entity : cabecalhoEntities) {
                DynamicVO newVO;
                DynamicVO oldVO = (DynamicVO)entity.getValueObject();
                BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
                // nuNota is reassigned, so the coupon and settled-financial checks and the error
                // message below refer to the note of the current iteration.
                nuNota = oldVO.asBigDecimal("NUNOTA");
                // Package transfers and storage-return notes are rejected before anything is
                // reversed for that note.
                if (nuTranf != null && nuTranf.intValue() != 0)
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04197", new IllegalStateException("Exclus\u00e3o em pacotes n\u00e3o implementada."));
                if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr)
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04198", new IllegalStateException("Exclus\u00e3o de pedidos de devolu\u00e7\u00e3o de armazenagem n\u00e3o implementada."));
                FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, oldVO);
                newVO = oldVO.buildClone();
                EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
                // The clone serves as the new state and the original as the old one, so rules see
                // the note as it is being deleted.
                PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), newVO, oldVO, entity);
                notaPrePersistEntityState.setDeleting(true);
                ServiceContext serviceCtx = ServiceContext.getCurrent();
                AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
                BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasCAC.xml", authInfo);
                // The before rules run before the settled-financial check, so they also run for a
                // note that is then refused.
                bRegras.executeBefore(notaPrePersistEntityState);
                // Fiscal coupons have their financial records reversed. Any other note with
                // settled financial records aborts the deletion.
                if (ComercialUtils.ehCupomFiscal(nuNota)) {
                    ComercialUtils.estornaFinanceiro(nuNota, authInfo.getUserID(), dwfFacade);
                } else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota)) {
                    throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04199", new MGEModelException("Imposs\u00edvel excluir a nota '" + nuNota
                            .toString() + "'. Notas com financeiro baixado, n\u00e3o podem ser exclu\u00eddas."));
                }
                if ("L".equals(oldVO.getProperty("STATUSNOTA")) && oldVO.getProperty("NUNOTAPEDFRET") != null)
                    ComercialUtils.excluirFaturamentoFrete(oldVO, dwfFacade);
                // Payment simulations of the note are removed before the header itself.
                dwfFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
                // Financial provisioning is switched to batch for the removal. The finally block
                // processes the batch even when remove() fails.
                try {
                    ComercialUtils.ligaProvisaoFinBatch(jdbc);
                    notaPrePersistEntityState.getEntity().remove();
                } finally {
                    ComercialUtils.processaProvisaoFinBatch(jdbc);
                }
                // The after rules see the note only once it has been removed.
                bRegras.executeAfter(notaPrePersistEntityState);
            }
        } finally {
            // The Jape session is closed before the JDBC session.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void getInfoCamposItemNota(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            // NUNOTA and CODPROD are required. CODPRODPAIMP and SEQUENCIA are optional.
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD");
            BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");
            String tipMov = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", new Object[] { nuNota });
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP(codProdPaiMP);
            centralItemNota.inicializaNota(nuNota, codProd);
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
            centralItemNota.inicializaCamposSomenteLeitura(pui);
            // Without SEQUENCIA, the read-only flags are returned as
            // inicializaCamposSomenteLeitura left them.
            if (sequencia != null) {
                Map<String, Object> itemData = getDadosItem(dwfEntityFacade, nuNota, sequencia);
                BigDecimal percDescTGFDES = (BigDecimal)itemData.get("percDescTGFDES");
                String nrSerieReserva = (String)itemData.get("nrSerieReserva");
                // indexOf matches "P", "V" and "-". A null or empty TIPMOV becomes "", and
                // indexOf("") is 0, so it passes as well. With a promotion discount, the typed
                // discount fields become editable and the computed ones are locked.
                if (percDescTGFDES.doubleValue() != 0.0D && ComercialUtils.incluirDescontoItemPromocao() && "P-V".indexOf(StringUtils.getNullAsEmpty(tipMov)) > -1) {
                    pui.setPercDescDigitadoReadOnly(false);
                    pui.setVlrDescDigitadoReadOnly(false);
                    pui.setPercDescReadOnly(true);
                    pui.setVlrDescReadOnly(true);
                }
                // A reserved serial number locks control and origin location.
                if (nrSerieReserva != null) {
                    pui.setControleReadOnly(true);
                    pui.setCodLocalOrigReadOnly(true);
                }
                // Product code is locked only for TIPMOV "P" when sheet drawing is enabled and the
                // item has drawing details.
                if ("P".equals(tipMov) && MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
                    Collection detalhesDesenho = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalheDesenhoChapas", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));
                    if (!detalhesDesenho.isEmpty())
                        pui.setCodProdReadOnly(true);
                }
                // This check runs last and always locks both discount fields, whatever the
                // promotion branch set.
                if (existeDescontoProgressivo(nuNota, sequencia)) {
                    pui.setVlrDescReadOnly(true);
                    pui.setPercDescReadOnly(true);
                }
            }
            Element itemRespElem = XMLUtils.buildXMLElementFromObject(pui, "ITEM");
            serviceCtx.getBodyElement().addContent(itemRespElem);
            // PRODUTO is added only when the product uses control; ITEM is always returned.
            if (centralItemNota.utilizaControle())
                serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(centralItemNota.getProdInfo(), "PRODUTO"));
        } finally {
            JapeSession.close(hnd);
        }
    }

    private Map<String, Object> getDadosItem(EntityFacade dwfEntityFacade, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        String query = "SELECT PERCDESCTGFDES, NRSERIERESERVA FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA";
        // The defaults hold when no item row exists, so callers never get a null discount.
        BigDecimal percDescTGFDES = BigDecimal.ZERO;
        String nrSerieReserva = null;
        try (JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
             NativeSql queItem = new NativeSql(jdbc)) {
            queItem.appendSql(query);
            queItem.setNamedParameter("NUNOTA", nuNota);
            queItem.setNamedParameter("SEQUENCIA", sequencia);
            try (ResultSet rsItens = queItem.executeQuery()) {
                // If several rows matched, the last one read wins.
                while (rsItens.next()) {
                    percDescTGFDES = BigDecimalUtil.getValueOrZero(rsItens.getBigDecimal("PERCDESCTGFDES"));
                    nrSerieReserva = StringUtils.getEmptyAsNull(rsItens.getString("NRSERIERESERVA"));
                }
            }
        }
        map.put("percDescTGFDES", percDescTGFDES);
        map.put("nrSerieReserva", nrSerieReserva);
        // The result is read-only; callers must not put into it.
        return Collections.unmodifiableMap(map);
    }

}
