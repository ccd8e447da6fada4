/*
 * Service bean behind the ExtratorDados screens. It lists categories, reports and invalidates
 * runs, starts one ExtratorDados record on demand and asks the scheduler to reload a job. Run
 * state lives in the InfoExtracao singleton, which this bean and ExtratorDadosScheduleAction both
 * write. A run is registered with putConfig, then removed with removeConfig on success or given
 * the message through putError on failure, and getInfoProcessosEmExecucao reads it back.
 * Parameters come from the param element of the XML request body, and results go back as a JSON
 * object set on the ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper.InfoExecucaoExtracao;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper.InfoExtracao;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.cuckoo.core.SchedulerRuntime;
import org.jdom.Element;

public class ExtratorDadosSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 4527812522337186295L;
    protected SessionContext context;

    /**
     * Returns every distinct non-null CATEGORIA of TSIEXT as a JSON array under "result". Any
     * exception is printed and not rethrown, and in that case no JSON response is set.
     */
    public void listarCategorias(ServiceContext ctx) throws MGEModelException
    {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            PreparedStatement pstm = jdbc.getPreparedStatement("SELECT DISTINCT CATEGORIA FROM TSIEXT WHERE CATEGORIA IS NOT NULL");
            List<String> categorias = new ArrayList<>();
            JsonObject response = new JsonObject();
            ResultSet rset = pstm.executeQuery();
            while(rset.next()){
                categorias.add(rset.getString("CATEGORIA"));
            }
            response.add("result", new Gson().toJsonTree(categorias));
            ctx.setJsonResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Serializes the InfoExecucaoExtracao list currently held by the shared registry under
     * "result". It holds runs started here or by the scheduled action that have not been removed.
     * Failures are rethrown as MGEModelException.
     */
    public void getInfoProcessosEmExecucao(ServiceContext ctx) throws MGEModelException
    {
        try {
            Gson gson = new Gson();
            List<InfoExecucaoExtracao> info = InfoExtracao.getInstance().getInfoExtracoes();
            JsonObject response = new JsonObject();
            response.add("result",gson.toJsonTree(info));
            ctx.setJsonResponse(response);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Runs one ExtratorDados record at once, chosen by the codExtracao attribute, which is
     * lower-case here, while invalidarExtracao and refreshJob read CODEXTRACAO.
     */
    public void executarAgora(ServiceContext ctx) throws Exception {
        Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
        int codExtrator = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codExtracao").intValue();
        JsonObject response = new JsonObject();
        SessionFile sessionFile = null;
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // A registered config with status 0 counts as a run in progress, so a second start is
        // refused. This throw sits before the try, so it reaches the caller and no JSON response
        // is set.
        if (InfoExtracao.getInstance().getConfig(codExtrator) != null && InfoExtracao.getInstance().getConfig(codExtrator).status == 0) {
            throw new Exception("Este extrator j\u00e1 est\u00e1 sendo executado!");
        }
        try {
            hnd = JapeSession.open();
            DynamicVO extratorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ExtratorDados", codExtrator);
            String dsName = extratorVO.asString("FONTEDADOS");
            // FONTEDADOS picks the connection: the default data source uses the DWF facade's
            // wrapper, and any other name gets a wrapper for that named data source.
            jdbc = DataSourceDescriptor.isDefaultDs(dsName) ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper() : EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            jdbc.openSession();
            ExtratorDadosHelper extratorDadosHelper = new ExtratorDadosHelper(extratorVO, jdbc);
            // The run is registered only after the entity lookup and helper construction succeed,
            // so a failure there leaves no registry entry.
            InfoExtracao.getInstance().putConfig(codExtrator, new InfoExecucaoExtracao(extratorVO));
            try{
                // A DOWNLOAD destination builds a file and places it in the HTTP session. Any
                // other destination is left to process().
                if("DOWNLOAD".equalsIgnoreCase(extratorVO.asString("DESTINOARQUIVO"))) {
                    File file = extratorDadosHelper.buildFile();
                    // When buildFile returns null or a missing file, the run still ends as
                    // "concluido", only without a "chave" property.
                    if(file != null && file.exists()){
                        String fileName = file.getName();
                        // The text after the last dot becomes the MIME subtype, so "dados.csv"
                        // gives "application/csv". A name without a dot has lastIndexOf -1, so the
                        // whole name is used.
                        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                        sessionFile = SessionFile.createSessionFile(fileName, "application/"+fileType, file);
                        // The file on disk is deleted once it is wrapped in the SessionFile. Every
                        // download is stored under the same fixed key, which the response returns.
                        file.delete();
                        String chave = "EXTRATOR_DADOS";
                        response.addProperty("chave", chave);
                        ctx.putHttpSessionAttribute(chave, sessionFile);
                    }
                } else {
                    extratorDadosHelper.process();
                }
                // A null message records a successful run. The registry entry is then dropped, so
                // the check above no longer blocks a new start.
                extratorDadosHelper.updateLastProcessing(null);
                InfoExtracao.getInstance().removeConfig(codExtrator);
                response.addProperty("status", "concluido");
            } catch (Exception e){
                String msgErro;
                // An exception without message text is reported with its full printed stack trace,
                // so the stored and returned error text is not empty.
                if(StringUtils.isEmpty(e.getMessage())) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(baos);
                    e.printStackTrace(ps);
                    ps.close();
                    msgErro = baos.toString();
                } else {
                    msgErro = e.getMessage();
                }
                extratorDadosHelper.updateLastProcessing(msgErro);
                // Unlike the success path, the entry is not removed; putError gives it the message
                // instead.
                InfoExtracao.getInstance().putError(codExtrator, msgErro);
                response.addProperty("status", "erro");
                response.addProperty("msgErro", msgErro);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            ctx.setJsonResponse(response);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Marks the run given by CODEXTRACAO as invalid in the shared registry, with the code
     * converted to long. Errors are rethrown as MGEModelException.
     */
    public void invalidarExtracao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codConfig = XMLUtils.getRequiredAttributeAsBigDecimal(param,"CODEXTRACAO");
            InfoExtracao.getInstance().setInvalid(codConfig.longValue());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Asks the registered ExtratorDados scheduler to reload the job named by the CODEXTRACAO
     * string, the same id the scheduled action parses back into a code. If no scheduler is
     * registered, nothing happens.
     */
    public void refreshJob(ServiceContext ctx) throws Exception
    {
        Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
        String codExtracao = XMLUtils.getRequiredAttributeAsString(param, "CODEXTRACAO");
        if(SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName()) != null) {
            SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName()).refreshJob(codExtracao);
        }
    }

    public ExtratorDadosSPBean() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Keeps the container's context; ExtratorDadosSPSession passes its context through here.
     */
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
        this.context = sessionContext;
    }

}
