/*
 * Fills in and validates sample-registration records before they are saved. On insert, it links
 * the record to a note item when IDIPROC is empty, derives the quantities from the product and
 * sample-type link, checks that a conference implies a collection, and clears user codes whose
 * timestamps are empty. On update, it stamps the current user and status when the collection,
 * conference or protocol timestamps change. It then re-checks the conference rule, and re-links
 * the note item when CODPROD or CONTROLE changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.RegistroAmostrasUtils;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class RegistroAmostrasListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO registroAmostraVO = (DynamicVO) event.getVo();

    // Only records without IDIPROC are tied to a note item, and validaNota fills NUNOTA and
    // SEQUENCIA when they are not already positive.
    if (registroAmostraVO.asBigDecimal("IDIPROC") == null) {
      validaNota(event.getJdbcWrapper(), registroAmostraVO);
    }

    // This must follow validaNota, because the formula evaluation loads the ItemNota by the NUNOTA
    // and SEQUENCIA that validaNota may have just set.
    calculaQuantidades(registroAmostraVO);

    // This runs before the user-code clearing below, so a CODUSUCONFERENCIA sent without
    // DHCONFERENCIA still requires a collector.
    validaConferencia(registroAmostraVO);

    // Each user code is kept only when its matching timestamp is set, so a user without a date is
    // stored as null.
    if (registroAmostraVO.asTimestamp("DHPROTOCOL") == null) {
      registroAmostraVO.setProperty("CODUSUPROTOCOL", null);
    }

    if (registroAmostraVO.asTimestamp("DHCONFERENCIA") == null) {
      registroAmostraVO.setProperty("CODUSUCONFERENCIA", null);
    }

    if (registroAmostraVO.asTimestamp("DHCOLETA") == null) {
      registroAmostraVO.setProperty("CODUSUCOLETA", null);
    }
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO registroAmostraVO = (DynamicVO) event.getVo();

    // Updates refuse a zero QTDVOLAMOSTRA, while inserts leave it to calculaQuantidades or the
    // caller.
    if (registroAmostraVO.asInt("QTDVOLAMOSTRA") == 0) {
      throw new Exception(I18nServerSideBundle.getString("msgNumAmostraMaiorQueZero", RegistroAmostrasListener.class));
    }

    ModifingFields modFields = event.getModifingFields();

    // The current session user is written into the user field of each timestamp that is being set
    // in this update.
    BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();

    // Setting the collection date records the collector and moves STATUS to "C". Clearing the date
    // only clears the collector and leaves STATUS as it was.
    if (modFields.isModifing("DHCOLETA")) {
      if (registroAmostraVO.asTimestamp("DHCOLETA") == null) {
        registroAmostraVO.setProperty("CODUSUCOLETA", null);
      } else {
        registroAmostraVO.setProperty("CODUSUCOLETA", userID);
        registroAmostraVO.setProperty("STATUS", "C");
      }
      // The listener has written properties beyond those the caller changed, so the modified-field
      // set is flagged for reevaluation.
      modFields.setReavaliate(true);
    }

    if (modFields.isModifing("DHCONFERENCIA")) {
      if (registroAmostraVO.asTimestamp("DHCONFERENCIA") == null) {
        registroAmostraVO.setProperty("CODUSUCONFERENCIA", null);
      } else {
        registroAmostraVO.setProperty("CODUSUCONFERENCIA", userID);
      }
      modFields.setReavaliate(true);
    }

    if (modFields.isModifing("DHPROTOCOL")) {
      if (registroAmostraVO.asTimestamp("DHPROTOCOL") == null) {
        registroAmostraVO.setProperty("CODUSUPROTOCOL", null);
      } else {
        // A protocol date is accepted only when STATUS is "A", and then STATUS becomes "T". The
        // collection block runs first, so setting DHCOLETA and DHPROTOCOL in the same update turns
        // STATUS into "C" before this test, and the update fails.
        if (!"A".equals(registroAmostraVO.asString("STATUS"))) {
          throw new PersistenceException(I18nServerSideBundle.getString("msgAmostraDeveEstarAprovada", RegistroAmostrasListener.class));
        }
        registroAmostraVO.setProperty("CODUSUPROTOCOL", userID);
        registroAmostraVO.setProperty("STATUS", "T");
      }
      modFields.setReavaliate(true);
    }
    // This runs after the stamping above, so a collector recorded in this same update satisfies
    // the conference rule.
    validaConferencia(registroAmostraVO);

    // A change to CODPROD or CONTROLE triggers a new lookup, but validaNota keeps the existing
    // link when NUNOTA and SEQUENCIA are already positive.
    if (modFields.isModifingAny("CODPROD,CONTROLE")) {
      validaNota(event.getJdbcWrapper(), registroAmostraVO);
    }
  }

  /**
   * Reads the VinculoAmostrasProduto row for the record's CODPROD and CODTIPAMOSTRA. It always
   * copies QTDPORAMOSTRA into QTDAMOSTRA, and sets QTDVOLAMOSTRA only when DESMEMBRAMENTO is "N",
   * either from the formula or as 1 when the formula is empty.
   */
  private void calculaQuantidades(DynamicVO registroAmostraVO) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO amostraProdVO = null;

    try {
      amostraProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VinculoAmostrasProduto",
              new Object[] { registroAmostraVO.asBigDecimal("CODPROD"), registroAmostraVO.asBigDecimal("CODTIPAMOSTRA") });
    } catch (Exception ignored) {
      // Any failure of the link lookup returns quietly, leaving both quantities as the caller
      // supplied them.
      return;
    }

    if ("N".equals(registroAmostraVO.asString("DESMEMBRAMENTO"))) {
      if (!StringUtils.isEmpty(amostraProdVO.asString("FORMULA"))) {

        // The formula can refer to note items and note headers under the names "Itens" and
        // "Cabecalho", and can use every static and instance function the evaluator offers.
        AvaliadorFormula formula = new AvaliadorFormula();

        EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
        EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        formula.registryType("Itens", itemNotaDAO);
        formula.registryType("Cabecalho", cabNotaDAO);
        formula.registryAllStaticFunctions();
        formula.registryAllInstanceFunctions();

        // Instances are bound only for records without IDIPROC. The item is found by NUNOTA and
        // SEQUENCIA, and its header comes through the CabecalhoNota relation.
        if (registroAmostraVO.asBigDecimal("IDIPROC") == null) {
          DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
                  new Object[] { registroAmostraVO.asBigDecimal("NUNOTA"), registroAmostraVO.asBigDecimal("SEQUENCIA") });
          formula.instantiateType("Itens", itemNotaDAO, itemVO);
          formula.instantiateType("Cabecalho", cabNotaDAO, itemVO.asDymamicVO("CabecalhoNota"));
        }

        Object resultFormula = null;

        try {
          resultFormula = formula.avalia(amostraProdVO.asString("FORMULA"));
        } catch (Exception e) {
          StringBuffer msgBuf = new StringBuffer();
          msgBuf.append("Erro ao compilar a fórmula do Produto ")
                  .append(registroAmostraVO.asBigDecimal("CODPROD"))
                  .append(" Tipo Amostra ")
                  .append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA"))
                  .append(".\n");

          msgBuf.append("Verifique se as variáveis estão nomeadas corretamente e as\n");
          msgBuf.append("funções estão sendo usadas de forma correta.\n");
          msgBuf.append("TEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));
          msgBuf.append("\n\nMensagem do avaliador de fórmulas:\n");
          msgBuf.append(ExceptionNavigator.getLastNotEmptyMessage(e));

          throw new Exception(msgBuf.toString());
        }
        // A null result and a non-numeric result are both rejected, and the formula text is
        // included in the message.
        if (resultFormula == null) {
          StringBuffer msgBuf = new StringBuffer();
          msgBuf.append("Resultado nulo ao avaliar a fórmula do Produto ")
                  .append(registroAmostraVO.asBigDecimal("CODPROD"))
                  .append(" Tipo Amostra ")
                  .append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA"))
                  .append(".");

          msgBuf.append("\nTEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));

          throw new Exception(msgBuf.toString());
        }
        if (!(resultFormula instanceof Number)) {
          StringBuffer msgBuf = new StringBuffer();
          msgBuf.append("A fórmula do Produto ")
                  .append(registroAmostraVO.asBigDecimal("CODPROD"))
                  .append(" Tipo Amostra ")
                  .append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA"))
                  .append(" retornou um valor inválido (não numérico): ")
                  .append(resultFormula.toString());

          msgBuf.append("\nVerifique se os possíveis valores da fórmula são todos numéricos ou variáveis/campos numéricos.");

          msgBuf.append("\nTEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));

          throw new Exception(msgBuf.toString());
        }

        // The number is truncated to an int, so a formula returning 2.7 stores 2 and one returning
        // 0.4 stores 0.
        registroAmostraVO.setProperty("QTDVOLAMOSTRA", BigDecimal.valueOf(((Number) resultFormula).intValue()));
      } else {
        registroAmostraVO.setProperty("QTDVOLAMOSTRA", BigDecimal.ONE);
      }
    }
    // This runs for any DESMEMBRAMENTO value, so records not marked "N" still receive QTDAMOSTRA,
    // while their QTDVOLAMOSTRA stays untouched.
    registroAmostraVO.setProperty("QTDAMOSTRA", amostraProdVO.asBigDecimal("QTDPORAMOSTRA"));
  }

  private void validaConferencia(DynamicVO registroAmostraVO) throws Exception {
    // A conference, meaning a non-zero conference user or a conference date, is only allowed once
    // CODUSUCOLETA is filled.
    if (((registroAmostraVO.asInt("CODUSUCONFERENCIA") != 0) || (registroAmostraVO.asTimestamp("DHCONFERENCIA") != null)) &&
            (registroAmostraVO.asBigDecimal("CODUSUCOLETA") == null)) {
      throw new Exception(I18nServerSideBundle.getString("msgNaoHouveColeta", RegistroAmostrasListener.class));
    }
  }

  private void validaNota(JdbcWrapper jdbc, DynamicVO registroAmostraVO) throws Exception {
    // When both NUNOTA and SEQUENCIA are positive, the existing link is trusted and no query runs.
    if ((registroAmostraVO.asInt("NUNOTA") > 0) && (registroAmostraVO.asInt("SEQUENCIA") > 0)) {
      return;
    }
    ResultSet rsetItensAmostra = RegistroAmostrasUtils.getItensAmostra(jdbc, registroAmostraVO);

    // Only the first row of the query result is used. Having no row means no matching purchase
    // note item, which is an error.
    if (rsetItensAmostra.next()) {
      registroAmostraVO.setProperty("NUNOTA", rsetItensAmostra.getBigDecimal("NUNOTA"));
      registroAmostraVO.setProperty("SEQUENCIA", rsetItensAmostra.getBigDecimal("SEQUENCIA"));
    } else {
      throw new Exception(I18nServerSideBundle.getString("msgNotaCompraNaoLocalizada", RegistroAmostrasListener.class));
    }
  }
}
