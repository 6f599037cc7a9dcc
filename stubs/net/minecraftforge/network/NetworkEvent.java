// Stand-in for Forge's NetworkEvent: holds the Context a message handler receives (sender player, main-thread work queue).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player for messages to the server; null on the client side. */
        public ServerPlayer getSender() {
            return direction == NetworkDirection.PLAY_TO_SERVER ? sender : null;
        }

        /** Runs the work on the game thread (the caller's, in this single-threaded stand-in); failures are logged, not thrown. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                System.err.println("[network] enqueued work failed: " + t);
                t.printStackTrace();
                return CompletableFuture.failedFuture(t);
            }
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
