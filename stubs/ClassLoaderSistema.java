import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for Java 8's system class loader, which was a URLClassLoader: GerenciadorAtualizacaoDependencias
 * adds each verified jar through its addURL. Named by -Djava.system.class.loader=ClassLoaderSistema, with
 * --add-opens java.base/java.net=ALL-UNNAMED; classes not in an added jar come from the parent loader.
 */
public class ClassLoaderSistema extends URLClassLoader {

	public ClassLoaderSistema(ClassLoader pai) {
		super(new URL[0], pai);
	}
}
