/*
 * Checks at startup whether the update server has a newer dependency configuration, downloads it
 * when the user passes the rollout check, and then puts each JAR listed in the local
 * dependencies-config.xml on the system class loader. verficarAtualizacao is the entry point. It
 * stores the splash screen, installs proxy credentials, compares the local and remote version
 * strings, and then calls verificaDependencias. That method compares each JAR's SHA-256 with the
 * hash in the XML and downloads the ones that differ. The shared state is the XML file in the
 * working directory and the lib folder, and the XML must exist before verificaDependencias parses
 * it. Progress reaches the splash screen only through Platform.runLater.
 */
package br.com.zaltelor.sd.init;

import br.com.zaltelor.sd.init.model.Configuracao;
import br.com.zaltelor.sd.init.model.Dependencia;
import br.com.zaltelor.sd.init.model.RolloutValidacaoReaderDTO;
import br.com.zaltelor.sd.init.model.Usuario;
import br.com.zaltelor.sd.init.model.UsuarioNaoEncontradoException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GerenciadorAtualizacaoDependencias {

	/**
	 * Built once, when the class loads, from integrador.dns with no default host or port, unlike
	 * the rollout URL in verificarSePodeAtualizar.
	 */
	private static final String URL_BASE = "http://" + System.getProperty("integrador.dns")+ "/atualizacao/";
	private static final String DEPENDENCIES_CONFIG_XML = "dependencies-config.xml";
	/**
	 * Server folder holding the newest configuration; the other folders are named by a version
	 * string.
	 */
	private static final String DIR_LATEST = "latest";
	/**
	 * Its content is compared as text with the output of checksum(InputStream) for the local XML.
	 */
	private static final String DEPENDENCIES_CONFIG_XML_CHECKSUM = "dependencies-config.xml.sha256";
	private static Logger logger = AtualizacaoDependenciaLogger.getLogger(GerenciadorAtualizacaoDependencias.class.getName());
	/**
	 * Set by verficarAtualizacao before any progress update is posted to it.
	 */
	private SplashScreen splashScreen;

	/**
	 * Calls the protected URLClassLoader.addURL by reflection, so it relies on the system class
	 * loader being a URLClassLoader. Any failure is logged and rethrown as
	 * InicializationException, which escapes verificaDependencias and is logged by
	 * verficarAtualizacao.
	 */
	public void adicionarJarNoClasspath(final File file) {
		try {
			URL urlFile = file.toURI().toURL();
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke(ClassLoader.getSystemClassLoader(), urlFile);
		} catch (Exception e) {
			logger.log(Level.SEVERE, String.format("Erro ao adicionar %s no classpath", file.getName()), e);
			throw new InicializationException(String.format("Erro ao adicionar %s no classpath", file.getName()), e);
		}
	}

	private void verificaDependencias(final boolean verificarDependencias) throws Exception {
		if (verificarDependencias) {
			// The local XML is first brought in line with the server copy of its own version, so
			// the hashes read below match the files on the server.
			verificaAlteracaoArquivoConfiguracao();
		}
		Configuracao configuracao = obterConfiguracaoLocal();
		checarExistenciaPastaLib();

		// A LinkedHashMap keeps the XML order, so pending JARs are downloaded and added to the
		// classpath in the order listed; each entry maps a file to its expected hash.
		Map<File, String> dependenciasDownload = new LinkedHashMap<>(); 
		for (Dependencia dependencia : configuracao.getDependencias()) {
			File file = new File("lib", dependencia.getFilename());
			String hashRemoto = dependencia.getHash();
			// checksum returns null for an unreadable file; the exists() test runs first, so
			// equals is not reached for a missing JAR.
			String hashLocal = checksum(file);
			if (file.exists() && (hashLocal.equals(hashRemoto))) {
				// JARs whose hash matches are added even when checking is disabled; in that mode
				// stale or missing JARs are skipped.
				adicionarJarNoClasspath(file);
			} else {	
				dependenciasDownload.put(file, hashRemoto);
			}
		}

		if (verificarDependencias && dependenciasDownload.size() > 0) {
			Platform.runLater(() -> this.splashScreen.setStatus("Atualizando a aplicação, aguarde..."));
			// With 4 pending files, for example, each completed download advances the bar by 0.25.
			Integer totalItens = dependenciasDownload.size();
			Platform.runLater(() -> this.splashScreen.initProgresso(totalItens));
			dependenciasDownload.forEach((dep, hashRemoto) -> {
					// The JAR is fetched from the lib folder of the local configuration's version.
					this.downloadArquivo(configuracao.getVersao(), dep);
					// A mismatch throws out of forEach, so the remaining files are not downloaded
					// or added and finalizarProgresso is never posted.
					if (!hashRemoto.equals(checksum(dep))) {
						throw new InicializationException("Hash do arquivo baixado não confere [" + dep + "]", null);
					}
					adicionarJarNoClasspath(dep);
					Platform.runLater(() -> this.splashScreen.atualizarProgresso());
			});
			Platform.runLater(() -> this.splashScreen.finalizarProgresso());
		}
		
	}

	/**
	 * If the server's SHA-256 text for the local version differs from the hash of the local XML,
	 * the XML is downloaded again. Any exception, such as an unreachable server, also leads to a
	 * download.
	 */
	private void verificaAlteracaoArquivoConfiguracao() {
		try {
			// toString removes all whitespace, so a body of "ab12\n" compares as "ab12".
			String checksumArquivoRemoto = toString(getArquivoRemotoChecksumDependenciasDeAcordoComVersaoLocal());
			logger.info("checksum do arquivo remoto = " + checksumArquivoRemoto);
			String checksumArquivoLocal = checksum(getArquivoLocalDependencias());
			logger.info("checksum do arquivo local = " + checksumArquivoLocal);
			if (!checksumArquivoLocal.equals(checksumArquivoRemoto)) {
				downloadArquivoConfiguracaoDeAcordoComVersaoLocal();
			}
		} catch(Exception ignored) {
			downloadArquivoConfiguracaoDeAcordoComVersaoLocal();
		}
	}

	public void verficarAtualizacao(SplashScreen splashScreen) {
		this.splashScreen = splashScreen;
		this.proxyAutentication();
		// Any value other than "true", ignoring case, skips every network step, and only local
		// JARs with matching hashes are loaded.
		boolean verificarDependencias = Boolean.valueOf(System.getProperty("verificar.dependencias", "true"));
		// existeAtualizacao downloads the latest XML itself and returns false when the local XML
		// is missing.
		if (verificarDependencias && this.existeAtualizacao()) {
			logger.info("Verificando atualização");
			try {
				logger.info("Novas atualizações encontradas");
				// The remote XML is fetched again here, separately from the read inside
				// existeAtualizacao.
				Configuracao configuracaoRemota = obterUltimaConfiguracaoRemota();
				// The latest XML replaces the local one only when the rollout check allows it;
				// otherwise the local version is kept.
				if (usuarioAutorizadoAtualizarSistema(configuracaoRemota.getVersao())) {
					this.downloadUltimoArquivoConfiguracao();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Ocorreu um erro ao verificar atualização", e);
			}
		}
		
		// Runs whatever happened above; errors are logged, not rethrown.
		try {
			logger.info("Verificando dependencias");
			this.verificaDependencias(verificarDependencias);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Ocorreu um erro ao verificar as dependencias", e);
		}
	}
	
	/**
	 * Returns true when the user cannot be found or the request fails, so those cases still
	 * update.
	 */
	private boolean usuarioAutorizadoAtualizarSistema(final String versao) {
		try {
			logger.info("Iniciando verificacao de Rollout...");
			Usuario usuario = this.getUsuario();
			logger.severe("Usuário ["+ usuario +"], verificando se usuário pode atualizar para versão ["+ versao +"]");
			Boolean usuarioPodeAtualizar = verificarSePodeAtualizar(usuario, versao);
			logger.severe("Usuário pode atualizar ["+ usuarioPodeAtualizar +"]");
			return usuarioPodeAtualizar;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return true;
	}
	
	/**
	 * Sends the login and the MD5 of the password as headers. Only a 200 response whose body is
	 * exactly "true", ignoring case, allows the update; a trailing newline makes it false.
	 */
	private boolean verificarSePodeAtualizar(final Usuario usuario, String versao) throws Exception {
		logger.severe(String.format("Verificando se usuário pode atualizar versão com os dados: %s.", versao));
		String servidor = System.getProperty("integrador.dns", "integrador.example");
		String porta = System.getProperty("integrador.porta", "80");
		String url = String.format("http://%s:%s/sd/api/rollout/validar-versao/%s", servidor, porta, versao);
		HttpURLConnection http = montaHttpConnection("GET", url);
		http.setRequestProperty("usuario", usuario.getLogin());
		http.setRequestProperty("senha", gerarMD5(usuario.getSenha()));
		http.setRequestProperty( "Content-Type", "application/json");
		Integer responseCode = http.getResponseCode();
		logger.severe("Resposta ["+responseCode +" - " + http.getResponseMessage() + "]");
		if (responseCode == 200) {
			try (InputStream in = http.getInputStream()) {
				return Boolean.valueOf(new String(in.readAllBytes()));
			}
		} else {
			return false;
		}
	}

	/**
	 * Resolved against the working directory.
	 */
	public InputStream getArquivoLocalDependencias() throws FileNotFoundException {
		return new FileInputStream(DEPENDENCIES_CONFIG_XML);
	}

	public InputStream getArquivoRemotoDependencias() throws IOException {
		StringBuilder urlString = new StringBuilder();
		urlString.append(URL_BASE).append("/").append(DIR_LATEST).append("/").append(DEPENDENCIES_CONFIG_XML);
		HttpURLConnection http = montaHttpConnection("GET", urlString.toString());
		return http.getInputStream();
	}

	private InputStream getArquivoRemotoChecksumDependenciasDeAcordoComVersaoLocal() throws IOException {
		Configuracao configuracaoLocal = obterConfiguracaoLocal();
		return getArquivoRemotoChecksumDependencias(configuracaoLocal.getVersao());
	}

	private InputStream getArquivoRemotoChecksumDependencias(final String versao) throws IOException {
		StringBuilder urlString = new StringBuilder();
		urlString.append(URL_BASE).append("/").append(versao).append("/").append(DEPENDENCIES_CONFIG_XML_CHECKSUM);
		HttpURLConnection http = montaHttpConnection("GET", urlString.toString());
		return http.getInputStream();
	}

	/**
	 * Any difference between the version strings counts as an update, including a lower remote
	 * version. Parse errors are wrapped as InicializationException by obterConfiguracao and are
	 * not caught here.
	 */
	private boolean existeAtualizacao() {
		try {
			Configuracao configuracaoRemota;
			configuracaoRemota = obterUltimaConfiguracaoRemota();
			return !obterVersaoLocal().equals(configuracaoRemota.getVersao());
		}  catch (MalformedURLException e) {
			logger.log(Level.SEVERE, "URL de acesso ao servidor de atualização de versão com formato inválido" , e);
			throw new InicializationException("URL de acesso ao servidor de atualização de versão com formato inválido" , e);
		} catch (FileNotFoundException e) {
			logger.log(Level.WARNING, "Arquivo de configuração não localizado localmente. Baixando ultima versão");
			this.downloadUltimoArquivoConfiguracao();
			return false;
		} catch (NoRouteToHostException e) {
			logger.log(Level.SEVERE, "Sem acesso ao servidor de atualização de dependencias", e);
			return false;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Sem acesso ao servidor de atualização de dependencias", e);
			return false;
		}
	}

	private String obterVersaoLocal() throws FileNotFoundException {
		return obterConfiguracao(getArquivoLocalDependencias()).getVersao();
	}

	private Configuracao obterConfiguracaoLocal() throws FileNotFoundException {
		return obterConfiguracao(getArquivoLocalDependencias());
	}
	
	private Configuracao obterUltimaConfiguracaoRemota() throws IOException {
		return obterConfiguracao(getArquivoRemotoDependencias());
	}

	/**
	 * Each dependency element needs filename and hash children, and a version element must exist.
	 * If one is missing, the resulting NullPointerException is wrapped as InicializationException.
	 * Only the first version element is used.
	 */
	private Configuracao obterConfiguracao(final InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Evita a resolucao de entidades externas no XML recebido
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nodes = doc.getElementsByTagName("dependency");
			List<Dependencia> dependencias = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element dependency = (Element) node;
					Element fileName = (Element) dependency.getElementsByTagName("filename").item(0);
					Element hash = (Element) dependency.getElementsByTagName("hash").item(0);
					dependencias.add(new Dependencia(fileName.getTextContent(), hash.getTextContent()));
				}
			}
			Element eVersion = (Element) doc.getElementsByTagName("version").item(0);
			return new Configuracao(eVersion.getTextContent(), dependencias);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Erro ao processar arquivo de configuração." , e);
			throw new InicializationException("Erro ao processar arquivo de configuração." , e);
		}
	}

	/**
	 * Returns null instead of throwing when the file is missing or unreadable.
	 */
	public String checksum(final File file) {
		try {
			return checksum(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns 32 lowercase hex characters and encodes the text with the platform default charset.
	 */
	public static String gerarMD5(String valor) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		ByteArrayInputStream is = new ByteArrayInputStream(valor.getBytes());
		byte[] byteArray = new byte[1024];
		int bytesCount = 0;
        while ((bytesCount = is.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        };
        is.close();
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length ;i++) {
            // Adding 0x100 and dropping the first digit pads to two hex digits: 0x0a becomes
            // "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
	}

	/**
	 * Reads the stream to its end and closes it, returning 64 lowercase hex characters.
	 */
	public String checksum(final InputStream is) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] byteArray = new byte[1024];
		int bytesCount = 0;
        while ((bytesCount = is.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        };
        is.close();
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length ;i++) {
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
	}

	/**
	 * Joins whitespace-separated tokens with nothing between them and closes the stream through
	 * the scanner.
	 */
	public String toString(final InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		Scanner scanner = new Scanner(reader);
		StringBuilder sb = new StringBuilder();
		while (scanner.hasNext()) {
			sb.append(scanner.next());
		}
		scanner.close();
		return sb.toString();
	}

	/**
	 * Overwrites the local XML with the copy in the latest folder.
	 */
	public void downloadUltimoArquivoConfiguracao()  {
		try {
			StringBuilder urlString = new StringBuilder();
			urlString.append(URL_BASE).append("/").append(DIR_LATEST).append("/").append(DEPENDENCIES_CONFIG_XML);
			this.downloadArquivo(new URL(urlString.toString()), new File(DEPENDENCIES_CONFIG_XML));
		} catch (Exception e) {
			throw new InicializationException("Erro ao baixar arquivo de configuração", e);
		}
	}
	
	/**
	 * Downloads the XML of the version already recorded locally, restoring an altered local copy
	 * without changing the version.
	 */
	public void downloadArquivoConfiguracaoDeAcordoComVersaoLocal() {
		try {
			Configuracao configuracaoLocal = obterConfiguracaoLocal();
			StringBuilder urlString = new StringBuilder();
			urlString.append(URL_BASE).append("/").append(configuracaoLocal.getVersao()).append("/").append(DEPENDENCIES_CONFIG_XML);
			this.downloadArquivo(new URL(urlString.toString()), new File(DEPENDENCIES_CONFIG_XML));
		} catch (Exception e) {
			throw new InicializationException("Erro ao baixar arquivo de configuração", e);
		}
	}

	/**
	 * transferFrom with Long.MAX_VALUE copies until the stream ends. The target is truncated on
	 * open, so a failed transfer leaves it incomplete; for JARs, the hash check in
	 * verificaDependencias detects this.
	 */
	public void downloadArquivo(final URL url, final File file) {
		try {
			logger.info("download arquivo [" + file + "]");
			try (ReadableByteChannel rbc = Channels.newChannel(url.openStream()); FileOutputStream fos = new FileOutputStream(file)) {
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
		} catch (IOException e) { 
			logger.log(Level.SEVERE, "Falha ao baixar arquivo ["+ file +"]", e);
			throw new InicializationException("Falha ao baixar arquivo ["+ file +"]", e);
		}
	}

	public void downloadArquivo(final String versao, final File file) {
		try {
			// Produces URL_BASE, then the version, then lib and the file name, separated by
			// slashes.
			downloadArquivo(new URL(MessageFormat.format("{0}/{1}/lib/{2}", URL_BASE, versao, file.getName())), file);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Falha ao baixar arquivo ["+ file +"]", e);
			throw new InicializationException("Erro ao baixar arquivo " + file.getName(), e);
		}
	}

	/**
	 * Makes lib a directory, replacing a plain file of that name; the mkdir and delete results are
	 * not checked.
	 */
	private void checarExistenciaPastaLib() {
		File lib = new File("lib");
		if (!lib.exists()) {
			lib.mkdir();
		} else if (lib.isFile()) {
			lib.delete();
			lib.mkdir();
		}
	}
	
	private HttpURLConnection montaHttpConnection(String method, String urlString) throws IOException {
		// Parametro com data e hora para evitar respostas em cache
		URL url = new URL(urlString + "?d=" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss")));
		// The cast assumes the URL uses http.
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		http.setRequestProperty("Cache-Control", "no-cache");
		http.setRequestProperty("Pragma", "no-cache");
		http.setRequestProperty("Expires", "0");
		http.setRequestMethod(method);
		http.setUseCaches(false);
		return http;
	}
	
	/**
	 * Acts only when both properties are set. Authenticator.setDefault is JVM-wide, so these
	 * credentials answer every authentication request, not only the proxy's.
	 */
	private void proxyAutentication() {
		final String usuario = System.getProperty("http.proxyUser");
		final String senha = System.getProperty("http.proxyPassword");
		if (usuario != null && senha != null) {
			logger.info("Informou credenciais para conexao ao proxy");
			Authenticator.setDefault(new Authenticator(){
				protected PasswordAuthentication getPasswordAuthentication() {
					logger.info("Obtendo instancia de java.net.PasswordAuthentication");
					return new PasswordAuthentication(usuario, senha.toCharArray());
				}});
			logger.info("Implementou autenticador padrão");
		}
	}
	
	private Usuario getUsuario() {
		try {
			// For this one local version string, credentials come first from
			// RolloutValidacaoReaderDTO, and any failure falls through to cfg/user.xml.
			if (obterVersaoLocal().equals("11.0.97")) {
				try {
					RolloutValidacaoReaderDTO dto = RolloutValidacaoReaderDTO.read();
					Usuario usuario = new Usuario();
					usuario.setLogin(dto.getUsuario());
					usuario.setSenha(dto.getSenha());
					return usuario;
				} catch (Exception e) {}
			}
			File arquivoUsuario = new File("cfg"+ File.separator +"user.xml");
			if (arquivoUsuario.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(arquivoUsuario);
				Usuario usuario =  new Usuario(obterNodeValue(doc, "user"), obterNodeValue(doc, "pass"));
				// The stored password is decrypted by AESUtils before use.
				usuario.setSenha(AESUtils.decrypt(usuario.getSenha()));
				return usuario;
			}
		} catch (Exception e) {}
		// Reached when no source yields a user or any step fails;
		// usuarioAutorizadoAtualizarSistema catches it.
		throw new UsuarioNaoEncontradoException();
	}
	
	/**
	 * Accepts an Element or a Document. Returns the value of the first child of the first matching
	 * element, or null when the tag is absent or empty.
	 */
	private static String obterNodeValue(final Object object, final String tag) {
		try {
			NodeList nodeList = null;
			if (object instanceof Element) {
				Element element = (Element)object; 
				nodeList = element.getElementsByTagName(tag);
			} else if (object instanceof Document) {
				Document doc = (Document)object; 
				nodeList = doc.getElementsByTagName(tag);
			}
			return nodeList.item(0).getChildNodes().item(0).getNodeValue(); 
		} catch (Exception e) {}
		return null;
	}
	
}
