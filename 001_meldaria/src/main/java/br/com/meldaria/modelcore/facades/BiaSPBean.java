package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.BiaDashboardEngine;
import br.com.meldaria.modelcore.labs.bia.engines.gerenteonline.BiaGerenteOnlineEngine;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class BiaSPBean extends BaseSPBean implements SessionBean {
  private static final long serialVersionUID = 1L;
  private Map<String, BiaDashboardEngine> dashboardEngines;

  public void removeQuestion(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle handle = null;

    try {
      JsonObject object = Json2XMLParser.elementToJson(ctx.getRequestBody());

      if ((!object.has(ArquivoUpload.decrypt(""))) || (!object.get(AgentResultSetProxy.decodeString("")).isJsonObject()) || (!object.get(ArquivoUpload.decrypt("")).getAsJsonObject().has(AgentResultSetProxy.decodeString("")))) {
        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new IllegalArgumentException(ArquivoUpload.decrypt("") + ctx.getServiceName()));
      }

      String id = object.get(ArquivoUpload.decrypt("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString();

      handle = JapeSession.open();

      JapeFactory.dao(ArquivoUpload.decrypt("")).deleteByCriteria(AgentResultSetProxy.decodeString(""), new Object[]{new BigDecimal(id)});
      JapeFactory.dao(ArquivoUpload.decrypt("")).delete(new Object[]{new BigDecimal(id)});
      BiaDashboardEngine.refreshKnowledge();

      JsonObject response = new JsonObject();

      response.addProperty(AgentResultSetProxy.decodeString(""), id);
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), response));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(handle);
    }
  }

  public void getAvailableQuestions(ServiceContext ctx) throws MGEModelException {
    try {
      JsonObject object = new JsonObject();
      JsonArray array = new JsonArray();

      array.addAll(new BiaDashboardEngine().getAvailableQuestions(ctx));
      array.addAll(new BiaGerenteOnlineEngine().getAvailableQuestions(ctx));
      object.add(AgentResultSetProxy.decodeString(""), array);
      ctx.setJsonResponse(null);
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), object));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getResponseForQuestion(ServiceContext ctx) throws MGEModelException {
    try {
      if (dashboardEngines == null) {
        dashboardEngines = new HashMap<>();
      }

      JsonObject request = Json2XMLParser.elementToJson(ctx.getRequestBody());
      String question = "";

      if (request.has(AgentResultSetProxy.decodeString("")) && request.get(ArquivoUpload.decrypt("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(ArquivoUpload.decrypt(""))) {
        question = request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(ArquivoUpload.decrypt("")).getAsString();
      }

      JsonObject response = new JsonObject();
      JsonObject answer = new JsonObject();
      JsonObject answerContent = new JsonObject();
      JsonObject choiceNode = new JsonObject();
      JsonObject dataNode = new JsonObject();
      JsonObject microphoneNode = new JsonObject();
      JsonObject updatedNode = new JsonObject();

      choiceNode.addProperty(AgentResultSetProxy.decodeString(""), ArquivoUpload.decrypt(""));
      dataNode.addProperty(AgentResultSetProxy.decodeString(""), ArquivoUpload.decrypt(""));
      response.add(AgentResultSetProxy.decodeString(""), answer);
      response.add(ArquivoUpload.decrypt(""), answerContent);
      response.add(AgentResultSetProxy.decodeString(""), choiceNode);
      response.add(ArquivoUpload.decrypt(""), dataNode);
      response.add(AgentResultSetProxy.decodeString(""), microphoneNode);
      response.add(ArquivoUpload.decrypt(""), updatedNode);

      BiaDashboardEngine engine = null;

      if (request.has(AgentResultSetProxy.decodeString("")) && request.get(ArquivoUpload.decrypt("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(ArquivoUpload.decrypt(""))) {
        String key = request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(ArquivoUpload.decrypt("")).getAsString();
        boolean matches = true;

        if (request.has(AgentResultSetProxy.decodeString("")) && request.get(ArquivoUpload.decrypt("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(ArquivoUpload.decrypt(""))) {
          matches = AgentResultSetProxy.decodeString("").equals(request.get(ArquivoUpload.decrypt("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString());
        }

        // Reuse the cached engine for this key when allowed; otherwise release it and start a new one
        if (dashboardEngines.containsKey(key) && matches) {
          engine = dashboardEngines.get(key);
        } else {
          if (dashboardEngines.containsKey(key)) {
            dashboardEngines.get(key).clearReference();
          }

          dashboardEngines.put(key, engine = new BiaDashboardEngine());
        }

        engine.setContext(ctx);

        String responseForQuestion;

        if ((responseForQuestion = engine.getResponseForQuestion(question)) != null) {
          answer.addProperty(ArquivoUpload.decrypt(""), responseForQuestion);
          answerContent.addProperty(AgentResultSetProxy.decodeString(""), responseForQuestion);
          microphoneNode.addProperty(ArquivoUpload.decrypt(""), engine.isMicrophoneOn() ? AgentResultSetProxy.decodeString("") : ArquivoUpload.decrypt(""));
          updatedNode.addProperty(AgentResultSetProxy.decodeString(""), engine.isQuestionsUpdated() ? ArquivoUpload.decrypt("") : AgentResultSetProxy.decodeString(""));

          if (engine.getChoice() != null) {
            choiceNode.addProperty(ArquivoUpload.decrypt(""), engine.getChoice().toJson());
          }

          if (engine.getData() != null) {
            dataNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getData().toJson());
          }

          ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), response));

          return;
        }
      }

      if (new BiaGerenteOnlineEngine().getResponseForQuestion(ctx)) {
        if (engine != null) {
          engine.resetErrors();
        }

        return;
      }

      if (engine == null || BiaDashboardEngine.getInformationArray().size() <= 0) {
        answer.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
        answerContent.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
        microphoneNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
        updatedNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), response));

        return;
      }

      Information informationNotLearned;

      if ((informationNotLearned = engine.getInformationNotLearned(question)) != null) {
        informationNotLearned.setQuestion(question);
        engine.setInformationLearnPerform(informationNotLearned);

        String confirmation;

        engine.setConfirmationChoice(confirmation = AgentResultSetProxy.decodeString("") + informationNotLearned.getName() + ArquivoUpload.decrypt(""));
        answer.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        answerContent.addProperty(ArquivoUpload.decrypt(""), confirmation);
        microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), ArquivoUpload.decrypt(""));
        updatedNode.addProperty(AgentResultSetProxy.decodeString(""), ArquivoUpload.decrypt(""));

        if (engine.getChoice() != null) {
          choiceNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getChoice().toJson());
        }

        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), response));

        return;
      }

      engine.incrementErrors();

      if (engine.isLastError()) {
        engine.setProcessBeginLearning(question);

        String confirmation;

        engine.setConfirmationChoice(confirmation = AgentResultSetProxy.decodeString(""));
        answer.addProperty(ArquivoUpload.decrypt(""), confirmation);
        answerContent.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        microphoneNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
        updatedNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));

        if (engine.getChoice() != null) {
          choiceNode.addProperty(ArquivoUpload.decrypt(""), engine.getChoice().toJson());
        }

        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

        return;
      }

      answer.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
      answerContent.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
      microphoneNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
      updatedNode.addProperty(ArquivoUpload.decrypt(""), AgentResultSetProxy.decodeString(""));
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(ArquivoUpload.decrypt(""), response));

    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }
}
