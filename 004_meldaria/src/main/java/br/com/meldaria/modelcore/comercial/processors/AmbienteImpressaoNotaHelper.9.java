package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/*
 * Builds the values printed on a note: stock, seller and executant, financial,
 * IPI, tax and totals variables.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper{
	
	/**
	 * Divisions below use this context because BigDecimal.divide without one throws on
	 * non-terminating quotients such as 1/3; 64 digits with HALF_UP keep the quotient exact enough
	 * before rounding to 2 places.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;
	private int topImpressaoCupomFiscal = 0;
	
	/**
	 * Rate slot for the ICMS breakdown; temSubst prints as "*".
	 */
	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}
	
	/**
	 * Item accumulators for the note; every total starts at zero.
	 */
	private class TotalItem{
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot = BigDecimalUtil.ZERO_VALUE; 
		BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
		boolean temIse = false;
		boolean temRed = false;
	}
	
	/**
	 * When stock loading is on and no stock row matches, vbar01 and vdvl01 are left unset. When it
	 * is off, they get blanks of the printed width.
	 */
	private void variaveisEstoque(Map<String,Object> campoItem, ResultSet rsItem) throws Exception {
		if(pTextPlain.getCarregaEstoque()){
			JdbcWrapper jdbc = null;
			try{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT CODBARRA, DTVAL");
				buf.append(" FROM TGFEST");
				buf.append(" WHERE CODEMP = :CODEMP");
				buf.append(" AND CODPROD = :CODPROD");
				buf.append(" AND CODLOCAL = :CODLOCAL");
				buf.append(" AND CONTROLE = :CONTROLE");
								
				sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
				sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
				sql.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
				sql.setNamedParameter("CONTROLE", rsItem.getString("CONTROLE"));
				
				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()){					
					campoItem.put("vbar01", StringUtils.padr(rset.getString("CODBARRA"), 25));				
					campoItem.put("vdvl01", TimeUtils.formataDDMMYYYY(rset.getString("DTVAL")));
				}
			}finally{
				if(jdbc != null){
					// The JDBC session is closed even when the query throws.
					jdbc.closeSession();
				}
			}			
		}else{
			campoItem.put("vbar01", StringUtils.padr("",25));
			campoItem.put("vdvl01", "  /  /    ");
		}
	}
	
	private static final String VAZIO_12 = StringUtils.padr("",12);
	private static final String VAZIO_14  = StringUtils.padr("",14);
	private static final String VAZIO_15 = StringUtils.padr("",15);
	private static final String VAZIO_36 = StringUtils.padr("",36);
	private static final String VAZIO_40 = StringUtils.padr("",40);	
	
	/**
	 * Nothing is set unless the executant option is on. When it is on, the seller and executant
	 * fields always receive a value, blanks of the same width when the code is not positive.
	 */
	private void variaveisExecutanteItens(Map<String,Object> campoItem, ResultSet rsItem) throws Exception{
		//Executante
		int codVendItem = rsItem.getInt("CODVEND");
		int codExecItem = rsItem.getInt("CODEXEC");
		boolean vendedorVazio = true; 
		boolean executanteVazio = true; 
		if(pTextPlain.getExecutante()){		
								
			if(codVendItem > 0){
				vendedorVazio = false; 
				DynamicVO vendVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { rsItem.getBigDecimal("CODVEND") });
				campoItem.put("codven", StringUtils.padl(vendVO.asInt("CODVEND"),3));
				campoItem.put("apelid", StringUtils.padr(vendVO.asString("APELIDO"),15));
				String sufixo = "ven";
				campoItem.put("nom" + sufixo, StringUtils.padr(vendVO.asString("Parceiro.NOMEPARC"),36));
				campoItem.put("email" + sufixo, StringUtils.padr(vendVO.asString("Parceiro.EMAIL"),40));
				campoItem.put("cgccpf" + sufixo, StringUtils.formataCgcCpf(vendVO.asString("Parceiro.CGC_CPF")));
				campoItem.put("telven" + sufixo, StringUtils.formataTelefone(vendVO.asString("Parceiro.TELEFONE")));
			}
			
			if(codExecItem > 0){
				executanteVazio = false;
				campoItem.put("codexe", StringUtils.padl(rsItem.getInt("CODEXEC"),3));
				DynamicVO execVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { rsItem.getBigDecimal("CODEXEC") });			
				campoItem.put("execut", StringUtils.padr(execVO.asString("APELIDO"),15));							
			}		
						
			if(vendedorVazio){
				campoItem.put("codven", StringUtils.padl("",3));
				campoItem.put("apelid", VAZIO_15);
				String sufixo = "ven";
				campoItem.put("nom" + sufixo, VAZIO_36);
				campoItem.put("email" + sufixo, VAZIO_40);
				campoItem.put("cgccpf" + sufixo, VAZIO_14);
				campoItem.put("telven" + sufixo, VAZIO_12);					
			}
			
			if(executanteVazio){
				campoItem.put("codexe", StringUtils.padl("",3));
				campoItem.put("execut", VAZIO_15);
			}
				
		}		
	}
	
	/**
	 * For the fiscal coupon operation type the origin note is looked up; -1 means there is none,
	 * so the note's own number is kept.
	 */
	private void variaveisFinanceiro() throws Exception{
		int nuNotaFin = cabVO.asInt("NUNOTA");
		if(topImpressaoCupomFiscal == cabVO.asInt("CODTIPOPER")){
			nuNotaFin = getNotaOrigem();
			if(nuNotaFin == -1){
				nuNotaFin = cabVO.asInt("NUNOTA");
			}
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(" this.NUNOTA = ?");
		buf.append(" AND (this.DESDOBDUPL IS NULL)");

		if(pTextPlain.getFinanceiroPendente()){
			buf.append(" AND this.NUFIN > 0");
		}

		int qtdParcFin = pTextPlain.getQtdParcFin() == 0 ? 24 : pTextPlain.getQtdParcFin();

		// Every slot from 1 to the limit (24 when unset) is cleared first, so slots with no
		// installment print blank instead of holding stale values.
		for (int i=1; i<=qtdParcFin; i++){			
			addFinanceiroLimpo(i);
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", buf.toString() , new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		// The order of company and due date decides which installment lands in slot 1, 2 and so
		// on.
		finder.setOrderBy("this.CODEMP, this.DTVENC");

		int pos = 1;
		double encinc = 0.0;
		double encext = 0.0;
		double encfin = 0.0;
		
		StringBuffer bufPrazos = new StringBuffer();

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<?> ite = financeiros.iterator();
		while (ite.hasNext()){
			DynamicVO finVO = (DynamicVO)ite.next();
			addFinanceiro(pos, finVO);
			if ("1".equals(finVO.asString("TIPJURO"))){
				encinc += finVO.asDouble("VLRJURO");
			} else{
				encext += finVO.asDouble("VLRJURO");
				// Only installments whose interest type is not "1" add their days from the
				// negotiation date, each followed by a backslash.
				bufPrazos.append(TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTNEG")) + "\\");
			}
			pos++;
		}

		if(bufPrazos.length() > 0){
			// The trailing backslash is dropped, so "30\60\" becomes "30\60".
			env.putVariable("qtddia", bufPrazos.toString().lastIndexOf("\\") == bufPrazos.toString().length() -1 ? bufPrazos.toString().substring(0,bufPrazos.toString().length()-1) : bufPrazos.toString());	
		}else{
			env.putVariable("qtddia","");
		}
		
		env.putVariable("encfre", StringUtils.formatNumeric("###,###,##0.00", encfin + cabVO.asDouble("VLRFRETE")));
		env.putVariable("encinc", StringUtils.formatNumeric("###,###,##0.00", encinc));
		env.putVariable("encext", StringUtils.formatNumeric("###,###,##0.00", encext));
		env.putVariable("encfin", StringUtils.formatNumeric("###,###,##0.00", encfin));
		
		// Padding to 250 with '#' keeps the fixed substrings below in range however short the
		// written amount is.
		String valorNotaEx = StringUtils.padr(PrintModelFunctions.extenso(cabVO.asBigDecimalOrZero("VLRNOTA")), 250, "#");
		env.putVariable("extenso", valorNotaEx);
		env.putVariable("extensoL1",valorNotaEx.substring(0, 65));
		env.putVariable("extensoL2",valorNotaEx.substring(66, 70));
	} 
		
	private void variaveisIPI(Map<String,Object> campoItem, ResultSet rsItem) throws Exception {
		BigDecimal perIpi = BigDecimalUtil.ZERO_VALUE;
		// Only a non-zero base is divided, so a line without IPI gets rate 0. For example, 15 of
		// IPI on a base of 150 gives 10.00.
		if (rsItem.getDouble("BASEIPI") != 0){
			perIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero((rsItem.getBigDecimal("VLRIPI"))).divide(BigDecimalUtil.getValueOrZero((rsItem.getBigDecimal("BASEIPI"))), mathCtx).multiply(BigDecimalUtil.valueOf(100L)), 2);
		}
		campoItem.put("vpip01", StringUtils.formatNumeric("#0.00", perIpi));
		if(perIpi.doubleValue() != 0){
			campoItem.put("vpii01", StringUtils.formatNumeric("##", perIpi) + "%");
		}else{
			// Three spaces keep the column width when there is no rate.
			campoItem.put("vpii01", "   ");
		}
		campoItem.put("vipi01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))));

		try{
			BigDecimal codIpi = getCodIpi(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")),BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")), BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			DynamicVO ipiVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { codIpi });

			campoItem.put("vcip01",StringUtils.padl(codIpi,3));
			// An empty fiscal code is masked as "0" so the mask still receives a value.
			campoItem.put("vcfi01",MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"),StringUtils.getEmptyAsNull(ipiVO.asString("CODFISIPI")) == null ? "0" : ipiVO.asString("CODFISIPI")));
			campoItem.put("vcf201",StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
			campoItem.put("vpif01",StringUtils.stringZero(ipiVO.asBigDecimalOrZero("PERCENTUAL"), 2) + "%");

			variaveisNCM(campoItem, StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));

		}catch (FinderException e){
			//Sem aliquota de IPI cadastrada: as variaveis do IPI ficam sem valor
		}
	}	
	
	/**
	 * aliquotaItem must hold at least 10 entries. When the second slot has no rate, all ICMS is
	 * put in slot 0 taken straight from the header. Otherwise each slot is scaled to the header
	 * total and rounded.
	 */
	private void variaveisImpostosTotais(Aliquota[] aliquotaItem, TotalItem totalItem) throws Exception {
//		Ajusta total de impostos para bater com o cabecalho
		if(aliquotaItem[1].aliquota.doubleValue() == 0){
			aliquotaItem[0].baseICMS = cabVO.asBigDecimalOrZero("BASEICMS");
			aliquotaItem[0].vlrICMS = cabVO.asBigDecimalOrZero("VLRICMS");
		}else{
			BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
			for(int i = 0; i < 10; i++){
				baseICMS = baseICMS.add(aliquotaItem[i].baseICMS);
				vlrICMS = vlrICMS.add(aliquotaItem[i].vlrICMS);
			}		
			
			BigDecimal baseICMSDif = BigDecimalUtil.ZERO_VALUE;
			// The comparison goes through doubleValue so 100.0 and 100.00 count as equal; a
			// BigDecimal equals check would treat differing scales as a mismatch.
			if(baseICMS.doubleValue() != cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()){
				for(int i = 0; i < 10; i++){
					// Each base becomes its share of the header total, for example bases 1, 1, 1
					// against a header of 100 give 33.33 each.
					aliquotaItem[i].baseICMS = BigDecimalUtil.getRounded(aliquotaItem[i].baseICMS.divide(baseICMS,mathCtx).multiply(cabVO.asBigDecimalOrZero("BASEICMS")),2);
					baseICMSDif = baseICMSDif.add(aliquotaItem[i].baseICMS);					
				}	
				if(baseICMSDif.doubleValue() != cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()){
					// The rounding remainder goes to slot 0, so 33.33 + 33.33 + 33.33 = 99.99
					// turns slot 0 into 33.34 and the sum matches the header exactly.
					aliquotaItem[0].baseICMS = aliquotaItem[0].baseICMS.subtract(baseICMSDif).add(cabVO.asBigDecimalOrZero("BASEICMS"));
				}
			}
			
			BigDecimal vlrICMSDif = BigDecimalUtil.ZERO_VALUE;
			if(vlrICMS.doubleValue() != cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()){
				for(int i = 0; i < 10; i++){
					aliquotaItem[i].vlrICMS = BigDecimalUtil.getRounded(aliquotaItem[i].vlrICMS.divide(vlrICMS,mathCtx).multiply(cabVO.asBigDecimalOrZero("VLRICMS")),2);
					vlrICMSDif = vlrICMSDif.add(aliquotaItem[i].vlrICMS);
				}
				if(vlrICMSDif.doubleValue() != cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()){
					// Same remainder rule as the base: slot 0 absorbs the cents lost in rounding.
					aliquotaItem[0].vlrICMS = aliquotaItem[0].vlrICMS.subtract(vlrICMSDif).add(cabVO.asBigDecimalOrZero("VLRICMS"));
				}
			}		
		}
		
		//Adiciona variaveis de impostos
		for(int i = 0; i < 10; i++){
			env.putVariable("vali"+i, StringUtils.formatNumeric("#0", aliquotaItem[i].aliquota));
			env.putVariable("vapr"+i, aliquotaItem[i].temSubst ? "*" : "");
			env.putVariable("vbas"+i, StringUtils.formatNumeric("###,###,##0.00", aliquotaItem[i].baseICMS));
			env.putVariable("vvic"+i, StringUtils.formatNumeric("#####,##0.00", aliquotaItem[i].vlrICMS ));
		}
				
		//Variaveis com totais
		BigDecimal pesbou = totalItem.pesbru.add(cabVO.asBigDecimalOrZero("VLROUTROS"));
		env.putVariable("pesbou", StringUtils.formatNumeric("###,##0.00", pesbou)); //Caso tenha outras despesas ja adiciona no peso

		//Rateio do peso liquido proporcional ao peso bruto com outras despesas
		if(pesbou.doubleValue() > 0 && BigDecimalUtil.getValueOrZero(totalItem.pesliq).intValue() > 0 && BigDecimalUtil.getValueOrZero(totalItem.pesbru).intValue() > 0){
			// Net weight keeps its ratio to gross weight, for example net 80, gross 100 and pesbou
			// 110 give 88. The intValue checks mean weights under 1 print 0.00.
			env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00",totalItem.pesliq.divide(totalItem.pesbru,mathCtx).multiply(pesbou)));
		}else{
			env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.ZERO_VALUE));			
		}
		
		// Net weight plus the standard box weight for each volume on the header.
		BigDecimal peslcx = totalItem.pesliq.add((pesoPadraoCaixa.multiply(cabVO.asBigDecimalOrZero("QTDVOL"))));
		env.putVariable("peslcx", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(peslcx,2)));
		
		env.putVariable("pesbru", StringUtils.formatNumeric("###,##0.00", totalItem.pesbru));
		env.putVariable("pesliq", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq));	
		// Rounded to whole units but still printed with two decimals, for example 12.6 prints
		// 13.00.
		env.putVariable("acuqtm", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(totalItem.acuqtd,0)));
		env.putVariable("acuqtd", StringUtils.formatNumeric("###,##0.00", totalItem.acuqtd));	
		env.putVariable("subtot", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subtot));
		
		// Adding both discounts back to the note value gives the total before discounts.
		BigDecimal subto2 = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")).add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));		
		env.putVariable("subto2", StringUtils.formatNumeric("#####,###,##0.00", subto2));
		env.putVariable("subliq", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq));
		env.putVariable("totite", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT"))));
		env.putVariable("totits", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totSub));
		env.putVariable("totser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totser));
		env.putVariable("liqser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.liqser));

		try{
			// Freight as a share of the items total after the header discount, for example 10 /
			// 200 prints 5.00%. A zero divisor throws, and the catch prints 0.00%.
			BigDecimal perfre = cabVO.asBigDecimalOrZero("VLRFRETE").divide(totalItem.subliq.subtract(cabVO.asBigDecimalOrZero("VLRDESCTOT")),mathCtx);
			env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", perfre));
		}catch(Exception e){
			env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", "0"));
		}

		// The percent pattern multiplies by 100, so a value of 0.25 prints as 25.00%.
		env.putVariable("totcus", StringUtils.formatNumeric("#0.00%", totalItem.totcus));				
	}

}
