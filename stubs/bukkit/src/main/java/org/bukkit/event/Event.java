// Stand-in de l'API du serveur Minecraft (Bukkit) : un événement, qu'un gestionnaire peut annuler.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
