/*
 * Validates and completes note items (ItemNota) as they are inserted, updated and deleted,
 * checking each one against its header (CabecalhoNota), the header's operation type, system
 * parameters and database lookups. Every insert and update stamps the logged-in user and change
 * time, records a history entry and rejects changes that a header with PERMALTERCENTRAL 'N'
 * forbids. beforeInsert stores an "item.transferencia" flag in the statement context, and
 * afterInsert reads it to decide whether to update the mirror item, which is the item with the
 * negated SEQUENCIA. Updates also mirror transfer items, push checked quantities down to USOPROD
 * 'D' child items and recompute foreign-currency values.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.regras.StatusLoteRegra;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * The persistence framework calls the overridden hooks. The private helpers hold the shared
 * validations, and validaBloqueioVlrMenorTabPreco is also public and static so other code can call
 * it.
 */
public class ItemNotaListener extends PersistenceEventAdapter {
	/**
	 * Precision of 64 digits with HALF_UP rounding, used for divisions. Without a MathContext, a
	 * quotient that never ends, such as 1/3, would make BigDecimal.divide throw an
	 * ArithmeticException.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Header TIPMOV value that makes validaVariacaoFcp skip its formula check.
	 */
	private static final String TIPMOV_PRODUCAO = "F";

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Boolean.valueOf gives false for a null string, so an insert whose beforeInsert set no
		// flag in this statement context does no mirroring.
		if (Boolean.valueOf((String) StatementContext.getCurrent().get("item.transferencia")))
			salvaItemNotaEspelho((DynamicVO) event.getVo());

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		// The header is loaded once by NUNOTA and supplies PENDENTE, TIPMOV, PERMALTERCENTRAL and
		// the TipoOperacao relation for the checks below.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });

		RegistroBaseHelper.validaRegistroCarencia();

		// When the note is handled by partial invoicing and the header is no longer pending, it
		// counts as fully invoiced and new items are refused.
		if (ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA")) && "N".equals(cabVO.asString("PENDENTE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01538",
					new Exception("Pedido totalmente faturado. Não é permitido inserir itens."));
		}
		// The flag is true only for a positive SEQUENCIA on a TIPMOV 'T' header. For example,
		// SEQUENCIA 3 gives "true" and afterInsert then updates item -3, while inserting a mirror
		// item with a negative sequence gives "false" and does not cascade.
		StatementContext.getCurrent().put("item.transferencia",
				String.valueOf(
						itemVO.asInt("SEQUENCIA") > 0 && "T".equals(cabVO.asString("TIPMOV"))));

		validaCnpjFabricante(itemVO);

		validaExecutanteItem(itemVO, event.getJdbcWrapper());
		// A null ModifingFields together with isInserting true makes the price check always
		// compare VLRUNIT.
		validaBloqueioVlrMenorTabPreco(itemVO, null, true);

		/*
		 * Todo Att's que estiverem sendo realizados no item TERÃO do CODUSU e DTALTER gravados
		 * aqui.
		 */
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		itemVO.setProperty("CODUSU", codUsuLogado);
		itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		// Volume and FCP variation are checked before preencherValoresPadrao fills empty
		// dimensions with zero.
		ComercialUtils.validarVolumeProduto(itemVO, event.getJdbcWrapper());
		if (itemVO.asBigDecimal("VARIACAOFCP") != null) {
			validaVariacaoFcp(itemVO);
		}
		preencherValoresPadrao(itemVO);

		// The history entry uses code "I" for insert, with no modified fields.
		HistoricoPedidoHelper.registraModificacaoProduto(itemVO, "I", null);

		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		// With no old VO, converterValoresMoeda recalculates only when the six *_OLD transient
		// properties are present on the item.
		if (topVO.asBoolean("OPERCOMMOEDA")) {
			converterValoresMoeda(itemVO);
		}

		// asBigDecimalOrZero turns a null CFOP into zero, which validaCfopItem skips.
		validaCfopItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());

		// This check runs after the earlier checks and property changes, so it refuses the insert
		// whatever the item holds.
		if ("N".equals(cabVO.asString("PERMALTERCENTRAL"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01539",
					new Exception("A nota " + cabVO.asBigDecimal("NUNOTA")
							+ " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível incluir novos itens."));
		}

		// A STATUSLOTE supplied by the caller is kept, and it is only computed when absent.
		if (itemVO.asString("STATUSLOTE") == null)
			StatusLoteRegra.calculaStatusLote(itemVO);

	}

	/**
	 * A null, zero or negative CFOP passes without a query. Otherwise a TGFCFO row must exist, and
	 * the ResultSet is closed in finally on both the return path and the throw path.
	 */
	private void validaCfopItem(BigDecimal cfop, JdbcWrapper jdbcWrapper) throws Exception {
		if (BigDecimalUtil.getValueOrZero(cfop).intValue() <= 0) return;
		NativeSql queValidaCfop = new NativeSql(jdbcWrapper);
		queValidaCfop.appendSql("SELECT 1 FROM TGFCFO WHERE CODCFO = :CODCFO");
		queValidaCfop.setNamedParameter("CODCFO", cfop);

		ResultSet rset = null;
		try {
			rset = queValidaCfop.executeQuery();
			if (rset.next()) return;
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01540",
					new Exception("O CFOP " + cfop
							+ " não está cadastrado no sistema. Caso seja válido, o mesmo deve ser incluído no cadastro de CFOP."));
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Delete order: the PrevisaoEntrega rows, and when the plate-drawing parameter is on the
	 * FacesChapa and DetalheDesenhoChapas rows, are removed by NUNOTA and SEQUENCIA before the
	 * QTDENTREGUE check refuses an item with any delivered quantity.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO iteVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PrevisaoEntrega",
				"this.NUNOTA = ? AND this.SEQUENCIA = ?",
				new Object[] { iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA") }));
		if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("FacesChapa",
					"this.NUNOTA = ? AND this.SEQUENCIA = ?", 
					new Object[] { iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA") }));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("DetalheDesenhoChapas",
					"this.NUNOTA = ? AND this.SEQUENCIA = ?", 
					new Object[] { iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA") }));
		}

		// Posso apagar qualquer item de nota, desde que ainda não tenha quantidade entregue
		if (iteVO.asDouble("QTDENTREGUE") != 0.0D)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01541",
					new IllegalStateException("Item " + iteVO.asInt("SEQUENCIA") + " do pedido/nota "
							+ iteVO.asInt("NUNOTA") + " já foi faturado. Não pode ser excluído."));

		// The deletion history entry, code "E", is only written once the delivered-quantity check
		// has passed.
		HistoricoPedidoHelper.registraModificacaoProduto((DynamicVO) event.getVo(), "E", null);

		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
		// The session property, which defaults to FALSE, lets a deletion go ahead even when the
		// header has PERMALTERCENTRAL 'N'.
		if ("N".equals(cabVO.asString("PERMALTERCENTRAL")) && !JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", Boolean.FALSE)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01542",
					new Exception("A nota " + cabVO.asBigDecimal("NUNOTA")
							+ " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível excluí-la nem seus itens."));
		}

		DynamicVO prodVO = (DynamicVO) iteVO.asDymamicVO("Produto");

		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		// The serial-number reservation is released only when the reservation parameter is on, the
		// product has TIPCONTEST 'E' and the operation type has ATUALEST 'B'.
		if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda")
				&& ("E".equals(prodVO.asString("TIPCONTEST")) && "B".equals(topVO.asString("ATUALEST")))) {
			ControleSerieHelper.atualizarReservaPedidoExclusao(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		DynamicVO oldItemVO = (DynamicVO) event.getOldVO();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

		RegistroBaseHelper.validaRegistroCarencia();

		// Transient properties are accepted from here on, before CODUSU and DTALTER are written to
		// the VO.
		itemVO.setAceptTransientProperties(true);
		/*
		 * Todo Att's que estiverem sendo realizados no item TERÃO do CODUSU e DTALTER gravados
		 * aqui.
		 */
		itemVO.setProperty("CODUSU", codUsuLogado);
		itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		ModifingFields modFields = event.getModifingFields();
		modFields.setReavaliate(true);
		// The executor is checked only when CODEXEC changes, while the manufacturer CNPJ and the
		// table-price floor are checked on every update.
		if (modFields.isModifing("CODEXEC"))
			validaExecutanteItem(itemVO, event.getJdbcWrapper());
		validaCnpjFabricante(itemVO);
		validaBloqueioVlrMenorTabPreco((DynamicVO) event.getVo(), modFields, false);

		if (modFields.isModifingAny("CODVOL,CODPROD,CONTROLE")) {
			ComercialUtils.validarVolumeProduto(itemVO, event.getJdbcWrapper());
		}

		// When QTDCONFERIDA changes on an item whose USOPROD is not 'D', the matching USOPROD 'D'
		// items of the same note are loaded. A match is an item with a TGFVAR row for its sequence
		// whose NUNOTAORIG is the note and whose SEQUENCIAORIG is this item. Each match gets this
		// item's FATURAR and PENDENTE and a QTDCONFERIDA recomputed by getQtdCorteFilhos.
		if (modFields.isModifing("QTDCONFERIDA") && !"D".equals(itemVO.asString("USOPROD"))) {
			Collection<Object> params = new ArrayList<>();
			StringBuffer where = new StringBuffer();
			where.append(" this.NUNOTA = ? AND");
			where.append(" this.USOPROD = 'D' AND");
			where.append(" EXISTS (	SELECT 1 FROM TGFVAR VAR");
			where.append(" 			WHERE VAR.NUNOTA = this.NUNOTA");
			where.append(" 			AND VAR.NUNOTAORIG = this.NUNOTA");
			where.append(" 			AND VAR.SEQUENCIAORIG = ?");
			where.append(" 			AND VAR.SEQUENCIA = this.SEQUENCIA)");
			// The parameters are added in the order of the ? placeholders: NUNOTA first, then this
			// item's SEQUENCIA as SEQUENCIAORIG.
			params.add(itemVO.asBigDecimal("NUNOTA"));
			params.add(itemVO.asBigDecimal("SEQUENCIA"));

			Collection<PersistentLocalEntity> itensFilhosEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(
							new FinderWrapper("ItemNota", where.toString(), params.toArray()));

			// Null parent quantities become zero. getQtdCorteFilhos then treats a zero QTDNEG as
			// "no ratio" and returns zero in linked mode.
			BigDecimal qtdNegPai = itemVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal qtdConfPai = itemVO.asBigDecimalOrZero("QTDCONFERIDA");

			for (PersistentLocalEntity itemFilhoEntity : itensFilhosEntity) {
				DynamicVO itemFilhoVO = (DynamicVO) itemFilhoEntity.getValueObject();

				itemFilhoVO.setProperty("FATURAR", itemVO.asString("FATURAR"));
				itemFilhoVO.setProperty("PENDENTE", itemVO.asString("PENDENTE"));
				itemFilhoVO.setProperty("QTDCONFERIDA", getQtdCorteFilhos(itemFilhoVO.asBigDecimalOrZero("QTDFORMULA"), qtdNegPai, qtdConfPai));
				// Writing the VO back through the entity is what saves the child's new values.
				itemFilhoEntity.setValueObject((EntityVO) itemFilhoVO);
			}
		}

		// Clearing VARIACAOFCP to null skips the check, and only a new non-null variation is
		// validated.
		if (modFields.isModifing("VARIACAOFCP") && (modFields.getNewValue("VARIACAOFCP") != null)) {
			validaVariacaoFcp(itemVO);
		}

		// The serial-number check runs only when PENDENTE changes to 'S'.
		if (modFields.isModifing("PENDENTE") && "S".equals(itemVO.asString("PENDENTE"))) {
			NumeroSerieGlobalHelper.validarSeriePendente(itemVO);
		}

		// This call runs on every update. salvaItemNotaEspelho itself ignores negative sequences
		// and headers that are not TIPMOV 'T'.
		salvaItemNotaEspelho((DynamicVO) event.getVo());
		
		// Under partial invoicing, a new QTDNEG of 5 with QTDENTREGUE 8 is refused. An item whose
		// old QTDENTREGUE had already reached its old QTDNEG, such as 10 of 10, is refused for any
		// QTDNEG change.
		if (modFields.isModifing("QTDNEG") && ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA"))) {
			if (itemVO.asDouble("QTDNEG") < itemVO.asDouble("QTDENTREGUE")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01543",
						new Exception("Qtd.Negociada não pode ser menor que Qtd.Entregue: " + itemVO.getPrimaryKey()));
			}
			if (oldItemVO.asDouble("QTDENTREGUE") >= oldItemVO.asDouble("QTDNEG")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01544",
						new Exception("Pedido totalmente faturado. Não é permitido alterar a Qtd.Negociada."));

			}
		}

		// Code "A" records an update, and the modified fields are passed so the history can see
		// what changed.
		HistoricoPedidoHelper.registraModificacaoProduto(itemVO, "A", modFields);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		
		// Passing oldItemVO lets the currency conversion fall back to the stored values when no
		// *_OLD transient properties are present.
		if (topVO.asBoolean("OPERCOMMOEDA")) {
			converterValoresMoeda(itemVO, oldItemVO);
		}

		// When a justification has been put in the session and PENDENTE changes, a
		// HistoricoItemPendente row is created with the trimmed text and the item's new PENDENTE
		// as its status.
		String justificativaCampoPendente = JapeSession.getPropertyAsString("br.com.meldaria.mgecom.just.item.pendente");
		if (!(justificativaCampoPendente == null) && modFields.isModifing("PENDENTE")) {
			DynamicVO historicoItemPendenteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().
					getDefaultValueObjectInstance("HistoricoItemPendente");
			historicoItemPendenteVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
			historicoItemPendenteVO.setProperty("DESCRICAO", justificativaCampoPendente.trim());
			historicoItemPendenteVO.setProperty("STATUS", itemVO.getProperty("PENDENTE"));
			historicoItemPendenteVO.setProperty("SEQUENCIA", itemVO.getProperty("SEQUENCIA"));

			EntityFacadeFactory
					.getDWFFacade()
					.createEntity("HistoricoItemPendente", (EntityVO)historicoItemPendenteVO);
		}
		
		validaCfopItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());

		// Lista de Campos que não serão permitidos alterarem caso a nota seja importada pelo Portal em questão.
		String listFieldName = "CODPROD,QTDNEG,VLRUNIT,BASEICMS,BASEIPI,BASESUBSTIT,BASESTANT,BASESUBSTITANT,VLRICMS,VLRICMSANT," +
				"VLRIPI,VLRSUBST,VLRSUBSTANT";

		// Only the fields listed in listFieldName are locked for a header with PERMALTERCENTRAL
		// 'N', and other item fields may still change.
		if ("N".equals(cabVO.asString("PERMALTERCENTRAL")) && modFields.isModifingAny(listFieldName)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01545",
					new Exception("A nota " + cabVO.asBigDecimal("NUNOTA")
							+ " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível alterar os seguintes campos dos itens: Produto, Qtd. Negociada, Vlr. Unitário, Base ICMS, Base IPI, Base Substituição, Base ST Ant., Base de Cálc. da ST de Oper. Ant., Vlr. ICMS, Vlr ICMS Destacado da Oper. Própria de Oper. Ant., Vlr. IPI, Vlr. substituição ou Vlr. do ICMS da  ST da Oper. Ant."));
		}
	}

	/**
	 * The checked quantity is validated through WmsHelper only when the change comes from the
	 * central purchase and sale screens and not from variable-weight or variable-quantity
	 * processing. All three session properties default to false.
	 */
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO itemVO = (DynamicVO) event.getVo();

		boolean chamadoPeloProcessarPesoVariavel = ((Boolean)JapeSessionContext.getProperty(
				"br.com.meldaria.mgewms.processamento.peso.variavel", Boolean.valueOf(false))).booleanValue();

		boolean chamadoPeloProcessarQtdVariavel = ((Boolean)JapeSessionContext.getProperty(
				"br.com.meldaria.mgewms.processamento.variacao.quantidade", Boolean.valueOf(false))).booleanValue();

		//Se a alteração vem do processamento de peso variável não validaremos a qtd conferida 
		// pois o processo de peso válida a qtd interna.

		boolean chamadoPelasCentrais = ((Boolean)JapeSessionContext.getProperty(
				"br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();

				if (!chamadoPeloProcessarPesoVariavel && !chamadoPeloProcessarQtdVariavel
					&& chamadoPelasCentrais && modFields.isModifing("QTDCONFERIDA")) {
			modFields.setReavaliate(true);
			WmsHelper.validaQtdConferida(itemVO);
		}
	}

	/**
	 * Kit parameter on (independent mode): the result is formula times parent checked, for example
	 * 2 × 3 = 6. Otherwise (linked mode): the result is (formula ÷ parent negotiated) × parent
	 * checked, for example 4 ÷ 2 × 1.5 = 3.0, and it is zero when the parent's QTDNEG is not
	 * positive.
	 */
	private BigDecimal getQtdCorteFilhos(BigDecimal qtdFormula, BigDecimal qtdNegPai, BigDecimal qtdConfPai) throws Exception {
		BigDecimal qtdConferida = BigDecimal.ZERO;
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		// 1(Independente):
		if (confKitInd) {

			qtdConferida = qtdFormula.multiply(qtdConfPai);
		} else {
			// 0(Vinculada), segue o que vem do corte para o item PAI.
			// Usando o objeto mathContext explicitando valor de precisão =
			// 64 e o round= HALF_UP
			if (qtdNegPai.doubleValue() > 0D) {
				qtdConferida = qtdFormula.divide(qtdNegPai, mathContext);
			}
			// In linked mode the product goes through doubleValue, so the child quantity is
			// limited to double precision.
			qtdConferida = BigDecimal.valueOf(qtdConferida.multiply(qtdConfPai).doubleValue());
		}

		return qtdConferida;
	}

	private void converterValoresMoeda (DynamicVO itemVO) {
		converterValoresMoeda(itemVO, null);
	}

	/**
	 * The old values come from the six *_OLD transient properties when all six exist, and
	 * otherwise from oldItemVO. With neither, nothing is recalculated. The unit, discount and
	 * total values in the foreign currency are then each recomputed from the new local value and
	 * the old local and currency pair.
	 */
	private void converterValoresMoeda (DynamicVO itemVO, DynamicVO oldItemVO) {
		BigDecimal vlrUnitOld, vlrDescOld, vlrTotOld, vlrUnitMoeOld, vlrDescMoeOld, vlrTotMoeOld;

		if (itemVO.containsProperty("VLRUNIT_OLD") && itemVO.containsProperty("VLRDESC_OLD") && itemVO.containsProperty("VLRTOT_OLD")
				&& itemVO.containsProperty("VLRUNITMOE_OLD") && itemVO.containsProperty("VLRDESCMOE_OLD") && itemVO.containsProperty("VLRTOTMOE_OLD")) {
			vlrUnitOld = itemVO.asBigDecimalOrZero("VLRUNIT_OLD");
			vlrDescOld = itemVO.asBigDecimalOrZero("VLRDESC_OLD");
			vlrTotOld = itemVO.asBigDecimalOrZero("VLRTOT_OLD");
			vlrUnitMoeOld = itemVO.asBigDecimalOrZero("VLRUNITMOE_OLD");
			vlrDescMoeOld = itemVO.asBigDecimalOrZero("VLRDESCMOE_OLD");
			vlrTotMoeOld = itemVO.asBigDecimalOrZero("VLRTOTMOE_OLD");

		} else if (oldItemVO != null) {
			vlrUnitOld = oldItemVO.asBigDecimalOrZero("VLRUNIT");
			vlrDescOld = oldItemVO.asBigDecimalOrZero("VLRDESC");
			vlrTotOld = oldItemVO.asBigDecimalOrZero("VLRTOT");
			vlrUnitMoeOld = oldItemVO.asBigDecimalOrZero("VLRUNITMOE");
			vlrDescMoeOld = oldItemVO.asBigDecimalOrZero("VLRDESCMOE");
			vlrTotMoeOld = oldItemVO.asBigDecimalOrZero("VLRTOTMOE");

		} else {
			return;
		}

		BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		BigDecimal vlrDesc = itemVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");

		CACHelper.DecimaisGerais decimais = null;
		try {
            // If building the decimal settings throws for any reason, defaults of 9 decimals for
            // the unit value and the discount are used, so the conversion still runs.
            decimais = CACHelper.DecimaisGerais.build(itemVO.asDymamicVO("CabecalhoNota"), itemVO);
		} catch (Exception e) {
			decimais = new CACHelper.DecimaisGerais();
			decimais.decimaisVlrDesconto = 9;
			decimais.decimaisVlrUnitario = 9;
		}

		CACHelper.calculaNovoValorMoeda(itemVO, "VLRUNITMOE", vlrUnit, vlrUnitOld, vlrUnitMoeOld, decimais);
		CACHelper.calculaNovoValorMoeda(itemVO, "VLRDESCMOE", vlrDesc, vlrDescOld, vlrDescMoeOld, decimais);
		CACHelper.calculaNovoValorMoeda(itemVO, "VLRTOTMOE", vlrTot, vlrTotOld, vlrTotMoeOld, decimais);
	}

	/**
	 * This check only runs when the validation parameter is on. The error label is "Executante"
	 * when the executor-or-advisor parameter is null or zero, and "Assessor" otherwise. A null or
	 * zero CODEXEC is skipped, a code with no TGFVEN row passes, and only a row whose ATIVO is not
	 * 'S' is refused.
	 */
	private void validaExecutanteItem(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
		boolean validaExecutante = MGECoreParameter.getParameterAsBoolean("mge.validar.executante.item.nota");
		if (validaExecutante) {
			boolean booExecutante = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor"))
					.intValue() == 0;
			String strExecutante = (booExecutante) ? "Executante" : "Assessor";
			if (itemVO.getProperty("CODEXEC") != null && itemVO.asInt("CODEXEC") != 0) {
				int codExec = itemVO.asInt("CODEXEC");
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT ATIVO FROM ");
				sql.appendSql("	TGFVEN VEN ");
				sql.appendSql("	WHERE VEN.CODVEND = :CODEXEC ");
				sql.setNamedParameter("CODEXEC", codExec);

				ResultSet rset = null;
				try {
					rset = sql.executeQuery();
					if (rset.next() && !"S".equals(rset.getString("ATIVO"))) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01546",
								new IllegalArgumentException(strExecutante + " deve estar ativo ou não pode ser usado aqui:PK["
										+ String.valueOf(codExec) + "]."));
					}

				}
				finally {
					// Both the ResultSet and the NativeSql resources are released whether or not
					// the check throws.
					JdbcUtils.closeResultSet(rset);
					NativeSql.releaseResources(sql);
				}

			}
		}
	}

	/**
	 * Items with USOPROD 'M' and notes of TIPMOV 'F' skip this check. Otherwise at least one
	 * active FormulaComposicaoProduto with REGMAPA 'S' must match the variation, product, origin
	 * location and control.
	 */
	private void validaVariacaoFcp(DynamicVO itemVO) throws Exception {
		if (!"M".equals(itemVO.asString("USOPROD"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });

			// Notas de produção (F) não passam por esta validação
			if (!TIPMOV_PRODUCAO.equals(cabecalhoVO.asString("TIPMOV"))) {
				String where = "this.VARIACAO = ? AND this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.ATIVO = 'S' AND this.REGMAPA = 'S'";
				// A null CONTROLE is replaced by a single space for the CONTROLE = ? comparison,
				// since SQL equality with a null never matches.
				Object[] params = new Object[] { itemVO.asBigDecimal("VARIACAOFCP"),
						itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"),
						itemVO.asString("CONTROLE") == null ? " " : itemVO.asString("CONTROLE") };
				FinderWrapper finder = new FinderWrapper("FormulaComposicaoProduto", where, params);
				Collection<DynamicVO> formulasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (formulasVO.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01547",
							new Exception(
									"Não existe Fórmula de Composição válida para o produto: "
											+ itemVO.asBigDecimal("CODPROD") + " com a variação: "
											+ itemVO.asBigDecimal("VARIACAOFCP")));
				}
			}
		}
	}

	/**
	 * For a TIPMOV 'T' header, the mirror item is the one whose sequence is the negation of this
	 * one, so sequence 2 updates item -2. The mirror takes the destination location as its origin
	 * and the destination control as its control, each only when set.
	 */
	private void salvaItemNotaEspelho(DynamicVO itemVO) throws Exception {

		// Itens espelho (sequência negativa) não são processados
		if (itemVO.asInt("SEQUENCIA") < 0)
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		if ("T".equals(cabVO.asString("TIPMOV"))) {
			BigDecimal sequenciaEspelho = itemVO.asBigDecimal("SEQUENCIA")
					.multiply(BigDecimalUtil.valueOf(-1L));

			try {
				PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(
						"ItemNota", new Object[] { nuNota, sequenciaEspelho });
				DynamicVO itemEspelhoVO = (DynamicVO) itemEntity.getValueObject();

				boolean centralNotas = JapeSession.getPropertyAsBoolean(
						"br.com.meldaria.mgecom.centralnotas.NotaFaturamento",
						Boolean.FALSE).booleanValue();
				if (itemVO.asBigDecimal("CODLOCALDEST") != null) {
					itemEspelhoVO.setProperty("CODLOCALORIG", itemVO.asBigDecimal("CODLOCALDEST"));
				}

				if (itemVO.asString("CONTROLEDEST") != null) {
					itemEspelhoVO.setProperty("CONTROLE", itemVO.asString("CONTROLEDEST"));
				}
				// A mirror item that does not exist raises FinderException, which is swallowed, so
				// the item is saved without a mirror.
				itemEntity.setValueObject((EntityVO) itemEspelhoVO);

			}
			catch (FinderException ignored) {
			}
		}
	}

	/**
	 * A QTDNEG of zero skips the check, which also avoids dividing by zero. Purchases use the
	 * global price decimals and other movements use the product's DECVLR.
	 */
	private void validarTotalItem(DynamicVO itemVO) throws Exception {

		if (itemVO.asDouble("QTDNEG") != 0.0D) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			int decimais;
			if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
				decimais = ComercialUtils.getDecimaisPrecoGlobal();
			} else {
				decimais = produtoVO.asInt("DECVLR");
			}

			// The unit value is recomputed from the total, and the tolerance is 10% of VLRTOT when
			// VLRUNIT is at least 1, and 20% otherwise. For example, VLRTOT 100, QTDNEG 3 and 2
			// decimals give 33.33, which times 3 is 99.99, a difference of 0.01 within a tolerance
			// of 10.
			BigDecimal vlrUnit = BigDecimalUtil.getRounded(
					itemVO.asBigDecimalOrZero("VLRTOT")
							.divide(itemVO.asBigDecimalOrZero("QTDNEG"), mathContext),
					decimais);
			BigDecimal folga;
			if (itemVO.asDouble("VLRUNIT") >= 1.0D) {
				folga = itemVO.asBigDecimalOrZero("VLRTOT")
						.multiply(BigDecimal.valueOf(0.1D));
			} else {
				folga = itemVO.asBigDecimalOrZero("VLRTOT")
						.multiply(BigDecimal.valueOf(0.2D));
			}

			BigDecimal vlrTotalCalculado = vlrUnit.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
			if (vlrTotalCalculado.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).abs()
					.compareTo(folga) > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01548",
						new Exception("Erro interno: Valor unitário X Quantidade não confere com Valor total do item."));
			}

		}
	}

	// Se esta incluindo um novo item, não posso aceitar que fique nulo, inserir zero em suas
	// medidas
	private void preencherValoresPadrao(DynamicVO itemVO) throws Exception {
		if (itemVO.getProperty("ALTURA") == null) {
			itemVO.setProperty("ALTURA", BigDecimal.ZERO);
		}

		if (itemVO.getProperty("LARGURA") == null) {
			itemVO.setProperty("LARGURA", BigDecimal.ZERO);
		}

		if (itemVO.getProperty("ESPESSURA") == null) {
			itemVO.setProperty("ESPESSURA", BigDecimal.ZERO);
		}
	}

	/**
	 * The product's CODVOL must be non-null, since equals is called on it. On update, modFields
	 * must be non-null, since it is asked whether VLRUNIDPAD changes. The floor only applies when
	 * the parameter is on and no header is being duplicated in the session.
	 */
	public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, ModifingFields modFields, boolean isInserting) throws Exception, MGEModelException {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

			if (((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")).booleanValue() && JapeSession.getPropertyAsBigDecimal(
					"Cabecalho.nunota.duplicando") == null) {

				DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
				DynamicVO topVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");

				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
				boolean volumeAlternativo = !volumeIgual && volAltVO != null;
				String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");

				// Only TIPMOV values found in "P-V-D" are checked, and operation types with
				// COMPLEMENTO 'S' or 'A' are exempt.
				if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) < 0 || "S".equals(complemento) || "A".equals(complemento)) {
					return;
				}

				boolean descPromoVlrVendaPorQtd = itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0D
					&& itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0D;
				// The promotional price is the floor only when both VLRVENDAPROMO and NUPROMOCAO
				// are positive, and VLRCUS is used otherwise.
				BigDecimal vlrTabela = (descPromoVlrVendaPorQtd) ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
				Double valorUnit;

				// An insert compares VLRUNIT. An update compares VLRUNIDPAD when that field is
				// changing, and VLRUNIT otherwise.
				if (isInserting) {
					valorUnit = itemVO.asDouble("VLRUNIT");
				} else if (modFields.isModifing("VLRUNIDPAD")) {
					valorUnit = itemVO.asDouble("VLRUNIDPAD");
				} else {
					valorUnit = itemVO.asDouble("VLRUNIT");
				}

				// When IPI is embedded in the price for this operation, header and product, a
				// positive VLRIPI is added so the comparison includes the tax.
				if (itemVO.asDouble("VLRIPI") > 0.0D && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
					valorUnit = Double.valueOf(valorUnit.doubleValue() + itemVO.asDouble("VLRIPI"));
				}

				int decVlr = 2;

				try {
					decVlr = ((DynamicVO)itemVO.asDymamicVO("Produto")).asInt("DECVLR");
				} catch (Exception e) {
					// a var decVlr inicializada anteriormente será mantida.
				}

				// Both values are rounded to the product's decimals, or 2 if the product relation
				// fails, before comparing. For example, 9.994 rounds to 9.99, which is below a
				// table price of 10.00 and is refused.
				if ((BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue())) {
					throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E01549",
							new MGEModelException("Valor unitário não pode ser menor que o preço de tabela."));
				}
			}
		}

	private void validaCnpjFabricante(DynamicVO vo) throws Exception {
		// An empty CNPJ is treated as null and skips validation, and any other value must pass the
		// CNPJ check or the validator's own message is raised.
		String cnpj = StringUtils.getEmptyAsNull(vo.asString("CNPJFABRICANTE"));
		if (cnpj != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			// 2 = CNPJ
			validador.setTypenumber(2);
			validador.setNumber(cnpj);
			if (!validador.isValid()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01550", new Exception(validador.getMessage()));
			}
		}
	}
}
