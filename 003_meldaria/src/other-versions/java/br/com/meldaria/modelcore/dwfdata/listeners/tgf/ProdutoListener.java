/*
 * Applies defaults, normalization and validation to product rows, and to the Servico and
 * TarifasCIP entities whose names the code checks, as they are inserted, updated or deleted.
 * beforeInsert and beforeUpdate pass the same value object through a chain of private checks that
 * either throw to abort the save or write corrected values back into the VO; on update most checks
 * run only when a field they read is among the modified ones. afterInsert copies composition items
 * when the session marks the insert as a copy, then creates a placeholder fixed-asset row.
 * beforeDelete first looks for blocking dependencies with native SQL, then removes default-variant
 * child rows and that placeholder. Outcomes depend on system parameters, licensed product codes
 * and session properties read at call time.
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
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.ServicoUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * Only the insert, update and delete hooks below are overridden. Each hook receives the VO being
 * saved, and the helpers mutate that VO in place, so later checks see the values set by earlier
 * ones.
 */
public class ProdutoListener
extends PersistenceEventAdapter {
    private static final String MODULO_JIVA_PATRIMONIAL = "20428";
    private static final String MODULO_MGE_PATRIMONIAL = "30318";

    /**
     * Insert order matters. USOPROD is fixed from the entity name first, then required fields are
     * checked and defaults filled, then CODVOL is normalized, and only then does the validator
     * chain run on the completed VO. The first exception aborts the insert.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO produtoVO = (DynamicVO)event.getVo();
        String entityName = event.getEntity().getName();
        // Read before the entity-based override below, so the F-B-I branch further down uses the
        // value the caller sent, not the S or 3 forced for services and tariffs.
        String usoProduto = produtoVO.asString("USOPROD");
        // Services are always stored as S and tariffs as 3. A plain product submitted with S is
        // rejected, so S can only be set through the Servico entity.
        if (entityName.equals("Servico")) {
            produtoVO.setProperty("USOPROD", "S");
        } else if (entityName.equals("TarifasCIP")) {
            produtoVO.setProperty("USOPROD", "3");
        } else if ("S".equals(usoProduto)) {
            throw new IllegalArgumentException(I18nServerSideBundle.getString("naoEhpermitidoInclusaoServico", ProdutoListener.class));
        }
        this.validarExigenciaNormaPaletizacao(produtoVO);
        // Passing true makes every per-field rule in that method apply, whatever the
        // modified-field set says.
        this.verificaCamposObrigatorios(event, produtoVO, entityName, true);
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        if (!StringUtils.isEmpty(usoProduto) && "F-B-I".indexOf(usoProduto) > -1) {
            BigDecimal codigoProduto = produtoVO.asBigDecimal("CODPROD");
            FinderWrapper finder = new FinderWrapper("EmpresaProdutoImpostos", "this.CODPROD = ?", new Object[]{codigoProduto});
            Collection<PersistentLocalEntity> impostos = dwfFacade.findByDynamicFinder(finder);
            for (PersistentLocalEntity entity : impostos) {
                DynamicVO prodVO = (DynamicVO)entity.getValueObject();
                prodVO.setProperty("USOPROD ", usoProduto);
                entity.setValueObject((EntityVO)prodVO);
            }
        }
        // Measured on the string form, so a code like 99 passes and 100 is rejected.
        if (produtoVO.getProperty("CODPRODROI") != null && produtoVO.getProperty("CODPRODROI").toString().length() > 2) {
            throw new IllegalArgumentException(I18nServerSideBundle.getString("campoNroItemDeveConterMax2Carat", ProdutoListener.class));
        }
        // Defaults apply only to absent values: DECQTD 0, DECVLR 2, CLASSUBTRIB 12. Explicit
        // values, including zero, are kept.
        if (produtoVO.getProperty("DECQTD") == null) {
            produtoVO.setProperty("DECQTD", BigDecimal.ZERO);
        }
        if (produtoVO.getProperty("DECVLR") == null) {
            produtoVO.setProperty("DECVLR", new BigDecimal(2));
        }
        if (produtoVO.getProperty("CLASSUBTRIB") == null) {
            produtoVO.setProperty("CLASSUBTRIB", new BigDecimal(12));
        }
        // On insert the change dates are stamped whenever a maximum or safety quantity is present.
        // On update they are stamped only when that field changes.
        if (produtoVO.getProperty("ESTMAXQTD") != null) {
            produtoVO.setProperty("DTALTEREMQ", TimeUtils.getNow());
        }
        if (produtoVO.getProperty("ESTSEGQTD") != null) {
            produtoVO.setProperty("DTALTERESQ", TimeUtils.getNow());
        }
        // The zero genre default is applied only to services. Products keep a missing CODGENERO,
        // which validarTemRastroLote then reads as zero.
        if (produtoVO.getProperty("CODGENERO") == null && "Servico".equals(entityName)) {
            produtoVO.setProperty("CODGENERO", BigDecimal.ZERO);
        }
        if (StringUtils.isEmpty(produtoVO.asString("TIPSUBST"))) {
            produtoVO.setProperty("TIPSUBST", "N");
        }
        // CODVOL is replaced with the normalized unit before any later check or the insert reads
        // it.
        this.setUnidade(produtoVO, event.getJdbcWrapper());
        this.validarDescAcresMax(produtoVO);
        this.validarPesoBrutoParaWms(produtoVO);
        // On insert the card-control check is limited to Produto. On update it runs for any entity
        // whenever TIPCONTEST, TAMSERIE or TAMLOTE change.
        if (entityName.equals("Produto")) {
            this.validarControleCartao(produtoVO);
        }
        this.validarComposImobilizado(produtoVO);
        this.validarValorImportadaExtCodigoFCI(produtoVO);
        this.validarCamposPlanCompraPecas(produtoVO);
        this.validarGrupoProducaoProduto(produtoVO);
        this.validarCampoCEST(produtoVO);
        this.validaCargaMediaTributaria(produtoVO, entityName);
        this.validaIntegracaoEConect(produtoVO);
        this.ajustarValidarIdentificadoresConferencia(produtoVO);
        this.validarTemRastroLote(produtoVO, entityName);
    }

    /**
     * Runs once the row is stored, so the new VO's CODPROD can serve as the destination key for
     * copied child rows.
     */
    public void afterInsert(PersistenceEvent event) throws Exception {
        // Composition items are copied only when three things hold: the session says a record is
        // being copied, the source key was recorded under copied.record.pk.field:CODPROD, and the
        // parameter allows copying. Otherwise nothing is duplicated.
        if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
            BigDecimal codProdCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODPROD");
            boolean copiarItemCompProd = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.copia.item.composicao");
            BigDecimal codProd = ((DynamicVO)event.getVo()).asBigDecimal("CODPROD");
            if (codProdCopiado != null) {
                if (copiarItemCompProd) {
                    this.duplicaRelacionamentoProduto("ItemComposicaoProduto", codProdCopiado, codProd);
                }
            }
        }
        // Called on every insert, copy or not; inserirImobilizadoTodos itself decides whether a
        // placeholder row is created.
        ProdutoListener.inserirImobilizadoTodos((DynamicVO)event.getVo());
    }

    /**
     * Loads the source product, walks its child collection named by entityName, and creates one
     * new row per child under the destination product. For example, source 100 with three items
     * and destination 200 yields three new rows keyed to 200.
     */
    private void duplicaRelacionamentoProduto(String entityName, BigDecimal codProdOrig, BigDecimal codProdDest) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO prodVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdOrig});
        Collection<EntityVO> destino = prodVO.asCollection(entityName);
        Iterator<EntityVO> iterator = destino.iterator();
        while (iterator.hasNext()) {
            EntityVO destinoVO = iterator.next();
            ((DynamicVO)destinoVO).clearReferences();
            ((DynamicVO)destinoVO).setProperty("CODPROD", codProdDest);
            dwfFacade.createEntity(entityName, destinoVO);
        }
    }

    /**
     * The parameter value only switches the check on or off; zero disables it, and its size is
     * never compared. When the origin is 3, 5 or 8 and CODFCI is filled, not PENDENTE, and shorter
     * than 36 characters, the save is rejected. For example, a 10-character code fails.
     */
    private void validarValorImportadaExtCodigoFCI(DynamicVO produtoVO) throws Exception {
        BigDecimal parcelaImportFciMin = new BigDecimal(MGECoreParameter.getParameterAsInt("parcela.importada.minimo.fci"));
        if (parcelaImportFciMin.intValue() != 0) {
            String codfci;
            if (StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) != null && "3-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1 && StringUtils.getEmptyAsNull(codfci = produtoVO.asString("CODFCI")) != null && !"PENDENTE".equals(codfci) && codfci.length() < 36) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("prodCampoCODFCIdeveConter36carater", ProdutoListener.class, produtoVO.asBigDecimal("CODPROD")));
            }
        }
    }

    /**
     * The two palletization checks run on every update, before any modified-field filtering. The
     * other checks are mostly gated on the fields they read.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO produtoVO = (DynamicVO)event.getVo();
        String entityName = event.getEntity().getName();
        this.validarExigenciaNormaPaletizacao(produtoVO);
        this.validarNormaPaletizacao(produtoVO);
        // A product whose stored code is 0 cannot be updated at all. This test comes after the
        // palletization checks, so their errors can surface first.
        if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODPROD"))) {
            throw new OperationNotSupportedException(I18nServerSideBundle.getString("naoEhPermitidoFazerAlteracoesNoProd", ProdutoListener.class));
        }
        ModifingFields modifingFields = event.getModifingFields();
        // Each gated check runs only when one of the comma-separated fields changes. An edit that
        // touches none of them skips the check, even if the stored values would fail it.
        if (modifingFields.isModifingAny("DESCMAXFLEX,ACRESCMAX,DESCMAX")) {
            this.validarDescAcresMax(produtoVO);
        }
        if (modifingFields.isModifingAny("UTILIZAWMS,PESOBRUTO,M3")) {
            this.validarPesoBrutoParaWms(produtoVO);
        }
        if (modifingFields.isModifingAny("TIPCONTEST,TAMSERIE,TAMLOTE")) {
            this.validarControleCartao(produtoVO);
        }
        if (modifingFields.isModifingAny("TIPCONTEST") && (Arrays.asList("I", "S").contains(modifingFields.getOldValue("TIPCONTEST")) || Arrays.asList("I", "S").contains(modifingFields.getNewValue("TIPCONTEST")))) {
            this.validarAlteracaoControleAdicional(produtoVO.asBigDecimal("CODPROD"));
        }
        // Any change to a dimension or to its unit overwrites M3 with the computed volume, before
        // the minimum-volume check in verificaCamposObrigatorios reads it.
        if (modifingFields.isModifingAny("LARGURA,ALTURA,ESPESSURA,UNIDADE")) {
            BigDecimal m3 = BigDecimal.valueOf(this.calculaMetroCubico(produtoVO));
            produtoVO.setProperty("M3", m3);
        }
        // Only edits flagged by the session property are checked. The old VO supplies the previous
        // CODVOL, which is the unit whose existing movements would block the change.
        if (modifingFields.isModifing("CODVOL") && JapeSession.getPropertyAsBoolean("alterando.CODVOL.telaCadastro", false)) {
            DynamicVO oldVO = (DynamicVO)event.getOldVO();
            this.validarAlteracaoUnidadePrincipal(oldVO.asBigDecimal("CODPROD"), oldVO.asString("CODVOL"), event.getJdbcWrapper());
        }
        if (modifingFields.isModifing("ESTMAXQTD")) {
            produtoVO.setProperty("DTALTEREMQ", TimeUtils.getNow());
        }
        if (modifingFields.isModifing("ESTSEGQTD")) {
            produtoVO.setProperty("DTALTERESQ", TimeUtils.getNow());
        }
        if (modifingFields.isModifing("CODGPROD")) {
            this.validarGrupoProducaoProduto(produtoVO);
        }
        // Normalization runs after the movement check above, which uses the old unit rather than
        // this value.
        if (modifingFields.isModifing("CODVOL")) {
            this.setUnidade(produtoVO, event.getJdbcWrapper());
        }
        // Set before the mandatory-field check, which can itself write M3, ARREDPRECO, PESOBRUTO
        // and PESOLIQ into the VO.
        modifingFields.setReavaliate(true);
        this.verificaCamposObrigatorios(event, produtoVO, entityName, false);
        // The fixed-asset fields and the FCI code are checked on every update, whichever fields
        // changed.
        this.validarComposImobilizado(produtoVO);
        this.validarValorImportadaExtCodigoFCI(produtoVO);
        if (modifingFields.isModifingAny("DESVIOMAX,LOTECOMPRAS,ESTSEGDIAS")) {
            this.validarCamposPlanCompraPecas(produtoVO);
        }
        if (modifingFields.isModifing("CODESPECST")) {
            this.validarCampoCEST(produtoVO);
        }
        if (modifingFields.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST,PERCCMTMUN")) {
            this.validaCargaMediaTributaria(produtoVO, entityName);
        }
        if (modifingFields.isModifingAny("INTEGRAECONECT,ATIVO,CODGRUPOPROD,NCM,ORIGPROD,PERCCMTEST,PERCCMTFED,REFERENCIA,CODICMSFAST,USOPROD")) {
            this.validaIntegracaoEConect(produtoVO);
        }
        if (modifingFields.isModifingAny("QTDIDENTIF,TIPOIDENTIF")) {
            this.ajustarValidarIdentificadoresConferencia(produtoVO);
        }
        // Runs after setUnidade, so the generic-product comparison uses the normalized CODVOL.
        if (modifingFields.isModifingAny("CODVOL,CODVOLCOMPRA")) {
            this.validarProdutoGenerico(event.getJdbcWrapper(), produtoVO);
        }
        if (modifingFields.isModifingAny("TEMRASTROLOTE,CODGENERO,TIPCONTEST")) {
            this.validarTemRastroLote(produtoVO, entityName);
        }
    }

    /**
     * CODVOL is overwritten with whatever UnidadeProdutoUtils returns for the current code. What
     * happens for a missing or unknown code depends on that utility.
     */
    private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
    }

    /**
     * Applies only when optional "30676" is reported by SASUtil and INTEGRAECONECT is true. The
     * fields are checked in a fixed order, and the first one missing throws, so one save reports
     * one problem at a time.
     */
    private void validaIntegracaoEConect(DynamicVO produtoVO) throws Exception {
        if (SASUtil.temOpcional("30676") && produtoVO.asBoolean("INTEGRAECONECT")) {
            if (!produtoVO.asBoolean("ATIVO")) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgProdutoAtivoEConect", ProdutoListener.class));
            }
            if (produtoVO.asBigDecimalOrZero("CODGRUPOPROD").intValue() <= 0) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgGrupoReqEConect", ProdutoListener.class));
            }
            if (StringUtils.isEmpty(produtoVO.asString("NCM"))) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgNCMReqEConect", ProdutoListener.class));
            }
            if (produtoVO.asString("ORIGPROD") == null) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgOrigProdReqEConect", ProdutoListener.class));
            }
            if (produtoVO.asBigDecimal("PERCCMTEST") == null) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgPercMedTribEstReqEConect", ProdutoListener.class));
            }
            if (produtoVO.asBigDecimal("PERCCMTFED") == null) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgPercMedTribFedReqEConect", ProdutoListener.class));
            }
            if (produtoVO.asString("REFERENCIA") == null) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgReferenciaReqEConect", ProdutoListener.class));
            }
            if (BigDecimalUtil.isEmpty(produtoVO.asBigDecimal("CODICMSFAST"))) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgAliqICMSReqEConect", ProdutoListener.class));
            }
            // Throws only when USOPROD is filled and equals M or D. An empty usage or any other
            // letter passes.
            if (!(StringUtils.isEmpty(produtoVO.asString("USOPROD")) || !produtoVO.asString("USOPROD").equals("M") && !produtoVO.asString("USOPROD").equals("D"))) {
                throw new IllegalArgumentException(I18nServerSideBundle.getString("msgTipoMovNaoPermitidaEConect", ProdutoListener.class));
            }
        }
    }

    /**
     * Dependencies are checked before anything is removed, so a blocked delete leaves the child
     * rows untouched. After that, three child entities lose their default-variant rows, and
     * finally the asset placeholder is removed.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO produtoVO = (DynamicVO)event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.validarDependenciasBeforeDelete(produtoVO, event.getJdbcWrapper());
        // Only rows with this fixed local, empty control and variation combination are removed.
        // Other variants of the same product stay.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("EtapaProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        this.removerImobilizadoTodos(produtoVO);
    }

    /**
     * Runs three existence checks in turn: price-table exceptions, barcodes, then composition
     * components. The first one that finds a row throws, using the translated prefix as a
     * String.format pattern filled with the dependency's label.
     */
    private void validarDependenciasBeforeDelete(DynamicVO produtoVO, JdbcWrapper jdbc) throws Exception {
        String prefixMsg = I18nServerSideBundle.getString("prodNaoPodeSerExcluidoPqExistDependencia", ProdutoListener.class);
        // A single returned row is enough; next() only reports whether one exists.
        boolean temExcecaoTabelaPreco = new NativeSql(jdbc).executeQuery(new StringBuilder().append("SELECT 1 FROM TGFEXC WHERE CODPROD = ").append(produtoVO.asBigDecimal("CODPROD")).toString()).next();
        if (temExcecaoTabelaPreco) {
            throw new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("excecoesTabelasPrecos", ProdutoListener.class)));
        }
        boolean temCodigoBarra = new NativeSql(jdbc).executeQuery(new StringBuilder().append("SELECT 1 FROM TGFBAR WHERE CODPROD = ").append(produtoVO.asBigDecimal("CODPROD")).toString()).next();
        if (temCodigoBarra) {
            throw new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("codigoBarras", ProdutoListener.class)));
        }
        boolean temComponente = new NativeSql(jdbc).executeQuery(new StringBuilder().append("SELECT 1 FROM TGFICP WHERE CODPROD = ").append(produtoVO.asBigDecimal("CODPROD")).toString()).next();
        if (temComponente) {
            throw new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("componentesProduto", ProdutoListener.class)));
        }
    }

    /**
     * With ehInsercao true every rule applies. With false each rule runs only when its field is in
     * the modified set. The Produto and Servico branches are exclusive, while the insert-only
     * block at the end applies to any entity name.
     */
    private void verificaCamposObrigatorios(PersistenceEvent event, DynamicVO vo, String entityName, boolean ehInsercao) throws Exception {
        if ("Produto".equalsIgnoreCase(entityName)) {
            if (ehInsercao || event.getModifingFields().isModifing("M3")) {
                // If the stored M3 is below the volume computed from the dimensions, it is raised
                // to the computed value. Unless the session property allows saving, a client event
                // is queued and the service is cancelled. For example, 1000 × 500 × 200 mm gives
                // 0.1, so a sent M3 of 0.05 becomes 0.1.
                double metroCubico = this.calculaMetroCubico(vo);
                if (vo.asDouble("M3") < metroCubico) {
                    vo.setProperty("M3", BigDecimalUtil.valueOf(metroCubico));
                    if (!JapeSession.getPropertyAsBoolean("save.metro.cubibo.menor.calculado", Boolean.FALSE)) {
                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.info.metro.cubico", null);
                        throw new ServiceCanceledException();
                    }
                }
                // A nonzero volume below 1e-8 is rejected; zero is allowed. This matches
                // calculaMetroCubico rounding to 8 decimals.
                if (vo.asDouble("M3") != 0.0 && vo.asDouble("M3") < 1.0E-8) {
                    throw new Exception(I18nServerSideBundle.getString("metroCubicoDeveMaiorOuIgual000001", ProdutoListener.class));
                }
            }
            // A negative multiple, or a nonzero one below 0.01, is rejected. A valid value is then
            // rounded to two decimals by BigDecimalUtil before being stored back.
            if (ehInsercao || event.getModifingFields().isModifing("ARREDPRECO")) {
                if (vo.asDouble("ARREDPRECO") < 0.0) {
                    throw new Exception(I18nServerSideBundle.getString("multiploPrecoNpodeserNegativo", ProdutoListener.class));
                }
                if (vo.asDouble("ARREDPRECO") != 0.0 && vo.asDouble("ARREDPRECO") < 0.01) {
                    throw new Exception(I18nServerSideBundle.getString("multiploprecoDevSerMaiorOuIguala001", ProdutoListener.class));
                }
                vo.setProperty("ARREDPRECO", BigDecimalUtil.getRounded(vo.asDouble("ARREDPRECO"), 2));
            }
            if ((ehInsercao || event.getModifingFields().isModifing("QTDEMB")) && vo.asInt("QTDEMB") < 0) {
                throw new Exception(I18nServerSideBundle.getString("qtdadeEmbalagensDevSerMaiorOuIgualZero", ProdutoListener.class));
            }
            if ((ehInsercao || event.getModifingFields().isModifing("PRAZOVAL")) && vo.asInt("PRAZOVAL") < 0) {
                throw new Exception(I18nServerSideBundle.getString("prazoValidadeDevSerMaiorOuIgualZero", ProdutoListener.class));
            }
            // IPI code 0 is rejected when either the purchase flag or the sale flag is S.
            if ((ehInsercao || event.getModifingFields().isModifingAny("CODIPI,TEMIPICOMPRA,TEMIPIVENDA")) && vo.asInt("CODIPI") == 0 && ("S".equalsIgnoreCase(vo.asString("TEMIPICOMPRA")) || "S".equalsIgnoreCase(vo.asString("TEMIPIVENDA")))) {
                throw new Exception(I18nServerSideBundle.getString("IPIdevSerInformadoQdoTemIPI", ProdutoListener.class));
            }
            // Usage F or B cannot be combined with control type E.
            if ((ehInsercao || event.getModifingFields().isModifingAny("USOPROD,TIPCONTEST")) && ("F".equalsIgnoreCase(vo.asString("USOPROD")) || "B".equalsIgnoreCase(vo.asString("USOPROD"))) && "E".equalsIgnoreCase(vo.asString("TIPCONTEST"))) {
                throw new Exception(I18nServerSideBundle.getString("prodTipControlSerieNPodeSerUsadoBrinde", ProdutoListener.class));
            }
            // TEMCIAP S is accepted only with usage I.
            if ((ehInsercao || event.getModifingFields().isModifingAny("USOPROD,TEMCIAP")) && (!"I".equalsIgnoreCase(vo.asString("USOPROD")) && "S".equalsIgnoreCase(vo.asString("TEMCIAP")))) {
                throw new Exception(I18nServerSideBundle.getString("prodNaoehImoblizadoComCiapMarcado", ProdutoListener.class));
            }
            // A missing gross or net weight becomes 0. On update the modified-field set is
            // re-evaluated, because the VO was changed here.
            if (vo.getProperty("PESOBRUTO") == null) {
                vo.setProperty("PESOBRUTO", BigDecimal.ZERO);
                if (!ehInsercao) {
                    event.getModifingFields().setReavaliate(true);
                }
            }
            if (vo.getProperty("PESOLIQ") == null) {
                vo.setProperty("PESOLIQ", BigDecimal.ZERO);
                if (!ehInsercao) {
                    event.getModifingFields().setReavaliate(true);
                }
            }
            // The brand and supplier-reference check runs on every Produto insert and update,
            // without a modified-field gate.
            this.validarMarcaRefFornecdorRepetido(vo);
        } else if ("Servico".equalsIgnoreCase(entityName)) {
            // For services, only the service-list code is checked, by ServicoUtils.
            ServicoUtils.validarTipoServicoAnalitico(vo.asBigDecimal("CODLST"));
        }
        // On insert the palletization norm is checked here, because beforeInsert itself calls only
        // the requirement check.
        if (ehInsercao) {
            this.validarNormaPaletizacao(vo);
            if (vo.getProperty("CODGRUPOPROD") == null) {
                throw new Exception(I18nServerSideBundle.getString("definaGrupoProduto", ProdutoListener.class));
            }
            // Only an empty string fails these list and title tests. A missing value passes them.
            if ("S".equalsIgnoreCase(vo.asString("TIPCONTEST")) && "".equals(vo.asString("LISCONTEST"))) {
                throw new Exception(I18nServerSideBundle.getString("controleListaPrecisaTerListaPreenchido", ProdutoListener.class));
            }
            if ("S".equalsIgnoreCase(vo.asString("TIPCONTEST")) && "".equals(vo.asString("TITCONTEST"))) {
                throw new Exception(I18nServerSideBundle.getString("controleListaPrecisaTerTitPreenchido", ProdutoListener.class));
            }
            if ("".equals(vo.asString("DESCRPROD"))) {
                throw new Exception(I18nServerSideBundle.getString("descriicaoInvalida", ProdutoListener.class));
            }
            if (vo.getProperty("CODGRUPOPROD") == null) {
                throw new Exception(I18nServerSideBundle.getString("codigoGrupoInvalido", ProdutoListener.class));
            }
            // A missing mandatory-component flag defaults to N on insert.
            if (vo.getProperty("COMPONOBRIG") == null) {
                vo.setProperty("COMPONOBRIG", "N");
            }
            if (vo.getProperty("COMPONOBRIG") == null) {
                vo.setProperty("COMPONOBRIG", "N");
            }
        }
    }

    /**
     * Fails when the parameter is on, the product uses WMS, EXIGELASTROCAMADAS is anything but N
     * (including missing), and LASTRO or CAMADAS is zero.
     */
    private void validarExigenciaNormaPaletizacao(DynamicVO vo) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao") && "S".equals(vo.asString("UTILIZAWMS")) && !"N".equals(vo.asString("EXIGELASTROCAMADAS")) && (vo.asDouble("LASTRO") == 0.0 || vo.asDouble("CAMADAS") == 0.0)) {
            throw new Exception(I18nServerSideBundle.getString("informarExigenciaNormaPaletizacaoProduto", ProdutoListener.class));
        }
    }

    /**
     * For WMS products, LASTRO and CAMADAS go together: once either is present, both are required.
     * Both missing passes.
     */
    private void validarNormaPaletizacao(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("UTILIZAWMS")) && (vo.getProperty("LASTRO") != null || vo.getProperty("CAMADAS") != null)) {
            if (vo.getProperty("LASTRO") == null) {
                throw new Exception(I18nServerSideBundle.getString("informarCampoLastroNormaPaletizacao", ProdutoListener.class));
            }
            if (vo.getProperty("CAMADAS") == null) {
                throw new Exception(I18nServerSideBundle.getString("informarCampoCamadasNormaPaletizacao", ProdutoListener.class));
            }
        }
    }

    /**
     * A WMS product needs a nonzero gross weight and volume. On a Produto insert, a missing
     * PESOBRUTO has already become 0 by this point, so it fails here.
     */
    private void validarPesoBrutoParaWms(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("UTILIZAWMS")) && (vo.asDouble("PESOBRUTO") == 0.0 || vo.asDouble("M3") == 0.0)) {
            throw new Exception(I18nServerSideBundle.getString("prodControladosWMSPesoBruto", ProdutoListener.class));
        }
    }

    /**
     * Skipped when the session has no logged-in user; otherwise the parameter is read for that
     * user. When repeats are not accepted, MARCA and REFFORN are both required, and no other
     * product may share the pair. Before a key exists, CODPROD is read as 0 for the exclusion.
     */
    private void validarMarcaRefFornecdorRepetido(DynamicVO vo) throws Exception {
        BigDecimal codUsu = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
        if (codUsu != null) {
            Boolean aceitaMarcaRefFornecedorRepetido = (Boolean)MGECoreParameter.getParameter("mge.aceita.marca.ref.fornecedor.repetido", codUsu.intValue());
            if (!aceitaMarcaRefFornecedorRepetido) {
                if (StringUtils.getEmptyAsNull((String)vo.getProperty("MARCA")) == null) {
                    throw new Exception(I18nServerSideBundle.getString("marcaDeveSerInformada", ProdutoListener.class));
                }
                if (StringUtils.getEmptyAsNull((String)vo.getProperty("REFFORN")) == null) {
                    throw new Exception(I18nServerSideBundle.getString("informarRefFornecedor", ProdutoListener.class));
                }
                String marca = vo.asString("MARCA");
                String refForn = vo.asString("REFFORN");
                BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.MARCA = ? AND this.REFFORN = ? AND this.CODPROD <> ?", new Object[]{marca, refForn, codProd}));
                if (!result.isEmpty()) {
                    throw new Exception(I18nServerSideBundle.getString("marcaRefForncedorRepetidos", ProdutoListener.class, codProd, vo.asString("DESCRPROD")));
                }
            }
        }
    }

    /**
     * DESCMAXFLEX must lie within 0 to 100, ACRESCMAX must not be negative, and DESCMAX must not
     * exceed 100.
     */
    private void validarDescAcresMax(DynamicVO vo) throws Exception {
        if (vo.asDouble("DESCMAXFLEX") > 100.0) {
            throw new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeUltrapassarCem", ProdutoListener.class));
        }
        if (vo.asDouble("DESCMAXFLEX") < 0.0) {
            throw new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeSerMenorZero", ProdutoListener.class));
        }
        if (vo.asDouble("ACRESCMAX") < 0.0) {
            throw new Exception(I18nServerSideBundle.getString("acrescimoMaxNaoPodeSerMenorZero", ProdutoListener.class));
        }
        if (vo.asDouble("DESCMAX") > 100.0) {
            throw new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeUltrapassarCem", ProdutoListener.class));
        }
    }

    /**
     * With the parameter on and control type C, TAMLOTE and TAMSERIE must each be nonzero; this
     * code makes no other range check.
     */
    private void validarControleCartao(DynamicVO vo) throws Exception {
        Boolean temControleCartao = (Boolean)MGECoreParameter.getParameter("mge.tem.controle.cartao");
        if (temControleCartao && "C".equals(vo.asString("TIPCONTEST"))) {
            if (vo.asInt("TAMLOTE") == 0) {
                throw new Exception(I18nServerSideBundle.getString("tamanhoLoteDeveSerEntreUmTrinta", ProdutoListener.class));
            }
            if (vo.asInt("TAMSERIE") == 0) {
                throw new Exception(I18nServerSideBundle.getString("tamanhoSerieDeveSerEntreUmTrinta", ProdutoListener.class));
            }
        }
    }

    private void validarComposImobilizado(DynamicVO vo) throws Exception {
        Map sasProds = SASComm.getLicensedProducts();
        boolean temImobilizado = sasProds.containsKey("20428") || sasProds.containsKey("30318");
        if (temImobilizado && "I".equals(vo.asString("USOPROD"))) {
            if (vo.asBigDecimalOrZero("IDENTIMOB").intValue() == 0) {
                throw new Exception(I18nServerSideBundle.getString("identificacaoDoImobilizado", ProdutoListener.class));
            }
            if (vo.asBigDecimalOrZero("UTILIMOB").intValue() == 0) {
				throw new Exception(I18nServerSideBundle.getString("utilizacaoDoImoblizado", ProdutoListener.class));
            }
        } else {
            if (vo.asBigDecimalOrZero("IDENTIMOB").intValue() != 0) {
                vo.setProperty("IDENTIMOB", null);
            }
            if (vo.asBigDecimalOrZero("UTILIMOB").intValue() != 0) {
                vo.setProperty("UTILIMOB", null);
            }
        }
    }

    /**
     * One NativeSql with the same named parameters runs three queries in order: invoice items, WMS
     * transfers (as origin or destination unit), then WMS stock. The first hit fills the {MOTIVO}
     * and {IMPACTO} placeholders with the matching texts and throws.
     */
    private void validarAlteracaoUnidadePrincipal(BigDecimal codProd, String oldCodVol, JdbcWrapper jdbc) throws Exception {
        NativeSql queTemMov = new NativeSql(jdbc);
        queTemMov.setReuseStatements(false);
        queTemMov.setNamedParameter("CODPROD", codProd);
        queTemMov.setNamedParameter("CODVOL", oldCodVol);
        boolean volTemMov = false;
        StringUtils msgErro = new StringUtils(I18nServerSideBundle.getString("unidadePadraoNpodeSerAlterada", ProdutoListener.class));
        volTemMov = queTemMov.executeQuery("SELECT 1 FROM TGFITE WHERE CODPROD = :CODPROD AND CODVOL = :CODVOL").next();
        if (volTemMov) {
            msgErro.replaceString("{MOTIVO}", I18nServerSideBundle.getString("jaExistemLantosParaEsteProdeUnid", ProdutoListener.class));
            msgErro.replaceString("{IMPACTO}", I18nServerSideBundle.getString("operNehPermitidaDevidoImpactoSpedFisc", ProdutoListener.class));
            throw new Exception(msgErro.toString());
        }
        volTemMov = queTemMov.executeQuery("SELECT 1 FROM TGWITT WHERE CODPROD = :CODPROD AND ((CODVOLORIG = :CODVOL) OR (CODVOLDEST = :CODVOL)) ").next();
        if (volTemMov) {
            msgErro.replaceString("{MOTIVO}", I18nServerSideBundle.getString("existemMovimentacoesWMSDesteProdeUnid", ProdutoListener.class));
            msgErro.replaceString("{IMPACTO}", I18nServerSideBundle.getString("operNpermitidaDevidoImpactoEstoqWMS", ProdutoListener.class));
            throw new Exception(msgErro.toString());
        }
        volTemMov = queTemMov.executeQuery("SELECT 1 FROM TGWEST WHERE CODPROD = :CODPROD AND CODVOL = :CODVOL").next();
        if (volTemMov) {
            msgErro.replaceString("{MOTIVO}", I18nServerSideBundle.getString("existEstokWMSDesteProdeUnid", ProdutoListener.class));
            msgErro.replaceString("{IMPACTO}", I18nServerSideBundle.getString("operNpermitidaDevidoImpactoEstokWMS", ProdutoListener.class));
            throw new Exception(msgErro.toString());
        }
    }

    /**
     * Opens its own JdbcWrapper from the facade, separate from the event's, and closes it in
     * finally even when the check throws. Any alternate unit for the product blocks the
     * control-type change.
     */
    private void validarAlteracaoControleAdicional(BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TGFVOA VOA WHERE VOA.CODPROD = :CODPROD");
            sql.setNamedParameter("CODPROD", codProd);
            boolean possuiUnidAlt = sql.executeQuery().next();
            if (possuiUnidAlt) {
                throw new Exception(I18nServerSideBundle.getString("removerUnidAlternativaParaEfetuarAlteracao", ProdutoListener.class));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    // Dimensions are converted to millimetres before computing the volume in cubic metres.
    private double calculaMetroCubico(DynamicVO vo) {
        // Returns 0 when any dimension is zero, which then leaves the M3 minimum check with
        // nothing to raise.
        double metrosCubicos = 0.0;
        String unidade = vo.asString("UNIDADE");
        BigDecimal multiplicador = BigDecimal.ONE;
        // M multiplies by 1000 and CM by 10. Any other or missing unit keeps a factor of 1.
        if ("M".equals(unidade)) {
            multiplicador = BigDecimal.valueOf(1000L);
        } else if ("CM".equals(unidade)) {
            multiplicador = BigDecimal.TEN;
        }
        double altura = vo.asBigDecimalOrZero("ALTURA").multiply(multiplicador).doubleValue();
        double espessura = vo.asBigDecimalOrZero("LARGURA").multiply(multiplicador).doubleValue();
        double largura = vo.asBigDecimalOrZero("ESPESSURA").multiply(multiplicador).doubleValue();
        if (!(altura == 0.0 || espessura == 0.0 || largura == 0.0)) {
            // Dividing by 1e9 converts cubic millimetres to cubic metres. For example, unit M with
            // 1, 0.5 and 0.2 gives 1000 × 500 × 200 = 1e8, which becomes 0.1.
            metrosCubicos = BigDecimalUtil.getRounded(altura * largura * espessura / 1.0E9, 8).doubleValue();
        }
        return metrosCubicos;
    }

    /**
     * DESVIOMAX may not exceed 100. LOTECOMPRAS and ESTSEGDIAS must be whole multiples of 5: 0 and
     * 10 pass, while 7 or 5.5 fail.
     */
    private void validarCamposPlanCompraPecas(DynamicVO vo) throws Exception {
        if (vo.asDouble("DESVIOMAX") > 100.0) {
            throw new Exception("Desvio M\u00e1ximo n\u00e3o pode ser superior a 100%.");
        }
        if (vo.asDouble("LOTECOMPRAS") % 5.0 != 0.0) {
            throw new Exception("Lote de Compra (dias \u00fateis) deve ser m\u00faltiplo de 5 (Semana).");
        }
        if (vo.asDouble("ESTSEGDIAS") % 5.0 != 0.0) {
            throw new Exception("Estoque de Seguran\u00e7a (dias \u00fateis) deve ser m\u00faltiplo de 5 (Semana).");
        }
    }

    /**
     * Rejects only when the group code matches a row flagged ANALITICO N. A code that matches no
     * group passes.
     */
    private void validarGrupoProducaoProduto(DynamicVO vo) throws Exception {
        if (vo.asBigDecimal("CODGPROD") != null) {
            BigDecimal codGrupoProducao = vo.asBigDecimal("CODGPROD");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GrupoProducaoProduto", "this.CODGPROD = ? AND this.ANALITICO = ?", new Object[]{codGrupoProducao, "N"}));
            if (!result.isEmpty()) {
                throw new Exception("O Grupo de produ\u00e7\u00e3o tem que ser anal\u00edtico.");
            }
        }
    }

    public static void inserirImobilizadoTodos(DynamicVO produtoVO) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            if (produtoVO != null && "I".equals(produtoVO.asString("USOPROD")) && ProdutoListener.temPatrimonialW()) {
                DynamicVO imobilizadoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Imobilizado");
                imobilizadoVO.setProperty("CODPROD", produtoVO.getProperty("CODPROD"));
                imobilizadoVO.setProperty("CODBEM", "<TODOS>");
                dwfEntityFacade.createEntity("Imobilizado", (EntityVO)imobilizadoVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The placeholder is removed only when TCIBEM holds no other asset of the same product.
     * CODPROD is bound twice, once for each placeholder in the criteria.
     */
    private void removerImobilizadoTodos(DynamicVO produtoVO) throws Exception {
        if (produtoVO != null && "I".equals(produtoVO.asString("USOPROD")) && ProdutoListener.temPatrimonialW()) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            dwfEntityFacade.removeByCriteria(new FinderWrapper("Imobilizado", "this.CODPROD = ? AND this.CODBEM = '<TODOS>' AND NOT EXISTS(SELECT B1.CODPROD FROM TCIBEM B1 WHERE B1.CODPROD = ? AND B1.CODBEM <> '<TODOS>')", new Object[]{produtoVO.getProperty("CODPROD"), produtoVO.getProperty("CODPROD")}));
        }
    }

    // Outside the JivaW profile the module is always available; within it, it depends on license 20447.
    private static boolean temPatrimonialW() {
        Map licences = SASComm.getLicensedProducts();
        boolean isJivaW = ApplicationProfileManager.getInstance().isJivaW();
        if (!(!isJivaW || isJivaW && licences.containsKey("20447"))) {
            return false;
        }
        return true;
    }

    /**
     * Rejects a nonzero code whose string form is longer than 7 characters. For example, 1234567
     * passes and 12345678 fails.
     */
    private void validarCampoCEST(DynamicVO produtoVO) throws Exception {
        if (produtoVO.asDouble("CODESPECST") != 0.0 && produtoVO.asBigDecimalOrZero("CODESPECST").toString().length() > 7) {
            throw new Exception(I18nServerSideBundle.getString("tamanhoCampoCEST", ProdutoListener.class));
        }
    }

    /**
     * For Produto, a nonzero PERCCMTNAC cannot coexist with a nonzero federal or state percentage.
     * For Servico, the pair is federal or municipal. For example, NAC 10 with FED 5 fails. Other
     * entity names are not checked.
     */
    private void validaCargaMediaTributaria(DynamicVO vo, String entityName) throws Exception {
        if (entityName.equals("Produto")) {
            if (vo.asDouble("PERCCMTNAC") != 0.0 && (vo.asDouble("PERCCMTFED") != 0.0 || vo.asDouble("PERCCMTEST") != 0.0)) {
                throw new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", ProdutoListener.class));
            }
        } else if (entityName.equals("Servico") && vo.asDouble("PERCCMTNAC") != 0.0 && (vo.asDouble("PERCCMTFED") != 0.0 || vo.asDouble("PERCCMTMUN") != 0.0)) {
            throw new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticosServ", ProdutoListener.class));
        }
    }

    /**
     * Adjusts before it validates. With a type set, a missing or non-positive quantity becomes 1.
     * With no type, any quantity present is rejected.
     */
    private void ajustarValidarIdentificadoresConferencia(DynamicVO produtoVO) throws Exception {
        if (StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) != null && (produtoVO.asBigDecimal("QTDIDENTIF") == null || produtoVO.asBigDecimal("QTDIDENTIF").doubleValue() <= 0.0)) {
            produtoVO.setProperty("QTDIDENTIF", BigDecimal.ONE);
        }
        if (StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) == null && produtoVO.asBigDecimal("QTDIDENTIF") != null) {
            throw new Exception(I18nServerSideBundle.getString("msgValidacaoIdentificadoresConferencia", ProdutoListener.class));
        }
    }

    /**
     * Applies only to Produto. TEMRASTROLOTE S requires control type L and both lot-date
     * parameters on. Genre 30 with TEMRASTROLOTE N is rejected, while a missing flag passes.
     */
    private void validarTemRastroLote(DynamicVO produtoVO, String entityName) throws Exception {
        if ("Produto".equals(entityName)) {
            boolean usaDtFabricacaoComLote = MGECoreParameter.getParameterAsBoolean("com.usa.dtfabricacao.junto.lote");
            boolean usaDtValidadeComLote = MGECoreParameter.getParameterAsBoolean("com.utiliza.validade.lote");
            if ("S".equals(produtoVO.asString("TEMRASTROLOTE")) && (!"L".equals(produtoVO.asString("TIPCONTEST")) || !usaDtFabricacaoComLote || !usaDtValidadeComLote)) {
				throw new Exception(I18nServerSideBundle.getString("temRastroLoteMarcado", ProdutoListener.class));
            }
            if (produtoVO.asBigDecimalOrZero("CODGENERO").compareTo(BigDecimal.valueOf(30L)) == 0 && "N".equals(produtoVO.asString("TEMRASTROLOTE"))) {
                throw new Exception(I18nServerSideBundle.getString("temRastroLoteDesmarcado", ProdutoListener.class));
            }
        }
    }

    /**
     * With the parameter on, this looks for specific products linked to this one in TGFGXE whose
     * CODVOL, or purchase unit, differs from the new values. The purchase units pass through
     * nullValue with an empty-string fallback before comparison. Any match blocks the change, and
     * the result set and statement are released in nested finally blocks.
     */
    private void validarProdutoGenerico(JdbcWrapper jdbc, DynamicVO prodVO) throws Exception {
        boolean usaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");
        if (usaProdutoGenerico) {
            NativeSql queValProdGen = null;
            try {
                queValProdGen = new NativeSql(jdbc);
                queValProdGen.appendSql("SELECT 1");
                queValProdGen.appendSql(" FROM TGFGXE G");
                queValProdGen.appendSql(" \tINNER JOIN TGFPRO E ON(G.CODPRODESP = E.CODPROD)");
                queValProdGen.appendSql(" WHERE");
                queValProdGen.appendSql(" \tG.CODPROD = :CODPROD");
                queValProdGen.appendSql(" \tAND (:CODVOL <> E.CODVOL OR nullValue(:CODVOLCOMPRA, '') <> nullValue(E.CODVOLCOMPRA, ''))");
                queValProdGen.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
                queValProdGen.setNamedParameter("CODVOL", prodVO.asString("CODVOL"));
                queValProdGen.setNamedParameter("CODVOLCOMPRA", prodVO.asString("CODVOLCOMPRA"));
                ResultSet rs = null;
                try {
                    rs = queValProdGen.executeQuery();
                    if (rs.next()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("N\u00e3o \u00e9 poss\u00edvel alterar a Unidade do produto ");
                        sb.append(prodVO.asBigDecimal("CODPROD")).append(".");
                        sb.append(" Produtos gen\u00e9ricos e espec\u00edficos devem possuir a mesma Unidade padr\u00e3o e Unid. Compra.");
                        throw new Exception(sb.toString());
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(queValProdGen);
            }
        }
    }
}
