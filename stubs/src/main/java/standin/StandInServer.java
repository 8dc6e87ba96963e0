// Stand-in for the game server, not the real one. It loads one plug-in jar through its plugin.yml,
// enables it, passes each line typed on standard input on as a player's or the console's command,
// and disables the plug-in at the end of input.
// Start: java -jar stubs/target/bukkit-standin.jar <plugin jar> [name=perm1,perm2 ...]
// Typed lines: "<player> /<command> [args]" or "console <command> [args]".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final ConsoleCommandSender console;
	private JavaPlugin plugin;

	/** Each player argument is "name=perm1,perm2"; that player has the listed permissions only. */
	public StandInServer(final PrintStream out, String... playerArgs) {
		this.out = out;
		for (String arg : playerArgs) {
			int eq = arg.indexOf('=');
			String name = eq < 0 ? arg : arg.substring(0, eq);
			List<String> permissions = eq < 0 ? Collections.<String>emptyList() : Arrays.asList(arg.substring(eq + 1).split(","));
			players.put(name, new OnlinePlayer(name, permissions));
		}
		console = new ConsoleCommandSender() {
			public void sendMessage(String message) {
				out.println(strip(message));
			}
		};
		Bukkit.setServer(this);
	}

	/** Reads plugin.yml from the jar, creates its main class and enables it. */
	@SuppressWarnings("unchecked")
	public void load(File pluginJar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginJar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		InputStream in = loader.findResource("plugin.yml").openStream();
		try {
			description = (Map<String, Object>) new Yaml().load(in);
		} finally {
			in.close();
		}
		final String name = (String) description.get("name");
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
				// Only name and usage are kept, unlike Bukkit, which also registers a command's
				// aliases and checks its declared permission before onCommand.
				commands.put(command.getKey().toLowerCase(), new Command(command.getKey(), (String) command.getValue().get("usage")));
			}
		}
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] [" + name + "] " + strip(record.getMessage()));
			}

			public void flush() {
			}

			public void close() {
			}
		});
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(pluginJar.getAbsoluteFile().getParentFile(), name), logger);
		plugin.onEnable();
	}

	/** Handles each typed line until the end of input, then disables the plug-in. */
	public void run(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.split(" ", 2);
			String text = parts.length > 1 ? parts[1] : "";
			if (parts[0].equals("console")) {
				dispatch(console, text.startsWith("/") ? text.substring(1) : text);
				continue;
			}
			Player player = players.get(parts[0]);
			if (player != null && text.startsWith("/")) {
				pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text));
				// The typed text is dispatched whatever the event's listeners do, unlike Bukkit,
				// where a listener can cancel the event or change its message, and the server then
				// skips the command or runs the changed text.
				dispatch(player, text.substring(1));
			}
		}
		plugin.onDisable();
	}

	private void dispatch(CommandSender sender, String text) {
		String[] words = text.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	private static String strip(String message) {
		return message.replaceAll("\u00A7.", "");
	}

	private class OnlinePlayer implements Player {
		private final String name;
		private final List<String> permissions;

		OnlinePlayer(String name, List<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		public String getName() {
			return name;
		}

		public boolean hasPermission(String permission) {
			// Only the listed permissions count, unlike Bukkit, where operator status and the
			// defaults declared in plugin.yml also grant them.
			return permissions.contains(permission);
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + strip(message));
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(System.out, Arrays.copyOfRange(args, 1, args.length));
		server.load(new File(args[0]));
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}
}
