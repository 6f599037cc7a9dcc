// Stand-in for Minecraft's Entity: keeps level, position, motion, rotation, UUID, id, removal state and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    /** The level the entity lives in. */
    public Level f_19853_;
    /** Ticks lived. */
    public int f_19797_;
    /** Ticks of protection left after being hurt. */
    public int f_19817_;
    public float f_19789_;
    /** Set by discard; a removed entity is no longer alive. */
    protected boolean f_19828_;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean horizontalCollision;
    private int remainingFireTicks;
    private Entity vehicle;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    /** The client gives an entity it spawns from a server packet the server's id. */
    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return f_19853_;
    }

    public Component m_5446_() {
        return type == null ? Component.m_237113_(getClass().getSimpleName()) : Component.m_237115_(type.getDescriptionId());
    }

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    /** Forge's per-entity data that survives saving. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    // ---- position and motion ----

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public double m_20188_() {
        return y + m_20192_();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public float m_20205_() {
        return type == null ? 0.6F : type.getWidth();
    }

    public float m_20206_() {
        return type == null ? 1.8F : type.getHeight();
    }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public float m_20270_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    // ---- riding ----

    public boolean m_20329_(Entity vehicle) {
        if (vehicle == null || vehicle == this) {
            return false;
        }
        this.vehicle = vehicle;
        return true;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public void m_8127_() {
        vehicle = null;
    }

    // ---- fire, damage, life ----

    public void m_20254_(int seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    /** Plain entities take no damage; living entities override. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_6084_() {
        return !f_19828_;
    }

    public boolean m_213877_() {
        return f_19828_;
    }

    public void m_146870_() {
        f_19828_ = true;
    }

    /** Forge's revive: clears the removed state. */
    public void revive() {
        f_19828_ = false;
    }

    // ---- changing level ----

    /**
     * Forge's dimension change: a fresh entity of the same type takes over this one's state in the
     * destination, placed where the teleporter says; this one is removed. Null when it cannot move.
     */
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (!(f_19853_ instanceof ServerLevel current) || m_213877_() || type == null) {
            return null;
        }
        PortalInfo info = teleporter.getPortalInfo(this, destination,
                level -> new PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
        if (info == null) {
            return null;
        }
        Entity transferred = teleporter.placeEntity(this, current, destination, info.f_77678_, spawnPortal -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) {
                return null;
            }
            copy.restoreFrom(this);
            copy.m_6034_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_);
            copy.m_20256_(info.f_77677_);
            copy.yRot = info.f_77678_;
            copy.xRot = info.f_77679_;
            destination.m_7967_(copy);
            return copy;
        });
        m_146870_();
        return transferred;
    }

    /** Takes over another entity's state when replacing it (after a level change). */
    public void restoreFrom(Entity other) {
        uuid = other.uuid;
        m_6034_(other.x, other.y, other.z);
        deltaMovement = other.deltaMovement;
        yRot = other.yRot;
        xRot = other.xRot;
        f_19797_ = other.f_19797_;
        remainingFireTicks = other.remainingFireTicks;
        if (other.persistentData != null) {
            persistentData = other.persistentData.m_6426_();
        }
    }

    // ---- ticking ----

    /** One game tick; the world calls this for every entity it holds. */
    public void m_8119_() {
        f_19797_++;
        if (f_19817_ > 0) {
            f_19817_--;
        }
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) {
                m_6469_(new DamageSource("onFire", null, null), 1.0F);
            }
            remainingFireTicks--;
        }
    }

    /**
     * Applies the motion for one tick: a stop against a block in the way sideways, a landing on
     * the first solid block below, then gravity while airborne and drag. No finer collision is done.
     */
    protected void applyMotion(double gravity, double drag) {
        Vec3 motion = deltaMovement;
        double dx = motion.f_82479_;
        double dy = motion.f_82480_;
        double dz = motion.f_82481_;
        horizontalCollision = false;
        double half = m_20205_() / 2.0D;
        if (dx != 0.0D && blockedAt(x + dx + Math.signum(dx) * half, y, z)) {
            dx = 0.0D;
            horizontalCollision = true;
        }
        if (dz != 0.0D && blockedAt(x + dx, y, z + dz + Math.signum(dz) * half)) {
            dz = 0.0D;
            horizontalCollision = true;
        }
        double nx = x + dx;
        double ny = y + dy;
        double nz = z + dz;
        if (dy < 0.0D && isSolidAt(nx, ny, nz)) {
            ny = Math.floor(ny) + 1.0D;
            dy = 0.0D;
        }
        m_6034_(nx, ny, nz);
        onGround = isSolidAt(nx, ny - 0.01D, nz);
        if (onGround && dy <= 0.0D) {
            dy = 0.0D;
        } else if (vehicle == null) {
            dy -= gravity;
        }
        double horizontalDrag = onGround ? 0.6D * drag : drag;
        deltaMovement = new Vec3(dx * horizontalDrag, dy * drag, dz * horizontalDrag);
    }

    /** Whether a block fills the body's column at the given point, at the feet or at the head. */
    private boolean blockedAt(double px, double py, double pz) {
        return isSolidAt(px, py + 0.01D, pz) || isSolidAt(px, py + Math.max(0.02D, m_20206_() - 0.01D), pz);
    }

    /** True after a tick whose sideways motion ran into a block. */
    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }

    /** True when the block at the given point is anything but air. */
    protected boolean isSolidAt(double px, double py, double pz) {
        if (f_19853_ == null) {
            return false;
        }
        BlockState state = f_19853_.m_8055_(new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz)));
        return state != null && !state.m_60795_();
    }

    protected void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + String.format("%.2f", x) + ", y="
                + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + (f_19828_ ? ", removed" : "") + "]";
    }
}
