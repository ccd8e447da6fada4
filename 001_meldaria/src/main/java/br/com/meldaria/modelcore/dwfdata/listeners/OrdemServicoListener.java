/*
 * Validates and normalizes service-order headers before the persistence layer inserts or updates
 * them. Both hooks first read the session flag "mgeos.substituir.vendedor". When it is true, they
 * return without validating or changing anything. On insert, orders of TIPO "P" are tied to a
 * prospect and its account manager, and any other type goes through the cost-centre rule and a
 * company licence check found through the contract or the note. On update, the call time is
 * frozen, closed orders and additional-panel edits are guarded, changed fields are rechecked
 * through the two private helpers, and both paths strip special characters from DESCRICAO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidadorOSItem;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class OrdemServicoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// This runs before the vendor-substitution flag is read, so it applies even when the rest
		// of the insert validation is skipped.
		RegistroBaseHelper.validaRegistroCarencia();
		DynamicVO voOS = (DynamicVO) event.getVo();
		boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);

		if(substituicaoVendedor) {
			return;
		}
		if (voOS.getProperty("DHCHAMADA") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05256", new IllegalArgumentException("Data e hora da chamada devem ser informadas"));
		}

		if ("P".equals(voOS.getProperty("TIPO"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codVend = (BigDecimal) voOS.getProperty("CODVEND");
			BigDecimal codPap = (BigDecimal) voOS.getProperty("CODPAP");
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			// For prospect orders the logged-in user becomes both the responsible user and the
			// attendant, overwriting whatever the caller set.
			voOS.setProperty("CODUSURESP", codUsuLogado);
			voOS.setProperty("CODATEND", codUsuLogado);
			// The prospect is loaded by CODPAP. Its CODVEND must exist and must match the order's
			// CODVEND.
			DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", codPap);

			if (prospectVO.getProperty("CODVEND") == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05258", new IllegalArgumentException("Este Prospect não está ligado à um vendedor."));
			}

			// BigDecimal.equals compares scale as well as value, so 5 and 5.0 count as different
			// vendors here.
			if (!prospectVO.getProperty("CODVEND").equals(codVend)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05259", new IllegalArgumentException("Gerente de contas tem que ser o mesmo do Prospect"));
			} else {
				// Once the vendor matches, CODPARC is set to zero for prospect orders.
				voOS.setProperty("CODPARC", BigDecimalUtil.ZERO_VALUE);
			}

			verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
		} else {
			// With the parameter on, a missing CODCENCUS and an explicit zero are both rejected,
			// because asBigDecimalOrZero maps null to zero.
			boolean obrigaCodCenCus = (Boolean)MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");

			if ((obrigaCodCenCus) && (voOS.asBigDecimalOrZero("CODCENCUS").intValue() == 0)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05257", new IllegalArgumentException("Informe o centro de resultado."));
			}

			// When NUMCONTRATO is positive, the company comes from the contract, and the note is
			// consulted only when there is no contract. If the query returns no row, no licence
			// check runs.
			if (voOS.asBigDecimalOrZero("NUMCONTRATO").intValue() > 0) {
				NativeSql sql = new NativeSql(event.getJdbcWrapper());
				sql.appendSql("SELECT CODEMP FROM TCSCON WHERE NUMCONTRATO = ? ");
				sql.addParameter(voOS.asBigDecimal("NUMCONTRATO"));

				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
				}

				rs.close();
			} else if (voOS.asBigDecimalOrZero("NUNOTA").intValue() > 0) {
				NativeSql sql = new NativeSql(event.getJdbcWrapper());
				sql.appendSql("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ? ");
				sql.addParameter(voOS.asBigDecimal("NUNOTA"));

				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
				}

				rs.close();
			}
		}

		// Every new order starts as "P" unless it is inserted as "F". Any other incoming SITUACAO
		// is overwritten.
		if (!"F".equals(voOS.getProperty("SITUACAO"))) {
			voOS.setProperty("SITUACAO", "P");
		}

		voOS.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(voOS.asString("DESCRICAO")));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields mf = event.getModifingFields();
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);

		if(substituicaoVendedor) {
			return;
		}

		// DHCHAMADA can only be set on insert. Any change to it is rejected before the other
		// update checks run.
		if (mf.isModifing("DHCHAMADA")) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05260", new PersistenceException("Data da chamada não pode ser alterada!"));
		} else {
			Boolean apontamento = (Boolean) JapeSession.getProperty("os.apontamento");

			// The closed-order check is skipped when the update itself changes SITUACAO, when the
			// session is in appointment mode, or when either session override is true. The check
			// inspects the old values, not the new ones.
			if ((!event.getModifingFields().isModifing("SITUACAO")) && (apontamento == null || !apontamento.booleanValue())) {
				boolean podeAlterarOsFechadaSLA = Boolean.valueOf(((Boolean)JapeSessionContext.getProperty("permitir.alterar.os.fechada.sla", Boolean.valueOf(false))).booleanValue()).booleanValue();
				boolean ignorarValidacaoAlteracaoOSFechada = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", false);
				if (!podeAlterarOsFechadaSLA && !ignorarValidacaoAlteracaoOSFechada) {
					ValidadorOSItem.validaAlteracaoOSFechada((DynamicVO)event.getOldVO());
				}
			}

			if (mf.isModifing("CODOAT")) {
				DynamicVO voOS = (DynamicVO) event.getVo();
				verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
			}

			// The property is read through toString, so a Boolean or a String both work, and only
			// "true" in any case enables the check.
			Object property = JapeSession.getProperty("br.com.meldaria.PainelCamposAdicionais", "false");
			boolean validarCamposAdicionais = Boolean.parseBoolean(property.toString());

			if (validarCamposAdicionais) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				BigDecimal codigoResponsavel = cabecalhoVO.asBigDecimal("CODUSURESP");
				BigDecimal codigoUsuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
				boolean usuarioLogadoEhGerente = false;

				try {
					// A RelacionamentoUsuario row keyed by the logged user, "G" and the
					// responsible user marks the logged user as that user's manager. A
					// FinderException means no such row exists, so the flag stays false.
					dwfFacade.findEntityByPrimaryKeyAsVO("RelacionamentoUsuario", new Object[] { codigoUsuarioLogado, "G", codigoResponsavel });
					usuarioLogadoEhGerente = true;
				} catch (FinderException ignored) {
					// ignore
				}

				// Users are compared by intValue, so 7 and 7.00 are treated as the same user.
				if (!usuarioLogadoEhGerente && codigoUsuarioLogado.intValue() != codigoResponsavel.intValue()) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05261", new PersistenceException("Somente o Responsável ou Gerente de Serviços do responsável podem alterar esta Ordem de Serviço"));
				}
			}

			if (mf.isModifing("DESCRICAO")) {
				cabecalhoVO.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(cabecalhoVO.asString("DESCRICAO")));
				// The listener changed DESCRICAO itself, so the modified fields are flagged for
				// reevaluation.
				mf.setReavaliate(true);
			}

			if (mf.isModifing("CODPARCATEND")) {
				DynamicVO voOS = (DynamicVO) event.getVo();
				verificaOrcamentoParcAtendido(voOS);
			}

			// Unlike on insert, the cost-centre rule is rechecked only when CODCENCUS is being
			// changed and the order is not TIPO "P".
			if (!"P".equals(cabecalhoVO.asString("TIPO")) && mf.isModifing("CODCENCUS")) {
				boolean obrigaCodCenCus = (Boolean) MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");

				if ((obrigaCodCenCus) && (cabecalhoVO.asBigDecimalOrZero("CODCENCUS").intValue() == 0)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05262", new IllegalArgumentException("Informe o centro de resultado."));
				}
			}
		}
	}

	/**
	 * A null code is accepted. Otherwise the origin is loaded by primary key and rejected only
	 * when ANALITICO is exactly "N", so any other value passes.
	 */
	private void verificaSeOrigemAnalitico(BigDecimal codOat) throws Exception {
		if (codOat != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("OrigemAtendimento", codOat);

			if ("N".equals(vo.asString("ANALITICO"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05263", new IllegalArgumentException("A Origem de Atendimento deve ser Analítico."));
			}
		}
	}

	/**
	 * With "os.usa.parceiro.atendido" off, nothing is checked. Otherwise any CabecalhoNota linked
	 * through NUMOS blocks the change of attended partner. The first note found supplies the
	 * partner code and name shown in the error, for example "12 - NAME".
	 */
	private void verificaOrcamentoParcAtendido(DynamicVO ordemServicoVO) throws Exception {
		boolean paramUsaParceiroAtendido = (Boolean)MGECoreParameter.getParameter("os.usa.parceiro.atendido");

		if (!paramUsaParceiroAtendido) {
			return;
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMOS = ?", new Object[] { ordemServicoVO.asBigDecimal("NUMOS") });
		finder.setMaxResults(-1);
		Collection<?> notasVO = entityFacade.findByDynamicFinderAsVO(finder);

		if (!notasVO.isEmpty()) {
			DynamicVO cabVO = (DynamicVO)notasVO.iterator().next();
			String parceiro = cabVO.asBigDecimal("CODPARC") + " - " + cabVO.asString("Parceiro.NOMEPARC");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05264", new Exception("OS possui orçamento lançado para o parceiro atendido: " + parceiro + ".\n Portanto parceiro não pode ser alterado!"));
		}
	}
}
