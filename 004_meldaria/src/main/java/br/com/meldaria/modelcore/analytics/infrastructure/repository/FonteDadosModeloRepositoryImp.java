/*
 * Persists and reads FonteDadosModelo records through the platform's entity layer and returns each
 * result as a Gson JsonObject. save builds a default value object from the EntityFacadeFactory
 * facade and creates it, and delete removes a record by primary key through the same facade.
 * update, findAll and findById instead go through a JapeWrapper DAO from JapeFactory. Audit
 * columns are filled from the authenticated user of the current ServiceContext, so save and update
 * need an active request context.
 */
package br.com.meldaria.modelcore.analytics.infrastructure.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.analytics.domain.model.FonteDadosModelo;
import br.com.meldaria.modelcore.analytics.domain.repository.FonteDadosModeloRepository;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class FonteDadosModeloRepositoryImp implements FonteDadosModeloRepository {
    JdbcWrapper jdbc;

    public FonteDadosModeloRepositoryImp(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public JsonObject save(FonteDadosModelo dsb) throws Exception {
        JsonObject result = new JsonObject();

        AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
        Timestamp dhAlter = new Timestamp(System.currentTimeMillis());

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO instanciaFonteModelo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("FonteDadosModelo");

        instanciaFonteModelo.setProperty("TITULO", dsb.getTitulo());
        // CONFIG is written as a char array here and in update, and read back with asString by
        // every method that returns it; a null config throws a NullPointerException here, while
        // update skips a null config.
        instanciaFonteModelo.setProperty("CONFIG", dsb.getConfig().toCharArray());
        instanciaFonteModelo.setProperty("CODUSU", authInfo.getUserID());
        instanciaFonteModelo.setProperty("CODUSUINC", authInfo.getUserID());
        // The creation and alteration audit pairs get the same user and the same instant, so a new
        // record starts with DHALTER equal to DHINC.
        instanciaFonteModelo.setProperty("DHALTER", dhAlter);
        instanciaFonteModelo.setProperty("DHINC", dhAlter);


        // NUDSB is never set above, so the response reads it from the value object returned by
        // createEntity, not from the local one.
        instanciaFonteModelo = (DynamicVO) entityFacade.createEntity("FonteDadosModelo", (EntityVO) instanciaFonteModelo).getValueObject();

        // Only key, title and config are returned; the audit columns appear only in findAll and
        // findById.
        result.addProperty("nudsb", instanciaFonteModelo.asBigDecimal("NUDSB"));
        result.addProperty("titulo", instanciaFonteModelo.asString("TITULO"));
        result.addProperty("config", instanciaFonteModelo.asString("CONFIG"));

        return result;
    }

    /**
     * Removes the row whose primary key is id and returns an empty object, so callers get no data
     * back.
     */
    @Override
    public JsonObject delete(BigDecimal id) throws Exception {
        JsonObject result = new JsonObject();

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Object[] key = {id};
        entityFacade.removeEntity("FonteDadosModelo", key);

        return result;
    }




    /**
     * Only a non-null title or config is applied, so a partial update keeps the stored values.
     * CODUSU and DHALTER are always overwritten with the current user and time, while CODUSUINC
     * and DHINC keep their creation values. The returned object is empty.
     */
    @Override
    public JsonObject update(FonteDadosModelo dsb) throws Exception {
        JsonObject result = new JsonObject();

        AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
        Timestamp dhAlter = new Timestamp(System.currentTimeMillis());

        JapeWrapper fonteModeloDao = JapeFactory.dao("FonteDadosModelo");
        // The record is loaded by NUDSB first because prepareToUpdate takes an existing value
        // object; nothing is written until update() is called below.
        DynamicVO fonteModeloDadosVO = fonteModeloDao.findByPK(dsb.getNudsb());
        FluidUpdateVO fonteModeloDadosUpdateVO = fonteModeloDao.prepareToUpdate(fonteModeloDadosVO);

        if (dsb.getConfig() != null){
            fonteModeloDadosUpdateVO.set("CONFIG", dsb.getConfig().toCharArray());
        }
        if (dsb.getTitulo() != null){
            fonteModeloDadosUpdateVO.set("TITULO", dsb.getTitulo());
        }

        fonteModeloDadosUpdateVO.set("CODUSU", authInfo.getUserID());
        fonteModeloDadosUpdateVO.set("DHALTER", dhAlter);

        fonteModeloDadosUpdateVO.update();

        return result;
    }

    /**
     * Returns every row under the key fonteDadosModelo, as an array of objects with the same keys
     * as findById.
     */
    @Override
    public JsonObject findAll() throws Exception{
        JsonObject result = new JsonObject();
        JsonArray itens = new JsonArray();

        JapeWrapper fonteModeloDao = JapeFactory.dao("FonteDadosModelo");
        // The always-true condition 1 = 1 places no restriction, so every stored record is loaded.
        Collection<DynamicVO> itesFonteModeloVO = fonteModeloDao.find("1 = 1");

        for (DynamicVO item : itesFonteModeloVO){
            JsonObject fonteDadoModelo = new JsonObject();
            fonteDadoModelo.addProperty("nudsb", item.asBigDecimal("NUDSB"));
            fonteDadoModelo.addProperty("titulo", item.asString("TITULO"));
            fonteDadoModelo.addProperty("config", item.asString("CONFIG"));
            fonteDadoModelo.addProperty("codusu", item.asBigDecimal("CODUSU"));
            fonteDadoModelo.addProperty("codusuinc", item.asBigDecimal("CODUSUINC"));
            // Timestamps are sent as Timestamp.toString() text (yyyy-mm-dd hh:mm:ss.fffffffff),
            // not as numbers.
            fonteDadoModelo.addProperty("dhAlter", item.asTimestamp("DHALTER").toString());
            fonteDadoModelo.addProperty("dhInc", item.asTimestamp("DHINC").toString());

            itens.add(fonteDadoModelo);
        }

        result.add("fonteDadosModelo", itens);

        return result;
    }
    /**
     * Looks up one record by NUDSB and flattens its columns into a single object with the same
     * keys as each findAll entry.
     */
    @Override
    public JsonObject findById(BigDecimal nudsb) throws Exception {
        JsonObject result = new JsonObject();

        JapeWrapper fonteModeloDao = JapeFactory.dao("FonteDadosModelo");

        DynamicVO fonteModeloDadosVO = fonteModeloDao.findByPK(nudsb);

        result.addProperty("nudsb", fonteModeloDadosVO.asBigDecimal("NUDSB"));
        result.addProperty("titulo", fonteModeloDadosVO.asString("TITULO"));
        result.addProperty("config", fonteModeloDadosVO.asString("CONFIG"));
        result.addProperty("codusu", fonteModeloDadosVO.asBigDecimal("CODUSU"));
        result.addProperty("codusuinc", fonteModeloDadosVO.asBigDecimal("CODUSUINC"));
        result.addProperty("dhAlter", fonteModeloDadosVO.asTimestamp("DHALTER").toString());
        result.addProperty("dhInc", fonteModeloDadosVO.asTimestamp("DHINC").toString());

        return result;
    }

    @Override
    public JsonObject paramsInternal() throws Exception{
        return null;
    }
}
