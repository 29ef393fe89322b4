// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    InetSocketAddress getAddress();

    boolean isOnline();
}
