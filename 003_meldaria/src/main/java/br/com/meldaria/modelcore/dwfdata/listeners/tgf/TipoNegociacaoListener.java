/*
 * Validates and fills in negotiation-type records before they are saved, and keeps a versioned
 * history of them in which each version is a row keyed by CODTIPVENDA plus its DHALTER timestamp.
 * On insert, beforeInsert checks the record and can copy child collections from an existing
 * version named in session properties. It then stamps user and time, defaults empty fields and
 * creates payment instalments. On update, beforeUpdate may store the new values as a fresh version
 * when a tracked field changes on a version already used by a CabecalhoNota, then copies untracked
 * changes to every other version of the same code. Session flags coordinate these steps, and
 * afterDelete removes the remaining versions sharing the deleted code.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.TipoNegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Listener responsável por manter o histórico da TipoNegociacao (TGFTPV)
 *
 */

public class TipoNegociacaoListener extends PersistenceEventAdapter {

	/**
	 * Validation runs before any defaults are applied, and its numeric checks read unset fields as
	 * zero through asBigDecimalOrZero. The session properties read here decide duplication, the
	 * manual-key check and whether the default and instalment block runs.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		// valida taxa de juros em simulações
		if (vo.asDouble("TAXAJURSIM") < 0d) {
			throw new Exception("A taxa de juros em simualções não pode ser negativa.");
		}

		// recupera tipo de negociacao anterior para limpar PK das ligacoes (quando esta sendo duplicada)
		BigDecimal pkParaDuplicarCodtipVenda = BigDecimalUtil.valueOf((String) JapeSession.getProperty("tipo.negociacao.old.codtipvenda", "0"));

		// Flag que indica se a TipoNegociacao esta sendo duplicada no banco de dados
		boolean isCloning = JapeSession.getPropertyAsBoolean("TipoNegociacao.isCloning", false);

		// Flag que indica se a TipoNegociacao esta sendo atualizada no momento
		boolean isUpdatingOldTipMovs = JapeSession.getPropertyAsBoolean("TipoNegociacao.isCloning", false);

		// valida se está informando um CODTIPVENDA manual
		boolean isManualKey = JapeSession.getPropertyAsBoolean("TipoNegociacao.isManualKey", false);

		validaTipoNegociacao(vo);

		// Only when "TipoNegociacao.isManualKey" is true is the code checked against existing
		// rows, so a caller-supplied code already present in any version fails the insert here.
		if (isManualKey) {
			validaTipMovRepetido(vo.asBigDecimal("CODTIPVENDA"));
		}

		// A positive code in "tipo.negociacao.old.codtipvenda" marks a duplication; the property
		// defaults to "0", so without it intValue is 0 and this block is skipped.
		if (pkParaDuplicarCodtipVenda.intValue() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// The source version's DHALTER is read from the session as text that must match
			// dd/MM/yyyy HH:mm:ss; otherwise parse throws ParseException and the insert fails.
			Timestamp pkParaDuplicarDhAlter = new Timestamp(sdf.parse((String) JapeSession.getRequiredProperty("tipo.negociacao.old.dhalter")).getTime());

			// Both key parts are needed because the key is composite; the loaded version supplies
			// the four child collections copied below.
			DynamicVO tipoNegociacaoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] {pkParaDuplicarCodtipVenda, pkParaDuplicarDhAlter});

			// cria taxas especiais
			Collection taxasEspeciaisVOs = (Collection) tipoNegociacaoVO.getProperty("TaxasEspeciais");
			// Each child has its primary key and CODTIPVENDA cleared before being attached, so it
			// is no longer tied to the source version's keys.
			limpaPKLigacoes(taxasEspeciaisVOs);
			vo.setProperty("TaxasEspeciais", taxasEspeciaisVOs);

			// cria taxas juros descontos
			Collection taxasJurosDescontosVOs = (Collection) tipoNegociacaoVO.getProperty("TaxasJurosDescontos");
			limpaPKLigacoes(taxasJurosDescontosVOs);
			vo.setProperty("TaxasJurosDescontos", taxasJurosDescontosVOs);

			// Parcelas
			Collection parcelaPagamentoVOs = (Collection) tipoNegociacaoVO.getProperty("ParcelaPagamento");
			limpaPKLigacoes(parcelaPagamentoVOs);
			vo.setProperty("ParcelaPagamento", parcelaPagamentoVOs);

			// vendedor venda
			Collection vendedorVendaVOs = (Collection) tipoNegociacaoVO.getProperty("VendedorVenda");
			limpaPKLigacoes(vendedorVendaVOs);
			vo.setProperty("VendedorVenda", vendedorVendaVOs);
		}

		// preenche campos da TipoNegociacao
		vo.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// A fresh DHALTER forms the second half of the key, so each insert starts its own version.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

		// Skipped when the "TipoNegociacao.isCloning" session flag is true, as beforeUpdate sets
		// it before creating a clone; otherwise defaults fill only fields still null.
		if (!isCloning || !isUpdatingOldTipMovs) {
			// grava campos iniciais da TipoNegociacao
			setValueField(vo, "BASEPRAZO", BigDecimal.ZERO);
			setValueField(vo, "SUBTIPOVENDA", "1");
			setValueField(vo, "TIPJURO", "I");
			setValueField(vo, "TIPTAXA", "U");
			setValueField(vo, "EMITEBOLETA", "N");
			setValueField(vo, "APRESTRANSP", "N");
			setValueField(vo, "VALPRAZOCLIENTE", "N");
			setValueField(vo, "SOMAPRAZOCLIENTE", "N");
			setValueField(vo, "FIXAVENC", "N");
			setValueField(vo, "PODECONSUMIDOR", "S");
			setValueField(vo, "ATIVO", "S");
			setValueField(vo, "CODCTACTB_1", BigDecimal.ZERO);
			setValueField(vo, "CODCTACTB_2", BigDecimal.ZERO);
			setValueField(vo, "VENDAMIN", BigDecimal.ZERO);
			setValueField(vo, "VENDAMAX", BigDecimal.ZERO);
			setValueField(vo, "PRAZOMEDMAX", BigDecimal.ZERO);
			setValueField(vo, "PRAZOMAX", BigDecimal.ZERO);
			setValueField(vo, "CODOBSPADRAO", BigDecimal.ZERO);
			setValueField(vo, "DESCPROM", "S");
			setValueField(vo, "PERCMINENTRADA", BigDecimal.ZERO);
			setValueField(vo, "NROPARCELAS", BigDecimal.ZERO);
			setValueField(vo, "PRAZOMAXPRIPARC", BigDecimal.ZERO);

			// preenche a parcela quando tipo de venda for A vista ou A prazo
			String subTipoVenda = vo.asString("SUBTIPOVENDA");
			// SUBTIPOVENDA was defaulted to "1" above when empty, so a record with no subtype gets
			// one instalment; "1" and "2" each create a single instalment, differing only in the
			// second argument: 0 for "1", the session's prazoEntrada for "2".
			if ("1".equals(subTipoVenda)) {// A vista
				DynamicVO parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
				TipoNegociacaoHelper.criarParcelaPagamento(vo.asBigDecimal("CODTIPVENDA"), 0, 1, "0", parcelaVO, entityFacade);
			} else if ("2".equals(subTipoVenda)) { // A Prazo
				// Integer.parseInt throws NumberFormatException if this session property is absent
				// or not a whole number, which aborts the insert.
				int prazoEntrada = Integer.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoEntrada"));
				DynamicVO parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
				TipoNegociacaoHelper.criarParcelaPagamento(vo.asBigDecimal("CODTIPVENDA"), prazoEntrada, 1, "0", parcelaVO, entityFacade);
			} else {// Parcelado, calcula as parcelas conforme prazos e quantidade informados na sessao
				// Any other subtype delegates to TipoNegociacaoHelper.calcularParcelas with three
				// session values, each parsed the same way and failing the same way when missing.
				int prazoEntrada = Integer.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoEntrada"));
				int prazoParcelas = Integer.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoParcelas"));
				int qtdParcelas = Integer.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.qtdParcelas"));
				TipoNegociacaoHelper.calcularParcelas(vo.asBigDecimal("CODTIPVENDA"), prazoEntrada, prazoParcelas, qtdParcelas, "0");
			}
		}
	}

	/**
	 * Fails when the finder returns any TipoNegociacao with this CODTIPVENDA, whatever its
	 * DHALTER.
	 */
	private void validaTipMovRepetido(BigDecimal codtipVenda) throws Exception {
		FinderWrapper finderTipoNegociacao = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[] {codtipVenda});
		Collection<PersistentLocalEntity> tipoNegociacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderTipoNegociacao);

		if (!tipoNegociacao.isEmpty()) {
			throw new Exception(new StringBuilder("Tipo de Negociação com código ").append(codtipVenda).append(" já existe no banco de dados.").toString());
		}

	}

	/**
	 * Replica as alterações realizadas nos campos da TGFTPV para os TGFTPVs antigos.
	 * 
	 * @param camposHistoricos
	 * @param event
	 */
	private void replicarTipNegAntigos(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// Selects every other version of the same code by excluding the row being saved through
		// its DHALTER; the finder runs without the entity's own criteria.
		String where = "this.CODTIPVENDA = ? and this.DHALTER <> ?";
		FinderWrapper finderTipNegAntigos = new FinderWrapper("TipoNegociacao", where, new Object[] {newVO.asBigDecimal("CODTIPVENDA"), newVO.asTimestamp("DHALTER")});
		finderTipNegAntigos.setIgnoreEntityCriteria(true);

		Collection<PersistentLocalEntity> tipNegAntigos = entityFacade.findByDynamicFinder(finderTipNegAntigos);

		try {
			// While this flag is true, beforeUpdate returns at once, so updates made here skip
			// validation and history handling; the finally block resets it even when an update
			// throws.
			JapeSession.putProperty("TipoNegociacao.ajustandoTipNegAntigos", true);

			// atualiza as TipoNegociacao antigas com novos valores
			for (PersistentLocalEntity tipNegAntiga : tipNegAntigos) {

				DynamicVO tipNegAntigaVO = (DynamicVO) tipNegAntiga.getValueObject();

				for (String campoModificado : modifingFields.keySet()) {
					// Only untracked fields propagate, because tracked ones belong to each
					// version; CODUSU is skipped so each version keeps its own. Example: if
					// tracked field A and untracked field B both change, only B is copied to the
					// older rows.
					if (!camposHistoricos.containsKey(campoModificado) && !"CODUSU".equals(campoModificado)) {
						tipNegAntigaVO.setProperty(campoModificado, newVO.getProperty(campoModificado));
					}
				}
				tipNegAntiga.setValueObject((EntityVO) tipNegAntigaVO);
			}

		} finally {
			// Remove a Flag que indica se a TipoNegociacao esta sendo atualizada
			JapeSession.putProperty("TipoNegociacao.ajustandoTipNegAntigos", false);
		}
	}

	/**
	 * Metodo para realizar o select
	 * 
	 * @return Map
	 * @throws Exception
	 */
	private Map<String, String> getCamposHistoricos(JdbcWrapper jdbc) throws Exception {
		// The map serves as a set: keys are column names, values are always null, and callers only
		// use containsKey.
		Map<String, String> camposHistoricos = new HashMap<String, String>();
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     CAM.NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = 'TGFTPV' AND ");
		// A TGFTPV field counts as tracked unless it has a 'historico' property, name compared
		// case-insensitively, whose value matches 'N'; a field with no such property is tracked.
		query.appendSql("     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");

		ResultSet rs = query.executeQuery();

		while (rs.next()) {
			camposHistoricos.put(rs.getString("NOMECAMPO"), null);
		}

		return camposHistoricos;
	}

	/**
	 * Método beforeUpdate da classe TipoNegociacaoListener utilizado neste caso para salvar o histórico de alterações.
	 * 
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeUpdate(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Verifica se o tipo de negociacao esta sendo ajustada.
		if (JapeSession.getPropertyAsBoolean("TipoNegociacao.ajustandoTipNegAntigos", false)) {
			// Nested updates made by replicarTipNegAntigos hit this return and skip validation and
			// history for those rows.
			return;
		}
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields = event.getModifingFields();

		validaTipoNegociacao(newVO);

		// A note header counts as using this version when it references both the code and this
		// version's DHALTER as DHTIPVENDA.
		FinderWrapper finderCabecalhoNota = new FinderWrapper("CabecalhoNota", "this.CODTIPVENDA = ? AND this.DHTIPVENDA = ?", new Object[] {newVO.asBigDecimal("CODTIPVENDA"), newVO.asTimestamp("DHALTER")});

		// verifica se algum movimento utilizou o tipo de venda antes da atualização
		Collection<PersistentLocalEntity> cabecalhoNota = entityFacade.findByDynamicFinder(finderCabecalhoNota);

		// Recupera os campos que possuem o historico ativo armazenados no mapa (nomeCampo e null)
		Map<String, String> camposHistoricos = getCamposHistoricos(event.getJdbcWrapper());

		// A new version is created only when both hold: a tracked field changed and some note uses
		// the current version; otherwise the row is updated in place.
		boolean clonarVo = false;

		// Verifica se algum dos campos modificados possuem o histórico ativo
		for (String campoModificado : modifingFields.keySet()) {
			if (camposHistoricos.containsKey(campoModificado)) {
				clonarVo = true;
				break;
			}
		}

		// clona o vo original para criar um novo registro na base com os dados anteriores da venda.
		if (clonarVo && !cabecalhoNota.isEmpty()) {
			// marca que está clonando o TipoNegociacao.
			JapeSession.putProperty("TipoNegociacao.isCloning", true);

			// The clone carries the new values with a fresh DHALTER and a null key, so
			// createEntity stores it as a separate version; beforeInsert skips its defaults and
			// instalments while isCloning is true, and the new key is left in
			// "TipoNegociacao.NEW_KEY".
			DynamicVO cloneVO = newVO.buildClone();
			cloneVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			cloneVO.setProperty("DHALTER", new Timestamp(new Date().getTime()));
			cloneVO.setPrimaryKey(null);

			// cria nova TipoNegociacao com dados antigos
			PersistentLocalEntity tipNeg = entityFacade.createEntity("TipoNegociacao", (EntityVO) cloneVO);
			// Guarda primary key para usar nas outras entidades
			JapeSession.putProperty("TipoNegociacao.NEW_KEY", tipNeg.getPrimaryKey());

			// Copying the old values of tracked fields back into newVO keeps this row's previous
			// tracked data, so the notes pointing at it still match it. Example: if a tracked
			// field changes from 2 to 3, the clone stores 3 while this row keeps 2; untracked
			// changes still apply here.
			for (Iterator iterator = oldVO.iterator(); iterator.hasNext();) {
				VOProperty voProperty = (VOProperty) iterator.next();
				if (camposHistoricos.containsKey(voProperty.getName())) {
					newVO.setProperty(voProperty.getName(), voProperty.getValue());
				}
			}
			// indica que os campos modificados devem ser reavaliados
			modifingFields.setReavaliate(true);
		}

		// Runs whether or not a version was split, pushing untracked changes to every other
		// version of the code.
		replicarTipNegAntigos(camposHistoricos, event);
	}

	/**
	 * Expects a non-null collection of DynamicVO; a null collection throws NullPointerException.
	 */
	private void limpaPKLigacoes(Collection vos) throws Exception {
		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			itemVO.setPrimaryKey(null);
			itemVO.setProperty("CODTIPVENDA", null);
		}
	}

	/**
	 * Seta um valor padrão para campos não preenchidos.
	 * 
	 * @param vo
	 * @param nomeCampo
	 * @param value
	 */
	private void setValueField(DynamicVO vo, String nomeCampo, Object value) {
		// Only null counts as unset, so an empty string or zero already present is kept.
		if (vo.getProperty(nomeCampo) == null) {
			vo.setProperty(nomeCampo, value);
		}
	}

	/**
	 * Valida tipo de negociação
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void validaTipoNegociacao(DynamicVO vo) throws Exception {

		// valida taxa de juros em simulações
		if (vo.asDouble("TAXAJURSIM") < 0d) {
			throw new Exception("A taxa de juros em simualções não pode ser negativa.");
		}

		// An empty or missing DESCPROM becomes "S" before the rule below reads it, so that rule
		// only fires on an explicit "M".
		if (StringUtils.getEmptyAsNull(vo.asString("DESCPROM")) == null) {
			vo.setProperty("DESCPROM", "S");
		}
		// "M" is accepted only when TIPJURO is not "I" and TIPTAXA is "E"; for example DESCPROM
		// "M" with TIPTAXA "U" throws.
		if ("M".equals(vo.asString("DESCPROM")) && ("I".equals(vo.asString("TIPJURO")) || !"E".equals(vo.asString("TIPTAXA")))) {
			throw new PersistenceException("Só poderá ser usado Desconto Promocional: 'Considerar maior' com Apresentação da taxa: 'Destacar na nota fiscal' e Tipo da taxa: 'Desconto'.");
		}

		// Null limits count as zero, so VENDAMIN 100 with no VENDAMAX fails here because 100 > 0;
		// both sides are compared as double.
		if (vo.asBigDecimalOrZero("VENDAMIN").doubleValue() > vo.asBigDecimalOrZero("VENDAMAX").doubleValue()) {
			throw new PersistenceException("Valor mínimo deve ser menor ou igual ao Valor máximo.");
		}

		if (vo.asBigDecimalOrZero("VENDAMIN").doubleValue() < 0d) {
			throw new PersistenceException("Valor mínimo não pode ser menor que zero.");
		}

		if (vo.asBigDecimalOrZero("LUCROMIN").doubleValue() < 0d) {
			throw new PersistenceException("% Lucro mínimo não pode ser menor que zero.");
		}

		// Validações
		if (("1".equals(vo.asString("SUBTIPOVENDA")) || "2".equals(vo.asString("SUBTIPOVENDA"))) && "S".equals(vo.asString("FIXAVENC"))) {
			throw new PersistenceException("Os Subtipos 'A vista' e a 'A prazo', por só possuirem uma parcela, não permitem marcar o campo 'Fixa vencimento'.");
		}

		// intValue truncates, so a PRAZOMAX of 0.5 counts as 0 and passes for subtype "1".
		if ("1".equals(vo.asString("SUBTIPOVENDA")) && (vo.asBigDecimalOrZero("PRAZOMAX").intValue() != 0 || vo.asBigDecimalOrZero("PRAZOMEDMAX").intValue() != 0)) {
			throw new PersistenceException("Subtipo de negociação não permite prazo diferente de zero.");
		}

		// Setting any of these three fields requires TIPJURO "O", then TIPTAXA "U", then a subtype
		// other than "1"; the checks run in that order, so only the first failure is reported.
		if (vo.asBigDecimalOrZero("PERCMINENTRADA").doubleValue() != 0d || vo.asBigDecimalOrZero("NROPARCELAS").intValue() != 0 || vo.asBigDecimalOrZero("PRAZOMAXPRIPARC").intValue() != 0) {

			if (!"O".equals(vo.asString("TIPJURO"))) {
				throw new PersistenceException("Para usar '% Mín. Entrada', 'Número de parcelas' ou 'Prazo Máx. 1ª parcela, deve-se usar 'Apresentação da Taxa' como 'Destacar na nota fiscal'.");
			} else if (!"U".equals(vo.asString("TIPTAXA"))) {
				throw new PersistenceException("Para usar '% Mín. Entrada', 'Número de parcelas' ou 'Prazo Máx. 1ª parcela' deve-se usar 'Tipo de Taxa' como 'Juro Taxa Única'.");
			} else if ("1".equals(vo.asString("SUBTIPOVENDA"))) {
				throw new PersistenceException("Subtipo 'A Vista' não pode usar % Mín. Entrada, Número de parcelas ou Prazo Máx. 1ª parcela.");
			}
		}
	}

	/**
	 * Deleting one version removes every remaining row with the same CODTIPVENDA, found without
	 * entity criteria, so the rest of its history goes too.
	 */
	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		FinderWrapper finderTipoNegociacaoAntigas = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", vo.asBigDecimal("CODTIPVENDA"));
		finderTipoNegociacaoAntigas.setIgnoreEntityCriteria(true);

		Collection<PersistentLocalEntity> tipoNegociacaoAntigas = entityFacade.findByDynamicFinder(finderTipoNegociacaoAntigas);

		Iterator ite = tipoNegociacaoAntigas.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity tipoNegociacao = (PersistentLocalEntity) ite.next();
			tipoNegociacao.remove();
		}
	}

}
