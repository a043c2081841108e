/*
 * Holds a configuration's version and its list of Dependencia entries, both set once; the list is
 * stored as passed, not copied.
 */
package br.com.zaltelor.sd.init.model;

import java.util.List;

public class Configuracao {

	private final String versao;
	private final List<Dependencia> dependencias;

	public Configuracao(final String versao, final List<Dependencia> dependencias) {
		this.versao = versao;
		this.dependencias = dependencias;
	}

	public String getVersao() {
		return versao;
	}

	public List<Dependencia> getDependencias() {
		return dependencias;
	}
}
