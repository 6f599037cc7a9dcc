// Stand-in for Forge's ForgeEventFactory: helpers that post an event and turn its outcome into an answer.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.eventbus.api.Event;

public final class ForgeEventFactory {
    /** The mobGriefing game rule's value; no stand-in level keeps game rules, so it holds its default. */
    private static final boolean MOB_GRIEFING_RULE = true;

    private ForgeEventFactory() {
    }

    /** Listeners may ALLOW or DENY; DEFAULT falls back to the mobGriefing game rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        if (entity == null) {
            return MOB_GRIEFING_RULE;
        }
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Event.Result result = event.getResult();
        return result == Event.Result.DEFAULT ? MOB_GRIEFING_RULE : result == Event.Result.ALLOW;
    }
}
