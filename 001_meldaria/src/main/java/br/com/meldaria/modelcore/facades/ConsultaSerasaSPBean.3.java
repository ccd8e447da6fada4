package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

public class ConsultaSerasaSPBean implements SessionBean{
	
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	private static final Map<String, Integer> COLUMNS_FIELDS_TGFINGR = new HashMap<String,Integer>();
	private static final Map<String, Integer> COLUMNS_COLSPAN;
	private static final List<String> LIST_COLUMN_GROUP;
	
	/**
	 * Classe usada para retornar os dados que sera usado na montagem da tela.
	 */
	public class DataResult {
		public PesquisaHelper.ResultSearch cartao;
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		public BigDecimal limiteCredito;
		public BigDecimal limiteCreditoAtual;
		public BigDecimal qtdDiasExpira;
		public BigDecimal nuConsulta;
		public String dataConsulta;
		public String dataExpiraCons;
	}
	
	/**
	 * Classe usada para mapear um layout multiplo na objeto a ser retornado.
	 */
	public class MultiLayout extends Layout {
		
		public ArrayList<Layout> blocks;

		public MultiLayout() {
			type = "MULTI";
			blocks = new ArrayList<Layout>();
		}
		
	}
	
	
	/**
	 * Classe usada para mapear um layout no formato de grid na objeto a ser retornado.
	 */
	public class Grid extends Layout {
		
		public ArrayList<ArrayList<Column>> columns;
		public ArrayList<ArrayList<String>> rows;
		public GridFooter footer;

		public Grid() {
			type = "GRID";
			this.columns = new ArrayList<ArrayList<Column>>();
			this.rows = new ArrayList<ArrayList<String>>();
		}
	
	}
	
	/**
	 * Classe usada para mapear um layout no formato de form simples na objeto a ser retornado.
	 */
	public class Form extends Layout{
		
		public ArrayList<Field> fields;
		
		public Form() {
			type = "FORM";
			this.fields = new ArrayList<Field>();
		}
	}
	
	/**
	 * Classe usada para mapear um layout no formato de formulario agrupado na objeto a ser retornado.
	 */
	public class GroupedForm extends Layout {
		
		public ArrayList<Group> groups;
		
		/**
		 * groups starts null, unlike the lists of the other layouts, so Gson leaves it out of the
		 * JSON until it is assigned.
		 */
		public GroupedForm() {
			type = "GROUPEDFORM";
		}
	
	}
	
	/**
	 * Classe usada para mapear um campo customizado na objeto a ser retornado.
	 */
	public static class FieldCustom {
		public String label;

		public FieldCustom(String label) {
			this.label = label;
		}
	}

	public void consultar(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject params = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			
			String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
			String produtoSerasa = null;
			
			if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
				cpfCnpj = cpfCnpj.replaceAll("[^0-9]","");
				// After stripping non-digits, more than 11 digits selects RELATO and anything else
				// BUREAU: "12.345.678/0001-90" leaves 14 digits (RELATO), "123.456.789-01" leaves
				// 11 (BUREAU).
				produtoSerasa = cpfCnpj.length() > 11 ? "RELATO" : "BUREAU";
			}
			
			
			BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
			BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
			BigDecimal nuConsulta = JsonUtils.getBigDecimal(params, "nuConsulta");
			// Only the exact value "S" turns these flags on; anything else, including absence,
			// means false.
			boolean novaConsulta = "S".equals(JsonUtils.getString(params, "novaConsulta"));
			boolean isReprocessar = "S".equals(JsonUtils.getString(params, "reprocessar"));
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			
			// At least one of codParc, codProspect or cpfCnpj must be present, otherwise nothing
			// identifies whom to consult.
			if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect) && StringUtils.getEmptyAsNull(cpfCnpj) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03516", new Exception("Parceiro a ser consultado não foi informado."));
			}
			
			
			// A partner or prospect code overrides the typed document: its registered CGC_CPF
			// replaces cpfCnpj and decides the product again. When both codes are non-null,
			// codParc wins.
			if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
				String entityName = codParc != null ?  "Parceiro" : "ParceiroProspect";
				BigDecimal pk = codParc != null ? codParc : codProspect;
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {pk});
				// Fails early when the registry has no document, since no consultation can be
				// keyed without one.
				if (StringUtils.isEmpty(vo.asString("CGC_CPF"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05701", new Exception("O "+(codParc != null ? "parceiro ": "prospect ")+ pk +" não possui CNPJ/CPF informado."));
				}
				produtoSerasa = vo.asString("CGC_CPF").length() > 11 ? "RELATO" : "BUREAU";
				cpfCnpj = vo.asString("CGC_CPF"); 
			}
			
			// No consultation number was given. Resolve the partner from the document (first match
			// only), then reuse the latest consultation for it.
			if (BigDecimalUtil.isEmpty(nuConsulta)) {
				if (BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) != null) {
					Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] {cpfCnpj}));
					if (!parceiros.isEmpty()) {
						DynamicVO parcVO = parceiros.iterator().next();
						codParc = parcVO.asBigDecimal("CODPARC");
					}
				}
				nuConsulta = getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);
				// With nothing stored to reuse, a fresh query is forced, except when reprocessing,
				// which keeps the empty number.
				if (!isReprocessar && BigDecimalUtil.isEmpty(nuConsulta)) {
					novaConsulta = true;
				}
			}
			
			if (novaConsulta) {
				nuConsulta = novaConsulta(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, codUsuLogado);
			}
			
			//Valida MSG
			if (!isReprocessar) {
				try {
					DynamicVO msgVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MensagemConsultaSerasa", new Object[] {nuConsulta});
					if (msgVO != null && ("RTME".equals(msgVO.asString("CODOPCAO")) || "RTMI".equals(msgVO.asString("CODOPCAO"))) ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03517", new Exception(msgVO.asString("MSG")));
					}
				} catch (FinderException ignored) { }
			}
			
			// Reprocessing may return a different consultation number, and every query below reads
			// that returned number.
			if (isReprocessar) {
				nuConsulta = reprocessaConsulta(jdbc, dwfEntityFacade, nuConsulta, produtoSerasa);
			}
			
			DataResult dataResult = new DataResult();
			
			Grid grid = null;
			Form form = null;
			GroupedForm groupedForm = null;
			Custom custom = null;
			MultiLayout multiLayout = null;
			
			NativeSql queTSERACS = new NativeSql(jdbc);
			queTSERACS.loadSql(this.getClass(), "queTSERACS.sql");
			queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERACS.setReuseStatements(true);
			
			ResultSet rsTSERACS = queTSERACS.executeQuery();
			// Only the first consultation row is used. Without a row, the "Dados da consulta"
			// block is left out.
			if (rsTSERACS.next()) {
				dataResult.dataConsulta = DDMMYYYY.format(rsTSERACS.getTimestamp("DHCONSULTA"));
				dataResult.dataExpiraCons = DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE"));
				
				NativeSql queTSIUSU = new NativeSql(jdbc);
				queTSIUSU.loadSql(this.getClass(), "queTSIUSU.sql");
				queTSIUSU.setNamedParameter("CODUSU", rsTSERACS.getBigDecimal("CODUSU"));
				queTSIUSU.setReuseStatements(true);
				
				ResultSet rsTSIUSU = queTSIUSU.executeQuery();
				String nomeUsuario = "";
				if (rsTSIUSU.next()) {
					nomeUsuario = rsTSIUSU.getString("NOMEUSU");
				}
				
				custom = new Custom("Dados da consulta", "dadosConsulta", null, "AnaliseCreditoSerasa", rsTSERACS);
				custom.addCustomField("NOMEUSU", new FieldCustom("Consultado por "), nomeUsuario);
				custom.addCustomField("DHEXPIRA", new FieldCustom("Consulta expira em "), DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE")));
				custom.addCustomField("DHCONSULTA", new FieldCustom("Data da consulta "), DDMMYYYY_HHMMSS.format(rsTSERACS.getTimestamp("DHCONSULTA")));
				dataResult.data.add(custom);
				
				// These are released only inside the branch because the user query exists only
				// there.
				NativeSql.releaseResources(queTSIUSU);
				JdbcUtils.closeResultSet(rsTSIUSU);
				
			}
			
			NativeSql.releaseResources(queTSERACS);
			JdbcUtils.closeResultSet(rsTSERACS);
			
			NativeSql queInfGerais = new NativeSql(jdbc);
			// Relato and Bureau read general data from different queries. The same product test
			// also decides the extra blocks and the return assembly below.
			if (isProdutoRelato(produtoSerasa)) {
				queInfGerais.loadSql(this.getClass(), "queInfGeraisRelato.sql");
			} else {
				queInfGerais.loadSql(this.getClass(), "queInfGeraisBureau.sql");
			}
			queInfGerais.setNamedParameter("NUCONSULTA", nuConsulta);
			queInfGerais.setReuseStatements(true);
			
			ResultSet rsInfGerais = queInfGerais.executeQuery();
			// The whole identification block, including its sub-blocks, appears only when general
			// data exists.
			if (rsInfGerais.next()) {
				groupedForm = buildGroupedForm(rsInfGerais, "Identificação/Localização", "InformacaoGeralSerasa", COLUMNS_FIELDS_TGFINGR, null);
				multiLayout = new MultiLayout();
				multiLayout.title = "Identificação/Localização";
				multiLayout.blocks.add(groupedForm);
				// Relato adds only the predecessors grid. Bureau adds activity, bank reference,
				// vehicles, property and other assets, each only when its query returns a row.
				if (isProdutoRelato(produtoSerasa)) {
					NativeSql queTSERANTEC = new NativeSql(jdbc);
					queTSERANTEC.loadSql(this.getClass(), "queTSERANTEC.sql");
					queTSERANTEC.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERANTEC.setReuseStatements(true);
					
					ResultSet rsTSERANTEC = queTSERANTEC.executeQuery();
					if (rsTSERANTEC.next()) {
						grid = buildGrid(rsTSERANTEC, "Antecessora", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Antecessores";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERANTEC);
					JdbcUtils.closeResultSet(rsTSERANTEC);
					
				} else {
					NativeSql queTSERATV = new NativeSql(jdbc);
					queTSERATV.loadSql(this.getClass(), "queTSERATV.sql");
					queTSERATV.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERATV.setReuseStatements(true);
					
					ResultSet rsTSERATV = queTSERATV.executeQuery();
					if (rsTSERATV.next()) {
						form = buildForm(rsTSERATV, "Outra Atividade","OutrasAtividadesSerasa", COLUMNS_FIELDS_TGFINGR, null);
						form.title = "Outra Atividade";
						multiLayout.blocks.add(form);
					}
					
					NativeSql.releaseResources(queTSERATV);
					JdbcUtils.closeResultSet(rsTSERATV);
					
					NativeSql queTSERRBCO = new NativeSql(jdbc);
					queTSERRBCO.loadSql(this.getClass(), "queTSERRBCO.sql");
					queTSERRBCO.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERRBCO.setReuseStatements(true);
					
					ResultSet rsTSERRBCO = queTSERRBCO.executeQuery();
					
					if (rsTSERRBCO.next()) {
						form = buildForm(rsTSERRBCO, "Referência","ReferenciaBancaria", COLUMNS_FIELDS_TGFINGR, null);
						form.title = "Referência";
						multiLayout.blocks.add(form);
					}
					NativeSql.releaseResources(queTSERRBCO);
					JdbcUtils.closeResultSet(rsTSERRBCO);
					
					NativeSql queTSERVEI = new NativeSql(jdbc);
					queTSERVEI.loadSql(this.getClass(), "queTSERVEI.sql");
					queTSERVEI.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERVEI.setReuseStatements(true);
					
					ResultSet rsTSERVEI = queTSERVEI.executeQuery();
					if (rsTSERVEI.next()) {
						grid = buildGrid(rsTSERVEI, "Veículos", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Veículos";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERVEI);
					JdbcUtils.closeResultSet(rsTSERVEI);
					
					NativeSql queTSERIMOV = new NativeSql(jdbc);
					queTSERIMOV.loadSql(this.getClass(), "queTSERIMOV.sql");
					queTSERIMOV.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERIMOV.setReuseStatements(true);
					
					ResultSet rsTSERIMOV = queTSERIMOV.executeQuery();
					if (rsTSERIMOV.next()) {
						grid = buildGrid(rsTSERIMOV, "Patrimonio", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Patrimonio";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERIMOV);
					JdbcUtils.closeResultSet(rsTSERIMOV);
					
					NativeSql queTSEROUTRBENS = new NativeSql(jdbc);
					queTSEROUTRBENS.loadSql(this.getClass(), "queTSEROUTRBENS.sql");
					queTSEROUTRBENS.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSEROUTRBENS.setReuseStatements(true);
					
					ResultSet rsTSEROUTRBENS = queTSEROUTRBENS.executeQuery();
					if (rsTSEROUTRBENS.next()) {
						grid = buildGrid(rsTSEROUTRBENS, "Outro Bem", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Outro Bem";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSEROUTRBENS);
					JdbcUtils.closeResultSet(rsTSEROUTRBENS);
					
				}
				dataResult.data.add(multiLayout);
			}
			
			NativeSql.releaseResources(queInfGerais);
			JdbcUtils.closeResultSet(rsInfGerais);
			
			
			if (isProdutoRelato(produtoSerasa)) {
				montaRetornoRelato(nuConsulta, dwfEntityFacade, jdbc, dataResult);
			} else {
				montaRetornoBureau(nuConsulta, dwfEntityFacade, jdbc, dataResult);
			}
			
			// The card is built after all blocks, and nuConsulta is set last, so the response
			// carries the number actually used, whether new, reused or reprocessed.
			buildCard(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, nuConsulta, dataResult);
			
			dataResult.nuConsulta = nuConsulta;
			
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(dataResult));
			
		}catch (Exception e) {
			// Every failure, including the registered validation errors above, goes through the
			// rollback path.
			throwsMGEExceptionRollingBack(e);
		} finally {
			// Runs on success and failure alike; the JDBC session is closed before the Jape
			// session that opened it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Recarrega apenas os dados do cartao do parceiro ou prospect.
	 */
	public void reloadCard(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject params = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
			BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
			
			DataResult dataResult = new DataResult();
			
			buildCard(jdbc, dwfEntityFacade, null, null, codParc, codProspect, null, dataResult);
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(dataResult));
			
		}catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
}
