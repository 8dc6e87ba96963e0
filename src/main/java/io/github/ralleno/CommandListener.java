/*
 * Logs each command typed by a player who holds stafflogg.log and lacks stafflogg.bypass into that
 * player's own text file under the plugin's Players folder. It then alerts each online holder of
 * stafflogg.notified when the command's first word is listed in notify.dat. Each event reads the
 * whole log back, adds one timestamped line and rewrites the file. The writingText list is
 * replaced on every event, so it only holds the lines of the most recent write.
 */
package io.github.ralleno;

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
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("unchecked")
public class CommandListener implements Listener {
	JavaPlugin plugin;
	public ArrayList<String> writingText;
	
	public CommandListener(JavaPlugin plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		Player player = event.getPlayer();	
		if(player.hasPermission("stafflogg.bypass")) return;
		if(!player.hasPermission("stafflogg.log")) return;
		String playername = player.getName();
		// The whole message is lowercased, slash and arguments included, so "/Ban Steve" is logged
		// and announced as "/ban steve".
		String CommandName = event.getMessage().toLowerCase();
		
		long TimeNow = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String FormattedTime = format.format(TimeNow);
		
		File Players = new File(plugin.getDataFolder(), "Players");
		File PlayerLogFile = new File(plugin.getDataFolder() + File.separator + "Players", playername + ".txt");
		if (!PlayerLogFile.exists()){
			try{
				// The data folder must exist before Players, and Players before the file, because
				// mkdir makes only one level.
				plugin.getDataFolder().mkdir();
				Players.mkdir();
				PlayerLogFile.createNewFile();
			} catch(IOException e){
				e.printStackTrace();
				plugin.getLogger().severe(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Couldn't create the log text file for " + ChatColor.AQUA + playername + ChatColor.WHITE + "!");
			}
		}
		writingText = new ArrayList<String>();
		try{
			DataInputStream input = new DataInputStream(new FileInputStream(PlayerLogFile));
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			while ((line = reader.readLine()) != null){
				// Lines already read are skipped, so the rewritten file keeps one copy of each
				// distinct line.
				if (!writingText.contains(line)) writingText.add(line);
			}
			reader.close();
			input.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			writingText.add("[" + FormattedTime + "] | " + CommandName);
			// FileWriter opened without append truncates the file, so every kept line is written
			// back from the list, followed by the new entry.
			FileWriter stream = new FileWriter(PlayerLogFile);
			BufferedWriter output = new BufferedWriter(stream);
			Iterator<String> iterator = writingText.iterator(); 
			while ( iterator.hasNext() ){
				output.write(iterator.next());
				output.newLine();
			}
			output.close();
			stream.close();
		} catch (IOException e){
			e.printStackTrace();
		}
		Player [] list = plugin.getServer().getOnlinePlayers();
		    
		for (int x=0; x<list.length; x++) {
			Player notified = list[x];
			if(!notified.hasPermission("stafflogg.notified")) continue;
			try{	
				// notify.dat is opened again for each notified player, so a missing file logs the
				// severe message once per such player.
				Scanner file = new Scanner(new File(plugin.getDataFolder() + File.separator + "notify.dat"));
				while(file.hasNextLine()){
					String[] cmdList = CommandName.split(" ");
					// The first word, with its slash removed, is compared to each notify.dat line
					// ignoring case, so the line "ban" matches "/ban steve". A repeated line sends
					// the alert again.
					if(file.nextLine().equalsIgnoreCase(cmdList[0].replace("/",""))){
						notified.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] " + ChatColor.AQUA + playername + ChatColor.WHITE + " just executed: " + ChatColor.AQUA + CommandName);
					}
				}
				file.close();
			}
			catch(Exception e){
				e.printStackTrace();
				plugin.getLogger().severe("Missing notify.dat!");
			}
		}
	}
}
