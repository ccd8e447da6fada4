/*
 * Checks and normalizes rows of a product's extra units, keyed by CODPROD and CODVOL, before they
 * are inserted, updated or deleted. Each hook loads what it needs and runs checks that throw
 * registered errors, which aborts the persistence operation. Insert runs every check and fills in
 * defaults. Update runs only the checks tied to fields the event reports as modified. When a
 * checkout module is detected, the hooks also keep EAN barcode entries in step and flag tax rows
 * for recalculation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.checkout.EanProdHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class VolumeAlternativoListener extends PersistenceEventAdapter {

    /**
     * Parameter key that switches on the additional-control check; validarControleAdicional casts
     * its value straight to Boolean.
     */
    private static final String UTILIZA_CONTROLE_PARAM = "com.utiliza.controle";

    /**
     * Insert runs all validations, whatever fields the caller filled in. These checks see CODVOL
     * as entered, because setUnidade rewrites it only afterwards.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO volumeAltVO = (DynamicVO) event.getVo();
        // The product row supplies UTILIZAWMS, EXIGELASTROCAMADAS, TIPCONTEST and the main CODVOL,
        // which the checks below compare against.
        DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", volumeAltVO.asBigDecimal("CODPROD"));
        
        validarUnidadeTributacao(volumeAltVO, event.getJdbcWrapper());
        validarUnidadeTributacaoRECOB(volumeAltVO, event.getJdbcWrapper());
        validarExigenciaNormaPaletizacao(produtoVO, volumeAltVO);
        validarControleAdicional(volumeAltVO, produtoVO);
        validarUnidadeAlternativa(volumeAltVO, produtoVO);
        validarNormaPaletizacao(volumeAltVO, produtoVO);

        // A missing, zero or negative multiplier becomes 1, for example -2 becomes 1. The null
        // test comes first so asDouble is only reached for a present value. Update rejects such
        // values instead of defaulting them.
        if(volumeAltVO.asBigDecimal("MULTIPVLR") == null || volumeAltVO.asDouble("MULTIPVLR") <= 0){
            volumeAltVO.setProperty("MULTIPVLR", BigDecimal.ONE);
        }

        // A missing divide/multiply flag defaults to "M".
        if(volumeAltVO.asString("DIVIDEMULTIPLICA") == null){
            volumeAltVO.setProperty("DIVIDEMULTIPLICA", "M");
        }

        setUnidade(volumeAltVO, event.getJdbcWrapper());
     	
		// Validar Codigo de barras Duplicado
		new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(volumeAltVO.asString("CODBARRA"));
        
        JdbcWrapper jdbc = event.getJdbcWrapper();
        // Checkout sync runs only when the module is present. null is passed as the old VO because
        // no earlier row exists on insert.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO vo = (DynamicVO) event.getVo();
	        verificaImpostos(jdbc, vo, null);
	        validaAlteracao(jdbc, vo, null);
        }

    }

    /**
     * Update rejects a missing or non-positive MULTIPVLR before doing anything else, unlike
     * insert, which silently replaces it with 1.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = null;
        DynamicVO volumeAltVO = (DynamicVO) event.getVo();
        if (volumeAltVO.asBigDecimal("MULTIPVLR") == null || volumeAltVO.asDouble("MULTIPVLR") <= 0.0d)
            throw SKError.registry(TSLevel.ERROR, "CORE_E00461", new Exception(I18nServerSideBundle.getString("msgNotNullOrZero", VolumeAlternativoListener.class)));
        try {
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = event.getJdbcWrapper();
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAltVO.asBigDecimal("CODPROD"));
            ModifingFields modifingFields = event.getModifingFields();
            validarExigenciaNormaPaletizacao(produtoVO, volumeAltVO);
            validarNormaPaletizacao(volumeAltVO, produtoVO);
            // Session property, default false. When true, the quantity-change guard below is
            // skipped entirely.
            boolean ehOpcaoAlterarUnidadeAlternativa = JapeSession.getPropertyAsBoolean("br.com.meldaria.cadastro.produtos.alterar.unidade.padrao",false);
            // After CODVOL is rewritten to its normalized value, the event is flagged for
            // re-evaluation so the framework sees the new value.
            if (modifingFields.isModifing("CODVOL")) {
                setUnidade(volumeAltVO, jdbc);
                modifingFields.setReavaliate(true);
            }
            // Only a unit that differs from the product's main unit (ignoring case) is checked. A
            // change to CODVOL, DIVIDEMULTIPLICA or CONTROLE is refused once invoice items exist
            // for it.
            if (modifingFields.isModifingAny("CODVOL,DIVIDEMULTIPLICA,CONTROLE") && 
            		!produtoVO.asString("CODVOL").equalsIgnoreCase(volumeAltVO.asString("CODVOL")))
            	validarAlteracaoVolumeAlternativo(volumeAltVO);
            	        
            // A quantity change is refused outright when stock or task rows use this unit and
            // control. Otherwise, non-main units still go through the invoice-item check.
            if (!ehOpcaoAlterarUnidadeAlternativa && modifingFields.isModifing("QUANTIDADE")) {            	
            	if (unidadeAlternativaJaUsada(volumeAltVO, jdbc)) {
            		throw SKError.registry(TSLevel.ERROR, "CORE_E00462", new Exception("Esta unidade alternativa já foi utilizada. Para alterar a quantidade, utilize o botão \"Alterar Un. Alternativa\"."));
            	} else if(!produtoVO.asString("CODVOL").equalsIgnoreCase(volumeAltVO.asString("CODVOL"))){
            	    validarAlteracaoVolumeAlternativo(volumeAltVO);
                }
            }
                
            if (modifingFields.isModifing("CONTROLE")) {
                validarControleAdicional(volumeAltVO, produtoVO);
            }
            // Changing either the unit or its quantity can break the main-unit rule, so both
            // fields trigger validarUnidadeAlternativa.
            if (modifingFields.isModifingAny("CODVOL,QUANTIDADE")) {
                validarUnidadeAlternativa(volumeAltVO, produtoVO);
            }
            
            // Each tax-unit flag is rechecked only when it is the field being modified.
            if(modifingFields.isModifing("UNIDTRIB")){
                validarUnidadeTributacao(volumeAltVO, jdbc);
            }
            if(modifingFields.isModifing("UNDTRIBRECOB")){
                validarUnidadeTributacaoRECOB(volumeAltVO, event.getJdbcWrapper());
            }
            
			// Validar Codigo de barras Duplicado
			if (modifingFields.isModifing("CODBARRA")) {
				new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(volumeAltVO.asString("CODBARRA"));
			}
            
            if (CheckoutUtil.temCheckoutInstalado(jdbc)) {

                DynamicVO vo = (DynamicVO) event.getVo();
                DynamicVO old_vo = (DynamicVO) event.getOldVO();

        		// Example: old CODBARRA holds a code and the new one is null, so apagouCodBarra is
        		// true. Deactivation means ATIVO went from true to false.
        		boolean apagouCodBarra = CheckoutUtil.isEmptyString(vo.asString("CODBARRA")) && !CheckoutUtil.isEmptyString(old_vo.asString("CODBARRA"));
        		boolean desativouVolume = !vo.asBoolean("ATIVO") && old_vo.asBoolean("ATIVO");
        		
        		if (apagouCodBarra || desativouVolume) {

        			// The old barcode and product are used because the new VO may no longer carry
        			// the barcode being removed.
        			String old_codBarra = StringUtils.trim(old_vo.asString("CODBARRA"));
        			BigDecimal old_codProd = old_vo.asBigDecimalOrZero("CODPROD");
        			validaDelecaoEAN(jdbc, old_codBarra, old_codProd);
        		}
        			
                verificaImpostos(jdbc, vo, old_vo);
                validaAlteracao(jdbc, vo, old_vo);
            }

        } finally {
            // Runs on success and on every thrown validation error, closing the session taken from
            // the event.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delete first resolves partner-product rows that use this unit, then removes the EAN entry
     * when checkout is installed.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        validaRelacionamentoProdutoParceiro(event);
        
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
	        DynamicVO vo = (DynamicVO) event.getVo();
	        String codBarra = StringUtils.trim(vo.asString("CODBARRA"));
	        BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
	        
	        validaDelecaoEAN(jdbc, codBarra, codProd);
        }
    }

    /**
     * Looks in TGFPAP for any row with this product and UNIDADEPARC equal to this unit. If one
     * exists and the session property is false (the default), it sends a client event and throws.
     * If the property is true, it removes all matching RelacionamentoParceiroProduto rows with the
     * same criteria.
     */
    private void validaRelacionamentoProdutoParceiro(PersistenceEvent event) throws Exception {
        DynamicVO voaVO = (DynamicVO) event.getVo();

        NativeSql queProdutosEquivalentesParceiro = new NativeSql(event.getJdbcWrapper());
        queProdutosEquivalentesParceiro.appendSql("SELECT 1 FROM TGFPAP WHERE CODPROD = :CODPROD AND UNIDADEPARC = :CODVOL");
        queProdutosEquivalentesParceiro.setNamedParameter("CODPROD", voaVO.asBigDecimal("CODPROD"));
        queProdutosEquivalentesParceiro.setNamedParameter("CODVOL", voaVO.asString("CODVOL"));
        ResultSet rset = null;

        try {
            rset = queProdutosEquivalentesParceiro.executeQuery();

            // Only whether one row exists matters, so a single next() is enough.
            if(rset.next()){
                if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.excluir.tgfpap.unidade",Boolean.FALSE)){
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.volume.alternativo.utilizado.tgfpap",null);
                    StringBuffer msg = new StringBuffer();
                    msg.append("Não é possível excluir o volume alternativo. ");
                    msg.append("Já existem registros para este produto e unidade. ");
                    msg.append("Esta operação não é permitida");
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00463", new Exception(msg.toString()));
                } else{
                    EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("RelacionamentoParceiroProduto","this.CODPROD = ? and this.UNIDADEPARC = ?", new Object[]{voaVO.asBigDecimal("CODPROD"), voaVO.asString("CODVOL")}));
                }
            }

        } finally {
            // Closes the result set whether the check throws, deletes or finds nothing.
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Replaces CODVOL with whatever UnidadeProdutoUtils.getUnidadeVolume returns for the current
     * code.
     */
    private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
    }

    /**
     * Applies only when the WMS parameter is on and the product uses WMS. Any EXIGELASTROCAMADAS
     * other than "N", including null, demands non-zero LASTRO and CAMADAS. Example: LASTRO 5 and
     * CAMADAS 0 throws CORE_E00464.
     */
    private void validarExigenciaNormaPaletizacao(DynamicVO produtoVO, DynamicVO volumeAltVO) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao")) {
            if ("S".equals(produtoVO.asString("UTILIZAWMS")) &&
                    !"N".equals(produtoVO.asString("EXIGELASTROCAMADAS")) &&
                    (volumeAltVO.asDouble("LASTRO") == 0 || volumeAltVO.asDouble("CAMADAS") == 0)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00464", new Exception(I18nServerSideBundle.getString("informarExigenciaNormaPaletizacaoVOA", VolumeAlternativoListener.class)));
            }
        }
    }

    /**
     * Keeps at most one unit per product marked as the tax unit.
     */
    private void validarUnidadeTributacao(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {

        if(unidadeTributacaoJaUsada(volumeAltVO, jdbc)){
            throw SKError.registry(TSLevel.ERROR, "CORE_E00465", new Exception("Já existe uma Unidade Alternativa com Unid. Tributação selecionada."));
        }
    }

    /**
     * Searches for another unit of the same product (a different CODVOL) with UNIDTRIB 'S'. The
     * query always runs, but its result counts only when this row itself has UNIDTRIB "S", so
     * unmarked rows always pass.
     */
    private boolean unidadeTributacaoJaUsada(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {

        NativeSql queUnidTributacao = new NativeSql(jdbc);
        queUnidTributacao.appendSql(" SELECT 1 FROM TGFVOA WHERE CODPROD = :CODPROD AND CODVOL <> :CODVOL AND UNIDTRIB = 'S' ");

        queUnidTributacao.setNamedParameter("CODPROD", volumeAltVO.asBigDecimal("CODPROD"));
        queUnidTributacao.setNamedParameter("CODVOL", volumeAltVO.asString("CODVOL"));

        ResultSet rset = queUnidTributacao.executeQuery();

        boolean unidTributacaoJaUsada = false;
        if("S".equals(volumeAltVO.asString("UNIDTRIB"))){
            unidTributacaoJaUsada = rset.next();
        }

        rset.close();

        return unidTributacaoJaUsada;
    }

     /**
      * Same one-per-product rule as the tax unit, applied to the RECOB tax-unit flag.
      */
     private void validarUnidadeTributacaoRECOB(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {

        if(unidadeTributacaoRECOBJaUsada(volumeAltVO, jdbc)){
            throw SKError.registry(TSLevel.ERROR, "CORE_E07942", new Exception("Já existe outra unidade alternativa para este produto com a opção Unidade de Tributação para RECOB marcada, portanto, essa operação não poderá ser realizada."));
        }
    }

    /**
     * Mirrors unidadeTributacaoJaUsada but reads this row's flag with asBoolean rather than
     * comparing it with "S".
     */
    private boolean unidadeTributacaoRECOBJaUsada(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {

        NativeSql queUnidTributacaoRECOB = new NativeSql(jdbc);
        queUnidTributacaoRECOB.appendSql(" SELECT 1 FROM TGFVOA WHERE CODPROD = :CODPROD AND CODVOL <> :CODVOL AND UNDTRIBRECOB = 'S' ");

        queUnidTributacaoRECOB.setNamedParameter("CODPROD", volumeAltVO.asBigDecimal("CODPROD"));
        queUnidTributacaoRECOB.setNamedParameter("CODVOL", volumeAltVO.asString("CODVOL"));

        ResultSet rset = queUnidTributacaoRECOB.executeQuery();

        boolean unidTributacaoRECOBJaUsada = false;
        if(volumeAltVO.asBoolean("UNDTRIBRECOB")){
            unidTributacaoRECOBJaUsada = rset.next();
        }

        rset.close();

        return unidTributacaoRECOBJaUsada;
    }

    /**
     * True when this product, unit and control row exists and a TGWITT row uses the unit as origin
     * or destination, or a TGWEST row has the same product, unit and control. CONTROLE is trimmed
     * by ComercialUtils before it is bound, so it matches the stored form.
     */
    private boolean unidadeAlternativaJaUsada(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {

        NativeSql queTemEstoqueOuTarefa = new NativeSql(jdbc);
        queTemEstoqueOuTarefa.appendSql("SELECT 1 ");
        queTemEstoqueOuTarefa.appendSql("FROM TGFVOA VOA ");
        queTemEstoqueOuTarefa.appendSql("WHERE ");
        queTemEstoqueOuTarefa.appendSql("VOA.CODPROD = :CODPROD ");
        queTemEstoqueOuTarefa.appendSql("AND VOA.CODVOL = :CODVOL ");
        queTemEstoqueOuTarefa.appendSql("AND VOA.CONTROLE = :CONTROLE ");
        queTemEstoqueOuTarefa.appendSql("AND ( ");
        queTemEstoqueOuTarefa.appendSql("\tEXISTS (SELECT 1 FROM TGWITT ITT WHERE ITT.CODPROD = VOA.CODPROD AND ITT.CONTROLE = VOA.CONTROLE AND VOA.CODVOL IN (ITT.CODVOLORIG, ITT.CODVOLDEST)) ");
        queTemEstoqueOuTarefa.appendSql("\tOR ");
        queTemEstoqueOuTarefa.appendSql("\tEXISTS (SELECT 1 FROM TGWEST EST WHERE EST.CODPROD = VOA.CODPROD AND EST.CODVOL = VOA.CODVOL AND EST.CONTROLE = VOA.CONTROLE) ");
        queTemEstoqueOuTarefa.appendSql(") ");

        queTemEstoqueOuTarefa.setNamedParameter("CODPROD", volumeAltVO.asBigDecimal("CODPROD"));
        queTemEstoqueOuTarefa.setNamedParameter("CODVOL", volumeAltVO.asString("CODVOL"));
        queTemEstoqueOuTarefa.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(volumeAltVO.asString("CONTROLE")));

        ResultSet rset = queTemEstoqueOuTarefa.executeQuery();
        boolean unidadeAlternativaUsada = rset.next();
        rset.close();

        return unidadeAlternativaUsada;
    }

    /**
     * For WMS products, LASTRO and CAMADAS must be both present or both absent. Only null is
     * tested here, so zero passes; zero is handled by validarExigenciaNormaPaletizacao. Example:
     * LASTRO 4 with CAMADAS null throws CORE_E00467.
     */
    private void validarNormaPaletizacao(DynamicVO voaVO, DynamicVO produtoVO) throws Exception {
        if ("S".equals(produtoVO.asString("UTILIZAWMS"))) {
            if (voaVO.getProperty("LASTRO") != null || voaVO.getProperty("CAMADAS") != null) {
                if (voaVO.getProperty("LASTRO") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00466", new Exception("O campo \"Lastro\" da norma da paletização (aba WMS) deve ser informado para produtos do WMS quando há o registro de camadas."));
                }
                if (voaVO.getProperty("CAMADAS") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00467", new Exception("O campo \"Camadas\" da norma da paletização (aba WMS) deve ser informado para produtos do WMS quando há o registro de lastro."));
                }
            }
        }
    }

    /**
     * With the parameter on, a unit equal to the main unit is allowed only with quantity 1; with
     * it off, equality is refused. The comparison is case-sensitive equals. Example: main "UN",
     * extra "UN", quantity 12 throws CORE_E00469.
     */
    private void validarUnidadeAlternativa(DynamicVO volumeAltVO, DynamicVO produtoVO) throws Exception {
        boolean aceitaUnidadeAltIgualAPrincipal = (Boolean) MGECoreParameter.getParameter("com.un.alter.principal");
        if (aceitaUnidadeAltIgualAPrincipal){// Parâmetro com.un.alter.principal = S;
            if (volumeAltVO.asString("CODVOL").equals(produtoVO.asString("CODVOL")) && volumeAltVO.asInt("QUANTIDADE") != 1) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00469", new Exception("Unidade Alternativa igual a Unidade Principal deve ter quantidade 1."));
            }
        } else if (volumeAltVO.asString("CODVOL").equals(produtoVO.asString("CODVOL"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00468", new Exception("Unidade Alternativa não pode ser igual a Unidade Principal"));
        }
    }

    /**
     * When control use is enabled, a product whose TIPCONTEST is "N" may not carry a non-empty
     * CONTROLE on this unit.
     */
    private void validarControleAdicional(DynamicVO volumeAltVO, DynamicVO produtoVO) throws Exception {
        boolean utilizaControle = (Boolean) MGECoreParameter.getParameter(UTILIZA_CONTROLE_PARAM);
        if (utilizaControle) {
            if ("N".equals(produtoVO.asString("TIPCONTEST")) && !StringUtils.isEmpty(volumeAltVO.asString("CONTROLE"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00470", new IllegalStateException("Produto sem \"controle adicional de estoque\" não pode ter controle na unidade alternativa."));
            }
        }
    }

    /**
     * Searches ItemNota by product and unit, adding CONTROLE to the filter only when the trimmed
     * control is non-empty. An empty control therefore matches items of every control, and any
     * match blocks the change.
     */
    private void validarAlteracaoVolumeAlternativo(DynamicVO volumeAltVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String controle = ComercialUtils.trimControleEstoque(volumeAltVO.asString("CONTROLE"));
        
        FinderWrapper finder = null;
        if (StringUtils.isEmpty(controle)) {
        	finder = new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.CODVOL = ?", new Object[]{volumeAltVO.asBigDecimal("CODPROD"), volumeAltVO.asString("CODVOL")});
        } else {
        	finder = new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.CODVOL = ? AND this.CONTROLE = ?", new Object[]{volumeAltVO.asBigDecimal("CODPROD"), volumeAltVO.asString("CODVOL"), controle});
        }
        
        Collection<DynamicVO> itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!itensVO.isEmpty()){
            StringBuffer msg = new StringBuffer();
            msg.append("Volume alternativo não pode ser alterado. ");
            msg.append("Já existem lançamentos para este produto e unidade. ");
            msg.append("Esta operação não é permitida devido a impacto no Sped Fiscal");

            throw SKError.registry(TSLevel.ERROR, "CORE_E00471", new Exception(msg.toString()));
        }
    }
    
    /**
     * Delegates removal of the EAN entry for this product and barcode to EanProdHelper.deleteEAN.
     */
    private void validaDelecaoEAN(JdbcWrapper jdbc, String codBarra, BigDecimal codProd) throws Exception{
        EanProdHelper.deleteEAN(codProd, codBarra);
    }

    
    /**
     * Runs only for an active row in which at least one of the listed fields differs from the old
     * VO. It then passes the new and old EAN data to atualizaEAN; on insert the old VO is null, so
     * the old data is null. Barcode-change validation is switched off by passing false.
     */
    private void validaAlteracao(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {

        if (
                vo.asBoolean("ATIVO") && 
                (
                        CheckoutUtil.hasChanged(vo, old_vo, "CODBARRA") || 
                        CheckoutUtil.hasChanged(vo, old_vo, "CODVOL") || 
                        CheckoutUtil.hasChanged(vo, old_vo, "UNIDTRIB") ||
                        CheckoutUtil.hasChanged(vo, old_vo, "DIVIDEMULTIPLICA") ||
                        CheckoutUtil.hasChanged(vo, old_vo, "QUANTIDADE") ||
                        CheckoutUtil.hasChanged(vo, old_vo, "ATIVO") ||
                        CheckoutUtil.hasChanged(vo, old_vo, "MULTIPVLR")
                )
        ) {
        		boolean validaMudancaCodBarra = false;
        		EanProdHelper.atualizaEAN(getEanProd(vo), getEanProd(old_vo), jdbc, validaMudancaCodBarra);
        }

    }

    /**
     * A change to TIPGTINNFE flags the product's tax rows for recalculation for every company,
     * since codEmp is passed as null.
     */
    private void verificaImpostos(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
        if (CheckoutUtil.hasChanged(vo, old_vo, "TIPGTINNFE")){
            forcaReCalculoImposto(jdbc, vo.asBigDecimal("CODPROD"), null, null);
        }
    }

    /**
     * Builds an UPDATE that sets RECALCULAR 'S' on rows with CODIMP 0, optionally narrowed by
     * product, company and an extra condition. Example: codProd 10, codEmp null and extra
     * condition "CODUF = 1" give "...WHERE CODIMP = 0  AND CODPROD = 10 AND CODUF = 1". The values
     * are concatenated into the SQL text, not bound.
     */
    public static void forcaReCalculoImposto(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal codEmp, String complementoWhere) throws Exception {

        // An empty extra condition becomes null. A non-empty one without a leading AND (any case)
        // gets " AND " prepended so it can follow the fixed WHERE clause.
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


            queTGFEMP.appendSql("UPDATE TFXIPV SET RECALCULAR = 'S' WHERE CODIMP = 0 " + (codProd != null ? " AND CODPROD = " + codProd : "") + (codEmp != null ? " AND CODEMP = " + codEmp : "") + (complementoWhere != null ? complementoWhere : ""));

            queTGFEMP.executeUpdate();
        } catch (Exception e) {
            throw e;

        } finally {
            NativeSql.releaseResources(queTGFEMP);
        }
    }

    /**
     * Returns null for a null VO, so insert passes no old EAN. UNIDTRIB counts as true only for
     * "S", ignoring case, and a null UNIDTRIB is false. A missing QUANTIDADE becomes zero.
     */
    private EanProdHelper.EanProd getEanProd(DynamicVO vo) {
      if (vo == null) {
        return null;
      }
      return EanProdHelper.getEanTGFVOA(vo.asString("CODBARRA"), vo.asBigDecimal("CODPROD"), 
    		  vo.asString("CODVOL"), vo.asString("DIVIDEMULTIPLICA"), vo.asBigDecimalOrZero("QUANTIDADE"),
    		  (vo.getProperty("UNIDTRIB") != null ? vo.asString("UNIDTRIB").equalsIgnoreCase("S") : false), vo.asBigDecimal("MULTIPVLR"));
    }
}
