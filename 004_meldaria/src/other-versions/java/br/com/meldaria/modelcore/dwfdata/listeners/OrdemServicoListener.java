/*
 * Validates service-order header records and fills in some of their fields before insert and
 * update. Both hooks return at once when the session flag mgeos.substituir.vendedor is true, which
 * skips every later check. Insert requires DHCHAMADA, then branches on TIPO. "P" orders are
 * assigned to the logged-in user and checked against the prospect's seller. Other orders check the
 * cost-center parameter and the licence of the company behind a linked contract or note. After the
 * branch, SITUACAO gets a default and DESCRICAO is cleaned. Update forbids changing DHCHAMADA,
 * guards edits to closed orders, and re-checks only the fields being modified, using two private
 * helpers. Failures are registered through SKError and thrown.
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
    public OrdemServicoListener() {
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        // This runs before the seller-substitution shortcut, so it applies even when the other
        // checks are skipped.
        RegistroBaseHelper.validaRegistroCarencia();
        DynamicVO voOS = (DynamicVO)event.getVo();
        boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
        if (substituicaoVendedor) {
            return;
        } else {
            if (voOS.getProperty("DHCHAMADA") == null) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05256", new IllegalArgumentException("Data e hora da chamada devem ser informadas"));
            }

            // "P" marks an order tied to a prospect (CODPAP) rather than to a partner.
            if ("P".equals(voOS.getProperty("TIPO"))) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                BigDecimal codVend = (BigDecimal)voOS.getProperty("CODVEND");
                BigDecimal codPap = (BigDecimal)voOS.getProperty("CODPAP");
                BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
                // The logged-in user becomes both the responsible user and the attendant,
                // overwriting any values sent.
                voOS.setProperty("CODUSURESP", codUsuLogado);
                voOS.setProperty("CODATEND", codUsuLogado);
                DynamicVO prospectVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", codPap);
                if (prospectVO.getProperty("CODVEND") == null) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05258", new IllegalArgumentException("Este Prospect não está ligado à um vendedor."));
                }

                // BigDecimal.equals also compares scale, so a seller code of 1 against 1.0 counts
                // as different and is rejected.
                if (!prospectVO.getProperty("CODVEND").equals(codVend)) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05259", new IllegalArgumentException("Gerente de contas tem que ser o mesmo do Prospect"));
                }

                // CODPARC is forced to zero for prospect orders. At insert, only this branch
                // checks the attendance origin.
                voOS.setProperty("CODPARC", BigDecimalUtil.ZERO_VALUE);
                this.verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
            } else {
                boolean obrigaCodCenCus = (Boolean)MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");
                // asBigDecimalOrZero turns a null CODCENCUS into 0, so a missing cost center fails
                // when the parameter is on.
                if (obrigaCodCenCus && voOS.asBigDecimalOrZero("CODCENCUS").intValue() == 0) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05257", new IllegalArgumentException("Informe o centro de resultado."));
                }

                ResultSet rs;
                // NUMCONTRATO takes precedence over NUNOTA. If both are set, only the contract's
                // company is validated. intValue truncates, so 0.5 counts as absent.
                if (voOS.asBigDecimalOrZero("NUMCONTRATO").intValue() > 0) {
                    NativeSql sql = new NativeSql(event.getJdbcWrapper());
                    sql.appendSql("SELECT CODEMP FROM TCSCON WHERE NUMCONTRATO = ? ");
                    sql.addParameter(voOS.asBigDecimal("NUMCONTRATO"));
                    rs = sql.executeQuery();
                    // Only the first row is used. If no row is found, the licence check is
                    // skipped.
                    if (rs.next()) {
                        ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
                    }

                    rs.close();
                } else if (voOS.asBigDecimalOrZero("NUNOTA").intValue() > 0) {
                    NativeSql sql = new NativeSql(event.getJdbcWrapper());
                    sql.appendSql("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ? ");
                    sql.addParameter(voOS.asBigDecimal("NUNOTA"));
                    rs = sql.executeQuery();
                    if (rs.next()) {
                        ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), event.getJdbcWrapper());
                    }

                    rs.close();
                }
            }

            // Any status other than "F", including null, becomes "P".
            if (!"F".equals(voOS.getProperty("SITUACAO"))) {
                voOS.setProperty("SITUACAO", "P");
            }

            // Cleaning applies to both TIPO branches.
            voOS.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(voOS.asString("DESCRICAO")));
        }
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields mf = event.getModifingFields();
        DynamicVO cabecalhoVO = (DynamicVO)event.getVo();
        boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
        if (substituicaoVendedor) {
            return;
        } else {
            // Any attempt to modify DHCHAMADA fails, whatever the new value.
            if (mf.isModifing("DHCHAMADA")) {
                throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E05260", new PersistenceException("Data da chamada não pode ser alterada!"));
            }

            Boolean apontamento = (Boolean)JapeSession.getProperty("os.apontamento");
            // The closed-order guard is skipped when SITUACAO itself is changing or when the
            // os.apontamento flag is true.
            if (!event.getModifingFields().isModifing("SITUACAO") && (apontamento == null || !apontamento)) {
                boolean podeAlterarOsFechadaSLA = (Boolean)JapeSessionContext.getProperty("permitir.alterar.os.fechada.sla", Boolean.FALSE);
                boolean ignorarValidacaoAlteracaoOSFechada = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", false);
                // Either override disables the closed-order check against the previous values.
                if (!podeAlterarOsFechadaSLA && !ignorarValidacaoAlteracaoOSFechada) {
                    ValidadorOSItem.validaAlteracaoOSFechada((DynamicVO)event.getOldVO());
                }
            }

            if (mf.isModifing("CODOAT")) {
                DynamicVO voOS = (DynamicVO)event.getVo();
                this.verificaSeOrigemAnalitico(voOS.asBigDecimal("CODOAT"));
            }

            Object property = JapeSession.getProperty("br.com.meldaria.PainelCamposAdicionais", "false");
            // parseBoolean is true only for "true" in any case, so the default "false" leaves this
            // check off.
            boolean validarCamposAdicionais = Boolean.parseBoolean(property.toString());
            if (validarCamposAdicionais) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                BigDecimal codigoResponsavel = cabecalhoVO.asBigDecimal("CODUSURESP");
                BigDecimal codigoUsuarioLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
                boolean usuarioLogadoEhGerente = false;

                try {
                    // A RelacionamentoUsuario row keyed by (logged-in user, "G", responsible user)
                    // is what makes the logged-in user count as manager. FinderException means
                    // there is no such row.
                    dwfFacade.findEntityByPrimaryKeyAsVO("RelacionamentoUsuario", new Object[]{codigoUsuarioLogado, "G", codigoResponsavel});
                    usuarioLogadoEhGerente = true;
                } catch (FinderException e) {
                    usuarioLogadoEhGerente = false;
                }

                // For example, logged-in user 5 editing an order whose responsible user is 5
                // passes without the manager relationship. User 6 would need it.
                if (!usuarioLogadoEhGerente && codigoUsuarioLogado.intValue() != codigoResponsavel.intValue()) {
                    throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E05261", new PersistenceException("Somente o Responsável ou Gerente de Serviços do responsável podem alterar esta Ordem de Serviço"));
                }
            }

            if (mf.isModifing("DESCRICAO")) {
                cabecalhoVO.setProperty("DESCRICAO", StringUtils.removerCaracteresEspeciais(cabecalhoVO.asString("DESCRICAO")));
                // The listener changed DESCRICAO itself, so the modified fields are marked for
                // re-evaluation.
                mf.setReavaliate(true);
            }

            if (mf.isModifing("CODPARCATEND")) {
                DynamicVO voOS = (DynamicVO)event.getVo();
                this.verificaOrcamentoParcAtendido(voOS);
            }

            // Only non-prospect orders re-check the cost center, and only when CODCENCUS is being
            // modified.
            if (!"P".equals(cabecalhoVO.asString("TIPO")) && mf.isModifing("CODCENCUS")) {
                boolean obrigaCodCenCus = (Boolean)MGECoreParameter.getParameter("os.centro.resultado.obrigatorio");
                if (obrigaCodCenCus && cabecalhoVO.asBigDecimalOrZero("CODCENCUS").intValue() == 0) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05262", new IllegalArgumentException("Informe o centro de resultado."));
                }
            }

        }
    }

    /**
     * A null code skips the lookup. Only ANALITICO "N" is rejected, and any other value passes.
     */
    private void verificaSeOrigemAnalitico(BigDecimal codOat) throws Exception {
        if (codOat != null) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO vo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("OrigemAtendimento", codOat);
            if ("N".equals(vo.asString("ANALITICO"))) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05263", new IllegalArgumentException("A Origem de Atendimento deve ser Analítico."));
            }
        }

    }

    /**
     * With the parameter on, any CabecalhoNota with this NUMOS blocks the partner change. The
     * message names the partner of the first note returned.
     */
    private void verificaOrcamentoParcAtendido(DynamicVO ordemServicoVO) throws Exception {
        boolean paramUsaParceiroAtendido = (Boolean)MGECoreParameter.getParameter("os.usa.parceiro.atendido");
        if (paramUsaParceiroAtendido) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMOS = ?", new Object[]{ordemServicoVO.asBigDecimal("NUMOS")});
            finder.setMaxResults(-1);
            Collection<?> notasVO = entityFacade.findByDynamicFinderAsVO(finder);
            if (!notasVO.isEmpty()) {
                DynamicVO cabVO = (DynamicVO)notasVO.iterator().next();
                String parceiro = cabVO.asBigDecimal("CODPARC") + " - " + cabVO.asString("Parceiro.NOMEPARC");
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05264", new Exception("OS possui orçamento lançado para o parceiro atendido: " + parceiro + ".\n Portanto parceiro não pode ser alterado!"));
            }
        }

    }
}
