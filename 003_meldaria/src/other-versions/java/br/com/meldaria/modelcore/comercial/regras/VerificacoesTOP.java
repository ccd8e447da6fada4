/*
 * Runs header-level checks against the note's TipoOperacao before a header is inserted or updated,
 * throwing an exception on the first rule that fails; deletes pass through unchecked. validacoes
 * compares the new header and its TOP with the previous state to check contract, origin, load
 * order, financial provisioning, movement type and per-item product restrictions. When a change in
 * stock-update settings calls for it, it hands off to validarEstoque, which re-checks every
 * qualifying item of the note against stock. A JDBC session is opened first and closed in a
 * finally block, so it is released even when a check throws.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class VerificacoesTOP extends RegraAdapter{
	
	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		
	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validacoes(false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
	}
	
	/**
	 * Builds a multi-line text with company, product code and description (loaded by primary key),
	 * and the local and controle only when the local is non-zero and the controle is non-empty.
	 */
	private String getMsgEstoque(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle)  throws Exception{
		StringBuffer result = new StringBuffer();
		
		result.append("Empresa: ").append(codEmp).append('\n');
		DynamicVO produtoVO = (DynamicVO)
		EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				new Object[]{codProd});
		
		result.append("Produto: ").append(codProd).append(" - ").append(produtoVO.asString("DESCRPROD"));

		if(BigDecimalUtil.getValueOrZero(codLocal).intValue() != 0)
			result.append("Local: ").append(codLocal).append('\n');

		if(StringUtils.getEmptyAsNull(controle) != null)
			result.append("Controle: ").append(controle).append('\n');
		
		return result.toString();
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so later checks never run. On
	 * insert oldCabVO is null, which leaves every ant* value null and disables each check that
	 * compares against the previous TOP.
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {

		JdbcWrapper  jdbcWrapper = null;
		try {

		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
			DynamicVO topVO      = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO oldTopVO   = oldCabVO == null ? null :oldCabVO.asDymamicVO("TipoOperacao");

			CACHelper.validarTopCupomFiscal(topVO);

			// INFCONTRATO 'N' forbids a contract number and 'S' requires one; a NUMCONTRATO of 0
			// counts as not informed, and any other INFCONTRATO value accepts both cases.
			if(cabVO.asInt("NUMCONTRATO")!=0 && "N".equals(topVO.asString("INFCONTRATO"))){
				throw new IllegalStateException("A TOP não permite informar o Número do Contrato.");
			}
			if(cabVO.asInt("NUMCONTRATO")==0 && "S".equals(topVO.asString("INFCONTRATO"))){
				throw new IllegalStateException("A TOP exige que o Número do Contrato seja informado.");
			}
			// EXIGECOTACAO 'S' needs at least one item with an origin: TIPMOV V or C gets the
			// order-origin message and any other movement gets the note-origin message. 'C' hands
			// the all-items check to ComercialUtils.
			if("S".equals( topVO.asString("EXIGECOTACAO") ) && !ComercialUtils.temOrigemPeloMenos1(cabVO.asBigDecimal("NUNOTA")) ){
				if("V-C".indexOf(cabVO.asString("TIPMOV"))>-1){
					throw new IllegalStateException("A TOP exige que tenha pelo menos 1 item que tenha Pedido de origem.");
				} else {
					throw new IllegalStateException("'A TOP exige que tenha pelo menos 1 item que tenha Nota de origem.");
				}
			}
			else if("C".equals(topVO.asString("EXIGECOTACAO"))){
				ComercialUtils.temOrigemParaTodosItens(cabVO.asBigDecimal("NUNOTA"), cabVO.asString("TIPMOV"), BigDecimal.ZERO);
			}
			// A non-zero ORDEMCARGA is refused outright when OC is 'P'. Otherwise the load order
			// is looked up by company and number, and its ENTSAI must not contradict the TOP's OC
			// value 'E' or 'S'.
			if(cabVO.asInt("ORDEMCARGA")!=0){
				if("P".equals(topVO.asString("OC"))){
					throw new IllegalStateException("Esta TOP não permite informar Ordem de Carga.");
				}

				BigDecimal codEmp = cabVO.asBigDecimalOrZero("CODEMP");
				BigDecimal ordemCarga = cabVO.asBigDecimal("ORDEMCARGA");
				DynamicVO ordCargaVO = null;

				// A FinderException is swallowed, leaving ordCargaVO null, so an unknown load
				// order skips the direction checks instead of failing.
				try {
					ordCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
				} catch(FinderException e){
				}

				if(ordCargaVO != null){

					if("E".equals(topVO.asString("OC")) && "S".equals(ordCargaVO.asString("ENTSAI"))){
						throw new IllegalStateException("Esta TOP não permite Ordem de Carga de Saída.");
					}
					if("S".equals(topVO.asString("OC")) && "E".equals(ordCargaVO.asString("ENTSAI"))){
						throw new IllegalStateException("Esta TOP não permite Ordem de Carga de Entradas.");
					}
				}
			}
			// Previous TOP flags are kept here for change detection; all are null on insert.
			String antCalcICMS  = oldTopVO == null ? null : oldTopVO.asString("CALCICMS");
			String antPendente = oldTopVO == null ? null : oldTopVO.asString("PENDENTE");
			String antAtualBem = oldTopVO == null ? null : oldTopVO.asString("ATUALBEM");
			String antProdRep = oldTopVO == null ? null : oldTopVO.asString("PRODREP");
			String antTemIRF = oldTopVO == null ? null : oldTopVO.asString("TEMIRF");
		    String antTipAtualFin = oldTopVO == null ? null : oldTopVO.asString("TIPATUALFIN");
			String antAtualEst = oldTopVO == null ? null : oldTopVO.asString("ATUALEST");
			String antAdiarAtualEst = oldTopVO == null ? null : oldTopVO.asString("ADIARATUALEST");
			BigDecimal antAtualEstMp = oldTopVO == null ? null : oldTopVO.asBigDecimal("ATUALESTMP");
			RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo.getCurrent().getUserID());

			// Financial update type is forced to 'N' when ATUALFIN is 0, otherwise it is read from
			// TIPATUALFIN.
			String tipAtualFin = "N";

			if(topVO.asInt("ATUALFIN") == 0){
				tipAtualFin = "N";
			}else{
				tipAtualFin = topVO.asString("TIPATUALFIN");
			}

			// Items are loaded once here and reused by the provisioning check and the per-item
			// restriction loop below.
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));

			// Moving to a provisioning TOP ('P') is refused if any item already has PENDENTE 'N'.
			// On insert antTipAtualFin is null, so any 'P' TOP on a note with items runs the
			// count.
			if ("P".equals(tipAtualFin) && tipAtualFin != null && !tipAtualFin.equals(antTipAtualFin) && !itensNota.isEmpty()) {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql("SELECT COUNT(*) ");
				sql.appendSql("FROM TGFITE " );
				sql.appendSql("WHERE NUNOTA = ? " );
				sql.appendSql("AND PENDENTE = 'N' ");
				sql.addParameter(cabVO.getProperty("NUNOTA"));
				ResultSet rset = sql.executeQuery();
				if(rset.next()){
					if(rset.getInt(1) > 0){
						throw new IllegalArgumentException("Não pode passar de uma TOP que provisione Financeiro tendo itens não Pendentes.");
					}
				}

		    }

			// The TOP code taken from the parameters depends on the header movement: P reads one
			// parameter, V reads another, and any other movement keeps 0.
			BigDecimal codTipOperAux = BigDecimal.ZERO;
			if("P".equals(cabVO.asString("TIPMOV"))){
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.ped.venda"));
			} else if("V".equals(cabVO.asString("TIPMOV"))){
				codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.venda.ped"));
			}

			// Taken together, the two inner disjuncts hold whenever header and TOP TIPMOV differ,
			// whatever CODTIPOPER is. Example: header 'P', TOP 'V' throws with either CODTIPOPER.
			// The only escape is a header TIPMOV 'Z' whose TOP TIPMOV is non-null and found in the
			// list string.
			if ( // não valida quando é transferência de pedido e a top tem um tipo de movimento da lista permitida
				(!"Z".equals(cabVO.asString("TIPMOV")) || topVO.getProperty("TIPMOV") == null || "V-P-D-C-O-F-3".indexOf(topVO.asString("TIPMOV"))==-1)

				&& (
				// verifica se a top não é transferenciade pedido e está sendo mudada para transferincia de pedido
                (!cabVO.asString("TIPMOV").equals(topVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER")!=codTipOperAux.intValue())

                // ve se selecionou topde transferência de pedido ajuizando isso pelos parâmetros
			    || (!topVO.asString("TIPMOV").equals(cabVO.asString("TIPMOV")) && cabVO.asInt("CODTIPOPER")==codTipOperAux.intValue())
				)
			){
				throw new IllegalArgumentException("Tipo de Movimento inválido nesta opção.");
			}

			// With items present, the new TOP must keep the previous ATUALBEM and PRODREP; on
			// insert the null previous values skip both checks.
			if(!itensNota.isEmpty() ){
				if(antAtualBem!=null && !antAtualBem.equals(topVO.asString("ATUALBEM")) ){
					throw new IllegalArgumentException("A TOP só pode ser alterada para outra do MESMO tipo de atualização de BEM.");
				}

				if(antProdRep!=null && !antProdRep.equals(topVO.asString("PRODREP")) ){
					throw new IllegalArgumentException("A TOP só pode ser alterada para outra do MESMO tipo de Aceitar Produto Repetido.");
				}

				// When this parameter is on, items with USOPROD 'D' are skipped. Every other
				// item's product, product group and origin local go through the TOP product
				// restriction.
				boolean inibeValidacaoMP = MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");
				Iterator<?> ite = itensNota.iterator();

				while(ite.hasNext()){
					DynamicVO    iteVO    = (DynamicVO)ite.next();
					if (inibeValidacaoMP && "D".equals(iteVO.asString("USOPROD"))) {
						continue;
					}
					DynamicVO    prodVO   = iteVO.asDymamicVO("Produto");

					RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER")
							, iteVO.asBigDecimal("CODPROD")
							, prodVO.asBigDecimal("CODGRUPOPROD")
							, iteVO.asBigDecimal("CODLOCALORIG"));

				}
			}
			// The parameter is cast to Boolean, so a missing or differently typed value fails here
			// before any stock check.
			boolean atualServ = ((Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico")).booleanValue();
			// Stock is revalidated only when the TOP does not postpone stock update or the note's
			// STATUSNOTA is 'L'.
			if("N".equals(topVO.asString("ADIARATUALEST")) || "L".equals(cabVO.asString("STATUSNOTA"))){
				if( (antAtualEst != null
						&& !antAtualEst.equals(topVO.asString("ATUALEST"))
						|| (antAdiarAtualEst != null && !antAdiarAtualEst.equals(topVO.asString("ADIARATUALEST")))
				)
						&& ("B".equals(topVO.asString("ATUALEST")) || "R".equals(topVO.asString("ATUALEST")) )
				   ){ //Valida o estoque só quando mudar ATUALEST ou ADIARATUALEST e o novo ATUALEST for 'B' ou 'R'
					validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, false, topVO, ctx);
				}
				// Example: previous ATUALESTMP 0 and new -1 satisfies the change test and the -1
				// test, so the raw-material pass runs with mp true.
				if( ( antAtualEstMp != null
						&& antAtualEstMp.intValue() != ((int)(topVO.asInt("ATUALESTMP")) )
						|| ( antAdiarAtualEst!= null
						&& !antAdiarAtualEst.equals(topVO.asString("ADIARATUALEST")) )
				) && topVO.asInt("ATUALESTMP") == -1){//Valida o estoque só quando mudar ATUALESTMP ou ADIARATUALEST e o novo ATUALESTMP for -1
					validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, true, topVO, ctx);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Re-reads the note's items and sends each qualifying one to EstoqueHelpper.validarEstoque.
	 * Liberations and messages produced there are collected on the context's rule bus rather than
	 * returned.
	 */
	private void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp, DynamicVO topVO, ContextoRegra ctxRegra) throws Exception {
		Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
		EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
		// This parameter is read as a BigDecimal, and any non-zero value makes the first
		// qualifying item throw.
		boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0;
		Iterator<?> ite = itens.iterator();
		while(ite.hasNext()){
			DynamicVO iteVO = (DynamicVO) ite.next();

			EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper
					.new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"),
					iteVO.asBigDecimal("SEQUENCIA"),
					iteVO.asBigDecimal("CODEMP"),
					iteVO.asBigDecimal("CODPROD"),
					iteVO.asBigDecimal("CODLOCALORIG"),
					iteVO.asString("CONTROLE"),
					iteVO.asBigDecimal("QTDNEG"),
					false,
					iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"),
					iteVO.asString("STATUSLOTE"),
					topVO,
					iteVO.asString("CabecalhoNota.STATUSNOTA")
			);

			// Filters by pass: with mp true only USOPROD 'M' items go on, and with mp false only
			// non-'M' items go on. Service items ('S') go on only when atualServ is set.
			if((mp && !"M".equals(iteVO.asString("USOPROD"))) || (!mp && "M".equals(iteVO.asString("USOPROD"))) );
			else if(!"S".equals(iteVO.asString("USOPROD")) || atualServ) {
				// An item is validated only when RESERVA is 'S', its ATUALESTOQUE is not -1 and
				// the TOP's VALEST is 'S'; any other combination leaves it unchecked.
				if(!"S".equals(iteVO.asString("RESERVA")) || iteVO.asInt("ATUALESTOQUE")==-1 || !"S".equals(topVO.asString("VALEST")));
				else {
					if(editMPSomaApenasKit) {
						throw new IllegalArgumentException("Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado");
					} else
					estoqueHelpper.validarEstoque(params, ctxRegra.getBarramentoRegra().getLiberacoesSolicitadas(), ctxRegra.getBarramentoRegra().getMensagens(), null);
				}
			}
		}

	}
}
