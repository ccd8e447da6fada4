/*
 * Validates and normalizes service order headers before they are written; both hooks return at
 * once, skipping every check, when the session property mgeos.substituir.vendedor is true. On
 * insert, orders of TIPO P must match their prospect's seller and take the logged user as
 * responsible and attendant. Other types check the cost-center parameter and the license of the
 * company behind a contract or note. All inserts then default SITUACAO and strip special
 * characters from DESCRICAO. On update it forbids changing DHCHAMADA and guards closed orders, the
 * origin, the responsible user, the attended partner and the cost center.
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
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidadorOSItem;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class OrdemServicoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO voOS = (DynamicVO) event.getVo();

		boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
		if (substituicaoVendedor)
			return;

		// Checked before the TIPO branch, so every insert that is not skipped needs a call date.
		if (voOS.getProperty("DHCHAMADA") == null) {
			throw new IllegalArgumentException("Data e hora da chamada devem ser informadas");
		}

		// For TIPO P the partner comes from CODPAP in ParceiroProspect rather than from CODPARC,
		// which is set to zero below.
		if ("P".equals(voOS.getProperty("TIPO"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codVend = (BigDecimal) voOS.getProperty("CODVEND");
			BigDecimal codPap = (BigDecimal) voOS.getProperty("CODPAP");
			
			// The logged user from the session context becomes both CODUSURESP and CODATEND,
			// overwriting any values sent in.
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			voOS.setProperty("CODUSURESP", codUsuLogado);
			voOS.setProperty("CODATEND", codUsuLogado);

			DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", codPap);

			// The prospect must have a seller, and that seller must equal the order's CODVEND.
			if (prospectVO.getProperty("CODVEND") == null) {
				throw new IllegalArgumentException("Este Prospect não está ligado à um vendedor.");
			} else if (!prospectVO.getProperty("CODVEND").equals(codVend)) {
				throw new IllegalArgumentException("Gerente de contas tem que ser o mesmo do Prospect");
			}
			
			voOS.setProperty("CODPARC", BigDecimalUtil.ZERO_VALUE);

			verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
		}else{
			
			// The parameter is unboxed directly, so it must resolve to a non-null Boolean; a
			// missing or zero CODCENCUS counts as not informed.
			boolean obrigaCodCenCus = (Boolean) MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");
			if(obrigaCodCenCus && voOS.asBigDecimalOrZero("CODCENCUS").intValue() == 0){
				throw new IllegalArgumentException("Informe o centro de resultado.");
			}
			
			// The contract takes precedence, so NUNOTA is consulted only when NUMCONTRATO is zero
			// or absent. Either way, the company code found is passed to validaLicencaEmpresa on
			// the event's own connection, and no matching row means no license check.
			if(voOS.asBigDecimalOrZero("NUMCONTRATO").intValue() > 0){
				NativeSql sql = new NativeSql(event.getJdbcWrapper());
				sql.appendSql("SELECT CODEMP FROM TCSCON WHERE NUMCONTRATO = ? ");
				sql.addParameter(voOS.asBigDecimal("NUMCONTRATO"));

				ResultSet rs = sql.executeQuery();
				
				if(rs.next()){
					ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
				}
				rs.close();
			}else if(voOS.asBigDecimalOrZero("NUNOTA").intValue() > 0){
				NativeSql sql = new NativeSql(event.getJdbcWrapper());
				sql.appendSql("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ? ");
				sql.addParameter(voOS.asBigDecimal("NUNOTA"));

				ResultSet rs = sql.executeQuery();
				
				if(rs.next()){
					ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
				}
				rs.close();
			}
		}

		// Any SITUACAO other than F, including null, becomes P.
		if (!"F".equals(voOS.getProperty("SITUACAO"))) {
			voOS.setProperty("SITUACAO", "P");
		}
		
		//remove caracteres especiais do campo descricao
		voOS.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(voOS.asString("DESCRICAO")));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields mf = event.getModifingFields();
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();

		boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
		if (substituicaoVendedor)
			return;

		// Any change to DHCHAMADA is rejected, so the call date stays fixed after insert.
		if (mf.isModifing("DHCHAMADA")) {
			throw new PersistenceException("Data da chamada não pode ser alterada!");
		}

		Boolean apontamento = (Boolean) JapeSession.getProperty("os.apontamento");

		// The closed-order check runs against the old VO only when SITUACAO itself is not changing
		// and the session is not in apontamento mode. The SLA context property and the ignore flag
		// can each switch it off.
		if (!event.getModifingFields().isModifing("SITUACAO") && (apontamento == null || !apontamento)) {

			boolean podeAlterarOsFechadaSLA = (Boolean) JapeSessionContext.getProperty("permitir.alterar.os.fechada.sla", Boolean.FALSE);

			boolean ignorarValidacaoAlteracaoOSFechada = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", false);

			if (!podeAlterarOsFechadaSLA && !ignorarValidacaoAlteracaoOSFechada) {
				ValidadorOSItem.validaAlteracaoOSFechada((DynamicVO) event.getOldVO());

			}
		}
		
		// The origin is checked again only when CODOAT changes; a null CODOAT is accepted by
		// verificaSeOrigemAnalitico.
		if (mf.isModifing("CODOAT")) {
			DynamicVO voOS = (DynamicVO) event.getVo();

			verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
		}

		// The property is read with a "false" default and parsed from its string form, so either a
		// Boolean true or the string "true" enables the check.
		Object property = JapeSession.getProperty("br.com.meldaria.PainelCamposAdicionais", "false");
		boolean validarCamposAdicionais = Boolean.parseBoolean(property.toString());

		if (validarCamposAdicionais) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codigoResponsavel = cabecalhoVO.asBigDecimal("CODUSURESP");
			BigDecimal codigoUsuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			boolean usuarioLogadoEhGerente = false;

			// A RelacionamentoUsuario row keyed by the logged user, G and the responsible user
			// marks the logged user as manager; a FinderException just leaves the flag false.
			try {
				dwfFacade.findEntityByPrimaryKeyAsVO("RelacionamentoUsuario", new Object[] { codigoUsuarioLogado, "G", codigoResponsavel });
				usuarioLogadoEhGerente = true;
			} catch (FinderException e) {
				// Não faz nada.
			}

			// Codes are compared as int values, so codes that differ only in scale count as equal;
			// only the responsible user or that user's manager may proceed.
			if (!usuarioLogadoEhGerente && codigoUsuarioLogado.intValue() != codigoResponsavel.intValue()) {
				throw new PersistenceException("Somente o Responsável ou Gerente de Serviços do responsável podem alterar esta Ordem de Serviço");
			}
		}
		
		if (mf.isModifing("DESCRICAO")) {
			//remove caracteres especiais
			cabecalhoVO.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(cabecalhoVO.asString("DESCRICAO")));
			// Flags the modifying fields for reevaluation because DESCRICAO was rewritten inside
			// this listener.
			mf.setReavaliate(true);
		}
		
		//impede a troca do parceiro atendido quando a OS já possui orçamento lançado
		if (mf.isModifing("CODPARCATEND")) {
			DynamicVO voOS = (DynamicVO) event.getVo();
			verificaOrcamentoParcAtendido(voOS);
		}
		
		//Obrigar centro de resultado
		if(!"P".equals(cabecalhoVO.asString("TIPO"))){
			// Unlike insert, the cost center is checked only for non-P orders whose CODCENCUS is
			// being changed.
			if (mf.isModifing("CODCENCUS")) {
				boolean obrigaCodCenCus = (Boolean) MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");
				if (obrigaCodCenCus && cabecalhoVO.asBigDecimalOrZero("CODCENCUS").intValue() == 0) {
					throw new IllegalArgumentException("Informe o centro de resultado.");
				}
			}
		}
	}

	/**
	 * Throws only when ANALITICO is exactly N; any other value, including null, passes.
	 */
	private void verificaSeOrigemAnalitico(BigDecimal codOat) throws Exception {
		if (codOat != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("OrigemAtendimento", codOat);

			if ("N".equals(vo.asString("ANALITICO"))) {
				throw new IllegalArgumentException("A Origem de Atendimento deve ser Analítico.");
			}
		}
	}

	private void verificaOrcamentoParcAtendido(DynamicVO ordemServicoVO) throws Exception {
		
		boolean paramUsaParceiroAtendido = (Boolean) MGECoreParameter.getParameter("os.usa.parceiro.atendido");
		
		//se não usa o parceiro atendido nao faz nada
		if(!paramUsaParceiroAtendido) return;
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMOS = ?", new Object[] {ordemServicoVO.asBigDecimal("NUMOS")});
		finder.setMaxResults(-1);

		Collection<?> notasVO = entityFacade.findByDynamicFinderAsVO(finder);

		// Any note linked to this order by NUMOS blocks the change; the first note returned
		// supplies CODPARC and the partner name for the message.
		if (!notasVO.isEmpty()) {
			DynamicVO cabVO = (DynamicVO) notasVO.iterator().next();
			String parceiro = cabVO.asBigDecimal("CODPARC") + " - " + cabVO.asString("Parceiro.NOMEPARC");
			throw new Exception("OS possui orçamento lançado para o parceiro atendido: " + parceiro + ".\n Portanto parceiro não pode ser alterado!");
		}
	}
	

}
