/*
 * Orders transaction messages by ascending rowno, so sorting a list with it puts the messages back
 * in row order; the transaction message given to the constructor is only stored.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import java.util.Comparator;

class MessageRownoComparator implements Comparator<ProcessamentoRetornoHelper.TransactionableMessage.Message> {
	
	final ProcessamentoRetornoHelper.TransactionableMessage transactionableMessage; 

	MessageRownoComparator(ProcessamentoRetornoHelper.TransactionableMessage transactionableMessage) {
		super();
		this.transactionableMessage = transactionableMessage;
	}

	public int compare(ProcessamentoRetornoHelper.TransactionableMessage.Message o1, ProcessamentoRetornoHelper.TransactionableMessage.Message o2) {
		return o1.rowno - o2.rowno;
	}
	
}
