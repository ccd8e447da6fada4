/*
 * Turns the note header record held in cabVO (from the parent class) into an Nfse object graph for
 * electronic service invoice emission. constroiNfse calls one builder per section in a fixed
 * order: RPS, substituted RPS, provider, taker, services with their taxes, installments and place
 * of service. It then sets flags and totals read by direct SQL on the note's items. The RPS,
 * taker, address and services builders rethrow failures as registered errors, which aborts the
 * whole build. The other builders log the failure and return whatever they had filled. The
 * municipality list loaded in the constructor is shared by the service-count checks and the
 * zero-value rule.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.TipoCargaMediaTributaria;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.CidadePrestacao;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Cofins;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.ConstCivil;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Csll;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Ibpt;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Imposto;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Inss;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Irf;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Iss;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Nfse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Parcela;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Pis;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Prest;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Rps;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.RpsSubst;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Servico;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.Tomador;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.AmbienteEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.query.LoadSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class GeradorXmlMeldariaNFSe extends GeradorXmlNfse {
	
	private static final Logger log = Logger.getLogger( GeradorXmlMeldariaNFSe.class );

	/**
	 * Trimmed IBGE municipality codes from a comma-separated parameter, compared as text against
	 * Empresa.Cidade.CODMUNFIS.toString(). A parameter value " 3550308, 3304557" yields "3550308"
	 * and "3304557", so a company city with CODMUNFIS 3550308 matches.
	 */
	private List<String> listaMunDespesaNTrib = new ArrayList<>();

	public GeradorXmlMeldariaNFSe( DynamicVO cabVO ) {
		super( cabVO );

		// A failure while reading the parameter is only logged, so the generator is still built
		// with whatever codes were added so far, possibly none.
		try {
			String paramCodIBGEMunDespNaoTribJSON = MGECoreParameter.getParameterAsString( "mgecom.lista.municipios.despesa.nao.tributaveis" );
			if ( !StringUtils.isEmpty( paramCodIBGEMunDespNaoTribJSON ) ) {
				for ( String codIBGE : paramCodIBGEMunDespNaoTribJSON.split( "," ) ) {
					listaMunDespesaNTrib.add( codIBGE.trim() );
				}
			}
		} catch ( Exception e ) {
			Log.error( "Erro ao carregar o parametro mgecom.lista.municipios.despesa.nao.tributaveis ", e );
		}

	}

	public Nfse constroiNfse() throws Exception {
		Nfse nfse = new Nfse();
		
		// The partner record is read once and shared by the RPS, taker and deduction-type
		// builders.
		DynamicVO parceiroVO = cabVO.asDymamicVO( "Parceiro" );
		
		//Object Rps
		nfse.setRps( constroiRps( parceiroVO ) );
		
		//Object RpsSubst
		nfse.setRpsSubst( constroiRpsSubst() );

		//Object Prest
		nfse.setPrest( constroiPrest() );

		//Object Tomador
		nfse.setTomador( constroiTomador( parceiroVO ) );

		//Object Servico
		nfse.setServ( constroiServicos() );

		//Object Parcelas
		nfse.setParcelas( constroiParcelas() );

		//Object Cidade de Prestacao 
		nfse.setCidadePrestacao( constroiCidadePrestacao() );
		
		// True only when the note has at least one item and every item's service-list row has
		// GERAVLRTOTREC = 'S'.
		nfse.setTagValorTotalRecebidoSaoPaulo( getGerarTagValorTotalRecebidoObrigario() );
		
		nfse.setConsideraValorLiquido( StringUtils.toBoolean( cabVO.asString( "Empresa.EmpresaFinanceiro.CONSVLRLIQNFSE" ) ) );
		
		// Sum of item total minus discount over third-party service products; 0.0 when there are
		// none or the query fails.
		nfse.setValorServicosTerceiros( getValorServicosTerceiros() );
		
		// Empty string whenever the ISS rate row cannot be read.
		nfse.setTipoDeducao( obtemTipoDeducao( parceiroVO ) );
		
		return nfse;
	}

	/**
	 * Looks up the AliquotaISS row keyed by city, first item's product and company, and returns
	 * its TIPODEDUCAO, with null turned into an empty string. Any exception returns "", including
	 * the one raised when the lookup returns null and asString is called on it.
	 */
	private String obtemTipoDeducao( DynamicVO parceiroVO ) throws Exception {
		try {
			BigDecimal codCidEmpresa = cabVO.asBigDecimalOrZero( "Empresa.Cidade.CODCID" );
			BigDecimal codCidParceiro = cabVO.asBigDecimalOrZero( "Parceiro.Cidade.CODCID" );

			BigDecimal codEmp = cabVO.asBigDecimalOrZero( "Empresa.CODEMP" );

			boolean retemIss = parceiroVO.asBoolean( "RETEMISS" );

			Collection<?> queItens = cabVO.asCollection( "ItemNota" );
			BigDecimal codProd = obtemCodProd( queItens );

			// The city key follows whoever withholds the ISS. For example, RETEMISS true with
			// partner city 10 and company city 20 uses 10; RETEMISS false uses 20.
			BigDecimal codCid = retemIss ? codCidParceiro : codCidEmpresa;

			DynamicVO aliquotaIssVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "AliquotaISS", new Object[] { codCid, codProd, codEmp } );

			return StringUtils.getNullAsEmpty( aliquotaIssVO.asString( "TIPODEDUCAO" ) );
		}
		catch ( Exception e ) {
			return "";
		}
	}

	/**
	 * Only the first item of the collection is used. A null or empty collection gives zero, which
	 * then becomes part of the rate lookup key.
	 */
	private BigDecimal obtemCodProd( Collection<?> queItens ) {
		if ( queItens != null && !queItens.isEmpty() ) {
			DynamicVO itemNotaVO = (DynamicVO) queItens.iterator().next();

			return BigDecimalUtil.getValueOrZero( itemNotaVO.asBigDecimalOrZero( "Produto.CODPROD" ) );
		}
		else {
			return BigDecimal.ZERO;
		}
	}

	//Object Rps
	private Rps constroiRps( DynamicVO parceiroVO ) throws Exception {
		Rps rps = new Rps();
		try {
			// NUNOTA and NUMNOTA are stored separately; the substitution lookup later uses NUNOTA
			// as the key of the replaced note.
			rps.setNunota( cabVO.asBigDecimal( "NUNOTA" ) );
			rps.setNum( cabVO.asBigDecimal( "NUMNOTA" ) );
			rps.setSerie( cabVO.asString( "SERIENOTA" ) );
			rps.setSerieNfse( cabVO.asString( "SERIENFSE" ) );
			// The RPS type is "3" for cupom fiscal notes and "1" for all others, as decided by
			// ehCupomFiscal.
			rps.setTp( obterTipoRps( ehCupomFiscal() ) );
			rps.setDtEms( cabVO.asTimestamp( "DTNEG" ) );
			// The send date is the moment this object is built, not the note's negotiation date.
			rps.setDtEnv( TimeUtils.getNow() );
			rps.setRegTrib( empresaVO.asBigDecimal( "CODREGTRIB" ) );
			rps.setRegEspTrib( empresaFinanceiroVO.asString( "REGIMEESPTRIBISS" ) );
			rps.setOptSimples( empresaVO.asBoolean( "SIMPLES" ) );
			rps.setIncenFiscal( empresaFinanceiroVO.asString( "INCENTFISCALISSQN" ) );
			rps.setIncenCultura( empresaFinanceiroVO.asBoolean( "INCENTCULT" ) );
			rps.setInfoCompl( getObservacaoCabecalhoNota() );
			// The parent's numeric environment id is turned into a string to find its AmbienteEnum
			// entry, and that entry's description is stored.
			rps.setAmb( obterTipoAmbiente() );
			rps.setNatOp( cabVO.asString( "TipoOperacao.CODNATOPERISS" ) );
			rps.setDestEmail( obterDestEmail( parceiroVO ) );
			// A failed rate query does not stop the RPS; getAliquotaSN returns zero instead.
			rps.setAliquotaSn( getAliquotaSN() );
			
		} catch ( Exception e ) {
			// RPS failures are logged and rethrown as registered error CORE_E03914, which stops
			// constroiNfse.
			log.error( "Ocorreu um erro ao obter o objeto RPS: " + e.getMessage(), e );
			throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E03914", e );
		}
		
		return rps;
	}
	
	/**
	 * Runs queAliqSN.sql with company, negotiation date and the first item's USOPROD. When several
	 * rows come back, the ALIQUOTA of the last row wins. No rows, an empty item list (get(0)
	 * throws) or any other failure leaves zero, after printing the stack trace. A SQL NULL in
	 * ALIQUOTA makes the result null, because JDBC getBigDecimal returns null for it.
	 */
	private BigDecimal getAliquotaSN() {
		BigDecimal aliquota = BigDecimal.ZERO;
	             ArrayList<DynamicVO> servicos = (ArrayList<DynamicVO>) cabVO.asCollection("ItemNota");
	             try {
	                 NativeSql sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
	                 sql.loadSql(LoadSql.class, "queAliqSN.sql");
	                 sql.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
	                 sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));
	                 // Only item index 0 supplies the product usage, so a note whose items differ
	                 // in USOPROD uses the first one's.
	                 sql.setNamedParameter("USOPROD", servicos.get(0).asString("Produto.USOPROD"));
	                 ResultSet rs = sql.executeQuery();

	                 // Each row overwrites the previous value rather than adding to it.
	                 while (rs.next()) {
	                    aliquota= rs.getBigDecimal("ALIQUOTA");
	                 }
	             } catch (Exception e) {
	                 e.printStackTrace();
	     		
	             }
		return aliquota;
	}

	private String obterTipoRps( boolean cupomFiscal ) {
		if ( cupomFiscal ) {
			return "3";
		}
		else {
			return "1";
		}
	}

	private String obterTipoAmbiente() {
		return AmbienteEnum.valueOfId( String.valueOf( getTipoAmbiente() ) ).getDescricao();
	}

	/**
	 * Falls back in order: EMAILNFSE, then EMAILNFE, then EMAIL. For example, a blank EMAILNFSE
	 * and a filled EMAILNFE returns EMAILNFE. The last fallback is returned even when it is null
	 * or empty.
	 */
	private String obterDestEmail( DynamicVO parceiroVO ) {

		String emailNfse = parceiroVO.asString( "EMAILNFSE" );
		String emailNfe = parceiroVO.asString( "EMAILNFE" );
		String email = parceiroVO.asString( "EMAIL" );

		if ( !StringUtils.isEmpty( emailNfse ) ) {
			return emailNfse;
		}
		else if ( !StringUtils.isEmpty( emailNfe ) ) {
			return emailNfe;
		}
		else {
			return email;
		}
	}

	//Object RpsSubst
	private RpsSubst constroiRpsSubst() throws Exception {
		RpsSubst rpsSubst = new RpsSubst();
		
		try {
			BigDecimal nunotasub = cabVO.asBigDecimalOrZero( "NUNOTASUB" );
			// asBigDecimalOrZero turns a null NUNOTASUB into zero, so a note without a
			// substitution reference is treated as not substituting.
			boolean ehNotaSubstituta = !BigDecimal.ZERO.equals( nunotasub ); 

			DynamicVO cidadeVO = cabVO.asDymamicVO( "Empresa.Cidade" );
			boolean essaCidadeTemSubstituicaoDeNfse = cidadeVO.asBoolean( "TEMSUBSTITNFSE" );

			if ( ehNotaSubstituta && essaCidadeTemSubstituicaoDeNfse ) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[] { nunotasub });
				// The reason record is keyed by this note's own NUNOTA, while the replaced note is
				// keyed by NUNOTASUB.
				DynamicVO motivoSubstituicao = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "MotivoSubstituicaoNfse", new Object[] { cabVO.asBigDecimal( "NUNOTA" ) });
				
				// If the replaced note is not found, nothing is filled and the object stays empty.
				if ( notaVO != null ) {
					rpsSubst.setNum( notaVO.asBigDecimal( "NUMNOTA" ) );
					rpsSubst.setSerie( notaVO.asString( "SERIENOTA" ) );
					rpsSubst.setSerieNfse( notaVO.asString( "SERIENFSE" ) );
					// The type comes from the current note's cupom status, not the replaced
					// note's.
					rpsSubst.setTp( obterTipoRps( ehCupomFiscal() ) );
					rpsSubst.setChaveNfseSubst( notaVO.asString( "CHAVENFSE" ) );
					// If no reason record exists, this call throws after number, series, type and
					// key were already set. The catch then returns that partly filled object.
					rpsSubst.setCodigoMotivo( motivoSubstituicao.asString( "CODIGO" ) );
					// Accented characters in the reason text are replaced before they are stored.
					rpsSubst.setMotivo( StringUtils.replaceAccentuatedChars( motivoSubstituicao.asString( "MOTIVO" ) ) );	
				}
			}
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto RpsSubst: " + e.getMessage(), e );
		}
		
		return rpsSubst;
	}

	/**
	 * A note counts as cupom fiscal when its series is exactly "CF" or its operation type has
	 * CUPOMFISCAL = "S". Both RPS builders use this to choose the RPS type.
	 */
	@Override
	protected boolean ehCupomFiscal() {
		return "CF".equals( cabVO.asString( "SERIENOTA" ) ) || "S".equals( cabVO.asString( "TipoOperacao.CUPOMFISCAL" ) );
	}
	
	//Object Prest
	private Prest constroiPrest() throws Exception {
		Prest prest = new Prest();
		
		try {
			prest.setCpfCnpj( StringUtils.trim( empresaVO.asString( "CGC" ) ) );
			prest.setInscEst( StringUtils.trim( empresaVO.asString( "INSCESTAD" ) ) );
			prest.setInscMun( StringUtils.trim( empresaVO.asString( "INSCMUN" ) ) );
			prest.setRazaoSocial( empresaVO.asString( "RAZAOSOCIAL" ) );
			prest.setFone( StringUtils.trim( empresaVO.asString( "TELEFONE" ) ) );
			prest.setEmail( empresaVO.asString( "EMAIL" ) );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Prest: " + e.getMessage(), e );
		}
		
		return prest;
	}
	
	//Object Tomador
	private Tomador constroiTomador( DynamicVO parceiroVO ) throws Exception {
		Tomador tomador = new Tomador();
		
		try {
			tomador.setCpfCnpj( parceiroVO.asString( "CGC_CPF" ) );
			tomador.setOrgPub( parceiroVO.asString( "ORGPUBLNFSE" ) );
			tomador.setInscMun( parceiroVO.asString( "INSCMUN" ) );
			tomador.setInscEst( parceiroVO.asString( "IDENTINSCESTAD" ) );
			tomador.setTp( parceiroVO.asString( "TIPPESSOA" ) );
			tomador.setNif( parceiroVO.asString( "IDESTRANGEIRO" ) );
			tomador.setNome( parceiroVO.asString( "NOMEPARC" ) );
			tomador.setRazSoc( parceiroVO.asString( "RAZAOSOCIAL" ) );
			tomador.setTel( parceiroVO.asString( "TELEFONE" ) );
			tomador.setEmail( parceiroVO.asString( "EMAIL" ) );
			tomador.setEnd( constroiEndereco( parceiroVO ) );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Tomador: " + e.getMessage(), e );
			throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E03914", e );
		}
		
		return tomador;
	}
	
	/**
	 * Builds the taker address from the partner and its city, state and country relations. Every
	 * failure is rethrown as CORE_E03914, wrapping whatever error was raised inside.
	 */
	private Endereco constroiEndereco( DynamicVO parceiroVO ) throws Exception {
		Endereco endereco = new Endereco();
		
		try {
			endereco.setTipo( parceiroVO.asString( "Endereco.TIPO" ) );
			endereco.setLogradouro( parceiroVO.asString( "Endereco.NOMEEND" ) );
			endereco.setNum( parceiroVO.asString( "NUMEND" ) );
			endereco.setCompl( parceiroVO.asString( "COMPLEMENTO" ) );
			endereco.setBai( parceiroVO.asString( "Bairro.NOMEBAI" ) );
			endereco.setDescCid( parceiroVO.asString( "Cidade.NOMECID" ) );
			// The municipality code comes from the parent's prestação municipality, not from the
			// partner's own city.
			endereco.setCmf( getCodMunicipioPrestacao().getCodigoIBGE() );
			endereco.setUf( parceiroVO.asString( "Cidade.UnidadeFederativa.UF" ) );
			endereco.setCodPais( parceiroVO.asBigDecimal( "Cidade.UnidadeFederativa.Pais.CODPAISFIS" ) );
			
			// Foreign takers need a country description. Without one, CORE_E06225 is raised, and
			// the catch below wraps it as CORE_E03914.
			if ( ehTomadorEstrangeiro() ) {
				String pais = parceiroVO.asString( "Cidade.UnidadeFederativa.Pais.DESCRICAO" );
				
				if ( StringUtils.isEmpty( pais ) ) {
					throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E06225", new Exception( "Ocorreu um erro ao tentar obter a descrio do Pas de onde o Parceiro se encontra, por favor verifique o cadastro!" ) );
				}
				
				endereco.setDescrPais( parceiroVO.asString( "Cidade.UnidadeFederativa.Pais.DESCRICAO" ) );
			}
			
			endereco.setCep( parceiroVO.asString( "CEP" ) );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Endereco: " + e.getMessage(), e );
			throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E03914", e );
		}
		
		return endereco;
	}
	
	//Object Servico
	private List<Servico> constroiServicos() throws Exception {
		List<Servico> servicos = new ArrayList<Servico>();
		
		try {
			for ( ResumoServicos resumoServicos : getResumosDeServicos() ) {
				Servico servico = new Servico();
				servico.setImp( constroiImp( resumoServicos ) );
				servico.setConstCivil( constroiConstCivil() );
				servico.setVlrUnit( resumoServicos.getValorUnitario() );
				servico.setCodVol( resumoServicos.getCodVol() );
				servico.setQtd( resumoServicos.getQuantidade() );
				servico.setVlrTotal( resumoServicos.getValorServicos() );
				servico.setValorLiquido( resumoServicos.getValorTotalLiq() );
				servico.setVlrDed( resumoServicos.getDeducoesISS() );
				servico.setOutRetenc( resumoServicos.getValorOutrasRetencoes() );
				servico.setDescTotal( resumoServicos.getTotalDescontoItens() );
				servico.setDescIncond( resumoServicos.getValorDescontoIncodicionado() );
				servico.setDescCond( resumoServicos.getValorDescontoCondicionado() );
				servico.setItemLC116( resumoServicos.getItemLista() );
				servico.setIssRet( resumoServicos.getValorISSRetido() );
				servico.setNumProc( resumoServicos.getNroProcesso() );
				servico.setCnae( resumoServicos.getCnae() );
				servico.setCodTribMun( resumoServicos.getCodTribMun() );
				constroiMunicipioIncidencia( resumoServicos, servico );
				servico.setDescr( resumoServicos.getDescricao() );
				servico.setObs( resumoServicos.getDescricaoServicos() );
				servico.setCodNbs( resumoServicos.getcodNbs() );
				servico.setDesdobroNac( resumoServicos.getDesdobroNac() );
				
				servicos.add( servico );
			}
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Servico: " + e.getMessage(), e );
			throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E03914", e );
		}
		
		return servicos;
	}
	
	/**
	 * Reads the service summary rows through the parent query and enforces the city's item rules
	 * while building ResumoServicos objects. Any exception, including the registered count and
	 * empty-note errors below, is wrapped as MGEModelException CORE_E07900 with the original as
	 * its cause. The session and the result set are released in finally.
	 */
	private List<ResumoServicos> getResumosDeServicos() throws Exception {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		ResultSet queServicosNFSeRset = null;
		List<ResumoServicos> listResumoServicos = new ArrayList<ResumoServicos>();

		try {
			boolean nfsePorNatureza = "S".equals( cabVO.asString( "TipoOperacao.NFSEPORNAT" ) );
			DynamicVO natVO = cabVO.asDymamicVO( "Natureza" );
			DynamicVO cidadeVO = cabVO.asDymamicVO( "Empresa.Cidade" );
			boolean envItensSepJson = "S".equals( cidadeVO.asString( "ENVITENSSEPJSON" ) );
			// A null QTDMAXENVITENSJSON reads as zero, which allows no rows when items are sent
			// separately.
			BigDecimal qtdMaxEnvItensJson = cidadeVO.asBigDecimalOrZero( "QTDMAXENVITENSJSON" );
			
			queServicosNFSeRset = executeQueryResumoServicos( nfsePorNatureza, natVO , jdbc, true, envItensSepJson );
			boolean aceitaValorZero = aceitaValorZero( cabVO );
			int contadorServicos = 0;
			
			while ( queServicosNFSeRset.next() ) {
				// The counter is compared before the current row is added. With QTDMAXENVITENSJSON
				// = 3, counted rows 0 to 2 pass, and a row arriving with counter 3 throws
				// CORE_E07963. With a limit of 0, the bound is -1, so the first row already
				// throws.
				if ( envItensSepJson && contadorServicos > (qtdMaxEnvItensJson.intValue()-1) ) {
					throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E07963", new Exception( "A nota " + cabVO.asInt( "NUNOTA" ) + " possui mais serviços do que o máximo configurada na cidade" ) );
				}

				// Without separate sending, only one counted row is allowed. A row arriving after
				// one was counted throws CORE_E07962, unless zero values are accepted.
				if ( !envItensSepJson && contadorServicos > 0 && !aceitaValorZero ) {
					throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E07962", new Exception( "A nota " + cabVO.asInt( "NUNOTA" )
							+ " possui serviços com configurações diferentes. Os seguintes dados devem ser iguais para todos os serviços da nota:\n" + "Tipo de serviço (Lei cp 116), alíquota de ISS, CNAE e código de tributação do município. Leia o manual NFS-e." ) );
				}
				
				listResumoServicos.add( buildResumoServicos( nfsePorNatureza, natVO, queServicosNFSeRset, jdbc, true, envItensSepJson, listaMunDespesaNTrib, aceitaValorZero ) );
				// hasServico becomes true when any item of the whole note is not a non-taxable
				// expense product (SERVDESPNTRIB 'S') of a listed municipality. It scans all
				// items, not just those of this row, so the result is the same on every pass.
				boolean hasServico  = false;
				Collection<?> queItens = cabVO.asCollection("ItemNota");
				Iterator<?> ite = queItens.iterator();
				while(ite.hasNext()) {
					DynamicVO itemNotaVO = (DynamicVO) ite.next();
					// A null company CODMUNFIS makes toString throw, and the outer catch turns
					// that into CORE_E07900.
					if("S".equals(itemNotaVO.asString("Produto.SERVDESPNTRIB")) && listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString())) {
						continue;
					}
					hasServico = true;
				}
				// A row is counted only when zero values are accepted or the note has a real
				// service item. Uncounted rows do not use up the limits checked above.
				if(aceitaValorZero || hasServico) {
					contadorServicos++;
				}
			}

			// No rows at all raises CORE_E03909, which the catch below then wraps.
			if ( listResumoServicos.isEmpty() ) {
				throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E03909", new Exception( "No existem servios na nota "
						+ cabVO.asInt( "NUNOTA" ) + " corretamente configurados para a emisso da Nota Fiscal Eletrnica de Servios, verifique a nota e o cadastro de servios. Leia o manual NFS-e." ) );
			}

		} catch ( Exception e ) {
			throw (MGEModelException)SKError.registry( TSLevel.ERROR, "CORE_E07900", new MGEModelException( "Ocorreu um erro ao obter o resumo de servicos: ", e ) );
		} finally {
			JdbcWrapper.closeSession( jdbc );
			JdbcUtils.closeResultSet( queServicosNFSeRset );
		}
		return listResumoServicos;
	}

	/**
	 * All three conditions are required: both parameters must be true and the company city's
	 * CODMUNFIS must be in the configured list. The cabVO parameter shadows the inherited field.
	 */
	private boolean aceitaValorZero( DynamicVO cabVO ) throws Exception {
		return MGECoreParameter.getParameterAsBoolean( "permite.valor.unitario.zero.nfse" ) && MGECoreParameter.getParameterAsBoolean( "com.aceita.vlrunit.zero.venda" ) && listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString());
	}

	/**
	 * Each tax builder catches its own failure and returns a default-constructed object, so one
	 * bad tax does not stop the others. IBPT ignores the summary and is recomputed for every
	 * service.
	 */
	private Imposto constroiImp( ResumoServicos resumoServicos ) throws Exception {
		Imposto imposto = new Imposto();
		imposto.setPis( constroiPis( resumoServicos ) );
		imposto.setCofins( constroiCofins( resumoServicos ) );
		imposto.setInss( constroiInss( resumoServicos ) );
		imposto.setIrf( constroiIrf( resumoServicos ) );
		imposto.setCsll( constroiCsll( resumoServicos ) );
		imposto.setIss( constroiIss( resumoServicos ) );
		imposto.setIbpt( constroiIbpt() );
		
		return imposto;
	}
	
	private Pis constroiPis( ResumoServicos resumoServicos ) throws Exception {
		Pis pis = new Pis();
		
		try {
			// The rate is rounded to two decimal places as a double by BigDecimalUtil, while the
			// value and the retention flag are passed as given.
			pis = new Pis( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaPIS(), 2 ), resumoServicos.getValorPIS(), resumoServicos.isPisRetencao() );			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto PIS: " + e.getMessage(), e );
		}
		
		return pis;
	}
	
	private Cofins constroiCofins( ResumoServicos resumoServicos ) throws Exception {
		Cofins cofins = new Cofins();
		
		try {
			cofins = new Cofins( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaCOFINS(), 2 ), resumoServicos.getValorCOFINS(), resumoServicos.isCofinsRetencao() );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Cofins: " + e.getMessage(), e );
		}
		
		return cofins;
	}
	
	private Inss constroiInss( ResumoServicos resumoServicos ) throws Exception {
		Inss inss = new Inss();
		
		try {
			// Unlike PIS and COFINS, INSS, IRF and CSLL carry no retention flag, only rate and
			// value.
			inss = new Inss( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaINSS(), 2 ), resumoServicos.getValorINSS() );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto INSS: " + e.getMessage(), e );
		}
		
		return inss;
	}
	
	private Irf constroiIrf( ResumoServicos resumoServicos ) throws Exception {
		Irf irf = new Irf();
		
		try {
			irf = new Irf( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaIRF(), 2 ), resumoServicos.getValorIRF() );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto IRF: " + e.getMessage(), e );
		}
		
		return irf;
	}
	
	private Csll constroiCsll( ResumoServicos resumoServicos ) throws Exception {
		Csll csll = new Csll();
		
		try {
			csll = new Csll( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaCSLL(), 2 ), resumoServicos.getValorCSLL() );			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto CSLL: " + e.getMessage(), e );
		}
		
		return csll;
	}
	
	private Iss constroiIss( ResumoServicos resumoServicos ) throws Exception {
		Iss iss = new Iss();
		
		try {
			// ISS carries the rounded rate, the ISS value and the withheld ISS value from the same
			// summary.
			iss = new Iss( BigDecimalUtil.getRoundedDouble( resumoServicos.getAliquotaISS(), 2 ), resumoServicos.getValorISS(), resumoServicos.getValorISSRetido() );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto ISS: " + e.getMessage(), e );
		}
		
		return iss;
	}
	
	/**
	 * Sums the national, federal, municipal and state tax-burden values of the note's items
	 * through NFSeHelpper. The setters run only after the loop, so a failure leaves the Ibpt
	 * exactly as constructed.
	 */
	private Ibpt constroiIbpt() throws Exception {
		Ibpt ibpt = new Ibpt();
		
		try {
			BigDecimal valorNacional = BigDecimal.ZERO;

			BigDecimal valorFederal = BigDecimal.ZERO;

			BigDecimal valorMunicipal = BigDecimal.ZERO;

			BigDecimal valorEstadual = BigDecimal.ZERO;

			// Only service-use items (USOPROD 'S') with a positive sequence and a positive total
			// are counted. Items with a zero total add nothing.
			FinderWrapper finderItens = new FinderWrapper( "ItemNota", "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0 ", new Object[] { cabVO.asBigDecimal( "NUNOTA" ) } );

			Collection<?> itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderItens );

			Iterator<?> ite = itensVO.iterator();
			while ( ite.hasNext() ) {
				DynamicVO itemVO = (DynamicVO) ite.next();

				// Each call passes the item and its product relation, and the same null last
				// argument is used for all four burden types.
				valorNacional = valorNacional.add( NFSeHelpper.calculaValorCargaTributaria( itemVO, itemVO.asDymamicVO( "Produto" ), TipoCargaMediaTributaria.NACIONAL, null ) );

				valorFederal = valorFederal.add( NFSeHelpper.calculaValorCargaTributaria( itemVO, itemVO.asDymamicVO( "Produto" ), TipoCargaMediaTributaria.FEDERAL, null ) );

				valorMunicipal = valorMunicipal.add( NFSeHelpper.calculaValorCargaTributaria( itemVO, itemVO.asDymamicVO( "Produto" ), TipoCargaMediaTributaria.MUNICIPAL, null ) );
				
				valorEstadual = valorEstadual.add( NFSeHelpper.calculaValorCargaTributaria( itemVO, itemVO.asDymamicVO( "Produto" ), TipoCargaMediaTributaria.ESTADUAL, null ) );
			}

			ibpt.setMunicipal( valorMunicipal );
			ibpt.setNacional( valorNacional );
			ibpt.setEstadual( valorEstadual );
			ibpt.setFederal( valorFederal );
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto IBPT: " + e.getMessage(), e );
		}
		
		return ibpt;
	}
	
	/**
	 * Construction data comes from the header and the partner's CEI, so every service of the note
	 * gets equal values.
	 */
	private ConstCivil constroiConstCivil() throws Exception {
		ConstCivil constCivil = new ConstCivil();
		
		try {
			constCivil = new ConstCivil( cabVO.asString( "CODOBRA" ), cabVO.asString( "CODART" ), cabVO.asString( "Parceiro.CEI" ) );
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto ConstCivil: " + e.getMessage(), e );
		}
		
		return constCivil;
	}
	
	/**
	 * Chooses the incidence municipality from the summary's LocalTributacao. Because && binds
	 * tighter than ||, the first branch takes CIDADE_TOMADOR, or CIDADE_PRESTACAO when the header
	 * Cidade.CODMUNFIS is 0. The second takes CIDADE_PRESTADOR, or INDETERMINADO without withheld
	 * ISS. The third takes CIDADE_PRESTACAO with a non-zero code. Any other case, such as
	 * INDETERMINADO with withheld ISS, leaves all three fields null.
	 */
	private void constroiMunicipioIncidencia( ResumoServicos resumoServicos, Servico servico ) throws Exception {
		String cmfIncidencia = null;
		String ufPrestacaoServico = null;
		String municipioPrestacaoServico = null;
		Pessoa prestador = getDadosPrestador();
		DynamicVO tomadorVO = cabVO.asDymamicVO( "Parceiro" );

		if ( LocalTributacao.CIDADE_TOMADOR.getValue().equals( resumoServicos.getLocalTributacao() ) || 
				LocalTributacao.CIDADE_PRESTACAO.getValue().equals( resumoServicos.getLocalTributacao() ) && cabVO.asInt( "Cidade.CODMUNFIS" ) == 0 ) {
			// A taker city without CODMUNFIS reads as 0 through asInt, and this stores the string
			// "0".
			cmfIncidencia = String.valueOf( tomadorVO.asInt( "Cidade.CODMUNFIS" ) );
			ufPrestacaoServico = tomadorVO.asString( "Cidade.UnidadeFederativa.UF" );
			municipioPrestacaoServico = tomadorVO.asString( "Cidade.NOMECID" );
		}
		else if ( LocalTributacao.CIDADE_PRESTADOR.getValue().equals( resumoServicos.getLocalTributacao() ) || 
				LocalTributacao.INDETERMINADO.getValue().equals( resumoServicos.getLocalTributacao() ) && !resumoServicos.isIssRetido() ) {
			// Provider values come from the parent's getDadosPrestador address, already in string
			// form.
			cmfIncidencia = prestador.getEndereco().getCodigoMunicipio();
			ufPrestacaoServico = prestador.getEndereco().getUf();
			municipioPrestacaoServico = prestador.getEndereco().getNomeMunicipio();
		}
		else if ( LocalTributacao.CIDADE_PRESTACAO.getValue().equals( resumoServicos.getLocalTributacao() ) && cabVO.asInt( "Cidade.CODMUNFIS" ) != 0 ) {
			// Uses the city linked to the note header. This branch is reached only when that city
			// has a fiscal code.
			cmfIncidencia = String.valueOf( cabVO.asInt( "Cidade.CODMUNFIS" ) );
			ufPrestacaoServico = cabVO.asString( "Cidade.UnidadeFederativa.UF" );
			municipioPrestacaoServico = cabVO.asString( "Cidade.NOMECID" );
		}

		servico.setCmfIncidencia( cmfIncidencia );
		servico.setUfPrestacaoServico( ufPrestacaoServico );
		servico.setMunicipioPrestacaoServico( municipioPrestacaoServico );
	}

	//Object Parcelas
	private List<Parcela> constroiParcelas() throws Exception {
		List<Parcela> listParcelas = new ArrayList<Parcela>();
		
		try {
			Collection<DynamicVO> financeirosVO = cabVO.asCollection( "Financeiro" );
			
			for ( DynamicVO financeiro : financeirosVO ) {
				Parcela parcela = new Parcela();
				parcela.setSeq( financeiro.asInt( "SEQUENCIA" ) );
				parcela.setDesdobramento( financeiro.asString( "DESDOBRAMENTO" ) );
				parcela.setVenc( financeiro.asTimestamp( "DTVENC" ) );
				parcela.setTipo( financeiro.asString( "TipoTitulo.SUBTIPOVENDA" ) );
				parcela.setVlr( financeiro.asBigDecimal( "VLRDESDOB" ) );
				
				listParcelas.add( parcela );
			}
			
		} catch ( Exception e ) {
			log.error( "Ocorreu um erro ao obter o objeto Parcelas: " + e.getMessage(), e );
		}
		
		return listParcelas;
	}
	
	//Object Cidade de Prestacao
	private CidadePrestacao constroiCidadePrestacao() throws Exception {
		CidadePrestacao cidadePrestacao = new CidadePrestacao();
		
		try {
			int codCidPrest = cabVO.asInt( "CODCIDPREST" ) > 0 ? cabVO.asInt( "CODCIDPREST" ) : cabVO.asInt( "CODCID" );
			
			if ( codCidPrest > 0 ) {
				// A missing city makes the following calls throw. The catch then returns the
				// object with whatever fields were already set.
				DynamicVO cidadePrestacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Cidade", BigDecimal.valueOf( codCidPrest ) );				
				cidadePrestacao.setCodigo( String.valueOf( cidadePrestacaoVO.asInt( "CODMUNFIS" ) ) );
				cidadePrestacao.setDescricao( cidadePrestacaoVO.asString( "NOMECID" ) );
				cidadePrestacao.setEstado( cidadePrestacaoVO.asString( "UnidadeFederativa.UF" ) );
				
				// Street-level fields are filled only when the city has a linked partner record.
				// Otherwise only the code, name and state are set.
				DynamicVO cidPrestParceiroVO = cidadePrestacaoVO.asDymamicVO( "Parceiro" );
				
				if ( cidPrestParceiroVO != null ) {
					cidadePrestacao.setBairro( cidPrestParceiroVO.asString( "Bairro.NOMEBAI" ) );
					cidadePrestacao.setCep( cidPrestParceiroVO.asString( "CEP" ) );
					cidadePrestacao.setComplemento( cidPrestParceiroVO.asString( "COMPLEMENTO" ) );
					cidadePrestacao.setLogradouro( cidPrestParceiroVO.asString( "Endereco.NOMEEND" ) );
					cidadePrestacao.setNumero( cidPrestParceiroVO.asString( "NUMEND" ) );
					cidadePrestacao.setTipoLogradouro( cidPrestParceiroVO.asString( "Endereco.TIPO" ) );
				}
			}
			
		} catch (Exception e) {
			log.error( "Ocorreu um erro ao obter o objeto CidadePrestacao: " + e.getMessage(), e );
		}
		
		return cidadePrestacao;
	}
	
	/**
	 * Returns true only if at least one row exists and every row has GERAVLRTOTREC = 'S'. Items
	 * 'S','S' give true, 'S','N' stops at the second row with false, and a note without items
	 * gives false. Query failures print the stack trace and return the value reached so far.
	 */
	private boolean getGerarTagValorTotalRecebidoObrigario() {
	    JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
	    NativeSql queGerarTagValorTotalRecebidoObrigario = new NativeSql( jdbc );
	    boolean gerarTagValorTotalRecebidoObrigario = false;
	    
	    queGerarTagValorTotalRecebidoObrigario.appendSql( "SELECT LST.GERAVLRTOTREC " );
	    queGerarTagValorTotalRecebidoObrigario.appendSql( "FROM TGFITE ITE " );
	    queGerarTagValorTotalRecebidoObrigario.appendSql( "INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD " );
	    queGerarTagValorTotalRecebidoObrigario.appendSql( "INNER JOIN TGFLST LST ON LST.CODLST = PRO.CODLST " );
	    queGerarTagValorTotalRecebidoObrigario.appendSql( "WHERE ITE.NUNOTA = :NUNOTA " );
		
		queGerarTagValorTotalRecebidoObrigario.setNamedParameter( "NUNOTA", cabVO.asBigDecimal( "NUNOTA" ) );
		
		ResultSet rsGerarTagValorTotalRecebidoObrigario = null;
		
		try {
			rsGerarTagValorTotalRecebidoObrigario = queGerarTagValorTotalRecebidoObrigario.executeQuery();
			
			while( rsGerarTagValorTotalRecebidoObrigario.next() ) {
				gerarTagValorTotalRecebidoObrigario = true;
				
				if( !"S".equals( rsGerarTagValorTotalRecebidoObrigario.getString( "GERAVLRTOTREC" ) ) ) {
					gerarTagValorTotalRecebidoObrigario = false;
					
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet( rsGerarTagValorTotalRecebidoObrigario );
			JdbcWrapper.closeSession( jdbc );
		}
		
		return gerarTagValorTotalRecebidoObrigario;
	}

	/**
	 * Busca o total de serviços prestados por terceiros na nota
	 */
	private double getValorServicosTerceiros() {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queVlrServPrestTerceiros = new NativeSql( jdbc );
		
		queVlrServPrestTerceiros.appendSql( "SELECT SUM(ITE.VLRTOT - ITE.VLRDESC) AS VLR_SERV_TERC " );
		queVlrServPrestTerceiros.appendSql( "FROM TGFITE ITE " );
		queVlrServPrestTerceiros.appendSql( "INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD " );
		queVlrServPrestTerceiros.appendSql( "WHERE ITE.NUNOTA = :NUNOTA " );
		queVlrServPrestTerceiros.appendSql( "AND PRO.SERVPRESTTER = 'S' " );

		queVlrServPrestTerceiros.setNamedParameter( "NUNOTA", cabVO.asBigDecimal( "NUNOTA" ) );

		ResultSet rsVlrServPrestTerceiros = null;

		try {
			rsVlrServPrestTerceiros = queVlrServPrestTerceiros.executeQuery();

			if ( rsVlrServPrestTerceiros.next() ) {
				return rsVlrServPrestTerceiros.getDouble( "VLR_SERV_TERC" );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		finally {
			JdbcUtils.closeResultSet( rsVlrServPrestTerceiros );
			JdbcWrapper.closeSession( jdbc );
		}

		return 0.0;
	}
	
	@Override
	protected Class<?> getClassResourceLoarder() {		
		return null;
	}
	
	@Override
	protected void preencheDadosRPS( JdbcWrapper jdbc, Document xmlDoc ) throws Exception {}
	
	@Override
	protected void preencheDadosCancelamento( JdbcWrapper jdbc, Document xmlDoc, String motivo ) throws Exception {}
	
	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		return null;
	}
	
	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}
	
	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return false;
	}
	
	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}
}
