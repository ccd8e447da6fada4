package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class GeradorXmlNFe2 
{
	
    private boolean paramUSADESCGRDCAR;
    
    private static class InMemoryDataSet<T> {
    	Collection<T> rows = new ArrayList<T>();
    	
    	public void add(T objt) {
    		rows.add(objt);
    	}
    	
    	public void clear() {
    		rows.clear();
    	}
    	
    	public Object select(Criteria<T> criteria, Operation<T> operation) {
    		Iterator<T> ite = rows.iterator();
    		while (ite.hasNext()) {
    			T row = ite.next();
    			// A null criteria accepts every row. When the operation returns false on a row,
    			// iteration stops there; the result comes from getResult either way.
    			if ((criteria == null || criteria.aceptRow(row)) && !operation.doOperation(row)) {
    				break;
    			}
    		}
    		return operation.getResult();
    	}
    	
    	interface Criteria<T> {
    		public boolean aceptRow(T row);
    	}
    	
    	interface Operation<T> {
    		public boolean doOperation(T row);
    		public Object getResult();
    	}
    }
    
    
    private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
    
	private NativeSql queTGFITE;
	private NativeSql queGrandesCargas;
	private NativeSql queTGFDGC;
    private NativeSql queTotIte;
    
 
	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;

	
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO produtoVO;

    private boolean confirmouDescontoGrandesCargas;
    
    private EntityFacade dwfFacade;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
    
	

	private double baseStANTPrimeiroItem;
	private BigDecimal difOutrosNotaImportacao;
	
	private Set<Integer> obsPadraoItensNota;
	
	private TotaisItens totaisItens;
	
	private boolean parceiroTemSuframa;
	private boolean notaTemCFOP6109; 
	
	private boolean agruparProdutosNfe;
	
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private boolean processandoUltimoItemAgrupado;
	private BigDecimal totalVOutrosItens;
	private int numeroItem;
	
	private ImpostosRetidos impostosRetidos;
	private ImpostosNaoRetidos impostosNaoRetidos;
	private boolean ehVersaoNFe3 = false;
	
	/**
	 * vIssSeq holds the current item's ISS, and totIss accumulates across items.
	 */
	private class ImpostosNaoRetidos
	{
		private double totIss;
		private double vIssSeq;
		private boolean contemAlgumImposto = false;
		
		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			totIss += vIssSeq;
			// This is set on any call, even with a zero value.
			contemAlgumImposto = true;
		}
		
		/**
		 * Only the per-item value is reset. The accumulated total is kept.
		 */
		public void clearImpostosPorItem() {
			vIssSeq = 0;
		}
	}
	
	private void addEntregaTo(Element infNfe) throws Exception {
		
		DynamicVO complementoParceiroVO = parceiroVO.asDymamicVO("ComplementoParc");
		
		String logradouro = "";
		String numEntrega = "";
		String complemento = "";
		String tipo = "";
		String bairro = "";
		BigDecimal codCidEntrega = null;
		
		DynamicVO cidadeVO = null;
		
		String tagCpfCnpj = "CNPJ"; 
		
		// A delivery contact takes precedence over the GERAENDENTRNFE setting of the operation
		// type.
		boolean temContatoEntrega = rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		String cpfCnpjContatoEntrega = "";
		String cpfCnpjParceiro = "";
		
		if(temContatoEntrega){
			DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Contato", new Object[] { rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA") }).getValueObject();
			
			logradouro = NFeUtils.arrumarNome(contatoEntregaVO.asInt("CODEND"), (String)contatoEntregaVO.asString("Endereco.NOMEEND"));
			complemento = NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("COMPLEMENTO"));
			bairro = NFeUtils.arrumarNome(contatoEntregaVO.asInt("CODBAI"), (String)contatoEntregaVO.asString("Bairro.NOMEBAI"));
			
			cidadeVO = contatoEntregaVO.asDymamicVO("Cidade");
			numEntrega = contatoEntregaVO.asString("NUMEND");
			
			tipo = NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.TIPO"));
			codCidEntrega = contatoEntregaVO.asBigDecimal("CODCID");
					
			if(StringUtils.isNotEmpty(contatoEntregaVO.asString("CNPJ"))){
				cpfCnpjContatoEntrega = contatoEntregaVO.asString("CNPJ");
				// A value of 11 characters or fewer in the CNPJ field is still emitted under a CPF
				// tag.
				if(contatoEntregaVO.asString("CNPJ").length() <= 11){
					tagCpfCnpj = "CPF";
				}
			} else if (StringUtils.isNotEmpty(contatoEntregaVO.asString("CPF"))){
				cpfCnpjContatoEntrega = contatoEntregaVO.asString("CPF");
				if(contatoEntregaVO.asString("CPF").length() <= 11){
					tagCpfCnpj = "CPF";
				}
			} else {
				// With neither document present, an empty CPF tag is written.
				cpfCnpjContatoEntrega = "";
				tagCpfCnpj = "CPF"; 
			}
			
		} else {
			// "N" adds no delivery block at all. "P" uses the partner's own delivery address. "D"
			// uses the destination partner, falling back to its main address.
			if("N".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				return;
			} else if("P".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				if(temEnderecoEntrega(complementoParceiroVO, parceiroVO)){
					cpfCnpjParceiro = parceiroVO.asString("CGC_CPF");
					
					logradouro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("Endereco.CODEND"), (String) complementoParceiroVO.asString("Endereco.NOMEEND"));
					complemento = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("COMPLENTREGA"));
					bairro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("CODBAIENTREGA"), (String) complementoParceiroVO.asString("Bairro.NOMEBAI"));
					
					cidadeVO = complementoParceiroVO.asDymamicVO("Cidade");
					
					numEntrega = complementoParceiroVO.asString("NUMENTREGA");
					tipo = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("Endereco.TIPO"));
					
					codCidEntrega = complementoParceiroVO.asBigDecimal("CODCIDENTREGA");
				}
				
			} else if("D".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				if(rsetTGFCAB.getInt("CODPARCDEST") != 0){
					DynamicVO parceiroDestinoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{rsetTGFCAB.getBigDecimal("CODPARCDEST")});
					cpfCnpjParceiro = parceiroDestinoVO.asString("CGC_CPF");
					complementoParceiroVO = parceiroDestinoVO.asDymamicVO("ComplementoParc");
					
					if(temEnderecoEntrega(complementoParceiroVO, parceiroDestinoVO)){
						logradouro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("Endereco.CODEND"), complementoParceiroVO.asString("Endereco.NOMEEND"));
						complemento = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("COMPLENTREGA"));
						bairro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("CODBAIENTREGA"), complementoParceiroVO.asString("Bairro.NOMEBAI"));
						
						cidadeVO = complementoParceiroVO.asDymamicVO("Cidade");
						numEntrega = complementoParceiroVO.asString("NUMENTREGA");
						tipo = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("Endereco.TIPO"));
						codCidEntrega = complementoParceiroVO.asBigDecimal("CODCIDENTREGA");
					} else if(parceiroDestinoVO.asInt("CODEND") != 0){
						logradouro = NFeUtils.arrumarNome(parceiroDestinoVO.asInt("Endereco.CODEND"), (String) parceiroDestinoVO.asString("Endereco.NOMEEND"));
						complemento = NFeUtils.removeCaracteresEspeciais(parceiroDestinoVO.asString("COMPLEMENTO"));
						bairro = NFeUtils.arrumarNome(parceiroDestinoVO.asInt("CODBAI"), (String) parceiroDestinoVO.asString("Bairro.NOMEBAI"));
						
						cidadeVO = parceiroDestinoVO.asDymamicVO("Cidade");
						numEntrega = parceiroDestinoVO.asString("NUMEND");
						
						tipo = NFeUtils.removeCaracteresEspeciais(parceiroDestinoVO.asString("Endereco.TIPO"));
						codCidEntrega = parceiroDestinoVO.asBigDecimal("CODCID");
					}
				}
				
			}
			
			// Only the note's partner decides the tag, even when the document came from the
			// destination partner.
			if("F".equals(parceiroVO.asString("TIPPESSOA"))){
				tagCpfCnpj = "CPF"; 
			}
		}
		
		// A block is produced only if some branch resolved a city. Otherwise no entrega element is
		// added.
		if (cidadeVO != null){
			Element entrega = new Element("entrega");
			
			if(temContatoEntrega){
				XMLUtils.addContentElement(entrega, tagCpfCnpj, cpfCnpjContatoEntrega);
			} else {
				XMLUtils.addContentElement(entrega, tagCpfCnpj, cpfCnpjParceiro);
			}
			
			if(StringUtils.isNotEmpty(logradouro)){
				XMLUtils.addContentElement(entrega, "xLgr", getLogradouro(tipo, logradouro));
			}
			if(StringUtils.isNotEmpty(numEntrega)){
				XMLUtils.addContentElement(entrega, "nro", numEntrega);
			}
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(entrega, "xCpl", complemento);
			}
			// xBairro and the city tags are always written, even when bairro is empty.
			XMLUtils.addContentElement(entrega, "xBairro", bairro);
			
			XMLUtils.addContentElement(entrega, "cMun", cidadeVO.asInt("CODMUNFIS"));
			String cidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), (String) cidadeVO.asString("NOMECID"));
			XMLUtils.addContentElement(entrega, "xMun", cidade.trim());
			
			XMLUtils.addContentElement(entrega, "UF", cidadeVO.asString("UnidadeFederativa.UF"));
			
			infNfe.addContent(entrega);
		}
	}
	
	/**
	 * Returns true for a nonzero delivery address that differs from the partner's main address.
	 * When TIPOPTAGJNFE is "2", an address equal to the main one also counts.
	 */
	private boolean temEnderecoEntrega(DynamicVO complementoParceiroVO, DynamicVO parceiroVO) throws SQLException
	{
		if(complementoParceiroVO == null){
			return false;
		}
		
		int enderecoEntrega = complementoParceiroVO.asInt("CODENDENTREGA");
		 
		
		if(enderecoEntrega != 0 && (enderecoEntrega !=  parceiroVO.asInt("CODEND") || "2".equals(rsetTGFCAB.getString("TIPOPTAGJNFE")))){
			return true;
		} else {
			return false;
		}
	}
	
	
	private void addItensTo(Element infNfe) throws Exception, SQLException {
		infTmpXmlNFe.acumQtdeNeg = 0.0;
		numeroItem = 0;
		
		difOutrosNotaImportacao = BigDecimal.ZERO;
		
		TreeSet<Integer> cfops = new TreeSet<Integer>();
		
		rsetTGFITE = queTGFITE.executeQuery();
		
		// Evaluated once per call, before any item is processed, because the grouping helper needs
		// the result up front.
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();
		
		boolean temItens;
		this.processandoUltimoItemAgrupado = false;
		this.totalVOutrosItens = BigDecimal.ZERO;
		
		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		
		if(agruparProdutosNfe){
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE, confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while(iteProd.hasNext()){
				iteAgrupada = iteProd.next();
				// This must be set before processaItensNota, which runs for the current group with
				// the flag already reflecting it.
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				
				// Junta os impostos das sequencias agrupadas na sequencia do item agrupado
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");
				Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator();
				while(ite.hasNext()) {
					ImpostoItem imposto = ite.next();
					// Each tax row is reassigned to the group's own sequence. The tag loop in
					// processaItensNota selects rows by sequence, so only this reassignment lets
					// taxes of every merged sequence reach the grouped item.
					String chave = sequencia + imposto.getChaveAgrupamento();
					
					// Rows with incidence -1 are merged in a separate map, so they never combine
					// with other rows that share the same key.
					if(imposto.codIncidencia == -1) {
						if(iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if(impostoAgrupadoIncidencia.containsKey(chave)){
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								// The first row seen for a key keeps the running sums. Each later
								// row is added into it and dropped, so each key leaves a single
								// row.
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave,  imposto);
							}
						}
					} else {
						if(iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if(impostoAgrupado.containsKey(chave)){
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave,  imposto);
							}
						}
					}
				}
				
				processaItensNota(infNfe, cfops);
			}
		} else {
			// When queTotIte returns no row, infoTotProd keeps its default totals.
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			ResultSet rset = null;
			
			try {
				queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				
				rset = queTotIte.executeQuery();
				if(rset.next()){
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			temItens = rsetTGFITE.next();
			while(temItens){
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				// An ungrouped item lists only its own sequence, so per-sequence logic works the
				// same in both branches.
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				//O getProdutosAgrupados seta automaticamente em cada produtoAgrupado.
				//Como nao usaremos esse metodo, entao seta-se manualmente.
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				
				// The cursor is advanced before the item is processed, so the last-item flag is
				// known during processing. The group was already read from the current row at the
				// top of the loop.
				temItens = rsetTGFITE.next();
				processandoUltimoItemAgrupado = !temItens;
				processaItensNota(infNfe, cfops);
			}
		}
		
		// A TreeSet keeps codes in order, so the lowest CFOP of the note drives idDest and natOp.
		// With no positive CFOP, both are left untouched.
		BigDecimal cfop = !cfops.isEmpty() ? new BigDecimal(cfops.first().intValue()) : null;
		
		if (ehVersaoNFe3 && (cfop != null)){
			
			String idDest = getIndicadorDestinoOperacao(cfop.intValue());
			
			if(idDest != null){
				Element idDestElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/idDest");
				idDestElem.setText(idDest);
			}
		}
		
		if("S".equals(tipoOperacaoVO.asString("NFEESTORNO"))){
			Element natOpElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/natOp");
			String descricaoCfo = "999 - Estorno de NF-e nao cancelada no prazo legal";
			descricaoCfo  = ComercialNFEUtils.trocaCaracterPorEspaco(descricaoCfo);
			natOpElem.setText(descricaoCfo);
		} else {
			
			if (cfop != null){
				DynamicVO cfoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", cfop);
				
				Element natOpElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/natOp");
				String descricaoCfo = null;
	
				// The operation type's NATOPERSPED, when present, overrides the CFOP description.
				if (tipoOperacaoVO.asString("NATOPERSPED") != null){
					descricaoCfo = tipoOperacaoVO.asString("NATOPERSPED");
				} else {
					descricaoCfo = cfoVO.asString("DESCRCFO");
				}
				descricaoCfo  = ComercialNFEUtils.trocaCaracterPorEspaco(descricaoCfo);
				
				natOpElem.setText(NFeUtils.removeCaracteresEspeciais(descricaoCfo));
			}
		
			// This is only refreshed outside the reversal branch, and notaTemSuframa reads it.
			notaTemCFOP6109 = cfops.contains(6109);
		}
	}
	
	/**
	 * Only bases and values are summed. Every other field of the original row is kept as is.
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto)
	{
		original.base += newImposto.base;
		original.baseReduzida += newImposto.baseReduzida;
		original.VLRREPRED += newImposto.VLRREPRED;
		original.pauta += newImposto.pauta;
		original.valor += newImposto.valor;
		original.vlrDifalDest += newImposto.vlrDifalDest;
		original.vlrDifalRem += newImposto.vlrDifalRem;
		original.vlrFcp += newImposto.vlrFcp;
		original.baseDifal += newImposto.baseDifal;
		original.baseFcp += newImposto.baseFcp;
		original.baseFCPInterno += newImposto.baseFCPInterno;
		original.vlrFCPInterno += newImposto.vlrFCPInterno;
	}
	
	private void processaItensNota(Element infNfe, TreeSet<Integer> cfops) throws Exception
	{
		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));
		
		// numeroItem is still 0 only before the first det is emitted. It is pre-incremented below,
		// so the first det carries nItem=1.
		if(numeroItem == 0){
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}
		
		if(iteAgrupada.getInt("CODCFO") > 0){
			cfops.add(iteAgrupada.getInt("CODCFO"));
		}
		
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		
		// Tags every tax row of this sequence with the item's USOPROD. The operation always
		// returns true, so no matching row is skipped.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>(){	
			public boolean aceptRow(ImpostoItem row) {
				if(row.sequenciaItem == seqItem) {
					return true;
				}
				
				return false;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>(){

			public boolean doOperation(ImpostoItem row) {
				row.usoProduto = usoProdITE;
				return true;
			}

			public Object getResult() {
				return null;
			}
			
		});
	
		atualizaTotaisItens();
		obsPadraoItensNota.add(iteAgrupada.getInt("CODOBSPADRAO"));	
		
		prepararItemDaNota();
		
		Element det = new Element("det");
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);
		
		det.addContent(gerarDadosDoProduto());
		det.addContent(gerarImposto(produtoVO));
		
		if (ehVersaoNFe3) {
			gerarImpostoDevol(infNfe, det, produtoVO);
		}
		
		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		
		if (infAdicDoProduto != null) {
			det.addContent(infAdicDoProduto);
		}
			
		infNfe.addContent(det);
		// Adds the qtdNeg left in infTmpXmlNFe after this item was built.
		infTmpXmlNFe.acumQtdeNeg = infTmpXmlNFe.acumQtdeNeg + infTmpXmlNFe.qtdNeg;
		
		this.updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
	}
	
	/**
	 * This is only meaningful after addItensTo has set notaTemCFOP6109.
	 */
	private boolean notaTemSuframa(){
		if(parceiroTemSuframa && !notaTemCFOP6109){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * "P" movements use their own NUNOTA, and "V" movements resolve one through queGrandesCargas.
	 * Any other type, or a missing note, yields false. The result is true only when juros is
	 * positive and the row is marked "S".
	 */
	private boolean confirmaDescontoGrandesCargas() throws Exception{
		if(!paramUSADESCGRDCAR){
			return false;
		}
		
		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		
		int numeroNota = 0;
		
		if("P".equals(tipoMovimento)){
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if("V".equals(tipoMovimento)){
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				
				rsetGrandesCargas = queGrandesCargas.executeQuery();

				if(rsetGrandesCargas.next()){
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
			
		}
		
		if(numeroNota > 0){
			ResultSet rsetTGFDCG = null;
			
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				// Sequence 0 selects the note-level row rather than an item's.
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				
				rsetTGFDCG = queTGFDGC.executeQuery();
				
				if(rsetTGFDCG.next()){
					return totaisItens.juros > 0 && "S".equals(rsetTGFDCG.getString("CONFIRMADO"));
				}
				
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		
		}
		
		return false;
	}
}
