/*
 * Guards and completes load-order records across their lifecycle. Inserts get a barcode-style
 * IDORDEMCARGA from a shared counter row, a cleared NUVIAG, ENVIOWMS "N" and the logged-in user.
 * Updates re-stamp the user and, unless the "com.calculo.frete" session flag is on, check
 * restricted fields, departure time and self-reference. A change to NUVIAG runs the MDF-e document
 * checks, generates the manifest and may fill the trip's TIPMODALMDFE, and a dock already sent to
 * WMS cannot be changed. Deletes can stamp an observation on linked notes and, in pre-billing,
 * remove the order's romaneios and their notes, while reads and writes keep DTPREVSAIDA and
 * HORASAIDA on one date and time.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.FinderException;

public class OrdemCargaListener extends PersistenceEventAdapter {
	/**
	 * Session property whose text is put in front of the OBSERVACAO of notes linked to a deleted
	 * order; beforeDelete reads the same key as a literal.
	 */
	private static final String OBSERVACAO_EXCLUSAO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.observacao.exclusao";
	/**
	 * Session flag that makes beforeDelete also remove the order's romaneios and their notes.
	 */
	private static final String PRE_FATURAMENTO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga";
	private static final String MANIFESTO_PROPERTY = "br.com.mgecom.manifesto.notas.ordemcarga";

	/**
	 * Fields that only users with ALTORDCFECH may change once the order is closed ("F") with
	 * freight calculated.
	 */
	private static final String[] camposRestritos = { "TIPCALCFRETE", "CODVEICULO", "CODPARCTRANSP", "CODROTA", "KMINIC",
			"KMFIN" };

	/**
	 * Merges the time of HORASAIDA into DTPREVSAIDA on every loaded value object, so both fields
	 * hold the same instant.
	 */
	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ajustarDataHoraSaida(vo);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		setHoraSaida(event);
		validarReferenciaCircular(event);

		DynamicVO vo = (DynamicVO) event.getVo();
		// Any IDORDEMCARGA sent by the caller is replaced, and NUVIAG is cleared so a new order
		// starts without a trip.
		vo.setProperty("IDORDEMCARGA", getProximoIDOrdemCarga(EntityFacadeFactory.getDWFFacade()));
		vo.setProperty("NUVIAG", null);
		vo.setProperty("ENVIOWMS", "N");
		vo.setProperty("CODUSU", getCodUsuarioLogado());
	}

	/**
	 * Increments ULTCOD on the ControleNumeracao row keyed by ("TGFORD_CODBARRA", 1, ".", 0), or
	 * creates that row with ULTCOD 1 when it is missing. It returns the number with its mod-11
	 * check digit appended; for example, ULTCOD 41 yields "42" followed by the digit getMod11Digit
	 * gives for "42".
	 */
	private String getProximoIDOrdemCarga(EntityFacade entityFacade) throws Exception {
		// Controle de numeração para gerar o IDORDEMCARGA do tipo código de barras (com dígito módulo 11)
		BigDecimal cod = null;
		try {
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ControleNumeracao",
					new Object[] { "TGFORD_CODBARRA", BigDecimal.ONE, ".", BigDecimal.ZERO });

			DynamicVO vo = (DynamicVO) entity.getValueObject();
			cod = vo.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
			vo.setProperty("ULTCOD", cod);
			// Writing the value object back stores the new ULTCOD, so the next call continues from
			// it.
			entity.setValueObject(vo);
		} catch (FinderException finderException) {
			// Entidade não registrada, logo deve-se registrar

			cod = BigDecimal.ONE;
			DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			vo.setProperty("ARQUIVO", "TGFORD_CODBARRA");// campo texto;
			vo.setProperty("CODEMP", BigDecimal.ONE);// campo inteiro;
			vo.setProperty("SERIE", ".");// campo texto;
			vo.setProperty("CODMODDOC", BigDecimal.ZERO);// campo inteiro;
			vo.setProperty("ULTCOD", cod);

			// The new row starts at ULTCOD 1, so the first ID is built from code 1.
			entityFacade.createEntity("ControleNumeracao", vo);
		}

		String strCode = cod.toString();

		return strCode + UIDGenerator.getMod11Digit(strCode);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// CODUSU is overwritten and the modified fields are marked for reevaluation only when a
		// user is logged in; otherwise CODUSU keeps its value.
		BigDecimal codUsuLogado = getCodUsuarioLogado();
		if (codUsuLogado != null) {
			vo.setProperty("CODUSU", codUsuLogado);
			modifingFields.setReavaliate(true);
		}

		if (!JapeSession.getPropertyAsBoolean("com.calculo.frete", Boolean.FALSE)) {
			validarCamposModificados(event);
			setHoraSaida(event);
			validarReferenciaCircular(event);
		}

		// Validar a necessidade das notas de venda para gerar o MDFE.
		if (modifingFields.isModifing("NUVIAG")) {
			ManifestoHelpper helpper = new ManifestoHelpper();
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = event.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
				sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
				sql.setNamedParameter("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));
				ResultSet rs = sql.executeQuery();

				// An empty result from queValidaNotasMDFe.sql means the order has no qualifying
				// document, so the update is refused before any manifest is generated.
				if (!rs.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01476", new Exception(
							"Não foram encontrados documentos de venda, transferência ou conhecimento de transporte na(s) ordem(ns) de carga com os modelos de documentos 1, 1A, 4, 8, 55 ou 57."));
				}
				NativeSql.releaseResources(sql);

				if (vo.asBigDecimal("NUVIAG") != null) {
					ServiceContext ctx = ServiceContext.getCurrent();
					helpper.gerarManifesto(vo, ctx);
				}

				// Each row of queValidaTipoModalMDFePorOC.sql with QTD_TIPMODALCTE of at least 1
				// counts as one modal, and each row with CTE_AQUAVIARIO above 0 counts as
				// aquaviário. For example, two rows each with QTD_TIPMODALCTE 1 give tiposModalCte
				// 2, and the update fails with CORE_E01477.
				int tiposModalCte = 0;
				int notasAquaviario = 0;

				ResultSet rsTipoModal = null;
				NativeSql sqlModal = new NativeSql(jdbcWrapper);
				sqlModal.loadSql(ManifestoHelpper.class, "queValidaTipoModalMDFePorOC.sql");
				sqlModal.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
				sqlModal.setNamedParameter("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));
				rsTipoModal = sqlModal.executeQuery();

				while (rsTipoModal.next()) {

					if (rsTipoModal.getInt("QTD_TIPMODALCTE") >= 1) {
						tiposModalCte++;
					}
					if (rsTipoModal.getInt("CTE_AQUAVIARIO") > 0) {
						notasAquaviario++;
					}
				}

				if (tiposModalCte > 1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01477", new Exception(
							"Foram encontrados documentos de CT-e com modais diferentes na mesma ordem de carga. Todos os documentos de CT-e devem possuir o mesmo modal."));
				}

				if (vo.asBigDecimal("NUVIAG") != null) {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity viagemEntity = dwfEntityFacade.findEntityByPrimaryKey("Viagem",
							vo.asBigDecimal("NUVIAG"));
					DynamicVO viagemVO = (DynamicVO) viagemEntity.getValueObject();
					String tipomodal = viagemVO.asString("TIPMODALMDFE");

					// A trip whose TIPMODALMDFE is "1" is refused when any row reported aquaviário
					// CT-e.
					if ("1".equals(tipomodal) && notasAquaviario > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01478", new Exception(
								"O campo Tipo Modal MDFe foi definido como Rodoviário, portanto a ordem de carga não pode conter notas de CT-e aquaviário."));
					}

					// An empty modal on the trip is filled with "3" when any aquaviário CT-e row
					// exists and with "1" otherwise, then written back to the Viagem entity.
					if (StringUtils.isEmpty(tipomodal)) {
						if (notasAquaviario > 0) {
							viagemVO.setProperty("TIPMODALMDFE", "3");
						} else {
							viagemVO.setProperty("TIPMODALMDFE", "1");
						}
						viagemEntity.setValueObject(viagemVO);
					}
				}

			} finally {
				// Closes the session opened above even when one of the checks throws.
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		// Se já houve envio ao WMS e CODDOCA estiver sendo modificado
		if ("S".equals(vo.asString("ENVIOWMS")) && modifingFields.isModifing("CODDOCA")
				// E sendo removida a doca
				&& ((modifingFields.getNewValue("CODDOCA") == null && modifingFields.getOldValue("CODDOCA") != null)
						// Ou sendo alterada a doca
						|| (modifingFields.getNewValue("CODDOCA") != null && modifingFields.getOldValue("CODDOCA") != null))) {
			// Reached only when ENVIOWMS is "S", CODDOCA is being modified and its old value was
			// not null, that is, when a dock is removed or replaced. Assigning a dock where none
			// was set is still allowed.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01479",
					new Exception("A doca não pode ser alterada ou removida, pois existe histórico de envio para expedição!"));
		}
	}

	/**
	 * Defaults HORASAIDA to DTPREVSAIDA when only the latter is set, then aligns both fields; a
	 * null DTPREVSAIDA leaves both untouched.
	 */
	private void setHoraSaida(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();
		Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");
		if (dtPrevSaida != null && vo.getProperty("HORASAIDA") == null) {
			vo.setProperty("HORASAIDA", dtPrevSaida);
		}
		ajustarDataHoraSaida(vo);
	}

	private void validarCamposModificados(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Nothing is checked unless FRETECALC is true and SITUACAO is "F".
		if (!vo.asBoolean("FRETECALC") || !"F".equals(vo.asString("SITUACAO"))) {
			return;
		}

		Collection<String> camposRestritosModificados = new ArrayList<String>();

		for (String campo : camposRestritos) {
			if (event.getModifingFields().isModifing(campo)) {
				camposRestritosModificados.add(campo);
			}
		}

		if (camposRestritosModificados.isEmpty()) {
			return;
		}

		// The user ID here comes from the required authInfo session property, unlike
		// getCodUsuarioLogado, which accepts having no user.
		BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();

		DynamicVO usuarioVO = (DynamicVO) ((EntityFacade) EntityFacadeFactory.getDWFFacade())
				.findEntityByPrimaryKeyAsVO("Usuario", userID);
		if (!usuarioVO.asBoolean("ALTORDCFECH")) {
			// Lists every restricted field being modified, separated by commas; for example,
			// changes to CODVEICULO and KMFIN give "...: CODVEICULO, KMFIN".
			StringBuffer msg = new StringBuffer();
			msg.append(
					"Você não possui privilégio para modificar o(s) seguinte(s) campo(s) em uma Ordem da Carga fechada com frete calculado: ");
			boolean primeiro = true;
			for (String campo : camposRestritosModificados) {
				if (primeiro) {
					primeiro = false;
				} else {
					msg.append(", ");
				}
				msg.append(campo);
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01480", new Exception(msg.toString()));
		}
	}

	/**
	 * Refuses an order whose ORDEMCARGAPAI equals its own ORDEMCARGA; only this direct
	 * self-reference is detected.
	 */
	private void validarReferenciaCircular(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal ordemCargaPai = vo.asBigDecimal("ORDEMCARGAPAI");

		if (ordemCargaPai != null && ordemCargaPai.equals(vo.asBigDecimal("ORDEMCARGA"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01481",
					new PersistenceException("Erro de referência circular no cadastro da Ordem de Carga "
							+ vo.asBigDecimal("ORDEMCARGA") + " da Empresa " + vo.asBigDecimal("CODEMP")));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ordemCargaVO = (DynamicVO) event.getVo();

		// When the observation property is set, each CabecalhoNota whose NUNOTA appears in a
		// TGFROM row for this company and order, as NUNOTA or NUNOTAOP, gets the text placed
		// before its OBSERVACAO.
		String observacao = JapeSession.getPropertyAsString("br.com.meldaria.mgecom.producao.prefaturamento.observacao.exclusao");
		if (observacao != null) {
			StringBuffer where = new StringBuffer();
			where.append(" EXISTS( ");
			where.append("     SELECT ");
			where.append("           1 ");
			where.append("     FROM ");
			where.append("           TGFROM ROM ");
			where.append("     WHERE ");
			where.append("           (ROM.NUNOTA = this.NUNOTA OR ROM.NUNOTAOP = this.NUNOTA) AND ");
			where.append("           ROM.CODEMPOC = ? AND ");
			where.append("           ROM.ORDEMCARGA = ? "); 
			where.append(" ) ");  

			Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", where.toString(), new Object[]{ ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") }));

			if (!notas.isEmpty()) { 
				for (PersistentLocalEntity nota : notas) {
					DynamicVO cabVo = (DynamicVO) nota.getValueObject();
					// A null observation becomes empty, so the text is stored alone. Otherwise an
					// existing "abc" with observation "X" becomes "X", a line break, then "abc";
					// the two inserts at index 0 run in reverse so the observation ends up first.
					StringBuffer obs = new StringBuffer( StringUtils.getNullAsEmpty(cabVo.asString("OBSERVACAO")) );
					if (obs.length() == 0) {
						obs.append(observacao);
					} else {
						obs.insert(0, "\n").insert(0, observacao); 
					}
					cabVo.setProperty("OBSERVACAO", obs.toString());
					nota.setValueObject(cabVo); 
				} 
			}
			
			
		}

		// Runs after the observation step, so notes are annotated before deleteRomaneios may
		// remove them.
		boolean ehPreFaturamento = JapeSession.getPropertyAsBoolean(PRE_FATURAMENTO_PROPERTY, Boolean.FALSE);
		if (ehPreFaturamento) {
			deleteRomaneios(ordemCargaVO);
		}
	}

	/**
	 * For each RomaneioCarga child, refuses the delete if its production order (NUNOTAOP) or its
	 * invoice (NUNOTA) has STATUSNOTA "L". Otherwise it removes the romaneio and collects both
	 * note numbers.
	 */
	private void deleteRomaneios(DynamicVO ordemCargaVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> romaneios = ordemCargaVO.asCollection("RomaneioCarga");
		// A set, so a note shared by several romaneios is deleted only once.
		Set<BigDecimal> notasParaExcluir = new HashSet<BigDecimal>();
		for (DynamicVO romaneioVO : romaneios) {
			BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
			DynamicVO ordProdVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaOP);
			if ("L".equals(ordProdVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01482", new IllegalStateException(
						"Ordem de carga não pode ser excluída: romaneio já possui ordem de produção confirmada!"));
			}
			BigDecimal nuNotaFatura = romaneioVO.asBigDecimal("NUNOTA");
			DynamicVO faturaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaFatura);
			if ("L".equals(faturaVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01483", new IllegalStateException(
						"Ordem de carga não pode ser excluída: romaneio já possui fatura confirmada!"));
			}
			dwfFacade.removeEntity("RomaneioCarga", (EntityPrimaryKey) romaneioVO.getPrimaryKey());
			notasParaExcluir.add(nuNotaOP);
			notasParaExcluir.add(nuNotaFatura);
		}

		CACHelper helper = new CACHelper();
		// Each note is looked up first, and a FinderException skips it, so notes that no longer
		// exist are passed over.
		for (BigDecimal nuNota : notasParaExcluir) {
			try {
				dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				helper.excluirNota(nuNota);
			} catch (FinderException ignored) {
			}
		}
	}

	private BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return null;
	}

	/**
	 * Copies hour, minute and second from HORASAIDA onto the date of DTPREVSAIDA and stores the
	 * result in both fields, with milliseconds taken from DTPREVSAIDA. For example, a DTPREVSAIDA
	 * at midnight with HORASAIDA at 14:30:05 makes both fields that day at 14:30:05.
	 */
	private void ajustarDataHoraSaida(DynamicVO vo) {
		Timestamp horaSaida = vo.asTimestamp("HORASAIDA");
		Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");

		if (horaSaida != null && dtPrevSaida != null) {
			Calendar dtPrevSaidaCalendar = Calendar.getInstance();
			dtPrevSaidaCalendar.setTime(dtPrevSaida);

			Calendar horaSaidaCalendar = Calendar.getInstance();
			horaSaidaCalendar.setTime(horaSaida);

			// Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND.
			dtPrevSaidaCalendar.set(11, horaSaidaCalendar.get(11));
			dtPrevSaidaCalendar.set(12, horaSaidaCalendar.get(12));
			dtPrevSaidaCalendar.set(13, horaSaidaCalendar.get(13));

			vo.setProperty("DTPREVSAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
			vo.setProperty("HORASAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
		}
	}
}
