package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Serviços auxiliares de NF-e: seleção de notas por lote, armazenamento e
 * restauração dos dados da nota na contingência e montagem dos anexos de
 * e-mail e dos parâmetros dos serviços.
 */
public class ServicosNFeHelper
{

	private InformacoesLoteNfe informacoesLoteNfe;

	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	@SuppressWarnings("unchecked")
	public void selecaoNotasParaBuscaProcessamento()
			throws Exception
	{

		// With nothing selected the method returns and leaves the selection as it was.
		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		int nuLote = -1;
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;
		DynamicVO loteVO = null;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while(iterator.hasNext())
		{
			nuNota = (BigDecimal)iterator.next();
			cabVO = null;

			try
			{
				cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]
				{ nuNota });
			}
			catch(FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não encontrada na base!");
				continue;
			}

			// Ignora a nota que não está configurada para ser NFe
			if(!ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))
			{

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			// Ignora a nota já aprovada ou denegada
			if(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null
					&& "D-A".indexOf(cabVO.asString("STATUSNFE")) > -1)
			{

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " APROVADA ou DENEGADA.");
				continue;
			}

			loteVO = null;

			if(cabVO.asInt("NULOTENFE") == 0)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote");
				continue;
			}

			try
			{
				loteVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[]
				{ cabVO.asBigDecimal("NULOTENFE") });
			}
			catch(FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}

			// Only a note with status E whose lot has a non-empty receipt number goes on.
			if(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null
					|| !"E".equals(cabVO.asString("STATUSNFE"))
					|| loteVO.asString("NUMRECEB") == null
					|| "".equals(loteVO.asString("NUMRECEB")))
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
				continue;
			}

			// The first note that passes every check fixes the lot. Later valid notes from another
			// lot are dropped without a warning. For example, notes 10 (lot 5), 11 (lot 7) and 12
			// (lot 5) leave only 10 and 12 selected.
			if(nuLote == -1)
			  nuLote = cabVO.asInt("NULOTENFE");

			if(nuLote == cabVO.asInt("NULOTENFE"))
		    	lisNotasMesmoLote.add(nuNota);
		}

	    // This replaces the selection, so it ends up empty when no note passes. Callers then work
	    // only on notes of that single lot.
	    informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);

	}

	/**
	 * Same selection as selecaoNotasParaBuscaProcessamento, except it does not check the NFe
	 * configuration or skip approved or denied notes.
	 */
	@SuppressWarnings("unchecked")
	public void selecaoNotasParaPendenteRetorno() throws Exception
	{
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		int nuLote = -1;
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;
		DynamicVO loteVO = null;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while (iterator.hasNext())
		{
			nuNota = (BigDecimal) iterator.next();
			cabVO = null;

			try
			{
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			}
			catch (FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não encontrada na base!");
				continue;
			}

			loteVO = null;

			if (cabVO.asInt("NULOTENFE") == 0)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
				continue;
			}

			try
			{
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica",
						new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			}
			catch (FinderException e)
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}

			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null
					|| !"E".equals(cabVO.asString("STATUSNFE")) || loteVO.asString("NUMRECEB") == null
					|| "".equals(loteVO.asString("NUMRECEB")))
			{
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
				continue;
			}

			if (nuLote == -1)
			{
				nuLote = cabVO.asInt("NULOTENFE");
			}

			if (nuLote == cabVO.asInt("NULOTENFE"))
			{
				lisNotasMesmoLote.add(nuNota);
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
	}


	/**
	 * Groups the notes' NUNOTA by CODEMP into lots of at most MAXNOTASLOTENFE notes each, filling
	 * the last open lot first.
	 */
	public static Map<BigDecimal, List<Collection<BigDecimal>>> agrupaNotasPorEmpresa(Collection<DynamicVO> cabsVO)
	{
		Map<BigDecimal, List<Collection<BigDecimal>>> pacotesLotesPorEmpresa = new HashMap<BigDecimal, List<Collection<BigDecimal>>>();
		for (DynamicVO cabVO : cabsVO)
		{
			// The limit is read from each note's own company, so notes of one company are expected
			// to share it.
			int maxNotasLoteNfe = cabVO.asInt("Empresa.EmpresaFinanceiro.MAXNOTASLOTENFE");
			BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
			List<Collection<BigDecimal>> pacoteLotes = pacotesLotesPorEmpresa.get(codEmp);
			Collection<BigDecimal> lote;
			if (pacoteLotes == null)
			{
				pacoteLotes = new ArrayList<Collection<BigDecimal>>();
				pacotesLotesPorEmpresa.put(codEmp, pacoteLotes);
			}
			// The list is empty only right after it is created, so every company starts with one
			// open lot.
			if (pacoteLotes.isEmpty())
			{
				pacoteLotes.add(new ArrayList<BigDecimal>());
			}

			lote = pacoteLotes.get(pacoteLotes.size() - 1);
			// A limit of 0 means the lot never fills. For example, a limit of 2 and five notes of
			// one company give [[a,b],[c,d],[e]], in input order.
			if (maxNotasLoteNfe != 0 && lote.size() >= maxNotasLoteNfe)
			{
				lote = new ArrayList<BigDecimal>();
				lote.add(cabVO.asBigDecimal("NUNOTA"));
				pacoteLotes.add(lote);
			}
			else
			{
				lote.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		return pacotesLotesPorEmpresa;
	}

	/**
	 * Turns each _CRLF_ marker into a line break. A null message gives an empty string.
	 */
	private String analisaErros(String message)
	{
		StringBuffer bufErros = new StringBuffer();

		if(message != null)
		{
			bufErros.append(message);
			StringUtils.replaceString("_CRLF_", "\n", bufErros, true);
		}

		return bufErros.toString();
	}

	/**
	 * <p>
	 * Restaura os dados da nota guardados antes da Contigência ou, sem eles,
	 * limpa os dados da NFe da nota
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	private void armazenarValoresNotaContigencia(Map<BigDecimal, Object> mapNotasSefaz)
			throws Exception
	{
		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		DynamicVO cabVO = null;
		DynamicVO cabVOSefaz = null;
		Iterator<?> ite = null;
		EntityFacade dwfEntityFacade = null;
		BigDecimal nuNota = null;
		PersistentLocalEntity cabNotaEntity = null;
		EntityVO notaVO = null;
		boolean ehSerieOrigSCAN;
		int serieNota;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// All selected notes are updated in one transaction. Any exception rolls back every
			// note and is rethrown.
			tx = hnd.beginTransaction();

			ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

			while(ite.hasNext())
			{
				nuNota = (BigDecimal)ite.next();

				cabNotaEntity = null;

				try
				{
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]
					{ nuNota });
				}
				catch(FinderException fe)
				{
					continue;
				}

				cabVO = (DynamicVO)cabNotaEntity.getValueObject();

				cabVOSefaz = (DynamicVO)mapNotasSefaz.get(nuNota);

				if(cabVOSefaz != null)
				{
					cabVO.setProperty("NUMNOTA", cabVOSefaz.getProperty("NUMNOTA"));
					cabVO.setProperty("DANFE", cabVOSefaz.getProperty("DANFE"));
					cabVO.setProperty("NUMALEATORIO", cabVOSefaz.getProperty("NUMALEATORIO"));
					cabVO.setProperty("NULOTENFE", cabVOSefaz.getProperty("NULOTENFE"));
					cabVO.setProperty("CHAVENFE", cabVOSefaz.getProperty("CHAVENFE"));
					cabVO.setProperty("NUMPROTOC", cabVOSefaz.getProperty("NUMPROTOC"));
					cabVO.setProperty("STATUSNFE", cabVOSefaz.getProperty("STATUSNFE"));
					cabVO.setProperty("DHPROTOC", cabVOSefaz.getProperty("DHPROTOC"));
					// TPEMISNFE is cleared in both branches, so a restored note never keeps the
					// emission type it had in contingency.
					cabVO.setProperty("TPEMISNFE", null);
					cabVO.setProperty("SERIENOTA", cabVOSefaz.asString("SERIENOTA"));
				}
				else
				{
					serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					// For series 900 to 999 the note number is reset to 0. Any other series keeps
					// its number. Both cases then take the series from getSerieSefaz.
					ehSerieOrigSCAN = (serieNota >= 900 && serieNota <= 999);

					cabVO.setProperty("NUMNOTA",
							ehSerieOrigSCAN ? BigDecimalUtil.valueOf(0L) : cabVO.asBigDecimal("NUMNOTA"));
					cabVO.setProperty("SERIENOTA",
							ComercialNFEUtils.getSerieSefaz(cabVO.asString("SERIENOTA")));
					cabVO.setProperty("DANFE", null);
					cabVO.setProperty("NUMALEATORIO", null);
					cabVO.setProperty("NULOTENFE", null);
					cabVO.setProperty("CHAVENFE", null);
					cabVO.setProperty("NUMPROTOC", null);
					cabVO.setProperty("DHPROTOC", null);
					cabVO.setProperty("STATUSNFE", null);
					cabVO.setProperty("TPEMISNFE", null);
				}

				notaVO = (EntityVO)cabVO;
				cabNotaEntity.setValueObject(notaVO);

			}

			tx.commit();
		}
		catch(Exception e)
		{
			if(tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			// The context transaction is cleaned before the session is closed, on both success and
			// failure.
			JapeSession.getCurrentSession().cleanContextTransaction();

			JapeSession.close(hnd);
		}
	}

	/**
	 * <p>
	 * Guarda uma cópia dos dados da nota para a Contigência e apaga o
	 * número da nota e os dados da NFe
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	private void armazenarValoresNotaSefaz(Map<BigDecimal, Object> mapNotasSefaz)
			throws Exception
	{
		if(informacoesLoteNfe.getLisNotasSelecionadas().isEmpty())
		{
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		DynamicVO cabVO = null;
		DynamicVO cabVOold = null;
		Iterator<?> ite = null;
		EntityFacade dwfEntityFacade = null;
		BigDecimal nuNota = null;
		PersistentLocalEntity cabNotaEntity = null;
		EntityVO notaVO = null;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// One transaction covers every note. An exception rolls all of them back, while the
			// map may already hold clones of the notes read so far.
			tx = hnd.beginTransaction();

			ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

			while(ite.hasNext())
			{
				nuNota = (BigDecimal)ite.next();

				cabNotaEntity = null;

				try
				{
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]
					{ nuNota });
				}
				catch(FinderException fe)
				{
					// A note that is not found gets no map entry, so the restore step clears it
					// instead of restoring it.
					continue;
				}

				cabVO = (DynamicVO)cabNotaEntity.getValueObject();

				// The clone must be taken before the fields below are cleared, because cabVO is
				// changed in place. The map then holds the pre-contingency values that
				// armazenarValoresNotaContigencia copies back.
				cabVOold = cabVO.buildClone();

				mapNotasSefaz.put(nuNota, cabVOold);

				cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
				cabVO.setProperty("DANFE", null);
				cabVO.setProperty("NUMALEATORIO", null);
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("TPEMISNFE", null);
				cabVO.setProperty("CHAVENFE", null);
				cabVO.setProperty("NUMPROTOC", null);
				cabVO.setProperty("DHPROTOC", null);
				cabVO.setProperty("STATUSNFE", null);

				notaVO = (EntityVO)cabVO;
				cabNotaEntity.setValueObject(notaVO);

			}
			tx.commit();
		}
		catch(Exception e)
		{
			if(tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	private void atualizaEstoqueItens(BigDecimal nuNota)
			throws Exception
	{
		PersistentLocalEntity entity = null;
		Collection<?> itens = null;
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]
		{ nuNota });
		itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		DynamicVO itemVO = null;

		for(Object item : itens)
		{
			entity = (PersistentLocalEntity)item;
			itemVO = (DynamicVO)entity.getValueObject();

			itemVO.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
			entity.setValueObject((EntityVO)itemVO);
		}

		// Remove o financeiro da nota
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]
		{ nuNota }));
	}

	/**
	 * Preenche um mapa com a chave da nota fiscal eletronica associada a
	 * cada nota selecionada
	 */
	@SuppressWarnings("unchecked")
	private Map<String, BigDecimal> buidMapChaveNFE()
			throws Exception
	{
		Map<String, BigDecimal> mapChavesNfe = new HashMap<String, BigDecimal>();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		BigDecimal nuNota = null;
		DynamicVO cabVO = null;

		while(iterator.hasNext())
		{
			nuNota = (BigDecimal)iterator.next();
			cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]
			{ nuNota });

			// The map is keyed by CHAVENFE, so notes sharing a key, including several with none,
			// keep only the last note. A note that is not found throws here instead of being
			// skipped.
			mapChavesNfe.put(cabVO.asString("CHAVENFE"), nuNota);
		}
		return mapChavesNfe;
	}

	/**
	 * @param cabVO
	 * 		VO da nota
	 * @param tipAnexo
	 * 			configuração da empresa para os anexos do e-mail
	 * @param enviarDanfe
	 * 			indica se o DANFe em PDF também é anexado
	 * @return Lista com os códigos dos anexos da nota
	 */
	@SuppressWarnings("unchecked")
	private Collection<BigDecimal> buildAnexosEmailNota(DynamicVO cabVO, String tipAnexo, boolean enviarDanfe)
			throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO anexoXMLNFeVO = null;
		PersistentLocalEntity anexoXMLNFeEntity = null;
		DynamicVO anexoDanfeVO = null;
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.NURFE");
		DynamicVO arquivoNFeVO = cabVO.asDymamicVO("ArquivoNFe");
		String nomeXMLNFe = arquivoNFeVO.asString("CHAVENFE") + "-nfe";
		// The XML sent to the customer is attached as UTF-8 bytes.
		byte[] conteudoXMLNFe = new String(arquivoNFeVO.asClob("XMLENVCLI")).getBytes("UTF-8");

		// Gera o XML da NFe
		anexoXMLNFeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoXMLNFeVO.setProperty("TIPO", "application/octet-stream");

		// With "Z" in either case the XML is zipped as <chave>-nfe.xml and attached as .zip. Any
		// other value attaches the plain .xml.
		if("Z".equalsIgnoreCase(tipAnexo))
		{
			conteudoXMLNFe = ZipUtils.zip(nomeXMLNFe + ".xml", conteudoXMLNFe);
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".zip");
		}
		else
		{
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".xml");
		}
		anexoXMLNFeVO.setProperty("ANEXO", conteudoXMLNFe);

		anexoXMLNFeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO)anexoXMLNFeVO);
		// NUANEXO is read back from the created entity, because it is only known after creation.
		anexoXMLNFeVO = (DynamicVO)anexoXMLNFeEntity.getValueObject();

		// The XML attachment is always created. The DANFe is added only when requested and the
		// first print has content.
		anexos.add(anexoXMLNFeVO.asBigDecimal("NUANEXO"));

		// Gera o DANFe
		if(enviarDanfe)
		{
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(nuNota);
			if((impressoesList != null) && !impressoesList.isEmpty())
			{
				// Only the first print of the note is used.
				DynamicVO impressaoVO = impressoesList.iterator().next();
				byte[] bytes = (byte[])impressaoVO.getProperty("CONTEUDO");
				if(bytes != null) // Possui o conteúdo do relatório
				{

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);

					// CONTEUDO holds a serialized JasperPrint, which is exported to PDF below.
					JasperPrint jasperPrint = (JasperPrint)ois.readObject();
					ois.close();
					bais.close();

					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

					anexoDanfeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", arquivoNFeVO.asString("CHAVENFE") + ".pdf");

					PersistentLocalEntity anexoDanfeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO)anexoDanfeVO);
					anexoDanfeVO = (DynamicVO)anexoDanfeEntity.getValueObject();

					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
			}
		}

		return anexos;
	}

	/**
	 * Monta os parâmetros dos serviços de NFe com a UF, o CNPJ e o tipo de
	 * ambiente da empresa do lote
	 */
	private Map<String, String> buildParamSanNfe()
			throws Exception
	{
		DynamicVO empVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]
		{ BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		Map<String, String> param = new HashMap<String, String>();

		// A non-empty service UF overrides the UF of the company's city.
		param.put("uf", StringUtils.getEmptyAsNull(informacoesLoteNfe.getStrUFServico()) == null ? empVO.asString("Cidade.UnidadeFederativa.UF") : informacoesLoteNfe.getStrUFServico());
		param.put("cnpj", empVO.asString("CGC"));
		param.put("tipoAmbiente", empVO.asString("EmpresaFinanceiro.NFE"));

		return param;

	}

	private Map<String, String> buildParamSanNfeRecLote()
			throws Exception
	{
		Map<String, String> param = new HashMap<String, String>();
		param = buildParamSanNfe();

	    // tMed is added to the base service parameters.
	    param.put("tMed", informacoesLoteNfe.getTMed());

		return param;
	}

}
