// Stand-in for the Bukkit API, not the real one: the colours this plug-in uses, as colour codes in strings.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), RED('c'), WHITE('f'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
