/*
 * Checks the NSD-Santacruz link flow from three sides. A start with a link writes the link's
 * parameters to a temp folder beside the installation and asks cmd.exe for a new start. A later
 * verificarParametros turns such a file into system properties, and verificarProtocolos writes the
 * registry entries. The first test runs Main in a child JVM with JavaFX on the module path; the
 * other two call Util directly in this JVM. The reg and cmd.exe found on PATH record their calls
 * to reg.txt and cmd.exe.txt in the working directory.
 */
package br.com.zaltelor.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zaltelor.sd.core.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start by an NSD-Santacruz:// link, its parameters on the next start, and the protocol's registration,
 * through the reg and cmd.exe stand-ins of stubs/ (on PATH).
 */
class ProtocoloTest {

	@Test
	void inicioPorLinkGravaOsParametrosPedeNovoInicioESai(@TempDir final Path trabalho) throws Exception {
		// Here the code source is the folder holding Main's classes, so temp is looked for inside
		// it, as verificarParametros does for a folder.
		File instalacao = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Cleared first so the single file counted below can only come from this run.
		FileUtils.deleteDirectory(new File(instalacao, "temp"));
		String classpath = System.getProperty("java.class.path");
		// Only the classpath entries whose path contains javafx go on the module path, so that
		// javafx.controls can be added as a module.
		String javafx = Arrays.stream(classpath.split(File.pathSeparator)).filter(s -> s.contains("javafx")).collect(Collectors.joining(File.pathSeparator));
		Process programa = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--module-path", javafx,
				"--add-modules", "javafx.controls", "-cp", classpath, Main.class.getName(), "NSD-Santacruz://chave=valor")
				.directory(trabalho.toFile()).inheritIO().start();
		// The program must exit by itself within 60 seconds; otherwise waitFor returns false and
		// the test fails.
		assertTrue(programa.waitFor(60, TimeUnit.SECONDS));
		File[] parametros = new File(instalacao, "temp").listFiles();
		assertEquals(1, parametros.length);
		assertEquals("chave=valor", Files.readString(parametros[0].toPath()));
		// The recorded cmd.exe call must change drive and folder to the installation and start the
		// executable; trim drops the trailing line break.
		assertEquals("/c \"cd /d " + instalacao.getPath() + " & start digitador-sd.exe\"", Files.readString(trabalho.resolve("cmd.exe.txt")).trim());
	}

	@Test
	void parametrosDoLinkViramPropriedadesNoInicioSeguinte(@TempDir final Path instalacao) throws Exception {
		// The name carries the prefix and the .tmp suffix that verificarParametros filters on.
		Path arquivo = Files.writeString(Files.createDirectories(instalacao.resolve("temp")).resolve("digitador-santacruz-propertys1.tmp"), "chave=valor");
		// The executable does not exist, so isDirectory is false and its parent, instalacao,
		// supplies the temp folder; false means the file is deleted after use.
		Util.verificarParametros(false, instalacao.resolve("digitador-sd.exe").toString());
		assertEquals("valor", System.getProperty("chave"));
		assertFalse(Files.exists(arquivo));
	}

	@Test
	void registraOProtocoloParaOExecutavelInstalado() throws Exception {
		System.setProperty("NSD_DIRETORIO_INSTALACAO", "/opt/sd/digitador-sd.exe");
		// Removed first so that the lines read below come only from this call.
		Files.deleteIfExists(Path.of("reg.txt"));
		Util.verificarProtocolos();
		List<String> valores = Files.readAllLines(Path.of("reg.txt"));
		assertTrue(valores.contains("HKCU\\Software\\Classes\\NSD-Santacruz\tURL Protocol\t"));
		// Each expected line is key, value name and data joined by tabs. %%1 in the format string
		// becomes %1, so the data is the quoted executable followed by a quoted %1.
		assertTrue(valores.contains("HKCU\\Software\\Classes\\NSD-Santacruz\\shell\\open\\command\t(Padrão)\t\"/opt/sd/digitador-sd.exe\" \"%1\""));
	}
}
