/*
 * Starts or reuses a background NCM validation for a list of products and returns its
 * identification. resolverParametros builds an NcmBean from the request and the current user,
 * including a pkTela key derived from company, dates and type. getValidaNCM searches
 * BackgroundProcess's running info for a process with that key. It reuses that process's id, or
 * else registers a new NcmBackgroundProcess, and then writes an info element.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.ncm.NcmBackgroundProcess;
import br.com.meldaria.modelcore.ncm.NcmBean;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ConsultaProdutosNCMSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 6195311094646789288L;
	public static final String IGNORAR_VALIDACAO_NCM = "br.com.meldaria.ignorar.validacao.ncm";

	public void getValidaNCM(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// getChild is used rather than a required lookup, so params may be missing when it
			// reaches resolverParametros.
			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

			NcmBean ncmBean = resolverParametros(ctx, params);

			String runningId = null;
			// Every running process is scanned, and when several share the key the last match
			// wins.
			for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo()
					.values()) {
				if (ncmBean.getPkTela().equals(runningProcess.pkTela)) {
					runningId = runningProcess.id;
				}
			}

			if (StringUtils.isEmpty(runningId)) {
				// The new process is registered under the bean's freshly generated idProc and its
				// pkTela, with type VALIDA_NCM.
				BackgroundProcess.getInstance().addProcess(new NcmBackgroundProcess(ncmBean), ncmBean,
						"VALIDA_NCM", ncmBean.getIdProc(), ncmBean.getPkTela());
			} else {
				// The client is pointed at the running process, and the id generated in
				// resolverParametros is discarded.
				ncmBean.setIdProc(runningId);
			}

			Element info = new Element("info");

			// Dates are reported as DDMMYYYY, while pkTela uses the shorter DDMMYY form.
			XMLUtils.addAttributeElement(info, "idProc", ncmBean.getIdProc());
			XMLUtils.addAttributeElement(info, "codEmpresa", ncmBean.getCodEmpresa());
			XMLUtils.addAttributeElement(info, "dataInicial", TimeUtils.formataDDMMYYYY(ncmBean.getDtInicial()));
			XMLUtils.addAttributeElement(info, "dataFinal", TimeUtils.formataDDMMYYYY(ncmBean.getDtFinal()));

			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private NcmBean resolverParametros(ServiceContext ctx, Element parametros) throws Exception {
		// Product codes are taken from the content of each "prod" child.
		Collection<BigDecimal> listCodProd = XMLUtils.getChildrenContentAsBigDecimalCollection(parametros, "prod");
		Timestamp dtReferencia = TimeUtils.getNow();
		// The start and end dates are both the current moment, so the validation window is a
		// single instant.
		Timestamp dtInicial = dtReferencia;

		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

		NcmBean ncmBean = new NcmBean();
		ncmBean.setType("VALIDA_NCM");
		// Uppercased generated id, later replaced if a matching process is already running.
		ncmBean.setIdProc(UIDGenerator.getNextID().toUpperCase());
		ncmBean.setUserId(authInfo.getUserID());
		ncmBean.setNomeUsu(authInfo.getName());

		// The company code is always zero and the dates are always today. So pkTela is the same
		// for every request on the same day, whatever products are sent.
		ncmBean.setCodEmpresa(BigDecimal.ZERO);
		ncmBean.setDtInicial(dtInicial);
		ncmBean.setDtFinal(dtInicial);
		ncmBean.setDescEmpresa("Sem Descrição");
		ncmBean.setProdutos(listCodProd);

		// The key text looks like "0;ddmmyy;ddmmyy;VALIDA_NCM", and its String.hashCode is stored
		// as decimal text, which may be negative, such as "-123".
		StringBuilder sb = new StringBuilder();
		sb.append(ncmBean.getCodEmpresa() + ";");
		sb.append(TimeUtils.formataDDMMYY(ncmBean.getDtInicial()) + ";");
		sb.append(TimeUtils.formataDDMMYY(ncmBean.getDtFinal()) + ";");
		sb.append(ncmBean.getType());
		ncmBean.setPkTela(String.valueOf(sb.toString().hashCode()));

		return ncmBean;
	}
}
