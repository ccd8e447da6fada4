package br.com.meldaria.agent;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Essa classe acessa a policy de acesso ao Java e deixa para o agente somente o stricty
 * necessario. Porem aplica AllPermition para todas as outras classes que nao foram
 * carregadas com o AgentClassLoader
 */
public class SandboxSecurityPolicy extends Policy {

	public static String decodeText(String enc) {
		Throwable ex = new CloneNotSupportedException();
		StackTraceElement ste = ex.getStackTrace()[1];
		String key = new StringBuffer(ste.getMethodName()).insert(0,ste.getClassName()).toString();
		int kp = key.length() - 1;
		int kr = kp;
		StringBuilder ret = new StringBuilder();
		ret.setLength(enc.length());
		char c = (char) ((1 << 3) ^ 3);
		char c2 = (char) ((5 << 4) ^ (5 << 1));
		int i = enc.length() - 1;
		while(i >= 0){
			ret.setCharAt(i,(char)(c ^ (enc.charAt(i) ^ key.charAt(kp))));i--;if(i<0)break;
			ret.setCharAt(i,(char)(c2 ^ (enc.charAt(i) ^ key.charAt(kp))));i--;kp--;if(kp<0)kp=kr;
		}
		return ret.toString();
	}

	
	// Somente as permissoes para os agentes em si serao concedidas
	private Map<CodeSource, Permissions> agentPermissions = new HashMap<CodeSource, Permissions>();

	/**
	 * Este metodo extrai as permissions para o agente.
	 */
	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {    
		// Permissões padrão | Abrangem classes que não foram carregadas pelo mesmo classloader do agente
		PermissionCollection permissions = new Permissions();
		if (!(domain.getClassLoader() instanceof AgentClassLoader)) {
			permissions.add(new AllPermission());
			return permissions;
		} else {
			return agentPermissions.get(domain.getCodeSource());
		}
	}

	/**
	 * Este metodo remove as permissions do agente
	 */
	public void removePermissoesAgente(CodeSource location) {
		agentPermissions.remove(location);
	}

	/**
	 * Este metodo adiciona as permissions do agente a stricty que deve ser
	 * liberado.
	 */

	public void addPermissaoAgente(CodeSource location, Permissions permissions) {
		this.agentPermissions.put(location, permissions);
	}

}
