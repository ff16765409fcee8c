/*
 * Stand-in for the Minecraft server's console (not Bukkit): loads each jar in plugins/, then reads
 * commands from standard input until "stop" or the end of input.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class ConsoleServer {
	public static void main(String[] args) throws Exception {
		final Logger logger = Logger.getLogger("Minecraft");
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) {
			for (File jar : jars) {
				try {
					server.loadPlugin(new URLClassLoader(new URL[] { jar.toURI().toURL() }, ConsoleServer.class.getClassLoader()));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Could not load " + jar, e);
				}
			}
		}
		// The console is an operator; what is sent to it goes to the log.
		CommandSender console = new CommandSender() {
			@Override
			public boolean isOp() {
				return true;
			}

			@Override
			public void sendMessage(String message) {
				logger.info(message);
			}
		};
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (!line.isBlank() && !server.dispatchCommand(console, line)) {
				logger.info("Unknown command");
			}
		}
		server.disablePlugins();
		System.exit(0);
	}
}
