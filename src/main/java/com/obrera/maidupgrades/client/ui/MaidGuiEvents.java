/*
 * Adds a side tab and one stat button per UpgradeType to the maid container screen. It also shows
 * levels ahead of the server by predicting the result of each click. onInit builds the buttons and
 * seeds the static prediction arrays from the maid. A click on a stat button raises the predicted
 * level, spends predicted experience and sends an upgrade request. onRender then checks the
 * prediction against the levels the maid reports on every frame. The prediction state is static
 * and holds one maid at a time, keyed by its m_19879_ value.
 */
package com.obrera.maidupgrades.client.ui;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.obrera.maidupgrades.config.MaidUpgradesConfig;
import com.obrera.maidupgrades.config.SystemFeatureConfig;
import com.obrera.maidupgrades.upgrades.AttackLevelMarkers;
import com.obrera.maidupgrades.upgrades.MaidUpgradeService;
import com.obrera.maidupgrades.upgrades.UpgradeType;
import com.obrera.maidupgrades.upgrades.network.ModNetwork;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds per-maid stat upgrade buttons to the TLM maid inventory. */
@Mod.EventBusSubscriber(modid = "maid_upgrades", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaidGuiEvents {
  private static final String OPEN_BUTTON_ID = "maid_upgrades:open";
  /**
   * Added to the tab's y and passed to the side tab as its spacing, so the stat rows start 50 px
   * below the base offset of 37.
   */
  private static final int SIDE_TAB_INDEX_OFFSET = 50;

  // Optimistic UI prediction state — tracks optimistic upgrades until server confirms
  private static final long PREDICTION_TIMEOUT_NANOS = 2_000_000_000L;
  /**
   * Integer.MIN_VALUE marks that no maid's state has been loaded yet.
   */
  private static int predictedMaidId = Integer.MIN_VALUE;
  /**
   * Both arrays are indexed by ordinal. predictionTimes holds the nanoTime of an unconfirmed
   * click, and 0 means nothing is pending.
   */
  private static final int[] predictedLevels = new int[UpgradeType.values().length];
  private static final long[] predictionTimes = new long[UpgradeType.values().length];
  /**
   * Experience left after the predicted upgrades; it gates further clicks before the maid's
   * reported levels catch up.
   */
  private static int predictedExperience;

  private MaidGuiEvents() {
  }

  @SubscribeEvent
  public static void onInit(MaidContainerGuiEvent.Init event) {
    // With stats disabled no buttons are added, so onRender finds nothing to relabel.
    if (!SystemFeatureConfig.statsEnabled()) return;
    EntityMaid maid = event.getGui().getMaid();
    if (maid == null) {
      return;
    }
    // Reseeds on every screen open, so predictions from an earlier visit are dropped.
    resetPredictionState(maid);
    int buttonWidth = 120;
    int rowHeight = 22;
    int x = event.getLeftPos() + 251;
    int y = event.getTopPos() + 37 + SIDE_TAB_INDEX_OFFSET;
    int iconButtonX = x + 28;
    UpgradeType[] upgrades = UpgradeType.values();
    Button[] buttons = new Button[upgrades.length];
    for (UpgradeType type : upgrades) {
      int index = type.ordinal();
      int currentRawLevel = rawLevel(maid, type);
      // Rows stack under the tab by ordinal, 22 px apart: ordinal 2 sits at y + 44.
      MaidStatIconButton button = new MaidStatIconButton(
          iconButtonX, y + index * rowHeight, buttonWidth - 4, 20,
          index, optionLabel(maid, type, currentRawLevel),
          pressed -> handleUpgradePress(maid, type, pressed),
          List.of(
              fullNameLabel(type),
              amountLabel(type),
              costLabel(type, currentRawLevel)));
      // Rows start with this flag false; the side tab's handler flips it for every row.
      button.f_93624_ = false;
      buttons[index] = button;
      event.addButton(buttonId(type), button);
    }
    event.addButton(OPEN_BUTTON_ID, new MaidUpgradeSideTabButton(x, y, SIDE_TAB_INDEX_OFFSET, pressed -> {
      // The first row's flag decides the new value for all rows, so they always flip together.
      // With no upgrades, nextVisible is false and the loop does nothing.
      boolean nextVisible = buttons.length > 0 && !buttons[0].f_93624_;
      for (Button button : buttons) {
        button.f_93624_ = nextVisible;
      }
    }, List.of(
        Component.m_237115_("tooltip.maid_upgrades.button.title"),
        Component.m_237115_("tooltip.maid_upgrades.button.desc"))));
  }

  @SubscribeEvent
  public static void onRender(MaidContainerGuiEvent.Render event) {
    EntityMaid maid = event.getGui().getMaid();
    if (maid == null) {
      return;
    }
    ensurePredictionState(maid);
    long now = System.nanoTime();
    boolean serverReset = false;
    for (UpgradeType type : UpgradeType.values()) {
      int i = type.ordinal();
      int rawLevel = rawLevel(maid, type);
      // If the server reached or passed the prediction, the prediction takes its value and the
      // pending time is cleared. If it is still below after 2 s, the click counts as rejected: a
      // prediction of 5 against a server value of 4 goes back to 4, and experience is flagged for
      // resync.
      if (rawLevel > predictedLevels[i]) {
        predictedLevels[i] = rawLevel;
        predictionTimes[i] = 0L;
      } else if (rawLevel < predictedLevels[i]
          && predictionTimes[i] != 0L
          && now - predictionTimes[i] > PREDICTION_TIMEOUT_NANOS) {
        predictedLevels[i] = rawLevel;
        predictionTimes[i] = 0L;
        serverReset = true;
      } else if (rawLevel == predictedLevels[i]) {
        predictionTimes[i] = 0L;
      }
      // Labels use the predicted level, so a click shows its result before the server confirms it.
      if (event.getButton(buttonId(type)) instanceof Button button) {
        button.m_93666_(optionLabel(maid, type, predictedLevels[i]));
      }
    }
    // After a revert, experience is copied from the maid. Otherwise it is only lowered, and only
    // once every predicted level is matched, so pending spends are not handed back early.
    if (serverReset) {
      predictedExperience = maid.getExperience();
    } else if (allPredictionsConfirmed(maid) && maid.getExperience() < predictedExperience) {
      predictedExperience = maid.getExperience();
    }
  }

  private static void handleUpgradePress(EntityMaid maid, UpgradeType type, Button button) {
    ensurePredictionState(maid);
    int i = type.ordinal();
    // Taking the max lets rapid clicks stack: with raw 3 and predicted 4, the click charges
    // type.cost(4) and predicts 5.
    int currentRawLevel = Math.max(rawLevel(maid, type), predictedLevels[i]);
    int statMax = MaidUpgradesConfig.effectiveStatMax(maid, type);
    int cost = type.cost(currentRawLevel);
    // The local update needs the level to be below the cap and enough predicted experience; the
    // request below is sent either way.
    if (currentRawLevel < statMax && predictedExperience >= cost) {
      predictedLevels[i] = currentRawLevel + 1;
      predictedExperience -= cost;
      predictionTimes[i] = System.nanoTime();
      button.m_93666_(optionLabel(maid, type, predictedLevels[i]));
    }
    ModNetwork.send(maid.m_19879_(), type);
  }

  private static void resetPredictionState(EntityMaid maid) {
    predictedMaidId = maid.m_19879_();
    predictedExperience = maid.getExperience();
    for (UpgradeType type : UpgradeType.values()) {
      int i = type.ordinal();
      predictedLevels[i] = rawLevel(maid, type);
      predictionTimes[i] = 0L;
    }
  }

  /**
   * Called from both the render and press paths, so the state follows whichever maid the screen
   * shows.
   */
  private static void ensurePredictionState(EntityMaid maid) {
    if (predictedMaidId != maid.m_19879_()) {
      resetPredictionState(maid);
    }
  }

  /**
   * True when no predicted level is ahead of the maid's reported level.
   */
  private static boolean allPredictionsConfirmed(EntityMaid maid) {
    for (UpgradeType type : UpgradeType.values()) {
      if (rawLevel(maid, type) < predictedLevels[type.ordinal()]) {
        return false;
      }
    }
    return true;
  }

  /**
   * ATTACK reads its level from AttackLevelMarkers; every other type reads from
   * MaidUpgradeService.
   */
  private static int rawLevel(EntityMaid maid, UpgradeType type) {
    return type == UpgradeType.ATTACK
        ? AttackLevelMarkers.getVisibleLevel(maid)
        : MaidUpgradeService.getVisibleLevel(maid, type);
  }

  /**
   * Formats the given level against the maid's effective cap, for example level 3 of 10.
   */
  private static MutableComponent optionLabel(EntityMaid maid, UpgradeType type, int currentRawLevel) {
    return Component.m_237110_(
        "gui.maid_upgrades.level",
        currentRawLevel,
        MaidUpgradesConfig.effectiveStatMax(maid, type));
  }

  private static MutableComponent fullNameLabel(UpgradeType type) {
    return Component.m_237115_("config.maid_upgrades.stat." + type.id);
  }

  private static MutableComponent amountLabel(UpgradeType type) {
    return DetectionTooltipHelper.amountLabel(type);
  }

  private static MutableComponent costLabel(UpgradeType type, int currentRawLevel) {
    return Component.m_237110_("tooltip.maid_upgrades.stat.cost", type.cost(currentRawLevel));
  }

  private static String formatAmount(double value) {
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  /**
   * onRender looks up each row by this id through event.getButton, so it must match the id onInit
   * registers.
   */
  private static String buttonId(UpgradeType type) {
    return "maid_upgrades:option:" + type.id;
  }
}
