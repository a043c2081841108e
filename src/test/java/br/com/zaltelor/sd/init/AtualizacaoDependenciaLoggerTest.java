package br.com.zaltelor.sd.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logger in a JVM of its own, started in a folder where log/ cannot be created (log is a file there).
 */
class AtualizacaoDependenciaLoggerTest {

	@Test
	void semPastaDeLogOLoggerAindaEscreve(@TempDir Path pasta) throws Exception {
		Files.createFile(pasta.resolve("log"));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process processo = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AtualizacaoDependenciaLoggerTest.class.getName())
				.directory(pasta.toFile()).inheritIO().start();
		assertEquals(0, processo.waitFor());
	}

	public static void main(final String[] args) {
		AtualizacaoDependenciaLogger.getLogger(AtualizacaoDependenciaLoggerTest.class.getName()).info("sem arquivo de log");
	}
}
