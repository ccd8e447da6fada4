package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * Classe responsável pela geração de XML do CTeSimp
 *
 */
public class GeradorXmlCTeSimpl extends GeradorXmlCTe {

	GeradorXmlCTeSimpl() {
	}
	
	/**
	 * The constructor does no setup, so this factory sets the facade first and then runs the
	 * parameter and query initialisers, in that order.
	 */
	public static GeradorXmlCTeSimpl getInstanceSimpl() throws Exception {
		GeradorXmlCTeSimpl gerador = new GeradorXmlCTeSimpl();
		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();
		gerador.inicializaParametros();
		gerador.inicializaQueries();
		return gerador;
	}
	
	@Override
	protected void inicializaParametros() throws Exception {
		super.inicializaParametros();
		// This runs after the superclass defaults so it overrides them; CTeSimp never gets the
		// xEmi complement tag.
		paramAddTagxEmiCompl = false;
	}
	
	/**
	 * Define a tag raiz do CTeSimp.
	 * 
	 * @return {@link Element} Tag raiz do CTeSimp.
	 */
	@Override
	protected Element defineTagPaiInicial() {
		return new Element("CTeSimp");
	}
	
	/**
	 * Adiciona a tag total ao xml do cte
	 * 
	 * @param infCte {@link Element} infCTe
	 * 
	 * @throws Exception
	 */
	private void addTotalTo(Element infCte) throws Exception {
		Element vTotal = new Element("total");
		addTotalPrestacaoServico(vTotal);
		// Both helpers write into the same total element, so this call order sets the order of the
		// tags inside it.
		addValorReceber(vTotal);
		
		infCte.addContent(vTotal);
	}

	
	/**
	 * Adiciona dados do CTe
	 * 
	 * @param cte
	 * @param chaveCTe
	 * @throws Exception
	 */
	@Override
	protected void addInfCTe(Element cte, ChaveNFe chaveCTe) throws Exception {
		Element infCte = new Element("infCte");
		infCte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
		infCte.setAttribute("Id", "CTe" + chaveCTe.getChave());
		addIdeTo(infCte, chaveCTe);
		addComplTo(infCte);
		addEmitenteTo(infCte);
		addTomador(infCte);
		addInfCarga(infCte);
		addDetTo(infCte);
		addInfModal(infCte);
		addDadosCobranca(infCte);

		// infCteSub is added only for TIPOCTE "T". It goes after the billing data and before the
		// tax and total groups.
		if ("T".equals(tipoOperacaoVO.asString("TIPOCTE"))) {
			addInfCteSub(infCte);
		}
		
		addImpTo(infCte);
		addTotalTo(infCte);

		// There are at most 10 authorised-XML entries. ANTT is added first, then the accountant,
		// and partner entries fill what is left. For example, if 3 are already used, up to 7
		// partner entries are added.
		int contador = addAutXmlCnpjANTT(infCte);
		contador = addAutXmlContador(infCte, contador);
		
		if (10 > contador){
			addAutorizadosXMLParceiro(10 - contador, infCte);
		}
		
		gerarInfRespTec(infCte);
		
		cte.addContent(infCte);
	}

	/**
	 * Adiciona a tag de identificação ao xml do cte
	 * 
	 * @param infCTe {@link Element} infCTe
	 * @param chaveCTe {@link ChaveNFe}
	 * @throws Exception
	 */
	@Override
	protected void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {		
		// Executa o metódo padrão
		super.addIdeTo(infCTe, chaveCTe);
		
		// Remove as tags que não podem existir no CTeSimp
		Element ideElem = XMLUtils.getChild(infCTe, "ide");
		// In CTeSimp the municipalities are written per det in addDetTo, and toma gets its own
		// group in addTomador, so the copies that the superclass puts in ide are dropped.
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "indIEToma");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "cMunIni");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "xMunIni");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "cMunFim");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "xMunFim");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "toma");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "refCTE");
		
	}
	
	

	/**
	 * Adiciona a tag det ao xml do cte
	 * 
	 * @param infCte {@link Element} infCTe
	 * 
	 * @throws Exception
	 */
	private void addDetTo(Element infCte) throws Exception {
		ResultSet rsQueIte = null;
		try {
			// One det is written for each item row, numbered from 1 in result order.
			rsQueIte = queTGFITE.executeQuery();
			int nItem = 1;
			while (rsQueIte.next()) {
				Element det = new Element("det");
				
				// Both city lookups use the header NUNOTA, not the item row, so every det gets the
				// same start and end municipality.
				DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
				String nomeCidadeParc = ComercialNFEUtils.trocaCaracterPorEspaco(cidParcVO.asString("NOMECID"));
				XMLUtils.addContentElement(det, "cMunIni", cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
				XMLUtils.addContentElement(det, "xMunIni", nomeCidadeParc);
				
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
				String nomeCidadeParcDest = ComercialNFEUtils.trocaCaracterPorEspaco(cidParcDestVO.asString("NOMECID"));
				XMLUtils.addContentElement(det, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
				XMLUtils.addContentElement(det, "xMunFim", nomeCidadeParcDest);
				
				// det is attached before nItem and the value tags are set. Later additions still
				// reach the document because the same Element instance is used.
				infCte.addContent(det);
				XMLUtils.setAttibuteValue(det, "nItem", nItem);
				nItem++;
				
				addVPrest(det, rsQueIte.getDouble("VLRTOT"));
				addValorReceber(det);
				BigDecimal tipServCTe = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
				// TIPSERVCTE 1 or 2 lists previous CTe documents; any other value lists the
				// transported invoices.
				if (tipServCTe.intValue() == 1 || tipServCTe.intValue() == 2) {
					addDocAnt(det);
				} else {
					addInfNF(det);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsQueIte);
		}
	}
	
	/**
	 * Adiciona tag vPrest ao det
	 * 
	 * @param det {@link Element} det
	 * @param valueTot double
	 */
	private void addVPrest(Element det, double valueTot) {
		XMLUtils.addContentElement(det, "vPrest", dfValor2_en.format(valueTot));
	}
	
	/**
	 * Adiciona os documentos anteriores ao detalhamento das notas do cte
	 * 
	 * @param det {@link Element} det
	 * 
	 * @throws Exception
	 */
	@Override
	protected void addDocAnt(Element det) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		
		ResultSet rset = null;
		
		try {
			rset = queTGFDANT.executeQuery();
			boolean temDocAnt = false;
			
			// infDocAnt is appended only if the query returns a row. Rows with an empty key add
			// nothing, so it can be appended with no children.
			Element docAnt = new Element("infDocAnt");
			
			while (rset.next()) {
				temDocAnt = true;
				
				if (StringUtils.isNotEmpty(rset.getString("CHAVEDANT"))) {
					XMLUtils.addContentElement(docAnt, "chCTe", rset.getString("CHAVEDANT"));
					// Each key adds a chCTe tag followed by tpPrest 1.
					XMLUtils.addContentElement(docAnt, "tpPrest", Integer.valueOf(1));
				} 
			}
			
			if (temDocAnt) {
				det.addContent(docAnt);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	/**
	 * Adiciona informações acerca das notas ao cte
	 * 
	 * @param infDoc {@link Element} infNF
	 * 
	 * @throws Exception
	 */
	@Override
	protected void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temInfNF = false;
		
		ResultSet rset = null;
		
		try {
			rset = queTGFNCT.executeQuery();
			while (rset.next()) {
				temInfNF = true;
				
				int codModDoc = rset.getInt("CODMODDOC");
			
				// Only model 55 rows produce infNFe. Rows of other models still count as found but
				// add no tag.
				if (codModDoc == 55) {
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					addInfUnidTransp(infNFe);
					
					infDoc.addContent(infNFe);
				} 
			}	
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		
		// This check runs after the result set is closed. It fails only when the query returned no
		// rows at all.
		if (!temInfNF) {
			throw new Exception("Não foram adicionadas notas de conhecimento de transporte ao CT-e.");
		}
	}
	
	@Override
	protected void preencherTagVRec(Element vPrest, double vRec) {
		
		// One method serves two levels: a det element gets vRec, and any other parent, such as
		// total, gets vTRec.
		if ("det".equals(vPrest.getName())) {
			XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));	
		} else {
			XMLUtils.addContentElement(vPrest, "vTRec", dfValor2_en.format(vRec));
		}
		
	}
	
	/**
	 * Preenche a tag infCteSub do arquivo xml do cte
	 * 
	 * @param infCte
	 * 
	 * @throws Exception
	 */
	@Override
	protected void addInfCteSub(Element infCte) throws Exception {
		Element infCteSub = new Element("infCteSub");
		
		queryCTeORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsCTeOrigem = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlCteSubstituido = null;
		ResultSet rsetCteSubstituido = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlCteSubstituido = new NativeSql(jdbc);
			// This second query reads the key and partner of the substituted CTe, using NUNOTAORIG
			// from queryCTeORIG.
			sqlCteSubstituido.appendSql("SELECT ");
			sqlCteSubstituido.appendSql("CAB.CODPARC AS CODPARC, ");  
			sqlCteSubstituido.appendSql("CAB.CHAVECTE AS CHAVECTE ");
			sqlCteSubstituido.appendSql("FROM TGFCAB CAB ");
			sqlCteSubstituido.appendSql("WHERE CAB.NUNOTA = :NUNOTA");
			rsCTeOrigem = queryCTeORIG.executeQuery();
			
			if (rsCTeOrigem.next()) {
				BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
				sqlCteSubstituido.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
				rsetCteSubstituido = sqlCteSubstituido.executeQuery();
				if (rsetCteSubstituido.next()) {
					XMLUtils.addContentElement(infCteSub, "chCte", rsetCteSubstituido.getString("CHAVECTE"));
					
					// indAlteraToma is set only when the partner differs from that of the
					// substituted CTe. compareTo ignores scale, so 1 and 1.0 count as equal.
					if (rsetTGFCAB.getBigDecimal("CODPARC").compareTo(rsetCteSubstituido.getBigDecimal("CODPARC")) != 0) {
						 XMLUtils.addContentElement(infCteSub, "indAlteraToma", "1");
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsCTeOrigem);
			JdbcUtils.closeResultSet(rsetCteSubstituido);
			JdbcWrapper.closeSession(jdbc);
		}
		
		// infCteSub is appended even when no original note or key was found, and is then empty.
		infCte.addContent(infCteSub);
	}
	
	/**
	 * Adiciona a tag de tomador ao dados do cte
	 * 
	 * @param elem
	 * 
	 * @throws Exception
	 */
	@Override
	protected void addTomador(Element elem) throws Exception {
		int vlrToma = getVlrToma();

		Element toma = new Element("toma");
		XMLUtils.addContentElement(toma, "toma", Integer.valueOf(vlrToma));
		elem.addContent(toma);
		
		addIndIEToma(toma);

		// In homologação the destinatário registration mode is used, otherwise the transportadora
		// mode. Tag substitution is off, and the data is marked as tomador.
		addDadosCadastrais(toma, "enderToma", parceiroVO, homologacao ?
				NFeUtils.InscricaoEstadual.DESTINATARIO : NFeUtils.InscricaoEstadual.TRANSPORTADORA, false, false, true);
	}
	
	/**
	 * Adiciona todos os dados do XML referente a cada transportadora
	 * 
	 * @param elePai {@link Element} Elemento Pai
	 * @param nomeTagEndereco String Nome da tag que contém os dados do endereço
	 * @param parceiroVO DynamicVO
	 * @param inscricao InscricaoEstadual
	 * @param substTagsHomologacao boolean
	 * @param omitirFantasia boolean ignorado, o nome fantasia é sempre omitido
	 * @param ehTomador boolean
	 * 
	 * @throws Exception
	 */
	@Override
	protected void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO, NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador) throws Exception {
		// omitirFantasia is always forced to true, whatever the caller passes.
		super.addDadosCadastrais(elePai, nomeTagEndereco, parceiroVO, inscricao, substTagsHomologacao, true, ehTomador);
	}
	
}
