/*
 * Serves budget transfer requests as a session bean. It loads entity filters for the transfer
 * screen, confirms a transfer, and reverses one. Confirming debits one or more origin budget lines
 * and credits a single destination line, all under one TransferenciaVerbaOrcamento header.
 * Reversing deletes the header's Transferencia rows after checking that credited funds are still
 * available. Each public method opens a JapeSession and closes it in finally. Confirm and reverse
 * send every failure through throwExceptionRollingBack, which needs the container to have called
 * setSessionContext first. montarCamposParaTransVO builds one common field map that feeds both the
 * equality check and row construction.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PlanejamentoOrcamentarioHelpper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Every write happens inside the container transaction of the calling method, so a failure part
 * way through is undone by marking that transaction rollback-only rather than by deleting rows by
 * hand.
 */
public class TransferenciaOrcamentariaSPBean implements SessionBean {

	/**
	 * Injected by the container through setSessionContext; throwExceptionRollingBack depends on it
	 * being non-null when setRollbackOnly is called.
	 */
	private SessionContext sessionContext;
	/**
	 * Used only to reduce timestamps to day precision when comparing origin and destination, so
	 * two timestamps on the same day at different hours format to the same string and count as
	 * equal.
	 */
	private static final SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * The three lifecycle callbacks are empty because the bean holds no resources between calls;
	 * each request opens and closes its own sessions.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

	/**
	 * The rollback flag is set before the error is passed to MGEModelException.throwMe, so any
	 * entity already created or removed in the current call is discarded even though earlier
	 * createEntity or remove calls returned normally.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Read-only request: it resolves the planning helper by a fixed resource id and returns its
	 * transfer filters under "filtrosEntidades". Because nothing is written, errors go straight to
	 * throwMe without marking the transaction rollback-only.
	 */
	public void carregarPlanejamentoMeta(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");

			String resourceIDPlanejamentoOrcamentario = "br.com.meldaria.com.cfg.planejamentoOrcamentario";
			PlanejamentoOrcamentarioHelpper planejamentoHelpper;
			planejamentoHelpper = PlanejamentoOrcamentarioHelpper.getPlanejamentoOrcamentarioHelpper(resourceIDPlanejamentoOrcamentario);
			JsonObject json = new JsonObject();
			json.add("filtrosEntidades", planejamentoHelpper.getFiltrosEntidadesParaTransferencia(param));
			ctx.setJsonResponse(json);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects param.periodo.periodo (int), param.metaDestino (object) and param.metasOrigem
	 * (array). Order of writes: the header first, then the credit row, then one debit row per
	 * origin. The header must come first because its NUTVO is read back from the VO and copied
	 * into every row.
	 */
	public void confirmarTransferenciaOrcamentaria(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		boolean transferenciaRealizada = false;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			JsonObject periodo = param.getAsJsonObject("periodo");

			JsonObject metaDestino = param.getAsJsonObject("metaDestino");
			// PERIODO is copied into the destination JSON because getCondicaoMetaDestino needs it
			// to turn DTREF into the start of the period when building the finder.
			metaDestino.addProperty("PERIODO", periodo.get("periodo").getAsInt());

			JsonArray metasOrigemArray = (JsonArray) JsonUtils.getJsonElement(param, "metasOrigem");
			// A missing or empty origin array is rejected before any lookup or write. This also
			// guarantees that the later iterator().next() on the debit list finds an element.
			if (metasOrigemArray == null || metasOrigemArray.size() == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02173", new Exception("Transferência inválida. Orçamento origem da transferência não encontrado."));

			List<JsonObject> metasOrigemList = JsonUtils.getJsonObjectList(metasOrigemArray);

			//procurar destino
			Map<String, Object> filtros = getCondicaoMetaDestino(metaDestino);
			// The condition string and values array come from getCondicaoMetaDestino with matching
			// placeholder order; an absent destination field becomes zero, so it only matches rows
			// holding zero.
			FinderWrapper finder = new FinderWrapper("MetaAtual", (String) filtros.get("condicoes"), (Object[]) filtros.get("valores"));
			Collection<DynamicVO> metaAtualCollection = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			boolean remanejamentoSaldos = MGECoreParameter.getParameterAsBoolean("mgemodelcore.remanejamento.saldos.entre.naturezas");

			// When no MetaAtual matches, the request fails unless the remanejamento parameter is
			// on; with it on, execution continues into the branch below that builds a destination
			// VO from the request.
			if (metaAtualCollection.size() <= 0 && !remanejamentoSaldos) // No caso do parametro de remanejamento de saldos estiver habilitado,
				// sera criado uma MetaAtual para o orçamento destino
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02173", new Exception("Transferência inválida. Orçamento destino da transferência não encontrado."));

			DynamicVO metaDestinoVO = null;
			// The new destination VO is filled from the request JSON but never passed to
			// createEntity here. It only serves the equality check and the credit row's fields.
			// When several rows match, only the first returned is used.
			if (metaAtualCollection.size() == 0) {
				metaDestinoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MetaAtual");
				Map<String, Object> camposMetaDestino = montarCamposParaTransVO(metaDestino, null);
				for (Entry<String, Object> campoEntry : camposMetaDestino.entrySet())
					metaDestinoVO.setProperty(campoEntry.getKey(), campoEntry.getValue());
			} else {
				metaDestinoVO = metaAtualCollection.iterator().next();
			}

			//Inicializar a lista de transferencias
			List<DynamicVO> transferenciasVO = new LinkedList<DynamicVO>();

			//Acumular o valor total das transferências
			BigDecimal vlrTotalTransf = BigDecimal.ZERO;

			//montar a lista de transferencias
			for (JsonObject metaAtual : metasOrigemList) {
				metaAtual.addProperty("PERIODO", periodo.get("periodo").getAsInt());
				Map<String, Object> camposMetaOrigemVO = montarCamposParaTransVO(metaAtual, null);

				//Verificar se origem é igual destino. Se forem iguais, não permitir a transferência.
				if (verificarTransferenciaMetasIguais(camposMetaOrigemVO, metaDestinoVO)) {
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "transfRealizada", false);
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02173", new Exception("Transferência inválida. Origem e destino da transferência não podem ser iguais."));
				}

				//acumular o valor da transferência
				BigDecimal vlrTransf = JsonUtils.getBigDecimalOrZero(metaAtual, "VLRTRANSF");
				vlrTotalTransf = vlrTotalTransf.add(vlrTransf);

				//criar transferência a debitar
				DynamicVO debitarTransfVO = criarTransferenciaVO(camposMetaOrigemVO, dwfEntityFacade);
				// Debit rows keep VALOR positive and carry the direction in SINAL (-1).
				// validarEstorno relies on this, checking only rows whose SINAL is positive.
				debitarTransfVO.setProperty("SINAL", BigDecimal.ONE.negate());
				debitarTransfVO.setProperty("VALOR", vlrTransf);

				//adicionar transferência vo a lista
				transferenciasVO.add(debitarTransfVO);
			}

			//criar TransferenciaVerbaOrcamento
			DynamicVO transfVerbaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaVerbaOrcamento");
			transfVerbaVO.setProperty("DHTRANSF", TimeUtils.getNow());
			transfVerbaVO.setProperty("VLRTRANSF", vlrTotalTransf);
			// The header's CODMETA comes from the first origin only; the list is non-empty because
			// of the earlier size check.
			transfVerbaVO.setProperty("CODMETA", transferenciasVO.iterator().next().getProperty("CODMETA"));
			dwfEntityFacade.createEntity("TransferenciaVerbaOrcamento", (EntityVO) transfVerbaVO);

			//criar transferência a creditar
			Map<String, Object> camposMetaDestinoVO = montarCamposParaTransVO(null, metaDestinoVO);
			DynamicVO creditarTransfVO = criarTransferenciaVO(camposMetaDestinoVO, dwfEntityFacade);
			creditarTransfVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
			creditarTransfVO.setProperty("SINAL", BigDecimal.ONE);
			creditarTransfVO.setProperty("VALOR", vlrTotalTransf);
			// Links the credit row to the header; estornarTransferenciaOrcamentaria later finds
			// all rows of a transfer by this NUTVO.
			creditarTransfVO.setProperty("NUTVO", transfVerbaVO.getProperty("NUTVO"));

			//criar transferência a creditar
			dwfEntityFacade.createEntity("Transferencia", (EntityVO) creditarTransfVO);

			// Debit rows are persisted only after the header and credit row exist, each getting
			// the same NUTVO so a reversal removes them together.
			for (DynamicVO debitarTransfVO : transferenciasVO) {
				debitarTransfVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
				debitarTransfVO.setProperty("NUTVO", transfVerbaVO.getProperty("NUTVO"));
				dwfEntityFacade.createEntity("Transferencia", (EntityVO) debitarTransfVO);
			}

			transferenciaRealizada = true;
			// Reports success in the response body only after every createEntity call has
			// returned.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "transfRealizada", transferenciaRealizada);

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses a transfer identified by param.NUTVO; a missing value becomes zero. Every row is
	 * validated and removed one at a time, and the header is removed last. If a later row fails
	 * validation after earlier rows were removed, the rollback-only mark undoes those removals.
	 */
	public void estornarTransferenciaOrcamentaria(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queRecursoDisponivel = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			BigDecimal nuTvo = JsonUtils.getBigDecimalOrZero(param, "NUTVO");

			queRecursoDisponivel = new NativeSql(jdbc);
			// Statement reuse lets one prepared query serve every credit row in the loop below,
			// with only the bound parameters changing between executions.
			queRecursoDisponivel.setReuseStatements(true);
			queRecursoDisponivel.loadSql(TransferenciaOrcamentariaSPBean.class, "TransferenciaOrcamentariaSPBean_queRecursoDisponivel.sql");
			Collection<String> comentarios = Arrays.asList("DTREF", "CODEMP", "CODPARC", "CODLOCAL", "CODREG", "CODPROD", "CODGRUPOPROD", "CODCENCUS", "CODNAT", "CODUF", "CODCID", "CODPAIS", "CODTIPPARC", "CODVEND", "CODGER", "CODPROJ", "MARCA",
					"CODGRUPONAT");
			// removeSQLComment is applied once for each named filter before any execution, so the
			// query text is settled before the loop and stays the same for every row.
			for (String c : comentarios)
				queRecursoDisponivel.removeSQLComment(c);

			// The header is looked up before its rows so that a NUTVO with no header fails before
			// any Transferencia is touched.
			PersistentLocalEntity transfVerbaEntity = dwfFacade.findEntityByPrimaryKey("TransferenciaVerbaOrcamento", new Object[] { nuTvo });

			Collection<PersistentLocalEntity> transferencias = dwfFacade.findByDynamicFinder(new FinderWrapper("Transferencia", "this.NUTVO = ?", new Object[] { nuTvo }));
			for (PersistentLocalEntity transfEntity : transferencias) {
				DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
				validarEstorno(queRecursoDisponivel, transfVO);

				transfEntity.remove();
			}

			transfVerbaEntity.remove();

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			// Resources are released in the reverse order of opening: the query, then the JDBC
			// session, then the Jape session.
			NativeSql.releaseResources(queRecursoDisponivel);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only credit rows (SINAL > 0) are checked, since reversing a debit returns money to its
	 * origin. The query row gives saldo = ORCADO - REALIZADO + EXTRAS, with nulls as zero. For
	 * example, 1000 - 900 + 0 = 100.00; reversing VALOR 100 leaves 0 and is refused, while VALOR
	 * 80 leaves 20 and passes. If the query returns no row, no check is made and the row is
	 * removed.
	 */
	private void validarEstorno(NativeSql queRecursoDisponivel, DynamicVO transfVO) throws Exception {
		if (transfVO.asInt("SINAL") <= 0)
			return;

		// Required because the statement is reused across rows; without clearing, a parameter from
		// the previous transfer row could remain bound.
		queRecursoDisponivel.cleanParameters();
		queRecursoDisponivel.setNamedParameter("CODMETA", transfVO.asBigDecimalOrZero("CODMETA"));
		queRecursoDisponivel.setNamedParameter("DTREF", transfVO.asTimestamp("DTREF"));
		queRecursoDisponivel.setNamedParameter("CODEMP", transfVO.asBigDecimalOrZero("CODEMP"));
		queRecursoDisponivel.setNamedParameter("CODPARC", transfVO.asBigDecimalOrZero("CODPARC"));
		queRecursoDisponivel.setNamedParameter("CODLOCAL", transfVO.asBigDecimalOrZero("CODLOCAL"));
		queRecursoDisponivel.setNamedParameter("CODREG", transfVO.asBigDecimalOrZero("CODREG"));
		queRecursoDisponivel.setNamedParameter("CODPROD", transfVO.asBigDecimalOrZero("CODPROD"));
		queRecursoDisponivel.setNamedParameter("CODGRUPOPROD", transfVO.asBigDecimalOrZero("CODGRUPOPROD"));
		queRecursoDisponivel.setNamedParameter("CODCENCUS", transfVO.asBigDecimalOrZero("CODCENCUS"));
		queRecursoDisponivel.setNamedParameter("CODNAT", transfVO.asBigDecimalOrZero("CODNAT"));
		queRecursoDisponivel.setNamedParameter("CODUF", transfVO.asBigDecimalOrZero("CODUF"));
		queRecursoDisponivel.setNamedParameter("CODCID", transfVO.asBigDecimalOrZero("CODCID"));
		queRecursoDisponivel.setNamedParameter("CODPAIS", transfVO.asBigDecimalOrZero("CODPAIS"));
		queRecursoDisponivel.setNamedParameter("CODTIPPARC", transfVO.asBigDecimalOrZero("CODTIPPARC"));
		queRecursoDisponivel.setNamedParameter("CODVEND", transfVO.asBigDecimalOrZero("CODVEND"));
		queRecursoDisponivel.setNamedParameter("CODGER", transfVO.asBigDecimalOrZero("CODGER"));
		queRecursoDisponivel.setNamedParameter("CODPROJ", transfVO.asBigDecimalOrZero("CODPROJ"));
		queRecursoDisponivel.setNamedParameter("CODGRUPONAT", transfVO.asBigDecimalOrZero("CODGRUPONAT"));
		queRecursoDisponivel.setNamedParameter("MARCA", transfVO.asString("MARCA"));
		queRecursoDisponivel.setNamedParameter("CONTROLE", transfVO.asString("CONTROLE"));

		ResultSet rs = null;
		try {
			rs = queRecursoDisponivel.executeQuery();
			if (rs.next()) {
				BigDecimal orcado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORCADO"));
				BigDecimal realizado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REALIZADO"));
				BigDecimal extras = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EXTRAS"));
				// setScale(2) without a rounding mode throws ArithmeticException if the sum has
				// nonzero digits past two decimals, which aborts the reversal through the caller's
				// catch.
				BigDecimal saldo = orcado.subtract(realizado).add(extras).setScale(2);
				if (saldo.subtract(transfVO.asBigDecimalOrZero("VALOR")).compareTo(BigDecimal.ZERO) <= 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06484", new Exception("Estorno proibido! O recurso transferido já foi utilizado."));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Builds the same 20 keys from either source, so its output can be compared with
	 * verificarTransferenciaMetasIguais and copied by criarTransferenciaVO. JSON wins when both
	 * arguments are given. With both null the map is empty, and criarTransferenciaVO would then
	 * set every field to null. Numeric codes default to zero, while DTREF, CONTROLE and MARCA may
	 * be null.
	 */
	private Map<String, Object> montarCamposParaTransVO(JsonObject metaJson, DynamicVO metaVO) {
		Map<String, Object> camposVO = new HashMap<>();
		if (metaJson != null) {
			camposVO.put("CODMETA", JsonUtils.getBigDecimalOrZero(metaJson, "CODMETA"));
			camposVO.put("DTREF", JsonUtils.getTimestamp(metaJson, "DTREF"));
			camposVO.put("CODEMP", JsonUtils.getBigDecimalOrZero(metaJson, "CODEMP"));
			camposVO.put("CODPROD", JsonUtils.getBigDecimalOrZero(metaJson, "CODPROD"));
			camposVO.put("CODGRUPOPROD", JsonUtils.getBigDecimalOrZero(metaJson, "CODGRUPOPROD"));
			camposVO.put("CODLOCAL", JsonUtils.getBigDecimalOrZero(metaJson, "CODLOCAL"));
			camposVO.put("CODPROJ", JsonUtils.getBigDecimalOrZero(metaJson, "CODPROJ"));
			camposVO.put("CODCENCUS", JsonUtils.getBigDecimalOrZero(metaJson, "CODCENCUS"));
			camposVO.put("CODNAT", JsonUtils.getBigDecimalOrZero(metaJson, "CODNAT"));
			camposVO.put("CODREG", JsonUtils.getBigDecimalOrZero(metaJson, "CODREG"));
			camposVO.put("CODGER", JsonUtils.getBigDecimalOrZero(metaJson, "CODGER"));
			camposVO.put("CODVEND", JsonUtils.getBigDecimalOrZero(metaJson, "CODVEND"));
			camposVO.put("CODPARC", JsonUtils.getBigDecimalOrZero(metaJson, "CODPARC"));
			camposVO.put("CODUF", JsonUtils.getBigDecimalOrZero(metaJson, "CODUF"));
			camposVO.put("CODCID", JsonUtils.getBigDecimalOrZero(metaJson, "CODCID"));
			camposVO.put("CODPAIS", JsonUtils.getBigDecimalOrZero(metaJson, "CODPAIS"));
			camposVO.put("CODTIPPARC", JsonUtils.getBigDecimalOrZero(metaJson, "CODTIPPARC"));
			camposVO.put("CONTROLE", JsonUtils.getString(metaJson, "CONTROLE"));
			camposVO.put("MARCA", JsonUtils.getString(metaJson, "MARCA"));
			camposVO.put("CODGRUPONAT", JsonUtils.getBigDecimalOrZero(metaJson, "CODGRUPONAT"));
		} else if (metaVO != null) {
			camposVO.put("CODMETA", metaVO.asBigDecimalOrZero("CODMETA"));
			camposVO.put("DTREF", metaVO.asTimestamp("DTREF"));
			camposVO.put("CODEMP", metaVO.asBigDecimalOrZero("CODEMP"));
			camposVO.put("CODPROD", metaVO.asBigDecimalOrZero("CODPROD"));
			camposVO.put("CODGRUPOPROD", metaVO.asBigDecimalOrZero("CODGRUPOPROD"));
			camposVO.put("CODLOCAL", metaVO.asBigDecimalOrZero("CODLOCAL"));
			camposVO.put("CODPROJ", metaVO.asBigDecimalOrZero("CODPROJ"));
			camposVO.put("CODCENCUS", metaVO.asBigDecimalOrZero("CODCENCUS"));
			camposVO.put("CODNAT", metaVO.asBigDecimalOrZero("CODNAT"));
			camposVO.put("CODREG", metaVO.asBigDecimalOrZero("CODREG"));
			camposVO.put("CODGER", metaVO.asBigDecimalOrZero("CODGER"));
			camposVO.put("CODVEND", metaVO.asBigDecimalOrZero("CODVEND"));
			camposVO.put("CODPARC", metaVO.asBigDecimalOrZero("CODPARC"));
			camposVO.put("CODUF", metaVO.asBigDecimalOrZero("CODUF"));
			camposVO.put("CODCID", metaVO.asBigDecimalOrZero("CODCID"));
			camposVO.put("CODPAIS", metaVO.asBigDecimalOrZero("CODPAIS"));
			camposVO.put("CODTIPPARC", metaVO.asBigDecimalOrZero("CODTIPPARC"));
			camposVO.put("CONTROLE", metaVO.asString("CONTROLE"));
			camposVO.put("MARCA", metaVO.asString("MARCA"));
			camposVO.put("CODGRUPONAT", metaVO.asBigDecimalOrZero("CODGRUPONAT"));
		}
		return camposVO;
	}

	/**
	 * Starts from "equal" and clears the flag on the first differing field, checking all of them
	 * either way. Numeric nulls compare as zero and string nulls as empty. DTREF is compared only
	 * when both sides have it, at day precision. For example, origin CODNAT 10 against destination
	 * CODNAT 20 returns false, so the transfer is allowed.
	 */
	private boolean verificarTransferenciaMetasIguais(Map<String, Object> camposMetaOrigemVO, DynamicVO metaDestinoVO) {
		boolean transferenciaEntreMetasIguais = true;

		if (camposMetaOrigemVO.containsKey("DTREF") && camposMetaOrigemVO.get("DTREF") != null && metaDestinoVO.containsProperty("DTREF") && metaDestinoVO.getProperty("DTREF") != null)
			if (!(DDMMYYYY.format((Timestamp) camposMetaOrigemVO.get("DTREF"))).equals(DDMMYYYY.format(metaDestinoVO.asTimestamp("DTREF"))))
				transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODMETA")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODMETA"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODEMP")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODEMP"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODPROD")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODPROD"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODGRUPOPROD")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODGRUPOPROD"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODLOCAL")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODLOCAL"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODPROJ")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODPROJ"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODCENCUS")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODCENCUS"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODNAT")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODNAT"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODREG")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODREG"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODGER")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODGER"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODVEND")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODVEND"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODPARC")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODPARC"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODUF")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODUF"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODCID")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODCID"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODPAIS")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODPAIS"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODTIPPARC")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODTIPPARC"))) != 0)
			transferenciaEntreMetasIguais = false;

		if (!StringUtils.getNullAsEmpty((String) camposMetaOrigemVO.get("CONTROLE")).equals(StringUtils.getNullAsEmpty(metaDestinoVO.asString("CONTROLE"))))
			transferenciaEntreMetasIguais = false;

		if (!StringUtils.getNullAsEmpty((String) camposMetaOrigemVO.get("MARCA")).equals(StringUtils.getNullAsEmpty(metaDestinoVO.asString("MARCA"))))
			transferenciaEntreMetasIguais = false;

		if (BigDecimalUtil.getValueOrZero((BigDecimal) camposMetaOrigemVO.get("CODGRUPONAT")).compareTo(BigDecimalUtil.getValueOrZero(metaDestinoVO.asBigDecimal("CODGRUPONAT"))) != 0)
			transferenciaEntreMetasIguais = false;

		return transferenciaEntreMetasIguais;
	}

	/**
	 * Copies the 20 map fields with casts, so a value of the wrong type raises ClassCastException.
	 * Reference fields such as NUNOTA and NUFIN are fixed at zero, and the current user is
	 * recorded as both creator and releaser. The caller must still set SINAL, VALOR and NUTVO, and
	 * confirmarTransferenciaOrcamentaria does so before createEntity.
	 */
	private DynamicVO criarTransferenciaVO(Map<String, Object> camposVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO newTransfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
		newTransfVO.setProperty("CODMETA", (BigDecimal) camposVO.get("CODMETA"));
		newTransfVO.setProperty("DTREF", (Timestamp) camposVO.get("DTREF"));
		newTransfVO.setProperty("CODEMP", (BigDecimal) camposVO.get("CODEMP"));
		newTransfVO.setProperty("CODPROD", (BigDecimal) camposVO.get("CODPROD"));
		newTransfVO.setProperty("CODGRUPOPROD", (BigDecimal) camposVO.get("CODGRUPOPROD"));
		newTransfVO.setProperty("CODLOCAL", (BigDecimal) camposVO.get("CODLOCAL"));
		newTransfVO.setProperty("CODPROJ", (BigDecimal) camposVO.get("CODPROJ"));
		newTransfVO.setProperty("CODCENCUS", (BigDecimal) camposVO.get("CODCENCUS"));
		newTransfVO.setProperty("CODNAT", (BigDecimal) camposVO.get("CODNAT"));
		newTransfVO.setProperty("CODREG", (BigDecimal) camposVO.get("CODREG"));
		newTransfVO.setProperty("CODGER", (BigDecimal) camposVO.get("CODGER"));
		newTransfVO.setProperty("CODVEND", (BigDecimal) camposVO.get("CODVEND"));
		newTransfVO.setProperty("CODPARC", (BigDecimal) camposVO.get("CODPARC"));
		newTransfVO.setProperty("CODUF", (BigDecimal) camposVO.get("CODUF"));
		newTransfVO.setProperty("CODCID", (BigDecimal) camposVO.get("CODCID"));
		newTransfVO.setProperty("CODPAIS", (BigDecimal) camposVO.get("CODPAIS"));
		newTransfVO.setProperty("CODTIPPARC", (BigDecimal) camposVO.get("CODTIPPARC"));
		newTransfVO.setProperty("CONTROLE", (String) camposVO.get("CONTROLE"));
		newTransfVO.setProperty("MARCA", (String) camposVO.get("MARCA"));
		newTransfVO.setProperty("CODGRUPONAT", (BigDecimal) camposVO.get("CODGRUPONAT"));
		newTransfVO.setProperty("SEQUENCIA", BigDecimal.ZERO);

		newTransfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
		newTransfVO.setProperty("NUNOTA", BigDecimal.ZERO);
		newTransfVO.setProperty("NUFIN", BigDecimal.ZERO);
		newTransfVO.setProperty("GRAU", BigDecimal.ZERO);
		newTransfVO.setProperty("DTALTER", TimeUtils.getNow());
		newTransfVO.setProperty("TIPO", "M");
		newTransfVO.setProperty("STATUS", "A");

		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		newTransfVO.setProperty("CODUSU", codUsu);
		newTransfVO.setProperty("CODUSULIB", codUsu);

		return newTransfVO;
	}

	/**
	 * Builds a 21-placeholder condition and a values list in exactly the same order: 16 numeric
	 * codes, CONTROLE, MARCA, CODGRUPONAT, DTREF and DIA. Adding or reordering a condition without
	 * doing the same for the values would bind values to the wrong columns.
	 */
	private Map<String, Object> getCondicaoMetaDestino(JsonObject metaDestino) {
		Map<String, Object> filtros = new HashMap<String, Object>();
		StringBuffer where = new StringBuffer();
		where.append(" this.CODMETA = ?");
		where.append(" AND this.CODEMP = ?");
		where.append(" AND this.CODPROD = ?");
		where.append(" AND this.CODGRUPOPROD = ?");
		where.append(" AND this.CODLOCAL = ?");
		where.append(" AND this.CODPROJ = ?");
		where.append(" AND this.CODCENCUS = ?");
		where.append(" AND this.CODNAT = ?");
		where.append(" AND this.CODREG = ?");
		where.append(" AND this.CODGER = ?");
		where.append(" AND this.CODVEND = ?");
		where.append(" AND this.CODPARC = ?");
		where.append(" AND this.CODUF = ?");
		where.append(" AND this.CODCID = ?");
		where.append(" AND this.CODPAIS = ?");
		where.append(" AND this.CODTIPPARC = ?");
		where.append(" AND this.CONTROLE = ?");
		where.append(" AND this.MARCA = ?");
		where.append(" AND this.CODGRUPONAT = ?");
		where.append(" AND this.DTREF = ?");
		where.append(" AND this.DIA = ?");

		List<Object> valores = new LinkedList<Object>();
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODMETA"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODEMP"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODPROD"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODGRUPOPROD"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODLOCAL"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODPROJ"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODCENCUS"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODNAT"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODREG"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODGER"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODVEND"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODPARC"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODUF"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODCID"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODPAIS"));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODTIPPARC"));
		// An empty CONTROLE or MARCA is bound as a single space, because a null bind never
		// satisfies SQL equality and would match no row.
		valores.add(StringUtils.isNotEmpty(JsonUtils.getString(metaDestino, "CONTROLE"))? JsonUtils.getString(metaDestino, "CONTROLE") : " ");
		valores.add(StringUtils.isNotEmpty(JsonUtils.getString(metaDestino, "MARCA"))? JsonUtils.getString(metaDestino, "MARCA") : " ");
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "CODGRUPONAT"));
		// A missing DTREF falls back to today. Either way the bound value is the period start that
		// TimeUtils.getInicioPeriodo computes from the date and the PERIODO copied in by
		// confirmarTransferenciaOrcamentaria.
		Timestamp dtRef = JsonUtils.getTimestamp(metaDestino, "DTREF") != null ? JsonUtils.getTimestamp(metaDestino, "DTREF") : new Timestamp(TimeUtils.getToday());
		valores.add(TimeUtils.getInicioPeriodo(dtRef, JsonUtils.getInt(metaDestino, "PERIODO")));
		valores.add(JsonUtils.getBigDecimalOrZero(metaDestino, "DIA"));

		// The caller reads back exactly these two keys and casts them to String and Object[].
		filtros.put("condicoes", where.toString());
		filtros.put("valores", valores.toArray());
		return filtros;
	}
}
