package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Persistence listener whose hooks receive the TipoOperacao value object; any exception thrown
 * from a hook stops the insert or update.
 */
public class TipoOperacaoListener extends PersistenceEventAdapter {
	/**
	 * Maps a BASENUMERACAO code to the ARQUIVO key of the numbering table. It is filled once in
	 * the static block and read by chaveNumeracao when validarNfe builds its TGFNUM lookup.
	 */
	private static Map<String, String> mapBaseNumeracao = new LinkedHashMap<String, String>();

	/**
	 * Client event posted just before validarModeloDadosAdicionaisParaNFSe cancels the service
	 * because an NFS-e TOP points to an HTML note model.
	 */
	private static final String MODELO_NOTA_FISCAL_HTML_INVALIDO_PARA_NFSE = "br.com.meldaria.mgecom.modelo.nota.fiscal.html.invalido.nfse";
    /**
     * Session property read with a default of true; setting it to false makes
     * validarModeloDadosAdicionaisParaNFSe skip its model check.
     */
    private static final String VALIDAR_MODELO_NOTA_FISCAL = "validar.modelo.nota.fiscal";
	/**
	 * Session flag that makes beforeUpdate return at once. replicarParaTopsAntigas sets it while
	 * it saves the older rows, so those saves neither run the validations again nor replicate
	 * again.
	 */
	static final String AJUSTANDO_TOPS_ANTIGAS = "ajustando.tops.antigas";


	/**
	 * Holds one manual numbering row (ARQUIVO, company, series, fiscal model) found by validarNfe,
	 * used only to build its error text.
	 */
	private class ChaveNumeracao {
		public String arquivo;
		public BigDecimal codEmp;
		public String serie;
		public BigDecimal codModDoc;
		
		public ChaveNumeracao(String arquivo, BigDecimal codEmp, String serie, BigDecimal codModDoc) {
			this.arquivo = arquivo;
			this.codEmp = codEmp;
			this.serie = serie;
			this.codModDoc = codModDoc;
		}
		
		@Override
		public String toString() {
			StringBuffer strBuff = new StringBuffer();
			strBuff.append("[ ");
			strBuff.append("Arquivo: ").append(this.arquivo).append(", ");
			strBuff.append("Empresa: ").append(this.codEmp).append(", ");
			strBuff.append("Série: ").append(this.serie).append(", ");
			strBuff.append("Mod. Doc. Fiscal: ").append(this.codModDoc);
			strBuff.append(" ]");
			
			return strBuff.toString();
		}
	}

	static {
		// Keys are the one-letter BASENUMERACAO values. A value with no entry makes chaveNumeracao
		// return null.
		mapBaseNumeracao.put("P", "PEDVEN");
		mapBaseNumeracao.put("V", "VENDA");
		mapBaseNumeracao.put("T", "TOP");
		mapBaseNumeracao.put("Q", "REQUIS");
		mapBaseNumeracao.put("D", "DEVVEN");
		mapBaseNumeracao.put("L", "LOTEPRODUC");
		mapBaseNumeracao.put("O", "PEDCOM");
		mapBaseNumeracao.put("C", "COMPRA");
		mapBaseNumeracao.put("E", "DEVCOM");
		mapBaseNumeracao.put("S", "SEMNUM");
		mapBaseNumeracao.put("I", "IMP");
		mapBaseNumeracao.put("A", "DAV");
	}
    
	@SuppressWarnings("unchecked")
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		
		// The duplicate-code check runs only when the session carries "inserindo.novo.registro".
		if (JapeSession.getProperty("inserindo.novo.registro") != null) {			
			EntityFacade fluxo = EntityFacadeFactory.getDWFFacade();
			
			// Remembers the caller's value of the finder property so it can be put back after the
			// lookup.
			boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.FALSE);
			// The conditional always yields true (true stays true, false becomes !false), so the
			// lookup always runs with this property switched on.
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", desconsiderarRestricoesUsuario ? desconsiderarRestricoesUsuario : !desconsiderarRestricoesUsuario);
			FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { newVO.asBigDecimal("CODTIPOPER") });
			Collection<PersistentLocalEntity> tops = fluxo.findByDynamicFinder(finderTop);
			// Puts back the value saved above so later finds in the session behave as before.
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", desconsiderarRestricoesUsuario);
			
			// Any row already using this CODTIPOPER makes the insert fail.
			if (!tops.isEmpty()) {
				throw new Exception("Tipo de Operação com código " + newVO.asBigDecimal("CODTIPOPER") + " já existe no banco de dados.");
			}
		}
		// With SAS present, if none of the four listed product codes is licensed, NFE may only be
		// null, empty, "M" or "T"; any other value is rejected.
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();
			if (	!(licences.containsKey("30610") ||
					licences.containsKey("30337") ||
					licences.containsKey("20427") ||
					licences.containsKey("20451"))) {
				String nfe = newVO.asString("NFE");
				if (nfe != null && !"".equals(nfe) && !"M".equals(nfe) && !"T".equals(nfe))
					throw new Exception("Você não possui o módulo de nota fiscal eletrônica, preencha o campo  NFE (Impressão) corretamente.");
			}
		}


		// Takes the database clock so DHALTER is comparable across servers, and falls back to the
		// JVM clock when the database gives none.
		Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(event.getJdbcWrapper());
		if (horaAtualDB == null) {
			horaAtualDB = new Timestamp(System.currentTimeMillis());
		}
		
		// DHALTER tells apart the rows that share a CODTIPOPER: replicarParaTopsAntigas finds the
		// other versions by a DHALTER different from this one.
		newVO.setProperty("DHALTER", horaAtualDB);
		newVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

		// Adjustments come before validations so the checks see the normalised values. For
		// example, ajustarComplementoTop turns NFE "C" into COMPLEMENTO "S" before
		// validaTopComplemento tests the complement rules.
		ajustarCalculoFaturamentoOs(newVO);
		ajustarCfoEntradaSaida(newVO);
		ajustarFaturamentoContratoPorPeso(newVO);
		ajustarBaseNumeracao(newVO);
		ajustarAtualizacaoEstoque(newVO);
		ajustarComplementoTop(newVO);
		ajustarRefNfeTop(newVO);
		ajustarNFCeTop(newVO);

        // Validations run in this order and the first failing one throws, so a single save reports
        // only one problem.
        validarFaturamento(newVO);
		validacaoGeral(newVO);
        validarCfos(newVO);
		validaNumeracaoTop(newVO);
		validaBaseNumeracao(newVO);
		validarAtualizacaoEstoque(newVO);
		validaSituacaoTributariaIpiEntrada(newVO);
		validaAtualizacaoFinanceiro(newVO);
		validaSaldoIndenizacao(newVO);
		validaTopDeTransferencia(newVO);
		validaTopPedidoDeFrete(newVO);
		validaTopComplemento(newVO);
		validaBaixaEstoqueTop(newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERPENRET"), "TOP para NF-e Pendente de Retorno", newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERDENEG"), "TOP para NF-e Denegada", newVO);
		validarNfe(newVO, event.getJdbcWrapper());
		validarTopCupomFiscal(newVO);
		verificaContratoPorPesoTop(newVO);
		validarNFCe(newVO);
		validarDAV(newVO);
		validaTopsBackorderAtendimento(newVO);
		validarTopCte(newVO);
		validaTopDeOrcamento(newVO);

		// These steps run after the validations on insert, so the values they change are not
		// re-checked above.
		ajustarIcmsIpi(newVO);
		// Null modifying fields: an insert has no change set to mark for re-evaluation.
		ajustaAlteracaoItemParcFat(newVO, null);
		validarModeloDadosAdicionaisParaNFSe(newVO);
	}

	private void validaTopAnulacaoCTe(DynamicVO vo) throws Exception {
		// A CT-e cancellation TOP ("A") of type "N" must leave stock untouched.
		if ("N".equals(vo.asString("CTE")) && "A".equals(vo.asString("TIPOCTE"))) {
			if (!"N".equals(vo.asString("ATUALEST"))) {
				throw new Exception("TOP de anulação de CT-e não pode atualizar estoque.");
			}
		}

		// Cancellation type is only allowed with service type 0.
		if ("A".equals(vo.asString("TIPOCTE")) && vo.asInt("TIPSERVCTE") != 0) {
			throw new Exception("O tipo de emissão de CT-e \"Anulação\" só pode ser marcado com \"Tipo de Serviço CT-e\" Normal.");
		}
	}

	private void validaTopsBackorderAtendimento(DynamicVO newVO) throws Exception {
		// Counter-separation TOPs drop both back-order links before the pair check, so that check
		// then passes.
		if ("S".equals(newVO.asString("SEPBALCAO"))) {
			newVO.setProperty("TOPBACKORDER", null);
			newVO.setProperty("TOPATENDIMENTO", null);
		}
		
		// The two codes must both be non-zero or both zero; e.g. TOPBACKORDER 10 with
		// TOPATENDIMENTO 0 is rejected.
		if ((newVO.asInt("TOPBACKORDER") == 0 && newVO.asInt("TOPATENDIMENTO") != 0) || (newVO.asInt("TOPBACKORDER") != 0 && newVO.asInt("TOPATENDIMENTO") == 0)) {
			throw new Exception("As TOPs de Back Order e de Atendimento devem estar ambas informadas ou ambas não informadas.");
		}
	}

	private void ajustarRefNfeTop(DynamicVO vo) throws Exception {
		// Only an explicit "N" is turned into "S"; a null REFNFE is left as is.
		if ("C".equals(vo.asString("NFE")) && "N".equals(vo.asString("REFNFE"))) {
			vo.setProperty("REFNFE", "S");
		}
	}

    private void validarFaturamento(DynamicVO vo) throws Exception {
		// The destination TOP is always checked. The separation TOP is checked only when set, and
		// it also requires USOPRODSEPARACAO to be non-empty.
		validarFaturamento(vo.asString("TIPMOV"), vo.asBigDecimal("CODTIPOPERDESTINO"), "Destino");
		if (vo.asInt("CODTIPOPERSEPARACAO") != 0) {
			if (StringUtils.getEmptyAsNull(vo.asString("USOPRODSEPARACAO")) == null) {
				throw new Exception("TOP p/separação exige Uso p/Separação.");
			}
			validarFaturamento(vo.asString("TIPMOV"), vo.asBigDecimal("CODTIPOPERSEPARACAO"), "Separação");
		}
	}

	private void validarTopCupomFiscal(DynamicVO vo) throws Exception {
		// The null test comes first so asBoolean is only called on a present value.
		if (vo.getProperty("CUPOMFISCAL") != null && vo.asBoolean("CUPOMFISCAL")) {
			CACHelper.validarTopCupomFiscal(vo);
		}
	}

	/**
	 * Returns the TGFTOP field names whose change must create a new dated version; the map is used
	 * as a set and its values stay null.
	 */
	private Map<String, String> getCamposHistoricos(JdbcWrapper jdbc) throws Exception {
		Map<String, String> camposHistoricos = new HashMap<String, String>();
			
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     CAM.NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = 'TGFTOP' AND ");
		// A field counts as historical unless the data dictionary gives it a 'historico' property
		// (name compared case-insensitively) with value 'N'. LIKE without wildcards acts here as
		// an exact match.
		query.appendSql("     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");
		
		ResultSet rs = query.executeQuery();
		while (rs.next()) {
			camposHistoricos.put(rs.getString("NOMECAMPO"), null);
		}
		
		return camposHistoricos;
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Set while replicarParaTopsAntigas saves the older rows; returning here stops those saves
		// from re-validating and recursing.
		if (JapeSession.getPropertyAsBoolean(AJUSTANDO_TOPS_ANTIGAS, false)) {
			return;
		}
		
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		// On update only this adjustment runs before the validations; the others below run
		// afterwards and only when their trigger fields changed.
		ajustarNFCeTop(newVO);

		validarFaturamento(newVO);
		validacaoGeral(newVO);
		validarCfos(newVO);
		validaNumeracaoTop(newVO);
		validaBaseNumeracao(newVO);
		validarAtualizacaoEstoque(newVO);
		validaSituacaoTributariaIpiEntrada(newVO);
		validaAtualizacaoFinanceiro(newVO);
		validaSaldoIndenizacao(newVO);
		validaTopDeTransferencia(newVO);
		validaTopPedidoDeFrete(newVO);
		validaTopComplemento(newVO);
		validaBaixaEstoqueTop(newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERPENRET"), "TOP para NF-e Pendente de Retorno", newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERDENEG"), "TOP para NF-e Denegada", newVO);
		validarNfe(newVO, event.getJdbcWrapper());
		validarNFCe(newVO);
		validarDAV(newVO);
		validarTopCte(newVO);
		// The budget rule is re-checked only when ORCAMENTO or TIPMOV changes.
		if (modifingFields.isModifingAny("ORCAMENTO,TIPMOV")) {
			validaTopDeOrcamento(newVO);
		}
	
		// Both conditions lead to the same check, and that check acts only when CUPOMFISCAL is
		// true.
		if ("S".equals(newVO.asString("CUPOMFISCAL"))) {
			validarTopCupomFiscal(newVO);
		}
		if (modifingFields.isModifingAny("CUPOMFISCAL,NFE,NFSE")) {
			validarTopCupomFiscal(newVO);
		}
	
		verificaContratoPorPesoTop(newVO);
		
		if (modifingFields.isModifing("CODCFO_ENTRADA") || modifingFields.isModifing("CODCFO_SAIDA")) {
			ajustarCfoEntradaSaida(newVO);
		}
		if (modifingFields.isModifing("BASENUMERACAO")) {
			ajustarBaseNumeracao(newVO);
		}
		if (modifingFields.isModifing("ATUALEST")) {
			ajustarAtualizacaoEstoque(newVO);
		}
		if (modifingFields.isModifingAny("CALCICMS,TEMIPI, TEMICMS, CALCICMS, ICMSPROPEMBALAGEM, ICMSPROPSEG")) {
			ajustarIcmsIpi(newVO);
		}
		if (modifingFields.isModifing("FATENTPROD")) {
			ajustarFaturamentoContratoPorPeso(newVO);
		}
		if (modifingFields.isModifing("GRUPO")) {
			// Only tells the client that GRUPO changed; no data is changed here.
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.tipooperacao.alterouGrupoTop", null);
		}
		if (modifingFields.isModifingAny("NFE,COMPLEMENTO,REFNFE")) {
			ajustarComplementoTop(newVO);
			ajustarRefNfeTop(newVO);
		}
		// The DAV rules run only when BASENUMERACAO is part of the update. A TOP that was DAV
		// ("A") may not change its code or NUMNOTA in the same update, and a TOP may not become
		// DAV.
		if (modifingFields.isModifing("BASENUMERACAO")) {
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			if ("A".equals(oldVO.asString("BASENUMERACAO"))) {
				if (modifingFields.isModifing("CODTIPOPER")) {
					throw new Exception("O tipo de operação 'DAV' não pode ser alterado.");
				}
				if (modifingFields.isModifing("NUMNOTA")) {
					throw new Exception("O número do pedido 'DAV' não pode ser alterado.");
				}
			} else if ("A".equals(newVO.asString("BASENUMERACAO")) && !"A".equals(oldVO.asString("BASENUMERACAO"))) {
				throw new Exception("Não pode ser alterado o tipo de operação para 'DAV'.");
			}
		}
		
		// Loaded once and shared by the two history steps below.
		Map<String, String> camposHistoricos = getCamposHistoricos(event.getJdbcWrapper());
		
		// Replication runs first and copies only non-historical fields. clonarTop may then put the
		// historical fields on newVO back to their old values without touching what was
		// replicated. The clone is created afterwards, so it is not among the rows replicated to.
		replicarParaTopsAntigas(camposHistoricos, event);
		clonarTop(camposHistoricos, event);
		
		// Called after clonarTop so the flags it resets are included in the re-evaluated change
		// set.
		ajustaAlteracaoItemParcFat(newVO, modifingFields);
		if (modifingFields.isModifingAny("CODMODDAD,NFSE")) {
			validarModeloDadosAdicionaisParaNFSe(newVO);
		}
	}

	private void validarDAV(DynamicVO topVO) throws Exception {
		// A DAV-numbered TOP must keep notes pending.
		if (("A".equals(topVO.asString("BASENUMERACAO"))) && "N".equals(topVO.asString("PENDENTE"))) {
			throw new Exception("TOP de pedido DAV não pode estar configurada para deixar como não pendente. A opção \"A nota fica como pendente\" deve estar marcada.");
		}
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The lookup runs with entity criteria switched off so that every row sharing the deleted
		// code, older versions included, is found and removed.
		FinderWrapper finderTopsAntigas = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", vo.asBigDecimal("CODTIPOPER"));
		finderTopsAntigas.setIgnoreEntityCriteria(true);
		
		Collection<PersistentLocalEntity> topsAntigas = entityFacade.findByDynamicFinder(finderTopsAntigas);
		
		for (Iterator ite = topsAntigas.iterator(); ite.hasNext();) {
			PersistentLocalEntity top = (PersistentLocalEntity) ite.next();
			top.remove();
		}
	}
	
	private void replicarParaTopsAntigas(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		// Other versions are the rows with the same code but a different DHALTER than the row
		// being updated.
		FinderWrapper finderTopsAntigas = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER <> ?", new Object[] {newVO.asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHALTER")});
		finderTopsAntigas.setIgnoreEntityCriteria(true);
		
		Collection<PersistentLocalEntity> topsAntigas = entityFacade.findByDynamicFinder(finderTopsAntigas);
		
		try {
			// Set before any older row is saved, and cleared in finally even when a save fails, so
			// beforeUpdate skips those nested saves. It is reset to false, not to its earlier
			// value.
			JapeSession.putProperty(AJUSTANDO_TOPS_ANTIGAS, true);
			for (PersistentLocalEntity topAntiga : topsAntigas) {
				DynamicVO topAntigaVO = (DynamicVO) topAntiga.getValueObject();
				for (String campoModificado : modifingFields.keySet()) {
					// Historical fields stay as they were on each older version, and CODUSU is
					// never copied. For example, a change to a non-historical field X is written
					// onto the rows dated t1 and t2 when the current row is dated t3.
					if (!camposHistoricos.containsKey(campoModificado) && !"CODUSU".equals(campoModificado)) {
						topAntigaVO.setProperty(campoModificado, newVO.getProperty(campoModificado));
					}
				}
				// Saving through setValueObject fires beforeUpdate for that row, which returns
				// early because of the flag.
				topAntiga.setValueObject((EntityVO) topAntigaVO);
			}
		} finally {
			JapeSession.putProperty(AJUSTANDO_TOPS_ANTIGAS, false);
		}
	}
	
	private void clonarTop(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields = event.getModifingFields();
	
		boolean clonarVo = false;
		// One historical field in the change set is enough to create a new version.
		for (String campoModificado : modifingFields.keySet()) {
			if (camposHistoricos.containsKey(campoModificado)) {
				clonarVo = true;
				break;
			}
		}
		
		if (clonarVo) {
			// The clone carries the new values, including the new historical ones.
			DynamicVO cloneVO = newVO.buildClone();
			
			Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(event.getJdbcWrapper());
			if (horaAtualDB == null) {
				horaAtualDB = new Timestamp(System.currentTimeMillis());
			}
			
			cloneVO.setProperty("DHALTER", horaAtualDB);
			cloneVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			// Clearing the key makes createEntity insert a new row rather than target the current
			// one. The key it assigns is published in the session under "TipoOperacao.NEW_KEY".
			cloneVO.setPrimaryKey(null);
			
			PersistentLocalEntity tipOper = entityFacade.createEntity("TipoOperacao", (EntityVO) cloneVO);
			JapeSession.putProperty("TipoOperacao.NEW_KEY", tipOper.getPrimaryKey());
			
			// Restores each historical field on the updated row to its old value. For example, a
			// historical F changed from 1 to 2 leaves a new row with F=2 dated now, while the
			// existing row is saved with F=1.
			for (Iterator iterator = oldVO.iterator(); iterator.hasNext();) {
				VOProperty voProperty = (VOProperty) iterator.next();
				if (camposHistoricos.containsKey(voProperty.getName())) {
					newVO.setProperty(voProperty.getName(), voProperty.getValue());
				}
			}
			// Asks the framework to re-read the change set, since newVO was altered after the
			// change was detected.
			modifingFields.setReavaliate(true);
		}
	}
	
	private void validarFaturamento(String tipMovOrigem, BigDecimal codTipoPerDestinoOuSeparacao, String tipoTopVerificada) throws Exception {
		// An empty target code means there is nothing to check.
		if (BigDecimalUtil.isEmpty(codTipoPerDestinoOuSeparacao)) {
			return;
		}
		Collection<DynamicVO> tipoOperacaoDestinoOuSeparacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTipoPerDestinoOuSeparacao));
		if (tipoOperacaoDestinoOuSeparacao.isEmpty()) {
			throw new Exception(new StringBuilder("Tipo de operação ").append(tipoTopVerificada).append(" não existe: ").append(codTipoPerDestinoOuSeparacao).toString());
		}
		// Only the first row found is used.
		DynamicVO topDestinoVO = tipoOperacaoDestinoOuSeparacao.iterator().next();
		String strMsg = new StringBuilder("TOP de ").append(tipoTopVerificada).append(" deve ser do tipo ").toString();
		String tipMovDest = topDestinoVO.asString("TIPMOV");
		// Allowed target TIPMOV by source: P→T or V, O→T or C, V→C, D or V, C→E, C or T, F→Q or T.
		// Other sources are not checked.
		if ("P".equals(tipMovOrigem)) {
			if ("T-V".indexOf(tipMovDest) == -1) {
				throw new Exception(new StringBuilder(strMsg).append(" VENDA").toString());
			}
		} else if ("O".equals(tipMovOrigem)) {
			if ("T-C".indexOf(tipMovDest) == -1) {
				throw new Exception(new StringBuilder(strMsg).append(" COMPRA").toString());
			}
		} else if ("V".equals(tipMovOrigem)) {
			if ("C-D-V".indexOf(tipMovDest) == -1) {
				throw new Exception(new StringBuilder(strMsg).append(" VENDA ou DEVOLUÇÃO DE VENDA.").toString());
			}
		} else if ("C".equals(tipMovOrigem)) {
			if ("E-C-T".indexOf(tipMovDest) == -1) {
				throw new Exception(new StringBuilder(strMsg).append(" COMPRA ou DEVOLUÇÃO DE COMPRA.").toString());
			}
		} else if ("F".equals(tipMovOrigem)) {
			if ("Q-T".indexOf(tipMovDest) == -1) {
				throw new Exception(new StringBuilder(strMsg).append(" REQUISIÇÃO ou TRANSFERÊNCIA.").toString());
			}
		}
	}

	/**
	 * Substring test against a dash-separated list; e.g. TIPMOV "V" is found in "P-V-D".
	 */
	private Boolean isTipMov(String tiposMovimento, DynamicVO vo) {
		if (tiposMovimento.indexOf(vo.asString("TIPMOV")) > -1) {
			return true;
		}
		return false;
	}

	private void ajustarIcmsIpi(DynamicVO vo) throws Exception {
		String calcIcms = vo.asString("CALCICMS");
		
		// For TIPMOV I, G, R or B the three tax flags are always switched off, and the warnings
		// below are suppressed.
		if (isTipMov("I-G-R-B", vo)) {
			vo.setProperty("TEMFUNRURAL", "N");
			vo.setProperty("TEMIPI", "N");
			vo.setProperty("TEMICMS", "N");
		}
		
		// Read after the forced reset above, so they reflect it; the branches below compare these
		// captured values.
		String strTemIpi = vo.asString("TEMIPI");
		String strTemIcms = vo.asString("TEMICMS");
		
		if ("A".equals(calcIcms)) { // Não calcula e não digita
			if ("S".equals(strTemIcms) || "S".equals(strTemIpi)) {
				vo.setProperty("TEMIPI", "N");
				vo.setProperty("TEMICMS", "N");
				if (!isTipMov("I-G-R-B", vo)) {
					postarClientEvent("Passando 'Tem ICMS' ou 'Tem IPI' para 'NÃO' porque o 'Cálculo de ICMS e IPI' está 'Não calcula e não digita'.");
				}
			}
		} else if ("A".equals(calcIcms) == false) {
			// With no ICMS, IPI or ISS, calculation is switched to "A"; e.g. TEMICMS=N, TEMIPI=N,
			// TEMISS=N sets CALCICMS to A.
			if ("N".equals(strTemIcms) && "N".equals(strTemIpi) && "N".equals(vo.asString("TEMISS"))) {
				vo.setProperty("CALCICMS", "A");
				if (!isTipMov("I-G-R-B", vo)) {
					postarClientEvent("Passando 'Cálculo de ICMS e IPI' para 'Não calcula e não digita' por que 'Tem ICMS' ou 'Tem IPI' ou 'Tem ISS' estão desmarcados.");
				}
			}
		}
		
		if ("N".equals(strTemIpi)) {
			vo.setProperty("IPIPROPFRETE", "N");
			vo.setProperty("IPIPROPSEG", "N");
			vo.setProperty("IPIPROPDESTAQUE", "N");
			vo.setProperty("IPIPROPEMBALAGEM", "N");
			vo.setProperty("IPIPROPJURO", "N");
		}
		
		if ("N".equals(strTemIcms)) {
			vo.setProperty("ICMSPROPFRETE", "N");
			vo.setProperty("ICMSPROPSEG", "N");
			vo.setProperty("ICMSPROPDESTAQUE", "N");
			vo.setProperty("ICMSPROPEMBALAGEM", "N");
			vo.setProperty("ICMSPROPJURO", "N");
			
			vo.setProperty("STPROPFRETE", "N");
			vo.setProperty("STPROPFRETEEXT", "N");
			vo.setProperty("STPROPSEG", "N");
			vo.setProperty("STPROPDESTAQUE", "N");
			vo.setProperty("STPROPEMBALAGEM", "N");
			vo.setProperty("STPROPJURO", "N");
		}
		
		// IPI on packaging and on insurance follow the matching ICMS flags.
		if ("N".equals(vo.asString("ICMSPROPEMBALAGEM"))){
			vo.setProperty("IPIPROPEMBALAGEM", "N");
		}
		if ("N".equals(vo.asString("ICMSPROPSEG"))){
			vo.setProperty("IPIPROPSEG", "N");
		}
	}

	private void validacaoGeral(DynamicVO vo) throws Exception {
		if ("O".equals(vo.asString("USARPRECOCUSTO"))) {
			// Cost "O" (average of origin notes) is only valid for TIPMOV D or E.
			if (isTipMov("D-E", vo) == false) {
				throw new Exception("Usar para preço 'Média das notas de origem' só pode ser usado com Devolução de Venda ou Devolução de Compra.");
			}
		}
		
		// A null counts as not "N" here, so both fields must be "N" unless exactly one of them is
		// meant to be active.
		if ("N".equals(vo.asString("ATUALULTIMAVEND")) == false && "N".equals(vo.asString("ATUALULTIMACOMP")) == false) {
			throw new Exception("A Atualização pode ser para Última Compra ou Última Venda e não para as duas");
		}

		if ("S".equals(vo.asString("ADIARATUALEST"))) {
			if ("N".equals(vo.asString("BUSCMPTERC")) == false) {
				throw new Exception("Apoio p/Devolução de Produtos de Terceiros deve ser 'Não buscar','Atualizar Estoq.a partir da Confirmação?' está marcado");
			}
		}
		
		if ("S".equals(vo.asString("IPIEMBUT"))) {
			if ("N".equals(vo.asString("TEMIPI"))) {
				throw new Exception("IPI só pode ser embutido, se a TOP Tem IPI");
			}
		}
		
		if ("S-P".indexOf(vo.asString("PODEPESAGEM")) > -1) {
			if (isTipMov("N-3-P-V-D-O-C-E", vo) == false) {
				throw new Exception("Este tipo de Movimento não pode usar pesagem");
			}
		}
		
		// Only a warning is posted; the save goes on without a fiscal model.
		if ("N".equals(vo.asString("ATUALLIVFIS")) == false) {
			if (vo.asInt("CODMODDOC") == 0) {
				postarClientEvent("TOP que atualiza Livros Fiscais deve ter um modelo de documento fiscal");			
			}			
		}
		
		if ("P".equals(vo.asString("USARPRECOCUSTO"))) {
			if (isTipMov("F", vo)) {
				throw new Exception("Em TOP de produção, não é permitido utilizar 'Preço de Venda' para o campo 'Usar como Preço'.");
			}
		}
	}
	
	private void validaAtualizacaoFinanceiro(DynamicVO vo) throws Exception {
		if (vo.asInt("ATUALFIN") != 0) {
			// A provisioned ("P") financial update requires the note to stay pending.
			if ("P".equals(vo.asString("TIPATUALFIN")) && "N".equals(vo.asString("PENDENTE"))) {
				throw new Exception("Para provisionar financeiro é necessário que a nota fique pendente");
			}
		}
		
		if (isTipMov("P-V-O-C", vo) == false) {
			if ("P".equals(vo.asString("TIPATUALFIN"))) {
				throw new Exception("Só Compra, Venda, Pedido de Compra e Pedido de Venda podem provisionar financeiro.");
			}
		}
	}
	
	private void validaSituacaoTributariaIpiEntrada(DynamicVO vo) throws Exception {
		// With no IPI on the TOP, input books (E or A) need a non-zero input IPI code, and output
		// books (S or A) need an output code that is neither 0 nor 50. lancarErro puts the field's
		// dictionary label into the message.
		if (("N".equals(vo.asString("TEMIPI"))) && ("E-A".indexOf(vo.asString("ATUALLIVFIS")) > -1)) {
			if (vo.asInt("CSTIPIENT") == 0) {
				lancarErro("CSTIPIENT", "'%s' deve ser informado e ser diferente de 0.");
			}
		}
		if (("N".equals(vo.asString("TEMIPI"))) && ("S-A".indexOf(vo.asString("ATUALLIVFIS")) > -1)) {
			if ((vo.asInt("CSTIPISAI") == 0) || (vo.asInt("CSTIPISAI") == 50)) {
				lancarErro("CSTIPISAI", "'%s' deve ser informado e ser diferente de 50.");
			}
		}
	}
	
	private void ajustarCalculoFaturamentoOs(DynamicVO vo) throws Exception {
		// Outside TIPMOV P and V, both service-billing flags are forced to "N".
		if (!isTipMov("P-V", vo)) {
			vo.setProperty("ATUALCOMOS", "N");
			vo.setProperty("TIPFATSERV", "N");

			if ("C-N".indexOf(vo.asString("TIPFATSERV")) == -1) {
				throw new Exception("Faturamento relacionado a Ordem de Serviço deve ser 'pela Central de Atendimento ao Cliente' ou 'Não Faturar");
			}
		}
	}
	
	private void ajustarCfoEntradaSaida(DynamicVO vo) throws Exception {
		// Empty CFO codes become zero, which validarCfos accepts as below 1000. The *_FORA codes
		// are not touched here.
		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODCFO_ENTRADA"))) {
			vo.setProperty("CODCFO_ENTRADA", BigDecimal.ZERO);
		}
		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODCFO_SAIDA"))) {
			vo.setProperty("CODCFO_SAIDA", BigDecimal.ZERO);
		}
	}
	
	private void ajustarFaturamentoContratoPorPeso(DynamicVO vo) throws Exception {
		// The adjustment runs only when the "com.tem.wis" parameter is on. FATENTPROD is then
		// forced to "N" unless TIPMOV is J or P.
		boolean temWis = ((Boolean) MGECoreParameter.getParameter("com.tem.wis")).booleanValue();
		if (temWis) {
			if (!"N".equals(vo.asString("FATENTPROD")) && !isTipMov("J-P", vo)) {
				vo.setProperty("FATENTPROD", "N");
			}
		}
	}
	
	private void validaBaseNumeracao(DynamicVO vo) throws Exception {
		// DAV numbering is only accepted for TIPMOV "P".
		if (!isTipMov("P", vo) && "A".equals(vo.asString("BASENUMERACAO"))) {
			throw new Exception("A base de numeração 'DAV' só pode ser utilizada para tipo de movimento pedido");
		}
	}
	
	private void ajustarBaseNumeracao(DynamicVO vo) throws Exception {
		// Base "S" forces NUMSOMAUT to "N".
		if ("S".equals(vo.asString("BASENUMERACAO"))) {
			vo.setProperty("NUMSOMAUT", "N");
		}
	}
	
	private void validaTopDeTransferencia(DynamicVO vo) throws Exception {
		// Transfers may not reserve stock or stay pending, production may not update financials,
		// and only transfers may update both fiscal books ("A").
		if (isTipMov("T", vo)) {
			if ("R".equals(vo.asString("ATUALEST"))) {
				throw new Exception("Transferência não pode reservar.");
			}
			if ("S".equals(vo.asString("PENDENTE"))) {
				throw new Exception("Transferência não pode ficar pendente.");
			}
		} else if (isTipMov("F", vo)) {
			if (vo.asInt("ATUALFIN") != 0) {
				throw new Exception("Produção não pode atualizar financeiro");
			}
		} else {
			if ("A".equals(vo.asString("ATUALLIVFIS"))) {
				throw new Exception("Somente Transferência pode atualizar Livro de Entrada e de Saída ao mesmo tempo.");
			}
		}
	}
	
	private void verificaContratoPorPesoTop(DynamicVO vo) throws Exception {
		boolean fatContPorPeso = ((Boolean) MGECoreParameter.getParameter("com.faturar.contrato.por.peso")).booleanValue();
		if (fatContPorPeso && "S".equals(vo.asString("INFCONTRATO")) && vo.asBoolean("FATCONTPORPESO")) {
			throw new Exception("É obrigatório marcar a opção 'Faturar contrato por peso'");
		} else if (!"S".equals(vo.asString("INFCONTRATO")) && vo.asBoolean("FATCONTPORPESO")) {
			throw new Exception("'TOP que não obriga informar contrato na nota não deve ter a opção 'Faturar contrato por peso' marcada.'");
		}
	}
	
	private void ajustaAlteracaoItemParcFat(DynamicVO vo, ModifingFields modifinfFields) throws Exception {
		// Without ALTNFCONF "S", the item/installment change and order-history flags are cleared.
		if (!"S".equals(vo.asString("ALTNFCONF"))) {
			vo.setProperty("ALTITEMPARCFAT", "N");
			vo.setProperty("GRAHISALTPED", "N");
		}
		
		// Only on update with changes: this makes the framework pick up the values just reset.
		if ((modifinfFields != null) && (modifinfFields.size() > 0)) {
			modifinfFields.setReavaliate(true);
		}
	}
	
	private void validaBaixaEstoqueTop(DynamicVO vo) throws Exception {
		// Applies when neither stock (ATUALEST not R or B) nor raw material (ATUALESTMP not -1) is
		// lowered; e.g. ATUALEST "E" with ATUALESTMP 1 forbids the three expiry and status
		// options.
		if ((("R-B".indexOf(vo.asString("ATUALEST")) == -1) && (vo.asInt("ATUALESTMP") != -1))) {
			if ("S".equals(vo.asString("BLOQESTVENC"))) {
				throw new Exception("Em TOP que não baixa estoque ou estoque de MP, não é permitido bloquear saída de estoque vencido.");
			}

			if ("S".equals(vo.asString("VALVCTLAUDOEST"))) {
				throw new Exception("Em TOP que não baixa estoque ou estoque de MP, não é permitido Validar laudo vencido na baixa de estoque.'");
			}
			if (("N".equals(vo.asString("STATUSBAIXAEST")) == false)) {
				throw new Exception("'Em TOP que não baixa estoque, o Status para baixa no estoque só pode ser 'Nenhum'.'");
			}
		}
	}
	
	private void validarAtualizacaoEstoque(DynamicVO vo) throws Exception {
		String atualEst = vo.asString("ATUALEST");
		String pendente = vo.asString("PENDENTE");
		int atualEstMp = vo.asInt("ATUALESTMP");
		String atualLivFis = vo.asString("ATUALLIVFIS");
		
		if (!"N".equals(atualLivFis)) {
			if ("E-B".indexOf(atualEst) > -1) {
				if (isTipMov("I", vo) && !"S".equals(vo.asString("COMPLEMENTO"))) {
					postarClientEvent("TOP que atualiza Livros Fiscais deve atualizar estoque por causa do SINTEGRA.");
				}
			}
		}
		
		// For these movement types the MP setting must equal ATUALEST in numeric form; e.g.
		// ATUALEST "B" requires ATUALESTMP -1.
		if (isTipMov("8-N-1-2-3-4", vo)) {
			if (vo.asInt("ATUALESTMP") != getAtualEstInteiro(vo)) {
				throw new Exception("Atualização do Estoque e Atualização do Estoque de MP devem ser iguais para tipos de movimento: [8,N,1,2,3,4].");
			}
		}
		// A reservation needs a pending note and third-party stock set to "N".
		if ("R".equals(atualEst)) {
			if ("N".equals(pendente)) {
				throw new Exception("Para reservar é necessário que a nota fique pendente.");
			}
			if ("N".equals(vo.asString("ATUALESTTERC")) == false) {
				throw new Exception("Não é possível reservar estoque para uma opção diferente de 'Não Controla' no Campo 'Estoque com/de Terceiros'");
			}
		}
		// MP reservation (2) is only allowed together with stock reservation "R".
		if ((atualEstMp == 2) && !"R".equals(atualEst)) {
			throw new Exception("Reserva de MP só pode se ligado com reserva de Estoque.");
		}
	}
	
	private void ajustarAtualizacaoEstoque(DynamicVO vo) throws Exception {
		// Any ATUALEST other than "R" turns VALEST "N" into "S".
		if (("R".equals(vo.asString("ATUALEST")) == false) && ("N".equals(vo.asString("VALEST")))) {
			vo.setProperty("VALEST", "S");
		}
		if (("R".equals(vo.asString("ATUALEST")) == false) && !isTipMov("F", vo)) {
			if ("R".equals(vo.asString("ATUALEST")) && vo.asInt("ATUALESTMP") == 0) {
				vo.setProperty("ADIARATUALEST", "N");
			}
		} else {
			vo.setProperty("ADIARATUALEST", "N");
		}
	}
	
	private void ajustarComplementoTop(DynamicVO vo) throws Exception {
		String nfe = vo.asString("NFE");
		String complemento = vo.asString("COMPLEMENTO");

		// NFE "C" makes the TOP a complement ("S"), and NFE "A" sets COMPLEMENTO "A";
		// validaTopComplemento then requires CALCICMS "B" for either.
		if ("C".equals(nfe) && !"S".equals(complemento)) {
			vo.setProperty("COMPLEMENTO", "S");
		} else if ("A".equals(nfe) && !"A".equals(complemento)) {
			vo.setProperty("COMPLEMENTO", "A");
		}
	}
	
	private void validaTopPedidoDeFrete(DynamicVO vo) throws Exception {
		// A freight-order TOP may not require freight orders itself, nor update financials, stock,
		// MP stock, fiscal books or accounting.
		if (("S".equals(vo.asString("PEDFRETE")))) {
			if (("N".equals(vo.asString("EXIGEPEDFRET")) == false)) {
				throw new Exception("Top de 'Pedido de Frete' não pode marcar a opção 'Exige Pedido de Frete p/Frete Extra Nota'");
			}
			if (vo.asInt("ATUALFIN") != 0) {
				throw new Exception("Top de 'Pedido de Frete' não pode atualizar o financeiro.");
			}
			if (("N".equals(vo.asString("ATUALEST")) == false)) {
				throw new Exception("Top de 'Pedido de Frete' não pode atualizar o estoque.");
			}
			if (vo.asInt("ATUALESTMP") != 0) {
				throw new Exception("Top de 'Pedido de Frete' não pode atualizar o estoque de MP");
			}
			if (("N".equals(vo.asString("ATUALLIVFIS")) == false)) {
				throw new Exception("Top de 'Pedido de Frete' não pode atualizar livro fiscal");
			}
			if (("N".equals(vo.asString("ATUALCTB")) == false)) {
				throw new Exception("Top de 'Pedido de Frete' não pode atualizar contabilidade.");
			}
		}
	}
	
	private void validaTopComplemento(DynamicVO vo) throws Exception {
		// Any complement value other than "N" needs CALCICMS "B"; the "S" case adds the stock,
		// commission, pricing and delay rules.
		if (("N".equals(vo.asString("COMPLEMENTO")) == false) && (("B".equals(vo.asString("CALCICMS"))) == false)) {
			throw new Exception("Nota Complementar ou de Ajuste devem ter 'Cálculo de ICMS' do tipo 'Não Calcula e Digita'");
		}
		if ("S".equals(vo.asString("COMPLEMENTO"))) {
			if ("N".equals(vo.asString("ATUALEST")) == false) {
				throw new Exception("Top de complemento não pode atualizar o estoque.");
			}
			if (vo.asInt("ATUALESTMP") != 0) {
				throw new Exception("Top de complemento não pode atualizar o estoque de MP.");
			}
			if ("C".equals(vo.asString("ATUALCOM"))) {
				throw new Exception("Top de complemento não pode atualizar comissão");
			}
			if ("S".equals(vo.asString("PRECIFICA"))) {
				throw new Exception("Top de complemento não pode calcular preço de venda.");
			}
			if ("N".equals(vo.asString("VALIDAATRASO")) == false) {
				throw new Exception("Top de complemento não pode validar atraso.");
			}
			if (("B".equals(vo.asString("CALCICMS")) == false)) {
				throw new Exception("O cálculo de ICMS/IPI p/Top de complemento deve ser 'Não calcula e digita'.");
			}
		}
	}
	
	/**
	 * Always throws. The "%s" in the message becomes the field's dictionary description, or the
	 * raw field name when no metadata is found.
	 */
	private void lancarErro(String nomeCampo, String mensagem) throws Exception {
		Collection campo = new ArrayList();
		campo.add(nomeCampo);
		Collection fieldMD = DataDictionaryUtils.getFieldsMetadata("TipoOperacao", campo, false);
		StringBuffer msgBuf = new StringBuffer(mensagem);
		if (fieldMD.isEmpty()) {
			StringUtils.replaceString("%s", nomeCampo, msgBuf, true);
		} else {
			FieldMetadata fmd = (FieldMetadata) fieldMD.iterator().next();
			StringUtils.replaceString("%s", fmd.getDescription(), msgBuf, true);
		}
		throw new Exception(msgBuf.toString());
	}
	
	private void validarCfos(DynamicVO vo) throws Exception {
		int codCfoEntrada = vo.asInt("CODCFO_ENTRADA");
		int codCfoEntradaFora = vo.asInt("CODCFO_ENTRADA_FORA");
		int codCfoSaida = vo.asInt("CODCFO_SAIDA");
		int codCfoSaidaFora = vo.asInt("CODCFO_SAIDA_FORA");
		// Passes when all four codes are below 1000, so all zeros pass, or when any of the OR'd
		// conditions holds. For example, CODCFO_SAIDA_FORA 0 on its own makes it pass.
		boolean validaCfo = (((((codCfoEntrada < 1000) && (codCfoEntradaFora < 1000)) && (codCfoSaida < 1000)) && ((codCfoSaidaFora) < 1000)) || ((((codCfoEntrada >= 1000) || ((codCfoEntrada == 0) && (codCfoEntradaFora >= 1000))) || (((codCfoEntradaFora == 0) && (codCfoSaida >= 100)) || ((codCfoSaida == 0) && (codCfoSaidaFora >= 100)))) || 
				(codCfoSaidaFora == 0)));

		if (!validaCfo) {
			throw new Exception("As CFOs tem que ser ou todas maiores que 1000 ou todas menores que 1000.");
		}
	}
	
	/**
	 * Numeric form of ATUALEST used to compare it with ATUALESTMP: N→0, E→1, B→-1, R→2. Any other
	 * letter gives 0, and an empty value throws.
	 */
	private int getAtualEstInteiro(DynamicVO vo) throws Exception {
		String atualEst = vo.asString("ATUALEST");
		int atualEstInteiro = 0;
		if (StringUtils.isEmpty(atualEst)) {
			throw new Exception("Campo ATUALEST está vazio");
		}
		if ("N".equals(atualEst)) {
			atualEstInteiro = 0;
		} else if ("E".equals(atualEst)) {
			atualEstInteiro = 1;
		} else if ("B".equals(atualEst)) {
			atualEstInteiro = -1;
		} else if ("R".equals(atualEst)) {
			atualEstInteiro = 2;
		}
		return atualEstInteiro;
	}

	/**
	 * Posts a non-blocking message to the client, wrapped in a "mensagem" element, under the TOP
	 * message event name.
	 */
	private void postarClientEvent(String msg) {
		if (StringUtils.getNullAsEmpty(msg) != null) {
			Element mensagem = new Element("mensagem");
			mensagem.addContent(msg);
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.tipooperacao.mensagem", mensagem);
		}
	}
	
	private void validaSaldoIndenizacao(DynamicVO vo) throws Exception {
		int atualIndeniz = vo.asInt("ATUALINDENIZ");
		// A non-zero ATUALINDENIZ is limited to TIPMOV P, V and D. Returns may not subtract (-1),
		// and sales may not add (1).
		if ((atualIndeniz != 0) && (isTipMov("P-V-D", vo) == false)) {
			throw new Exception("'Saldo Indenização' só pode ser informado em Pedido de Venda, Venda e Devolução de Venda");
		}
		if ((atualIndeniz == -1) && (isTipMov("D", vo))) {
			throw new Exception("'Saldo Indenização' não pode Subtrair em devolução.'");
		}
		if ((atualIndeniz == 1) && (isTipMov("V", vo))) {
			throw new Exception("'Saldo Indenização' não pode Somar em vendas.");
		}
	}
	
	private void validaNumeracaoTop(DynamicVO vo) throws Exception {
		// No VALNUM means no numbering check.
		if (vo.asString("VALNUM") == null) {
			return;
		}
		// Modes 3 and 4 are accepted on TIPMOV D before the purchase-only rule below.
		if (("3-4".indexOf(vo.asString("VALNUM")) > -1) && ("D".equals(vo.asString("TIPMOV")))) {
			return;
		}
		// Modes E, P, 3 and 4 are otherwise purchase-only (TIPMOV C or E). The option's
		// description is added to the message, and an error is raised only if a dictionary option
		// matches the value.
		if (("E-P-3-4".indexOf(vo.asString("VALNUM")) > -1) && ("C-E".indexOf(vo.asString("TIPMOV")) == -1)) {
			Collection<FieldOption> tipRestricaoOptions = DataDictionaryUtils.getFieldOptions("TGFTOP", "VALNUM");
			for (FieldOption fieldOption : tipRestricaoOptions) {
				if (vo.asString("VALNUM").equals(fieldOption.getValue())) {
					lancarErro("VALNUM", new StringBuilder("Valida numeração por : ").append(fieldOption.getDescription()).append(" é permitido somente para tipos de movimento 'Compra' e 'Devolução de Compra' ").toString());
				}
			}
		}
	}
	
	private Boolean ehNfeNaTop(String top) throws Exception {
		// NFE values N, C, A and D count as electronic notes.
		if ("N-C-A-D".indexOf(top) > -1) {
			return true;
		}
		return false;
	}
	
	private String chaveNumeracao(DynamicVO vo) throws Exception {
		// Null when BASENUMERACAO has no entry in the map.
		return mapBaseNumeracao.get(vo.asString("BASENUMERACAO"));
	}
	
	private void validarNfe(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		String atualEst = vo.asString("ATUALEST");
		int atualEstMp = vo.asInt("ATUALESTMP");

		String nfe = vo.asString("NFE");
		String nfse = vo.asString("NFSE");
		String baseNumeracao = vo.asString("BASENUMERACAO");
		
		// Everything below applies only when NFE is filled.
		if(!StringUtils.isEmpty(nfe)){
			if("E".equals(baseNumeracao) && "M".equals(vo.asString("NFE")))
				throw new Exception("Base de numeração DANFE só pode ser usada com NF-eletrônica.");
			
			if(ehNfeNaTop(nfe) && "N".equals(nfse))
				throw new Exception("TOP não pode ser 'NF-e' e 'NFS-e' ao mesmo tempo.");
			
			// Because && binds tighter than ||, this returns when NFE is not electronic and NFSE
			// is empty, or whenever NFSE is "M".
			if( !ehNfeNaTop(nfe) && StringUtils.isEmpty(nfse) || "M".equals(nfse))
				return;
			
			// For electronic notes the MP stock setting must mirror stock: B needs -1 and E needs
			// 1.
			if(("B".equals(atualEst)&& atualEstMp != -1) || ("E".equals(atualEst)&& atualEstMp != 1) )
				throw new Exception("Para NFe a atualização de Estoque de MP deve ser a mesma da atualização de Estoque.");
			

			// Looks for manual (AUTOMATICO 'N') model-55 numbering rows for this TOP's ARQUIVO
			// key.
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("\t CODEMP, SERIE ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFNUM ");
			query.appendSql(" WHERE ");
			query.appendSql("    ARQUIVO = :ARQUIVO");
			query.appendSql("    AND AUTOMATICO = 'N'");
			query.appendSql("    AND CODMODDOC = 55");
			
			String arquivo = null;
			// ARQUIVO comes from the base. For example, base "T" on TOP 1100 gives "TOP-1100", "I"
			// gives "IMP-0001", and "P" gives "PEDVEN" from the map.
			if ("T".equals(baseNumeracao)) {
				arquivo = new StringBuilder("TOP-").append(vo.asInt("CODTIPOPER")).toString();
			} else if ("I".equals(baseNumeracao)) {
				arquivo = "IMP-0001";
			} else {
				arquivo = chaveNumeracao(vo);
			}
			
			query.setNamedParameter("ARQUIVO", arquivo);
		
			Collection<ChaveNumeracao> numeracoes = new ArrayList<ChaveNumeracao>();
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				// Columns 1 and 2 are CODEMP and SERIE in the SELECT order; the model is fixed at
				// 55 as in the query.
				numeracoes.add(new ChaveNumeracao(arquivo, rs.getBigDecimal(1), rs.getString(2), BigDecimal.valueOf(55)));				
			}
			
			// Any manual row fails the save, and the message lists every row found.
			if (!numeracoes.isEmpty()) {
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append("TOP de NF-eletrônica deve ter todas as opções do 'Controle de Numeração' marcadas como automáticas.");
				msgBuff.append("\nVerifique as seguintes numerações: ");
				
				Iterator<ChaveNumeracao> iterator = numeracoes.iterator();
				while (iterator.hasNext()) {
					ChaveNumeracao chaveNumeracao = iterator.next();
					msgBuff.append(chaveNumeracao.toString());
					if (iterator.hasNext()) {
						msgBuff.append(", ");
					}
				}
				
				throw new Exception(msgBuff.toString());
			}
		}
	}

	private void validaTopDeTroca(BigDecimal codTopNfe, String descricaoTop, DynamicVO vo) throws Exception {
		// An empty code means no linked TOP to check.
		if (BigDecimalUtil.isEmpty(codTopNfe)) {
			return;
		}
		Collection<DynamicVO> tipoOperacaoParaNfe = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTopNfe));
		if (tipoOperacaoParaNfe.isEmpty()) {
			throw new Exception(new StringBuilder(descricaoTop).append(" não existe no banco de dados ou não está ativa.: ").append(codTopNfe).toString());
		}
		DynamicVO tipoOperacaoNfe = tipoOperacaoParaNfe.iterator().next();
		// The linked TOP must be another TOP with the same TIPMOV, and it may not update
		// financials, stock or MP stock.
		if (tipoOperacaoNfe.asInt("CODTIPOPER") == vo.asInt("CODTIPOPER")) {
			throw new Exception(new StringBuilder(descricaoTop).append(" tem que ser uma TOP diferente dessa TOP").toString());
		}
		if (!StringUtils.getNullAsEmpty(tipoOperacaoNfe.asString("TIPMOV")).equals(vo.asString("TIPMOV"))) {
			throw new Exception(new StringBuilder(descricaoTop).append(" deve ter o mesmo 'Tipo de Movimento' dessa TOP.").toString());
		}
		if (tipoOperacaoNfe.asInt("ATUALFIN") != 0) {
			throw new Exception(new StringBuilder(descricaoTop).append(" não pode atualizar financeiro.").toString());
		}
		if (!"N".equals(tipoOperacaoNfe.asString("ATUALEST"))) {
			throw new Exception(new StringBuilder(descricaoTop).append(" não pode atualizar estoque.").toString());
		}
		if (tipoOperacaoNfe.asInt("ATUALESTMP") != 0) {
			throw new Exception(new StringBuilder(descricaoTop).append(" não pode atualizar estoque de Matéria Prima.").toString());
		}
	}

	private void ajustarNFCeTop(DynamicVO vo) throws Exception {
		// An empty presence indicator defaults to "0".
		if (StringUtils.isEmpty(vo.asString("INDPRESNFCE"))) {
			vo.setProperty("INDPRESNFCE", "0");
		}
	}
	
	private void validarNFCe(DynamicVO vo) throws Exception {	
		// Applies only to TIPMOV P or V with fiscal model 55 or 65.
		if (("P".equals(vo.asString("TIPMOV")) || "V".equals(vo.asString("TIPMOV"))) && (vo.asInt("CODMODDOC") == 55 || vo.asInt("CODMODDOC") == 65)) {
			if (vo.asInt("CODMODDOC") == 65 && !"1".equals(vo.asString("INDPRESNFCE")) && !"4".equals(vo.asString("INDPRESNFCE"))) // 1-Operação presencial ; 4- NFC-e com entrega em domicilio.
				throw new Exception("Para o Modelo do Documento '65-Nota Fiscal Eletrônica de Venda a Consumidor', o Indicador de Presença para NFC-e aceita somente as opções:\n1-Operação presencial\n4=NFC-e com entrega em domicílio.");
			if (vo.asInt("CODMODDOC") == 55 && "4".equals(vo.asString("INDPRESNFCE"))) // 4-NFC-e com entrega em domicilio 
				throw new Exception("Para o Modelo do Documento '55-Nota Fiscal Eletrônica', o Indicador de Presença para NFC-e não aceita a opção:\n4=NFC-e com entrega em domicílio.");
		} 
	}

	private void validaTopDeOrcamento(DynamicVO vo) throws Exception {
		// Budget marking is only accepted on TIPMOV P or O.
		if ("S".equals(vo.asString("ORCAMENTO")) && !"P".equals(vo.asString("TIPMOV")) && !"O".equals(vo.asString("TIPMOV"))) {
			throw new Exception("A marcação de Orçamento deve ser usada somente com os tipos de movimentos 'Pedido de venda' ou 'Pedido de compra'.");
		}
	}
	
	private void validaCteEmissaoPropria(DynamicVO vo) throws Exception {
		// Own-issue CT-e ("E") requires CALCICMS "B".
		if ("E".equals(vo.asString("CTE")) && !"B".equals(vo.asString("CALCICMS"))) {
			throw new Exception("CTE de Emissão Própria só pode ser usado com Cálculo de ICMS, IPI e ISS = 'Não calcula e digita'");
		}
	}
	
	private void validarTopCte(DynamicVO vo) throws Exception {
		validaTopAnulacaoCTe(vo);
		validaCteEmissaoPropria(vo);
		
		String topCte = vo.asString("CTE");
		// For CTE "N" or "E" the TOP must also set both TIPSERVCTE and TIPOCTE.
		List<String> emissaoCte = Arrays.asList("N","E");												
		if (!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte) && (StringUtils.isEmpty(vo.asBigDecimal("TIPSERVCTE")) || (StringUtils.isEmpty(vo.asString("TIPOCTE"))))) {			
			throw new Exception("Para TOP de CT-e que não seja 'Convencional' \n" 
								+ "devem ser informados na TOP os campos \n"
								+ "'Tipo de serviço CT-e' \n" 
								+ "'Tipo de emissão CT-e'");
		}
	}
	
	private void validarModeloDadosAdicionaisParaNFSe(DynamicVO topVO) throws Exception {
	   	boolean validarModelo = JapeSession.getPropertyAsBoolean(VALIDAR_MODELO_NOTA_FISCAL, true);
	   	// Checked only when enabled, with a data model set and NFSE "N"; the model row is loaded
	   	// by CODMODDAD.
	   	if (validarModelo && topVO.asBigDecimal("CODMODDAD") != null && "N".equals(topVO.asString("NFSE"))) {
	   		DynamicVO modeloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",new Object[] { topVO.asBigDecimal("CODMODDAD") });
	   		String caminho = modeloVO.asString("CAMINHO");
	   		// Matches a CAMINHO ending in ".html" in any letter case with no whitespace in the
	   		// last run of characters; e.g. "modelos/nota.HTML" matches.
	   		String NOME_PATTERN_TXT = "([^\\s]+(\\.(?i)(html))$)";
	   		if (StringUtils.isNotEmpty(caminho)) {
	   			Pattern p = Pattern.compile(NOME_PATTERN_TXT, Pattern.CASE_INSENSITIVE);
	   			Matcher m = p.matcher(caminho);
	   			if (m.find()) {
	   				// Tells the client about the invalid model first, then ends the request with
	   				// ServiceCanceledException instead of a plain error message.
	   				ServiceContext.getCurrent().addClientEvent(MODELO_NOTA_FISCAL_HTML_INVALIDO_PARA_NFSE, null);
	   				throw new ServiceCanceledException();
	   			}
	   		}
	   	}
	}
}
