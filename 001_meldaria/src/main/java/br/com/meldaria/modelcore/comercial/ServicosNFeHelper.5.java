package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
 * Runs the NF-e batch steps over the notes held in informacoesLoteNfe. The selection methods
 * replace that list with the notes that passed, so later steps see only those notes. Rejections
 * are recorded as warnings in relatorioServicosNfe.
 */
public class ServicosNFeHelper {
	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

    @SuppressWarnings("rawtypes")
	public void marcarDpec() throws Exception {
		// Returning here skips opening a session for an empty selection.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		EntityFacade dwfEntityFacade = null;

		// Every note is updated in one transaction, so either all the marks are committed or, on
		// any exception, all are rolled back.
		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			tx = hnd.beginTransaction();
			Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				PersistentLocalEntity cabNotaEntity = null;
				try {
					// A note that is not found is skipped and does not stop the others from being
					// marked.
					cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
				} catch (javax.ejb.FinderException e) {
					continue;
				}

				DynamicVO cabVO = (DynamicVO)cabNotaEntity.getValueObject();
				// Note number 0 is never marked.
				if (nuNota.intValue() != 0 && ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
					int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
					// Series 900 to 999 are excluded, so 1 and 899 give true while 900 and 999
					// give false.
					boolean ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999;
					// Notes with STATUSNFE D, A, E or P, or already at TPEMISNFE 4, are left
					// unchanged. An empty or null status counts as unblocked.
					if (
							(StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null || "D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) <= -1)
							&& cabVO.asInt("TPEMISNFE") != 4
							&& ehSerieOrigSEFAZ
					) {
						// Emission type 4 is the value selecaoNotasDPEC requires, so this marking
						// has to run before that selection.
						cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(4L));
						cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
						cabNotaEntity.setValueObject((EntityVO) cabVO);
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
			// Cleans up and closes the session on success and on failure alike.
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
	}

	public void numerarDanfeSegurancaImprimindo() throws Exception {
		// Notes are numbered before the DANFE is printed.
		numerarNotasValidadas();
		imprimeDanfe();
	}

	public void prepararInformacoesEmpresa(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
		} catch (javax.ejb.FinderException e) {}
		// A company already set for the batch is kept. Only the initial -1 is replaced.
		if (informacoesLoteNfe.getCodEmpLote()==-1) {
			informacoesLoteNfe.setCodEmpLote(codEmp.intValue());
		}
		validacoesCNPJ();
	}

	public void prepararInformacoesNfe(BigDecimal nuNota) throws Exception {
		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		} catch (javax.ejb.FinderException e) {
		}
		if (codEmp == -1) {
			codEmp = cabVO.asInt("CODEMP");
		}
		if (informacoesLoteNfe.getCodEmpLote()==-1) {
			informacoesLoteNfe.setCodEmpLote(codEmp);
		}
		validacoesCNPJ();
	}

	public void prepararInformacoesNfe(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		// Runs even when the selection is empty, before the early return.
		validarVersaoObsoleta();
		if (lisNotasSelecionadas.isEmpty()){
			return;
		}
		// Each non-empty call starts a fresh batch, which resets the company chosen by an earlier
		// call.
		this.informacoesLoteNfe = new InformacoesLoteNfe();
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasSelecionadas);

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator();

		while (iterator.hasNext()) {
			BigDecimal nuNota = (BigDecimal) iterator.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			} catch (javax.ejb.FinderException e) {
				continue;
			}

			// The batch company comes from the first note that is found. Notes that are not found
			// add nothing.
			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			}
		}

		// CNPJ checks run only when a company was found and none was set before.
		if ((informacoesLoteNfe.getCodEmpLote() == -1) && (codEmp != -1)) {
			informacoesLoteNfe.setCodEmpLote(codEmp);

			validacoesCNPJ();
		}
	}

	public void selecaoImprimeDanfe() throws Exception {
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasImpressao = new ArrayList<BigDecimal>();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (javax.ejb.FinderException e) {

				continue;
			}

			// Notes that are not found are dropped from the print list without a warning.
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
			} else if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNOTA")) != null) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
				// Type 2 may print without STATUSNFE, and types 2 and 4 may print without a
				// protocol number.
				if ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null)&&
						cabVO.asInt("TPEMISNFE")!=2) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				} else if ("D".equals(cabVO.asString("STATUSNFE"))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				} else if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null) || ("".equals(cabVO.asString("CHAVENFE")))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				} else if ((cabVO.asInt("TPEMISNFE")!= 4) &&
						(cabVO.asInt("TPEMISNFE")!= 2) &&
						((StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null) || ("".equals(cabVO.asString("NUMPROTOC"))))) {

					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
				} else {
					lisNotasImpressao.add(nuNota);
				}
			} else {
				//nota não confirmada
				relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");

			}
		}

		// Only notes that passed every check stay selected for printing.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasImpressao);
	}

	public void selecaoNotasDPEC(boolean firstTime) throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();
		// The limit of 50 applies to the whole selection, before any filtering. A selection of 51
		// fails even if some of its notes would be ignored.
		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03004", new Exception("Envio dpec possui " + informacoesLoteNfe.getLisNotasSelecionadas().size() + " notas. O limite de notas por lote é: " + 50));
		}

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
        while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();
			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (FinderException e) {
				// When firstTime is true a failing note becomes a warning and is skipped.
				// Otherwise the whole selection fails. The NF-e configuration check is the one
				// exception and always only warns.
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03005", new Exception("A nota " + nuNota + " não foi encontrada na base."));
				}
			}

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
			// Series 900 to 999 are rejected, the range that marcarDpec also leaves unmarked.
			boolean ehSerieOrigSCAN = serieNota >= 900 && serieNota <= 999;
			if (ehSerieOrigSCAN) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Série da nota DPEC não pode ser maior ou igual a 900.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03006", new Exception("Série da nota DPEC não pode ser maior ou igual a 900."));
				}
			}

			if (cabVO.asInt("TPEMISNFE")!= 4) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03007", new Exception("A nota " + nuNota + ". Nota não marcada como DPEC não pode ser usada p/ enviar DPEC. Nota Ignorada."));
				}
			}

			// S is blocked here as well as D, A, E and P, unlike in selecaoNotasLote.
			if ((cabVO.asString("STATUSNFE") == null) || ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE"))<= -1)) {
				// The first accepted note sets the company, and later notes from another company
				// are rejected.
				if (codEmp == -1) {
					codEmp = cabVO.asInt("CODEMP");
				} else if ((codEmp > -1) && (codEmp != cabVO.asInt("CODEMP"))) {

					if (firstTime) {
						relatorioServicosNfe.addAviso(nuNota, "Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
						continue;
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03009", new Exception("Envio DPEC não pode conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". "));
					}
				}

				lisNotasValidadas.add(nuNota);
			} else {
				// A blocked note is never added to the list, even though this branch does not
				// continue.
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC.");
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03008", new Exception(" Nota " + nuNota + ". Nota AGUARDANDO AUTORIZ. ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO ou ENVIADA DPEC não pode ser usada p/ enviar DPEC."));
				}
			}
		}

		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}

	public void selecaoNotasLote(boolean firstTime) throws Exception {
		validarVersaoObsoleta();

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()){
			return;
		}

		Collection<BigDecimal> lisNotasValidadas = new ArrayList<BigDecimal>();

		// The limit is checked before filtering, as in selecaoNotasDPEC.
		if (informacoesLoteNfe.getLisNotasSelecionadas().size() > 50) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03010", new Exception("Lote possui " + informacoesLoteNfe.getLisNotasSelecionadas().size() + " notas. O limite de notas por lote é: " + 50));
		}

		int codEmp = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();

			DynamicVO cabVO = null;
			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			} catch (javax.ejb.FinderException e) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada na base.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03011", new Exception("A nota " + nuNota + " não foi encontrada na base."));
				}
			}
			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				continue;
			}

			if ((cabVO.asString("STATUSNFE") == null) || ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE"))<= -1)) {
			} else {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03012", new Exception("Nota " + nuNota + ". Já está AGUARDANDO AUTORIZAÇÃO ou APROVADA ou DENEGADA ou PENDENTE DE RETORNO. Nota Ignorada."));
				}
			}
			if (codEmp == -1) {
				codEmp = cabVO.asInt("CODEMP");
			} else if ((codEmp > -1) && (codEmp != cabVO.asInt("CODEMP"))) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". ");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03013", new Exception("Lotes não podem conter Empresas diferentes. A nota " + nuNota + " foi Ignorada pois tem a empresa " + cabVO.asBigDecimal("CODEMP") + ". "));
				}
			}

			// An emission type 2 note must be confirmed (STATUSNOTA "L"). This check runs after
			// the company check, so a rejected note may already have set the batch company.
			if (cabVO.asInt("TPEMISNFE") == 2 && !"L".equals(cabVO.asString("STATUSNOTA"))) {
				if (firstTime) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada.");
					continue;
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03014", new Exception("A nota " + nuNota + ". É um Danfe de Segurança e a nota não está confirmada."));
				}
			}

			lisNotasValidadas.add(nuNota);
		}

		// Only the notes that passed every check remain selected for the batch.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
	}
}
