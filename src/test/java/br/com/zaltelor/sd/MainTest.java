/*
 * Starts the program once in this JVM, the way the JavaFX launcher would, and then checks the
 * state that single start leaves behind. Because of that, the three tests depend on one another
 * and on their order. iniciar seeds the files the start is expected to remove, loads Main on the
 * FX thread and calls its main. The helpers run work on the FX thread and poll a condition for
 * about a minute.
 */
package br.com.zaltelor.sd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zaltelor.sd.init.SplashScreen;
import br.com.zaltelor.sd.util.SpringApplicationContextUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One start of the program, as JavaFX's launcher runs it (Main loaded on the FX thread, then its main),
 * with no update server: start, database removal and stop, in that order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	@BeforeAll
	static void iniciar() throws Exception {
		// Deleting the log folder first means the log read in the third test holds only this run's
		// lines.
		FileUtils.deleteDirectory(new File("log"));
		new File("data").mkdirs();
		// data/base.db and the data.remove marker are what removeABaseDeDadosMarcada expects the
		// start to have deleted.
		new File("data/base.db").createNewFile();
		new File("data.remove").createNewFile();
		CompletableFuture<Class<?>> carregada = new CompletableFuture<>();
		// Platform.startup can be called only once per JVM; it starts the FX toolkit and runs this
		// Runnable on the FX thread, so Main's class initialisation happens there.
		Platform.startup(() -> {
			try {
				carregada.complete(Class.forName(Main.class.getName()));
			} catch (Throwable e) {
				carregada.completeExceptionally(e);
			}
		});
		// A failure while loading Main comes back here wrapped in ExecutionException; a load
		// slower than 30 seconds throws TimeoutException.
		carregada.get(30, TimeUnit.SECONDS);
		Main.main(new String[0]);
	}

	@Test
	@Order(1)
	void iniciaAteAJanelaPrincipalEFechaASplash() throws Exception {
		// The window check runs on the FX thread and is repeated until it holds or the poll gives
		// up.
		aguardar(() -> noFx(() -> janelaPrincipal() != null && Window.getWindows().stream().noneMatch(j -> j instanceof SplashScreen)));
		assertTrue(SpringApplicationContextUtil.get().isActive());
	}

	@Test
	@Order(2)
	void removeABaseDeDadosMarcada() {
		assertFalse(new File("data").exists());
		assertFalse(new File("data.remove").exists());
	}

	@Test
	@Order(3)
	void fecharAJanelaPrincipalEncerraOContexto() throws Exception {
		// hide() runs on the FX thread; returning null lets the Callable-based helper carry it.
		noFx(() -> {
			janelaPrincipal().hide();
			return null;
		});
		// ISO-8859-1 decodes any byte, so the read cannot fail on encoding; a missing log file,
		// though, throws and ends the wait at once.
		aguardar(() -> new String(Files.readAllBytes(new File("log/inicializador.log.0").toPath()), StandardCharsets.ISO_8859_1)
				.contains("Contexto JavaFX encerrado com sucesso"));
		assertFalse(SpringApplicationContextUtil.get().isActive());
	}

	private static Window janelaPrincipal() {
		// The first showing window that is not the splash counts as the main window; null when
		// there is none.
		return Window.getWindows().stream().filter(j -> j.isShowing() && !(j instanceof SplashScreen)).findFirst().orElse(null);
	}

	/**
	 * Waits up to 10 seconds for the result; an exception thrown by the task arrives wrapped in
	 * ExecutionException.
	 */
	private static <T> T noFx(final Callable<T> tarefa) throws Exception {
		FutureTask<T> futuro = new FutureTask<>(tarefa);
		Platform.runLater(futuro);
		return futuro.get(10, TimeUnit.SECONDS);
	}

	private static void aguardar(final Callable<Boolean> condicao) throws Exception {
		// At most 600 tries 100 ms apart, about 60 seconds; the final assert turns a timeout into
		// a test failure.
		for (int i = 0; i < 600 && !condicao.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condicao.call());
	}
}
