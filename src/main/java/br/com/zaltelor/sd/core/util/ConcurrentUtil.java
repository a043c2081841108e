/*
 * Keeps one cached thread pool for the lifetime of this Spring bean and stops it through desligar.
 */
package br.com.zaltelor.sd.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Component;

/**
 * Owns the program's background executor.
 */
@Component
public class ConcurrentUtil {

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void desligar() {
		// shutdownNow interrupts running tasks and drops queued ones without waiting for them.
		executor.shutdownNow();
	}
}
