package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ComercialUtils {
	public static class ValidacaoLigacaoHelper {
		private DynamicVO cabVO;
		private String paramTopsUsaTroca;
		private EntityFacade dwfFacade;

		public ValidacaoLigacaoHelper(BigDecimal nuNota) throws Exception {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			if (nuNota == null) {
				throw new IllegalArgumentException("Erro interno: Cabecalho não pode ser nulo.");
			}
			
			// The header is read once here, and later checks use this snapshot of the note.
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			// An empty parameter turns off every exchange/bonus check in this helper.
			paramTopsUsaTroca = StringUtils.trim(StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("tops.usa.troca")));
		}
		
		public void validarRemessa(BigDecimal nuNotaOrig, BigDecimal qtdAtendida) throws Exception {
			BigDecimal numRem = BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("NUREM"));
			
			// A null NUREM counts as zero, so only a note already tied to a remessa is blocked.
			if (numRem.intValue() != 0) {
				throw new Exception("Ligações de nota associada por Remessa, não podem ser alteradas.");
			}
			
			DynamicVO cabOrigemnVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaOrig});
			BigDecimal numRemOrig = cabOrigemnVO.asBigDecimalOrZero("NUREM");

			if (numRemOrig.intValue() != 0) {
				// An origin that already points to a remessa passes only when that remessa is this
				// note, and then the served quantity must be exactly zero. An origin with no
				// remessa needs a positive quantity, and a null quantity counts as zero and is
				// rejected.
				if (numRemOrig.intValue() != cabVO.asInt("NUNOTA")) {
					throw new Exception(String.format("Nota de origem %s já está associada a nota de remessa %s.", nuNotaOrig, numRemOrig));
				} else if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() != 0) {
					throw new Exception("Quantidade atendida deve ser zero");
				}
			} else if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() <= 0) {
				throw new Exception("Quantidade atendida deve ser maior do que 0 (Zero)");
			}
		}
		
		public void validarModificacaoTroca() throws Exception {
			// Blocks only when the exchange parameter is set, the note is confirmed ("L") and it
			// is linked to an exchange/bonus order.
			if (!"".equals(paramTopsUsaTroca) && "L".equals(cabVO.asString("STATUSNOTA")) && temLigacaoDeTrocaBonificacao()) {
				throw new Exception("Alteração proibida. Nota já está confirmada e ligada a outro pedido de troca/venda.");
			}
		}
		
		public void validarLigacaoNota() throws Exception {
			String statusNota = StringUtils.getNullAsEmpty(cabVO.asString("STATUSNOTA"));
			String tipMov = StringUtils.getNullAsEmpty(cabVO.asString("TIPMOV"));
			boolean ehDevolucao = "D-E".indexOf(tipMov) > -1;
			boolean ehNFEAprovada = ComercialUtils.ehNFEAprovada(cabVO);
			boolean ehNFSEAprovada = ComercialUtils.ehNFSEAprovada(cabVO);
			boolean ehNaoNFEConfirmada = !ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO) && "L".equals(statusNota);
			
			// Blocks only returns: an approved NF-e/NFS-e, or a confirmed note that is neither of
			// them.
			if (ehDevolucao && (ehNFEAprovada || ehNFSEAprovada || ehNaoNFEConfirmada)) {
				throw new Exception("Impossível alterar as ligações de nota de devolução aprovada/confirmada.");
			}
		}
		
		public boolean temLigacaoDeTrocaBonificacao() throws Exception {
			boolean temLigacao = false;
			
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			String statusNota = cabVO.asString("STATUSNOTA");
			
			if (!"".equals(paramTopsUsaTroca) && "L".equals(statusNota)){
				// Finds header-level links (sequence 0 on both sides) in which this note is either
				// the destination or the origin, leaving out rows that link a note to itself.
				StringBuffer where = new StringBuffer();
				where.append(" (this.NUNOTA = ? OR this.NUNOTAORIG = ?)");
				where.append(" AND this.NUNOTA <> this.NUNOTAORIG");
				where.append(" AND this.SEQUENCIA = 0");
				where.append(" AND this.SEQUENCIAORIG = 0");
				
				FinderWrapper find = new FinderWrapper("CompraVendavariosPedido", null/* fields*/, where.toString(), new Object[]{nuNota, nuNota});
				Collection<DynamicVO> pedidos = dwfFacade.findByDynamicFinderAsVO(find);
				
				if (!pedidos.isEmpty()) {
					DynamicVO pedido = pedidos.iterator().next();
					// Only the first link found is checked. The TOP tested is the one of the
					// link's NUNOTA, whether this note is that side or the origin side.
					if (ehTopDeTrocaBonificacao(pedido.asBigDecimal("NUNOTA")) && (pedido.asBigDecimal("NUNOTA").compareTo(nuNota) == 0 || pedido.asBigDecimal("NUNOTAORIG").compareTo(nuNota) == 0)) {				
						temLigacao = true;					
					}
				}
			}
			
			return temLigacao;
		}
		
		public boolean ehTopDeTrocaBonificacao(BigDecimal nuNota) throws Exception {
			boolean ehTopTroca = false;
			
			// A null or zero note number returns false without touching the database.
			if(!"".equals(paramTopsUsaTroca) && nuNota != null && nuNota.intValue() != 0) {
				DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				
				if (cabVO != null) {
					if (getTopsUsaTroca().contains(cabVO.asBigDecimal("CODTIPOPER"))) {
						ehTopTroca = true;
					}
				}
			}
			
			return ehTopTroca;
			
		}
		
		public List<BigDecimal> getTopsUsaTroca() throws Exception {
			List<BigDecimal> tops = new ArrayList<BigDecimal>();
			
			// Parses the parameter as a comma-separated list of TOP codes. Tokens that are not
			// numeric are skipped, so "10,abc,20" yields 10 and 20.
			Scanner scan = new Scanner(paramTopsUsaTroca.trim());
			scan.useDelimiter(",");
			
			while (scan.hasNext()) {
				try {
					tops.add(scan.nextBigDecimal());
				} catch (InputMismatchException e) {
					/* Ignora o valor que não é numérico e segue para o próximo */
					scan.next();
				}
			}
			
			// Checks each code against its latest TOP version (highest DHALTER) and drops codes
			// whose TIPMOV is not P, V or E. Codes with no TipoOperacao row stay in the list.
			if (!tops.isEmpty()) {
				
				StringBuffer where = new StringBuffer();
				where.append(" this.CODTIPOPER inCollection[0]");
				where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)");

				FinderWrapper find = new FinderWrapper("TipoOperacao", null/* fields*/, where.toString(), new Object[]{tops});
				
				Collection<DynamicVO> topsVO = dwfFacade.findByDynamicFinderAsVO(find);
				
				for (DynamicVO vo : topsVO) {
					String tipMov = StringUtils.getNullAsEmpty(vo.asString("TIPMOV"));
					if ("P-V-E".indexOf(tipMov) == -1) {
						tops.remove(vo.asBigDecimal("CODTIPOPER"));  
					}
					
				}	
				
				return tops;
			}
			
			return tops;
		}

	 	
	}	/* ValidacaoLigacaoHelper */
	
	
	/**
	 * Indica se o Valor Líquido do item deve ser usado na NFe/NFCe.
	 * @param codModDoc Código do Modelo de documento.
	 * @param vlrLiqItemNfeEmp VLRLIQITEMNFE da empresa.
	 * @param vlrLiqItemNfceEmp VLRLIQITEMNFCE da empresa.
	 * @param vlrLiqItemNfeCab VLRLIQITEMNFE do cabeçalho.
	 * @return true caso deva ser usado o Valor Líquido, false caso contrário.
	 */
	public static boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfceEmp, String vlrLiqItemNfeCab) {
		// The header flag applies to both model 55 (NF-e) and 65 (NFC-e). The company flag used
		// depends on the model, and any other model gives false.
		boolean valorLiquidoItemNfe = codModDoc == 55 && ("S".equals(vlrLiqItemNfeCab) || "S".equals(vlrLiqItemNfeEmp));
		boolean valorLiquidoItemNfce = codModDoc == 65 && ("S".equals(vlrLiqItemNfeCab) || "S".equals(vlrLiqItemNfceEmp));

		return (valorLiquidoItemNfe || valorLiquidoItemNfce) ? true : false;
	}
	
	/**
	 * Retorna a Versão NFe por Empresa.
	 * @param codModDoc Código do Modelo de documento.
	 * @param versao Parâmetro que indica a versão da NF-e em uso pelo sistema.
	 * @return Código da versão.
	 * @throws Exception Caso a vesão não seja suportada.
	 */
	public static int getVersaoNFeEmpresa(int codModDoc, int versao) throws Exception {
		// Only 401, 502, 503 and 600 are accepted. Model 65 needs at least 502, and 502 on model
		// 55 is reported as 401, so (55, 502) gives 401 while (65, 502) stays 502.
		if (versao != 401 && versao != 502 && versao != 503 && versao != 600) {
			throw new Exception("Versão NFe '" + versao + "' não suportada no Meldaria-W. Versões suportadas 401, 502, 503 e 600.");
		} else if (versao == 401 && codModDoc == 65) {
			throw new Exception("Versão NFe '" + versao + "' não suporta Modelo de Documento 65 (NFCe). Para utilizar esse Modelo de Documento deve ser configurado nas Preferências da Empresa a Versão NFe 502, 503 ou 600.");
		} else if (versao == 502 && codModDoc == 55) {
			versao = 401;
		}
		
		return versao;
	}
	
	/**
	 * Retorna a Versão da NFe por Empresa.
	 * @param codModDoc Código do Modelo de documento.
	 * @param versao Parâmetro que indica a versão da NF-e em uso pelo sistema.
	 * @return Código da versão.
	 * @throws Exception Caso a vesão não seja suportada.
	 */
	public static String getVersaoNFe(int codModDoc, int versao) throws Exception {
		int versaoNFe = getVersaoNFeEmpresa(codModDoc, versao);
		String result = "2.00";

		// Maps the adjusted version to a layout string: 401 gives "2.00", 502 and 503 give "3.10",
		// 600 gives "4.00". For example (55, 502) becomes 401 and so "2.00".
		if (versaoNFe >= 600) {
			result = "4.00";
		} else if (versaoNFe >= 502) {
			result = "3.10";
		}

		return result;
	}
	
	/**
	 * Retorna a Versão do CTe.
	 * @param codModDoc Código do Modelo de documento.
	 * @return Código da versão.
	 */
	public static String getVersaoCTe(int codModDoc) throws Exception {
		// The same version is returned for every model.
		return "2.00";
	}
	
	/**
	 * Retorna o Tipo de Documento a partir do código do Modelo de Documento.
	 * @param codModDoc Código do Modelo de documento.
	 * @return Tipo de Documento.
	 * @throws Exception Caso o Modelo de Documento não seja suportada.
	 */
	public static String getTipoDocumento(int codModDoc) throws Exception {
		if (codModDoc == 65) {
			return "nfce";
		} else if (codModDoc == 55) {
			return "nfe";
		} else if (codModDoc == 57) {
			return "cte";
		} else {
			throw new Exception("Tipo de Documento '" + codModDoc + "' não suportado.");
		}
	}
	
	public static BigDecimal getSaldoProduto(Map<String, Object> config, JdbcWrapper jdbc) throws Exception {
		// A null or empty VALEST skips the query, and the method returns zero.
		String valest = StringUtils.getEmptyAsNull((String) config.get("VALEST"));
		
		if (valest != null) {
			NativeSql nativeSql = null;
			ResultSet rs = null;

			try {
				String controle = (String) config.get("CONTROLE");
				
				// A missing CONTROLE is bound as an empty string when control filtering is on.
				controle = (controle == null) ? "" : controle;  /* Controle padrão */
				
				Boolean validaEstLocal = (Boolean) config.get("VALIDAESTLOCAL");
				Boolean validaEstControle = (Boolean) config.get("VALIDAESTCONTROLE");
				
				//Query
				StringBuffer sql = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				
				// Each branch must add its parameters in the same order as its placeholders. The
				// optional CONTROLE and CODLOCAL values are appended last, matching where their
				// conditions sit in the SQL.
				if ("A|E".indexOf(valest) > -1) { /* Estoque da empresa */
					sql.append(" SELECT");
					sql.append("    SUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD  = ? ");
					if (validaEstControle) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				} else if ("S".equals(valest)) { /* Estoque das empresas com o mesmo EMPSOMA */
					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append("\tTGFEST EST,");
					sql.append("\tTGFEMP EMP,");
					sql.append("\tTGFEMP EMP2");
					sql.append(" WHERE");
					sql.append("\tEMP.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ? AND");
					if (validaEstControle) {
						// Every condition line here ends in AND except the last join, so the
						// optional CONTROLE filter has to stay before the EMPSOMA join lines.
						sql.append("\tEST.CONTROLE = ? AND");
					}
					// Adds up stock of every company that shares EMPSOMA with the given company,
					// including that company itself.
					sql.append("\tEMP.EMPSOMA = EMP2.EMPSOMA AND");
					sql.append("\tEST.CODEMP = EMP2.CODEMP");
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				} else if ("L".equals(valest)) { /* Estoque da empresa, opcionalmente por local */
					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ?  ");
					if (validaEstControle) {
						sql.append(" \tAND EST.CONTROLE = ?");
					}
					if (validaEstLocal) {
						sql.append(" \tAND EST.CODLOCAL = ?");	
					}
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					if (validaEstLocal) {
						params.add(config.get("CODLOCAL"));
					}
					
				} else { /* Estoque de todas as empresas */
					sql.append(" SELECT ");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM ");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE ");
					sql.append(" \tEST.CODPROD = ? ");

					if (validaEstControle) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				}

				nativeSql = new NativeSql(jdbc);
				nativeSql.cleanParameters();
				nativeSql.addParameter(params);
				
				rs = nativeSql.executeQuery(sql.toString());
				// SUM over no matching rows gives null, and that case falls through to the zero
				// result.
				if (rs.next()) {
					BigDecimal saldo = rs.getBigDecimal(1);
					if (saldo != null) {
						return saldo;
					}
				}
			} finally {
				// Runs whether or not the query succeeds or the method returns early with a
				// balance.
				NativeSql.releaseResources(nativeSql);
				if (rs != null) {
					rs.close();
				}
			}
		}
		
		return BigDecimal.ZERO;
	}
	
	public static String getSqlNfeCompleto() throws Exception {
		String ambiente;
		
		// With this parameter on, homologation notes (TPAMBNFE 2) are accepted as well as
		// production ones.
		if (MGECoreParameter.getParameterAsBoolean("liv.certificacao.paf")) {
			ambiente = getSqlNfeAmbienteProducaoHomologacao();
		} else {
			ambiente = getSqlNfeAmbienteProducao();
		}
		
		// Returns a fragment that starts with AND, to be appended to an existing WHERE that has
		// aliases CAB, GEMP and TPO. Notes that are not NF-e output always pass. NF-e output
		// passes only in an accepted environment and when approved, or not denied and emitted in
		// contingency or DPEC.
		return String.format(
			"AND (" +
				"NOT %s " + 																		/* EHNFESAIDA */
				"OR (" +			
					"%s " +																			/* AMBIENTE PROD */
					"AND (%s OR (NOT %s AND (%s OR %s)))" +										/* APROVADA / OUTROS CASOS */
					")" + 																			/* CLOSE AMBIENTE */
			")",
			getSqlEhNFESaida(),
			ambiente,
			getSqlNfeAprovada(),
			getSqlNfeDenegada(),
			getSqlNfeDanfeSegurancaContingFSDAContingNFCE(),
			getSqlNfeEnviadaDPEC()
		);
	}

	/* ~~~~~~~~ NFE ~~~~~~~~ */
	public static String getSqlNfeAmbienteProducaoHomologacao() throws Exception {
		return String.format("(%s OR %s)", getSqlNfeAmbienteProducao(), getSql_Nfe_AmbienteHomologacao());	
	}
	
	public static String getSqlNfeAmbienteProducao() throws Exception {
		// A null TPAMBNFE is treated as production.
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1)";
	}

	public static String getSql_Nfe_AmbienteHomologacao() throws Exception {
		return "(CAB.TPAMBNFE IS NOT NULL AND CAB.TPAMBNFE = 2)";
	}
	
	/**
	 * Verifica se a nota é um documento de saída da Nota Fiscal Eletrônica.
	 */
	public static String getSqlEhNFESaida() throws Exception {
		return 
		(
			/* Empresa é emissora de NFE */	
			"(GEMP.NFE IS NOT NULL AND GEMP.NFE IN ('1','2') AND ( " + 
			"(TPO.NFE IS NOT NULL AND TPO.NFE IN ('N','C','A','D'))" + 
			" OR " + 
			/* Cabecalho = Denegada */
			"(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')" +
			" ) )"
		);
	}
	
	/**
	 * Verifica se a nota está aprovada.
	 */
	public static String getSqlNfeAprovada() throws Exception {
		return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'A')";
	}
	
	/**
	 * Verifica se a nota está denegada.
	 */
	public static String getSqlNfeDenegada() throws Exception {
		return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')";
	}
	
	/**
	 * Verifica é uma nota NFCE, danfe de segurança ou contingência FSDA.
	 */
	public static String getSqlNfeDanfeSegurancaContingFSDAContingNFCE() throws Exception {
		return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE IN (2,5,9))";
	}
	
	/**
	 * Verifica se a nota foi enviada para ser autorizada no DPEC.
	 */
	public static String getSqlNfeEnviadaDPEC() throws Exception {
		return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE = 4 AND CAB.STATUSNFE = 'S')";
	}
	
	
	/* ~~~~~~~~~~~~~~~~~~~~~~ CTE ~~~~~~~~~~~~~~~~~~~~~~~~~ */
	private static String getSqlEhCteSaida() {
		// nullValue defaults make missing values fall outside every tested set, so nulls never
		// match.
		return
		(
			"(/* EH CTE */ nullValue(GEMP.TPAMBCTE,'0') IN ('1','2') AND " +
			"( " +
				"(nullValue(TPO.CTE,'M') = 'N') OR " +
				"      (nullValue(CAB.STATUSCTE,' ') = 'D') " +
			") )"
		);
	}
	
	/**
	 * Verifica se o CT-e foi emitido através de integração externa.
	 */
	private static String getSqlEhCteIntegracao() {
		return "(TPO.CODMODDOC = 57 AND CAB.NUMPROTOC IS NOT NULL AND CAB.CHAVENFE IS NOT NULL)";
	}
	
	/**
	 * Verifica se o ambiente do CT-e é produção.
	 */
	private static String getSqlCteAmbienteProducao() {
		return "(nullValue(CAB.TPAMBCTE,'0') = '1')";
	}
	
	/**
	 * Verifica se o CT-e está pendente.
	 */
	private static String getSqlCtePendente() {
		return "(nullValue(CAB.STATUSCTE,' ') IN ('I','E'))";
	}
	
	/**
	 * Verifica se o CT-e foi autorizado.
	 */
	private static String getSqlCteAprovada() {
		return "(nullValue(CAB.STATUSCTE,' ') = 'A')";
	}
	
	/**
	 * Verifica se o CT-e foi denegado.
	 */
	private static String getSqlCteDenegada() {
		return "(nullValue(CAB.STATUSCTE,' ') = 'D')";
	}
	
	/**
	 * Verifica se o CT-e foi emitido em contingência FSDA (Formulário de segurança para impressão de DACTE).
	 */
	private static String getSqlCteContingFSDA() {
		return "(nullValue(CAB.TPEMISCTE,0) = 5)";
	}
	
	/**
	 * Verifica se o CT-e foi emitido através de EPEC.
	 */
	private static String getSqlCteEnviadaEPEC() {
		return "(nullValue(CAB.TPEMISCTE,0) = 4 AND nullValue(CAB.STATUSCTE,' ') = 'S')";
	}
	
	/**
	 * A CT-e from external integration passes even when it fails the environment and status
	 * checks. Same aliases and leading AND as the NF-e filter.
	 */
	public static String getSqlCteCompleto() {
		return
			String.format(
				"AND (" + 					
					"NOT %s " + 																					/* EHCTESAIDA */
					"OR (" +
						"%s " +																					/* AMBIENTE PROD */
						"AND (%s OR (NOT %s AND (%s OR %s)))" +												/* APROVADA / OUTROS CASOS */
					") " + 																						/* CLOSE AMBIENTE */
					"OR %s" +						 															/* EHINTEGRACAO */
				")",
				getSqlEhCteSaida(),
				getSqlCteAmbienteProducao(),								
				getSqlCteAprovada(),								
				getSqlCteDenegada(),								
				getSqlCteContingFSDA(),
				getSqlCteEnviadaEPEC(),
				getSqlEhCteIntegracao()
			);
	}	
	
	public static boolean ehVersaoNFe3(int codModDoc, int versao) throws Exception {
		// Uses the adjusted version, so (55, 502) returns false because it is first reduced to
		// 401, while (65, 502) returns true.
		if (getVersaoNFeEmpresa(codModDoc, versao) >= 502) {
			return true;
		}
		return false;
	}
	
	public static boolean ehTipoImpKitPersonalizado(String tipo) {
		// A null or empty type counts as personalized, the same as "P".
		if (StringUtils.getEmptyAsNull(tipo) == null || "P".equals(tipo)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The alias fills every %s. The kit filter hides items with USOPROD 'D', and the component
	 * filter hides items that are the origin of a TGFVAR link within the same note.
	 */
	public static String getFiltroTipoImpressaoKit(DynamicVO cabVO, DynamicVO tipoOperacaoVO, String alias) throws Exception {
		StringBuffer queryKit = new StringBuffer();
		
		queryKit.append("  AND %s.USOPROD <> 'D' ");
		
		StringBuffer queryComponentes = new StringBuffer();
		
		queryComponentes.append(" AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = %s.NUNOTA ");
		queryComponentes.append(" AND VAR.NUNOTAORIG = %s.NUNOTA ");
		queryComponentes.append(" AND VAR.SEQUENCIAORIG = %s.SEQUENCIA) ");
		
		String queKit = String.format(queryKit.toString(), alias);
		String queComponentes = String.format(queryComponentes.toString(), alias, alias, alias);
		
		
		String tipoImpKit = tipoOperacaoVO != null ? tipoOperacaoVO.asString("TIPOIMPKIT") : null;
		String serie = cabVO != null ? cabVO.asString("SERIENOTA") : null;
		
		String queTipoImp = "";
		
		int paramImpItensNFE = MGECoreParameter.getParameterAsInt("imprimir.itens.nota.nfe");
		if (ehTipoImpKitPersonalizado(tipoImpKit)) {
			// Parameter values other than 0 or 1 apply no filter.
			if (paramImpItensNFE == 0) {
				queTipoImp = queKit;
			} else if (paramImpItensNFE == 1) {
				queTipoImp = queComponentes;
			}
		} else {
			// Series "CF" cannot print both kit and components. Other unknown types give an empty
			// filter.
			if ("CF".equals(serie) && "T".equals(tipoImpKit)) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
			} else if("K".equals(tipoImpKit)) {
				queTipoImp = queKit;
			} else if("C".equals(tipoImpKit)) {
				queTipoImp = queComponentes;
			}
		}
		
		return queTipoImp;
	}
	
	public static boolean getIpiIncideICMS(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO) throws Exception {
		boolean result = getIpiIncideICMS(topVO, parcVO);

		// The company flag is read only when TOP/partner already said yes, so both must be "S" for
		// a true result.
		if (result) {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
			result = "S".equals(empVO.asString("IPIINCICMS"));
		}
		
		return result;
	}
	
	public static boolean getIpiIncideICMS(DynamicVO topVO, DynamicVO parcVO) throws Exception {
		boolean result;
		
		// The TOP's IPIINCICMS decides unless it is null or "A", in which case the partner's flag
		// decides. With no TOP the result is always false.
		if (topVO == null || (!"A".equals(topVO.getProperty("IPIINCICMS")) && topVO.getProperty("IPIINCICMS") != null)) {
			result = topVO != null && "S".equals(topVO.getProperty("IPIINCICMS")); 
		} else {
			result = (parcVO != null && "S".equals(parcVO.getProperty("IPIINCICMS"))); 
		}
		
		return result;
	}
	
	private static String getSoEstoque(){
		String soEstoque = "N";
		try {
			// Falls back to "N" when there is no session, no property, or the read throws.
			Object txProperty = JapeSession.getCurrentSession().getTxProperty("SOESTOQUE");
			soEstoque = (txProperty == null) ? "N" : (String)txProperty;
		} catch (Exception e) {
			// mantém o valor padrão
		}
		return soEstoque;	
	}
}
