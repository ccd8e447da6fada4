/*
 * Scheduled job that runs one ExtratorDados record when its timer fires, using the job uid as the
 * record's code. It skips records that are inactive or meant for download, opens the configured
 * data source and calls ExtratorDadosHelper.process. The run is tracked in the same InfoExtracao
 * registry as the on-demand service: registered before processing, removed on success, and given
 * the error through putError on failure.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper.InfoExecucaoExtracao;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper.InfoExtracao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ExtratorDadosScheduleAction implements ScheduledAction {

    public void onTime(ScheduledActionContext scheduledActionContext) {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            // Session timeout is disabled for the whole run.
            hnd.setCanTimeout(false);

            // The job uid must be a numeric code. A non-numeric uid throws NumberFormatException,
            // which the outer catch prints.
            int codExtrator = Integer.valueOf(scheduledActionContext.getJobMetadata().getUid());

            DynamicVO extratorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ExtratorDados", codExtrator);
            // Only ATIVO "S" runs here. DOWNLOAD records are left to executarAgora, which is where
            // the file goes into the HTTP session.
            if(!"S".equalsIgnoreCase(extratorVO.asString("ATIVO")) || "DOWNLOAD".equalsIgnoreCase(extratorVO.asString("DESTINOARQUIVO")) ) return;
            String dsName = extratorVO.asString("FONTEDADOS");
            jdbc = DataSourceDescriptor.isDefaultDs(dsName) ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper() : EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            jdbc.openSession();
            InfoExtracao.getInstance().putConfig(codExtrator, new InfoExecucaoExtracao(extratorVO));
            ExtratorDadosHelper extratorDadosHelper = new ExtratorDadosHelper(extratorVO, jdbc);
            try{
                extratorDadosHelper.process();
                extratorDadosHelper.updateLastProcessing(null);
                InfoExtracao.getInstance().removeConfig(codExtrator);
            } catch (Exception e){
                String logErro = null;
                // Same rule for the error text as executarAgora: the stack trace replaces an empty
                // message. The text is then stored by updateLastProcessing, put in the registry
                // and printed with the class name and code.
                if(StringUtils.isEmpty(e.getMessage())) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(baos);
                    e.printStackTrace(ps);
                    ps.close();
                    logErro = baos.toString();
                } else {
                    logErro = e.getMessage();
                }
                extratorDadosHelper.updateLastProcessing(logErro);
                InfoExtracao.getInstance().putError(codExtrator, logErro);
                System.out.println(String.format("%s (CODEXTRACAO %s) %s", ExtratorDadosScheduleAction.class.getName(), codExtrator, logErro));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
