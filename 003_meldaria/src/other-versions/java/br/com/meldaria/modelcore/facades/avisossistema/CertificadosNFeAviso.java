/*
 * At most about once a day per instance, finds registered NF-e signing certificates that expire
 * within a configured number of days and rebuilds the SYS_CERTIFICADOSNFE warnings from them.
 * executar first asks shouldBeRun, then gets the certificate list from getCertAhExpirarSanNFe.
 * Next it deletes the replies and warnings previously stored under that identifier, and writes one
 * AvisoSistema per chunk of HTML description that fits in 1900 UTF-8 bytes. ultimaExecucao is the
 * state shared between shouldBeRun and executar. It is set after a successful run or when the
 * certificate list cannot be read; other failures leave it unchanged, so the next call tries
 * again.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.util.CertificationRegister;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.cert.CertificateExpiredException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Classe que gera aviso de certificados
 * NFe que estão próximos de expirar.
 * 
 *
 */
public class CertificadosNFeAviso implements IAvisoSistema {


    private final  String ID_AVISO = "SYS_CERTIFICADOSNFE";
    /**
     * 1440 minutes; shouldBeRun runs again only once strictly more than this has elapsed.
     */
    private static final long INTERVALO_MINUTOS = 60 * 24;    // 1 dia
    /**
     * Byte limit, measured in UTF-8, for each DESCRICAO written; longer lists are split across
     * several warnings.
     */
    private static final int TAMANHO_DESCRICAO = 1900;
    
    /**
     * Null until the first run completes, which makes the first call always run.
     */
    private Timestamp ultimaExecucao;

    /**
     *  (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema#executar()
     */
    @Override
    public void executar() throws Exception
    {
    	
    	if(!shouldBeRun())
    		return;
    	
    	JapeSession.SessionHandle hndl = null;
    	
        try
        {
            hndl = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            
            Collection<Element> certificados = null;
            
            try {	            
	            // When the list cannot be built, the timestamp is still recorded, so the next
	            // attempt waits a full interval instead of retrying on every call.
	            certificados = getCertAhExpirarSanNFe();
            }
            catch(Exception e){
            	System.out.println("Erro no diagnóstico de certificados de emissão de NF-e: Não foi possível obter lista de certiticados.");
            	e.printStackTrace();
            	ultimaExecucao = new Timestamp(System.currentTimeMillis());
            	return;
            	
            }
            
            FinderWrapper finderAvisoLidos = new FinderWrapper("RespostaAvisoSistema", " EXISTS(SELECT 1 FROM TSIAVI AVI WHERE AVI.IDENTIFICADOR = ? AND this.NUAVISO = AVI.NUAVISO)",new Object[]{ID_AVISO});
            
            // Replies are deleted before the warnings because they are selected through an EXISTS
            // join on TSIAVI by NUAVISO; once the warnings are gone that subquery would match
            // nothing.
            dwfFacade.removeByCriteria(finderAvisoLidos);
            
            FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?",new Object[]{ID_AVISO});
            
            dwfFacade.removeByCriteria(finderAviso);
            
            // With an empty list the old warnings have already been removed and none are created,
            // so the warning clears itself.
            if(!certificados.isEmpty()){
            	
            	List<String> lisAvisos = new ArrayList<String>();
            	String tituloDescr = "Existem certificados que estão próximos de expirar ou já expiraram, isto pode comprometer as rotinas de geração de Notas Fiscais Eletrônicas (NF-e e NFS-e)<br/>Informação dos certififados digitais que estão expirando:";
        		StringBuilder descrCompleta = new StringBuilder( tituloDescr );
        		
        		// One-based position of the next certificate, used only to detect the last
        		// iteration so the final chunk gets stored.
        		int proxCertDaLista = 1;
            	for(Element cert : certificados){
	    			StringBuilder descricao = new StringBuilder();
	    			descricao.append("\n<br/><br/><b>CNPJ ou CPF:</b> ");
	    			descricao.append(cert.getAttributeValue("cnpj"));
	    			
	    			descricao.append("\n<br/><b>Empresa:</b> ");
	    			descricao.append(cert.getAttributeValue("razsoc"));
	    			
	    			descricao.append("\n<br/><b>Validade ini.:</b> ");
	    			descricao.append(cert.getAttributeValue("valIni"));
	    			
	    			descricao.append("\n<br/><b>Validade fin.:</b> ");
	    			descricao.append(cert.getAttributeValue("valFin"));
	    			
	    			descricao.append("\n<br/><b>");
	    			// The "expirado" attribute set in getCertAhExpirarSanNFe selects the label,
	    			// "true" giving the already-expired wording.
	    			descricao.append(Boolean.valueOf(cert.getAttributeValue("expirado"))?"Dias já expirados: ":"Dias para expirar: ");
	    			descricao.append("</b>");
	    			// The absolute value prints the day count without a sign whichever label
	    			// precedes it.
	    			descricao.append(new BigDecimal(cert.getAttributeValue("dias")).abs());
	    			descricao.append("\n<br/><b>Arquivo: </b>");
	    			descricao.append(cert.getAttributeValue("filename"));
	    			
	    	    	// E.g. a chunk of 1800 bytes plus an entry of 150 gives 1950 > 1900, so the
	    	    	// chunk is stored and a new one starts with the title and this entry; one
	    	    	// entry larger than the limit is still kept whole.
	    	    	if((descrCompleta.toString().getBytes("UTF-8").length + 
	    	    			descricao.toString().getBytes("UTF-8").length) <= TAMANHO_DESCRICAO){
	    				descrCompleta.append(descricao);
	    	    	}else{
	    	    		lisAvisos.add(descrCompleta.toString());
	    	    		descrCompleta.setLength(0);
	    	    		descrCompleta.append(tituloDescr);
	    	    		descrCompleta.append(descricao);
	    	    	}
	    	    	proxCertDaLista ++;
	    	    	// With 3 certificates the counter reaches 4 on the third pass, which stores
	    	    	// the chunk still being built.
	    	    	if(proxCertDaLista > certificados.size())
	    	    		lisAvisos.add(descrCompleta.toString());
            	}
		    	for(String descricao : lisAvisos){
		            DynamicVO cerAvisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
		            cerAvisoVO.setProperty("TITULO", "Certificados digitais para emissão de nota fiscal eletrônica estão expirando");
		            cerAvisoVO.setProperty("DESCRICAO", descricao.toString());
		            cerAvisoVO.setProperty("SOLUCAO", "Entre em contato com a entidade emissora do certificado digital para renovar seu certificado.");
		    		cerAvisoVO.setProperty("TIPO", "S");
		            cerAvisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
		            cerAvisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
		            dwfFacade.createEntity("AvisoSistema", (EntityVO) cerAvisoVO);
            	}
            }
            // Recorded only when the warnings were rebuilt without an exception.
            ultimaExecucao = new Timestamp(System.currentTimeMillis()); 
        }
        catch (Exception e) 
        {
        	System.out.println("Não foi possível efetuar verificação de certificados NFe.");
        	e.printStackTrace();
        	// Failures caught here leave ultimaExecucao as it was, so the next call runs the check
        	// again.
        	return;
        }
        finally
        { 
            JapeSession.close(hndl);
        }
    }
    
    
    private Collection<Element> getCertAhExpirarSanNFe() throws Exception{

    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    	AssinadorNFe assinadorNFe;

    	long now = System.currentTimeMillis();

    	// Number of days before expiry at which a certificate is reported; intValue drops any
    	// fraction.
    	final BigDecimal numDias =
    			(BigDecimal) MGECoreParameter.getParameter("mge.dias.aviso.expirar.certificado.sannfe");

    	final int numDiasMostraTela = numDias.intValue();

    	Collection<Element> certificadosAhExpirar = new ArrayList<Element>();
    	SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    	Collection<Element> certificados = CertificationRegister.getInstance().carregarCertificadosElement();    		

    	assinadorNFe = null;
    	for (Element element : certificados) {
    		// Detaching removes the element from its parent so it can be edited and returned on
    		// its own.
    		Element certElem = (Element)element.detach();
    		String cnpj = certElem.getAttributeValue("cnpj");

    		assinadorNFe = null;
    		// A certificate whose signer cannot be loaded is skipped silently.
    		try {
    			assinadorNFe = AssinadorNFe.getInstance(cnpj);
    		}
    		catch(Exception e) {
    			// ignora, o certificado é desconsiderado
    		}

    		if (assinadorNFe != null) {
					Timestamp dataFin = new Timestamp(assinadorNFe.getX509Certificate().getNotAfter().getTime());
					// The comparison is strict, so with a parameter of 30 a certificate exactly 30
					// days away is not reported.
					int dif = TimeUtils.getDifference(dataFin, new Timestamp(now),false);
					
					if (dif < numDiasMostraTela) {
						certElem.setAttribute("dias", Integer.toString(dif));
						boolean expired = false;
						// checkValidity throws CertificateExpiredException once the current time
						// is past notAfter, which marks the entry as expired; other validity
						// exceptions propagate to executar.
						try {
							assinadorNFe.getX509Certificate().checkValidity();
						} catch (CertificateExpiredException e) {
							expired = true;
						}
						//não enviar no Element
						certElem.removeAttribute("passw");
						certElem.removeAttribute("alias");
						certElem.setAttribute("valIni", sf.format(assinadorNFe.getX509Certificate().getNotBefore()));
						certElem.setAttribute("valFin", sf.format(assinadorNFe.getX509Certificate().getNotAfter()));
						certElem.setAttribute("expirado" , Boolean.toString(expired));
						// Default text kept when no company matches the number.
						String razSoc =  "CNPJ não encontado no cadastro"; 

						Collection result = null;
						
						//Mais de 11 caracteres é CNPJ, senão é CPF
						String where = null;
						
						// More than 11 characters after trimming is looked up as a CNPJ in CGC;
						// otherwise as the responsible person's CPF in CPFRESP, with its own
						// default text.
						if(cnpj.trim().length() > 11){
							where = "this.CGC = ?";
						}
						else {
							where = "this.CPFRESP = ?";
							razSoc = "CPF do responsável não encontado no cadastro";
						}

						result = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", where, new Object[]{cnpj}));

						// Only the first matching company is used.
						if(!result.isEmpty()){
							DynamicVO vo = (DynamicVO)result.iterator().next();
							razSoc = vo.asString("RAZAOSOCIAL");
						}
						
						certElem.setAttribute("razsoc", razSoc);
						certificadosAhExpirar.add(certElem);
					}
    		}
    	}

    	return certificadosAhExpirar;

    }
    
    private boolean shouldBeRun() {
		if(ultimaExecucao == null) {
			return true;
		}
		// True only when strictly more than INTERVALO_MINUTOS have passed since the last recorded
		// run.
		if(TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS){
			return true;
		}
		return false;
	}

}
