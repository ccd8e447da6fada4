/*
 * Groups notes and batches under one document model code. addLote stores a batch and sets its
 * opcaoEnvio: for the NFE type with tipoEmissao 6 it comes from SvcPorUf, otherwise it is a copy
 * of tipoEmissao.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.util.ArrayList;
import java.util.List;

public class ModeloDocumento
{
	int codigo;
	int tipoEmissao;
	int tipoDocumento;
    List<DocumentoEletronico> notas;
    final List<LoteNFe> lotes;
    boolean ehContigenciaOffLine;

    ModeloDocumento(final int codigo, final int tipoDocumento) {
		this.codigo = codigo;
		this.notas = new ArrayList<>();
		// Stays -1 until a caller sets it, so batches added before then get opcaoEnvio -1.
		this.tipoEmissao = -1;
		this.lotes = new ArrayList<>();
		this.tipoDocumento = tipoDocumento;
	}

    public void addLote(final LoteNFe loteNFe, final String uf)
	{
		this.lotes.add(loteNFe);

		if (tipoDocumento == TipoDocumento.NFE && tipoEmissao ==6)
		{
			loteNFe.opcaoEnvio = SvcPorUf.buscaSvcPorUf(uf);
		} else
		{
			loteNFe.opcaoEnvio = tipoEmissao;
		}
	}

	public interface TipoDocumento
	{
		int NFE = 0;
		int CTE = 1;
	}
}
