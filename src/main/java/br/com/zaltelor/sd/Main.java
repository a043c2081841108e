/*
 * Starts a JavaFX desktop application backed by a Spring context and shows a splash screen while
 * startup work runs off the main thread. main stores the arguments and checks for a protocol-style
 * argument; if one is found, it writes the argument's payload to a temp file, starts the
 * executable from the install directory and exits. Otherwise main records the install path in a
 * system property and starts a background thread. That thread runs the dependency update check,
 * the protocol and parameter checks and an optional data directory removal, then calls
 * Application.launch, which runs init (build the Spring context, inject fields) and then start
 * (close the splash, hand the stage to StageManager).
 */
package br.com.zaltelor.sd;

import br.com.zaltelor.sd.core.util.ConcurrentUtil;
import br.com.zaltelor.sd.core.util.Util;
import br.com.zaltelor.sd.init.AtualizacaoDependenciaLogger;
import br.com.zaltelor.sd.init.GerenciadorAtualizacaoDependencias;
import br.com.zaltelor.sd.init.SplashScreen;
import br.com.zaltelor.sd.util.SpringApplicationContextUtil;
import br.com.zaltelor.sd.util.StageManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Main extends Application {

	@Autowired
	StageManager stageManager;

	@Autowired
	ConcurrentUtil concurrentUtil;
	private static SplashScreen splashScreen = new SplashScreen();
	private static GerenciadorAtualizacaoDependencias gerenciadorAtualizacaoDependencias = new GerenciadorAtualizacaoDependencias();
	private static Logger logger = AtualizacaoDependenciaLogger.getLogger(Application.class.getName());
	/**
	 * Static so that the arguments captured in main reach init, which runs on the separate
	 * instance that Application.launch creates.
	 */
	private static String[] mainArgs;

	@Override
	public void init() {
		SpringApplicationContextUtil.init(Main.class, mainArgs);
		// JavaFX, not Spring, creates this instance, so its fields are injected by hand here;
		// without this, stageManager and concurrentUtil are null in start and stop.
		SpringApplicationContextUtil.get().getAutowireCapableBeanFactory().autowireBean(this);
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		SpringApplicationContextUtil.close();
		concurrentUtil.desligar();
		logger.log(Level.INFO, "Contexto JavaFX encerrado com sucesso");
	}

	public static void main(String[] args) {
		mainArgs = args;
		Platform.runLater(() -> splashScreen.show());

		try {
			// Parametrizando inicializador
			verificarSeIniciadoPorProtocolo(args);
			File executavel = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			System.setProperty("NSD_DIRETORIO_INSTALACAO", executavel.getPath());
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		// Startup runs on a new thread so that main returns while the update check and splash
		// status updates proceed.
		new Thread(taskInicializacao()).start();
	}

	@Override
	public void start(Stage stage) throws Exception {
		Platform.runLater(() -> splashScreen.close());
		stageManager.init(stage);

	}

	private static Runnable taskInicializacao() {
		return () -> {
			try {
				gerenciadorAtualizacaoDependencias.verficarAtualizacao(splashScreen);

				File executavel = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());

				// Verificar Protocolos
				try {
					Util.verificarProtocolos();
					Util.verificarParametros(false, executavel.getPath());
				} catch (NoSuchMethodError e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}

				verificarNecessidadeDeRemoverBaseDeDados();

				Platform.runLater(() -> splashScreen.setStatus("Iniciando aplicação..."));

				// Blocks this background thread until the JavaFX application exits.
				Application.launch(Main.class, mainArgs);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				// Any exception from the update check or the launch leaves the splash visible with
				// this message instead of the main window.
				Platform.runLater(() -> splashScreen.setStatus("Ocorreu um erro durante a inicialização. Entre em contato com o suporte técnico"));
			}
		};
	}

	private static void verificarNecessidadeDeRemoverBaseDeDados() {
		try {
			// Resolved against the working directory, like the data directory. The flag is deleted
			// only after the directory, so a failed delete keeps the flag and the removal is
			// retried on the next start.
			File flag = new File("data.remove");
			if (flag != null && flag.exists()) {
				FileUtils.deleteDirectory(new File("data"));
				flag.delete();
				flag.deleteOnExit();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Ocorreu um erro ao remover a base de dados.", e);
		}
	}

	private static void verificarSeIniciadoPorProtocolo(String[] args) {
		try {
			final String startedProtocol = "NSD-Santacruz://";
			// The match ignores case, so any casing of the prefix counts, and only the first
			// matching argument is used below.
			boolean existeProtocolo = Arrays.asList(args).stream().anyMatch(arg -> arg.toLowerCase().startsWith(startedProtocol.toLowerCase()));
			String argumentProtocol = Arrays.asList(args).stream().filter(arg -> arg.toLowerCase().startsWith(startedProtocol.toLowerCase())).findFirst().orElse(null);
			File executavel = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (existeProtocolo) {
				// Splits a Windows path on backslashes and quotes segments with spaces. Dropping
				// every segment containing ".exe" leaves the install directory: C:\Program Files\x.exe
				// becomes C:\"Program Files" once the trailing backslash is cut.
				String[] splits = executavel.getPath().split("\\\\");
				String mountDir = Arrays.asList(splits).stream().filter(value -> !value.contains(".exe")).map(value -> {
					return value.indexOf(" ") != -1 ? "\"" + value + "\"\\" : value + "\\";
				}).collect(Collectors.joining());

				String formatedDir = mountDir.substring(0, mountDir.lastIndexOf("\\"));
				try {
					File diretorio = new File(formatedDir.replaceAll("\"", "") + File.separator + "temp");
					if (!diretorio.exists()) {
						diretorio.mkdir();
					}
					File tmpFile = File.createTempFile("digitador-santacruz-propertys", ".tmp", new File(formatedDir.replaceAll("\"", "") + File.separator + "temp"));
					FileWriter writer = new FileWriter(tmpFile);
					// Only the text after the prefix is written; an argument of the prefix
					// followed by "a=1" writes "a=1".
					writer.write(argumentProtocol.substring(startedProtocol.length()));
					writer.close();

					// The /d switch lets cd change drive as well as directory before the
					// executable starts.
					String comandos = String.format("cmd.exe /c \"cd /d %s & start digitador-sd.exe\"", formatedDir.replaceAll("\"", ""));
					Runtime.getRuntime().exec(comandos);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				} finally {
					// Exits whether or not the relaunch succeeded, so a protocol launch never
					// reaches normal startup in this process.
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			logger.severe("Ocorreu um erro ao verificar se o Digitador foi iniciado pelo protocolo.");
		}
	}

}
