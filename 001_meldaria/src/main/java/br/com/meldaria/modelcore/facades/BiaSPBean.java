/*
 * Serves the question-and-answer endpoints: it lists available questions from two engines, deletes
 * a stored question by id, and answers a question with a JSON reply converted to an XML body
 * element. Answering keeps one BiaDashboardEngine per request key in a map held by the bean.
 * Follow-up calls with the same key therefore reach the same engine instance and whatever it
 * recorded earlier, such as through incrementErrors. When the dashboard engine has no answer, the
 * question goes to BiaGerenteOnlineEngine, then to learning prompts, then to a fallback reply.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.BiaDashboardEngine;
import br.com.meldaria.modelcore.labs.bia.engines.gerenteonline.BiaGerenteOnlineEngine;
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
  /**
   * Engines keyed by a string read from the request. The map is created on first use, and an entry
   * is replaced, after clearReference on the old engine, when the request's match flag comes out
   * false.
   */
  private Map<String, BiaDashboardEngine> dashboardEngines;

  /**
   * Reads the question id from a nested object of the JSON request. It rejects the request with an
   * IllegalArgumentException registered through SKError when the outer field is missing, is not an
   * object, or lacks the inner field; the message ends with the service name.
   */
  public void removeQuestion(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle handle = null;

    try {
      JsonObject object = Json2XMLParser.elementToJson(ctx.getRequestBody());

      if ((!object.has(AgentResultSetProxy.decodeString(""))) || (!object.get(AgentResultSetProxy.decodeString("")).isJsonObject()) || (!object.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(AgentResultSetProxy.decodeString("")))) {
        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new IllegalArgumentException(AgentResultSetProxy.decodeString("") + ctx.getServiceName()));
      }

      // The id is kept as text and parsed with new BigDecimal below, so a non-numeric id fails
      // there with NumberFormatException, which the catch passes to MGEModelException.throwMe.
      String id = object.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString();

      // The Jape session is opened only after validation; the finally block closes the handle,
      // which is still null if parsing or validation failed before this line.
      handle = JapeSession.open();

      // Rows found by a criterion on the id are deleted before the row keyed by the id itself, and
      // the static refreshKnowledge runs only after both deletes succeed.
      JapeFactory.dao(AgentResultSetProxy.decodeString("")).deleteByCriteria(AgentResultSetProxy.decodeString(""), new Object[]{new BigDecimal(id)});
      JapeFactory.dao(AgentResultSetProxy.decodeString("")).delete(new Object[]{new BigDecimal(id)});
      BiaDashboardEngine.refreshKnowledge();

      // The reply echoes the deleted id under one property and replaces the body content.
      JsonObject response = new JsonObject();

      response.addProperty(AgentResultSetProxy.decodeString(""), id);
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(handle);
    }
  }

  /**
   * Builds one array holding the dashboard engine's questions followed by the online engine's,
   * each engine created fresh for this call, so the cached dashboardEngines play no part; the
   * array is wrapped in one object and set as the body.
   */
  public void getAvailableQuestions(ServiceContext ctx) throws MGEModelException {
    try {
      JsonObject object = new JsonObject();
      JsonArray array = new JsonArray();

      array.addAll(new BiaDashboardEngine().getAvailableQuestions(ctx));
      array.addAll(new BiaGerenteOnlineEngine().getAvailableQuestions(ctx));
      object.add(AgentResultSetProxy.decodeString(""), array);
      ctx.setJsonResponse(null);
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), object));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  /**
   * Answers one question, trying in order: the keyed dashboard engine, BiaGerenteOnlineEngine, a
   * fallback when there is no engine or no information, an offer to run unlearned information, a
   * learning prompt on the last error, and a generic reply. Each branch that answers writes the
   * whole response and returns.
   */
  public void getResponseForQuestion(ServiceContext ctx) throws MGEModelException {
    try {
      // The field has no initializer, so the map is created on the first call.
      if (dashboardEngines == null) {
        dashboardEngines = new HashMap<>();
      }

      JsonObject request = Json2XMLParser.elementToJson(ctx.getRequestBody());
      // Keeps this initial value when the request lacks the nested question field; the engines are
      // still called with it.
      String question = "";

      if (request.has(AgentResultSetProxy.decodeString("")) && request.get(AgentResultSetProxy.decodeString("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(AgentResultSetProxy.decodeString(""))) {
        question = request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString();
      }

      // The six child nodes are attached to the response now; Gson stores the references, so
      // properties added to them in later branches appear in the response that is written.
      JsonObject response = new JsonObject();
      JsonObject answer = new JsonObject();
      JsonObject answerContent = new JsonObject();
      JsonObject choiceNode = new JsonObject();
      JsonObject dataNode = new JsonObject();
      JsonObject microphoneNode = new JsonObject();
      JsonObject updatedNode = new JsonObject();

      // choiceNode and dataNode start with one preset property each; the other nodes stay empty
      // until a branch fills them.
      choiceNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      dataNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      response.add(AgentResultSetProxy.decodeString(""), answer);
      response.add(AgentResultSetProxy.decodeString(""), answerContent);
      response.add(AgentResultSetProxy.decodeString(""), choiceNode);
      response.add(AgentResultSetProxy.decodeString(""), dataNode);
      response.add(AgentResultSetProxy.decodeString(""), microphoneNode);
      response.add(AgentResultSetProxy.decodeString(""), updatedNode);

      // Stays null when the request carries no engine key, which skips the dashboard answer and
      // leads past the online engine to the fallback.
      BiaDashboardEngine engine = null;

      if (request.has(AgentResultSetProxy.decodeString("")) && request.get(AgentResultSetProxy.decodeString("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(AgentResultSetProxy.decodeString(""))) {
        String key = request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString();
        // Defaults to true, so an absent flag field means reuse; when the field is present, reuse
        // needs it to equal a fixed value.
        boolean matches = true;

        if (request.has(AgentResultSetProxy.decodeString("")) && request.get(AgentResultSetProxy.decodeString("")).isJsonObject() && request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().has(AgentResultSetProxy.decodeString(""))) {
          matches = AgentResultSetProxy.decodeString("").equals(request.get(AgentResultSetProxy.decodeString("")).getAsJsonObject().get(AgentResultSetProxy.decodeString("")).getAsString());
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

        // The context is set on every call, even for a reused engine, because each request brings
        // a new ServiceContext.
        engine.setContext(ctx);

        String responseForQuestion;

        // A non-null answer fills answer and answerContent with the same text and sets the
        // microphone and updated nodes to one of two fixed values from the engine's flags. Choice
        // and data JSON are added only when present.
        if ((responseForQuestion = engine.getResponseForQuestion(question)) != null) {
          answer.addProperty(AgentResultSetProxy.decodeString(""), responseForQuestion);
          answerContent.addProperty(AgentResultSetProxy.decodeString(""), responseForQuestion);
          microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), engine.isMicrophoneOn() ? AgentResultSetProxy.decodeString("") : AgentResultSetProxy.decodeString(""));
          updatedNode.addProperty(AgentResultSetProxy.decodeString(""), engine.isQuestionsUpdated() ? AgentResultSetProxy.decodeString("") : AgentResultSetProxy.decodeString(""));

          if (engine.getChoice() != null) {
            choiceNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getChoice().toJson());
          }

          if (engine.getData() != null) {
            dataNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getData().toJson());
          }

          ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

          return;
        }
      }

      // Reached when there is no engine key or the dashboard engine returned null. If the online
      // engine handles the question, this method writes no body itself, and the dashboard engine,
      // if one was selected, has its errors reset.
      if (new BiaGerenteOnlineEngine().getResponseForQuestion(ctx)) {
        if (engine != null) {
          engine.resetErrors();
        }

        return;
      }

      // With no engine or an empty information array, the fixed fallback is written; this check
      // also guarantees engine is non-null for the calls below.
      if (engine == null || BiaDashboardEngine.getInformationArray().size() <= 0) {
        answer.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        answerContent.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        updatedNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

        return;
      }

      Information informationNotLearned;

      // When the engine finds unlearned information for the question, the question is stored on it
      // and it becomes the pending item. The reply asks for confirmation with the information name
      // between two fixed texts, and the same text becomes the engine's confirmation choice.
      if ((informationNotLearned = engine.getInformationNotLearned(question)) != null) {
        informationNotLearned.setQuestion(question);
        engine.setInformationLearnPerform(informationNotLearned);

        String confirmation;

        engine.setConfirmationChoice(confirmation = AgentResultSetProxy.decodeString("") + informationNotLearned.getName() + AgentResultSetProxy.decodeString(""));
        answer.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        answerContent.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        updatedNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));

        if (engine.getChoice() != null) {
          choiceNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getChoice().toJson());
        }

        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

        return;
      }

      // Otherwise the miss is counted, and isLastError decides whether this miss starts learning
      // for the question or gets the generic reply.
      engine.incrementErrors();

      if (engine.isLastError()) {
        engine.setProcessBeginLearning(question);

        String confirmation;

        engine.setConfirmationChoice(confirmation = AgentResultSetProxy.decodeString(""));
        answer.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        answerContent.addProperty(AgentResultSetProxy.decodeString(""), confirmation);
        microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
        updatedNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));

        if (engine.getChoice() != null) {
          choiceNode.addProperty(AgentResultSetProxy.decodeString(""), engine.getChoice().toJson());
        }

        ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

        return;
      }

      // Reply for a counted miss that is not the last error; the engine keeps its count for the
      // next call with the same key.
      answer.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      answerContent.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      microphoneNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      updatedNode.addProperty(AgentResultSetProxy.decodeString(""), AgentResultSetProxy.decodeString(""));
      ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement(AgentResultSetProxy.decodeString(""), response));

    } catch (Exception e) {
      // Every failure, including one while converting the request body, is passed to
      // MGEModelException.throwMe.
      MGEModelException.throwMe(e);
    }
  }
}
