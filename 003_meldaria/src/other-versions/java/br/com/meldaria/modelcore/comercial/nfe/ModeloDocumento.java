/*
 * Groups the electronic documents and batches of one document model. Each batch added is stamped
 * with its sending option, which is taken from the model's emission type.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.util.ArrayList;
import java.util.List;

class ModeloDocumento {

	public interface TipoDocumento {
		public static final int NFE = 0;
		public static final int CTE = 1;
	}

	int codigo;
	int tipoEmissao;
	int tipoDocumento;
	List<DocumentoEletronico> notas;

	final List<LoteNFe> lotes;
	boolean ehContigenciaOffLine;

	ModeloDocumento(int codigo, int tipoDocumento) {
		this.codigo = codigo;
		notas = new ArrayList<DocumentoEletronico>();
		// Stays -1 until a caller sets the emission type, so a batch added before then gets
		// opcaoEnvio -1.
		tipoEmissao = -1;
		lotes = new ArrayList<LoteNFe>();
		this.tipoDocumento = tipoDocumento;
	}

	public void addLote(LoteNFe loteNFe, String siglaUf) {
		lotes.add(loteNFe);
		// se for contigencia svc precisa saber para qual opcaoEnvio enviar
		// depois
		if (tipoDocumento == TipoDocumento.NFE && tipoEmissao == 6) {
			loteNFe.opcaoEnvio = SvcPorUf.buscaSvcPorUf(siglaUf);
		} else {
			loteNFe.opcaoEnvio = tipoEmissao;
		}

	}
}
