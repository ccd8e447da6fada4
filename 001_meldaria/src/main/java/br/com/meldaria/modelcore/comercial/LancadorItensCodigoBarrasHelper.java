/*
 * Resolves a scanned barcode into product data for item entry and returns it as an XML element of
 * attributes. getProdutoPorCodigoBarras may first cancel the service when a lot is required but
 * missing. When the "com.formatacao.codbarra.iniciando.com2" parameter is on and the code starts
 * with '2', ProcessadorCodigoBarra reads a product code and quantity embedded in the barcode,
 * using a layout kept in a parameter or the product's price. The resulting code is then matched
 * against stock, alternative volumes, product reference and the barcode registry, and quantity and
 * an optional default location are added.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Holds one ServiceContext per instance, so an instance belongs to the request it was built for.
 */
public class LancadorItensCodigoBarrasHelper {
   private EntityFacade dwfEntityFacade;
   private ServiceContext serviceCtx;
   /**
    * Used only for the total-value-by-price division in parseCodigoBarras; an unbounded BigDecimal
    * divide would throw on non-terminating results such as 10 / 3.
    */
   private static final MathContext MATH_CTX;

   /**
    * The service context is used only by validarControle, to add the client event sent before
    * cancelling.
    */
   public LancadorItensCodigoBarrasHelper(ServiceContext serviceCtx) throws Exception {
      this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      this.serviceCtx = serviceCtx;
   }

   /**
    * Reads the barcode layout once in its constructor, then parses any number of codes with it.
    * Positions are 1-based and -1 means "not configured".
    */
   public static class ProcessadorCodigoBarra {
      int posicaoCodProd;
      int tamanhoCodProd;
      int posicaoQuantidade;
      int tamanhoQuantidade;
      int decimaisQuantidade;
      int tamanhoCodBarra;
      /**
       * Set when DECQTD is exactly "-1": the number of quantity decimals then comes from each
       * product's DECQTD column.
       */
      boolean usaDecQtdProd;
      private EntityFacade dwfFacade;

      public ProcessadorCodigoBarra(EntityFacade dwfFacade) {
         this.posicaoCodProd = -1;
         this.tamanhoCodProd = -1;
         this.posicaoQuantidade = -1;
         this.tamanhoQuantidade = -1;
         this.decimaisQuantidade = -1;
         this.tamanhoCodBarra = -1;
         this.dwfFacade = dwfFacade;
         // The layout is read at construction, so an instance does not see later parameter
         // changes.
         this.buildFormatacaoCodBarras();
      }

      private void buildFormatacaoCodBarras() {
         try {
            // The parameter text is parsed as java.util.Properties, one KEY=value per line, for
            // example POSCODPROD=2.
            String parameterValue = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("com.formatacao.codbarra"));
            if(parameterValue != null) {
               Properties p = new Properties();
               p.load(new ByteArrayInputStream(parameterValue.getBytes()));

               String[] propertyNames = new String[]{"POSCODPROD", "TAMCODPROD", "POSQTD", "TAMQTD", "DECQTD", "TAMCODBARRA"};
               // A missing key makes new BigDecimal(null) throw. The catch below swallows it,
               // leaving this and every later field at -1, so temFormatacaoCodBarras returns
               // false.
               this.posicaoCodProd = (new BigDecimal(p.getProperty(propertyNames[0]))).intValue();
               this.tamanhoCodProd = (new BigDecimal(p.getProperty(propertyNames[1]))).intValue();
               this.posicaoQuantidade = (new BigDecimal(p.getProperty(propertyNames[2]))).intValue();
               this.tamanhoQuantidade = (new BigDecimal(p.getProperty(propertyNames[3]))).intValue();
               String decQtd = p.getProperty(propertyNames[4]);
               this.decimaisQuantidade = (new BigDecimal(decQtd)).intValue();
               // Compares the raw text, so only the literal "-1" switches to per-product decimals.
               if("-1".equals(decQtd)) {
                  this.usaDecQtdProd = true;
               }

               // TAMCODBARRA is optional; while it stays -1, parseCodigoBarras skips the length
               // check.
               if(p.getProperty(propertyNames[5]) != null) {
                  this.tamanhoCodBarra = (new BigDecimal(p.getProperty(propertyNames[5]))).intValue();
               }
            }
         } catch (Exception ex) {
            // Any parse failure is ignored; fields not yet assigned keep -1 and the layout counts
            // as absent.
            ;
         }

      }

      /**
       * The layout is usable only when all four position/size values are set and decimals are
       * either fixed or taken from the product.
       */
      private boolean temFormatacaoCodBarras() throws Exception {
         return this.posicaoCodProd > -1 && this.tamanhoCodProd > -1 && this.posicaoQuantidade > -1 && this.tamanhoQuantidade > -1 && (this.decimaisQuantidade > -1 || this.usaDecQtdProd);
      }

      /**
       * inicio is 1-based: inicio=2, quantidade=5 reads substring(1, 6), the 2nd to 6th
       * characters. Non-numeric text throws NumberFormatException rather than MalformedBarcode.
       */
      private BigDecimal getBigDecimalValueFromCodigoBarras(String codBarras, int inicio, int quantidade) throws Exception {
         try {
            int i = --inicio + quantidade;
            return new BigDecimal(codBarras.substring(inicio, i));
         } catch (StringIndexOutOfBoundsException e) {
            StringBuffer msg = new StringBuffer();
            msg.append("Não foi possível extrair as informações do código de barras ").append(codBarras);
            msg.append(" na posição [").append(--inicio).append(", ").append(inicio + quantidade).append("].");
            LancadorItensCodigoBarrasHelper.MalformedBarcode error = new LancadorItensCodigoBarrasHelper.MalformedBarcode(msg.toString());
            error.initCause(e);
            throw error;
         }
      }

      /**
       * Rejects registering a barcode starting with '2' that the configured layout can parse,
       * while the starting-with-2 parameter is on.
       */
      public void validarCadastroCodigoBarras(String codigoBarras) throws Exception {
         boolean usaFormatacaoCodBarras = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
         if(!StringUtils.isEmpty(codigoBarras) && usaFormatacaoCodBarras && '2' == codigoBarras.charAt(0)) {
            // only codes that do not fit the scale barcode layout may be registered
            try {
               // A null date makes getPreco use today.
               this.parseCodigoBarras(codigoBarras, null);
            } catch (LancadorItensCodigoBarrasHelper.MalformedBarcode ignored) {
               // A code that cannot be parsed with the layout does not collide with it, so
               // registration is allowed.
               return;
            } catch (Exception ignored) {
               // Other failures, such as product lookup or price errors, fall through to the
               // rejection below.
               ;
            }

            Exception e = new Exception("Não é permitido cadastrar código de barras iniciado em 2 que case com a formatação de código de barras (parâmetro FORMABARRASQTD) juntamente com o parâmetro CODBARDECOMP2 ligado.");
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03947", e);
         }

      }

      /**
       * Returns CODPROD, CODBARRAS and QTD. The quantity is read from the barcode when a layout
       * exists, else derived from the embedded total value divided by the retail price for BALANCA
       * products.
       */
      public Map<String, Object> parseCodigoBarras(String codBarras, Timestamp dtNeg) throws Exception {
         // With TAMCODBARRA set, e.g. 13, a 12-character code is rejected as malformed, and
         // callers fall back to a normal lookup.
         if(this.tamanhoCodBarra > 0 && this.tamanhoCodBarra != codBarras.length()) {
            MalformedBarcode e = new MalformedBarcode("O tamanho do código de barras inserido não é o igual ao tamanho definido para códigos de barras de balança e por isso será lido como um código de barras normal.");
            throw (MalformedBarcode)SKError.registry(TSLevel.ERROR, "CORE_E03948", e);
         } else {
            Map<String, Object> result = new HashMap<>();
            BigDecimal qtd = BigDecimal.ZERO;
            DynamicVO produtoVO = null;
            // Default product code from characters 2 to 6; it is kept only when no complete layout
            // is configured.
            BigDecimal codProd = this.getBigDecimalValueFromCodigoBarras(codBarras, 2, 5);
            if(this.temFormatacaoCodBarras()) {
               codProd = this.getBigDecimalValueFromCodigoBarras(codBarras, this.posicaoCodProd, this.tamanhoCodProd);
               produtoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
               int decQtd = this.decimaisQuantidade;
               if(decQtd == -1 && this.usaDecQtdProd) {
                  // Fixed decimals are -1 only when usaDecQtdProd is set, so this replaces them
                  // with the product's own DECQTD.
                  decQtd = produtoVO.asInt("DECQTD");
               }

               qtd = this.getBigDecimalValueFromCodigoBarras(codBarras, this.posicaoQuantidade, this.tamanhoQuantidade);
               // Scales the digits by 10^decQtd: digits "01500" with decQtd 3 give 1500 / 1000 =
               // 1.5. Dividing by a power of ten always terminates, so no MathContext is needed.
               qtd = qtd.divide(BigDecimal.valueOf(Math.pow(10.0D, (double)decQtd)));
               // Products not marked USACODBARRASQTD get quantity 1 even though the barcode
               // carries digits.
               if(!"S".equals(produtoVO.asString("USACODBARRASQTD"))) {
                  qtd = BigDecimal.ONE;
               }
            }

            // Zero quantity means no layout was applied or the embedded digits were all zero; only
            // then is the quantity derived from value and price.
            if(qtd.compareTo(BigDecimal.ZERO) == 0) {
               produtoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
               if("S".equals(produtoVO.asString("BALANCA"))) {
                  // The retail price is rounded to two places before it is used as the divisor.
                  BigDecimal precoVenda = BigDecimalUtil.getRounded(this.getPreco(dtNeg, codProd), 2);
                  // Characters 8 to 12 hold the total value, scaled down by
                  // BigDecimalUtil.CEM_VALUE.
                  BigDecimal valorTotal = this.getBigDecimalValueFromCodigoBarras(codBarras, 8, 5);
                  valorTotal = valorTotal.divide(BigDecimalUtil.CEM_VALUE);
                  valorTotal = BigDecimalUtil.getRounded(valorTotal, 2);
                  // Quantity = value / price, rounded to the product's DECQTD places: value 12.50
                  // and price 5.00 give 2.5. Non-BALANCA products keep quantity zero here.
                  qtd = BigDecimalUtil.getRounded(valorTotal.divide(precoVenda, LancadorItensCodigoBarrasHelper.MATH_CTX), produtoVO.asBigDecimalOrZero("DECQTD").intValue());
               }
            }

            // For CODBARBALANCA products the decimal point is moved out of the quantity: 1.5
            // (scale 1) becomes 15.
            if("S".equals(produtoVO.asString("CODBARBALANCA")) && qtd.scale() > 0) {
               qtd = qtd.movePointRight(qtd.scale());
            }

            // The code returned for the later lookup is the product's REFERENCIA if set, else the
            // first alternative volume's CODBARRA, else the scanned code itself.
            String codBarrasProduto = codBarras;
            if(StringUtils.isNotEmpty(produtoVO.asString("REFERENCIA"))) {
               codBarrasProduto = produtoVO.asString("REFERENCIA");
            } else {
               // Only the first alternative volume returned is considered; which one comes first
               // depends on the finder's result order.
               Collection<DynamicVO> volumeAlternativo = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[]{codProd}));
               if(!volumeAlternativo.isEmpty()) {
                  DynamicVO volumeAlternativoVO = (DynamicVO)volumeAlternativo.iterator().next();
                  if(StringUtils.isNotEmpty(volumeAlternativoVO.asString("CODBARRA"))) {
                     codBarrasProduto = volumeAlternativoVO.asString("CODBARRA");
                  }
               }
            }

            result.put("CODPROD", codProd);
            result.put("CODBARRAS", codBarrasProduto);
            result.put("QTD", qtd);
            return result;
         }
      }

      /**
       * Looks up the sale price on the retail table named by "com.cod.tabela.varejo". A zero table
       * code uses ComercialUtils.obtemPrecoTabelaZero instead of resolving a table number.
       */
      private BigDecimal getPreco(Timestamp data, BigDecimal codProd) throws Exception {
         BigDecimal precoVenda = BigDecimal.ZERO;
         // A null negotiation date falls back to today.
         Timestamp dt = data == null?new Timestamp(TimeUtils.getToday()):data;
         BigDecimal codTabVarejo = (BigDecimal)MGECoreParameter.getParameter("com.cod.tabela.varejo");
         // A zero or missing price raises LancadorItensCodigoBarrasException, the one error type
         // getProdutoPorCodigoBarras lets escape from the embedded parsing.
         if(codTabVarejo.compareTo(BigDecimal.ZERO) == 0) {
            precoVenda = ComercialUtils.obtemPrecoTabelaZero(codProd, BigDecimal.ZERO, dt, null).getValorVenda();
            if(precoVenda.compareTo(BigDecimal.ZERO) == 0) {
               LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException e = new LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException("Produto [" + codProd + "] na tabela [" + codTabVarejo + "] com preço de tabela igual a ZERO ou não cadastrado.");
               throw (LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException)SKError.registry(TSLevel.ERROR, "CORE_E03951", e);
            }
         } else {
            // Resolves the table number in effect on dt; null means no table applies on that date.
            BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(dt, codTabVarejo);
            if(nuTab == null) {
               LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException e1 = new LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException("Não encontrado preço para o produto [" + codProd + "] na tabela [" + codTabVarejo + "].");
               throw (LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException)SKError.registry(TSLevel.ERROR, "CORE_E03949", e1);
            }

            precoVenda = ComercialUtils.obtemPreco2(nuTab, codProd, dt);
            if(precoVenda.compareTo(BigDecimal.ZERO) == 0) {
               LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException e2 = new LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException("Produto [" + codProd + "] na tabela [" + codTabVarejo + "] com preço de tabela igual a ZERO.");
               throw (LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException)SKError.registry(TSLevel.ERROR, "CORE_E03950", e2);
            }
         }

         return precoVenda;
      }
   }

   /**
    * Same lookup without a note, so no default location is added.
    */
   public Element getProdutoPorCodigoBarras(String codBarras, BigDecimal codEmp, Timestamp dtNeg, String controle) throws Exception {
      return this.getProdutoPorCodigoBarras(codBarras, codEmp, dtNeg, controle, null);
   }

   public Element getProdutoPorCodigoBarras(String codBarras, BigDecimal codEmp, Timestamp dtNeg, String controle, BigDecimal nuNota) throws Exception {
      // Runs before any parsing; it may add a client event and throw ServiceCanceledException.
      this.validarControle(codBarras, controle, codEmp);
      BigDecimal qtd = null;
      boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
      // charAt(0) needs a non-empty code; an empty string throws here when the parameter is on.
      if(formatacaoCodbarraIniciandoCom2 && '2' == codBarras.charAt(0)) {
         try {
            LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(this.dwfEntityFacade);
            Map<String, Object> result = processador.parseCodigoBarras(codBarras, dtNeg);
            // With USACODBARRASCONCATWMS = "S" on the company, the scanned code is kept for the
            // lookup and only the parsed quantity is used.
            DynamicVO empVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            if(!"S".equals(empVO.asString("USACODBARRASCONCATWMS"))) {
               codBarras = (String)result.get("CODBARRAS");
            }

            qtd = (BigDecimal)result.get("QTD");
         } catch (LancadorItensCodigoBarrasHelper.LancadorItensCodigoBarrasException ex) {
            // Price errors reach the caller.
            throw ex;
         } catch (Exception ignored) {
            ;
         }
      }

      Map<String, Object> dadosProduto = this.getDadosProdutoPorCodBarra(codEmp, codBarras, controle);
      DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{dadosProduto.get("CODPROD")});
      dadosProduto.put("DECQTD", produtoVO.asBigDecimalOrZero("DECQTD"));
      // A null or zero parsed quantity defaults to 1.
      if(qtd != null && qtd.compareTo(BigDecimal.ZERO) != 0) {
         dadosProduto.put("QUANTIDADE", qtd);
      } else {
         dadosProduto.put("QUANTIDADE", BigDecimal.ONE);
      }

      // A null nuNota counts as zero, so the default location is added only for an existing note.
      if((BigDecimalUtil.getValueOrZero(nuNota)).intValue() > 0) {
         BigDecimal codProd = new BigDecimal(dadosProduto.get("CODPROD").toString());
         String localPadrao = this.getLocalPadrao(codProd, nuNota);
         // An empty string is sent when no location could be resolved, so the attribute is still
         // present.
         if(localPadrao != null) {
            dadosProduto.put("LOCALPADRAO", localPadrao);
         } else {
            dadosProduto.put("LOCALPADRAO", "");
         }
      }

      Element dadosProdutoElem = new Element("dadosProduto");

      // Each map entry becomes one attribute. The set varies by the lookup branch that matched;
      // for example, USALOCAL comes only from the stock, reference or follow-up queries.
      for(Map.Entry<String, Object> entry : dadosProduto.entrySet()) {
         XMLUtils.setAttibuteValue(dadosProdutoElem, entry.getKey(), entry.getValue());
      }

      return dadosProdutoElem;
   }

   /**
    * Builds "code - description" for the stock location that CentralItemNota.getLocal picks for
    * the product on this note. Errors are printed and swallowed, and null is returned unless both
    * parts were found.
    */
   private String getLocalPadrao(BigDecimal codProd, BigDecimal nuNota) {
      DynamicVO cabVO = null;
      DynamicVO localVO = null;
      BigDecimal localOrigem = null;
      String descrLocal = null;
      String localText = null;

      try {
         cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
         if(cabVO != null) {
            localOrigem = CentralItemNota.getLocal(BigDecimal.ZERO, BigDecimal.ZERO, codProd, cabVO, false, null);
         }

         // Without a location code the description is not looked up and the result stays null.
         if(localOrigem != null) {
            localVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalEstoque", localOrigem);
            descrLocal = localVO.asString("DESCRLOCAL");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(localOrigem != null && descrLocal != null) {
         localText = localOrigem.toString() + " - " + descrLocal;
      }

      return localText;
   }

   /**
    * When "com.inf.dtval.lancto.por.codbarra" is on, no lot was sent and the product is
    * lot-controlled, this adds the named client event and cancels the service instead of returning
    * data.
    */
   private void validarControle(String codBarras, String controle, BigDecimal codEmp) throws Exception {
      boolean paramInformarDtValidadeLanctoCodBarras = MGECoreParameter.getParameterAsBoolean("com.inf.dtval.lancto.por.codbarra");
      if(paramInformarDtValidadeLanctoCodBarras && StringUtils.isEmpty(controle) && this.informarControle(codBarras, codEmp)) {
         this.serviceCtx.addClientEvent("br.com.meldaria.modelcore.comercial.lancador.itens.codbarras", new Element("response"));
         throw new ServiceCanceledException();
      }
   }

   /**
    * Tries the sources in this order and stops at the first match: stock rows (TGFEST),
    * alternative volumes, product REFERENCIA, then the barcode registry. If none matches, it
    * throws "Produto inexistente."
    */
   private Map<String, Object> getDadosProdutoPorCodBarra(BigDecimal codEmp, String codBarra, String controle) throws Exception {
      Map<String, Object> dadosProduto = new HashMap<>();
      JdbcWrapper jdbc = null;

      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         // Rows are ordered by stock descending, so the record with the largest stock wins.
         ResultSet rsetTgfEst = this.getResultSetTgfEst(codEmp, codBarra, controle, jdbc);
         if(rsetTgfEst.next()) {
            dadosProduto.put("CODBARRA", codBarra);
            dadosProduto.put("CODPROD", rsetTgfEst.getBigDecimal("CODPROD"));
            dadosProduto.put("CODLOCAL", rsetTgfEst.getBigDecimal("CODLOCAL"));
            dadosProduto.put("CONTROLE", rsetTgfEst.getString("CONTROLE"));
            dadosProduto.put("USALOCAL", rsetTgfEst.getString("USALOCAL"));
            dadosProduto.put("CODVOL", "");
         } else {
            Collection<DynamicVO> volumesAlternativo = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[]{codBarra}));
            DynamicVO volumeAlternativoVO;
            Collection<DynamicVO> produtos;
            if(!volumesAlternativo.isEmpty()) {
               volumeAlternativoVO = (DynamicVO)volumesAlternativo.iterator().next();
               dadosProduto.put("CODBARRA", codBarra);
               dadosProduto.put("CODPROD", volumeAlternativoVO.asBigDecimal("CODPROD"));
               dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
               dadosProduto.put("CONTROLE", volumeAlternativoVO.asString("CONTROLE"));
               // A lot supplied by the caller must exist in stock for the product; it then
               // replaces the volume's own CONTROLE.
               if(StringUtils.isNotEmpty(controle)) {
                  this.validarValidadeEstoqueControle(volumeAlternativoVO.asBigDecimal("CODPROD"), controle);
                  dadosProduto.put("CONTROLE", controle);
               }

               dadosProduto.put("CODVOL", volumeAlternativoVO.asString("CODVOL"));
            } else {
               produtos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{codBarra}));
               DynamicVO codigoBarraVO;
               if(!produtos.isEmpty()) {
                  codigoBarraVO = (DynamicVO)produtos.iterator().next();
                  dadosProduto.put("CODBARRA", codBarra);
                  dadosProduto.put("CODPROD", codigoBarraVO.asBigDecimal("CODPROD"));
                  dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
                  // A single space stands for "no lot" unless the caller supplied one.
                  dadosProduto.put("CONTROLE", " ");
                  dadosProduto.put("USALOCAL", codigoBarraVO.asString("USALOCAL"));
                  if(StringUtils.isNotEmpty(controle)) {
                     this.validarValidadeEstoqueControle(codigoBarraVO.asBigDecimal("CODPROD"), controle);
                     dadosProduto.put("CONTROLE", controle);
                  }

                  dadosProduto.put("CODVOL", "");
               } else {
                  Collection<DynamicVO> codigosBarra = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[]{codBarra}));
                  if(!codigosBarra.isEmpty()) {
                     codigoBarraVO = (DynamicVO)codigosBarra.iterator().next();
                     dadosProduto.put("CODBARRA", codBarra);
                     dadosProduto.put("CODPROD", codigoBarraVO.asBigDecimal("CODPROD"));
                     dadosProduto.put("CODLOCAL", BigDecimal.ZERO);
                     dadosProduto.put("CONTROLE", " ");
                     if(StringUtils.isNotEmpty(controle)) {
                        this.validarValidadeEstoqueControle(codigoBarraVO.asBigDecimal("CODPROD"), controle);
                        dadosProduto.put("CONTROLE", controle);
                     }

                     // The registry's unit is passed on only when
                     // "mgecom.usa.volume.lancamento.cod.barras" is on; otherwise it is empty.
                     if(MGECoreParameter.getParameterAsBoolean("mgecom.usa.volume.lancamento.cod.barras")) {
                        dadosProduto.put("CODVOL", codigoBarraVO.asString("CODVOL"));
                     } else {
                        dadosProduto.put("CODVOL", "");
                     }
                  } else if(dadosProduto.isEmpty()) {
                     Exception e = new Exception("Produto inexistente.");
                     throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03953", e);
                  }
               }
            }

            // Fills USALOCAL for the branches that did not set it, the alternative-volume and
            // registry matches.
            if(dadosProduto.containsKey("CODPROD") && !dadosProduto.containsKey("USALOCAL")) {
               NativeSql nativeSql = new NativeSql(jdbc);
               nativeSql.appendSql("SELECT USALOCAL FROM TGFPRO WHERE CODPROD = :CODPROD ");
               nativeSql.setNamedParameter("CODPROD", dadosProduto.get("CODPROD"));
               ResultSet rs = nativeSql.executeQuery();
               rs.next();
               // Any value other than "N", including null, is reported as "S".
               dadosProduto.put("USALOCAL", "N".equals(rs.getString(1))?"N":"S");
            }
         }
      } finally {
         // Closes the session on every path, including the "Produto inexistente." error. The stock
         // ResultSet is fully read before this point.
         JdbcWrapper.closeSession(jdbc);
      }

      return dadosProduto;
   }

   /**
    * Stock rows whose barcode equals codBarra, optionally narrowed by company and lot, joined to
    * the product for USALOCAL.
    */
   private ResultSet getResultSetTgfEst(BigDecimal codEmp, String codBarra, String controle, JdbcWrapper jdbc) throws Exception {
      NativeSql queTGFEST = new NativeSql(jdbc);
      queTGFEST.appendSql("SELECT EST.CODPROD, EST.CODLOCAL, EST.CONTROLE, PRO.USALOCAL");
      queTGFEST.appendSql(" FROM TGFEST EST, TGFPRO PRO");
      queTGFEST.appendSql(" WHERE PRO.CODPROD = EST.CODPROD");
      queTGFEST.appendSql(" \tAND EST.CODBARRA = :CODBARRA");
      queTGFEST.setNamedParameter("CODBARRA", codBarra);
      // Filters by company only when "com.usa.empresa.nota.busca.estoque.codbarra" is on;
      // otherwise stock of any company can match.
      if(MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra")) {
         queTGFEST.appendSql(" AND EST.CODEMP = :CODEMP");
         queTGFEST.setNamedParameter("CODEMP", codEmp);
      }

      if(StringUtils.isNotEmpty(controle)) {
         queTGFEST.appendSql(" AND EST.CONTROLE = :CONTROLE");
         queTGFEST.setNamedParameter("CONTROLE", controle);
      }

      queTGFEST.appendSql(" ORDER BY EST.ESTOQUE DESC");
      ResultSet rsetTgfEst = queTGFEST.executeQuery();
      return rsetTgfEst;
   }

   /**
    * Throws when no stock record has this product and lot.
    */
   private void validarValidadeEstoqueControle(BigDecimal codProd, String controle) throws Exception {
      Collection<DynamicVO> estoque = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque", "this.CODPROD = ? and this.CONTROLE = ?", new Object[]{codProd, controle}));
      if(estoque.isEmpty()) {
         Exception e = new Exception("O Lote informado não é válido para o produto.");
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03954", e);
      }
   }

   /**
    * Finds the product for the barcode across volumes, stock, reference and registry; if several
    * products match, MAX picks the highest code. Returns true only when that product's stock
    * control type for the company is "L".
    */
   private boolean informarControle(String codBarras, BigDecimal codEmp) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
         NativeSql queTipoControleEstoque = new NativeSql(jdbc);
         queTipoControleEstoque.appendSql("SELECT CODPROD ");
         queTipoControleEstoque.appendSql("FROM TGFPRO ");
         queTipoControleEstoque.appendSql("WHERE CODPROD = ( ");
         queTipoControleEstoque.appendSql("\tSELECT MAX(CODPROD) ");
         queTipoControleEstoque.appendSql("\t\tFROM (SELECT CODPROD FROM TGFVOA WHERE CODBARRA = :CODBARRA");
         queTipoControleEstoque.appendSql("\t\tUNION");
         queTipoControleEstoque.appendSql("\t\tSELECT CODPROD FROM TGFEST WHERE CODBARRA = :CODBARRA");
         queTipoControleEstoque.appendSql("\t\tUNION");
         queTipoControleEstoque.appendSql("\t\tSELECT CODPROD FROM TGFPRO WHERE REFERENCIA = :CODBARRA");
         queTipoControleEstoque.appendSql("\t\tUNION");
         queTipoControleEstoque.appendSql("\t\tSELECT CODPROD FROM TGFBAR WHERE CODBARRA = :CODBARRA");
         queTipoControleEstoque.appendSql("\t\t)) ");
         queTipoControleEstoque.setNamedParameter("CODBARRA", codBarras);
         ResultSet rsetTipoControleEstoque = queTipoControleEstoque.executeQuery();
         // An unknown barcode needs no lot prompt, and the normal lookup later reports the missing
         // product.
         if(!rsetTipoControleEstoque.next()) {
            return false;
         }

         BigDecimal codProd = rsetTipoControleEstoque.getBigDecimal("CODPROD");
         return "L".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd));
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
   }

   static {
      // 16 significant digits with HALF_UP: 10 / 3 gives 3.333333333333333.
      MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);
   }

   /**
    * Raised only for price problems in getPreco; getProdutoPorCodigoBarras rethrows this type and
    * swallows other parsing errors.
    */
   private static class LancadorItensCodigoBarrasException extends Exception {
      public LancadorItensCodigoBarrasException(String message) {
         super(message);
      }
   }

   /**
    * Signals that a barcode does not fit the configured layout or length. Callers use it to treat
    * the code as an ordinary barcode.
    */
   public static class MalformedBarcode extends Exception {
      public MalformedBarcode() {
      }

      public MalformedBarcode(String msg) {
         super(msg);
      }
   }
}
