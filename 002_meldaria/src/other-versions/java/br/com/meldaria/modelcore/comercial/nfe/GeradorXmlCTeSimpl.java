/*
 * Builds the XML for a simplified CT-e rooted at CTeSimp, reusing the GeradorXmlCTe steps and
 * overriding those whose layout differs. addInfCTe drives the build, calling the steps in a fixed
 * order on one infCte element; the database-backed steps read the current header row from
 * rsetTGFCAB and run inherited queries. Municipality and taker tags are stripped from ide and
 * re-emitted per item and in a separate toma block.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class GeradorXmlCTeSimpl extends GeradorXmlCTe
{
	GeradorXmlCTeSimpl()
	{
		
	}
	
	/**
	 * Sets dwfFacade, then parameters, then queries. Because inicializaParametros is overridden,
	 * every instance made here has paramAddTagxEmiCompl false.
	 */
	public static GeradorXmlCTeSimpl getInstanceSimpl() throws Exception
	{
		GeradorXmlCTeSimpl gerador = new GeradorXmlCTeSimpl();

		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();
		gerador.inicializaParametros();
		gerador.inicializaQueries();

		return gerador;
	}
	
	@Override
	protected void inicializaParametros()
			throws Exception
	{
		super.inicializaParametros();
		
		this.paramAddTagxEmiCompl = false;
	}

	@Override
	protected org.jdom.Element defineTagPaiInicial()
	{
		return new Element("CTeSimp");
	}

	private void addTotalTo(Element infCte) throws Exception
	{
		Element vTotal = new Element("total");
		addTotalPrestacaoServico(vTotal);
		addValorReceber(vTotal);

		infCte.addContent(vTotal);
	}
	
	@Override
	protected void addInfCTe(Element cte, ChaveNFe chaveCTe) throws Exception
	{
		Element infCte = new Element("infCte");
		infCte.setAttribute("versao", CTeUtils.getVersaoTag(this.versao));
		infCte.setAttribute("Id", "CTe" + chaveCTe.getChave());

		addIdeTo(infCte, chaveCTe);
		addComplTo(infCte);
		addEmitenteTo(infCte);
		addTomador(infCte);
		addInfCarga(infCte);
		addDetTo(infCte);
		addInfModal(infCte);
		addDadosCobranca(infCte);
		// infCteSub is added only when TIPOCTE is "T"; any other value, null included, skips it.
		if ("T".equals(this.tipoOperacaoVO.asString("TIPOCTE")))
		{
			addInfCteSub(infCte);
		}
		addImpTo(infCte);
		addTotalTo(infCte);

		// no maximo 10 autorizados a obter o XML
		int contador = 0;
		// Authorized readers are capped at 10, and partners get whatever slots remain. If
		// addAutXmlCnpjANTT returns 1 and addAutXmlContador returns 3, the partner step gets 7
		// slots.
		contador = addAutXmlCnpjANTT(infCte);
		contador = addAutXmlContador(infCte, contador);
		if (10 > contador)
		{
			addAutorizadosXMLParceiro(10 - contador, infCte);
		}
			
		gerarInfRespTec(infCte);
			
		cte.addContent(infCte);
	}
	

	@Override
	protected void addIdeTo(Element infCTe, ChaveNFe chaveCTe)
			throws Exception
	{
		super.addIdeTo(infCTe, chaveCTe);
		// The base method has already built ide; these tags are stripped from it whatever their
		// namespace, because here municipalities go into each det and the taker into its own toma
		// block.
		Element ideElem = XMLUtils.getChild(infCTe, "ide");
				
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "indIEToma");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "cMunIni");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "xMunIni");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "cMunFim");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "xMunFim");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "toma");
		XMLUtils.removeChildIgnoringNameSpace(ideElem, "refCTE");
	}

	
	private void addDetTo(Element infCte) throws Exception
	{
		ResultSet rsQueIte = null;
		try
		{
			rsQueIte = this.queTGFITE.executeQuery();

			int nItem = 1;
			while (rsQueIte.next())
			{
				Element det = new Element("det");

				// Both city lookups use only the header NUNOTA, so every det carries the same
				// start and end municipality. A missing CODMUNFIS is written as 0.
				DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
				String nomeCidadeParc = ComercialNFEUtils.trocaCaracterPorEspaco(cidParcVO.asString("NOMECID"));
				XMLUtils.addContentElement(det, "cMunIni", cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
				XMLUtils.addContentElement(det, "xMunIni", nomeCidadeParc);
				
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
				String nomeCidadeParcDest = ComercialNFEUtils.trocaCaracterPorEspaco(cidParcDestVO.asString("NOMECID"));
				XMLUtils.addContentElement(det, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
				XMLUtils.addContentElement(det, "xMunFim", nomeCidadeParcDest);
				
				// det is attached before its remaining children are added; the JDOM element stays
				// live, so later additions still appear in the output.
				infCte.addContent(det);
				XMLUtils.setAttibuteValue(det, "nItem", nItem);

				nItem++;

				addVPrest(det, rsQueIte.getDouble("VLRTOT"));

				addValorReceber(det);
				

				BigDecimal tipServCTe = this.tipoOperacaoVO.asBigDecimal("TIPSERVCTE");


					// TIPSERVCTE 1 or 2 adds infDocAnt. Any other value goes to addInfNF, which
					// throws if the note has no linked rows.
					if((tipServCTe.intValue() == 1) || (tipServCTe.intValue() == 2))
					{
						addDocAnt(det);
					} 
					else
					{
						 addInfNF(det);
					 }
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsQueIte);
		}
	}

	private void addVPrest(Element det, double valueTot)
	{
		XMLUtils.addContentElement(det, "vPrest", this.dfValor2_en.format(valueTot));
	}
	
	
 	@Override
 	protected void addDocAnt(Element det) throws Exception
 	{	
 		this.queTGFDANT.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rset = null;
		
		try
		{
			rset = this.queTGFDANT.executeQuery();


	 		boolean temDocAnt = false;
	 		// One infDocAnt collects a chCTe and tpPrest 1 pair for each row with a non-empty
	 		// CHAVEDANT. It is attached whenever the query returned any row, even if every key was
	 		// empty and it holds no pairs.
	 		Element docAnt = new Element("infDocAnt");
	 		
	 		while (rset.next())
			{
	 			temDocAnt = true;
	 			if (StringUtils.isNotEmpty(rset.getString("CHAVEDANT")))
	 			{	
	 				
	 				XMLUtils.addContentElement(docAnt, "chCTe", rset.getString("CHAVEDANT"));
		 			XMLUtils.addContentElement(docAnt, "tpPrest", 1);
	 			}
	 		}
	 		
	 		if (temDocAnt) {
                det.addContent(docAnt);
            }
		} finally
		{
			JdbcUtils.closeResultSet(rset);
		}
 	}

	@Override
	protected void addInfNF(Element infDoc) throws Exception
	{
		this.queTGFNCT.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
		
		boolean temInfNF = false;
		ResultSet rset = null;

		try
		{
			rset = this.queTGFNCT.executeQuery();


			while (rset.next())
			{
				temInfNF = true;

				// Only model 55 rows produce an infNFe, holding chave and the addInfUnidTransp
				// children. Other rows are skipped but still count as found.
				int codModDoc = rset.getInt("CODMODDOC");
				if (codModDoc == 55)
				{
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					
					addInfUnidTransp(infNFe);

					infDoc.addContent(infNFe);
				}
				
			}
		} finally
		{
			JdbcUtils.closeResultSet(rset);
		}		
		
		// Checked after the cursor is closed. CORE_E08017 is raised only when the query returned
		// no rows at all.
		if (!temInfNF)
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E08017", new Exception(
					"Não foram adicionadas notas de conhecimento de transporte ao CT-e."));
	}
	
	@Override
	protected void preencherTagVRec(Element vPrest, double vRec)
	{
		// The tag name follows the parent: under a det the value goes into vRec, under any other
		// element into vTRec.
		if("det".equals(vPrest.getName())){
			XMLUtils.addContentElement(vPrest, "vRec", this.dfValor2_en.format(vRec));
		} else {
			XMLUtils.addContentElement(vPrest, "vTRec", this.dfValor2_en.format(vRec)); 
		}
	}
	
	
	@Override
	protected void addInfCteSub(Element infCte) throws Exception
	{
		Element infCteSub = new Element("infCteSub");
		
		this.queryCTeORIG.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
		
		ResultSet rsCTeOrigem = null;

		JdbcWrapper jdbc = null;
		NativeSql sqlCteSubstituido = null;
		ResultSet rsetCteSubstituido = null;

		try
		{
			// The session comes from a fresh facade lookup rather than from dwfFacade. It is
			// closed in finally together with both cursors.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sqlCteSubstituido = new NativeSql(jdbc);
			sqlCteSubstituido.appendSql("SELECT ");
			sqlCteSubstituido.appendSql("CAB.CODPARC AS CODPARC, ");
			sqlCteSubstituido.appendSql("CAB.CHAVECTE AS CHAVECTE ");
			sqlCteSubstituido.appendSql("FROM TGFCAB CAB ");
			sqlCteSubstituido.appendSql("WHERE CAB.NUNOTA = :NUNOTA");

			rsCTeOrigem = this.queryCTeORIG.executeQuery();

			// Only the first row of queryCTeORIG is used; its NUNOTAORIG selects the replaced note
			// whose key and partner are read. If nothing is found, infCteSub is still appended,
			// empty.
			if (rsCTeOrigem.next())
			{
				BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");

				sqlCteSubstituido.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
				rsetCteSubstituido = sqlCteSubstituido.executeQuery();

				if (rsetCteSubstituido.next())
				{
					XMLUtils.addContentElement(infCteSub, "chCte", rsetCteSubstituido.getString("CHAVECTE"));

					// compareTo ignores scale, so partners 10 and 10.0 count as equal.
					// indAlteraToma 1 is written only when the partners differ.
					if (this.rsetTGFCAB.getBigDecimal("CODPARC").compareTo(rsetCteSubstituido.getBigDecimal("CODPARC")) != 0)
						XMLUtils.addContentElement(infCteSub, "indAlteraToma", "1");
				}
			}
		} finally
		{
			JdbcUtils.closeResultSet(rsCTeOrigem);
			JdbcUtils.closeResultSet(rsetCteSubstituido);
			JdbcWrapper.closeSession(jdbc);
		}
		infCte.addContent(infCteSub);
	}
	
	@Override
	protected void addTomador(Element elem)
			throws Exception
	{
		int vlrToma = getVlrToma();
		
		Element toma = new Element("toma");
		XMLUtils.addContentElement(toma, "toma", vlrToma);
		
		elem.addContent(toma);
		addIndIEToma(toma);

		// When homologacao is true the partner's registration is taken as DESTINATARIO, otherwise
		// as TRANSPORTADORA. The false passed for omitirFantasia is overridden to true below.
		addDadosCadastrais(toma, "enderToma", this.parceiroVO,
				this.homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO : NFeUtils.InscricaoEstadual.TRANSPORTADORA, false, false, true);
	}
	@Override
	protected void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO, NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador) throws Exception
	{
		// Forwards every argument except omitirFantasia, which is forced to true, so every call
		// through this class omits that data whatever the caller passes.
		super.addDadosCadastrais(elePai, nomeTagEndereco, parceiroVO, inscricao, substTagsHomologacao, true, ehTomador);
	}
	
}
