/*
 * Turns a SEFAZ invoice query result, held as a Gson JSON tree, into the invoice objects that
 * ParsedNotaFiscal exposes. The constructor only locates the NFE and DADOSNFE nodes and flags the
 * note as voided from its last status event. parsearDaSefaz must run next: it loads and checks the
 * data groups, then fills company, supplier, pickup/delivery, carrier and general data. parseItens
 * iterates the product array that parsearDaSefaz loads, so it must be called after it. Results
 * live in fields read by the overridden getters, and the CFOP and predominant product can be
 * replaced later through their setters.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ParsedNotaFiscalSefaz extends ParsedNotaFiscal {
	
	/**
	 * Holders filled by parsearDaSefaz; they stay null until that method runs.
	 */
	private EmpresaNotaFiscal empresa;
	private FornecedorNotaFiscal fornecedor;
	private TransportadoraNotaFiscal transportadora;
	private DiversosNotaFiscal diversos;
	/**
	 * Set only by parseItens, which rebuilds the list on each call.
	 */
	private Collection<ItemNotaFiscal> itens;
	private Collection<FinanceiroNotaFiscal> financeiros;
	private Endereco retirada;
	private Endereco entrega;
	
	//Variaveis que marcao o nó inicial do grupo de dados
	private JsonObject notaFiscal;

	//Variaveis que marcam as entidades de cada grupo de dados
	private JsonObject dadosNotaFiscal;
	
	//Grupos de Dados do XML da nota fiscal
	private JsonObject dadosGerais;
	/**
	 * Group nodes stay null until parsearGrupoDados runs, so anything reading them depends on
	 * parsearDaSefaz having been called.
	 */
	private JsonObject dadosEmitente;
	private JsonObject dadosDestinatario;
	private JsonArray dadosProdutoServico;
	private JsonObject dadosTotais;
	private JsonObject dadosTransporte;
	
	private boolean dadosRecebidos;
	private boolean nfInutilizada;
	
	private String infNfeId;
	private String cfopNota;
	private String prodPredominante;
	private boolean isParsedNFSistema;
	
	/**
	 * Realiza a inicializacao dos dados em um JSON de xml de NF da sefaz 
	 * @param dadosSefaz	configuracoes de xml da nota fiscal em Json
	 * @throws 		Exception
	 */
	public ParsedNotaFiscalSefaz(JsonObject dadosSefaz) throws Exception {
		// With Gson, a missing member yields null, so an input without NFE leaves notaFiscal null
		// and the next line throws NullPointerException.
		this.notaFiscal = dadosSefaz.getAsJsonObject("NFE");
		this.dadosNotaFiscal = notaFiscal.getAsJsonObject("DADOSNFE");
		this.nfInutilizada = isNFInutilizada(this.dadosNotaFiscal.getAsJsonArray("SITUACAOATUAL"));
	}
	
	/**
	 * Verifica se a nota fiscal a ser parseada foi inutilizada na Sefaz.
	 * Caso a última situação da NF na Sefaz seja 'Cancelamento', isso significa que a nota foi cancelada na Sefaz.
	 * Caso seja negada por inconsistencia, a situacao 'Denegacao de Uso' sera atribuida como ultima da lista de situações da nota
	 * @param situacoesNF	elemento do Json que possui o array de situacoes atuais da nota fiscal
	 */
	private boolean isNFInutilizada(JsonArray situacoesNF) {
		boolean nfInutilizada = false;
		if(situacoesNF != null) {
			int tamanho = situacoesNF.size();
			if(tamanho > 0) {
				// Only the last status entry decides, matched by substring: a list ending in an
				// event containing "Cancelamento" gives true, while a cancellation followed by any
				// other event gives false.
				JsonObject situacaoNF = (JsonObject)situacoesNF.get(tamanho - 1);
				if(!JsonUtils.isEmpty(situacaoNF)) {
					String eventoNfe = JsonUtils.getString(situacaoNF, "EVENTOSNFE");
					if(eventoNfe != null && (eventoNfe.contains("Cancelamento") || eventoNfe.contains("Denegação de Uso"))) {
						nfInutilizada = true;
					}
				}
			}
		}
		return nfInutilizada;
	}
	
	/**
	 * Realiza o parseamento dos grupos de dados de nó da nota fiscal em um JSON de xml de NF da sefaz 
	 * @throws 		Exception
	 */
	private void parsearGrupoDados() throws Exception {
		// parseamento dos grupos obrigatorios
		this.dadosGerais = notaFiscal.getAsJsonObject("DADOSGERAIS");
		
		// Each required group is checked in turn (emitente, destinatário, produtos, totais,
		// transporte); the first one missing aborts with its own registered error code, and later
		// groups are not read.
		this.dadosEmitente = notaFiscal.getAsJsonObject("DADOSEMITENTE");
		if(this.dadosEmitente == null) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR
				, "CORE_E03757"
				, new Exception("Dados emitente não retornados pela consulta à sefaz.")
			);
		}
		
		this.dadosDestinatario = notaFiscal.getAsJsonObject("DADOSDESTINATARIO");
		if(this.dadosDestinatario == null) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR
				, "CORE_E03758"
				, new Exception("Dados destinatário não retornados pela consulta à sefaz.")
			);
		}
		
		this.dadosProdutoServico = notaFiscal.getAsJsonArray("PRODUTOSERVICO");
		if(this.dadosProdutoServico == null) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR
				, "CORE_E03759"
				, new Exception("Dados produto e serviço não retornados pela consulta à sefaz.")
			);
		}
		
		this.dadosTotais = notaFiscal.getAsJsonObject("TOTAIS");
		if(this.dadosTotais == null) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR
				, "CORE_E03760"
				, new Exception("Dados totais não retornados pela consulta à sefaz.")
			);
		}
		
		this.dadosTransporte = notaFiscal.getAsJsonObject("TRANSPORTE");
		if(this.dadosTransporte == null) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR
				, "CORE_E03761"
				, new Exception("Dados transporte não retornados pela consulta à sefaz.")
			);
		}
	}
	
	/**
	 * Realiza o parseamento dos dados em um JSON de xml de NF da sefaz e armazenamento nos objetos da nota	 
	 * @throws 		Exception
	 */
	public void parsearDaSefaz() throws Exception {

		this.parsearGrupoDados();
		
		// The access key is kept with spaces removed, e.g. "1234 5678" becomes "12345678".
		this.infNfeId = StringUtils.replaceAll(JsonUtils.getString(dadosGerais, "CHAVE"), " ", "");
		
		//-- Parseamento dados da empresa
		this.empresa 				= new EmpresaNotaFiscal();
		//Apenas os números são parseados neste valor, podendo ter valores menores ou maiores no XML
		this.empresa.cnpjCpf 		= StringUtils.replaceAll(JsonUtils.getString(this.dadosDestinatario, "CNPJCPF"), "[^0-9]", "");
		this.empresa.nome    		= JsonUtils.getString(this.dadosEmitente, "NOMERAZAO");
		this.empresa.ie 			= StringUtils.getNullAsEmpty(JsonUtils.getString(this.dadosEmitente, "INSCESTADUAL"));
		// A null municipality becomes an empty string, which getCodigoIBGEFromJson turns into
		// zero.
		this.empresa.codigoIBGE		= getCodigoIBGEFromJson(StringUtils.getNullAsEmpty(JsonUtils.getString(this.dadosEmitente, "MUNICIPIO")));
		// Non-digits are stripped, e.g. "12345-678" becomes "12345678".
		this.empresa.cep      		= StringUtils.replaceAll(JsonUtils.getString(this.dadosEmitente, "CEP"), "[^0-9]", "");

		//-- Parseamento dados do fornecedor
		this.fornecedor 			= new FornecedorNotaFiscal();
		this.fornecedor.cnpjCpf 	= StringUtils.replaceAll(JsonUtils.getString(this.dadosEmitente, "CNPJCPF"), "[^0-9]", "");
		this.fornecedor.nome    	= JsonUtils.getString(this.dadosDestinatario, "NOMERAZAO");
		
		//Parseamento dados do local de entrega e retirada
		JsonObject localRetirada = this.dadosDestinatario.getAsJsonObject("LOCALRETIRADA");
		// Pickup and delivery objects exist only when their node is present; otherwise getRetirada
		// and getEntrega return null.
		if(localRetirada != null) {
			this.retirada = new Retirada();
			this.retirada.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localRetirada, "CNPJCPF"), "[^0-9]", "");
		}

		JsonObject localEntrega = this.dadosDestinatario.getAsJsonObject("LOCALENTREGA");
		if(localEntrega != null) {
			this.entrega = new Entrega();
			this.entrega.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localEntrega, "CNPJCPF"), "[^0-9]", "");
		}

		//-- proc. de trasporte
		this.transportadora = new TransportadoraNotaFiscal();

		// The carrier object is always created, even when TRANSPORTADOR is absent, in which case
		// its CNPJ/CPF and name are left unset.
		JsonObject transportador = (JsonObject)this.dadosTransporte.get("TRANSPORTADOR");
		if(transportador != null) {
			this.transportadora.cnpjCpf    	= StringUtils.replaceAll(JsonUtils.getString(transportador, "CNPJCPF"), "[^0-9]", "");
			this.transportadora.nome       	= JsonUtils.getString(transportador, "NOMERAZAO");
		}

		this.transportadora.modFrete = JsonUtils.getString(this.dadosTransporte, "MODALIDADEFRETE");
		
		// Freight mode arrives as "code - text"; only the code is kept, e.g. "1 - Texto" becomes
		// "1", and a value without a hyphen is kept as read.
		if(this.transportadora.modFrete != null) {
			String[] arrModFrete = this.transportadora.modFrete.split("-");
			if(arrModFrete.length > 1)
				this.transportadora.modFrete = arrModFrete[0].trim();
		}

		JsonObject veiculo = (JsonObject)this.dadosTransporte.get("VEICULO");
		if(veiculo != null) {
			VeiculoTransportadora veicTransp = new VeiculoTransportadora();
			veicTransp.placa = JsonUtils.getString(veiculo, "PLACA");
			veicTransp.uf = JsonUtils.getString(veiculo, "UF");
			veicTransp.rntc = JsonUtils.getString(veiculo, "RNTC");

			this.transportadora.veiculoTransp = veicTransp;
		}

		// The trailer list is always assigned: empty when the VEICULO node is absent, otherwise
		// one ReboqueTransportadora with sequencia 1 copied from that same node.
		Collection<VeiculoTransportadora> reboques = new ArrayList<>();
		JsonObject veicReboques = (JsonObject)this.dadosTransporte.get("VEICULO");
		if(veicReboques != null) {
			VeiculoTransportadora reboque = new ReboqueTransportadora();
			((ReboqueTransportadora)reboque).sequencia = 1;
			reboque.placa = JsonUtils.getString(veicReboques, "PLACA");
			reboque.uf = JsonUtils.getString(veicReboques, "UF");
			reboque.rntc = JsonUtils.getString(veicReboques, "RNTC");
			reboques.add(reboque);
		}
		this.transportadora.reboques = reboques;

		Collection<VolumesTransportadora> volumes = new ArrayList<>();
		// The VOLUMES array is read without a presence check, and each non-null entry becomes one
		// volume marked hasVolInfo with quantity, net and gross weight.
		JsonArray volumesVeic = (JsonArray)this.dadosTransporte.get("VOLUMES");
		for(Object o : volumesVeic) {
			JsonObject vol = (JsonObject)o;
			
			if(vol != null) {
				VolumesTransportadora volume = new VolumesTransportadora();
				volume.hasVolInfo = true;
				volume.qtdvol = JsonUtils.formatToBigDecimalOrZero(vol, "QUANTIDADE");
				volume.peso = JsonUtils.formatToBigDecimalOrZero(vol, "PESOLIQUIDO");
				volume.pesoBruto = JsonUtils.formatToBigDecimalOrZero(vol, "PESOBRUTO");
				
				volumes.add(volume);
			}
		}
		this.transportadora.volumes = volumes;
		
		//-- Parseamento dados gerais da nota
		this.diversos 			  = new DiversosNotaFiscal();
		// General data mixes two nodes: issue date, series, number and model come from DADOSNFE,
		// while the ICMS, ST, note and product totals come from TOTAIS.
		this.diversos.dtNeg 	  = JsonUtils.getTimestamp(this.dadosNotaFiscal, "DATAEMISSAO");
		this.diversos.serieNota	  = JsonUtils.getString(this.dadosNotaFiscal, "SERIE");
		this.diversos.numNota 	  = JsonUtils.formatToBigDecimalOrZero(this.dadosNotaFiscal, "NUMERO");
		this.diversos.modDoc 	  = JsonUtils.formatToBigDecimal(this.dadosNotaFiscal, "MODELO");
		this.diversos.baseIcms 	  = JsonUtils.formatToBigDecimal(this.dadosTotais, "BASECALCICMS");
		this.diversos.vlrIcms 	  = JsonUtils.formatToBigDecimal(this.dadosTotais, "VLRICMS");
		this.diversos.baseSubstiT = JsonUtils.formatToBigDecimal(this.dadosTotais, "BASECALCICMSST");
		this.diversos.vlrSubst 	  = JsonUtils.formatToBigDecimal(this.dadosTotais, "VLRICMSST");
		this.diversos.vlrNota 	  = JsonUtils.formatToBigDecimal(this.dadosTotais, "VLRTOTNFE");
		this.diversos.vlrProd 	  = JsonUtils.formatToBigDecimal(this.dadosTotais, "VLRTOTPRODUTOS");
		
		// Pegar a CFOP do primeiro item
		for(Object o : this.dadosProdutoServico) {
			JsonObject prodServ = (JsonObject)o;
			
			if(prodServ != null) {
				// Only the first non-null product supplies both the note CFOP and the predominant
				// product description; an empty array leaves both as they were.
				this.cfopNota = JsonUtils.getString(prodServ, "CFOP");

				// Pegar o produto predominante da nota
				this.prodPredominante = JsonUtils.getString(prodServ, "DESCRICAO");
				break;
			}
		}
	}
	
	/**
	 * Takes the first seven characters of the trimmed municipality text as the IBGE code, e.g.
	 * "1234567 - Cidade" gives 1234567; any failure, such as text shorter than seven characters,
	 * returns zero instead of throwing.
	 */
	private BigDecimal getCodigoIBGEFromJson(String municipio) {
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			String codigoIBGE = StringUtils.trim(municipio).substring(0,7);
			result = BigDecimalUtil.valueOf(codigoIBGE);
		}catch(Exception e) {
			//NO-OP
		}
		
		return result;
	}
	
	@Override
	void parseFinanceiro() throws Exception {
		// Always throws the registered CORE_E03762 error, so no financial entries are produced
		// from SEFAZ data.
		throw (Exception) SKError.registry(
			TSLevel.ERROR
			, "CORE_E03762"
			, new Exception("Parseamento de financeiro não implementado para consulta na sefaz.")
		);
	}
	
	@Override
	public ParserConfig getParserConfig() {
		return null;
	}

	@Override
	public String getInfNfeId() {
		return infNfeId;
	}

	@Override
	public EmpresaNotaFiscal getEmpresa() {
		return empresa;
	}

	@Override
	public FornecedorNotaFiscal getFornecedor() {
		return fornecedor;
	}

	@Override
	public TransportadoraNotaFiscal getTransportadora() {
		return transportadora;
	}

	@Override
	public DiversosNotaFiscal getDiversos() {
		return diversos;
	}

	@Override
	public Collection<ItemNotaFiscal> getItens() {
		return itens;
	}

	@Override
	public Collection<FinanceiroNotaFiscal> getFinanceiros() {
		return financeiros;
	}

	@Override
	public Endereco getRetirada() {
		return retirada;
	}

	@Override
	public Endereco getEntrega() {
		return entrega;
	}

	@Override
	void parseItens() throws Exception {
		// One item per non-null product entry, with sequence, description, unit, quantity, unit
		// price and total; the product array must already be loaded by parsearDaSefaz or iteration
		// fails on null.
		this.itens = new ArrayList<>();
		
		for(Object o : this.dadosProdutoServico) {
			ItemNotaFiscal itemNotaFiscalSefaz = new ItemNotaFiscal();
			
			JsonObject prodServ = (JsonObject)o;
			if(prodServ != null) {
				itemNotaFiscalSefaz.sequencia 	= JsonUtils.getBigDecimal(prodServ, "NUMERO");
				itemNotaFiscalSefaz.produto 	= JsonUtils.getString(prodServ, "DESCRICAO");
				itemNotaFiscalSefaz.unidade 	= JsonUtils.getString(prodServ, "UNIDADECOMERCIAL");
				itemNotaFiscalSefaz.qtdneg 		= JsonUtils.formatToBigDecimal(prodServ, "QTDCOMERCIAL");
				itemNotaFiscalSefaz.vlrUnit 	= JsonUtils.formatToBigDecimal(prodServ, "VLRUNITCOMERCIALIZACAO");
				itemNotaFiscalSefaz.vlrTot 		= JsonUtils.formatToBigDecimal(prodServ, "VALOR");
				
				this.itens.add(itemNotaFiscalSefaz);
			}
		}
	}

	@Override
	public String getCfopNota() {
		return this.cfopNota;
	}

	@Override
	public String getProdPredominante() {
		return this.prodPredominante;
	}

	public boolean isParsedNFSistema() {
		return this.isParsedNFSistema;
	}

	@Override
	public void setProdPredominante(String prodPred) {
		// Replaces the value taken from the first product; calling parsearDaSefaz again afterwards
		// overwrites it.
		this.prodPredominante = prodPred;
	}

	@Override
	public void setCfopNota(String cfop) {
		// Same rule as the predominant product: a later parsearDaSefaz call resets this to the
		// first product's CFOP.
		this.cfopNota = cfop;
	}

	public boolean getDadosRecebidos() {
		return this.dadosRecebidos;
	}

	public boolean isNfInutilizada() {
		return nfInutilizada;
	}
}
