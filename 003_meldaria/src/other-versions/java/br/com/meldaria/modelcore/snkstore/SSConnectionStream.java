/*
 * Wraps one HTTP POST to the store portal with Commons HttpClient. The constructor first probes
 * the connection-verification service on the name-based base URL. If building, sending or
 * validating that probe throws, it retries on the fixed IP base, and if that also fails it throws
 * with MSG_ERRO_CONEXAO as a prefix. After a probe succeeds, the real POST for the caller's path
 * and type is built on whichever base answered. Callers then optionally set an entity, call
 * executeMethod, read the body, call throwErrosIfAny and call releaseConnection, all on the shared
 * post and client fields.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.Scanner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class SSConnectionStream
{
    /**
     * The host is chosen once, when the class loads, from the application profile.
     */
    private static final String PLACE_URL = "http://store." + (ApplicationProfileManager.getInstance().isJivaW() ? "vendor-j" : "vendor-s") + ".example";
    private static final String PLACE_IP = "http://203.0.113.10";

    /**
     * These type codes pick the header set that buildPostMethod applies.
     */
    public static final int CONNECTION_TYPE_INPUT_OCT = 1;
    public static final int CONNECTION_TYPE_OUTPUT_OCT = 2;
    public static final int CONNECTION_TYPE_SS_SERVICE_BROKER = 3;

    private static String MSG_ERRO_CONEXAO = "Não foi possível efetuar conexão de seu servidor com o Portal da Loja. HTTP STATUS 601. Erro: ";

    private PostMethod post = null;
    private HttpClient client = null;
    private RequestEntity requestEntity = null;

    public SSConnectionStream(String path, int connectionType) throws Exception
    {
        // Records which base URL passed the probe, so the final post goes to the same base.
        boolean useDefault = true;
        
        try
        {
            post = buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER);
            validateConnection(post);
        }
        catch (Exception ex)
        {
            useDefault = false;
            
            try
            {
                post = buildPostMethod(useDefault, "/restxml/services/VerifyConnectionService", CONNECTION_TYPE_SS_SERVICE_BROKER);
                validateConnection(post);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                
                throw new Exception(MSG_ERRO_CONEXAO + e.getMessage());
            }
            
        }

        // Replaces the probe's post, and buildPostMethod also replaces client, so the new client
        // and post are the pair later used by executeMethod.
        post = buildPostMethod(useDefault, path, connectionType);
    }
    
    
    /**
     * Sends a minimal XML body and succeeds only when the response root has success="true".
     * Otherwise it throws with the root's "mensagem" text, which the constructor catches to decide
     * on the fallback. The body is copied into an array before the connection is released, so
     * parsing happens afterwards.
     */
    private void validateConnection(PostMethod method) throws Exception
    {
        RequestEntity requestEntity = new StringRequestEntity("<requestElem/>", "application/xml", "ISO-8859-1");
        
        method.setRequestEntity(requestEntity);
        
        int result = client.executeMethod(method);
      
        byte[] response = method.getResponseBody();
        
        method.releaseConnection();
        
        Document doc = com.meldaria.util.XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
        
        Element docRoot = doc.getRootElement();
        
        System.out.println(result);
        
        if(!"true".equals(com.meldaria.util.XMLUtils.getRequiredAttributeAsString(docRoot, "success")))
        {
            throw new Exception(com.meldaria.util.XMLUtils.getRequiredAttributeAsString(docRoot, "mensagem"));
        }
    }

    /**
     * Each call creates a new HttpClient and stores it in the field. An unknown connectionType
     * throws before the post is returned, but the client has already been replaced.
     */
    private PostMethod buildPostMethod(boolean useDefault, String path, int connectionType) throws Exception
    {
        StringBuffer stringUrl = useDefault ? new StringBuffer(PLACE_URL) : new StringBuffer(PLACE_IP);
        stringUrl.append(path);
        client = new HttpClient();
        PostMethod postMethod = new PostMethod(stringUrl.toString());

        switch(connectionType)
        {
        case CONNECTION_TYPE_INPUT_OCT:
            setInputOctOptions(postMethod);
            break;
        case CONNECTION_TYPE_OUTPUT_OCT:
            setOutputOctOptions(postMethod);
            break;
        case CONNECTION_TYPE_SS_SERVICE_BROKER:
            setSnkStoreServiceBrokerOptions(postMethod);
            break;
        default:
            throw new Exception("Tipo de conexão inexistente.");
        }

        return postMethod;
    }
    
    private void setOutputOctOptions(PostMethod method) throws Exception
    {
        method.setRequestHeader("Content-Type", "application/octet-stream"); 
    }
    
    private void setSnkStoreServiceBrokerOptions(PostMethod method) throws Exception
    {
        method.setRequestHeader("Content-Type", "application/xml"); 
    }
    
    
    /**
     * Marks an empty request that expects a binary response.
     */
    private void setInputOctOptions(PostMethod method) throws Exception
    {
        method.setRequestHeader("Accept", "application/octet-stream");
        method.setRequestHeader("Content-Length", "0");
    }
    

    /**
     * The entity from setRequestEntity is attached only if one was given; otherwise the post is
     * sent as built. Returns the HTTP status code.
     */
    public int executeMethod() throws Exception
    {
        if(requestEntity != null)
        {
            post.setRequestEntity(requestEntity);
        }
        return client.executeMethod(post);
    }
    

    public void setRequestEntity(RequestEntity requestEntity) throws Exception
    {
        this.requestEntity = requestEntity;
    }

    public byte[] getResponseBody() throws Exception
    {
        return post.getResponseBody();
    }

    public void releaseConnection()
    {
        post.releaseConnection();
    }

    /**
     * Must be called after executeMethod. Only 200 and 204 pass. Any other status throws, with a
     * generic message plus the code when there is no body, or with the body read in full (the
     * "\\Z" delimiter takes everything up to end of input) and cut to its first 1000 characters.
     * For example, a 3000-character error page gives a message of 1000 characters.
     */
    public void throwErrosIfAny() throws Exception
    {
        int statusCode = post.getStatusCode();

        if ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_NO_CONTENT))
        {
            byte[] response = post.getResponseBody();
            String errorMsg;

            if (response == null)
            {
                errorMsg = new StringBuffer("Erro ao processar requisição. HTTP STATUS: ").append(statusCode).toString();
            }
            else
            {
                Scanner scanner = new Scanner(new String(response));
                scanner.useDelimiter("\\Z");
                errorMsg = scanner.next();
            }

            throw new Exception(errorMsg.substring(0, Math.min(1000, errorMsg.length())));
        }
    }
}
