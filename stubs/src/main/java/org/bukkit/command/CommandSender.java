/* Stand-in for Bukkit's CommandSender (not Bukkit): whoever typed a command. */
package org.bukkit.command;

public interface CommandSender {
	boolean isOp();

	void sendMessage(String message);
}
