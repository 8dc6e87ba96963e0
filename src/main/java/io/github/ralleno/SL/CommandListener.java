/*
 * Appends each command run by a player holding stafflogg.log to that player's text file under the
 * plugin's Players folder, then alerts online holders of stafflogg.notified when the command's
 * first word matches a line of notify.dat. On every command the whole log is read into
 * writingText, the new timestamped entry is added, and the file is rewritten from that list. SLogg
 * supplies the data folder, logger and server, creates notify.dat at startup and deletes these log
 * files through its purge command.
 */
package io.github.ralleno.SL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {
	SLogg plugin;

	public CommandListener(SLogg plugin) {
		this.plugin = plugin;

	}

	/**
	 * Rebuilt on every logged command: it holds the file's existing lines and then the new entry,
	 * and it is replaced on the next event.
	 */
	public ArrayList<String> writingText;

	@EventHandler
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {

		Player player = event.getPlayer();

		// Checked before stafflogg.log, so a player holding both permissions is never logged.
		if (player.hasPermission("stafflogg.bypass"))
			return;

		if (player.hasPermission("stafflogg.log")) {

			String playername = player.getName();

			// Bukkit's message keeps the leading slash, so it is part of the logged text and of
			// the first word compared with notify.dat.
			String CommandName = event.getMessage().toLowerCase();
			// GET DATE
			long TimeNow = System.currentTimeMillis();
			// Day-month-year with 24-hour time to the second, placed in brackets at the start of
			// each entry.
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			String FormattedTime = format.format(TimeNow);

			File Players = new File(plugin.getDataFolder(), "Players");
			File PlayerLogFile = new File(plugin.getDataFolder() + File.separator + "Players", playername + ".txt");

			if (!PlayerLogFile.exists()) {
				try {
					// The data folder and the Players folder must exist before createNewFile can
					// succeed; on failure the error is only logged and the read below fails and
					// prints its own trace.
					plugin.getDataFolder().mkdir();
					Players.mkdir();
					PlayerLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					plugin.getLogger()
							.severe(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE
									+ "] Couldn't create the log text file for " + ChatColor.AQUA
									+ playername + ChatColor.WHITE + "!");
				}
			}

			writingText = new ArrayList<String>();

			try {
				DataInputStream input = new DataInputStream(new FileInputStream(PlayerLogFile));
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				String line;
				while ((line = reader.readLine()) != null) {
					// A line equal to one already read is skipped, so two identical commands
					// stamped in the same second end up as a single entry.
					if (writingText.contains(line) == false)
						writingText.add(line);
				}

				reader.close();
				input.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				writingText.add("[" + FormattedTime + "] | " + CommandName);

				// FileWriter without the append flag truncates the file, so writingText must hold
				// the full log before it is written back.
				FileWriter stream = new FileWriter(PlayerLogFile);
				BufferedWriter output = new BufferedWriter(stream);

				for (Iterator<String> it = writingText.iterator(); it.hasNext();) {
					output.write(it.next());
					output.newLine();
				}

				output.close();
				stream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			Player[] list = plugin.getServer().getOnlinePlayers();

			for (int x = 0; x < list.length; x++) {

				Player notified = list[x];

				// notify.dat is opened again for each notified player, and every line that matches
				// sends a separate message.
				if (notified.hasPermission("stafflogg.notified")) {
					try {

						Scanner file = new Scanner(new File(plugin.getDataFolder() + File.separator + "notify.dat"));

						while (file.hasNextLine()) {
							String[] cmdList = CommandName.split(" ");

							// Only the first word of the lowercased command is compared, ignoring
							// case, so a line "/gamemode" matches "/gamemode creative".
							if (file.nextLine().equalsIgnoreCase(cmdList[0])){
								notified.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA
										+ "StaffLogg" + ChatColor.WHITE + "] " + ChatColor.AQUA
										+ playername + ChatColor.WHITE + " just executed: "
										+ ChatColor.AQUA + CommandName);
							}
						}

						file.close();

					} catch (Exception e) {
						e.printStackTrace();
						// Any exception in this block, not only a missing file, produces this
						// message.
						plugin.getLogger().severe("Missing notify.dat!");
					}

				}

			}

		}

	}
}
