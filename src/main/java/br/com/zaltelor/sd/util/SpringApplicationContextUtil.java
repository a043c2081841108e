/*
 * Keeps one static Spring context: init starts it, get returns it, close shuts it. Before init,
 * get returns null, and close dereferences the stored context, so init must run first.
 */
package br.com.zaltelor.sd.util;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class SpringApplicationContextUtil {

	private static ConfigurableApplicationContext contexto;

	public static void init(final Class<?> classe, final String[] args) {
		contexto = SpringApplication.run(classe, args);
	}

	public static ConfigurableApplicationContext get() {
		return contexto;
	}

	public static void close() {
		contexto.close();
	}
}
