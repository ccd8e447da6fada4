/*
 * Validates cost-sharing rows of financial records and, at commit, updates commitment goals for
 * the notes those rows belong to. Every insert, update and delete first marks the transaction with
 * ALTERANDO_RATEIO_SESSION_KEY. Inserts and updates then check result center, nature and
 * percentage against system parameters. beforeCommit revisits the inserted and updated keys and
 * calls Metas.atualizarCompromisso once per qualifying note.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashSet;

import javax.ejb.FinderException;

public class RateioRecDespListener extends PersistenceEventAdapter implements TransactionListener {
	/**
	 * Global transaction property key, built from the class name with the suffix appended
	 * directly. It is set to TRUE before validation, so it is present even if a validation then
	 * throws.
	 */
	public static final String ALTERANDO_RATEIO_SESSION_KEY = RateioRecDespListener.class.getName()
			+ "LISTENER_RATEIO_ACIONADO";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
		DynamicVO vo = (DynamicVO) event.getVo();
		validaCentroResultado(vo);
		validaNatureza(vo);
		bloqueiaRateioNegativo(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
		DynamicVO vo = (DynamicVO) event.getVo();
		validaCentroResultado(vo);
		validaNatureza(vo);
		bloqueiaRateioNegativo(vo);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		event.getTransactionContext().putGlobalTxProperty(ALTERANDO_RATEIO_SESSION_KEY, Boolean.TRUE);
	}

	private void validaNatureza(DynamicVO vo) throws Exception {
		boolean exigeNatureza = (boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
		// A CODNAT of 0 counts as not informed.
		if (exigeNatureza && vo.asInt("CODNAT") == 0) {
			final String msg = "Erro no rateio. A Natureza deve ser informada.\n"
					+ "O parâmetro 'EXIGNATCFR' está ligado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03356", new IllegalArgumentException(msg));
		}
	}

	private void validaCentroResultado(DynamicVO vo) throws Exception {
		boolean exigeCentroResultado = (boolean) MGECoreParameter
				.getParameter("fin.exige.centroresultado.financeiro");
		if (exigeCentroResultado && vo.asLong("CODCENCUS") == 0) {
			final String msg = "Erro no rateio. O Centro de Resultado deve ser informado.\n"
					+ "O parâmetro 'EXIGCRCFR' está ligado.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03357", new IllegalArgumentException(msg));
		}
	}

	private void bloqueiaRateioNegativo(DynamicVO vo) throws Exception {
		boolean bloqRatNeg = MGECoreParameter.getParameterAsBoolean("fin.bloqueia.rateio.negativo");
		boolean origemPessoal = JapeSession.getPropertyAsBoolean("br.com.meldaria.origem.pessoal", Boolean.FALSE);
		// Skipped when the session marks origem pessoal. Otherwise, with the parameter on, a
		// PERCRATEIO of -5 or 120 is rejected, while 0 and 100 are accepted.
		if (!origemPessoal && bloqRatNeg && (vo.asDouble("PERCRATEIO") < 0 || vo.asDouble("PERCRATEIO") > 100)) {
			final String msg = "Erro no rateio. Percentual de rateio inválido: " + vo.asDouble("PERCRATEIO")
					+ "%. O percentual de rateio deve estar entre 0 e 100%.";
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07374", new IllegalArgumentException(msg));
		}
	}

	public void beforeCommit(TransactionContext t) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// A session is opened for the lookups and closed in the finally block, including on
			// the early return below.
			hnd = JapeSession.open();
			// Without approval levels, no commitment update happens.
			if (!Metas.temNivAprov())
				return;
			if (!(boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo")) {
				DynamicVO notaVO, topVO, rateioVO;
				// Inserted and updated keys are merged in a set, so a key that was both inserted
				// and updated is visited once.
				HashSet<EntityPrimaryKey> pksAlteradas = new HashSet<EntityPrimaryKey>();
				pksAlteradas.addAll(t.getUpdated());
				pksAlteradas.addAll(t.getInserted());
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				HashSet<BigDecimal> notasProcessadas = new HashSet<BigDecimal>();
				BigDecimal nuNota;
				for (EntityPrimaryKey pk : pksAlteradas) {
					rateioVO = null;
					try {
						rateioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RateioRecDesp", pk);
					} catch (FinderException e) {
						// A key that no longer resolves to a RateioRecDesp row is skipped.
						continue;
					}
					// Only rows with ORIGEM E lead on to a note.
					if (!"E".equals(rateioVO.getProperty("ORIGEM")))
						continue;
					nuNota = rateioVO.asBigDecimal("NUFIN");
					// NUFIN is used as the note number, so several rows of the same note trigger
					// at most one update.
					if (notasProcessadas.contains(nuNota))
						continue;
					notasProcessadas.add(nuNota);
					notaVO = null;
					try {
						notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								new Object[] { rateioVO.getProperty("NUFIN") });
					} catch (FinderException e) {
						continue;
					}
					topVO = notaVO.asDymamicVO("TipoOperacao");
					// The note qualifies when its operation type has TIPMOV J. It also qualifies
					// when the note is pending and the type has TIPATUALFIN P with ATUALFIN -1.
					// Any other note is skipped.
					if (!("J".equals(topVO.asString("TIPMOV")) || ("S".equals(notaVO.asString("PENDENTE"))
							&& "P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1)))
						continue;
					new Metas().atualizarCompromisso(notaVO);
				}					
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
