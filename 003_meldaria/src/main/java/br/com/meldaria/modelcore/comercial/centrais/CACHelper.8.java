package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.NotexUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

public class CACHelper {

    /* Indica se este pedido é de origem WEB */
	private boolean pedidoWeb;
    private boolean aplicarDescontoUnidadesAlternativas;
    /**
     * Defaults to true; only a setter is exposed for it.
     */
    private boolean gerarFinanceiroItemAItem = true;
    
    

	/**
	 * One note in a freight split. It defaults to splitting by value rather than by weight.
	 */
	public static class NotasConhecimentoFrete {
    	public BigDecimal nunota;
    	public BigDecimal vlrfrete;
    	public Boolean rateioPorPeso = false;
    	public Boolean rateioPorValor = true;
    }

    /**
     * Responds with the read-only flags for the item fields in an ITEM element. A PRODUTO element
     * is added only when the product uses control. Existing-item locks apply only when SEQUENCIA
     * is sent; with no SEQUENCIA the item is treated as new.
     */
    public void getInfoCamposItemNota(ServiceContext serviceCtx) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD");
            BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.setCodProdutoPaiMP( codProdPaiMP );
            centralItemNota.inicializaNota(nuNota, codProd);

            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(codProd);
            centralItemNota.inicializaCamposSomenteLeitura( pui );

            if( sequencia != null )
            {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, sequencia});

                // Item com desconto de promoção em nota de TIPMOV P ou V:
                // libera o desconto digitado e bloqueia o desconto calculado
                if (itemVO.asBigDecimal("PERCDESCTGFDES") != null && ComercialUtils.incluirDescontoItemPromocao() && "P-V".indexOf(StringUtils.getNullAsEmpty(cabVO.asString("TIPMOV"))) > -1) {
                	pui.setPercDescDigitadoReadOnly(false);
                	pui.setVlrDescDigitadoReadOnly(false);
                	pui.setPercDescReadOnly(true);
                	pui.setVlrDescReadOnly(true);
                }

            	// An item with a reserved serial number cannot change its control or source
            	// location.
            	if(StringUtils.getEmptyAsNull(itemVO.asString("NRSERIERESERVA")) != null)
            	{
            		pui.setControleReadOnly(true);
            		pui.setCodLocalOrigReadOnly(true);
            	}

            	// Only for TIPMOV 'P', when the sheet-design parameter is on, does an item with
            	// design details keep its product locked.
            	if ("P".equals(cabVO.asString("TIPMOV"))) {
                    // Item com detalhe de desenho de chapas não permite
                    // a alteração do produto
                    if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
                        Collection detalhesDesenho = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalheDesenhoChapas", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

                        if (!detalhesDesenho.isEmpty()) {
                            pui.setCodProdReadOnly(true);
                        }
                    }
                }

                // Com desconto progressivo, percentual e valor de desconto ficam bloqueados
                if (existeDescontoProgressivo(nuNota, sequencia))
                {
                    pui.setVlrDescReadOnly(true);
                    pui.setPercDescReadOnly(true);
                }

                // Notes with Notex get further field locks from NotexUtils, applied after all the
                // rules above.
                if (NotexUtils.temNotex(cabVO)) {
                    NotexUtils.camposReadOnly(itemVO, pui);
                }
            }

            Element itemRespElem = XMLUtils.buildXMLElementFromObject( pui, "ITEM" );
            serviceCtx.getBodyElement().addContent(itemRespElem);

            if( centralItemNota.utilizaControle() )
                //Produto com controle: envia também as informações do produto
                serviceCtx.getBodyElement().addContent( XMLUtils.buildXMLElementFromObject( centralItemNota.getProdInfo(), "PRODUTO" ) );

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * True when at least one DescontoProgressivo row exists for this item.
     */
    private Boolean existeDescontoProgressivo (BigDecimal nuNota, BigDecimal sequencia) throws Exception {

        Boolean temDescontos = false;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> percDescontos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

        if (percDescontos.size() > 0) {
            temDescontos = true;
        }

        return temDescontos;
    }

    /**
     * Imports serial numbers from the first sheet of an Excel file into SerieProduto for the
     * note's items. Returns how many were read and how many were created. Any failing check
     * throws, with no partial result returned.
     */
    public static Element processaImportacaoNumeroSerie(FileItem arquivo, BigDecimal nuNota, BigDecimal numNota, String chaveSessao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

        // A note with STATUSNOTA 'L' is rejected before the file is read.
        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            throw new Exception(
                    "A importação de número de série da planilha não pode ser realizada, pois a nota já está confirmada.");
        }

        InputStream inputStreamArquivoXls = arquivo.getInputStream();
        Workbook workbook = null;
        try {
			workbook = WorkbookFactory.create(inputStreamArquivoXls);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(
                    "Não foi possivel carregar o arquivo. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido.");
		}

        Sheet planilha = workbook.getSheetAt(0);
        // Cell 1 of row 0 must be numeric because it holds the note number. Its int value is
        // compared below, so decimals are dropped.
        if (planilha.getRow(0).getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
            throw new Exception(
                    "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
        }

        int numNotaPlanilha = (int) planilha.getRow(0).getCell(1).getNumericCellValue();
        if (numNota.intValue() != numNotaPlanilha) {
            throw new Exception("O número da nota existente na planilha é diferente desta nota.");
        }

        Row currentRow = null;
        int i;

        String serie = null;

        BigDecimal codProd = null;
        int qtdNumSeriePlanilha = 0;
        int qtdNumSerieImportado = 0;
        Map<BigDecimal, Set> seriesPorProduto = new HashMap<>();
        // Data starts at row 2. Row 0 carries the note number in column 1, and row 1 is never
        // read. Rows that are missing or have no cell 2 are ignored.
        for (i = 2; i <= planilha.getLastRowNum(); i++) {
            currentRow = planilha.getRow(i);

            if (currentRow != null && currentRow.getCell(2) != null) {

                // força numerico em string
                if (currentRow.getCell(2).getCellType() == Cell.CELL_TYPE_NUMERIC) {
                    // A serial typed as a number would make getStringCellValue fail, so it is
                    // turned into text first, so 12345 is read as "12345".
                    currentRow.getCell(2).setCellType(Cell.CELL_TYPE_STRING);
                }

                if (currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_STRING && currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_BLANK) {
                    throw new Exception(
                            "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
                }

                serie = StringUtils.getEmptyAsNull(currentRow.getCell(2).getStringCellValue());

                if (serie != null) {
                    if (currentRow.getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
                        throw new Exception(
                                "A planilha informada não corresponde a estrutura adequada. Por favor verifique a planilha e tente novamente.");
                    }

                    // The product code is truncated to int, so 10.9 in the sheet is read as
                    // product 10.
                    codProd = BigDecimal.valueOf((int) currentRow.getCell(1).getNumericCellValue());
                    // Series are grouped per product in a Set, so a serial repeated for the same
                    // product is kept once. qtdNumSeriePlanilha below still counts every non-empty
                    // row, so the two totals returned can differ.
                    Set<String> series = seriesPorProduto.get(codProd);
                    if (series == null) {
                        series = new HashSet<>();
                    }
                    series.add(serie);
                    seriesPorProduto.put(codProd, series);

                    qtdNumSeriePlanilha++;
                }
            }
        }

        // Only items whose product has TIPCONTEST 'E' take part. Other items of the note never
        // need to be on the sheet.
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'E')",
                        new Object[]{nuNota}));
        Set<BigDecimal> produtosNota = new HashSet<>();
        for (PersistentLocalEntity itemNota : itensNota) {
            DynamicVO itemVO = (DynamicVO) itemNota.getValueObject();
            codProd = itemVO.asBigDecimal("CODPROD");
            produtosNota.add(codProd);

            Set<String> series = seriesPorProduto.get(codProd);
            if (series == null) {
                throw new Exception("O produto " + codProd + " não está na planilha.");
            }

            int qtdNegociadaParaImportar = itemVO.asInt("QTDNEG");
            // QTDNEG is truncated to int. The sheet may hold more series than this; any surplus
            // left for the product fails the check after the loop.
            if (qtdNegociadaParaImportar > series.size()) {
                throw new Exception("O produto " + codProd + " está com a"
                        + " quantidade negociada maior do que a quantidade de séries disponíveis.");
            }

            Iterator iteratorSeries = series.iterator();
            while (iteratorSeries.hasNext() && qtdNegociadaParaImportar > 0) {
                String seriePosicionada = (String)iteratorSeries.next();
                // An existing row with the same note, product and serial is deleted before it is
                // created again, so importing the same sheet twice does not duplicate it.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.CODPROD = ? AND SERIE = ?",
                        new Object[]{nuNota, codProd, seriePosicionada}));

                DynamicVO serieProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto");
                serieProdutoVO.setProperty("NUNOTA", nuNota);
                serieProdutoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                serieProdutoVO.setProperty("SERIE", seriePosicionada);
                serieProdutoVO.setProperty("CODPROD", codProd);
                serieProdutoVO.setProperty("ATUALESTOQUE", itemVO.asBigDecimal("ATUALESTOQUE"));
                dwfEntityFacade.createEntity("SerieProduto", (EntityVO) serieProdutoVO);

                qtdNumSerieImportado++;
                qtdNegociadaParaImportar--;
                // Used series are taken out of the product's set. A second item with the same
                // product draws only from what is left, and the final check sees only unused
                // series.
                iteratorSeries.remove();
            }
        }

        // Every note product must have used all of its series. For example, QTDNEG 3 with 5 series
        // on the sheet leaves 2 and fails. Products that are on the sheet but not in the note are
        // not checked.
        for (BigDecimal codProdNota: produtosNota) {
            Set<String> seriePorProduto = seriesPorProduto.get(codProdNota);
            if (!seriePorProduto.isEmpty()) {
                throw new Exception("A quantidade de séries presente na planilha está maior do que a quantidade na nota.");
            }
        }

        Element importacao = new Element("importacao");
        XMLUtils.addAttributeElement(importacao, "qtdNumSeriePlanilha", qtdNumSeriePlanilha);
        XMLUtils.addAttributeElement(importacao, "qtdNumSerieImportado", qtdNumSerieImportado);

        return importacao;
    }

    public boolean isAplicarDescontoUnidadesAlternativas() {
		return aplicarDescontoUnidadesAlternativas;
	}
    
	public void setAplicarDescontoUnidadesAlternativas(boolean aplicarDescontoUnidadesAlternativas) {
		this.aplicarDescontoUnidadesAlternativas = aplicarDescontoUnidadesAlternativas;
	}

	public boolean isPedidoWeb() {
		return pedidoWeb;
	}
	
	public void setPedidoWeb(boolean pedidoWeb) {
		this.pedidoWeb = pedidoWeb;
	}
	
	public void setGerarFinanceiroItemAItem(boolean gerarFinanceiroItemAItem) {
		this.gerarFinanceiroItemAItem = gerarFinanceiroItemAItem;
	}

    public void incluirAlterarConhecimentoFrete(
            Collection<NotasConhecimentoFrete> notas,
            BigDecimal nufinFrete,
            BigDecimal vlrFrete) throws Exception{
        // NUMCF is left unchanged on every note because no freight bill number is given.
        incluirAlterarConhecimentoFrete(notas,nufinFrete,vlrFrete,null);
    }

    public void incluirAlterarConhecimentoFrete(
    		Collection<NotasConhecimentoFrete> notas,
    		BigDecimal nufinFrete, 
    		BigDecimal vlrFrete,
            BigDecimal nroConhecFrete)throws Exception {

    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	try {
	    	hnd = JapeSession.open();
	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    	jdbc = dwfEntityFacade.getJdbcWrapper();
	        jdbc.openSession();
	
	        NativeSql sqlNotasFrete = new NativeSql(jdbc);
	        // The statement is reused for each note, with parameters cleared at the start of every
	        // pass.
	        sqlNotasFrete.setReuseStatements(true);
	        // This counts other financial records already linked to the same note through TGFFNF.
	        // Any link other than nufinFrete aborts the whole call.
	        sqlNotasFrete.appendSql(" SELECT COUNT(NUFIN) AS QTDFIN ");
	        sqlNotasFrete.appendSql(" FROM TGFFNF ");
	        sqlNotasFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
	        sqlNotasFrete.appendSql("   AND NUFIN <> :NUFIN  ");
	        
	        
	        
	        boolean recalcularCusto = MGECoreParameter.getParameterAsBoolean("com.recalcular.custos.final.calc.frete");
	        PrecoCustoHelper precoCusto = null;
	
	 	
	        // This stays the zero date only when no note is iterated in the cost block. With an
	        // empty collection the average cost is then computed from the zero date with codEmp
	        // zero.
	        Timestamp dtIniCM = new Timestamp (TimeUtils.getZeroDate());
	 	
	        for (NotasConhecimentoFrete nota : notas) {
	            sqlNotasFrete.cleanParameters();
	            sqlNotasFrete.setNamedParameter("NUNOTA", nota.nunota);
	            sqlNotasFrete.setNamedParameter("NUFIN", nufinFrete);
	            ResultSet rsNotasFrete = sqlNotasFrete.executeQuery();
	
	            if (rsNotasFrete.next()) {
	                if (rsNotasFrete.getInt("QTDFIN") > 0) {
	                    throw new Exception("Programa não preparado para Múltiplas Notas X Múltiplos Fretes.");
	                }
	            }
	            rsNotasFrete.close();
	            PersistentLocalEntity freteNotaFinanceiroEntity = null;
	            DynamicVO freteNotaFinanceiroVO = null;
	            try {
	            	// FinderException means this note has no link to the freight record yet. A new
	            	// VO is then built with both keys, and the entity stays null, so it is created
	            	// below instead of updated.
	            	freteNotaFinanceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("FreteNotaFinanceiro", new Object[]{nufinFrete, nota.nunota});
	            	freteNotaFinanceiroVO = (DynamicVO)freteNotaFinanceiroEntity.getValueObject();
	            } catch (FinderException e) {
					freteNotaFinanceiroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FreteNotaFinanceiro");
					freteNotaFinanceiroVO.setProperty("NUFIN", nufinFrete);
					freteNotaFinanceiroVO.setProperty("NUNOTA", nota.nunota);
				}
	         
	            // Freight is stored with 2 decimals, rounded half up, so 10.005 becomes 10.01. The
	            // same rounding is applied to the header value.
	            freteNotaFinanceiroVO.setProperty("VLRFRETE", nota.vlrfrete.setScale(2, BigDecimal.ROUND_HALF_UP));
	            if (freteNotaFinanceiroEntity == null) {
	            	dwfEntityFacade.createEntity("FreteNotaFinanceiro", (EntityVO)freteNotaFinanceiroVO);
	            } else {
	            	freteNotaFinanceiroEntity.setValueObject((EntityVO)freteNotaFinanceiroVO);
	            }
	            
	            
	            PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nota.nunota});
	            DynamicVO cabecalhoNotaVO = (DynamicVO)cabecalhoNotaEntity.getValueObject();

	            boolean permiteRateioExtraNotaFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
	            // The header freight and its due date are overwritten unless the parameter is on
	            // and the note has freight included. In that case only NUMCF may change.
	            if (!permiteRateioExtraNotaFreteIncluso || !isFreteIncluso(cabecalhoNotaVO)) {
	                cabecalhoNotaVO.setProperty("VLRFRETE", nota.vlrfrete.setScale(2, BigDecimal.ROUND_HALF_UP));
	                // The freight due date is copied from DTVENC of the financial record
	                // nufinFrete.
	                cabecalhoNotaVO.setProperty("VENCFRETE", NativeSql.getColumnValue("DTVENC", "TGFFIN", "NUFIN=?", new Object[]{nufinFrete}, jdbc));
	            }
	            if (nroConhecFrete != null) {
	                cabecalhoNotaVO.setProperty("NUMCF", nroConhecFrete);
	            }
	            cabecalhoNotaEntity.setValueObject((EntityVO)cabecalhoNotaVO);
	        }
	       
	        boolean primeiraNota = true;
	        if ( recalcularCusto) {			
				if (precoCusto == null) {
					precoCusto = new PrecoCustoHelper();
				}	
				BigDecimal codEmp = BigDecimal.ZERO;
				Iterator ite   = notas.iterator();
				while (ite.hasNext() ) {
					NotasConhecimentoFrete notaCusto = (NotasConhecimentoFrete)ite.next();
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notaCusto.nunota});	
					// The first note sets the starting cost date and company. Later notes can only
					// move the date or reset the company.
					if ( primeiraNota) {
						dtIniCM = cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()); 
						codEmp = cabVO.asBigDecimal("CODEMP");
						primeiraNota = false;	
					}
					// The start of the average-cost window moves to this note's cost date whenever
					// TimeUtils.getDifference reports a positive difference.
					if (TimeUtils.getDifference(dtIniCM, cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()),false) > 0  )
						dtIniCM = cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()); 
					if ( (codEmp.intValue() != cabVO.asBigDecimal("CODEMP").intValue() ) )
						codEmp = BigDecimal.ZERO;
					//notas de empresas diferentes: codEmp fica zero
					precoCusto.calcularCustoEntradaNota( notaCusto.nunota , jdbc);
				}
				// The average cost is recalculated once, after every note's entry cost, from
				// dtIniCM up to today.
				PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(); 			
				dadosCusto.setDtIni(dtIniCM);
			
				dadosCusto.setDtFim(new Timestamp( TimeUtils.getToday()));
				dadosCusto.setCodEmp(codEmp);
					
				precoCusto.calcularCustoMedio(dadosCusto,jdbc);

			}
	    
    	} finally {
    		// This context property is removed on every exit, including exceptions. The session is
    		// closed before the JDBC session.
    		JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /**
     * TIPFRETE 'S' counts as freight included.
     */
    protected boolean isFreteIncluso(DynamicVO cabecalhoNotaVO) {
        return "S".equals(cabecalhoNotaVO.asString("TIPFRETE"));
    }

}
