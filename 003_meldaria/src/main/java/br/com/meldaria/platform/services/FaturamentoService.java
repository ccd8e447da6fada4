/*
 * Invoices one or more notes with a fixed invoicing configuration. Callers pass note numbers and
 * options through set, then call execute. faturar registers the optional auth user and, only if a
 * Jape session is active, flags the session for invoicing mode. It then builds the
 * CentralFaturamento configuration and invoices the note collection. The finally block clears the
 * session flags and unregisters the user, and it returns the invoiced notes.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FaturamentoService extends AbstractPlatformService {

	private BigDecimal codUsuAuth;

	private Collection nuNotaCollection;

	private BigDecimal codTipOper;

	private Timestamp dtEntradaSaida;

	private Timestamp hrEntradaSaida;

	private Timestamp dtFaturamento;

	private String serie;

	/**
	 * Names match ignoring case, and any failure, including an unknown name, is rethrown as
	 * IllegalStateException. NUNOTA replaces the collection with a new one-element list, even
	 * holding null. NUNOTACOLLECTION takes the caller's collection as given. The typed options are
	 * cast directly, so a wrong type fails with a wrapped ClassCastException.
	 */
	public void set(String name, Object value) {

		try {

			if (name.equalsIgnoreCase("NUNOTA")) {

				BigDecimal nuNota = (value == null) ? null : new BigDecimal(
						value.toString());
				this.nuNotaCollection = new ArrayList();
				this.nuNotaCollection.add(nuNota);

			}
			else if (name.equalsIgnoreCase("NUNOTACOLLECTION")) {

				this.nuNotaCollection = (Collection) value;

			}
			else if (name.equalsIgnoreCase("CODTIPOPER")) {

				this.codTipOper = ((BigDecimal) value);

			}
			else if (name.equalsIgnoreCase("DTENTRADASAIDA")) {

				this.dtEntradaSaida = ((Timestamp) value);

			}
			else if (name.equalsIgnoreCase("HRENTRADASAIDA")) {

				this.hrEntradaSaida = ((Timestamp) value);

			}
			else if (name.equalsIgnoreCase("DTFATURAMENTO")) {

				this.dtFaturamento = ((Timestamp) value);

			}
			else if (name.equalsIgnoreCase("SERIE")) {

				this.serie = ((String) value);

			}
			else if (name.equalsIgnoreCase("CODUSUAUTHINFO")) {

				this.codUsuAuth = (value == null) ? null : new BigDecimal(
						value.toString());

			}
			else {

				throw new IllegalArgumentException(
						"Argumento não suportado por este serviço: " + name);

			}

		}
		catch (Exception e) {

			e.printStackTrace();
			throw new IllegalStateException(e);

		}
	}

	public Object execute() throws Exception {

		return faturar();

	}

	public Collection faturar() throws Exception {

		Collection notasFaturadas = null;

		try {

			if (this.codUsuAuth != null) {

				registry(this.codUsuAuth);

			}

			// Both properties are set only inside an existing session; without one, invoicing
			// proceeds with neither flag.
			if (JapeSession.hasCurrentSession()) {

				JapeSessionContext.putProperty(
						"br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
				JapeSession.putProperty("validacao.metas.modo.faturamento",
						true);

			}

			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodTipOper(this.codTipOper);
			cfg.setUsaTopDestino(true);
			// With no DTFATURAMENTO set, the invoice date is the current time when faturar runs.
			cfg.setDtFaturamento((this.dtFaturamento == null) ? new Timestamp(
					System.currentTimeMillis()) : this.dtFaturamento);
			cfg.setUmaNotaPorPedido(true);
			cfg.setSerie(this.serie);
			cfg.setDtEntSai(this.dtEntradaSaida);
			cfg.setHrEntSai(this.hrEntradaSaida);
			cfg.setFaturamentoNormal(true);
			cfg.setConfirmarNota(false);
			cfg.setFaturaEmEstoque(false);
			cfg.setDeixarItemPendente(false);
			cfg.setValidarData(false);
			cfg.setEhWizardFaturamento(false);

			CentralFaturamento centralFaturamento = new CentralFaturamento();
			centralFaturamento.setConfiguracaoFaturamento(cfg);

			// Passes an empty map and null as the extra arguments, and a JdbcWrapper from the DWF
			// facade that this method neither opens nor closes.
			notasFaturadas = centralFaturamento.faturar(this.nuNotaCollection,
					new HashMap(), null, EntityFacadeFactory.getDWFFacade()
							.getJdbcWrapper());

		}
		finally {

			// Re-checks for a session so cleanup touches only properties that could have been set,
			// resetting the invoicing flag to false.
			if (JapeSession.hasCurrentSession()) {

				JapeSessionContext
						.removeProperty("br.com.meldaria.com.CentralCompraVenda");

				JapeSession.putProperty("validacao.metas.modo.faturamento",
						false);

			}

			if (this.codUsuAuth != null) {

				unregistry();

			}
		}

		return notasFaturadas;

	}

}
