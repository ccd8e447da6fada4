package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Adjusts the due dates (DTVENC) and installment numbers (DESDOBRAMENTO) of a note's financial
 * titles according to the negotiation type in tpvVO.
 */
public class CentralFinanceiro {

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	
	private boolean paramAvisarClienteCredito;
	private boolean paramAvisarFornecDebito;
	private boolean paramUsaSimulacaoFormasPagamento;
	private int paramCodBcoPadrao;
	private int paramCodTipoTituloComp;
	private int paramContaPadraoFinanceiro;
	private Boolean paramGerarImpostosNoFinanceiro;
	private Boolean paramRecalcFinAoDigitarImp;
	private Boolean paramConsideraImpRetidoNota;
	private Boolean paramUsaDescontoEspecialParceiro;
	private boolean paramReterImpostosParceiroNota;
	private boolean paramUsaProcFormulaPPG;
	private boolean paramRecalcularDtVencParcelasVencidas;
	
	/**
	 * Calculation state handed to calcularVencimentoAPrazo. One instance is reused across all
	 * installments of a note, so mesAnterior, diaFixo and ano carry over from one installment to
	 * the next.
	 */
	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;					//data utilizada para o calculo da parcela
		Timestamp dataInicialCalcPrazo; 		//data de inicio para calculo do prazo
		Timestamp dataInicialCalcPrazoAjustado;
		Timestamp dtNeg;
		int desdobramento;
		int diaFixo;
		int mesAnterior;
		int ano;
		boolean vctNegoc;
		BigDecimal codParc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
	}	
	
	/**
	 * Recalcular o vencimento das parcelas do financeiro da nota conforme tipo de negociação sendo utilizada,
	 * quando algum vencimento é anterior à data base informada.
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception{
		// Titles come back ordered by DTVENC. They are paired by position with installments
		// ordered by PRAZO, so the earliest title gets the shortest term.
		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);		
		
		boolean recalcularVencimento = false;
		for(PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
			// Time of day is cleared on both sides, so a title due today with a base of today is
			// not treated as overdue.
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);
			if(dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}
		
		// Nothing changes unless at least one title falls before the base date. When one does,
		// every title is recalculated.
		if(!recalcularVencimento)
			return;
		
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		// Pairing is positional, so any difference in count would give titles the wrong term.
		if(parcelasPagamentos.size() != financeirosEntities.size())
			throw new Exception("Não é possível recalcular o vencimento dos financeiros. A quantidade de títulos da nota é diferente da quantidade de parcelas do Tipo de Negociação.");
			
		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();
		
		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		DynamicVO ppgVO;
		DynamicVO finVO;
		PersistentLocalEntity finEntity;
		
		VencimentoAPrazoParam param = null;
		// param stays null for SUBTIPOVENDA "1". The loop below tests the same condition, so param
		// is only read when it was built.
		if(!"1".equals(tpvVO.asString("SUBTIPOVENDA"))){
			param = new VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(this.tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			// This compares full milliseconds, not dates with time cleared, so any time-of-day
			// difference makes vctNegoc false.
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
			param.codParc = cabVO.asBigDecimal("CODPARC");
			// -1 marks that no month has been used yet for the fixed-day calculation.
			param.mesAnterior= -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
		}
		
		while(itFin.hasNext() && itPpg.hasNext()){
			finEntity = itFin.next();
			ppgVO = itPpg.next();
			finVO = (DynamicVO)finEntity.getValueObject();
			// DTVENC is cleared first so each branch always starts from an empty date.
			finVO.setProperty("DTVENC", null);
			if("1".equals(tpvVO.asString("SUBTIPOVENDA"))){
				finVO.setProperty("DTVENC", dtBaseVencto);
			}else {
				
				try {
					// If DESDOBRAMENTO is not numeric, the value from the previous title is kept.
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO"));
				} catch (Exception e) {}
				
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}
			
			finEntity.setValueObject((EntityVO)finVO);
		}
	}
	
	/**
	 * Fixar o vencimento do financeiro conforme o documento de origem quando o vencimento está pre fixado no pedido
	 * 
	 * @throws Exception
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// The origin (order) titles come from oldCabVO and the destination titles from cabVO. Both
		// are ordered by DTVENC and paired by position.
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);
		
		if (finOrigEntities.isEmpty()) return;
		
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);
		
		if (finDestEntities.isEmpty()) return;
		
		if (finOrigEntities.size() != finDestEntities.size()) {
			throw new Exception("Não foi possível fixar as parcelas para o faturamento do documento "+oldCabVO.asBigDecimal("NUNOTA")+", pois o tipo de negociação possui \"Vencimento Pré-Fixado no Pedido\" e a quantidade de parcelas dos documentos (Origem -> Destino) é diferente.");
		}
		
		//Armazena os financeiros que estão vencidos para depois recalcular o vencimento dos mesmos
		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();
		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();
		PersistentLocalEntity finOrigEntity;
		PersistentLocalEntity finDestEntity;
		DynamicVO finOrigVO;
		DynamicVO finDestVO;
		// Sentinel for "no numeric DESDOBRAMENTO found". Line 193 turns it into 0.
		int menorDesdobramento = 999999999;
		
		while(itOrig.hasNext() && itDest.hasNext()) {
			finOrigEntity = itOrig.next();
			finDestEntity = itDest.next();
			
			finOrigVO = (DynamicVO)finOrigEntity.getValueObject();
			finDestVO = (DynamicVO)finDestEntity.getValueObject();
			
			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO")); 
				if(desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}
			} catch (Exception ex) {}
			
			// The entity is written only when the date actually differs.
			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));			
				finDestEntity.setValueObject((EntityVO)finDestVO);
			}
			
			//armazena os financeiros vencidos
			if(paramRecalcularDtVencParcelasVencidas) {
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				// A title counts as overdue against DTFATUR, or against today when DTFATUR is
				// null.
				Timestamp dtFatur = cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow());
				if(dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}
		
		recalcularVencimento(finVencidosEntities, menorDesdobramento == 999999999 ? 0 : menorDesdobramento);
		
	}		
	
	/**
	 * Merges all overdue titles into one, gives it a new due date from the first installment, then
	 * merges titles that share a due date and renumbers them starting at desdobInicial.
	 */
	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {
		if(!paramRecalcularDtVencParcelasVencidas || finVencidosEntities.isEmpty()) return;

		//com um único título não há o que agrupar
		DynamicVO finVO = null;
		if (finVencidosEntities.size() > 1) {
			finVO = agruparFinanceiros(finVencidosEntities);
		}else {
			PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
			finVO = (DynamicVO)finEntity.getValueObject();
		}
		
		Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(cabVO);
		finVO.setProperty("DTVENC", null);
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))){
			finVO.setProperty("DTVENC", dtBaseVencto);
		} else {
			
			FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
			finder.setOrderBy("this.PRAZO");
			Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			// Only the installment with the shortest PRAZO is used, because the overdue titles
			// become a single title.
			DynamicVO ppgVO = parcelasPagamentos.iterator().next();
			
			VencimentoAPrazoParam param = new VencimentoAPrazoParam();
			Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
			param.dtBaseVct = dtBaseVencto;
			param.dtNeg = dtNeg;
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(this.tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.mesAnterior= -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
			param.codParc = cabVO.asBigDecimal("CODPARC");
			param.ppgVO = ppgVO;
			param.finVO = finVO;
			
			calcularVencimentoAPrazo(param);		
		}
		// The entity is looked up again by NUFIN, because finVO may come from the receptor chosen
		// inside agruparFinanceiros.
		PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
		finEntity.setValueObject((EntityVO)finVO);
		
		// Must run before ajustarDesdobramento, so the numbering covers only the titles that
		// remain after merging.
		agruparFinanceirosPorVencimento();
		ajustarDesdobramento(desdobInicial);
	}	
	
	/**
	 * Agrupar o financeiro determinado pela collection, gerando um apenas. Retorna o DynamicVO do financeiro agrupado.
	 * @param financeirosEntities
	 * @return financeiro agrupado
	 * @throws Exception
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception{
		// The collection must not be empty. The first title, the earliest by DTVENC when it comes
		// from getFinanceirosNota, receives the values of the others.
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		PersistentLocalEntity finReceptorEntity =  it.next();
		DynamicVO finReceptorVO = (DynamicVO)finReceptorEntity.getValueObject();
		//remove os impostos digitados do financeiro receptor
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);
		
		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;
		
		String[] camposFinanceiro = buildCamposFinanceiro();
		
		while(it.hasNext()){
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO)finDoadorEntity.getValueObject();
			somarValor(finReceptorVO,finDoadorVO,camposFinanceiro);
			// Donor titles are deleted after their values are added to the receptor.
			finDoadorEntity.remove();
		}
		//Recalcula a taxa de boleta apos agrupar os valores do financeiro
		calcularTaxaBoleta(finReceptorVO, finReceptorVO.asInt("RECDESP"));
		gerarImpostosNoFinanceiro(finReceptorVO);
		finReceptorEntity.setValueObject((EntityVO)finReceptorVO);
		return finReceptorVO;
	}
	
	/**
	 * Cria o mapa com os financeiros agrupados por data de vencimento.
	 * Os financeiros com mesma data irão ser agrupados em um unico.
	 * @throws Exception
	 */
	private void agruparFinanceirosPorVencimento() throws Exception{
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);
		
		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap<BigDecimal, ArrayList>();
		PersistentLocalEntity finCorrenteEntity = null;
		DynamicVO finCorrenteVO = null;
		Timestamp dtVencCorrente = null;
		ArrayList financeiros = null;
		BigDecimal chave = null;
		for(Iterator<PersistentLocalEntity> it = finEntities.iterator(); it.hasNext(); ){
			finCorrenteEntity = it.next();
			finCorrenteVO = (DynamicVO)finCorrenteEntity.getValueObject();
			dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));
			// The key is the date in milliseconds with time cleared, so titles on the same day
			// share a group regardless of time.
			chave = BigDecimal.valueOf(dtVencCorrente.getTime()); 
			financeiros = null;
			if(financeirosPorVencimento.containsKey(chave)){
				financeiros = financeirosPorVencimento.get(chave);
			}else{
				financeiros = new ArrayList();
				
				financeirosPorVencimento.put(chave, financeiros);
			}
			financeiros.add(finCorrenteEntity);
		}
		
		Map.Entry<BigDecimal, ArrayList> entry = null;
		for(Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator(); it.hasNext(); ){
			entry = (Map.Entry<BigDecimal, ArrayList>)it.next();
			financeiros = entry.getValue();
			// Groups with a single title are left unchanged.
			if(financeiros.size() > 1){
				agruparFinanceiros(financeiros);
			}
		}
	}
	
	private void ajustarDesdobramento(int desdobInicial) throws Exception{
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);
		
		PersistentLocalEntity finCorrenteEntity = null;
		DynamicVO finCorrenteVO = null;
		for(Iterator<PersistentLocalEntity> it = finDestEntities.iterator(); it.hasNext(); ){
			finCorrenteEntity = it.next();
			finCorrenteVO = (DynamicVO)finCorrenteEntity.getValueObject();
			// Renumbers the titles in DTVENC order as consecutive strings. For example,
			// desdobInicial 2 with three titles gives "2", "3", "4".
			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO)finCorrenteVO);
		}
	}
	
	private void somarValor(DynamicVO receptorVO,DynamicVO doadorVO, String[] campos) throws Exception{
		for(String campo : campos){
			// A null on either side counts as zero. Each sum is rounded to 2 decimals, for example
			// 100.10 + 50.25 = 150.35.
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(doadorVO.asBigDecimalOrZero(campo),BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}
	
	/**
	 * Remove os impostos com DIGITADO = S do financeiro informado.
	 * */
	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception{
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro","this.NUFIN = ? and this.DIGITADO = 'S'",new Object[]{nuFin});
		dwfEntityFacade.removeByCriteria(finder);		
	}
	
	private Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception{
		
		BigDecimal codTipTitGnre = (BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"); 
		
		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR this.CODTIPTIT <> ?) "); //não retornar títulos de GNRE-ST
		
		//desconsidera os títulos com DESDOBDUPL M, V, F, K ou T
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
		
		FinderWrapper finderDest = new FinderWrapper("Financeiro",where.toString(),new Object[]{cabVO.asBigDecimal("NUNOTA"),cabVO.asBigDecimal("CODEMP"),cabVO.asBigDecimal("CODPARC"),codTipTitGnre,codTipTitGnre});
		// Callers depend on this DTVENC ordering for positional pairing and for choosing the
		// receptor when merging.
		finderDest.setOrderBy("DTVENC");
		
		return dwfEntityFacade.findByDynamicFinder(finderDest);
	}	
	
	private String[] buildCamposFinanceiro() throws Exception{
		// Only these amounts are summed when titles are merged. The INSS, IRF and ISS fields are
		// left out because agruparFinanceiros resets and regenerates them.
		String listaDeCamposParaAgrupar = "VLRDESDOB" +
				",VLRJURO" +
				",VLRDESC" +
				",VLRMULTA" +
				",CARTAODESC" +
				",DESPCART" +
				",VLRVENDOR" +
				",VLRJURONEGOC" +
				",VLRMULTANEGOC" +
				",VLRJUROLIB" +
				",VLRMULTALIB" +
				",VLRVARCAMBIAL" +
				",VLRJUROEMBUT" +
				",VLRMULTAEMBUT";
		
		return listaDeCamposParaAgrupar.split(",");
	}
	
	private void inicializaParametros() throws Exception{
		paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
		paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro")).intValue();
		paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		paramReterImpostosParceiroNota = (Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota");

		// With both parameters on, taxes would be withheld twice. Without a service context this
		// is fatal; otherwise it only sets a warning status (2) and processing continues.
		if (paramConsideraImpRetidoNota && paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados. " +
					"Assim haverá retenção de impostos em duplicidade (na nota e no financeiro). Para evitar a retenção dupla, " +
					"desligue um dos parâmetros de acordo com sua necessidade.";
			if (sc == null) {
				throw new IllegalStateException(msgDuplicidadeRetencaoImpostos);
			}
			sc.setStatus(2);
			sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
		}
		
		// Tax generation is forced on whenever CONSIMPRETNOTA is off. When CONSIMPRETNOTA is on,
		// GERIMPOSTO keeps its own value.
		paramGerarImpostosNoFinanceiro = !paramConsideraImpRetidoNota || paramGerarImpostosNoFinanceiro;
		
		// 0 means no default account, so the default bank is also 0. A configured account that
		// does not exist stops initialization.
		if(paramContaPadraoFinanceiro != 0){
			try {
				DynamicVO contaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{BigDecimalUtil.valueOf(paramContaPadraoFinanceiro)});
				paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw new IllegalStateException("A Conta Padrão do Financeiro não existe: "+paramContaPadraoFinanceiro);
			}
		}else{
			paramCodBcoPadrao = 0;
		}
		
		paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		paramRecalcularDtVencParcelasVencidas = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");
	}
	
	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception{
		// Same as the full overload, with null passed for the last argument.
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null);
	}

}
