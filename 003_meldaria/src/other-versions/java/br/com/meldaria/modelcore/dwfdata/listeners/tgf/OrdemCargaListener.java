/*
 * Persistence hooks for rows with CODEMP and ORDEMCARGA fields. On every load and on each save,
 * ajustarDataHoraSaida merges the time of HORASAIDA into the date of DTPREVSAIDA. Before an
 * insert, the hook numbers the row from a ControleNumeracao counter plus a mod-11 check digit and
 * stamps the user. Before an update, it stamps the user and runs the field and parent checks
 * unless the com.calculo.frete flag is set; when NUVIAG changes, it also validates the linked
 * documents by SQL and may generate a manifest. Before a delete, it can prepend a note to linked
 * CabecalhoNota rows and remove RomaneioCarga children and their notes.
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
	 * Names the session property whose text beforeDelete prepends to linked notes; when the
	 * property is unset, no note is written.
	 */
	private static final String OBSERVACAO_EXCLUSAO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.observacao.exclusao";
	private static final String PRE_FATURAMENTO_PROPERTY = "br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga";
	private static final String MANIFESTO_PROPERTY = "br.com.mgecom.manifesto.notas.ordemcarga";

	/**
	 * On a row with FRETECALC true and SITUACAO "F", only users whose Usuario record has
	 * ALTORDCFECH true may change these fields.
	 */
	private static final String[] camposRestritos = new String[] { "TIPCALCFRETE", "CODVEICULO", "CODPARCTRANSP",
			"CODROTA", "KMINIC", "KMFIN" };

	/**
	 * Runs on each loaded VO, so readers see DTPREVSAIDA and HORASAIDA already merged.
	 */
	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ajustarDataHoraSaida(vo);
	}

	/**
	 * Both checks run before the counter is touched, so a rejected insert does not consume a
	 * number. The generated ID and the user are set afterwards and overwrite any caller values.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		setHoraSaida(event);

		validarReferenciaCircular(event);

		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("IDORDEMCARGA", getProximoIDOrdemCarga(EntityFacadeFactory.getDWFFacade()));
		vo.setProperty("NUVIAG", null);
		vo.setProperty("ENVIOWMS", "N");
		// CODUSU becomes null when no AuthenticationInfo is current.
		vo.setProperty("CODUSU", getCodUsuarioLogado());
	}

	/**
	 * Increments ULTCOD on the ControleNumeracao row keyed (TGFORD_CODBARRA, 1, ".", 0) and
	 * returns the new value as text with the mod-11 digit from UIDGenerator appended. For example,
	 * ULTCOD 41 is stored as 42 and the result is "42" plus its digit. When the counter row is not
	 * found, it is created with ULTCOD 1 and the code starts from "1".
	 */
	private String getProximoIDOrdemCarga(EntityFacade entityFacade) throws Exception {
		BigDecimal cod = null;
		try {
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ControleNumeracao",
					new Object[] { "TGFORD_CODBARRA", BigDecimal.ONE, ".", BigDecimal.ZERO });
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			// asBigDecimalOrZero treats a null ULTCOD as 0, so the first value handed out is 1.
			cod = vo.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
			vo.setProperty("ULTCOD", cod);
			entity.setValueObject((EntityVO) vo);
		} catch (FinderException finderException) {
			cod = BigDecimal.ONE;

			DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			vo.setProperty("ARQUIVO", "TGFORD_CODBARRA");
			vo.setProperty("CODEMP", BigDecimal.ONE);
			vo.setProperty("SERIE", ".");
			vo.setProperty("CODMODDOC", BigDecimal.ZERO);
			vo.setProperty("ULTCOD", cod);
			entityFacade.createEntity("ControleNumeracao", (EntityVO) vo);
		}
		String strCode = cod.toString();
		return strCode + UIDGenerator.getMod11Digit(strCode);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		BigDecimal codUsuLogado = getCodUsuarioLogado();
		if (codUsuLogado != null) {
			vo.setProperty("CODUSU", codUsuLogado);
			modifingFields.setReavaliate(true);
		}

		// When the com.calculo.frete session flag is true, the restricted-field check, HORASAIDA
		// handling and parent check are skipped. The user stamp above and the NUVIAG block below
		// still run.
		if (!JapeSession.getPropertyAsBoolean("com.calculo.frete", Boolean.FALSE).booleanValue()) {
			validarCamposModificados(event);
			setHoraSaida(event);
			validarReferenciaCircular(event);
		}
		// The query queValidaNotasMDFe.sql, loaded alongside ManifestoHelpper, must return at
		// least one row for this CODEMP and ORDEMCARGA, or the update fails. The check runs even
		// when NUVIAG is being cleared, but a manifest is generated only for a non-null NUVIAG.
		if (modifingFields.isModifing("NUVIAG")) {
			ManifestoHelpper helpper = new ManifestoHelpper();
			JdbcWrapper jdbcWrapper = null;
			NativeSql sql;
			try {
				jdbcWrapper = event.getJdbcWrapper();
				// The session opened here is closed in the finally block, even when the query or
				// manifest generation throws.
				jdbcWrapper.openSession();
				sql = new NativeSql(jdbcWrapper);
				sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
				sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
				sql.setNamedParameter("ORDEMCARGA", vo.asBigDecimal("ORDEMCARGA"));
				ResultSet rs = sql.executeQuery();
				if (!rs.next()) {
					throw new Exception(
							"Não foram encontrados documentos de venda, transferência ou conhecimento de transporte na(s) ordem(ns) de carga com os modelos de documentos 1, 1A, 4, 8, 55 ou 57.");
				}
				NativeSql.releaseResources(sql);
				if (vo.asBigDecimal("NUVIAG") != null) {
					ServiceContext ctx = ServiceContext.getCurrent();
					helpper.gerarManifesto(vo, ctx);
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * Defaults a missing HORASAIDA to DTPREVSAIDA and then merges the two fields. When HORASAIDA
	 * is already set, its time of day replaces the time held in DTPREVSAIDA.
	 */
	private void setHoraSaida(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();

		Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");
		if ((dtPrevSaida != null) && (vo.getProperty("HORASAIDA") == null)) {
			vo.setProperty("HORASAIDA", dtPrevSaida);
		}

		ajustarDataHoraSaida(vo);
	}

	/**
	 * Returns at once unless FRETECALC is true and SITUACAO is "F". Otherwise it collects the
	 * restricted fields being modified and, if any are found, loads the Usuario for the
	 * authenticated user. It throws unless that user's ALTORDCFECH is true. For example, changing
	 * CODROTA and KMFIN gives a message ending "CODROTA, KMFIN", in the order the fields appear in
	 * camposRestritos.
	 */
	private void validarCamposModificados(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if ((!vo.asBoolean("FRETECALC").booleanValue()) || (!"F".equals(vo.asString("SITUACAO")))) {
			return;
		}

		Collection<String> camposRestritosModificados = new ArrayList<String>();
		String[] campos;
		int length = (campos = camposRestritos).length;
		for (int i = 0; i < length; i++) {
			String campo = campos[i];
			if (event.getModifingFields().isModifing(campo)) {
				camposRestritosModificados.add(campo);
			}
		}

		if (camposRestritosModificados.isEmpty()) {
			return;
		}
		// The user comes from the authInfo session property, not from
		// AuthenticationInfo.getCurrentOrNull as in getCodUsuarioLogado.
		BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
				userID);
		if (!usuarioVO.asBoolean("ALTORDCFECH").booleanValue()) {
			StringBuffer msg = new StringBuffer();
			msg.append(
					"Você não possui privilégio para modificar o(s) seguinte(s) campo(s) em uma Ordem da Carga fechada com frete calculado: ");
			// primeiro suppresses the separator before the first field name.
			boolean primeiro = true;
			for (String campo : camposRestritosModificados) {
				if (primeiro) {
					primeiro = false;
				} else {
					msg.append(", ");
				}
				msg.append(campo);
			}
			throw new Exception(msg.toString());
		}
	}

	/**
	 * Only a direct self-reference is rejected, and longer parent chains are not followed. For
	 * example, ORDEMCARGA 10 with ORDEMCARGAPAI 10 throws, while ORDEMCARGAPAI 11 or null passes.
	 */
	private void validarReferenciaCircular(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal ordemCargaPai = vo.asBigDecimal("ORDEMCARGAPAI");
		if ((ordemCargaPai == null) || (!ordemCargaPai.equals(vo.asBigDecimal("ORDEMCARGA")))) {
			return;
		}

		throw new PersistenceException(new StringBuilder("Erro de referência circular no cadastro da Ordem de Carga ")
				.append(vo.asBigDecimal("ORDEMCARGA")).append(" da Empresa ").append(vo.asBigDecimal("CODEMP"))
				.toString());
	}

	/**
	 * Note prepending and romaneio removal are independent. The first needs the note property to
	 * be set; the second needs the session flag read below to be true.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ordemCargaVO = (DynamicVO) event.getVo();
		String observacao = JapeSession.getPropertyAsString(OBSERVACAO_EXCLUSAO_PROPERTY);
		if (observacao != null) {
			// this.NUNOTA refers to the CabecalhoNota being searched, and a note matches when a
			// TGFROM row links it by NUNOTA or NUNOTAOP. The two placeholders take CODEMP and
			// ORDEMCARGA in that order.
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
			Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(
					new FinderWrapper("CabecalhoNota", where.toString(), new Object[] {
							ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") }));

			if (!notas.isEmpty()) {
				for (PersistentLocalEntity nota : notas) {
					DynamicVO cabVo = (DynamicVO) nota.getValueObject();
					StringBuffer obs = new StringBuffer(StringUtils.getNullAsEmpty(cabVo.asString("OBSERVACAO")));
					// An empty or null OBSERVACAO becomes just the note. Otherwise the result is
					// the note, a newline, then the old text: old "abc" with note "X" gives
					// "X\nabc".
					if (obs.length() == 0) {
						obs.append(observacao);
					} else {
						obs.insert(0, "\n").insert(0, observacao);
					}
					cabVo.setProperty("OBSERVACAO", obs.toString());
					nota.setValueObject((EntityVO) cabVo);
				}
			}
		}
		// The pre-faturamento flag defaults to false, so romaneios are removed only when a caller
		// sets it explicitly.
		boolean ehPreFaturamento = JapeSession
				.getPropertyAsBoolean("br.com.meldaria.mgecom.producao.prefaturamento.ordemcarga", Boolean.FALSE)
				.booleanValue();

		if (ehPreFaturamento)
			deleteRomaneios(ordemCargaVO);
	}

	/**
	 * For each RomaneioCarga child, it throws if either the NUNOTAOP note or the NUNOTA note has
	 * STATUSNOTA "L"; otherwise it removes that romaneio. The check runs per romaneio inside the
	 * loop, so a rejection on a later romaneio comes after earlier ones in this call were removed.
	 * The notes are then excluded through CACHelper.
	 */
	private void deleteRomaneios(DynamicVO ordemCargaVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> romaneios = ordemCargaVO.asCollection("RomaneioCarga");
		// A Set means a note shared by several romaneios is passed to excluirNota only once.
		Set<BigDecimal> notasParaExcluir = new HashSet<BigDecimal>();
		for (DynamicVO romaneioVO : romaneios) {
			BigDecimal nuNotaOP = romaneioVO.asBigDecimal("NUNOTAOP");
			DynamicVO ordProdVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaOP);
			if ("L".equals(ordProdVO.asString("STATUSNOTA"))) {
				throw new IllegalStateException(
						"Ordem de carga não pode ser excluída: romaneio já possui ordem de produção confirmada!");
			}

			BigDecimal nuNotaFatura = romaneioVO.asBigDecimal("NUNOTA");
			DynamicVO faturaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaFatura);
			if ("L".equals(faturaVO.asString("STATUSNOTA"))) {
				throw new IllegalStateException(
						"Ordem de carga não pode ser excluída: romaneio já possui fatura confirmada!");
			}
			dwfFacade.removeEntity("RomaneioCarga", (EntityPrimaryKey) romaneioVO.getPrimaryKey());

			notasParaExcluir.add(nuNotaOP);
			notasParaExcluir.add(nuNotaFatura);
		}
		CACHelper helper = new CACHelper();
		// Each note is looked up again first. A FinderException means it no longer exists, and it
		// is skipped.
		for (BigDecimal nuNota : notasParaExcluir)
			try {
				dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				helper.excluirNota(nuNota);
			} catch (FinderException e) {
				// nota inexistente: nada a excluir
			}
	}

	/**
	 * Returns null rather than failing when no AuthenticationInfo is current. An insert then
	 * stores a null CODUSU, and an update skips the stamp.
	 */
	private BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return null;
	}

	/**
	 * Copies the hour, minute and second of HORASAIDA onto the date of DTPREVSAIDA in the default
	 * time zone and stores the result in both fields. Milliseconds keep DTPREVSAIDA's value. For
	 * example, DTPREVSAIDA on day D at 00:00 and HORASAIDA at 14:30:00 on another day both become
	 * day D at 14:30:00. Nothing changes if either field is null.
	 */
	private void ajustarDataHoraSaida(DynamicVO vo) {
		Timestamp horaSaida = vo.asTimestamp("HORASAIDA");
		Timestamp dtPrevSaida = vo.asTimestamp("DTPREVSAIDA");

		if (horaSaida == null || dtPrevSaida == null)
			return;

		Calendar dtPrevSaidaCalendar = Calendar.getInstance();
		dtPrevSaidaCalendar.setTime(dtPrevSaida);

		Calendar horaSaidaCalendar = Calendar.getInstance();
		horaSaidaCalendar.setTime(horaSaida);

		dtPrevSaidaCalendar.set(Calendar.HOUR_OF_DAY, horaSaidaCalendar.get(Calendar.HOUR_OF_DAY));
		dtPrevSaidaCalendar.set(Calendar.MINUTE, horaSaidaCalendar.get(Calendar.MINUTE));
		dtPrevSaidaCalendar.set(Calendar.SECOND, horaSaidaCalendar.get(Calendar.SECOND));

		vo.setProperty("DTPREVSAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
		vo.setProperty("HORASAIDA", new Timestamp(dtPrevSaidaCalendar.getTimeInMillis()));
	}
}
