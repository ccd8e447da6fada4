package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper
{
	public interface TipoEnvioNFe
	{
		String SEFAZ_CONTINGENCIA = "A";
		String PREFERIR_CONTINGENCIA = "B";
		String SOMENTE_CONTINGENCIA = "C";
	}

	private String estadosEnviaDPEC = null;

	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();

	private boolean sincronizarDpec(DocumentoEletronico nfe) throws Exception
	{
		boolean isSend = false;

		if (nfe.numeroUnico == null)
			return isSend;

		PersistentLocalEntity entity = null;

		try
		{
			entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nfe.numeroUnico});
			DynamicVO cabVO = (DynamicVO) entity.getValueObject();

			// Only notes with a DPEC registration time but no registration number yet are queried,
			// i.e. sent but not yet confirmed.
			if ((StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC"))) && (StringUtils.isEmpty(cabVO.getProperty("NUMREGDPEC"))))
			{
				// The reply is read from respostaServico below, so this call must run first and
				// leave its answer there.
				consultaDPEC(nfe.numeroUnico);
				Element retDPEC;
				if (this.respostaServico.getElement() != null)
				{
					retDPEC = this.respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
					if (retDPEC != null)
					{
						Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
						if (infDPECRegEl != null)
						{
							String strDhRecbtoNota = "";
							Timestamp dhRecbtoNota = null;

							Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
							if (dhRegDPECEl != null)
							{
								strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
								dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
							}
							Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
							String nRegDPEC = "";
							if (nRegDPECEl != null)
							{
								nRegDPEC = nRegDPECEl.getText();
							}

							// Success requires a non-empty registration number; the date may still
							// be null if dhRegDPEC was absent.
							if (StringUtils.isNotEmpty(nRegDPEC))
							{
								isSend = true;
								marcarComoEnviadoDpec(entity, nfe.numeroUnico, dhRecbtoNota, nRegDPEC);
							}
						}
					}
				}
			}
			// Every note that did not get a registration number, including notes that were never
			// pending, gets NUMREGDPEC cleared and DHREGDPEC reset to the current time.
			if (!isSend)
			{
				marcarComoEnviadoDpec(entity, nfe.numeroUnico, new Timestamp(new Date().getTime()), null);
			}
		}
		catch (FinderException e)
		{
		}
		return isSend;
	}

	private DadosDPEC consultaNotaDPECPorChave(BigDecimal numeroUnico) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		String chaveNFE = notaVO.asString("CHAVENFE");
		// Only the first company in the list supplies the environment and version, so all notes
		// here are assumed to share it.
		Empresa empresa = (Empresa) this.empresas.iterator().next();
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		Element consDpecEl = new Element("consDPEC");
		XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consDpecEl, "verAplic", this.versionId);
		XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
		XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);
		// The DPEC query is routed with uf "DPEC" and opcaoEnvio 4 instead of the partner's state.
		params.put("uf", "DPEC");
		params.put("opcaoEnvio", String.valueOf(4));
		addCustomParams(params, codModDoc, empresa.versaoNFe);

		NFeServiceReturn respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

		// Fields stay null when the reply lacks the matching tags; callers must check both.
		DadosDPEC dadosDPEC = new DadosDPEC();
		if (respostaServico.getElement() != null)
		{
			Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
			if (retDPEC != null)
			{
				Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
				if (infDPECRegEl != null)
				{
					Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
					String strDhRecbtoNota = "";
					if (dhRegDPECEl != null)
					{
						strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
						dadosDPEC.dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					}

					Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
					if (nRegDPECEl != null)
					{
						dadosDPEC.nRegDPEC = nRegDPECEl.getText();
					}
				}
			}
		}
		return dadosDPEC;
	}

	private void marcarComoEnviadoEpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, final String nRegDPEC)
			throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
			// Both a timestamp and a registration number are needed to mark the note as sent ("S")
			// and detach it from its batch; otherwise only the DPEC fields are reset.
			if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC)))
			{
				cabVO.setProperty("STATUSNFE", "S");
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("NUMREGDPEC", nRegDPEC);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}
			else
			{
				cabVO.setProperty("NUMREGDPEC", null);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}

			// The value object is changed outside the transaction; only writing it back to the
			// entity runs inside it.
			hnd.execWithTX(new JapeSession.TXBlock()
			{
				public void doWithTx() throws Exception
				{
					entity.setValueObject((EntityVO) cabVO);
				}
			});
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private void marcarComoEnviadoDpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, final String nRegDPEC)
			throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		try
		{
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			DynamicVO cabVO = (DynamicVO) entity.getValueObject();
			if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC)))
			{
				cabVO.setProperty("STATUSNFE", "S");
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("NUMREGDPEC", nRegDPEC);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}
			else
			{
				cabVO.setProperty("NUMREGDPEC", null);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}

			entity.setValueObject((EntityVO) cabVO);
			tx.commit();
		}
		catch (Exception e)
		{
			// The transaction is rolled back and the original exception is rethrown, so the caller
			// still sees the failure.
			if (tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private void addIndicadorProcessamento(Element infNfe, int codModDoc, int versao) throws Exception
	{
		// The indSinc tag is only added from version 502 on, with value 0, which asks for
		// asynchronous processing; older layouts must not carry it.
		if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, versao) >= 502)
		{
			XMLUtils.addContentElement(infNfe, "indSinc", "0");
		}
	}

	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName, new Object[]{codParc});
		DynamicVO ufVO = null;
		if (ehProspect)
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		else
		{
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}

		if (ufVO == null)
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!");
		if (ufVO.asString("UF") == null)
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!");

		String ufsNaoPossuiConsCad = StringUtils.getNullAsEmpty(
				(String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		// This is a substring test, so the parameter can list UFs in any separator format; an
		// unset parameter excludes no UF.
		if (ufsNaoPossuiConsCad.indexOf(ufVO.asString("UF")) > -1)
		{
			throw new EstadoSemConsultaSituacaoCadastralException("Para o estado de " + ufVO.asString("UF") +
					" o serviço de consulta de cadastro não está disponível.");
		}

		Element consCad = new Element("ConsCad");

		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
		Empresa empresa = new Empresa(empresaVO);

		// Parâmetro para mapeamento da versão da NF-e para cada UF
		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		// Definindo a versão padrão...
		String versao = "2.00";
		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null)
		{
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
			for (String entry : listVersionNfeConsCad)
			{
				// Entries use the form "UF=version", one per line, e.g. "SP=3.10" selects version
				// 3.10 for SP.
				String[] versionNfe = entry.split("=");
				if (versionNfe.length < 2)
				{
					System.out.println("Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido."
							+ "\nConteúdo do parâmetro: " + versaoNfeConsCad
							+ "\nO valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");

					// The first malformed entry stops the scan, so later entries are ignored and
					// the default version is kept.
					break;
				}
				if (versionNfe[0].equals(ufVO.asString("UF")))
				{
					versao = versionNfe[1];

					break;
				}
			}
		}
		XMLUtils.setAttibuteValue(consCad, "versao", versao);

		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", ufVO.asString("UF"));

		// IE is only sent when there is no CPF/CNPJ; a blank IE then aborts the query.
		if (parceiroVO.asString("CGC_CPF") == null)
		{
			if ((parceiroVO.asString("IDENTINSCESTAD") == null) || (parceiroVO.asString("IDENTINSCESTAD").isEmpty()))
			{
				throw new Exception("Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!");
			}
			XMLUtils.addContentElement(infCons, "IE", parceiroVO.asString("IDENTINSCESTAD"));
		}
		else if (parceiroVO.asString("CGC_CPF").length() < 14)
		{
			XMLUtils.addContentElement(infCons, "CPF", parceiroVO.asString("CGC_CPF"));
		}
		else
		{
			XMLUtils.addContentElement(infCons, "CNPJ", parceiroVO.asString("CGC_CPF"));
		}

		consCad.addContent(infCons);

		Map<String, String> params = new HashMap();
		params = buildParameters(empresa, ufVO);
		params.put("versao", versao);
		XMLUtils.setNamespaceRecursively(consCad, Constants.NAMESPACE);

		this.respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(consCad), params);

		Element xmlRetorno = this.respostaServico.getElement();
		return xmlRetorno;
	}

	public int consultaSituacaoCadastroSuframa(String cnpj, String inscSuf, String cnpjEmp) throws Exception
	{
		Map<String, String> param = new HashMap();
		param.put("cnpj", cnpjEmp);
		param.put("inscSuf", inscSuf);
		param.put("cnpjParc", cnpj);
		this.respostaServico = SanNFe.validatorVersion().consultaCadSuframa(null, param);
		Element retSit = this.respostaServico.getElement();
		// The attribute "valor" must be present and numeric, otherwise parseInt throws.
		return Integer.parseInt(XMLUtils.getAttributeAsString(retSit, "valor"));
	}

	private Map buildParameters(Empresa empresa, DynamicVO ufVO) throws Exception
	{
		Map<String, String> params = new HashMap();
		params.put("uf", ufVO.asString("UF"));
		params.put("cnpj", empresa.cgc);

		params.put("tipoAmbiente", empresa.ambiente);
		// Ordinary state queries use opcaoEnvio 1, unlike the DPEC query.
		params.put("opcaoEnvio", String.valueOf(1));
		return params;
	}

	private class DadosDPEC
	{
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}

	@Override
	protected void validarLicencaDeUso()
	{
		SASUtil.checarLicencaDeUso(new String[]{
				"30610",
				"30337",
				"20427",
				"20451"
		}, "O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected String getColumnNameTipoEmissao()
	{
		return "TPEMISNFE";
	}

	@Override
	protected String getInstanceNameArquivosXML()
	{
		return "ArquivoNFe";
	}

	@Override
	protected String getProtocoloTagName()
	{
		return "protNFe";
	}

	@Override
	protected String getRootTagName()
	{
		return "nfeProc";
	}

	@Override
	protected Namespace getNamespace()
	{
		return Constants.NAMESPACE;
	}

	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception
	{
		return NFeUtils.getVersaoTag(tag, codModDoc, empresa.versaoNFe);
	}

	public boolean ufUsaDpec(String uf)
	{

		// A substring match against the configured state list; the field must be filled before
		// this is called.
		if (this.estadosEnviaDPEC.indexOf(uf) > -1)
		{
			return true;
		}
		return false;
	}

	public static class EstadoSemConsultaSituacaoCadastralException extends Exception
	{
		public EstadoSemConsultaSituacaoCadastralException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Registra as notas pendentes de autorização que ainda não existem na entidade NotaPendenteAutorizacao.
	 */
	private void salvarNotasPendentesAutorizacao() throws Exception
	{
		Timestamp dtInclusao = TimeUtils.getNow();
		DynamicVO notaPendenteAutorizacaoVO = null;

		// Buscando pelo parâmetro compensar da central de notas
		Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
		Element notasCompensar = (notas != null) ? notas.getChild("notasCompensar") : null;
		boolean podeCompensar = JapeSession.getPropertyAsBoolean("central.notas.pode.compensar", false);

		ArrayList<BigDecimal> nuNotasCompensar = new ArrayList<>();
		if (notasCompensar != null)
		{
			Iterator ite = notasCompensar.getChildren("nota").iterator();
			while (ite.hasNext())
			{
				Element notaElement = (Element) ite.next();
				// A nota without a nuNota attribute adds zero to the list.
				nuNotasCompensar.add(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"));
			}
		}

		for (BigDecimal nuNota : this.listNotasPendentesAutorizacao)
		{
			// Notes that already have a pending record are left unchanged; only missing ones are
			// created.
			try
			{
				PersistentLocalEntity notaPendenteAutorizacaoEntity = this.dwfFacade.findEntityByPrimaryKey(
						"NotaPendenteAutorizacao", new Object[]{nuNota});
				notaPendenteAutorizacaoVO = (DynamicVO) notaPendenteAutorizacaoEntity.getValueObject();
			}
			catch (FinderException e)
			{
				notaPendenteAutorizacaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("NotaPendenteAutorizacao");
				notaPendenteAutorizacaoVO.setProperty("NUNOTA", nuNota);
				notaPendenteAutorizacaoVO.setProperty("DHINCLUSAO", dtInclusao);
				notaPendenteAutorizacaoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
				notaPendenteAutorizacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				// Compensa quando a nota foi marcada para compensar ou quando a central permite compensar
				notaPendenteAutorizacaoVO.setProperty("COMPENSAR", ((!nuNotasCompensar.contains(nuNota)) && (!podeCompensar)) ? "N" : "S");

				this.dwfFacade.createEntity("NotaPendenteAutorizacao", (EntityVO) notaPendenteAutorizacaoVO);
			}
		}
		// The list is only cleared after every note was handled; an exception leaves it intact for
		// a retry.
		this.listNotasPendentesAutorizacao.clear();
	}

	/**
	 * Recalcula o vencimento financeiro das notas de venda cujo tipo de negociação não usa o vencimento prefixado do pedido.
	 */
	private void recalcularVencimentoFinanceiro() throws Exception
	{
		for (Empresa empresa : this.empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico nfe : modeloDocumento.notas)
				{
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nfe.numeroUnico});
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
					// Only sales ("V") are recalculated, and only when the negotiation type does
					// not use the order's fixed due date.
					if (("V".equals(cabVO.asString("TIPMOV"))) && (!"S".equals(tpvVO.asString("VENCPREFIXPED"))))
					{
						// One CentralFinanceiro per session is reused across notes and calls; the
						// key includes the class name so it does not clash with other caches.
						String cacheKey = this.getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						CentralFinanceiro cf = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
						if (cf == null)
						{
							cf = new CentralFinanceiro();
							JapeSession.putProperty(cacheKey, cf);
						}

						// Each note reinitialises the shared instance before its due dates are
						// recalculated from now.
						cf.inicializaNota(cabVO, null);
						cf.recalcularVencimento(TimeUtils.getNow());
					}
				}
			}
		}
	}

	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception
	{
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}
}
