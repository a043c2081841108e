/*
 * Unchecked exception whose only constructor always gives the same fixed message.
 */
package br.com.zaltelor.sd.init.model;

public class UsuarioNaoEncontradoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UsuarioNaoEncontradoException() {
		super("Usuário não encontrado");
	}
}
