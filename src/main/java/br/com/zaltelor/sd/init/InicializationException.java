/*
 * Unchecked exception with a message and cause, raised when startup dependency handling fails.
 */
package br.com.zaltelor.sd.init;

public class InicializationException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public InicializationException(final String mensagem, final Throwable e) {
		super(mensagem, e);
	}

}
