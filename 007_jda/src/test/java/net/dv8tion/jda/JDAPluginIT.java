/*
 * Checks the built target/JDA.jar in separate java processes. One run uses the server jar next to
 * a Dependent.jar whose plugin.yml depends on JDA, and the other runs the proxy main class from
 * the same server jar. Each run works in the temp folder, feeds shutdown lines on stdin and
 * returns everything printed. The assertions look in that output for the library's load line and
 * for the dependent plug-in's log line.
 */
package net.dv8tion.jda;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar: in a server of its own next to a plug-in that depends on it, and in the proxy. */
class JDAPluginIT {
	@TempDir
	Path folder;

	@Test
	void theServerLoadsItAndADependentPluginRunsJdaClassesFromIt() throws Exception {
		Path plugins = Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Path.of("target/JDA.jar"), plugins.resolve("JDA.jar"));
		// Dependent.jar is assembled here from a plugin.yml and the compiled DependentPlugin
		// class, so the test classes must already be built.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("Dependent.jar")))) {
			jar.putNextEntry(new JarEntry("plugin.yml"));
			jar.write("name: Dependent\nmain: net.dv8tion.jda.DependentPlugin\nversion: '1'\ndepend: [JDA]\n".getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry("net/dv8tion/jda/DependentPlugin.class"));
			jar.write(Files.readAllBytes(Path.of("target/test-classes/net/dv8tion/jda/DependentPlugin.class")));
		}
		String output = run("-jar", new File("../stubs/target/server.jar").getAbsolutePath());
		assertTrue(output.contains("Loaded DNBotty Libraries!"), output);
		assertTrue(output.contains("[Dependent] Built embed: JDA works"), output);
	}

	@Test
	void theProxyLoadsItThroughItsBungeeYml() throws Exception {
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Path.of("target/JDA.jar"), folder.resolve("plugins/JDA.jar"));
		String output = run("-cp", new File("../stubs/target/server.jar").getAbsolutePath(), "standin.Proxy");
		assertTrue(output.contains("Loaded DNBotty Libraries!"), output);
	}

	private String run(String... javaArguments) throws Exception {
		String[] command = new String[javaArguments.length + 1];
		command[0] = "java";
		System.arraycopy(javaArguments, 0, command, 1, javaArguments.length);
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		// Writes both stop and end, then closes stdin, so the process gets its shutdown lines
		// followed by end of input. Reading all output before waitFor keeps the pipe drained while
		// the process runs.
		process.getOutputStream().write("stop\nend\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
}
