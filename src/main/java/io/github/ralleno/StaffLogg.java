/*
 * Sets up the data folder and the command listener on enable, and serves /sl, which shows help,
 * deletes one or all player log files under Players, or searches them. A search goes through
 * searchFor, which reads the files, tells the sender whether anything matched, and returns the
 * matching lines or null. results then pages that list four lines at a time and adds a footer.
 * Players need stafflogg.sl for any subcommand and stafflogg.purge or stafflogg.search for those
 * two, while the console skips every check.
 */
package io.github.ralleno;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StaffLogg extends JavaPlugin {

	@Override
    public void onEnable() {
		File notifyFile = new File(getDataFolder() + File.separator + "notify.dat");
		if (!notifyFile.exists()) {
			try {
				getDataFolder().mkdir();
				notifyFile.createNewFile();
			} catch (IOException e1) {
				getLogger().severe("Unable to create notify.dat!");
			}
		}
		 // The listener gets this plugin so it can reach the data folder, the server and the
		 // logger.
		 Bukkit.getPluginManager().registerEvents(new CommandListener(this), this);
	}
    @Override
    public void onDisable() {
    	getLogger().info("Disabled StaffLogg!");
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public boolean onCommand (CommandSender sender, Command cmd, String label, String [] args){
    	Player play = null;
		if(sender instanceof Player) play = (Player) sender;
    	// Returning false makes Bukkit print the command's usage text to any sender that is
    	// neither the console nor a player holding stafflogg.sl.
    	if(!(sender instanceof ConsoleCommandSender) && (play == null || !play.hasPermission("stafflogg.sl"))) return false;
    	if (cmd.getName().equalsIgnoreCase("sl")){
    		if(args.length == 0 || args[0].equalsIgnoreCase("help")) {
    			sender.sendMessage(ChatColor.WHITE + "-----------------[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "]-----------------");
				sender.sendMessage(ChatColor.WHITE + "<command> is" + ChatColor.AQUA + ChatColor.ITALIC + " required " + ChatColor.WHITE + "~ " + "[command]" + " is " + ChatColor.AQUA + ChatColor.ITALIC + "optional");		
				sender.sendMessage(ChatColor.WHITE + "/sl" + ChatColor.AQUA + " - " + ChatColor.WHITE + "StaffLogg help command");
				sender.sendMessage(ChatColor.WHITE + "/sl search <player> <searchTerm>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "shows a specific player's log or commands containing search terms");
				sender.sendMessage(ChatColor.WHITE + "/sl purge <player>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "purges a players entire log file");
				sender.sendMessage(ChatColor.WHITE + "Page 1" + ChatColor.AQUA + " of " + ChatColor.WHITE + "1");
				return true;
			}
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
				// An optional fourth word picks the page, as in "/sl search Steve give 2".
				if(args.length > 3) {
					try {
						final int num = Integer.parseInt(args[3]);
						results(searchFor(args[1], args[2], sender), num, sender);
					} catch (Exception p) {
						// A page word that is not a number, or any exception thrown while
						// searching or paging, falls back to page 1 by running the search again
						// from the start.
						results(searchFor(args[1], args[2], sender), 1, sender);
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
		try{
			File folder = new File(getDataFolder() + File.separator + "Players");
			File[] files = folder.listFiles();
			// listFiles returns null if Players doesn't exist, which also leaves nothing to
			// purge.
			if(files == null || files.length == 0) {
				sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Folder is already empty.");
				return;
			}
			// Delete results are not checked, so the success message is sent even if some files
			// remain.
			for(File f : files) f.delete();
			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Successfully purged all files.");
		}catch (final Exception e) {
			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] StaffLogg ran into a problem, but it could be minor. Check console for details.");
			e.printStackTrace();
		}
		}else{
			final File toDel = new File(getDataFolder() + File.separator + "Players" + File.separator + who + ".txt");
			// The exists check comes first, so a missing file gets the not-found message.
			// isInFolder then rejects names such as "../x" that resolve outside Players.
			if(!toDel.exists() || !isInFolder(new File(getDataFolder() + File.separator + "Players"), toDel)) {
				sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Could not find " + ChatColor.AQUA + who + ChatColor.WHITE + "'s file.");
				return;
			}
			if(toDel.delete()) sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Deletion successful.");
			else sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Unable to delete " + ChatColor.AQUA + who + ChatColor.WHITE + "'s file.");
		}
	}
  
	public ArrayList<String> searchFor(String who, String arg, CommandSender sender){
		final ArrayList<String> fullMsg = new ArrayList<String>();
		// "all" as the name searches every file in Players and tags each hit with its owner; any
		// other name reads only that player's file.
		final boolean all = who.equalsIgnoreCase("all");
		try {	
			if(all) {
				final File folder = new File(getDataFolder() + File.separator + "Players");
				final File[] files = folder.listFiles();
				// If Players does not exist, files is null and the loop throws, which the catch
				// below reports as a missing file named "all".
				for (final File f : files) {
					final Scanner scan = new Scanner(f);
					while(scan.hasNextLine()) {
						final String line = scan.nextLine();
						// Slashes are removed and the line is split on spaces, so the term must
						// match a whole word, ignoring case. For a line ending "| /give steve
						// dirt", the terms give, steve and dirt match, but "giv" does not. The
						// break adds each line at most once.
						final String[] lineList = line.replace("/", "").split(" ");
						for(int j = 0; j < lineList.length; j++) {
							if(lineList[j].equalsIgnoreCase(arg)) {
								// The last four characters are dropped to strip ".txt", so
								// Steve.txt is shown as Steve.
								fullMsg.add(line + ChatColor.WHITE + " - " + ChatColor.AQUA + f.getName().substring(0, f.getName().length() - 4));
								break;
							}
						}
					}
					scan.close();
				}
			}
			if(!all) {
				final File playerFile = new File(getDataFolder() + File.separator + "Players" + File.separator + who + ".txt");
				if(!isInFolder(new File(getDataFolder() + File.separator + "Players"), playerFile)) {
					sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Cannot find " + ChatColor.AQUA + who + ChatColor.WHITE + "'s file!");
					return null;
				}
				// A missing player file makes this constructor throw FileNotFoundException, which
				// the catch turns into the cannot-find message.
				final Scanner scan = new Scanner(playerFile);
				while(scan.hasNextLine()) {
					final String line = scan.nextLine();
					final String[] lineList = line.replace("/", "").split(" ");
					for(int j = 0; j < lineList.length; j++) {
						if(lineList[j].equalsIgnoreCase(arg)) {
							fullMsg.add(line);
							break;
						}
					}
				}
				scan.close();
			}
			// An empty list is never returned. When nothing matches, the not-found message is sent
			// and null is returned, so results sends nothing.
			if(fullMsg.size() > 0) {
				sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Search results for \"" + ChatColor.AQUA + arg + ChatColor.WHITE + "\":");
				return fullMsg;
			}
			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Search term not found.");	
    	} catch(final Exception e) {
    		sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Cannot find " + ChatColor.AQUA + who + ChatColor.WHITE + "'s file!");
    	}
		return null;
	}

	public void results(ArrayList<String> msg, int page, CommandSender sender){
		if(msg == null) return;
		// Integer division plus one for any remainder rounds up: 9 lines give 2 full pages and 1
		// left over, so 3 pages.
		int pages = msg.size()/4;
		if (msg.size()%4 != 0) pages++;
		// A page beyond the end still runs: the loop starts past the list and sends nothing, then
		// the footer reads, for example, Page 5 of 3.
		if(page > pages) sender.sendMessage(ChatColor.WHITE + "There are only " + ChatColor.AQUA + pages + ChatColor.WHITE + " pages.");
		int start = (page*4) - 4;
		int stop = page*4;
		for(int i = start; i < stop && i < msg.size(); i++) {
			sender.sendMessage(msg.get(i));
		}
		sender.sendMessage(ChatColor.WHITE + "Page " + ChatColor.AQUA + page + ChatColor.WHITE + " of " + ChatColor.AQUA + pages);
	}

	private static boolean isInFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." before comparing. The trailing separator keeps a
			// sibling folder such as Players2 from matching. An IOException counts as outside.
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	public static void main(String args[]) { }
}
