// Launcher: the small world of the start: a stone floor, an owner who logs in and his maid, ticked and reported.
package launcher;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;

public final class DemoWorld {
    public static final int FLOOR_Y = 63;
    /**
     * Only the 36 main slots are read, so items() leaves out the armor and offhand slots that a
     * vanilla Inventory also holds.
     */
    private static final int INVENTORY_SLOTS = 36;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, Level.f_46428_);
    public final ServerPlayer owner;
    public final EntityMaid maid;

    /** A 17x17 stone floor at y 63; the owner logs in at its centre, then his tamed maid joins seven blocks away. */
    public DemoWorld() {
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.m_7731_(new BlockPos(x, FLOOR_Y, z), Blocks.STONE.m_49966_(), 3);
            }
        }
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes(StandardCharsets.UTF_8));
        owner = new ServerPlayer(server, level, new GameProfile(id, "Owner"));
        owner.m_6034_(0.5D, FLOOR_Y + 1, 0.5D);
        // Login here only adds the entity and posts the event, where a real server's player list
        // also loads the player's saved data and sends the join packets.
        level.m_7967_(owner);
        // As a world loads, Forge validates the saved chunk tickets.
        ForgeChunkManager.validateTickets(level);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(owner));
        NetworkRegistry.connect(owner);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Single player: the in-process client plays as the owner.
            Minecraft client = Minecraft.m_91087_() != null ? Minecraft.m_91087_() : new Minecraft();
            client.f_91074_ = new LocalPlayer(new ClientLevel(Level.f_46428_), owner.getGameProfile());
        }
        maid = new EntityMaid(InitEntities.MAID, level);
        maid.m_6034_(7.5D, FLOOR_Y + 1, 0.5D);
        maid.m_21816_(owner.m_20148_());
        maid.m_7105_(true);
        level.m_7967_(maid);
    }

    /** One server tick: the level ticks every entity. */
    public void tick() {
        level.m_8793_(() -> true);
    }

    public static List<ItemStack> items(Inventory inventory) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < INVENTORY_SLOTS; slot++) {
            if (!inventory.getItem(slot).m_41619_()) {
                items.add(inventory.getItem(slot));
            }
        }
        return items;
    }

    /** Builds the world and runs it for the given ticks, printing what happens. */
    public static DemoWorld run(int ticks) {
        DemoWorld world = new DemoWorld();
        System.out.println("[world] " + world.level + ": stone floor 17x17 at y " + FLOOR_Y);
        System.out.println("[world] " + world.owner.getGameProfile().getName() + " logged in; inventory "
                + items(world.owner.m_150109_()));
        System.out.println("[world] maid joined, owner " + world.maid.m_21805_() + ", " + describe(world.maid));
        for (int tick = 1; tick <= ticks; tick++) {
            world.tick();
            if (tick % 5 == 0 || tick == ticks) {
                System.out.println("[world] tick " + tick + ": maid " + describe(world.maid) + "; owner "
                        + describe(world.owner));
            }
        }
        return world;
    }

    private static String describe(LivingEntity entity) {
        return String.format(Locale.ROOT, "at (%.2f, %.2f, %.2f) health %.1f/%.1f%s", entity.m_20185_(),
                entity.m_20186_(), entity.m_20189_(), entity.m_21223_(), entity.m_21233_(),
                entity.m_213877_() ? " removed" : "");
    }
}
