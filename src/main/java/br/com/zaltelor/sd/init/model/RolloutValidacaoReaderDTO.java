/*
 * Reads the rollout login and password from a properties file into a new DTO whose fields only
 * read() fills.
 */
package br.com.zaltelor.sd.init.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Login and plain password of the rollout check, read from cfg/rollout-validacao.properties
 * (keys usuario and senha).
 */
public class RolloutValidacaoReaderDTO {

	/**
	 * A relative path, so it resolves against the working directory of the JVM.
	 */
	private static final String ARQUIVO = "cfg" + File.separator + "rollout-validacao.properties";
	private String usuario;
	private String senha;

	public static RolloutValidacaoReaderDTO read() throws IOException {
		Properties propriedades = new Properties();
		// A missing file surfaces here as FileNotFoundException, an IOException.
		try (InputStream is = new FileInputStream(ARQUIVO)) {
			propriedades.load(is);
		}
		RolloutValidacaoReaderDTO dto = new RolloutValidacaoReaderDTO();
		dto.usuario = propriedades.getProperty("usuario");
		dto.senha = propriedades.getProperty("senha");
		// Only an absent key fails the read; a present but empty value such as "senha=" passes.
		if (dto.usuario == null || dto.senha == null) {
			throw new IOException("usuario e senha são obrigatórios em " + ARQUIVO);
		}
		return dto;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getSenha() {
		return senha;
	}
}
