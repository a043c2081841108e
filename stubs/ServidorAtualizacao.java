import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the update server, on loopback: java stubs/ServidorAtualizacao.java <pasta> [porta, 80].
 * GET /atualizacao/<caminho> answers the file <pasta>/<caminho> (doubled / and the query ignored), 404 when
 * there is none. GET /sd/api/rollout/validar-versao/<versao> answers true when <pasta>/rollout.txt holds a
 * line "<header usuario> <header senha> <versao>", false otherwise.
 */
public class ServidorAtualizacao {

	public static HttpServer iniciar(final Path pasta, final int porta) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/atualizacao/", troca -> {
			String caminho = troca.getRequestURI().getPath().substring("/atualizacao/".length()).replaceAll("^/+", "");
			Path arquivo = pasta.resolve(caminho.replaceAll("/+", "/"));
			boolean existe = Files.isRegularFile(arquivo);
			responder(troca, existe ? 200 : 404, existe ? Files.readAllBytes(arquivo) : new byte[0]);
		});
		servidor.createContext("/sd/api/rollout/validar-versao/", troca -> {
			String versao = troca.getRequestURI().getPath().substring("/sd/api/rollout/validar-versao/".length());
			String pedido = troca.getRequestHeaders().getFirst("usuario") + " " + troca.getRequestHeaders().getFirst("senha") + " " + versao;
			Path regras = pasta.resolve("rollout.txt");
			boolean permitido = Files.exists(regras) && Files.readAllLines(regras).stream().map(String::trim).anyMatch(pedido::equals);
			responder(troca, 200, String.valueOf(permitido).getBytes());
		});
		servidor.start();
		return servidor;
	}

	private static void responder(final HttpExchange troca, final int codigo, final byte[] corpo) throws IOException {
		troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream os = troca.getResponseBody()) {
			os.write(corpo);
		}
	}

	public static void main(final String[] args) throws IOException {
		iniciar(Paths.get(args[0]).toAbsolutePath().normalize(), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
