/*
 * Mutable login and password pair, filled either by the two-argument constructor or, after the
 * empty one, through the setters; unset fields stay null.
 */
package br.com.zaltelor.sd.init.model;

public class Usuario {

	private String login;
	private String senha;

	public Usuario() {
	}

	public Usuario(final String login, final String senha) {
		this.login = login;
		this.senha = senha;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(final String senha) {
		this.senha = senha;
	}
}
