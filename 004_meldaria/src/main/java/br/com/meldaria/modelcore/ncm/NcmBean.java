/*
 * Holds the inputs of one NCM validation run: an optional collection of product codes that narrows
 * the run, two string identifiers, and a company record that is loaded lazily on first request.
 * getParams renders the run's parameters as an XML fragment. These include the user, company, date
 * range and file name values inherited from DefaultProcessInfo, and the screen type is fixed to
 * VALIDA_NCM.
 */
package br.com.meldaria.modelcore.ncm;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

public class NcmBean extends DefaultProcessInfo {

	public static final String VALIDADOR_NCM = "VALIDA_NCM";

	private String idProc;
	private String pkTela;
	/**
	 * Filled by getEmpresa on its first successful lookup and never cleared in this class.
	 */
	private DynamicVO cachedEmpresa;

	private Collection<BigDecimal> produtos;

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	public String getPkTela() {
		return pkTela;
	}

	public void setPkTela(String pkTela) {
		this.pkTela = pkTela;
	}

	/**
	 * Never returns null: a missing collection is replaced by an empty ArrayList that is stored in
	 * the field, so codes added to the returned collection are kept.
	 */
	public Collection<java.math.BigDecimal> getProdutos() {
		if (produtos == null) {
			this.produtos = new ArrayList<>();
		}
		return produtos;
	}

	public void setProdutos(Collection<java.math.BigDecimal> produtos) {
		this.produtos = produtos;
	}

	/**
	 * Looks up the Empresa entity by the inherited company code inside its own JapeSession and
	 * caches the result, so later calls skip the query. A FinderException is registered as error
	 * CORE_E06922, with the code in the message, and the session is closed on every path.
	 */
	public DynamicVO getEmpresa() throws Exception {
		if (cachedEmpresa == null) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				cachedEmpresa = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { getCodEmpresa() });
			} catch (FinderException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E06922",
						new Exception("Não foi encontrada empresa para o código: " + getCodEmpresa(), e));
			} finally {
				JapeSession.close(hnd);
			}
		}
		return cachedEmpresa;
	}

	@Override
	public synchronized String getParams() {
		final StringBuilder params = new StringBuilder();
		params.append("<conf>");
		params.append("<parametros>");
		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append(VALIDADOR_NCM).append("\" />");
		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(getNomeUsu()).append("\" />");
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(getDescEmpresa()).append("\" />");
		// A null date yields an empty value attribute; a non-null date is formatted with the
		// inherited formato.
		params.append("<datIni label=\"Data Inicial:\" value=\"")
				.append(getDtInicial() != null ? formato.format(getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"")
				.append(getDtFinal() != null ? formato.format(getDtFinal()) : "").append("\" />");
		params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(getNomeArquivo()).append("\" />");
		params.append("</parametros>");
		params.append("</conf>");
		return params.toString();
	}

}
