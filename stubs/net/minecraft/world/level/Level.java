// Stand-in for Minecraft's Level: holds entities and a map of block states and answers queries over positions and boxes.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("overworld"));
    /**
     * Build height is fixed at -64 to 319 here for every dimension; vanilla takes it from the
     * dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() > MAX_Y) {
            return Blocks.VOID_AIR.m_49966_();
        }
        synchronized (blocks) {
            BlockState state = blocks.get(pos);
            return state == null ? Blocks.AIR.m_49966_() : state;
        }
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public BlockEntity m_7702_(BlockPos pos) {
        synchronized (blocks) {
            return blockEntities.get(pos);
        }
    }

    // Returns false when the position is outside the world or already holds that state.
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() > MAX_Y) {
            return false;
        }
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // The flags are ignored; unlike vanilla, no neighbour updates, shape updates or client
        // syncs follow a change.
        synchronized (blocks) {
            if (m_8055_(key) == state) {
                return false;
            }
            if (state.m_60795_()) {
                blocks.remove(key);
            } else {
                blocks.put(key, state);
            }
            blockEntities.remove(key);
            if (state.m_155947_()) {
                blockEntities.put(key, new BlockEntity(key, state));
            }
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // isMoving is ignored; vanilla adds flag 64 for it.
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    // Entities are told of the level through EntityJoinLevelEvent; a cancelled event keeps them out.
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Player m_46003_(UUID id) {
        for (Entity entity : loadedEntities()) {
            if (entity instanceof Player player && id.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    public Entity m_6815_(int id) {
        for (Entity entity : loadedEntities()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : loadedEntities()) {
            // Parts of multipart entities are not added, unlike vanilla, and a null filter accepts
            // every entity here where vanilla would throw.
            if (entity != except && entity.m_20191_().m_82381_(box) && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : loadedEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // True when no colliding block cube overlaps the box.
    public boolean m_45756_(Entity entity, AABB box) {
        // Treats each colliding block as a full cube and ignores entities and the world border,
        // where vanilla uses collision shapes and also checks hard-colliding entities.
        int minX = (int) Math.floor(box.f_82288_);
        int minY = (int) Math.floor(box.f_82289_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxX = (int) Math.floor(box.f_82291_ - 1.0E-7D);
        int maxY = (int) Math.floor(box.f_82292_ - 1.0E-7D);
        int maxZ = (int) Math.floor(box.f_82293_ - 1.0E-7D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (m_8055_(new BlockPos(x, y, z)).hasCollision() && new AABB(x, y, z, x + 1, y + 1, z + 1).m_82381_(box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Block-break particles and sounds (event 2001) are only seen by clients; nothing to keep here.
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    // The crack overlay is only drawn by clients; nothing to keep here.
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    // Sounds are heard only by clients; the level keeps nothing of them.
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // Entities still in the level. Removed ones are taken out first, then EntityLeaveLevelEvent is posted for each.
    protected List<Entity> loadedEntities() {
        List<Entity> removed = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.m_213877_() && entities.remove(entity)) {
                removed.add(entity);
            }
        }
        for (Entity entity : removed) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
        return entities;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
