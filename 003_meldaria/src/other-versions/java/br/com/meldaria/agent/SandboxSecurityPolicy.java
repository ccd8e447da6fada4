/*
 * Gives every protection domain not loaded by an AgentClassLoader all permissions, and gives
 * agent-loaded code only the permissions registered for its CodeSource through addPermissaoAgente.
 */
package br.com.meldaria.agent;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

public class SandboxSecurityPolicy extends Policy {

	/**
	 * One Permissions set per agent code source; registering the same source again replaces the
	 * earlier set.
	 */
	private Map<CodeSource, Permissions> permissoesAgentes = new HashMap<CodeSource, Permissions>();

	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {
		PermissionCollection pc = new Permissions();

		if (!(domain.getClassLoader() instanceof AgentClassLoader)) {
			pc.add(new AllPermission());
		} else {
			// Yields null when this code source was never registered or has since been removed.
			pc = permissoesAgentes.get(domain.getCodeSource());
		}

		return pc;
	}

	public void addPermissaoAgente(CodeSource codeSourceAgente, Permissions permissoesAgente) {
		this.permissoesAgentes.put(codeSourceAgente, permissoesAgente);
	}

	public void removePermissoesAgente(CodeSource codeSourceAgente) {
		this.permissoesAgentes.remove(codeSourceAgente);
	}

}
