/*
 * Holds one credit-query response (config, request time, raw XML result, status code and error
 * text), turns the XML into a tree of labeled BoaVistaServiceResponseItem entries, and renders
 * that tree as an HTML report. The constructor that receives a result string parses it at once
 * through parseResultado. parseResultado walks a fixed series of prefixed element names and
 * attaches each section found, with the fields it declares, to the items list. The other
 * constructors leave items null. getDocument reads only items, the request time and the config's
 * service name, so it needs an instance built from a result string.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Mutable holder with a setter for every field except items, which only parseResultado writes;
 * nothing here synchronizes access.
 */
public class BoaVistaServiceResponse {

	/**
	 * Status codes are stored as the caller passes them; no constructor or setter checks that
	 * status is one of these three values.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERRO = 2;
	public static final int NO_CACHE_INFO = 3;

	/**
	 * Supplies the service name for getTipoServico and for the report title; both dereference it,
	 * so it must be non-null before either call.
	 */
	private BoaVistaConfig config;
	/**
	 * Two constructors stamp this with the current clock, and the parsing constructors take it
	 * from the caller; getDocument formats it for the "Atualizado em" line.
	 */
	private Timestamp requestTime;
	/**
	 * Raw XML text of the answer. Setting it later does not re-parse, so items keeps the tree
	 * built in the constructor.
	 */
	private String resultado;
	/**
	 * Top-level sections, in the order parseResultado requests them. It is null until that parse
	 * runs, and getDocument iterates it without a null check.
	 */
	private List<BoaVistaServiceResponseItem> items;
	private int status;
	private String msgErroBoaVista;

	/**
	 * Stamps the current time and leaves resultado and items unset, so getDocument cannot be used
	 * on an instance built this way.
	 */
	public BoaVistaServiceResponse(BoaVistaConfig config, int status) throws Exception {
		super();
		setConfig(config);
		// The report's "Atualizado em" time for such an instance is the moment this object was
		// constructed.
		setRequestTime(new Timestamp(System.currentTimeMillis()));
		setStatus(status);
	}

	/**
	 * Delegates with a null error message, so the result is parsed exactly as in the five-argument
	 * form.
	 */
	public BoaVistaServiceResponse(BoaVistaConfig config, String resultado, Timestamp requestTime, int status) throws Exception {
		this(config, resultado, requestTime, status, null);
	}

	/**
	 * Timestamps like the two-argument form and adds the error text; no parsing happens, so items
	 * stays null.
	 */
	public BoaVistaServiceResponse(BoaVistaConfig config, int status, String msgErroBoaVista) throws Exception {
		super();
		setConfig(config);
		setRequestTime(new Timestamp(System.currentTimeMillis()));
		setResultado(resultado);
		setStatus(status);
		setMsgErroBoaVista(msgErroBoaVista);
	}

	/**
	 * All fields are assigned before parseResultado runs, because the parse reads the resultado
	 * field; calling it earlier would parse a null string. A parse failure leaves the constructor
	 * as its exception, so the caller never gets a reference to a half-filled object.
	 */
	public BoaVistaServiceResponse(BoaVistaConfig config, String resultado, Timestamp requestTime, int status, String msgErroBoaVista) throws Exception {
		super();
		setConfig(config);
		setRequestTime(requestTime);
		setResultado(resultado);
		setStatus(status);
		parseResultado();
	}

	public BoaVistaConfig getConfig() {
		return config;
	}

	public void setConfig(BoaVistaConfig config) {
		this.config = config;
	}

	public Timestamp getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Timestamp requestTime) {
		this.requestTime = requestTime;
	}

	/**
	 * Reads through config on every call, so it reflects any later setConfig; a null config makes
	 * this throw NullPointerException.
	 */
	public String getTipoServico() {
		return config.getServico();
	}

	public String getResultado() {
		return resultado;
	}

	public void setResultado(String resultado) {
		this.resultado = resultado;
	}

	/**
	 * Returns the field itself, so callers see and can change the live list; it is null for
	 * instances built without a result string.
	 */
	public List<BoaVistaServiceResponseItem> getItems() {
		return items;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsgErroBoaVista() {
		return msgErroBoaVista;
	}

	public void setMsgErroBoaVista(String msgErroBoaVista) {
		this.msgErroBoaVista = msgErroBoaVista;
	}

	/**
	 * The order of the blocks below fixes the order of sections in items, and so the order of
	 * tables in getDocument. Each block asks for one section by its prefixed element name. Only
	 * when a single-section lookup returns non-null does the block declare which child elements to
	 * pick up and the label to print beside each.
	 */
	@SuppressWarnings({ "unchecked" })
	private void parseResultado() throws Exception {

		// Malformed XML throws from this line before any section is read, and the exception
		// propagates out of the constructor.
		Element root = XMLUtils.buildDocumentFromString(resultado).getRootElement();

		// A fresh list is created here and handed, with the root element, to each static lookup
		// below, so the calls run against it in block order.
		items = new ArrayList<BoaVistaServiceResponseItem>();

		// Decisão
		{
			// Optional-section pattern: when the lookup yields null, no fields are declared and
			// nothing else in the block runs.
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "decisao:decisao", "Decisão");
			if (item != null) {
				// Each add pairs an element name with a label. getDocument groups siblings by that
				// label, not by element name.
				item.add("decisao:flag", "Flag");
				item.add("decisao:descricao", "Descrição");
			}
		}

		// Limite de Crédito
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "lmtcre:limite_credito", "Limite de Crédito");
			if (item != null) {
				item.add("lmtcre:descricaoNatureza", "Natureza");
				item.add("lmtcre:score", "Score");
			}
		}

		// Identificação Básica
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "identb:identificacao_basico", "Identificação Básica");
			if (item != null) {
				item.add("identb:cnpj", "CNPJ");
				item.add("identb:razao_social", "Razão Social");
				item.add("identb:nome_fantasia", "Nome Fantasia");
				item.add("identb:situacao_cnpj", "Situação CNPJ");
				item.add("identb:data_situacao_cnpj", "Data Situação CNPJ");
				item.add("identb:data_consulta_receita_federal", "Data de Consulta Receita Federal");
				item.add("identb:numero_nire", "Numero do NIRE");
				item.add("identb:uf_nire", "UF do NIRE");
				item.add("identb:inscricao_estadual", "Inscrição Estadual");
				item.add("identb:uf_inscricao_estadual", "UF da Inscrição Estadual");
				item.add("identb:data_fundacao", "Data da Fundação");
				item.add("identb:codigo_natureza_juridica", "Código da Natureza Jurídica");
				item.add("identb:natureza_juridica", "Natureza Jurídica");

				// The returned sub-entry is used without a null check, unlike the top-level
				// lookups; the static addAndGet(item, ...) form in the next block is used the same
				// way.
				BoaVistaServiceResponseItem subItem = item.addAndGet("identb:ramo_atividade", "Ramo de Atividade");
				subItem.add("identb:atividade", "Atividade");
				subItem.add("identb:cnae", "CNAE");
			}
		}

		// Identificação Completa
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "identc:identificacao_completo", "Identificação Completa");
			if (item != null) {
				item.add("identc:cnpj", "CNPJ");
				item.add("identc:razao_social", "Razão Social");
				item.add("identc:nome_fantasia", "Nome Fantasia");
				item.add("identc:situacao_cnpj", "Situação CNPJ");
				item.add("identc:data_situacao", "Data Situação");
				item.add("identc:data_consulta_receita_federal", "Data de Consulta Receita Federal");
				item.add("identc:numero_nire", "Numero do NIRE");
				item.add("identc:uf_nire", "UF do NIRE");
				item.add("identc:razao_social_anterior", "Razão Social Anterior");
				item.add("identc:data_alteracao_razao_social", "Data de Alteração da Razão Social");
				item.add("identc:inscricao_estadual", "Inscrição Estadual");
				item.add("identc:uf_inscricao_estadual", "UF da Inscrição Estadual");
				item.add("identc:data_fundacao", "Data da Fundação");
				item.add("identc:data_encerramento", "Data Encerramento");
				item.add("identc:situacao_sintegra", "Situação Sintegra");
				item.add("identc:data_situacao_sintegra", "Data Situação Sintegra");
				item.add("identc:data_consulta_sintegra", "Data Consulta Sintegra");
				item.add("identc:codigo_natureza_juridica", "Código da Natureza Jurídica");
				item.add("identc:natureza_juridica", "Natureza Jurídica");
				item.add("identc:segmento", "Segmento");
				item.add("identc:moeda_capital_inicial", "Moeda do Capital Inicial");
				item.add("identc:capital_inicial", "Capital Inicial");
				item.add("identc:data_registro", "Data Registro");
				item.add("identc:orgao", "Orgão");
				item.add("identc:moeda_capital_atual", "Moeda do Capital Atual");
				item.add("identc:capital_atual", "Capital Atual");
				item.add("identc:data_alteracao_capital", "Datação do Capital");
				item.add("identc:orgao_atual", "Orgão Atual");

				BoaVistaServiceResponseItem subItem = BoaVistaServiceResponseItem.addAndGet(item, "identc:ramo_atividade_primario", "Ramo de Atividade Primário");
				subItem.add("identc:atividade", "Atividade");
				subItem.add("identc:cnae", "CNAE");

				subItem = BoaVistaServiceResponseItem.addAndGet(item, "identc:ramo_atividade_secundario", "Ramo de Atividade Secundário");
				subItem.add("identc:atividade", "Atividade");
				subItem.add("identc:cnae", "CNAE");

				item.add("identc:quantidade_filiais", "Quantidade de Filiais");
				item.add("identc:filiais", "Filiais");

				// The list form yields one entry per repeated element, each labeled "Demais Ramos
				// de Atividade". Sharing that label is what makes getDocument lay two or more of
				// them out as one grid with a row per entry.
				List<BoaVistaServiceResponseItem> subItens = BoaVistaServiceResponseItem.addAndGetList(item, "identc:demais_ramos_atividade", "Demais Ramos de Atividade");
				for (BoaVistaServiceResponseItem subItem2 : subItens) {
					subItem2.add("identc:atividade", "Atividade");
					subItem2.add("identc:cnae", "CNAE");
				}
			}
		}

		// Extra Sintegra
		{
			// This list result goes straight into the loop, with no null test. Every entry shares
			// the "Extra Sintegra" label at the top level, so getDocument shows them as one grid
			// as long as none of their fields has children of its own.
			List<BoaVistaServiceResponseItem> itens = BoaVistaServiceResponseItem.addAndGetListOrNull(items, root, "exsint:extra_sintegra", "Extra Sintegra");
			for (BoaVistaServiceResponseItem item : itens) {
				item.add("exsint:inscricao_estadual", "Inscrição Estadual");
				item.add("exsint:situacao_sintegra", "Situação Sintegra");
				item.add("exsint:data_situacao_sintegra", "Data Situação Sintegra");
				item.add("exsint:data_consulta_sintegra", "Data Consulta Sintegra");
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "locbsc:localizacao_basico", "Localização Básica");
			if (item != null) {
				item.add("locbsc:tipo_endereco", "Tipo de Endereço");
				item.add("locbsc:logradouro", "Logradouro");
				item.add("locbsc:numero", "Número");
				item.add("locbsc:complemento", "Complemento");
				item.add("locbsc:bairro", "Bairro");
				item.add("locbsc:cep", "CEP");
				item.add("locbsc:cidade", "Cidade");
				item.add("locbsc:uf", "UF");
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "loccpt:localizacao_completo", "Localização Completa");
			if (item != null) {
				// Matriz and Filial declare the same field names and labels; only the element each
				// sub-entry is resolved from differs.
				BoaVistaServiceResponseItem subItem = BoaVistaServiceResponseItem.addAndGet(item, "loccpt:matriz", "Matriz");
				subItem.add("loccpt:endereco_matriz", "Endereço Matriz");
				subItem.add("loccpt:complemento_matriz", "Complemento Matriz");
				subItem.add("loccpt:codigo_ibge_matriz", "Código IBGE Matriz");
				subItem.add("loccpt:bairro_matriz", "Bairro Matriz");
				subItem.add("loccpt:cep_matriz", "CEP Matriz");
				subItem.add("loccpt:cidade_matriz", "Cidade Matriz");
				subItem.add("loccpt:uf_matriz", "UF Matriz");
				{
					// These phone entries sit two levels under the top section. getDocument does
					// no label grouping at that depth, so each gets its own "Telefone Matriz"
					// label cell with its number beside it.
					List<BoaVistaServiceResponseItem> subItens = BoaVistaServiceResponseItem.addAndGetList(subItem, "loccpt:telefone_matriz", "Telefone Matriz");
					for (BoaVistaServiceResponseItem i : subItens) {
						i.add("loccpt:telefone", "Telefone");
					}
				}

				subItem = BoaVistaServiceResponseItem.addAndGet(item, "loccpt:filial", "Filial");
				subItem.add("loccpt:endereco_matriz", "Endereço Matriz");
				subItem.add("loccpt:complemento_matriz", "Complemento Matriz");
				subItem.add("loccpt:codigo_ibge_matriz", "Código IBGE Matriz");
				subItem.add("loccpt:bairro_matriz", "Bairro Matriz");
				subItem.add("loccpt:cep_matriz", "CEP Matriz");
				subItem.add("loccpt:cidade_matriz", "Cidade Matriz");
				subItem.add("loccpt:uf_matriz", "UF Matriz");
				{
					List<BoaVistaServiceResponseItem> subItens = BoaVistaServiceResponseItem.addAndGetList(subItem, "loccpt:telefone_filial", "Telefone Filial");
					for (BoaVistaServiceResponseItem i : subItens) {
						i.add("loccpt:telefone", "Telefone");
					}
				}
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "alertf:alerta_fraudes", "Alerta de Fraudes");
			if (item != null) {
				item.add("alertf:data", "Data");
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "score:score", "Score");
			if (item != null) {
				item.add("score:mensagem", "Mensagem");
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "fapre:faturamento_presumido", "Faturamento Presumido");
			if (item != null) {
				item.add("fapre:mensagem", "Mensagem");
			}
		}

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "empen:empresas_situada_no_mesmo_endereco", "Empresas Situadas no mesmo Endereço");
			if (item != null) {
				item.add("empen:mensagem", "Mensagem");
			}
		}

		// Each partner entry is handled in one of two ways, depending on whether it already
		// carries text content.
		List<BoaVistaServiceResponseItem> parte = BoaVistaServiceResponseItem.addAndGetListOrNull(items, root, "socios:socios", "Sócios");

		for (BoaVistaServiceResponseItem it : parte) {
			// An entry that resolved to text is relabeled instead of being given fields. The new
			// label also splits it from the "Sócios" group, because getDocument groups top-level
			// sections by exact label: two text partners and three structured ones make two
			// groups, of two and of three.
			if (it.getContent() != null) {
				it.setDescription("Sócios - Habilita");
			} else {
				it.add("socios:nome_empresa", "Nome da Empresa");
				it.add("socios:cpf_cnpj", "CNPJ");
				it.add("socios:tipo_documento", "Tipo de Documento");
				it.add("socios:situacao_documento", "Situação do Documento");
				it.add("socios:participacao", "Participação");
				it.add("socios:data_entrada", "Data de Entrada");
				it.add("socios:assina_empresa", "Assina Empresa");
				it.add("socios:indicador_debito", "Indicador de Débito");
				it.add("socios:indicador_fraude", "Indicador de Fraude");
				// Once these restriction entries have fields, they give the partner grandchildren.
				// hasSubLevel is then true for the "Sócios" group, so getDocument prints each
				// partner in its own nested table instead of one grid.
				List<BoaVistaServiceResponseItem> ListaPart = it.addAndGetList("resdoc:restricoes_documento", "Restrições Documento");
				for (BoaVistaServiceResponseItem restricoesDocumento : ListaPart) {
					restricoesDocumento.add("resdoc:quantidade", "Quantidade");
					restricoesDocumento.add("resdoc:ultima", "Última");
					restricoesDocumento.add("resdoc:valor", "Valor");
				}
			}
		}

		// Administradores
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "admini:administradores", "Administradores");
			if (item != null) {
				item.add("admini:mensagem", "Mensagem");
			}
		}

		// Participantes em Outras Empresas
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "paremp:participacoes_em_outras_empresas", "Participantes em outras Empresas");
			if (item != null) {
				item.add("paremp:razao_social_participada", "Razão Social Participada");
				item.add("paremp:cnpj_participada", "CNPJ Participada");
				item.add("paremp:situacao_cnpj", "Situação do CNPJ");
				item.add("paremp:participacao", "Participação");
				item.add("paremp:entrada", "Entrada");
				item.add("paremp:indicador_debito", "Indicador de Débito");
				item.add("paremp:indicador_fraude", "Indicador de Fraude");
			}
		}

		// Participantes Sócio Administrador Em Outras Empresas
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "pasac:participacoes_socios_adm_outras_empresas", "Participantes de Sócio Administrador em outras Empresas");
			if (item != null) {
				item.add("pasac:mensagem", "Mensagem");
			}
		}

		// Participações Em Empresas Consultadas
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "parcoc:participacoes_empresas_consultadas", "Participações em Empresas Consultadas");
			if (item != null) {
				item.add("parcoc:mensagem", "Mensagem");
			}
		}

		// Consultas
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "consul:consultas", "Consultas");
			if (item != null) {
				item.add("consul:quantidade_total", "Quantidade Total de Consultas");
				item.add("consul:periodo_inicial", "Período Inicial");
				item.add("consul:periodo_final", "Período Final");
				{
					List<BoaVistaServiceResponseItem> subItems = BoaVistaServiceResponseItem.addAndGetList(item, "consul:consultas_mes", "Consultas Mês");
					for (BoaVistaServiceResponseItem i : subItems) {
						i.add("consul:mes_ano", "Mês e Ano");
						i.add("consul:quantidade", "Quantidade");
					}
				}
				{
					// This list shares the label "Últimas Consultadas" with the top-level ultcon
					// section further down. The two never merge, because getDocument compares
					// labels only among siblings of the same parent.
					List<BoaVistaServiceResponseItem> subItems = item.addAndGetList("consul:ultimas_consultas", "Últimas Consultadas");
					for (BoaVistaServiceResponseItem i : subItems) {
						// Same text-versus-fields split as the partner entries: text entries get
						// the "- Habilita" label and no fields.
						if (i.getContent() != null) {
							i.setDescription("Últimas Consultas - Habilita");
						} else {
							i.add("consul:data", "Data");
							i.add("consul:razao_social", "Razão Social");
							i.add("consul:cnpj", "CNPJ");
						}
					}
				}
			}
		}

		// Últimas Consultas
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "ultcon:ultimas_consultas", "Últimas Consultadas");
			if (item != null) {
				item.add("ultcon:mensagem", "Mensagem");
			}
		}

		// Comportamento com sua Empresa
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "compo:comportamento_com_sua_empresa", "Comportamento com sua Empresa");
			if (item != null) {
				{
					BoaVistaServiceResponseItem subItem = item.addAndGet("compo:consultante", "Consultante");
					subItem.add("compo:qtde_tit_vencer", "Quantidade de Titulos a Vencer");
					subItem.add("compo:valor_vencer", "Valor de Titulos a Vencer");
					subItem.add("compo:qtde_tit_pagos", "Quantidade de Titulos Pagos");
					subItem.add("compo:valor_pagos", "Valor Pago");
					subItem.add("compo:qtde_tit_vencidos", "Quantidade de Titulos Vencidos");
					subItem.add("compo:valor_vencidos", "Valor de Titulos Vencidos");
					subItem.add("compo:pago_a_vista", "Titulos Pagos a Vista");
					subItem.add("compo:pago_pontual", "Pagos Pontualmente");
					// All five delay fields here carry the label "Dias de Atraso". At this depth
					// getDocument does not group by label, so each prints as its own labeled row
					// with the same text.
					subItem.add("compo:dias_atraso_1", "Dias de Atraso");
					subItem.add("compo:dias_atraso_2", "Dias de Atraso");
					subItem.add("compo:dias_atraso_3", "Dias de Atraso");
					subItem.add("compo:dias_atraso_4", "Dias de Atraso");
					subItem.add("compo:atraso_medio", "Dias de Atraso");
				}

				{
					// Segmento and Mercado declare only the first six Consultante fields, without
					// the payment-timing and delay ones.
					BoaVistaServiceResponseItem subItem = item.addAndGet("compo:segmento", "Segmento");
					subItem.add("compo:qtde_tit_vencer", "Quantidade de Titulos a Vencer");
					subItem.add("compo:valor_vencer", "Valor de Titulos a Vencer");
					subItem.add("compo:qtde_tit_pagos", "Quantidade de Titulos Pagos");
					subItem.add("compo:valor_pagos", "Valor Pago");
					subItem.add("compo:qtde_tit_vencidos", "Quantidade de Titulos Vencidos");
					subItem.add("compo:valor_vencidos", "Valor de Titulos Vencidos");
				}
				{
					BoaVistaServiceResponseItem subItem = item.addAndGet("compo:mercado", "Mercado");
					subItem.add("compo:qtde_tit_vencer", "Quantidade de Titulos a Vencer");
					subItem.add("compo:valor_vencer", "Valor de Titulos a Vencer");
					subItem.add("compo:qtde_tit_pagos", "Quantidade de Titulos Pagos");
					subItem.add("compo:valor_pagos", "Valor Pago");
					subItem.add("compo:qtde_tit_vencidos", "Quantidade de Titulos Vencidos");
					subItem.add("compo:valor_vencidos", "Valor de Titulos Vencidos");
				}
			}
		}

		// Comportamento de Pagamentos
		{
			// Several payment-behaviour entries share one top-level label and have only leaf
			// fields, so getDocument prints them as a single grid. A lone entry instead takes the
			// nested layout, where its five "Dias de Atraso" fields, sharing a label among
			// siblings, go through the repeated-label branch rather than getting labeled rows.
			List<BoaVistaServiceResponseItem> itens = BoaVistaServiceResponseItem.addAndGetListOrNull(items, root, "compa:comportamento_pagamentos", "Comportamento de Pagamentos");
			for (BoaVistaServiceResponseItem i : itens) {
				i.add("compa:total", "Total");
				i.add("compa:fornecedores", "Fornecedores");
				i.add("compa:titulos", "Titulos");
				i.add("compa:valor_total", "Valor Total");
				i.add("compa:a_vista", "Valor a Vista");
				i.add("compa:pontual", "Pontual");
				i.add("compa:dias_atraso_1", "Dias de Atraso");
				i.add("compa:dias_atraso_2", "Dias de Atraso");
				i.add("compa:dias_atraso_3", "Dias de Atraso");
				i.add("compa:dias_atraso_4", "Dias de Atraso");
				i.add("compa:atraso_medio", "Dias de Atraso");
			}
		}
		/// -- Referenciais de Negócios
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "refer:referenciais_negocios", "Referenciais de Negócios");
			if (item != null) {
				item.add("refer:mensagem", "Mensagem");
			}
		}
		// --Titulos a Vencer
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "titul:titulos_a_vencer", "Títulos a Vencer");
			if (item != null) {
				item.add("titul:mensagem", "Mensagem");
			}
		}
		///////Tempo de Relacionamento Com Fornecedores
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "tempo:tempo_relacionamento_fornecedores", "Tempo de Relacionamento com Fornecedores");
			if (item != null) {
				item.add("tempo:qtd_fontes_consultadas", "Quantidade de Fontes Consultadas");
				item.add("tempo:qtd_ate_6_meses", "Quantidade de Fontes Consultadas até 6 meses");
				item.add("tempo:qtd_de_7_a_12_meses", "Quantidade de Fontes Consultadas de 7 a 12 meses");
				item.add("tempo:qtd_de_1_a_2_anos", "Quantidade de Fontes Consultadas de 1 a 2 anos");
				item.add("tempo:qtd_de_3_a_5_anos", "Quantidade de Fontes Consultadas de 3 a 5 anos");
				item.add("tempo:qtd_de_6_a_10_anos", "Quantidade de Fontes Consultadas de 6 a 10 anos");
				item.add("tempo:qtd_mais_de_10_anos", "Quantidade de Fontes Consultadas a mais de 10 anos");
			}
		}

		// -- Principais Fornecedores
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "principais_fornecedores", "Principais Fornecedores");
			if (item != null) {
				item.add("princ:mensagem", "Mensagem");
			}
		}
		// --Anvisa-
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "anvisa:anvisa", "Anvisa");

			// The pharmacy and distributor sub-entries declare the same responsible-person fields
			// and authorization list; only the element each is resolved from differs.
			BoaVistaServiceResponseItem subItem = item.addAndGet("anvisa:farmacia_drogaria", "Farmácia Drogaria");
			if (subItem != null) {
				subItem.add("anvisa:resp_legal", "Responsável Legal");
				subItem.add("anvisa:resp_tecnico", "Responsável Técnico");
				subItem.add("anvisa:segundo_resp_legal", "Segundo Responsável Legal");
				subItem.add("anvisa:segundo_resp_tecnico", "Segundo Responsável Técnico");
				subItem.add("anvisa:terceiro_resp_legal", "Terceiro Segundo Responsável Legal");
				subItem.add("anvisa:terceiro_resp_tecnico", "Terceiro Responsável Técnico");
				List<BoaVistaServiceResponseItem> subitens2 = subItem.addAndGetList("anvisa:autorizacoes", "Autorização");
				for (BoaVistaServiceResponseItem ii : subitens2) {
					ii.add("anvisa:autorizacao", "Autorização");
					ii.add("anvisa:situacao", "Situação");
					ii.add("anvisa:data_autorizacao", "Data da Autorização");
					ii.add("anvisa:num_processo", "Número do Processo");
					ii.add("anvisa:tipo_autorizacao", "Tipo de Autorização");
					ii.add("anvisa:tipo_autorizacao2", "Tipo de Autorização");
					ii.add("anvisa:classe_atividade", "Tipo de Autorização");
				}
			}
			BoaVistaServiceResponseItem subItemDistr = item.addAndGet("anvisa:distribuidores", "Distribuidores");
			if (subItemDistr != null) {
				subItemDistr.add("anvisa:resp_legal", "Responsável Legal");
				subItemDistr.add("anvisa:resp_tecnico", "Responsável Técnico");
				subItemDistr.add("anvisa:segundo_resp_legal", "Segundo Responsável Legal");
				subItemDistr.add("anvisa:segundo_resp_tecnico", "Segundo Responsável Técnico");
				subItemDistr.add("anvisa:terceiro_resp_legal", "Terceiro Segundo Responsável Legal");
				subItemDistr.add("anvisa:terceiro_resp_tecnico", "Terceiro Responsável Técnico");
				List<BoaVistaServiceResponseItem> subitens3 = subItemDistr.addAndGetList("anvisa:autorizacoes", "Autorização");
				for (BoaVistaServiceResponseItem ii : subitens3) {
					ii.add("anvisa:autorizacao", "Autorização");
					ii.add("anvisa:situacao", "Situação");
					ii.add("anvisa:data_autorizacao", "Data da Autorização");
					ii.add("anvisa:num_processo", "Número do Processo");
					ii.add("anvisa:tipo_autorizacao", "Tipo de Autorização");
					ii.add("anvisa:tipo_autorizacao2", "Tipo de Autorização");
					ii.add("anvisa:classe_atividade", "Tipo de Autorização");
				}
			}

			// Petition entries hang directly under the Anvisa section. With two or more, they form
			// a repeated-label group in getDocument and get their own grid table.
			List<BoaVistaServiceResponseItem> subitens = item.addAndGetList("anvisa:peticoes", "Petições");
			for (BoaVistaServiceResponseItem ii : subitens) {
				ii.add("anvisa:data_entrada", "Data Entrada");
				ii.add("anvisa:num_expediente", "Número do Expediente");
				ii.add("anvisa:situacao", "Situação");
				ii.add("anvisa:protocolo", "Protocolo");
				ii.add("anvisa:assunto", "Assunto");
				ii.add("anvisa:processo", "Processo");
				ii.add("anvisa:local", "Local");
				ii.add("anvisa:publicacao", "Publicação");
				ii.add("anvisa:resolucao", "Resolução");
			}
		}
		////Histórico de Cheques Informados
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "folha:historico_cheque_informados", "Histórico de Cheques Informados");
			if (item != null) {
				item.add("folha:mensagem", "Mensagem");
			}
		}

		// - Histórico de Contas Correntes

		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "hisco:historico_conta_correntes", "Histórico de Contas Correntes");
			if (item != null) {
				item.add("hisco:mensagem", "Mensagem");
			}
		}

		// -- Endereços e Telefones de Agências Bancárias
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "endag:endereco_telefones_agencia_bancaria", "Endereço e Telefones de Agências Bancárias");
			if (item != null) {
				item.add("endag:mensagem", "Mensagem");
			}
		}
		// --Pendencias e Restrições
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "prestr:pendencias_restricoes", "Pendencias e Restrições");
			if (item != null) {
				item.add("prestr:total_pendencias", "Total de Pendências");
				item.add("prestr:total_credores", "Total de Credores");
				item.add("prestr:valor", "Valor");
				item.add("prestr:periodo_inicial", "Período Incial");
				item.add("prestr:periodo_final", "Período Final");
				item.add("prestr:valor_primeiro", "Valor do Primeiro");
				item.add("prestr:data_primeiro", "Data do Primeiro");
				item.add("prestr:valor_maior", "Valor Maior");
				item.add("prestr:data_maior", "Data Maior");
				item.add("prestr:habilita", "Habilita");
				{
					// Each occurrence entry is labeled "Últimas Ocorrências" and hangs directly
					// under this section, so getDocument groups two or more into one grid with a
					// row per occurrence. The same holds for the occurrence lists of the check and
					// civil-action sections below.
					List<BoaVistaServiceResponseItem> subItens = item.addAndGetList("prestr:ultimas_ocorrencias", "Últimas Ocorrências");
					for (BoaVistaServiceResponseItem i : subItens) {
						i.add("prestr:informante", "Informante");
						i.add("prestr:tipo", "Tipo");
						i.add("prestr:cidade", "Cidade");
						i.add("prestr:uf", "UF");
						i.add("prestr:documento_origem", "Documento de Origem");
						i.add("prestr:data_debito", "Data de Débito");
						i.add("prestr:disponivel_em", "Disponivel em");
						i.add("prestr:valor", "Valor");
					}
				}
			}
		}
		////// --Cheques sem Fundo
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "chsfnd:cheques_sem_fundo", "Cheques sem Fundo");
			if (item != null) {
				item.add("chsfnd:total_cheques_sem_fundos", "Total de Cheques sem Fundos");
				item.add("chsfnd:total_nomes_relacionados", "Total de Nomes Relacionados");
				item.add("chsfnd:habilita", "Habilita");
				{
					List<BoaVistaServiceResponseItem> subItens = item.addAndGetList("chsfnd:ultimas_ocorrencias", "Últimas Ocorrências");
					for (BoaVistaServiceResponseItem i : subItens) {
						i.add("chsfnd:nome", "Nome");
						i.add("chsfnd:data_ultimo", "Data Último");
						i.add("chsfnd:numero_banco", "Número do Banco");
						i.add("chsfnd:nome_banco", "Nome do Banco");
						i.add("chsfnd:agencia", "Agência");
						i.add("chsfnd:motivo", "Motivo");
						i.add("chsfnd:quantidade", "Quantidade");
					}
				}
			}
		}

		///////// --Cheques Sustados
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "chsust:cheques_sustados", "Cheques Sustados");
			if (item != null) {
				item.add("chsust:mensagem", "Mensagem");
			}
		}

		///////////// --Cheques Devolvidos e Informados ao Usuário
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "chdev:cheques_devolvidos_informados_usuario", "Cheques Devolvidos e Informados ao Usuário");
			if (item != null) {
				item.add("chdev:mensagem", "Mensagem");
			}
		}

		//////// -- Protestos
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "protst:protestos", "Protestos");
			if (item != null) {
				item.add("protst:mensagem", "Mensagem");
			}
		}

		/////// -- Ações Cíveis
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "acivei:acoes_civeis", "Ações Civis");
			if (item != null) {
				// Every field of this section shares the label "Total de Ações". getDocument
				// groups same-label siblings at this depth, so these seven pass through the
				// repeated-label branch together instead of each getting its own row.
				item.add("acivei:total_acoes", "Total de Ações");
				item.add("acivei:valor_total", "Total de Ações");
				item.add("acivei:valor_primeiro", "Total de Ações");
				item.add("acivei:data_primeiro", "Total de Ações");
				item.add("acivei:valor_maior", "Total de Ações");
				item.add("acivei:data_maior", "Total de Ações");
				item.add("acivei:habilita", "Total de Ações");

				{
					List<BoaVistaServiceResponseItem> subItens = item.addAndGetList("acivei:ultimas_ocorrencias", "Últimas Ocorrências");
					for (BoaVistaServiceResponseItem i : subItens) {
						i.add("acivei:requerido", "Requerido");
						i.add("acivei:acao", "Ação");
						i.add("acivei:documento", "Documento");
						i.add("acivei:foro", "Foro");
						i.add("acivei:uf", "UF");
						i.add("acivei:vara", "Vara");
						i.add("acivei:autor", "Autor");
						i.add("acivei:processo", "Processo");
						i.add("acivei:distribuicao", "Distribuição");
						i.add("acivei:valor", "Valor");
					}
				}
			}
		}

		/////// -- Falencias e Recuperação Judicial
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "recfal:falencias_recuperacao_judicial", "Falências e Recuperação Judicial");
			if (item != null) {
				item.add("recfal:mensagem", "Mensagem");
			}
		}

		/////// -- Segmento Empresarial
		{
			BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.addAndGetOrNull(items, root, "segem:segmento_empresarial", "Segmento Empresarial");
			if (item != null) {
				item.add("segem:mensagem", "Mensagem");
			}
		}

	}

	/**
	 * Builds the report as one concatenated string. A top-level section whose label repeats and
	 * whose members have no grandchildren becomes a single grid, printed at its first member.
	 * Every other section gets a four-column table: field label, sub-field label, sub-sub-field
	 * label, then the value. A leaf value spans the label columns it does not use.
	 */
	public String getDocument() {

		// The head declares ISO-8859-1 and pulls in a stylesheet and a script by site-relative
		// path. The ${HEADER} token below is emitted literally; nothing in this class substitutes
		// it.
		String head = "<head>\n" + "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n" + "<link href=\"/mge/equifax/EquifaxStyles.css\" type=\"text/css\" rel=\"stylesheet\">\n" + "<title>Equifax Score Empresarial Completo</title>\n"
				+ "<script type=\"text/javascript\" src=\"/mge/js/SessionHolder.js\"></script>\n" + "</head>";

		String date, time;

		// Date and time are formatted separately from the same timestamp, in the JVM's default
		// time zone; a null requestTime makes these calls throw.
		date = new SimpleDateFormat("dd/MM/yyyy").format(getRequestTime());
		time = new SimpleDateFormat("HH:mm:ss").format(getRequestTime());

		String table = "<table class=\"tableLayout\">\n" + "<tr class=\"tableLayout\">\n" + "<td class=\"tableLayout\">\n" + "<div class=\"dataConsulta\">Atualizado em: " + date + " &agrave;s " + time + "</div>\n" + "<div class=\"novaConsulta\">${HEADER}</div>\n" + "<table>";

		String html = head + table;

		html += "<table>";
		html += "<tr>";
		html += "<th width=\"10000\" align=\"center\">";
		// initCap throws on an empty service name, and a null config throws here as well.
		String servico = "Boa Vista Define " + initCap(getConfig().getServico());
		html += "<h1 align=\"center\">" + servico + "</h1>";
		html += "</th>";
		html += "</tr>";
		html += "</table>";

		for (BoaVistaServiceResponseItem item : items) {
			// Rescans all top-level sections for each one, so the work grows with the square of
			// the section count; a null description makes getFilteredByDescription throw.
			List<BoaVistaServiceResponseItem> itemsByDescription = getFilteredByDescription(items, item.getDescription());

			// The flat grid is used only when the label repeats and no member has grandchildren,
			// because a grid row holds just one level of values. Example: three "Extra Sintegra"
			// entries with four leaf fields each give one table with a header of four labels and
			// three data rows.
			if (itemsByDescription.size() > 1 && !hasSubLevel(itemsByDescription)) {
				// Members after the first are skipped, because the first member already printed
				// rows for the whole group.
				if (itemsByDescription.indexOf(item) != 0) {
					continue;
				}

				html += "<hr>";
				html += "<table cellspacing=\"0\" cellpadding=\"5px\" border=\"2\" width=\"100%\"><tbody>";
				// The header spans as many columns as the first member has fields, so rows line up
				// only when every member has the same number of fields.
				html += "<tr><th colspan=\"" + item.getItems().size() + "\" align=\"center\">" + item.getDescription() + "</th></tr>";

				html += "<tr>";
				for (BoaVistaServiceResponseItem item2 : item.getItems()) {
					html += "<th>" + item2.getDescription() + "</th>";
				}

				// One data row per group member, with cells in that member's field order;
				// escapeHtml turns a null content into an empty cell.
				for (BoaVistaServiceResponseItem item2 : itemsByDescription) {
					html += "<tr>";
					for (BoaVistaServiceResponseItem item3 : item2.getItems()) {
						html += "<td>" + escapeHtml(item3.getContent()) + "</td>";
					}
					html += "</tr>";
				}

				html += "</tr>";
				html += "</tbody></table>";
				continue;
			}

			// Non-grid path: the section header spans four columns, the widest row the nesting
			// below can produce.
			html += "<hr>";
			html += "<table cellspacing=\"0\" cellpadding=\"5px\" border=\"2\" width=\"100%\"><tbody>";
			html += "<tr><th colspan=\"4\" align=\"center\">" + item.getDescription() + "</th></tr>";

			// A section with no fields shows its own content in a single cell.
			if (item.getItems().size() == 0) {
				html += "<tr><td>" + escapeHtml(item.getContent()) + "</td></tr>";
			}
			for (BoaVistaServiceResponseItem item2 : item.getItems()) {
				// The same grouping test, one level down among the section's fields. There is no
				// grandchild check here, so any label repeated among siblings takes this branch.
				List<BoaVistaServiceResponseItem> itemsByDescription2 = getFilteredByDescription(item.getItems(), item2.getDescription());

				if (itemsByDescription2.size() > 1) {
					if (itemsByDescription2.indexOf(item2) != 0) {
						continue;
					}

					// Closes the section table and opens a new one pulled up one pixel so the
					// borders meet. The header comes from the first member's children, and later
					// non-repeated fields continue in this new table.
					html += "</tbody></table>";
					html += "<table style=\"margin-top: -1px\" cellspacing=\"0\" cellpadding=\"5px\" border=\"2\" width=\"100%\"><tbody>";

					html += "<tr>";
					for (BoaVistaServiceResponseItem item3 : item2.getItems()) {
						html += "<th>" + item3.getDescription() + "</th>";
					}
					html += "</tr>";

					for (BoaVistaServiceResponseItem item3 : itemsByDescription2) {
						html += "<tr>";
						for (BoaVistaServiceResponseItem item4 : item3.getItems()) {
							html += "<td>" + escapeHtml(item4.getContent()) + "</td>";
						}
						html += "</tr>";
					}
					continue;
				}

				// The label cell spans every row its subtree prints: one per leaf child plus one
				// per grandchild. Example: children with 0, 2 and 4 children of their own give 3 +
				// (0 + 1 + 3) = 7 rows, which matches 1 + 2 + 4.
				html += "<tr><td" + (!item2.getItems().isEmpty() ? (" rowspan=\"" + (item2.getItems().size() + getSubItemsSize(item2.getItems())) + "\"") : "") + "><b>" + item2.getDescription() + "</b></td>";
				if (item2.getItems().isEmpty()) {
					html += "<td colspan=\"3\">" + escapeHtml(item2.getContent()) + "</td></tr>";
				} else {
					for (BoaVistaServiceResponseItem item3 : item2.getItems()) {
						// The first sub-field stays on the row already holding the parent label;
						// each later one opens a new row.
						if (item2.getItems().indexOf(item3) != 0) {
							html += "<tr>";
						}
						// Spans one row per great-grandchild, since each of those prints its own
						// row below.
						html += "<td" + (!item3.getItems().isEmpty() ? (" rowspan=\"" + item3.getItems().size() + "\"") : "") + "><b>" + item3.getDescription() + "</b></td>";

						if (item3.getItems().isEmpty()) {
							html += "<td colspan=\"2\">" + escapeHtml(item3.getContent()) + "</td>";
						} else {
							for (BoaVistaServiceResponseItem item4 : item3.getItems()) {
								if (item3.getItems().indexOf(item4) != 0) {
									html += "<tr>";
								}
								html += "<td><b>" + item4.getDescription() + "</b></td>";
								// String.valueOf turns a null content into the text "null" before
								// escapeHtml sees it. This cell therefore shows that word where
								// the other cells would be blank.
								html += "<td>" + escapeHtml(String.valueOf(item4.getContent())) + "</td>";
								html += "</tr>";
							}
						}

						html += "</tr>";
					}
				}
				html += "</tr>";
			}

			// Closes whichever table is open: the section's own table, or the one opened last for
			// a repeated-label group.
			html += "</tbody></table>";
		}

		return html;
	}

	/**
	 * Escapes the five HTML-special characters, and null becomes an empty string. Only content
	 * cells go through this; descriptions are written as they are. Each character is handled once,
	 * so "&lt;" in the input comes out as "&amp;lt;", not as "<".
	 */
	private static String escapeHtml(Object value) {
		if (value == null) {
			return "";
		}
		String text = value.toString();
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Counts the extra rows beyond one per item: an item with k children adds k - 1, and a leaf
	 * adds 0. Example: child counts 0, 2 and 4 give 0 + 1 + 3 = 4, which the caller adds to size()
	 * 3 for 7 rows.
	 */
	private int getSubItemsSize(List<BoaVistaServiceResponseItem> items) {
		int size = 0;

		for (BoaVistaServiceResponseItem item : items) {
			if (!item.getItems().isEmpty()) {
				// Cancels the one row the item already contributes through the caller's size()
				// term.
				size--;
			}
			size += item.getItems().size();
		}

		return size;
	}

	/**
	 * True when any item has a child that itself has children, meaning the group spans more than
	 * two levels. An empty list, or items whose children are all leaves, gives false.
	 */
	private boolean hasSubLevel(List<BoaVistaServiceResponseItem> items) {
		for (BoaVistaServiceResponseItem item : items) {
			for (BoaVistaServiceResponseItem item2 : item.getItems()) {
				if (!item2.getItems().isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Keeps matches in list order, including the item being tested, so a unique label yields a
	 * list of size one. equals is called on description, so a null description throws, while items
	 * with a null description never match.
	 */
	private List<BoaVistaServiceResponseItem> getFilteredByDescription(List<BoaVistaServiceResponseItem> items, String description) {
		List<BoaVistaServiceResponseItem> filteredItems = new ArrayList<BoaVistaServiceResponseItem>();
		for (BoaVistaServiceResponseItem item : items) {
			if (description.equals(item.getDescription())) {
				filteredItems.add(item);
			}
		}
		return filteredItems;
	}

	/**
	 * Upper-cases only the first character, using the default locale; for example "empresa"
	 * becomes "Empresa". An empty string throws StringIndexOutOfBoundsException, and null throws
	 * NullPointerException.
	 */
	public static String initCap(String string) {
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}
}
