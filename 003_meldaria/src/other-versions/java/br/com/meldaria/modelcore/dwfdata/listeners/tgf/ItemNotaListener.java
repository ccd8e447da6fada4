/*
 * Validates, stamps and cross-updates note item rows (ItemNota) as the persistence layer inserts,
 * updates and deletes them. The before-hooks load the item's CabecalhoNota header, check the item
 * against core parameters, session properties and lookup tables, and throw to refuse the write.
 * They also set the logged-in user and time, record product history and recalculate
 * foreign-currency values. The after-hooks copy destination location and control into a
 * negative-sequence mirror item on headers whose TIPMOV is "T", and run a WMS check on conferred
 * quantity. Settings come only from MGECoreParameter and session properties, since the listener
 * keeps no instance state.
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
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * The five hooks overridden from PersistenceEventAdapter all run on one stateless instance, so
 * anything they share lives in the parameters, the session or the database.
 */
public class ItemNotaListener extends PersistenceEventAdapter {

	/**
	 * Sixty-four digits with HALF_UP lets the divisions in getQtdCorteFilhos and validarTotalItem
	 * finish on non-terminating quotients such as 1/3, where BigDecimal.divide without a context
	 * would throw ArithmeticException.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Header TIPMOV value for which validaVariacaoFcp skips the formula lookup.
	 */
	private static final String TIPMOV_PRODUCAO = "F";
	
	/**
	 * The checks run in a fixed order and any exception stops the insert: fully-invoiced header,
	 * executor, table price, unit, formula variation, then defaults, history, currency conversion
	 * and CFOP.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	
		// The header is loaded once here and reused below for its TipoOperacao flags.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.asBigDecimal("NUNOTA") });
		// Insertion is refused only when the helper reports partial-invoice mode for this note and
		// the header's PENDENTE is exactly "N".
		if(ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA")) && "N".equals(cabVO.asString("PENDENTE"))) {
			throw new Exception("Pedido totalmente faturado. Não é permitido inserir itens.");
		}

		validaExecutanteItem(itemVO, event.getJdbcWrapper());
		// A null ModifingFields together with isInserting true makes the price check compare
		// VLRUNIT.
		validaBloqueioVlrMenorTabPreco(itemVO,null,true);

		// The user and time are set before the later validations, so they are already on the row
		// that gets written.
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
        itemVO.setProperty("CODUSU", codUsuLogado);
        itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		validarVolumeAlternativo(itemVO, event.getJdbcWrapper());
		if(itemVO.asBigDecimal("VARIACAOFCP") != null) {
			validaVariacaoFcp(itemVO);
		}
        preencherValoresPadrao(itemVO);
		
		// History is written with code "I" before the currency conversion, so it sees the VLR*MOE
		// values as they arrived.
		HistoricoPedidoHelper.registraModificacaoProduto((DynamicVO)event.getVo(), "I",  null);
		
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// On insert there is no old row, so the conversion only happens when all six transient
		// _OLD properties are present on the item.
		if(topVO.asBoolean("OPERCOMMOEDA")) {
			converterValoresMoeda(itemVO);
		}

		// A missing CODCFO becomes zero, which validaCfopItem accepts without querying.
		validaCfopItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());
                
		// The property is reset only when this entity actually carries it.
		if (itemVO.containsProperty("AD_QTDNEGNOTEX"))
		{
			itemVO.setProperty("AD_QTDNEGNOTEX", BigDecimal.ZERO);
		}

	}

	/**
	 * A null, zero or negative CFOP passes with no query, and any positive code must exist in
	 * TGFCFO. For example, CODCFO 9999 with no row there raises the "não está cadastrado"
	 * exception.
	 */
	private void validaCfopItem(BigDecimal cfop, JdbcWrapper jdbcWrapper) throws Exception {
		if (BigDecimalUtil.getValueOrZero(cfop).intValue() <= 0) {
			return;
		}
		
		NativeSql queValidaCfop = new NativeSql(jdbcWrapper);
		queValidaCfop.appendSql("SELECT 1 FROM TGFCFO WHERE CODCFO = :CODCFO");
		queValidaCfop.setNamedParameter("CODCFO", cfop);
		
		ResultSet rset = null;
		try {
			rset = queValidaCfop.executeQuery();
			
			if (!rset.next()){
				throw new Exception("O CFOP " + cfop + " não está cadastrado no sistema. Caso seja válido, o mesmo deve ser incluído no cadastro de CFOP.");
			}
		}
		finally {
			// The result set is closed here whether the row was found or the exception was thrown.
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * The mirror is synced once the new row has been inserted.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		salvaItemNotaEspelho(itemVO);
	}

	/**
	 * First the PrevisaoEntrega rows with the item's NUNOTA and SEQUENCIA are removed, plus
	 * FacesChapa and DetalheDesenhoChapas when the sheet-drawing parameter is on. Only then is a
	 * delivered item refused, and history code "E" is written last.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO iteVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA")}));
		
		if(MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("FacesChapa",	"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA") }));
			dwfEntityFacade.removeByCriteria(new FinderWrapper("DetalheDesenhoChapas",	"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA") }));
		}

		// Any nonzero QTDENTREGUE blocks the delete, negative values included.
		if (iteVO.asDouble("QTDENTREGUE") != 0) {
			throw new IllegalStateException("Item " + iteVO.asInt("SEQUENCIA") + " do pedido/nota "+ iteVO.asInt("NUNOTA") + " já foi faturado. Não pode ser excluído.");
		}
		HistoricoPedidoHelper.registraModificacaoProduto((DynamicVO)event.getVo(), "E",  null);
	}

	/**
	 * The update path re-runs only the checks whose input fields changed, except for the price and
	 * CFOP checks and the mirror sync, which run on every update.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		DynamicVO oldItemVO = (DynamicVO) event.getOldVO();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		itemVO.setAceptTransientProperties(true);
		itemVO.setProperty("CODUSU", codUsuLogado);
		itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		ModifingFields modFields = event.getModifingFields();
		modFields.setReavaliate(true);

		// Unlike insert, the executor is checked only when CODEXEC is among the modified fields.
		if(modFields.isModifing("CODEXEC")) {
			validaExecutanteItem(itemVO, event.getJdbcWrapper());
		}
		
		validaBloqueioVlrMenorTabPreco((DynamicVO)event.getVo(),modFields,false);
		
		// The unit is re-validated only when one of the three values the query uses changes.
		if(modFields.isModifingAny("CODVOL,CODPROD,CONTROLE")) {
			validarVolumeAlternativo(itemVO, event.getJdbcWrapper());
		}
		
		// When conferred quantity changes on an item whose USOPROD is not "D", the change is
		// pushed to its "D" child items. These are items in the same note linked through TGFVAR,
		// with NUNOTAORIG equal to this note and SEQUENCIAORIG equal to this item's SEQUENCIA.
		if (modFields.isModifing("QTDCONFERIDA") && !"D".equals(itemVO.asString("USOPROD"))) {
			final Collection<Object> params = new ArrayList<Object>();
			final StringBuffer where = new StringBuffer();
            where.append(" this.NUNOTA = ? AND");
            where.append(" this.USOPROD = 'D' AND");
            where.append(" EXISTS (	SELECT 1 FROM TGFVAR VAR");
            where.append(" 			WHERE VAR.NUNOTA = this.NUNOTA");
            where.append(" 			AND VAR.NUNOTAORIG = this.NUNOTA");
            where.append(" 			AND VAR.SEQUENCIAORIG = ?");
            where.append(" 			AND VAR.SEQUENCIA = this.SEQUENCIA)");
           
			params.add(itemVO.asBigDecimal("NUNOTA"));
			params.add(itemVO.asBigDecimal("SEQUENCIA"));
			
			final Collection<PersistentLocalEntity> itensFilhosEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("ItemNota", where.toString(), params.toArray()));
           
			final BigDecimal qtdNegPai = itemVO.asBigDecimalOrZero("QTDNEG");
			final BigDecimal qtdConfPai = itemVO.asBigDecimalOrZero("QTDCONFERIDA");
			
            // Each child copies the parent's FATURAR and PENDENTE, and its QTDCONFERIDA is derived
            // from its own QTDFORMULA and the parent's quantities.
            for (final PersistentLocalEntity itemFilhoEntity : itensFilhosEntity) {
                final DynamicVO itemFilhoVO = (DynamicVO) itemFilhoEntity.getValueObject();
                itemFilhoVO.setProperty("FATURAR", itemVO.asString("FATURAR"));
                itemFilhoVO.setProperty("PENDENTE", itemVO.asString("PENDENTE"));
                itemFilhoVO.setProperty("QTDCONFERIDA", getQtdCorteFilhos(itemFilhoVO.asBigDecimalOrZero("QTDFORMULA"), qtdNegPai, qtdConfPai));
                // Writing the value object back is what persists the child's new values.
                itemFilhoEntity.setValueObject((EntityVO) itemFilhoVO);
            }
		}
		// A change that clears VARIACAOFCP to null skips the formula check.
		if(modFields.isModifing("VARIACAOFCP") && modFields.getNewValue("VARIACAOFCP") != null) {
			validaVariacaoFcp(itemVO);
		}
		if(modFields.isModifing("PENDENTE") && "S".equals(itemVO.asString("PENDENTE"))) {
			NumeroSerieGlobalHelper.validarSeriePendente(itemVO);
		}
		// The mirror is synced on every update, before the quantity rules below can throw.
		salvaItemNotaEspelho((DynamicVO)event.getVo());

		// In partial-invoice mode a new QTDNEG below QTDENTREGUE is refused, for example 4 when 6
		// were delivered. So is any QTDNEG change on a row whose old QTDENTREGUE already reached
		// the old QTDNEG, for example 10 of 10.
		if (modFields.isModifing("QTDNEG") && ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA"))) {
			if (itemVO.asDouble("QTDNEG") < itemVO.asDouble("QTDENTREGUE")) {
				throw new Exception("Qtd.Negociada não pode ser menor que Qtd.Entregue: " + itemVO.getPrimaryKey());
			} else if (oldItemVO.asDouble("QTDENTREGUE") >= oldItemVO.asDouble("QTDNEG")) {
				throw new Exception("Pedido totalmente faturado. Não é permitido alterar a Qtd.Negociada.");
			}
		}

		HistoricoPedidoHelper.registraModificacaoProduto((DynamicVO)event.getVo(), "A", modFields);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.asBigDecimal("NUNOTA") });
		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		if(topVO.asBoolean("OPERCOMMOEDA")) {
			// Passing the old row lets the conversion fall back on the previous stored values when
			// the transient _OLD properties are absent.
			converterValoresMoeda(itemVO,oldItemVO);
		}
		
		// When the session carries a justification text and PENDENTE changed, a
		// HistoricoItemPendente row is created with the trimmed text and the new PENDENTE as its
		// status.
		String justificativaCampoPendente = (String) JapeSession.getPropertyAsString("br.com.meldaria.mgecom.just.item.pendente");
		if (justificativaCampoPendente != null && modFields.isModifing("PENDENTE")) {
			DynamicVO historicoItemPendenteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("HistoricoItemPendente");
			historicoItemPendenteVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
			historicoItemPendenteVO.setProperty("DESCRICAO", justificativaCampoPendente.trim());
			historicoItemPendenteVO.setProperty("STATUS", itemVO.getProperty("PENDENTE"));
			historicoItemPendenteVO.setProperty("SEQUENCIA", itemVO.getProperty("SEQUENCIA"));
	        EntityFacadeFactory.getDWFFacade().createEntity("HistoricoItemPendente", (EntityVO) historicoItemPendenteVO);
		}

		validaCfopItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());
	}
    /**
     * The WMS conferred-quantity check runs only when the session marks a call from the central
     * screens. It is skipped for variable-weight processing and needs QTDCONFERIDA to have
     * changed. Both session flags default to false when absent.
     */
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
    	final ModifingFields modFields = event.getModifingFields();
		modFields.setReavaliate(true);
		final DynamicVO itemVO = (DynamicVO) event.getVo();
		
		boolean chamadoPeloProcessarPesoVariavel = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.peso.variavel", Boolean.valueOf(false));
		boolean chamadoPelasCentrais = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
		
		if (!chamadoPeloProcessarPesoVariavel && chamadoPelasCentrais && modFields.isModifing("QTDCONFERIDA")) {
			WmsHelper.validaQtdConferida(itemVO);
		}
	}
	/**
	 * With the kit-independent parameter on, the child's conferred quantity is QTDFORMULA times
	 * the parent's conferred quantity, so 2 × 3 gives 6. Otherwise it is QTDFORMULA divided by the
	 * parent's QTDNEG, times the conferred quantity. So formula 6, QTDNEG 3 and conferred 2 give 2
	 * × 2 = 4, and a parent QTDNEG of zero or less gives 0.
	 */
	private BigDecimal getQtdCorteFilhos(final BigDecimal qtdFormula, final BigDecimal qtdNegPai, final BigDecimal qtdConfPai) throws Exception {
		BigDecimal qtdConferida = BigDecimal.ZERO;
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		if (confKitInd) {
			qtdConferida = qtdFormula.multiply(qtdConfPai);
		} else {
			
			if (qtdNegPai.doubleValue() > 0) {
				qtdConferida = qtdFormula.divide(qtdNegPai, mathContext);
			}
			// Going through doubleValue rounds the product to the nearest double. A 1/3 ratio at
			// 64 digits times 3 is 0.999…9, which comes back as 1.0.
			qtdConferida = BigDecimal.valueOf(qtdConferida.multiply(qtdConfPai).doubleValue());
		}
		return qtdConferida;
	}
	/**
	 * On insert there is no old row, so only the transient _OLD properties can supply previous
	 * values.
	 */
	private void converterValoresMoeda(DynamicVO itemVO) {
		converterValoresMoeda(itemVO,null);
	}

	/**
	 * Previous values come from the six transient _OLD properties when all six exist, otherwise
	 * from the old row, and with neither nothing is converted. CACHelper then sets each VLR*MOE
	 * field from the new local value and the old local/currency pair.
	 */
	private void converterValoresMoeda(DynamicVO itemVO, DynamicVO oldItemVO) {
		BigDecimal vlrUnitOld;
		BigDecimal vlrDescOld;
		BigDecimal vlrTotOld;
		BigDecimal vlrUnitMoeOld;
		BigDecimal vlrDescMoeOld;
		BigDecimal vlrTotMoeOld;
	
		if(itemVO.containsProperty("VLRUNIT_OLD") && itemVO.containsProperty("VLRDESC_OLD") && itemVO.containsProperty("VLRTOT_OLD") &&
			itemVO.containsProperty("VLRUNITMOE_OLD") && itemVO.containsProperty("VLRDESCMOE_OLD") && itemVO.containsProperty("VLRTOTMOE_OLD")) {
			
			vlrUnitOld = itemVO.asBigDecimalOrZero("VLRUNIT_OLD");
			vlrDescOld = itemVO.asBigDecimalOrZero("VLRDESC_OLD");
			vlrTotOld = itemVO.asBigDecimalOrZero("VLRTOT_OLD");
			vlrUnitMoeOld = itemVO.asBigDecimalOrZero("VLRUNITMOE_OLD");
			vlrDescMoeOld = itemVO.asBigDecimalOrZero("VLRDESCMOE_OLD");
			vlrTotMoeOld = itemVO.asBigDecimalOrZero("VLRTOTMOE_OLD");
			
		} else if(oldItemVO != null) {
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
		
		CACHelper.calculaNovoValorMoeda(itemVO, "VLRUNITMOE", vlrUnit, vlrUnitOld, vlrUnitMoeOld);
		CACHelper.calculaNovoValorMoeda(itemVO, "VLRDESCMOE", vlrDesc, vlrDescOld, vlrDescMoeOld);
		CACHelper.calculaNovoValorMoeda(itemVO, "VLRTOTMOE", vlrTot, vlrTotOld, vlrTotMoeOld);
	}
	
   	/**
   	 * The check runs only under its parameter. The message says "Executante" when
   	 * com.parc.utiliza.exec.acessor is null or 0, and "Assessor" otherwise. A null or zero CODEXEC
   	 * is skipped, and a code with no TGFVEN row passes. Only a found seller whose ATIVO is not "S"
   	 * is rejected.
   	 */
   	private void validaExecutanteItem(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
   		boolean validaExecutante = MGECoreParameter.getParameterAsBoolean("mge.validar.executante.item.nota");
   		if(validaExecutante) {
   	   		boolean booExecutante = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 0;
        	String strExecutante = (booExecutante) ? "Executante" : "Assessor";
   			if(itemVO.getProperty("CODEXEC") != null && itemVO.asInt("CODEXEC") != 0) {
   				int codExec = itemVO.asInt("CODEXEC");
   		        NativeSql sql = new NativeSql(jdbc);
   		        sql.appendSql("SELECT ATIVO FROM ");
   		        sql.appendSql("	TGFVEN VEN ");
   		        sql.appendSql("	WHERE VEN.CODVEND = :CODEXEC ");
   		        
   		        sql.setNamedParameter("CODEXEC", codExec);
   		        
   		        ResultSet rset = null;
   		        try {
   		        	rset = sql.executeQuery();
   		        	if(rset.next() && !"S".equals(rset.getString("ATIVO"))) {
   		        		throw new IllegalArgumentException(strExecutante + " deve estar ativo ou não pode ser usado aqui:PK[" + String.valueOf(codExec) + "].");
   		        	}
   		        } finally {
   		        	JdbcUtils.closeResultSet(rset);
   		        	// The statement resources are released along with the result set, even when
   		        	// the check throws.
   		        	NativeSql.releaseResources(sql);
   		        }
   			}
   		}
	}
   	
   	/**
   	 * Items with USOPROD "M" and headers with TIPMOV "F" skip the check. Otherwise an active,
   	 * REGMAPA 'S' FormulaComposicaoProduto must match the variation, the product, the item's
   	 * origin location and its control, with a null CONTROLE searched as a single space.
   	 */
   	private void validaVariacaoFcp(DynamicVO itemVO) throws Exception {
   		final String usoProd = itemVO.asString("USOPROD");
		if("M".equals(usoProd)) {
   			return;
   		}
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
   		DynamicVO cabecalhoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",	new Object[] { itemVO.asBigDecimal("NUNOTA") });
   		String tipMov = cabecalhoVO.asString("TIPMOV");
		if (TIPMOV_PRODUCAO.equals(tipMov)) {
   			return;
   		}
   		String where = "this.VARIACAO = ? AND this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.ATIVO = 'S' AND this.REGMAPA = 'S'";
   		Object[] params = {itemVO.asBigDecimal("VARIACAOFCP"),itemVO.asBigDecimal("CODPROD"),itemVO.asBigDecimal("CODLOCALORIG"),itemVO.asString("CONTROLE") == null ? " " : itemVO.asString("CONTROLE")};
   		FinderWrapper finder = new FinderWrapper("FormulaComposicaoProduto", where, params);
   		Collection<DynamicVO> formulasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
   		if(formulasVO.isEmpty()) {
   			throw new Exception("Não existe Fórmula de Composição válida para o produto: " + itemVO.asBigDecimal("CODPROD") + " com a variação: " + itemVO.asBigDecimal("VARIACAOFCP"));
   		}
   	}

	/**
	 * Negative sequences are mirror items themselves, so they are never mirrored again. For
	 * sequence 3 the mirror is sequence -3 in the same note.
	 */
	private void salvaItemNotaEspelho(DynamicVO itemVO) throws Exception {		
		if(itemVO.asInt("SEQUENCIA") < 0) {
			return;
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
		
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });
		
		if("T".equals(cabVO.asString("TIPMOV"))) {
			// O item espelho fica na mesma nota com a sequência negativa
			BigDecimal sequenciaEspelho = itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimalUtil.valueOf(-1L));
			
			try {
				PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota,sequenciaEspelho});
				DynamicVO itemEspelhoVO = (DynamicVO) itemEntity.getValueObject();
				
				// In a billing session a null destination location or control leaves the mirror's
				// value unchanged. Outside it the destination values are copied even when null.
				boolean ehFaturamento = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE);
				
				if(!ehFaturamento || itemVO.asBigDecimal("CODLOCALDEST") != null) {
					itemEspelhoVO.setProperty("CODLOCALORIG",itemVO.asBigDecimal("CODLOCALDEST"));
				}
				if(!ehFaturamento || itemVO.asString("CONTROLEDEST") != null) {
					itemEspelhoVO.setProperty("CONTROLE",itemVO.asString("CONTROLEDEST"));
				}
				
				itemEntity.setValueObject((EntityVO) itemEspelhoVO);
			} catch (FinderException e) {}
		}
	}

	/**
	 * A QTDNEG of zero returns early, before the division. The unit value VLRTOT/QTDNEG is rounded
	 * to the global price decimals for purchase TIPMOV, or to the product's DECVLR otherwise, and
	 * multiplied back. The tolerance is 10% of VLRTOT when VLRUNIT is at least 1, and 20% below
	 * that. For example, VLRTOT 100 with QTDNEG 3 and 2 decimals gives 33.33 × 3 = 99.99, a
	 * difference of 0.01 within 10, so it passes.
	 */
	@SuppressWarnings("unused")
	private void validarTotalItem(DynamicVO itemVO) throws Exception {
		if(itemVO.asDouble("QTDNEG") == 0) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
		BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
		
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		
		int decimais;
		
		if(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			decimais = ComercialUtils.getDecimaisPrecoGlobal();
		} else {
			decimais = produtoVO.asInt("DECVLR");
		}

		BigDecimal vlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimalOrZero("QTDNEG"),mathContext), decimais);
		BigDecimal folga;

		if (itemVO.asDouble("VLRUNIT") >= 1) {
			folga = itemVO.asBigDecimalOrZero("VLRTOT").multiply(BigDecimal.valueOf(0.1));
		} else {
			folga = itemVO.asBigDecimalOrZero("VLRTOT").multiply(BigDecimal.valueOf(0.2));
		}

		BigDecimal vlrTotalCalculado = vlrUnit.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));

		if ((vlrTotalCalculado.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).abs()).compareTo(folga) > 0) {
			throw new Exception("Erro interno: Valor unitário X Quantidade não confere com Valor total do item.");
		}
	}
	
	/**
	 * The unit is accepted when it is the product's main unit in TGFPRO, or an active TGFVOA
	 * alternative for the same CONTROLE. An active alternative stored with CONTROLE as a single
	 * space is accepted for any control. When no row comes back the item is refused with
	 * PersistenceException.
	 */
	private void validarVolumeAlternativo(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        final NativeSql nativeSQL = new NativeSql(jdbc);
        
        nativeSQL.appendSql("SELECT 1 FROM ");
        nativeSQL.appendSql("	TGFVOL VOL ");
        nativeSQL.appendSql("	WHERE ");
        nativeSQL.appendSql("		VOL.CODVOL = :CODVOL AND (");
        nativeSQL.appendSql("			EXISTS( ");
        nativeSQL.appendSql("				SELECT 1 FROM TGFPRO PRO ");
        nativeSQL.appendSql("				WHERE ");
        nativeSQL.appendSql("					PRO.CODPROD = :CODPROD AND ");
        nativeSQL.appendSql("					PRO.CODVOL = VOL.CODVOL ");
        nativeSQL.appendSql("			) OR ");
        nativeSQL.appendSql("			EXISTS( ");
   		nativeSQL.appendSql("			SELECT 1 FROM TGFVOA VOA ");
        nativeSQL.appendSql("				WHERE ");
   		nativeSQL.appendSql("				VOA.CODVOL = VOL.CODVOL AND ");
   		nativeSQL.appendSql("				VOA.CODPROD = :CODPROD AND ");
   		nativeSQL.appendSql("				VOA.CONTROLE = :CONTROLE AND ");
        nativeSQL.appendSql("				VOA.ATIVO = 'S' ");
        nativeSQL.appendSql("			) OR ");
        nativeSQL.appendSql("			EXISTS( ");
   		nativeSQL.appendSql("			SELECT 1 FROM TGFVOA VOA ");
        nativeSQL.appendSql("				WHERE ");
   		nativeSQL.appendSql("				VOA.CODVOL = VOL.CODVOL AND ");
   		nativeSQL.appendSql("				VOA.CODPROD = :CODPROD AND ");
   		nativeSQL.appendSql("				VOA.CONTROLE = ' ' AND ");
        nativeSQL.appendSql("				VOA.ATIVO = 'S' ");
        nativeSQL.appendSql("			) ");
        nativeSQL.appendSql("		)");
        final String codVol = vo.asString("CODVOL");
        nativeSQL.setNamedParameter("CODVOL", codVol);
        nativeSQL.setNamedParameter("CODPROD", vo.asBigDecimal("CODPROD"));
        nativeSQL.setNamedParameter("CONTROLE", vo.asString("CONTROLE"));
           
        final ResultSet rset = nativeSQL.executeQuery();

        if (!rset.next()) {
            throw new PersistenceException("O volume informado não é válido para este produto/controle.");
        }
    }
	/**
	 * Null dimensions are stored as zero, so later arithmetic on them does not meet nulls.
	 */
	private void preencherValoresPadrao(DynamicVO itemVO) throws Exception {
		
		if(itemVO.getProperty("ALTURA") == null) {
			itemVO.setProperty("ALTURA",BigDecimal.ZERO);
		}
		if(itemVO.getProperty("LARGURA") == null) {
			itemVO.setProperty("LARGURA",BigDecimal.ZERO);
		}
		if(itemVO.getProperty("ESPESSURA") == null) {
			itemVO.setProperty("ESPESSURA",BigDecimal.ZERO);
		}
	}
	/**
	 * The product is read before the parameter test, because volumeIgual compares its CODVOL with
	 * the item's. The rule applies only when the parameter is on, no header duplication is flagged
	 * in the session, TIPMOV appears in "P-V-D" and COMPLEMENTO is neither "S" nor "A". The table
	 * price is VLRCUS.
	 */
	public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO,ModifingFields modFields,boolean isInserting) throws Exception, MGEModelException {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {
            itemVO.asBigDecimal("CODPROD") });
        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        if ((Boolean) MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco") &&
					JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando") == null) {
            
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					itemVO.asBigDecimal("NUNOTA"));
            
            DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
						itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
            boolean volumeAlternativo = (!volumeIgual) && (volAltVO != null);
            final String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
			if (("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0) && !"S".equals(complemento) && !"A".equals(complemento)) {
                BigDecimal vlrTabela = itemVO.asBigDecimalOrZero("VLRCUS");
                // The price is scaled only when the item unit differs from the product unit, an
                // alternative unit exists and MULTIPVLR is not null, 0 or 1. For example, VLRCUS
                // 10 times 12 gives 120, rounded to the alternative-unit decimals.
                if (volumeAlternativo && (volAltVO != null) && (volAltVO.asBigDecimal("MULTIPVLR") != null) &&
							(volAltVO.asDouble("MULTIPVLR") != 1) && (volAltVO.asDouble("MULTIPVLR") != 0)) {
                    vlrTabela = BigDecimalUtil.getRounded(vlrTabela.multiply(volAltVO.asBigDecimal("MULTIPVLR")),
									UnidadeProdutoUtils.getDecimaisVOA());
                }
                // On update a modified VLRUNIDPAD is compared instead of VLRUNIT. With the example
                // above, 115 is rejected against 120.
                Double valorUnit = null;
                if(isInserting) {
                	valorUnit = itemVO.asDouble("VLRUNIT");
                } else {
                	if(modFields.isModifing("VLRUNIDPAD")) {
                		valorUnit = itemVO.asDouble("VLRUNIDPAD");
                	} else {
                		valorUnit = itemVO.asDouble("VLRUNIT");
                	}
                }
                if (valorUnit < vlrTabela.doubleValue()) {
                    throw new MGEModelException("Valor unitário não pode ser menor que o preço de tabela.");
                }
            }
        }

    }
}
