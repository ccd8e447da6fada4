/*
 * Stores a PKCS12 certificate file and its encrypted password for a CGC_CPF record, then checks
 * that the pair opens. processFields drives both hooks. On insert, which has no ModifingFields, it
 * always writes the uploaded file and encrypts INTERNO. On update it does each step only when that
 * field changed and is non-empty. The uploaded bytes come from the HTTP session attribute
 * cadastro.certificado.digital, so the upload must happen in the same session before saving.
 * Whenever either step ran, validateKeyStore reloads the written file with the decrypted password,
 * and validateCNPJ runs on every save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Crypter;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.ejb.FinderException;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class CertificadoDigitalListener extends PersistenceEventAdapter {
 
   private static final long serialVersionUID = 8658192236372785124L;

@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	processFields((DynamicVO) event.getVo(), null);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
    	processFields((DynamicVO) event.getVo(), event.getModifingFields());
    }
   
    
    private void processFields(DynamicVO vo, ModifingFields modFields) throws Exception {
    	
    	boolean revalidate = false;
    	
    	// A null modFields marks an insert, where an uploaded file is always required.
    	if (modFields == null || (modFields.isModifing("NOMEARQUIVO") && StringUtils.isNotEmpty(vo.asString("NOMEARQUIVO")))) {
    		
    		HttpSession sesion = ServiceContext.getCurrent().getHttpRequest().getSession();
        	FileItem fileItem = (FileItem) sesion.getAttribute("cadastro.certificado.digital");
        	if (fileItem == null) {
        		throw SKError.registry(TSLevel.ERROR, "CORE_E01874", new Exception("Erro ao carregar o arquivo do Certificado Digital ou ele está sendo utilizado em outro registro. Tente selecionar o arquivo do Certificado Digital novamente."));
        	}
        	byte[] fileBytes = fileItem.get();
            
        	// Creates the base folder on first use, so the write below does not fail on a missing
        	// directory.
        	File file = new File(DigitalSignatureManager.getBaseFolder());
        	if (!file.exists()) {
        		file.mkdirs();
        	}
        	// The file is named after CGC_CPF, so a new upload for the same CPF/CNPJ overwrites
        	// the earlier file.
        	file = getCertificateFile(vo.asString("CGC_CPF"));
    
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(fileBytes);
            fos.flush();
            fos.close();
            
            revalidate = true;
    	}
    	
    	if (modFields == null || (modFields.isModifing("INTERNO") && StringUtils.isNotEmpty(vo.asString("INTERNO")))) {
    		// INTERNO arrives as the typed password and is replaced by its encrypted form before
    		// saving. validateKeyStore decrypts it again to open the file.
    		byte[] pass = vo.asString("INTERNO").getBytes();
        	vo.setProperty("INTERNO", new String(encrypt(pass)));
        	if(modFields != null){
        		// INTERNO was changed inside the listener, so the framework is asked to re-read
        		// the VO.
        		modFields.setReavaliate(true);
        	}
        	
        	revalidate = true;
    	}
    	
    	if (revalidate) {
    		validateKeyStore(vo);
    	}
    	
    	validateCNPJ(vo);
    }
    
    /**
     * Opens the stored file as PKCS12 using the decrypted INTERNO. A wrong password, an unreadable
     * file or a keystore with no alias all stop the save, and failures in loading are reported as
     * CORE_E01875 by the catch.
     */
    private void validateKeyStore(DynamicVO vo) throws Exception {
    	try {
    		
    		FileInputStream inputStream = new FileInputStream(getCertificateFile(vo.asString("CGC_CPF")));
        	String pass = new String(decrypt(vo.asString("INTERNO").getBytes()));
    		KeyStore store = KeyStore.getInstance("PKCS12");
        	store.load(inputStream, pass.toCharArray());

        	if (!store.aliases().hasMoreElements()) {
        		throw SKError.registry(TSLevel.ERROR, "CORE_E01876", new Exception("Erro ao cadastrar certificado digital. Não foi possível obter um alias para o certificado informado."));
        	}
    	} catch (Exception e) {
    		throw SKError.registry(TSLevel.ERROR, "CORE_E01875", new Exception("Erro ao cadastrar certificado digital. Por favor, verifique os dados do certificado/senha e tente novamente."));
    	}
    }
    
    /**
     * Looks up CertificadoDigital with CGC_CPF as the primary key. A FinderException means the key
     * is free and the method returns, with the finally block still closing the session. Finding a
     * row falls through to the duplicate error CORE_E01877.
     */
    private void validateCNPJ(DynamicVO vo) throws Exception {
    	
    	JdbcWrapper jdbc = null;
    	try {
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();

    		dwfEntityFacade.findEntityByPrimaryKeyAsVO("CertificadoDigital", new Object[]{vo.asString("CGC_CPF")});
    	} catch (FinderException e) {
    		return;
    	}finally {
  			JdbcWrapper.closeSession(jdbc);
    	}
    	
    	throw SKError.registry(TSLevel.ERROR, "CORE_E01877", new Exception("Erro ao cadastrar certificado digital. Já existe um certificado digital cadastrado com o CPF/CNPJ " + StringUtils.formataCgcCpf((String) vo.getProperty("CGC_CPF"))));
    	
    }
    
    
    
    private File getCertificateFile(String cgcCpf) {
    	// Rejects names that could point outside the base folder: empty, "." or "..", any '/' or
    	// '\', or any name that File.getName would shorten. For example, "a/b" fails and
    	// "12345678000199" passes.
    	if (cgcCpf != null && (cgcCpf.isEmpty() || ".".equals(cgcCpf) || "..".equals(cgcCpf)
    			|| cgcCpf.indexOf('/') >= 0 || cgcCpf.indexOf('\\') >= 0
    			|| !new File(cgcCpf).getName().equals(cgcCpf))) {
    		throw new IllegalArgumentException("CPF/CNPJ inválido para o arquivo do Certificado Digital.");
    	}
    	// The name is appended directly to the getBaseFolder() string; no separator is added here.
    	return new File(DigitalSignatureManager.getBaseFolder() + cgcCpf);
    }
    
    private byte[] encrypt(byte[] source) throws Exception {
		Crypter crypter = new Crypter();
		return crypter.encrypt(source);
	}
    
    private byte[] decrypt(byte[] encryptedBytes) throws Exception {
		Crypter crypter = new Crypter();
		return crypter.decrypt(encryptedBytes);
	}
    
}
