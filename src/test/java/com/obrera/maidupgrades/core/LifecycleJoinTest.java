/*
 * Checks what happens when maids join a level. A maid saved at zero health and mid-death comes
 * back alive at full health with its death counter reset. Every joining maid, hurt or not, gets a
 * base movement speed of 0.60. The body sits in a nested class so loading the test class does not
 * load the entity classes before the boot.
 */
package com.obrera.maidupgrades.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;

import launcher.DemoWorld;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class LifecycleJoinTest {
    @Test
    void maidLoadingDeadIsRevivedAndEveryJoiningMaidWalksAtTheBaseSpeed() {
        Body.run();
    }

    /** Kept apart so that loading the test class does not load the entity classes before the boot. */
    static final class Body {
        /**
         * Builds a maid at the given health. When dying is true, f_20919_ is set to 12 and
         * m_146870_ is called before the maid is added to the level.
         */
        static EntityMaid load(DemoWorld world, float health, boolean dying) {
            EntityMaid maid = new EntityMaid(InitEntities.MAID, world.level);
            maid.m_21153_(health);
            if (dying) {
                maid.f_20919_ = 12;
                maid.m_146870_();
            }
            world.level.m_7967_(maid);
            return maid;
        }

        static void run() {
            DemoWorld world = new DemoWorld();
            EntityMaid dead = load(world, 0.0F, true);
            // The dead maid is alive after joining, at full health, with f_20919_ back at 0.
            assertTrue(dead.m_6084_());
            assertEquals(dead.m_21233_(), dead.m_21223_());
            assertEquals(0, dead.f_20919_);
            // The base movement speed is 0.60 within 1e-9.
            assertEquals(0.60D, dead.m_21051_(Attributes.f_22279_).m_22115_(), 1.0E-9D);

            EntityMaid hurt = load(world, 5.0F, false);
            // Only the dead maid is revived; a maid at 5 health keeps it, yet her base speed is
            // still set to 0.60.
            assertEquals(5.0F, hurt.m_21223_());
            assertEquals(0.60D, hurt.m_21051_(Attributes.f_22279_).m_22115_(), 1.0E-9D);
        }
    }
}
