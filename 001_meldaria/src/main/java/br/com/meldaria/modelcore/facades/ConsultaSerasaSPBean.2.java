package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import javax.ejb.SessionBean;

/**
 * Service bean whose methods read a JSON request, resolve a partner and update or query it inside
 * one JapeSession and JDBC session, released in the finally blocks.
 */
public class ConsultaSerasaSPBean implements SessionBean {

    /**
     * Sets BLOQUEAR to "S" on the resolved partner and stores the request's motivo as MOTBLOQ.
     * Parameters come from the "params" object of the body.
     */
    public void permitirVendaAPrazo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            // Only digits are kept, so "12.345.678/0001-90" is matched as "12345678000190".
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            String motivo = JsonUtils.getString(params, "motivo");
            // A prospect code outranks codParc and cpfCnpj. A prospect whose CODPARC is empty
            // leaves codParc empty, which ends in CORE_E03512 below.
            if (!BigDecimalUtil.isEmpty(codProspect)) {
                DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[]{codProspect});
                codParc = prospectVO.asBigDecimal("CODPARC");
            } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj}));
                if (!parceiros.isEmpty()) {
                    // Only the first partner with this CGC_CPF is used when several match.
                    DynamicVO parceiroVO = parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }
            }
            if (BigDecimalUtil.isEmpty(codParc)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }
            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc});
            // This check covers a codParc that was sent directly but does not exist.
            if (parceiro == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }
            DynamicVO parceiroVO = (DynamicVO)parceiro.getValueObject();
            parceiroVO.setProperty("BLOQUEAR", "S");
            parceiroVO.setProperty("MOTBLOQ", motivo);

            // The change is written only when the value object is set back on the entity.
            parceiro.setValueObject((EntityVO) parceiroVO);
        } catch (Exception e) {
            // Every failure, including the registered SKError ones, leaves through this call.
            throwsMGEExceptionRollingBack(e);
        } finally {
            // Sessions are closed in reverse order of opening. This still runs when opening failed
            // and the handles are null.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes the new limit on the partner and appends a LimiteCredito history row. Fields come
     * from the body root, not from "params".
     */
    public void atualizarLimiteCredito(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(requestBody, "codProspect");
            String cpfCnpj = JsonUtils.getString(requestBody, "cpfCnpj");
            BigDecimal limiteCredito = JsonUtils.getBigDecimal(requestBody, "limiteCredito");

            DynamicVO parceiroVO = null;

            // codParc, when sent, wins. Prospect and CPF/CNPJ are looked up only without it. Here
            // cpfCnpj is matched exactly as sent, with no digit stripping.
            if (BigDecimalUtil.isEmpty(codParc)) {
                if (!BigDecimalUtil.isEmpty(codProspect)) {
                    DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[]{codProspect});
                    parceiroVO = prospectVO.asDymamicVO("Parceiro");
                    if (parceiroVO == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03514", new Exception("O prospect informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                    Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj}));
                    if (parceiros.isEmpty()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03513", new Exception("O CPF/CNPJ informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }
                    parceiroVO = parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }
                // Reached when neither a prospect code nor a CPF/CNPJ was given.
                if (BigDecimalUtil.isEmpty(codParc)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03515", new Exception("Não foi possível atualizar o limite, o parceiro não cadastrado no sistema."));
                }
            }

            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc});

            parceiroVO = (DynamicVO)parceiro.getValueObject();
            // The partner gets the value as sent. The history row gets it rounded to two places,
            // e.g. 1500.456 becomes 1500.46.
            parceiroVO.setProperty("LIMCRED", limiteCredito);
            parceiro.setValueObject((EntityVO)parceiroVO);

            DynamicVO complementoParcVO = null;
            BigDecimal codCred = BigDecimal.ZERO;
            // A missing or unreadable complement must not abort the update, so any failure here is
            // swallowed.
            try {
                complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", codParc);
                if(complementoParcVO.asBigDecimal("CODCRED") != null) codCred = complementoParcVO.asBigDecimal("CODCRED");
            } catch (Exception ignored) {
                // partner without a complement record keeps CODCRED zero
            }

            DynamicVO limiteCreditoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LimiteCredito");
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            limiteCreditoVO.setProperty("CODPARC", codParc);
            // DTCALC and DTEFETIVACAO each read the clock separately, so they may differ slightly.
            limiteCreditoVO.setProperty("DTCALC", TimeUtils.getNow());
            limiteCreditoVO.setProperty("CODCRED", codCred);
            limiteCreditoVO.setProperty("LIMCREDCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("CODUSU", codUsuLogado);
            limiteCreditoVO.setProperty("DTEFETIVACAO", TimeUtils.getNow());
            limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSAL", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSALCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("OBS", "Limite de crédito alterado pela tela análise de risco");

            dwfEntityFacade.createEntity("LimiteCredito", (EntityVO)limiteCreditoVO);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void verificaConsulta(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            // Uses the same params as permitirVendaAPrazo, with cpfCnpj reduced to digits first.
            BigDecimal nuConsulta = getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

            // The result is returned as the nuConsulta attribute of the response body.
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuConsulta", nuConsulta);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
