/*
 * Keeps a 3x3 square of chunks around each maid force-loaded through Forge's ForgeChunkManager,
 * reached entirely by reflection. update finds the chunk the maid stands in, unforces recorded
 * chunks outside the new square and forces the missing ones. It records each maid's level, ticket
 * owner and forced chunk keys in STATES. release and releaseAll unforce a maid's recorded chunks
 * and drop its state. registerValidationCallback, run at setup, installs a callback that clears
 * this mod's saved tickets on load.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MaidHomeChunkLoader {

    private static final String OWNER = "maid_upgrades";
    /**
     * Per-maid state keyed by maid UUID; an entry exists from the first update until release
     * removes it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Cached forceChunk overload; a failed lookup is not cached, so later calls search again.
     */
    private static volatile Method FORCE;
    /**
     * Set only after the registration call succeeds, so a failed attempt can be retried.
     */
    private static volatile boolean VALIDATION_REGISTERED;

    private MaidHomeChunkLoader() {
    }

    /**
     * level is the level the maid was last seen in, owner the ticket owner (maid UUID or home
     * BlockPos, depending on the overload found), chunks the packed keys that were forced
     * successfully.
     */
    static final class State {
        public Object level;
        public Object owner;
        public Set<Long> chunks = new HashSet<>();

        public State() {
        }
    }

    public static synchronized void registerValidationCallback() {
        if (VALIDATION_REGISTERED) return;
        try {
            Class<?> chunkManager = Class.forName("net.minecraftforge.common.world.ForgeChunkManager");
            Class<?> callbackClass = Class.forName("net.minecraftforge.common.world.ForgeChunkManager$LoadingValidationCallback");
            // Drops every saved ticket on world load so no stale forced chunks survive a restart.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, (proxy, method, args) -> {
                        // The proxy receives every interface call; only validateTickets with a
                        // non-null ticket holder in the second argument is handled, and everything
                        // else returns null.
                        if (!method.getName().equals("validateTickets") || args == null
                                || args.length < 2 || args[1] == null) return null;
                        Object holder = args[1];
                        Object entities = MaidReflectionHelper.invokeFirst(holder, new String[]{"getEntityTickets"});
                        if (entities instanceof Map<?, ?> m) {
                            // Keys are copied into a list first because removeAllTickets may
                            // change the map being iterated.
                            for (Object key : new ArrayList<>(m.keySet())) {
                                MaidReflectionHelper.invokeFirst(holder, new String[]{"removeAllTickets"}, key);
                            }
                        }
                        Object blocks = MaidReflectionHelper.invokeFirst(holder, new String[]{"getBlockTickets"});
                        if (blocks instanceof Map<?, ?> m) {
                            for (Object key : new ArrayList<>(m.keySet())) {
                                MaidReflectionHelper.invokeFirst(holder, new String[]{"removeAllTickets"}, key);
                            }
                        }
                        return null;
                    });
            // The registration method is static, so it is invoked with a null receiver, the mod id
            // and the proxy.
            for (Method m : chunkManager.getMethods()) {
                if (m.getName().equals("setForcedChunkLoadingCallback") && m.getParameterCount() == 2) {
                    m.invoke(null, OWNER, callback);
                    VALIDATION_REGISTERED = true;
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void update(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (id == null || level == null) return;

        // The shift divides by 16 and rounds down: x = -0.5 floors to -1, giving chunk -1, while x
        // = 17.9 gives chunk 1.
        int cx = (int) Math.floor(MaidReflectionHelper.x(maid)) >> 4;
        int cz = (int) Math.floor(MaidReflectionHelper.z(maid)) >> 4;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // After a level change, release unforces the old chunks in the old level and removes the
        // entry, so the next line creates a fresh State.
        if (state.level != null && state.level != level) release(id);
        state = STATES.computeIfAbsent(id, ignored -> new State());
        state.level = level;
        // The owner is chosen once per State from the type of the overload's third parameter. With
        // no usable forceChunk the method returns before forcing anything.
        if (state.owner == null) {
            Method force = forceMethod();
            if (force == null) return;
            Class<?> owner = force.getParameterTypes()[2];
            if (UUID.class.isAssignableFrom(owner)) state.owner = id;
            else state.owner = MaidReflectionHelper.newBlockPos(
                    MaidHomeData.homeX(maid), MaidHomeData.homeY(maid), MaidHomeData.homeZ(maid));
        }

        // Nine keys, covering the maid's chunk and its eight neighbours.
        Set<Long> target = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) target.add(pack(cx + dx, cz + dz));
        }
        // Iterates a copy because stale keys are removed from state.chunks; they are dropped even
        // if unforcing fails.
        for (long key : new HashSet<>(state.chunks)) {
            if (!target.contains(key)) {
                force(state, unpackX(key), unpackZ(key), false);
                state.chunks.remove(key);
            }
        }
        for (long key : target) {
            if (state.chunks.contains(key)) continue;
            // A chunk is recorded only when forcing reports success, so a failed chunk is retried
            // on the next update.
            if (force(state, unpackX(key), unpackZ(key), true)) state.chunks.add(key);
        }
    }

    public static void release(Object maid) {
        UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) release(id);
    }

    public static void release(UUID id) {
        // Removing the entry first makes a release for an unknown or already-released id a no-op.
        State state = STATES.remove(id);
        if (state == null) return;
        for (long key : new HashSet<>(state.chunks)) {
            force(state, unpackX(key), unpackZ(key), false);
        }
        state.chunks.clear();
    }

    public static void releaseAll() {
        for (UUID id : new HashSet<>(STATES.keySet())) release(id);
    }

    /**
     * Returns false without calling Forge when the method, level or owner is missing.
     */
    private static boolean force(State state, int x, int z, boolean add) {
        try {
            Method force = forceMethod();
            if (force == null || state.level == null || state.owner == null) return false;
            // Arguments follow the overload's order: level, mod id, owner, chunk x, chunk z,
            // add/remove flag, and a final boolean always passed as true.
            Object[] args = new Object[force.getParameterTypes().length];
            args[0] = state.level;
            args[1] = OWNER;
            args[2] = state.owner;
            args[3] = x;
            args[4] = z;
            args[5] = add;
            args[6] = true;
            Object result = force.invoke(null, args);
            // A Boolean result is returned as is; any other result, including null from a void
            // method, counts as success, while an exception counts as failure.
            return !(result instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans the declared static forceChunk methods with seven parameters of the expected types. A
     * UUID-owner overload is used at once; a BlockPos-owner overload is kept as the fallback.
     */
    private static Method forceMethod() {
        Method cached = FORCE;
        if (cached != null) return cached;
        try {
            Class<?> chunkManager = Class.forName("net.minecraftforge.common.world.ForgeChunkManager");
            Method block = null;
            for (Method m : chunkManager.getDeclaredMethods()) {
                if (!m.getName().equals("forceChunk") || !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 7 || p[1] != String.class || p[3] != int.class
                        || p[4] != int.class || p[5] != boolean.class || p[6] != boolean.class) continue;
                if (p[2] == UUID.class) {
                    m.setAccessible(true);
                    FORCE = m;
                    return m;
                }
                if (p[2].getName().equals("net.minecraft.core.BlockPos")) block = m;
            }
            if (block == null) return null;
            block.setAccessible(true);
            FORCE = block;
            return block;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Chunk x goes in the high 32 bits and z in the low 32. The mask stops a negative z
     * sign-extending over x: pack(1, -1) = 0x1_FFFFFFFF, which unpacks to x 1 and z -1.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
    }

    private static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    private static int unpackZ(long packed) {
        return (int) packed;
    }
}
