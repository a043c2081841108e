/*
 * Runs one update check per test against an HTTP server started in this JVM on loopback port 80,
 * which serves the versions that publicar lays out in a temporary folder. Each test seeds the
 * local dependencies-config.xml, lib and cfg in the working directory as its case needs, and then
 * runs verficarAtualizacao with one shared splash screen. It then checks the local configuration,
 * the jars in lib and which jars the system class loader can see. Files are reset before each
 * test, but jars added to the class loader stay added, which is why every test uses jar names of
 * its own.
 */
package br.com.zaltelor.sd.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * verficarAtualizacao as Main calls it, against the update server stand-in (stubs/) on port 80 of this
 * machine. Each jar holds a resource <jar>.txt, so that a jar added to the system class loader is seen.
 */
class GerenciadorAtualizacaoDependenciasTest {

	/**
	 * Relative, so this is the configuration in the working directory that tests seed and then
	 * compare with what the server published.
	 */
	private static final Path LOCAL = Path.of("dependencies-config.xml");
	/**
	 * Static, so one folder serves every test and the server started in iniciar keeps reading from
	 * it.
	 */
	@TempDir
	static Path servidor;
	private static SplashScreen splashScreen;

	@BeforeAll
	static void iniciar() throws Exception {
		// Called by reflection because the server class sits in the default package, which a named
		// package cannot import.
		Class.forName("ServidorAtualizacao").getMethod("iniciar", Path.class, int.class).invoke(null, servidor, 80);
		CompletableFuture<SplashScreen> criada = new CompletableFuture<>();
		// The splash is built once on the FX thread, which Platform.startup starts, and is shared
		// by every test.
		Platform.startup(() -> criada.complete(new SplashScreen()));
		splashScreen = criada.get(30, TimeUnit.SECONDS);
	}

	@BeforeEach
	void limpar() throws Exception {
		// Empties the served folder but keeps it, since the running server is bound to this path.
		FileUtils.cleanDirectory(servidor.toFile());
		for (String arquivo : new String[] { "dependencies-config.xml", "lib", "cfg" }) {
			FileUtils.deleteQuietly(new File(arquivo));
		}
		// cfg starts empty, so a test that does not call usuario has no user.xml.
		Files.createDirectories(Path.of("cfg"));
		// Undoes the property set by semVerificarDependenciasSoJarsLocaisValidosSaoAdicionados, so
		// later tests do verify.
		System.clearProperty("verificar.dependencias");
	}

	@Test
	void primeiroInicioBaixaAUltimaConfiguracaoESeusJars() throws Exception {
		String configuracao = publicarUltima(publicar("1.0", "a1.jar", "b1.jar"));
		verificar();
		assertEquals(configuracao, Files.readString(LOCAL));
		assertTrue(carregado("a1.jar") && carregado("b1.jar"));
	}

	@Test
	void versaoNovaSemUsuarioAtualizaConfiguracaoEJars() throws Exception {
		// The local file says 1.0 and latest says 2.0; with no user file the update goes ahead,
		// and a2.jar, which 2.0 does not list, must leave lib.
		Files.writeString(LOCAL, publicar("1.0", "a2.jar"));
		String nova = publicarUltima(publicar("2.0", "b2.jar"));
		verificar();
		assertEquals(nova, Files.readString(LOCAL));
		assertTrue(carregado("b2.jar"));
		assertFalse(new File("lib/a2.jar").exists());
	}

	@Test
	void configuracaoLocalDiferenteDoChecksumEBaixadaDeNovo() throws Exception {
		String configuracao = publicarUltima(publicar("1.0", "a3.jar"));
		// The version matches latest but the bytes differ, so the file's SHA-256 differs from the
		// published .sha256 and the whole configuration is fetched again.
		Files.writeString(LOCAL, "<configuration><version>1.0</version></configuration>");
		verificar();
		assertEquals(configuracao, Files.readString(LOCAL));
		assertTrue(carregado("a3.jar"));
	}

	@Test
	void soJarAusenteOuComOutroHashEBaixado() throws Exception {
		Files.writeString(LOCAL, publicarUltima(publicar("1.0", "a4.jar", "b4.jar")));
		File valido = new File("lib/a4.jar");
		FileUtils.copyFile(servidor.resolve("1.0/lib/a4.jar").toFile(), valido);
		// The timestamp works as a marker: rewriting a4.jar would change it, so the equality below
		// shows the matching jar was left untouched.
		valido.setLastModified(1000000000000L);
		// b4.jar is present with other bytes, so its hash differs and the server copy must replace
		// it.
		FileUtils.writeStringToFile(new File("lib/b4.jar"), "outro", StandardCharsets.UTF_8);
		verificar();
		assertEquals(1000000000000L, valido.lastModified());
		assertArrayEquals(Files.readAllBytes(servidor.resolve("1.0/lib/b4.jar")), Files.readAllBytes(Path.of("lib/b4.jar")));
		assertTrue(carregado("a4.jar") && carregado("b4.jar"));
	}

	@Test
	void jarBaixadoQueNaoConfereComOHashNaoEAdicionado() throws Exception {
		Files.writeString(LOCAL, publicarUltima(publicar("1.0", "a7.jar")));
		// Adding a byte after the hash was recorded makes the served jar differ from its listed
		// hash.
		Files.writeString(servidor.resolve("1.0/lib/a7.jar"), "x", StandardOpenOption.APPEND);
		verificar();
		assertFalse(carregado("a7.jar"));
	}

	@Test
	void semVerificarDependenciasSoJarsLocaisValidosSaoAdicionados() throws Exception {
		// With the check off nothing is fetched: a5.jar, copied in with matching bytes, is loaded,
		// while b5.jar, whose bytes differ, is neither replaced nor loaded.
		System.setProperty("verificar.dependencias", "false");
		Files.writeString(LOCAL, publicarUltima(publicar("1.0", "a5.jar", "b5.jar")));
		FileUtils.copyFile(servidor.resolve("1.0/lib/a5.jar").toFile(), new File("lib/a5.jar"));
		FileUtils.writeStringToFile(new File("lib/b5.jar"), "outro", StandardCharsets.UTF_8);
		verificar();
		assertTrue(carregado("a5.jar"));
		assertFalse(carregado("b5.jar"));
		assertEquals("outro", Files.readString(Path.of("lib/b5.jar")));
	}

	// Rollout: cfg/user.xml holds the password "segredo", AES-encrypted as the README shows.

	@Test
	void usuarioAutorizadoRecebeAVersaoNova() throws Exception {
		Files.writeString(LOCAL, publicar("1.0"));
		String nova = publicarUltima(publicar("2.0"));
		usuario("joao");
		// The server accepts only when the usuario and senha headers equal the first two fields of
		// a line for this version, so the update proves that joao and the hex MD5 of the decrypted
		// password were sent.
		Files.writeString(servidor.resolve("rollout.txt"), "joao " + hex("MD5", "segredo".getBytes()) + " 2.0\n");
		verificar();
		assertEquals(nova, Files.readString(LOCAL));
	}

	@Test
	void usuarioNaoAutorizadoMantemAVersaoLocalESeusJars() throws Exception {
		String antiga = publicar("1.0", "a6.jar");
		Files.writeString(LOCAL, antiga);
		publicarUltima(publicar("2.0", "b6.jar"));
		usuario("joao");
		// The rule holds the MD5 of another password, so the answer is false and 1.0 with a6.jar
		// stays.
		Files.writeString(servidor.resolve("rollout.txt"), "joao " + hex("MD5", "outra".getBytes()) + " 2.0\n");
		verificar();
		assertEquals(antiga, Files.readString(LOCAL));
		assertTrue(carregado("a6.jar"));
		assertFalse(carregado("b6.jar"));
	}

	@Test
	void naVersao11_0_97OUsuarioVemDoArquivoDeRollout() throws Exception {
		// At local version 11.0.97, the login maria and password chave from the properties file
		// must be sent instead of joao from user.xml.
		Files.writeString(LOCAL, publicar("11.0.97"));
		String nova = publicarUltima(publicar("12.0"));
		usuario("joao");
		Files.writeString(Path.of("cfg/rollout-validacao.properties"), "usuario=maria\nsenha=chave\n");
		Files.writeString(servidor.resolve("rollout.txt"), "maria " + hex("MD5", "chave".getBytes()) + " 12.0\n");
		verificar();
		assertEquals(nova, Files.readString(LOCAL));
	}

	@Test
	void senhaQueNaoDecifraContaComoSemUsuarioEAtualiza() throws Exception {
		Files.writeString(LOCAL, publicar("1.0"));
		String nova = publicarUltima(publicar("2.0"));
		// This pass value does not decrypt, and the test expects that to count as having no user,
		// so the update goes ahead.
		Files.writeString(Path.of("cfg/user.xml"), "<config><user>joao</user><pass>naoDecifra</pass></config>");
		verificar();
		assertEquals(nova, Files.readString(LOCAL));
	}

	private static void verificar() {
		new GerenciadorAtualizacaoDependencias().verficarAtualizacao(splashScreen);
	}

	private static boolean carregado(final String jar) {
		// getResource gives null unless some jar added to the system class loader holds that
		// entry.
		return ClassLoader.getSystemClassLoader().getResource(jar + ".txt") != null;
	}

	private static void usuario(final String login) throws Exception {
		Files.writeString(Path.of("cfg/user.xml"), "<config><user>" + login + "</user><pass>q7KADTsSJ+Nv0DGbGDPtdw==</pass></config>");
	}

	/** Puts a version on the server: its jars, its configuration and the configuration's .sha256. */
	private static String publicar(final String versao, final String... jars) throws Exception {
		// Server layout: <versao>/lib/<jar>, with <versao>/dependencies-config.xml and its .sha256
		// beside it; latest/ is written only by publicarUltima.
		Path lib = Files.createDirectories(servidor.resolve(versao).resolve("lib"));
		StringBuilder xml = new StringBuilder("<configuration><version>" + versao + "</version>");
		for (String jar : jars) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Each jar is a zip with a single entry, and its listed hash covers exactly the zip
			// bytes written to lib.
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry(jar + ".txt"));
				zip.write(jar.getBytes());
			}
			Files.write(lib.resolve(jar), bytes.toByteArray());
			xml.append("<dependency><filename>").append(jar).append("</filename><hash>").append(hex("SHA-256", bytes.toByteArray())).append("</hash></dependency>");
		}
		String configuracao = xml.append("</configuration>").toString();
		Files.writeString(servidor.resolve(versao).resolve("dependencies-config.xml"), configuracao);
		// The configuration is ASCII, so getBytes() yields the same bytes that writeString stores
		// and the digest matches the served file.
		Files.writeString(servidor.resolve(versao).resolve("dependencies-config.xml.sha256"), hex("SHA-256", configuracao.getBytes()));
		return configuracao;
	}

	private static String publicarUltima(final String configuracao) throws Exception {
		// latest holds only a copy of the configuration; the jars stay under the version folder it
		// names.
		Files.writeString(Files.createDirectories(servidor.resolve("latest")).resolve("dependencies-config.xml"), configuracao);
		return configuracao;
	}

	private static String hex(final String algoritmo, final byte[] bytes) throws Exception {
		// Lowercase hex digest: 32 characters for MD5 and 64 for SHA-256.
		return HexFormat.of().formatHex(MessageDigest.getInstance(algoritmo).digest(bytes));
	}
}
