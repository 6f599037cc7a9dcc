// Stand-in for Minecraft's Block: a kind of block with its states, registry id, name and item.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    protected final List<BlockState> states;

    public Block(Properties properties) {
        super(properties);
        this.states = List.copyOf(createStates(properties));
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(states);
        }
    }

    // The block's possible states, the default first; most blocks have just one.
    protected List<BlockState> createStates(Properties properties) {
        return List.of(new BlockState(this, properties, "", properties.hasCollision));
    }

    public final BlockState m_49966_() {
        return states.get(0);
    }

    public static int m_49956_(BlockState state) {
        synchronized (STATE_IDS) {
            int id = STATE_IDS.indexOf(state);
            return Math.max(id, 0);
        }
    }

    public String m_49961_() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_49961_());
    }

    @Override
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
