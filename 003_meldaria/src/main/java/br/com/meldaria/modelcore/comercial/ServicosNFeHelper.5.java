package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

/**
 * Helper para Serviços da NFe
 */
public class ServicosNFeHelper {

	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	public void marcarDpec() throws Exception {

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

			BigDecimal nuNota = null;
			Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				nuNota = (BigDecimal) ite.next();

				PersistentLocalEntity cabNotaEntity = null;
				try {
					cabNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					// A note that no longer exists is skipped without a warning.
					continue;
				}
				DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

				// A note numbered 0 or one not set up as NFe is left untouched. Only notes that
				// pass every check below are changed.
				if ((nuNota.intValue() != 0) && ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");

					// Series 900 to 999 are excluded from DPEC marking. For example, series 1
					// gives true and series 900 gives false.
					boolean ehSerieOrigSEFAZ = (serieNota < 900) || (serieNota > 999);

					// tipo de emissão 4 = DPEC
					if (((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) || (cabVO.asInt("TPEMISNFE") == 4) || !ehSerieOrigSEFAZ) {
						continue;
					}

					
						// Emission type 4 marks the note as DPEC. The change date and the
						// logged-in user are recorded with it.
						cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(4L));
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

						cabNotaEntity.setValueObject((EntityVO) cabVO);
					
				}
			}
			// All notes are marked inside one transaction. Any exception rolls back every change
			// made so far and is rethrown, so the batch is all or nothing.
			tx.commit();
		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			throw e;
		} finally {
			// The context transaction is cleared before the handle is closed, on both success and
			// failure.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	public void numerarDanfeSegurancaImprimindo() throws Exception {
		// Numbering runs before printing.
		numerarNotasValidadas();
		imprimeDanfe();
	}

	public void prepararInformacoesEmpresa(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		} catch (FinderException e) {
		}

		// A company already set on the lote is kept. The given code applies only while the lote
		// company is -1.
		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			informacoesLoteNfe.setCodEmpLote(codEmp.intValue());
		}
		validacoesCNPJ();
	}

	public void prepararInformacoesNfe(BigDecimal nuNota) throws Exception {
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		} catch (FinderException e) {
		}

		if (codEmp == -1) {
			codEmp = cabVO.asInt("CODEMP");
		}

		if (informacoesLoteNfe.getCodEmpLote() == -1) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
		}
		validacoesCNPJ();
	}

	public void prepararInformacoesNfe(final Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		
		// The obsolete-version check runs before the empty check, so it applies even to an empty
		// selection.
		validarVersaoObsoleta();

		if (lisNotasSelecionadas.isEmpty()) {
			return;
		}

		// Each call starts a new InformacoesLoteNfe, discarding the previous selection and lote
		// company. The other methods read this field and depend on it being set here first.
		informacoesLoteNfe = new InformacoesLoteNfe();
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasSelecionadas);

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}

			// The company is taken from the first note found. Notes that are not found do not
			// count.
			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			}
		}

		// The CNPJ checks run only when a company was found and the lote had none yet.
		if ((informacoesLoteNfe.getCodEmpLote() == -1) && (codEmp != -1)) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
			validacoesCNPJ();
		}
	}

	
	public void selecaoImprimeDanfe() throws Exception {
		
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasImpressao = new ArrayList<BigDecimal>();
		BigDecimal nuNota = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				continue;
			}
			// Notes that fail the NFe check get a warning. Notes missing from the base are skipped
			// silently.
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
				continue;
			}
			// tipo de emissão 2 = DANFE de segurança, 4 = DPEC
			if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNOTA")) != null) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
				if (StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null && cabVO.asInt("TPEMISNFE") != 2) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				} else if ("D".equals(cabVO.asString("STATUSNFE"))) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				} else if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null) && (!"".equals(cabVO.asString("CHAVENFE")))) {
					if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2) && ((StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null) || ("".equals(cabVO.asString("NUMPROTOC"))))) {
						relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
					} else {
						lisNotasImpressao.add(nuNota);
					}
				} else {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				}
			} else {
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
			}
		}

		// The selection is replaced by the printable notes only, so later steps never see the
		// skipped ones.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasImpressao);
	}

	public void selecaoNotasDPEC(boolean firstTime) throws Exception {

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();
		
		
		// The 50-note limit is checked on the raw selection before any lookup, so 51 selected
		// notes fail even if most of them would later be dropped.
		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw new Exception("Envio dpec possui " + (informacoesLoteNfe.getLisNotasSelecionadas().size()) + " notas. O limite de notas por lote é: " + 50);
		}

		BigDecimal nuNota = null;
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				// With firstTime set, problems become warnings and the note is dropped. Otherwise
				// the first problem aborts the whole selection with an exception.
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw new Exception("A nota " + nuNota + " não foi encontrada na base.");
				}
			}

			// This check always warns and skips, even when firstTime is false.
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}
			int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
			boolean ehSerieOrigSCAN = (serieNota >= 900) && (serieNota <= 999);

			if (ehSerieOrigSCAN) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Série da nota DPEC não pode ser maior ou igual a 900.");
				} else {
					throw new Exception("Série da nota DPEC não pode ser maior ou igual a 900.");
				}
			} else if (cabVO.asInt("TPEMISNFE") != 4) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
				} else {
					throw new Exception("A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
				}
			} else if (cabVO.asString("STATUSNFE") != null && "D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				} else {
					throw new Exception(" Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				}
			} else {
				// Only a note that passes the series, type and status checks fixes the company.
				// Later notes from another company are dropped or rejected.
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if (codEmp > -1 && codEmp != cabVO.asInt("CODEMP")) {
					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw new Exception("Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					}
				}
				lisNotasValidadas.add(nuNota);
			}
		}

		// The selection keeps only the notes that passed. It may end up empty.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	public void selecaoNotasLote(boolean firstTime) throws Exception {
		
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();

		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw new Exception("Lote possui " + (informacoesLoteNfe.getLisNotasSelecionadas().size()) + " notas. O limite de notas por lote é: " + 50);
		}

		BigDecimal nuNota;
		int codEmp = -1;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw new Exception("A nota " + nuNota + " não foi encontrada na base.");
				}
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			// Any status found inside "D-A-E-P" blocks the note from a new lote.
			if ((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
				} else {
					throw new Exception("Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
				}
			} else {
				// The company is fixed before the type 2 check, so an unconfirmed type 2 note can
				// still set the lote company while being left out itself.
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if (codEmp > -1 && codEmp != cabVO.asInt("CODEMP")) {
					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw new Exception("Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					}
				}

				// tipo de emissão 2 = DANFE de segurança
				if (cabVO.asInt("TPEMISNFE") == 2 && !"L".equals(cabVO.asString("STATUSNOTA"))) {

					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					} else {
						throw new Exception("A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					}

				} else {
					lisNotasValidadas.add(nuNota);
				}
			}
		}

		// The selection keeps only the notes that passed. It may end up empty.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

}
