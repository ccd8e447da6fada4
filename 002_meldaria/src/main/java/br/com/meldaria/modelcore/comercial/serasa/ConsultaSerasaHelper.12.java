package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.dto.DadosConsulta;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Form;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GroupedForm;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConsultaSerasaHelper {
	
	/**
	 * Static, so every instance shares one value; it holds the last non-null TIPRELATO read by
	 * buscaInfGerais, and a null TIPRELATO leaves the earlier value in place.
	 */
	private static String tipoRelato = "";

	/**
	 * Builds the "Identificação/Localização" layout for one consulta and appends it to
	 * dataResult.data. Nothing is appended when the general-info query returns no row. Relato
	 * products add only the predecessor grid. Other products add, in order, other activity, bank
	 * reference, vehicles, property and other assets, each only when its query returns a row.
	 */
	public void buscaInfGerais(JdbcWrapper jdbc, DataResult dataResult, BigDecimal nuConsulta, String produtoSerasa) throws Exception {
			
				NativeSql queInfGerais = new NativeSql(jdbc);
				// The relato and bureau products read general info from different query files, and
				// the same test picks the sub-blocks further down.
				if (this.isProdutoRelato(produtoSerasa))
					queInfGerais.loadSql(LoadSql.class, "queInfGeraisRelato.sql");
				else
					queInfGerais.loadSql(LoadSql.class, "queInfGeraisBureau.sql");
				queInfGerais.setNamedParameter("NUCONSULTA", nuConsulta);
				queInfGerais.setReuseStatements(true);
				ResultSet rs = queInfGerais.executeQuery();
				// Only the first row of the general-info query is used.
				if (rs.next()) {

					// A null TIPRELATO keeps whatever was stored before.
					if (rs.getString("TIPRELATO") != null)
						tipoRelato = rs.getString("TIPRELATO");
					
					//InformacaoGeralSerasa
					GroupedForm form = this.buildGroupedForm(	rs, 
									 "Identificação/Localização", 
									 "InformacaoGeralSerasa", 
									 SerasaUtils.getColumnsFieldsTgfingr(), 
									 null );
					
					MultiLayout layoutIdentificacao = new MultiLayout();
					layoutIdentificacao.title="Identificação/Localização";
					layoutIdentificacao.blocks.add(form);
					// Tratamento do serviço no caso de ser relato begin
					if (this.isProdutoRelato(produtoSerasa)) {
						//TSERANTEC
						NativeSql queTSERANTEC = new NativeSql(jdbc);
						queTSERANTEC.loadSql(LoadSql.class, "queTSERANTEC.sql");
						queTSERANTEC.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERANTEC.setReuseStatements(true);
						ResultSet rsTSERANTEC = queTSERANTEC.executeQuery();
						// The grid is built only when at least one row exists, and the result set
						// is passed with its cursor already on the first row.
						if (rsTSERANTEC.next()) {		
							Grid grid = buildGrid(rsTSERANTEC,
									"Antecessora",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							grid.title = "Antecessores";
							layoutIdentificacao.blocks.add(grid);
						}					
						NativeSql.releaseResources(queTSERANTEC);
						JdbcUtils.closeResultSet(rsTSERANTEC);
					}
					// Tratamento do serviço no caso de ser relato end
					else{
						//TSERATV
						NativeSql queTSERATV = new NativeSql(jdbc);
						queTSERATV.loadSql(LoadSql.class, "queTSERATV.sql");
						queTSERATV.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERATV.setReuseStatements(true);
						ResultSet rsTSERATV = queTSERATV.executeQuery();
						if (rsTSERATV.next()) {							
							Form formOutraAtividade = this.buildForm(rsTSERATV,"Outra Atividade", 
									 "OutrasAtividadesSerasa",
									 SerasaUtils.getColumnsFieldsTgfingr(),
									 null);							
							formOutraAtividade.title = "Outra Atividade";
							layoutIdentificacao.blocks.add(formOutraAtividade);
						}					
						NativeSql.releaseResources(queTSERATV);
						JdbcUtils.closeResultSet(rsTSERATV);

						//TSERRBCO
						NativeSql queTSERRBCO = new NativeSql(jdbc);
						queTSERRBCO.loadSql(LoadSql.class, "queTSERRBCO.sql");
						queTSERRBCO.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERRBCO.setReuseStatements(true);
						ResultSet rsTSERRBCO = queTSERRBCO.executeQuery();
						if (rsTSERRBCO.next()) {							
							Form formOutraAtividade = this.buildForm(rsTSERRBCO,"Referência", 
									 "ReferenciaBancaria",
									 SerasaUtils.getColumnsFieldsTgfingr(),
									 null);							
							formOutraAtividade.title = "Referência";
							layoutIdentificacao.blocks.add(formOutraAtividade);
						}					
						NativeSql.releaseResources(queTSERRBCO);
						JdbcUtils.closeResultSet(rsTSERRBCO);
						
						//TSERVEI
						NativeSql queTSERVEI = new NativeSql(jdbc);
						queTSERVEI.loadSql(LoadSql.class, "queTSERVEI.sql");
						queTSERVEI.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERVEI.setReuseStatements(true);
						ResultSet rsTSERVEI = queTSERVEI.executeQuery();
						if (rsTSERVEI.next()) {							
							Grid gridVeiculos = buildGrid(rsTSERVEI,
									"Veículos",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridVeiculos.title = "Veículos";
							layoutIdentificacao.blocks.add(gridVeiculos);
						}					
						NativeSql.releaseResources(queTSERVEI);
						JdbcUtils.closeResultSet(rsTSERVEI);
						
						//TSERIMOV
						NativeSql queTSERIMOV = new NativeSql(jdbc);
						queTSERIMOV.loadSql(LoadSql.class, "queTSERIMOV.sql");
						queTSERIMOV.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERIMOV.setReuseStatements(true);
						ResultSet rsTSERIMOV = queTSERIMOV.executeQuery();
						if (rsTSERIMOV.next()) {							
							Grid gridImoveis = buildGrid(rsTSERIMOV,
									"Patrimonio",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridImoveis.title = "Patrimonio";
							layoutIdentificacao.blocks.add(gridImoveis);
						}					
						NativeSql.releaseResources(queTSERIMOV);
						JdbcUtils.closeResultSet(rsTSERIMOV);
						
						//TSEROUTRBENS
						NativeSql queTSEROUTRBENS = new NativeSql(jdbc);
						queTSEROUTRBENS.loadSql(LoadSql.class, "queTSEROUTRBENS.sql");
						queTSEROUTRBENS.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSEROUTRBENS.setReuseStatements(true);
						ResultSet rsTSEROUTRBENS = queTSEROUTRBENS.executeQuery();
						if (rsTSEROUTRBENS.next()) {							
							Grid gridOutrosBens = buildGrid(rsTSEROUTRBENS,
									"Outro Bem",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridOutrosBens.title = "Outro Bem";
							layoutIdentificacao.blocks.add(gridOutrosBens);
						}					
						NativeSql.releaseResources(queTSEROUTRBENS);
						JdbcUtils.closeResultSet(rsTSEROUTRBENS);
					}
					
					dataResult.data.add(layoutIdentificacao);
				}
				// Reached whether or not a row was found, so the main query is always released
				// here, after every sub-query has released its own.
				NativeSql.releaseResources(queInfGerais);
				JdbcUtils.closeResultSet(rs);
				
		}
	
	/**
	 * Reads loadRecordsRequest, fieldsFilter and insertionMode from the request body. In insertion
	 * mode the last consulta is looked up by CPFCNPJ. Otherwise it is looked up by CODPARC for
	 * partners or CODPAP for prospects. Only the first filter entry is used. When fieldsFilter is
	 * not an array, all three keys stay null when getUltConsulta is called.
	 */
	public void getDadosImportacaoSerasa(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, ServiceContext ctx, boolean isParceiro) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
		JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");

		boolean isInsertion = JsonUtils.getJsonElement(requestBody, "insertionMode").getAsBoolean();
		DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
		loadRecordsRequest.standAlone = false;

		BigDecimal codParc = null;
		BigDecimal codProspect = null;
		String cpfCnpj = null;
		
		if(fieldsFilter.isJsonArray()) {
			JsonArray fields = fieldsFilter.getAsJsonArray();
			// An empty filter is rejected, with a different error code for partner and prospect.
			if (fields.getAsJsonArray().size() == 0) {
				if(isParceiro) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03511", new Exception("Parceiro não informado no filtro."));	
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03510", new Exception("Prospect não informado no filtro."));	
				}
			}
			JsonObject field = fields.iterator().next().getAsJsonObject();
			if (isInsertion) {
				cpfCnpj = JsonUtils.getString(field, "CPFCNPJ");
			} else {
				if(isParceiro) {
					codParc = JsonUtils.getBigDecimal(field, "CODPARC");
				} else {
					codProspect = JsonUtils.getBigDecimal(field, "CODPAP");
				}
			}
		}

		BigDecimal nuConsulta = this.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

		// When no earlier consulta is found, no save response is built.
		if (!BigDecimalUtil.isEmpty(nuConsulta)) {
			DynamicVO dadosVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa", new Object[] {nuConsulta});

			DadosConsulta dados = new DadosConsulta();
			dados.preparaDadosConsulta(dadosVO, isParceiro, jdbc, dwfEntityFacade);

			DynamicVO vo = null;
			String entityName = null;

			if(isParceiro) {
				vo = this.buildParceiroVO(dwfEntityFacade, dadosVO, dados);
				entityName = "Parceiro";
			} else {
				vo =  this.buildProspectVO(dwfEntityFacade, dadosVO, dados);
				entityName = "ParceiroProspect";
			}

			Collection<DynamicVO> registros = this.buildListDynamicVO(dwfEntityFacade, vo, entityName);

			DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
		}		
	}
	
	/**
	 * Starts from a default Parceiro instance. RAZAO is cut to 40 characters, so a 55-character
	 * RAZAO keeps characters 0 to 39. NOME fills both names only when RAZAO and NOMEFANTASIA are
	 * both null. Otherwise RAZAOSOCIAL gets the cut RAZAO, or "" when RAZAO is null, and NOMEPARC
	 * gets NOMEFANTASIA, which may be null.
	 */
	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados) throws Exception{
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		String razaoSocial = "";
		if (dadosVO.asString("RAZAO") != null) {
			if (dadosVO.asString("RAZAO").length() > 40) {
				razaoSocial = dadosVO.asString("RAZAO").substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");
			}
		}

		if (dadosVO.asString("RAZAO") == null && dadosVO.asString("NOMEFANTASIA") == null && dadosVO.asString("NOME") != null) {
			parcVO.setProperty("RAZAOSOCIAL", dadosVO.asString("NOME"));
			parcVO.setProperty("NOMEPARC", dadosVO.asString("NOME"));
		} else {
			parcVO.setProperty("RAZAOSOCIAL", razaoSocial);
			parcVO.setProperty("NOMEPARC", dadosVO.asString("NOMEFANTASIA"));
		}

		// CGC_CPF is read back on the next line with length(), so a null document throws
		// NullPointerException there.
		parcVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		parcVO.setProperty("TIPPESSOA", (parcVO.asString("CGC_CPF").length() == 14) ? "F" : "J");
		// Bairro, city and address are stored as codes resolved by preparaDadosConsulta.
		parcVO.setProperty("CODBAI", dados.getCodBai());
		parcVO.setProperty("CODCID", dados.getCodCid());
		parcVO.setProperty("CODEND", dados.getCodEnd());
		// CEP keeps digits only, and becomes "" when absent.
		parcVO.setProperty("CEP", dadosVO.asString("CEP") != null ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");
		// Parentheses are removed, so "(11) 3333-4444" becomes "11 3333-4444". A null phone stays
		// null.
		parcVO.setProperty("TELEFONE", dadosVO.asString("FONECOM") != null ? dadosVO.asString("FONECOM").replaceAll("[()]", "") : dadosVO.asString("FONECOM"));
		parcVO.setProperty("IDENTINSCESTAD", dadosVO.asString("INSCRICAOESTADUAL"));
		parcVO.setProperty("CLIENTE", "S");

		return parcVO;
	}
	
	/**
	 * Uses the same name and RAZAO rules as buildParceiroVO. The prospect keeps bairro, city and
	 * address as plain text instead of codes, and adds birth date, mother's name and RG data.
	 */
	private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados) throws Exception{
		DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");

		String razaoSocial = "";
		if (dadosVO.asString("RAZAO") != null) {
			if (dadosVO.asString("RAZAO").length() > 40) {
				razaoSocial = dadosVO.asString("RAZAO").substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");
			}
		}

		if (dadosVO.asString("RAZAO") == null && dadosVO.asString("NOMEFANTASIA") == null && dadosVO.asString("NOME") != null) {
			prospectVO.setProperty("RAZAOSOCIAL", dadosVO.asString("NOME"));
			prospectVO.setProperty("NOMEPAP", dadosVO.asString("NOME"));
		} else {
			prospectVO.setProperty("RAZAOSOCIAL", razaoSocial);
			prospectVO.setProperty("NOMEPAP", dadosVO.asString("NOMEFANTASIA"));
		}

		// As with Parceiro, a null document makes the length() call below throw.
		prospectVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		prospectVO.setProperty("TIPPESSOA", (prospectVO.asString("CGC_CPF").length() == 14) ? "J" : "F");
		prospectVO.setProperty("NOMEBAI", dadosVO.asString("BAIRRO"));
		prospectVO.setProperty("NOMECID", dadosVO.asString("CIDADE"));
		prospectVO.setProperty("ENDERECO", dadosVO.asString("ENDERECO"));
		prospectVO.setProperty("CEP", dadosVO.asString("CEP") != null ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");
		prospectVO.setProperty("TELEFONE", dadosVO.asString("FONECOM") != null ? dadosVO.asString("FONECOM").replaceAll("[()]", "") : dadosVO.asString("FONECOM"));
		prospectVO.setProperty("DTNASC", dadosVO.asTimestamp("DATANASC"));
		prospectVO.setProperty("NOMEMAE", dadosVO.asString("NOMEMAE"));
		prospectVO.setProperty("UFRG", dadosVO.asString("UFRG"));
		prospectVO.setProperty("DATAEMISSAORG", dadosVO.asTimestamp("DTRG"));
		prospectVO.setProperty("EMISSAORG", dadosVO.asString("EMISRG"));

		return prospectVO;
	}
	
	/**
	 * Fills the detached VO through the entity's DAO and wraps it in a one-element collection for
	 * buildSaveResponse.
	 */
	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName) throws Exception{
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);

		Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
		registros.add(vo);
		return registros;
	}
	
	/**
	 * The layout is added only when the partner or administrator sections produced at least one
	 * block. The same dataResult is returned.
	 */
	private DataResult montarQuadroSocialMaisCompleto(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception{
		String title = "Quadro Social mais Completo";

		MultiLayout quadroMaisCompleto = new MultiLayout();			
		quadroMaisCompleto.title = title;

		this.montaQuadroDosSocios(quadroMaisCompleto, dataResult, jdbc, nuConsulta);
		this.montaQuadroDosAdministradores(quadroMaisCompleto, dataResult, jdbc, nuConsulta);

		if (CollectionUtils.isNotEmpty(quadroMaisCompleto.getBlocks())) {
			dataResult.data.add(quadroMaisCompleto);
		}

		return dataResult;
	}
	
	/**
	 * First collects the distinct documents that have a non-null VINCULO. Then, for each document,
	 * it reads all of its rows, including rows whose VINCULO is null. Each document adds a header,
	 * a grid and a footer, in that order, to quadroMaisCompleto.
	 */
	private void montaQuadroDosSocios(MultiLayout quadroMaisCompleto, DataResult dataResult, JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {
		// Cria uma lista de documentos para ser adicionado
		NativeSql queTSERQRS = new NativeSql(jdbc);
		queTSERQRS.appendSql("SELECT DISTINCT(CPFCNPJ) FROM TSERQRS\n WHERE NUCONSULTA = :NUCONSULTA AND VINCULO IS NOT NULL");
		queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRS.setReuseStatements(true);
		ResultSet rsTSERQRS = queTSERQRS.executeQuery();
		// The list is filled completely before the per-document queries run, while the outer
		// result set stays open until the end of the method.
		List<String> cpfCnpjList = new LinkedList<String>();
		while(rsTSERQRS.next()) {
			cpfCnpjList.add(rsTSERQRS.getString("CPFCNPJ"));
		}
		// Preenche as informações para cada CPF na lista de CPFS
		if (!cpfCnpjList.isEmpty()) {
			for (String cpfCnpj : cpfCnpjList) {
				NativeSql sql1 = new NativeSql(jdbc);
				sql1.appendSql("SELECT * FROM TSERQRS\n WHERE NUCONSULTA = :NUCONSULTA\n AND CPFCNPJ = :CPFCNPJ");
				sql1.setNamedParameter("NUCONSULTA", nuConsulta);
				sql1.setNamedParameter("CPFCNPJ", cpfCnpj);
				sql1.setReuseStatements(true);
				ResultSet rs = sql1.executeQuery();
				if (rs.next()) {
		    		// SOCIOS for the header comes from the first row only.
		    		String socio = rs.getString("SOCIOS");    	    		
		    		
		    		this.createGridHeader(quadroMaisCompleto, socio);
		    		
		    		List<String> columnHeaders = new LinkedList<String>();
		    		columnHeaders.add("CPFCNPJ");
		    		columnHeaders.add("DHADMISSAO");
		    		columnHeaders.add("DTFUNDACAO");
		    		columnHeaders.add("TELEFONE");
		    		columnHeaders.add("VINCULO");
		    		columnHeaders.add("PERCENTUALVOTANTE");
		    		columnHeaders.add("PERCENTUAL");
		    		
		    		LineGroupBuilder group = new LineGroupBuilder(){
						@Override
						public String getLineGroup(ValueGetter getter) {
							// Rows whose ENDERECO is blank get no group (null). A failure while
							// reading the value, such as trim() on a null ENDERECO, also gives
							// null because the exception is swallowed. An address "Rua A, 10"
							// gives "Endereço: Rua A, 10".
							String strGroup = null;
							try {
								if (!StringUtils.isEmpty(getter.getValue("ENDERECO").trim())) {
								    strGroup = "Endereço: "+ getter.getValue("ENDERECO");						
								}
							} catch (Exception e){};
							
							return strGroup;
						}				
		    		};
		    		
		            
		            Map<String, String> columnTitles = new HashMap<String, String>();
		            columnTitles.put("CPFCNPJ", cpfCnpj.length() == 14 ? "CPF" : "CNPJ");
		            columnTitles.put("DHADMISSAO", "Data de Entrada na Sociedade");
		            columnTitles.put("DTFUNDACAO", "Fundação");
		            columnTitles.put("TELEFONE", "Telefone");
		            columnTitles.put("VINCULO", "Vínculo");
		            columnTitles.put("PERCENTUALVOTANTE", "Capital Votante");
		            columnTitles.put("PERCENTUAL", "Capital Total");

		            
		    		// ENDERECO goes in the list passed separately from the column headers, and the
		    		// line group above reads it.
		    		Grid grid = buildGrid(
		    				null,
				            rs,
				            "QuadroSocietario", 
				            SerasaUtils.getColumnsColspan(),
				            SerasaUtils.getListColumnGroup(),
				            group,
				            Arrays.asList("ENDERECO"));
							
		    		
		    		this.createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);		   
	    			this.createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, true );
				}
		    	// Runs for every document, even one whose query returned no row.
		    	NativeSql.releaseResources(sql1);
		    	JdbcUtils.closeResultSet(rs);
			}
		}
    	NativeSql.releaseResources(queTSERQRS);
    	JdbcUtils.closeResultSet(rsTSERQRS);
	}
}
