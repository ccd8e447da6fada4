/*
 * Scheduled action that, for each bank account chosen for EDI boleto sending, processes its
 * boletos and then updates that account's processing record. It runs only when the registration
 * base is production, or when the system property api.bancos.registro.teste.edi is true. It
 * registers a system user in the session context before opening the session.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ProcessaBoletosEDIEnvioMSScheduledAction implements ScheduledAction {
  private final static Logger LOGGER = Logger.getLogger(ProcessaBoletosEDIEnvioMSScheduledAction.class);
  
  @Override
  public void onTime(ScheduledActionContext ctx) {
    Boolean aceitaRegistroEDIBaseTeste = Boolean.parseBoolean(System.getProperty("api.bancos.registro.teste.edi", "false"));
    // TIPO_BASE.valueOf throws if the stored base name matches no constant, and this line sits
    // outside the try.
    if (!ApiBancosHelper.TIPO_BASE.PRODUCAO.getTipoBase().equals(ApiBancosHelper.TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase()) && !aceitaRegistroEDIBaseTeste) {
      return;
    }

    // registra na sessao um usuario de sistema para o processamento
    registrarAuthenticationInfo();
    
    JapeSession.SessionHandle hnd = null;
    
    try {
      hnd = JapeSession.open();
      hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
      hnd.setCanTimeout(false);
      
      List<BigDecimal> contasList = ApiBancosHelper.buscaContasEDIParaEnvioMS();
      
      if (!contasList.isEmpty()) {
        // The catch sits outside the loop, so an exception on one account stops every account
        // after it.
        for (BigDecimal codcta : contasList) {
          // processa contas de forma individual
          if (codcta != null) {
            ApiBancosHelper.processaBoletosEDIEnvioMS(codcta);
            ApiBancosHelper.atualizaRegistroProcessamentoContaEDI(codcta);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("[ApiBancosHelper][onTime] - Erro ao processar contas: ", e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Builds an id from the current time, zero and this object's hash. The id's String hash becomes
   * the int argument of an AuthenticationInfo for user SUP with zero codes. The object is stored
   * under authInfo, and its user id under usuario_logado.
   */
  private void registrarAuthenticationInfo() {
    StringBuilder authID = new StringBuilder();
    authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());
    AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, authID.toString().hashCode());
    JapeSessionContext.putProperty("authInfo", auth);
    JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
  }
}
