// Stand-in for Minecraft's ParticleTypes: the particles the mod shows on a level-up.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("explosion");
    public static final SimpleParticleType f_123767_ = new SimpleParticleType("portal");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("end_rod");
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("firework");

    private ParticleTypes() {
    }
}
