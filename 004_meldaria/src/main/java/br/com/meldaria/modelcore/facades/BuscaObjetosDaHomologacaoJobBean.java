/*
 * Mirrors the homologation portal's object statuses into the SolicitacaoObjHom entity and sends a
 * system notice when a status changes. execute asks the portal for the projects of the client id
 * from SASComm and walks the objects of each project's first package. For each object it looks up
 * the stored row by (project id, object id). A missing row is inserted, and a row whose status
 * differs is updated, then an AvisoSistema notice is created for the user saved on it. Each
 * database helper opens and closes its own JapeSession, and the writes run in their own
 * transactions.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.homologacao.portal.model.Objeto;
import br.com.meldaria.modelcore.homologacao.portal.model.Pacote;
import br.com.meldaria.modelcore.homologacao.portal.model.Projeto;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

/**
 * Abstract session bean holding the job logic; the container-facing pieces are expected from a
 * subclass.
 */
public abstract class BuscaObjetosDaHomologacaoJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Entry point for the scheduler: any failure in execute is printed and swallowed, so one
	 * failed run does not propagate to the caller.
	 */
	public void onSchedule() {
		try {
			this.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void execute() throws Exception {
		SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();

		// Without pattern info there is no client id to query with, so the run does nothing.
		if (patternInfo == null) {
			return;
		}

		// The client id is used as the partner code in the portal URL path.
		String codParc = patternInfo.getClientId();
		BigDecimal codUsu = null;
		String nomeUsu = "";
		BigDecimal idProjeto = null;
		String nomeProjeto = "";
		BigDecimal idObjeto = null;
		String nomeObjeto = "";
		BigDecimal idStatusObjeto = null;
		String descricaoStatusObjeto = "";

		HomologacaoConnection.InspetorResponse<Objeto> response = HomologacaoConnection
				.doGet("portal-homologacao/projeto/parceiro/" + codParc);
		if (response.isOk()) {
			ListResponse<Projeto> projetos = response.getListedResources(Projeto.class);

			if (projetos != null) {
				for (Projeto projeto : projetos.getContent()) {
					idProjeto = projeto.getId();
					nomeProjeto = projeto.getNome();

					// Only the first package of a project is examined; projects with no packages
					// are skipped.
					if (!projeto.getPacotes().isEmpty()) {
						for (Objeto objeto : ((Pacote) projeto.getPacotes().get(0)).getObjetos()) {
							idObjeto = objeto.getId();

							if (objeto != null && objeto.getVersaoAtual() != null) {
								nomeObjeto = objeto.getVersaoAtual().getDescriacaoObjetoInspetor();

								if (objeto.getStatus() != null) {
									idStatusObjeto = BigDecimal.valueOf(objeto.getStatus().getId().longValue());
									descricaoStatusObjeto = objeto.getStatus().getDescricao();
								}
							}

							// Null here means either no stored row or a failed lookup, since
							// buscarObjetoBanco returns null on exceptions; both lead to an
							// insert.
							DynamicVO objetoTPOSOHVO = buscarObjetoBanco(idProjeto, idObjeto);
							if (objetoTPOSOHVO == null) {
								// Rows created by the job carry CODUSU 0 and NOMEUSU "SUP".
								inserirHistoricoStatus(idProjeto, nomeProjeto, idObjeto, nomeObjeto, idStatusObjeto,
										descricaoStatusObjeto, new BigDecimal(0), "SUP");

							} else {
								// BigDecimal.equals also compares scale, so a stored 2.0 and a
								// portal 2 count as different and trigger an update.
								if (!objetoTPOSOHVO.asBigDecimal("STATUSOBJETO").equals(idStatusObjeto)) {

									atualizarHistoricoStatus(idProjeto, idObjeto, idStatusObjeto,
											descricaoStatusObjeto);

									codUsu = objetoTPOSOHVO.asBigDecimal("CODUSU");
									nomeUsu = objetoTPOSOHVO.asString("NOMEUSU");

									// The old description comes from the row read before
									// atualizarHistoricoStatus ran, so the notice shows old and
									// new status.
									criarNotificacao(codUsu, nomeUsu, nomeProjeto,
											objetoTPOSOHVO.asString("DESCRICAOSTATUSOBJETO"), descricaoStatusObjeto);

								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates one SolicitacaoObjHom row in its own transaction; exceptions are caught here and do
	 * not reach execute.
	 */
	public void inserirHistoricoStatus(final BigDecimal idProjeto, final String nomeProjeto, final BigDecimal idObjeto,
			final String nomeObjeto, final BigDecimal idStatusObjeto, final String descricaoStatusObjeto,
			final BigDecimal codUsu, final String nomeUsu) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Turns off the session timeout so the transaction is not cut short.
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@SuppressWarnings("deprecation")
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("SolicitacaoObjHom");
					dao.create()//
							.set("IDPROJETO", idProjeto)//
							.set("NOMEPROJETO", nomeProjeto)//
							.set("IDOBJETO", idObjeto)//
							.set("NOMEOBJETO", nomeObjeto)//
							.set("STATUSOBJETO", idStatusObjeto)//
							.set("DESCRICAOSTATUSOBJETO", descricaoStatusObjeto)//
							.set("CODUSU", codUsu)//
							.set("NOMEUSU", nomeUsu)//
							.save();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the stored row for the composite key, or null if absent or if the lookup throws.
	 */
	private DynamicVO buscarObjetoBanco(BigDecimal idProjeto, BigDecimal idObjeto) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeWrapper dao = JapeFactory.dao("SolicitacaoObjHom");
			// Key values are passed in project-then-object order, which must match the entity's
			// primary key order.
			DynamicVO dynamicVO = dao.findByPK(idProjeto, idObjeto);

			return dynamicVO;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		return null;
	}

	/**
	 * Changes only the two status columns, keeping the original CODUSU and NOMEUSU that notices
	 * are addressed to.
	 */
	private void atualizarHistoricoStatus(final BigDecimal idProjeto, final BigDecimal idObjeto,
			final BigDecimal idStatusObjeto, final String descricaoStatusObjeto) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@SuppressWarnings("deprecation")
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("SolicitacaoObjHom");
					dao.prepareToUpdateByPK(idProjeto, idObjeto)//
							.set("STATUSOBJETO", idStatusObjeto)//
							.set("DESCRICAOSTATUSOBJETO", descricaoStatusObjeto)//
							.update();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an HTML message with an in-app link and stores it as an AvisoSistema record for
	 * codUsu.
	 */
	public void criarNotificacao(final BigDecimal codUsu, final String nomeUsu, final String nomeProjeto,
			final String descrStatusAntigo, final String descrstatusNovo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					// The anchor targets an app route inside the client ("#app/" plus a fixed
					// identifier) rather than an external URL.
					StringBuffer sBuffer = new StringBuffer("<a href=\"");
					sBuffer.append("#app/");
					sBuffer.append("YnIuY29tLnNhbmtoeWEucG9ydGFsaG9tb2xvZ2FjYW8=");
					sBuffer.append("\">");
					sBuffer.append("Clique aqui para acompanhar");
					sBuffer.append("</a>");
					String mensagem = "A Solicita\u00c3\u00a7\u00c3\u00a3o de homologa\u00c3\u00a7\u00c3\u00a3o do projeto " + nomeProjeto + "," + " aberta por "
							+ nomeUsu + "," + " foi alterada de " + descrStatusAntigo + " para " + descrstatusNovo
							+ "." + sBuffer.toString();

					// Starting from the facade's default instance gives every field not set below
					// its entity default.
					DynamicVO avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoSistemaVo.setProperty("CODUSU", codUsu);
					avisoSistemaVo.setProperty("TITULO", "Altera\u00c3\u00a7\u00c3\u00a3o do status da Homologa\u00c3\u00a7\u00c3\u00a3o");
					avisoSistemaVo.setProperty("IDENTIFICADOR", "PORTAL HOMOLOGACAO");
					avisoSistemaVo.setProperty("TIPO", "S");
					avisoSistemaVo.setProperty("DESCRICAO", mensagem);
					// The creation time is taken when the transaction runs, not when the status
					// change was seen.
					avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
					dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);

				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

}
