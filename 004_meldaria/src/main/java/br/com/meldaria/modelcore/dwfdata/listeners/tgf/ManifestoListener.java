/*
 * Validates and prepares MDF-e manifest rows around insert, update and delete. Insert defaults
 * NUMMDFE to zero and, when the session asks for it, checks through a bundled SQL that the
 * unloading state has invoices in the trip's load orders. It then runs the state, municipality and
 * third-party unit checks, stamps the emission time for trips with third-party documents, and
 * finally syncs document send status. Update repeats only the checks whose fields changed, and
 * delete removes the manifest's occurrences first. Failures are rethrown through
 * MGEModelException, and every session opened here is closed in finally.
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
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ManifestoListener extends PersistenceEventAdapter {
	private static final String VALIDA_UF = "Valida.UnidadeFederativa";
	/**
	 * Session flag that marks a manual MDF-e entry; validaUnidadeFederativa and
	 * validaMunicipioColetaDescarga read it with default 'N'.
	 */
	private static final String INCLUSAO_MANUAL_MDFE = "br.com.meldaria.inclusao.manual.mdfe";

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Occurrences are removed by trip number alone, so occurrence rows of every manifest
		// sharing this NUVIAG match the criteria.
		removeOcorrenciasManifesto(vo.asBigDecimal("NUVIAG"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws MGEModelException {
		DynamicVO vo = (DynamicVO) event.getVo();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			if (vo.asBigDecimal("NUMMDFE")==null) {
				vo.setProperty("NUMMDFE", BigDecimal.ZERO);
			}
			// The state check runs only when the session property is 'S'. It opens its own session
			// with unlimited finder rows plus a JDBC session, both closed in finally, and binds a
			// null trip or state as zero.
			if ("S".equals((String) JapeSession.getProperty("Valida.UnidadeFederativa"))) {
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.loadSql(ManifestoListener.class, "queUFMDFE.sql");
				sql.setNamedParameter("NUVIAG", vo.asBigDecimalOrZero("NUVIAG"));
				sql.setNamedParameter("CODUF", vo.asBigDecimalOrZero("UFFINAL"));
				ResultSet rs = sql.executeQuery();
				// No row from queUFMDFE.sql means the unloading state has no invoices in the load
				// orders, and the insert is rejected.
				if (!rs.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03492",
							new Exception("Para esta UF de descarregamento não há notas nas Ordens de Carga."));
				}
				rs.close();
			}
			validaUnidadeFederativa(vo);
			validaMunicipioColetaDescarga(vo);
			
			DynamicVO viagemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Viagem",
					new Object[] { vo.asBigDecimal("NUVIAG") });
			// For trips that contain third-party documents, the unit must be kilograms and the
			// emission time is set to now.
			if ("S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
				validaUnidadeMedida(vo);
				vo.setProperty("DHEMISS", TimeUtils.getNow());
			}
			
			DynamicVO manifestoVO = (DynamicVO) event.getVo();
			validaIndCarregamentoPosterior(viagemVO, manifestoVO);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO manifestoVO = (DynamicVO) event.getVo();
		DynamicVO viagemVO = manifestoVO.asDymamicVO("Viagem");
		ModifingFields fields = event.getModifingFields();
		if (fields.isModifingAny("UFINICIAL,UFFINAL")) {
			validaUnidadeFederativa(manifestoVO);
		}

		if (fields.isModifingAny("MUNINICIAL,MUNFINAL")) {
			validaMunicipioColetaDescarga(manifestoVO);
		}
		
		if ((fields.isModifing("UNMED")) && ("S".equals(viagemVO.asString("CONTEMDOCTERC")))) {
			validaUnidadeMedida(manifestoVO);
		}
		
		validaIndCarregamentoPosterior(viagemVO, manifestoVO);
		
	}

	private void validaIndCarregamentoPosterior(DynamicVO viagemVO,DynamicVO manifestoVO ) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			// Only statuses found in the string "0-4-8" trigger the update. A null status becomes
			// an empty string, whose indexOf is 0, so it also qualifies. INDCARREGPOST true marks
			// the documents as not sent; otherwise they are marked normal.
			if (("0-4-8".indexOf(StringUtils.getNullAsEmpty(manifestoVO.asString("STATUSMDFE"))) > -1)) {
				MDFeHelper helper = MDFeHelper.build();
				helper.atualizaStatusEnvioDocumentosMDF(viagemVO, manifestoVO,
				manifestoVO.asBoolean("INDCARREGPOST") ? MDFeUtils.StatusEnvio.NAO_ENVIADO
					: MDFeUtils.StatusEnvio.NORMAL );	
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void removeOcorrenciasManifesto(BigDecimal nuViag) throws Exception {
		FinderWrapper finderOcorrencias = new FinderWrapper("OcorrenciasManifesto", "this.NUVIAG = ?",new Object[]{nuViag});
		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderOcorrencias);
	}
	
	private void validaUnidadeFederativa(DynamicVO manifestoVO) throws MGEModelException {
		// Both states are required only for a manual entry; outside one, null states pass.
		if ("S".equals((String) JapeSession.getProperty(INCLUSAO_MANUAL_MDFE, "N")) && 
		   (manifestoVO.asBigDecimal("UFINICIAL") == null || manifestoVO.asBigDecimal("UFFINAL") == null)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03493",
					new MGEModelException("Para lançamento manual do MDF-e, é obrigatório informar a 'UF de Coleta' e a 'UF de Descarregamento'."));
		}
	}

	private void validaMunicipioColetaDescarga(DynamicVO manifestoVO) throws Exception {
		boolean paramUfColDescManual = MGECoreParameter.getParameterAsBoolean("mgecom.informa.uf.coleta.uf.descarregamento.manual");
		// Both municipalities are demanded only when the company parameter and the manual-entry
		// flag are set together.
		if (paramUfColDescManual
				&& "S".equals((String) JapeSession.getProperty(INCLUSAO_MANUAL_MDFE, "N"))
				&& (manifestoVO.asBigDecimal("MUNINICIAL") == null || manifestoVO.asBigDecimal("MUNFINAL") == null)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07886", new MGEModelException(
					"Para lançamento manual do MDF-e, é obrigatório informar a 'Município de Coleta' "
							+ "e a 'Município de Descarregamento'."));
		}
	}
	
	private void validaUnidadeMedida(DynamicVO manifestoVO) throws MGEModelException {
		// UNMED must be exactly "01"; a null unit also fails.
		if (!("01".equals(manifestoVO.asString("UNMED")))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03494",
					new MGEModelException("Quando o campo 'Contém documentos de terceiro?' da Viagem estiver "
							+ "marcado, a 'Unidade de Medida' deve ser igual a 'KG'."));
		}
	}
}
