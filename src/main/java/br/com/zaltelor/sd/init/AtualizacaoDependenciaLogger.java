/*
 * Gives named loggers one shared file handler, created once in the static block after the ./log
 * directory is made. The handler appends to inicializador.log and rotates across 20 files of up to
 * 50,000,000 bytes each.
 */
package br.com.zaltelor.sd.init;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AtualizacaoDependenciaLogger {
	private static FileHandler FILE_HANDLER;
	static {
		try {
			createLogsDirIfNotExists();
			FILE_HANDLER = new FileHandler("./log/inicializador.log", 50000000, 20, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Logger getLogger(String nome) {
		try {
			Logger logger = Logger.getLogger(nome);
			// With no handler the logger writes to the console alone.
			if (FILE_HANDLER != null) {
				logger.addHandler(FILE_HANDLER);
				FILE_HANDLER.setFormatter(new SimpleFormatter());
			}
			return logger;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Callers receive null if logger setup throws.
			return null;
		}
	}

	private static void createLogsDirIfNotExists() {
		File logsDir = new File("./log");
		if (!logsDir.exists()) {
			logsDir.mkdir();
		}
	}
}
