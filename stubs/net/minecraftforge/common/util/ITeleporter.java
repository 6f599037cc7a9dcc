// Stand-in for Forge's ITeleporter: places an entity that changes dimension and gives its arrival point.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;

public interface ITeleporter {
    /** repositionEntity creates the entity in the destination (argument: whether to look for a portal) and returns it. */
    Entity placeEntity(Entity entity, ServerLevel currentLevel, ServerLevel destLevel, float yaw,
                       Function<Boolean, Entity> repositionEntity);

    PortalInfo getPortalInfo(Entity entity, ServerLevel destLevel, Function<ServerLevel, PortalInfo> defaultPortalInfo);
}
