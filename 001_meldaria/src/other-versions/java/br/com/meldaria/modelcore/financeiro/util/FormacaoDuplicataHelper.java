/*
 * Loads the financial titles whose NUFINs are given in AgrupamentoParams and groups them by a text
 * key built from the configured break fields. The grouping is done once, in getInstance, and both
 * calcularTotais and formarDuplicatas read it. Forming first rejects the batch if any requested
 * title is the origin of a commission. It then stamps each group (or each boleto-sized slice of
 * it) with one duplicate number, a common due date and bank data, saves it, renegotiates groups of
 * more than one title when asked, and requests prints. duplicatasFormadas is shared state: forming
 * or the reprint path fills it, and the print methods and getResultDuplicata read it.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.financeiro.helper.ImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FormacaoDuplicataHelper {

	/**
	 * Fixed number of placeholders in the commission query; every batch binds exactly this many
	 * parameters so the prepared statement can be reused.
	 */
	private static final int NUMERO_LINHAS = 100;
	/**
	 * Appended after every break field value, including the last one.
	 */
	private static final String SEPARADOR_QUEBRA = ":";
	
	/**
	 * Values of RECDESP; a title with any other value, such as 0, counts in neither the revenue
	 * nor the expense totals.
	 */
	private static final int DESPESA = -1;
	private static final int RECEITA = 1;
	
	private AgrupamentoParams agrupamentoParams;
	private PreferenciasDuplicata preferenciasDuplicata;

	private EntityFacade dwfFacade;
	private Collection<DynamicVO> titulos;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	
	/**
	 * A TreeMap, so groups are visited in break-key text order; that order decides which group
	 * gets which duplicate number when numbers come from numeroInicialDuplicata.
	 */
	private Map<String, List<DynamicVO>> titulosAgrupadosDeAcordoComAsQuebras;
	
	/**
	 * Maps a company and duplicate number to the NUFINs that belong to it; printing and
	 * getResultDuplicata walk these entries.
	 */
	private Map<ChaveDuplicata, Collection<BigDecimal>> duplicatasFormadas;
	/**
	 * Set when a boleto print was skipped because the title is an expense.
	 */
	private Boolean temDespesaImpBoleto = false;
	/**
	 * Set to true only when the single-title filter removed every group, so the caller can tell
	 * that nothing is left to form.
	 */
	private Boolean retAgruparSeHouverMaisDeUmTitulo=false;
	/**
	 * Collects the messages of duplicates whose reprint failed.
	 */
	private StringBuffer infoDuplicatasInvalidas = new StringBuffer();
	
	public static FormacaoDuplicataHelper getInstance() throws Exception{
		return getInstance(null);
	}
	
	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams params) throws Exception{
		return getInstance(params, null);	
	}
	
	/**
	 * Titles are loaded and grouped here, so the instance works on a snapshot taken at creation.
	 * formarDuplicatas and the methods it calls read preferenciasDuplicata fields directly, so
	 * preferences must be non-null before forming.
	 */
	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams agrupamentoParams, PreferenciasDuplicata preferenciasDuplicata) throws Exception{
		FormacaoDuplicataHelper helper = new FormacaoDuplicataHelper();
		helper.agrupamentoParams = agrupamentoParams;
		helper.preferenciasDuplicata = preferenciasDuplicata;
		helper.agrupaTitulosDeAcordoComAsQuebras();
		return helper;
	}
	
	private FormacaoDuplicataHelper(){
		// One facade is kept and reused by every query and lookup in the instance.
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		titulosAgrupadosDeAcordoComAsQuebras = new TreeMap<String, List<DynamicVO>>();
		duplicatasFormadas = new HashMap<FormacaoDuplicataHelper.ChaveDuplicata, Collection<BigDecimal>>();
		impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
	}
	
	/**
	 * Each title is appended to the list of its break key in load order; clearing first lets the
	 * grouping be rebuilt from a fresh load.
	 */
	private void agrupaTitulosDeAcordoComAsQuebras() throws Exception{
		loadFinanceiros();		
		titulosAgrupadosDeAcordoComAsQuebras.clear();
		for(DynamicVO tituloVO : titulos){
			String quebra = buildQuebra(tituloVO);
			List<DynamicVO> titulosDaQuebra = titulosAgrupadosDeAcordoComAsQuebras.get(quebra);
			if(titulosDaQuebra == null){
				titulosDaQuebra = new ArrayList<DynamicVO>();
				titulosAgrupadosDeAcordoComAsQuebras.put(quebra, titulosDaQuebra);
			}
			titulosDaQuebra.add(tituloVO);
		}
		
		if(agrupamentoParams.agruparApenasSeHouverMaisDeUmTitulo){
			removeQuebrasComMenosDeDoisTitulos();
		}
		
	}
	
	/**
	 * Queries Financeiro with an IN finder in batches of at most 1000 NUFINs and skips empty
	 * batches. titulos is replaced by a new list on every call.
	 */
	private void loadFinanceiros() throws Exception{
		assert agrupamentoParams != null : "Parâmetros de agrupamento não podem ser nulos";
		
		Collection<Collection<BigDecimal>> splitedParams = CollectionUtils.splitList((List) agrupamentoParams.financeiros, 1000);
		
		titulos = new ArrayList<DynamicVO>();
		for (Collection<BigDecimal> collection : splitedParams) {
			if (collection.size() == 0) {
				continue;
			}
			
			FinderWrapper titulosFinder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
			titulosFinder.setMaxResults(-1);
			titulosFinder.setFinderArguments(new Object[] { collection });
			Collection<DynamicVO> t = dwfFacade.findByDynamicFinderAsVO(titulosFinder);
			
			titulos.addAll(t);			
		}
	}
	
	/**
	 * Slices the list into consecutive subList views of at most size elements. numBatches is
	 * size()/size + 1, so 2500 items with size 1000 give 0–1000, 1000–2000 and 2000–2500. An exact
	 * multiple such as 2000 adds a third, empty slice, and an empty list yields one empty slice.
	 */
	public static Collection<Collection<BigDecimal>> splitList( List<BigDecimal> list, int size ) {

		int numBatches = list.size() / size + 1;
		Collection<Collection<BigDecimal>> set = new ArrayList<Collection<BigDecimal>>();
		for (int index = 0; index < numBatches; ++index) {
			int count = index + 1;
			int fromIndex = Math.max((count - 1) * size, 0);
			int toIndex = Math.min(count * size, list.size());

			set.add(list.subList(fromIndex, toIndex));
		}

		return set;
	}

	/**
	 * Key = each field's value followed by ':'; for fields CODPARC and CODEMP with values 15 and 1
	 * the key is "15:1:". Timestamps lose their time of day, so titles due the same day at
	 * different hours share a group. A null value is concatenated as the text "null".
	 */
	private String buildQuebra(DynamicVO tituloVO){
		StringBuilder quebra = new StringBuilder();
		for(String campo : agrupamentoParams.camposQuebra){
			Object valorCampo = tituloVO.getProperty(campo.trim());
			if(tituloVO.getProperty(campo.trim()) instanceof Timestamp){
	    		valorCampo = TimeUtils.clearTime((Timestamp)tituloVO.getProperty(campo.trim()));
	    	}			
			quebra.append(valorCampo + SEPARADOR_QUEBRA);
		}
		
		return quebra.toString();
	}
	
	/**
	 * Removes groups holding a single title, because such a group would not merge anything.
	 */
	private void removeQuebrasComMenosDeDoisTitulos() throws Exception{
		Iterator <Map.Entry<String, List<DynamicVO>>> ite = titulosAgrupadosDeAcordoComAsQuebras.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry <String, List<DynamicVO>> entry = ite.next();  
		  	if(entry.getValue().size() < 2) {
		  		ite.remove();
		  	}
		}
		
		if(titulosAgrupadosDeAcordoComAsQuebras.size() == 0) {
			retAgruparSeHouverMaisDeUmTitulo = true;
		}
	}
	
	/**
	 * Receipt and expense totals cover every loaded title, while the duplicate totals cover only
	 * titles that survived grouping.
	 */
	public TotalizacaoDuplicatas calcularTotais() throws Exception{
		assert titulos != null : "Coleção de títulos não pode ser nula!";
		
		TotalizacaoDuplicatas totalizacao = new TotalizacaoDuplicatas();
		totalizaReceitas(totalizacao);
		totalizaDespesas(totalizacao);
		totalizaDuplicatas(totalizacao);
		
		return totalizacao;
	}
	
	private void totalizaReceitas(TotalizacaoDuplicatas totalizacao){
		for(DynamicVO tituloVO : titulos){
			BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
			if(tituloVO.asInt("RECDESP") == RECEITA){
				totalizacao.quantidadeReceitas++;
				totalizacao.valorReceitas = totalizacao.valorReceitas.add(valorDesdobramento);
			}
		}
	}
	
	private void totalizaDespesas(TotalizacaoDuplicatas totalizacao){
		for(DynamicVO tituloVO : titulos){
			BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
			if(tituloVO.asInt("RECDESP") == DESPESA){
				totalizacao.quantidadeDespesas++;
				totalizacao.valorDespesas = totalizacao.valorDespesas.add(valorDesdobramento);
			}
		}
	}
	
	/**
	 * The count comes from getDuplicatasAsCollection, so with calcularNossoNumero it counts boleto
	 * slices rather than groups. The value is VLRDESDOB times RECDESP, netting expenses against
	 * revenue: a group with revenue 100 and expense 30 adds 70.
	 */
	private void totalizaDuplicatas(TotalizacaoDuplicatas totalizacao){
		totalizacao.quantidadeDuplicatas = getDuplicatasAsCollection().size();

		for(String quebra : titulosAgrupadosDeAcordoComAsQuebras.keySet()){
			List<DynamicVO> titulosDuplicata = titulosAgrupadosDeAcordoComAsQuebras.get(quebra);
			for(DynamicVO tituloVO : titulosDuplicata){
				BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
				BigDecimal receitaDespesas = tituloVO.asBigDecimal("RECDESP");
				BigDecimal valorLiquido = valorDesdobramento.multiply(receitaDespesas);
				
				totalizacao.valorDuplicatas = totalizacao.valorDuplicatas.add(valorLiquido);
			}	
		}
	}
	
	/**
	 * The commission check runs first so nothing is saved if any requested title is a commission
	 * origin. numeroInicialDuplicata advances once per processed group, giving the next group the
	 * next manual number. Prints are requested only after all groups are saved.
	 */
	public int formarDuplicatas() throws Exception, PersistenceException{	
		verificarSeAlgumTituloEhOrigemDeComissao();
		
		Collection<List<DynamicVO>> listaDuplicatas = getDuplicatasAsCollection(); 
		
		int numeroDuplicatasFormadas = 0;
		for(List<DynamicVO> duplicata : listaDuplicatas){
			processarDuplicata(duplicata);
			preferenciasDuplicata.numeroInicialDuplicata++;
			numeroDuplicatasFormadas++;
		}
		
		if(preferenciasDuplicata.imprimirDuplicata){
			solicitarImpressoes();
		}
		
		return numeroDuplicatasFormadas;		
	}
	
	/**
	 * Checks every NUFIN in agrupamentoParams.financeiros, not only the grouped ones, in chunks of
	 * NUMERO_LINHAS. Chunks = length/100 + 1: 250 NUFINs give 3 chunks, the last with 50 real
	 * values and 50 padding values; 200 give 3 chunks, the last all padding. Any returned row
	 * aborts with CORE_E04323, and the session is closed in the finally block.
	 */
	private void verificarSeAlgumTituloEhOrigemDeComissao() throws Exception{
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql sqlComissoes = new NativeSql(jdbc);
		
			sqlComissoes.appendSql(" SELECT 1");
			sqlComissoes.appendSql(" FROM TGFCOM COM");
			sqlComissoes.appendSql(" WHERE COM.NUFINORIG IN (");
			
			for(int i = 0; i < NUMERO_LINHAS-1; i++){
				sqlComissoes.appendSql("?,");
			}
				
			sqlComissoes.appendSql(" ?)");
			sqlComissoes.appendSql("\tAND COM.NUNOTAORIG = 0");
			sqlComissoes.setReuseStatements(true);
			
			BigDecimal[] arrayDosNumerosFinanceiro = agrupamentoParams.financeiros.toArray(new BigDecimal[0]);
			int numeroDeRepeticoes = (arrayDosNumerosFinanceiro.length / NUMERO_LINHAS) + 1;
			for(int i = 0; i < numeroDeRepeticoes; i++){
				int jIni = i * NUMERO_LINHAS;
				int jFin = jIni + NUMERO_LINHAS;
				
				// Posições sem título são preenchidas com -1 para completar a lista fixa de parâmetros
				for(int j = jIni; j < jFin; j++){
					if(j < arrayDosNumerosFinanceiro.length){
						sqlComissoes.addParameter(arrayDosNumerosFinanceiro[j]);
					}else{
						sqlComissoes.addParameter(BigDecimal.ONE.negate());
					}
				}
				
				ResultSet rset = sqlComissoes.executeQuery();
				if(rset.next()){
					rset.close();
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04323", new Exception("Impossível formar duplicatas.\nExistem títulos que são origem de comissão."));
				}
				// Parameters must be cleared before the next chunk binds its own 100 values.
				sqlComissoes.cleanParameters();
			}
		}finally{
			jdbc.closeSession();
		}
	}
	
	/**
	 * Without calcularNossoNumero the result is the grouping map's live values view; with it, each
	 * group is cut into boleto slices.
	 */
	private Collection<List<DynamicVO>> getDuplicatasAsCollection(){
		Collection<List<DynamicVO>> listaDuplicatas = titulosAgrupadosDeAcordoComAsQuebras.values();
		if(this.preferenciasDuplicata != null && this.preferenciasDuplicata.calcularNossoNumero){
			Collection<List<DynamicVO>> titulosDuplicatas = new ArrayList<List<DynamicVO>>();
			for(List<DynamicVO> duplicata : listaDuplicatas){
				titulosDuplicatas.addAll(divideDuplicataEmBoletos(duplicata));
			}
			
			listaDuplicatas = titulosDuplicatas;
		}
		
		return listaDuplicatas;
	}
	
	/**
	 * Starts a new slice every quantidadeTitulosBoleto titles: 5 titles with size 2 give slices of
	 * 2, 2 and 1. The size must be positive, since zero makes the modulo throw
	 * ArithmeticException.
	 */
	private Collection<List<DynamicVO>> divideDuplicataEmBoletos(List<DynamicVO> titulosPorQuebra){
		Collection<List<DynamicVO>> listaBoletos = new ArrayList<List<DynamicVO>>();
		
		List<DynamicVO> boleto = null;
		int i=0;
		for(DynamicVO tituloVO : titulosPorQuebra){			
			if(i % preferenciasDuplicata.quantidadeTitulosBoleto == 0){
				boleto = new ArrayList<DynamicVO>();
				listaBoletos.add(boleto);
			}
			
			boleto.add(tituloVO);			
			i++;
		}
		
		return listaBoletos;
	}
	
	private void processarDuplicata(List<DynamicVO> duplicata) throws Exception, PersistenceException{
		// The key is taken from the first title before the list is sorted, so the company of that
		// first title applies to the whole duplicate.
		ChaveDuplicata chaveDuplicata = getChaveDuplicata(duplicata.iterator().next());
		Timestamp dataVencimento = calculaAjusteNoVencimento(duplicata);
		Collection<BigDecimal> nufinsDuplicata = new ArrayList<BigDecimal>();
		
		// Titles are validated and stamped one by one, but only the in-memory VOs change here; a
		// rejected title stops the method before salvarDuplicata writes anything for this group.
		for(DynamicVO financeiroDuplicataVO : duplicata){
			if(preferenciasDuplicata.informarNumeroDuplicataDespesa && financeiroDuplicataVO.asInt("RECDESP") != DESPESA){
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04324", new IllegalArgumentException("Número de duplicata somente pode ser informado quando todos os títulos são Despesa."));
			}
			
			if(preferenciasDuplicata.duplicataSimplificada && (preferenciasDuplicata.codigoBarras != null || preferenciasDuplicata.linhaDigitavel != null) && financeiroDuplicataVO.asInt("RECDESP") != DESPESA){
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04325", new IllegalArgumentException("Código de Barras ou Linha Digitável só podem ser informados quando todos os títulos são Despesa."));
			}
				
			setDadosDuplicata(financeiroDuplicataVO, dataVencimento, chaveDuplicata.numeroDuplicata);
			nufinsDuplicata.add(financeiroDuplicataVO.asBigDecimal("NUFIN"));
		}
		
		Collection<PersistentLocalEntity> duplicataEntities = salvarDuplicata(duplicata);
		//Guarda o número da duplicata para impressão
		duplicatasFormadas.put(chaveDuplicata, nufinsDuplicata);
		
		// A single-title duplicate is saved without a renegotiation even when gerarRenegociacao is
		// set.
		boolean gerarRenegociacao = duplicata.size() > 1 && preferenciasDuplicata.gerarRenegociacao;
		if(gerarRenegociacao){
			renegociarDuplicata(duplicataEntities);
		}
	}
	
	/**
	 * The number comes either from the company's NUMDUPL sequence or from the caller's running
	 * counter when numbers are informed manually; a null CODEMP becomes zero.
	 */
	private ChaveDuplicata getChaveDuplicata(DynamicVO finVO) throws Exception{
		BigDecimal codigoEmpresa = finVO.asBigDecimalOrZero("CODEMP");
		BigDecimal numeroDuplicata = null;
		
		if(!preferenciasDuplicata.informarNumeroDuplicataDespesa){
			numeroDuplicata = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL", "Financeiro", "TGFFIN", "DUPLICATAS", codigoEmpresa);
		}else{
			numeroDuplicata = BigDecimal.valueOf(preferenciasDuplicata.numeroInicialDuplicata);
		}
		
		return new ChaveDuplicata(codigoEmpresa, numeroDuplicata);
	}
	
	/**
	 * Sorts the group list in place by original due date, which also fixes the save order and
	 * makes the earliest title the template for renegotiation. The chosen date later overwrites
	 * DTVENC on every title.
	 */
	private Timestamp calculaAjusteNoVencimento(List<DynamicVO> titulosList) throws Exception{
		Comparator<DynamicVO> dataVencimentoComparator = new Comparator<DynamicVO>() {
			public int compare(DynamicVO o1, DynamicVO o2) {
				return o1.asTimestamp("DTVENC").compareTo(o2.asTimestamp("DTVENC"));
			}
		};
		
		Collections.sort(titulosList, dataVencimentoComparator);
		
		switch(preferenciasDuplicata.ajusteVencimentos){
			case PRIMEIRO:{
				return titulosList.get(0).asTimestamp("DTVENC");
			}
			case MEDIA:{
				return dataMedia(titulosList);
			}
			case ULTIMO:{
				return titulosList.get(titulosList.size() - 1).asTimestamp("DTVENC");
			}
			case FIXO:{
				return preferenciasDuplicata.dataVencimento;
			}
			default:{
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05673", new IllegalArgumentException("Tipo de ajuste desconhecido: " + preferenciasDuplicata.ajusteVencimentos));
			}
		}
	}
	
	/**
	 * Returns today moved back by the rounded-up mean of TimeUtils.getDifference(today, due).
	 * Differences 3 and 4 average 3.5, which rounds up to 4, giving today minus 4 days.
	 */
	private Timestamp dataMedia(List<DynamicVO> titulosList){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeUtils.getToday());		 
		int distanciaMediaEmDias = distanciaMediaEmDias(titulosList, new Timestamp(calendar.getTimeInMillis()));
		calendar.add(Calendar.DAY_OF_MONTH, -(distanciaMediaEmDias)); 
		return new Timestamp(calendar.getTimeInMillis());
	}
	
	private int distanciaMediaEmDias(List<DynamicVO> titulosList, Timestamp now){
		double somaDias = 0;
		for (DynamicVO tituloVO : titulosList) {
			Timestamp dataVencimento = tituloVO.asTimestamp("DTVENC");
			// setTime clears the time part on the Timestamp returned by asTimestamp before the
			// difference is taken.
			dataVencimento.setTime(TimeUtils.clearTime(dataVencimento.getTime()));			
			somaDias += TimeUtils.getDifference(now, dataVencimento);
		}
		return (int) Math.ceil(somaDias/titulosList.size());
	}
	
	/**
	 * CODTIPTIT is overwritten only when a type is given, whereas bank, account, number and due
	 * date are always written, even when null. Barcode fields are written only for simplified
	 * duplicates.
	 */
	private void setDadosDuplicata(DynamicVO financeiroVO, Timestamp dataVencimento, BigDecimal numeroDuplicata){
		if(preferenciasDuplicata.codigoTipoTitulo != null){
			financeiroVO.setProperty("CODTIPTIT", preferenciasDuplicata.codigoTipoTitulo);
		}
		financeiroVO.setProperty("NUMDUPL", numeroDuplicata);
		financeiroVO.setProperty("CODBCO", preferenciasDuplicata.codigoBanco);
		financeiroVO.setProperty("CODCTABCOINT", preferenciasDuplicata.codigoContaBancaria);
		financeiroVO.setProperty("DTVENC", dataVencimento);
		
		if(preferenciasDuplicata.duplicataSimplificada){
			financeiroVO.setProperty("CODIGOBARRA", preferenciasDuplicata.codigoBarras);
			financeiroVO.setProperty("LINHADIGITAVEL", preferenciasDuplicata.linhaDigitavel);
		}
	}
	
	/**
	 * Each title's entity is looked up by NUFIN and given the stamped VO, in the sorted group
	 * order.
	 */
	private Collection<PersistentLocalEntity> salvarDuplicata(List<DynamicVO> duplicata) throws Exception{
		Collection<PersistentLocalEntity> duplicataEntities = new ArrayList<PersistentLocalEntity>();
		
		for(DynamicVO financeiroVO : duplicata){
			PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", financeiroVO.asBigDecimal("NUFIN"));
			financeiroEntity.setValueObject((EntityVO)financeiroVO);
			duplicataEntities.add(financeiroEntity);
		}
		
		return duplicataEntities;
	}
	
	private void renegociarDuplicata(Collection<PersistentLocalEntity> duplicata) throws Exception, PersistenceException{
		RenegociacaoHelper helper = new RenegociacaoHelper();
		helper.setCodigoUsuario(preferenciasDuplicata.codigoUsuario);
		
		DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(duplicata);
		helper.setDadosRenegociacao(dadosRenegociacao);
		
		helper.renegociar(duplicata);
	}
	
	/**
	 * The parcelado template is copied from the first saved entity, the one with the earliest
	 * original due date. It is added before the originals because
	 * addTitulosOriginaisToDadosRenegociacao reads it back to set HISTORICO.
	 */
	private DadosRenegociacao buildDadosRenegociacao(Collection<PersistentLocalEntity> duplicata) throws Exception{
		DadosRenegociacao dadosRenegociacao = null;
		dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);
		
		DynamicVO financeiroOriginalVO = (DynamicVO)duplicata.iterator().next().getValueObject();
		
		DynamicVO renegociacaoVO = buildRenegociacaoFromOriginal(financeiroOriginalVO);
		DadosRenegociacao.ValorRenegociacao valor = totalizaValorRenegociacao(duplicata);
		valor.setValoresToVO(renegociacaoVO);
		dadosRenegociacao.addTitParcelado(renegociacaoVO);
		addTitulosOriginaisToDadosRenegociacao(duplicata, dadosRenegociacao);
		return dadosRenegociacao;
	}
	
	/**
	 * NUFIN and the primary key are cleared so the copy is treated as a new record. The matrix
	 * partner replaces CODPARC only when the configured break fields contain that exact name,
	 * without the trimming that buildQuebra applies.
	 */
	private DynamicVO buildRenegociacaoFromOriginal(DynamicVO financeiroOriginalVO) throws Exception{
		DynamicVO renegociacaoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(financeiroOriginalVO, renegociacaoVO);
		renegociacaoVO.setProperty("NUFIN", null);
		renegociacaoVO.setPrimaryKey(null);
		
		if(Arrays.asList(agrupamentoParams.camposQuebra).contains("CODPARCMATRIZ")) {
			renegociacaoVO.setProperty("CODPARC", financeiroOriginalVO.asBigDecimalOrZero("CODPARCMATRIZ"));
		}
		else if(Arrays.asList(agrupamentoParams.camposQuebra).contains("Parceiro.CODPARCMATRIZ")) {
			renegociacaoVO.setProperty("CODPARC", financeiroOriginalVO.asBigDecimalOrZero("Parceiro.CODPARCMATRIZ"));
		}
		
		renegociacaoVO.setProperty("NUNOTA", null);
		renegociacaoVO.setProperty("DHMOV", TimeUtils.getNow());
		
		if(!preferenciasDuplicata.preservarDataNegociacao){
			renegociacaoVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
			renegociacaoVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.getToday()));
		}
		
		if(!preferenciasDuplicata.preservarDesdobramentoDuplicata){
			renegociacaoVO.setProperty("DESDOBDUPL", null);
		}
		
		return renegociacaoVO;
	}
	
	/**
	 * Sums the values of all titles in the duplicate through ValorRenegociacao.addValoresFromVO.
	 */
	private DadosRenegociacao.ValorRenegociacao totalizaValorRenegociacao(Collection<PersistentLocalEntity> duplicata) throws PersistenceException{
		DadosRenegociacao.ValorRenegociacao valor = new DadosRenegociacao.ValorRenegociacao();
		for(PersistentLocalEntity financeiroEntity : duplicata){
			DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
			valor.addValoresFromVO(financeiroVO);
		}
		return valor;
	}
	
	/**
	 * Registers every title with its interest and fine as an original and builds a history such as
	 * "Notas: 101, 102.". The history is cut to the HISTORICO column size read from the DAO
	 * metadata.
	 */
	private void addTitulosOriginaisToDadosRenegociacao(Collection<PersistentLocalEntity> duplicata, DadosRenegociacao dadosRenegociacao) throws PersistenceException{
		DynamicVO renegociacaoVO = (DynamicVO)dadosRenegociacao.getTitParcelados().iterator().next();
		StringBuilder strHist = new StringBuilder("Notas: ");
		
		Iterator<PersistentLocalEntity> it = duplicata.iterator();
		while (it.hasNext()){
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity)it.next();
			DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
			
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
			BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
			BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
			
			strHist.append(financeiroVO.asBigDecimal("NUMNOTA"));
			
			if(it.hasNext()) {
				strHist.append(", ");
			}else {
				strHist.append(".");
			}
			
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, vlrJuro, vlrMulta));
		}
		
		int historicoSize = 0;
		
		try {
			historicoSize = dwfFacade.getDAOInstance("Financeiro")
					.getEntityPropertyDescriptorByPath("HISTORICO")
					.getColumnMetadata()
					.getColumnSize();
		}catch(Exception ignored) {}
		
		renegociacaoVO.setProperty("HISTORICO", strHist.length() > historicoSize ? strHist.toString().substring(0, historicoSize) : strHist.toString());
	}
	
	/**
	 * With nosso número, one title is reloaded per formed duplicate and printed as a boleto;
	 * otherwise each duplicate's NUFIN list is printed.
	 */
	private void solicitarImpressoes() throws Exception{
		ImpressaoFinanceiroHelper impressaoHelper = new ImpressaoFinanceiroHelper();
		
		if(preferenciasDuplicata.calcularNossoNumero){
			for(ChaveDuplicata chaveDuplicata : duplicatasFormadas.keySet()){
				DynamicVO financeiroVO = loadFinanceiro(chaveDuplicata);
				imprimirBoleto(financeiroVO, impressaoHelper);
			}
		}else{
			imprimirDuplicatasFormadas(impressaoHelper, false);
		}
	}
	
	/**
	 * Empty-report validation is off for reprints. A reprint with no generated page and no invalid
	 * entry raises CORE_E04326, and invalid entries are appended to infoDuplicatasInvalidas.
	 */
	private void imprimirDuplicatasFormadas(ImpressaoFinanceiroHelper impressaoHelper, boolean isReimpressao) throws Exception{
		for(Collection<BigDecimal> duplicata : duplicatasFormadas.values()){
			impressaoHelper.setValidarRelatorioVazioJRXML(!isReimpressao);
			impressaoHelper.imprimirDuplicata(duplicata);
		}		
		
		if(isReimpressao){			
			if(impressaoHelper.getQtdImpressaoGerada() == 0 && impressaoHelper.getImpressoesInvalidas().isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04326", new Exception("Impressão de duplicatas cancelada.\nNenhuma página a apresentar. Verifique o filtro e tente novamente."));
			}
			
			if(!impressaoHelper.getImpressoesInvalidas().isEmpty()) {				
				infoDuplicatasInvalidas.append("Problema ao reimprimir alguma(s) duplicata(s):").append("\n\n");
				
				for(Map.Entry<BigDecimal, String> duplicadaInvalida: impressaoHelper.getImpressoesInvalidas().entrySet()) {
					infoDuplicatasInvalidas.append(duplicadaInvalida.getValue()).append("\n");
				}
			}			
		}		
		
		impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
	}	
	
	/**
	 * Prefers a title of that company and number that has NURENEG set, falling back to any title
	 * with RECDESP other than zero; the first match found is the one printed.
	 */
	private DynamicVO loadFinanceiro(ChaveDuplicata chaveDuplicata) throws Exception{
		StringBuffer sqlReneg = new StringBuffer("this.CODEMP = ? AND this.NUMDUPL = ? AND this.NURENEG IS NOT NULL AND RECDESP <> 0"); 
		FinderWrapper finder = new FinderWrapper("Financeiro", sqlReneg.toString());
		finder.setFinderArguments(new Object[]{chaveDuplicata.codigoEmpresa, chaveDuplicata.numeroDuplicata});
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if(financeiros == null || financeiros.isEmpty()){
			StringBuffer sqlDuplicata = new StringBuffer("this.CODEMP = ? AND this.NUMDUPL = ? AND RECDESP <> 0"); 
			finder = new FinderWrapper("Financeiro", sqlDuplicata.toString());
			finder.setFinderArguments(new Object[]{chaveDuplicata.codigoEmpresa, chaveDuplicata.numeroDuplicata});
			financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		
		return (DynamicVO)financeiros.iterator().next();
	}
	
	/**
	 * Only revenue titles get a boleto; an expense only raises temDespesaImpBoleto.
	 */
	private void imprimirBoleto(DynamicVO finVO, ImpressaoFinanceiroHelper impressaoHelper) throws Exception{
		if(finVO.asInt("RECDESP") == RECEITA){
			impressaoHelper.imprimirBoleto(finVO);
			impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
		}else{
			temDespesaImpBoleto = true;
		}
	}
	
	/**
	 * Reloads the requested titles instead of using the grouping. It either prints a boleto per
	 * title or rebuilds duplicatasFormadas from the stored NUMDUPL and prints those duplicates.
	 */
	public void solicitarReimpressoes(boolean reimprimirBoleto) throws Exception{
		loadFinanceiros();
		ImpressaoFinanceiroHelper impressaoHelper = new ImpressaoFinanceiroHelper();
		
		if(reimprimirBoleto){
			for(DynamicVO tituloVO : titulos){
				imprimirBoleto(tituloVO, impressaoHelper);
			}
		}else{
			formarDuplicatasParaReimpressao();
			imprimirDuplicatasFormadas(impressaoHelper, true);
		}
	}
	
	/**
	 * Keys use company ZERO, so titles sharing NUMDUPL are merged regardless of CODEMP. For a
	 * renegotiated title the NUFINs of its originals (NURENEG equal to n or -n, RECDESP 0) are
	 * listed; otherwise the title's own NUFIN is added.
	 */
	private void formarDuplicatasParaReimpressao() throws Exception{
		for(DynamicVO tituloVO : titulos){
			Collection<BigDecimal> listaNufins = new ArrayList<BigDecimal>();
			ChaveDuplicata chave = new ChaveDuplicata(BigDecimal.ZERO, tituloVO.asBigDecimal("NUMDUPL"));
			if(duplicatasFormadas.containsKey(chave)){
				listaNufins = duplicatasFormadas.get(chave);
			}
			
			BigDecimal numeroRenegociacao = tituloVO.asBigDecimalOrZero("NURENEG");
			if(numeroRenegociacao.intValue() != 0){
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NURENEG IN (? , ?) AND this.RECDESP = 0");
				finder.setFinderArguments(new Object[]{numeroRenegociacao, numeroRenegociacao.negate()});
				Collection<DynamicVO> origensRenegociacao = dwfFacade.findByDynamicFinderAsVO(finder);
				for(DynamicVO origemVO : origensRenegociacao){
					listaNufins.add(origemVO.asBigDecimal("NUFIN"));
				}
				
				duplicatasFormadas.put(chave, listaNufins);
			}else{					
				listaNufins = duplicatasFormadas.get(chave);
				if(listaNufins == null){
					listaNufins = new ArrayList<BigDecimal>();
					duplicatasFormadas.put(chave, listaNufins);
				}
				listaNufins.add(tituloVO.asBigDecimal("NUFIN"));
			}
		}
	}
	
	/**
	 * Callers get a read-only view.
	 */
	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas != null ? Collections.unmodifiableCollection(impressoesSolicitadas) : null;
	}
	
	/**
	 * Each NUFIN is reloaded from the database, so NUMDUPL and NURENEG reflect the saved state;
	 * null values are reported as zero.
	 */
	public Collection<ResultDuplicata> getResultDuplicata() throws Exception{
		if(duplicatasFormadas == null) {
			return null;
		}
		
		Collection<ResultDuplicata> resultDuplicatas = new ArrayList<ResultDuplicata>();
		
		for(Collection<BigDecimal> duplicataFormada: this.duplicatasFormadas.values()) {
			Iterator iterator = duplicataFormada.iterator();
			
			while(iterator.hasNext()) {
				BigDecimal nufin = (BigDecimal) iterator.next();
				DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {nufin});
				ResultDuplicata duplicata = new ResultDuplicata();
				
				duplicata.nufin = finVO.asBigDecimalOrZero("NUFIN");
				duplicata.numdupl = finVO.asBigDecimalOrZero("NUMDUPL");
				duplicata.nureneg = finVO.asBigDecimalOrZero("NURENEG");
				resultDuplicatas.add(duplicata);
			}
		}
		return resultDuplicatas;
	}	
	
	/**
	 * An inner, non-static class, so instances belong to a FormacaoDuplicataHelper.
	 */
	public class ResultDuplicata{
		BigDecimal nufin = null;

		public BigDecimal getNufin() {
			return nufin;
		}

		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}

		public BigDecimal getNumdupl() {
			return numdupl;
		}

		public void setNumdupl(BigDecimal numdupl) {
			this.numdupl = numdupl;
		}

		public BigDecimal getNureneg() {
			return nureneg;
		}

		public void setNureneg(BigDecimal nureneg) {
			this.nureneg = nureneg;
		}

		BigDecimal numdupl = null;
		BigDecimal nureneg = null;
	}
	
	/**
	 * Chooses how calculaAjusteNoVencimento picks the common due date: earliest, latest, mean
	 * distance from today, or the fixed preference date.
	 */
	public static enum AjusteVencimento{
		PRIMEIRO, ULTIMO, MEDIA, FIXO;
	}
			
	/**
	 * Counters start at zero, and values start at BigDecimal.ZERO so add can be called right away.
	 */
	public static class TotalizacaoDuplicatas{
		public int quantidadeReceitas;
		public int quantidadeDespesas;
		public int quantidadeDuplicatas;
		public BigDecimal valorReceitas = BigDecimal.ZERO;
		public BigDecimal valorDespesas = BigDecimal.ZERO;
		public BigDecimal valorDuplicatas = BigDecimal.ZERO;
	}
	
	/**
	 * Read by forming and printing. quantidadeTitulosBoleto is used only when calcularNossoNumero
	 * is set, and dataVencimento only when the adjustment is FIXO.
	 */
	public static class PreferenciasDuplicata{
		public boolean imprimirDuplicata;
		public boolean gerarRenegociacao;
		public boolean calcularNossoNumero;
		public boolean preservarDataNegociacao;
		public boolean informarNumeroDuplicataDespesa;
		public boolean preservarDesdobramentoDuplicata;
		public BigDecimal codigoBanco;
		public BigDecimal codigoTipoTitulo;
		public BigDecimal codigoContaBancaria;
		public int numeroInicialDuplicata;
		public Timestamp dataVencimento;
		public AjusteVencimento ajusteVencimentos;
		public int quantidadeTitulosBoleto;
		public BigDecimal codigoUsuario;
		public boolean duplicataSimplificada;
		public String codigoBarras;
		public String linhaDigitavel;
	}
	
	/**
	 * financeiros lists the NUFINs to load. camposQuebra names the fields, or paths such as
	 * Parceiro.CODPARCMATRIZ, whose values form the group key.
	 */
	public static class AgrupamentoParams{
		public Collection<BigDecimal> financeiros;
		public String[] camposQuebra;
		public boolean agruparApenasSeHouverMaisDeUmTitulo;
	}
	
	/**
	 * Key of duplicatasFormadas. The hash is computed once from the text form, and equality uses
	 * BigDecimal.equals, which is scale-sensitive, so 1 and 1.0 are different keys.
	 */
	private static class ChaveDuplicata{
		private final BigDecimal codigoEmpresa;
		private final BigDecimal numeroDuplicata;
		
		private final int hashcode;
		
		public ChaveDuplicata(BigDecimal codigoEmpresa, BigDecimal numeroDuplicata) {
			if(codigoEmpresa == null || numeroDuplicata == null){
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04327", new IllegalArgumentException("Código de empresa e Número da Duplicata não podem ser nulos"));
			}
			
			this.codigoEmpresa = codigoEmpresa;
			this.numeroDuplicata = numeroDuplicata;
			
			this.hashcode = (codigoEmpresa.toString() + ":" + numeroDuplicata.toString()).hashCode();
		}
		
		@Override
		public int hashCode() {
			return hashcode; 
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof ChaveDuplicata)){
				return false;
			}
			
			ChaveDuplicata ch = (ChaveDuplicata)obj;
			return this.codigoEmpresa.equals(ch.codigoEmpresa) && this.numeroDuplicata.equals(ch.numeroDuplicata);
		}
	}

	public Boolean getTemDespesaImpBoleto() {
		return temDespesaImpBoleto;
	}

	public Boolean getRetAgruparSeHouverMaisDeUmTitulo() {
		return retAgruparSeHouverMaisDeUmTitulo;
	}

	public StringBuffer getInfoDuplicatasInvalidas() {
		return infoDuplicatasInvalidas;
	}
}
