/*
 * Guards the rows that record a conferred quantity per conference, product, control and volume.
 * Insert and update checks run only when some invoice header has NUCONFATUAL pointing at the
 * conference, and they use the conference configuration of that header's operation type.
 * beforeUpdate acts only on QTDCONF changes. On such a change it checks identifier groups when the
 * quantity drops and recomputes QTDCONFVOLPAD. When volumes are formed in mode "D" it reconciles
 * the single matching volume item, and then it handles serial numbers. beforeDelete removes
 * identifiers and volume items tied to the row.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

public class DetalhesConferenciaListener extends PersistenceEventAdapter {

    /**
     * The WMS check runs before the row exists, while the excess-quantity check runs after insert
     * and after update.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarConferenciaComercialWMS(vo);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarQtdMaior(vo);

    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarQtdMaior(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        DynamicVO oldVo = (DynamicVO) event.getOldVO();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Edits that leave QTDCONF untouched skip every rule below.
        if (modFields.isModifing("QTDCONF")) {
            BigDecimal qtdAnterior = oldVo.asBigDecimalOrZero("QTDCONF");
            BigDecimal qtdAtual = vo.asBigDecimalOrZero("QTDCONF");

            // Only a decrease can leave fewer conferred units than identifier groups, so increases
            // skip this check.
            if (qtdAtual.compareTo(qtdAnterior) < 0) {
                validarQtdIdentificadores(vo, event.getJdbcWrapper());
            }

            // Aplica o fator de conversão do volume
            if (vo.asString("CODVOL") == null) {
                // Without a CODVOL the standard-volume quantity is simply QTDCONF; otherwise
                // ConferenciaHelper converts it from the product, control and volume.
                vo.setProperty("QTDCONFVOLPAD", vo.asBigDecimal("QTDCONF"));
                modFields.setReavaliate(true);
            } else {
                vo.setProperty("QTDCONFVOLPAD",
                        ConferenciaHelper.getVolumePadrao(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"),
                                vo.asString("CODVOL"), vo.asBigDecimal("QTDCONF")));
                modFields.setReavaliate(true);
            }

            // Only the first header found is used; with none, volume reconciliation and serial
            // handling are skipped.
            Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                    "this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));

            if (!notas.isEmpty()) {
                DynamicVO cabVO = (DynamicVO) notas.iterator().next();
                DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

                if ((configConfVO != null) && "D".equals(configConfVO.asString("FORMACAOVOLUMES"))) {
                    // This session flag returns before the serial handling further down as well.
                    if ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.ignorar.validacao.formacao.volumes",
                            Boolean.FALSE)) {
                        return;
                    }
                    // An increase is not blocked: status 2 and a message go on the current service
                    // context, and the update proceeds.
                    if (oldVo.asDouble("QTDCONF") < vo.asDouble("QTDCONF")) {
                        ServiceContext currentCx = ServiceContext.getCurrent();

                        if (currentCx != null) {
                            currentCx.setStatus(2);
                            currentCx.setStatusMessage(
                                    "É necessário incluir a diferença acrescentada em um volume antes de finalizar a conferência.");
                        }
                    } else if (oldVo.asDouble("QTDCONF") > vo.asDouble("QTDCONF")) {
                        // Lowering to zero or below is rejected; the row must be deleted instead.
                        if (vo.asDouble("QTDCONF") <= 0) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E02450",
                                    new Exception(
                                            "Não é possível alterar a quantidade conferida para um valor menor ou igual a zero, caso deseje, remova o item conferido."));
                        }

                        FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia",
                                "this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
                                new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"),
                                        vo.asString("CONTROLE"), vo.asString("CODVOL") });
                        Collection itensVolume = dwfEntityFacade.findByDynamicFinder(finderItens);

                        // With exactly one matching volume item, its QTD and QTDVOLPAD follow the
                        // new quantities. With several, the code cannot choose which to reduce, so
                        // it only posts status 2 and a message. With none, nothing happens.
                        if (!itensVolume.isEmpty()) {
                            if (itensVolume.size() == 1) {
                                PersistentLocalEntity persistentItemVolume = (PersistentLocalEntity) itensVolume
                                        .iterator().next();
                                DynamicVO itemVolumeVO = (DynamicVO) persistentItemVolume.getValueObject();
                                itemVolumeVO.setProperty("QTD", vo.asBigDecimal("QTDCONF"));
                                itemVolumeVO.setProperty("QTDVOLPAD", vo.asBigDecimal("QTDCONFVOLPAD"));

                                persistentItemVolume.setValueObject((EntityVO) itemVolumeVO);
                            } else {
                                ServiceContext currentCx = ServiceContext.getCurrent();

                                if (currentCx != null) {
                                    currentCx.setStatus(2);
                                    currentCx.setStatusMessage(
                                            "É necessário remover a diferença subtraida em um dos volume que possui este produto antes de finalizar a conferência.");
                                }
                            }
                        }
                    }
                }

                // Reached for any header with a QTDCONF change unless the ignore flag returned
                // early, whatever the volume-formation mode.
                tratarSerieConferencia(vo, oldVo, configConfVO);
            }
        }
    }

    private void tratarSerieConferencia(DynamicVO detalhesConferenciaVO, DynamicVO detalhesConferenciaOldVO,
            DynamicVO configConfVO) throws Exception {

        ServiceContext ctx = ServiceContext.getCurrent();

        // Serial handling needs all three conditions: a client listening for the event, the
        // session property demanding validation, and CONFPORSERIE in the configuration.
        boolean registrouClientEvent = ctx != null
                && ctx.clientEventIsRegistered("br.com.meldaria.mgecom.serie.produto.conferencia");

        boolean exigeSerie = JapeSession.hasCurrentSession()
                && JapeSession.getPropertyAsBoolean("mgecom.produto.serie.conferencia.valida", false);

        if (registrouClientEvent && exigeSerie && configConfVO.asBoolean("CONFPORSERIE")) {
            String series = StringUtils
                    .getEmptyAsNull(JapeSession.getPropertyAsString("mgecom.produto.serie.conferencia"));
            // When the session carries no serials, the client event receives the new and old
            // quantities and the update is cancelled with CORE_E06031 wrapping
            // ServiceCanceledException.
            if (series == null) {
                FinderWrapper finder = new FinderWrapper("SerieProdutoConferencia",
                        "this.NUCONF = ? AND this.SEQCONF = ?",
                        new Object[] { detalhesConferenciaVO.asBigDecimal("NUCONF"),
                                detalhesConferenciaVO.asBigDecimal("SEQCONF") });

                EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

                Element serieElem = new Element("serie");
                XMLUtils.addAttributeElement(serieElem, "QTDCONFNEW",
                        detalhesConferenciaVO.asBigDecimalOrZero("QTDCONF"));
                XMLUtils.addAttributeElement(serieElem, "QTDCONFOLD",
                        detalhesConferenciaOldVO.asBigDecimalOrZero("QTDCONF"));

                ctx.addClientEvent("br.com.meldaria.mgecom.serie.produto.conferencia", serieElem);

                throw SKError.registry(TSLevel.ERROR, "CORE_E06031", new ServiceCanceledException());
            }

            // Existing serials for this NUCONF/SEQCONF are cleared first, so the comma-separated
            // list replaces them rather than adding to them.
            ControleSerieHelper.removeSerieConferencia(detalhesConferenciaVO.asBigDecimal("NUCONF"),
                    detalhesConferenciaVO.asBigDecimal("SEQCONF"), null);

            // Tokens are kept exactly as split; "A1,B2" yields two inserts.
            Collection<String> seriesList = StringUtils.buildTokens(series, ",", new StringUtils.TokenBuilder() {

                @Override
                public Object buildToken(String token) {
                    return token;
                }

            });

            // One params object is reused, and only the serial changes between inserts.
            ControleSerieHelper.ParamsSerieConferencia params = new ControleSerieHelper.ParamsSerieConferencia();
            params.setNuConf(detalhesConferenciaVO.asBigDecimalOrZero("NUCONF"));
            params.setSeqConf(detalhesConferenciaVO.asBigDecimalOrZero("SEQCONF"));

            for (String s : seriesList) {
                params.setSerie(s);
                ControleSerieHelper.incluirSerieConferencia(params);
            }
        }
    }

    /**
     * Counts distinct AGRUPAMENTO values among this row's identifiers; for example, 3 groups with
     * QTDCONF lowered to 2 raises CORE_E02451.
     */
    private void validarQtdIdentificadores(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queIds = new NativeSql(jdbcWrapper);
        queIds.appendSql(" SELECT ");
        queIds.appendSql("    COUNT (1) ");
        queIds.appendSql(" FROM ( ");
        queIds.appendSql("    SELECT ");
        queIds.appendSql("       AGRUPAMENTO ");
        queIds.appendSql("    FROM ");
        queIds.appendSql("       TGFIDPC ");
        queIds.appendSql("    WHERE ");
        queIds.appendSql("       NUCONF = :NUCONF ");
        queIds.appendSql("       AND SEQCONF = :SEQCONF ");
        queIds.appendSql("    GROUP BY AGRUPAMENTO ");
        queIds.appendSql(" ) ");

        queIds.setNamedParameter("NUCONF", vo.asBigDecimal("NUCONF"));
        queIds.setNamedParameter("SEQCONF", vo.asBigDecimal("SEQCONF"));

        ResultSet rset = null;

        try {
            rset = queIds.executeQuery();

            // COUNT returns one row even when no identifiers exist, in which case the count is 0
            // and nothing is raised.
            if (rset.next()) {
                BigDecimal qtdConf = vo.asBigDecimalOrZero("QTDCONF");
                BigDecimal qtdIdentificadores = rset.getBigDecimal(1);

                if (qtdConf.compareTo(qtdIdentificadores) < 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E02451", new Exception(
                            String.format(
                                    "Qtd. identificadores (%s) maior que a qtd. conferida (%s).\nRemova os identificadores antes de alterar a qtd. conferida",
                                    qtdIdentificadores, qtdConf)));
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Identifiers are removed by NUCONF and SEQCONF.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderIds = new FinderWrapper("IdentificadorProduto",
                "this.NUCONF = ? AND this.SEQCONF = ?",
                new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("SEQCONF") });
        dwfEntityFacade.removeByCriteria(finderIds);

        // Remove os itens de volume do produto, se houver.
        FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia",
                "this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
                new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"),
                        vo.asString("CODVOL") });

        dwfEntityFacade.removeByCriteria(finderItens);
    }

    /**
     * Applies only when QTDAMAIOR is "C". The lot is ignored only when the product's TIPCONTEST is
     * "L", the global parameter allows it and the configuration's IGNORACONTROLELOTE is true.
     */
    private void validarQtdMaior(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                "this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));

        if (!notas.isEmpty()) {

            DynamicVO cabVO = (DynamicVO) notas.iterator().next();

            DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

            if ("C".equals(configConfVO.asString("QTDAMAIOR"))) {
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        vo.asBigDecimal("CODPROD"));
                Boolean permiteIgnorarLote = MGECoreParameter
                        .getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
                Boolean conferenciaIgnoraControlePorLote = configConfVO.asBoolean("IGNORACONTROLELOTE");

                Boolean ignorarControleLote = "L".equals(produtoVO.asString("TIPCONTEST")) && permiteIgnorarLote
                        && conferenciaIgnoraControlePorLote;

                ConferenciaHelper conferenHelper = new ConferenciaHelper(cabVO);
                conferenHelper.validarQtdMaior(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"),
                        ignorarControleLote);

            }
        }
    }

    /**
     * Derives the same lot-ignore flag as validarQtdMaior, but calls the helper's WMS check and
     * also passes NUCONF.
     */
    private void validarConferenciaComercialWMS(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                "this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));

        if (!notas.isEmpty()) {

            DynamicVO cabVO = (DynamicVO) notas.iterator().next();
            DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

            if ("C".equals(configConfVO.asString("QTDAMAIOR"))) {
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        vo.asBigDecimal("CODPROD"));
                Boolean permiteIgnorarLote = MGECoreParameter
                        .getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
                Boolean conferenciaIgnoraControlePorLote = configConfVO.asBoolean("IGNORACONTROLELOTE");

                Boolean ignorarControleLote = "L".equals(produtoVO.asString("TIPCONTEST")) && permiteIgnorarLote
                        && conferenciaIgnoraControlePorLote;

                ConferenciaHelper conferenHelper = new ConferenciaHelper(cabVO);
                conferenHelper.validarConferenciaComercialWMS(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"),
                        ignorarControleLote, vo.asBigDecimal("NUCONF"));

            }
        }
    }
}
