/*
 * Turns an invoice header record into service-invoice XML by filling a template document loaded by
 * the base class GeradorXmlNfse. preencheDadosRPS writes the NOTA element in place. Each tag gets
 * a value from the service summary, the provider, the taker or the header, or is removed when this
 * layout has nothing for it. It then delegates to preencherServicos, which repeats a SERVICO
 * template once per service item. Helper methods choose the situation, the taxation city and its
 * location code, and check the database for material deductions. preencheDadosCancelamento fills
 * the much smaller cancellation template.
 */
package br.com.meldaria.modelcore.comercial.nfse.assessorPublico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.ItemServico;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.Numeros;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseAssessorPublico extends GeradorXmlNfse {
	/**
	 * Compared with the summary's ISS taxation code, and a match makes getSituacao return
	 * SEM_INCIDENCIA ahead of every other rule.
	 */
	private static int NAO_TRIBUTADO = 7;
	
	
	/**
	 * Compared with the company's REGIMEESPTRIBISS; it carries the same value as Situacao.MEI.
	 */
	private static String  MEI="4";

	/**
	 * The TIPODEDISS value in TGFDIN that temDeducaoMateriais looks for.
	 */
	private static String TIPO_DEDUCAO_MATERIAIS = "M";
	
	public GeradorXmlNfseAssessorPublico(DynamicVO cabVO) {
		super(cabVO);
	}
	@Override
	protected Class getClassResourceLoarder() {
		return NFSeAssessorPublicoResourceLoarder.class;
	}
	
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc)
			throws Exception {
		ResumoServicos resumoServicos = getResumoDeServicos();
		Pessoa prestador = getDadosPrestador();
		Pessoa tomador = getDadosTomador();
		Element rootElem = xmlDoc.getRootElement();
		Element notaElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//NOTA");
		// The RPS block is dropped entirely, since this layout identifies the note by LOTE and
		// SEQUENCIA instead.
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RPS");
		setElementText(notaElem, "LOTE", String.valueOf(this.getNumeroLote()));
		setElementText(notaElem, "SEQUENCIA", String.valueOf(getSequenciaRps()));
		// Date and time both come from the single DTNEG timestamp, split into dd/MM/yyyy and
		// HH:mm:ss.
		setElementText(notaElem, "DATAEMISSAO", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
		setElementText(notaElem, "HORAEMISSAO", getTimeFormat().format(cabVO.asTimestamp("DTNEG")));
		// The taxation city drives LOCAL. When LOCAL is "F", the city's state, fiscal municipality
		// code and country name are written. For "D" or "P" those three tags are removed.
		DynamicVO cidadeVO = getCidadeLocal(resumoServicos);
		
		String local = getLocal(cidadeVO);
		setElementText(notaElem, "LOCAL", local);
		if (Local.FORA.equals(local)) {
			setElementText(notaElem, "UFFORA", cidadeVO.asString("UnidadeFederativa.UF"));
			setElementText(notaElem, "MUNICIPIOFORA", cidadeVO.asString("UnidadeFederativa.CODMUNFIS"));
			setElementText(notaElem, "PAISFORA", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
		}else{
			XMLUtils.removeChildIgnoringNameSpace(notaElem, "UFFORA");
			XMLUtils.removeChildIgnoringNameSpace(notaElem, "MUNICIPIOFORA");
			XMLUtils.removeChildIgnoringNameSpace(notaElem, "PAISFORA");
		}
		

		// Precedence is untaxed, then Simples, then MEI, then normal; see getSituacao.
		setElementText(notaElem, "SITUACAO", getSituacao(resumoServicos,prestador));
		
		setElementText(notaElem, "RETIDO", resumoServicos.isIssRetido() ? "S" : "N");
		setElementText(notaElem,"ATIVIDADE",resumoServicos.getCnae());
		
		setElementText(notaElem, "ALIQUOTAAPLICADA", getDecimalFormatAliquota().format(resumoServicos.getAliquotaISS()));
		// DEDUCAO is filled from the summary's total of retentions.
		setElementText(notaElem, "DEDUCAO", getDecimalFormatValor().format(resumoServicos.getValorTotalRetencoes()));
		setElementText(notaElem, "IMPOSTO", getDecimalFormatValor().format(resumoServicos.getValorISS()));
		setElementText(notaElem, "RETENCAO", getDecimalFormatValor().format(resumoServicos.getValorISSRetido()));
		setElementText(notaElem, "OBSERVACAO", getObservacaoCabecalhoNota());
		
		setElementText(notaElem, "CPFCNPJ", prestador.getCpfCnpj());
		setElementSeNuloRemove(notaElem, "RGIE", prestador.getInscricaoEstadual());
		setElementText(notaElem, "NOMERAZAO", prestador.getRazaoSocial());
		setElementText(notaElem, "NOMEFANTASIA", prestador.getNomeFantasia());
		setElementText(notaElem, "MUNICIPIO",tomador.getEndereco().getCodigoMunicipio());
		setElementText(notaElem, "BAIRRO",tomador.getEndereco().getBairro());
		setElementText(notaElem, "CEP", tomador.getEndereco().getCep());
		setElementText(notaElem, "PREFIXO", tomador.getEndereco().getTipoLogradouro());
		setElementText(notaElem, "LOGRADOURO", tomador.getEndereco().getLogradouro());
		setElementText(notaElem, "COMPLEMENTO", tomador.getEndereco().getLogradouro());
		setElementText(notaElem, "NUMERO", tomador.getEndereco().getNumero());
		setElementText(notaElem, "EMAIL", tomador.getEmail());
		// "S" only when provider and taker addresses carry equal country codes.
		String dentroPais = prestador.getEndereco().getCodigoPais().equals(tomador.getEndereco().getCodigoPais()) ? "S"
				: "N";
		setElementText(notaElem, "DENTROPAIS", dentroPais);
		// Runs its own query on TGFDIN, separate from the jdbc passed in.
		setElementText(notaElem, "DEDMATERIAIS", temDeducaoMateriais() ? "S" : "N");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "DADAVENCIMENTO");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "CONTRAAPRESENTACAO");
		
		setElementText(notaElem, "PIS", getDecimalFormatValor().format(resumoServicos.getBasePIS()));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETPIS");
		setElementText(notaElem, "COFINS", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETCOFINS");
		setElementText(notaElem, "INSS", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETINSS");
		setElementText(notaElem, "IR", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETIR");
		setElementText(notaElem, "CSLL", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETCSLL");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "ICMS");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETICMS");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "IPI");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETIPI");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "IOF");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETIOF");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "CIDE");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETCIDE");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "OUTROSTRIBUTOS");
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETOUTROSTRIBUTOS");
		
		// OUTRASRETENCOES is written as a formatted zero on every note.
		setElementText(notaElem, "OUTRASRETENCOES",getDecimalFormatValor().format(0.0));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "RETOUTRASRETENCOES");
		
		setElementText(notaElem, "OBRA", cabVO.asString("CODOBRA"));
		XMLUtils.removeChildIgnoringNameSpace(notaElem, "MATERIAIS");
		// Services are filled last, and preencherServicos opens and closes its own session.
		preencherServicos(notaElem, resumoServicos);
	}

	/**
	 * The first SERVICO under SERVICOS serves as a template. It is detached, and
	 * removeChildIgnoringNameSpace is then called for SERVICO before any clones are appended. With
	 * no items, SERVICOS ends up with no SERVICO children.
	 */
	private void preencherServicos(Element notaElem, ResumoServicos resumoServicos) throws Exception{
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		try {
			Element servicosElem = XMLUtils.SimpleXPath.selectSingleNode(notaElem, "SERVICOS");
			Element modeloServicoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(servicosElem, "SERVICO").detach();
			XMLUtils.removeChildIgnoringNameSpace(servicosElem, "SERVICO");
			Collection<ItemServico> itens = getItensServico(cabVO.asBigDecimal("NUNOTA"), jdbc, resumoServicos);
			for (ItemServico itemServico : itens) {
				// Each item gets a fresh clone, so the detached template stays unchanged for the
				// next iteration.
				Element curServicoElem = (Element) modeloServicoElem.clone();
				setElementText(curServicoElem, "DESCRICAO", itemServico.getDescricao());
				setElementText(curServicoElem, "VALORUNIT", itemServico.getValorUnitario());
				setElementText(curServicoElem, "QUANTIDADE", itemServico.getQuantidade());
				setElementText(curServicoElem, "DESCONTO", itemServico.getValorDesconto());
				XMLUtils.removeChildIgnoringNameSpace(curServicoElem, "ALIQUOTATRIBUTOS");
				servicosElem.addContent(curServicoElem);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	/**
	 * Reads the distinct TIPODEDISS values for this NUNOTA and returns true at the first "M". An
	 * empty result gives false. The finally block closes the result set and session even after the
	 * early return.
	 */
	private boolean temDeducaoMateriais() throws Exception {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		ResultSet rsDeducaomateriais = null;
		try {
			NativeSql queDeducaoMateriais = new NativeSql(jdbc);
			queDeducaoMateriais.appendSql("SELECT DISTINCT(TIPODEDISS) AS TIPODEDISS FROM TGFDIN WHERE NUNOTA = :NUNOTA");
			queDeducaoMateriais.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rsDeducaomateriais = queDeducaoMateriais.executeQuery();

			while (rsDeducaomateriais.next()) {
				if (TIPO_DEDUCAO_MATERIAIS.equals(rsDeducaomateriais.getString("TIPODEDISS"))) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcUtils.closeResultSet(rsDeducaomateriais);
			JdbcWrapper.closeSession(jdbc);
			
		}
	}
	/**
	 * Codes written to SITUACAO. getSituacao never picks CANCELADA.
	 */
	interface Situacao {
		String NORMAL = "1";
		String SIMPLES_NACIONAL = "2";
		String CANCELADA = "3";
		String MEI = "4";
		String SEM_INCIDENCIA = "5";
	}
	/**
	 * Codes written to LOCAL by getLocal.
	 */
	interface Local {
		String DENTRO = "D";
		String FORA = "F";
		String FORA_DO_PAIS = "P";
	}
	/**
	 * The checks run in order, and the first match wins. For example, a Simples provider whose
	 * code equals NAO_TRIBUTADO gets "5", not "2".
	 */
	private String getSituacao(ResumoServicos resumoServicos,Pessoa prestador) {
		String situacao = null;
		if (resumoServicos.getCodTribIss() == NAO_TRIBUTADO) {
			situacao = Situacao.SEM_INCIDENCIA;
		} else if (prestador.getOptanteSimples()) {
			situacao = Situacao.SIMPLES_NACIONAL;
		} else if (MEI.equals(empresaFinanceiroVO.asString("REGIMEESPTRIBISS"))) {
			situacao = Situacao.MEI;
		}else{
			situacao = Situacao.NORMAL;
		}
		return situacao;
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		// Cancellation fills only three tags. The lot number comes from NULOTENFSE through
		// intValue, which drops any fraction, and the sequence is always Numeros.UM.
		setElementText(xmlDoc.getRootElement(), ".//INSCRICAO", empresaVO.asString("INSCMUN"));
		setElementText(xmlDoc.getRootElement(), ".//LOTE", String.valueOf(cabVO.asBigDecimal("NULOTENFSE").intValue()));
		setElementText(xmlDoc.getRootElement(), ".//SEQUENCIA", Numeros.UM.toStringValue());
	}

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

	@Override
	protected DateFormat getDateFormat() {
		// A new formatter is built on every call, because SimpleDateFormat keeps mutable state and
		// is not safe to share between threads.
		return new SimpleDateFormat("dd/MM/yyyy");
	}
	protected DateFormat getTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}

	/**
	 * The city is chosen by the summary's taxation-place value. INDETERMINADO falls back in order:
	 * the header's city when its CODMUNFIS is nonzero, else the taker's city if ISS is retained,
	 * else the company's city. A value matching none of the four cases leaves the result null.
	 */
	protected DynamicVO getCidadeLocal(ResumoServicos resumoServicos) {
		DynamicVO cidadeVO = null;
		if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.getLocalTributacao())) {
			if (cabVO.asInt("Cidade.CODMUNFIS") != 0) {
				cidadeVO = cabVO.asDymamicVO("Cidade");
			} else if (resumoServicos.isIssRetido()) {
				cidadeVO = tomadorVO.asDymamicVO("Cidade");
			} else {
				cidadeVO = empresaVO.asDymamicVO("Cidade");
			}
		} else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
			cidadeVO = empresaVO.asDymamicVO("Cidade");
		} else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
			cidadeVO = tomadorVO.asDymamicVO("Cidade");
		} else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.getLocalTributacao())) {
			cidadeVO = cabVO.asDymamicVO("Cidade");
		}
		return cidadeVO;
	}

	protected String getLocal(DynamicVO cidadeVO) {
		// Fiscal codes are compared in order. The same municipality gives "D". A different
		// municipality in the same country gives "F". Anything else gives "P".
		if (empresaVO.asInt("Cidade.CODMUNFIS") == cidadeVO.asInt("CODMUNFIS")) {
			return Local.DENTRO;
		} else if (cidadeVO.asInt("UnidadeFederativa.Pais.CODPAISFIS") == empresaVO
				.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")) {
			return Local.FORA;
		} else {
			return Local.FORA_DO_PAIS;
		}
	}
}
