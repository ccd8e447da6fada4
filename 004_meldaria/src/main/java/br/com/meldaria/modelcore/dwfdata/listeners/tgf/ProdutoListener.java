/*
 * Guards the product master record during persistence: before an insert or update it fills
 * defaults and runs a long chain of checks, each of which aborts the save by throwing a registered
 * SKError. The checks read the entity name, session properties, system parameters and licensed
 * modules. After an insert or update it schedules tokenization, and after an insert it can also
 * copy composition items from a copied record. Before a delete it checks for dependent rows, then
 * removes default child rows and the fixed-asset placeholder. When a checkout is installed,
 * inserts and updates go on through acionaValidacoes, and deletes clean the checkout price, tax
 * and EAN tables.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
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
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.checkout.EanProdHelper;
import br.com.meldaria.modelcore.helper.checkout.ProdutoHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.ServicoUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * The same listener class receives events for the "Produto", "Servico" and "TarifasCIP" entities,
 * and the methods branch on event.getEntity().getName() to apply entity-specific rules.
 */
public class ProdutoListener extends PersistenceEventAdapter {

    /**
     * Module code looked up as a key in SASComm.getLicensedProducts() by validarComposImobilizado,
     * together with the next constant and two literal codes.
     */
    private static final String MODULO_JIVA_PATRIMONIAL = "20428";
    private static final String MODULO_MGE_PATRIMONIAL = "30318";
    /**
     * Static and mutable, so every instance and every event shares it. verificaAtualizacaoNUVERSAO
     * overwrites it only with a non-empty TIPCONTEST, so after an event with an empty value it
     * still holds the value from an earlier event.
     */
    private static String NEW_TIPCONTEST = "N";
    /**
     * Same sharing rule as NEW_TIPCONTEST, but filled from the old VO. It is read only by
     * atualizaStatusIntegracaoProduto.
     */
    private static String OLD_TIPCONTEST = "N";
    /**
     * TIPCONTEST values for which changes to TIPCONTEST, LISCONTEST or TITCONTEST count as
     * checkout-relevant in verificaAtualizacaoNUVERSAO and atualizaStatusIntegracaoProduto.
     */
    private static List<String> controlesCheckout = Arrays.asList("S", "E", "L");

    /**
     * Runs every insert rule in a fixed order: code uniqueness, entity-driven USOPROD, field
     * defaults, then validations, and finally the checkout sync only if all earlier checks passed.
     * Any check that fails throws and stops the rest.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        // usoProduto is read before the entity branches below overwrite USOPROD. This matters only
        // for the final else-if, which is reached for entities other than Servico and TarifasCIP.
        DynamicVO produtoVO = (DynamicVO) event.getVo();
        String entityName = event.getEntity().getName();
        String usoProduto = produtoVO.asString("USOPROD");
        
        // The session property defaults to true, so the uniqueness query below runs only when a
        // caller explicitly marks numbering as manual.
        boolean validaIsAutoNum = !JapeSession.getPropertyAsBoolean("isNumeracaoAutomatica", true);

        if(validaIsAutoNum) {
        	verificarCodigoProdutoJaUtilizado(produtoVO);
        }

        // Servico rows always get USOPROD "S", TarifasCIP rows get "3" with TIPGTINNFE 0, and for
        // any other entity a USOPROD of "S" is refused. A service can therefore only be created
        // through the Servico entity.
        if(entityName.equals("Servico")) {
        	produtoVO.setProperty("USOPROD", "S");
        }
        else if(entityName.equals("TarifasCIP")) {
            produtoVO.setProperty("USOPROD", "3");
            produtoVO.setProperty("TIPGTINNFE", new BigDecimal(0));
        } else if("S".equals(usoProduto)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03819", new IllegalArgumentException(I18nServerSideBundle.getString("naoEhpermitidoInclusaoServico", ProdutoListener.class)));
        }

        validarExigenciaNormaPaletizacao(produtoVO);
        this.verificaCamposObrigatorios(event, produtoVO, entityName, true);

        // Uses the property's string form, so a value such as "123" (3 characters) is rejected
        // while "12" passes.
        if (produtoVO.getProperty("CODPRODROI") != null && produtoVO.getProperty("CODPRODROI").toString().length() > 2) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03820", new IllegalArgumentException(I18nServerSideBundle.getString("campoNroItemDeveConterMax2Carat", ProdutoListener.class)));
        }

        // Defaults when absent: zero quantity decimals and two value decimals.
        if (produtoVO.getProperty("DECQTD") == null) {
            produtoVO.setProperty("DECQTD", BigDecimal.ZERO);
        }

        if (produtoVO.getProperty("DECVLR") == null) {
            produtoVO.setProperty("DECVLR", new BigDecimal(2));
        }

        // Stamps the change date of the maximum and safety stock quantities whenever those
        // quantities are present at insert. beforeUpdate stamps them only when the fields change.
        if (produtoVO.getProperty("ESTMAXQTD") != null) {
            produtoVO.setProperty("DTALTEREMQ", TimeUtils.getNow());
        }

        if (produtoVO.getProperty("ESTSEGQTD") != null) {
            produtoVO.setProperty("DTALTERESQ", TimeUtils.getNow());
        }

        // CODGENERO gets a zero default only for services. For products it stays null, which
        // validarTemRastroLote reads as zero through asBigDecimalOrZero.
        if (produtoVO.getProperty("CODGENERO") == null && ("Servico".equals(entityName))) {
            produtoVO.setProperty("CODGENERO", BigDecimal.ZERO);
        }

        if (StringUtils.isEmpty(produtoVO.asString("TIPSUBST"))) {
            produtoVO.setProperty("TIPSUBST", "N");
        }

        validarDataFimNCM(produtoVO);

        validarDataFimNaturezaRendimento(produtoVO);

        // The barcode check runs only if PRODINTERNO was filled in at all.
        // validaCodigoBarrasProduto itself then acts only for the value "N".
        if (!StringUtils.isEmpty(produtoVO.asString("PRODINTERNO"))) {
            validaCodigoBarrasProduto(event.getJdbcWrapper(), produtoVO);
        }

		// CODVOL is normalized before the later checks so that they and the stored record see the
		// normalized unit.
		setUnidade(produtoVO, event.getJdbcWrapper());
		validarDescAcresMax(produtoVO);
		validarPesoBrutoParaWms(produtoVO);
		// At insert the card-control check is limited to the Produto entity. beforeUpdate calls it
		// for any entity when TIPCONTEST, TAMSERIE or TAMLOTE change.
		if (entityName.equals("Produto")) {
			validarControleCartao(produtoVO);
		}
        validarComposImobilizado(produtoVO);
        validarValorImportadaExtCodigoFCI(produtoVO);
        validarCamposPlanCompraPecas(produtoVO);
        validarGrupoProducaoProduto(produtoVO);
        validarCampoCEST(produtoVO);
        validaCargaMediaTributaria(produtoVO, entityName);
        validaIntegracaoEConect(produtoVO);
        ajustarValidarIdentificadoresConferencia(produtoVO);
        validarTemRastroLote(produtoVO, entityName);
        validaListaControle(produtoVO);
        
        // A new barcode processor is built per call with the DWF facade, and it validates the
        // REFERENCIA value as a barcode registration.
        LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processadorCodigoBarra = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade());
        processadorCodigoBarra.validarCadastroCodigoBarras(produtoVO.asString("REFERENCIA"));
        SimplesNacionalUtils.validarTipoPartilhaAnexo(produtoVO.asBigDecimalOrZero("TIPOSN"));
        GradeProdutoHelper.validarGradeProduto(produtoVO);
		
        JdbcWrapper jdbc = event.getJdbcWrapper();
        // Checkout synchronization is the last step, so rows are only flagged for the checkout
        // after every validation above has passed.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	acionaValidacoes(jdbc, event);
        }
    }


    /**
     * Removes the EAN link when the reference (barcode) was cleared. CODPROD comes from the old VO
     * when there is one, otherwise from the new VO. Example: old REFERENCIA "789", new REFERENCIA
     * empty leads to deleteEAN(codProd, "789"). At insert old_vo is null, old_referencia stays ""
     * and nothing is deleted.
     */
    private void validaExclusaoEAN(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
    	
		BigDecimal codProd = BigDecimal.ZERO;
    	String referencia = "";
    	String old_referencia = "";
    	
    	if(vo != null) {
    		referencia = vo.asString("REFERENCIA");
    		codProd = vo.asBigDecimalOrZero("CODPROD");
    	}
    	if(old_vo != null) {
       		old_referencia = old_vo.asString("REFERENCIA");
       		codProd = old_vo.asBigDecimalOrZero("CODPROD");
    	}
		
		if(CheckoutUtil.isEmptyString(referencia) && !CheckoutUtil.isEmptyString(old_referencia)){
			EanProdHelper.deleteEAN(codProd, old_referencia);
		}
	}


	/**
	 * After a record copy, duplicates the composition items of the source product into the new
	 * one, but only when the copy parameter is on. It then creates the fixed-asset placeholder if
	 * applicable and schedules both tokenization jobs.
	 */
	@Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO prodVO = (DynamicVO) event.getVo();

        if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
            // The copy machinery publishes the source primary key in this session property. If it
            // is missing, no items are duplicated.
            BigDecimal codProdCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODPROD");
            boolean copiarItemCompProd = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.copia.item.composicao");
            BigDecimal codProd = ((DynamicVO) event. getVo()).asBigDecimal("CODPROD");
            if (codProdCopiado != null && copiarItemCompProd) {
                duplicaRelacionamentoProduto("ItemComposicaoProduto", codProdCopiado, codProd);
            }
        }
        inserirImobilizadoTodos(prodVO);
        TokenProdutoHelper.agendarTokenizacao();
        TokenProdutoHelper.agendarTokenizacaoVR();
    }

    /**
     * Loads the source product, walks its child collection named entityName, and re-creates each
     * child under codProdDest. Each VO has its references cleared and CODPROD replaced before
     * createEntity, and the loop issues only creates.
     */
    private void duplicaRelacionamentoProduto(String entityName, BigDecimal codProdOrig, BigDecimal codProdDest) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO prodVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdOrig});
        Collection<EntityVO> destino = (Collection) prodVO.asCollection(entityName);
        for(EntityVO destinoVO : destino) {
            ((DynamicVO) destinoVO).clearReferences();
            ((DynamicVO) destinoVO).setProperty("CODPROD", codProdDest);
            dwfFacade.createEntity(entityName, destinoVO);
        }
    }

	/**
	 * Reads the minimum-imported-share parameter as an int. The CODFCI length check runs only when
	 * that parameter is non-zero and ORIGPROD is a substring of "3-5-8". For example ORIGPROD "5"
	 * is checked and "2" is not. Then a non-empty CODFCI other than "PENDENTE" must be at least 36
	 * characters long.
	 */
	private void validarValorImportadaExtCodigoFCI(DynamicVO produtoVO) throws Exception {
		BigDecimal parcelaImportFciMin = new BigDecimal(MGECoreParameter.getParameterAsInt("parcela.importada.minimo.fci"));
		if (parcelaImportFciMin.intValue() != 0
	        && StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) != null
	        && "3-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1) {

		String codfci = produtoVO.asString("CODFCI");
	    if (StringUtils.getEmptyAsNull(codfci) != null && !"PENDENTE".equals(codfci) && codfci.length() < 36) {
	        throw SKError.registry(TSLevel.ERROR, "CORE_E03821",  new IllegalArgumentException(I18nServerSideBundle.getString("prodCampoCODFCIdeveConter36carater", ProdutoListener.class, produtoVO.asBigDecimal("CODPROD"))));
	    	}
	    }
	}

    /**
     * Validates an update, running most checks only when the fields they depend on are in
     * ModifingFields. It also recomputes derived values (M3, date stamps, CODVOL) and finishes
     * with the checkout sync when a checkout is installed.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO OLD_VO = (DynamicVO) event.getOldVO();
        DynamicVO produtoVO = (DynamicVO) event.getVo();
        String entityName = event.getEntity().getName();

        // Both pallet-norm checks run on every update, whether or not the pallet fields changed.
        validarExigenciaNormaPaletizacao(produtoVO);
        validarNormaPaletizacao(produtoVO);

        // Blocks any change to the record whose previous CODPROD is zero.
        if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODPROD"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03822", new OperationNotSupportedException(I18nServerSideBundle.getString("naoEhPermitidoFazerAlteracoesNoProd", ProdutoListener.class)));
        }

        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifingAny("DESCMAXFLEX,ACRESCMAX,DESCMAX")) {
            validarDescAcresMax(produtoVO);
        }
        if(modifingFields.isModifingAny("UTILIZAWMS,PESOBRUTO,M3")){
			validarPesoBrutoParaWms(produtoVO);
        }

        if(modifingFields.isModifingAny("TIPCONTEST,TAMSERIE,TAMLOTE")){
			validarControleCartao(produtoVO);
        }
        // The additional-control change check runs only when TIPCONTEST changes to or from "I" or
        // "S". For example "L" to "S" is checked, while "L" to "E" is not.
        if (modifingFields.isModifingAny("TIPCONTEST") && 
        		(Arrays.asList("I", "S").contains(modifingFields.getOldValue("TIPCONTEST")) || 
    			Arrays.asList("I", "S").contains(modifingFields.getNewValue("TIPCONTEST")))) {
        	validarAlteracaoControleAdicional(produtoVO.asBigDecimal("CODPROD"));
        }
        
        // M3 is recomputed from the dimensions whenever a dimension or its unit changes, so a
        // user-entered M3 is overwritten here. verificaCamposObrigatorios later compares M3
        // against the same calculation.
        if(modifingFields.isModifingAny("LARGURA,ALTURA,ESPESSURA,UNIDADE")){
            BigDecimal m3 = BigDecimal.valueOf(calculaMetroCubico(produtoVO));
            produtoVO.setProperty("M3", m3);
        }

		// The unit-movement check needs the session flag set by the registration screen, so other
		// CODVOL changes skip it. It checks the old unit, because movements reference the unit
		// being replaced.
		if(modifingFields.isModifing("CODVOL") && JapeSession.getPropertyAsBoolean("alterando.CODVOL.telaCadastro", false)){
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			validarAlteracaoUnidadePrincipal(oldVO.asBigDecimal("CODPROD"), oldVO.asString("CODVOL"), event.getJdbcWrapper());
        }

        if (modifingFields.isModifing("ESTMAXQTD")) {
            produtoVO.setProperty("DTALTEREMQ", TimeUtils.getNow());
        }

        if (modifingFields.isModifing("ESTSEGQTD")) {
            produtoVO.setProperty("DTALTERESQ", TimeUtils.getNow());
        }

        if (modifingFields.isModifing("CODGPROD")) {
            validarGrupoProducaoProduto(produtoVO);
        }

		// Normalizes the new CODVOL after the movement check above has used the old one.
		if (modifingFields.isModifing("CODVOL")) {
			setUnidade(produtoVO, event.getJdbcWrapper());
		}

        // Called after this listener has written M3, the date stamps and CODVOL, and before the
        // checks that consult isModifing.
        modifingFields.setReavaliate(true);

        // The update path of the shared mandatory-field check: each Produto rule there runs only
        // for its own modified fields.
        this.verificaCamposObrigatorios(event, produtoVO, entityName, false);

        // The fixed-asset and FCI checks run on every update regardless of which fields changed.
        validarComposImobilizado(produtoVO);
        validarValorImportadaExtCodigoFCI(produtoVO);

        if (modifingFields.isModifingAny("DESVIOMAX,LOTECOMPRAS,ESTSEGDIAS")) {
            validarCamposPlanCompraPecas(produtoVO);
        }

        if (modifingFields.isModifing("CODESPECST")) {
            validarCampoCEST(produtoVO);
        }

        if (modifingFields.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST,PERCCMTMUN")) {
            validaCargaMediaTributaria(produtoVO, entityName);
        }

        if(modifingFields.isModifingAny("INTEGRAECONECT,ATIVO,CODGRUPOPROD,NCM,ORIGPROD,PERCCMTEST,PERCCMTFED,REFERENCIA,CODICMSFAST,USOPROD")){
            validaIntegracaoEConect(produtoVO);
        }

        if (modifingFields.isModifingAny("QTDIDENTIF,TIPOIDENTIF")) {
            ajustarValidarIdentificadoresConferencia(produtoVO);
        }

		// The generic/specific unit consistency check is relevant only when a unit field changes.
		if (modifingFields.isModifingAny("CODVOL,CODVOLCOMPRA")) {
			validarProdutoGenerico(event.getJdbcWrapper(), produtoVO);
		}
		
		 if(modifingFields.isModifingAny("TEMRASTROLOTE,CODGENERO,TIPCONTEST")) {
			 validarTemRastroLote(produtoVO, entityName);
			}

        if (modifingFields.isModifing("REFERENCIA")) {
            LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processadorCodigoBarra = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade());
            processadorCodigoBarra.validarCadastroCodigoBarras(produtoVO.asString("REFERENCIA"));
        }

        if(modifingFields.isModifing("TIPOSN")) {
            SimplesNacionalUtils.validarTipoPartilhaAnexo(produtoVO.asBigDecimalOrZero("TIPOSN"));
        }

        if(modifingFields.isModifingAny("IDGRADE,TIPCONTEST")){
            GradeProdutoHelper.validarGradeProduto(produtoVO);
        }

        // The NCM and income-nature validity checks run on every update, so an NCM that has
        // expired blocks any edit to the product.
        validarDataFimNCM(produtoVO);

        validarDataFimNaturezaRendimento(produtoVO);
        
        
		if(modifingFields.isModifingAny("LISCONTEST")) {
			validaListaControle(produtoVO);
		}
		
		if(modifingFields.isModifingAny("PRODINTERNO")) {
			validaCodigoBarrasProduto(event.getJdbcWrapper(), produtoVO);
		}
		

        // With a checkout installed, switching ATIVO to "N" deletes every checkout price row of
        // the product (nuTab null means all tables) before the regular checkout validations run.
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
		String velhoAtivo = OLD_VO.asString("ATIVO");
		String novoAtivo = produtoVO.asString("ATIVO");
		if (!velhoAtivo.equals(novoAtivo) && novoAtivo.equals("N")) {
		    BigDecimal codProd = produtoVO.asBigDecimalOrZero("CODPROD");
		    deletaPrecos(codProd, null);
		}
        	acionaValidacoes(jdbc, event);
        }
    }

	/**
	 * Only schedules the two tokenization jobs. No validation happens after an update.
	 */
	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        TokenProdutoHelper.agendarTokenizacao();
        TokenProdutoHelper.agendarTokenizacaoVR();
    }

    /**
     * Replaces CODVOL with the value returned by UnidadeProdutoUtils.getUnidadeVolume for the
     * current unit.
     */
    private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
    }
	
	/**
	 * Applies only when the module code "30676" is licensed and the product is flagged for this
	 * integration. The checks run in a fixed order and the first missing requirement throws. The
	 * product must be active and have a group above zero, an NCM, an origin, state and federal tax
	 * percentages, a reference and an ICMS code, and its USOPROD must not be "M" or "D".
	 */
	private void validaIntegracaoEConect(DynamicVO produtoVO) throws Exception {
            if (SASUtil.temOpcional("30676") && produtoVO.asBoolean("INTEGRAECONECT")) {
                if (!produtoVO.asBoolean("ATIVO")) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03831", new IllegalArgumentException(I18nServerSideBundle.getString("msgProdutoAtivoEConect", ProdutoListener.class)));
                }
                if (produtoVO.asBigDecimalOrZero("CODGRUPOPROD").intValue() <= 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03830", new IllegalArgumentException(I18nServerSideBundle.getString("msgGrupoReqEConect", ProdutoListener.class)));
                }
                if (StringUtils.isEmpty(produtoVO.asString("NCM"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03829", new IllegalArgumentException(I18nServerSideBundle.getString("msgNCMReqEConect", ProdutoListener.class)));
                }
                if (produtoVO.asString("ORIGPROD") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03828", new IllegalArgumentException(I18nServerSideBundle.getString("msgOrigProdReqEConect", ProdutoListener.class)));
                }
                if (produtoVO.asBigDecimal("PERCCMTEST") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03827", new IllegalArgumentException(I18nServerSideBundle.getString("msgPercMedTribEstReqEConect", ProdutoListener.class)));
                }
                if (produtoVO.asBigDecimal("PERCCMTFED") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03826", new IllegalArgumentException(I18nServerSideBundle.getString("msgPercMedTribFedReqEConect", ProdutoListener.class)));
                }
                if (produtoVO.asString("REFERENCIA") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03825", new IllegalArgumentException(I18nServerSideBundle.getString("msgReferenciaReqEConect", ProdutoListener.class)));
                }
                if (BigDecimalUtil.isEmpty(produtoVO.asBigDecimal("CODICMSFAST"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03824", new IllegalArgumentException(I18nServerSideBundle.getString("msgAliqICMSReqEConect", ProdutoListener.class)));
                }
                if (!StringUtils.isEmpty(produtoVO.asString("USOPROD"))) {
                    if(produtoVO.asString("USOPROD").equals("M") || produtoVO.asString("USOPROD").equals("D")) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03823", new IllegalArgumentException(I18nServerSideBundle.getString("msgTipoMovNaoPermitidaEConect", ProdutoListener.class)));
                    }
                }
            }
        }

    /**
     * Refuses the delete if dependent rows exist. Only then does it remove the default
     * composition, stage and formula rows and the fixed-asset placeholder. With a checkout, it
     * also queues removal from the checkout and deletes the EAN, price and tax rows.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO produtoVO = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The dependency check comes first so that a refused delete leaves the child rows intact.
        validarDependenciasBeforeDelete(produtoVO, event.getJdbcWrapper());

        // Each removeByCriteria targets only the rows matching the fixed CODLOCAL, CONTROLE and
        // VARIACAO values. Rows of the same product with other values of these fields are not
        // removed here.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("EtapaProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND CODLOCAL = 0 AND CONTROLE = '' AND VARIACAO = 30000", new Object[]{produtoVO.getProperty("CODPROD")}));
        removerImobilizadoTodos(produtoVO);
        
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if(CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	
        	DynamicVO vo = (DynamicVO) event.getVo();
        	BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
        	
        	// The checkout removal is queued with the VO's current NUVERSAO, and the EAN deletion
        	// passes a null reference to the helper.
        	deletaProdutoCheckout(jdbc, vo);
        	EanProdHelper.deleteEAN(codProd, null);
        	deletaPrecos(codProd, null);
			deleteImposto(codProd);
        }
    }

	/**
	 * Builds a new DAO for the "PrecosPdv" entity on each call. deletaPrecos calls it once for the
	 * search and once per deleted row.
	 */
	private static JapeWrapper getProdutoCheckoutDao() {
		return JapeFactory.dao("PrecosPdv");
	}

	/**
	 * Finds every "ImpostosPdv" row of the product and deletes each one by its four-part key
	 * CODEMP, CODPROD, CODIMP, CODINC. It is public and static so that it can be called without a
	 * listener event.
	 */
	public static void deleteImposto(BigDecimal codProd) throws Exception{

		Collection<DynamicVO> listIpvVO = null;
		JapeWrapper dao = JapeFactory.dao("ImpostosPdv");

		listIpvVO = dao.find(" CODPROD = ?", new Object[]{codProd});
		if(listIpvVO != null && listIpvVO.size() > 0) {
			for (DynamicVO ipv : listIpvVO) {
				dao.delete(new Object[]{ipv.asBigDecimal("CODEMP"),ipv.asBigDecimal("CODPROD"),ipv.asBigDecimal("CODIMP"),ipv.asBigDecimal("CODINC")});
			}
		}

}


	/**
	 * With nuTab given, deletes only that price table's row of the product; with nuTab null,
	 * deletes the product's rows in every table. Each row is deleted by its key CODPROD, NUTAB.
	 */
	public static void deletaPrecos(BigDecimal codProd, BigDecimal nuTab) throws Exception{

		Collection<DynamicVO> listPRCVO = null;
		if(nuTab != null) {
			listPRCVO = getProdutoCheckoutDao().find(" CODPROD = ? AND NUTAB = ? ", new Object[]{codProd, nuTab});
		}else {
			listPRCVO = getProdutoCheckoutDao().find(" CODPROD = ? ", new Object[]{codProd});
		}
		if(listPRCVO != null && listPRCVO.size() > 0) {
			for (DynamicVO prc : listPRCVO) {
				getProdutoCheckoutDao().delete(new Object[]{prc.asBigDecimal("CODPROD"), prc.asBigDecimal("NUTAB")});
			}
		}

	}

    /**
     * Método valida se existe alguma dependencia de tabelas relevantes para não deixar excluir
     * @param produtoVO
     * @param jdbc
     * @throws Exception
     */
    private void validarDependenciasBeforeDelete(DynamicVO produtoVO, JdbcWrapper jdbc) throws Exception {
		// The three tables are checked in order and the first one with a row throws. The
		// translated prefix is a format string that receives the name of the blocking dependency
		// through String.format.
		String prefixMsg = I18nServerSideBundle.getString("prodNaoPodeSerExcluidoPqExistDependencia", ProdutoListener.class);
        boolean temExcecaoTabelaPreco = new NativeSql(jdbc).executeQuery("SELECT 1 FROM TGFEXC WHERE CODPROD = " + produtoVO.asBigDecimal("CODPROD")).next();
		if (temExcecaoTabelaPreco) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03832", new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("excecoesTabelasPrecos", ProdutoListener.class))));
		}

        boolean temCodigoBarra = new NativeSql(jdbc).executeQuery("SELECT 1 FROM TGFBAR WHERE CODPROD = " + produtoVO.asBigDecimal("CODPROD")).next();
		if (temCodigoBarra) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03833", new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("codigoBarras", ProdutoListener.class))));
		}

        boolean temComponente = new NativeSql(jdbc).executeQuery("SELECT 1 FROM TGFICP WHERE CODPROD = " + produtoVO.asBigDecimal("CODPROD")).next();
		if (temComponente) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03834", new Exception(String.format(prefixMsg, I18nServerSideBundle.getString("componentesProduto", ProdutoListener.class))));
        }
    }

    /**
     * Método que verifica se o código do produto já existe em TGFPRO.
     * Se existir, barra a gravação do produto.
     * @param produtoVO
     * @throws Exception
     */
    private void verificarCodigoProdutoJaUtilizado(DynamicVO produtoVO) throws Exception {

        // MAX over the rows with this CODPROD returns null when there are none, so any non-null
        // result means the code is already taken.
        BigDecimal countCodigoProduto = NativeSql.getBigDecimal("MAX(CODPROD)", "TGFPRO", "CODPROD= :CODPROD", produtoVO.asBigDecimal("CODPROD"));

        if (countCodigoProduto != null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07509", new Exception(I18nServerSideBundle.getString("msgCodigoDoProdutoJaUtilizado", ProdutoListener.class, produtoVO.asBigDecimal("CODPROD"))));
        }
    }

    /**
     * Produto rules each run at insert, or at update only when their own fields are modified.
     * Servico gets only the service-type check. Insert-only rules for both entities follow at the
     * end.
     */
    private void verificaCamposObrigatorios(PersistenceEvent event, DynamicVO vo, String entityName, boolean ehInsercao) throws Exception {
        if ("Produto".equalsIgnoreCase(entityName)) {
            if (ehInsercao || event.getModifingFields().isModifing("M3")) {
                // If the stored M3 is below the value computed from the dimensions, it is raised
                // to the computed value. Unless the session allows saving a smaller value, a
                // client event is sent and the service is cancelled so the user can confirm.
                // Example: computed 0.006 with 0.005 entered leads to M3 0.006 and a cancellation.
                double metroCubico = this.calculaMetroCubico(vo);
                if (vo.asDouble("M3") < metroCubico) {
                    vo.setProperty("M3", BigDecimalUtil.valueOf(metroCubico));
                    if (!JapeSession.getPropertyAsBoolean("save.metro.cubibo.menor.calculado", Boolean.FALSE)) {
                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.info.metro.cubico", null);
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03835", new ServiceCanceledException());
                    }
                }
                // A non-zero M3 must be at least 0.00000001. Zero is allowed and means no volume.
                if ((vo.asDouble("M3") != 0) && (vo.asDouble("M3") < (double) 0.00000001)) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03836", new Exception(I18nServerSideBundle.getString("metroCubicoDeveMaiorOuIgual000001", ProdutoListener.class)));
                }
            }

            // ARREDPRECO must be zero or at least 0.01 and is then rounded to two decimals. For
            // example 0.005 is rejected, -1 is rejected, and 0.25 passes.
            if (ehInsercao || event.getModifingFields().isModifing("ARREDPRECO")) {
                if (vo.asDouble("ARREDPRECO") < 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03837", new Exception(I18nServerSideBundle.getString("multiploPrecoNpodeserNegativo", ProdutoListener.class)));
                }
                if ((vo.asDouble("ARREDPRECO") != 0) && (vo.asDouble("ARREDPRECO") < (double) 0.01)) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03838", new Exception(I18nServerSideBundle.getString("multiploprecoDevSerMaiorOuIguala001", ProdutoListener.class)));
                }
                vo.setProperty("ARREDPRECO", BigDecimalUtil.getRounded(vo.asDouble("ARREDPRECO"), 2));
            }
            if ((ehInsercao || event.getModifingFields().isModifing("QTDEMB")) && vo.asInt("QTDEMB") < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03839", new Exception(I18nServerSideBundle.getString("qtdadeEmbalagensDevSerMaiorOuIgualZero", ProdutoListener.class)));
            }
            if ((ehInsercao || event.getModifingFields().isModifing("PRAZOVAL")) && vo.asInt("PRAZOVAL") < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03840", new Exception(I18nServerSideBundle.getString("prazoValidadeDevSerMaiorOuIgualZero", ProdutoListener.class)));
            }

            // A non-zero CODIPI is required when either IPI flag is set. With only TEMIPIVENDA
            // set, CSTIPIENT is required; with only TEMIPICOMPRA set, CSTIPISAI is required; with
            // both set, no CST is required here. With neither flag set, the CST pair goes to
            // ComercialUtils.validaCstIpiInformada.
            if (ehInsercao || event.getModifingFields().isModifingAny("CODIPI,TEMIPICOMPRA,TEMIPIVENDA,CSTIPIENT,CSTIPISAI")) {
                if ((vo.asInt("CODIPI") == 0) && (vo.asBoolean("TEMIPICOMPRA") || vo.asBoolean("TEMIPIVENDA"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03841", new Exception(I18nServerSideBundle.getString("IPIdevSerInformadoQdoTemIPI", ProdutoListener.class)));
                }
                if (vo.asBoolean("TEMIPICOMPRA") || vo.asBoolean("TEMIPIVENDA")) {
                    if (!vo.asBoolean("TEMIPICOMPRA")) {
                        if ((vo.asBigDecimal("CSTIPIENT") == null)) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05029", new Exception("Código Sit.Trib.IPI Entrada deve ser informado."));
                        }
                    }
                    else if ((!vo.asBoolean("TEMIPIVENDA")) && (vo.asBigDecimal("CSTIPISAI") == null)) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05030", new Exception("Código Sit.Trib.IPI Saída deve ser informado."));
                    }
                } else {
                    ComercialUtils.validaCstIpiInformada(vo.asBigDecimal("CSTIPIENT"), vo.asBigDecimal("CSTIPISAI"));
                }
            }
            // Serial control "E" is refused when USOPROD is "F" or "B" (compared
            // case-insensitively).
            if ((ehInsercao || event.getModifingFields().isModifingAny("USOPROD,TIPCONTEST"))&& 
            		("F".equalsIgnoreCase(vo.asString("USOPROD")) || "B".equalsIgnoreCase(vo.asString("USOPROD")))&& "E".equalsIgnoreCase(vo.asString("TIPCONTEST"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03842", new Exception(I18nServerSideBundle.getString("prodTipControlSerieNPodeSerUsadoBrinde", ProdutoListener.class)));
			}
            // TEMCIAP "S" is accepted only when USOPROD is "I".
            if ((ehInsercao || event.getModifingFields().isModifingAny("USOPROD,TEMCIAP"))&& 
                    (!"I".equalsIgnoreCase(vo.asString("USOPROD")))&& "S".equalsIgnoreCase(vo.asString("TEMCIAP"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03843", new Exception(I18nServerSideBundle.getString("prodNaoehImoblizadoComCiapMarcado", ProdutoListener.class)));
                }

            // Null weights become zero. On update the modified-field set is marked for
            // reevaluation after the write.
            if (vo.getProperty("PESOBRUTO") == null) {
                vo.setProperty("PESOBRUTO", BigDecimal.ZERO);
                if (!ehInsercao)
                    event.getModifingFields().setReavaliate(true);
            }

            if (vo.getProperty("PESOLIQ") == null) {
                vo.setProperty("PESOLIQ", BigDecimal.ZERO);
                if (!ehInsercao)
                    event.getModifingFields().setReavaliate(true);
            }

            // Runs the brand/supplier-reference rule at insert or when either field changes.
            if (ehInsercao || event.getModifingFields().isModifingAny("MARCA,REFFORN")) {
                validarMarcaRefFornecdorRepetido(vo);

            }
        }
        else if ("Servico".equalsIgnoreCase(entityName)) {
			ServicoUtils.validarTipoServicoAnalitico(vo.asBigDecimal("CODLST"));
		}

        // Insert-only rules: pallet norm completeness, group required, list-control text and title
        // required for TIPCONTEST "S", non-empty description, and a default of "N" for
        // COMPONOBRIG.
        if (ehInsercao) {
            this.validarNormaPaletizacao(vo);

            if (vo.getProperty("CODGRUPOPROD") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03844", new Exception(I18nServerSideBundle.getString("definaGrupoProduto", ProdutoListener.class)));
            }
            if ("S".equalsIgnoreCase(vo.asString("TIPCONTEST")) && "".equals(vo.asString("LISCONTEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03845", new Exception(I18nServerSideBundle.getString("controleListaPrecisaTerListaPreenchido", ProdutoListener.class)));
            }
            if ("S".equalsIgnoreCase(vo.asString("TIPCONTEST")) && "".equals(vo.asString("TITCONTEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03846", new Exception(I18nServerSideBundle.getString("controleListaPrecisaTerTitPreenchido", ProdutoListener.class)));
            }
            if ("".equals(vo.asString("DESCRPROD"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03847", new Exception(I18nServerSideBundle.getString("descriicaoInvalida", ProdutoListener.class)));
            }
            if (vo.getProperty("CODGRUPOPROD") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03848", new Exception(I18nServerSideBundle.getString("codigoGrupoInvalido", ProdutoListener.class)));
            }
            if (vo.getProperty("COMPONOBRIG") == null) {
                vo.setProperty("COMPONOBRIG", "N");
            }
            if (vo.getProperty("COMPONOBRIG") == null) {
                vo.setProperty("COMPONOBRIG", "N");
            }
        }
    }


    /**
     * Counts active layer/tier rows of the product in TGWLCE. Any row means the pallet norm is
     * kept per company, and both pallet validators then skip the product-level fields.
     */
    private boolean validaExisteLastroCamadaPorEmpresa(DynamicVO produtoVO) throws Exception {
        return NativeSql.getBigDecimal("COUNT(*)", "TGWLCE", "ATIVO = 'S' AND CODPROD = ?", new Object[]{produtoVO.asBigDecimal("CODPROD")}).intValue() > 0;
    }

    /**
     * Enforced only when the WMS parameter is on, the product uses WMS, EXIGELASTROCAMADAS is not
     * "N", and no per-company norm exists. In that case both LASTRO and CAMADAS must be non-zero.
     */
    private void validarExigenciaNormaPaletizacao(DynamicVO vo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao") && "S".equals(vo.asString("UTILIZAWMS"))
            && !"N".equals(vo.asString("EXIGELASTROCAMADAS")) && !this.validaExisteLastroCamadaPorEmpresa(vo)) {
			if (vo.asDouble("LASTRO") == 0 || vo.asDouble("CAMADAS") == 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03849", new Exception(I18nServerSideBundle.getString("informarExigenciaNormaPaletizacaoProduto", ProdutoListener.class)));
            }
        }
    }

    /**
     * Unlike the rule above, this check needs no parameter. Once either LASTRO or CAMADAS is
     * filled for a WMS product without a per-company norm, both must be filled.
     */
    private void validarNormaPaletizacao(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("UTILIZAWMS")) && !this.validaExisteLastroCamadaPorEmpresa(vo)
            && (vo.getProperty("LASTRO") != null || vo.getProperty("CAMADAS") != null)) {
            if (vo.getProperty("LASTRO") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03850", new Exception(I18nServerSideBundle.getString("informarCampoLastroNormaPaletizacao", ProdutoListener.class)));
            }
            if (vo.getProperty("CAMADAS") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03851", new Exception(I18nServerSideBundle.getString("informarCampoCamadasNormaPaletizacao", ProdutoListener.class)));
            }
        }
    }

    /**
     * A WMS product needs a non-zero gross weight and volume. Null values count as zero here.
     */
    private void validarPesoBrutoParaWms(DynamicVO vo) throws Exception {
        if("S".equals(vo.asString("UTILIZAWMS"))) {
            if(vo.asDouble("PESOBRUTO") == 0 || vo.asDouble("M3") == 0){
                throw SKError.registry(TSLevel.ERROR, "CORE_E03852", new Exception(I18nServerSideBundle.getString("prodControladosWMSPesoBruto", ProdutoListener.class)));
            }
        }
    }

    /**
     * Applies only when a logged user is in the session context, because the parameter is read per
     * user. When duplicates are not accepted, MARCA and REFFORN are required, and no other product
     * may share the pair. The current CODPROD is excluded so the record does not match itself.
     */
    private void validarMarcaRefFornecdorRepetido(DynamicVO vo) throws Exception {
        BigDecimal codUsu = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        if (codUsu != null) {
            Boolean aceitaMarcaRefFornecedorRepetido = (Boolean) MGECoreParameter.getParameter("mge.aceita.marca.ref.fornecedor.repetido", codUsu.intValue());

            if (!aceitaMarcaRefFornecedorRepetido) {
                if (StringUtils.getEmptyAsNull((String) vo.getProperty("MARCA")) == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03853", new Exception(I18nServerSideBundle.getString("marcaDeveSerInformada", ProdutoListener.class)));
                }
                if (StringUtils.getEmptyAsNull((String) vo.getProperty("REFFORN")) == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03854", new Exception(I18nServerSideBundle.getString("informarRefFornecedor", ProdutoListener.class)));
                }
                String marca = vo.asString("MARCA");
                String refForn = vo.asString("REFFORN");
                BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto",
                        "this.MARCA = ? AND this.REFFORN = ? AND this.CODPROD <> ?", new Object[]{marca, refForn, codProd}));

                if (!result.isEmpty()) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03855", new Exception(I18nServerSideBundle.getString("marcaRefForncedorRepetidos",  ProdutoListener.class, codProd, vo.asString("DESCRPROD"))));
                }
            }
        }
    }

	/**
	 * DESCMAXFLEX must lie between 0 and 100, ACRESCMAX must not be negative, and DESCMAX must not
	 * exceed 100. Null fields read as zero and pass.
	 */
	private void validarDescAcresMax(DynamicVO vo) throws Exception {
		if (vo.asDouble("DESCMAXFLEX") > 100) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03857", new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeUltrapassarCem", ProdutoListener.class)));
		}
		if (vo.asDouble("DESCMAXFLEX") < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03856", new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeSerMenorZero", ProdutoListener.class)));
		}
		if (vo.asDouble("ACRESCMAX") < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03858", new Exception(I18nServerSideBundle.getString("acrescimoMaxNaoPodeSerMenorZero", ProdutoListener.class)));
		}		
		if (vo.asDouble("DESCMAX") > 100) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03857", new Exception(I18nServerSideBundle.getString("descontoMaxNaoPodeUltrapassarCem", ProdutoListener.class)));
		}
	}

    /**
     * When the card-control parameter is on and TIPCONTEST is "C", both TAMLOTE and TAMSERIE must
     * be non-zero.
     */
    private void validarControleCartao(DynamicVO vo) throws Exception {
        Boolean temControleCartao = (Boolean) MGECoreParameter.getParameter("mge.tem.controle.cartao");

        if (temControleCartao && ("C".equals(vo.asString("TIPCONTEST")))) {

            if (vo.asInt("TAMLOTE") == 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03859", new Exception(I18nServerSideBundle.getString("tamanhoLoteDeveSerEntreUmTrinta", ProdutoListener.class)));
            }
            if (vo.asInt("TAMSERIE") == 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03860", new Exception(I18nServerSideBundle.getString("tamanhoSerieDeveSerEntreUmTrinta", ProdutoListener.class)));
            }
        }
    }

	/**
	 * When any of four module codes is licensed and USOPROD is "I", IDENTIMOB and UTILIMOB must be
	 * non-zero. In every other case, non-zero values of those fields are cleared to null, so they
	 * never survive on products that are not fixed assets.
	 */
	private void validarComposImobilizado(DynamicVO vo) throws Exception {
		Map sasProds = SASComm.getLicensedProducts();
		boolean temImobilizado = sasProds.containsKey(MODULO_JIVA_PATRIMONIAL)
		                || sasProds.containsKey(MODULO_MGE_PATRIMONIAL)
		                || sasProds.containsKey("20447")
		                || sasProds.containsKey("30737");
		if (temImobilizado && "I".equals(vo.asString("USOPROD"))) {
			if (vo.asBigDecimalOrZero("IDENTIMOB").intValue() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03861", new Exception(I18nServerSideBundle.getString("identificacaoDoImobilizado", ProdutoListener.class)));
			}

			if (vo.asBigDecimalOrZero("UTILIMOB").intValue() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03862", new Exception(I18nServerSideBundle.getString("utilizacaoDoImoblizado", ProdutoListener.class)));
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
	 * Three queries share the same named parameters (product and old unit): invoice items, WMS
	 * movements where the unit is origin or destination, and WMS stock. The first hit fills the
	 * {MOTIVO} and {IMPACTO} placeholders of the message and throws. The same error code is used
	 * for all three.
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
			throw SKError.registry(TSLevel.ERROR, "CORE_E03863", new Exception(msgErro.toString()));
		}

		volTemMov = queTemMov.executeQuery("SELECT 1 FROM TGWITT WHERE CODPROD = :CODPROD AND ((CODVOLORIG = :CODVOL) OR (CODVOLDEST = :CODVOL)) ").next();
		if (volTemMov) {
			msgErro.replaceString("{MOTIVO}", I18nServerSideBundle.getString("existemMovimentacoesWMSDesteProdeUnid", ProdutoListener.class));
			msgErro.replaceString("{IMPACTO}", I18nServerSideBundle.getString("operNpermitidaDevidoImpactoEstoqWMS", ProdutoListener.class));
			throw SKError.registry(TSLevel.ERROR, "CORE_E03863", new Exception(msgErro.toString()));
		}

		volTemMov = queTemMov.executeQuery("SELECT 1 FROM TGWEST WHERE CODPROD = :CODPROD AND CODVOL = :CODVOL").next();
		if (volTemMov) {
			msgErro.replaceString("{MOTIVO}", I18nServerSideBundle.getString("existEstokWMSDesteProdeUnid", ProdutoListener.class));
			msgErro.replaceString("{IMPACTO}", I18nServerSideBundle.getString("operNpermitidaDevidoImpactoEstokWMS", ProdutoListener.class));
			throw SKError.registry(TSLevel.ERROR, "CORE_E03863", new Exception(msgErro.toString()));
		}

	}

	/**
	 * Opens its own JdbcWrapper from the DWF facade and always closes it in finally. Any
	 * alternative-unit row for the product blocks the TIPCONTEST change.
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
				throw SKError.registry(TSLevel.ERROR, "CORE_E03864",
			                    new Exception(I18nServerSideBundle.getString("removerUnidAlternativaParaEfetuarAlteracao", ProdutoListener.class)));
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * UNIDADE "M" scales the dimensions by 1000, "CM" by 10, and anything else by 1, which puts
     * all three in millimetres before dividing by 1e9 to get cubic metres, rounded to 8 decimals.
     * Example: CM with 10, 20, 30 gives 100 × 200 × 300 = 6,000,000, and divided by 1e9 that is
     * 0.006. Any zero dimension returns 0.
     */
    private double calculaMetroCubico(DynamicVO vo) {
        double metrosCubicos = 0;

        String unidade = vo.asString("UNIDADE");
        BigDecimal multiplicador = BigDecimal.ONE;
        if("M".equals(unidade)){
            multiplicador = BigDecimal.valueOf(1000);
        }
        else if("CM".equals(unidade)){
            multiplicador = BigDecimal.TEN;
        }
        double altura = vo.asBigDecimalOrZero("ALTURA").multiply(multiplicador).doubleValue();
        double espessura = vo.asBigDecimalOrZero("LARGURA").multiply(multiplicador).doubleValue();
        double largura = vo.asBigDecimalOrZero("ESPESSURA").multiply(multiplicador).doubleValue();

        if (altura != 0 && espessura != 0 && largura != 0) {
			metrosCubicos = BigDecimalUtil.getRounded(altura * largura * espessura / 1000000000, 8).doubleValue();
        }
        return metrosCubicos;
    }

    /**
     * DESVIOMAX may not exceed 100. LOTECOMPRAS and ESTSEGDIAS must be multiples of 5: 10 passes,
     * 7 fails, and zero or null passes.
     */
    private void validarCamposPlanCompraPecas(DynamicVO vo) throws Exception {
        if(vo.asDouble("DESVIOMAX") > 100){
            throw SKError.registry(TSLevel.ERROR, "CORE_E03867", new Exception("Desvio Máximo não pode ser superior a 100%."));
        }
        if((vo.asDouble("LOTECOMPRAS") % 5) != 0){
            throw SKError.registry(TSLevel.ERROR, "CORE_E03866", new Exception("Lote de Compra (dias úteis) deve ser múltiplo de 5 (Semana)."));
        }
        if((vo.asDouble("ESTSEGDIAS") % 5) != 0){
            throw SKError.registry(TSLevel.ERROR, "CORE_E03865", new Exception("Estoque de Segurança (dias úteis) deve ser múltiplo de 5 (Semana)."));
        }
    }

    /**
     * Rejects a production group that exists with ANALITICO "N". A code with no matching group
     * returns an empty result and passes.
     */
    private void validarGrupoProducaoProduto(DynamicVO vo) throws Exception {
        if (vo.asBigDecimal("CODGPROD") != null) {
            BigDecimal codGrupoProducao = vo.asBigDecimal("CODGPROD");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Collection result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("GrupoProducaoProduto", "this.CODGPROD = ? AND this.ANALITICO = ?", new Object[]{codGrupoProducao, "N"}));
            if (!result.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03868", new Exception("O Grupo de produção tem que ser analítico."));
            }
        }
    }

    public static void inserirImobilizadoTodos(DynamicVO produtoVO) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            if ((produtoVO != null && "I".equals(produtoVO.asString("USOPROD"))) && temPatrimonialW()) {
                DynamicVO imobilizadoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Imobilizado");
                imobilizadoVO.setProperty("CODPROD", produtoVO.getProperty("CODPROD"));
                imobilizadoVO.setProperty("CODBEM",  "<TODOS>");
                dwfEntityFacade.createEntity("Imobilizado", (EntityVO)imobilizadoVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void removerImobilizadoTodos(DynamicVO produtoVO) throws Exception {
        if ((produtoVO != null && "I".equals(produtoVO.asString("USOPROD"))) && temPatrimonialW()) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            dwfEntityFacade.removeByCriteria(new FinderWrapper("Imobilizado", "this.CODPROD = ? AND this.CODBEM = '<TODOS>' AND NOT EXISTS(SELECT B1.CODPROD FROM TCIBEM B1 WHERE B1.CODPROD = ? AND B1.CODBEM <> '<TODOS>')", new Object[]{produtoVO.getProperty("CODPROD"), produtoVO.getProperty("CODPROD")}));
        }
    }

    /**
     * True outside the JivaW profile. Inside it, true only when module "20447" is licensed.
     */
    private static boolean temPatrimonialW() {
        Map licences = SASComm.getLicensedProducts();

        boolean isJivaW = ApplicationProfileManager.getInstance().isJivaW();

        return !isJivaW || (isJivaW && licences.containsKey("20447"));
    }

    /**
     * Counts the characters of the CEST value's string form. For example 1234567 passes and
     * 12345678 fails. Zero skips the check.
     */
    private void validarCampoCEST(DynamicVO produtoVO) throws Exception {

        if (produtoVO.asDouble("CODESPECST") != 0 && produtoVO.asBigDecimalOrZero("CODESPECST").toString().length() > 7) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03869", new Exception(I18nServerSideBundle.getString("tamanhoCampoCEST", ProdutoListener.class)));
        }
    }

    /**
     * The national percentage cannot be combined with the split percentages. For Produto these are
     * federal or state, for Servico federal or municipal. Example: PERCCMTNAC 10 with PERCCMTFED 5
     * is rejected, while PERCCMTNAC 10 alone passes.
     */
    private void validaCargaMediaTributaria(DynamicVO vo, String entityName) throws Exception {
        if(entityName.equals("Produto")){
            if(vo.asDouble("PERCCMTNAC") != 0 && (vo.asDouble("PERCCMTFED") != 0 || vo.asDouble("PERCCMTEST") != 0)){
                throw SKError.registry(TSLevel.ERROR, "CORE_E03871", new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", ProdutoListener.class)));
            }
        }else if(entityName.equals("Servico")){
            if(vo.asDouble("PERCCMTNAC") != 0 && (vo.asDouble("PERCCMTFED") != 0 || vo.asDouble("PERCCMTMUN") != 0)){
                throw SKError.registry(TSLevel.ERROR, "CORE_E03870", new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticosServ", ProdutoListener.class)));
            }
        }
    }

    /**
     * The adjustment runs first. With a TIPOIDENTIF set, a missing or non-positive QTDIDENTIF
     * becomes 1. Without a TIPOIDENTIF, any QTDIDENTIF is an error.
     */
    private void ajustarValidarIdentificadoresConferencia(DynamicVO produtoVO) throws Exception {
        if (StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) != null && (produtoVO.asBigDecimal("QTDIDENTIF") == null || produtoVO.asBigDecimal("QTDIDENTIF").doubleValue() <= 0)) {
            produtoVO.setProperty("QTDIDENTIF", BigDecimal.ONE);
        }
        if (StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) == null && produtoVO.asBigDecimal("QTDIDENTIF") != null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03872", new Exception(I18nServerSideBundle.getString("msgValidacaoIdentificadoresConferencia", ProdutoListener.class)));
        }
    }

    /**
     * Only for Produto. TEMRASTROLOTE "S" requires TIPCONTEST "L" and both the manufacturing-date
     * and validity-date lot parameters. When that branch does not throw, CODGENERO equal to 30
     * requires TEMRASTROLOTE not to be "N".
     */
    private void validarTemRastroLote(DynamicVO produtoVO , String entityName) throws Exception {
        if ("Produto".equals(entityName)) {
            boolean usaDtFabricacaoComLote = MGECoreParameter.getParameterAsBoolean("com.usa.dtfabricacao.junto.lote");
            boolean usaDtValidadeComLote = MGECoreParameter.getParameterAsBoolean("com.utiliza.validade.lote");
            if ("S".equals(produtoVO.asString("TEMRASTROLOTE")) && (!"L".equals(produtoVO.asString("TIPCONTEST")) ||! usaDtFabricacaoComLote || ! usaDtValidadeComLote)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03873", new Exception(I18nServerSideBundle.getString("temRastroLoteMarcado", ProdutoListener.class)));
            } else if (produtoVO.asBigDecimalOrZero("CODGENERO").compareTo(BigDecimal.valueOf(30)) == 0 && "N".equals(produtoVO.asString("TEMRASTROLOTE"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03874", new Exception(I18nServerSideBundle.getString("temRastroLoteDesmarcado", ProdutoListener.class)));
            }
        }
    }

    /**
     * When the generic-product parameter is on, looks for a specific product linked to this one in
     * TGFGXE whose default unit differs, or whose purchase unit differs with nulls treated as
     * empty. Any such row blocks the unit change. Both the result set and the statement are
     * released in finally blocks.
     */
    private void validarProdutoGenerico(JdbcWrapper jdbc, DynamicVO prodVO) throws Exception {
		boolean usaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");
		if (usaProdutoGenerico) {
			NativeSql queValProdGen = null;
			try {
				queValProdGen = new NativeSql(jdbc);
				queValProdGen.appendSql("SELECT 1");
				queValProdGen.appendSql(" FROM TGFGXE G");
				queValProdGen.appendSql(" 	INNER JOIN TGFPRO E ON(G.CODPRODESP = E.CODPROD)");
				queValProdGen.appendSql(" WHERE");
				queValProdGen.appendSql(" 	G.CODPROD = :CODPROD");
				queValProdGen.appendSql(" 	AND (:CODVOL <> E.CODVOL OR nullValue(:CODVOLCOMPRA, '') <> nullValue(E.CODVOLCOMPRA, ''))");
				queValProdGen.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
				queValProdGen.setNamedParameter("CODVOL", prodVO.asString("CODVOL"));
				queValProdGen.setNamedParameter("CODVOLCOMPRA", prodVO.asString("CODVOLCOMPRA"));
				ResultSet rs = null;
				try {
					rs = queValProdGen.executeQuery();
					if (rs.next()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Não é possível alterar a Unidade do produto ");
						sb.append(prodVO.asBigDecimal("CODPROD")).append(".");
						sb.append(" Produtos genéricos e específicos devem possuir a mesma Unidade padrão e Unid. Compra.");
						throw SKError.registry(TSLevel.ERROR, "CORE_E03875", new Exception(sb.toString()));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queValProdGen);
			}
		}
	}

    /**
     * TIPCONTEST "G" requires an IDGRADE. A given grade must have at least two dimensions, and
     * each dimension needs at least one variation. The first violation throws with the grade and
     * dimension identifiers in the message.
     */
    private void validarGradeProduto(DynamicVO prodVO) throws Exception {
        if ("G".equals(prodVO.asString("TIPCONTEST")) && prodVO.asBigDecimalOrZero("IDGRADE").compareTo(BigDecimal.ZERO) == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06358", new Exception("Produto controlado por grade. Favor informar o Modelo de Grade."));
        }

        if (prodVO.asBigDecimalOrZero("IDGRADE").compareTo(BigDecimal.ZERO) != 0) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO gradeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoGradeProduto", new Object[]{prodVO.asBigDecimalOrZero("IDGRADE")});
            Collection<DynamicVO> dimensoes = gradeVO.asCollection("DimensaoGrade");

            if (dimensoes.isEmpty() || dimensoes.size() < 2) {
                StringBuffer msg = new StringBuffer();
                msg.append("A configuração de grade deve possuir pelo menos duas dimensões. Verifique o cadastro de Modelo de Grade");
                msg.append(String.format(" [%s - %s].", gradeVO.getProperty("IDGRADE"), gradeVO.getProperty("NOMGRD")));
                throw SKError.registry(TSLevel.ERROR, "CORE_E06359", new Exception(msg.toString()));
            }

            for (DynamicVO vo : dimensoes) {
                Collection<DynamicVO> variacoes = vo.asCollection("VariacaoDimensaoGrade");
                if (variacoes.isEmpty()) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Cada dimensão da grade deve possuir pelo menos uma variação. Verifique o cadastro de Modelo de Grade");
                    msg.append(String.format(" [%s - %S], Dimensão [%s - %s].", gradeVO.getProperty("IDGRADE"), gradeVO.getProperty("NOMGRD"), vo.getProperty("IDATB"), vo.getProperty("NOMEATB")));
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06359", new Exception(msg.toString()));
                }
            }
        }
    }

    /**
     * The parameter lists USOPROD values exempt from NCM checks. Membership is tested as a
     * substring of the raw parameter text, so with the parameter "R,S" a USOPROD of "S" skips the
     * checks. A session flag also skips them. Otherwise the NCM must be present, must load as an
     * "Ncm" entity, and must not be past its DFIMVIGENCIA.
     */
    private void validarDataFimNCM(DynamicVO produtoVO) throws Exception {
        String usoProdParam = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mgecore.usoprod.nao.validar.ncm"));
        StringUtils.buildTokens(usoProdParam, ",", new StringUtils.TokenBuilder() {
            @Override
            public Object buildToken(String token) {
                return StringUtils.getNullAsEmpty(token);
            }
        });

        if (!usoProdParam.contains(StringUtils.getNullAsEmpty(produtoVO.asString("USOPROD"))) && !JapeSession.getPropertyAsBoolean("br.com.meldaria.ignorar.validacao.ncm", false)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            if (StringUtils.isNotEmpty(produtoVO.asString("NCM"))) {
                DynamicVO ncmVO;
                try {
                    // Any failure of the lookup is reported as an invalid NCM.
                    ncmVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Ncm", produtoVO.asString("NCM"));
                } catch (Exception e) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06790", new Exception("O NCM \"" + produtoVO.asString("NCM") + "\" não é um NCM válido."));
                }

                if (ncmVO != null && ncmVO.asTimestamp("DFIMVIGENCIA") != null) {
                   if (TimeUtils.getDifference(TimeUtils.getNow() , ncmVO.asTimestamp("DFIMVIGENCIA")) > 0) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E06791", new Exception("O NCM \"" + produtoVO.asString("NCM") + "\" fora da vigência."));
                   }
                }
            }else{
                throw SKError.registry(TSLevel.ERROR, "CORE_E06789", new Exception("O NCM não foi informado!"));
            }
        }
    }

    /**
     * Lookup failures, including a missing CODNATREND, are swallowed, which leaves natRendVO null
     * and skips the check. Only a nature that loads and has a DTFIMVAL earlier than today, by date
     * comparison, is rejected.
     */
    private void validarDataFimNaturezaRendimento(DynamicVO produtoVO) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO natRendVO = null;

        try {
            natRendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CadastroNaturezaRendimentos", produtoVO.asBigDecimal("CODNATREND"));
        }catch(Exception e) {}

                if (natRendVO != null && natRendVO.asTimestamp("DTFIMVAL") != null) {
                    if (TimeUtils.compareOnlyDates(TimeUtils.getNow(), natRendVO.asTimestamp("DTFIMVAL") == null ? TimeUtils.getNow() : natRendVO.asTimestamp("DTFIMVAL")) > 0) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E06791", new Exception("A Natureza de Rendimento \"" + produtoVO.asBigDecimal("CODNATREND") + "\" fora da validade."));
                    }
                }
        
    }

	/**
	 * Normalizes CRLF to LF, splits LISCONTEST into lines, trims each with
	 * ComercialUtils.trimControleEstoque, and joins them with the platform line separator.
	 * Example: "A\r\nB" becomes two entries "A" and "B". Empty or null text leaves the field
	 * unchanged.
	 */
	private void validaListaControle(DynamicVO produtoVO) {
		
		 if(StringUtils.isNotEmpty(produtoVO.asString("LISCONTEST"))) {
		 String controles = produtoVO.asString("LISCONTEST").replaceAll("\r\n", "\n");
		 Collection<String> listaControles = Arrays.asList(controles.split("\n"));
		 StringBuffer listaBuf =  new StringBuffer();
		 Iterator<String> ite = listaControles.iterator();
		 while(ite.hasNext()) {
			 String controle = ite.next();
			 listaBuf.append(ComercialUtils.trimControleEstoque(controle));
			 if(ite.hasNext()) {
				 listaBuf.append(System.lineSeparator());
			 }
		 }
		 
		 produtoVO.setProperty("LISCONTEST", listaBuf.toString());
		}
		
	}

    /**
     * Método que valida se o produto possui código de barras cadastrado com a unidade padrão do produto.
     */
    public void validaCodigoBarrasProduto(JdbcWrapper jdbc, DynamicVO prodVO) throws Exception {
    	// Only PRODINTERNO "N" triggers the count, so other values pass without a query.
    	if("N".equals(prodVO.asString("PRODINTERNO"))) {
    		NativeSql queryValidaCodBarras = null;
    		try {
    			queryValidaCodBarras = new NativeSql(jdbc);
    			queryValidaCodBarras.appendSql("SELECT COUNT(*) AS QTD ");
    			queryValidaCodBarras.appendSql(" FROM TGFBAR BAR ");
    			queryValidaCodBarras.appendSql(" WHERE BAR.CODPROD = :CODPROD AND BAR.CODVOL = :CODVOL ");
    			queryValidaCodBarras.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
    			queryValidaCodBarras.setNamedParameter("CODVOL", prodVO.asString("CODVOL"));
    			ResultSet rs = null;
    			try {
    				rs = queryValidaCodBarras.executeQuery();
    				if (rs.next()) {
    					if (rs.getInt("QTD") == 0) {
    						StringBuilder msg = new StringBuilder();
    						msg.append("Quando a opção 'Considerar na Integração Impostos' está configurada para utilizar 'Código de Barras'");
    						msg.append(" o produto deve possuir código de barras cadastrado com a Unidade igual a Unidade Padrão do Produto.");
    						throw SKError.registry(TSLevel.ERROR, "CORE_E06792", new Exception(msg.toString()));

    					}
    				}
    			} finally {
    				JdbcUtils.closeResultSet(rs);
    			}
    		} finally {
    			NativeSql.releaseResources(queryValidaCodBarras);
    		}
    	}
    }

	/**
	 * Records the current and previous TIPCONTEST in the static fields. If any checkout-relevant
	 * field changed, it marks ATUNUVERSAO "S", updates the integration status and syncs the EAN.
	 * Tax recalculation and removal of unsupported products are checked every time, whether or not
	 * those fields changed. With old_vo null, the changes are judged by CheckoutUtil.hasChanged.
	 */
	private void verificaAtualizacaoNUVERSAO(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
		
		if(!CheckoutUtil.isEmptyString(vo.asString("TIPCONTEST"))) {
			NEW_TIPCONTEST = vo.asString("TIPCONTEST");
		}
		if(old_vo != null) {
			if(!CheckoutUtil.isEmptyString(old_vo.asString("TIPCONTEST"))) {
				OLD_TIPCONTEST = old_vo.asString("TIPCONTEST");
			}
		}
		
		// The kit fields TIPOKIT, CODPRODSUBKIT and CODCONFKIT count only when this parameter is
		// on. The control fields count only when NEW_TIPCONTEST is "S", "E" or "L".
		boolean temKitIndependente = (Boolean) MGECoreParameter.getParameter("com.configuracao.kit.independente");
		
		
		if(
				CheckoutUtil.hasChanged(vo, old_vo, "CODPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "DESCRPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "COMPLDESC") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CLASSUBTRIB") ||
				CheckoutUtil.hasChanged(vo, old_vo, "DECVLR") ||
				CheckoutUtil.hasChanged(vo, old_vo, "DECQTD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "DESCMAX") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PESOBRUTO") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PESOLIQ") ||
				CheckoutUtil.hasChanged(vo, old_vo, "QTDEMB") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PROMOCAO") ||
				CheckoutUtil.hasChanged(vo, old_vo, "USOPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ORIGPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "TIPSUBST") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODTAB") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ATIVO") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODGRUPOPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOICMS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CNAE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOPIS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOCOFINS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOCSSL") ||
				CheckoutUtil.hasChanged(vo, old_vo, "BALANCA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "NCM") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODBARBALANCA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQNAC") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQIMP") ||
				CheckoutUtil.hasChanged(vo, old_vo, "DESCRPRODNFE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOICMS2") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQGERAL") ||
				CheckoutUtil.hasChanged(vo, old_vo, "TIPOSN") ||
				CheckoutUtil.hasChanged(vo, old_vo, "INTEGRAFOX") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTFED") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTEST") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTMUN") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTIMP") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTNAC") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODANVISA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "REFERENCIA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "USACODBARRASQTD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "MARCA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CNPJFABRICANTE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "INDESCALA") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODBENEFNAUF") ||
				CheckoutUtil.hasChanged(vo, old_vo, "IDGRADE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRADEPADRAO") ||
				(CheckoutUtil.hasChanged(vo, old_vo, "TIPCONTEST") && controlesCheckout.contains(NEW_TIPCONTEST)) ||
				(CheckoutUtil.hasChanged(vo, old_vo, "LISCONTEST") && controlesCheckout.contains(NEW_TIPCONTEST)) ||
				(CheckoutUtil.hasChanged(vo, old_vo, "TITCONTEST") && controlesCheckout.contains(NEW_TIPCONTEST)) ||
				(temKitIndependente && 
					(CheckoutUtil.hasChanged(vo, old_vo, "TIPOKIT") ||
					 CheckoutUtil.hasChanged(vo, old_vo, "CODPRODSUBKIT") ||
					 CheckoutUtil.hasChanged(vo, old_vo, "CODCONFKIT") 
					)
				) ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPODESCPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PRODUTONFE")
				) {
			
			vo.setProperty("ATUNUVERSAO","S");
			atualizaStatusIntegracaoProduto(vo, old_vo);
			// The EAN helper gets both the new and the old reference/product/unit triple. The old
			// one is null at insert.
			EanProdHelper.atualizaEAN(getEanProd(vo), getEanProd(old_vo), jdbc);
		}

		verificaImpostos(jdbc, vo, old_vo);
		removeProdutosInutilizadosCheckout(jdbc, vo, old_vo);
	}

	/**
	 * Sets INTEGRAFOX to -1 when it is not already -1 and either ATIVO or CODGRUPOPROD changed, or
	 * TIPCONTEST changed with neither the old nor the new value in the checkout controls. Without
	 * an old VO nothing happens.
	 */
	private void atualizaStatusIntegracaoProduto(DynamicVO vo, DynamicVO old_vo) throws Exception {
		if (old_vo != null) {
			if (old_vo.asBigDecimalOrZero("INTEGRAFOX").compareTo(BigDecimal.ONE.negate()) != 0) {
				if ((CheckoutUtil.hasChanged(vo, old_vo, "ATIVO")
						|| CheckoutUtil.hasChanged(vo, old_vo, "CODGRUPOPROD")
						|| (CheckoutUtil.hasChanged(vo, old_vo, "TIPCONTEST")
								&& !controlesCheckout.contains(NEW_TIPCONTEST) && !controlesCheckout.contains(OLD_TIPCONTEST)))
						) {
					vo.setProperty("INTEGRAFOX", BigDecimal.ONE.negate());
				}
			}
		}
	}

	/**
	 * Without an old VO (insert) nothing happens. The old record is queued for removal, using its
	 * own NUVERSAO.
	 */
	private void removeProdutosInutilizadosCheckout(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
		if (old_vo != null) {
			if (CheckoutUtil.hasChanged(vo, old_vo, "USOPROD")) {
				// Se o Antigo estiver no conjunto e o Novo nao estiver, sinalizamos entao para ser
				// Removido do PDV
				if (ProdutoHelper.usoProdsSuportado.contains(old_vo.asString("USOPROD"))
						&& !ProdutoHelper.usoProdsSuportado.contains(vo.asString("USOPROD"))) {
					deletaProdutoCheckout(jdbc, old_vo);
				}
			}
		}
	}

	/**
	 * A change to any listed tax-related field flags the tax rows of this product for
	 * recalculation.
	 */
	private void verificaImpostos(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
		if(
				CheckoutUtil.hasChanged(vo, old_vo, "PRODUTONFE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "TIPGTINNFE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CLASSUBTRIB") ||
				CheckoutUtil.hasChanged(vo, old_vo, "USOPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ORIGPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "TIPSUBST") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODGRUPOPROD") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOICMS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CNAE") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOPIS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOCOFINS") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOCSSL") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQNAC") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQIMP") ||
				CheckoutUtil.hasChanged(vo, old_vo, "GRUPOICMS2") ||
				CheckoutUtil.hasChanged(vo, old_vo, "ALIQGERAL") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTFED") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTEST") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTMUN") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTIMP") ||
				CheckoutUtil.hasChanged(vo, old_vo, "PERCCMTNAC") ||
				CheckoutUtil.hasChanged(vo, old_vo, "CODBENEFNAUF")

				){
					forcaReCalculoImposto(jdbc, vo.asBigDecimal("CODPROD"));
		}
	}

	/**
	 * Flags every company's rows of the product, with no extra filter.
	 */
	public static void forcaReCalculoImposto(JdbcWrapper jdbc, BigDecimal codProd) throws Exception{
		forcaReCalculoImposto(jdbc, codProd, null, null);
	}

	/**
	 * A non-empty extra filter that does not start with "AND" (case-insensitive, after trimming)
	 * gets " AND " prepended. For example codProd 10, codEmp null and "CODINC = 1" produce "UPDATE
	 * TFXIPV SET RECALCULAR = 'S' WHERE CODIMP = 0  AND CODPROD = 10 AND CODINC = 1". Null
	 * arguments drop their conditions, and the statement is always released in finally.
	 */
	public static void forcaReCalculoImposto(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal codEmp, String complementoWhere) throws Exception{
			complementoWhere = StringUtils.getEmptyAsNull(complementoWhere);

		if (!CheckoutUtil.isEmptyString(complementoWhere)) {
			if (!complementoWhere.trim().toUpperCase().startsWith("AND")) {
				complementoWhere = " AND " + complementoWhere;
			}
		} else {
			complementoWhere = null;
		}

		NativeSql queTGFEMP = null;
		try {
			queTGFEMP = new NativeSql(jdbc);
			queTGFEMP.appendSql("UPDATE TFXIPV SET RECALCULAR = 'S' WHERE CODIMP = 0 "
					+ (codProd != null ? " AND CODPROD = " + codProd : "")
					+ (codEmp != null ? " AND CODEMP = " + codEmp : "")
					+ (complementoWhere != null ? complementoWhere : ""));
			queTGFEMP.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(queTGFEMP);
		}
	}

	/**
	 * Hands CheckoutUtil.addTFXADE the table name "TPRODUTO" and a filter on CODPRODUTO and
	 * NUVERSAO. Missing values become zero.
	 */
	private void deletaProdutoCheckout(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
		BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
		BigDecimal nuversao = vo.asBigDecimalOrZero("NUVERSAO");

		CheckoutUtil.addTFXADE(jdbc, "TPRODUTO", " CODPRODUTO = " + codProd + " AND NUVERSAO = " + nuversao);

	}

	/**
	 * A null VO yields null, which tells EanProdHelper.atualizaEAN that there is no previous state
	 * at insert.
	 */
	private EanProdHelper.EanProd getEanProd(DynamicVO vo){
		if(vo==null){
			return null;
		}

		return ProdutoHelper.getEanProd(
				vo.asString("REFERENCIA"),
				vo.asBigDecimal("CODPROD"),
				vo.asString("CODVOL"));
	}

	/**
	 * The old VO is read only when the event type equals 4. Otherwise it stays null, and the EAN
	 * and NUVERSAO steps treat the call as having no previous state. EAN removal runs before the
	 * version and tax checks.
	 */
	private void acionaValidacoes(JdbcWrapper jdbc, PersistenceEvent event) throws Exception{
    	DynamicVO vo = ((DynamicVO) event.getVo());
    	DynamicVO old_vo = null;
    	if(event.getType() == 4) {
    		old_vo = (DynamicVO) event.getOldVO();
    	}
    	
    	validaExclusaoEAN(jdbc, vo, old_vo);
    	verificaAtualizacaoNUVERSAO(jdbc, vo, old_vo);
    }
        
}
