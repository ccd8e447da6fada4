/*
 * Invoices a set of notes through CentralFaturamento with a fixed configuration. set collects the
 * note numbers, operation type, dates, series and an optional user to act as. faturar then
 * registers that user, flags the current Jape session for a commercial-central invoicing run,
 * builds the configuration and calls CentralFaturamento. It undoes the session flags and the
 * registration in finally and returns the collection CentralFaturamento gives back.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

	public FaturamentoService() {
	}

	@Override
	public void set(String name, Object value) {
		try {
			if (name.equalsIgnoreCase("NUNOTA")) {
				// NUNOTA replaces any earlier list with a new one-item list, and NUNOTACOLLECTION
				// replaces it with the given collection, so whichever of the two is set last wins.
				BigDecimal nuNota = (value == null) ? null
						: new BigDecimal(value.toString());
				nuNotaCollection = new ArrayList();
				nuNotaCollection.add(nuNota);
			} else if (name.equalsIgnoreCase("NUNOTACOLLECTION")) {
				nuNotaCollection = (Collection) value;
			} else if (name.equalsIgnoreCase("CODTIPOPER")) {
				// These are direct casts, so a value of another type throws ClassCastException.
				// The catch below rewraps that, like the unsupported-name error, into
				// IllegalStateException CORE_E00381.
				codTipOper = (BigDecimal) value;
			} else if (name.equalsIgnoreCase("DTENTRADASAIDA")) {
				dtEntradaSaida = (Timestamp) value;
			} else if (name.equalsIgnoreCase("HRENTRADASAIDA")) {
				hrEntradaSaida = (Timestamp) value;
			} else if (name.equalsIgnoreCase("DTFATURAMENTO")) {
				dtFaturamento = (Timestamp) value;
			} else if (name.equalsIgnoreCase("SERIE")) {
				serie = (String) value;
			} else if (name.equalsIgnoreCase("CODUSUAUTHINFO")) {
				codUsuAuth = (value == null) ? null : new BigDecimal(value.toString());
			} else {
				throw (IllegalArgumentException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00382",
						new IllegalArgumentException(
								"Argumento não suportado por este serviço: "
										+ name));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E00381", new IllegalStateException(e));
		}
	}

	@Override
	public Object execute() throws Exception {
		return faturar();
	}

	public Collection faturar() throws Exception {
		Collection notasFaturadas = null;

		try {
			if (codUsuAuth!=null) {
				registry(codUsuAuth);
			}
			// The properties are set only when a session exists. The finally block checks the same
			// condition before removing CentralCompraVenda and setting the goals flag back to
			// false.
			if (JapeSession.hasCurrentSession()) {
				JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
				JapeSession.putProperty("validacao.metas.modo.faturamento", true);
			}
			
			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodTipOper(codTipOper);
			cfg.setUsaTopDestino(true);
			// Without a given invoice date, the current time is used.
			cfg.setDtFaturamento(dtFaturamento == null ? new Timestamp(System.currentTimeMillis()) : dtFaturamento);
			// The run makes one note per order with normal invoicing. It does not confirm the
			// notes, invoice stock, leave items pending or validate dates.
			cfg.setUmaNotaPorPedido(true);
			cfg.setSerie(serie);
			cfg.setDtEntSai(dtEntradaSaida);
			cfg.setHrEntSai(hrEntradaSaida);

			cfg.setFaturamentoNormal(true);
			cfg.setConfirmarNota(false);
			cfg.setFaturaEmEstoque(false);
			cfg.setDeixarItemPendente(false);
			cfg.setValidarData(false);
			cfg.setEhWizardFaturamento(false);

			
			CentralFaturamento centralFaturamento = new CentralFaturamento();
			centralFaturamento.setConfiguracaoFaturamento(cfg);
			// An empty HashMap and null are passed for the remaining arguments, along with the DWF
			// JDBC wrapper.
			notasFaturadas = centralFaturamento.faturar(nuNotaCollection,
					new HashMap(),
					null,
					EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		} finally {
			if (JapeSession.hasCurrentSession()) {
				JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
				JapeSession.putProperty("validacao.metas.modo.faturamento", false);
			}
			if (codUsuAuth!=null) {
				unregistry();
			}
		}

		return notasFaturadas;
	}

}
