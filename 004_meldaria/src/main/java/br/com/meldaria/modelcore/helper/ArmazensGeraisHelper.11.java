package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ArmazensGeraisHelper
{
	private static final String ISENTO = I18nServerSideBundle.getString("msgIsento", ArmazensGeraisHelper.class);
	private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
	private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
	private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
	private static final String DIARIO = I18nServerSideBundle.getString("msgDiario", ArmazensGeraisHelper.class);
	private static final String QUEBRA_TECNICA = I18nServerSideBundle.getString("msgQuebraTecnica", ArmazensGeraisHelper.class);
	private static final String QUEBRA_REAL = I18nServerSideBundle.getString("msgQuebraReal", ArmazensGeraisHelper.class);
	private static final String QUEBRA_MASSA = I18nServerSideBundle.getString("msgQuebraMassa", ArmazensGeraisHelper.class);
	private static final String QUEBRA_TRANSBORDO = I18nServerSideBundle.getString("msgQuebraTransbordo", ArmazensGeraisHelper.class);


	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);


	private static JsonArray popularResponseFaturamentoQuebraTransbordo(SimpleDateFormat formatador, ResultSet rset1, Boolean isInibirQuebrasZeradas) throws Exception
	{
		JsonObject listTask = new JsonObject();
		JsonArray listTaskArray = new JsonArray();
		
		while (rset1.next())
		{
			// A contract with no end date is treated as running until today.
			listTask = popularJsonQuebras(((rset1.getDate("DTTERMINO") == null)?new Date():rset1.getDate("DTTERMINO")), rset1.getDate("DTCONTRATO"), formatador, rset1);
			
			listTask.addProperty("TOTALENTRA",  BigDecimalUtil.getRounded(rset1.getBigDecimal("ENTRADAS"), 2));
			
			listTask.addProperty("VLQUEBRATRA", BigDecimalUtil.getRounded((null == rset1.getBigDecimal("VALQUEBTRANS")) ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("VALQUEBTRANS"), 2));
    	
			// ENTRADAS * VALQUEBTRANS / 100, with null taken as zero. For example, 2000 * 1.5 /
			// 100 = 30.
			BigDecimal totalQuebraTrans = BigDecimalUtil.getRounded((getTruncarValores((rset1.getBigDecimal("ENTRADAS") != null ? rset1.getBigDecimal("ENTRADAS") : BigDecimalUtil.ZERO_VALUE ).multiply(rset1.getBigDecimal("VALQUEBTRANS") != null ?
						rset1.getBigDecimal("VALQUEBTRANS") : BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0)), 2);
					
    		listTask.addProperty("TOTALQUEBRATRANS",  totalQuebraTrans);
    		listTask.addProperty("GRUPO",  rset1.getString("GRUPO"));
    		
    		// The row is fully built before this check, and is skipped only when its rounded total
    		// is exactly zero. isInibirQuebrasZeradas must not be null, since it is unboxed.
    		if (isInibirQuebrasZeradas && (totalQuebraTrans.compareTo(BigDecimalUtil.ZERO_VALUE) == 0))
    		{
    			continue;
    		}
    		
    		listTaskArray.add(listTask);
		}
		
		return listTaskArray;
	}
	
	private static JsonObject popularJsonQuebras(Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1) throws SQLException
	{
		JsonObject listTask = new JsonObject();
		
		listTask.addProperty("NUMCONTRATO", rset1.getString("NUMCONTRATO"));
		listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
		listTask.addProperty("NOME", rset1.getString("NOME"));
		listTask.addProperty("CODPROD", rset1.getString("CODPROD"));
		listTask.addProperty("DESCRPROD", rset1.getString("DESCRPROD"));

		// Any other PERDESC, null included, is shown as fortnightly.
		if("F".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  FINAL_DO_CONTRATO);
		}
		else if("M".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  MENSAL);
		}
		else if("D".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  DIARIO);
		}
		else 
		{
			listTask.addProperty("PERCOBRAQUE",  QUINZENAL);
		}

		listTask.addProperty("TIPQUEBRA", getLabelTipoQuebra( rset1.getString("TIPQUEBRA")));
		
		listTask.addProperty("DATAINICIO", formatador.format(dataInicio));
		listTask.addProperty("DATAFINAL",  formatador.format(dataFim));
		
		return listTask;
	}
		
	private static String getLabelTipoQuebra(String tipo)
	{
		if("B".equals(tipo))
		{
			return QUEBRA_TRANSBORDO;
		}
		else if("M".equals(tipo))
		{
			return QUEBRA_MASSA;
		}
		else if("R".equals(tipo))
		{
			return QUEBRA_REAL;
		}
		else if("T".equals(tipo))
		{
			return QUEBRA_TECNICA;
		}
		// Unknown or null codes are labelled as exempt.
		return ISENTO;
	}
	
	/**
	 * Reverse of getLabelTipoQuebra. It matches on the translated labels, so it depends on the
	 * same locale bundle. Anything unmatched maps to "I".
	 */
	public static String getTipoLabelQuebra(String tipo)
	{
		if(QUEBRA_TRANSBORDO.equals(tipo))
		{
			return "B";
		}
		else if(QUEBRA_MASSA.equals(tipo))
		{
			return "M";
		}
		else if(QUEBRA_REAL.equals(tipo))
		{
			return "R";
		}
		else if(QUEBRA_TECNICA.equals(tipo))
		{
			return "T";
		}
		return "I";
	}
	
	private static JsonArray popularResponseFaturamentoQuebra(ResultSet rsContratos, SimpleDateFormat formatador, ResultSet rset1, JdbcWrapper jdbc, Boolean isInibirQuebrasZeradas) throws Exception
	{
		return popularResponseFaturamentoQuebra(rsContratos, formatador, rset1, jdbc, isInibirQuebrasZeradas, false, null);
	}
	
	private static JsonArray popularResponseFaturamentoQuebra(ResultSet rsContratos, SimpleDateFormat formatador, ResultSet rset1, JdbcWrapper jdbc, Boolean isInibirQuebrasZeradas, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception
	{
		JsonObject listTask = new JsonObject();
		JsonArray listTaskArray = new JsonArray();

		BigDecimal pesoEntTotal, pesoValorTotal, pesoSaidaTotal;
		pesoEntTotal = BigDecimalUtil.ZERO_VALUE;
		pesoValorTotal = BigDecimalUtil.ZERO_VALUE;
		pesoSaidaTotal = BigDecimalUtil.ZERO_VALUE;
		
		BigDecimal numContrato = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorQuebra = BigDecimalUtil.ZERO_VALUE;;
		String perCobri = "";
		
		numContrato = rsContratos.getBigDecimal("NUMCONTRATO");
		perCobri = rsContratos.getString("PERDESC");
		// The contract rate is kept to 4 decimals, and null counts as zero.
		valorQuebra = (null != rsContratos.getBigDecimal("QUEBRATEC"))
				?BigDecimalUtil.getRounded(rsContratos.getBigDecimal("QUEBRATEC"), 4):BigDecimalUtil.ZERO_VALUE;
		
		while (rset1.next())
		{
			BigDecimal pesoTotal = (rset1.getBigDecimal("PESOTOTAL") != null) ? 
									BigDecimalUtil.getRounded(rset1.getBigDecimal("PESOTOTAL"), 2):BigDecimalUtil.ZERO_VALUE;

			// Dates come from the contract, not from the detail row.
			listTask = popularJsonQuebras(rsContratos.getDate("DTTERMINO"), rsContratos.getDate("DATEREF"), formatador, rset1);
			
			listTask.addProperty("CARENCIA", rset1.getString("DIACARENC"));
			
			listTask.addProperty("TIPISENCAO", ("P".equalsIgnoreCase(rset1.getString("TIPISENCAO"))) ? I18nServerSideBundle.getString("msgPorPeriodo", ArmazensGeraisHelper.class) : "Por dias");
			
			listTask.addProperty("VALQUEBRA", valorQuebra);
			
			listTask.addProperty("COBRARPROP", (null != rset1.getString("COBPROQUE")) && ("S".equals(rset1.getString("COBPROQUE"))) ? "Sim" : I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class));
	
			
			// Each row overwrites the totals rather than adding to them, so only the last entry
			// row and the last exit row reach the output.
			if("E".equalsIgnoreCase(rset1.getString("ATUALEST")))
			{
				// Recupera o peso total e valorado de entrada. 
				pesoEntTotal = BigDecimalUtil.getRounded(pesoTotal, 2);
				// Weight times the percentage over 100. For example, 1000.00 with QUEBRATEC 0.5
				// gives 1000.00 * 0.5 / 100 = 5.00. Dividing by 100 always terminates, so no
				// MathContext is needed there.
				pesoValorTotal = BigDecimalUtil.getRounded( pesoTotal.multiply( valorQuebra, BigDecimalUtil.MATH_CTX).divide( BigDecimalUtil.CEM_VALUE), 2);
			}
			else
			{
				// Nas saidas, reutiliza o valor da quebra para o calculo.
				pesoSaidaTotal = BigDecimalUtil.getRounded( pesoTotal.multiply( valorQuebra, BigDecimalUtil.MATH_CTX).divide( BigDecimalUtil.CEM_VALUE), 2);
			}
		}
		
		// listTask is the object built for the last row of rset1. If rset1 is empty, it stays an
		// empty object and pesoValorTotal stays zero, so the check further down leaves it out.
		listTask.addProperty("PESOTOTAL", pesoEntTotal);
		listTask.addProperty("TOTALENTRADAS", pesoValorTotal);
		// (entry value - exit value) * VALQUEBRA / 100. A missing VALQUEBRA counts as zero.
		listTask.addProperty("TOTAL",  pesoValorTotal.subtract(pesoSaidaTotal, BigDecimalUtil.MATH_CTX).multiply(listTask.get("VALQUEBRA") != null ? listTask.get("VALQUEBRA").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE));
		listTask.addProperty("GRUPO",  rsContratos.getString("GRUPO"));
		
		Map<String, BigDecimal> mapIsencaoQuebraPorData = getMapIsencaoQuebraPorData(jdbc, numContrato, formatador);
		
		// The detail runs up to DTTERMINO when it is in the future, otherwise up to now. DTTERMINO
		// must not be null here.
		ResultSet rset = getResultDetalheQuebraTec(rsContratos.getDate("DATEREF"), ((rsContratos.getDate("DTTERMINO").compareTo(new Date()) > 0)?rsContratos.getDate("DTTERMINO"):new Date()), numContrato, jdbc);
		
		JsonArray listTaskArrays = new JsonArray();
		
		// Com o parametro mgearmazem.apur.quebra.ped.dev ativo, a quebra e sempre tratada como comum.
		
		boolean isQuebraComum = true;
		
		// When the parameter is off, the detail rows are scanned and any COBPROQUE = S marks the
		// break as not common.
		boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
		
		if(tipOperQuebra)
		{
			isQuebraComum = true;
		}
		else
		{		
			/* Qualquer linha com cobranca proporcional (COBPROQUE = S) faz a quebra deixar de ser comum. */	
			while(rset.next())
			{
				if("S".equals(rset.getString("COBPROQUE")))
				{
					isQuebraComum = false;
				}
			}	
			
			// Rewinds so the detail builder reads from the first row again. The scan above left
			// the cursor after the last row, so without this the detail would see no rows. The
			// result set must be scrollable.
			rset.beforeFirst();
		}
		
		listTaskArrays = popularResponseFaturamentoDetalheQuebraTecnica(rsContratos.getDate("DTTERMINO"), rsContratos.getDate("DATEREF"), new SimpleDateFormat("dd/MM/yyyy"), rset, perCobri, isQuebraComum, projetarQuebraTecnica, dataProjetada, mapIsencaoQuebraPorData);
	
		// An empty detail means there is no balance, so the value is zero.
		BigDecimal valorQuebraFinal = (listTaskArrays.getAsJsonArray().size() > 0) ? getSaldoUltimaQuebra(listTaskArrays):BigDecimalUtil.ZERO_VALUE;
	
		listTask.addProperty("VALORQUEBRA", valorQuebraFinal);
		
		BigDecimal saldoQuebra = (listTaskArrays.getAsJsonArray().size() > 0) ? getSaldoUltimaQuebra(listTaskArrays):BigDecimalUtil.ZERO_VALUE;
		
		listTask.addProperty("VALORQUEBRAAPUR", getTruncarValores(saldoQuebra, 0));
		
		// The contract is listed only when the entry value is positive. When zero breaks are
		// inhibited, its final value rounded to 2 places must also be non-zero.
		if(pesoValorTotal.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 && ((!isInibirQuebrasZeradas) || (BigDecimalUtil.getRounded(valorQuebraFinal, 2).compareTo(BigDecimalUtil.ZERO_VALUE) != 0)))
		{
			listTaskArray.add(listTask);
		}
		
		return listTaskArray;
		
	}
	
	/**
	 * Integer division drops partial days. For example, 36 hours gives 1. If data4 is before data3
	 * the result is negative.
	 */
	private static int diferencaDatasEmDias(Calendar data3, Calendar data4)
	{
		long diff = data4.getTimeInMillis() - data3.getTimeInMillis();
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return (int) diffDays;
	}
	
	private static JsonArray popularResponseFaturamentoDetalheQuebraTecnica( Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1, String perQuebra, boolean isQuebraComun) throws Exception
	{
		return popularResponseFaturamentoDetalheQuebraTecnica(dataFim, dataInicio, formatador, rset1, perQuebra, isQuebraComun, false, null, null);
	}
}
