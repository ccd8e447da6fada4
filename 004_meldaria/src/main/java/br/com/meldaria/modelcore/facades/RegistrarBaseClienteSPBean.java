/*
 * Bridges JSON service requests to the homologation portal over HTTP. registraBase posts one Base
 * built from the request. listaBases sends optional filters as query parameters and then adds to
 * each returned item the partner name that addNomeParc reads locally. Both methods answer through
 * ctx and set status 500 with a JSON message or error detail when the portal call fails.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.conn.PortalHomologacaoConnectionStream;
import br.com.meldaria.modelcore.conn.PortalHomologacaoResponse;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;

public class RegistrarBaseClienteSPBean extends BaseSPBean implements SessionBean
{
  private static final long serialVersionUID = 1L;

  public void registraBase(ServiceContext ctx) throws MGEModelException
  {
    JsonObject requestBody = ctx.getJsonRequestBody();

    // idBase and tipobase are required; a missing field, or a tipobase that is not the exact name
    // of a TIPO_BASE constant, throws here before the try, so it never becomes the 500 response.
    Long idBase = requestBody.get("idBase").getAsLong();
    String tipobase = requestBody.get("tipobase").getAsString();

    Base base = new Base();
    base.setId(idBase);
    base.setTipoBase(Base.TIPO_BASE.valueOf(tipobase));

    JsonObject resp = new JsonObject();
    try
    {
      // Posts base as the body to /bases/registroadm in UTF-8; a non-OK response and any thrown
      // exception both give status 500 with the same message.
      PortalHomologacaoResponse<Base> response = PortalHomologacaoConnectionStream.doPost("/bases/registroadm", null, null, base,
          "UTF-8");
      if (response.isOk())
      {
        resp.addProperty("response", "Registro de Base realizado com sucesso!");
        ctx.setJsonResponse(resp);
      }
      else
      {
        ctx.setStatus(500);
        resp.addProperty("response", "Erro ao realizar o Registro de Base! Consultar status do servidor HUB");
        ctx.setJsonResponse(resp);
      }
    } catch (Exception e)
    {
      e.printStackTrace();

      ctx.setStatus(500);
      resp.addProperty("response", "Erro ao realizar o Registro de Base! Consultar status do servidor HUB");
      ctx.setJsonResponse(resp);
    }
  }

  public void listaBases(ServiceContext ctx) throws MGEModelException
  {
    JsonObject requestBody = ctx.getJsonRequestBody();

    Map<String, String> params = new HashMap<String, String>();

    BigDecimal codparc = null;
    String urljdbc = null;
    String apelido = null;
    StringBuilder tiposBase = new StringBuilder();
    JsonArray tipo;

    // Every filter is optional; an absent key leaves its variable null, and that parameter is then
    // not sent.
    if (requestBody.get("codparc") != null)
      codparc = requestBody.get("codparc").getAsBigDecimal();

    if (requestBody.get("apelido") != null)
      apelido = requestBody.get("apelido").getAsString();

    if (requestBody.get("urljdbc") != null)
      urljdbc = requestBody.get("urljdbc").getAsString();

    // When present, tipo must be a JSON array of strings, which are joined with commas, so
    // ["A","B"] becomes "A,B".
    tipo = (JsonArray) requestBody.get("tipo");

    String vir = "";
    if (tipo != null)
    {
      for (JsonElement type : tipo)
      {
        tiposBase.append(vir);
        tiposBase.append(type.getAsString());
        vir = ",";
      }
    }

    // Only non-empty values go into params, so the portal receives just the filters the caller
    // supplied.
    if (!StringUtils.getNullAsEmpty(tiposBase.toString()).isEmpty())
      params.put("tipos", tiposBase.toString());

    if (!StringUtils.getNullAsEmpty(codparc).isEmpty())
      params.put("codParc", codparc.toString());

    if (!StringUtils.getNullAsEmpty(urljdbc).isEmpty())
      params.put("urlconn", urljdbc.toString());

    if (!StringUtils.getNullAsEmpty(apelido).isEmpty())
      params.put("apelido", apelido.toString());

    PortalHomologacaoResponse<Base> response = PortalHomologacaoConnectionStream.doGet("/bases/registro", params, "UTF-8");

    JsonObject obj = response.getListedResources(Base.class).getAsJsonObject();
    // content must be an array of objects that carry codParc; addNomeParc writes nomeParceiro into
    // those objects in place, so obj already holds the names when it is returned below.
    addNomeParc(obj.get("content"));

    if (response.isOk())
      ctx.setJsonResponse(obj);
    else
    {
      ctx.setStatus(500);
      ctx.setJsonResponse(response.getDetalheErroAsJsonObject());

    }

  }

  /**
   * Uses one JapeSession for all lookups and reads each item's codParc as the Parceiro primary
   * key; a partner that is not found gives an empty name. An exception for one item is printed and
   * the loop continues, leaving that item without nomeParceiro.
   */
  public void addNomeParc(JsonElement array)
  {
    JapeWrapper parcDao;
    DynamicVO parcVO;
    JsonArray arrayC = (JsonArray) array;

    JapeSession.SessionHandle hnd = JapeSession.open();
    for (Iterator<JsonElement> iterator = arrayC.iterator(); iterator.hasNext();)
    {
      JsonObject obj = (JsonObject) iterator.next();

      BigDecimal codparc = obj.get("codParc").getAsBigDecimal();
      try
      {
        parcDao = JapeFactory.dao("Parceiro");
        parcVO = parcDao.findByPK(new Object[]
        { codparc });

        obj.addProperty("nomeParceiro", parcVO == null ? "" : parcVO.asString("NOMEPARC"));

      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    JapeSession.close(hnd);
  }
}
