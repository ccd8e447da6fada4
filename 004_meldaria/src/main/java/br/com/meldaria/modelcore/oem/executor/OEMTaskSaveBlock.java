/*
 * Implements JapeSession.TXBlock so that doWithTx stores one OEMTarefa row per child of an app
 * result element. Each row records the app id, partner, download URL, execution time, a status and
 * the outcome text, with a per-app sequence number taken from the existing rows.
 */
package br.com.meldaria.modelcore.oem.executor;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;

class OEMTaskSaveBlock implements JapeSession.TXBlock {
    final Element resultElem;
    final OEMExecutor owner;

    OEMTaskSaveBlock(final OEMExecutor owner, final Element resultElem) {
        this.owner = owner;
        this.resultElem = resultElem;
    }

    @Override
    public void doWithTx() throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

        List<Element> appElems = resultElem.getChildren();

        for (Element appElem : appElems) {
            DynamicVO taskOEMVO = (DynamicVO)
                    dwf.getDefaultValueObjectInstance("OEMTarefa");

            // The id is upper-cased before it is used, so every row this block stores has its id
            // in upper case.
            String appId = XMLUtils.getRequiredAttributeAsString(appElem, "").toUpperCase();
            BigDecimal codParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(appElem, "partner-id");

            String urlDownload = XMLUtils.getRequiredAttributeAsString(appElem, "url-download");

            String result = XMLUtils.getContentChildAsString(appElem, "result");
            String error = XMLUtils.getContentChildAsString(appElem, "error");

            boolean isSuccess = StringUtils.isNotEmpty(result);

            // The lookup compares ids with upper on both sides, so rows stored as "abc" and "ABC"
            // share one sequence: with a maximum of 3 the new row gets 4, and with no rows it gets
            // 1.
            BigDecimal maxSeq = NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TSIOEM", "upper(APPID) = upper(?)", appId);

            taskOEMVO.setProperty("APPID", appId);
            // getValueOrZero turns the null maximum returned when no row exists into zero before
            // one is added.
            taskOEMVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(maxSeq).add(BigDecimal.ONE));
            taskOEMVO.setProperty("CODPARC", codParceiro);
            taskOEMVO.setProperty("URLDOWNLOAD", urlDownload);
            taskOEMVO.setProperty("DHEXEC", TimeUtils.getNow());
            taskOEMVO.setProperty("STATUS", isSuccess ? "" : "");
            // A null result or error is stored as an empty character array rather than null.
            taskOEMVO.setProperty("MENSAGEM", isSuccess ? StringUtils.getNullAsEmpty(result).toCharArray() : StringUtils.getNullAsEmpty(error).toCharArray());

            dwf.createEntity("OEMTarefa", (EntityVO) taskOEMVO);
        }
    }
}
