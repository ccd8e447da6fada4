/*
 * At most about once a day, compares the build date of each installed language package with the
 * system binary's build date. It keeps a single system warning, identified by SYS_I18N, in step
 * with the result. executar counts users per non-pt_BR locale, looks up each locale's package
 * info, and lists locales whose package is missing or too far from the binary date. When anything
 * is listed and no warning exists it creates one; when nothing is listed it deletes the warning.
 * The last-run time lives in an instance field read by shouldBeRun.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.SystemI18nInfo;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

public class I18nAviso implements IAvisoSistema {
    private final String ID_AVISO = "SYS_I18N";

    private static final long INTERVALO_MINUTOS = 1440; //24hrs

    /**
     * Set only at the end of a full pass; the early returns below leave it unchanged, so the next
     * call runs the checks again.
     */
    private Timestamp ultimaExecucao;

	public void executar() throws Exception {
        if (!shouldBeRun()) {
        	return;
        }
        JapeSession.SessionHandle hndl = null;
        JdbcWrapper jdbc = null;
        SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection connection = jdbc.getConnection();

			// Finder on the identifier column, used both to look up an existing warning and to
			// delete it.
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });
			
			/**
			 *  o binarInfo eh necessário para pegar a data do binário 
			 *  a ser correlacionada com a data de construção do pacote.
			 */
			SystemBinaryInfo binInfo;
			MsgHandler defaultMsgHnd = new DefaultMsgHandler();
			
			Map<String, SystemI18nInfo> i18nInfos;
	
			//verifica se há usuário com idioma diferente de pt_BR
			NativeSql nSql = new NativeSql(jdbc);
			ResultSet rsForeignUsers = nSql.executeQuery("SELECT COUNT(1), UPPER(LOCALE) FROM TSIUSU" + " WHERE upper(locale) <> 'PT_BR'" + " GROUP BY LOCALE");
			// The cursor now sits on the first row, which is why the loop below is a do-while.
			if (!rsForeignUsers.next()) {
				// Não há usuários com idiomas diferentes de pt_BR.
				return;
			}
	
			binInfo = EnvironmentUtil.getSystemBinaryInfo(connection);
			if (binInfo == null) {
				// não foi possível verificar o binário
				System.out.println("Erro ao verificar compatibilidade da atualização do sistema com a atualização de pacotes de idiomas. Versão de atualização do sistema não foi encontrada.");
				return;
			}
			Timestamp dtUpdtaBinary = new Timestamp(binInfo.getBuildDate().getTime());
			
			i18nInfos = EnvironmentUtil.getSystemI18nInfoByLocales(connection, defaultMsgHnd);
			
			boolean i18nOutdatted = false;
			StringBuilder descricaoHtml = new StringBuilder();
	
	
			// Maximum accepted gap, in days, between binary and package; the parameter value is
			// cast to BigDecimal.
			int diasAvisoI18n = ((BigDecimal) MGECoreParameter.getParameter("mge.dias.aviso.i18n.diferente.binario")).intValue();
	
			int qtdUsers = 0;
			int daysDiff = 0;
			String locale = null;
	
			descricaoHtml.append("Sempre que o sistema é atualizado o idioma padrão do sistema (português BR) é atualizado também. Todavia, os outros idiomas são atualizados separadamente, existem pacotes específicos de atualização de idioma.");
			descricaoHtml.append("<br/>Há necessidade de executar atualização para os seguintes idiomas:");
			descricaoHtml.append("<br/>");

			do {
				qtdUsers = rsForeignUsers.getInt(1);
				locale = rsForeignUsers.getString(2);
	
				// Lookup uses the upper-cased locale from the query; a locale with no package
				// entry goes to the else branch and is always listed.
				if (i18nInfos.containsKey(locale)) {
					SystemI18nInfo i18nInfo = i18nInfos.get(locale);
					daysDiff = TimeUtils.getDifference(dtUpdtaBinary, new Timestamp(i18nInfo.getBuildDate().getTime()), false);
	
					// With a tolerance of 30, a difference of 45 days puts the locale in the list
					// while a difference of 30 does not.
					if (daysDiff > diasAvisoI18n) {
						i18nOutdatted = true;
						descricaoHtml.append("<li><b>");
						descricaoHtml.append(locale);
						descricaoHtml.append("</b>, possui ");
						descricaoHtml.append(qtdUsers);
						descricaoHtml.append(" usuário(s) configurado(s) e o pacote instalado é do dia ");
						descricaoHtml.append(ddMMyyyy.format(i18nInfo.getBuildDate()));
						descricaoHtml.append("</li>");
					}
				} else {
					i18nOutdatted = true;
					i18nOutdatted = true;
					descricaoHtml.append("<li><b>");
					descricaoHtml.append(locale);
					descricaoHtml.append("</b>, possui ");
					descricaoHtml.append(qtdUsers);
					descricaoHtml.append(" usuário(s) configurado(s) e não há registro de atualização de pacotes deste idioma.</li>");
				}
	
			} while (rsForeignUsers.next());
	
			// An existing warning is left as it is; only when none is found is a new one built
			// with the listed locales.
			if (i18nOutdatted) {
				DynamicVO avisoVO = null;
				try {
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				} catch (Exception e) { // não é possível propagar nenhum erro.
				}
	
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					
					avisoVO.setProperty("TITULO", "Pacote de idioma desatualizado");

					// Footer with the binary date and the tolerance is added only to a newly
					// created warning.
					descricaoHtml.append("<br/>A versão corrente do sistema é do dia ");
					descricaoHtml.append(ddMMyyyy.format(dtUpdtaBinary));
					descricaoHtml.append(" e este aviso está configurado para aparecer caso a diferença de dias (atualização), entre o pacote de idiomas e o sistema, esteja em ");
					descricaoHtml.append(diasAvisoI18n);
					if (diasAvisoI18n == 1) {
						descricaoHtml.append(" dia");
					} else {
						descricaoHtml.append(" dias");
					}
					descricaoHtml.append(" (parâmetro 'DIASAVISOI18N') ");

					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", "O administrador do sistema deve efetuar atualização dos pacotes de idiomas.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
					
					dwfFacade.createEntity(ENTITY_NAME, (EntityVO) avisoVO);
				}
			} else {
				// Every locale is current, so any earlier warning is deleted.
				dwfFacade.removeByCriteria(finderAviso);
			}

			ultimaExecucao = new Timestamp(System.currentTimeMillis());
		} finally {
			// Session handle and JDBC session are closed on every path, including the early
			// returns.
			JapeSession.close(hndl);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
    private boolean shouldBeRun() {
        if (ultimaExecucao == null) {
            return true;
        }
        // Strictly more than 1440 minutes must pass, so a run exactly 24 hours later is still
        // skipped.
        if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
        	return true;
        }
        return false;
    }
}
