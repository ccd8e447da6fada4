/*
 * Persistence listener for TipoNegociacao rows, whose key is CODTIPVENDA plus the DHALTER
 * timestamp, so one code can have several dated versions. An insert validates the row, can copy
 * child collections from an earlier version named in session properties, stamps the user and the
 * time, fills blank fields with defaults and creates the installments. When an update changes a
 * historic field of a version that invoice headers reference, a new version is created with the
 * new values and the updated row gets its old historic values back. Every update then copies its
 * non-historic changes onto the other versions, and a delete removes all versions of the code. The
 * session flag TipoNegociacao.ajustandoTipNegAntigos stops that copying from re-entering
 * beforeUpdate.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class TipoNegociacaoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asDouble("TAXAJURSIM") < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00756",
					new Exception("A taxa de juros em simualções não pode ser negativa."));
		}

		// The session names the version to copy from. The default "0" gives an intValue of zero,
		// so the copy block below is skipped.
		BigDecimal pkParaDuplicarCodtipVenda = BigDecimalUtil
				.valueOf((String) JapeSession.getProperty("tipo.negociacao.old.codtipvenda", "0"));

		boolean isCloning = JapeSession.getPropertyAsBoolean("TipoNegociacao.isCloning", false);
		boolean isUpdatingOldTipMovs = JapeSession.getPropertyAsBoolean("TipoNegociacao.isCloning", false);

		// Only when the caller flags the key as typed by hand is the code checked for existing
		// rows.
		boolean isManualKey = JapeSession.getPropertyAsBoolean("TipoNegociacao.isManualKey", false);

		// Validation runs before the defaults are filled, and it can already set a blank DESCPROM
		// to "S".
		validaTipoNegociacao(vo);

		if (isManualKey) {
			validaTipMovRepetido(vo.asBigDecimal("CODTIPVENDA"));
		}

		if (pkParaDuplicarCodtipVenda.intValue() > 0) {
			// The old DHALTER arrives as text in day/month/year hour:minute:second form; text in
			// any other layout makes parse throw a ParseException.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Timestamp pkParaDuplicarDhAlter = new Timestamp(
					sdf.parse((String) JapeSession.getRequiredProperty("tipo.negociacao.old.dhalter")).getTime());

			DynamicVO tipoNegociacaoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao",
					new Object[] { pkParaDuplicarCodtipVenda, pkParaDuplicarDhAlter });

			Collection taxasEspeciaisVOs = (Collection) tipoNegociacaoVO.getProperty("TaxasEspeciais");
			// Each child row loses its key and CODTIPVENDA, so it is saved as a new row under the
			// row being inserted rather than staying linked to the source version.
			limpaPKLigacoes(taxasEspeciaisVOs);
			vo.setProperty("TaxasEspeciais", taxasEspeciaisVOs);

			Collection taxasJurosDescontosVOs = (Collection) tipoNegociacaoVO.getProperty("TaxasJurosDescontos");
			limpaPKLigacoes(taxasJurosDescontosVOs);
			vo.setProperty("TaxasJurosDescontos", taxasJurosDescontosVOs);

			Collection parcelaPagamentoVOs = (Collection) tipoNegociacaoVO.getProperty("ParcelaPagamento");
			limpaPKLigacoes(parcelaPagamentoVOs);
			vo.setProperty("ParcelaPagamento", parcelaPagamentoVOs);

			Collection vendedorVendaVOs = (Collection) tipoNegociacaoVO.getProperty("VendedorVenda");
			limpaPKLigacoes(vendedorVendaVOs);
			vo.setProperty("VendedorVenda", vendedorVendaVOs);
		}

		vo.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// DHALTER is part of the key, so every insert creates its own dated version.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

		// Both flags read TipoNegociacao.isCloning, so this block runs unless the session is
		// flagged as cloning.
		if (!isCloning || !isUpdatingOldTipMovs) {
			// setValueField fills only null fields, so values the caller already set are kept.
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

			// This is read after the defaults, so a null subtype has already become "1".
			String subTipoVenda = vo.asString("SUBTIPOVENDA");

			// Subtype "1" gets one installment at day 0. Subtype "2" gets one installment at the
			// entry term taken from the session. Any other subtype gets a full schedule built from
			// three session integers.
			if ("1".equals(subTipoVenda)) {
				DynamicVO parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
				TipoNegociacaoHelper.criarParcelaPagamento(vo.asBigDecimal("CODTIPVENDA"), 0, 1, "0", parcelaVO,
						entityFacade);
			} else if ("2".equals(subTipoVenda)) {
				// Integer.parseInt throws a NumberFormatException if the property is absent or not
				// a number, and that aborts the insert.
				int prazoEntrada = Integer
						.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoEntrada"));
				DynamicVO parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
				TipoNegociacaoHelper.criarParcelaPagamento(vo.asBigDecimal("CODTIPVENDA"), prazoEntrada, 1, "0",
						parcelaVO, entityFacade);
			} else {
				int prazoEntrada = Integer
						.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoEntrada"));
				int prazoParcelas = Integer
						.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.prazoParcelas"));
				int qtdParcelas = Integer
						.parseInt((String) JapeSession.getProperty("TipoNegociacao.parcelas.qtdParcelas"));

				TipoNegociacaoHelper.calcularParcelas(vo.asBigDecimal("CODTIPVENDA"), prazoEntrada, prazoParcelas,
						qtdParcelas, "0");
			}
		}
	}

	/**
	 * Rejects the insert if the finder returns any row with this code, whatever its DHALTER.
	 */
	private void validaTipMovRepetido(BigDecimal codtipVenda) throws Exception {
		FinderWrapper finderTipoNegociacao = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?",
				new Object[] { codtipVenda });
		Collection<PersistentLocalEntity> tipoNegociacao = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(finderTipoNegociacao);

		if (!tipoNegociacao.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00757",
					new Exception("Tipo de Negociação com código " + codtipVenda + " já existe no banco de dados."));
		}
	}

	/**
	 * Finds the other versions of the code, meaning the same CODTIPVENDA with a different DHALTER,
	 * ignoring entity criteria. It copies onto each of them every modified field that is neither
	 * historic nor CODUSU. The flag is set around the writes so the beforeUpdate those writes
	 * trigger returns at once. The finally block clears the flag even if a write fails.
	 */
	private void replicarTipNegAntigos(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		String where = "this.CODTIPVENDA = ? and this.DHALTER <> ?";
		FinderWrapper finderTipNegAntigos = new FinderWrapper("TipoNegociacao", where,
				new Object[] { newVO.asBigDecimal("CODTIPVENDA"), newVO.asTimestamp("DHALTER") });
		finderTipNegAntigos.setIgnoreEntityCriteria(true);
		Collection<PersistentLocalEntity> tipNegAntigos = entityFacade.findByDynamicFinder(finderTipNegAntigos);

		try {
			JapeSession.putProperty("TipoNegociacao.ajustandoTipNegAntigos", true);
			for (PersistentLocalEntity tipNegAntiga : tipNegAntigos) {
				DynamicVO tipNegAntigaVO = (DynamicVO) tipNegAntiga.getValueObject();
				for (String campoModificado : modifingFields.keySet()) {
					if (!camposHistoricos.containsKey(campoModificado) && !"CODUSU".equals(campoModificado)) {
						tipNegAntigaVO.setProperty(campoModificado, newVO.getProperty(campoModificado));
					}
				}
				tipNegAntiga.setValueObject((EntityVO) tipNegAntigaVO);
			}
		} finally {
			JapeSession.putProperty("TipoNegociacao.ajustandoTipNegAntigos", false);
		}
	}

	/**
	 * Returns a map used as a set, with null values. A TGFTPV field counts as historic unless it
	 * has a parameter named historico, compared without case, whose value is exactly 'N'; LIKE
	 * without wildcards matches only 'N'.
	 */
	private Map<String, String> getCamposHistoricos(JdbcWrapper jdbc) throws Exception {
		Map<String, String> camposHistoricos = new HashMap<String, String>();
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     CAM.NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = 'TGFTPV' AND ");
		query.appendSql(
				"     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");

		ResultSet rs = query.executeQuery();

		while (rs.next()) {
			camposHistoricos.put(rs.getString("NOMECAMPO"), null);
		}
		return camposHistoricos;
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Updates made by replicarTipNegAntigos skip validation, cloning and further copying.
		if (JapeSession.getPropertyAsBoolean("TipoNegociacao.ajustandoTipNegAntigos", false)) {
			return;
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields = event.getModifingFields();

		validaTipoNegociacao(newVO);

		// Invoice headers that point at this exact version through CODTIPVENDA and DHTIPVENDA.
		FinderWrapper finderCabecalhoNota = new FinderWrapper("CabecalhoNota",
				"this.CODTIPVENDA = ? AND this.DHTIPVENDA = ?",
				new Object[] { newVO.asBigDecimal("CODTIPVENDA"), newVO.asTimestamp("DHALTER") });
		Collection<PersistentLocalEntity> cabecalhoNota = entityFacade.findByDynamicFinder(finderCabecalhoNota);

		Map<String, String> camposHistoricos = getCamposHistoricos(event.getJdbcWrapper());
		boolean clonarVo = false;
		// A single modified historic field is enough to require a clone.
		for (String campoModificado : modifingFields.keySet()) {
			if (camposHistoricos.containsKey(campoModificado)) {
				clonarVo = true;
				break;
			}
		}

		// The clone path runs only when a historic field changed and invoices reference this
		// version. The version those invoices point at then keeps its old historic values, and the
		// new values live in a fresh version.
		if (clonarVo && !cabecalhoNota.isEmpty()) {
			// beforeInsert reads this flag while createEntity runs, so the clone skips the default
			// filling and the installment creation.
			JapeSession.putProperty("TipoNegociacao.isCloning", true);

			DynamicVO cloneVO = newVO.buildClone();
			cloneVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			cloneVO.setProperty("DHALTER", new Timestamp((new Date()).getTime()));

			// The key is cleared so the clone is created as a new row instead of reusing the
			// updated row's key.
			cloneVO.setPrimaryKey(null);
			PersistentLocalEntity tipNeg = entityFacade.createEntity("TipoNegociacao", (EntityVO) cloneVO);

			JapeSession.putProperty("TipoNegociacao.NEW_KEY", tipNeg.getPrimaryKey());

			// Only historic fields are restored from oldVO; non-historic changes stay on the
			// updated row.
			for (Iterator iterator = oldVO.iterator(); iterator.hasNext();) {
				VOProperty voProperty = (VOProperty) iterator.next();
				if (camposHistoricos.containsKey(voProperty.getName())) {
					newVO.setProperty(voProperty.getName(), voProperty.getValue());
				}
			}

			// newVO was changed here, so the set of modified fields is marked for re-evaluation.
			modifingFields.setReavaliate(true);
		}
		// Runs for every update that is not itself a replication, whether or not a clone was made.
		replicarTipNegAntigos(camposHistoricos, event);
	}

	private void limpaPKLigacoes(Collection vos) throws Exception {
		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			itemVO.setPrimaryKey(null);
			itemVO.setProperty("CODTIPVENDA", null);
		}
	}

	/**
	 * Only null is treated as missing; an empty string is kept as it is.
	 */
	private void setValueField(DynamicVO vo, String nomeCampo, Object value) {
		if (vo.getProperty(nomeCampo) == null)
			vo.setProperty(nomeCampo, value);
	}

	/**
	 * Shared by insert and update. Null numbers count as zero through asBigDecimalOrZero. For
	 * example, VENDAMIN 100 with no VENDAMAX compares 100 with 0 and throws CORE_E00760.
	 */
	private void validaTipoNegociacao(DynamicVO vo) throws Exception {
		if (vo.asDouble("TAXAJURSIM") < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00758",
					new Exception("A taxa de juros em simualções não pode ser negativa."));
		}
		if (StringUtils.getEmptyAsNull(vo.asString("DESCPROM")) == null)
			vo.setProperty("DESCPROM", "S");

		// DESCPROM "M" is allowed only when TIPJURO is not "I" and TIPTAXA is "E".
		if (("M".equals(vo.asString("DESCPROM"))) && (("I".equals(vo.asString("TIPJURO")))
				|| (!"E".equals(vo.asString("TIPTAXA"))))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00759",
					new PersistenceException(
							"Só poderá ser usado Desconto Promocional: 'Considerar maior' com Apresentação da taxa: 'Destacar na nota fiscal' e Tipo da taxa: 'Desconto'."));
		}

		if (vo.asBigDecimalOrZero("VENDAMIN").doubleValue() > vo.asBigDecimalOrZero("VENDAMAX").doubleValue()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00760",
					new PersistenceException("Valor mínimo deve ser menor ou igual ao Valor máximo."));
		}

		if (vo.asBigDecimalOrZero("VENDAMIN").doubleValue() < 0.0D) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00761",
					new PersistenceException("Valor mínimo não pode ser menor que zero."));
		}

		if (vo.asBigDecimalOrZero("LUCROMIN").doubleValue() < 0.0D) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00762",
					new PersistenceException("% Lucro mínimo não pode ser menor que zero."));
		}

		// Subtypes "1" and "2" have a single installment, so FIXAVENC "S" is refused for them.
		if (("1".equals(vo.asString("SUBTIPOVENDA"))) || ("2".equals(vo.asString("SUBTIPOVENDA")))) {
			if ("S".equals(vo.asString("FIXAVENC"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00763",
						new PersistenceException(
								"Os Subtipos 'A vista' e a 'A prazo', por só possuirem uma parcela, não permitem marcar o campo 'Fixa vencimento'."));
			}
		}

		if (("1".equals(vo.asString("SUBTIPOVENDA")))
				&& ((vo.asBigDecimalOrZero("PRAZOMAX").intValue() != 0)
						|| (vo.asBigDecimalOrZero("PRAZOMEDMAX").intValue() != 0))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00764",
					new PersistenceException("Subtipo de negociação não permite prazo diferente de zero."));
		}

		// If any of the three fields is non-zero, TIPJURO must be "O", TIPTAXA must be "U", and
		// the subtype must not be "1". These are checked in that order, so the first rule that
		// fails is the one reported.
		if ((vo.asBigDecimalOrZero("PERCMINENTRADA").doubleValue() != 0.0D)
				|| (vo.asBigDecimalOrZero("NROPARCELAS").intValue() != 0)
				|| (vo.asBigDecimalOrZero("PRAZOMAXPRIPARC").intValue() != 0)) {
			if (!"O".equals(vo.asString("TIPJURO"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00765",
						new PersistenceException(
								"Para usar '% Mín. Entrada', 'Número de parcelas' ou 'Prazo Máx. 1ª parcela, deve-se usar 'Apresentação da Taxa' como 'Destacar na nota fiscal'."));
			}

			if (!"U".equals(vo.asString("TIPTAXA"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00766",
						new PersistenceException(
								"Para usar '% Mín. Entrada', 'Número de parcelas' ou 'Prazo Máx. 1ª parcela' deve-se usar 'Tipo de Taxa' como 'Juro Taxa Única'."));
			}

			if ("1".equals(vo.asString("SUBTIPOVENDA"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00767",
						new PersistenceException(
								"Subtipo 'A Vista' não pode usar % Mín. Entrada, Número de parcelas ou Prazo Máx. 1ª parcela."));
			}
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Deleting one version removes every other version with the same code, and entity criteria
		// are ignored so none are filtered out.
		FinderWrapper finderTipoNegociacaoAntigas = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?",
				vo.asBigDecimal("CODTIPVENDA"));
		finderTipoNegociacaoAntigas.setIgnoreEntityCriteria(true);
		Collection<PersistentLocalEntity> tipoNegociacaoAntigas = entityFacade
				.findByDynamicFinder(finderTipoNegociacaoAntigas);

		Iterator ite = tipoNegociacaoAntigas.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity tipoNegociacao = (PersistentLocalEntity) ite.next();
			tipoNegociacao.remove();
		}
	}
}
