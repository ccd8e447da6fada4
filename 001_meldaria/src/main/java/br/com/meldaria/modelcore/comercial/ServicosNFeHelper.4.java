package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

/**
 * Batch NF-e operations over the note numbers in informacoesLoteNfe; notes that cannot be handled
 * are reported as warnings in relatorioServicosNfe instead of failing the batch.
 */
public class ServicosNFeHelper {
	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Every selected note is processed inside one transaction. Notes skipped with a warning do not
	 * abort the batch, but any exception rolls back all messages queued so far.
	 */
	public void enviarEmailXMLNota() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				enviarEmailXMLNota(nuNota);
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// The context transaction is cleaned before the session handle is closed. This runs on
			// both the commit and the rollback path.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Checks run in order: NF-e configured, approved with XML, company environment set, recipient
	 * e-mail present. The first failure adds a warning and queues nothing.
	 */
	public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		DynamicVO arquivoNFe = cabVO.asDymamicVO("ArquivoNFe");

		if (!ComercialUtils.ehNFE(cabVO)) {
			relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
			return;

		}

		if (!"A".equals(cabVO.asString("STATUSNFE")) || arquivoNFe.getProperty("XML") == null) {
			relatorioServicosNfe.addAviso(nuNota, "A nota ainda não foi aprovada.");
			return;

		}

		DynamicVO empresaFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));

		// An NFE value that is empty or "0" means no environment is set, so nothing is sent.
		if (StringUtils.isEmpty(empresaFinVO.asString("NFE")) || "0".equals(empresaFinVO.asString("NFE"))) {
			relatorioServicosNfe.addAviso(nuNota, "O ambiente NF-e da empresa \"" + cabVO.asBigDecimal("CODEMP") + "\" não está em Homologação/Produção.");
			return;
		}

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");

		String emailDest = null;
		// "2" sends to the company's own e-mail. Every other accepted value sends to the partner's
		// EMAILNFE.
		if ("2".equals(empresaFinVO.asString("NFE"))) {
			// Ambiente de Homologação
			emailDest = empresaVO.asString("EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicosNfe.addAviso(nuNota, "Amb.Homologação NFE: E-mail da empresa \"" + empresaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
				return;
			}
		} else {
			// Ambiente de Produção
			emailDest = parceiroVO.asString("EMAILNFE");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicosNfe.addAviso(nuNota, "Amb.Produção NFE: E-mail do parceiro \"" + cabVO.asBigDecimal("CODPARC") + "\" não foi definido.");
				return;
			}
		}

		// Attachments are built before the queue row exists. They are linked to it only after
		// CODFILA is generated.
		Collection<BigDecimal> anexos = buildAnexosEmailNota(cabVO, parceiroVO.asString("TIPANEXONFE"), "S".equals(parceiroVO.asString("EMAILDANFE")));

		StringBuffer assunto = new StringBuffer();
		String nroDoc = StringUtils.stringZero((cabVO.asBigDecimal("NUMNOTA")), 9);
		String serie = cabVO.asString("SERIENOTA");
		assunto.append("Envio da NF-e - N.Doc ");
		assunto.append(nroDoc);
		assunto.append(" - Série ");
		assunto.append(serie);

		StringBuffer msg = new StringBuffer();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		msg.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		msg.append("<b>Seguem dados da NF-e em anexo.</b><br/><br/>");
		msg.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
		msg.append("	<td>").append(nroDoc).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Série:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(serie)).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("CGC"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		msg.append("	<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
		msg.append("	<td>").append(dtFormat.format(cabVO.asTimestamp("DTNEG"))).append("</td>");
		msg.append("</tr>");

		msg.append("<tr>");
		msg.append("	<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		// The pattern always shows two decimals and groups thousands. For example, 0.5 prints as
		// 0.50.
		msg.append("	<td>").append("R$").append(StringUtils.formatNumeric("###,##0.00", cabVO.asBigDecimal("VLRNOTA"))).append("</td>");
		msg.append("</tr>");

		msg.append("</table><br/>");

		msg.append("A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br/>");
		msg.append("A visualização da NF-e pode ser feita através do programa \"SPED - Visualizador de Nota Fiscal Eletrônica\", disponível no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).<br/><br/>");
		msg.append("<b>Mensagem gerada automaticamente. Não responder.</b>");
		msg.append("</body></html>");

		DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		filaVO.setProperty("EMAIL", emailDest);
		filaVO.setProperty("CODCON", BigDecimal.ZERO);
		filaVO.setProperty("CODMSG", null);
		filaVO.setProperty("STATUS", "Pendente");
		filaVO.setProperty("TIPOENVIO", "E");
		// The queued message allows at most 3 send attempts.
		filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
		filaVO.setProperty("ASSUNTO", assunto.toString());
		filaVO.setProperty("MIMETYPE", "text/html");
		filaVO.setProperty("MENSAGEM", msg.toString().toCharArray());

		PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		// Re-reading the value object after creation is what exposes the generated CODFILA.
		filaVO = (DynamicVO) filaEntity.getValueObject();
		BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

		// One AnexoPorMensagem row is created per attachment, keyed to the queued message by
		// CODFILA.
		for (BigDecimal nuAnexo : anexos) {
			DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
			dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
		}

	}

	public InformacoesLoteNfe getInformacoesLoteNfe() {
		return informacoesLoteNfe;
	}

	public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
		return relatorioServicosNfe;
	}

	public void imprimeBoleto() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				imprimeBoletaHelpper(nuNota);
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
	 * The obsolete-version check runs before the empty-selection check, so it applies even when
	 * nothing is selected.
	 */
	public void imprimeDanfe() throws Exception {

		// Validando se a versão está obsoleta
		validarVersaoObsoleta();

		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;

		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				imprimeNotaHelpper(nuNota);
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
	 * A session is opened but no transaction is started. The helper's attachments are returned
	 * after the session closes.
	 */
	public Collection<DynamicVO> gerarJasperPrintAnexo(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> anexosVO;
		try {
			hnd = JapeSession.open();
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.inicializaNota(nuNota);
			anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo();
		} catch(Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		return anexosVO;
	}

	
	/**
	 * For each selected note whose STATUSNFE is empty or "E", this clones the header under the TOP
	 * from parameter top.nfe.pendente.retorno, resets the original's NF-e fields and copies its
	 * items. Notes that are not found are skipped silently. Everything runs in one transaction.
	 */
	public void marcarComoPendenteDeRetorno() throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// Returns without opening a session when this check fails.
		if (!validaTopPendenteRetorno()) {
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
				// A note number of zero is never processed.
				if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {
					if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || (("E").equals(cabVO.asString("STATUSNFE")))) {

						// The parameter and its TOP are read again for every qualifying note.
						int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
						Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
								new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));

						DynamicVO topVO = null;
						if ((topsEntity != null) && (!topsEntity.isEmpty())) {
							PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
							topVO = (DynamicVO) topEntity.getValueObject();
						}

						// DUPLICA O CABEÇALHO
						DynamicVO cabVOnew = cabVO.buildClone();
						// Clearing both NUNOTA and the primary key lets createEntity assign a new
						// note number instead of colliding with the original.
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(paramTOPNFEPENRET));
						cabVOnew.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");
						cabVOnew.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVOnew.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						// Reassigned so the generated NUNOTA is available to the item clones
						// below.
						cabVOnew = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();

						// RESETA OS CAMPOS DE NFE DA NOTA ORIGINAL
						cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
						cabVO.setProperty("DANFE", null);
						cabVO.setProperty("NUMALEATORIO", null);
						cabVO.setProperty("NULOTENFE", null);
						cabVO.setProperty("TPEMISNFE", null);
						cabVO.setProperty("CHAVENFE", null);
						cabVO.setProperty("NUMPROTOC", null);
						cabVO.setProperty("DHPROTOC", null);
						cabVO.setProperty("STATUSNFE", null);

						cabVO.setProperty("NUMREGDPEC", null);
						cabVO.setProperty("DHREGDPEC", null);

						// The original note goes back to STATUSNOTA "A" with its NF-e identifiers
						// cleared, while the clone carries STATUSNFE "P".
						cabVO.setProperty("STATUSNOTA", "A");
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						// Persists the reset of the original before its items are copied.
						cabNotaEntity.setValueObject((EntityVO) cabVO);

						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
						Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
						for (Object item : itens) {
							PersistentLocalEntity entityItemVO = (PersistentLocalEntity) item;
							DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();

							DynamicVO itemVOnew = itemVO.buildClone();
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							itemVOnew.setPrimaryKey(null);
							// Cloned items are created with ATUALESTOQUE 0.
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
							dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVOnew);

							// For TIPMOV "T", this looks up the new note's item at the negated
							// sequence (SEQUENCIA 3 becomes -3) and copies the original
							// CODLOCALORIG onto it. If that row is not found,
							// findEntityByPrimaryKey throws and the whole batch rolls back.
							if (cabVO.asString("TIPMOV").equals("T")) {
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
								PersistentLocalEntity itemVONewEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
										new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);

							}
						}
					}
				}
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
	 * Marks each eligible note with TPEMISNFE 2, then keeps only those notes in the selection.
	 */
	public void marcarDanfeSeguranca(boolean danfeSegurancaConfirmando) throws Exception {
		// Validações prévias para evitar instanciação de SessionHandle
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;
		Collection<BigDecimal> lisMarcaDanfe = new ArrayList<BigDecimal>();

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
				if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {

					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					// Series 900 to 999 inclusive are rejected. For example, 899 and 1000 pass and
					// 900 does not.
					boolean ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;
					// STATUSNFE is matched with indexOf against "D-A-E-P-S", so any one of D, A,
					// E, P or S rejects the note, as does any substring such as "A-E". When
					// danfeSegurancaConfirmando is true, notes already at TPEMISNFE 2 are not
					// rejected for that reason.
					if (((cabVO.asString("STATUSNFE") != null) && (("D-A-E-P-S").indexOf(cabVO.asString("STATUSNFE"))) > -1)
							|| (cabVO.asInt("TPEMISNFE") == 2 && !danfeSegurancaConfirmando) || !ehSerieOrigSEFAZ) {
						relatorioServicosNfe.addAviso(nuNota, "As Notas devem estar como 'Não enviada' ou 'Aguardando Correção' "
								+ "ou 'Com erro de Validação' \n e não estar marcada como DANFE Segurança. Nota " + nuNota + "Ignorada");
						continue;
					}

					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(2L));
					cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

					cabNotaEntity.setValueObject((EntityVO) cabVO);
					lisMarcaDanfe.add(nuNota);
				}
			}

			// The selection is replaced by only the notes marked here, even when that is none.
			// This happens before commit, so a failing commit still leaves the list replaced.
			informacoesLoteNfe.setLisNotasSelecionadas(lisMarcaDanfe);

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

}
