/*
 * Converts the JSON returned by a SEFAZ invoice query into the ParsedNotaFiscal model. The
 * constructor reads the NFE and DADOSNFE nodes and decides from the last SITUACAOATUAL event
 * whether the invoice is cancelled or denied. parsearDaSefaz then caches and checks the
 * sub-groups, and fills the company, supplier, pickup, delivery, carrier and miscellaneous totals.
 * parseItens reuses the cached PRODUTOSERVICO array, so parsearDaSefaz must run first; otherwise
 * the loop meets a null array and throws NullPointerException.
 */
package br.com.meldaria.modelcore.comercial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ParsedNotaFiscalSefaz extends ParsedNotaFiscal {

	private EmpresaNotaFiscal empresa;
	private FornecedorNotaFiscal fornecedor;
	private TransportadoraNotaFiscal transportadora;
	private DiversosNotaFiscal diversos;
	private Collection<ItemNotaFiscal> itens;
	private Collection<FinanceiroNotaFiscal> financeiros;
	private Endereco retirada;
	private Endereco entrega;
	private String infNfeId;
	private String cfopNota;
	private String prodPredominante;
	private boolean isParsedNFSistema;
	/**
	 * These JSON groups are filled by the constructor and parsearGrupoDados and read by the
	 * parsing methods, so the methods share state through these fields.
	 */
	private JsonObject dadosNotaFiscal;
	private JsonObject dadosGerais;
	private JsonObject dadosEmitente;
	private JsonObject dadosDestinatario;
	private JsonArray dadosProdutoServico;
	private JsonObject dadosTotais;
	private JsonObject dadosTransporte;
	private JsonObject notaFiscal;
	private boolean dadosRecebidos;
	private boolean nfInutilizada;

	/**
	 * Gson returns null for an absent member, so a response without NFE fails here with
	 * NullPointerException instead of a descriptive message.
	 */
	public ParsedNotaFiscalSefaz(JsonObject dadosSefaz) throws Exception {
		this.notaFiscal = dadosSefaz.getAsJsonObject("NFE");
		this.dadosNotaFiscal = notaFiscal.getAsJsonObject("DADOSNFE");
		this.nfInutilizada = isNFInutilizada(dadosNotaFiscal.getAsJsonArray("SITUACAOATUAL"));
	}

	/**
	 * Only the last event in the array is checked. For example, [Autorização, Cancelamento] gives
	 * true, while a cancellation followed by some other event gives false. The match is a
	 * case-sensitive substring test.
	 */
	private boolean isNFInutilizada(JsonArray situacoesNF) {
		boolean nfInutilizada = false;
		if (situacoesNF != null) {
			int tamanho = situacoesNF.size();
			if (tamanho > 0) {
				// The cast assumes each situation entry is a JSON object; any other element type
				// throws ClassCastException.
				JsonObject situacaoNF = (JsonObject)situacoesNF.get(tamanho - 1);
				if (!JsonUtils.isEmpty(situacaoNF)) {
					String eventoNfe = JsonUtils.getString(situacaoNF, "EVENTOSNFE");
					if (eventoNfe != null && (eventoNfe.contains("Cancelamento") || eventoNfe.contains("Denegação de Uso"))) {
						nfInutilizada = true;
					} 
				}
			}
		}
		return nfInutilizada;
	}

	/**
	 * Each required group is checked in a fixed order, and the first missing one aborts with its
	 * own message. DADOSGERAIS is read but not validated here.
	 */
	private void parsearGrupoDados() throws Exception {
		this.dadosGerais = notaFiscal.getAsJsonObject("DADOSGERAIS");
		this.dadosEmitente = notaFiscal.getAsJsonObject("DADOSEMITENTE");
		if (dadosEmitente == null) {
			throw new Exception("Dados emitente não retornados pela consulta à sefaz.");
		}
		this.dadosDestinatario = notaFiscal.getAsJsonObject("DADOSDESTINATARIO");
		if (dadosDestinatario == null) {
			throw new Exception("Dados destinatário não retornados pela consulta à sefaz.");
		}
		this.dadosProdutoServico = notaFiscal.getAsJsonArray("PRODUTOSERVICO");
		if (dadosProdutoServico == null) {
			throw new Exception("Dados produto e serviço não retornados pela consulta à sefaz.");
		}
		this.dadosTotais = notaFiscal.getAsJsonObject("TOTAIS");
		if (dadosTotais == null) {
			throw new Exception("Dados totais não retornados pela consulta à sefaz.");
		}
		this.dadosTransporte = notaFiscal.getAsJsonObject("TRANSPORTE");
		if (dadosTransporte == null) {
			throw new Exception("Dados transporte não retornados pela consulta à sefaz.");
		}
	}

	public void parsearDaSefaz() throws Exception {
		parsearGrupoDados();

		// Spaces inside the access key are removed, e.g. "1234 5678" becomes "12345678".
		this.infNfeId = StringUtils.replaceAll(JsonUtils.getString(dadosGerais, "CHAVE"), " ", "");

		this.empresa = new EmpresaNotaFiscal();
		// The regex drops every non-digit, so "12.345.678/0001-90" becomes "12345678000190".
		this.empresa.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(dadosDestinatario, "CNPJCPF"), "[^0-9]", "");
		this.empresa.nome = JsonUtils.getString(dadosEmitente, "NOMERAZAO");
		this.empresa.ie = StringUtils.getNullAsEmpty(JsonUtils.getString(dadosEmitente, "INSCESTADUAL"));
		// The municipality text is expected to begin with the seven-digit IBGE code; see
		// getCodigoIBGEFromJson for the fallback.
		this.empresa.codigoIBGE = getCodigoIBGEFromJson(StringUtils.getNullAsEmpty(JsonUtils.getString(dadosEmitente, "MUNICIPIO")));
		this.empresa.cep = StringUtils.replaceAll(JsonUtils.getString(dadosEmitente, "CEP"), "[^0-9]", "");

		this.fornecedor = new FornecedorNotaFiscal();
		this.fornecedor.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(dadosEmitente, "CNPJCPF"), "[^0-9]", "");
		this.fornecedor.nome = JsonUtils.getString(dadosDestinatario, "NOMERAZAO");

		// Pickup and delivery are created only when their nodes exist, and only the document
		// number is filled; otherwise the fields stay null.
		JsonObject localRetirada = this.dadosDestinatario.getAsJsonObject("LOCALRETIRADA");
		if (localRetirada != null) {
			this.retirada = new ParsedNotaFiscal.Retirada();
			this.retirada.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localRetirada, "CNPJCPF"), "[^0-9]", "");
		}
		JsonObject localEntrega = this.dadosDestinatario.getAsJsonObject("LOCALENTREGA");
		if (localEntrega != null) {
			this.entrega = new ParsedNotaFiscal.Entrega();
			this.entrega.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localEntrega, "CNPJCPF"), "[^0-9]", "");
		}

		// The carrier object is always created, even when TRANSPORTADOR is absent, so callers get
		// non-null data with null name and document.
		this.transportadora = new TransportadoraNotaFiscal();
		JsonObject transportador = (JsonObject)dadosTransporte.get("TRANSPORTADOR");
		if (transportador != null) {
			this.transportadora.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(transportador, "CNPJCPF"), "[^0-9]", "");
			this.transportadora.nome = JsonUtils.getString(transportador, "NOMERAZAO");
		}
		this.transportadora.modFrete = JsonUtils.getString(dadosTransporte, "MODALIDADEFRETE");
		if (transportadora.modFrete != null) {
			// mantém apenas o código antes do "-"
			String[] arrModFrete = transportadora.modFrete.split("-");
			if (arrModFrete.length > 1) {
				this.transportadora.modFrete = arrModFrete[0].trim();
			}
		}

		JsonObject veiculo = (JsonObject)dadosTransporte.get("VEICULO");
		if (veiculo != null) {
			VeiculoTransportadora veicTransp = new VeiculoTransportadora();
			veicTransp.placa = JsonUtils.getString(veiculo, "PLACA");
			veicTransp.uf = JsonUtils.getString(veiculo, "UF");
			veicTransp.rntc = JsonUtils.getString(veiculo, "RNTC");

			this.transportadora.veiculoTransp = veicTransp;
		}

		// The reboque list is built from the VEICULO node, not a separate trailer node, so it
		// holds at most one entry, numbered 1, with the same plate, UF and RNTC as the main
		// vehicle.
		Collection<VeiculoTransportadora> reboques = new ArrayList<ParsedNotaFiscal.VeiculoTransportadora>();
		JsonObject veicReboques = (JsonObject)dadosTransporte.get("VEICULO");
		if (veicReboques != null) {
			ReboqueTransportadora reboque = new ReboqueTransportadora(); 
			reboque.sequencia = 1;
			reboque.placa = JsonUtils.getString(veicReboques, "PLACA");
			reboque.uf = JsonUtils.getString(veicReboques, "UF");
			reboque.rntc = JsonUtils.getString(veicReboques, "RNTC");

			reboques.add(reboque);
		}
		this.transportadora.reboques = reboques;

		Collection<VolumesTransportadora> volumes = new ArrayList<ParsedNotaFiscal.VolumesTransportadora>();
		// VOLUMES is cast to an array and iterated without a null check, so the response must
		// contain it.
		JsonArray volumesVeic = (JsonArray)dadosTransporte.get("VOLUMES");
		for (Object o: volumesVeic) {
			JsonObject vol = (JsonObject)o;

			if (vol != null) {
				VolumesTransportadora volume = new VolumesTransportadora();
				// Each non-null volume is flagged as carrying volume information, and its quantity
				// and weights go through the zero-defaulting conversion.
				volume.hasVolInfo = true;
				volume.qtdvol = JsonUtils.formatToBigDecimalOrZero(vol, "QUANTIDADE");
				volume.peso = JsonUtils.formatToBigDecimalOrZero(vol, "PESOLIQUIDO");
				volume.pesoBruto = JsonUtils.formatToBigDecimalOrZero(vol, "PESOBRUTO");

				volumes.add(volume);
			}
		}
		this.transportadora.volumes = volumes;

		this.diversos = new DiversosNotaFiscal();
		// NUMERO uses the zero-defaulting conversion, while the model and the ICMS and total
		// values use formatToBigDecimal.
		this.diversos.dtNeg = JsonUtils.getTimestamp(dadosNotaFiscal, "DATAEMISSAO");
		this.diversos.serieNota = JsonUtils.getString(dadosNotaFiscal, "SERIE");
		this.diversos.numNota = JsonUtils.formatToBigDecimalOrZero(dadosNotaFiscal, "NUMERO");
		this.diversos.modDoc = JsonUtils.formatToBigDecimal(dadosNotaFiscal, "MODELO");
		this.diversos.baseIcms = JsonUtils.formatToBigDecimal(dadosTotais, "BASECALCICMS");
		this.diversos.vlrIcms = JsonUtils.formatToBigDecimal(dadosTotais, "VLRICMS");
		this.diversos.baseSubstiT = JsonUtils.formatToBigDecimal(dadosTotais, "BASECALCICMSST");
		this.diversos.vlrSubst = JsonUtils.formatToBigDecimal(dadosTotais, "VLRICMSST");
		this.diversos.vlrNota = JsonUtils.formatToBigDecimal(dadosTotais, "VLRTOTNFE");
		this.diversos.vlrProd = JsonUtils.formatToBigDecimal(dadosTotais, "VLRTOTPRODUTOS");
		// CFOP e produto predominante vêm do primeiro item
		for (Object o: dadosProdutoServico) {
			JsonObject prodServ = (JsonObject)o;
			if (prodServ != null) {
				cfopNota = JsonUtils.getString(prodServ, "CFOP");
				prodPredominante = JsonUtils.getString(prodServ, "DESCRICAO");
				break;
			}
		}
		
	}

	/**
	 * Any exception while trimming, cutting the first seven characters or converting them is
	 * swallowed and ZERO is returned. A string shorter than seven characters, for example, yields
	 * ZERO. "1234567 - Cidade" yields 1234567.
	 */
	private BigDecimal getCodigoIBGEFromJson(String municipio) {

		BigDecimal result = BigDecimal.ZERO;
		
		try {
			String codigoIBGE = StringUtils.trim(municipio).substring(0, 7);
			result = BigDecimalUtil.valueOf(codigoIBGE);
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	void parseFinanceiro() throws Exception {
		throw new Exception("Parseamento de financeiro não implementado para consulta na sefaz.");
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
		// The list is recreated on each call, so calling it twice does not duplicate items.
		this.itens = new ArrayList<ParsedNotaFiscal.ItemNotaFiscal>();

		for (Object o: dadosProdutoServico) {
			ItemNotaFiscal itemNotaFiscalSefaz = new ItemNotaFiscal();
			JsonObject prodServ = (JsonObject)o;
			// Null entries are skipped, although an ItemNotaFiscal was already created for them.
			if (prodServ != null) {
				// The sequence comes from the item's NUMERO through getBigDecimal. Quantities and
				// values go through formatToBigDecimal instead.
				itemNotaFiscalSefaz.sequencia = JsonUtils.getBigDecimal(prodServ, "NUMERO");
				itemNotaFiscalSefaz.produto = JsonUtils.getString(prodServ, "DESCRICAO");
				itemNotaFiscalSefaz.unidade = JsonUtils.getString(prodServ, "UNIDADECOMERCIAL");
				itemNotaFiscalSefaz.qtdneg = JsonUtils.formatToBigDecimal(prodServ, "QTDCOMERCIAL");
				itemNotaFiscalSefaz.vlrUnit = JsonUtils.formatToBigDecimal(prodServ, "VLRUNITCOMERCIALIZACAO");
				itemNotaFiscalSefaz.vlrTot = JsonUtils.formatToBigDecimal(prodServ, "VALOR");
				itens.add(itemNotaFiscalSefaz);
			}
		}
	}

	@Override
	public String getCfopNota() {
		return cfopNota;
	}

	@Override
	public String getProdPredominante() {
		return prodPredominante;
	}

	public boolean isParsedNFSistema() {
		return isParsedNFSistema;
	}

	@Override
	public void setProdPredominante(String prodPred) {
		this.prodPredominante = prodPred;
	}

	@Override
	public void setCfopNota(String cfop) {
		this.cfopNota = cfop;
	}

	public boolean getDadosRecebidos() {
		return dadosRecebidos;
	}

	/**
	 * Fixed at construction from the last situation event; parsing does not change it.
	 */
	public boolean isNfInutilizada() {
		return nfInutilizada;
	}

}
