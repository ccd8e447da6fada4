/*
 * Enforces manifest rules around insert, update and delete. Delete first removes the manifest's
 * occurrence rows. Insert defaults NUMMDFE, can check that the unloading state has notes in the
 * load orders, then applies the shared state and unit checks. Update reruns those checks only for
 * the fields being changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ManifestoListener extends PersistenceEventAdapter {

	private static final String VALIDA_UF = "Valida.UnidadeFederativa";
	private static final String INCLUSAO_MANUAL_MDFE = "br.com.meldaria.inclusao.manual.mdfe";

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Occurrence rows sharing the manifest's NUVIAG are deleted while the manifest still
		// exists.
		removeOcorrenciasManifesto(vo.asBigDecimal("NUVIAG"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws MGEModelException {
		DynamicVO vo = (DynamicVO) event.getVo();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			if (vo.asBigDecimal("NUMMDFE") == null) {
				vo.setProperty("NUMMDFE", BigDecimal.ZERO);
			}

			// Runs only when the session property Valida.UnidadeFederativa is "S"; the session
			// opened here allows unlimited finder rows (-1).
			if ("S".equals(JapeSession.getProperty(VALIDA_UF))) {
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.loadSql(ManifestoListener.class, "queUFMDFE.sql");
				// Null trip or final state values are sent as zero. An empty result means the
				// unloading state has no notes in the load orders, and the insert is refused.
				sql.setNamedParameter("NUVIAG", vo.asBigDecimalOrZero("NUVIAG"));
				sql.setNamedParameter("CODUF", vo.asBigDecimalOrZero("UFFINAL"));
				ResultSet rs = sql.executeQuery();

				if (!rs.next()) {
					throw new Exception("Para estÃ¡ UF de descarregamento nÃ£o hÃ¡ notas nas Ordens de Carga.");
				}
				rs.close();
			}

			validaUnidadeFederativa(vo);

			// When the trip has third-party documents (CONTEMDOCTERC "S"), the unit is checked and
			// the emission time is set to now; update never touches that time.
			DynamicVO viagemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Viagem", new Object[] { vo.asBigDecimal("NUVIAG") });
			if ("S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
				validaUnidadeMedida(vo);

				vo.setProperty("DHEMISS", TimeUtils.getNow());
			}
		} catch (Exception e) {
			// Any failure, including the plain exceptions thrown above, is rethrown through
			// MGEModelException.throwMe. The finally block then closes the JDBC session before the
			// Jape session.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws MGEModelException {
		DynamicVO manifestoVO = (DynamicVO) event.getVo();
		// On update the trip comes from the manifest's Viagem relation rather than from a new
		// lookup.
		DynamicVO viagemVO = manifestoVO.asDymamicVO("Viagem");
		ModifingFields fields = event.getModifingFields();

		if (fields.isModifingAny("UFINICIAL,UFFINAL")) {
			validaUnidadeFederativa(manifestoVO);
		}

		if (fields.isModifing("UNMED") && "S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
			validaUnidadeMedida(manifestoVO);
		}
	}

	private void removeOcorrenciasManifesto(BigDecimal nuViag) throws Exception {
		FinderWrapper finderOcorrencias = new FinderWrapper("OcorrenciasManifesto", "this.NUVIAG = ?", new Object[] { nuViag });

		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderOcorrencias);
	}

	private void validaUnidadeFederativa(DynamicVO manifestoVO) throws MGEModelException {
		// Only in manual MDF-e mode (property "S", default "N") must both UFINICIAL and UFFINAL be
		// filled; otherwise anything passes.
		if ("S".equals(JapeSession.getProperty(INCLUSAO_MANUAL_MDFE, "N")) && (manifestoVO.asBigDecimal("UFINICIAL") == null || manifestoVO.asBigDecimal("UFFINAL") == null)) {
			throw new MGEModelException("Para lançamento manual do MDF-e, é obrigatório informar a 'UF de Coleta' e a 'UF de Descarregamento'.");
		}
	}

	private void validaUnidadeMedida(DynamicVO manifestoVO) throws MGEModelException {
		// Only the unit code "01" is accepted; any other value, null included, is refused.
		if (!"01".equals(manifestoVO.asString("UNMED"))) {
			throw new MGEModelException("Quando o campo 'Contém documentos de terceiro?' da Viagem estiver marcado, a 'Unidade de Medida' deve ser igual a 'KG'.");
		}
	}
}
