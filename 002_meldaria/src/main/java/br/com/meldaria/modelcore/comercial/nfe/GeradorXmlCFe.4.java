package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class GeradorXmlCFe {

	/**
	 * Conjunto de registros em memória com seleção por critério.
	 */
	private static class InMemoryDataSet<T> {
		Collection<T> rows = new ArrayList<T>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			rows.clear();
		}

		/**
		 * A null criteria accepts every row. The walk stops at the first row for which the
		 * operation returns false, and the operation's result is returned even when no row
		 * matched.
		 */
		public Object select(Criteria<T> criteria, Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			while (ite.hasNext()) {
				T row = ite.next();
				if (criteria == null || criteria.aceptRow(row)) {
					if (!operation.doOperation(row)) {
						break;
					}
				}
			}
			return operation.getResult();
		}

		interface Criteria<T> {
			boolean aceptRow(T row);
		}

		interface Operation<T> {
			Object getResult();

			/** Returns true if must continue. */
			boolean doOperation(T row);
		}

	}

	/** Formatador de números decimais sem separador de milhar, com ponto e 2 casas decimais. */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);

	/** Código do país Brasil. */
	private int paramCODPAISBRASIL;

	/**
	 * Registros de impostos dos itens, mantidos na ordem em que são inseridos.
	 */
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS;

	private NativeSql queTGFITE;
	private NativeSql queTemTGFIDI;
	/** Consulta que verifica a existência de registros na TGFIII para a nota. */
	private NativeSql queTemTGFIII;
	private NativeSql queTotIte;
	private NativeSql queTGFPAF;
	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;
	private ResultSet rsetTGFPAF;
	private ResultSet rsetTGFINTIT;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private boolean confirmouDescontoGrandesCargas;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private double baseStANTPrimeiroItem;
	private Set<Integer> obsPadraoItensNota;
	private TotaisItens totaisItens;
	private String complementosItem;
	private Collection<Element> camposComplementoXml;
	private boolean homologacao;
	private boolean agruparProdutosNfe;
	
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	
	private boolean processandoUltimoItemAgrupado;
	
	private int numeroItem;

	private ImpostosRetidos impostosRetidos;
	private ImpostosNaoRetidos impostosNaoRetidos;
	private DynamicVO aparelhoVO;
	
	private static class DadosAdquirenteNFCe {
		private String nome;
		private String tagCgc;
		private String cpfCnpj;
	}
	
	private class ImpostosNaoRetidos {

		private double totIss;

		private double vIssSeq;

		private boolean contemAlgumImposto = false;

		public ImpostosNaoRetidos() {
		}

		/**
		 * Keeps the last item's value and adds it to the running total. Any call, even with 0,
		 * marks that some tax exists.
		 */
		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			contemAlgumImposto = true;
		}

		/**
		 * Clears only the per-item value. The total keeps accumulating across items.
		 */
		public void clearImpostosPorItem() {
			vIssSeq = 0;
		}

	}

	
	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		
		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			// These flags only record whether at least one row exists for the note.
			this.totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}

		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			this.totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}

	}
	
	private void carregaComplementosItens() throws Exception {

		complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		// Starts as an empty list so callers never get null when no complement is configured.
		camposComplementoXml = new ArrayList<Element>();
		if (!StringUtils.isEmpty(complementosItem)) {
			Document docComplemento = new SAXBuilder().build(new StringReader(complementosItem));
			Element complementos = docComplemento.getRootElement();
			camposComplementoXml = complementos.getChildren("field");
		} else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append("empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: "
					+ empresaVO.asBigDecimal("CODEMP"));
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01557", new IllegalStateException(msg.toString()));
		}
		
	}


	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			// Matches the company key with CODUSU 0, or the generic key with CODUSU equal to the
			// company code. Only existence is checked.
			tsiconfSql.appendSql("SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_" + StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Cria o elemento EX-XML 'infCFe'.
	 * 
	 * @param cfe
	 *            o elemento que receberá as informações do cupom fiscal eletrônico
	 *            
	 */
	private void addInfoCfe(Element cfe) throws Exception {
		// Children are appended in call order, so this order decides the element order in the
		// output.
		Element infCfe = new Element("infCFe");

		infCfe.setAttribute("versaoDadosEnt", "0.08");
		
		addIde(infCfe);
		addEmit(infCfe);
		addDest(infCfe);
		addItensTo(infCfe);
		addPgto(infCfe);

		cfe.addContent(infCfe);
	}

	/**
	 * Cria o elemento EX-XML 'dest'.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações do destinatário
	 * @throws Exception 
	 */
	private void addDest(Element infCfe) throws Exception {

		Element dest = new Element("dest");
		
		String cpfCnpj = parceiroVO.asString("CGC_CPF");
		String cpfCnpjIdent = rsetTGFCAB.getString("CPFCNPJADQUIRENTE");

		// The buyer document in the header takes precedence over the partner's. Up to 11
		// characters gives CPF, longer gives CNPJ.
		if (cpfCnpjIdent != null){
			String tagCgc = cpfCnpjIdent.length() <= 11 ? "CPF" : "CNPJ";
			XMLUtils.addContentElement(dest, tagCgc, cpfCnpjIdent);
		}else if (cpfCnpj != null) {
			boolean fisica = "F".equals(parceiroVO.asString("TIPPESSOA"));
			String tagCgc = fisica ? "CPF" : "CNPJ";
			XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
		}

		String nomeParc = parceiroVO.asString("NOMEPARC");
		// xNome depends on the partner's CGC_CPF, not the buyer document, so a buyer document
		// alone yields no name.
		if(cpfCnpj != null) {
			XMLUtils.addContentElement(dest, "xNome", StringUtils.transformUTF8(nomeParc));
		} 

		infCfe.addContent(dest);
	}

	/**
	 * Cria o elemento EX-XML 'emit'.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações do emit
	 */
	private void addEmit(Element infCfe) throws Exception {

		Element emit = new Element("emit");

		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		// Only a value of exactly 11 characters after trimming is a CPF. Anything else, including
		// empty, goes out as CNPJ.
		if(cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(emit, "CPF", cpfCnpj);	
		}else {
			XMLUtils.addContentElement(emit, "CNPJ", cpfCnpj);
		}
		
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		XMLUtils.addContentElement(emit, "cRegTribISSQN", Integer.valueOf(1));
		XMLUtils.addContentElement(emit, "indRatISSQN", "N");
		infCfe.addContent(emit);

	}

	/**
	 * Cria o elemento EX-XML 'ide' com os dados do aparelho.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações de identificação
	 */
	private void addIde(Element infCfe) throws Exception {

		rsetTGFPAF = queTGFPAF.executeQuery();

		Element ide = new Element("ide");

		// With no row from queTGFPAF, 'ide' is added empty.
		if (rsetTGFPAF.next()) {
			// The approval CNPJ replaces the PAF one only when HOMOLOGA is "S" and the value is
			// not empty.
			if ("S".equals(aparelhoVO.asString("HOMOLOGA")) && StringUtils.isNotEmpty(aparelhoVO.asString("CNPJHOMOLOG"))) {
				XMLUtils.addContentElement(ide, "CNPJ",aparelhoVO.asString("CNPJHOMOLOG"));
			} else {
				XMLUtils.addContentElement(ide, "CNPJ",rsetTGFPAF.getString("CGC_CPF"));
			}
			XMLUtils.addContentElement(ide, "signAC",aparelhoVO.asString("ASSINATURA"));
			// Left-pads to at least 3 digits, e.g. CODEQUIP 7 becomes "007". Longer codes are kept
			// whole.
			XMLUtils.addContentElement(ide, "numeroCaixa",org.apache.commons.lang.StringUtils.leftPad(aparelhoVO.asBigDecimal("CODEQUIP").toString(),3,'0'));
		}

		infCfe.addContent(ide);
	}

	private void addPgto(Element infCfe) throws SQLException {
		Element pgto = new Element("pgto");
		// One 'MP' per row, and this consumes rsetTGFINTIT. A row without TPAGNFCE aborts the
		// whole document.
		while (rsetTGFINTIT.next()) {
			Element mp = new Element("MP");
			String tipoPagamento = rsetTGFINTIT.getString("TPAGNFCE");
			if(tipoPagamento == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07631", 
						new IllegalArgumentException("Não foi configurado o campo \"Tipo de pgto para NFC-e / NF-e / CF-e\" do tipo de titulo "+
								rsetTGFINTIT.getString("CODTIPTIT")+" informado em um financeiro da nota "+rsetTGFCAB.getString("NUNOTA")));
			}
			
			XMLUtils.addContentElement(mp, "cMP",tipoPagamento);
			// Point as decimal separator and no grouping, e.g. 1234.5 becomes "1234.50".
			XMLUtils.addContentElement(mp, "vMP",dfValor2_en.format(rsetTGFINTIT.getBigDecimal("VLRDESDOB")));

			// Para os tipos de pagamento 03 e 04, informa a credenciadora quando houver.
			if("03".equals(tipoPagamento) || "04".equals(tipoPagamento) ){
				String codigoCredenciadora = rsetTGFINTIT.getString("CREDENCIADORACFE");
				if(StringUtils.getEmptyAsNull(codigoCredenciadora) != null){
					XMLUtils.addContentElement(mp, "cAdmC",codigoCredenciadora);
				}
			}

			pgto.addContent(mp);
		}

		infCfe.addContent(pgto);
	}
	
	public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
		// With paramCODPAISBRASIL at 0 every partner counts as Brazilian. ehPaisEstrangeiro is its
		// exact complement.
		return paramCODPAISBRASIL == 0 || parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") == paramCODPAISBRASIL;
	}
	
	
	/**
	 * Verifica se o país da cidade informada é diferente do Brasil.
	 */
	public boolean ehPaisEstrangeiro(DynamicVO vo) {
		// Always false while paramCODPAISBRASIL is 0.
		return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
	}
	
	/**
	 * Verifica se o destinatário é uma empresa.
	 * @throws SQLException 
	 */
	private boolean destinatarioEhEmpresa() throws SQLException {
		// All three must hold: movement type "T", no partner (0), and a negotiating company set.
		return "T".equals(rsetTGFCAB.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0;
	}

	private boolean ehParceiroPadraoNFCe() throws Exception {
		// The > 0 test keeps a partner code of 0 from matching when CODPARCNFCE is also 0.
		return rsetTGFCAB.getInt("CODPARC") > 0 && rsetTGFCAB.getInt("CODPARC") == empresaVO.asInt("EmpresaFinanceiro.CODPARCNFCE");
	}
	
	/**
	 * Obtém os dados do adquirente informados no cabeçalho da nota.
	 */
	private DadosAdquirenteNFCe getDadosAdquirenteNFCe() throws Exception {
		
		DadosAdquirenteNFCe dados = new DadosAdquirenteNFCe();
		dados.cpfCnpj = StringUtils.getEmptyAsNull(rsetTGFCAB.getString("CPFCNPJADQUIRENTE"));

		if (StringUtils.isNotEmpty(dados.cpfCnpj)) {
			// More than 11 characters is a CNPJ fixed to 14 characters, otherwise a CPF fixed to
			// 11.
			if (dados.cpfCnpj.length() > 11) {
				dados.tagCgc = "CNPJ";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 14);
			} else {
				dados.tagCgc = "CPF";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 11);
			}
		}

		dados.nome = StringUtils.getEmptyAsNull(rsetTGFCAB.getString("NOMEADQUIRENTE"));

		// In homologation the name is replaced only when one was given, so an absent name stays
		// null.
		if (homologacao && dados.nome != null) {
			dados.nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}
		
		return dados;
	}

	/**
	 * Cria o elemento EX-XML 'det', com informações de item.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações
	 * @throws Exception 
	 */
	private void addItensTo(Element infCfe) throws Exception, SQLException {

		// Counters are reset on every call, so the same instance can build more than one document.
		infTmpXmlNFe.acumQtdeNeg = 0;

		numeroItem = 0;	
		
		TreeSet<Integer> cfops = new TreeSet<Integer>();

		// Efetua a consulta aos itens que compõe a nota
		rsetTGFITE = queTGFITE.executeQuery();
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();
		processandoUltimoItemAgrupado = false;

		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		
		printDebug(String.format("nunota: %S, agruparProdutosNfe %S",rsetTGFCAB.getBigDecimal("NUNOTA"),agruparProdutosNfe),true);

		if (agruparProdutosNfe) {
			
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE, confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while (iteProd.hasNext()) {
				iteAgrupada = iteProd.next();
				// True only while the final group is processed.
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				
				// Separate maps for codIncidencia -1 and the rest, so records from the two kinds
				// are never merged even with equal keys. Both are recreated per group, so merging
				// never crosses groups.
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");

				// Ajusta as sequencias no Inmemory para que a sequencia do item agrupado sirva de referência para seus impostos.
				for (Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator(); ite.hasNext();) {
					ImpostoItem imposto = ite.next();
					// The key joins the group sequence with the record's grouping key, e.g.
					// sequence 3 gives "3" followed by that key.
					String chave = sequencia + imposto.getChaveAgrupamento();
					if (imposto.codIncidencia == -1) {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupadoIncidencia.containsKey(chave)) {
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave, imposto);
							}
						}
	
					} else {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupado.containsKey(chave)) {
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave, imposto);
							}
						}
					}
				}
	
				processaItensNota(infCfe, cfops);
			}
		} else {
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			ResultSet rset = null;
			// Totals stay zero when the totals query returns no row.
			BigDecimal totalDescontos = BigDecimal.ZERO, totalVlrProd = BigDecimal.ZERO;
			try {
				queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rset = queTotIte.executeQuery();
				if (rset.next()) {
					totalDescontos = totalDescontos.add(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			// The next row is read before the current item is processed, so the last item can be
			// flagged. processaItensNota must therefore read the item from iteAgrupada, because
			// rsetTGFITE already points past it.
			boolean temItens = rsetTGFITE.next();
			while (temItens) {
	
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				
				temItens = rsetTGFITE.next();
				if (!temItens) {
					processandoUltimoItemAgrupado = true;
				}
	
				processaItensNota(infCfe, cfops);
	
			}
			// The 'total' element is only written when products are not grouped.
			Element icmsTot = new Element("DescAcrEntr");
			XMLUtils.addContentElement(icmsTot, "vDescSubtot", dfValor2_en.format(totalDescontos));			
			infCfe.addContent(new Element("total").addContent(icmsTot));
		}
	}

	/**
	 * Soma os valores dos impostos com sequencias diferentes para agrupar em uma unica sequencia
	 * 
	 * @param original
	 *            imposto original para inserir os valores
	 * @param newImposto
	 *            imposto que esta sendo agrupado
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto) {
		// Only these amounts are summed. Every other field of the original record is kept as it
		// was.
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
		original.valorDeson += newImposto.valorDeson;
	}


	private void processaItensNota(Element infNfe, TreeSet<Integer> cfops) throws Exception {

		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));
		
		// numeroItem is still 0 here only for the first item, because it is incremented further
		// down when nItem is set.
		if (numeroItem == 0) {
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}

		if (iteAgrupada.getInt("CODCFO") > 0) {
			cfops.add(iteAgrupada.getInt("CODCFO"));
		}
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		// Copies the item's USOPROD onto every tax record with the same sequence. The operation
		// always returns true, so every match is visited, and its result is unused.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return row.sequenciaItem == seqItem;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			@Override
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
		// Pre-increment, so nItem starts at 1 and follows the order in which items are processed.
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);
		det.addContent(gerarDadosDoProduto());
		det.addContent(gerarImpostoCfe(produtoVO, iteAgrupada, rsetTGFCAB));
		
		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		if (infAdicDoProduto != null) {
			det.addContent(infAdicDoProduto);
		}

		Element infObservacoesItem = gerarObservacaoItem(iteAgrupada.getInt("CODOBSPADRAO"), iteAgrupada.getString("OBSERVACAO"));
		if (infObservacoesItem != null) {
			det.addContent(infObservacoesItem);
		}

		infNfe.addContent(det);

		// Acumula a quantidade negociada do item.
		infTmpXmlNFe.acumQtdeNeg += infTmpXmlNFe.qtdNeg;

		// --------------------------------------------------
		// ------ Update sequência fiscal no item (TGFITE). ------
		// --------------------------------------------------
		updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
		
	}

}
