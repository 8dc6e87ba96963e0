/*
 * Runs the plugin's enable steps and the /sl command. On enable it makes sure notify.dat exists
 * and registers the command listener. /sl shows help, deletes player log files, or runs a search.
 * Access needs the console or a player with stafflogg.sl, and players also need stafflogg.purge or
 * stafflogg.search for those two subcommands.
 */
package io.github.ralleno;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin class with the same enable steps and /sl handling as StaffLogg. Its
 * searchFor always returns null, so results returns without sending anything.
 */
public class SLogg extends JavaPlugin {

	public void onEnable() {
		File notifyFile = new File(getDataFolder() + File.separator + "notify.dat");
		// Only notify.dat is made here; the Players folder is made by the listener when the first
		// command is logged.
		if (!notifyFile.exists()) {
			try {
				getDataFolder().mkdir();
				notifyFile.createNewFile();
			} catch (IOException e1) {
				getLogger().severe("Unable to create notify.dat!");
			}
		}
		Bukkit.getPluginManager().registerEvents(new CommandListener(this), this);
	}

	public void onDisable() {
		getLogger().info("Disabled StaffLogg!");
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player play = null;
		if(sender instanceof Player) play = (Player) sender;
		// Returning false makes Bukkit show the command's usage text. This applies to any sender
		// that is neither the console nor a player holding stafflogg.sl, such as a command block.
		if(!(sender instanceof ConsoleCommandSender) && (play == null || !play.hasPermission("stafflogg.sl"))) return false;
				
		if(cmd.getName().equalsIgnoreCase("sl")) {
			if(args.length == 0 || args[0].equalsIgnoreCase("help")) {
				sender.sendMessage(ChatColor.WHITE + "-----------------[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "]-----------------");
				sender.sendMessage(ChatColor.WHITE + "<command> is" + ChatColor.AQUA + ChatColor.ITALIC + " required " + ChatColor.WHITE + "~ " + "[command]" + " is " + ChatColor.AQUA + ChatColor.ITALIC + "optional");
				sender.sendMessage(ChatColor.WHITE + "/sl" + ChatColor.AQUA + " - " + ChatColor.WHITE + "StaffLogg help command");
				sender.sendMessage(ChatColor.WHITE + "/sl search <player> <searchTerm>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "shows a specific player's log or commands containing search terms");
				sender.sendMessage(ChatColor.WHITE + "/sl purge <player>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "purges a players entire log file");
				sender.sendMessage(ChatColor.WHITE + "Page 1" + ChatColor.AQUA + " of " + ChatColor.WHITE + "1");
				return true;
			}
			// Purge with no name after it, or search with fewer than two words after it, falls
			// through to the incorrect-usage message.
			if(args[0].equalsIgnoreCase("purge") && args.length > 1){
				if(!(sender instanceof ConsoleCommandSender)) {
					if(play == null || !play.hasPermission("stafflogg.purge")) {
						sender.sendMessage(ChatColor.RED + "You do not have sufficient permissions.");
						return true;
					}
				}
				purge(args[1],sender);
				return true;
			}
			if(args[0].equalsIgnoreCase("search") && args.length > 2){
				if(!(sender instanceof ConsoleCommandSender)) {
					if(play == null || !play.hasPermission("stafflogg.search")) {
						sender.sendMessage(ChatColor.RED + "You do not have sufficient permissions.");
						return true;
					}
				}
				if(args.length > 3) {
					try {
						// A fourth word that is not a whole number lands in the catch and gets the
						// mismatch message without any search being run.
						final int num = Integer.parseInt(args[3]);
						results(searchFor(args[1], args[2], sender), num, sender);
					} catch (Exception p) {
						sender.sendMessage(ChatColor.RED + "Parameter type mismatch! Please use /sl help.");
					}
					return true;
				}
				results(searchFor(args[1], args[2], sender), 1, sender);
				return true;
			}
			sender.sendMessage(ChatColor.RED + "Incorrect usage. Use /sl help.");
		}
		return true;
	}
	

	
	public void purge(String who, CommandSender sender){
		if (who.equalsIgnoreCase("all")){
			
			File folder = new File(getDataFolder() + File.separator + "Players");
			File[] files = folder.listFiles();
			// With no Players folder, or no files in it, the loop does nothing, and the success
			// message is still sent.
			if(files != null) for(File f : files)
			{
				// Delete results are ignored, and a subfolder that still has contents stays in
				// place.
				f.delete();
			}
		sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Successfully purged all files!");
		}else{
		File toDel = new File(getDataFolder() + File.separator + "Players" + File.separator + who + ".txt");
		// Because isInFolder runs first, a name such as "../x" that resolves outside Players is
		// never deleted. A missing file makes delete return false. Both cases get the
		// unable-to-delete message.
		if(isInFolder(new File(getDataFolder() + File.separator + "Players"), toDel) && toDel.delete()){
			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Deletion successful!");
	    }else
	    	sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Unable to delete " + ChatColor.AQUA + who + ChatColor.WHITE + "'s file!");
	    }
	}

	public ArrayList<String> searchFor(String who, String arg, CommandSender sender){
		return null;
	}

	public void results(ArrayList<String> msg, int page, CommandSender sender){
		if(msg == null) return;
			// Rounds up to whole pages of four. 3 results give 1 page, and 8 give 2.
			int pages = (int) (Math.ceil(msg.size()/4.0));
			if(page > pages) sender.sendMessage(ChatColor.WHITE + "There are only " + ChatColor.AQUA + pages + ChatColor.WHITE + " pages.");
			// Page n covers indexes 4n-4 up to 4n-1, so page 2 shows items 4 to 7. A page past the
			// end shows no items but still prints the footer.
			int start = (page*4) - 4;
			int stop = page*4;
			for(int i = start; i < stop && i < msg.size(); i++) {
				sender.sendMessage(msg.get(i));
		}
		sender.sendMessage(ChatColor.WHITE + "Page " + ChatColor.AQUA + page + ChatColor.WHITE + " of " + ChatColor.AQUA + pages);
	}

	private static boolean isInFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." segments before the comparison. The appended separator
			// stops a sibling such as Players2 from counting as inside Players. An IOException
			// counts as outside.
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	public static void main(String args[]) { }
}
