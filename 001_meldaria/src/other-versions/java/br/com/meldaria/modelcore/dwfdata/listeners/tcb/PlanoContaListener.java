/*
 * Validates chart-of-accounts rows before insert, update and delete, and overrides the hierarchy
 * hooks of HierarquiaListener that place an account in its tree. Each entry point resolves the
 * company's accounting configuration through PlanoDeContaUtils, checks access and field rules
 * against it, and then delegates to the superclass. Inserts also replace CODEMP with CODEMPPLACTA,
 * the company owning the shared plan, before that delegation. The hierarchy hooks derive a number
 * from the dotted code CTACTB padded to the company mask MASCCTA, and look up the parent through
 * PlanoDeContaUtils. Session properties can override the company
 * (br.com.meldaria.empresa.PlanoConta) or skip the group and parent checks while accounts are
 * being copied (COPIANDO_CONTAS).
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.contabilidade.repository.PlanoDeContaUtils;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class PlanoContaListener extends HierarquiaListener {
    private static final long serialVersionUID = 577185839148366613L;
    /**
     * Shared helper for company lookups and for the checkValid/checkInvalid rule checks; several
     * methods build a fresh PlanoDeContaUtils instead of using this one.
     */
    private PlanoDeContaUtils contaUtils = new PlanoDeContaUtils();

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO contaVO = (DynamicVO)event.getVo();
        BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
        // A null or zero CODEMP means no company was chosen and falls to the else branch with
        // CORE_E02367.
        if (codemp != null && codemp.intValue() != 0) {
            DynamicVO voEmpresaContabilidade = this.contaUtils.getEmpresa(codemp);
            if (voEmpresaContabilidade == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02368", new Exception("Não há configuração de contabilidade para a empresa " + codemp + "."));
            }
            // These checks run while CODEMP still holds the company the user picked; it is
            // replaced by the plan owner only afterwards.
            this.validateAccess(event, voEmpresaContabilidade);
            this.validateInsert(event, voEmpresaContabilidade);
            this.validate(event, voEmpresaContabilidade);
            BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
            // The row is stored under the company that owns the plan, so super.beforeInsert and
            // the later checks work with that company. For example, a company whose configuration
            // has CODEMPPLACTA 1 saves its account under company 1.
            contaVO.setProperty("CODEMP", codempplacta);
            super.beforeInsert(event);
            this.validaGrupoConta(contaVO);
            this.validaContaPai(event);
        } else {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02367", new Exception("A empresa para a conta não foi selecionada."));
        }
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // When the session carries a selected company that differs from the row's CODEMP, that
        // company's configuration drives validation. The row's CODEMP must be non-null here
        // because intValue is called on it.
        BigDecimal codEmpSelecionada = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.empresa.PlanoConta");
        DynamicVO contaVO = (DynamicVO)event.getVo();
        BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
        ModifingFields fields = event.getModifingFields();
        if (codEmpSelecionada != null && codemp.intValue() != codEmpSelecionada.intValue()) {
            codemp = codEmpSelecionada;
        }

        DynamicVO voEmpresaContabilidade = this.contaUtils.getEmpresa(codemp);
        this.validateAccess(event, voEmpresaContabilidade);
        this.validateUpdate(event, voEmpresaContabilidade);
        this.validate(event, voEmpresaContabilidade);
        BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
        voEmpresaContabilidade.setProperty("CODEMP", codempplacta);
        super.beforeUpdate(event);
        this.validaGrupoConta(contaVO);
        // The referential-nature check runs only when the group itself changes to a non-empty
        // value.
        if (fields.isModifing("CODGRUPOCTA") && StringUtils.isNotEmpty(contaVO.asString("CODGRUPOCTA"))) {
            this.validaNaturezaContaReferencialPeloGrupoConta(contaVO);
        }

    }

    /**
     * Deletes apply only the access rule; the field validations of insert and update are skipped.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        BigDecimal codEmpSelecionada = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.empresa.PlanoConta");
        DynamicVO contaVO = (DynamicVO)event.getVo();
        BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
        if (codEmpSelecionada != null && codemp.intValue() != codEmpSelecionada.intValue()) {
            codemp = codEmpSelecionada;
        }

        DynamicVO voEmpresaContabilidade = this.contaUtils.getEmpresa(codemp);
        this.validateAccess(event, voEmpresaContabilidade);
        super.beforeDelete(event);
    }

    protected int[] buildHierarchyMask(PersistenceEvent event) throws MGEModelException {
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        int[] mask;
        try {
            DynamicVO planoDeConta = (DynamicVO)event.getVo();
            BigDecimal codemp = planoDeConta.asBigDecimal("CODEMP");
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Looks up the configuration by the row's current CODEMP. An empty result or a null
            // MASCCTA raises an IllegalStateException, which the catch rethrows through
            // MGEModelException.throwMe.
            FinderWrapper finder = new FinderWrapper("ViewEmpresaContabilidade", "this.CODEMP = ?", new Object[]{codemp});
            Collection<DynamicVO> result = dwfFacade.findByDynamicFinderAsVO(finder);
            if (result.isEmpty()) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02369", new IllegalStateException("Erro interno: A empresa informada na conta não foi encontrada."));
            }

            DynamicVO empresa = (DynamicVO)result.iterator().next();
            String maskPattern = empresa.asString("MASCCTA");
            if (maskPattern == null) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02370", new IllegalStateException("Erro interno: A empresa informada na conta não possui máscara para o plano de contas."));
            }

            mask = BuilderHierarqUtil.buildMascara(maskPattern);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return null;
        } finally {
            JdbcUtils.closeResultSet(rs);
            // The finally block releases the JDBC session whether the lookup succeeded or threw.
            JdbcWrapper.closeSession(jdbc);
        }

        return mask;
    }

    protected BigDecimal getHierarchyValue(EntityMetaData entity, DynamicVO vo, int[] hierarchyMask) throws Exception {
        // Dots are stripped and the digits are right-padded with zeros to the mask length. If
        // maskLength returned 9, the code "1.01.001" would give "101001", then "101001000", and
        // finally the value 101001000.
        String ctactb = vo.asString("CTACTB").replaceAll("\\.", "").trim();
        int maskLength = BuilderHierarqUtil.maskLength(hierarchyMask);
        String strValue = StringUtils.rightPad(ctactb, maskLength, "0");
        BigDecimal hierarchyValue = new BigDecimal(strValue);
        return hierarchyValue;
    }

    protected BigDecimal getParentCode(int[] hierarchyMask, BigDecimal hierarchyValue, PersistenceEvent event) throws MGEModelException {
        DynamicVO contaVo = (DynamicVO)event.getVo();
        BigDecimal codemp = contaVo.asBigDecimal("CODEMP");
        // The parent is searched in the plan of the configuration's CODEMPPLACTA, so companies
        // sharing one plan resolve parents against the same owner.
        DynamicVO empresaVO = this.contaUtils.getEmpresa(codemp);
        PlanoDeContaUtils utils = new PlanoDeContaUtils();
        return utils.getCodigoPlanoContaPai(hierarchyMask, hierarchyValue, empresaVO.asBigDecimal("CODEMPPLACTA"));
    }

    private void validate(PersistenceEvent event, DynamicVO voEmpresaContabilidade) throws Exception {
        DynamicVO contaVO = (DynamicVO)event.getVo();
        Timestamp dtinclusao = contaVO.asTimestamp("DTINCLUSAO");
        Timestamp dtinativ = contaVO.asTimestamp("DTINATIV");
        // An inactivation date without an activation date goes to checkInvalid. When both dates
        // are present, the inclusion date must not be later than the inactivation date, and equal
        // dates pass.
        boolean existeAtivacao = dtinclusao != null;
        boolean existeInativacao = dtinativ != null;
        this.contaUtils.checkInvalid(!existeAtivacao && existeInativacao, "erroDataDeAtivacaoNaoPodeSerNulaSeExisteDataDeInativacao", PlanoContaListener.class);
        if (existeAtivacao && existeInativacao) {
            this.contaUtils.checkValid(dtinclusao.compareTo(dtinativ) <= 0, "erroDataDeInclusaoMaiorQueDataDeInativacao", PlanoContaListener.class);
        }

        BigDecimal codigoContaSubstituta = contaVO.asBigDecimal("CODCTACTBSUBST");
        BigDecimal codigoConta = contaVO.asBigDecimal("CODCTACTB");
        // A null or zero substitute means none. Any other value must differ from the account's own
        // CODCTACTB and requires DTINATIV to be set.
        if (codigoContaSubstituta != null && !BigDecimal.ZERO.equals(codigoContaSubstituta)) {
            this.contaUtils.checkValid(!codigoContaSubstituta.equals(codigoConta), "erroContaSubstitutaNaoPodeSerAPropriaConta", PlanoContaListener.class);
            this.contaUtils.checkValid(dtinativ != null, "erroContaSubstituidaRequerDataDeInativacao", PlanoContaListener.class);
        }

        // Each flag condition below, !flag || flag && usaImobilizado, reduces to !flag ||
        // usaImobilizado. With mgecom.usa.imobilizado off, BEMRESREAV, BEMORIGINAL and BEMOUTROS
        // must all be unset.
        boolean usaImobilizado = MGECoreParameter.getParameterAsBoolean("mgecom.usa.imobilizado");
        boolean bemresreav = contaVO.asBoolean("BEMRESREAV");
        this.contaUtils.checkValid(!bemresreav || bemresreav && usaImobilizado, "erroBemParaReservaOuAvaliacaoNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado", PlanoContaListener.class);
        boolean bemoriginal = contaVO.asBoolean("BEMORIGINAL");
        this.contaUtils.checkValid(!bemoriginal || bemoriginal && usaImobilizado, "erroBemOriginalNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado", PlanoContaListener.class);
        boolean bemoutros = contaVO.asBoolean("BEMOUTROS");
        this.contaUtils.checkValid(!bemoutros || bemoutros && usaImobilizado, "erroOutrosAcrescimosNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado", PlanoContaListener.class);
    }

    private void validateAccess(PersistenceEvent event, DynamicVO voEmpresaContabilidade) throws Exception {
        DynamicVO contaVO = (DynamicVO)event.getVo();
        BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
        BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
        DynamicVO empresaDonaDoPlanoVo = this.contaUtils.getEmpresa(codempplacta);
        // The owner's PERALTQDCOM flag is consulted only when the row's CODEMP differs from the
        // configuration's CODEMP and that configuration uses another company's plan. Every other
        // path hands true to checkValid.
        if (codemp.intValue() != voEmpresaContabilidade.asBigDecimal("CODEMP").intValue()) {
            if (voEmpresaContabilidade.asBigDecimal("CODEMP").intValue() != codempplacta.intValue()) {
                // only the plan owner's flag decides whether another company may change its accounts
                boolean peraltqdcom = empresaDonaDoPlanoVo.asBoolean("PERALTQDCOM");
                this.contaUtils.checkValid(peraltqdcom, "erroEmpresaSemPermissaoParaCriarConta", PlanoContaListener.class);
            } else {
                this.contaUtils.checkValid(true, "erroEmpresaSemPermissaoParaCriarConta", PlanoContaListener.class);
            }
        } else {
            this.contaUtils.checkValid(true, "erroEmpresaSemPermissaoParaCriarConta", PlanoContaListener.class);
        }

    }

    private void validateInsert(PersistenceEvent event, DynamicVO voEmpresaContabilidade) throws Exception {
        DynamicVO planoContaVO = (DynamicVO)event.getVo();
        BigDecimal codemp = planoContaVO.asBigDecimal("CODEMP");
        PlanoDeContaUtils utils = new PlanoDeContaUtils();
        boolean analitica = planoContaVO.asBoolean("ANALITICA");
        boolean utilizaCentroDeCusto = utils.utilizaCentroDeCusto(codemp);
        boolean centroDeCustoObrigatorio = planoContaVO.asBoolean("CENCUSOBRIG");
        // If the company does not use cost centres, the mandatory flag must be off. If it does,
        // the condition reduces to analitica || !centroDeCustoObrigatorio, so a synthetic account
        // (ANALITICA false) with CENCUSOBRIG set fails.
        if (!utilizaCentroDeCusto) {
            this.contaUtils.checkValid(!centroDeCustoObrigatorio, "erroCentroDeCustoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
        } else {
            this.contaUtils.checkValid(utilizaCentroDeCusto && analitica || !utilizaCentroDeCusto || !centroDeCustoObrigatorio, "erroContaSinteticaNaoPodeTerCentroDeCustoObrigatorio", PlanoContaListener.class);
        }

        // Projects follow the same rule as cost centres: a mandatory flag needs the company to use
        // projects, and then needs an analytic account.
        boolean utilizaProjeto = utils.utilizaProjeto(codemp);
        boolean projetoObrigatorio = planoContaVO.asBoolean("PROJOBRIG");
        if (!utilizaProjeto) {
            this.contaUtils.checkValid(!projetoObrigatorio, "erroProjetoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
        } else {
            this.contaUtils.checkValid(utilizaProjeto && analitica || !utilizaProjeto || !projetoObrigatorio, "erroContaSinteticaNaoPodeTerProjetoObrigatorio", PlanoContaListener.class);
        }

    }

    private void validateUpdate(PersistenceEvent event, DynamicVO voEmpresaContabilidade) throws Exception {
        DynamicVO planoContaVO = (DynamicVO)event.getVo();
        BigDecimal codctactb = planoContaVO.asBigDecimal("CODCTACTB");
        BigDecimal codemp = planoContaVO.asBigDecimal("CODEMP");
        PlanoDeContaUtils utils = new PlanoDeContaUtils();
        // Whether the account already has postings decides whether a mandatory flag may be
        // switched off.
        boolean contaTemLancamentos = utils.contaTemLancamentos(codctactb);
        ModifingFields modifingFields = event.getModifingFields();
        boolean analitica = planoContaVO.asBoolean("ANALITICA");
        if (modifingFields.isModifing("CENCUSOBRIG")) {
            boolean utilizaCentroDeCusto = utils.utilizaCentroDeCusto(codemp);
            // Only the literal "S" counts as mandatory; any other new value, null included, counts
            // as not mandatory.
            boolean centroDeCustoObrigatorio = "S".equals(modifingFields.getNewValue("CENCUSOBRIG"));
            // Switching the flag off on an account with postings passes false to checkValid.
            // Otherwise the condition ignores the new value and reduces to analitica ||
            // !utilizaCentroDeCusto.
            if (contaTemLancamentos && !centroDeCustoObrigatorio) {
                this.contaUtils.checkValid(centroDeCustoObrigatorio, "erroCentroDeCustoNaoPodeSerObrigatorioPoisContaPossuiLancamentos", PlanoContaListener.class);
            } else {
                this.contaUtils.checkValid(utilizaCentroDeCusto && analitica || !utilizaCentroDeCusto, "erroContaSinteticaNaoPodeTerCentroDeCustoObrigatorio", PlanoContaListener.class);
            }

            // This company-level check is evaluated separately from the branch above.
            if (!utilizaCentroDeCusto) {
                this.contaUtils.checkValid(!centroDeCustoObrigatorio, "erroCentroDeCustoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
            }
        }

        if (modifingFields.isModifing("PROJOBRIG")) {
            boolean utilizaProjeto = utils.utilizaProjeto(codemp);
            boolean projetoObrigatorio = "S".equals(modifingFields.getNewValue("PROJOBRIG"));
            // Unlike the cost-centre block, the postings check here has no else, so the company
            // and analytic checks below also run.
            if (contaTemLancamentos && !projetoObrigatorio) {
                this.contaUtils.checkValid(projetoObrigatorio, "erroProjetoNaoPodeSerObrigatorioPoisContaPossuiLancamentos", PlanoContaListener.class);
            }

            if (!utilizaProjeto) {
                this.contaUtils.checkValid(!projetoObrigatorio, "erroProjetoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
            } else {
                this.contaUtils.checkValid(utilizaProjeto && analitica || !utilizaProjeto, "erroContaSinteticaNaoPodeTerProjetoObrigatorio", PlanoContaListener.class);
            }
        }

    }

    private void validaGrupoConta(DynamicVO contaVO) throws Exception {
        // The rule is skipped while COPIANDO_CONTAS is true in the session. Otherwise an analytic
        // account ("S") must name a CODGRUPOCTA.
        if (!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.FALSE) && "S".equals(contaVO.asString("ANALITICA")) && com.meldaria.util.StringUtils.isEmpty(contaVO.asString("CODGRUPOCTA"))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02371", new Exception(I18nServerSideBundle.getString("validaGrupoConta", PlanoContaListener.class)));
        }
    }

    private void validaContaPai(PersistenceEvent event) throws Exception {
        DynamicVO contaVO = (DynamicVO)event.getVo();
        // A row at GRAU 1 whose code has more than one level means no parent was found. For
        // example, "1.01" at GRAU 1 has 2 levels and raises CORE_E02372.
        if (!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.FALSE) && contaVO.asInt("GRAU") == 1 && getQuantidadeGrau(contaVO.asString("CTACTB")) > 1) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02372", new Exception(I18nServerSideBundle.getString("contaPaiNaoEcontrada", PlanoContaListener.class)));
        }
    }

    // Counts the levels of the account code, ignoring trailing zero and dot groups.
    private static int getQuantidadeGrau(String s) {
        int result = 1;
        StringBuffer strbuf = new StringBuffer(s);

        int i;
        for(i = s.length() - 1; i >= 0; --i) {
            char charAtual = s.charAt(i);
            if (charAtual != '0' && charAtual != '.') {
                break;
            }

            strbuf.replace(i, i + 1, " ");
        }

        s = strbuf.toString().trim();

        // Counts dots in what is left, starting from 1, and stops early at a dot followed by a
        // space. "1.01.001" yields 3 levels and "1" yields 1.
        for(i = 0; i <= s.length() - 1; ++i) {
            if (s.charAt(i) == '.') {
                if (s.charAt(i + 1) == ' ') {
                    return result;
                }

                ++result;
            }
        }

        return result;
    }

    private void validaNaturezaContaReferencialPeloGrupoConta(DynamicVO contaVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sqlPlanoContaReferencial = null;
        ResultSet rsetPlanoContaReferencial = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sqlPlanoContaReferencial = new NativeSql(jdbc);
            sqlPlanoContaReferencial.appendSql("SELECT 1 ");
            sqlPlanoContaReferencial.appendSql("FROM TCBCTR CTR ");
            sqlPlanoContaReferencial.appendSql("\tINNER JOIN TCBPLR PLR ON PLR.TIPO = CTR.TIPO AND PLR.CODCTAREF = CTR.CODCTAREF ");
            // Looks for referential accounts linked to this account (TCBCTR joined to TCBPLR)
            // whose NATUREZA differs from the new group code.
            sqlPlanoContaReferencial.appendSql("WHERE CTR.CODCTACTB = :CODCTACTB ");
            sqlPlanoContaReferencial.appendSql("\tAND PLR.NATUREZA <> :CODGRUPOCTA ");
            sqlPlanoContaReferencial.setNamedParameter("CODCTACTB", contaVO.asBigDecimal("CODCTACTB"));
            sqlPlanoContaReferencial.setNamedParameter("CODGRUPOCTA", contaVO.asString("CODGRUPOCTA"));
            rsetPlanoContaReferencial = sqlPlanoContaReferencial.executeQuery();
            // A single such row is enough to reject the update with CORE_E02373.
            if (rsetPlanoContaReferencial.next()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02373", new Exception("Existem Contas Contábeis Referenciais que possuem Natureza diferente do Grupo de Conta informado. Conforme manual da ECF isso não é possível. Verifique!"));
            }
        } finally {
            // The statement, result set and JDBC session are released even when the query or the
            // rejection throws.
            NativeSql.releaseResources(sqlPlanoContaReferencial);
            JdbcUtils.closeResultSet(rsetPlanoContaReferencial);
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
