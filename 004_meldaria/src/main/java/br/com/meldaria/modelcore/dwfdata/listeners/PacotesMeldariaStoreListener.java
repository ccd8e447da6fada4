/*
 * Validates a package record before it is inserted or updated, and keeps a personalization entry
 * in step with it. Each hook first runs the helper's check, then field checks that throw
 * registered errors, so the first failing check stops the change. When the helper accepts the
 * entity name and a logged-in non-SUP user is present, the package key and NOMEPAC go to the
 * helper: insert creates the personalization entry and update changes it. A user with neither an
 * account ID nor a partner context gets a login error. Delete runs only the helper check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.framework.exception.AddonSolutionTypeOnlyViaDevportalException;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectPKEnum;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Objects;

public class PacotesMeldariaStoreListener extends PersistenceEventAdapter {
  private static final String TIPOPAC = "TIPOPAC";
  private static final String messageException = "É necessário selecionar um tipo para o pacote";
  private static final String INDETERMINADO_TIPO = "IN";
  private static final Integer VALOR_LIMIT_PACOITE = Integer.valueOf(99999999);

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    // This runs before any field check, so a failure here stops the update before the record is
    // read.
    PersonalizationManagementHelper.checkisIsSupAndCheckParam();

    DynamicVO vo = (DynamicVO) event.getVo();
    // Only updates check TIPOPAC. The checks run in the order type, image, price, tax ID.
    this.isTipoPac(vo);
    this.validaImagem(vo);
    this.validateValorPacote(vo);
    this.validaCnpjCpf(vo);

    // Whether personalization is synced depends on the helper's answer for this entity name.
    if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
      try {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        // With no current authentication, or with a SUP user, nothing is synced and no error is
        // raised.
        if (Objects.nonNull(authInfo)) {
          if (!authInfo.isSUP()) {
            if (PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
                || PersonalizationManagementHelper.userCodParCtx(authInfo) != null) {
              PersonalizationManagementHelper.updatePersonalization(
                  vo.asBigDecimal(PersonalizationObjectPKEnum.EMPACOTADOR.getDescription()).toString(), vo.asString("NOMEPAC"),
                  PersonalizationObjectTypeEnum.EMPACOTADOR.getDescription());
            } else {
              // The catch below matches this message's login-ID text and replaces the error with
              // the helper's exception.
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07258", new Exception("É necessário logar com meldaria ID"));

            }
          }
        }
      } catch (Exception e) {
        // Every exception in this block is swallowed except one whose message contains "meldaria
        // ID", which is replaced by the helper's generated exception.
        if(e.getMessage().contains("meldaria ID"))
          PersonalizationManagementHelper.generateException();
      }
    }


  }

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {

    PersonalizationManagementHelper.checkisIsSupAndCheckParam();

    DynamicVO vo = (DynamicVO) event.getVo();
    this.validaImagem(vo);
    this.validateValorPacote(vo);
    this.validaCnpjCpf(vo);

    if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
      try {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        if (Objects.nonNull(authInfo)) {
          if (!authInfo.isSUP()) {
            if (PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
                || PersonalizationManagementHelper.userCodParCtx(authInfo) != null) {
              // Unlike update, creation also stores the current time from TimeUtils.getNow().
              PersonalizationManagementHelper.createPersonalization(
                      vo.asBigDecimal(PersonalizationObjectPKEnum.EMPACOTADOR.getDescription()).toString(),
                      vo.asString("NOMEPAC"),
                      PersonalizationObjectTypeEnum.EMPACOTADOR.getDescription(),
                      TimeUtils.getNow());
            } else {
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07259", new Exception("É necessário logar com meldaria ID"));
            }
          }
        }
      } catch (Exception e) {
        // As in beforeUpdate, only the login error is raised again, through the helper. Any other
        // exception from the sync is dropped and the insert goes on.
        if(e.getMessage().contains("meldaria ID"))
          PersonalizationManagementHelper.generateException();
      }
    }

  }

  /**
   * An empty value or "IN" gets the selection message. "X" in any case, for example "x", raises
   * the dev-portal-only exception. Any other value passes, and "in" in lower case also passes
   * because that comparison is case-sensitive.
   */
  private void isTipoPac(DynamicVO vo) throws Exception {
    String tipoPac = vo.asString(PacotesMeldariaStoreListener.TIPOPAC);
    if (tipoPac.isEmpty()) {
      this.exception("É necessário selecionar um tipo para o pacote");
    } else if (tipoPac.equals("IN")) {
      this.exception("É necessário selecionar um tipo para o pacote");
    } else if ("X".equalsIgnoreCase(tipoPac)) {
      throw (AddonSolutionTypeOnlyViaDevportalException) SKError.registry(TSLevel.ERROR, "CORE_E07990", new AddonSolutionTypeOnlyViaDevportalException());
    }
  }

  /**
   * Never returns normally: it registers the message under CORE_E04027 and throws it, so each
   * caller stops at the call.
   */
  private Exception exception(String message) throws Exception {
    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04027", new Exception(message));
  }

  /**
   * The price is checked only when GRATIS is "N". For example, VLRPACOTE 0 is rejected and
   * 100000000 exceeds the limit. 99999999 exactly passes, because only values greater than the
   * limit fail.
   */
  private void validateValorPacote(DynamicVO vo) throws Exception {
    if (vo.asString("GRATIS").equals("N") && vo.asBigDecimal("VLRPACOTE") == null) {
      this.exception(
              "O campo \"Valor da instalação (R$)\" é obrigatório quando o pacote não é gratuito.");
    } else if (vo.asString("GRATIS").equals("N") && vo.asBigDecimal("VLRPACOTE") != null) {
      if (vo.asBigDecimal("VLRPACOTE").compareTo(BigDecimal.ZERO) <= 0) {
        this.exception(
                "No campo preço é necessário informar um valor maior que ZERO para caso o pacote não seja gratuito.");
      } else if (vo.asBigDecimal("VLRPACOTE")
              .compareTo(new BigDecimal(PacotesMeldariaStoreListener.VALOR_LIMIT_PACOITE)) > 0) {
        this.exception(
                "O preço máximo permitido para um pacote é  R$ 99999999,00.");
      }
    }
  }

  /**
   * For exclusive packages ("S"), a null or empty CGC_CPF is rejected. A value made only of spaces
   * passes.
   */
  private void validaCnpjCpf(DynamicVO vo) throws Exception {
    if (vo.asString("EXCLUSIVA").equals("S")
            && (vo.asString("CGC_CPF") == null || "".equals(vo.asString("CGC_CPF")))) {
      this.exception(
              "Para publicar uma solução exclusiva é necessário preencher o campo CNPJ do cliente.");
    }
  }

  /**
   * Deletes get no field validation, only the helper's check.
   */
  public void beforeDelete(PersistenceEvent event) throws Exception {
    PersonalizationManagementHelper.checkisIsSupAndCheckParam();
  }

  /**
   * Only a null blob is rejected. The image contents are not inspected.
   */
  private void validaImagem(DynamicVO vo) throws Exception {
    if (vo.asBlob("IMAGEM") == null) {
      this.exception("Por favor, preencha o campo 'Imagem'.");
    }
  }

}
