/*
 * Turns JSON request bodies into calls on the dashboard, dashboard-permission and FonteDadosModelo
 * repositories, and hands data-processing and filter requests to builders and processors that
 * share the same JdbcWrapper. Each public method reads its keys from the body, builds a domain
 * object or id, and returns the JsonObject that the repository or processor produces. Both
 * constructors create the three repositories over the given JdbcWrapper. Only the two-argument
 * constructor also stores an EntityFacade, which removeDashboard passes to the menu utility when
 * it deletes a dashboard's menu entries before the dashboard itself.
 */
package br.com.meldaria.modelcore.analytics.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.builder.ComponentBuilder;
import br.com.meldaria.modelcore.analytics.builder.FieldFilterParamBuilder;
import br.com.meldaria.modelcore.analytics.dataProcessor.DataProcessorBuilder;
import br.com.meldaria.modelcore.analytics.domain.model.DashBoard;
import br.com.meldaria.modelcore.analytics.domain.model.DashBoardPermission;
import br.com.meldaria.modelcore.analytics.domain.model.FonteDadosModelo;
import br.com.meldaria.modelcore.analytics.domain.repository.DashBoardPermissionRepository;
import br.com.meldaria.modelcore.analytics.domain.repository.DashBoardRepository;
import br.com.meldaria.modelcore.analytics.domain.repository.FonteDadosModeloRepository;
import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.modelcore.analytics.dto.FieldFilterParam;
import br.com.meldaria.modelcore.analytics.filterProcessor.StandAloneFilter;
import br.com.meldaria.modelcore.analytics.infrastructure.repository.DashBoardPermissionRepositoryImp;
import br.com.meldaria.modelcore.analytics.infrastructure.repository.DashBoardRepositoryImp;
import br.com.meldaria.modelcore.analytics.infrastructure.repository.FonteDadosModeloRepositoryImp;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class AnalyticsService {
    JdbcWrapper jdbc;

    /**
     * Set only by the two-argument constructor; under the one-argument constructor it is still
     * null when removeDashboard hands it to ConfiguracaoMenuUtil.
     */
    EntityFacade entityFacade;

    DashBoardRepository dashBoardRepository;
    DashBoardPermissionRepository dashBoardPermissionRepository;
    FonteDadosModeloRepository fonteDadosModeloRepository;

    public AnalyticsService(JdbcWrapper jdbc){
        this.jdbc=jdbc;
        this.dashBoardRepository = new DashBoardRepositoryImp(jdbc);
        this.dashBoardPermissionRepository = new DashBoardPermissionRepositoryImp(jdbc);
        this.fonteDadosModeloRepository = new FonteDadosModeloRepositoryImp(jdbc);
    }

    public AnalyticsService(JdbcWrapper jdbc, EntityFacade entityFacade){
        this.jdbc=jdbc;
        this.entityFacade=entityFacade;
        this.dashBoardRepository = new DashBoardRepositoryImp(jdbc);
        this.dashBoardPermissionRepository = new DashBoardPermissionRepositoryImp(jdbc);
        this.fonteDadosModeloRepository = new FonteDadosModeloRepositoryImp(jdbc);
    }

    /**
     * The dashboard key is required and is stored as its JSON text, while description is optional;
     * a body of {"dashboard":{}} saves a dashboard titled "Dashboard sem título" with the
     * definition "{}".
     */
    public JsonObject createDashboard(JsonObject requestBody) throws Exception{
        JsonObject dashboard = requestBody.get("dashboard").getAsJsonObject();
        String description = requestBody.has("description")?
                requestBody.get("description").getAsString():
                "Dashboard sem t\u00edtulo";

        DashBoard dash = new DashBoard(description, dashboard.toString());

        return dashBoardRepository.save(dash);
    }

    public JsonObject loadDashboard(JsonObject requestBody) throws Exception{
        // Gson's get returns null for a missing key, so a body without id fails here with a
        // NullPointerException; every method that reads id needs it in the body.
        BigDecimal id = requestBody.get("id").getAsBigDecimal();

        return dashBoardRepository.findById(id);
    }

    public JsonObject getAllDashboard() throws Exception{
        return dashBoardRepository.findAll();
    }

    public JsonObject removeDashboard(JsonObject requestBody) throws Exception{
        BigDecimal id = requestBody.get("id").getAsBigDecimal();

        // Remove the menu entries that launch this dashboard before deleting it
        List<Map<String, Object>> menus = ConfiguracaoMenuUtil.getLancadores(id.toString(), "DA", entityFacade, jdbc);

        // The id is passed to getLancadores as text, so id 42 is looked up as "42" together with
        // the code DA; launcher rows without a NUCONTROLE value are skipped rather than passed to
        // apagarControle.
        for(Map<String, Object> properties : menus)
        {
            if (properties.get("NUCONTROLE") != null){
                ConfiguracaoMenuUtil.apagarControle((BigDecimal) properties.get("NUCONTROLE"), null, entityFacade);
            }
        }

        // The dashboard is deleted only after all its menu controls are removed; an exception
        // during the menu cleanup propagates and leaves the dashboard in place.
        return dashBoardRepository.delete(new DashBoard(id));

    }

    /**
     * The DashBoard built here carries only the id and the new definition, with no description;
     * renameDashboard sends the same shape with only the description set.
     */
    public JsonObject updateDashboard(JsonObject requestBody) throws Exception{
        JsonObject dashboard = requestBody.get("dashboard").getAsJsonObject();
        BigDecimal id = requestBody.get("id").getAsBigDecimal();

        DashBoard dsb = new DashBoard(id);
        dsb.setJsonDashboard(dashboard.toString());

        return dashBoardRepository.update(dsb);
    }

    public JsonObject renameDashboard(JsonObject requestBody) throws Exception{
        String description = requestBody.get("description").getAsString();
        BigDecimal id = requestBody.get("id").getAsBigDecimal();

        DashBoard dsb = new DashBoard(id);
        dsb.setDescricao(description);

        return dashBoardRepository.update(dsb);
    }


    /**
     * ComponentBuilder turns the body into a Component; DataProcessorBuilder then builds a
     * processor over the shared jdbc, and the result of processar is returned unchanged.
     */
    public JsonObject processData(JsonObject requestBody)  throws Exception{
        Component component = ComponentBuilder.build(requestBody);

        return new DataProcessorBuilder(component, jdbc).buildProcessor().processar();
    }

    /**
     * A new StandAloneFilter is created for each call and processes the FieldFilterParam built
     * from the body.
     */
    public JsonObject loadFilter(JsonObject requestBody) throws Exception{
        FieldFilterParam fparam = FieldFilterParamBuilder.build(requestBody);

        StandAloneFilter safProcessor = new StandAloneFilter(jdbc);

        return safProcessor.process(fparam);
    }

    public JsonObject getParamsInternal() throws Exception{
        return dashBoardRepository.paramsInternal();
    }

    /**
     * Permission bodies need id, codigo and tipo. The constructor takes them in the order id,
     * tipo, codigo, which differs from the order the keys are read; removeDashboardPermission
     * builds the same object.
     */
    public JsonObject createDashboardPermission(JsonObject requestBody) throws Exception{
        BigDecimal id = requestBody.get("id").getAsBigDecimal();
        BigDecimal codigo = requestBody.get("codigo").getAsBigDecimal();
        String tipo = requestBody.get("tipo").getAsString();

        DashBoardPermission dashPer = new DashBoardPermission(id, tipo, codigo);

        return dashBoardPermissionRepository.save(dashPer);
    }

    public JsonObject removeDashboardPermission(JsonObject requestBody) throws Exception{
        BigDecimal id = requestBody.get("id").getAsBigDecimal();
        BigDecimal codigo = requestBody.get("codigo").getAsBigDecimal();
        String tipo = requestBody.get("tipo").getAsString();

        DashBoardPermission dashPer = new DashBoardPermission(id, tipo, codigo);

        return dashBoardPermissionRepository.delete(dashPer);
    }

    /**
     * Lists the permissions of the dashboard given by id.
     */
    public JsonObject getAllDashboardPermission(JsonObject requestBody) throws Exception{
        BigDecimal id = requestBody.get("id").getAsBigDecimal();

        return dashBoardPermissionRepository.findAll(id);
    }
    /**
     * Both titulo and config are required; the repository stores config as a char array.
     */
    public JsonObject createFonteDadosModelo(JsonObject requestBody) throws Exception{
        String titulo = requestBody.get("titulo").getAsString();
        String config = requestBody.get("config").getAsString();

        FonteDadosModelo fonteDadosModelo = new FonteDadosModelo(titulo, config);

        return fonteDadosModeloRepository.save(fonteDadosModelo);
    }

    public JsonObject deleteFonteDadosModelo(JsonObject requestBody) throws Exception{
        BigDecimal nudsb = requestBody.get("nudsb").getAsBigDecimal();

        return fonteDadosModeloRepository.delete(nudsb);
    }

    /**
     * All three keys are read with getAsBigDecimal or getAsString, which throw on a missing key or
     * a JSON null. This path therefore always passes a non-null title and config, so the
     * repository never skips either field for a request coming from here.
     */
    public JsonObject updateFonteDadosModelo(JsonObject requestBody) throws Exception{
        BigDecimal nudsb = requestBody.get("nudsb").getAsBigDecimal();
        String titulo = requestBody.get("titulo").getAsString();
        String config = requestBody.get("config").getAsString();

        FonteDadosModelo fonteDadosModelo = new FonteDadosModelo(titulo, config, nudsb);

        return fonteDadosModeloRepository.update(fonteDadosModelo);
    }

    /**
     * The request body is not read; every stored record is returned.
     */
    public JsonObject findAllFonteDadosModelo(JsonObject requestBody) throws Exception{
        return fonteDadosModeloRepository.findAll();
    }

    /**
     * Reads nudsb and returns the single record the repository finds for that key.
     */
    public JsonObject findByIdFonteDadosModelo(JsonObject requestBody) throws Exception{
        BigDecimal nudsb = requestBody.get("nudsb").getAsBigDecimal();

        return fonteDadosModeloRepository.findById(nudsb);
    }
}
