package br.com.meldaria.modelcore.oem.task;

import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;
import br.com.meldaria.modelcore.oem.model.OEMAppBean;
import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class OEMInstallTask implements OEMTask {

	private final String taskKey;
    private final OEMAppBean.OEMAppDataBean appData;
    private final JarFile jarFile;

    public OEMInstallTask(OEMAppBean.OEMAppDataBean appData, JarFile jarFile) {
        this.appData = appData;
        this.jarFile = jarFile;
        this.taskKey = String.format(AuthenticationServiceContext.decodeWithCallerClass(""), appData.getId(), appData.getPartnerId());
    }


    @Override
    public OEMTaskType type() {
        return OEMTaskType.INSTALL;
    }

    @Override
    public String taskId() {
        return taskKey;
    }

    @Override
    public OEMResult execute() throws Exception {

    	 System.out.println(AuthenticationServiceContext.decodeWithCallerClass("") + appData.getId() + AuthenticationException.decodeWithCallerName("") + appData.getUrlDownload());
    	URL u = new URL(appData.getUrlDownload());
    	try (JarInputStream instream = new JarInputStream(u.openStream())) {
            String agentClass = null;
            Manifest manifest = instream.getManifest();
            agentClass = manifest.getMainAttributes().getValue(AuthenticationServiceContext.decodeWithCallerClass(""));
            if (StringUtils.isEmpty(agentClass)) {
                throw SKError.registry(TSLevel.ERROR, AuthenticationException.decodeWithCallerName(""), new Exception(AuthenticationServiceContext.decodeWithCallerClass("")));
            }

            // Carrega a classe indicada no manifesto do pacote baixado e invoca seu método com o tipo da tarefa
            URL[] urls = new URL[] { u };
            
            URLClassLoader loader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
            Class<?> classate = loader.loadClass(agentClass);
            Method target = classate.getMethod(AuthenticationException.decodeWithCallerName(""), String[].class);
    	    String[] taskArgs = new String[] { type().name() };
	        target.invoke(this, (Object) taskArgs);
	        
	        OEMResult response = new OEMResult();
	        response.body = XMLUtils.buildCDATAElement(AuthenticationServiceContext.decodeWithCallerClass(""), AuthenticationException.decodeWithCallerName(""));
	        
	        return response;
    	}

    }
}
