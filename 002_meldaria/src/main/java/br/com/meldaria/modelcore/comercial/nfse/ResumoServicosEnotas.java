/*
 * Builds per-service summaries of a note for NFS-e emission. build runs a service query for the
 * note and fills one new instance per row with values, tax bases and tax amounts. Note-level tax
 * totals are taken first, and any field still zero falls back to the row's own columns. From these
 * it derives the net value, retentions, descriptions, observations and tax location. The builder
 * instance holds state that the description helpers read (two description-type parameters, the
 * zero-value flag and the current row's taxed-with-value flag), so build sets these before calling
 * them. getDespesasNaoTributaveis separately lists non-taxable expense rows whose municipality
 * code is in a list the caller passes in.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance is either the builder that runs build and getDespesasNaoTributaveis, or one result
 * row created by them; result rows only carry data through the getters and setters.
 */
public class ResumoServicosEnotas {

	private double valorPIS;
	private double valorCOFINS;
	private double valorCSLL;
	private double valorIRF;
	private double valorINSS;
	private double valorISS;
	private double baseISS;
	private double deducoesISS;
	private double basePIS;
	private double baseCOFINS;
	private double baseCSLL;
	private double baseIRF;
	private double baseINSS;
	private double aliquotaISS;
	private double valorISSRetido;
	private double valorOutrasRetencoes;
	private double valorServicos;
	private double valorTotItem;
	private double totalDescontoItens;
	private double valorTotalLiq;
	private double valorDescontoIncodicionado;
	private double valorTotalRetencoes;
	private double valorTotalDeducoes;
	private double valorTotalAproxTrib;
	private double valorUnitario;

	private String itemLista;
	private String descricaoItemLista;
	private String cnae;
	private String descricao;
	private String descricaoServicos;
	private String codTribMun;
	private String tribForaMunicipio;
	private String localTributacao;
	private String nroProcesso;
	private String observacoes;

	private boolean issRetido;
	/**
	 * The six *Nota flags start true and are cleared in build when that tax base is not found in
	 * the note-level totals and is taken from the service row instead.
	 */
	private boolean pisNota = true;
	private boolean cofinsNota = true;
	private boolean csllNota = true;
	private boolean irfNota = true;
	private boolean inssNota = true;
	private boolean issNota = true;

	/**
	 * isDespesa and isServico are set per result row in build from the row's SERVDESPNTRIB flag
	 * and item total.
	 */
	public boolean isDespesa = false;
	public boolean isServico = false;
	/**
	 * Set on the builder, not on the result row, once per service row; montaDescricaoNFSe reads it
	 * to pick the item filter, so it always reflects the row being processed.
	 */
	private boolean isServicoTribEValor = false;
	/**
	 * Recomputed at the start of build and getDespesasNaoTributaveis; montaDescricaoNFSe reads it
	 * through this instance.
	 */
	boolean aceitaValorZero = false;

	private double valorDescontoCondicionado;

	/**
	 * -1 marks "not loaded"; build overwrites it with the query's CODTRIBISS, which JDBC returns
	 * as 0 for SQL NULL.
	 */
	private int codTribIss = -1;
	private int sequencia;

	private double percCMTMun;
	private int qtdPercCMTMun;

	/**
	 * Both description parameters are loaded in build; montaDescricaoNFSe picks paramDescricaoNFSe
	 * when tagDescricao is true and the municipal-item one otherwise.
	 */
	private int paramDescricaoServicoMunicipioNFSe;
	private int paramDescricaoNFSe;
	private double quantidade;

	private int nroItemDespesa;
	private String descDespesa;
	private double valorDespesa;
	private Date dataDespesa;
	private String servDespNTrib;
	/**
	 * Municipality codes, kept as trimmed strings, where items marked SERVDESPNTRIB = 'S' are
	 * treated as non-taxable expenses and left out of service descriptions and the hasServico
	 * count.
	 */
	private List<String> listaMunDespesaNTrib = new ArrayList<>();

	/**
	 * Splits the parameter on commas and trims each part, so "100, 200" becomes ["100", "200"].
	 * Any failure, including a missing parameter, is printed and swallowed, which leaves the list
	 * empty.
	 */
	public ResumoServicosEnotas() throws Exception {
		try {
			String paramCodIBGEMunDespNaoTribJSON = ((String) MGECoreParameter.getParameter("mgecom.lista.municipios.despesa.nao.tributaveis")).toString();
			if (!StringUtils.isEmpty(paramCodIBGEMunDespNaoTribJSON)) {
				for (String codIBGE : paramCodIBGEMunDespNaoTribJSON.split(",")) {
					this.listaMunDespesaNTrib.add(codIBGE.trim());
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when both zero-unit-value parameters are on and the company city's CODMUNFIS, as a
	 * string, is in the expense-municipality list. It compares by string, so the list entries must
	 * match the code's toString form exactly.
	 */
	private boolean aceitaValorZero (DynamicVO cabVO) throws Exception {
		return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfse") && 
			   MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda") && 
			   listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString());
	}

	/**
	 * Returns one summary per service row of the note. tagServicos and envItensSepJson choose the
	 * sending mode: grouped under a service tag, or items sent separately up to
	 * qtdMaxEnvItensJson. Throws a registered error for limit breaches, conflicting services, the
	 * unsupported conditional-discount option, ISS missing from the tax tables, missing natureza
	 * config, or no counted services.
	 */
	public List<ResumoServicosEnotas> build(DynamicVO cabVO, JdbcWrapper jdbc, boolean tagServicos, BigDecimal qtdMaxEnvItensJson, boolean envItensSepJson) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		boolean paramAceitaISSRetidoZerado = (Boolean) MGECoreParameter.getParameter("com.nfse.permite.issretido.zerado");
		boolean nfsePorNatureza = "S".equals(cabVO.asString("TipoOperacao.NFSEPORNAT"));
		this.paramDescricaoServicoMunicipioNFSe = ((BigDecimal) MGECoreParameter.getParameter("com.nfse.obsite.rps")).intValue();
		this.paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("com.nfse.obsnot.rps")).intValue();
		// Must be set before the loop, because the SQL adjustments below and montaDescricaoNFSe
		// both depend on it.
		aceitaValorZero = aceitaValorZero(cabVO);

		NativeSql queImpFederaisNFSe = null;
		ResultSet rsetImpFederais = null;

		NativeSql queServicosNFSe = null;
		ResultSet queServicosNFSeRset = null;

		List<ResumoServicosEnotas> listaServicosEnotas = new ArrayList<>();

		try {
			queServicosNFSe = new NativeSql(jdbc);
			queServicosNFSe.loadSql(NFSeHelpper.class, "queServicosNFSe.sql");

			queServicosNFSe.removeSQLComment("DADOS_SERVICO");

			// Only the separate-items mode without a service tag touches the AGRUPA_INDIVIDUAL
			// block of the loaded query.
			if (!tagServicos && envItensSepJson) {
				queServicosNFSe.removeSQLComment("AGRUPA_INDIVIDUAL");
			}
			if (aceitaValorZero){
				queServicosNFSe.doSQLComment("ITE.VLRTOT > 0 AND NULLVALUE(PRO.SERVDESPNTRIB, 'N') <> 'S'AND");
			}
			queServicosNFSe.removeSQLComment("UM_ITEM");
			queServicosNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queServicosNFSeRset = queServicosNFSe.executeQuery();

			// Counts only rows that pass the hasServico test below. It drives the item-limit
			// check, the single-service check and the final "no services" error.
			int contadorServicos = 0;
			while (queServicosNFSeRset.next()) {
				// The check runs before the current row is counted. With a limit of 5, rows are
				// accepted while the counter is 0 to 4, and the row met with the counter at 5 (the
				// sixth) throws.
				if (!tagServicos && (envItensSepJson) && (contadorServicos > (qtdMaxEnvItensJson.intValue() - 1))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06796",
							new Exception("A nota " + cabVO.asInt("NUNOTA") + " possui mais serviços do que o máximo configurada na cidade"));
				}

				// In grouped mode without separate items, a second counted row means the note's
				// services differ in grouping keys; this is only tolerated when zero-value
				// services are allowed.
				if (tagServicos && !envItensSepJson && (contadorServicos > 0) && !aceitaValorZero) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06795",
							new Exception("A nota " + cabVO.asInt("NUNOTA") + " possui serviços com configurações diferentes. Os seguintes dados devem ser iguais para "
									+ "todos os serviços da nota:\n" + "Tipo de serviço (Lei cp 116), alíquota de ISS, CNAE e código de tributação do município. "
									+ "Leia o manual NFS-e."));
				}

				// Each row gets its own instance, whose constructor reloads the
				// expense-municipality list from the parameter.
				ResumoServicosEnotas resumo = new ResumoServicosEnotas();
				resumo.issRetido = cabVO.asBoolean("ISSRETIDO");
				resumo.valorServicos = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLR_SERVICO"), 2);
				resumo.valorTotItem = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLR_SERVICO_ITE"), 2);
				resumo.totalDescontoItens = queServicosNFSeRset.getDouble("VLR_DESCONTO");
				// The unconditional discount adds the row's item discounts to the note header's
				// service discount, e.g. 5.00 + 15.00 = 20.00.
				resumo.valorDescontoIncodicionado = resumo.totalDescontoItens + cabVO.asDouble("VLRDESCSERV");
				resumo.codTribIss = queServicosNFSeRset.getInt("CODTRIBISS");
				resumo.nroProcesso = queServicosNFSeRset.getString("NROPROCESSO");
				resumo.sequencia = queServicosNFSeRset.getInt("SEQUENCIA");
				// servDespNTrib is copied only in separate-items mode or when zero values are
				// allowed; otherwise it stays null on the result.
				if ((!tagServicos && (envItensSepJson)) || aceitaValorZero) {
					resumo.servDespNTrib = queServicosNFSeRset.getString("SERVDESPNTRIB");
				}
				// isDespesa means 'S' with a positive item total, isServico means 'N' with a zero
				// total, and the taxed-with-value flag means 'N' with a positive total; a row with
				// neither 'S' nor 'N' sets none of them.
				resumo.isDespesa = "S".equals(queServicosNFSeRset.getString("SERVDESPNTRIB")) && resumo.valorTotItem > 0;
				resumo.isServico = "N".equals(queServicosNFSeRset.getString("SERVDESPNTRIB")) && resumo.valorTotItem == 0;
				isServicoTribEValor = "N".equals(queServicosNFSeRset.getString("SERVDESPNTRIB")) && resumo.valorTotItem > 0;

				// Unit value and quantity are filled only when items are sent without the service
				// tag; both are rounded to two decimals.
				if (!tagServicos) {
					resumo.valorUnitario = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLRUNIT"), 2);
					resumo.quantidade = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("QTDNEG"), 2);
				}

				// Depends only on the header, so it throws on the first row whenever it applies.
				if (validaDescontoCondicionado(cabVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05945",
							new Exception("A opção 'Desconto Condicionado para NFS-e' na TOP está disponível somente para os municípios de Belo Horizonte - MG, João Pessoa - PB e Vitória - ES."));
				}

				// The tax query is keyed by NUNOTA alone, so every row of the note receives the
				// same note-level bases and totals; the per-row columns are used only as fallbacks
				// below.
				queImpFederaisNFSe = new NativeSql(jdbc);
				queImpFederaisNFSe.loadSql(NFSeHelpper.class, "queImpFederaisNFSe.sql");
				if (MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retido.nfse")) {
					queImpFederaisNFSe.removeSQLComment("DESTACA_NAO_RETIDO");
				}
				queImpFederaisNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rsetImpFederais = queImpFederaisNFSe.executeQuery();

				if (rsetImpFederais.next()) {
					resumo.baseISS = rsetImpFederais.getDouble("BASE_ISS");
					resumo.basePIS = rsetImpFederais.getDouble("BASE_PIS");
					resumo.baseCOFINS = rsetImpFederais.getDouble("BASE_COF");
					resumo.baseCSLL = rsetImpFederais.getDouble("BASE_CSL");
					resumo.baseIRF = rsetImpFederais.getDouble("BASE_IRF");
					resumo.baseINSS = rsetImpFederais.getDouble("BASE_INS");
					
					resumo.valorISS = rsetImpFederais.getDouble("TOT_ISS"); 
					resumo.valorPIS = rsetImpFederais.getDouble("TOT_PIS");
					resumo.valorCOFINS = rsetImpFederais.getDouble("TOT_COF"); 
					resumo.valorCSLL = rsetImpFederais.getDouble("TOT_CSL"); 
					resumo.valorIRF = rsetImpFederais.getDouble("TOT_IRF"); 
					resumo.valorINSS = rsetImpFederais.getDouble("TOT_INS"); 
					resumo.valorOutrasRetencoes = rsetImpFederais.getDouble("TOT_OUT"); 

					// The ISS rate is looked up when ISS is positive, or when the row is not a
					// taxed service with value; otherwise it falls back to the row's ALIQUOTA_ISS
					// further down.
					if (resumo.valorISS > 0 || !isServicoTribEValor) {
						NativeSql queIssNFSe = new NativeSql(jdbc);
						queIssNFSe.loadSql(NFSeHelpper.class, "queIssNFSe.sql");
						queIssNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						ResultSet rsetIss = queIssNFSe.executeQuery();
						if (rsetIss.next()) {
							resumo.aliquotaISS = rsetIss.getDouble("ALIQUOTA_ISS");
						}
						rsetIss.close();
					}
				}

				rsetImpFederais.close();

				// A fresh resumo still has deducoesISS at 0, so it is always taken from the
				// service row.
				if (resumo.deducoesISS == 0.0D) {
					resumo.deducoesISS = queServicosNFSeRset.getDouble("DEDUCOES_ISS");
				}

				// Each base falls back to the service row when the note-level value is zero, and
				// its *Nota flag is cleared to record that the row value was used.
				if (resumo.baseISS == 0.0D) {
					resumo.baseISS = queServicosNFSeRset.getDouble("BASE_ISS");
					resumo.issNota = false;
				}

				if (resumo.basePIS == 0.0D) {
					resumo.basePIS = queServicosNFSeRset.getDouble("BASE_PIS");
					resumo.pisNota = false;
				}

				if (resumo.baseCOFINS == 0.0D) {
					resumo.baseCOFINS = queServicosNFSeRset.getDouble("BASE_COF");
					resumo.cofinsNota = false;
				}

				if (resumo.baseCSLL == 0.0D) {
					resumo.baseCSLL = queServicosNFSeRset.getDouble("BASE_CSL");
					resumo.csllNota = false;
				}

				if (resumo.baseIRF == 0.0D) {
					resumo.baseIRF = queServicosNFSeRset.getDouble("BASE_IRF");
					resumo.irfNota = false;
				}

				if (resumo.baseINSS == 0.0D) {
					resumo.baseINSS = queServicosNFSeRset.getDouble("BASE_INS");
					resumo.inssNota = false;
				}

				// Amounts fall back to the row the same way, but no flag records which source was
				// used.
				if (resumo.valorISS == 0.0D) {
					resumo.valorISS = queServicosNFSeRset.getDouble("VALOR_ISS");
				}

				if (resumo.valorPIS == 0.0D) {
					resumo.valorPIS = queServicosNFSeRset.getDouble("VALOR_PIS");
				}

				if (resumo.valorCSLL == 0.0D) {
					resumo.valorCSLL = queServicosNFSeRset.getDouble("VALOR_CSL");
				}

				if (resumo.valorCOFINS == 0.0D) {
					resumo.valorCOFINS = queServicosNFSeRset.getDouble("VALOR_COF");
				}

				if (resumo.valorIRF == 0.0D) {
					resumo.valorIRF = queServicosNFSeRset.getDouble("VALOR_IRF");
				}

				if (resumo.valorINSS == 0.0D) {
					resumo.valorINSS = queServicosNFSeRset.getDouble("VALOR_INS");
				}

				if (resumo.valorOutrasRetencoes == 0.0D) {
					resumo.valorOutrasRetencoes = queServicosNFSeRset.getDouble("VALOR_OUT");
				}

				if (resumo.aliquotaISS == 0.0D) {
					resumo.aliquotaISS = queServicosNFSeRset.getDouble("ALIQUOTA_ISS");
				}

				// Computed before the retention flag may be cleared below, so clearing the flag
				// does not change this value.
				resumo.valorISSRetido = resumo.issRetido ? resumo.valorISS : 0.0D;

				// Without the parameter, a note marked ISS-retained but with no positive ISS is
				// sent as not retained.
				if (!paramAceitaISSRetidoZerado && resumo.issRetido && resumo.valorISS <= 0.0D) {
					resumo.issRetido = false;
				}
				// The header says ISS is due, but neither the note-level nor the row-level source
				// gave a positive value.
				if (resumo.valorISS <= 0.0D && cabVO.asDouble("VLRISS") > 0.0D && !aceitaValorZero) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05946",
							new Exception("Erro interno: Nota possui valor de ISS mas os dados não estão nas tabelas de impostos (TGFDIN/TGFIMN)"));
				}

				// Example: services 1000, INSS 110, IRF 15, CSLL 10, PIS 6.5, COFINS 30, retained
				// ISS 50, other retentions 0, unconditional discount 20, conditional discount 0 (a
				// fresh resumo never has it set) gives 758.5.
				resumo.valorTotalLiq = resumo.valorServicos - resumo.valorINSS - resumo.valorIRF - resumo.valorCSLL - resumo.valorPIS - resumo.valorCOFINS
						- resumo.valorISSRetido - resumo.valorOutrasRetencoes - resumo.valorDescontoIncodicionado - resumo.valorDescontoCondicionado;

				// With the same numbers, the retentions total 110 + 15 + 10 + 6.5 + 30 + 50 =
				// 221.5; discounts are not part of it.
				resumo.valorTotalRetencoes = resumo.valorOutrasRetencoes + resumo.valorINSS + resumo.valorIRF + resumo.valorCSLL + resumo.valorPIS + resumo.valorCOFINS
						+ resumo.valorISSRetido;

				DynamicVO natVO = cabVO.asDymamicVO("Natureza");
				boolean tagDescricao = false;

				// In natureza mode the service list item, CNAE, description and municipal codes
				// come from the first NFSENAT record for the note's nature and company, and a
				// missing record is an error. tribForaMunicipio is set only on this path.
				if (nfsePorNatureza) {
					FinderWrapper findNFSENat = new FinderWrapper("NFSENAT", "this.CODNAT = ? AND this.CODEMP = ?",
							new Object [] {cabVO.asBigDecimal("CODNAT"), cabVO.asBigDecimal("CODEMP")});
					Collection<?> c = dwfEntityFacade.findByDynamicFinderAsVO(findNFSENat);
					if (c.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00579",
								new Exception("Não existe configuração para esta Natureza x Empresa. Verifique o cadastro de naturezas, aba NFS-e."));
					}
					DynamicVO nfseNatVO = (DynamicVO) c.iterator().next();
					resumo.itemLista = getItemListaServicos(String.valueOf(nfseNatVO.asInt("CODLST")));
					resumo.cnae = String.valueOf(nfseNatVO.asLong("CNAE"));
					tagDescricao = true;
					// The default description is the record's DESCRSERV when that property exists
					// and is non-null, otherwise the nature's DESCRNAT.
					resumo.descricao = montaDescricaoNFSe(dwfEntityFacade, cabVO, nfseNatVO.containsProperty("DESCRSERV")
							&& (nfseNatVO.asString("DESCRSERV") != null) ? nfseNatVO.asString("DESCRSERV") : natVO.asString("DESCRNAT"),
									nfseNatVO, tagServicos, envItensSepJson, resumo.sequencia, tagDescricao);
					resumo.codTribMun = 
						StringUtils.getEmptyAsNull(nfseNatVO.asString("CODTRIBMUNISS"));
					resumo.tribForaMunicipio =
						StringUtils.getEmptyAsNull(nfseNatVO.containsProperty("TRIBFORAMUN") ? nfseNatVO.asString("TRIBFORAMUN") : null);
				} else {
					// Without natureza mode these values come from the service row. getLong
					// returns 0 for SQL NULL, so cnae becomes "0" rather than empty.
					resumo.itemLista = getItemListaServicos(String.valueOf(queServicosNFSeRset.getInt("COD_ITEM_SERVICO")));
					resumo.cnae = String.valueOf(queServicosNFSeRset.getLong("CNAE"));
					tagDescricao = true;			
					resumo.descricao = montaDescricaoNFSe(dwfEntityFacade, cabVO, queServicosNFSeRset.getString("DESCR_SERVICO"), null, tagServicos, envItensSepJson, resumo.sequencia, true);
					resumo.codTribMun = 
						StringUtils.getEmptyAsNull(queServicosNFSeRset.getString("CODTRIBMUNISS"));
				}
				resumo.observacoes = montaObservacoesNFSe(dwfEntityFacade, cabVO);
				// The item-list description and the service description both use the
				// municipal-item description parameter (tagDescricao false) and the row's
				// DESCR_SERVICO default. The service description is then passed through
				// GeradorXmlNfse together with the header.
				tagDescricao = false;
				resumo.setDescricaoItemLista(montaDescricaoNFSe(dwfEntityFacade, cabVO, queServicosNFSeRset.getString("DESCR_SERVICO"), null, tagServicos, envItensSepJson, resumo.sequencia, tagDescricao));
				resumo.descricaoServicos = 
							GeradorXmlNfse.montaObservacaoLeiTransparenciaEnotas((montaDescricaoNFSe(dwfEntityFacade, cabVO, queServicosNFSeRset.getString("DESCR_SERVICO"), null, tagServicos,
									envItensSepJson, resumo.sequencia, tagDescricao)), cabVO);
				// The CNAE is used for the lookup when it is non-empty; otherwise the municipal
				// tax code is used.
				resumo.localTributacao = getLocalTributacao(dwfEntityFacade, cabVO.asBigDecimal("CODEMP"), 
					StringUtils.getEmptyAsNull(resumo.cnae) != null ? resumo.cnae : resumo.codTribMun, 
					resumo.issRetido);

				// hasServico looks at all items of the note, not just this row, and is true if any
				// item is not a non-taxable expense in a listed municipality. Allowing zero values
				// forces it true.
				boolean hasServico = false;
				if (tagServicos){
					Collection<?> queItens = cabVO.asCollection("ItemNota");
					Iterator<?> ite = queItens.iterator();
					while (ite.hasNext()) {
						DynamicVO itemNotaVO = (DynamicVO) ite.next();
						if ("S".equals(itemNotaVO.asString("Produto.SERVDESPNTRIB")) && this.listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString())) {
							continue;
						}
						hasServico = true;
					}
				}
				if (aceitaValorZero) {
					hasServico = true;
				}
				// Without the service tag every row counts; with it, a row counts only when the
				// note has a real service item. Uncounted rows are still added to the result.
				if (!tagServicos || hasServico) {
					contadorServicos++;
				}
				listaServicosEnotas.add(resumo);
			}

			// Also reached when the query returned no rows at all.
			if (contadorServicos == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05944",
						new Exception("Não existem serviços na nota " + cabVO.asInt("NUNOTA")
								+ " corretamente configurados para a emissão da Nota Fiscal Eletrônica de Serviços, verifique a nota e o cadastro de serviços. Leia o manual NFS-e."));
			}

			return listaServicosEnotas;
		} finally {
			// Only the last tax query and result set are released here; each loop pass closes its
			// own tax result set at the end.
			NativeSql.releaseResources(queServicosNFSe);
			JdbcUtils.closeResultSet(queServicosNFSeRset);
			NativeSql.releaseResources(queImpFederaisNFSe);
			JdbcUtils.closeResultSet(rsetImpFederais);
		}
	}

	/**
	 * Returns true, meaning the note must be rejected, when the operation type has the
	 * conditional-discount option set (non-empty and not "N") and the company city is not one of
	 * the three codes in the array.
	 */
	private boolean validaDescontoCondicionado(DynamicVO cabVO) {
		int codigoMunicipio = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
		int[] codMunDesCondicionado = { 3106200, 2507507, 3205309 };
		boolean usaDescontoCondicionado = Arrays.stream(codMunDesCondicionado).anyMatch(codigo -> codigo == codigoMunicipio);

		return StringUtils.isNotEmpty(cabVO.asString("TipoOperacao.DESCONNFSE")) && !"N".equals(cabVO.asString("TipoOperacao.DESCONNFSE"))
				&& !usaDescontoCondicionado;
	}

	/**
	 * Lists non-taxable expense rows, keeping only those whose CODIBGE is in the list passed in,
	 * not this instance's own list. Each kept row becomes a new instance that holds just the
	 * expense fields.
	 */
	public List<ResumoServicosEnotas> getDespesasNaoTributaveis(DynamicVO cabVO, JdbcWrapper jdbc, List<String> listaMunDespesaNTrib) throws Exception {
		aceitaValorZero = aceitaValorZero(cabVO);
		ResultSet rsetDespesasNaoTribut = null;
		NativeSql queDespesasNaoTribut = null;
		List<ResumoServicosEnotas> listaDespesasNaoTribut = new ArrayList<ResumoServicosEnotas>();

		try {
			queDespesasNaoTribut = new NativeSql(jdbc);
			queDespesasNaoTribut.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			// When zero-value services are not allowed, the NAO_ACEITA_SERVICO_ZERADO block of the
			// expense query is adjusted.
			if (!aceitaValorZero){
				queDespesasNaoTribut.removeSQLComment("NAO_ACEITA_SERVICO_ZERADO");
			}
			queDespesasNaoTribut.loadSql(NFSeHelpper.class, "queDespesasNaoTribut.sql");
			rsetDespesasNaoTribut = queDespesasNaoTribut.executeQuery();

			while (rsetDespesasNaoTribut.next()) {
				if (listaMunDespesaNTrib.contains(rsetDespesasNaoTribut.getString("CODIBGE"))) {
					ResumoServicosEnotas resumo = new ResumoServicosEnotas();
					resumo.nroItemDespesa = rsetDespesasNaoTribut.getInt("NROITEMDESPESA");
					resumo.descDespesa = rsetDespesasNaoTribut.getString("DESCRDESP");
					resumo.dataDespesa = rsetDespesasNaoTribut.getDate("DATADESP");
					resumo.valorDespesa = rsetDespesasNaoTribut.getDouble("VLRDESP");
					resumo.servDespNTrib = rsetDespesasNaoTribut.getString("SERVDESPNTRIB");
					listaDespesasNaoTribut.add(resumo);
				}
			}

			return listaDespesasNaoTribut;
		} finally {
			NativeSql.releaseResources(queDespesasNaoTribut);
			JdbcUtils.closeResultSet(rsetDespesasNaoTribut);
		}
	}

	/**
	 * Returns codLst unchanged, as a new string.
	 */
	private String getItemListaServicos(String codLst) {
		StringBuilder buf = new StringBuilder();
		buf.append(codLst);
		return buf.toString();
	}

	/**
	 * Builds a description according to the description type resolved from a parameter and the
	 * company's financial settings. A non-zero additional-data model on the operation type takes
	 * precedence over every type. Type 0 returns descPadrao as is. The result is trimmed to at
	 * most 2000 characters.
	 */
	private String montaDescricaoNFSe(EntityFacade dwfEntityFacade, DynamicVO cabVO, String descPadrao, DynamicVO nfseNatVO, boolean tagServicos, boolean multiplosItens,
			int sequencia, boolean tagDescricao) throws Exception {
		StringBuilder obs = new StringBuilder();
		TipoDescricaoNFSe tipoDescNFSe = null;

		StringBuilder query = null;

		FinderWrapper finderItens = null;
		Collection<?> itensVO = null;

		BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");
		if (modeloDadosAdicionais.intValue() != 0) {
			String txtDadosAdicionais = NFeUtils.prepararModeloDadosAdicionais(dwfEntityFacade, cabVO, null);
			if (txtDadosAdicionais != null) {
				obs.append(ComercialNFEUtils.trocaCaracterPorEspaco(txtDadosAdicionais, true));
			}
		} else {
			// tagDescricao chooses which of the two parameters sets the type: the note-level one
			// when true, the municipal-item one when false.
			tipoDescNFSe = TipoDescricaoNFSe.buildTipoDescricaoNFSe(tagDescricao ? this.paramDescricaoNFSe : this.paramDescricaoServicoMunicipioNFSe, cabVO.asDymamicVO(
					"Empresa.EmpresaFinanceiro"));

			if (tipoDescNFSe.getTipo() == 0) {
				// Type 0 skips all item lookups and returns only the default text after line-break
				// handling and the type's character limit.
				return tipoDescNFSe.resolverLimiteCaracteres(NFSeHelpper.processaQuebrasLinhaDescricao(descPadrao));

			} 
			// Types 1, 2 and 5 list product descriptions; 2 and 5 also add item observations; 5
			// and 3 add header observations; 4 uses the nature text; 6 uses each item's
			// service-list description. Any other type leaves the text empty.
			switch (tipoDescNFSe.getTipo()) {
			case 1:
			case 2:
			case 5: {
				// When zero values are allowed and the row is not a taxed service with value, only
				// zero-total items are listed; otherwise only items with a positive total.
				query = new StringBuilder(this.aceitaValorZero && !this.isServicoTribEValor ? "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT = 0" : "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0");
				finderItens = new FinderWrapper("ItemNota", query.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });

				// In separate-items mode only the item with the row's sequence is described.
				if (!tagServicos && multiplosItens) {
					finderItens.and("this.SEQUENCIA = " + sequencia);
				}
				itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
				Iterator<?> ite = itensVO.iterator();
				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();
					// Non-taxable expense items in a listed municipality are skipped, unless zero
					// values are allowed for a row that is not a taxed service with value.
					if (itemVO.asBoolean("Produto.SERVDESPNTRIB") && this.listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString()) && (!aceitaValorZero || isServicoTribEValor)){
						continue;
					}
					if (obs.length() > 0) {
						obs.append("\n");
					}
					obs.append(itemVO.asString("Produto.DESCRPROD").trim());
					if (tipoDescNFSe.getTipo() == 2 || tipoDescNFSe.getTipo() == 5) {
						obs.append(getObservacaoItemNota(dwfEntityFacade, itemVO));
					}

					// When multiplosItens is false, only the first item that is not skipped is
					// used.
					if (!multiplosItens) {
						break;
					}
				}
				if (tipoDescNFSe.getTipo() == 5) {
					adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
				}
				break;
			}
			case 3:
				adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
				break;
			// Prefers the NFSENAT record's non-blank DESCRSERV; otherwise uses the nature's
			// DESCRNAT, with an empty string if that is null. The header observations are appended
			// in both cases.
			case 4:
				if ((nfseNatVO != null) && nfseNatVO.containsProperty("DESCRSERV")
						&& (StringUtils.getEmptyAsNull(nfseNatVO.asString("DESCRSERV")) != null)) {
					obs.append(nfseNatVO.asString("DESCRSERV"));
					adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
				} else {
					obs.append(StringUtils.getNullAsEmpty(cabVO.asString("Natureza.DESCRNAT")));
					adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
				}
				break;
			case 6: {
				// Type 6 applies the same value filter as types 1, 2 and 5 but never restricts to
				// one sequence, and adds a line for every item that is not skipped.
				query = new StringBuilder(this.aceitaValorZero && !this.isServicoTribEValor? "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT = 0" : "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0");

				finderItens = new FinderWrapper("ItemNota", query.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
				itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);

				Iterator<?> ite = itensVO.iterator();
				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();
					if (itemVO.asBoolean("Produto.SERVDESPNTRIB") && this.listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString()) && (!aceitaValorZero || isServicoTribEValor)){
						continue;
					}

					if (obs.length() > 0) {
						obs.append("\n");
					}

					StringBuilder queryServico = new StringBuilder("this.CODPROD = ?");
					FinderWrapper finderServico = new FinderWrapper("Servico", queryServico.toString(), new Object[] { itemVO.asBigDecimal("CODPROD") });
					// The first Servico record for the product supplies the text; an empty
					// DESCRLST adds nothing after the line break.
					Collection<?> servicosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderServico);
					Iterator<?> servico = servicosVO.iterator();
					if (servico.hasNext()) {
						DynamicVO servicoVO = (DynamicVO) servico.next();
						if (StringUtils.isNotEmpty(servicoVO.asString("ListaServicoSintegra.DESCRLST"))) {
							obs.append(servicoVO.asString("ListaServicoSintegra.DESCRLST").trim());
						}
					}
				}
				break;
			}
			}

		}

		// The type's character limit is applied before the fixed 2000-character cut, so the
		// smaller of the two wins.
		String obsProcessada = NFSeHelpper.processaQuebrasLinhaDescricao(obs.toString());

		if (tipoDescNFSe != null) {
			obsProcessada = tipoDescNFSe.resolverLimiteCaracteres(obsProcessada);
		}
		return obsProcessada.substring(0, Math.min(2000, obsProcessada.length())).trim();
	}

	/**
	 * "A" appends both the standard observation and the note's free-text observation, "O" only the
	 * free text, and "P" only the standard one. Each is put on a new line when text is already
	 * present.
	 */
	private void adicionaObservacaoCabecalhoNota(DynamicVO cabVO, StringBuilder obs, String tipoObservacao) throws Exception {
		// The standard observation is included only when the note references one (CODOBSPADRAO >
		// 0); its text is cleaned with removeCaracteresEspeciais and added only if non-empty.
		if (!"O".equals(tipoObservacao) && (cabVO.asInt("CODOBSPADRAO") > 0)) {
			if (obs.length() > 0) {
				obs.append("\n");
			}
			String textoObs = NFeUtils.removeCaracteresEspeciais(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"));
			if (StringUtils.isNotEmpty(textoObs)) {
				obs.append(textoObs.trim());
			}
		}
		if (!"P".equals(tipoObservacao) && (cabVO.asString("OBSERVACAO") != null)) {
			if (obs.length() > 0) {
				obs.append("\n");
			}
			String textoObs = NFeUtils.removeCaracteresEspeciais(cabVO.asString("OBSERVACAO"));
			obs.append(textoObs.trim());
		}
	}

	/**
	 * Each observation part is prefixed with "; ", so a standard observation "X" plus an item
	 * observation "Y" gives "; X; Y" before special characters are removed. The result is an empty
	 * string when the item has neither.
	 */
	private String getObservacaoItemNota(EntityFacade dwfEntityFacade, DynamicVO itemVO) throws Exception {
		StringBuilder obs = new StringBuilder();
		if (itemVO.asInt("CODOBSPADRAO") > 0) {
			DynamicVO obsPadVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
					new Object[] { itemVO.asBigDecimal("CODOBSPADRAO") });
			if (obsPadVO.asString("OBSERVACAO") != null) {
				obs.append("; ").append(obsPadVO.asString("OBSERVACAO").trim());
			}
		}
		if (itemVO.asString("OBSERVACAO") != null) {
			obs.append("; ").append(itemVO.asString("OBSERVACAO").trim());
		}
		String textoObs = obs.toString();
		textoObs = NFeUtils.removeCaracteresEspeciais(textoObs);
		return textoObs;
	}

	/**
	 * Looks up the company's CNAE record and returns the retained or normal tax-location column
	 * depending on issRetido. It returns INDETERMINADO when the code is blank or no record
	 * matches, and uses the first record when several match.
	 */
	private String getLocalTributacao(EntityFacade dwfEntityFacade, BigDecimal codEmp, String cnae, boolean issRetido)
		throws Exception {
			if (StringUtils.getEmptyAsNull(cnae) != null) {
				FinderWrapper finder =  new FinderWrapper("CNAEEmpresa", "this.CODEMP = ? AND trim(this.CNAE) = ?",
					new Object[] {codEmp, cnae.trim()});
				Collection<?> cnaes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!cnaes.isEmpty()) {
					DynamicVO cnaeVO = (DynamicVO) cnaes.iterator().next();
					return issRetido
							? cnaeVO.asString("LOCTRIBRETIDO")
							: cnaeVO.asString("LOCTRIBNORMAL");
					}
			}
		return LocalTributacao.INDETERMINADO.getValue();
	}
	
	/**
	 * Builds the note observations. When the city's obsJsonEnotas is empty, it uses the
	 * additional-data model text if the operation type has one, or else all header observations
	 * plus each positive-value item's observations.
	 */
	private String montaObservacoesNFSe(EntityFacade dwfEntityFacade, DynamicVO cabVO) 
			throws Exception {
		StringBuilder obs = new StringBuilder();
		BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");
		String obsJsonEnotas = cabVO.asString("Empresa.Cidade.OBSJSONENOTAS");
		if (StringUtils.isEmpty(obsJsonEnotas)) {
			if (modeloDadosAdicionais.intValue() != 0) {
				String txtDadosAdicionais = 
					NFeUtils.prepararModeloDadosAdicionais(dwfEntityFacade, cabVO, null);
				if (txtDadosAdicionais != null) {
					obs.append(ComercialNFEUtils.trocaCaracterPorEspaco(txtDadosAdicionais, true));
				}
			} else {
				adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
				StringBuilder query = new StringBuilder("this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0");
				FinderWrapper finderItens = new FinderWrapper("ItemNota", query.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
				Collection<?> itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
				Iterator<?> ite = itensVO.iterator();
				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();
					obs.append(getObservacaoItemNota(dwfEntityFacade, itemVO));
				}
			}
		} else {
			// With obsJsonEnotas set: C adds both header observations, A only the free text, B
			// only the standard one, D only item observations; E, F and G add the item
			// observations to A, B and C respectively. Any other letter yields an empty text.
			if ("C".equals(obsJsonEnotas) || "G".equals(obsJsonEnotas)) {
				adicionaObservacaoCabecalhoNota(cabVO, obs, "A");
			}

		if ("A".equals(obsJsonEnotas) || "E".equals(obsJsonEnotas)) {
				adicionaObservacaoCabecalhoNota(cabVO, obs, "O");
			}

			if ("B".equals(obsJsonEnotas) || "F".equals(obsJsonEnotas)) {
				adicionaObservacaoCabecalhoNota(cabVO, obs, "P");
			}
			if ("E".equals(obsJsonEnotas) || "F".equals(obsJsonEnotas) || "G".equals(obsJsonEnotas) || "D".equals(obsJsonEnotas)) {
				StringBuilder query = new StringBuilder("this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0");
				FinderWrapper finderItens = new FinderWrapper("ItemNota", query.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
				
				Collection<?> itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
				Iterator<?> ite = itensVO.iterator();
				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();
					obs.append(getObservacaoItemNota(dwfEntityFacade, itemVO));
				}
			}
		}

		// Unlike montaDescricaoNFSe, no type-based limit applies here; only the fixed
		// 2000-character cut and trim.
		String obsProcessada = NFSeHelpper.processaQuebrasLinhaDescricao(obs.toString());
		return obsProcessada.substring(0, Math.min(2000, obsProcessada.length())).trim();
	}

	public String getDescricaoServicos() {
		return this.descricaoServicos;
	}

	public String getDescricaoItemListaServico() {
		return getDescricaoItemLista();
	}

	public void setDescricaoServicos(String descricaoServicos) {
		this.descricaoServicos = descricaoServicos;
	}

	public double getValorPIS() {
		return this.valorPIS;
	}

	public void setValorPIS(double valorPIS) {
		this.valorPIS = valorPIS;
	}

	public double getValorCOFINS() {
		return this.valorCOFINS;
	}

	public void setValorCOFINS(double valorCOFINS) {
		this.valorCOFINS = valorCOFINS;
	}

	public double getValorCSLL() {
		return this.valorCSLL;
	}

	public void setValorCSLL(double valorCSLL) {
		this.valorCSLL = valorCSLL;
	}

	public double getValorIRF() {
		return this.valorIRF;
	}

	public void setValorIRF(double valorIRF) {
		this.valorIRF = valorIRF;
	}

	public double getValorINSS() {
		return this.valorINSS;
	}

	public void setValorINSS(double valorINSS) {
		this.valorINSS = valorINSS;
	}

	public double getValorISS() {
		return this.valorISS;
	}

	public void setValorISS(double valorISS) {
		this.valorISS = valorISS;
	}

	public double getBaseISS() {
		return this.baseISS;
	}

	public void setBaseISS(double baseISS) {
		this.baseISS = baseISS;
	}

	public double getDeducoesISS() {
		return this.deducoesISS;
	}

	public void setDeducoesISS(double deducoesISS) {
		this.deducoesISS = deducoesISS;
	}

	public double getBasePIS() {
		return this.basePIS;
	}

	public void setBasePIS(double basePIS) {
		this.basePIS = basePIS;
	}

	public double getBaseCOFINS() {
		return this.baseCOFINS;
	}

	public void setBaseCOFINS(double baseCOFINS) {
		this.baseCOFINS = baseCOFINS;
	}

	public double getBaseCSLL() {
		return this.baseCSLL;
	}

	public void setBaseCSLL(double baseCSLL) {
		this.baseCSLL = baseCSLL;
	}

	public double getBaseIRF() {
		return this.baseIRF;
	}

	public void setBaseIRF(double baseIRF) {
		this.baseIRF = baseIRF;
	}

	public double getBaseINSS() {
		return this.baseINSS;
	}

	public void setBaseINSS(double baseINSS) {
		this.baseINSS = baseINSS;
	}

	public double getAliquotaISS() {
		return this.aliquotaISS;
	}

	public void setAliquotaISS(double aliquotaISS) {
		this.aliquotaISS = aliquotaISS;
	}

	public double getValorISSRetido() {
		return this.valorISSRetido;
	}

	public void setValorISSRetido(double valorISSRetido) {
		this.valorISSRetido = valorISSRetido;
	}

	public double getValorOutrasRetencoes() {
		return this.valorOutrasRetencoes;
	}

	public void setValorOutrasRetencoes(double valorOutrasRetencoes) {
		this.valorOutrasRetencoes = valorOutrasRetencoes;
	}

	public double getValorServicos() {
		return this.valorServicos;
	}

	public void setValorServicos(double valorServicos) {
		this.valorServicos = valorServicos;
	}

	public double getValorTotItem() {
		return this.valorTotItem;
	}

	public void setValorTotItem(double valorTotItem) {
		this.valorTotItem = valorTotItem;
	}

	public double getTotalDescontoItens() {
		return this.totalDescontoItens;
	}

	public void setTotalDescontoItens(double totalDescontoItens) {
		this.totalDescontoItens = totalDescontoItens;
	}

	public double getValorTotalLiq() {
		return this.valorTotalLiq;
	}

	public void setValorTotalLiq(double valorTotalLiq) {
		this.valorTotalLiq = valorTotalLiq;
	}

	public double getValorDescontoIncodicionado() {
		return this.valorDescontoIncodicionado;
	}

	public void setValorDescontoIncodicionado(double valorDescontoIncodicionado) {
		this.valorDescontoIncodicionado = valorDescontoIncodicionado;
	}

	public double getValorTotalRetencoes() {
		return this.valorTotalRetencoes;
	}

	public void setValorTotalRetencoes(double valorTotalRetencoes) {
		this.valorTotalRetencoes = valorTotalRetencoes;
	}

	public double getValorTotalDeducoes() {
		return this.valorTotalDeducoes;
	}

	public void setValorTotalDeducoes(double valorTotalDeducoes) {
		this.valorTotalDeducoes = valorTotalDeducoes;
	}

	public double getValorTotalAproxTrib() {
		return this.valorTotalAproxTrib;
	}

	public void setValorTotalAproxTrib(double valorTotalAproxTrib) {
		this.valorTotalAproxTrib = valorTotalAproxTrib;
	}

	public String getItemLista() {
		return this.itemLista;
	}

	public void setItemLista(String itemLista) {
		this.itemLista = itemLista;
	}

	public String getCnae() {
		return this.cnae;
	}

	public void setCnae(String cnae) {
		this.cnae = cnae;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getCodTribMun() {
		return this.codTribMun;
	}

	public void setCodTribMun(String codTribMun) {
		this.codTribMun = codTribMun;
	}

	public String getTribForaMunicipio() {
		return this.tribForaMunicipio;
	}

	public void setTribForaMunicipio(String tribForaMunicipio) {
		this.tribForaMunicipio = tribForaMunicipio;
	}

	public String getLocalTributacao() {
		return this.localTributacao;
	}

	public void setLocalTributacao(String localTributacao) {
		this.localTributacao = localTributacao;
	}

	public String getNroProcesso() {
		return this.nroProcesso;
	}

	public void setNroProcesso(String nroProcesso) {
		this.nroProcesso = nroProcesso;
	}

	public boolean isIssRetido() {
		return this.issRetido;
	}

	public void setIssRetido(boolean issRetido) {
		this.issRetido = issRetido;
	}

	public boolean isPisNota() {
		return this.pisNota;
	}

	public void setPisNota(boolean pisNota) {
		this.pisNota = pisNota;
	}

	public boolean isCofinsNota() {
		return this.cofinsNota;
	}

	public void setCofinsNota(boolean cofinsNota) {
		this.cofinsNota = cofinsNota;
	}

	public boolean isCsllNota() {
		return this.csllNota;
	}

	public void setCsllNota(boolean csllNota) {
		this.csllNota = csllNota;
	}

	public boolean isIrfNota() {
		return this.irfNota;
	}

	public void setIrfNota(boolean irfNota) {
		this.irfNota = irfNota;
	}

	public boolean isInssNota() {
		return this.inssNota;
	}

	public void setInssNota(boolean inssNota) {
		this.inssNota = inssNota;
	}

	public boolean isIssNota() {
		return this.issNota;
	}

	public void setIssNota(boolean issNota) {
		this.issNota = issNota;
	}

	public double getValorDescontoCondicionado() {
		return this.valorDescontoCondicionado;
	}

	public void setValorDescontoCondicionado(double valorDescontoCondicionado) {
		this.valorDescontoCondicionado = valorDescontoCondicionado;
	}

	public int getCodTribIss() {
		return this.codTribIss;
	}

	public void setCodTribIss(int codTribIss) {
		this.codTribIss = codTribIss;
	}

	public double getPercCMTMun() {
		return this.percCMTMun;
	}

	public void setPercCMTMun(double percCMTMun) {
		this.percCMTMun = percCMTMun;
	}

	public int getQtdPercCMTMun() {
		return this.qtdPercCMTMun;
	}

	public void setQtdPercCMTMun(int qtdPercCMTMun) {
		this.qtdPercCMTMun = qtdPercCMTMun;
	}

	public String getDescricaoItemLista() {
		return this.descricaoItemLista;
	}

	public void setDescricaoItemLista(String descricaoItemLista) {
		this.descricaoItemLista = descricaoItemLista;
	}

	public double getValorUnitario() {
		return this.valorUnitario;
	}

	public void setValorUnitario(double valorUnitario) {
		this.valorUnitario = valorUnitario;
	}

	public double getQuantidade() {
		return this.quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public int getSequencia() {
		return this.sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	public String getObservacoes() {
		return this.observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

	public int getNroItemDespesa() {
		return nroItemDespesa;
	}

	public void setNroItemDespesa(int nroItemDespesa) {
		this.nroItemDespesa = nroItemDespesa;
	}

	public String getDescDespesa() {
		return descDespesa;
	}

	public void setDescDespesa(String descDespesa) {
		this.descDespesa = descDespesa;
	}

	public double getValorDespesa() {
		return valorDespesa;
	}

	public void setValorDespesa(double valorDespesa) {
		this.valorDespesa = valorDespesa;
	}

	public void setDataDespesa(Date dataDespesa) {
		this.dataDespesa = dataDespesa;
	}

	public Date getDataDespesa() {
		return dataDespesa;
	}

	public String getServDespNTrib() {
		return servDespNTrib;
	}

	public void setServDespNTrib(String servDespNTrib) {
		this.servDespNTrib = servDespNTrib;
	}

	
}
