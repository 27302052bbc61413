/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    /** Name of the server software. */
    String getName();

    /** For example {@code 1.20.4-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    int getPort();

    int getMaxPlayers();

    /** A snapshot of the players online now. */
    Collection<? extends Player> getOnlinePlayers();

    /** The online player of that name (ignoring case), or null. */
    Player getPlayerExact(String name);

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);

    /** The player of that name, online or not. */
    OfflinePlayer getOfflinePlayer(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (without the slash); false when no command of that name exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** The command of that name or alias, or null. */
    PluginCommand getPluginCommand(String name);

    /** The folder where updated plug-in jars wait for the next start. */
    File getUpdateFolderFile();

    /** Whether the calling thread is the server's main thread. */
    boolean isPrimaryThread();
}
