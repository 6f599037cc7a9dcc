// Stand-in for the maid host's client chat info: what the chatting client reports about itself.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

public record ChatClientInfo(String language) {
}
