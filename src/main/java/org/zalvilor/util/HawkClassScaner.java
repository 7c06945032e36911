package org.zalvilor.util;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zalvilor.os.HawkException;

/**
 * Finds the classes of a package and its sub-packages, in directories and jars of the class
 * path. Classes are loaded without being initialised.
 */
public class HawkClassScaner {
	/**
	 * Suffix of class files
	 */
	private static final String CLASS_SUFFIX = ".class";

	/**
	 * Classes of packages and their sub-packages that carry an annotation
	 * 
	 * @param packageNames a package name, e.g. "org.zalvilor.pool", or a comma separated list
	 * @param annotation
	 * @return
	 */
	public static List<Class<?>> scanClassesFilter(String packageNames, Class<? extends Annotation> annotation) {
		List<Class<?>> classList = new ArrayList<Class<?>>();
		// Names are trimmed and blank entries skipped, e.g. "a.b, ,c.d" scans a.b and c.d. Listing
		// a package twice, or a package and its sub-package, adds its classes twice.
		for (String packageName : packageNames.split(",")) {
			if (packageName.trim().length() <= 0) {
				continue;
			}
			for (Class<?> clazz : scanClasses(packageName.trim())) {
				if (clazz.isAnnotationPresent(annotation)) {
					classList.add(clazz);
				}
			}
		}
		return classList;
	}

	/**
	 * Classes of a package and its sub-packages
	 * 
	 * @param packageName
	 * @return
	 */
	private static List<Class<?>> scanClasses(String packageName) {
		List<Class<?>> classList = new ArrayList<Class<?>>();
		// The context loader comes first so the classes the app's loader sees are found. The
		// scanner's own loader is used only when the thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = HawkClassScaner.class.getClassLoader();
		}

		String packagePath = packageName.replace('.', '/');
		try {
			// Gives one URL per class path root holding the package, so a package spread over
			// directories and jars is scanned in each.
			Enumeration<URL> urls = loader.getResources(packagePath);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				List<String> classNames = new ArrayList<String>();
				// URLs of any other protocol add no classes.
				if ("file".equals(url.getProtocol())) {
					findDirClasses(new File(url.toURI()), packageName, classNames);
				} else if ("jar".equals(url.getProtocol())) {
					findJarClasses(url, packagePath, classNames);
				}

				for (String className : classNames) {
					try {
						// initialize false: scanning does not run static initialisers.
						classList.add(Class.forName(className, false, loader));
					} catch (Throwable e) {
						HawkException.catchException(e, className);
					}
				}
			}
		} catch (Exception e) {
			HawkException.catchException(e, packageName);
		}
		return classList;
	}

	/**
	 * Collect the class names under a directory, recursively
	 * 
	 * @param dir
	 * @param packageName package of the directory
	 * @param classNames
	 */
	private static void findDirClasses(File dir, String packageName, List<String> classNames) {
		// listFiles returns null for a non-directory or on an I/O error, and then nothing is
		// added.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// Each sub-directory adds one package segment, e.g. dir "pool" under "org.x" gives
				// "org.x.pool".
				findDirClasses(file, packageName + "." + file.getName(), classNames);
			} else if (file.getName().endsWith(CLASS_SUFFIX)) {
				// "Outer$Inner.class" becomes "Outer$Inner", the binary name Class.forName
				// expects.
				String simpleName = file.getName().substring(0, file.getName().length() - CLASS_SUFFIX.length());
				classNames.add(packageName + "." + simpleName);
			}
		}
	}

	/**
	 * Collect the class names under a package path of a jar
	 * 
	 * @param url "jar:" url of the package inside the jar
	 * @param packagePath package with '/' separators
	 * @param classNames
	 * @throws Exception
	 */
	private static void findJarClasses(URL url, String packagePath, List<String> classNames) throws Exception {
		URLConnection conn = url.openConnection();
		if (!(conn instanceof JarURLConnection)) {
			return;
		}

		// Without caches getJarFile returns a JarFile of its own, so closing it in the try does
		// not close a shared cached one.
		conn.setUseCaches(false);
		try (JarFile jarFile = ((JarURLConnection) conn).getJarFile()) {
			// The trailing '/' keeps "org/x" from matching entries of "org/xy".
			String prefix = packagePath + "/";
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(prefix) && name.endsWith(CLASS_SUFFIX)) {
					// "org/x/A.class" becomes "org.x.A".
					classNames.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
				}
			}
		}
	}
}
