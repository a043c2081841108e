/*
 * Pairs a dependency's file name with its hash, both set once in the constructor and only read
 * afterwards.
 */
package br.com.zaltelor.sd.init.model;

public class Dependencia {

	private final String filename;
	private final String hash;

	public Dependencia(final String filename, final String hash) {
		this.filename = filename;
		this.hash = hash;
	}

	public String getFilename() {
		return filename;
	}

	public String getHash() {
		return hash;
	}
}
