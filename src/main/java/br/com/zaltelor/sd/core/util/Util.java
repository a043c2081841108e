package br.com.zaltelor.sd.core.util;

import br.com.zaltelor.sd.init.AtualizacaoDependenciaLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class Util {

	private static final String PROTOCOLO = "NSD-Santacruz";
	private static final String PREFIXO_ARQUIVO_PARAMETROS = "digitador-santacruz-propertys";
	private static Logger logger = AtualizacaoDependenciaLogger.getLogger(Util.class.getName());

	/**
	 * Registers the NSD-Santacruz URL protocol for the current user, opening the executable set in
	 * NSD_DIRETORIO_INSTALACAO with the link as its argument.
	 */
	public static void verificarProtocolos() throws IOException, InterruptedException {
		String chave = "HKCU\\Software\\Classes\\" + PROTOCOLO;
		String executavel = System.getProperty("NSD_DIRETORIO_INSTALACAO");
		registrar(chave, "/ve", "/d", "URL:" + PROTOCOLO);
		registrar(chave, "/v", "URL Protocol", "/d", "");
		registrar(chave + "\\shell\\open\\command", "/ve", "/d", String.format("\"%s\" \"%%1\"", executavel));
		logger.info("Protocolo " + PROTOCOLO + " registrado para " + executavel);
	}

	private static void registrar(final String... argumentos) throws IOException, InterruptedException {
		List<String> comando = new ArrayList<>(Arrays.asList("reg", "add"));
		comando.addAll(Arrays.asList(argumentos));
		comando.add("/f");
		int retorno = new ProcessBuilder(comando).inheritIO().start().waitFor();
		if (retorno != 0) {
			throw new IOException(String.format("Falha ao registrar o protocolo %s: reg retornou %d", PROTOCOLO, retorno));
		}
	}

	/**
	 * Applies as system properties the key=value lines that a start by the protocol left in the
	 * temp folder beside the executable (in it, when the path is a folder).
	 */
	public static void verificarParametros(final boolean manterArquivos, final String caminhoExecutavel) throws IOException {
		File executavel = new File(caminhoExecutavel);
		File diretorio = new File(executavel.isDirectory() ? executavel : executavel.getParentFile(), "temp");
		File[] arquivos = diretorio.listFiles((dir, nome) -> nome.startsWith(PREFIXO_ARQUIVO_PARAMETROS) && nome.endsWith(".tmp"));
		if (arquivos == null) {
			return;
		}
		for (File arquivo : arquivos) {
			Properties parametros = new Properties();
			try (Reader reader = new FileReader(arquivo)) {
				parametros.load(reader);
			}
			for (String chave : parametros.stringPropertyNames()) {
				System.setProperty(chave, parametros.getProperty(chave));
				logger.info("Parâmetro aplicado: " + chave);
			}
			if (!manterArquivos) {
				arquivo.delete();
			}
		}
	}
}
