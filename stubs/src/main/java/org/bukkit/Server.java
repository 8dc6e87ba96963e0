// Stand-in for the Bukkit API, not the real one: only the members this plug-in and the stand-in server call.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	Player[] getOnlinePlayers();

	PluginManager getPluginManager();
}
