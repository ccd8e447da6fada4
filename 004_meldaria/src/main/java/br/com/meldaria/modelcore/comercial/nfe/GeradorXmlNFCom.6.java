package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {
	
	
	/**
	 * Writes vDesc and vOutro into prod. vDesc is raised by the valorDeson of the items found for
	 * types 6 and 7 and is written only when positive. vOutro follows import rules when
	 * DIGINFIMPORTA is "S", and tax and expense rules otherwise.
	 */
	private void adicionaImpostosProporcionais(Element prod, double vDesc) throws Exception {
	        int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
	        ImpostoItem imposto = this.getImpostoItem(seqItem, 6, 3);
	        imposto = this.getImpostoItem(seqItem, 6, 4);
	        ImpostoItem impostoItemPis = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 6);
			ImpostoItem impostoItemCofins = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 7);
			if (impostoItemPis != null) {
				vDesc += impostoItemPis.valorDeson;
			}

			if (impostoItemCofins != null) {
				vDesc += impostoItemCofins.valorDeson;
			}
	        
	        if (vDesc > 0.0D) {
	            XMLUtils.addContentElement(prod, "vDesc", this.dfValor2_en.format(vDesc));
	        }

	        BigDecimal valorOutrosItemSemArred = BigDecimal.ZERO;
	        BigDecimal totalOutrosNota = BigDecimal.ZERO;
	        BigDecimal impostosItem = this.calculaImpostosItem();
	        if ("S".equals(this.tipoOperacaoVO.asString("DIGINFIMPORTA"))) {
	            // The note-level vOutro is the highlighted value plus interest plus packaging,
	            // with nulls read as zero, minus calculaImpostosItem.
	            totalOutrosNota = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRDESTAQUE")).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRJURO"))).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLREMB"))).subtract(impostosItem);
	            BigDecimal somaIcmsItem = BigDecimal.ZERO;
	            // When the note-level vOutro is zero, the consistency check and the per-item
	            // import amounts are all skipped.
	            if (totalOutrosNota.compareTo(BigDecimal.ZERO) != 0) {
	                ResultSet rsetTotTGFIII = null;
	                ResultSet rsetTotTGFIDI = null;

	                try {
	                    if (this.numeroItem == 1) {
	                    	ResultSet rsetTGFIIIItens = null;
							this.queTGFIIIItens.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
							BigDecimal totalOutrosItens = BigDecimal.ZERO;

	                        try {
	                            rsetTGFIIIItens = this.queTGFIIIItens.executeQuery();

	                            while(rsetTGFIIIItens.next()) {
	                                imposto = this.getImpostoItem(rsetTGFIIIItens.getInt("SEQUENCIA"), 1);
	                                totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRDESPADUA")));
	                                // When this flag is set, only VLRDESPADUA counts toward the
	                                // items' vOutro.
	                                if (!this.paramImpTagExcNotaNacionalizacao) {
	                                    if (this.paramSomarVlrIiEmVlrOutrosVlrNota.isSomaImpostoDeImportacaoEmOutrosDoItemNoXML()) {
	                                        BigDecimal vlrImpostoImportacao = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRIMPOSTO"));
	                                        totalOutrosItens = totalOutrosItens.add(vlrImpostoImportacao);
	                                    }

	                                    if (this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota.isSomaPisCofinsEmOutrosDoItemNoXML()) {
	                                        BigDecimal vlrPis = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRPISIMP"));
	                                        BigDecimal vlrCofins = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRCOFINSIMP"));
	                                        totalOutrosItens = totalOutrosItens.add(vlrPis).add(vlrCofins);
	                                    }

	                                    if (imposto != null && (this.paramSomarVlrIcmsEmVlrOutrosVlrNota.isSomaIcmsEmOutrosDoItemNoXML() || !this.paramVlrOutroItensSemICMS)) {
	                                        totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.buildFromDouble(imposto.valor + imposto.vlrFCPInterno));
	                                    }
	                                }

	                                // Rounding happens after each row, so the sum compared with
	                                // the note is a sum of two-decimal steps.
	                                totalOutrosItens = BigDecimalUtil.getRounded(totalOutrosItens, 2);
	                            }
	                        } finally {
	                            JdbcUtils.closeResultSet(rsetTGFIIIItens);
	                        }

							if (this.paramVlrOutroNotaSemICMS && totalOutrosNota.compareTo(somaIcmsItem) >= 0) {
	                            totalOutrosNota = totalOutrosNota.subtract(somaIcmsItem);
	                        }

	                        // Only the first item runs this check, and the stored difference is
	                        // reused by every later item for the cent adjustment further down.
	                        // Items must therefore be processed in order starting at item 1. A gap
	                        // of 1.00 or more either way aborts generation; for example, a note of
	                        // 100.00 against items totalling 98.50 gives 1.50 and throws the MAIOR
	                        // error.
	                        this.difOutrosNotaImportacao = BigDecimalUtil.getRounded(totalOutrosNota.subtract(totalOutrosItens), 2);
	                        if (this.difOutrosNotaImportacao.doubleValue() <= -1.0D) {
	                            throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + this.dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MENOR que a soma do <vOutro> " + this.dfValor2_pt.format(totalOutrosItens) + " dos itens.");
	                        }

	                        if (this.difOutrosNotaImportacao.doubleValue() >= 1.0D) {
	                            throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + this.dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MAIOR que a soma do <vOutro> " + this.dfValor2_pt.format(totalOutrosItens) + " dos itens.");
	                        }
	                    }

	                    this.queTotTGFIII.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
	                    this.queTotTGFIII.setNamedParameter("SEQUENCIA", seqItem);
	                    rsetTotTGFIII = this.queTotTGFIII.executeQuery();
	                    this.queTotTGFIDI.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
	                    this.queTotTGFIDI.setNamedParameter("SEQUENCIA", seqItem);
	                    rsetTotTGFIDI = this.queTotTGFIDI.executeQuery();
	                    if (!this.paramVlrOutroItensSemICMS) {
	                        imposto = this.getImpostoItem(seqItem, 1);
	                    }

	                    if (rsetTotTGFIII.next()) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRDESPADUA")));
	                        if (this.paramSomarVlrIiEmVlrOutrosVlrNota.isSomaImpostoDeImportacaoEmOutrosDoItemNoXML() && !this.paramImpTagExcNotaNacionalizacao) {
	                            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRIMPOSTO")));
	                        }
	                    }

	                    if (rsetTotTGFIDI.next() && this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota.isSomaPisCofinsEmOutrosDoItemNoXML() && !this.paramImpTagExcNotaNacionalizacao) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRPISIMP"))).add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRCOFINSIMP")));
	                    }

	                    if (imposto != null && imposto.valor > 0.0D && (!this.paramImpTagExcNotaNacionalizacao && this.paramSomarVlrIcmsEmVlrOutrosVlrNota.isSomaIcmsEmOutrosDoItemNoXML() || !this.paramVlrOutroItensSemICMS)) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor).add(BigDecimal.valueOf(imposto.vlrFCPInterno)));
	                    }

	                    // This is the unrounded value minus its two-decimal rounding. A positive
	                    // result means rounding dropped a fraction and a negative one means it
	                    // rounded up. For example, 10.004 gives +0.004 and 10.006 gives -0.004.
	                    BigDecimal difOutrosItem = valorOutrosItemSemArred.subtract(BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2));
	                    BigDecimal vlrAjusteImportacao = BigDecimal.valueOf(0.01D);
	                    // This moves the note-versus-items leftover one cent at a time into items
	                    // whose rounding pointed the same way. Negative case: 10.006 with a
	                    // difference of -0.02 is truncated to 10.00 and the difference becomes
	                    // -0.01. Positive case: 10.004 with 0.02 becomes 10.01 and the difference
	                    // becomes 0.01.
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

	            // The returned IPI goes into vOutro and is also accumulated in acumVlrIpiDevol for
	            // the totals. The non-import branch does the same.
	            if (this.isItemDevolIpiEmpresaComercial()) {
	                imposto = this.getImpostoItem(seqItem, 3);
	                if (imposto != null && imposto.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor));
	                    this.totaisItens.acumVlrIpiDevol += imposto.valor;
	                }
	            }
	        } else {
	            boolean temImpostosVOutros = false;
	            imposto = this.getImpostoItem(seqItem, 6, 5);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            imposto = this.getImpostoItem(seqItem, 6, 6);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            imposto = this.getImpostoItem(seqItem, 6, 7);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            boolean isDevolIpiEmpComercial = this.isItemDevolIpiEmpresaComercial();
	            if (isDevolIpiEmpComercial) {
	                imposto = this.getImpostoItem(seqItem, 3);
	                if (imposto != null && imposto.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor));
	                    this.totaisItens.acumVlrIpiDevol += imposto.valor;
	                    temImpostosVOutros = true;
	                }
	            }

	            // When set, the ST amount is carried in vOutro and totalVStIpi instead of the ICMS
	            // group. The ICMS writer zeroes it for the same flag.
	            if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
	                ImpostoItem impostoST = this.getImpostoItem(seqItem, 2);
	                if (impostoST != null && impostoST.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoST.valor));
	                    this.totalVStIpi = this.totalVStIpi.add(BigDecimal.valueOf(impostoST.valor));
	                    temImpostosVOutros = true;
	                }
	            }

	            if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI"))) {
	                ImpostoItem impostoIPI = this.getImpostoItem(seqItem, 3);
	                if (impostoIPI != null && impostoIPI.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoIPI.valor));
	                    this.totalVStIpi = this.totalVStIpi.add(BigDecimal.valueOf(impostoIPI.valor));
	                    temImpostosVOutros = true;
	                }
	            }

	            boolean notaTemDestaque = this.rsetTGFCAB.getDouble("VLRDESTAQUE") > 0.0D;
	            boolean notaTemJuros = this.rsetTGFCAB.getDouble("VLRJURO") > 0.0D;
	            // Packaging counts only when TIPIPIEMB is "I".
	            boolean notaTemEmbalagem = ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D) > 0.0D;
	            // Header expenses are spread only when this item has no other vOutro component. At
	            // least one expense must also be present whose matching PISPROP flag is not set.
	            if (!temImpostosVOutros && (notaTemDestaque && !this.tipoOperacaoVO.asBoolean("PISPROPDESTAQUE") || notaTemJuros && !this.tipoOperacaoVO.asBoolean("PISPROPJURO") || notaTemEmbalagem && !this.tipoOperacaoVO.asBoolean("PISPROPEMBALAGEM"))) {
	                double outrasDespesas = this.rsetTGFCAB.getDouble("VLRDESTAQUE") + this.rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D);
	                // This is skipped when resumoTGFDIN reports PIS as already proportioned, so
	                // the expenses are not spread twice.
	                if (outrasDespesas > 0.0D && !this.resumoTGFDIN.pisJaProporcionalizado) {
	                    if (this.processandoUltimoItemAgrupado) {
	                        // The last grouped item takes the remainder, so the item values add up
	                        // exactly to the rounded expense total. It never goes below zero. For
	                        // example, 10.00 split in thirds gives 3.33 and 3.33, then 10.00 -
	                        // 6.66 = 3.34 for the last item.
	                        valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens).max(BigDecimal.ZERO);
	                    } else {
	                        valorOutrosItemSemArred = BigDecimal.valueOf(outrasDespesas).multiply(this.iteAgrupada.getProporcaoProdutoAgrupado());
	                    }

	                    // This caps the item so the running total never exceeds the rounded
	                    // expense total, even after the per-item rounding.
	                    if (this.totalVOutrosItens.add(valorOutrosItemSemArred).compareTo(BigDecimalUtil.getRounded(outrasDespesas, 2)) > 0) {
	                        valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens);
	                    }
	                }
	            }
	        }

	        // Only a positive rounded value is written and added to totalVOutrosItens. That
	        // running total feeds the last-item remainder, so items must pass through here in
	        // order.
	        valorOutrosItemSemArred = BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2);
	        if (valorOutrosItemSemArred.compareTo(BigDecimal.ZERO) > 0) {
	            this.totalVOutrosItens = this.totalVOutrosItens.add(valorOutrosItemSemArred);
	            XMLUtils.addContentElement(prod, "vOutro", this.dfValor2_en.format(valorOutrosItemSemArred));
	        }

	}
	    
	    /**
	     * Returns zero unless paramImpTagExcNotaNacionalizacao is on and
	     * paramMGEImportNotaNacioanlizacao is off. In that case it sums valor of every entry in
	     * mPrincipal except codigoImposto 3.
	     */
	    private BigDecimal calculaImpostosItem() {
	        BigDecimal impostosItem = BigDecimal.ZERO;
	        if (this.paramImpTagExcNotaNacionalizacao && !this.paramMGEImportNotaNacioanlizacao) {
	            for (Map.Entry<String, ImpostoItem> imp : this.mPrincipal.entrySet()) {
	                if (imp.getValue().codigoImposto != 3) {
	                    impostosItem = impostosItem.add(BigDecimal.valueOf(imp.getValue().valor));
	                }
	            }
	        }

	        return impostosItem;
	    }
	    
	    /**
	     * The item, the header row and the conference flag are stored before generation because
	     * the tag writers read them from fields. The flag is always false here, so PIS and COFINS
	     * are always written on this path.
	     */
	    public Element gerarImpostoCfe(DynamicVO produtoVO, ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada, ResultSet rsCab) throws Exception {
	        this.iteAgrupada = iteAgrupada;
	        this.geracaoApenasXmlConferencia = false;
	        this.rsetTGFCAB = rsCab;
	        Element impostosProduto = this.gerarImposto(produtoVO);
	        return impostosProduto;
	    }
	    
	    /**
	     * The tag order is ICMS, then PIS and COFINS, then FUST, FUNTTEL and retTrib. PIS and
	     * COFINS are left out only for conference-only generation.
	     */
	    private Element gerarImposto(DynamicVO produtoVO) throws Exception {
	        Element imposto = new Element("imposto");
	        this.addIcmsProdutoTo(imposto);
	        if (!this.geracaoApenasXmlConferencia) {
	            this.addPisTo(imposto);
	            this.addCofinsTo(imposto);
	        }

	        this.addFust(imposto);
	        this.addFunttel(imposto);
	        this.addRetTribImpostosFederais(imposto);
	        return imposto;
	    }
	    
	    /**
	     * retTrib is written only when retained taxes exist and their sum is positive. All five
	     * values are then written, including any that are zero.
	     */
	    private void addRetTribImpostosFederais(Element imposto) {
	        Element retTrib = new Element("retTrib");
	        if (this.impostosRetidos.isImposto()) {
	            double totalVImpostos = this.impostosRetidos.vPisSeq;
	            totalVImpostos += this.impostosRetidos.vCofinsSeq;
	            totalVImpostos += this.impostosRetidos.vCsllSeq;
	            totalVImpostos += this.impostosRetidos.vBaseIrfSeq;
	            totalVImpostos += this.impostosRetidos.vIrfSeq;
	            if (totalVImpostos > 0.0D) {
	                XMLUtils.addContentElement(retTrib, "vRetPIS", this.dfValor2_en.format(this.impostosRetidos.vPisSeq));
	                XMLUtils.addContentElement(retTrib, "vRetCofins", this.dfValor2_en.format(this.impostosRetidos.vCofinsSeq));
	                XMLUtils.addContentElement(retTrib, "vRetCSLL", this.dfValor2_en.format(this.impostosRetidos.vCsllSeq));
	                XMLUtils.addContentElement(retTrib, "vBCIRRF", this.dfValor2_en.format(this.impostosRetidos.vBaseIrfSeq));
	                XMLUtils.addContentElement(retTrib, "vIRRF", this.dfValor2_en.format(this.impostosRetidos.vIrfSeq));
	                imposto.addContent(retTrib);
	            }
	        }

	    }
	    
	    /**
	     * The FUST group is attached only when its base is positive. vFUST is added to the totals
	     * either way.
	     */
	    private void addFust(Element imposto) {
	        Element fust = new Element("FUST");
	        BigDecimal baseFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASEFUST"));
	        XMLUtils.addContentElement(fust, "vBC", this.dfValor2_en.format(baseFust));
	        BigDecimal aliqFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQFUST"));
	        XMLUtils.addContentElement(fust, "pFUST", this.dfValor2_en.format(aliqFust));
	        BigDecimal vlrFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRFUST"));
	        XMLUtils.addContentElement(fust, "vFUST", this.dfValor2_en.format(vlrFust));
	        if (baseFust.compareTo(BigDecimal.ZERO) > 0) {
	            imposto.addContent(fust);
	        }

	        this.totaisItens.totalVlrFust += vlrFust.doubleValue();
	    }
	    
	    /**
	     * The FUNTTEL group is attached only when its base is positive. vFUNTTEL is added to the
	     * totals either way.
	     */
	    private void addFunttel(Element imposto) {
	        Element funttel = new Element("FUNTTEL");
	        BigDecimal baseFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASEFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "vBC", this.dfValor2_en.format(baseFunttel));
	        BigDecimal aliqFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "pFUNTTEL", this.dfValor2_en.format(aliqFunttel));
	        BigDecimal vlrFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "vFUNTTEL", this.dfValor2_en.format(vlrFunttel));
	        if (baseFunttel.compareTo(BigDecimal.ZERO) > 0) {
	            imposto.addContent(funttel);
	        }

	        this.totaisItens.totalVlrFuntel += vlrFunttel.doubleValue();
	    }
	    
	    /**
	     * True only when CALCICMS is "B", TIPMOV is "E", the item's CSTIPI is -1,
	     * DEVSEMDESTAQUEIPI is not "S", and the company flag DESTIPIDEVCOM is off.
	     */
	    private boolean isItemDevolIpiEmpresaComercial() {
	        return "B".equals(this.tipoOperacaoVO.asString("CALCICMS")) && "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && this.iteAgrupada.getInt("CSTIPI") == -1 && !"S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI")) && !this.empresaVO.asBoolean("EmpresaFinanceiro.DESTIPIDEVCOM");
	    }
	    
	    private void addIcmsProdutoTo(Element imposto) throws Exception {
	        // The base models are set before the ISS return below, so they stay current even for
	        // service items with ISS.
	        this.modeloBaseIcms = StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("BASICMMOD"));
	        if (StringUtils.isEmpty(this.modeloBaseIcms)) {
	            this.modeloBaseIcms = "3";
	        }

	        this.modeloBaseSt = StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("BASICMSTMOD"));
	        if (StringUtils.isEmpty(this.modeloBaseSt)) {
	            this.modeloBaseSt = "4";
	        }

	        if (this.infTmpXmlNFe.ehServicoComISS) {
	            return;
	        }
	        
	        ImpostoItem impostoICMS = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
	        // A missing lookup becomes an empty ImpostoItem, so the ICMS writers never receive
	        // null.
	        if (impostoICMS == null) {
	            impostoICMS = new ImpostoItem();
	        }
	        
	        ImpostoItem impostoST = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
	        if (impostoST == null) {
	            impostoST = new ImpostoItem();
	        }

	        // When DEVSEMDESTAQUEST is "S", the ST amount goes into vOutro in
	        // adicionaImpostosProporcionais instead of here.
	        if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
	            impostoST.baseReduzida = 0.0D;
	            impostoST.base = 0.0D;
	            impostoST.valor = 0.0D;
	        }

	        if (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO)) {
	            this.addIcmsSimplesNacional(imposto, impostoICMS, impostoST);
	        } else {
	            this.addIcmsNormal(imposto, impostoICMS, impostoST);
	        }

	    }
	    
	    private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto) {
	        return this.getImpostoItem(seqItem, tipoImposto, -1);
	    }

}
