/*
 * Base for Reinf processing tasks run as a Runnable: subclasses implement process() and
 * processError(), and run() drives them. Construction loads the company CNPJ and tipOrgao for
 * codEmp through EmpresaDAO and aborts when the CNPJ is empty. run() waits for the previous
 * package, then, under ControllerService's database lock and event synchronization, opens a
 * JapeSession. It runs process() inside a transaction, followed by the registered finalization
 * tasks, and finally releases the next package.
 */
package br.com.meldaria.modelcore.reinf.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.reinf.ControllerService;
import br.com.meldaria.modelcore.reinf.PacoteEnvio;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.dao.EmpresaDAO;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinf;
import br.com.meldaria.modelcore.reinf.webservice.ReinfXMLValidator;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class Service implements Runnable {

	private BigDecimal codEmp = BigDecimal.ZERO;
	private Integer tpAmb = 0;
	private String cnpjEmpresa;
	private String tipOrgao;
	protected PacoteEnvio<EventoFilaReinf> pacote;
	protected Collection<EventoFilaReinf> eventos;
	protected Collection<EventoLoteReinf> eventosLote;
	private Collection<Runnable> finalizationTasks = new ArrayList<Runnable>();
	protected ReinfXMLValidator xmlValidator;
	int contador = 0;

	/**
	 * Shared by both public constructors; any exception from EmpresaDAO, or a CNPJ that
	 * StringUtils.isEmpty rejects, aborts construction.
	 */
	private Service(BigDecimal codEmp) throws SQLException, Exception {
		this.codEmp = codEmp;
		EmpresaDAO dao = new EmpresaDAO();
		cnpjEmpresa = dao.getCnpjEmpresa(this.codEmp);
		tipOrgao = dao.getTipOrgao();
		if (StringUtils.isEmpty(cnpjEmpresa)) {
			throw new Exception("Não foi possível recuperar o cnpj da empresa " + this.codEmp);
		}
	}

	/**
	 * Keeps the package so that run() can wait on it and release it, which keeps packages in
	 * order.
	 */
	public Service(PacoteEnvio<EventoFilaReinf> pacote) throws SQLException, Exception {
		this(pacote.getCodEmp());
		this.tpAmb = pacote.getTpAmb();
		this.eventos = pacote.getEventos();
		this.pacote = pacote;
	}

	/**
	 * This batch form leaves pacote and eventos null, so run() skips waitPrevious and notifyNext
	 * and synchronizes an empty event list.
	 */
	public Service(PacoteEnvio<EventoLoteReinf> pacote, boolean lote) throws SQLException, Exception {
		this(pacote.getCodEmp());
		this.codEmp = pacote.getCodEmp();
		this.tpAmb = pacote.getTpAmb();
		this.eventosLote = pacote.getEventos();
	}

	/**
	 * Tasks run in insertion order after process(), whether or not it threw.
	 */
	protected void addFinalizationTask(Runnable r) {
		finalizationTasks.add(r);
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public Integer getTpAmb() {
		return tpAmb;
	}

	public String getCnpjEmpresa() {
		return cnpjEmpresa;
	}

	public String getTipOrgao() {
		return tipOrgao;
	}

	public abstract void process() throws Exception;

	public abstract void processError(String message) throws Exception;

	/**
	 * notifyNext sits in the outer finally, so the next package is released even when locking,
	 * syncing or processing throws; exceptions reaching this level are discarded.
	 */
	public void run() {
		try {
			// Aguarda o pacote anterior para manter a ordem de processamento
			if (pacote != null) {
				pacote.waitPrevious();
			}
			ControllerService.getInstance().doWithLockedDatabase(new ControllerService.Task() {

				public Object doIt() throws Exception {

					// Falls back to an empty list so syncEventsAndDo always receives a collection.
					Collection<EventoFilaReinf> evLista = eventos != null ? eventos : new ArrayList<EventoFilaReinf>();
					ControllerService.getInstance().syncEventsAndDo(getClass().getSimpleName(), evLista,
					         new Runnable() {

						         public void run() {
							         JapeSession.SessionHandle hnd = null;
							         try {
								         hnd = JapeSession.open();
								         hnd.execEnsuringTX(new JapeSession.TXBlock() {

									         public void doWithTx() throws Exception {
										         // Executa dentro de uma transação
										         try {

											         // Exceptions from process() are printed and not
											         // rethrown, so they never reach the catch that calls
											         // processError.
											         Service.this.process();
										         } catch (Exception e) {
											         e.printStackTrace();
										         } finally {

											         runFinalizationTasks();
										         }

									         }
								         });
							         } catch (Exception e) {
								         // Reached when opening the session or the transaction
								         // block itself fails; a failure inside processError is
								         // logged and does not escape.
								         try {

									         Service.this.processError(e.getMessage());
								         } catch (Exception e2) {
									         ReinfService.getInstance().printFromDebug(
									                  String.format(
									                           "Não foi possível processar o erro original. Erro secundário: %s",
									                           e2.getMessage()), e2);
								         }
							         } finally {
								         JapeSession.close(hnd);
							         }
						         }
					         });
					return null;
				}
			});
		} catch (Exception ignored) {
		} finally {
			if (pacote != null) {
				pacote.notifyNext();
			}
		}
	}

	private void runFinalizationTasks() {
		if (!finalizationTasks.isEmpty()) {

			// Each task is isolated: a Throwable from one is logged and the remaining tasks still
			// run.
			for (Runnable r : finalizationTasks) {

				try {

					r.run();
				} catch (Throwable e) {

					ReinfService.getInstance().printFromDebug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * recupera o número do cnpj da empresa pelo código da empresa jah espicificado
	 * no construtor do serviço
	 */
	private String getCnpjPorCodEmp() throws Exception {

		// Unlike the constructor, only a null CNPJ throws here; an empty string is returned.
		EmpresaDAO dao = new EmpresaDAO();
		String cgc = dao.getCnpjEmpresa(codEmp);
		if (cgc == null) {
			throw new Exception("Não foi possível recuperar o cnpj da empresa " + this.codEmp);
		}
		return cgc;
	}

	/**
	 * recupera o número do cnpj do procurador a partir do código da empresa jah
	 * espicificado no construtor do serviço
	 * 
	 * @throws Exception
	 */
	protected String getCnpjPorProcurador() throws Exception {

		// Returns whatever the DAO gives, null included, with no fallback to the company CNPJ.
		EmpresaDAO dao = new EmpresaDAO();
		String cgc = dao.getCnpjProcurador(codEmp);

		return cgc;
	}

	/*-- 
	 * verifica se há procurador cadastrado na empresa, se houver
	 * deverá usar o cgc do procurador para assinatura do evento 
	 * senão a assinatura deverá ser feita com o cnpj da
	 * prorpia empresa  
	 * --*/
	protected String getCnpjAssinador() throws Exception {

		// recuperando o cgc do procurador
		String cnpjAssinador = NativeSql.getString("CGCPROCURADOR", "TGFEMP", "CODEMP = ?", new Object[] { codEmp });
		// sem procurador cadastrado, usa o cnpj da própria empresa

		cnpjAssinador = StringUtils.getEmptyAsNull(cnpjAssinador) != null ? cnpjAssinador : cnpjEmpresa;

		return cnpjAssinador;
	}
}
