package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class GeradorXmlNFe {

	
	/**
	 * Expressão regular para encontrar apenas número de uma string
	 */
	private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Expressão regular para encontrar números ou letras usadas como caracter
	 * especial na inscrição estadual
	 */
	private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/****
	 * Objetos para formatar alguns campos do XML
	 *****/
	
	private DateFormat yyMMFormat = new SimpleDateFormat("yyMM"); // aaMM //exemplo 1101 (Janeiro de 2011)
		
	/**
	 * Despite the name, the output is day/month/two-digit year. SimpleDateFormat keeps state, so
	 * an instance of this class must not be shared across threads.
	 */
	private DateFormat yymmddBarraFormat = new SimpleDateFormat("dd/MM/yy");
	private DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
	
	/********************Variaveis de parametros************************************************/
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	
	private String paramSEPINFORMDANFE;
	private String paramTOPNFEINTEGR;
	private String paramUNIPACITEDANTE;
	private Map<Integer, String[]> paramComplementosItem;
	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private boolean paramHAUNI;
	private boolean paramUSARUNIDPADNFE;
	private int paramCODPAISBRASIL;
	private int paramCODTABPMC;
	private int paramIMPITENSNFE;
	private int paramORDITENS;
	private int paramRAZDESTINADANFE;
	private int paramCodObsGarantido;
	private String[] lisCPLITENSDANFE;
	
	private DynamicVO topVO;
	
	private NativeSql queryNOTAORIG;
	private NativeSql queTGFCABOrigem;
	private NativeSql queTGASAF;
	
	/** Versão do sistema, bem como está gravada no parâmetro versão. */
	private String paramVersaoSistema;
	
	/**
	 * Retorna indicador que será informado ao governo sobre a forma de
	 * pagamento da nota fiscal.
	 * @param subTip subtipo do pagamento
	 * @return à vista (0), à prazo (1), outros (2).
	 */
	private String indicaFormaPagamento(String subTip) {
		// Any subtype other than "1" or "2", including null, is reported as "2".
		String result = "";
		if ("1".equals(subTip))
			result = "0";
		else if ("2".equals(subTip))
			result = "1";
		else
			result = "2";		
		return result;
	}
	
	/**
	 * Pega o valor dos parâmetros do sistemas e inicia as variáveis desta
	 * classe.
	 */
	private void inicializaParametros() throws Exception{
		// GETS Parametros do Meldaria
		paramVersaoSistema = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("sankhyaw.core.version"));
		// A blank version parameter falls back to "1.0" before it is passed to modificaStrVersao.
		if (paramVersaoSistema==null){
			paramVersaoSistema = "1.0";
		}
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		
		paramSEPINFORMDANFE  = (String)MGECoreParameter.getParameter("separador.informacoes.danfe");
		// A blank separator falls back to " | ".
		if (StringUtils.getEmptyAsNull(paramSEPINFORMDANFE) == null)
			paramSEPINFORMDANFE = " | ";

		this.paramTOPNFEINTEGR = (String)MGECoreParameter.getParameter("top.notas.nfe.integrado");
		if (StringUtils.getEmptyAsNull(this.paramTOPNFEINTEGR) != null){
			StringBuffer bufTOP = new StringBuffer(this.paramTOPNFEINTEGR);
			StringUtils.replaceString(" ","",bufTOP,true);
			// Coloca uma vírgula no início
			if (!this.paramTOPNFEINTEGR.substring(0, 1).equals(","))
				this.paramTOPNFEINTEGR = "," + this.paramTOPNFEINTEGR;
			// Coloca uma vírgula no final
			if (!this.paramTOPNFEINTEGR.substring(
					this.paramTOPNFEINTEGR.length() - 1).equals(","))
				this.paramTOPNFEINTEGR += ",";
		} else {
			this.paramTOPNFEINTEGR = "";
		}
		
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramCODTABPMC= ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
				
		paramRAZDESTINADANFE = ((BigDecimal)MGECoreParameter.getParameter("razaosocial.destinatario.impressao.danfe")).intValue();
		// Only 0 to 2 are accepted here and for IMPITENSNFE. Anything else is reset to 0.
		if(paramRAZDESTINADANFE < 0 || paramRAZDESTINADANFE > 2)
			paramRAZDESTINADANFE = 0;
		
		paramIMPITENSNFE = ((BigDecimal)MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();
		if(paramIMPITENSNFE < 0 || paramIMPITENSNFE > 2)
			paramIMPITENSNFE = 0;
		
		// These Boolean parameters must be set, because a null value fails on unboxing.
		paramENVOBSNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.nfe");
		
		paramENVOBSPADNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.padrao.nfe");
		
		paramUSARUNIDPADNFE = (Boolean)MGECoreParameter.getParameter("usar.unidade.padrao.nfe");
				
		paramUNIPACITEDANTE = (String)MGECoreParameter.getParameter("unidade.calculo.pacote.danfe");
		// Null becomes an empty string so later string comparisons don't need a null check.
		paramUNIPACITEDANTE = paramUNIPACITEDANTE == null ? "" : paramUNIPACITEDANTE;
		
		paramHAUNI = (Boolean)MGECoreParameter.getParameter("com.especifico.hauni");
		
		paramORDITENS = ((BigDecimal)MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Valores válidos vão de 0 a 7; fora disso está definido de forma errada
		if(paramORDITENS < 0 || paramORDITENS > 7)
			paramORDITENS = 0; //seta como padrão
		
		//Recupera os campos onde o usuário indicou quais informações do produto
		// deveriam aparecer no item do Danfe 
		String paramCPLITENSDANFE  = (String)MGECoreParameter.getParameter("complemento.itens.danfe");
		if (StringUtils.getEmptyAsNull(paramCPLITENSDANFE) == null)
			paramCPLITENSDANFE = ""; //se for nulo seta como string vazia
		StringBuffer bufStr = new StringBuffer(paramCPLITENSDANFE);
		StringUtils.replaceString(" ","",bufStr,true); // limpa os espaços
		// coloca todos os campos indicados um item de um vetor
		lisCPLITENSDANFE = bufStr.toString().split("\\,");

		paramTemBeneficiamento = ((BigDecimal)MGECoreParameter.getParameter("top.beneficiamento")).intValue() != 0;
		// false se o parâmetro for 0 e true se o parâmetro for um valor de TOP
		
		paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
	}	

		
	/**
	 * Retorna a ie de substituição tributária (ST) se existir.
	 * @param rsTGFCAB
	 * @return String
	 * @throws Exception
	 */
	private String inscricaoEstadualST(ResultSet rsTGFCAB, DynamicVO empVO, DynamicVO parceiroVO) throws Exception{
		String result = "";
		
		// Se a TOP e a empresa geram GNRE e o valor da ST é maior que 0 tem que colocar a IE de substituição
		if (rsTGFCAB.getDouble("VLRSUBST") > 0 && "S".equals(topVO.asString("GERAGNRE")) && "S".equals(empVO.asString("EmpresaFinanceiro.GERAGNRE"))){
			try{
				// The key is the company plus the recipient's state. A missing row leaves the
				// result empty instead of failing.
				DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("InscricaoUnidadeFederativa",
					new Object[]{rsTGFCAB.getBigDecimal("CODEMP"),parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.CODUF")});
				// This can throw when the registration has 1 or more than 14 significant
				// characters.
				result = nroPuroIE(vo.asString("INSCRICAO"),"ST");
			}catch(FinderException e) {}

		}
		
		return result;
	}
	
	/****
	 * Lê o valor do TSICONF
	 * @param codUsu
	 * @param chave
	 * @return
	 * @throws Exception
	 */
	private String[] leTSICONF(int codUsu, String chave) throws Exception{
		String[] strForm = new String[0];//inicializa uma string vazia
		DynamicVO confVO;
		try {
			// The key is upper-cased before lookup. A missing row or an empty CONF gives a
			// zero-length array, never null.
			confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoUsuario", new Object[] {chave.toUpperCase(),new BigDecimal(codUsu)});
			String conf = StringUtils.getEmptyAsNull(confVO.asString("CONF"));
			if(conf != null){
				Collection<String> lines = StringUtils.getLines(conf);
				//Transforma o conteúdo do TSICONF em um array de Strings(lista separada por \n)
				strForm =  lines.toArray(new String[0]);
			}
		}catch (FinderException e) {}
		return strForm;
	}
		
	/**
	 * Retorna os dados de Nota Fiscal de origem.
	 * 
	 * @param rsTGFCAB
	 * @return Element
	 * @throws Exception
	 */
	private Element nfeDeOrigem(ResultSet rsTGFCAB)throws Exception{
		Element refNFEl = null;

		// Verifica se o TOP da nota foi marcada como "refere NF".
		if("S".equals(topVO.asString("REFNFE"))){
			// Zero means no original note was found.
			int nuNotaOrig = pesqNotaOrig(rsTGFCAB.getInt("NUNOTA"));
			if (nuNotaOrig > 0) {
				ResultSet rsTGFCABOrigem = null;
				try{
					queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
					rsTGFCABOrigem = queTGFCABOrigem.executeQuery();
	
					if(rsTGFCABOrigem.next()){
						DynamicVO topOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao",new Object[]{rsTGFCABOrigem.getBigDecimal("CODTIPOPER"),rsTGFCABOrigem.getTimestamp("DHTIPOPER")});
						// Se o top de origem usa NFE (preenchido e diferente de 'M')
						// utiliza a refNFe com a chave de acesso, senão a refNF
						boolean booTemNFE;
						// An empty NFE flag or "M" means the original note has no access key. In
						// that case it is referenced by state, period, CNPJ, model, series and
						// number.
						if ( (StringUtils.getEmptyAsNull(topOrigVO.asString("NFE")) == null) ||  "M".equals(topOrigVO.asString("NFE")))
							booTemNFE = false;
						else
							booTemNFE = true; 
						if (booTemNFE){
							refNFEl = new Element("refNFe");
							refNFEl.addContent(rsTGFCABOrigem.getString("CHAVENFE"));
						}else{
							DynamicVO empVOOrigem = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",new Object[]{rsTGFCABOrigem.getBigDecimal("CODEMP")});
							refNFEl = new Element("refNF");
							XMLUtils.addContentElement(refNFEl, "cUF",empVOOrigem.asInt("Cidade.UnidadeFederativa.CODIBGE"));
							XMLUtils.addContentElement(refNFEl,"AAMM",yyMMFormat.format(rsTGFCABOrigem.getTimestamp("DTNEG")));
							XMLUtils.addContentElement(refNFEl,"CNPJ",StringUtils.getEmptyAsNull(empVOOrigem.asString("CGC")) == null ? "" : empVOOrigem.asString("CGC"));
							XMLUtils.addContentElement(refNFEl,"mod",ComercialNFEUtils.getCodModDocGov(topOrigVO.asInt("CODMODDOC")));
							// Trata série não numérica
							String serie = rsTGFCABOrigem.getString("SERIENOTA");
							// Integer.valueOf also fails on a null series, so a missing or
							// non-numeric series is sent as "0".
							try {
								Integer.valueOf(serie);
							} catch (Exception e) {
								serie = "0";
							}
							XMLUtils.addContentElement(refNFEl,"serie",serie);
							XMLUtils.addContentElement(refNFEl,"nNF",rsTGFCABOrigem.getString("NUMNOTA"));
						}
					} 
				} finally {
					closeResultSet(rsTGFCABOrigem);				
				}
			}
		}
		// Null when the TOP does not refer to notes, when there is no original, or when the
		// original header is not found.
		return refNFEl;
	}	
		
	private static String nroPuro(String str)throws Exception{
		try{
			if ( !StringUtils.isEmpty(str) ) {				
				// "\d*" also matches empty runs between non-digits. Those add nothing, so
				// "12.34-5" becomes "12345".
				Matcher regexMatcher = numeros.matcher(str);
				StringBuffer apenasNumeros = new StringBuffer();
				while (regexMatcher.find()) {
					apenasNumeros.append(regexMatcher.group());
				}
				return apenasNumeros.toString();
			}	
			else
				return "";
		}catch(NoSuchMethodError e){
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Este método tira qualquer lixo que possa ser encontrado em inscrições
	 * estaduais, tais como: pontos, traços, barras, etc. No caso de ser o
	 * valor ISENTO mantém o valor como foi informado.
	 * @param valor
	 * @param tipo
	 * @return
	 * @throws Exception
	 */
	private String nroPuroIE(String valor, String tipo) throws Exception {
		String result = "";
		// Se possui algum caracter, mostra o resultado (string)
		if ( !StringUtils.isEmpty(valor) ) {
			
			// Verifica se o valor não é ISENTO
			if (valor.toUpperCase().indexOf("ISENTO") == -1) {
				
				// Expressão regular para achar os caracteres "PR"
				Matcher regexMatcher = caracterInscricao.matcher(valor);
				StringBuffer caracteresIE = new StringBuffer();
				// procura cada expressão regular no campo que contem o valor PR ou os dígitos inteiros
				while (regexMatcher.find()) {
					caracteresIE.append(regexMatcher.group());
				}
				
				// DEST and ST may end up empty when the value holds no digits, P or R. Every other
				// type gets "0" instead.
				if("DEST".equals(tipo) || "ST".equals(tipo)){
					result = caracteresIE.toString();	
				}else{
					// Evitar que venha valor vazio, usa o valor ZERO
					result = "".equals(caracteresIE.toString()) ? "0" : caracteresIE.toString();
				}
	
			// O valor do campo é ISENTO, pega o valor todo para aparecer no campo.
			} else {
				// A value containing ISENTO in any case is returned exactly as typed. It still
				// goes through the length checks below.
				result = valor;
			}
		}
		
		if("ST".equals(tipo)){
			if(result.length() == 1 || result.length() > 14){ 
				throw new Exception("Inscrição Estadual da substituição tributária está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}	
		}else if("EMIT".equals(tipo)){
			if(result.length() > 14) 
				throw new Exception("Inscrição Estadual do Emitente está inválida, deve ser vazia ou possuir de 1 a 14 caracteres.");			
		}else if("DEST".equals(tipo)){ 
			if(result.length() == 1 || result.length() > 14){
				throw new Exception("Inscrição Estadual do Destinatário está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}
		}else if("TRANS".equals(tipo)){
			if(result.length() == 1 || result.length() > 14){
				throw new Exception("Inscrição Estadual da Transportadora está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			}
		}
		
		return result;
	}
	
	/**
	 * Retorna o numero da nota original.
	 * 
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	private int pesqNotaOrig(int nuNota) throws Exception {

		ResultSet rsNotaOrig = null;
		try {
			queryNOTAORIG.setNamedParameter("NUNOTA", Integer.valueOf(nuNota));
			rsNotaOrig = queryNOTAORIG.executeQuery();

			// Only the first row is read. A null NUNOTAORIG also reads as 0 through getInt.
			if (!rsNotaOrig.next()) {
				return 0;
			}
			return rsNotaOrig.getInt("NUNOTAORIG");

		} finally {
			closeResultSet(rsNotaOrig);
		}
	}
	
	private String prepararComplementoDoItem(ResultSet rsTGFITE,DynamicVO produtoVO, ResultSet rsTGFCAB) throws Exception {
		StringBuffer result = new StringBuffer();
		boolean temArmGerais = true;
		// Complements are configured per company. A company with no entry skips this block.
		String[] paramsCompl = paramComplementosItem.get(rsTGFCAB.getInt("CODEMP"));
		if(paramsCompl != null && paramsCompl.length>0){// converte o complemento em String					
					for(int j=0; j<paramsCompl.length; j++){
						String complItemf = "";
					
					if("Caracteristicas".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("CARACTERISTICAS") == null ? "" : produtoVO.asString("CARACTERISTICAS");//pega campo caracteristicas da tgfpro
					else if("Complemento".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("COMPLDESC") == null ? "" : produtoVO.asString("COMPLDESC");//pega campo complemento da tgfpro
					else if("Marca".equalsIgnoreCase(paramsCompl[j]))
						complItemf = produtoVO.asString("MARCA") == null ? "" : produtoVO.asString("MARCA");//pega campo marca da tgfpro 
					else if( "Local".equalsIgnoreCase( paramsCompl[j] ) ) {
						// A location without a description adds nothing, because empty text is
						// never appended.
						complItemf = StringUtils.getNullAsEmpty( getDescricaoLocal(rsTGFITE.getBigDecimal("CODLOCALORIG")) );
					} else if("Controle".equalsIgnoreCase(paramsCompl[j])){
						if ( StringUtils.getEmptyAsNull(rsTGFITE.getString("CONTROLE")) != null && "L".equals(produtoVO.asString("TIPCONTEST"))){
							complItemf = "Lote: " + rsTGFITE.getString("CONTROLE");
							Timestamp datFab = getDataFabricacao(rsTGFITE.getBigDecimal("CODPROD"),rsTGFITE.getBigDecimal("CODEMP"),rsTGFITE.getBigDecimal("CODLOCALORIG"),rsTGFITE.getString("CONTROLE"));
							if (datFab != null){
								complItemf += " D.Fab: " + yymmddBarraFormat.format(datFab);
							}
							Timestamp datVal = getDataValidade(rsTGFITE.getBigDecimal("CODPROD"),rsTGFITE.getBigDecimal("CODEMP"),rsTGFITE.getBigDecimal("CODLOCALORIG"),rsTGFITE.getString("CONTROLE"));
							if (datVal != null){
								complItemf += " D.Val: " + yymmddBarraFormat.format(datVal);
							}
						}else{
							complItemf = rsTGFITE.getString("CONTROLE") == null ? "" : rsTGFITE.getString("CONTROLE");}
					} else if("Safra".equalsIgnoreCase(paramsCompl[j])){
							// Safra is looked up only when the note has no contract (NUMCONTRATO
							// 0). The text comes from the first row for the product.
							if (temArmGerais && rsTGFCAB.getInt("NUMCONTRATO")==0) {
								queTGASAF.setNamedParameter("CODPROD",BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("CODPROD")));
								ResultSet rsTGASAF = null;
								try{
									rsTGASAF = queTGASAF.executeQuery();
									if(rsTGASAF.next()) {
										complItemf = "Safra: " + rsTGASAF.getString("DESCRICAO").trim();}
								} finally {
									closeResultSet(rsTGASAF);				
								}
							}
					} else if( ( "N\u00famero do pedido".equalsIgnoreCase(paramsCompl[j]) && "C-V".indexOf(rsTGFCAB.getString("TIPMOV"))>-1 ) || (( "Nro. Pedido Venda".equalsIgnoreCase(paramsCompl[j]) && "V".indexOf(rsTGFCAB.getString("TIPMOV")) > -1) ) || ("Nro. Pedido Compra".equalsIgnoreCase( paramsCompl[j] ) && "C".indexOf(rsTGFCAB.getString("TIPMOV")) > -1) ){
							DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
							BigDecimal numeroPedido = danfe.getNumeroPedido(rsTGFCAB.getBigDecimal("NUNOTA"),rsTGFITE.getBigDecimal("SEQUENCIA"));
							if (numeroPedido != null){
								complItemf = "Ped: " + numeroPedido;
							}					
					} else if( ("S\u00e9rie").equalsIgnoreCase( paramsCompl[j] ) ){
						DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
						String series = danfe.getSerieProduto(rsTGFCAB.getBigDecimal("NUNOTA"),rsTGFITE.getBigDecimal("SEQUENCIA"));
						// Series are appended only when the lookup returns non-empty text.
						if(!series.equals("")){
							complItemf = "S\u00e9rie(s): " + series;
						}
					}
					
					if(!complItemf.trim().equals("")){
						appendInfoAdicional(result, complItemf);
					}
			}
		}
		// Line breaks are turned into spaces only in the company complements appended so far. The
		// field values and the product complement added below are not passed through this.
		StringUtils.replaceString("\r"," ",result,true);
		StringUtils.replaceString("\n"," ",result,true);
		
		/* Adiciona as informações dos campos do item especificados no parâmetro
		 * "complemento.itens.danfe" no complemento informações adicionais
		 */
		for( int i = 0; i < this.lisCPLITENSDANFE.length; i++ ) {
			String nomeCampoCpl = this.lisCPLITENSDANFE[i].toUpperCase().trim();
			if( "".equals( nomeCampoCpl ) ) continue;
			
			// Names are upper-cased and trimmed to match the column labels of the item query.
			int posColuna = rsTGFITE.findColumn( nomeCampoCpl );
			if(posColuna <=0 ||rsTGFITE.getObject( nomeCampoCpl ) == null ) continue;
			
			ResultSetMetaData metaData = rsTGFITE.getMetaData();
			Class<?> type = Class.forName(metaData.getColumnClassName(rsTGFITE.findColumn( nomeCampoCpl )));
			String valorCampo;
			//Checa se é numérico
			if(Number.class.isAssignableFrom(type)) {
				// Pega a quantidade de casas decimais do valor
				int scale = metaData.getScale(posColuna);
				// Decimal columns always print with four decimals, so 12.5 becomes 12 followed by
				// 5000 after the separator. Integer columns are printed as stored.
				if( scale != 0 ) {
					// Formata com 4 casas decimais
					valorCampo = dfValor4_pt.format( rsTGFITE.getDouble( nomeCampoCpl ) );
				} else {
					//é um numérico, mas não possui as casas decimais, usa o valor como texto
					valorCampo = rsTGFITE.getString(nomeCampoCpl);
				}
					
				if(StringUtils.getEmptyAsNull(valorCampo)!=null)
					appendInfoAdicional(result, valorCampo);
			} else {
				valorCampo = rsTGFITE.getString( nomeCampoCpl ).trim();
				if(StringUtils.getEmptyAsNull(valorCampo)!=null){
					/*
					 * Controle de lote recebe as datas de fabricação e validade.
					 */
					if( nomeCampoCpl.equals("CONTROLE") &&
							StringUtils.getEmptyAsNull( produtoVO.asString("TIPCONTEST") )!=null && produtoVO.asString("TIPCONTEST").equals("L")) {
						valorCampo = "Lote: " + valorCampo;
						Timestamp datFab = getDataFabricacao( rsTGFITE.getBigDecimal( "CODPROD" ),
								rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"),
								rsTGFITE.getString("CONTROLE"));
						if (datFab != null){
							valorCampo += " D.Fab: " + yymmddBarraFormat.format(datFab);
						}
						
						Timestamp datVal = getDataValidade( rsTGFITE.getBigDecimal( "CODPROD" ),
								rsTGFITE.getBigDecimal("CODEMP"), rsTGFITE.getBigDecimal("CODLOCALORIG"),
								rsTGFITE.getString("CONTROLE") );
						if (datVal != null){
							valorCampo += " D.Val: " + yymmddBarraFormat.format(datVal);
						}
					}
					appendInfoAdicional(result, valorCampo);
				}
			}

		}
		DanfeUtils danfe = new DanfeUtils(jdbc.getConnection());
		appendInfoAdicional(result, danfe.getComplementoProduto(produtoVO.asBigDecimal("CODPROD")));
		
		
		// Keeps only the first 500 characters, so a 620-character complement loses its last 120.
		if (result.length() > 500)
			result.delete(500, result.length());
		return result.toString();
	}
}
