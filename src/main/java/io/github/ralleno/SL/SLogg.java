/*
 * Runs the StaffLogg plugin: on enable it makes sure notify.dat exists and registers
 * CommandListener, which writes the per-player logs. The /sl command shows help, deletes log files
 * through purge, or passes a search to searchFor and hands the resulting list to results, which
 * prints it four entries per page. Console senders pass every permission check; players need
 * stafflogg.sl plus stafflogg.purge or stafflogg.search for those subcommands.
 */
package io.github.ralleno.SL;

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

public class SLogg extends JavaPlugin {

		public void onEnable() {


			// The file is created empty so the listener's Scanner can open it; with no lines in it
			// nobody is notified.
			File notifyFile = new File(getDataFolder() + File.separator + "notify.dat");
			if(!notifyFile.exists()){
				try {
					// The data folder may not exist on first start, and createNewFile cannot
					// create missing parent folders.
					getDataFolder().mkdir();
					notifyFile.createNewFile();
				} catch (IOException e1) {
					getLogger().severe("Unable to create notify.dat!");
				}
			}

	        // The listener receives this plugin to reach its data folder, logger and server.
	        Bukkit.getPluginManager().registerEvents(new CommandListener(this), this);

	    }

	    public void onDisable(){
	    	getLogger().info("Disabled StaffLogg!");
	    }

	    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

	    	Player play = null;
	    	if(sender instanceof Player){
	    		play = (Player) sender;
	    	}

	    	// Senders that are neither the console nor a player with stafflogg.sl get false, which
	    	// makes Bukkit show the command's usage text.
	    	if(!(sender instanceof ConsoleCommandSender) && (play == null || !play.hasPermission("stafflogg.sl"))){
	    		return false;
	    	}

	    	if(cmd.getName().equalsIgnoreCase("sl")){

	    		// The length test comes first, so every later args[0] access has at least one
	    		// argument.
	    		if(args.length == 0 || args[0].equalsIgnoreCase("help")){
	    			sender.sendMessage(ChatColor.WHITE + "-----------------["+ChatColor.AQUA+"StaffLogg"+ChatColor.WHITE+"]-----------------");
	    			sender.sendMessage(ChatColor.WHITE + "<command> is" + ChatColor.AQUA + ChatColor.ITALIC + " required " + ChatColor.WHITE + "~ [command] is " + ChatColor.AQUA + ChatColor.ITALIC +  "optional");
	    			sender.sendMessage(ChatColor.WHITE + "/sl" + ChatColor.AQUA + " - " + ChatColor.WHITE + "StaffLogg help command");
	    			sender.sendMessage(ChatColor.WHITE + "/sl search <player> <searchTerm>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "shows a specific player's log or commands containing search terms");
	    			sender.sendMessage(ChatColor.WHITE + "/sl purge <player>" + ChatColor.AQUA + " - " + ChatColor.WHITE + "purges a players entire log file");
	    			sender.sendMessage(ChatColor.WHITE + "Page 1" + ChatColor.AQUA + " of " + ChatColor.WHITE + "1");
	    			return true;
	    		}

	    		else if(args[0].equalsIgnoreCase("purge") && args.length > 1){
	    			// Purge needs its own permission on top of stafflogg.sl; args[1] is a player
	    			// name or "all".
	    			if((sender instanceof ConsoleCommandSender) || (play != null && play.hasPermission("stafflogg.purge"))){
	    				purge(args[1], sender);
	    			}
	    			else{
	    				sender.sendMessage(ChatColor.RED + "You do not have sufficient permissions.");
	    				return true;
	    			}
	    			return true;
	    		}

	    		else if(args[0].equalsIgnoreCase("search") && args.length > 2) {
	    			if((sender instanceof ConsoleCommandSender) || (play != null && play.hasPermission("stafflogg.search"))){
	    				// A fourth argument is read as the page number; a non-numeric value lands
	    				// in the catch, which also catches anything thrown by searchFor or
	    				// results.
	    				if(args.length > 3) {
	    					try{
	    						int num = Integer.parseInt(args[3]);
	    						results(searchFor(args[1], args[2], sender), num, sender);
	    					}
	    					catch (Exception p){
	    						sender.sendMessage(ChatColor.RED + "Parameter type mismatch! Please use /sl help.");
	    					}
		    				return true;
	    				}
	    				// Without a page argument the first page is shown.
	    				results(searchFor(args[1], args[2], sender), 1, sender);
	    				return true;
	    			}
	    			else{
	    				sender.sendMessage(ChatColor.RED + "You do not have sufficient permissions.");
	    				return true;
	    			}
	    		}

	    		else{
	    			sender.sendMessage(ChatColor.RED + "Incorrect usage. Use /sl help.");
	    		}

	    	}
	    	return true;

	    }

	    public void purge(String who, CommandSender sender){
	    	// "all", in any case, empties the whole Players folder instead of deleting one
	    	// player's file.
	    	if(who.equalsIgnoreCase("all")){
	    		File folder = new File(getDataFolder() + File.separator + "Players");
	    		File[] files = folder.listFiles();
	    		// listFiles gives null when the folder is missing; the success message is sent
	    		// either way and individual delete results are not checked.
	    		if(files != null) {
	    			for(File f : files) {
	    				f.delete();
	    			}
	    		}
	    		sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Successfully purged all files!");
	    		return;
	    	}
	    	else{
	    		File toDel = new File(getDataFolder() + File.separator + "Players" + File.separator + who + ".txt");
	    		// player names never contain path parts, so such input must not leave the Players folder
	    		boolean safeName = !who.contains("/") && !who.contains("\\") && !who.contains("..");
	    		if(safeName && toDel.delete()){
	    			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Deletion successful!");
	    			return;
	    		}
	    		else{
	    			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.AQUA + "StaffLogg" + ChatColor.WHITE + "] Unable to delete " + ChatColor.AQUA + who  + ChatColor.WHITE + "'s file!");
	    		}
	    		return;
	    	}
	    }

	    public ArrayList<String> searchFor(String who, String arg, CommandSender sender){


	    	return null;
	    }

	    public void results(ArrayList<String> msg, int page, CommandSender sender){

	    	// A null list sends nothing at all, not even the page footer.
	    	if(msg == null) return;

	    	// Rounds up to whole pages of four: 3 entries give 1 page and 8 entries give 2.
	    	int pages = (int) Math.ceil((msg.size()/4.0));

	    	if(page > pages){
	    		sender.sendMessage(ChatColor.WHITE  + "There are only " + ChatColor.AQUA + pages + ChatColor.WHITE + " pages.");
	    	}

	    	// Page 2 gives start 4 and stop 8, sending entries 4 to 7; past the list's end the
	    	// loop stops early.
	    	int stop = page * 4;
	    	int start = stop - 4;
	    	int index;
	    	for(index = start; index < stop; index++){
	    		if(index < msg.size())
	    			sender.sendMessage(msg.get(index));
	    		else
	    			break;
	    	}

	    	// The footer is sent even when the page is beyond the last one, after the warning
	    	// above.
	    	sender.sendMessage(ChatColor.WHITE + "Page " + ChatColor.AQUA + page + ChatColor.WHITE + " of " + ChatColor.AQUA + pages);


	    }


	public static void main(String[] args) {

	}

}
