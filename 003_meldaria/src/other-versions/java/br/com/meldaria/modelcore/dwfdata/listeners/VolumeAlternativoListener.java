/*
 * Checks alternative-unit records of a product before the persistence layer inserts, updates or
 * deletes them. Insert and update load the product by CODPROD and pass it, with the record's VO,
 * to private checks that throw to stop the write. Some of these checks query the database through
 * native SQL or entity finders. Insert runs every check and then fills defaults for MULTIPVLR and
 * DIVIDEMULTIPLICA. Update runs only the checks tied to the fields being modified. Delete looks
 * for partner-product links that use the unit, then either cancels the service or removes those
 * links, depending on a session property.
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
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class VolumeAlternativoListener extends PersistenceEventAdapter {

    /**
     * Key of the core parameter read by validarControleAdicional to decide whether the
     * additional-control rule applies at all.
     */
    private static final String UTILIZA_CONTROLE_PARAM = "com.utiliza.controle";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO volumeAltVO = (DynamicVO) event.getVo();
        // The product VO is loaded once here and shared by every product-dependent check below.
        DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO("Produto", volumeAltVO.asBigDecimal("CODPROD"));

        validarUnidadeTributacao(volumeAltVO, event.getJdbcWrapper());
        validarExigenciaNormaPaletizacao(produtoVO, volumeAltVO);
        validarControleAdicional(volumeAltVO, produtoVO);
        validarUnidadeAlternativa(volumeAltVO, produtoVO);
        validarNormaPaletizacao(volumeAltVO, produtoVO);
        // A missing, zero or negative multiplier is replaced by 1 on insert (MULTIPVLR of -2 is
        // stored as 1), whereas beforeUpdate rejects the same value.
        if (volumeAltVO.asBigDecimal("MULTIPVLR") == null || volumeAltVO.asDouble("MULTIPVLR") <= 0) {
            volumeAltVO.setProperty("MULTIPVLR", BigDecimal.ONE);
        }
        if (volumeAltVO.asString("DIVIDEMULTIPLICA") == null) {
            volumeAltVO.setProperty("DIVIDEMULTIPLICA", "M");
        }
        // CODVOL is replaced by what UnidadeProdutoUtils.getUnidadeVolume returns, after the
        // checks above have already compared the CODVOL as it was given.
        setUnidade(volumeAltVO, event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // Stays null unless the QUANTIDADE branch opens a wrapper from the facade, so the finally
        // block only closes a session that this method opened.
        JdbcWrapper jdbc = null;
        DynamicVO volumeAltVO = (DynamicVO) event.getVo();
        if (volumeAltVO.asBigDecimal("MULTIPVLR") == null || volumeAltVO.asDouble("MULTIPVLR") <= 0) {
            throw new Exception(I18nServerSideBundle.getString("msgNotNullOrZero", VolumeAlternativoListener.class));
        }

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAltVO.asBigDecimal("CODPROD"));
            ModifingFields modifingFields = event.getModifingFields();

            validarExigenciaNormaPaletizacao(produtoVO, volumeAltVO);
            validarNormaPaletizacao(volumeAltVO, produtoVO);
            // When this session property is true, a QUANTIDADE change skips both the usage check
            // and the posted-items check in the branch below.
            boolean ehOpcaoAlterarUnidadeAlternativa = JapeSession.getPropertyAsBoolean("br.com.meldaria.cadastro.produtos.alterar.unidade.padrao", false);

            // A changed CODVOL is passed through setUnidade, and the modifying fields are flagged
            // for reevaluation because the value was rewritten here.
            if (modifingFields.isModifing("CODVOL")) {
                setUnidade(volumeAltVO, event.getJdbcWrapper());
                modifingFields.setReavaliate(true);
            }

            // Changing any of these four fields is refused once ItemNota rows exist for the same
            // product, unit and trimmed control.
            if (modifingFields.isModifingAny("CODVOL,DIVIDEMULTIPLICA,CONTROLE,M3")) {
                validarAlteracaoVolumeAlternativo(volumeAltVO);
            }

            if (!ehOpcaoAlterarUnidadeAlternativa && modifingFields.isModifing("QUANTIDADE")) {
                jdbc = dwfEntityFacade.getJdbcWrapper();

                // A unit already referenced by a WMS task item or a stock row cannot have its
                // quantity changed through a plain update.
                if (unidadeAlternativaJaUsada(volumeAltVO, jdbc)) {
                    throw new Exception("Esta unidade alternativa já foi utilizada. Para alterar a quantidade, utilize o botão \"Alterar Un. Alternativa\".");
                }

                validarAlteracaoVolumeAlternativo(volumeAltVO);
            }

            if (modifingFields.isModifing("CONTROLE")) {
                validarControleAdicional(volumeAltVO, produtoVO);
            }

            // Changing either the unit or the quantity can break the rule about matching the
            // product's principal unit, so both changes trigger validarUnidadeAlternativa.
            if (modifingFields.isModifingAny("CODVOL,QUANTIDADE")) {
                validarUnidadeAlternativa(volumeAltVO, produtoVO);
            }

            if (modifingFields.isModifing("UNIDTRIB")) {
                validarUnidadeTributacao(volumeAltVO, event.getJdbcWrapper());
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        validaRelacionamentoProdutoParceiro(event);
    }

    /**
     * Consulta se existe algum produto equivalente no parceiro que possui a unidade associada e,
     * se possuir, verifica se é possível excluir esse relacionamento de acordo com um parâmetro.
     */
    private void validaRelacionamentoProdutoParceiro(PersistenceEvent event) throws Exception {
        // Looks for TGFPAP rows of the same product whose partner unit equals this record's
        // CODVOL.
        DynamicVO voaVO = (DynamicVO) event.getVo();
        NativeSql queProdutosEquivalentesParceiro = new NativeSql(event.getJdbcWrapper());

        queProdutosEquivalentesParceiro.appendSql("SELECT 1 FROM TGFPAP WHERE CODPROD = :CODPROD AND UNIDADEPARC = :CODVOL");
        queProdutosEquivalentesParceiro.setNamedParameter("CODPROD", voaVO.asBigDecimal("CODPROD"));
        queProdutosEquivalentesParceiro.setNamedParameter("CODVOL", voaVO.asString("CODVOL"));

        ResultSet rset = null;
        try {
			rset = queProdutosEquivalentesParceiro.executeQuery();

			if (rset.next()) {
			    // The property defaults to false. In that case a client event is queued and
			    // ServiceCanceledException aborts the delete. When the property is true, the
			    // matching links are removed and the delete goes on.
			    if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.excluir.tgfpap.unidade", Boolean.FALSE)) {
			        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.volume.alternativo.utilizado.tgfpap" , null);
			        throw new ServiceCanceledException();
			    }
			    
			    EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("RelacionamentoParceiroProduto",
			            "this.CODPROD = ? and this.UNIDADEPARC = ?", new Object[] { voaVO.asBigDecimal("CODPROD"), voaVO.asString("CODVOL") }));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
    }

    /**
     * Writes the unit code returned for the given CODVOL back into the VO, using the caller's JDBC
     * wrapper.
     */
    private void setUnidade(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        vo.setProperty("CODVOL", UnidadeProdutoUtils.getUnidadeVolume(vo.asString("CODVOL"), jdbc));
    }

    /**
     * Applies only when the parameter is on and the product uses WMS. A null EXIGELASTROCAMADAS
     * counts as requiring the values, and then a zero LASTRO or a zero CAMADAS is rejected.
     */
    private void validarExigenciaNormaPaletizacao(DynamicVO produtoVO, DynamicVO volumeAltVO) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao")) {
            if ("S".equals(produtoVO.asString("UTILIZAWMS")) && !"N".equals(produtoVO.asString("EXIGELASTROCAMADAS")) && (volumeAltVO.asDouble("LASTRO") == 0 || volumeAltVO.asDouble("CAMADAS") == 0)) {
                throw new Exception(I18nServerSideBundle.getString("informarExigenciaNormaPaletizacaoVOA", VolumeAlternativoListener.class));
            }
        }
    }

    private void validarUnidadeTributacao(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {
        if (unidadeTributacaoJaUsada(volumeAltVO, jdbc)) {
            throw new Exception("Já existe uma Unidade Alternativa com Unid. Tributação selecionada.");
        }
    }

    /**
     * Rows with this record's own CODVOL are excluded, so the result is true only when another
     * unit of the same product already has UNIDTRIB = 'S'.
     */
    private boolean unidadeTributacaoJaUsada(DynamicVO volumeAltVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queUnidTributacao = new NativeSql(jdbc);

        queUnidTributacao.appendSql(" SELECT 1 FROM TGFVOA WHERE CODPROD = :CODPROD AND CODVOL <> :CODVOL AND UNIDTRIB = 'S' ");
        queUnidTributacao.setNamedParameter("CODPROD", volumeAltVO.asBigDecimal("CODPROD"));
        queUnidTributacao.setNamedParameter("CODVOL", volumeAltVO.asString("CODVOL"));

        ResultSet rset = queUnidTributacao.executeQuery();
        boolean unidTributacaoJaUsada = rset.next();

        rset.close();

        return unidTributacaoJaUsada;
    }

    /**
     * Returns true when this product, unit and trimmed-control row is referenced by a TGWITT task
     * item, as origin or destination unit, or by a TGWEST stock row with the same unit and
     * control.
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
        // The control is trimmed with the same helper used in validarAlteracaoVolumeAlternativo,
        // so both lookups compare the same value.
        queTemEstoqueOuTarefa.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(volumeAltVO.asString("CONTROLE")));

        ResultSet rset = queTemEstoqueOuTarefa.executeQuery();
        boolean unidadeAlternativaUsada = rset.next();

        rset.close();

        return unidadeAlternativaUsada;
    }

    /**
     * For WMS products, LASTRO and CAMADAS must both be null or both be set. For example, LASTRO
     * 10 with CAMADAS null throws the "Camadas" message, and both null passes.
     */
    private void validarNormaPaletizacao(DynamicVO voaVO, DynamicVO produtoVO) throws Exception {
        if ("S".equals(produtoVO.asString("UTILIZAWMS"))) {
            if (!(voaVO.getProperty("LASTRO") == null && voaVO.getProperty("CAMADAS") == null)) {
                if (voaVO.getProperty("LASTRO") == null) {
                    throw new Exception("O campo \"Lastro\" da norma da paletização (aba WMS) deve ser informado para produtos do WMS quando há o registro de camadas.");
                } else if (voaVO.getProperty("CAMADAS") == null) {
                    throw new Exception("O campo \"Camadas\" da norma da paletização (aba WMS) deve ser informado para produtos do WMS quando há o registro de lastro.");
                }
            }
        }
    }

    private void validarUnidadeAlternativa(DynamicVO volumeAltVO, DynamicVO produtoVO) throws Exception {
        // Com o parametro com.un.alter.principal habilitado, o CODVOL pode ser igual ao da
        // unidade padrão somente se QUANTIDADE == 1; desabilitado, deve ser sempre diferente.
        boolean aceitaUnidadeAltIgualAPrincipal = (Boolean) MGECoreParameter.getParameter("com.un.alter.principal");

        if (aceitaUnidadeAltIgualAPrincipal) {
            // Example with the parameter enabled and a product unit of "UN": an alternative unit
            // "UN" with quantity 12 is rejected, while the same unit with quantity 1 is accepted.
            if (volumeAltVO.asString("CODVOL").equals(produtoVO.asString("CODVOL")) && volumeAltVO.asInt("QUANTIDADE") != 1) {
                throw new Exception("Unidade Alternativa igual a Unidade Principal deve ter quantidade 1.");
            }
        } else {
            if (volumeAltVO.asString("CODVOL").equals(produtoVO.asString("CODVOL"))) {
                throw new Exception("Unidade Alternativa não pode ser igual a Unidade Principal");
            }
        }
    }

    /**
     * Throws IllegalStateException rather than Exception, for a non-empty CONTROLE when the
     * parameter is enabled and the product's TIPCONTEST is "N".
     */
    private void validarControleAdicional(DynamicVO volumeAltVO, DynamicVO produtoVO) throws Exception {
        boolean utilizaControle = (Boolean) MGECoreParameter.getParameter(UTILIZA_CONTROLE_PARAM);

        if (utilizaControle && "N".equals(produtoVO.asString("TIPCONTEST")) && !StringUtils.isEmpty(volumeAltVO.asString("CONTROLE"))) {
            throw new IllegalStateException("Produto sem \"controle adicional de estoque\" não pode ter controle na unidade alternativa.");
        }
    }

    /**
     * Searches ItemNota for the product, unit and trimmed control. Any match rejects the change,
     * and the message cites the Sped Fiscal impact.
     */
    private void validarAlteracaoVolumeAlternativo(DynamicVO volumeAltVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        String controle = ComercialUtils.trimControleEstoque(volumeAltVO.asString("CONTROLE"));
        FinderWrapper finder = new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.CODVOL = ? AND this.CONTROLE = ?", new Object[] { volumeAltVO.asBigDecimal("CODPROD"), volumeAltVO.asString("CODVOL"), controle });
        Collection<DynamicVO> itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if (!itensVO.isEmpty()) {
            StringBuffer msg = new StringBuffer();

            msg.append("Volume alternativo não pode ser alterado. ");
            msg.append("Já existem lançamentos para este produto e unidade. ");
            msg.append("Esta operação não é permitida devido a impacto no Sped Fiscal");

            throw new Exception(msg.toString());
        }
    }
}
