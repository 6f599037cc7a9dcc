// Stand-in for Forge's ForgeChunkManager: mods force chunks per level with owner tickets; a validation callback may drop saved tickets on level load.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ForgeChunkManager {
    /** Chunks one owner keeps forced, as packed chunk positions (x in the low, z in the high 32 bits). */
    public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
        TicketSet() {
            this(new HashSet<>(), new HashSet<>());
        }

        boolean isEmpty() {
            return nonTicking.isEmpty() && ticking.isEmpty();
        }
    }

    /** A mod's tickets in one level, by owner. */
    private static final class ModTickets {
        final Map<BlockPos, TicketSet> blocks = new HashMap<>();
        final Map<UUID, TicketSet> entities = new HashMap<>();
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** Gives a validation callback the saved tickets of its mod and lets it remove them. */
    public static final class TicketHelper {
        private final ModTickets tickets;

        private TicketHelper(ModTickets tickets) {
            this.tickets = tickets;
        }

        public Map<BlockPos, TicketSet> getBlockTickets() {
            return Collections.unmodifiableMap(tickets.blocks);
        }

        public Map<UUID, TicketSet> getEntityTickets() {
            return Collections.unmodifiableMap(tickets.entities);
        }

        public void removeAllTickets(BlockPos owner) {
            tickets.blocks.remove(owner);
        }

        public void removeAllTickets(UUID owner) {
            tickets.entities.remove(owner);
        }
    }

    private static final Map<String, LoadingValidationCallback> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Tickets live only in memory here, keyed weakly by level, whereas Forge saves forced chunks
     * with the level's data so they survive a restart.
     */
    private static final Map<ServerLevel, Map<String, ModTickets>> LEVELS = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private ForgeChunkManager() {
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /**
     * This stub only records or drops the ticket and reports whether the set changed; Forge's
     * forceChunk also adds or removes a ticket on the level's chunk source, so the chunk is
     * actually loaded or released.
     */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        synchronized (LEVELS) {
            return change(tickets(level, modId).blocks, owner, chunkX, chunkZ, add, ticking);
        }
    }

    /**
     * Same as the block-owner form but keyed by entity UUID; here too nothing is loaded, only
     * recorded.
     */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        synchronized (LEVELS) {
            return change(tickets(level, modId).entities, owner, chunkX, chunkZ, add, ticking);
        }
    }

    private static ModTickets tickets(ServerLevel level, String modId) {
        return LEVELS.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(modId, ignored -> new ModTickets());
    }

    private static <K> boolean change(Map<K, TicketSet> owners, K owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = ((long) chunkZ << 32) | (chunkX & 0xffffffffL);
        if (add) {
            TicketSet set = owners.computeIfAbsent(owner, ignored -> new TicketSet());
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = owners.get(owner);
        if (set == null) {
            return false;
        }
        boolean removed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.isEmpty()) {
            owners.remove(owner);
        }
        return removed;
    }

    /** True when any mod keeps the chunk forced in this level. */
    public static boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
        long chunk = ((long) chunkZ << 32) | (chunkX & 0xffffffffL);
        synchronized (LEVELS) {
            for (ModTickets mod : LEVELS.getOrDefault(level, Map.of()).values()) {
                for (TicketSet set : mod.blocks.values()) {
                    if (set.ticking().contains(chunk) || set.nonTicking().contains(chunk)) {
                        return true;
                    }
                }
                for (TicketSet set : mod.entities.values()) {
                    if (set.ticking().contains(chunk) || set.nonTicking().contains(chunk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Runs each mod's validation callback over its tickets in the level, as Forge does when a level loads (launcher hook). */
    public static void validateTickets(ServerLevel level) {
        synchronized (LEVELS) {
            for (Map.Entry<String, LoadingValidationCallback> entry : CALLBACKS.entrySet()) {
                entry.getValue().validateTickets(level, new TicketHelper(tickets(level, entry.getKey())));
            }
        }
    }
}
