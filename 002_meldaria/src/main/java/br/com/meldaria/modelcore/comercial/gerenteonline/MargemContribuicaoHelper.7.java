package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.math.BigDecimal;

/**
 * Classe com métodos para com SQLs reutilizáveis para cálculos de lucro, margem de contribuição e custo gerencial.
 *
 */
public class MargemContribuicaoHelper {
	
	private String indItens;
	private String cusVarVend;
	private String cusVarParc;
	private String cusVarReg;
	private String cusVarTit;
	private String icms;
	private String substRecuperar;
	private String custo;
	private String custoSubSelect;
	private String multaCusFix;
	
	private boolean paramSemTGFDIN;
	private boolean paramExtraGastVar;
	private boolean paramUsaComissaoMultipla;
	private boolean paramAtivarCALGAVARCENPORGOL;
	private String strMontadaFuncaoGastoVariavel;
	
	private BigDecimal paramTemComissao;
	private BigDecimal paramComissao;
	private BigDecimal paramPercComissao;
	private BigDecimal paramFatPersonalizado;
	
	private DynamicVO notaParaCalculoComissaoVO;
	
	
	/**
	 * Returns an SQL expression, not a number. Tax rates are summed and divided by 100.0000, so
	 * rates adding up to 9.25 on a net item base of 1000 give 92.5. It expects
	 * paramFatPersonalizado to be set, and indItens to be the column suffix that follows
	 * VCA.INDITENS.
	 */
	public String buildImpostos(boolean valorLiquido) throws Exception {
		String impLiquido = null;
		String impBruto = null;
		String impostos = null;
		// Dialeto 0: impostos obtidos por subselect em TGFDIN
		boolean oracle    = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;

		
		// [---------- FÓRMULA DO LUCRO LÍQUIDO ---------------------------------------]
		impLiquido = "( (ITE.VLRTOT - ITE.VLRDESC - "
		           + (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END" : "nullValue(ITE.VLRREPRED,0)")
			       + ") * VCA.INDITENS%s * "
	           + "(%s + "		// PIS
	           + "%s + "		// CSL
	           + "%s + "		// COFINS
	           + "%s + "		// IRPJ
	           + "%s + "		// CPP
	           + "%s))";		// Percentual de partilha ICMS do Simples Nacional
		// This term is added in both branches, so the Simples partilha share is always part of the
		// net-profit rates.
		String percFixoPartSimples = "CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(${user.name}.SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA), 0 ) ELSE 0 END";

		// When TGFDIN is not used, rates come only from the CGM flags and the value-based tax term
		// is zero.
		if (paramSemTGFDIN) {
			// The arguments follow the placeholder order: indItens, then PIS, CSL, COFINS, IRPJ,
			// CPP and the partilha share.
			impLiquido = String.format(impLiquido, indItens, 
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END",
				"CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", 
				"CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END",
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END",		
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END",
				percFixoPartSimples);
			impostos = "0";
		} else {
			// On dialect 0 a rate counts only when TGFDIN has no row for that item and tax code.
			// On other dialects it counts when the TDIN column is zero or less, so the outer query
			// must provide the TDIN alias. A tax recorded in TGFDIN is then taken by value in
			// percVlrImposto, not by rate.
			String percSubPis = oracle ? "CASE WHEN NVL(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCPIS, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.PIS), 0) <= 0 THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
			String percSubCsl = oracle ? "CASE WHEN NVL(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCSL, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND nullValue((TDIN.CSL), 0) <= 0 THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
			String percSubCofins = oracle ? "CASE WHEN NVL(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCOFINS, 0) ELSE 0 END" 
			        : "CASE WHEN nullValue(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND nullValue((TDIN.COFINS), 0) <= 0 THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
			String percSubIrpj = oracle ? "CASE WHEN NVL(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCIRPJ, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.IRPJ), 0) <= 0 THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
			String percSubCpp = oracle ? "CASE WHEN NVL(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCPP, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.CPP), 0) <= 0 THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";
			
			// For code 1 the DIFAL and FCP values are summed instead of DIN.VALOR. The other
			// listed codes use VALOR, and an item with no rows yields 0.
			String percVlrImposto = oracle ? "(nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) "
			        : "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)";
			
			// Under Simples partilha the plain CGM rates apply and the TGFDIN value term below
			// becomes 0. Each tax therefore appears in only one of the two terms.
			impLiquido = String.format(impLiquido, indItens, 
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END", percSubPis),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
			                  "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", percSubCsl),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END", percSubCofins),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END", percSubIrpj),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END", percSubCpp),
			                  percFixoPartSimples);
			
			impostos = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 0, percVlrImposto);
		}

		
		
		// [---------- FÓRMULA DO LUCRO BRUTO -----------------------------------------]
		impBruto =   String.format(
				  "(%s * VCA.INDITENS%s * "
				+ "(nullValue(CGM.PERCCUSVAR,0) + "
				+ "nullValue(CGM.PERCMARGEM,0) + "
				+ "nullValue(%s,0) + "		// Custo variável vendedor
				+ "nullValue(%s,0) + "		// Custo variável parceiro
				+ "nullValue(%s,0) + "		// Custo variável região
				+ "nullValue(%s,0)))"		// Custo variável título
				, getTOT_ITE_BRUTO()
				, indItens
				, cusVarVend
				, cusVarParc
				, cusVarReg
				, cusVarTit
			);
		
		// This part uses its own item total and CGM.PERCCVARSEMST, apart from PERCCUSVAR.
		String impBrutoSemST = String.format("(%s * VCA.INDITENS%s * nullValue(CGM.PERCCVARSEMST,0))", getTOT_ITE_BRUTO_SEM_ST(), indItens);
		
		
		// compareTo is used because BigDecimal.equals also compares scale, so 1.00 would not match
		// ONE. With mode 1 and valorLiquido, ST and IPI are not added. With mode 2 only the gross
		// variable-cost part is kept.
		if((paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) && valorLiquido) {
			impostos = String.format("( ((%s + %s + %s) / 100.0000) + %s )", impLiquido, impBruto, impBrutoSemST, impostos);
		} else if((paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) && valorLiquido) {
			impostos = String.format("( (%s) / 100.0000 )", impBruto);
		} else {
			// By default ST and IPI are added at full value along with the rate-based terms.
			impostos = String.format("( ((%s + %s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s )",
				impLiquido,
				impBruto,
				impBrutoSemST,
				impostos);
		}
		
		
		return impostos;
	} // buildImpostos()
	
	/**
	 * Prorates header expenses by item total over VCA.VLRITENS. Freight 50 on items worth 1000
	 * gives 10 to an item of 200.
	 */
	public String buildOutrosGastos() throws Exception {
		
		StringBuffer outrosGastosBuff = new StringBuffer();
	
		if(paramExtraGastVar) {
			// A zero VLRITENS makes the whole share 0.
			outrosGastosBuff.append("(").append(getTOT_ITE_BRUTO()).append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
			outrosGastosBuff.append("ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
			outrosGastosBuff.append(" VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
			outrosGastosBuff.append(" / VCA.VLRITENS END ) ");
		} else {
			// Here a zero VLRITENS is replaced by 1 instead. Packaging ICMS counts only when
			// TIPIPIEMB is 'I'.
			outrosGastosBuff.append("((").append(getTOT_ITE_BRUTO()).append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + "
					+ (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "CASE WHEN TGFCAB.VLRICMSEMB = 0 THEN 0 ELSE ${user.name}.SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMSEMB,6) END" : "TGFCAB.VLRICMSEMB") + " ELSE 0 END + ");
			outrosGastosBuff.append("VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END)"); 
			outrosGastosBuff.append("/ CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) + ");
			// Freight ICMS is subtracted only for TIPFRETE 'N' with CIF_FOB 'C' or 'R'. It is
			// scaled by VLRNOTA over the note value net of interest, discount and destaque, and a
			// zero denominator gives a factor of 1.
			outrosGastosBuff.append(" (").append(getTOT_ITE_BRUTO()).append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE =  'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
			outrosGastosBuff.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
			outrosGastosBuff.append(" * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) ) ");
		}
		return outrosGastosBuff.toString();

	} // buildOutrosGastos()
	
	/**
	 * Returns the item gross total times a commission percent over 100, or "0". intValue
	 * truncates, so a paramTemComissao of 0.5 counts as no commission.
	 */
	public String buildComissao() throws Exception {
		
		StringBuffer comissaoBuff = new StringBuffer();
		
		// [---------- BUILD DA COMISSÃO ----------------------------------------------]
		if(paramTemComissao.intValue() > 0) {
			comissaoBuff.append("((")
			.append("((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI) ")
			.append(" * VCA.INDITENS)")
			.append(" * ");
			
			// The "((" opened above closes with ") / 100)" below, so each case must append exactly
			// one balanced term.
			switch(paramComissao.intValue()) {
				
			
				// COMISSÃO CONFORME PARÂMETRO DE SISTEMA
				case 0:
					// The percent is written as a double literal, so 2.5 gives "(2.5)".
					comissaoBuff.append("(").append(paramPercComissao.doubleValue()).append(")");
					break;
					
				// COMISSÃO CONFORME NOTA
				case 1:
					// Conforme múltiplas comissões
					if (paramUsaComissaoMultipla) {
						comissaoBuff.append("(nullValue(CCM.PERCCOM,0))");
					}
					 else {
						// Conforme parâmetro do sistema
						if(((Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item"))) {
							// ABS keeps negative stored rates counting as a cost.
							comissaoBuff.append("(nullValue(ABS(ITE.PERCCOM),0) + nullValue(ABS(ITE.PERCCOMGER),0))");
						} 
						 else {
							 BigDecimal percCom = null;
	
							 // A percentage taken from notaParaCalculoComissaoVO is written as a
							 // literal. Without one, the header fields are read per row.
							 if(notaParaCalculoComissaoVO != null && percCom == null) {
								 percCom = calculaComissao(notaParaCalculoComissaoVO);
							 }
							 
							 if(percCom != null){
								 comissaoBuff.append(percCom.abs());
							 }
							 else {
								 // Conforme campos do cabeçalho na nota
								 comissaoBuff.append("(nullValue(ABS(TGFCAB.COMISSAO),0) + nullValue(ABS(TGFCAB.COMGER),0))");
							 }
						}
					}
					break;
				case 2:
					comissaoBuff.append("(nullValue(TGFVEN.COMVENDA,0))");
					break;
				case 3:
					comissaoBuff.append("(nullValue(TGFPRO.COMVEND,0) + nullValue(TGFPRO.COMGER,0))");
					break;
				case 4:
					comissaoBuff.append("(nullValue(TGFTPV.COMISSAO,0))");
					break;
				default:
					// Any other GOL-COMISSAO value stops the build with an error.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05644", new Exception("Valor desconhecido para o parâmetro 'GOL-COMISSAO': " + paramComissao.intValue()));
			}
			comissaoBuff.append(") / 100)");
		} else {
			comissaoBuff.append("0");
		}		
		
		return comissaoBuff.toString();
		
	} // buildComissao()

	public String buildMargem() throws Exception {
		return buildMargem(false);
	}

	/**
	 * usarSubselect picks custoSubSelect over custo, and the chosen one must be set.
	 */
	public String buildMargem(boolean usarSubselect) throws Exception {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String margem = "";

		// In this mode the variable cost is strMontadaFuncaoGastoVariavel alone. Taxes, other
		// expenses and commission are not built.
		if (paramAtivarCALGAVARCENPORGOL) {
			String venda = getTOT_ITE();

			// The sales base drops ST and IPI in mode 1, or the TGFDIN sum in mode 2.
			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			} else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}

			String custoVariavel = strMontadaFuncaoGastoVariavel.toString();

			// Bonification items give zero revenue but still subtract cost.
			margem = processImpostoRetidoNota(
					String.format(" ((%s * %s) - (%s) - %s) * TGFTOP.GOLDEV ", venda, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END",
							custoVariavel, campoCusto));
		} else {
			// Campo de margem conforme fórmula GOLD
			margem = processImpostoRetidoNota(
				String.format(" ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV "
				, getTOT_ITE()
				, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"
				, buildImpostos()
				, icms
				, substRecuperar
				, buildOutrosGastos()
				, buildComissao()
				, campoCusto));
		}
		return buildFieldComCompras(margem, "MARGEMCONTRIB");
	}
	
	
	public String buildLucro() throws Exception {
		return buildLucro(false);
	}
	
	public String buildLucro(boolean usarSubselect) throws Exception {
		
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String lucro = "";
		
		if (paramAtivarCALGAVARCENPORGOL) {
			String venda = getTOT_ITE();
			
			if(paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			} else if(paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(),"${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}
			
			String custoVariavel = strMontadaFuncaoGastoVariavel.toString();
			
			// Profit also subtracts the fixed-cost share, item total times multaCusFix, the same
			// term as buildCustoFixo.
			lucro = processImpostoRetidoNota(
					String.format("((%s * %s) - (%s + %s) - (%s * %s)) * TGFTOP.GOLDEV "
					, venda
					, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END" //bonificacoes
					, custoVariavel
					, campoCusto //custo
					, getTOT_ITE()
			 		, multaCusFix));
		} else {
			// Campo de lucro conforme fórmula GOLD
			lucro = processImpostoRetidoNota(
				String.format("((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV "
				, getTOT_ITE()	 
				, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END" //bonificacoes
				, buildImpostos()
				, icms
				, substRecuperar
				, buildOutrosGastos()
				, campoCusto //custo
				, buildComissao()
				, getTOT_ITE()
				, multaCusFix));
		}
		
		return buildFieldComCompras(lucro, "LUCRO");
		
	} // buildLucro()
	
	public String buildCustoGerencial() {
		return buildCustoGerencial(false);
	}
	
	public String buildCustoGerencial(boolean usarSubselect) {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String custoGerencial = String.format(" %s * TGFTOP.GOLDEV ", processImpostoRetidoNota(campoCusto));
		return buildFieldComCompras(custoGerencial, "CUSTOGERENCIAL");
	}
	
	
	public String buildCustoVariavel() throws Exception {
		
		String custoVariavel = "";
		
		if (paramAtivarCALGAVARCENPORGOL) {
			custoVariavel = String.format("%s * TGFTOP.GOLDEV", strMontadaFuncaoGastoVariavel);
		} else {
			
			custoVariavel = processImpostoRetidoNota(
					String.format(" (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV "
					, buildImpostos(true)
					, icms
					, substRecuperar
					, buildOutrosGastos()
					, buildComissao()));
		}
		
		// Mode 2 overwrites the result from either branch and drops icms and substRecuperar.
		if(paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
			custoVariavel = processImpostoRetidoNota(
					String.format(" (%s + %s + %s) * TGFTOP.GOLDEV "
					, buildImpostos(true)
					, buildOutrosGastos()
					, buildComissao()));
		}
		
		return buildFieldComCompras(custoVariavel, "CUSTOVARIAVEL");
		
	} // buildCustoVariavel()
	
	public String buildCustoFixo() throws Exception {
		
		// Unlike margin, bonification here zeroes the fixed cost itself.
		String custoFixo = processImpostoRetidoNota(
			String.format(" %s * %s * %s * TGFTOP.GOLDEV "
			, getTOT_ITE()	 
			, multaCusFix
			, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END")); //bonificacoes
		
		
		return buildFieldComCompras(custoFixo, "PARTCUSTOFIXO");
		
	} // buildCustoFixo()

}
