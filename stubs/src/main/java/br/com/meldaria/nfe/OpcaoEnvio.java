// Replacement for br.com.meldaria.nfe.OpcaoEnvio (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe;

/**
 * Where a document is sent: the state's authorizer, the national environment or a contingency one.
 */
public enum OpcaoEnvio {
	SEFAZ, AN, SCAN, SVCAN, SVCRS
}
