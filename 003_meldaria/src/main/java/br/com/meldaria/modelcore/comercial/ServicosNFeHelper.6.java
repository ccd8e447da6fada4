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

public class ServicosNFeHelper {

	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
	
	public void selecaoNotasParaBuscaProcessamento() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		int nuLote = -1;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		// verificando se todas as notas est\u00e3o para o mesmo nu.lote
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o encontrada na base!");
				continue;
			}
			
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " N\u00e3o est\u00e1 configurada para ser NFe.");
				continue;
			}
			
			// Substring test, not equality: a status is skipped when it occurs inside "D-A", so
			// "D" or "A" match, and so would "-" or "D-".
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "D-A".indexOf(cabVO.asString("STATUSNFE")) > -1) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " APROVADA ou DENEGADA.");
				continue;
			}
			
			DynamicVO loteVO = null;
			if (cabVO.asInt("NULOTENFE") == 0) { // n\u00e3o tem lote gerado
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem N\u00famero do Lote");
				continue;
			}
			
			try {
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}
			
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "E".equals(cabVO.asString("STATUSNFE")) && loteVO.asString("NUMRECEB") != null && !"".equals(loteVO.asString("NUMRECEB"))) {
				
				// The first note that qualifies fixes the lot. Later qualifying notes from another
				// lot are dropped without any warning.
				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}
				if (nuLote == cabVO.asInt("NULOTENFE")) {
					lisNotasMesmoLote.add(nuNota);
				}
				continue;
			}
			
			relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote");
		}
		
		// Replaces the selection with the notes kept from that one lot. The result may be empty,
		// and it is what the later steps process.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
		
	}
		
			
	/**
	 * Same filter as selecaoNotasParaBuscaProcessamento, but without the NFe-configuration check
	 * and the approved/denied status check.
	 */
	public void selecaoNotasParaPendenteRetorno() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		int nuLote = -1;
		Collection<BigDecimal> lisNotasMesmoLote = new ArrayList<BigDecimal>();
		// verificando se todas as notas est\u00e3o para o mesmo nu.lote
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o encontrada na base!");
				continue;
			}
			
			DynamicVO loteVO = null;
			if (cabVO.asInt("NULOTENFE") == 0) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem N\u00famero do Lote.");
				continue;
			}
			
			try {
				loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", new Object[] { cabVO.asBigDecimal("NULOTENFE") });
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem lote cadastrado!");
				continue;
			}
			
			if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null && "E".equals(cabVO.asString("STATUSNFE")) && loteVO.asString("NUMRECEB") != null && !"".equals(loteVO.asString("NUMRECEB"))) {
				
				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}
				if (nuLote == cabVO.asInt("NULOTENFE")) {
					lisNotasMesmoLote.add(nuNota);
				}
				continue;
			}
			relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote");
		}
		
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasMesmoLote);
	}

	/**
	 * Splits note numbers per CODEMP into lots of at most MAXNOTASLOTENFE. For example, with a
	 * limit of 2 and notes 10, 11 and 12 of one company, the result is [[10, 11], [12]]. Order
	 * within a company follows cabsVO; the order of companies in the HashMap is not defined.
	 */
	public static Map<BigDecimal, List<Collection<BigDecimal>>> agrupaNotasPorEmpresa(Collection<DynamicVO> cabsVO){
		int maxNotasLoteNfe;
		BigDecimal codEmp;
		Map<BigDecimal, List<Collection<BigDecimal>>> pacotesLotesPorEmpresa = new HashMap<BigDecimal, List<Collection<BigDecimal>>>();

		Collection<BigDecimal> lote;
		for (DynamicVO cabVO : cabsVO) {
			maxNotasLoteNfe = cabVO.asInt("Empresa.EmpresaFinanceiro.MAXNOTASLOTENFE");
			codEmp = cabVO.asBigDecimal("CODEMP");

			/*
			 * Agrupa os lotes de notas por Empresa
			 */
			List<Collection<BigDecimal>> pacoteLotes = pacotesLotesPorEmpresa.get(codEmp);

			if (pacoteLotes == null) {
				pacoteLotes = new ArrayList<Collection<BigDecimal>>();
				pacotesLotesPorEmpresa.put(codEmp, pacoteLotes);
			}

			// Guarantees a last lot to append to, so get(size() - 1) below never sees an empty
			// list.
			if (pacoteLotes.isEmpty()) {
				pacoteLotes.add(new ArrayList<BigDecimal>());
			}

			lote = pacoteLotes.get(pacoteLotes.size() - 1);

			if (maxNotasLoteNfe != 0) { // 0 significa que n\u00e3o tem limite de notas
				// enviadas por cada lote
				if (lote.size() >= maxNotasLoteNfe) {
					lote = new ArrayList<BigDecimal>();
					lote.add(cabVO.asBigDecimal("NUNOTA"));
					pacoteLotes.add(lote);
					continue;
				}
			}
			lote.add(cabVO.asBigDecimal("NUNOTA"));
		}
		return pacotesLotesPorEmpresa;
	}

	/**
	 * Returns "" for null and turns every "_CRLF_" marker into a line break.
	 */
	private String analisaErros(String message) {
		StringBuffer bufErros = new StringBuffer();

		if (message != null) {
			bufErros.append(message);
			StringUtils.replaceString("_CRLF_", "\n", bufErros, true);
		}
		return bufErros.toString();
	}

	/**
	 * Restores header fields from snapshots taken by armazenarValoresNotaSefaz. All updates run in
	 * one transaction: any exception rolls back every note and is rethrown. Notes that no longer
	 * exist are skipped silently.
	 */
	private void armazenarValoresNotaContigencia(Map<BigDecimal, Object> mapNotasSefaz) throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;

		try {
			hnd = JapeSession.open();

			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

				DynamicVO cabVOSefaz = (DynamicVO) mapNotasSefaz.get(nuNota);
				if (cabVOSefaz != null) {
					cabVO.setProperty("NUMNOTA", cabVOSefaz.getProperty("NUMNOTA"));
					cabVO.setProperty("DANFE", cabVOSefaz.getProperty("DANFE"));
					cabVO.setProperty("NUMALEATORIO", cabVOSefaz.getProperty("NUMALEATORIO"));
					cabVO.setProperty("NULOTENFE", cabVOSefaz.getProperty("NULOTENFE"));
					cabVO.setProperty("CHAVENFE", cabVOSefaz.getProperty("CHAVENFE"));
					cabVO.setProperty("NUMPROTOC", cabVOSefaz.getProperty("NUMPROTOC"));
					cabVO.setProperty("STATUSNFE", cabVOSefaz.getProperty("STATUSNFE"));
					cabVO.setProperty("DHPROTOC", cabVOSefaz.getProperty("DHPROTOC"));
					// TPEMISNFE is cleared in both branches, even when a snapshot exists.
					cabVO.setProperty("TPEMISNFE", null);
					cabVO.setProperty("SERIENOTA", cabVOSefaz.asString("SERIENOTA"));
				} else {
					// With no snapshot, the note is reset instead. NUMNOTA is zeroed only for
					// series 900 to 999; otherwise it is kept.
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					boolean ehSerieOrigSCAN = (serieNota >= 900) && (serieNota <= 999);

					cabVO.setProperty("NUMNOTA", ehSerieOrigSCAN ? BigDecimalUtil.valueOf(0L) : cabVO.asBigDecimal("NUMNOTA"));
					cabVO.setProperty("SERIENOTA", ComercialNFEUtils.getSerieSefaz(cabVO.asString("SERIENOTA")));
					cabVO.setProperty("DANFE", null);
					cabVO.setProperty("NUMALEATORIO", null);
					cabVO.setProperty("NULOTENFE", null);
					cabVO.setProperty("CHAVENFE", null);
					cabVO.setProperty("NUMPROTOC", null);
					cabVO.setProperty("DHPROTOC", null);
					cabVO.setProperty("STATUSNFE", null);
					cabVO.setProperty("TPEMISNFE", null);
				}

				cabNotaEntity.setValueObject((EntityVO) cabVO);
			}
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// Runs on success and on failure, so the session is always closed and its context
			// transaction cleared.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Before clearing the NFe fields, puts a clone of each header into mapNotasSefaz, keyed by
	 * NUNOTA. This is what armazenarValoresNotaContigencia later restores. After a rollback the
	 * map still holds the clones added before the failure.
	 */
	private void armazenarValoresNotaSefaz(Map<BigDecimal, Object> mapNotasSefaz) throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;

		try {
			hnd = JapeSession.open();

			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				DynamicVO cabVOold = cabVO.buildClone();
				mapNotasSefaz.put(nuNota, cabVOold);

				// NUMNOTA is set to zero rather than null, unlike the other cleared fields.
				cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
				cabVO.setProperty("DANFE", null);
				cabVO.setProperty("NUMALEATORIO", null);
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("TPEMISNFE", null);
				cabVO.setProperty("CHAVENFE", null);
				cabVO.setProperty("NUMPROTOC", null);
				cabVO.setProperty("DHPROTOC", null);
				cabVO.setProperty("STATUSNFE", null);

				cabNotaEntity.setValueObject((EntityVO) cabVO);
			}
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks every item of the note as not updating stock, then deletes the note's Financeiro rows.
	 * It opens no transaction of its own.
	 */
	private void atualizaEstoqueItens(BigDecimal nuNota) throws Exception {
		// Atualiza estoque
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		PersistentLocalEntity entity;
		DynamicVO itemVO;

		for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
			entity = (PersistentLocalEntity) iterator.next();
			itemVO = (DynamicVO) entity.getValueObject();
			itemVO.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
			entity.setValueObject((EntityVO) itemVO);
		}

		// Remove Financeiro
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
	}

	/**
	 * Maps CHAVENFE to NUNOTA. Notes sharing a key, including a null key, overwrite each other, so
	 * the last one wins. A missing note throws here instead of being skipped.
	 */
	private Map<String, BigDecimal> buidMapChaveNFE() throws Exception {
		Map<String, BigDecimal> mapChavesNfe = new HashMap<String, BigDecimal>();
		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			mapChavesNfe.put(cabVO.asString("CHAVENFE"), nuNota);
		}
		return mapChavesNfe;
	}

	/**
	 * Always creates the XML attachment; the DANFE PDF is added only when asked for and a print
	 * exists. Returns the NUANEXO values of the created AnexoMensagem rows.
	 */
	private Collection<BigDecimal> buildAnexosEmailNota(DynamicVO cabVO, String tipAnexo, boolean enviarDanfe) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.NURFE");
		DynamicVO arquivoNFeVO = cabVO.asDymamicVO("ArquivoNFe");
		String nomeXMLNFe = arquivoNFeVO.asString("CHAVENFE") + "-nfe";
		// The CLOB text is encoded as UTF-8 before it is zipped or stored.
		byte[] conteudoXMLNFe = new String(arquivoNFeVO.asClob("XMLENVCLI")).getBytes("UTF-8");

		DynamicVO anexoXMLNFeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoXMLNFeVO.setProperty("TIPO", "application/octet-stream");

		// "Z" in any case zips the XML under the .xml name and names the attachment .zip.
		if ("Z".equalsIgnoreCase(tipAnexo)) {
			conteudoXMLNFe = ZipUtils.zip(nomeXMLNFe + ".xml", conteudoXMLNFe);
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".zip");
		} else {
			anexoXMLNFeVO.setProperty("NOMEARQUIVO", nomeXMLNFe + ".xml");
		}

		anexoXMLNFeVO.setProperty("ANEXO", conteudoXMLNFe);
		PersistentLocalEntity anexoXMLNFeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoXMLNFeVO);
		// Re-read after createEntity so that NUANEXO holds the key assigned on creation.
		anexoXMLNFeVO = (DynamicVO) anexoXMLNFeEntity.getValueObject();
		anexos.add(anexoXMLNFeVO.asBigDecimal("NUANEXO"));

		if (enviarDanfe) {
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(nuNota);
			if (impressoesList != null && !impressoesList.isEmpty()) {
				// Only the first print is used.
				DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
				byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
				if (bytes != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					// CONTEUDO must hold a serialized JasperPrint; anything else fails at
					// readObject or at the cast.
					ObjectInputStream ois = new ObjectInputStream(bais);
					JasperPrint jasperPrint = (JasperPrint) ois.readObject();
					ois.close();
					bais.close();

					// Danfe
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

					DynamicVO anexoDanfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", arquivoNFeVO.asString("CHAVENFE") + ".pdf");

					PersistentLocalEntity anexoDanfeEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
			}
		}

		return anexos;
	}

	private Map<String, String> buildParamSanNfe() throws Exception {
		// The UF from the lot's service setting wins when it is non-empty; otherwise the UF of the
		// company's city is used.
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

		Map<String, String> param = new HashMap<String, String>();
		// UF
		param.put("uf", StringUtils.getEmptyAsNull(informacoesLoteNfe.getStrUFServico()) == null ? empVO.asString("Cidade.UnidadeFederativa.UF") : informacoesLoteNfe.getStrUFServico());
		// CNPJ
		param.put("cnpj", empVO.asString("CGC"));
		// TIPO AMBIENTE NFE
		param.put("tipoAmbiente", empVO.asString("EmpresaFinanceiro.NFE"));

		return param;
	}

}
