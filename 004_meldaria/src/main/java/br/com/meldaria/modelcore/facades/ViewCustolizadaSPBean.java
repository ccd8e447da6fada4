/*
 * Service bean for custom views. cr and ba each read a numeric nuView from the JSON request body
 * and pass it to a new ViewCustomizadaHelper: cr rebuilds the view and ba refreshes it from the
 * database. Between calls the bean keeps only the session context, stored in the inherited context
 * field.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.helper.ViewCustomizadaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ViewCustolizadaSPBean extends BaseSPBean
        implements SessionBean
{


    public ViewCustolizadaSPBean()
    {
    }

    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException
    {
        context = ctx;
    }

    /**
     * Recria a view informada em nuView
     */
    public void cr(ServiceContext ctx)
            throws Exception
    {
        JsonObject requestBody = ctx.getJsonRequestBody();
        // nuView must convert to a BigDecimal, so the request needs a JSON number or numeric
        // string under that key; the value goes to the helper unchanged.
        BigDecimal nuView = JsonUtils.getJsonElement(requestBody, "nuView").getAsBigDecimal();

        ViewCustomizadaHelper viewCustomizadaHelper = new ViewCustomizadaHelper();
        viewCustomizadaHelper.reCreateView(nuView);
    }

    /**
     * Atualiza a view informada em nuView a partir do banco de dados
     */
    public void ba(ServiceContext ctx)
            throws Exception
    {
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal nuView = JsonUtils.getJsonElement(requestBody, "nuView").getAsBigDecimal();

        ViewCustomizadaHelper viewCustomizadaHelper = new ViewCustomizadaHelper();
        viewCustomizadaHelper.updateFromDb(nuView);
    }

}
