/*
 * Confirms a sales note and reports whether it ended up released. Callers pass NUNOTA and
 * optionally CODUSUAUTHINFO through set, then call execute. confirmarNota runs the confirmation
 * through CACHelper, groups any approval requests by approving user, and sends notifications to
 * each. It then rereads the note header to build the result. When an auth user code is set, it is
 * registered for the call and unregistered in finally.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConfirmacaoNotaService extends AbstractPlatformService {

	private BigDecimal codUsuAuth;

	private BigDecimal nuNota;

	private EntityFacade dwfEntityFacade;

	public ConfirmacaoNotaService() {

		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	}

	/**
	 * Name matching ignores case, and values are parsed from toString. For example, the Integer 42
	 * becomes BigDecimal 42. An unknown name, a null name or an unparsable value all surface as
	 * IllegalStateException wrapping the cause.
	 */
	public void set(String name, Object value) {

		try {

			if (name.equalsIgnoreCase("NUNOTA")) {

				this.nuNota = (value == null) ? null : new BigDecimal(
						value.toString());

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

		return confirmarNota();

	}

	private Map<String, Object> confirmarNota() throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		JdbcWrapper jdbc = null;

		try {

			// registry runs only when CODUSUAUTHINFO was set, and the finally block checks the
			// same condition to undo it.
			if (this.codUsuAuth != null) {

				registry(this.codUsuAuth);

			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The session opened here is passed to the notification step and closed in finally
			// even if confirmation throws.
			jdbc.openSession();

			CACHelper cacHelper = new CACHelper();
			BarramentoRegra regra = cacHelper.processarConfirmacao(
					this.nuNota, false);

			Collection liberacoes = regra.getLiberacoesSolicitadas();

			if (liberacoes != null && !liberacoes.isEmpty()) {

				HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = montarLiberacoesPorUsuario(liberacoes);

				new LiberacaoAlcadaHelper();
				LiberacaoAlcadaHelper.enviarNotificacoes(liberadores, jdbc);

			}

			// The header is reloaded after processing, so the flag reflects the status the
			// confirmation left behind.
			DynamicVO notaVO = (DynamicVO) this.dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { this.nuNota });

			// CONFIRMADA is S only when STATUSNOTA is L; any other status, including null, gives
			// N.
			result.put("CONFIRMADA",
					"L".equals(notaVO.asString("STATUSNOTA")) ? "S" : "N");

		}
		finally {

			if (this.codUsuAuth != null) {

				unregistry();

			}

			JdbcWrapper.closeSession(jdbc);

		}

		return result;

	}

	/**
	 * Builds a map from approving user to the value objects of their approval records. For
	 * example, two requests for user 5 and one for user 7 give {5:[a,b], 7:[c]}.
	 */
	private HashMap<BigDecimal, ArrayList<DynamicVO>> montarLiberacoesPorUsuario(
			Collection<LiberacaoSolicitada> libs) throws Exception {

		HashMap<BigDecimal, ArrayList<DynamicVO>> liberacaoPorUsuario = new HashMap<BigDecimal, ArrayList<DynamicVO>>();

		for (LiberacaoSolicitada lib : libs) {

			BigDecimal codUsuLib = lib.getLiberador();

			// Requests with no approving user are dropped, so they get no notification.
			if (codUsuLib == null) {
				continue;

			}

			PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper
					.buscaTSILIB(lib.getChave(), lib.getTabela(),
							lib.getEvento(), lib.getSequencia());

			ArrayList<DynamicVO> grupoLibs = (ArrayList<DynamicVO>) liberacaoPorUsuario
					.get(codUsuLib);

			if (grupoLibs == null) {

				grupoLibs = new ArrayList<DynamicVO>();
				liberacaoPorUsuario.put(codUsuLib, grupoLibs);

			}

			grupoLibs.add((DynamicVO) liberacaoEntity.getValueObject());

		}

		return liberacaoPorUsuario;

	}

}
