/*
 * Turns a RUN request message into what a child server launch needs: name, main class, class path
 * URLs, a fresh process ID and a Properties set. The properties start from the server's properties
 * file. Request fields and values taken from the META server are then set on top, so those keys
 * override any file entries with the same name.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class ServerLaunchConfig {

	private final int processId;
	private final URL[] classPath; 
	private final String serverName;
	private final String mainClass;
	private final Properties properties;

	ServerLaunchConfig(final MetaServer meta, final Message message) throws IOException {
		
		// Check parameters
		if (meta == null)
			throw new NullPointerException("meta main is null");
		if (message == null)
			throw new NullPointerException("message is null");
		
		// Get server name
		this.serverName = message.getText("serverName");
		if (this.serverName == null || this.serverName.isEmpty())
			throw new IllegalArgumentException("serverName is null or empty");
		
		// Get main class
		this.mainClass = message.getText("mainClass");
		if (this.mainClass == null || this.mainClass.isEmpty())
			throw new IllegalArgumentException("mainClass is null or empty");
		
		// Get a new process ID
		this.processId = meta.nextSequenceId();
		
		// Get class path
		final String classPathText = message.getText("classPath");
		final List<URL> classPathUrls = new ArrayList<URL>();
		if (classPathText != null && !classPathText.isEmpty()) {
			final String[] lines = classPathText.split(";");
			for (final String line : lines) {
				classPathUrls.addAll(toClassPathUrls(line.trim()));
			}
		}
		this.classPath = classPathUrls.toArray(new URL[classPathUrls.size()]);

		// Get property file name; use server name as default
		String propertyName;
		// Only an absent field falls back to serverName plus .properties, keeping the name's case,
		// unlike MetaServer.main, which uppercases it.
		if ((propertyName = message.getText("propertyFile")) == null) {
			propertyName = this.serverName + ".properties";
		}
		
		// Read property file
		final File propertyFile = new File(propertyName);
		properties = new Properties();
		// A missing or unreadable file leaves the properties empty instead of failing the request.
		if (propertyFile.canRead()) {
			try (FileInputStream propertyInput = new FileInputStream(propertyFile)) {
				properties.load(propertyInput);
			}
			properties.setProperty("mivavel.server.property.file", propertyName);
		}
		
		// Add working directory
		String directory;
		if ((directory = message.getText("directory")) != null && !directory.isEmpty()) {
			properties.setProperty("mivavel.server.directory", directory);
		}
		
		// Add server options
		String options;
		if ((options = message.getText("options")) != null && !options.isEmpty()) {
			properties.setProperty("mivavel.server.options", options);
		}
		
		// Add arguments to main class
		String arguments;
		if ((arguments = message.getText("arguments")) != null && !arguments.isEmpty()) {
			properties.setProperty("mivavel.server.main.args", arguments);
		}

		// Copy password from META Server properties
		String password;
		// Forwarded so the child server receives the same mivavel.password as this server.
		if ((password = meta.getProperty("mivavel.password")) != null && !password.isEmpty()) {
			properties.setProperty("mivavel.password", password);
		}

		// Add URI of META Server
		final String uri = meta.getMivaVelURI().toString();
		properties.setProperty("mivavel.uri", uri);
		
		// Add process ID
		final String pid = Integer.toString(this.processId);
		properties.setProperty("mivavel.server.process.id", pid);
	}

	final int getProcessId() {
		return this.processId;
	}
	
	final String getServerName() {
		return this.serverName;
	}

	final String getMainClass() {
		return this.mainClass;
	}

	final Properties getProperties() {
		return this.properties;
	}
	
	final URL[] getClassPath() {
		return this.classPath;
	}

	/**
	 * Wildcard expansion lists only *.jar files directly in the parent directory, not in
	 * subdirectories. If that directory does not exist, Files.newDirectoryStream throws an
	 * IOException that aborts the whole configuration.
	 */
	private static List<URL> toClassPathUrls(final String uri) throws IOException {

		final List<URL> urls = new ArrayList<URL>();
		File file;
		Path path;

		if (uri != null && !uri.isEmpty()) {
			if ((file = new File(uri)).isFile() || file.isDirectory()) {
				urls.add(file.toURI().toURL());
			}
			else if (uri.endsWith("/*") || uri.endsWith("\\*")) {
				try (DirectoryStream<Path> files = Files.newDirectoryStream(file.getParentFile().toPath(), "*.jar")) {
					for (final Iterator<Path> iterator = files.iterator(); iterator.hasNext();) {
						urls.add((path = iterator.next()).toFile().toURI().toURL());
					}
				}
			}
		}
		
		return urls;
	}
}
