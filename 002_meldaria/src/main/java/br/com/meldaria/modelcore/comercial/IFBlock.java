/*
 * A one-method contract for a block whose evaluation returns an untyped Object.
 */
package br.com.meldaria.modelcore.comercial;

public interface IFBlock {
	   public abstract Object evl();
	}
