// Stand-in for the Bukkit API, not the real one: what a plug-in's getServer() returns.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
