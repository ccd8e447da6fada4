/*
 * Runs a fixed set of system-warning checks on a schedule. The static block registers thirteen
 * IAvisoSistema instances once per class load, shared by every bean instance, and onSchedule
 * executes them in registration order on one Jape session, each inside its own transaction block.
 * A check that throws has its class name and stack trace printed, and the loop moves on to the
 * next.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.facades.avisossistema.CertificadosNFeAviso;
import br.com.meldaria.modelcore.facades.avisossistema.DBCharsetAviso;
import br.com.meldaria.modelcore.facades.avisossistema.I18nAviso;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.facades.avisossistema.JDBCDriverAviso;
import br.com.meldaria.modelcore.facades.avisossistema.LicencaSASAviso;
import br.com.meldaria.modelcore.facades.avisossistema.LinuxCharsetAviso;
import br.com.meldaria.modelcore.facades.avisossistema.LocaleAviso;
import br.com.meldaria.modelcore.facades.avisossistema.MemoriaJBossAviso;
import br.com.meldaria.modelcore.facades.avisossistema.OracleObjInvalidosAviso;
import br.com.meldaria.modelcore.facades.avisossistema.ParamImpressaoAviso;
import br.com.meldaria.modelcore.facades.avisossistema.SASConnectionAviso;
import br.com.meldaria.modelcore.facades.avisossistema.TriggersDesabilitadasAviso;
import br.com.meldaria.modelcore.facades.avisossistema.VersaoBetaAviso;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class AvisosSistemaJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	private SessionContext ctx;
	/**
	 * Registration order is execution order because onSchedule iterates this ArrayList; a new
	 * check runs once appended in the static block.
	 */
	private static final Collection<IAvisoSistema> avisosRegistrados;
	static {
		avisosRegistrados = new ArrayList<IAvisoSistema>();
		avisosRegistrados.add(new CertificadosNFeAviso());
		avisosRegistrados.add(new DBCharsetAviso());
		avisosRegistrados.add(new I18nAviso());
		avisosRegistrados.add(new JDBCDriverAviso());
		avisosRegistrados.add(new SASConnectionAviso());
		avisosRegistrados.add(new LicencaSASAviso());
		avisosRegistrados.add(new LocaleAviso());
		avisosRegistrados.add(new MemoriaJBossAviso());
		avisosRegistrados.add(new OracleObjInvalidosAviso());
		avisosRegistrados.add(new ParamImpressaoAviso());
		avisosRegistrados.add(new VersaoBetaAviso());
		avisosRegistrados.add(new LinuxCharsetAviso());
		avisosRegistrados.add(new TriggersDesabilitadasAviso());
	}

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			for (final IAvisoSistema aviso : avisosRegistrados) {
				// The catch inside each block keeps a check's exception from leaving execWithTX,
				// so onSchedule always continues with the remaining checks.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						try {
							aviso.executar();
						} catch (Exception e) {
							System.out.println("Erro ao executar o item de aviso do sistema: " + aviso.getClass().getName());
							e.printStackTrace();
						}
					}
				});
			}
		} finally {
			// Closed in finally so the session ends even if opening or a transaction block fails.
			JapeSession.close(hnd);
		}
	}

	/**
	 * The context is kept in ctx, though onSchedule does not use it.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
