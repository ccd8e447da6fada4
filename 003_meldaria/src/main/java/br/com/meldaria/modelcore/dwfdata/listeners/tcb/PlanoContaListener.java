/*
 * Validates chart-of-accounts rows on insert, update and delete, and gives HierarquiaListener the
 * account mask, hierarchy value and parent code through overridden hooks. Each before-event first
 * resolves the company's accounting configuration with PlanoDeContaUtils.getEmpresa. It then runs
 * the access and field-rule checks and only after that calls the superclass. On insert the row's
 * CODEMP is replaced with CODEMPPLACTA before the superclass runs, so the hierarchy hooks work
 * with the company that owns the chart. The session flag COPIANDO_CONTAS switches off the group
 * and first-level parent checks.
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

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class PlanoContaListener extends HierarquiaListener {
	private static final long serialVersionUID = 577185839148366613L;
	/**
	 * Helper used by the event methods and hooks for company lookups and rule checks; some methods
	 * still build their own PlanoDeContaUtils.
	 */
	private PlanoDeContaUtils contaUtils = new PlanoDeContaUtils();

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO contaVO = (DynamicVO) event.getVo();
		BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
		// A null or zero company is rejected before any lookup, because every later step needs a
		// real company configuration.
		if (codemp == null || codemp.intValue() == 0) {
			throw new Exception("A empresa para a conta não foi selecionada.");
		}
		DynamicVO voEmpresaContabilidade = contaUtils.getEmpresa(codemp);
		// A null configuration means the company has no accounting setup, so the insert stops
		// here.
		if (voEmpresaContabilidade == null) {
			throw new Exception("Não há configuração de contabilidade para a empresa " + codemp + ".");
		}
		// All validations see the company typed on the row; CODEMP is rewritten only after they
		// pass.
		validateAccess(event, voEmpresaContabilidade);
		validateInsert(event, voEmpresaContabilidade);
		validate(event, voEmpresaContabilidade);
		BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
		// The account is stored under the company that owns the chart. For example, a company 5
		// that shares the chart of company 1 saves the row with CODEMP 1. This has to happen
		// before super.beforeInsert so that buildHierarchyMask and getParentCode read the owner's
		// mask and accounts.
		contaVO.setProperty("CODEMP", codempplacta);
		super.beforeInsert(event);
		// These run after the superclass has processed the row, so they check the row as it will
		// be saved.
		validaGrupoConta(contaVO);
		validaContaPai(event);
	}
	
    
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		// Company chosen in the session for the chart screen; it is null when none was set.
		BigDecimal codEmpSelecionada = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.empresa.PlanoConta");
		DynamicVO contaVO = (DynamicVO) event.getVo();
		BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
		ModifingFields fields = event.getModifingFields();
		// A company selected in the session ("br.com.meldaria.empresa.PlanoConta") takes precedence
		// over the row's CODEMP when the two differ.
		if (codEmpSelecionada != null && codemp.intValue() != codEmpSelecionada.intValue()) {
			codemp = codEmpSelecionada;
		}
		DynamicVO voEmpresaContabilidade = contaUtils.getEmpresa(codemp);
		validateAccess(event, voEmpresaContabilidade);
		validateUpdate(event, voEmpresaContabilidade);
		validate(event, voEmpresaContabilidade);
		BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
		// On update only the configuration VO receives CODEMPPLACTA; the account row keeps its own
		// CODEMP.
		voEmpresaContabilidade.setProperty("CODEMP", codempplacta);
		super.beforeUpdate(event);
		validaGrupoConta(contaVO);

		// The referential-nature check runs only when the group is changed to a non-empty value.
		if (fields.isModifing("CODGRUPOCTA") && (StringUtils.isNotEmpty(contaVO.asString("CODGRUPOCTA")))) {
			validaNaturezaContaReferencialPeloGrupoConta(contaVO);
		}
	}

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		BigDecimal codEmpSelecionada = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.empresa.PlanoConta");
		DynamicVO contaVO = (DynamicVO) event.getVo();
		BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
		// Same session override as in beforeUpdate; a delete goes only through the access check
		// before the superclass.
		if (codEmpSelecionada != null && codemp.intValue() != codEmpSelecionada.intValue()) {
			codemp = codEmpSelecionada;
		}
		DynamicVO voEmpresaContabilidade = contaUtils.getEmpresa(codemp);
		validateAccess(event, voEmpresaContabilidade);
		super.beforeDelete(event);
	}

	@Override
	protected int[] buildHierarchyMask(final PersistenceEvent event) throws MGEModelException {
		// Builds the hierarchy mask from the MASCCTA pattern of the row's company, which on insert
		// is already the chart owner.
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {

			DynamicVO planoDeConta = (DynamicVO) event.getVo();
			BigDecimal codemp = planoDeConta.asBigDecimal("CODEMP");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ViewEmpresaContabilidade", "this.CODEMP = ?",
					new Object[] { codemp });
			Collection<DynamicVO> result = dwfFacade.findByDynamicFinderAsVO(finder);
			// No configuration row for CODEMP is treated as an internal error; so is a missing
			// mask just below.
			if (result.isEmpty()) {
				throw new IllegalStateException("Erro interno: A empresa informada na conta não foi encontrada.");
			}
			// Only the first match is used if the view returns several rows.
			DynamicVO empresa = (DynamicVO) result.iterator().next();

			String maskPattern = empresa.asString("MASCCTA");
			if (maskPattern == null) {
				throw new IllegalStateException(
						"Erro interno: A empresa informada na conta não possui máscara para o plano de contas.");
			}

			return BuilderHierarqUtil.buildMascara(maskPattern);
		} catch (Exception e) {
			// Every failure is handed to MGEModelException.throwMe; the closing return null is
			// reached only if that call returns normally.
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	@Override
	protected BigDecimal getHierarchyValue(final EntityMetaData entity, final DynamicVO vo, final int[] hierarchyMask)
			throws Exception {
		// Cria o valor seguindo a regra de completar campo numérico à direita com
		// zeros. (00...).
		String ctactb = vo.asString("CTACTB").replaceAll("\\.", "").trim();
		int maskLength = BuilderHierarqUtil.maskLength(hierarchyMask);
		String strValue = StringUtils.rightPad(ctactb, maskLength, "0");
		BigDecimal hierarchyValue = new BigDecimal(strValue);

		return hierarchyValue;
	}

	@Override
	protected BigDecimal getParentCode(final int[] hierarchyMask, final BigDecimal hierarchyValue,
			final PersistenceEvent event) throws MGEModelException {
		// The parent is searched in the chart of the owning company, CODEMPPLACTA, not in the
		// company typed on the row.
		DynamicVO contaVo = (DynamicVO) event.getVo();
		BigDecimal codemp = contaVo.asBigDecimal("CODEMP");
		DynamicVO empresaVO = contaUtils.getEmpresa(codemp);

		PlanoDeContaUtils utils = new PlanoDeContaUtils();
		return utils.getCodigoPlanoContaPai(hierarchyMask, hierarchyValue, empresaVO.asBigDecimal("CODEMPPLACTA"));
	}

	/**
	 * Field rules shared by insert and update, checked in order so that the first rule broken
	 * decides which message is shown.
	 */
	private void validate(final PersistenceEvent event, DynamicVO voEmpresaContabilidade) throws Exception {
		DynamicVO contaVO = (DynamicVO) event.getVo();
		Timestamp dtinclusao = contaVO.asTimestamp("DTINCLUSAO");
		Timestamp dtinativ = contaVO.asTimestamp("DTINATIV");

		boolean existeAtivacao = dtinclusao != null;
		boolean existeInativacao = dtinativ != null;

		// checkInvalid receives the forbidden case: an inactivation date with no activation date.
		this.contaUtils.checkInvalid(!existeAtivacao && existeInativacao,
				"erroDataDeAtivacaoNaoPodeSerNulaSeExisteDataDeInativacao", PlanoContaListener.class);

		// When both dates exist, activation may equal inactivation but must not come after it.
		if (existeAtivacao && existeInativacao) {
			this.contaUtils.checkValid(dtinclusao.compareTo(dtinativ) <= 0,
					"erroDataDeInclusaoMaiorQueDataDeInativacao", PlanoContaListener.class);
		}

		BigDecimal codigoContaSubstituta = contaVO.asBigDecimal("CODCTACTBSUBST");
		BigDecimal codigoConta = contaVO.asBigDecimal("CODCTACTB");

		// A null or zero substitute means "none". Any other value must differ from the account
		// itself and needs an inactivation date.
		if (codigoContaSubstituta != null && !BigDecimal.ZERO.equals(codigoContaSubstituta)) {
			this.contaUtils.checkValid(!codigoContaSubstituta.equals(codigoConta),
					"erroContaSubstitutaNaoPodeSerAPropriaConta", PlanoContaListener.class);
			this.contaUtils.checkValid(dtinativ != null, "erroContaSubstituidaRequerDataDeInativacao",
					PlanoContaListener.class);
		}

		// Each of the three asset flags below may be set only when the parameter
		// mgecom.usa.imobilizado is on.
		boolean usaImobilizado = MGECoreParameter.getParameterAsBoolean("mgecom.usa.imobilizado");

		boolean bemresreav = contaVO.asBoolean("BEMRESREAV");
		this.contaUtils.checkValid(!bemresreav || (bemresreav && usaImobilizado),
				"erroBemParaReservaOuAvaliacaoNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado",
				PlanoContaListener.class);

		boolean bemoriginal = contaVO.asBoolean("BEMORIGINAL");
		this.contaUtils.checkValid(!bemoriginal || (bemoriginal && usaImobilizado),
				"erroBemOriginalNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado", PlanoContaListener.class);

		boolean bemoutros = contaVO.asBoolean("BEMOUTROS");
		this.contaUtils.checkValid(!bemoutros || (bemoutros && usaImobilizado),
				"erroOutrosAcrescimosNaoPodeSerMarcadoPoisParametroUsaImobilizadoEstaDesativado",
				PlanoContaListener.class);
	}

	private void validateAccess(final PersistenceEvent event, final DynamicVO voEmpresaContabilidade)
			throws Exception {
		// Decides whether the row's company may write to the chart. Permission is only really
		// checked when the row's company, the configured company and the chart owner are not all
		// the same.
		DynamicVO contaVO = (DynamicVO) event.getVo();
		BigDecimal codemp = contaVO.asBigDecimal("CODEMP");
		BigDecimal codempplacta = voEmpresaContabilidade.asBigDecimal("CODEMPPLACTA");
		DynamicVO empresaDonaDoPlanoVo = contaUtils.getEmpresa(codempplacta);
		// Example: the row has company 5, the configuration has 3 and the chart owner is 1. The
		// owner's PERALTQDCOM flag then decides; when the configuration is the owner, or matches
		// the row, the check is passed with true.
		if (codemp.intValue() != voEmpresaContabilidade.asBigDecimal("CODEMP").intValue()) {
			if (voEmpresaContabilidade.asBigDecimal("CODEMP").intValue() != codempplacta.intValue()) {
				boolean peraltqdcom = empresaDonaDoPlanoVo.asBoolean("PERALTQDCOM");
				contaUtils.checkValid(peraltqdcom, "erroEmpresaSemPermissaoParaCriarConta",
						PlanoContaListener.class);
			} else {
				contaUtils.checkValid(true, "erroEmpresaSemPermissaoParaCriarConta", PlanoContaListener.class);
			}
		} else {
			contaUtils.checkValid(true, "erroEmpresaSemPermissaoParaCriarConta", PlanoContaListener.class);
		}
	}

	private void validateInsert(final PersistenceEvent event, final DynamicVO voEmpresaContabilidade) throws Exception {
		// Rules applied only on insert. A mandatory cost center or project is allowed only when
		// the company uses it and the account is analytic.
		DynamicVO planoContaVO = (DynamicVO) event.getVo();
		BigDecimal codemp = planoContaVO.asBigDecimal("CODEMP");
		PlanoDeContaUtils utils = new PlanoDeContaUtils();
		boolean analitica = planoContaVO.asBoolean("ANALITICA");

		// If the company does not use cost centers, CENCUSOBRIG must be off. If it does, a
		// synthetic account (ANALITICA false) must not make it mandatory.
		boolean utilizaCentroDeCusto = utils.utilizaCentroDeCusto(codemp);
		boolean centroDeCustoObrigatorio = planoContaVO.asBoolean("CENCUSOBRIG");
		if (!utilizaCentroDeCusto) {
			contaUtils.checkValid(!centroDeCustoObrigatorio,
					"erroCentroDeCustoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto",
					PlanoContaListener.class);
		} else {
			contaUtils.checkValid((utilizaCentroDeCusto && analitica) || !utilizaCentroDeCusto
					|| !centroDeCustoObrigatorio, "erroContaSinteticaNaoPodeTerCentroDeCustoObrigatorio",
					PlanoContaListener.class);
		}

		// Same rule for projects, read from PROJOBRIG.
		boolean utilizaProjeto = utils.utilizaProjeto(codemp);
		boolean projetoObrigatorio = planoContaVO.asBoolean("PROJOBRIG");
		if (!utilizaProjeto) {
			contaUtils.checkValid(!projetoObrigatorio,
					"erroProjetoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
		} else {
			contaUtils.checkValid((utilizaProjeto && analitica) || !utilizaProjeto || !projetoObrigatorio,
					"erroContaSinteticaNaoPodeTerProjetoObrigatorio", PlanoContaListener.class);
		}
	}

	private void validateUpdate(final PersistenceEvent event, final DynamicVO voEmpresaContabilidade) throws Exception {
		// Rules applied on update. The obligation flags are checked only when they change, and
		// only their new values are read.
		DynamicVO planoContaVO = (DynamicVO) event.getVo();
		BigDecimal codctactb = planoContaVO.asBigDecimal("CODCTACTB");
		BigDecimal codemp = planoContaVO.asBigDecimal("CODEMP");
		PlanoDeContaUtils utils = new PlanoDeContaUtils();
		// Looked up on every update, because both flag blocks refuse to clear an obligation once
		// the account has entries.
		boolean contaTemLancamentos = utils.contaTemLancamentos(codctactb);
		ModifingFields modifingFields = event.getModifingFields();
		boolean analitica = planoContaVO.asBoolean("ANALITICA");

		if (modifingFields.isModifing("CENCUSOBRIG")) {
			boolean utilizaCentroDeCusto = utils.utilizaCentroDeCusto(codemp);
			boolean centroDeCustoObrigatorio = "S".equals(modifingFields.getNewValue("CENCUSOBRIG"));
			// Turning the cost-center obligation off on an account with entries fails here. The
			// synthetic-account rule below is then skipped.
			if (contaTemLancamentos && !centroDeCustoObrigatorio) {
				this.contaUtils.checkValid(centroDeCustoObrigatorio,
						"erroCentroDeCustoNaoPodeSerObrigatorioPoisContaPossuiLancamentos", PlanoContaListener.class);
			} else {
				this.contaUtils.checkValid(!utilizaCentroDeCusto || (utilizaCentroDeCusto && analitica),
						"erroContaSinteticaNaoPodeTerCentroDeCustoObrigatorio", PlanoContaListener.class);
			}
			// This runs whatever the branch above chose: a company that does not use cost centers
			// cannot have it mandatory.
			if (!utilizaCentroDeCusto) {
				this.contaUtils.checkValid(!centroDeCustoObrigatorio,
						"erroCentroDeCustoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto",
						PlanoContaListener.class);
			}
		}

		// Project flag. Unlike the cost-center block, the entries check here does not skip the
		// other checks.
		if (modifingFields.isModifing("PROJOBRIG")) {
			boolean utilizaProjeto = utils.utilizaProjeto(codemp);
			boolean projetoObrigatorio = "S".equals(modifingFields.getNewValue("PROJOBRIG"));
			if (contaTemLancamentos && !projetoObrigatorio) {
				this.contaUtils.checkValid(projetoObrigatorio,
						"erroProjetoNaoPodeSerObrigatorioPoisContaPossuiLancamentos", PlanoContaListener.class);
			}
			if (!utilizaProjeto) {
				this.contaUtils.checkValid(!projetoObrigatorio,
						"erroProjetoNaoPodeSerObrigatorioPoisEmpresaNaoUtilizaCentroDeCusto", PlanoContaListener.class);
			} else {
				this.contaUtils.checkValid((utilizaProjeto && analitica) || !utilizaProjeto,
						"erroContaSinteticaNaoPodeTerProjetoObrigatorio", PlanoContaListener.class);
			}
		}

		// The activation date can never change after insert, even to the same rule-valid value.
		boolean modificandoDataDeInclusao = modifingFields.isModifing("DTINCLUSAO");
		this.contaUtils.checkValid(!modificandoDataDeInclusao, "erroproibidoAlterarADataDeAtivacao",
				PlanoContaListener.class);
	}

	private void validaGrupoConta(DynamicVO contaVO) throws Exception {
		// Analytic accounts need a group (CODGRUPOCTA) unless a session is copying accounts.
		if (!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.FALSE) && "S".equals(contaVO.asString("ANALITICA")) && com.meldaria.util.StringUtils.isEmpty(contaVO.asString("CODGRUPOCTA")))
			throw new Exception(I18nServerSideBundle.getString("validaGrupoConta", PlanoContaListener.class));
	}
	
	private void validaContaPai(PersistenceEvent event) throws Exception {
		DynamicVO contaVO = (DynamicVO) event.getVo();
		// A first-level account (GRAU 1) whose code spells more than one level, such as "1.01",
		// has no saved parent in its level. This is skipped while copying accounts.
		if (!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.FALSE) && contaVO.asInt("GRAU") == 1 && getQuantidadeGrau(contaVO.asString("CTACTB")) > 1)
			throw new Exception(I18nServerSideBundle.getString("contaPaiNaoEcontrada", PlanoContaListener.class));
	}
	
	/**
	 * Counts the levels left in an account code after trailing zeros and dots are removed.
	 */
	private static int getQuantidadeGrau(String conta){
		int result = 1;
		StringBuffer contaBuf = new StringBuffer(conta); 
		for(int i = conta.length()-1; i >= 0 ; i--){
			char charAtual = conta.charAt(i);
			if(charAtual == '0' || charAtual == '.')
				contaBuf.replace(i, i + 1, " ");
			else
				break;
		}
		conta = contaBuf.toString().trim();
		// Each dot starts another level; a dot followed by a space stops the count at the current
		// value.
		for(int i = 0; i <= conta.length()-1; i++){
			if(conta.charAt(i) == '.') {
				if(conta.charAt(i+1) == ' ')
					return result;
				else
					result++;
			} 
		}
		return result;
	}

	/**
	 * Valida Natureza da Conta Referencial de acordo com o Grupo da Conta 
	 * informado no Plano de Conta. Manual da ECF.
	 *
	 * @param contaVO
	 * @throws Exception
	 */
	private void validaNaturezaContaReferencialPeloGrupoConta(DynamicVO contaVO) throws Exception {
		// Runs when the group changes. Any referential account mapped to this account (TCBCTR)
		// whose nature in TCBPLR differs from the new group blocks the update.
		JdbcWrapper jdbc = null;
		NativeSql sqlPlanoContaReferencial = null;
		ResultSet rsetPlanoContaReferencial = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlPlanoContaReferencial = new NativeSql(jdbc);

			sqlPlanoContaReferencial.appendSql("SELECT 1 ");
			sqlPlanoContaReferencial.appendSql("FROM TCBCTR CTR ");
			sqlPlanoContaReferencial.appendSql("	INNER JOIN TCBPLR PLR ON PLR.TIPO = CTR.TIPO AND PLR.CODCTAREF = CTR.CODCTAREF ");
			sqlPlanoContaReferencial.appendSql("WHERE CTR.CODCTACTB = :CODCTACTB ");
			sqlPlanoContaReferencial.appendSql("	AND PLR.NATUREZA <> :CODGRUPOCTA ");

			sqlPlanoContaReferencial.setNamedParameter("CODCTACTB", contaVO.asBigDecimal("CODCTACTB"));
			sqlPlanoContaReferencial.setNamedParameter("CODGRUPOCTA", contaVO.asString("CODGRUPOCTA"));

			rsetPlanoContaReferencial = sqlPlanoContaReferencial.executeQuery();

			// One row is enough to fail, so the query selects only a constant.
			if (rsetPlanoContaReferencial.next()) {
				throw new Exception("Existem Contas Contábeis Referenciais que possuem Natureza diferente do Grupo de Conta informado. Conforme manual da ECF isso não é possível. Verifique!");
			}
		} finally {
			// Resources are released in the finally block so they are freed when the check throws
			// as well as when it passes.
			NativeSql.releaseResources(sqlPlanoContaReferencial);
			JdbcUtils.closeResultSet(rsetPlanoContaReferencial);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
