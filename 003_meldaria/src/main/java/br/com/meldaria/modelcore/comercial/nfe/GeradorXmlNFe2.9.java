package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.jdom.Element;

public class GeradorXmlNFe2 {
   /**
    * This format uses a point separator for XML values. dfValor2_pt is used only in error
    * messages.
    */
   private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

   private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);

   /**
    * matches() requires the whole string, so only exactly 2 or exactly 8 digits pass. "00" is the
    * value used for services.
    */
   private static final Pattern REGEX_VALIDA_NCM = Pattern.compile("[0-9]{2}|[0-9]{8}");
   private boolean paramVlrOutroItensSemICMS;
   private NativeSql queTGFIIIItens;
   private NativeSql queTotTGFIII;
   private NativeSql queTotTGFIDI;
   private NativeSql queIPIDEVOL;
   private ResultSet rsetTGFCAB;
   private DynamicVO tipoOperacaoVO;
   private DynamicVO produtoVO;
   private boolean geracaoApenasXmlConferencia;
   private BigDecimal difOutrosNotaImportacao;
   private TotaisItens totaisItens;
   private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
   private boolean processandoUltimoItemAgrupado;
   private BigDecimal totalVOutrosItens;
   private int numeroItem;
   private boolean ehVersaoNFe3 = false;
   private boolean ehNFCe = false;
   private Collection<BigDecimal> numNotaNFEOrigem;
   private int versaoNFe;

   private void addExtIpiTo(Element prod, DynamicVO ipiVO) throws Exception {
      boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));
      String extIpi = null;
      if (!ehServico) {
         if (ipiVO != null) {
            extIpi = ipiVO.asBigDecimalOrZero("CODEXNCM").toString();
         }

         // A nonzero product CODEXNCM overrides the one from ipiVO. A value of 5 is padded to
         // "005". Services never get EXTIPI.
         if (!BigDecimalUtil.ZERO_VALUE.equals(this.produtoVO.asBigDecimalOrZero("CODEXNCM"))) {
            extIpi = this.produtoVO.asBigDecimalOrZero("CODEXNCM").toString();
         }

         extIpi = StringUtils.padl(extIpi, 3, '0');
      }

      if (!StringUtils.isEmpty(extIpi)) {
         XMLUtils.addContentElement(prod, "EXTIPI", extIpi);
      }

   }

   private void addNcmTo(Element prod, DynamicVO ipiVO) throws SQLException, Exception {
      boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));
      String ncm;
      if (ehServico) {
         ncm = "00";
      } else {
         // These three CODCFO values always get the all-zero NCM. The product's own NCM is then
         // ignored.
         if (Arrays.asList(5206, 6206, 7206).contains(this.iteAgrupada.getInt("CODCFO"))) {
            ncm = "00000000";
         } else {
            ncm = StringUtils.secureSubstring(this.produtoVO.asString("NCM"), 0, 8);
            ncm = StringUtils.getEmptyAsNull(ncm);
            // CODFISIPI is used only when the product's NCM, cut to 8 characters, is empty.
            if (StringUtils.isEmpty(ncm) && ipiVO != null) {
               ncm = StringUtils.secureSubstring(ipiVO.asString("CODFISIPI"), 0, 8);
               ncm = StringUtils.getEmptyAsNull(ncm);
            }

            // A missing NCM becomes "", which fails the pattern and aborts with the note and
            // product in the message.
            ncm = StringUtils.getNullAsEmpty(ncm);
            if (!REGEX_VALIDA_NCM.matcher(ncm).matches()) {
               throw new Exception(
                     "C\u00f3digo NCM inv\u00e1lido na nota " + this.rsetTGFCAB.getInt("NUNOTA") + ", produto " + this.produtoVO.asBigDecimalOrZero("CODPROD") + ": " + ncm);
            }
         }
      }

      XMLUtils.addContentElement(prod, "NCM", ncm);
   }

   private void addCestTo(Element prod) throws SQLException, Exception {
      // CEST is zero-filled to 7 digits, so 123 becomes "0000123".
      if (!BigDecimalUtil.isEmpty(this.iteAgrupada.getBigDecimal("CODESPECST"))) {
         XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(this.iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));
      }

   }

   private void adicionaImpostosProporcionais(Element prod, double vDesc) throws Exception {
      int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
      // This single slot is reused for every tax lookup. Each read sees only the most recent
      // getImpostoItem result, so the order of lookups matters.
      ImpostoItem[] impostoItem = new ImpostoItem[]{this.getImpostoItem(seqItem, 6, 3)};
      if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
         XMLUtils.addContentElement(prod, "vFrete", dfValor2_en.format(impostoItem[0].base));
      }

      impostoItem[0] = this.getImpostoItem(seqItem, 6, 4);
      if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
         XMLUtils.addContentElement(prod, "vSeg", dfValor2_en.format(impostoItem[0].base));
      }

      if (vDesc > 0.0D) {
         XMLUtils.addContentElement(prod, "vDesc", dfValor2_en.format(vDesc));
      }

      BigDecimal valorOutrosItemSemArred = BigDecimal.ZERO;
      BigDecimal totalOutrosNota = BigDecimal.ZERO;
      if ("S".equals(this.tipoOperacaoVO.asString("DIGINFIMPORTA"))) {
         // For import operations, the note's vOutro is the sum of highlight, interest and
         // packaging values, with a null column counted as zero.
         totalOutrosNota = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRDESTAQUE"))
               .add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRJURO"))).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLREMB")));
         if (totalOutrosNota.compareTo(BigDecimal.ZERO) != 0) {
            ResultSet rsetTotTGFIII = null;
            ResultSet rsetTotTGFIDI = null;

            try {
               ResultSet rsetTGFIIIItens;
               BigDecimal totalOutrosItens;
               // On the first item, checks the note's total against the sum of all items
               if (this.numeroItem == 1) {
                  rsetTGFIIIItens = null;
                  this.queTGFIIIItens.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
                  totalOutrosItens = BigDecimal.ZERO;

                  try {
                     // The loop body runs before the update expression, so each row's ICMS value
                     // is fetched first and then summed with that row's customs, PIS and COFINS
                     // values. When paramVlrOutroItensSemICMS is set, ICMS is left out of both
                     // this check and the item value.
                     for(rsetTGFIIIItens = this.queTGFIIIItens.executeQuery(); rsetTGFIIIItens.next(); totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.getRounded(
                           rsetTGFIIIItens.getDouble("VLRDESPADUA") + rsetTGFIIIItens.getDouble("VLRPISIMP") + rsetTGFIIIItens.getDouble("VLRCOFINSIMP")
                                 + (!this.paramVlrOutroItensSemICMS && impostoItem[0] != null ? impostoItem[0].valor : 0.0D),
                           2))) {
                        if (!this.paramVlrOutroItensSemICMS) {
                           impostoItem[0] = this.getImpostoItem(rsetTGFIIIItens.getInt("SEQUENCIA"), 1);
                        }
                     }
                  } finally {
                     JdbcUtils.closeResultSet(rsetTGFIIIItens);
                  }

                  // This difference is set only when numeroItem is 1. Later items of the same note
                  // read the value left by the first item and consume it one cent at a time below.
                  this.difOutrosNotaImportacao = BigDecimalUtil.getRounded(totalOutrosNota.subtract(totalOutrosItens), 2);
                  // A difference strictly between -1.00 and 1.00 is accepted as rounding. For
                  // example, note 100.00 against items 99.20 passes, but against 98.90 it throws.
                  if (this.difOutrosNotaImportacao.doubleValue() <= -1.0D) {
                     throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MENOR que a soma do <vOutro> "
                           + dfValor2_pt.format(totalOutrosItens) + " dos itens.");
                  }

                  if (this.difOutrosNotaImportacao.doubleValue() >= 1.0D) {
                     throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MAIOR que a soma do <vOutro> "
                           + dfValor2_pt.format(totalOutrosItens) + " dos itens.");
                  }
               }

               this.queTotTGFIII.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
               this.queTotTGFIII.setNamedParameter("SEQUENCIA", seqItem);
               rsetTotTGFIII = this.queTotTGFIII.executeQuery();
               this.queTotTGFIDI.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
               this.queTotTGFIDI.setNamedParameter("SEQUENCIA", seqItem);
               rsetTotTGFIDI = this.queTotTGFIDI.executeQuery();
               if (!this.paramVlrOutroItensSemICMS) {
                  impostoItem[0] = this.getImpostoItem(seqItem, 1);
               }

               if (rsetTotTGFIII.next()) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRDESPADUA")));
               }

               if (rsetTotTGFIDI.next()) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(
                        BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRPISIMP")).add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRCOFINSIMP"))));
               }

               if (impostoItem[0] != null && impostoItem[0].valor > 0.0D && !this.paramVlrOutroItensSemICMS) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               }

               // Spreads the rounding difference between note and items one cent at a time
               BigDecimal difOutrosItem = valorOutrosItemSemArred.subtract(BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2));
               BigDecimal vlrAjusteImportacao = BigDecimal.valueOf(0.01D);
               // Worked example with the note short by 0.02 (difference positive): an item of
               // 10.004 rounds down by 0.004, so it becomes 10.01 and the difference drops to
               // 0.01. With a negative difference, an item that would round up, such as 10.006, is
               // truncated to 10.00 and the difference rises by 0.01.
               if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) < 0) {
                  if (difOutrosItem.compareTo(BigDecimal.ZERO) < 0) {
                     valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2);
                     this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.add(vlrAjusteImportacao), 2);
                  }
               } else if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) > 0 && difOutrosItem.compareTo(BigDecimal.ZERO) > 0) {
                  valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2).add(vlrAjusteImportacao);
                  this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.subtract(vlrAjusteImportacao), 2);
               }
            } finally {
               JdbcUtils.closeResultSet(rsetTotTGFIII);
               JdbcUtils.closeResultSet(rsetTotTGFIDI);
            }
         }

         // IPI returned by a commercial company goes into vOutro and is also accumulated for the
         // note totals.
         if (this.isItemDevolIpiEmpresaComercial()) {
            impostoItem[0] = this.getImpostoItem(seqItem, 3);
            if (impostoItem[0] != null && impostoItem[0].valor > 0.0D) {
               valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               this.totaisItens.acumVlrIpiDevol += impostoItem[0].valor;
            }
         }
      } else {
         boolean temImpostosVOutros = false;
         impostoItem[0] = this.getImpostoItem(seqItem, 6, 5);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         impostoItem[0] = this.getImpostoItem(seqItem, 6, 6);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         impostoItem[0] = this.getImpostoItem(seqItem, 6, 7);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         boolean isDevolIpiEmpComercial = this.isItemDevolIpiEmpresaComercial();
         if (isDevolIpiEmpComercial) {
            impostoItem[0] = this.getImpostoItem(seqItem, 3);
            if (impostoItem[0] != null && impostoItem[0].valor > 0.0D) {
               valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               temImpostosVOutros = true;
               this.totaisItens.acumVlrIpiDevol += impostoItem[0].valor;
            }
         }

         boolean notaTemDestaque = this.rsetTGFCAB.getDouble("VLRDESTAQUE") > 0.0D;
         boolean notaTemJuros = this.rsetTGFCAB.getDouble("VLRJURO") > 0.0D;
         // Packaging counts only when TIPIPIEMB is "I". Any other value is treated as zero here
         // and in the sum below.
         boolean notaTemEmbalagem = ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D) > 0.0D;
         // Header expenses are spread to the item only when no item-level vOutro amount was found.
         // At least one present expense must also lack its PISPROP flag on the operation type.
         if (!temImpostosVOutros && (notaTemDestaque && !this.tipoOperacaoVO.asBoolean("PISPROPDESTAQUE") || notaTemJuros && !this.tipoOperacaoVO.asBoolean("PISPROPJURO")
               || notaTemEmbalagem && !this.tipoOperacaoVO.asBoolean("PISPROPEMBALAGEM"))) {
            double outrasDespesas = this.rsetTGFCAB.getDouble("VLRDESTAQUE") + this.rsetTGFCAB.getDouble("VLRJURO")
                  + ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D);
            if (outrasDespesas > 0.0D) {
               // The last grouped item takes the remainder so the sum matches the note
               if (this.processandoUltimoItemAgrupado) {
                  // The remainder is taken against totalVOutrosItens, which grows at each emitted
                  // vOutro. For example, 10.00 split over three equal items gives 3.33, 3.33 and
                  // then 10.00 - 6.66 = 3.34.
                  valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens);
               } else {
                  // This value is unrounded. It is rounded to 2 places further down before it is
                  // accumulated.
                  valorOutrosItemSemArred = BigDecimal.valueOf(outrasDespesas).multiply(this.iteAgrupada.getProporcaoProdutoAgrupado());
               }
            }
         }
      }

      // Only a positive rounded value is written and added to the running total. Zero or negative
      // amounts emit no vOutro.
      valorOutrosItemSemArred = BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2);
      if (valorOutrosItemSemArred.compareTo(BigDecimal.ZERO) > 0) {
         this.totalVOutrosItens = this.totalVOutrosItens.add(valorOutrosItemSemArred);
         XMLUtils.addContentElement(prod, "vOutro", dfValor2_en.format(valorOutrosItemSemArred));
      }

   }

   private Element gerarImposto(DynamicVO produtoVO) throws Exception {
      produtoVO.asDymamicVO("GrupoProduto");
      Element imposto = new Element("imposto");
      this.addIcmsProdutoTo(imposto);
      // NFC-e items get neither IPI nor import tax groups.
      if (!this.ehNFCe) {
         this.addIpiTo(imposto);
      }

      this.addIssqnProdutoTo(imposto, produtoVO);
      if (!this.ehNFCe) {
         this.addImpostoDeImportacaoTo(imposto);
      }

      // PIS and COFINS are omitted when only the conference XML is generated.
      if (!this.geracaoApenasXmlConferencia) {
         this.addPisTo(imposto);
         this.addCofinsTo(imposto);
      }

      this.addIcmsDifalPartilhado(imposto);
      this.addCargaMediaTributaria(imposto, produtoVO);
      return imposto;
   }

   private void addIcmsDifalPartilhado(Element imposto) throws Exception {
      int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
      ImpostoItem impostoICMS = this.getImpostoItem(seqItem, 1);
      if (impostoICMS != null && impostoICMS.percPartDifal > 0.0D) {
         Element icmsUfDest = new Element("ICMSUFDest");
         XMLUtils.addContentElement(icmsUfDest, "vBCUFDest", dfValor2_en.format(impostoICMS.baseDifal));
         // vBCFCPUFDest is written only from versaoNFe 600 on.
         if (this.versaoNFe >= 600) {
            XMLUtils.addContentElement(icmsUfDest, "vBCFCPUFDest", dfValor2_en.format(impostoICMS.baseFcp));
         }

         XMLUtils.addContentElement(icmsUfDest, "pFCPUFDest", dfValor2_en.format(impostoICMS.percFcp));
         XMLUtils.addContentElement(icmsUfDest, "pICMSUFDest", dfValor2_en.format(impostoICMS.aliqIntDest));
         XMLUtils.addContentElement(icmsUfDest, "pICMSInter", dfValor2_en.format(impostoICMS.aliquotaDifal));
         XMLUtils.addContentElement(icmsUfDest, "pICMSInterPart", dfValor2_en.format(impostoICMS.percPartDifal));
         XMLUtils.addContentElement(icmsUfDest, "vFCPUFDest", dfValor2_en.format(impostoICMS.vlrFcp));
         XMLUtils.addContentElement(icmsUfDest, "vICMSUFDest", dfValor2_en.format(impostoICMS.vlrDifalDest));
         XMLUtils.addContentElement(icmsUfDest, "vICMSUFRemet", dfValor2_en.format(impostoICMS.vlrDifalRem));
         imposto.addContent(icmsUfDest);
         // This marks the note totals as carrying DIFAL so they can be written at the note level.
         this.totaisItens.temDifal = true;
      }

   }

   private double calculaValorTotalTrib(double percValorTrib) {
      // Worked example: unit price 10, discount 1, quantity 2 and 15% give (10 - 1) * 2 * 15 / 100
      // = 2.70.
      return (this.iteAgrupada.getDouble("VLRUNIT") - this.iteAgrupada.getDouble("VLRDESC")) * this.iteAgrupada.getDouble("QTDNEG") * percValorTrib / 100.0D;
   }

   private void gerarImpostoDevol(Element infNFe, Element det, DynamicVO produtoVO) throws Exception {
      Element ide = XMLUtils.getRequiredChild(infNFe, "ide");
      String finalidade = XMLUtils.getContentChildAsString(ide, "finNFe");
      // The impostoDevol tag needs a positive quantity, at least one origin note, finNFe "4" and
      // the version 3 flag.
      boolean addTagDevol = this.iteAgrupada.getBigDecimal("QTDNEG").compareTo(BigDecimal.ZERO) > 0 && !this.numNotaNFEOrigem.isEmpty() && "4".equals(finalidade)
            && this.ehVersaoNFe3;
      boolean isVlrIpiZero = this.iteAgrupada.getBigDecimal("VLRIPI").compareTo(BigDecimal.ZERO) == 0;
      if (addTagDevol && (isVlrIpiZero || this.isItemDevolIpiEmpresaComercial())) {
         Element impostoDevol = new Element("impostoDevol");
         Element ipi = new Element("IPI");
         BigDecimal qtdItemDevolvido = this.iteAgrupada.getBigDecimal("QTDNEG");
         BigDecimal porcIPI = null;
         BigDecimal vlrIPI = null;
         this.queIPIDEVOL.setNamedParameter("NUNOTA_DEV", this.iteAgrupada.getBigDecimal("NUNOTA"));
         this.queIPIDEVOL.setNamedParameter("SEQUENCIA_DEV", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
         ResultSet rset = null;

         try {
            rset = this.queIPIDEVOL.executeQuery();
            if (rset.next()) {
               BigDecimal qtdItensNotaOrig = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
               BigDecimal vlrIPINotaOrig = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIPI_DIN_ORIG"));
               // The original quantity and IPI must be positive, and the returned quantity must
               // not exceed the original. Otherwise no impostoDevol is written.
               if (qtdItensNotaOrig.compareTo(BigDecimal.ZERO) > 0 && vlrIPINotaOrig.compareTo(BigDecimal.ZERO) > 0 && qtdItemDevolvido.compareTo(qtdItensNotaOrig) <= 0) {
                  porcIPI = qtdItemDevolvido.divide(qtdItensNotaOrig, BigDecimalUtil.MATH_CTX);
                  if (isVlrIpiZero) {
                     // With no IPI on the returned item, the original IPI is prorated. For
                     // example, 3 of 10 units with 50.00 of IPI gives 15.00.
                     vlrIPI = BigDecimalUtil.getRounded(vlrIPINotaOrig.multiply(porcIPI), 2);
                  } else {
                     vlrIPI = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIPI_DIN"));
                  }

                  // The percentage is truncated, not rounded. For 3 of 7 units, 42.857... becomes
                  // 42.85.
                  porcIPI = BigDecimalUtil.truncate(porcIPI.multiply(BigDecimal.valueOf(100L)), 2);
                  XMLUtils.addContentElement(impostoDevol, "pDevol", dfValor2_en.format(porcIPI));
                  XMLUtils.addContentElement(ipi, "vIPIDevol", dfValor2_en.format(vlrIPI));
                  impostoDevol.addContent(ipi);
                  det.addContent(impostoDevol);
               }
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
         }
      }
   }

   private boolean isItemDevolIpiEmpresaComercial() {
      // All three conditions must hold. CSTIPI of -1 is the value tested here.
      return "B".equals(this.tipoOperacaoVO.asString("CALCICMS")) && "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && this.iteAgrupada.getInt("CSTIPI") == -1;
   }
}
