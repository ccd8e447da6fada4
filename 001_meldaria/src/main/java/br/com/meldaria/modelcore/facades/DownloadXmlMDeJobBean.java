/*
 * Scheduled job body that fetches missing NF-e XML for each eligible company. onSchedule opens a
 * JapeSession with finder row limit -1 and timeout disabled, installs an authentication for user
 * "SUP" in both the ServiceContext and the session properties, and returns early when SAS is
 * present but licenses neither "30672" nor "20493". It then finds active companies that pass the
 * MDe/DFe filter. For each company that ServicosMDeHelper allows to run, it queries TGFIXN for
 * access keys with no XML, SITUACAOMDE '1' or '4' and SITUACAONFE 1, and downloads each one.
 * Failures in the body are printed, not rethrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfe.MDeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class DownloadXmlMDeJobBean
 */
public class DownloadXmlMDeJobBean implements SessionBean {

	private SessionContext ctx;

	public DownloadXmlMDeJobBean() {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queEmpresas = null;
		ResultSet rsEmpresas = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			// Authentication is made current before any facade call. The same user ID is stored
			// under usuario_logado in both JapeSessionContext and JapeSession.
			AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
			auth.makeCurrent();
			ServiceContext sctx = new ServiceContext(null);
			sctx.setAutentication(auth);
			sctx.makeCurrent();
			JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
			JapeSession.putProperty("usuario_logado", auth.getUserID());
			// The license gate applies only when SAS is present; without it the job continues for
			// every matching company. An early return here still runs the finally block, where
			// jdbc is still null.
			if (MGEUtils.isSasPresent()) {
				Map<?, ?> licences = SASComm.getLicensedProducts();
				if (!licences.containsKey("30672") && !licences.containsKey("20493"))
					return;
			}
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			Collection<DynamicVO> empresas = (dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Empresa", "(EmpresaFinanceiro->UTILIZAMDE <> 'N' OR EmpresaFinanceiro->UTILIZADFETRANSP = 'S') AND (EmpresaFinanceiro->NFE <> 0 OR EmpresaFinanceiro->TPAMBCTE <> 0) AND EmpresaFinanceiro->ATIVO = 'S'")));
			// One helper serves every company. setCodEmpresa must come before podeExecutar for
			// each company, so the check and the saved schedule apply to that company.
			ServicosMDeHelper helper = new ServicosMDeHelper(1);
			for (DynamicVO empresa : empresas) {
				BigDecimal codEmp = empresa.asBigDecimalOrZero("CODEMP");
				helper.setCodEmpresa(codEmp);
				if (helper.podeExecutar(1)) {
					// A statement is built for each company, with its code bound as the CODEMP
					// named parameter.
					queEmpresas = new NativeSql(jdbc);
					queEmpresas.appendSql("SELECT this.CHAVEACESSO ");
					queEmpresas.appendSql("FROM TGFIXN this ");
					queEmpresas.appendSql("WHERE this.CODEMP =  :CODEMP ");
					queEmpresas.appendSql("  AND this.CHAVEACESSO IS NOT NULL ");
					queEmpresas.appendSql("  AND this.XML IS NULL ");
					queEmpresas.appendSql("  AND this.SITUACAOMDE IN ('1', '4') AND this.SITUACAONFE = 1 ");
					queEmpresas.setNamedParameter("CODEMP", codEmp);
					rsEmpresas = queEmpresas.executeQuery();
					while (rsEmpresas.next()) {
						String chaveNFe = rsEmpresas.getString("CHAVEACESSO");
						// Each key has its own try, so one failed download is logged via MDeUtils
						// against the company and key, and the remaining keys still run.
						try {
							helper.downloadXMLNFe(codEmp, chaveNFe);
						} catch (Exception e) {
							e.printStackTrace();
							MDeUtils.gravarLogMensagens(EntityFacadeFactory.getDWFFacade(), codEmp, null, null,
									e.getMessage(), chaveNFe);
						}
					}
					// This runs after all keys, even when some downloads failed. Companies that
					// podeExecutar rejects do not get a new schedule saved.
					helper.salvarProximaExecucao(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resources close innermost first: result set, statement, JDBC session, then the Jape
			// session.
			JdbcUtils.closeResultSet(rsEmpresas);
			NativeSql.releaseResources(queEmpresas);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	
}
