/*
 * Turns a scanned barcode into product data for item entry and returns it as a dadosProduto XML
 * element. getProdutoPorCodigoBarras may first cancel the call when a lot is required but missing.
 * When the setting is on and the code starts with '2', it lets the nested ProcessadorCodigoBarra
 * split the code into a product barcode and a quantity. It then resolves the product through the
 * stock, alternate volume, product reference and barcode tables, and adds quantity, decimals and
 * an optional default location. Pricing errors propagate as the private exception type, while
 * other parsing errors fall back to the raw barcode.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.jdom.Element;

/**
 * Each instance serves one service call, because the context given to the constructor is where the
 * lot-required client event is posted.
 */
public class LancadorItensCodigoBarrasHelper {
	
	/**
	 * The facade is taken when the helper is built and is shared by every lookup here. Only
	 * getDadosProdutoPorCodBarra and informarControle fetch their own JDBC wrapper, which they
	 * close when done.
	 */
	private EntityFacade dwfEntityFacade =  EntityFacadeFactory.getDWFFacade();

	private ServiceContext serviceCtx;


   /**
    * Sixteen significant digits with HALF_UP keep the weight division finite; the result is then
    * rounded again to the product's DECQTD.
    */
   private final static MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);
	
	public LancadorItensCodigoBarrasHelper( ServiceContext serviceCtx ) throws Exception{
		this.serviceCtx = serviceCtx;
	}
	
	/**
	 * Extrai o código do produto e a quantidade de um código de barras.
	 * 
	 * As posições e tamanhos são lidos do parâmetro "com.formatacao.codbarra"
	 * (POSCODPROD, TAMCODPROD, POSQTD, TAMQTD, DECQTD). Sem essa formatação,
	 * o código do produto é lido das posições 2 a 6 e, para produtos de balança,
	 * a quantidade é calculada a partir do valor total contido no código.
	 */
	public static class ProcessadorCodigoBarra{
	   /**
	    * A value of -1 means "not configured". temFormatacaoCodBarras needs all five fields set
	    * before the configured layout is used.
	    */
	   int posicaoCodProd = -1;
	   int tamanhoCodProd = -1;
	   int posicaoQuantidade = -1;
	   int tamanhoQuantidade = -1;
	   int decimaisQuantidade = -1;

      private EntityFacade dwfFacade;

      /**
       * The layout parameter is read once here, so one instance reuses the same layout for every
       * code it parses.
       */
      public ProcessadorCodigoBarra( EntityFacade dwfFacade ) {
         this.dwfFacade = dwfFacade;
         buildFormatacaoCodBarras();
      }

      private void buildFormatacaoCodBarras() {
         try {
            // A blank parameter becomes null, which leaves all five fields at -1.
            String parameterValue = StringUtils.getEmptyAsNull( (String) MGECoreParameter.getParameter( "com.formatacao.codbarra" ) );
            if ( parameterValue != null ) {
               Properties p = new Properties();
               // The parameter text is parsed as key=value lines. Each value must be numeric; a
               // missing key gives null, and new BigDecimal(null) throws, which the catch below
               // absorbs.
               p.load( new ByteArrayInputStream( parameterValue.getBytes() ) );
               String[] propertyNames = { "POSCODPROD", "TAMCODPROD", "POSQTD", "TAMQTD", "DECQTD" };
               // The fields are assigned in order. If one fails, the earlier ones keep their
               // values and the later ones stay -1, so temFormatacaoCodBarras returns false.
               this.posicaoCodProd = new BigDecimal( p.getProperty( propertyNames[0] ) ).intValue();
               this.tamanhoCodProd = new BigDecimal( p.getProperty( propertyNames[1] ) ).intValue();
               this.posicaoQuantidade = new BigDecimal( p.getProperty( propertyNames[2] ) ).intValue();
               this.tamanhoQuantidade = new BigDecimal( p.getProperty( propertyNames[3] ) ).intValue();
               this.decimaisQuantidade = new BigDecimal( p.getProperty( propertyNames[4] ) ).intValue();

            }
         } catch (Exception e) {
            // Formatação inválida ou incompleta: os valores já lidos são mantidos
         }
      }

      /**
       * Returns true only when every one of the five layout values is zero or greater.
       */
      private boolean temFormatacaoCodBarras() throws Exception {
         if ( posicaoCodProd > -1 &&
              tamanhoCodProd > -1 &&
              posicaoQuantidade > -1 &&
              tamanhoQuantidade > -1 &&
              decimaisQuantidade > -1 ) {
            return true;
         }
         return false;
      }

      private BigDecimal getBigDecimalValueFromCodigoBarras( String codBarras, int inicio, int quantidade ) throws Exception {
         // inicio é uma posição baseada em 1
         int i = --inicio + quantidade;
         // The 1-based start is turned into a 0-based substring range. For example, start 2 and
         // length 5 take characters 2 to 6. A non-numeric slice or a code that is too short
         // throws, and the outer caller absorbs that.
         return new BigDecimal( codBarras.substring( inicio, i ) );
      }

      public Map<String, Object> parseCodigoBarras( String codBarras, Timestamp dtNeg ) throws Exception {
         Map<String, Object> result = new HashMap<String, Object>();

         BigDecimal qtd = BigDecimal.ZERO;
         DynamicVO produtoVO = null;

         // Assume que o código de 5 digitos do produto está entre os caracteres[2 a 6]
         BigDecimal codProd = getBigDecimalValueFromCodigoBarras( codBarras, 2, 5 );

         // Se os parâmetros estiverem todos preenchidos tenta identificar o produto e a quantidade através dos mesmos.
         // Se não os valores serão descobertos em outras iterações abaixo
         if ( temFormatacaoCodBarras() ) {
            // With a layout, the product code from the configured positions replaces the default
            // characters 2 to 6. That code is also the one the fallback below uses.
            codProd = getBigDecimalValueFromCodigoBarras( codBarras, posicaoCodProd, tamanhoCodProd );
            produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );
            qtd = getBigDecimalValueFromCodigoBarras( codBarras, posicaoQuantidade, tamanhoQuantidade );
            // The integer digits are scaled down by 10^DECQTD. For example, "01500" with DECQTD 3
            // gives 1500 / 1000.0 = 1.5. Division by a power of ten always terminates, so no
            // MathContext is needed.
            qtd = qtd.divide( BigDecimal.valueOf( Math.pow( 10, decimaisQuantidade ) ) );
            // Products not flagged USACODBARRASQTD ignore the embedded digits and count as a
            // single unit.
            if ( !"S".equals( produtoVO.asString( "USACODBARRASQTD" ) ) ) {
               qtd = BigDecimal.ONE;
            }
         }

         // Se não tiver sido usado o parâmetro, ou se o valor de quantidade não for válido, o processamento procura encontrar através de padrões pré definidos
         if ( qtd.compareTo( BigDecimal.ZERO ) == 0 ) {
            // Without a layout, qtd is still zero here, so this branch always runs and loads the
            // product. With a layout, it runs only when the embedded quantity was zero.
            produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );

            // Produto de balança: quantidade calculada pelo valor total contido no código
            if ( "S".equals( produtoVO.asString( "BALANCA" ) ) ) {
               // The retail price is rounded to two decimals before the total is divided by it.
               // getPreco throws instead of returning zero, so the division never divides by zero.
               BigDecimal precoVenda = BigDecimalUtil.getRounded( getPreco( dtNeg, codProd ), 2 );

               // The weighed item's total value is read from the five characters at positions 8 to
               // 12.
               BigDecimal valorTotal = getBigDecimalValueFromCodigoBarras( codBarras, 8, 5 );

               valorTotal = valorTotal.divide( BigDecimalUtil.CEM_VALUE );
               valorTotal = BigDecimalUtil.getRounded( valorTotal, 2 );

               // Quantity is total divided by unit price, rounded to the product's DECQTD.
               // Non-balance products keep qtd at zero, and the caller later turns that into one.
               qtd = BigDecimalUtil.getRounded( valorTotal.divide( precoVenda, MATH_CTX ), produtoVO.asBigDecimalOrZero( "DECQTD" ).intValue() );
            }
         }

         // Produto com código de barras de balança: a quantidade é usada sem casas decimais
         if ( "S".equals( produtoVO.asString( "CODBARBALANCA" ) ) ) {
            // movePointRight by the scale drops the decimal point while keeping all digits, so
            // 1.250 (scale 3) becomes 1250.
            if ( qtd.scale() > 0 )
               qtd = qtd.movePointRight( qtd.scale() );
         }

         // By default the scanned code itself is returned. Below, it is replaced by the product's
         // REFERENCIA or, failing that, by the first alternate volume's CODBARRA, so the caller's
         // table lookup can find the product.
         String codBarrasProduto = codBarras;
         // Verifica se deve utilizar o código de barras do cadastro do produto.
         if ( StringUtils.isNotEmpty( produtoVO.asString( "REFERENCIA" ) ) ) {
            codBarrasProduto = produtoVO.asString( "REFERENCIA" );
         } else {
            // Only the first alternate volume returned is used. The finder's order decides which
            // one that is.
            Collection<DynamicVO> volumeAlternativo = dwfFacade.findByDynamicFinderAsVO( new FinderWrapper( "VolumeAlternativo", "this.CODPROD = ?", new Object[] { codProd } ) );
            if ( !volumeAlternativo.isEmpty() ) {
               DynamicVO volumeAlternativoVO = (DynamicVO) volumeAlternativo.iterator().next();
               if ( StringUtils.isNotEmpty( volumeAlternativoVO.asString( "CODBARRA" ) ) ) {
                  codBarrasProduto = volumeAlternativoVO.asString( "CODBARRA" );
               }
            }
         }

         // The caller reads only CODBARRAS and QTD. CODPROD is returned alongside them.
         result.put( "CODPROD", codProd );
         result.put( "CODBARRAS", codBarrasProduto );
         result.put( "QTD", qtd );
         return result;
      }

      /**
       * Gets the unit retail price used to derive a weighed quantity. It never returns zero: each
       * missing or zero price throws LancadorItensCodigoBarrasException.
       */
      private BigDecimal getPreco( Timestamp data, BigDecimal codProd ) throws Exception {
         // Preço da tabela de varejo
         BigDecimal precoVenda = BigDecimal.ZERO;
         // With no negotiation date, today's date is used for the price lookup.
         Timestamp dt = data == null ? new Timestamp( TimeUtils.getToday() ) : data;

         // The retail table code comes from a parameter. Zero selects the table-zero pricing path;
         // any other value is resolved to the table version valid on the date.
         BigDecimal codTabVarejo = (BigDecimal) MGECoreParameter.getParameter( "com.cod.tabela.varejo" );
         if ( codTabVarejo.compareTo( BigDecimal.ZERO ) == 0 ) {
            // The table-zero path gives the price from the getValorVenda result.
            precoVenda = ComercialUtils.obtemPrecoTabelaZero( codProd, BigDecimal.ZERO, dt, null ).getValorVenda();
            if ( precoVenda.compareTo( BigDecimal.ZERO ) == 0 ) {
               throw new LancadorItensCodigoBarrasException( "Produto [" + codProd + "] na tabela [" + codTabVarejo + "] com preço de tabela igual a ZERO ou não cadastrado." );
            }
         } else {
            // A null here means no version of the table is valid on the date.
            BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela( dt, codTabVarejo );
            if ( nuTab == null ) {
               throw new LancadorItensCodigoBarrasException( "Não encontrado preço para o produto [" + codProd + "] na tabela [" + codTabVarejo + "]." );
            }
            precoVenda = ComercialUtils.obtemPreco2( nuTab, codProd, dt );
            if ( precoVenda.compareTo( BigDecimal.ZERO ) == 0 ) {
               throw new LancadorItensCodigoBarrasException( "Produto [" + codProd + "] na tabela [" + codTabVarejo + "] com preço de tabela igual a ZERO." );
            }
         }

         return precoVenda;
      }
	}
	
	/**
	 * Same as the five-argument overload with no note number, so no LOCALPADRAO attribute is
	 * added.
	 */
	public Element getProdutoPorCodigoBarras(String codBarras, BigDecimal codEmp, Timestamp dtNeg, String controle) throws Exception {
		return this.getProdutoPorCodigoBarras(codBarras, codEmp, dtNeg, controle, null);
	}
	
	/**
	 * The order is fixed. The lot check may cancel first, then barcode splitting, product lookup,
	 * quantity defaulting and location lookup, and finally each map entry is copied into one XML
	 * element.
	 */
	public Element getProdutoPorCodigoBarras( String codBarras, BigDecimal codEmp, Timestamp dtNeg, String controle, BigDecimal nuNota ) throws Exception {
		// Runs before any parsing, so a lot-controlled product scanned without a lot cancels the
		// call before anything else is done.
		validarControle( codBarras, controle );
		BigDecimal qtd = null;

		// Only codes whose first character is '2' are split, and only when this setting is
		// enabled.
		boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter.getParameterAsBoolean( "com.formatacao.codbarra.iniciando.com2" );
		if ( formatacaoCodbarraIniciandoCom2 && '2' == ( codBarras.charAt( 0 ) ) ) {
			// Esse bloco quebra o código de barras em qtd e código de barras
			try {
				// A new processor is built on each call, so the layout parameter is read again on
				// each scan.
				ProcessadorCodigoBarra processador = new ProcessadorCodigoBarra( dwfEntityFacade );
				Map<String, Object> result = processador.parseCodigoBarras( codBarras, dtNeg );
				// The raw code is replaced by the product barcode the processor picked, and
				// lookups below use that instead of the scanned digits.
				codBarras = (String) result.get( "CODBARRAS" );
				// Null or zero means no usable quantity was found, and the default below applies.
				qtd = (BigDecimal) result.get( "QTD" );
			} catch ( LancadorItensCodigoBarrasException ex ) {
				// Erros de preço do processador são repassados
				throw ex;
			} catch ( Exception e ) {
				// Demais erros: segue com o código de barras original
			}
		}

		// Throws "Produto inexistente." when no table matches the barcode.
		Map<String, Object> dadosProduto = this.getDadosProdutoPorCodBarra(codEmp, codBarras, controle);
		
		// The product is loaded again only to add its DECQTD. A product without it gets zero.
		DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { dadosProduto.get( "CODPROD" ) } );
		dadosProduto.put( "DECQTD", produtoVO.asBigDecimalOrZero( "DECQTD" ) );

		// Se não foi fornecida a quantidade na leitura do código de barra seta como 1 
		if( qtd != null && qtd.compareTo( BigDecimal.ZERO ) != 0 ) {
			// For example, a weighed quantity of 0.754 is passed through. A zero or missing
			// quantity falls to one unit below.
			dadosProduto.put( "QUANTIDADE", qtd );
		} else {
			dadosProduto.put("QUANTIDADE", BigDecimal.ONE);
		}
		
		// The location is looked up only for a positive note number; null or zero skips it.
		if( BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0 ) {
			BigDecimal codProd = new BigDecimal( dadosProduto.get("CODPROD").toString() );
			// Returns "code - description" or null. Null is sent as an empty string so the
			// attribute is still present.
			String localPadrao = getLocalPadrao( codProd, nuNota );
			if( localPadrao != null ) {
				dadosProduto.put("LOCALPADRAO", localPadrao);	
			}else {
				dadosProduto.put("LOCALPADRAO", "");
			}
			
		}
		
		Element dadosProdutoElem = new Element("dadosProduto");
		// The map is a HashMap, so attribute order follows hash order, not insertion order.
		for(Iterator<Entry<String, Object>> it = dadosProduto.entrySet().iterator(); it.hasNext();){
			Entry<String, Object> entry = it.next();
			XMLUtils.setAttibuteValue(dadosProdutoElem, entry.getKey(), entry.getValue());
		}
		
		return dadosProdutoElem;
	}
	
	/**
	 * Derives the default stock location for the product on the given note. It returns null when
	 * the header, location or description is missing, or when any lookup fails; failures are
	 * printed, not thrown.
	 */
	private String getLocalPadrao(BigDecimal codProd, BigDecimal nuNota){
		DynamicVO cabVO = null;
		DynamicVO localVO = null;
		BigDecimal localOrigem = null;
		String descrLocal = null;
		String localText = null;
        try {
        	cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", nuNota );
        	if(cabVO != null) {
        		// The two zero arguments and the false flag are passed as they stand; the product
        		// and note header decide the location.
        		localOrigem = CentralItemNota.getLocal(BigDecimal.ZERO, BigDecimal.ZERO, codProd, cabVO, false, null);
        	}
			if(localOrigem != null) {
				localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "LocalEstoque", localOrigem );
				descrLocal = localVO.asString("DESCRLOCAL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}     
        // The text is built only when both parts exist, for example "12 - <DESCRLOCAL>".
        if(localOrigem != null && descrLocal != null) {
        	localText = localOrigem.toString() + " - " + descrLocal;
        }
		return localText;
	}

	private void validarControle(String codBarras, String controle) throws Exception {
		// The check applies only when the setting is on and no lot was given.
		boolean paramInformarDtValidadeLanctoCodBarras = MGECoreParameter.getParameterAsBoolean("com.inf.dtval.lancto.por.codbarra");
		if (paramInformarDtValidadeLanctoCodBarras==true) {
			if (StringUtils.isEmpty(controle)) {
				// informarControle opens its own JDBC session to check whether any matching
				// product uses lot control.
				if (informarControle(codBarras)) {
					// The client event is registered on the service context before the cancel, so
					// the caller receives it together with the cancellation.
					serviceCtx.addClientEvent("br.com.meldaria.modelcore.comercial.lancador.itens.codbarras", new Element("response"));
					throw new ServiceCanceledException();
				}
			}
		}
	}

	/**
	 * Recupera o produto a partir do código de barra passado
	 * 
	 * @param codBarra
	 * @throws Exception
	 */
	private Map<String, Object> getDadosProdutoPorCodBarra(BigDecimal codEmp, String codBarra, String controle) throws Exception {
		// Tries four sources in turn and stops at the first match: stock rows, alternate volumes
		// by barcode, products by REFERENCIA, then registered barcodes. It always closes its JDBC
		// session, even on failure.
		Map<String, Object> dadosProduto = new HashMap<String, Object>();
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// The result set uses this same wrapper and is read before the finally block closes
			// the session.
			ResultSet rsetTgfEst = this.getResultSetTgfEst(codEmp, codBarra, controle, jdbc);

			// Only the first row is read. The query sorts by stock descending, so that is the row
			// with the most stock.
			if (rsetTgfEst.next()) {
				dadosProduto.put("CODBARRA", codBarra);
				dadosProduto.put("CODPROD", rsetTgfEst.getBigDecimal("CODPROD"));
				dadosProduto.put("CODLOCAL", rsetTgfEst.getBigDecimal("CODLOCAL"));
				dadosProduto.put("CONTROLE", rsetTgfEst.getString("CONTROLE"));
				dadosProduto.put("USALOCAL", rsetTgfEst.getString("USALOCAL"));
				
				// An empty CODVOL means the product's default unit. Only alternate volume matches
				// carry their own unit.
				dadosProduto.put("CODVOL", "");
			} else {
				//Verifica as demais possibilidades de leitura do código de barras
				//caso o TGFEST não localize nenhum resultado.
				
				Collection<DynamicVO> volumesAlternativo = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[]{codBarra}));
					
					if(!volumesAlternativo.isEmpty()){
						DynamicVO volumeAlternativoVO = (DynamicVO) volumesAlternativo.iterator().next();
						
						dadosProduto.put("CODBARRA", codBarra);
						dadosProduto.put("CODPROD", volumeAlternativoVO.asBigDecimal("CODPROD"));
						dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
						dadosProduto.put("CONTROLE", volumeAlternativoVO.asString("CONTROLE"));
						
						// A lot given for a non-stock match must exist in Estoque for that
						// product, or an exception is thrown; the stock query filters by lot
						// itself instead.
						if(StringUtils.isNotEmpty(controle) ) {
							this.validarValidadeEstoqueControle(volumeAlternativoVO.asBigDecimal("CODPROD"), controle);
							dadosProduto.put("CONTROLE", controle);
						}
						
						dadosProduto.put("CODVOL", volumeAlternativoVO.asString("CODVOL"));
					} else {
						// Reached only when no alternate volume matches. The product's own
						// REFERENCIA acts as its barcode.
						Collection<DynamicVO> produtos = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{codBarra}));
						
						if(!produtos.isEmpty()){
							DynamicVO produtoVO = (DynamicVO) produtos.iterator().next();
							
							dadosProduto.put("CODBARRA", codBarra);
							dadosProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
							dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
							dadosProduto.put("CONTROLE", " ");
							dadosProduto.put("USALOCAL", produtoVO.asString( "USALOCAL" ));
							
							if(StringUtils.isNotEmpty(controle) ) {
								this.validarValidadeEstoqueControle(produtoVO.asBigDecimal("CODPROD"), controle);
								dadosProduto.put("CONTROLE", controle);
							}
							
							dadosProduto.put("CODVOL", "");
						} else {
							Collection<DynamicVO> codigosBarra = dwfEntityFacade.findByDynamicFinderAsVO(
									new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[]{codBarra}));

							if(!codigosBarra.isEmpty()){
								DynamicVO codigoBarraVO = (DynamicVO) codigosBarra.iterator().next();

								dadosProduto.put("CODBARRA", codBarra);
								dadosProduto.put("CODPROD", codigoBarraVO.asBigDecimal("CODPROD"));
								dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
								dadosProduto.put("CONTROLE", " ");

								if(StringUtils.isNotEmpty(controle) ) {
									this.validarValidadeEstoqueControle(codigoBarraVO.asBigDecimal("CODPROD"), controle);
									dadosProduto.put("CONTROLE", controle);
								}
								
								dadosProduto.put("CODVOL", "");
							} else if (dadosProduto.isEmpty()){
								// The map is always empty at this point, so no match in any source
								// ends with this exception.
								throw new Exception("Produto inexistente.");
							}
						}
					}
				}
			
			
			// The alternate volume and barcode-table branches leave USALOCAL unset, so it is read
			// here from the product.
			if (dadosProduto.containsKey("CODPROD")) {
				if (!dadosProduto.containsKey("USALOCAL")) {
					NativeSql nativeSql = new NativeSql(jdbc);
					nativeSql.appendSql("SELECT USALOCAL FROM TGFPRO WHERE CODPROD = :CODPROD ");
					nativeSql.setNamedParameter("CODPROD", dadosProduto.get("CODPROD"));
					ResultSet rs = nativeSql.executeQuery();
					// The product was just found by code in another table, so the row is assumed
					// to exist.
					rs.next();
					// Normalized to N or S: only an explicit "N" stays N, and any other value,
					// including null, becomes S.
					dadosProduto.put("USALOCAL", "N".equals(rs.getString(1)) ? "N" : "S");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return dadosProduto;
	}
	
	/**
	 * The returned result set depends on the caller's wrapper staying open until it has been read.
	 */
	private ResultSet getResultSetTgfEst(BigDecimal codEmp, String codBarra, String controle, JdbcWrapper jdbc) throws Exception {
		NativeSql queTGFEST = new NativeSql(jdbc);
		queTGFEST.appendSql("SELECT EST.CODPROD, EST.CODLOCAL, EST.CONTROLE, PRO.USALOCAL");
		queTGFEST.appendSql(" FROM TGFEST EST, TGFPRO PRO");
		queTGFEST.appendSql(" WHERE PRO.CODPROD = EST.CODPROD");
		queTGFEST.appendSql(" 	AND EST.CODBARRA = :CODBARRA");
		queTGFEST.setNamedParameter("CODBARRA", codBarra);
		
		// When the setting is on, only stock rows of the given company match; a null company then
		// matches nothing.
		boolean paramBuscarPorEmpEstNfe = MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra");
		if(paramBuscarPorEmpEstNfe){
			queTGFEST.appendSql(" AND EST.CODEMP = :CODEMP");
			queTGFEST.setNamedParameter("CODEMP", codEmp);
		}
		
		// A given lot restricts matching to stock rows of that lot.
		if(StringUtils.isNotEmpty(controle)) {
			queTGFEST.appendSql(" AND EST.CONTROLE = :CONTROLE");
			queTGFEST.setNamedParameter("CONTROLE", controle);
		}
			
		// Descending stock makes the first row the largest balance among rows that share the
		// barcode.
		queTGFEST.appendSql(" ORDER BY EST.ESTOQUE DESC");
		return queTGFEST.executeQuery();
	}
	
	/**
	 * Throws unless at least one stock row exists for the product and lot pair.
	 */
	private void validarValidadeEstoqueControle(BigDecimal codProd, String controle) throws Exception {
		Collection<DynamicVO> estoque = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Estoque", "this.CODPROD = ? and this.CONTROLE = ?", new Object[]{codProd, controle}));
		
		if(estoque.isEmpty()) {
			throw new Exception("O Lote informado não é válido para o produto.");
		}
	}

	/**
	 * Verifica se o produto do código de barras tem controle de estoque por lote.
	 * 
	 * @param codBarras
	 * @return true se o controle deve ser informado
	 */
	private boolean informarControle(String codBarras) throws Exception{
		// Only one product is checked: the highest code among matches in the four barcode sources.
		// True means that product uses lot control, TIPCONTEST 'L'.
		JdbcWrapper jdbc = null;
		ResultSet rsetTipoControleEstoque = null;
		
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql queTipoControleEstoque = new NativeSql(jdbc);
			queTipoControleEstoque.appendSql("SELECT TIPCONTEST ");
			queTipoControleEstoque.appendSql("FROM TGFPRO ");
			// MAX collapses all matches across alternate volumes, stock, product references and
			// barcodes into one product. With no match it yields null, so no row is returned.
			queTipoControleEstoque.appendSql("WHERE CODPROD = ( ");
			queTipoControleEstoque.appendSql("	SELECT MAX(CODPROD) ");
			queTipoControleEstoque.appendSql("		FROM (SELECT CODPROD FROM TGFVOA WHERE CODBARRA = :CODBARRA");
			queTipoControleEstoque.appendSql("		UNION");
			queTipoControleEstoque.appendSql("		SELECT CODPROD FROM TGFEST WHERE CODBARRA = :CODBARRA");
			queTipoControleEstoque.appendSql("		UNION");
			queTipoControleEstoque.appendSql("		SELECT CODPROD FROM TGFPRO WHERE REFERENCIA = :CODBARRA");
			queTipoControleEstoque.appendSql("		UNION");
			queTipoControleEstoque.appendSql("		SELECT CODPROD FROM TGFBAR WHERE CODBARRA = :CODBARRA");
			queTipoControleEstoque.appendSql("		)) ");
			queTipoControleEstoque.appendSql("AND TIPCONTEST = 'L'");
			queTipoControleEstoque.setNamedParameter("CODBARRA", codBarras);
			
			rsetTipoControleEstoque = queTipoControleEstoque.executeQuery();
			
			// Any returned row means lot control is required.
			return rsetTipoControleEstoque.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Exceção inerente ao processamento de códigos de barras no Lancador de Itens. 
     */
    @SuppressWarnings( "serial" )
	private static class LancadorItensCodigoBarrasException extends Exception {
        /**
         * Thrown only from getPreco, so getProdutoPorCodigoBarras can tell pricing errors, which
         * it rethrows, from other parsing errors, which it ignores.
         */
        public LancadorItensCodigoBarrasException(String message) {
            super(message);
        }
    }
	
}
