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
 * Classe de Política de Acesso. Classes carregadas pelo {@link AgentClassLoader} recebem
 * apenas as permissões explicitamente registradas; as demais recebem todas as permissões.
 */
public class SandboxSecurityPolicy extends Policy {

	private Map<CodeSource, Permissions> agentPermissions = new HashMap<CodeSource, Permissions>();
	
	
	public void removePermissoesAgente(CodeSource cs){
		this.agentPermissions.remove(cs);
	};
	
	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {
		Permissions perms = null;
		PermissionCollection collection = new Permissions();
		if (domain.getClassLoader() instanceof AgentClassLoader) {
			perms = this.agentPermissions.get(domain.getCodeSource());
		} else {
			collection.add(new AllPermission());
			return collection;
		}
		return perms;
	}

	/**
	 * Registra as Permissões do Agente identificado pelo {@link CodeSource}
	 * @param cs - Identificação do Agente
	 * @param perms - Permissões a terem acesso através da security do Java
	 */
	public void addPermissaoAgente(CodeSource cs, Permissions perms){
		this.agentPermissions.put(cs, perms);
	}

}
