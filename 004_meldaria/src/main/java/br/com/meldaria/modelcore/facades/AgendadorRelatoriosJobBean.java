/*
 * Sends due formatted-report schedules. The scheduler is given a cron-style string whose five
 * fields are all wildcards, i.e. every minute in cron notation. onSchedule first queries, in a
 * short session, the AgendamentoRelatorioFormatado rows whose PROXEXEC has come and that have at
 * least one TSIRFA row. It then processes each row in its own session and transaction under a
 * shared SUP authentication. A one-time schedule is removed after sending, and any other gets its
 * PROXEXEC advanced. A private helper parses a schedule's AGENDAMENTO XML into a
 * TimeUtils.Schedule.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.StringReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

@SuppressWarnings("serial")
public class AgendadorRelatoriosJobBean implements SessionBean {
    private SessionContext ctx;
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {} 

	public String getScheduleConfig() throws Exception {
		
		return "* * * * *";
	}
	
	
    public void onSchedule() throws Exception, MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JapeSession.OpenProperties op = new JapeSession.OpenProperties();

        // When the skw.datasource.report system property is set, sessions opened with op map the
        // java:/MGEDS datasource to that name, so the finder and the report sends use it.
        String mainDSName = System.getProperty("skw.datasource.report");

        if (mainDSName != null) {
            op.addDataSourceTranslation("java:/MGEDS", mainDSName);
        }

        // One AuthenticationInfo, user SUP with zero codes, is built once and made current again
        // inside every per-row transaction.
        final AuthenticationInfo authInfo = new AuthenticationInfo("SUP",
                                                                   BigDecimalUtil.ZERO_VALUE, 
                                                                   BigDecimalUtil.ZERO_VALUE, 
                                                                   new Integer(Integer.MAX_VALUE));

        Collection<PersistentLocalEntity> agendamentosVencidos = null;

        // dtAgora is fixed once per run. It feeds the finder, each send and each next-run
        // calculation, so every row in a run uses the same reference time.
        final Timestamp dtAgora = new Timestamp(System.currentTimeMillis());
        final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        
        try {
            hnd = JapeSession.open(op); 

            StringBuffer whereBuf = new StringBuffer(256);
            // A row is due when it has no end date or ends after now, its PROXEXEC is at or before
            // now, and a TSIRFA row with the same NURFE exists.
            whereBuf.append(" (this.DHFIM IS NULL OR this.DHFIM > ?) AND ");
            
            // se data de execução menor ou igual a data atual, a tarefa já deve ser processada
            whereBuf.append(" (this.PROXEXEC <= ? ) AND ");
            whereBuf.append(" EXISTS(SELECT 1 FROM TSIRFA RFA WHERE RFA.NURFE = this.NURFE)");

            FinderWrapper finder = new FinderWrapper("AgendamentoRelatorioFormatado", whereBuf.toString());
            finder.setFinderArguments(new Object[] { dtAgora, dtAgora });

            agendamentosVencidos = dwfFacade.findByDynamicFinder(finder);
            
        } catch (Exception e) {
            // Query failures go through MGEModelException.throwMe; the session is closed in the
            // finally block before the loop starts.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        } 
       
        // Clears any flight-recorder registration on this thread so that each row below registers
        // its own operation under a fresh ID.
        SnkFlightRecorder.getSingleton().unregistryThread(); 

        // Each row gets its own session and transaction. The Throwable catch keeps one failing row
        // from stopping the remaining ones.
        for (final PersistentLocalEntity agendamentoVencido : agendamentosVencidos) {
        	
            try {
                SnkFlightRecorder.getSingleton().registryThread(UIDGenerator.getNextID(), "report job");
                hnd = JapeSession.open(op);
                // Per-row sessions use a fresh JDBC connection, low priority and no timeout, since
                // a report send can run long.
                hnd.setReuseJDBCConnection(false);
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
                hnd.setCanTimeout(false);
                hnd.execWithTX(new JapeSession.TXBlock() {
                    
                    @Override
                    public void doWithTx() throws Exception {
                        DynamicVO agendamentoVencidoVO = (DynamicVO) agendamentoVencido.getValueObject();
                        BigDecimal nuRfe = (BigDecimal) agendamentoVencidoVO.getProperty("NURFE");
                        SnkFlightRecorder.getSingleton().addOperationProperty(new Object[] { "nurfe", nuRfe });

                        
                        // Authentication is made current inside the transaction, and the SUP
                        // user's record is loaded to fill the session properties the report code
                        // reads, such as the logged user, its company (zero if null) and today's
                        // date.
                        authInfo.makeCurrent();
                        UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().
                        													findEntityByPrimaryKeyAsVO("Usuario", 
                        																			new Object[] { authInfo.getUserID() }))
                        													.wrapInterface(UsuarioVO.class);
                        
                        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
                        JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));
                        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
                        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
                        JapeSessionContext.putProperty("usuarioVO", usuVO);
                        JapeSessionContext.putProperty("authInfo", authInfo);
                        
                        // The report is sent before the schedule row is updated, inside the same
                        // transaction block.
                        AgendamentoRelatorioHelper.enviarRelatorio(dtAgora, dwfFacade, agendamentoVencidoVO, nuRfe);

                        // EXECUNICA "S" marks a one-time schedule, which is deleted after sending.
                        if ("S".equals(agendamentoVencidoVO.getProperty("EXECUNICA"))) {
                            agendamentoVencido.remove();
                        } else {
                            Timestamp dtProximaExecucao = AgendamentoRelatorioHelper.getProximoDisparo(agendamentoVencidoVO, dtAgora);
                            // The check fails when the stored PROXEXEC is later than the computed
                            // one. With PROXEXEC 10:00 and a computed 09:30 the exception leaves
                            // the block and PROXEXEC is not updated. A computed value equal to the
                            // stored one passes and is written back unchanged.
                            if (agendamentoVencidoVO.asTimestamp("PROXEXEC").compareTo(dtProximaExecucao) > 0){
                            	throw (Exception) SKError.registry(TSLevel.ERROR, 
                            						   "CORE_E03970", 
                            						   new Exception(	"Próxima data de excução calculada pelo sistema é menor do que a data atual de execução.[Cód. Agendamento: "+
                            										nuRfe+", Próxima execução calculada:"
                            										+dtProximaExecucao+", Data de Execução salva:"
                            										+agendamentoVencidoVO.asTimestamp("PROXEXEC")+"]"));
                            }
                            agendamentoVencidoVO.setProperty("PROXEXEC", dtProximaExecucao);
                            agendamentoVencido.setValueObject((EntityVO)agendamentoVencidoVO);
                        }
                    }
                });
            } catch (Throwable T) {
            	T.printStackTrace();
            } finally {
                // Cleanup errors are swallowed so that the flight-recorder unregistration after
                // them still runs for every row.
                try {
                	AuthenticationInfo.unregistry();
                	JapeSession.close(hnd);
                } catch (Exception e) {}
                SnkFlightRecorder.getSingleton().unregistryThread();
            }
        }
        
    }
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Builds a schedule from the row's AGENDAMENTO XML; a null or empty value yields a default
	 * Schedule. A missing hora, meses or dias element makes getChild return null, and non-numeric
	 * text makes Integer.parseInt throw.
	 */
	@SuppressWarnings("unchecked")
	private TimeUtils.Schedule buildScheduleConfig(DynamicVO agendamentoVencidoVO) throws Exception {
		
		TimeUtils.Schedule sc = new TimeUtils.Schedule();
        String cfgAgendamentoStr = StringUtils.getEmptyAsNull((String)agendamentoVencidoVO.getProperty("AGENDAMENTO"));

        if (cfgAgendamentoStr != null) {
            InputSource input = new InputSource(new StringReader(cfgAgendamentoStr));
            SAXBuilder sax = new SAXBuilder();
            // bloqueia DOCTYPE para evitar entidades externas
            sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = sax.build(input);

            Element agendamentoXML = (Element) document.getRootElement().clone();

            Element horaElem = agendamentoXML.getChild("hora");
            Element mesesElem = agendamentoXML.getChild("meses");
            Element diasElem = agendamentoXML.getChild("dias");

            if (Boolean.parseBoolean(diasElem.getAttributeValue("todoDia"))) {
                sc.setType(0);
            } else if (Boolean.parseBoolean(diasElem.getAttributeValue("semanal"))) {
                sc.setType(1);
                // Lista dos dias
                for (Element diaElem : (List<Element>) diasElem.getChildren("dia")) {
                    sc.addDayOfWeek(Integer.parseInt(diaElem.getText()));
                }
            } else {
                sc.setType(2);
                // Lista dos dias
                for (Element diaElem : (List<Element>) diasElem.getChildren("dia")) {
                    sc.addMonth(Integer.parseInt(diaElem.getText()));
                }
            }

            // Hours and minutes come from the hora element's "horas" and "min" attributes; each
            // mes child adds one month.
            sc.setHoras(Integer.parseInt(horaElem.getAttributeValue("horas")));
            sc.setMinutos(Integer.parseInt(horaElem.getAttributeValue("min")));

            for (Element mes : (List<Element>) mesesElem.getChildren("mes")) {
                sc.addMonth(Integer.parseInt(mes.getText()));
            }
        }

        return sc;
    }

}
