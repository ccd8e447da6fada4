/*
 * Produces license warnings for companies kept in a registry of unlicensed companies, each with a
 * start date. executar loads the registry, queries which of those companies exist and are active,
 * and passes both maps to getAvisoTodasEmpresas. That method builds one HTML table warning and
 * drops from the registry the companies that are absent or now licensed. When a parameter asks for
 * per-user warnings, the general warning gets user code zero and each user whose company is active
 * also receives an individual warning. Each deadline shown is the registered date plus 30 days,
 * and getMsgSasDesatualizado adds an update notice to the solution text.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.profile.ApplicationProfile;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.profile.RegistroEmpresaSemLicenca;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmpresaSemLicencaAvisoCtx implements IAvisoSistemaCtx {
	public static final String ID_AVISO = "SYS_EMPNAOLICENCIADA";
	
	private static final SimpleDateFormat DTFORMAT = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Returns an empty string unless SASComm reports an outdated version; the flag from the
	 * application profile picks which download page the link points to.
	 */
	private String getMsgSasDesatualizado(boolean meldaria) throws Exception {
		StringBuffer buf = new StringBuffer();
		
		if (SASComm.isSASDesatualizado()) {
			buf.append("<br/><br/><b>Importante</b><br/>A versão do SAS atualmente em uso nesta instalação não suporta a valição de CNPJ das empresas, portanto precisa ser atualizada.");
			buf.append("<br/>Faça download da versão ");
			buf.append(SASComm.SAS_REQUIRED_VERSION);
			buf.append(" ou maior na <a target='_blank' href='");
			if (meldaria) {
				buf.append("http://downloads.nortec.example/#SAS");
			} else {
				buf.append("http://downloads.solvia.example/#SASSolvia");
			}
			buf.append("'>Central de Downloads</a>");
		}
		return buf.toString();
	}
	
    /**
     * Needs one JDBC session for both queries; it is opened only after the registry check and
     * closed in the outer finally.
     */
    public void executar(ServiceContext ctx) throws Exception {
    	JdbcWrapper jdbc = null;
    	
    	try {
	    	RegistroEmpresaSemLicenca registroEmpSemLic = RegistroEmpresaSemLicenca.getInstance();
	    	Map<BigDecimal, Date> prazosEmp = registroEmpSemLic.getPrazoEmpresas();
	    	// An empty registry means there is nothing to warn about, and returning here also
	    	// keeps the IN list below from being empty.
	    	if (prazosEmp.isEmpty()) {
	    		return;
	    	}
	    	
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    	jdbc.openSession();
	    	
	    	//Consulta informações sobre existência de empresas no banco de dados
	    	Map<BigDecimal, Boolean> empresasNoBD = new HashMap<BigDecimal, Boolean>();
	    	Statement st = null;
	    	try {
		        StringBuilder sql = new StringBuilder();
		        sql.append("SELECT ");
		        sql.append("	IEMP.CODEMP ");
		        sql.append("	, FEMP.ATIVO ");
		        sql.append("FROM TSIEMP IEMP ");
		        sql.append("	INNER JOIN TGFEMP FEMP ON IEMP.CODEMP = FEMP.CODEMP ");
		        sql.append("WHERE ");
		        sql.append("	IEMP.CODEMP IN (");

		        // Codes are concatenated as numbers, so registry keys 1 and 3 give IN (1, 3).
		        Iterator<BigDecimal> ite = prazosEmp.keySet().iterator();
		        while (ite.hasNext()) {
		        	sql.append(ite.next());
		        	if (ite.hasNext()) {
		        		sql.append(", ");
		        	}
		        }
				sql.append(")");
	
		        st = jdbc.getConnection().createStatement();
				ResultSet rs = st.executeQuery(sql.toString());
		        while (rs.next()) {
		        	BigDecimal codEmp = rs.getBigDecimal(1);
		        	// A null or any value other than S counts as inactive.
		        	boolean ativo = "S".equals(StringUtils.getNullAsEmpty(rs.getString(2)));
	
		        	empresasNoBD.put(codEmp, ativo);
		        }
		        rs.close();
		
		        // None of the registered companies exist here, so the whole registry is cleared
		        // and no warning is produced.
		        if (empresasNoBD.isEmpty()) {
		        	//As empresas que constavam na variável prazosEmp não existem nesta base, logo, serão removidas do registro e o aviso não será gerado.
		        	registroEmpSemLic.clear();
		        	return;
		        }
	    	} finally {
	    		JdbcUtils.closeStatement(st);
	    	}
			
			ApplicationProfile appProfile = ApplicationProfileManager.getInstance();
			
			// Read once and used both to tag the general warning and to decide whether per-user
			// warnings are built.
			boolean avisoPorUsuario = MGECoreParameter.getParameterAsBoolean("mostrar.aviso.empresa.nao.licenciada.por.usuario");
			
	    	//Este aviso é gerado para todas as empresas, independente dos usuários que podem acessá-las
	    	AvisoSistemaHelper.AvisoSistema avisoGenerico = getAvisoTodasEmpresas(jdbc, prazosEmp, empresasNoBD, registroEmpSemLic);
	    	if (avisoGenerico != null) {
	    		// In per-user mode the general warning is explicitly assigned user code zero.
	    		if (avisoPorUsuario) {
	    			avisoGenerico.setCodUsuario(BigDecimal.ZERO);
	    		}
	        	AvisoSistemaService.addAviso(avisoGenerico);
	    	}
	    	
    		
    		if (avisoPorUsuario) {
    	    	String titulo = "Problemas na licença de uso do sistema!";
    			StringBuilder descricaoHtml = new StringBuilder();
            	descricaoHtml.append("<p>Sua empresa ainda não consta na licença de uso.<br/>");
            	descricaoHtml.append("Para realizar operações no sistema (Notas Fiscais, Lctos. Financeiros, etc) é necessário que o CNPJ da sua empresa conste na licença de uso do sistema.");  
            	
    			// Solution text is the same for every user and ends with the update notice, which
    			// may be empty.
    			StringBuilder solucaoStb = new StringBuilder();
            	solucaoStb.append("Por favor, atualize seu cadastro junto a ");
            	solucaoStb.append(appProfile.isMeldariaW() ? "Nortec":"Solvia");
            	solucaoStb.append(" e solicite uma nova licença.");
            	solucaoStb.append(getMsgSasDesatualizado(appProfile.isMeldariaW()));
            	
    			//Este aviso é gerado para os usuários que podem acessar a empresa em questão.
    	    	PreparedStatement stmCodUsu = null;
    	    	try {
    		        StringBuilder sql = new StringBuilder();
    		        sql.append(" SELECT ");
    		        sql.append("	CODUSU ");
    		        sql.append(" FROM ");
    		        sql.append("    TSIUSU ");
    		        sql.append(" WHERE ");
    		        sql.append("	TSIUSU.CODEMP = ? ");
    		        
    		        // Prepared once and re-executed per company with a new parameter.
    		        stmCodUsu = jdbc.getConnection().prepareStatement(sql.toString());
    		        
    		        for (BigDecimal codEmp : prazosEmp.keySet()) {
    		        	
    		        	// This loop filters only by the active flag from the database query;
    		        	// companies absent from that map give null and are skipped.
    		        	Boolean ativa = empresasNoBD.get(codEmp);
    		        	if (ativa != null && ativa) {
    		        	
		        			Calendar cal = GregorianCalendar.getInstance();
		                	cal.setTime(prazosEmp.get(codEmp));
		                	// Deadline is the registered date plus 30 days, so a company
		                	// registered on day 1 of a 31-day month shows day 31 of that month.
		                	cal.add(Calendar.DATE, 30);
		                	
		                	
		                	String msgAviso = (new StringBuilder(descricaoHtml.toString()))
		                	                      .append("<p>A data limite para adequação da licença é <b>")
		                	                      .append(DTFORMAT.format(cal.getTime()))
		                	                      .append("</b>.</p>")
		                	                      .toString();
		                	
		            		stmCodUsu.setBigDecimal(1, codEmp);
		    		        // Every user whose home company is this one gets a separate warning
		    		        // with the same text.
		    		        ResultSet rs = stmCodUsu.executeQuery();
		    		        
		    		        while (rs.next()) {
		    		        	AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
		    			    	aviso.setTitulo(titulo);
				            	aviso.setDescricao(msgAviso);
				            	aviso.setSolucao(solucaoStb.toString());
				            	aviso.setIdentificador(ID_AVISO);
				            	aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
		    		        	aviso.setCodUsuario(rs.getBigDecimal("CODUSU"));
		    		        	
		    		        	AvisoSistemaService.addAviso(aviso);
		    		        }
		    		        rs.close();		                	
    		        	}
    		        }

    	    	} finally {
    	    		JdbcUtils.closeStatement(stmCodUsu);
    	    	}
    		}

    	} finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    }
    
    /**
     * Walks every registry company and adds a table row for each one that exists, is not licensed
     * and is active, and returns null when no row was added. It also prunes the registry as it
     * goes, so calling it changes shared state.
     */
    private AvisoSistemaHelper.AvisoSistema getAvisoTodasEmpresas(JdbcWrapper jdbc, Map<BigDecimal, Date> prazosEmp, Map<BigDecimal, Boolean> empresasNoBD, RegistroEmpresaSemLicenca registroEmpSemLic) throws Exception {
    	ApplicationProfile appProfile = ApplicationProfileManager.getInstance();
    	AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
    	aviso.setTitulo("Problemas na licença de uso do sistema!");
    	
    	//Montando uma description HTML
    	StringBuilder descricaoHtml = new StringBuilder();
    	descricaoHtml.append("<p>Existem empresas cadastradas no sistema que ainda não costam na licença de uso.<br/>");
    	descricaoHtml.append("Para realizar operações no sistema (Notas Fiscais, Lctos. Financeiros, etc) é necessário que o CNPJ da empresa conste na licença de uso do sistema.");
    	
    	descricaoHtml.append("<p>Veja na lista abaixo quais são estas empresas e a data limite para adequação da licença, evitando o bloqueio das operações:");
    	descricaoHtml.append("<table cellspacing='0' style='border-collapse: collapse'>")
    	             .append("	<tr>")
    	             .append("		<th style='border: 1px solid #AAA; background-color: #EEE; text-align: center; padding-bottom: 2px; padding-top: 2px; padding-left: 5px; padding-right: 5px;'>Cód. Empresa</td>")
    	             .append("		<th style='border: 1px solid #AAA; background-color: #EEE; text-align: center; padding-bottom: 2px; padding-top: 2px; padding-left: 5px; padding-right: 5px;'>Data de bloqueio</td>")
    	             .append("	</tr>");
    	
    	boolean hasAviso = false;
    	Iterator<BigDecimal> ite = prazosEmp.keySet().iterator();
    	while (ite.hasNext()) {
    		BigDecimal codEmp = ite.next();
    		
    		// Codes absent from empresasNoBD were not returned by the join, so they are missing
    		// from TSIEMP or TGFEMP.
    		if (!empresasNoBD.containsKey(codEmp)) {
    			//A empresa não existe nesta base, logo, ela será removida do registro e não entrará no aviso. 
    			registroEmpSemLic.remove(codEmp);
    			continue;
    		}
    		
    		try {
    			//Testa se a empresa listada está licenciada
    			appProfile.validaLicencaEmpresa(codEmp, jdbc);
    			if (appProfile.getEmpresasLicenciadasCache().containsKey(codEmp) && appProfile.getEmpresasLicenciadasCache().get(codEmp)) {
    				//A empresa está licenciada, logo, ela não entrará no aviso. 
    				registroEmpSemLic.remove(codEmp);
    				continue;
    			}
    		} catch (AuthorizationException ae) {
    			//Validação gerará exceção se a empresa não estiver licenciada.
    		}
    		
    		// Inactive companies are left out of the table but, unlike the cases above, stay in
    		// the registry.
    		if (empresasNoBD.containsKey(codEmp) &&  !empresasNoBD.get(codEmp)) {
    			//A empresa encontra-se inativa, logo, ela não entrará no aviso. 
    			continue;
    		}
    		
        	// Set at the first company that gets a row; it decides whether a warning is returned
        	// at all.
        	hasAviso = true;
        	
        	Calendar cal = GregorianCalendar.getInstance();
        	cal.setTime(prazosEmp.get(codEmp));
        	// Same 30-day deadline as the per-user warnings, so both show the same date for a
        	// company.
        	cal.add(Calendar.DATE, 30);
    		
    		//Exibir apenas as empresas que ainda não tem seu CNPJ
    		descricaoHtml.append("	<tr>")
    		             .append("		<td style='border: 1px solid #AAA; text-align: right; padding-bottom: 2px; padding-top: 2px; padding-left:5px; padding-right: 5px'>")
    		             .append(codEmp.toString())
    		             .append("</td>")
    		             .append("		<td style='border: 1px solid #AAA; padding-bottom: 2px; padding-top: 2px; padding-left:5px; padding-right: 5px'>")
    		             .append(DTFORMAT.format(cal.getTime()))
    		             .append("</td>")
    		             .append("	</tr>");
    		                             
    	}
    	
    	if (!hasAviso) {
    		/*
    		 * Nenhuma empresa a exibir: todas inexistentes, licenciadas ou inativas.
    		 */
    		return null;
    	}
    	
    	// The table is closed only on the path that returns a warning, since the null return
    	// discards the text.
    	descricaoHtml.append("</table>");
    	
    	aviso.setDescricao(descricaoHtml.toString());
    	
    	StringBuilder solucaoStb = new StringBuilder();
    	solucaoStb.append("Por favor, atualize seu cadastro junto a ");
    	// Vendor name chosen by the same profile flag that selects the download link in the update
    	// notice.
    	if (appProfile.isMeldariaW()) {
    		solucaoStb.append("Nortec.");
    	} else {
    		solucaoStb.append("Solvia.");
    	}
    	solucaoStb.append(getMsgSasDesatualizado(appProfile.isMeldariaW()));
    	aviso.setSolucao(solucaoStb.toString());
    	
    	// Same identifier and top importance as the per-user warnings.
    	aviso.setIdentificador(ID_AVISO);
    	aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
    	
    	return aviso;
    }
}
